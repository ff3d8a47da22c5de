package POPZ;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
   public static String resourcePath = "/POPZ";
   public static int languageIndex = -1;
   static SpriteSheet font;
   static SpriteSheet bodyFont;
   static SpriteSheet spriteSheet = null;
   public static SpriteSheet[] sheets;
   public static int menuState = 0;
   public static int frameCounter;
   public static long timestamp;
   public static boolean paused;
   static final int[] langIndex = {0};
   static final int[] menuIdsB = new int[]{1};
   static final int[] levelCounts = new int[]{2};
   static final int[] mapIndex;
   static final String[] resourceNames;
   public static int anchorY;
   public static int minX;
   public static int maxX;
   public static int cursorX2;
   public static int cursorY2;
   public static int lastFacing;
   public static boolean paused2;
   public static Actor activeData;
   public static int itemCount;
   static Image backgroundImage;
   static Graphics bufferGraphics;
   public static int layerCount;
   public static int cameraX;
   private static int[][] levelData;
   private static int[] menuItemFlags;
   static int modeFlag;
   static boolean introSkipped;
   static final int[] itemTimes;
   public static Actor cursorActor;
   public static int cursorX;
   public static int cursorY;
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
   static byte[] saveData;
   public static boolean musicEnabled;
   public static byte saveState;
   private static Image titleImage;
   private static Image logoImage;
   private static Image backgroundImage2;
   private static Graphics graphics;

   /**
    * resId indexes the resource file opened last by openResource.
    */
   static final SpriteSheet createSprite(final int resId) throws Exception {
      final SpriteSheet spr = new SpriteSheet();
      final byte[] data = readResource(resId);
      spr.load(data, 0);
      return spr;
   }

   public static final SpriteSheet getSprite(int index) {
      return sheets[index];
   }

   /**
    * Reads table nRez from the current language's file and closes the stream. A failure before
    * parsing is printed and leaves any earlier table in place.
    */
   private static void loadStrings(final int nRez) throws Exception {
      try {
         openResource(resourceNames[languageIndex]);
         final byte[] data = readResource(nRez);
         closeResource();
         parseStrings(nRez, data);
      } catch (final Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void unloadStrings(final int nRez) {
      clearStrings(nRez);
   }

   /**
    * Layout: a little-endian 32-bit count, then that many little-endian 16-bit byte lengths, then
    * the string bytes back to back, each decoded by DataInputStream.readUTF. Any exception is
    * swallowed, and strings not yet reached stay null in the new array.
    */
   private static void parseStrings(final int nRez, byte[] aByte) {
      if (aByte == null) {
         return;
      }
      try {
         InputStream bais = new ByteArrayInputStream(aByte);
         DataInputStream in = new DataInputStream(bais);
         DataInputStream strIn = null;

         int nrStrings = (in.read() & 0xff) | ((in.read() & 0xff) << 8) | ((in.read() & 0xff) << 16)
               | ((in.read() & 0xff) << 24);
         short lenli[] = new short[nrStrings];
         for (int i = 0; i < lenli.length; i++)
            lenli[i] = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
         localizedText[nRez] = new String[nrStrings];
         for (int i = 0; i < nrStrings; i++) {
            int len = lenli[i];
            byte abuf[] = new byte[len];
            byte len2buf[] = new byte[len + 2];
            in.read(abuf, 0, len);
            // prefix the big-endian length so readUTF can decode the entry
            len2buf[0] = (byte) (abuf.length >> 8);
            len2buf[1] = (byte) (abuf.length >> 0);
            System.arraycopy(abuf, 0, len2buf, 2, abuf.length);

            bais = new ByteArrayInputStream(len2buf);
            strIn = new DataInputStream(bais);
            localizedText[nRez][i] = strIn.readUTF();
         }

         in.close();
         bais.close();
         strIn.close();

      } catch (Exception e) {
      }

   }

   private static void clearStrings(final int aRez) {
      localizedText[aRez] = null;
   }

   /**
    * Throws NullPointerException when table nRez was cleared or never parsed.
    */
   static final String getString(final int nRez, final int nString) {
      return localizedText[nRez][nString];
   }

   /**
    * Digits are grouped by threes from the right. "." is used when align equals bonusTimer, ","
    * when it equals ambientCounter, otherwise a space. "." is tested first, so equal values give
    * ".". With "," selected, 1234567 becomes "1,234,567".
    */
   private static String formatNumber(final long value) {
      Object seperator = null;
      boolean isPositive = value >= 0L;
      String displaynumber = String.valueOf(Math.abs(value));
      boolean lastThreeDigitsOnly = false;
      int align = animFrame3;
      if (language.equals("EN")) {
         align = ambientCounter;
      } else if (!language.equals("DE") && !language.equals("GE") && !language.equals("IT")) {
         if (language.equals("SP")) {
            lastThreeDigitsOnly = true;
         } else if (language.equals("FR")) {
            lastThreeDigitsOnly = true;
         } else if (!language.equals("PT") && !language.equals("PL")) {
            if (!language.equals("BR") && !language.equals("PT-BR")) {
               if (language.equals("RU")) {
                  lastThreeDigitsOnly = true;
               } else if (language.equals("TR")) {
                  align = bonusTimer;
               } else if (language.equals("CZ")) {
                  lastThreeDigitsOnly = true;
               }
            } else {
               align = bonusTimer;
            }
         } else {
            align = bonusTimer;
         }
      } else {
         align = bonusTimer;
      }

      String result;
      // For the codes SP, FR, RU and CZ, numbers under five digits stay ungrouped: 1234 stays
      // "1234", while 12345 gets a separator.
      if (lastThreeDigitsOnly && displaynumber.length() < 5) {
         result = displaynumber;
      } else {
         result = "";

         for (int count = displaynumber.length(); count > 0; count -= 3) {
            seperator = " ";
            if (align == bonusTimer) {
               seperator = ".";
            } else if (align == ambientCounter) {
               seperator = ",";
            }

            if (!lastThreeDigitsOnly || lastThreeDigitsOnly && displaynumber.length() >= 5) {
               // No separator goes before the rightmost group. For "1234567" the result grows as
               // "567", then "234,567", then "1,234,567".
               if (count != displaynumber.length()) {
                  result = seperator + result;
               }

               result = displaynumber.substring(count - 3 < 0 ? 0 : count - 3, count) + result;
            }
         }
      }

      // Negative values get "- " with a space before the digits.
      if (!isPositive) {
         result = "- " + result;
      }

      return result;
   }

   static final int writeByte(final byte[] buffer, int bufferOffset, final int value) {
      buffer[bufferOffset++] = (byte) value;
      return bufferOffset;
   }

   /**
    * Little-endian, low byte first. Returns the offset just past the written bytes.
    */
   static final int writeShort(final byte[] buffer, int bufferOffset, final short value) {
      buffer[bufferOffset++] = (byte) (value & 255);
      buffer[bufferOffset++] = (byte) (value >>> 8 & 255);
      return bufferOffset;
   }

   private static int writeInt(final byte[] buffer, int bufferOffset, final int value) {
      buffer[bufferOffset++] = (byte) (value & 255);
      buffer[bufferOffset++] = (byte) (value >>> 8 & 255);
      buffer[bufferOffset++] = (byte) (value >>> 16 & 255);
      buffer[bufferOffset++] = (byte) (value >>> 24 & 255);
      return bufferOffset;
   }

   private static byte readByte(final byte[] buffer, final int bufferOffset) {
      return buffer[bufferOffset];
   }

   /**
    * Little-endian. Values of 0x8000 and above come back negative.
    */
   private static short readShort(final byte[] buffer, int bufferOffset) {
      return (short) ((buffer[bufferOffset++] & 255) | ((buffer[bufferOffset] & 255) << 8));
   }

   private static int readInt2(final byte[] buffer, int bufferOffset) {
      return (buffer[bufferOffset++] & 255) | ((buffer[bufferOffset++] & 255) << 8)
            | ((buffer[bufferOffset++] & 255) << 16) | ((buffer[bufferOffset] & 255) << 24);
   }

   /**
    * A resource file starts with the total entry count, the number of chunks, then each chunk's
    * first entry index, all as little-endian unsigned shorts. Chunk 0's offset table is loaded at
    * once.
    */
   private static void openResource(final String path) throws Exception {
      if (currentResource != null && path.compareTo(currentResource) == 0) {
         return;
      }

      if (resourceStream != null) {
         closeResource();
      }

      currentResource = resourcePath + path;
      resourceStream = openResource2(currentResource);

      chunkCount = (short) readUnsignedShort();
      chunkTableSize = (short) readUnsignedShort();

      chunkStarts = new short[chunkTableSize];
      for (int i = 0; i < chunkTableSize; ++i) {
         chunkStarts[i] = (short) readUnsignedShort();
      }

      currentChunk = 0;
      loadChunkTable();
   }

   /**
    * The entry count for a chunk comes from the next chunk's start, or from chunkCount for the
    * last chunk. One extra offset is read so the last entry has an end. With chunkStarts {0, 40}
    * and chunkCount 100, chunk 0 reads 41 offsets and chunk 1 reads 61.
    */
   private static void loadChunkTable() throws Exception {
      int tableSize;
      if (currentChunk == chunkTableSize - 1) {
         tableSize = chunkCount - chunkStarts[currentChunk];
      } else {
         tableSize = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }

      chunkOffsets = new int[tableSize + 1];
      for (int i = 0; i < tableSize + 1; ++i) {
         chunkOffsets[i] = readIntValue();
      }
   }

   /**
    * Also resets streamPosition, which every seek counts from.
    */
   private static void closeResource() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }

      streamPosition = 0;
      System.gc();
   }

   /**
    * Maps a global entry index to its chunk, makes that chunk's stream current, positions it at
    * the entry's data and returns the data length. Chunk 0 lives in the base file after the
    * header; chunk n lives in the file named base + "." + n.
    */
   private static int findChunkLength(int index) throws Exception {
      int newChunk;
      for (newChunk = chunkTableSize - 1; newChunk >= 0 && chunkStarts[newChunk] > index; --newChunk) {
         ;
      }

      if (currentChunk != newChunk) {
         currentChunk = newChunk;

         closeResource();

         if (currentChunk == 0) {
            resourceStream = openResource2(currentResource);

            // The header shorts are read again only to bring streamPosition to where chunk 0's
            // offset table starts, since offsets count from the start of each file.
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

      index -= chunkStarts[currentChunk];

      int resOffset = chunkOffsets[index];
      // The length excludes the leading byte skipped below. For offsets 100 and 150 the reader
      // seeks to 100, skips one byte and returns 49.
      int resLength = chunkOffsets[index + 1] - chunkOffsets[index] - 1;

      seekTo(resOffset);

      // one byte precedes the entry data
      readUnsignedByte();

      return resLength;
   }

   private static byte[] readResource(final int resourceNo) throws Exception {
      final int length = findChunkLength(resourceNo);
      // Two equal offsets give a length of -1 and a null result; parseStrings accepts null and
      // leaves the table unchanged.
      if (length < 0)
         return null;

      final byte data[] = new byte[length];
      readFully(data, 0, data.length);
      return data;
   }

   /**
    * The stream only reads forward. A target behind the current position reopens the chunk file
    * and skips from 0; a target ahead skips only the difference.
    */
   private static void seekTo(int index) throws Exception {
      if (streamPosition == index) {
         return;
      }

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

   /**
    * Bytes are consumed through readFully into a 256-byte scratch buffer, so streamPosition stays
    * exact. Zero returns at once.
    */
   private static void skipBytes(int n) throws Exception {
      if (n == 0) {
         return;
      }

      if (decodedBuffer == null) {
         decodedBuffer = new byte[256];
      }

      while (n > 256) {
         readFully(decodedBuffer, 0, 256);
         n -= 256;
      }

      if (n > 0) {
         readFully(decodedBuffer, 0, n);
      }
   }

   /**
    * Returns -1 at end of stream without advancing streamPosition; the short and int readers mask
    * that to 0xFF bytes.
    */
   private static int readUnsignedByte() throws Exception {
      int ch;
      if ((ch = resourceStream.read()) >= 0) {
         streamPosition++;
      }

      return ch;
   }

   private static int readUnsignedShort() throws Exception {
      return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
   }

   private static int readIntValue() throws Exception {
      return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) |
            ((readUnsignedByte() & 0xff) << 16) | ((readUnsignedByte() & 0xff) << 24);
   }

   /**
    * Loops until the whole requested count has arrived, then advances streamPosition by that count
    * and returns it.
    */
   private static int readFully(final byte[] buffer, final int offset, int length) throws Exception {
      int total = offset, pcount = length, count;
      while (length > 0) {
         length -= count = resourceStream.read(buffer, total, length);
         total += count;
      }

      streamPosition += length = pcount;
      return length;
   }

   private static String getMenuText(int menu, int item) {
      return getString(langIndex[languageIndex], levelData[menu][item]);
   }

   /**
    * Converts seconds to "MM:SS"; 125 gives "02:05". Zero shows "--:--". Minutes above 99 print
    * all their digits.
    */
   private static String formatTime(int time) {
      if (time == 0)
         return "--:--";
      int mins = time / 60;
      time %= 60;

      return (mins < 10 ? "0" : "") + mins + ":" + (time < 10 ? "0" : "") + time;
   }

   private static void drawMenu(int menu, int x) {
      if ((menuItemFlags[menu]) != -1) {
         font.palette = 1;
         font.drawString(graphics, getString(langIndex[languageIndex], menuItemFlags[menu]), 120, 10, 17);
      }

      // Rows are 21 pixels apart, and (21 * n) / 2 centres the list near y = 175. Four items start
      // at 160 - 42 + 15 = 133.
      int offset = 160 - 21 * (menu == 2 ? itemCount : ((levelData[menu].length))) / 2 + 15;

      if (menu == 2) {
         offset += 10;
      }

      if (menu == 2) {
         int aboveCount;
         int iCount = 0;
         int rows = 2;
         if ((modeFlag) == 1) {
            rows = 4;
         }

         // The selected entry gets an expanded panel iX pixels tall. With 2 rows, iX = 57 and
         // x_offset = 149, so (149 - 80) / 21 = 3 rows fit above it and (275 - 206) / 21 = 3
         // below. With 4 rows the values are 87, 134, 2 and 2.
         final int iX = 21 + rows * 15 + 6;

         final int x_offset = 177 - iX / 2;
         iCount = (x_offset - 80) / 21;

         final int belowCount = (275 - (x_offset + iX)) / 21;

         aboveCount = cameraX < iCount ? cameraX : iCount;
         // iCount is reused from here on as the number of rows drawn below, capped by the entries
         // left after the selection.
         iCount = itemCount - cameraX - 1 < belowCount ? itemCount - cameraX - 1 : belowCount;

         drawHealthBar(x_offset);

         String string = getMenuText(menu, 0) + " " + (cameraX + 1);
         // In mode 1, an entry whose saveData byte at 114 + index is zero is drawn in palette 2.
         if ((modeFlag) == 1 && readByte(saveData, 114 + cameraX) == 0) {
            font.palette = 2;
         } else {
            font.palette = 1;
         }
         font.drawString(graphics, string, x, x_offset, 3);

         drawGradientFill(graphics, 20, x_offset + 9, 100, rows * 15 + 4, 0, -1442840576, 0);
         drawGradientFill(graphics, 120, x_offset + 9, 100, rows * 15 + 4, -1442840576, 0, 0);

         if ((modeFlag) == 1) {
            bodyFont.palette = 0;
            // Titles skip table entries 4 and 6: selection 4 shows entry 5, and selection 5 shows
            // entry 7.
            if (cameraX < 4) {
               bodyFont.drawString(graphics, getString(levelCounts[languageIndex], 0 + cameraX), 120,
                     x_offset + 21 - 3, 3);
            } else if (cameraX == 4) {
               bodyFont.drawString(graphics, getString(levelCounts[languageIndex], 0 + cameraX + 1), 120,
                     x_offset + 21 - 3, 3);
            } else {
               bodyFont.drawString(graphics, getString(levelCounts[languageIndex], 0 + cameraX + 2), 120,
                     x_offset + 21 - 3, 3);
            }

            bodyFont.palette = 1;
            if (readByte(saveData, 114 + cameraX) == 0) {
               bodyFont.drawString(graphics, getString(langIndex[languageIndex], 86), 120,
                     x_offset + 21 + 3 * 5 - 3, 3);
            } else {
               // The short at 123 + 2 * index picks string 82 when positive and 83 otherwise. The
               // same short is also printed as a time below.
               bodyFont.drawString(graphics,
                     getString(langIndex[languageIndex],
                           82 + (readShort(saveData, 123 + cameraX * 2) > 0 ? 0 : 1)),
                     120, x_offset + 21 + 3 * 5 - 3, 3);
            }

            bodyFont.palette = 0;
            bodyFont.drawString(graphics, getString(langIndex[languageIndex], 84), 80,
                  x_offset + 21 + 3 * 10 - 3, 3);
            bodyFont.drawString(graphics, formatTime(itemTimes[cameraX]), 180, x_offset + 21 + 3 * 10 - 3, 3);
            bodyFont.drawString(graphics, getString(langIndex[languageIndex], 85), 80,
                  x_offset + 21 + 3 * 15 - 3, 3);
            bodyFont.drawString(graphics,
                  formatTime(readShort(saveData, 123 + cameraX * 2)), 180,
                  x_offset + 21 + 3 * 15 - 3, 3);
         } else {
            bodyFont.palette = 0;
            if (cameraX < 4) {
               bodyFont.drawString(graphics, getString(levelCounts[languageIndex], 0 + cameraX), 120,
                     x_offset + 21 - 3, 3);
            } else if (cameraX == 4) {
               bodyFont.drawString(graphics, getString(levelCounts[languageIndex], 0 + cameraX + 1), 120,
                     x_offset + 21 - 3, 3);
            } else {
               bodyFont.drawString(graphics, getString(levelCounts[languageIndex], 0 + cameraX + 2), 120,
                     x_offset + 21 - 3, 3);
            }

            bodyFont.palette = 1;
            bodyFont.drawString(graphics,
                  getString(langIndex[languageIndex],
                        82 + (cameraX < readByte(saveData, 6 + layerCount) ? 0 : 1)),
                  80, x_offset + 21 + 3 * 5 - 3, 3);

            // The percentage stays 0 unless the entry is below the count at byte 6 + layerCount
            // and its total at short 141 + 2 * index is positive, so the division never hits zero.
            // Integer division truncates: 37 of 50 gives 74.
            int d = 0;
            if (cameraX < readByte(saveData, 6 + layerCount)
                  && readShort(saveData, 141 + cameraX * 2) > 0) {
               d = readShort(saveData, 159 + layerCount * 9 * 2 + cameraX * 2)
                     * 100
                     / readShort(saveData, 141 + cameraX * 2);
            }

            bodyFont.palette = 0;
            bodyFont.drawString(graphics, d + "%", 160 + 28, x_offset + 21 + 3 * 5 - 3, 6);
            spriteSheet.drawFrame(graphics, 10, 0, 160 + 18, x_offset + 21 + 3 * 5 - 3 + 1, 0, 0, 0);
         }

         drawGradientFill(graphics, 120, x_offset + rows * 15 + 13, 100, 1, -1427721419, 15119157, 0);
         drawGradientFill(graphics, 20, x_offset + rows * 15 + 13, 100, 1, 15119157, -1427721419, 0);

         int nIndex = cameraX - 1;

         while (aboveCount > 0) {
            string = getMenuText(menu, 0) + " " + (nIndex + 1);
            if ((modeFlag) == 1 && readByte(saveData, 114 + nIndex) == 0) {
               font.palette = 2;
            } else {
               font.palette = 0;
            }
            font.drawString(graphics, string, x, x_offset - 21 * (cameraX - nIndex + 1), 3);
            --aboveCount;
            --nIndex;
         }

         nIndex = cameraX + 1;
         while (iCount > 0) {
            string = getMenuText(menu, 0) + " " + (nIndex + 1);
            if ((modeFlag) == 1 && readByte(saveData, 114 + nIndex) == 0) {
               font.palette = 2;
            } else {
               font.palette = 0;
            }
            font.drawString(graphics, string, x, x_offset + iX + 21 * (nIndex - cameraX), 3);
            --iCount;
            ++nIndex;
         }

         if (cameraX > 0) {
            spriteSheet.drawFrame(graphics, 22, frameCounter % spriteSheet.getFrameCount(22), 120, x_offset - 21, 0, 0, 0);
         }
         if (cameraX < itemCount - 1) {
            spriteSheet.drawFrame(graphics, 23, frameCounter % spriteSheet.getFrameCount(23), 120, x_offset + iX, 0, 0, 0);
         }
      } else {
         int kado = 0;
         int nPos = -1;
         for (int i = 0; i < levelData[menu].length; i++) {
            nPos++;
            if (cameraX == i) {
               drawRow(offset, nPos);
            }
            final String string2 = getMenuText(menu, i);
            if (isSelectKey(levelData[menu][i])) {
               drawLockIcon(graphics, 230, 21 * kado + offset, 10);
            }
            if ((menu == 0 || menu == 3 || menu == 1) && levelData[menu][i] == 1) {
               font.palette = 1;
            } else if (menu == 8) {
               // Entry 1 of menu 8 is drawn in palette 2 while canAdvance() is false, and its
               // description string 37 + cameraX is then not drawn.
               if (i == 1 && !canAdvance()) {
                  font.palette = 2;
               } else {
                  font.palette = (cameraX == i ? 1 : 0);
               }
            } else if (menu == 4) {
               // In menu 4, an entry above 0 is drawn in palette 2 when byte 4 + i - 1 of saveData
               // is zero. Its hint string 32 + i - 1 and a blank second label go with it.
               if (i > 0 && readByte(saveData, 4 + i - 1) == 0) {
                  font.palette = 2;
               } else {
                  font.palette = cameraX == i ? 1 : 0;
               }
            } else {
               font.palette = cameraX == i ? 1 : 0;
            }
            // Items 24 and 87 append string 22 or 23 according to musicEnabled or introSkipped.
            // French takes a space before the colon.
            if (levelData[menu][i] == 24) {
               font.drawString(graphics, string2 + (language.equals("FR") ? " : " : ": ") +
                     (musicEnabled ? getString(langIndex[languageIndex], 22) : getString(langIndex[languageIndex], 23)),
                     x, 21 * kado + offset, 3);
            } else if (levelData[menu][i] == 87) {
               font.drawString(graphics,
                     string2 + (language.equals("FR") ? " : " : ": ") +
                           (introSkipped ? getString(langIndex[languageIndex], 22)
                                 : getString(langIndex[languageIndex], 23)),
                     x, 21 * kado + offset, 3);
            } else {
               font.drawString(graphics, string2, x, 21 * kado + offset, 3);
            }

            kado++;
         }

         if (menu == 8) {
            if (!((cameraX == 1) && !canAdvance())) {
               bodyFont.palette = 0;
               bodyFont.drawWrapped(graphics, getString(langIndex[languageIndex], 39 - 2 + cameraX), 120, 248, 230, 3);
            }
         } else if (menu == 4) {
            if (cameraX > 0 && readByte(saveData, 4 + cameraX - 1) == 0) {
               bodyFont.palette = 0;
               bodyFont.drawWrapped(graphics,
                     getString(langIndex[languageIndex], 32 + cameraX - 1), 120, 248, 230, 3);
            }
         }
      }

      if (menu == 4) {
         if (cameraX > 0 && readByte(saveData, 4 + cameraX - 1) == 0) {
            showTwoLines(getString(langIndex[languageIndex], 18), "");
         } else {
            showTwoLines(getString(langIndex[languageIndex], 18),
                  getString(langIndex[languageIndex], 88));
         }
      } else if (menu == 8) {
         if (cameraX == 1 && !canAdvance()) {
            showTwoLines(getString(langIndex[languageIndex], 18), "");
         } else {
            showTwoLines(getString(langIndex[languageIndex], 18),
                  getString(langIndex[languageIndex], 88));
         }
      } else if (menu == 2) {
         if (modeFlag == 1 && readByte(saveData, 114 + cameraX) == 0
               && !soundEnabled) {
            showTwoLines(getString(langIndex[languageIndex], 18), "");
         } else {
            showTwoLines(getString(langIndex[languageIndex], 18),
                  getString(langIndex[languageIndex], 88));
         }
      } else if (menu == 5
            || menu == 6) {
         // The reset comes after the list is drawn, so an out-of-range selection shows no
         // highlight until the next frame.
         if (levelData[menu].length <= cameraX) {
            cameraX = 0;
         }

         showTwoLines(getString(langIndex[languageIndex], 18),
               getString(langIndex[languageIndex], 19));
      } else {
         try {
            if (levelData[menu].length <= cameraX) {
               cameraX = 0;
            }

            showTwoLines(
                  (menu == 1 || menu == 7 || menu == 5 || menu == 6)
                        ? getString(langIndex[languageIndex], 18)
                        : "",
                  getString(langIndex[languageIndex], 88));

         } catch (final Exception e) {
         }
      }

      if (menu == 0 || menu == 3) {
         graphics.setClip(0, 0, 240, 320);

         bodyFont.palette = 0;
         bodyFont.drawString(graphics,
               getString(mapIndex[languageIndex], 2) + " " + saveState,
               120, 50, 3);
      }
   }

}
