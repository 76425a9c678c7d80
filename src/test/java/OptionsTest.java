import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options (system 1 menu 14): sound and vibration switches apply at once and are stored. */
public class OptionsTest extends FrontEnd
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
    }

    @Test
    public void soundAndVibrationSwitchesApplyAndAreStored() throws Exception
    {
        keys(DOWN, DOWN, FIRE);
        at(1, 14);
        // The rows show the settings: sound on (0), vibration off (1, the first-run default).
        assertEquals(0, XMLMenuSystem.m_WorkArray[0]);
        assertEquals(1, XMLMenuSystem.m_WorkArray[1]);

        keys(RIGHT);
        assertFalse(DDLSound.soundIsEnabled());
        assertEquals(0, XMLMenuSystem.m_soundOption);
        assertEquals("sound option stored", 0, settings()[1]);

        keys(DOWN, RIGHT);
        assertEquals(1, DDLUtility.m_vibrateOn);
        // Global 255 holds vibration off (1) or on (0), the last byte of the record.
        assertEquals(0, settings()[2 + 255 * 4 + 3]);

        // Back from the language row reloads the front end at the main menu.
        keys(DOWN, BACK);
        at(1, 1);
    }
}
