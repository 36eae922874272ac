/*
 * Checks start-up: the screen states seen before the title are 0, 1 and 2, then 3. Every image
 * group, the first 26 enemy images and all 8 sounds must be loaded. With the sprite file hidden,
 * loadImages returns null.
 */
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void logosAndLoadingLeadToTheTitleWithEverythingLoaded() {
        GameScreen screen = Game.screen();
        assertEquals(Arrays.asList(0, 1, 2, 3), Game.startStates);
        GameMap world = Game.world();
        Image[][] groups = {world.tileImages, world.itemImages, world.playerImages, world.shotImages, world.effectImages};
        for (Image[] group : groups)
            for (int i = 0; i < group.length; i++) assertNotNull("image " + i, group[i]);
        for (int i = 0; i < 26; i++) assertNotNull("enemy image " + i, world.enemyImages[i]);
        Object[] sounds = (Object[]) Game.get(screen, "sounds");
        assertEquals(8, sounds.length);
        for (Object sound : sounds) assertNotNull(sound);
    }

    @Test
    public void aMissingSpriteFileGivesNoImages() throws Exception {
        Game.screen();
        File sprites = new File(GameMidlet.class.getResource("res.msr").toURI());
        File hidden = new File(sprites.getPath() + ".hidden");
        // Renames the resource file on disk, and the finally renames it back so that later tests
        // still load their images.
        assertTrue(sprites.renameTo(hidden));
        try {
            assertNull(GameMidlet.midlet.loadImages());
        } finally {
            assertTrue(hidden.renameTo(sprites));
        }
    }
}
