/**
 * The view cones of the actors: one 8x8 mask of 32-pixel cells per cone type and facing quarter
 * (row = type * 4 + quarter, quarter 0 up, 1 right, 2 down, 3 left); 1 marks a cell inside the cone.
 * The actor's own cell in each mask is Game.coneOrigins() of the same row.
 */
final class ViewCones
{
    static byte[][] masks()
    {
        return null;
    }
}
