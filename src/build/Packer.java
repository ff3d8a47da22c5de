/*
 * Reads the text files in the data directory and writes the game's resource files: POPZ containers
 * plus flat PNGs. main sets the static data and out paths and creates out/POPZ, where every
 * write() call opens its file, and then runs the packers in a fixed order. Each packer parses its
 * text with lines, sections, words, num and row into byte arrays. write then frames the list of
 * entries into the container and compresses it with LZMA. grid stores the static width and height
 * that size() and flips() read afterwards, so those two calls must come right after the grid they
 * describe.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Packs the plain text in data/ into the game's resources: java Packer.java <data dir> <out dir>.
 * Writes <out>/POPZ/1 .. /POPZ/17 and the PNGs named in data/images.txt. Each /POPZ/<n> file is a
 * big-endian int length and an LZMA stream (.lzma header, known size, no end marker) of the
 * container GameCanvas.openResource reads: u16 LE entry count, u16 LE chunk count (1), u16 LE
 * chunk start (0), u32 LE offsets of the entries and of the end, each entry after a zero byte.
 */
public class Packer {
    /**
     * Set once by main before any packer runs; every reader resolves against data and every writer
     * against out.
     */
    static Path data, out;
    static final int TICKS = 3; // duration of every animation frame

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out.resolve("POPZ"));
        packSheets();
        // Stage s goes to file 5 + s, so the nine stages fill files 5 to 13.
        for (int stage = 0; stage < 9; stage++) {
            packStage(stage);
        }
        ByteArrayOutputStream sine = new ByteArrayOutputStream();
        // 256 steps make one full turn scaled by 256: i = 32 gives round(256 * sin(pi/4)) = 181,
        // and i = 192 gives -256, stored as its two's-complement low four bytes.
        for (int i = 0; i < 256; i++) {
            le(sine, (int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)), 4); // sin(90) = 256
        }
        // The whole table is one 1024-byte entry.
        write("15", List.of(sine.toByteArray()));
        packSounds();
        packStrings();
        packImages();
    }

    // ---- text input ----

    /** The lines of a data file without comments ("#" to the end) and blank lines. */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        // Only trailing space is stripped; packSheets relies on kept leading whitespace to spot
        // frame lines. A '#' anywhere cuts the line, so values in these files cannot contain one.
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).stripTrailing();
            if (!line.isBlank()) {
                result.add(line);
            }
        }
        return result;
    }

    static String[] words(String line) {
        // Trimming first keeps a leading blank from producing an empty first token.
        return line.trim().split("\\s+");
    }

    static int num(String s) {
        // "0x1F" gives 31 and "12" gives 12; a malformed value throws NumberFormatException and
        // ends the run. Colours are given as 24-bit RGB, and callers OR the alpha in.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    /** Sections "[name]" of a file, each a list of lines. */
    static Map<String, List<String>> sections(String name) throws IOException {
        // Insertion order follows the file; a repeated header replaces the earlier list.
        Map<String, List<String>> result = new LinkedHashMap<>();
        List<String> current = null;
        for (String line : lines(name)) {
            if (line.startsWith("[")) {
                // The name is the text between '[' and the first ']'; a header without ']' throws.
                // A content line before any header has no list and throws NullPointerException.
                result.put(line.substring(1, line.indexOf(']')), current = new ArrayList<>());
            } else {
                current.add(line);
            }
        }
        return result;
    }

    // ---- container ----

    static void le(ByteArrayOutputStream b, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Low byte first; write(int) keeps only the low 8 bits, so le(b, 0x1234, 2) gives 34
            // 12, and an oversized value is cut: 70000 (0x11170) in 2 bytes gives 70 11.
            b.write(value >> 8 * i);
        }
    }

    static void write(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, entries.size(), 2);
        le(b, 1, 2);
        le(b, 0, 2);
        // Offsets count from the start of the uncompressed container. With entries of 3 and 5
        // bytes, the first is at 6 + 12 = 18, the second at 22 and the end at 28.
        int offset = 6 + 4 * (entries.size() + 1);
        for (byte[] e : entries) {
            le(b, offset, 4);
            // Each offset points at the zero byte written before its entry.
            offset += 1 + e.length;
        }
        le(b, offset, 4);
        for (byte[] e : entries) {
            b.write(0);
            b.write(e);
        }
        byte[] raw = b.toByteArray();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the stream in the try finishes the compressed data before packed is measured
        // below.
        try (LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), raw.length)) {
            lzma.write(raw);
        }
        try (DataOutputStream f = new DataOutputStream(Files.newOutputStream(out.resolve("POPZ/" + name)))) {
            f.writeInt(packed.size());
            packed.writeTo(f);
        }
    }

    /** Entries 0..max of a file; a missing entry is empty. */
    static List<byte[]> list(TreeMap<Integer, byte[]> entries) {
        // lastKey throws NoSuchElementException on an empty map. Gaps become empty entries that
        // still cost an offset and a zero byte, so keys {0, 2} give three entries.
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i <= entries.lastKey(); i++) {
            result.add(entries.getOrDefault(i, new byte[0]));
        }
        return result;
    }

    // ---- sprite sheets (format: SpriteSheet.load(byte[], int)) ----

    static class Sheet {
        /**
         * modules[i] and pixels[i] belong together: pixels holds w * h palette indexes, one byte
         * each, row by row.
         */
        List<int[]> modules = new ArrayList<>(); // w, h
        List<byte[]> pixels = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();
        List<int[]> frames = new ArrayList<>(); // module, dx, dy
        int anims, framesPerAnim;

        /** Adds a w x h module of one palette index, returns its number. */
        int box(int w, int h, int index) {
            byte[] p = new byte[w * h];
            // Indexes above 127 are stored as negative bytes with the same bits.
            java.util.Arrays.fill(p, (byte) index);
            modules.add(new int[] {w, h});
            pixels.add(p);
            return modules.size() - 1;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // Big-endian throughout, unlike the little-endian container.
            d.writeShort(modules.size());
            for (int[] m : modules) {
                d.writeShort(m[0]);
                d.writeShort(m[1]);
            }
            d.writeByte(palettes.size());
            for (int[] pal : palettes) {
                // Palette sizes are one byte each, so a 255-entry font palette fits.
                d.writeByte(pal.length);
                for (int c : pal) {
                    d.writeInt(c);
                }
            }
            // All module pixels run back to back with no lengths; the sizes come from the module
            // table.
            for (byte[] p : pixels) {
                d.write(p);
            }
            d.writeShort(frames.size());
            for (int[] f : frames) {
                // Each frame is a single piece: count 1, module, dx, dy, then a zero byte.
                d.writeByte(1);
                d.writeShort(f[0]);
                d.writeShort(f[1]);
                d.writeShort(f[2]);
                d.writeByte(0);
            }
            d.writeShort(anims);
            for (int a = 0; a < anims; a++) {
                d.writeByte(framesPerAnim);
                for (int k = 0; k < framesPerAnim; k++) {
                    // Every step of animation a shows frame a mod frame count. With 3 frames,
                    // animation 4 shows frame 1. With no frames and anims above 0, this throws
                    // ArithmeticException.
                    d.writeShort(a % frames.size());
                    d.writeByte(TICKS);
                }
            }
            return b.toByteArray();
        }
    }

    static void packSheets() throws Exception {
        Map<Integer, TreeMap<Integer, Sheet>> files = new TreeMap<>();
        Sheet last = null;
        for (String line : lines("sheets.txt")) {
            String[] w = words(line);
            // An indented line belongs to the last sheet built, and charAt(0) is safe because
            // blank lines are gone. For a range such as 3/2-4, only the final sheet of the range
            // gets the frame.
            if (Character.isWhitespace(line.charAt(0))) { // frame <f> <colour> <w> <h> <dx> <dy>
                List<int[]> pal = last.palettes;
                // The new colour is appended to palette 0, so a box sheet's first frame line gets
                // index 1, its next one index 2, and so on.
                int[] colours = java.util.Arrays.copyOf(pal.get(0), pal.get(0).length + 1);
                colours[colours.length - 1] = 0xFF000000 | num(w[2]);
                pal.set(0, colours);
                // Replaces frame f, which must already exist, with a new one-colour module of that
                // size.
                last.frames.set(num(w[1]), new int[] {last.box(num(w[3]), num(w[4]), colours.length - 1), num(w[5]), num(w[6])});
                continue;
            }
            // "3/2" names file 3, entry 2; "3/2-4" builds a separate sheet for each of entries 2,
            // 3 and 4 from the same words.
            String[] at = w[0].split("[/-]");
            int file = num(at[0]), first = num(at[1]), end = at.length > 2 ? num(at[2]) : first;
            for (int e = first; e <= end; e++) {
                last = w[1].equals("font") ? font(w) : box(w);
                files.computeIfAbsent(file, k -> new TreeMap<>()).put(e, last);
            }
        }
        for (Map.Entry<Integer, TreeMap<Integer, Sheet>> f : files.entrySet()) {
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (Map.Entry<Integer, Sheet> s : f.getValue().entrySet()) {
                entries.put(s.getKey(), s.getValue().bytes());
            }
            write(f.getKey().toString(), list(entries));
        }
    }

    /** box <colour> <w> <h> <dx> <dy> <modules> <frames> <anims> <frames per anim> */
    static Sheet box(String[] w) {
        Sheet s = new Sheet();
        // Palette 0 starts with the opaque sheet colour at index 0.
        s.palettes.add(new int[] {0xFF000000 | num(w[2])});
        for (int m = 0; m < num(w[7]); m++) {
            s.box(num(w[3]), num(w[4]), 0);
        }
        for (int f = 0; f < num(w[8]); f++) {
            // Every frame starts on module 0; frame lines may replace frames later.
            s.frames.add(new int[] {0, num(w[5]), num(w[6])});
        }
        s.anims = num(w[9]);
        s.framesPerAnim = num(w[10]);
        return s;
    }

    /**
     * font <java font> <pad> [<colour> ...]: glyphs of chars 32..126, dark on white, pixel = grey
     * level 0..254 (never 255: GameCanvas.loadFonts divides by 255 - blue).
     */
    static Sheet font(String[] w) {
        Sheet s = new Sheet();
        Font font = Font.decode(w[2]);
        int pad = num(w[3]);
        // Used only to measure the font.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        // Every glyph has the same height.
        int h = fm.getAscent() + fm.getDescent();
        for (char c = 32; c < 127; c++) {
            int width = fm.charWidth(c) + pad;
            BufferedImage img = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, h);
            g.setColor(Color.BLACK);
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Drawing at pad / 2 splits the padding; with pad 3, the glyph has 1 px on its left
            // and 2 px on its right.
            g.drawString(String.valueOf(c), pad / 2, fm.getAscent());
            int m = s.box(width, h, 0);
            for (int i = 0; i < width * h; i++) {
                // Only the blue channel is used as the grey level; it is clamped to 254, so paper
                // is 254 and full ink is 0.
                s.pixels.get(m)[i] = (byte) Math.min(254, img.getRGB(i % width, i / width) & 255);
            }
        }
        int[] grey = new int[255];
        for (int level = 0; level < 255; level++) {
            grey[level] = 0xFF000000 | level * 0x010101;
        }
        // Without listed colours, the sheet has only the plain grey palette, where index n is grey
        // n.
        if (w.length == 4) {
            s.palettes.add(grey);
        }
        for (int p = 4; p < w.length; p++) {
            int[] pal = new int[255];
            for (int level = 0; level < 255; level++) {
                // * and / bind before <<, which binds before |. Level 0 gets alpha 255, level 127
                // gets 127 and level 254 gets 0, so each listed colour becomes one palette with
                // the ink opaque and the paper clear.
                pal[level] = (254 - level) * 255 / 254 << 24 | num(w[p]);
            }
            s.palettes.add(pal);
        }
        return s;
    }

    // ---- stages /5 .. /13 ----

    /** Numbers of a line; "v*n" is n times v. */
    static List<Integer> row(String line) {
        List<Integer> result = new ArrayList<>();
        for (String t : words(line)) {
            String[] p = t.split("\\*");
            // "0*5 3" gives five zeros and then 3; a count of 0 adds nothing.
            for (int i = 0; i < (p.length > 1 ? num(p[1]) : 1); i++) {
                result.add(num(p[0]));
            }
        }
        return result;
    }

    static int width, height;

    /** A grid section as bytes, row after row; sets width and height. */
    static byte[] grid(List<String> rows) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Every row must match the first row's count. An empty or missing section throws.
        width = row(rows.get(0)).size();
        height = rows.size();
        for (String r : rows) {
            List<Integer> cells = row(r);
            if (cells.size() != width) {
                throw new IllegalArgumentException("row of " + cells.size() + " cells, not " + width + ": " + r);
            }
            // Each cell is one byte, so 256 wraps to 0.
            cells.forEach(b::write);
        }
        return b.toByteArray();
    }

    static byte[] size() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, width, 2);
        le(b, height, 2);
        return b.toByteArray();
    }

    /** Two mirror bits a tile, four tiles a byte, the first tile in the top bits. */
    static byte[] flips(List<String> rows) {
        // The mask is sized from the layer grid just read, rounded up: 10 x 3 tiles need (30 + 3)
        // / 4 = 8 bytes. With no flip section, it stays all zero.
        byte[] mask = new byte[(width * height + 3) / 4];
        if (rows != null) {
            byte[] cells = grid(rows);
            for (int i = 0; i < cells.length; i++) {
                // The shift is (3 - (i & 3)) * 2, giving 6, 4, 2, 0. Cell 5 with value 2 sets 0x20
                // in byte 1; only the low two bits count.
                mask[i >> 2] |= (cells[i] & 3) << (3 - (i & 3) << 1);
            }
        }
        return mask;
    }

    /**
     * Entries: 0 actor records (per record a count byte and LE shorts), 1 collision + 2 size,
     * 3 unused, 4/7 tile layers + 5/8 sizes, 6/9 flip masks, 10 scripts ("sN" = LE short).
     */
    static void packStage(int stage) throws IOException {
        Map<String, List<String>> s = sections("map.txt");
        // A section in the stage file replaces the map.txt section of the same name as a whole;
        // lines are not merged.
        s.putAll(sections("stage" + stage + ".txt"));
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // records and script must exist in one of the two files, or this throws
        // NullPointerException.
        for (String line : s.get("records")) {
            List<Integer> fields = row(line);
            records.write(fields.size());
            fields.forEach(v -> le(records, v, 2));
        }
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        for (String line : s.get("script")) {
            for (String t : words(line)) {
                // "s300" gives 2C 01 and "7" gives 07.
                le(script, num(t.startsWith("s") ? t.substring(1) : t), t.startsWith("s") ? 2 : 1);
            }
        }
        List<byte[]> e = new ArrayList<>();
        e.add(records.toByteArray());
        // size() must follow this grid to record the collision grid's dimensions.
        e.add(grid(s.get("collision")));
        e.add(size());
        e.add(new byte[0]);
        for (int layer = 0; layer < 2; layer++) {
            // Entries 4, 5, 6 come from layer 0 and entries 7, 8, 9 from layer 1; flips reads the
            // size that grid has just set.
            e.add(grid(s.get("layer" + layer)));
            e.add(size());
            e.add(flips(s.get("flip" + layer)));
        }
        e.add(script.toByteArray());
        write(Integer.toString(5 + stage), e);
    }

    // ---- sounds, strings, images ----

    /** Silent 8 kHz 8-bit mono WAVs (GameCanvas plays RIFF data as audio/x-wav). */
    static void packSounds() throws IOException {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (String line : lines("sounds.txt")) {
            // At 8000 samples a second, the value is in milliseconds: 250 gives 2000 sample bytes.
            int n = num(words(line)[1]) * 8;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
            // This counts the bytes after the first 8: "WAVE" (4), the fmt chunk (8 + 16), the
            // data header (8) and n samples.
            le(b, 36 + n, 4);
            b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le(b, 16, 4);
            le(b, 1, 2); // PCM
            le(b, 1, 2); // mono
            // Sample rate, then byte rate; at one byte a sample, both are 8000.
            le(b, 8000, 4);
            le(b, 8000, 4);
            le(b, 1, 2);
            le(b, 8, 2);
            b.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
            le(b, n, 4);
            for (int i = 0; i < n; i++) {
                // 8-bit PCM is unsigned, so 128 is the midpoint and the sound is silent.
                b.write(128);
            }
            // A repeated index overwrites the earlier sound.
            entries.put(num(words(line)[0]), b.toByteArray());
        }
        write("16", list(entries));
    }

    /**
     * strings.txt: "# ..." comment, "[N]" starts table N, "<index>=<text>" a string ("\n" =
     * newline); missing indexes are empty. Table = LE int count, LE u16 byte lengths, then the
     * strings in modified UTF-8 (GameCanvas.parseStrings).
     */
    static void packStrings() throws IOException {
        TreeMap<Integer, TreeMap<Integer, String>> tables = new TreeMap<>();
        TreeMap<Integer, String> table = null;
        // Read directly, not through lines(), so a '#' inside text survives; only lines starting
        // with '#' are skipped.
        for (String line : Files.readAllLines(data.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            } else if (line.startsWith("[")) {
                tables.put(num(line.substring(1, line.indexOf(']')).trim()), table = new TreeMap<>());
            } else {
                int eq = line.indexOf('=');
                // Text starts after the first '='; a line without one throws. A text line before
                // any [N] throws NullPointerException.
                table.put(num(line.substring(0, eq).trim()), line.substring(eq + 1).replace("\\n", "\n"));
            }
        }
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (Map.Entry<Integer, TreeMap<Integer, String>> t : tables.entrySet()) {
            // A table with indexes up to 4 has count 5; an empty table has count 0.
            int count = t.getValue().isEmpty() ? 0 : t.getValue().lastKey() + 1;
            ByteArrayOutputStream lengths = new ByteArrayOutputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            le(lengths, count, 4);
            for (int i = 0; i < count; i++) {
                ByteArrayOutputStream utf = new ByteArrayOutputStream();
                // writeUTF puts a 2-byte big-endian length first. It is skipped here and rewritten
                // as little-endian. Text over 65535 encoded bytes throws UTFDataFormatException.
                new DataOutputStream(utf).writeUTF(t.getValue().getOrDefault(i, ""));
                le(lengths, utf.size() - 2, 2);
                text.write(utf.toByteArray(), 2, utf.size() - 2);
            }
            // Appends the text after the count and lengths, so lengths ends up holding the whole
            // table.
            text.writeTo(lengths);
            entries.put(t.getKey(), lengths.toByteArray());
        }
        write("17", list(entries));
    }

    /** images.txt: <path> <colour> <w> <h>, a flat box. */
    static void packImages() throws IOException {
        for (String line : lines("images.txt")) {
            String[] w = words(line);
            // Without alpha, new Color(int) uses only the low 24 bits.
            BufferedImage img = new BufferedImage(num(w[2]), num(w[3]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(num(w[1])));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            Path file = out.resolve(w[0]);
            Files.createDirectories(file.getParent());
            try (OutputStream o = Files.newOutputStream(file)) {
                ImageIO.write(img, "png", o);
            }
        }
    }
}
