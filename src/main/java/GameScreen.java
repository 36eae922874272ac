/*
 * Runs the game as a full-screen canvas. A background thread loops in run(), advances the GameMap
 * for the play, boss-explosion and ending states, then repaints and sleeps frameDelay ms, while
 * paint() picks a draw method from screenState. setState is the way into each screen: it resets
 * frameCount, menuIndex and the buffered key, stops the current sound, and loads that screen's
 * images or text. Several screens move on by counting paints inside their draw methods (splash,
 * loading, level map, game over, boss explosion, ending, thanks), so screen flow depends on the
 * paint rate. Key presses change menu indexes and states; during play they are passed to the map
 * directly or buffered in pendingKey for the loop, and the sound option is kept in a record store
 * read while loading and written from the settings screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏主画面类，负责绘制各个画面、处理按键、管理声音以及驱动游戏主循环。
 */
public class GameScreen extends FullCanvas implements Runnable {

    // 游戏世界对象，负责关卡的更新、绘制和按键处理。
    private GameMap gameWorld = null;
    // 默认使用小号字体，方便小屏幕显示。
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 字体行高，用于排版和绘制文本。
    private int lineHeight = font.getHeight();
    // 累计绘制的帧数，供动画和状态切换使用。
    protected int frameCount = 0;
    // 当前屏幕状态标识，不同状态对应不同绘制逻辑。
    public byte screenState = 0;
    // 按键处理标志，为 0 时主循环才会处理待处理的按键。
    public byte keyHandled = 0;

    // 各个画面状态常量，便于 switch 语句阅读。
    public final byte SCREEN_MSP_LOGO = 0;
    /**
     * drawSplash leaves a logo by incrementing screenState, so SCREEN_MSP_LOGO, SCREEN_SP_LOGO and
     * SCREEN_LOADING must keep these consecutive values 0, 1 and 2.
     */
    public final byte SCREEN_SP_LOGO = 1;
    public final byte SCREEN_LOADING = 2;
    public final byte SCREEN_TITLE = 3;
    public final byte SCREEN_LEVEL_MAP = 4;
    public final byte SCREEN_PLAY = 5;
    public final byte SCREEN_INFO = 6;
    public final byte SCREEN_GAME_OVER = 7;
    public final byte SCREEN_HELP = 8;
    public final byte SCREEN_SETTINGS = 9;
    public final byte SCREEN_THANKS = 10;
    public final byte SCREEN_11 = 11;

    public final byte SCREEN_CHARACTER_SELECT = 12;
    public final byte SCREEN_ENDING = 13;
    public final byte SCREEN_BOSS_EXPLOSION = 14;

    // 已加载的音效对象，用于切换和暂停。
    private Sound[] sounds;
    // 当前正在播放的音效编号，-1 代表未播放。
    private int currentSoundId;

    // 游戏画布的宽高（像素）。
    protected int screenWidth, screenHeight;
    // 游戏主线程。
    private Thread gameThread = null;
    // 主循环帧间隔（毫秒）。
    private long frameDelay = 0L;
    // 线程运行标志，控制游戏是否继续。
    private boolean running = false;
    // 菜单是否处于打开状态。
    protected boolean menuOpen = false;
    // 资源加载与分段绘制的阶段计数。
    private int loadStep = 0;
    // 当前选中的菜单项索引。
    private int menuIndex = 0;

    // 文本分页所用的行缓存。
    private String[] pageLines = null;
    // 文本页的 Y 坐标起点。
    private int textTop = 0;
    // 当前页起始行索引。
    private int firstLine = 0;
    // 当前页结束行索引（不含）。
    private int lastLine = 0;
    // 每页可显示的行数。
    private int linesPerPage = 0;

    // 常用图片资源引用。

    private Image logoImage = null;
    /**
     * loadScreenImages clears logoImage on every call, but these stay until a later screen reloads
     * or clears them; backgroundImage and mapImage are loaded on first need and then shared by the
     * map, menu, text and character screens.
     */
    private Image titleOverlayImage = null;
    private Image titleImage = null;
    private Image backgroundImage = null;
    private Image mapImage = null;

    // 主菜单项目标签
    private static final String[] menuLabels = new String[]{"开始游戏", "继续游戏", "游戏设置", "游戏帮助", "客服信息", "退出游戏"};
    // 设置选项标签，用于音效开关。
    private static final String[][] optionLabels = new String[][]{{"音效:  ", "开启", "关闭"}};
    // 选项当前值索引。
    private int[] optionValues = new int[]{0};

    // 记录存取相关变量。
    private static RecordStore recordStore = null;
    /**
     * Indexed by option number: saveOption and loadOption open the store named at that index, so
     * each entry of optionValues needs a name here.
     */
    private static String[] recordNames = new String[]{"HipHop_Sound"};
    /**
     * Shared buffer holding the bytes of the last record written by saveOption or read by
     * loadOption.
     */
    private static byte[] recordData;

    // 游戏内菜单项。
    private static final String[] menuItems = new String[]{"返回游戏", "重新游戏", "游戏设置", "游戏帮助", "客服信息", "回主菜单"};

    // 保存加载到的图片资源。
    private Image[] images = new Image[109];
    // 是否开启声音。
    public static boolean soundEnabled = true;
    // 是否开启音乐。
    public static boolean musicEnabled = true;

    // 随机数生成器，用于结束动画中的随机位置。
    public Random random;
    // 是否选择继续游戏。
    private boolean continueChosen;

    // 保存选择的关卡编号。
    private int selectedLevel = -1;
    // 当前接收按键。
    int pendingKey = -100;

    // 失败动画中角色的绘制坐标。
    public int spriteX, spriteY;

    // 生命值和每次射出的数量
    private int lives = 5;
    /**
     * Carry the player's lives and shots across the level map: advanceStep fills them in step 1
     * and writes them into player.width and player.spriteIndex in step 5.
     */
    private int shots = 1;
    // 前两排爆炸的横坐标，以及 BOSS 被击败的位置。
    private int waveX0, waveX1;
    /**
     * Centre of the boss explosion: drawBossExplosion scatters wave x positions around explosionX,
     * and spawnExplosions places the three rows below explosionY.
     */
    int explosionX = 0;
    int explosionY = 0;
    // 被击败的 BOSS。
    public Entity boss;
    // 记录上次播放的音效参数。
    private int[] lastSoundArgs = new int[2];
    // 是否解锁（存在通关进度后允许继续游戏）。
    private boolean unlocked = false;
    // 是否处于动画状态。
    private boolean animating = false;
    // 动画起始帧。
    private int animationStartFrame = 0;
    // 当前玩家正在使用的角色类型索引。
    private int characterType;

    // 角色选择画面用图片。
    private Image markerImage;
    /**
     * Cleared when a character is confirmed; loadScreenImages loads them again each time the
     * character select screen is entered.
     */
    private Image jssImage;
    private Image frameImage;

    // 第三排爆炸的横坐标。
    private int waveX2;

    /**
     * 构造函数：初始化画布尺寸、默认状态并启动主线程。
     */
    public GameScreen() {
        // All fields setState relies on are set before it is called, and the thread starts last,
        // so the first loop pass already sees the first logo and a zeroed frameCount.
        this.frameCount = 0;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Must be -1 before setState, because setState calls stopSound while sounds is still null
        // and the -1 test keeps it from touching the array.
        this.currentSoundId = -1;
        // showNotify replays these; an id of -1 makes playSound return at once when nothing has
        // played yet.
        this.lastSoundArgs[0] = -1;
        this.lastSoundArgs[1] = -1;
        // 设置帧延时，值越小刷新越快。
        this.frameDelay = 10L;
        this.continueChosen = false;
        this.setState(SCREEN_MSP_LOGO);
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * 主绘制函数，根据当前状态调用不同的绘制方法。
     */
    protected void paint(Graphics g) {
        // Each state's drawing is followed by ++frameCount, so the frame timers in the draw
        // methods count paint calls, including the ones forced by serviceRepaints in run().
        try {
            g.setFont(this.font);
            switch (this.screenState) {
                case SCREEN_MSP_LOGO:
                case SCREEN_SP_LOGO:
                    drawSplash(g);
                    break;
                case SCREEN_LOADING:
                    drawLoadingScreen(g);
                    break;
                case SCREEN_TITLE:
                    drawTitleScreen(g);
                    break;
                case SCREEN_LEVEL_MAP:
                    drawLevelMap(g);
                    break;
                case SCREEN_PLAY:
                    // With the menu open the world is not drawn; the in-game menu replaces it, one
                    // entry per row starting at y = 10 and spaced lineHeight + 8 apart.
                    if (!this.menuOpen) {
                        this.gameWorld.paint(g);
                        break;
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int textColor = 0;
                    int backColor = 0;

                    // drawOutlinedString takes the outline colour before the fill colour, so
                    // backColor is passed as the outline here and textColor as the fill.
                    for (int i = 0; i < menuItems.length; ++i) {
                        if (i == this.menuIndex) {
                            backColor = 16777215;
                            textColor = 50879;
                        } else {
                            backColor = 2687038;
                            textColor = 53968;
                        }

                        this.drawOutlinedString(g, menuItems[i], this.screenWidth / 2, 10 + i * (this.lineHeight + 8), Graphics.TOP | Graphics.HCENTER, textColor, backColor);
                    }
                    break;
                case SCREEN_INFO:
                case SCREEN_HELP:
                    drawTextPage(g);
                    break;
                case SCREEN_GAME_OVER:
                    drawGameOver(g);
                    break;
                case SCREEN_SETTINGS:
                    drawOptionsMenu(g);
                    break;
                case SCREEN_THANKS:
                    drawThanksScreen(g);
                    break;
                case SCREEN_CHARACTER_SELECT:
                    drawCharacterSelect(g);
                    break;
                case SCREEN_ENDING:
                    drawEnding(g);
                    break;
                case SCREEN_BOSS_EXPLOSION:
                    drawBossExplosion(g);
                    break;


            }

            // Because setState resets frameCount to 0 and it only rises after drawing, a screen's
            // draw method sees 0 on its first paint and 1 on its second; every frameCount == 1
            // sound trigger therefore fires on the second paint.
            ++this.frameCount;
            if (this.frameCount > Integer.MAX_VALUE) {
                this.frameCount = 0;
            }
        } catch (Exception e) {
            // The error is printed and paint returns; the increment above is skipped for that
            // paint, so frame timers only count paints that finish.
            e.printStackTrace();
        }
    }

    /**
     * The two choices sit 80 px apart at screenWidth / 2 - 40 and + 40, and menuIndex 0 or 1 says
     * which one is selected.
     */
    private void drawCharacterSelect(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // backgroundImage is loaded by setState before this screen; if it failed to load, only the
        // black fill is shown.
        if (this.backgroundImage == null) {
            return;
        }
        g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        // The selected choice alternates between two frames each paint (5 and 6 for index 0, 18
        // and 19 for index 1), while the other stays on its first frame; markerImage sits at
        // screenWidth / 2 - 40 + 80 * menuIndex over the chosen one.
        g.drawImage(gameWorld.playerImages[(menuIndex == 0) ? frameCount % 2 + 5 : 5], screenWidth / 2 - 40, screenHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(gameWorld.playerImages[(menuIndex == 1) ? frameCount % 2 + 18 : 18], screenWidth / 2 + 40, screenHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(this.markerImage, this.screenWidth / 2 - 40 + 80 * this.menuIndex, this.screenHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(this.jssImage, this.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.frameImage, (this.screenWidth - this.frameImage.getWidth()) / 2, this.screenHeight - this.frameImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16730109);
        // pageLines holds the wrapped description for the current choice, set by setState and
        // replaced by the left and right handlers; its lines are drawn 25 px apart inside
        // frameImage.
        for (int i = 0; i < pageLines.length; i++) {
            g.drawString(pageLines[i], (this.screenWidth - this.frameImage.getWidth()) / 2 + 5, this.screenHeight - this.frameImage.getHeight() + 8 + i * 25, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawBossExplosion(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The explosion sound is started on this screen's second paint, with 255 passed as its
        // loop count.
        if (frameCount == 1) {
            playSound(3, 255);
        }
        this.gameWorld.paint(g);
        // New waves are spawned when frameCount is 0, 1 or a multiple of 5, so frames 0, 1, 5, 10
        // up to 100 give 22 rounds of three waves before the screen ends.
        if ((frameCount % 5 == 0 || this.frameCount == 1)) {
            random = new Random(System.currentTimeMillis());
            // nextInt() % 30 lies in -29..29, so each offset is explosionX plus -10..19. A new
            // generator is seeded from the clock every fifth frame.
            waveX0 = explosionX + Math.abs(random.nextInt() % 30) - 10;
            waveX1 = explosionX + Math.abs(random.nextInt() % 30) - 10;
            waveX2 = explosionX + Math.abs(random.nextInt() % 30) - 10;
            spawnExplosions(waveX0, explosionY, waveX1, waveX2);
        }
        // Level 3 leads to the closing scene (state 13) with level 4 and a negated boss.type.
        // Any other level advances by one and returns to the level map.
        if (this.frameCount > 100) {
            // This test first passes on the paint where frameCount reaches 101; setState then
            // resets frameCount to 0, so the level change happens once.
            if (gameWorld.getLevel() == 3) {
                gameWorld.setLevel(4);
                boss.type = -boss.type;
                // 切换到角色过场动画
                setState(SCREEN_ENDING);
            } else {
                gameWorld.setLevel(gameWorld.getLevel() + 1);
                setState(SCREEN_LEVEL_MAP);
            }
        }
    }

    /**
     * Spawns three waves under one shared call; the level-1 shift is read per call from gameWorld,
     * so all three rows move together.
     */
    private void spawnExplosions(final int x0, final int y, final int x1, final int x2) {
        // On level 1 all three waves shift 20 px left. The rows sit 15, 30 and 45 px below
        // explosionY.
        gameWorld.spawnWave(50, x0 + ((gameWorld.getLevel() == 1) ? -20 : 0), y + 15);
        gameWorld.spawnWave(50, x1 + ((gameWorld.getLevel() == 1) ? -20 : 0), y + 30);
        gameWorld.spawnWave(50, x2 + ((gameWorld.getLevel() == 1) ? -20 : 0), y + 45);
    }

    /**
     * 绘制感谢画面，停留片刻后退出程序。
     */
    private void drawThanksScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int y = this.screenHeight / 2 - 40;
        g.drawString("感谢使用", this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("示例工作室产品！", this.screenWidth / 2, y + 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("请访问", this.screenWidth / 2, y + 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("game.studio.example", this.screenWidth / 2, y + 60, Graphics.TOP | Graphics.HCENTER);
        // The thanks text stays for about 21 paints, then the midlet is destroyed with
        // unconditional set to true.
        if (this.frameCount > 20) {
            GameMidlet.midlet.destroyApp(true);
        }
    }

    /**
     * 启动画面，短暂停留后自动进入下一画面。
     */
    private void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        // After 30 paints the state number is incremented: 0 leads to 1 and 1 leads to 2, the
        // loading screen, which builds the GameMap.
        if (this.frameCount >= 30) {
            this.setState(++this.screenState);
        }
    }

    /**
     * 绘制标题界面，显示背景、菜单并播放标题音效。
     */
    private void drawTitleScreen(Graphics g) {
        // The title music starts on the second paint with 255 as its loop count; sounds was loaded
        // in loading step 9, before the title can appear.
        if (frameCount == 1) {
            this.playSound(0, 255);
        }
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.titleImage == null) {
            return;
        }
        g.drawImage(this.titleImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(this.titleOverlayImage, this.screenWidth - 10, this.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        // Only the selected main menu label is shown, and left and right cycle it; the Continue
        // entry at index 1 is drawn grey while unlocked is false, and the fire handler also
        // ignores it then.
        if (menuIndex == 1 && !unlocked) {
            // 如果未通关首关，则继续游戏显示灰色
            this.drawOutlinedString(g, menuLabels[1], this.screenWidth / 2, this.screenHeight - 38, Graphics.TOP | Graphics.HCENTER, 7368816, 0);
            return;
        }
        this.drawOutlinedString(g, menuLabels[menuIndex], this.screenWidth / 2, this.screenHeight - 38, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
    }

    /**
     * 绘制加载界面，显示进度条和加载提示。
     */
    private void drawLoadingScreen(Graphics g) {
        // The logo is centred vertically together with the 50 px of text and bar drawn under it.
        int offsetY = (this.screenHeight - this.logoImage.getHeight() - 50) / 2;
        // Runs one loading step per paint, so loading is spread over eleven paints: steps 0 to 9
        // do work and step 10 moves to the title.
        this.advanceLoading();
        // When step 10 switches to the title, loadScreenImages clears logoImage, so this check
        // ends that paint before drawing with it.
        if (this.logoImage == null) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.logoImage, this.screenWidth / 2, offsetY, Graphics.TOP | Graphics.HCENTER);
        int y = offsetY + (this.logoImage.getHeight() + 5);
        g.setColor(29372);
        g.fillRect(20, y, this.screenWidth - 40, 2);
        y += 4;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.drawString("www.studio.example", this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += 20;
        g.setColor(29372);
        g.drawString("加载中...", this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += 20;
        g.setColor(29372);
        // advanceLoading has already incremented loadStep, so the bar is drawn with values 1 to 9
        // and grows 8 px per step inside the 80 px outline.
        g.fillRect(this.screenWidth / 2 - 40, y, this.loadStep * 8, 5);
        g.setColor(0);
        g.drawRect(this.screenWidth / 2 - 40, y, 80, 5);
    }

    /**
     * 关卡地图画面，在地图上显示角色所在的关卡位置。
     */
    private void drawLevelMap(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.backgroundImage == null) {
                return;
            }
            g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(this.mapImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            // advanceStep runs once per paint and increments loadStep unless it switches state, so
            // loadStep is both the setup step for the level and the sprite's x offset below,
            // sliding it 1 px right per paint.
            advanceStep();
            // The image index is 5 + characterType / 100 * 13 + frameCount % 2. For characterType 1
            // this alternates between 5 and 6, and for 101 between 18 and 19. These are the same
            // frames used on the character select screen.
            g.drawImage(gameWorld.playerImages[5 + characterType / 100 * 13 + frameCount % 2], this.screenWidth / 2 - 50 + selectedLevel * 25 + loadStep, this.screenHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制过场动画，角色就位后画出收缩的光圈，随后返回标题界面。
     */
    private void drawEnding(final Graphics g) {
        // The closing sound starts on the second paint with a loop count of 1; run() moves the
        // player into place and sets animating, which turns on the rings below.
        if (this.frameCount == 1) {
            this.playSound(1, 1);
        }
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.gameWorld.paint(g);
        if (this.animating) {
            // With s = animationStartFrame fixed once animating is set, radius is (s - frameCount
            // + 10)^2 / 5 - 3: 17 at frameCount s, 2 at s + 5 and at most 0 from s + 10 to s + 14,
            // so the rings shrink to nothing; after that the value rises again.
            int radius = (this.animationStartFrame - this.frameCount + 10) * (this.animationStartFrame - this.frameCount + 10) / 5 - 3;
            if (radius > 0) {
                // Three rings are drawn, each 3 px smaller than the one before; the colour keeps
                // full red and takes a green part that grows with i.
                for (int i = 3; i >= 1; --i, radius -= 3) {
                    g.setColor(0xFF0000 | (17 * 1024 * i));
                    // Each ring is centred on the player's screen x (world x minus viewX) and on y
                    // = 26 + frameCount, which moves down one pixel per paint.
                    g.drawArc(this.gameWorld.player.x - this.gameWorld.viewX - radius, 20 + this.frameCount + 6 - radius, radius * 2, radius * 2, 0, 360);
                }
            }
            // About fifty paints after the start frame, level and score go back to 0 and the title
            // is shown.
            if (Math.abs(this.animationStartFrame - this.frameCount) > 50) {
                gameWorld.setLevel(0);
                gameWorld.score = 0L;
                this.setState(SCREEN_TITLE);
            }
        }
    }

    /**
     * 文本页面（帮助/客服信息）的翻页显示。
     */
    private void drawTextPage(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16777215);
        g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        // Only the lines firstLine to lastLine - 1 are drawn, each lineHeight + 10 below the last
        // starting at textTop; the up and down handlers move this window a page at a time.
        for (int i = this.firstLine; i < this.lastLine; ++i) {
            // An anchor of 0 is taken by MIDP as TOP | LEFT, and x = 5 matches the screenWidth -
            // 10 wrap width used in setState.
            g.drawString(this.pageLines[i], 5, this.textTop + (i - this.firstLine) * (this.lineHeight + 10), 0);
        }
    }

    /**
     * 音效设置菜单绘制函数。
     */
    private void drawOptionsMenu(Graphics g) {
        final int baseY = 12;
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 0; i < optionLabels.length; ++i) {
            g.setColor(16777215);
            // The value text is taken at optionValues[i] + 1, so value 0 shows the second entry of
            // the row and value 1 the third.
            g.drawString(optionLabels[i][0] + optionLabels[i][this.optionValues[i] + 1], 26, baseY + i * (this.lineHeight + 20), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 根据屏幕状态码切换界面，并进行相应资源初始化。
     */
    protected void setState(final byte state) {
        // Every screen change passes through here; resetting frameCount restarts the paint-counted
        // timers, and stopping the sound lets the new screen start its own on its second paint.
        this.screenState = state;
        this.frameCount = 0;
        this.menuIndex = 0;
        this.pendingKey = -100;
        this.stopSound();
        switch (state) {
            case SCREEN_MSP_LOGO:
                loadScreenImages(SCREEN_MSP_LOGO);
                break;
            case SCREEN_SP_LOGO:
                this.loadScreenImages(SCREEN_SP_LOGO);
                break;
            case SCREEN_LOADING:
                this.loadScreenImages(SCREEN_LOADING);
                try {
                    this.gameWorld = new GameMap(this);
                } catch (Exception ex) {
                }
                // advanceLoading counts loading steps from this 0.
                this.loadStep = 0;
                break;
            case SCREEN_TITLE:
                this.loadScreenImages(SCREEN_TITLE);
                break;
            case SCREEN_LEVEL_MAP:
                this.loadScreenImages(SCREEN_LEVEL_MAP);
                // loadStep is reset so advanceStep's step sequence starts again from step 0 on
                // each visit to the map.
                System.gc();
                this.loadStep = 0;
                break;
            case SCREEN_PLAY:
                // lastTime is refreshed on every entry to play, including when the in-game menu
                // opens or closes.
                this.gameWorld.lastTime = System.currentTimeMillis();
                if (!this.menuOpen) {
                    // Level music is sound 4 plus the level, and sounds holds indexes 4 to 7 for
                    // levels 0 to 3; opening the menu goes through here too, so the stopped music
                    // only restarts when the menu closes.
                    this.playSound(4 + this.gameWorld.getLevel(), 255);
                    break;
                }
                break;
            case SCREEN_INFO:
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("BACK", "gif");
                }
                // Wrapped to screenWidth - 10 to match the 5 px margin in drawTextPage. For
                // example, with screenHeight 208 and lineHeight 15 a page holds (208 - 10) / 25 =
                // 7 lines, and text starts at (208 - 175) / 2 + 1 = 17; text that fits on one page
                // shows all its lines.
                this.pageLines = this.wrapText("应用程序名称:\n示例发行-QQ时空大冒险IV\n版本号:1.0\n示例发行商中国地区独家发行\nwww.publisher.example\n客服电话：\n000-00000000\n客服MAIL：\nsupport@publisher.example\n内容提供：\n示例工作室\n网址:\nwww.studio.example", this.screenWidth - 10, this.font);
                // 得到第一行文本的索引
                this.firstLine = 0;
                // 得到每页可容纳的行数
                this.linesPerPage = (this.screenHeight - 10) / (this.lineHeight + 10);
                // 得到第一行文本的y坐标
                this.textTop = (this.screenHeight - this.linesPerPage * (this.lineHeight + 10)) / 2 + 1;
                // 设定末行文本的索引。
                if (this.linesPerPage >= this.pageLines.length) {
                    this.lastLine = this.pageLines.length;
                    break;
                }
                this.lastLine = this.firstLine + this.linesPerPage;
                break;
            case SCREEN_HELP:
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("BACK", "gif");
                }
                // Uses the same pagination as the info screen, with the longer help text.
                this.pageLines = this.wrapText("[游戏简介]\n由于任意摆弄QQ企鹅村的时空穿梭机， QQ蛋被传送到了世界各时空的不同地点，为了防止QQ蛋破坏时空平衡，企鹅村长命令必须找回这些QQ蛋。于是企鹅QGG和企鹅QMM利用时空穿梭机来往于世界的各个角落，穿梭于历史长河的各个时间点上…\n本章是企鹅男生QGG和企鹅女生QMM来到到海底世界，QQ蛋就在深海的海底，你需要下潜到最深的海底峡谷的最底层，消灭聚居在亚特兰蒂斯城的深海敌人，得到QQ蛋。\n[游戏规则]\n游戏开始玩家拥有5个人数，玩家角色通过投掷角色相映的武器来消灭敌人，角色被击中、触碰敌人或陷阱时，减少1个人数，人数为0时游戏失败。玩家角色打败每关BOSS，在消灭最后一关BOSS后得到QQ蛋，游戏胜利。\n[操作方法]\n右功能键：\n返回\n左功能键：\n确认键或游戏菜单\n确定键、数字键5：\n 攻击\n方向键上、数字键2:\n角色向上移动\n方向键下、数字键8:\n角色向下移动\n方向键左、数字键4:\n角色向左移动\n方向键右、数字键6:\n角色向右移动\n", this.screenWidth - 10, this.font);
                // 得到第一行文本的索引
                this.firstLine = 0;
                // 得到每页可容纳的行数
                this.linesPerPage = (this.screenHeight - 10) / (this.lineHeight + 10);
                // 得到第一行文本的y坐标
                this.textTop = (this.screenHeight - this.linesPerPage * (this.lineHeight + 10)) / 2 + 1;
                // 设定末行文本的索引。
                if (this.linesPerPage >= this.pageLines.length) {
                    this.lastLine = this.pageLines.length;
                    break;
                }
                this.lastLine = this.firstLine + this.linesPerPage;
                break;
            case SCREEN_SETTINGS:
                // Settings only needs the shared background; its single row is drawn from
                // optionLabels.
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("BACK", "gif");
                }
                break;
            case SCREEN_CHARACTER_SELECT:
                // The description below is for the first choice, which matches the menuIndex of 0
                // set above.
                this.loadScreenImages(SCREEN_CHARACTER_SELECT);
                // 换行显示文本
                this.pageLines = wrapText("QGG，强壮有力，扔出的水弹威力较大\n", screenWidth - 30, this.font);
                break;
            case SCREEN_ENDING:
                // run() steers the player only while in this state; clearing animating makes run()
                // record a new animation start frame until the player reaches its place.
                this.gameWorld.player.direction = 4;
                this.animating = false;
                this.logoImage = null;
                this.loadScreenImages(SCREEN_ENDING);
                break;
        }
    }

    /**
     * 失败动画，角色逐帧上移后保存进度并返回标题界面。
     */
    private void drawGameOver(final Graphics g) {
        if (this.frameCount == 1) {
            this.playSound(2, 1);
        }
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.gameWorld.paint(g);
        // The image index is characterType / 100 * 13 + 11, which gives 11 for type 1 and 24 for
        // type 101; subtracting frameCount lifts the sprite one pixel per paint.
        g.drawImage(this.gameWorld.playerImages[characterType / 100 * 13 + 11], this.spriteX, this.spriteY - this.frameCount, Graphics.TOP | Graphics.LEFT);
        // After about fifty paints the progress is saved and the title returns.
        if (this.frameCount > 50) {
            onGameOver();
        }
    }

    /**
     * 加载步骤控制，按照阶段读取图像、音效以及存档。
     */
    private void advanceLoading() {
        // Step 10 is reached on the eleventh paint, after every step from 0 to 9 has run.
        if (this.loadStep == 10) {
            this.setState(SCREEN_TITLE);
            return;
        }
        // loadImageGroup has no case for 0 or 9, so those steps only move the progress bar, apart
        // from the extra work at step 9.
        this.loadImageGroup(this.loadStep);
        // Sounds and the saved sound option are loaded last, before the title screen, which is the
        // first screen to play a sound.
        if (this.loadStep == 9) {
            this.loadSounds();
            this.loadOption((byte) 0);
        }
        ++this.loadStep;
    }

    /**
     * 分批加载图片资源。
     */
    public void loadImageGroup(final int index) {
        // Steps must run in order: 1 fills images, 2 creates the GameMap arrays, 3 to 6 copy
        // slices into them and 7 drops the shared array. Source ranges are 0-31 tiles, 32-42
        // items, 43-68 enemies, 69-94 player, 95-107 shots and 108-112 effects.
        switch (index) {
            case 1:
                this.images = GameMidlet.midlet.loadImages();
                break;
            case 2:
                // The sizes set how many frames of each kind GameMap can index; playerImages holds
                // 26, which are the two 13-frame sets chosen by characterType / 100.
                this.gameWorld.tileImages = new Image[32];
                this.gameWorld.shotImages = new Image[13];
                this.gameWorld.effectImages = new Image[5];
                this.gameWorld.playerImages = new Image[26];
                this.gameWorld.enemyImages = new Image[29];
                this.gameWorld.itemImages = new Image[11];
                break;
            case 3:
                for (int i = 0; i < 32; ++i) {
                    this.gameWorld.tileImages[i] = this.images[i];
                }
                for (int i = 32; i < 43; ++i) {
                    this.gameWorld.itemImages[i - 32] = this.images[i];
                }
                break;
            case 4:
                for (int i = 43; i < 69; ++i) {
                    this.gameWorld.enemyImages[i - 43] = this.images[i];
                }
                break;
            case 5:
                for (int i = 69; i < 95; ++i) {
                    this.gameWorld.playerImages[i - 69] = this.images[i];
                }
                break;
            case 6:
                for (int i = 95; i < 108; ++i) {
                    this.gameWorld.shotImages[i - 95] = this.images[i];
                }
                for (int i = 108; i < 113; ++i) {
                    this.gameWorld.effectImages[i - 108] = this.images[i];
                }
                break;
            case 7:
                // After the copies this screen no longer holds the loaded array, so the collector
                // can reclaim what is no longer used.
                this.images = null;
                System.gc();
                break;
            case 8:
                // 通过存档判断一下是不是已经通关了一关了
                final int[] progress = GameMidlet.midlet.loadProgress();
                if (progress == null) {  // 如果一次都没有通过过，那么返回
                    break;
                }
                int level = progress[0];
                // A saved level from 0 to 3 unlocks Continue; any other value, or a null result,
                // leaves it locked.
                if (level >= 0 && level < 4) {
                    this.unlocked = true;
                }
                break;
        }
    }

    /**
     * 根据屏幕状态加载所需的图片资源。
     */
    private void loadScreenImages(final byte state) {
        // logoImage is cleared first on every call, so screens without a logo case drop it; the
        // title images are reloaded each time the title is entered.
        this.logoImage = null;
        switch (state) {
            case SCREEN_MSP_LOGO:
                this.logoImage = this.loadImage("MSPLogo", "png");
                break;
            case SCREEN_SP_LOGO:
                this.logoImage = this.loadImage("SPLogo", "png");
                break;
            case SCREEN_LOADING:
                this.logoImage = this.loadImage("CPLogo", "png");
                break;
            case SCREEN_TITLE:
                this.titleOverlayImage = this.loadImage("cr", "png");
                this.titleImage = this.loadImage("Title", "gif");
                break;
            case SCREEN_LEVEL_MAP:
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("BACK", "gif");
                }
                if (this.mapImage == null) {
                    this.mapImage = this.loadImage("map", "gif");
                }
                break;
            case SCREEN_CHARACTER_SELECT:
                // The title overlay is not needed while choosing a character, and the title
                // reloads it on return.
                this.titleOverlayImage = null;
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("BACK", "gif");
                }
                this.markerImage = this.loadImage("KU", "gif");
                this.jssImage = this.loadImage("JSS", "gif");
                this.frameImage = this.loadImage("frame", "gif");
                break;
        }
    }

    /**
     * The resource path is "/" + name + "." + extension from the root of the application's
     * resources; any failure returns null, which the draw methods check before drawing the main
     * image.
     */
    private Image loadImage(final String name, final String extension) {
        Image image = null;
        try {
            image = Image.createImage("/" + name + "." + extension);
        } catch (Exception e) {
            image = null;
        }
        return image;
    }

    /**
     * 处理按键事件，分发到角色控制或菜单逻辑。
     */
    protected void keyPressed(int keyCode) {
        // A key that arrives while running is false only sets the flag back to true; it starts no
        // thread, and the key is not otherwise handled.
        if (!this.running) {
            this.running = true;
        } else {
            // During play, the left soft key opens the menu. Keys 8 and KEY_NUM5 go straight to
            // the world. Any other key is stored for the run loop to dispatch.
            if (this.screenState == SCREEN_PLAY && !this.menuOpen) {
                // The left soft key opens the in-game menu; setState then stops the level music
                // and resets menuIndex and pendingKey.
                if (keyCode == -6) {
                    this.menuOpen = true;
                    this.menuIndex = 0;
                    this.setState(SCREEN_PLAY);
                }
                if (keyCode == 8 || keyCode == KEY_NUM5) {
                    this.gameWorld.handleKey(keyCode);
                } else {
                    this.pendingKey = keyCode;
                }
                return;
            }
            // Outside play each branch acts only on the screens listed in its switch; a key on any
            // other screen does nothing.
            int action = this.getGameAction(keyCode);
            if (action == UP || action == KEY_NUM2) {
                // up
                switch (this.screenState) {
                    case SCREEN_PLAY:
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = menuItems.length - 1;
                        }
                        break;
                    case SCREEN_INFO:
                    case SCREEN_HELP:
                        // Page up only when a full page lies above; for 17 lines at 7 per page,
                        // firstLine 14 goes back to 7 and lastLine becomes 14.
                        if (this.firstLine >= this.linesPerPage) {
                            this.firstLine -= this.linesPerPage;
                            this.lastLine = this.firstLine + this.linesPerPage;
                            break;
                        }
                        break;
                }
            } else if (action == DOWN || action == KEY_NUM8) {
                // down
                switch (this.screenState) {
                    case SCREEN_PLAY:
                        ++this.menuIndex;
                        if (this.menuIndex > menuItems.length - 1) {
                            this.menuIndex = 0;
                        }
                        break;
                    case SCREEN_INFO:
                    case SCREEN_HELP:
                        // Page down only if lines remain past the current page, and the last page
                        // may be short: 17 lines at 7 per page give pages 0-6, 7-13 and 14-16.
                        if (this.pageLines.length > this.firstLine + this.linesPerPage) {
                            this.firstLine += this.linesPerPage;
                            if (this.pageLines.length > this.firstLine + this.linesPerPage) {
                                this.lastLine = this.firstLine + this.linesPerPage;
                            } else {
                                this.lastLine = this.pageLines.length;
                            }
                            break;
                        }
                        break;
                }
            } else if (action == LEFT || action == KEY_NUM4) {
                // left
                switch (this.screenState) {
                    case SCREEN_CHARACTER_SELECT:
                        // With two choices any left press toggles between them; the description
                        // text is swapped to match the new menuIndex.
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 1;
                            this.pageLines = wrapText("QMM，灵敏矫捷，扔出的水泡射程较远\n", screenWidth - 30, this.font);
                        } else {
                            this.pageLines = wrapText("QGG，强壮有力，扔出的水弹威力较大\n", screenWidth - 30, this.font);
                        }
                        break;
                    case SCREEN_TITLE:
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = menuLabels.length - 1;
                            break;
                        }
                        break;
                }
            } else if (action == RIGHT || action == KEY_NUM6) {
                // right
                switch (this.screenState) {
                    case SCREEN_CHARACTER_SELECT:
                        ++this.menuIndex;
                        this.menuIndex %= 2;
                        if (this.menuIndex == 1) {
                            this.pageLines = wrapText("QMM，灵敏矫捷，扔出的水泡射程较远\n", screenWidth - 30, this.font);
                        } else {
                            this.pageLines = wrapText("QGG，强壮有力，扔出的水弹威力较大\n", screenWidth - 30, this.font);
                        }
                        break;
                    case SCREEN_TITLE:
                        ++this.menuIndex;
                        this.menuIndex %= menuLabels.length;
                        break;
                }
            } else if (keyCode == -7) {
                // right soft
                switch (this.screenState) {
                    // This is reached with the menu open, since play with the menu closed returned
                    // earlier; the menu closes and setState restarts the level music.
                    case SCREEN_PLAY:
                        this.menuOpen = false;
                        this.setState(SCREEN_PLAY);
                        break;
                    case SCREEN_INFO:
                    case SCREEN_HELP:
                    case SCREEN_SETTINGS:
                        // Back from help, info or settings returns to play when they were opened
                        // from the in-game menu, since menuOpen is still true then; otherwise it
                        // returns to the title.
                        if (this.gameWorld != null && this.menuOpen) {
                            this.setState(SCREEN_PLAY);
                        } else {
                            this.setState(SCREEN_TITLE);
                        }
                        this.pageLines = null;
                        break;
                    case SCREEN_CHARACTER_SELECT:
                        this.setState(SCREEN_TITLE);
                        break;
                }
            } else if (keyCode == -6 || action == FIRE) {
                // left soft or fire
                switch (this.screenState) {
                    case SCREEN_PLAY:
                        switch (this.menuIndex) {
                            case 0:
                                this.menuOpen = false;
                                this.setState(SCREEN_PLAY);
                                break;
                            case 1:
                                this.menuOpen = false;
                                // Restart and return to the main menu both reset the level to 0
                                // and the score before restarting the map; restart then goes
                                // through character select.
                                gameWorld.setLevel(0);
                                gameWorld.score = 0L;
                                this.gameWorld.restart();
                                this.setState(SCREEN_CHARACTER_SELECT);
                                break;
                            case 2:
                                this.setState(SCREEN_SETTINGS);
                                break;
                            case 3:
                                this.setState(SCREEN_HELP);
                                break;
                            case 4:
                                this.setState(SCREEN_INFO);
                                break;
                            case 5:
                                this.menuOpen = false;
                                gameWorld.setLevel(0);
                                gameWorld.score = 0L;
                                this.gameWorld.restart();
                                this.setState(SCREEN_TITLE);
                                break;
                        }
                        break;
                    case SCREEN_CHARACTER_SELECT:
                        this.jssImage = null;
                        this.markerImage = null;
                        this.frameImage = null;
                        // This gives characterType 1 for menuIndex 0 and 101 for menuIndex 1.
                        // Integer division by 100 later yields 0 or 1 to offset the player image
                        // indices by 13.
                        this.characterType = menuIndex * 100 + 1;
                        // A new game reads the map's current level in advanceStep instead of the
                        // saved progress.
                        this.continueChosen = false;
                        this.setState(SCREEN_LEVEL_MAP);
                        break;
                    case SCREEN_TITLE:
                        switch (this.menuIndex) {
                            case 0:
                                this.setState(SCREEN_CHARACTER_SELECT);
                                break;
                            case 1:
                                // Continue is ignored until unlocked is set by loading step 8 or
                                // by onGameOver.
                                if (this.unlocked) {
                                    this.continueChosen = true;
                                    this.setState(SCREEN_LEVEL_MAP);
                                }
                                break;
                            case 2:
                                this.setState(SCREEN_SETTINGS);
                                break;
                            case 3:
                                this.setState(SCREEN_HELP);
                                break;
                            case 4:
                                this.setState(SCREEN_INFO);
                                break;
                            case 5:
                                this.setState(SCREEN_THANKS);
                                break;
                        }
                        break;
                    case SCREEN_SETTINGS:
                        // Settings has no up or down handling, so menuIndex stays 0 from setState;
                        // fire toggles option 0 between 0 and 1 and saves it at once.
                        this.optionValues[this.menuIndex] = this.optionValues[this.menuIndex] == 1 ? 0 : 1;
                        this.saveOption(this.optionValues[this.menuIndex], (byte) this.menuIndex);
                        break;
                }
            }
        }
    }

    public void keyReleased(int action) {
        // Any key release during play drops the buffered key and sets the player's direction to 0.
        if (this.screenState == SCREEN_PLAY) {
            this.pendingKey = -100;
            this.gameWorld.player.direction = 0;
        }
    }

    /**
     * 当画面失去焦点时暂停音效和主线程。
     */
    protected void hideNotify() {
        // Clearing running ends the run loop. Dropping the thread reference lets showNotify start
        // a new one, and ends the old loop even when showNotify comes before it wakes.
        this.running = false;
        // lastSoundArgs is kept, so showNotify can start the same sound again.
        this.stopSound();
        this.pendingKey = -100;
        this.gameThread = null;
    }

    /**
     * 恢复画面时继续播放音效并唤醒主线程。
     */
    protected void showNotify() {
        // A new thread is started only when hideNotify dropped the old reference; otherwise
        // setting running to true keeps the current loop going.
        this.running = true;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        // Replays the last sound playSound started, with the same loop value; if none has played,
        // the id of -1 makes playSound return.
        this.playSound(this.lastSoundArgs[0], this.lastSoundArgs[1]);
    }

    /**
     * 游戏主循环，负责更新逻辑、刷新屏幕并处理过场动画。
     */
    public void run() {
        while (this.running && this.gameThread == Thread.currentThread()) {
            try {
                if (this.screenState == SCREEN_PLAY && !this.menuOpen) {
                    // A held key is sent to the world once. keyHandled is then set to 1, so it is
                    // not sent again until keyHandled is 0 once more.
                    if (this.pendingKey != -100 && this.keyHandled == 0) {
                        this.gameWorld.handleKey(this.pendingKey);
                        this.keyHandled = 1;
                    }
                    // The map advances on every pass while playing with the menu closed, whether
                    // or not a key was pending.
                    this.gameWorld.update();
                } else if (this.screenState == SCREEN_BOSS_EXPLOSION) {
                    // During the boss explosion only the effects advance, so the rest of the level
                    // stays still while the waves play out.
                    this.gameWorld.updateEffects();
                } else if (this.screenState == SCREEN_ENDING) {
                    // Steers the player toward x = 115 (5 tiles) until it is within 2 px. The frame
                    // on which animating becomes true is fixed as animationStartFrame, because the
                    // start frame stops updating from then on.
                    if (Math.abs(this.gameWorld.player.x - 5 * this.gameWorld.tileSize) > 2) {
                        // Direction 2 or 6 moves the player toward x = 5 * tileSize, from
                        // whichever side it is on.
                        this.gameWorld.player.direction = ((this.gameWorld.player.x < 5 * this.gameWorld.tileSize) ? 2 : 6);
                    } else if (this.gameWorld.player.y > 2) {
                        this.gameWorld.player.direction = 0;
                    } else {
                        this.gameWorld.player.direction = 4;
                        this.animating = true;
                    }
                    if (!this.animating) {
                        this.animationStartFrame = this.frameCount;
                        // The player and viewport move only until animating is set, and the player
                        // then stays in place while drawEnding runs its rings.
                        this.gameWorld.movePlayer();
                        this.gameWorld.centerViewport();
                    }
                }
                // serviceRepaints waits until the queued paint has run, so each pass is one update
                // and one paint followed by frameDelay ms; exceptions in a pass are swallowed and
                // the loop goes on.
                this.repaint();
                this.serviceRepaints();

                try {
                    Thread.sleep(this.frameDelay);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 绘制带描边的字符串，提高文字可读性。
     */
    protected void drawOutlinedString(final Graphics g, final String s, final int x, final int y, final int anchor, final int outline, final int fill) {
        // Draws the string eight times, each one pixel off in a different direction, in the
        // outline colour, then once in place in the fill colour, giving a 1 px border.
        g.setColor(outline);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /**
     * 播放音效，避免重复播放同一音频片段。
     */
    protected void playSound(int id, final int loop) {
        if (id == -1) {
            return;
        }
        // Plays only when option 0 is 0, which shows "开启". A repeated request for the sound
        // already current is skipped unless loop is nonzero. loop is passed to Sound.play as its
        // loop count.
        if (this.optionValues[0] == 0 && (this.currentSoundId != id || loop != 0)) {
            // A playing sound is stopped before the new one starts, including when the same id is
            // asked for again with a nonzero loop.
            if (this.currentSoundId != -1) {
                this.stopSound();
            }
            this.sounds[id].play(loop);
            this.lastSoundArgs[0] = id;
            this.lastSoundArgs[1] = loop;
        }
        // The id is recorded even when sound is off or the request was skipped, so stopSound will
        // later act on this id.
        this.currentSoundId = id;
    }

    /**
     * 停止当前播放的音效。
     */
    protected void stopSound() {
        // A null entry, from a sound that failed to load, is skipped, and currentSoundId then
        // stays set.
        if (this.currentSoundId != -1 && this.sounds[this.currentSoundId] != null) {
            this.sounds[this.currentSoundId].stop();
            this.currentSoundId = -1;
        }
    }

    /**
     * Reads the whole resource into memory in 1024-byte chunks, then builds a Sound from the bytes
     * with the given type; any failure, including a missing resource that leaves the stream null,
     * returns null.
     */
    private Sound loadSound(final String resourceName, final int type) {
        Sound sound = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(resourceName);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] data = new byte[1024];
            int read = -1;
            while ((read = resourceAsStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, read);
            }
            resourceAsStream.close();
            sound = new Sound(byteArrayOutputStream.toByteArray(), type);
            byteArrayOutputStream.close();
        } catch (Exception ex) {
        }
        return sound;
    }

    /**
     * The callers use these indexes: 0 title, 1 ending, 2 game over, 3 boss explosion, and 4 to 7
     * the music for levels 0 to 3.
     */
    private void loadSounds() {
        this.sounds = new Sound[8];
        this.sounds[0] = this.loadSound("title.ott", 1);
        this.sounds[1] = this.loadSound("win.ott", 1);
        this.sounds[2] = this.loadSound("loss.ott", 1);
        this.sounds[3] = this.loadSound("explode.ott", 1);
        this.sounds[4] = this.loadSound("bg1.ott", 1);
        this.sounds[5] = this.loadSound("bg2.ott", 1);
        this.sounds[6] = this.loadSound("bg3.ott", 1);
        this.sounds[7] = this.loadSound("bg4.ott", 1);
    }

    /**
     * 按宽度和换行符把文本拆成多行。
     */
    public String[] wrapText(final String s, final int maxWidth, final Font font) {
        // Splits on '\n' and on pixel width. Each line is built one character at a time, and a
        // line ends just before the character that would make its width exceed maxWidth. That
        // character then starts the next line. For example, "ab\ncd" gives {"ab", "cd"}. An empty
        // string gives one empty line, and a single trailing '\n' adds no extra line.
        final Vector v = new Vector();
        int lineCount = 0;
        final int length = s.length();
        int pos = 0;
        do {
            int width = 0;
            boolean newline = false;
            final int start = pos;
            for (; pos < length; ++pos) {
                if (s.charAt(pos) == '\n') {
                    ++pos;
                    newline = true;
                    break;
                }
                // Width is summed one character at a time, and each character's width is measured
                // separately.
                width = font.stringWidth("" + s.charAt(pos)) + width;
                if (width > maxWidth) {
                    break;
                }
            }
            ++lineCount;
            if (newline) {
                // pos is already past the '\n', so pos - 1 leaves the newline out of the stored
                // line.
                v.addElement(s.substring(start, pos - 1));
            } else {
                v.addElement(s.substring(start, pos));
            }
        } while (pos < length);
        // lineCount rises once for each element added, so it equals the vector's size and copyInto
        // fills the array exactly.
        final String[] array = new String[lineCount];
        v.copyInto(array);
        return array;
    }

    public void saveOption(final int value, final byte index) {
        try {
            try {
                // 只打开已存在的记录库，不存在时抛出 RecordStoreNotFoundException。
                GameScreen.recordStore = RecordStore.openRecordStore(GameScreen.recordNames[index], false);
                // The store is opened without create, so it must already exist. loadOption creates
                // it during loading.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The value is written as a four-byte big-endian int, the form loadOption reads
                // back with readInt.
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.writeInt(value);
                    GameScreen.recordData = byteArrayOutputStream.toByteArray();
                    // The store holds at most one record: the first save adds it, and later saves
                    // overwrite record 1, the id MIDP gives the first record in a new store.
                    if (GameScreen.recordStore.getNumRecords() == 0) {
                        // 增加记录
                        GameScreen.recordStore.addRecord(GameScreen.recordData, 0, GameScreen.recordData.length);
                    } else {
                        // 设置下标为1的记录
                        GameScreen.recordStore.setRecord(1, GameScreen.recordData, 0, GameScreen.recordData.length);
                    }
                    GameScreen.recordStore.closeRecordStore();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (RecordStoreNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * The store is opened with create set to true, so on the first run an empty store is made and
     * the option keeps its default of 0.
     */
    public void loadOption(byte index) {
        try {
            try {
                GameScreen.recordStore = RecordStore.openRecordStore(GameScreen.recordNames[index], true);
                // When a record exists, record 1 holds the saved int, written by saveOption.
                if (GameScreen.recordStore.getNumRecords() > 0) {
                    GameScreen.recordData = GameScreen.recordStore.getRecord(1);
                    this.optionValues[index] = new DataInputStream(new ByteArrayInputStream(GameScreen.recordData)).readInt();
                } else if (index == 0 || index == 1) {
                    this.optionValues[index] = 0;
                }
                GameScreen.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }

    public void onGameOver() {
        // The current level and characterType go to the midlet before both are reset below.
        GameMidlet.midlet.saveProgress(gameWorld.getLevel(), this.characterType);
        // unlocked is set without checking the level; a saved level outside 0 to 3 later sends
        // Continue back to the title in advanceStep.
        this.unlocked = true;
        gameWorld.score = 0L;
        gameWorld.setLevel(0);
        this.setState(SCREEN_TITLE);
    }

    /**
     * Called once per level map paint: step 0 clears the level choice, 1 picks the level and
     * character, 2 checks and applies it, 5 rebuilds the map and player, and 15 enters play. Steps
     * 3, 4 and 6 to 14 only count, so the map shows for about sixteen paints.
     */
    public void advanceStep() {
        switch (this.loadStep) {
            case 0:
                // 重置关卡选择
                this.selectedLevel = -1;
                break;
            // Continuing takes the level and character from the saved progress, with fresh lives
            // and shots. Starting at level 0 also resets them. A later level carries over the
            // values held in player.type, player.width and player.spriteIndex.
            case 1:
                // When no progress is saved, the defaults are restored and the title returns;
                // loadStep is not incremented on this path.
                if (this.continueChosen) {
                    final int[] progress = GameMidlet.midlet.loadProgress();
                    if (progress == null) {
                        this.selectedLevel = -1;
                        this.characterType = 1;
                        this.continueChosen = false;
                        this.setState(SCREEN_TITLE);
                        return;
                    }
                    this.selectedLevel = progress[0];
                    this.characterType = progress[1];
                    this.lives = 5;
                    this.shots = 1;
                } else {
                    this.selectedLevel = gameWorld.getLevel();
                    if (this.selectedLevel == 0) {
                        this.lives = 5;
                        this.shots = 1;
                    } else {
                        this.characterType = this.gameWorld.player.type;
                        this.lives = this.gameWorld.player.width;
                        this.shots = this.gameWorld.player.spriteIndex;
                    }
                }
                break;
            case 2:
                // Only levels 0 to 3 can be played; -1 from a failed pick or any other value
                // returns to the title.
                if (selectedLevel < 0 || selectedLevel > 3) {
                    this.continueChosen = false;
                    this.setState(SCREEN_TITLE);
                    return;
                }
                if (this.continueChosen) {
                    // A new game keeps the map's own level, so only a continue needs the saved
                    // level set here.
                    gameWorld.setLevel(selectedLevel);
                }
                break;
            case 5:
                // tileMap is cleared before restart, and the player values are written after it,
                // so play begins with the character, lives and shots picked in step 1.
                this.gameWorld.tileMap = null;
                this.gameWorld.restart();
                this.gameWorld.player.type = this.characterType;
                this.gameWorld.player.width = this.lives;
                this.gameWorld.player.spriteIndex = this.shots;
                break;
            case 15:
                // continueChosen is cleared so that later map visits take the map's current level,
                // and the return skips the loadStep increment because setState has changed the
                // screen.
                this.continueChosen = false;
                this.setState(SCREEN_PLAY);
                return;
        }
        ++this.loadStep;
    }
}
