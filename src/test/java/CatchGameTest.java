/*
 * Walks to the catch game's NPC on map 1, pays with two select presses, holds left until the bar
 * moves, then waits out the game's states 2, 3, 4 and 0 to check the gold payout and the way back
 * to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Catching falling items (screen 73) from its NPC on map 1: pay, move the bar, a fifth of the score in gold. */
public class CatchGameTest {
    @Test
    public void payPlayScorePaysOutThenBackToMap() throws Exception {
        BattleScreen s = MapWalk.toMap1();
        MapWalk.walk(-4, -4);
        MapWalk.talk(-2, 73);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(990, s.gold);
        GameDriver.waitFor(() -> MapWalk.state() == 2, 10000);
        short x = (Short) MapWalk.get(s.miniGame, "offsetX");
        MapWalk.hold(-3, () -> (Short) MapWalk.get(s.miniGame, "offsetX") < x);
        GameDriver.waitFor(() -> MapWalk.state() == 3, 60000);
        short score = (Short) MapWalk.get(s.miniGame, "score");
        GameDriver.waitFor(() -> MapWalk.state() == 4, 10000);
        // A fifth of the score, by integer division, is added, with zero as the floor: a score of
        // 50 gives 990 + 10 = 1000.
        assertEquals(Math.max(0, 990 + score / 5), s.gold);
        assertEquals(1, s.owner.progressData[10]);
        GameDriver.waitFor(() -> MapWalk.state() == 0, 5000);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }
}
