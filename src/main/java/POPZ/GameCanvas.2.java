package POPZ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import jukebox.MusicPlayer;

final class GameCanvas extends Canvas implements Runnable
{

   public static String resourcePath = "/POPZ";
   public static int languageIndex = -1;

   static SpriteSheet font;
   static SpriteSheet bodyFont;

   static SpriteSheet spriteSheet;
   static SpriteSheet overlaySheet;
   private static SpriteSheet activeSheet;

   private static Image titleImage;    // title wallpaper
   private static Image logoImage;     // title logo
   private static Image backgroundImage2;
   private static Graphics graphics;

   public static int screenState;
   public static int frameCounter;
   public static int idleTimer;
   public static long timestamp;

   public static boolean paused;

   static boolean introSkipped;

   // Per-language string table ids.
   static final int[] menuIdsA = new int[] { 0 };
   static final int[] menuIdsB = new int[] { 1 };
   static final int[] levelCounts = new int[] { 2 };
   static final int[] modeCounts = new int[] { 3 };
   static final int[] mapIndex;

   public static int cameraX2;
   public static int cameraY2;
   public static int gameState2;
   public static int frameCounter2;
   public static int bonusCount;
   public static int charCursor;
   public static int anchorX;
   public static int anchorY;
   public static int minX;
   public static int maxX;
   public static int cursorX2;
   public static int cursorY2;
   public static byte keyState;
   public static int gameState3;
   public static int lastFacing;
   public static int lastState;
   public static int actionCode;
   public static int centerX;
   public static int centerY;
   public static int lives;
   public static boolean paused2;

   public static int[] keyMaskTable;

   public static int actionMask;
   public static boolean cameraFrozen;
   public static Actor activeData;
   public static int pauseTicks;
   public static Actor activeZone;

   static int[] cellFlags;

   static int currentMapIndex;

   public static int cursorY;
   static int pausedTicks;

   static boolean redrawNeeded;
   private static boolean drawDisabled;

   private static Image fadeImage;

   static final int[] stageTypes;
   public static int stage;
   public static boolean animating;
   private static int chapterIndex;
   public static int cameraX;
   private static int[][] levelData;
   public static int cursorX;

   public static Actor player;
   public static Actor doorUnit;
   public static Actor exitUnit;

   public static int objectCount;
   public static int bonusPoints;
   private static int mapWidth;

   public static int screenWidth;
   private static int levelHeight;

   private static byte[] gfxData;

   static String language;

   static byte[] saveData;
   public static boolean effectsEnabled;
   public static boolean musicEnabled;

   private static void updateCamera(int flags) {
      boolean scrollLocked = Actor.isScrollLocked();

      if (idleTimer == 0)
         lastState += actionCode;

      if ((flags & lives) != 0) {
         player.reset();
         activeZone = null;
         anchorY = 0;
         anchorX = 0;
      }

      if (Actor.useAltTarget)
         activeData = doorUnit;
      else
         activeData = player;

      int maxSpeedX = 28;
      int maxSpeedY = 28;

      if (!paused2) {
         boolean snapX = false;
         boolean snapY = false;

         // Fast scroll conditions
         boolean fastScroll = false;
         if (activeData == player) {
            int dt = activeData.typeId;
            if (dt == 30 || dt == 31 || dt == 32 ||
                (Actor.focusActor != null && Actor.focusActor.category == 34 &&
                 Actor.focusActor.health > 0 && Actor.focusActor.isActive() &&
                 Actor.focusActor.timer <= 180) ||
                activeData.typeId == 52 || activeData.typeId == 53 ||
                activeData.typeId == 54 || activeData.typeId == 37 ||
                activeData.typeId == 38 || activeData.typeId == 128 ||
                activeData.typeId == 175 || activeData.typeId == 98 ||
                activeData.typeId == 99 || activeData.typeId == 100 ||
                activeData.typeId == 185 || activeData.typeId == 183 ||
                activeData.typeId == 101 ||
                (activeData.typeId >= 56 && activeData.typeId <= 63) ||
                activeData.typeId == 65 || activeData.category == 37 ||
                (activeData.carrier != null && activeData.carrier.category == 47)) {
               fastScroll = true;
            }
         }
         if (activeData == doorUnit) {
            int dt = activeData.typeId;
            if (dt == 9 || dt == 19 || dt == 20 || dt == 22 || dt == 23 ||
                dt == 24 || dt == 25 || dt == 33 || dt == 34 || dt == 35) {
               fastScroll = true;
            }
         }

         if (activeZone != null && activeZone.zoneTarget != null) {
            switch (activeZone.zoneType) {
            case 0:
               gameState2 = activeData.posX - (activeZone.zoneTarget[2] - activeZone.posX);
               frameCounter2 = activeData.posY - (activeZone.zoneTarget[3] - activeZone.posY);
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
                  gameState2 = activeData.posX - dx;
                  snapX = true;
               }
               if (dy == 1) {
                  snapY = true;
               } else if (dy > 1) {
                  frameCounter2 = activeData.posY - dy;
                  snapY = true;
               }
               break;
            }
         }

         if (scrollLocked)
            snapY = true;

         // Horizontal target
         if (anchorX != 0) {
            gameState2 = anchorX;
            anchorX = 0;
         } else if (!snapX) {
            if (exitUnit != null && exitUnit.state == 1 && exitUnit.isActive()) {
               gameState2 = (exitUnit.posX + activeData.posX) / 2 - 120;
            } else if (activeData == player && (activeData.typeId == 30 || activeData.typeId == 31 ||
                       activeData.typeId == 32 || (activeData.typeId >= 56 && activeData.typeId <= 63) ||
                       (activeData.typeId >= 71 && activeData.typeId <= 78) ||
                       (activeData.typeId >= 137 && activeData.typeId <= 140) ||
                       activeData.typeId == 142 || activeData.typeId == 133 || activeData.typeId == 134 ||
                       activeData.typeId == 65 || activeData.typeId == 37 || activeData.typeId == 38 ||
                       activeData.typeId == 128 || activeData.typeId == 175 ||
                       activeData.category == 37)) {
               gameState2 = activeData.posX - 120;
            } else if (activeData.carrier != null && activeData.carrier.category == 47) {
               gameState2 = activeData.posX - 120 + (activeData.facingLeft ? -24 : 24);
            } else if (Actor.focusActor != null && Actor.focusActor.category == 34 &&
                       Actor.focusActor.health > 0 && Actor.focusActor.isActive() &&
                       Actor.focusActor.timer <= 180) {
               // Frame both the player and the focused actor
               gameState2 = (activeData.posX + Actor.focusActor.posX - 240) / 2;
               maxSpeedX = 14;
            } else if (doorUnit != null && (doorUnit.typeId == 15 || doorUnit.typeId == 9 ||
                       doorUnit.typeId == 14 || doorUnit.typeId == 13 ||
                       doorUnit.typeId == 21 || doorUnit.typeId == 27)) {
               gameState2 = (activeData.posX + doorUnit.posX - 240) / 2;
            } else {
               // The view is 240 wide. Facing left puts the actor 180 px from the left edge;
               // facing right puts it 60 px in. Either way more of the screen lies ahead of the
               // actor.
               gameState2 = activeData.facingLeft
                  ? activeData.posX - 180
                  : activeData.posX - 60;
            }
         }

         // Vertical target
         if (anchorY != 0) {
            frameCounter2 = anchorY;
            anchorY = 0;
            // Only the player, and only with delay 0, triggers the slowed vertical easing.
            if (activeData == player && activeData.delay == 0)
               pauseTicks = 10;
         } else if (!snapY) {
            // The camera update is also where the followed actor ticks, but not on stage type 4,
            // while locked, or while scripts run with animating set.
            if (stageTypes[stage] != 4 && !activeData.locked && (!hasActiveScripts() || !animating))
               activeData.tick();

            if (activeData.typeId == 52) {
               frameCounter2 = activeData.posY - 160;
            } else if (activeData.typeId == 112 || activeData.typeId == 113 ||
                       activeData.typeId == 12 ||
                       (activeData.typeId >= 7 && activeData.typeId <= 11) ||
                       (activeData.carrier != null && activeData.carrier.category == 47)) {
               frameCounter2 = activeData.posY - 213;
            } else if (doorUnit != null && (doorUnit.typeId == 15 || doorUnit.typeId == 9 ||
                       doorUnit.typeId == 14 || doorUnit.typeId == 13 ||
                       doorUnit.typeId == 21 || doorUnit.typeId == 27)) {
               frameCounter2 = (activeData.posY + doorUnit.posY - 320) / 2;
            } else if ((activeData.typeId >= 71 && activeData.typeId <= 78) ||
                       (activeData.typeId >= 137 && activeData.typeId <= 140) ||
                       activeData.typeId == 142 || activeData.typeId == 133 || activeData.typeId == 134) {
               frameCounter2 = activeData.posY - 160;
            } else if (activeData == doorUnit && activeData.typeId == 42) {
               frameCounter2 = activeData.posY - 160;
            } else if (activeData == player && (activeData.typeId == 164 || activeData.typeId == 165)) {
               // Same rule as the general margin below, but with a 96 px margin.
               if (activeData.bounds[1] < frameCounter2 + 96)
                  frameCounter2 = activeData.bounds[1] - 96;
               else if (activeData.bounds[3] > frameCounter2 + 320 - 96)
                  frameCounter2 = activeData.bounds[3] - 320 + 96;
            } else if (stageTypes[stage] != 4 &&
                       (activeData.locked || (flags & lives) != 0)) {
               frameCounter2 = activeData.posY - 230;
            }

            // Keeps the actor's top and bottom bounds at least 48 px inside the 320-high view.
            // Door type 42 keeps the target set above without this margin.
            if (activeData != doorUnit || activeData.typeId != 42) {
               if (activeData.bounds[1] < frameCounter2 + 48)
                  frameCounter2 = activeData.bounds[1] - 48;
               else if (activeData.bounds[3] > frameCounter2 + 320 - 48)
                  frameCounter2 = activeData.bounds[3] - 320 + 48;
            }
         }

         // Zone clamping
         if (activeZone != null && activeZone.zoneLimits != null && activeZone.zoneType == 1) {
            int zoneL = activeZone.zoneLimits[0];
            int zoneT = activeZone.zoneLimits[1];
            int zoneR = activeZone.zoneLimits[2];
            int zoneB = activeZone.zoneLimits[3];
            // Keeps the whole 240x320 view inside a type-1 zone's limits. The left and top limits
            // are checked first.
            if (gameState2 < zoneL) gameState2 = zoneL;
            else if (gameState2 + 240 > zoneR) gameState2 = zoneR - 240;
            if (frameCounter2 < zoneT) frameCounter2 = zoneT;
            else if (frameCounter2 + 320 > zoneB) frameCounter2 = zoneB - 320;
         }

         if (cameraFrozen && lastFacing != activeData.viewX &&
             activeData.viewX < cameraX2 && activeData.viewX > cameraX2 + 240) {
            cameraFrozen = false;
         }

         // Horizontal speed cap. It ramps up by 1 per frame while viewX keeps changing, up to
         // maxSpeedX. It drops to half (14) once viewX stops, and is pinned at the maximum while
         // frozen.
         if (cameraFrozen)
            gameState3 = maxSpeedX;
         else if (lastFacing != activeData.viewX) {
            if (gameState3 < maxSpeedX)
               gameState3++;
         } else {
            gameState3 = maxSpeedX / 2;
         }

         // Player types 56 to 63 always use a horizontal speed cap of 15, overriding the ramp
         // above.
         if (player.typeId == 60 || player.typeId == 57 || player.typeId == 58 ||
             player.typeId == 59 || player.typeId == 62 || player.typeId == 63 ||
             player.typeId == 56 || player.typeId == 61)
            gameState3 = 15;

         lastFacing = activeData.viewX;

         // Reset frame: the camera jumps straight to the target with no easing, and all scroll
         // limits are cleared. Stage type 4 gets a bottom limit of 320, which the later limit
         // check uses to hold cameraY2 at 0.
         if ((flags & lives) != 0) {
            cameraX2 = gameState2;
            cameraY2 = frameCounter2;
            bonusCount = 0;
            charCursor = 0;

            if (stageTypes[stage] == 4) {
               minX = 0;
               maxX = 0;
               cursorX2 = 0;
               cursorY2 = 320;
            } else {
               cursorY2 = 0;
               maxX = 0;
               cursorX2 = 0;
               minX = 0;
            }
         } else {
            // Camera lerp
            if (activeData.speed == 0 && (flags & actionMask) == 0 &&
                !fastScroll && !cameraFrozen &&
                (doorUnit == null || (doorUnit.typeId != 15 && doorUnit.typeId != 9 &&
                 doorUnit.typeId != 14 && doorUnit.typeId != 13 &&
                 doorUnit.typeId != 21 && doorUnit.typeId != 27))) {
               bonusCount = 0;
            } else if (stageTypes[stage] == 4) {
               bonusCount = gameState2 - cameraX2;
            } else {
               bonusCount = clampStep(gameState2 - cameraX2, gameState3);
            }

            // After an anchorY jump, pauseTicks (set to 10) slows vertical easing to 7 px per
            // frame for that many frames.
            if (pauseTicks > 0) {
               maxSpeedY = 7;
               pauseTicks--;
            }
            charCursor = clampStep(frameCounter2 - cameraY2, maxSpeedY);

            cameraX2 += bonusCount;
            cameraY2 += charCursor;
         }

         // While scroll is locked, the view's bottom edge follows Actor.cameraTarget. Both the
         // camera and its target are set, overriding the eased step. Actor.cameraTarget must be
         // non-null here.
         if (scrollLocked)
            cameraY2 = frameCounter2 = Actor.cameraTarget.posY - 320;
      }

      // Centres on the actor before the boundary clamps below, so a snap still ends inside the
      // level.
      if (Actor.snapCamera) {
         cameraX2 = activeData.posX - 120;
         cameraY2 = activeData.posY - 160;
      }

      // Final boundary enforcement
      if (cameraX2 < 0) { cameraX2 = 0; bonusCount = 0; }
      else if (cameraX2 > screenWidth - 240) { cameraX2 = screenWidth - 240; bonusCount = 0; }

      if (cameraY2 < 0) { cameraY2 = 0; charCursor = 0; }
      else if (cameraY2 > levelHeight - 320) { cameraY2 = levelHeight - 320; charCursor = 0; }

      if (cursorY > 0) {
         cameraX2 = activeData.posX - 120;
         cameraY2 = frameCounter2;
         bonusCount = 0;
      } else if (!hasActiveScripts()) {
         // A limit of 0 means no limit in that direction. cursorX2 is the top limit and cursorY2
         // the bottom limit.
         if (minX > 0 && cameraX2 < minX) { cameraX2 = minX; bonusCount = 0; }
         else if (maxX > 0 && cameraX2 > maxX - 240) { cameraX2 = maxX - 240; bonusCount = 0; }

         if (cursorX2 > 0 && cameraY2 < cursorX2) { cameraY2 = cursorX2; charCursor = 0; }
         else if (cursorY2 > 0 && cameraY2 > cursorY2 - 320) { cameraY2 = cursorY2 - 320; charCursor = 0; }
      }

      // The camera has already moved; only the reported steps are cleared.
      if (screenState == 21) {
         bonusCount = 0;
         charCursor = 0;
      }

      // Screen shake
      if (pausedTicks > 0) {
         if (redrawNeeded) {
            // Sustained mode alternates by frame parity and does not count down; it lasts until
            // pausedTicks is changed elsewhere.
            int shake = (frameCounter % 2 >= 1) ? pausedTicks : -pausedTicks;
            cameraY2 += shake;
         } else {
            // Decaying mode: a start of 4 gives +4, -3, +2, -1, then stops.
            int shake = (pausedTicks & 1) != 0 ? -pausedTicks : pausedTicks;
            cameraY2 += shake;
            pausedTicks--;
         }
      }

      // Visible world rectangle (left, top, right, bottom) after shake.
      keyMaskTable[0] = cameraX2;
      keyMaskTable[1] = cameraY2;
      keyMaskTable[2] = cameraX2 + 240;
      keyMaskTable[3] = cameraY2 + 320;
      centerX = cameraX2 + 120;
      centerY = cameraY2 + 152;
   }

   private static int clampStep(int delta, int limit) {
      // Moves half the remaining distance, capped at limit. A delta of 100 with limit 28 gives 28;
      // a delta of 10 gives 5, so the camera eases in.
      int step = delta / 2;
      if (step > limit) step = limit;
      else if (step < -limit) step = -limit;
      return step;
   }

   // Activates a zone; a bounded zone marks the tiles along its edges, to be restored later.
   public static void drawZoneEdges(Actor zone) {
      // Set for every zone type. Only type 1 writes tiles, and only type 1 is flushed by
      // releaseZone.
      activeZone = zone;
      if (activeZone.zoneType == 1) {
         int x0 = activeZone.zoneLimits[0] / 24;
         int y0 = activeZone.zoneLimits[1] / 24;
         int x1 = activeZone.zoneLimits[2] / 24;
         int y1 = activeZone.zoneLimits[3] / 24;

         // Tiles are 24 px. Each edge gets a two-tile-thick strip of tile 20. An axis is skipped
         // when either of its limits falls in tile 0, which also keeps x0 - 1 and y0 - 1 from
         // going negative.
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
      if (activeZone.zoneType == 1)
         flushTileUndo();
      activeZone = null;
   }

   // Sets a tile and remembers its old value for flushTileUndo.
   static void setTile(int x, int y, int value) {
      int idx = x + y * mapWidth;
      if (idx >= gfxData.length) return;
      // Undo stack of (old value, index) pairs. Pre-increment leaves slot 0 unused, so
      // currentMapIndex 0 means empty. cellFlags needs room for two entries per call made before
      // the next flush.
      cellFlags[++currentMapIndex] = gfxData[idx];
      cellFlags[++currentMapIndex] = idx;
      gfxData[idx] = (byte) value;
   }

   private static void flushTileUndo() {
      // Pops index, then old value, in reverse order of writing. Corner tiles are written twice by
      // drawZoneEdges, so restoring the newest entry first leaves the first-saved original value
      // in place.
      while (currentMapIndex > 0) {
         int idx = cellFlags[currentMapIndex--];
         gfxData[idx] = (byte) cellFlags[currentMapIndex--];
      }
   }

   /**
    * Plain write with no undo entry, so releaseZone will not restore it.
    */
   static void writeTile(int x, int y, int value) {
      int idx = x + y * mapWidth;
      if (idx >= gfxData.length) return;
      gfxData[idx] = (byte) value;
   }

   static void setShake(int amount, boolean vertical) {
      redrawNeeded = vertical;
      // The sign of amount is dropped. The flag picks sustained (true) or decaying (false) shake
      // in updateCamera.
      pausedTicks = Math.abs(amount);
   }

   private static void showTwoLines(String rightText, String leftText) {
      showTwoLinesFramed(rightText, leftText, true);
   }

   private static void showTwoLinesFramed(String rightText, String leftText, boolean drawButtons) {
      drawTwoLines(rightText, leftText, drawButtons, false);
   }

   // Draws the soft-key labels in the bottom corners.
   private static void drawTwoLines(String rightText, String leftText, boolean drawButtons, boolean force) {
      // drawDisabled suppresses soft-key labels unless the caller forces them.
      if (drawDisabled && !force) return;
      font.textColor = 0;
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
      String key = getString(menuIdsA[languageIndex], 14);
      if (levelData[chapterIndex][cameraX] == 13)
         key = getString(menuIdsA[languageIndex], 27);
      else if (levelData[chapterIndex][cameraX] == 80)
         key = getString(menuIdsA[languageIndex], 44);

      int lines;
      // Two lines fit the 60 px box centred on y=160. Each extra line grows the box by one
      // lineHeight, half above and half below. With 4 lines and a 12 px height the box becomes 84
      // px starting at y=117.
      if ((lines = font.wrapLines(key, 230)) > 2)
      {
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
      font.drawWrappedText(graphics, key, 120, 160, 230, 3);

      graphics.setClip(0, 280, 240, 40);
      // force is true so the labels draw even when drawDisabled is set.
      drawTwoLines(getString(menuIdsA[languageIndex], 16), getString(menuIdsA[languageIndex], 15), true, true);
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

      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(fadeImage, 120, 160, 3);

      drawProgressBar(frameCounter, 50);
      // Resources are loaded at fixed frames of the loading bar
      if (frameCounter == 16)
      {
         loadStrings(modeCounts[languageIndex]);
         loadStrings(menuIdsA[languageIndex]);
         loadStrings(menuIdsB[languageIndex]);
         loadStrings(levelCounts[languageIndex]);
         loadStrings(mapIndex[languageIndex]);
         language = getString(menuIdsA[languageIndex], 89);
      }
      else if (frameCounter == 31) { openResource("/2"); spriteSheet = createSprite(0); }
      else if (frameCounter == 37) { closeResource(); loadSprites(); }
      else if (frameCounter >= 50) { fadeImage = null; setScreen(26); }
   }


   private static void drawTitleScreen2() throws Exception {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);

      drawProgressBar(frameCounter, 50);

      // Save byte 2 equal to 0 marks the intro as skipped.
      if (frameCounter == 1) { introSkipped = (readByte(saveData, 2) == 0); loadTrig(); }
      else if (frameCounter == 35) {}
      else if (frameCounter == 36) {}
      else if (frameCounter == 38) { spriteSheet.load(0, 0, -1, -1); spriteSheet.unload(); }
      else if (frameCounter == 39) loadSounds();
      else if (frameCounter == 40) resetSpriteState();
      else if (frameCounter >= 50) { setScreen(18); playMusicTrack(0); }
   }

   private static void drawIntroScreen2() {
      graphics.setClip(0, 0, 240, 320);

      try
      { if (fadeImage == null)
            fadeImage = Image.createImage(new StringBuffer().append(resourcePath).append("/u.png").toString()); }
      catch (Exception e)
      { e.printStackTrace(); }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      // Three captions of 20 frames each. At frame 60 both sound flags take the player's current
      // setting.
      if (frameCounter < 20) {
         graphics.drawImage(fadeImage, 120, 160, 3);
         bodyFont.drawLabel(graphics, getString(menuIdsA[languageIndex], 40), 120, 240, 3);
      } else if (frameCounter < 40) {
         bodyFont.drawLabel(graphics, getString(menuIdsA[languageIndex], 41), 120, 160, 3);
      } else if (frameCounter < 60) {
         bodyFont.drawLabel(graphics, getString(menuIdsA[languageIndex], 42), 120, 160, 3);
      } else {
         musicEnabled = effectsEnabled = MusicPlayer.enabled;
         setScreen(81);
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
         openResource("/1"); activeSheet = createSprite(2); activeSheet.load(titleIdx, 0, -1, -1);
         titleImage = activeSheet.frames[titleIdx][0];

         activeSheet = createSprite(3); activeSheet.load(0, 0, -1, -1);
         // Only the Image reference is kept. The sheet's frame slot and the sheet itself are
         // released.
         logoImage = activeSheet.frames[0][0]; activeSheet.frames[0][0] = null; activeSheet = null;

         closeResource();
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   // Title screen: wallpaper, logo and blinking prompt
   private static void drawTitleMenu()
   {
      graphics.setClip(0, 0, 240, 320);

      // A failure before titleImage is set leaves it null, so loading is tried again on the next
      // frame.
      if (titleImage == null) loadTitleImages(0);
      graphics.drawImage(titleImage, 0, 0, 0);
      graphics.drawImage(logoImage, 120, 15, 17);
      drawRow(169, 0);
      font.textColor = 1;
      // The prompt blinks: shown for 5 frames, hidden for 5.
      if (frameCounter % 10 < 5)
         font.drawText(graphics, getString(menuIdsA[languageIndex], 9), 120, 160, 17);

      bodyFont.drawLabel(graphics, getString(menuIdsA[languageIndex], 43), 120, 300, 3);

      if (isHeld(65568))
         setScreen(2);
   }

   // Sound prompt: the answer switches sound off or on
   private static void drawConfirmScreen()
   {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      font.drawText(graphics, getString(menuIdsA[languageIndex], 21), 120, 160, 3);
      showTwoLines(getString(menuIdsA[languageIndex], 16), getString(menuIdsA[languageIndex], 15));

      // Both flags always change together and are passed to MusicPlayer before moving to screen
      // 81.
      if (isHeld(131072)) {
         effectsEnabled = false;
         musicEnabled = false;
         MusicPlayer.setEnabled(musicEnabled);
         setScreen(81);
      } else if (isHeld(262144)) {
         effectsEnabled = true;
         musicEnabled = true;
         MusicPlayer.setEnabled(musicEnabled);
         setScreen(81);
      }
   }

   private static void startTransition()
   {
      setScreen(50);
   }

}
