import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;

/**
 * Base of the front-end tests: drives the game's menus in the emulator (started by the subclass
 * into emu), waits for a menu or a level start, reads the settings store.
 */
abstract class FrontEnd
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    static MicroEmuHarness emu;

    @AfterClass
    public static void stop()
    {
        emu.destroy();
    }

    static void keys(int... codes) throws InterruptedException
    {
        emu.keys(codes);
    }

    /** Waits until menu `menu` of menu system `system` is up and drawn (it takes keys only then). */
    static void at(final int system, final int menu) throws Exception
    {
        boolean shown = MicroEmuHarness.waitFor(5000, () -> (Game.m_masterState == 2 || Game.m_masterState == 3)
                && XMLMenuSystem.m_menuSystemID == system && XMLMenuSystem.m_CurrMenu == menu
                && XMLMenuSystem.m_menuRefreshCount == 0);
        assertTrue("menu " + system + "/" + menu + " expected; state " + Game.m_masterState + ", menu "
                + XMLMenuSystem.m_menuSystemID + "/" + XMLMenuSystem.m_CurrMenu, shown);
    }

    /** Waits for a level start to finish loading (master state 7); false if none started. */
    static boolean levelLoaded() throws Exception
    {
        return MicroEmuHarness.waitFor(10000, () -> Game.m_masterState == 7);
    }

    /** First run: language (English), then sound on or off, then the main menu (system 1). */
    static void firstRun(boolean sound) throws Exception
    {
        at(2, 0);
        keys(FIRE);
        at(2, 1);
        if (!sound)
            keys(DOWN);
        keys(FIRE);
        at(1, XMLMenuSystem.msuSup.equals("0") ? 1 : 0);
    }

    /** The record the settings were stored in (Game.WriteRMSData(255)). */
    static byte[] settings() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("menu1", false);
        try
        {
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        }
        finally
        {
            rs.closeRecordStore();
        }
    }
}
