/*
 * Plays one new game through in name order (NAME_ASCENDING). The canvas c and screen b are shared,
 * so each test starts where the one before left the hero, party, bag and gold. The helpers press
 * raw key codes and then wait on game fields read by reflection. walk takes steps, tap moves a
 * menu cursor, menu picks a game-menu row, and petOption picks a pet action. grassStep crosses
 * grass and reports whether a battle began.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on the map and in the game menu (97), as a user plays a new game; the steps go on from each other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapPlayTest {
    /**
     * c and b are assigned only in the first test, so a later test run alone finds them null.
     */
    static GameCanvas c;
    static BattleScreen b;

    static Object get(Object o, String name) {
        try {
            Class<?> k = o.getClass();
            // Climbs the superclass chain until a class declares the field, so inherited private
            // fields are found too. For an unknown name k becomes null, and the
            // NullPointerException that follows is rethrown wrapped.
            while (!java.util.Arrays.stream(k.getDeclaredFields()).anyMatch(x -> x.getName().equals(name))) {
                k = k.getSuperclass();
            }
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds an arrow until the hero turns, then lets go; he walks one step if the way is free. */
    static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            c.keyPressed(key);
            // The hero's direction equals the negated key code, so key -1 must give direction 1.
            // Waiting for moveState 0 after release makes each step, or each blocked try, finish
            // before the next.
            GameDriver.waitFor(() -> b.world.direction == -key, 3000);
            GameDriver.sleep(100);
            c.keyReleased(key);
            GameDriver.waitFor(() -> b.world.moveState == 0, 3000);
        }
    }

    /** Presses an arrow in a menu until it has moved the cursor as `moved` tells. */
    static void tap(int key, java.util.function.BooleanSupplier moved) {
        c.keyPressed(key);
        // The key is released only once moved holds, so the next key starts from the position the
        // caller checked.
        GameDriver.waitFor(moved, 3000);
        c.keyReleased(key);
    }

    static String at() {
        // Gives a comparable place string such as "0:96,96", the map index followed by posX and
        // posY.
        return b.world.mapIndex + ":" + get(b.world, "posX") + "," + get(b.world, "posY");
    }

    /** Closes the message box once it has slid in. */
    static void closeWords() {
        // posY of the screen at 0 marks the box as fully slid in; only then is it confirmed with
        // -5.
        GameDriver.waitFor(() -> (Short) get(b, "posY") == 0, 5000);
        GameDriver.key(-5);
    }

    @Test
    public void a_newGameShopBuysWithGoldAndBadgesAndSells() throws Exception {
        // Takes the canvas and screen that every later test reuses.
        TitleMenuTest.toTitle();
        c = TitleMenuTest.canvas;
        b = TitleMenuTest.screen;
        GameDriver.key(-5);
        // Screen -10 with canvas state 30 is the map after the new game has loaded.
        GameDriver.waitFor(() -> BattleScreen.screenId == -10 && c.screenState == 30, 10000);
        assertEquals("0:96,96", at());
        walk(-1, 3);
        walk(-4, 1);
        assertEquals("0:96,48", at());
        GameDriver.key(-5);
        closeWords();
        GameDriver.waitFor(() -> BattleScreen.screenId == 18, 3000);
        GameDriver.key(-5);
        tap(-4, () -> b.choice == 2);
        GameDriver.key(-5);
        GameDriver.key(-5);
        // One purchase must leave gold at 940 and the first stack of the first category at 2.
        assertEquals(940, b.gold);
        assertEquals(2, ((byte[][][]) get(b, "itemTable"))[0][0][1]);
        // the badge merchant
        tap(-4, () -> b.slotX == 1);
        tap(-4, () -> b.slotX == 2);
        GameDriver.key(-5);
        // unitPrice is read before the confirms, so the check does not depend on the price. The
        // assert holds only if badges were 10 before this single purchase.
        int price = b.unitPrice;
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(10 - price, b.badges);
        // short of gold: nothing bought
        tap(-4, () -> b.slotX == 0);
        // Gold is forced down to 10 so the purchase must fail and leave it unchanged. It is then
        // put back to 940 so the later gold checks still hold.
        b.gold = 10;
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff01", ((Object[]) get(b, "lines"))[0].toString());
        assertEquals(10, b.gold);
        b.gold = 940;
        idle();
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
        // the buyer on the left
        walk(-3, 1);
        GameDriver.key(-5);
        closeWords();
        GameDriver.waitFor(() -> BattleScreen.screenId == 18, 3000);
        GameDriver.key(-5);
        // Selling one item adds unitPrice to gold and lowers the first stack from 2 to 1.
        price = b.unitPrice;
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(940 + price, b.gold);
        assertEquals(1, ((byte[][][]) get(b, "itemTable"))[0][0][1]);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    @Test
    public void b_noPetNoBattleInTheGrassThenTheDoorWarpsToTheMeadow() {
        walk(-2, 2);
        // no pet yet: walking in the grass starts no battle
        assertEquals((byte) 0, get(b, "partyCount"));
        walk(-2, 2);
        // All 20 grass steps must return true: without a pet no battle begins.
        for (int i = 0; i < 20; i++) {
            assertEquals(true, grassStep(i));
        }
        walk(-1, 2);
        assertEquals("0:96,80", at());
        walk(-3, 5);
        walk(-2, 9);
        walk(-4, 6);
        // the door's warp sets the map before the place: wait for the place, then show what it reads
        for (int i = 0; i < 250 && !at().equals("1:80,0"); i++) {
            GameDriver.sleep(20);
        }
        assertEquals("1:80,0", at());
    }

    @Test
    public void c_saveThenLoadBringsBackThePlace() {
        int gold = b.gold;
        int badges = b.badges;
        GameDriver.key(-6);
        assertEquals(97, BattleScreen.screenId);
        // Row 1 of the menu with two confirms saves, then the game returns to the map.
        tap(-2, () -> b.rowCursor == 1);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10, 5000);
        walk(-2, 1);
        // Gold and badges are changed after the save, so the load below must bring back both the
        // old values and the place 1:80,0.
        b.gold = 5;
        b.badges = 0;
        assertEquals("1:80,16", at());
        GameDriver.key(-6);
        tap(-4, () -> b.cursorCol == 1);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10 && c.screenState == 30, 10000);
        assertEquals("1:80,0", at());
        assertEquals(gold, b.gold);
        assertEquals(badges, b.badges);
    }


    @Test
    public void cc_bagHealsThePetWithAnItem() {
        b.addPet(0, 5, -1, -1);
        // HP (vitals[0]) is set to 1 so the healing item has a visible effect.
        b.party[0].vitals[0] = 1;
        GameDriver.waitFor(() -> (Byte) get(b, "messageState") == 0, 5000);
        GameDriver.key(-6);
        tap(-2, () -> b.rowCursor == 1);
        tap(-2, () -> b.rowCursor == 2);
        tap(-2, () -> b.rowCursor == 3);
        GameDriver.key(-5);
        assertEquals(25, BattleScreen.screenId);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(35, BattleScreen.screenId);
        GameDriver.key(-5);
        int max = b.party[0].vitals[2];
        // Expected HP is 31 plus 35% of max HP, capped at max. For example, with max 40 that is 31
        // + 14 = 45, capped to 40.
        assertEquals(Math.min(max, 31 + 35 * max / 100), b.party[0].vitals[0]);
        // The item's count drops to 0, so only one was held and used.
        assertEquals(0, ((byte[]) get(b, "itemCounts"))[0]);
        GameDriver.key(-7);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    static String option() {
        return ((Object[]) get(b, "optionLines"))[b.choice].toString();
    }

    /** On a pet in the list (35): opens its options and takes `name`. */
    static void petOption(String name) {
        GameDriver.key(-5);
        // Taps -2 at most 5 times, each waiting until choice changes, until the line under the
        // cursor equals name. The assert after the loop fails if the option was not reached.
        for (int i = 0; i < 5 && !option().equals(name); i++) {
            int c0 = b.choice;
            tap(-2, () -> b.choice != c0);
        }
        assertEquals(name, option());
        GameDriver.key(-5);
    }

    @Test
    public void cd_partyViewSkillsLeaderAndRelease() {
        // Two more pets make a party of three, with species 0, 5 and 3.
        b.addPet(5, 5, -1, -1);
        b.addPet(3, 5, -1, -1);
        idle();
        GameDriver.key(-6);
        tap(-2, () -> b.rowCursor == 1);
        tap(-2, () -> b.rowCursor == 2);
        GameDriver.key(-5);
        assertEquals(35, BattleScreen.screenId);
        petOption("\u6280\u80fd");
        // This option sets cursorRow to 1, and back resets it to 0.
        assertEquals((byte) 1, get(b, "cursorRow"));
        GameDriver.key(-7);
        assertEquals((byte) 0, get(b, "cursorRow"));
        tap(-2, () -> b.selectedIndex == 1);
        petOption("\u653e\u751f");
        GameDriver.key(-5);
        idle();
        // Releasing the second pet (species 5) leaves two pets, and species 3 moves up to index 1.
        assertEquals((byte) 2, get(b, "partyCount"));
        assertEquals(3, b.party[1].stats[0]);
        petOption("\u53c2\u6218");
        // The option taken on index 1 swaps it with index 0: species 3 leads and species 0 becomes
        // second.
        assertEquals(3, b.party[0].stats[0]);
        assertEquals(0, b.party[1].stats[0]);
        GameDriver.key(-7);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    @Test
    public void ce_storageDepositAndTakeOut() {
        walk(-2, 1);
        walk(-4, 4);
        GameDriver.key(-5);
        closeWords();
        GameDriver.waitFor(() -> BattleScreen.screenId == 65, 3000);
        GameDriver.key(-5);
        tap(-2, () -> b.selectedIndex == 1);
        Pet pet = b.party[1];
        petOption("\u5b58\u653e");
        assertEquals((byte) 1, get(b, "partyCount"));
        // assertSame shows that the stored pet is the same object as the party's, not a copy, and
        // the same holds when it is taken out again.
        assertSame(pet, ((Pet[]) get(b, "storedPets"))[0]);
        GameDriver.key(-7);
        tap(-2, () -> b.choice == 1);
        GameDriver.key(-5);
        petOption("\u53d6\u51fa");
        assertEquals((byte) 0, get(b, "storedCount"));
        assertSame(pet, b.party[1]);
        GameDriver.key(-7);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    static void menu(int entry) {
        GameDriver.key(-6);
        for (int i = 1; i <= entry; i++) {
            // j is copied because the lambda needs an effectively final value. Each tap waits for
            // the exact row, so entry n takes n taps.
            int j = i;
            tap(-2, () -> b.rowCursor == j);
        }
        GameDriver.key(-5);
    }

    static void idle() {
        // messageState 0 means no message is up, which the menu keys below rely on.
        GameDriver.waitFor(() -> (Byte) get(b, "messageState") == 0, 5000);
    }

    @Test
    public void cf_bookOpensOnlyCaughtPets() {
        menu(4);
        assertEquals(68, BattleScreen.screenId);
        // Entry 1 of the book stays on screen 68, while entry 0 opens 67: only caught species
        // open.
        tap(-2, () -> b.selectedIndex == 1);
        GameDriver.key(-5);
        assertEquals(68, BattleScreen.screenId);
        tap(-1, () -> b.selectedIndex == 0);
        GameDriver.key(-5);
        assertEquals(67, BattleScreen.screenId);
        GameDriver.key(-7);
        GameDriver.key(-7);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    @Test
    public void cg_evolutionSpendsTheMaterials() {
        // A level 15 species-0 pet joins as party[2].
        b.addPet(0, 15, -1, -1);
        Pet pet = b.party[2];
        idle();
        menu(2);
        tap(-2, () -> b.selectedIndex == 1);
        tap(-2, () -> b.selectedIndex == 2);
        petOption("\u8fdb\u5316");
        GameDriver.key(-5);
        idle();
        // The first try, without materials, leaves species 0. After items 18 and 19 are added, the
        // second confirm turns it to species 1 and spends the material count in itemCounts[1].
        assertEquals(0, pet.stats[0]);
        b.addItemCount(18, 1);
        b.addItemCount(19, 1);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> pet.stats[0] == 1, 5000);
        idle();
        assertEquals(0, ((byte[]) get(b, "itemCounts"))[1]);
        GameDriver.key(-7);
        GameDriver.key(-7);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    /** One step, up and down in turn across the grass; false when no step was taken (a battle began). */
    static boolean grassStep(int i) {
        // i % 4 < 2 gives -2 for i = 0 and 1, and -1 for i = 2 and 3. The hero goes two steps each
        // way and stays on the same grass strip.
        int key = i % 4 < 2 ? -2 : -1;
        idle();
        c.keyPressed(key);
        // Both waits also end when screenId leaves -10, so a battle ends the step instead of
        // timing out.
        GameDriver.waitFor(() -> b.world.moveState != 0 || BattleScreen.screenId != -10, 3000);
        c.keyReleased(key);
        GameDriver.waitFor(() -> b.world.moveState == 0 || BattleScreen.screenId != -10, 3000);
        return BattleScreen.screenId == -10;
    }

    @Test
    public void ch_repelKeepsWildPetsAwayThenWearsOff() {
        b.addItemCount(14, 1);
        menu(3);
        GameDriver.key(-5);
        GameDriver.key(-5);
        // Using item 14 from the bag sets repelState to 1.
        assertEquals(1, b.world.repelState);
        idle();
        GameDriver.key(-7);
        GameDriver.key(-7);
        for (int i = 0; i < 16; i++) {
            assertEquals(true, grassStep(i));
        }
        // After 16 steps repelSteps reads 34, so it counted down from 50, one per step.
        assertEquals((short) 34, get(b.world, "repelSteps"));
        GameDriver.key(-6);
        GameDriver.key(-7);
        try {
            Field f = BattleView.class.getDeclaredField("repelSteps");
            f.setAccessible(true);
            // The field is set to 1 so a single further step ends the repel and sets repelState
            // back to 0.
            f.set(b.world, (short) 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        grassStep(0);
        assertEquals(0, b.world.repelState);
        idle();
    }

    @Test
    public void ci_endingEventShowsTheEndThenTheMap() throws Exception {
        java.lang.reflect.Method run = BattleView.class.getDeclaredMethod("runEvent", byte.class);
        run.setAccessible(true);
        // Calls the private runEvent with event 8 directly instead of walking to it. The ending,
        // screen 51, then leaves on key 48.
        run.invoke(b.world, (byte) 8);
        closeWords();
        GameDriver.waitFor(() -> BattleScreen.screenId == 51, 5000);
        GameDriver.key(48);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10, 5000);
    }

    @Test
    public void cj_bagCapsAStackAtNinetyNineAndShowsTheCursorItKept() {
        b.addItemCount(0, 99);
        b.addItemCount(0, 30);
        // Adding 30 to a stack of 99 keeps it at 99.
        assertEquals(99, ((byte[][][]) get(b, "itemTable"))[0][0][1]);
        for (int id = 1; id < 7; id++) {
            b.addItemCount(id, 1);
        }
        idle();
        menu(3);
        for (int i = 1; i < 7; i++) {
            int j = i;
            tap(-2, () -> b.selectedIndex == j);
        }
        GameDriver.key(-7);
        GameDriver.key(-5);
        // Reopening the bag keeps the cursor at index 6 with the list scrolled down one row
        // (scrollTop 1).
        assertEquals(6, b.selectedIndex);
        assertEquals(1, b.scrollTop);
        GameDriver.key(-7);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    @Test
    public void d_menuBackToTheTitle() {
        GameDriver.key(-6);
        // Column 1, row 3 with two confirms returns to the title (canvas state 40, sub-state 0).
        tap(-4, () -> b.cursorCol == 1);
        tap(-1, () -> b.rowCursor == 3);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> c.screenState == 40 && c.subState == 0, 5000);
    }

    @Test
    public void e_continueThenWildPetInTheGrass() {
        GameDriver.key(48);
        // Presses -3 until the title cursor is back on item 0, which continues the save made in
        // c_.
        while (b.selectedIndex != 0) {
            int i = b.selectedIndex;
            tap(-3, () -> b.selectedIndex != i);
        }
        GameDriver.key(-5);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10 && c.screenState == 30, 10000);
        assertEquals("1:80,0", at());
        walk(-2, 1);
        b.addPet(0, 5, -1, -1);
        int i = 0;
        // A pet now lets grass battles start. The loop allows at most 100 steps, and the battle
        // must be screen -30 with battleKind 4.
        while (grassStep(i)) {
            assertEquals(true, ++i < 100);
        }
        assertEquals(-30, BattleScreen.screenId);
        assertEquals((byte) 4, get(b, "battleKind"));
    }
}
