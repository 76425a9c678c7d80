/*
 * Draws one game frame into a 176x220 offscreen image and copies it to the screen, and loads and
 * drops the sprite sheets and tile map that drawing needs. Stages 0 to 3 of loadLevelAssets must
 * all run before renderFrame, because it reads the tile buffer, draw queue, tempSprite and sheets
 * they create; releaseImages clears most of them again. Each frame the camera eases toward its
 * target and is clamped to the map, and newly exposed tiles are written into a wrap-around tile
 * buffer. Each on-screen entity array is then pushed onto drawQueue, bubble-sorted by its slot 10
 * depth key and drawn by its slot 12 kind. The viewState array carries camera, scroll and counter
 * values from one frame to the next, and text, HUD and soft keys are drawn last.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SceneRenderer {

    /**
     * State kept between frames. Slot 0 is the top index of drawQueue (-1 when empty). Slots 1 and
     * 2 hold the unclamped eased camera, and 3 and 4 how far clamping moved it. Slots 5 and 6 hold
     * the previous eased camera, 7 and 8 timestamps, and 9 a frame counter. Slots 11 and 12 hold
     * the map size in tiles, and 13 and 14 the scroll at which the tile buffer was last brought up
     * to date.
     */
    private static int[] viewState = new int[15];

    /**
     * Flipped each time a slot 14 value 0 projectile is drawn, so its centre pixel alternates
     * between two colours from one draw to the next.
     */
    private static boolean blinkToggle;

    /**
     * Flipped on every state 8 flash draw of a player-kind or guard actor, so the flash dot shows
     * on every other draw. It is shared by all actors, so two flashing actors in one frame each
     * flip it once.
     */
    private static boolean flashToggle;

    private static Image[] enemyImages;

    /**
     * One row per prop frame, filled by stage 1. Bytes 2 and 3 of a row are the anchor that
     * computeScreenPos subtracts, read as unsigned values, from the prop's screen position.
     */
    private static byte[][] enemyOffsets;

    private static byte[] enemyFrameData;

    /**
     * Indexed by sheet: 0 for the player kind, 1 for guards, 2 for kinds 2 to 5, 3 for kind 10 and
     * 4 for kinds 6 to 9. Each row has two slots, but this class only ever loads slot 0.
     */
    private static Image[][] actorImages;

    private static byte[][] actorFrameData;

    private static Image[] doorImages;

    private static byte[] doorFrameData;

    private static Image[] sensorImages;

    private static byte[] sensorFrameData;

    private static Image[] pickupImages;

    private static byte[] pickupFrameData;

    private static Image[] electricImages;

    private static byte[] electricFrameData;

    private static Image[] barrelImages;

    private static byte[] barrelFrameData;

    private static Image[] powerBoxImages;

    private static byte[] powerBoxFrameData;

    private static Image[] bossImages;

    private static byte[] bossFrameData;

    private static Image[] missileImages;

    private static byte[] missileFrameData;

    /**
     * Sprites queued for the current frame, at indices 0 to viewState[0]. The draw loop nulls
     * every slot again, so the array is all null between frames. Stage 3 creates it with 360
     * slots.
     */
    private static int[][] drawQueue;

    private static Image[] targetImages;

    private static byte[] targetFrameData;

    private static Image[] eolImages;

    private static byte[] eolFrameData;

    private static Image[] explosionImages;

    private static byte[] explosionFrameData;

    private static Image[] keyCardImages;

    private static byte[] keyCardFrameData;

    /**
     * Scratch sprite for turning any world point into screen coordinates through computeScreenPos:
     * spread guard positions and projectile trail points. Stage 2 allocates it.
     */
    private static int[] tempSprite;

    /**
     * Maps a facing octant ((facing & 255) >> 5) to a boss pose from 2 to 6. Octants 0 to 2 share
     * pose 2, and octants 6 and 7 share pose 6.
     */
    private static int[] directionSteps = new int[]{2, 2, 2, 3, 4, 5, 6, 6};

    /**
     * Per boss part, (x, y) pairs indexed by pose * 2 and subtracted from the boss screen position
     * to place that part's target marker, info panel and hit sparks. Poses run from 2 to 6, so
     * only entries 4 to 13 are read. Row 0 serves bossPartTable[2], row 1 serves bossPartTable[1]
     * and the body sparks, and row 2 serves bossPartTable[0].
     */
    private static int[][] markerOffsets = new int[][]{{0, 0, 0, 0, 37, 56, 41, 60, 49, 76, 45, 81, 38, 87, 0, 0}, {0, 0, 0, 0, 17, 65, 19, 65, 30, 65, 34, 71, 36, 75, 0, 0}, {0, 0, 0, 0, -2, 87, -7, 81, -10, 76, -4, 60, 1, 56, 0, 0}, {0, 0, 0, 0, 25, 76, 23, 75, 20, 71, 18, 75, 15, 76, 0, 0}};

    /**
     * Only row 1 is read, by the level 9 laser line, again as (x, y) pairs at pose * 2. The other
     * rows hold a single 0.
     */
    private static int[][] pathOffsets = new int[][]{{0}, {0, 0, 0, 0, 13, 48, 14, 47, 26, 45, 31, 53, 32, 58, 0, 0}, {0}, {0}};

    /**
     * Level data from stage 0. Byte 0 is the map width and byte 1 the height, both in 8 px tiles.
     * Then comes one byte per tile, row by row, whose low 7 bits pick the tile in tileImage.
     */
    private static byte[] tileHeights;

    /**
     * A vertical strip of 8x8 tiles. Tile n is shown by drawing the strip n * 8 px higher inside
     * an 8x8 clip.
     */
    private static Image tileImage;

    /**
     * Wrap-around cache of 23 by 21 tiles. Map pixel (x, y) lives at buffer pixel (x % 184, y %
     * 168), so scrolling only redraws the columns and rows that came into view.
     */
    private static Image tileBuffer;

    private static Graphics tileBufferGraphics;

    /**
     * Sets slots 8 and 9 to the sprite's screen position and slot 10 to its depth key, from the
     * 16.16 world position in slots 1 and 2 and the camera in Game.vars[1] and [2]. The key is the
     * screen y of the ground point, taken before the height in slot 3 lifts the drawn y by half
     * its pixel value. Example: world y 300 px, camera y 200 and height 20 px give key 100 and
     * drawn y 90.
     */
    private static void computeScreenPos(int[] sprite, byte[] frame) {
        sprite[8] = (sprite[1] >> 16) - Game.vars[1];
        sprite[10] = sprite[9] = (sprite[2] >> 16) - Game.vars[2];
        sprite[9] -= sprite[3] >> 16 >> 1;
        // With a prop frame, the frame's anchor bytes are subtracted, so the anchor point of the
        // art lands on the ground position.
        if (frame != null) {
            sprite[8] -= frame[2] & 0xFF;
            sprite[9] -= frame[3] & 0xFF;
            // Type 4 with subtype 3 sorts 30 px later, so it is drawn over sprites up to 30 px
            // below it.
            if (sprite[0] == 4 && sprite[14] == 3) {
                sprite[10] += 30;
            }
        } else if (sprite[0] == 5 && sprite[14] == 1) {
            // Type 5 with subtype 1 gets key 0 when no frame is given, so it sorts before every
            // sprite with a positive key and is drawn underneath.
            sprite[10] = 0;
        }
    }

    /**
     * Queues the sprite only when its screen position lies in a margin around the view: x from -50
     * to 226 and y from -99 to 319. Bit 0 of slot 11 marks it as queued, and the draw loop clears
     * that bit again.
     */
    private static void queueIfVisible(int[] sprite) {
        int x = sprite[8];
        int y = sprite[9];
        if (x >= -50 && x <= 226 && y > -100 && y < 320) {
            drawQueue[++viewState[0]] = sprite;
            sprite[11] |= 1;
        }
    }

    /**
     * Picks an animation frame from the 8-byte row of animTable()[dir] that the animation state in
     * slot 21 selects. Byte 0 is the first frame, byte 1 the frames per direction, byte 2 the
     * number of directions, byte 3 the ticks per frame for the slot 22 timer, and byte 5 a mode.
     */
    private static int computeFrame(int[] sprite, int dir) {
        int stepIndex = sprite[21] << 3;
        // The +16 rounds the 0-255 facing in slot 20 to the nearest sector when there are 8
        // directions. Example: count 8 gives sectors of 32, so facing 200 gives 216 / 32 = 6.
        // Count 4 gives 216 / 64 = 3. Facings past the last sector's middle wrap to sector 0.
        int t = (sprite[20] + 16) / (256 / Game.animTable()[dir][stepIndex + 2]) % Game.animTable()[dir][stepIndex + 2];
        // Mode 5 turns a 4-direction result by half a turn: 0 becomes 2 and 3 becomes 1.
        if (Game.animTable()[dir][stepIndex + 5] == 5) {
            t = t + 2 & 3;
        }
        // Worked example: a row of 10, 3, 4, 5 with facing 64 and timer 7 gives t = 80 / 64 % 4 =
        // 1, so the frame is 10 + 1 * 3 + 7 / 5 = 14.
        return Game.animTable()[dir][stepIndex] + (t * Game.animTable()[dir][stepIndex + 1] + sprite[22] / Game.animTable()[dir][stepIndex + 3]);
    }

    /**
     * Outlines the cells of the 8x8 gridMask around player 0. The grid is placed so that the
     * coneOrigins entry for the player's slot 30 set and facing quarter (slot 20 >> 6) sits on the
     * player's own 32 px cell. Each square is 18x18 and inset 7 px, which centres it in the cell,
     * and the gridCursor cell gets its own colour. Mode 1 draws a 1 px dotted outline only for
     * cells that meet the current clip. Mode 0 draws four 2 px bars for every marked cell.
     */
    private static void drawTileGrid(Graphics graphics, int mode) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int[] player;
        int base = (player = Game.m_LevelPlayers[0])[30] << 2;
        int animFrame = player[20] >> 6;
        byte originX = Game.coneOrigins()[base + animFrame][0];
        byte originY = Game.coneOrigins()[base + animFrame][1];
        for (int row = 0; row < 8; row++) {
            int rowBase = row << 3;
            for (int col = 0; col < 8; col++) {
                if (Game.gridMask()[rowBase + col] == 1) {
                    // (x >> 19) & ~3 is the player's tile column rounded down to a multiple of 4,
                    // which is the tile of its 32 px cell's corner. Example: x of 110 px is tile
                    // 13, which becomes 12.
                    int baseX = (player[1] >> 19) & ~3;
                    int baseY = (player[2] >> 19) & ~3;
                    int ox = baseX - (originX << 2);
                    int oy = baseY - (originY << 2);
                    int cellX = ox + (col << 2);
                    int cellY = oy + (row << 2);
                    // Tiles become pixels (* 8) relative to the camera, and +7 centres the 18 px
                    // square in the 32 px cell, since 7 + 18 + 7 is 32.
                    int sx = (cellX << 3) - Game.vars[1];
                    int sy = (cellY << 3) - Game.vars[2];
                    sx += 7;
                    sy += 7;
                    if (Game.gridCursor()[0] == col && Game.gridCursor()[1] == row) {
                        graphics.setColor(16716049);
                    } else {
                        graphics.setColor(11806720);
                    }
                    // In mode 1 the clip read at entry decides which cells are drawn, because
                    // callers set a small clip around the area being redrawn.
                    if (mode != 1 || DDLUtility.intersectRects(sx, sy, 18, 18, clipX, clipY, clipWidth, clipHeight)) {
                        if (mode == 1) {
                            graphics.setStrokeStyle(1);
                            graphics.drawRect(sx, sy, 17, 17);
                            graphics.setStrokeStyle(0);
                        } else {
                            graphics.fillRect(sx, sy, 18, 2);
                            graphics.fillRect(sx, sy + 16, 18, 2);
                            graphics.fillRect(sx, sy, 2, 18);
                            graphics.fillRect(sx + 16, sy, 2, 18);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks item cells 0 through Game.vars[15] inclusive. Cell 0 gets its own colour, and the rest
     * get a second colour that paletteMode 2 replaces. itemCells holds tile coordinates as bytes
     * read unsigned, and * 8 turns them into pixels. A negative vars[15] draws nothing. Modes 0
     * and 1 work as in drawTileGrid.
     */
    private static void drawItemMarkers(Graphics graphics, int mode) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i <= Game.vars[15]; i++) {
            int color;
            if (i == 0) {
                color = 16777215;
            } else {
                color = 5748479;
                if (Game.paletteMode == 2) {
                    color = 14671839;
                }
            }
            int sx = ((Game.itemCells()[i][0] & 0xFF) << 3) - Game.vars[1] + 7;
            int sy = ((Game.itemCells()[i][1] & 0xFF) << 3) - Game.vars[2] + 7;
            if (mode != 1 || DDLUtility.intersectRects(sx, sy, 18, 18, clipX, clipY, clipWidth, clipHeight)) {
                if (mode == 1) {
                    graphics.setColor(color);
                    graphics.setStrokeStyle(1);
                    graphics.drawRect(sx, sy, 17, 17);
                    graphics.setStrokeStyle(0);
                } else {
                    graphics.setColor(color);
                    graphics.fillRect(sx, sy, 18, 2);
                    graphics.fillRect(sx, sy + 16, 18, 2);
                    graphics.fillRect(sx, sy, 2, 18);
                    graphics.fillRect(sx + 16, sy, 2, 18);
                }
            }
        }
    }

    /**
     * Marks each non-zero cell of the square guardGrid, whose side is guardGridInfo()[0]. info[1]
     * and info[2] are the tile position of the cell at column info[3], row info[4], and the other
     * cells lie 4 tiles apart from it. Nothing is drawn while vars[15] is above zero, that is,
     * while item cells past the first are counted.
     */
    private static void drawGuardMarkers(Graphics graphics, int mode) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (Game.guardGrid() != null && Game.vars[15] <= 0) {
            int color = 19588;
            if (Game.paletteMode == 2) {
                color = 8421504;
            }
            for (int row = 0; row < Game.guardGridInfo()[0]; row++) {
                for (int col = 0; col < Game.guardGridInfo()[0]; col++) {
                    if (Game.guardGrid()[row][col][0] != 0) {
                        // Example: info[1] of 40 and info[3] of 2 place column 0 at tile 40 - 8 =
                        // 32 and column 3 at tile 44.
                        int cellX = Game.guardGridInfo()[1] - (Game.guardGridInfo()[3] - col << 2);
                        int cellY = Game.guardGridInfo()[2] - (Game.guardGridInfo()[4] - row << 2);
                        int sx = (cellX << 3) - Game.vars[1] + 7;
                        int sy = (cellY << 3) - Game.vars[2] + 7;
                        if (mode != 1 || DDLUtility.intersectRects(sx, sy, 18, 18, clipX, clipY, clipWidth, clipHeight)) {
                            if (mode == 1) {
                                graphics.setColor(color);
                                graphics.setStrokeStyle(1);
                                graphics.drawRect(sx, sy, 17, 17);
                                graphics.setStrokeStyle(0);
                            } else {
                                graphics.setColor(color);
                                graphics.fillRect(sx, sy, 18, 2);
                                graphics.fillRect(sx, sy + 16, 18, 2);
                                graphics.fillRect(sx, sy, 2, 18);
                                graphics.fillRect(sx + 16, sy, 2, 18);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same drawing for altGrid with the layout taken from altGridInfo. Both ways of writing the
     * cell position give tile info[1] - info[3] * 4 + col * 4.
     */
    private static void drawAltMarkers(Graphics graphics, int mode) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (Game.guardGrid() != null) {
            int color = 19588;
            if (Game.paletteMode == 2) {
                color = 8421504;
            }
            for (int row = 0; row < Game.altGridInfo()[0]; row++) {
                for (int col = 0; col < Game.altGridInfo()[0]; col++) {
                    if (Game.altGrid()[row][col][0] != 0) {
                        int cellX = Game.altGridInfo()[1] - (Game.altGridInfo()[3] << 2) + (col << 2);
                        int cellY = Game.altGridInfo()[2] - (Game.altGridInfo()[4] << 2) + (row << 2);
                        int sx = (cellX << 3) - Game.vars[1] + 7;
                        int sy = (cellY << 3) - Game.vars[2] + 7;
                        if (mode != 1 || DDLUtility.intersectRects(sx, sy, 18, 18, clipX, clipY, clipWidth, clipHeight)) {
                            if (mode == 1) {
                                graphics.setColor(color);
                                graphics.setStrokeStyle(1);
                                graphics.drawRect(sx, sy, 17, 17);
                                graphics.setStrokeStyle(0);
                            } else {
                                graphics.setColor(color);
                                graphics.fillRect(sx, sy, 18, 2);
                                graphics.fillRect(sx, sy + 16, 18, 2);
                                graphics.fillRect(sx, sy, 2, 18);
                                graphics.fillRect(sx + 16, sy, 2, 18);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the next renderFrame rebuild the whole tile buffer, because the stored scroll is then
     * far from any real one. It also makes the camera jump straight to its target instead of
     * easing, because 268435440 is the value renderFrame treats as having no previous camera
     * position.
     */
    public static void resetState() {
        viewState[13] = Integer.MAX_VALUE;
        viewState[14] = Integer.MAX_VALUE;
        viewState[5] = 268435440;
    }

    /** The 176x220 screen this renderer is built for: what falls off its edges is not drawn. */
    private static Image frameImage;

    /**
     * Renders one frame into a 176x220 screen. The map occupies y 32 to 187, because the translate
     * shifts everything by 32 until it is undone near the end. The frame is copied to the top-left
     * of the real screen before menu system 3 draws on it. Any exception ends the frame silently.
     */
    static void renderFrame(Graphics graphics) {
        // Created at first use and then reused. In a frame where the scene is not redrawn, the
        // image still holds the previous frame's scene.
        if (frameImage == null) {
            frameImage = Image.createImage(176, 220);
        }
        // MIDP returns a new Graphics on each getGraphics call for a mutable image, so the
        // translate and clips set here do not carry over to the next frame.
        Graphics canvas = frameImage.getGraphics();
        int nearestIndex = -1;
        try {
            // Menu text drawn during the scene goes into the offscreen image until show() points
            // m_menuGraphics at the screen.
            XMLMenuSystem.m_menuGraphics = canvas;
            canvas.translate(0, 32);
            // Steps by 2 and wraps at 65536. Bit 4 therefore flips every 8 frames, which is the
            // blink rate of several markers, and (counter >> 4) % 4 steps a 4-frame loop once
            // every 8 frames.
            viewState[9] = viewState[9] + 2 & 65535;
            viewState[8] = (int) System.currentTimeMillis();
            if (Game.vars[30] > 0) {
                XMLMenuSystem.m_menuRefreshCount = Game.vars[30];
            }
            // In vars[29] mode 0 the actor nearest the camera target gets view-cone dots and a
            // target marker. Index 0 is never a candidate, so a result of 0 means none was found.
            // Hidden actors (slot 11 bit 2048) are skipped, and on equal distance the lower index
            // wins. In other modes nearestIndex stays -1.
            if (Game.vars[29] == 0) {
                int bestDist = 268435455;
                int bestIndex = 0;
                for (int i = 1; i < Game.vars[4]; i++) {
                    int dist;
                    if ((Game.m_LevelPlayers[i][11] & 2048) == 0 && (dist = Game.distance(Game.cameraTarget(), Game.m_LevelPlayers[i])) < bestDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
                nearestIndex = bestIndex;
            }
            canvas.setClip(0, 0, 176, 220);
            // Empties the queue, so the next push lands at index 0.
            viewState[0] = -1;
            // The scene is redrawn only while a refresh is pending, in vars[29] mode 0, or in game
            // states 2, 3 and 4. Otherwise the offscreen image keeps its previous scene, and only
            // the overlays after this block are drawn over it.
            if (Game.vars[30] > 0 || XMLMenuSystem.m_menuRefreshCount != 0 || Game.vars[29] == 0 || Game.m_gameState == 3 || Game.m_gameState == 4 || Game.m_gameState == 2) {
                int offsetX = 0;
                int offsetY = 0;
                if (Game.cameraTarget() == Game.m_LevelPlayers[0]) {
                    // Look-ahead of 48px along the player's facing. m_sintab is 16.16-scaled, and
                    // the index +64 of a 256-step circle gives the cosine. The y term is negated
                    // because screen y grows downward.
                    offsetX = DDLUtility.m_sintab[Game.m_LevelPlayers[0][20] & 0xFF] * 48;
                    offsetY = -DDLUtility.m_sintab[(Game.m_LevelPlayers[0][20] & 0xFF) + 64 & 0xFF] * 48;
                }
                // The target position is 16.16 fixed point, so >> 16 gives pixels after the
                // look-ahead is added. Subtracting 88 (half of 176) and 94 moves to the view's
                // top-left, which puts the target 88 px from the left edge.
                Game.vars[1] = Game.cameraTarget()[1] + offsetX >> 16;
                Game.vars[2] = Game.cameraTarget()[2] + offsetY >> 16;
                Game.vars[1] -= 88;
                Game.vars[2] -= 94;
                // On the player's turn in these states with vars[29] at 1, the x look-ahead is
                // taken off again when the camera follows the player, and 20 more px shift the
                // player right of centre.
                if (Game.m_turnId == 0 && Game.vars[29] == 1 && (Game.m_gameState == 1 || Game.m_gameState == 22 || Game.m_gameState == 23 || Game.m_gameState == 24 || Game.m_gameState == 25 || Game.m_gameState == 45 || Game.m_gameState == 27 || Game.m_gameState == 28)) {
                    Game.vars[1] -= DDLUtility.m_sintab[Game.m_LevelPlayers[0][20] & 0xFF] * 48 >> 16;
                    Game.vars[1] -= 20;
                }
                // Ends true when the camera reached its goal this frame. Three of the easing
                // branches clear it while their step is still non-zero.
                Game.flags[15] = true;
                // The 268435440 value means there is no previous position, and then the camera
                // takes its goal at once. Otherwise it moves from the previous eased position part
                // of the way toward the goal.
                if (viewState[5] != 268435440) {
                    int dx = Game.vars[1] - viewState[5];
                    int dy = Game.vars[2] - viewState[6];
                    int stepX;
                    int stepY;
                    // Level 9 with actor 1 in state 40 or 41 takes a quarter of the gap per frame.
                    // Because >> rounds down, a gap of 3 gives a step of 0 but -3 gives -1.
                    if (Game.m_CurrentLevel == 9 && (Game.m_LevelPlayers[1][18] == 40 || Game.m_LevelPlayers[1][18] == 41)) {
                        stepX = dx >> 2;
                        stepY = dy >> 2;
                        if (stepX * stepX > 0 || stepY * stepY > 0) {
                            Game.flags[15] = false;
                        }
                    } else if (Game.m_gameState == 49) {
                        // State 49 moves a fixed 5 px along the direction of the gap. atanRout's
                        // 256-step angle is read with the same sine and cosine indexing as the
                        // look-ahead. The camera counts as settled once the gap is 5 px or less on
                        // both axes.
                        int dir = DDLUtility.atanRout(dx, dy);
                        stepX = DDLUtility.m_sintab[dir & 0xFF] * 5 >> 16;
                        stepY = DDLUtility.m_sintab[dir + 64 & 0xFF] * 5 >> 16;
                        if (dx * dx > 25 || dy * dy > 25) {
                            Game.flags[15] = false;
                        }
                    } else if (Game.vars[50] == 0 && Game.vars[29] != 0) {
                        // dx << 4 >> 7 is dx / 8 rounded down: a 40 px gap gives 5 and a 7 px gap
                        // gives 0.
                        stepX = dx << 4 >> 7;
                        stepY = dy << 4 >> 7;
                        if (stepX * stepX > 0 || stepY * stepY > 0) {
                            Game.flags[15] = false;
                        }
                    } else {
                        // Every other case takes a quarter of the gap and leaves flags[15] true.
                        stepX = dx >> 2;
                        stepY = dy >> 2;
                    }
                    Game.vars[1] = viewState[5] + stepX;
                    Game.vars[2] = viewState[6] + stepY;
                }
                // The eased, unclamped camera is saved here and restored after the tile pass.
                // Sprites are then placed by it, while the tile layer uses the clamped view.
                viewState[1] = Game.vars[1];
                viewState[2] = Game.vars[2];
                // Clamped so the 184x168 buffer window stays inside the map. The largest x is
                // width * 8 - 185, so a 40-tile (320 px) map allows x from 0 to 135.
                if (Game.vars[1] > (viewState[11] << 3) - 184 - 1) {
                    Game.vars[1] = (viewState[11] << 3) - 184 - 1;
                }
                if (Game.vars[1] < 0) {
                    Game.vars[1] = 0;
                }
                if (Game.vars[2] > (viewState[12] << 3) - 168 - 1) {
                    Game.vars[2] = (viewState[12] << 3) - 168 - 1;
                }
                if (Game.vars[2] < 0) {
                    Game.vars[2] = 0;
                }
                // How far clamping moved the view. Tile images are drawn shifted and clipped by
                // this amount, so they line up with sprites placed by the unclamped camera.
                viewState[3] = Game.vars[1] - viewState[1];
                viewState[4] = Game.vars[2] - viewState[2];
                canvas.setClip(0, 0, 176, 220);
                canvas.setColor(0);
                canvas.fillRect(0, 0, 176, 220);
                int camX = Game.vars[1];
                int camY = Game.vars[2];
                Graphics target = canvas;
                int scrollX = camX;
                int scrollY = camY;
                Graphics tileGfx = tileBufferGraphics;
                // Where the view's top-left falls inside the wrap-around buffer.
                int offX = scrollX % 184;
                int offY = scrollY % 168;
                // Whole tiles scrolled since the last buffer update, as absolute values. A gap
                // above 8 on either axis, including the huge gap left by Integer.MAX_VALUE after
                // resetState or stage 0, rebuilds the whole buffer.
                int tilesX = (scrollX >> 3) - (viewState[13] >> 3);
                int tilesY = (scrollY >> 3) - (viewState[14] >> 3);
                if (tilesX < 0) {
                    tilesX = -tilesX;
                }
                if (tilesY < 0) {
                    tilesY = -tilesY;
                }
                int spareX = 0;
                int spareY = 0;
                // A full rebuild is done as 23 new columns of 21 tiles each, which is the whole
                // buffer, and skips the row pass.
                if (tilesX > 8 || tilesY > 8) {
                    tilesX = 23;
                    tilesY = 0;
                }
                // Redraw only the tile columns and rows that scrolled into the wrap-around buffer.
                if (tilesX > 0) {
                    // Starts at the buffer tile holding the view's top-left and at the map index
                    // of that tile. The + 2 in the lookups below skips the two size bytes at the
                    // front of the level data.
                    int dstX = offX >> 3 << 3;
                    int dstY = offY & -8;
                    int srcIdx = (scrollY >> 3) * viewState[11] + (scrollX >> 3);
                    // When scrolling right, the new columns are the last tilesX of the 23. The
                    // start therefore moves 176 - (tilesX - 1) * 8 px in the buffer, wrapping at
                    // 184, and 22 - (tilesX - 1) tiles in the map. Example: one new column starts
                    // at buffer offset + 176 and map column + 22. When scrolling left the new
                    // columns come first, so the start stays.
                    if (scrollX > viewState[13]) {
                        dstX += 176 - (tilesX - 1 << 3);
                        if (dstX >= 184) {
                            dstX -= 184;
                        }
                        srcIdx += 22 - (tilesX - 1);
                    }
                    int srcRow = srcIdx;
                    int column = 0;
                    while (column < tilesX) {
                        int srcRowSave = srcRow;
                        int srcPos = srcRow - viewState[11];
                        // Draws 21 tiles down each column, one map row (width bytes) per tile,
                        // wrapping the buffer y at 168.
                        for (int r = 21; r > 0; r--) {
                            srcPos += viewState[11];
                            // The low 7 bits choose the tile. Shifting the strip up 8 px per tile
                            // index under an 8x8 clip shows only that tile. Anchor 20 is TOP |
                            // LEFT.
                            int heightPx = (tileHeights[srcPos + 2] & 127) << 3;
                            tileGfx.setClip(dstX, dstY, 8, 8);
                            tileGfx.drawImage(tileImage, dstX, dstY - heightPx, 20);
                            dstY += 8;
                            if (dstY >= 168) {
                                dstY = 0;
                            }
                        }
                        dstX += 8;
                        if (dstX >= 184) {
                            dstX = 0;
                        }
                        column++;
                        srcRow++;
                    }
                }
                // The row pass works the same way. Scrolling down starts 160 - (tilesY - 1) * 8 px
                // lower, wrapping at 168, and 20 - (tilesY - 1) map rows further down. Each row
                // then draws 23 tiles across, wrapping x at 184.
                if (tilesY > 0) {
                    int dstX = offX >> 3 << 3;
                    int dstY = offY & -8;
                    int srcIdx = (scrollY >> 3) * viewState[11] + (scrollX >> 3);
                    if (scrollY > viewState[14]) {
                        dstY += 160 - (tilesY - 1 << 3);
                        if (dstY >= 168) {
                            dstY -= 168;
                        }
                        srcIdx += (20 - (tilesY - 1)) * viewState[11];
                    }
                    int srcRow = srcIdx;
                    int column = 0;
                    while (column < tilesY) {
                        int srcPos = srcRow;
                        srcPos--;
                        for (int r = 23; r > 0; r--) {
                            srcPos++;
                            int heightPx = (tileHeights[srcPos + 2] & 127) << 3;
                            tileGfx.setClip(dstX, dstY, 8, 8);
                            tileGfx.drawImage(tileImage, dstX, dstY - heightPx, 20);
                            dstX += 8;
                            if (dstX >= 184) {
                                dstX = 0;
                            }
                        }
                        dstY += 8;
                        if (dstY >= 168) {
                            dstY = 0;
                        }
                        column++;
                        srcRow += viewState[11];
                    }
                }
                // The tile layer is clipped to the 176x156 map area, moved by the clamp offsets.
                // Four copies of the buffer, at +0 and +184 across and +0 and +168 down, cover the
                // view wherever offX and offY split it.
                target.setClip(viewState[3], viewState[4], 176, 156);
                target.drawImage(tileBuffer, -offX + viewState[3], -offY + viewState[4], 20);
                target.drawImage(tileBuffer, -offX + viewState[3] + 184, -offY + viewState[4], 20);
                target.drawImage(tileBuffer, -offX + viewState[3], -offY + viewState[4] + 168, 20);
                target.drawImage(tileBuffer, -offX + viewState[3] + 184, -offY + viewState[4] + 168, 20);
                // Records the scroll that the buffer now matches, for the next frame's difference.
                viewState[13] = scrollX;
                viewState[14] = scrollY;
                canvas.setClip(0, 0, 176, 220);
                Game.vars[1] = viewState[1];
                Game.vars[2] = viewState[2];
                // This frame's eased, unclamped camera becomes the starting point for next frame's
                // easing.
                viewState[5] = Game.vars[1];
                viewState[6] = Game.vars[2];
                // In state 39, each effect whose slot 17 is 4 gets a blinking square on its 32 px
                // cell, since x >> 21 << 5 rounds a 16.16 position down to a multiple of 32 px.
                if (Game.m_gameState == 39) {
                    Graphics overlay = canvas;
                    for (int idx = 0; idx < 12; idx++) {
                        int[] sprite;
                        if ((sprite = Game.effects()[idx])[17] == 4 && (viewState[9] >> 4 & 1) == 0) {
                            int sx = (sprite[1] >> 21 << 5) - Game.vars[1];
                            int sy = (sprite[2] >> 21 << 5) - Game.vars[2];
                            sx += 7;
                            sy += 7;
                            overlay.setColor(11806720);
                            overlay.fillRect(sx, sy, 18, 2);
                            overlay.fillRect(sx, sy + 16, 18, 2);
                            overlay.fillRect(sx, sy, 2, 18);
                            overlay.fillRect(sx + 16, sy, 2, 18);
                        }
                    }
                }
                if (Game.m_CurrentLevel == 9) {
                    Graphics overlay = canvas;
                    // With actor 1 in state 38, tileMarks is read as a 5x5 grid centred on the
                    // cell tileMarkOrigin. idx % 5 and idx / 5 give the cell offsets, and - 64
                    // (two cells) centres them. Entries of 1 or 2 are marked.
                    if (Game.m_LevelPlayers[1][18] == 38) {
                        // In state 49, on 4 of every 8 frames ((counter & 15) < 7 with the counter
                        // stepping by 2), the neighbours of each marked cell that Game.canReach
                        // allows for actor 1 are outlined. canReach gets each cell's centre, 16 px
                        // in (1048576 is 16 << 16).
                        if (Game.m_gameState == 49 && (viewState[9] & 15) < 7) {
                            for (int idx = 0; idx < 25; idx++) {
                                if (Game.tileMarks[idx] == 1 || Game.tileMarks[idx] == 2) {
                                    int gx = (Game.tileMarkOrigin[0] << 5) + (idx % 5 << 5) - 64;
                                    int gy = (Game.tileMarkOrigin[1] << 5) + (idx / 5 << 5) - 64;
                                    overlay.setClip(0, 0, 176, 220);
                                    overlay.setColor(11806720);
                                    for (int oy = -1; oy < 2; oy++) {
                                        for (int ox = -1; ox < 2; ox++) {
                                            int tx = gx + (oy << 5);
                                            int ty = gy + (ox << 5);
                                            if (Game.canReach(Game.m_LevelPlayers[1], (tx << 16) + 1048576, (ty << 16) + 1048576) && (oy != 0 || ox != 0)) {
                                                int rx = tx + (7 - Game.vars[1]);
                                                int ry = ty + (7 - Game.vars[2]);
                                                overlay.setClip(0, 0, 176, 220);
                                                overlay.setColor(11806720);
                                                overlay.fillRect(rx, ry, 18, 2);
                                                overlay.fillRect(rx, ry + 16, 18, 2);
                                                overlay.fillRect(rx, ry, 2, 18);
                                                overlay.fillRect(rx + 16, ry, 2, 18);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The marked cells themselves are outlined on every frame in the highlight
                        // colour, over any neighbour squares.
                        for (int idx = 0; idx < 25; idx++) {
                            if (Game.tileMarks[idx] == 1 || Game.tileMarks[idx] == 2) {
                                int gx = (Game.tileMarkOrigin[0] << 5) + (idx % 5 << 5) - 64;
                                int gy = (Game.tileMarkOrigin[1] << 5) + (idx / 5 << 5) - 64;
                                int dx = gx - Game.vars[1];
                                int dy = gy - Game.vars[2];
                                dx += 7;
                                dy += 7;
                                overlay.setClip(0, 0, 176, 220);
                                overlay.setColor(16716049);
                                overlay.fillRect(dx, dy, 18, 2);
                                overlay.fillRect(dx, dy + 16, 18, 2);
                                overlay.fillRect(dx, dy, 2, 18);
                                overlay.fillRect(dx + 16, dy, 2, 18);
                            }
                        }
                    }
                    // When slot 19 of actor 1 is also 41, up to 40 tileMarks entries are read
                    // instead as cell indices col + row * vars[14], where 0 means no entry.
                    if (Game.m_LevelPlayers[1][18] == 38 && Game.m_LevelPlayers[1][19] == 41) {
                        if (Game.m_gameState == 49 && (Game.vars[28] >> 4 & 1) == 0) {
                            for (int idx = 0; idx < 40; idx++) {
                                if (Game.tileMarks[idx] != 0) {
                                    int col = Game.tileMarks[idx] % Game.vars[14];
                                    int row = Game.tileMarks[idx] / Game.vars[14];
                                    int bit = 0;
                                    // Only cells within 32 px of the view are drawn: x from -32 to
                                    // 208 and y from -32 to 252.
                                    if ((col << 5) - Game.vars[1] >= -32 && (col << 5) - Game.vars[1] <= 208 && (row << 5) - Game.vars[2] >= -32 && (row << 5) - Game.vars[2] <= 252) {
                                        for (int oy = -1; oy <= 1; oy++) {
                                            for (int ox = -1; ox <= 1; ox++) {
                                                // tileMarkMasks()[idx] holds one bit per cell of the
                                                // 3x3 block in row order: bit 0 is up-left, bit 4
                                                // the cell itself and bit 8 down-right. Set bits are
                                                // outlined.
                                                if ((Game.tileMarkMasks()[idx] & 1 << bit) != 0) {
                                                    int px = (col << 5) + (ox << 5) - Game.vars[1];
                                                    int py = (row << 5) + (oy << 5) - Game.vars[2];
                                                    px += 7;
                                                    py += 7;
                                                    overlay.setColor(11806720);
                                                    overlay.fillRect(px, py, 18, 2);
                                                    overlay.fillRect(px, py + 16, 18, 2);
                                                    overlay.fillRect(px, py, 2, 18);
                                                    overlay.fillRect(px + 16, py, 2, 18);
                                                }
                                                bit++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The marked cells are then outlined on every frame in the highlight
                        // colour.
                        overlay.setColor(16716049);
                        for (int idx = 0; idx < 40; idx++) {
                            if (Game.tileMarks[idx] != 0) {
                                int col = Game.tileMarks[idx] % Game.vars[14];
                                int row = Game.tileMarks[idx] / Game.vars[14];
                                if ((col << 5) - Game.vars[1] >= -32 && (col << 5) - Game.vars[1] <= 208 && (row << 5) - Game.vars[2] >= -32 && (row << 5) - Game.vars[2] <= 252) {
                                    int dx = (col << 5) - Game.vars[1];
                                    int dy = (row << 5) - Game.vars[2];
                                    dx += 7;
                                    dy += 7;
                                    overlay.setColor(16716049);
                                    overlay.fillRect(dx, dy, 18, 2);
                                    overlay.fillRect(dx, dy + 16, 18, 2);
                                    overlay.fillRect(dx, dy, 2, 18);
                                    overlay.fillRect(dx + 16, dy, 2, 18);
                                }
                            }
                        }
                    }
                }
                // Each prop uses the enemyOffsets row for its slot 14 frame (slot 14 - 1), so slot
                // 14 must be 1 or more.
                for (int idx = 0; idx < Game.vars[3]; idx++) {
                    int[] sprite;
                    computeScreenPos(sprite = Game.props[idx], enemyOffsets[sprite[14] - 1]);
                    queueIfVisible(sprite);
                }
                for (int idx = 0; idx < Game.vars[4]; idx++) {
                    int[] sprite = Game.m_LevelPlayers[idx];
                    // Actor 0 is always queued. Any other actor needs two things. First, it must
                    // not be in the flicker case, where slot 18 is 26, slot 14 is 1, slot 24 is
                    // under 20 and bit 1 of slot 24 is set; that case drops it on alternate pairs
                    // of ticks. Second, it must not be hidden by bit 2048, unless slot 14 is 2 to
                    // 9.
                    if (idx == 0 || (sprite[18] != 26 || sprite[14] != 1 || sprite[24] >= 20 || (sprite[24] >> 1 & 1) == 0) && ((sprite[11] & 2048) == 0 || sprite[14] >= 2 && sprite[14] <= 5 || sprite[14] >= 6 && sprite[14] <= 9)) {
                        computeScreenPos(sprite, null);
                        queueIfVisible(sprite);
                    }
                }
                // On level 9, actor 1 is queued here even while bit 2048 hides it.
                if (Game.m_CurrentLevel == 9 && (Game.m_LevelPlayers[1][11] & 2048) != 0) {
                    computeScreenPos(Game.m_LevelPlayers[1], null);
                    queueIfVisible(Game.m_LevelPlayers[1]);
                }
                for (int idx = 0; idx < Game.vars[5]; idx++) {
                    int[] sprite;
                    // Objects need bit 4 of slot 11. Hidden ones (bit 2048) are still drawn when
                    // slot 14 is 7 and switch 0 is off, or when slot 14 is 15 and switch 1 is off.
                    if (((sprite = Game.objects()[idx])[11] & 4) != 0 && ((sprite[11] & 2048) == 0 || !Game.switchStates()[0] && sprite[14] == 7 || !Game.switchStates()[1] && sprite[14] == 15)) {
                        computeScreenPos(sprite, null);
                        queueIfVisible(sprite);
                    }
                }
                // Only effects whose slot 17 is 2 or 3 go through the queue. Those with slot 17 at
                // 1 are drawn later in state 21.
                for (int idx = 0; idx < 12; idx++) {
                    if ((Game.effects()[idx][11] & 2048) == 0 && (Game.effects()[idx][17] == 3 || Game.effects()[idx][17] == 2)) {
                        int[] sprite;
                        computeScreenPos(sprite = Game.effects()[idx], null);
                        queueIfVisible(sprite);
                    }
                }
                for (int idx = 0; idx < Game.bossPartCount; idx++) {
                    int[] sprite;
                    computeScreenPos(sprite = Game.bossParts()[idx], null);
                    queueIfVisible(sprite);
                }
                // Walls sort by slot 7 minus the camera y instead of their ground point. Slots 4
                // and 5 give their size in tiles.
                for (int idx = 0; idx < Game.vars[6]; idx++) {
                    int[] sprite;
                    int z = (sprite = Game.walls()[idx])[7];
                    computeScreenPos(sprite, null);
                    sprite[10] = z - Game.vars[2];
                    int sx = sprite[8];
                    int sy = sprite[9];
                    int ex = sx + (sprite[4] << 3);
                    int ey = sy + (sprite[5] << 3);
                    // A wall is kept when its x span touches 0 to 176 (an end lies inside, or the
                    // wall spans the whole width) and its y span touches 0 to 220 the same way.
                    if ((sx >= 0 && sx <= 176 || ex >= 0 && ex <= 176 || sx < 0 && ex > 176) && (sy >= 0 && sy <= 220 || ey >= 0 && ey <= 220 || sy < 0 && ey > 220)) {
                        if (sx < 0) {
                            // A left or top edge off screen is pulled in to between -8 and -1
                            // while staying on the same 8 px grid, because (v & 7) - 8 keeps v mod
                            // 8. Example: -13 becomes 3 - 8 = -5.
                            sx = (sx & 7) - 8;
                        }
                        if (ex > 176) {
                            ex = 176;
                        }
                        if (sy < 0) {
                            sy = (sy & 7) - 8;
                        }
                        // 188 is the frame's bottom edge in these coordinates, shifted down by 32
                        // (220 - 32).
                        if (ey > 188) {
                            ey = 188;
                        }
                        // Slots 15 to 18 hold the clipped rectangle into which the wall pass
                        // redraws tiles. Walls are queued directly, without queueIfVisible.
                        sprite[15] = sx;
                        sprite[16] = sy;
                        sprite[17] = ex;
                        sprite[18] = ey;
                        drawQueue[++viewState[0]] = sprite;
                        sprite[11] |= 1;
                    }
                }
                // The cursor sprite's screen position is updated here, but the cursor is not
                // queued or drawn in this pass.
                computeScreenPos(Game.cursorSprite, null);
                int swapped;
                // Bubble sort, ascending by slot 10, repeated until a pass makes no swap. Smaller
                // keys are higher on screen and are drawn first, so lower sprites cover them. Only
                // a strictly greater key swaps, so equal keys keep their queue order.
                do {
                    swapped = 0;
                    for (int i = 0; i < viewState[0]; i++) {
                        if (drawQueue[i][10] > drawQueue[i + 1][10]) {
                            swapped = 1;
                            int[] tmp = drawQueue[i];
                            drawQueue[i] = drawQueue[i + 1];
                            drawQueue[i + 1] = tmp;
                        }
                    }
                } while (swapped != 0);
                // In states 3 and 4 the guard, alt and item markers are drawn over the tile layer
                // before any sprite.
                if (Game.m_gameState == 3 || Game.m_gameState == 4) {
                    canvas.setClip(0, 0, 176, 220);
                    drawGuardMarkers(canvas, 0);
                    drawAltMarkers(canvas, 0);
                    drawItemMarkers(canvas, 0);
                }
                if (Game.m_gameState == 31) {
                    drawTileGrid(canvas, 0);
                }
                // View-cone dots for the nearest actor. Each mask cell of ViewCones.masks() for
                // its slot 30 set and facing quarter gets a dot when Game.canSee reports the cell
                // visible.
                if (Game.vars[29] == 0 && nearestIndex != 0) {
                    int nearest = nearestIndex;
                    Graphics pathGraphics = canvas;
                    canvas.setClip(0, 0, 176, 220);
                    pathGraphics.setColor(16121099);
                    int[] nearestSprite;
                    int base = (nearestSprite = Game.m_LevelPlayers[nearest])[30] << 2;
                    int frame = nearestSprite[20] >> 6;
                    int offX2 = Game.coneOrigins()[base + frame][0] << 2;
                    int offY2 = Game.coneOrigins()[base + frame][1] << 2;
                    for (int row = 0; row < 8; row++) {
                        int rowBase = row << 3;
                        for (int col = 0; col < 8; col++) {
                            if (ViewCones.masks()[base + frame][rowBase + col] == 1) {
                                // px and py are tile coordinates: the actor's 32 px cell (x >> 21,
                                // times 4 tiles), minus the cone origin, plus 4 tiles per mask
                                // cell. canSee gets the cell centre, (px + 2) tiles in 16.16 (<<
                                // 19). Example: px of 12 gives 14 << 19, which is 112 px.
                                int px = (nearestSprite[1] >> 21 << 2) - offX2 + (col << 2);
                                int py = (nearestSprite[2] >> 21 << 2) - offY2 + (row << 2);
                                if (Game.canSee(nearestSprite, nearest, px + 2 << 19, py + 2 << 19)) {
                                    // A 4 px dot placed 16 px in from the cell corner, at the cell
                                    // centre.
                                    pathGraphics.fillArc((px << 3) - Game.vars[1] + 16, (py << 3) - Game.vars[2] + 16, 4, 4, 0, 360);
                                }
                            }
                        }
                    }
                }
                // Walks all 360 slots, since those past viewState[0] are already null. Each entry
                // is nulled and loses bit 0 of slot 11, so the next frame starts from an empty
                // queue.
                for (int q = 0; q < 360; q++) {
                    if (drawQueue[q] != null) {
                        int[] sprite = drawQueue[q];
                        drawQueue[q] = null;
                        sprite[11] &= -2;
                        // Slot 12 selects the draw kind: 0 is a prop, shown with its slot 14 frame
                        // from the prop sheet.
                        if (sprite[12] == 0) {
                            canvas.setClip(0, 0, 176, 220);
                            DDLUtility.DrawMultiBoxFrame(canvas, enemyImages, enemyFrameData, sprite[14] - 1, sprite[8], sprite[9], false);
                        } else if (sprite[12] == 1) {
                            // Actors are drawn by the kind byte actorKinds()[slot 13][0][0], not
                            // by slot 14. The target marker frame also comes from this kind.
                            byte kind = Game.actorKinds()[sprite[13]][0][0];
                            canvas.setClip(0, 0, 176, 220);
                            switch(kind) {
                                case 0:
                                    canvas.setClip(0, 0, 176, 220);
                                    canvas.setColor(66564);
                                    canvas.fillArc(sprite[8] - 7, sprite[9] - 7, 16, 12, 0, 360);
                                    canvas.setClip(0, 0, 176, 220);
                                    // Unless equipment entry 0 or 1 has 1 as its first value, the
                                    // animated frame is drawn. Otherwise the fixed frame
                                    // animTable()[0][144] is drawn 8 px lower.
                                    if (Game.m_Equipment[0][0] != 1 && Game.m_Equipment[1][0] != 1) {
                                        // Animation state 11 is drawn with Game.flipFrames
                                        // cleared, and the flag is set to true again afterwards.
                                        if (sprite[21] == 11) {
                                            Game.flipFrames = false;
                                        }
                                        DDLUtility.DrawMultiBoxFrame(canvas, actorImages[0], actorFrameData[0], computeFrame(sprite, 0), sprite[8] + 1, sprite[9], false);
                                        if (sprite[21] == 11) {
                                            Game.flipFrames = true;
                                        }
                                        if (sprite[21] == 0) {
                                            // State 0 draws a second layer, the frame 49 past the
                                            // body frame.
                                            DDLUtility.DrawMultiBoxFrame(canvas, actorImages[0], actorFrameData[0], computeFrame(sprite, 0) + 49, sprite[8] + 1, sprite[9], false);
                                        }
                                    } else {
                                        DDLUtility.DrawMultiBoxFrame(canvas, actorImages[0], actorFrameData[0], Game.animTable()[0][144], sprite[8] + 1, sprite[9] + 8, false);
                                    }
                                    // Each branch ends with continue, which moves on to the next
                                    // queue entry, so kind 0 never runs into the kind 1 code.
                                    switch(sprite[21]) {
                                        case 3:
                                            if (nearestIndex == sprite[13]) {
                                                DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, kind, sprite[8] + 1, sprite[9], false);
                                            }
                                            continue;
                                        case 8:
                                            {
                                                flashToggle = !flashToggle;
                                                // m_sintab is 16.16, so >> 12 gives 16 times the
                                                // sine. The dot sits 16 px ahead along the facing,
                                                // 20 px up.
                                                int dx = DDLUtility.m_sintab[sprite[20] & 0xFF] >> 12;
                                                int dy = -DDLUtility.m_sintab[(sprite[20] & 0xFF) + 64 & 0xFF] >> 12;
                                                if (flashToggle) {
                                                    canvas.setClip(0, 0, 176, 220);
                                                    canvas.setColor(16776960);
                                                    canvas.fillArc(sprite[8] + dx, sprite[9] - 20 + dy, DDLUtility.getRandom() % 2 + 1, DDLUtility.getRandom() % 2 + 1, 0, 360);
                                                }
                                                continue;
                                            }
                                        case 25:
                                            if ((sprite[11] & 1024) != 0) {
                                                // With flag 1024, state 25 adds frame
                                                // animTable()[0][208] plus the facing rounded to one
                                                // of 8 directions ((facing + 16) & 255 >> 5).
                                                DDLUtility.DrawMultiBoxFrame(canvas, actorImages[0], actorFrameData[0], Game.animTable()[0][208] + ((sprite[20] + 16 & 0xFF) >> 5), sprite[8] + 1, sprite[9], false);
                                            }
                                            continue;
                                        case 28:
                                            {
                                                int frame;
                                                // State 28 with flag 1024 works the same way from
                                                // animTable()[0][232], except that direction 0 draws
                                                // nothing. Directions 1 to 7 therefore use entries +
                                                // 0 to + 6.
                                                if ((sprite[11] & 1024) != 0 && (frame = (sprite[20] + 16 & 0xFF) >> 5) != 0) {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, actorImages[0], actorFrameData[0], Game.animTable()[0][232] + frame - 1, sprite[8] + 1, sprite[9], false);
                                                }
                                                continue;
                                            }
                                        default:
                                            continue;
                                    }
                                case 1:
                                    {
                                        int selfIndex = sprite[13];
                                        int[] self = sprite;
                                        // Directions for the spread slots: slot k uses angle
                                        // dirOrder[k] * 32 of 256. The first four slots take 32,
                                        // 96, 160 and 224, and the rest take 64, 128, 192 and 0.
                                        int[] dirOrder = {1, 3, 5, 7, 2, 4, 6, 0};
                                        int free = 1;
                                        int px = self[1];
                                        int py = self[2];
                                        // Guards sharing a cell are spread around its centre.
                                        if (self[18] != 35 && selfIndex != Game.m_turnId) {
                                            int mask = -16777216;
                                            int bits = 0;
                                            for (int j = 0; j < Game.vars[4]; j++) {
                                                if (j != selfIndex) {
                                                    int ox = Game.m_LevelPlayers[j][1];
                                                    int oy = Game.m_LevelPlayers[j][2];
                                                    if (ox >> 21 == px >> 21 && oy >> 21 == py >> 21) {
                                                        bits |= Game.m_LevelPlayers[j][11];
                                                        free = 0;
                                                    }
                                                }
                                            }
                                            if (free == 0) {
                                                // Bits 24 to 31 of slot 11 (mask) hold the spread
                                                // slot. An actor without one takes the lowest bit
                                                // that no cell-mate holds, and when all eight are
                                                // taken it takes bit 24 as well. The bit stays set
                                                // until the actor is alone in its cell again.
                                                if ((self[11] & mask) == 0) {
                                                    for (int j = 0; j < 8; j++) {
                                                        if ((bits & 16777216 << j) == 0) {
                                                            self[11] |= 16777216 << j;
                                                            break;
                                                        }
                                                        if (j == 7) {
                                                            self[11] |= 16777216;
                                                        }
                                                    }
                                                }
                                                // The cell centre in 16.16 is the 32 px corner plus
                                                // 16 px. The lowest set slot bit picks a point 8 px
                                                // away, since sine << 3 is 8 times the sine in
                                                // 16.16.
                                                int cx = (px >> 21 << 21) + 1048576;
                                                int cy = (py >> 21 << 21) + 1048576;
                                                int flags = self[11];
                                                for (int k = 0; k < 8; k++) {
                                                    if ((flags & 16777216 << k) != 0) {
                                                        cx += DDLUtility.m_sintab[dirOrder[k] << 5] << 3;
                                                        cy += DDLUtility.m_sintab[(dirOrder[k] << 5) + 64 & 0xFF] << 3;
                                                        break;
                                                    }
                                                }
                                                // tempSprite turns that point into screen
                                                // coordinates. Only slots 8 and 9 are copied back,
                                                // so the depth key already used for sorting stays as
                                                // it was.
                                                tempSprite[1] = cx;
                                                tempSprite[2] = cy;
                                                computeScreenPos(tempSprite, null);
                                                self[8] = tempSprite[8];
                                                self[9] = tempSprite[9];
                                            } else {
                                                // An actor alone in its cell drops any spread slot.
                                                self[11] &= ~mask;
                                            }
                                        }
                                        // The shadow is left out for state 11 once its timer in
                                        // slot 22 reaches 4, and for state 14 while that timer is
                                        // 0 or 1.
                                        if ((sprite[21] != 11 || sprite[22] < 4) && (sprite[21] != 14 || sprite[22] > 1)) {
                                            canvas.setClip(0, 0, 176, 220);
                                            canvas.setColor(66564);
                                            canvas.fillArc(sprite[8] - 10, sprite[9] - 7, 20, 15, 0, 360);
                                        }
                                        // States 24, 23 and 11 are drawn with Game.flipFrames
                                        // cleared, and the flag is set back to true afterwards.
                                        if (sprite[21] == 24 || sprite[21] == 23 || sprite[21] == 11) {
                                            Game.flipFrames = false;
                                        }
                                        DDLUtility.DrawMultiBoxFrame(canvas, actorImages[1], actorFrameData[1], computeFrame(sprite, 1), sprite[8] + 1, sprite[9], false);
                                        if (sprite[21] == 24 || sprite[21] == 23 || sprite[21] == 11) {
                                            Game.flipFrames = true;
                                        }
                                        int subtype;
                                        // In state 8 on frame 9, three nested filled rectangles
                                        // are drawn 14 px above the sprite position.
                                        if ((subtype = sprite[21]) == 8 && computeFrame(sprite, 1) == 9) {
                                            canvas.setClip(0, 0, 176, 220);
                                            canvas.setColor(0);
                                            canvas.fillRect(sprite[8] - 4, sprite[9] - 14, 10, 4);
                                            canvas.setColor(1049096);
                                            canvas.fillRect(sprite[8] - 3, sprite[9] - 14, 8, 4);
                                            canvas.setColor(2171924);
                                            canvas.fillRect(sprite[8] - 1, sprite[9] - 14, 4, 4);
                                        }
                                        // States 0, 8 and 3 add an overlay from the same sheet:
                                        // frame 24 plus the facing quarter, or, with flag 512 or
                                        // in state 8, frame 28 plus the facing eighth. Because 16
                                        // is added before >> 6, the quarters turn at 48, 112, 176
                                        // and 240.
                                        if (subtype == 0 || subtype == 8 || subtype == 3) {
                                            int animIdx;
                                            if ((sprite[11] & 512) == 0 && subtype != 8) {
                                                animIdx = 24 + ((sprite[20] + 16 & 0xFF) >> 6);
                                            } else {
                                                animIdx = 28 + ((sprite[20] + 16 & 0xFF) >> 5);
                                            }
                                            DDLUtility.DrawMultiBoxFrame(canvas, actorImages[1], actorFrameData[1], animIdx, sprite[8], sprite[9], false);
                                        }
                                        switch(sprite[21]) {
                                            case 3:
                                            case 24:
                                                // A target marker is drawn for the nearest actor, or
                                                // in mode 13 for the player's selection in
                                                // m_LevelPlayers[0][26].
                                                if (nearestIndex != sprite[13] && (Game.m_gameState != 13 || sprite[13] != Game.m_LevelPlayers[0][26])) {
                                                    break;
                                                }
                                                // Slot 18 value 37 shows frame 36 in place of the
                                                // target marker, and flag 512 shows frame 37 unless
                                                // slot 18 is 29. The same choice runs again after
                                                // this switch for every guard.
                                                if (sprite[18] == 37) {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, actorImages[1], actorFrameData[1], 36, sprite[8], sprite[9], false);
                                                    break;
                                                } else if ((sprite[11] & 512) != 0 && sprite[18] != 29) {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, actorImages[1], actorFrameData[1], 37, sprite[8], sprite[9], false);
                                                    break;
                                                } else {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, kind, sprite[8] + 1, sprite[9], false);
                                                    break;
                                                }
                                            case 8:
                                                {
                                                    flashToggle = !flashToggle;
                                                    int dx = DDLUtility.m_sintab[sprite[20] & 0xFF] >> 12;
                                                    int dy = -DDLUtility.m_sintab[(sprite[20] & 0xFF) + 64 & 0xFF] >> 12;
                                                    if (flashToggle) {
                                                        canvas.setClip(0, 0, 176, 220);
                                                        canvas.setColor(16776960);
                                                        canvas.fillArc(sprite[8] + dx, sprite[9] - 20 + dy, DDLUtility.getRandom() % 2 + 1, DDLUtility.getRandom() % 2 + 1, 0, 360);
                                                    }
                                                    break;
                                                }
                                            case 27:
                                                {
                                                    int[] shard = new int[15];
                                                    // k takes 0, 32, ..., 224, giving eight points round
                                                    // a 10 px circle turned by slot 24, since m_sintab *
                                                    // 10 is 10 px in 16.16. Each shard starts from the
                                                    // actor's position through Game.copySprite.
                                                    for (int k = 0; k < 255; k += 32) {
                                                        Game.copySprite(sprite, shard, 1, 3);
                                                        shard[1] += DDLUtility.m_sintab[k + sprite[24] & 0xFF] * 10;
                                                        shard[2] += DDLUtility.m_sintab[k + 64 + sprite[24] & 0xFF] * 10;
                                                        // A height of 48 px (48 << 16) makes
                                                        // computeScreenPos lift each point 24 px.
                                                        shard[3] = 3145728;
                                                        computeScreenPos(shard, null);
                                                        canvas.setClip(0, 0, 176, 220);
                                                        canvas.setColor(16716066);
                                                        canvas.fillRect(shard[8], shard[9], 2, 2);
                                                    }
                                                    System.gc();
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        if (sprite[18] == 37) {
                                            DDLUtility.DrawMultiBoxFrame(canvas, actorImages[1], actorFrameData[1], 36, sprite[8], sprite[9], false);
                                            break;
                                        } else if ((sprite[11] & 512) != 0 && sprite[18] != 29) {
                                            DDLUtility.DrawMultiBoxFrame(canvas, actorImages[1], actorFrameData[1], 37, sprite[8], sprite[9], false);
                                            break;
                                        } else {
                                            break;
                                        }
                                    }
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    {
                                        // Kinds 2 to 5 draw frame kind - 2 from sheet 2, or the
                                        // frame 4 later when slot 18 is 25. Their target marker
                                        // frame is the kind itself.
                                        int frame = kind - 2;
                                        if (sprite[18] == 25) {
                                            frame += 4;
                                        }
                                        DDLUtility.DrawMultiBoxFrame(canvas, actorImages[2], actorFrameData[2], frame, sprite[8] + 1, sprite[9], false);
                                        if (nearestIndex != sprite[13] && (Game.m_gameState != 13 || sprite[13] != Game.m_LevelPlayers[0][26])) {
                                            break;
                                        }
                                        DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, kind, sprite[8] + 1, sprite[9], false);
                                        break;
                                    }
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    {
                                        // Kinds 6 to 9 use sheet 4: body frame kind - 6 (plus 4
                                        // when slot 18 is 25), overlay frame 8 + (kind - 6) while
                                        // flag 1024 is set, and target frames 2 to 5.
                                        int frame = kind - 6;
                                        int frame2 = 8 + (kind - 6);
                                        if (sprite[18] == 25) {
                                            frame += 4;
                                        }
                                        DDLUtility.DrawMultiBoxFrame(canvas, actorImages[4], actorFrameData[4], frame, sprite[8], sprite[9], false);
                                        if ((sprite[11] & 1024) != 0) {
                                            DDLUtility.DrawMultiBoxFrame(canvas, actorImages[4], actorFrameData[4], frame2, sprite[8], sprite[9], false);
                                        }
                                        if (nearestIndex != sprite[13] && (Game.m_gameState != 13 || sprite[13] != Game.m_LevelPlayers[0][26])) {
                                            break;
                                        }
                                        DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 2 + (kind - 6), sprite[8] + 1, sprite[9], false);
                                        break;
                                    }
                                case 10:
                                    canvas.setClip(0, 0, 176, 220);
                                    canvas.setColor(66564);
                                    canvas.fillArc(sprite[8] - 10, sprite[9] - 7, 20, 15, 0, 360);
                                    // Kind 10 takes its frame from computeFrame with animTable row
                                    // set 2 and draws it from sheet 3, over the same shadow
                                    // ellipse as guards.
                                    DDLUtility.DrawMultiBoxFrame(canvas, actorImages[3], actorFrameData[3], computeFrame(sprite, 2), sprite[8] + 1, sprite[9], false);
                                    switch(sprite[21]) {
                                        case 3:
                                            if (nearestIndex != sprite[13] && (Game.m_gameState != 13 || sprite[13] != Game.m_LevelPlayers[0][26])) {
                                                continue;
                                            }
                                            DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 1, sprite[8] + 1, sprite[9], false);
                                            continue;
                                        case 8:
                                            if ((sprite[11] & 1024) != 0) {
                                                // In state 8 with flag 1024 the overlay frame is
                                                // animTable()[2][152], read unsigned, plus the
                                                // facing quarter (slot 20 >> 6).
                                                DDLUtility.DrawMultiBoxFrame(canvas, actorImages[3], actorFrameData[3], (Game.animTable()[2][152] & 0xFF) + (sprite[20] >> 6), sprite[8] + 1, sprite[9], false);
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                case 11:
                                    {
                                        int dir;
                                        // The facing octant maps to pose 2 to 6, and base (0 to 4)
                                        // offsets each part's frames. Example: facing 200 gives
                                        // octant 6, pose 6 and base 4, so the hull is frame 5 and
                                        // the parts are frames 15, 20 and 10.
                                        int base = (dir = directionSteps[(sprite[20] & 0xFF) >> 5]) - 2;
                                        // Frame 0 is always drawn. While the boss is hidden (bit
                                        // 2048), nothing else is drawn.
                                        DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, 0, sprite[8], sprite[9], false);
                                        if ((sprite[11] & 2048) == 0) {
                                            DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, base + 1, sprite[8], sprite[9], false);
                                            // The body's target marker, frame 6, goes 85 px above
                                            // the boss, with the info panel 10 px to the left of
                                            // the marker. It is drawn in state 13, or while player
                                            // slot 18 is 22.
                                            if ((Game.m_gameState == 13 || Game.m_LevelPlayers[0][18] == 22) && sprite[13] == Game.m_LevelPlayers[0][26]) {
                                                DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 6, sprite[8] - 20, sprite[9] - 85, false);
                                                HudRenderer.drawInfoPanelAt(canvas, false, sprite[8] - 20 - 10, sprite[9] - 85, 0, sprite);
                                            }
                                            // Bit 256 asks for one hit spark. It is cleared as
                                            // soon as the spark is drawn at a random point near
                                            // the body, so each request lasts a single frame.
                                            if ((sprite[11] & 256) != 0) {
                                                sprite[11] &= -257;
                                                canvas.setClip(0, 0, 176, 220);
                                                canvas.setColor(16777215);
                                                canvas.fillRect(sprite[8] - markerOffsets[1][dir << 1] + 10 + DDLUtility.getRandom() % 30, sprite[9] - markerOffsets[1][(dir << 1) + 1] + 10 - DDLUtility.getRandom() % 15, 3, 3);
                                            }
                                            // Each of the three parts draws its intact frame while
                                            // not hidden. Once hidden, it plays a 4-frame loop
                                            // from 21, 41 or 61 plus base * 4, advancing every 8
                                            // frames with the frame counter.
                                            if ((Game.bossPartTable[0][11] & 2048) == 0) {
                                                DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, base + 11, sprite[8], sprite[9], false);
                                                // m_LevelPlayers[0][26] indexes one combined list:
                                                // actors, then objects, then 12 effects, then boss parts.
                                                // Subtracting the earlier counts gives the boss part
                                                // number.
                                                if ((Game.m_gameState == 13 || Game.m_LevelPlayers[0][18] == 22) && Game.bossPartTable[0][13] == Game.m_LevelPlayers[0][26] - (Game.vars[4] + Game.vars[5] + 12)) {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 6, sprite[8] - markerOffsets[2][dir << 1], sprite[9] - markerOffsets[2][(dir << 1) + 1], false);
                                                    HudRenderer.drawInfoPanelAt(canvas, false, sprite[8] - markerOffsets[2][dir << 1] - 10, sprite[9] - markerOffsets[2][(dir << 1) + 1], 0, Game.bossPartTable[0]);
                                                }
                                                if ((Game.bossPartTable[0][11] & 256) != 0) {
                                                    Game.bossPartTable[0][11] &= -257;
                                                    canvas.setClip(0, 0, 176, 220);
                                                    canvas.setColor(16777215);
                                                    // & 7 keeps each jitter between 0 and 7, whatever
                                                    // the sign of the random value. The spark lands up
                                                    // to 7 px right and 18 to 25 px below the part's
                                                    // marker point.
                                                    canvas.fillRect(sprite[8] - markerOffsets[2][dir << 1] + (DDLUtility.getRandom() & 7), sprite[9] - markerOffsets[2][(dir << 1) + 1] + 25 - (DDLUtility.getRandom() & 7), 2, 2);
                                                }
                                            } else {
                                                DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, 21 + (base << 2) + (viewState[9] >> 4) % 4, sprite[8], sprite[9], false);
                                            }
                                            if ((Game.bossPartTable[1][11] & 2048) == 0) {
                                                DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, base + 16, sprite[8], sprite[9], false);
                                                if ((Game.m_gameState == 13 || Game.m_LevelPlayers[0][18] == 22) && Game.bossPartTable[1][13] == Game.m_LevelPlayers[0][26] - (Game.vars[4] + Game.vars[5] + 12)) {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 6, sprite[8] - markerOffsets[1][dir << 1], sprite[9] - markerOffsets[1][(dir << 1) + 1], false);
                                                    HudRenderer.drawInfoPanelAt(canvas, false, sprite[8] - markerOffsets[1][dir << 1] - 10, sprite[9] - markerOffsets[1][(dir << 1) + 1], 0, Game.bossPartTable[1]);
                                                }
                                                if ((Game.bossPartTable[1][11] & 256) != 0) {
                                                    Game.bossPartTable[1][11] &= -257;
                                                    canvas.setClip(0, 0, 176, 220);
                                                    canvas.setColor(16777215);
                                                    canvas.fillRect(sprite[8] - markerOffsets[1][dir << 1] + (DDLUtility.getRandom() & 7), sprite[9] - markerOffsets[1][(dir << 1) + 1] + 25 - (DDLUtility.getRandom() & 7), 2, 2);
                                                }
                                            } else {
                                                DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, 41 + (base << 2) + (viewState[9] >> 4) % 4, sprite[8], sprite[9], false);
                                            }
                                            if ((Game.bossPartTable[2][11] & 2048) == 0) {
                                                DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, base + 6, sprite[8], sprite[9], false);
                                                if ((Game.m_gameState == 13 || Game.m_LevelPlayers[0][18] == 22) && Game.bossPartTable[2][13] == Game.m_LevelPlayers[0][26] - (Game.vars[4] + Game.vars[5] + 12)) {
                                                    DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 6, sprite[8] - markerOffsets[0][dir << 1], sprite[9] - markerOffsets[0][(dir << 1) + 1], false);
                                                    HudRenderer.drawInfoPanelAt(canvas, false, sprite[8] - markerOffsets[0][dir << 1] - 10, sprite[9] - markerOffsets[0][(dir << 1) + 1], 0, Game.bossPartTable[2]);
                                                }
                                                if ((Game.bossPartTable[2][11] & 256) != 0) {
                                                    Game.bossPartTable[2][11] &= -257;
                                                    canvas.setClip(0, 0, 176, 220);
                                                    canvas.setColor(16777215);
                                                    canvas.fillRect(sprite[8] - markerOffsets[0][dir << 1] + (DDLUtility.getRandom() & 7), sprite[9] - markerOffsets[0][(dir << 1) + 1] + 25 - (DDLUtility.getRandom() & 7), 2, 2);
                                                }
                                            } else {
                                                DDLUtility.DrawMultiBoxFrame(canvas, bossImages, bossFrameData, 61 + (base << 2) + (viewState[9] >> 4) % 4, sprite[8], sprite[9], false);
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else if (sprite[12] == 2) {
                            // Objects are drawn by slot 14 subtype.
                            canvas.setClip(0, 0, 176, 220);
                            switch(sprite[14]) {
                                case 1:
                                    DDLUtility.DrawMultiBoxFrame(canvas, eolImages, eolFrameData, 0, sprite[8] + 3, sprite[9] + 4, false);
                                    if (Game.m_turnId == 0 && Game.m_gameState != 30 && Game.m_gameState != 29) {
                                        // On the player's turn, outside states 29 and 30, the
                                        // markers near this object are redrawn in mode 1, clipped
                                        // to a 32x32 box around it, so they show over its sprite.
                                        canvas.setClip(sprite[8] + 3 - 16, sprite[9] + 4 - 16, 32, 32);
                                        drawGuardMarkers(canvas, 1);
                                        drawAltMarkers(canvas, 1);
                                        drawItemMarkers(canvas, 1);
                                    }
                                    if (Game.m_gameState == 31) {
                                        drawTileGrid(canvas, 0);
                                    }
                                    break;
                                case 2:
                                    // Slot 4 runs a blink cycle: it gains 12 each frame, the
                                    // sprite shows at values strictly between 36 and 72, and past
                                    // 72 the value resets. Starting from 0 the values are 12, 24,
                                    // 36, 48, 60, 72 and 84 (then 0), so 2 of every 7 frames show
                                    // it.
                                    sprite[4] += 12;
                                    if (sprite[4] > 36 && sprite[4] < 72) {
                                        DDLUtility.DrawMultiBoxFrame(canvas, pickupImages, pickupFrameData, 0, sprite[8] + 1, sprite[9], false);
                                        break;
                                    } else if (sprite[4] > 72 && sprite[4] > 72) {
                                        sprite[4] = 0;
                                        break;
                                    } else {
                                        break;
                                    }
                                case 3:
                                case 5:
                                case 6:
                                    DDLUtility.DrawMultiBoxFrame(canvas, keyCardImages, keyCardFrameData, 0, sprite[8] + 1, sprite[9], false);
                                    break;
                                case 7:
                                    // While switch 0 is off, slot 4 gains 10 per frame, the box
                                    // shows above 50, and the value resets after passing 100. That
                                    // gives values 10 to 110, with the box visible on 6 of every
                                    // 11 frames.
                                    if (!Game.switchStates()[0]) {
                                        sprite[4] += 10;
                                        if (sprite[4] > 50) {
                                            DDLUtility.DrawMultiBoxFrame(canvas, powerBoxImages, powerBoxFrameData, 0, sprite[8] - 1, sprite[9] - 40, false);
                                        }
                                        if (sprite[4] > 100) {
                                            sprite[4] = 0;
                                        }
                                    }
                                    break;
                                case 13:
                                case 14:
                                    // The phase is the frame counter plus the tile column (x >>
                                    // 19), so neighbouring tiles animate out of step. phase * 7 /
                                    // 100 picks frame 0 to 6, drawn 16 px left and up.
                                    sprite[4] = (viewState[9] + (sprite[1] >> 19)) % 100;
                                    DDLUtility.DrawMultiBoxFrame(canvas, electricImages, electricFrameData, sprite[4] * 7 / 100, sprite[8] + 1 - 16, sprite[9] - 16, false);
                                    sprite[4] += 2;
                                    if (sprite[4] > 100) {
                                        sprite[4] = 0;
                                    }
                                    break;
                                case 15:
                                    // Same blink as subtype 7, driven by switch 1, with frame 1
                                    // drawn 17 px left.
                                    if (!Game.switchStates()[1]) {
                                        sprite[4] += 10;
                                        if (sprite[4] > 50) {
                                            DDLUtility.DrawMultiBoxFrame(canvas, powerBoxImages, powerBoxFrameData, 1, sprite[8] - 17, sprite[9] - 40, false);
                                        }
                                        if (sprite[4] > 100) {
                                            sprite[4] = 0;
                                        }
                                    }
                                    break;
                                case 30:
                                    DDLUtility.DrawMultiBoxFrame(canvas, barrelImages, barrelFrameData, 0, sprite[8] + 1, sprite[9], false);
                                    // A barrel is selected when m_LevelPlayers[0][26] minus the
                                    // actor count equals its slot 13 object index.
                                    if (Game.m_gameState == 13 && sprite[13] == Game.m_LevelPlayers[0][26] - Game.vars[4]) {
                                        DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 0, sprite[8] + 1, sprite[9], false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (sprite[12] == 5) {
                            int left = sprite[15];
                            int top = sprite[16];
                            int right = sprite[17];
                            int bottom = sprite[18];
                            // Walls redraw the tile layer inside their rectangle, covering every
                            // sprite drawn earlier at that spot. Overlays that the redraw erased
                            // are then drawn again inside the same clip.
                            canvas.setClip(left, top, right - left, bottom - top);
                            int camX2 = Game.vars[1];
                            int camY2 = Game.vars[2];
                            Graphics overlay = canvas;
                            // The same clamp as the main tile pass, computed again from the
                            // unclamped camera, so the buffer lands exactly where it was drawn
                            // before.
                            int clampX = camX2;
                            int clampY = camY2;
                            if (clampX > (viewState[11] << 3) - 184 - 1) {
                                clampX = (viewState[11] << 3) - 184 - 1;
                            }
                            if (clampX < 0) {
                                clampX = 0;
                            }
                            if (clampY > (viewState[12] << 3) - 168 - 1) {
                                clampY = (viewState[12] << 3) - 168 - 1;
                            }
                            if (clampY < 0) {
                                clampY = 0;
                            }
                            int wrapX = clampX % 184;
                            int wrapY = clampY % 168;
                            overlay.drawImage(tileBuffer, -wrapX + viewState[3], -wrapY + viewState[4], 20);
                            overlay.drawImage(tileBuffer, -wrapX + viewState[3] + 184, -wrapY + viewState[4], 20);
                            overlay.drawImage(tileBuffer, -wrapX + viewState[3], -wrapY + viewState[4] + 168, 20);
                            overlay.drawImage(tileBuffer, -wrapX + viewState[3] + 184, -wrapY + viewState[4] + 168, 20);
                            if (Game.m_gameState == 3 || Game.m_gameState == 4) {
                                int cellX = Game.guardGridInfo()[1] - (Game.guardGridInfo()[3] << 2);
                                int cellY = Game.guardGridInfo()[2] - (Game.guardGridInfo()[4] << 2);
                                // Markers are redrawn only when the guard grid's square, info[0]
                                // cells of 32 px, meets the wall rectangle.
                                if (DDLUtility.intersectRects((cellX << 3) - Game.vars[1], (cellY << 3) - Game.vars[2], Game.guardGridInfo()[0] << 5, Game.guardGridInfo()[0] << 5, left, top, right - left, bottom - top)) {
                                    canvas.setClip(left, top, right - left, bottom - top);
                                    drawGuardMarkers(canvas, 1);
                                    drawAltMarkers(canvas, 1);
                                    drawItemMarkers(canvas, 1);
                                }
                            }
                            canvas.setClip(left, top, right - left, bottom - top);
                            Graphics markers = canvas;
                            int clipX2 = canvas.getClipX();
                            int clipY2 = markers.getClipY();
                            int clipWidth2 = markers.getClipWidth();
                            int clipHeight2 = markers.getClipHeight();
                            for (int idx = 0; idx < Game.vars[4]; idx++) {
                                int[] other;
                                // Each actor that is not hidden and whose slot 14 lies outside 2
                                // to 9 gets a square on its 32 px cell, with actor 0 in its own
                                // colour. An arrow shows its facing quarter: 0 up, 1 right, 2
                                // down, 3 left.
                                if (((other = Game.m_LevelPlayers[idx])[11] & 2048) == 0 && other[14] != 4 && other[14] != 5 && other[14] != 2 && other[14] != 3 && other[14] != 8 && other[14] != 9 && other[14] != 6 && other[14] != 7) {
                                    int color = 11806720;
                                    if (idx == 0) {
                                        color = 65280;
                                    }
                                    int sx = (other[1] >> 21 << 5) - Game.vars[1];
                                    int sy = (other[2] >> 21 << 5) - Game.vars[2];
                                    sx += 7;
                                    sy += 7;
                                    if (sx > -18 && sx <= 194 && sy > -18 && sx <= 238 && DDLUtility.intersectRects(sx, sy, 18, 18, clipX2, clipY2, clipWidth2, clipHeight2)) {
                                        markers.setColor(color);
                                        markers.setStrokeStyle(1);
                                        markers.drawRect(sx, sy, 17, 17);
                                        markers.setStrokeStyle(0);
                                        int dir = other[20] >> 6;
                                        markers.setColor(color);
                                        // The arrow starts at the cell centre (sx - 7 + 16), is 14
                                        // px long and ends in a 3 px head.
                                        int cx = sx - 7 + 16;
                                        int cy = sy - 7 + 16;
                                        switch(dir) {
                                            case 0:
                                                markers.fillArc(cx - 2, cy - 2, 4, 4, 0, 360);
                                                markers.drawLine(cx, cy, cx, cy - 14);
                                                markers.fillTriangle(cx - 2, cy - 11, cx, cy - 14, cx + 2, cy - 11);
                                                break;
                                            case 1:
                                                markers.fillArc(cx - 2, cy - 2, 4, 4, 0, 360);
                                                markers.drawLine(cx, cy, cx + 14, cy);
                                                markers.fillTriangle(cx + 11, cy - 2, cx + 14, cy, cx + 11, cy + 2);
                                                break;
                                            case 2:
                                                markers.fillArc(cx - 2, cy - 2, 4, 4, 0, 360);
                                                markers.drawLine(cx, cy, cx, cy + 14);
                                                markers.fillTriangle(cx - 2, cy + 11, cx, cy + 14, cx + 2, cy + 11);
                                                break;
                                            case 3:
                                                markers.fillArc(cx - 2, cy - 2, 4, 4, 0, 360);
                                                markers.drawLine(cx, cy, cx - 14, cy);
                                                markers.fillTriangle(cx - 11, cy - 2, cx - 14, cy, cx - 11, cy + 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            if (Game.m_gameState == 31) {
                                drawTileGrid(canvas, 1);
                            }
                            // The wall clip is saved and set again before each dot, so cone dots
                            // are restored only inside this wall's rectangle.
                            if (Game.vars[29] == 0 && nearestIndex != 0) {
                                int nearest2 = nearestIndex;
                                Graphics pathGraphics = canvas;
                                int pathClipX = canvas.getClipX();
                                int pathClipY = pathGraphics.getClipY();
                                int pathClipW = pathGraphics.getClipWidth();
                                int pathClipH = pathGraphics.getClipHeight();
                                pathGraphics.setClip(0, 0, 176, 220);
                                pathGraphics.setColor(16121099);
                                int[] nearestSprite;
                                int base = (nearestSprite = Game.m_LevelPlayers[nearest2])[30] << 2;
                                int frame = nearestSprite[20] >> 6;
                                int offX2 = Game.coneOrigins()[base + frame][0] << 2;
                                int offY2 = Game.coneOrigins()[base + frame][1] << 2;
                                for (int row = 0; row < 8; row++) {
                                    int rowBase = row << 3;
                                    for (int col = 0; col < 8; col++) {
                                        if (ViewCones.masks()[base + frame][rowBase + col] == 1) {
                                            int px = (nearestSprite[1] >> 21 << 2) - offX2 + (col << 2);
                                            int py = (nearestSprite[2] >> 21 << 2) - offY2 + (row << 2);
                                            if (Game.canSee(nearestSprite, nearest2, px + 2 << 19, py + 2 << 19)) {
                                                int sx = (px << 3) - Game.vars[1];
                                                int sy = (py << 3) - Game.vars[2];
                                                pathGraphics.setClip(pathClipX, pathClipY, pathClipW, pathClipH);
                                                pathGraphics.fillArc(sx + 16, sy + 16, 4, 4, 0, 360);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (sprite[12] == 4) {
                            // Projectiles are drawn by slot 14.
                            canvas.setClip(0, 0, 176, 220);
                            switch(sprite[14]) {
                                case 0:
                                    blinkToggle = !blinkToggle;
                                    canvas.setClip(0, 0, 176, 220);
                                    canvas.setColor(8161428);
                                    canvas.fillRect(sprite[8], sprite[9], 5, 2);
                                    if (blinkToggle) {
                                        canvas.setColor(16711680);
                                    } else {
                                        canvas.setColor(8912896);
                                    }
                                    canvas.fillRect(sprite[8] + 2, sprite[9], 1, 1);
                                    break;
                                case 1:
                                case 9:
                                    canvas.setClip(0, 0, 176, 220);
                                    canvas.setColor(39168);
                                    canvas.fillArc(sprite[8], sprite[9], 3, 3, 0, 360);
                                    // With slot 17 at 3 a trail is drawn. Sixteen points sit at
                                    // path positions from slot 4 - 160 up to slot 4 in steps of
                                    // 10, placed on path slot 6 by Game.placeOnPath. Positions
                                    // outside 0 to 255 are skipped.
                                    if (sprite[17] == 3) {
                                        for (int t = sprite[4] - 160; t < sprite[4]; t += 10) {
                                            if (t >= 0 && t < 256) {
                                                tempSprite[4] = t;
                                                Game.placeOnPath(tempSprite, Game.pathX[sprite[6]], Game.pathY[sprite[6]], Game.pathStep[sprite[6]]);
                                                computeScreenPos(tempSprite, null);
                                                // The age (slot 4 - t) / 10 runs from 1 for the
                                                // newest point to 16 for the oldest. Ages 1 to 7
                                                // give circles of size 2, and 8 to 16 give size 3.
                                                byte radius = (new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3})[(sprite[4] - t) / 10];
                                                canvas.setClip(0, 0, 176, 220);
                                                canvas.setColor(11184810);
                                                canvas.drawArc(tempSprite[8], tempSprite[9], radius, radius, 0, 360);
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    canvas.setClip(0, 0, 176, 220);
                                    canvas.setColor(0);
                                    // slot 3 >> 16 >> 1 puts back the half height that
                                    // computeScreenPos took off, so this black square marks the
                                    // ground point.
                                    canvas.fillRect(sprite[8], sprite[9] + (sprite[3] >> 16 >> 1), 3, 3);
                                    // Frames come in pairs. The octant of slot 18 is turned by 4
                                    // (half a turn) and doubled, and 1 is added once slot 4 passes
                                    // 40. Example: slot 18 of 0 gives octant 0, then 4, so frame 8
                                    // or 9.
                                    DDLUtility.DrawMultiBoxFrame(canvas, missileImages, missileFrameData, ((4 + ((sprite[18] + 16 & 0xFF) >> 5) & 7) << 1) + (sprite[4] > 40 ? 1 : 0), sprite[8], sprite[9], false);
                                    if (sprite[17] == 3) {
                                        for (int t = sprite[4] - 160; t < sprite[4]; t += 10) {
                                            if (t >= 0 && t < 256) {
                                                tempSprite[4] = t;
                                                Game.placeOnPath(tempSprite, Game.pathX[sprite[6]], Game.pathY[sprite[6]], Game.pathStep[sprite[6]]);
                                                computeScreenPos(tempSprite, null);
                                                byte radius = (new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3})[(sprite[4] - t) / 10];
                                                canvas.setClip(0, 0, 176, 220);
                                                canvas.setColor(11184810);
                                                canvas.drawArc(tempSprite[8], tempSprite[9], radius, radius, 0, 360);
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A projectile is selected when m_LevelPlayers[0][26], minus the actor
                            // count and the object count, equals its slot 13 effect index.
                            if (Game.m_gameState == 13 && sprite[13] == Game.m_LevelPlayers[0][26] - (Game.vars[4] + Game.vars[5])) {
                                DDLUtility.DrawMultiBoxFrame(canvas, targetImages, targetFrameData, 0, sprite[8] + 1, sprite[9], false);
                            }
                        } else if (sprite[12] == 6) {
                            canvas.setClip(0, 0, 176, 220);
                            // Doors with bit 23 of slot 11 set (8388608) draw through a 32x32
                            // window above their position.
                            if ((sprite[11] & 8388608) != 0) {
                                // slot 4 / 100 of 31 px: the door frame slides left up to 31 px.
                                // Example: 50 gives 15 px.
                                int offset = sprite[4] * 31 / 100;
                                canvas.setClip(sprite[8] + 4 - 16, sprite[9] - 32, 32, 32);
                                DDLUtility.DrawMultiBoxFrame(canvas, doorImages, doorFrameData, 0, sprite[8] - 16 - offset, sprite[9] - 32, true);
                                if ((sprite[11] & 2) != 0) {
                                    int sensorIdx = sprite[6];
                                    // Slot 6 scaled by 3 / 100 picks sensor frame 0, 1 or 2 for
                                    // values 0 to 99.
                                    DDLUtility.DrawMultiBoxFrame(canvas, sensorImages, sensorFrameData, sensorIdx * 3 / 100, sprite[8] + 6 - 16, sprite[9] - 32, false);
                                }
                            }
                        }
                    }
                }
            }
            // State 21 draws explosions (effects whose slot 17 is 1 and subtype is not 9) with the
            // frame in slot 16. This runs even when the scene pass was skipped.
            if (Game.m_gameState == 21) {
                canvas.setClip(0, 0, 176, 220);
                for (int idx = 0; idx < 12; idx++) {
                    if ((Game.effects()[idx][11] & 2048) == 0 && Game.effects()[idx][17] == 1) {
                        computeScreenPos(Game.effects()[idx], null);
                        if (Game.effects()[idx][14] != 9) {
                            DDLUtility.DrawMultiBoxFrame(canvas, explosionImages, explosionFrameData, Game.effects()[idx][16], Game.effects()[idx][8], Game.effects()[idx][9], false);
                        }
                    }
                }
                Graphics overlay = canvas;
                // The 180 particles form 12 groups of 15, and group idx / 15 belongs to effect idx
                // / 15. They are walked from 179 down to 0.
                for (int idx = 179; idx >= 0; idx--) {
                    if ((Game.particles()[idx][11] & 2048) == 0) {
                        computeScreenPos(Game.particles()[idx], null);
                        if (Game.effects()[idx / 15][14] == 9) {
                            if (idx % 15 == 0) {
                                // Only the first particle of a subtype 9 group floods the frame,
                                // in a grey whose channels are vars[28] * 255 / 40. Example: 40
                                // gives 255, and 20 gives 127.
                                int shade = Game.vars[28] * 255 / 40;
                                overlay.setColor(shade << 16 | shade << 8 | shade);
                                overlay.fillRect(0, 0, 176, 220);
                            }
                        } else {
                            overlay.setColor(0);
                            // A black pixel at ground level (the half height added back) serves as
                            // the shadow, then the particle pixel is drawn in its slot 15 colour.
                            overlay.fillRect(Game.particles()[idx][8], Game.particles()[idx][9] + (Game.particles()[idx][3] >> 16 >> 1), 1, 1);
                            overlay.setColor(Game.particles()[idx][15]);
                            overlay.fillRect(Game.particles()[idx][8], Game.particles()[idx][9], 1, 1);
                        }
                    }
                }
            }
            // On level 9 with a positive laserTarget()[4], a line runs from the boss position,
            // offset by pathOffsets[1] for its pose, to the laser target. Both screen positions
            // are computed again here because this also runs when the scene pass was skipped.
            if (Game.m_CurrentLevel == 9 && Game.laserTarget()[4] > 0) {
                computeScreenPos(Game.m_LevelPlayers[1], null);
                computeScreenPos(Game.laserTarget(), null);
                int pose = directionSteps[(Game.m_LevelPlayers[1][20] & 0xFF) >> 5];
                canvas.setClip(0, 0, 176, 220);
                canvas.setColor(16711680);
                canvas.drawLine(Game.m_LevelPlayers[1][8] - pathOffsets[1][pose << 1], Game.m_LevelPlayers[1][9] - pathOffsets[1][(pose << 1) + 1], Game.laserTarget()[8], Game.laserTarget()[9]);
            }
            // Back to real screen coordinates, where the 32 px bands above and below the map area
            // are blanked.
            canvas.translate(0, -32);
            canvas.setClip(0, 0, 176, 220);
            canvas.setColor(0);
            canvas.fillRect(0, 188, 176, 32);
            canvas.fillRect(0, 0, 176, 32);
            // Shown for the current-turn actor while its slot 0 is 1 or 7. vars[21] is incremented
            // each time that test passes, and the post-increment check shows the box for old
            // values 2 to 14, which is 13 frames. The text is menu string 47 with vars[10], boxed
            // 50 px above the actor.
            if ((Game.m_LevelPlayers[Game.m_turnId][0] == 1 || Game.m_LevelPlayers[Game.m_turnId][0] == 7) && Game.vars[21]++ < 15 && Game.vars[21] > 2) {
                int x = Game.m_LevelPlayers[Game.m_turnId][8];
                int y = Game.m_LevelPlayers[Game.m_turnId][9] - 50;
                int len = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 47, Game.vars[10]);
                int width = XMLMenuSystem.TextWidth(0, XMLMenuSystem.m_tempChars, 0, len);
                canvas.setClip(0, 32, 176, 156);
                canvas.setColor(16777215);
                canvas.fillRect(x - (width >> 1) - 4, y - 13, width + 8, 26);
                canvas.setColor(0);
                canvas.fillRect(x - (width >> 1) - 3, y - 12, width + 6, 24);
                XMLMenuSystem.DrawMenuText(x, y, 0, XMLMenuSystem.m_tempChars, 0, len, 0, 255, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.flags[14]) {
                // The message stays up until vars[22] passes 15, which is 16 frames from 0, and
                // then flags[14] is cleared. The frame that clears it still draws the message.
                if (++Game.vars[22] > 15) {
                    Game.flags[14] = false;
                }
                int x = Game.m_LevelPlayers[0][8] + 10;
                int y = Game.m_LevelPlayers[0][9] - 30;
                int len = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 48, Game.vars[9]);
                int width = XMLMenuSystem.TextWidth(0, XMLMenuSystem.m_tempChars, 0, len);
                canvas.setClip(0, 0, 176, 220);
                canvas.setColor(0);
                canvas.fillRect(x - (width >> 1) - 3, y - 12, width + 6, 24);
                canvas.setColor(255, 255, 255);
                canvas.drawRect(x - (width >> 1) - 3, y - 12, width + 6, 24);
                XMLMenuSystem.DrawMenuText(x, y, 0, XMLMenuSystem.m_tempChars, 0, len, 0, 255, Graphics.HCENTER | Graphics.VCENTER);
            }
            // On the player's turn in these action states, or in states 46 and 50, state 30 with
            // vars[28] at -20 or less, or master state 9, and only with vars[29] non-zero, the
            // frame gets the menu system instead of soft keys.
            if ((Game.m_turnId == 0 && (Game.m_gameState == 1 || Game.m_gameState == 26 || Game.m_gameState == 36 || Game.m_gameState == 37 || Game.m_gameState == 25 || Game.m_gameState == 45 || Game.m_gameState == 6 || Game.m_gameState == 28 && Game.m_subTurnId != 0 || Game.m_gameState == 27 || Game.m_gameState == 22 || Game.m_gameState == 24 || Game.m_gameState == 42 || Game.m_gameState == 38 || Game.m_gameState == 40 || Game.m_gameState == 43 || Game.m_gameState == 23) || Game.m_gameState == 46 || Game.m_gameState == 50 || Game.m_gameState == 30 && Game.vars[28] <= -20 || Game.m_masterState == 9) && Game.vars[29] != 0) {
                // In that branch the HUD is drawn only while a refresh is pending.
                if (XMLMenuSystem.m_menuRefreshCount != 0 || Game.vars[30] > 0) {
                    HudRenderer.drawHud(canvas);
                }
                // State 40 blanks the whole frame before it is shown.
                if (Game.m_gameState == 40) {
                    canvas.setClip(0, 0, 176, 220);
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, 176, 220);
                }
                // The frame is copied to the screen first, so the menu draws on top of it there.
                canvas = show(graphics);
                XMLMenuSystem.draw(canvas);
            } else {
                HudRenderer.drawHud(canvas);
                // Default soft-key labels are menu string ids 0 and 2. The later checks override
                // them in order: first by game state, then on another actor's turn by vars[50],
                // and last of all in vars[29] mode 0 by targetMode.
                XMLMenuSystem.m_softKeyText[0] = 0;
                XMLMenuSystem.m_softKeyText[1] = 2;
                if (Game.m_gameState == 3 && Game.vars[15] >= 0 || Game.m_gameState == 5) {
                    XMLMenuSystem.m_softKeyText[0] = 4;
                    XMLMenuSystem.m_softKeyText[1] = 9;
                } else if (Game.m_gameState == 4) {
                    XMLMenuSystem.m_softKeyText[1] = 2;
                } else if (Game.m_gameState == 24) {
                    XMLMenuSystem.m_softKeyText[0] = 23;
                } else if (Game.m_gameState == 44) {
                    XMLMenuSystem.m_softKeyText[0] = 28;
                } else if (Game.m_gameState == 13 || Game.m_gameState == 31) {
                    XMLMenuSystem.m_softKeyText[0] = 42;
                    XMLMenuSystem.m_softKeyText[1] = 5;
                } else if (Game.m_gameState == 29) {
                    XMLMenuSystem.m_softKeyText[0] = 28;
                }
                if (Game.m_turnId != 0 && Game.m_gameState != 29 && Game.m_gameState != 30) {
                    if (Game.vars[50] == 0) {
                        XMLMenuSystem.m_softKeyText[0] = 52;
                    } else if (Game.vars[50] == 1) {
                        XMLMenuSystem.m_softKeyText[0] = 53;
                    } else if (Game.vars[50] == 2) {
                        XMLMenuSystem.m_softKeyText[0] = 54;
                    }
                }
                if (Game.vars[29] == 0) {
                    if (Game.targetMode) {
                        XMLMenuSystem.m_softKeyText[0] = 4;
                        XMLMenuSystem.m_softKeyText[1] = 32;
                    } else {
                        XMLMenuSystem.m_softKeyText[0] = 5;
                        XMLMenuSystem.m_softKeyText[1] = 2;
                    }
                }
                canvas.setClip(0, 0, 176, 220);
                canvas.setColor(0);
                // Clears a 13 px strip along the bottom for the soft-key labels.
                canvas.fillRect(0, 207, 176, 13);
                canvas = show(graphics);
                XMLMenuSystem.drawSoftKeys(canvas, 0, 0, 255, 4);
            }
            // Menu string 65 is drawn bottom-centred in states 1, 3 and 5. It is left out when
            // menu 18 is current, or when menu system 3 is on menu 0.
            if (Game.vars[29] != 0 && (Game.m_gameState == 1 || Game.m_gameState == 3 || Game.m_gameState == 5) && XMLMenuSystem.m_CurrMenu != 18 && (XMLMenuSystem.m_menuSystemID != 3 || XMLMenuSystem.m_CurrMenu != 0)) {
                int len = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 65, 0);
                XMLMenuSystem.DrawMenuText(88, 218, 0, XMLMenuSystem.m_tempChars, 0, len, 4, 255, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // State 23 shows menu string 26 centred at y 180 on a black box 24 px high.
            if (Game.m_gameState == 23) {
                int len = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 26, 0);
                int width = XMLMenuSystem.TextWidth(0, XMLMenuSystem.m_tempChars, 0, len);
                canvas.setClip(0, 0, 176, 220);
                canvas.setColor(0);
                canvas.fillRect(88 - (width >> 1) - 3, 168, width + 6, 24);
                XMLMenuSystem.DrawMenuText(88, 180, 0, XMLMenuSystem.m_tempChars, 0, len, 0, 255, Graphics.HCENTER | Graphics.VCENTER);
            }
            // A positive vars[30] keeps XMLMenuSystem.m_menuRefreshCount set and the HUD drawn. It counts down once per
            // frame.
            Game.vars[30]--;
        } catch (Exception e) {
        }
    }

    // Copies the frame to the top-left of the screen; from here on, text and menus draw there.
    private static Graphics show(Graphics screen) {
        // Drawing frameImage at 0, 0 with the full clip covers the 176x220 area, and everything
        // drawn after this goes to the screen.
        screen.setClip(0, 0, 176, 220);
        screen.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        return XMLMenuSystem.m_menuGraphics = screen;
    }

    /**
     * Drops the draw queue, the tile map and buffer, and most sprite sheets. renderFrame needs
     * loadLevelAssets stages 0 to 3 again before it can draw. targetImages, bossImages,
     * electricImages, powerBoxImages, pickupImages and tempSprite keep their references.
     */
    static void releaseImages() {
        drawQueue = null;
        int i;
        drawQueue = null;
        eolImages = null;
        eolFrameData = null;
        keyCardImages = null;
        keyCardFrameData = null;
        explosionImages = null;
        explosionFrameData = null;
        sensorImages = null;
        sensorFrameData = null;
        barrelImages = null;
        barrelFrameData = null;
        doorImages = null;
        doorFrameData = null;
        missileImages = null;
        missileFrameData = null;
        // new Image[5][2] in stage 2 creates all five rows, so each row exists whenever
        // actorImages does.
        if (actorImages != null) {
            for (i = 0; i < 5; i++) {
                actorImages[i][0] = null;
                actorImages[i][1] = null;
                actorFrameData[i] = null;
            }
        }
        actorImages = null;
        actorFrameData = null;
        enemyOffsets = null;
        if (enemyImages != null) {
            enemyImages[0] = null;
        }
        enemyImages = null;
        enemyFrameData = null;
        tileImage = null;
        tileHeights = null;
        tileBufferGraphics = null;
        tileBuffer = null;
    }

    /**
     * Loads one stage of level assets: 0 for tiles, 1 for prop sprites, 2 for actor and object
     * sprites, 3 for the queue and shared sprites. Any exception sets Game.m_loadError to 1.
     */
    static void loadLevelAssets(int stage) {
        try {
            switch(stage) {
                case 0:
                    {
                        // Stage 0: the level's tile strip is drawn into a new mutable image of the
                        // same size, and that copy becomes tileImage.
                        Image source = Image.createImage(Game.tileImagePaths()[Game.m_CurrentLevel]);
                        byte[] levelData = Game.levelData();
                        Image srcCopy = source;
                        Image buffered;
                        Graphics bufferGfx;
                        (bufferGfx = (buffered = Image.createImage(source.getWidth(), srcCopy.getHeight())).getGraphics()).setClip(0, 0, srcCopy.getWidth(), srcCopy.getHeight());
                        bufferGfx.drawImage(srcCopy, 0, 0, 20);
                        System.gc();
                        tileImage = buffered;
                        tileHeights = levelData;
                        // The size bytes are read signed, so a width or height above 127 would
                        // come out negative.
                        viewState[11] = levelData[0];
                        viewState[12] = levelData[1];
                        // The far-off stored scroll makes the first frame rebuild the whole
                        // buffer.
                        viewState[13] = Integer.MAX_VALUE;
                        viewState[14] = Integer.MAX_VALUE;
                        // 184x168 holds 23 by 21 tiles, one column and one row more than the
                        // view's 22 by 21, so a partly scrolled tile still has room.
                        tileBufferGraphics = (tileBuffer = Image.createImage(184, 168)).getGraphics();
                        break;
                    }
                case 1:
                    {
                        // Stage 1 picks the prop data set for this level through spriteSetIndex.
                        // If ReadByteArray returns null, nothing is loaded and m_loadError stays
                        // as it was.
                        int levelNo = Game.m_CurrentLevel;
                        String name = Game.spriteDataPaths()[Game.spriteSetIndex()[Game.m_CurrentLevel]];
                        int dataSize = Game.spriteDataSizes()[Game.spriteSetIndex()[Game.m_CurrentLevel]];
                        int levelCopy = levelNo;
                        byte[] fileData;
                        if ((fileData = DDLUtility.ReadByteArray(name, dataSize)) != null) {
                            int count;
                            // Little-endian record count, then 6-byte records.
                            enemyOffsets = new byte[count = (fileData[3] & 0xFF) << 24 | (fileData[2] & 0xFF) << 16 | (fileData[1] & 0xFF) << 8 | fileData[0] & 0xFF][4];
                            // Records start after the 4-byte little-endian count and are 6 bytes
                            // each. Record bytes 2 and 3 become row bytes 0 and 1, and record
                            // bytes 0 and 1 become the anchor in row bytes 2 and 3.
                            int pos = 4;
                            for (int k = 0; k < count; k++) {
                                enemyOffsets[k][0] = fileData[pos + 2];
                                enemyOffsets[k][1] = fileData[pos + 3];
                                enemyOffsets[k][2] = fileData[pos];
                                enemyOffsets[k][3] = fileData[pos + 1];
                                pos += 6;
                            }
                            try {
                                (enemyImages = new Image[1])[0] = Image.createImage(Game.spriteImagePaths()[Game.spriteSetIndex()[levelCopy]]);
                                enemyFrameData = Game.loadFrameData(Game.frameDataPaths()[Game.spriteSetIndex()[levelCopy]], Game.frameDataSizes()[Game.spriteSetIndex()[levelCopy]]);
                                // On success the method returns here. A failure in the image or
                                // frame loading only sets m_loadError.
                                return;
                            } catch (Exception ex) {
                                Game.m_loadError = 1;
                            }
                        }
                        break;
                    }
                // Stage 2 loads the actor and object sheets that the level uses. The guard and
                // door sheets are skipped on level 9, where the boss and missile sheets are loaded
                // instead.
                case 2:
                    (actorImages = new Image[5][2])[0][0] = Image.createImage("/snake0_mb.png");
                    actorImages[0][1] = null;
                    (actorFrameData = new byte[5][])[0] = Game.loadFrameData("/snake_mb.mbn", 4008);
                    if (Game.m_CurrentLevel != 9) {
                        actorImages[1][0] = Image.createImage("/guard0_mb.png");
                        actorFrameData[1] = Game.loadFrameData("/guard_mb.mbn", 2208);
                    } else {
                        actorImages[1][0] = null;
                    }
                    if (Game.m_CurrentLevel == 9) {
                        (bossImages = new Image[1])[0] = Image.createImage("/metal_gear_end_boss0_mb.png");
                        bossFrameData = Game.loadFrameData("/metal_gear_end_boss_mb.mbn", 2852);
                    }
                    // The electric floor sheet is loaded only for levels 6, 8 and 9, and the power
                    // box sheet only for 6 and 8.
                    if (Game.m_CurrentLevel == 6 || Game.m_CurrentLevel == 8 || Game.m_CurrentLevel == 9) {
                        (electricImages = new Image[1])[0] = Image.createImage("/electric_floor_frames0_mb.png");
                        electricFrameData = Game.loadFrameData("/electric_floor_frames_mb.mbn", 756);
                    }
                    if (Game.m_CurrentLevel != 0 || Game.m_CurrentLevel != 7) {
                        actorImages[3][0] = Image.createImage("/patrol_bot_frames0_mb.png");
                        actorFrameData[3] = Game.loadFrameData("/patrol_bot_frames_mb.mbn", 314);
                    }
                    if (Game.m_CurrentLevel == 6 || Game.m_CurrentLevel == 8) {
                        (powerBoxImages = new Image[1])[0] = Image.createImage("/power_box0_mb.png");
                        powerBoxFrameData = Game.loadFrameData("/power_box_mb.mbn", 24);
                    }
                    if (Game.m_CurrentLevel != 0 || Game.m_CurrentLevel != 7) {
                        actorImages[2][0] = Image.createImage("/camera0_mb.png");
                        actorFrameData[2] = Game.loadFrameData("/camera_mb.mbn", 300);
                    }
                    if (Game.m_CurrentLevel != 9) {
                        (doorImages = new Image[1])[0] = Image.createImage("/door_frames0_mb.png");
                        doorFrameData = Game.loadFrameData("/door_frames_mb.mbn", 88);
                    }
                    (pickupImages = new Image[1])[0] = Image.createImage("/card_pickups_frames0_mb.png");
                    pickupFrameData = Game.loadFrameData("/card_pickups_frames_mb.mbn", 68);
                    if (Game.m_CurrentLevel != 0 || Game.m_CurrentLevel != 7) {
                        actorImages[4][0] = Image.createImage("/gun_camera0_mb.png");
                        actorFrameData[4] = Game.loadFrameData("/gun_camera_mb.mbn", 290);
                    }
                    if (Game.m_CurrentLevel == 9) {
                        (missileImages = new Image[1])[0] = Image.createImage("/boss_missile0_mb.png");
                        missileFrameData = Game.loadFrameData("/boss_missile_mb.mbn", 408);
                    }
                    (barrelImages = new Image[1])[0] = Image.createImage("/barrel_frames0_mb.png");
                    barrelFrameData = Game.loadFrameData("/barrel_frames_mb.mbn", 14);
                    (sensorImages = new Image[1])[0] = Image.createImage("/door_sensor0_mb.png");
                    sensorFrameData = Game.loadFrameData("/door_sensor_mb.mbn", 112);
                    // tempSprite must exist before renderFrame draws guards or projectile trails.
                    tempSprite = new int[15];
                    break;
                case 3:
                    // Stage 3 creates the 360-slot draw queue and the explosion, key card, eol and
                    // target marker sheets.
                    drawQueue = new int[360][];
                    (explosionImages = new Image[1])[0] = Image.createImage("/explosion0_mb.png");
                    explosionFrameData = Game.loadFrameData("/explosion_mb.mbn", 1100);
                    (keyCardImages = new Image[1])[0] = Image.createImage("/key_card0_mb.png");
                    keyCardFrameData = Game.loadFrameData("/key_card_mb.mbn", 68);
                    (eolImages = new Image[1])[0] = Image.createImage("/eol0_mb.png");
                    eolFrameData = Game.loadFrameData("/eol_mb.mbn", 68);
                    (targetImages = new Image[1])[0] = Image.createImage("/target_marker0_mb.png");
                    targetFrameData = Game.loadFrameData("/target_marker_mb.mbn", 74);
                    // Both timestamps start at the load time, and the camera sentinel makes the
                    // first frame jump straight to its target.
                    viewState[7] = (int) System.currentTimeMillis();
                    viewState[8] = viewState[7];
                    viewState[5] = 268435440;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // Any exception in stages 0, 2 or 3 leaves the sheets loaded so far in place and sets
            // m_loadError to 1.
            Game.m_loadError = 1;
            Game.m_loadError = 1;
        }
    }
}
