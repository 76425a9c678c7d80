/*
 * Static helpers for a MIDlet game: they load little-endian arrays and images from jar resources,
 * including entries of a packed catalog in /files.bin, build fixed-point atan and sine tables, and
 * provide a linear congruential random source and integer geometry. They also patch PNG palettes,
 * draw clipped sprites and multi-box frames, and probe free memory. The constructor must run
 * first, because the array and catalog loaders and playVibrate reach resources and the display
 * through the stored MIDlet. After that, init builds both tables and seeds the random generator.
 * All state is static, so one instance wires up the whole utility.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// This class implements the utility methods of the game
class DDLUtility {
    /**
     * Generator state kept as 64 bits; getRandom returns bits 16 to 47 of it.
     */
    private static long randseed;

    /**
     * Holds 520 bytes filled by DoBuildAtanTab: eight 64-entry ramps selected by sign and swap
     * bits, then eight bytes from 512 on for equal magnitudes.
     */
    private static byte[] m_atanTab = null;

    /**
     * Holds 256 sine entries from ReadSinTab, with 65536 at the peak (entry 64); entries 128 to
     * 255 are the negatives of 0 to 127.
     */
    public static int[] m_sintab;

    // -- Static reference to the midlet
    private static MIDlet m_Parent;
    /**
     * Zero turns playVibrate into a no-op; any other value lets it vibrate.
     */
    public static int m_vibrateOn;

    // DDLUtility constructor
    public DDLUtility(MIDlet myParent) {
        // Set before init or any array or catalog read, since those open resources through this
        // reference.
        DDLUtility.m_Parent = myParent;
    }

    /**
     * Loops because read may return fewer bytes than asked, and stops early at end of stream. Any
     * exception is swallowed, so a short or failed read leaves the rest of b as it was.
     */
    private static void ReadBytes(InputStream s, byte[] b, int offset, int size) throws Exception {
        try {
            int p = 0;
            while (size > 0) {
                p = s.read(b, offset, size);
                if (p < 0)
                    break;
                offset += p;
                size -= p;
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Reads the first count bytes of a resource. A missing resource ends in null, because
     * IS.close() then throws.
     */
    public static byte[] ReadByteArray(String s, int count) {
        try {
            InputStream IS = m_Parent.getClass().getResourceAsStream(s);
            byte[] b = new byte[count];
            ReadBytes(IS, b, 0, count);
            IS.close();

            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * count is in bytes: count >> 1 shorts are decoded low byte first, so 0x34, 0x12 gives 0x1234.
     * An odd last byte is ignored.
     */
    public static short[] ReadShortArray(String s, int count) {
        byte[] id = new byte[2];

        id[0] = 0;
        id[1] = 0;

        try {
            InputStream IS = m_Parent.getClass().getResourceAsStream(s);
            short[] a = new short[count >> 1];

            for (int i = 0; i < count >> 1; i++) {
                ReadBytes(IS, id, 0, 2);

                a[i] = (short) ((id[0] & 0xFF) | ((id[1] & 0xFF) << 8));
            }
            IS.close();

            return a;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like ReadShortArray for 32-bit values: count >> 2 ints, low byte first, so 78 56 34 12 gives
     * 0x12345678.
     */
    public static int[] ReadIntArray(String s, int count) {
        byte[] id = new byte[4];

        id[0] = 0;
        id[1] = 0;
        id[2] = 0;
        id[3] = 0;

        try {
            InputStream IS = m_Parent.getClass().getResourceAsStream(s);
            int[] a = new int[count >> 2];

            for (int i = 0; i < count >> 2; i++) {
                ReadBytes(IS, id, 0, 4);

                a[i] = (id[0] & 0xFF) | ((id[1] & 0xFF) << 8) | ((id[2] & 0xFF) << 16) | ((id[3] & 0xFF) << 24);
            }
            IS.close();

            return a;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * /files.bin holds a 2-byte header, a 16-bit little-endian entry count, one 16-bit size per
     * entry, then all entry bodies back to back. This returns the bytes of entry index, or null on
     * error.
     */
    public static byte[] ReadCATByteArray(int index) {
        try {
            byte a, b, c, d;

            a = b = c = d = 0;

            byte[] id = new byte[2];
            id[0] = id[1] = 0;

            InputStream IS = m_Parent.getClass().getResourceAsStream("/files.bin");

            // Consumes the two header bytes.
            ReadBytes(IS, id, 0, 2);
            a = id[0];
            b = id[1];
            if ((a & 0xFF) != 0x44 && (b & 0xFF) != 0x20) {
            }

            ReadBytes(IS, id, 0, 2);
            c = id[0];
            d = id[1];
            int z = 0;
            int offset = 0;
            int count = (c & 0xFF) | ((d & 0xFF) << 8);
            // The whole size table is read, even past index, so the stream ends at the first body.
            // For i up to index, z sums the sizes before entry i and offset becomes entry i's
            // size: sizes 10, 20, 30 with index 2 give z = 30 and offset = 30. An index past the
            // end yields the last entry; a negative index yields an empty array.
            for (int i = 0; i < count; i++) {
                ReadBytes(IS, id, 0, 2);
                c = id[0];
                d = id[1];

                if (i <= index) {
                    z += offset;
                    offset = (c & 0xFF) | ((d & 0xFF) << 8);
                }
            }

            int p = 0;
            int size = z;
            // skip may pass fewer bytes than asked, so it repeats until z bytes are skipped.
            while (size > 0) {
                p = (int) IS.skip(size);
                if (p < 0)
                    break;
                size -= p;
            }

            byte[] buffer = new byte[offset];
            ReadBytes(IS, buffer, 0, offset);
            IS.close();

            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes catalog entry index with Image.createImage, then drops the raw bytes and requests a
     * collection so only the decoded image stays referenced.
     */
    public static Image ReadCATImage(int index) {
        byte[] b = ReadCATByteArray(index);
        Image image = Image.createImage(b, 0, b.length);
        b = null;
        System.gc();
        return image;
    }

    /**
     * Uses the same catalog lookup as ReadCATByteArray but decodes the chosen entry as size >> 1
     * little-endian shorts.
     */
    public static short[] ReadCATShortArray(int index) {
        short[] s = null;

        int offset = 0;
        int z = 0;
        int i = 0;
        byte[] id = new byte[2];

        id[0] = 0;
        id[1] = 0;
        byte a, b2;
        int count = 0;
        a = b2 = 0;
        try {
            InputStream IS = m_Parent.getClass().getResourceAsStream("/files.bin");
            ReadBytes(IS, id, 0, 2);
            a = id[0];
            b2 = id[1];
            if ((a & 0xFF) != 0x44 && (b2 & 0xFF) != 0x20) {
            }

            ReadBytes(IS, id, 0, 2);
            a = id[0];
            b2 = id[1];
            z = 0;
            offset = 0;

            count = (a & 0xFF) | ((b2 & 0xFF) << 8);
            for (i = 0; i < count; i++) {
                ReadBytes(IS, id, 0, 2);
                a = id[0];
                b2 = id[1];

                if (i <= index) {
                    z += offset;
                    offset = (a & 0xFF) | ((b2 & 0xFF) << 8);
                }
            }

            int p = 0;

            int size = z;
            while (size > 0) {
                p = (int) IS.skip(size);
                if (p < 0)
                    break;
                size -= p;
            }

            s = new short[offset >> 1];
            for (i = 0; i < offset >> 1; i++) {
                ReadBytes(IS, id, 0, 2);
                a = id[0];
                b2 = id[1];

                s[i] = (short) ((a & 0xFF) | ((b2 & 0xFF) << 8));
            }
            IS.close();

            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the caller's array, which must hold count >> 1 elements. For a missing resource, each
     * read fails and id stays 0, so the array is filled with zeros.
     */
    public static void ReadShortArrayInto(String s, int count, short[] shortArray) {
        byte[] id = new byte[2];

        id[0] = 0;
        id[1] = 0;

        try {
            InputStream IS = m_Parent.getClass().getResourceAsStream(s);

            for (int i = 0; i < count >> 1; i++) {
                ReadBytes(IS, id, 0, 2);

                shortArray[i] = (short) ((id[0] & 0xFF) | ((id[1] & 0xFF) << 8));
            }

            IS.close();
        } catch (Exception e) {
        }
    }

    public static void initRandom() {
        // Starts from a fixed seed, then advances 0 to 255 steps by the clock's low 8 bits, so
        // each run starts at a different point of one sequence.
        randseed = -739132197;
        int d = (int) System.currentTimeMillis();
        for (int r = d & 0xff; r > 0; r--) {
            getRandom();
        }
    }

    public static int getRandom() {

        // Multiplier 1103515245 and increment 12345, with no mask, so the state wraps at 64 bits
        // and the returned int can be negative.
        randseed = (1103515245 * randseed + 12345L);
        return (int) (randseed >> 16);
    }


    /**
     * Integer square root by Newton steps from s = x, stopping when the estimate no longer falls;
     * it returns the floor. For x = 10 the estimates run 10, 5, 3, 3, and 3 is returned. Zero and
     * negative input return 1.
     */
    public static int sqrtRout(int x) {
        if (x <= 0) {
            return 1;
        }
        int s, s1;
        s = x;
        do {
            s1 = s;
            s = (s + x / s) >> 1;
        } while (s < s1 && s > 0);
        return s1;
    }

    /**
     * /atan.bin is 32 bytes: bytes 0 to 15 are eight (start, step) pairs, one per ramp; bytes 16
     * to 23 are a 64-bit step mask shared by all ramps; bytes 24 to 31 are the equal-magnitude
     * results copied to 512.
     */
    public static void DoBuildAtanTab() {
        m_atanTab = new byte[520];
        byte[] s = ReadByteArray("/atan.bin", 32);

        System.arraycopy(s, 24, m_atanTab, 512, 8);

        for (int i = 0, p = 0; i < 16; i += 2, p += 64) {
            BuildAtanTab(s, s[i], p, s[i + 1]);
        }

        s = null;
        System.gc();
    }

    /**
     * Writes 64 entries at offset, each the running value A. A grows by range after each entry
     * whose mask bit is set, reading from s[16] most significant bit first. Mask bits 1, 0, 1 with
     * origin 0 and range 2 give 0, 2, 2, 4. origin and range arrive as signed bytes.
     */
    private static void BuildAtanTab(byte[] s, int origin, int offset, int range) {
        int A = origin;
        int i = 16;
        int a = 7;

        for (int k = 0; k < 64; k++) {
            m_atanTab[k + offset] = (byte) A;

            if ((s[i] & (1 << a)) != 0) {
                A += range;
            }
            a--;
            if (a < 0) {
                a = 7;
                i++;
            }
        }
    }

    /**
     * Angle of (xx, yy) by table. In q, bit 256 marks negative y, bit 128 negative x and bit 64
     * that the larger magnitude was swapped into xx. The ratio (yy << 6) / xx then picks the entry
     * within that 64-entry block. For yy = -3 and xx = 5, q = 256 and the index is 256 + 192 / 5 =
     * 294. The result is an unsigned byte; any exception, such as an unbuilt table, returns 0.
     */
    public static int atanRout(int yy, int xx) {
        int q, t;

        int A = 0;
        try {
            q = 0;
            if (yy < 0) {
                q |= 256;
                yy = -yy;
            }
            if (xx < 0) {
                q |= 128;
                xx = -xx;
            }
            if (yy == xx) {
                // Equal magnitudes, both zero included, read the trailing bytes; since only sign
                // bits are set here, just 512, 514, 516 and 518 are reached.
                return m_atanTab[512 + (q >> 6)] & 0xFF;
            }
            if (xx < yy) {
                q |= 64;
                t = yy;
                yy = xx;
                xx = t;
            }
            if (xx == 0) {
                return m_atanTab[q] & 0xFF;
            }

            A = m_atanTab[q + ((yy << 6) / xx)] & 0xFF;
        } catch (Exception e) {
        }

        return A;
    }

    /**
     * /sintab.bin holds 64 little-endian 16-bit samples of the rising quarter wave. Each pass
     * writes 128 entries: samples 0 to 63, then 65536, then samples 63 down to 1. The second pass
     * negates them.
     */
    private static int[] ReadSinTab() {
        int i = 0;

        m_sintab = new int[256];

        byte[] f = ReadByteArray("/sintab.bin", 128);

        int index = 0;
        int g = 0;
        for (int p = 0; p < 2; p++) {
            int k = 2;
            g = 0;
            i = 0;
            while (i < 128) {
                int a;
                if (i == 64) {
                    a = 1 * 65536;
                    k = -k;
                } else {
                    a = (f[g + 0] & 0xFF) | ((f[g + 1] & 0xFF) << 8);
                }
                if (p == 1) {
                    a = -a;
                }
                m_sintab[index++] = a;

                i++;
                // After sample 63, g is 128; the peak step flips k to -2, so g drops back to 126
                // and the mirror starts at sample 63.
                g += k;
            }
        }

        i = 0;
        f = null;
        System.gc();

        return m_sintab;
    }

    public static boolean intersection(int[][] V, int[] I) {
        int i0_x = 0;
        int i0_y = 1;

        int p0 = 0;
        int p1 = 1;
        int p2 = 2;
        int p3 = 3;

        int s1_x, s1_y;
        int s2_x, s2_y;

        int s_numer;
        int denom;
        int t; // 8-bit fixed point

        s1_x = V[p1][i0_x] - V[p0][i0_x];
        s1_y = V[p1][i0_y] - V[p0][i0_y];

        s2_x = V[p3][i0_x] - V[p2][i0_x];
        s2_y = V[p3][i0_y] - V[p2][i0_y];

        s_numer = s2_x * (V[p0][i0_y] - V[p2][i0_y]) - s2_y * (V[p0][i0_x] - V[p2][i0_x]);

        denom = s1_x * s2_y - s2_x * s1_y;

        if (denom == 0)
            return false;

        // Shifting before dividing keeps 8 fractional bits: numerator 1 over denominator 2 gives t
        // = 128, halfway from V[0] to V[1].
        t = ((s_numer << 8) / denom);
        I[i0_x] = (V[p0][i0_x] + ((t * s1_x) >> 8));
        I[i0_y] = (V[p0][i0_y] + ((t * s1_y) >> 8));

        return true;
    }

    /**
     * True when both the x spans and the y spans overlap. Per axis, the second box's start or end
     * must lie inside the first, or the second must strictly contain it. Touching edges count as
     * overlap.
     */
    public static boolean intersectRects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {

        return (((x <= x2 && x + w >= x2) ||
                (x <= x2 + w2 && x + w >= x2 + w2) ||
                (x2 < x && x2 + w2 > x + w)) &&
                ((y <= y2 && y + h >= y2) ||
                        (y <= y2 + h2 && y + h >= y2 + h2) ||
                        (y2 < y && y2 + h2 > y + h)));
    }

    /**
     * Computes the PNG CRC-32 (reflected polynomial 0xedb88320, start all ones, final complement)
     * bit by bit without a table. offset marks the chunk data; stepping back 4 takes in the chunk
     * type, as PNG requires. offsetfirst is the end position.
     */
    public static int PNG_CalcCRC(byte[] data, int offset, int offsetfirst) {
        offset -= 4;
        int size = offsetfirst - offset;
        int crc = 0xffffffff, q;
        for (int n = 0; n < size; n++) {
            q = (crc ^ (byte) (data[n + offset] & 0xff)) & 0xff;
            for (int k = 0; k < 8; k++)
                q = (q & 1) != 0 ? 0xedb88320 ^ (q >>> 1) : q >>> 1;
            crc = (crc >>> 8) ^ q;
        }
        return ~crc;
    }

    /**
     * Patches palette colors in place and decodes the first size bytes; each newPal row is {index,
     * r, g, b}. The big-endian chunk length sits 4 bytes before PLTE, and the colors follow the
     * type. When PLTE directly follows IHDR, the length is at 33 and the colors start at 41, so
     * index 2 writes bytes 47 to 49.
     */
    public static Image PNG_SetPlayerPalette(byte[] data, int size, int[][] newPal) {
        int i = -1;
        do {
            i++;
        } while ((data[i] != 'P' || data[i + 1] != 'L' || data[i + 2] != 'T' || data[i + 3] != 'E') && (i + 3 < data.length));

        // Because this is held in a byte, the length field must start below 128 for these indexes
        // to hold.
        byte offset = (byte) (i - 4);
        long palsize = (data[offset + 0] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);

        int offsetfirst = offset + 4 + 4;
        for (int j = 0; j < newPal.length; j++)
            for (int i2 = 0; i2 < 3; i2++)
                data[offsetfirst + (newPal[j][0] * 3 + i2)] = (byte) (newPal[j][i2 + 1] & 0xFF);

        // Recomputes the chunk CRC over type and data and stores it big-endian in the 4 bytes
        // after the data.
        int crc = PNG_CalcCRC(data, offsetfirst, offsetfirst + ((int) palsize));
        data[offsetfirst + ((int) palsize) + 0] = (byte) ((crc >> 24) & 0xFF);
        data[offsetfirst + ((int) palsize) + 1] = (byte) ((crc >> 16) & 0xFF);
        data[offsetfirst + ((int) palsize) + 2] = (byte) ((crc >> 8) & 0xFF);
        data[offsetfirst + ((int) palsize) + 3] = (byte) ((crc >> 0) & 0xFF);

        Image image;
        try {
            image = Image.createImage(data, 0, size);
        } catch (Exception e) {
            return null;
        }
        return image;
    }

    /**
     * In palData, bytes 0 and 1 give the little-endian target position in data, and bytes 4 and 5
     * give the palette length. Palettes start at byte 8, with palette k at 8 + length × k. This
     * copies palCurrent into data in place, then decodes the image.
     */
    public static Image PNG_SwitchPalette(byte[] data, byte[] palData, int size, int palCurrent) {
        int offset = 8;

        int palsize = 0;

        palsize = (palData[4] & 0xFF) | ((palData[5] & 0xFF) << 8);
        System.arraycopy(palData, offset + palsize * palCurrent, data, (palData[0] & 0xFF) | ((palData[1] & 0xFF) << 8), palsize);

        return Image.createImage(data, 0, size);
    }

    /**
     * Palette palno starts paletteswaps × palno × 2 bytes into data, and img[j] selects the
     * little-endian short at twice its value. With paletteswaps 16, palno 2 and img[j] 3, bytes 70
     * and 71 are read. Bytes of img are not masked, so indices must stay from 0 to 127.
     */
    public static void SwitchNokiaPal(short[] pal, byte[] img, byte[] data, int len, int palno, int paletteswaps) {
        int palstart = paletteswaps * palno * 2;
        for (int j = 0; j < len; j++) {
            int val = img[j];
            val <<= 1;
            pal[j] = ((short) ((data[palstart + val + 0] & 0xFF) | ((data[palstart + val + 1] & 0xFF) << 8)));
        }
    }

    /**
     * Sorts keys ascending and moves values with them, so pairs stay matched. The inner loop stops
     * at index 1, so slots 1 to count - 1 are ordered and slot 0 is never touched.
     */
    public static void InsertionSort(int count, int[] keys, int[] values) {
        for (int j = 2; j < count; j++) {
            int key = keys[j];
            int value = values[j];
            int i = j - 1;
            while (i > 0 && keys[i] > key) {
                keys[i + 1] = keys[i];
                values[i + 1] = values[i];
                i--;
            }
            keys[i + 1] = key;
            values[i + 1] = value;
        }
    }


    /**
     * Returns null if the resource cannot be found or decoded.
     */
    public static Image loadImage(String filename, int size) {
        Image img = null;
        try {
            img = Image.createImage(filename);
        } catch (Exception e) {
            return null;
        }
        return img;
    }

    /**
     * Each frame is stride bytes: width, height, source x and y, and for stride 6 an anchor
     * subtracted from x and y. The clip limits drawing to the frame box, and the sheet is shifted
     * so the source corner lands at x, y; source (32, 0) draws the sheet at x - 32. The caller's
     * clip is restored afterwards.
     */
    public static void DrawPNGProSprite(Graphics g, Image image, byte[] frames, int f, int x, int y, int stride) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int o = f * stride;

        if (stride == 6) {
            x -= (frames[o + 4] & 0xFF);
            y -= (frames[o + 5] & 0xFF);
        }
        g.setClip(x, y, (frames[o + 0] & 0xFF), (frames[o + 1] & 0xFF));
        g.drawImage(image, x - (frames[o + 2] & 0xFF), y - (frames[o + 3] & 0xFF), Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Uses the same layout, but as signed shorts, so values may exceed 255 or be negative.
     */
    public static void DrawPNGProSprite(Graphics g, Image image, short[] frames, int f, int x, int y, int stride) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int o = f * stride;

        if (stride == 6) {
            x -= (frames[o + 4]);
            y -= (frames[o + 5]);
        }
        g.setClip(x, y, (frames[o + 0]), (frames[o + 1]));
        g.drawImage(image, x - (frames[o + 2]), y - (frames[o + 3]), Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawRegularSprite(Graphics g, Image image, int x, int y, int anchor) {
        // Resets the clip to a fixed 240 × 304 area and leaves it there, overriding any clip set
        // by the caller.
        g.setClip(0, 0, 240, 240 + 64);
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Tiles are stacked vertically, each 2^tileBits pixels square. Tile i is shown by clipping to
     * one tile and shifting the image up i tiles: tileBits 4 and i 3 shift it by 48. The clip is
     * left set.
     */
    public static void drawTileSprite(Graphics g, Image image, int x, int y, boolean back, int tileBits, int i) {

        g.setClip(x, y, (1 << tileBits), (1 << tileBits));
        g.drawImage(image, x, y - (1 << tileBits) * i, Graphics.LEFT | Graphics.TOP);
    }


    /**
     * A first byte of 6 selects the DrawMultiBoxFrame2 layout. Otherwise frame size has a 3-byte
     * entry at 4 + size × 3: the box count, then a little-endian pointer to 7-byte boxes of image,
     * source x, y, width, height and signed offsets. The clip is left at the last box.
     */
    public static void DrawMultiBoxFrame(Graphics g, Image[] images, byte[] frames, int size, int x, int y, boolean applyClip) {
        if (frames[0] == 6) {
            DrawMultiBoxFrame2(g, images, frames, size, x, y, applyClip);
            return;
        }
        int data = 4;
        int i = data + size * 3;
        byte boxCount = frames[i + 0];
        int p = ((frames[i + 2] & 0xFF) << 8) | (frames[i + 1] & 0xFF);
        for (int l = 0; l < boxCount; l++) {
            int X = (frames[p + 1] & 0xFF);
            int Y = (frames[p + 2] & 0xFF);
            int W = (frames[p + 3] & 0xFF);
            int H = (frames[p + 4] & 0xFF);
            byte c = (frames[p + 5]);
            byte f = (frames[p + 6]);
            byte p0 = frames[p + 0];
            g.setClip(x + c, y + f, W, H);
            g.drawImage(images[p0], x - X + c, y - Y + f, 0);
            p = p + 7;
        }
    }


    /**
     * Rewrites the frame table in place with absolute offsets. Bytes 1 and 2 give the frame count
     * n, the table holds 2 bytes per frame from byte 4, and records follow at 4 + 2n. A record
     * whose top bit is set is a 4-byte reference; any other has 2 header bytes plus (first byte &
     * 0x3F) boxes of 6 bytes. With n = 2, a record 0x03 at 8 and then a reference, the table
     * becomes 8 and 28.
     */
    public static byte[] LoadAndUnpackMultiboxFile(String fileName, int len) {
        byte[] data = ReadByteArray(fileName, len);
        byte[] dataAux = data;
        len = 0;
        int nof = 0;
        int off = 4;

        nof = ((data[len + 1] & 0xFF) << (8 * 0)) | ((data[len + 2] & 0xFF) << (8 * 1));
        off += (nof << 1);
        for (int i = 0; i < nof; i++) {
            byte w = data[off + 0];

            if ((w & 0x80) != 0) {
                dataAux[(4 + (i << 1) + 0)] = (byte) (off & 0xFF);
                dataAux[(4 + (i << 1) + 1)] = (byte) ((off >> 8) & 0xFF);

                off += 4;
            } else {
                dataAux[(4 + (i << 1) + 0)] = (byte) (off & 0xFF);
                dataAux[(4 + (i << 1) + 1)] = (byte) ((off >> 8) & 0xFF);

                off += (2 + ((data[off + 0] & 0x3F)) * 6);
            }
        }

        data = null;
        return dataAux;
    }

    /**
     * The table entry at 4 + size × 2 points to a record whose first byte holds flags and, in its
     * low 6 bits, the box count, and whose second byte rX shifts boxes left. Each 6-byte box gives
     * source x and y, a 7-bit width and height, and signed offsets. The top bits of width and
     * height pick the image: width byte 0x90 and height byte 0x08 give width 16 and image 2.
     */
    public static void DrawMultiBoxFrame2(Graphics g, Image[] images, byte[] frames, int size, int x, int y, boolean applyClip) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (applyClip) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }

        int data = 4;
        int i = data + size * 2;
        int p = ((frames[i + 1] & 0xFF) << 8) | ((frames[i + 0] & 0xFF) << 0);
        byte data5 = frames[p + 0];
        byte rX = frames[p + 1];
        int flip = 0;
        // a set top bit makes this frame reference another frame, optionally mirrored
        if ((data5 & 0x80) != 0) {
            if ((data5 & 0x40) != 0) {
                flip = Sprite.TRANS_MIRROR;
            }

            // A reference keeps this record's rX but takes its boxes from the record at bytes 2
            // and 3.
            p = ((frames[p + 3] & 0xFF) << 8) | (frames[p + 2] & 0xFF);
            data5 = frames[p + 0];
        }
        p += 2;
        for (int l = 0; l < (data5 & 0x3F); l++) {

            int X = (frames[p + 0] & 0xFF);
            int Y = (frames[p + 1] & 0xFF);

            int W = (frames[p + 2] & 0x7F);
            int H = (frames[p + 3] & 0x7F);
            byte Fx = (frames[p + 4]);
            byte Fy = (frames[p + 5]);
            int Fn = (((frames[p + 2] & 0x80) >> 6) | ((frames[p + 3] & 0x80) >> 7));

            if (flip == Sprite.TRANS_MIRROR) {
                if (applyClip) {
                    g.setClip(clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(0, 0, 240, 240 + 64);
                }
                // Mirrored boxes land at x - W - Fx + rX, the reflection of the unmirrored left
                // edge x + Fx - rX about x.
                g.drawRegion(images[Fn], X, Y, W, H, Sprite.TRANS_MIRROR, x - W - Fx + rX, y + Fy, Graphics.LEFT | Graphics.TOP);
            } else {
                if (applyClip) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    // clipRect intersects with the caller's clip; without applyClip, the box clip
                    // replaces it.
                    g.clipRect(x + Fx - rX, y + Fy, W, H);
                } else {
                    g.setClip(x + Fx - rX, y + Fy, W, H);
                }
                g.drawImage(images[Fn], x - X + Fx - rX, y - Y + Fy, Graphics.LEFT | Graphics.TOP);
            }
            p = p + 6;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Nesting depth shared by trace_in and trace_out; calls must pair or the indentation drifts.
     */
    static int G_traceDepth = 0;

    static void trace_in(String group, String methodName, int size) {
        String t = "TRACE: +";
        // Incremented before printing, so the first level prints one dash.
        G_traceDepth++;
        for (int i = 0; i < G_traceDepth; i++)
            t += "-";
        String output = t + "> " + group;
        System.out.println(output);
    }

    static void trace_out(String group, String methodName, int size) {
        String t = "TRACE: +";
        // Prints at the current depth before decrementing, matching the trace_in that opened the
        // level.
        for (int i = 0; i < G_traceDepth; i++)
            t += "-";
        G_traceDepth--;
        String output = t + "< " + group;
        System.out.println(output);
    }

    public static void init() {
        // These three steps are independent, but the table reads need m_Parent set by the
        // constructor.
        DoBuildAtanTab();
        ReadSinTab();
        initRandom();
    }

    // Static wrapper to play vibrations
    public static void playVibrate(int duration) {
        if (m_vibrateOn == 0) return;

        try {
            // Failures from the display are ignored.
            Display.getDisplay(m_Parent).vibrate(duration);
        } catch (Exception e) {
        }
    }

    // Static wrapper to convert string to byte
    public static byte[] getStringBytes(String s) {
        // Keeps only the low 8 bits of each char, so U+20AC becomes 0xAC.
        byte[] bytes = new byte[s.length()];

        for (int i = 0; i < s.length(); i++)
            bytes[i] = (byte) (s.charAt(i) & 0xFF);

        return bytes;
    }

    /**
     * Estimates free heap by allocating 64 KB blocks until one fails, up to 512 blocks (32 MB).
     * The result is the number that fit times 65536, after which all blocks are released.
     */
    public static int getFreeMemory() {
        int chunk = 65536;
        int total = 512 * chunk;
        byte[][] chunks = new byte[512][];
        System.gc();
        int i;
        for (i = 0; i < 512; ++i) {
            try {
                chunks[i] = new byte[chunk];
            } catch (OutOfMemoryError e) {
                total = i * chunk;
                break;
            }
        }
        while (i > 0) {
            chunks[--i] = null;
        }
        chunks = null;
        System.gc();
        return total;
    }


    public static void printFreeHolesOnConsole() {
        int threads = 10;
        int[] x = new int[threads];
        int c = getFreeMemoryHoles(threads, x);
        System.gc();
        for (int i = 0; i < c; i++) {
        }
        x = null;
        System.gc();
    }

    /**
     * Fills x with up to threads block sizes, each the largest array allocated while earlier
     * blocks stay held. Tries start at 4 MB and shrink by 8 KB per failure, and each slot starts
     * from the last size that fit. At 64 KB or less, -65536 marks the end. Returns the slots
     * written, marker included; x needs at least threads elements.
     */
    public static int getFreeMemoryHoles(int threads, int[] x) {
        int step = 8192;
        int max = step * 512;
        int incr = step;
        int i = 0;
        byte[][] memBlock = new byte[threads][];
        System.gc();
        // blocks are kept allocated so each next probe finds the next free hole
        while (i < threads) {
            try {
                System.gc();
                byte[] block = new byte[max];
                x[i] = max;
                memBlock[i] = block;
                i++;
            } catch (OutOfMemoryError e) {
                max -= incr;
                if (max > 65536) {
                    continue;
                }
                x[i++] = -65536;
                break;
            }
        }
        int j = i;
        while (j > 0) {
            j--;
            memBlock[j] = null;
        }
        memBlock = null;
        System.gc();
        return i;
    }
}
