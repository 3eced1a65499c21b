import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shell game (screen 69) from its NPC on map 1: pay, watch the swaps, pick a box. */
public class ShellGameTest {
    @Test
    public void missThenSixWinsPayOutThenBackToMap() throws Exception {
        BattleScreen s = MapWalk.toMap1();
        MapWalk.walk(-3, -3, -3);
        MapWalk.talk(-2, 69);
        s.owner.progressData[9] = 2; // hard-mode runs won; a miss at level 0 keeps them
        for (int round = 0; round < 7; round++) {
            // Only rounds 0 and 1 press the pay key twice; each costs 200 gold, so gold reads 800,
            // then 600.
            if (round < 2) {
                GameDriver.key(-5);
                GameDriver.key(-5);
                assertEquals(800 - 200 * round, s.gold);
            }
            GameDriver.waitFor(() -> MapWalk.state() == 3, 20000);
            // the first pick misses, the others find the pet's box (rowCursor)
            while (round == 0 ? s.cursorCol == s.rowCursor : s.cursorCol != s.rowCursor) {
                byte col = s.cursorCol;
                // Holding right until the column changes moves the cursor one box per pass.
                MapWalk.hold(-4, () -> s.cursorCol != col);
            }
            GameDriver.key(-5);
            GameDriver.waitFor(() -> MapWalk.state() == 4, 3000);
            GameDriver.key(-5);
        }
        // six wins at level 0 pay the price + 50
        assertEquals(850, s.gold);
        assertEquals(1, s.owner.progressData[8]);
        assertEquals(2, s.owner.progressData[9]);
        GameDriver.waitFor(() -> s.messageState == 0, 5000);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> MapWalk.state() == 0, 3000);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }
}
