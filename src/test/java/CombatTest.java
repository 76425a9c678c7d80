import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Weapon and area cards on level 0, with guard 2 the only enemy left in the level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends InLevel
{
    @BeforeClass
    public static void onlyGuard2()
    {
        for (int i = 1; i < Game.vars[4]; i++)
            if (i != 2)
                Game.m_LevelPlayers[i][11] |= 0x800;
    }

    @Test
    public void a_weaponCardHitsAGuardInRangeOnly() throws Exception
    {
        int[] guard = Game.m_LevelPlayers[2];
        // The pistol reaches 3 cells: the guard on (9,7) is 4 away.
        turn(5, 7, 3);
        keys(FIRE, FIRE);
        assertEquals("refused", 1, Game.m_gameState);
        // The rifle reaches 5: the guard is the target, and its health drops.
        turn(5, 7, 5);
        keys(FIRE, FIRE);
        assertEquals(13, Game.m_gameState);
        assertTrue(Game.selectedEntity() == guard);
        keys(FIRE);
        assertEquals(25, guard[7]);
    }

    @Test
    public void b_areaCardExplodesWhereAimed() throws Exception
    {
        turn(6, 7, 4);
        keys(FIRE, FIRE);
        assertEquals(31, Game.m_gameState);
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(21, Game.m_gameState);
        int[] blast = null;
        for (int[] e : Game.effects())
            if ((e[11] & 0x800) == 0)
                blast = e;
        assertEquals("three cells right of the player", 9, blast[1] >> 21);
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_LevelPlayers[2][7] <= 0));
    }

}
