/*
 * Checks that the library's integer square root rounds down for non-squares, and that its
 * free-memory probe reports 512 chunks of 65536.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The library's integer square root and free-memory probe. */
public class DDLUtilityTest
{
    @Test
    public void squareRootIsTheFloorBelowAPerfectSquare()
    {
        assertEquals(1, DDLUtility.sqrtRout(3));
        assertEquals(2, DDLUtility.sqrtRout(8));
        assertEquals(3, DDLUtility.sqrtRout(10));
    }

    @Test
    public void allChunksAllocatedReportThirtyTwoMegabytes()
    {
        // 512 times 65536 is 33554432, which is the thirty-two megabytes the test name gives.
        assertEquals(512 * 65536, DDLUtility.getFreeMemory());
    }
}
