package POPZ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game screen: a 240x320 off-screen buffer holds the world layer, and actors, HUD and
 * popups are drawn over it straight onto the screen.
 */
final class GameCanvas extends Canvas implements Runnable
{
    public static String resourcePath = "/POPZ"; // resource path
    public static int languageIndex = -1;
    static SpriteSheet mainFont;
    static SpriteSheet bodyFont;
    static SpriteSheet uiSprites = null;
    static SpriteSheet auxSprites = null;
    public static SpriteSheet[] spriteSheets;
    private static Image backdropImage;
    private static Image auxImage;
    private static Image fullBackground;
    private static Graphics gfx;
    static int startPhase = 2;
    public static int gameState;
    public static int stateTimer; // frames spent in the current state
    public static long savedTime;
    public static boolean enabled;
    static final int[] uiTextTable = {0};
    static final int[] extraTextTable = {1};
    static final int[] levelTextTable = {2};
    public static int viewX;
    public static int viewY;
    public static int scrollX;
    public static int scrollY; // fixed point, 8 fractional bits
    public static int targetScrollX;
    public static int targetScrollY;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int scrollMode;
    public static Actor focusActor;
    static int tickCount;
    private static Image spareImage;
    static final int[] levelTypes;
    public static int level;
    public static boolean pauseMessageVisible;
    static Image bufferImage;
    static Graphics bufferGraphics;
    public static byte flashTicks;
    public static int selectedItem;
    public static int itemCount;
    private static Image edgeGradient;
    public static Actor[] backgroundActors;
    public static int parallaxFar;
    public static int parallaxNear;
    public static int[] stats; // 0: kills, 1: second counter, 2: elapsed ms, 3: items collected
    private static final int[] baseScores;
    private static final int[] pointsPerUnit;
    private static final int[] fastTimeBonus;
    private static final int[] mediumTimeBonus;
    private static final int[] slowTimeBonus;
    static int animId;
    static int animFrame;
    static int animTick;
    static int textScroll;
    public static int difficulty;
    public static int menuSelection;
    static int gameMode; // 0: story, 1: time attack, 2: survival
    static final int[] timeLimits;
    public static int transitionTimer;
    public static int transitionY;
    public static byte settingsFlags;
    public static Actor player;
    public static Actor[] sceneryActors;
    static SpriteSheet terrainSprites;
    public static int carryValue;
    public static int levelGrade;
    public static int levelWidth;
    private static int terrainWidth;
    static String languageCode;
    static byte[] saveData;
    static int recordCount;
    static int[] keyBuffer;
    public static int subState;

    private static void paintGame()
    {
        // The buffer is made once and kept. Level type 4 never redraws all of it, so its parallax
        // band relies on the buffer keeping the previous frame's pixels.
        if (bufferImage == null || bufferGraphics == null)
        {
            bufferImage = Image.createImage(240, 320);
            bufferGraphics = bufferImage.getGraphics();
        }
        Object unusedRef = null;
        Graphics screenGraphics = gfx;
        // The drawing helpers all use gfx, so it points at the buffer here and must be put back
        // before the buffer is copied to the screen.
        gfx = bufferGraphics;
        if (levelTypes[level] != 4)
        {
            gfx.setClip(0, 0, 240, 320);
            // On the frame the background loads it is not drawn; it shows from the next frame on.
            if (fullBackground == null)
            {
                try
                {
                    fullBackground = Image.createImage(new StringBuffer().append(resourcePath).append("/bg_full.png").toString());
                } catch (Exception ignored) {}
            } else
            {
                gfx.drawImage(fullBackground, -1, 0, 0);
            }
            drawWorld(viewX, viewY);
        }
        drawParallax();
        gfx = screenGraphics;
        gfx.drawImage(bufferImage, 0, 0, 0);
        drawBackgroundActors();
        drawOverlay(120, 140);
        drawForeground();
        if (Actor.hintActive)
        {
            drawHint(0);
        }
        Actor.renderAll();
        Actor.renderOverlays();
        // The HUD is hidden while the pause message shows, and in state 21 at sub-state 2.
        if ((!isPaused() || !pauseMessageVisible) && (gameState != 21 || subState != 2))
        {
            drawHud();
            if (gameMode == 1)
            {
                // remaining time in time attack mode
                String timeText = "00 : 00";
                // Counts down from the level's limit in whole seconds. At zero or past it the text
                // stays "00 : 00" and never goes negative.
                if (timeLimits[level] - stats[2] / 1000 > 0)
                {
                    timeText = formatTime(timeLimits[level] - stats[2] / 1000);
                }
                mainFont.palette = 0;
                mainFont.drawString(gfx, timeText, 200, 30, 3);
            }
        }
        drawPopups();
        if (isPaused() && pauseMessageVisible)
        {
            drawSoftKeyLabels(getText(uiTextTable[languageIndex], 20), "", false);
        }
        if (flashTicks > 0)
        {
            drawEdgeFlash();
            // drawEdgeFlash uses the tick count as its slide offset, so the strips move back off
            // screen as this count falls.
            flashTicks--;
        }
    }

    /**
     * Draws a 20-pixel fading strip on all four edges. At flashTicks 20 the strips are fully
     * inside the screen, at 10 half outside, at 0 gone.
     */
    private static void drawEdgeFlash()
    {
        if (edgeGradient == null)
        {
            int unusedA = 0;
            int unusedB = 0;
            int unusedC = 0;
            int unusedD = 0;
            // 20 columns by 320 rows. Only row 0 is computed; every other row is a copy of it.
            int[] pixels = new int[6400];
            for (int row = 0; row < 320; row++)
            {
                if (row == 0)
                {
                    // horizontal fade from opaque orange to transparent
                    for (int col = 0; col < 20; col++)
                    {
                        // Alpha falls from 255 at column 0 to 13 at column 19. The colour is fixed
                        // at 197 red, 0 green, 0 blue.
                        pixels[col + row * 20] = (255 - 255 * col / 20 & 0xff) << 24 | (197 - 0 * col / 20 & 0xff) << 16
                                | (0 - 0 * col / 20 & 0xff) << 8 | 0 - 0 * col / 20 & 0xff;
                    }
                } else
                {
                    System.arraycopy(pixels, 0, pixels, row * 20, 20);
                }
            }
            edgeGradient = Image.createRGBImage(pixels, 20, 320, true);
        }
        // Transform 2 mirrors the strip for the right edge. 5 and 7 turn it to lie along the top
        // and bottom, using only its first 240 rows.
        gfx.drawRegion(edgeGradient, 0, 0, 20, 320, 0, flashTicks - 20, 0, 0);
        gfx.drawRegion(edgeGradient, 0, 0, 20, 320, 2, 240 - flashTicks, 0, 0);
        gfx.drawRegion(edgeGradient, 0, 0, 20, 240, 5, 0, flashTicks - 20, 0);
        gfx.drawRegion(edgeGradient, 0, 0, 20, 240, 7, 0, 320 - flashTicks, 0);
    }

    private static void drawParallax()
    {
        if (levelTypes[level] == 4)
        {
            SpriteSheet parallaxSheet = spriteSheets[28];
            spriteSheets[28].scaleY = 100;
            parallaxSheet.scaleX = 100;
            // Offsets run from +18 with the player at x 0 to -18 at levelWidth, and ±12 for the
            // near layer. levelWidth must be at least 2. Example: levelWidth 400 and player.x 300
            // give -18*100/200 = -9.
            int farOffset = -18 * (player.x - levelWidth / 2) / (levelWidth / 2);
            int nearOffset = -12 * (player.x - levelWidth / 2) / (levelWidth / 2);
            // The formulas never produce 36 and 24, so these values mark a band not yet drawn.
            // That first pass fills everything below row 157.
            if (parallaxFar == 36 && parallaxNear == 24)
            {
                gfx.setColor(6517877);
                gfx.fillRect(0, 157, 240, 163);
                spriteSheets[28].drawFrame(gfx, 1, farOffset, 157, 0, 0, 0);
                spriteSheets[28].drawFrame(gfx, 2, nearOffset, 157, 0, 0, 0);
                parallaxFar = farOffset;
                parallaxNear = nearOffset;
                return;
            }
            // redraw only when the player moved the layers
            if (farOffset != parallaxFar || nearOffset != parallaxNear)
            {
                gfx.setColor(6517877);
                // Later frames repaint only a 5-pixel strip. The rest of the band stays in the
                // buffer from earlier frames.
                gfx.fillRect(0, 157, 240, 5);
                spriteSheets[28].drawFrame(gfx, 1, farOffset, 157, 0, 0, 0);
                spriteSheets[28].drawFrame(gfx, 2, nearOffset, 157, 0, 0, 0);
                parallaxFar = farOffset;
                parallaxNear = nearOffset;
            }
        }
    }

    private static void drawBackgroundActors()
    {
        if (levelTypes[level] == 4)
        {
            if (backgroundActors == null)
            {
                backgroundActors = new Actor[2];
                for (int i = 0; i < backgroundActors.length; i++)
                {
                    backgroundActors[i] = new Actor();
                    backgroundActors[i].sprites = getSpriteSheet(28);
                    backgroundActors[i].kind = 43;
                    backgroundActors[i].setAnimation(0);
                    // i * -520 / 2 is -260 per index, so the two actors start 520 and 260 pixels
                    // above scrollY, 260 apart.
                    backgroundActors[i].y = (scrollY >> 8) - 520 + randomRange(-6, 0) - i * -520 / 2;
                    backgroundActors[i].x = randomRange(0, levelWidth);
                    backgroundActors[i].depth = 260;
                }
            }
            // The clip keeps these actors inside the parallax band, from row 157 down.
            gfx.setClip(0, 157, 240, 163);
            for (int i = 0; i < backgroundActors.length; i++)
            {
                // respawn above the view once it scrolled past
                if (backgroundActors[i].y > (scrollY >> 8) - 96)
                {
                    // A respawn lands 520 pixels above scrollY, with x taken from only the left
                    // half of levelWidth.
                    backgroundActors[i].y = (scrollY >> 8) - 520 + randomRange(-6, 0);
                    backgroundActors[i].x = randomRange(0, levelWidth / 2);
                    backgroundActors[i].depth = 260;
                }
                backgroundActors[i].draw(viewX, viewY);
                if (backgroundActors[i].width < 300)
                {
                    // tile narrow actors across the screen width
                    int originalX = backgroundActors[i].x;
                    // Copies step 240 pixels to both sides. A width-100 actor has 300/100+1 = 4 as
                    // the bound, giving copies at ±240, ±480 and ±720.
                    for (int repeat = 1; repeat < 300 / backgroundActors[i].width + 1; repeat++)
                    {
                        backgroundActors[i].x = originalX + 240 * repeat;
                        backgroundActors[i].draw(viewX, viewY);
                        backgroundActors[i].x = originalX - 240 * repeat;
                        backgroundActors[i].draw(viewX, viewY);
                    }
                    // Restoring x means the copies leave the actor's stored position unchanged.
                    backgroundActors[i].x = originalX;
                }
            }
        }
    }

    /**
     * Keeps 20 scenery actors stacked upward. Once one is below 96 pixels above scrollY, it moves
     * above its predecessor in the array.
     */
    private static void updateScenery()
    {
        if (levelTypes[level] == 4)
        {
            if (sceneryActors == null)
            {
                sceneryActors = new Actor[20];
                // Each actor sits 24 to 72 pixels above the one before, starting from the player's
                // y.
                int nextY = player.y;
                for (int i = 0; i < sceneryActors.length; i++)
                {
                    nextY -= randomRange(24, 72);
                    sceneryActors[i] = new Actor();
                    sceneryActors[i].targetIndex = -1;
                    sceneryActors[i].aiState = 0;
                    sceneryActors[i].kind = 41;
                    sceneryActors[i].sprites = getSpriteSheet(26);
                    sceneryActors[i].setAnimation(randomRange(6, 8));
                    sceneryActors[i].facing = 0;
                    if (randomRange(0, 2) == 0)
                    {
                        // Actors go either left of x 0 or at x 288 and beyond, never in between.
                        sceneryActors[i].x = randomRange(-144, 0);
                    } else
                    {
                        sceneryActors[i].x = randomRange(288, 432);
                    }
                    sceneryActors[i].depth = 260;
                    sceneryActors[i].y = nextY;
                    addActor(sceneryActors[i]);
                }
            }
            for (int i = 0; i < sceneryActors.length; i++)
            {
                if (sceneryActors[i].y > (scrollY >> 8) - 96)
                {
                    int previous;
                    if ((previous = i - 1) < 0)
                    {
                        // Index 0 chains onto the last entry, so the array works as a ring.
                        previous = sceneryActors.length - 1;
                    }
                    sceneryActors[i].setAnimation(randomRange(6, 8));
                    if (randomRange(0, 2) == 0)
                    {
                        sceneryActors[i].x = randomRange(-144, 0);
                    } else
                    {
                        sceneryActors[i].x = randomRange(288, 432);
                    }
                    sceneryActors[i].y = sceneryActors[previous].y - randomRange(24, 72);
                    // At most one actor is recycled per call, so a big scroll jump takes several
                    // frames to catch up.
                    return;
                }
            }
        }
    }

    public static void incrementStat(int index)
    {
        stats[index]++;
    }

    private static void resetStats()
    {
        // Clears five entries, one more than the field comment lists.
        for (int i = 0; i < 5; i++)
        {
            stats[i] = 0;
        }
    }

    private static void showResults()
    {
        // stateTimer is 1 on only one frame per visit, so records and progress are written exactly
        // once.
        if (stateTimer == 1)
        {
            // store records once when the result screen opens
            finishLevel();
            // Kills and items share one rate. With base 1000 and rate 50, 12 kills and 8 items
            // give 1000 + 600 + 400 = 2000.
            int score = baseScores[difficulty] + stats[0] * pointsPerUnit[difficulty] + stats[3] * pointsPerUnit[difficulty];
            int seconds = stats[2] / 1000;
            int timeBonus = 0;
            // Under 3 minutes earns the fast bonus, under 5 the medium, under 10 the slow, and 10
            // minutes or more earns none.
            if (seconds < 180)
            {
                timeBonus = fastTimeBonus[difficulty];
            } else if (seconds < 300)
            {
                timeBonus = mediumTimeBonus[difficulty];
            } else if (seconds < 600)
            {
                timeBonus = slowTimeBonus[difficulty];
            }
            int total = score + timeBonus;
            if (gameMode == 2)
            {
                // Survival keeps only best time and best kills, as shorts at offsets 213 and 215.
                // Both are cast to short when written.
                short bestTime = readShort(saveData, 213);
                short bestKills = readShort(saveData, 215);
                int survivedSeconds = stats[2] / 1000;
                int kills = stats[0];
                if (survivedSeconds > bestTime)
                {
                    writeShort(saveData, 213, (short) survivedSeconds);
                }
                if (kills > bestKills)
                {
                    writeShort(saveData, 215, (short) kills);
                }
            } else if (gameMode == 1)
            {
                // Time attack keeps a best score per level at 96 + 2*level and a best time at 123
                // + 2*level.
                if (total > readShort(saveData, 96 + level * 2))
                {
                    writeShort(saveData, 96 + level * 2, (short) total);
                }
                int usedSeconds;
                // The time is capped at the limit, so an overrun is recorded as the limit itself.
                if ((usedSeconds = stats[2] / 1000) > timeLimits[level])
                {
                    usedSeconds = timeLimits[level];
                }
                short bestTime;
                // A stored 0 means no time yet, so the first run is always kept.
                if ((bestTime = readShort(saveData, 123 + level * 2)) == 0 || usedSeconds < bestTime)
                {
                    writeShort(saveData, 123 + level * 2, (short) usedSeconds);
                }
            } else
            {
                // Story scores take 9 levels per difficulty, 2 bytes each. Difficulty 1, level 3
                // is at 42 + 18 + 6 = 66.
                if (total > readShort(saveData, 42 + difficulty * 9 * 2 + level * 2))
                {
                    writeShort(saveData, 42 + difficulty * 9 * 2 + level * 2, (short) total);
                }
                writeShort(saveData, 141 + level * 2, (short) Actor.totalItems);
                int collected;
                if ((collected = stats[3]) > readShort(saveData, 159 + difficulty * 9 * 2 + level * 2))
                {
                    writeShort(saveData, 159 + difficulty * 9 * 2 + level * 2, (short) collected);
                }
                // Integer percent: 8 of 10 items gives 80 and sets the flag at 114 + level; 7 of 9
                // gives 77 and does not.
                if (collected * 100 / Actor.totalItems >= 80)
                {
                    writeByte(saveData, 114 + level, 1);
                }
                writeByte(saveData, 12 + difficulty, (int) (byte) carryValue);
                writeByte(saveData, 15 + difficulty * 9 + level, (int) (byte) levelGrade);
                // From here level names the next level, for the save and for every level < 9 test
                // below, including the soft keys.
                level++;
                writeByte(saveData, 3, difficulty);
                writeByte(saveData, 9 + difficulty, level);
                // Offset 6 + difficulty only ever grows, keeping the furthest level reached.
                // Offset 9 + difficulty holds the current one.
                if (readByte(saveData, 6 + difficulty) < level)
                {
                    writeByte(saveData, 6 + difficulty, level);
                }
                // Clearing the ninth level sets a flag at offset 4 for difficulty 0 and at offset
                // 5 for difficulty 1. Other difficulties set none.
                if (level >= 9)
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
        }
        if (backdropImage == null)
        {
            loadBackdrop(0);
        }
        gfx.drawImage(backdropImage, 0, 0, 0);
        fillTranslucent(gfx, 0, 0, 240, 320, -1342177280);
        uiSprites.drawAnimFrame(gfx, 17, 0, 0, 0, 0, 0, 0);
        if (gameMode == 2)
        {
            mainFont.palette = 0;
            int score = 0;
            int kills = stats[0];
            // The survival total shown is kills at the difficulty-0 rate plus 10 points a second.
            // It is built only for display and never saved.
            if (stateTimer > 0)
            {
                mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 70), 15, 120, 6);
                mainFont.drawString(gfx, new StringBuffer().append("").append(kills).toString(), 225, 120, 10);
                score = 0 + kills * pointsPerUnit[0];
            }
            if (stateTimer > 10)
            {
                mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 73), 15, 140, 6);
                int seconds;
                int timeScore = (seconds = stats[2] / 1000) * 10;
                String timeText = new StringBuffer().append(seconds / 60).append(":").toString();
                int remainder;
                // Pads seconds to two digits, so 65 seconds shows as "1:05".
                if ((remainder = seconds % 60) < 10)
                {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                mainFont.drawString(gfx, new StringBuffer().append(timeText).append(remainder).toString(), 226, 140, 10);
                score += timeScore;
            }
            mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 75), 15, 200, 6);
            mainFont.drawString(gfx, new StringBuffer().append("").append(formatScore((long) score)).toString(), 225, 200, 10);
        } else
        {
            mainFont.palette = 0;
            // labels appear one after another, every 10 frames
            for (int line = 0; line < 4; line++)
            {
                if (stateTimer > 10 * line)
                {
                    mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 70 + line), 15, 100 + 20 * line, 6);
                }
            }
            int score = baseScores[difficulty];
            int kills = stats[0];
            // Each part is added only once its line shows. The total builds up and equals the
            // saved total from frame 31 on.
            if (stateTimer > 0)
            {
                mainFont.drawString(gfx, new StringBuffer().append("").append(kills).toString(), 225, 100, 10);
                score += kills * pointsPerUnit[difficulty];
            }
            if (stateTimer > 10)
            {
                // stats[1] is shown but adds nothing to the score.
                int value = stats[1];
                mainFont.drawString(gfx, new StringBuffer().append("").append(value).toString(), 225, 120, 10);
            }
            if (stateTimer > 20)
            {
                int value = stats[3];
                mainFont.drawString(gfx, new StringBuffer().append("").append(value).append("/").append(Actor.totalItems).toString(), 225, 140, 10);
                score += value * pointsPerUnit[difficulty];
            }
            if (stateTimer > 30)
            {
                int seconds = stats[2] / 1000;
                int timeBonus = 0;
                if (seconds < 180)
                {
                    timeBonus = fastTimeBonus[difficulty];
                } else if (seconds < 300)
                {
                    timeBonus = mediumTimeBonus[difficulty];
                } else if (seconds < 600)
                {
                    timeBonus = slowTimeBonus[difficulty];
                }
                String timeText = new StringBuffer().append(seconds / 60).append(":").toString();
                int remainder;
                if ((remainder = seconds % 60) < 10)
                {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                mainFont.drawString(gfx, new StringBuffer().append(timeText).append(remainder).toString(), 226, 160, 10);
                score += timeBonus;
            }
            mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 75), 15, 220, 6);
            mainFont.drawString(gfx, new StringBuffer().append("").append(formatScore((long) score)).toString(), 225, 220, 10);
        }
        // The second label appears only in story mode while level, already advanced, is below 9.
        if (gameMode != 1 && gameMode != 2 && (gameMode != 0 || level < 9))
        {
            drawSoftKeys(getText(uiTextTable[languageIndex], 76), getText(uiTextTable[languageIndex], 17));
        } else
        {
            drawSoftKeys(getText(uiTextTable[languageIndex], 76), "");
        }
        if (gameMode != 1 && gameMode != 2)
        {
            if (isKeyPressed(327712))
            {
                // Past the last level this key does nothing and the screen stays.
                if (level < 9)
                {
                    setState(9);
                    return;
                }
            } else if (isKeyPressed(131072))
            {
                menuSelection = 0;
                setState(2);
            }
        } else if (isKeyPressed(131072))
        {
            setState(2);
            return;
        }
    }

    private static void drawProgressBar(int progress, int maximum)
    {
        gfx.setClip(0, 280, 240, 40);
        gfx.setColor(4737096);
        gfx.fillRect(0, 280, 240, 2);
        if (progress > 0)
        {
            gfx.setColor(16711680);
            // Width scales to 240 pixels: 43 of 87 gives 118 pixels and 49 percent. maximum must
            // not be 0.
            gfx.fillRect(0, 280, progress * 240 / maximum, 2);
        }
        // State 80 shows the bar without the percentage.
        if (gameState != 80)
        {
            mainFont.drawString(gfx, new StringBuffer().append("").append(progress * 100 / maximum).append("%").toString(), 120, 290, 17);
        }
    }

    private static void drawLoadingScreen()
    {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        uiSprites.drawAnimFrame(gfx, 17, 0, 0, 0, 0, 0, 0);
        // Timeline in frames: the bar runs to 87, the figure slides in from 90 to 101, and from
        // 103 the prompt blinks 5 frames on and 5 off.
        if (stateTimer <= 87)
        {
            drawProgressBar(stateTimer, 87);
        } else if (stateTimer > 102 && stateTimer % 10 < 5)
        {
            // blinking prompt once loading is done
            mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 9), 120, 290, 17);
        }
        gfx.setClip(0, 0, 240, 320);
        if (stateTimer < 90)
        {
            animId = -1;
            animFrame = 0;
            animTick = 0;
        } else if (stateTimer < 102)
        {
            if (levelTypes[level] == 4)
            {
                int unusedX = 0;
                // Rises from y 340 at frame 90 to 249 at frame 101, short of its resting y of 240.
                int posY = 340 - 100 * (stateTimer - 90) / 12;
                if (animId == -1 || animFrame >= spriteSheets[22].getFrameCount(animId))
                {
                    animId = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                spriteSheets[22].drawAnimFrame(gfx, animId, animFrame, 120, posY, 0, 0, 0);
                animTick++;
                if (animTick >= spriteSheets[22].getFrameDuration(animId, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
            } else
            {
                // Slides from x 270 at frame 90 to 133 at frame 101, short of its resting x of
                // 120.
                int posX = 270 - 150 * (stateTimer - 90) / 12;
                int unusedY = 0;
                if (animId == -1 || animFrame >= spriteSheets[0].getFrameCount(animId))
                {
                    animId = 2;
                    animFrame = 0;
                    animTick = 0;
                }
                spriteSheets[0].drawAnimFrame(gfx, animId, animFrame, posX, 280, 1, 0, 0);
                animTick++;
                if (animTick >= spriteSheets[0].getFrameDuration(animId, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
                if (stateTimer == 101)
                {
                    // Cleared on the last slide frame so the idle branch starts a fresh random
                    // animation.
                    animId = -1;
                    animFrame = 0;
                    animTick = 0;
                }
            }
        } else if (levelTypes[level] == 4)
        {
            if (animId == -1 || animFrame >= spriteSheets[22].getFrameCount(animId))
            {
                animId = 0;
                animFrame = 0;
                animTick = 0;
            }
            spriteSheets[22].drawAnimFrame(gfx, animId, animFrame, 120, 240, 0, 0, 0);
            animTick++;
            if (animTick >= spriteSheets[22].getFrameDuration(animId, animFrame))
            {
                animFrame++;
                animTick = 0;
            }
        } else
        {
            if (animId == -1 || animFrame >= spriteSheets[0].getFrameCount(animId))
            {
                animId = 160 + randomRange(0, 3);
                animFrame = 0;
                animTick = 0;
            }
            spriteSheets[0].drawAnimFrame(gfx, animId, animFrame, 120, 280, 1, 0, 0);
            animTick++;
            if (animTick >= spriteSheets[0].getFrameDuration(animId, animFrame))
            {
                animFrame++;
                animTick = 0;
            }
        }
        if (gameMode == 2)
        {
            mainFont.palette = 0;
            mainFont.drawString(gfx, getText(uiTextTable[languageIndex], 36), 120, 13, 17);
            gfx.setClip(0, 97, 240, 98);
            bodyFont.palette = 0;
            String description = getText(levelTextTable[languageIndex], 22);
            // Text starts at the bottom of the box from 97 to 195 and rises one pixel a frame
            // after loading, only if taller than the 98-pixel box.
            int textHeight = bodyFont.drawWrapped(gfx, description, 120, 195 - textScroll, 230, -1, -1, 17, 0);
            if (stateTimer > 87 && textHeight > 98)
            {
                textScroll++;
            }
            // Wraps once the text has moved its full height plus the box height.
            if (textScroll > bodyFont.getWrappedHeight(description, 230) + 98)
            {
                textScroll = 0;
            }
            gfx.setClip(0, 0, 240, 320);
            return;
        }
        mainFont.palette = 0;
        mainFont.drawString(gfx, new StringBuffer().append(getText(uiTextTable[languageIndex], 10)).append(" ").append(level + 1).toString(), 120, 3, 17);
        // Level titles skip entries 4 and 6: level 4 reads entry 5, level 5 entry 7, and level 8
        // entry 10. Descriptions follow the same pattern from 11.
        if (level < 4)
        {
            mainFont.drawString(gfx, getText(levelTextTable[languageIndex], 0 + level), 120, 23, 17);
        } else if (level == 4)
        {
            mainFont.drawString(gfx, getText(levelTextTable[languageIndex], 0 + level + 1), 120, 23, 17);
        } else
        {
            mainFont.drawString(gfx, getText(levelTextTable[languageIndex], 0 + level + 2), 120, 23, 17);
        }
        if (gameMode == 0)
        {
            bodyFont.palette = 1;
            // French gets a space before the colon.
            bodyFont.drawString(gfx, new StringBuffer().append(getText(uiTextTable[languageIndex], 79)).append(languageCode.equals("FR") ? " : " : ": ").toString(),
                    10, 62, 20);
            bodyFont.palette = 0;
            bodyFont.drawString(gfx, getText(uiTextTable[languageIndex], 29 + difficulty), 230, 62, 24);
        }
        gfx.setClip(0, 97, 240, 98);
        bodyFont.palette = 0;
        Object unusedRef = null;
        String description;
        if (level < 4)
        {
            description = getText(levelTextTable[languageIndex], 11 + level);
        } else if (level == 4)
        {
            description = getText(levelTextTable[languageIndex], 11 + level + 1);
        } else
        {
            description = getText(levelTextTable[languageIndex], 11 + level + 2);
        }
        // scroll the level description when it does not fit the box
        int textHeight = bodyFont.drawWrapped(gfx, description, 120, 195 - textScroll, 230, -1, -1, 17, 0);
        if (stateTimer > 87 && textHeight > 98)
        {
            textScroll++;
        }
        if (textScroll > bodyFont.getWrappedHeight(description, 230) + 98)
        {
            textScroll = 0;
        }
        gfx.setClip(0, 0, 240, 320);
    }

    private static void updateLoading()
    {
        drawLoadingScreen();
        // Input is taken only after frame 102, when the prompt can first appear.
        if (canAcceptInput(stateTimer) && isKeyPressed(65568) && stateTimer > 102)
        {
            writeShort(Actor.actorData, 0, (short) 0);
            resetPlayerState();
            initLevel();
            spawnActors();
            resetCamera();
            transitionY = 160;
            transitionTimer = 0;
            // For level type 4, terrainWidth is not measured and keeps its previous value.
            if (levelTypes[level] != 4)
            {
                int[] bounds = new int[4];
                terrainSprites.getBounds(bounds, 0, 0, -1, 0, 0, 0);
                terrainWidth = bounds[2] - bounds[0];
            }
            startPhase = 2;
            setState(8);
        }
        // Runs on every loading frame, not only once the level is built.
        System.gc();
    }
}
