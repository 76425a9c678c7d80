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
    private static Thread m_thread;
    private static boolean m_running;
    private static final int FRAME_MS = 50;

    // Master states: 0 start, 1 load the front end, 2 first-run setup, 3 front end,
    // 4 back to the front end, 6 load a level, 7 wait for a key, 8 play, 9 in-game menu.
    public static int m_masterState;
    private static int m_loadStep;
    private static int m_menuBeforePause;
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
    public static int[] drawPile = new int[30];
    public static boolean deckOn;

    // -- Sound
    public static int[] m_soundIndexes = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final String[] SOUNDS = {"sfx0", "sfx1", "sfx2", "sfx3", "sfx4", "sfx5", "sfx6", "sfx7"};
    private static final String[] MUSIC = {"music0"};
    public static int trackIndex;

    // -- Unnamed values: scene counters, one-shot flags, pending requests and debug toggles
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
    public static int[][] tourOrder;
    public static int[] alive;
    public static int[][] props = new int[0][];
    public static int[] focusPoint = new int[4];
    public static int[] cursorSprite = new int[34];
    public static int[][] bossPartTable = new int[3][34];
    public static int bossPartCount;
    public static int[] tileMarks = new int[40];
    public static int[] tileMarkOrigin = new int[2];
    public static int[][] pathX = new int[12][];
    public static int[][] pathY = new int[12][];
    public static int[] pathStep = new int[12];
    private static int m_bossShots;

    public Game(BaseProject parent)
    {
        m_Parent = parent;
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
            loadTables();
            DDLSound.loadSound(SOUNDS, SOUNDS.length, MUSIC, MUSIC.length);
            // A saved game sets the level and deck to continue with.
            m_NumSavedGames = ReadRMSData(1) < 0 ? 0 : 1;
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
        case 9:
            vars[30] = Math.max(vars[30], 1);
        case 2:
        case 3:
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
            // The world is redrawn every frame, so the camera settles and moves are seen.
            vars[30] = Math.max(vars[30], 1);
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
            // A story level reached is saved, so Continue and the random mode find it.
            if (m_gameType == 0 && m_CurrentLevel > 0 && m_CurrentLevel <= 9 && WriteRMSData(1) == 0)
                m_NumSavedGames = 1;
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
            // The prompt of state 7 is drawn through the menu graphics.
            XMLMenuSystem.m_menuGraphics = g;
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
        // The in-game menu opens over play and gives the play menu back when play resumes.
        // A story scene opens its own menu or popup again.
        if (state == 9 && m_masterState == 8)
        {
            m_menuBeforePause = XMLMenuSystem.m_CurrMenu;
            if (XMLMenuSystem.m_popupMenuOn)
                XMLMenuSystem.cancelPopupMenu();
            XMLMenuSystem.SetMenu(0, false);
        }
        else if (state == 8 && m_masterState == 9)
        {
            if (m_gameState == 26 || m_gameState == 36 || m_gameState == 37 || m_gameState == 42
                    || m_gameState == 43 || m_gameState == 46 || m_gameState == 50)
                Game_SetState(m_gameState);
            else
                XMLMenuSystem.SetMenu(m_menuBeforePause, false);
        }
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
    }

    // The stored settings take effect: sound, and vibration kept in global 255.
    private static void applySettings()
    {
        DDLSound.setSoundOnOff(XMLMenuSystem.m_soundOption == 1);
        DDLUtility.m_vibrateOn = XMLMenuSystem.m_GlobalArray[255] == 0 ? 1 : 0;
    }

    //------------------------------------------------------------------------
    // Record stores: "menu1" holds the settings in the menu system's layout, "game" the saved
    // game: the level to continue at, the highest level reached, and the deck's chosen counts.
    //------------------------------------------------------------------------
    // Slot 1 loads the saved game and answers its level; 127 answers the highest level reached.
    public static int ReadRMSData(int slot)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("game", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
            store.closeRecordStore();
            int level = in.readByte();
            int highest = in.readByte();
            if (slot == 127)
                return highest;
            int n = in.readByte();
            for (int i = 0; i < n && i < m_NumDeckEditorCardsAvailable; i++)
                m_DeckEditorAvailableCards[i * 3 + 2] = in.readByte();
            m_CurrentLevel = level;
            return level;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    // Slot 1 saves the game at the current level, 255 the settings; 0 on success.
    public static int WriteRMSData(int slot)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1026);
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            if (slot == 1)
            {
                out.writeByte(m_CurrentLevel);
                out.writeByte(Math.max(m_CurrentLevel, ReadRMSData(127)));
                out.writeByte(m_NumDeckEditorCardsAvailable);
                for (int i = 0; i < m_NumDeckEditorCardsAvailable; i++)
                    out.writeByte(m_DeckEditorAvailableCards[i * 3 + 2]);
                return writeRecord("game", bytes.toByteArray());
            }
            if (slot != 255)
                return 0;
            XMLMenuSystem.m_GlobalArray[255] = DDLUtility.m_vibrateOn == 0 ? 1 : 0;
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
    // Levels 0-15 share three layouts; layout 1 has the electric floor, layout 2 the boss.
    private static final int[] LEVEL_LAYOUT = {0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 0, 0, 0, 0, 0};
    private static final String[] TILE_IMAGES = new String[16];
    static
    {
        for (int i = 0; i < 16; i++)
            TILE_IMAGES[i] = "/tiles0.png";
    }
    private static final int ROW = 34;

    private static byte[] m_levelData;
    private static byte[][][] m_actorKinds;
    private static int[][] m_objects;
    private static int[][] m_walls;
    private static int[][] m_effects;
    private static int[][] m_particles;
    private static int[][] m_bossParts = new int[0][];
    private static int[][] m_routes;
    private static int[][] m_patrols;
    private static int[] m_camera;
    private static int[] m_freeLook = new int[ROW];
    private static int[] m_laser = new int[ROW];
    private static boolean[] m_switches = new boolean[2];
    private static byte[] m_gridCursor = new byte[2];

    // Reads the level's layout into the actor, object, prop and wall rows.
    private static void loadLevel(int level)
    {
        for (int i = 0; i < vars.length; i++)
            vars[i] = 0;
        for (int i = 0; i < flags.length; i++)
            flags[i] = false;
        for (int i = 0; i < pending.length; i++)
            pending[i] = false;
        byte[] d = DDLUtility.ReadByteArray("/level" + LEVEL_LAYOUT[level] + ".bin", 4096);
        int w = d[0], h = d[1];
        int p = 2 + w * h;
        m_levelData = new byte[p];
        System.arraycopy(d, 0, m_levelData, 0, p);
        vars[14] = w >> 2;

        int n = d[p++];
        m_LevelPlayers = new int[n][ROW];
        m_actorKinds = new byte[n][1][1];
        m_routes = new int[n][];
        alive = new int[n];
        for (int i = 0; i < n; i++, p += 7)
        {
            int[] a = m_LevelPlayers[i];
            m_actorKinds[i][0][0] = d[p];
            a[14] = d[p];
            a[0] = d[p + 1];
            placeInCell(a, d[p + 2], d[p + 3]);
            a[20] = d[p + 4] << 6;
            a[30] = d[p + 5];
            a[6] = d[p + 6] & 0xFF;
            a[7] = i == 0 ? 350 : 100;
            a[12] = 1;
            a[13] = i;
            alive[i] = 1;
        }
        vars[4] = n;
        // The intro tour visits the other actors, then ends on the player.
        tourOrder = new int[n][];
        for (int i = 1; i < n; i++)
            tourOrder[i - 1] = m_LevelPlayers[i];
        tourOrder[n - 1] = m_LevelPlayers[0];

        n = d[p++];
        m_objects = new int[n][ROW];
        for (int i = 0; i < n; i++, p += 4)
        {
            int[] o = m_objects[i];
            o[14] = d[p];
            placeInCell(o, d[p + 1], d[p + 2]);
            o[6] = d[p + 3];
            o[11] = 4;
            if (o[14] == 20)
            {
                // A door keeps its key card in [5]; [6] is its sensor, [4] how far it is open.
                o[5] = o[6];
                o[6] = 0;
                o[11] |= 0x800000 | 2;
            }
            // Doors (kind 20) are drawn by the door pass.
            o[12] = o[14] == 20 ? 6 : 2;
            o[13] = i;
        }
        vars[5] = n;

        n = d[p++];
        props = new int[n][ROW];
        for (int i = 0; i < n; i++, p += 3)
        {
            props[i][14] = d[p] + 1;
            props[i][1] = (d[p + 1] << 19) + (4 << 16);
            props[i][2] = (d[p + 2] << 19) + (8 << 16);
        }
        vars[3] = n;

        n = d[p++];
        m_patrols = new int[n][];
        for (int i = 0; i < n; i++)
        {
            int cells = d[p++];
            m_patrols[i] = new int[cells * 2];
            for (int k = 0; k < cells * 2; k++)
                m_patrols[i][k] = d[p++];
        }

        // Every wall cell becomes a wall row, so actors behind it are covered.
        int cw = w >> 2, count = 0;
        m_walls = new int[cw * (h >> 2)][];
        for (int cy = 0; cy < h >> 2; cy++)
            for (int cx = 0; cx < cw; cx++)
                if (isWall(cx, cy))
                {
                    int[] wall = m_walls[count++] = new int[ROW];
                    wall[1] = cx << 21;
                    wall[2] = cy << 21;
                    wall[4] = 4;
                    wall[5] = 4;
                    wall[7] = (cy + 1) << 5;
                    wall[12] = 5;
                }
        vars[6] = count;
        m_bossShots = 0;

        m_effects = new int[12][ROW];
        for (int i = 0; i < 12; i++)
        {
            m_effects[i][11] = 0x800;
            m_effects[i][12] = 4;
            m_effects[i][13] = i;
        }
        m_particles = new int[180][ROW];
        for (int i = 0; i < 180; i++)
            m_particles[i][11] = 0x800;
        // The boss's three parts stand on its cell, each a target with its own health.
        for (int i = 0; i < 3; i++)
        {
            bossPartTable[i] = new int[ROW];
            bossPartTable[i][13] = vars[4] + vars[5] + 12 + i;
            bossPartTable[i][11] = 0x800;
            if (m_CurrentLevel == 9)
            {
                System.arraycopy(m_LevelPlayers[1], 1, bossPartTable[i], 1, 3);
                bossPartTable[i][7] = 100;
                bossPartTable[i][11] = 0;
            }
        }
        bossPartCount = 0;
    }

    private static void placeInCell(int[] e, int cx, int cy)
    {
        e[1] = (cx << 21) + (1 << 20);
        e[2] = (cy << 21) + (1 << 20);
    }

    // A cell is a wall when its top-left tile is the wall tile.
    static boolean isWall(int cx, int cy)
    {
        int w = m_levelData[0];
        if (cx < 0 || cy < 0 || cx >= w >> 2 || cy >= m_levelData[1] >> 2)
            return true;
        return m_levelData[2 + (cy << 2) * w + (cx << 2)] == 1;
    }

    // The level's first scenes: incoming comms, the briefing, the tour, then the player's turn.
    private static void startLevel()
    {
        vars[29] = 1;
        vars[15] = -1;
        vars[28] = 20;
        m_turnId = 0;
        m_subTurnId = 0;
        m_numCardsInHand = 0;
        m_cardSelected = 0;
        m_switches[0] = m_switches[1] = false;
        m_Equipment = new int[2][2];
        m_endoflevelobjectiveFailMessageShow = false;
        m_CurrentLevelStart = m_CurrentLevel;
        buildDrawPile();
        m_camera = m_LevelPlayers[0];
        SceneRenderer.resetState();
        m_storyNumber = needBackStory ? 0 : 40 + m_CurrentLevel;
        needBackStory = false;
        m_storyLine = 0;
        Game_SetState(51);
        m_gameStateNext = 26;
    }

    // The draw pile: the 30 cards chosen in the deck editor, shuffled.
    private static void buildDrawPile()
    {
        int total = 0;
        for (int i = 0; i < m_NumDeckEditorCardsAvailable; i++)
            total += m_DeckEditorAvailableCards[i * 3 + 2];
        if (total != 30)
            createDeckAuto();
        int n = 0;
        for (int i = 0; i < m_NumDeckEditorCardsAvailable; i++)
            for (int k = m_DeckEditorAvailableCards[i * 3 + 2]; k > 0; k--)
                drawPile[n++] = m_DeckEditorAvailableCards[i * 3];
        for (int i = n - 1; i > 0; i--)
        {
            int j = (DDLUtility.getRandom() & 0x7FFF) % (i + 1);
            int t = drawPile[i];
            drawPile[i] = drawPile[j];
            drawPile[j] = t;
        }
        vars[34] = n;
        vars[31] = 0;
        vars[35] = 5;
        vars[36] = 20;
    }

    // Enters a scene and sets up what GameLoop only counts down or reads.
    public static void Game_SetState(int state)
    {
        int[] p = m_LevelPlayers[0];
        m_gameState = state;
        vars[30] = 5;
        switch (state)
        {
        case 1:
            vars[15] = -1;
            XMLMenuSystem.SetMenu(4, false);
            XMLMenuSystem.m_Selection = m_cardSelected;
            break;
        case 2:
            vars[18] = p[1];
            vars[19] = p[2];
            vars[20] = p[20];
            vars[15] = 0;
            m_itemCells[0][0] = (byte) (cellX(p) << 2);
            m_itemCells[0][1] = (byte) (cellY(p) << 2);
            markReach(p);
            break;
        case 6:
            XMLMenuSystem.SetMenu(6, false);
            break;
        case 7: case 9: case 10: case 11: case 12:
            vars[28] = 10;
            break;
        case 8:
            attack();
            break;
        case 13:
            if (!chooseTargets())
                Game_SetState(1);
            break;
        case 16: case 41:
            vars[28] = 8;
            break;
        case 20:
        {
            // A camera turns a quarter; seeing the player raises the alert, a gun camera fires.
            int[] e = m_LevelPlayers[m_turnId];
            e[20] = (e[20] + 64) & 0xFF;
            if (seesPlayer(e, m_turnId))
            {
                vars[25] = 100;
                e[11] |= 1024;
                if (e[14] >= 6)
                    hurt(p, 0, 40);
            }
            break;
        }
        case 22:
            vars[35] = 5;
            break;
        case 23:
            vars[36] = 20;
            break;
        case 25: case 45:
            XMLMenuSystem.SetMenu(11, false);
            break;
        case 37:
            // After the failed and game-over stories the level is failed.
            if (m_storyNumber == 33 || m_storyNumber == 34)
                m_gameStateNext = 30;
        case 26: case 36: case 42:
            XMLMenuSystem.SetMenu(12, false);
            break;
        case 28:
            vars[28] = 10;
            if (m_turnId == 0 && m_subTurnId >= 2)
                XMLMenuSystem.SetMenu(3, false);
            break;
        case 29: case 30:
            vars[28] = 100;
            break;
        case 31:
        {
            int q = (p[20] & 0xFF) >> 6;
            m_gridCursor[0] = (byte) (3 + (q == 1 ? 1 : q == 3 ? -1 : 0));
            m_gridCursor[1] = (byte) (3 + (q == 2 ? 1 : q == 0 ? -1 : 0));
            focusPoint[1] = p[1];
            focusPoint[2] = p[2];
            break;
        }
        case 43: case 46: case 50:
            XMLMenuSystem.setPopupMenu(13);
            break;
        case 44:
            vars[24] = 0;
            vars[28] = 20;
            flags[15] = false;
            break;
        case 47:
            vars[7] = 1;
            while (vars[7] < vars[4] && alive[vars[7]] == 0)
                vars[7]++;
            vars[28] = vars[7] < vars[4] && m_LevelPlayers[vars[7]][0] == 8 ? 120 : 40;
            break;
        case 48: case 49:
            vars[28] = 30;
            break;
        case 51:
            flags[19] = false;
            vars[41] = 0;
            break;
        }
    }

    // The player's turn ends: the next active actor moves, or the round goes back to the player.
    public static int EndCurrentTurn()
    {
        // A powered electric floor under the player hurts at the end of the player's turn.
        int[] p = m_LevelPlayers[0];
        for (int i = 0; m_turnId == 0 && i < vars[5]; i++)
        {
            int[] o = m_objects[i];
            if ((o[14] == 13 && !m_switches[0] || o[14] == 14 && !m_switches[1]) && cellX(o) == cellX(p) && cellY(o) == cellY(p))
                hurt(p, 0, 50);
        }
        do
        {
            m_turnId++;
        }
        while (m_turnId < vars[4] && (m_LevelPlayers[m_turnId][11] & 0x800) != 0);
        m_subTurnId = 0;
        if (m_turnId < vars[4])
            return 15;
        m_turnId = 0;
        return 1;
    }

    // Chooses 30 cards, one copy of each owned card in turn until the deck is full.
    public static void createDeckAuto()
    {
        int total = 0;
        for (int i = 0; i < m_NumDeckEditorCardsAvailable; i++)
            m_DeckEditorAvailableCards[i * 3 + 2] = 0;
        for (boolean added = true; added && total < 30;)
        {
            added = false;
            for (int i = 0; i < m_NumDeckEditorCardsAvailable && total < 30; i++)
                if (m_DeckEditorAvailableCards[i * 3 + 2] < m_DeckEditorAvailableCards[i * 3 + 1])
                {
                    m_DeckEditorAvailableCards[i * 3 + 2]++;
                    total++;
                    added = true;
                }
        }
    }

    // Reads the card table, the owned cards and the story lengths.
    private static void loadTables()
    {
        byte[] c = DDLUtility.ReadByteArray("/cards.bin", 1 + 64 * 24);
        m_CardType = new int[c[0] * 12];
        for (int i = 0; i < m_CardType.length; i++)
            m_CardType[i] = (short) ((c[1 + 2 * i] & 0xFF) | (c[2 + 2 * i] << 8));
        byte[] k = DDLUtility.ReadByteArray("/carddecks.bin", 647);
        m_NumDeckEditorCardsAvailable = k[1] & 0xFF;
        m_DeckEditorAvailableCards = new int[m_NumDeckEditorCardsAvailable * 3];
        for (int i = 0; i < m_NumDeckEditorCardsAvailable; i++)
        {
            m_DeckEditorAvailableCards[i * 3] = i;
            m_DeckEditorAvailableCards[i * 3 + 1] = k[2 + i];
        }
        byte[] t = DDLUtility.ReadByteArray("/narrative.bin", 256);
        m_narrativeText = new int[1 + t[0]];
        for (int i = 0; i < m_narrativeText.length; i++)
            m_narrativeText[i] = t[i];
    }

    // Story pages: field 0 the text's string id, 1 the page (its entry), 3 the title entry of
    // string 79 (0 briefing, 1 comms, 2 debriefing).
    public static int getNarrativeInfo(int story, int line, int field)
    {
        switch (field)
        {
        case 0:
            return 80 + story;
        case 1:
            return line;
        default:
            return story >= 60 ? 2 : story >= 40 || story == 0 ? 0 : 1;
        }
    }


    static int[] freeLookPoint() { return m_freeLook; }
    static void focusOn(int[] e) { m_camera = e; }
    static int[] cameraTarget() { return m_camera; }
    static void applyEntityState(int[] e, int idx, int state) { }
    static int[][] routes() { return m_routes; }
    static void delay(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    static byte[] levelData() { return m_levelData; }
    static String[] tileImagePaths() { return TILE_IMAGES; }
    static int[][] walls() { return m_walls; }
    static int[][][] guardGrid() { return m_reach; }
    static int[][][] altGrid() { return m_reach; }
    static int[] guardGridInfo() { return m_reachInfo; }
    static int[] altGridInfo() { return m_reachInfo; }
    static byte[][] itemCells() { return m_itemCells; }
    static byte[] gridCursor() { return m_gridCursor; }
    static byte[][] coneOrigins() { return CONE_ORIGINS; }
    static int[] tileMarkMasks() { return null; }
    static boolean[] switchStates() { return m_switches; }
    // The laser's end; its [4], the frames left, GameLoop counts down on the boss level.
    static int[] laserTarget() { return m_laser; }
    static int[][] objects() { return m_objects; }
    static int[][] effects() { return m_effects; }
    static int[][] particles() { return m_particles; }
    static int[][] bossParts() { return m_bossParts; }
    static byte[][][] actorKinds() { return m_actorKinds; }
    static short[][] animTable() { return ANIM; }
    static int[] spriteSetIndex() { return new int[16]; }
    static String[] spriteDataPaths() { return new String[] {"/props0.bin"}; }
    static int[] spriteDataSizes() { return new int[] {28}; }
    static String[] spriteImagePaths() { return new String[] {"/props0_mb.png"}; }
    static String[] frameDataPaths() { return new String[] {"/props0_mb.mbn"}; }
    static int[] frameDataSizes() { return new int[] {44}; }

    // Animation rows: 0 the player, 1 guards, 2 patrol bots; 32 states of 8 entries each
    // (first frame, frames per direction, directions, timer divisor). Every state shows one
    // frame per facing quarter.
    private static final short[][] ANIM = new short[3][256];
    static
    {
        for (int r = 0; r < 3; r++)
            for (int s = 0; s < 256; s += 8)
            {
                ANIM[r][s + 1] = 1;
                ANIM[r][s + 2] = 4;
                ANIM[r][s + 3] = 1;
            }
    }

    // Multibox sheets (.mbn) get their offset tables rebuilt; plain frame tables are read as is.
    static byte[] loadFrameData(String name, int size)
    {
        if (name.endsWith(".mbn"))
            return DDLUtility.LoadAndUnpackMultiboxFile(name, size);
        return DDLUtility.ReadByteArray(name, size);
    }

    static void copySprite(int[] src, int[] dst, int from, int to)
    {
        System.arraycopy(src, from, dst, from, to - from + 1);
    }

    static int distance(int[] a, int[] b)
    {
        return Math.abs((a[1] - b[1]) >> 16) + Math.abs((a[2] - b[2]) >> 16);
    }


    //------------------------------------------------------------------------
    // Play rules
    //------------------------------------------------------------------------
    private static int[] m_targetable = new int[0];
    private static byte[][] m_itemCells = new byte[16][2];
    private static int[][][] m_reach;
    private static int[] m_reachInfo = new int[5];
    private static final byte[][] CONE_ORIGINS = new byte[24][];
    static
    {
        for (int i = 0; i < 24; i++)
            CONE_ORIGINS[i] = new byte[] {3, 3};
    }

    private static int cellX(int[] e) { return e[1] >> 21; }
    private static int cellY(int[] e) { return e[2] >> 21; }
    private static boolean active(int[] e) { return (e[11] & 0x800) == 0; }
    private static int cellsApart(int[] a, int[] b) { return Math.max(Math.abs(cellX(a) - cellX(b)), Math.abs(cellY(a) - cellY(b))); }
    private static int card(int field) { return m_CardType[m_UseCardId * 12 + field]; }

    // The active actor standing in a cell, or -1.
    private static int actorIn(int cx, int cy)
    {
        for (int i = 0; i < vars[4]; i++)
            if (active(m_LevelPlayers[i]) && cellX(m_LevelPlayers[i]) == cx && cellY(m_LevelPlayers[i]) == cy)
                return i;
        return -1;
    }

    // A closed door or a wall blocks a cell.
    private static boolean blocked(int cx, int cy)
    {
        if (isWall(cx, cy))
            return true;
        for (int i = 0; i < vars[5]; i++)
        {
            int[] o = m_objects[i];
            if (o[14] == 20 && o[4] < 100 && cellX(o) == cx && cellY(o) == cy)
                return true;
        }
        return false;
    }

    // Straight line from the actor's cell centre to the point, in 8-pixel steps, through no wall.
    static boolean canSee(int[] actor, int actorIndex, int x, int y)
    {
        int dx = x - actor[1], dy = y - actor[2];
        int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 19) + 1;
        for (int k = 1; k < steps; k++)
            if (isWall((int) ((actor[1] + (long) dx * k / steps) >> 21), (int) ((actor[2] + (long) dy * k / steps) >> 21)))
                return false;
        return true;
    }

    // The actor's cone holds the cell of the point, and nothing stands in the way.
    private static boolean inCone(int[] a, int idx, int[] target)
    {
        int row = (a[30] << 2) + ((a[20] & 0xFF) >> 6);
        int col = cellX(target) - cellX(a) + CONE_ORIGINS[row][0];
        int line = cellY(target) - cellY(a) + CONE_ORIGINS[row][1];
        return col >= 0 && col < 8 && line >= 0 && line < 8 && ViewCones.masks()[row][(line << 3) + col] == 1
                && canSee(a, idx, target[1], target[2]);
    }

    // A player hidden in the box (equipment type 1) is not seen.
    private static boolean seesPlayer(int[] a, int idx)
    {
        if (m_Equipment[0][0] == 1 || m_Equipment[1][0] == 1)
            return false;
        return inCone(a, idx, m_LevelPlayers[0]);
    }

    private static int facingTo(int dx, int dy)
    {
        return Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 64 : 192) : (dy > 0 ? 128 : 0);
    }

    private static final int[] STEP_X = {-1, 1, 0, 0};
    private static final int[] STEP_Y = {0, 0, -1, 1};

    public static boolean canSnakePunch()
    {
        int[] p = m_LevelPlayers[0];
        int i = actorIn(cellX(p) + (p[20] == 64 ? 1 : p[20] == 192 ? -1 : 0),
                cellY(p) + (p[20] == 128 ? 1 : p[20] == 0 ? -1 : 0));
        return i > 0 && m_LevelPlayers[i][14] == 1;
    }

    // Posture 0 lies down (state 11 frames), any other stands in the given state.
    public static void Player_SetAnimation(int[] player, int state, int posture)
    {
        player[25] = posture == 0 ? 1 : 0;
        player[21] = posture == 0 ? 11 : state;
    }

    // Scene 3: the arrows lay the path cell by cell up to the card's move points, stepping back
    // onto the previous cell takes a cell off; fire ends it, back returns the card.
    static void layMovePath(int keys, int[] player)
    {
        for (int k = 0; k < 4; k++)
            if ((keys & 1 << k) != 0)
            {
                int cx = cellX(player) + STEP_X[k], cy = cellY(player) + STEP_Y[k];
                int n = vars[15];
                if (n > 0 && m_itemCells[n - 1][0] == cx << 2 && m_itemCells[n - 1][1] == cy << 2)
                    vars[15]--;
                else if (n < card(1) && n < 15 && !blocked(cx, cy) && actorIn(cx, cy) < 0 && !onPath(cx, cy))
                {
                    vars[15]++;
                    m_itemCells[vars[15]][0] = (byte) (cx << 2);
                    m_itemCells[vars[15]][1] = (byte) (cy << 2);
                }
                else
                    return;
                placeInCell(player, (m_itemCells[vars[15]][0] & 0xFF) >> 2, (m_itemCells[vars[15]][1] & 0xFF) >> 2);
                player[20] = facingTo(STEP_X[k], STEP_Y[k]);
                return;
            }
        if ((keys & 0x50) != 0 && vars[15] > 0)
            Game_SetState(5);
        else if ((keys & 0x20) != 0)
        {
            player[1] = vars[18];
            player[2] = vars[19];
            player[20] = vars[20];
            vars[15] = -1;
            Game_SetState(1);
        }
    }

    private static boolean onPath(int cx, int cy)
    {
        for (int i = 0; i <= vars[15]; i++)
            if (m_itemCells[i][0] == cx << 2 && m_itemCells[i][1] == cy << 2)
                return true;
        return false;
    }

    // The cells the move can reach, boxed until the first step.
    private static void markReach(int[] p)
    {
        int n = 2 * card(1) + 1, c = card(1);
        m_reach = new int[n][n][1];
        m_reachInfo = new int[] {n, cellX(p) << 2, cellY(p) << 2, c, c};
        for (int r = 0; r < n; r++)
            for (int q = 0; q < n; q++)
            {
                int cx = cellX(p) + q - c, cy = cellY(p) + r - c;
                if (Math.abs(q - c) + Math.abs(r - c) <= c && !blocked(cx, cy) && actorIn(cx, cy) < 0)
                    m_reach[r][q][0] = 1;
            }
    }

    // The combined target list: actors, objects, the 12 effects, then the 3 boss parts.
    static int[] entityAt(int slot)
    {
        if (slot < vars[4])
            return m_LevelPlayers[slot];
        slot -= vars[4];
        if (slot < vars[5])
            return m_objects[slot];
        slot -= vars[5];
        return slot < 12 ? m_effects[slot] : bossPartTable[slot - 12];
    }

    static int[] targetable() { return m_targetable; }

    static int[] selectedEntity() { return entityAt(m_LevelPlayers[0][26]); }

    // Scene 13 opens on the targets within the card's range and in sight; with none it is refused.
    private static boolean chooseTargets()
    {
        int[] p = m_LevelPlayers[0];
        vars[39] = vars[4] + vars[5] + 15;
        m_targetable = new int[vars[39]];
        int first = -1;
        for (int s = 1; s < vars[39]; s++)
        {
            int[] e = entityAt(s);
            boolean target = s < vars[4] ? e[14] != 11
                    : s < vars[4] + vars[5] ? e[14] == 30 || e[14] == 7 || e[14] == 15
                    : s >= vars[39] - 3 && m_CurrentLevel == 9 && e[7] > 0;
            if (target && active(e) && cellsApart(e, p) <= p[27]
                    && canSee(p, 0, e[1], e[2]))
            {
                m_targetable[s] = 1;
                if (first < 0)
                    first = s;
            }
        }
        p[26] = first;
        return first > 0;
    }

    // Scene 8: the shot hits the chosen target.
    private static void attack()
    {
        int[] p = m_LevelPlayers[0];
        int[] e = selectedEntity();
        p[20] = facingTo(e[1] - p[1], e[2] - p[2]);
        p[21] = 8;
        int slot = p[26];
        if (slot >= vars[4] && slot < vars[4] + vars[5])
        {
            // A barrel explodes, a power box goes off.
            e[11] |= 0x800;
            if (e[14] == 30)
                explode(e[1], e[2]);
            else
                m_switches[e[14] == 7 ? 0 : 1] = true;
        }
        else
            hurt(e, slot, 25 * card(6));
        m_gameStateNext = 28;
        vars[28] = 30;
        if (exploding())
            vars[28] = 40;
    }

    // Lowers health; at 0 an enemy is out of the level, the player dies.
    private static void hurt(int[] e, int idx, int damage)
    {
        e[7] -= damage;
        e[11] |= 256;
        if (e[7] > 0)
            return;
        e[7] = 0;
        if (e == m_LevelPlayers[0])
            pending[1] = true;
        else
        {
            e[11] |= 0x800;
            if (idx < vars[4])
                alive[idx] = 0;
            // The boss falls with its three parts, and that wins the level.
            if (m_CurrentLevel == 9 && !active(bossPartTable[0]) && !active(bossPartTable[1]) && !active(bossPartTable[2]))
            {
                m_LevelPlayers[1][11] |= 0x800;
                alive[1] = 0;
                m_storyNumber = 69;
                m_storyLine = 0;
                pending[0] = true;
            }
        }
    }

    private static boolean exploding()
    {
        for (int i = 0; i < 12; i++)
            if (active(m_effects[i]) && m_effects[i][17] == 1)
                return true;
        return false;
    }

    // Starts an explosion at the point: effect rows with [17] 1 are drawn by scene 21.
    private static void explode(int x, int y)
    {
        int i = freeEffect();
        if (i < 0)
            return;
        int[] f = m_effects[i];
        f[1] = x;
        f[2] = y;
        f[11] = 0;
        f[14] = 1;
        f[16] = 0;
        f[17] = 1;
        vars[51] = x;
        vars[52] = y;
    }

    // The first effect row not in use, or -1.
    private static int freeEffect()
    {
        for (int i = 0; i < 12; i++)
            if (!active(m_effects[i]))
                return i;
        return -1;
    }

    // Scene 31: the cursor moves over the grid cells, fire throws at it, back returns the card.
    static int aimThrow(int keys)
    {
        byte[] mask = gridMask();
        for (int k = 0; k < 4; k++)
        {
            int col = m_gridCursor[0] + STEP_X[k], row = m_gridCursor[1] + STEP_Y[k];
            if ((keys & 1 << k) != 0 && col >= 0 && col < 8 && row >= 0 && row < 8 && mask[(row << 3) + col] == 1)
            {
                m_gridCursor[0] = (byte) col;
                m_gridCursor[1] = (byte) row;
            }
        }
        if ((keys & 0x50) != 0)
        {
            int cx = (focusPoint[1] >> 21), cy = (focusPoint[2] >> 21);
            if (isWall(cx, cy))
                return 0;
            explode((cx << 21) + (1 << 20), (cy << 21) + (1 << 20));
            m_guardsHeardGrenade = true;
            m_gameStateNext = 28;
            return 21;
        }
        if ((keys & 0x20) != 0)
            Game_SetState(1);
        return 0;
    }

    static byte[] gridMask()
    {
        int[] p = m_LevelPlayers[0];
        return ViewCones.masks()[(p[30] << 2) + ((p[20] & 0xFF) >> 6)];
    }

    // The explosion's end: every actor and barrel in its cell or next to it is hit.
    static int endExplosion(int x, int y)
    {
        for (int i = 0; i < 12; i++)
            m_effects[i][11] |= 0x800;
        int cx = x >> 21, cy = y >> 21;
        for (int i = 0; i < vars[4]; i++)
        {
            int[] a = m_LevelPlayers[i];
            if (active(a) && Math.abs(cellX(a) - cx) <= 1 && Math.abs(cellY(a) - cy) <= 1)
                hurt(a, i, 100);
        }
        for (int i = 0; i < vars[5]; i++)
            if (m_objects[i][14] == 30 && active(m_objects[i]) && Math.abs(cellX(m_objects[i]) - cx) <= 1
                    && Math.abs(cellY(m_objects[i]) - cy) <= 1)
            {
                m_objects[i][11] |= 0x800;
                explode(m_objects[i][1], m_objects[i][2]);
                vars[28] = 40;
                return 21;
            }
        // The noise raises the alert.
        vars[25] = Math.max(vars[25], 50);
        return 0;
    }

    // Scene 28 consumes the used card from the hand.
    static void discardCard(int cardSlot)
    {
        for (int i = cardSlot; i < 5; i++)
            m_CardsInHand[i] = m_CardsInHand[i + 1];
        if (m_numCardsInHand > 0)
            m_numCardsInHand--;
        if (m_cardSelected >= m_numCardsInHand)
            m_cardSelected = m_numCardsInHand > 0 ? m_numCardsInHand - 1 : 0;
    }

    // Free look: the arrows move the look point by a cell; the keys are used up here, since
    // GameLoop leaves the frame before it clears them.
    static void moveFreeLook(int keys)
    {
        m_joystick = 0;
        for (int k = 0; k < 4; k++)
            if ((keys & 1 << k) != 0)
            {
                m_freeLook[1] += STEP_X[k] << 21;
                m_freeLook[2] += STEP_Y[k] << 21;
            }
    }

    // The player's health reached 0: the game-over story over the comms, then the failed level.
    static int startGameOver(int[] e, int n)
    {
        e[21] = 17;
        // The story is the player's screen, whoever's turn it was.
        m_turnId = 0;
        m_storyNumber = 34;
        m_storyLine = 0;
        m_gameStateNext = 37;
        return 51;
    }

    // One pass of an actor: the player's actions run out their time, the actor whose turn it is
    // acts.
    static int updateEntity(int[] e, int idx)
    {
        if (idx == 0 && m_turnId == 0)
        {
            switch (m_gameState)
            {
            case 8:
                // Scene 35 looks at an actor hit; other targets end the action at once.
                return exploding() ? 21 : e[26] < vars[4] ? 35 : 28;
            case 7: case 9: case 10: case 11: case 12:
                return --vars[28] <= 0 ? 28 : 0;
            }
            return 0;
        }
        if (idx != m_turnId || !active(e))
            return 0;
        if ((m_gameState == 16 || m_gameState == 41) && --vars[28] <= 0)
            return enemyAct(e, idx);
        return 0;
    }

    // An enemy's action: attack a player it sees in reach, else walk its route or patrol.
    private static int enemyAct(int[] e, int idx)
    {
        int[] p = m_LevelPlayers[0];
        int shot = 0;
        if (e[14] == 11)
        {
            shot = m_bossShots++ % 3;
            e[18] = 0;
        }
        if (shot == 2)
        {
            // The boss stamps on the player's cell and the cells around it that it reaches.
            e[18] = 38;
            tileMarkOrigin[0] = cellX(p);
            tileMarkOrigin[1] = cellY(p);
            for (int k = 0; k < 25; k++)
            {
                int dx = k % 5 - 2, dy = k / 5 - 2;
                tileMarks[k] = Math.abs(dx) > 1 || Math.abs(dy) > 1
                        || !canReach(e, ((cellX(p) + dx) << 21) + (1 << 20), ((cellY(p) + dy) << 21) + (1 << 20)) ? 0 : dx == 0 && dy == 0 ? 2 : 1;
            }
            if (tileMarks[12] != 0)
                hurt(p, 0, 60);
            return 49;
        }
        int i = shot == 1 ? freeEffect() : -1;
        if (i >= 0)
        {
            // The boss's actions go in turn: laser, missile, stamp. The missile flies at the
            // player's cell on an arc with a trail, then explodes there.
            int[] f = m_effects[i];
            pathX[i] = new int[] {e[1], p[1]};
            pathY[i] = new int[] {e[2], p[2]};
            pathStep[i] = 2;
            f[4] = 0;
            f[6] = i;
            f[11] = 0;
            f[14] = 5;
            f[17] = 3;
            f[18] = facingTo(p[1] - e[1], p[2] - e[2]);
            placeOnPath(f, pathX[i], pathY[i], 2);
            m_gameStateNext = 28;
            vars[28] = 40;
            return 21;
        }
        if (e[14] == 11)
        {
            // The boss fires its laser at the player, through anything but walls.
            m_laser[1] = p[1];
            m_laser[2] = p[2];
            m_laser[4] = 60;
            e[20] = facingTo(p[1] - e[1], p[2] - e[2]);
            if (canSee(e, idx, p[1], p[2]))
                hurt(p, 0, 40);
            return 28;
        }
        boolean sees = seesPlayer(e, idx);
        if (sees && vars[25] == 0)
        {
            vars[25] = 100;
            m_gameStateNext = 28;
            return 47;
        }
        int dist = cellsApart(p, e);
        if (sees && dist <= (e[14] == 1 ? 2 : 1))
        {
            e[20] = facingTo(p[1] - e[1], p[2] - e[2]);
            e[21] = 8;
            hurt(p, 0, e[14] == 1 ? 60 : 30);
            return 28;
        }
        int[] route = m_routes[idx];
        if (route != null && e[33] < route[0])
        {
            e[33]++;
            stepTo(e, route[2 * e[33] - 1], route[2 * e[33]]);
        }
        else if (e[6] != 255 && e[6] < m_patrols.length)
        {
            int[] path = m_patrols[e[6]];
            int next = (e[24] + 1) % (path.length >> 1);
            if (stepTo(e, path[next << 1], path[(next << 1) + 1]))
                e[24] = next;
        }
        return 28;
    }

    // One cell towards the target cell; true when it arrived.
    private static boolean stepTo(int[] e, int tx, int ty)
    {
        int dx = tx - cellX(e), dy = ty - cellY(e);
        if (dx == 0 && dy == 0)
            return true;
        int sx = Math.abs(dx) >= Math.abs(dy) ? Integer.signum(dx) : 0;
        int sy = sx == 0 ? Integer.signum(dy) : 0;
        e[20] = facingTo(sx, sy);
        e[21] = 1;
        if (!blocked(cellX(e) + sx, cellY(e) + sy) && actorIn(cellX(e) + sx, cellY(e) + sy) < 0)
            placeInCell(e, cellX(e) + sx, cellY(e) + sy);
        return cellX(e) == tx && cellY(e) == ty;
    }

    // Scene 47 sends a guard to the player: its route is the cells of a straight walk there.
    static void routeTo(int[] e, int x, int y)
    {
        int idx = e[13];
        int cx = cellX(e), cy = cellY(e), tx = x >> 21, ty = y >> 21;
        int[] route = new int[64];
        int n = 0;
        while ((cx != tx || cy != ty) && n < 31)
        {
            if (cx != tx && !blocked(cx + Integer.signum(tx - cx), cy))
                cx += Integer.signum(tx - cx);
            else if (cy != ty && !blocked(cx, cy + Integer.signum(ty - cy)))
                cy += Integer.signum(ty - cy);
            else
                break;
            route[1 + 2 * n] = cx;
            route[2 + 2 * n] = cy;
            n++;
        }
        // The route stops next to the player; an actor that cannot move keeps its own cell.
        if (n == 0)
        {
            route[1] = cx;
            route[2] = cy;
        }
        route[0] = Math.max(n - 1, 1);
        m_routes[idx] = route;
    }

    // The turn's after-pass work: explosions advance a frame, flying missiles move along their
    // paths.
    static void updateEffects()
    {
        for (int i = 0; i < 12; i++)
        {
            int[] f = m_effects[i];
            if (!active(f))
                continue;
            if (f[17] == 1)
                f[16] = Math.min(f[16] + 3, 108);
            else if (f[17] == 3)
            {
                // A flying missile: at the end of its path it explodes.
                f[4] = Math.min(f[4] + 16, 255);
                placeOnPath(f, pathX[i], pathY[i], pathStep[i]);
                if (f[4] == 255)
                {
                    f[17] = 1;
                    f[16] = 0;
                    vars[51] = f[1];
                    vars[52] = f[2];
                }
            }
        }
    }

    // The camera of the boss level follows a flying missile.
    static int[] missileOrCamera()
    {
        for (int i = 0; i < 12; i++)
            if (active(m_effects[i]) && m_effects[i][17] == 3)
                return m_effects[i];
        return m_camera;
    }

    // Progress [4] 0..255 along the path's points; the height [3] makes an arc over it.
    static void placeOnPath(int[] s, int[] xs, int[] ys, int steps)
    {
        int along = s[4] * (steps - 1);
        int k = Math.min(along >> 8, steps - 2), part = along - (k << 8);
        s[1] = xs[k] + (int) ((long) (xs[k + 1] - xs[k]) * part >> 8);
        s[2] = ys[k] + (int) ((long) (ys[k + 1] - ys[k]) * part >> 8);
        s[3] = DDLUtility.m_sintab[(s[4] >> 1) & 0xFF] * 32;
    }

    private static boolean equipped(int cardId)
    {
        return m_Equipment[0][1] == cardId && m_Equipment[0][0] != 0 || m_Equipment[1][1] == cardId && m_Equipment[1][0] != 0;
    }

    // What the player's cell does once a move is done: the exit wins the level, a key card is
    // picked up and equipped, a card pickup joins the hand.
    static int checkEvents()
    {
        int[] p = m_LevelPlayers[0];
        if (m_turnId != 0 || m_gameState != 1 || pending[0])
            return 0;
        for (int i = 0; i < vars[5]; i++)
        {
            int[] o = m_objects[i];
            if (!active(o) || cellX(o) != cellX(p) || cellY(o) != cellY(p))
                continue;
            switch (o[14])
            {
            case 1:
                m_storyNumber = 60 + m_CurrentLevel;
                m_storyLine = 0;
                pending[0] = true;
                return 0;
            case 3: case 5: case 6:
                o[11] |= 0x800;
                m_KeyCardToForceEquip = o[6];
                m_cardSelected = 0;
                return 45;
            case 2:
                if (m_numCardsInHand < 6)
                {
                    o[11] |= 0x800;
                    m_CardsInHand[m_numCardsInHand++] = o[6];
                    XMLMenuSystem.SetMenu(4, false);
                }
                return 0;
            }
        }
        return 0;
    }

    // Doors slide open while the player stands next to them with their key card equipped.
    static void updateObjects()
    {
        int[] p = m_LevelPlayers[0];
        for (int i = 0; i < vars[5]; i++)
        {
            int[] o = m_objects[i];
            if (o[14] != 20)
                continue;
            boolean near = Math.abs(cellX(o) - cellX(p)) + Math.abs(cellY(o) - cellY(p)) == 1;
            o[6] = near ? (equipped(o[5]) ? 100 : 50) : 0;
            if (o[6] == 100 && o[4] < 100)
                o[4] += 10;
        }
    }

    // The boss reaches a cell that is open and in its sight.
    static boolean canReach(int[] actor, int x, int y)
    {
        return !isWall(x >> 21, y >> 21) && canSee(actor, 1, x, y);
    }
}
