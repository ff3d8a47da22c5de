package POPZ;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.MusicPlayer;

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
    private static Graphics graphics;
    public static int screenState;
    public static long frameDelay;
    public static boolean paused;
    static final int[] langIndex = {0};
    static final int[] mapIndex;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int scrollSpeed;
    public static int targetY;
    public static Actor activeData;
    public static Actor activeZone;
    static int[] cellFlags;
    private static Image fadeImage;
    static int levelId;
    static final int[] stageTypes;
    public static int stage;
    static Image backgroundImage;
    static Graphics bufferGraphics;
    public static int gameMode;
    private static Image edgeShade;
    public static int lastSelection;
    private static int menuItemCount;
    public static int selection;
    static int selectionScroll;
    public static int screenOffset;
    public static Actor boss;
    public static Actor centerActor;
    public static Actor cursorActor;
    public static Actor bossHudActor;
    public static byte keyState;
    public static Actor bonusActor;
    static byte[] levelData;
    public static Actor player;
    public static Actor doorUnit;
    public static Actor flagUnit;
    public static int actorCapacity;
    public static Actor[] objects;
    public static int objectCount;
    public static Actor[] items;
    public static int freeSlotCount;
    public static int[] freeSlots;
    public static int extraCount;
    public static int extraCapacity;
    public static Actor[] extraObjects;
    public static byte[] frameData;
    public static byte[] actorSlotMap;
    private static byte[] dataBlock;
    static SpriteSheet backgroundSheet;
    private static int[] tempBuffer;
    public static int hitX;
    public static int hitY;
    public static int hitRadius;
    private static byte[][] chunks;
    private static byte[][] layerMasks;
    private static byte[] gfxData;
    static int[] sinTable;
    private static String[][] localizedText;
    static int scrollPosX;
    static int scrollPosY;
    static int scrollLimit;
    private static InputStream resourceStream;
    private static byte[] decodedBuffer;
    public static byte[][][] scripts;
    public static int[][] scriptOffsets;
    public static int activeScript;
    public static int pageCount;
    static byte[] saveData;
    static int animX;
    static int animY;
    static int animFrame;
    static int animTimer;
    private static Actor dialogSprite;
    public static String[] menuLabels;
    public static int[] lineTypes;
    private static int[] fxBuffer;
    static int introFrame;
    static byte[] compressedData;
    static byte[] decodeWindow;
    private static short[] dictionary;
    public static boolean shakeActive;
    public static int shakeOffset;
    public static int shakeTime;
    static int[] pixelBuffer;
    static int[] starAngles;
    static int[] starDepths;
    public static int pendingCommand;
    public static Image lockIcon;
    public static String nextTitle;
    public static String activeTitle;
    public static int timeLimit;
    public static int timeLeft;
    public static long lastTickTime;

    // ─────────────────────────────────────────────────────────────────
    // Extracts a compressed resource stored with a 13-byte LZMA header.
    // Layout: [13-byte header][compressed data]
    //   header[0]    = properties byte (LZMA1 lc/lp/pb encoding)
    //   header[5..8] = uncompressed output size
    // ─────────────────────────────────────────────────────────────────
    private static void unpackResource(byte[] data) throws Exception {
        byte[] header = new byte[13];
        // Input shorter than 13 bytes throws here. openResource turns that into a null return.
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
        for (int i = 0; i < 4; i++) {
            // Only header bytes 5..8 are read, as a little-endian int. Example: 00 10 00 00 gives
            // 4096. A size with the top bit set goes negative and throws at the allocation below.
            outSize += (header[i + 5] & 0xFF) << (i << 3);
        }

        // Decode LZMA1 properties byte: lc = literal context bits, lp = literal pos bits, pb = pos bits
        int rest = props[0];
        int pbCount = 0;
        int lpCount = 0;
        // The properties byte is (pb * 5 + lp) * 9 + lc. Example: 0x5D = 93 gives pb 2, lp 0, lc
        // 3.
        while (rest >= 45) { pbCount++; rest -= 45; }
        while (rest >= 9)  { lpCount++; rest -= 9;  }
        int lcValue = rest;

        // Number of probability slots used by the decoder
        int size = 1846 + (768 << (lcValue + lpCount));

        decodeWindow = new byte[outSize];
        dictionary   = new short[size];

        // Twice the slot count is the table's size in bytes.
        decompress(size * 2, lcValue, lpCount, pbCount, payload, outSize);

        // The probability table is dropped before returning. Only decodeWindow survives, for
        // openResource to wrap.
        dictionary      = null;
        compressedData  = null;
        System.gc();
    }

    // ─────────────────────────────────────────────────────────────────
    // Loads a resource: reads raw bytes, decompresses them in memory,
    // and returns an InputStream over the result.
    // ─────────────────────────────────────────────────────────────────
    private static InputStream openResource(String path) {
        try {
            // String.class resolves the path, so it must start with "/" to find the game's own
            // resources. A resource is a big-endian int length followed by that many packed bytes.
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] raw = new byte[dis.readInt()];
            dis.readFully(raw);
            dis.close();
            unpackResource(raw);
            ByteArrayInputStream result = new ByteArrayInputStream(decodeWindow);
            // The stream keeps the buffer, so the static is cleared to avoid holding a second
            // reference.
            decodeWindow = null;
            return result;
        } catch (Exception e) {
            // Any read or unpack failure returns null, so callers must check the result.
            return null;
        }
    }

    static void startShake(int param1, int param2, int param3) {
        shakeActive = true;
        shakeOffset = param1;
        shakeTime = param3;
        // A direction of 1 starts the shake mirrored.
        if (param2 == 1) {
            shakeOffset = shakeOffset * -1;
        }
    }

    private static void stopShake() {
        shakeActive = false;
        shakeOffset = 0;
    }

    private static void fillBands(Graphics g, final int x, final int y, final int w, final int h,
            final int color) {
        // The buffer is one 240x24 band, reused for every band. The colour's alpha is applied:
        // 0xB0000000 is about 69% opaque black.
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = color;
        }
        g.setClip(x, y, w, h);
        for (int row = y; row < y + h; row += 24) {
            g.drawRGB(pixelBuffer, 0, 240, x, row, 240, 24, true);
        }
        // The clip is reset to the full 240x320 screen for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    // direction 1 fades top to bottom, otherwise left to right
    private static void drawGradientFill(Graphics g, final int x, final int y, final int w,
            final int h, final int colorStart, final int colorEnd, final int direction) {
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

        g.setClip(x, y, w, h);
        for (int batch = y; batch < y + h; batch += 24) {
            if (direction == 1) {
                for (int bandRow = 0; bandRow < 24; bandRow++) {
                    // The offset expression reduces to batch + bandRow - y, the row's distance
                    // from the top. Example: red 255 to 0 over h = 48 gives 128 at row 24. Rows
                    // past h overshoot but are clipped.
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
                // For the last partial band of a taller fill, the last test is always false, so no
                // rows are rebuilt and the rows from the previous band are drawn again. Every row
                // of a horizontal gradient is the same, and the clip trims the overflow.
                for (int row = 0; row < 24
                        && ((h <= 24) || (batch + 24 <= y + h) || (row <= (batch - y) - h)); row++) {
                    if (row == 0) {
                        for (int col = 0; col < 240; col++) {
                            // Needs w nonzero. Columns past w overshoot but fall outside the clip.
                            currentA = startA - ((startA - endA) * col / w);
                            currentR = startR - ((startR - endR) * col / w);
                            currentG = startG - ((startG - endG) * col / w);
                            currentB = startB - ((startB - endB) * col / w);
                            pixelBuffer[col + (row * 240)] = ((currentA & 0xFF) << 24)
                                    | ((currentR & 0xFF) << 16) | ((currentG & 0xFF) << 8)
                                    | (currentB & 0xFF);
                        }
                    } else {
                        System.arraycopy(pixelBuffer, 0, pixelBuffer, row * 240, 240);
                    }
                }
            }
            g.drawRGB(pixelBuffer, 0, 240, x, batch, 240, 24, true);
        }
        g.setClip(0, 0, 240, 320);
    }

    // Fills an ellipse inside the given box; pixels outside it are written as 0xFFFFFF
    static void fillEllipse(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // pixelBuffer holds one 240x24 band, so only boxes up to that size are drawn in
                // full.
                if (col < 240 && row < 24) {
                    int dx = col - w / 2;
                    int dy = row - h / 2;
                    int radiusX = w / 2;
                    int radiusY;
                    // This is (dx/rx)^2 + (dy/ry)^2 <= 1 multiplied out, so integer math needs no
                    // division.
                    if ((radiusY = h / 2) * radiusY * dx * dx + radiusX * radiusX * dy * dy
                            <= radiusX * radiusX * radiusY * radiusY) {
                        pixelBuffer[col + row * 240] = color;
                    } else {
                        // 0x00FFFFFF has zero alpha, so with alpha processing on these pixels are
                        // transparent. The fill colour needs a nonzero alpha byte to show.
                        pixelBuffer[col + row * 240] = 16777215;
                    }
                }
            }
        }
        g.drawRGB(pixelBuffer, 0, 240, x, y, w, h, true);
        g.setClip(0, 0, 240, 320);
    }

    // Draws a white-framed red bar; orientation 1 is vertical, otherwise horizontal
    static void drawGauge(Graphics g, int x, int y, int length, int value, int orientation) {
        g.setClip(0, 0, 240, 320);
        // Clamped to length - 1 so the fill stays inside the frame. Example: length 40, value 50
        // fills 39.
        if (value > length - 1) {
            value = length - 1;
        }
        if (orientation == 1) {
            g.setColor(16777215);
            g.drawRect(x, y - length / 2, 5, length);
            g.setColor(16711680);
            // The vertical fill grows upward from the frame's bottom edge at y + length / 2.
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
        for (int i = 0; i < halfWidth; i++) {
            // Addition binds tighter than <<, so each channel sum is shifted whole. Rectangles
            // shrink by 2 px per step, so the edge ends (236,21,0) and the centre tends to
            // (255,246,243).
            g.setColor((236 + 19 * i / halfWidth << 16) + (21 + 225 * i / halfWidth << 8)
                    + (0 + 243 * i / halfWidth));
            g.fillRect(x - halfWidth + i, y, halfWidth * 2 - i * 2, 7);
        }
        g.setColor(5582336);
        // The knob sits value / 10 px right of centre. Example: 250 gives 25.
        g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
        g.setColor(16777098);
        g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
        g.setColor(16777215);
        g.fillRect(x + value / 10 - 0, y - 1, 1, 9);
    }

    private static void initStars() {
        if (stageTypes[stage] != 4) {
            return;
        }
        starAngles = new int[10];
        starDepths = new int[10];
        for (int i = 0; i < 10; i++) {
            // Angles are steps of a 256-step circle, matching the & 0xff indexing in drawStars.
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
            // 32 * scrollSpeed / -2048 is -scrollSpeed / 64 in integers. Example: scrollSpeed
            // -2048 gives 32, and depth 128 then moves 16. Any magnitude under 64 gives 0 and
            // freezes the stars.
            int step = starDepths[i] * (32 * scrollSpeed / -2048) >> 8;
            starDepths[i] += step;
            if (starDepths[i] >= 256) {
                starDepths[i] = randomRange(20, 128);
            }
            // A depth of 256 would reach 140 px. The >> 8 divides out the 256 scale of depth and
            // of the table entries.
            int radius = starDepths[i] * 140 >> 8;
            int angle = starAngles[i];
            int px = (sinTable[angle & 0xff] * radius >> 8) + centerX;
            // The minus binds before & 0xff, so this reads a quarter turn (64 of 256) ahead, as
            // the cosine. It is negated because screen y grows downward.
            int py = -(sinTable[64 - angle & 0xff] * radius >> 8) + centerY;
            int size;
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
        screenOffset = 70;
        int topX = -120;
        int bottomX = 360;
        if (introFrame < 8) {
            introFrame++;
            // The count is already incremented, so the white flash shows at counts 2, 4, 6 and 8.
            if (introFrame % 2 < 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 70, 240, 180);
            }
        } else if (introFrame < 14) {
            introFrame++;
            // Counts 9..14 slide the top label from -80 to 120 in 40 px steps. Counts 15..20 then
            // slide the bottom label from 320 to 120.
            topX = -120 + (introFrame - 8) * 40;
        } else if (introFrame < 20) {
            topX = 120;
            introFrame++;
            bottomX = 360 - (introFrame - 14) * 40;
        } else {
            bottomX = 120;
            topX = 120;
        }
        font.drawText(graphics, menuLabels[0], topX, 35, 3);
        font.drawText(graphics, menuLabels[1], bottomX, 285, 3);
        graphics.setColor(0);
        graphics.fillRect(0, 296, 240, 24);
        showSoftKeys(getString(langIndex[languageIndex], 92), "", false);
        // Skipping goes to screen 8, except on stage type 4, which starts the level directly.
        if (isHeld(131072)) {
            if (stageTypes[stage] != 4) {
                screenOffset = 35;
                setScreen(8);
                return;
            }
            screenOffset = 0;
            gameMode = 2;
            flagUnit.reset();
            startLevel();
        }
    }

    private static void resetSelection() {
        selection = 0;
        selectionScroll = 0;
        lastSelection = selection;
        refreshMenu(0);
    }

    private static void drawTimer() throws Exception {
        if (screenState == 8 && !isOverlayActive()) {
            // Rounds to the nearest second: 1499 ms shows 1 and 1500 ms shows 2.
            int seconds = (timeLeft + 500) / 1000;
            String text = new StringBuffer().append(new String(getString(mapIndex[languageIndex], 3)))
                    .append(" ").append(seconds).toString();
            bodyFont.alignment = 0;
            bodyFont.drawString(graphics, text, 120, 53, 3);
        }
    }

    private static void updateTimer() {
        if (screenState == 8 && !isOverlayActive()) {
            int elapsed = (int) (System.currentTimeMillis() - lastTickTime);
            lastTickTime = System.currentTimeMillis();
            // A negative gap (clock moved back) or one over 500 ms (a stall or suspend) counts as
            // zero, so it costs no time.
            if (elapsed < 0 || elapsed > 500) {
                elapsed = 0;
            }
            // Music starts on the first counted tick, while the clock is still full.
            if (elapsed != 0 && timeLeft == timeLimit) {
                startMusic(0);
            }
            timeLeft -= elapsed;
            if (timeLeft <= 0) {
                setScreen(50);
            }
        }
    }

    private static boolean isSpecialCode(int code) {
        // True only for these five codes.
        if (code != 3 && code != 34 && code != 5 && code != 13 && code != 87) {
            return false;
        }
        return true;
    }

    // Draws the lock icon; anchor bits 1/8 center/right it horizontally, 2/0x20 center/bottom it vertically
    private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
        // A failed image load leaves lockIcon null, so the load is tried again on the next call.
        try {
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

    private static void stopMusic() {
        MusicPlayer.stop();
    }

    private static void allocateBuffers() {
        // These sizes are fixed. pixelBuffer is one 240x24 band, and frameData takes 14 bytes per
        // actor. actorCapacity and extraCapacity must be set before this call.
        SpriteSheet.screenBuffer = new int[25600];
        saveData = new byte[512];
        fxBuffer = new int[2400];
        pixelBuffer = new int[5760];
        chunks = new byte[2][];
        layerMasks = new byte[2][];
        auxSheets = new SpriteSheet[2];
        tempBuffer = new int[52];
        frameData = new byte[actorCapacity * 14];
        actorSlotMap = new byte[actorCapacity];
        objects = new Actor[actorCapacity];
        items = new Actor[actorCapacity];
        freeSlots = new int[actorCapacity];
        extraObjects = new Actor[extraCapacity];
        Actor.stateBuffer = new byte[32];
        menuLabels = new String[15];
        lineTypes = new int[15];
        SpriteSheet.palette = new int[512];
        player = new Actor();
        objectCount = 0;
    }

    private static void releaseResources(boolean deep) {
        backgroundImage = null;
        bufferGraphics = null;
        edgeShade = null;
        backgroundSheet = null;
        activeScreen = null;
        if (auxSheets != null) {
            for (int i = 0; i < auxSheets.length; i++) {
                auxSheets[i] = null;
            }
        }
        auxSheets = null;
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
        }
        objects = null;
        boss = null;
        activeData = null;
        doorUnit = null;
        if (chunks != null) {
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = null;
            }
        }
        chunks = (byte[][]) null;
        frameData = null;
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
                scripts[i] = (byte[][]) null;
            }
        }
        scripts = (byte[][][]) null;
        decodedBuffer = null;
        fxBuffer = null;
        freeSlots = null;
        SpriteSheet.palette = null;
        cellFlags = null;
        sinTable = null;
        player = null;
        items = null;
        gfxData = null;
        layerMasks = (byte[][]) null;
        bonusActor = null;
        Actor.actorData = null;
        actorSlotMap = null;
        centerActor = null;
        Actor.actorIndex = null;
        cursorActor = null;
        saveData = null;
        Actor.stateBuffer = null;
        tempBuffer = null;
        menuLabels = null;
        lineTypes = null;
        scriptOffsets = (int[][]) null;
        bossHudActor = null;
        dialogSprite = null;
        // When deep is true, fonts, sheets, title images, the screen buffer, sounds and strings
        // are kept. When it is false they are released too, and the instance is cleared.
        if (!deep) {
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
            GloftPOPZ.instance = null;
        }
        // Released in both modes.
        fadeImage = null;
    }

    private static void goToExitState() {
        screenState = 11;
    }

    private static void handleInput() {
        showLoadScreen();
        if (isHeld(131072)) {
            // -1 means no command is pending, so the press is ignored.
            if (pendingCommand != -1) {
                // Command 4 rebuilds the current screen by popping, re-entering and pushing it
                // again. It then resets the selection to 6 items on screen 14 and 5 elsewhere.
                if (pendingCommand == 4) {
                    popState();
                    setScreen(screenState);
                    pushState();
                    selection = 0;
                    menuItemCount = screenState == 14 ? 6 : 5;
                    return;
                }
                setScreen(pendingCommand);
                return;
            }
        } else if (isHeld(327712)) {
            activeTitle = nextTitle;
        }
    }

    private static void drawTitleScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Title images load on first use and are kept until releaseResources(false).
        if (titleImage == null) {
            loadTitleImages(0);
        }
        graphics.drawImage(titleImage, 0, 0, 0);
        graphics.drawImage(logoImage, 120, 3, 17);
        fillBands(graphics, 0, 0, 240, 320, 0xB0000000);
        font.alignment = 0;
        font.drawText(graphics, getString(mapIndex[languageIndex], 8), 120, 100, 17);
        font.alignment = 1;
        font.drawText(graphics, getString(mapIndex[languageIndex], 11), 120, 0xDC, 17);
        font.alignment = 0;
        showTwoLines(getString(langIndex[languageIndex], 18),
                getString(mapIndex[languageIndex], 6));
    }
}
