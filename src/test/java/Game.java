import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The one started MIDlet of this test JVM: MicroEmulator's headless launcher starts GameMidlet
 * as the host does, and the tests wait on its screens and send its keys.
 */
class Game {
    private static GameScreen screen;

    static synchronized GameScreen screen() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor("the MIDlet shows its canvas", () -> GameMidlet.midlet != null
                    && Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameScreen);
            screen = (GameScreen) Display.getDisplay(GameMidlet.midlet).getCurrent();
        }
        return screen;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the screen state, then for the paints that its first frames do. */
    static void waitForState(int state) {
        waitFor("screen state " + state, () -> screen().screenState == state);
    }

    /** A private member of the game's classes, read as it stands. */
    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GameMap world() {
        return (GameMap) get(screen(), "gameWorld");
    }
}
