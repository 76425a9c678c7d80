import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Writes the sprite, HUD, trig-table and level-0 tile/prop resources into src/main/resources.
 * Run from the project root: java tools/ArtData.java
 *
 * The art is blank placeholders: every PNG is one flat colour (a different colour per kind) in
 * the size its frame data draws. The frame data is real. Each .mbn file is multibox format 2
 * (byte 0 = 6, LE frame count, LE offset table from byte 4, then per frame the record
 * {1 box, origin 0, box srcX 0, srcY 0, w, h, dx, dy}) with as many frames as the byte size the
 * renderers pass allows. The .mbn names and sizes are read out of SceneRenderer.java and
 * HudRenderer.java, so the boss sheet's name comes from the source, not from here.
 */
public class ArtData {
    static final Path OUT = Paths.get("src/main/resources");

    // Kind key (first match in the .mbn name wins), colour, w, h, box dx, dy. dx/dy put the
    // sprite's foot (actors) or centre at the drawn point; 0 where the caller already offsets.
    static final String KINDS = "snake 00C000 16 24 -8 -24,guard E00000 16 24 -8 -24,"
        + "missile FFFFFF 8 8 -4 -4,boss 800080 64 96 -32 -96,electric 00FFFF 32 32 0 0,"
        + "patrol FF8000 16 16 -8 -16,power FFFF00 16 24 0 0,gun 606060 16 16 -8 -16,"
        + "camera A0A0A0 16 16 -8 -16,sensor FF00FF 4 8 0 0,door 0040FF 32 32 0 0,"
        + "pickup FFD000 12 12 -6 -12,barrel 008080 16 16 -8 -16,explosion FF4000 24 24 -12 -12,"
        + "key 80C0FF 8 8 -4 -8,eol 80FF00 16 16 -8 -16,target FF0080 8 8 -4 -4,"
        + "comms 40FFC0 32 32 -16 -16";

    public static void main(String[] a) throws Exception {
        Files.createDirectories(OUT);
        String src = Files.readString(Paths.get("src/main/java/SceneRenderer.java"))
            + Files.readString(Paths.get("src/main/java/HudRenderer.java"));
        Matcher m = Pattern.compile("\"/(\\w+)_mb\\.mbn\", (\\d+)").matcher(src);
        while (m.find()) {
            String name = m.group(1), k = null;
            for (String s : KINDS.split(","))
                if (name.contains(s.split(" ")[0])) { k = s; break; }
            if (k == null) throw new IllegalStateException("no kind for " + name);
            String[] f = k.split(" ");
            int w = i(f[2]), h = i(f[3]), size = i(m.group(2)), n = (size - 4) / 10;
            png(name + "0_mb.png", w, h, Integer.parseInt(f[1], 16));
            int[][] boxes = new int[n][];
            for (int j = 0; j < n; j++) boxes[j] = new int[]{0, 0, w, h, i(f[4]), i(f[5])};
            write(name + "_mb.mbn", mbn(boxes));
        }
        // HUD icons: six 8x8 icons in a row; records w, h, srcX, srcY, anchorX, anchorY.
        png("hud_icons.png", 48, 8, 0xFFC0C0);
        byte[] hud = new byte[36];
        for (int j = 0; j < 6; j++) { hud[j * 6] = 8; hud[j * 6 + 1] = 8; hud[j * 6 + 2] = (byte) (8 * j); }
        write("hud_icons.bin", hud);
        trig();
        // Level tileset: one column of 8x8 tiles: floor, wall, floor variant, exit pad.
        BufferedImage t = new BufferedImage(8, 32, BufferedImage.TYPE_INT_RGB);
        int[] tc = {0x404040, 0xB0B0B0, 0x505050, 0x006000};
        for (int y = 0; y < 32; y++) for (int x = 0; x < 8; x++) t.setRGB(x, y, tc[y >> 3]);
        ImageIO.write(t, "png", OUT.resolve("tiles0.png").toFile());
        // Props: four crate stacks cut from one flat image, anchored at their foot centre.
        int[][] pb = {{0, 0, 16, 16, 0, 0}, {0, 0, 32, 16, 0, 0}, {0, 0, 16, 32, 0, 0}, {0, 0, 32, 32, 0, 0}};
        png("props0_mb.png", 32, 32, 0x996633);
        write("props0_mb.mbn", mbn(pb));
        byte[] pr = new byte[4 + 6 * pb.length];
        pr[0] = (byte) pb.length;
        for (int j = 0; j < pb.length; j++) { pr[4 + 6 * j] = (byte) (pb[j][2] / 2); pr[5 + 6 * j] = (byte) pb[j][3]; }
        write("props0.bin", pr);
    }

    static int i(String s) { return Integer.parseInt(s); }

    /** Multibox format 2, one single-box record per frame; box = srcX, srcY, w, h, dx, dy. */
    static byte[] mbn(int[][] boxes) {
        int n = boxes.length, off = 4 + 2 * n;
        byte[] b = new byte[off + 8 * n];
        b[0] = 6; b[1] = (byte) n; b[2] = (byte) (n >> 8);
        for (int j = 0; j < n; j++, off += 8) {
            b[4 + 2 * j] = (byte) off; b[5 + 2 * j] = (byte) (off >> 8);
            b[off] = 1; // one box, no reference, no mirror; origin x (off + 1) stays 0
            for (int k = 0; k < 6; k++) b[off + 2 + k] = (byte) boxes[j][k];
        }
        return b;
    }

    /**
     * /sintab.bin: sin(k * 2pi / 256) * 65536 for k = 0..63 as LE u16 (DDLUtility mirrors and
     * negates it; entry 64 = 65536 is implied). /atan.bin: eight (origin, step) pairs, one per
     * atanRout segment (sign of y, sign of x, |y| > |x|), a 64-bit MSB-first mask whose running
     * bit count is round(atan((k + 0.5) / 64) * 128 / pi), and the |y| == |x| answers in bytes
     * 24, 26, 28, 30. Then atanRout(y, x) = atan2(y, x) on the 256-step circle.
     */
    static void trig() throws IOException {
        byte[] s = new byte[128];
        for (int k = 0; k < 64; k++) {
            int v = (int) Math.round(Math.sin(k * Math.PI / 128) * 65536);
            s[2 * k] = (byte) v; s[2 * k + 1] = (byte) (v >> 8);
        }
        write("sintab.bin", s);
        byte[] t = {0, 1, 64, -1, -128, -1, 64, 1, 0, -1, -64, 1, -128, 1, -64, -1,
            0, 0, 0, 0, 0, 0, 0, 0, 32, 0, 96, 0, -32, 0, -96, 0};
        for (int k = 0, prev = 0; k < 63; k++) {
            int c = (int) Math.round(Math.atan((k + 1.5) / 64) * 128 / Math.PI);
            if (c > prev) t[16 + (k >> 3)] |= (byte) (0x80 >> (k & 7));
            prev = c;
        }
        write("atan.bin", t);
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
        ImageIO.write(im, "png", OUT.resolve(name).toFile());
    }

    static void write(String name, byte[] b) throws IOException {
        Files.write(OUT.resolve(name), b);
        System.out.println(name + " " + b.length);
    }
}
