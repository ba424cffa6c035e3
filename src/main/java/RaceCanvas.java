/*
 * Runs a whole MIDP racing game on one full-screen Canvas. The constructor starts a thread whose
 * run() loop handles input for the current screen, calls updateLogic, repaints synchronously and
 * sleeps so each frame takes at least 30 ms; when running is cleared, it asks MyMIDlet to exit.
 * screenState picks the top-level screen, and menuSubState, sceneMode and panelState pick the menu
 * page, race overlay and pause page inside it. Each of these is changed through changeState,
 * setMenuSubState, setSceneMode or setPanelState, which first load the pictures the next screen
 * draws into the shared static arrays and release the others. Key callbacks on the UI thread only
 * write pressedKeys and heldKeys, which the game thread reads through consumePress and isHeld.
 * Starting a race runs a ResourceLoader thread behind a progress bar, and loadStateAssets(4) then
 * places the chosen car, enemies and effects on the track.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most screen, menu and key state lives in static fields shared by every instance, while the race
 * objects (track, player, enemies, effects) are instance fields rebuilt each time
 * loadStateAssets(4) runs.
 */
public final class RaceCanvas extends Canvas implements Runnable {
    /**
     * Top-level screen: 0 splash, 1 sound choice (passed through at once to 2), 2 title, 3 menu, 4
     * race, 5 hidden, 6 loading, 7 skip screen. It is written by loadStateAssets, directly by
     * changeState when loading starts, and directly by run() when a race or menu resumes from
     * state 5.
     */
    private static int screenState = 0;
    /**
     * Page within the menu state: 0 main list, 3 sound level, 4 intro text, 5 contact text, 6 exit
     * dialog, 11 car grid, 12 scene choice, 13 portal prompt. It is written only at the end of
     * setMenuSubState, after that page's pictures have been loaded.
     */
    private static int menuSubState = 0;
    /**
     * Race overlay: 0 driving, 2 pause menu, 3 end picture, 4 fail picture, 5 set when the car
     * passes the top of the track. updateLogic only advances the race while this is 0, so any
     * other mode freezes the race objects where they are.
     */
    private static int sceneMode = 0;
    /**
     * Pause page shown while sceneMode is 2: 0 the three-item list, 3 sound level, 4 intro text;
     * page 6 has an input case that only returns to page 0.
     */
    private static int panelState = 0;
    /**
     * Flag of the most recent key press, or 0. It holds one flag rather than a mask: a new press
     * replaces it, and a release or a matching consumePress clears it.
     */
    private static int pressedKeys = 0;
    /**
     * Bit mask of keys currently down; keyPressed sets a bit and keyReleased clears it, so several
     * keys can be held at once while steering and braking.
     */
    private static int heldKeys = 0;
    /**
     * ORs in every pressed flag; only clearKeys resets it.
     */
    private static int keyAccum = 0;
    /**
     * Highlighted item of whichever list is on screen, 0 to 4 on the main list and 0 to 2 on the
     * pause list; most state setters reset it to 0 so a new list starts at its top item.
     */
    private static int menuIndex;
    /**
     * World position of the view's top-left corner during a race; a race starts with screenX 0 and
     * screenY at 20160 minus the screen height.
     */
    public static int screenX;
    public static int screenY;
    /**
     * Set to 128 by 160 in the constructor rather than read from getWidth or getHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Loop flag for run(); clearing it lets the current frame finish, ends the loop and calls
     * MyMIDlet.instance.exit().
     */
    private static boolean running;

    /**
     * One small proportional font is used for all text and is also passed to wrapText, so the line
     * breaks of the intro and contact texts and their 35 + i * height layout follow its metrics.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Title animation counter, cycling 0 to 29; paint shows one of three frames for each 10-tick
     * third of the cycle.
     */
    private static int splashTicks;

    /**
     * Loading bar value out of 200; paint scales it to the width of menuImages[20], and it resets
     * to 0 when loading completes.
     */
    private static int loadProgress;
    /**
     * Amount added to loadProgress each tick. It starts at 10, grows by 2 per tick once the loader
     * thread has finished so the bar speeds to the end, and is reset to 10 after the stage is
     * built.
     */
    private static int loadStep = 10;
    /**
     * Five track preview pictures for the scene page, indexed by sceneIndex % 5. They are loaded
     * only into empty slots by setMenuSubState(12) and released when the car grid opens or loading
     * starts.
     */
    private static Image[] racewayImages = new Image[5];
    /**
     * Shared slots for menu and frame pictures, indexed by their file number under /menu. A null
     * slot means released; each state setter must load a slot before the matching draw code reads
     * it, because drawImage with a null image throws.
     */
    private static Image[] menuImages = new Image[38];
    /**
     * Wrapped lines of the intro text, rebuilt each time the intro page opens from the menu or
     * from the pause panel.
     */
    private static String[] introText = null;
    /**
     * Wrapped lines of the contact page text, rebuilt each time that page opens.
     */
    private static String[] contactText = null;
    /**
     * Message centred under the heading on the loading screen. Its width is measured with
     * font.stringWidth, so a null value throws inside paint's state 6 branch, and the catch there
     * ends that frame's drawing.
     */
    static String warningText;
    /**
     * Index of the first intro line shown; stepIndex keeps it between 0 and introText.length -
     * introLines.
     */
    private int introScroll = 0;
    private int contactScroll = 0;
    /**
     * Number of text lines shown at once on the contact and intro pages: 5, or fewer when the
     * wrapped text is shorter, in which case the scroll range is 0.
     */
    private int contactLines;
    private int introLines;
    /**
     * Car grid cursor: row 0 to 2 and column 0 to 3, each wrapped by wrapPrev and wrapNext.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Car cell index, row * 4 + col, 0 to 11. It is also the LevelData.stats row read when the
     * race starts, so it must name a row that exists in that table.
     */
    private int chooseIndex;
    /**
     * Current widths of the first three stat bars on the car grid, each growing by 3 per frame up
     * to the selected car's value. On the scene page barFillB is reused as the top of the
     * thumbnail list, and barFillC is only reset there.
     */
    private int barFillA;
    private int barFillB;
    private int barFillC;
    /**
     * On the car grid this is the fourth stat bar's width; on the scene page it is the scroll
     * offset of the moving note text, which paint advances by 2 per frame.
     */
    private int sceneScrollX;
    /**
     * Selected scene, 0 to 19, indexing sceneUnlocked and DrawUtil.raceNotes; selectTrack later
     * turns it into a track and a tier.
     */
    private int sceneIndex;
    /**
     * One entry per car, 1 once its tier requirement has been met; it drives the lock icons on the
     * grid and decides whether a car can be chosen.
     */
    static int[] carUnlocked = new int[11];
    /**
     * One entry per scene, 1 when the scene can be chosen; scene 0 is set in the constructor and
     * further scenes are opened by setMenuSubState(12).
     */
    static int[] sceneUnlocked = new int[20];
    /**
     * Title and scrolling note of the selected scene, both split from one DrawUtil.raceNotes entry
     * by loadSceneName.
     */
    private static String sceneName;
    private static String sceneNote;
    /**
     * Running points total drawn at the lower right of the race HUD; only addBonusForType adds to
     * it and nothing in this class resets it.
     */
    private static int bonusTotal = 0;
    /**
     * Tier derived from the chosen scene index by selectTrack. It selects the enemy type column in
     * Enemy.spawnTypes and is compared with stats column 13 and with scene indices when unlocking.
     */
    private static int raceTier;
    /**
     * Track being raced, 0 up to the number of tracks; it indexes Track.trackPieces,
     * Track.trackShapes and Enemy.spawnPatterns, and picks the progress bar offset in drawRace.
     */
    public static int trackIndex = 0;
    /**
     * Whether music should be restarted when the game resumes from state 5; it becomes true
     * whenever the sound level is raised from 0 or sound was on at the splash.
     */
    private boolean musicOn;
    /**
     * Confirmation overlay shown over the pause list before leaving the race for the main menu.
     */
    private MenuOverlay backPrompt = new MenuOverlay();
    public Track track;
    public GameScreen player;
    /**
     * Fixed pool of 10 enemy slots reused through findFreeSlot; a slot whose phase is -1 counts as
     * free.
     */
    private Enemy[] enemies = new Enemy[10];
    /**
     * Pool of 10 effect slots, although drawRace draws only the first three.
     */
    public SpriteEffect[] effects = new SpriteEffect[10];
    /**
     * Effect started at race start. While it is active updateRace returns right after spawning
     * enemies, so the clock, the car and the enemies wait for it to end.
     */
    private SpriteEffect burstEffect;
    /**
     * Counter shared by several screens and reset by every loadStateAssets call: it blinks the car
     * grid cursor and times the car's 20-tick respawn in a race.
     */
    private int tickCounter = 0;
    private int scrollTarget = RaceCanvas.screenWidth;
    /**
     * Ticks counted toward the next drop of timeLeft, which happens once every 36 ticks.
     */
    private int timeTicks;
    /**
     * Whole time units left, starting at 100 for each race; each kind 11 pickup adds 10.
     */
    private int timeLeft = 100;
    /**
     * Hundredths shown after timeLeft, stepping by 3 each tick and wrapping at 100.
     */
    private int timeFraction;
    /**
     * Start delay in ticks, set to 20 at race start; while it is above 0 the finish, delay and car
     * mode logic in updateRace are skipped.
     */
    static int countdown;
    /**
     * Ticks the car waits after a respawn before its mode logic runs again.
     */
    static int delayTicks;
    /**
     * -1 until the finish line is crossed, then 20 ticks counted down to the move to the scene
     * page.
     */
    static int finishCountdown = -1;
    /**
     * Set when the car reaches finishY; it stops the clock and blocks the time-out check.
     */
    static boolean finished;
    /**
     * Set when timeLeft runs out before the finish; the fail picture follows once the car's speed
     * reaches 0.
     */
    static boolean failed;
    /**
     * Race HUD pictures loaded from /statebar; slots 1 to 3 are only ever released by this class.
     */
    private static Image[] hudImages = new Image[10];
    private static Image titleImage;
    /**
     * Full-screen picture drawn for sceneMode 3 or 4, loaded by setSceneMode and released on
     * loading or entering the menu.
     */
    private static Image overlayImage;
    private SplashScreen splashScreen = new SplashScreen();
    /**
     * Stage of the exit dialog: false shows the quit question, true the game channel message. Once
     * set to true it stays true for the rest of the run.
     */
    private static boolean exitConfirmed;
    /**
     * Per-track amount added to the progress bar's travel, set each frame by drawRace from
     * trackIndex.
     */
    private int horizonOffset = 0;
    /**
     * One entry per spawn row of the current track, counting how many of that row's spawn entries
     * have been handled, so each entry spawns at most once per race.
     */
    private static int[] spawnedFlags;
    /**
     * Screen to return to after hideNotify has switched to state 5.
     */
    private int savedState;

    /**
     * Starts on the splash state and starts the game thread; the thread is already running when
     * the fixed screen size and the first scene unlock are written below.
     */
    public RaceCanvas() {
        this.setFullScreenMode(true);
        // Goes through loadStateAssets, which releases the title pictures and sets screenState to
        // 0.
        this.changeState(0);
        System.out.println("<start thread>");
        RaceCanvas.running = true;
        new Thread(this).start();
        // The screen size is fixed here; the drawing code uses it together with many fixed pixel
        // offsets.
        RaceCanvas.screenWidth = 128;
        RaceCanvas.screenHeight = 160;
        // Scene 0 is always open, so the scene page always has at least one choice.
        RaceCanvas.sceneUnlocked[0] = 1;
    }

    /**
     * Switches the top-level screen. Only state 4 is handled here: it starts the ResourceLoader
     * thread and shows the loading screen, while the race itself is built later when updateLogic
     * calls loadStateAssets with the stored stage. Any other state goes straight to
     * loadStateAssets. Exceptions from either path are printed and not rethrown.
     */
    public final void changeState(final int newState) {
        try {
            System.out.println("<change state:" + newState + ">");
            switch (newState) {
                case 4: {
                    // A second request while the loader is still running is ignored, so two loader
                    // threads are never started from here.
                    if (ResourceLoader.loading) {
                        return;
                    }
                    final ResourceLoader loader = new ResourceLoader(this);
                    // stage records which state to build once loading ends; updateLogic passes it
                    // to loadStateAssets.
                    ResourceLoader.stage = newState;
                    // loading is set before the thread starts, so updateLogic cannot read the
                    // loader as finished before it has run.
                    ResourceLoader.loading = true;
                    new Thread(loader).start();
                    // Loads the loading screen background and bar pictures and releases the scene
                    // page and car grid pictures, the overlay and the track previews before the
                    // race pictures are loaded.
                    RaceCanvas.menuImages[17] = DrawUtil.loadImage("/menu/17.png");
                    RaceCanvas.menuImages[19] = DrawUtil.loadImage("/menu/19.png");
                    RaceCanvas.menuImages[20] = DrawUtil.loadImage("/menu/20.png");
                    RaceCanvas.menuImages[23] = null;
                    RaceCanvas.menuImages[24] = null;
                    RaceCanvas.menuImages[25] = null;
                    RaceCanvas.menuImages[21] = null;
                    RaceCanvas.menuImages[26] = null;
                    RaceCanvas.menuImages[27] = null;
                    RaceCanvas.menuImages[28] = null;
                    RaceCanvas.menuImages[35] = null;
                    RaceCanvas.overlayImage = null;
                    for (int i = 0; i < RaceCanvas.racewayImages.length; ++i) {
                        RaceCanvas.racewayImages[i] = null;
                    }
                    // screenState is set directly rather than through loadStateAssets, so the
                    // title pictures are not released here and tickCounter keeps its value.
                    RaceCanvas.screenState = 6;
                    break;
                }
                default:
                    this.loadStateAssets(newState);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters a top-level state and swaps in its pictures. Every call resets tickCounter and,
     * unless entering the title (2), releases title pictures 0 to 3 and 36. State 1 only applies
     * the sound choice and recurses into changeState(2); state 4 builds a fresh race; state 3
     * releases every race picture and loads the main menu. States 0, 5 and 7 change only
     * screenState.
     */
    private void loadStateAssets(final int state) {
        this.tickCounter = 0;
        RaceCanvas.screenState = state;

        if (RaceCanvas.screenState != 2) {
            RaceCanvas.menuImages[0] = null;
            RaceCanvas.menuImages[1] = null;
            RaceCanvas.menuImages[2] = null;
            RaceCanvas.menuImages[3] = null;
            RaceCanvas.menuImages[36] = null;

        }
        switch (RaceCanvas.screenState) {
            case 1: {
                // soundOn holds the choice made on the splash screen.
                if (SplashScreen.soundOn) {
                    this.musicOn = true;
                    // This is the level used when the splash has finished. musicOn makes
                    // the later resume from pause apply it again.
                    Meter.setValue(30);
                    if (this.musicOn) {
                        Meter.play(0, -1);
                    }
                    // This recursive call sets screenState to 2 before returning, so the loop
                    // never runs with state 1.
                    this.changeState(2);
                } else {
                    this.musicOn = false;
                    // With sound off the level is 0 and no play call is made; musicOn stays false,
                    // so resuming from state 5 keeps the game silent.
                    Meter.setValue(0);
                    this.changeState(2);
                }
                // Runs after the recursive call has already loaded the title pictures.
                MenuOverlay.reset();
                break;
            }
            case 2: {
                // Title screen: animation frames 1 to 3, the text strip 0 and picture 36; the main
                // menu pictures 4 and 5 are released.
                RaceCanvas.menuImages[0] = DrawUtil.loadImage("/menu/0.png");
                RaceCanvas.menuImages[1] = DrawUtil.loadImage("/menu/1.png");
                RaceCanvas.menuImages[2] = DrawUtil.loadImage("/menu/2.png");
                RaceCanvas.menuImages[3] = DrawUtil.loadImage("/menu/3.png");
                RaceCanvas.menuImages[36] = DrawUtil.loadImage("/menu/36.png");
                RaceCanvas.menuImages[4] = null;
                RaceCanvas.menuImages[5] = null;
                break;
            }
            case 4: {
                // Race setup. LevelData.load runs first because the stats rows read below come
                // from it.
                LevelData.load();
                SpriteEffect.images[0] = DrawUtil.loadImage("/effects/0.png");
                SpriteEffect.images[1] = DrawUtil.loadImage("/effects/1.png");
                SpriteEffect.images[2] = DrawUtil.loadImage("/effects/2.png");
                RaceCanvas.hudImages[0] = DrawUtil.loadImage("/statebar/0.png");
                RaceCanvas.hudImages[4] = DrawUtil.loadImage("/statebar/4.png");
                RaceCanvas.hudImages[5] = DrawUtil.loadImage("/statebar/5.png");
                RaceCanvas.hudImages[6] = DrawUtil.loadImage("/statebar/6.png");
                RaceCanvas.hudImages[7] = DrawUtil.loadImage("/statebar/7.png");
                RaceCanvas.hudImages[8] = DrawUtil.loadImage("/statebar/8.png");
                RaceCanvas.hudImages[9] = DrawUtil.loadImage("/statebar/9.png");
                // countdown is cleared with the other flags and then set to 20, the number of
                // ticks before the car's mode logic first runs.
                RaceCanvas.countdown = 0;
                RaceCanvas.finishCountdown = -1;
                RaceCanvas.delayTicks = 0;
                RaceCanvas.finished = false;
                RaceCanvas.failed = false;
                RaceCanvas.countdown = 20;
                this.tickCounter = 0;
                this.timeLeft = 100;
                // The track is built before the view and the car, because the car's start position
                // comes from track.start.
                this.track = new Track(this);
                RaceCanvas.screenX = 0;
                // On the fixed 160 px screen this puts the top of the view at world y 20000.
                RaceCanvas.screenY = 20160 - RaceCanvas.screenHeight;
                this.player = new GameScreen(this);
                System.out.println("screenX=" + RaceCanvas.screenX + ",screenY=" + RaceCanvas.screenY);
                // place the chosen car at the track start
                // chooseIndex is the cell picked on the car grid. It indexes the rows of LevelData.stats,
                // so it must stay below the number of those rows.
                final int car = this.chooseIndex;
                final int startX = this.track.start[0];
                final int startY = this.track.start[1];
                // Copies the chosen car's row of LevelData.stats into the player: column 1
                // maxSpeed, 2 tickLimit, 3 turnStep, 4 recoveryTicks, 5 respawnOffset and 6
                // noseLength; columns 9 to 12 feed the car grid bars and 13 the unlock tier.
                player.kind = car;
                player.posX = startX;
                player.posY = startY;
                player.dir = 1;
                player.sideSpeed = 0;
                player.speed = 0;
                player.braking = false;
                player.turnStep = LevelData.stats[car][3];
                player.maxSpeed = LevelData.stats[car][1];
                player.tickLimit = LevelData.stats[car][2];
                player.recoveryTicks = LevelData.stats[car][4];
                player.respawnOffset = LevelData.stats[car][5];
                player.noseLength = LevelData.stats[car][6];
                player.phase = 0;
                // The car's effect sits 1 px right and 3 px below the car; updateRace keeps that
                // same offset every tick.
                player.effect.start(2, startX + 1, startY + 3);
                // All enemy and effect slots are rebuilt, so nothing from a previous race carries
                // over.
                for (int i = 0; i < this.enemies.length; ++i) {
                    this.enemies[i] = new Enemy(this);
                }
                for (int i = 0; i < this.effects.length; ++i) {
                    this.effects[i] = new SpriteEffect();
                }
                this.burstEffect = new SpriteEffect();
                // One zeroed flag per spawn row of this track, so every spawn entry is pending
                // again.
                RaceCanvas.spawnedFlags = new int[Enemy.spawnPatterns[RaceCanvas.trackIndex].length];
                // The start burst begins at once; updateRace holds the race until it ends.
                this.burstEffect.start(1, 0, 0);
                // One of two background effects is picked at random and placed relative to the
                // starting view: type 3 at x + 80 and type 4 at x - 40, both below the view's
                // bottom edge.
                switch (DrawUtil.nextRandom(2)) {
                    case 0: {
                        int slot;
                        if ((slot = findFreeSlot(this.effects)) >= 0) {
                            this.effects[slot].start(3, RaceCanvas.screenX + 80, RaceCanvas.screenY + RaceCanvas.screenHeight + 50);
                        }
                        break;
                    }
                    case 1: {
                        int slot;
                        if ((slot = findFreeSlot(this.effects)) >= 0) {
                            this.effects[slot].start(4, RaceCanvas.screenX - 40, RaceCanvas.screenY + RaceCanvas.screenHeight + 90);
                        }
                        break;
                    }
                }
                // The pause list will open on its first item.
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 3: {
                // Main menu: releases every race picture (track, HUD, effects, title, overlay) and
                // the sound and pause pages, then loads the menu background 4 and the five-row
                // list strip 5.
                Track.trackImages = null;
                LevelData.image = null;
                RaceCanvas.hudImages[0] = null;
                RaceCanvas.hudImages[1] = null;
                RaceCanvas.hudImages[2] = null;
                RaceCanvas.hudImages[3] = null;
                RaceCanvas.hudImages[4] = null;
                RaceCanvas.hudImages[5] = null;
                RaceCanvas.hudImages[6] = null;
                RaceCanvas.hudImages[7] = null;
                RaceCanvas.hudImages[8] = null;
                RaceCanvas.hudImages[9] = null;
                SpriteEffect.images[0] = null;
                SpriteEffect.images[1] = null;
                SpriteEffect.images[2] = null;
                SpriteEffect.images[3] = null;
                SpriteEffect.images[4] = null;
                RaceCanvas.titleImage = null;
                RaceCanvas.overlayImage = null;
                RaceCanvas.menuImages[4] = DrawUtil.loadImage("/menu/4.png");
                RaceCanvas.menuImages[5] = DrawUtil.loadImage("/menu/5.png");
                RaceCanvas.menuImages[6] = null;
                RaceCanvas.menuImages[8] = null;
                RaceCanvas.menuImages[9] = null;
                RaceCanvas.menuImages[10] = null;
                RaceCanvas.menuImages[11] = null;
                RaceCanvas.menuImages[12] = null;
                RaceCanvas.menuImages[13] = null;
                RaceCanvas.menuImages[14] = null;
                RaceCanvas.menuImages[16] = null;
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 6: {
                // Loading bar pictures only; the loading background 17 is left as it is.
                RaceCanvas.menuImages[19] = DrawUtil.loadImage("/menu/19.png");
                RaceCanvas.menuImages[20] = DrawUtil.loadImage("/menu/20.png");
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 7: {
                break;
            }
            case 0: {
                break;
            }
        }
    }

    /**
     * Moves between menu pages. Each case loads the pictures its page draws and releases those of
     * the pages it is entered from; menuSubState is written only after the switch, once the
     * pictures are in place. Pages without a case, such as 13, change only the field.
     */
    private void setMenuSubState(final int state) {
        switch (state) {
            case 0: {
                RaceCanvas.menuImages[4] = DrawUtil.loadImage("/menu/4.png");
                RaceCanvas.menuImages[5] = DrawUtil.loadImage("/menu/5.png");
                RaceCanvas.menuImages[6] = null;
                RaceCanvas.menuImages[8] = null;
                RaceCanvas.menuImages[9] = null;
                RaceCanvas.menuImages[10] = null;
                RaceCanvas.menuImages[11] = null;
                RaceCanvas.menuImages[12] = null;
                RaceCanvas.menuImages[17] = null;
                RaceCanvas.menuImages[28] = null;
                RaceCanvas.menuImages[29] = null;
                RaceCanvas.menuImages[30] = null;
                RaceCanvas.menuImages[31] = null;
                RaceCanvas.menuImages[33] = null;
                RaceCanvas.menuImages[34] = null;
                // scrollTarget goes back to the screen width; moving through the main list sets it
                // to 0.
                this.scrollTarget = RaceCanvas.screenWidth;
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 3: {
                RaceCanvas.menuImages[4] = null;
                // Sound page: frame 6, panels 8 and 9, level icons 10 and 11, label 12 and the
                // soft key strip 28; the menu background 4 is released.
                RaceCanvas.menuImages[6] = DrawUtil.loadImage("/menu/6.png");
                RaceCanvas.menuImages[8] = DrawUtil.loadImage("/menu/8.png");
                RaceCanvas.menuImages[9] = DrawUtil.loadImage("/menu/9.png");
                RaceCanvas.menuImages[10] = DrawUtil.loadImage("/menu/10.png");
                RaceCanvas.menuImages[11] = DrawUtil.loadImage("/menu/11.png");
                RaceCanvas.menuImages[12] = DrawUtil.loadImage("/menu/12.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 4: {
                RaceCanvas.menuImages[4] = null;
                RaceCanvas.menuImages[6] = DrawUtil.loadImage("/menu/6.png");
                RaceCanvas.menuImages[8] = DrawUtil.loadImage("/menu/8.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                this.introScroll = 0;
                RaceCanvas.introText = null;
                // Wrapped to 124 px with the small font, so the number of lines depends on that
                // width and on the font.
                RaceCanvas.introText = DrawUtil.wrapText("本作品是一款体育类的赛车游戏。在游戏过程中玩家可以通过不断的比赛获得名次并开启所有赛道，同时还会获得各种跑车，每种赛车都有不同的性能比赛将在5座繁华的都市和赛道中循环进行。游戏内容紧张刺激，操作方式简单上手，音乐节奏劲爆十足。体验速度与激情的碰撞，是年轻朋友们的最爱。操作说明：确定：数字5或确认键。方向：2、4、6、8、或方向键选择游戏菜单中选项。游戏过程中赛车自动加速，按数字键4、6或方向键左、右控制车的方向，数字键8或确认键减速。右软键：游戏菜单/返回，左软键确定。", RaceCanvas.font, 124, '\n');
                // Shows up to 5 lines; a shorter text shows all its lines and leaves no room to
                // scroll.
                this.introLines = 5;
                if (this.introLines > RaceCanvas.introText.length) {
                    this.introLines = RaceCanvas.introText.length;
                }
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 5: {
                RaceCanvas.menuImages[4] = null;
                RaceCanvas.menuImages[6] = DrawUtil.loadImage("/menu/6.png");
                RaceCanvas.menuImages[8] = DrawUtil.loadImage("/menu/8.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                // The text contains '\n' breaks, the same character passed to wrapText, and is
                // wrapped at 120 px.
                RaceCanvas.contactText = DrawUtil.wrapText("示例游戏工作室\n网址：games.example\n客服电话：000-00000000\n客服邮箱：support@games.example", RaceCanvas.font, 120, '\n');
                this.contactLines = 5;
                if (this.contactLines > RaceCanvas.contactText.length) {
                    this.contactLines = RaceCanvas.contactText.length;
                }
                RaceCanvas.menuIndex = 0;
                break;
            }
            case 6: {
                // Exit dialog picture, read by drawExitDialog as slot 37.
                RaceCanvas.menuImages[37] = DrawUtil.loadImage("/menu/37.png");
                break;
            }
            case 11: {
                RaceCanvas.menuImages[4] = null;
                RaceCanvas.menuImages[5] = null;
                // Car grid: loads the background, panels, bar strip, lock and cursor pictures and
                // releases the scene page pictures, since Back on the scene page returns here.
                RaceCanvas.menuImages[17] = DrawUtil.loadImage("/menu/17.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                RaceCanvas.menuImages[29] = DrawUtil.loadImage("/menu/29.png");
                RaceCanvas.menuImages[30] = DrawUtil.loadImage("/menu/30.png");
                RaceCanvas.menuImages[31] = DrawUtil.loadImage("/menu/31.png");
                RaceCanvas.menuImages[33] = DrawUtil.loadImage("/menu/33.png");
                RaceCanvas.menuImages[34] = DrawUtil.loadImage("/menu/34.png");
                RaceCanvas.menuImages[23] = null;
                RaceCanvas.menuImages[24] = null;
                RaceCanvas.menuImages[25] = null;
                RaceCanvas.menuImages[21] = null;
                RaceCanvas.menuImages[26] = null;
                RaceCanvas.menuImages[27] = null;
                RaceCanvas.menuImages[35] = null;
                for (int i = 0; i < RaceCanvas.racewayImages.length; ++i) {
                    RaceCanvas.racewayImages[i] = null;
                }
                // Selection, stat bars and cursor start on cell 0 each time the grid opens.
                this.chooseIndex = 0;
                this.barFillA = 0;
                this.barFillB = 0;
                this.barFillC = 0;
                this.sceneScrollX = 0;
                RaceCanvas.menuIndex = 0;
                this.cursorCol = 0;
                this.cursorRow = 0;
                // A car unlocks when its required tier (column 13) is no higher than the current
                // raceTier. Entries are set and never cleared, so unlocks last for the session.
                for (int i = 0; i < RaceCanvas.carUnlocked.length; ++i) {
                    if (LevelData.stats[i][13] <= RaceCanvas.raceTier) {
                        RaceCanvas.carUnlocked[i] = 1;
                    }
                }
                break;
            }
            case 12: {
                RaceCanvas.menuImages[4] = null;
                RaceCanvas.menuImages[5] = null;
                RaceCanvas.menuImages[29] = null;
                RaceCanvas.menuImages[30] = null;
                RaceCanvas.menuImages[31] = null;
                RaceCanvas.menuImages[33] = null;
                RaceCanvas.menuImages[34] = null;
                RaceCanvas.menuImages[17] = DrawUtil.loadImage("/menu/17.png");
                // Scene page: loads the background, thumbnail strip 23, title strip 24, locks 21
                // and 25, frames 26 and 27, soft key strip 28 and blink image 35, and releases the
                // car grid pictures.
                RaceCanvas.menuImages[23] = DrawUtil.loadImage("/menu/23.png");
                RaceCanvas.menuImages[24] = DrawUtil.loadImage("/menu/24.png");
                RaceCanvas.menuImages[25] = DrawUtil.loadImage("/menu/25.png");
                RaceCanvas.menuImages[21] = DrawUtil.loadImage("/menu/21.png");
                RaceCanvas.menuImages[26] = DrawUtil.loadImage("/menu/26.png");
                RaceCanvas.menuImages[27] = DrawUtil.loadImage("/menu/27.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                RaceCanvas.menuImages[35] = DrawUtil.loadImage("/menu/35.png");
                this.sceneIndex = 0;
                this.barFillA = 0;
                this.barFillB = 0;
                this.barFillC = 0;
                this.sceneScrollX = 0;
                RaceCanvas.menuIndex = 0;
                for (int i = 0; i < RaceCanvas.sceneUnlocked.length; ++i) {
                    // Scenes up to trackIndex + raceTier * Track.tracks.length open; with 5
                    // tracks, trackIndex 2 and raceTier 1 this opens scenes 0 to 7. Entries are
                    // only ever set, so earlier unlocks remain.
                    if (i <= RaceCanvas.trackIndex + RaceCanvas.raceTier * Track.tracks.length) {
                        RaceCanvas.sceneUnlocked[i] = 1;
                    }
                }
                // Only empty preview slots are loaded, so previews already present are kept.
                for (int i = 0; i < RaceCanvas.racewayImages.length; ++i) {
                    if (RaceCanvas.racewayImages[i] == null) {
                        RaceCanvas.racewayImages[i] = DrawUtil.loadImage("/raceway/" + i + ".png");
                    }
                }
                // Text for scene 0, matching the sceneIndex of 0 set above.
                loadSceneName(0);
                break;
            }
        }
        RaceCanvas.menuSubState = state;
    }

    /**
     * Changes the race overlay and swaps pictures: 4 (fail) releases all race pictures and loads
     * its full-screen picture, 3 (end) loads its picture, 2 (pause) loads the pause list and drops
     * some effect and menu pictures, and 0 (driving) releases the pause list and reloads effect 1.
     * sceneMode is written after the swap.
     */
    private void setSceneMode(final int mode) {
        switch (mode) {
            case 4: {
                Track.trackImages = null;
                LevelData.image = null;
                RaceCanvas.hudImages[0] = null;
                RaceCanvas.hudImages[1] = null;
                RaceCanvas.hudImages[2] = null;
                RaceCanvas.hudImages[3] = null;
                RaceCanvas.hudImages[4] = null;
                RaceCanvas.hudImages[5] = null;
                RaceCanvas.hudImages[6] = null;
                RaceCanvas.hudImages[7] = null;
                RaceCanvas.hudImages[8] = null;
                RaceCanvas.hudImages[9] = null;
                SpriteEffect.images[0] = null;
                SpriteEffect.images[1] = null;
                SpriteEffect.images[2] = null;
                SpriteEffect.images[3] = null;
                SpriteEffect.images[4] = null;
                // The race pictures are gone at this point, so a retry from the fail picture goes
                // through changeState(4), which loads them again.
                RaceCanvas.overlayImage = DrawUtil.loadImage("/others/1.png");
                break;
            }
            case 3: {
                RaceCanvas.overlayImage = DrawUtil.loadImage("/others/0.png");
                break;
            }
            // Pause list pictures 13, 14 and 16 are loaded; effect pictures 1, 3 and 4 are dropped
            // while paused.
            case 2: {
                SpriteEffect.images[1] = null;
                SpriteEffect.images[3] = null;
                SpriteEffect.images[4] = null;
                RaceCanvas.menuImages[5] = null;
                RaceCanvas.menuImages[6] = null;
                RaceCanvas.menuImages[8] = null;
                RaceCanvas.menuImages[9] = null;
                RaceCanvas.menuImages[10] = null;
                RaceCanvas.menuImages[11] = null;
                RaceCanvas.menuImages[12] = null;
                RaceCanvas.menuImages[13] = DrawUtil.loadImage("/menu/13.png");
                RaceCanvas.menuImages[14] = DrawUtil.loadImage("/menu/14.png");
                RaceCanvas.menuImages[16] = DrawUtil.loadImage("/menu/16.png");
                break;
            }
            case 0: {
                RaceCanvas.menuImages[13] = null;
                RaceCanvas.menuImages[14] = null;
                RaceCanvas.menuImages[16] = null;
                // Effect 1 is reloaded because pausing released it; effect 0 is handled by
                // setPanelState(0).
                SpriteEffect.images[1] = DrawUtil.loadImage("/effects/1.png");
                break;
            }
        }
        RaceCanvas.sceneMode = mode;
    }

    /**
     * Changes the pause page. Pages 3 and 4 release the track, HUD and effect 0 pictures and the
     * pause list to make room for the sound or intro pictures; page 0 reloads them together with
     * the pause list, so the race is only resumed from page 0.
     */
    private void setPanelState(final int state) {
        switch (state) {
            case 0: {
                RaceCanvas.menuImages[5] = null;
                RaceCanvas.menuImages[6] = null;
                RaceCanvas.menuImages[8] = null;
                RaceCanvas.menuImages[9] = null;
                RaceCanvas.menuImages[10] = null;
                RaceCanvas.menuImages[11] = null;
                RaceCanvas.menuImages[12] = null;
                RaceCanvas.menuImages[28] = null;
                // LevelData.load and Track.release are called each time page 0 opens, including
                // the first entry from driving.
                LevelData.load();
                Track.release();
                RaceCanvas.hudImages[0] = DrawUtil.loadImage("/statebar/0.png");
                RaceCanvas.hudImages[4] = DrawUtil.loadImage("/statebar/4.png");
                RaceCanvas.hudImages[5] = DrawUtil.loadImage("/statebar/5.png");
                RaceCanvas.hudImages[6] = DrawUtil.loadImage("/statebar/6.png");
                RaceCanvas.hudImages[7] = DrawUtil.loadImage("/statebar/7.png");
                RaceCanvas.hudImages[8] = DrawUtil.loadImage("/statebar/8.png");
                RaceCanvas.hudImages[9] = DrawUtil.loadImage("/statebar/9.png");
                SpriteEffect.images[0] = DrawUtil.loadImage("/effects/0.png");
                RaceCanvas.menuImages[13] = DrawUtil.loadImage("/menu/13.png");
                RaceCanvas.menuImages[14] = DrawUtil.loadImage("/menu/14.png");
                RaceCanvas.menuImages[16] = DrawUtil.loadImage("/menu/16.png");
                break;
            }
            case 3: {
                RaceCanvas.menuImages[13] = null;
                RaceCanvas.menuImages[14] = null;
                RaceCanvas.menuImages[16] = null;
                Track.trackImages = null;
                LevelData.image = null;
                RaceCanvas.hudImages[0] = null;
                RaceCanvas.hudImages[1] = null;
                RaceCanvas.hudImages[2] = null;
                RaceCanvas.hudImages[3] = null;
                RaceCanvas.hudImages[4] = null;
                RaceCanvas.hudImages[5] = null;
                RaceCanvas.hudImages[6] = null;
                RaceCanvas.hudImages[7] = null;
                RaceCanvas.hudImages[8] = null;
                RaceCanvas.hudImages[9] = null;
                SpriteEffect.images[0] = null;
                RaceCanvas.menuImages[5] = DrawUtil.loadImage("/menu/5.png");
                RaceCanvas.menuImages[6] = DrawUtil.loadImage("/menu/6.png");
                RaceCanvas.menuImages[8] = DrawUtil.loadImage("/menu/8.png");
                RaceCanvas.menuImages[9] = DrawUtil.loadImage("/menu/9.png");
                RaceCanvas.menuImages[10] = DrawUtil.loadImage("/menu/10.png");
                RaceCanvas.menuImages[11] = DrawUtil.loadImage("/menu/11.png");
                RaceCanvas.menuImages[12] = DrawUtil.loadImage("/menu/12.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                break;
            }
            case 4: {
                RaceCanvas.menuImages[13] = null;
                RaceCanvas.menuImages[14] = null;
                RaceCanvas.menuImages[16] = null;
                Track.trackImages = null;
                LevelData.image = null;
                RaceCanvas.hudImages[0] = null;
                RaceCanvas.hudImages[1] = null;
                RaceCanvas.hudImages[2] = null;
                RaceCanvas.hudImages[3] = null;
                RaceCanvas.hudImages[4] = null;
                RaceCanvas.hudImages[5] = null;
                RaceCanvas.hudImages[6] = null;
                RaceCanvas.hudImages[7] = null;
                RaceCanvas.hudImages[8] = null;
                RaceCanvas.hudImages[9] = null;
                SpriteEffect.images[0] = null;
                RaceCanvas.menuImages[5] = DrawUtil.loadImage("/menu/5.png");
                RaceCanvas.menuImages[6] = DrawUtil.loadImage("/menu/6.png");
                RaceCanvas.menuImages[8] = DrawUtil.loadImage("/menu/8.png");
                RaceCanvas.menuImages[28] = DrawUtil.loadImage("/menu/28.png");
                this.introScroll = 0;
                RaceCanvas.introText = null;
                // Same intro text and window as the menu's intro page, wrapped again here.
                RaceCanvas.introText = DrawUtil.wrapText("本作品是一款体育类的赛车游戏。在游戏过程中玩家可以通过不断的比赛获得名次并开启所有赛道，同时还会获得各种跑车，每种赛车都有不同的性能比赛将在5座繁华的都市和赛道中循环进行。游戏内容紧张刺激，操作方式简单上手，音乐节奏劲爆十足。体验速度与激情的碰撞，是年轻朋友们的最爱。操作说明：确定：数字5或确认键。方向：2、4、6、8、或方向键选择游戏菜单中选项。游戏过程中赛车自动加速，按数字键4、6或方向键左、右控制车的方向，数字键8或确认键减速。右软键：游戏菜单/返回，左软键确定。", RaceCanvas.font, 124, '\n');
                this.introLines = 5;
                if (this.introLines > RaceCanvas.introText.length) {
                    this.introLines = RaceCanvas.introText.length;
                }
                RaceCanvas.menuIndex = 0;
                break;
            }
        }
        RaceCanvas.panelState = state;
    }

    /**
     * Drops all key state. Used on hide and when the title accepts a press, so neither a pending
     * press nor a held key carries over to the next screen.
     */
    private static void clearKeys() {
        RaceCanvas.pressedKeys = 0;
        RaceCanvas.heldKeys = 0;
        RaceCanvas.keyAccum = 0;
    }

    /**
     * True only when the latest press equals flag exactly, and the press is then cleared, so one
     * press satisfies at most one call. Chains such as consumePress(1) || consumePress(4) accept
     * either key; a press that no check matches stays pending until the next press, release or
     * clearKeys.
     */
    public static boolean consumePress(final int flag) {
        if (RaceCanvas.pressedKeys == flag) {
            RaceCanvas.pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Tests a heldKeys bit without clearing it, so steering and braking last as long as the key is
     * down.
     */
    public static boolean isHeld(final int flag) {
        return (RaceCanvas.heldKeys & flag) != 0;
    }

    /**
     * True while a press is pending, whatever key it was; used by screens that continue on any
     * key.
     */
    private static boolean hasPendingPress() {
        return RaceCanvas.pressedKeys != 0;
    }

    /**
     * Called on the UI thread. An unmapped key maps to 0, which clears any pending press and adds
     * nothing to the masks.
     */
    @Override
    protected final void keyPressed(final int keyCode) {
        try {
            final int flag;
            RaceCanvas.pressedKeys = (flag = this.mapKeyCode(keyCode));
            keyAccum |= flag;
            RaceCanvas.heldKeys |= flag;
        } catch (Exception e) {
            System.out.println("ex  = " + e);
        }
    }

    /**
     * Clears the key's held bit and any pending press, so a press only counts if the game thread
     * reads it before the key is released.
     */
    @Override
    protected final void keyReleased(final int keyCode) {
        try {
            final int flag = this.mapKeyCode(keyCode);
            RaceCanvas.heldKeys &= ~flag;
            RaceCanvas.pressedKeys = 0;
        } catch (Exception ex) {
        }
    }

    // maps a key code to its bit flag; number keys take priority over game actions
    private int mapKeyCode(final int keyCode) {
        // -6 and -7 are taken as the left and right soft keys.
        if (keyCode == Canvas.KEY_NUM5) {
            // Flags: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 the zero key, 64 to 2048 the other
            // number keys and the star and pound keys, and 4096 and 8192 the left and right soft
            // keys.
            return 16;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            return 32;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 64;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 128;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 256;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 512;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 1024;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 2048;
        }
        // Keys not matched above fall back to the device's game actions, which give the same flags
        // as keys 2, 8, 4, 6 and 5, so either set of keys drives the menus and the car.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Per-tick logic run after input handling: it cycles the title animation, runs the splash
     * reset, drives the race while sceneMode is 0, and in the loading state advances the bar and
     * builds the stored stage once the loader is done. The other states need nothing per tick.
     */
    private void updateLogic() {
        switch (RaceCanvas.screenState) {
            case 1: {
                break;
            }
            case 2: {
                // Counts 0 to 29 and wraps to 0; paint picks one of three frames for each 10
                // ticks.
                if (++RaceCanvas.splashTicks >= 30) {
                    RaceCanvas.splashTicks = 0;
                    break;
                }
                break;
            }
            case 0: {
                // SplashScreen.reset runs on every tick while state 0 is active.
                SplashScreen.reset();
                break;
            }
            case 5: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                switch (RaceCanvas.sceneMode) {
                    case 0: {
                        this.updateRace();
                        break;
                    }
                }
                break;
            }
            case 6: {
                try {
                    System.gc();
                    // While the loader is busy the step stays at 10; once it is done the step
                    // grows by 2 each tick, so the bar fills faster toward the end.
                    RaceCanvas.loadProgress += RaceCanvas.loadStep;
                    if (!ResourceLoader.loading) {
                        RaceCanvas.loadStep += 2;
                    }
                    // At 200 the bar is full. If the loader is still busy, the step is taken back
                    // again, holding the bar at 200 minus loadStep (190 with step 10) until
                    // loading finishes.
                    if (RaceCanvas.loadProgress >= 200) {
                        RaceCanvas.loadProgress = 200;
                        if (!ResourceLoader.loading) {
                            // One last synchronous paint shows the full bar, followed by a 500 ms
                            // pause before the stage is built on this thread.
                            this.repaint();
                            this.serviceRepaints();
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            try {
                                // Builds the stored stage; a failure is printed and the bar values
                                // are still reset below.
                                this.loadStateAssets(ResourceLoader.stage);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            RaceCanvas.loadProgress = 0;
                            RaceCanvas.loadStep = 10;
                        } else {
                            RaceCanvas.loadProgress -= RaceCanvas.loadStep;
                        }
                    }
                    System.gc();
                    break;
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Draws the current screen from the static state, on the UI thread when run() calls repaint
     * and serviceRepaints. Each branch reads the pictures its state setter loaded; states 1 and 4
     * in sceneMode 1 or 5 draw nothing.
     */
    @Override
    protected final void paint(final Graphics g) {
        g.setFont(RaceCanvas.font);
        switch (RaceCanvas.screenState) {
            case 1: {
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                // splashTicks 0 to 9, 10 to 19 and 20 to 29 pick frames 1, 2 and 3, each centred
                // on the screen.
                if (RaceCanvas.splashTicks < 10) {
                    g.drawImage(RaceCanvas.menuImages[1], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if (RaceCanvas.splashTicks >= 10 && RaceCanvas.splashTicks < 20) {
                    g.drawImage(RaceCanvas.menuImages[2], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if (RaceCanvas.splashTicks >= 20 && RaceCanvas.splashTicks < 30) {
                    g.drawImage(RaceCanvas.menuImages[3], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The text sits two image heights above the bottom edge.
                g.drawImage(RaceCanvas.menuImages[0], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight - (RaceCanvas.menuImages[0].getHeight() << 1), Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 0: {
                SplashScreen.draw(g);
                break;
            }
            case 5: {
                // Hidden state: a black screen with one line of text; any press resumes from
                // run().
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.setColor(16777215);
                g.drawString("按任意键回到游戏", RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.setColor(16777215);
                // Skip screen: a label at the lower right; the right soft key goes to the title.
                g.drawString("跳过", RaceCanvas.screenWidth - 3, RaceCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 3: {
                this.drawMenuScreen(g);
                break;
            }
            case 4: {
                g.setFont(RaceCanvas.font);
                switch (RaceCanvas.sceneMode) {
                    case 0: {
                        // The loading pictures 17, 19 and 20 are released on every race frame.
                        RaceCanvas.menuImages[17] = null;
                        RaceCanvas.menuImages[19] = null;
                        RaceCanvas.menuImages[20] = null;
                        this.drawRace(g);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        this.drawPauseMenu(g);
                        break;
                    }
                    case 3: {
                        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                        g.drawImage(RaceCanvas.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4: {
                        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                        g.drawImage(RaceCanvas.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                break;
            }
            case 6: {
                try {
                    g.setFont(RaceCanvas.font);
                    g.setColor(0);
                    g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.drawImage(RaceCanvas.menuImages[17], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // Bar frame centred horizontally, 50 px above the bottom; the fill is drawn 4
                    // px right of and 5 px below its top-left corner.
                    final int barX = (RaceCanvas.screenWidth - RaceCanvas.menuImages[19].getWidth()) / 2;
                    final int barY = RaceCanvas.screenHeight - 50;
                    g.drawImage(RaceCanvas.menuImages[19], barX, barY, Graphics.TOP | Graphics.LEFT);
                    DrawUtil.drawOutlinedText(g, "温馨提示", 0, 16764712, (RaceCanvas.screenWidth - RaceCanvas.font.stringWidth("温馨提示")) / 2, RaceCanvas.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
                    DrawUtil.drawOutlinedText(g, RaceCanvas.warningText, 0, 16764712, (RaceCanvas.screenWidth - RaceCanvas.font.stringWidth(RaceCanvas.warningText)) / 2, RaceCanvas.screenHeight / 3 + 5, Graphics.TOP | Graphics.LEFT);
                    // The fill is loadProgress / 200 of image 20's width, e.g. 95 px of a 100 px
                    // image at 190.
                    DrawUtil.drawRegionClip(g, 0, 0, RaceCanvas.loadProgress * RaceCanvas.menuImages[20].getWidth() / 200, RaceCanvas.menuImages[20].getHeight(), barX + 4, barY + 5, 0, RaceCanvas.menuImages[20]);
                    // blinkTick advances once per drawn frame on several screens and drives
                    // DrawUtil's blinking.
                    ++DrawUtil.blinkTick;
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Draws the menu page chosen by menuSubState. The sound, intro and contact pages share one
     * layout: frame 6, a title row cut from the five-row strip 5, the Back label from strip 28 and
     * panel 8. The car and scene pages draw inside try blocks whose counter n is printed on
     * failure to show how far drawing got.
     */
    private void drawMenuScreen(final Graphics g) {
        switch (RaceCanvas.menuSubState) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[4], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                for (int i = 0; i < 5; ++i) {
                    if (RaceCanvas.menuIndex == i) {
                        // Image 5 holds five rows, one per main item; only the row for menuIndex
                        // is drawn, 8 px above centre. With a 100 px tall image, item 2 takes
                        // source rows 40 to 59.
                        DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[5].getHeight() / 5 * i, RaceCanvas.menuImages[5].getWidth(), RaceCanvas.menuImages[5].getHeight() / 5, (RaceCanvas.screenWidth - RaceCanvas.menuImages[5].getWidth()) / 2, (RaceCanvas.screenHeight >> 1) - 8, 0, RaceCanvas.menuImages[5]);
                    }
                }
                break;
            }
            case 3: {
                g.setColor(0);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[6], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // Title row 2 of image 5: h / 5 << 1 is 2 * (h / 5), because / binds tighter than
                // <<.
                DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[5].getHeight() / 5 << 1, RaceCanvas.menuImages[5].getWidth(), RaceCanvas.menuImages[5].getHeight() / 5, (RaceCanvas.screenWidth - RaceCanvas.menuImages[5].getWidth()) / 2, 2, 0, RaceCanvas.menuImages[5]);
                // The 32 px wide piece at x 96 of strip 28 is drawn 40 px from the right edge and
                // 22 px from the bottom.
                DrawUtil.drawRegionClip(g, 96, 0, 32, RaceCanvas.menuImages[28].getHeight(), RaceCanvas.screenWidth - 40, RaceCanvas.screenHeight - 22, 0, RaceCanvas.menuImages[28]);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[8], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(RaceCanvas.menuImages[9], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(RaceCanvas.menuImages[12], (RaceCanvas.screenWidth - RaceCanvas.menuImages[9].getWidth()) / 2 - 2, (RaceCanvas.screenHeight >> 1) + 10, Graphics.TOP | Graphics.LEFT);
                int icons = 0;
                final int iconStep = RaceCanvas.menuImages[11].getWidth() + 12;
                // Only levels 0, 30, 60 and 90 map to 0 to 3 icons; any other value draws none.
                switch (Meter.value) {
                    case 0: {
                        icons = 0;
                        break;
                    }
                    case 30: {
                        icons = 1;
                        break;
                    }
                    case 60: {
                        icons = 2;
                        break;
                    }
                    case 90: {
                        icons = 3;
                        break;
                    }
                }
                // Icons go at x = 21 + i * (icon width + 12) and the marker 24 px right of the
                // last one; with an 8 px icon at level 60, icons sit at 21 and 41 and the marker
                // at 65.
                for (int i = 0; i < icons; ++i) {
                    g.drawImage(RaceCanvas.menuImages[11], 21 + i * iconStep, 96, Graphics.TOP | Graphics.LEFT);
                }
                if (icons > 0) {
                    g.drawImage(RaceCanvas.menuImages[10], 45 + (icons - 1) * iconStep, 83, Graphics.TOP | Graphics.LEFT);
                }
                ++DrawUtil.blinkTick;
                break;
            }
            case 4: {
                g.setColor(0);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[6], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[5].getHeight() / 5 << 1, RaceCanvas.menuImages[5].getWidth(), RaceCanvas.menuImages[5].getHeight() / 5, (RaceCanvas.screenWidth - RaceCanvas.menuImages[5].getWidth()) / 2, 2, 0, RaceCanvas.menuImages[5]);
                DrawUtil.drawRegionClip(g, 96, 0, 32, RaceCanvas.menuImages[28].getHeight(), RaceCanvas.screenWidth - 40, RaceCanvas.screenHeight - 22, 0, RaceCanvas.menuImages[28]);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[8], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                ++DrawUtil.blinkTick;
                g.setColor(-1);
                // Lines introScroll to introScroll + introLines - 1 are drawn from y 35, one font
                // height apart; stepIndex keeps that range inside the array.
                for (int i = 0; i < this.introLines; ++i) {
                    g.drawString(RaceCanvas.introText[i + this.introScroll], 7, 35 + i * RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 5: {
                g.setColor(0);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[6], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // Title row 3 of image 5 on the contact page.
                DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[5].getHeight() / 5 * 3, RaceCanvas.menuImages[5].getWidth(), RaceCanvas.menuImages[5].getHeight() / 5, (RaceCanvas.screenWidth - RaceCanvas.menuImages[5].getWidth()) / 2, 2, 0, RaceCanvas.menuImages[5]);
                DrawUtil.drawRegionClip(g, 96, 0, 32, RaceCanvas.menuImages[28].getHeight(), RaceCanvas.screenWidth - 40, RaceCanvas.screenHeight - 22, 0, RaceCanvas.menuImages[28]);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[8], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                ++DrawUtil.blinkTick;
                g.setColor(-1);
                // Same window as the intro page, over contactText with contactScroll.
                for (int i = 0; i < this.contactLines; ++i) {
                    g.drawString(RaceCanvas.contactText[i + this.contactScroll], 7, 35 + i * RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 6: {
                drawExitDialog(g);
                break;
            }
            case 11: {
                g.setColor(0);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                int n = 0;
                try {
                    g.drawImage(RaceCanvas.menuImages[17], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    ++DrawUtil.blinkTick;
                    n = 1;
                    // Stat panel origin: image 30's centred position moved 6 px right and 4 px
                    // down. The bars are placed from it, while image 30 itself is drawn centred 41
                    // px above mid-screen.
                    final int panelX = (RaceCanvas.screenWidth - RaceCanvas.menuImages[30].getWidth()) / 2 + 6;
                    final int panelY = (RaceCanvas.screenHeight - RaceCanvas.menuImages[30].getHeight()) / 2 + 4;
                    g.drawImage(RaceCanvas.menuImages[29], 6, 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(RaceCanvas.menuImages[30], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight / 2 - 41, Graphics.HCENTER | Graphics.VCENTER);
                    n = 2;
                    for (int i = 0; i < RaceCanvas.carUnlocked.length; ++i) {
                        if (RaceCanvas.carUnlocked[i] == 0) {
                            // The grid has 4 columns of 26 px. Index 5, for example, falls in
                            // column 1 and row 1, at (41, 34). A lock is drawn on each car that
                            // is not unlocked.
                            g.drawImage(RaceCanvas.menuImages[33], i % 4 * 26 + 15, i / 4 * 26 + 8, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // tickCounter cycles 0 to 10 and the cursor shows while it is below 6, so it
                    // is visible 6 frames out of every 11.
                    ++this.tickCounter;
                    if (this.tickCounter > 10) {
                        this.tickCounter = 0;
                    }
                    if (this.tickCounter < 6) {
                        g.setColor(16773120);
                        // The cursor sits 5 px above the lock icons of the same cell.
                        g.drawImage(RaceCanvas.menuImages[34], this.cursorCol * 26 + 15, this.cursorRow * 26 + 3, Graphics.TOP | Graphics.LEFT);
                    }
                    n = 3;
                    // Cells 11 and 12 of the 3x4 grid have no car, so no bars are drawn for
                    // them.
                    if (this.chooseIndex < 11) {
                        // grow each stat bar towards the selected car's value
                        this.barFillA += 3;
                        if (this.barFillA >= LevelData.stats[this.chooseIndex][9]) {
                            this.barFillA = LevelData.stats[this.chooseIndex][9];
                        }
                        this.barFillB += 3;
                        if (this.barFillB >= LevelData.stats[this.chooseIndex][10]) {
                            this.barFillB = LevelData.stats[this.chooseIndex][10];
                        }
                        this.barFillC += 3;
                        if (this.barFillC >= LevelData.stats[this.chooseIndex][11]) {
                            this.barFillC = LevelData.stats[this.chooseIndex][11];
                        }
                        this.sceneScrollX += 3;
                        if (this.sceneScrollX >= LevelData.stats[this.chooseIndex][12]) {
                            this.sceneScrollX = LevelData.stats[this.chooseIndex][12];
                        }
                        n = 0;
                        // Image 31 holds four bar rows; each bar shows the first barFill pixels of
                        // its row, stacked 13 px apart from panelY + 36.
                        DrawUtil.drawRegionClip(g, 0, 0, this.barFillA, RaceCanvas.menuImages[31].getHeight() / 4, panelX + 36, panelY + 36, 0, RaceCanvas.menuImages[31]);
                        DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[31].getHeight() / 4, this.barFillB, RaceCanvas.menuImages[31].getHeight() / 4, panelX + 36, panelY + 49, 0, RaceCanvas.menuImages[31]);
                        DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[31].getHeight() / 4 << 1, this.barFillC, RaceCanvas.menuImages[31].getHeight() / 4, panelX + 36, panelY + 62, 0, RaceCanvas.menuImages[31]);
                        DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[31].getHeight() / 4 * 3, this.sceneScrollX, RaceCanvas.menuImages[31].getHeight() / 4, panelX + 36, panelY + 75, 0, RaceCanvas.menuImages[31]);
                    }
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.drawImage(RaceCanvas.menuImages[28], 0, RaceCanvas.screenHeight - RaceCanvas.menuImages[28].getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                } catch (Exception ex) {
                    System.out.println("debug=" + n);
                    ex.printStackTrace();
                    break;
                }
            }
            case 12: {
                int n = 0;
                try {
                    g.setColor(0);
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.drawImage(RaceCanvas.menuImages[17], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    n = 1;
                    g.drawImage(RaceCanvas.menuImages[26], (RaceCanvas.screenWidth - RaceCanvas.menuImages[26].getWidth()) / 2, RaceCanvas.screenHeight - RaceCanvas.menuImages[26].getHeight() - 20, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(RaceCanvas.menuImages[27], (RaceCanvas.screenWidth >> 1) + 15, 5, Graphics.TOP | Graphics.LEFT);
                    n = 2;
                    // Large preview for the selected scene; 20 scenes share 5 previews, so scenes
                    // 2, 7, 12 and 17 show the same picture.
                    g.drawImage(RaceCanvas.racewayImages[this.sceneIndex % 5], 10, 12, Graphics.TOP | Graphics.LEFT);
                    // Image 24 holds 5 title frames side by side; the frame's source x is
                    // (sceneIndex % 5) * width / 5, e.g. 80 for scene 7 in a 200 px image.
                    DrawUtil.drawRegionClip(g, this.sceneIndex % 5 * RaceCanvas.menuImages[24].getWidth() / 5, 0, RaceCanvas.menuImages[24].getWidth() / 5, RaceCanvas.menuImages[24].getHeight(), 80, 6, 0, RaceCanvas.menuImages[24]);
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    if (DrawUtil.isBlinkVisible(4)) {
                        g.drawImage(RaceCanvas.menuImages[35], 80, 5, Graphics.TOP | Graphics.LEFT);
                    }
                    n = 3;
                    // Two thumbnails show scenes barFillB + 1 and barFillB + 2, 22 px apart from y
                    // 36, each with a lock when not unlocked. barFillB is kept at 17 or less, so
                    // the index stays below the 20 entries of sceneUnlocked.
                    for (int i = 0; i < 2; ++i) {
                        DrawUtil.drawRegionClip(g, (this.barFillB + i + 1) % 5 * RaceCanvas.menuImages[23].getWidth() / 5, 0, RaceCanvas.menuImages[23].getWidth() / 5, RaceCanvas.menuImages[23].getHeight(), 83, i * 22 + 36, 0, RaceCanvas.menuImages[23]);
                        n = 4;
                        if (RaceCanvas.sceneUnlocked[this.barFillB + i + 1] <= 0) {
                            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                            g.drawImage(RaceCanvas.menuImages[25], 83, i * 22 + 39, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The lock over the main preview tests sceneUnlocked[barFillB], which equals
                    // sceneIndex for selections up to 17.
                    if (RaceCanvas.sceneUnlocked[this.barFillB] <= 0) {
                        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                        g.drawImage(RaceCanvas.menuImages[21], 79, 13, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.drawImage(RaceCanvas.menuImages[28], 0, RaceCanvas.screenHeight - RaceCanvas.menuImages[28].getHeight(), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    System.out.println("DRAW MENU_CHOOSE_SCENE  " + e + " bug=" + n);
                }
                ++DrawUtil.blinkTick;
                // Text is clipped to a 108 x 44 box at (10, 96). The note starts at x 100 and
                // moves 2 px left per frame, restarting once it has moved by its full string
                // width.
                g.setClip(10, 96, 108, 44);
                DrawUtil.drawOutlinedText(g, RaceCanvas.sceneName, 0, 16711680, RaceCanvas.screenWidth >> 1, 100, Graphics.HCENTER | Graphics.TOP);
                DrawUtil.drawOutlinedText(g, RaceCanvas.sceneNote, 0, 1048320, 100 - this.sceneScrollX, 122, Graphics.TOP | Graphics.LEFT);
                this.sceneScrollX += 2;
                if (this.sceneScrollX >= RaceCanvas.font.stringWidth(RaceCanvas.sceneNote)) {
                    this.sceneScrollX = 0;
                }
                break;
            }
            case 13: {
                drawExitPrompt(g);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Asks the platform to open the game channel page; both callers stop the loop right after it,
     * and a ConnectionNotFoundException is only printed.
     */
    private static void openPortal() {
        try {
            MyMIDlet.instance.platformRequest("http://channel.portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException e) {
            System.out.println("访问网站出错" + e);
        }
    }

    /**
     * Portal prompt (menu page 13): two centred lines and soft key labels at the bottom corners.
     * run() opens the portal on fire or the left soft key and returns to the main list on the
     * right soft key.
     */
    private static void drawExitPrompt(final Graphics g) {
        final int centerX = RaceCanvas.screenWidth / 2;
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(-1);
        g.drawString("是否进入游戏频道", centerX, 50, Graphics.HCENTER | Graphics.TOP);
        g.drawString("并退出游戏？", centerX, 75, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 2, RaceCanvas.screenHeight - RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", RaceCanvas.screenWidth - RaceCanvas.font.stringWidth("返回") - 5, RaceCanvas.screenHeight - RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Exit dialog (menu page 6), drawn in two stages chosen by exitConfirmed: first the quit
     * question with its two labels, then, after a confirm, three centred lines about the game
     * channel with labels for opening it or just quitting.
     */
    private static void drawExitDialog(final Graphics g) {
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.drawImage(RaceCanvas.menuImages[37], RaceCanvas.screenWidth / 2, RaceCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(-1);
        if (RaceCanvas.exitConfirmed) {
            final String[] lines = {"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};
            for (int i = 0; i < lines.length; ++i) {
                // The three lines are spaced 22 px apart starting at y 30.
                g.drawString(lines[i], RaceCanvas.screenWidth >> 1, 30 + i * 22, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawString("确定", 1, RaceCanvas.screenHeight - RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString("退出", RaceCanvas.screenWidth - RaceCanvas.font.stringWidth("退出") - 8, RaceCanvas.screenHeight - RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("是否退出游戏？", RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 1, RaceCanvas.screenHeight - RaceCanvas.font.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            g.drawString("否", RaceCanvas.screenWidth - RaceCanvas.font.stringWidth("否") - 4, RaceCanvas.screenHeight - RaceCanvas.font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Race input while driving. The right soft key opens the pause list; steering and braking then
     * depend on player.mode. n and n2 record the step reached and are printed if an exception
     * escapes.
     */
    private void handleInput() {
        int n = 1;
        try {
            n = 2;
            // Pausing does not return early, so the car's input below is still handled on this
            // tick.
            if (consumePress(8192)) {
                this.setSceneMode(2);
                this.setPanelState(0);
            }
            n = 3;
            int n2 = 0;
            try {
                switch (player.mode) {
                    // Waiting (mode 0): left or right calls steer with a speed of 0. Left is
                    // checked first, so holding both keys steers left.
                    case 0: {
                        n2 = 1;
                        if (isHeld(4)) {
                            player.steer(-Math.abs(player.turnStep), 0);
                            return;
                        }
                        if (isHeld(8)) {
                            player.steer(Math.abs(player.turnStep), 0);
                            return;
                        }
                        break;
                    }
                    // Driving (mode 1): steer gets the current speed, with a step of 0 when
                    // neither side is held. Holding down sets braking, which replaces acceleration
                    // in updateRace; releasing it clears braking on the next tick.
                    case 1: {
                        n2 = 2;
                        if (isHeld(4)) {
                            player.steer(-Math.abs(player.turnStep), player.speed);
                        } else if (isHeld(8)) {
                            player.steer(Math.abs(player.turnStep), player.speed);
                        } else {
                            player.steer(0, player.speed);
                        }
                        if (isHeld(2)) {
                            player.braking = true;
                            return;
                        }
                        player.braking = false;
                        return;
                    }
                    case 2: {
                        n2 = 3;
                        // After more than 5 ticks of a collision, a press in the opposite
                        // direction to sideSpeed takes the car back to driving.
                        if (player.tickCounter > 5) {
                            // A left press is consumed even when sideSpeed is not negative, and
                            // then right is not checked on this tick.
                            if (consumePress(4)) {
                                if (player.sideSpeed < 0) {
                                    player.setState(1);
                                    return;
                                }
                                break;
                            }
                            if (consumePress(8) && player.sideSpeed > 0) {
                                player.setState(1);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ex2) {
                System.out.println("input myplayer" + ex2 + " bug=" + n2);
                return;
            }
        } catch (Exception ex) {
            System.out.println("game default input" + ex + "bug==" + n);
        }
    }

    /**
     * Input while paused, by panelState. Page 0 is the three-item list with its optional back
     * prompt, page 3 changes the sound level, and page 4 scrolls the intro text. The right soft
     * key on pages 3, 4 and 6 returns to page 0.
     */
    private void handlePauseInput() {
        switch (RaceCanvas.panelState) {
            case 0: {
                // While the back prompt is open it takes all input: fire or the left soft key
                // leaves the race for the main menu, and the right soft key closes the prompt.
                if (this.backPrompt.isOpen()) {
                    if (consumePress(4096) || consumePress(16)) {
                        MenuOverlay.reset();
                        // setMenuSubState(0) sets the main list's pictures and index;
                        // changeState(3) then releases every race picture and loads the menu
                        // pictures.
                        this.setMenuSubState(0);
                        this.changeState(3);
                        this.backPrompt.close();
                    } else if (consumePress(8192)) {
                        this.backPrompt.close();
                    }
                    return;
                }
                if (consumePress(1) || consumePress(4)) {
                    // Up or left selects the previous item, wrapping from 0 to 2.
                    RaceCanvas.menuIndex = ((RaceCanvas.menuIndex > 0) ? (--RaceCanvas.menuIndex) : 2);
                    return;
                }
                // A down or right press fails this test and falls through to the increment after
                // the block.
                if (!consumePress(2) && !consumePress(8)) {
                    if (consumePress(16) || consumePress(4096)) {
                        // Item 0 resumes driving, 1 opens the intro page and 2 opens the back
                        // prompt.
                        switch (RaceCanvas.menuIndex) {
                            case 0: {
                                this.setSceneMode(0);
                                return;
                            }
                            case 1: {
                                this.setPanelState(4);
                                return;
                            }
                            case 2: {
                                this.backPrompt.open(0);
                                break;
                            }
                        }
                        return;
                    }
                    if (consumePress(8192)) {
                        this.setSceneMode(0);
                        return;
                    }
                    break;
                }
                // Next item, wrapping from 2 to 0.
                RaceCanvas.menuIndex = ((RaceCanvas.menuIndex < 2) ? (++RaceCanvas.menuIndex) : 0);
                return;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (consumePress(8192)) {
                    this.setPanelState(0);
                    return;
                }
                if (consumePress(1) || consumePress(2)) {
                    break;
                }
                if (consumePress(4)) {
                    // Each step changes the level by 30. At 0 or below it is held at 0, and
                    // stop(0) is called.
                    int value = Meter.value;
                    // Meter holds the level, so the menu's sound page and this page always show
                    // the same value.
                    value -= 30;
                    Meter.setValue(value);
                    if (value <= 0) {
                        Meter.setValue(0);
                        Meter.stop(0);
                        return;
                    }
                    break;
                } else if (consumePress(8)) {
                    int value;
                    // Going up from 0 also calls play(0, value) and marks musicOn, so a
                    // resume from pause applies the level again.
                    if ((value = Meter.value) == 0) {
                        value += 30;
                        Meter.setValue(value);
                        Meter.play(0, value);
                        this.musicOn = true;
                        return;
                    }
                    value += 30;
                    Meter.setValue(value);
                    return;
                }
                break;
            }
            case 4: {
                if (consumePress(1)) {
                    // stepIndex bounds the scroll at introText.length - introLines, the last start
                    // that still fills the window.
                    this.introScroll = stepIndex(this.introScroll, 0, RaceCanvas.introText.length - this.introLines, 1);
                    return;
                }
                if (consumePress(2)) {
                    this.introScroll = stepIndex(this.introScroll, 0, RaceCanvas.introText.length - this.introLines, 2);
                    return;
                }
                if (consumePress(8192)) {
                    this.setPanelState(0);
                    return;
                }
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                // Page 6 consumes up, down, fire and the left soft key without effect; only the
                // right soft key acts.
                if (!consumePress(1) && !consumePress(2)) {
                    if (consumePress(16) || consumePress(4096)) {
                        break;
                    }
                    if (consumePress(8192)) {
                        this.setPanelState(0);
                        break;
                    }
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the pause page chosen by panelState. Page 0 paints over a black screen, so the race is
     * not visible while paused.
     */
    private void drawPauseMenu(final Graphics g) {
        switch (RaceCanvas.panelState) {
            case 0: {
                int n = 0;
                try {
                    n = 1;
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    g.drawImage(RaceCanvas.menuImages[13], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    n = 2;
                    // Image 14 holds the three items stacked; the selected third is drawn again at
                    // its own place within the centred image to highlight it.
                    DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[14].getHeight() / 3 * RaceCanvas.menuIndex, RaceCanvas.menuImages[14].getWidth(), RaceCanvas.menuImages[13].getHeight() / 3, (RaceCanvas.screenWidth - RaceCanvas.menuImages[14].getWidth()) / 2, (RaceCanvas.screenHeight - RaceCanvas.menuImages[14].getHeight()) / 2 + RaceCanvas.menuImages[14].getHeight() / 3 * RaceCanvas.menuIndex, 0, RaceCanvas.menuImages[14]);
                    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                    n = 3;
                    // Cursor image 16 is centred at y 58 + 22 * menuIndex: 58, 80 or 102.
                    g.drawImage(RaceCanvas.menuImages[16], RaceCanvas.screenWidth >> 1, 58 + 22 * RaceCanvas.menuIndex, Graphics.HCENTER | Graphics.VCENTER);
                    n = 4;
                    // The back prompt is drawn last, over the list.
                    if (this.backPrompt.isOpen()) {
                        MenuOverlay.draw(g);
                    }
                    break;
                } catch (Exception e) {
                    System.out.println(n);
                    break;
                }
            }
            case 3: {
                g.setColor(0);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[6], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // Title row 1 of image 5 here, while the menu's sound page uses row 2.
                DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[5].getHeight() / 5, RaceCanvas.menuImages[5].getWidth(), RaceCanvas.menuImages[5].getHeight() / 5, (RaceCanvas.screenWidth - RaceCanvas.menuImages[5].getWidth()) / 2, 2, 0, RaceCanvas.menuImages[5]);
                DrawUtil.drawRegionClip(g, 96, 0, 32, RaceCanvas.menuImages[28].getHeight(), RaceCanvas.screenWidth - 40, RaceCanvas.screenHeight - 22, 0, RaceCanvas.menuImages[28]);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[8], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(RaceCanvas.menuImages[9], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(RaceCanvas.menuImages[12], (RaceCanvas.screenWidth - RaceCanvas.menuImages[9].getWidth()) / 2 - 2, (RaceCanvas.screenHeight >> 1) + 10, Graphics.TOP | Graphics.LEFT);
                int icons = 0;
                final int iconStep = RaceCanvas.menuImages[11].getWidth() + 12;
                switch (Meter.value) {
                    case 0: {
                        icons = 0;
                        break;
                    }
                    case 30: {
                        icons = 1;
                        break;
                    }
                    case 60: {
                        icons = 2;
                        break;
                    }
                    case 90: {
                        icons = 3;
                        break;
                    }
                }
                for (int i = 0; i < icons; ++i) {
                    g.drawImage(RaceCanvas.menuImages[11], 21 + i * iconStep, 96, Graphics.TOP | Graphics.LEFT);
                }
                if (icons > 0) {
                    g.drawImage(RaceCanvas.menuImages[10], 45 + (icons - 1) * iconStep, 83, Graphics.TOP | Graphics.LEFT);
                }
                ++DrawUtil.blinkTick;
                break;
            }
            case 4: {
                g.setColor(0);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[6], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                DrawUtil.drawRegionClip(g, 0, RaceCanvas.menuImages[5].getHeight() / 5 << 1, RaceCanvas.menuImages[5].getWidth(), RaceCanvas.menuImages[5].getHeight() / 5, (RaceCanvas.screenWidth - RaceCanvas.menuImages[5].getWidth()) / 2, 2, 0, RaceCanvas.menuImages[5]);
                DrawUtil.drawRegionClip(g, 96, 0, 32, RaceCanvas.menuImages[28].getHeight(), RaceCanvas.screenWidth - 40, RaceCanvas.screenHeight - 22, 0, RaceCanvas.menuImages[28]);
                g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                g.drawImage(RaceCanvas.menuImages[8], RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                ++DrawUtil.blinkTick;
                g.setColor(-1);
                for (int i = 0; i < this.introLines; ++i) {
                    g.drawString(RaceCanvas.introText[i + this.introScroll], 7, 35 + i * RaceCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
        }
    }

    /**
     * One race tick. It spawns enemies for the track row at the top of the view, then, unless the
     * start burst is playing, runs the clock, the respawn timer, the finish test, the counters,
     * the car's mode logic, enemy updates, both collision passes and the end checks. The counters
     * take priority in order countdown, finishCountdown, delayTicks; the car's mode only advances
     * when all three are idle.
     */
    private void updateRace() {
        try {
            final int currentTrack = RaceCanvas.trackIndex;
            int n3 = 0;
            try {
                // Row of the track at the view's top edge; only that row's spawn entries are
                // examined on this tick.
                final int row = this.track.rowAt(RaceCanvas.screenY);
                final int rowTop = row * this.track.rowHeight;
                n3 = 1;
                // Each spawn row holds triples: x, an offset up from the screen height, and an
                // index into Enemy.spawnTypes.
                final int[] spawns = Enemy.spawnPatterns[currentTrack][row];
                n3 = 2;
                for (int i = 0; i < spawns.length / 3; ++i) {
                    // spawnedFlags[row] is the number of entries handled so far, so entry i is
                    // pending while the flag is below i + 1.
                    if (RaceCanvas.spawnedFlags[row] < i + 1) {
                        final int x = spawns[i * 3];
                        // World y of the spawn point: screenHeight minus the entry's offset plus
                        // the row's top; offset 40 in a row starting at 3200 gives 3320 on a 160
                        // px screen.
                        final int y = RaceCanvas.screenHeight - spawns[i * 3 + 1] + rowTop;
                        final int kind;
                        // spawnTypes has one column per tier; a negative type means no enemy on
                        // this tier, and the flag is not advanced for that entry.
                        if ((kind = Enemy.spawnTypes[spawns[i * 3 + 2]][RaceCanvas.raceTier]) >= 0) {
                            n3 = 3;
                            // Spawns once the view's top has reached y, that is, once the point is
                            // at or below the top edge.
                            if (RaceCanvas.screenY <= y) {
                                System.out.println("create enemy!!! type=" + kind + ",x=" + x + ",y=" + y + ",dir=" + 0);
                                int slot;
                                if ((slot = findFreeSlot(this.enemies)) >= 0) {
                                    this.enemies[slot].spawn(i, kind, x, y, 0, -8);
                                }
                                // The flag advances even when the pool had no free slot, so that
                                // entry is then dropped for the rest of the race.
                                RaceCanvas.spawnedFlags[row] = i + 1;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("bug====" + n3 + "err" + e);
            }
        } catch (Exception e) {
            System.out.println("generator err:" + e);
            e.printStackTrace();
        }
        // While the start burst plays nothing below runs, so the clock, the car and the enemies
        // stay frozen.
        if (this.burstEffect.isActive()) {
            return;
        }
        if (!RaceCanvas.finished && !RaceCanvas.failed) {
            // The clock runs until the race is finished or failed; timeLeft falls by 1 every 36
            // ticks.
            ++this.timeTicks;
            if (this.timeTicks > 35) {
                this.timeTicks = 0;
                --this.timeLeft;
            }
            // timeFraction steps 0, 3, ..., 99, and the next value, 102, is reset to 0.
            this.timeFraction += 3;
            if (this.timeFraction > 100) {
                this.timeFraction = 0;
            }
        }
        if (!this.player.isActive()) {
            ++this.tickCounter;
            // After 20 hidden ticks the car comes back. It goes to the point saved in respawnPoint if
            // one was set, or else beside the collision point, moved away by twice respawnOffset.
            if (this.tickCounter >= 20) {
                this.tickCounter = 0;
                if (player.respawnPoint[1] != 0) {
                    player.posX = player.respawnPoint[0];
                    player.posY = player.respawnPoint[1];
                } else {
                    switch (player.side) {
                        case 0: {
                            player.posX = player.collisionResult[0] + (player.respawnOffset << 1);
                            player.posY = player.collisionResult[1];
                            break;
                        }
                        case 1: {
                            player.posX = player.collisionResult[0] - (player.respawnOffset << 1);
                            player.posY = player.collisionResult[1];
                            break;
                        }
                    }
                }
                // delayTicks holds the car still for 20 ticks after the respawn, and the saved
                // point is cleared so the next loss falls back to the collision point unless a new
                // one is saved.
                RaceCanvas.delayTicks = 20;
                player.phase = 0;
                player.setState(0);
                player.respawnPoint[0] = 0;
                player.respawnPoint[1] = 0;
            }
        }
        // The test looks one step ahead: the nose (posY - noseLength) plus this tick's speed at or
        // past finishY. The car is then set exactly on the line and put in mode 0; since
        // finishCountdown is -1 only before this, the block runs once per race.
        if (RaceCanvas.finishCountdown == -1 && player.posY - player.noseLength + player.speed <= player.canvas.track.finishY) {
            player.posY = player.canvas.track.finishY + player.noseLength - player.speed;
            RaceCanvas.finishCountdown = 20;
            RaceCanvas.finished = true;
            player.setState(0);
        }
        if (RaceCanvas.countdown > 0) {
            --RaceCanvas.countdown;
        } else if (RaceCanvas.finishCountdown > 0) {
            if (--RaceCanvas.finishCountdown == 0) {
                // Stores trackIndex + 1, which can equal the track count, and opens the scene
                // page, which unlocks scenes up to that index plus raceTier times the track count.
                player.canvas.selectTrack(RaceCanvas.trackIndex + 1, 1);
            }
        } else if (RaceCanvas.delayTicks > 0) {
            --RaceCanvas.delayTicks;
        } else {
            switch (player.mode) {
                case 0: {
                    // Waiting (mode 0) switches to driving on the first tick with every counter
                    // idle.
                    player.setState(1);
                    break;
                }
                case 1: {
                    player.scroll();
                    player.updateSpeed();
                    if (RaceCanvas.failed) {
                        player.updateTick();
                    } else if (player.braking) {
                        player.updateTick();
                    } else {
                        // Acceleration: every tickLimit ticks the speed grows by 1 in size, capped
                        // at |maxSpeed|. A speed of 0 counts as the negative side, so a car at
                        // rest gains negative speed; with tickLimit 3 and maxSpeed 6 it reaches -6
                        // after about 18 ticks. Braking or a failed race calls updateTick instead.
                        if (player.tickCounter >= player.tickLimit) {
                            player.tickCounter = 0;
                            if (player.speed <= 0) {
                                player.speed--;
                                if (Math.abs(player.speed) >= Math.abs(player.maxSpeed)) {
                                    player.speed = -Math.abs(player.maxSpeed);
                                }
                            } else {
                                player.speed++;
                                if (Math.abs(player.speed) >= Math.abs(player.maxSpeed)) {
                                    player.speed = Math.abs(player.maxSpeed);
                                }
                            }
                        }
                        ++player.tickCounter;
                    }
                    break;
                }
                case 2: {
                    player.scroll();
                    player.updateSpeed();
                    // A collision lasts recoveryTicks/4 ticks before mode 3 slows the car down.
                    if (player.tickCounter >= player.recoveryTicks / 4) {
                        player.setState(3);
                    }
                    ++player.tickCounter;
                    break;
                }
                case 3: {
                    player.scroll();
                    player.updateSpeed();
                    // Every 4th tick the speed and sideSpeed each move one step toward 0. Mode 0 is
                    // set once sideSpeed is 0 and recoveryTicks ticks have passed.
                    if (player.tickCounter % 4 == 0) {
                        player.speed++;
                        if (player.speed >= 0) {
                            player.speed = 0;
                        }
                        if (player.sideSpeed > 0) {
                            player.sideSpeed--;
                            if (player.sideSpeed <= 0) {
                                player.sideSpeed = 0;
                            }
                        } else {
                            player.sideSpeed++;
                            if (player.sideSpeed >= 0) {
                                player.sideSpeed = 0;
                            }
                        }
                    }
                    if (player.sideSpeed == 0 && player.tickCounter >= player.recoveryTicks) {
                        player.setState(0);
                    }
                    ++player.tickCounter;
                    break;
                }
                case 4: {
                    // Mode 4, set after touching an enemy of kind 12 to 14, zeroes both speeds and
                    // calls reset.
                    player.speed = 0;
                    player.sideSpeed = 0;
                    player.reset();
                    break;
                }
            }
        }
        player.effect.x = player.posX + 1;
        player.effect.y = player.posY + 3;
        // Only active enemies are updated; free slots keep their last values.
        for (int k = 0; k < this.enemies.length; ++k) {
            if (this.enemies[k].isActive()) {
                this.enemies[k].update();
            }
        }
        // Car-enemy collisions run before enemy-enemy collisions, so an enemy pushed by the car on
        // this tick can be pushed again by another enemy.
        this.collideWithEnemies();
        this.collideEnemies();
        // With speed -6 this triggers once posY is below 6; sceneMode 5 then stops the race
        // updates.
        if (this.player.posY < -this.player.speed) {
            this.setSceneMode(5);
        }
        // Time runs out when timeLeft falls below 0 before the finish. It shows 000 for the 36
        // ticks it spends at 0, then the race is marked failed.
        if (this.timeLeft < 0 && !RaceCanvas.finished) {
            this.timeLeft = 0;
            this.timeFraction = 0;
            RaceCanvas.failed = true;
        }
        // The fail picture waits until the car's speed is 0.
        if (RaceCanvas.failed && this.player.speed == 0) {
            this.setSceneMode(4);
            System.out.println("FAIL!!!");
        }
    }

    /**
     * Draws the race: track, car, enemies and effects, then the HUD with the progress bar, speed,
     * clock and bonus. n records the last step reached and is printed if drawing throws.
     */
    private void drawRace(final Graphics g) {
        int n = 0;
        try {
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            n = 1;
            this.track.draw(g);
            n = 2;
            if (this.player.isActive()) {
                this.player.render(g);
            }
            n = 3;
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].isActive()) {
                    this.enemies[i].draw(g);
                }
            }
            n = 5;
            // Only the first 3 of the 10 effect slots are drawn.
            for (int j = 0; j < 3; ++j) {
                if (this.effects[j].isActive()) {
                    this.effects[j].draw(g);
                }
            }
            n = 6;
            if (this.burstEffect.isActive()) {
                this.burstEffect.draw(g);
            }
            n = 7;
            // Per-track offset that lengthens or shortens the progress bar's travel; a track index
            // outside 0 to 4 keeps the previous value.
            if (RaceCanvas.trackIndex == 0) {
                this.horizonOffset = 10;
            }
            if (RaceCanvas.trackIndex == 1) {
                this.horizonOffset = 70;
            }
            if (RaceCanvas.trackIndex == 2) {
                this.horizonOffset = 80;
            }
            if (RaceCanvas.trackIndex == 3) {
                this.horizonOffset = -10;
            }
            if (RaceCanvas.trackIndex == 4) {
                this.horizonOffset = 100;
            }
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            g.drawImage(RaceCanvas.hudImages[8], 0, 0, Graphics.TOP | Graphics.LEFT);
            // Progress = (track.height - posY) * barHeight / track.height, and the marker is drawn
            // at barHeight - progress. With height 20160, posY 10080 and barHeight 100, progress
            // is 50 and the marker's top is at y 50.
            final int barHeight = RaceCanvas.hudImages[8].getHeight() - 16 + this.horizonOffset;
            final int progress = (this.track.height - this.player.posY) * barHeight / this.track.height;
            g.drawImage(RaceCanvas.hudImages[9], 0, barHeight - progress, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            // The shown speed is |speed| * 20, e.g. 120 for a speed of -6.
            final int shownSpeed = Math.abs(-this.player.speed * 20);
            final int hudY = RaceCanvas.screenHeight - RaceCanvas.hudImages[0].getHeight();
            g.drawImage(RaceCanvas.hudImages[0], 0, hudY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            DrawUtil.drawDigitsRight(g, shownSpeed + "", 4, 5, 56, RaceCanvas.screenHeight - 9, RaceCanvas.hudImages[7]);
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            final int digitsY = RaceCanvas.screenHeight - 10;
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            // Clock digits are drawn one at a time, 5 px apart: 87 gives 0, 8 and 7 at x 3, 8 and
            // 13, then the two fraction digits follow at x 20 and 25.
            final int hundreds = this.timeLeft / 100;
            final int tens = this.timeLeft % 100 / 10;
            final int ones = this.timeLeft % 100 % 10;
            DrawUtil.drawDigitsLeft(g, hundreds + "", 4, 7, 3, digitsY, RaceCanvas.hudImages[4], false);
            DrawUtil.drawDigitsLeft(g, tens + "", 4, 7, 8, digitsY, RaceCanvas.hudImages[4], false);
            DrawUtil.drawDigitsLeft(g, ones + "", 4, 7, 13, digitsY, RaceCanvas.hudImages[4], false);
            final int fraction = this.timeFraction % 100;
            final int fractionTens = fraction / 10;
            final int fractionOnes = fraction % 10;
            DrawUtil.drawDigitsLeft(g, fractionTens + "", 4, 7, 20, digitsY, RaceCanvas.hudImages[4], false);
            DrawUtil.drawDigitsLeft(g, fractionOnes + "", 4, 7, 25, digitsY, RaceCanvas.hudImages[4], false);
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            g.drawImage(RaceCanvas.hudImages[6], 30, digitsY + 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            // The bonus total is right-aligned 7 px from the right edge.
            DrawUtil.drawDigitsRight(g, RaceCanvas.bonusTotal + "", 4, 7, RaceCanvas.screenWidth - 7, RaceCanvas.screenHeight - 10, RaceCanvas.hudImages[5]);
        } catch (Exception e) {
            System.out.println("gameDefaultDraw error =" + e + "  bug==" + n);
        }
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(16711680);
    }

    /**
     * Splits raceNotes[scene] at its first full-width colon: the part before is the scene name,
     * the part after the scrolling note. An entry without that colon makes indexOf return -1, and
     * substring(0, -1) throws.
     */
    private static void loadSceneName(final int scene) {
        final String note = DrawUtil.raceNotes[scene];
        final int index;
        RaceCanvas.sceneName = note.substring(0, (index = note.indexOf("：")));
        RaceCanvas.sceneNote = note.substring(index + 1);
        System.out.println("sceneName:" + RaceCanvas.sceneName + " sceneNote:" + RaceCanvas.sceneNote);
    }

    /**
     * Checks point (x, y) against the track's edge pieces. It returns the edge point passed and
     * sets hit.side (0 left, 1 right, -1 inside), or returns null when no piece covers y.
     */
    public final int[] traceTrack(final Entity hit, final int x, final int y) {
        int[] edge = null;
        final byte[] pieces = Track.trackPieces[RaceCanvas.trackIndex];
        // Pieces are stored as triples: picture index (sign ignored), x offset and shape id. Every
        // piece covering y is checked, so a later piece can overwrite side and edge from an
        // earlier one.
        for (int i = 0; i < pieces.length / 3; ++i) {
            final int top = this.track.pieceY[i];
            final int piece = Math.abs(pieces[i * 3]);
            final byte offsetX = pieces[i * 3 + 1];
            final byte shape = pieces[i * 3 + 2];
            // A piece covers rows top + 1 to top + its picture height.
            if (y > top && y <= top + Track.trackImages[piece].getHeight()) {
                hit.side = -1;
                final int[] edges = Track.trackShapes[RaceCanvas.trackIndex][Math.abs(shape)];
                // A shape with a sign of 0 or more has straight edges. A negative one has slanted
                // edges, walked in steps of stepRows rows with one x unit per step.
                if (shape >= 0) {
                    // Only the first two edges are tested: edge 0 is the left limit and edge 1 the
                    // right; further edges in a shape fall through the j tests.
                    for (int j = 0; j < edges.length / 4; ++j) {
                        final int edgeX = edges[j << 2] + offsetX;
                        if (j == 0) {
                            if (x < edgeX) {
                                hit.side = 0;
                                edge = new int[]{edgeX, y};
                            }
                        } else if (j == 1 && x > edgeX) {
                            hit.side = 1;
                            edge = new int[]{edgeX, y};
                        }
                    }
                } else {
                    for (int k = 0; k < edges.length / 4; ++k) {
                        final int edgeX = edges[k << 2] + offsetX;
                        final int dx = edges[(k << 2) + 2];
                        final int dy = edges[(k << 2) + 3];
                        int stepRows;
                        int steps;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            // The edge is split into steps: stepRows is the larger of dx and dy
                            // divided by the smaller one, and steps is the number of steps. For
                            // dx=12 and dy=4, stepRows=3 and steps=4. A 0 value divides by zero.
                            stepRows = Math.abs(dx) / Math.abs(dy);
                            steps = Math.abs(dx) / stepRows;
                        } else {
                            stepRows = Math.abs(dy) / Math.abs(dx);
                            steps = Math.abs(dy) / stepRows;
                        }
                        // Step l covers rows top + l * stepRows + 1 to top + (l + 1) * stepRows.
                        // With dx negative the edge moves one unit right per step down; otherwise
                        // it starts steps units right and moves left. For edgeX 30, steps 4 and l
                        // 1 that gives 31 or 33.
                        for (int l = 0; l < steps; ++l) {
                            if (y > top + l * stepRows && y <= top + l * stepRows + stepRows) {
                                final int stepX;
                                if (dx < 0) {
                                    stepX = edgeX + l;
                                } else {
                                    stepX = edgeX + (steps - l);
                                }
                                if (k == 0) {
                                    if (x < stepX) {
                                        hit.side = 0;
                                        edge = new int[]{stepX, y};
                                    }
                                } else if (k == 1 && x > stepX) {
                                    hit.side = 1;
                                    edge = new int[]{stepX, y};
                                }
                            }
                        }
                    }
                }
            }
        }
        return edge;
    }

    /**
     * Checks the car against every active enemy. Kind 11 is a pickup worth 10 time units; kinds 12
     * to 14 save the car's position as its respawn point and switch it to mode 4; any other kind
     * starts a collision (mode 2) that pushes car and enemy apart.
     */
    private void collideWithEnemies() {
        final int[] bounds = this.player.bounds();
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].isActive() && GameScreen.overlaps(bounds, this.enemies[i].bounds())) {
                if (this.enemies[i].kind == 11) {
                    this.timeLeft += 10;
                    this.enemies[i].collect();
                } else if (this.enemies[i].kind != 12 && this.enemies[i].kind != 13 && this.enemies[i].kind != 14) {
                    this.player.setState(2);
                    if (this.player.posX < this.enemies[i].posX) {
                        // The car slides away with 5/6 of turnStep and keeps 5/6 of its speed,
                        // truncated toward zero: turnStep 6 and speed -7 give a sideSpeed of -5
                        // and a speed of -5, while the enemy moves right at 2.
                        this.player.sideSpeed = -this.player.turnStep * 5 / 6;
                        this.player.speed = this.player.speed * 5 / 6;
                        this.player.dir = 0;
                        this.enemies[i].velX = 2;
                        this.enemies[i].bounced = true;
                    } else {
                        this.player.sideSpeed = this.player.turnStep * 5 / 6;
                        this.player.speed = this.player.speed * 5 / 6;
                        this.player.dir = 1;
                        this.enemies[i].velX = -2;
                        this.enemies[i].bounced = true;
                    }
                } else {
                    this.player.respawnPoint[0] = this.player.posX;
                    this.player.respawnPoint[1] = this.player.posY;
                    this.player.setState(4);
                }
            }
        }
    }

    /**
     * Checks every ordered pair of active enemies, so each overlapping pair is handled twice, once
     * from each side, and both passes set the same velocities. When the other enemy is of kind 12
     * to 14, only enemy i reacts, through react(4).
     */
    private void collideEnemies() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].isActive()) {
                final int[] bounds = this.enemies[i].bounds();
                for (int j = 0; j < this.enemies.length; ++j) {
                    if (j != i && this.enemies[j].isActive() && Enemy.overlaps(bounds, this.enemies[j].bounds())) {
                        if (this.enemies[j].kind != 12 && this.enemies[j].kind != 13 && this.enemies[j].kind != 14) {
                            if (this.enemies[i].posX < this.enemies[j].posX) {
                                this.enemies[i].velX = -2;
                                this.enemies[j].velX = 2;
                                this.enemies[j].bounced = true;
                                this.enemies[i].bounced = true;
                            } else {
                                this.enemies[i].velX = 2;
                                this.enemies[j].velX = -2;
                                this.enemies[j].bounced = true;
                                this.enemies[i].bounced = true;
                            }
                        } else {
                            this.enemies[i].react(4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws three 5 px rows of alternating white and black squares, each row shifted by one. Only
     * whole 5 px squares are drawn, so width = 23 gives 4 squares.
     */
    public static void drawCheckerBar(final Graphics g, final int x, final int y, final int width) {
        final int squares = width / 5;
        for (int i = 0; i < squares; ++i) {
            if (i % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(x + i * 5, y, 5, 5);
        }
        // The middle row inverts the colours and starts with black, so the pattern alternates both
        // across and down.
        for (int j = 0; j < squares; ++j) {
            if (j % 2 != 0) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(x + j * 5, y + 5, 5, 5);
        }
        for (int k = 0; k < squares; ++k) {
            if (k % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(x + k * 5, y + 10, 5, 5);
        }
    }

    /**
     * Adds the points of every enemy slot whose kind equals the given kind to bonusTotal; slots
     * are matched by kind alone, so two matching slots add twice.
     */
    public final void addBonusForType(final int kind) {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].kind == kind) {
                RaceCanvas.bonusTotal += this.enemies[i].points;
            }
        }
    }

    /**
     * Returns the first slot whose phase is -1, or -1 when all are busy; callers then skip the
     * spawn or effect.
     */
    public static int findFreeSlot(final Slot[] slots) {
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i].phase == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mode 0 starts the given scene index and turns an index past the track count into a tier;
     * a lower index is tier 0. Reaching tier 4 shows the end picture. Mode 1 stores the index and
     * opens scene choice.
     */
    public final void selectTrack(final int index, final int mode) {
        switch (mode) {
            case 0: {
                RaceCanvas.trackIndex = index;
                RaceCanvas.raceTier = 0;
                if (index >= Track.tracks.length) {
                    // With 5 tracks, index 7 gives tier 1 and track 2; scene indices top out at
                    // 19, which gives tier 3 and track 4.
                    RaceCanvas.raceTier = RaceCanvas.trackIndex / Track.tracks.length;
                    RaceCanvas.trackIndex %= Track.tracks.length;
                    if (RaceCanvas.raceTier >= 4) {
                        this.setSceneMode(3);
                        return;
                    }
                }
                // The race is built later, through changeState(4) and the loader thread, not here.
                MenuOverlay.reset();
                this.setSceneMode(0);
                this.changeState(4);
                break;
            }
            case 1: {
                RaceCanvas.trackIndex = index;
                // setMenuSubState(12) loads the scene pictures first. changeState(3) then releases
                // the race pictures and loads pictures 4 and 5 while leaving 17, 21, 23 to 28 and
                // 35 alone; the scene page does not draw 4 and 5, so they are released again.
                this.setMenuSubState(12);
                this.changeState(3);
                RaceCanvas.menuImages[4] = null;
                RaceCanvas.menuImages[5] = null;
                break;
            }
        }
    }

    /**
     * Moves value by one, within 0 and max. Up (1 or 4) lowers it and down (2 or 8) raises it. If
     * max is below 0, a down step sets value to that negative value. min is not used.
     */
    private static int stepIndex(int value, final int min, final int max, final int key) {
        switch (key) {
            case 1:
            case 4: {
                if (value > 0) {
                    --value;
                    break;
                }
                value = 0;
                break;
            }
            case 2:
            case 8: {
                // With max 3, a down step at 3 stays at 3, and an up step at 0 stays at 0.
                if (value < max) {
                    ++value;
                    break;
                }
                value = max;
                break;
            }
        }
        return value;
    }

    private static int wrapPrev(int value, final int count) {
        if (count <= 0) {
            return value;
        }
        // Wraps value back by one within 0 and count-1. For count = 3 it goes 0, 2, 1, 0.
        return (--value < 0) ? (count - 1) : (value % count);
    }

    /**
     * Moves value forward by one within 0 and count - 1: for count 3 it goes 0, 1, 2, 0. A count
     * of 0 or less returns value unchanged.
     */
    private static int wrapNext(int value, final int count) {
        if (count <= 0) {
            return value;
        }
        return ++value % count;
    }

    /**
     * Called when the canvas is hidden: music stops, keys are cleared and the screen switches to
     * state 5. savedState is not overwritten while already in state 5, so a second hide still
     * resumes to the real screen. changeState(5) goes through loadStateAssets, which releases the
     * title pictures and resets tickCounter.
     */
    @Override
    protected final void hideNotify() {
        System.out.println("<hideNotify>");
        Meter.stop(0);
        if (RaceCanvas.screenState != 5) {
            this.savedState = RaceCanvas.screenState;
        }
        clearKeys();
        this.changeState(5);
        System.out.println("<hideNotify>");
    }

    /**
     * Only logs; resuming is left to a key press in state 5.
     */
    @Override
    protected final void showNotify() {
        System.out.println("<showNotify>");
    }

    /**
     * Game loop on its own thread: handle input for the current state, run updateLogic, repaint
     * synchronously and sleep so each frame takes at least 30 ms. An exception inside a frame is
     * printed and the loop continues; once running is cleared the MIDlet exits.
     */
    @Override
    public final void run() {
        while (RaceCanvas.running) {
            try {
                final long frameStart = System.currentTimeMillis();
                switch (RaceCanvas.screenState) {
                    default: {
                        break;
                    }
                    case 2: {
                        // Any press on the title opens the main menu; keys are cleared so the same
                        // press does not also act there.
                        if (hasPendingPress()) {
                            this.changeState(3);
                            clearKeys();
                            break;
                        }
                        break;
                    }
                    case 0: {
                        // The splash screen receives the raw pending press flag on every tick.
                        this.splashScreen.update(RaceCanvas.pressedKeys);
                        break;
                    }
                    case 5: {
                        if (hasPendingPress()) {
                            // Music restarts only if it was on, and the stored level is applied
                            // again.
                            if (this.musicOn) {
                                Meter.play(0, -1);
                                Meter.setValue(Meter.value);
                            }
                            // A race or a menu screen resumes by setting screenState directly,
                            // so its state and images stay as they were. Any other state is set
                            // up again through changeState.
                            if (RaceCanvas.screenState != 7) {
                                // Other saved states, including the title and loading screens, are
                                // rebuilt through changeState, which reloads the pictures released
                                // on hide.
                                if (this.savedState != 4 && this.savedState != 3) {
                                    this.changeState(this.savedState);
                                    break;
                                }
                                RaceCanvas.screenState = this.savedState;
                            }
                        }
                        break;
                    }
                    case 7: {
                        // The right soft key leaves the skip screen for the title.
                        if (consumePress(8192)) {
                            this.changeState(2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        switch (RaceCanvas.menuSubState) {
                            case 3: {
                                // Same sound controls as the pause page, here returning to the
                                // main list on the right soft key.
                                if (consumePress(8192)) {
                                    this.setMenuSubState(0);
                                    break;
                                }
                                if (consumePress(1) || consumePress(2)) {
                                    break;
                                }
                                if (consumePress(4)) {
                                    int value = Meter.value;
                                    value -= 30;
                                    Meter.setValue(value);
                                    if (value <= 0) {
                                        Meter.setValue(0);
                                        Meter.stop(0);
                                    }
                                } else if (consumePress(8)) {
                                    int value;
                                    if ((value = Meter.value) == 0) {
                                        value += 30;
                                        Meter.setValue(value);
                                        Meter.play(0, value);
                                        this.musicOn = true;
                                    } else {
                                        value += 30;
                                        Meter.setValue(value);
                                    }
                                }
                                break;
                            }
                            case 0: {
                                if (consumePress(1)) {
                                    // Up and down wrap over DrawUtil.menuItems.length items and
                                    // reset scrollTarget.
                                    RaceCanvas.menuIndex = wrapPrev(RaceCanvas.menuIndex, DrawUtil.menuItems.length);
                                    this.scrollTarget = 0;
                                    break;
                                }
                                if (consumePress(2)) {
                                    this.scrollTarget = 0;
                                    RaceCanvas.menuIndex = wrapNext(RaceCanvas.menuIndex, DrawUtil.menuItems.length);
                                    break;
                                }
                                if (consumePress(8192)) {
                                    // The right soft key on the main list goes back to the title.
                                    this.changeState(2);
                                    break;
                                }
                                if (consumePress(16) || consumePress(4096)) {
                                    // Items: 0 car grid, 1 portal prompt, 2 intro, 3 contact, 4
                                    // exit dialog.
                                    switch (RaceCanvas.menuIndex) {
                                        case 0: {
                                            this.setMenuSubState(11);
                                            break;
                                        }
                                        case 1: {
                                            this.setMenuSubState(13);
                                            break;
                                        }
                                        case 2: {
                                            this.setMenuSubState(4);
                                            break;
                                        }
                                        case 3: {
                                            this.setMenuSubState(5);
                                            break;
                                        }
                                        case 4: {
                                            this.setMenuSubState(6);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (consumePress(1)) {
                                    this.introScroll = stepIndex(this.introScroll, 0, RaceCanvas.introText.length - this.introLines, 1);
                                } else if (consumePress(2)) {
                                    this.introScroll = stepIndex(this.introScroll, 0, RaceCanvas.introText.length - this.introLines, 2);
                                }
                                if (consumePress(8192)) {
                                    this.setMenuSubState(0);
                                }
                                break;
                            }
                            case 5: {
                                if (consumePress(1)) {
                                    this.contactScroll = stepIndex(this.contactScroll, 0, RaceCanvas.contactText.length - this.contactLines, 1);
                                } else if (consumePress(2)) {
                                    this.contactScroll = stepIndex(this.contactScroll, 0, RaceCanvas.contactText.length - this.contactLines, 2);
                                }
                                if (consumePress(8192)) {
                                    this.setMenuSubState(0);
                                }
                                break;
                            }
                            case 6: {
                                // Fire or the left soft key: the first press sets exitConfirmed,
                                // the second opens the portal and ends the loop. Right soft key:
                                // after confirming it just ends the loop; before, it returns to
                                // the main list.
                                if (!consumePress(16) && !consumePress(4096)) {
                                    if (consumePress(8192)) {
                                        if (RaceCanvas.exitConfirmed) {
                                            RaceCanvas.running = false;
                                        } else {
                                            this.setMenuSubState(0);
                                            this.changeState(3);
                                            RaceCanvas.exitConfirmed = false;
                                        }
                                    }
                                    break;
                                }
                                if (RaceCanvas.exitConfirmed) {
                                    openPortal();
                                    RaceCanvas.running = false;
                                    break;
                                }
                                RaceCanvas.exitConfirmed = true;
                                break;
                            }
                            case 11: {
                                if (consumePress(1)) {
                                    // The cursor wraps over 3 rows and 4 columns; every move
                                    // recomputes chooseIndex = row * 4 + col and restarts the bar
                                    // animation, e.g. row 2, column 1 gives 9.
                                    this.cursorRow = wrapPrev(this.cursorRow, 3);
                                    this.chooseIndex = (this.cursorRow << 2) + this.cursorCol;
                                    this.barFillA = 0;
                                    this.barFillB = 0;
                                    this.barFillC = 0;
                                    this.sceneScrollX = 0;
                                } else if (consumePress(2)) {
                                    this.cursorRow = wrapNext(this.cursorRow, 3);
                                    this.chooseIndex = (this.cursorRow << 2) + this.cursorCol;
                                    this.barFillA = 0;
                                    this.barFillB = 0;
                                    this.barFillC = 0;
                                    this.sceneScrollX = 0;
                                }
                                if (consumePress(4)) {
                                    this.cursorCol = wrapPrev(this.cursorCol, 4);
                                    this.chooseIndex = (this.cursorRow << 2) + this.cursorCol;
                                    this.barFillA = 0;
                                    this.barFillB = 0;
                                    this.barFillC = 0;
                                    this.sceneScrollX = 0;
                                } else if (consumePress(8)) {
                                    this.cursorCol = wrapNext(this.cursorCol, 4);
                                    this.chooseIndex = (this.cursorRow << 2) + this.cursorCol;
                                    this.barFillA = 0;
                                    this.barFillB = 0;
                                    this.barFillC = 0;
                                    this.sceneScrollX = 0;
                                }
                                if (consumePress(16) || consumePress(4096)) {
                                    System.out.println("chooseIndex=" + this.chooseIndex);
                                    // Only an unlocked car in a cell below 11 moves on to the
                                    // scene page.
                                    if (this.chooseIndex < 11 && RaceCanvas.carUnlocked[this.chooseIndex] > 0) {
                                        this.setMenuSubState(12);
                                    }
                                }
                                if (consumePress(8192)) {
                                    this.setMenuSubState(0);
                                }
                                break;
                            }
                            case 12: {
                                if (consumePress(1)) {
                                    // the thumbnail window only moves while the selection is below 18
                                    if (this.sceneIndex < 18) {
                                        --this.barFillB;
                                    }
                                    if (this.barFillB < 0) {
                                        this.barFillB = 0;
                                    }
                                    --this.sceneIndex;
                                    if (this.sceneIndex <= 0) {
                                        this.sceneIndex = 0;
                                    }
                                    loadSceneName(this.sceneIndex);
                                    this.barFillC = 0;
                                    this.sceneScrollX = 0;
                                } else if (consumePress(2)) {
                                    // barFillB follows sceneIndex up to 17 and stays at 17 for
                                    // scenes 18 and 19; going back up from 19, it starts falling
                                    // again only once sceneIndex is below 18.
                                    ++this.barFillB;
                                    if (this.barFillB >= 18) {
                                        this.barFillB = 17;
                                    }
                                    ++this.sceneIndex;
                                    if (this.sceneIndex >= 20) {
                                        this.sceneIndex = 19;
                                    }
                                    loadSceneName(this.sceneIndex);
                                    this.barFillC = 0;
                                    this.sceneScrollX = 0;
                                    System.out.println("chooseSceneIndex=" + this.sceneIndex);
                                }
                                // Fire on a locked scene does nothing; an unlocked one starts the
                                // race through selectTrack mode 0.
                                if ((consumePress(16) || consumePress(4096)) && RaceCanvas.sceneUnlocked[this.sceneIndex] > 0) {
                                    this.selectTrack(this.sceneIndex, 0);
                                }
                                if (consumePress(8192)) {
                                    this.setMenuSubState(11);
                                }
                                break;
                            }
                            case 13: {
                                if (!consumePress(16) && !consumePress(4096)) {
                                    if (consumePress(8192)) {
                                        this.setMenuSubState(0);
                                    }
                                    break;
                                }
                                // Confirming the portal prompt opens the page and ends the loop.
                                openPortal();
                                RaceCanvas.running = false;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (RaceCanvas.sceneMode) {
                            case 4: {
                                // Fail picture: the left soft key retries through changeState(4),
                                // which reloads the race pictures that sceneMode 4 released; the
                                // right soft key returns to the main menu.
                                if (consumePress(4096)) {
                                    this.setSceneMode(0);
                                    this.changeState(4);
                                    break;
                                }
                                if (consumePress(8192)) {
                                    this.setMenuSubState(0);
                                    this.changeState(3);
                                }
                                break;
                            }
                            case 3: {
                                // End picture: only the right soft key acts, returning to the main
                                // menu.
                                if (consumePress(8192)) {
                                    this.setMenuSubState(0);
                                    this.changeState(3);
                                }
                                break;
                            }
                            case 0: {
                                this.handleInput();
                                break;
                            }
                            case 2: {
                                this.handlePauseInput();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                }
                this.updateLogic();
                // State 7 is not repainted by the loop.
                if (RaceCanvas.screenState != 7) {
                    this.repaint();
                    this.serviceRepaints();
                }
                final long elapsed;
                // A 12 ms frame sleeps 18 ms; a frame of 30 ms or more only yields.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 30L) {
                    Thread.yield();
                    Thread.sleep(30L - elapsed);
                } else {
                    Thread.yield();
                    Thread.sleep(0L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        MyMIDlet.instance.exit();
    }
}
