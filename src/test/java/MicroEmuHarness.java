import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet inside MicroEmulator 2.0.4 in this JVM, headless (the wiring of
 * org.microemu.app.Headless), on a 240x320 screen, sends keys and reads the emulated screen.
 * The emulator keeps its state in statics: one emulator per JVM (surefire reuseForks=false).
 */
public final class MicroEmuHarness
{
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private Common common;

    /** URLs the MIDlet passed to platformRequest, in order. */
    public final List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private final EmulatorContext context = new EmulatorContext()
    {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name)
        {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };

    /** Extra args as on the Headless command line, e.g. "--propertiesjad", "x.jad" (after the class). */
    public static MicroEmuHarness start(String... extra) throws InterruptedException
    {
        System.setProperty("java.awt.headless", "true");
        MicroEmuHarness h = new MicroEmuHarness();
        Common common = h.common = new Common(h.context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "BaseProject"));
        params.addAll(Arrays.asList(extra));
        common.initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        if (h.midlet() == null)
            throw new IllegalStateException("MIDlet did not start (see log)");
        h.sync();
        return h;
    }

    public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    private DisplayAccess displayAccess() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    public Displayable current() { return displayAccess().getCurrent(); }

    /** A raw MIDP key code, pressed and released, then a few game frames to act on it. */
    public void key(int keyCode) throws InterruptedException
    {
        displayAccess().keyPressed(keyCode);
        displayAccess().keyReleased(keyCode);
        sync();
        Thread.sleep(250);
    }

    /** Waits until the MIDlet's event queue has handled everything queued so far. */
    public void sync() throws InterruptedException
    {
        final CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(new Runnable()
        {
            public void run() { latch.countDown(); }
        });
        if (!latch.await(5, TimeUnit.SECONDS))
            throw new IllegalStateException("event queue stuck");
    }

    /** A copy of the emulated screen as last painted. */
    public BufferedImage screen() throws InterruptedException
    {
        sync();
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Polls until the condition holds, at most the given milliseconds. */
    public static boolean waitFor(long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** Whether the intro tour showed a guard's placeholder. */
    public boolean guardSeen;

    /** Whether the map area shows the colour. */
    public boolean shows(int rgb) throws InterruptedException
    {
        BufferedImage s = screen();
        for (int y = 32; y < 188; y++)
            for (int x = 0; x < 176; x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == rgb)
                    return true;
        return false;
    }

    /** Keys in turn, each given time to act. */
    public void keys(int... codes) throws InterruptedException
    {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    /**
     * From a level's loading screen to the player's first turn: a key at the prompt, then the
     * comms, briefing, tour and first hint are clicked through until the hand is dealt.
     */
    public boolean toPlayerTurn() throws Exception
    {
        guardSeen = false;
        waitFor(10000, new java.util.concurrent.Callable<Boolean>()
        {
            public Boolean call() { return Game.m_masterState == 7; }
        });
        key(-5);
        for (int i = 0; i < 60; i++)
        {
            if (Game.m_gameState == 1 && Game.flags[8] && !XMLMenuSystem.m_popupMenuOn && Game.m_numCardsInHand == 6)
                return true;
            if (Game.m_gameState == 44)
                guardSeen |= shows(0xE00000);
            else if (Game.m_gameState != 1 && Game.m_gameState != 22 && Game.m_gameState != 51)
                key(-6);
            Thread.sleep(300);
        }
        return false;
    }

    /**
     * Destroys the MIDlet, waits for the thread running the shown Runnable canvas to end, and
     * starts a new instance in the same emulator: the RMS stores stay, and so do the MIDlet's
     * statics (one class loader).
     */
    public void restart() throws InterruptedException
    {
        List<Thread> old = new ArrayList<Thread>();
        String canvas = current().getClass().getName();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : t.getValue())
                if (f.getClassName().equals(canvas) && f.getMethodName().equals("run"))
                    old.add(t.getKey());
        destroy();
        for (Thread t : old)
            t.join(5000);
        common.initMIDlet(true);
        sync();
    }

    public void destroy()
    {
        try
        {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma != null)
                ma.destroyApp(true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
