import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemies' turn on level 0 with guard 2 the only enemy left: on (9,7) it looks left along
 * row 7, three cells deep.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest extends InLevel
{
    static int[] guard;

    @BeforeClass
    public static void onlyGuard2()
    {
        for (int i = 1; i < Game.vars[4]; i++)
            if (i != 2)
                Game.m_LevelPlayers[i][11] |= 0x800;
        guard = Game.m_LevelPlayers[2];
    }

    // The colours of the menus' part of the screen, or of the map view.
    static Set<Integer> colours(BufferedImage s, boolean menus)
    {
        Set<Integer> c = new HashSet<Integer>();
        for (int y = 0; y < 320; y++)
            for (int x = 0; x < 240; x++)
                if (menus ? x >= 176 || y >= 220 : x < 176 && y >= 32 && y < 188)
                    c.add(s.getRGB(x, y) & 0xFFFFFF);
        return c;
    }

    @Test
    public void a_hiddenInTheBoxThePlayerIsNotSeen() throws Exception
    {
        turn(7, 7, 0);
        Game.m_Equipment[0][0] = 1;
        Game.m_Equipment[0][1] = 13;
        Set<Integer> menu = colours(emu.screen(), true);
        keys(BACK, RIGHT, DOWN, DOWN, FIRE);
        assertTrue(Game.m_turnId > 0);
        assertTrue(MicroEmuHarness.waitFor(60000, () -> {
            // No colour of the map shows right of x 176 or below y 220, where the menus are.
            BufferedImage s = emu.screen();
            Set<Integer> stray = colours(s, true);
            stray.retainAll(colours(s, false));
            stray.removeAll(menu);
            assertTrue("map colours outside its view: " + stray, stray.isEmpty());
            return Game.m_turnId == 0;
        }));
        assertEquals(0, Game.vars[25]);
        assertEquals(350, player[7]);
        Game.m_Equipment[0][0] = 0;
    }

    @Test
    public void b_inTheConeTheAlertRisesAndTheGuardComesAndHits() throws Exception
    {
        turn(6, 7, 0);
        assertTrue(endTurn());
        assertEquals(100, Game.vars[25]);
        assertTrue("the guard walked up", (guard[1] >> 21) < 9);
        // The first alert on level 0 brings the radio's advice.
        assertTrue(MicroEmuHarness.waitFor(10000, () -> Game.m_gameState == 37));
        keys(SELECT);
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 1));
        assertTrue(endTurn());
        assertTrue(player[7] < 350);
    }

    @Test
    public void bb_twoGuardsInARowBothComeToThePlayer() throws Exception
    {
        // Guard 1 on (10,7) behind guard 2 on (9,7), the player on (7,7): both routes end on
        // (8,7), and guard 2's holds only that cell.
        int[] guard1 = Game.m_LevelPlayers[1];
        guard1[11] &= ~0x800;
        guard1[1] = (10 << 21) + (1 << 20);
        guard1[2] = guard[2] = (7 << 21) + (1 << 20);
        guard[1] = (9 << 21) + (1 << 20);
        guard1[20] = guard[20] = 192;
        Game.vars[25] = 0;
        turn(7, 7, 0);
        keys(BACK, RIGHT, DOWN, DOWN, FIRE);
        assertTrue(MicroEmuHarness.waitFor(30000, () -> Game.m_gameState == 47));
        assertTrue("scene 47 ends", MicroEmuHarness.waitFor(60000, () -> Game.m_gameState != 47));
        assertTrue(MicroEmuHarness.waitFor(60000, () -> Game.m_turnId == 0));
        guard1[11] |= 0x800;
    }

    @Test
    public void c_atNoHealthTheRunEnds() throws Exception
    {
        turn(7, 7, 0);
        player[7] = 10;
        keys(BACK, RIGHT, DOWN, DOWN, FIRE);
        assertTrue(MicroEmuHarness.waitFor(30000, () -> Game.m_storyNumber == 34));
        assertTrue(MicroEmuHarness.waitFor(10000, () -> Game.m_gameState == 37));
        keys(SELECT);
        assertTrue(MicroEmuHarness.waitFor(15000, () -> Game.m_gameState == 30 && XMLMenuSystem.m_CurrMenu == 15));
    }
}
