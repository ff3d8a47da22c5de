package POPZ;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game state is static, so every instance of this canvas shares it; the same object
 * paints frames and runs the game loop thread.
 */
final class GameCanvas extends Canvas implements Runnable {
    public static String resourcePath = "/POPZ";
    public static int languageIndex = -1;
    static SpriteSheet font;
    static SpriteSheet bodyFont;
    static SpriteSheet spriteSheet = null;
    static SpriteSheet activeScreen = null;
    private static SpriteSheet[] auxSheets;
    public static SpriteSheet[] sheets;
    private static Image titleImage;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static Random random;
    private static Graphics graphics;
    static int redrawFrames = 2;
    public static int totalFrames = 0;
    public static int state;
    public static int previousState;
    public static int stateFrames;
    public static long timestamp;
    public static long frameDelay;
    public static boolean paused;
    static final int[] langIndex = {0};
    static final int[] menuIdsB = {1};
    static final int[] levelCounts = {2};
    static final int[] modeCounts = {3};
    static final int[] fourIndexes = {4};
    static final int[] mapIndex;
    static final String[] extraResourceNames;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int scrollStepX;
    public static int scrollStepY;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    public static int scrollTimer;
    public static int scrollDir;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static boolean scrollLocked;
    public static int[] keyMaskTable;
    public static int globalTimer;
    public static int lives;
    public static int actionMask;
    public static boolean cameraFrozen;
    public static Actor activeData;
    public static int pauseTicks;
    public static Actor activeZone;
    static int[] cellFlags;
    static int currentMapIndex;
    static int pausedTicks;
    static boolean redrawNeeded;
    private static boolean drawDisabled;
    private static Image fadeImage;
    private static SpriteSheet activeSheet;
    private static int menuIndex;
    static int gameMode;
    static final int[] stageTypes;
    public static int stage;
    public static int stageSection;
    public static boolean timerStopped;
    static Image backgroundImage;
    static Graphics bufferGraphics;
    public static boolean refreshNeeded;
    public static byte lastInput;
    public static boolean bossActive;
    public static boolean vibrationOn;
    public static int idleTimer;
    public static int dialogState;
    private static Image edgeShade;
    public static Actor[] backSprites;
    public static int groundX;
    public static int groundY;
    public static int[] levelStats;
    private static final int[] baseScores;
    private static final int[] scorePerUnit;
    private static final int[] timeBonusLow;
    private static final int[] timeBonusMid;
    private static final int[] timeBonusHigh;
    static int ammoCount;
    static int animFrame;
    static int animTick;
    static int loadingTimer;
    public static int menuScrollTop;
    private static int menuType;
    public static int menuCursor;
    private static int[][] levelData;
    private static int[] menuItemFlags;
    private static int[] savedSceneStack;
    private static int[] savedSubSceneStack;
    private static int[] savedScriptStack;
    private static int stackDepth;
    static int pendingSlot;
    static boolean introSkipped;
    static final int[] itemTimes;
    public static int scrollPosition;
    public static int currentScroll;
    public static Actor boss;
    public static Actor centerActor;
    public static Actor cursorActor;
    public static Actor bossHudActor;
    public static byte keyState;
    public static int barAnimLeft;
    public static int barAnimAmount;
    public static int cursorX;
    public static int cursorY;
    public static int flashCount;
    public static Actor bonusActor;
    public static int bonusPhase;
    public static Actor bossBarActor;
    public static Actor bossIconActor;
    public static int bossBarHeight;
    public static int bossTimer;
    static byte[] assetBuffer;
    static byte[] keyBuffer;
    private static int[][] resetData;
    public static Actor player;
    public static Actor doorUnit;
    public static Actor flagUnit;
    public static Actor exitUnit;
    public static int actorCapacity;
    public static Actor[] objects;
    public static int objectCount;
    public static int activeEnemies;
    public static Actor[] items;
    public static int itemTotal;
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int bonusPoints;
    public static Actor[] extraObjects;
    public static int extraCount;
    public static byte[] frameData;
    public static byte[] actorSlotMap;
    public static Actor[] effects;
    private static byte[] dataBlock;
    private static byte sheetKind;
    static SpriteSheet backgroundSheet;
    private static String[] resourceNames2;
    private static int[] tempBuffer;
    public static int hitX;
    public static int hitY;
    private static int mapWidth;
    private static int mapHeight;
    public static int screenWidth;
    private static int levelHeight;
    private static byte[][] chunks;
    private static byte[][] layerMasks;
    private static byte[] gfxData;
    private static int blinkTimer;
    static int[] sinTable;
    private static String[][] localizedText;
    static String language;
    static int animFrame3;
    static int ambientCounter;
    static int bonusTimer;
    private static String currentResource;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short chunkTableSize;
    private static short[] chunkStarts;
    private static int currentChunk;
    private static byte[] decodedBuffer;
    public static boolean soundEnabled;
    public static byte[][][] scripts;
    public static short[] scriptIds;
    public static short[] scriptTimers;
    public static int[][] scriptOffsets;
    public static boolean scriptsHalted;
    public static boolean resetRequested;
    public static int activeScript;
    public static int pageCount;
    static final int[] paramSizes;
    static byte[] saveData;
    static int keyHistory;
    static int keysNew;
    static int dirX;
    static int currentKey;
    static int keysPressed;
    static int repeatCount;
    static int keysJustReleased;
    static int frameIndex;
    static int holdCount;
    static int[] keyWindow;
    static final int[][] patterns;
    private static int titleScrollY;
    public static byte[][] soundData;
    public static Player[] players;
    public static boolean effectsEnabled;
    public static boolean musicEnabled;
    public static int currentTrack;
    public static int pendingTrack;
    private static Actor dialogSprite;
    public static int textPage;
    public static int textLine;
    public static int textLineCount;
    public static String[] menuLabels;
    public static int[] lineTypes;
    private static int[] fxBuffer;
    static int animFrame2;
    static int soundC;
    static int storyPage;
    public static boolean scrolling;
    static byte[] compressedData;
    static int decoderInputLen;
    static long decoderRange;
    static long decoderCode;
    static byte[] decodeWindow;
    static int decoderInputPos;
    private static short[] dictionary;
    public static boolean shakeActive;
    public static int shakeOffset;
    public static int lastPlayedId;
    static int[] pixelBuffer;
    static int[] cooldowns;
    static int[] colCache;
    public static int pendingCommand;
    public static Image lockIcon;
    public static String upsellUrlKey;
    public static String pendingUrl;
    public static int timeLimit;
    public static int timeLeft;
    public static long lastTickTime;
    public static byte saveState;

    static {
        (new int[1])[0] = 5;
        (new int[1])[0] = 6;
        mapIndex = new int[]{7};
        extraResourceNames = new String[]{"/17"};
        (new int[1])[0] = 94;
        // cameraX is stored shifted left by 8 bits (see resetCamera), so camera values are in
        // units of 1/256.
        cameraY = -2048;
        keyMaskTable = new int[4];
        globalTimer = 1;
        lives = 2;
        actionMask = 4;
        cameraFrozen = false;
        cellFlags = new int[500];
        currentMapIndex = -1;
        menuIndex = 0;
        gameMode = 0;
        // Indexed by stage; a value of 4 makes resetCamera clamp actors to a fixed band.
        stageTypes = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
        bufferGraphics = null;
        groundX = 36;
        groundY = 24;
        levelStats = new int[5];
        baseScores = new int[]{200, 300, 500};
        scorePerUnit = new int[]{50, 100, 150};
        timeBonusLow = new int[]{150, 200, 300};
        timeBonusMid = new int[]{100, 150, 200};
        timeBonusHigh = new int[]{50, 100, 150};
        ammoCount = -1;
        animFrame = 0;
        animTick = 0;
        loadingTimer = 0;
        menuScrollTop = 0;
        menuType = 0;
        levelData = new int[][]{{1, 2, 3, 34, 5, 4, 6, 7, 8}, {1, 12, 13, 4, 6, 0, 8}, {10}, new int[0], {29, 30, 31},
                {24, 87}, {24, 87}, {46, 47}, {35, 36}};
        menuItemFlags = new int[]{0, -1, 3, 0, 79, 4, 4, 6, 34};
        savedSceneStack = new int[8];
        savedSubSceneStack = new int[8];
        savedScriptStack = new int[8];
        // -1 marks the saved scene, sub-scene and script stacks as empty; each holds at most 8
        // entries.
        stackDepth = -1;
        pendingSlot = 0;
        introSkipped = true;
        itemTimes = new int[]{210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
        keyState = 52;
        assetBuffer = new byte[]{2, 3, -1, 2, 3, -1, -1, -1, -1, 2, 3, -1, 0, 1, -1, -1, -1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1};
        keyBuffer = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0};
        actorCapacity = 600;
        freeSlotCount = 0;
        bonusPoints = 10;
        resourceNames2 = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
        hitX = 0;
        hitY = 0;
        localizedText = new String[8][];
        animFrame3 = 0;
        ambientCounter = 1;
        bonusTimer = 2;
        soundEnabled = false;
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

    /**
     * initialize runs first; languageIndex and timeLeft are assigned afterwards, so these values
     * win over anything initialize sets.
     */
    GameCanvas() {
        setFullScreenMode(true);
        initialize();
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        previousState = -1;
        stateFrames = 0;
        totalFrames = 0;
        saveState = readSaveState(0);
        languageIndex = 0;
        timeLeft = timeLimit;
    }

    /**
     * A repeated call while already paused returns early, so it cannot overwrite the remembered
     * track with -1.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        // Kept at -1 while stopSound runs and set only afterwards, so no track is pending during
        // the stop.
        pendingTrack = -1;
        // remember the track only if it is still playing
        int track = currentTrack;
        // 400 is Player.STARTED; a track that is stopped or closed is not remembered, so nothing
        // resumes on return.
        if (currentTrack != -1 && players[currentTrack].getState() != 400) {
            track = -1;
        }
        stopSound();
        pendingTrack = track;
    }

    /**
     * Acts only after hideNotify has paused the game.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        // Loading, load/unload steps, transition and the sound prompt keep their frame counters;
        // every other state restarts its own from 0.
        if (state != 80 && state != 81 && state != 9 && state != 15 && state != 26) {
            stateFrames = 0;
        }
        // returning to the game opens the pause menu
        if (state == 8 && (!isScriptRunning() || !timerStopped) && redrawFrames == 0 && idleTimer != 1 && dialogState < 1) {
            menuCursor = 0;
            int track = pendingTrack;
            // setState(14) stops sound; the remembered track is saved around it so leaving the
            // pause menu can resume it.
            setState(14);
            pendingTrack = track;
        }
        // In the pause menu the track stays pending until the menu is left (see setState).
        if (state == 14) {
            menuCursor = 1;
        } else if (pendingTrack != -1 && (state == 8 && (isScriptRunning() && timerStopped || redrawFrames > 0) || state == 21)) {
            playSound(pendingTrack);
            pendingTrack = -1;
        }
        timestamp = System.currentTimeMillis();
        paused = false;
        // Track 0 resumes through playMusic, the same call the main menu uses, not playSound.
        if (pendingTrack == 0) {
            playMusic(0);
            pendingTrack = -1;
        }
        resetInput();
    }

    public final void sizeChanged(int w, int h) {}

    /**
     * stateFrames is incremented before dispatch, so the first paint after setState sees 1. Any
     * exception ends the frame silently; graphics is then left set and updateKeys is skipped for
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
                    paintSplash();
                    break;
                case 2:
                    paintMainMenu();
                    break;
                case 4:
                    paintOptions();
                    break;
                case 5:
                    paintHelp();
                    break;
                case 6:
                case 20:
                    paintTextScreen();
                    break;
                case 8:
                    // While redrawFrames is above 0 the game screen discards input each frame and
                    // counts down; it starts at 2.
                    if (redrawFrames > 0) {
                        resetInput();
                    }
                    paintGame();
                    if (redrawFrames > 0) {
                        redrawFrames--;
                    }
                    break;
                case 9:
                    paintLoading();
                    break;
                case 12:
                case 13:
                    paintMessage();
                    break;
                case 14:
                    paintPauseMenu();
                    break;
                case 15:
                    paintTransition();
                    break;
                case 17:
                    paintCutscene();
                    paintSubtitles();
                    break;
                case 18:
                    paintHighScores();
                    break;
                case 21:
                    paintStory();
                    break;
                case 23:
                    paintCredits();
                    break;
                case 24:
                    paintTextScreen();
                    break;
                case 26:
                    paintSoundPrompt();
                    break;
                case 27:
                    paintSaveScreen();
                    break;
                case 50:
                    paintDemoEnd();
                    break;
                case 51:
                    paintUpsell();
                    paintUpsellButtons();
                    break;
                case 80:
                    paintLoadStep();
                    break;
                case 81:
                    paintUnloadStep();
                    break;
                default:
                    break;
            }
            paintOverlay();
            paintSoftKeys();
            // Helpers such as setClip use this static field, so they work only during paint.
            graphics = null;
            updateKeys();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing while cursorX is positive.
     */
    private static void playStageMusic() {
        if (cursorX > 0) {
            return;
        }
        switch (stage) {
            case 0:
            case 3:
            case 4:
            case 6:
                playSound(1);
                return;
            default:
                playSound(1);
                return;
        }
    }

    /**
     * Checks below compare against the old state; state and previousState are updated only at the
     * end, and stateFrames restarts at 0.
     */
    public static void setState(int newState) {
        if (newState == 21) {
            storyPage = 0;
        }
        if (newState == 9) {
            // The loading screen starts with a 96-frame timer and silence.
            loadingTimer = 96;
            stopSound();
        } else if (newState != 12 && newState != 13) {
            if (newState == 15) {
                stopSound();
            } else if (newState != 8 && newState != 21 || state != 9) {
                if (newState == 8 && previousState == 17) {
                    newState = 17;
                }
            } else {
                playStageMusic();
            }
        } else {
            stopSound();
        }
        if (newState == 6 || newState == 20) {
            titleScrollY = 280;
        }
        // The edits are written back into localizedText, so they persist. The placeholder is gone
        // after the first replacement, and the "Demo" check stops a second insertion on later
        // entries. The 5 skips the length of "X.X.X".
        if (newState == 6) {
            // put the MIDlet version into the placeholder and mark the title as a demo
            String text = getText(menuIdsB[languageIndex], 0);
            String appVersion = ((MIDlet) GloftPOPZ.instance).getAppProperty("MIDlet-Version");
            int versionPos;
            if ((versionPos = text.indexOf("X.X.X")) != -1) {
                localizedText[menuIdsB[languageIndex]][0] = new StringBuffer().append(text.substring(0, versionPos)).append(" ").append(appVersion)
                        .append(text.substring(versionPos + 5)).toString();
            }
            int titlePos;
            if ((titlePos = localizedText[menuIdsB[languageIndex]][0].indexOf("Prince of Persia")) != -1
                    && localizedText[menuIdsB[languageIndex]][0].indexOf("Demo") == -1) {
                localizedText[menuIdsB[languageIndex]][0] = new StringBuffer().append(localizedText[menuIdsB[languageIndex]][0].substring(0, titlePos)).append(" Demo ")
                        .append(localizedText[menuIdsB[languageIndex]][0].substring(titlePos)).toString();
            }
        }
        if (newState == 2) {
            // Byte 3 of saveData picks an offset from 9; a value there from 1 to 8 selects
            // menuType 3, anything else 0.
            if (readByte(saveData, 9 + readByte(saveData, 3)) != 0 && readByte(saveData, 9 + readByte(saveData, 3)) < 9) {
                menuType = 3;
            } else {
                menuType = 0;
            }
            menuCursor = 0;
            // Menu music restarts only when coming from a state outside this group of menu-related
            // screens.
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
                    stopSound();
                    playMusic(0);
                    break;
            }
        }
        if (newState == 14) {
            stopSound();
        }
        if (newState == 14) {
            menuType = 1;
        }
        if (newState == 9) {
            releaseMenuImages();
            logoImage = null;
            titleImage = null;
        }
        // Reset on every change; only states 21, 13, 12, 17 and 16 set it.
        refreshNeeded = false;
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16) {
            refreshNeeded = true;
        }
        // Leaving the pause menu for the game or story resumes the track remembered when the pause
        // began.
        if ((newState == 8 || newState == 21) && pendingTrack >= 0 && state == 14) {
            playSound(pendingTrack);
            pendingTrack = -1;
        }
        // Uses the old state: leaving the story while its page is still animating keeps the
        // current input.
        if (state != 21 || !isPageAnimating(storyPage)) {
            resetInput();
        }
        stateFrames = 0;
        previousState = state;
        state = newState;
    }

    public final void run() {
        setFullScreenMode(true);
        // State 11 ends the loop. While paused the loop only sleeps 50 ms at a time and requests
        // no repaints.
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
            // Opening a pending URL always ends the application by forcing state 11.
            if (pendingUrl != null) {
                try {
                    openPendingUrl();
                    Thread.sleep(250L);
                } catch (Exception e) {}
                pendingUrl = null;
                state = 11;
                state = 11;
            }
            // keep a frame at about 66 ms
            frameDelay = System.currentTimeMillis() - timestamp;
            frameDelay = 66L - frameDelay;
            if (frameDelay < 0L || frameDelay > 66L) {
                frameDelay = 10L;
            }
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {}
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
            long now = System.currentTimeMillis();
            // Adds the frame's milliseconds to levelStats[2] only in game state with the timer
            // running. Gaps of 1 s or more, or a clock that went backwards, are dropped so a long
            // stall adds nothing.
            if (state == 8 && !timerStopped && now > timestamp && now - timestamp < 1000L) {
                levelStats[2] = (int) (levelStats[2] + (now - timestamp));
            }
        }
        // Runs before destroyApp so shutdown happens while the MIDlet still exists.
        shutdown(false);
        GloftPOPZ.instance.destroyApp(true);
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Only stage type 4 sets the clamp: a band 240 pixels wide centered on the screen, rows 210 to
     * 300. Other types leave the clamp fields as they were.
     */
    private static void resetCamera() {
        if (stageTypes[stage] == 4) {
            Actor.clampEnabled = true;
            Actor.clampLeft = screenWidth / 2 - 120;
            Actor.clampRight = screenWidth / 2 + 120;
            Actor.clampTop = 210;
            Actor.clampBottom = 300;
            // Converts to 1/256 units; for example, posX 100 gives 25600.
            cameraX = player.posX << 8;
        }
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        scrollStepY = 0;
        scrollStepX = 0;
        scrollOffsetY = 0;
        scrollOffsetX = 0;
        scrollLocked = false;
        scrollTimer = 0;
        // Runs after every scroll field is zeroed, so the scroll mode starts from a stopped,
        // unlocked camera.
        setScrollMode(lives);
    }
}
