import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Pets from the species tables, their level-up stats, and the party and box kept through save and continue. */
public class PetTest {
    /** The row's stats at the pet's level (base + growth * level / 10), max HP raised by talent 2, else 1. */
    static void assertTableStats(BattleScreen b, Pet p) {
        // Integer division by 10. For example, base 30, growth 25, level 20 gives 30 + 500 / 10 =
        // 80. A 10% bonus then gives 88.
        byte[] r = b.speciesStats[p.stats[0]];
        int lv = p.stats[2];
        int hp = r[0] + r[7] * lv / 10;
        int bonus = p.stats[19] == 2 ? b.petFlags[2] : p.stats[19] == 1 ? b.petFlags[1] : 0;
        assertArrayEquals(new short[]{(short) (hp + hp * bonus / 100), (short) (r[1] + r[8] * lv / 10)},
                new short[]{p.vitals[2], p.vitals[3]});
        for (int i = 0; i < 3; i++) {
            assertEquals(r[2 + i] + r[9 + i] * lv / 10, p.stats[3 + i]);
        }
        assertArrayEquals(new byte[]{r[5], r[6]}, new byte[]{p.stats[6], p.stats[7]});
        // stats[18] must be twice row value 5, plus 4 or 5.
        int talent = p.stats[18] - 2 * r[5];
        assertTrue(talent == 4 || talent == 5);
    }

    @Test
    public void tableStatsLevelUpAndSaveThenContinue() throws Exception {
        TitleMenuTest.toTitle();
        BattleScreen b = TitleMenuTest.screen;
        NewGameTest.canvas = TitleMenuTest.canvas;
        TitleMenuTest.choose(0); // continue with no save: a new game
        NewGameTest.toMap();
        // Talent -1 leaves it unset, and then stats[19] is not checked. The first three pets fill
        // the party, and the last two go to storage.
        int[][] made = {{0, 5, -1}, {80, 25, 0}, {13, 20, 2}, {7, 9, 1}, {41, 30, -1}}; // species, level, talent
        for (int[] m : made) {
            b.addPet(m[0], m[1], m[2], -1); // as the gift NPCs and the mini-game prizes do
        }
        Pet[] box = (Pet[]) MapPlayTest.get(b, "storedPets");
        Pet[] pets = {b.party[0], b.party[1], b.party[2], box[0], box[1]};
        for (int i = 0; i < pets.length; i++) {
            Pet p = pets[i];
            assertArrayEquals(new int[]{made[i][0], made[i][1], b.speciesStats[made[i][0]][12], 100, 25, 0},
                    new int[]{p.stats[0], p.stats[2], p.stats[8], p.stats[9], p.stats[10], p.vitals[4]});
            if (made[i][2] >= 0) {
                assertEquals(made[i][2], p.stats[19]);
            }
            assertTableStats(b, p);
            // New pets start at full vitals.
            assertArrayEquals(new short[]{p.vitals[2], p.vitals[3]}, new short[]{p.vitals[0], p.vitals[1]});
        }
        // a level-up of a boosted pet gives the table's stats at the new level, boosted once
        Method up = BattleScreen.class.getDeclaredMethod("applyLevelUp", int.class, boolean.class);
        up.setAccessible(true);
        // Levels party[2] up from 20 to 21.
        up.invoke(b, 2, false);
        assertEquals(21, b.party[2].stats[2]);
        assertTableStats(b, b.party[2]);

        // These changes come before the save and must survive it. 300 needs more than one byte to
        // store.
        b.party[1].vitals[0] = 1;
        b.party[1].vitals[4] = 300; // EXP past one byte
        box[1].stats[16] = 33;
        byte[][] stats = new byte[5][];
        short[][] vitals = new short[5][];
        for (int i = 0; i < 5; i++) {
            // Clones, because the live arrays are changed after the save.
            stats[i] = pets[i].stats.clone();
            vitals[i] = pets[i].vitals.clone();
        }
        GameDriver.waitFor(() -> (Byte) MapPlayTest.get(b, "messageState") == 0, 10000); // messages gone
        NewGameTest.gameMenu(0, 1); // save (screen 100)
        NewGameTest.toMap();
        // Changed after the save. The continue must bring back the snapshot's level 5.
        b.party[0].stats[2] = 50;
        NewGameTest.gameMenu(1, 3); // back to the title, then continue
        GameDriver.waitFor(() -> NewGameTest.canvas.screenState == 40, 3000);
        GameDriver.key(48); // skips the title's animation
        TitleMenuTest.choose(0);
        NewGameTest.toMap();
        assertArrayEquals(new int[]{3, 2}, new int[]{b.partyCount, (Byte) MapPlayTest.get(b, "storedCount")});
        box = (Pet[]) MapPlayTest.get(b, "storedPets");
        pets = new Pet[]{b.party[0], b.party[1], b.party[2], box[0], box[1]};
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(stats[i], pets[i].stats);
            assertArrayEquals(vitals[i], pets[i].vitals);
        }
    }
}
