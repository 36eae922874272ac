import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The one started MIDlet of this test JVM: MicroEmulator's headless launcher starts GameMidlet
 * as the host does, and the tests wait on its screens and send its keys.
 */
class Game {
    private static GameScreen screen;
    /** The screen states seen from the start until the title. */
    static final List<Integer> startStates = new ArrayList<>();

    static synchronized GameScreen screen() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor("the MIDlet shows its canvas", () -> GameMidlet.midlet != null
                    && Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameScreen);
            GameScreen started = (GameScreen) Display.getDisplay(GameMidlet.midlet).getCurrent();
            waitFor("the title", () -> {
                if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != started.screenState)
                    startStates.add((int) started.screenState);
                return started.screenState == 3;
            });
            screen = started;
        }
        return screen;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the screen state, and for the event that set it to end. */
    static void waitForState(int state) {
        waitFor("screen state " + state, () -> screen().screenState == state);
        serially(() -> {});
    }

    /** The title with loading done, reached as the in-game menu's "回主菜单" reaches it. */
    static GameScreen title() {
        GameScreen screen = screen();
        waitFor("loading ends", () -> screen.screenState >= 3 && get(screen, "sounds") != null);
        serially(() -> {
            screen.menuOpen = false;
            world().setLevel(0);
            world().score = 0;
            screen.setState((byte) 3);
        });
        return screen;
    }

    /**
     * Sends a key as the host does, through the display's event queue that also paints, and
     * waits until the canvas has taken it.
     */
    static void key(boolean down, int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.midlet).getDisplayAccess();
        if (down) display.keyPressed(key);
        else display.keyReleased(key);
        serially(() -> {});
    }

    /** Runs the step on the display's event thread, after the events queued before it. */
    static void serially(Runnable step) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
            step.run();
            done.countDown();
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) fail("the event thread is stuck");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        key(true, key);
        key(false, key);
    }

    /** Holds the key down until the condition holds, as a player does. */
    static void hold(int key, String what, BooleanSupplier until) {
        key(true, key);
        try {
            waitFor(what, until);
        } finally {
            key(false, key);
        }
    }

    static void holdFor(int key, long millis) throws InterruptedException {
        key(true, key);
        Thread.sleep(millis);
        key(false, key);
    }

    /** A new game from the title with character 0 (QGG) or 1 (QMM), waited for until play. */
    static GameMap play(int character) {
        title();
        press(-5);
        if (character == 1) press(-4);
        press(-5);
        waitForState(5);
        return world();
    }

    /** Loses the last life on the hazard right of the start, then waits for the title. */
    static void gameOver() {
        GameMap world = world();
        world.player.width = 1;
        hold(-4, "the player dies", () -> screen().screenState == 7);
        waitForState(3);
    }

    /** "继续游戏" on the given saved level and character, once a game over has enabled it. */
    static GameMap continueAt(int level, int character) {
        if (!(Boolean) get(screen(), "unlocked")) {
            play(0);
            gameOver();
        }
        GameMidlet.midlet.saveProgress(level, character);
        title();
        press(-4);
        press(-5);
        waitForState(5);
        return world();
    }

    /** The movers that the world updates, player and enemies among them. */
    static List<Mover> movers() {
        List<Mover> movers = new ArrayList<>();
        for (Entity e = (Entity) get(world(), "itemHead"); e != null; e = e.next) movers.add((Mover) e);
        return movers;
    }

    static Mover mover(int type) {
        for (Mover m : movers()) if (m.type == type) return m;
        throw new AssertionError("no mover of type " + type);
    }

    /** The live shots of one type. */
    static List<Mover> shots(int type) {
        List<Mover> shots = new ArrayList<>();
        for (Mover m : (Mover[]) get(world(), "projectiles")) if (m != null && m.type == type) shots.add(m);
        return shots;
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

    static int menuIndex() {
        return (Integer) get(screen(), "menuIndex");
    }

    static GameMap world() {
        return (GameMap) get(screen(), "gameWorld");
    }
}
