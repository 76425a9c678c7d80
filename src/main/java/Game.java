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
            loadTables();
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
    private static final String[] TILE_IMAGES = {"/tiles0.png"};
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
    private static int[] m_stats = new int[8];
    private static int[] m_laser = new int[ROW];
    private static boolean[] m_switches = new boolean[2];
    private static byte[] m_gridCursor = new byte[2];

    // Reads the level's layout into the actor, object, prop and wall rows.
    private static void loadLevel(int level)
    {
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
        actors = new int[n][];
        for (int i = 1; i < n; i++)
            actors[i - 1] = m_LevelPlayers[i];
        actors[n - 1] = m_LevelPlayers[0];

        n = d[p++];
        m_objects = new int[n][ROW];
        for (int i = 0; i < n; i++, p += 4)
        {
            int[] o = m_objects[i];
            o[14] = d[p];
            placeInCell(o, d[p + 1], d[p + 2]);
            o[6] = d[p + 3];
            o[11] = 4;
            // Doors sit on the cell's top edge and are drawn by the door pass.
            o[12] = o[14] == 6 ? 6 : 2;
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
        for (int i = 0; i < 3; i++)
            bossPartTable[i][13] = vars[4] + vars[5] + 12 + i;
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
        for (int i = 0; i < vars.length; i++)
            vars[i] = 0;
        for (int i = 0; i < flags.length; i++)
            flags[i] = false;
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
                source[n++] = m_DeckEditorAvailableCards[i * 3];
        for (int i = n - 1; i > 0; i--)
        {
            int j = (DDLUtility.getRandom() & 0x7FFF) % (i + 1);
            int t = source[i];
            source[i] = source[j];
            source[j] = t;
        }
        vars[34] = n;
        vars[31] = 0;
        vars[35] = 5;
        vars[36] = 20;
    }

    public static void Game_SetState(int state)
    {
        m_gameState = state;
        vars[30] = 5;
        switch (state)
        {
        case 1:
            XMLMenuSystem.SetMenu(4, false);
            XMLMenuSystem.m_Selection = m_cardSelected;
            break;
        case 22:
            vars[35] = 5;
            break;
        case 23:
            vars[36] = 20;
            break;
        case 26: case 36: case 37: case 42:
            XMLMenuSystem.SetMenu(12, false);
            break;
        case 43: case 46: case 50:
            XMLMenuSystem.setPopupMenu(13);
            break;
        case 44:
            vars[24] = 0;
            vars[28] = 20;
            flags[15] = false;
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

    public static boolean canSnakePunch()
    {
        return false;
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

    public static void Player_SetAnimation(int[] player, int a, int b)
    {
    }

    static int findTarget(int[] e, int n) { return 0; }
    static int[] focusTarget() { return m_freeLook; }
    static void finishFrame(int keys) { }
    static void focusOn(int[] e) { m_camera = e; }
    static int[] cameraTarget() { return m_camera; }
    static int updateEntity(int[] e, int idx) { return 0; }
    static int[] stats() { return m_stats; }
    static int checkEvents() { return 0; }
    static void updateObjects() { }
    static void updateTimers() { }
    static void applyEntityState(int[] e, int idx, int state) { }
    static int[] nextEntity() { return m_camera; }
    static void applyEffect(int keys, int[] player) { }
    static int[] unlocked() { return null; }
    static int[] entityAt(int slot) { return null; }
    static int[] selectedEntity() { return m_camera; }
    static int findHit(int x, int y) { return 0; }
    static void spawnAt(int cardSlot) { }
    static int checkTransition(int keys) { return 0; }
    static void placeAt(int[] e, int x, int y) { }
    static int[][] entityList() { return m_routes; }
    static void delay(int ms) { }

    static byte[] levelData() { return m_levelData; }
    static String[] tileImagePaths() { return TILE_IMAGES; }
    static int[][] walls() { return m_walls; }
    static int[][][] guardGrid() { return null; }
    static int[][][] altGrid() { return null; }
    static int[] guardGridInfo() { return null; }
    static int[] altGridInfo() { return null; }
    static byte[][] itemCells() { return null; }
    static byte[] gridMask() { return null; }
    static byte[] gridCursor() { return m_gridCursor; }
    static byte[][] coneOrigins() { return null; }
    static int[] tileMarkMasks() { return null; }
    static boolean[] switchStates() { return m_switches; }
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

    static boolean canSee(int[] actor, int actorIndex, int x, int y) { return false; }
    static boolean canReach(int[] actor, int x, int y) { return false; }
    static void placeOnPath(int[] s, int[] xs, int[] ys, int steps) { }
}
