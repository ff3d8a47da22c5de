package POPZ;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of modules (indexed-colour images, one image set per palette), frames (modules placed
 * at offsets, with flips) and animations (frames with durations). A font is a sheet whose modules
 * are the glyphs of the characters 32..126.
 */
final class SpriteSheet {
    static int[] paletteBuffer;
    static int[] screenBuffer;
    Image[][] moduleImages;
    int moduleCount;
    byte[] widths; // module sizes cut to a byte, as the font code reads them (glyphs are small)
    byte[] heights;
    private int[] sizes; // module sizes in full: width, height of each module
    int palette;
    int spacing;
    int lineSpacing = 3;
    int scaleX = 100;
    int scaleY = 100;
    boolean hasMore;
    int moreMark;
    private int[][] colors;
    private byte[][] pixels;
    private short[][] frameParts;
    private short[][] animFrames;
    private byte[][] animDurations;

    /**
     * Layout, big-endian: u16 module count, then each module's u16 width and u16 height; u8 palette
     * count, then each palette's u8 colour count and ARGB ints; each module's palette indexes,
     * one byte a pixel; u16 frame count, then each frame's u8 part count and parts (u16 module,
     * s16 dx, s16 dy, u8 flags: 1 = mirrored); u16 animation count, then each animation's u8
     * frame count and frames (u16 frame, u8 duration in ticks).
     */
    void load(byte[] data, int offset) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        moduleCount = in.readUnsignedShort();
        widths = new byte[moduleCount];
        heights = new byte[moduleCount];
        sizes = new int[moduleCount * 2];
        for (int i = 0; i < moduleCount; i++) {
            widths[i] = (byte) (sizes[2 * i] = in.readUnsignedShort());
            heights[i] = (byte) (sizes[2 * i + 1] = in.readUnsignedShort());
        }
        colors = new int[in.readUnsignedByte()][];
        for (int p = 0; p < colors.length; p++) {
            colors[p] = new int[in.readUnsignedByte()];
            for (int c = 0; c < colors[p].length; c++) {
                colors[p][c] = in.readInt();
            }
        }
        pixels = new byte[moduleCount][];
        for (int i = 0; i < moduleCount; i++) {
            pixels[i] = new byte[sizes[2 * i] * sizes[2 * i + 1]];
            in.readFully(pixels[i]);
        }
        frameParts = new short[in.readUnsignedShort()][];
        for (int f = 0; f < frameParts.length; f++) {
            frameParts[f] = new short[in.readUnsignedByte() * 4];
            for (int p = 0; p < frameParts[f].length; p += 4) {
                frameParts[f][p] = (short) in.readUnsignedShort();
                frameParts[f][p + 1] = in.readShort();
                frameParts[f][p + 2] = in.readShort();
                frameParts[f][p + 3] = (short) in.readUnsignedByte();
            }
        }
        animFrames = new short[in.readUnsignedShort()][];
        animDurations = new byte[animFrames.length][];
        for (int a = 0; a < animFrames.length; a++) {
            animFrames[a] = new short[in.readUnsignedByte()];
            animDurations[a] = new byte[animFrames[a].length];
            for (int f = 0; f < animFrames[a].length; f++) {
                animFrames[a][f] = in.readShort();
                animDurations[a][f] = in.readByte();
            }
        }
        moduleImages = new Image[Math.max(colors.length, 3)][];
    }

    /** Builds the images of every module in palette p; the other arguments ask for all modules. */
    void load(int p, int first, int last, int unused) {
        if (p >= moduleImages.length) {
            Image[][] grown = new Image[p + 1][];
            System.arraycopy(moduleImages, 0, grown, 0, moduleImages.length);
            moduleImages = grown;
        }
        moduleImages[p] = new Image[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            if (pixels[i].length > 0) {
                moduleImages[p][i] = Image.createRGBImage(getPixels(i, p), sizes[2 * i], sizes[2 * i + 1], true);
            }
        }
    }

    /** Drops the indexed pixels once the images are built. */
    void unload() {
        pixels = null;
    }

    int[] getPixels(int module, int p) {
        int[] pal = colors[p % colors.length];
        int[] argb = new int[pixels[module].length];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = pal[(pixels[module][i] & 255) % pal.length];
        }
        return argb;
    }

    /** Draws one frame; flags bit 0 mirrors it around x. An unbuilt palette draws nothing. */
    void draw(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        if (moduleImages == null || moduleImages[palette] == null) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int p = 0; p < parts.length; p += 4) {
            Image img = moduleImages[palette][parts[p]];
            if (img == null) {
                continue;
            }
            int w = img.getWidth();
            boolean mirror = ((flags ^ parts[p + 3]) & 1) != 0;
            int dx = (flags & 1) != 0 ? -parts[p + 1] - w : parts[p + 1];
            g.drawRegion(img, 0, 0, w, img.getHeight(), mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + dx, y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        draw(g, animFrames[anim][frame], x, y, flags, a, b);
    }

    int getFrameCount(int anim) {
        return animFrames[anim].length;
    }

    int getFrameDuration(int anim, int frame) {
        return animDurations[anim][frame];
    }

    /** Writes the box of a frame drawn at x, y into out: left, top, right, bottom. */
    void getFrameRect(int[] out, int frame, int x, int y, int flags, int a, int b) {
        short[] parts = frameParts[frame];
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        for (int p = 0; p < parts.length; p += 4) {
            int m = parts[p];
            out[0] = Math.min(out[0], x + parts[p + 1]);
            out[1] = Math.min(out[1], y + parts[p + 2]);
            out[2] = Math.max(out[2], x + parts[p + 1] + sizes[2 * m]);
            out[3] = Math.max(out[3], y + parts[p + 2] + sizes[2 * m + 1]);
        }
        if (parts.length == 0) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    // ---- text: module i is the glyph of character 32 + i ----

    int lineHeight() {
        return sizes[1];
    }

    private int charWidth(char c) {
        int i = c - 32;
        return i < 0 || i >= moduleCount ? 0 : sizes[2 * i] + spacing;
    }

    private int stringWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** Draws s, or its first count characters, as one line at the anchor. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor, int count) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s, from, to) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s, from, to);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight();
        }
        Image[] glyphs = moduleImages == null ? null : moduleImages[palette];
        for (int i = from; i < to && count-- > 0; i++) {
            int m = s.charAt(i) - 32;
            if (glyphs != null && m >= 0 && m < moduleCount && glyphs[m] != null) {
                g.drawImage(glyphs[m], x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(s.charAt(i));
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawPage(g, s, x, y, Integer.MAX_VALUE, -1, -1, -1, anchor);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /** Line starts of s wrapped at width: breaks at '\n' and before words that do not fit. */
    private int[] wrap(String s, int width) {
        int[] starts = new int[s.length() + 2];
        int n = 0, start = 0, lastSpace = -1, w = 0;
        starts[n++] = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                starts[n++] = start = i + 1;
                lastSpace = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            w += charWidth(c);
            if (w > width && lastSpace > start) {
                starts[n++] = start = lastSpace + 1;
                lastSpace = -1;
                w = stringWidth(s, start, i + 1);
            }
        }
        starts[n] = s.length() + 1;
        int[] out = new int[n + 1];
        System.arraycopy(starts, 0, out, 0, n + 1);
        return out;
    }

    int lineCount(String s, int width) {
        return wrap(s, width).length - 1;
    }

    int getWrappedHeight(String s, int width) {
        return lineCount(s, width) * (lineHeight() + lineSpacing);
    }

    void drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
        drawPage(g, s, x, y, width, -1, -1, -1, anchor);
    }

    /** Characters on the page of maxLines lines from firstLine. */
    int pageLength(String s, int width, int firstLine, int maxLines) {
        int[] starts = wrap(s, width);
        int last = Math.min(starts.length - 1, firstLine + maxLines);
        return firstLine >= last ? 0 : starts[last] - 1 - starts[firstLine];
    }

    /**
     * Draws maxLines wrapped lines from firstLine (negative: all), typed out to visibleChars
     * characters (negative: all), and returns the height drawn. hasMore tells whether lines follow;
     * moreMark draws an arrow under the last line.
     */
    int drawPage(Graphics g, String s, int x, int y, int width, int firstLine, int maxLines, int visibleChars, int anchor) {
        int[] starts = wrap(s, width);
        int lines = starts.length - 1;
        int first = firstLine < 0 ? 0 : firstLine;
        int last = maxLines < 0 ? lines : Math.min(lines, first + maxLines);
        int step = lineHeight() + lineSpacing;
        int height = (last - first) * step;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int lineAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int left = visibleChars < 0 ? Integer.MAX_VALUE : visibleChars;
        for (int l = first; l < last && left > 0; l++) {
            int end = starts[l + 1] - 1;
            drawLine(g, s, starts[l], end, x, y + (l - first) * step, lineAnchor, left);
            left -= end - starts[l];
        }
        hasMore = last < lines;
        if (moreMark != 0 && hasMore) {
            g.setColor(0xFFFFFF);
            g.fillTriangle(x + width / 2 - 4, y + height, x + width / 2 + 4, y + height, x + width / 2, y + height + 4);
        }
        return height;
    }
}
