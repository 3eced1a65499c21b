import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as its users do (XConnection from game.jad), headless in MicroEmulator with the
 * record store in memory, and presses keys on its canvas. MicroEmulator holds one MIDlet per JVM;
 * surefire gives each test class its own JVM.
 */
final class GameDriver {
    static GameCanvas canvas;

    static GameCanvas start() {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "176", "208", "--propertiesjad", "game.jad", "XConnection"});
        // Waits for the GameCanvas itself to be current, not just for the MIDlet: the cast below
        // needs the canvas, and the MIDlet access can exist before the canvas is shown.
        waitFor(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas, 10000);
        canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        return canvas;
    }

    /** Presses and releases a key, waiting until the game loop has taken it. */
    static void key(int code) {
        canvas.keyPressed(code);
        // keyPending is static and stays set until the game loop takes the press. Releasing before
        // then could lose the key.
        waitFor(() -> !GameCanvas.keyPending, 3000);
        canvas.keyReleased(code);
        // Leaves the loop time to handle the release before the next press.
        sleep(150);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message carries the game's states to show where it stalled. The canvas is
                // still null while start() waits, hence -1.
                throw new AssertionError("timed out; screenState " + (canvas == null ? -1 : canvas.screenState)
                        + " subState " + (canvas == null ? -1 : canvas.subState) + " screenId " + BattleScreen.screenId);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
