import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The game-centre link: its page's left soft key asks the phone to open the portal, then the game ends. */
public class GameCentreTest {
    @Test
    public void linkOpensThePortalAndEnds() throws Exception {
        Vector<String> requests = new Vector<>();
        // The emulator reports the portal request as a message, which is collected here.
        Message.addListener((level, title, text, thrown) -> requests.add(title + text));
        TitleMenuTest.toTitle();
        TitleMenuTest.choose(5);
        assertEquals(9, TitleMenuTest.canvas.subState);
        // -6 is the left soft key.
        TitleMenuTest.canvas.keyPressed(-6);
        GameDriver.waitFor(ExitTest::destroyed, 3000);
        // The request must carry the game's Term property.
        GameDriver.waitFor(() -> requests.toString().contains("aid=g_cp_adver&series=" + TitleMenuTest.canvas.midlet.getAppProperty("Term")), 3000);
    }
}
