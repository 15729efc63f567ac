/*
 * Runs a tile puzzle game on one MIDP GameCanvas. tick() advances the handler for the current
 * state, and paint() draws the matching screen. The key callbacks only set flags, which the
 * handlers read and clear. In play, tryAutoMove() starts a 16-pixel move, advanceMove() slides the
 * sprite 2 px per tick, and activateTile() applies the cell's effect halfway through the move,
 * while a wrap-around back buffer keyed by tileCache repaints only the tiles that changed. Saved
 * progress, per-level bests, the top ten and the sound option live in three RecordStores, and
 * loadSettings() runs in the constructor so its font, timer and audio choices are set before
 * initialize() loads fonts, text and images.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * One canvas drives every screen. state holds one of the STATE_ values and selects what paint()
 * draws and what tick() runs.
 */
public final class BobbyCanvas extends GameCanvas {

    /**
     * Seconds counter, read only in timerMode 1, where it stands in for the system clock as
     * secondsElapsed * 1000. startLevel(), resumeTimer() and the pause menu reset it to 0.
     */
    public static int secondsElapsed;
    /**
     * Owning midlet: it supplies the Display for error alerts and receives the pause, resume and
     * quit calls.
     */
    private Bobby midlet;
    private Image titleImage;
    private Image endImage;
    private Image tilesetImage;
    private Image finishTileImage;
    private Image clearedImage;
    private Image blendImage;
    /**
     * Stays null until initialize() allocates it, and drawLoading() checks for that before drawing
     * the runner.
     */
    private Image[] bobbyFrames = null;
    /**
     * Four animation strips indexed by tile code minus 40: left, right, up, down, in the order
     * loaded and the order drawTile() uses.
     */
    private Image[] conveyorImages;
    /**
     * Level grid indexed [row][col], at least 16 by 16 and at least one screen in tiles.
     * loadLevel() centres the 16 by 16 level in it and zero-fills the rest, and play rewrites
     * cells in place as carrots, nests, traps, stones and switches change.
     */
    private byte[][] tileMap;
    private int screenHeight;
    private int screenWidth;
    public int state;
    /**
     * The state the pause menu returns to, set by openPauseMenu(). It is STATE_LEVEL or
     * STATE_PAUSED, the two states that open that menu.
     */
    public int previousState;
    private Random random;
    /**
     * Sound switch kept in the options store. Each startSound() call for a game event is made only
     * while it is true; stopSound() runs regardless.
     */
    private boolean soundOn;
    private static final byte STATE_INIT = 0;
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_TITLE = 2;
    private static final byte STATE_MENU = 3;
    private static final byte STATE_LEVEL = 4;
    private static final byte STATE_PAUSED = 5;
    private static final byte STATE_PAUSE_MENU = 6;
    private static final byte STATE_LEVEL_RESULT = 7;
    private static final byte STATE_LEVEL_TIMES = 8;
    private static final byte STATE_HIGHSCORE = 9;
    private static final byte STATE_TOP10 = 10;
    private static final byte STATE_LOAD_MENU = 11;
    private static final byte STATE_END = 12;
    private static final byte STATE_MANUAL = 13;
    private static final byte STATE_HELP = 14;
    private static final byte STATE_NAME = 15;
    private static final byte STATE_CONFIRM_QUIT = 16;
    /**
     * Numbers shown after "Nr." in the alert from showError(), one per failing area: startup,
     * images, back buffer, level file, record stores and tick.
     */
    private static final byte ERROR_STARTUP = 1;
    private static final byte ERROR_IMAGE = 2;
    private static final byte ERROR_BUFFER = 3;
    private static final byte ERROR_LEVEL = 4;
    private static final byte ERROR_RECORD = 5;
    private static final byte ERROR_TICK = 6;
    /**
     * Held-key flags, set by keyPressed() and cleared by keyReleased(). Handlers that act once per
     * press clear the flag themselves, as pollMenuSelection() does for up and down;
     * tickScoreList() leaves them set and so repeats while the key is held.
     */
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyToggle;
    /**
     * Soft-key flags: left selects or continues, right goes back. keyPressed() also maps fire onto
     * one of them in menu and list states.
     */
    private boolean softLeftPressed;
    private boolean softRightPressed;
    /**
     * Save slots filled by loadGame(). Level 0 means the slot is empty, which openMainMenu() and
     * handleMainMenu() use to decide what Load Game offers.
     */
    private int savedLevelNormal;
    private int savedLevelEgg;
    private int savedTimeNormal;
    private int savedTimeEgg;
    private int savedStepsNormal;
    private int savedStepsEgg;
    /**
     * Per-level best records for the current mode, indexed level - 1: packed time (see
     * packTime()), step count and a six-char name. A time of 0 marks a level with no record. The
     * arrays are sized for 30 levels; egg mode uses the first 20.
     */
    private int[] bestTimes;
    private int[] bestSteps;
    private char[][] bestNames;
    private byte[] topLevels;
    /**
     * Top ten list, best rank first: levels finished, packed total time, total steps and name for
     * each rank. A level count of 0 marks an empty rank.
     */
    private int[] topTimes;
    private int[] topSteps;
    private char[][] topNames;
    /**
     * Largest view offset in pixels, map size minus view size, never below 0. centerView() and
     * handleScroll() keep viewX and viewY within 0..max.
     */
    private int maxViewX;
    private int maxViewY;
    /**
     * Map pixel shown at screen 0,0. drawBuffer() and drawPlayer() both offset by it, so tiles and
     * sprite stay in step.
     */
    private int viewX;
    private int viewY;
    /**
     * Index into bobbyFrames, matching the images loaded in initialize(): 0 left, 1 right, 2 up, 3
     * down (also the walking direction), 4 idle, 5 the bobby_death.png strip, 6 the bobby_fade.png
     * strip.
     */
    private int playerState;
    /**
     * Walking direction at the moment the exit was reached. advanceMove() keeps using it while
     * playerState is 6, so the fade-out finishes the half-cell move already under way.
     */
    private int savedPlayerState;
    /**
     * The cell the player occupies or is moving into. tryAutoMove() changes it when a move starts,
     * before the sprite slides across.
     */
    private int playerCol;
    private int playerRow;
    /**
     * Sprite anchor in map pixels. At rest it is the cell centre, (col << 4) + 8.
     */
    private int playerPixelX;
    private int playerPixelY;
    /**
     * Pixels left in the current slide. In play a move starts at 16 and advanceMove() subtracts 2
     * per tick; on the title it holds the distance to targetX and drops 1 per tick.
     */
    private int moveRemaining;
    /**
     * totalSteps sums levelSteps over finished levels and goes into saves and the top ten.
     * levelSteps grows only when a key move goes in a new direction (see tryAutoMove()).
     */
    private int totalSteps;
    private int levelSteps;
    /**
     * Keys held for the three lock colours: tiles 32, 34 and 36 add one, locks 33, 35 and 37 spend
     * one. canMove() lets the player onto a lock only with a count above 0.
     */
    private int keyCountA;
    private int keyCountB;
    private int keyCountC;
    /**
     * Ticks spent standing still. At 160 in play, or 64 on the title, the sprite switches to the
     * idle animation.
     */
    private int idleTicks;
    /**
     * Ticks of frozen play before input is read again: 16 when a level starts, 32 after the death
     * strip ends. pendingAction runs when it reaches 0.
     */
    private int pauseTicks;
    /**
     * -1 means nothing, 0 restarts the level and 1 goes to the highscore check. updateGame() runs
     * it when pauseTicks reaches 0.
     */
    private int pendingAction;
    /**
     * trapX, stoneX and nestX remember a cell the player has just entered. Its change is applied
     * by the next activateTile() call, when the player reaches the following cell. -1 means
     * nothing is pending.
     */
    private int trapX;
    private int trapY;
    private int stoneX;
    private int stoneY;
    private int nestX;
    private int nestY;
    /**
     * True while a conveyor is carrying the player. tryAutoMove() reads the previous value, so a
     * perpendicular key can break out only once a ride is under way. animatePlayer() holds the
     * walk frame still while it is set.
     */
    private boolean autoMoving;
    /**
     * Set when a move starts so that activateTile() runs exactly once, when moveRemaining reaches
     * 8.
     */
    private boolean tileEffectPending;
    private int level;
    /**
     * Carrots (normal mode) or empty nests (egg mode) still to clear. The exit opens and animates
     * only when it is 0.
     */
    private int carrotsLeft;
    /**
     * Cleared on death, on reaching the exit and on the restart and quit choices, so the HUD
     * disappears during the closing animation.
     */
    private boolean showHud;
    /**
     * While set, the direction keys pan the view 8 px per tick instead of moving the player. Fire
     * or the 5 key toggles it in handleScroll().
     */
    private boolean freeScroll;
    private boolean eggMode;
    /**
     * True while play accepts the left soft key for the pause menu. It also decides whether the
     * soft-key arrow appears on the playfield and the Continue label on the result screen.
     */
    private boolean running;
    private boolean showLevelLabel;
    /**
     * Set on reaching an exit and cleared when a game starts or loads. checkHighScore() offers a
     * top ten entry only while it is true.
     */
    private boolean levelCompleted;
    /**
     * Column in the current sprite strip. Strips that animatePlayer() counts up start at -1, so
     * the first frame drawn is 0.
     */
    private int frame;
    /**
     * Direction of the idle and fade animations: true counts frame up, false counts it down.
     */
    private boolean bounceUp;
    /**
     * Frame 0..3 of the conveyor strips; finishFrame plays the same role for the open exit.
     */
    private int conveyorFrame;
    /**
     * Flips on every animateTiles() call, so tile animation advances only every second tick.
     */
    private boolean animToggle;
    private int finishFrame;
    private int levelTimePacked;
    private int totalTime;
    private int totalTimePacked;
    private Image numbersImage;
    private Image hudImage;
    /**
     * Shared scratch buffer. initialize() builds the manual text in it, and the score, result and
     * highscore screens clear and refill it on every paint.
     */
    private StringBuffer textBuffer;
    /**
     * Map size in tiles: at least 16, and at least enough tiles to cover the screen.
     */
    private int mapCols;
    private int mapRows;
    private int viewW;
    private int viewH;
    /**
     * Tiles needed to cover the view, rounded up. The back buffer adds 1 tile (aligned) or 3 tiles
     * per axis, so a view scrolled to a partial tile still fits: 176 px is 11 tiles, but at offset
     * 8 it spans 12.
     */
    private int visibleTilesX;
    private int visibleTilesY;
    private int bufferPixelW;
    private int bufferPixelH;
    private int bufferTilesW;
    private int bufferTilesH;
    /**
     * Tile code last drawn into each back-buffer cell, -1 when unknown. redrawCell() skips a cell
     * whose code already matches, and redrawTileType() finds the animated tiles by scanning it.
     */
    private byte[][] tileCache;
    /**
     * Wrap-around image of bufferTilesW by bufferTilesH tiles: map cell (c, r) is drawn at buffer
     * cell (c % bufferTilesW, r % bufferTilesH). Only one of backBuffer, titleImage and endImage
     * is kept at a time.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Chosen in setViewSize(). When false, redraw ranges start one tile earlier, and the buffer is
     * 3 tiles larger than the view instead of 1.
     */
    private boolean tileAligned;
    private int lastLoadStep;
    /**
     * Loading progress in percent, 0..100, drawn as the bar by drawLoading(). initialize() raises
     * it between steps.
     */
    private int loadStep;
    private int spinnerFrame;
    /**
     * Halves the loading animation rate: tickLoading() advances spinnerFrame only on ticks where
     * it is false, then flips it.
     */
    private boolean blinkOn = true;
    /**
     * Title-screen wait countdown. The value -1 means a walk has just ended and a new random wait
     * must be drawn.
     */
    private int waitTicks;
    private int targetX;
    private Font font;
    /**
     * menuSel is the highlighted item and menuTop the first item drawn. pollMenuSelection() keeps
     * menuSel within menuTop .. menuTop + visibleRows - 1.
     */
    private int menuSel;
    private int menuTop;
    private int menuCount;
    /**
     * Text rows that fit on screen: (height - 20) / (font height + 2), minus one. Menus, text
     * screens and score lists all page by it.
     */
    private int visibleRows;
    /**
     * Labels of the open menu, shared by the main, pick and pause menus. Handlers identify a
     * choice by comparing its text, so a label and its test must match exactly.
     */
    private String[] menuItems;
    private Image arrowDownImage;
    private Image arrowUpImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image arrowDownLeftImage;
    /**
     * Step of the result screen: 0 shows time and steps, 1 the new best time, 2 applies while and
     * after the name is entered.
     */
    private int subState;
    /**
     * Characters typed so far, 0..6, which is also where the next one is written.
     */
    private int nameLength;
    /**
     * Cycles 0..3 on each name-entry tick; below 2 the cursor is drawn in the bright colour.
     */
    private int cursorBlink;
    /**
     * Six-char name buffer, padded with spaces. It is stored as record 2 of the highscore store
     * and offered again as the default for the next entry.
     */
    private char[] nameChars;
    /**
     * First display row of a score list. scrollRows is the list's total row count, two rows per
     * entry, and scrollTick limits scrolling to one row per four ticks.
     */
    private int scrollOffset;
    private int scrollRows;
    private int scrollTick;
    /**
     * Top ten rank the new entry goes into, found by checkHighScore().
     */
    private int insertIndex;
    /**
     * State restored when name entry is left with the left soft key.
     */
    private int returnState;
    /**
     * Top-left of the name entry layout. The character grid starts two cell heights below it,
     * under the name line.
     */
    private int nameGridX;
    private int nameGridY;
    private int cellW;
    private int cellH;
    private int cursorCol;
    private int cursorRow;
    /**
     * The cell the cursor just left, which the next paint redraws once in the normal colour. -1
     * means there is nothing to restore.
     */
    private int prevCursorCol;
    private int prevCursorRow;
    private int gridCols;
    /**
     * Set once name entry has been opened from the result or highscore state, so the next visit to
     * that state stores the name.
     */
    private boolean enteringName;
    /**
     * Makes the next paint draw the full name-entry screen. Later paints touch only the cursor
     * cells and the name line.
     */
    private boolean redrawNeeded;
    /**
     * What the pick menu leads to: 0 new game, 1 top ten, 2 level times, 3 load game.
     */
    private int menuMode;
    private String manualText;
    private String creditsText;
    private String helpText;
    /**
     * wrapChars holds helpText as chars for drawChars(), and wrapBreaks holds the end index of
     * each wrapped line.
     */
    private char[] wrapChars;
    private Vector wrapBreaks;
    /**
     * First wrapped line shown. textLineCount is wrapBreaks.size().
     */
    private int textScroll;
    private int textLineCount;
    private boolean fromMenu;
    /**
     * True once the looped title music has been started, so that drawTitle() starts it only once.
     */
    private boolean soundStarted = false;
    /**
     * Set by showTitle(true). The next drawTitle() then loads or creates the options store and may
     * start the music.
     */
    private boolean startupPending = false;
    /**
     * Help page 0..9, used as the index into helpPages and helpControlCodes. helpRows is how many
     * icons that page shows.
     */
    private int helpPage;
    private int helpRows;
    private byte[][] helpControlCodes;
    private String[] helpPages;
    /**
     * Sound back end chosen in the settings file: 1 and 4 use soundPlayer in that mode, 2 uses the
     * static MidiPlayer calls, and any other value creates no sound player.
     */
    private int audioMode = 1;
    /**
     * Passed to Font.getFont() in initialize(); loadSettings() may overwrite it before then.
     */
    private int fontSize = 8;
    private int fontStyle = 0;
    /**
     * 0 times levels with System.currentTimeMillis(). 1 uses secondsElapsed * 1000 with timerStart
     * 0, so only whole seconds are counted.
     */
    private int timerMode = 0;
    public int soundMode = 1;
    /**
     * 1 makes hideNotify() pause the midlet and showNotify() resume it.
     */
    public int pauseOnHide = 1;
    /**
     * Level timing: timerStart marks the start of the current running stretch, and accumulatedTime
     * holds the milliseconds of earlier stretches, banked by pauseTimer().
     */
    public long timerStart;
    public long accumulatedTime;
    private SamsungSoundPlayer soundPlayer;
    /**
     * Created in loadSettings() for every audio mode, because every startSound() and stopSound()
     * call also drives it.
     */
    private VibrationPlayer vibration;

    /**
     * super(false) keeps the standard key events, which keyPressed() and keyReleased() depend on.
     * loadSettings() runs first so the font and timer fields come from the file. The screen size
     * is read after switching to full screen, so it covers the whole display.
     */
    public BobbyCanvas(Bobby midlet) {
        super(false);
        loadSettings();
        this.midlet = midlet;
        loadStep = 0;
        spinnerFrame = 0;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        state = STATE_INIT;
    }



    /**
     * With pauseOnHide set to 1, showing this canvas resumes the midlet and hiding it pauses the
     * midlet.
     */
    public final void showNotify() {
        if(pauseOnHide == 1){
            midlet.resumeGame();
        }
    }

    public final void hideNotify() {
        if(pauseOnHide == 1){
            midlet.pauseApp();
        }
       
    }

    /**
     * The alert stays until it is dismissed, and setCurrent(alert, this) brings this canvas back
     * afterwards. The method returns at once, so the caller carries on with its later steps.
     */
    public final void showError(String text, int errorCode) {
        Alert alert = new Alert("Program error", "Nr." + errorCode + "\n" + text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        midlet.display.setCurrent(alert, this);
    }

    /**
     * Runs once during loading and raises loadStep so the bar moves. Text, font and tables are
     * built in one try block and images in a second one, so a failed image still lets the view
     * size, the title image and the title screen be set up. It ends with showTitle(true), which
     * puts the canvas on the title screen.
     */
    public final void initialize() {
        try {
            font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
            loadStep = font.stringWidth("abc");
            if (loadStep > 4) {
                loadStep = 4;
            }
        loadStep = 4;

        soundOn = false;


        random = new Random();
        loadStep = 8;

        textBuffer = new StringBuffer(128);
        // The manual combines fixed text with the device's own names for the game-action keys, so
        // it names the real keys of the phone.
        textBuffer.append("Step into the role of Bobby Carrot - the new star of cute, mind-cracking carrot action! Explore 50 cool levels and collect all carrots to win. But beware of the tricky traps which will block your way, giving no chance of return! And if you dare, then try the most difficult Easter-Egg mode. But don't worry - each level can be restarted as often as you like. The game will be saved automatically.\nEnjoy!\n\n");
        textBuffer.append("Controls:\nMove Bobby with the direction keys ");
        textBuffer.append(getKeyName(getKeyCode(UP)));
        textBuffer.append(", ");
        textBuffer.append(getKeyName(getKeyCode(DOWN)));
        textBuffer.append(", ");
        textBuffer.append(getKeyName(getKeyCode(LEFT)));
        textBuffer.append(" and ");
        textBuffer.append(getKeyName(getKeyCode(RIGHT)));
        textBuffer.append(".\n");
        textBuffer.append("Press ");
        textBuffer.append(getKeyName(getKeyCode(FIRE)));
        textBuffer.append(" to get an overview of the level, before moving.\nIf your phone has a control-stick, you can move with both the numeric keys (usually 2, 8, 4, 6 and 5) and the control-stick.");
        manualText = textBuffer.toString();

        creditsText = "Bobby Carrot (c) XYZ\nWeb: www.xyz.example, Email: support@xyz.example\npresented by Sample Publisher www.publisher.example\n\nGraphics: Jane Doe\nMusic & SFX: John Roe\nProgramming: Alex Poe";

        // Example: height 208 and a 14 px font give 188 / 16 = 11, minus 1, so 10 rows.
        visibleRows = (screenHeight - 20) / (font.getHeight() + 2);
        visibleRows -= 1;
        loadStep = 12;

        menuItems = new String[12];
        bobbyFrames = new Image[7];
        conveyorImages = new Image[4];

        // Screen size in tiles, rounded up, raised to 16 because levels are 16 by 16. Example: 176
        // px gives 191 >> 4 = 11, which becomes 16.
        mapCols = screenWidth + 16 - 1 >> 4;
        mapRows = screenHeight + 16 - 1 >> 4;
        if (mapCols < 16) {
            mapCols = 16;
        }
        if (mapRows < 16) {
            mapRows = 16;
        }
        tileMap = new byte[mapRows][mapCols];
        nameChars = new char[6];
        // Sized for the larger mode, 30 levels; egg mode uses only the first 20 entries.
        bestSteps = new int[Math.max(30, 20)];
        bestTimes = new int[Math.max(30, 20)];
        bestNames = new char[Math.max(30, 20)][6];
        topLevels = new byte[10];
        topSteps = new int[10];
        topTimes = new int[10];
        topNames = new char[10][6];
        helpControlCodes = new byte[][]{
            new byte[]{19, 20, -1, -1}, new byte[]{46, 45, -1, -1}, new byte[]{44, -1, -1, -1}, new byte[]{34, 35, -1, -1}, new byte[]{30, 31, -1, -1}, new byte[]{40, 41, 42, 43}, new byte[]{38, 39, -1, -1}, new byte[]{24, 25, 26, 27}, new byte[]{28, 29, -1, -1}, new byte[]{22, 23, -1, -1}
        };
        // Page i belongs with helpControlCodes[i]. Both must keep ten entries in the same order,
        // since handleHelp() and drawHelp() page through indices 0..9.
        helpPages = new String[]{"Carrot:\nRun across carrots to pick them up. You need to collect all carrots to enable the exit-field.", "Easter Egg:\nRun across empty nests and Bobby will fill them up with little easter-eggs. You need to fill all of them, otherwise the exit will not become enabled. But be careful, as you will not be allowed to run across your inserted eggs.", "Exit:\nAfter collecting all carrots or placing all easter eggs into empty nests, the exit will be enabled. Proceed by running across.", "Key and Lock:\nIn order to pass a locked field, Bobby needs to have a key which fits to the locks colour.", "Trap:\nIf you happen to run across a trap, it will be activated. After that you should not pass the field again...", "Conveyor belt:\nOnce touched, Bobby will move automatically into the signaled direction. It can be left only through the sides or at the end. Note that you also cannot move into reverse direction.", "Conveyor switches:\nBy pressing these, all conveyor belts will change the moving direction. Nothing will happen if a button gets touched, when it was already pressed.", "Rotary stone:\nYou can move across these stones only from specific directions. You will note this by checking the borders of the field. Once leaving the stone, it will turn itself by 90 degrees clock-wise.", "Rotary stone:\nYou can move across these stones only from specific directions. You will note this by checking the borders of the field. Once leaving the stone, it will turn itself by 90 degrees clock-wise.", "Rotary switches:\nThese red switches turn around all rotary stones within the playfield by one step (90 degrees). At the same time, all other red switches in the playfield will toggle their status, depending on the previous configuration. Running across inactive switches will cause nothing."};

        } catch (Exception exception) {
            exception.printStackTrace();
            showError(exception.toString(), ERROR_STARTUP);
        }
        try {
            loadStep = 16;
            // Each image load is followed by a loadStep increase so the bar tracks progress. A
            // missing resource skips the rest of this try block and shows ERROR_IMAGE.
            bobbyFrames[1] = Image.createImage("/bobby_right.png");
            loadStep = 20;
            bobbyFrames[0] = Image.createImage("/bobby_left.png");
            loadStep = 24;
            bobbyFrames[2] = Image.createImage("/bobby_up.png");
            loadStep = 28;
            bobbyFrames[3] = Image.createImage("/bobby_down.png");
            loadStep = 32;
            blendImage = Image.createImage("/blend.png");
            loadStep = 36;
            bobbyFrames[4] = Image.createImage("/bobby_idle.png");
            loadStep = 40;
            bobbyFrames[5] = Image.createImage("/bobby_death.png");
            loadStep = 44;
            bobbyFrames[6] = Image.createImage("/bobby_fade.png");
            loadStep = 48;
            conveyorImages[0] = Image.createImage("/tile_conveyor_left.png");
            loadStep = 52;
            conveyorImages[1] = Image.createImage("/tile_conveyor_right.png");
            loadStep = 56;
            conveyorImages[2] = Image.createImage("/tile_conveyor_up.png");
            loadStep = 60;
            conveyorImages[3] = Image.createImage("/tile_conveyor_down.png");
            loadStep = 64;
            finishTileImage = Image.createImage("/tile_finish.png");
            loadStep = 68;
            arrowDownLeftImage = Image.createImage("/arrow_d_l.png");
            arrowDownImage = Image.createImage("/arrow_d.png");
            arrowUpImage = Image.createImage("/arrow_u.png");
            arrowLeftImage = Image.createImage("/arrow_l.png");
            arrowRightImage = Image.createImage("/arrow_r.png");
            numbersImage = Image.createImage("/numbers.png");
            loadStep = 72;
            hudImage = Image.createImage("/hud.png");
            loadStep = 76;
            tilesetImage = Image.createImage("/tileset.png");
            clearedImage = Image.createImage("/cleared.png");
            loadStep = 80;


        } catch (Exception exception) {
            exception.printStackTrace();
            showError(exception.toString(), ERROR_IMAGE);
        }
        // The view is the whole screen, with a tile-aligned buffer one tile larger. Example: a 176
        // by 208 screen on a 16 by 16 map gives maxViewX 256 - 176 = 80 and maxViewY 256 - 208 =
        // 48.
        setViewSize(screenWidth, screenHeight, true);
        maxViewX = (mapCols << 4) - viewW;
        maxViewY = (mapRows << 4) - viewH;
        if (maxViewX < 0) {
            maxViewX = 0;
        }
        if (maxViewY < 0) {
            maxViewY = 0;
        }
        loadStep = 84;
        
        
        loadStep = 88;

        System.gc();
        loadStep = 92;
        loadTitleImage();
        loadStep = 96;
        
        
        
        
        loadStep = 100;
        showTitle(true);
    }

    /**
     * Keeps at most one large image in memory. If the title is already loaded and no back buffer
     * exists, it returns. Otherwise it drops the buffer, the end image and the title, runs the
     * garbage collector, then loads the title.
     */
    private final void loadTitleImage() {
        if ((backBuffer == null) && (titleImage != null)) {
            return;
        }
        backBuffer = null;
        bufferGraphics = null;
        endImage = null;
        titleImage = null;
        System.gc();
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception exception) {
            exception.printStackTrace();
            showError(exception.toString(), ERROR_IMAGE);
        }
    }

    /**
     * Same memory juggling as loadTitleImage(), ending with only the end image loaded.
     */
    private final void loadEndImage() {
        if ((backBuffer == null) && (endImage != null)) {
            return;
        }
        backBuffer = null;
        bufferGraphics = null;
        endImage = null;
        titleImage = null;
        System.gc();
        try {
            endImage = Image.createImage("/end.png");
        } catch (Exception exception) {
            exception.printStackTrace();
            showError(exception.toString(), ERROR_IMAGE);
        }
    }

    /**
     * Creates the back buffer for play after dropping the title image. It does nothing when a
     * buffer exists and the title is gone, so moving between levels keeps the current buffer.
     * After the title or end screen backBuffer is null, so a new one is made.
     */
    private final void rebuildBuffer() {
        if ((titleImage == null) && (backBuffer != null)) {
            return;
        }
        titleImage = null;
        System.gc();
        try {
            createBuffer();
        } catch (Exception exception) {
            exception.printStackTrace();
            showError(exception.toString(), ERROR_BUFFER);
        }
    }

    /**
     * Key codes: -1..-4 are directions, -5 fire, -6 and -7 the soft keys, and 50, 56, 52, 54 and
     * 53 are '2', '8', '4', '6' and '5', acting as up, down, left, right and fire. The right soft
     * key is ignored in play, title and paused states. Fire is remapped first: to the left soft
     * key in menu states and to the right soft key (back) in text and list screens, so those
     * screens need only soft-key handling.
     */
    public final void keyPressed(int keyCode) {
        if ((state == STATE_LEVEL || state == STATE_TITLE || state == STATE_PAUSED) && keyCode == -7) {
            return;
        }
        if (keyCode == -5) {
            if (state == STATE_TITLE || state == STATE_MENU || state == STATE_PAUSE_MENU
                    || state == STATE_LEVEL_RESULT || state == STATE_LOAD_MENU || state == STATE_HIGHSCORE) {
                keyCode = -6;
            } else if (state == STATE_MANUAL || state == STATE_HELP || state == STATE_TOP10 || state == STATE_LEVEL_TIMES) {
                keyCode = -7;
            }
        }
        if (keyCode == 0) {
            return;
        }
        if (keyCode == -6) {
            softLeftPressed = true;
        } else if (keyCode == -7) {
            softRightPressed = true;
        } else if (keyCode == -1) {
            keyUp = true;
        } else if (keyCode == -2) {
            keyDown = true;
        } else if (keyCode == -3) {
            keyLeft = true;
        } else if (keyCode == -4) {
            keyRight = true;
        } else if (keyCode == -5) {
            keyToggle = true;
        } else if (keyCode == 50) {
            keyUp = true;
        } else if (keyCode == 56) {
            keyDown = true;
        } else if (keyCode == 52) {
            keyLeft = true;
        } else if (keyCode == 54) {
            keyRight = true;
        } else if (keyCode == 53) {
            keyToggle = true;
        }
    }
    
    /**
     * Drops every key flag, so a new press is needed before any handler acts again.
     */
    public final void clearKeys(){
        softLeftPressed = false;
        softRightPressed = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyToggle = false;
    }

    /**
     * Releasing a soft key clears only that key's flag. Releasing any other nonzero key ends in
     * clearKeys(), so letting go of a direction also drops a soft-key press that no handler has
     * used yet.
     */
    public final void keyReleased(int keyCode) {
        if ((state == STATE_LEVEL || state == STATE_TITLE || state == STATE_PAUSED) && keyCode == -7) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        if (keyCode == -6) {
            softLeftPressed = false;
            return;
        } else if (keyCode == -7) {
            softRightPressed = false;
            return;
        } else if (keyCode == -1) {
            keyUp = false;
        } else if (keyCode == -2) {
            keyDown = false;
        } else if (keyCode == -3) {
            keyLeft = false;
        } else if (keyCode == -4) {
            keyRight = false;
        } else if (keyCode == -5) {
            keyToggle = false;
        } else if (keyCode == 50) {
            keyUp = false;
        } else if (keyCode == 56) {
            keyDown = false;
        } else if (keyCode == 52) {
            keyLeft = false;
        } else if (keyCode == 54) {
            keyRight = false;
        } else if (keyCode == 53) {
            keyToggle = false;
        }
        clearKeys();
    }

    /**
     * Dispatches on state. Menu states draw their background first and then reset the clip,
     * because sprite and tile drawing leave a narrow clip set. STATE_INIT shows a plain label
     * until loadStep moves off 0.
     */
    public final void paint(Graphics graphics) {
        
        
        
        switch (state) {
            case STATE_INIT:
                if (loadStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("LOADING...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                drawLoading(graphics);
                return;
            case STATE_LOADING:
                drawLoading(graphics);
                return;
            case STATE_TITLE:
                drawTitle(graphics, true);
                return;
            case STATE_MENU:
                drawTitle(graphics, false);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(graphics, false);
                return;
            case STATE_LEVEL:
            case STATE_PAUSED:
                drawPlayfield(graphics, true);
                return;
            case STATE_PAUSE_MENU:
                drawPlayfield(graphics, false);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(graphics, false);
                return;
            case STATE_LEVEL_RESULT:
                drawLevelResult(graphics);
                return;
            case STATE_LEVEL_TIMES:
                drawLevelTimes(graphics);
                return;
            case STATE_HIGHSCORE:
                drawNewHighscore(graphics);
                return;
            case STATE_TOP10:
                drawTop10(graphics);
                return;
            case STATE_LOAD_MENU:
                drawTitle(graphics, false);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(graphics, false);
                return;
            case STATE_END:
                drawEndScreen(graphics);
                return;
            case STATE_MANUAL:
                drawTextScreen(graphics);
                return;
            case STATE_HELP:
                drawHelp(graphics);
                return;
            case STATE_NAME:
                drawNameEntry(graphics);
                return;
            case STATE_CONFIRM_QUIT:
                drawConfirmScreen(graphics);
                return;
            default:
            
        }
    }

    /**
     * Draws the tiles from the back buffer, then, in play or pause, the sprite, HUD and labels.
     * With withSprite false, under the pause menu, the tiles are covered by the blend pattern
     * instead. The clips set by drawPlayer() and drawHud() are reset after each of them.
     */
    private final void drawPlayfield(Graphics graphics, boolean withSprite) {
        drawBuffer(graphics, viewX, viewY);
        if (withSprite) {
            drawPlayer(graphics, viewX, viewY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (showHud) {
                drawHud(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (state == STATE_PAUSED) {
                drawPaused(graphics);
            } else if (showLevelLabel) {
                drawLevelLabel(graphics);
                
                    // The level label hides once 2500 ms have passed since timerStart. In
                    // timerMode 1, with timerStart at 0, that happens when secondsElapsed reaches
                    // 3.
                    if(timerMode == 0){
                        if((System.currentTimeMillis() - timerStart) > 2500){
                            showLevelLabel = false;
                        }
                    }else{
                        if((secondsElapsed*1000 - timerStart) > 2500){
                            showLevelLabel = false;
                        }
                        
                    }
                
            }
            if (running) {
                graphics.drawImage(arrowDownLeftImage, 7, screenHeight - 11, Graphics.LEFT | Graphics.TOP);
            
            }
        } else {
            drawBlend(graphics);
        }
    }

    /**
     * Opens the level resource for the current mode and number; level 7 in egg mode is
     * "/egg07.blm". After a 4-byte header come 256 bytes, 16 rows of 16 tile codes, copied into
     * tileMap and centred with zeros around them. Example: 20 columns give offsetCol (20 - 16) >>
     * 1 = 2, so the level fills columns 2..17. On any failure it shows ERROR_LEVEL and returns
     * false, a result startLevel() does not check.
     */
    private final boolean loadLevel() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream((eggMode ? "/egg" : "/normal") + (level < 10 ? "0" : "") + level + ".blm"));
            stream.skip(4);

            int offsetCol = 0;
            int row = 0;
            int col;

 // The top padding loop leaves row at offsetRow, which the level rows then continue from.
 if ((mapRows > 16) || (mapCols > 16)) {
        offsetCol = (mapCols - 16) >> 1;
        int offsetRow = (mapRows - 16) >> 1;
        for (row = 0; row < offsetRow; row++) {
            for (col = 0; col < mapCols; col++) {
                tileMap[row][col] = 0;

            }
        }
    }

    // After each copy col is 16 past offsetCol, and the rest of that row is zeroed.
    for (int line = 0; line < 16; line++){
        for (col = 0; col < offsetCol; col++) {
            tileMap[row][col] = 0;
        }
        stream.readFully(tileMap[row], col, 16);
        col += 16;

        for (; col < mapCols; col++) {
            tileMap[row][col] = 0;
        }
        row++;
    }
    // Rows below the level are zeroed as well, because tileMap is reused from the previous level.
    for (; row < mapRows; row++) {
        for (col = 0; col < mapCols; col++) {
            tileMap[row][col] = 0;
        }
    }
    stream.close();
    return true;
            
            
        } catch (Exception exception) {
            exception.printStackTrace();
            showError(exception.toString(), ERROR_LEVEL);
            return false;
        }
    }

    /**
     * Finds the start cell, code 21, and places the sprite at its centre. It also counts goals
     * into carrotsLeft: code 19 in normal mode, 45 in egg mode. carrotsLeft must already be 0, as
     * startLevel() sets it. If several cells hold 21, the last one in row order wins.
     */
    private final void scanLevel() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                byte tile;
                if ((tile = tileMap[row][col]) == 21) {
                    playerCol = col;
                    playerRow = row;
                    playerPixelX = (playerCol << 4) + 8;
                    playerPixelY = (playerRow << 4) + 8;
                } else if (!eggMode && (tile == 19)) {
                    ++carrotsLeft;
                } else if (eggMode && (tile == 45)) {
                    ++carrotsLeft;
                }
            }
        }
    }

    /**
     * Linear search through this suite's store names. A null result from listRecordStores() means
     * no stores exist yet.
     */
    private final boolean hasRecordStore(String name) {
        String[] names;
        if ((names = RecordStore.listRecordStores()) == null) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores value big-endian in four bytes. Example: 123456 (0x0001E240) is written as 00 01 E2
     * 40.
     */
    private final void writeInt(byte[] bytes, int offset, int value) {
        int shift = 24;
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (0xff & value >>> shift);
            shift -= 8;
        }
    }

    /**
     * Reverses writeInt(). Each byte is shifted and then masked with 255 << shift, which strips
     * the sign extension a negative byte brings. Example: 00 01 E2 40 reads back as 123456; the E2
     * byte, which is -30 as a Java byte, contributes only 0xE200.
     */
    private final int readInt(byte[] bytes, int offset) {
        int shift = 24;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= 255 << shift & (bytes[offset + i] << shift);
            shift -= 8;
        }
        return value;
    }

    /**
     * Writes level + levelOffset, totalTime in ms and totalSteps into a 12-byte slot: record 2 for
     * normal mode, record 3 for egg mode. A new store first gets an empty record 1, so the slots
     * receive ids 2 and 3, since record ids start at 1. The other mode's slot is written as zeros,
     * which means no save. finishLevel() passes 1, so the slot names the next level to play.
     */
    private final void saveGame(int levelOffset) {
        try {
            byte[] slot = new byte[12];
            RecordStore store = RecordStore.openRecordStore("BobbySaveGame1", true);
            writeInt(slot, 0, level + levelOffset);
            writeInt(slot, 4, totalTime);
            writeInt(slot, 8, totalSteps);
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
                byte[] emptySlot = new byte[12];
                if (!eggMode) {
                    store.addRecord(slot, 0, slot.length);
                    store.addRecord(emptySlot, 0, emptySlot.length);
                } else {
                    store.addRecord(emptySlot, 0, emptySlot.length);
                    store.addRecord(slot, 0, slot.length);
                }
            } else {
                store.setRecord(eggMode ? 3 : 2, slot, 0, slot.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            showError("saveGame(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Zeroing the slot marks it empty (level 0), so the menu stops offering to load it.
     * setRecord() needs records 2 and 3 to exist; if they don't, the error alert appears.
     */
    private final void removeSaveGame() {
        try {
            byte[] bs = new byte[12];
            RecordStore store = RecordStore.openRecordStore("BobbySaveGame1", true);
            store.setRecord(eggMode ? 3 : 2, bs, 0, bs.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            showError("removeSaveGame(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Reads both slots into the saved* fields. The store must already hold records 2 and 3;
     * openMainMenu() calls this only once the store exists.
     */
    private final void loadGame() {
        try {
            byte[] bs = new byte[12];
            RecordStore store = RecordStore.openRecordStore("BobbySaveGame1", true);
            store.getRecord(2, bs, 0);
            savedLevelNormal = readInt(bs, 0);
            savedTimeNormal = readInt(bs, 4);
            savedStepsNormal = readInt(bs, 8);
            store.getRecord(3, bs, 0);
            savedLevelEgg = readInt(bs, 0);
            savedTimeEgg = readInt(bs, 4);
            savedStepsEgg = readInt(bs, 8);
            store.closeRecordStore();
            totalTimePacked = packTime(totalTime);
        } catch (Exception exception) {
            showError("loadGame(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Creates the store on first use, then reads the name, the current mode's per-level bests
     * (record 3 normal, 4 egg, 14 bytes per level) and that mode's top ten (record 5 or 6, 15
     * bytes per rank). It fills only the first 30 or 20 entries, so the arrays hold one mode's
     * data at a time, and eggMode must be set before the call.
     */
    private final void loadHighScores() {
        try {
            if (!hasRecordStore("BobbyHighScore1")) {
                createHighScores();
            }
            RecordStore store = RecordStore.openRecordStore("BobbyHighScore1", true);
            byte[] nameBytes = new byte[6];
            store.getRecord(2, nameBytes, 0);
            // Each stored byte becomes one char. Names contain only A-Z, 0-9 and space.
            for (int i = 0; i < 6; i++) {
                nameChars[i] = (char) nameBytes[i];
            }
            int bestRecord;
            int topRecord;
            int entryCount = 0;
            int offset = 0;
            if (eggMode) {
                bestRecord = 4;
                topRecord = 6;
                entryCount = 20;
            } else {
                bestRecord = 3;
                topRecord = 5;
                entryCount = 30;
            }
            // Entry layout: time at +0, steps at +4, name at +8..+13.
            byte[] bestBytes = new byte[14 * entryCount];
            store.getRecord(bestRecord, bestBytes, 0);
            for (int entry = 0; entry < entryCount; entry++) {
                bestTimes[entry] = readInt(bestBytes, offset);
                bestSteps[entry] = readInt(bestBytes, offset + 4);
                for (int c = 0; c < 6; c++) {
                    bestNames[entry][c] = (char) bestBytes[offset + 4 + 4 + c];
                }
                offset += 14;
            }
            offset = 0;
            // Rank layout: level byte at +0, time at +1, steps at +5, name at +9..+14.
            byte[] topBytes = new byte[150];
            store.getRecord(topRecord, topBytes, 0);
            for (int entry = 0; entry < 10; entry++) {
                topLevels[entry] = topBytes[offset];
                topTimes[entry] = readInt(topBytes, offset + 1);
                topSteps[entry] = readInt(topBytes, offset + 1 + 4);
                for (int c = 0; c < 6; c++) {
                    topNames[entry][c] = (char) topBytes[offset + 1 + 4 + 4 + c];
                }
                offset += 15;
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            showError("loadHighScore(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Mirror of loadHighScores(): it writes the name and the current mode's two lists, using the
     * same records and layouts. It opens the store without creating it, so the store must already
     * exist.
     */
    private final void saveHighScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("BobbyHighScore1", false);
            store.setRecord(2, new byte[]{(byte) nameChars[0], (byte) nameChars[1], (byte) nameChars[2], (byte) nameChars[3], (byte) nameChars[4], (byte) nameChars[5]}, 0, 6);
            byte[] bestBytes;
            byte[] topBytes;
            int offset = 0;
            int entry;
            int c;
            int bestRecord;
            int topRecord;
            int entryCount = 0;

            if (eggMode) {
                bestRecord = 4;
                topRecord = 6;
                entryCount = 20;
            } else {
                bestRecord = 3;
                topRecord = 5;
                entryCount = 30;
            }
            bestBytes = new byte[14 * entryCount];
            for (entry = 0; entry < entryCount; entry++) {
                writeInt(bestBytes, offset, bestTimes[entry]);
                writeInt(bestBytes, offset + 4, bestSteps[entry]);
                for (c = 0; c < 6; c++) {
                    bestBytes[offset + 4 + 4 + c] = (byte) bestNames[entry][c];
                }
                offset += 14;
            }
            store.setRecord(bestRecord, bestBytes, 0, bestBytes.length);
            offset = 0;
            topBytes = new byte[150];
            for (entry = 0; entry < 10; entry++) {
                topBytes[offset] = topLevels[entry];
                writeInt(topBytes, offset + 1, topTimes[entry]);
                writeInt(topBytes, offset + 1 + 4, topSteps[entry]);
                for (c = 0; c < 6; c++) {
                    topBytes[offset + 1 + 4 + 4 + c] = (byte) topNames[entry][c];
                }
                offset += 15;
            }
            store.setRecord(topRecord, topBytes, 0, topBytes.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            showError("saveHighScore(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Builds the store as an empty record 1, a blank six-space name as record 2, zeroed per-level
     * lists as records 3 (normal) and 4 (egg), and zeroed top ten lists as records 5 and 6. The
     * order of the addRecord calls fixes these ids, and loading and saving depend on them.
     */
    private final void createHighScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("BobbyHighScore1", true);
            store.addRecord(null, 0, 0);
            byte[] blankName = new byte[]{32, 32, 32, 32, 32, 32};
            store.addRecord(blankName, 0, 6);
            int offset = 0;
            int max = Math.max(30, 20);
            byte[] bestBytes = new byte[14 * max];
            int entry;
            for (entry = 0; entry < max; entry++) {
                writeInt(bestBytes, offset, 0);
                writeInt(bestBytes, offset + 4, 0);
                System.arraycopy(blankName, 0, bestBytes, offset + 4 + 4, 6);
                offset += 14;
            }
            store.addRecord(bestBytes, 0, 300);
            store.addRecord(bestBytes, 0, 200);
            offset = 0;
            byte[] topBytes = new byte[150];
            for (int rank = 0; rank < 10; rank++) {
                topBytes[offset] = 0;
                writeInt(topBytes, offset + 1, 0);
                writeInt(topBytes, offset + 1 + 4, 0);
                System.arraycopy(blankName, 0, topBytes, offset + 1 + 4 + 4, 6);
                offset += 15;
            }
            store.addRecord(topBytes, 0, topBytes.length);
            store.addRecord(topBytes, 0, topBytes.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            showError("createHighScore(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Adds an empty record 1, then the sound flag as one byte in record 2. On the first start
     * soundOn is true at this point, set by drawTitle().
     */
    private final void createOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("BobbyOptions1", true);
            store.addRecord(null, 0, 0);
            byte[] bs = new byte[1];
            if (soundOn) {
                bs[0] = 1;
            } else {
                bs[0] = 0;
            }
            store.addRecord(bs, 0, 1);
            store.closeRecordStore();
        } catch (Exception exception) {
            showError("createOptions(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Overwrites record 2 with 1 or 0. The store must exist, which drawTitle() ensures on the
     * first title paint.
     */
    private final void saveOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("BobbyOptions1", false);
            byte[] bs = new byte[1];
            if (soundOn) {
                bs[0] = 1;
            } else {
                bs[0] = 0;
            }
            store.setRecord(2, bs, 0, 1);
            store.closeRecordStore();
        } catch (Exception exception) {
            showError("saveOptions(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Any byte other than 1 is read as sound off.
     */
    private final void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("BobbyOptions1", false);
            byte[] bs = new byte[1];
            store.getRecord(2, bs, 0);
            if (bs[0] == 1) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            showError("loadOptions(): " + exception, ERROR_RECORD);
        }
    }

    /**
     * Resets the run totals and starts at level 1. eggMode and the back buffer must be set up
     * before the call.
     */
    private final void startNewGame() {
        level = 1;
        totalTime = 0;
        totalSteps = 0;
        startLevel();
    }

    /**
     * Loads and scans the level, centres the view, resets all per-level state, repaints the whole
     * view into the back buffer and restarts the timer. After that, 16 frozen ticks pass, then the
     * fade-in plays (state 6, frame counting down from 9) before input is read. The order matters:
     * scanLevel() needs the loaded map, centerView() needs the position scanLevel() sets, and
     * clearTileCache() must come before redrawArea() so every cell is drawn.
     */
    private final void startLevel() {
        levelSteps = 0;
        carrotsLeft = 0;
        showHud = true;
        freeScroll = false;
        loadLevel();
        scanLevel();
        centerView();
        System.gc();
        playerState = 6;
        bounceUp = false;
        frame = 9;
        moveRemaining = 0;
        autoMoving = false;
        tileEffectPending = false;
        idleTicks = 0;
        pauseTicks = 16;
        pendingAction = -1;
        keyCountA = 0;
        keyCountB = 0;
        keyCountC = 0;
        trapX = -1;
        stoneX = -1;
        nestX = -1;
        conveyorFrame = 3;
        finishFrame = 0;
        animToggle = false;
        clearTileCache();
        redrawArea(viewX, viewY);
        accumulatedTime = 0;
        
        if(timerMode == 0){
            timerStart = System.currentTimeMillis();
        }else{
            timerStart = 0;
        }
        secondsElapsed = 0;
        running = true;
        showLevelLabel = true;
    }

    /**
     * One play tick. While pauseTicks counts down, only the tiles animate; when it reaches 0,
     * pendingAction restarts the level or checks the highscore. Otherwise the left soft key opens
     * the pause menu, a new move may start, the sprite animates, and a move under way slides and
     * calls activateTile() at its midpoint. A player standing still turns idle, then free
     * scrolling and tile animation run, and the edge tiles are refreshed if the view moved.
     */
    private final void updateGame() {
        if (pauseTicks > 0) {
            animateTiles();
            pauseTicks--;
            if (pauseTicks == 0) {
                switch (pendingAction) {
                    case 0:
                        startLevel();
                        return;
                    case 1:
                        checkHighScore();
                    default:
                        return;
                }
            }
            return;
        }
        int oldX = viewX;
        int oldY = viewY;
        
        if(running){
            if(softLeftPressed){
                System.out.println("pause app");
                softLeftPressed = false;
                openPauseMenu();
                return;
            }
        }
        
        if (playerState <= 4) {
            // A move starts only after the previous one has fully ended (moveRemaining 0). frame
            // is reset to 3 at every move start.
            if ((moveRemaining == 0) && (tryAutoMove())) {
                tileEffectPending = true;
                frame = 3;
            }
        }
        animatePlayer();
        if (moveRemaining != 0) {
            // At 2 px per tick, moveRemaining runs 16, 14, 12, 10, 8, so the tile effect fires on
            // the fifth tick, halfway into the new cell.
            if (tileEffectPending && (moveRemaining == 8)) {
                tileEffectPending = false;
                activateTile();
            }
            idleTicks = 0;
            advanceMove(true);
            centerView();
        } else if (playerState < 4) {
            if (++idleTicks >= 160) {
                playerState = 4;
                frame = 0;
                bounceUp = true;
            }
        }
        handleScroll();
        animateTiles();
        if ((viewX != oldX) || (viewY != oldY)) {
            // 999 is a budget that one view change cannot reach, so the whole new edge row and
            // column are drawn.
            refreshRegion(viewX, viewY, 999);
        }
    }

    /**
     * Centres the view on the sprite and clamps it to 0..maxViewX and 0..maxViewY. Example: sprite
     * x 24 in a 176 px view gives 24 - 88 = -64, clamped to 0. In free scroll it does nothing, so
     * the panned view is kept.
     */
    private final void centerView() {
        if (!freeScroll) {
            viewX = playerPixelX - (viewW >> 1);
            viewY = playerPixelY - (viewH >> 1);
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX > maxViewX) {
                viewX = maxViewX;
            }
            if (viewY < 0) {
                viewY = 0;
                return;
            } else if (viewY > maxViewY) {
                viewY = maxViewY;
            }
        }
    }

    /**
     * Draws value right to left from a strip of 6 px wide digit glyphs. For each digit d it clips
     * a 6 by 9 window and shifts the strip 6 * d left. Example: 47 with 2 digits draws 7 at startX
     * + 6, then 47 % 100 / 10 = 4 at startX. Higher digits are dropped, so 123 in 2 digits shows
     * 23.
     */
    private final void drawNumber(Graphics graphics, int startX, int y, int value, int digits) {
        int base = 10;
        int place = 1;
        int digitX = startX + 6 * (digits - 1);
        for (int d = 0; d < digits; d++) {
            graphics.setClip(digitX, y, 6, 9);
            graphics.drawImage(numbersImage, digitX - (value % base / place * 6), y, Graphics.TOP | Graphics.LEFT);
            digitX -= 6;
            place = base;
            base *= 10;
        }
    }

    /**
     * The timer goes top left, the goal counter and icon top right, the free-scroll icon top
     * centre and the key icons below. Elapsed time is live only in STATE_LEVEL; in other states it
     * shows the banked accumulatedTime.
     */
    private final void drawHud(Graphics graphics) {
        
        long elapsed;
        if (state == STATE_LEVEL) {
            if(timerMode == 0){
                elapsed = (System.currentTimeMillis() - timerStart) + accumulatedTime;
            }else{
                elapsed = (secondsElapsed*1000) + accumulatedTime;
            }
        } else {
            elapsed = accumulatedTime;
        }
        // Example: 125430 ms gives 2 minutes and a remainder of 5430, which is 5 seconds, shown as
        // 02 and 05.
        int minutes = (int) (elapsed) / 60000;
        long remainder = elapsed % 60000;
        drawNumber(graphics, 2, 2, minutes, 2);
        int seconds = (int)remainder / 1000;
        drawNumber(graphics, 20, 2, seconds, 2);
        
        // The colon is the strip glyph at x 60, right after the ten digits. It blinks off on odd
        // seconds during play and stays on in other states.
        if (state != STATE_LEVEL || seconds % 2 == 0) {
            graphics.setClip(14, 2, 6, 9);
            graphics.drawImage(numbersImage, -46, 2, Graphics.TOP | Graphics.LEFT);
        
        }
        
        // hudImage layout, from the offsets used: x 0 is the 23 px normal counter icon, x 23 the
        // 17 px egg icon, x 40 the 21 px free-scroll icon, and x 61, 72 and 83 the three 11 px
        // key icons.
        int hudX;
        if (!eggMode) {
            hudX = (screenWidth - 23) - 2;
            graphics.setClip(hudX, 2, 23, 22);
            graphics.drawImage(hudImage, hudX, 2, Graphics.TOP | Graphics.LEFT);
        } else {
            hudX = (screenWidth - 17) - 2;
            graphics.setClip(hudX, 2, 17, 22);
            graphics.drawImage(hudImage, hudX - 23, 2, Graphics.TOP | Graphics.LEFT);
        }
        // The counter digits start 14 px left of the icon: two 6 px digits plus a 2 px gap.
        hudX -= 14;
        drawNumber(graphics, hudX, 10, carrotsLeft, 2);
        if (freeScroll) {
            int scrollX = (screenWidth - 21) >> 1;
            graphics.setClip(scrollX, 2, 21, 19);
            graphics.drawImage(hudImage, (scrollX - 23) - 17, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Key icons are placed right to left, 13 px apart, and only for counts above zero.
        int itemX = (screenWidth - 11) - 2;
        if (keyCountA > 0) {
            graphics.setClip(itemX, 26, 11, 18);
            graphics.drawImage(hudImage, ((itemX - 23) - 17) - 21, 26, Graphics.TOP | Graphics.LEFT);
            itemX -= 13;
        }
        if (keyCountB > 0) {
            graphics.setClip(itemX, 26, 11, 18);
            graphics.drawImage(hudImage, (((itemX - 23) - 17) - 21) - 11, 26, Graphics.TOP | Graphics.LEFT);
            itemX -= 13;
        }
        if (keyCountC > 0) {
            graphics.setClip(itemX, 26, 11, 18);
            graphics.drawImage(hudImage, ((((itemX - 23) - 17) - 21) - 11) - 11, 26, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Packs milliseconds as minutes << 16 | seconds << 8 | centiseconds. Example: 125430 ms gives
     * 2, 5 and 43, so (2 << 16) | (5 << 8) | 43. Seconds stay below 60 and centiseconds below 100,
     * so packed values compare in the same order as the times, which the best-time and top ten
     * checks rely on.
     */
    private final int packTime(int time) {
        int rest = time % 60000;
        return (time / 60000 << 16) | (rest / 1000 << 8) | (rest % 1000 / 10);
    }

    /**
     * Normal strips hold 18 by 25 frames, so frame f starts at 18 * f ((f << 4) + (f << 1)),
     * anchored 9 px left of and 17 px above the cell centre. The death strip (state 5) uses 22 by
     * 27 frames at 22 * f (16 + 8 - 2) with a slightly larger anchor. The clip is left set to the
     * frame.
     */
    private final void drawPlayer(Graphics graphics, int offsetX, int offsetY) {
        if (playerState != 5) {
            int x = ((playerPixelX - 9) - offsetX);
            int y = ((playerPixelY - 17) - offsetY);
            graphics.setClip(x, y, 18, 25);
            graphics.drawImage(bobbyFrames[playerState], x - ((frame << 4) + (frame << 1)), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int x = ((playerPixelX - 11) - offsetX);
        int y = ((playerPixelY - 19) - offsetY);
        graphics.setClip(x, y, 22, 27);
        graphics.drawImage(bobbyFrames[playerState], x - ((frame << 4) + (frame << 3) - (frame << 1)), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs halfway through each move, with playerRow and playerCol already on the new cell. It
     * first completes the change left pending by the previous cell: a nest becomes filled (46) and
     * the count drops, a trap (30) becomes armed (31), or a stone rotates. So leaving the last
     * nest straight onto the exit already counts. Then it handles the new cell: switches, keys and
     * locks, a carrot (19 to 20), or a nest, trap or stone recorded as pending. An armed trap
     * starts the death strip; an exit (44) with no goals left ends the level.
     */
    private final void activateTile() {
        byte tile = tileMap[playerRow][playerCol];
        if (nestX != -1) {
            if(soundOn)startSound(4, false);
            --carrotsLeft;
            tileMap[nestY][nestX] = 46;
            redrawArea(viewX, viewY);
            nestX = -1;
        } else if (trapX != -1) {
            tileMap[trapY][trapX] = 31;
            redrawArea(viewX, viewY);
            trapX = -1;
        } else if (stoneX != -1) {
            byte rotated = rotateTileCode(tileMap[stoneY][stoneX]);
            tileMap[stoneY][stoneX] = rotated;
            redrawArea(viewX, viewY);
            stoneX = -1;
        }
        if (tile == 22) {
            rotateStones();
            return;
        }
        if (tile == 38) {
            toggleSwitches();
            return;
        }
        // Codes 32 to 37 are counted or spent by activateKeyOrLock().
        if ((tile >= 32) && (tile <= 37)) {
            activateKeyOrLock(tile);
            return;
        }
        if (tile == 19) {
            if(soundOn)startSound(4, false);
            --carrotsLeft;
            tileMap[playerRow][playerCol] = 20;
            redrawArea(viewX, viewY);
            return;
        }
        if (tile == 45) {
            nestX = playerCol;
            nestY = playerRow;
            return;
        }
        if (tile == 30) {
            trapX = playerCol;
            trapY = playerRow;
            return;
        }
        if ((tile >= 24) && (tile <= 29)) {
            stoneX = playerCol;
            stoneY = playerRow;
            return;
        }
        // Death: frame -1 makes the strip start at 0, and pendingAction 0 makes updateGame()
        // restart the level after the strip and 32 further ticks.
        if (tile == 31) {
            running = false;
            showHud = false;
            recordTime();
            moveRemaining = 0;
            playerState = 5;
            pendingAction = 0;
            frame = -1;
            if (soundOn) {
                startSound(0, false);
            }
        } else if ((carrotsLeft == 0) && (tile == 44)) {
            running = false;
            showHud = false;
            recordTime();
            totalSteps += levelSteps;
            levelCompleted = true;
            savedPlayerState = playerState;
            playerState = 6;
            frame = -1;
            bounceUp = true;
            if (soundOn) {
                startSound(1, false);
            }
        }
    }

    /**
     * Runs rotateTileCode() on every cell. This turns every stone and also flips every rotary
     * switch between 22 and 23, including the one being stepped on.
     */
    private final void rotateStones() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                tileMap[row][col] = rotateTileCode(tileMap[row][col]);
            }
        }
        redrawArea(viewX, viewY);
    }

    /**
     * Codes 24..27 cycle 24, 25, 26, 27 and back to 24; 28 and 29 swap, as do 22 and 23. Every
     * other code is returned unchanged.
     */
    private final byte rotateTileCode(byte tile) {
        if (tile == 23) {
            return 22;
        } else if (tile == 22) {
            return 23;
        } else if (tile == 28) {
            return 29;
        } else if (tile == 29) {
            return 28;
        } else if ((tile >= 24) && (tile <= 27)) {
            byte next;
            if ((next = (byte) (tile + 1)) > 27) {
                next = 24;
            }
            return next;
        }
        return tile;
    }

    /**
     * Flips every conveyor switch between 38 and 39 and reverses every conveyor: 40 and 41 swap,
     * as do 42 and 43. Only code 38 triggers this in activateTile(), so a switch already at 39
     * does nothing.
     */
    private final void toggleSwitches() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                byte tile;
                if ((tile = tileMap[row][col]) == 39) {
                    tileMap[row][col] = 38;
                } else if (tile == 38) {
                    tileMap[row][col] = 39;
                } else if (tile == 40) {
                    tileMap[row][col] = 41;
                } else if (tile == 41) {
                    tileMap[row][col] = 40;
                } else if (tile == 42) {
                    tileMap[row][col] = 43;
                } else if (tile == 43) {
                    tileMap[row][col] = 42;
                }
            }
        }
        redrawArea(viewX, viewY);
    }

    /**
     * Keys that are picked up and locks that are opened both become plain floor, code 18. Only
     * opening a lock plays a sound. canMove() has already required a key before the player could
     * step onto a lock, so the counts never fall below 0.
     */
    private final void activateKeyOrLock(byte tile) {
        int changed = 0;
        if (tile == 32) {
            ++keyCountA;
        } else if (tile == 34) {
            ++keyCountB;
        } else if (tile == 36) {
            ++keyCountC;
        } else if (tile == 33) {
            --keyCountA;
            changed = 1;
        } else if (tile == 35) {
            --keyCountB;
            changed = 1;
        } else if (tile == 37) {
            --keyCountC;
            changed = 1;
        }
        if ((changed != 0) && soundOn) {
            startSound(5, false);
        }
        tileMap[playerRow][playerCol] = 18;
        redrawArea(viewX, viewY);
    }

    /**
     * Checks a one-cell move by dx, dy. Target codes below 18 block. The rest is checked in order:
     * the target stone must accept entry from this direction, the current stone must allow leaving
     * in it, a conveyor cannot be entered against its flow, a lock needs a matching key, and a
     * filled nest (46) blocks. Example: moving right (dx 1) onto 24 is refused, since 24 accepts
     * only dx -1 or dy -1.
     */
    private final boolean canMove(int dx, int dy) {
        boolean allowed = true;
        byte target;
        if ((target = tileMap[playerRow + dy][playerCol + dx]) >= 18) {
            byte current = tileMap[playerRow][playerCol];
            if (target == 28) {
                allowed = dx != 0;
            } else if (target == 29) {
                allowed = dy != 0;
            } else if (target == 24) {
                allowed = dx == -1 || dy == -1;
            } else if (target == 25) {
                allowed = dx == 1 || dy == -1;
            } else if (target == 26) {
                allowed = dx == 1 || dy == 1;
            } else if (target == 27) {
                allowed = dx == -1 || dy == 1;
            }
            if (!allowed) {
                return false;
            }
            if (current == 28) {
                allowed = dx != 0;
            } else if (current == 29) {
                allowed = dy != 0;
            } else if (current == 24) {
                allowed = dx == 1 || dy == 1;
            } else if (current == 25) {
                allowed = dx == -1 || dy == 1;
            } else if (current == 26) {
                allowed = dx == -1 || dy == -1;
            } else if (current == 27) {
                allowed = dx == 1 || dy == -1;
            }
            if (!allowed) {
                return false;
            }
            // Conveyor 40 runs left, so entering it while moving right is refused. 41, 42 and 43
            // work the same way for right, up and down.
            if (target == 40) {
                allowed = dx != 1;
            } else if (target == 41) {
                allowed = dx != -1;
            } else if (target == 42) {
                allowed = dy != 1;
            } else if (target == 43) {
                allowed = dy != -1;
            }
            if (!allowed) {
                return false;
            }
            if (target == 33) {
                allowed = keyCountA > 0;
            } else if (target == 35) {
                allowed = keyCountB > 0;
            }
            if (target == 37) {
                allowed = keyCountC > 0;
            }
            if (!allowed) {
                return false;
            }
            if (target == 46) {
                allowed = false;
            }
            return allowed;
        }
        return false;
    }

    /**
     * In free scroll, it pans 8 px per tick on one axis, checking left, right, up and down in that
     * order. It clamps to the view range and redraws the visible area if the view moved. The fire
     * flag toggles free scrolling, and leaving it recentres on the player.
     */
    private final void handleScroll() {
        if (freeScroll) {
            int oldX = viewX;
            int oldY = viewY;
            if (keyLeft) {
                viewX -= 8;
            } else if (keyRight) {
                viewX += 8;
            } else if (keyUp) {
                viewY -= 8;
            } else if (keyDown) {
                viewY += 8;
            }
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX > maxViewX) {
                viewX = maxViewX;
            }
            if (viewY < 0) {
                viewY = 0;
            } else if (viewY > maxViewY) {
                viewY = maxViewY;
            }
            if ((oldX != viewX) || (oldY != viewY)) {
                redrawArea(viewX, viewY);
            }
        }
        if (keyToggle) {
            keyToggle = false;
            freeScroll = !freeScroll;
            if (!freeScroll) {
                centerView();
                redrawArea(viewX, viewY);
            }
        }
    }

    /**
     * Starts the next move or returns false. On a conveyor (40..43) whose way is open, the player
     * is carried on. During a ride, holding a perpendicular key whose move is possible ends the
     * ride, and the key move below takes that key instead. Otherwise, outside free scroll, one
     * direction key is honoured, in the order left, right, up, down. Every move that starts sets
     * moveRemaining to 16 and points playerState the new way.
     */
    private final boolean tryAutoMove() {
        byte tile = tileMap[playerRow][playerCol];
        boolean wasAuto = autoMoving;
        autoMoving = true;
        if (tile == 40 && canMove(-1, 0)) {
            if (wasAuto && (keyUp && canMove(0, -1))) {
                autoMoving = false;
            } else if (wasAuto && (keyDown && canMove(0, 1))) {
                autoMoving = false;
            } else {
                --playerCol;
                playerState = 0;
            }
        } else if (tile == 41 && canMove(1, 0)) {
            if (wasAuto && (keyUp && canMove(0, -1))) {
                autoMoving = false;
            } else if (wasAuto && (keyDown && canMove(0, 1))) {
                autoMoving = false;
            } else {
                ++playerCol;
                playerState = 1;
            }
        } else if (tile == 42 && canMove(0, -1)) {
            if (wasAuto && (keyLeft && canMove(-1, 0))) {
                autoMoving = false;
            } else if (wasAuto && (keyRight && canMove(1, 0))) {
                autoMoving = false;
            } else {
                --playerRow;
                playerState = 2;
            }
        } else if (tile == 43 && canMove(0, 1)) {
            if (wasAuto && (keyLeft && canMove(-1, 0))) {
                autoMoving = false;
            } else if (wasAuto && (keyRight && canMove(1, 0))) {
                autoMoving = false;
            } else {
                ++playerRow;
                playerState = 3;
            }
        } else {
            autoMoving = false;
        }
        if (autoMoving) {
            moveRemaining = 16;
            return true;
        }
        if (!freeScroll) {
            if (keyLeft) {
                if (canMove(-1, 0)) {
                    // A step is counted only when the direction differs from playerState, so
                    // walking straight through several cells counts once. Example: after the
                    // fade-in the player faces down (3); right, right, up then counts 2. Conveyor
                    // rides change playerState without counting a step.
                    if (playerState != 0) {
                        ++levelSteps;
                    }
                    --playerCol;
                    playerState = 0;
                    moveRemaining = 16;
                    return true;
                }
            } else if (keyRight) {
                if (canMove(1, 0)) {
                    if (playerState != 1) {
                        ++levelSteps;
                    }
                    ++playerCol;
                    playerState = 1;
                    moveRemaining = 16;
                    return true;
                }
            } else if (keyUp) {
                if (canMove(0, -1)) {
                    if (playerState != 2) {
                        ++levelSteps;
                    }
                    --playerRow;
                    playerState = 2;
                    moveRemaining = 16;
                    return true;
                }
            } else if (keyDown && canMove(0, 1)) {
                if (playerState != 3) {
                    ++levelSteps;
                }
                ++playerRow;
                playerState = 3;
                moveRemaining = 16;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the sprite 2 px (play) or 1 px (title) in the walking direction. State 6 uses
     * savedPlayerState instead. Idle (4) and death (5) fall through to the default and don't move.
     */
    private final void advanceMove(boolean fast) {
        int dir = playerState;
        int step = fast ? 2 : 1;
        moveRemaining -= step;
        if (playerState == 6) {
            dir = savedPlayerState;
        }
        switch (dir) {
            case 0:
                playerPixelX -= step;
                return;
            case 1:
                playerPixelX += step;
                return;
            case 2:
                playerPixelY -= step;
                return;
            case 3:
                playerPixelY += step;
            default:
        
        }
    }

    /**
     * Walking states cycle frames 0..7 while walking and keep their frame when standing or being
     * carried. Idle swings frame between 0 and 2. Death counts 0..7, then holds 7 and sets
     * pauseTicks to 32. State 6 either counts up to 9 and calls finishLevel() (exit), or counts
     * down past 0 and turns into the down-facing pose at frame 3 (level start and title).
     */
    private final void animatePlayer() {
        switch (playerState) {
            case 0:
            case 1:
            case 2:
            case 3:
                if ((moveRemaining != 0) && (!autoMoving)) {
                    frame = (frame + 1) & 7;
                    return;
                }
                break;
            case 4:
                if (bounceUp) {
                    ++frame;
                    if (frame >= 3) {
                        frame = 1;
                        bounceUp = false;
                        return;
                    }
                    break;
                }
                --frame;
                if (frame < 0) {
                    frame = 1;
                    bounceUp = true;
                    return;
                }
                break;
            case 5:
                ++frame;
                if (frame >= 8) {
                    frame = 7;
                    pauseTicks = 32;
                    return;
                }
                break;
            case 6:
                if (bounceUp) {
                    ++frame;
                    if (frame >= 9) {
                        finishLevel();
                        return;
                    }
                    break;
                }
                --frame;
                if (frame < 0) {
                    playerState = 3;
                    frame = 3;
                   return;
                }
                break;
            default:
               return;
        }
    }

    /**
     * On every second call it advances the conveyor frames, and the exit frames once the exit is
     * open. It redraws only those tiles in the back buffer, found through tileCache.
     */
    private final void animateTiles() {
        if (!animToggle) {
            conveyorFrame = (conveyorFrame + 1) & 3;
            redrawTileType((byte) 42);
            redrawTileType((byte) 43);
            redrawTileType((byte) 41);
            redrawTileType((byte) 40);
            if (carrotsLeft == 0) {
                finishFrame = (finishFrame + 1) & 3;
                redrawTileType((byte) 44);
            }
            animToggle = true;
            return;
        }
        animToggle = false;
    }

    /**
     * Draws one 16 px tile into the back buffer at buffer pixel x, y. The tileset holds 8 tiles
     * per row, so code t sits at column t & 7, row t >> 3. Example: 19 is column 3, row 2, drawn
     * with the sheet shifted 48 px left and 32 px up. The open exit and the conveyors use their
     * own 4-frame strips instead.
     */
    private final void drawTile(byte tile, int x, int y) {
        bufferGraphics.setClip(x, y, 16, 16);
        if (tile == 44 && carrotsLeft == 0) {
            int offset = finishFrame << 4;
            bufferGraphics.drawImage(finishTileImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if ((tile >= 40) && (tile <= 43)) {
            int offset = conveyorFrame << 4;
            bufferGraphics.drawImage(conveyorImages[tile - 40], x - offset, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int tileRow;
        int rowOffset = (tileRow = tile >> 3) << 4;
        bufferGraphics.drawImage(tilesetImage, x - (tile - (tileRow << 3) << 4), y - rowOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the view size and derives the buffer size from it. Example: 176 by 208, tile-aligned,
     * gives 11 by 13 visible tiles and a 12 by 14 tile buffer of 192 by 224 px.
     */
    private final void setViewSize(int width, int height, boolean aligned) {
        viewW = width;
        viewH = height;
        tileAligned = aligned;
        visibleTilesX = (viewW + 16 - 1) >> 4;
        visibleTilesY = (viewH + 16 - 1) >> 4;
        int extra;
        if (!tileAligned) {
            extra = 3;
        } else {
            extra = 1;
        }
        bufferTilesW = visibleTilesX + extra;
        bufferTilesH = visibleTilesY + extra;
        bufferPixelW = bufferTilesW << 4;
        bufferPixelH = bufferTilesH << 4;
    }

    /**
     * Allocates the wrap-around buffer and marks every cell unknown (-1), so the first redraw
     * paints all of it. setViewSize() must run first.
     */
    private final void createBuffer() {
        backBuffer = Image.createImage(bufferPixelW, bufferPixelH);
        bufferGraphics = backBuffer.getGraphics();
        tileCache = new byte[bufferTilesH][bufferTilesW];
        for (int row = 0; row < bufferTilesH; row++) {
            for (int col = 0; col < bufferTilesW; col++) {
                tileCache[row][col] = -1;
            }
        }
    }

    /**
     * Forces the next redrawArea() to repaint every cell, without allocating a new buffer, since
     * -1 stands for no tile drawn yet.
     */
    private final void clearTileCache() {
        for (int row = 0; row < bufferTilesH; row++) {
            for (int col = 0; col < bufferTilesW; col++) {
                tileCache[row][col] = -1;
            }
        }
    }

    /**
     * Redraws each visible map cell whose cached code differs, stepping through buffer cells in
     * step with map cells and wrapping at the buffer edge. It is used after map changes and after
     * jumps of the view; an unchanged cell costs only a comparison.
     */
    private final void redrawArea(int x, int y) {
        int offset;
        if (!tileAligned) {
            offset = 1;
        } else {
            offset = 0;
        }
        int startCol = (x >> 4) - offset;
        int startRow = (y >> 4) - offset;
        int endCol = startCol + visibleTilesX + offset;
        int endRow = startRow + visibleTilesY + offset;
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= mapCols) {
            endCol = mapCols - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= mapRows) {
            endRow = mapRows - 1;
        }
        // Map column c goes to buffer column c % bufferTilesW, the wrap-around rule that
        // drawBuffer() relies on.
        int cacheCol = startCol % bufferTilesW;
        int cacheRow = startRow % bufferTilesH;
        for (int row = startRow; row <= endRow; row++) {
            int cacheX = cacheCol;
            for (int col = startCol; col <= endCol; col++) {
                redrawCell(col, row, cacheX, cacheRow);
                cacheX++;
                if (cacheX >= bufferTilesW) {
                    cacheX = 0;
                }
            }
            cacheRow++;
            if (cacheRow >= bufferTilesH) {
                cacheRow = 0;
            }
        }
    }

    /**
     * Cheaper update after scrolling: it redraws only the top and bottom rows of the visible
     * range, then its left and right columns, and stops once budget cells have been drawn.
     * Touching only the edges is enough when the view has moved less than a tile since the last
     * update, as with the 2 px steps of play.
     */
    private final void refreshRegion(int x, int y, int budget) {
        int offset;
         int endCol;
        int endRow;
        int clampStartCol;
        int clampEndCol;
        int topCacheRow;
        int bottomCacheRow;
        int cacheCol;
        int changed;
         if (!tileAligned) {
            offset = 1;
        } else {
            offset = 0;
        }
        int startCol = (x >> 4) - offset;
        int startRow = (y >> 4) - offset;
        endCol = startCol + visibleTilesX + offset;
        endRow = startRow + visibleTilesY + offset;
        clampStartCol = startCol >= 0 ? startCol : 0;
        clampEndCol = endCol < mapCols ? endCol : mapCols - 1;
        topCacheRow = startRow % bufferTilesH;
        bottomCacheRow = endRow % bufferTilesH;
        cacheCol = clampStartCol % bufferTilesW;
        changed = 0;
        for (int col = clampStartCol; col <= clampEndCol; col++) {
            if (startRow >= 0) {
                changed += redrawCell(col, startRow, cacheCol, topCacheRow);
            }
            if (changed >= budget) {
                break;
            }
            if (endRow < mapRows) {
                changed += redrawCell(col, endRow, cacheCol, bottomCacheRow);
            }
            if (changed >= budget) {
                break;
            }
            cacheCol++;
            if (cacheCol >= bufferTilesW) {
                cacheCol = 0;
            }
        }
        if (changed < budget) {
            int clampStartRow = startRow >= 0 ? startRow : 0;
            int clampEndRow = endRow < mapRows ? endRow : mapRows - 1;
            int leftCol = startCol % bufferTilesW;
            int rightCol = endCol % bufferTilesW;
            int cacheRow = clampStartRow % bufferTilesH;
            for (int row = clampStartRow; row <= clampEndRow; row++) {
                if (startCol >= 0) {
                    changed += redrawCell(startCol, row, leftCol, cacheRow);
                }
                if (changed >= budget) {
                    return;
                }
                if (endCol < mapCols) {
                    changed += redrawCell(endCol, row, rightCol, cacheRow);
                }
                if (changed >= budget) {
                    return;
                }
                cacheRow++;
                if (cacheRow >= bufferTilesH) {
                    cacheRow = 0;
                }
            }
            return;
        }
        return;
    }

    /**
     * Scans the buffer rather than the map, so only animated tiles currently in the buffer are
     * redrawn, at their buffer positions.
     */
    private final void redrawTileType(byte tile) {
        for (int row = 0; row < bufferTilesH; row++) {
            for (int col = 0; col < bufferTilesW; col++) {
                if (tileCache[row][col] == tile) {
                    drawTile(tile, col << 4, row << 4);
                }
            }
        }
    }

    /**
     * Returns 1 if the cell was drawn and 0 if the buffer already held this code; refreshRegion()
     * counts the result against its budget.
     */
    private final int redrawCell(int col, int row, int cacheX, int cacheY) {
        byte tile = tileMap[row][col];
        if (tileCache[cacheY][cacheX] == tile) {
            return 0;
        }
        tileCache[cacheY][cacheX] = tile;
        drawTile(tile, cacheX << 4, cacheY << 4);
        return 1;
    }

    /**
     * Blits the wrap-around buffer so that map pixel x, y lands at screen 0, 0. It adds copies to
     * the right, below and diagonally when the view crosses a buffer edge. Example: x 80 with a
     * 192 px buffer and a 176 px view gives offX 80; 80 + 176 = 256 > 192, so a second copy goes
     * at 112, where map column 12 (buffer column 0) belongs.
     */
    private final void drawBuffer(Graphics graphics, int x, int y) {
        if (backBuffer != null) {
            int wrapX = 0;
            int wrapY = 0;
            int offX = x % bufferPixelW;
            int offY = y % bufferPixelH;
            if ((offX + viewW) > bufferPixelW) {
                wrapX = 1;
            }
            if ((offY + viewH) > bufferPixelH) {
                wrapY = 1;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backBuffer, -offX, -offY, Graphics.TOP | Graphics.LEFT);
            if (wrapX != 0) {
                graphics.drawImage(backBuffer, bufferPixelW - offX, -offY, Graphics.TOP | Graphics.LEFT);
            }
            if (wrapY != 0) {
                graphics.drawImage(backBuffer, -offX, bufferPixelH - offY, Graphics.TOP | Graphics.LEFT);
            }
            if ((wrapX != 0) && (wrapY != 0)) {
                graphics.drawImage(backBuffer, bufferPixelW - offX, bufferPixelH - offY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Runs one step for the current state. STATE_INIT moves to loading and starts a CanvasRunner
     * on this canvas. The method returns true in the init, title, level, level result, highscore
     * and name-entry states. It returns false in all other states and after an exception, which is
     * shown as ERROR_TICK.
     */
    public final boolean tick() {
        try {
            switch (state) {
                case STATE_INIT:
                    state = STATE_LOADING;
                    System.gc();
                    new CanvasRunner(this).start();
                    return true;
                case STATE_LOADING:
                    tickLoading();
                    return false;
                case STATE_TITLE:
                    updateAttract();
                    return true;
                case STATE_MENU:
                    handleMainMenu();
                    return false;
                case STATE_LEVEL:
                    updateGame();
                    return true;
                case STATE_PAUSED:
                    handlePausedInput();
                    return false;
                case STATE_PAUSE_MENU:
                    handlePauseMenu();
                    return false;
                case STATE_LEVEL_RESULT:
                    handleLevelComplete();
                    return true;
                case STATE_LEVEL_TIMES:
                    handleLevelTimes();
                    return false;
                case STATE_HIGHSCORE:
                    handleNameInput();
                    return true;
                case STATE_TOP10:
                    handleTop10();
                    return false;
                case STATE_LOAD_MENU:
                    handleLoadMenu();
                    return false;
                case STATE_END:
                    handleEndInput();
                    return false;
                case STATE_MANUAL:
                    handleManualInput();
                    return false;
                case STATE_HELP:
                    handleHelp();
                    return false;
                case STATE_NAME:
                    moveNameCursor();
                    return true;
                case STATE_CONFIRM_QUIT:
                    handleQuitConfirm();
                    return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            showError("nextTick(): " + exception, ERROR_TICK);
        }
        return false;
    }

    /**
     * Highscore state. The first visit waits for the left soft key and opens name entry, which
     * returns here. The next tick then shifts ranks insertIndex..8 down by one, dropping the last
     * rank, writes the run at insertIndex, saves, and shows the top ten. The level stored is level
     * - 1, the number of levels finished.
     */
    private final void handleNameInput() {
        if (enteringName) {
            System.out.println("input3");
            for (int i = 9; i > insertIndex; i--) {
                topLevels[i] = topLevels[i - 1];
                topTimes[i] = topTimes[i - 1];
                topSteps[i] = topSteps[i - 1];
                System.arraycopy(topNames[i - 1], 0, topNames[i], 0, 6);
            }
            topLevels[insertIndex] = (byte) (level - 1);
            topTimes[insertIndex] = totalTimePacked;
            topSteps[insertIndex] = totalSteps;
            System.arraycopy(nameChars, 0, topNames[insertIndex], 0, 6);
            saveHighScores();
            openTop10(false);
            return;
        }
        System.out.println("input1");
        if (softLeftPressed) {
            System.out.println("input2");
            softLeftPressed = false;
            enteringName = true;
            startNameEntry();
        }
    }

    /**
     * Lays out a grid of 37 cells (A..Z, space, 0..9), centred, with two rows above it for the
     * name and one below for the hint. Example: 8 px letters give 12 px cells; at 176 px that is
     * 160 / 12 = 13 columns and (37 + 12) / 13 = 3 rows. nameLength starts after the last
     * non-space of the stored name, so that name can be edited.
     */
    private final void startNameEntry() {
        cellW = font.charWidth('X') + 4;
        cellH = font.getHeight() + 4;
        gridCols = ((screenWidth - 16) / cellW);
        nameGridX = (screenWidth - gridCols * cellW) >> 1;
        nameGridY = (screenHeight - (3 + (37 + gridCols - 1) / gridCols) * cellH) >> 1;
        nameLength = 6;
        while ((nameLength > 0) && (nameChars[nameLength - 1] == ' ')) {
            nameLength--;
        }
        redrawNeeded = true;
        cursorRow = 0;
        cursorCol = 0;
        prevCursorCol = -1;
        returnState = state;
        state = STATE_NAME;
    }

    /**
     * Moves the cursor over the 37-cell grid, wrapping in both directions. Fire appends the glyph
     * under the cursor, the right soft key erases the last char, and the left soft key returns to
     * returnState. Example with 13 columns: left from 0,0 goes to row 36 / 13 = 2, column 36 - 26
     * = 10, the last cell.
     */
    private final void moveNameCursor() {
        if (keyLeft) {
            keyLeft = false;
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = gridCols - 1;
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 36 / gridCols;
                    cursorCol = 36 - cursorRow * gridCols;
                }
            }
        } else if (keyRight) {
            keyRight = false;
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            cursorCol++;
            if (cursorCol >= gridCols) {
                cursorCol = 0;
                cursorRow++;
            }
            // Cells past index 36 in the last row are empty, so moving onto one wraps to the first
            // cell.
            if (cursorRow * gridCols + cursorCol >= 37) {
                cursorRow = 0;
                cursorCol = 0;
            }
        } else if (keyDown) {
            keyDown = false;
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            cursorRow++;
            if (cursorRow * gridCols + cursorCol >= 37) {
                cursorRow = 0;
            }
        } else if (keyUp) {
            keyUp = false;
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = 36 / gridCols;
                // Up from the top row lands in the last row, or one row higher if that column is
                // empty in the last row.
                if (cursorRow * gridCols + cursorCol >= 37) {
                    cursorRow--;
                }
            }
        } else if (keyToggle) {
            keyToggle = false;
            if (nameLength < 6) {
                int index;
                // Index 0..25 gives 'A'..'Z', 26 a space and 27..36 '0'..'9'.
                if ((index = cursorRow * gridCols + cursorCol) < 26) {
                    nameChars[nameLength] = (char) (65 + index);
                } else if (index == 26) {
                    nameChars[nameLength] = ' ';
                } else {
                    nameChars[nameLength] = (char) (48 + (index - 27));
                }
                nameLength++;
            }
        } else if (softRightPressed) {
            softRightPressed = false;
            if (nameLength > 0) {
                nameLength--;
                nameChars[nameLength] = ' ';
            }
        } else if (softLeftPressed) {
            softLeftPressed = false;
            state = returnState;
            return;
        }
        cursorBlink++;
        if (cursorBlink >= 4) {
            cursorBlink = 0;
        }
    }

    /**
     * Paints incrementally: the full grid only when redrawNeeded is set, then the previous cursor
     * cell in the normal colour, the current cell in the blinking colour, and the name line. The
     * space cell shows '_' while highlighted, and restoring it draws that '_' in black to erase
     * it. The name line is cleared and redrawn on every paint, with the underline at nameLength
     * blinking.
     */
    private final void drawNameEntry(Graphics graphics) {
        graphics.setFont(font);
        if (redrawNeeded) {
            redrawNeeded = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16681216);
            int col = 0;
            int cellX = nameGridX;
            int cellY = nameGridY + (cellH << 1);
            for (int idx = 0; idx < 37; idx++) {
                char glyph;
                if (idx < 26) {
                    glyph = (char) (65 + idx);
                } else if (idx == 26) {
                    glyph = ' ';
                } else {
                    glyph = (char) (48 + (idx - 27));
                }
                graphics.drawChar(glyph, cellX + (cellW - font.charWidth(glyph) >> 1), cellY + 2, Graphics.TOP | Graphics.LEFT);
                if (idx < 37) {
                    col++;
                    if (col >= gridCols) {
                        col = 0;
                        cellX = nameGridX;
                        cellY += cellH;
                    } else {
                        cellX += cellW;
                    }
                }
            }
            graphics.drawString("(press fire to set char)", screenWidth >> 1, cellY + cellH, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0);
            graphics.drawString("Continue", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString("Continue", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString("Erase", screenWidth - 4, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(16777215);
            graphics.drawString("Erase", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (prevCursorCol != -1) {
            char prevGlyph;
            graphics.setColor(16681216);
            int prevIdx = prevCursorRow * gridCols + prevCursorCol;
            if (prevIdx < 26) {
                prevGlyph = (char) (65 + prevIdx);
            } else if (prevIdx == 26) {
                prevGlyph = '_';
                graphics.setColor(0);
            } else {
                prevGlyph = (char) (48 + (prevIdx - 27));
            }
            int prevX = nameGridX + prevCursorCol * cellW;
            int prevY = nameGridY + (cellH << 1) + prevCursorRow * cellH;
            graphics.drawChar(prevGlyph, prevX + (cellW - font.charWidth(prevGlyph) >> 1), prevY + 2, Graphics.TOP | Graphics.LEFT);
            prevCursorCol = -1;
        }
        if (cursorBlink < 2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(12018432);
        }
        int idx;
        char glyph;
        if ((idx = cursorRow * gridCols + cursorCol) < 26) {
            glyph = (char) (65 + idx);
        } else if (idx == 26) {
            glyph = '_';
        } else {
            glyph = (char) (48 + (idx - 27));
        }
        int curX = nameGridX + cursorCol * cellW;
        int curY = nameGridY + (cellH << 1) + cursorRow * cellH;
        graphics.drawChar(glyph, curX + (cellW - font.charWidth(glyph) >> 1), curY + 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.fillRect(0, nameGridY, screenWidth, cellH << 1);
        int nameY = nameGridY;
        int labelX;
        int nameX = (labelX = (screenWidth - font.stringWidth("Name: ") - (cellW - 2) * 6) >> 1) + font.stringWidth("Name: ");
        graphics.setColor(16681216);
        graphics.drawString("Name: ", labelX, nameY, Graphics.TOP | Graphics.LEFT);
        int charX = nameX;
        for (int i = 0; i < 6; i++) {
            graphics.setColor(16681216);
            graphics.drawChar(nameChars[i], charX + (cellW - 2 - font.charWidth(nameChars[i]) >> 1), nameY, Graphics.TOP | Graphics.LEFT);
            if (i == nameLength) {
                if (cursorBlink < 2) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(12018432);
                }
            }
            graphics.drawLine(charX, nameY + cellH - 4, charX + cellW - 4, nameY + cellH - 4);
            charX += cellW - 2;
        }
    }

    /**
     * Repaints only on ticks where the runner frame advanced or loadStep changed since the last
     * repaint.
     */
    private final void tickLoading() {
        if (!blinkOn) {
            spinnerFrame = (spinnerFrame + 1) & 7;
        }
        if (!blinkOn || loadStep != lastLoadStep) {
            lastLoadStep = loadStep;
            repaint();
            serviceRepaints();
        }
        blinkOn = !blinkOn;
    }

    /**
     * Title screen: the left soft key opens the menu. Otherwise the sprite walks to random x
     * positions at 1 px per tick and pauses between walks. After a walk (waitTicks -1) it faces
     * down and waits (r % 6 + 1) * 32 ticks, made positive, so 0..192. At waitTicks 0 it picks an
     * even targetX and starts walking. While it waits, it turns idle after 64 ticks.
     */
    private final void updateAttract() {
        if (softLeftPressed) {
            softLeftPressed = false;
            openMainMenu();
            return;
        }
        animatePlayer();
        if (playerState <= 4) {
            if (moveRemaining != 0) {
                advanceMove(false);
                return;
            }
            if (waitTicks <= 0) {
                if (waitTicks == -1) {
                    waitTicks = (random.nextInt() % 6 + 1) << 5;
                    if (waitTicks < 0) {
                        waitTicks = -waitTicks;
                    }
                    frame = 3;
                    playerState = 3;
                    return;
                }
                // Example at 176 px: r % 78 lies in -77..77, which becomes -144..164 after
                // doubling and adding 10. Negatives are made positive, so targetX falls in 0..164.
                targetX = ((random.nextInt() % ((screenWidth - 20) >> 1)) << 1) + 10;
                if (targetX < 0) {
                    targetX = -targetX;
                }
                if (playerPixelX < targetX) {
                    playerState = 1;
                    moveRemaining = targetX - playerPixelX;
                } else {
                    playerState = 0;
                    moveRemaining = playerPixelX - targetX;
                }
                frame = 3;
                waitTicks = -1;
                idleTicks = 0;
                return;
            }
            --waitTicks;
            if (playerState != 4) {
                if (++idleTicks >= 64) {
                    playerState = 4;
                    frame = 0;
                    bounceUp = true;
                    return;
                }
            }
        }
    }

    /**
     * Builds the main menu, with Load Game first when either save slot holds a level. Without
     * saves the items are New Game, Top 10 Highscore, Top level times, Sound, Manual, Credits and
     * Quit Game, 7 in all (menuCount 6 + 1).
     */
    private final void openMainMenu() {
        int offset = 0;
        if (hasRecordStore("BobbySaveGame1")) {
            loadGame();
            if (savedLevelNormal != 0 || savedLevelEgg != 0) {
                menuItems[0] = "Load Game";
                offset = 1;
            }
        }
        menuItems[0 + offset] = "New Game";
        menuItems[1 + offset] = "Top 10 Highscore";
        menuItems[2 + offset] = "Top level times";
        menuItems[3 + offset] = soundOn ? "Sound: on" : "Sound: off";
        // The increment moves the last three items one place past the sound item.
        offset++;
        menuItems[3 + offset] = "Manual";
        menuItems[4 + offset] = "Credits";
        menuItems[5 + offset] = "Quit Game";
        menuTop = 0;
        menuSel = 0;
        menuCount = 6 + offset;
        state = STATE_MENU;
        repaint();
        serviceRepaints();
    }

    /**
     * Pick menu: back returns to the main menu. A choice sets eggMode from its label, then,
     * depending on menuMode, starts a new game, shows the top ten or the level times, or loads
     * that mode's save. Starting play stops the music, creates the back buffer and loads that
     * mode's records before the level, since the result screen compares against bestTimes.
     */
    private final void handleLoadMenu() {
        int selected;
        if ((selected = pollMenuSelection()) == -1) {
            openMainMenu();
            return;
        }
        if (selected >= 0) {
            if (menuItems[selected].equals("Carrot Harvest")) {
                eggMode = false;
            } else {
                eggMode = true;
            }
            switch (menuMode) {
                case 0:
                    stopSound();
                    soundStarted = false;
                    levelCompleted = false;
                    rebuildBuffer();
                    loadHighScores();
                    startNewGame();
                    state = STATE_LEVEL;
                    return;
                case 1:
                    openTop10(true);
                    return;
                case 2:
                    openLevelTimes();
                    return;
                case 3:
                    if (!eggMode) {
                        level = savedLevelNormal;
                        totalTime = savedTimeNormal;
                        totalSteps = savedStepsNormal;
                    } else {
                        level = savedLevelEgg;
                        totalTime = savedTimeEgg;
                        totalSteps = savedStepsEgg;
                    }
                    stopSound();
                    soundStarted = false;
                    levelCompleted = false;
                    rebuildBuffer();
                    loadHighScores();
                    startLevel();
                    state = STATE_LEVEL;
                default:
                
        }
    }
    }

    /**
     * Acts on the main menu by item label. Load Game asks for the mode only when both slots hold a
     * save; otherwise it loads the filled slot directly. Sound toggles the option, starts or stops
     * the title music, saves the option and relabels the item in place.
     */
    private final void handleMainMenu() {
        int selected;
        if ((selected = pollMenuSelection()) == -1) {
            showTitle(false);
            return;
        }
        if (selected >= 0) {
            if (menuItems[selected].equals("Load Game")) {
                if (savedLevelNormal != 0 && savedLevelEgg != 0) {
                    openPickMenu(3);
                    return;
                }
                if (savedLevelNormal != 0) {
                    eggMode = false;
                    level = savedLevelNormal;
                    totalTime = savedTimeNormal;
                    totalSteps = savedStepsNormal;
                } else {
                    eggMode = true;
                    level = savedLevelEgg;
                    totalTime = savedTimeEgg;
                    totalSteps = savedStepsEgg;
                }
                stopSound();
                soundStarted = false;
                levelCompleted = false;
                rebuildBuffer();
                loadHighScores();
                startLevel();
                state = STATE_LEVEL;
                return;
            }
            if (menuItems[selected].equals("New Game")) {
                openPickMenu(0);
                return;
            }
            if (menuItems[selected].equals("Top 10 Highscore")) {
                openPickMenu(1);
                return;
            }
            if (menuItems[selected].equals("Top level times")) {
                openPickMenu(2);
                return;
            }
            if (menuItems[selected].startsWith("Sound")) {
                soundOn = !soundOn;
                if(!soundOn){
                    stopSound();
                    soundStarted = false;
                }else{
                    startSound(3, true);
                    soundStarted = true;
                }
                saveOptions();
                menuItems[selected] = soundOn ? "Sound: on" : "Sound: off";
                repaint();
                serviceRepaints();
                return;
            }
            if (menuItems[selected].equals("Manual")) {
                showTextScreen(manualText);
                return;
            }
            if (menuItems[selected].equals("Credits")) {
                showTextScreen(creditsText);
                return;
            }
            if (menuItems[selected].equals("Quit Game")) {
           
                midlet.quit();
            }
        }
    }

    /**
     * Reads one menu key per tick. Up and down move the selection with wrap-around, fire or the
     * left soft key returns the selected index, the right soft key returns -1, and -2 means no
     * choice yet. Example with visibleRows 5: selecting item 6 sets menuTop to 6 - 5 + 1 = 2, so
     * items 2..6 are shown.
     */
    private final int pollMenuSelection() {
        int oldSel = menuSel;
        if (keyUp) {
            if (menuSel > 0) {
                menuSel--;
            } else {
                menuSel = menuCount - 1;
            }
            keyUp = false;
        } else if (keyDown) {
            if (menuSel < menuCount - 1) {
                menuSel++;
            } else {
                menuSel = 0;
            }
            keyDown = false;
        } else if ((softLeftPressed || softRightPressed) || keyToggle) {
            if (keyToggle) {
                keyToggle = false;
                softLeftPressed = true;
            }
            if (softLeftPressed) {
                softLeftPressed = false;
                return menuSel;
            }
            softRightPressed = false;
            return -1;
        }
        if (menuSel < menuTop) {
            menuTop = menuSel;
        } else if (menuSel >= menuTop + visibleRows) {
            menuTop = (menuSel - visibleRows + 1);
        }
        if (menuSel != oldSel) {
            repaint();
            serviceRepaints();
        }
        return -2;
    }

    /**
     * Banks the current running stretch into accumulatedTime. It acts only in STATE_LEVEL; in
     * other states nothing is banked.
     */
    public final void pauseTimer() {
        if (state == STATE_LEVEL) {
             if(timerMode == 0){
                accumulatedTime += System.currentTimeMillis() - timerStart;
            }else{
                 accumulatedTime += (secondsElapsed*1000) - timerStart;
                
            }
            
          
        }
    }

    /**
     * Starts a new running stretch in STATE_LEVEL; the banked time stays in accumulatedTime.
     */
    public final void resumeTimer() {
        if (state == STATE_LEVEL) {
            if(timerMode == 0){
                timerStart = System.currentTimeMillis();
            }else{
                timerStart = 0;
                secondsElapsed = 0;
            }
        }
    }

    /**
     * Stops the timer and lists Pause (from play) or Continue (from the paused state) first,
     * followed by restart, help, sound and quit.
     */
    private final void openPauseMenu() {
        
        pauseTimer();
        running = false;
        if (state == STATE_LEVEL) {
            menuItems[0] = "Pause";
        } else {
            menuItems[0] = "Continue";
        }
        menuItems[1] = "Restart level";
        menuItems[2] = "Help";
        menuItems[3] = soundOn ? "Sound: on" : "Sound: off";
        menuItems[4] = "Quit Game";
        menuTop = 0;
        menuSel = 0;
        menuCount = 5;
        previousState = state;
        state = STATE_PAUSE_MENU;
        repaint();
        serviceRepaints();
    }

    /**
     * Back returns to the previous state, restarting the timer only if that state was play. Pause
     * leads to STATE_PAUSED with the timer still stopped, and Continue returns to play with a new
     * timer stretch. Restart and Quit play the death strip in STATE_LEVEL, and pendingAction 0 or
     * 1 decides what follows it.
     */
    private final void handlePauseMenu() {
        int selected;
        if ((selected = pollMenuSelection()) == -1) {
            running = true;
            if (previousState == STATE_LEVEL) {
                 if(timerMode == 0){
                        timerStart = System.currentTimeMillis();
                 }else {
                        timerStart = 0;
                        secondsElapsed = 0;
                 }
            }
            state = previousState;
            repaint();
            serviceRepaints();
            return;
        }
        if (selected >= 0) {
            if (!menuItems[selected].equals("Pause")) {
                if (!menuItems[selected].equals("Continue")) {
                    if (menuItems[selected].equals("Restart level")) {
                        playerState = 5;
                        frame = -1;
                        moveRemaining = 0;
                        pendingAction = 0;
                        // timerStart is reset first so that recordTime() adds only the banked
                        // accumulatedTime, not the time spent in the menu.
                        if (previousState == STATE_LEVEL || previousState == STATE_PAUSED) {
                            if(timerMode == 0){
                                timerStart = System.currentTimeMillis();
                            }else{
                                timerStart = 0;
                                secondsElapsed = 0;
                            }
                        }
                        showHud = false;
                        recordTime();
                        if (soundOn) {
                            startSound(0, false);
                        }
                        state = STATE_LEVEL;
                        return;
                    } else if (menuItems[selected].equals("Help")) {
                        openHelp();
                        return;
                    } else if (menuItems[selected].startsWith("Sound")) {
                        soundOn = !soundOn;
                        saveOptions();
                        menuItems[selected] = soundOn ? "Sound: on" : "Sound: off";
                        repaint();
                        serviceRepaints();
                        return;
                    } else if (menuItems[selected].equals("Quit Game")) {
                        playerState = 5;
                        frame = -1;
                        moveRemaining = 0;
                        pendingAction = 1;
                        if (previousState == STATE_LEVEL || previousState == STATE_PAUSED) {
                            if(timerMode == 0){
                                timerStart = System.currentTimeMillis();
                            }else {
                                timerStart = 0;
                                secondsElapsed = 0;
                            }
                        }
                        showHud = false;
                        recordTime();
                        if (soundOn) {
                            startSound(0, false);
                        }
                        state = STATE_LEVEL;
                    }
                    return;
                }
            }
            running = true;
            if (previousState == STATE_LEVEL) {
                state = STATE_PAUSED;
                repaint();
                serviceRepaints();
                return;
            }
             if(timerMode == 0){
                timerStart = System.currentTimeMillis();
             }else{
                 timerStart = 0;
                 secondsElapsed = 0;
             }
           state = STATE_LEVEL;
        }
    }

    /**
     * levelTimePacked is the packed level time, totalTime the running sum in ms, and
     * totalTimePacked that sum packed.
     */
    private final void recordTime() {
        
        int elapsed;
        if(timerMode == 0){
            elapsed = (int) (System.currentTimeMillis() - timerStart + accumulatedTime);
        }else{
           elapsed = (int) ((secondsElapsed*1000) - timerStart + accumulatedTime);
        }
        
        // Example: 90500 ms in the level gives levelTimePacked (1 << 16) | (30 << 8) | 50, and
        // 90500 is added to totalTime.
        levelTimePacked = packTime(elapsed);
        totalTime = totalTime + elapsed;
        totalTimePacked = packTime(totalTime);
    }

    /**
     * While paused, only the left soft key does anything: it reopens the pause menu, which then
     * shows Continue.
     */
    private final void handlePausedInput() {
        if (softLeftPressed) {
            softLeftPressed = false;
            openPauseMenu();
        }
    }

    /**
     * Result screen steps. In step 0, Continue either records a new best for the level (no record
     * yet, a faster packed time, or the same time in fewer steps), storing it with a placeholder
     * name and moving to step 1, or goes straight on to the next level or the end screen. Step 1
     * waits for Continue and opens name entry, which returns here as step 2; the typed name then
     * replaces the placeholder and play moves on.
     */
    private final void handleLevelComplete() {
        switch (subState) {
            case 0:
                if (softLeftPressed) {
                    softLeftPressed = false;
                    if (bestTimes[level - 1] == 0 || bestTimes[level - 1] > levelTimePacked || bestTimes[level - 1] == levelTimePacked && bestSteps[level - 1] > levelSteps) {
                        subState = 1;
                        cursorBlink = 0;
                        nameLength = 0;
                        enteringName = false;
                        bestTimes[level - 1] = levelTimePacked;
                        bestSteps[level - 1] = levelSteps;
                        char[] placeholder = {'X', 'Y', 'Z', ' ', ' ', ' '};
                        System.arraycopy(placeholder, 0, bestNames[level - 1], 0, 6);
                        saveHighScores();
                        return;
                    }
                    // Levels run 1..20 in egg mode and 1..30 otherwise; past the last level the
                    // end screen follows.
                    level++;
                    int lastLevel;
                    if (eggMode) {
                        lastLevel = 20;
                    } else {
                        lastLevel = 30;
                    }
                    if (level > lastLevel) {
                        showFinalScreen();
                        return;
                    }
                    startLevel();
                    state = STATE_LEVEL;
                    return;
                }
                break;
            default:
                if (!enteringName) {
                    if (softLeftPressed) {
                        softLeftPressed = false;
                        enteringName = true;
                        subState++;
                        startNameEntry();
                        return;
                    }
                    return;
                }
                softLeftPressed = false;
                bestTimes[level - 1] = levelTimePacked;
                bestSteps[level - 1] = levelSteps;
                System.arraycopy(nameChars, 0, bestNames[level - 1], 0, 6);
                saveHighScores();
                level++;
                int lastLevel;
                if (eggMode) {
                    lastLevel = 20;
                } else {
                    lastLevel = 30;
                }
                if (level > lastLevel) {
                    showFinalScreen();
                    return;
                }
                startLevel();
                state = STATE_LEVEL;
        }
    }

    /**
     * Loading the end image drops the back buffer, so a later game must create it again, which
     * rebuildBuffer() does.
     */
    private final void showFinalScreen() {
        loadEndImage();
        if(soundOn)startSound(2, false);
        state = STATE_END;
        repaint();
        serviceRepaints();
    }

    /**
     * Continue leads to checkHighScore(), which either offers a top ten entry or returns to the
     * title.
     */
    private void handleEndInput() {
        if (softLeftPressed) {
            softLeftPressed = false;
            checkHighScore();
        }
    }

    /**
     * Shows a scrolling text with a Back label; the main menu uses it for the manual and the
     * credits.
     */
    private final void showTextScreen(String helpText) {
        this.helpText = helpText;
        wrapText();
        state = STATE_MANUAL;
        repaint();
        serviceRepaints();
    }

    /**
     * Back releases the wrapped text and returns to the main menu; up and down scroll the text.
     */
    private final void handleManualInput() {
        if (softRightPressed) {
            softRightPressed = false;
            wrapChars = null;
            wrapBreaks = null;
            openMainMenu();
        }
        scrollText();
    }

    /**
     * The left soft key quits the midlet, and the right soft key returns to the main menu.
     */
    private final void handleQuitConfirm() {
        if (softRightPressed) {
            softRightPressed = false;
            wrapChars = null;
            wrapBreaks = null;
            openMainMenu();
        } else if (softLeftPressed) {
            
            midlet.quit();  
        }
        scrollText();
    }

    /**
     * Moves one line per press, keeping textScroll within 0..textLineCount - visibleRows.
     */
    private final void scrollText() {
        int oldScroll = textScroll;
        if (keyUp) {
            keyUp = false;
            if (textScroll > 0) {
                textScroll--;
            }
        } else if (keyDown) {
            keyDown = false;
            if (textScroll < textLineCount - visibleRows) {
                textScroll++;
            }
        }
        if (textScroll != oldScroll) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Splits helpText into lines no wider than the screen minus 24 px and stores the end index of
     * each line. Words are added while the line stays narrower than the limit, and a newline
     * always ends a line. A single word wider than the limit is cut between characters, and the
     * next line starts right at the cut; otherwise the next line starts after the separating space
     * or newline. Leading spaces are skipped.
     */
    private final void wrapText() {
        if (wrapBreaks == null) {
            System.gc();
            wrapBreaks = new Vector(100,50);
        } else {
            wrapBreaks.removeAllElements();
        }
        wrapChars = helpText.toCharArray();
        textLineCount = 0;
        textScroll = 0;
        int pos = 0;
        int more = 1;
        int maxWidth = screenWidth - 24;
        if (helpText.length() <= 0) {
            textLineCount = wrapBreaks.size();
            return;
        }
        while (more != 0) {
            int forced = 0;
            for (; pos < helpText.length(); pos++) {
                if (helpText.charAt(pos) != ' ') {
                    break;
                }
            }
            if (pos >= helpText.length()) {
                return;
            }
            int spaceIdx = helpText.indexOf(" ", pos);
            int newlineIdx = helpText.indexOf("\n", pos);
            // indexOf returns -1 when a separator is absent, so min picks the nearer separator
            // only when both exist. Otherwise max takes the one that was found, or the text end is
            // used.
            int end = Math.min(spaceIdx, newlineIdx);
            if (end < 0) {
                end = Math.max(spaceIdx, newlineIdx);
            }
            if (end < 0) {
                end = helpText.length();
            }
            if (font.substringWidth(helpText, pos, end - pos) > maxWidth) {
                forced = 1;
                --end;
                for (; font.substringWidth(helpText, pos, end - pos) > maxWidth; --end) {
                }
            } else if ((end < helpText.length() && helpText.charAt(end) != '\n')) {
                int lastEnd = end;
                while ((font.substringWidth(helpText, pos, end - pos) < maxWidth)) {
                    if ((end >= helpText.length() || helpText.charAt(end) == '\n')) {
                        break;
                    }
                    lastEnd = end;
                    int nextSpace = helpText.indexOf(" ", end + 1);
                    int nextNewline = helpText.indexOf("\n", end + 1);
                    end = Math.min(nextSpace, nextNewline);
                    if (end < 0) {
                        end = Math.max(nextSpace, nextNewline);
                    }
                    if (end < 0) {
                        end = helpText.length();
                    }
                }
                // If the last word added made the line too wide, the line falls back to the end of
                // the previous word.
                if (font.substringWidth(helpText, pos, end - pos) > maxWidth) {
                    end = lastEnd;
                }
            }
            wrapBreaks.addElement(new Integer(end));
            if (forced == 0) {
                end++;
            }
            pos = end;
            if (end >= helpText.length()) {
                more = 0;
            }
        }
        textLineCount = wrapBreaks.size();
    }

    /**
     * Draws up to lines wrapped lines from textScroll on, each starting where the previous one
     * ended, skipping one leading space or newline. Rows are font height + 2 apart. The left
     * margin is 6 px, or 15 px on screens 220 px wide and at least 175 px tall.
     */
    private final void drawWrappedText(Graphics graphics, int y, int lines) {
        int shown = 0;
        int line = textScroll;
        int textX = 6;
        if (screenHeight >= 175 && screenWidth == 220) {
            textX = 15;
        }
        int height = font.getHeight();
        int start = 0;
        if (line >= textLineCount) {
            return;
        }
        if (line > 0) {
            start = ((Integer) wrapBreaks.elementAt(line - 1)).intValue();
        }
        graphics.setColor(16777215);
        graphics.setFont(font);
        while (line < textLineCount) {
            if (shown >= lines) {
                break;
            }
            int end = ((Integer) wrapBreaks.elementAt(line)).intValue();
            char ch;
            if ((ch = helpText.charAt(start)) == '\n' || ch == ' ') {
                start++;
            }
            if (end > start) {
                graphics.drawChars(wrapChars, start, end - start, textX, y, Graphics.TOP | Graphics.LEFT);
            }
            y += height + 2;
            shown++;
            line++;
            start = end;
        }
    }

    private final void drawTextScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(0, 0, screenWidth - 1, screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        drawWrappedText(graphics, 16, visibleRows);
        if (textScroll > 0) {
            graphics.drawImage(arrowUpImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        }
        if (textScroll < textLineCount - visibleRows) {
            graphics.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setColor(16777215);
        graphics.drawString("Back", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Same layout as the text screen, with YES and NO on the soft keys.
     */
    private final void drawConfirmScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(0, 0, screenWidth - 1, screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        drawWrappedText(graphics, 16, visibleRows);
        if (textScroll > 0) {
            graphics.drawImage(arrowUpImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        }
        if (textScroll < textLineCount - visibleRows) {
            graphics.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setColor(16777215);
        graphics.drawString("YES", 6, screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("NO", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Loads the chosen mode's records and shows two rows per level: 40 rows in egg mode, 60
     * otherwise.
     */
    private final void openLevelTimes() {
        loadHighScores();
        scrollOffset = 0;
        scrollRows = eggMode ? 20 : 30;
        scrollRows <<= 1;
        scrollTick = 0;
        state = STATE_LEVEL_TIMES;
        repaint();
        serviceRepaints();
    }

    /**
     * Asks for the mode; handleLoadMenu() acts on the answer according to menuMode.
     */
    private final void openPickMenu(int pick) {
        menuMode = pick;
        menuItems[0] = "Carrot Harvest";
        menuItems[1] = "Easter Eggs";
        menuTop = 0;
        menuSel = 0;
        menuCount = 2;
        state = STATE_LOAD_MENU;
        repaint();
        serviceRepaints();
    }

    private final void handleLevelTimes() {
        if (softRightPressed) {
            softRightPressed = false;
            openMainMenu();
        }
        tickScoreList();
    }

    /**
     * Scrolls one row every fourth tick while up or down is held, since these flags stay set until
     * the key is released. The offset stays within 0..scrollRows - visibleRows.
     */
    private final void tickScoreList() {
        if (scrollTick == 0) {
            int oldOffset = scrollOffset;
            if (keyUp) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            } else if (keyDown && (scrollOffset < scrollRows - visibleRows)) {
                scrollOffset++;
            }
            if (scrollOffset != oldOffset) {
                repaint();
                serviceRepaints();
            }
        }
        scrollTick++;
        if (scrollTick >= 4) {
            scrollTick = 0;
        }
    }

    /**
     * Top ten list, 20 display rows. With fromMenu true, back leads to the main menu; otherwise,
     * as after name entry, it leads to the title.
     */
    private final void openTop10(boolean fromMenu) {
        this.fromMenu = fromMenu;
        loadHighScores();
        scrollOffset = 0;
        scrollRows = 20;
        scrollTick = 0;
        state = STATE_TOP10;
        repaint();
        serviceRepaints();
    }

    private final void handleTop10() {
        if (softRightPressed) {
            softRightPressed = false;
            if (fromMenu) {
                openMainMenu();
            } else {
                showTitle(true);
            }
        }
        tickScoreList();
    }

    // Appends a packed time (minutes << 16 | seconds << 8 | centiseconds) as mm:ss[:cc].
    private final void appendTime(int time, boolean withoutCentis) {
        // Example: (2 << 16) | (5 << 8) | 43 appends 02:05:43, or 02:05 when withoutCentis is
        // true.
        int minutes;
        if ((minutes = time >> 16) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);
        textBuffer.append(":");
        int seconds;
        if ((seconds = (time & 0xffff) >> 8) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(seconds);
        if (!withoutCentis) {
            textBuffer.append(":");
            int centis;
            if ((centis = time & 0xff) < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(centis);
        }
    }

    /**
     * Switches to the title. With firstTime it reloads the title image and resets the sprite: at
     * even x W >> 2 << 1 (88 for 176 px) near the bottom, fading in, with the options check left
     * for the next paint. Without it, as when coming back from the menu, the sprite keeps its
     * place.
     */
    private final void showTitle(boolean firstTime) {
        if (firstTime) {
            loadTitleImage();
            viewX = 0;
            viewY = 0;
            targetX = screenWidth >> 2 << 1;
            playerPixelX = targetX;
            playerPixelY = screenHeight - 10;
            waitTicks = -1;
            playerState = 6;
            bounceUp = false;
            frame = 9;
            moveRemaining = 0;
            idleTicks = 0;
            startupPending = true;
        }
        state = STATE_TITLE;
    }

    /**
     * Opens the help at page 0. helpRows counts that page's icons up to the first -1, at most
     * four.
     */
    private final void openHelp() {
        helpPage = 0;
        helpText = helpPages[helpPage];
        wrapText();
        helpRows = 0;
        while ((helpRows < 4) && helpControlCodes[helpPage][helpRows] != -1) {
            helpRows++;
        }
        state = STATE_HELP;
        repaint();
        serviceRepaints();
    }

    /**
     * Up and down scroll the page, left and right change the page and rewrap it, and the right
     * soft key returns to the pause menu. Scrolling allows one row less than elsewhere because the
     * icons take the top of the screen.
     */
    private final void handleHelp() {
        int oldPage = helpPage;
        int oldScroll = textScroll;
        if (keyDown) {
            keyDown = false;
            if (textScroll < textLineCount - (visibleRows - 1)) {
                textScroll++;
            }
        } else if (keyUp) {
            keyUp = false;
            if (textScroll > 0) {
                textScroll--;
            }
        } else if (keyRight) {
            keyRight = false;
            if (helpPage < 9) {
                helpPage++;
            }
        } else if (keyLeft) {
            keyLeft = false;
            if (helpPage > 0) {
                helpPage--;
            }
        } else if (softRightPressed) {
            softRightPressed = false;
            state = STATE_PAUSE_MENU;
            repaint();
            serviceRepaints();
            return;
        }
        if (oldPage != helpPage) {
            helpText = helpPages[helpPage];
            wrapText();
            helpRows = 0;
            while (helpRows < 4 && helpControlCodes[helpPage][helpRows] != -1) {
                helpRows++;
            }
            repaint();
            serviceRepaints();
            return;
        }
        if (oldScroll != textScroll) {
            repaint();
            serviceRepaints();
            return;
        }
        return;
    }

    /**
     * Icons are 16 px wide with 2 px gaps and centred: four icons span 4 * 18 = 72 px. Each is cut
     * from the tileset the same way drawTile() does it. The text starts at y 33, below the icons.
     */
    private final void drawHelp(Graphics graphics) {
      
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(0, 0, screenWidth - 1, screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        int iconSpan = (helpRows << 4) + (helpRows << 1);
        int iconX = (screenWidth - iconSpan) >> 1;
        for (int icon = 0; icon < helpRows; icon++) {
            byte code = helpControlCodes[helpPage][icon];
            graphics.setClip(iconX, 7, 16, 16);
            int tileRow;
            int rowOffset = (tileRow = code >> 3) << 4;
            graphics.drawImage(tilesetImage, iconX - (code - (tileRow << 3) << 4), 7 - rowOffset, Graphics.TOP | Graphics.LEFT);
            iconX += 18;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawWrappedText(graphics, 33, visibleRows - 1);
        if (textScroll > 0) {
            graphics.drawImage(arrowUpImage, screenWidth >> 1, 24, Graphics.TOP | Graphics.HCENTER);
        }
        if (textScroll < textLineCount - (visibleRows - 1)) {
            graphics.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (helpPage > 0) {
            graphics.drawImage(arrowLeftImage, 6, 15, Graphics.VCENTER | Graphics.LEFT);
        }
        if (helpPage < 9) {
            graphics.drawImage(arrowRightImage, screenWidth - 7, 15, Graphics.VCENTER | Graphics.RIGHT);
        }
        graphics.setColor(16777215);
        graphics.drawString("Back", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Called when the exit animation ends. It saves the next level as the resume point, or clears
     * the slot after the last level, then shows the result screen. running is false during the
     * immediate repaint, so that paint leaves out the Continue label; it appears from the next
     * paint on.
     */
    private final void finishLevel() {
        subState = 0;
        int lastLevel;
        if (eggMode) {
            lastLevel = 20;
        } else {
            lastLevel = 30;
        }
        if (level < lastLevel) {
            saveGame(1);
        } else {
            removeSaveGame();
        }
        state = STATE_LEVEL_RESULT;
        running = false;
        repaint();
        serviceRepaints();
        running = true;
    }

    private final void stopVibration() {
        vibration.stop();
    }

    /**
     * Finds the first rank the run beats: more levels finished, or the same count with a smaller
     * packed total time, or the same time in fewer steps. An entry is offered only if a level was
     * completed this game, some time was recorded and a rank was found; otherwise the title
     * returns. Example: 5 levels beats any rank holding 4, while a rank with equal levels needs a
     * lower time.
     */
    private final void checkHighScore() {
        int i;
        for (i = 0; i < 10; i++) {
            if ((byte) (level - 1) > topLevels[i]) {
                break;
            }
            if ((byte) (level - 1) == topLevels[i] && totalTimePacked < topTimes[i]) {
                break;
            }
            if (!((byte) (level - 1) == topLevels[i])) {
                continue;
            }
            if (totalTimePacked == topTimes[i] && totalSteps < topSteps[i]) {
                break;
            }
        }
        if (levelCompleted && totalTime != 0 && i < 10) {
            insertIndex = i;
            nameLength = 0;
            cursorBlink = 0;
            enteringName = false;
            state = STATE_HIGHSCORE;
            return;
        }
        showTitle(true);
    }

    private final void drawTop10(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawScoreList(graphics, false);
        drawFrame(0, 0, screenWidth - 1, screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        graphics.setColor(16777215);
        graphics.drawString("Back", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Each entry takes two rows; levelTimes selects the per-level best list instead of the top 10.
    private final void drawScoreList(Graphics graphics, boolean levelTimes) {
        int compact = 0;
        int empty = 0;
        graphics.setFont(font);
        int height = font.getHeight();
        int lineWidth;
        // In compact mode the name is dropped from the first row and added to the steps row,
        // because the full line is too wide.
        if ((lineWidth = font.stringWidth("88 88:88:88 XXXXXX")) > screenWidth - 12) {
            compact = 1;
            lineWidth = font.stringWidth("88 88:88:88 XXX");
        }
        int indent = font.stringWidth("88 ");
        int textX;
        if ((textX = (screenWidth - lineWidth) / 2) < 6) {
            textX = 6;
        }
        int rows;
        if (visibleRows > scrollRows) {
            rows = scrollRows;
        } else {
            rows = visibleRows;
        }
        int y = (screenHeight - rows * (height + 2)) >> 1;
        graphics.setColor(16681216);
        for (int row = 0; row < rows; row++) {
            // Each entry takes two rows: even rows show number, time and name, odd rows the steps,
            // indented by the width of "88 ".
            int entry = (scrollOffset + row) >> 1;
            textBuffer.delete(0, textBuffer.length());
            if (((scrollOffset + row) & 1) == 0) {
                if (levelTimes) {
                    if (bestTimes[entry] == 0) {
                        empty = 1;
                    }
                    if (entry + 1 < 10) {
                        textBuffer.append('0');
                    }
                    textBuffer.append(entry + 1);
                } else if (topLevels[entry] > 0) {
                    if (topLevels[entry] < 10) {
                        textBuffer.append('0');
                    }
                    textBuffer.append(topLevels[entry]);
                } else {
                    empty = 1;
                    textBuffer.append("00");
                }
                textBuffer.append(" ");
                if (empty == 0) {
                    appendTime(levelTimes ? bestTimes[entry] : topTimes[entry], false);
                } else {
                    textBuffer.append("00:00:00");
                }
                textBuffer.append(" ");
                if (empty == 0) {
                    if (compact == 0) {
                        char[] name = levelTimes ? bestNames[entry] : topNames[entry];
                        textBuffer.append(name);
                    }
                } else if (compact == 0) {
                    textBuffer.append("XYZ   ");
                }
                graphics.drawString(textBuffer.toString(), textX, y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                if (levelTimes) {
                    if (bestTimes[entry] == 0) {
                        empty = 1;
                    }
                } else if (topLevels[entry] == 0) {
                    empty = 1;
                }
                if (empty == 0) {
                    if (compact == 0) {
                        textBuffer.append("Steps: ");
                        int steps = levelTimes ? bestSteps[entry] : topSteps[entry];
                        textBuffer.append(steps);
                    } else {
                        textBuffer.append("S:");
                        int steps = levelTimes ? bestSteps[entry] : topSteps[entry];
                        textBuffer.append(steps);
                        textBuffer.append(' ');
                        char[] name = levelTimes ? bestNames[entry] : topNames[entry];
                        textBuffer.append(name);
                    }
                } else if (compact == 0) {
                    textBuffer.append("Steps: 0");
                } else {
                    textBuffer.append("S:0 XYZ   ");
                }
                graphics.drawString(textBuffer.toString(), textX + indent, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            y += height + 2;
        }
        if (scrollOffset > 0) {
            graphics.drawImage(arrowUpImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollOffset + rows < scrollRows) {
            graphics.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Draws five nested rectangles fading from the base colour to the peak colour and back.
    private final void drawFrame(int left, int top, int right, int bottom, int peakRed, int peakGreen, int peakBlue, int baseRed, int baseGreen, int baseBlue,
            Graphics graphics) {
        // Example with base 64,32,0 and peak 255,128,0: the red values run 64, 159, 254, 159, 64
        // and the green values 32, 80, 128, 80, 32.
        int red = baseRed;
        int redStep = (peakRed - baseRed) / 2;
        int green = baseGreen;
        int greenStep = (peakGreen - baseGreen) / 2;
        int blue = baseBlue;
        int blueStep = (peakBlue - baseBlue) / 2;
        for (int ring = 0; ring < 5; ring++) {
            graphics.setColor(red, green, blue);
            graphics.drawRect(left, top, right - left, bottom - top);
            if (ring < 2) {
                red += redStep;
                green += greenStep;
                blue += blueStep;
            } else {
                red -= redStep;
                green -= greenStep;
                blue -= blueStep;
            }
            left++;
            top++;
            right--;
            bottom--;
        }
    }

    private final void drawLevelTimes(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawScoreList(graphics, true);
        drawFrame(0, 0, screenWidth - 1, screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        graphics.setColor(16777215);
        graphics.drawString("Back", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Step 0 draws the cleared image, time and steps over the level; step 1 shows the new best
     * time; step 2 and later only clear the screen. Text is drawn twice, once in black one pixel
     * down and right and once in white, to give it a shadow.
     */
    private final void drawLevelResult(Graphics graphics) {
        int height = font.getHeight();
        graphics.setFont(font);
        switch (subState) {
            case 0: {
                drawBuffer(graphics, viewX, viewY);
                int y = (screenHeight - ((height + 4) << 2)) >> 1;
                graphics.drawImage(clearedImage, screenWidth >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
                int y2 = y + ((height + 4) << 1);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("Time: ");
                appendTime(levelTimePacked, false);
                graphics.setColor(0);
                graphics.drawString(textBuffer.toString(), (screenWidth >> 1) + 1, y2 + 1, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString(textBuffer.toString(), screenWidth >> 1, y2, Graphics.BASELINE | Graphics.HCENTER);
                int y3 = y2 + (height + 4);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("Steps: ");
                textBuffer.append(levelSteps);
                graphics.setColor(0);
                graphics.drawString(textBuffer.toString(), (screenWidth >> 1) + 1, y3 + 1, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString(textBuffer.toString(), screenWidth >> 1, y3, Graphics.BASELINE | Graphics.HCENTER);
                if (running) {
                    graphics.setFont(font);
                    graphics.setColor(0);
                    graphics.drawString("Continue", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(16777215);
                    graphics.drawString("Continue", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                 
                }
                return;
            }
            case 1: {
                int y = (screenHeight >> 1) - height - (height >> 1);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16681216);
                graphics.drawString("New Best Time!", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                int y2 = (screenHeight >> 1) + height - (height >> 1);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("Time: ");
                appendTime(levelTimePacked, false);
                graphics.setColor(16681216);
                graphics.drawString(textBuffer.toString(), screenWidth >> 1, y2, Graphics.TOP | Graphics.HCENTER);
                graphics.setFont(font);
                graphics.setColor(0);
                graphics.drawString("Continue", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("Continue", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    private final void drawPaused(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString("Paused", (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString("Paused", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    private final void drawLevelLabel(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString("Level " + level, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString("Level " + level, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Every caller passes clear as false, so the menu is drawn over the covered background.
     */
    private final void drawMenu(Graphics graphics, boolean clear) {
        if (clear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        drawMenuItems(graphics, menuItems);
        graphics.setColor(0);
        graphics.drawString("Select", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("Back", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(16777215);
        graphics.drawString("Select", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("Back", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Shows up to visibleRows items from menuTop, centred vertically. The selected row gets a
     * filled bar with edge lines in two further shades, and the other rows get a drop shadow.
     * Arrows mark items hidden above or below.
     */
    private final void drawMenuItems(Graphics graphics, String[] items) {
        graphics.setFont(font);
        int height = font.getHeight();
        int rows;
        if (visibleRows > menuCount) {
            rows = menuCount;
        } else {
            rows = visibleRows;
        }
        int y = (screenHeight - rows * (height + 2)) >> 1;
        int index = menuTop;
        for (int row = 0; row < rows; row++) {
            if (menuSel == index) {
                graphics.setColor(16681216);
                graphics.fillRect(1, y - 1, screenWidth - 2, height + 2);
                graphics.setColor(16758884);
                graphics.drawLine(1, y - 1, screenWidth - 2, y - 1);
                graphics.drawLine(1, y - 1, 1, y + height + 1);
                graphics.setColor(12018432);
                graphics.drawLine(2, y + height + 1, screenWidth - 2, y + height + 1);
                graphics.drawLine(screenWidth - 2, y, screenWidth - 2, y + height + 1);
                graphics.setColor(0);
            } else {
                graphics.setColor(0);
                graphics.drawString(items[index], (screenWidth >> 1) + 1, y + 2, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
            }
            graphics.drawString(items[index], screenWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            index++;
            y += height + 2;
        }
        if (menuTop > 0) {
            graphics.drawImage(arrowUpImage, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (index < menuCount) {
            graphics.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private final void drawEndScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (endImage != null) {
            graphics.drawImage(endImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString("Continue", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("Continue", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * The pending startup work runs here, on the first title paint. soundOn is set true first, so
     * a newly created options store records sound as on.
     */
    private final void drawTitle(Graphics graphics, boolean withSprite) {
        if (startupPending) {
            soundOn = true;
        startupPending = false;
        if (hasRecordStore("BobbyOptions1")) {
            loadOptions();
        } else {
            createOptions();
        }
        if(soundOn && !soundStarted){
            startSound(3, true);
            soundStarted = true;
            }
        }
        if (titleImage != null) {
            graphics.drawImage(titleImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (withSprite) {
            drawPlayer(graphics, viewX, viewY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowDownLeftImage, 7, screenHeight - 11, Graphics.LEFT | Graphics.TOP);
          
        } else {
            drawBlend(graphics);
        }
    }

    /**
     * Tiles blendImage in 32 px steps over the whole screen, covering whatever lies under a menu.
     */
    private final void drawBlend(Graphics graphics) {
        for (int y = 0; y < screenHeight; y += 32) {
            for (int x = 0; x < screenWidth; x += 32) {
                graphics.drawImage(blendImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The bar width is loadStep percent of the screen width minus 18, leaving room for the 18 px
     * runner frame clipped at the bar's end. Example: 176 px at 50 gives 158 * 50 / 100 = 79. The
     * runner appears only once bobbyFrames[1] has loaded.
     */
    private final void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth = (screenWidth - 18) * loadStep / 100;
        int barY = (screenHeight - 25) >> 1;
        graphics.setColor(16758884);
        graphics.drawLine(0, barY + 17, barWidth - 1, barY + 17);
        graphics.setColor(16681216);
        graphics.fillRect(0, barY + 18, barWidth, 6);
        if (font != null) {
            graphics.setFont(font);
            graphics.drawString("Loading...", screenWidth >> 1, barY - 5, Graphics.BASELINE | Graphics.HCENTER);
        }
        graphics.setColor(12018432);
        graphics.drawLine(0, barY + 24, barWidth - 1, barY + 24);
        if (bobbyFrames == null || bobbyFrames[1] == null) {
            return;
        }
        graphics.setClip(barWidth, barY, 18, 25);
        graphics.drawImage(bobbyFrames[1], barWidth - ((spinnerFrame << 4) + (spinnerFrame << 1)), barY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the run's total time and steps; recordTime() set totalTimePacked.
     */
    private final void drawNewHighscore(Graphics graphics) {
        int height = font.getHeight();
        graphics.setFont(font);
        int y = (screenHeight - (height + 4) * 3) >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16681216);
        graphics.drawString("New Highscore!", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        int y2 = y + (height + 4);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("Time: ");
        appendTime(totalTimePacked, false);
        graphics.drawString(textBuffer.toString(), screenWidth >> 1, y2, Graphics.TOP | Graphics.HCENTER);
        int y3 = y2 + (height + 4);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("Steps: ");
        textBuffer.append(totalSteps);
        graphics.drawString(textBuffer.toString(), screenWidth >> 1, y3, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString("Continue", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("Continue", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    }
/**
 * Reads the settings resource and takes each value enclosed in its own pair of '|' marks, in
 * order: audioMode, the tick interval (also copied to Bobby.tickInterval), font size, font style,
 * timerMode, soundMode and pauseOnHide. Text between pairs is skipped: "|1| |50|" yields 1 and 50,
 * while in "|1|50|" the 50 lies outside a pair. Any failure keeps the defaults for the rest; the
 * players are created afterwards either way.
 */
private void loadSettings(){
    InputStream settingsIn = null;
    String s = "";
    try{
      String key="";
      byte[] data = new byte[3000];
      settingsIn = this.getClass().getResourceAsStream("/setting.txt");
      // The reads take at most 3000 bytes, however many each call returns. trim() also drops the
      // zero chars left from the unfilled part of the buffer, since it removes every char up to U+0020.
      int i = 0;
      for (int count; (count = settingsIn.read(data, i, data.length - i)) > 0; ) i += count;
      s = new String(data);
      s = s.trim();
      settingsIn.close();

   String[] param = new String[10];
   boolean capturing = false;
   int valueCount = 0;

   for(int x=0;x<s.length();x++){
	   key = s.substring(x, x+1);
	   
	   if(key.equals("|")){
		  if(capturing == false){
			  capturing = true;
		  }else{
			  capturing = false;
			  valueCount++;
		  }
		  
	   }else{
		 // Each param entry starts as null, and appending to a null String gives "null" followed by the
		 // text. So every value begins with those four letters, which the substring(4) below
		 // removes. Example: "|12|" builds "null12", which becomes "12".
		 if(capturing)param[valueCount] += key;
	   }
   }

   // Values are matched by position, and only the first seven are used.
   for(int n=0; n<valueCount; n++) {
      param[n] = param[n].substring(4, param[n].length());
	   if(n == 0) {
	      audioMode = Integer.parseInt(param[n]);
	   }else if(n == 1){
		  GameLoop.interval = Integer.parseInt(param[n]);
                  Bobby.tickInterval = GameLoop.interval;
	   }else if(n == 2){
                  fontSize = Integer.parseInt(param[n]);
	   }else if(n == 3){
                 fontStyle = Integer.parseInt(param[n]);
		   
	   }else if(n == 4){
                 timerMode = Integer.parseInt(param[n]);
	   }else if(n == 5){
                 soundMode = Integer.parseInt(param[n]);
	   }else if(n == 6){
                 pauseOnHide = Integer.parseInt(param[n]);
	   }
	 
   }
  }catch(Exception e){
	  System.out.println("setting txt load err");
	  
  }
  
  // audioMode 2 only constructs a MidiPlayer; playback then goes through its static methods.
  if (audioMode == 1) {
      soundPlayer = new SamsungSoundPlayer(1);
    } else if (audioMode == 2) {
      new MidiPlayer();
    } else if (audioMode == 4) {
      soundPlayer = new SamsungSoundPlayer(4);
    }
    
    vibration = new VibrationPlayer();
  
  

}
  /**
   * Whatever is playing, vibration included, stops first. The same id and loop flag also go to the
   * vibration player. Ids used here: 0 on death, restart or quit, 1 at the exit, 2 on the final
   * screen, 3 (the only one looped) on the title and menu, 4 for a collected cell, 5 for a spent
   * key.
   */
  private final void startSound(int sound, boolean loop) {
     
    stopSound();
    if (audioMode == 1) {
      soundPlayer.play(sound, loop);
    } else if (audioMode == 2) {
      MidiPlayer.play(sound, loop);
    } else if (audioMode == 4) {
      soundPlayer.play(sound, loop);
    }
    startVibration(sound, loop);
  }

  /**
   * Stops the vibration, then the player for the current audioMode. Other modes only stop the
   * vibration.
   */
  private final void stopSound() {
    stopVibration();
    if (audioMode == 1) {
      soundPlayer.stop();
      return;
    } else if (audioMode == 2) {
      MidiPlayer.stop();
      return;
    } else if (audioMode == 4) {
      soundPlayer.stop();
    }
  }

  /**
   * The vibration follows the same sound id and loop flag as the sound.
   */
  private final void startVibration(int sound, boolean loop) {
    stopVibration();
    vibration.play(sound, loop);
  }

}
