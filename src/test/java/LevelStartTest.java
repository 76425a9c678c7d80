import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The four ways into a level, as a user takes them from the main menu: each loads its level
 * and reaches the player's turn with the actors on the map and the hand dealt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStartTest extends FrontEnd
{

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
    }

    // The play screen: the player's green placeholder on the map, a guard's red one shown by
    // the intro tour, the hand dealt.
    static void assertPlayScreen() throws Exception
    {
        assertTrue("player drawn", emu.shows(0x00C000));
        assertTrue("guard shown", emu.guardSeen);
        assertEquals(6, Game.m_numCardsInHand);
        assertEquals(4, XMLMenuSystem.m_CurrMenu);
    }

    // Actions menu, Quit, Yes: back to the main menu; a story level is saved on the way.
    static void quit() throws Exception
    {
        emu.keys(BACK, RIGHT, RIGHT, DOWN, DOWN, SELECT, UP, SELECT);
        assertTrue(MicroEmuHarness.waitFor(5000, new java.util.concurrent.Callable<Boolean>()
        {
            public Boolean call() { return Game.m_masterState == 3; }
        }));
        Thread.sleep(500);
    }

    @Test
    public void a_newGameStartsLevel0WithTheBackStory() throws Exception
    {
        emu.keys(SELECT, SELECT);
        assertTrue(emu.toPlayerTurn());
        assertEquals(0, Game.m_CurrentLevel);
        assertEquals(0, Game.m_gameType);
        assertPlayScreen();
        quit();
        assertEquals(1, Game.m_NumSavedGames);
    }

    @Test
    public void b_continueLoadsTheSavedLevel() throws Exception
    {
        // Play, Story: the saved game offers Continue first.
        emu.keys(SELECT, SELECT);
        assertEquals(12, XMLMenuSystem.m_CurrMenu);
        emu.key(SELECT);
        assertTrue(emu.toPlayerTurn());
        assertEquals(0, Game.m_CurrentLevel);
        assertPlayScreen();
        quit();
    }

    @Test
    public void c_randomMissionPicksAReachedLevel() throws Exception
    {
        emu.keys(SELECT, DOWN, SELECT);
        assertTrue(emu.toPlayerTurn());
        assertEquals(1, Game.m_gameType);
        assertTrue(Game.m_CurrentLevel <= Game.ReadRMSData(127));
        assertPlayScreen();
        quit();
    }

    @Test
    public void d_challengeStartsLevel10AndUp() throws Exception
    {
        // Play, Challenge, one step right, select: level 11.
        emu.keys(SELECT, DOWN, DOWN, SELECT, RIGHT, SELECT);
        assertTrue(emu.toPlayerTurn());
        assertEquals(2, Game.m_gameType);
        assertEquals(11, Game.m_CurrentLevel);
        assertPlayScreen();
    }

    @Test
    public void e_anAlertFailsAChallengeLevel() throws Exception
    {
        Game.vars[25] = 1;
        assertTrue(MicroEmuHarness.waitFor(15000, () -> Game.m_gameState == 30 && XMLMenuSystem.m_CurrMenu == 15));
    }
}
