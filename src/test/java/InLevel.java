import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the play tests: level 0 started from the main menu up to the player's turn; each test
 * sets the card in the first hand slot and the player's cell, then plays with the keys.
 */
abstract class InLevel extends FrontEnd
{
    static int[] player;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
        keys(SELECT, SELECT);
        assertTrue(emu.toPlayerTurn());
        player = Game.m_LevelPlayers[0];
    }

    // A fresh turn with the player on cell (x, y), facing right, holding the card first.
    static void turn(int x, int y, int card) throws Exception
    {
        Game.m_subTurnId = 0;
        player[1] = (x << 21) + (1 << 20);
        player[2] = (y << 21) + (1 << 20);
        player[20] = 64;
        Game.m_CardsInHand[0] = card;
        Game.m_numCardsInHand = 6;
        Game.Game_SetState(1);
        Thread.sleep(300);
    }

    static int cellX() { return player[1] >> 21; }

    // Actions menu, End turn (the bottom of its second column), then the enemies' turn.
    static boolean endTurn() throws Exception
    {
        keys(BACK, RIGHT, DOWN, DOWN, FIRE);
        return Game.m_turnId > 0 && MicroEmuHarness.waitFor(60000, () -> Game.m_turnId == 0);
    }

    @Before
    public void back() throws Exception
    {
        MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 1 || Game.m_gameState == 28);
    }
}
