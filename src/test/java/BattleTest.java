import static org.junit.Assert.*;

import org.junit.Test;

/** Wild battles as the map starts them (setBattleKind(4) + startWildBattle), played with keys. */
public class BattleTest {
    static BattleScreen bs;

    static Object get(String name) {
        try {
            // Private battle state is read through reflection.
            java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(bs);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte sub() {
        return (Byte) get("subState");
    }

    static Pet foe() {
        // sideState[0][0] is the index of the foe that is out.
        return ((Pet[]) get("foes"))[((byte[][]) get("sideState"))[0][0]];
    }

    static boolean menu() {
        // The command menu is up: screen -31, sub-state 2, with no message showing.
        return BattleScreen.screenId == -31 && sub() == 2 && bs.messageState == 0;
    }

    static void wild() {
        bs.setBattleKind(4);
        bs.startWildBattle();
        GameDriver.waitFor(BattleTest::menu, 20000);
    }

    /** Arrow presses on the command row until the chosen command is slot. */
    static void arrow(int code, int slot) {
        // Each press waits for the cursor to move, so one press moves exactly one slot.
        while (bs.slotX != slot) {
            byte was = bs.slotX;
            GameDriver.canvas.keyPressed(code);
            GameDriver.waitFor(() -> bs.slotX != was, 3000);
            GameDriver.canvas.keyReleased(code);
        }
    }

    /** Presses select on every prompt (menus, skill list, messages, panels) until done holds. */
    static void play(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            int id = BattleScreen.screenId;
            // Select is pressed only on prompts; on other screens the battle runs by itself.
            if (bs.messageState < 0 || id == -15 || id == -21 || id == -20 || id == -31 && (sub() == 2 || sub() == 3)) {
                GameDriver.key(-5);
            }
            GameDriver.sleep(50);
            assertTrue("stuck on " + id + "/" + sub(), System.currentTimeMillis() < end);
        }
    }

    @Test
    public void winRunCatchLose() throws Exception {
        bs = MapWalk.newGame();
        GameCanvas c = MapWalk.canvas;
        bs.addPet(0, 5, -1, -1);   // as map 0's gift NPC (event 4) does
        Pet pet = bs.party[0];

        // 撞击, the gift pet's one skill, takes more than a tenth of the HP of a wild pet of its level
        byte[] grass = (byte[]) get("mapEncounters");   // map 0's wild pets: level 2 + 0..3
        // Level 5 with no spread makes the foe level 5, matching the pet. The map's values are put
        // back right after.
        grass[1] = 5;
        grass[2] = 0;
        wild();
        grass[1] = 2;
        grass[2] = 3;
        Pet foe = foe();
        assertEquals(5, foe.stats[2]);
        // Agility 50 against 0 makes the pet act first.
        pet.stats[3] = 50;
        foe.stats[3] = 0;
        play(() -> foe.vitals[0] < foe.vitals[2]);   // a miss leaves it whole: the next turn tries again
        assertTrue(foe.vitals[2] - foe.vitals[0] > foe.vitals[2] / 10);

        // win: the first attack knocks the foe out; EXP fills the bar: level-up panel (-15), back to the map
        play(BattleTest::menu);
        foe().vitals[0] = 1;
        java.lang.reflect.Method m = BattleScreen.class.getDeclaredMethod("expForNextLevel", Pet.class);
        m.setAccessible(true);
        // One point short of the next level, so the win's experience levels the pet up.
        pet.vitals[4] = (short) ((Short) m.invoke(bs, pet) - 1);
        pet.stats[3] = 50;   // the faster side acts first
        foe().stats[3] = 0;
        play(() -> sub() == -1);
        assertEquals(1, (byte) (Byte) get("cursorColumn"));
        int level = pet.stats[2], hp = pet.vitals[2];
        boolean[] panel = {false};
        // The |= latches the panel once it is seen, because -15 has passed by the time -10 is
        // reached.
        play(() -> (panel[0] |= BattleScreen.screenId == -15 && bs.actionState == 1) && BattleScreen.screenId == -10);
        assertEquals(level + 1, pet.stats[2]);
        assertTrue(pet.vitals[2] > hp);

        // run away: 逃跑 is the last command; a failed try gives the foe its turn, then the menu again
        wild();
        arrow(-3, 4);
        play(() -> BattleScreen.screenId == -10);
        assertTrue(pet.vitals[0] > 0);

        // catch: 道具, the ball, 使用; a failed throw makes the foe flee, so try again
        bs.addItemCount(9, 9);
        // This tries up to 10 battles and stops as soon as the party grows.
        for (int i = 0; i < 10 && bs.partyCount == 1; i++) {
            wild();
            pet.vitals[0] = pet.vitals[2];
            foe().vitals[0] = 1;
            arrow(-4, 1);
            GameDriver.key(-5);
            assertEquals(25, BattleScreen.screenId);
            GameDriver.key(-5);
            GameDriver.key(-5);
            play(() -> BattleScreen.screenId == -10);
        }
        assertEquals(2, bs.partyCount);
        assertEquals(2, bs.catchRecords[bs.party[1].stats[0]]);

        // item: 道具, the potion, 使用, then the second pet in the list: it heals, the foe's turn follows
        bs.removeItem(9, bs.findItemIndex(-2, 9, true));
        bs.addItemCount(0, 1);
        wild();
        Pet second = bs.party[1];
        second.vitals[0] = 1;
        arrow(-4, 1);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(35, BattleScreen.screenId);
        GameDriver.canvas.keyPressed(-2);
        GameDriver.waitFor(() -> bs.selectedIndex == 1, 3000);
        GameDriver.canvas.keyReleased(-2);
        GameDriver.key(-5);
        assertTrue(second.vitals[0] > 1);
        assertEquals(0, bs.findItemIndex(-2, 0, true));
        GameDriver.waitFor(BattleTest::menu, 10000);
        // switch: 宠物, the second pet, 参战: it comes in as the lead (slot 0), the turn is used
        byte species = bs.party[1].stats[0];
        arrow(-4, 2);
        GameDriver.key(-5);
        GameDriver.canvas.keyPressed(-2);
        GameDriver.waitFor(() -> bs.selectedIndex == 1, 3000);
        GameDriver.canvas.keyReleased(-2);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(species, bs.party[0].stats[0]);
        GameDriver.waitFor(BattleTest::menu, 10000);
        arrow(-3, 0);
        foe().vitals[0] = 1;
        play(() -> BattleScreen.screenId == -10);

        // scripted: map 1's trainer (event 4): 逃跑 is refused; won, the stat panel (-21), then the
        // way back (-20), and the event is marked done
        bs.world.warpTo((byte) 1, (byte) 0);
        java.lang.reflect.Method ev = BattleView.class.getDeclaredMethod("doEvent", byte.class);
        ev.setAccessible(true);
        ev.invoke(bs.world, (byte) 4);
        GameDriver.waitFor(BattleTest::menu, 20000);
        arrow(-3, 4);
        GameDriver.key(-5);
        // A refused 逃跑 leaves either the menu or a message up.
        assertTrue(menu() || bs.messageState != 0);
        GameDriver.waitFor(BattleTest::menu, 10000);
        arrow(-4, 0);
        foe().vitals[0] = 1;
        play(() -> BattleScreen.screenId == -21);
        play(() -> BattleScreen.screenId == -20);
        play(() -> BattleScreen.screenId == -10);
        // Map 1's flags are eventFlags[(1 << 1) + 1] = [3], and event 4 is bit 16.
        assertTrue((bs.world.eventFlags[3] & 16) != 0);

        // lose: both pets down -> 战斗失败 (60), then 继续/放弃 (61); 继续 reloads the saved game
        bs.party[1].vitals[0] = 0;
        wild();
        pet.vitals[0] = 1;
        foe().vitals[0] = foe().vitals[2];
        // Foe agility 100 makes it act first and knock out the 1-HP pet.
        foe().stats[3] = 100;
        play(() -> sub() == -1);
        assertEquals(0, (byte) (Byte) get("cursorColumn"));
        play(() -> BattleScreen.screenId == 60);
        GameDriver.key(-5);
        assertEquals(61, BattleScreen.screenId);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> c.screenState == 30 && BattleScreen.screenId == -10, 15000);
    }
}
