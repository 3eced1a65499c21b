import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The title menu's jobs that return to it: volume, help, about, the game-centre page, the promo pages. */
public class TitleMenuTest {
    static GameCanvas canvas;
    static BattleScreen screen;

    /** Starts the game with music off and stops on the title menu, its animation skipped with key 0. */
    static void toTitle() throws Exception {
        canvas = GameDriver.start();
        GameDriver.waitFor(() -> canvas.screenState == 10, 15000);
        GameDriver.key(-7);
        GameDriver.waitFor(() -> canvas.screenState == 40, 5000);
        GameDriver.key(48);
        // battleScreen is private, so it is read by reflection once the title is up.
        Field f = GameCanvas.class.getDeclaredField("battleScreen");
        f.setAccessible(true);
        screen = (BattleScreen) f.get(canvas);
    }

    /** Moves the title menu to item i with the right key and chooses it. */
    static void choose(int i) {
        // Only the right key is used, so reaching an item left of the cursor relies on the menu
        // wrapping.
        while (screen.selectedIndex != i) {
            GameDriver.key(-4);
        }
        GameDriver.key(-5);
    }

    @Test
    public void jobsThatReturnToTheTitle() throws Exception {
        toTitle();
        choose(2); // volume: 0 -> 30 turns music on, three more presses wrap to 0 and off
        assertEquals(30, canvas.volume);
        assertTrue(canvas.musicOn);
        assertEquals(30, canvas.musicPlayer.volume);
        // The cursor stays on the volume item, so each -5 raises the volume again.
        GameDriver.key(-5);
        GameDriver.key(-5);
        GameDriver.key(-5);
        assertEquals(0, canvas.volume);
        assertFalse(canvas.musicOn);

        choose(3); // help: pages turn, back returns to the title on the help item
        assertEquals(4, canvas.subState);
        // Page turns are checked only once more than one page exists.
        GameDriver.waitFor(() -> screen.pageCount > 1, 3000);
        GameDriver.key(-4);
        assertEquals(1, screen.currentPage);
        // From page 1, two left presses pass page 0 and wrap to the last page.
        GameDriver.key(-3);
        GameDriver.key(-3);
        assertEquals(screen.pageCount - 1, screen.currentPage);
        GameDriver.key(-7);
        assertEquals(0, canvas.subState);
        assertEquals(3, screen.selectedIndex);
        // the help's wrapping keeps a last line that ends in a colour tag
        assertEquals("[ab#1]", java.util.Arrays.toString(screen.wrapText("ab#1", 148)));

        choose(4); // about
        assertEquals(5, canvas.subState);
        GameDriver.key(-7);
        assertEquals(0, canvas.subState);

        choose(5); // game-centre page, left without following the link
        assertEquals(9, canvas.subState);
        GameDriver.key(-7);
        assertEquals(0, canvas.subState);

        GameDriver.key(-7); // promo pages from the title: they turn by key and by themselves
        assertEquals(10, canvas.subState);
        // Three right presses from page 0 come back to 0, so the key cycles over three pages.
        GameDriver.key(-4);
        GameDriver.key(-4);
        GameDriver.key(-4);
        assertEquals(0, promoIndex());
        // The pages also turn on a timer; up to 6 s are allowed for the first turn.
        GameDriver.waitFor(() -> promoIndex() == 1, 6000);
        GameDriver.key(-7);
        assertEquals(0, canvas.subState);
        assertEquals(40, canvas.screenState);
    }

    static int promoIndex() {
        try {
            Field f = GameCanvas.class.getDeclaredField("promoIndex");
            f.setAccessible(true);
            return f.getInt(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
