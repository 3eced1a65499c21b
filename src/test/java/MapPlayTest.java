import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on the map and in the game menu (97), as a user plays a new game; the steps go on from each other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapPlayTest {
    static GameCanvas c;
    static BattleScreen b;

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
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
            GameDriver.waitFor(() -> b.player.direction == -key, 3000);
            GameDriver.sleep(100);
            c.keyReleased(key);
            GameDriver.waitFor(() -> b.player.moveState == 0, 3000);
        }
    }

    /** Presses an arrow in a menu until it has moved the cursor as `moved` tells. */
    static void tap(int key, java.util.function.BooleanSupplier moved) {
        c.keyPressed(key);
        GameDriver.waitFor(moved, 3000);
        c.keyReleased(key);
    }

    static String at() {
        return b.player.mapIndex + ":" + get(b.player, "posX") + "," + get(b.player, "posY");
    }

    /** Closes the message box once it has slid in. */
    static void closeWords() {
        GameDriver.waitFor(() -> (Short) get(b, "posY") == 0, 5000);
        GameDriver.key(-5);
    }

    @Test
    public void a_newGameTalkToShopAndBuy() {
        c = GameDriver.start();
        GameDriver.waitFor(() -> c.screenState == 10, 15000);
        GameDriver.key(-7);
        GameDriver.waitFor(() -> c.screenState == 40, 5000);
        b = (BattleScreen) get(c, "battleScreen");
        GameDriver.key(48);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10 && c.screenState == 30, 10000);
        assertEquals("0:96,96", at());
        walk(-1, 3);
        walk(-4, 1);
        assertEquals("0:96,48", at());
        GameDriver.key(-5);
        closeWords();
        GameDriver.waitFor(() -> BattleScreen.screenId == 18, 3000);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(970, b.gold);
        assertEquals(1, ((byte[]) get(b, "itemCounts"))[0]);
        GameDriver.key(-7);
        assertEquals(-10, BattleScreen.screenId);
    }

    @Test
    public void b_walkOntoTheDoorWarpsToTheMeadow() {
        walk(-2, 2);
        walk(-3, 5);
        walk(-2, 9);
        walk(-4, 6);
        assertEquals("1:80,0", at());
    }

    @Test
    public void c_saveThenLoadBringsBackThePlace() {
        GameDriver.key(-6);
        assertEquals(97, BattleScreen.screenId);
        tap(-2, () -> b.lastKey == 1);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10, 5000);
        walk(-2, 1);
        b.gold = 5;
        b.badges = 0;
        assertEquals("1:80,16", at());
        GameDriver.key(-6);
        tap(-4, () -> b.cursorCol == 1);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> BattleScreen.screenId == -10 && c.screenState == 30, 10000);
        assertEquals("1:80,0", at());
        assertEquals(970, b.gold);
        assertEquals(10, b.badges);
    }

    @Test
    public void d_menuBackToTheTitle() {
        GameDriver.key(-6);
        tap(-4, () -> b.cursorCol == 1);
        tap(-1, () -> b.lastKey == 3);
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> c.screenState == 40 && c.subState == 0, 5000);
    }
}
