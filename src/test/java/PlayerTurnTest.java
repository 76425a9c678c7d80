import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's turn on level 0: moving, equipping, ending the turn. */
public class PlayerTurnTest extends InLevel
{
    @Test
    public void moveCardWalksThePathAndRefusesWalls() throws Exception
    {
        // Card 2 runs 3 cells: up from (1,7) is free, left is the outer wall.
        turn(1, 7, 2);
        keys(FIRE, FIRE);
        assertEquals(3, Game.m_gameState);
        keys(LEFT);
        assertEquals(1, cellX());
        keys(UP, RIGHT, RIGHT, RIGHT);
        assertEquals("three cells only", 3, cellX());
        assertEquals(6, player[2] >> 21);
        // Fire ends the path, Down picks the facing, Fire and Confirm end the move.
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(128, player[20]);
        assertTrue(MicroEmuHarness.waitFor(3000, () -> Game.m_subTurnId == 1 && Game.m_numCardsInHand == 5));
    }

    @Test
    public void equipCardFillsASlotShownOnTheHud() throws Exception
    {
        turn(1, 7, 13);
        keys(FIRE, FIRE);
        assertEquals(11, XMLMenuSystem.m_CurrMenu);
        keys(FIRE);
        assertEquals(1, Game.m_Equipment[0][0]);
        assertEquals(13, Game.m_Equipment[0][1]);
    }

    @Test
    public void endingTheTurnHandsOverToTheEnemies() throws Exception
    {
        turn(1, 7, 0);
        assertTrue(endTurn());
    }

    @Test
    public void stanceChangeLaysThePlayerDown() throws Exception
    {
        turn(1, 7, 0);
        // Actions menu, Stance, its first entry.
        keys(BACK, FIRE);
        assertEquals(8, XMLMenuSystem.m_CurrMenu);
        keys(FIRE);
        assertEquals(1, player[25]);
        assertTrue(MicroEmuHarness.waitFor(3000, () -> Game.m_subTurnId == 1));
    }

    @Test
    public void key0LooksAroundAndSelectComesBack() throws Exception
    {
        turn(1, 7, 0);
        keys('0');
        assertEquals(0, Game.vars[29]);
        int x = Game.cameraTarget()[1];
        keys(RIGHT);
        assertEquals(x + (1 << 21), Game.cameraTarget()[1]);
        keys(SELECT);
        assertEquals(1, Game.vars[29]);
    }
}
