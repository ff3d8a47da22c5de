package POPZ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

	public static String GAME_PATH = "/POPZ";
	public static int LANG_CHANGE_REQUEST = -1;
	static SpriteSheet SPRITE_BACKGROUND = null;
	private static SpriteSheet[] AUX_SHEETS;
	public static SpriteSheet[] SPRITE_INVENT;
	private static Image imgLogo;
	private static Image imgBackground;
	private static Graphics offscreenGraphics;
	public static int screenState;
	public static int nextScreenState;
	public static int stateTimer;
	static final int[] KEYCOMB_IND = { 0 };
	static final int[] KEYCOMB_MOD = { 3 };
	static final int[] KEYCOMB_IMD = { 4 };
	public static int cameraX;
	public static int cameraY;
	public static int cameraStepX;
	public static int cameraStepY;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static boolean cutsceneActive;
	public static int[] keyBuffer;
	public static boolean needsRepaint;
	public static Actor focusActor;
	public static int dialogBase;
	public static int menuLimit;
	public static boolean scriptCutsceneMode;
	static Graphics screenGraphics;
	public static Actor[] actors;
	public static int actorCount;
	public static int actorCapacity;
	public static int[] actorOrder;
	static int loadStep;
	static int loadTotal;
	private static int menuMode;
	public static int menuSelection;
	static final int[] menuLayout;
	public static int letterboxHeight;
	public static Actor selectedActor;
	public static byte difficulty;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static int shakePower;
	static byte[] settingsData;
	public static Actor player;
	public static Actor companion;
	public static int soundVolume;
	public static int mapWidth;
	private static int mapHeight;
	public static boolean allUnlocked;

	/** Script data per script and track. */
	public static byte[][][] scripts;

	/** Script IDs parallel to scripts array. */
	public static short[] scriptIds;

	/** How many frames each script has been running (-1 if not started, -2 if done). */
	public static short[] scriptFrames;

	/** Read cursor per script track — points at the current keyframe being processed. */
	public static int[][] scriptPos;

	/** True while scene scripts are paused. */
	public static boolean scriptsPaused;

	public static boolean skipRequested;
	public static int nextScript;
	public static int pendingEvent;
	static final int[] paramSizes;
	static byte[] recordData;
	static int lastKeyPress;
	static int pendingKeyPress;
	static int currentHeldKeys;
	static int previousHeldKeys;
	static int heldFrames;
	static int lastKeyCode;
	static int pendingKeyCode;
	static int framesSinceKeyPress;
	static int[] cheatInput;
	static final int[][] cheatCodes;

	/**
	 * Up and down wrap around except in menu mode 2, which clamps to 0..menuLimit-1. Does nothing
	 * for an empty menu, so the modulo never divides by zero.
	 */
	private static void handleMenuNavigation(int itemCount) {
		if (itemCount <= 0) {
			return;
		}
		// 16388 is 16384|4, the bits mapKeyCode gives key -1 and digit '2'. So either one moves
		// up.
		if (isKeyPressed(16388)) {
			if (menuMode == 2 && menuSelection <= 0) {
				return;
			}
			// Adding itemCount-1 and taking the modulo steps back one without going negative. With
			// 5 items, 0 becomes 4.
			menuSelection += itemCount - 1;
			menuSelection %= itemCount;
			playSound(13);
			return;
		}
		// 33024 is 32768|256, the bits for key -2 and digit '8'.
		if (isKeyPressed(33024)) {
			if (menuMode == 2 && menuSelection >= menuLimit - 1) {
				return;
			}
			menuSelection++;
			menuSelection %= itemCount;
			playSound(13);
		}
	}

	/**
	 * Draws two 100-pixel halves mirrored around x=120, each fading from the centre outward. The
	 * result is a 20-pixel band around y-1 with a 1-pixel line on its top and bottom edges.
	 */
	private static void drawSelectionBar(int y) {
		fillGradientRect(offscreenGraphics, 120, y - 10 - 1, 100, 20, -1429334016, 13506560, 0);
		fillGradientRect(offscreenGraphics, 20, y - 10 - 1, 100, 20, 13506560, -1429334016, 0);
		fillGradientRect(offscreenGraphics, 120, y - 10 - 2, 100, 1, -1427721419, 15119157, 0);
		fillGradientRect(offscreenGraphics, 20, y - 10 - 2, 100, 1, 15119157, -1427721419, 0);
		fillGradientRect(offscreenGraphics, 120, y + 10 - 1, 100, 1, -1427721419, 15119157, 0);
		fillGradientRect(offscreenGraphics, 20, y + 10 - 1, 100, 1, 15119157, -1427721419, 0);
	}

	private static void drawSelectionRow(int top, int row) {
		// Rows are 21 pixels apart.
		drawSelectionBar(top + 21 * row);
	}

	/**
	 * A level counts as done when its target, read at 141+2*level, is non-zero and any of the
	 * three values at 159, 177 or 195 reaches it. Each block holds 9 shorts, which is 18 bytes.
	 */
	private static boolean areAllLevelsCompleted() {
		if (allUnlocked) {
			return true;
		}
		for (int level = 0; level < 9; level++) {
			short target = readShort(recordData, 141 + level * 2);
			if (target == 0 || readShort(recordData, 159 + level * 2) < target
					&& readShort(recordData, 177 + level * 2) < target
					&& readShort(recordData, 195 + level * 2) < target) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the packed script blob into one array per track. Each track's bytes run from its type
	 * byte to the end of its last keyframe. A null blob leaves the loaded scripts as they are.
	 */
	private static void loadScripts(byte[] data) {
		if (data == null) {
			return;
		}
		int pos = 0;
		// The script count is a single byte, and script IDs are little-endian shorts.
		short count = (short) data[pos++];
		scripts = new byte[count][][];
		scriptIds = new short[count];
		scriptPos = new int[count][];
		for (int script = 0; script < count; script++) {
			scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			byte trackCount = data[pos++];
			pos += 2;
			scripts[script] = new byte[trackCount][];
			scriptPos[script] = new int[trackCount];
			for (int track = 0; track < trackCount; track++) {
				int trackStart = pos;
				byte trackType = data[pos++];
				pos++;
				// Track types 2 and 3 carry a 2-byte actor ID or actor type. updateScripts reads
				// it at offsets 2 and 3 of the copied track.
				switch (trackType) {
					case 2:
					case 3:
						pos += 2;
						break;
					default:
						break;
				}
				short keyframeCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				int framesStart = pos;
				// Walk the keyframes only to find where the track ends
				for (int keyframe = 0; keyframe < keyframeCount; keyframe++) {
					pos += 2;
					byte commandCount = data[pos++];
					for (int command = 0; command < commandCount; command++) {
						byte opcode = data[pos++];
						// These skip sizes must match exactly what updateScripts consumes per
						// opcode, or every later command is read out of step.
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
									// Reads an actor ID and then 1 to 3 arguments. For example, 34
									// skips 4 bytes and 36 skips 8.
									pos += (((opcode - 34) % 3 + 1) << 1) + 2;
									break;
								case 37:
								case 38:
								case 39:
									// Arguments only: 37 skips 2 bytes and 39 skips 6.
									pos += ((opcode - 34) % 3 + 1) << 1;
									break;
								default:
									break;
							}
						}
					}
				}
				int length = pos - trackStart;
				scripts[script][track] = new byte[length + 2];
				scriptPos[script][track] = framesStart - trackStart;
				System.arraycopy(data, trackStart, scripts[script][track], 0, length);
				// The last two bytes keep the offset of the first keyframe
				scripts[script][track][length] = (byte) (scriptPos[script][track] & 0xff);
				scripts[script][track][length + 1] = (byte) (scriptPos[script][track] >> 8 & 0xff);
			}
		}
		scriptFrames = new short[count];
		resetScripts();
	}

	/**
	 * Rewinds every track cursor using the two trailing bytes appended in loadScripts, and marks
	 * every script as not started.
	 */
	private static void resetScripts() {
		scriptsPaused = false;
		nextScript = -1;
		if (scriptFrames != null) {
			for (int i = 0; i < scriptFrames.length; i++) {
				scriptFrames[i] = -1;
			}
		}
		if (scriptIds != null) {
			for (int script = 0; script < scriptIds.length; script++) {
				byte[][] tracks = scripts[script];
				for (int track = 0; track < tracks.length; track++) {
					byte[] trackData = tracks[track];
					scriptPos[script][track] = (trackData[trackData.length - 2] & 0xff)
							+ (trackData[trackData.length - 1] << 8 & 0xff);
				}
			}
		}
	}

	private static void unloadScripts() {
		scripts = null;
		scriptIds = null;
		scriptFrames = null;
		scriptPos = null;
	}

	/**
	 * In cutscene mode, player and companion motion and held keys are cleared, so input from
	 * before the cutscene does not carry into it.
	 */
	public static void startScript(int index) {
		if (scriptCutsceneMode) {
			cutsceneActive = true;
			letterboxHeight = 35;
			resetKeys();
			player.velocityX = 0;
			player.velocityY = 0;
			player.accelX = 0;
			player.accelY = 0;
			companion.velocityX = 0;
			companion.velocityY = 0;
			companion.accelX = 0;
			companion.accelY = 0;
		}
		scriptFrames[index] = 0;
		// When a different script starts while a follow-up is queued, the chain is cancelled. A
		// later 101 command then clears the queue to -1 instead of queueing again.
		if (nextScript >= 0 && index != nextScript) {
			nextScript = -2;
		}
		Actor.scriptTimer = 0;
	}

	private static void finishScript(int index) {
		boolean allDone = true;
		scriptFrames[index] = -2;
		for (int i = 0; i < scriptFrames.length; i++) {
			if (scriptFrames[i] >= 0) {
				allDone = false;
			}
		}
		// The letterbox is lifted only when no script is still running.
		if (allDone) {
			cutsceneActive = false;
			letterboxHeight = 0;
		}
		refreshScene();
		if (pendingEvent == 308) {
			pendingEvent = -1;
			setState(15);
		}
	}

	public static int findScriptIndex(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * As a side effect, clears scriptCutsceneMode whenever scripts are paused or none is running.
	 */
	private static boolean isScriptRunning() {
		if (scriptsPaused) {
			scriptCutsceneMode = false;
			return false;
		}
		if (scriptFrames != null) {
			for (int i = 0; i < scriptFrames.length; i++) {
				if (scriptFrames[i] >= 0) {
					return true;
				}
			}
		}
		scriptCutsceneMode = false;
		return false;
	}

	private static void updateScripts() {
		if (scriptsPaused) {
			return;
		}
		// The camera step is recomputed each frame, so it stays 0 on frames with no camera move.
		cameraStepX = 0;
		cameraStepY = 0;
		Actor linkedActor = null;
		if (isKeyPressed(131072)) {
			skipRequested = true;
		}
		for (int script = 0; script < scriptIds.length; script++) {
			if (scriptFrames[script] >= 0) {
				boolean finished = true;
				byte[][] tracks = scripts[script];
				// The frame index is the value before the increment, so the first update of a
				// script sees frame 0.
				short frame = scriptFrames[script]++;
				for (int track = 0; track < tracks.length; track++) {
					Actor actor = null;
					byte[] trackData = tracks[track];
					if (scriptPos[script][track] < trackData.length - 2) {
						byte trackType = trackData[0];
						switch (trackType) {
							case 2:
								actor = getActor((trackData[2] & 0xff) + ((trackData[3] & 0xff) << 8));
								break;
							case 3: {
								short actorType = (short) ((trackData[2] & 0xff) + ((trackData[3] & 0xff) << 8));
								// The key is unique per actor type, script and track while script
								// and track stay below 256. The spawned actor is removed when that
								// track finishes.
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
						int pos = scriptPos[script][track];
						int targetX = 0;
						int targetY = 0;
						short targetScale = 0;
						short moveEnd = -1;
						short scaleEnd = -1;
						short keyTime = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
						pos += 2;
						byte commandCount = trackData[pos++];
						for (int command = 0; command < commandCount; command++) {
							byte opcode = trackData[pos++];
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
										// Move targets apply only up to their keyframe time.
										// Later, the cursor moves past the keyframe and the next
										// one takes over.
										if (frame <= keyTime) {
											targetX = valueX;
											targetY = valueY;
											if (opcode == 21) {
												// Negative coordinates keep the actor's current position
												if (valueX < 0) {
													targetX = actor.x;
												}
												if (valueY < 0) {
													targetY = actor.y;
												}
											}
											// Opcode 12 centres the 240x320 view on the point. The
											// clamp then keeps the view inside the map.
											if (opcode == 12) {
												targetX -= 120;
												targetY -= 160;
											}
											if (opcode == 11 || opcode == 12) {
												if (targetX < 0) {
													targetX = 0;
												} else if (targetX > mapWidth - 240) {
													targetX = mapWidth - 240;
												}
												if (targetY < 0) {
													targetY = 0;
												} else if (targetY > mapHeight - 320) {
													targetY = mapHeight - 320;
												}
											}
											moveEnd = keyTime;
										}
										// A spawned actor on a keyframe at time 0 is placed
										// directly instead of interpolated.
										if (trackType == 3 && frame == 0 && keyTime == 0) {
											actor.x = valueX;
											actor.y = valueY;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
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
										if (frame <= keyTime) {
											targetScale = value;
											scaleEnd = keyTime;
										}
										continue;
									}
									case 34:
									case 35:
									case 36: {
										int actorId = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8);
										pos += 2;
										linkedActor = getActor(actorId);
										break;
									}
									case 37:
									case 38:
									case 39:
										break;
									default:
										continue;
								}
								// For 34-39 this gives 1, 2 or 3 arguments. Only the first one is
								// used, as the event ID.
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
								// An actor linked by 34-36 consumes the event, so dispatch
								// normally comes from 37-39 on the exact keyframe frame.
								if (linkedActor != null) {
									linkedActor = null;
								} else if (keyTime == frame) {
									handleScriptEvent(eventId, argCount);
								}
							}
						}
						// The cursor moves past a keyframe only once its time has been reached.
						// Until then, the same keyframe is re-read every frame.
						if (keyTime <= frame) {
							scriptPos[script][track] = pos;
						}
						if (scriptPos[script][track] < trackData.length - 2) {
							finished = false;
						} else if (trackType == 3) {
							removeActor(actor);
						}
						if (moveEnd >= 0) {
							if (trackType == 1) {
								// Each frame covers an equal share of the remaining distance, so
								// the target is reached exactly at moveEnd. For example, going
								// from 0 to 100 with moveEnd 4 from frame 0 gives steps of 100/5,
								// 80/4, 60/3 and so on, each 20.
								cameraStepX = (targetX - cameraX) / (moveEnd - frame + 1);
								cameraX += cameraStepX;
								cameraStepY = (targetY - cameraY) / (moveEnd - frame + 1);
								cameraY += cameraStepY;
							} else if (actor != null) {
								actor.x += (targetX - actor.x) / (moveEnd - frame + 1);
								actor.y += (targetY - actor.y) / (moveEnd - frame + 1);
								actor.updateBounds();
							}
						}
						if (scaleEnd >= 0 && actor != null) {
							// Uses the same interpolation as movement, and copies the scale onto
							// the actor's sprite as well.
							actor.scale += (targetScale - actor.scale) / (scaleEnd - frame + 1);
							SpriteSheet spriteForY = actor.sprite;
							SpriteSheet spriteForX = actor.sprite;
							int scale = actor.scale;
							actor.scaleX = scale;
							spriteForX.scaleX = scale;
							spriteForY.scaleY = scale;
							actor.scaleY = scale;
							actor.updateBounds();
						}
					}
				}
				if (finished) {
					finishScript(script);
					// Starts the queued script and rewinds the finished one, so it can be started
					// again later.
					if (nextScript >= 0 && !skipRequested) {
						startScript(nextScript);
						byte[][] doneTracks = scripts[script];
						for (int track = 0; track < doneTracks.length; track++) {
							byte[] doneData = doneTracks[track];
							scriptPos[script][track] = (doneData[doneData.length - 2] & 0xff)
									+ (doneData[doneData.length - 1] << 8 & 0xff);
						}
					}
				}
			}
		}
	}

	private static void handleScriptEvent(int eventId, int argCount) {
		// Only two-argument events, from opcodes 35 and 38, have an effect.
		if (argCount == 1) {
			return;
		}
		if (argCount == 2) {
			switch (eventId) {
				case 0:
					letterboxHeight = 160;
					return;
				case 1:
					letterboxHeight = 35;
					return;
				case 2:
					letterboxHeight = 0;
					return;
				case 3:
					setState(15);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * paramSizes is indexed from opcode 100. The loader and runCommand rely on the same sizes.
	 */
	private static int getCommandSize(int opcode) {
		return paramSizes[opcode - 100];
	}

	private static int runCommand(int opcode, byte[] data, int pos, int frame, int keyTime) {
		int size = getCommandSize(opcode);
		// Commands at 100 and above run only on the exact keyframe frame. On other frames their
		// bytes are just skipped.
		if (frame != keyTime) {
			return size;
		}
		switch (opcode) {
			case 100: {
				short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				getActor(actorId).setPosition(x, y);
				break;
			}
			case 101: {
				short scriptId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				// Queues the script with this ID to start when the current one finishes. An
				// unknown ID leaves -1, so nothing is queued.
				if (nextScript != -2) {
					nextScript = findScriptIndex(scriptId);
					break;
				}
				nextScript = -1;
				break;
			}
			case 102: {
				short sound = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				// A negative ID stops sound, IDs 0-3 are music, and higher IDs are sound effects.
				if (sound < 0) {
					stopSound();
					break;
				}
				if (sound < 4) {
					playMusic(sound);
					break;
				}
				playSound(sound);
				break;
			}
			case 103:
				stopSound();
				break;
			case 104: {
				short sceneId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				triggerScene(sceneId, true);
				break;
			}
			case 105: {
				short kind = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				if (kind == 1) {
					if (showMessage(8, KEYCOMB_MOD[LANG_CHANGE_REQUEST], x, y)) {
						skipRequested = false;
						setState(21);
					}
					break;
				}
				if (showMessage(2, KEYCOMB_IMD[LANG_CHANGE_REQUEST] + dialogBase, x, y)) {
					skipRequested = false;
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
		// 48-57 are the digit keys '0'-'9', 35 is '#' and 42 is '*'. Each key gets its own bit, so
		// masks can be combined.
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
		// cheatCodes[0].
		if (cheatInput == null) {
			cheatInput = new int[cheatCodes[0].length];
		}
		if (hasKeyInput()) {
			// Shifts in the newest press at the end, keeping the last N presses in order.
			for (int i = 0; i < cheatInput.length - 1; i++) {
				cheatInput[i] = cheatInput[i + 1];
			}
			cheatInput[cheatInput.length - 1] = lastKeyPress;
			for (int code = 0; code < cheatCodes.length; code++) {
				boolean match = true;
				for (int i = 0; i < cheatCodes[code].length; i++) {
					if (cheatInput[i] != cheatCodes[code][i]) {
						match = false;
						break;
					}
				}
				if (match) {
					// Clearing the buffer on a match means the whole sequence must be entered
					// again to trigger it twice.
					cheatInput = null;
					return code;
				}
			}
		}
		return -1;
	}

	private static void updateKeyHistory() {
		// Tests the press delivered during the frame that just ran, before it is replaced. So the
		// count is 1 right after that frame.
		if (lastKeyPress != 0) {
			framesSinceKeyPress = 0;
		}
		framesSinceKeyPress++;
		// When the held keys change, the hold count restarts. A new hold reads -1 on its first
		// update and 0 on the next.
		if (previousHeldKeys != currentHeldKeys) {
			heldFrames = -1;
		}
		if (previousHeldKeys != 0) {
			heldFrames++;
		}
		previousHeldKeys = currentHeldKeys;
		// Presses gathered since the last update are delivered for exactly one frame, then
		// cleared.
		lastKeyPress = pendingKeyPress;
		lastKeyCode = pendingKeyCode;
		pendingKeyPress = 0;
		pendingKeyCode = 0;
	}
}
