import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JAD properties: MIDlet-Version shown by About (globals 5-7), ms-demoMode "2" (demo play menu 3),
 * ms-uSup "2" (main menu 0 with More games) with MORE_URL (menu 15 opens it and exits).
 */
public class JadPropertiesTest extends FrontEnd
{
    static final String URL = "http://example.com/more";

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        File jad = new File("target/properties-test.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: BaseProject\nMIDlet-Vendor: BaseProject\nMIDlet-Version: 1.2.3\n"
                + "MIDlet-1: BaseProject, , BaseProject\nms-demoMode: 2\nms-uSup: 2\nMORE_URL: " + URL + "\n");
        w.close();
        emu = MicroEmuHarness.start("--propertiesjad", jad.getPath());
        firstRun(true);
    }

    @Test
    public void versionDemoMenuAndMoreGamesLink() throws Exception
    {
        // ms-uSup 2 keeps main menu 0; the version is in globals 5-7.
        at(1, 0);
        assertArrayEquals(new int[] {1, 2, 3}, Arrays.copyOfRange(XMLMenuSystem.m_GlobalArray, 5, 8));
        // Play opens the demo menu 3, whose Play demo starts challenge level 10.
        keys(FIRE);
        at(1, 3);
        keys(FIRE);
        assertTrue(levelLoaded());
        assertEquals(10, Game.m_CurrentLevel);
        assertEquals(2, Game.m_gameType);

        // More games, the last of the 6 entries of menu 0 (Up wraps to it), opens MORE_URL and exits.
        emu.restart();
        at(1, 0);
        keys(UP, FIRE);
        assertEquals(Arrays.asList(URL), emu.platformRequests);
        assertTrue(MicroEmuHarness.waitFor(2000, () -> BaseProject.game == null));
    }
}
