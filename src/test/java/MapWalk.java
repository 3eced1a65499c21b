import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** A new game from the title menu, walked to an NPC of map 1 (tools/gen_maps.py) and talked to. */
final class MapWalk {
    static GameCanvas canvas;
    static BattleScreen screen;

    /** New game from the title menu, until the start spot of map 0 is shown. */
    static BattleScreen newGame() throws Exception {
        TitleMenuTest.toTitle();
        canvas = TitleMenuTest.canvas;
        screen = TitleMenuTest.screen;
        GameDriver.key(-5);
        GameDriver.waitFor(() -> canvas.screenState == 30 && BattleScreen.screenId == -10, 15000);
        return screen;
    }

    /** New game, then from the start spot of map 0 along the paths to the warp, to (5,1) of map 1. */
    static BattleScreen toMap1() throws Exception {
        newGame();
        // Waits for mapIndex, since the warp sets the map before the place. The last step reaches
        // (5,1).
        walk(-3, -3, -3, -3, -2, -2, -2, -2, -2, -4, -4, -4, -4, -4, -2, -2, -2);
        GameDriver.waitFor(() -> screen.world.mapIndex == 1, 5000);
        walk(-2);
        return screen;
    }

    /** A private field of the game's (its state is read, never written). */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key that the game takes while held (keyPending stays set) until done holds. */
    static void hold(int key, BooleanSupplier done) {
        canvas.keyPressed(key);
        GameDriver.waitFor(done, 3000);
        canvas.keyReleased(key);
        GameDriver.sleep(100);
    }

    /** Closes the message left up until a key, once it has slid in. */
    static void closeMessage() {
        // Needs both: the message waiting for a key (messageState < 0) and the box fully in (posY
        // 0).
        GameDriver.waitFor(() -> screen.messageState < 0 && ((Number) get(screen, "posY")).intValue() == 0, 5000);
        GameDriver.key(-5);
    }

    static int state() {
        return ((Number) get(screen.miniGame, "state")).intValue();
    }

    /** One step per arrow key (held until the step starts; a held key walks on). */
    static void walk(int... keys) {
        for (int k : keys) {
            canvas.keyPressed(k);
            // Released as soon as the step has begun, so a held key does not walk on.
            GameDriver.waitFor(() -> screen.world.moveState != 0, 3000);
            canvas.keyReleased(k);
            GameDriver.waitFor(() -> screen.world.moveState == 0, 3000);
        }
    }

    /** Turns to the NPC in the way (no step) and talks to it: the mini-game opens on its rules page. */
    static void talk(int key, int screenId) {
        canvas.keyPressed(key);
        // direction holds the negated key code. The NPC blocks the way, so this only turns the
        // hero.
        GameDriver.waitFor(() -> screen.world.direction == -key, 3000);
        canvas.keyReleased(key);
        GameDriver.key(-5);
        GameDriver.waitFor(() -> screen.world.mode == 1, 3000);
        closeMessage();
        GameDriver.waitFor(() -> BattleScreen.screenId == screenId, 3000);
    }
}
