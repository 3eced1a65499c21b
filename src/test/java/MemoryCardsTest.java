/*
 * Goes to the memory-card NPC on map 1, pays, and misses once on purpose. It then turns every pair
 * by reading the hidden grid directly and checks the gold payout and progress flag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The memory cards (screen 72) from their NPC on map 1: pay, look, turn pairs, win gold. */
public class MemoryCardsTest {
    static BattleScreen s;

    static void pick(int row, int col) {
        byte[][] shown = (byte[][]) MapWalk.get(s.miniGame, "revealed");
        // Waits until the state is below 3 and the card is face down (revealed 0). The cursor only
        // steps down and right, so reaching a smaller row or column needs it to wrap.
        GameDriver.waitFor(() -> MapWalk.state() < 3 && shown[row][col] == 0, 15000);
        while (s.rowCursor != row) {
            byte r = s.rowCursor;
            MapWalk.hold(-2, () -> s.rowCursor != r);
        }
        while (s.cursorCol != col) {
            byte c = s.cursorCol;
            MapWalk.hold(-4, () -> s.cursorCol != c);
        }
        GameDriver.key(-5);
    }

    @Test
    public void missOnceThenAllPairsPayOutThenBackToMap() throws Exception {
        s = MapWalk.toMap1();
        MapWalk.walk(-3);
        MapWalk.talk(-2, 72);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(800, s.gold);
        byte[][] grid = (byte[][]) MapWalk.get(s.miniGame, "grid");
        assertEquals(3, grid.length);
        // a miss: (0,0) and a card of another face
        int other = grid[0][1] != grid[0][0] ? 1 : 2;
        pick(0, 0);
        pick(0, other);
        // Card i sits at row i / 4, column i % 4; for example, 6 is (1,2). Each equal pair is
        // turned in order.
        for (int i = 0; i < 12; i++) {
            for (int j = i + 1; j < 12; j++) {
                if (grid[i / 4][i % 4] == grid[j / 4][j % 4]) {
                    pick(i / 4, i % 4);
                    pick(j / 4, j % 4);
                }
            }
        }
        MapWalk.closeMessage();
        // 100 + 125 for each of the 3 misses left
        assertEquals(1275, s.gold);
        assertEquals(1, s.owner.progressData[6]);
        GameDriver.waitFor(() -> MapWalk.state() == 0, 3000);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }
}
