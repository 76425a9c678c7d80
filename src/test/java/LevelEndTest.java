import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reaching the exit of level 0 wins it: the debriefing, then level 1, kept for Continue. */
public class LevelEndTest extends InLevel
{
    @Test
    public void theExitLeadsToLevel1AndContinueResumesThere() throws Exception
    {
        // One step up from (10,2) onto the exit pad (10,1).
        turn(10, 2, 0);
        keys(FIRE, FIRE, UP, FIRE, FIRE, FIRE);
        assertTrue(MicroEmuHarness.waitFor(5000, () -> Game.m_gameState == 36));
        assertEquals(60, Game.m_storyNumber);
        keys(SELECT);
        assertTrue(MicroEmuHarness.waitFor(15000, () -> Game.m_masterState == 7));
        assertEquals(1, Game.m_CurrentLevel);

        // A new start: Play, Story, Continue.
        Game.m_CurrentLevel = -1;
        emu.restart();
        at(1, 1);
        keys(SELECT, SELECT);
        at(1, 12);
        keys(SELECT);
        assertTrue(levelLoaded());
        assertEquals(1, Game.m_CurrentLevel);
    }
}
