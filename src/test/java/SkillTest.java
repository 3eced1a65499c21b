import static org.junit.Assert.*;

import org.junit.Test;

/** Skill kinds in a wild battle: a healing skill, an ailment's turns, the element bonus, the shop. */
public class SkillTest {
    static BattleScreen bs;

    /**
     * Reads a private field of bs, so bs must be set first.
     */
    static Object get(String name) throws Exception {
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(bs);
    }

    /**
     * Reflection failures are rethrown unchecked so this can serve as a waitFor condition.
     */
    static boolean menu() {
        try {
            return BattleScreen.screenId == -31 && (Byte) get("subState") == 2 && bs.messageState == 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each press is held until slotX changes, so the cursor moves one slot per press before the
     * confirm key.
     */
    static void choose(int slot) {
        while (bs.slotX != slot) {
            byte was = bs.slotX;
            GameDriver.canvas.keyPressed(-4);
            GameDriver.waitFor(() -> bs.slotX != was, 3000);
            GameDriver.canvas.keyReleased(-4);
        }
        GameDriver.key(-5);
    }

    @Test
    public void skills() throws Exception {
        bs = MapWalk.newGame();
        bs.addPet(0, 5, -1, -1);
        Pet pet = bs.party[0];
        pet.stats[16] = 27;   // 治疗, as its scroll teaches it
        pet.stats[3] = 100;   // acts first
        bs.setBattleKind(4);
        bs.startWildBattle();
        Pet foe = ((Pet[]) get("foes"))[((byte[][]) get("sideState"))[0][0]];
        GameDriver.waitFor(SkillTest::menu, 20000);

        // element: a target of the attacker's first partner element (neighborPairs) adds 30 to its attack bonus
        java.lang.reflect.Method score = BattleScreen.class.getDeclaredMethod("computeAttackScore", Pet.class, Pet.class, int.class);
        score.setAccessible(true);
        // computeAttackScore writes its bonus into this row, so the row is read after each call.
        int[] bonus = ((int[][]) get("colorTable"))[1];
        foe.stats[6] = 1;
        score.invoke(bs, pet, foe, 1);
        int plain = bonus[1];
        foe.stats[6] = 2;
        score.invoke(bs, pet, foe, 1);
        assertEquals(plain + 30, bonus[1]);

        // healing: 治疗 (first in the skill list) gives the user 40% of its max HP for 10 MP
        pet.vitals[0] = 1;
        int mp = pet.vitals[1];
        choose(0);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> pet.vitals[0] > 1, 10000);
        // Integer division: with max HP 50 the pet ends on 1 + 20 = 21.
        assertEquals(1 + pet.vitals[2] * 40 / 100, pet.vitals[0]);
        assertEquals(mp - 10, pet.vitals[1]);
        GameDriver.waitFor(SkillTest::menu, 10000);

        // ailment 禁锢 for one turn: no items; it ends after the pet's own action, then the bag opens
        pet.status = 4;
        pet.count = 1;
        choose(1);
        assertEquals(-31, BattleScreen.screenId);
        while (!menu()) {
            GameDriver.key(-5);   // the refusal message
        }
        choose(0);
        GameDriver.key(-5);
        // Status 7 with count 0 is what the pet shows once the ailment has ended.
        GameDriver.waitFor(() -> pet.status == 7 && pet.count == 0, 10000);
        GameDriver.waitFor(SkillTest::menu, 10000);
        choose(1);
        assertEquals(25, BattleScreen.screenId);
        GameDriver.key(-7);

        // shop: 商店 opens the merchants (18); back returns to the battle menu on 商店
        GameDriver.waitFor(SkillTest::menu, 5000);
        choose(3);
        assertEquals(18, BattleScreen.screenId);
        GameDriver.key(-7);
        assertTrue(menu());
        assertEquals(3, bs.slotX);

        // 反击 as update -3 starts it when the foe knocks the pet out: it uses up the pet's side flag, the one -3 checks
        java.lang.reflect.Method counter = BattleScreen.class.getDeclaredMethod("beginCounterAttack", Pet[].class, int.class);
        counter.setAccessible(true);
        // Called directly rather than through a knockout, to check only the flag it sets.
        counter.invoke(bs, bs.party, 0);
        assertEquals(1, ((byte[][]) get("skillData"))[34][4]);
    }
}
