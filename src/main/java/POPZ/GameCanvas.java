/*
 * Runs the whole game on one full-screen MIDP canvas. run() loops at about 66 ms per frame and
 * calls repaint, and paint dispatches on the static state number to the loading, menu, play (8),
 * pause (14), results (15) and text-page (21) screens. Every field is static and shared: setState
 * switches screens, resets stateFrames and handles music, and each screen reads the key masks that
 * keyPressed, keyReleased and updateKeyHistory keep. Strings, sprites, maps, level records,
 * scripts and sounds come from packed resources that openResource unpacks in memory with a range
 * decoder and findChunkLength seeks into. Progress lives in saveData, with a second demo record in
 * the record store.
 */
package POPZ;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import jukebox.MusicPlayer;

final class GameCanvas extends Canvas implements Runnable {
    /**
     * Directory prefix put in front of resource names; openResource and the image loaders build
     * paths such as resourcePath + "/logo.png".
     */
    public static String resourcePath = "/POPZ";
    /**
     * Index into the one-element text table arrays below. The constructor sets 0, which is the
     * only index those arrays have.
     */
    public static int languageIndex = -1;
    /**
     * Main font. loadFonts gives it three glyph palettes (0 plain, 1 recoloured, 2 grey), and
     * callers choose one by setting font.palette before drawing.
     */
    static SpriteSheet font;
    static SpriteSheet bodyFont;
    /**
     * Interface sheet read from entry 0 of "/2" at logo frame 31. Menus, soft keys, arrows and HUD
     * pieces draw its frames.
     */
    static SpriteSheet spriteSheet = null;
    static SpriteSheet activeScreen = null;
    /**
     * One sheet per map layer. They are created per stage from tileSheetIds and filled in
     * loadStageSprites, and drawTile takes 24x24 module images from them.
     */
    private static SpriteSheet[] tileSheets;
    /**
     * 52 sheet slots indexed like Actor.sheetForKind. Loading steps 20 to 76 fill the slots the
     * level needs, and resetGame empties them all.
     */
    public static SpriteSheet[] sheets;
    private static Image titleImage;
    private static Image logoImage;
    private static Image backdropImage;
    private static Random random;
    private static Graphics graphics;
    /**
     * Frames left in the opening phase of play. While this is above 0, paint clears input every
     * frame and showNotify resumes music instead of opening the pause menu.
     */
    static int redrawFrames = 2;
    public static int totalFrames = 0;
    /**
     * Current screen number. paint dispatches on it and run stops once it is 11. It is normally
     * changed through setState; popState and goToExitState write it directly and skip setState's
     * work.
     */
    public static int state;
    public static int previousState;
    /**
     * Paints since the last setState, incremented before dispatch. Screens therefore run one-time
     * work on frame 1 and time their steps by this count.
     */
    public static int stateFrames;
    public static long timestamp;
    public static long frameDelay;
    public static boolean paused;
    /**
     * Each one-element array holds a localizedText table number for language 0: 0 main strings, 1
     * about text, 2 level names and descriptions, 3 messages, and 4 plus the stage for story text.
     */
    static final int[] mainTextTable = {0};
    static final int[] aboutTextTable = {1};
    static final int[] levelTextTable = {2};
    static final int[] messageTextTable = {3};
    static final int[] storyTextTableBase = {4};
    /**
     * A text table number as well (7). Its strings supply the plays-left label, the timer label
     * and the texts of the demo end screen.
     */
    static final int[] mapIndex;
    /**
     * Resource holding all string tables of a language. loadStrings reads one table by its entry
     * number.
     */
    static final String[] textResourceNames;
    /**
     * Top-left corner of the 240 by 320 view in level pixels. Level content is drawn at its
     * position minus these values.
     */
    public static int cameraLeft;
    public static int cameraTop;
    /**
     * Point updateCamera eases the view toward, plus the step it took toward that point this
     * frame.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * One-shot camera targets. A non-zero value replaces the computed target for one frame and is
     * then reset to 0, so 0 means none.
     */
    public static int forcedTargetX;
    public static int forcedTargetY;
    /**
     * Scroll limits in level pixels. A limit of 0 leaves that side open, and updateCamera applies
     * the limits only while no script runs.
     */
    public static int limitLeft;
    public static int limitRight;
    public static int limitTop;
    public static int limitBottom;
    /**
     * Current horizontal easing cap. It ramps between half the per-frame maximum and the full
     * maximum.
     */
    public static int speedCapX;
    /**
     * followedActor.viewX from the previous frame, used to tell whether that actor is still moving
     * sideways.
     */
    public static int lastFollowX;
    /**
     * Fixed-point value with 8 fraction bits used by the vertical stage type. updateCamera adds
     * cameraY to it each frame while idleTimer is 0, and backdrop sprites and scenery compare
     * their posY with cameraX >> 8. The starting cameraY of -2048 moves it 8 pixels up per frame.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Point treated as the view centre: cameraLeft + 120 and cameraTop + 152.
     */
    public static int viewCenterX;
    public static int viewCenterY;
    /**
     * While set (startScript sets it in cutscene mode), updateCamera skips target picking and
     * easing and only clamps and shakes the view.
     */
    public static boolean scrollLocked;
    /**
     * View rectangle as left, top, right and bottom, refreshed at the end of each updateCamera.
     */
    public static int[] visibleRect;
    /**
     * Bits for the flags argument of updateCamera: 1 follow, 2 reset (jump straight to the target
     * and clear limits), 4 keep easing even while the followed actor stands still.
     */
    public static int cameraFollowFlag;
    public static int cameraResetFlag;
    public static int cameraEaseFlag;
    public static boolean cameraFrozen;
    /**
     * Actor the camera tracks this frame: the partner while Actor.partnerControlled is set,
     * otherwise the player.
     */
    public static Actor followedActor;
    public static int slowScrollTicks;
    /**
     * Zone actor that steers the camera, or null. zoneType 0 offsets the target, 1 clamps the view
     * to zoneLimits, and 2 offsets single axes.
     */
    public static Actor activeZone;
    /**
     * Stack of (old tile value, map index) pairs written by setTile and replayed backwards by
     * flushTileUndo. tileUndoTop is the index of the top entry.
     */
    static int[] tileUndoStack;
    static int tileUndoTop;
    static int shakeAmount;
    static boolean shakeSustained;
    /**
     * True while a confirm dialog covers the menu. Navigation stops and processInput reads only
     * the yes and no keys.
     */
    private static boolean confirmShown;
    /**
     * Splash image of the logo and intro screens, released when that screen hands over.
     */
    private static Image fadeImage;
    private static SpriteSheet activeSheet;
    /**
     * Ranking page: 0 to 2 are the score tables by difficulty, 3 a text page, 4 the survival
     * records.
     */
    private static int rankingPage;
    /**
     * Help topic. 0 shows 13 pages starting at string 48; any other value shows 8 pages starting
     * at string 61.
     */
    static int helpTopic;
    /**
     * Layout type per stage. The code acts only on type 4, the vertical stage with repeated tiles,
     * parallax layers, stars, scenery and the camera clamp box.
     */
    static final int[] stageTypes;
    /**
     * Current level, 0 to 8. showResults raises it to 9 after the last level in story mode.
     */
    public static int stage;
    /**
     * Entry count of the level list (menu 2). The time-attack entry sets it to 9.
     */
    public static int levelListSize;
    /**
     * Cutscene freeze. While it is set and a script runs, normal actor updates stop.
     * isScriptRunning clears it whenever no script is running.
     */
    public static boolean timerStopped;
    /**
     * Off-screen 240 by 320 image that keeps tiles and backdrop between frames. paintGame creates
     * it and resetGame drops it.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    public static boolean refreshNeeded;
    /**
     * Frames left of the red edge flash. drawEdgeFlash also uses the count as the strip offset.
     */
    public static byte edgeFlashTicks;
    public static boolean bossActive;
    /**
     * Toggled by the third key sequence on the pause menu. While set, the * key changes
     * Actor.assistMode or Actor.assistToggle in updateGame.
     */
    public static boolean vibrationOn;
    /**
     * Play hold flag. At 1, normal updates and the pause key stop. drawStageIntro sets it to 2.
     */
    public static int idleTimer;
    /**
     * Level end countdown. From 1, updateGame pulls the player toward mid-level each frame and
     * opens results at 50. The HUD, the pause key and most key input are blocked meanwhile.
     */
    public static int levelEndTimer;
    private static Image edgeShade;
    public static Actor[] backSprites;
    /**
     * Last drawn parallax offsets. The starting values 36 and 24 tell drawParallax to do a full
     * first paint, and resetGame and startLevel restore them.
     */
    public static int farLayerOffset;
    public static int nearLayerOffset;
    /**
     * Per-level counters: 0 kills, 1 a count shown on results but not scored, 2 play time in
     * milliseconds, 3 items collected.
     */
    public static int[] levelStats;
    /**
     * Score tables indexed by difficulty 0 to 2. The three time bonus tables apply below 180,
     * below 300 and below 600 seconds.
     */
    private static final int[] baseScores;
    private static final int[] scorePerUnit;
    private static final int[] timeBonusLow;
    private static final int[] timeBonusMid;
    private static final int[] timeBonusHigh;
    /**
     * Loading screen animation index, frame and tick. An index of -1 means no animation has been
     * chosen yet.
     */
    static int loadingAnim;
    static int animFrame;
    static int animTick;
    static int descriptionScrollY;
    public static int difficulty;
    /**
     * Menu on screen: the row used in levelData and menuTitles.
     */
    private static int menuType;
    public static int menuCursor;
    /**
     * One row per menu. Each entry is a string number in the main table, and processInput uses the
     * same number to choose the entry's action, so label and action come from one value.
     */
    private static int[][] levelData;
    private static int[] menuTitles;
    /**
     * Menu stack, eight deep, with stackDepth -1 when empty. pushState and popState save and
     * restore state and menuType, but popState does not restore the cursor.
     */
    private static int[] stateStack;
    private static int[] menuTypeStack;
    private static int[] menuCursorStack;
    private static int stackDepth;
    /**
     * Game mode: 0 story, 1 time attack with per-level limits, 2 survival.
     */
    static int playMode;
    /**
     * Shown as on or off by menu entry 87. It is read from save byte 2 at startup.
     */
    static boolean introSkipped;
    static final int[] stageTimeLimits;
    /**
     * Black top and bottom bars. animateScroll moves letterboxHeight toward letterboxTarget, and a
     * height of 160 covers the whole screen.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Actor hudPortrait;
    public static Actor centerActor;
    public static Actor cursorActor;
    public static Actor bossHudActor;
    /**
     * Health bar maximum: 52 plus 12 per completed bonus, stored in a byte.
     */
    public static byte maxHealth;
    /**
     * HUD bar animations. barAnimLeft counts a refill up to maxHealth and barAnimAmount counts a
     * drop; drawHud decrements both.
     */
    public static int barAnimLeft;
    public static int barAnimAmount;
    /**
     * While above 0, stage music is not started and some kind-34 actors show health bars.
     */
    public static int cursorX;
    public static int bannerTimer;
    public static int bannerTextX;
    public static Actor bonusActor;
    /**
     * Bonus sequence step read by updateBonusActor. It starts as hitX % 3; 3 starts the health
     * refill and 88 waits for the refill to end.
     */
    public static int bonusPhase;
    public static Actor bossBarActor;
    public static Actor bossIconActor;
    public static int bossBarHeight;
    public static int bossTimer;
    /**
     * Three entries per stage: entry stage*3 is layer 0 and stage*3+1 is layer 1. tileSheetIds
     * picks the sheet in resource "/14" and tilePalettes picks its palette.
     */
    static byte[] tileSheetIds;
    static byte[] tilePalettes;
    /**
     * For the vertical stage, the map index of each of the 11 by 15 cells that tileAt repeats.
     */
    private static int[][] repeatCellIndex;
    public static Actor player;
    public static Actor partner;
    public static Actor flagUnit;
    public static Actor exitUnit;
    /**
     * Size of objects, drawList, freeSlots and actorSlotMap, and of unitRecords at 14 bytes per
     * record. allocateBuffers reads it, so it must be set before that call.
     */
    public static int actorCapacity;
    public static Actor[] objects;
    /**
     * objects is filled up to objectCount. removeActor nulls entries and lists their index in
     * freeSlots without lowering objectCount, so loops over objects skip nulls.
     */
    public static int objectCount;
    /**
     * Enemies of kinds 27 and 34 that are enabled and alive, recounted in each updateGame.
     */
    public static int activeEnemies;
    /**
     * Actors to draw this frame in the order insertSorted gives them; drawCount is the used
     * length.
     */
    public static Actor[] drawList;
    public static int drawCount;
    public static int[] freeSlots;
    public static int freeSlotCount;
    /**
     * Queue of up to extraCapacity actors that are drawn only while a script runs.
     */
    public static int extraCapacity;
    public static Actor[] extraObjects;
    public static int extraCount;
    /**
     * 14 bytes of saved unit state per level record; see saveUnit.
     */
    public static byte[] unitRecords;
    public static byte[] actorSlotMap;
    public static Actor[] sceneryActors;
    /**
     * Level records read from entry 0 of the stage resource; loadLevel and markUsedSprites walk
     * them.
     */
    private static byte[] dataBlock;
    private static byte sheetKind;
    static SpriteSheet backgroundSheet;
    /**
     * Resource per stage holding the map layers (entries 1, 4, 6, 7 and 9), the level records
     * (entry 0) and the scripts (entry 10).
     */
    private static String[] stageResourceNames;
    /**
     * Per sheet, 1 when some level record needs it. markUsedSprites fills it before loading steps
     * 20 to 71.
     */
    private static int[] sheetUsed;
    /**
     * Progress values stored with the level. hitX selects extra health (hitX / 3 bonuses and hitX
     * % 3 as the bonus step); hitY is stored per difficulty and stage.
     */
    public static int hitX;
    public static int hitY;
    /**
     * Tile counts of the last map section read. levelWidth and levelHeight are the same sizes in
     * pixels, 24 per tile.
     */
    private static int mapWidth;
    private static int mapHeight;
    public static int levelWidth;
    private static int levelHeight;
    /**
     * Two drawing layers: layerTiles holds one region index per tile (255 for empty) and
     * layerMasks holds two mirror bits per tile. tileMap is the collision map that tileAt reads.
     */
    private static byte[][] layerTiles;
    private static byte[][] layerMasks;
    private static byte[] tileMap;
    private static int backgroundWidth;
    /**
     * 256-entry table read from resource "/15". sin maps degrees onto its steps, and the star code
     * indexes it directly with angles in 256ths of a turn.
     */
    static int[] sinTable;
    private static String[][] localizedText;
    /**
     * Language code read at logo frame 16. formatNumber and the label punctuation depend on it, so
     * they work only after it is loaded.
     */
    static String language;
    static int separatorSpace;
    static int separatorComma;
    static int separatorDot;
    /**
     * State of the open packed resource: full path, decompressed stream, read position, entry
     * count, chunk start table, offsets of the current chunk, and a 256-byte skip buffer.
     */
    private static String currentResource;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short entryCount;
    private static int[] chunkOffsets;
    private static short chunkTableSize;
    private static short[] chunkStarts;
    private static int currentChunk;
    private static byte[] skipBuffer;
    /**
     * Toggled by the first key sequence. It unlocks every level-list entry and the survival mode.
     */
    public static boolean allUnlocked;
    /**
     * Loaded scripts: per script its tracks as byte arrays, its id, a frame counter (-1 idle, -2
     * finished, 0 or more running) and per track a read position.
     */
    public static byte[][][] scripts;
    public static short[] scriptIds;
    public static short[] scriptTimers;
    public static int[][] scriptOffsets;
    public static boolean scriptsHalted;
    /**
     * Set by key -7 while scripts run. updateGame then runs the scripts to their end within one
     * frame.
     */
    public static boolean resetRequested;
    /**
     * Queued script: -1 for none, an index set by command 101, or -2 once startScript has seen a
     * different script start.
     */
    public static int activeScript;
    public static int pageCount;
    /**
     * Argument bytes of opcodes 100 to 107, indexed by opcode - 100.
     */
    static final int[] paramSizes;
    /**
     * 512-byte progress record. Bytes: 2 intro flag, 3 last difficulty, 4 and 5 completion flags,
     * 6-8 furthest stage and 9-11 current stage per difficulty, 12-14 hitX, 15-41 hitY (9 per
     * difficulty), 114-122 unlock flags. Shorts: 42-95 best scores, 96-113 time-attack scores,
     * 123-140 best times, 141-158 item totals, 159-212 items collected, 213 survival time, 215
     * survival kills.
     */
    static byte[] saveData;
    /**
     * Key state as masks from mapKeyCode. keyPressed collects new presses in keysNew and held keys
     * in currentKey. updateKeyHistory then moves keysNew into keysJustPressed for exactly one
     * frame, which isHeld tests, and moves currentKey into keysPressed, which isPressedThisFrame
     * tests.
     */
    static int keysJustPressed;
    static int keysNew;
    static int dirX;
    static int currentKey;
    static int keysPressed;
    static int repeatCount;
    static int keysJustReleased;
    static int keysReleased;
    static int framesSincePress;
    static int[] keyWindow;
    /**
     * Three four-step sequences. Each step is one frame's whole keysJustPressed mask.
     */
    static final int[][] patterns;
    private static int titleScrollY;
    /**
     * Raw sound entries and their players. Indices 0 to 3 are music tracks and 4 to 13 are
     * effects.
     */
    public static byte[][] soundData;
    public static Player[] players;
    public static boolean effectsEnabled;
    public static boolean musicEnabled;
    public static int currentTrack;
    /**
     * Track to resume after a pause, or -1.
     */
    public static int pendingTrack;
    private static Actor dialogSprite;
    public static int textPage;
    public static int textLine;
    public static int textLineCount;
    public static String[] textLines;
    public static int[] lineTypes;
    /**
     * 240 by 10 block of translucent black that drawPanel blends in strips.
     */
    private static int[] fxBuffer;
    /**
     * Text page state: the first line shown on the current page (the stage intro uses it as a
     * frame counter) and the number of characters revealed so far.
     */
    static int animFrame2;
    static int revealedChars;
    /**
     * Used as a key mask on text pages. setState sets it to 0 on entering screen 21.
     */
    static int storyPage;
    public static boolean scrolling;
    /**
     * Range decoder state: input bytes, length and read position, the 32-bit range and code, the
     * output window and the probabilities.
     */
    static byte[] compressedData;
    static int decoderInputLen;
    static long decoderRange;
    static long decoderCode;
    static byte[] decodeWindow;
    static int decoderInputPos;
    private static short[] probTable;
    /**
     * Full-screen colour flash drawn by drawGame. flashStep counts the fade and flashColor holds
     * the RGB part.
     */
    public static boolean flashActive;
    public static int flashStep;
    public static int flashColor;
    /**
     * 240 by 24 ARGB band shared by fillBands, drawGradientFill and fillEllipse.
     */
    static int[] pixelBuffer;
    static int[] starAngles;
    static int[] starDepths;
    /**
     * Screen that handleInput returns to on key -7. The value 4 rebuilds the options menu instead.
     */
    public static int pendingCommand;
    public static Image lockIcon;
    /**
     * Application property that names the full-version address. Copying it into pendingUrl makes
     * run open the address and then exit.
     */
    public static String upsellUrlKey;
    public static String pendingUrl;
    /**
     * Demo countdown in milliseconds; 90000 is 90 seconds.
     */
    public static int timeLimit;
    public static int timeLeft;
    public static long lastTickTime;
    /**
     * Demo plays left, kept in record 2.
     */
    public static byte saveState;

    static {
        mapIndex = new int[]{7};
        textResourceNames = new String[]{"/17"};
        // -2048 in the 8-fraction-bit format is -8 pixels per frame.
        cameraY = -2048;
        visibleRect = new int[4];
        cameraFollowFlag = 1;
        cameraResetFlag = 2;
        cameraEaseFlag = 4;
        cameraFrozen = false;
        tileUndoStack = new int[500];
        tileUndoTop = -1;
        rankingPage = 0;
        helpTopic = 0;
        stageTypes = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
        bufferGraphics = null;
        farLayerOffset = 36;
        nearLayerOffset = 24;
        levelStats = new int[5];
        baseScores = new int[]{200, 300, 500};
        scorePerUnit = new int[]{50, 100, 150};
        timeBonusLow = new int[]{150, 200, 300};
        timeBonusMid = new int[]{100, 150, 200};
        timeBonusHigh = new int[]{50, 100, 150};
        loadingAnim = -1;
        animFrame = 0;
        animTick = 0;
        descriptionScrollY = 0;
        difficulty = 0;
        menuType = 0;
        levelData = new int[][]{{1, 2, 3, 34, 5, 4, 6, 7, 8}, {1, 12, 13, 4, 6, 0, 8}, {10}, {1, 2, 3, 34, 5, 4, 6, 7, 8}, {29, 30, 31},
                {24, 87}, {24, 87}, {46, 47}, {35, 36}};
        menuTitles = new int[]{0, -1, 3, 0, 79, 4, 4, 6, 34};
        stateStack = new int[8];
        menuTypeStack = new int[8];
        menuCursorStack = new int[8];
        stackDepth = -1;
        playMode = 0;
        introSkipped = true;
        stageTimeLimits = new int[]{210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
        maxHealth = 52;
        tileSheetIds = new byte[]{2, 3, -1, 2, 3, -1, -1, -1, -1, 2, 3, -1, 0, 1, -1, -1, -1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1};
        tilePalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0};
        actorCapacity = 600;
        freeSlotCount = 0;
        extraCapacity = 10;
        stageResourceNames = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
        hitX = 0;
        hitY = 0;
        localizedText = new String[8][];
        separatorSpace = 0;
        separatorComma = 1;
        separatorDot = 2;
        allUnlocked = false;
        // Opcode 100 takes 6 bytes (id, x, y), 101 to 102 take 2, 103 none, 104 2, 105 6 (kind,
        // first, last), and 106 and 107 take 2.
        paramSizes = new int[]{6, 2, 2, 0, 2, 6, 2, 2};
        patterns = new int[][]{{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
        effectsEnabled = true;
        musicEnabled = true;
        currentTrack = -1;
        pendingTrack = -1;
        storyPage = 0;
        pendingCommand = -1;
        lockIcon = null;
        upsellUrlKey = "Full-Version-URL-POPZ";
        pendingUrl = null;
        timeLimit = 90000;
        timeLeft = timeLimit;
        lastTickTime = 0L;
        saveState = 0;
    }

    GameCanvas() {
        setFullScreenMode(true);
        // initialize allocates every buffer and loads saveData, so it must run before the save
        // reads below.
        initialize();
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        previousState = -1;
        stateFrames = 0;
        totalFrames = 0;
        // Plays left from record 2; readSaveState gives 3 when no record is stored yet.
        saveState = readSaveState(0);
        languageIndex = 0;
        timeLeft = timeLimit;
    }

    /**
     * Calls while already paused are ignored, so the remembered track is not overwritten by a
     * second notification.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        // Kept at -1 while stopMusic runs and set only afterwards, so no track is pending during
        // the stop.
        pendingTrack = -1;
        // remember the track only if it is still playing
        int track = currentTrack;
        // A track that is stopped or closed is not remembered, so nothing resumes on return.
        if (currentTrack != -1 && players[currentTrack].getState() != Player.STARTED) {
            track = -1;
        }
        stopMusic();
        pendingTrack = track;
    }

    /**
     * Undoes hideNotify. It picks the screen to come back to, restarts remembered music where that
     * screen expects it, and drops keys pressed while hidden.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        // Screens 80, 81, 9, 15 and 26 run steps at fixed frame numbers or write records on frame
        // 1, so their counter is kept. Other screens restart at frame 0.
        if (state != 80 && state != 81 && state != 9 && state != 15 && state != 26) {
            stateFrames = 0;
        }
        // returning to the game opens the pause menu
        if (state == 8 && (!isScriptRunning() || !timerStopped) && redrawFrames == 0 && idleTimer != 1 && levelEndTimer < 1) {
            menuCursor = 0;
            // setState(14) stops the music and clears pendingTrack, so the remembered track is
            // saved around the call and resumes when play continues.
            int track = pendingTrack;
            setState(14);
            pendingTrack = track;
        }
        if (state == 14) {
            menuCursor = 1;
        } else if (pendingTrack != -1 && (state == 8 && (isScriptRunning() && timerStopped || redrawFrames > 0) || state == 21)) {
            playMusicTrack(pendingTrack);
            pendingTrack = -1;
        }
        timestamp = System.currentTimeMillis();
        paused = false;
        // Track 0 resumes through playMusic, the same call the main menu uses, not playMusicTrack.
        if (pendingTrack == 0) {
            playMusic(0);
            pendingTrack = -1;
        }
        clearInput();
    }

    public final void sizeChanged(int w, int h) {}

    /**
     * stateFrames is incremented before dispatch, so the first paint after setState sees 1. Any
     * exception ends the frame silently; graphics is then left set and updateKeyHistory is skipped for
     * that frame.
     */
    public final void paint(Graphics g) {
        try {
            graphics = g;
            Actor.graphics = g;
            stateFrames++;
            totalFrames++;
            switch (state) {
                case 0:
                    initSpriteSheets();
                    break;
                case 2:
                    drawMenuScreen();
                    break;
                case 5:
                    drawHelp();
                    break;
                case 6:
                case 20:
                    renderMessageScreen();
                    break;
                case 8:
                    // During the opening frames of play, input is dropped so keys pressed while
                    // loading do nothing.
                    if (redrawFrames > 0) {
                        clearInput();
                    }
                    updateGame();
                    paintGame();
                    if (redrawFrames > 0) {
                        redrawFrames--;
                    }
                    break;
                case 9:
                    updateLoading();
                    break;
                case 12:
                case 13:
                    drawMessageScreen();
                    break;
                case 14:
                    drawPauseMenu();
                    break;
                case 15:
                    showResults();
                    break;
                case 18:
                    drawTitleMenu();
                    break;
                case 21:
                    updateTextPage();
                    break;
                case 24:
                    renderMessageScreen();
                    break;
                case 26:
                    drawSoundPrompt();
                    break;
                case 50:
                    drawTitleScreen();
                    // Key -7 (mask 131072) exits. Key -6, -5 or 5 (mask 327712) makes run open the
                    // full-version address and then exit.
                    if (isHeld(131072)) {
                        goToExitState();
                    } else if (isHeld(327712)) {
                        pendingUrl = upsellUrlKey;
                    }
                    break;
                case 51:
                    handleInput();
                    break;
                case 80:
                    drawLogoScreen();
                    break;
                case 81:
                    drawTitleScreen2();
                    break;
                default:
                    break;
            }
            // Every screen gets the demo countdown pass; drawTimer and updateTimer act only on the
            // play screen when no script runs.
            drawTimer();
            updateTimer();
            graphics = null;
            // The keys gathered since the last paint become this frame's presses for the next
            // paint.
            updateKeyHistory();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void playStageMusic() {
        // Any cursorX above 0 suppresses stage music. Every stage otherwise gets track 1.
        if (cursorX > 0) {
            return;
        }
        switch (stage) {
            case 0:
            case 3:
            case 4:
            case 6:
                playMusicTrack(1);
                return;
            default:
                playMusicTrack(1);
                return;
        }
    }

    public static void setState(int newState) {
        // Before state changes, this sets up music, menus and input for the new screen. state,
        // previousState and stateFrames are written last, so every test above reads the old
        // screen.
        if (newState == 21) {
            storyPage = 0;
        }
        // Entering loading stops music and starts the level description 96 pixels below its box
        // top.
        if (newState == 9) {
            descriptionScrollY = 96;
            stopMusic();
        } else if (newState != 12 && newState != 13) {
            if (newState == 15) {
                stopMusic();
            } else if (newState != 8 && newState != 21 || state != 9) {
                if (newState == 8 && previousState == 17) {
                    newState = 17;
                }
            } else {
                playStageMusic();
            }
        } else {
            stopMusic();
        }
        if (newState == 6 || newState == 20) {
            // Scrolling text starts at y 280, the bottom of its clip, and moves up from there.
            titleScrollY = 280;
        }
        if (newState == 6) {
            // put the MIDlet version into the placeholder and mark the title as a demo
            String text = getString(aboutTextTable[languageIndex], 0);
            String appVersion = GloftPOPZ.instance.getAppProperty("MIDlet-Version");
            int versionPos;
            if ((versionPos = text.indexOf("X.X.X")) != -1) {
                localizedText[aboutTextTable[languageIndex]][0] = new StringBuffer().append(text.substring(0, versionPos)).append(" ").append(appVersion)
                        .append(text.substring(versionPos + 5)).toString();
            }
            int titlePos;
            if ((titlePos = localizedText[aboutTextTable[languageIndex]][0].indexOf("Prince of Persia")) != -1
                    && localizedText[aboutTextTable[languageIndex]][0].indexOf("Demo") == -1) {
                localizedText[aboutTextTable[languageIndex]][0] = new StringBuffer().append(localizedText[aboutTextTable[languageIndex]][0].substring(0, titlePos)).append(" Demo ")
                        .append(localizedText[aboutTextTable[languageIndex]][0].substring(titlePos)).toString();
            }
        }
        if (newState == 2) {
            // Save byte 3 holds the last difficulty and byte 9 + difficulty its current stage. A
            // stage from 1 to 8 there means a game in progress, so menu 3 is shown instead of menu
            // 0.
            if (readByte(saveData, 9 + readByte(saveData, 3)) != 0 && readByte(saveData, 9 + readByte(saveData, 3)) < 9) {
                menuType = 3;
            } else {
                menuType = 0;
            }
            menuCursor = 0;
            // Coming from another menu screen keeps the menu music; any other screen restarts
            // track 0.
            switch (state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopMusic();
                    playMusic(0);
                    break;
            }
        }
        if (newState == 14) {
            stopMusic();
        }
        if (newState == 14) {
            menuType = 1;
        }
        if (newState == 9) {
            logoImage = null;
            titleImage = null;
        }
        refreshNeeded = false;
        // Screens 21, 13, 12, 17 and 16 raise refreshNeeded; every other switch clears it.
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16) {
            refreshNeeded = true;
        }
        // Leaving the pause menu for play or a text page resumes the remembered track.
        if ((newState == 8 || newState == 21) && pendingTrack >= 0 && state == 14) {
            playMusicTrack(pendingTrack);
            pendingTrack = -1;
        }
        // Input is cleared on every switch, except when leaving a text page while a storyPage key
        // is still down.
        if (state != 21 || !isPressedThisFrame(storyPage)) {
            clearInput();
        }
        stateFrames = 0;
        previousState = state;
        state = newState;
    }

    public final void run() {
        setFullScreenMode(true);
        // Runs one frame per pass until some code sets state 11, then frees everything and
        // destroys the MIDlet.
        while (state != 11) {
            if (paused) {
                try {
                    Thread.sleep(50L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            timestamp = System.currentTimeMillis();
            repaint();
            // The address is opened after the frame's repaint. The game then ends by setting state
            // 11.
            if (pendingUrl != null) {
                try {
                    openPendingUrl();
                    Thread.sleep(250L);
                } catch (Exception e) {}
                pendingUrl = null;
                state = 11;
            }
            // keep a frame at about 66 ms
            frameDelay = System.currentTimeMillis() - timestamp;
            frameDelay = 66L - frameDelay;
            // A delay outside 0 to 66 ms means the frame overran or the clock jumped, so a short
            // 10 ms pause is used instead.
            if (frameDelay < 0L || frameDelay > 66L) {
                frameDelay = 10L;
            }
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {}
            // A further 10 ms is slept every frame, so no frame is shorter than that.
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
            long now = System.currentTimeMillis();
            // Play time grows by the whole frame's wall time, but only on the play screen without
            // a cutscene freeze and only for gaps under a second, so a long stall is not counted.
            if (state == 8 && !timerStopped && now > timestamp && now - timestamp < 1000L) {
                levelStats[2] = (int) (levelStats[2] + (now - timestamp));
            }
        }
        releaseResources(false);
        GloftPOPZ.instance.destroyApp(true);
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetCamera() {
        // On the vertical stage, actors are held in a box 120 pixels either side of the level
        // centre and between y 210 and 300. For levelWidth 288 that is x 24 to 264.
        if (stageTypes[stage] == 4) {
            Actor.clampEnabled = true;
            Actor.clampLeft = levelWidth / 2 - 120;
            Actor.clampRight = levelWidth / 2 + 120;
            Actor.clampTop = 210;
            Actor.clampBottom = 300;
            cameraX = player.posX << 8;
        }
        cameraTop = 0;
        cameraLeft = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        scrollLocked = false;
        speedCapX = 0;
        // The reset flag makes updateCamera jump straight to the new target instead of easing from
        // the zeroed position.
        updateCamera(cameraResetFlag);
    }

    private static void updateCamera(int flags) {
      // Picks a target for the followed actor, eases the view toward it under speed caps, applies
      // level edges, scroll limits and shake, then publishes visibleRect and viewCenter. The flags
      // are the camera bits declared above.
      boolean targetLocked = Actor.isScrollLocked();

      // Vertical stages keep scrolling through cameraX on every frame that idleTimer allows.
      if (idleTimer == 0)
         cameraX += cameraY;

      // A reset also resets the player and forgets any zone and forced target.
      if ((flags & cameraResetFlag) != 0) {
         player.reset();
         activeZone = null;
         forcedTargetY = 0;
         forcedTargetX = 0;
      }

      if (Actor.partnerControlled)
         followedActor = partner;
      else
         followedActor = player;

      int maxSpeedX = 28;
      int maxSpeedY = 28;

      // Only while scrolling is unlocked are a target computed and the view eased; locked frames
      // go straight to clamping and shake.
      if (!scrollLocked) {
         boolean snapX = false;
         boolean snapY = false;

         // Fast scroll conditions
         boolean fastScroll = false;
         // fastScroll only stops the view from freezing when the followed actor's speed is 0; it
         // does not change the easing speed.
         if (followedActor == player) {
            int actorState = followedActor.state;
            if (actorState == 30 || actorState == 31 || actorState == 32 ||
                (Actor.lockTarget != null && Actor.lockTarget.kind == 34 &&
                 Actor.lockTarget.health > 0 && Actor.lockTarget.isActive() &&
                 Actor.lockTarget.timer <= 180) ||
                followedActor.state == 52 || followedActor.state == 53 ||
                followedActor.state == 54 || followedActor.state == 37 ||
                followedActor.state == 38 || followedActor.state == 128 ||
                followedActor.state == 175 || followedActor.state == 98 ||
                followedActor.state == 99 || followedActor.state == 100 ||
                followedActor.state == 185 || followedActor.state == 183 ||
                followedActor.state == 101 ||
                (followedActor.state >= 56 && followedActor.state <= 63) ||
                followedActor.state == 65 || followedActor.kind == 37 ||
                (followedActor.vehicle != null && followedActor.vehicle.kind == 47)) {
               fastScroll = true;
            }
         }
         if (followedActor == partner) {
            int actorState = followedActor.state;
            if (actorState == 9 || actorState == 19 || actorState == 20 || actorState == 22 || actorState == 23 ||
                actorState == 24 || actorState == 25 || actorState == 33 || actorState == 34 || actorState == 35) {
               fastScroll = true;
            }
         }

         // Zone type 0 shifts both axes by the zone's offset and snaps them. Type 2 does the same
         // per axis, where an offset of exactly 1 fixes that axis without moving it.
         if (activeZone != null && activeZone.zoneTarget != null) {
            switch (activeZone.zoneType) {
            case 0:
               cameraTargetX = followedActor.posX - (activeZone.zoneTarget[2] - activeZone.posX);
               cameraTargetY = followedActor.posY - (activeZone.zoneTarget[3] - activeZone.posY);
               fastScroll = true;
               snapY = true;
               snapX = true;
               break;
            case 2:
               int dx = activeZone.zoneTarget[2] - activeZone.posX;
               int dy = activeZone.zoneTarget[3] - activeZone.posY;
               if (dx == 1) {
                  snapX = true;
               } else if (dx > 1) {
                  cameraTargetX = followedActor.posX - dx;
                  snapX = true;
               }
               if (dy == 1) {
                  snapY = true;
               } else if (dy > 1) {
                  cameraTargetY = followedActor.posY - dy;
                  snapY = true;
               }
               break;
            }
         }

         if (targetLocked)
            snapY = true;

         // Horizontal target
         if (forcedTargetX != 0) {
            cameraTargetX = forcedTargetX;
            forcedTargetX = 0;
         } else if (!snapX) {
            if (exitUnit != null && exitUnit.status == 1 && exitUnit.isActive()) {
               // The view frames the midpoint between the exit and the followed actor; 120 is half
               // the screen width.
               cameraTargetX = (exitUnit.posX + followedActor.posX) / 2 - 120;
            } else if (followedActor == player && (followedActor.state == 30 || followedActor.state == 31 ||
                       followedActor.state == 32 || (followedActor.state >= 56 && followedActor.state <= 63) ||
                       (followedActor.state >= 71 && followedActor.state <= 78) ||
                       (followedActor.state >= 137 && followedActor.state <= 140) ||
                       followedActor.state == 142 || followedActor.state == 133 || followedActor.state == 134 ||
                       followedActor.state == 65 || followedActor.state == 37 || followedActor.state == 38 ||
                       followedActor.state == 128 || followedActor.state == 175 ||
                       followedActor.kind == 37)) {
               cameraTargetX = followedActor.posX - 120;
            } else if (followedActor.vehicle != null && followedActor.vehicle.kind == 47) {
               // Riding a kind-47 vehicle leads the view by 24 pixels in the facing direction.
               cameraTargetX = followedActor.posX - 120 + (followedActor.facingLeft ? -24 : 24);
            } else if (Actor.lockTarget != null && Actor.lockTarget.kind == 34 &&
                       Actor.lockTarget.health > 0 && Actor.lockTarget.isActive() &&
                       Actor.lockTarget.timer <= 180) {
               // Frame both the player and the focused actor
               cameraTargetX = (followedActor.posX + Actor.lockTarget.posX - 240) / 2;
               maxSpeedX = 14;
            } else if (partner != null && (partner.state == 15 || partner.state == 9 ||
                       partner.state == 14 || partner.state == 13 ||
                       partner.state == 21 || partner.state == 27)) {
               // The view frames the midpoint of the followed actor and the partner while the
               // partner is in one of these states.
               cameraTargetX = (followedActor.posX + partner.posX - 240) / 2;
            } else {
               // The view leads in the facing direction. Facing left puts the actor at screen x
               // 180 with 180 pixels of view ahead; facing right puts it at x 60 with 180 pixels
               // ahead.
               cameraTargetX = followedActor.facingLeft
                  ? followedActor.posX - 180
                  : followedActor.posX - 60;
            }
         }

         // Vertical target
         if (forcedTargetY != 0) {
            cameraTargetY = forcedTargetY;
            forcedTargetY = 0;
            // A forced vertical jump by a player with delay 0 slows the following vertical easing.
            if (followedActor == player && followedActor.delay == 0)
               slowScrollTicks = 10;
         } else if (!snapY) {
            // The camera update is also where the followed actor ticks, but not on stage type 4,
            // while locked, or while scripts run with timerStopped set.
            if (stageTypes[stage] != 4 && !followedActor.locked && (!isScriptRunning() || !timerStopped))
               followedActor.tick();

            // posY - 160 centres the actor vertically.
            if (followedActor.state == 52) {
               cameraTargetY = followedActor.posY - 160;
            } else if (followedActor.state == 112 || followedActor.state == 113 ||
                       followedActor.state == 12 ||
                       (followedActor.state >= 7 && followedActor.state <= 11) ||
                       (followedActor.vehicle != null && followedActor.vehicle.kind == 47)) {
               // posY - 213 puts the actor about two thirds of the way down the screen.
               cameraTargetY = followedActor.posY - 213;
            } else if (partner != null && (partner.state == 15 || partner.state == 9 ||
                       partner.state == 14 || partner.state == 13 ||
                       partner.state == 21 || partner.state == 27)) {
               cameraTargetY = (followedActor.posY + partner.posY - 320) / 2;
            } else if ((followedActor.state >= 71 && followedActor.state <= 78) ||
                       (followedActor.state >= 137 && followedActor.state <= 140) ||
                       followedActor.state == 142 || followedActor.state == 133 || followedActor.state == 134) {
               cameraTargetY = followedActor.posY - 160;
            } else if (followedActor == partner && followedActor.state == 42) {
               cameraTargetY = followedActor.posY - 160;
            } else if (followedActor == player && (followedActor.state == 164 || followedActor.state == 165)) {
               // In states 164 and 165 the actor's bounds are kept 96 pixels from the top and
               // bottom edges.
               if (followedActor.bounds[1] < cameraTargetY + 96)
                  cameraTargetY = followedActor.bounds[1] - 96;
               else if (followedActor.bounds[3] > cameraTargetY + 320 - 96)
                  cameraTargetY = followedActor.bounds[3] - 320 + 96;
            } else if (stageTypes[stage] != 4 &&
                       (followedActor.locked || (flags & cameraResetFlag) != 0)) {
               // A locked actor, or a reset frame, puts the actor at screen y 230.
               cameraTargetY = followedActor.posY - 230;
            }

            // Vertical dead zone: the target moves only when the actor's bounds come within 48
            // pixels of the top or bottom edge. For example, bounds[1] 100 with target 80 gives
            // 100 < 128, so the target becomes 52.
            if (followedActor != partner || followedActor.state != 42) {
               if (followedActor.bounds[1] < cameraTargetY + 48)
                  cameraTargetY = followedActor.bounds[1] - 48;
               else if (followedActor.bounds[3] > cameraTargetY + 320 - 48)
                  cameraTargetY = followedActor.bounds[3] - 320 + 48;
            }
         }

         // Zone clamping
         if (activeZone != null && activeZone.zoneLimits != null && activeZone.zoneType == 1) {
            // The whole 240 by 320 view is kept inside the zone. For example, zoneL 0, zoneR 480
            // and a target of 300 give 300 + 240 > 480, so the target becomes 240.
            int zoneL = activeZone.zoneLimits[0];
            int zoneT = activeZone.zoneLimits[1];
            int zoneR = activeZone.zoneLimits[2];
            int zoneB = activeZone.zoneLimits[3];
            if (cameraTargetX < zoneL) cameraTargetX = zoneL;
            else if (cameraTargetX + 240 > zoneR) cameraTargetX = zoneR - 240;
            if (cameraTargetY < zoneT) cameraTargetY = zoneT;
            else if (cameraTargetY + 320 > zoneB) cameraTargetY = zoneB - 320;
         }

         if (cameraFrozen && lastFollowX != followedActor.viewX &&
             followedActor.viewX < cameraLeft && followedActor.viewX > cameraLeft + 240) {
            cameraFrozen = false;
         }

         // Horizontal speed cap. It ramps up by 1 per frame while the actor's viewX keeps changing, up to
         // maxSpeedX. It drops to half (14) once that viewX stops, and is pinned at the maximum while
         // frozen.
         if (cameraFrozen)
            speedCapX = maxSpeedX;
         else if (lastFollowX != followedActor.viewX) {
            if (speedCapX < maxSpeedX)
               speedCapX++;
         } else {
            speedCapX = maxSpeedX / 2;
         }

         // States 56 to 63 override the ramp with a fixed cap of 15.
         if (player.state == 60 || player.state == 57 || player.state == 58 ||
             player.state == 59 || player.state == 62 || player.state == 63 ||
             player.state == 56 || player.state == 61)
            speedCapX = 15;

         lastFollowX = followedActor.viewX;

         // Reset frame: the camera jumps straight to the target with no easing, and all scroll
         // limits are cleared. Stage type 4 gets a bottom limit of 320, which the later limit
         // check uses to hold cameraTop at 0.
         if ((flags & cameraResetFlag) != 0) {
            cameraLeft = cameraTargetX;
            cameraTop = cameraTargetY;
            cameraStepX = 0;
            cameraStepY = 0;

            if (stageTypes[stage] == 4) {
               limitLeft = 0;
               limitRight = 0;
               limitTop = 0;
               limitBottom = 320;
            } else {
               limitBottom = 0;
               limitRight = 0;
               limitTop = 0;
               limitLeft = 0;
            }
         } else {
            // Camera lerp
            if (followedActor.speed == 0 && (flags & cameraEaseFlag) == 0 &&
                !fastScroll && !cameraFrozen &&
                (partner == null || (partner.state != 15 && partner.state != 9 &&
                 partner.state != 14 && partner.state != 13 &&
                 partner.state != 21 && partner.state != 27))) {
               // An actor standing still with nothing forcing motion leaves the view where it is.
               cameraStepX = 0;
            } else if (stageTypes[stage] == 4) {
               // The vertical stage jumps the whole horizontal gap in one frame; other stages take
               // half the gap, up to speedCapX.
               cameraStepX = cameraTargetX - cameraLeft;
            } else {
               cameraStepX = clampStep(cameraTargetX - cameraLeft, speedCapX);
            }

            // After a forcedTargetY jump, slowScrollTicks (set to 10) slows vertical easing to 7 px per
            // frame for that many frames.
            if (slowScrollTicks > 0) {
               // Vertical easing uses a cap of 28, or 7 during the slow ticks.
               maxSpeedY = 7;
               slowScrollTicks--;
            }
            cameraStepY = clampStep(cameraTargetY - cameraTop, maxSpeedY);

            cameraLeft += cameraStepX;
            cameraTop += cameraStepY;
         }

         // A scroll lock pins the view so that Actor.cameraTarget's posY sits on the bottom screen
         // edge.
         if (targetLocked)
            cameraTop = cameraTargetY = Actor.cameraTarget.posY - 320;
      }

      // snapCamera centres the followed actor on screen, overriding the easing for this frame.
      if (Actor.snapCamera) {
         cameraLeft = followedActor.posX - 120;
         cameraTop = followedActor.posY - 160;
      }

      // Final boundary enforcement
      if (cameraLeft < 0) { cameraLeft = 0; cameraStepX = 0; }
      else if (cameraLeft > levelWidth - 240) { cameraLeft = levelWidth - 240; cameraStepX = 0; }

      // A step is zeroed whenever the view is clamped, so no leftover motion is reported for that
      // frame.
      if (cameraTop < 0) { cameraTop = 0; cameraStepY = 0; }
      else if (cameraTop > levelHeight - 320) { cameraTop = levelHeight - 320; cameraStepY = 0; }

      // While the banner shows, the view centres horizontally on the followed actor and takes
      // cameraTargetY directly.
      if (bannerTimer > 0) {
         cameraLeft = followedActor.posX - 120;
         cameraTop = cameraTargetY;
         cameraStepX = 0;
      } else if (!isScriptRunning()) {
         // A limit of 0 means no limit in that direction. limitTop is the top limit and limitBottom
         // the bottom limit.
         if (limitLeft > 0 && cameraLeft < limitLeft) { cameraLeft = limitLeft; cameraStepX = 0; }
         else if (limitRight > 0 && cameraLeft > limitRight - 240) { cameraLeft = limitRight - 240; cameraStepX = 0; }

         if (limitTop > 0 && cameraTop < limitTop) { cameraTop = limitTop; cameraStepY = 0; }
         else if (limitBottom > 0 && cameraTop > limitBottom - 320) { cameraTop = limitBottom - 320; cameraStepY = 0; }
      }

      // On text pages the steps read as zero while the position itself is kept.
      if (state == 21) {
         cameraStepX = 0;
         cameraStepY = 0;
      }

      // Screen shake
      if (shakeAmount > 0) {
         if (shakeSustained) {
            // Sustained mode alternates by frame parity and does not count down; it lasts until
            // shakeAmount is changed elsewhere.
            int shake = (stateFrames % 2 >= 1) ? shakeAmount : -shakeAmount;
            cameraTop += shake;
         } else {
            // Decaying shake flips sign with the parity of the remaining amount: 5 gives -5, then
            // +4, -3, +2, -1, and then it stops.
            int shake = (shakeAmount & 1) != 0 ? -shakeAmount : shakeAmount;
            cameraTop += shake;
            shakeAmount--;
         }
      }

      // The visible centre sits 8 pixels above the middle of the 320-pixel screen.
      visibleRect[0] = cameraLeft;
      visibleRect[1] = cameraTop;
      visibleRect[2] = cameraLeft + 240;
      visibleRect[3] = cameraTop + 320;
      viewCenterX = cameraLeft + 120;
      viewCenterY = cameraTop + 152;
   }

   private static int clampStep(int delta, int limit) {
      // Halves the gap and caps it at limit. A gap of 9 gives 4, and -100 with limit 28 gives -28.
      // Truncation makes a gap of 1 or -1 give 0, so easing leaves that last pixel.
      int step = delta / 2;
      if (step > limit) step = limit;
      else if (step < -limit) step = -limit;
      return step;
   }

   // Activates a zone; a bounded zone marks the tiles along its edges, to be restored later.
   public static void activateZone(Actor zone) {
      activeZone = zone;
      // Value 20 is what tileAt reports outside the map, so a bounded zone's edges read like the
      // map border until releaseZone restores them.
      if (activeZone.zoneType == 1) {
         int x0 = activeZone.zoneLimits[0] / 24;
         int y0 = activeZone.zoneLimits[1] / 24;
         int x1 = activeZone.zoneLimits[2] / 24;
         int y1 = activeZone.zoneLimits[3] / 24;

         // Each pair of edges is marked two tiles thick. A zero coordinate on either side skips
         // that pair, and each row costs four setTile calls, or eight undo slots.
         if (x0 != 0 && x1 != 0) {
            for (int y = y0; y < y1; y++) {
               setTile(x0, y, 20);
               setTile(x0 - 1, y, 20);
               setTile(x1, y, 20);
               setTile(x1 + 1, y, 20);
            }
         }
         if (y0 != 0 && y1 != 0) {
            for (int x = x0; x < x1; x++) {
               setTile(x, y0, 20);
               setTile(x, y0 - 1, 20);
               setTile(x, y1, 20);
               setTile(x, y1 + 1, 20);
            }
         }
      }
   }

   public static void releaseZone() {
      // Must be called with a zone active. Only bounded zones marked tiles, so only those need
      // restoring.
      if (activeZone.zoneType == 1)
         flushTileUndo();
      activeZone = null;
   }

   // Sets a tile and remembers its old value for flushTileUndo.
   static void setTile(int x, int y, int value) {
      int idx = x + y * mapWidth;
      if (idx >= tileMap.length) return;
      // Undo stack of (old value, index) pairs. Pre-increment leaves slot 0 unused, so
      // tileUndoTop 0 means empty. tileUndoStack needs room for two entries per call made before
      // the next flush.
      tileUndoStack[++tileUndoTop] = tileMap[idx];
      tileUndoStack[++tileUndoTop] = idx;
      tileMap[idx] = (byte) value;
   }

   private static void flushTileUndo() {
      // Pops index, then old value, in reverse order of writing. Corner tiles are written twice by
      // activateZone, so restoring the newest entry first leaves the first-saved original value
      // in place.
      while (tileUndoTop > 0) {
         int idx = tileUndoStack[tileUndoTop--];
         tileMap[idx] = (byte) tileUndoStack[tileUndoTop--];
      }
   }

   static void writeTile(int x, int y, int value) {
      // Unlike setTile, nothing is recorded, so the change lasts until the map is reloaded.
      int idx = x + y * mapWidth;
      if (idx >= tileMap.length) return;
      tileMap[idx] = (byte) value;
   }

   static void setShake(int amount, boolean sustained) {
      // Sustained shake alternates every frame until changed; otherwise updateCamera counts the
      // amount down to 0.
      shakeSustained = sustained;
      shakeAmount = Math.abs(amount);
   }

   private static void showSoftKeys(String rightText, String leftText) {
      // The first argument is the right label and the second the left label.
      showSoftKeysFramed(rightText, leftText, true);
   }

   private static void showSoftKeysFramed(String rightText, String leftText, boolean drawButtons) {
      drawSoftKeys(rightText, leftText, drawButtons, false);
   }

   // Draws the soft-key labels in the bottom corners.
   private static void drawSoftKeys(String rightText, String leftText, boolean drawButtons, boolean force) {
      // confirmShown suppresses soft-key labels unless the caller forces them.
      if (confirmShown && !force) return;
      font.palette = 0;
      // The test uses reference inequality, so only the interned literal "" counts as empty.
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, drawn at y 321, one pixel under the
      // screen.
      if (leftText != null && leftText != "") {
         if (drawButtons)
            spriteSheet.drawFrame(graphics, 18, 0, 0, 320, 0, 0, 0);

         font.drawText(graphics, leftText, 1, 321, 36);
      }
      if (rightText != null && rightText != "") {
         if (drawButtons)
            spriteSheet.drawFrame(graphics, 19, 0, 240, 320, 0, 0, 0);

         font.drawText(graphics, rightText, 236, 321, 40);
      }
   }

   // Draws a boxed, word-wrapped message with the soft-key labels below it.
   private static void drawDialog() {
      // Default question is string 14; menu entries 13 and 80 ask strings 27 and 44.
      String message = getString(mainTextTable[languageIndex], 14);
      if (levelData[menuType][menuCursor] == 13)
         message = getString(mainTextTable[languageIndex], 27);
      else if (levelData[menuType][menuCursor] == 80)
         message = getString(mainTextTable[languageIndex], 44);

      int lines;
      if ((lines = font.lineCount(message, 230)) > 2)
      {
         // Text longer than two lines grows the box symmetrically about the fixed centre. For
         // example, 4 lines at a line height of 12 give extra 24, so the box starts at y 117 and
         // is 84 tall.
         int extra = (lines - 2) * font.lineHeight();
         graphics.setClip(0, 130 - extra/2 - 1, 240, 60 + extra);
         graphics.setColor(0);
         graphics.fillRect(0, 130 - extra/2 - 1, 239, 59 + extra);
         graphics.setColor(16777215);
         graphics.drawRect(0, 130 - extra/2 - 1, 239, 59 + extra);
      }
      else
      {
         graphics.setClip(0, 130, 240, 60);
         graphics.setColor(0);
         graphics.fillRect(0, 130, 239, 59);
         graphics.setColor(16777215);
         graphics.drawRect(0, 130, 239, 59);
      }
      font.drawWrapped(graphics, message, 120, 160, 230, 3);

      graphics.setClip(0, 280, 240, 40);
      // force is true so the labels draw even when confirmShown is set.
      drawSoftKeys(getString(mainTextTable[languageIndex], 16), getString(mainTextTable[languageIndex], 15), true, true);
   }

   private static void drawLogoScreen() throws Exception {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      try
      { if (fadeImage == null)
            fadeImage = Image.createImage(new StringBuffer().append(resourcePath).append("/logo.png").toString()); }
      catch (Exception e)
      { e.printStackTrace(); }

      // The white fill covers the black one before the logo is centred with HCENTER|VCENTER.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(fadeImage, 120, 160, 3);

      // drawProgressBar skips its percentage text on this screen (80), because the fonts are
      // loaded only at frame 37.
      drawProgressBar(stateFrames, 50);
      // Resources are loaded at fixed frames of the loading bar
      if (stateFrames == 16)
      {
         loadStrings(messageTextTable[languageIndex]);
         loadStrings(mainTextTable[languageIndex]);
         loadStrings(aboutTextTable[languageIndex]);
         loadStrings(levelTextTable[languageIndex]);
         loadStrings(mapIndex[languageIndex]);
         language = getString(mainTextTable[languageIndex], 89);
      }
      else if (stateFrames == 31) { openResource("/2"); spriteSheet = createSprite(0); }
      else if (stateFrames == 37) { closeResource(); loadFonts(); }
      else if (stateFrames >= 50) { fadeImage = null; setState(26); }
   }


   private static void drawTitleScreen2() throws Exception {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);

      drawProgressBar(stateFrames, 50);

      // Frame 1 reads the intro flag from save byte 2 and loads the sine table; later frames load
      // the interface palette, sounds and the dialog sprite.
      if (stateFrames == 1) { introSkipped = (readByte(saveData, 2) == 0); loadTrig(); }
      else if (stateFrames == 35) {}
      else if (stateFrames == 36) {}
      else if (stateFrames == 38) { spriteSheet.load(0, 0, -1, -1); spriteSheet.unload(); }
      else if (stateFrames == 39) loadSounds();
      else if (stateFrames == 40) resetSpriteState();
      else if (stateFrames >= 50) { setState(18); playMusicTrack(0); }
   }

   private static void drawIntroScreen2() {
      // Three timed cards of 20 frames each, then screen 81, with music following
      // MusicPlayer.enabled.
      graphics.setClip(0, 0, 240, 320);

      try
      { if (fadeImage == null)
            fadeImage = Image.createImage(new StringBuffer().append(resourcePath).append("/u.png").toString()); }
      catch (Exception e)
      { e.printStackTrace(); }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      if (stateFrames < 20) {
         graphics.drawImage(fadeImage, 120, 160, 3);
         bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 40), 120, 240, 3);
      } else if (stateFrames < 40) {
         bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 41), 120, 160, 3);
      } else if (stateFrames < 60) {
         bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 42), 120, 160, 3);
      } else {
         musicEnabled = effectsEnabled = MusicPlayer.enabled;
         setState(81);
         if (musicEnabled) {
            playMusicTrack(0);
         }
         fadeImage = null;
      }
   }

   // Loads the title wallpaper and logo images.
   private static void loadTitleImages(int titleIdx) {
      try
      {
         // The wallpaper comes from sheet 2, module titleIdx, palette titleIdx; the logo comes
         // from sheet 3, module 0.
         openResource("/1"); activeSheet = createSprite(2); activeSheet.load(titleIdx, 0, -1, -1);
         titleImage = activeSheet.moduleImages[titleIdx][0];

         activeSheet = createSprite(3); activeSheet.load(0, 0, -1, -1);
         // Clearing the sheet's slot leaves logoImage as the only reference to the logo.
         logoImage = activeSheet.moduleImages[0][0]; activeSheet.moduleImages[0][0] = null; activeSheet = null;

         closeResource();
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   // Title screen: wallpaper, logo and blinking prompt
   private static void drawTitleMenu()
   {
      graphics.setClip(0, 0, 240, 320);

      if (titleImage == null) loadTitleImages(0);
      graphics.drawImage(titleImage, 0, 0, 0);
      graphics.drawImage(logoImage, 120, 15, 17);
      // The highlight bar sits at y 169 behind the blinking prompt.
      drawSelectionRow(169, 0);
      font.palette = 1;
      // The prompt shows on 5 of every 10 frames.
      if (stateFrames % 10 < 5)
         font.drawText(graphics, getString(mainTextTable[languageIndex], 9), 120, 160, 17);

      bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 43), 120, 300, 3);

      // Key -5 or 5 (mask 65568) opens the main menu.
      if (isHeld(65568))
         setState(2);
   }

   // Sound prompt: the answer switches sound off or on
   private static void drawSoundPrompt()
   {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      font.drawText(graphics, getString(mainTextTable[languageIndex], 21), 120, 160, 3);
      showSoftKeys(getString(mainTextTable[languageIndex], 16), getString(mainTextTable[languageIndex], 15));

      // Key -7 turns sound and effects off and key -6 turns them on; both continue to screen 81.
      if (isHeld(131072)) {
         effectsEnabled = false;
         musicEnabled = false;
         MusicPlayer.setEnabled(musicEnabled);
         setState(81);
      } else if (isHeld(262144)) {
         effectsEnabled = true;
         musicEnabled = true;
         MusicPlayer.setEnabled(musicEnabled);
         setState(81);
      }
   }

   private static void startTransition()
   {
      setState(50);
   }

    private static void drawRanking()
{
	// Pages 0 to 2 list the best scores of difficulty 0 to 2, page 3 shows string 35, and page 4
	// shows the survival records.
	graphics.setClip(0,0,240,320);
	graphics.drawImage(titleImage, 0, 0, 0);
	fillBands(graphics,0,0,240,320,0xB0000000);
	spriteSheet.drawFrame(graphics,17,0,0,0,0, 0, 0);
	font.palette=1;
	font.drawString(graphics, getString(mainTextTable[languageIndex], 5), 120, 10, 17);
	font.palette=0;
	if(rankingPage==3) 		{
		font.drawString(graphics, getString(mainTextTable[languageIndex], 35), 120, 72, 3);
	} else if(rankingPage==4) 		{
		font.drawString(graphics, getString(mainTextTable[languageIndex], 36), 120, 72, 3);
	} else 		{
		// Pages 0 to 2 show the difficulty name, string 29 + page, as a heading.
		font.drawWrapped(graphics, getString(mainTextTable[languageIndex], 29 + rankingPage), 120, 72, 157, 3);
	}
	spriteSheet.drawFrame(graphics,20,stateFrames%spriteSheet.getFrameCount(20),15,70,0,0,0);
	spriteSheet.drawFrame(graphics,21,stateFrames%spriteSheet.getFrameCount(21),225,70,0,0,0);
	if(rankingPage==4) 		{
		// play time in seconds, shown as m:ss
		short fc = readShort(saveData,213);
		// For example, 125 seconds gives "2:" and then "05".
		String ts = fc/60+":";
		int tm;
		if((tm = fc%60)<10) ts+="0";
		String timeText = ts+tm;
		font.drawString(graphics, getString(mainTextTable[languageIndex], 73), 3, 150, 20);
		font.drawString(graphics, timeText, 237, 150, 24);
		font.drawString(graphics, getString(mainTextTable[languageIndex], 70), 3, 171, 20);
		font.drawString(graphics, "" + readShort(saveData,215), 237, 171, 24);
}
else 	{
	for(int i = 0; i < 7; i++)
	{
		font.drawString(graphics, getMenuText(2, 0) + " " + (menuCursor + i + 1), 18, 117 + i * 21, 20);
		// Each page holds 9 shorts starting at byte 42. For example, page 1, menuCursor 2, row 6
		// reads byte 42 + 18 + 16 = 76.
		font.drawString(graphics, formatNumber(readShort(saveData, 42 + rankingPage * 9 * 2 + (menuCursor + i) * 2)), 222, 117 + i * 21, 24);
	}
		if(menuCursor>0) spriteSheet.drawFrame(graphics,22,stateFrames%spriteSheet.getFrameCount(22),120,107,0,0,0);
		if(menuCursor<2) spriteSheet.drawFrame(graphics,23,stateFrames%spriteSheet.getFrameCount(23),120,269,0,0,0);
}
	showSoftKeys(getString(mainTextTable[languageIndex],18),"");
	// Keys -1 or 2 scroll up, -2 or 8 scroll down, -4 or 6 turn to the next page, -3 or 4 to the
	// previous page with wraparound, and -7 goes back.
	if(isHeld(16388))
	{
		// menuCursor stays within 0 to 2, so 7 rows never pass entry 9. Page 4 has no list to
		// scroll.
		if(menuCursor>0 && rankingPage<4) menuCursor--;
	}
		else if(isHeld(33024))
		{
			if(menuCursor<2 && rankingPage<4) menuCursor++;
		}
	else if(isHeld(8256))
			{
			rankingPage++;
			if(rankingPage>4) rankingPage=0;
			}
	 else if(isHeld(4112))
	{
		rankingPage--;
		if(rankingPage<0) rankingPage=4;
	}
	 else if(isHeld(131072))
	{
		popState();
	}
}
private static void drawHelp()
{
	// Help has 13 pages in mode 0 and 8 otherwise, and menuCursor must be below that count on
	// entry.
	int max=helpTopic==0?13:8;
	String text=getString(mainTextTable[languageIndex],(helpTopic==0?48:61)+menuCursor);
	graphics.setClip(0,0,240,320);
	// Opened from the pause menu, or before any title image is loaded, help draws on black;
	// otherwise it draws on the dimmed wallpaper.
	if(previousState == 14 || titleImage == null)
	{
		graphics.setColor(0x000000);
		graphics.fillRect( 0, 0,  240, 320);
	}
		else
		{
			graphics.drawImage(titleImage, 0, 0, 0);
			fillBands(graphics,0,0,240,320,0xB0000000);
		}

	spriteSheet.drawFrame(graphics,17,0,0,0,0, 0, 0);
	font.palette=1;
	font.drawString(graphics, getString(mainTextTable[languageIndex], 6), 120, 10, 17);
	int lines = bodyFont.lineCount(text, 230);
	// The text block is centred on y 160. For example, 4 lines at a line height of 12 give yy =
	// 160 - 30 = 130 and a panel 79 high.
	int yy=160-((lines+1)* bodyFont.lineHeight())/2;
	int hh=((lines)* bodyFont.lineHeight())+31;
	fillBands(graphics,0,yy-5,240,hh,0x80000000);
	graphics.setColor(0x3274C2);
	graphics.fillRect(0,yy-7,240,1);
	graphics.setColor(0x4DD3EA);
	graphics.fillRect(0,yy-6,240,1);
graphics.setColor(0x3274C2);
graphics.fillRect(0,yy+13,240,1);
graphics.setColor(0x4DD3EA);
graphics.fillRect(0,yy+14,240,1);
	graphics.setColor(0x4DD3EA);
	graphics.fillRect(0,yy+hh-6,240,1);
	graphics.setColor(0x3274C2);
	graphics.fillRect(0,yy+hh-5,240,1);
	yy--;
	bodyFont.palette=1;
	// The heading is topic string 46 or 47, drawn above the page text.
	bodyFont.drawText(graphics,getString(mainTextTable[languageIndex], helpTopic==0?46:47), 120, yy, 17);
	yy+=22;
	bodyFont.palette=0;
	bodyFont.drawWrapped(graphics, text, 120, yy, 240-10, 17);
	bodyFont.drawText(graphics, (menuCursor+1)+"/"+max, 120, 271, 17);
	spriteSheet.drawFrame(graphics,20,stateFrames%spriteSheet.getFrameCount(20),88,275,0,0,0);
	spriteSheet.drawFrame(graphics,21,stateFrames%spriteSheet.getFrameCount(21),152,275,0,0,0);
	showSoftKeys(getString(mainTextTable[languageIndex],18),"");
	// Key -7 goes back; left and right (masks 4112 and 8256) turn pages with wraparound.
	if(isHeld(131072))
	{ popState();}
		else if(isHeld(4112))
			{
			menuCursor--;
			if(menuCursor<0) menuCursor=max-1;
			}
		else  if(isHeld(8256))
		{
			menuCursor++;
			if(menuCursor>=max) menuCursor=0;
}
	}
private static void drawMessageScreen()
{
	// Shared by screens 12 and 13. Confirming frees the level and returns to the main menu.
	graphics.setClip(0,0,240,320);
	graphics.setColor(0x000000);
	graphics.fillRect( 0, 0,  240, 320);
	font.drawText(graphics,getString(mainTextTable[languageIndex], 69), 120, 160, 3);
	showSoftKeys("",getString(mainTextTable[languageIndex],17));
	if(isHeld(327712))
	{
		resetGame();
		setState(2);
	}

}

private static void drawPauseMenu()
{
	int r;
	// Sequence 0 toggles allUnlocked, 1 toggles hints and 2 toggles vibrationOn.
	if((r=checkCheatCode())==0)
	{
		allUnlocked = !allUnlocked;
	}
		else if(r==1)
		{
			Actor.hintsEnabled = !Actor.hintsEnabled;
		}
		else if(r==2) { vibrationOn = !vibrationOn; }
	// The screen is repainted only on frame 1. Input resets stateFrames so that repaint can
	// happen again.
	if(stateFrames==1)
	{
		graphics.setClip(0,0,240,320);
		graphics.setColor(0x000000);
		graphics.fillRect( 0, 0,  240, 320);
		spriteSheet.drawFrame(graphics,17,0,0,0,0, 0, 0);
		 font.palette=0;
		drawMenu(menuType,120);
		if(confirmShown) drawDialog();
	}
	if(anyHeld()) stateFrames=0;


	// Confirm dialogs are answered through processInput, so navigation pauses while one is shown.
	if(!confirmShown) handleMenuNavigation(levelData[menuType].length);
	processInput(menuType);

}

private static void drawGame()
{
	// Rebuilds drawList every frame, draws actors in that order, then adds the kind-65 markers,
	// the aim line, the flash overlay, health bars and the progress gauge.
	setClip(0,0,240,320);
	drawCount=0;
	for(int i = 0; i < objectCount; i++)
	{
		Actor actor;
		// Flags 0x10 and 0x100 keep an actor in the list even when isVisible is false.
		if(objects[i] != null && ((actor = objects[i]).isVisible() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0))
			insertSorted(actor);
	}
	// Queued extra actors are drawn only during scripts, and never those with flag 0x80.
	if( isScriptRunning() )
		for(int i = 0; i < extraCount; i++)
		{
			Actor actor;
			if(extraObjects[i] != null && (actor = extraObjects[i]).isVisible() && (actor.flags & 0x80) == 0)
				insertSorted(actor);
		}
	if((player.flags & 0x80) == 0)
		insertSorted(player);
	for(int i = 0; i < drawCount; i++)
	{
// During a flash, actors on layer -1 or below are held back and drawn after the overlay.
if( flashActive && drawList[i].layer<=-1 ) continue;
		Actor actor = drawList[i];
		actor.render();
if(actor.child!=null && actor.child.isVisible() && (actor.child.flags & 0x80) == 0)
		actor.child.render();
	}

	Actor actor1=player;
	if(Actor.partnerControlled) actor1=partner;
	for(int j = 0; j < objectCount; j++)
	{
		// Only the head of a kind-65 group (owner is itself) with a variant other than -1 is
		// checked.
		if(objects[j] == null || objects[j].kind!=65 || objects[j].owner!=objects[j] || objects[j].variant==-1 ) continue;
		if(!(actor1.posY < objects[j].posY) || objects[j].isVisible()) continue;
	// total height of the column: top, repeated middle segments, bottom
	int h[]=new int[4];
	// Column height is frame 3 plus segmentCount times frame 2 plus frame 4, measured from their
	// rectangles.
	objects[j].sprite.getFrameRect(h,3,0,0,0,0, 0);
	int r=h[3]-h[1];
	objects[j].sprite.getFrameRect(h,2,0,0,0,0 ,0);
	r+=(h[3]-h[1])*objects[j].segmentCount;
	objects[j].sprite.getFrameRect(h,4,0,0,0,0, 0);
	r+=h[3]-h[1];
	// A column that is off-screen but spans the controlled actor's height gets marker frame 44 at
	// screen bottom (y 300), below its x position.
	if(!(actor1.posY > objects[j].posY-r)) continue;
	sheets[6].drawFrame(graphics,44,objects[j].variant,objects[j].posX-cameraLeft,300,0,0, 0);
	}



	if(partner!=null && partner.state>=46 && partner.state<=50)
	{
// aiming line with dotted trajectory
graphics.setColor(0xFFFFFF);
graphics.drawLine(Actor.aimStartX-cameraLeft, Actor.aimStartY-cameraTop, Actor.aimEndX-cameraLeft, Actor.aimEndY-cameraTop);
// Dots go every 16 pixels starting 8 pixels from the start, stepping left or right toward the aim
// end.
int p=(Actor.aimEndX-Actor.aimStartX>0?0:1);
for( int w=Actor.aimStartX+8*(p!=0?-1:1); (p==0 && w<Actor.aimEndX) || (p!=0 && w>Actor.aimEndX) ; w+=16*(p!=0?-1:1))
{
int l,r;
// The vertical drop is twice the horizontal distance times cos over sin, then halved with rounding
// away from zero.
l=2*(w-Actor.aimStartX)*cos(Actor.aimAngle) /sin(Actor.aimAngle)*(p!=0?-1:1);
if(l>=0) r=(l+1)/2; else r=(l-1)/2;
r=Actor.aimStartY-r;
partner.sprite.drawFrame(graphics,53,Actor.aimFrame,w-cameraLeft,r-cameraTop,0,0, 0);
}
Actor.aimFrame++;
if(Actor.aimFrame>=partner.sprite.getFrameCount(53)) Actor.aimFrame=0;
	}

	if(Actor.flashDelay>0)
	{
		Actor.flashDelay--;
		// A delayed flash starts only if flashActive is already set with flashStep 0; it then
		// fades out from full in 10 frames.
		if(Actor.flashDelay==0 && flashActive && flashStep==0)
		{
			startFlash(10,1,0);
		}
	}
	if(flashActive)
	{
		int val;
		// Positive flashStep count down while the flash fades in, and negative ones count up
		// while it fades out. For example, 10 gives alpha 0, 0 gives 255 and -4 gives 102.
		if(flashStep>=0)
			val=10-flashStep;
		else
			val=-flashStep;
		val=val*255/10;
		// Multiplying by 0x1000000 moves the alpha into the top byte before the RGB colour is ORed
		// in.
		val*=0x1000000;
		val|=flashColor;
		fillBands(graphics,0,0,240,320,val);
		if(flashStep>0) flashStep--;
		else if(flashStep<0)
		{
			flashStep++;
			// While flashStep stays at 0 the overlay holds at full opacity. The flash ends only
			// when a fade-out count climbs back to 0.
			if(flashStep==0) flashActive=false;
		}

	// actors that stay visible above the flash
	for(int i = 0; i < drawCount; i++)
	{
// Above the overlay, every actor on layer -1 or below is redrawn, plus the player and kinds 27, 53
// and 34 on any layer.
if(drawList[i].layer>-1 && drawList[i]!=player && drawList[i].kind!=27 && drawList[i].kind!=53 && drawList[i].kind!=34) continue;
		Actor actor = drawList[i];
		actor.render();
if(actor.child!=null && actor.child.isVisible() && (actor.child.flags & 0x80) == 0)
		actor.child.render();
	}
	}
	for(int j = 0; j < objectCount; j++)
	{
		Actor actor;
		if ((actor = objects[j]) != null)
		{
			// Enabled living actors of kinds 27, 53, 61, 72 and variant-1 kind 34 get a bar;
			// variant-0 kind 34, and variant-1 kind 34 with armour, need cursorX above 0.
			if((actor.kind==27 || actor.kind==53 || (actor.kind==34 && actor.variant==1) ||
					actor.kind==61 || actor.kind==72) &&
					actor.enabled && actor.health>0)
			{
				drawActorHealthBar(actor);
			}
			else if (actor.kind == 34 && actor.variant==0 && cursorX>0 && actor.health>0 )
			{
				drawActorHealthBar(actor);
			}
			else if (actor.kind == 34 && actor.variant==1 && cursorX>0 && actor.health>0 && actor.armor>0 )
			{
				drawActorHealthBar(actor);
			}
		}
	}

	// A progress gauge 40 wide floats 22 pixels above the locked target (at the player's midpoint
	// with it), the vehicle, or the player.
	if(Actor.progress>0 && !isScriptRunning())
	{
		int x,y;
	if(Actor.lockTarget!=null)
		{
		x=(player.posX+Actor.lockTarget.posX)/2;
		y=Actor.lockTarget.bounds[1]-22;
		} else
			{
		if(player.vehicle!=null)
			{
		x=player.vehicle.posX;
		y=player.vehicle.bounds[1]-22;
			}
		else
			{
		x=player.posX;
		y=player.bounds[1]-22;
			}
			}
		drawGauge(graphics, x-cameraLeft,y-cameraTop, 40, Actor.progress, 0);
	}
}

// inserts an actor into the draw list, keeping it sorted for drawing order
private static void insertSorted(Actor actor)
{
	// On other stages actors go after every entry of lower or equal layer, so equal layers keep
	// insertion order.
	int i=0;
	if(stageTypes[stage]==4)
	{
		// On the vertical stage, an actor goes before the first entry with a sortKey at least as
		// large. A kind-41 actor in state 3 or above skips the search and goes to the front, and
		// kinds 37 and 61 never stop in front of such entries.
		if(actor.kind!=41 || actor.state<3)
		for(; i<drawCount; i++)
			if(drawList[i].sortKey>=actor.sortKey && !((actor.kind==37 || actor.kind==61) && drawList[i].kind==41 && drawList[i].state>=3)) break;
	}
	else
		while(i<drawCount && drawList[i].layer<=actor.layer) i++;
	// Entries from i up shift one place to make room, so drawList needs a free slot past
	// drawCount.
	for(int j=drawCount; j>i; --j) drawList[j] = drawList[j - 1];
	drawList[i] = actor;
	drawCount++;
}


private static void updateActors()
{
	// The lock target is kept while it is kind 34, or while the player is in states 124 to 126
	// with a target. Otherwise target and checkpoint are chosen again.
	if((Actor.lockTarget == null || Actor.lockTarget.kind!=34) &&
			(Actor.lockTarget == null || (player.state!=124 && player.state!=125 && player.state!=126)))
	{
		Actor.lockTarget = null;
		Actor.checkpoint = null;

		for(int i = 0; i < objectCount; i++)
		{
			// The checkpoint is the first visible kind-38 actor found, outside vertical stages.
			if(Actor.checkpoint==null & stageTypes[stage]!=4 && objects[i] != null && objects[i].kind==38 && objects[i].isVisible())
			{
				Actor.checkpoint=objects[i];
			}
			// lock onto the nearest targetable enemy in front of the player
			if(objects[i] != null && (objects[i].kind == 27 ||  objects[i].kind == 53 ) && objects[i].isVisible() && objects[i].posY<player.posY+100 && objects[i].posY>player.posY-20 && objects[i].isTargetable() )
			{
                if(Actor.lockTarget==null)
                {
                   Actor.lockTarget=objects[i];
                }
                else
                {
                    Actor.lockTarget.updateDistance();
                    objects[i].updateDistance();
                    if(objects[i].distance < Actor.lockTarget.distance)
                        Actor.lockTarget=objects[i];
                }
			}
		}
	}

	// Player, vehicle and child update before the other objects, so objects see the player's new
	// position.
	player.update();
	if(player.vehicle!=null)
		player.vehicle.update();
	if(player.child!=null)
		player.child.update();
	for(int i = 0; i < objectCount; i++)
	{
		// An object updates unless flag 0x100 is set, and only when it is awake (sleepLevel below
		// 2 and no flag 0x20) or flag 0x10 forces it. Kind 15 updates whenever it exists.
		if (((objects[i] != null && (objects[i].flags & 0x100 ) == 0) && (objects[i].sleepLevel < 2 && (objects[i].flags & 0x20 ) == 0 || (objects[i].flags & 0x10 ) != 0)) || (objects[i] != null && objects[i].kind==15) )
		{
			objects[i].update();
			if(objects[i]!=null && objects[i].child!=null)
				objects[i].child.update();
		}
	}


}
// updates only the actors that keep moving while the game is frozen
private static void updateFrozenActors()
{
	// The same wake test as updateActors comes first; then only the listed kinds and states move.
	for(int i = 0; i < objectCount; i++)
	{
			if ((objects[i] != null && (objects[i].flags & 0x100 ) == 0) && (objects[i].sleepLevel < 2 && (objects[i].flags & 0x20 ) == 0 || (objects[i].flags & 0x10 ) != 0))
			{
				if( objects[i].kind==30 ||
					objects[i].kind==47 ||
					objects[i].kind==50 ||
					objects[i].kind==55 ||
					objects[i].kind==56 ||
					objects[i].kind==65 ||
					objects[i].kind==66 ||
					(objects[i].kind==2 && objects[i].vehicle!=null && objects[i].vehicle.kind==65) ||
					objects[i].kind==29 ||
					objects[i].kind==57 ||
					objects[i].kind==3 ||
					(objects[i].kind==68 && objects[i].state==5) ||
					(objects[i].kind==53 && (objects[i].state == 26 || objects[i].state == 12 || objects[i].state == 19 || objects[i].state == 20 || objects[i].state == 21 || objects[i].state == 27))
						)
					{
// Kind-65 actors stay still while a reset runs.
if(objects[i].kind==65 && resetRequested)
	continue;
					objects[i].update();
					}
			 // Dead kinds 27 and 53 and every kind-75 actor keep updating so their endings play
			 // out.
			 if(objects[i]!=null && ((objects[i].kind==53 || objects[i].kind==27 ) && objects[i].health <=0 || objects[i].kind==75  )
			 )
			 objects[i].update();
			}
	} Actor.cleanup() ;


}

private static void updateGame()
{
try
{
		// The * key (mask 2048) is active only while vibrationOn is set.
		if( vibrationOn && isHeld(2048) )
		{
			if(flagUnit!=null && flagUnit.isVisible())
				{
					Actor.assistMode++;
					if(Actor.assistMode>2) Actor.assistMode=0;
				}
				else
					Actor.assistToggle=!Actor.assistToggle;
		}
	// Enemy count and boss flag are recounted from scratch each frame.
	activeEnemies=0;
	bossActive=false;
	for(int i = 0; i < objectCount; i++)
	{
		Actor actor;
		if((actor = objects[i])!=null ){
			// A stunned actor with the player in state 93 raises bossActive and turns a timer of 0
			// into -1.
			if(actor.isStunned() && player.state==93)
				{
					bossActive=true;
					if(actor.timer==0) actor.timer=-1;
				}
			if((actor.kind==27 || actor.kind==34) && actor.enabled && actor.health > 0)
				activeEnemies++;
		}
	}
	if(playMode==2) Actor.updateSurvival();
	// Scripts advance before the actors, so script moves apply on the same frame.
	if(isScriptRunning()) updateScripts();

	// Normal updates need no cutscene freeze, no banner and idleTimer other than 1; otherwise only
	// the frozen-time kinds move.
	if(!timerStopped && bannerTimer == 0 && idleTimer!=1)
	{
		updateActors();
		Actor.updateCollisions();
		Actor.tickCount++;
		// levelStats[2] is divided by 1000 before the compare. With a limit of 90, 90999 still
		// passes and 91000 ends the stage.
		if(playMode==1 && levelStats[2]/1000 > stageTimeLimits[stage] )
			setState(12);
	} else
	{
		updateFrozenActors();
	}
	Actor.cleanup();
	if(resetRequested)
	{
		// Script steps run with frozen updates until the script ends or resetRequested is cleared.
		while(isScriptRunning() && resetRequested)
		{
			updateScripts();
			updateFrozenActors();
		}
		resetRequested=false;
		resetCamera();
	}
	// Scenery recycling, then the camera, run after all actor movement.
	updateScenery();
	updateCamera(cameraFollowFlag);
					if(levelEndTimer>=1)
					{
						// move the player towards the middle of the level
						if(Math.abs(player.posX-levelWidth/2)>5)
							player.posX+=(levelWidth/2-player.posX)/2;
						// For example, the player at x 100 on a level 288 wide moves (144 - 100) /
						// 2 = 22 toward the centre in one frame.
						levelEndTimer++;
						if(levelEndTimer>=50)
						{
							setState(15);
							return ;
						}
					}

// Key -6 opens the pause menu with the first entry selected, unless play is frozen, held or
// ending.
if(isHeld(262144) && !timerStopped && idleTimer!=1 && levelEndTimer<1)
{
menuCursor=0;
	setState(14);
}

}
 catch(Exception e)
{
	// An exception ends this frame's update; paint still draws the frame.
	e.printStackTrace();
}

}

    private static void paintGame()
    {
        // The buffer is created once and reused until resetGame drops it.
        if (bufferImage == null || bufferGraphics == null)
        {
            bufferImage = Image.createImage(240, 320);
            bufferGraphics = bufferImage.getGraphics();
        }
        Graphics screenGraphics = graphics;
        // The drawing helpers all use graphics, so it points at the buffer here and must be put back
        // before the buffer is copied to the screen.
        graphics = bufferGraphics;
        // The vertical stage skips backdrop and tiles; there drawParallax paints only part of the
        // buffer, and the rest keeps earlier content.
        if (stageTypes[stage] != 4)
        {
            graphics.setClip(0, 0, 240, 320);
            if (backdropImage == null)
            {
                try
                {
                    backdropImage = Image.createImage(new StringBuffer().append(resourcePath).append("/bg_full.png").toString());
                } catch (Exception ignored) {}
            } else
            {
                // The backdrop is loaded on the first frame and drawn from the next, one pixel to
                // the left.
                graphics.drawImage(backdropImage, -1, 0, 0);
            }
            // The two tile layers are redrawn into the buffer every frame from the current camera
            // corner.
            drawTiledBackground(cameraLeft, cameraTop);
        }
        drawParallax();
        graphics = screenGraphics;
        // Everything from here on is drawn directly on the screen over the copied buffer.
        graphics.drawImage(bufferImage, 0, 0, 0);
        drawBackgroundActors();
        drawStars(120, 140);
        drawGame();
        if (Actor.hintActive)
        {
            // Active hints show as a message box at the screen bottom.
            drawDialog(0);
        }
        Actor.renderAll();
        Actor.renderOverlays();
        // The HUD is hidden during a cutscene freeze and on text page 2.
        if ((!isScriptRunning() || !timerStopped) && (state != 21 || textPage != 2))
        {
            drawHud();
            if (playMode == 1)
            {
                // remaining time in time attack mode
                String timeText = "00 : 00";
                if (stageTimeLimits[stage] - levelStats[2] / 1000 > 0)
                {
                    timeText = formatTime(stageTimeLimits[stage] - levelStats[2] / 1000);
                }
                font.palette = 0;
                font.drawString(graphics, timeText, 200, 30, 3);
            }
        }
        animateScroll();
        if (isScriptRunning() && timerStopped)
        {
            // During a frozen cutscene only the right soft-key label (string 20) is shown, without
            // button frames.
            showSoftKeysFramed(getString(mainTextTable[languageIndex], 20), "", false);
        }
        if (edgeFlashTicks > 0)
        {
            drawEdgeFlash();
            edgeFlashTicks--;
        }
    }

    /**
     * Draws a 20-pixel fading strip on all four edges. At edgeFlashTicks 20 the strips are fully
     * inside the screen, at 10 half outside, at 0 gone.
     */
    private static void drawEdgeFlash()
    {
        if (edgeShade == null)
        {
            // 6400 ints are 20 columns by 320 rows.
            int[] pixels = new int[6400];
            for (int row = 0; row < 320; row++)
            {
                if (row == 0)
                {
                    // horizontal fade from opaque red to transparent
                    for (int col = 0; col < 20; col++)
                    {
                        pixels[col + row * 20] = (255 - 255 * col / 20 & 0xff) << 24 | (197 - 0 * col / 20 & 0xff) << 16
                                | (0 - 0 * col / 20 & 0xff) << 8 | 0 - 0 * col / 20 & 0xff;
                    }
                } else
                {
                    // Every row repeats row 0, so the strip fades only across its width.
                    System.arraycopy(pixels, 0, pixels, row * 20, 20);
                }
            }
            edgeShade = Image.createRGBImage(pixels, 20, 320, true);
        }
        // Transform 2 mirrors the strip for the right edge. Transforms 5 and 7 turn its first 240
        // rows sideways for the top and bottom edges.
        graphics.drawRegion(edgeShade, 0, 0, 20, 320, 0, edgeFlashTicks - 20, 0, 0);
        graphics.drawRegion(edgeShade, 0, 0, 20, 320, 2, 240 - edgeFlashTicks, 0, 0);
        graphics.drawRegion(edgeShade, 0, 0, 20, 240, 5, 0, edgeFlashTicks - 20, 0);
        graphics.drawRegion(edgeShade, 0, 0, 20, 240, 7, 0, 320 - edgeFlashTicks, 0);
    }

    private static void drawParallax()
    {
        if (stageTypes[stage] == 4)
        {
            sheets[28].scaleY = 100;
            sheets[28].scaleX = 100;
            // Offsets run from +18 with the player at x 0 to -18 at levelWidth, and ±12 for the
            // near layer. levelWidth must be at least 2. Example: levelWidth 400 and player.posX 300
            // give -18*100/200 = -9.
            int farOffset = -18 * (player.posX - levelWidth / 2) / (levelWidth / 2);
            int nearOffset = -12 * (player.posX - levelWidth / 2) / (levelWidth / 2);
            // The first paint after a reset fills the whole lower area (from y 157) and draws both
            // layers.
            if (farLayerOffset == 36 && nearLayerOffset == 24)
            {
                graphics.setColor(6517877);
                graphics.fillRect(0, 157, 240, 163);
                sheets[28].draw(graphics, 1, farOffset, 157, 0, 0, 0);
                sheets[28].draw(graphics, 2, nearOffset, 157, 0, 0, 0);
                farLayerOffset = farOffset;
                nearLayerOffset = nearOffset;
                return;
            }
            // redraw only when the player moved the layers
            if (farOffset != farLayerOffset || nearOffset != nearLayerOffset)
            {
                // Later frames refill only a 5-row band before redrawing the layers; the rest of
                // the area stays in the buffer from earlier frames.
                graphics.setColor(6517877);
                graphics.fillRect(0, 157, 240, 5);
                sheets[28].draw(graphics, 1, farOffset, 157, 0, 0, 0);
                sheets[28].draw(graphics, 2, nearOffset, 157, 0, 0, 0);
                farLayerOffset = farOffset;
                nearLayerOffset = nearOffset;
            }
        }
    }

    private static void drawBackgroundActors()
    {
        if (stageTypes[stage] == 4)
        {
            // Two backdrop actors are made on first use with sheet 28, kind 43 and animation 0.
            if (backSprites == null)
            {
                backSprites = new Actor[2];
                for (int i = 0; i < backSprites.length; i++)
                {
                    backSprites[i] = new Actor();
                    backSprites[i].sprite = getSprite(28);
                    backSprites[i].kind = 43;
                    backSprites[i].setAnimation(0);
                    // i * -520 / 2 is -260 per index, so the two actors start 520 and 260 pixels
                    // above cameraX, 260 apart.
                    backSprites[i].posY = (cameraX >> 8) - 520 + randomRange(-6, 0) - i * -520 / 2;
                    backSprites[i].posX = randomRange(0, levelWidth);
                    backSprites[i].sortKey = 260;
                }
            }
            // The backdrop sprites are clipped to the area below y 157.
            graphics.setClip(0, 157, 240, 163);
            for (int i = 0; i < backSprites.length; i++)
            {
                // respawn above the view once it scrolled past
                if (backSprites[i].posY > (cameraX >> 8) - 96)
                {
                    // A respawn lands 520 pixels above cameraX, with x taken from only the left
                    // half of levelWidth.
                    backSprites[i].posY = (cameraX >> 8) - 520 + randomRange(-6, 0);
                    backSprites[i].posX = randomRange(0, levelWidth / 2);
                    backSprites[i].sortKey = 260;
                }
                backSprites[i].draw(cameraLeft, cameraTop);
                if (backSprites[i].width < 300)
                {
                    // tile narrow actors across the screen width
                    int originalX = backSprites[i].posX;
                    // For example, a width of 100 gives repeats 1 to 3, drawing copies at ±240,
                    // ±480 and ±720 around the real position.
                    for (int repeat = 1; repeat < 300 / backSprites[i].width + 1; repeat++)
                    {
                        backSprites[i].posX = originalX + 240 * repeat;
                        backSprites[i].draw(cameraLeft, cameraTop);
                        backSprites[i].posX = originalX - 240 * repeat;
                        backSprites[i].draw(cameraLeft, cameraTop);
                    }
                    backSprites[i].posX = originalX;
                }
            }
        }
    }

    /**
     * Keeps 20 scenery actors stacked upward. Once one is below 96 pixels above cameraX, it moves
     * above its predecessor in the array.
     */
    private static void updateScenery()
    {
        if (stageTypes[stage] == 4)
        {
            if (sceneryActors == null)
            {
                sceneryActors = new Actor[20];
                int nextY = player.posY;
                for (int i = 0; i < sceneryActors.length; i++)
                {
                    // The first stack is built from the player's height upward, each actor 24 or
                    // more pixels above the previous one.
                    nextY -= randomRange(24, 72);
                    sceneryActors[i] = new Actor();
                    sceneryActors[i].targetIndex = -1;
                    sceneryActors[i].aiState = 0;
                    sceneryActors[i].kind = 41;
                    sceneryActors[i].sprite = getSprite(26);
                    sceneryActors[i].setAnimation(randomRange(6, 8));
                    sceneryActors[i].facing = 0;
                    // The x range is either -144 to -1 or 288 to 431, both outside the
                    // 288-pixel-wide vertical level, so the scenery frames its sides.
                    if (randomRange(0, 2) == 0)
                    {
                        sceneryActors[i].posX = randomRange(-144, 0);
                    } else
                    {
                        sceneryActors[i].posX = randomRange(288, 432);
                    }
                    sceneryActors[i].sortKey = 260;
                    sceneryActors[i].posY = nextY;
                    // Added as ordinary objects so they are updated and drawn with the level.
                    addActor(sceneryActors[i]);
                }
            }
            for (int i = 0; i < sceneryActors.length; i++)
            {
                // At most one actor is recycled per frame; the method returns after the first.
                if (sceneryActors[i].posY > (cameraX >> 8) - 96)
                {
                    int previous;
                    if ((previous = i - 1) < 0)
                    {
                        previous = sceneryActors.length - 1;
                    }
                    sceneryActors[i].setAnimation(randomRange(6, 8));
                    if (randomRange(0, 2) == 0)
                    {
                        sceneryActors[i].posX = randomRange(-144, 0);
                    } else
                    {
                        sceneryActors[i].posX = randomRange(288, 432);
                    }
                    sceneryActors[i].posY = sceneryActors[previous].posY - randomRange(24, 72);
                    return;
                }
            }
        }
    }

    public static void incrementStat(int index)
    {
        // No bounds check: index must be 0 to 4.
        levelStats[index]++;
    }

    private static void resetStats()
    {
        // Clears all five entries.
        for (int i = 0; i < 5; i++)
        {
            levelStats[i] = 0;
        }
    }

    private static void showResults()
    {
        // stateFrames is 1 on only one frame per visit, so records and progress are written exactly
        // once.
        if (stateFrames == 1)
        {
            // store records once when the result screen opens
            resetGame();
            // For example, difficulty 1 with 10 kills and 4 items gives 300 + 1000 + 400 = 1700,
            // and 250 seconds adds 150 for 1850.
            int score = baseScores[difficulty] + levelStats[0] * scorePerUnit[difficulty] + levelStats[3] * scorePerUnit[difficulty];
            int seconds = levelStats[2] / 1000;
            int timeBonus = 0;
            if (seconds < 180)
            {
                timeBonus = timeBonusLow[difficulty];
            } else if (seconds < 300)
            {
                timeBonus = timeBonusMid[difficulty];
            } else if (seconds < 600)
            {
                timeBonus = timeBonusHigh[difficulty];
            }
            int total = score + timeBonus;
            // Survival keeps its best time and best kills separately, each in a signed short.
            if (playMode == 2)
            {
                short bestTime = readShort(saveData, 213);
                short bestKills = readShort(saveData, 215);
                int survivedSeconds = levelStats[2] / 1000;
                int kills = levelStats[0];
                if (survivedSeconds > bestTime)
                {
                    writeShort(saveData, 213, (short) survivedSeconds);
                }
                if (kills > bestKills)
                {
                    writeShort(saveData, 215, (short) kills);
                }
            } else if (playMode == 1)
            {
                // Time attack keeps a best score per level at 96 + 2*stage and a best time at 123
                // + 2*stage.
                if (total > readShort(saveData, 96 + stage * 2))
                {
                    writeShort(saveData, 96 + stage * 2, (short) total);
                }
                int usedSeconds;
                // The time stored is capped at the level's limit.
                if ((usedSeconds = levelStats[2] / 1000) > stageTimeLimits[stage])
                {
                    usedSeconds = stageTimeLimits[stage];
                }
                short bestTime;
                // A stored time of 0 means none yet, so any time replaces it.
                if ((bestTime = readShort(saveData, 123 + stage * 2)) == 0 || usedSeconds < bestTime)
                {
                    writeShort(saveData, 123 + stage * 2, (short) usedSeconds);
                }
            } else
            {
                // Story mode keeps the best score per difficulty and stage, the level's item
                // total, and the best items collected.
                if (total > readShort(saveData, 42 + difficulty * 9 * 2 + stage * 2))
                {
                    writeShort(saveData, 42 + difficulty * 9 * 2 + stage * 2, (short) total);
                }
                writeShort(saveData, 141 + stage * 2, (short) Actor.totalItems);
                int collected;
                if ((collected = levelStats[3]) > readShort(saveData, 159 + difficulty * 9 * 2 + stage * 2))
                {
                    writeShort(saveData, 159 + difficulty * 9 * 2 + stage * 2, (short) collected);
                }
                // Integer percent: 8 of 10 items gives 80 and sets the flag at 114 + stage; 7 of 9
                // gives 77 and does not.
                if (collected * 100 / Actor.totalItems >= 80)
                {
                    writeByte(saveData, 114 + stage, 1);
                }
                // hitX is saved per difficulty and hitY per difficulty and stage, for the next
                // loadLevel.
                writeByte(saveData, 12 + difficulty, hitX);
                writeByte(saveData, 15 + difficulty * 9 + stage, hitY);
                // From here stage names the next level, for the save and for every stage < 9 test
                // below, including the soft keys.
                stage++;
                writeByte(saveData, 3, difficulty);
                writeByte(saveData, 9 + difficulty, stage);
                // Byte 6 + difficulty keeps the furthest stage reached, and it only grows.
                if (readByte(saveData, 6 + difficulty) < stage)
                {
                    writeByte(saveData, 6 + difficulty, stage);
                }
                // Completion flags exist for difficulties 0 and 1, at bytes 4 and 5.
                if (stage >= 9)
                {
                    if (difficulty == 0)
                    {
                        writeByte(saveData, 4, 1);
                    } else if (difficulty == 1)
                    {
                        writeByte(saveData, 5, 1);
                    }
                }
            }
            // Record 1 is rewritten once per results visit.
            writeRecord(1, saveData);
        }
        if (titleImage == null)
        {
            loadTitleImages(0);
        }
        graphics.drawImage(titleImage, 0, 0, 0);
        fillBands(graphics, 0, 0, 240, 320, -1342177280);
        spriteSheet.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        // Survival shows 50 points per kill (difficulty 0 rate) plus 10 per second survived.
        if (playMode == 2)
        {
            font.palette = 0;
            int score = 0;
            int kills = levelStats[0];
            if (stateFrames > 0)
            {
                font.drawString(graphics, getString(mainTextTable[languageIndex], 70), 15, 120, 6);
                font.drawString(graphics, new StringBuffer().append("").append(kills).toString(), 225, 120, 10);
                score = 0 + kills * scorePerUnit[0];
            }
            if (stateFrames > 10)
            {
                font.drawString(graphics, getString(mainTextTable[languageIndex], 73), 15, 140, 6);
                int seconds;
                int timeScore = (seconds = levelStats[2] / 1000) * 10;
                String timeText = new StringBuffer().append(seconds / 60).append(":").toString();
                int remainder;
                if ((remainder = seconds % 60) < 10)
                {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                font.drawString(graphics, new StringBuffer().append(timeText).append(remainder).toString(), 226, 140, 10);
                score += timeScore;
            }
            font.drawString(graphics, getString(mainTextTable[languageIndex], 75), 15, 200, 6);
            font.drawString(graphics, formatNumber(score), 225, 200, 10);
        } else
        {
            font.palette = 0;
            // labels appear one after another, every 10 frames
            for (int line = 0; line < 4; line++)
            {
                if (stateFrames > 10 * line)
                {
                    font.drawString(graphics, getString(mainTextTable[languageIndex], 70 + line), 15, 100 + 20 * line, 6);
                }
            }
            // The total is built as the lines appear, so it grows on screen until frame 31.
            int score = baseScores[difficulty];
            int kills = levelStats[0];
            if (stateFrames > 0)
            {
                font.drawString(graphics, new StringBuffer().append("").append(kills).toString(), 225, 100, 10);
                score += kills * scorePerUnit[difficulty];
            }
            if (stateFrames > 10)
            {
                // levelStats[1] is shown but adds nothing to the score.
                int value = levelStats[1];
                font.drawString(graphics, new StringBuffer().append("").append(value).toString(), 225, 120, 10);
            }
            if (stateFrames > 20)
            {
                int value = levelStats[3];
                font.drawString(graphics, new StringBuffer().append("").append(value).append("/").append(Actor.totalItems).toString(), 225, 140, 10);
                score += value * scorePerUnit[difficulty];
            }
            if (stateFrames > 30)
            {
                int seconds = levelStats[2] / 1000;
                int timeBonus = 0;
                if (seconds < 180)
                {
                    timeBonus = timeBonusLow[difficulty];
                } else if (seconds < 300)
                {
                    timeBonus = timeBonusMid[difficulty];
                } else if (seconds < 600)
                {
                    timeBonus = timeBonusHigh[difficulty];
                }
                String timeText = new StringBuffer().append(seconds / 60).append(":").toString();
                int remainder;
                if ((remainder = seconds % 60) < 10)
                {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                font.drawString(graphics, new StringBuffer().append(timeText).append(remainder).toString(), 226, 160, 10);
                score += timeBonus;
            }
            font.drawString(graphics, getString(mainTextTable[languageIndex], 75), 15, 220, 6);
            font.drawString(graphics, formatNumber(score), 225, 220, 10);
        }
        // The second label appears only in story mode while stage, already advanced, is below 9.
        if (playMode != 1 && playMode != 2 && (playMode != 0 || stage < 9))
        {
            showSoftKeys(getString(mainTextTable[languageIndex], 76), getString(mainTextTable[languageIndex], 17));
        } else
        {
            showSoftKeys(getString(mainTextTable[languageIndex], 76), "");
        }
        // In story mode, confirming loads the next level while stage is below 9, and -7 returns to
        // the menu; other modes only return with -7.
        if (playMode != 1 && playMode != 2)
        {
            if (isHeld(327712))
            {
                if (stage < 9)
                {
                    setState(9);
                    return;
                }
            } else if (isHeld(131072))
            {
                menuCursor = 0;
                setState(2);
            }
        } else if (isHeld(131072))
        {
            setState(2);
            return;
        }
    }

    private static void drawProgressBar(int progress, int maximum)
    {
        graphics.setClip(0, 280, 240, 40);
        graphics.setColor(4737096);
        graphics.fillRect(0, 280, 240, 2);
        if (progress > 0)
        {
            graphics.setColor(16711680);
            // The bar width scales with progress; for example, 25 of 50 gives 120 pixels, and the
            // text reads 50%.
            graphics.fillRect(0, 280, progress * 240 / maximum, 2);
        }
        if (state != 80)
        {
            font.drawString(graphics, new StringBuffer().append("").append(progress * 100 / maximum).append("%").toString(), 120, 290, 17);
        }
    }

    private static void drawLoadingScreen()
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        spriteSheet.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        // Phases: up to frame 87 the bar, frames 90 to 101 a character entering, from 102 an idle
        // loop with a blinking prompt.
        if (stateFrames <= 87)
        {
            drawProgressBar(stateFrames, 87);
        } else if (stateFrames > 102 && stateFrames % 10 < 5)
        {
            // blinking prompt once loading is done
            font.drawString(graphics, getString(mainTextTable[languageIndex], 9), 120, 290, 17);
        }
        graphics.setClip(0, 0, 240, 320);
        if (stateFrames < 90)
        {
            loadingAnim = -1;
            animFrame = 0;
            animTick = 0;
        } else if (stateFrames < 102)
        {
            if (stageTypes[stage] == 4)
            {
                // On the vertical stage the figure rises from y 340 to 240 over 12 frames; frame
                // 96 gives 340 - 50 = 290.
                int posY = 340 - 100 * (stateFrames - 90) / 12;
                // Reaching the end of its frames restarts the animation.
                if (loadingAnim == -1 || animFrame >= sheets[22].getFrameCount(loadingAnim))
                {
                    loadingAnim = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                sheets[22].drawFrame(graphics, loadingAnim, animFrame, 120, posY, 0, 0, 0);
                animTick++;
                if (animTick >= sheets[22].getFrameDuration(loadingAnim, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
            } else
            {
                // On other stages the figure walks in from x 270 to 120 over 12 frames.
                int posX = 270 - 150 * (stateFrames - 90) / 12;
                if (loadingAnim == -1 || animFrame >= sheets[0].getFrameCount(loadingAnim))
                {
                    loadingAnim = 2;
                    animFrame = 0;
                    animTick = 0;
                }
                sheets[0].drawFrame(graphics, loadingAnim, animFrame, posX, 280, 1, 0, 0);
                animTick++;
                if (animTick >= sheets[0].getFrameDuration(loadingAnim, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
                // The entrance animation is cleared at frame 101 so the idle phase picks a fresh
                // one.
                if (stateFrames == 101)
                {
                    loadingAnim = -1;
                    animFrame = 0;
                    animTick = 0;
                }
            }
        } else if (stageTypes[stage] == 4)
        {
            if (loadingAnim == -1 || animFrame >= sheets[22].getFrameCount(loadingAnim))
            {
                loadingAnim = 0;
                animFrame = 0;
                animTick = 0;
            }
            sheets[22].drawFrame(graphics, loadingAnim, animFrame, 120, 240, 0, 0, 0);
            animTick++;
            if (animTick >= sheets[22].getFrameDuration(loadingAnim, animFrame))
            {
                animFrame++;
                animTick = 0;
            }
        } else
        {
            if (loadingAnim == -1 || animFrame >= sheets[0].getFrameCount(loadingAnim))
            {
                // The idle animation is one of 160 to 162, chosen anew each time the previous one
                // ends.
                loadingAnim = 160 + randomRange(0, 3);
                animFrame = 0;
                animTick = 0;
            }
            sheets[0].drawFrame(graphics, loadingAnim, animFrame, 120, 280, 1, 0, 0);
            animTick++;
            if (animTick >= sheets[0].getFrameDuration(loadingAnim, animFrame))
            {
                animFrame++;
                animTick = 0;
            }
        }
        // Survival shows title string 36 and description 22 instead of a level name.
        if (playMode == 2)
        {
            font.palette = 0;
            font.drawString(graphics, getString(mainTextTable[languageIndex], 36), 120, 13, 17);
            graphics.setClip(0, 97, 240, 98);
            bodyFont.palette = 0;
            String description = getString(levelTextTable[languageIndex], 22);
            int textHeight = bodyFont.drawPage(graphics, description, 120, 195 - descriptionScrollY, 230, -1, -1, -1, 17);
            if (stateFrames > 87 && textHeight > 98)
            {
                descriptionScrollY++;
            }
            if (descriptionScrollY > bodyFont.getWrappedHeight(description, 230) + 98)
            {
                descriptionScrollY = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        font.palette = 0;
        font.drawString(graphics, new StringBuffer().append(getString(mainTextTable[languageIndex], 10)).append(" ").append(stage + 1).toString(), 120, 3, 17);
        // Level names skip two strings: stages 0 to 3 use 0 to 3, stage 4 uses 5, and later stages
        // use stage + 2 (stage 5 uses 7).
        if (stage < 4)
        {
            font.drawString(graphics, getString(levelTextTable[languageIndex], 0 + stage), 120, 23, 17);
        } else if (stage == 4)
        {
            font.drawString(graphics, getString(levelTextTable[languageIndex], 0 + stage + 1), 120, 23, 17);
        } else
        {
            font.drawString(graphics, getString(levelTextTable[languageIndex], 0 + stage + 2), 120, 23, 17);
        }
        if (playMode == 0)
        {
            bodyFont.palette = 1;
            // French puts a space before the colon.
            bodyFont.drawString(graphics, new StringBuffer().append(getString(mainTextTable[languageIndex], 79)).append(language.equals("FR") ? " : " : ": ").toString(),
                    10, 62, 20);
            bodyFont.palette = 0;
            bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 29 + difficulty), 230, 62, 24);
        }
        graphics.setClip(0, 97, 240, 98);
        bodyFont.palette = 0;
        String description;
        // Descriptions skip two strings the same way, counting from 11.
        if (stage < 4)
        {
            description = getString(levelTextTable[languageIndex], 11 + stage);
        } else if (stage == 4)
        {
            description = getString(levelTextTable[languageIndex], 11 + stage + 1);
        } else
        {
            description = getString(levelTextTable[languageIndex], 11 + stage + 2);
        }
        // scroll the level description when it does not fit the box
        int textHeight = bodyFont.drawPage(graphics, description, 120, 195 - descriptionScrollY, 230, -1, -1, -1, 17);
        if (stateFrames > 87 && textHeight > 98)
        {
            descriptionScrollY++;
        }
        if (descriptionScrollY > bodyFont.getWrappedHeight(description, 230) + 98)
        {
            descriptionScrollY = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateLoading()
    {
        drawLoadingScreen();
        // Each frame runs the load step matching stateFrames; once steps past 86 report done and
        // frame 102 is passed, key -5 or 5 enters the level.
        if (runLoadStep(stateFrames) && isHeld(65568) && stateFrames > 102)
        {
            // A zero first short in Actor.actorData means no checkpoint, so the level starts
            // fresh.
            writeShort(Actor.actorData, 0, (short) 0);
            resetLevelState();
            initLevelState();
            initActors();
            resetCamera();
            // A letterbox of 160 covers the screen, and animateScroll opens it at 20 per frame, in
            // 8 frames.
            letterboxHeight = 160;
            letterboxTarget = 0;
            // For level type 4, backgroundWidth is not measured and keeps its previous value.
            if (stageTypes[stage] != 4)
            {
                int[] bounds = new int[4];
                backgroundSheet.getFrameRect(bounds, 0, 0, -1, 0, 0, 0);
                backgroundWidth = bounds[2] - bounds[0];
            }
            // Two opening frames of play drop input and resume music.
            redrawFrames = 2;
            setState(8);
        }
        // Garbage is collected every loading frame, not only at the end.
        System.gc();
    }

    private static void drawMenuScreen() {
        int choice;
        // Sequences 0 and 1 work here; sequence 2 only acts on the pause menu.
        if ((choice = checkCheatCode()) == 0) {
            allUnlocked = !allUnlocked;
        } else if (choice == 1) {
            Actor.hintsEnabled = !Actor.hintsEnabled;
        }

        graphics.setClip(0, 0, 240, 320);
        if (titleImage == null) {
            loadTitleImages(0);
        }
        // The wallpaper is dimmed with translucent black before the menu.
        graphics.drawImage(titleImage, 0, 0, 0);
        fillBands(graphics, 0, 0, 240, 320, -1342177280);
        spriteSheet.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        font.palette = 0;
        drawMenu(menuType, 120);
        font.palette = 0;

        if (confirmShown) {
            drawDialog();
        } else {
            // Menu 2 uses levelListSize (set to 9 by entry 35) as its length instead of the row
            // in levelData.
            handleMenuNavigation(menuType == 2 ? levelListSize : levelData[menuType].length);
        }
        processInput(menuType);
    }

    private static void pushState() {
        // Eight slots; a deeper push raises an index exception that the catch absorbs.
        try {
            stackDepth++;
            stateStack[stackDepth] = state;
            menuTypeStack[stackDepth] = menuType;
            menuCursorStack[stackDepth] = menuCursor;
            menuCursor = 0;
        } catch (Exception exception) {
        }
    }

    private static void popState() {
        try {
            // state is written directly, so no music change, input clearing or previousState
            // update takes place.
            state = stateStack[stackDepth];
            menuType = menuTypeStack[stackDepth];
            // The selection restarts at the first entry rather than being restored, and
            // stateFrames restarts for the returned-to screen.
            menuCursor = 0;
            stackDepth--;
            stateFrames = 0;
        } catch (Exception exception) {
        }
    }

    private static void processInput(int chapter) {
        // Confirm dialogs come first, then the back key, then selection.
        if (confirmShown) {
            // Key -7 answers no and key -6 answers yes.
            if (isHeld(131072)) {
                confirmShown = false;
                stateFrames = 0;
                menuCursor = 0;
            } else if (isHeld(262144)) {
                playEffect(5);
                confirmShown = false;
                if (levelData[chapter].length <= menuCursor) {
                    menuCursor = 0;
                }
                int id = levelData[chapter][menuCursor];
                // Entry 8 goes to screen 50, entry 13 restarts the level, entry 0 quits to the
                // main menu, and entries 29 to 31 wipe the difficulty's record.
                if (id == 8) {
                    setState(50);
                } else if (id == 13) {
                    startLevel(false);
                } else if (id == 0) {
                    resetGame();
                    setState(2);
                } else {
                    if (id == 80) {
                        return;
                    }
                    if (id == 29 || id == 30 || id == 31) {
                        popState();
                        // Wipes the record for the current difficulty: single bytes at 6, 9
                        // and 12, nine bytes from 15 + 9*difficulty, and nine shorts from
                        // 159 + 18*difficulty. For difficulty 1 these are bytes 7, 10 and
                        // 13, bytes 24..32 and shorts at 177..193.
                        writeByte(saveData, 6 + difficulty, 0);
                        writeByte(saveData, 9 + difficulty, 0);
                        writeByte(saveData, 12 + difficulty, 0);
                        for (int i = 0; i < 9; i++) {
                            writeByte(saveData, 15 + difficulty * 9 + i, 0);
                            writeShort(saveData, 159 + difficulty * 9 * 2 + i * 2, (short) 0);
                        }
                        writeRecord(1, saveData);
                        enterStage(0);
                        return;
                    }
                }
            }
        } else if (isHeld(131072)) {
            // Back from these submenus restores the previous menu; menu 5 then chooses 3 or 0 the
            // same way setState(2) does.
            if (chapter == 2 || chapter == 7 || chapter == 5 || chapter == 6 || chapter == 4 || chapter == 8) {
                popState();
                if (chapter == 5) {
                    if (readByte(saveData, 9 + readByte(saveData, 3)) != 0 && readByte(saveData, 9 + readByte(saveData, 3)) < 9) {
                        menuType = 3;
                        return;
                    }
                    menuType = 0;
                    return;
                }
                if (chapter == 6) {
                    return;
                }
            }
            // Back on the pause menu resumes play.
            if (chapter == 1) {
                setState(8);
            }

        } else if (isHeld(327712)) {
            if (chapter == 2) {
                // With playMode 1 an entry whose save byte at 114 + menuCursor is zero can only
                // be picked while allUnlocked is set. Otherwise the press is ignored and no sound plays.
                if (playMode == 1 && readByte(saveData, 114 + menuCursor) == 0 && !allUnlocked) {
                    return;
                }
                playEffect(5);
                int i = menuCursor;
                // popState zeroes menuCursor, so the chosen entry is saved in i first. Two pops
                // unwind both pushed menu levels before the stage starts.
                popState();
                popState();
                enterStage(i);
                return;
            } else {
                // The entry's string number selects its action.
                int id = levelData[chapter][menuCursor];
                switch (id) {
                    case 0: {
                        confirmShown = true;
                        break;
                    }
                    case 1: {
                        pendingUrl = upsellUrlKey;
                        break;
                    }
                    // Starting a game spends one demo play; with none left the demo end screen
                    // (50) opens instead.
                    case 2: {
                        if (saveState == 0) {
                            setState(50);
                            break;
                        }
                        // Each game started uses up one play of the demo.
                        saveState--;
                        writeRecord(2, new byte[]{saveState});
                        timeLeft = timeLimit;
                        resetSelection();
                        break;
                    }
                    // Entries 3, 34, 5, 13 and 80 lead to screen 51 and remember the current
                    // screen to return to; isSpecialCode draws the lock icon on the same entries
                    // and on 87.
                    case 3:
                    case 34: {
                        pendingCommand = state;
                        setState(51);
                        break;
                    }
                    // Options open submenu 6 when reached from pause, 5 otherwise.
                    case 4: {
                        pushState();
                        menuCursor = 0;
                        menuType = state == 14 ? 6 : 5;
                        break;
                    }
                    case 5: {
                        pendingCommand = state;
                        setState(51);
                        break;
                    }
                    case 6: {
                        pushState();
                        menuCursor = 0;
                        menuType = 7;
                        break;
                    }
                    case 7: {
                        pushState();
                        setState(6);
                        break;
                    }
                    case 8: {
                        confirmShown = true;
                        break;
                    }
                    case 12: {
                        setState(8);
                        break;
                    }
                    case 13: {
                        pendingCommand = state;
                        setState(51);
                        break;
                    }
                    // Sound and music toggle together, and turning them off stops the current
                    // track.
                    case 24: {
                        musicEnabled = !musicEnabled;
                        effectsEnabled = !effectsEnabled;
                        MusicPlayer.setEnabled(musicEnabled);
                        stateFrames = 0;
                        if (!musicEnabled) {
                            stopMusic();
                            currentTrack = -1;
                        }
                        break;
                    }
                    // Time attack opens the level list with all 9 levels.
                    case 35: {
                        playMode = 1;
                        levelListSize = 9;
                        pushState();
                        menuCursor = 0;
                        menuType = 2;
                        break;
                    }
                    case 36: {
                        playMode = 2;
                        // When areAllLevelsCompleted fails, the method returns before the confirm
                        // sound plays.
                        if (areAllLevelsCompleted()) {
                            popState();
                            enterStage(0);
                            break;
                        }
                        return;
                    }
                    // Help topic follows the cursor row: row 0 is topic 0 and any other row topic
                    // 1.
                    case 46:
                    case 47: {
                        helpTopic = menuCursor;
                        pushState();
                        setState(5);
                        menuCursor = 0;
                        break;
                    }
                    case 80: {
                        pendingCommand = state;
                        setState(51);
                        break;
                    }
                    // Entry 87 goes to screen 51 with command 4, which rebuilds the options menu
                    // on return.
                    case 87: {
                        pendingCommand = 4;
                        setState(51);
                        break;
                    }
                }
                // The select sound plays after every handled entry except those that returned
                // early.
                playEffect(5);
            }
        }
    }

    private static void enterStage(int index) {
        // Title images are dropped on entering a stage. drawMenuScreen reloads titleImage when it finds
        // it null.
        logoImage = null;
        titleImage = null;
        stage = index;
        setState(9);
    }

    private static void initSpriteSheets() throws Exception {
        // Sheets are made empty here and filled during level loading; the logo screen loads the
        // rest.
        sheets = new SpriteSheet[52];
        setState(80);
    }

    private static void animateScroll() {
        if (letterboxHeight != letterboxTarget) {
            int diff;
            // Moves letterboxHeight toward letterboxTarget by at most 20 per frame and snaps once
            // within 20.
            // For example 0 to 50 goes 20, 40, 50.
            if ((diff = letterboxTarget - letterboxHeight) <= -20 || diff >= 20) {
                letterboxHeight += diff > 0 ? 20 : -20;
            } else {
                letterboxHeight = letterboxTarget;
            }
        }

        // The bars are drawn on the screen every frame once letterboxHeight is above 0.
        graphics.setClip(0, 0, 240, 320);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            // Black bars of height letterboxHeight are drawn at both the top and bottom edges.
            graphics.fillRect(0, 0, 240, letterboxHeight);
            graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        }
    }

    private static void initActors() {
        // Four HUD actors on the interface sheet with animations 7, 8, 14 and 13. Setting the boss
        // bar actors to null makes drawBossBar build them again.
        hudPortrait = null;
        hudPortrait = new Actor();
        hudPortrait.sprite = spriteSheet;
        hudPortrait.setAnimation(7);
        hudPortrait.posX = 0;
        hudPortrait.posY = 0;
        centerActor = null;
        centerActor = new Actor();
        centerActor.sprite = spriteSheet;
        centerActor.setAnimation(8);
        centerActor.posX = 96;
        centerActor.posY = 80;
        cursorActor = null;
        cursorActor = new Actor();
        cursorActor.sprite = spriteSheet;
        cursorActor.setAnimation(14);
        cursorActor.posX = 273;
        cursorActor.posY = 278;
        bossHudActor = null;
        bossHudActor = new Actor();
        bossHudActor.sprite = spriteSheet;
        bossHudActor.setAnimation(13);
        bossHudActor.posX = 176;
        bossHudActor.posY = 259;
        initBonusActor();
        bossBarActor = null;
        bossIconActor = null;
    }

    private static void drawHud() {
        // The HUD is hidden during the level end countdown.
        if (levelEndTimer >= 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int offset = 0;
        boolean swapColors;

        if (bannerTimer > 0) {
            if (bannerTimer == 27) {
                // The banner countdown starts at 27. Text enters at x 300 and moves 30 per frame
                // while bannerTimer > 20: 270, 240 ... 120. It rests at 120 (HCENTER|TOP) until
                // bannerTimer drops below 7, then slides off to the left.
                bannerTextX = 300;
            }
            // The countdown stops at 7, so the banner waits there until the skip key sets 6; from
            // 6 it slides out and ends at 0.
            if (bannerTimer != 7) {
                bannerTimer--;
            }
            if (Actor.partnerControlled) {
                centerActor.setAnimation(9);
                if (bannerTimer > 7) {
                    cursorActor.posX -= 4;
                }
            } else {
                centerActor.setAnimation(8);
                if (bannerTimer > 7) {
                    cursorActor.posX += 4;
                }
            }

            int bannerY;
            // The banner sits 160 pixels above the controlled actor on screen, or at y 80 when
            // that would be under 15.
            if ((bannerY = (Actor.partnerControlled ? partner.posY : player.posY) - 160 - cameraTop) < 15) {
                bannerY = 80;
            }

            drawPanel(0, bannerY, 240, 60);

            if (bannerTimer > 20 || bannerTimer < 7) {
                bannerTextX -= 30;
            }

            font.drawString(graphics, getString(mainTextTable[languageIndex], Actor.partnerControlled ? 77 : 78), bannerTextX, bannerY + 23, 17);
            // The continue prompt blinks while the banner waits.
            if (bannerTimer <= 20 && bannerTimer >= 7 && stateFrames % 10 < 5) {
                font.drawWrapped(graphics, getString(mainTextTable[languageIndex], 39), 120, 220, 240, 17);
            }

            // The portrait switches to the newly controlled character when the banner reaches 17.
            if (bannerTimer == 17) {
                if (Actor.partnerControlled) {
                    hudPortrait.setAnimation(12);
                } else {
                    hudPortrait.setAnimation(7);
                }
            }

            // Slide the HUD out and back in while the banner is shown
            if (bannerTimer > 17) {
                // For example bannerTimer 26 gives -5 and 18 gives -45, then 17 gives -50 and 8 gives
                // -5. The HUD rises up to 50 px and comes back.
                offset = (bannerTimer - 27) * 5;
            } else if (bannerTimer > 7) {
                offset = (bannerTimer - 7) * -5;
            } else {
                offset = 0;
            }

            // Skipping is only accepted while bannerTimer is from 7 to 21, and it jumps straight to
            // the exit phase.
            if (bannerTimer < 22 && bannerTimer > 6 && isHeld(65568)) {
                bannerTimer = 6;
                if (Actor.partnerControlled) {
                    hudPortrait.setAnimation(12);
                } else {
                    hudPortrait.setAnimation(7);
                }
            }
            // Before frame 17 the bars keep the previous character's colours.
            if (bannerTimer >= 17) {
                swapColors = !Actor.partnerControlled;
            } else {
                swapColors = Actor.partnerControlled;
            }
        } else {
            // Without a banner the bar colours and cursor follow the controlled character.
            swapColors = Actor.partnerControlled;
            if (Actor.partnerControlled) {
                cursorActor.posX = 197;
                cursorActor.posY = 278;
            } else {
                cursorActor.posX = 273;
                cursorActor.posY = 278;
            }
        }

        // The offset is applied for this render only and then removed, so hudPortrait.y keeps its resting
        // value.
        hudPortrait.posY += offset;
        hudPortrait.update(0, 0);
        hudPortrait.render();
        hudPortrait.posY -= offset;

        cursorActor.update(0, 0);
        cursorActor.render();

        // The partner's bar fills 71 pixels at health 150; health 75 gives 35.
        if (swapColors) {
            graphics.setColor(15289387);
            graphics.fillRect(45, 20 + offset, partner.health * 71 / 150, 1);
            graphics.setColor(16751710);
            graphics.fillRect(45, 20 + offset + 1, partner.health * 71 / 150, 1);
            graphics.setColor(9188641);
            graphics.fillRect(45, 20 + offset + 2, partner.health * 71 / 150, 1);
            graphics.setColor(14896935);
            graphics.fillRect(45, 20 + offset + 3, partner.health * 71 / 150, 1);
        } else {
            // The marker stays where the old maximum ended until the refill passes it, then
            // follows the refill.
            if (maxHealth > 52) {
                // maxHealth is a byte, so adding 12 wraps once it passes 127.
                spriteSheet.draw(graphics, 12, 25 + (maxHealth - barAnimLeft > maxHealth - 12 ? maxHealth - barAnimLeft : maxHealth - 12) * 141 / 100, 15 + offset, 0, 0, 0);
            }
            // The backing bar shows health plus armour at 1.41 pixels per point; 100 gives 141.
            graphics.setColor(16744576);
            graphics.fillRect(48, 21 + offset, (player.health + player.armor) * 141 / 100, 4);
            // The refill draws the health stripes growing toward maxHealth by one point per frame.
            if (barAnimLeft > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, (maxHealth - barAnimLeft) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, (maxHealth - barAnimLeft) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, (maxHealth - barAnimLeft) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, (maxHealth - barAnimLeft) * 141 / 100, 1);
                barAnimLeft--;
            } else if (barAnimAmount > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, (player.health - barAnimAmount) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, (player.health - barAnimAmount) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, (player.health - barAnimAmount) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, (player.health - barAnimAmount) * 141 / 100, 1);
                barAnimAmount--;
            } else {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, player.health * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, player.health * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, player.health * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, player.health * 141 / 100, 1);
            }
        }

        drawBossBar();

        // The play screen adds interface frame 40 at the bottom edge.
        if (state == 8) {
            spriteSheet.draw(graphics, 40, 20, 320, 0, 0, 0);
        }

        if (stageTypes[stage] != 4) {
            if (playMode != 2) {
                graphics.setClip(0, 0, 240, 320);
                // The counter is hidden when playMode is 2.
                font.drawString(graphics, new StringBuffer().append("").append(levelStats[3]).toString(), 85, 25 + offset, 20);
            }
        } else {
            // On the vertical stage, bossHudActor shows while flagUnit is null.
            if (flagUnit == null) {
                bossHudActor.update(0, 0);
                bossHudActor.render();
            }
        }
    }

    private static void initBonusActor() {
        // The bonus actor uses sheet 25, so that sheet must be loaded before initActors.
        bonusActor = new Actor();
        bonusActor.sprite = getSprite(25);
    }

    private static void updateBonusActor() {
        // Pinned to the screen centre in level coordinates before ticking.
        bonusActor.posX = 120 + cameraLeft;
        bonusActor.posY = 160 + cameraTop;
        bonusActor.tick();

        // States 0 to 2 chain into animation 6 + bonusPhase; states 3 to 5 return to play when
        // done; states 6 to 8 run the refill phases.
        switch (bonusActor.state) {
            case 0:
            case 1:
            case 2: {
                if (bonusActor.isAnimDone()) {
                    bonusActor.setAnimation(6 + bonusPhase);
                    bonusPhase++;
                    return;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                if (bonusActor.isAnimDone()) {
                    setState(8);
                }
                break;
            }
            case 6:
            case 7:
            case 8: {
                if (bonusActor.isAnimDone()) {
                    if (bonusPhase == 3) {
                        // Phase 3 raises maxHealth by 12 and starts the refill. Phase 88 then holds
                        // until drawHud has counted barAnimLeft down to 0, and only then is health
                        // set.
                        maxHealth += 12;
                        barAnimLeft = maxHealth - player.health;
                        bonusPhase = 88;
                        return;
                    } else if (bonusPhase == 88) {
                        graphics.setColor(16305415);
                        graphics.drawLine(bonusActor.anchor[0] - cameraLeft, bonusActor.anchor[1] - cameraTop, 46 + (maxHealth - barAnimLeft) * 141 / 100, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(bonusActor.anchor[0] - 1 - cameraLeft, bonusActor.anchor[1] - cameraTop, 45 + (maxHealth - barAnimLeft) * 141 / 100, 23);
                        graphics.drawLine(bonusActor.anchor[0] + 1 - cameraLeft, bonusActor.anchor[1] - cameraTop, 47 + (maxHealth - barAnimLeft) * 141 / 100, 23);
                        if (barAnimLeft <= 0) {
                            player.health = maxHealth;
                            bonusPhase = 0;
                        }
                        return;
                    } else {
                        bonusActor.setAnimation(3 + bonusPhase);
                        return;
                    }
                }
                break;
            }
        }
    }

    private static void drawActorHealthBar(Actor actor) {
        int barX = 0;
        int barW = 0;
        int barH = 0;
        int maxValue = 0;
        int barY = 0;

        // Kinds 27 and 53 are sent here by drawGame but draw no bar.
        if (actor.kind == 27) {
            return;
        } else if (actor.kind == 53) {
            return;
        } else if (actor.kind == 34) {
            barW = 200;
            barH = 5;
            barX = 20;
            if (actor.variant == 0) {
                maxValue = Actor.playerHpMax[difficulty];
            } else {
                maxValue = Actor.bossHpMax[difficulty];
            }
            barY = 295;
        } else if (actor.kind == 61) {
            barW = 200;
            barH = 5;
            barX = 20;
            if (stageTypes[stage] == 4) {
                maxValue = Actor.barHpMax[0];
            } else {
                maxValue = Actor.barHpMax[1];
            }
            barY = 295;
        } else if (actor.kind == 72) {
            if (actor.variant != 1) {
                return;
            }
            barW = 200;
            barH = 5;
            barX = 20;
            maxValue = Actor.lifeHpMax[difficulty];
            barY = 255;
        }

        graphics.setColor(16777215);
        graphics.drawRect(barX, barY, barW + 1, barH);

        // Green above half, blinking red/white below
        int color;
        // Green above half of maxValue; otherwise the colour alternates red and white each frame.
        if (actor.health > maxValue >> 1) {
            color = 65280;
        } else {
            color = stateFrames % 2 == 0 ? 16711680 : 16777215;
        }
        graphics.setColor(color);

        int fill;
        // Any living actor shows at least one pixel. For example, health 1 of 300 on a 200-pixel
        // bar gives 0, raised to 1.
        if ((fill = actor.health * barW / maxValue) == 0 && actor.health > 0) {
            fill = 1;
        }

        graphics.fillRect(barX + 1, barY + 1, fill, barH - 1);
    }

    private static void drawBossBar() {
        // Only the vertical stage without a flag unit shows the boss bar.
        if (stageTypes[stage] != 4 || flagUnit != null) {
            return;
        }
        if (bossBarActor == null) {
            bossBarActor = new Actor();
            bossBarActor.sprite = spriteSheet;
            bossBarActor.setAnimation(0);
            bossBarActor.posX = 220;
            bossBarActor.posY = 200;
            bossBarHeight = 50;
        }
        if (bossIconActor == null) {
            bossIconActor = new Actor();
            bossIconActor.sprite = getSprite(16);
            bossIconActor.setAnimation(3);
        }

        graphics.setClip(0, 0, 240, 320);
        bossBarActor.update(0, 0);
        bossBarActor.render();
        graphics.setColor(16711680);
        // The red fill rises bossBarHeight pixels from y 196 inside the outline from 95 to 196.
        graphics.fillRect(223, 196 - bossBarHeight, 3, bossBarHeight);
        graphics.setColor(16777215);
        graphics.drawRect(222, 95, 4, 101);
        bossIconActor.update(0, 0);
        bossIconActor.render();
        // After 6 frames the icon moves to y 480, below the screen.
        bossTimer++;
        if (bossTimer >= 6) {
            bossIconActor.posY = 480;
        }
    }

    private static void loadStageSprites(int mode) throws Exception {
        // runLoadStep calls this with modes 0 to 3. The vertical stage has no tile sheets, so
        // modes 0 and 2 do nothing there.
        if (stageTypes[stage] == 4 && (mode == 0 || mode == 2)) {
            return;
        }
        // Mode 0 creates both sheets from "/14", mode 1 closes it, mode 2 loads each sheet's
        // palette, and mode 3 only collects garbage.
        if (mode == 0) {
            openResource("/14");
            tileSheets[0] = createSprite(tileSheetIds[stage * 3 + 0]);
            tileSheets[1] = createSprite(tileSheetIds[stage * 3 + 1]);
        } else if (mode == 1) {
            closeResource();
        } else if (mode == 2) {
            byte palette = tilePalettes[stage * 3 + 0];
            tileSheets[0].palette = palette;
            tileSheets[0].load(palette, 0, -1, -1);
            tileSheets[0].unload();
            byte palette2 = tilePalettes[stage * 3 + 1];
            tileSheets[1].palette = palette2;
            tileSheets[1].load(palette2, 0, -1, -1);
            tileSheets[1].unload();
        }

        System.gc();
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void drawTiledBackground(int x, int y) {
        // Integer division truncates toward zero. Shifting a negative y down by 24 first makes
        // startRow round down, e.g. y = -10 gives -34 / 24 = -1. Only startRow gets this correction;
        // it is undone before endRow and the pixel offsets use y.
        if (y < 0) {
            y -= 24;
        }

        // For example, x 30 gives columns 1 to 11 with the first drawn at px -6, twelve columns in
        // all.
        int startCol = x / 24;
        int startRow = y / 24;
        int endCol = (x + 240 - 1) / 24;
        setClip(0, 0, 240, 320);

        if (y < 0) {
            y += 24;
        }
        int endRow = (y + 320 - 1) / 24;

        // Tiles are drawn column by column, each column top to bottom.
        int px = startCol * 24 - x;
        for (int col = startCol; col <= endCol; ++col) {
            int py = startRow * 24 - y + 0;
            for (int row = startRow; row <= endRow; ++row) {
                drawTile(graphics, px, py, col + row * mapWidth);
                py += 24;
            }
            px += 24;
        }
    }

    private static void drawTile(Graphics graphics, int x, int y, int index) {
        // Layer 0 is drawn first and layer 1 over it.
        for (int layer = 0; layer < 2; ++layer) {
            // An index outside the layer sets state 11, which ends the run loop and the
            // application.
            if (index < 0 || index >= layerTiles[layer].length) {
                state = 11;
                return;
            }
            // Region 255 marks an empty cell, which is not drawn.
            if ((layerTiles[layer][index] & 255) != 255) {
                int flags = 0;
                int regionIndex = layerTiles[layer][index] & 255;
                int bits;
                // Two mirror bits per tile, four tiles packed into each mask byte
                if ((bits = (layerMasks[layer][index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
                    if ((bits & 1) != 0) {
                        flags = 2;
                    }
                    if ((bits & 2) != 0) {
                        flags |= 1;
                    }
                }
                // Bit 1 gives transform 2 (mirror), bit 2 gives 1 (mirror and rotate 180), and
                // both give 3 (rotate 180). For example, index 5 reads mask byte 1 shifted right
                // by 4.
                graphics.drawRegion(tileSheets[layer].moduleImages[tileSheets[layer].palette][regionIndex], 0, 0, 24, 24, flags, x, y, 20);
            }
        }
    }

    public static void addActor(Actor actor) {
        // Slot -98 marks an actor with no saved level record.
        actor.slot = -98;
        // A freed index is reused before the array grows.
        if (freeSlotCount > 0) {
            objects[freeSlots[--freeSlotCount]] = actor;
            return;
        }
        // A full array drops the actor without notice.
        if (objectCount >= actorCapacity) {
            return;
        }
        objects[objectCount++] = actor;
    }

    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // The actor is released and its index recycled; objectCount stays the same.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == actor) {
                // Only actors from level records have a slot to mark as removed.
                if (actor.slot != -98) {
                    actorSlotMap[actor.slot] = -99;
                }
                objects[i].release();
                objects[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    public static Actor findActorById(int id) {
        // The player is checked before the objects.
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].id == id) {
                return objects[i];
            }
        }
        return null;
    }

    	private static void enqueue(Actor unit) {
		// extraCapacity acts as the queue capacity. Units past it are dropped without notice.
		if (extraCount >= extraCapacity)
			return;
		extraObjects[extraCount++] = unit;
	}

	/**
	 * Entries are nulled so queued actors are not kept alive.
	 */
	private static void clearQueue() {
		for (int i = 0; i < extraCount; i++)
			extraObjects[i] = null;
		extraCount = 0;
	}

	private static Actor findUnitById(int id) {
		for (int i = 0; i < extraCount; i++)
			if (extraObjects[i] != null && extraObjects[i].id == id)
				return extraObjects[i];
		return null;
	}

	// Each unit takes 14 bytes: state, frame, x, y, mode and flags.
	public static void saveUnit(Actor unit, int index) {
		// A kind-42 unit in state 19 is saved as state 20.
		if (unit.kind == 42 && unit.state == 19) {
			unit.setState(20);
		}

		// Layout: byte 0 state, byte 1 frame, shorts at 2 and 4 position, ints at 6 mode and 10
		// flags. The state and frame are truncated to a byte each.
		unitRecords[index * 14] = (byte) unit.state;
		unitRecords[index * 14 + 1] = (byte) unit.frame;

		writeShort(unitRecords, index * 14 + 2, (short)unit.posX);
		writeShort(unitRecords, index * 14 + 4, (short)unit.posY);

		// A kind-66 unit in mode 5 and state 0 is stored as mode 6 with flag 16 set.
		if (unit.kind == 66 && unit.mode == 5 && unit.state == 0) {
			writeInt(unitRecords, index * 14 + 6, 6);
			writeInt(unitRecords, index * 14 + 10, unit.flags | 16);
		} else {
			writeInt(unitRecords, index * 14 + 6, unit.mode);
			writeInt(unitRecords, index * 14 + 10, unit.flags);
		}
	}

	private static void loadUnit(Actor unit, int index) {
		// Position, mode and flags are restored first; state and frame come last, so the special
		// case can skip them.
		unit.posX = readShort(unitRecords, index * 14 + 2);
		unit.posY = readShort(unitRecords, index * 14 + 4);

		unit.mode = readInt(unitRecords, index * 14 + 6);
		unit.flags = readInt(unitRecords, index * 14 + 10);

		// A kind-56 unit saved in mode 4 comes back in mode 1, phase 1 with flag 16, keeping its
		// fresh animation state.
		if (unit.kind == 56 && unit.mode == 4) {
			unit.mode = 1;
			unit.phase = 1;
			unit.flags |= 16;
			unit.resetAnimation();
			return;
		}

		unit.state = unitRecords[index * 14];
		unit.frame = unitRecords[index * 14 + 1];
	}

	private static void loadLevel(boolean fromSave) {
		// Builds the level from dataBlock. Each record is a count byte followed by that many
		// little-endian shorts, the first being the type; units are restored from unitRecords when
		// fromSave is set.
		Actor.idCounter = 0;
		// Time attack and survival start with hitX 0 and hitY 255; a checkpoint takes them from
		// actorData bytes 16 and 17, and otherwise they come from the save.
		if (playMode == 1 || playMode == 2) {
			hitX = 0;
			hitY = 255;
		} else if (fromSave && readShort(Actor.actorData, 0) != 0) {
			hitX = readByte(Actor.actorData, 16);
			hitY = readByte(Actor.actorData, 17);
		} else {
			hitX = readByte(saveData, 12 + difficulty);
			hitY = readByte(saveData, 15 + difficulty * 9 + stage);
		}
		Actor.spawnList = null;
		short[] fields = new short[20];
		int pos = 0;
		Actor.clearAll();

		// A fresh load clears every slot mark.
		if (!fromSave) {
			for (int slot = 0; slot < actorCapacity; slot++) {
				actorSlotMap[slot] = 0;
			}
		}
		int unitCount = 0;
		Actor.spawnedCount = 0;
		Actor.initPool(50);
		// Records run to the end of dataBlock.
		while (pos < dataBlock.length) {
			byte count = dataBlock[pos++];
			// The type is peeked without consuming it; records of other types read it again below.
			if (pos < dataBlock.length - 1) {
				// Records of type 77 carry path data; types 70, 28, 64 and 62 are skipped.
				short type;
				// Type 77's count includes the type field, so count - 1 shorts follow it.
				if ((type = (short) ((dataBlock[pos] & 0xff) + (dataBlock[pos + 1] << 8))) == 77) {
					pos += 2;
					Actor.loadPath(dataBlock, pos);
					pos += count - 1 << 1;
					continue;
				} else if (type == 70) {
					pos += count << 1;
					continue;
				} else if (type == 28) {
					pos += count << 1;
					continue;
				} else if (type == 64) {
					pos += count << 1;
					continue;
				} else if (type == 62) {
					pos += count << 1;
					continue;
				}
			}
			for (int j = 0; j < count; j++) {
				fields[j] = (short) ((dataBlock[pos++] & 0xff) + (dataBlock[pos++] << 8));
			}
			Actor unit = null;
			short type;
			// A type-0 record with field 4 set to 1 is skipped outside survival, one with field 4
			// set to 0 inside it, and survival keeps only types 0 and 57.
			if ((type = fields[0]) == 0 && (playMode == 2 ? fields[4] == 0 : fields[4] == 1)) {
				continue;
			} else if (playMode == 2 && type != 0 && type != 57) {
				continue;
			}
			try {
				unit = new Actor(fields);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (unit.kind != 0) {
				// Slots are numbered in record order, including units skipped below. The 14-byte
				// unitRecords entries therefore only line up while dataBlock keeps the same records
				// in the same order between save and load.
				unit.slot = unitCount++;
				if (!fromSave) {
					saveUnit(unit, unitCount - 1);
				} else {
					// A state byte of -99 marks a unit that is not restored.
					if (unitRecords[(unitCount - 1) * 14] == -99) {
						continue;
					}
					// A kind-65 unit whose fresh state is 0 keeps its fresh values.
					if (unit.kind != 65 || unit.state != 0) {
						loadUnit(unit, unitCount - 1);
					}
				}
			}
			// The first kind-13 unit becomes the partner. A kind 0 or 37 unit becomes the player
			// if none exists yet, and is not added to objects.
			if (unit.kind != 0 && unit.kind != 37) {
				if (unit.kind == 13 && partner == null) {
					partner = unit;
				}
				addActor(unit);
				objects[objectCount - 1].slot = unitCount - 1;
			} else if (player == null) {
				player = unit;
			}
		}
		// Links are made after every unit exists, so records may refer to later ones.
		Actor.linkAll();
	}

	private static void resetObjects() {
		// Also restores tiles marked by a bounded zone.
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		objectCount = 0;
		freeSlotCount = 0;
		player = null;
		partner = null;
		activeZone = null;
		flushTileUndo();
	}

	// Builds a plain, a recoloured and a grey image of every font glyph.
	private static void loadFonts() throws Exception {
		// Glyphs come from entry 0 of "/1" and the second font from entry 1.
		openResource("/1");
		font = createSprite(0);
		font.spacing = -3;
		// The shared buffers hold 1000 pixels, so a glyph's width times height must not pass that.
		int[] argb = new int[1000];
		int[] grey = new int[1000];
		font.moduleImages = new Image[3][font.moduleCount];
		for (int i = 0; i < font.moduleCount; i++) {
			byte w = font.widths[i];
			byte h = font.heights[i];
			int[] pixels = font.getPixels(i, 0);
			for (int p = 0; p < w * h; p++) {
				int r = pixels[p] >> 16 & 255;
				int g = pixels[p] >> 8 & 255;
				int b = pixels[p] & 255;
				// Alpha is 255 minus the blue value, and each channel is then recomputed against
				// that alpha and clamped to 0 to 255.
				int a = 255 - b;
				int nr = 255 - (r + a - 255) * 255 / a;
				int ng = 255 - (g + a - 255) * 255 / a;
				int nb = 255 - (b + a - 255) * 255 / a;
				if (nr < 0) {
					nr = 0;
				} else if (nr > 255) {
					nr = 255;
				}
				if (ng < 0) {
					ng = 0;
				} else if (ng > 255) {
					ng = 255;
				}
				if (nb < 0) {
					nb = 0;
				} else if (nb > 255) {
					nb = 255;
				}
				pixels[p] = a << 24 | nr << 16 | ng << 8 | nb;
				// Palette 1 swaps red and blue and darkens green below 208 to three quarters.
				int tg = ng;
				if (ng < 208) {
					tg = tg * 3 >> 2;
				}
				argb[p] = a << 24 | nb << 16 | tg << 8 | nr;
				// Palette 2 is the average of the three channels.
				int avg = (nr + ng + nb) / 3;
				grey[p] = a << 24 | avg << 16 | avg << 8 | avg;
			}
			font.moduleImages[0][i] = Image.createRGBImage(pixels, w, h, true);
			font.moduleImages[1][i] = Image.createRGBImage(argb, w, h, true);
			font.moduleImages[2][i] = Image.createRGBImage(grey, w, h, true);
		}
		// The second font keeps palettes 0 and 1 from its own data.
		bodyFont = createSprite(1);
		bodyFont.load(0, 0, -1, -1);
		bodyFont.load(1, 0, -1, -1);
		bodyFont.unload();
		bodyFont.spacing = -1;
		closeResource();
	}

	private static void loadChunk(int id) throws Exception {
		// Entry 0 holds the level records and entry 10 the scripts.
		openResource(stageResourceNames[id]);
		byte[] data = readResource(0);
		byte[] scripts = readResource(10);
		closeResource();
		dataBlock = data;
		loadScripts(scripts);
	}

	/**
	 * Walks the same record format as loadLevel and flags, in sheetUsed, every sheet that some
	 * record type needs.
	 */
	private static void markUsedSprites() {
		for (int i = 0; i < 52; i++) {
			sheetUsed[i] = 0;
		}
		short[] fields = new short[20];
		int pos = 0;
		// Unlike loadLevel, no type is skipped; every record's first field is looked up.
		while (pos < dataBlock.length) {
			byte count = dataBlock[pos++];
			for (int j = 0; j < count; j++) {
				fields[j] = (short) ((dataBlock[pos++] & 0xff) + (dataBlock[pos++] << 8));
			}
			// Only types inside the table with a sheet other than -1 mark a sheet.
			if (fields[0] < Actor.sheetForKind.length && Actor.sheetForKind[fields[0]] != -1) {
				sheetUsed[Actor.sheetForKind[fields[0]]] = 1;
			}
		}
	}

	private static boolean runLoadStep(int step) {
		// Step numbers follow stateFrames: 11 story strings, 13 map, 14 to 17 tile sheets, 18
		// records and scripts, 19 opens "/3", 20 to 71 one sheet each, 75 and 76 fixed sheets, 79
		// closes, 80 background, 81 to 83 palettes, 85 stars, 86 loadLevel, and past 86 done.
		System.gc();
		try {
			if (step == 11) {
				// storyTextTableBase has a single entry, so languageIndex must be 0 here.
				loadStrings(storyTextTableBase[languageIndex] + stage);
			} else if (step == 12) {
			} else if (step == 13) {
				// Map is loaded here before the tile sheets and the records.
				loadMap(stage);
			} else if (step < 18) {
				// Steps 14 to 17 pass modes 0 to 3.
				loadStageSprites(step - 14);
			} else if (step == 18) {
				loadChunk(stage);
			} else if (step == 19) {
				// Sheets 20 to 71 come from "/3", which stays open until step 79.
				openResource("/3");
				markUsedSprites();
			} else if (step < 72) {
				int idx;
				// Step 56 (index 36) loads the common sprites instead of a sheet.
				if ((idx = step - 20) == 36) {
					Actor.loadCommonSprites();
				} else if (sheetUsed[idx] == 1 || playMode == 2) {
					// Survival creates only sheets 0, 6, 15, 19, 23, 27, 35 and 40; the others
					// return at once without the sleep.
					if (playMode == 2 && idx != 0 && idx != 19 && idx != 15 && idx != 35 && idx != 23 && idx != 40
							&& idx != 27 && idx != 6) {
						return false;
					}
					sheets[idx] = createSprite(idx);
				}
			} else if (step == 72 || step == 73 || step == 74) {
			} else if (step == 75) {
				// Sheet 25 is the bonus actor's sheet.
				sheets[25] = createSprite(25);
			} else if (step == 76) {
				if (stageTypes[stage] == 4) {
					sheets[28] = createSprite(28);
				}
			} else if (step == 77 || step == 78) {
			} else if (step == 79) {
				closeResource();
			} else if (step == 80) {
				// Stages other than vertical get sheet 0 of "/4" as background; stage 3 uses its
				// palette 1.
				openResource("/4");
				if (stageTypes[stage] != 4) {
					if (stageTypes[stage] == 2) {
					}
					sheetKind = 0;
					backgroundSheet = createSprite(sheetKind);
					if (backgroundSheet != null) {
						// Stage 3 uses palette 1; others use palette 0.
						int dir = stage == 3 ? 1 : 0;
						backgroundSheet.load(dir, 0, -1, -1);
						backgroundSheet.unload();
						backgroundSheet.palette = dir;
					}
				}
				closeResource();
			} else if (step == 81) {
				// Steps 81 to 83 fill palette 0 of sheets 7, 51, 43 and 27 when loaded.
				if (sheets[7] != null) {
					sheets[7].load(0, 0, -1, -1);
					sheets[7].unload();
				}
			} else if (step == 82) {
				if (sheets[51] != null) {
					sheets[51].load(0, 0, -1, -1);
					sheets[51].unload();
				}
				if (sheets[43] != null) {
					sheets[43].load(0, 0, -1, -1);
					sheets[43].unload();
				}
			} else if (step == 83) {
				if (sheets[27] != null) {
					sheets[27].load(0, 0, -1, -1);
					sheets[27].unload();
				}
			} else if (step == 84) {
				if (stageTypes[stage] != 4) {
				}
			} else if (step == 85) {
				if (stageTypes[stage] == 4) {
					initStars();
				}
			} else if (step == 86) {
				// Level records are built once the sheets exist.
				loadLevel(false);
			} else if (step > 86) {
				// Every later step reports done, so updateLoading can continue.
				return true;
			}
			System.gc();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			// Each step sleeps 10 ms.
			Thread.sleep(10L);
		} catch (Exception e1) {
		}
		return false;
	}

	private static void resetGame() {
		// Frees the level: actors, scripts, map, sheets, buffers and story strings. Camera, flash,
		// shake and zone state are reset.
		Actor.stopAll();
		resetObjects();
		dataBlock = null;
		Actor.clearAll();
		unloadScripts();
		collectGarbage();

		// Map layers are released after the actors that read them.
		freeMapData();

		edgeFlashTicks = 0;
		shakeAmount = 0;

		Actor.focus = null;
		activeEnemies = 0;
		activeZone = null;
		forcedTargetY = 0;
		forcedTargetX = 0;
		cursorX = 0;
		Actor.frozen = false;
		pageCount = -1;
		limitLeft = 0;
		limitRight = 0;
		limitTop = 0;
		limitBottom = 0;
		Actor.quaking = false;
		Actor.quakeX = 0;
		Actor.quakeY = 0;
		Actor.quakeTime = 0;
		Actor.quakePower = 0;

		if (backgroundSheet != null) {
			backgroundSheet = null;
		}

		freeStars();
		bufferImage = null;
		edgeShade = null;
		tileSheets[0] = null;
		tileSheets[1] = null;

		if (hudPortrait != null) {
			hudPortrait.sprite = null;
			hudPortrait = null;
		}

		// Every sheet slot is cleared, so the next level loads its sheets again.
		for (int i = 0; i < 52; i++) {
			if (sheets[i] != null) {
				sheets[i] = null;
			}
		}

		cameraStepX = 0;
		cameraStepY = 0;
		// Actors still in the draw list lose their sprite reference too.
		for (int i = 0; i < actorCapacity; i++) {
			if (drawList[i] != null) {
				drawList[i].sprite = null;
				drawList[i] = null;
			}
		}
		// The stage's story table is freed; it is reloaded at step 11.
		unloadStrings(storyTextTableBase[languageIndex] + stage);
		if (followedActor != null) {
			followedActor.sprite = null;
		}
		followedActor = null;
		bonusActor = null;
		if (backSprites != null) {
			for (int i = 0; i < backSprites.length; i++) {
				backSprites[i] = null;
			}
			backSprites = null;
		}
		Actor.target = null;
		bossIconActor = null;
		farLayerOffset = 36;
		nearLayerOffset = 24;

		if (sceneryActors != null) {
			for (int i = 0; i < sceneryActors.length; i++) {
				sceneryActors[i] = null;
			}
			sceneryActors = null;
		}
		Actor.levelDone = false;
		bannerTimer = 0;
		idleTimer = 0;
		levelEndTimer = 0;
		flagUnit = null;
		Actor.lastSound = -1;
		exitUnit = null;
		System.gc();
	}

	private static void startLevel(boolean fromSave) {
		// Restarts the current level without the loading screen; with fromSave set it resumes from
		// the checkpoint in Actor.actorData.
		if (!fromSave && stageTypes[stage] != 4) {
			redrawFrames = 2;
		}
		Actor.levelDone = false;
		resetStats();
		resetObjects();
		// Records are read again before the map.
		loadLevel(fromSave);
		// A restart reloads the map, undoing tiles changed during play.
		if (!fromSave) {
			freeMapData();
			System.gc();
			try {
				loadMap(stage);
			} catch (Exception e1) {
			}
		}
		if (fromSave) {
			// resetStats has just cleared it, so levelStats[1] reads 1 after a load from save.
			incrementStat(1);
			// A non-zero first short marks a checkpoint. Its layout is 2 posX, 4 posY, 6 speed, 8
			// facingLeft, 10 levelStats[0], 12 levelStats[3], and 14 levelStats[2] in thousands.
			if (readShort(Actor.actorData, 0) != 0) {
				player.posX = readShort(Actor.actorData, 2);
				player.posY = readShort(Actor.actorData, 4);
				player.speed = readShort(Actor.actorData, 6);
				player.updateBounds();
				player.setState(0);
				player.facingLeft = readShort(Actor.actorData, 8) == 1;
				levelStats[0] = readShort(Actor.actorData, 10);
				levelStats[3] = readShort(Actor.actorData, 12);
				levelStats[2] = readShort(Actor.actorData, 14) * 1000;
			} else {
				// Without a checkpoint, the player starts facing right.
				resetLevelState();
				player.facingLeft = false;
			}
		} else {
			resetLevelState();
			writeShort(Actor.actorData, 0, (short) 0);
		}
		// Health and combo state are set after the player exists.
		initLevelState();
		Actor.quaking = false;
		Actor.quakeX = 0;
		Actor.quakeY = 0;
		Actor.quakeTime = 0;
		Actor.quakePower = 0;
		limitLeft = 0;
		limitRight = 0;
		limitTop = 0;
		limitBottom = 0;
		initActors();
		resetCamera();
		freeStars();
		stopFlash();
		edgeFlashTicks = 0;
		shakeAmount = 0;
		Actor.focus = null;
		activeEnemies = 0;
		activeZone = null;
		forcedTargetY = 0;
		forcedTargetX = 0;
		cursorX = 0;
		Actor.frozen = false;
		pageCount = -1;

		if (backSprites != null) {
			for (int i = 0; i < backSprites.length; i++) {
				backSprites[i] = null;
			}
			backSprites = null;
		}

		Actor.target = null;
		bossIconActor = null;
		farLayerOffset = 36;
		nearLayerOffset = 24;
		if (sceneryActors != null) {
			for (int i = 0; i < sceneryActors.length; i++) {
				sceneryActors[i] = null;
			}
			sceneryActors = null;
		}
		Actor.resetForLevel();
		bannerTimer = 0;
		levelEndTimer = 0;
		letterboxTarget = 0;
		idleTimer = 0;
		flagUnit = null;
		Actor.lastSound = -1;
		exitUnit = null;
		// Play resumes directly, and input is cleared again after setState.
		setState(8);
		clearInput();
	}

	private static void initLevelState() {
		// Survival starts with 88 health.
		if (playMode == 2) {
			maxHealth = 88;
		} else {
			// Example: hitX 7 gives maxHealth 52 + 12*2 = 76 and bonusPhase 1.
			maxHealth = (byte) (52 + 12 * (hitX / 3));
		}
		bonusPhase = hitX % 3;

		// A missing player makes initLevelState build the level itself.
		if (player == null) {
			loadLevel(false);
		}
		try {
			// Failures are printed; the rest still runs.
			player.pendingHealth = maxHealth;
		} catch (Exception e1) {
			System.out.println(new StringBuffer("000000000000000 ").append(e1).toString());
		}
		barAnimLeft = 0;
		barAnimAmount = 0;

		Actor.triggerActive = false;
		Actor.carrier = null;
		Actor.comboTime = 0;
		Actor.comboHits = 0;
		Actor.comboScore = 0;
		Actor.dying = false;
		Actor.hurt = false;
	}

	private static byte[] readSection(int id) throws Exception {
		// Reads entry id, then takes width and height from the first two shorts of entry id + 1;
		// the last call sets mapWidth and mapHeight.
		byte[] data = readResource(id);
		findChunkLength(id + 1);
		mapWidth = readUnsignedShort();
		mapHeight = readUnsignedShort();
		return data;
	}

	private static byte[] readBytes(int id) throws Exception {
		// Masks have no size header.
		return readResource(id);
	}

	private static void loadMap(int id) throws Exception {
		// Entry 1 is the collision map, 4 and 6 are layer 0 tiles and masks, and 7 and 9 are layer
		// 1.
		openResource(stageResourceNames[id]);
		tileMap = readSection(1);
		layerTiles[0] = readSection(4);
		layerMasks[0] = readBytes(6);
		layerTiles[1] = readSection(7);
		layerMasks[1] = readBytes(9);
		// The vertical stage uses a fixed width of 288, which is 12 tiles.
		levelWidth = mapWidth * 24;
		if (stageTypes[id] == 4) {
			levelWidth = 288;
			// tileAt repeats the 11 by 15 cells at the map's top left.
			repeatCellIndex = new int[11][15];
			for (int i = 0; i < 11 * 15; i++) {
				repeatCellIndex[i % 11][i / 11] = i % 11 + i / 11 * mapWidth;
			}
		}
		levelHeight = mapHeight * 24;
		closeResource();
		// Cells of -1 become 0.
		for (int i = 0; i < tileMap.length; i++) {
			if (tileMap[i] == -1) {
				tileMap[i] = 0;
			}
		}
		// Pending restores from the old map are dropped.
		tileUndoTop = -1;
	}

	private static void freeMapData() {
		// The tables are released after the layers are no longer drawn.
		layerTiles[0] = null;
		layerTiles[1] = null;
		layerMasks[0] = null;
		layerMasks[1] = null;
		tileMap = null;
	}

	public static int tileAt(int x, int y) {
		// Outside the left, right or bottom edge, 20 is returned.
		if (x < 0 || x >= mapWidth || y >= mapHeight) {
			return 20;
		}
		// Above the top, the vertical stage is open (0); others return 20.
		if (stageTypes[stage] == 4) {
			if (y < 0) {
				return 0;
			}
		} else if (y < 0) {
			return 20;
		}
		// The vertical stage wraps coordinates onto its 11 by 15 block; for example (13, 40) reads
		// cell (2, 10).
		if (stageTypes[stage] == 4) {
			int col = x % 11;
			int row = y % 15;
			return tileMap[repeatCellIndex[col][row]];
		} else {
			return tileMap[x + y * mapWidth];
		}
	}

	private static void loadTrig() throws Exception {
		// 256 ints from entry 0 of "/15".
		openResource("/15");
		findChunkLength(0);
		sinTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sinTable[i] = readIntValue();
		}
		closeResource();
	}

	public static int sin(int angle) {
		// Negative angles are raised by 360 until non-negative.
		for (; angle < 0; angle += 360) {

		}
		// Degrees map onto 256 steps; 90 reads entry 64 and 180 entry 128.
		return sinTable[angle % 360 * 256 / 360];
	}

	public static int arcsin(int value) {
		// Only values 0 to 256 are accepted; others give -1.
		if (value > 256 || value < 0) {
			return -1;
		}
		// Searches the first quarter turn for the pair that brackets value, returning degrees. A
		// match at i = 31 gives 45.
		for (int i = 0; i < 64; i++) {
			if (sinTable[i] <= value && sinTable[i + 1] >= value) {
				return (i + 1) * 90 / 64;
			}
		}
		return -1;
	}

	public static int cos(int angle) {
		// cos(a) = sin(90 - a), which sin normalizes.
		return sin(90 - angle);
	}

	public static int randomRange(int min, int max) {
		// For every nextInt except Integer.MIN_VALUE, the result lies from min to max - 1. Equal
		// bounds return max.
		if (max != min) {
			int next;
			if ((next = random.nextInt()) < 0) {
				next *= -1;
			}
			return min + next % (max - min);
		}
		return max;
	}

	public static int distance(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		// Octagonal estimate: dx + dy - small/2 - small/4 + small/8. (100, 100) gives 137 against
		// a true 141; (3, 4) gives 6.
		int small = dx > dy ? dy : dx;
		return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
	}

   static final SpriteSheet createSprite(final int resId) throws Exception {
      // Reads from the currently open resource, so callers open the right file first.
      final SpriteSheet spr = new SpriteSheet();
      final byte[] data = readResource(resId);
      spr.load(data, 0);
      return spr;
   }

   public static final SpriteSheet getSprite(int index) {
      // May be null if that sheet was not loaded for the level.
      return sheets[index];
   }

   /**
    * Reads the given table from the current language's file and closes the stream. A failure before
    * parsing is printed and leaves any earlier table in place.
    */
   private static void loadStrings(final int table) throws Exception {
      try {
         openResource(textResourceNames[languageIndex]);
         final byte[] data = readResource(table);
         closeResource();
         parseStrings(table, data);
      } catch (final Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void unloadStrings(final int table) {
      clearStrings(table);
   }

   private static void parseStrings(final int table, byte[] data) {
      // A null table is left as it was.
      if (data == null) {
         return;
      }
      try {
         InputStream bais = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bais);
         DataInputStream strIn = null;

         // Format: a 4-byte little-endian count, then that many 2-byte little-endian lengths, then
         // the string bytes.
         int nrStrings = (in.read() & 0xff) | ((in.read() & 0xff) << 8) | ((in.read() & 0xff) << 16)
               | ((in.read() & 0xff) << 24);
         // Lengths are read as signed shorts.
         short lengths[] = new short[nrStrings];
         for (int i = 0; i < lengths.length; i++)
            lengths[i] = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
         // The table is replaced before parsing, so a failure leaves it part filled.
         localizedText[table] = new String[nrStrings];
         for (int i = 0; i < nrStrings; i++) {
            int len = lengths[i];
            byte abuf[] = new byte[len];
            byte len2buf[] = new byte[len + 2];
            in.read(abuf, 0, len);
            // prefix the big-endian length so readUTF can decode the entry
            len2buf[0] = (byte) (abuf.length >> 8);
            len2buf[1] = (byte) (abuf.length >> 0);
            System.arraycopy(abuf, 0, len2buf, 2, abuf.length);

            bais = new ByteArrayInputStream(len2buf);
            strIn = new DataInputStream(bais);
            localizedText[table][i] = strIn.readUTF();
         }

         // With zero strings strIn stays null and its close throws, which the catch absorbs; the
         // empty table is already in place.
         in.close();
         bais.close();
         strIn.close();

      } catch (Exception e) {
      }

   }

   private static void clearStrings(final int table) {
      localizedText[table] = null;
   }

   /**
    * Throws NullPointerException when the table was cleared or never parsed.
    */
   static final String getString(final int table, final int index) {
      return localizedText[table][index];
   }

   /**
    * Digits are grouped by threes from the right. "." is used when separatorStyle equals separatorDot, ","
    * when it equals separatorComma, otherwise a space. "." is tested first, so equal values give
    * ".". With "," selected, 1234567 becomes "1,234,567".
    */
   private static String formatNumber(final long value) {
      Object separator = null;
      boolean isPositive = value >= 0L;
      String displaynumber = String.valueOf(Math.abs(value));
      boolean groupFromFiveDigits = false;
      // English uses commas; German and Italian use dots, as do Portuguese, Polish, Brazilian and
      // Turkish. Spanish, French, Russian and Czech use spaces and leave four-digit numbers alone.
      // Other languages use spaces.
      int separatorStyle = separatorSpace;
      if (language.equals("EN")) {
         separatorStyle = separatorComma;
      } else if (!language.equals("DE") && !language.equals("GE") && !language.equals("IT")) {
         if (language.equals("SP")) {
            groupFromFiveDigits = true;
         } else if (language.equals("FR")) {
            groupFromFiveDigits = true;
         } else if (!language.equals("PT") && !language.equals("PL")) {
            if (!language.equals("BR") && !language.equals("PT-BR")) {
               if (language.equals("RU")) {
                  groupFromFiveDigits = true;
               } else if (language.equals("TR")) {
                  separatorStyle = separatorDot;
               } else if (language.equals("CZ")) {
                  groupFromFiveDigits = true;
               }
            } else {
               separatorStyle = separatorDot;
            }
         } else {
            separatorStyle = separatorDot;
         }
      } else {
         separatorStyle = separatorDot;
      }

      String result;
      // For example, French leaves 1234 as "1234" and turns 12345 into "12 345".
      if (groupFromFiveDigits && displaynumber.length() < 5) {
         result = displaynumber;
      } else {
         result = "";

         // Groups of three are taken from the right end.
         for (int count = displaynumber.length(); count > 0; count -= 3) {
            separator = " ";
            if (separatorStyle == separatorDot) {
               separator = ".";
            } else if (separatorStyle == separatorComma) {
               separator = ",";
            }

            if (!groupFromFiveDigits || groupFromFiveDigits && displaynumber.length() >= 5) {
               if (count != displaynumber.length()) {
                  result = separator + result;
               }

               result = displaynumber.substring(count - 3 < 0 ? 0 : count - 3, count) + result;
            }
         }
      }

      // Negative values get "- " in front.
      if (!isPositive) {
         result = "- " + result;
      }

      return result;
   }

   static final int writeByte(final byte[] buffer, int bufferOffset, final int value) {
      // Each writer returns the offset after the data written.
      buffer[bufferOffset++] = (byte) value;
      return bufferOffset;
   }

   static final int writeShort(final byte[] buffer, int bufferOffset, final short value) {
      // Little-endian, low byte first.
      buffer[bufferOffset++] = (byte) (value & 255);
      buffer[bufferOffset++] = (byte) (value >>> 8 & 255);
      return bufferOffset;
   }

   private static int writeInt(final byte[] buffer, int bufferOffset, final int value) {
      // Little-endian, four bytes.
      buffer[bufferOffset++] = (byte) (value & 255);
      buffer[bufferOffset++] = (byte) (value >>> 8 & 255);
      buffer[bufferOffset++] = (byte) (value >>> 16 & 255);
      buffer[bufferOffset++] = (byte) (value >>> 24 & 255);
      return bufferOffset;
   }

   private static byte readByte(final byte[] buffer, final int bufferOffset) {
      return buffer[bufferOffset];
   }

   private static short readShort(final byte[] buffer, int bufferOffset) {
      // Result is sign-extended: bytes FF FF read as -1.
      return (short) ((buffer[bufferOffset++] & 255) | ((buffer[bufferOffset] & 255) << 8));
   }

   private static int readInt(final byte[] buffer, int bufferOffset) {
      // Little-endian, four bytes.
      return (buffer[bufferOffset++] & 255) | ((buffer[bufferOffset++] & 255) << 8)
            | ((buffer[bufferOffset++] & 255) << 16) | ((buffer[bufferOffset] & 255) << 24);
   }

   private static void openResource(final String path) throws Exception {
      // The path is compared with the stored full path.
      if (currentResource != null && path.compareTo(currentResource) == 0) {
         return;
      }

      if (resourceStream != null) {
         closeResource();
      }

      // Every resource is decompressed whole into memory by openResource2.
      currentResource = resourcePath + path;
      resourceStream = openResource2(currentResource);

      // Header: entry count, chunk count, then one start entry per chunk, followed by chunk 0's
      // offset table.
      entryCount = (short) readUnsignedShort();
      chunkTableSize = (short) readUnsignedShort();

      chunkStarts = new short[chunkTableSize];
      for (int i = 0; i < chunkTableSize; ++i) {
         chunkStarts[i] = (short) readUnsignedShort();
      }

      // The offset table of chunk 0 is read right after the header.
      currentChunk = 0;
      loadChunkTable();
   }

   /**
    * The entry count for a chunk comes from the next chunk's start, or from entryCount for the
    * last chunk. One extra offset is read so the last entry has an end. With chunkStarts {0, 40}
    * and entryCount 100, chunk 0 reads 41 offsets and chunk 1 reads 61.
    */
   private static void loadChunkTable() throws Exception {
      int tableSize;
      if (currentChunk == chunkTableSize - 1) {
         tableSize = entryCount - chunkStarts[currentChunk];
      } else {
         tableSize = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }

      chunkOffsets = new int[tableSize + 1];
      for (int i = 0; i < tableSize + 1; ++i) {
         chunkOffsets[i] = readIntValue();
      }
   }

   private static void closeResource() throws Exception {
      // Position goes back to 0 for the next stream.
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }

      streamPosition = 0;
      System.gc();
   }

   private static int findChunkLength(int index) throws Exception {
      int newChunk;
      // Chooses the last chunk whose first entry is at or before index; with starts {0, 40}, index
      // 45 is entry 5 of chunk 1.
      for (newChunk = chunkTableSize - 1; newChunk >= 0 && chunkStarts[newChunk] > index; --newChunk) {
         ;
      }

      // Chunks other than 0 live in separate resources named path + "." + number.
      if (currentChunk != newChunk) {
         currentChunk = newChunk;

         closeResource();

         // Reopening chunk 0 reads past its header again so positions stay right.
         if (currentChunk == 0) {
            resourceStream = openResource2(currentResource);

            readUnsignedShort();
            readUnsignedShort();
            for (int i = 0; i < chunkTableSize; ++i) {
               readUnsignedShort();
            }
         } else {
            resourceStream = openResource2(currentResource + "." + currentChunk);
         }

         loadChunkTable();
      } else if (resourceStream == null) {
         if (currentChunk == 0) {
            resourceStream = openResource2(currentResource);
         } else {
            resourceStream = openResource2(currentResource + "." + currentChunk);
         }
      }

      // The index becomes local to the chunk.
      index -= chunkStarts[currentChunk];

      int resOffset = chunkOffsets[index];
      // One byte precedes each entry, so offsets 100 and 150 give a 49-byte entry starting at 101.
      int resLength = chunkOffsets[index + 1] - chunkOffsets[index] - 1;

      seekTo(resOffset);

      // one byte precedes the entry data
      readUnsignedByte();

      return resLength;
   }

   private static byte[] readResource(final int resourceNo) throws Exception {
      // A negative length returns null.
      final int length = findChunkLength(resourceNo);
      if (length < 0)
         return null;

      final byte data[] = new byte[length];
      readFully(data, 0, data.length);
      return data;
   }

   private static void seekTo(int index) throws Exception {
      // Already at the offset, nothing is read.
      if (streamPosition == index) {
         return;
      }

      // The stream only moves forward, so seeking back reopens it and skips from its start.
      if (streamPosition > index) {
         closeResource();

         if (currentChunk == 0) {
            resourceStream = openResource2(currentResource);
         } else {
            resourceStream = openResource2(currentResource + "." + currentChunk);
         }
      } else {
         index -= streamPosition;
      }

      skipBytes(index);
   }

   private static void skipBytes(int n) throws Exception {
      if (n == 0) {
         return;
      }

      // Buffer is made on first use and kept.
      if (skipBuffer == null) {
         skipBuffer = new byte[256];
      }

      while (n > 256) {
         readFully(skipBuffer, 0, 256);
         n -= 256;
      }

      if (n > 0) {
         readFully(skipBuffer, 0, n);
      }
   }

   private static int readUnsignedByte() throws Exception {
      int ch;
      // Position advances only on real bytes.
      if ((ch = resourceStream.read()) >= 0) {
         streamPosition++;
      }

      return ch;
   }

   private static int readUnsignedShort() throws Exception {
      // Little-endian. End of stream reads as 255 in each byte.
      return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
   }

   private static int readIntValue() throws Exception {
      // Little-endian four bytes.
      return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) |
            ((readUnsignedByte() & 0xff) << 16) | ((readUnsignedByte() & 0xff) << 24);
   }

   private static int readFully(final byte[] buffer, final int offset, int length) throws Exception {
      int total = offset, pcount = length, count;
      // Reads until the requested length is filled.
      while (length > 0) {
         length -= count = resourceStream.read(buffer, total, length);
         total += count;
      }

      // Position advances by the requested length.
      streamPosition += length = pcount;
      return length;
   }

   private static String getMenuText(int menu, int item) {
      // Menu entries double as string numbers in the main table.
      return getString(mainTextTable[languageIndex], levelData[menu][item]);
   }

   private static String formatTime(int time) {
      // 0 shows "--:--"; 125 gives "02:05" and 210 gives "03:30".
      if (time == 0)
         return "--:--";
      int mins = time / 60;
      time %= 60;

      return (mins < 10 ? "0" : "") + mins + ":" + (time < 10 ? "0" : "") + time;
   }

   private static void drawMenu(int menu, int x) {
      // Menus with a title of -1 have none.
      if ((menuTitles[menu]) != -1) {
         font.palette = 1;
         font.drawString(graphics, getString(mainTextTable[languageIndex], menuTitles[menu]), 120, 10, 17);
      }

      // Entries are centred on y 160 at 21 pixels each. Nine entries give 160 - 94 + 15 = 81 for
      // the first row.
      int offset = 160 - 21 * (menu == 2 ? levelListSize : ((levelData[menu].length))) / 2 + 15;

      // The level list sits 10 pixels lower.
      if (menu == 2) {
         offset += 10;
      }

      // The level list shows the selected level expanded with details, plus as many neighbours as
      // fit above and below.
      if (menu == 2) {
         int aboveCount;
         int iCount = 0;
         int rows = 2;
         if ((playMode) == 1) {
            rows = 4;
         }

         // The selected entry gets an expanded panel panelHeight pixels tall. With 2 rows, panelHeight = 57 and
         // selectedY = 149, so (149 - 80) / 21 = 3 rows fit above it and (275 - 206) / 21 = 3
         // below. With 4 rows the values are 87, 134, 2 and 2.
         final int panelHeight = 21 + rows * 15 + 6;

         final int selectedY = 177 - panelHeight / 2;
         iCount = (selectedY - 80) / 21;

         final int belowCount = (275 - (selectedY + panelHeight)) / 21;

         // Rows above are limited by the cursor, rows below by the entries left. Cursor 0 of 9
         // with 2 rows shows 0 above and 3 below.
         aboveCount = menuCursor < iCount ? menuCursor : iCount;
         iCount = levelListSize - menuCursor - 1 < belowCount ? levelListSize - menuCursor - 1 : belowCount;

         // The highlight bar is drawn first, under the text.
         drawSelectionBar(selectedY);

         String string = getMenuText(menu, 0) + " " + (menuCursor + 1);
         // A level still locked in time attack uses grey palette 2.
         if ((playMode) == 1 && readByte(saveData, 114 + menuCursor) == 0) {
            font.palette = 2;
         } else {
            font.palette = 1;
         }
         font.drawString(graphics, string, x, selectedY, 3);

         // Two halves of a dark panel below the name, mirrored about x 120.
         drawGradientFill(graphics, 20, selectedY + 9, 100, rows * 15 + 4, 0, -1442840576, 0);
         drawGradientFill(graphics, 120, selectedY + 9, 100, rows * 15 + 4, -1442840576, 0, 0);

         // Time attack shows the status, the limit and the best time; story shows status and item
         // percentage.
         if ((playMode) == 1) {
            bodyFont.palette = 0;
            if (menuCursor < 4) {
               bodyFont.drawString(graphics, getString(levelTextTable[languageIndex], 0 + menuCursor), 120,
                     selectedY + 21 - 3, 3);
            } else if (menuCursor == 4) {
               bodyFont.drawString(graphics, getString(levelTextTable[languageIndex], 0 + menuCursor + 1), 120,
                     selectedY + 21 - 3, 3);
            } else {
               bodyFont.drawString(graphics, getString(levelTextTable[languageIndex], 0 + menuCursor + 2), 120,
                     selectedY + 21 - 3, 3);
            }

            bodyFont.palette = 1;
            // Locked levels show string 86; unlocked ones show 82 when a best time is stored, else
            // 83.
            if (readByte(saveData, 114 + menuCursor) == 0) {
               bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 86), 120,
                     selectedY + 21 + 3 * 5 - 3, 3);
            } else {
               bodyFont.drawString(graphics,
                     getString(mainTextTable[languageIndex],
                           82 + (readShort(saveData, 123 + menuCursor * 2) > 0 ? 0 : 1)),
                     120, selectedY + 21 + 3 * 5 - 3, 3);
            }

            bodyFont.palette = 0;
            bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 84), 80,
                  selectedY + 21 + 3 * 10 - 3, 3);
            // Limit and best time use formatTime, so a missing time shows "--:--".
            bodyFont.drawString(graphics, formatTime(stageTimeLimits[menuCursor]), 180, selectedY + 21 + 3 * 10 - 3, 3);
            bodyFont.drawString(graphics, getString(mainTextTable[languageIndex], 85), 80,
                  selectedY + 21 + 3 * 15 - 3, 3);
            bodyFont.drawString(graphics,
                  formatTime(readShort(saveData, 123 + menuCursor * 2)), 180,
                  selectedY + 21 + 3 * 15 - 3, 3);
         } else {
            bodyFont.palette = 0;
            if (menuCursor < 4) {
               bodyFont.drawString(graphics, getString(levelTextTable[languageIndex], 0 + menuCursor), 120,
                     selectedY + 21 - 3, 3);
            } else if (menuCursor == 4) {
               bodyFont.drawString(graphics, getString(levelTextTable[languageIndex], 0 + menuCursor + 1), 120,
                     selectedY + 21 - 3, 3);
            } else {
               bodyFont.drawString(graphics, getString(levelTextTable[languageIndex], 0 + menuCursor + 2), 120,
                     selectedY + 21 - 3, 3);
            }

            bodyFont.palette = 1;
            // String 82 marks a level already reached on this difficulty; 83 otherwise.
            bodyFont.drawString(graphics,
                  getString(mainTextTable[languageIndex],
                        82 + (menuCursor < readByte(saveData, 6 + difficulty) ? 0 : 1)),
                  80, selectedY + 21 + 3 * 5 - 3, 3);

            // The percentage stays 0 unless the entry is below the count at byte
            // 6 + difficulty and its total at short 141 + 2 * index is positive, so the
            // division never hits zero.
            // Integer division truncates: 37 of 50 gives 74.
            int d = 0;
            if (menuCursor < readByte(saveData, 6 + difficulty)
                  && readShort(saveData, 141 + menuCursor * 2) > 0) {
               d = readShort(saveData, 159 + difficulty * 9 * 2 + menuCursor * 2)
                     * 100
                     / readShort(saveData, 141 + menuCursor * 2);
            }

            bodyFont.palette = 0;
            bodyFont.drawString(graphics, d + "%", 160 + 28, selectedY + 21 + 3 * 5 - 3, 6);
            spriteSheet.drawFrame(graphics, 10, 0, 160 + 18, selectedY + 21 + 3 * 5 - 3 + 1, 0, 0, 0);
         }

         drawGradientFill(graphics, 120, selectedY + rows * 15 + 13, 100, 1, -1427721419, 15119157, 0);
         drawGradientFill(graphics, 20, selectedY + rows * 15 + 13, 100, 1, 15119157, -1427721419, 0);

         // Rows above are drawn upward from the selection.
         int nIndex = menuCursor - 1;

         while (aboveCount > 0) {
            string = getMenuText(menu, 0) + " " + (nIndex + 1);
            if ((playMode) == 1 && readByte(saveData, 114 + nIndex) == 0) {
               font.palette = 2;
            } else {
               font.palette = 0;
            }
            // For example, selectedY 149 puts the row just above at 149 - 42 = 107.
            font.drawString(graphics, string, x, selectedY - 21 * (menuCursor - nIndex + 1), 3);
            --aboveCount;
            --nIndex;
         }

         // Rows below start after the panel.
         nIndex = menuCursor + 1;
         while (iCount > 0) {
            string = getMenuText(menu, 0) + " " + (nIndex + 1);
            if ((playMode) == 1 && readByte(saveData, 114 + nIndex) == 0) {
               font.palette = 2;
            } else {
               font.palette = 0;
            }
            font.drawString(graphics, string, x, selectedY + panelHeight + 21 * (nIndex - menuCursor), 3);
            --iCount;
            ++nIndex;
         }

         // Arrows show when there are more levels above or below.
         if (menuCursor > 0) {
            spriteSheet.drawFrame(graphics, 22, stateFrames % spriteSheet.getFrameCount(22), 120, selectedY - 21, 0, 0, 0);
         }
         if (menuCursor < levelListSize - 1) {
            spriteSheet.drawFrame(graphics, 23, stateFrames % spriteSheet.getFrameCount(23), 120, selectedY + panelHeight, 0, 0, 0);
         }
      } else {
         // Plain menus: one row per entry, with the bar behind the selected one.
         int row = 0;
         int nPos = -1;
         for (int i = 0; i < levelData[menu].length; i++) {
            nPos++;
            if (menuCursor == i) {
               drawSelectionRow(offset, nPos);
            }
            final String itemText = getMenuText(menu, i);
            // Special entries get the lock icon at the right edge.
            if (isSpecialCode(levelData[menu][i])) {
               drawLockIcon(graphics, 230, 21 * row + offset, 10);
            }
            // Entry 1 of menus 0, 1 and 3 uses palette 1 whether or not it is selected.
            if ((menu == 0 || menu == 3 || menu == 1) && levelData[menu][i] == 1) {
               font.palette = 1;
            } else if (menu == 8) {
               // Entry 1 of menu 8 is drawn in palette 2 while areAllLevelsCompleted() is false,
               // and its description string 37 + menuCursor is then not drawn.
               if (i == 1 && !areAllLevelsCompleted()) {
                  font.palette = 2;
               } else {
                  font.palette = (menuCursor == i ? 1 : 0);
               }
            } else if (menu == 4) {
               // Entries past the first in menu 4 are greyed while their completion flag (byte 4
               // or 5) is 0.
               if (i > 0 && readByte(saveData, 4 + i - 1) == 0) {
                  font.palette = 2;
               } else {
                  font.palette = menuCursor == i ? 1 : 0;
               }
            } else {
               font.palette = menuCursor == i ? 1 : 0;
            }
            // Entries 24 and 87 add on or off (strings 22 and 23).
            if (levelData[menu][i] == 24) {
               font.drawString(graphics, itemText + (language.equals("FR") ? " : " : ": ") +
                     (musicEnabled ? getString(mainTextTable[languageIndex], 22) : getString(mainTextTable[languageIndex], 23)),
                     x, 21 * row + offset, 3);
            } else if (levelData[menu][i] == 87) {
               font.drawString(graphics,
                     itemText + (language.equals("FR") ? " : " : ": ") +
                           (introSkipped ? getString(mainTextTable[languageIndex], 22)
                                 : getString(mainTextTable[languageIndex], 23)),
                     x, 21 * row + offset, 3);
            } else {
               font.drawString(graphics, itemText, x, 21 * row + offset, 3);
            }

            row++;
         }

         if (menu == 8) {
            if (!((menuCursor == 1) && !areAllLevelsCompleted())) {
               bodyFont.palette = 0;
               bodyFont.drawWrapped(graphics, getString(mainTextTable[languageIndex], 39 - 2 + menuCursor), 120, 248, 230, 3);
            }
         } else if (menu == 4) {
            if (menuCursor > 0 && readByte(saveData, 4 + menuCursor - 1) == 0) {
               bodyFont.palette = 0;
               bodyFont.drawWrapped(graphics,
                     getString(mainTextTable[languageIndex], 32 + menuCursor - 1), 120, 248, 230, 3);
            }
         }
      }

      // A locked entry shows no select label.
      if (menu == 4) {
         if (menuCursor > 0 && readByte(saveData, 4 + menuCursor - 1) == 0) {
            showSoftKeys(getString(mainTextTable[languageIndex], 18), "");
         } else {
            showSoftKeys(getString(mainTextTable[languageIndex], 18),
                  getString(mainTextTable[languageIndex], 88));
         }
      } else if (menu == 8) {
         if (menuCursor == 1 && !areAllLevelsCompleted()) {
            showSoftKeys(getString(mainTextTable[languageIndex], 18), "");
         } else {
            showSoftKeys(getString(mainTextTable[languageIndex], 18),
                  getString(mainTextTable[languageIndex], 88));
         }
      } else if (menu == 2) {
         if (playMode == 1 && readByte(saveData, 114 + menuCursor) == 0
               && !allUnlocked) {
            showSoftKeys(getString(mainTextTable[languageIndex], 18), "");
         } else {
            showSoftKeys(getString(mainTextTable[languageIndex], 18),
                  getString(mainTextTable[languageIndex], 88));
         }
      } else if (menu == 5
            || menu == 6) {
         // A cursor past the end goes back to 0.
         if (levelData[menu].length <= menuCursor) {
            menuCursor = 0;
         }

         showSoftKeys(getString(mainTextTable[languageIndex], 18),
               getString(mainTextTable[languageIndex], 19));
      } else {
         // Menus 1, 5, 6 and 7 get a back label; all get the select label.
         try {
            if (levelData[menu].length <= menuCursor) {
               menuCursor = 0;
            }

            showSoftKeys(
                  (menu == 1 || menu == 7 || menu == 5 || menu == 6)
                        ? getString(mainTextTable[languageIndex], 18)
                        : "",
                  getString(mainTextTable[languageIndex], 88));

         } catch (final Exception e) {
         }
      }

      // Main menus show the plays left.
      if (menu == 0 || menu == 3) {
         graphics.setClip(0, 0, 240, 320);

         bodyFont.palette = 0;
         bodyFont.drawString(graphics,
               getString(mapIndex[languageIndex], 2) + " " + saveState,
               120, 50, 3);
      }
   }

    	/**
	 * Up and down wrap around except in menu mode 2, which clamps to 0..levelListSize-1. Does nothing
	 * for an empty menu, so the modulo never divides by zero.
	 */
	private static void handleMenuNavigation(int itemCount) {
		if (itemCount <= 0) {
			return;
		}
		// Keys -1 or 2 move up; keys -2 or 8 move down.
		if (isHeld(16388)) {
			if (menuType == 2 && menuCursor <= 0) {
				return;
			}
			// Adding count - 1 then taking the remainder moves up with wraparound: 0 of 5 becomes
			// 4.
			menuCursor += itemCount - 1;
			menuCursor %= itemCount;
			playEffect(13);
			return;
		}
		// Down moves forward with wraparound.
		if (isHeld(33024)) {
			if (menuType == 2 && menuCursor >= levelListSize - 1) {
				return;
			}
			menuCursor++;
			menuCursor %= itemCount;
			playEffect(13);
		}
	}

	private static void drawSelectionBar(int y) {
		// Two halves mirrored about x 120, 20 pixels tall, with one-pixel lines above and below.
		drawGradientFill(graphics, 120, y - 10 - 1, 100, 20, -1429334016, 13506560, 0);
		drawGradientFill(graphics, 20, y - 10 - 1, 100, 20, 13506560, -1429334016, 0);
		drawGradientFill(graphics, 120, y - 10 - 2, 100, 1, -1427721419, 15119157, 0);
		drawGradientFill(graphics, 20, y - 10 - 2, 100, 1, 15119157, -1427721419, 0);
		drawGradientFill(graphics, 120, y + 10 - 1, 100, 1, -1427721419, 15119157, 0);
		drawGradientFill(graphics, 20, y + 10 - 1, 100, 1, 15119157, -1427721419, 0);
	}

	private static void drawSelectionRow(int top, int row) {
		// Rows are 21 pixels apart, matching drawMenu.
		drawSelectionBar(top + 21 * row);
	}

	private static boolean areAllLevelsCompleted() {
		// allUnlocked opens survival at once.
		if (allUnlocked) {
			return true;
		}
		// Each of the 9 levels needs a stored item total, and one difficulty's collected count
		// (shorts at 159, 177 and 195) reaching it.
		for (int level = 0; level < 9; level++) {
			short target = readShort(saveData, 141 + level * 2);
			if (target == 0 || readShort(saveData, 159 + level * 2) < target
					&& readShort(saveData, 177 + level * 2) < target
					&& readShort(saveData, 195 + level * 2) < target) {
				return false;
			}
		}
		return true;
	}

	private static void loadScripts(byte[] data) {
		if (data == null) {
			return;
		}
		int pos = 0;
		// Format: a count byte, then per script a 2-byte id, a track count byte and two skipped
		// bytes.
		short count = data[pos++];
		scripts = new byte[count][][];
		scriptIds = new short[count];
		scriptOffsets = new int[count][];
		for (int script = 0; script < count; script++) {
			// Ids are little-endian.
			scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			byte trackCount = data[pos++];
			// The two bytes after the track count are skipped.
			pos += 2;
			scripts[script] = new byte[trackCount][];
			scriptOffsets[script] = new int[trackCount];
			for (int track = 0; track < trackCount; track++) {
				int trackStart = pos;
				// Each track starts with a type byte and one skipped byte; types 2 and 3 add a
				// 2-byte actor reference.
				byte trackType = data[pos++];
				pos++;
				switch (trackType) {
					case 2:
					case 3:
						pos += 2;
						break;
					default:
						break;
				}
				// Then a keyframe count, and each keyframe is a 2-byte time, a command count byte
				// and the commands.
				short keyframeCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				int framesStart = pos;
				// Walk the keyframes only to find where the track ends
				for (int keyframe = 0; keyframe < keyframeCount; keyframe++) {
					pos += 2;
					byte commandCount = data[pos++];
					for (int command = 0; command < commandCount; command++) {
						byte opcode = data[pos++];
						// Opcodes 100 and up take their sizes from paramSizes; smaller ones are
						// listed below.
						if (opcode >= 100) {
							pos += getCommandSize(opcode);
						} else {
							switch (opcode) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									pos += 4;
									break;
								case 22:
									pos += 2;
									break;
								case 23:
								case 24:
								case 43:
								case 44:
									pos += 4;
									break;
								case 25:
									pos += 2;
									break;
								case 32:
								case 42:
									pos++;
									break;
								case 34:
								case 35:
								case 36:
									// Opcodes 34 to 36 take 2, 4 or 6 bytes plus a 2-byte actor
									// id; 37 to 39 take 2, 4 or 6.
									pos += (((opcode - 34) % 3 + 1) << 1) + 2;
									break;
								case 37:
								case 38:
								case 39:
									pos += ((opcode - 34) % 3 + 1) << 1;
									break;
								default:
									break;
							}
						}
					}
				}
				// Each track is copied with two extra bytes at the end.
				int length = pos - trackStart;
				scripts[script][track] = new byte[length + 2];
				scriptOffsets[script][track] = framesStart - trackStart;
				System.arraycopy(data, trackStart, scripts[script][track], 0, length);
				// The last two bytes keep the offset of the first keyframe
				scripts[script][track][length] = (byte) (scriptOffsets[script][track] & 0xff);
				scripts[script][track][length + 1] = (byte) (scriptOffsets[script][track] >> 8 & 0xff);
			}
		}
		scriptTimers = new short[count];
		resetScripts();
	}

	private static void resetScripts() {
		// Idle timers are -1, and every track starts again at its first keyframe.
		scriptsHalted = false;
		activeScript = -1;
		if (scriptTimers != null) {
			for (int i = 0; i < scriptTimers.length; i++) {
				// -1 marks idle, as against -2 for finished.
				scriptTimers[i] = -1;
			}
		}
		if (scriptIds != null) {
			for (int script = 0; script < scriptIds.length; script++) {
				byte[][] tracks = scripts[script];
				for (int track = 0; track < tracks.length; track++) {
					byte[] trackData = tracks[track];
					// The read position comes back from the two trailing bytes.
					scriptOffsets[script][track] = (trackData[trackData.length - 2] & 0xff)
							+ (trackData[trackData.length - 1] << 8 & 0xff);
				}
			}
		}
	}

	private static void unloadScripts() {
		// Nulling the arrays makes isScriptRunning and updateScripts treat the level as having no
		// scripts.
		scripts = null;
		scriptIds = null;
		scriptTimers = null;
		scriptOffsets = null;
	}

	/**
	 * In cutscene mode, player and partner motion and held keys are cleared, so input from
	 * before the cutscene does not carry into it.
	 */
	public static void startScript(int index) {
		if (timerStopped) {
			scrollLocked = true;
			letterboxTarget = 35;
			clearInput();
			player.velocityX = 0;
			player.velocityY = 0;
			player.accelX = 0;
			player.accelY = 0;
			partner.velocityX = 0;
			partner.velocityY = 0;
			partner.accelX = 0;
			partner.accelY = 0;
		}
		// A timer of 0 starts the script on the next updateScripts.
		scriptTimers[index] = 0;
		// Starting a different script than the queued one cancels the queue by setting -2.
		if (activeScript >= 0 && index != activeScript) {
			activeScript = -2;
		}
		Actor.scriptTimer = 0;
	}

	private static void finishScript(int index) {
		boolean allDone = true;
		// -2 keeps this script from counting as running or idle.
		scriptTimers[index] = -2;
		for (int i = 0; i < scriptTimers.length; i++) {
			if (scriptTimers[i] >= 0) {
				allDone = false;
			}
		}
		// The letterbox opens and scroll unlocks only once every script has stopped.
		if (allDone) {
			scrollLocked = false;
			letterboxTarget = 0;
		}
		// The camera snaps back to the player after a script.
		resetCamera();
		// A pageCount of 308 sends the game to results.
		if (pageCount == 308) {
			pageCount = -1;
			setState(15);
		}
	}

	public static int findScriptIndex(int id) {
		// Returns -1 when no loaded script has the id.
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * As a side effect, clears timerStopped whenever scripts are paused or none is running.
	 */
	private static boolean isScriptRunning() {
		if (scriptsHalted) {
			timerStopped = false;
			return false;
		}
		if (scriptTimers != null) {
			for (int i = 0; i < scriptTimers.length; i++) {
				if (scriptTimers[i] >= 0) {
					return true;
				}
			}
		}
		timerStopped = false;
		return false;
	}

	private static void updateScripts() {
		// Runs one frame of each running script: tracks read their current keyframe, run commands
		// on exact frames, and move actors or the camera toward targets spread over the remaining
		// frames.
		if (scriptsHalted) {
			return;
		}
		// Steps read as zero unless a camera track moves.
		cameraStepX = 0;
		cameraStepY = 0;
		Actor linkedActor = null;
		// Key -7 asks updateGame to run the scripts to their end.
		if (isHeld(131072)) {
			resetRequested = true;
		}
		for (int script = 0; script < scriptIds.length; script++) {
			// Only scripts with a timer of 0 or more run.
			if (scriptTimers[script] >= 0) {
				boolean finished = true;
				byte[][] tracks = scripts[script];
				// The frame used this pass is the timer before the increment.
				short frame = scriptTimers[script]++;
				for (int track = 0; track < tracks.length; track++) {
					Actor actor = null;
					byte[] trackData = tracks[track];
					// A track that has reached its two trailing bytes is finished.
					if (scriptOffsets[script][track] < trackData.length - 2) {
						byte trackType = trackData[0];
						switch (trackType) {
							case 2:
								// Type 2 tracks drive an existing actor by id.
								actor = findActorById((trackData[2] & 0xff) + ((trackData[3] & 0xff) << 8));
								break;
							case 3: {
								short actorType = (short) ((trackData[2] & 0xff) + ((trackData[3] & 0xff) << 8));
								// Type 3 tracks spawn their own actor, keyed by (type << 16) +
								// (script << 8) + track so later frames find it again; it is
								// removed when the track ends.
								int key = (actorType << 16) + (script << 8) + track;
								actor = findScriptActor(key);
								if (actor == null) {
									player.spawn(0, actorType, 0, 200);
									actor = Actor.lastSpawned;
									Actor.lastSpawned = null;
									actor.scriptKey = key;
									actor.hidden = false;
									addActor(actor);
								}
								break;
							}
							default:
								break;
						}
						if (actor != null) {
							actor.scripted = true;
						}
						// Commands run from the track's current keyframe.
						int pos = scriptOffsets[script][track];
						int targetX = 0;
						int targetY = 0;
						short targetScale = 0;
						short moveEnd = -1;
						short scaleEnd = -1;
						// keyTime is when the keyframe's commands take effect.
						short keyTime = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
						pos += 2;
						byte commandCount = trackData[pos++];
						// Each command reads its arguments whether or not it acts.
						for (int command = 0; command < commandCount; command++) {
							byte opcode = trackData[pos++];
							// Opcodes 100 and up run through runCommand.
							if (opcode >= 100) {
								pos += runCommand(opcode, trackData, pos, frame, keyTime);
							} else {
								switch (opcode) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										short valueX = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
										pos += 2;
										short valueY = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
										pos += 2;
										// Movement targets apply from now until keyTime, over the
										// frames in between.
										if (frame <= keyTime) {
											targetX = valueX;
											targetY = valueY;
											if (opcode == 21) {
												// Negative coordinates keep the actor's current position
												if (valueX < 0) {
													targetX = actor.posX;
												}
												if (valueY < 0) {
													targetY = actor.posY;
												}
											}
											// Opcode 12 centres the view on the point; 11 sets the
											// corner directly.
											if (opcode == 12) {
												targetX -= 120;
												targetY -= 160;
											}
											// Camera targets are kept inside the level.
											if (opcode == 11 || opcode == 12) {
												if (targetX < 0) {
													targetX = 0;
												} else if (targetX > levelWidth - 240) {
													targetX = levelWidth - 240;
												}
												if (targetY < 0) {
													targetY = 0;
												} else if (targetY > levelHeight - 320) {
													targetY = levelHeight - 320;
												}
											}
											moveEnd = keyTime;
										}
										// A spawned actor whose first keyframe is at frame 0
										// starts at the target.
										if (trackType == 3 && frame == 0 && keyTime == 0) {
											actor.posX = valueX;
											actor.posY = valueY;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
										// Animations apply from keyTime on, reading a 2-byte value
										// for 22 and a 1-byte value otherwise.
										if (keyTime <= frame) {
											int animation = trackData[pos];
											if (opcode == 22) {
												animation = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
											}
											if (animation < 0) {
												animation += 256;
											}
											actor.setAnimation(animation);
										}
										if (opcode == 22) {
											pos += 2;
											continue;
										}
										pos++;
										continue;
									case 23:
									case 43:
										// Flags are set (23 and 43) or cleared (24 and 44) using
										// the upper half of the value; bit 1 sets hidden.
										if (keyTime <= frame) {
											int flagBits = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8)
													+ (trackData[pos + 2] & 0xff) << 16 + ((trackData[pos + 3] & 0xff) << 24);
											actor.flags |= flagBits >> 16;
											actor.hidden = (actor.flags & 1) != 0;
										}
										pos += 4;
										continue;
									case 24:
									case 44:
										if (keyTime <= frame) {
											int flagBits = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8)
													+ (trackData[pos + 2] & 0xff) << 16 + ((trackData[pos + 3] & 0xff) << 24);
											actor.flags &= ~(flagBits >> 16);
											actor.hidden = (actor.flags & 1) != 0;
										}
										pos += 4;
										continue;
									case 25: {
										short value = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
										pos += 2;
										// Scale targets spread like movement targets.
										if (frame <= keyTime) {
											targetScale = value;
											scaleEnd = keyTime;
										}
										continue;
									}
									case 34:
									case 35:
									case 36: {
										// Opcodes 34 to 36 first name an actor.
										int actorId = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8);
										pos += 2;
										linkedActor = findActorById(actorId);
										break;
									}
									case 37:
									case 38:
									case 39:
										break;
									default:
										continue;
								}
								// argCount follows the opcode: 34 and 37 give 1, 35 and 38 give 2,
								// 36 and 39 give 3.
								int argCount = (opcode - 34) % 3 + 1;
								int eventId = -1;
								if (argCount >= 1) {
									eventId = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 2) {
									pos += 2;
								}
								if (argCount >= 3) {
									pos += 2;
								}
								// An event linked to an actor is skipped; unlinked events fire on
								// their exact keyTime.
								if (linkedActor != null) {
									linkedActor = null;
								} else if (keyTime == frame) {
									handleScriptEvent(eventId, argCount);
								}
							}
						}
						// The read position moves on only once keyTime has passed.
						if (keyTime <= frame) {
							scriptOffsets[script][track] = pos;
						}
						// Any track not finished keeps the script running.
						if (scriptOffsets[script][track] < trackData.length - 2) {
							finished = false;
						} else if (trackType == 3) {
							removeActor(actor);
						}
						// Motion closes the remaining gap evenly: 60 pixels with 3 frames left
						// moves 20 this frame.
						if (moveEnd >= 0) {
							if (trackType == 1) {
								// Type 1 tracks move the camera.
								cameraStepX = (targetX - cameraLeft) / (moveEnd - frame + 1);
								cameraLeft += cameraStepX;
								cameraStepY = (targetY - cameraTop) / (moveEnd - frame + 1);
								cameraTop += cameraStepY;
							} else if (actor != null) {
								actor.posX += (targetX - actor.posX) / (moveEnd - frame + 1);
								actor.posY += (targetY - actor.posY) / (moveEnd - frame + 1);
								actor.updateBounds();
							}
						}
						// Scale works the same way and updates both actor and sheet.
						if (scaleEnd >= 0 && actor != null) {
							actor.scale += (targetScale - actor.scale) / (scaleEnd - frame + 1);
							int scale = actor.scale;
							actor.scaleX = scale;
							actor.sprite.scaleX = scale;
							actor.sprite.scaleY = scale;
							actor.scaleY = scale;
							actor.updateBounds();
						}
					}
				}
				// A finished script may start the queued one, unless a reset is running.
				if (finished) {
					finishScript(script);
					// The queued script restarts from its first keyframe.
					if (activeScript >= 0 && !resetRequested) {
						startScript(activeScript);
						byte[][] doneTracks = scripts[script];
						for (int track = 0; track < doneTracks.length; track++) {
							byte[] doneData = doneTracks[track];
							scriptOffsets[script][track] = (doneData[doneData.length - 2] & 0xff)
									+ (doneData[doneData.length - 1] << 8 & 0xff);
						}
					}
				}
			}
		}
	}

	private static void handleScriptEvent(int eventId, int argCount) {
		// One-argument events do nothing.
		if (argCount == 1) {
			return;
		}
		// Two-argument events: 0 closes the letterbox fully, 1 sets it to 35, 2 opens it, and 3
		// shows results.
		if (argCount == 2) {
			switch (eventId) {
				case 0:
					letterboxTarget = 160;
					return;
				case 1:
					letterboxTarget = 35;
					return;
				case 2:
					letterboxTarget = 0;
					return;
				case 3:
					setState(15);
					break;
				default:
					break;
			}
		}
	}

	private static int getCommandSize(int opcode) {
		// Opcode must be 100 to 107.
		return paramSizes[opcode - 100];
	}

	private static int runCommand(int opcode, byte[] data, int pos, int frame, int keyTime) {
		// The arguments are always skipped by their full size, even when the command does not run.
		int size = getCommandSize(opcode);
		// Commands run only on their exact keyframe.
		if (frame != keyTime) {
			return size;
		}
		switch (opcode) {
			// 100 moves an actor to a point.
			case 100: {
				short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				findActorById(actorId).setPosition(x, y);
				break;
			}
			// 101 queues a script unless the queue was cancelled, in which case it clears the
			// queue.
			case 101: {
				short scriptId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				if (activeScript != -2) {
					activeScript = findScriptIndex(scriptId);
					break;
				}
				activeScript = -1;
				break;
			}
			// 102 stops music when negative, plays tracks 0 to 3, and otherwise plays an effect.
			case 102: {
				short sound = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				if (sound < 0) {
					stopMusic();
					break;
				}
				if (sound < 4) {
					playMusic(sound);
					break;
				}
				playEffect(sound);
				break;
			}
			case 103:
				stopMusic();
				break;
			// 104 starts a sustained shake.
			case 104: {
				short amount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				setShake(amount, true);
				break;
			}
			// 105 opens a text page: kind 1 is the stage intro with message strings; others are
			// story pages.
			case 105: {
				short kind = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short first = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short last = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				// Clearing resetRequested keeps a skip from running past the page.
				if (kind == 1) {
					if (setTextPage(8, messageTextTable[languageIndex], first, last)) {
						resetRequested = false;
						setState(21);
					}
					break;
				}
				if (setTextPage(2, storyTextTableBase[languageIndex] + stage, first, last)) {
					resetRequested = false;
					setState(21);
				}
				break;
			}
			default:
				break;
		}
		return size;
	}

	/** Maps a device key code to the game's key bit mask. */
	private static int mapKeyCode(int keyCode) {
		// Negative codes are device keys; 48 to 57 (digits 0 to 9) map to bits 0 to 9.
		switch (keyCode) {
			case -7:
				return 131072;
			case -6:
				return 262144;
			case -5:
				return 65536;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 32768;
			case -1:
				return 16384;
			// The pound key maps to 1024 and the star key to 2048.
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	/** Returns the index of the key sequence just entered, or -1. */
	private static int checkCheatCode() {
		// The input buffer is sized from the first code, so no code may be longer than
		// patterns[0].
		if (keyWindow == null) {
			keyWindow = new int[patterns[0].length];
		}
		// Only frames with a press shift the window.
		if (anyHeld()) {
			for (int i = 0; i < keyWindow.length - 1; i++) {
				keyWindow[i] = keyWindow[i + 1];
			}
			// The whole press mask of a frame is one step, so keys pressed in the same frame count
			// as one combined step.
			keyWindow[keyWindow.length - 1] = keysJustPressed;
			// Codes are tried in order.
			for (int code = 0; code < patterns.length; code++) {
				boolean match = true;
				for (int i = 0; i < patterns[code].length; i++) {
					if (keyWindow[i] != patterns[code][i]) {
						match = false;
						break;
					}
				}
				if (match) {
					// A match clears the window so it cannot fire again at once.
					keyWindow = null;
					return code;
				}
			}
		}
		return -1;
	}

	private static void updateKeyHistory() {
		// framesSincePress counts frames since the last press.
		if (keysJustPressed != 0) {
			framesSincePress = 0;
		}
		framesSincePress++;
		// repeatCount counts frames with an unchanged held set, from 0.
		if (keysPressed != currentKey) {
			repeatCount = -1;
		}
		if (keysPressed != 0) {
			repeatCount++;
		}
		// This frame's keys become next frame's state and the collectors reset.
		keysPressed = currentKey;
		keysJustPressed = keysNew;
		keysJustReleased = keysReleased;
		keysNew = 0;
		keysReleased = 0;
	}

    // ─────────────────────────────────────────────────────────────────
    // Extracts a compressed resource stored with a 13-byte LZMA header.
    // Layout: [13-byte header][compressed data]
    //   header[0]    = properties byte (LZMA1 lc/lp/pb encoding)
    //   header[5..8] = uncompressed output size
    // ─────────────────────────────────────────────────────────────────
    private static void unpackResource(byte[] data) throws Exception {
        // Bytes 0 to 4 are properties and 5 to 8 the output size; only property byte 0 is used.
        byte[] header = new byte[13];
        // Input shorter than 13 bytes throws here. openResource2 turns that into a null return.
        byte[] payload = new byte[data.length - 13];

        // Split the raw resource into its two regions
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);

        // Parse the 5-byte LZMA property block from the header
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }

        // Decode uncompressed output size (little-endian, 4 bytes)
        int outSize = 0;
        // Output size is little-endian.
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xFF) << (i << 3);
        }

        // Decode LZMA1 properties byte: lc = literal context bits, lp = literal pos bits, pb = pos bits
        int rest = props[0];
        // A properties byte of 93 gives pb 2, lp 0 and lc 3, so size = 1846 + (768 << 3) = 7990
        // slots.
        int pbCount = 0;
        int lpCount = 0;
        while (rest >= 45) { pbCount++; rest -= 45; }
        while (rest >= 9)  { lpCount++; rest -= 9;  }
        int lcValue = rest;

        // Number of probability slots used by the decoder
        int size = 1846 + (768 << (lcValue + lpCount));

        // The whole output is held in memory.
        decodeWindow = new byte[outSize];
        probTable   = new short[size];

        // Passing twice the slot count satisfies decompress's size check.
        decompress(size * 2, lcValue, lpCount, pbCount, payload, outSize);

        // The probability table is dropped before returning. Only decodeWindow survives, for
        // openResource2 to wrap.
        probTable      = null;
        compressedData  = null;
        System.gc();
    }

    // ─────────────────────────────────────────────────────────────────
    // Loads a resource: reads raw bytes, decompresses them in memory,
    // and returns an InputStream over the result.
    // ─────────────────────────────────────────────────────────────────
    private static InputStream openResource2(String path) {
        try {
            // The resource begins with a 4-byte big-endian length, followed by that many packed
            // bytes.
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The raw bytes stay in memory until unpacked.
            byte[] raw = new byte[dis.readInt()];
            dis.readFully(raw);
            dis.close();
            unpackResource(raw);
            // The stream holds the whole decompressed resource, so openResource can seek within
            // it.
            ByteArrayInputStream result = new ByteArrayInputStream(decodeWindow);
            decodeWindow = null;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    static void startFlash(int param1, int param2, int param3) {
        // param1 is the fade length in frames and param3 the RGB colour.
        flashActive = true;
        flashStep = param1;
        flashColor = param3;
        // param2 1 makes the step negative: drawGame then fades from full to clear.
        if (param2 == 1) {
            flashStep = flashStep * -1;
        }
    }

    private static void stopFlash() {
        // Clears any running flash.
        flashActive = false;
        flashStep = 0;
    }

    /** Draws the 240x24 pixelBuffer band at x, y, cut to the clip, which the host's drawRGB ignores. */
    private static void drawBand(Graphics g, int x, int y) {
        // The band is cut to the clip and to the 240 by 320 screen.
        int left = Math.max(Math.max(x, g.getClipX()), 0);
        int top = Math.max(Math.max(y, g.getClipY()), 0);
        int right = Math.min(Math.min(x + 240, g.getClipX() + g.getClipWidth()), 240);
        int bottom = Math.min(Math.min(y + 24, g.getClipY() + g.getClipHeight()), 320);
        if (right > left && bottom > top) {
            // The buffer offset skips rows and columns cut off at the top and left.
            g.drawRGB(pixelBuffer, (top - y) * 240 + left - x, 240, left, top, right - left, bottom - top, true);
        }
    }

    private static void fillBands(Graphics g, final int x, final int y, final int w, final int h,
            final int color) {
        // The buffer is filled once with the colour and drawn as many times as needed.
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = color;
        }
        // Bands are clipped to the rectangle.
        g.setClip(x, y, w, h);
        // For example, h 320 draws 14 bands, the last one clipped.
        for (int row = y; row < y + h; row += 24) {
            drawBand(g, x, row);
        }
        g.setClip(0, 0, 240, 320);
    }

    // direction 1 fades top to bottom, otherwise left to right
    private static void drawGradientFill(Graphics g, final int x, final int y, final int w,
            final int h, final int colorStart, final int colorEnd, final int direction) {
        // Start and end colours split into channels.
        int startA = (colorStart >> 24) & 0xFF;
        int startR = (colorStart >> 16) & 0xFF;
        int startG = (colorStart >> 8) & 0xFF;
        int startB = colorStart & 0xFF;
        int endA = (colorEnd >> 24) & 0xFF;
        int endR = (colorEnd >> 16) & 0xFF;
        int endG = (colorEnd >> 8) & 0xFF;
        int endB = colorEnd & 0xFF;

        int currentA = 0;
        int currentR = 0;
        int currentG = 0;
        int currentB = 0;

        // Drawing is clipped to the rectangle.
        g.setClip(x, y, w, h);
        for (int batch = y; batch < y + h; batch += 24) {
            // Vertical mode fills each band row with one colour from its distance down the
            // rectangle.
            if (direction == 1) {
                for (int bandRow = 0; bandRow < 24; bandRow++) {
                    currentA = startA - ((startA - endA) * (y + bandRow - y + batch - y) / h);
                    currentR = startR - ((startR - endR) * (y + bandRow - y + batch - y) / h);
                    currentG = startG - ((startG - endG) * (y + bandRow - y + batch - y) / h);
                    currentB = startB - ((startB - endB) * (y + bandRow - y + batch - y) / h);
                    for (int col = 0; col < 240; col++) {
                        pixelBuffer[col + (bandRow * 240)] = ((currentA & 0xFF) << 24)
                                | ((currentR & 0xFF) << 16) | ((currentG & 0xFF) << 8)
                                | (currentB & 0xFF);
                    }
                }
            } else {
                for (int row = 0; row < 24
                        && ((h <= 24) || (batch + 24 <= y + h) || (row <= (batch - y) - h)); row++) {
                    if (row == 0) {
                        for (int col = 0; col < 240; col++) {
                            // Horizontal mode fades across w; at w 100, column 50 is halfway.
                            // Columns past w are clipped.
                            currentA = startA - ((startA - endA) * col / w);
                            currentR = startR - ((startR - endR) * col / w);
                            currentG = startG - ((startG - endG) * col / w);
                            currentB = startB - ((startB - endB) * col / w);
                            pixelBuffer[col + (row * 240)] = ((currentA & 0xFF) << 24)
                                    | ((currentR & 0xFF) << 16) | ((currentG & 0xFF) << 8)
                                    | (currentB & 0xFF);
                        }
                    } else {
                        // Later rows copy the first row.
                        System.arraycopy(pixelBuffer, 0, pixelBuffer, row * 240, 240);
                    }
                }
            }
            // Each 24-row band is drawn after filling.
            drawBand(g, x, batch);
        }
        g.setClip(0, 0, 240, 320);
    }

    // Fills an ellipse inside the given box; pixels outside it are written as 0xFFFFFF
    static void fillEllipse(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Only the band's 240 by 24 pixels are written.
                if (col < 240 && row < 24) {
                    int dx = col - w / 2;
                    int dy = row - h / 2;
                    int radiusX = w / 2;
                    int radiusY;
                    // Inside test: dx²·ry² + dy²·rx² ≤ rx²·ry². With w 20 and h 10, pixel (0, 5)
                    // gives 2500 ≤ 2500 and is inside.
                    if ((radiusY = h / 2) * radiusY * dx * dx + radiusX * radiusX * dy * dy
                            <= radiusX * radiusX * radiusY * radiusY) {
                        pixelBuffer[col + row * 240] = color;
                    } else {
                        pixelBuffer[col + row * 240] = 16777215;
                    }
                }
            }
        }
        // The band is drawn with alpha.
        g.drawRGB(pixelBuffer, 0, 240, x, y, w, h, true);
        g.setClip(0, 0, 240, 320);
    }

    // Draws a white-framed red bar; orientation 1 is vertical, otherwise horizontal
    static void drawGauge(Graphics g, int x, int y, int length, int value, int orientation) {
        g.setClip(0, 0, 240, 320);
        // Value is capped at length - 1; 50 of 40 gives 39.
        if (value > length - 1) {
            value = length - 1;
        }
        // Vertical gauges fill upward from the bottom.
        if (orientation == 1) {
            g.setColor(16777215);
            g.drawRect(x, y - length / 2, 5, length);
            g.setColor(16711680);
            g.fillRect(x + 1, y + length / 2 - value, 4, value);
            return;
        }
        g.setColor(16777215);
        g.drawRect(x - length / 2, y, length, 5);
        g.setColor(16711680);
        g.fillRect(x - length / 2 + 1, y + 1, value, 4);
    }

    // Draws a colored slider track centered on x with a knob offset by value / 10
    static void drawSlider(Graphics g, int x, int y, int halfWidth, int value) {
        g.setColor(5570570);
        g.fillRect(x - halfWidth - 1, y - 1, halfWidth * 2 + 2, 9);
        // The track is drawn as nested bands, each a colour step from the edge inward.
        for (int i = 0; i < halfWidth; i++) {
            g.setColor((236 + 19 * i / halfWidth << 16) + (21 + 225 * i / halfWidth << 8)
                    + (0 + 243 * i / halfWidth));
            g.fillRect(x - halfWidth + i, y, halfWidth * 2 - i * 2, 7);
        }
        g.setColor(5582336);
        // The knob sits value / 10 pixels from the centre.
        g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
        g.setColor(16777098);
        g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
        g.setColor(16777215);
        g.fillRect(x + value / 10 - 0, y - 1, 1, 9);
    }

    private static void initStars() {
        // Stars exist only on the vertical stage.
        if (stageTypes[stage] != 4) {
            return;
        }
        starAngles = new int[10];
        starDepths = new int[10];
        for (int i = 0; i < 10; i++) {
            // Angles 0 to 225 in steps of 25, in 256ths of a turn; depths random from 20.
            starAngles[i] = i * 25;
            starDepths[i] = randomRange(20, 256);
        }
    }

    // Moves the stars outward from the given center and draws them
    private static void drawStars(int centerX, int centerY) {
        if (stageTypes[stage] != 4) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        for (int i = 0; i < 10; i++) {
            // 32 * cameraY / -2048 is -cameraY / 64 in integers. Example: cameraY
            // -2048 gives 32, and depth 128 then moves 16. Any magnitude under 64 gives 0 and
            // freezes the stars.
            int step = starDepths[i] * (32 * cameraY / -2048) >> 8;
            starDepths[i] += step;
            if (starDepths[i] >= 256) {
                starDepths[i] = randomRange(20, 128);
            }
            // Radius grows with depth, up to 140 pixels at depth 256; depth 128 gives 70.
            int radius = starDepths[i] * 140 >> 8;
            int angle = starAngles[i];
            // x uses the sine of the angle; y uses entry 64 - angle, a quarter turn back, as the
            // cosine.
            int px = (sinTable[angle & 0xff] * radius >> 8) + centerX;
            // y is negated, so larger values go up.
            int py = -(sinTable[64 - angle & 0xff] * radius >> 8) + centerY;
            int size;
            // Size grows with depth: 1 to 3 pixels.
            if ((size = starDepths[i] / 64) < 1) {
                size = 1;
            }
            graphics.fillRect(px, py, size, size);
        }
    }

    private static void freeStars() {
        starAngles = null;
        starDepths = null;
    }

    // Flashes the screen, then slides the two stage labels in from the sides
    private static void drawStageIntro() {
        // Letterbox bars of 70 frame the intro.
        letterboxTarget = 70;
        int topX = -120;
        int bottomX = 360;
        // Frames 0 to 7 flash white on every other frame.
        if (animFrame2 < 8) {
            animFrame2++;
            if (animFrame2 % 2 < 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 70, 240, 180);
            }
        } else if (animFrame2 < 14) {
            animFrame2++;
            // Frames 8 to 13 slide the top label from -120 to 120, 40 pixels per frame.
            topX = -120 + (animFrame2 - 8) * 40;
        } else if (animFrame2 < 20) {
            topX = 120;
            animFrame2++;
            bottomX = 360 - (animFrame2 - 14) * 40;
        } else {
            // After frame 20 both labels rest centred.
            bottomX = 120;
            topX = 120;
        }
        font.drawText(graphics, textLines[0], topX, 35, 3);
        font.drawText(graphics, textLines[1], bottomX, 285, 3);
        graphics.setColor(0);
        graphics.fillRect(0, 296, 240, 24);
        showSoftKeysFramed(getString(mainTextTable[languageIndex], 92), "", false);
        // Key -7 ends the intro; the vertical stage also sets idleTimer 2 and resets the flag
        // unit.
        if (isHeld(131072)) {
            if (stageTypes[stage] != 4) {
                letterboxTarget = 35;
                setState(8);
                return;
            }
            // The vertical stage opens the letterbox fully.
            letterboxTarget = 0;
            idleTimer = 2;
            flagUnit.reset();
            setState(8);
        }
    }

    private static void resetSelection() {
        // Starts story mode at difficulty 0, stage 0.
        menuCursor = 0;
        playMode = 0;
        difficulty = menuCursor;
        enterStage(0);
    }

    private static void drawTimer() throws Exception {
        if (state == 8 && !isScriptRunning()) {
            // Rounds half up: 1499 ms shows 1 and 1500 shows 2.
            int seconds = (timeLeft + 500) / 1000;
            String text = new StringBuffer().append(new String(getString(mapIndex[languageIndex], 3)))
                    .append(" ").append(seconds).toString();
            bodyFont.palette = 0;
            bodyFont.drawString(graphics, text, 120, 53, 3);
        }
    }

    private static void updateTimer() {
        if (state == 8 && !isScriptRunning()) {
            // Time since the last call in milliseconds.
            int elapsed = (int) (System.currentTimeMillis() - lastTickTime);
            lastTickTime = System.currentTimeMillis();
            // Gaps above 500 ms or negative count as 0; the first call after start, with
            // lastTickTime 0, therefore counts nothing.
            if (elapsed < 0 || elapsed > 500) {
                elapsed = 0;
            }
            // The jukebox starts on the first real tick of a full countdown.
            if (elapsed != 0 && timeLeft == timeLimit) {
                startMusic(0);
            }
            timeLeft -= elapsed;
            // Running out shows the demo end screen.
            if (timeLeft <= 0) {
                setState(50);
            }
        }
    }

    private static boolean isSpecialCode(int code) {
        // Codes 3, 34, 5, 13 and 87 are special.
        if (code != 3 && code != 34 && code != 5 && code != 13 && code != 87) {
            return false;
        }
        return true;
    }

    // Draws the lock icon; anchor bits 1/8 center/right it horizontally, 2/0x20 center/bottom it vertically
    private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
        try {
            // Loaded once and kept.
            if (lockIcon == null) {
                lockIcon = Image.createImage("/lock.png");
            }
            if ((anchor & 1) != 0) {
                x -= lockIcon.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= lockIcon.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= lockIcon.getHeight() >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= lockIcon.getHeight();
            }
            if (lockIcon != null) {
                g.drawImage(lockIcon, x, y, 0);
            }
            return;
        } catch (Exception e) {
            // A failed load leaves the icon null, so the next call tries again.
            lockIcon = null;
            return;
        }
    }

    private static byte getMusicState(int channel) {
        if (channel == 0) {
            return (byte) MusicPlayer.getState();
        }
        return -1;
    }

    private static void startMusic(int channel) {
        if (channel == 0) {
            MusicPlayer.play();
        }
    }

    private static void stopJukebox() {
        MusicPlayer.stop();
    }

    private static void allocateBuffers() {
        // These sizes are fixed. pixelBuffer is one 240x24 band, and unitRecords takes 14 bytes per
        // actor. actorCapacity and extraCapacity must be set before this call.
        SpriteSheet.screenBuffer = new int[25600];
        // 512 bytes hold all progress; see saveData.
        saveData = new byte[512];
        fxBuffer = new int[2400];
        pixelBuffer = new int[5760];
        layerTiles = new byte[2][];
        layerMasks = new byte[2][];
        tileSheets = new SpriteSheet[2];
        sheetUsed = new int[52];
        // 600 records at 14 bytes give 8400 bytes.
        unitRecords = new byte[actorCapacity * 14];
        actorSlotMap = new byte[actorCapacity];
        objects = new Actor[actorCapacity];
        drawList = new Actor[actorCapacity];
        freeSlots = new int[actorCapacity];
        extraObjects = new Actor[extraCapacity];
        Actor.stateBuffer = new byte[32];
        textLines = new String[15];
        lineTypes = new int[15];
        SpriteSheet.paletteBuffer = new int[512];
        player = new Actor();
        objectCount = 0;
    }

    private static void releaseResources(boolean keepShared) {
        // Nulling every buffer lets the garbage collector free them.
        bufferImage = null;
        bufferGraphics = null;
        edgeShade = null;
        backgroundSheet = null;
        activeScreen = null;
        if (tileSheets != null) {
            for (int i = 0; i < tileSheets.length; i++) {
                tileSheets[i] = null;
            }
        }
        tileSheets = null;
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
        }
        objects = null;
        hudPortrait = null;
        followedActor = null;
        partner = null;
        if (layerTiles != null) {
            for (int i = 0; i < layerTiles.length; i++) {
                layerTiles[i] = null;
            }
        }
        layerTiles = null;
        unitRecords = null;
        dataBlock = null;
        if (Actor.actorPool != null) {
            for (int i = 0; i < Actor.actorPool.length; i++) {
                Actor.actorPool[i] = null;
            }
        }
        Actor.actorPool = null;
        if (scripts != null) {
            for (int i = 0; i < scripts.length; i++) {
                if (scripts[i] != null) {
                    for (int j = 0; j < scripts[i].length; j++) {
                        scripts[i][j] = null;
                    }
                }
                scripts[i] = null;
            }
        }
        scripts = null;
        skipBuffer = null;
        fxBuffer = null;
        freeSlots = null;
        SpriteSheet.paletteBuffer = null;
        tileUndoStack = null;
        sinTable = null;
        player = null;
        drawList = null;
        tileMap = null;
        layerMasks = null;
        bonusActor = null;
        Actor.actorData = null;
        actorSlotMap = null;
        centerActor = null;
        Actor.actorIndex = null;
        cursorActor = null;
        saveData = null;
        Actor.stateBuffer = null;
        sheetUsed = null;
        textLines = null;
        lineTypes = null;
        scriptOffsets = null;
        bossHudActor = null;
        dialogSprite = null;
        // When keepShared is true, fonts, sheets, title images, the screen buffer, sounds and strings
        // are kept. When it is false they are released too; destroyApp clears the instance.
        if (!keepShared) {
            font = null;
            bodyFont = null;
            pixelBuffer = null;
            spriteSheet = null;
            if (sheets != null) {
                for (int i = 0; i < sheets.length; i++) {
                    sheets[i] = null;
                }
            }
            sheets = null;
            titleImage = null;
            logoImage = null;
            SpriteSheet.screenBuffer = null;
            releaseSounds();
            for (int i = 0; i < 8; i++) {
                unloadStrings(i);
            }
        }
        fadeImage = null;
    }

    private static void goToExitState() {
        // The run loop ends on state 11.
        state = 11;
    }

    private static void handleInput() {
        // Screen 51 shows the title screen with the upsell text.
        drawTitleScreen();
        if (isHeld(131072)) {
            // Key -7 goes back to the remembered screen.
            if (pendingCommand != -1) {
                // Command 4 rebuilds the current screen by popping, re-entering and pushing it
                // again. It then resets the cursor and sets menuType to 6 on screen 14 and 5 elsewhere.
                if (pendingCommand == 4) {
                    popState();
                    setState(state);
                    pushState();
                    menuCursor = 0;
                    menuType = state == 14 ? 6 : 5;
                    return;
                }
                // Other commands go back through setState.
                setState(pendingCommand);
                return;
            }
        } else if (isHeld(327712)) {
            // Confirm opens the full-version address.
            pendingUrl = upsellUrlKey;
        }
    }

    private static void drawTitleScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (titleImage == null) {
            loadTitleImages(0);
        }
        graphics.drawImage(titleImage, 0, 0, 0);
        graphics.drawImage(logoImage, 120, 3, 17);
        // The title is dimmed with translucent black.
        fillBands(graphics, 0, 0, 240, 320, 0xB0000000);
        font.palette = 0;
        // Text table 7 supplies the upsell lines.
        font.drawText(graphics, getString(mapIndex[languageIndex], 8), 120, 100, 17);
        font.palette = 1;
        font.drawText(graphics, getString(mapIndex[languageIndex], 11), 120, 0xDC, 17);
        font.palette = 0;
        showSoftKeys(getString(mainTextTable[languageIndex], 18),
                getString(mapIndex[languageIndex], 6));
    }

    	protected final void keyPressed(int keyCode)
	{
		// New presses are recorded first.
		keysNew |= mapKeyCode(keyCode);

		// On screen 8 keys are dropped while the player is in state 177 or input is blocked
		if((state == 8 && player != null && player.state == 177) || (state == 8 && levelEndTimer >= 1))
		{
			// Clears every bit except 262144, so only a press of key -6 stays in keysNew.
			clearKeys(-262145);
			return;
		}

		// Held state takes the new keys.
		keysPressed |= keysNew;
		currentKey |= keysNew;
	}
	protected final void keyReleased(int keyCode)
	{
		// Releases are recorded and removed from held keys.
		keysReleased |= mapKeyCode(keyCode);
		// Held keys lose the released bits.
		currentKey &= ~keysReleased;
	}
	public static boolean isPressedThisFrame(int mask)
	{
		// True while any key in mask counts as down.
		if((keysPressed & mask) != 0)
			return true;
		else
			return false;
	}
	public static boolean isHeld(int mask)
	{
		// True only on the frame after the press.
		if((keysJustPressed & mask) != 0)
			return true;
		else
			return false;
	}
	public static boolean isJustReleased(int mask)
	{
		// True only on the frame after the release.
		if((keysJustReleased & mask) != 0)
			return true;
		else
			return false;
	}
	private static boolean anyHeld()
	{
		// True on any new press.
		if(keysJustPressed != 0)
			return true;
		else
			return false;
	}
	public static void clearInput()
	{
		// Every key mask and Actor's input are cleared.
		currentKey = 0;
		keysPressed = 0;
		keysJustPressed = 0;
		keysJustReleased = 0;
		keysNew = 0;
		keysReleased = 0;
		dirX = 0;
		// Actor input is reset too.
		Actor.resetInput();
	}
	public static void clearKeys(int mask)
	{
		// Only the bits in mask are cleared.
		currentKey &= ~mask;
		keysPressed &= ~mask;
		keysJustPressed &= ~mask;
		keysJustReleased &= ~mask;
		keysNew &= ~mask;
		keysReleased &= ~mask;
		dirX &= ~mask;
	}

	private static void renderMessageScreen()
	{
		// Shared by screens 6 (about), 20 and 24.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);

		// The about screen draws over the dimmed wallpaper if it is loaded.
		if(state == 6 && titleImage != null)
		{
			graphics.drawImage(titleImage, 0, 0, 0);
			fillBands(graphics, 0, 0, 240, 320, 0xB0000000);
		}

		// Text is clipped above the soft keys.
		graphics.setClip(0, 0, 240, 280);
		// The about text is shown only on screen 6.
		String str = "222";

		if(state == 6)
			str = getString(aboutTextTable[languageIndex], 0);

		// Screen 24 centres a fixed line instead of scrolling.
		if(state == 24)
		{
			bodyFont.drawString(graphics, str, 120, 160, Graphics.HCENTER|Graphics.VCENTER);
		}
		else
		{
			// scroll the text upwards and wrap once it has left the top
			bodyFont.drawString(graphics, str, 120, titleScrollY, Graphics.TOP|Graphics.HCENTER);
			titleScrollY--;
			// Once the text has left the top, it starts again at 280.
			if(bodyFont.getWrappedHeight(str, 240) + titleScrollY < -6)
				titleScrollY = 280;
		}

		graphics.setClip(0, 0, 240, 320);
		// Screen 24 has no back label and screen 6 no select label.
		showSoftKeys((state == 24) ? ("") : (getString(mainTextTable[languageIndex], 18)),(state == 6) ? ("") : (getString(mainTextTable[languageIndex], 17)));

		// Key -6 on screen 20 goes to loading.
		if(isHeld(262144) && state == 20)
		{
			setState(9);
			return;
		}
		// Confirm on screen 24 goes to screen 27.
		if(isHeld(327712) && state == 24)
		{
			setState(27);
			return;
		}
		// Select or up held skips the checks below.
		if(isPressedThisFrame(65568))
		{
			return;
		}
		if(isPressedThisFrame(16388))
		{
			return;
		}
		// Down held scrolls 5 pixels faster.
		if(isPressedThisFrame(33024))
		{
			titleScrollY = titleScrollY - 5;
			return;
		}
		// Key -7 goes back, except on screen 24.
		if(isHeld(131072) && state != 24)
		{
			popState();
		}
	}

	private static void loadSounds()
	{
		try
		{
			// 14 entries from "/16".
			if(soundData == null)
				soundData = new byte[14][];

			// Entries are read in order.
			openResource("/16");

			for(int index = 0;index < 14;index++)
				soundData[index] = readResource(index);

			closeResource();
		}

		catch(Exception ex)
		{

			ex.printStackTrace();
		}

		System.gc();
		// Players are made from the loaded data.
		createPlayers();
	}

	private static void createPlayers()
	{
		if(players == null)
			players = new Player[14];

		// Each entry gets a player by its header.
		for(int index = 0;index < soundData.length;index++)
		{
			try
			{
				// Missing or empty entries are skipped.
				if(soundData[index] == null ||soundData[index].length <= 0)
					continue;
				// The player type follows the data's header: "RIFF" gives WAV, "MThd" gives MIDI,
				// and any other header AMR.
				if(soundData[index][0] == 'R' && soundData[index][1] == 'I' && soundData[index][2] == 'F' && soundData[index][3] == 'F')
					players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),"audio/x-wav");
				else if(soundData[index][0] == 'M' && soundData[index][1] == 'T' && soundData[index][2] == 'h' && soundData[index][3] == 'd')
					players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),"audio/midi");
				else
					players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),"audio/amr");

				// Realized and prefetched ahead so playback starts quickly.
				players[index].realize();
				players[index].prefetch();
				// Raw data is dropped once the player holds it.
				soundData[index] = null;
				System.gc();
			}

			catch(Exception ex)
			{

				ex.printStackTrace();

			}

		}

	}

	private static void releaseSounds()
	{
		// Music stops first.
		stopMusic();
		if(players != null)
		{
			for(int index = 0;index < players.length;index++)
			{
				if(players[index] != null)
				{

					// Each player is freed and closed.
					players[index].deallocate();
					players[index].close();
					players[index] = null;

				}

			}

			players = null;
		}

		System.gc();
	}

	private static void playMusic(int track)
	{
		// Same as playMusicTrack.
		playMusicTrack(track);
	}

	private static void playMusicTrack(int track)
	{
		// Any pending track is dropped.
		pendingTrack = -1;
		// Tracks 0 to 3 only, and only with music enabled.
		if(musicEnabled && track >= 0 && track < 4 && players[track] != null)
		{

			// A track already playing is not restarted.
			if(track == currentTrack)
				return;
			// Another track still playing is stopped first, so only one plays.
			stopMusic();

			try
			{
				players[track].start();
			}

			catch(Exception ex)
			{
				ex.printStackTrace();

			}

			// Set even if start failed.
			currentTrack = track;
		}
	}

	private static void stopMusic()
	{
		// Stops and rewinds the current track.
		if(currentTrack >= 0)
		{

			try
			{
				players[currentTrack].stop();
				// Rewound for the next start.
				players[currentTrack].setMediaTime(0L);
				currentTrack = -1;
			}

			catch(Exception ex)
			{

				currentTrack = -1;
				ex.printStackTrace();
			}

		}

		// The pending track is cleared too.
		pendingTrack = -1;
	}

	public static void playEffect(int index)
	{
		playEffectTrack(index);
	}

	public static void playEffectTrack(int index)
	{
		// Effects are indices 4 to 13.
		if(effectsEnabled && index >= 4 && index < 14 && players[index] != null)
		{

			try
			{

				// The effect is already playing
				if(players[index].getState() == Player.STARTED)
				{
					return;
				}
			}

			catch(Exception ex)
			{
				return;

			}

			try
			{

				// Rewound so the effect plays from its start.
				players[index].setMediaTime(0L);
				players[index].start();

			}

			catch(Exception ex)
			{
				return;

			}

		}

	}

	public static boolean setTextPage(int page, int table, int first, int last)
	{
		// A first of -1 means no page.
		if(first == -1)
			return false;

		// The page number picks the layout in updateTextPage.
		textPage = page;

		// Pages 0, 4, 5 and 7 show one label and page 8 two; the rest show a run of lines.
		if(page == 0 || page == 4 || page == 5 || page == 7)
		{

			textLines[0] = getString(table, first);

		}

		else if(page == 8)
		{

			textLines[0] = getString(table, first);
			textLines[1] = getString(table, last);

		}

		else
		{

			if(last < first)
				last = first;

			// last below first shows one line.
			textLineCount = last - first + 1;

			// each line starts with a digit giving its layout type
			for(int line = 0;line < textLineCount;line++)
			{

				String text = getString(table, first + line);
				// Each line starts with a digit giving its layout type, e.g. "1Hi" becomes type 1
				// and "Hi". lineTypes and textLines need textLineCount slots.
				lineTypes[line] = text.charAt(0) - 48;
				textLines[line] = text.substring(1, text.length()).trim();

			}

			textLine = 0;
		}

		// animFrame2 is the first visible line and revealedChars the count of revealed characters.
		animFrame2 = 0;
		revealedChars = 1;
		// The camera target is reset.
		cameraTargetX = 0;
		cameraTargetY = 0;
		return true;
	}

	private static void resetSpriteState()
	{

		// Portrait sprite for dialog panels.
		dialogSprite = new Actor();
		dialogSprite.sprite = spriteSheet;
		dialogSprite.frame = 0;

		// 0xC0000000 is black at alpha 0xC0. drawPanel blends it with drawRGB, so fxBuffer
		// needs width * 10 ints (2400 for 240).
		for(int index = 0;index < fxBuffer.length;index++)
			fxBuffer[index] = 0xC0000000;

	}

	private static void drawPanel(int x, int y, int width, int height)
	{
		// Strips are 10 rows, so a height of 65 draws 7 strips, to 70.
		for(int offset = 0;offset < height;offset += 10)
			graphics.drawRGB(fxBuffer, 0, width, x, y + offset, width, 10, true);

		// Outer lines are cyan, inner lines blue.
		graphics.setColor(0x4DD3EA);
		graphics.drawLine(x, y - 2, x + width, y - 2);
		graphics.drawLine(x, y + height + 1, x + width, y + height + 1);

		// Side lines only when narrower than the screen.
		if(width < 240)
		{

			graphics.drawLine(x - 2, y, x - 2, y + height);
			graphics.drawLine(x + width + 1, y, x + width + 1, y + height);

		}

		graphics.setColor(0x3274C2);
		graphics.drawLine(x, y - 1, x + width, y - 1);
		graphics.drawLine(x, y + height, x + width, y + height);

		if(width < 240)
		{

			graphics.drawLine(x - 1, y, x - 1, y + height);
			graphics.drawLine(x + width, y, x + width, y + height);

		}

	}

	private static void updateTextPage()
	{
		// Draws the game underneath, then the page for textPage: 0, 4 and 5 single boxes, 1 to 3
		// dialog, 8 stage intro.
		graphics.setClip(0, 0, 240, 320);
		// The frozen game frame stays visible under the text.
		paintGame();
		int panelY = 0;

		switch(textPage)
		{

			case 0:
			case 4:
			case 5:
			{
				int textY;

				// Page 0 sits low; pages 4 and 5 sit high.
				if(textPage != 4 && textPage != 5)
					textY = 240;
				else
					textY = 60;

				int h;

				// Box height is at least 60.
				if((h = bodyFont.getWrappedHeight(textLines[0], 240) + 4) < 60)
					h = 60;

				// The box stays above y 317; text 80 high gives h 84 and textY 233.
				if(textY + h > 317)
					textY = 317 - h;

				if(textPage != 4 && textPage != 5)
				{
					drawPanel(0, textY, 240, h);
				}
				else
				{
					drawPanel(0, textY, 240, 240);
				}

				if(textPage != 4 && textPage != 5)
					bodyFont.drawWrapped(graphics, textLines[0], 120, textY + h / 2, 230, Graphics.HCENTER|Graphics.VCENTER);
				else
					bodyFont.drawWrapped(graphics, textLines[0], 120, textY + 120, 230, Graphics.HCENTER|Graphics.VCENTER);

				// Confirm closes the box.
				if(!isHeld(65568) && !isPressedThisFrame(storyPage))
					break;

				// Page 5 goes to results; others return to play.
				if(textPage == 5)
				{
					setState(15);
					return;
				}

				setState(8);
				return;
			}
			case 1:
			case 2:
			case 3:
			{
				graphics.setClip(0, 0, 240, 320);

				// Line type 1 puts the panel low with portrait 8; 2 and 3 put it high with
				// portraits 9 and 2.
				if(lineTypes[textLine] == 1)
				{

					panelY = 198;
					dialogSprite.setAnimation(8);

				}

				else if(lineTypes[textLine] == 2)
				{

					panelY = 10;
					dialogSprite.setAnimation(9);

				}

				else if(lineTypes[textLine] == 3)
				{

					panelY = 10;
					dialogSprite.setAnimation(2);
				}

				drawPanel(0, panelY, 240, 80);
				dialogSprite.posY = panelY + 0;
				dialogSprite.draw(0, 0);

				// The more mark shows while scrolling past the first page.
				if(scrolling && animFrame2 > 0)
					bodyFont.moreMark = 1;
				else
					bodyFont.moreMark = 0;

				bodyFont.lineSpacing = 4;
				// Five lines per page at 185 pixels wide, revealed up to revealedChars.
				bodyFont.drawPage(graphics, textLines[textLine], 50, panelY + 4, 185, animFrame2, 5, revealedChars, 20);
				bodyFont.lineSpacing = 3;

				showSoftKeysFramed(getString(mainTextTable[languageIndex], 20), getString(mainTextTable[languageIndex], 17), false);

				// Confirm first reveals the page, then turns it.
				if(isHeld(327712))
				{
					int turnPage = 0;
					boolean fullyScrolled = false;
					int pageChars = bodyFont.pageLength(textLines[textLine], 185, animFrame2, 5);

					// first show the whole page, then turn to the next one
					if(revealedChars < pageChars)
					{
						// The whole page shows at once.
						revealedChars = pageChars;
					}
					else
					{
						// A shown page turns on the next press.
						turnPage = 1;
						scrolling = bodyFont.hasMore;
					}
					if(turnPage != 0)
					{
						animFrame2 = animFrame2 + 5;
						int totalLines;

						// A line of 12 wrapped lines has 3 pages; after the third turn, animFrame2
						// 15 gives 3 > 2 and the line ends.
						if((totalLines = bodyFont.lineCount(textLines[textLine], 185)) <= 5 || animFrame2 / 5 > (totalLines + 5 - 1) / 5 - 1)
							fullyScrolled = true;
					}
					if(fullyScrolled)
					{
						// The next dialog line starts.
						if(textLine < textLineCount)
							textLine++;

						animFrame2 = 0;
						revealedChars = 1;
					}
				}
				else if(isHeld(131072))
				{
					// Key -7 skips every line.
					textLine = textLineCount;
					scrolling = false;
				}
				else if(revealedChars < bodyFont.pageLength(textLines[textLine], 185, animFrame2, 5))
					revealedChars += 3;

				// After the last line: page 1 after the last level returns to the menu, page 3
				// shows results, and others resume play.
				if(textLine == textLineCount)
				{
					if(textPage == 1)
					{
						// Page 1 at stage 9 ends the game.
						if(stage == 9)
						{
							stage = 0;
							resetGame();
							setState(2);
							return;
						}

						setState(8);
						return;
					}

					if(textPage == 3)
					{
						setState(15);
						return;
					}

					setState(8);
				}

				break;
			}
			case 8:

				// Page 8 is the stage intro.
				drawStageIntro();
				return;

			default:
				break;
		}
	}

	private static void drawDialog(int messageIndex)
	{
		// Messages come from table 3.
		String text = getString(messageTextTable[languageIndex], messageIndex);
		// Height from wrapped lines at 200 pixels, plus 10.
		int messageHeight = bodyFont.lineCount(text, 200) * bodyFont.lineHeight() + 10;
		// The box sits at the screen bottom.
		fillBands(graphics, 0, 320 - messageHeight, 240, messageHeight, 0x80000000);
		bodyFont.moreMark = 0;
		bodyFont.drawWrapped(graphics, text, 120, 320 - messageHeight / 2, 200, Graphics.HCENTER|Graphics.VCENTER);
		graphics.setColor(0x3274C2);
		graphics.fillRect(0, 320 - messageHeight - 2, 240, 1);
		graphics.setColor(0x4DD3EA);
		graphics.fillRect(0, 320 - messageHeight - 1, 240, 1);
	}

	private static int readDecoderByte()
	{
		// Past the end, 0xFF is returned.
		if(decoderInputPos == decoderInputLen)
			return 0xFF;
		else
			return compressedData[decoderInputPos++] & 0xFF;
	}

	private static void initDecoderInput(byte[] input, int inputLength)
	{
		// Code reads the first 5 bytes; range starts at the full 32 bits.
		compressedData = input;
		decoderInputLen = inputLength;
		decoderInputPos = 0;
		decoderCode = 0L;
		decoderRange = 0xFFFFFFFFL;

		// The first byte is shifted out of the 32-bit code.
		for(int index = 0;index < 5;index++)
			decoderCode = decoderCode << 8 | readDecoderByte();

	}

	// adaptive range decoder: decodes one bit with probability slot probIndex
	private static int decodeBit(int probIndex)
	{
		// Probabilities are 11-bit, with 2048 as certainty.
		long bound = (decoderRange >> 11) * probTable[probIndex];

		// Bit 0 when the code is below bound; its probability rises by 1/32 of the gap to 2048, so
		// 1024 becomes 1056.
		if(decoderCode < bound)
		{

			decoderRange = bound;
			probTable[probIndex] += (2048 - probTable[probIndex]) >> 5;

			// Normalize once range drops below 2 to the 24th.
			if(decoderRange < 16777216L)
			{
				decoderCode = decoderCode << 8 | readDecoderByte();
				decoderRange <<= 8;
			}

			return 0;
		}

		else
		{
			// Bit 1 lowers the probability by 1/32.
			decoderRange -= bound;
			decoderCode -= bound;
			probTable[probIndex] -= probTable[probIndex] >> 5;

			if(decoderRange < 16777216L)
			{
				decoderCode = decoderCode << 8 | readDecoderByte();
				decoderRange <<= 8;
			}

			return 1;
		}

	}
	private static int decodeLiteral(int probBase, byte value)
	{
		// Decodes a byte matched against the byte rep0 back.
		int symbol = 1;

		do
		{

			// While bits agree with that byte, the matched probability sets are used.
			int matchBit = value >> 7 & 1;
			value = (byte)(value << 1);
			int bit = decodeBit(probBase + ((1 + matchBit) << 8) + symbol);
			symbol = symbol << 1 | bit;

			// After the first mismatch, the plain set decodes the rest.
			if(matchBit != bit)
			{

				while(symbol < 256)
					symbol = symbol << 1 | decodeBit(probBase + symbol);

				return symbol;
			}

		}

		while(symbol < 256);

		return symbol;
	}

	private static int decodeBitTree(int probBase)
	{
		// Eight bits, most significant first, giving 256 to 511; callers mask to a byte.
		int i1 = 1;

		while((i1 = i1 << 1 | decodeBit(probBase + i1)) < 256)
			;

		return i1;
	}
	private static int decodeDirectBits(int probBase, int bitCount)
	{
		// A bit tree of bitCount bits.
		int symbol = 1;

		for(int i = bitCount;i > 0;i--)
			symbol = (symbol << 1) + decodeBit(probBase + symbol);

		// Returns 0 to 2^bitCount - 1.
		return symbol - (1 << bitCount);
	}
	private static int decodeDistance(int probBase, int posState)
	{
		// Decodes a length: 0 to 7 and 8 to 15 per posState, or 16 to 271.
		if(decodeBit(probBase + 0) == 0)
			return decodeDirectBits(probBase + 2 + (posState << 3), 3);

		else if(decodeBit(probBase + 1) == 0)
			return 8 + decodeDirectBits(probBase + 130 + (posState << 3), 3);

		else
			return 16 + decodeDirectBits(probBase + 258, 8);

	}

	private static int decodeReverseBits(int probBase, int bitCount)
	{
		int m = 1;
		int symbol = 0;

		// Bits come least significant first.
		for(int index = 0;index < bitCount;index++)
		{

			int bit = decodeBit(probBase + m);
			m = (m << 1) + bit;
			symbol |= bit << index;

		}

		return symbol;
	}
	private static int decodeDirect(int bitCount)
	{
		// Bits without probabilities, each half the range.
		long range = decoderRange;
		long code = decoderCode;
		int symbol = 0;

		for(int index = bitCount;index > 0;index--)
		{

			range >>= 1;
			symbol <<= 1;

			// A code above the half gives 1.
			if(code >= range)
			{

				code -= range;
				symbol |= 1;
			}

			if(range < 16777216L)
			{
				range <<= 8;
				code = code << 8 | readDecoderByte();
			}

		}

		decoderRange = range;
		decoderCode = code;
		return symbol;
	}

	// LZMA-style decoder: unpacks input into decodeWindow until outputLength bytes are written
	private static void decompress(int bufferSize, int lc, int lp, int pb, byte[] input, int outputLength)
	{
		// Layout from 0: match flags, rep flags at 192 to 240, slots at 432, special distances at
		// 688, align at 802, lengths at 818 and 1332, literals from 1846.
		int literalCount = 1846 + (768 << lc + lp);
		short[] probs = probTable;
		int nextState = 0;
		int afterMatch = 0;
		int prevByte = 0;
		int posState;
		int rep;

		int rep0 = rep = 1;
		int rep1 = rep0;
		int rep2 = rep1;
		int rep3 = rep2;

		int outPos = 0;
		// Masks for posState and literal position.
		int posMask = (1 << pb) - 1;
		int prevByteMask = (1 << lp) - 1;

		// unpackResource passes exactly twice the slot count, so this check passes.
		if(bufferSize < literalCount * 2)
			return;

		// Every probability starts at half.
		for(int index = 0;index < literalCount;index++)
			probs[index] = 1024;

		// The first 5 input bytes prime the code.
		initDecoderInput(input, input.length);

		while(outPos < outputLength)
		{

			posState = outPos & posMask;

			// A 0 bit here means a literal.
			if(decodeBit(0 + (nextState << 4) + posState) == 0)
			{

				// Literal context from output position and the previous byte's top lc bits.
				int base = 1846 + 768 * (((outPos & prevByteMask) << lc) + ((prevByte & 255) >> (8 - lc)));

				// State steps back toward the literal states.
				if(nextState < 4)
					nextState = 0;

				else if(nextState < 10)
					nextState -= 3;

				else
					nextState -= 6;

				// The first literal after a match uses the byte rep0 back.
				if(afterMatch != 0)
				{

					prevByte = decodeLiteral(base, decodeWindow[outPos - rep0]) & 255;
					afterMatch = 0;
				}

				else
					prevByte = decodeBitTree(base) & 255;

				// One literal byte is written.
				decodeWindow[outPos++] = (byte) prevByte;
			}

			else
			{

				afterMatch = 1;
				int len;

				// Bit 1 means a repeat of a recent distance.
				if(decodeBit(192 + nextState) == 1)
				{

					if(decodeBit(204 + nextState) == 0)
					{

						// Short repeat: one byte from rep0.
						if(decodeBit(240 + (nextState << 4) + posState) == 0)
						{

							if(nextState < 7)
								nextState = 9;

							else
								nextState = 11;

							// Single byte copy.
							prevByte = decodeWindow[outPos - rep0] & 255;
							decodeWindow[outPos++] = (byte)prevByte;
							continue;
						}
					}

					else
					{

						// Picks rep1, rep2 or rep3 and rotates the list.
						if(decodeBit(216 + nextState) == 0)
							rep = rep1;

						else
						{

							if(decodeBit(228 + nextState) == 0)
								rep = rep2;

							else
							{
								rep = rep3;
								rep3 = rep2;
							}

							rep2 = rep1;
						}

						rep1 = rep0;
						rep0 = rep;
					}

					// Repeat lengths use the table at 1332.
					len = decodeDistance(1332, posState);
					nextState = (nextState < 7) ? 8 : 11;
				}

				else
				{

					// New match: older distances shift down.
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					nextState = nextState < 7 ? 7 : 10;
					len = decodeDistance(818, posState);
					// Distance slot from the length state.
					rep = decodeDirectBits(432 + ((len < 4 ? len : 3) << 6), 6);

					// Slots 4 and up add extra bits.
					if(rep >= 4)
					{

						// Slot 9 gives 3 extra bits on a base of 24.
						int footerBits = (rep >> 1) - 1;
						int footerBase = (2 | rep & 1) << footerBits;

						// Slots below 14 use the special table.
						if(rep < 14)
							rep0 = footerBase + decodeReverseBits(688 + footerBase - rep - 1, footerBits);

						else
						{
							// Larger slots use direct bits plus 4 align bits.
							footerBase = footerBase + (decodeDirect(footerBits - 4) << 4);
							rep0 = footerBase + decodeReverseBits(802, 4);
						}

					}

					else
						rep0 = rep;

					// Distances are stored minus one.
					rep0++;
				}

				// Minimum match length is 2.
				len += 2;

				// Copies byte by byte, so overlapping matches repeat.
				do
				{
					prevByte = decodeWindow[outPos - rep0] & 255;
					decodeWindow[outPos++] = (byte) prevByte;
				}

				while(--len > 0 && outPos < outputLength);

			}

		}

	}

    /** Buffers, then saveData as the record store last kept it. */
    private static void initialize() {
        // Buffers come before saveData is filled.
        allocateBuffers();
        byte[] kept = readRecord(1);
        if (kept != null) {
            // Only as many bytes as fit are copied.
            System.arraycopy(kept, 0, saveData, 0, Math.min(kept.length, saveData.length));
        }
    }

    /** Byte index of the demo record: byte 0 is the count of plays left, 3 on a new phone. */
    private static byte readSaveState(int index) {
        byte[] demo = readRecord(2);
        // Missing record gives 3.
        return demo == null ? 3 : demo[index];
    }

    /** Record 1 of the store holds saveData, record 2 the demo record. */
    static byte[] readRecord(int id) {
        try {
            // Opened, read and closed each call.
            RecordStore store = RecordStore.openRecordStore("POPZ", true);
            // A missing record id gives null.
            byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("POPZ", true);
            // Empty records pad the store until id exists.
            while (store.getNumRecords() < id) {
                store.addRecord(null, 0, 0);
            }
            // Failures are ignored.
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** pendingUrl names the application property that holds the address. */
    private static void openPendingUrl() throws Exception {
        // The address comes from the application property named by pendingUrl.
        GloftPOPZ.instance.platformRequest(GloftPOPZ.instance.getAppProperty(pendingUrl));
    }

    private static Actor findScriptActor(int key) {
        // Scripted actors are found by their key.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].scriptKey == key) {
                return objects[i];
            }
        }
        return null;
    }

    /** Without a checkpoint the level's kills, items and play time start from 0. */
    private static void resetLevelState() {
        // Clears kills, time and items.
        levelStats[0] = 0;
        levelStats[2] = 0;
        levelStats[3] = 0;
    }
}
