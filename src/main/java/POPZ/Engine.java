package POPZ;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Engine extends Canvas implements Runnable
{

	public static String resourcePath = "/POPZ";
	public static int languageIndex = -1;
	static Settings bodyFont;
	static Settings spriteSheet = null;
	public static Settings[] sheets;
	private static Image titleImage;
	private static Image logoImage;
	private static Graphics graphics;
	public static int screenState;
	public static int frameCounter;
	public static int cameraX;
	public static boolean cameraFrozen;
	static final int[] langIndex = {0};
	static final int[] menuIdsB = {1};
	static final int[] modeCounts = {3};
	static final int[] fourIndexes = {4};
	static final int[] mapIndex;
	public static int cameraY;
	public static int cursorX;
	public static int cursorY;
	public static int charCursor;
	public static int viewX;
	public static int viewY;
	public static int targetX;
	public static int targetY;
	public static int timer;
	public static int[] keyMaskTable;
	public static boolean redrawNeeded;
	static int[] cellFlags;
	static boolean jumpInputHeld;
	static final int[] stageTypes;
	public static int dialogState;
	public static boolean active;
	public static byte lastInput;
	public static int inputBlock;
	public static Sprite[] sprites;
	public static int[] animFrames;
	private static int[][] mapLayers;
	public static int spriteCount;
	public static Sprite cursorSprite;
	public static byte keyState;
	public static int levelIndex;
	static byte[] skinBuffer;
	static byte[] menuBuffer;
	public static Sprite player;
	public static int score;
	public static int highScore;
	public static int lives;
	public static int stage;
	public static int timeLeft;
	public static int bonus;
	public static int combo;
	static int loadStep;
	static int keyHistory;
	static int keysNew;
	static int keysRepeat;
	static int currentKey;
	static int keysPressed;
	static int keysJustReleased;
	static int keysReleased;
	private static int titleScrollY;
	public static byte[][] soundData;
	public static Player[] players;
	public static boolean effectsEnabled;
	public static boolean musicEnabled;
	public static int currentTrack;
	public static int pendingTrack;
	private static Sprite dialogSprite;
	public static int gameState;
	public static int textLine;
	public static int soundA;
	public static String[] menuLabels;
	public static int[] lineTypes;
	private static int[] fxBuffer;
	static int animFrame2;
	static int soundC;
	static int actionLockMask;
	public static boolean scrolling;
	static byte[] compressedData;
	static int decoderInputLen;
	static long decoderRange;
	static long decoderCode;
	static byte[] decodeWindow;
	static int decoderInputPos;
	private static short[] dictionary;

	protected final void keyPressed(int keyCode)
	{
		// keysNew is filled before the check, so a blocked press still leaves bit 262144 in it.
		keysNew |= flagForCode(keyCode);

		// On screen 8 keys are dropped while the player is in state 177 or input is blocked
		if((screenState == 8 && player != null && player.state == 177) || (screenState == 8 && inputBlock >= 1))
		{
			// -262145 is ~262144: every key bit except 262144 is dropped, so that key still counts
			// on screen 8.
			clearKeys(-262145);
			return;
		}

		keysPressed |= keysNew;
		currentKey |= keysNew;
	}
	protected final void keyReleased(int keyCode)
	{
		keysReleased |= flagForCode(keyCode);
		// Released keys leave currentKey at once; the other sets keep them until cleared.
		currentKey &= ~keysReleased;
	}
	public static boolean isPressedThisFrame(int mask)
	{
		if((keysPressed & mask) != 0)
			return true;
		else
			return false;
	}
	public static boolean isHeld(int mask)
	{
		if((keyHistory & mask) != 0)
			return true;
		else
			return false;
	}
	public static boolean isJustReleased(int mask)
	{
		if((keysJustReleased & mask) != 0)
			return true;
		else
			return false;
	}
	private static boolean anyHeld()
	{
		if(keyHistory != 0)
			return true;
		else
			return false;
	}
	public static void clearInput()
	{
		currentKey = 0;
		keysPressed = 0;
		keyHistory = 0;
		keysJustReleased = 0;
		keysNew = 0;
		keysReleased = 0;
		keysRepeat = 0;
		Sprite.resetInput();
	}
	/**
	 * Removes the mask bits from every key set, so a key already counted this frame cannot fire
	 * again.
	 */
	public static void clearKeys(int mask)
	{
		currentKey &= ~mask;
		keysPressed &= ~mask;
		keyHistory &= ~mask;
		keysJustReleased &= ~mask;
		keysNew &= ~mask;
		keysReleased &= ~mask;
		keysRepeat &= ~mask;
	}

	private static void renderMessageScreen()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);

		if(screenState == 6 && titleImage != null)
		{
			graphics.drawImage(titleImage, 0, 0, 0);
			fillBands(graphics, 0, 0, 240, 320, 0xB0000000);
		}

		// Keeps the scrolling text inside the top 280 rows.
		graphics.setClip(0, 0, 240, 280);
		String str = "222";

		// languageIndex starts at -1 and the language tables have one entry, so it must be 0
		// before any text is drawn.
		if(screenState == 6)
			str = getString(menuIdsB[languageIndex], 0);

		if(screenState == 24)
		{
			bodyFont.drawString(graphics, str, 120, 160, Graphics.HCENTER|Graphics.VCENTER);
		}
		else
		{
			// scroll the text upwards and wrap once it has left the top
			bodyFont.drawString(graphics, str, 120, titleScrollY, Graphics.TOP|Graphics.HCENTER);
			titleScrollY--;
			// Once the text has moved 6 pixels past the top, it restarts at the bottom of the
			// clip.
			if(bodyFont.textHeight(str, 240) + titleScrollY < -6)
				titleScrollY = 280;
		}

		graphics.setClip(0, 0, 240, 320);
		showTwoLines((screenState == 24) ? ("") : (getString(langIndex[languageIndex], 18)),(screenState == 6) ? ("") : (getString(langIndex[languageIndex], 17)));

		if(isHeld(262144) && screenState == 20)
		{
			setScreen(9);
			return;
		}
		if(isHeld(327712) && screenState == 24)
		{
			setScreen(27);
			return;
		}
		// These keys are consumed here so they never reach the popState check below.
		if(isPressedThisFrame(65568))
		{
			return;
		}
		if(isPressedThisFrame(16388))
		{
			return;
		}
		if(isPressedThisFrame(33024))
		{
			titleScrollY = titleScrollY - 5;
			return;
		}
		if(isHeld(131072) && screenState != 24)
		{
			popState();
		}
	}

	private static void loadSounds()
	{
		try
		{
			if(soundData == null)
				soundData = new byte[14][];

			// Resource "/16" holds 14 sounds: 0 to 3 are music, 4 to 13 are effects.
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
		createPlayers();
	}

	private static void createPlayers()
	{
		if(players == null)
			players = new Player[14];

		for(int index = 0;index < soundData.length;index++)
		{
			try
			{
				if(soundData[index] == null ||soundData[index].length <= 0)
					continue;
				// The format is picked from the header: RIFF as WAV, MThd as MIDI, anything else
				// as AMR. Data under 4 bytes throws, is caught, and the slot stays empty.
				if(soundData[index][0] == 'R' && soundData[index][1] == 'I' && soundData[index][2] == 'F' && soundData[index][3] == 'F')
					players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),"audio/x-wav");
				else if(soundData[index][0] == 'M' && soundData[index][1] == 'T' && soundData[index][2] == 'h' && soundData[index][3] == 'd')
					players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),"audio/midi");
				else
					players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),"audio/amr");

				players[index].realize();
				players[index].prefetch();
				// The raw bytes are freed only after a successful prefetch; failed slots keep
				// them.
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
		// Stopped first because stopMusic reads players[currentTrack].
		stopMusic();
		if(players != null)
		{
			for(int index = 0;index < players.length;index++)
			{
				if(players[index] != null)
				{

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
		playMusicTrack(track);
	}

	private static void playMusicTrack(int track)
	{
		pendingTrack = -1;
		if(musicEnabled && track >= 0 && track < 4 && players[track] != null)
		{

			// Asking for the track already playing does not restart it.
			if(track == currentTrack)
				return;

			try
			{
				players[track].start();
			}

			catch(Exception ex)
			{
				ex.printStackTrace();

			}

			currentTrack = track;
		}
	}

	private static void stopMusic()
	{
		if(currentTrack >= 0)
		{

			try
			{
				players[currentTrack].stop();
				// Rewinding here makes the next start play from the beginning.
				players[currentTrack].setMediaTime(0L);
				currentTrack = -1;
			}

			catch(Exception ex)
			{

				// Reset even on failure so a broken player is not stopped again.
				currentTrack = -1;
				ex.printStackTrace();
			}

		}

		pendingTrack = -1;
	}

	public static void playEffect(int index)
	{
		playEffectTrack(index);
	}

	public static void playEffectTrack(int index)
	{
		if(effectsEnabled && index >= 4 && index < 14 && players[index] != null)
		{

			try
			{

				// 400 is Player.STARTED: the effect is already playing
				if(players[index].getState() == 400)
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

				players[index].setMediaTime(0L);
				players[index].start();

			}

			catch(Exception ex)
			{
				return;

			}

		}

	}

	public static boolean setTextPage(int state, int labelBase, int first, int last)
	{
		if(first == -1)
			return false;

		gameState = state;

		// States 0, 4, 5 and 7 show one label and state 8 two; the rest show a run of lines.
		if(state == 0 || state == 4 || state == 5 || state == 7)
		{

			menuLabels[0] = getString(labelBase, first);

		}

		else if(state == 8)
		{

			menuLabels[0] = getString(labelBase, first);
			menuLabels[1] = getString(labelBase, last);

		}

		else
		{

			// At least one line is shown when last is below first.
			if(last < first)
				last = first;

			soundA = last - first + 1;

			// each line starts with a digit giving its layout type
			for(int line = 0;line < soundA;line++)
			{

				String text = getString(labelBase, first + line);
				// Each line starts with a digit giving its layout type, e.g. "1Hi" becomes type 1
				// and "Hi". lineTypes and menuLabels need soundA slots.
				lineTypes[line] = text.charAt(0) - 48;
				menuLabels[line] = text.substring(1, text.length()).trim();

			}

			textLine = 0;
		}

		// animFrame2 is the first visible line and soundC the count of revealed characters.
		animFrame2 = 0;
		soundC = 1;
		cursorX = 0;
		cursorY = 0;
		return true;
	}

	private static void resetSpriteState()
	{

		dialogSprite = new Sprite();
		dialogSprite.sheet = spriteSheet;
		dialogSprite.frame = 0;

		// 0xC0000000 is black at alpha 0xC0. drawRectOutline blends it with drawRGB, so fxBuffer
		// needs width * 10 ints (2400 for 240).
		for(int index = 0;index < fxBuffer.length;index++)
			fxBuffer[index] = 0xC0000000;

	}

	private static void drawRectOutline(int x, int y, int width, int height)
	{
		// Fills in 10-row strips, so the last strip can run up to 9 rows past height.
		for(int offset = 0;offset < height;offset += 10)
			graphics.drawRGB(fxBuffer, 0, width, x, y + offset, width, 10, true);

		graphics.setColor(0x4DD3EA);
		graphics.drawLine(x, y - 2, x + width, y - 2);
		graphics.drawLine(x, y + height + 1, x + width, y + height + 1);

		// The side lines are skipped when the box spans the full 240-pixel width.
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

	private static void updateMenu()
	{
		graphics.setClip(0, 0, 240, 320);
		renderFrame();
		int panelY = 0;

		switch(gameState)
		{

			case 0:
			case 4:
			case 5:
			{
				int textY;

				if(gameState != 4 && gameState != 5)
					textY = 240;
				else
					textY = 60;

				int h;

				if((h = bodyFont.textHeight(menuLabels[0], 240) + 4) < 60)
					h = 60;

				// Keeps the bottom border (textY + h + 1) on the 320-pixel screen; with h = 90,
				// textY becomes 227.
				if(textY + h > 317)
					textY = 317 - h;

				if(gameState != 4 && gameState != 5)
				{
					drawRectOutline(0, textY, 240, h);
				}
				else
				{
					drawRectOutline(0, textY, 240, 240);
				}

				if(gameState != 4 && gameState != 5)
					bodyFont.drawWrapped(graphics, menuLabels[0], 120, textY + h / 2, 230, Graphics.HCENTER|Graphics.VCENTER);
				else
					bodyFont.drawWrapped(graphics, menuLabels[0], 120, textY + 120, 230, Graphics.HCENTER|Graphics.VCENTER);

				if(!isHeld(65568) && !isPressedThisFrame(actionLockMask))
					break;

				if(gameState == 5)
				{
					setScreen(15);
					return;
				}

				setScreen(8);
				return;
			}
			case 1:
			case 2:
			case 3:
			{
				graphics.setClip(0, 0, 240, 320);

				// Type 1 puts the panel at the bottom and types 2 and 3 at the top; any other type
				// keeps y 0.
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

				drawRectOutline(0, panelY, 240, 80);
				dialogSprite.y = panelY + 0;
				dialogSprite.draw(0, 0);

				if(scrolling && animFrame2 > 0)
					bodyFont.moreMark = 1;
				else
					bodyFont.moreMark = 0;

				// Line spacing is widened only for this page and restored straight after.
				bodyFont.lineSpacing = 4;
				bodyFont.drawPage(graphics, menuLabels[textLine], 50, panelY + 4, 185, animFrame2, 5, soundC, 20);
				bodyFont.lineSpacing = 3;

				showTwoLinesFramed(getString(langIndex[languageIndex], 20), getString(langIndex[languageIndex], 17), false);

				if(isHeld(327712))
				{
					int pushAmount = 0;
					boolean fullyScrolled = false;
					int pageChars = bodyFont.pageLength(menuLabels[textLine], 185, animFrame2, 5);

					// first show the whole page, then turn to the next one
					if(soundC < pageChars)
					{
						soundC = pageChars;
					}
					else
					{
						pushAmount = 1;
						scrolling = bodyFont.hasMore;
					}
					if(pushAmount != 0)
					{
						animFrame2 = animFrame2 + 5;
						int totalLines;

						// Pages hold 5 lines; for 12 lines there are 3 pages, and the line ends
						// once animFrame2 reaches 15.
						if((totalLines = bodyFont.lineCount(menuLabels[textLine], 185)) <= 5 || animFrame2 / 5 > (totalLines + 5 - 1) / 5 - 1)
							fullyScrolled = true;
					}
					if(fullyScrolled)
					{
						if(textLine < soundA)
							textLine++;

						animFrame2 = 0;
						soundC = 1;
					}
				}
				else if(isHeld(131072))
				{
					textLine = soundA;
					scrolling = false;
				}
				else if(soundC < bodyFont.pageLength(menuLabels[textLine], 185, animFrame2, 5))
					soundC += 3;

				if(textLine == soundA)
				{
					if(gameState == 1)
					{
						if(dialogState == 9)
						{
							dialogState = 0;
							resetGame();
							setScreen(2);
							return;
						}

						setScreen(8);
						return;
					}

					if(gameState == 3)
					{
						setScreen(15);
						return;
					}

					setScreen(8);
				}

				break;
			}
			case 8:

				drawIntroScreen();
				return;

			default:
				break;
		}
	}

	private static void drawDialog(int messageIndex)
	{
		String text = getString(modeCounts[languageIndex], messageIndex);
		// Panel height is lines times line height plus 10, anchored to the bottom; 3 lines of 14
		// pixels give 52.
		int messageHeight = bodyFont.lineCount(text, 200) * bodyFont.lineHeight() + 10;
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
		// Reading past the input yields 0xFF instead of throwing, so a truncated stream decodes
		// garbage rather than failing.
		if(decoderInputPos == decoderInputLen)
			return 0xFF;
		else
			return compressedData[decoderInputPos++] & 0xFF;
	}

	private static void initDecoderInput(byte[] input, int inputLength)
	{
		compressedData = input;
		decoderInputLen = inputLength;
		decoderInputPos = 0;
		decoderCode = 0L;
		decoderRange = 0xFFFFFFFFL;

		// The first five bytes prime the 32-bit code value.
		for(int index = 0;index < 5;index++)
			decoderCode = decoderCode << 8 | readDecoderByte();

	}

	// adaptive range decoder: decodes one bit with probability slot probIndex
	private static int decodeBit(int probIndex)
	{
		long bound = (decoderRange >> 11) * dictionary[probIndex];

		if(decoderCode < bound)
		{

			decoderRange = bound;
			int p1 = 2048 - dictionary[probIndex];
			dictionary[probIndex] += p1 >> 5;

			// Keeps the range above 2^24 by shifting in one more input byte.
			if(decoderRange < 16777216L)
			{
				decoderCode = decoderCode << 8 | readDecoderByte();
				decoderRange <<= 8;
			}

			return 0;
		}

		else
		{
			decoderRange -= bound;
			decoderCode -= bound;
			dictionary[probIndex] -= dictionary[probIndex] >> 5;

			if(decoderRange < 16777216L)
			{
				decoderCode = decoderCode << 8 | readDecoderByte();
				decoderRange <<= 8;
			}

			return 1;
		}

	}
	/**
	 * Follows the match byte bit by bit until a decoded bit differs, then finishes as a plain
	 * tree. The result is 256 to 511, so callers mask with 255.
	 */
	private static int decodeLiteral(int probBase, byte value)
	{
		int symbol = 1;

		do
		{

			int matchBit = value >> 7 & 1;
			value = (byte)(value << 1);
			int bit = decodeBit(probBase + ((1 + matchBit) << 8) + symbol);
			symbol = symbol << 1 | bit;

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
		int i1 = 1;

		while((i1 = i1 << 1 | decodeBit(probBase + i1)) < 256)
			;

		return i1;
	}
	/**
	 * Reads bitCount bits MSB first through a tree and drops the leading 1; 3 bits give 0 to 7.
	 */
	private static int decodeDirectBits(int probBase, int bitCount)
	{
		int symbol = 1;

		for(int i = bitCount;i > 0;i--)
			symbol = (symbol << 1) + decodeBit(probBase + symbol);

		return symbol - (1 << bitCount);
	}
	/**
	 * Returns 0 to 7, 8 to 15 or 16 to 271, depending on two choice bits.
	 */
	private static int decodeDistance(int probBase, int posState)
	{
		if(decodeBit(probBase + 0) == 0)
			return decodeDirectBits(probBase + 2 + (posState << 3), 3);

		else if(decodeBit(probBase + 1) == 0)
			return 8 + decodeDirectBits(probBase + 130 + (posState << 3), 3);

		else
			return 16 + decodeDirectBits(probBase + 258, 8);

	}

	/**
	 * Same tree walk as decodeDirectBits, but the bits are assembled LSB first.
	 */
	private static int decodeReverseBits(int probBase, int bitCount)
	{
		int m = 1;
		int symbol = 0;

		for(int index = 0;index < bitCount;index++)
		{

			int bit = decodeBit(probBase + m);
			m = (m << 1) + bit;
			symbol |= bit << index;

		}

		return symbol;
	}
	/**
	 * Bits with a fixed even probability: the range is halved per bit and no table entry is
	 * adapted.
	 */
	private static int decodeDirect(int bitCount)
	{
		long range = decoderRange;
		long code = decoderCode;
		int symbol = 0;

		for(int index = bitCount;index > 0;index--)
		{

			range >>= 1;
			symbol <<= 1;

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
		int inputLength = input.length;
		int literalCount = 1846 + (768 << lc + lp);
		short[] probs = dictionary;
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
		int posMask = (1 << pb) - 1;
		int prevByteMask = (1 << lp) - 1;

		// bufferSize counts bytes at two per probability; if it is too small, nothing is decoded
		// and decodeWindow is left as it was.
		if(bufferSize < literalCount * 2)
			return;

		for(int index = 0;index < literalCount;index++)
			probs[index] = (short)1024;

		initDecoderInput(input, inputLength);

		while(outPos < outputLength)
		{

			posState = outPos & posMask;

			// Slot index is state * 16 + posState, so a posState of up to 15 (pb up to 4) stays
			// inside the 192-entry block.
			if(decodeBit(0 + (nextState << 4) + posState) == 0)
			{

				// The literal context takes the low lp bits of the position and the top lc bits of
				// the previous byte, 768 probabilities per context.
				int base = 1846 + 768 * (((outPos & prevByteMask) << lc) + ((prevByte & 255) >> (8 - lc)));

				if(nextState < 4)
					nextState = 0;

				else if(nextState < 10)
					nextState -= 3;

				else
					nextState -= 6;

				// A literal straight after a match is coded against the byte at distance rep0.
				if(afterMatch != 0)
				{

					prevByte = decodeLiteral(base, decodeWindow[outPos - rep0]) & 255;
					afterMatch = 0;
				}

				else
					prevByte = decodeBitTree(base) & 255;

				decodeWindow[outPos++] = (byte) prevByte;
			}

			else
			{

				afterMatch = 1;
				int len;

				if(decodeBit(192 + nextState) == 1)
				{

					if(decodeBit(204 + nextState) == 0)
					{

						if(decodeBit(240 + (nextState << 4) + posState) == 0)
						{

							if(nextState < 7)
								nextState = 9;

							else
								nextState = 11;

							// Short rep: copies a single byte from rep0 without decoding a length.
							prevByte = decodeWindow[outPos - rep0] & 255;
							decodeWindow[outPos++] = (byte)prevByte;
							continue;
						}
					}

					else
					{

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

					len = decodeDistance(1332, posState);
					nextState = (nextState < 7) ? 8 : 11;
				}

				else
				{

					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					nextState = nextState < 7 ? 7 : 10;
					len = decodeDistance(818, posState);
					// The distance slot uses one of 4 trees of 64, picked by the decoded length
					// capped at 3.
					rep = decodeDirectBits(432 + ((len < 4 ? len : 3) << 6), 6);

					if(rep >= 4)
					{

						// Slots 4 and up give footer bits; slot 6 gives footerBits 2 and
						// footerBase 8, so the distance is 8 to 11.
						int footerBits = (rep >> 1) - 1;
						int footerBase = (2 | rep & 1) << footerBits;

						if(rep < 14)
							rep0 = footerBase + decodeReverseBits(688 + footerBase - rep - 1, footerBits);

						else
						{
							// Slots 14 and up take their middle bits with a fixed probability and
							// the low 4 bits from the aligned tree at 802.
							footerBase = footerBase + (decodeDirect(footerBits - 4) << 4);
							rep0 = footerBase + decodeReverseBits(802, 4);
						}

					}

					else
						rep0 = rep;

					// Turns the zero-based distance into a back offset of at least 1.
					rep0++;
				}

				// decodeDistance yields 0 to 271, so copies are 2 to 273 bytes long.
				len += 2;

				// A back offset beyond outPos throws ArrayIndexOutOfBoundsException; the copy
				// stops at outputLength even when the match is longer.
				do
				{
					prevByte = decodeWindow[outPos - rep0] & 255;
					decodeWindow[outPos++] = (byte) prevByte;
				}

				while(--len > 0 && outPos < outputLength);

			}

		}

	}

}
