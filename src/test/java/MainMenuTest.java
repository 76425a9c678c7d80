import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each entry of the main menu (system 1 menu 1) and of the play menu (2, 4, 12) goes where it should. */
public class MainMenuTest extends FrontEnd
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
    }

    /** A new start of the game, at the main menu; then the given keys. */
    static void fromMainMenu(int... codes) throws Exception
    {
        emu.restart();
        at(1, 1);
        keys(codes);
    }

    static void levelStarts(int level, int type) throws Exception
    {
        assertTrue(levelLoaded());
        assertEquals(level, Game.m_CurrentLevel);
        assertEquals(type, Game.m_gameType);
    }

    /** Play, Options, Help, About, each left with Back (Edit deck: DeckEditorTest). */
    @Test
    public void mainMenuEntriesOpenTheirMenusAndBackReturns() throws Exception
    {
        fromMainMenu();
        int[][] entries = {{0, 2}, {2, 14}, {3, 5}, {4, 6}};
        for (int[] e : entries)
        {
            for (int i = 0; i < e[0]; i++)
                keys(DOWN);
            keys(FIRE);
            at(1, e[1]);
            keys(BACK);
            at(1, 1);
        }
    }

    @Test
    public void playMenuEntriesStartTheirLevels() throws Exception
    {
        // Challenge: Left/Right choose 1..6 (wrapping), select starts level 10 + choice.
        fromMainMenu(FIRE, DOWN, DOWN, FIRE);
        at(1, 4);
        keys(LEFT, LEFT, RIGHT, FIRE);
        levelStarts(15, 2);

        // Random mission without a saved game: level 0.
        fromMainMenu(FIRE, DOWN, FIRE);
        levelStarts(0, 1);

        // Story without a saved game: level 0 with its back story (story 0).
        fromMainMenu(FIRE, FIRE);
        levelStarts(0, 0);
        assertEquals(0, Game.m_storyNumber);

        // With a saved game (level 3), Story asks: Continue or New game.
        Game.m_CurrentLevel = 3;
        assertEquals(0, Game.WriteRMSData(1));
        fromMainMenu(FIRE, FIRE);
        at(1, 12);
        Game.m_CurrentLevel = -1; // Continue must load the level from the save
        keys(FIRE);
        // the level's briefing (story 40 + level), not the back story
        levelStarts(3, 0);
        assertEquals(43, Game.m_storyNumber);

        fromMainMenu(FIRE, FIRE);
        at(1, 12);
        keys(DOWN, FIRE);
        levelStarts(0, 0);
        assertEquals(0, Game.m_storyNumber);
    }
}
