/*
 * Drives the title menu, the settings, help and info pages, the in-game menu and hiding the canvas
 * through key presses, then reads the screen's private fields by reflection. Each test starts from
 * Game.title() or Game.play(), which reset the level, score and state, so the order of tests does
 * not matter. Key -4 moves the menu index forward and -3 back, both wrapping over six labels. Key
 * -5 chooses and -7 goes back. The settings test toggles the sound option twice, so it ends as it
 * began.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    /** Whether the title draws the colour where it shows its label. */
    private static boolean labelHas(GameScreen screen, int rgb) {
        // Paints on the event thread into an off-screen image the size of the screen, so the
        // pixels are read after the paint and without racing the display.
        Image image = Image.createImage(screen.screenWidth, screen.screenHeight);
        Game.serially(() -> screen.paint(image.getGraphics()));
        int[] row = new int[screen.screenWidth];
        // Scans only the band from 38 to 25 pixels above the bottom, where the label is drawn; on
        // a 320-pixel-high screen that is rows 282 to 295.
        for (int y = screen.screenHeight - 38; y < screen.screenHeight - 24; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            // Masks off alpha so only the RGB part is compared.
            for (int pixel : row) if ((pixel & 0xffffff) == rgb) return true;
        }
        return false;
    }

    @Test
    public void titleLabelsCycleBothWaysAndContinueIsGreyAndDeadWithoutProgress() {
        GameScreen screen = Game.title();
        assertNull(GameMidlet.midlet.loadProgress());
        // Six right presses from index 0 visit 1 to 5 and then wrap to 0, since 6 % 6 = 0.
        for (int i = 1; i <= 6; i++) {
            Game.press(-4);
            assertEquals(i % 6, Game.menuIndex());
        }
        // Left from index 0 wraps to the last index, 5.
        Game.press(-3);
        assertEquals(5, Game.menuIndex());
        // Right from 5 wraps to 0, whose label is white. One more right reaches 1, continue, which
        // is drawn in grey 0x707070 with no white.
        Game.press(-4);
        assertTrue(labelHas(screen, 0xffffff));
        Game.press(-4);
        assertFalse(labelHas(screen, 0xffffff));
        assertTrue(labelHas(screen, 0x707070));
        // Choosing continue with no saved progress leaves the title in place.
        Game.press(-5);
        assertEquals(3, screen.screenState);
    }

    @Test
    public void settingsToggleTheSoundKeepItAndReturnToTheTitle() throws RecordStoreException, IOException {
        GameScreen screen = Game.title();
        // Index 2 opens the settings, state 9.
        Game.press(-4);
        Game.press(-4);
        Game.press(-5);
        assertEquals(9, screen.screenState);
        // Keeps the screen's own arrays, so later asserts read the values the screen writes into
        // them.
        int[] option = (int[]) Game.get(screen, "optionValues");
        int[] played = (int[]) Game.get(screen, "lastSoundArgs");
        // Choosing the item sets sound option 0 to 1 and stores it as an int in record 1 of the
        // HipHop_Sound store.
        Game.press(-5);
        assertEquals(1, option[0]);
        RecordStore store = RecordStore.openRecordStore("HipHop_Sound", false);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        // Clearing the value in memory and reloading it shows that the option comes back from the
        // record store.
        option[0] = 0;
        screen.loadOption((byte) 0);
        assertEquals(1, option[0]);
        // With option 0 at 1, playSound records nothing, so the -1 marker stays.
        played[0] = -1;
        screen.playSound(2, 1);
        assertEquals(-1, played[0]);

        // Back returns to the title. The same path turns the option back to 0, after which
        // playSound records its first argument, 2.
        Game.press(-7);
        assertEquals(3, screen.screenState);
        Game.press(-4);
        Game.press(-4);
        Game.press(-5);
        Game.press(-5);
        assertEquals(0, option[0]);
        screen.playSound(2, 1);
        assertEquals(2, played[0]);
    }

    @Test
    public void helpAndInfoPageThroughWrappedTextAndReturnToTheTitle() {
        GameScreen screen = Game.screen();
        // Label 3 opens state 8 and label 4 opens state 6. Both pages are checked the same way.
        for (int label = 3; label <= 4; label++) {
            Game.title();
            for (int i = 0; i < label; i++) Game.press(-4);
            Game.press(-5);
            assertEquals(label == 3 ? 8 : 6, screen.screenState);
            String[] lines = (String[]) Game.get(screen, "pageLines");
            // Every wrapped line must fit the screen width less a 10-pixel margin.
            for (String line : lines) assertTrue(line, screen.font.stringWidth(line) <= screen.screenWidth - 10);
            int page = (Integer) Game.get(screen, "linesPerPage");
            // One down press per line is enough to reach the end, whatever the page size.
            for (int i = 0; i < lines.length; i++) Game.press(-2);
            assertEquals(lines.length, Game.get(screen, "lastLine"));
            // The last page starts at the largest multiple of the page size below the line count.
            // For example, with 23 lines and 10 per page, (22 / 10) * 10 = 20.
            assertEquals((lines.length - 1) / page * page, Game.get(screen, "firstLine"));
            for (int i = 0; i < lines.length; i++) Game.press(-1);
            assertEquals(0, Game.get(screen, "firstLine"));
            // Back at the top, the visible range ends after one page, or at the last line if there
            // are fewer lines than a page.
            assertEquals(Math.min(page, lines.length), Game.get(screen, "lastLine"));
            Game.press(-7);
            assertEquals(3, screen.screenState);
        }
        // Newlines split lines and a trailing newline adds no empty line. Empty input gives one
        // empty line. A width of two characters splits "aaaaa" into lines of 2, 2 and 1.
        assertArrayEquals(new String[] {"ab", "cd"}, screen.wrapText("ab\ncd\n", 100, screen.font));
        assertArrayEquals(new String[] {""}, screen.wrapText("", 100, screen.font));
        int width = screen.font.stringWidth("a");
        assertArrayEquals(new String[] {"aa", "aa", "a"}, screen.wrapText("aaaaa", 2 * width, screen.font));
    }

    @Test
    public void inGameMenuStopsTheWorldWrapsDoesEachItemAndItsScreensReturnToIt() throws InterruptedException {
        GameMap world = Game.play(0);
        GameScreen screen = Game.screen();
        // Key -6 opens the in-game menu, and the world's tick must not change while the menu is
        // open.
        Game.press(-6);
        assertTrue(screen.menuOpen);
        Object tick = Game.get(world, "tick");
        Thread.sleep(200);
        assertEquals(tick, Game.get(world, "tick"));
        // Up from 0 wraps to 5 and down wraps back to 0. Choosing item 0 closes the menu and lets
        // the tick advance again.
        Game.press(-1);
        assertEquals(5, Game.menuIndex());
        Game.press(-2);
        assertEquals(0, Game.menuIndex());
        Game.press(-5);
        assertFalse(screen.menuOpen);
        Game.waitFor("the world moves again", () -> !tick.equals(Game.get(world, "tick")));

        // Gives the expected state for each item; index 0 is unused. Items 1 and 5 leave play with
        // the level at 0, while the others open a page whose back key returns to play with the
        // menu still open.
        int[] states = {-1, 12, 9, 8, 6, 3};
        for (int item = 1; item < 6; item++) {
            Game.play(0);
            Game.press(-6);
            for (int i = 0; i < item; i++) Game.press(-2);
            Game.press(-5);
            assertEquals(states[item], screen.screenState);
            if (item == 1 || item == 5) {
                assertFalse(screen.menuOpen);
                assertEquals(0, world.getLevel());
            } else {
                Game.press(-7);
                assertEquals(5, screen.screenState);
                assertTrue(screen.menuOpen);
            }
        }
        // Back with the menu open closes the menu and stays in play.
        Game.play(0);
        Game.press(-6);
        Game.press(-7);
        assertEquals(5, screen.screenState);
        assertFalse(screen.menuOpen);
    }

    @Test
    public void hidingStopsTheLoopAndTheSoundAndShowingResumesBoth() {
        GameMap world = Game.play(0);
        GameScreen screen = Game.screen();
        // Play runs sound 4. Making a Form the current display stops the game thread and sets the
        // current sound to -1.
        assertEquals(4, Game.get(screen, "currentSoundId"));
        Display display = Display.getDisplay(GameMidlet.midlet);
        Game.serially(() -> display.setCurrent(new Form("")));
        Game.waitFor("the loop stops", () -> Game.get(screen, "gameThread") == null);
        assertEquals(-1, Game.get(screen, "currentSoundId"));
        Object tick = Game.get(world, "tick");
        // The second serially lets the events queued by showing the canvas finish before the wait
        // for the tick.
        Game.serially(() -> display.setCurrent(screen));
        Game.serially(() -> {});
        Game.waitFor("the loop runs again", () -> !tick.equals(Game.get(world, "tick")));
        assertEquals(4, Game.get(screen, "currentSoundId"));
    }
}
