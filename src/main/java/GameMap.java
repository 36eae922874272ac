/*
 * Runs one level of the game: it loads a tile map with its placed entities, moves and draws
 * everything, and handles input, collisions and scripted enemy behaviour. restart calls clear,
 * then loadMap, which reads the tile codes and lets decodeTile create entities through spawnSprite
 * and addItem; centerViewport then positions the view. Map entities are linked into per-row lists
 * (rows, through parent and sibling) that drawing and findCollisions scan, and updated Movers are
 * also chained from itemHead through next; updateRow and movePlayer relink an entity whenever its
 * tile row changes. update advances tick, runs player collisions and updateSprite on every fifth
 * call, moves projectiles and effect sprites on every call and recentres the view, while paint
 * draws tiles, row entities, projectiles, effects and the HUD. The flags held, carried, attacking
 * and waiting are shared between collision handling, drawing, input and the boss routines.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//////////////////////////////////////////////////////////////////////////////////////////////
//
// Misc drawing, map logic, movement, collisions and scripting
//
//////////////////////////////////////////////////////////////////////////////////////////////
class GameMap {
    /**
     * Pool of shots, where a slot is free when it is null or its type has been negated. loadMap
     * replaces it with 30 slots, the count that addProjectile and drawProjectiles scan.
     */
    private Mover[] projectiles = new Mover[100];
    /**
     * Pool of short-lived effect sprites, all created as type 80 by spawnWave. loadMap replaces it
     * with 50 slots, the count addSprite fills, and updateEffects empties a slot after ten
     * updates.
     */
    private Mover[] sprites = new Mover[30];
    private GameScreen game;

    // Each row of the map contains a linked list of entities to handle collisions and rendering
    // Items that need to be actively controlled are also kept in the main linked list
    private Entity[] rows;       // index of each map list by height
    /**
     * Head of the singly linked list, chained through next, of the Movers that spawnSprite and the
     * player setup in decodeTile register. update walks it to run updateSprite, and the revival
     * pass walks it too. Plain Entity objects from decodeTile only go on the row lists, so the
     * casts to Mover along this chain hold.
     */
    private Entity itemHead;  // index of whole list for updates

    /**
     * Mover built from map spawn code 1, with several fields used for player state. width is the
     * life count shown on the HUD, spriteIndex the number of side-by-side shots (1 to 3), and
     * timer the invulnerability countdown. health and flags briefly hold the position of a
     * grabbing type 70 item.
     */
    protected Mover player;
    /**
     * Shot count the player starts a load with. decodeTile copies it into player.spriteIndex, and
     * damagePlayer drops that back to 1.
     */
    private int startShots = 1;

    protected Image[] shotImages;
    protected Image[] enemyImages = null;
    protected Image[] tileImages;
    protected Image[] playerImages;
    protected Image[] itemImages;
    protected Image[] effectImages;

    // Map variables
    protected int[][] tileMap = null;
    /**
     * Edge of a square tile in pixels. Every row index is y/tileSize, so a y of 100 lies in row 4,
     * and map size and scroll limits are derived from it.
     */
    protected final int tileSize = 23;

    private int level;
    private int mapWidth;  // in tiles
    private int mapHeight; // in tiles
    private int viewWidth;  // in pixels
    private int viewHeight; // in pixels
    /**
     * Largest viewX and viewY, equal to the map size in pixels minus the view size, set in
     * loadMap. movePlayer lowers maxScrollY as the view climbs, so the view cannot scroll back
     * down.
     */
    private int maxScrollX;
    private int maxScrollY;
    protected int viewX;
    protected int viewY;
    /**
     * Frame counter that update raises by 2 on each call, so tick%10 == 0 on every fifth call and
     * tick%40 == 0 on every twentieth. drawMap divides it for animation phases, and a grabbing
     * type 15 stores it to measure how far the held player image has risen.
     */
    private int tick;
    /**
     * Points and starting health by type, both indexed by type-4 in spawnSprite, handleDeath and
     * the revival pass. For example, type 7 uses index 3, so it starts with 60 health and is worth
     * 15 points. decodeTile uses index 0 for the player, which gives 5 lives.
     */
    private int[] scoreTable = {0, 10, 200, 15, 300, 20, 20, 400, 50, 50, 500};
    /**
     * Enemy health is kept in the Mover's width field, and hits take 5, or 3 for a type 101
     * player, from it.
     */
    private int[] healthTable = {5, 20, 200, 60, 300, 100, 100, 400, 40, 40, 500};

    protected long score;
    /**
     * Running index stamped into each spawned Mover's counter. spawnSprite resets it to 0 before
     * each boss arm loop, so the ten segments fill slots 0 to 9 of leftSegments and rightSegments;
     * loadMap also resets it per load.
     */
    private int childIndex = 0;
    /**
     * Time of the player's last accepted move or of the last revival pass. update revives defeated
     * enemies once 30 seconds have passed since then.
     */
    protected long lastTime;
    /**
     * Single timer shared by the phase machines of types 6, 8 and 14. Each of them keeps resetting
     * it while the view is outside its active band.
     */
    protected long stateTime;

    /**
     * Eight rows of {x, y, type} recorded by decodeTile for periodic respawn. A type of 0 marks an
     * empty row, which queueSpawn fills and spawnSprite ignores.
     */
    private int[][] spawnQueue;
    private Random random = null;
    
    /**
     * Time of the last replay of spawnQueue. The updates for types 6, 8, 11 and 14 replay the
     * queue once 16 seconds have passed, and keep resetting this clock while the view is outside
     * their band.
     */
    private long eventTime;
    /**
     * Set while a type 15 or type 70 item holds the player. While held or carried is set,
     * handleKey ignores input and drawMap skips the player image, because the holder draws it.
     * Player collisions and the periodic waves around the player also pause.
     */
    private boolean held = false;
    /**
     * Set while a diving type 25 carries the player, and cleared when that entity climbs back to
     * the top of the view.
     */
    private boolean carried = false;
    
    // Level specific variables
    private Mover[] leftSegments = null;
    /**
     * Ten chained arm segments per side for the type 11 boss, filled by spawnSprite. During a
     * move, each segment keeps its start point in health and flags and its current step in height;
     * speed is the sway counter used by positionBossSegments.
     */
    private Mover[] rightSegments = null;
    /**
     * Hands at the tip of each arm, placed by placeBossHands after every arm move; a speed of 1
     * selects the other hand offset in drawMap.
     */
    private Mover rightHand;
    private Mover leftHand;
    /**
     * Set when a type 8 touches the player during its speeds 1 to 3. While it is set, drawMap
     * shows effectImages[2] instead of the player; it is cleared when the invulnerability timer
     * runs out.
     */
    private boolean attacking = false;
    /**
     * Second phase of the boss grab: false while the arms reach for the held player, true while
     * they pull back before the damage.
     */
    private boolean waiting = false;


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Map system construction and maintenance
    //
    //////////////////////////////////////////////////////////////////////////////////////////////   
    GameMap(GameScreen theGame) {
        // Sizes the view from the screen. The map itself is built later by restart, so nothing may
        // be drawn or updated before that.
        game = theGame;
        viewWidth = theGame.screenWidth;
        viewHeight = theGame.screenHeight;
        level = 0;
        tick = 0;
        random = new Random();
        lastTime = System.currentTimeMillis();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int theLevel) {
        level = theLevel;
    }

    /**
     * Clears the grab flags and drops the row lists and the item list so the old entities can be
     * collected. The pools and tileMap are left for loadMap to replace, so restart calls loadMap
     * right after this.
     */
    protected void clear() {
        held = false;
        carried = false;
        attacking = false;
        waiting = false;
        if (rows != null) {
            for (int i=0; i<rows.length; i++) {
                rows[i] = null;
            }
        }
        rows = null;
        itemHead = null;
        System.gc();
    }

    /**
     * The HUD is drawn last so it stays on top of the map and sprites.
     */
    public void paint(Graphics g) {
        drawMap(g, viewX, viewY);
        drawHud(g);
    }
    

    private void drawHud(Graphics g) {
        // Each character owns 13 player images. type/100*13 picks the set and +12 picks the life
        // icon, so type 101 gives 13+12 = 25. Math.abs keeps the index valid after death negates
        // the type, since -101/100 is -1. The number shown beside the icon is player.width.
        g.drawImage(playerImages[Math.abs(player.type/100)*13+12], 2, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedString(g, "X", 28, viewHeight, Graphics.BOTTOM|Graphics.LEFT, 0x000000, 0xffffff);
        drawOutlinedString(g, Integer.toString(player.width), 36, viewHeight, Graphics.BOTTOM|Graphics.LEFT, 0x000000, 0xffffff);
        // The label is right-aligned 40 pixels from the right edge and the score 5 pixels from it,
        // both on the bottom edge of the view.
        drawOutlinedString(g, "得分", viewWidth-40, viewHeight, Graphics.BOTTOM|Graphics.RIGHT, 0x000000, 0xffffff);
        drawOutlinedString(g, Long.toString(score), viewWidth-5, viewHeight, Graphics.BOTTOM|Graphics.RIGHT, 0x000000, 0xffffff);
    }
    
    /**
     * Draws the text eight times in the outline colour, offset one pixel in each direction around
     * (x, y), then once in the fill colour on top, which gives a one-pixel border.
     */
    protected void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int outline, int fill) {
        g.setColor(outline);
        g.drawString(s, x-1, y-1, anchor);
        g.drawString(s, x-1, y+1, anchor);
        g.drawString(s, x-1, y, anchor);
        g.drawString(s, x, y-1, anchor);
        g.drawString(s, x, y+1, anchor);
        g.drawString(s, x+1, y-1, anchor);
        g.drawString(s, x+1, y+1, anchor);
        g.drawString(s, x+1, y, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }
    
    /**
     * Small marker of three stacked lines, 5, 3 and 1 pixels wide, narrowing downward from (x, y).
     * The caller sets the colour.
     */
    private void drawCross(Graphics g, int x, int y) {
        g.drawLine(x-2, y, x+2, y);
        g.drawLine(x-1, y+1, x+1, y+1);
        g.drawLine(x, y+2, x, y+2);
    }

    /**
     * x and y are the viewport origin in map pixels. Tiles are drawn first, then entities row by
     * row so lower rows overlap upper ones, then projectiles and effects. This method also
     * advances state once per frame: the player's blink timer, the hit timers of breakables and
     * enemies, and the handleDeath calls that result from them.
     */
    private void drawMap(final Graphics g, final int x, final int y) {
        // First tile column and row touching the view; startX and startY below are the
        // zero-or-negative pixel offsets of that tile's corner.
        int startCol = x/tileSize;
        int startRow = y/tileSize;

        // Calculate start pixel position so we line up grid
        final int startX = startCol * tileSize - x;
        // Example: y of 50 gives startRow 2 and startY 46-50 = -4, so the top row of tiles is
        // drawn 4 pixels above the view.
        final int startY = startRow * tileSize - y;

        int tempX = startX;
        int tempY = startY;
        Entity entity = null;

        // Draw all the background grid tiles
        int i = 0;
        int j = 0;
        tempY = startY;
        // The loops stop once the next tile would start past the view edge. Because centerViewport
        // clamps viewX to maxScrollX, (startCol+j)*tileSize stays below viewX+viewWidth, which is
        // at most the map width, so the indices stay inside tileMap; rows behave the same way.
        for (i=0; tempY < viewHeight; i++) {
            tempX = startX;
            for (j=0; tempX < viewWidth; j++) {
                int tile = tileMap[startRow + i][startCol + j] - 1; // map codes are 1-based
                // Tiles 5 to 7 rotate through the same three images, one step every 10 ticks.
                // Example: tile 5 becomes (5+phase)%3+5, so phases 0, 1 and 2 show images 7, 5 and
                // 6.
                if (tile > 4 && tile < 8) {
                    // cycle the animated tiles
                    tile = (tile +  (tick/10)%3)%3 + 5;
                }
                g.drawImage(tileImages[tile], tempX, tempY, Graphics.TOP | Graphics.LEFT);
                tempX += tileSize;
            }
            tempY += tileSize;
        }

        // Entity rows start one row above the first visible row and end two rows past the last
        // one, clamped to mapHeight. Sprites whose top-left corner lies just outside the view but
        // that reach into it are therefore still drawn. Example: y of 50 with viewHeight 208 scans
        // rows 1 up to 258/23+2 = 13.
        startRow--;
        if (startRow < 0) startRow = 0;

        int endRow = (y + viewHeight)/tileSize;
        endRow += 2;
        if (endRow > mapHeight) endRow = mapHeight;

        for (i=startRow; i < endRow; i++) {
            entity = rows[i];
            while (entity != null) {
                // A breakable that handleDeath removes loses its sibling, so the next is kept first.
                Entity next = entity.sibling;
                // Entities with a negated type have been removed or defeated and are not drawn.
                if (entity.type > 0) {
                    // Position relative to viewport
                    int mx = entity.x-viewX;
                    int my = entity.y-viewY;
                    switch(entity.type) {
                        case 1: // playable character
                        case 101:
                        	// While held or carried, the holding entity draws the player instead
                        	// (cases 15, 25 and 70), and the blink timer does not run.
                        	if (held || carried) break;
                            // Blink while the player is invulnerable
                            if (player.timer != 0) {
                                // The timer counts drawn frames, not updates. It is decremented
                                // before the test, so on even values the walk frame toggles and
                                // drawing is skipped. From 50 the player shows at 49 and hides at
                                // 48, and it also hides on the frame the timer reaches 0.
                                player.timer--;
                                if (player.timer == 0) attacking = false;
                                if (player.timer % 2 == 0) {
                                    player.frame++;
                                    player.frame %= 2;
                                    break;
                                }
                            }
                        	if (!attacking) {
                                // In the image index, type/100*13 picks the character set,
                                // (direction/5)*4 adds 4 only for direction 6, and direction%4
                                // adds 2 for directions 2 and 6. The 0 or 1 walk frame is added
                                // next, and the final +1 skips the set's first image. Example:
                                // type 101 facing 2 on frame 1 gives 13+0+2+1+1 = 17, and facing 6
                                // it gives 13+4+2+1+1 = 21.
                                g.drawImage(playerImages[entity.type/100*13 + (player.direction/5)*4 + player.direction%4 + player.frame + 1], mx, my, Graphics.TOP | Graphics.LEFT);
                        	} else {
                                g.drawImage(effectImages[2], mx, my, Graphics.TOP | Graphics.LEFT);
                        	}
                            break;
                        case 2:
                            g.drawImage(shotImages[0], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(shotImages[1], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 4:
                            // A breakable is shown until three hits raise its state to 3.
                            // handleDeath then turns it into a type 2 or type 3 pickup or unlinks
                            // it.
                            if (entity.state < 3) {
                                g.drawImage(shotImages[2], mx, my, Graphics.TOP | Graphics.LEFT);
                            } else {
                                handleDeath(entity);
                            }
                            if (entity.timer > 0) {
                                entity.timer--;
                            }
                            break;

                        case 5:
                            // Two-frame animation that switches every 3 ticks.
                            g.drawImage(enemyImages[tick/3%2], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 6:
                            // Drawn in two pieces: the top image 20 pixels above y and the
                            // animated lower piece 26 pixels below, whose frame alternates on each
                            // update while the entity is active.
                            g.drawImage(enemyImages[2], mx, my - 20, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(enemyImages[3 + ((Mover)entity).frame], mx, my+26, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 7:
                            g.drawImage(enemyImages[5 + ((Mover)entity).frame], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 8:
                            // Speed 5 is the phase in which updateSprite parks this entity at y 0,
                            // and nothing is drawn then.
                            if (((Mover)entity).speed == 5) break;
                            // With the HCENTER anchor, x is the sprite's horizontal centre;
                            // findCollisions and the hit effect below both allow for this.
                            g.drawImage(enemyImages[7], mx, my, Graphics.TOP | Graphics.HCENTER);
                            // During speeds 1 to 3 an extra effect flashes above it on one tick
                            // value in three (tick/2%3 == 0).
                            if (((Mover)entity).speed > 0 && ((Mover)entity).speed < 4 && (tick/2%3) == 0) {
                                g.drawImage(effectImages[1], mx, my -5, Graphics.TOP | Graphics.HCENTER);
                            }
                            break;

                        case 9:
                            g.drawImage(enemyImages[8], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 10:
                            g.drawImage(enemyImages[9], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 11:
                            g.drawImage(enemyImages[10], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 12:
                            g.drawImage(enemyImages[17], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 13:
                            g.drawImage(enemyImages[18], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 14:
                            g.drawImage(enemyImages[19], mx, my, Graphics.TOP | Graphics.LEFT);
                            // frame swaps the two side images between the left (-14) and right
                            // (+56) positions and shifts them 3 pixels down.
                            if (((Mover)entity).frame == 0) {
                                g.drawImage(enemyImages[20], mx-14, my+1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(enemyImages[21], mx+56, my+1, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(enemyImages[20], mx+56, my+4, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(enemyImages[21], mx-14, my+4, Graphics.TOP | Graphics.LEFT);
                            }
                            if (((Mover)entity).speed == 1) {
                                g.drawImage(effectImages[3], mx+20, my, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                            
                        case 15:
                            // height 0 means it is not holding the player, and speed picks the
                            // image; speeds 0 and 6 draw nothing. While holding, the player image
                            // is drawn instead, rising half a pixel per tick since the grab.
                            // Example: if it grabbed at tick 100, at tick 120 the player is drawn
                            // 10 pixels up.
                            if (((Mover)entity).height == 0) {
                                switch (((Mover)entity).speed) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        g.drawImage(itemImages[((Mover)entity).speed+2], mx, my, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case 4:
                                        g.drawImage(itemImages[5], mx, my, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case 5:
                                        g.drawImage(effectImages[0], mx - 6, my - 7, Graphics.TOP | Graphics.LEFT);
                                        break;
                                }
                            } else {
                                g.drawImage(playerImages[Math.abs(player.type/100)*13 +9+(tick/10)%2], mx, my-(tick-entity.timer)/2, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 16:
                            // Images 22 and 23 alternate every 2 ticks while it is idle. Once a
                            // touch sets speed above 0, the pair 24 and 25 is used instead.
                            g.drawImage(enemyImages[22 + (((Mover)entity).speed > 0 ? 2 : 0) + (tick/2)%2], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                            
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            // Types 17 to 24 map to shotImages 5 to 12.
                            g.drawImage(shotImages[entity.type-12], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                            
                        case 25:
                            // Only two phases are visible. Speed 1 draws a green marker near the
                            // bottom of the view that drifts with tick, and speed 2 draws the
                            // diving body plus the carried player when height is 1. Speeds 0 and 3
                            // draw nothing.
                            switch (((Mover)entity).speed)
                            {
                                case 1:
                                    g.setColor(0x00FF00);
                                    drawCross(g, mx + tick/2%3, viewHeight - 10);
                                    g.setColor(0x000000);
                                    break;
                                case 2:
                                    g.drawImage(shotImages[4], mx-7, my-60, Graphics.TOP | Graphics.LEFT);
                                    g.drawImage(shotImages[3], mx, my, Graphics.TOP | Graphics.LEFT);
                                    if (((Mover)entity).height == 1) g.drawImage(playerImages[Math.abs(player.type/100)*13], mx-11, my+15, Graphics.TOP | Graphics.LEFT);
                                    break;
                            }
                            break;
                            
                        case 26:
                            g.drawImage(enemyImages[15], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 27:
                            g.drawImage(enemyImages[16], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 28:
                            // The hand overlay shifts 4 pixels when speed is nonzero, which
                            // positionBossSegments and animateBossC set.
                            if (((Mover)entity).speed == 0) {
                                g.drawImage(enemyImages[13], mx+10, my+17, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(enemyImages[13], mx+6, my+17, Graphics.TOP | Graphics.LEFT);
                            }
                            g.drawImage(enemyImages[11], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 29:
                            if (((Mover)entity).speed == 0) {
                                g.drawImage(enemyImages[14], mx-1, my+17, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(enemyImages[14], mx+3, my+17, Graphics.TOP | Graphics.LEFT);
                            }
                            g.drawImage(enemyImages[12], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;
                            
                        case 32:
                            g.drawImage(effectImages[4], mx, my, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 70:
                            if (((Mover)entity).height == 0) {
                                // frame 0 to 2 selects itemImages 6 to 8 and shifts the image left
                                // by the same number of pixels. While holding the player, the
                                // player image is drawn in its place.
                                g.drawImage(itemImages[6+((Mover)entity).frame], mx - ((Mover)entity).frame, my, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(playerImages[Math.abs(player.type/100)*13 + 9+(tick/10)%2], mx, my, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                    }
                    // Types 5 to 14 use timer as a hit countdown. A shot sets it to 2, an effect
                    // is drawn while it is positive, and when it reaches 0 handleDeath takes 5
                    // health. A negative timer, set by type 8 in its speed 4, shows nothing here.
                    if (entity.type > 4 && entity.type < 15) {
                        if (entity.timer > 0) {
                            if (entity.type == 8) {
                                g.drawImage(effectImages[0], mx, my+30, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                // Other types anchor the effect at the bottom centre of their box,
                                // sized with the direction-1 values.
                                g.drawImage(effectImages[0], mx+spriteWidth(entity.type, 1)/2, my+spriteHeight(entity.type, 1), Graphics.BOTTOM | Graphics.HCENTER);                            
                            }
                            entity.timer--;
                            if (entity.timer == 0) handleDeath(entity);
                        }
                    }
                }
                entity = next;
            }
        }
        
        // Projectiles are only drawn in the play state, while effect sprites are drawn in every
        // state.
        if (game.screenState == game.SCREEN_PLAY) {
            drawProjectiles(g, x, y);
        }
        drawEffects(g);
        // The held key may be handled again once this frame is drawn.
        game.keyHandled = 0;
    }
    
    private void drawEffects(Graphics g) {
        int mx;
        int my;
        for (int i = 0; i < sprites.length; i++) {
            // Slots freed by updateEffects are null or negated and are skipped.
            if (sprites[i] == null || sprites[i].type < 0) continue;
            mx = sprites[i].x - viewX;
            my = sprites[i].y - viewY;
            // frame picks itemImages[1+frame], so frame 1 shows image 2 and frame 6 shows image 7.
            // updateEffects lowers frame by one halfway through a sprite's life.
            g.drawImage(itemImages[1+sprites[i].frame], mx, my, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void drawProjectiles(Graphics g,  int x, int y) {
        int mx = 0;
        int my = 0;
        // Scans the 30 slots that loadMap allocates. Negated types match no case and are not
        // drawn.
        for (int i = 0; i < 30; i++) {
            if (projectiles[i] == null) continue;
            switch (projectiles[i].type) {
                case 40:
                    mx = projectiles[i].x - x;
                    my = projectiles[i].y - y;
                    g.drawImage(itemImages[0], mx, my, Graphics.TOP | Graphics.LEFT);
                    break;
                case 50:
                    mx = projectiles[i].x - x;
                    my = projectiles[i].y - y;
                    // At speed 11, one step before updateProjectile removes it at 12, a type 50 is
                    // drawn as an effect. Before that its frame grows from 0 to 2, and the image
                    // shifts 2 pixels left per frame.
                    if (projectiles[i].speed == 11) {
                        g.drawImage(effectImages[0], mx - 10, my, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(itemImages[3 + projectiles[i].frame], mx-projectiles[i].frame*2, my, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                    
                case 60:
                    mx = projectiles[i].x - x;
                    my = projectiles[i].y - y;
                    g.drawImage(itemImages[9], mx, my, Graphics.TOP | Graphics.LEFT);
                    break;

                case 80:
                    mx = projectiles[i].x - x;
                    my = projectiles[i].y - y;
                    g.drawImage(itemImages[10], mx, my, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Update projectiles, entities, background effects, etc
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void update() {
        // Called once per game-loop step. Collisions and entity updates run on every fifth call,
        // while projectiles, effects and the viewport update on every call.
        tick+=2;
        if (tick%40 == 0) {
            // Revive defeated enemies once the player has not moved for 30 seconds
            if ((System.currentTimeMillis() - lastTime >= 30000) && player.y > 230 ) {
                // The test |type|-9 within 4 selects absolute types 5 to 13, so both defeated
                // (negated) and live enemies of those types come back at full health. Example:
                // type -7 becomes 7 with healthTable[3] = 60. This pass only runs while the player
                // is below y 230.
                Mover temp = (Mover)itemHead;
                while (temp != null) {
                    if (Math.abs(Math.abs(temp.type) - 9) <= 4) {
                        temp.type = Math.abs(temp.type);
                        temp.width = healthTable[temp.type-4];
                    }
                    temp = (Mover)temp.next;
                }
                // Resetting the clock makes the revival repeat at most every 30 seconds while the
                // player stays still.
                lastTime = System.currentTimeMillis();
            }

            // Periodic effect sprites around the player
            if (!carried && !held && !attacking) spawnWave(player.type, player.x, player.y);
        }
        if (tick % 10 == 0) {
            // Check collisions between player and other objects
            if (!held && !carried) {
                // findCollisions returns every live entity whose box overlaps the player's, taken
                // from the rows around the player; each one is handled by type below.
                Vector col = findCollisions(player);
                for (int i=0; i<col.size(); i++) {
                    Entity entity = (Entity)col.elementAt(i);
                    switch(entity.type) {
                        // Shot pickup: adds one parallel shot, capped at 3, and 10 points.
                        // Removing it unlinks it from its row list only.
                        case 2:
                            player.spriteIndex++;
                            player.spriteIndex = Math.min(player.spriteIndex, 3);
                            score += 10;
                            removeItem(entity, entity.y, false);
                            break;
                        // Extra-life pickup, since player.width is the life count.
                        case 3:
                            player.width = player.width + 1;
                            score += 10;
                            removeItem(entity, entity.y, false);
                            break;
                        // Contact only hurts while the invulnerability timer is 0. During speeds 1
                        // to 3 it also sets attacking, which replaces the player image until the
                        // timer ends.
                        case 8:
                            if (!held && !carried && player.timer == 0) {
                                damagePlayer();
                                if (((Mover)entity).speed > 0 && ((Mover)entity).speed < 4) {
                                    attacking = true;
                                }
                            }
                            break;
                        // damagePlayer ignores the hit while the player is invulnerable. Setting
                        // speed to 1 starts this entity's count in updateSprite, which runs 2, 3,
                        // 4 and back to 0; drawMap uses the second image pair meanwhile.
                        case 16:
                            damagePlayer();
                            ((Mover)entity).speed = 1;
                            break;
                        // Only the diving phase (speed 2) catches the player. carried blocks input
                        // and collisions, height 1 makes this entity draw the player, and one life
                        // is taken.
                        case 25:
                            if (((Mover)entity).speed == 2 && !held && player.timer == 0) {
                                carried = true;
                                ((Mover)entity).height = 1;
                                damagePlayer();
                            }
                            break;
                        // A type 15 in its holding phase (speed 4) grabs the player. timer records
                        // tick so the held image can rise, and updateSprite decides whether the
                        // hold ends in damage.
                        case 15:
                            if (((Mover)entity).speed == 4 && !carried && player.timer == 0) {
                                ((Mover)entity).height = 1;
                                entity.timer = tick;
                                held = true;
                            }
                            break;

                        // This grab starts the boss sequence in updateSprite case 11. The player's
                        // health and flags store this item's position, resetSegments records the
                        // arms' current pose as the start of the reach, and held switches the boss
                        // into its grab branch.
                        case 70:
                            if (!held && !carried && player.timer == 0) {
                                ((Mover)entity).height = 1;
                                player.health = entity.x;
                                player.flags = entity.y;
                                resetSegments();
                                held = true;
                                ((Mover)entity).startTime = System.currentTimeMillis();
                            }
                            break;

                        // Types 5 to 14 and 26 to 31 hurt on contact; type 8 is handled above.
                        // Clearing held here undoes a grab made by an earlier entry in the same
                        // collision list.
                        default:
                            // Generic collision with enemies/bosses
                            if ((entity.type < 15 && entity.type > 4) || (entity.type < 32 && entity.type > 25)) {
                                damagePlayer();
                                held = false;
                            }
                            break;
                    }
                }
            }
            // Update all the item entities in the entire map
            Mover temp = (Mover)itemHead;
            while (temp != null) {
                updateSprite(temp);
                temp = (Mover)temp.next;
            }
        }
        
        // Update all projectiles
        for (int i=0; i<projectiles.length; i++) {
            // Types below 40 include negated, finished shots, which stay in their slot until
            // addProjectile reuses it.
            if (projectiles[i] == null || projectiles[i].type < 40) continue;
            switch (projectiles[i].type) {
                case 40: // single stream
                    projectiles[i].advance(3);
                    // speed counts steps since firing, and updateProjectile raises it after this
                    // test. A type 40 shot therefore leaves a trail at steps 1, 4 and 7 and
                    // expires at 10.
                    if (projectiles[i].speed%3 == 1) spawnWave(40, projectiles[i].x, projectiles[i].y);
                    break;
                case 50:
                    projectiles[i].advance(3);
                    break;
                
                default:
                    // Enemy shots (types 60 and 80) call advance with 4 instead of 3.
                    projectiles[i].advance(4);
                    break;
            }
            // The life and hit checks run after the move, so a shot can hit on the step it is
            // created.
            updateProjectile(projectiles[i]);
        }

        // Update effects
        updateEffects();
        
        // Center the map view on the player
        centerViewport();
    }
    
    /**
     * Each effect sprite lives for ten updates, counted in speed. At 5 its x jitters by -2, 0 or
     * +2, because nextInt()%2 is -1, 0 or 1, and its frame steps back one image. At 10 the type is
     * negated and the slot emptied.
     */
    protected void updateEffects() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null || sprites[i].type < 0) continue;
            sprites[i].advance(1);
            sprites[i].speed++;
            if (sprites[i].speed == 10) {
                // remove sprite
                sprites[i].type = -sprites[i].type;
                sprites[i] = null;
            } else if (sprites[i].speed == 5) {
                sprites[i].x += ((random.nextInt()%2)*2);
                sprites[i].frame--;
            }
        }
    }

    /**
     * Runs the per-type behaviour for one item-list entity. Most phases advance on wall-clock time
     * through startTime, stateTime or eventTime rather than on tick. Every move is followed by
     * updateRow so that row membership follows y.
     */
    private void updateSprite(Mover data) {
        int dx = player.x - data.x;
        int dy = player.y - data.y;

        // Skip items that are too far away from the player
        if (Math.max(Math.abs(dx), Math.abs(dy)) > viewHeight) return;

        // Types 17 to 24 move on three steps out of five (speed%5 of 0, 1 or 3) and rest on the
        // other two.
        if (data.type > 16 && data.type < 25) { // projectiles and other stray particles
            switch (data.speed%5) {
                case 0:
                    data.advance(2);
                    updateRow(data);
                    break;
                case 1:
                    data.advance(2);
                    updateRow(data);
                    break;
                case 3:
                    data.advance(2);
                    updateRow(data);
                    break;
                default:
                    break;
            }
            // wrap around horizontally
            if (data.x <= 0) {
                // The horizontal wrap width is maxScrollX + viewWidth, which equals mapWidth*tileSize.
                data.x = maxScrollX + viewWidth;
            } else {
                // Example: a map 20 tiles wide wraps at 460, so an x of 465 becomes 5, and an x of
                // 0 or less jumps to 460.
                data.x %= maxScrollX + viewWidth;
            }
            // speed only serves as a step counter for these types.
            data.speed++;
            return;
        }
        // Change state depending on data.speed
        switch (data.type) {
            // Moves on every entity update, with a two-frame animation.
            case 5:
                data.advance(3);
                updateRow(data);
                data.frame++;
                data.frame = data.frame%2;
                break;

            case 6:
                // Active only while the view is near the top (viewY < 69). Otherwise stateTime and
                // eventTime are held at the current time, so the wait and the respawn clock start
                // when the view arrives.
                if (viewY < 69) {
                    data.frame++;
                    data.frame = data.frame%2;
                    switch (data.speed) {
                        // wait
                        case 0:
                            if (System.currentTimeMillis() - stateTime >= 3000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            break;
                        case 1: // fire
                            // Fires on each update of this 1.5 second phase. Once the 30
                            // projectile slots are full, addProjectile drops further shots.
                            spawnGroup(data);
                            if (System.currentTimeMillis() - stateTime >= 1500) {
                                stateTime = System.currentTimeMillis();
                                data.speed = 0;
                            }
                            break;
                    }
                    // Respawn queued enemies every 16 seconds
                    if (System.currentTimeMillis() - eventTime >= 16000) {
                        // Replays all eight queued spawns. Empty rows have type 0, and spawnSprite
                        // returns for them.
                        for (int i = 0; i < spawnQueue.length; i++) {
                            spawnSprite(spawnQueue[i][0], spawnQueue[i][1], spawnQueue[i][2]);
                        }
                        eventTime = System.currentTimeMillis();
                    }
                } else {
                    stateTime = System.currentTimeMillis();
                    eventTime = System.currentTimeMillis();
                }
                break;

            // Six-step cycle: two steps with advance(5), then four with advance(2). frame is 0 on
            // the first step and 1 from the second step onward.
            case 7:
                switch (data.speed) {
                    case 0:
                        data.frame = 0;
                        data.advance(5);
                        updateRow(data);
                        break;
                    case 1:
                        data.advance(5);
                        updateRow(data);
                        data.frame = 1;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        data.advance(2);
                        updateRow(data);
                        break;
                }
                data.speed++;
                data.speed %= 6;
                break;
            // Phase machine on speed, active while viewY < 69. 0 descends until y passes 138, 1
            // waits 3 s, 2 waits 1 s, 3 waits 3 s, and 4 moves for 5 s with timer -1. 5 sits
            // hidden at y 0 for 2 s, 6 tracks the player's x along the top for 3 s, and 7 holds at
            // y 0 for 2 s before phase 0 starts again. Case 5 falls into 7 and case 6 into 0, so
            // the fall-through code also runs on the step that changes phase.
            case 8:
                if (viewY < 69) {
                    switch (data.speed) {
                        case 6: // follow the player from the top
                            data.x = player.x;
                            data.y = 0;
                            if (System.currentTimeMillis() - stateTime >= 3000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            // falls through
                        case 0: // descend
                            data.advance(6);
                            updateRow(data);
                            if (data.y > 138) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            break;
                        case 1:
                        case 3: // wait
                            if (System.currentTimeMillis() - stateTime >= 3000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            break;
                        case 2:
                            if (System.currentTimeMillis() - stateTime >= 1000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            break;
                        case 4:
                            data.advance(3);
                            updateRow(data);
                            if (System.currentTimeMillis() - stateTime >= 5000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                                // A negative timer lets player shots pass without being consumed
                                // and skips the hit effect in drawMap. Phases 5 and 7 raise it
                                // back to 0.
                                data.timer = -1;
                            }
                            break;
                        case 5:
                            data.y = 0;
                            updateRow(data);
                            if (System.currentTimeMillis() - stateTime >= 2000) {
                                stateTime = System.currentTimeMillis();
                                data.timer = Math.max(data.timer, 0);
                                data.speed++;
                            }
                            // falls through
                        case 7: // wait
                            data.y = 0;
                            if (System.currentTimeMillis() - stateTime >= 2000) {
                                stateTime = System.currentTimeMillis();
                                data.timer = Math.max(data.timer, 0);
                                data.speed = 0;
                            }
                            break;
                    }
                    // Respawn queued enemies every 16 seconds
                    if (System.currentTimeMillis() - eventTime >= 16000) {
                        for (int i = 0; i < spawnQueue.length; i++) {
                            spawnSprite(spawnQueue[i][0], spawnQueue[i][1], spawnQueue[i][2]);
                        }
                        eventTime = System.currentTimeMillis();
                    }
                } else {
                    eventTime = System.currentTimeMillis();
                            
                }
                break;
            // Dormant until the player is less than 69 pixels below it, or anywhere above it. It
            // then jumps to the map edge on its side, waits 1 s, and calls advance(8) on every
            // update from then on; spawnSprite has already faced type 9 right and type 10 left.
            case 10:
            case 9:
                // Wait until the player comes close, then cross the screen from the side
                if (data.height == 0) {
                    if (player.y - data.y < 69) {
                        data.startTime = 0;
                        data.height = 1;
                    }
                    break;
                }
                switch (data.speed) {
                    case 0:
                        // maxScrollX + viewWidth is the map width in pixels, so type 10 starts 20
                        // pixels inside the right edge and type 9 starts 20 pixels left of 0.
                        data.x = data.type > 9 ? maxScrollX + viewWidth - 20 : -20;
                        data.startTime = System.currentTimeMillis();
                        data.speed++;
                        break;
                    case 1: // wait 1
                        if (System.currentTimeMillis() - data.startTime >= 1000) {
                            data.startTime = System.currentTimeMillis();
                            data.speed++;
                        }
                        break;
                    case 2: // attack
                        data.advance(8);
                        updateRow(data);
                        break;
                }
                break;
                
            // Two-armed boss, active while viewY < 69. Unheld, speed runs a fixed cycle. Speed 1
            // drops type 70 items and sways for 3 s, and three rounds of arm moves D, C, A and B
            // follow at speeds 2-5, 6-9 and 10-13. Speed 14 then sways for 3 s before returning to
            // 0. (speed-2)/4 gives 0, 1 and 2 for the three rounds, which the animate methods read
            // as left arm only, right arm only, and both arms.
            case 11:
                if (viewY < 69) {
                    // A held player interrupts the cycle. The arm on the player's half of the
                    // screen reaches for it (animateBossC), then pulls back (animateBossB). After
                    // that the player is released and damaged, and the boss moves to the speed 14
                    // pause. The return also skips the respawn clock while the grab lasts.
                    if (held) {
                        if (waiting) {
                            if (animateBossB(player.x < viewWidth/2 ? 0 : 1, data.x, data.y)) {
                                resetSegments();
                                data.speed = 14;
                                held = false;
                                waiting = false;
                                damagePlayer();
                            }
                        } else {
                            // Aim hands towards players position
                            if (animateBossC(player.x < viewWidth/2 ? 0 : 1)) {
                                resetSegments();
                                waiting = true;
                            }
                        }
                        return;
                    } else {
                        switch (data.speed) {
                            case 0:
                                data.startTime = System.currentTimeMillis();
                                data.speed++;
                                break;
                            case 1: // spawn minions and hold position for 3 seconds
                                // spawnGroup runs on each update of this phase, and every call
                                // adds spriteIndex-1 = 2 type 70 items through spawnSprite.
                                spawnGroup(data);
                                positionBossSegments(data.x, data.y);
                                if (System.currentTimeMillis() - data.startTime >= 3000) {
                                    data.startTime = System.currentTimeMillis();
                                    resetSegments();
                                    data.speed++;
                                }
                                break;

                            case 2:
                            case 6:
                            case 10:
                                if (animateBossD((data.speed-2)/4)) {
                                    resetSegments();
                                    data.speed++;
                                }
                                break;
                                
                            case 3:
                            case 7:
                            case 11:
                                if (animateBossC((data.speed-2)/4)) {
                                    resetSegments();
                                    data.speed++;
                                }
                                break;
                            case 4:
                            case 8:
                            case 12:
                                if (animateBossA((data.speed-2)/4, data.x)) {
                                    resetSegments();
                                    data.speed++;
                                }
                                break;
                            case 5:
                            case 9:
                            case 13:
                                if (animateBossB((data.speed-2)/4, data.x, data.y)) {
                                    resetSegments();
                                    data.startTime = System.currentTimeMillis();
                                    data.speed++;
                                }
                                break;
                            case 14: // hold position and wait
                                positionBossSegments(data.x, data.y);
                                if (System.currentTimeMillis() - data.startTime >= 3000) {
                                    resetSegments();
                                    data.startTime = System.currentTimeMillis();
                                    data.speed = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Respawn queued enemies every 16 seconds
                    if (System.currentTimeMillis() - eventTime >= 16000) {
                        for (int i = 0; i < spawnQueue.length; i++) {
                            spawnSprite(spawnQueue[i][0], spawnQueue[i][1], spawnQueue[i][2]);
                        }
                        eventTime = System.currentTimeMillis();
                    }
                } else {
                    eventTime = System.currentTimeMillis();
                }
                break;

            // Three-step cycle. It calls advance(7), turns around (direction+4 mod 8 swaps 2 and
            // 6), calls advance(2), turns back, then calls advance(4). Starting at direction 2,
            // that is 7 one way, 2 back and 4 the first way again.
            case 12:
            case 13:
                switch (data.speed) {
                    case 0:
                        data.advance(7);
                        updateRow(data);
                        data.direction = (data.direction + 4)%8;
                        break;
                    case 1:
                        data.advance(2);
                        updateRow(data);
                        data.direction = (data.direction + 4)%8;
                        break;
                    case 2:
                        data.advance(4);
                        updateRow(data);
                        break;
                }
                data.speed++;
                data.speed %= 3;
                break;
            // Active while viewY < 115. It waits 3 s, waits 1 s, then fires on each update for 3 s
            // through spawnGroup; frame alternates on each update while active.
            case 14:
                if (viewY < 115) {
                    switch (data.speed) {
                        case 0:
                            if (System.currentTimeMillis() - stateTime >= 3000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            break;
                        case 1:
                            if (System.currentTimeMillis() - stateTime >= 1000) {
                                stateTime = System.currentTimeMillis();
                                data.speed++;
                            }
                            break;
                        case 2: // fire
                            spawnGroup(data);
                            if (System.currentTimeMillis() - stateTime >= 3000) {
                                stateTime = System.currentTimeMillis();
                                data.speed = 0;
                            }
                            break;
                    }
                    data.frame++;
                    data.frame %= 2;

                    // Respawn queued enemies every 16 seconds
                    if (System.currentTimeMillis() - eventTime >= 16000) {
                        for (int i = 0; i < spawnQueue.length; i++) {
                            spawnSprite(spawnQueue[i][0], spawnQueue[i][1], spawnQueue[i][2]);
                        }
                        eventTime = System.currentTimeMillis();
                    }
                } else {
                    stateTime = System.currentTimeMillis();
                    eventTime = System.currentTimeMillis();
                }
                break;

            // Grab-and-release machine. 0 saves the start position in health and flags, and 1 to 3
            // each call advance(1) for 500 ms, with x nudged by +2 and then -5 between them. 4
            // holds for up to 3 s, 5 sets direction 4, and 6 waits 1.5 s, then restores the
            // position and returns to 0. A player collision during phase 4 sets held and height 1.
            case 15:
                switch (data.speed) {
                    case 0:
                        data.startTime = System.currentTimeMillis();
                        data.health = data.x;
                        data.flags = data.y;
                        data.speed++;
                        break;
                    case 1:
                        data.advance(1);
                        updateRow(data);
                        if (System.currentTimeMillis() - data.startTime >= 500) {
                            data.startTime = System.currentTimeMillis();
                            data.x += 2;
                            data.speed++;
                        }
                        break;
                    case 2:
                        data.advance(1);
                        updateRow(data);
                        if (System.currentTimeMillis() - data.startTime >= 500) {
                            data.startTime = System.currentTimeMillis();
                            data.x -= 5;
                            data.speed++;
                        }
                        break;
                    case 3:
                        data.advance(1);
                        updateRow(data);
                        if (System.currentTimeMillis() - data.startTime >= 500) {
                            data.startTime = System.currentTimeMillis();
                            data.speed++;
                        }
                        break;
                    case 4: {
                        // Release the player early when hitting an enemy
                        Vector col = findCollisions(data);
                        for (int i = 0; i < col.size(); i++) {
                            Entity entity = (Entity)col.elementAt(i);
                            if (entity.type < 15 && entity.type > 4) {
                                held = false;
                                data.height = 0;
                                data.speed++;
                                data.startTime = System.currentTimeMillis();
                                return;
                            }
                        }
                        // If no enemy was touched, the hold ends after 3 s, and only a player
                        // actually held (height 1) takes damage.
                        if (System.currentTimeMillis() - data.startTime >= 3000) {
                            data.startTime = System.currentTimeMillis();
                            held = false;
                            if (data.height == 1) damagePlayer();
                            data.height = 0;
                            data.speed++;
                        }
                        break;
                    }
                    case 5:
                        data.startTime = System.currentTimeMillis();
                        data.direction = 4;
                        data.speed++;
                        break;
                    case 6: // return to the starting position
                        if (System.currentTimeMillis() - data.startTime >= 1500) {
                            data.startTime = System.currentTimeMillis();
                            data.x = data.health;
                            data.direction = 4;
                            // x comes back from health, and with direction 4 the advance covers
                            // half of the saved y minus the current y. direction is then reset to
                            // 0 for the next cycle.
                            data.advance((data.flags - data.y)/2);
                            updateRow(data);
                            data.direction = 0;
                            data.speed = 0;
                        }
                        break;
                }
                break;
                
            // 0 waits until the player is less than one tile (23 pixels) below, and 1 waits 2 s
            // while drawMap shows the warning marker. It then makes one advance(30) with direction
            // 4. 2 climbs with advance(6) on each update until it reaches the top of the view, and
            // 3 stays idle.
            case 25:
                switch (data.speed) {
                    case 0: // wait for player to get in range
                        if (player.y - data.y < 23) {
                            data.startTime = System.currentTimeMillis();
                            data.speed++;
                        }
                        break;
                    case 1: // dive bomb player 2 seconds later
                        if (System.currentTimeMillis() - data.startTime >= 2000) {
                            data.startTime = System.currentTimeMillis();
                            data.direction = 4;
                            data.advance(30);
                            updateRow(data);
                            data.direction = 0;
                            data.speed++;
                        }
                        break;
                    case 2:
                        data.advance(6);
                        updateRow(data);
                        // Reaching the top of the view clears carried, which was set when it
                        // caught the player in collision handling.
                        if (data.y <= viewY) {
                            data.height = 0;
                            carried = false;
                            data.speed++;
                        }
                        break;
                }
                break;
            case 16:
                // Only a player touch starts the count (update sets speed to 1); it then runs 2,
                // 3, 4, 0 and stops.
                if (data.speed != 0) {
                    data.speed++;
                    data.speed %= 5;
                }
                break;

            case 70:
                if (data.height == 0) {
                    // frame follows speed 0 to 4 as 0, 1, 2, 1, 0 while the item falls with
                    // advance(6); updateRow unlinks it at the bottom row.
                    data.frame = 2-Math.abs(data.speed-2);
                    data.advance(6);
                    updateRow(data);
                    data.speed++;
                    data.speed %= 5;
                } else if (!held) {
                    // height marks this pickup as the one holding the player, and it is cleared
                    // once held is false again.
                    data.height = 0;
                }
                break;
        }
    }

    private void resetSegments() {
        // Starts a new arm move. Each segment's current x and y are saved in health and flags as
        // the start point, height 1 marks the first interpolation step, and speed clears the sway
        // count. Both arrays are walked with the left array's length, and both hold 10 segments.
        for (int i=0; i<leftSegments.length; i++) {
            leftSegments[i].health = leftSegments[i].x;
            leftSegments[i].flags = leftSegments[i].y;
            leftSegments[i].speed = 0;
            leftSegments[i].height = 1;
            rightSegments[i].health = rightSegments[i].x;
            rightSegments[i].flags = rightSegments[i].y;
            rightSegments[i].speed = 0;
            rightSegments[i].height = 1;
            leftHand.speed = 0;
            rightHand.speed = 0;
        }
    }
    
    private boolean animateBossA(int difficulty, int startY) {
        // Moves the selected arms sideways in 6 steps, keeping each segment's start y. The targets
        // are the second argument -15-i/2 for the left arm and +44+i/2 for the right; the call
        // site passes data.x. height runs from 1 to 6 across calls and reaches 7 after the step
        // that lands on the target, so the method returns true on the sixth call after
        // resetSegments.
        int state = 0;
        if (difficulty%2 == 0) {    // left arm
            for (int i=0; i<leftSegments.length; i++) {
                moveSegment(leftSegments[i].health, leftSegments[i].flags, startY-15-i/2, leftSegments[i].flags, 6, leftSegments[i]);
                leftSegments[i].height++;
            }
            state = leftSegments[0].height;
        }
        if (difficulty > 0) {    // right arm
            for (int i=0; i<rightSegments.length; i++) {
                moveSegment(rightSegments[i].health, rightSegments[i].flags, startY+44+i/2, rightSegments[i].flags, 6, rightSegments[i]);
                rightSegments[i].height++;
            }
            state = rightSegments[0].height;
        }
        placeBossHands(leftSegments[leftSegments.length-1].x, leftSegments[leftSegments.length-1].y, rightSegments[rightSegments.length-1].x, rightSegments[rightSegments.length-1].y);
        if (state == 7) return true;
        return false;
    }
    
    /**
     * Returns the selected arms in 2 steps to the rest pose around (startX, startY), the same pose
     * positionBossSegments starts from, and returns true on the second call.
     */
    private boolean animateBossB(int difficulty, int startX, int startY) {
        int state = 0;
        if (difficulty%2 == 0) {    // left arm
            for (int i=0; i<leftSegments.length; i++) {
                moveSegment(leftSegments[i].health, leftSegments[i].flags, startX-15+((-1)*i)/2, startY+1+(15*i)/10, 2, leftSegments[i]);
                leftSegments[i].height++;
            }
            state = leftSegments[0].height;
        }
        if (difficulty > 0) {    // right arm
            for (int i=0; i<rightSegments.length; i++) {
                moveSegment(rightSegments[i].health, rightSegments[i].flags, startX+44+(1*i)/2, startY+1+(15*i)/10, 2, rightSegments[i]);
                rightSegments[i].height++;
            }
            state = rightSegments[0].height;
        }
        placeBossHands(leftSegments[leftSegments.length-1].x, leftSegments[leftSegments.length-1].y, rightSegments[rightSegments.length-1].x, rightSegments[rightSegments.length-1].y);
        if (state == 3) return true;
        return false;
    }
    
    /**
     * Reaches toward a point. While held, the target is near the player: x+25 for the left arm, x
     * for the right, and y-10. Otherwise the targets are x 100 and 120, 40 pixels above the bottom
     * of the view. After the first of two steps the hands switch to speed 1. After the second,
     * waves spawn at the arm tips and the method returns true.
     */
    private boolean animateBossC(int difficulty) {
        int state = 0;
        if (held) {
            if (difficulty%2 == 0) {    // left arm
                for (int i=0; i<leftSegments.length; i++) {
                    // Segment i only travels i/10 of the way, so segment 0 stays put and segment 9
                    // covers 90%. Example: left segment 5 at x 40 with the player at x 60 aims at
                    // 40 + (85-40)*5/10 = 62.
                    moveSegment(leftSegments[i].health, leftSegments[i].flags, leftSegments[i].health+(((player.x+ 25)-leftSegments[i].health)*i)/10, leftSegments[i].flags+(((player.y-10)-leftSegments[i].flags)*i)/10, 2, leftSegments[i]);
                    leftSegments[i].height++;
                }
                state = leftSegments[0].height;
            }
            if (difficulty > 0) {    // right arm
                for (int i=0; i<rightSegments.length; i++) {
                    moveSegment(rightSegments[i].health, rightSegments[i].flags, rightSegments[i].health-(((rightSegments[i].health-(player.x))*i)/10), rightSegments[i].flags+((player.y-10)-rightSegments[i].flags)*i/10, 2, rightSegments[i]);
                    rightSegments[i].height++;
                }
                state = rightSegments[0].height;
            }
        } else {
            if (difficulty%2 == 0) {    // left arm
                for (int i=0; i<leftSegments.length; i++) {
                    moveSegment(leftSegments[i].health, leftSegments[i].flags, leftSegments[i].health+(((100)-leftSegments[i].health)*i)/10, rightSegments[i].flags-((rightSegments[i].flags-(viewHeight-40)))*i/10, 2, leftSegments[i]);
                    leftSegments[i].height++;
                }
                state = leftSegments[0].height;
            }
            if (difficulty > 0) {    // right arm
                for (int i=0; i<rightSegments.length; i++) {
                    moveSegment(rightSegments[i].health, rightSegments[i].flags, rightSegments[i].health-(((rightSegments[i].health-(120))*i)/10), rightSegments[i].flags-((rightSegments[i].flags-(viewHeight-40)))*i/10, 2, rightSegments[i]);
                    rightSegments[i].height++;
                }
                state = rightSegments[0].height;
            }
        }
        placeBossHands(leftSegments[leftSegments.length-1].x, leftSegments[leftSegments.length-1].y, rightSegments[rightSegments.length-1].x, rightSegments[rightSegments.length-1].y);
        if (state == 2) {
            leftHand.speed = 1;
            rightHand.speed = 1;
        }
        if (state == 3) {
            if (difficulty%2 == 0) {    // left arm
                spawnWave(26, leftSegments[leftSegments.length-1].x, leftSegments[leftSegments.length-1].y);
                spawnWave(27, leftHand.x, leftHand.y);
            }
            if (difficulty > 0) {    // right arm
                spawnWave(26, rightSegments[rightSegments.length-1].x, rightSegments[rightSegments.length-1].y);
                spawnWave(27, rightHand.x, rightHand.y);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Raises the selected arms in 6 steps into vertical columns at x 23 (left) or viewWidth
     * (right). Segment i goes to y 4*i, so the column spans 0 to 36. Returns true on the sixth
     * call.
     */
    private boolean animateBossD(int difficulty) {
        int state = 0;
        if (difficulty%2 == 0) {    // left arm
            for (int i=0; i<leftSegments.length; i++) {
                moveSegment(leftSegments[i].health, leftSegments[i].flags, 23, 4*i, 6, leftSegments[i]);
                leftSegments[i].height++;
            }
            state = leftSegments[0].height;
        }
        if (difficulty > 0) {    // right arm
            for (int i=0; i<rightSegments.length; i++) {
                moveSegment(rightSegments[i].health, rightSegments[i].flags, viewWidth, 4*i, 6, rightSegments[i]);
                rightSegments[i].height++;
            }
            state = rightSegments[0].height;
        }
        placeBossHands(leftSegments[leftSegments.length-1].x, leftSegments[leftSegments.length-1].y, rightSegments[rightSegments.length-1].x, rightSegments[rightSegments.length-1].y);
        if (state == 7) return true;
        return false;
    }

    /**
     * Idle sway: each segment moves between the rest pose and a flatter pose, with x spread
     * 13*i/10 and y 7*i/10, over 4 steps. height is 4-|3-speed| while speed cycles 1 to 5 and then
     * 0, giving 2, 3, 4, 3, 2, 1. moveSegment runs before height is updated, so each call shows
     * the previous step's pose.
     */
    private void positionBossSegments(int startX, int startY) {
        for (int i=0; i<leftSegments.length; i++) {
            moveSegment(startX-15+((-1)*i)/2, startY+1+(15*i)/10, startX-15+((-13)*i)/10, startY+1+(7*i)/10, 4, leftSegments[i]);
            leftSegments[i].speed++;
            leftSegments[i].speed %= 6;
            leftSegments[i].height = 4 - Math.abs(3-leftSegments[i].speed);
            moveSegment(startX+44+(1*i)/2, startY+1+(15*i)/10, startX+44+(13*i)/10, startY+1+(7*i)/10, 4, rightSegments[i]);
            rightSegments[i].speed++;
            rightSegments[i].speed %= 6;
            rightSegments[i].height = 4 - Math.abs(3-rightSegments[i].speed);
        }
        // The hands switch image offset while segment 0 is at step 3.
        leftHand.speed = leftSegments[0].height == 3 ? 1 : 0;
        rightHand.speed = rightSegments[0].height == 3 ? 1 : 0;
        placeBossHands(leftSegments[leftSegments.length-1].x, leftSegments[leftSegments.length-1].y, rightSegments[rightSegments.length-1].x, rightSegments[rightSegments.length-1].y);
    }

    /**
     * Each hand sits 6 pixels left of and 8 pixels below the last segment of its arm. The previous
     * coordinates are saved so updateRow can relink a hand that changed row.
     */
    private void placeBossHands(int leftX, int leftY, int rightX, int rightY) {
        leftHand.prevX = leftHand.x;
        leftHand.prevY = leftHand.y;
        leftHand.x = leftX - 6;
        leftHand.y = leftY + 8;
        updateRow(leftHand);

        rightHand.prevX = rightHand.x;
        rightHand.prevY = rightHand.y;
        rightHand.x = rightX - 6;
        rightHand.y = rightY + 8;
        updateRow(rightHand);
    }
    
    private void moveSegment(int startX, int startY, int destX, int destY, int maxStates, Mover segment) {
        // prevX/prevY must be taken before moving, so updateRow can relink the segment if it
        // crossed a row.
        segment.prevX = segment.x;
        segment.prevY = segment.y;
        // Linear interpolation with integer division: start + (dest-start)*height/maxStates.
        // Example: start 100, dest 40 at height 3 of 6 gives 100 + (-180)/6 = 70, and a height
        // equal to maxStates lands exactly on dest.
        segment.x = startX+(((destX-startX)*segment.height)/maxStates);
        segment.y = startY+(((destY-startY)*segment.height)/maxStates);
        updateRow(segment);
    }
    
    private boolean overlaps(int x1, int y1, int x2, int y2, int dx, int dy) {
        // The comparisons are strict, so boxes whose centres are exactly the half-sizes apart,
        // with only their edges touching, do not overlap.
        if ( (Math.abs(x1 - x2) < dx) &&
             (Math.abs(y1 - y2) < dy) ) {
            return true;
        }
        return false;
    }
    

    ////////////////////////////////////////////////////////////////////////////////////////
    // Entity bounds helpers
    ////////////////////////////////////////////////////////////////////////////////////////
    private boolean isOutOfBounds(Mover entity) {
        // The left limit is viewX rather than 0, so the player cannot leave the visible area to
        // the left. The bottom test uses >= against the current mapHeight, which movePlayer
        // shrinks as the view climbs.
        int width = spriteWidth(entity.type, entity.direction);
        int height = spriteHeight(entity.type, entity.direction);
        if (entity.x < viewX || entity.x + width > mapWidth*tileSize ||
            entity.y < 0 || entity.y + height >= mapHeight*tileSize) {
            return true;
        }
        return false;
    }

    private boolean isOffScreen(Mover entity) {
        // Only the top-left point is tested, so a sprite counts as on screen while that point is
        // inside the view.
        if (entity.x < viewX || entity.x >= viewX + viewWidth ||
            entity.y < viewY || entity.y >= viewY + viewHeight) {
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Entity size helpers
    ////////////////////////////////////////////////////////////////////////////////////////
    private int spriteWidth(int type, int direction) {
        // Collision and drawing width by type. The second argument only matters for type 8 here,
        // and for types 7 and 8 in spriteHeight; findCollisions passes speed in that argument.
        // Types 3 to 5 without their own case are one tile wide, and any other type is 1 pixel.
        switch (type) {
            case 1:
            case 101:
                return 20;
            case 2:
                return 13;
            case 6:
                return 46;
            case 7:
                return 23;
            case 8:
                return (direction == 1 || direction == 3) ? 71:40;
            case 9:
            case 10:
                return 51;
            case 11:
                return 37;
            case 12:
            case 13:
                return 17;
            case 14:
                return 60;
            case 15:
                return 15;
            case 16:
                return 16;
            case 25:
            case 40:
                return 7;
            case 26:
            case 27:
                return 8;
            case 28:
            case 29:
                return 44;
            case 50:
                return 11;
            case 60:
            case 80:
                return 15;
            default:
                return (type > 2 && type < 6) ? tileSize : 1;
        }
    }
    
    /**
     * Heights follow the same default rule as spriteWidth: one tile for types 3 to 5 and 1 pixel
     * otherwise.
     */
    private int spriteHeight(int type, int direction) {
        switch (type) {
            case 1:
            case 101:
                return 20;
            case 2:
                return 19;
            case 6:
                return 92;
            case 7:
                return direction == 0 ? 30 : 35;
            case 8:
                return (direction == 1 || direction == 3) ? 76:55;
            case 9:
            case 10:
            case 25:
                return 13;
            case 11:
                return 51;
            case 12:
            case 13:
                return 25;
            case 14:
                return 37;
            case 15:
                return 14;
            case 16:
                return 16;
            case 26:
            case 27:
                return 8;
            case 28:
            case 29:
                return 44;
            case 40:
                return 9;
            case 50:
                return 11;
            case 60:
            case 80:
                return 27;
            default:
                return (type > 2 && type < 6) ? tileSize : 1;
        }
    }

    // Special projectile types shot by the user
    private void fireShot(Mover player) {
        // Fires one shot per spriteIndex, 10 pixels apart and centred on player.x+halfWidth/2.
        // Example: width 20 gives halfWidth 10, so with spriteIndex 3 the offsets are 5-10+0, +10
        // and +20, that is -5, 5 and 15. Type 1 fires type 40 shots and type 101 fires type 50
        // shots.
        int halfWidth = spriteWidth(player.type, player.direction) / 2;
        Mover entity = null;
        for (int i=1; i<=player.spriteIndex; i++) {
            switch (player.type) {
                case 1:
                    entity = new Mover(40);
                    entity.direction = 0;
                    break;
                case 101:
                    entity = new Mover(50);
                    entity.direction = 0;
                    break;
            }
            entity.x = player.x + halfWidth/2 - (player.spriteIndex-1)*5 + (i-1)*10;
            entity.y = player.y - 10;
            entity.speed = 0;
            addProjectile(entity);
        }
    }
    
    private void addProjectile(Mover entity) {
        // Fills the first free slot among the 30; when all are busy the new shot is dropped.
        for (int i=0; i<30; i++) {
            if (projectiles[i] == null || projectiles[i].type < 0) {
                projectiles[i] = entity;
                return;
            }
        }
    }
    
    private void addSprite(Mover entity) {
        // Same rule over 50 slots; a full pool drops the effect.
        for (int i=0; i<50; i++) {
            if (sprites[i] == null || sprites[i].type < 0) {
                sprites[i] = entity;
                return;
            }
        }
    }
    
    /**
     * Every effect is a type 80 Mover, and the type argument only sets count and spread. Player
     * types give 3 sprites 5 pixels apart, and 26 gives 5. 27 gives 20 sprites 1.5 pixels apart
     * and 30 to 59 pixels below, and 40 gives 2 beside a shot. Any other value gives 5 sprites 10
     * pixels apart with frame 6.
     */
    protected void spawnWave(int type, int x, int y) {
        // Scatter short-lived effect sprites near the given position
        Mover data = null;
        switch (type) {
            case 1:
            case 101:
                for (int i = 0; i < 3; i++) {
                    data = new Mover(80);
                    data.direction = 0;
                    data.frame = 1;
                    data.x = x + i*5;
                    // Math.abs(nextInt()%10) lies in 0 to 9, so these start 10 to 19 pixels below
                    // y.
                    data.y = y + 10+Math.abs(random.nextInt()%10);
                    addSprite(data);
                }
                break;
            case 26:
                for (int i=0; i<5; i++) {
                    data = new Mover(80);
                    data.direction = 0;
                    data.frame = 1;
                    data.x = x +i*5/2;
                    data.y = y + 10+Math.abs(random.nextInt()%5);
                    addSprite(data);
                }
                break;
            case 27:
                for (int i=0; i<20; i++) {
                    data = new Mover(80);
                    data.direction = 0;
                    data.frame = 1;
                    data.x = x +i*3/2;
                    data.y = y + 30+Math.abs(random.nextInt()%30);
                    addSprite(data);
                }
                break;
            case 40:
                for (int i = 0; i < 2; i++) {
                    data = new Mover(80);
                    data.direction = 0;
                    data.frame = 1;
                    data.x = x + i*2 - 2;
                    data.y = y + 5+Math.abs(random.nextInt()%10);
                    addSprite(data);
                }
                break;
            default:
                for (int i = 0; i < 5; i++) {
                    data = new Mover(80);
                    data.direction = 0;
                    data.frame = 6;
                    data.x = x +i*10;
                    data.y = y + 5+Math.abs(random.nextInt()%20);
                    addSprite(data);
                }
                
                break;
        }
    }
    
    private void queueSpawn(int x, int y, int type) {
        for (int i = 0; i < spawnQueue.length; i++) {
            // Takes the first row whose type is 0; when all 8 rows are used, the spawn is not
            // queued.
            if (spawnQueue[i][2] != 0) continue;
            spawnQueue[i][0] = x;
            spawnQueue[i][1] = y;
            spawnQueue[i][2] = type;
            return;
        }
    }

    // Move an entity to another row list when its row changes
    private void updateRow(Mover data) {                        
        // Keeps the row lists in step with y. prevY must still hold a y inside the row the entity
        // is linked into, because removeItem takes the row from it.
        int newY = data.y/tileSize;
        int oldY = data.prevY/tileSize;
        // Entities reaching the last row are unlinked from their row list and negated; types 25
        // and 8 are exempt. mapHeight here is the shrinking value set by movePlayer, and the
        // entity stays on the item list.
        if (newY >= mapHeight-1 && data.type != 25 && data.type != 8) {
            // Remove entity when it reaches the bottom of the map
            // Set type negative to signal removal
            removeItem(data, data.prevY, false);
            data.type = -data.type;
            return;
        }
        // If the new map number changes, remove from old row and add to new row
        if (newY != oldY) {
            // prevX and prevY are refreshed only on a row change, so they record where the entity
            // was when it was last linked.
            removeItem(data, data.prevY, false);
            addItem(data, false);
            data.prevX = data.x;
            data.prevY = data.y;
        }
    }

    // Projectiles move across the screen and have a limited life span
    private void updateProjectile(Mover projectile) {
        // Ages the shot by one step and ends it when its life runs out. It then checks the
        // overlapping entities in findCollisions order, and the first match consumes the shot.
        projectile.speed++;
        
        // dissapear
        if (projectile.type == 50) {
            // A type 50 raises its frame at steps 5 and 8 and ends at 12, and a type 40 ends at
            // 10. Other shot types live until they leave the screen.
            switch (projectile.speed) {
                case 5: case 8:
                    projectile.frame++;
                    break;
                    
                case 12:
                    projectile.type = -projectile.type;
                    return;
            }
        }
        
        if (projectile.type == 40 && projectile.speed >= 10) {
            projectile.type = -projectile.type;
            return;
        }
        
        Vector col = findCollisions(projectile);
        
        for (int i=0; i<col.size(); i++) {
            int type = ((Entity)col.elementAt(i)).type;
            
            // hit breakable item
            if (type == 4 && ((Entity)col.elementAt(i)).state < 3 &&
                (projectile.type == 40 || projectile.type == 50)) {
                
                ((Entity)col.elementAt(i)).state++;
                // Each hit on a breakable adds one to its state, and at 3 drawMap calls
                // handleDeath; timer is only set to 2 when it was 0.
                if (((Entity)col.elementAt(i)).timer == 0) ((Entity)col.elementAt(i)).timer = 2;
                projectile.type = -projectile.type;
                return;
            }
            
            // enemy shot hits the player
            if (type == player.type && projectile.type > 50) {
                // Enemy shots are types above 50 (60 and 80) and only affect the player.
                // damagePlayer ignores the hit while the player is invulnerable, but the shot is
                // still consumed.
                damagePlayer();
                projectile.type = -projectile.type;
                return;
            }
            
            // player shot hits an enemy
            if (type < 15 && type > 4 && projectile.type <= 50) {
                // Player shots against types 5 to 14: a negative timer makes the shot pass without
                // being consumed. The first hit only starts timer at 2, and drawMap then calls
                // handleDeath, which takes 5. Further hits before that subtract 5 - type/100*2
                // directly, which is 5 for player type 1 and 3 for type 101.
                if (((Entity)col.elementAt(i)).timer < 0) return;
                if (((Entity)col.elementAt(i)).timer == 0) {
                    ((Entity)col.elementAt(i)).timer = 2;
                } else {
                    (((Mover)col.elementAt(i)).width) -= (5 - (player.type / 100) * 2);
                }
                projectile.type = -projectile.type;
                return;
            }
        }
        // Remove if off the screen
        if (isOffScreen(projectile)) {
            // isOffScreen tests only the top-left point of the shot.
            projectile.type = -projectile.type;
            return;
        }
    }

    // Apply damage to enemies, break items open and handle player death
    private void handleDeath(Entity entity) {
        // Applies the effect of a finished hit. For types 5 to 14 each call takes 5 health, so a
        // type 5 at 20 health dies on the fourth call and scores 10. Types 6, 8, 11 and 14 then
        // hand over to the explosion screen with their type left positive, while other enemy types
        // are negated.
        if (entity.type > 4 && entity.type < 15) { // enemies
            (((Mover)entity).width) -= 5;
            if ((((Mover)entity).width) <= 0) {
                entity.timer = 0;
                score += scoreTable[entity.type-4];
                if (entity.type == 6 || entity.type == 8 || entity.type == 11 || entity.type == 14 ) {
                    game.explosionX = entity.x;
                    game.explosionY = entity.y;
                    game.boss = entity;
                    game.setState(game.SCREEN_BOSS_EXPLOSION);
                    return;
                }
                entity.type = -entity.type;
            }
        } else if (entity.type == 4) {
            // chance lies in 0 to 99. The 21 values from 0 to 20 turn the breakable into type 3,
            // and the 50 values from 21 to 70 turn it into type 2. The remaining 29 unlink it. A
            // converted entity stays in its row, where collisions and drawMap now treat it as a
            // pickup.
            int chance = Math.abs(random.nextInt())%100;
            if (chance <= 20) {
                entity.type = 3;
            } else if (chance <= 70) {
                entity.type = 2;
            } else {  // spawn nothing
                removeItem(entity, entity.y, false);
            }
        } else if (entity.type == player.type) {
            // Player death
            game.spriteX = player.x - viewX;
            // The game receives the player's position relative to the view, and negating the type
            // makes drawMap and findCollisions skip the player.
            game.spriteY = player.y - viewY;
            player.type = -player.type;
            game.setState(game.SCREEN_GAME_OVER);
        }
    }

    protected void centerViewport() {
        // Centres the view on the player and clamps it to the scroll range. Example: viewWidth 176
        // and player.x 50 give 50-88, which is negative, so viewX becomes 0. On level 3 the lower
        // limit for viewY is 69 instead of 0, unless maxScrollY is smaller.
        viewX = Math.min(Math.max(player.x - viewWidth/2, 0), maxScrollX);
        viewY = Math.min(Math.max(player.y - viewHeight/2, level == 3 ? 69 : 0), maxScrollY);
    }
    
    protected void movePlayer() {
        try {
            // The step is a single advance(2); the checks that follow may undo it or relink the
            // player.
            player.advance(2);

            // Lock the map so the view can only scroll upwards
            if (viewY < maxScrollY) {
                // Scroll lock: maxScrollY only ever falls to the current viewY, so the view can
                // never scroll back down. mapHeight then drops by one row whenever the bottom of
                // the view is a full row above the map end. Example: viewY 300, viewHeight 208, so
                // (300+208)/23 = 22, and a mapHeight of 30 becomes 29. The bounds check, the
                // bottom-row removal in updateRow and the row scan in drawMap all use this
                // shrinking height.
                maxScrollY = viewY;
                if ((maxScrollY+viewHeight)/tileSize < mapHeight) mapHeight--;
            }

            // Sanity bounds check
            if (isOutOfBounds(player)) {
                // The move is undone by restoring prevX and prevY.
                player.x = player.prevX;
                player.y = player.prevY;
                return;
            }

            // If the new map number changes, remove from old row and add to new row
            if (player.y/tileSize != player.prevY/tileSize) {
                // The player is relinked in its row list only (isItemList false), so its place in
                // the item list does not change.
                removeItem(player, player.prevY, false);
                addItem(player, false);
                player.prevX = player.x;
                player.prevY = player.y;
            }

            // Only moves that pass the bounds check reset the idle clock used by the revival pass.
            this.lastTime = System.currentTimeMillis();
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public void restart() {
        // The order matters: clear drops the old lists, loadMap builds rows and the player, and
        // centerViewport needs that player.
        clear();
        loadMap();
        centerViewport();
        System.gc();
    }
    
    // Remove an item from an entity list or linked list
    private void removeItem(Entity entity, int y, boolean isItemList) {
        if (entity.type == 11) System.out.println("!!!!!!!!!!!!!!!!!!!!!!!delItem index: " + entity.counter);
        // The row index from y only moves the head pointer when the entity is first in its list,
        // and parent and sibling do the rest. Callers therefore pass the y the entity was linked
        // under, usually prevY.
        int index = y/tileSize;
        Entity head = rows[index];

        // Actually detach from list
        if (entity.parent != null) entity.parent.sibling = entity.sibling;
        if (entity.sibling != null) entity.sibling.parent = entity.parent;
        if (entity == head) {
            rows[index] = entity.sibling;
        }
        entity.sibling = null;
        entity.parent = null;

        // The item list is singly linked, so removal walks from itemHead to find the predecessor.
        if (isItemList) {
            if (itemHead != entity) {
                Entity temp = itemHead;
                while (temp != null) {
                    if (temp.next == entity) {
                        temp.next = entity.next;
                        break;
                    }
                    temp = temp.next;
                }
            } else {
                itemHead = entity.next;
            }
            entity.next = null;
        }
        Runtime.getRuntime().gc();
    }
    
    // Update player based on key event
    public void handleKey(int key) {
        // Input is ignored while the player is held or carried.
        if (held || carried) return;
        // Direction codes are 0 up, 2 right, 4 down and 6 left; drawMap's image index and the
        // other movers use the same codes.
        switch (game.getGameAction(key)) {
            case Canvas.UP:
                player.direction = 0;
                movePlayer();
                break;
            case Canvas.DOWN:
                player.direction = 4;
                movePlayer();
                break;
            case Canvas.LEFT:
                player.direction = 6;
                movePlayer();
                break;
            case Canvas.RIGHT:
                player.direction = 2;
                movePlayer();
                break;
                
            case Canvas.FIRE:
                fireShot(player);
                break;
        }
    }

    /**
     * Reads the resource map<level>.mp: two ints for the width and height in tiles, then
     * height*width ints row by row. Pools, the spawn queue and the row array are rebuilt first
     * because decodeTile spawns entities while the tiles are read.
     */
    private void loadMap() {
        int width = 0;
        int height = 0;
        DataInputStream in = null;
        int i = 0;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("map" + level + ".mp"));
            width = in.readInt();
            height = in.readInt();
            mapHeight = height;
            mapWidth = width;

            projectiles = new Mover[30];
            sprites = new Mover[50];
            spawnQueue = new int[8][3];
            childIndex = 0;
            
            // Example: 20 by 40 tiles on a 176 by 208 view gives maxScrollX 460-176 = 284 and
            // maxScrollY 920-208 = 712.
            maxScrollY = (mapHeight)*tileSize-viewHeight;
            maxScrollX = (mapWidth)*tileSize-viewWidth;
            // Create tile array and map array and visible entity list
            tileMap = new int[height][width];
            // One list per tile row, sized to the loaded height; mapHeight later shrinks but this
            // array keeps its length.
            rows = new Entity[height];            

            for (i=0; i < height; i++) {
                for (int j=0; j < width; j++) {
                    int tile = in.readInt();
                    // decodeTile links entities into rows, so rows has to exist before this loop.
                    tile = decodeTile(tile, i, j);
                    tileMap[i][j] = tile;
                }
            }
        } catch (Exception e) {
            // On a read error the stack trace is printed and the rows read so far stay in tileMap.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    private int decodeTile(int code, int i, int j) {
        // Strip spawn information from the map code and create the entities
        if (code/10000 == 1) {
            // Example code 10705: the 10000 flag spawns a type 25 on this tile and leaves 705.
            // spawnCode 7 then spawns a type 7, and 5 is returned as the tile, drawn with
            // tileImages[4].
            code -= 10000;
            spawnSprite(j*tileSize, i*tileSize, 25);
        }
        int spawnCode = code/100;
        if (spawnCode > 0) {
            code -= spawnCode*100;
            // spawn entity
            if (spawnCode == 1) {
                // Code 1 builds the player here instead of in spawnSprite so it can be kept in the
                // player field; it gets 5 lives from healthTable[0].
                Mover data = new Mover(spawnCode);
                data.setPosition(j*tileSize, i*tileSize, 0);
                data.width = healthTable[0];
                data.score = scoreTable[0];
                data.prevX = data.x;
                data.prevY = data.y;
                data.timer = 0;
                player = data;
                player.spriteIndex = startShots;
                addItem(data, true);
            } else if (spawnCode <= 25 && spawnCode > 4) {
                // Code 25 becomes type 32, which drawMap shows with effectImages[4] and which lies
                // outside the contact-damage ranges.
                if (spawnCode == 25) spawnCode = 32;
                spawnSprite(j*tileSize, i*tileSize, spawnCode);
                // Remember enemies that are respawned periodically
                if (level == 3) {
                    // Queued for respawn: type 5 only in the top rows (i < 8 on level 3, i < 4 on
                    // other levels), and types 7, 12 and 13 anywhere.
                    if ((i < 8 && spawnCode == 5) || spawnCode == 7 || spawnCode == 12 || spawnCode == 13) queueSpawn(j*tileSize, i*tileSize, spawnCode);
                } else {
                    if ((i < 4 && spawnCode == 5) || spawnCode == 7 || spawnCode == 12 || spawnCode == 13) queueSpawn(j*tileSize, i*tileSize, spawnCode);
                }
            } else {
                // The remaining codes, 2 to 4 and above 25, become plain Entity objects that only
                // go on the row lists and are never passed to updateSprite.
                Entity entity = new Entity(spawnCode);
                entity.x = j*tileSize;
                entity.y = i*tileSize;
                addItem(entity, false);
            }
        }
        return code;
    }

    // Add an entity to the row list or list item list
    public void addItem(Entity entity, boolean isItemList) {
        int index = entity.y/tileSize;
        // Pushes the entity onto the head of its row list. The check stops an entity that is
        // already the head from linking to itself.
        if (rows[index] == entity) return;
        entity.sibling = rows[index];
        if (rows[index] != null) rows[index].parent = entity;
        entity.parent = null;
        rows[index] = entity;

        // It's not taken from an old list, so it goes in front of other items
        if (isItemList) {
            // New item-list entries go in front, so update visits the most recent spawns first.
            entity.next = itemHead;
            itemHead = entity;
        }
    }

    private void spawnSprite(int x, int y, int type) {
        // A type of 0 or below marks an empty or removed entry, as in spawnQueue.
        if (type <= 0) return;
        Mover data = new Mover(type);
        data.setPosition(x, y, 4);
        // Types below 15 take health and score from the tables at type-4, which needs a type of at
        // least 4; every caller passes one.
        if (type < 15) {
            data.width = healthTable[type-4];
            data.score = scoreTable[type-4];
        } else {
            data.width = 0;
            data.score = 0;
        }
        data.prevX = data.x;
        data.prevY = data.y;
        data.speed = 0;
        // Special setup cases
        switch(type) {
            case 6:
                data.x -= 20;
                data.spriteIndex = 4;
                break;
            case 8:
                data.x += 20;
                // falls through
            case 7:
                data.direction = 4;
                break;
            case 9:
                // Start on the left side
                data.x = -51;
                // falls through
            case 12:
            case 21:
            case 22:
            case 23:
            case 24:
                data.direction = 2;
                break;
            case 10:
                // Start on the right side
                data.x = maxScrollX + viewWidth;
                // falls through
            case 13:
            case 17:
            case 18:
            case 19:
            case 20:
                data.direction = 6;
                break;
            // The boss builds its parts through recursive spawnSprite calls before it is linked
            // itself. Ten left segments (type 26) and ten right segments (type 27) are each stored
            // at childIndex, which is reset to 0 before each loop, and the two hands follow. The
            // Movers created with new here are replaced when the nested type 28 and 29 calls
            // assign leftHand and rightHand.
            case 11:
                data.x -= 10;
                leftSegments = new Mover[10];
                childIndex = 0;
                for (int i=0; i<10; i++) {
                    spawnSprite(data.x+(-1)*i/2-15, y + 1 + (15*i)/10, 26);
                }
                rightSegments = new Mover[10];
                childIndex = 0;
                for (int i=0; i<10; i++) {
                    spawnSprite(data.x+44+(1*i)/2, y + 1 + (15*i)/10, 27);
                }
                rightHand = new Mover(29);
                spawnSprite(data.x+38, y + 18, 29);
                leftHand = new Mover(28);
                spawnSprite(data.x-20, y + 18, 28);
                // spriteIndex 3 makes spawnGroup drop 2 items per call.
                data.spriteIndex = 3;
                break;
            case 14:
                data.x -= 30;
                data.spriteIndex = 5;
                break;
            case 15:
            case 25:
                data.direction = 0;
                break;
            case 26:
                data.height = 1;
                leftSegments[childIndex] = data;
                break;
            case 27:
                data.height = 1;
                rightSegments[childIndex] = data;
                break;
            case 28:
                leftHand = data;
                break;
            case 29:
                rightHand = data;
                break;
        }
        addItem(data, true);
        // counter holds the childIndex at the moment of linking, which is 0 to 9 for the segments
        // of each arm.
        data.counter = childIndex;
        childIndex++;
    }
    
    private Vector findCollisions(Mover data) {
        Vector bounds = new Vector();
        int width = spriteWidth(data.type, data.speed);
        int height = spriteHeight(data.type, data.speed);
        int startX = data.x;
        int startY = data.y;

        int startRow = (startY)/tileSize;
        int endRow = (startY + height - 1)/tileSize;

        // Scans from one row above the top row, for taller sprites reaching down, to the row of
        // the bottom edge, clamped to the map; endRow is at least 1. Example: y 50 with height 20
        // scans rows 1 to 3.
        startRow = Math.min(Math.max((startRow - 1), 0), mapHeight-1);
        endRow = Math.max(Math.min(endRow, mapHeight-1), 1);

        for (int i=startRow; i<=endRow; i++) {
            Entity row = rows[i];
            if (row == null) continue;
            Entity entity = row;
            while (entity != null) {
                int entityWidth;
                int entityHeight;
                // data itself and negated types are skipped, and type 8 goes to the second branch
                // because its x is its centre.
                if (entity != data && entity.type > 0 && entity.type != 8) {
                    entityWidth = spriteWidth(entity.type, 0);
                    entityHeight = spriteHeight(entity.type, 0);
                    if (overlaps(startX+width/2, startY+height/2, entity.x+entityWidth/2, entity.y+entityHeight/2, (entityWidth + width)/2, (entityHeight + height)/2)) {
                        bounds.addElement(entity);
                    }
                } else if (entity.type == 8) {
                    // This type is drawn centred on its x position
                    entityWidth = spriteWidth(entity.type, ((Mover)entity).speed);
                    entityHeight = spriteHeight(entity.type, ((Mover)entity).speed);
                    if (overlaps(startX+width/2, startY+height/2, entity.x, entity.y+entityHeight/2, (entityWidth + width)/2, (entityHeight + height)/2)) {
                        bounds.addElement(entity);
                    }
                }
                entity = entity.sibling;
            }
        }
        return bounds;
    }

    private void spawnGroup(Mover entity) {
        Mover data = null;
        switch (entity.type) {
            case 6:
                // Type 6 (spriteIndex 4) fires three type 60 shots 30 pixels apart with directions
                // 5, 4 and 3.
                for (int i=1; i<entity.spriteIndex; i++) {
                    data = new Mover(60);
                    data.direction = 6-i;
                    data.x = entity.x-10 + (i-1) * 30;
                    data.y = entity.y+23;
                    data.speed = 0;
                    addProjectile(data);
                }
                break;
            case 11:
                // Type 11 drops two type 70 items 20 pixels apart below it. The Mover built here
                // only carries coordinates, and spawnSprite creates the real item.
                for (int i = 1; i < entity.spriteIndex; i++) {
                    data = new Mover(70);
                    data.direction = 4;
                    data.x = entity.x + 5 + (i-1) * 20;
                    data.y = entity.y + 52;
                    data.speed = 0;
                    spawnSprite(data.x, data.y, 70);
                }
                break;
            case 14:
                // Type 14 (spriteIndex 5) fires four type 80 shots 20 pixels apart with directions
                // 3, 5, 3 and 5.
                for (int i = 1; i < entity.spriteIndex; i++) {
                    data = new Mover(80);
                    data.direction = 5-(i%2)*2;
                    data.x = entity.x + (i-1) * 20;
                    data.y = entity.y + 20;
                    data.speed = 0;
                    addProjectile(data);
                }
                break;
        }
    }

    // Take a life from the player and start the invulnerability timer
    private void damagePlayer() {
        // Does nothing while the player is invulnerable. Otherwise one life is lost and shots fall
        // back to one; at 0 lives death follows, and otherwise 50 drawn frames of blinking
        // invulnerability start.
        if (player.timer == 0) {
            player.width = Math.max(player.width - 1, 0);
            player.spriteIndex = 1;
            if (player.width == 0) {
                handleDeath(player);
            } else {
                player.timer = 50;
            }
        }
    }

}
