import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level objects: the door of level 0 and its key card, the power box and electric floor of
 * level 6, the boss of level 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest extends InLevel
{
    // A one-cell move card in the hand; the keys lay the step, then Fire, Fire, Confirm.
    static void step(int key) throws Exception
    {
        keys(FIRE, FIRE, key, FIRE, FIRE, FIRE);
    }

    static void level(int level) throws Exception
    {
        Game.m_CurrentLevel = level;
        Game.setMasterState(6);
        assertTrue(emu.toPlayerTurn());
        player = Game.m_LevelPlayers[0];
    }

    @Test
    public void a_theDoorOpensOnlyWithItsKeyCardEquipped() throws Exception
    {
        // The door is on (3,5), below the player.
        turn(3, 4, 0);
        keys(FIRE, FIRE, DOWN);
        assertEquals("locked", 4, player[2] >> 21);
        keys(BACK);
        // The key card on (1,1) is picked up and equipped by force.
        turn(1, 2, 0);
        step(UP);
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 45));
        keys(FIRE);
        assertEquals(10, Game.m_Equipment[0][1]);
        turn(3, 4, 0);
        Thread.sleep(1000);
        keys(FIRE, FIRE, DOWN);
        assertEquals("open", 5, player[2] >> 21);
        keys(BACK);
    }

    @Test
    public void b_aShotPowerBoxTurnsItsFloorOff() throws Exception
    {
        level(6);
        // On the electric floor (6,6) the end of the turn hurts.
        turn(6, 6, 0);
        assertTrue(endTurn());
        assertEquals(300, player[7]);
        // The pistol from (4,6) shoots the power box on (2,6): the floor is off.
        turn(4, 6, 3);
        keys(FIRE, FIRE);
        assertTrue(Game.selectedEntity()[14] == 7);
        keys(FIRE);
        assertTrue(Game.switchStates()[0]);
        turn(6, 6, 0);
        assertTrue(endTurn());
        assertEquals(300, player[7]);
    }

    @Test
    public void c_theBossCanBeFoughtAndBeaten() throws Exception
    {
        level(9);
        // The boss on (6,3) fires its laser, then a missile at the player's cell.
        turn(6, 7, 0);
        assertTrue(endTurn());
        assertEquals(350 - 40 - 100, player[7]);
        // Next turn it stamps on the player's cell, then fires the laser again.
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 1));
        assertTrue(endTurn());
        assertEquals(210 - 60 - 40, player[7]);
        // Three sniper shots take its three parts: the level is won.
        for (int i = 0; i < 3; i++)
        {
            turn(6, 7, 7);
            keys(FIRE, FIRE);
            // Right steps through the targets to the part.
            for (int k = 0; k < 8 && Game.selectedEntity() != Game.bossPartTable[i]; k++)
                keys(RIGHT);
            assertTrue(Game.selectedEntity() == Game.bossPartTable[i]);
            keys(FIRE);
            assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 1 || Game.m_gameState == 28 || Game.m_gameState == 36));
        }
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 36));
    }
}
