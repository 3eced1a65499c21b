import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Continue and new game from the title to the map, pause and resume there, save, and continue the save. */
public class NewGameTest {
    static GameCanvas canvas;

    static void toMap() {
        GameDriver.waitFor(() -> canvas.screenState == 30 && BattleScreen.screenId == -10, 10000);
    }

    /**
     * Map, x and y as ints, so whole places compare with Arrays.equals.
     */
    static int[] place() throws Exception {
        BattleView view = TitleMenuTest.screen.world;
        Field x = BattleView.class.getDeclaredField("posX");
        Field y = BattleView.class.getDeclaredField("posY");
        x.setAccessible(true);
        y.setAccessible(true);
        return new int[]{view.mapIndex, x.getShort(view), y.getShort(view)};
    }

    /** Takes one step in the first free direction and waits until it is walked. */
    static void step() throws Exception {
        int[] before = place();
        // Tries keys -1 to -4 until the place changes. If all four are blocked it returns without
        // a step, and the assertNotEquals below fails.
        for (int k = -1; k >= -4 && java.util.Arrays.equals(before, place()); k--) {
            int d = -k;
            hold(k, () -> TitleMenuTest.screen.world.direction == d);
            GameDriver.waitFor(() -> TitleMenuTest.screen.world.moveState == 0, 3000);
        }
    }

    /** Chooses item i of the game menu's page (0 game, 1 system) twice: the choice and its confirmation. */
    static void gameMenu(int page, int i) {
        GameDriver.key(-6);
        assertEquals(97, BattleScreen.screenId);
        if (page == 1) {
            // The system page is the second column, cursorCol 1.
            hold(-4, () -> TitleMenuTest.screen.cursorCol == 1);
        }
        while (TitleMenuTest.screen.rowCursor != i) {
            int was = TitleMenuTest.screen.rowCursor;
            hold(-2, () -> TitleMenuTest.screen.rowCursor != was);
        }
        GameDriver.key(-5);
        GameDriver.key(-5);
    }

    /** Holds a key the screen leaves pending (it repeats while held) until the state shows it was taken. */
    static void hold(int code, java.util.function.BooleanSupplier taken) {
        // Unlike GameDriver.key, this does not wait on keyPending or sleep after release. The
        // taken check is the only signal.
        canvas.keyPressed(code);
        GameDriver.waitFor(taken, 3000);
        canvas.keyReleased(code);
    }

    @Test
    public void continueNewGamePauseSaveAndContinueTheSave() throws Exception {
        TitleMenuTest.toTitle();
        canvas = TitleMenuTest.canvas;
        TitleMenuTest.choose(0); // continue with no save: the new game's first place
        toMap();
        int[] start = place();
        gameMenu(1, 3); // system page: back to the title
        GameDriver.waitFor(() -> canvas.screenState == 40 && canvas.subState == 0, 3000);

        TitleMenuTest.choose(1); // new game asks first; back keeps the title
        assertEquals(2, canvas.subState);
        GameDriver.key(-7);
        assertEquals(0, canvas.subState);
        TitleMenuTest.choose(1);
        GameDriver.key(-6);
        toMap();
        assertEquals(start[0], place()[0]);

        canvas.hideNotify(); // pause: screen 98 on return, key 0 back to the map
        assertEquals(100, canvas.screenState);
        canvas.showNotify();
        assertEquals(98, BattleScreen.screenId);
        GameDriver.key(48);
        assertEquals(-10, BattleScreen.screenId);

        step();
        int[] saved = place();
        // Compares the coordinates as y × 1000 + x, for example 80,16 gives 16080. This holds
        // while x stays under 1000.
        assertNotEquals(start[2] * 1000 + start[1], saved[2] * 1000 + saved[1]);
        gameMenu(0, 1); // save
        toMap();
        // A step after saving, so continuing must move the hero back to the saved place.
        step();
        gameMenu(1, 3);
        GameDriver.waitFor(() -> canvas.screenState == 40, 3000);
        TitleMenuTest.choose(0);
        toMap();
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(place()));
    }
}
