/*
 * Starts a new game, walks to the lottery NPC on map 1, pays, spins the wheel and checks that the
 * prize in the cell under the cursor reached the player. The count of each wheel item in the bag
 * is taken before the spin, so the test can tell which stack grew. Prize id 16 is checked as gold
 * instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lottery wheel (screen 71) from its NPC on map 1: pay, spin, the prize under the cursor. */
public class LotteryTest {
    /**
     * Adds up the counts of every stack with this id across all categories of itemTable. Null
     * slots add nothing, so an id held nowhere gives 0.
     */
    static int count(BattleScreen s, int id) {
        int n = 0;
        for (byte[][] category : (byte[][][]) MapWalk.get(s, "itemTable")) {
            for (byte[] item : category) {
                n += item != null && item[0] == id ? item[1] : 0;
            }
        }
        return n;
    }

    @Test
    public void paySpinPrizeThenBackToMap() throws Exception {
        BattleScreen s = MapWalk.toMap1();
        MapWalk.walk(-3, -3, -3, -3, -2, -2, -2, -2, -4, -4, -4, -4, -4, -2, -2, -2, -4, -4);
        MapWalk.talk(-2, 71);
        GameDriver.key(-5);
        GameDriver.key(-5);
        // The two confirms pay to play: gold must now be 800 and state 1 must be reached.
        assertEquals(800, s.gold);
        assertEquals(1, MapWalk.state());
        byte[] cells = (byte[]) MapWalk.get(s.miniGame, "cells");
        int[] before = new int[18];
        // before is indexed by item id, so each cell id must be below 18.
        for (byte id : cells) before[id] = count(s, id);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> MapWalk.state() == 4, 10000);
        // The prize is read once state 4 is reached, from the cell at cursorCol.
        int prize = cells[s.cursorCol];
        GameDriver.waitFor(() -> s.messageState < 0, 3000);
        String shown = s.lines[0].toString();
        if (prize == 16) {
            assertTrue(s.gold >= 900 && s.gold <= 1100 && s.gold % 10 == 0);
            assertEquals("获得：" + (s.gold - 800) + "金", shown);
        } else {
            assertEquals(800, s.gold);
            assertEquals(before[prize] + 1, count(s, prize));
        }
        assertEquals(1, s.owner.progressData[4]);
        MapWalk.closeMessage();
        GameDriver.waitFor(() -> MapWalk.state() == 0, 3000);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }
}
