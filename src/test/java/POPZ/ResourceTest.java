/*
 * Checks the game's resource reading against an independent unpack. Each file holds a big-endian
 * length and that many LZMA bytes, which the test unpacks into a container with the XZ library.
 * The container's entry table is parsed here, and every entry is compared with what readResource
 * returns after openResource. This includes a backwards read after the last entry.
 */
package POPZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.tukaani.xz.LZMAInputStream;

/** The /POPZ resource files: the game's LZMA unpacker and its container reader. */
public class ResourceTest {
    private static byte[] readAll(InputStream in) throws Exception {
        DataInputStream data = new DataInputStream(in);
        byte[] all = new byte[0];
        byte[] buf = new byte[4096];
        // Grows the result by one copy per read and stops when read returns -1 at the end of the
        // stream.
        for (int n; (n = data.read(buf)) > 0; ) {
            byte[] more = new byte[all.length + n];
            System.arraycopy(all, 0, more, 0, all.length);
            System.arraycopy(buf, 0, more, all.length, n);
            all = more;
        }
        return all;
    }

    /** The container of a file as LZMA (org.tukaani.xz) unpacks it after its length. */
    private static byte[] unpacked(String path) throws Exception {
        DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(path));
        byte[] packed = new byte[in.readInt()];
        in.readFully(packed);
        return readAll(new LZMAInputStream(new ByteArrayInputStream(packed)));
    }

    private static int u16(byte[] b, int i) {
        // Little-endian: the first byte is the low half.
        return (b[i] & 255) | (b[i + 1] & 255) << 8;
    }

    /** Entry i: u16 entry count, u16 chunk count, u16 chunk start, u32 offsets; one byte before each entry. */
    private static byte[] entry(byte[] container, int i) {
        // Offset i is two u16 halves, low then high. The +1 skips the byte before each entry, and
        // entry i ends where offset i+1 begins. For offsets 10 and 20 the entry is the 9 bytes
        // from 11 to 19.
        int start = u16(container, 6 + 4 * i) + (u16(container, 8 + 4 * i) << 16) + 1;
        int end = u16(container, 10 + 4 * i) + (u16(container, 12 + 4 * i) << 16);
        // A later offset lower than the start gives an empty entry instead of a negative array
        // size.
        byte[] entry = new byte[Math.max(0, end - start)];
        System.arraycopy(container, start, entry, 0, entry.length);
        return entry;
    }

    private static byte[] read(Game game, int i) throws Exception {
        byte[] read = (byte[]) game.call("readResource", i);
        // A null read becomes an empty array, so an empty entry still compares equal.
        return read == null ? new byte[0] : read;
    }

    @Test
    public void packedFilesUnpackAndTheirEntriesReadBack() throws Exception {
        Game game = new Game();
        for (String file : new String[] {"/17", "/3", "/5"}) {
            byte[] container = unpacked("/POPZ" + file);
            assertArrayEquals(container, readAll((InputStream) game.call("openResource2", "/POPZ" + file)));
            assertEquals(1, u16(container, 2)); // one chunk: no "/n.1" files
            game.call("openResource", file);
            for (int i = 0; i < u16(container, 0); i++) {
                assertArrayEquals(file + " entry " + i, entry(container, i), read(game, i));
            }
            assertArrayEquals(entry(container, 0), read(game, 0)); // backwards: reopens the file
            game.call("closeResource");
        }
        assertNull(game.call("openResource2", "/POPZ/none"));
    }
}
