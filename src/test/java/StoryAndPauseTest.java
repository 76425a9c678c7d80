import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The back story of a new game pages both ways; the pause menu resumes it, then quits. */
public class StoryAndPauseTest extends FrontEnd
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
    }

    @Test
    public void storyPagesBothWaysAndThePauseMenuResumesAndQuits() throws Exception
    {
        keys(SELECT, SELECT);
        assertTrue(levelLoaded());
        keys(FIRE);
        assertTrue(MicroEmuHarness.waitFor(10000, () -> Game.m_gameState == 26));
        Thread.sleep(500);
        keys(RIGHT, RIGHT);
        assertEquals(2, Game.m_storyLine);
        keys(LEFT);
        assertEquals(1, Game.m_storyLine);

        keys(BACK);
        assertEquals(9, Game.m_masterState);
        assertEquals(0, XMLMenuSystem.m_CurrMenu);
        keys(FIRE);
        assertEquals(8, Game.m_masterState);
        assertEquals(12, XMLMenuSystem.m_CurrMenu);
        assertEquals(1, Game.m_storyLine);

        // Pause, then Quit (the last entry), back at the main menu with the level saved.
        keys(BACK, UP, FIRE);
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_masterState == 3));
        assertEquals(1, Game.m_NumSavedGames);
    }
}
