import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas. It runs the game thread, turns keys into key bits, moves between the master
 * states (menus, level loading, play, in-game menu) and holds the game's state, which the menu
 * system, GameLoop and the renderers read and write.
 */
public class Game extends Canvas implements Runnable
{
    // -- Application
    public static BaseProject m_Parent;
    public static Game m_inst;
    private static Thread m_thread;
    private static boolean m_running;
    private static final int FRAME_MS = 50;

    // Master states: 0 start, 1 load the front end, 2 first-run setup, 3 front end,
    // 4 back to the front end, 6 load a level, 7 wait for a key, 8 play, 9 in-game menu.
    public static int m_masterState;
    private static int m_loadStep;
    private static boolean m_clearScreen;
    public static int m_loadError;
    public static int m_blinkingTimer;
    public static int m_loadReturnMenu;
    public static boolean m_interuptPause;
    public static int m_appInterruptMenu = -1;

    // -- Input: key bits 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20 right soft, 0x40 left soft
    public static int m_joystick;
    public static int m_rawKeyCode;
    public static int m_rawKeyCodeDebounced;

    // -- Progress and modes
    public static int m_CurrentLevel;
    public static int m_CurrentLevelStart;
    public static int m_gameType;
    public static int m_NumSavedGames;
    public static boolean needBackStory;
    public static boolean m_endoflevelobjectiveFailMessageShow;

    // -- Scene state
    public static int m_gameState;
    public static int m_gameStateNext;
    public static int m_turnId;
    public static int m_subTurnId;
    public static int m_storyNumber;
    public static int m_storyLine;
    public static int[] m_narrativeText;

    // -- Cards
    public static int[] m_CardType;
    public static int[] m_CardsInHand = new int[6];
    public static int m_numCardsInHand;
    public static int m_cardSelected;
    public static int m_UseCardId;
    public static int m_SnakeWeaponType;
    public static int m_KeyCardToForceEquip;
    public static int m_canuseWeaponCounter;
    public static boolean dontUseTheCard;
    public static boolean forceReDeal;
    public static boolean m_guardsHeardGrenade;
    public static boolean m_grenadeTimedExplosion;
    public static int[][] m_Equipment = new int[2][2];
    public static int[] m_DeckEditorAvailableCards;
    public static int[] m_DeckEditorBlueToothCardsAvailable = new int[0];
    public static int m_NumDeckEditorCardsAvailable;
    public static int m_numBlueToothCards;
    public static boolean m_triggerOnceOnly_DeckEditorScreen;
    public static int[] source = new int[30];
    public static boolean deckOn;

    // -- Sound
    public static int[] m_soundIndexes = {0, 1, 2, 3, 4, 5, 6, 7};
    public static int trackIndex;

    // -- Values of the other build that have no name here
    public static int[] vars = new int[64];
    public static boolean[] flags = new boolean[32];
    public static boolean[] pending = new boolean[8];
    public static boolean snapMode;
    public static boolean autoRun;
    public static int paletteMode;
    public static boolean targetMode;
    public static boolean flipFrames = true;

    // -- Level
    public static int[][] m_LevelPlayers;
    public static int[][] actors;
    public static int[] alive;
    public static int[][] props = new int[0][];
    public static int[] scratch = new int[4];
    public static int[] cursorSprite = new int[34];
    public static int[][] bossPartTable = new int[3][34];
    public static int bossPartCount;
    public static int[] tileMarks = new int[40];
    public static int[] tileMarkOrigin = new int[2];
    public static int[][] pathX = new int[0][];
    public static int[][] pathY = new int[0][];
    public static int[] pathStep = new int[0];

    public Game(BaseProject parent)
    {
        m_Parent = parent;
        m_inst = this;
        new DDLUtility(parent);
        new DDLSound(parent);
        new XMLMenuSystem(this);
        setFullScreenMode(true);
        m_masterState = 0;
        m_clearScreen = true;
    }

    public void start()
    {
        if (m_thread != null)
            return;
        m_running = true;
        m_thread = new Thread(this);
        m_thread.start();
    }

    public void run()
    {
        while (m_running)
        {
            long begin = System.currentTimeMillis();
            try
            {
                tick();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - begin);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // One step of the master state on the game thread.
    private static void tick()
    {
        int keys = m_joystick;
        switch (m_masterState)
        {
        case 0:
            DDLUtility.init();
            m_NumSavedGames = ReadRMSData(0);
            // Language -1 means no settings are stored yet: ask for them first.
            if (XMLMenuSystem.m_selectedLanguage < 0)
            {
                enterMenuSystem(2, 0);
                m_masterState = 2;
            }
            else
            {
                applySettings();
                m_loadReturnMenu = 0;
                m_masterState = 1;
            }
            break;
        case 1:
            if (XMLMenuSystem.m_menuSystemID == 2)
            {
                // The setup is done: keep its choices.
                WriteRMSData(255);
                applySettings();
            }
            enterMenuSystem(1, m_loadReturnMenu);
            m_masterState = 3;
            break;
        case 2:
        case 3:
        case 9:
            m_joystick = 0;
            XMLMenuSystem.update(keys);
            break;
        case 4:
            SceneRenderer.releaseImages();
            m_LevelPlayers = null;
            m_masterState = 1;
            break;
        case 6:
            loadLevelStep();
            break;
        case 7:
            if (keys != 0)
            {
                m_joystick = 0;
                m_clearScreen = true;
                m_masterState = 8;
            }
            break;
        case 8:
            GameLoop.runFrame();
            break;
        }
    }

    // Unloads the running menu system, then loads systemId and shows startMenu (<= 0: its own).
    private static void enterMenuSystem(int systemId, int startMenu)
    {
        XMLMenuSystem.unload();
        XMLMenuSystem.load(systemId, 0, 0);
        XMLMenuSystem.load(systemId, 1, startMenu);
        m_joystick = 0;
        m_clearScreen = true;
    }

    // Level loading, one stage per tick, shown by drawLoading.
    private static final int LOAD_STEPS = 9;

    private static void loadLevelStep()
    {
        switch (m_loadStep)
        {
        case 0:
            DDLSound.stopAllSound();
            XMLMenuSystem.unload();
            m_loadError = 0;
            break;
        case 1:
            loadLevel(m_CurrentLevel);
            break;
        case 2: case 3: case 4: case 5:
            SceneRenderer.loadLevelAssets(m_loadStep - 2);
            break;
        case 6:
            XMLMenuSystem.load(3, 0, 0);
            break;
        case 7:
            XMLMenuSystem.load(3, 1, 0);
            HudRenderer.loadAssets(0);
            break;
        default:
            startLevel();
            m_blinkingTimer = (int) System.currentTimeMillis();
            m_joystick = 0;
            m_masterState = 7;
            return;
        }
        m_loadStep++;
    }

    protected void paint(Graphics g)
    {
        if (m_clearScreen || m_masterState == 6 || m_masterState == 7)
        {
            m_clearScreen = false;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            XMLMenuSystem.m_menuRefreshCount = 1;
            vars[30] = 5;
        }
        switch (m_masterState)
        {
        case 2:
        case 3:
            XMLMenuSystem.draw(g);
            break;
        case 6:
        case 7:
            XMLMenuSystem.drawLoading(g, m_loadStep, LOAD_STEPS, true);
            break;
        case 8:
        case 9:
            SceneRenderer.renderFrame(g);
            break;
        }
    }

    protected void keyPressed(int keyCode)
    {
        m_rawKeyCode = keyCode;
        m_rawKeyCodeDebounced = keyCode;
        m_joystick |= keyBits(keyCode);
    }

    // Arrows and 2/4/6/8, fire and 5, and the two soft keys become key bits.
    private int keyBits(int keyCode)
    {
        switch (keyCode)
        {
        case KEY_NUM4: return 1;
        case KEY_NUM6: return 2;
        case KEY_NUM2: return 4;
        case KEY_NUM8: return 8;
        case KEY_NUM5: return 0x10;
        case -6: return 0x40;
        case -7: return 0x20;
        }
        if (keyCode >= 0)
            return 0;
        switch (getGameAction(keyCode))
        {
        case LEFT: return 1;
        case RIGHT: return 2;
        case UP: return 4;
        case DOWN: return 8;
        case FIRE: return 0x10;
        }
        return 0;
    }

    public static void setMasterState(int state)
    {
        m_masterState = state;
        m_loadStep = 0;
    }

    public static void shutdown()
    {
        m_running = false;
        m_thread = null;
        DDLSound.stopAndClose();
    }

    public static void releaseAll()
    {
        SceneRenderer.releaseImages();
        XMLMenuSystem.unload();
        m_LevelPlayers = null;
        m_CardType = null;
        m_inst = null;
    }

    // The stored settings take effect: sound, and vibration kept in global 255.
    private static void applySettings()
    {
        DDLSound.setSoundOnOff(XMLMenuSystem.m_soundOption == 1);
        DDLUtility.m_vibrateOn = XMLMenuSystem.m_GlobalArray[255] == 0 ? 1 : 0;
    }

    //------------------------------------------------------------------------
    // Record stores: "menu1" holds the settings in the menu system's layout,
    // "game" the saved game.
    //------------------------------------------------------------------------
    public static int ReadRMSData(int slot)
    {
        return 0;
    }

    public static int WriteRMSData(int slot)
    {
        if (slot != 255)
            return 0;
        XMLMenuSystem.m_GlobalArray[255] = DDLUtility.m_vibrateOn == 0 ? 1 : 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1026);
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(XMLMenuSystem.m_selectedLanguage);
            out.writeByte(XMLMenuSystem.m_soundOption);
            for (int i = 0; i < 256; i++)
                out.writeInt(XMLMenuSystem.m_GlobalArray[i]);
            return writeRecord("menu1", bytes.toByteArray());
        }
        catch (Exception e)
        {
            return 1;
        }
    }

    // Replaces the store's only record; 0 on success.
    private static int writeRecord(String name, byte[] data)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return 0;
        }
        catch (Exception e)
        {
            return 1;
        }
    }

    //------------------------------------------------------------------------
    // Level and play
    //------------------------------------------------------------------------
    private static void loadLevel(int level)
    {
    }

    private static void startLevel()
    {
    }

    public static void Game_SetState(int state)
    {
        m_gameState = state;
    }

    public static int EndCurrentTurn()
    {
        return 0;
    }

    public static void createDeckAuto()
    {
    }

    public static boolean canSnakePunch()
    {
        return false;
    }

    public static int getNarrativeInfo(int story, int line, int field)
    {
        return 0;
    }

    public static void Player_SetAnimation(int[] player, int a, int b)
    {
    }

    static int findTarget(int[] e, int n) { return 0; }
    static int[] focusTarget() { return scratch; }
    static void finishFrame(int keys) { }
    static void focusOn(int[] e) { }
    static int updateEntity(int[] e, int idx) { return 0; }
    static int[] stats() { return scratch; }
    static int checkEvents() { return 0; }
    static void updateObjects() { }
    static void updateTimers() { }
    static void applyEntityState(int[] e, int idx, int state) { }
    static int[] nextEntity() { return scratch; }
    static void applyEffect(int keys, int[] player) { }
    static int[] unlocked() { return null; }
    static int[] entityAt(int slot) { return null; }
    static int[] selectedEntity() { return null; }
    static int findHit(int x, int y) { return 0; }
    static void spawnAt(int cardSlot) { }
    static int checkTransition(int keys) { return 0; }
    static void placeAt(int[] e, int x, int y) { }
    static int[][] entityList() { return null; }
    static void delay(int ms) { }

    static byte[] levelData() { return null; }
    static String[] tileImagePaths() { return null; }
    static int[][] walls() { return null; }
    static int[][][] guardGrid() { return null; }
    static int[][][] altGrid() { return null; }
    static int[] guardGridInfo() { return null; }
    static int[] altGridInfo() { return null; }
    static byte[][] itemCells() { return null; }
    static byte[] gridMask() { return null; }
    static byte[] gridCursor() { return null; }
    static byte[][] coneOrigins() { return null; }
    static int[] tileMarkMasks() { return null; }
    static boolean[] switchStates() { return null; }
    static int[] laserTarget() { return null; }
    static int[] cameraTarget() { return null; }
    static int[][] objects() { return null; }
    static int[][] effects() { return null; }
    static int[][] particles() { return null; }
    static int[][] bossParts() { return null; }
    static byte[][][] actorKinds() { return null; }
    static short[][] animTable() { return null; }
    static int[] spriteSetIndex() { return null; }
    static String[] spriteDataPaths() { return null; }
    static int[] spriteDataSizes() { return null; }
    static String[] spriteImagePaths() { return null; }
    static String[] frameDataPaths() { return null; }
    static int[] frameDataSizes() { return null; }
    static byte[] loadFrameData(String name, int size) { return null; }
    static void copySprite(int[] src, int[] dst, int from, int to) { }
    static int distance(int[] a, int[] b) { return 0; }
    static boolean canSee(int[] actor, int actorIndex, int x, int y) { return false; }
    static boolean canReach(int[] actor, int x, int y) { return false; }
    static void placeOnPath(int[] s, int[] xs, int[] ys, int steps) { }
}
