import java.io.*;
import java.nio.file.*;

/**
 * Writes the game's tables and level layouts into src/main/resources.
 * Run from the project root: java tools/LevelData.java
 *
 * /cards.bin      u8 count, then count cards of 12 signed LE shorts (Game.m_CardType).
 * /carddecks.bin  byte 1 = card count, then the number of copies owned of each card.
 * /narrative.bin  u8 count, then the page count of each story (Game.m_narrativeText).
 * /levelN.bin     one layout (Game.LEVEL_LAYOUT maps levels to layouts):
 *                 u8 width, u8 height, width*height tile bytes (the renderers' levelData);
 *                 u8 n, n actors of u8 kind, class, cellX, cellY, facing 0..3, cone, path (255 none);
 *                 u8 n, n objects of u8 kind, cellX, cellY, value;
 *                 u8 n, n props of u8 frame, tileX, tileY;
 *                 u8 n, n paths of u8 count, count cells (u8 cellX, cellY).
 * Cells are 32 px, 4 by 4 tiles of 8 px. Tiles: 0 floor, 1 wall, 2 floor variant, 3 exit pad.
 * /sfx0.amr../sfx7.amr and /music0.mid are short silent placeholder sounds.
 */
public class LevelData {
    static final Path OUT = Paths.get("src/main/resources");

    // colour, move points, name string, category, uses, effect/equip type, value, use type,
    // deck column, weapon type, extra (-1 none), range. Use type 4 moves, 3 is used or moves,
    // 1 is equipped or moves, 0 is equipped. Category 0 weapon (value 2-5 one target, 6 area,
    // 7 placed), 1 item, 2 medicine.
    static final int[][] CARDS = {
        {0, 1, 150, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 0 sneak
        {0, 2, 151, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 1 walk
        {0, 3, 152, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 2 run
        {1, 1, 153, 0, 2, 0, 2, 3, 1, 1, -1, 3},   // 3 pistol
        {1, 1, 154, 0, 1, 0, 6, 3, 1, 9, -1, 3},   // 4 grenade
        {1, 1, 155, 0, 2, 0, 3, 3, 1, 2, -1, 5},   // 5 rifle
        {1, 1, 156, 0, 2, 0, 4, 3, 1, 3, -1, 2},   // 6 shotgun
        {1, 1, 157, 0, 1, 0, 5, 3, 1, 4, -1, 7},   // 7 sniper rifle
        {1, 2, 158, 0, 1, 0, 2, 3, 1, 5, -1, 1},   // 8 knife
        {1, 1, 159, 0, 1, 0, 6, 3, 1, 1, -1, 3},   // 9 stun grenade
        {3, 1, 160, 4, 0, 3, 0, 0, 3, 0, 3, 0},    // 10 key card 1
        {2, 1, 161, 1, 1, 3, 80, 3, 2, 0, -1, 0},  // 11 ration
        {2, 1, 162, 2, 1, 3, 150, 3, 2, 0, -1, 0}, // 12 medkit
        {3, 1, 163, 4, 0, 1, 0, 0, 3, 0, -1, 0},   // 13 cardboard box
        {3, 1, 164, 4, 0, 2, 0, 1, 3, 0, -1, 0},   // 14 body armour
        {3, 2, 165, 4, 0, 4, 0, 1, 3, 0, -1, 0},   // 15 goggles
        {0, 2, 166, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 16 crawl
        {1, 1, 167, 0, 1, 0, 7, 3, 1, 6, -1, 1},   // 17 mine
        {0, 3, 168, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 18 dash
        {1, 1, 169, 0, 2, 0, 2, 3, 1, 1, -1, 4},   // 19 machine pistol
        {0, 1, 170, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 20 step
        {1, 1, 171, 0, 2, 0, 2, 3, 1, 1, -1, 4},   // 21 silenced pistol
        {2, 1, 172, 1, 1, 3, 40, 3, 2, 0, -1, 0},  // 22 bandage
        {1, 1, 173, 0, 1, 0, 3, 3, 1, 2, -1, 6},   // 23 assault rifle
        {0, 2, 174, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 24 roll
        {1, 1, 175, 0, 1, 0, 4, 3, 1, 3, -1, 2},   // 25 heavy shotgun
        {2, 1, 176, 1, 1, 4, 0, 3, 2, 0, -1, 0},   // 26 chaff grenade
        {3, 1, 177, 4, 0, 5, 0, 0, 3, 0, 5, 0},    // 27 key card 2
        {0, 2, 178, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 28 climb
        {1, 1, 179, 0, 1, 0, 5, 3, 1, 4, -1, 8},   // 29 long rifle
        {2, 1, 180, 2, 1, 3, 100, 3, 2, 0, -1, 0}, // 30 first aid
        {0, 3, 181, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 31 sprint
        {1, 1, 182, 0, 2, 0, 2, 3, 1, 1, -1, 3},   // 32 tranquilliser
        {1, 1, 183, 0, 1, 0, 6, 3, 1, 1, -1, 4},   // 33 smoke grenade
        {0, 1, 184, 3, 0, 0, 0, 4, 0, 0, -1, 0},   // 34 creep
        {3, 1, 185, 4, 0, 2, 0, 1, 3, 0, -1, 0},   // 35 helmet
        {2, 1, 186, 1, 1, 3, 60, 3, 2, 0, -1, 0},  // 36 soup
        {3, 1, 187, 4, 0, 6, 0, 0, 3, 0, 6, 0},    // 37 key card 3
    };
    // Copies owned at the start; key cards are found in the levels, not dealt.
    static final int[] OWNED = {3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1,
                                2, 1, 2, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};

    // Pages of each story: 0 back story, 2 alert, 13 objective, 16 explosions, 33/34 failed and
    // game over, 35 first turn, 40+level level briefings, 60+level level debriefings.
    static final int STORIES = 70;

    // Cell maps, 12 x 10 cells: # wall, . floor, , floor variant, E exit pad.
    static final String[] MAP_A = {
        "############",
        "#....#....E#",
        "#.,,.#.....#",
        "#.,,.......#",
        "#....#..#..#",
        "###.##..#..#",
        "#.......#..#",
        "#..,,......#",
        "#..,,...#..#",
        "############"};
    static final String[] MAP_BOSS = {
        "############",
        "#..........#",
        "#.,,....,,.#",
        "#.,,....,,.#",
        "#..........#",
        "#..........#",
        "#.,,....,,.#",
        "#.,,....,,.#",
        "#.........E#",
        "############"};

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(CARDS.length);
        for (int[] c : CARDS)
            for (int v : c) { b.write(v & 255); b.write(v >> 8 & 255); }
        write("cards.bin", b);

        b.write(0); b.write(CARDS.length);
        for (int n : OWNED) b.write(n);
        write("carddecks.bin", b);

        b.write(STORIES);
        for (int s = 0; s < STORIES; s++)
            b.write(s == 0 ? 3 : s == 2 || s == 16 || s == 35 ? 2 : 1);
        write("narrative.bin", b);

        // Layout 0 (door kind 20): guards, cameras, patrol bot, door, key card, pickup, barrel, exit.
        // actors: kind, class, cellX, cellY, facing, cone, path
        level(b, MAP_A, new int[][] {
            {0, 0, 1, 7, 0, 2, 255},
            {1, 1, 3, 2, 2, 0, 0},
            {1, 1, 9, 7, 3, 0, 255},
            {2, 2, 10, 6, 3, 1, 255},
            {6, 8, 6, 1, 2, 1, 255},
            {10, 7, 7, 7, 1, 0, 1}},
            new int[][] {{1, 10, 1, 0}, {20, 3, 5, 10}, {3, 1, 1, 10}, {2, 9, 3, 3}, {30, 6, 3, 0}},
            new int[][] {{0, 7, 20}, {1, 22, 9}, {2, 37, 30}, {3, 5, 33}},
            new int[][] {{3, 2, 3, 4, 1, 4, 1, 2}, {7, 7, 10, 7}});
        write("level0.bin", b);
        // Layout 1: as layout 0, with an electric floor and the power boxes that feed it.
        level(b, MAP_A, new int[][] {
            {0, 0, 1, 7, 0, 2, 255},
            {1, 1, 3, 2, 2, 0, 0},
            {2, 2, 10, 6, 3, 1, 255},
            {6, 8, 6, 1, 2, 1, 255},
            {10, 7, 7, 7, 1, 0, 1}},
            new int[][] {{1, 10, 1, 0}, {20, 3, 5, 10}, {3, 1, 1, 10}, {2, 9, 3, 3}, {30, 6, 3, 0},
                         {13, 6, 6, 0}, {14, 7, 6, 0}, {7, 2, 6, 0}, {15, 10, 8, 0}},
            new int[][] {{0, 7, 20}, {1, 22, 9}},
            new int[][] {{3, 2, 3, 4, 1, 4, 1, 2}, {7, 7, 10, 7}});
        write("level1.bin", b);
        // Layout 2: the boss level; the boss is actor 1.
        level(b, MAP_BOSS, new int[][] {
            {0, 0, 1, 8, 0, 2, 255},
            {11, 3, 6, 3, 2, 1, 255},
            {2, 2, 10, 1, 2, 1, 255},
            {10, 7, 2, 2, 1, 0, 0}},
            new int[][] {{1, 10, 8, 0}, {2, 5, 8, 11}, {13, 5, 6, 0}, {14, 6, 6, 0}},
            new int[][] {},
            new int[][] {{2, 2, 9, 2, 9, 5, 2, 5}});
        write("level2.bin", b);

        // Silent sounds: an AMR header with one no-data frame, a MIDI file with an empty track.
        for (int i = 0; i < 8; i++) {
            b.write("#!AMR\n".getBytes(), 0, 6); b.write(0x7C);
            write("sfx" + i + ".amr", b);
        }
        int[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                      'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, 0xFF, 0x2F, 0};
        for (int v : midi) b.write(v);
        write("music0.mid", b);
    }

    static void level(ByteArrayOutputStream b, String[] map, int[][] actors, int[][] objects,
                      int[][] props, int[][] paths) {
        int w = map[0].length() * 4, h = map.length * 4;
        b.write(w); b.write(h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.write(".#,E".indexOf(map[y / 4].charAt(x / 4)));
        for (int[][] list : new int[][][] {actors, objects, props}) {
            b.write(list.length);
            for (int[] e : list) for (int v : e) b.write(v);
        }
        b.write(paths.length);
        for (int[] p : paths) {
            b.write(p.length / 2);
            for (int v : p) b.write(v);
        }
    }

    static void write(String name, ByteArrayOutputStream b) throws IOException {
        Files.write(OUT.resolve(name), b.toByteArray());
        b.reset();
    }
}
