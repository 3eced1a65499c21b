import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The start as a user plays it: logo and splash, the music prompt, then the title menu. */
public class StartTest {
    @Test
    public void logoThenMusicPromptThenTitleMenu() {
        GameCanvas canvas = GameDriver.start();
        GameDriver.waitFor(() -> canvas.screenState == 10, 15000);
        // Key -7 at the music prompt (state 10) declines music, so the title (40) opens with
        // volume 0.
        GameDriver.key(-7);
        GameDriver.waitFor(() -> canvas.screenState == 40, 5000);
        assertEquals(0, canvas.subState);
        assertEquals(0, canvas.volume);
        assertNotNull(canvas.titleImage);
    }
}
