/*
 * Checks that choosing the last title item, reached by left wrapping from index 0, shows state 10,
 * the thanks screen, after which the host destroys the MIDlet and running turns false.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitShowsTheThanksThenTheHostDestroysTheMidlet() {
        GameScreen screen = Game.title();
        Game.press(-3);
        Game.press(-5);
        assertEquals(10, screen.screenState);
        Game.waitFor("the host destroys the MIDlet", () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
        assertEquals(false, Game.get(screen, "running"));
    }
}
