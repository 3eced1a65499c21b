import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit: the title's last item shows a promo page whose right soft key ends the MIDlet. */
public class ExitTest {
    static boolean destroyed() {
        try {
            // The MIDlet's private destroyed field shows whether it has ended.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(TitleMenuTest.canvas.midlet);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void exitShowsAPromoPageThenEnds() throws Exception {
        TitleMenuTest.toTitle();
        TitleMenuTest.choose(7);
        assertEquals(10, TitleMenuTest.canvas.subState);
        // The first press sets the page to compare against; the second must leave it unchanged.
        GameDriver.key(-4); // pages don't turn by key in the exit view
        int shown = TitleMenuTest.promoIndex();
        GameDriver.key(-4);
        assertEquals(shown, TitleMenuTest.promoIndex());
        // -7 is the right soft key.
        TitleMenuTest.canvas.keyPressed(-7);
        GameDriver.waitFor(ExitTest::destroyed, 3000);
        assertTrue(destroyed());
    }
}
