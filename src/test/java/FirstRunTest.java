import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first start asks language and sound (menu system 2); later starts keep them and skip that. */
public class FirstRunTest extends FrontEnd
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
    }

    @Test
    public void setupChoicesAreAppliedAndSurviveARestart() throws Exception
    {
        firstRun(false);
        assertEquals(0, XMLMenuSystem.m_selectedLanguage);
        assertEquals(0, XMLMenuSystem.m_soundOption);
        assertFalse(DDLSound.soundIsEnabled());

        // A new start: the statics a fresh VM would have, and the opposite sound setting.
        XMLMenuSystem.m_selectedLanguage = -1;
        XMLMenuSystem.m_soundOption = 1;
        emu.restart();
        at(1, 1);
        assertEquals(0, XMLMenuSystem.m_selectedLanguage);
        assertEquals(0, XMLMenuSystem.m_soundOption);
        assertFalse(DDLSound.soundIsEnabled());
    }
}
