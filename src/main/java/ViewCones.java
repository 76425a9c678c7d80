/**
 * The view cones of the actors: one 8x8 mask of 32-pixel cells per cone type and facing quarter
 * (row = type * 4 + quarter, quarter 0 up, 1 right, 2 down, 3 left); 1 marks a cell inside the cone.
 * The actor's own cell in each mask is Game.coneOrigins() of the same row, (3, 3) for all.
 * Type 0 is a guard's cone (3 cells, as wide as it is deep), 1 a camera's (4 cells, narrow),
 * 2 to 5 the player's throwing grid (every cell within 3).
 */
final class ViewCones
{
    private static final int[] RANGE = {3, 4, 3, 3, 3, 3};
    private static final byte[][] MASKS = new byte[24][64];

    static
    {
        for (int type = 0; type < 6; type++)
            for (int quarter = 0; quarter < 4; quarter++)
                for (int cell = 0; cell < 64; cell++)
                {
                    int dx = (cell & 7) - 3, dy = (cell >> 3) - 3;
                    // Turn the cell into the facing's frame: ahead is forward, beside is lateral.
                    int ahead = quarter == 0 ? -dy : quarter == 1 ? dx : quarter == 2 ? dy : -dx;
                    int beside = quarter == 0 || quarter == 2 ? dx : dy;
                    boolean in;
                    if (type >= 2)
                        in = Math.max(Math.abs(dx), Math.abs(dy)) <= RANGE[type] && cell != 27;
                    else
                        in = ahead >= 1 && ahead <= RANGE[type]
                                && Math.abs(beside) * (type + 1) <= ahead;
                    MASKS[type * 4 + quarter][cell] = (byte) (in ? 1 : 0);
                }
    }

    static byte[][] masks()
    {
        return MASKS;
    }
}
