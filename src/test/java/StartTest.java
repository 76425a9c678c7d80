import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BaseProject starts inside the emulator, shows Game full screen, and Game paints. */
public class StartTest
{
    static MicroEmuHarness emu;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emu = MicroEmuHarness.start();
    }

    @AfterClass
    public static void stop()
    {
        emu.destroy();
    }

    @Test
    public void gameIsShownFullScreenAndPaints() throws Exception
    {
        assertTrue(emu.current() instanceof Game);
        Game game = (Game) emu.current();
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        // With no settings stored, the game leaves its start state for the setup menus.
        assertTrue(MicroEmuHarness.waitFor(5000, new Callable<Boolean>()
        {
            public Boolean call() { return Game.m_masterState == 2; }
        }));
        // Game painted the screen: its first paint clears it to black.
        BufferedImage s = emu.screen();
        assertEquals(0, s.getRGB(239, 319) & 0xFFFFFF);
    }
}
