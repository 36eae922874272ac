/*
 * Plays levels through key presses and checks movement, scrolling, shooting, damage, pickups,
 * respawns, boss deaths, game over and continue. To reach a case quickly, tests set fields
 * directly: lives in player.width, shot count in spriteIndex, enemy health in width, or a
 * timestamp. Type 101 is the player, 5 an enemy and 40 the player's shots. A negative type marks a
 * dead mover.
 */
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
    @Test
    public void newGameGoesThroughCharacterSelectAndTheLevelMapToPlay() {
        GameScreen screen = Game.title();
        Game.press(-5);
        assertEquals(12, screen.screenState);
        // Keeps character 0's first description line, which must change after moving to character
        // 1.
        String qgg = ((String[]) Game.get(screen, "pageLines"))[0];
        Game.press(-4);
        assertEquals(1, Game.menuIndex());
        assertNotEquals(qgg, ((String[]) Game.get(screen, "pageLines"))[0]);
        // Left from 1 goes to 0 and then wraps to 1, so the two characters cycle.
        Game.press(-3);
        assertEquals(0, Game.menuIndex());
        Game.press(-3);
        assertEquals(1, Game.menuIndex());
        Game.press(-7);
        assertEquals(3, screen.screenState);

        // Choosing character 1 passes through the level map, state 4, into play, state 5, at level
        // 0 with 5 lives.
        Game.press(-5);
        Game.press(-4);
        Game.press(-5);
        assertEquals(4, screen.screenState);
        Game.waitForState(5);
        GameMap world = Game.world();
        assertEquals(0, world.getLevel());
        assertEquals(101, world.player.type);
        assertEquals(5, world.player.width);
    }

    @Test
    public void heldArrowsMoveAndScrollUpOnlyAndSelectFiresTheVolley() throws InterruptedException {
        GameMap world = Game.play(0);
        GameScreen screen = Game.screen();
        Mover player = world.player;
        // Held left stops the player within 4 pixels of the view's left edge, and 200 ms more of
        // holding must not push it past.
        Game.hold(-3, "the player reaches the left edge", () -> player.x < world.viewX + 4);
        Game.holdFor(-3, 200);
        assertTrue(player.x >= world.viewX && player.x < world.viewX + 4);
        // The right limit is 8 * 23 = 184, and the player's right side, x + 20, stays within 4
        // pixels of it.
        Game.hold(-4, "the player reaches the right edge", () -> player.x + 20 > 8 * 23 - 4);
        Game.holdFor(-4, 200);
        assertTrue(player.x + 20 <= 8 * 23 && player.x + 20 > 8 * 23 - 4);

        // Held up scrolls the view by more than 40 pixels, but 800 ms of holding down never
        // scrolls it back, and the player stays on screen.
        int viewY = world.viewY;
        Game.hold(-1, "the view scrolls up", () -> world.viewY < viewY - 40);
        int top = world.viewY;
        Game.holdFor(-2, 800);
        assertEquals(top, world.viewY);
        assertTrue(player.y + 20 <= top + screen.screenHeight);

        // With spriteIndex 3, holding fire gives type 40 shots in three distinct columns relative
        // to the player.
        player.spriteIndex = 3;
        Game.hold(-5, "a volley flies", () -> Game.shots(40).size() >= 3);
        Set<Integer> columns = new HashSet<>();
        for (Mover shot : Game.shots(40)) columns.add(shot.x - player.x);
        assertEquals(3, columns.size());
        assertTrue(Game.shots(50).isEmpty());
    }

    @Test
    public void aShotFlashesAnEnemyThenTakesFiveAndItsDeathScores() {
        GameMap world = Game.play(0);
        Mover player = world.player;
        Mover enemy = null;
        // Picks the type 5 enemy in the player's column.
        for (Mover m : Game.movers()) if (m.type == 5 && m.x == player.x) enemy = m;
        Mover target = enemy;
        int top = enemy.y;
        Game.hold(-1, "the enemy above comes down", () -> target.y > top);
        // A hit makes timer positive, the flash. After it ends, health has dropped from 20 in
        // steps of 5.
        Game.hold(-5, "the enemy flashes", () -> target.timer > 0);
        Game.waitFor("the flash ends", () -> target.timer == 0);
        assertTrue(target.width < 20 && (20 - target.width) % 5 == 0);
        // Health 5 lets the next hit kill, which makes the type negative and scores 10.
        target.width = 5;
        Game.hold(-5, "the enemy dies", () -> target.type < 0);
        assertEquals(10, world.score);
    }

    @Test
    public void aBreakableTakesThreeHitsAndPickupsAddAShotAndALife() {
        GameMap world = Game.play(0);
        Mover player = world.player;
        // Walking left to x 25 and then up collects the extra-shot pickup, spriteIndex 2, worth 10
        // points.
        Game.hold(-3, "the player walks left", () -> player.x <= 25);
        Game.hold(-1, "the player picks up the extra shot", () -> player.spriteIndex == 2);
        assertEquals(10, world.score);
        // Walks row 20's sibling chain to the block at x 23.
        Entity block = ((Entity[]) Game.get(world, "rows"))[20];
        while (block.x != 23) block = block.sibling;
        Entity hit = block;
        // The block's state counts hits. After the third hit the block becomes type 2 or 3, or is
        // unlinked from the row.
        Game.hold(-5, "the third hit", () -> hit.state == 3);
        Game.waitFor("the block turns into a pickup or goes", () -> hit.type == 2 || hit.type == 3
                || ((Entity[]) Game.get(world, "rows"))[20] != hit && hit.parent == null);
        // Walking right collects the extra life, width 6, for another 10 points.
        Game.hold(-4, "the player picks up the extra life", () -> player.width == 6);
        assertEquals(20, world.score);
    }

    @Test
    public void deadEnemiesReviveWithFullHealthAfterThirtySecondsWithoutAMove() {
        GameMap world = Game.play(0);
        Mover dead = Game.mover(5);
        // Marks the enemy dead with no health and moves lastTime back 30 seconds. The world then
        // revives the enemy with health 20.
        dead.type = -5;
        dead.width = 0;
        world.lastTime -= 30000;
        Game.waitFor("the enemy revives", () -> dead.type == 5);
        assertEquals(20, dead.width);
    }

    @Test
    public void queuedEnemiesRespawnNearTheBossEverySixteenSeconds() throws ReflectiveOperationException {
        GameMap world = Game.play(0);
        // Scrolls until viewY is below 69, then backdates eventTime by 16 seconds so the respawn
        // runs at once and adds three movers.
        Game.hold(-1, "the boss comes into view", () -> world.viewY < 69);
        int movers = Game.movers().size();
        Field eventTime = GameMap.class.getDeclaredField("eventTime");
        eventTime.setAccessible(true);
        eventTime.setLong(world, System.currentTimeMillis() - 16000);
        Game.waitFor("the three queued enemies come back", () -> Game.movers().size() == movers + 3);
    }

    @Test
    public void contactCostsALifeAndStartsTheBlink() {
        GameMap world = Game.play(0);
        // Touching the hazard lowers lives from 5 to 4, starts the blink timer and sets the type
        // 16 mover moving.
        Game.hold(-4, "the player walks into the hazard", () -> world.player.width == 4);
        assertTrue(world.player.timer > 0);
        assertTrue(Game.mover(16).speed > 0);
    }

    @Test
    public void beatingABossLeadsToTheNextLevelAndTheLastToTheClosingScene() {
        GameMap world = Game.play(1);
        GameScreen screen = Game.screen();
        Mover player = world.player;
        Game.hold(-1, "the player comes below the boss", () -> player.y < 135);
        // Boss health 5 lets one hit kill it, which leads to state 14.
        Game.mover(6).width = 5;
        Game.hold(-5, "the boss dies", () -> screen.screenState == 14);
        // Keeps lives and shots to check that both carry into level 1 after the level map.
        int lives = player.width, shots = player.spriteIndex;
        assertFalse(Game.shots(50).isEmpty());
        assertTrue(Game.shots(40).isEmpty());
        Game.waitForState(4);
        Game.waitForState(5);
        assertEquals(1, world.getLevel());
        assertEquals(101, world.player.type);
        assertEquals(lives, world.player.width);
        assertEquals(shots, world.player.spriteIndex);

        // Continuing at level 3 reaches the last boss, type 14. Its death leads through state 13,
        // the closing scene, back to the title at level 0.
        Game.continueAt(3, 1);
        Mover last = world.player;
        Game.hold(-1, "the player comes below the last boss", () -> last.y < 190);
        Game.mover(14).width = 5;
        Game.hold(-5, "the last boss dies", () -> screen.screenState == 14);
        Game.waitForState(13);
        Game.waitForState(3);
        assertEquals(0, world.getLevel());
    }

    @Test
    public void losingTheLastLifeSavesTheLevelAndEnablesContinue() {
        GameScreen screen = Game.screen();
        // Losing the last life as character 1 saves level 0 with type 101 and sets unlocked.
        Game.play(1);
        Game.gameOver();
        assertArrayEquals(new int[] {0, 101}, GameMidlet.midlet.loadProgress());
        assertEquals(true, Game.get(screen, "unlocked"));
    }

    @Test
    public void qmmCaughtByTheDiverOnTheLastLifeStillReachesTheTitle() {
        // Continues at level 2 as type 101. The diver, type 25, reaches speed 1 once the player
        // stands at x 88 or more, then catches the player on the last life, and play must still
        // end on the title.
        GameMap world = Game.continueAt(2, 101);
        Mover diver = Game.mover(25);
        Mover player = world.player;
        Game.hold(-4, "the player stands in the diver's path", () -> player.x >= 88);
        Game.hold(-1, "the diver sees the player", () -> diver.speed == 1);
        player.width = 1;
        Game.waitFor("the diver catches the player", () -> diver.height == 1);
        Game.waitForState(3);
    }

    @Test
    public void continueStartsTheSavedLevelWithTheSavedCharacter() {
        // A continued game starts with 5 lives.
        GameMap world = Game.continueAt(2, 101);
        assertEquals(2, world.getLevel());
        assertEquals(101, world.player.type);
        assertEquals(5, world.player.width);
    }
}
