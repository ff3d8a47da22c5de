package POPZ;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
	public static String resourcePath = "/POPZ";
	public static int languageIndex = -1;
	static SpriteSheet font;
	static SpriteSheet bodyFont;
	static SpriteSheet activeScreen = null;
	private static SpriteSheet[] auxSheets;
	public static SpriteSheet[] sheets;
	private static Image titleImage;
	private static Image logoImage;
	private static Image backgroundImage2;
	private static Random random;
	private static Graphics graphics;
	static int fadeLevel2 = 2;
	public static int menuState = 0;
	public static int screenState;
	public static int frameCounter;
	public static long timestamp;
	public static long frameDelay;
	static final int[] langIndex = { 0 };
	static final int[] menuIdsB = { 1 };
	static final int[] fourIndexes = { 4 };
	static final String[] resourceNames;

	public static int cameraX2;

	public static int cameraY2;

	public static int bonusCount;
	public static int charCursor;
	public static int anchorX;
	public static int anchorY;
	public static int minX;
	public static int maxX;
	public static int cursorX2;
	public static int cursorY2;
	public static int gameState3;
	public static int lastFacing;
	public static int actionCode;
	public static int centerY;
	public static int globalTimer;
	public static int lives;
	public static Actor activeData;
	public static Actor activeZone;
	static int[] cellFlags;
	static int currentMapIndex;
	static int pausedTicks;
	private static SpriteSheet activeSheet;
	static final int[] stageTypes;
	public static int stage;
	static Image backgroundImage;
	public static byte lastInput;
	public static int idleTimer;
	public static int dialogState;
	private static Image edgeShade;
	public static Actor[] backSprites;
	public static int groundX;
	public static int fadeLevel;
	public static int[] animFrames;
	static int animTick;
	static int combo;
	public static int layerCount;
	public static int cameraX;
	static int gameMode;
	static final int[] itemTimes;
	public static int cameraY;
	public static int currentScroll;
	public static Actor boss;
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
	private static int[][] tileLayout;
	public static Actor player;
	public static Actor doorUnit;
	public static Actor flagUnit;
	public static Actor exitUnit;
	public static int actorCapacity;
	public static Actor[] objects;
	public static int objectCount;
	public static int activeEnemies;
	public static Actor[] items;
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
	static int[] sinTable;
	private static int[] chunkOffsets;
	public static int pageCount;
	static byte[] saveData;
	static int frameIndex;
	public static int soundA;
	static int animFrame2;
	static int soundC;
	public static int lastPlayedId;
	static int[] cooldowns;
	static int[] colCache;

	private static void enqueue(Actor unit) {
		// bonusPoints acts as the queue capacity. Units past it are dropped without notice.
		if (extraCount >= bonusPoints)
			return;
		extraObjects[extraCount++] = unit;
	}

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
		// This changes the live unit as well as the saved copy, so a kind 42 unit in state 19
		// continues in state 20 after saving.
		if (unit.kind == 42 && unit.state == 19) {
			unit.setState(20);
		}

		frameData[index * 14] = (byte) unit.state;
		frameData[index * 14 + 1] = (byte) unit.frame;

		// Record layout, 14 bytes per unit: 0 state, 1 frame, 2-3 posX, 4-5 posY, 6-9 mode, 10-13
		// flags. Positions are cut to 16 bits.
		writeShort(frameData, index * 14 + 2, (short)unit.posX);
		writeShort(frameData, index * 14 + 4, (short)unit.posY);

		// A kind 66 unit idle in mode 5 is stored as mode 6 with flag 16 set. The unit itself
		// keeps mode 5.
		if (unit.kind == 66 && unit.mode == 5 && unit.state == 0) {
			writeInt(frameData, index * 14 + 6, 6);
			writeInt(frameData, index * 14 + 10, unit.flags | 16);
		} else {
			writeInt(frameData, index * 14 + 6, unit.mode);
			writeInt(frameData, index * 14 + 10, unit.flags);
		}
	}

	private static void loadUnit(Actor unit, int index) {
		unit.posX = readShort(frameData, index * 14 + 2);
		unit.posY = readShort(frameData, index * 14 + 4);

		unit.mode = readInt2(frameData, index * 14 + 6);
		unit.flags = readInt2(frameData, index * 14 + 10);

		// A kind 56 unit saved in mode 4 comes back in mode 1, phase 1, with flag 16 set. Its
		// saved state and frame are not restored.
		if (unit.kind == 56 && unit.mode == 4) {
			unit.mode = 1;
			unit.phase = 1;
			unit.flags |= 16;
			unit.resetAnimation();
			return;
		}

		unit.state = frameData[index * 14];
		unit.frame = frameData[index * 14 + 1];
	}

	private static void loadLevel(boolean fromSave) {
		Actor.idCounter = 0;
		// hitX and hitY come from fixed values in modes 1 and 2, from the checkpoint when its
		// first short is non-zero, and otherwise from per-layer and per-stage bytes of saveData.
		if (gameMode == 1 || gameMode == 2) {
			hitX = 0;
			hitY = 255;
		} else if (fromSave && readShort(Actor.saveBlock, 0) != 0) {
			hitX = readByte(Actor.saveBlock, 16);
			hitY = readByte(Actor.saveBlock, 17);
		} else {
			hitX = readByte(saveData, 12 + layerCount);
			hitY = readByte(saveData, 15 + layerCount * 9 + stage);
		}
		Actor.spawnList = null;
		short[] fields = new short[20];
		int pos = 0;
		Actor.clearAll();

		if (!fromSave) {
			for (int slot = 0; slot < actorCapacity; slot++) {
				actorSlotMap[slot] = 0;
			}
		}
		int unitCount = 0;
		Actor.spawnedCount = 0;
		Actor.initPool(50);
		// Each record is a count byte followed by that many little-endian 16-bit fields, and
		// fields[0] is the type. fields has 20 entries, so count must not exceed 20.
		while (pos < dataBlock.length) {
			byte count = dataBlock[pos++];
			if (pos < dataBlock.length - 1) {
				// Records of type 77 carry path data; types 70, 28, 64 and 62 are skipped.
				short type;
				if ((type = (short) ((dataBlock[pos] & 0xff) + (dataBlock[pos + 1] << 8))) == 77) {
					pos += 2;
					Actor.loadPath(dataBlock, pos);
					// Shift binds looser than minus, so this adds (count - 1) * 2. With the two
					// bytes above, the record again uses count * 2 bytes.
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
			if ((type = fields[0]) == 0 && (gameMode == 2 ? fields[4] == 0 : fields[4] == 1)) {
				continue;
			} else if (gameMode == 2 && type != 0 && type != 57) {
				continue;
			}
			try {
				unit = new Actor(fields);
			} catch (Exception ex) {
				Exception cause = ex;
				ex.printStackTrace();
			}
			if (unit.kind != 0) {
				// Slots are numbered in record order, including units skipped below. The 14-byte
				// frameData entries therefore only line up while dataBlock keeps the same records
				// in the same order between save and load.
				unit.slot = unitCount++;
				if (!fromSave) {
					saveUnit(unit, unitCount - 1);
				} else {
					// A state byte of -99 marks a unit removed before the save. It is not rebuilt.
					if (frameData[(unitCount - 1) * 14] == -99) {
						continue;
					}
					// A kind 65 unit that starts in state 0 keeps its fresh values.
					if (unit.kind != 65 || unit.state != 0) {
						loadUnit(unit, unitCount - 1);
					}
				}
			}
			if (unit.kind != 0 && unit.kind != 37) {
				if (unit.kind == 13 && doorUnit == null) {
					doorUnit = unit;
				}
				addActor(unit);
				objects[objectCount - 1].slot = unitCount - 1;
			} else if (player == null) {
				player = unit;
			}
		}
		Actor.linkAll();
	}

	private static void resetObjects() {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		objectCount = 0;
		freeSlotCount = 0;
		player = null;
		doorUnit = null;
		activeZone = null;
		flushTileUndo();
	}

	// Builds a plain, a recoloured and a grey image of every font glyph.
	private static void loadSprites() throws Exception {
		openResource("/1");
		font = createSprite(0);
		font.spacing = -3;
		// The tinted and grey buffers are fixed at 1000 ints, so no glyph may exceed 1000 pixels
		// (w * h).
		int[] argb = new int[1000];
		int[] grey = new int[1000];
		font.tintedFrames = new Image[3][font.frameCount];
		for (int i = 0; i < font.frameCount; i++) {
			byte w = font.widths[i];
			byte h = font.heights[i];
			int[] pixels = font.getPixels(i, 0);
			for (int p = 0; p < w * h; p++) {
				int r = pixels[p] >> 16 & 255;
				int g = pixels[p] >> 8 & 255;
				int b = pixels[p] & 255;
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
				int tb = nb;
				int tg = ng;
				if (ng < 208) {
					tg = tg * 3 >> 2;
				}
				// The tinted copy swaps red and blue and cuts green to 3/4 when green is below
				// 208.
				argb[p] = a << 24 | tb << 16 | tg << 8 | nr;
				int avg = (nr + ng + nb) / 3;
				grey[p] = a << 24 | avg << 16 | avg << 8 | avg;
			}
			font.tintedFrames[0][i] = Image.createRGBImage(pixels, w, h, true);
			font.tintedFrames[1][i] = Image.createRGBImage(argb, w, h, true);
			font.tintedFrames[2][i] = Image.createRGBImage(grey, w, h, true);
		}
		bodyFont = createSprite(1);
		bodyFont.loadImages(0, 0, -1, -1);
		bodyFont.loadImages(1, 0, -1, -1);
		bodyFont.finishLoading();
		bodyFont.spacing = -1;
		closeResource();
	}

	private static void loadChunk(int id) throws Exception {
		openResource(resourceNames2[id]);
		byte[] data = readResource(0);
		byte[] scripts = readResource(10);
		closeResource();
		dataBlock = data;
		loadScripts(scripts);
	}

	/**
	 * Walks the same record format as loadLevel and flags, in tempBuffer, every sheet that some
	 * record type needs.
	 */
	private static void markUsedSprites() {
		for (int i = 0; i < 52; i++) {
			tempBuffer[i] = 0;
		}
		short[] fields = new short[20];
		int pos = 0;
		while (pos < dataBlock.length) {
			byte count = dataBlock[pos++];
			for (int j = 0; j < count; j++) {
				fields[j] = (short) ((dataBlock[pos++] & 0xff) + (dataBlock[pos++] << 8));
			}
			if (fields[0] < Actor.sheetForKind.length && Actor.sheetForKind[fields[0]] != -1) {
				tempBuffer[Actor.sheetForKind[fields[0]]] = 1;
			}
		}
	}

	/**
	 * Performs one loading step per call, for callers that step upward from 11. Returns true only
	 * once step passes 86. Errors are printed and the step counts as done.
	 */
	private static boolean runLoadStep(int step) {
		System.gc();
		try {
			if (step == 11) {
				// fourIndexes has a single entry, so languageIndex must be 0 here.
				loadStrings(fourIndexes[languageIndex] + stage);
			} else if (step == 12) {
			} else if (step == 13) {
				loadMap(stage);
			} else if (step < 18) {
				int idx;
				loadStageSprites(idx = step - 14);
			} else if (step == 18) {
				loadChunk(stage);
			} else if (step == 19) {
				// Resource /3 stays open from here to step 79. Every sheet created in steps 20 to
				// 78 reads from it, so those steps must stay in this range.
				openResource("/3");
				markUsedSprites();
			} else if (step < 72) {
				int idx;
				// Steps 20 to 71 map to sheet indexes 0 to 51. Index 36 loads the common sprites
				// instead of a sheet.
				if ((idx = step - 20) == 36) {
					Actor.loadCommonSprites();
				} else if (tempBuffer[idx] == 1 || gameMode == 2) {
					if (gameMode == 2 && idx != 0 && idx != 19 && idx != 15 && idx != 35 && idx != 23 && idx != 40
							&& idx != 27 && idx != 6) {
						// In mode 2 only a fixed set of sheets is built. This return skips the gc
						// and sleep below.
						return false;
					}
					sheets[idx] = createSprite(idx);
				}
			} else if (step == 72 || step == 73 || step == 74) {
			} else if (step == 75) {
				sheets[25] = createSprite(25);
			} else if (step == 76) {
				if (stageTypes[stage] == 4) {
					sheets[28] = createSprite(28);
				}
			} else if (step == 77 || step == 78) {
			} else if (step == 79) {
				closeResource();
			} else if (step == 80) {
				openResource("/4");
				if (stageTypes[stage] != 4) {
					if (stageTypes[stage] == 2) {
					}
					sheetKind = 0;
					backgroundSheet = createSprite(sheetKind);
					if (backgroundSheet != null) {
						int dir = stage == 3 ? 1 : 0;
						backgroundSheet.loadImages(dir, 0, -1, -1);
						backgroundSheet.finishLoading();
						backgroundSheet.variant = dir;
					}
				}
				closeResource();
			} else if (step == 81) {
				if (sheets[7] != null) {
					sheets[7].loadImages(0, 0, -1, -1);
					sheets[7].finishLoading();
				}
			} else if (step == 82) {
				if (sheets[51] != null) {
					sheets[51].loadImages(0, 0, -1, -1);
					sheets[51].finishLoading();
				}
				if (sheets[43] != null) {
					sheets[43].loadImages(0, 0, -1, -1);
					sheets[43].finishLoading();
				}
			} else if (step == 83) {
				if (sheets[27] != null) {
					sheets[27].loadImages(0, 0, -1, -1);
					sheets[27].finishLoading();
				}
			} else if (step == 84) {
				if (stageTypes[stage] != 4) {
				}
			} else if (step == 85) {
				if (stageTypes[stage] == 4) {
					initParticles();
				}
			} else if (step == 86) {
				// Must follow the map, chunk and sheet steps, because units are built from
				// dataBlock.
				loadLevel(false);
			} else if (step > 86) {
				return true;
			}
			System.gc();
		} catch (Exception e1) {
			Exception cause = e1;
			e1.printStackTrace();
		}

		try {
			Thread.sleep(10L);
		} catch (Exception e1) {
		}
		return false;
	}

	private static void resetGame() {
		Actor.stopAll();
		resetObjects();
		dataBlock = null;
		Actor.clearAll();
		clearScripts();
		collectGarbage();

		freeMapData();

		lastInput = 0;
		pausedTicks = 0;

		Actor.focus = null;
		activeEnemies = 0;
		activeZone = null;
		anchorY = 0;
		anchorX = 0;
		cursorX = 0;
		Actor.frozen = false;
		pageCount = -1;
		minX = 0;
		maxX = 0;
		cursorX2 = 0;
		cursorY2 = 0;
		Actor.quaking = false;
		Actor.quakeX = 0;
		Actor.quakeY = 0;
		Actor.quakeTime = 0;
		Actor.quakePower = 0;

		if (backgroundSheet != null) {
			backgroundSheet = null;
		}

		clearParticles();
		backgroundImage = null;
		edgeShade = null;
		auxSheets[0] = null;
		auxSheets[1] = null;

		if (boss != null) {
			boss.sprite = null;
			boss = null;
		}

		// References are dropped here so the gc call at the end can reclaim the images.
		for (int i = 0; i < 52; i++) {
			if (sheets[i] != null) {
				sheets[i] = null;
			}
		}

		bonusCount = 0;
		charCursor = 0;
		for (int i = 0; i < actorCapacity; i++) {
			if (items[i] != null) {
				items[i].sprite = null;
				items[i] = null;
			}
		}
		unloadStrings(fourIndexes[languageIndex] + stage);
		if (activeData != null) {
			activeData.sprite = null;
		}
		activeData = null;
		bonusActor = null;
		if (backSprites != null) {
			for (int i = 0; i < backSprites.length; i++) {
				backSprites[i] = null;
			}
			backSprites = null;
		}
		Actor.target = null;
		bossIconActor = null;
		groundX = 36;
		fadeLevel = 24;

		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				effects[i] = null;
			}
			effects = null;
		}
		Actor.levelDone = false;
		cursorY = 0;
		idleTimer = 0;
		dialogState = 0;
		flagUnit = null;
		Actor.lastSound = -1;
		exitUnit = null;
		System.gc();
	}

	private static void startLevel(boolean fromSave) {
		if (!fromSave && stageTypes[stage] != 4) {
			fadeLevel2 = 2;
		}
		Actor.levelDone = false;
		resetCounters();
		resetObjects();
		loadLevel(fromSave);
		// The map is only reloaded for a fresh start. A resume keeps the map already in memory.
		if (!fromSave) {
			freeMapData();
			System.gc();
			try {
				loadMap(stage);
			} catch (Exception e1) {
			}
		}
		if (fromSave) {
			incrementCounter(1);
			short restored;
			// A non-zero first short marks a checkpoint. Its layout is 2 posX, 4 posY, 6 speed, 8
			// flipped, 10 and 12 anim frames, and 14 anim frame 2 in thousands.
			if ((restored = readShort(Actor.saveBlock, 0)) != 0) {
				player.posX = readShort(Actor.saveBlock, 2);
				player.posY = readShort(Actor.saveBlock, 4);
				player.speed = readShort(Actor.saveBlock, 6);
				player.updateBounds();
				player.setState(0);
				player.flipped = readShort(Actor.saveBlock, 8) == 1;
				animFrames[0] = readShort(Actor.saveBlock, 10);
				animFrames[3] = readShort(Actor.saveBlock, 12);
				animFrames[2] = readShort(Actor.saveBlock, 14) * 1000;
			} else {
				resetLevelState();
				player.flipped = false;
			}
		} else {
			resetLevelState();
			// A fresh start clears the checkpoint marker, so a later load from save resets the
			// level state instead.
			writeShort(Actor.saveBlock, 0, (short) 0);
		}
		initLevelState();
		Actor.quaking = false;
		Actor.quakeX = 0;
		Actor.quakeY = 0;
		Actor.quakeTime = 0;
		Actor.quakePower = 0;
		minX = 0;
		maxX = 0;
		cursorX2 = 0;
		cursorY2 = 0;
		initActors();
		resetView();
		resetEffects();
		stopShake();
		lastInput = 0;
		pausedTicks = 0;
		Actor.focus = null;
		activeEnemies = 0;
		activeZone = null;
		anchorY = 0;
		anchorX = 0;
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
		groundX = 36;
		fadeLevel = 24;
		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				effects[i] = null;
			}
			effects = null;
		}
		Actor.resetForLevel();
		cursorY = 0;
		dialogState = 0;
		cameraY = 0;
		idleTimer = 0;
		flagUnit = null;
		Actor.lastSound = -1;
		exitUnit = null;
		setScreen(8);
		handleBackKey();
	}

	private static void initLevelState() {
		if (gameMode == 2) {
			keyState = (byte) 88;
		} else {
			// Example: hitX 7 gives keyState 52 + 12*2 = 76 and bonusPhase 1.
			keyState = (byte) (52 + 12 * (hitX / 3));
		}
		bonusPhase = hitX % 3;

		if (player == null) {
			loadLevel(false);
		}
		try {
			player.palette = keyState;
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
		byte[] data = readResource(id);
		// The size is read from the chunk after the data. Each call overwrites mapWidth and
		// mapHeight, so after loadMap they hold the size of section 7.
		findChunkLength(id + 1);
		mapWidth = readUnsignedShort();
		mapHeight = readUnsignedShort();
		return data;
	}

	private static byte[] readBytes(int id) throws Exception {
		byte[] data;
		return data = readResource(id);
	}

	private static void loadMap(int id) throws Exception {
		openResource(resourceNames2[id]);
		gfxData = readSection(1);
		chunks[0] = readSection(4);
		layerMasks[0] = readBytes(6);
		chunks[1] = readSection(7);
		layerMasks[1] = readBytes(9);
		// Tiles are 24 pixels. Stage type 4 uses a fixed width of 288.
		screenWidth = mapWidth * 24;
		if (stageTypes[id] == 4) {
			screenWidth = 288;
		}
		levelHeight = mapHeight * 24;
		closeResource();
		for (int i = 0; i < gfxData.length; i++) {
			// -1 entries become 0, so tileAt never returns -1 for an in-map cell.
			if (gfxData[i] == -1) {
				gfxData[i] = 0;
			}
		}
		currentMapIndex = -1;
	}

	private static void freeMapData() {
		chunks[0] = null;
		chunks[1] = null;
		layerMasks[0] = null;
		layerMasks[1] = null;
		gfxData = null;
	}

	/**
	 * Cells left, right or below the map read as tile 20. Cells above read as 0 for stage type 4
	 * and 20 otherwise. Type 4 repeats an 11 by 15 layout.
	 */
	public static int tileAt(int x, int y) {
		if (x < 0 || x >= mapWidth || y >= mapHeight) {
			return 20;
		}
		if (stageTypes[stage] == 4) {
			if (y < 0) {
				return 0;
			}
		} else if (y < 0) {
			return 20;
		}
		if (stageTypes[stage] == 4) {
			int col = x % 11;
			int row = y % 15;
			return gfxData[tileLayout[col][row]];
		} else {
			return gfxData[x + y * mapWidth];
		}
	}

	private static void loadTrig() throws Exception {
		openResource("/15");
		findChunkLength(0);
		sinTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sinTable[i] = readIntValue();
		}
		closeResource();
	}

	/**
	 * Angle is in degrees, and the 256 table entries span a full turn. For example, 90 maps to
	 * entry 64.
	 */
	public static int sin(int angle) {
		for (; angle < 0; angle += 360) {

		}
		return sinTable[angle % 360 * 256 / 360];
	}

	/**
	 * Accepts 0 to 256 and returns degrees, or -1 when out of range or when no pair of
	 * neighbouring entries in the first quarter brackets the value.
	 */
	public static int arcsin(int value) {
		if (value > 256 || value < 0) {
			return -1;
		}
		for (int i = 0; i < 64; i++) {
			if (sinTable[i] >= value && sinTable[i + 1] <= value) {
				return (i + 1) * 90 / 64;
			}
		}
		return -1;
	}

	public static int cos(int angle) {
		return sin(90 - angle);
	}

	/**
	 * The result runs from min up to but not including max. Equal bounds return that bound.
	 */
	public static int randomRange(int min, int max) {
		if (max != min) {
			int next;
			if ((next = random.nextInt()) < 0) {
				next *= -1;
			}
			return min + next % (max - min);
		}
		return max;
	}

	/**
	 * Octagonal approximation: dx + dy minus about 5/8 of the smaller side. For example, 100,100
	 * gives 200-50-25+12 = 137 against a true 141, and 3,4 gives 6.
	 */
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
		int small = dx > dy ? dy : dx;
		return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
	}
}
