import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deck editor (system 1 menu 8): an empty deck is built automatically, only exactly 30 cards are
 * accepted (menu 13), other totals open popup 9 with the too-many (0) or too-few (1) message.
 */
public class DeckEditorTest extends FrontEnd
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
    }

    /** The chosen counts (m_DeckEditorAvailableCards: card, owned, chosen); checks chosen <= owned. */
    static int[] chosen()
    {
        int[] a = Game.m_DeckEditorAvailableCards, c = new int[a.length / 3];
        for (int i = 0; i < c.length; i++)
        {
            c[i] = a[i * 3 + 2];
            assertTrue(c[i] >= 0 && c[i] <= a[i * 3 + 1]);
        }
        return c;
    }

    static int total()
    {
        int n = 0;
        for (int c : chosen())
            n += c;
        return n;
    }

    static void refused(int total, int entry) throws Exception
    {
        assertEquals(total, total());
        keys(SELECT);
        at(1, 9);
        assertTrue(XMLMenuSystem.m_popupMenuOn);
        assertEquals(51, XMLMenuSystem.m_WorkArray[98]);
        assertEquals(entry, XMLMenuSystem.m_WorkArray[99]);
        keys(FIRE);
        at(1, 8);
    }

    @Test
    public void onlyADeckOfThirtyIsAccepted() throws Exception
    {
        // Edit deck from the main menu: the empty deck is built, the help popup shows once.
        keys(DOWN, FIRE);
        at(1, 9);
        assertEquals(52, XMLMenuSystem.m_WorkArray[98]);
        assertEquals(30, total());
        int[] auto = chosen();
        keys(FIRE);
        at(1, 8);

        // 12 rows down the list has scrolled past its 10 visible rows; the last one shows card 11
        // (owned 2, chosen 1).
        for (int i = 0; i < 12; i++)
            keys(DOWN);
        assertEquals(Game.m_CardType[11 * 12 + 2], XMLMenuSystem.m_WorkArray[2 + 4 * 9]);
        keys(RIGHT);
        assertEquals(2, chosen()[11]);
        refused(31, 0);
        keys(LEFT, LEFT);
        refused(29, 1);
        keys(RIGHT, SELECT);
        at(1, 13);

        // Done goes to the play menu; its Edit deck opens the editor without the popup.
        keys(FIRE);
        at(1, 2);
        keys(DOWN, DOWN, DOWN, FIRE);
        at(1, 8);
        keys(DOWN, RIGHT);
        assertEquals(31, total());
        // Leave (menu 7), Build automatically: the automatic deck of 30, accepted.
        keys(BACK);
        at(1, 7);
        // Left on Save and exit leaves the deck alone.
        keys(LEFT);
        assertEquals(31, total());
        keys(UP, FIRE);
        at(1, 13);
        assertArrayEquals(auto, chosen());
    }
}
