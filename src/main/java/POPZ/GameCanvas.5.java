package POPZ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import jukebox.MusicPlayer;

/**
 * Canvas whose static fields hold the menu, HUD, tile map and actor pool state. The draw helpers
 * all paint into the shared graphics field at a fixed 240x320 screen size.
 */
final class GameCanvas extends Canvas implements Runnable {

    public static String resourcePath = "/POPZ";
    public static int languageIndex = -1;

    static SpriteSheet font;
    static SpriteSheet spriteSheet = null;
    private static SpriteSheet[] auxSheets;
    public static SpriteSheet[] sheets;

    private static Image titleImage;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static Graphics graphics;
    public static int screenState;
    public static int inputDelay;
    public static int frameCounter;
    public static long timestamp;
    public static boolean paused;
    static final int[] langIndex = {0};
    static final int[] menuIdsB = {1};
    static final int[] levelCounts = {2};
    static final int[] modeCounts = {3};
    static final int[] mapIndex;
    public static int cameraX2;
    public static int cameraY2;
    public static int gameState2;
    public static int frameCounter2;
    public static int bonusCount;
    public static int cursorX2;
    public static int cursorY2;
    public static int gameState3;
    public static int globalTimer;
    static int pausedTicks;
    private static boolean drawDisabled;
    static int gameMode;
    static final int[] stageTypes;
    public static int stage;
    public static int itemCount;
    static Graphics bufferGraphics;
    public static int idleTimer;
    public static int dialogState;
    public static int groundX;
    public static int fadeLevel;
    public static int[] animFrames;
    static int ammoCount;
    static int animFrame;
    static int animTick;
    public static int layerCount;
    private static int chapterIndex;
    public static int subMode;
    private static int[][] levelData;

    private static int[] savedSceneStack;
    private static int[] savedSubSceneStack;
    private static int[] savedScriptStack;
    private static int stackDepth;
    static int mode;
    public static int cameraY;
    public static int currentScroll;
    public static Actor boss;
    public static Actor centerActor;
    public static Actor cursorActor;
    public static Actor bossHudActor;
    public static byte keyState;
    public static int barAnimLeft;
    public static int barAnimAmount;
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
    public static Actor player;
    public static Actor doorUnit;
    public static Actor flagUnit;
    public static int actorCapacity;
    public static Actor[] objects;
    public static int objectCount;
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static byte[] actorSlotMap;

    private static int mapWidth;
    private static byte[][] chunks;
    private static byte[][] layerMasks;

    static int ambientCounter;
    public static boolean soundEnabled;
    static byte[] saveData;
    public static boolean effectsEnabled;
    public static boolean musicEnabled;
    public static int currentTrack;
    public static int pendingCommand;

    public static String nextTitle;
    public static String activeTitle;
    public static byte saveState;

    private static void drawScene() {
        int choice;
        if ((choice = matchPattern()) == 0) {
            soundEnabled = !soundEnabled;
        } else if (choice == 1) {
            Actor.hintsEnabled = !Actor.hintsEnabled;
        }

        graphics.setClip(0, 0, 240, 320);
        if (titleImage == null) {
            loadTitleImages(0);
        }
        graphics.drawImage(titleImage, 0, 0, 0);
        fillBands(graphics, 0, 0, 240, 320, -1342177280);
        spriteSheet.draw(graphics, 17, 0, 0, 0, 0, 0, 0);
        font.palette = 0;
        drawMenu(chapterIndex, 120);
        font.palette = 0;

        if (drawDisabled) {
            drawDialog();
        } else {
            // Chapter 2 uses itemCount (set to 9 by entry 35) as its length instead of the row in
            // levelData.
            moveSelection(chapterIndex == 2 ? itemCount : levelData[chapterIndex].length);
        }
        processInput(chapterIndex);
    }

    private static void pushState() {
        try {
            // The depth is pre-incremented, so the first push writes index 1. Any exception, such
            // as running past the arrays, is swallowed.
            stackDepth++;
            savedSceneStack[stackDepth] = screenState;
            savedSubSceneStack[stackDepth] = chapterIndex;
            savedScriptStack[stackDepth] = subMode;
            subMode = 0;
        } catch (Exception exception) {
        }
    }

    private static void popState() {
        try {
            screenState = savedSceneStack[stackDepth];
            chapterIndex = savedSubSceneStack[stackDepth];
            // The selection restarts at the first entry rather than being restored, and
            // frameCounter restarts for the returned-to screen.
            subMode = 0;
            stackDepth--;
            frameCounter = 0;
        } catch (Exception exception) {
        }
    }

    private static void processInput(int chapter) {
        if (drawDisabled) {
            if (isHeld(131072)) {
                drawDisabled = false;
                frameCounter = 0;
                subMode = 0;
            } else if (isHeld(262144)) {
                playEffect(5);
                drawDisabled = false;
                // An out-of-range selection falls back to the first entry instead of indexing past
                // the row.
                if (levelData[chapter].length <= subMode) {
                    subMode = 0;
                }
                int id = levelData[chapter][subMode];
                if (id == 8) {
                    setScreen(50);
                } else if (id == 13) {
                    startLevel(false);
                } else if (id == 0) {
                    resetGame();
                    setScreen(2);
                } else {
                    if (id == 80) {
                        return;
                    }
                    if (id == 29 || id == 30 || id == 31) {
                        popState();
                        // Wipes the record for the current layerCount: single bytes at 6, 9 and
                        // 12, nine bytes from 15 + 9*layerCount, and nine shorts from 159 +
                        // 18*layerCount. For layerCount 1 these are bytes 7, 10 and 13, bytes
                        // 24..32 and shorts at 177..193.
                        writeByte(saveData, 6 + layerCount, 0);
                        writeByte(saveData, 9 + layerCount, 0);
                        writeByte(saveData, 12 + layerCount, 0);
                        for (int i = 0; i < 9; i++) {
                            writeByte(saveData, 15 + layerCount * 9 + i, 0);
                            writeShort(saveData, 159 + layerCount * 9 * 2 + i * 2, (short) 0);
                        }
                        enterStage(0);
                        return;
                    }
                }
            }
        } else if (isHeld(131072)) {
            if (chapter == 2 || chapter == 7 || chapter == 5 || chapter == 6 || chapter == 4 || chapter == 8) {
                popState();
                if (chapter == 5) {
                    // The byte at offset 3 selects the slot. A value from 1 to 8 at 9 + slot
                    // returns to chapter 3; zero or 9 and above returns to chapter 0.
                    if (readByte(saveData, 9 + readByte(saveData, 3)) != 0 && readByte(saveData, 9 + readByte(saveData, 3)) < 9) {
                        chapterIndex = 3;
                        return;
                    }
                    chapterIndex = 0;
                    return;
                }
                if (chapter == 6) {
                    return;
                }
            }
            if (chapter == 1) {
                setScreen(8);
            }

        } else if (isHeld(327712)) {
            if (chapter == 2) {
                // In mode 1 an entry whose save byte at 114 + subMode is zero can only be picked
                // while soundEnabled is set. Otherwise the press is ignored and no sound plays.
                if (mode == 1 && readByte(saveData, 114 + subMode) == 0 && !soundEnabled) {
                    return;
                }
                playEffect(5);
                int i = subMode;
                // popState zeroes subMode, so the chosen entry is saved in i first. Two pops
                // unwind both pushed menu levels before the stage starts.
                popState();
                popState();
                enterStage(i);
                return;
            } else {
                int id = levelData[chapter][subMode];
                switch (id) {
                    case 0: {
                        drawDisabled = true;
                        break;
                    }
                    case 1: {
                        activeTitle = nextTitle;
                        break;
                    }
                    case 2: {
                        if (saveState == 0) {
                            setScreen(50);
                            break;
                        }
                        resetCursor();
                        break;
                    }
                    case 3:
                    case 34: {
                        pendingCommand = screenState;
                        setScreen(51);
                        break;
                    }
                    case 4: {
                        pushState();
                        subMode = 0;
                        chapterIndex = screenState == 14 ? 6 : 5;
                        break;
                    }
                    case 5: {
                        pendingCommand = screenState;
                        setScreen(51);
                        break;
                    }
                    case 6: {
                        pushState();
                        subMode = 0;
                        chapterIndex = 7;
                        break;
                    }
                    case 7: {
                        pushState();
                        setScreen(6);
                        break;
                    }
                    case 8: {
                        drawDisabled = true;
                        break;
                    }
                    case 12: {
                        setScreen(8);
                        break;
                    }
                    case 13: {
                        pendingCommand = screenState;
                        setScreen(51);
                        break;
                    }
                    case 24: {
                        // Music and effects are flipped together and always stay in step.
                        musicEnabled = !musicEnabled;
                        effectsEnabled = !effectsEnabled;
                        MusicPlayer.setEnabled(musicEnabled);
                        frameCounter = 0;
                        if (!musicEnabled) {
                            stopMusic();
                            // With music off the track is cleared to -1, so no track counts as
                            // current.
                            currentTrack = -1;
                        }
                        break;
                    }
                    case 35: {
                        mode = 1;
                        itemCount = 9;
                        pushState();
                        subMode = 0;
                        chapterIndex = 2;
                        break;
                    }
                    case 36: {
                        mode = 2;
                        // When canAdvance fails, the method returns before the confirm sound
                        // plays.
                        if (canAdvance()) {
                            popState();
                            enterStage(0);
                            break;
                        }
                        return;
                    }
                    case 46:
                    case 47: {
                        gameMode = subMode;
                        pushState();
                        setScreen(5);
                        subMode = 0;
                        break;
                    }
                    case 80: {
                        pendingCommand = screenState;
                        setScreen(51);
                        break;
                    }
                    case 87: {
                        pendingCommand = 4;
                        setScreen(51);
                        break;
                    }
                }
                playEffect(5);
            }
        }
    }

    private static void enterStage(int index) {
        // Title images are dropped on entering a stage. drawScene reloads titleImage when it finds
        // it null.
        logoImage = null;
        titleImage = null;
        stage = index;
        setScreen(9);
    }

    private static void initSpriteSheets() throws Exception {
        sheets = new SpriteSheet[52];
        setScreen(80);
    }

    private static void animateScroll() {
        if (currentScroll != cameraY) {
            int diff;
            // Moves currentScroll toward cameraY by at most 20 per frame and snaps once within 20.
            // For example 0 to 50 goes 20, 40, 50.
            if ((diff = cameraY - currentScroll) <= -20 || diff >= 20) {
                currentScroll += diff > 0 ? 20 : -20;
            } else {
                currentScroll = cameraY;
            }
        }

        graphics.setClip(0, 0, 240, 320);
        if (currentScroll > 0) {
            graphics.setColor(0);
            // Black bars of height currentScroll are drawn at both the top and bottom edges.
            graphics.fillRect(0, 0, 240, currentScroll);
            graphics.fillRect(0, 320 - currentScroll, 240, currentScroll);
        }
    }

    private static void initActors() {
        boss = null;
        boss = new Actor();
        boss.spriteSheet = spriteSheet;
        boss.setAnim(7);
        boss.x = 0;
        boss.y = 0;
        centerActor = null;
        centerActor = new Actor();
        centerActor.spriteSheet = spriteSheet;
        centerActor.setAnim(8);
        centerActor.x = 96;
        centerActor.y = 80;
        cursorActor = null;
        cursorActor = new Actor();
        cursorActor.spriteSheet = spriteSheet;
        cursorActor.setAnim(14);
        // x 273 lies past the 240 px screen edge. drawHud moves this actor between 197 and 273 by
        // facing.
        cursorActor.x = 273;
        cursorActor.y = 278;
        bossHudActor = null;
        bossHudActor = new Actor();
        bossHudActor.spriteSheet = spriteSheet;
        bossHudActor.setAnim(13);
        bossHudActor.x = 176;
        bossHudActor.y = 259;
        initBonusActor();
        bossBarActor = null;
        bossIconActor = null;
    }

    private static void drawHud() {
        if (dialogState >= 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int offset = 0;
        boolean swapColors;

        if (cursorY > 0) {
            if (cursorY == 27) {
                // The banner countdown starts at 27. Text enters at x 300 and moves 30 per frame
                // while cursorY > 20: 270, 240 ... 120. It rests at 120 (HCENTER|TOP) until
                // cursorY drops below 7, then slides off to the left.
                flashCount = 300;
            }
            // The countdown holds at 7 until the key check below sets it to 6. After that it runs
            // down to 0.
            if (cursorY != 7) {
                cursorY--;
            }
            if (Actor.facingRight) {
                centerActor.setAnim(9);
                if (cursorY > 7) {
                    cursorActor.x -= 4;
                }
            } else {
                centerActor.setAnim(8);
                if (cursorY > 7) {
                    cursorActor.x += 4;
                }
            }

            int bannerY;
            if ((bannerY = (Actor.facingRight ? doorUnit.y : player.y) - 160 - cameraY2) < 15) {
                // A banner that would sit above y 15 is placed at 80 instead.
                bannerY = 80;
            }

            drawFrame(0, bannerY, 240, 60);

            if (cursorY > 20 || cursorY < 7) {
                flashCount -= 30;
            }

            font.draw(graphics, getString(langIndex[languageIndex], Actor.facingRight ? 77 : 78), flashCount, bannerY + 23, 17);
            if (cursorY <= 20 && cursorY >= 7 && frameCounter % 10 < 5) {
                font.draw(graphics, getString(langIndex[languageIndex], 39), 120, 220, 240, 17);
            }

            if (cursorY == 17) {
                if (Actor.facingRight) {
                    boss.setAnim(12);
                } else {
                    boss.setAnim(7);
                }
            }

            // Slide the HUD out and back in while the banner is shown
            if (cursorY > 17) {
                // For example cursorY 26 gives -5 and 18 gives -45, then 17 gives -50 and 8 gives
                // -5. The HUD rises up to 50 px and comes back.
                offset = (cursorY - 27) * 5;
            } else if (cursorY > 7) {
                offset = (cursorY - 7) * -5;
            } else {
                offset = 0;
            }

            // Skipping is only accepted while cursorY is from 7 to 21, and it jumps straight to
            // the exit phase.
            if (cursorY < 22 && cursorY > 6 && isHeld(65568)) {
                cursorY = 6;
                if (Actor.facingRight) {
                    boss.setAnim(12);
                } else {
                    boss.setAnim(7);
                }
            }
            // Until the countdown reaches 17 the bar of the side not facing is shown; from 17
            // down, the facing side's bar is shown.
            if (cursorY >= 17) {
                swapColors = !Actor.facingRight;
            } else {
                swapColors = Actor.facingRight;
            }
        } else {
            swapColors = Actor.facingRight;
            if (Actor.facingRight) {
                cursorActor.x = 197;
                cursorActor.y = 278;
            } else {
                cursorActor.x = 273;
                cursorActor.y = 278;
            }
        }

        // The offset is applied for this render only and then removed, so boss.y keeps its resting
        // value.
        boss.y += offset;
        boss.update(0, 0);
        boss.render();
        boss.y -= offset;

        cursorActor.update(0, 0);
        cursorActor.render();

        if (swapColors) {
            graphics.setColor(15289387);
            // 150 hp maps to 71 px. Four 1-px rows in different colours make up the 4-px bar.
            graphics.fillRect(45, 20 + offset, doorUnit.hp * 71 / 150, 1);
            graphics.setColor(16751710);
            graphics.fillRect(45, 20 + offset + 1, doorUnit.hp * 71 / 150, 1);
            graphics.setColor(9188641);
            graphics.fillRect(45, 20 + offset + 2, doorUnit.hp * 71 / 150, 1);
            graphics.setColor(14896935);
            graphics.fillRect(45, 20 + offset + 3, doorUnit.hp * 71 / 150, 1);
        } else {
            if (keyState > 52) {
                // keyState is a byte, so adding 12 wraps once it passes 127.
                spriteSheet.draw(graphics, 12, 25 + (keyState - barAnimLeft > keyState - 12 ? keyState - barAnimLeft : keyState - 12) * 141 / 100, 15 + offset, 0, 0, 0);
            }
            graphics.setColor(16744576);
            // The backdrop spans hp plus armor at 141 px per 100, e.g. 50 gives 70 px.
            graphics.fillRect(48, 21 + offset, (player.hp + player.armor) * 141 / 100, 4);
            if (barAnimLeft > 0) {
                graphics.setColor(15289387);
                // During a refill the width grows by one unit per frame as barAnimLeft counts down
                // to zero.
                graphics.fillRect(48, 21 + offset, (keyState - barAnimLeft) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, (keyState - barAnimLeft) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, (keyState - barAnimLeft) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, (keyState - barAnimLeft) * 141 / 100, 1);
                barAnimLeft--;
            } else if (barAnimAmount > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, (player.hp - barAnimAmount) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, (player.hp - barAnimAmount) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, (player.hp - barAnimAmount) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, (player.hp - barAnimAmount) * 141 / 100, 1);
                barAnimAmount--;
            } else {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, player.hp * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, player.hp * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, player.hp * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, player.hp * 141 / 100, 1);
            }
        }

        drawBossBar();

        if (screenState == 8) {
            spriteSheet.draw(graphics, 40, 20, 320, 0, 0, 0);
        }

        if (stageTypes[stage] != 4) {
            if (mode != 2) {
                graphics.setClip(0, 0, 240, 320);
                // The counter is hidden in mode 2.
                font.draw(graphics, new StringBuffer().append("").append(animFrames[3]).toString(), 85, 25 + offset, 20);
            }
        } else {
            if (flagUnit == null) {
                bossHudActor.update(0, 0);
                bossHudActor.render();
            }
        }
    }

    private static void initBonusActor() {
        bonusActor = new Actor();
        bonusActor.spriteSheet = getSprite(25);
    }

    private static void updateBonusActor() {
        bonusActor.x = 120 + cameraX2;
        bonusActor.y = 160 + cameraY2;
        bonusActor.tick();

        switch (bonusActor.state) {
            case 0:
            case 1:
            case 2: {
                if (bonusActor.isAnimDone()) {
                    // Phases 0..2 select animations 6..8 in turn.
                    bonusActor.setAnim(6 + bonusPhase);
                    bonusPhase++;
                    return;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                if (bonusActor.isAnimDone()) {
                    setScreen(8);
                }
                break;
            }
            case 6:
            case 7:
            case 8: {
                if (bonusActor.isAnimDone()) {
                    if (bonusPhase == 3) {
                        // Phase 3 raises keyState by 12 and starts the refill. Phase 88 then holds
                        // until drawHud has counted barAnimLeft down to 0, and only then is hp
                        // set.
                        keyState += 12;
                        barAnimLeft = keyState - player.hp;
                        bonusPhase = 88;
                        return;
                    } else if (bonusPhase == 88) {
                        graphics.setColor(16305415);
                        // Lines run from the actor's anchor, in screen space, to the growing end
                        // of the HP bar at y 23.
                        graphics.drawLine(bonusActor.anchor[0] - cameraX2, bonusActor.anchor[1] - cameraY2, 46 + (keyState - barAnimLeft) * 141 / 100, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(bonusActor.anchor[0] - 1 - cameraX2, bonusActor.anchor[1] - cameraY2, 45 + (keyState - barAnimLeft) * 141 / 100, 23);
                        graphics.drawLine(bonusActor.anchor[0] + 1 - cameraX2, bonusActor.anchor[1] - cameraY2, 47 + (keyState - barAnimLeft) * 141 / 100, 23);
                        if (barAnimLeft <= 0) {
                            player.hp = keyState;
                            bonusPhase = 0;
                        }
                        return;
                    } else {
                        bonusActor.setAnim(3 + bonusPhase);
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

        // Kinds 27 and 53 get no bar. Kind 72 gets one only for variant 1.
        if (actor.kind == 27) {
            return;
        } else if (actor.kind == 53) {
            return;
        } else if (actor.kind == 34) {
            barW = 200;
            barH = 5;
            barX = 20;
            if (actor.variant == 0) {
                maxValue = Actor.playerHpMax[layerCount];
            } else {
                maxValue = Actor.bossHpMax[layerCount];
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
            maxValue = Actor.lifeHpMax[layerCount];
            barY = 255;
        }

        graphics.setColor(16777215);
        // The outline is barW + 1 wide, so a full 200-px fill starting at barX + 1 fits inside.
        graphics.drawRect(barX, barY, barW + 1, barH);

        // Green above half, blinking red/white below
        Graphics target;
        int color;
        if (actor.hp > maxValue >> 1) {
            target = graphics;
            color = 65280;
        } else {
            target = graphics;
            color = frameCounter % 2 == 0 ? 16711680 : 16777215;
        }
        target.setColor(color);

        int fill;
        // Any living actor shows at least 1 px. For example hp 3 of 1000 over 200 px rounds to 0
        // and is raised to 1.
        if ((fill = actor.hp * barW / maxValue) == 0 && actor.hp > 0) {
            fill = 1;
        }

        graphics.fillRect(barX + 1, barY + 1, fill, barH - 1);
    }

    private static void drawBossBar() {
        if (stageTypes[stage] != 4 || flagUnit != null) {
            return;
        }
        // The bar and icon are created on first use. initActors nulls both, so they are rebuilt
        // with a 50 px height.
        if (bossBarActor == null) {
            bossBarActor = new Actor();
            bossBarActor.spriteSheet = spriteSheet;
            bossBarActor.setAnim(0);
            bossBarActor.x = 220;
            bossBarActor.y = 200;
            bossBarHeight = 50;
        }
        if (bossIconActor == null) {
            bossIconActor = new Actor();
            bossIconActor.spriteSheet = getSprite(16);
            bossIconActor.setAnim(3);
        }

        graphics.setClip(0, 0, 240, 320);
        bossBarActor.update(0, 0);
        bossBarActor.render();
        graphics.setColor(16711680);
        // The fill grows upward from y 196. The outline from y 95 holds heights up to 100.
        graphics.fillRect(223, 196 - bossBarHeight, 3, bossBarHeight);
        graphics.setColor(16777215);
        graphics.drawRect(222, 95, 4, 101);
        bossIconActor.update(0, 0);
        bossIconActor.render();
        bossTimer++;
        if (bossTimer >= 6) {
            // After 6 calls the icon is parked at y 480, below the 320 px screen.
            bossIconActor.y = 480;
        }
    }

    private static void loadStageSprites(int mode) throws Exception {
        // Stage type 4 skips the create and load steps but still closes the resource in mode 1.
        if (stageTypes[stage] == 4 && (mode == 0 || mode == 2)) {
            return;
        }
        if (mode == 0) {
            openResource("/14");
            // Three bytes per stage; only the first two are read here.
            auxSheets[0] = createSprite(assetBuffer[stage * 3 + 0]);
            auxSheets[1] = createSprite(assetBuffer[stage * 3 + 1]);
        } else if (mode == 1) {
            closeResource();
        } else if (mode == 2) {
            byte palette = keyBuffer[stage * 3 + 0];
            auxSheets[0].palette = palette;
            auxSheets[0].load(palette, 0, -1, -1);
            auxSheets[0].unload();
            byte palette2 = keyBuffer[stage * 3 + 1];
            auxSheets[1].palette = palette2;
            auxSheets[1].load(palette2, 0, -1, -1);
            auxSheets[1].unload();
        }

        System.gc();
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void drawTiledBackground(int x, int y) {
        // Integer division truncates toward zero. Shifting a negative y down by 24 first makes
        // startRow round down, e.g. y = -10 gives -34 / 24 = -1. Only y gets this correction, and
        // it is undone before y is used for pixel offsets.
        if (y < 0) {
            y -= 24;
        }

        int startCol = x / 24;
        int startRow = y / 24;
        int endCol = (x + 240 - 1) / 24;
        int endRow = (y + 320 - 1) / 24;
        setClip(0, 0, 240, 320);

        if (y < 0) {
            y += 24;
        }

        // First column's screen x, e.g. x = 50 gives startCol 2 and px = -2. endCol is (50 + 239)
        // / 24 = 12, so 11 columns cover the width.
        int px = startCol * 24 - x;
        for (int col = startCol; col <= endCol; ++col) {
            // With y = -10 and startRow = -1 this is -14, which puts world row 0 at screen y 10.
            int py = startRow * 24 - y + 0;
            for (int row = startRow; row <= endRow; ++row) {
                drawTile(graphics, px, py, col + row * mapWidth);
                py += 24;
            }
            px += 24;
        }
    }

    private static void drawTile(Graphics graphics, int x, int y, int index) {
        for (int layer = 0; layer < 2; ++layer) {
            if (index < 0 || index >= chunks[layer].length) {
                screenState = 11;
            }
            // A region value of 255 marks an empty cell on that layer, so nothing is drawn there.
            if ((chunks[layer][index] & 255) != 255) {
                int flags = 0;
                int regionIndex = chunks[layer][index] & 255;
                int mask;
                int bits;
                // Two mirror bits per tile, four tiles packed into each mask byte
                if ((bits = (mask = layerMasks[layer][index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
                    if ((bits & 1) != 0) {
                        flags = 2;
                    }
                    if ((bits & 2) != 0) {
                        flags |= 1;
                    }
                }
                // Anchor 20 is TOP|LEFT, so x and y are the tile's top-left corner.
                graphics.drawRegion(auxSheets[layer].regions[auxSheets[layer].palette][regionIndex], 0, 0, 24, 24, flags, x, y, 20);
            }
        }
    }

    public static void addActor(Actor actor) {
        // -98 marks an actor with no slot mapping, so removeActor skips actorSlotMap for it.
        actor.slot = -98;
        if (freeSlotCount > 0) {
            // Freed indices are reused last-in first-out before the array grows. With none free
            // and the capacity reached, the actor is dropped.
            objects[freeSlots[--freeSlotCount]] = actor;
            return;
        }
        if (objectCount >= actorCapacity) {
            return;
        }
        objects[objectCount++] = actor;
    }

    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == actor) {
                if (actor.slot != -98) {
                    actorSlotMap[actor.slot] = -99;
                }
                objects[i].unload();
                // objectCount never shrinks. Removed entries leave null holes that later scans
                // skip. A second removal of the same actor finds nothing.
                objects[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    public static Actor findActorById(int id) {
        // The player is checked first. The first matching id wins, and null is returned if none
        // match.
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

}
