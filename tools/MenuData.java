/*
 * Builds the data for three menu systems, along with the bitmap fonts, scroll-arrow sheet and
 * equipment-icon sheet those menus use, and writes it all to src/main/resources. main first
 * renders three TrueType fonts into 2-bit indexed PNG glyph sheets and stores each font's line
 * height and ascent in LH and ASC. The Sys constructor and every layout call read those arrays, so
 * the fonts have to be built before any Sys exists. Each sysN method then fills a Sys with
 * strings, cached entities, controls and menu records made by the static tile and action helpers.
 * save lays those out as one offset-addressed .bin file plus a .txb string table. PNGs are
 * assembled by hand from chunks, so each palette sits at a fixed byte offset that the palette
 * files record.
 */
import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;

/**
 * Writes the menu data (/menu01..03 .bin/.txb), the fonts, the scroll arrows and the equipment
 * icon placeholder into src/main/resources. Run from the project root: java tools/MenuData.java
 * Formats: as XMLMenuSystem reads them (little-endian unless marked).
 */
public class MenuData {
    static final String OUT = "src/main/resources/", TTF = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Filled by font() as fonts 0, 1 and 2 are built. They are read later by the Sys font records
     * and by every free() height, so they are still zero until main's font calls have run.
     */
    static int[] LH = new int[3], ASC = new int[3]; // cell (line) height and ascent per font
    /**
     * Bit numbers, not masks: go, ex, inc, dec and glob shift them left by 4 into the high nibble
     * of an action's first byte. For example, go(S, 1) gives 6 << 4 | 1 = 97.
     */
    static final int L = 0, R = 1, U = 2, D = 3, F = 4, BK = 5, S = 6; // key bit numbers

    public static void main(String[] a) throws Exception {
        // Set before any AWT class is touched, so fonts and BufferedImages can be used on a
        // machine without a display.
        System.setProperty("java.awt.headless", "true");
        new File(OUT).mkdirs();
        // Each colour becomes one palette of the font, in this order. The last argument of T and
        // blk is an index into this list, so T(s, 0, 3) draws font 0 in its fourth colour and font
        // 0 has five palettes to choose from.
        font(0, "DejaVuSans.ttf", 11, 0xFFFFFF, 0xFFD840, 0x000000, 0x8890A0, 0x90FF90);
        font(1, "DejaVuSans-Bold.ttf", 13, 0xFFFFFF, 0xFFC030);
        font(2, "DejaVuSans-Bold.ttf", 16, 0xFFFFFF, 0xFFD840);
        // Scroll arrows: 7x8 sheet, up triangle in rows 0-3, down in rows 4-7.
        byte[] px = new byte[56];
        // Row r of the up triangle covers columns 3-r..3+r, so it is 1, 3, 5 and then 7 pixels
        // wide. Row r+4 covers 3-(3-r)..3+(3-r), which mirrors the triangle downward from a full
        // 7-pixel row to a single pixel.
        for (int r = 0; r < 4; r++) for (int c = 0; c < 7; c++) {
            if (Math.abs(c - 3) <= r) px[r * 7 + c] = 1;
            if (Math.abs(c - 3) <= 3 - r) px[(r + 4) * 7 + c] = 1;
        }
        // Index 0 is black and index 1 is yellow. The one-entry tRNS gives index 0 alpha 0, and
        // any index beyond the tRNS entries stays opaque, so only the arrow pixels show.
        byte[] plte = rgb(0x000000, 0xFFD840), arrows = png(7, 8, 1, plte, new byte[]{0}, px);
        // Generation stops with an exception rather than write a sheet larger than 154 bytes.
        if (arrows.length > 154) throw new IllegalStateException("arrows too big");
        write("menu_arrows.png", arrows);
        // palFile returns 8 header bytes plus 6 palette bytes and a 4-byte CRC, 18 bytes in all.
        // Arrays.copyOf pads that with zero bytes to exactly 47.
        write("menu_arrowspal.bin", Arrays.copyOf(palFile(plte), 47));
        // Four records of four bytes. The first two are 7, 4, 0, 0, which matches the 7x4 up
        // triangle at row 0. The last two are 7, 4, 0, 4, which matches the down triangle starting
        // at row 4.
        write("menu_arrows.bin", new B().b(7, 4, 0, 0, 7, 4, 0, 0, 7, 4, 0, 4, 7, 4, 0, 4).toByteArray());
        // Equipment icons (menu resource 1 of system 3): 16 frames of 16x16, one flat colour.
        write("menu_equip.png", png(256, 16, 1, rgb(0x6C7890), null, new byte[256 * 16]));
        B e = new B();
        // Frame i is taken from source x 16*i. The 16th frame starts at x 240 and ends exactly at
        // the sheet's 256-pixel edge.
        for (int i = 0; i < 16; i++) e.b(16, 16, i * 16, 0);
        write("menu_equip.bin", e.toByteArray());
        // These run after the font calls because Sys reads LH and ASC. Each system writes its own
        // menu0N.bin and menu0N.txb files.
        sys2();
        sys1();
        sys3();
    }

    // ------------------------------------------------------------------ bytes, PNG, fonts
    static class B extends ByteArrayOutputStream {
        /**
         * write() keeps only the low 8 bits of each int, so callers may pass shifted or negative
         * values. For example, -1 becomes 0xFF and 0x1234 >> 8 becomes 0x12.
         */
        B b(int... v) { for (int x : v) write(x); return this; }
        /**
         * Little-endian 16-bit values: 600 is written as 0x58 0x02.
         */
        B s(int... v) { for (int x : v) { write(x); write(x >> 8); } return this; }
        /**
         * A 32-bit value written little-endian as its low half then its high half. For example,
         * 0x12345678 is written as 78 56 34 12.
         */
        B i(int v) { return s(v & 0xFFFF, v >>> 16); }
        B a(byte[] d) { write(d, 0, d.length); return this; }
    }

    static void write(String name, byte[] d) throws IOException {
        // Paths are relative to OUT, so the tool has to be run from the project root.
        try (FileOutputStream o = new FileOutputStream(OUT + name)) { o.write(d); }
    }

    static byte[] rgb(int... c) {
        byte[] r = new byte[c.length * 3];
        // Splits each 0xRRGGBB int into three bytes. For example, 0xFFD840 becomes FF D8 40, which
        // is the layout PNG PLTE data needs.
        for (int i = 0; i < c.length; i++) { r[i * 3] = (byte) (c[i] >> 16); r[i * 3 + 1] = (byte) (c[i] >> 8); r[i * 3 + 2] = (byte) c[i]; }
        return r;
    }

    static byte[] chunk(String type, byte[] d) {
        // Builds a standard PNG chunk: big-endian length, 4-byte type, data, then a CRC-32
        // computed over the type and data only.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(d);
        int n = d.length, c = (int) crc.getValue();
        // The shifts depend on b() keeping only the low byte, which gives the big-endian byte
        // order PNG requires.
        B o = new B().b(n >>> 24, n >> 16, n >> 8, n).a(type.getBytes()).a(d);
        return o.b(c >>> 24, c >> 16, c >> 8, c).toByteArray();
    }

    /** Indexed PNG: IHDR, PLTE (its data at byte 41), optional tRNS, IDAT, IEND. */
    static byte[] png(int w, int h, int bits, byte[] plte, byte[] trns, byte[] idx) {
        // Bytes per row round up to whole bytes, and ppb is the number of pixels per byte. For
        // example, w 7 at 1 bit gives 1 byte per row with 8 pixels per byte, and w 256 at 2 bits
        // gives 64 bytes with 4 pixels per byte.
        int row = (w * bits + 7) / 8, ppb = 8 / bits;
        // Each row gets an extra leading byte, the PNG filter type, left at 0 (no filter).
        byte[] raw = new byte[h * (row + 1)];
        // Pixels are packed most significant bit first. At 2 bits, x % 4 of 0 shifts by 6 and x %
        // 4 of 3 shifts by 0, so x 5 lands in bits 5..4 of its row's second data byte. Index
        // values must fit in the bit depth or they spill into the next pixel.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                raw[y * (row + 1) + 1 + x / ppb] |= idx[y * w + x] << (8 - bits * (x % ppb + 1));
        // The whole image is compressed in one deflate call at level 9 into a buffer 64 bytes
        // larger than the raw data. Only the first zn bytes are kept.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int zn = d.deflate(z);
        B o = new B().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        // IHDR: big-endian width and height, then bit depth, colour type 3 (indexed), and
        // compression, filter and interlace method 0.
        o.a(chunk("IHDR", new B().b(w >>> 24, w >> 16, w >> 8, w, h >>> 24, h >> 16, h >> 8, h, bits, 3, 0, 0, 0).toByteArray()));
        // The 8-byte signature plus the 25-byte IHDR chunk plus PLTE's own length and type fields
        // put the palette data at byte 41. palFile writes that same 41.
        o.a(chunk("PLTE", plte));
        if (trns != null) o.a(chunk("tRNS", trns));
        // IEND carries no data, so its chunk is only length 0, type and CRC.
        return o.a(chunk("IDAT", Arrays.copyOf(z, zn))).a(chunk("IEND", new byte[0])).toByteArray();
    }

    /** Palette file: PLTE data offset 41, record size 3n+4 (PLTE data + its BE CRC), records. */
    static byte[] palFile(byte[]... pl) {
        // Header of four little-endian shorts: 41, 0, record size, 0. The record size comes from
        // the first palette, so every palette passed must have the same length. Four colours give
        // 12 + 4 = 16.
        B o = new B().s(41, 0, pl[0].length + 4, 0);
        // Drops the chunk's length and type fields and keeps the palette data followed by its
        // big-endian CRC, exactly as those bytes appear at byte 41 of the PNG.
        for (byte[] p : pl) { byte[] c = chunk("PLTE", p); o.a(Arrays.copyOfRange(c, 8, c.length)); }
        return o.toByteArray();
    }

    /** Glyph sheet (2-bit, 4 alpha levels via tRNS), one palette per colour, glyph table. */
    static void font(int id, String ttf, float size, int... cols) throws Exception {
        // The font is loaded from a file under TTF and scaled to the given point size. A missing
        // file makes createFont throw, which ends main.
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(TTF + ttf)).deriveFont(size);
        Graphics2D g0 = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontRenderContext frc = g0.getFontRenderContext();
        FontMetrics fm = g0.getFontMetrics(f);
        StringBuilder cs = new StringBuilder();
        // Character codes 32..126 give 95 glyphs. The three letters added next bring the total to
        // 98, with indices 0..97 in the glyph table.
        for (char c = 32; c < 127; c++) cs.append(c);
        cs.append("\u00C7\u00D1\u00DF");
        // The five accent marks become cells 98..102. They are added after the map is built, so no
        // character code points to them.
        String acc = "\u00B4`\u02C6\u02DC\u00A8"; // acute, grave, circumflex, tilde, diaeresis (last 5 records)
        int asc = 0, desc = 0;
        // Starts at 33 because the space has no ink. asc and desc become the largest extent above
        // and below the baseline over all printable ASCII.
        for (char c = 33; c < 127; c++) {
            Rectangle r = f.createGlyphVector(frc, "" + c).getPixelBounds(frc, 0, 0);
            asc = Math.max(asc, -r.y);
            desc = Math.max(desc, r.y + r.height);
        }
        // h is the shared cell height. capH is the height of H above the baseline and is used to
        // place accents above capital letters.
        int h = asc + desc, capH = -f.createGlyphVector(frc, "H").getPixelBounds(frc, 0, 0).y;
        LH[id] = h;
        ASC[id] = asc;
        List<int[]> cell = new ArrayList<>();   // {w, h, yOff} + alpha levels
        for (int i = 0; i < cs.length() + acc.length(); i++) {
            boolean isAcc = i >= cs.length();
            String c = "" + (isAcc ? acc.charAt(i - cs.length()) : cs.charAt(i));
            // Ordinary glyphs take their advance width and the full cell height. Accents are drawn
            // on a 24-wide canvas that is 8 pixels taller, offset 4 right and 8 down, so marks
            // rising above the font's ascent are not clipped before cropping.
            int w = isAcc ? 24 : fm.charWidth(c.charAt(0)), ch = isAcc ? h + 8 : h;
            BufferedImage im = new BufferedImage(w, ch, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(c, isAcc ? 4 : 0, isAcc ? asc + 8 : asc);
            int x0 = 0, y0 = 0, x1 = w, y1 = ch;
            // Accent cells are cropped to pixels with alpha above 40, so faint anti-aliasing
            // fringes do not enlarge the cell.
            if (isAcc) { // crop to the ink
                x0 = w; y0 = ch; x1 = 0; y1 = 0;
                for (int y = 0; y < ch; y++) for (int x = 0; x < w; x++)
                    if ((im.getRGB(x, y) >>> 24) > 40) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x + 1); y1 = Math.max(y1, y + 1); }
            }
            int[] c2 = new int[3 + (x1 - x0) * (y1 - y0)];
            // The third value is written into the glyph record as its last byte. Ordinary glyphs
            // use the ascent. An accent uses capH + 1 + its cropped height, so with capH 9 and a
            // 3-pixel mark it is 13.
            c2[0] = x1 - x0; c2[1] = y1 - y0; c2[2] = isAcc ? capH + 1 + (y1 - y0) : asc;
            for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++)
                c2[3 + (y - y0) * (x1 - x0) + x - x0] = ((im.getRGB(x, y) >>> 24) * 3 + 127) / 255;
            cell.add(c2);
        }
        // Pack the cells into rows of at most 256 pixels (source x and y are single bytes).
        int W = 256, x = 0, y = 0;
        int[][] pos = new int[cell.size()][];
        // Cells are placed left to right, and a cell that would pass x 256 starts a new row h
        // pixels lower. For example, with x at 250, a 7-wide cell moves to x 0 of the next row.
        for (int i = 0; i < cell.size(); i++) {
            int[] c = cell.get(i);
            if (x + c[0] > W) { x = 0; y += h; }
            pos[i] = new int[]{x, y};
            x += c[0];
        }
        // Sheet height covers every row used so far plus the current one. Glyph y positions are
        // stored in one byte, so the rows must stay under 256.
        int H = y + h;
        byte[] idx = new byte[W * H];
        B bin = new B();
        byte[] map = new byte[256];
        // Character codes with no glyph map to 255.
        Arrays.fill(map, (byte) 255);
        for (int i = 0; i < cs.length(); i++) map[cs.charAt(i)] = (byte) i;
        bin.a(map);
        for (int i = 0; i < cell.size(); i++) {
            int[] c = cell.get(i);
            for (int yy = 0; yy < c[1]; yy++) for (int xx = 0; xx < c[0]; xx++)
                idx[(pos[i][1] + yy) * W + pos[i][0] + xx] = (byte) c[3 + yy * c[0] + xx];
            // A 6-byte glyph record: width, height, source x, source y, 0, and the vertical offset
            // from the cell. Records follow the 256-byte map in cell order.
            bin.b(c[0], c[1], pos[i][0], pos[i][1], 0, c[2]);
        }
        byte[][] pl = new byte[cols.length][];
        // Each palette repeats one colour in all four entries. The 2-bit index therefore only
        // picks the tRNS alpha, and swapping palettes recolours the text without touching the
        // sheet.
        for (int i = 0; i < cols.length; i++) pl[i] = rgb(cols[i], cols[i], cols[i], cols[i]);
        // The PNG itself holds only the first palette. The pal.bin file holds every palette in the
        // layout palFile describes.
        write("mfont" + id + ".png", png(W, H, 2, pl[0], new byte[]{0, (byte) 85, (byte) 170, (byte) 255}, idx));
        write("mfont" + id + "pal.bin", palFile(pl));
        write("mfont" + id + ".bin", bin.toByteArray());
    }

    // ------------------------------------------------------------------ menu data builder
    /** One menu system: resources, fonts, entities, controls, menus and strings. */
    static class Sys {
        int id;
        /**
         * ent holds entity byte records and ctl holds control records. Their list positions are
         * the indices written into tiles and parameters.
         */
        List<byte[]> ent = new ArrayList<>(), ctl = new ArrayList<>();
        /**
         * Maps an entity's byte contents to its index, so that e() stores identical entities only
         * once.
         */
        Map<String, Integer> cache = new HashMap<>();
        /**
         * Menu slots by id. Unused slots below nm are written as pointers to menu 0 by save.
         */
        byte[][] menu = new byte[40][];
        int nm;
        B res = new B(), fonts = new B();
        int nres;
        /**
         * Sorted by string id, so that save can emit a dense table from 0 up to the highest id.
         */
        TreeMap<Integer, String[]> str = new TreeMap<>();
        // shared entities
        int BG, PANEL, HI, TXT, VAL, DUMMY;

        Sys(int id, boolean equip) {
            this.id = id;
            for (int f = 0; f < 3; f++) {
                if (f == 1 && equip) resource("/menu_equip.png", "", "/menu_equip.bin");
                // The font record stores nres before this font's resource is added, so it points
                // at that resource. With equip, font 0 is resource 0, the equipment sheet is 1,
                // font 1 is 2 and font 2 is 3. Without equip, fonts 0..2 are resources 0..2.
                fonts.b(nres, LH[f], ASC[f], 0, 1, 0);
                resource("/mfont" + f + ".png", "/mfont" + f + "pal.bin", "/mfont" + f + ".bin");
            }
            // These are created while ent is empty, so the shared entities get fixed indices: BG
            // 0, PANEL 1, HI 2, TXT 3, VAL 4, DUMMY 5.
            BG = e(5, 1, 240, 255, 0x0C, 0x14, 0x28, 0x0C, 0x14, 0x28, 0, 0, 0, 0, 255);
            PANEL = e(5, 1, 240, 255, 0x1C, 0x2C, 0x50, 0x60, 0x80, 0xC0, 0, 0, 0, 0, 255);
            HI = e(5, 1, 240, 20, 0x30, 0x50, 0x90, 0xFF, 0xD8, 0x40, 0, 0, 0, 0, 255);
            // TXT and VAL use ne because item parameters write the string, entry and palette into
            // them per item. A cached copy shared with static text would be changed by those
            // writes.
            TXT = ne(7, 1, 200, 14, 0, 0, 0, 0, 1);
            VAL = ne(7, 1, 200, 14, 0, 0, 0, 0, 2);
            DUMMY = e(7, 0, 1, 1, 0, 0, 0, 0, 0);
        }

        void resource(String png, String pal, String bin) {
            // Three NUL-terminated paths. An empty palette name still writes its terminator, so
            // every resource has three fields.
            res.a((png + "\0" + pal + "\0" + bin + "\0").getBytes());
            nres++;
        }

        /** Shared (cached) entity. */
        int e(int... b) {
            // Arrays.toString gives equal keys for equal contents, so two calls with the same
            // bytes return the same index.
            String k = Arrays.toString(b);
            Integer i = cache.get(k);
            if (i == null) { cache.put(k, i = ent.size()); ent.add(new B().b(b).toByteArray()); }
            return i;
        }

        /** Entity of its own, for parameter writes. */
        int ne(int... b) { ent.add(new B().b(b).toByteArray()); return ent.size() - 1; }

        /** Static text: string, font, palette. */
        int T(int s, int font, int pal) { return e(7, 1, 200, 14, s, 0, font, pal, 0); }

        /**
         * Like T but of kind 8 with a 200x200 box, which is used for multi-line text blocks.
         */
        int blk(int s, int font, int pal) { return e(8, 1, 200, 200, s, 0, font, pal, 0); }

        int ctl(int[][] selPrm, byte[] tile) {
            // A control record is a leading 0 byte, the parameter block from prm (count 0 when
            // selPrm is null), and the tile bytes.
            ctl.add(new B().b(0).a(prm(selPrm)).a(tile).toByteArray());
            return ctl.size() - 1;
        }

        /**
         * Caches it and opt controls by width, so every list item of one width uses a single
         * control.
         */
        Map<String, Integer> cc = new HashMap<>();

        /** List item w x 18: highlight bar, centred text (TXT), yellow when selected. */
        int it(int w) {
            // The parameter writes 1 at offset 6 of TXT, which is the yellow-on-selection rule
            // stated above. The text tile is centred (type 2) over a w x 18 bar whose
            // selected-state entity is HI.
            return cc.computeIfAbsent("it" + w, k -> ctl(new int[][]{lit(TXT, 6, 1)},
                    pic(0, 0, w, 18, -1, HI, free(0, 2, w, LH[0], TXT, 2))));
        }

        /** Option item w x 18: label left (TXT), value right (VAL). */
        int opt(int w) {
            // Both the label and the value span the same inset box. The label is left-aligned
            // (type 0) and the value right-aligned (type 1), so they share the row from opposite
            // edges.
            return cc.computeIfAbsent("opt" + w, k -> ctl(new int[][]{lit(TXT, 6, 1), lit(VAL, 6, 1)},
                    pic(0, 0, w, 18, -1, HI, free(6, 2, w - 12, LH[0], TXT, 0), free(6, 2, w - 12, LH[0], VAL, 1))));
        }

        /** Any tile as a control (for parameter blocks). */
        int box(byte[] tile) { return ctl(null, tile); }

        /**
         * nm always ends one past the highest id set, even when lower slots remain empty.
         */
        void m(int i, byte[] rec) { menu[i] = rec; nm = Math.max(nm, i + 1); }

        void s(int i, String... v) { str.put(i, v); }

        /**
         * Lays out the .bin as header, resource list, control table and data, menu table and data,
         * entity table and data, and font records, computing each absolute position before
         * writing. Every offset is written as 16 bits, so the file has to stay under 64 KiB.
         */
        void save(int start, int tempLen) throws IOException {
            // Eight shorts plus the start-menu byte make the 17-byte header written at the end.
            int pos = 17;
            byte[] rl = new B().b(nres).a(res.toByteArray()).toByteArray();
            int resPos = pos;
            pos += rl.length;
            int ctlTab = pos;
            pos += 2 * ctl.size();
            // Calling s() with no values writes nothing; cb then collects one absolute offset per
            // control.
            B cb = new B().s(), cd = new B();
            for (byte[] c : ctl) { cb.s(pos); cd.a(c); pos += c.length; }
            int menuTab = pos;
            pos += 1 + 2 * nm;
            B mb = new B().b(nm), md = new B();
            // Menus are deduplicated by array identity, so slots filled with the same array, or
            // empty slots that fall back to menu 0, share one stored record.
            IdentityHashMap<byte[], Integer> seen = new IdentityHashMap<>();
            for (int i = 0; i < nm; i++) {
                byte[] m = menu[i] != null ? menu[i] : menu[0];
                Integer at = seen.get(m);
                if (at == null) { seen.put(m, at = pos); md.a(m); pos += m.length; }
                mb.s(at);
            }
            int objPos = pos;
            B ob = new B(), od = new B();
            // Entity offsets are relative to objPos and start just past the entity table itself.
            // For example, with 40 entities the first record sits at relative offset 80.
            int rel = 2 * ent.size();
            for (byte[] x : ent) { ob.s(rel); od.a(x); rel += x.length; }
            int fontPos = objPos + rel;
            // Header shorts: 0, menu table, control table, entity table, font records, 0, resource
            // list, 0, followed by the start menu id as one byte.
            B o = new B().s(0, menuTab, ctlTab, objPos, fontPos, 0, resPos, 0).b(start);
            o.a(rl).a(cb.toByteArray()).a(cd.toByteArray()).a(mb.toByteArray()).a(md.toByteArray());
            o.a(ob.toByteArray()).a(od.toByteArray()).a(fonts.toByteArray());
            write("menu0" + id + ".bin", o.toByteArray());
            // Text: header (table at 8, temp buffer size), table of absolute offsets, records.
            int n = str.lastKey() + 1;
            B t = new B().b(0, 0, 6, 0, 0, 0).s(tempLen), td = new B();
            int base = 8 + 2 * n;
            // A zero entry count at base is the blank string. Every unset id points at it.
            td.b(0); // blank string
            for (int i = 0; i < n; i++) {
                String[] v = str.get(i);
                if (v == null) { t.s(base); continue; }
                t.s(base + td.size());
                td.b(v.length);
                for (String x : v) {
                    byte[] enc = enc(x);
                    // The length check counts each {n} as three characters. "Version {5}.{6}.{7}"
                    // is checked as "Version 000.000.000", 19 characters, which has to be under
                    // tempLen.
                    if (x.replaceAll("\\{\\d+\\}", "000").length() >= tempLen) throw new IllegalStateException("long " + x);
                    // Each entry is a little-endian 16-bit byte length followed by the encoded
                    // bytes. The entry count byte before them allows at most 255 entries per
                    // string.
                    td.s(enc.length).a(enc);
                }
            }
            write("menu0" + id + ".txb", t.a(td.toByteArray()).toByteArray());
        }
    }

    /** Latin-1 text; "{n}" prints work slot n. */
    static byte[] enc(String s) {
        B o = new B();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A "{n}" becomes the three bytes '{', 1, n+1. For example, "{51}" becomes 7B 01 34.
            // Any other character keeps only its low byte.
            if (c == '{') { int j = s.indexOf('}', i); o.b('{', 1, Integer.parseInt(s.substring(i + 1, j)) + 1); i = j; }
            else o.b(c);
        }
        return o.toByteArray();
    }

    // tiles, as XMLMenuSystem.DrawContainer reads them
    static byte[] pic(int x, int y, int w, int h, int item, int sel, byte[]... kids) {
        // The flag byte has bit 0x80 when an item entity follows and 0x40 when a selected-state
        // entity follows. Coordinates and size are little-endian shorts, and the child count is
        // one byte, so at most 255 children.
        B o = new B().b((item >= 0 ? 0x80 : 0) | (sel >= 0 ? 0x40 : 0)).s(x, y, w, h).b(kids.length);
        if (item >= 0) o.b(item);
        if (sel >= 0) o.b(sel);
        for (byte[] k : kids) o.a(k);
        return o.toByteArray();
    }

    /**
     * Tile type 2: a rectangle, the entity drawn in it, and a type byte that elsewhere also
     * carries widget numbers as 2 << 2, 3 << 2 or 4 << 2.
     */
    static byte[] free(int x, int y, int w, int h, int item, int type) { return new B().b(2).s(x, y, w, h).b(item, type).toByteArray(); }

    /**
     * Tile type 3 draws control c at x, y with a zero size, followed by parameter writes applied
     * to it.
     */
    static byte[] ref(int x, int y, int c, int[]... p) { return new B().b(3).s(x, y, 0, 0).b(c).a(prm(p)).toByteArray(); }

    static byte[] sel(int x, int y, int c, int[][] p, int packed, int... acts) {
        // 0x83 is the type-3 reference with the high bit set, which adds a 32-bit
        // navigation/layout word from pk and the action bytes. acts is already flat, so its length
        // is the byte count.
        return new B().b(0x83).s(x, y, 0, 0).b(c).a(prm(p)).i(packed).b(acts.length).b(acts).toByteArray();
    }

    static byte[] prm(int[][] p) {
        // A count byte, then four bytes per parameter as built by lit or wk.
        B o = new B().b(p == null ? 0 : p.length);
        if (p != null) for (int[] x : p) o.b(x);
        return o.toByteArray();
    }

    /**
     * Third byte 1 with the high bit clear means one literal value v. wk sets the high bit and n
     * values taken from work slot w, so wk(face, 3, 3, 50) copies three values starting at work
     * 50.
     */
    static int[] lit(int e, int off, int v) { return new int[]{e, off, 1, v}; }

    static int[] wk(int e, int off, int n, int w) { return new int[]{e, off, 0x80 | n, w}; }

    static int pk(int up, int down, int left, int right, int layout) {
        // The four moves are relative offsets kept as 6-bit two's complement, and the layout is in
        // the top byte. For example, pk(-1, 1, 0, 0, 63) is 63 | 64 | 63 << 24.
        return (up & 63) | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18 | layout << 24;
    }

    // action records: key bit, code, value
    static int[] go(int k, int menu) { return new int[]{k << 4 | 1, menu}; }
    /**
     * In the actions, the low nibble of the first byte is the code: 1 goes to a menu, 6 exits with
     * a number, and 4 or 5 raise or lower a work slot.
     */
    static int[] ex(int k, int n) { return new int[]{k << 4 | 6, n}; }
    static int[] inc(int k, int w) { return new int[]{k << 4 | 4, w}; }
    static int[] dec(int k, int w) { return new int[]{k << 4 | 5, w}; }
    /**
     * Code 7 is the only action here with two value bytes, v then g, and the comments in sys2 show
     * them setting globals.
     */
    static int[] glob(int k, int v, int g) { return new int[]{k << 4 | 7, v, g}; }

    static int[] cat(int[]... a) {
        int n = 0;
        for (int[] x : a) n += x.length;
        int[] r = new int[n];
        n = 0;
        // The parts are copied in argument order, so actions keep the order in which they are
        // given.
        for (int[] x : a) { System.arraycopy(x, 0, r, n, x.length); n += x.length; }
        return r;
    }

    /** Menu record: soft keys, variables {work, range, value}, vertical block, root tile. */
    static byte[] menu(int lsk, int rsk, int[][] vars, int[] vblock, byte[] root) {
        // Fixed prefix: two 0 bytes, then the left and right soft-key labels as string ids (sys1's
        // 4 and 3 are Select and Back), then 255, 0x44 and 1.
        B o = new B().b(0, 0, lsk, rsk, 255, 0x44, 1);
        // A byte count rather than a variable count: each variable takes 6 bytes (work, range,
        // 32-bit value).
        o.b(vars == null ? 0 : vars.length * 6);
        if (vars != null) for (int[] v : vars) o.b(v[0], v[1]).i(v[2]);
        o.b(0);
        if (vblock == null) o.b(0);
        else { o.b(3 + 2 * (vblock.length - 2), vblock[0]).s(vblock[1]); for (int i = 2; i < vblock.length; i++) o.s(vblock[i]); }
        return o.a(root).toByteArray();
    }

    /** Item: label (>= 0 string id, < 0 work slot -1-s), layout (255 none), actions. */
    static int[] I(int label, int layout, int[]... acts) { return cat(new int[]{label, layout}, cat(acts)); }

    /**
     * Vertical list of items with control c; wraps at the ends. extra: more parameters for item i
     * (null = none).
     */
    static byte[][] vlist(Sys s, int c, int x, int y, int dy, int[][] items, int[][][] extra) {
        int n = items.length;
        byte[][] r = new byte[n][];
        for (int i = 0; i < n; i++) {
            int[] it = items[i];
            // A negative label reads string id and entry from a work slot. For example, -29
            // becomes slot 28 and -31 becomes slot 30.
            int[] label = it[0] >= 0 ? lit(s.TXT, 3, it[0]) : wk(s.TXT, 3, 1, -1 - it[0]);
            int[][] p = extra == null || extra[i] == null ? new int[][]{label} : cat2(label, extra[i]);
            // Up and down wrap around. With n = 5, item 0 moves up by +4 to the last item and item
            // 4 moves down by -4 to the first, while the middle items move by -1 and +1.
            r[i] = sel(x, y + dy * i, c, p, pk(i > 0 ? -1 : n - 1, i < n - 1 ? 1 : 1 - n, 0, 0, it[1]),
                    Arrays.copyOfRange(it, 2, it.length));
        }
        return r;
    }

    static int[][] cat2(int[] a, int[][] b) {
        int[][] r = new int[b.length + 1][];
        r[0] = a;
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    static byte[][] join(Object... parts) {
        List<byte[]> l = new ArrayList<>();
        // Flattens byte arrays and arrays of byte arrays in order and skips nulls, so optional
        // parts can be passed as null.
        for (Object p : parts) if (p instanceof byte[]) l.add((byte[]) p); else if (p != null) l.addAll(Arrays.asList((byte[][]) p));
        return l.toArray(new byte[0][]);
    }

    /** Full-screen page: background, title (font 1), then the given tiles. */
    static byte[] page(Sys s, int title, Object... kids) {
        // The title is centred (type 2) at y 14 in font 1, palette 1. Callers' tiles follow it as
        // further children of the 240x288 background.
        return pic(0, 0, 240, 288, s.BG, -1, join(free(0, 14, 240, LH[1], s.T(title, 1, 1), 2), join(kids)));
    }

    /** Standard list page: title, optional text block under it, centred list of 180-wide items. */
    static byte[] listPage(Sys s, int title, int text, int y0, int[]... items) {
        // The text block runs from y 44 down to 6 pixels above the list. With y0 110 that is 60
        // pixels, and a text id below 0 leaves it out.
        return page(s, title, text < 0 ? null : free(20, 44, 200, y0 - 50, s.blk(text, 0, 0), 0),
                vlist(s, s.it(180), 30, y0, 24, items, null));
    }

    /** A text panel (x,y,w,h) as one selectable item carrying the actions. */
    static byte[] textItem(Sys s, int x, int y, int w, int h, int text, int layout, int[]... acts) {
        // Builds a new control every time, not a cached one, because the panel size and text vary
        // per call. All four moves are 0, so the item keeps focus.
        int c = s.box(pic(0, 0, w, h, s.PANEL, -1, free(6, 4, w - 12, h - 8, s.blk(text, 0, 0), 0)));
        return sel(x, y, c, null, pk(0, 0, 0, 0, layout), cat(acts));
    }

    // ------------------------------------------------------------------ system 2: first run
    static void sys2() throws IOException {
        // First-run system: language, then sound. save starts at menu 0 with a 256-byte limit on
        // string length.
        Sys s = new Sys(2, false);
        s.s(0, "Loading...");
        s.s(1, "");
        s.s(2, "Select");
        s.s(10, "Language");
        s.s(11, "English");
        s.s(12, "Sound");
        s.s(13, "Choose your language.");
        s.s(14, "Do you want to play with sound? You can change this later in Options.");
        s.s(15, "Sound on");
        s.s(16, "Sound off");
        // menu 0: language (global 0), then menu 1
        s.m(0, menu(2, 1, null, null, listPage(s, 10, 13, 110, I(11, 255, glob(S, 0, 0), go(S, 1)))));
        // menu 1: sound (global 1: 1 on, 0 off), exit 0
        s.m(1, menu(2, 1, null, null, listPage(s, 12, 14, 120,
                I(15, 255, glob(S, 1, 1), ex(S, 0)), I(16, 255, glob(S, 0, 1), ex(S, 0)))));
        // String ids 3..9 are unset and resolve to the blank string in the .txb table.
        s.save(0, 256);
    }

    // ------------------------------------------------------------------ system 1: front end
    static void sys1() throws IOException {
        // Front-end system. Menus 0 and 1 are the main menu without and with More games, reached
        // from other menus by id.
        Sys s = new Sys(1, false);
        s.s(0, "Loading...");
        s.s(1, "");
        s.s(2, "OK");
        s.s(3, "Back");
        s.s(4, "Select");
        s.s(6, "Play");
        s.s(7, "Options");
        s.s(8, "Help");
        s.s(9, "About");
        s.s(10, "More games");
        s.s(11, "Story");
        s.s(12, "Random mission");
        s.s(13, "Challenge");
        s.s(14, "Edit deck");
        s.s(15, "Select");
        s.s(16, "Weapon", "Item", "Medicine", "Move", "Equip");
        // Card names go to ids 150..187, in the order of the CARDS table below.
        for (int i = 0; i < CARDS.length; i++) s.s(150 + i, CARDS[i]);
        s.s(18, "Continue");
        s.s(19, "New game");
        s.s(20, "< Challenge 1 >", "< Challenge 2 >", "< Challenge 3 >", "< Challenge 4 >", "< Challenge 5 >", "< Challenge 6 >");
        s.s(21, "Sound");
        s.s(22, "Vibration");
        s.s(23, "Language");
        s.s(24, "On", "Off");
        s.s(25, "English");
        s.s(26, "Sneak through each level with a hand of cards. On your turn, choose a card with Left and Right "
                + "and press Select to play it: cards move you, arm you, heal you or give you equipment.\\"
                + "The right soft key opens the action menu: change stance, punch, search, turn, wait or end "
                + "your turn. Guards move after you. If they see you, the alert meter rises.\\"
                + "Build your own deck of exactly 30 cards in the deck editor. Press 0 during play to look "
                + "around the map.");
        // The three version numbers are filled from work slots 5..7 by menu 6's variables. The
        // check in save counts them as "000" each.
        s.s(27, "Version {5}.{6}.{7}\\\\A card game of stealth and strategy.\\\\Made with free fonts (DejaVu).");
        s.s(28, "More games are waiting for you on our website.");
        s.s(29, "Build automatically");
        s.s(30, "Save and exit");
        s.s(31, "Keep editing");
        s.s(32, "Deck ready");
        s.s(33, "Your deck holds exactly 30 cards and is ready to use.");
        s.s(36, "Done");
        s.s(37, "Play again");
        s.s(38, "Main menu");
        s.s(39, "Mission over");
        s.s(40, "Play demo");
        s.s(41, "Get the full game");
        s.s(43, "Deck editor");
        s.s(44, "Left/Right: one copy fewer/more");
        s.s(45, "Leave the deck editor");
        s.s(46, "MAIN MENU");
        s.s(47, "Do you want to play the last mission again?");
        s.s(48, "You have a saved game. Continue it or start a new game?");
        s.s(49, "Play");
        s.s(50, "Deck");
        s.s(51, "Too many cards! A deck must hold exactly 30 cards. Remove some with Left.",
                "Not enough cards! A deck must hold exactly 30 cards. Add some with Right.");
        s.s(52, "Choose a card with Up and Down. Press Left or Right to take a copy out or put one in. "
                + "Fire on the top line builds a deck for you. A deck needs exactly 30 cards.");
        s.s(53, "Left/Right: choose a challenge");
        s.s(54, "Fire on the top line: build for me");
        s.s(55, "Pick a challenge and press Select to start it.");

        int[] back0 = go(BK, 0);
        // Five entries: Play, Edit deck (exit 11), Options, Help and About.
        int[][] main = {I(6, 255, go(S, 2)), I(14, 255, ex(S, 11)), I(7, 255, go(S, 14)), I(8, 255, go(S, 5)), I(9, 255, go(S, 6))};
        byte[] m1 = page(s, 1, free(0, 30, 240, LH[2], s.T(46, 2, 1), 2), vlist(s, s.it(180), 30, 80, 26, main, null));
        s.m(1, menu(4, 1, null, null, m1));
        // Menu 0 copies these five items and adds More games as a sixth, which leads to menu 15.
        int[][] main0 = Arrays.copyOf(main, 6);
        main0[5] = I(10, 255, go(S, 15));
        s.m(0, menu(4, 1, null, null, page(s, 1, free(0, 30, 240, LH[2], s.T(46, 2, 1), 2), vlist(s, s.it(180), 30, 80, 26, main0, null))));
        // 2: play (target of back and exit 10); 3: its demo variant
        s.m(2, menu(4, 3, null, null, listPage(s, 49, -1, 80, I(11, 255, ex(S, 2), back0), I(12, 255, ex(S, 7), back0),
                I(13, 255, go(S, 4), back0), I(14, 255, ex(S, 11), back0))));
        // Demo variant of menu 2: Play demo exits with 1, and the other entry opens menu 15.
        s.m(3, menu(4, 3, null, null, listPage(s, 49, -1, 80, I(40, 255, ex(S, 1), back0), I(41, 255, go(S, 15), back0))));
        // 4: challenge select, layout 4 (level 10 + work 0)
        s.m(4, menu(15, 3, new int[][]{{0, 0x86, 0}}, null, page(s, 13, free(20, 44, 200, 60, s.blk(55, 0, 0), 0),
                sel(30, 120, s.it(180), new int[][]{lit(s.TXT, 3, 20), wk(s.TXT, 4, 1, 0)}, pk(0, 0, 0, 0, 4), cat(dec(L, 0), inc(R, 0))),
                free(0, 150, 240, LH[0], s.T(53, 0, 3), 2))));
        // 5: help, 6: about (globals 5-7 = version), 15: more
        s.m(5, menu(1, 3, null, null, page(s, 8, textItem(s, 10, 40, 220, 240, 26, 255, back0))));
        // Variables copy work slots 5..7 in for the version numbers shown in string 27.
        s.m(6, menu(1, 3, new int[][]{{5, 0x40, 5}, {6, 0x40, 6}, {7, 0x40, 7}}, null, page(s, 9, textItem(s, 10, 40, 220, 130, 27, 255, back0))));
        s.m(15, menu(1, 3, null, null, page(s, 10, textItem(s, 10, 40, 220, 80, 28, 255, back0))));
        // 7: leave the deck editor, selection starts at 1; layout 64: fire builds the deck while no
        // count was changed, select checks the 30 cards
        s.m(7, menu(2, 3, null, null, listPage(s, 45, -1, 80, I(29, 64), I(30, 64), I(31, 255, go(S, 8), go(BK, 8)))));
        // 8: deck editor; 10 rows of 20 (visible 180, row height = table[1] = 20)
        int tot = s.ne(7, 1, 140, 14, 255, 0, 0, 1, 3), name = s.ne(7, 1, 140, 14, 0, 0, 0, 0, 4),
                cat = s.ne(7, 1, 60, 14, 16, 0, 0, 3, 5), cnt = s.ne(7, 1, 40, 14, 255, 0, 0, 0, 6);
        int head = s.box(pic(0, 0, 232, 18, -1, s.HI, free(4, 2, 140, LH[0], tot, 0)));
        int row = s.box(pic(0, 0, 232, 20, -1, s.HI, free(4, 3, 140, LH[0], name, 0), free(140, 3, 60, LH[0], cat, 0),
                free(0, 3, 228, LH[0], cnt, 1)));
        byte[][] rows = new byte[11][];
        rows[0] = sel(4, 28, head, null, pk(0, 1, 0, 0, 64), go(BK, 7));
        // Row i reads its name from work slots 2+4i and 5+4i and its category entry from 3+4i, so
        // row 9 uses 38, 41 and 39. The count widget takes literal i+1.
        for (int i = 0; i < 10; i++)
            rows[i + 1] = sel(4, 48 + 20 * i, row, new int[][]{wk(name, 3, 1, 2 + 4 * i), wk(name, 6, 1, 5 + 4 * i),
                    wk(cat, 4, 1, 3 + 4 * i), lit(cnt, 4, i + 1)}, pk(-1, 1, 0, 0, 63), go(BK, 7));
        // The vertical block {0, 180, 0, 20} goes with the stated 180-pixel visible height and
        // 20-pixel rows.
        s.m(8, menu(2, 3, null, new int[]{0, 180, 0, 20}, pic(0, 0, 240, 288, s.BG, -1, join(
                free(0, 6, 240, LH[1], s.T(43, 1, 1), 2), rows,
                free(0, 254, 240, LH[0], s.T(44, 0, 3), 2), free(0, 268, 240, LH[0], s.T(54, 0, 3), 2)))));
        // 9: popup message: string work[98], entry work[99]; exit 9 closes
        int pblk = s.ne(8, 1, 200, 80, 51, 0, 0, 0, 7);
        int pbox = s.box(pic(0, 0, 200, 110, s.PANEL, -1, free(0, 6, 200, LH[1], s.T(50, 1, 1), 2), free(8, 28, 184, 78, pblk, 0)));
        s.m(9, menu(2, 1, null, null, pic(0, 0, 240, 288, -1, -1,
                sel(20, 90, pbox, new int[][]{wk(pblk, 3, 1, 98), wk(pblk, 4, 1, 99)}, pk(0, 0, 0, 0, 255),
                        cat(ex(S, 9), new int[]{0x80 | BK << 4 | 6, 9, 98, 200})))));
        // Slot 10 holds the same array as slot 1, so save stores that record once and points both
        // table entries at it.
        s.m(10, s.menu[1]);
        // 11: play again (layout 3) or main menu; selection starts at 1
        s.m(11, menu(4, 3, null, null, listPage(s, 39, 47, 120, I(37, 3, back0), I(38, 255, go(S, 0), back0))));
        // 12: continue (exit 6) / new game (exit 5)
        s.m(12, menu(4, 3, null, null, listPage(s, 11, 48, 120, I(18, 255, ex(S, 6), go(BK, 2)), I(19, 255, ex(S, 5), go(BK, 2)))));
        // 13: deck accepted: play (exit 8 -> menu 12) or done (exit 10: save, menu 2); selection starts at 1
        s.m(13, menu(4, 1, null, null, listPage(s, 32, 33, 120, I(6, 255, ex(S, 8)), I(36, 255, ex(S, 10)))));
        // 14: options: sound (layout 8, work 0), vibration (7, work 1), language (6, work 2)
        int[][] o = {I(21, 8, dec(L, 0), inc(R, 0)), I(22, 7, dec(L, 1), inc(R, 1)), I(23, 6, dec(L, 2), inc(R, 2))};
        int[][][] ov = {{lit(s.VAL, 3, 24), wk(s.VAL, 4, 1, 0)}, {lit(s.VAL, 3, 24), wk(s.VAL, 4, 1, 1)}, {lit(s.VAL, 3, 25), wk(s.VAL, 4, 1, 2)}};
        // Range bytes 0x82 and 0x81 match the two On/Off entries and the single language entry.
        // Left and Right change works 0..2, and the value column shows the chosen entry.
        s.m(14, menu(1, 3, new int[][]{{0, 0x82, 0}, {1, 0x82, 0}, {2, 0x81, 0}}, null, page(s, 7, (Object) vlist(s, s.opt(200), 20, 80, 26, o, ov))));
        // 600 is the longest string length allowed, which leaves room for the long help text.
        s.save(0, 600);
    }

    // ------------------------------------------------------------------ system 3: in game
    static void sys3() throws IOException {
        // In-game system. The true flag places the equipment sheet as resource 1, ahead of fonts 1
        // and 2.
        Sys s = new Sys(3, true);
        s.s(0, "");
        s.s(1, "Loading...");
        s.s(2, "Menu");
        s.s(3, "Select");
        s.s(4, "Select");
        s.s(5, "Back");
        s.s(6, "Paused");
        s.s(7, "Resume");
        s.s(8, "Options");
        s.s(9, "Cancel");
        s.s(10, "Use");
        s.s(11, "Equip");
        s.s(12, "Move");
        s.s(13, "Commander", "Radio", "Report");
        s.s(14, "Stand up");
        s.s(15, "Crouch");
        s.s(16, "Restart mission");
        s.s(18, "Alert");
        s.s(19, "Hide");
        s.s(20, "Quit mission");
        s.s(21, "Sound");
        s.s(22, "Vibration");
        s.s(23, "Use");
        s.s(24, "On", "Off");
        s.s(25, "Help");
        s.s(26, "Dealing cards...");
        s.s(27, "Replace");
        s.s(28, "Continue");
        s.s(29, "Your turn: Left and Right choose a card from your hand, Select plays it. The right soft key "
                + "switches between your cards and the action menu.\\Actions: change stance, punch a guard "
                + "next to you, search the spot you stand on, turn to face a direction, wait, or end your turn.\\"
                + "Equipment cards go into one of two slots. The bar at the top is your life; the red bar is the "
                + "alert meter.\\Press 0 to look around the map, and the left soft key to come back.");
        s.s(30, "Actions");
        s.s(31, "MISSION", "START", "FAILED", "FINAL BATTLE");
        s.s(32, "Back");
        s.s(33, "Life");
        s.s(34, "Cards");
        s.s(35, "Select");
        s.s(36, "Next");
        s.s(37, "Start");
        s.s(38, "Stance");
        s.s(39, "Punch");
        s.s(40, "Search");
        s.s(41, "Resume");
        s.s(42, "OK");
        s.s(43, "Turn");
        s.s(44, "Wait");
        s.s(45, "End turn");
        s.s(46, "Hand");
        s.s(47, "?", "!", "What was that?", "Who's there?", "Intruder!", "Must be the wind.", "Stop right there!", "Zzz...");
        s.s(48, "Ouch!", "Got it.", "Hmm...", "Too risky.", "All clear.", "It's locked.", "Nothing here.", "Moving out.");
        s.s(49, "Equip to");
        s.s(50, "Key item", "Key item", "Key item", "Opens lock 1", "Key item", "Opens lock 2",
                "Opens lock 3", "Key item");
        s.s(51, "Moves");
        s.s(52, "Speed 1");
        s.s(53, "Speed 2");
        s.s(54, "Speed 3");
        s.s(55, "Slot 1");
        s.s(56, "Slot 2");
        s.s(57, "In slot:");
        s.s(58, "Get ready...");
        s.s(59, "Mission failed");
        s.s(60, "Retry");
        s.s(61, "Quit");
        s.s(62, "Quit the mission?");
        s.s(63, "Yes");
        s.s(64, "No");
        s.s(65, "0: look around");
        s.s(66, "Menu");
        s.s(67, "New mission");
        s.s(68, "Start");
        s.s(69, "Your turn! Pick a card from your hand or choose an action.");
        s.s(70, "Press any key");
        s.s(71, "Use card");
        s.s(72, "You have been found out. Try again, or leave the mission.");
        s.s(73, "Back");
        s.s(74, "Change");
        s.s(75, "A new mission is about to begin. Stay hidden and reach your goal.");
        s.s(76, "<", ">");
        s.s(77, "Move {51}");
        s.s(78, "Uses");
        s.s(79, "Confirm");
        // Only defined stories are stored, as string 80 + n. Ids 80..149 otherwise fall back to
        // blank.
        for (int i = 0; i < STORIES.length; i++) if (STORIES[i] != null) s.s(80 + i, STORIES[i]);
        for (int i = 0; i < CARDS.length; i++) s.s(150 + i, CARDS[i]);

        int[] res39 = ex(BK, 39), bk51 = ex(BK, 51);
        int[] noScroll = {0, 0};
        // right column (176..240 x 0..220) and bottom strip (0..240 x 220..288) around the 176x220 play area
        int rcbg = s.e(5, 1, 64, 220, 0x10, 0x18, 0x30, 0x40, 0x50, 0x80, 0, 0, 0, 0, 255);
        // card details: face colour work 50, name string work 53, "Move" work 51, extra text string 50
        // entry work 55 shown when work 54 != 0, "Uses" shown when work 58 != 0 with string work 56 entry 57 ("n/2")
        int face = s.ne(5, 1, 58, 62, 0, 0, 0, 255, 255, 255, 0, 0, 0, 1, 255);
        int dname = s.ne(8, 1, 54, 58, 0, 0, 0, 0, 10), dx = s.ne(8, 1, 58, 30, 50, 0, 0, 1, 11),
                duse = s.ne(7, 1, 30, 14, 78, 0, 0, 3, 12), dn = s.ne(7, 1, 30, 14, 0, 0, 0, 0, 13);
        // Card detail parameters: face colour from three slots at work 50, name from work 53, and
        // the extra text from works 54 and 55. The uses label and count come from works 58, 56 and
        // 57.
        int[][] dp = {wk(face, 3, 3, 50), wk(dname, 3, 1, 53), wk(dx, 0, 1, 54), wk(dx, 4, 1, 55), wk(duse, 0, 1, 58),
                wk(dn, 3, 1, 56), wk(dn, 4, 1, 57)};
        int det = s.box(pic(0, 0, 64, 130, -1, -1, free(3, 16, 58, 62, face, 0), free(6, 18, 52, 58, dname, 0),
                free(4, 80, 58, LH[0], s.T(77, 0, 0), 0), free(4, 94, 56, 26, dx, 0), free(4, 118, 30, LH[0], duse, 0),
                free(3, 118, 56, LH[0], dn, 1)));
        int det2 = s.box(pic(0, 0, 64, 80, -1, -1, free(3, 16, 58, 62, face, 0), free(6, 18, 52, 58, dname, 0)));
        // small cards: widget 2 starts a card (yellow frame shown when work[3i+1]), face colour work[3i+2], widget 3 ends it
        int csel = s.ne(5, 1, 36, 48, 0xFF, 0xD8, 0x40, 0xFF, 0xD8, 0x40, 0, 0, 0, 2, 255);
        int cface = s.ne(5, 1, 32, 44, 0x40, 0x40, 0x40, 0xFF, 0xFF, 0xFF, 0, 0, 0, 3, 255);
        int cin = s.e(5, 1, 20, 32, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 255);
        // The selection frame, face, inner panel and end marker are stacked in one 36x48 control.
        // Widget numbers 2 and 3 are carried in the type byte.
        int card = s.box(pic(0, 0, 36, 48, -1, -1, free(0, 0, 36, 48, csel, 2 << 2), free(2, 2, 32, 44, cface, 0),
                free(8, 10, 20, 28, cin, 0), free(0, 0, 1, 1, s.DUMMY, 3 << 2)));
        int bsbg = s.e(5, 1, 240, 68, 0x10, 0x18, 0x30, 0x40, 0x50, 0x80, 0, 0, 0, 0, 255);
        int[] handMenus = {4, 5, 7, 11};
        for (int m : handMenus) {
            // Only menu 4 lets the player pick a card. The other hand menus draw the same six
            // cards with plain references.
            boolean pick = m == 4;
            byte[][] cards = new byte[6][];
            for (int i = 0; i < 6; i++) {
                int[][] p = {wk(csel, 0, 1, 3 * i + 1), wk(cface, 3, 3, 3 * i + 2)};
                // Card i sits at x 4+39i, so the last one is at x 199. Its frame flag comes from
                // work 3i+1 and its face colour from three slots at 3i+2, so card 2 uses works 7
                // and 8. Left on card 0 moves +5 to the last card.
                cards[i] = pick ? sel(4 + 39 * i, 222, card, p, pk(0, 0, i == 0 ? 5 : -1, 1, 33)) : ref(4 + 39 * i, 222, card, p);
            }
            // Title per menu: 46 Hand for menu 4, 49 Equip to for menu 11, and 71 Use card for
            // menus 5 and 7.
            int title = m == 4 ? 46 : m == 11 ? 49 : 71;
            byte[] rc = pic(176, 0, 64, 220, rcbg, -1, free(0, 2, 64, LH[0], s.T(title, 0, 1), 2), free(30, 216, 1, 1, s.DUMMY, 4 << 2));
            byte[][] opts = null;
            // Menu 5 has three options and menu 7 two. Their first labels are read from work 28
            // and 29 with the -1-s rule in vlist.
            if (m == 5) opts = vlist(s, s.it(58), 179, 134, 20, new int[][]{I(-29, 34), I(-30, 35), I(73, 49)}, null);
            if (m == 7) opts = vlist(s, s.it(58), 179, 134, 20, new int[][]{I(-29, 34), I(73, 49)}, null);
            if (m == 11) {
                int spr = s.ne(1, 1, 1, 0, 0), pv = s.ne(8, 1, 58, 40, 0, 0, 0, 0, 14);
                int slot = s.ctl(new int[][]{lit(s.TXT, 6, 1)}, pic(0, 0, 58, 36, -1, s.HI,
                        free(0, 3, 58, 16, spr, 2), free(0, 20, 58, LH[0], s.TXT, 2)));
                int prev = s.box(pic(0, 0, 64, 60, -1, -1, free(3, 0, 58, LH[0], s.T(57, 0, 3), 0), free(3, 14, 58, 44, pv, 0)));
                // Two slot buttons take their sprite from work 32 or 33 and link to each other by
                // ±1. The preview below reads works 34 and 35.
                opts = new byte[][]{sel(179, 82, slot, new int[][]{wk(spr, 2, 1, 32), lit(s.TXT, 3, 55)}, pk(0, 1, 0, 0, 36)),
                        sel(179, 120, slot, new int[][]{wk(spr, 2, 1, 33), lit(s.TXT, 3, 56)}, pk(-1, 0, 0, 0, 37)),
                        ref(176, 160, prev, wk(pv, 0, 1, 34), wk(pv, 3, 1, 35))};
            }
            byte[] root = pic(0, 0, 240, 288, -1, -1, join(rc, ref(176, 0, m == 11 ? det2 : det, dp), opts, pic(0, 220, 240, 68, bsbg, -1), cards));
            // Soft keys: menu 4 shows Select and Actions, menu 11 Equip and Back, and menus 5 and
            // 7 Select and Back. The noScroll block is written with a single 0 value.
            s.m(m, menu(m == 4 ? 4 : m == 11 ? 11 : 4, m == 4 ? 30 : 5, null, noScroll, root));
        }
        // 3: turn actions, a 3x3 grid in the bottom strip; items 1 and 2 are grey (palette 3) when work 1/2 == 3.
        // Options (menu 1), help (menu 2) and quit (menu 18) come back with exit 51.
        int[][] acts = {I(38, 255, go(S, 8)), I(39, 255, ex(S, 10)), I(40, 255, ex(S, 12)),
                I(43, 255, ex(S, 41)), I(44, 255, ex(S, 6)), I(45, 255, ex(S, 11)),
                I(8, 255, go(S, 1)), I(25, 255, go(S, 2)), I(61, 255, go(S, 18))};
        byte[][] grid = new byte[9][];
        for (int i = 0; i < 9; i++) {
            // Item i goes to column i / 3 and row i % 3. Moves are ±1 within a column and ±3
            // across columns with no wrap, so item 4 in the centre at x 82, y 245 can move in all
            // four directions.
            int c = i / 3, r = i % 3;
            // Stance and Punch also read palette from work 1 or 2, which greys them out with
            // palette 3.
            int[][] p = i == 1 || i == 2 ? new int[][]{lit(s.TXT, 3, acts[i][0]), wk(s.TXT, 6, 1, i)} : new int[][]{lit(s.TXT, 3, acts[i][0])};
            // Every grid item adds a Back exit 40 after its own actions.
            grid[i] = sel(4 + 78 * c, 225 + 20 * r, s.it(76), p, pk(r > 0 ? -1 : 0, r < 2 ? 1 : 0, c > 0 ? -3 : 0, c < 2 ? 3 : 0, 255),
                    cat(Arrays.copyOfRange(acts[i], 2, acts[i].length), ex(BK, 40)));
        }
        byte[] rcA = pic(176, 0, 64, 220, rcbg, -1, free(0, 2, 64, LH[0], s.T(30, 0, 1), 2));
        s.m(3, menu(4, 34, null, null, pic(0, 0, 240, 288, -1, -1, join(rcA, pic(0, 220, 240, 68, bsbg, -1), grid))));
        // 8, 9: stance: work 30 (crouch / stand up) -> exit 5, work 31 (= 19, hide) -> exit 7
        byte[] rcS = pic(176, 0, 64, 220, rcbg, -1, free(0, 2, 64, LH[0], s.T(38, 0, 1), 2));
        s.m(8, menu(4, 5, null, null, pic(0, 0, 240, 288, -1, -1, join(rcS, pic(0, 220, 240, 68, bsbg, -1),
                vlist(s, s.it(160), 40, 232, 22, new int[][]{I(-31, 255, ex(S, 5), go(BK, 3)), I(-32, 255, ex(S, 7), go(BK, 3))}, null)))));
        // Slot 9 shares slot 8's record, so save stores it once.
        s.m(9, s.menu[8]);
        // 6: confirm the move (state 6): layout 50 (select -> state 28); turn again / back = exit 41 (state 5)
        byte[] rcC = pic(176, 0, 64, 220, rcbg, -1, free(0, 2, 64, LH[0], s.T(79, 0, 1), 2));
        s.m(6, menu(4, 5, null, null, pic(0, 0, 240, 288, -1, -1, join(rcC, pic(0, 220, 240, 68, bsbg, -1),
                vlist(s, s.it(160), 40, 232, 22, new int[][]{I(79, 50, ex(BK, 41)), I(43, 255, ex(S, 41), ex(BK, 41))}, null)))));
        // 10: wait screen, layout 43 (counts down, then menu 5)
        int plain = s.box(pic(0, 0, 160, 18, -1, -1, free(0, 2, 160, LH[0], s.TXT, 2)));
        // The single selected line shows "Get ready..." and carries layout 43. All moves are 0
        // because it is the only item.
        s.m(10, menu(0, 0, null, null, pic(0, 0, 240, 288, -1, -1, pic(176, 0, 64, 220, rcbg, -1),
                pic(0, 220, 240, 68, bsbg, -1), sel(40, 244, plain, new int[][]{lit(s.TXT, 3, 58)}, pk(0, 0, 0, 0, 43)))));
        // 0: pause (layouts 39, 42, 8; back = exit 39)
        byte[] pause = pic(40, 30, 160, 180, s.PANEL, -1, join(free(0, 8, 160, LH[1], s.T(6, 1, 1), 2),
                vlist(s, s.it(140), 10, 34, 26, new int[][]{I(7, 39, res39), I(8, 255, go(S, 1), res39), I(25, 255, go(S, 2), res39),
                        I(16, 42, res39), I(20, 8, res39)}, null)));
        // The pause panel floats over the game, with Paused as the right soft-key label id 41 and
        // Back exiting 39 on every item.
        s.m(0, menu(4, 41, null, null, pause));
        // 1: sound (layout 46, work 0) and vibration (layout 47, work 1); back = exit 51
        int[][] so = {I(21, 46, dec(L, 0), inc(R, 0), inc(S, 0), bk51), I(22, 47, dec(L, 1), inc(R, 1), inc(S, 1), bk51)};
        int[][][] sv = {{lit(s.VAL, 3, 24), wk(s.VAL, 4, 1, 0)}, {lit(s.VAL, 3, 24), wk(s.VAL, 4, 1, 1)}};
        // The variable ranges 0x82 match the two On/Off entries. Select also raises the slot, so
        // it toggles just as Right does.
        s.m(1, menu(74, 5, new int[][]{{0, 0x82, 0}, {1, 0x82, 0}}, null, pic(40, 30, 160, 110, s.PANEL, -1,
                join(free(0, 8, 160, LH[1], s.T(8, 1, 1), 2), vlist(s, s.opt(140), 10, 40, 26, so, sv)))));
        // 2: help; layout 48 (right soft resumes), left soft back to the pause menu (exit 51)
        s.m(2, menu(5, 41, null, null, pic(0, 0, 240, 288, s.BG, -1, free(0, 6, 240, LH[1], s.T(25, 1, 1), 2),
                textItem(s, 6, 26, 228, 258, 29, 48, ex(S, 51)))));
        // 12, 13, 14: story; text string work 100 entry work 101, speaker string 13 entry work 102,
        // arrows shown by work 103 / 104; layout 38
        int[][] storyBox = {{0, 0, 240, 288, 224, 214}, {0, 130, 240, 158, 224, 100}, {8, 40, 160, 150, 146, 96}};
        // storyBox rows are x, y, w, h, text width and text height. The text is centred
        // horizontally, so row 0 starts it at (240 - 224) / 2 = 8.
        for (int k = 0; k < 3; k++) {
            int[] g = storyBox[k];
            // The four entities of a story box are made with ne for each box, so the parameter
            // writes of one layout do not change the others.
            int spk = s.ne(7, 1, 200, 14, 13, 0, 1, 1, 20 + k), txt = s.ne(8, 1, g[4], g[5], 0, 0, 0, 0, 20 + k),
                    lt = s.ne(7, 0, 10, 14, 76, 0, 0, 1, 20 + k), gt = s.ne(7, 0, 10, 14, 76, 1, 0, 1, 20 + k);
            int c = s.box(pic(0, 0, g[2], g[3], k == 0 ? s.BG : s.PANEL, -1, free(0, 6, g[2], LH[1], spk, 2),
                    free((g[2] - g[4]) / 2, 28, g[4], g[5], txt, 0), free(6, g[3] - 18, 10, LH[0], lt, 0), free(g[2] - 16, g[3] - 18, 10, LH[0], gt, 0)));
            byte[] story = sel(g[0], g[1], c, new int[][]{wk(spk, 4, 1, 102), wk(txt, 3, 1, 100), wk(txt, 4, 1, 101),
                    wk(lt, 0, 1, 103), wk(gt, 0, 1, 104)}, pk(0, 0, 0, 0, 38));
            // Menu 13 is wrapped in a full-screen tile with a 130-high strip of the right column.
            // Menus 12 and 14 use the story reference directly as the root.
            s.m(12 + k, menu(36, 2, null, null, k == 1 ? pic(0, 0, 240, 288, -1, -1, pic(176, 0, 64, 130, rcbg, -1), story) : story));
        }
        // 15: level failed: retry (layout 42) or quit (layout 53 -> menu 18)
        s.m(15, menu(4, 0, null, null, pic(40, 40, 160, 150, s.PANEL, -1, join(free(0, 8, 160, LH[1], s.T(59, 1, 1), 2),
                free(8, 30, 144, 60, s.blk(72, 0, 0), 0), vlist(s, s.it(140), 10, 96, 24, new int[][]{I(60, 42), I(61, 53)}, null)))));
        // 16: mission start (layout 45), 17: your-turn note (layout 44)
        s.m(16, menu(4, 0, null, null, pic(20, 50, 200, 130, s.PANEL, -1, free(0, 8, 200, LH[1], s.T(67, 1, 1), 2),
                free(8, 30, 184, 60, s.blk(75, 0, 0), 0), sel(30, 100, s.it(140), new int[][]{lit(s.TXT, 3, 68)}, pk(0, 0, 0, 0, 45)))));
        s.m(17, menu(42, 0, null, null, pic(8, 60, 160, 100, s.PANEL, -1, free(8, 8, 144, 60, s.blk(69, 0, 0), 0),
                sel(10, 74, s.it(140), new int[][]{lit(s.TXT, 3, 42)}, pk(0, 0, 0, 0, 44)))));
        // 18: quit confirmation (selection starts at 1): yes = exit 8, no = exit 51 (back to menu 3 or 0;
        // in state 30 the game loop reopens menu 15)
        s.m(18, menu(4, 0, null, null, pic(40, 60, 160, 90, s.PANEL, -1, join(free(0, 8, 160, LH[1], s.T(62, 1, 1), 2),
                vlist(s, s.it(140), 10, 36, 24, new int[][]{I(63, 255, ex(S, 8), ex(BK, 51)), I(64, 255, ex(S, 51), ex(BK, 51))}, null)))));
        // Start menu 0 and a 600-byte string limit, as in the front end.
        s.save(0, 600);
    }

    // ------------------------------------------------------------------ texts
    /** Card names: string 150 + card (Game.m_CardType +2; order of tools/LevelData CARDS). */
    static final String[] CARDS = {"Sneak", "Walk", "Run", "Pistol", "Grenade", "Rifle", "Shotgun", "Sniper rifle",
            "Knife", "Stun grenade", "Key card 1", "Ration", "Medical kit", "Hiding box", "Body armour", "Goggles",
            "Crawl", "Mine", "Dash", "Machine pistol", "Step", "Silenced pistol", "Bandage", "Assault rifle", "Roll",
            "Heavy shotgun", "Chaff grenade", "Key card 2", "Climb", "Long rifle", "First aid", "Sprint",
            "Tranquilliser", "Smoke grenade", "Creep", "Helmet", "Soup", "Key card 3"};
    /** Story n = string 80 + n, one entry a page (page counts: /narrative.bin of tools/LevelData). */
    static final String[][] STORIES = new String[70][];
    static {
        // Page counts match what LevelData writes to narrative.bin: 3 for story 0, 2 for stories
        // 2, 16 and 35, and 1 for every other story defined here.
        STORIES[0] = new String[]{"An armed group has built a secret weapon in a remote base in the mountains.",
                "Nobody who went in has come back. We know little about the place, only that it is well guarded.",
                "You are our best field agent. Get in, find the prototype and destroy it. Trust no one."};
        STORIES[2] = new String[]{"A guard noticed something! The red alert meter at the top of the screen is rising.",
                "While the meter is up, the guards search for you. Hide and wait until it falls again."};
        STORIES[13] = new String[]{"New objective: find the key card, then make your way to the exit pad."};
        STORIES[16] = new String[]{"That blast was loud. Every guard nearby heard it.", "Find cover, now!"};
        STORIES[33] = new String[]{"Mission failed. You were seen and the base is on full alert."};
        STORIES[34] = new String[]{"Game over. You have been captured. We will send another agent."};
        STORIES[35] = new String[]{"Agent, do you read me? Good. Your hand of cards is at the bottom of the screen.",
                "Left and Right choose a card, Select plays it. The right soft key opens your other actions."};
        String[] brief = {
                "Your first task is simple: get into the supply depot without raising the alarm.",
                "The depot leads to the yard. Guards patrol there in pairs. Stay out of their line of sight.",
                "Our analyst has found a locked office on this floor. The key card you need is somewhere close.",
                "Cameras cover the loading bay. Time your moves to pass while they look the other way.",
                "You are deep inside now. If the alert meter fills, more guards will come. Keep it low.",
                "The laboratories are ahead. The scientists keep records of the weapon project. Find them.",
                "Power to the east wing is down. Use the dark, but watch out for the patrol robots.",
                "The hangar is heavily guarded. A distraction could open a path for you.",
                "You have reached the command level. The chief engineer is held in the cells below.",
                "This is it, Agent. The prototype stands in the final hall, and it is guarded. Destroy it.",
                "Challenge 1. Reach the exit. If the alarm is raised, the mission fails.",
                "Challenge 2. More guards, fewer cards. Reach the exit unseen.",
                "Challenge 3. The cameras never sleep. Reach the exit unseen.",
                "Challenge 4. Find the key card, then reach the exit unseen.",
                "Challenge 5. Every guard is awake. Reach the exit unseen.",
                "Challenge 6. The last test. Reach the exit unseen."};
        // Briefings 40..55 cover ten story levels and six challenges, one page each.
        for (int i = 0; i < 16; i++) STORIES[40 + i] = new String[]{brief[i]};
        String[] debrief = {"You are inside the depot. Well done.", "The yard is behind you. Keep going.",
                "You have the key card and the office is open.", "The loading bay is clear.", "Nobody saw you. Excellent.",
                "We have the records. The project is real.", "The east wing is behind you.", "The hangar is clear.",
                "The engineer is free and on his way out.", "The prototype is destroyed. Come home, Agent. Mission complete."};
        // Debriefings 60..69 cover the ten story levels only, so the highest id stored is 69, the
        // last of the 70 slots.
        for (int i = 0; i < 10; i++) STORIES[60 + i] = new String[]{debrief[i]};
    }
}
