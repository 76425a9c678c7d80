/*
 * Runs a data-driven menu system for a MIDP game from compiled binary files. load reads a
 * per-system menu file, its text file and the image and frame resources listed in it. SetMenu
 * points the cursors at one menu through a jump table and seeds the work arrays. update passes key
 * bits to HandleJoystick, which runs the highlighted item's action records, and draw walks the
 * container tree through DrawContainer and DrawMenuEntity. All state is static and the read cursor
 * m_CompiledDataPos is shared, so each reader repositions or restores it. swapMenus exchanges the
 * live state with a two-slot store so a popup can sit over a menu, and the on* hooks hold the game
 * behaviour for each system and menu ID.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class XMLMenuSystem 
{
    /**
     * Game instance set by the constructor. load's error handlers set m_loadError on it, and the
     * hooks read and change game state through it alongside static Game members.
     */
    public static Game	m_menuGameInst;
    /**
     * Language index, -1 until ReadRMSData loads byte 0 of the stored record. WriteRMSData stores
     * it back as one signed byte, and onMenuExit and onMenuAction overwrite it from menu values.
     */
    public static int m_selectedLanguage = -1;
    /**
     * Stored as byte 1 of the settings record. onMenuInit maps 1 to work slot 0 = 0 and anything
     * else to 1, and the sound actions map it back the other way.
     */
    public static int m_soundOption = 0;

    /**
     * Frames still to render. draw renders only while this is positive and takes one off per
     * frame. SetMenu and any key press set it to 1 and load stage 1 sets 10, so after a change one
     * frame (ten after loading) is drawn and otherwise the screen is left as it is.
     */
    public static int m_menuRefreshCount;
    /**
     * Two-digit menu system number. load builds "/menuNN.bin" and "/menuNN.txb" from it,
     * WriteRMSData names its record store after it, and every hook switches on it.
     */
    public static int m_menuSystemID;
    /**
     * Byte cursor into m_CompiledData for the CompiledGet readers. load, drawMenu, DrawContainer,
     * GetParameters and SetupArrays all move it, so code that reads elsewhere saves and restores
     * it, as SetupArrays and the container branch of DrawContainer do.
     */
    private static int m_CompiledDataPos;
    /**
     * Second cursor into m_CompiledData for the action readers. SetMenu walks the menu's
     * selection, variable and scroll header with it, and HandleJoystick rewinds it to the
     * highlighted item's action data.
     */
    private static int m_CompiledDataActionPos;
    /**
     * Offset of the container table, from header bytes 4-5. It holds two little-endian bytes per
     * container number, giving where that container's children start.
     */
    private static int m_CompiledDataControls;
    /**
     * Offset of the entity block, from header bytes 6-7. The block runs up to m_CompiledDataFonts,
     * and CopyEntityData copies exactly that span into m_EntityData.
     */
    private static int m_CompiledDataObjects;
    /**
     * Offset of the font table, from header bytes 8-9, six bytes per font. The code reads byte 0
     * as the resource index, byte 1 plus signed byte 4 as the line pitch, byte 2 as the glyph
     * height, signed byte 3 as the gap after each glyph, and byte 5 equal to 255 as "force palette
     * 0".
     */
    private static int m_CompiledDataFonts;
    // Offset of the current menu inside the compiled data
    private static int m_CompiledMenuDataPos;
	/**
	 * Start of the text file's table of two-byte string offsets, at header byte 2 plus 2.
	 * GetMenuString indexes it with stringID*2.
	 */
	private static int m_CompiledTextOffset;
    /**
     * Key of the text block last wrapped: (entity offset << 16) | (string ID << 8) | entry.
     * DrawMenuEntity rewraps only when the key changes. SetMenu and swapMenus store -1, so the
     * next text block drawn is rewrapped.
     */
    private static int m_menuTextBlockCache;
    /**
     * Number of lines from the last CalcLineWrap; their lengths are in m_menuTextBlockLines.
     */
    private static int m_menuTextBlockLineNum;
    /**
     * First visible line of the text block. Paging in HandleJoystick moves it by whole pages, and
     * SetMenu resets it to 0.
     */
    private static int m_menuTextBlockStart;
    /**
     * Lines per page, the block height divided by the line pitch. A nonzero value also makes
     * drawMenu consider the scroll arrows.
     */
    private static int m_menuTextBlockStep;

    /**
     * Index of the highlighted selectable item, matched against the running index that
     * DrawContainer counts while drawing. Hooks set it directly to preselect an item.
     */
    public static int m_Selection;
    /**
     * Selection count byte that SetMenu reads at menu header offset 6. Zero means every selectable
     * container is drawn as selected, selection movement is skipped, and keys 4 and 8 move the
     * second scroll block instead.
     */
    private static int m_SelectionNumber;
    /**
     * Which of the two m_swapBlock rows swapMenus writes next. It ends flipped after every swap,
     * and SetMenu resets it to 0 for a non-popup change.
     */
    private static int m_swapDirection;
    /**
     * Action data position of the highlighted item, recorded by DrawContainer while drawing.
     * SetMenu sets -1, and HandleJoystick runs action records only when it is above 0, so a menu's
     * actions do nothing until it has been drawn once.
     */
    private static int m_SelectedActionDataPos;

    /**
     * Menu left by the last action 0 or 1; actions 2 and 3 return to it. Only one level is kept.
     */
    private static int m_PrevMenu;
    /**
     * Current menu ID. It is also saved as element 5 of a swap slot, and that copy is compared to
     * tell the popup from the menu beneath it.
     */
    public static int m_CurrMenu;
    // Height of the loading font
    private static int m_loadingFontHeight;
    
    // Randomiser
    private static Random m_randInst;
    
    /**
     * Application property "ms-demoMode", read once in SetMenu and defaulting to "0". Unless it is
     * "2", DrawMenuText hides strings that start with "DEMO"; when it is "2", menu 2 of system 1
     * is replaced by menu 3.
     */
    public static String msdemoMode = "0";
    public static String msdemoUrl = null;
    /**
     * Application property "MORE_URL". When ms-uSup is "2", entering menu 15 of system 1 opens it
     * through platformRequest and exits.
     */
    public static String MORE_URL = null;
    /**
     * Application property "ms-uSup", defaulting to "0". With "0", a request for menu 0 of system
     * 1 becomes menu 1.
     */
    public static String msuSup = "0";
	/**
	 * True until SetMenu has read the application properties, so they are read once per run.
	 */
	public static boolean checked = true;

    // Special sound handling.
    public static long m_soundTimeout;

	
    /**
     * Reused buffers for resource names read from the compiled data. load fills the first with a
     * PNG or binary name and the second with a palette name.
     */
    private static StringBuffer m_filename1;
    private static StringBuffer m_filename2;
    // The compiled menu data
    private static byte[] m_CompiledData;
    // The compiled menu text data
    private static byte[] m_CompiledText;
    // The menu data used by the currently active menu
    private static byte[] m_EntityData;
	/**
	 * String IDs shown on the left and right soft keys. They are stored as bytes and masked with
	 * 0xFF when used, so IDs reach 255.
	 */
	public static byte[] m_softKeyText = new byte[2];

    // Temporary characters for combining strings and numbers
    public static char[] m_tempChars;

    // Graphics used for drawing the menus
    public static Graphics m_menuGraphics;
    /**
     * Images per resource index, one per palette: [resource][palette]. A palette file gives
     * several entries; a plain PNG gives one.
     */
    private static Image[][] m_ResourceBitmaps;
    /**
     * Binary file per resource. For sprites it holds frame records. For fonts, the first 256 bytes
     * map a character code to a glyph number (255 for none), six-byte glyph records follow from
     * offset 256, and accent records are found by counting back from the end.
     */
    private static byte[][] m_ResourceBinary;
    /**
     * Bytes per frame record in the matching binary file, 4 or 6, chosen by
     * GetBinaryDataMultiplier.
     */
    private static byte[] m_ResourceBinaryMultiplier;
	// Menu Scroll arrows
    private static Image m_scrollArrows;
    /**
     * Frame table for m_scrollArrows. drawMenu draws frame 0 at y 293 and frame 2 at y 299, both
     * centred on x 120.
     */
    private static byte[]m_scrollArrowsOff;
	
	
    // Temporary characters holding numbers converted to text
    public static char[] m_menuTempBytes;
    // Dynamic coded text used by the string IDs 254 and 255
    private static byte[][] m_codedTextArray;
    // Cached lines for menu text blocks
    private static int[] m_menuTextBlockLines;
    // Global variables that are globally shared between menus.
    public static int[] m_GlobalArray;
    /**
     * The current menu's 256 values. Codes in strings show them, and GetParameters writes them
     * into entities. SetMenu zeroes them unless a popup is opening. Slots 253 and 254 turn the up
     * and down scroll arrows on, and the hooks use other fixed slots.
     */
    public static int[] m_WorkArray;
    /**
     * Range byte per work slot, loaded by SetupArrays. The low six bits give the value count for
     * actions 4 and 5, bit 0x80 makes those actions wrap, and bit 0x40 marks a slot linked to
     * m_GlobalArray.
     */
    private static byte[] m_WorkRangeArray;
    // Storage for swap data
    private static int[][] m_swapBlock;
    /**
     * True while a popup menu is shown over a menu held in the swap block.
     */
    public static boolean m_popupMenuOn;

    /**
     * True while the children of the highlighted container are drawn. It selects highlight
     * pictures and lets the container's second parameter list write into the entities.
     */
    private static boolean m_Selected;
    // Two scroll blocks of 5 values: offset, start, clicks, visible size, offset table position
    private static int[] m_ScrollValues = new int[10];
    /**
     * Scratch position shared by every DrawContainer level: x, y, width and height in 0-3 and a
     * copy in 4-7. Nested calls overwrite it, so values needed after recursion are copied out
     * first.
     */
    private static int[] m_posArray = new int[8];

    /**
     * When true, rectangles whose byte 14 is not 255 are drawn through drawRGB with that byte as
     * alpha. m_rgbArray then needs at least width*height entries.
     */
    private static boolean m_AlphaEnabled;

    // Loading image drawn through an image buffer.
    private static Image m_loadingImage;
    /**
     * Graphics of the 240x20 off-screen loading image. setupLoadingImage and onDestroy draw the
     * caption into it once.
     */
    private static Graphics m_loadingImageGraphics;
    private static int[] m_rgbArray;
	/**
	 * Read in pairs. For a code from 192 to 252, ((code-192) & 31)*2 indexes the pair. The first
	 * byte is the code drawn instead, and the second is the accent record's distance from the end
	 * of the font binary, with 0 meaning no accent.
	 */
	private static byte[] m_bmfAccentLookup = {
		(byte)'A', (byte)24, (byte)'A', (byte)30, (byte)'A', (byte)18, (byte)'A', (byte)12, (byte)'A', (byte)6, (byte)0, (byte)0, (byte)0, (byte)0, (byte)199, (byte)0,
		(byte)'E', (byte)24, (byte)'E', (byte)30, (byte)'E', (byte)18, (byte)'E', (byte)6,
		(byte)'I', (byte)24, (byte)'I', (byte)30, (byte)'I', (byte)18, (byte)'I', (byte)6, (byte)0, (byte)0, (byte)209, (byte)0,
		(byte)'O', (byte)24, (byte)'O', (byte)30, (byte)'O', (byte)18, (byte)'O', (byte)12, (byte)'O', (byte)6, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)'U', (byte)24, (byte)'U', (byte)30, (byte)'U', (byte)18, (byte)'U', (byte)6, (byte)0, (byte)0, (byte)0, (byte)0, (byte)223, (byte)0
	};
	
    // If set to TRUE NO menu swaps will take place.
    public static boolean dont_swap = false;
    /**
     * Set by onMenuSelectionChange to stop HandleJoystick scrolling the container to the new
     * selection; cleared before each call.
     */
    private static boolean m_DontScrollThisContainerHack;

    // Bluetooth connection stage
    public static int m_blueToothConxStage;

    //------------------------------------------------------------------------
    // Initialise the menu system
    //------------------------------------------------------------------------
    public XMLMenuSystem( Game inst )
    {
        // Store the game instance for external access
        m_menuGameInst = inst;
        
        // Create the randomiser.
        m_randInst = new Random();

        // Create the temp filename
        m_filename1 = new StringBuffer(32);
        m_filename2 = new StringBuffer(32);

        // Create the Loading icon ready for displays.
        m_loadingImage = Image.createImage(240,20);
        // 240 is the screen width used throughout. The caption is drawn into this image once, and
        // drawLoading then copies it to the screen.
        m_loadingImageGraphics = m_loadingImage.getGraphics();        
		
        // Setup the global space
        m_GlobalArray = new int[256];
        // Global slots survive menu changes and are stored by WriteRMSData. ReadRMSData overwrites
        // them when the record exists; otherwise they stay 0.
        for (int i=0;i<256;i++)
            m_GlobalArray[i] = 0;
            
        // Read the stored RMS data
        ReadRMSData(1);  
    }

    //------------------------------------------------------------------------
    // Loads the menu system in stages selected by mode.
    //------------------------------------------------------------------------
    public static void load( int systemID, int mode, int param )
    {
        // Every failure, including running out of memory, is caught here and reported only through
        // m_loadError, so callers must check that flag. Arrays filled before the failure stay set.
        try
        {
            // Mode 0 loads files and resources; mode 1 builds the entity buffer and enters the
            // first menu. Mode 1 reads header fields that mode 0 loads, so mode 0 must run first,
            // as onMenuAction does for a language change.
            switch( mode )
            {
            case 0:

                { /* Block for switch without redecls*/
					int imagenum;
                    // Setup requirements for the swap tables.
                    m_menuSystemID = systemID;
                    // Two slots of 23 values each, holding the 13 scalars and 10 scroll values
                    // that swapMenus saves.
                    m_swapBlock = new int[2][23];

                    // Limit 128bytes for the temporary menu characters
                    m_menuTempBytes = new char[128];

                    // Limit 150 text block lines.
                    m_menuTextBlockLines = new int[150];

                    // Setup the work arrays for the currently running MenuSystem
                    m_WorkArray = new int[256];
                    m_WorkRangeArray = new byte[256];
                    
                    // Dynamic coded text array.
                    m_codedTextArray = new byte[0x02][0xFF];

                    // Custom alpha routine for Menus
                    m_AlphaEnabled = false;

                    // Stage 1) Load the compiled menu data file.
					m_filename1.setLength(0);
					// The name is built by overwriting characters 5 and 6 of "/menu00.bin", so
					// system 3 gives "/menu03.bin". Only IDs 0 to 99 give two digits.
					m_filename1.insert(0,"/menu00.bin");
					m_filename1.setCharAt( 5, (char)('0'+ (m_menuSystemID/10)) );// Insert the menu system number
					m_filename1.setCharAt( 6, (char)('0'+ (m_menuSystemID%10)) );
                    // getFileLength reads the whole resource once to count its bytes, and
                    // ReadByteArray then reads it again with that length.
                    m_CompiledData = DDLUtility.ReadByteArray( m_filename1.toString(), getFileLength(m_filename1.toString()) );

                    // Stage 2) Load the main text file
					m_filename1.setLength(0);
					m_filename1.insert(0,"/menu00.txb");
					m_filename1.setCharAt( 5, (char)('0'+ (m_menuSystemID/10)) );// Insert the menu system number
					m_filename1.setCharAt( 6, (char)('0'+ (m_menuSystemID%10)) );
                    m_CompiledText = DDLUtility.ReadByteArray( m_filename1.toString(), getFileLength(m_filename1.toString()) );
					// Header byte 2 gives how far past byte 2 the offset table starts, so a value
					// of 8 puts it at byte 10.
					m_CompiledTextOffset = (m_CompiledText[2]&0x0FF)+2;

                    // Setup the temp chars for formatting strings and drawning
                    m_tempChars = new char[(m_CompiledText[6]&0x0FF) | ((m_CompiledText[7]&0x0FF)<<8)];

					// Header bytes 12-13 point at the resource list. Its first byte is the
					// resource count, and each resource follows as three zero-terminated names:
					// PNG, palette and binary.
					m_CompiledDataPos = (m_CompiledData[12]&0x0FF)|((m_CompiledData[13]&0x0FF)<<8);

                    // Number of image resources used by the menu
                    imagenum = CompiledGetByte();

                    // Setup the menu bitmap types.
                    m_ResourceBitmaps = new Image[imagenum][];
                    m_ResourceBinary  = new byte[imagenum][];
                    m_ResourceBinaryMultiplier = new byte[imagenum];

                    for(int i=0;i<imagenum;i++)
                    {
                        int imgwidth = -1;
                        int imgheight = -1;

                        // Stage 1 - PNG Files.
                        GetResourceFilename( m_filename1 );
						GetResourceFilename( m_filename2 );
                        // An empty PNG name leaves the bitmap slot null and width and height at
                        // -1. GetBinaryDataMultiplier then finds every 4-byte record out of
                        // bounds.
                        if (m_filename1.length()>0)
                        {
                            if (m_filename2.length()>0)
                            {
                                // PNG with a separate palette file.
                                byte[] imagearraytmp = null;
                                byte[] imagearraypng = null;

                                imagearraypng = DDLUtility.ReadByteArray( m_filename1.toString(), getFileLength(m_filename1.toString()) );
                                imagearraytmp = DDLUtility.ReadByteArray( m_filename2.toString(), getFileLength(m_filename2.toString()) );

                                // Compute the palette size and the number of palettes
                                int texFrameWidth  = (imagearraytmp[4]&0x0FF)|((imagearraytmp[5]&0x0FF)<<8);
                                // The palette file has an 8-byte header, and bytes 4-5 give the
                                // size of one palette. A 72-byte file with size 32 yields
                                // (72-8)/32 = 2 images.
                                int paletteDepthMax = (imagearraytmp.length-8)/texFrameWidth;

                                // Create one image per palette
                                m_ResourceBitmaps[i] = new Image[paletteDepthMax];
                                for (int pp=0; pp<paletteDepthMax; pp++)
                                {
                                    // Each palette produces a separate Image from the same PNG
                                    // bytes. The palette argument of the draw calls later picks
                                    // one of them.
                                    m_ResourceBitmaps[i][pp] = DDLUtility.PNG_SwitchPalette(imagearraypng, imagearraytmp, imagearraypng.length, pp);
                                }

                                // NULL Both Arrays and GC forcibly to claim back this memory.
                                imagearraytmp = null;
                                imagearraypng = null;
								// Both byte arrays are dropped first so the collector can reclaim
								// them before the next resource loads.
								System.gc();

                            }
                            else
                            {
                                // Plain PNG without a palette file.
                                m_ResourceBitmaps[i] = new Image[1];
                                m_ResourceBitmaps[i][0] = Image.createImage( m_filename1.toString() );
                            }

                            // Store the size for checking the binary data.
                            imgwidth = m_ResourceBitmaps[i][0].getWidth();
                            imgheight = m_ResourceBitmaps[i][0].getHeight();
                        }
						
                        // There should also be an accompanying binary file for the PNG
                        GetResourceFilename( m_filename1 );
                        if (m_filename1.length()>0)
                        {
                            m_ResourceBinary[i] =  DDLUtility.ReadByteArray( m_filename1.toString(), getFileLength(m_filename1.toString()) );
                            // The multiplier is kept as a byte; GetBinaryDataMultiplier returns
                            // only 4 or 6.
                            m_ResourceBinaryMultiplier[i] = (byte)GetBinaryDataMultiplier( m_ResourceBinary[i], imgwidth, imgheight );
                        }
						
						// Load the arrow sprites and binary
						byte[] tempArrows = DDLUtility.ReadByteArray( "/menu_arrows.png", 154 );
						m_scrollArrows = DDLUtility.PNG_SwitchPalette( tempArrows, DDLUtility.ReadByteArray( "/menu_arrowspal.bin", 47 ), tempArrows.length, 0 );
						m_scrollArrowsOff = DDLUtility.ReadByteArray( "/menu_arrows.bin", 16 );
                    }
					
                    // Run the Garbage Collector to try and remove the temporary arrays
                    System.gc();
                }
            break;
            
            case 1:

                {/* Block for switch without redecls*/
                    int startmenu;
                    
                    // The entity buffer spans from the entity block offset to the font table
                    // offset, the same span CopyEntityData copies.
                    m_EntityData = new byte[((m_CompiledData[8]&0x0FF)|((m_CompiledData[9]&0x0FF)<<8))-((m_CompiledData[6]&0x0FF)|((m_CompiledData[7]&0x0FF)<<8))];
                    
                    // Setup the initial menu data will return the inital menu to swap into.
                    startmenu = onCreate(m_menuSystemID,param);
                    // onCreate returns param unchanged, so a positive param picks the start menu;
                    // otherwise header byte 16 gives it.
                    if (startmenu<=0)
                        startmenu = m_CompiledData[16]&0x0FF;
                    // Setup the System for the initial swap.
                    SetMenu( startmenu, false );
                // Set the menu refresh count so that the menu iterates to it.
                m_menuRefreshCount = 10;
                // Run the Garbage Collector to try and remove any temporary arrays
                System.gc();
                }
            break;

            }
        }
        catch (Exception e)
        {

            m_menuGameInst.m_loadError = 1;
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {

            m_menuGameInst.m_loadError = 1;
            e.printStackTrace();
        }
        catch (Error e)
        {
            m_menuGameInst.m_loadError = 1;
            e.printStackTrace();
        }

    }

    //------------------------------------------------------------------------
    // Removes the menu system's arrays and images from memory.
    //------------------------------------------------------------------------
    public static void unload( )
    {
        // Destroy the running menuSystem
        if (m_CompiledData!=null)
            onDestroy(m_menuSystemID);

        // Iterate through all the resource types and if active (not null)
        // free the starting ptr to ram.
        if (m_ResourceBitmaps!=null)
        {
            // load creates m_ResourceBinary with the same resource count as m_ResourceBitmaps, so
            // one loop clears both.
            for(int i=0;i<m_ResourceBitmaps.length;i++)
            {
                if (m_ResourceBitmaps[i]!=null)
                    for(int ii=0;ii<m_ResourceBitmaps[i].length;ii++)
                        m_ResourceBitmaps[i][ii] = null;
                m_ResourceBitmaps[i] = null;
                m_ResourceBinary[i] = null;
            }
        }

        m_ResourceBitmaps = null;
        m_ResourceBinary = null;
        m_ResourceBinaryMultiplier = null;

        // After unload every data array is null. load modes 0 and 1 must run again before any
        // draw, update or SetMenu call.
        m_CompiledData = null;
        m_CompiledText = null;
        m_tempChars = null;
        m_EntityData = null;
        m_menuTempBytes = null;
        m_menuTextBlockLines = null;
        m_WorkArray = null;
        m_WorkRangeArray = null;

        m_codedTextArray = null;
        m_swapBlock = null;
        m_rgbArray = null;
		
		m_scrollArrows = null;
		m_scrollArrowsOff = null;
        
        // Request to clear all the loaded data from memory
        System.gc();
        
    }

    //------------------------------------------------------------------------
    // Simple menu system movement description ready for porting.
    //------------------------------------------------------------------------
    public static void update( int keys )
    {                
        // Advance the randomiser
        m_randInst.nextInt();

        // Bit 0x10 also sets 0x40, so action records keyed to 0x40 respond to either key.
        // onMenuAction tests the pair as 0x50.
        if ((keys & 0x10) != 0) keys |= 0x40;
        
        // Use the menus to read and handle the joystick
        HandleJoystick( keys );
        
        // If the menu has been updated. Then request another refresh count
        if ( keys != 0 )
        {
        	// Any key redraws one frame, even a key that no action used.
        	m_menuRefreshCount=1;
        	
        }
        
    }

    /**
     * Renders only while m_menuRefreshCount is positive, so a call with no pending refresh leaves
     * the previous frame on screen.
     */
    public static void draw( Graphics graphics )
    {
        // Store the MenuGraphics
        m_menuGraphics = graphics;

        // Otherwise iterate through the menu and menu popup
        if ( m_menuRefreshCount > 0 )
        {
            m_menuRefreshCount--;
            // For a popup menu draw the swapped background menu first
            if ( m_popupMenuOn==true )
            {
                // For a popup, the background menu's state is swapped in, drawn without soft keys
                // or arrows, and swapped out again before the popup is drawn on top. swapMenus
                // flips every menu global, so the two swaps must stay paired.
                swapMenus();
                drawMenu( false );
                swapMenus();

                // Draw The popup menu
                drawMenu( true  );
            }
            else
                // Normal Menu to draw
                drawMenu( true );
        }
    }

    //------------------------------------------------------------------------
    // Draws the currently active menu. Softkeys and scroll arrows are only
    // drawn for the primary menu.
    //------------------------------------------------------------------------
    private static void drawMenu( boolean primary )
    {
        // Send a message to the Game library saying that we are ready to draw
        // a menu item
        onMenuDrawBegin( m_menuGraphics, m_menuSystemID, m_CurrMenu );

        // Reset the compileddatapos to the current menu position
        if (m_CompiledMenuDataPos>=0)
        {
            // The menu header starts with font, colour, left and right soft key string IDs, soft
            // key entity, soft key inset and selection count. The three skipped blocks are the
            // variable table and the two scroll tables that SetMenu reads, and the container tree
            // follows them.
            m_CompiledDataPos = m_CompiledMenuDataPos;

            // Read the font, colour and softkey settings
            int fid = CompiledGetByte();
            int fcl = CompiledGetByte();
            CompiledGetByte();
            CompiledGetByte();
            int softkeyentity = CompiledGetByte();
            int softkeypos = CompiledGetByte();
            CompiledGetByte();

            // Skip the three length-prefixed blocks that follow
            int blocklen1 = CompiledGetByte();
            m_CompiledDataPos += blocklen1;
            int blocklen2 = CompiledGetByte();
            m_CompiledDataPos += blocklen2;
            int blocklen3 = CompiledGetByte();
            m_CompiledDataPos += blocklen3;

            // Read data using the container information where necessary.
            CopyEntityData();
            // The entities are refreshed first so every draw starts from unmodified data. The top
            // container starts at selectable index 0 with no offset.
            DrawContainer( 0, 0, 0, 0 );

            // Only draw the softkeys on primary menus
            if (primary)
            {
                drawSoftKeys( m_menuGraphics,
										fid,
										fcl,
										softkeyentity,
										softkeypos);
                // The arrows are considered only when the second scroll block has a positive
                // maximum or a text block has a nonzero page size. Slots 253 and 254 then choose
                // which arrows appear.
                if (m_scrollArrows!=null && (m_ScrollValues[7]>0 || m_menuTextBlockStep!=0))
                {
					
					if( m_WorkArray[253] == 1 )
						DDLUtility.DrawPNGProSprite( m_menuGraphics, m_scrollArrows, m_scrollArrowsOff, 0, 120, 293, 4 );
					if( m_WorkArray[254] == 1 )
						DDLUtility.DrawPNGProSprite( m_menuGraphics, m_scrollArrows, m_scrollArrowsOff, 2, 120,299, 4 );
                }
            }
            
            // Send a message to the Game library that the menu has finished drawning.
            onMenuDrawEnd( m_menuGraphics, m_menuSystemID, m_CurrMenu );

        }
    }

    /**
     * Paints the bottom 16-pixel soft key bar of the 240x304 screen, an optional background
     * entity, and the left and right soft key strings. Some system 1 and 3 menus override the left
     * string ID here.
     */
    public static void drawSoftKeys( Graphics gfx, int fid, int fcl, int softkeyentity, int softkeypos)
    {
        gfx.setClip(0,0,240,304);

        // Hard coded black rectangle behind the softkeys
        gfx.setColor(0x000000);
        gfx.fillRect(0,288,240,16);

        // Draw the softkey background entity over the black bg (255 = none)
        if (softkeyentity!=255)
        {
            CopyEntityData();

            // The entity block begins with a table of two-byte little-endian offsets, one per
            // entity number, so entity n's data starts at the value stored at 2n.
            int tmpEntity = ((m_EntityData[(softkeyentity<<1)+0]&0x0FF)|((m_EntityData[(softkeyentity<<1)+1]&0x0FF)<<8));
            int tmpHeight = GetMenuEntityHeight(tmpEntity);
            // The entity is drawn at full width and its own height, with its bottom at y=304.
            DrawMenuEntity(tmpEntity,true,0,304-tmpHeight,240,tmpHeight,0);
        }

        // Set the clip so that the text is drawn in the right places
        m_menuGraphics.setClip(0,0,240,304);

        // A left ID of 35 ('#') paired with a right ID of 10 ('\n') is replaced by left ID 3; the
        // comparison is on the raw ID bytes.
        if (((m_softKeyText[0]=='#') && (m_softKeyText[1]=='\n')) )
            m_softKeyText[0] = 3;
        
        // In system 1, menus 3 and 4 show left string 15.
        if (m_menuSystemID == 1 && m_CurrMenu==4)
            m_softKeyText[0] = 15;

        if (m_menuSystemID==1)
			if( m_CurrMenu==3)
			{
            	m_softKeyText[0] = 15;
			}
		
        // GetMenuString fills m_tempChars, which the right soft key text then reuses.
        int temp = GetMenuString( m_tempChars, 0, m_softKeyText[0]&0x0FF, 0 );
        
        // Low nibble of softkeypos is the x inset, high nibble the y inset from the bottom
        DrawMenuText( (softkeypos&15),
		304-(softkeypos>>4),
		fid,
		m_tempChars, 0, temp, fcl, 255, Graphics.BOTTOM | Graphics.LEFT );

        temp = GetMenuString( m_tempChars, 0, m_softKeyText[1]&0x0FF, 0 );

        DrawMenuText( 240-(softkeypos&15),
		304-(softkeypos>>4),
		fid,
		m_tempChars, 0, temp, fcl, 255, Graphics.BOTTOM | Graphics.RIGHT );


        // These overwrite the left ID after it has been drawn, so the change appears from the next
        // frame until SetMenu or a hook sets the key again.
        if(m_menuGameInst.m_endoflevelobjectiveFailMessageShow)
	        if (m_menuSystemID==3)
				m_softKeyText[0]=42;
	        else if (m_menuSystemID == 1)
	            m_softKeyText[0] = 15;
				
    }

    //-----------------------------------------------------------------------------
    // An external access point for drawning menu text. The Graphics object passed
    // into here becomes the menu graphics.
    //-----------------------------------------------------------------------------
    public static void drawText( Graphics g, int port1, int port2, int font, int port3, int port4, int port5, int port6 )
    {
        int slength; //SourceLength

        // Fetch the menu text and draw it
        m_menuGraphics = g;
        // port4 is the string ID and port5 the entry within it. port3 becomes the palette and
        // port6 the anchor flags, and g remains the menu graphics after the call.
        slength = GetMenuString( m_tempChars, 0, port4, port5 );
        DrawMenuText( port1,port2,font,m_tempChars,0,slength, port3, 255, port6 );
    }

    //------------------------------------------------------------------------
    // Simple file length detection routine.
    //------------------------------------------------------------------------
    private static int getFileLength( String filename )
    {
        // Counts bytes by reading to the end of the stream. A missing resource makes
        // getResourceAsStream return null, the read throws, and 0 is returned; a later failure
        // returns the count so far.
        int contentLength = 0;
        try
        {
            InputStream is = m_menuGameInst.m_Parent.getClass().getResourceAsStream(filename);
            int ch = is.read();
            while(ch >= 0)
            {

                contentLength++;
                ch = is.read();
            }
            is.close();
        }
        catch (Exception e)
        {
        }
        System.gc();
        return contentLength;
    }

    //------------------------------------------------------------------------
    // Only used in the loading routine and returns the name of the next menu
    // resource file.
    //------------------------------------------------------------------------
    private static String GetResourceFilename( StringBuffer returnfilename )
    {
        // Reads zero-terminated bytes at m_CompiledDataPos and leaves the cursor after the
        // terminator. A zero first byte gives an empty name, and each byte becomes one char.
        returnfilename.setLength(0);
        int fileindex = 0;
        char works;
        while( (works= (char)CompiledGetByte()) != 0 )
        {
            returnfilename.insert(fileindex,works);
            fileindex++;
        }
        return returnfilename.toString();
    }

    //------------------------------------------------------------------------
    // Returns the binary data multiplier for the binary data file
    //------------------------------------------------------------------------
    private static int GetBinaryDataMultiplier( byte[] bindata, int maxwidth, int maxheight )
    {
        // Chooses the record size of a frame file from its length: 4 if it divides only by 4, 6 if
        // only by 6, and 4 if by neither.
        int mult;
        int binarydatalen;
        binarydatalen = bindata.length;
        // First find the multiplier used in the bin file, only 4*BN and 6*BN are allowed
        int test4 = binarydatalen/4;
        int test6 = binarydatalen/6;

        // Lengths divisible by 12 fit both sizes; 24 bytes is six 4-byte or four 6-byte records.
        // The 4-byte reading wins only if, for every record, bytes 0 and 1 are at least 1 and the
        // sums of bytes 0+2 and 1+3 stay within the image width and height.
        if (test4*4==binarydatalen && test6*6==binarydatalen)
        {
            // Both fit, check whether the 4 byte records are valid frames.
            int fine = 1;
            for(int i=0;i<(binarydatalen/4);i++)
            {
                int startx;     // StartX
                int starty;     // StartY
                int width ;    // WidthBase
                int height ;   // HeightBase
                startx = bindata[(i<<2)+0] & 0x0FF;
                starty = bindata[(i<<2)+1] & 0x0FF;
                width = bindata[(i<<2)+2] & 0x0FF;
                height = bindata[(i<<2)+3] & 0x0FF;
                if (startx<=0 || starty<=0 || width+startx>maxwidth || height+starty>maxheight)
                {
                    fine = 0;   // Fail
                    // Setting i past the loop bound ends the scan at the first failing record.
                    i=bindata.length;   // Used as a sneaky bypass to force end the loop when it fails.
                }
            }
            if (fine==1)
                return 4;
            else
                return 6;
        }
        else if (test4*4==binarydatalen)
        {
            mult = 4;
        }
        else if (test6*6==binarydatalen)
        {
            mult = 6;
        }
        else
        {
            mult = 4;
        }
        return mult;
    }

    // Reading routines within the compiled menu data that proceed
    // by 8bit, 16bit or 32bit.
    private static int CompiledGetActionByte()
    {
        // Multi-byte values in the compiled data are little-endian. These three readers work at
        // m_CompiledDataActionPos and advance it by the bytes read.
        int value = (m_CompiledData[m_CompiledDataActionPos] & 0x0FF);
        m_CompiledDataActionPos++;
        return value;
    }

    private static int CompiledGetActionShort()
    {
        int val = ((m_CompiledData[m_CompiledDataActionPos+0] & 0x0FF) | ((m_CompiledData[m_CompiledDataActionPos+1] & 0x0FF)<<8));
        m_CompiledDataActionPos += 2;
        return val;
    }
    
    private static int CompiledGetActionInt()
    {
        int val = ((m_CompiledData[m_CompiledDataActionPos+0] & 0x0FF) | ((m_CompiledData[m_CompiledDataActionPos+1] & 0x0FF)<<8) | ((m_CompiledData[m_CompiledDataActionPos+2] & 0x0FF)<<16) | ((m_CompiledData[m_CompiledDataActionPos+3] & 0x0FF)<<24));
        m_CompiledDataActionPos += 4;
        return val;
    }
    
    /**
     * The same readers for m_CompiledDataPos, used by loading and drawing.
     */
    private static int CompiledGetByte()
    {
        int value = (m_CompiledData[m_CompiledDataPos] & 0x0FF);
        m_CompiledDataPos++;
        return value;
    }
    
    /**
     * Bytes 0x34 then 0x12 give 0x1234.
     */
    private static int CompiledGetShort()
    {
        int val = ((m_CompiledData[m_CompiledDataPos+0] & 0x0FF) | ((m_CompiledData[m_CompiledDataPos+1] & 0x0FF)<<8));
        m_CompiledDataPos += 2;
        return val;
    }
    
    private static int CompiledGetInt()
    {
        int val = ((m_CompiledData[m_CompiledDataPos+0] & 0x0FF) | ((m_CompiledData[m_CompiledDataPos+1] & 0x0FF)<<8) | ((m_CompiledData[m_CompiledDataPos+2] & 0x0FF)<<16) | ((m_CompiledData[m_CompiledDataPos+3] & 0x0FF)<<24));
        m_CompiledDataPos += 4;
        return val;
    }

    // Simple functions to get the width and height of a menu image.
    private static int GetMenuImageWidth( int bmpid ){ return m_ResourceBitmaps[bmpid][0].getWidth(); }
    /**
     * Size of palette 0's image. All palettes of a resource come from one PNG, so they share its
     * size.
     */
    private static int GetMenuImageHeight( int bmpid ){ return m_ResourceBitmaps[bmpid][0].getHeight(); }
    // Draws a whole menu image anchored at the top.
    private static void DrawMenuImage( int xBase, int yBase, int bmpid, int palette, int anchorpoint )
    {
        // The vertical anchor is TOP; anchorpoint adds the horizontal anchor chosen by
        // DrawMenuEntity.
        m_menuGraphics.drawImage(m_ResourceBitmaps[bmpid][palette], xBase, yBase, Graphics.TOP | anchorpoint);
    }
    /**
     * A frame record starts at frame * record size. Byte 0 is the frame width, byte 1 its height,
     * and bytes 2 and 3 its x and y in the sprite sheet.
     */
    public static int GetMenuSpriteWidth( int bmpid, int frameNL )
    {
        return m_ResourceBinary[bmpid][frameNL*m_ResourceBinaryMultiplier[bmpid]+0] & 0x0FF;
    }
    public static int GetMenuSpriteHeight( int bmpid, int frameNL )
    {
        return m_ResourceBinary[bmpid][frameNL*m_ResourceBinaryMultiplier[bmpid]+1] & 0x0FF;
    }
    /**
     * Clips to the frame rectangle at (xBase, yBase) and draws the whole sheet shifted by the
     * frame's sheet position, so only that frame shows. The clip is left set after the call.
     */
    public static void DrawMenuSprite( int xBase, int yBase, int bmpid, int frameNL, int palette, int anchor )
    {
        // Stage 1) Compute the offset pointer
        byte[] thisbloc = m_ResourceBinary[bmpid];

        // Only an anchor of exactly HCENTER centres the sprite. Other anchors, including RIGHT
        // from DrawMenuEntity, leave xBase as the left edge.
        if( anchor==Graphics.HCENTER )
		{
			// With HCENTER (1) alone, xBase is the sprite centre; a 30-pixel-wide frame starts 15
			// pixels to the left.
			xBase -= (thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+0] & 0x0FF)/2;//Do half width to get position of the centre of the sprite
		}
        //clip the sprite being drawn
        m_menuGraphics.setClip(xBase,yBase, thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+0] & 0x0FF, thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+1] & 0x0FF);

        // Draw using the base X and Y plus the offsets loaded from the binary data array of the sprite
        m_menuGraphics.drawImage(m_ResourceBitmaps[bmpid][palette],
                                (xBase-((thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+2] & 0x0FF))),
                                (yBase-(thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+3] & 0x0FF))
                                , Graphics.TOP | Graphics.LEFT);
        
    }

    // Gets the string from StringID.
    public static int GetMenuString( char[] drawtext, int drawtextstart, int stringID, int entryid )
    {
		
        // Copies entry entryid of string stringID into drawtext from drawtextstart, expanding
        // codes, and returns the number of characters written. A string is a count byte followed
        // by that many entries, each a two-byte length and then its bytes.
        byte[] bytesrc; //Byte read source
		
        int stringlen = 0; //Returned string length.
		int pos;
        int stringcount;
		
		
        // String IDs 254 and 255 come from the dynamic coded text
        if (stringID>=254)
        {
            // ID 255 reads m_codedTextArray[0] and ID 254 reads [1], both from offset 0. The deck
            // editor and card helpers build these arrays at run time.
            bytesrc = m_codedTextArray[1-(stringID-254)];
			pos = 0;
        }
        else
        {
            bytesrc = m_CompiledText;
            pos = (m_CompiledText[m_CompiledTextOffset+(stringID<<1)+0]&0x0FF)|((m_CompiledText[m_CompiledTextOffset+(stringID<<1)+1]&0x0FF)<<8);
        }
        stringcount = (bytesrc[pos++]&0x0FF);
        // An entryid at or past the count writes nothing, not even the terminator, and returns 0.
        if( stringcount>0 )
        {
            for( int lines=0; lines<stringcount; )
            {
                   // Each entry's length includes its code bytes, so skipping an entry adds the
                   // length directly.
                   int textWidth = (bytesrc[pos+0]&0x0FF)|((bytesrc[pos+1]&0x0FF)<<8);
                   pos += 2;//jump over the text width
				   

				   if( lines == entryid )
				    {
						for( int textpos=0; textpos<textWidth; textpos++ )
						{
							// Check if its a variable.
							if (bytesrc[pos]=='{')
							{
								// A code is three bytes: '{', a kind byte and a one-based index.
								// Kind 1 inserts the decimal value of work slot index-1; any other
								// kind inserts entry index-1 of string 255.
								if (bytesrc[pos+1]==1)
								{
									// The bytes '{', 1, 5 print m_WorkArray[4] without leading
									// zeros, so a value of 42 adds two characters.
									int numfrommem = (bytesrc[pos+2]-1)&0x0FF; //Change the string index into no
									//Add a number to the text
									int numlen = NumberToString( m_WorkArray[numfrommem], 10, 0 );
									for ( int vint=0; vint<numlen; vint++ )
										drawtext[drawtextstart++] = m_menuTempBytes[vint];
									stringlen += numlen;
								}
								else
								{
									int strtmp = (bytesrc[pos+2]-1)&0x0FF; //Change the string index into no
									//Make the string
									int strlen = GetMenuString( drawtext, drawtextstart, 255,strtmp );
									drawtextstart += strlen;
									stringlen += strlen;
								}
								// With the pos++ below, all three code bytes are consumed. textpos
								// also moves on by 2 so it keeps counting entry bytes.
								pos += 2;
								textpos += 2;
							}
							else //No codes here
							{
								//Copy text into array
								drawtext[drawtextstart++] = (char)(bytesrc[pos] & 0x0FF);
								stringlen += 1;
							}
							pos++;
						}
						// The terminator is not counted in the result, but drawtext needs room for
						// it.
						drawtext[drawtextstart] = '\0';
						break;
				   }else pos += textWidth; //Skip to the next string
                   lines++;
            }
        }
        return stringlen;
    }

    // Returns the width of text.
    public static int TextWidth( int fontid, char[] text, int charpos, int textlength )
    {
        // Sums each glyph's advance plus the font's signed spacing. Accented codes map to their
        // replacement code, as in DrawMenuText.
        int width = 0;
        byte pspace = m_CompiledData[m_CompiledDataFonts+(fontid*6)+3];
        byte[] psize = m_ResourceBinary[(m_CompiledData[m_CompiledDataFonts+(fontid*6)+0]&0x0FF)];

        for(int c=0;c<textlength;c++, charpos++)
        {
			// This is the actual character to draw.
            int temp = (text[charpos]&0x0FF);
            int glyphNum;
            int glyph;

			// See if it is an accented character, if it is then pull out
			// the appropriate base letter
            if (temp>=192 && temp<=252)
			{
                // Only the replacement code of the accent pair matters for width; the accent adds
                // no advance.
                temp = (m_bmfAccentLookup[(((temp-192)&31))*2]&0x0FF);
            }

            // Check this character actually exists in the font.
            glyphNum = (psize[temp]&0x0FF);
            // A glyph number of 255 means the font has no glyph, and the glyph at map entry 101
            // gives the width instead. Glyph 3 has its record at 256+3*6 = 274, with its advance
            // in byte 0.
            if (glyphNum!=255)
            {
                glyph = (glyphNum*6)+256;
            }
            else
                glyph = (psize[101]*6)+256;

            width += psize[glyph+0]+ pspace;
        }
        return width;
    }


	/**
	 * Restores m_EntityData from the compiled data, undoing values written by GetParameters.
	 * DrawContainer calls it before and after each referenced container so edits reach only that
	 * container's children.
	 */
	private static void CopyEntityData() {
		int menusize=m_CompiledDataFonts-m_CompiledDataObjects;
		
		System.arraycopy(m_CompiledData,m_CompiledDataObjects,m_EntityData,0,menusize);
	}
		

	/**
	 * Draws str_len characters of string at (x,y) in the given font and palette, one glyph per
	 * clip rectangle. flags is not read, and align uses Graphics anchor bits.
	 */
	public static void DrawMenuText(int x, int y, int font, char[] string, int str_off, int str_len, int pal, int flags, int align) {
		// Hide text starting with "DEMO" unless demo mode is "2"
		if (!msdemoMode.equals("2")) {
			if ((new String(string, str_off, str_len)).indexOf("DEMO") == 0)
				return;
		}

		int font_height  = m_CompiledData[m_CompiledDataFonts + 6 * font + 2] & 0xff;
		int font_hspace  = m_CompiledData[m_CompiledDataFonts + 6 * font + 3];
		if ((m_CompiledData[m_CompiledDataFonts + 6 * font + 5] & 0xff) == 255)
			pal = 0;
		Image font_bitmap = m_ResourceBitmaps[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff][pal];
		byte[] font_binary = m_ResourceBinary[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff];
		if (font_binary == null)
			return;
		int glyph;

		// Bit 8 (RIGHT) moves x left by the full width and bit 1 (HCENTER) by half, so 60 pixels
		// centred at 120 start at 90. Bit 0x20 (BOTTOM) lifts y by the glyph height and bit 2
		// (VCENTER) by half.
		if ((align & 9) != 0) {
			int str_width = TextWidth(font, string, str_off, str_len);
			if ((align & 8) != 0)
				x = x - str_width;
			else
				x = x - (str_width >> 1);
		}
		if ((align & 0x20) != 0)
			y = y - font_height;
		if ((align & 2) != 0)
			y = y - (font_height >> 1);

		int font_len = font_binary.length;

		// y becomes the baseline. Each glyph's byte 5 is its rise above it, and byte 4 its offset
		// left of x.
		y = y + font_height;

		for (; str_len > 0; str_len--, str_off++)
		{
			int codepoint, accent = 0;
			codepoint = string[str_off] & 0xff;
			if (codepoint >= 192 && codepoint <= 252) {
				// Code 195 gives ((195-192) & 31) << 1 = 6, so entries 6 and 7 of the table are
				// used.
				int table_idx = (codepoint - 192 & 0x1f) << 1;
				accent = m_bmfAccentLookup[table_idx + 1];
				codepoint = m_bmfAccentLookup[table_idx + 0] & 0xff;
			}
			if ((font_binary[codepoint] & 0xff) != 0xff) {
				glyph = 256 + 6 * (font_binary[codepoint] & 0xff);

				// draw character
				m_menuGraphics.setClip(x - font_binary[glyph + 4], y - font_binary[glyph + 5], font_binary[glyph + 0], font_binary[glyph + 1]);
				// The sheet is offset by the glyph's sheet position (bytes 2 and 3) so that glyph
				// lands inside the clip; 20 is TOP|LEFT.
				m_menuGraphics.drawImage(font_bitmap, x - font_binary[glyph + 4] - (font_binary[glyph + 2] & 0xff), y - font_binary[glyph + 5] - (font_binary[glyph + 3] & 0xff), 20);
				if (accent > 0) {
					// The accent record lies accent bytes before the end of the binary. It is
					// centred over the glyph by half the difference of their widths.
					int diacritic = font_len - accent;
					m_menuGraphics.setClip(x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2, y - font_binary[diacritic + 5], font_binary[diacritic + 0], font_binary[diacritic + 1]);
					m_menuGraphics.drawImage(font_bitmap, x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2 - (font_binary[diacritic + 2] & 0xff), y - font_binary[diacritic + 5] - (font_binary[diacritic + 3] & 0xff), 20);
				}
				x = x + font_binary[glyph + 0] + font_hspace;

			} else {
				glyph = 256 + 6 * (font_binary[101] & 0xff);
				// advance 4 pixels for a character without a glyph
				x = x + 4 + font_hspace;
			}
		}
	}

	// Draws like DrawMenuText, but to the given graphics object
	public static void DrawMenuTextSafe(Graphics gg, int x, int y, int font, char[] string, int str_off, int str_len, int pal, int flags, int align) {
		// Unlike DrawMenuText, this draws to gg, skips the DEMO filter, and advances past a
		// missing glyph by the width of the glyph at map entry 101, as TextWidth does.
		int font_height  = m_CompiledData[m_CompiledDataFonts + 6 * font + 2] & 0xff;
		int font_hspace  = m_CompiledData[m_CompiledDataFonts + 6 * font + 3];
		if ((m_CompiledData[m_CompiledDataFonts + 6 * font + 5] & 0xff) == 255)
			pal = 0;
		Image font_bitmap = m_ResourceBitmaps[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff][pal];
		byte[] font_binary = m_ResourceBinary[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff];
		if (font_binary == null)
			return;
		int glyph;

		if ((align & 9) != 0) {
			int str_width = TextWidth(font, string, str_off, str_len);
			if ((align & 8) != 0)
				x = x - str_width;
			else
				x = x - (str_width >> 1);
		}
		if ((align & 0x20) != 0)
			y = y - font_height;
		if ((align & 2) != 0)
			y = y - (font_height >> 1);

		int font_len = font_binary.length;

		y = y + font_height;

		for (; str_len > 0; str_len--, str_off++)
		{
			int codepoint, accent = 0;
			codepoint = string[str_off] & 0xff;
			if (codepoint >= 192 && codepoint <= 252) {
				int table_idx = (codepoint - 192 & 0x1f) << 1;
				accent = m_bmfAccentLookup[table_idx + 1];
				codepoint = m_bmfAccentLookup[table_idx + 0] & 0xff;
			}
			if ((font_binary[codepoint] & 0xff) != 0xff) {
				glyph = 256 + 6 * (font_binary[codepoint] & 0xff);

				// draw character
				gg.setClip(x - font_binary[glyph + 4], y - font_binary[glyph + 5], font_binary[glyph + 0], font_binary[glyph + 1]);
				gg.drawImage(font_bitmap, x - font_binary[glyph + 4] - (font_binary[glyph + 2] & 0xff), y - font_binary[glyph + 5] - (font_binary[glyph + 3] & 0xff), 20);
				if (accent > 0) {
					int diacritic = font_len - accent;
					gg.setClip(x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2, y - font_binary[diacritic + 5], font_binary[diacritic + 0], font_binary[diacritic + 1]);
					gg.drawImage(font_bitmap, x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2 - (font_binary[diacritic + 2] & 0xff), y - font_binary[diacritic + 5] - (font_binary[diacritic + 3] & 0xff), 20);
				}
				x = x + font_binary[glyph + 0] + font_hspace;

			} else {
				x = x + font_binary[256 + 6 * (font_binary[101] & 0xff) + 0] + font_hspace;
			}
		}
	}

	/**
	 * Splits the text into lines that fit text_width, storing each line's length in
	 * m_menuTextBlockLines, and sets the page size and arrow slots. Words end at a space, a
	 * backslash or the last character, and a backslash also forces a break.
	 */
	private static void CalcLineWrap(int font, char[] text, int text_off, int text_len, int text_width, int text_height)
	{
		// A 100-pixel block with pitch 14 holds 100/14 = 7 lines per page.
		m_menuTextBlockStep = text_height / ((m_CompiledData[m_CompiledDataFonts + 6 * font + 1] & 0xff) + m_CompiledData[m_CompiledDataFonts + 6 * font + 4]);
		int start_of_word = 0;
		int end_of_word = -1;
		int line_count = 0;
		int force_wrap = 0;

		for (int str_idx = 0; str_idx < text_len; str_idx++) {
			char check_char = (char)(text[text_off + str_idx] & 0xff);

			// End of word?
			if (str_idx == text_len - 1 || check_char == ' ' || check_char == '\\') {
				// Measures the characters from the line start up to, but not including, this one;
				// they are already copied into m_menuTempBytes.
				int word_width = TextWidth(font, m_menuTempBytes, 0, str_idx - start_of_word);

				if (str_idx == text_len - 1)
				{
					// End of string: wrap only if it doesn't fit
					if (word_width >= text_width)
						force_wrap = 1;
				} else {
					// End of word fits in remaining space?
					if (word_width < text_width) {
						// end_of_word keeps the last break point that still fits; the line ends
						// there when a later word overflows.
						end_of_word = str_idx;

					} else {
						// Word doesn't fit
						force_wrap = 1;
					}
				}
			}
			
			if (check_char == '\\')
				force_wrap = 1;

			m_menuTempBytes[str_idx - start_of_word] = check_char;

			if (force_wrap != 0) {
				// If first word too long, wrap mid-word
				if (end_of_word == -1) {
					// With no earlier break point, characters are dropped from the end until the
					// rest fits, which splits the word.
					while (TextWidth(font, m_menuTempBytes, 0, str_idx - start_of_word + 1) >= text_width)
						str_idx--;
					end_of_word = str_idx;
					check_char = (char)(text[text_off + str_idx] & 0xff);
				}

				// The line runs to end_of_word inclusive, so a breaking space or backslash belongs
				// to it. Bit 0x10000 marks a backslash ending, so DrawMenuTextBlock leaves that
				// character undrawn but still skips over it.
				m_menuTextBlockLines[line_count] = end_of_word - start_of_word + 1;
				if (check_char == '\\')
					m_menuTextBlockLines[line_count] |= 0x10000;

				start_of_word = end_of_word + 1;
				// The loop's increment then resumes at the first character of the next line.
				str_idx = end_of_word;
				line_count++;

				end_of_word = -1;
				force_wrap = 0;
			}
		}

		// What remains after the last break becomes the final line.
		if ((text_len - start_of_word) > 0) {
			m_menuTextBlockLines[line_count] = text_len - start_of_word;
			line_count++;
		}

		m_menuTextBlockLineNum = line_count;

		// Slots 253 and 254 show the up and down arrows for the current page. They are set here
		// after wrapping and again when HandleJoystick pages.
		if (m_menuTextBlockStart <= 0)
			m_WorkArray[253] = 0;
		else
			m_WorkArray[253] = 1;

		if ((m_menuTextBlockStart + m_menuTextBlockStep) >= m_menuTextBlockLineNum)
			m_WorkArray[254] = 0;
		else
			m_WorkArray[254] = 1;
	}

	/**
	 * Line pitch is font byte 1 plus signed byte 4, the same sum CalcLineWrap and
	 * DrawMenuTextBlock use.
	 */
	public static int GetMenuFontHeight(int font)
	{
		return (m_CompiledData[m_CompiledDataFonts + 6 * font + 1] & 0xff) + m_CompiledData[m_CompiledDataFonts + 6 * font + 4];
	}

	/**
	 * Draws only lines start_line to start_line+step-1, each one pitch below the last. str_off
	 * still advances over every line, so the visible lines start at the right character.
	 */
	private static void DrawMenuTextBlock(int start_line, int x, int y, int font, char[] string, int str_off, int str_len, int pal, int flags, int align) {
		int text_line, line_length;
		int line_height = (m_CompiledData[m_CompiledDataFonts + 6 * font + 1] & 0xff) + m_CompiledData[m_CompiledDataFonts + 6 * font + 4];

		for (text_line = 0; text_line < m_menuTextBlockLineNum; text_line++) {
			line_length = m_menuTextBlockLines[text_line];
			// A backslash-ended line drops its flag and its last character from the drawn length.
			if ((line_length & 0x10000) != 0)
				line_length = (line_length & 0xffff) - 1;

			if (text_line >= start_line && text_line < (start_line + m_menuTextBlockStep)) {
				DrawMenuText(x, y, font, string, str_off, line_length, pal, flags, align);
				y += line_height;

			}

			// The masked length still includes the backslash, so the next line starts after it.
			str_off += m_menuTextBlockLines[text_line] & 0xffff;
		}
	}

	/**
	 * Writes num into m_menuTempBytes as digits places, with '-' first for negatives, and returns
	 * the length. Leading zeros are dropped unless pad is nonzero, and the last digit is always
	 * written. 42 with digits 4 gives "42", or "0042" with pad 1; 12345 with digits 3 gives "345".
	 */
	public static int NumberToString(int num, int digits, int pad) {
		int out_ofs = 0;
		if (num < 0) {
			m_menuTempBytes[out_ofs++] = (char)(0x2D);
			num = -num;
		}

		int div = 1;
		int scaled_num = digits - 1;
		for (; scaled_num > 0; scaled_num--)
			div *= 10;

		scaled_num = digits;
		for (; scaled_num > 0; scaled_num--) {
			int digit = num / div % 10;
			if (scaled_num == 1 || pad != 0 || digit != 0) {
				m_menuTempBytes[out_ofs++] = (char)(digit + 0x30);
				pad = 1;
			}
			div /= 10;
		}
		return out_ofs;
	}

	/**
	 * Draws a cx by cy arrangement of child entities (3x3 grid, 3x1 or 1x3) stretched to w by h.
	 * The middle row and column repeat to fill the space, and the last row and column are placed
	 * flush with the far edge.
	 */
	private static void DrawRepeat(int ofs, int x, int y, int w, int h, int cx, int cy) {
		int cw[] = {0,0,0};
		int ch[] = {0,0,0};
		// ofs skips the type byte; the children follow in row order.
		int orig_ofs = ++ofs;
		// This pass records widths from the first row and heights from the first column, while
		// stepping over every child.
		for (int ix = 0; ix < cy; ix++) {
			for (int iy = 0; iy < cx; iy++) {
				if (ix == 0) cw[iy] = GetMenuEntityWidth(ofs);
				if (iy == 0) ch[ix] = GetMenuEntityHeight(ofs);
				ofs += GetMenuEntityLen(ofs);
			}
		}

		ofs = orig_ofs;
		int ix = y;
		for (int iy = 0; iy < cy; iy++) {
			int jx = 1;
			// With h=100 and heights 10, 20 and 10, the middle row repeats (100-20)/20+1 = 5
			// times, and the bottom row is then drawn at y+90 over any overrun. The middle child's
			// size must not be 0.
			if (iy == 1) jx = (h - (ch[0] + ch[2])) / ch[1] + 1;
			orig_ofs = ofs;
			for (; jx > 0; jx--) {
				int kx = x;
				ofs = orig_ofs;
				for (int jy = 0; jy < cx; jy++) {
					int ky = 1;
					// Widths work the same way, and kx is then moved to x+w-cw[2] for the right
					// column.
					if (jy == 1) ky = (w - (cw[0] + cw[2])) / cw[1] + 1;
					for (; ky > 0; ky--) {
						DrawMenuEntity(ofs, false, kx, ix, cw[jy], ch[iy], 0);
						kx += cw[jy];
					}
					if (jy == 1)
						kx = x + w - cw[2];
					ofs += GetMenuEntityLen(ofs);
				}
				ix += ch[iy];
			}
			if (iy == 1)
				ix = y + h - ch[2];
		}
	}

	/**
	 * Returns an entity's natural width by type. Leaf sizes come from their fields or the image. A
	 * grid or horizontal repeat sums its first three children (the first row), a vertical repeat
	 * takes its first child, and unknown types give 0.
	 */
	private static int GetMenuEntityWidth(int ofs) {
		int retval = 0;
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01:	// Sprite
				retval = GetMenuSpriteWidth(m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff);
				break;
			case 0x03:	// Image
				retval = GetMenuImageWidth(m_EntityData[ofs + 2] & 0xff);
				break;
			case 0x04:	// Grid
			case 0x0a:	// Horizontal repeat
				ofs++;
				for (int ix = 0; ix < 3; ix++) {
					retval += GetMenuEntityWidth(ofs);
					ofs += GetMenuEntityLen(ofs);
				}
				break;
			case 0x05:	// Rectangle
				retval = m_EntityData[ofs + 2] & 0xff;
				break;
			case 0x06:	// Tiled image
				retval = GetMenuImageWidth(m_EntityData[ofs + 2] & 0xff) * (m_EntityData[ofs + 3] & 0xff);
				break;
			case 0x07:	// Text
			case 0x08:	// Text block
			case 0x0c:	// Number
				retval = m_EntityData[ofs + 2] & 0xff;
				break;
			case 0x0b:	// Vertical repeat
				ofs++;
				retval += GetMenuEntityWidth(ofs);
				break;
		}
		return retval;
	}

	/**
	 * Heights mirror widths. A grid sums children 0, 3 and 6 by skipping a whole row each step, a
	 * vertical repeat sums its three children, and a horizontal repeat takes its first.
	 */
	private static int GetMenuEntityHeight(int ofs) {
		int retval = 0;
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01:	// Sprite
				retval = GetMenuSpriteHeight(m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff);
				break;
			case 0x03:	// Image
				retval = GetMenuImageHeight(m_EntityData[ofs + 2] & 0xff);
				break;
			case 0x04:	// Grid
				ofs++;
				for (int ix = 0; ix < 3; ix++) {
					retval += GetMenuEntityHeight(ofs);
					for (int iy = 0; iy < 3; iy++)
						ofs += GetMenuEntityLen(ofs);
				}
				break;
			case 0x05:	// Rectangle
				retval = m_EntityData[ofs + 3] & 0xff;
				break;
			case 0x06:	// Tiled image
				retval = GetMenuImageHeight(m_EntityData[ofs + 2] & 0xff);
				break;
			case 0x07:	// Text
			case 0x08:	// Text block
			case 0x0c:	// Number
				retval = m_EntityData[ofs + 3] & 0xff;
				break;
			case 0x0a:	// Horizontal repeat
				ofs++;
				retval += GetMenuEntityHeight(ofs);
				break;
			case 0x0b:	// Vertical repeat
				ofs++;
				for (int ix = 0; ix < 3; ix++) {
					retval += GetMenuEntityHeight(ofs);
					ofs += GetMenuEntityLen(ofs);
				}
				break;
		}
		return retval;
	}

	/**
	 * Draws the entity at ofs inside the clip (x,y,w,h). align 1 anchors at the right edge, 2 at
	 * the centre, and anything else at the left. For leaf types byte 1 is a visibility flag, and 0
	 * hides the entity.
	 */
	private static void DrawMenuEntity(int ofs, boolean showborder, int x, int y, int w, int h, int align) {
		int anchor = 4;
		m_menuGraphics.setClip(x, y, w, h);

		if (align == 1) {
			x += w;
			anchor = 8;
		} else if (align == 2) {
			x += w / 2;
			anchor = 1;
		}

		int tempcol = 0;
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01:	// Sprite
				if (m_EntityData[ofs + 1] != (byte)0x00)
					DrawMenuSprite(x, y, m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff, m_EntityData[ofs + 4] & 0xff, anchor);
				break;
			case 0x03:	// Image
				if (m_EntityData[ofs + 1] != (byte)0x00)
					DrawMenuImage(x, y, m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff, anchor);
				break;
			case 0x04:	// Grid
				DrawRepeat(ofs, x, y, w, h, 3, 3);
				break;
			case 0x05:	// Rectangle
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					// When not drawn as a bordered area, the rectangle uses its own width and
					// height from bytes 2 and 3.
					if (!showborder) { w = m_EntityData[ofs + 2] & 0xff; h = m_EntityData[ofs + 3] & 0xff; }

					// The clip is widened to the whole screen, so the rectangle, its shadow and
					// its border are not cut to the area.
					m_menuGraphics.setClip(0, 0, 240, 304);

					// A negative byte 13 (high bit set) first draws a shadow in colour bytes
					// 10-12, offset one pixel right and down.
					if (m_EntityData[ofs + 13] < 0) {
						m_menuGraphics.setColor(m_EntityData[ofs + 10] & 0xff, m_EntityData[ofs + 11] & 0xff, m_EntityData[ofs + 12] & 0xff);
						m_menuGraphics.fillRect(x + 1, y + 1, w, h);
					}

					if (m_AlphaEnabled && (m_EntityData[ofs + 14] & 0xff) != 0xff) {
						for (int ix = 0; ix < w * h; ix++)
							m_rgbArray[ix] = ((m_EntityData[ofs + 14] & 0xff) << 24) | ((m_EntityData[ofs +  4] & 0xff) << 16) | ((m_EntityData[ofs +  5] & 0xff) << 8) | ((m_EntityData[ofs +  6] & 0xff) << 0);
						m_menuGraphics.drawRGB(m_rgbArray, 0, w, x, y, w, h, true);
					
					} else {
						// The fill uses colour bytes 4-6 and the one-pixel outline uses bytes 7-9.
						m_menuGraphics.setColor(m_EntityData[ofs + 4] & 0xff, m_EntityData[ofs + 5] & 0xff, m_EntityData[ofs + 6] & 0xff);
						m_menuGraphics.fillRect(x, y, w, h);

						m_menuGraphics.setColor(m_EntityData[ofs + 7] & 0xff, m_EntityData[ofs + 8] & 0xff, m_EntityData[ofs + 9] & 0xff);
						m_menuGraphics.drawRect(x, y, w - 1, h - 1);

					}
				}
				break;
			case 0x06:	// Tiled image
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					// Bytes 5-8 hold a big-endian value. When it is below signed byte 4 the width
					// shrinks in proportion, so 3 of 6 over 120 pixels shows 60. Byte 3 is the
					// tile count and byte 9 the palette.
					tempcol = (m_EntityData[ofs + 5] & 0xff) << 24 | (m_EntityData[ofs + 6] & 0xff) << 16| (m_EntityData[ofs + 7] & 0xff) << 8 | (m_EntityData[ofs + 8] & 0xff) << 0;
					if (tempcol < m_EntityData[ofs + 4]) {
						w = tempcol * w / m_EntityData[ofs + 4];
					}
					m_menuGraphics.setClip(x, y, w, h);
					int img_idx = m_EntityData[ofs + 3] & 0xff;
					for (; img_idx > 0; img_idx--) {
						DrawMenuImage(x, y, m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 9] & 0xff, anchor);
						x += GetMenuImageWidth(m_EntityData[ofs + 2] & 0xff);
					}
				}
				break;
			case 0x07:	// Text
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					// Text fields: byte 4 string ID, byte 5 entry, byte 6 font, byte 7 palette.
					int temp = GetMenuString(m_tempChars, 0, m_EntityData[ofs + 4] & 0xff, m_EntityData[ofs + 5] & 0xff);
					DrawMenuText(x, y, m_EntityData[ofs + 6] & 0xff, m_tempChars, 0, temp,
							m_EntityData[ofs + 7] & 0xff, 0xff, Graphics.TOP | anchor);

				}
				break;
			case 0x08:	// Text block
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					int temp = GetMenuString(m_tempChars, 0, m_EntityData[ofs + 4] & 0xff, m_EntityData[ofs + 5] & 0xff);

					// The wrap is recalculated only when the entity offset, string or entry
					// changes. A string whose embedded values change width keeps its old wrap
					// until the cache is reset.
					if (m_menuTextBlockCache != ((ofs << 16) | (((m_EntityData[ofs + 4] & 0xff) << 8) | (m_EntityData[ofs + 5] & 0xff)))) {
						m_menuTextBlockCache = (ofs << 16) | (((m_EntityData[ofs + 4] & 0xff) << 8) | (m_EntityData[ofs + 5] & 0xff));
						CalcLineWrap(m_EntityData[ofs + 6] & 0xff, m_tempChars, 0, temp, w, h);
					}

					DrawMenuTextBlock(m_menuTextBlockStart, x, y, m_EntityData[ofs + 6] & 0xff, m_tempChars, 0, temp,
							m_EntityData[ofs + 7] & 0xff, 0xff, anchor);
				}
				break;
			case 0x0a:	// Horizontal repeat
				DrawRepeat(ofs, x, y, w, h, 3, 1);
				break;
			case 0x0b:	// Vertical repeat
				DrawRepeat(ofs, x, y, w, h, 1, 3);
				break;
			case 0x0c:	// Number
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					// Number fields: bytes 6-9 a big-endian value, byte 2 digit count, byte 3 pad
					// flag, byte 4 font, byte 5 palette.
					tempcol = (m_EntityData[ofs + 6] & 0xff) << 24 | (m_EntityData[ofs + 7] & 0xff) << 16 | (m_EntityData[ofs + 8] & 0xff) << 8 | (m_EntityData[ofs + 9] & 0xff) << 0;
					int temp = NumberToString(tempcol, m_EntityData[ofs + 2], m_EntityData[ofs + 3]);
					DrawMenuText(x, y, m_EntityData[ofs + 4] & 0xff, m_menuTempBytes, 0, temp,
							m_EntityData[ofs + 5] & 0xff, 0xff, Graphics.TOP | anchor);

				}

				break;
		}
	}

	/**
	 * Returns the bytes an entity occupies so callers can step to the next one. Leaves have fixed
	 * sizes, and a grid (9 children) or repeat (3 children) is 1 plus its children's lengths.
	 * Unknown types give 0, which leaves the offset where it is.
	 */
	private static int GetMenuEntityLen(int ofs) {
		int retval = 0;

		switch (m_EntityData[ofs] & 0xff) {
			case 0x01: retval = 5; break;	// Sprite
			case 0x03: retval = 4; break;	// Image
			case 0x07:	// Text
			case 0x08:	// Text block
				retval = 9;
				break;
			case 0x05: retval = 15; break;	// Rectangle
			case 0x06: retval = 10; break;	// Tiled image
			case 0x0c: retval = 10; break;	// Number

			case 0x04:	// Grid
				ofs++;
				retval++;
				for (int ix = 0; ix < 9; ix++) {
					int child_len = GetMenuEntityLen(ofs);
					retval += child_len;
					ofs += child_len;
				}
				break;
			case 0x0a:	// Horizontal repeat
			case 0x0b:	// Vertical repeat
				ofs++;
				retval++;
				for (int ix = 0; ix < 3; ix++) {
					int child_len = GetMenuEntityLen(ofs);
					retval += child_len;
					ofs += child_len;
				}
				break;
		}
		return retval;
	}


    /**
     * Applies a parameter list at m_CompiledDataPos to m_EntityData. Each entry has an entity
     * number, a byte offset past the entity's type byte, and a flags byte whose low three bits
     * count the bytes. With bit 0x80 the bytes come from a work slot, most significant first;
     * otherwise they follow inline. With write false the same bytes are consumed but nothing
     * changes.
     */
    private static void GetParameters(boolean write) {
        int count = CompiledGetByte();

        for (int i = 0; i < count; i++) {
            int entityIdx = CompiledGetByte();

            int dataPos = CompiledGetByte() + 1
                    + (m_EntityData[(entityIdx << 1) + 0] & 0xff | (m_EntityData[(entityIdx << 1) + 1] & 0xff) << 8);

            int flags = CompiledGetByte();
            int arrIdx = 0;

            if ((flags & 0x80) != 0) {
                arrIdx = CompiledGetByte();
            }

            for (int k = 0; k < (flags & 7); k++) {
                int value;

                if ((flags & 0x80) != 0) {
                    // A count of 2 with a slot value of 0x0102 writes 1 and then 2.
                    value = (m_WorkArray[arrIdx] >> (((flags & 7) - 1 - k) * 8)) & 0xff;
                } else {
                    value = CompiledGetByte();
                }

                if (write) {
                    m_EntityData[dataPos] = (byte) value;
                }

                dataPos++;
            }
        }
    }
    // Draw a single container
    private static int DrawContainer(int index, int drawFlags, int offsetX, int offsetY) {
        // Draws one tile and its children depth first and returns the next selectable index.
        // Header bits 0-1 pick the kind: below 2 a picture or text tile, 3 a reference into the
        // container table, 2 a free area. For tiles, 0x80 and 0x40 mark normal and highlight
        // pictures, 0x20 starts scrolling for the children, and 0x10 shifts them by the horizontal
        // scroll.
        int[] posArray = m_posArray;

        // First read the tile header
        int header = CompiledGetByte();

        for (int i = 0; i < 4; i++) {
            posArray[i] = CompiledGetShort();
        }

        // If scrolling is enabled, apply offset
        if ((drawFlags & 1) != 0) {
            // A tile under a scrolling parent is shifted by both scroll offsets. When vertical
            // scrolling is set up, it is hidden outside 0 to the visible size. Its children get no
            // further shift, and a hidden state passes down to them.
            drawFlags = 0;

            // Apply soft scrolling horizontal offset
            posArray[0] -= m_ScrollValues[1];

            // Apply soft scrolling vertical offset
            posArray[1] -= m_ScrollValues[6];

            // If the tile is scrolled out of the visible area
            if ((m_ScrollValues[7] > 0) &&
                    ((posArray[1] < 0) ||
                            (posArray[1] >= m_ScrollValues[8]))) {
                // Don't draw
                drawFlags = 2;
            }
        }

        // Positions are relative to the parent position passed in, which already includes any
        // scroll shift.
        posArray[0] += offsetX;
        posArray[1] += offsetY;

        // Set up required variables
        int skipX = posArray[0];
        int skipY = posArray[1];
        int item;
        int count;
        int type;

        // Picture or text tile
        if ((header & 0x03) < 2) {
            // Read counter and picture index
            item = 0xff;

            // Read amount of attached children
            count = CompiledGetByte();

            // Read picture (if defined)
            if ((header & 0x80) != 0) {
                item = CompiledGetByte();
            }

            int selectedItem = 0xff;

            // Read highlighted picture (if defined)
            if ((header & 0x40) != 0) {
                selectedItem = CompiledGetByte();
            }

            // If item is currently highlighted, set active picture
            if ((m_Selected == true) && (selectedItem != 0xff)) {
                // The highlight picture replaces the normal one only while the enclosing
                // selectable container is the selected one.
                item = selectedItem;
            }

            // Skip one byte and enable scrolling for the children
            if((header & 0x20) != 0) {
            	CompiledGetByte();
            	drawFlags = 1;
            }

            if ((header & 0x10) != 0) {
                // Apply horizontal offset
                skipX -= m_ScrollValues[1];
            }

            // Store original tile size
            System.arraycopy(posArray, 0, posArray, 4, 4);

            type = 0;
        } else if ((header & 0x03) == 3) {
            int saveData;

            int containerNumber = CompiledGetByte();

            // A fresh copy of the entities receives the container's first parameter list each time
            // it is drawn.
            CopyEntityData();
            GetParameters(true);

            // Process selection placement if enabled
            if ((header & 0x80) != 0) {
                // A selectable container (header 0x80) is selected when selection is off or its
                // index equals m_Selection. Its action data follows: a 4-byte movement word and a
                // length-prefixed action list.
                if ((m_SelectionNumber == 0) || (m_Selection == index)) {
                    m_Selected = true;
                    // When a popup is on and the current menu equals the one held in swap slot 1,
                    // the position is not recorded, so drawing that menu does not replace the
                    // other menu's action data.
                    if (!m_popupMenuOn || (m_CurrMenu != m_swapBlock[1][5])) {
                        m_SelectedActionDataPos = m_CompiledDataPos;
                    }
                }

                m_CompiledDataPos += 4;

                // Skip the attached action data
                item = CompiledGetByte();

                m_CompiledDataPos += item;

                // Advance the selectable item index
                index++;
            }

            // Save current position
            saveData = m_CompiledDataPos;

            // Set start of child container
            m_CompiledDataPos = m_CompiledData[m_CompiledDataControls + (containerNumber << 1) + 0] & 0xff
                    | (m_CompiledData[m_CompiledDataControls + (containerNumber << 1) + 1] & 0xff) << 8;

            // Get amount of attached children
            CompiledGetByte();

            // The second list is always read but writes only when the container is selected, which
            // gives the highlighted look.
            GetParameters(m_Selected);

            // Draw all children in container
            DrawContainer(index, drawFlags, skipX, skipY);

            // Clearing the flag and recopying the entities keeps the highlight values from
            // reaching later siblings.
            m_Selected = false;
            
            CopyEntityData();
            
            // Restore current position
            m_CompiledDataPos = saveData;

            // Return the next selectable item index
            return index;
        } else {
            // Tile is freearea, don't read picture or text information
            item = CompiledGetByte();
            // Free area: an entity number and a type byte. The type's low two bits give the
            // alignment, value 2 draws without the bordered-area flag, and the bits above give the
            // widget ID for onPositionOverride.
            type = CompiledGetByte();
            count = 0;
        }

        // Draw the drawable if item has been set, and the tile is not hidden by scrolling
        if ((item != 255) && ((drawFlags & 2) == 0)) {
            // Item 255 means no entity. A tile hidden by scrolling (flag 2) is not drawn, but its
            // children are still walked with the hidden flag, so the cursor and selectable index
            // advance.
            int entityNum = m_EntityData[(item << 1) + 0] & 0xff | (m_EntityData[(item << 1) + 1] & 0xff) << 8;

            // The hook may shift the position or return false to skip drawing.
            if(onPositionOverride(m_menuSystemID, posArray, type >> 2)) {
                DrawMenuEntity(entityNum, type != 2, posArray[0], posArray[1], posArray[2], posArray[3], type & 0x3);
            }
        }

        // Draw all children in container
        for (int childIdx = 0; childIdx < count; childIdx++) {
            index = DrawContainer(index, drawFlags, skipX, skipY);
        }

        // Return the next selectable item index
        return index;
    }


    /** Store/restore global variable arrays based on menu
     * direction. */
    private static void SetupArrays(boolean direction) {
        // Walks the menu's variable table (length byte at header offset 7, six bytes per entry:
        // work slot, range byte, 32-bit value) and records each range byte. For range bit 0x40 the
        // value names a global slot: direction true copies work to global, false copies global to
        // work. Other slots are set to the value only when false. With slot 2, range 0x43 and
        // value 10, entering loads m_WorkArray[2] from m_GlobalArray[10], and actions 0, 2 and 6
        // store it back.
        int scanData;
        int byteData;
        int variable;

        if (m_CompiledMenuDataPos >= 0) {
            // The draw cursor is saved and restored because the caller may be partway through a
            // read.
            scanData = m_CompiledDataPos;
            m_CompiledDataPos = m_CompiledMenuDataPos;
            m_CompiledDataPos += 7;

            byteData = CompiledGetByte() / 6;

            for (int n = 0; n < byteData; n++) {
                int index = CompiledGetByte();
                int range = CompiledGetByte();
                m_WorkRangeArray[index] = (byte) range;

                variable = CompiledGetInt();

                if ((range & 0x40) != 0) {
                    if (direction == true) {
                        m_GlobalArray[variable] = m_WorkArray[index];
                    } else {
                        m_WorkArray[index] = m_GlobalArray[variable];
                    }
                } else {
                    if (direction == false) {
                        m_WorkArray[index] = variable;
                    }
                 }
            }

            m_CompiledDataPos = scanData;
        }
    }

    // Set soft key data
    public static void setSoftKeys(int left, int right) {
        // Only the low byte of each ID is kept.
        m_softKeyText[0] = (byte)left;
        m_softKeyText[1] = (byte)right;
    }
    // Set the temporary menu
    public static void setPopupMenu(int menuIndex) {
        // If no popup menu is currently active
        if (!m_popupMenuOn) {
            // Activate popup menu flag
            m_popupMenuOn = true;
            
            //Swap out current menu to storage
            swapMenus();
        }

        // Change to the first menu that should be drawn
        SetMenu(menuIndex, true);
    }

    // Cancel the temporary menu
    public static void cancelPopupMenu() {
    	// dont_swap makes one cancel skip the swap and then clears itself; the popup flag is
    	// cleared either way.
    	if(dont_swap) {
    		dont_swap = false;
    	}
    	else {
			swapMenus();	
    	}
        // De-activate popup menu flag
        m_popupMenuOn = false;
    }

    /**
     * Exchanges the live menu state with the stored one. It saves the live state into the slot
     * opposite m_swapDirection, restores the state in the current slot, and flips the direction,
     * so two calls in a row return to the start. Each slot holds 13 scalars followed by the 10
     * scroll values.
     */
    public static void swapMenus() {
        m_swapDirection ^= 1;

        // Store values to swap blocks
        m_swapBlock[m_swapDirection][0] = m_menuTextBlockStart;
        m_swapBlock[m_swapDirection][1] = m_menuTextBlockStep;
        m_swapBlock[m_swapDirection][2] = m_Selection;
        if (m_Selected == true) {
            m_swapBlock[m_swapDirection][3] = 1;
        } else {
            m_swapBlock[m_swapDirection][3] = 0;
        }
        m_swapBlock[m_swapDirection][4] = m_SelectedActionDataPos;
        m_swapBlock[m_swapDirection][5] = m_CurrMenu;
        m_swapBlock[m_swapDirection][6] = m_CompiledDataControls;
        m_swapBlock[m_swapDirection][7] = m_CompiledDataObjects;
        m_swapBlock[m_swapDirection][8] = m_CompiledDataFonts;
        m_swapBlock[m_swapDirection][9] = m_CompiledDataActionPos;
        m_swapBlock[m_swapDirection][10] = m_CompiledMenuDataPos;
        m_swapBlock[m_swapDirection][11] = m_SelectionNumber;
        m_swapBlock[m_swapDirection][12] = m_menuTextBlockLineNum;
        for (int n = 0; n < 10; n++) {
            m_swapBlock[m_swapDirection][13 + n] = m_ScrollValues[n];
        }

        m_swapDirection ^= 1;

        // Restore values from swap block
        m_menuTextBlockStart = m_swapBlock[m_swapDirection][0];
        m_menuTextBlockStep = m_swapBlock[m_swapDirection][1];
        m_Selection = m_swapBlock[m_swapDirection][2];
        if (m_swapBlock[m_swapDirection][3] == 1) {
            m_Selected = true;
        } else {
            m_Selected = false;
        }
        m_SelectedActionDataPos = m_swapBlock[m_swapDirection][4];
        m_CurrMenu = m_swapBlock[m_swapDirection][5];
        m_CompiledDataControls = m_swapBlock[m_swapDirection][6];
        m_CompiledDataObjects = m_swapBlock[m_swapDirection][7];
        m_CompiledDataFonts = m_swapBlock[m_swapDirection][8];
        m_CompiledDataActionPos = m_swapBlock[m_swapDirection][9];
        m_CompiledMenuDataPos = m_swapBlock[m_swapDirection][10];
        m_SelectionNumber = m_swapBlock[m_swapDirection][11];
        m_menuTextBlockLineNum = m_swapBlock[m_swapDirection][12];
        for (int n = 0; n < 10; n++) {
            m_ScrollValues[n] = m_swapBlock[m_swapDirection][13 + n];
        }

        // Text block cache must be set to -1
        m_menuTextBlockCache = -1;

        // Revert swap direction
        m_swapDirection ^= 1;
    }

    /**
     * Asks the platform to open MORE_URL and then exits the application. Any exception is ignored
     * and the menu carries on.
     */
    private static void runRequest() {
        try {
        	if (MORE_URL != null) {
        		BaseProject.midlet.platformRequest(MORE_URL);
        		Game.m_Parent.exitApp();
        	}
        } catch (Exception e) {}
    }
    
    /**
     * Switches to menuIndex. It applies the property-driven redirects, resets selection and text
     * paging, and finds the menu through the action table. It then reads the selection count, soft
     * keys and scroll tables, loads the variables and calls onMenuInit. direction true keeps the
     * work arrays and skips onMenuExit, for popups.
     */
    public static void SetMenu(int menuIndex, boolean direction) {
    	if(checked)
    	{
    		MORE_URL = BaseProject.midlet.getAppProperty("MORE_URL");
    		msuSup = BaseProject.midlet.getAppProperty("ms-uSup");
    		msdemoMode = BaseProject.midlet.getAppProperty("ms-demoMode");
    		msdemoUrl = BaseProject.midlet.getAppProperty("ms-demoUrl");
    		if(msuSup == null) {
    			msuSup = "0";
    		}
    		if(msdemoMode == null) {
    			msdemoMode = "0";
    		}
    		checked = false;
    	}
    	//UPDATE
    	if(msuSup.equals("2") && MORE_URL != null && menuIndex == 15 && m_menuSystemID == 1) {
    		// Open MORE_URL and exit
    		runRequest();
    		// After the request the menu becomes 0; the next check turns that into 1 only when
    		// ms-uSup is "0".
    		menuIndex = 0;
    	}
    	if ((msuSup.equals("0") || msuSup == null) && menuIndex == 0 && m_menuSystemID == 1) {
    		menuIndex = 1;
    	}
    	//DEMO
    	if(msdemoMode.equals("2") && menuIndex == 2 && m_menuSystemID == 1) {
    		menuIndex = 3;
    	}
        // Check if popup menu is not active, and we shouldn't preserve
        // selections from earlier menu
        if (direction == false) {
            // Make sure that popup menu is disabled
            m_swapDirection = 0;
            // onMenuExit sees the menu being left, because m_CurrMenu is replaced only afterwards.
            m_popupMenuOn = false;

            // Call the handler for menu exit
            onMenuExit(m_menuSystemID, m_CurrMenu);
        }
        // Set timescroller and selection to zero location
        m_menuTextBlockStart = 0;
        m_menuTextBlockStep = 0;
        m_Selection = 0;
        m_Selected = false;
        m_SelectedActionDataPos = -1;
        // Text block cache must be set to -1
        m_menuTextBlockCache = -1;

        m_CurrMenu = menuIndex;
        m_menuRefreshCount = 1;

        // Calculate the positions from header pointers
        m_CompiledDataControls = m_CompiledData[4] & 0xff | (m_CompiledData[5] & 0xff) << 8;
        m_CompiledDataObjects = m_CompiledData[6] & 0xff | (m_CompiledData[7] & 0xff) << 8;
        m_CompiledDataFonts = m_CompiledData[8] & 0xff | (m_CompiledData[9] & 0xff) << 8;
        m_CompiledDataActionPos = m_CompiledData[2] & 0xff | (m_CompiledData[3] & 0xff) << 8;

        // If menu is available
        if (m_CurrMenu < (m_CompiledData[m_CompiledDataActionPos] & 0xff)) {
            // Locate menu position using jumptable
            m_CompiledDataActionPos++;
            // The action table is a count byte followed by two-byte offsets, one per menu. The
            // offset is both the menu header that drawMenu reads and the start of its action
            // header; menu 3 takes its offset from table+1+6.
            m_CompiledDataActionPos = m_CompiledMenuDataPos = m_CompiledData[m_CompiledDataActionPos
                    + (m_CurrMenu << 1) + 0] & 0xff
                    | (m_CompiledData[m_CompiledDataActionPos + (m_CurrMenu << 1) + 1] & 0xff) << 8;

            // Skip to variable defintion table
            m_CompiledDataActionPos += 6;

            // Header byte 6 is the selection count and byte 7 the variable table length. The table
            // is skipped here and read by SetupArrays.
            m_SelectionNumber = CompiledGetActionByte();

            int byteData = CompiledGetActionByte();
            m_CompiledDataActionPos += byteData;

            setSoftKeys(m_CompiledData[m_CompiledMenuDataPos + 2],
                        m_CompiledData[m_CompiledMenuDataPos + 3]);


            // Menu 3 always uses left soft key text 4
            if (menuIndex == 3) {
                // This applies to menu 3 in every menu system.
                m_softKeyText[0] = 4;
            }

            // Preprocess all scrolling containers
            int base;

            base = 0;
            for (int n = 0; n < 2; n++) {
                // Reset to defaults
                m_ScrollValues[base + 0] = 0;
                m_ScrollValues[base + 1] = 0;
                m_ScrollValues[base + 2] = -1;

                // Each scroll block is a length byte and, when it is nonzero, a maximum step, a
                // 16-bit visible size and a table of 16-bit offsets per step. The length counts
                // those first three bytes, hence byteData - 3. The first block scrolls
                // horizontally and the second vertically, and a missing block leaves its maximum
                // at -1.
                byteData = CompiledGetActionByte();

                // Check if container information exists
                if (byteData > 0) {
                    // Read maximum scrolling offset
                    m_ScrollValues[base + 2] = CompiledGetActionByte();

                    // Read size of the visible scrolling area
                    m_ScrollValues[base + 3] = CompiledGetActionShort();

                    // Store position of the container offset table
                    m_ScrollValues[base + 4] = m_CompiledDataActionPos;

                    m_CompiledDataActionPos += (byteData - 3);
                }
                base += 5;
            }
        } else {
            // No menu available, set menu position as disabled
            m_CompiledMenuDataPos = -1;
        }

        // Initialize work arrays if popup menu is not active
        if (direction == false) {
            // Work values are kept when a popup opens, so the menu beneath keeps its values.
            for (int n = 0; n < 256; n++) {
                m_WorkArray[n] = 0;
                m_WorkRangeArray[n] = 0;
            }
        }

        // Run the variable setup functions for menu scene
        SetupArrays(false);

        // Device specified method for performing actions for the specified menu
        onMenuInit(m_menuSystemID, m_CurrMenu);
    }
    /**
     * Set to 1 while the deck editor help popup is open. An exit action then writes a global
     * instead of exiting when keys equal exactly 32, and onExit 9 clears the flag.
     */
    private static int RSK_back;

    /**
     * Runs the highlighted item's action records for the pressed keys, passes the menu action to
     * onMenuAction, and changes menu or exits. It then moves the selection, scrolls to it, pages
     * text and moves the free scroll blocks. Returns the keys with handled bits cleared.
     */
    private static int HandleJoystick(int keys) {
        // If Popup menu is enabled
        if ((m_popupMenuOn == true) && (m_CurrMenu != m_swapBlock[0][5])) {
            // While a popup is open, keys are ignored unless the current menu equals the one in
            // swap slot 0.
            return keys;
        }

        int menuToGoTo = -1;
        boolean exit = false;
        int exitNumber = 0;
        int updatedKeys = 0;

        if (m_SelectedActionDataPos > 0) {
            m_CompiledDataActionPos = m_SelectedActionDataPos;

            // Packed selection movement offsets, the top byte is the menu action id
            int packedMoves = CompiledGetActionInt();

            // The packed word holds four signed 6-bit selection steps, with the menu action in its
            // top byte; 0xFF means the hook is not called.
            int menuAction = (packedMoves >> 24) & 0xff;
            
            // The count is in bytes. Each record takes two bytes, a conditional adds two, and
            // actions 7 to 9 add one.
            int actions = CompiledGetActionByte();

            while (actions > 0) {
                // Key byte: the low nibble is the action, bits 4-6 the key bit number, and bit 7
                // the conditional flag.
                int keyID = CompiledGetActionByte();
                int actionID = CompiledGetActionByte();
                actions -= 2;

                int actionNumber = 0;
                int variableID = 0;
                
                // Conditional action: use the alternative value if the array item is zero
                if ((keyID & 0x80) != 0) {
                    int checkArray = CompiledGetActionByte();

                    variableID = CompiledGetActionByte();
                    actions -= 2;

                    // Check the value of the array item
                    if (m_WorkArray[checkArray] == 0) {
                        // If the checked work slot is 0, the alternative byte becomes the target.
                        actionID = variableID;
                    }
                }

                // Low nibble is the action code, bits 4-6 the key bit
                actionNumber = keyID & 0xf;

                keyID = (keyID >> 4) & 7;

                if ((actionNumber == 7) ||
                    (actionNumber == 9) ||
                    (actionNumber == 8)) {
                    variableID = CompiledGetActionByte();
                    actions--;
                }

                // A key bit number of 6 responds to 0x40.
                if ((keys & (1 << keyID)) != 0) {
                    switch (actionNumber) {
                    case 0:
                        // Action 0 stores the linked variables and then, like action 1, goes to
                        // actionID. Action 2 stores them and returns to the previous menu; action
                        // 3 returns without storing.
                        SetupArrays(true);
                        // falls through
                    case 1:
                        m_PrevMenu = m_CurrMenu;
                        menuToGoTo = actionID;
                        break;
                    case 2:
                    	SetupArrays(true);
                        menuToGoTo = m_PrevMenu;
                        break;
                    case 3:
                        menuToGoTo = m_PrevMenu;
                        break;
                    case 4:
                        m_WorkArray[actionID]++;

                        // Increments against the range's low six bits. With a limit of 3 and value
                        // 2, the value becomes 3, then 2 again without wrap (0x03) or 0 with wrap
                        // (0x83).
                        if (m_WorkArray[actionID] >= (m_WorkRangeArray[actionID] & 0x3f)) {
                            if ((m_WorkRangeArray[actionID] & 0x80) == 0) {
                                m_WorkArray[actionID] = (m_WorkRangeArray[actionID] & 0x3f) - 1;
                            } else {
                               m_WorkArray[actionID] -= m_WorkRangeArray[actionID] & 0x3f;
                           }
                        }
                        break;
                    case 5:
                        m_WorkArray[actionID]--;

                        // Decrementing below 0 stays at 0, or wraps to limit-1 when bit 0x80 is
                        // set.
                        if (m_WorkArray[actionID] < 0) {
                            if ((m_WorkRangeArray[actionID] & 0x80) == 0) {
                                m_WorkArray[actionID] = 0;
                            } else {
                               m_WorkArray[actionID] = (m_WorkRangeArray[actionID] & 0x3f) - 1;

                            }
                        }
                        break;
                    case 6:
                    // Exit the menu system, unless the key only sets a global value
                        if((RSK_back == 1)&& (keys == 32)) {
                        	// Only an exact key value of 32 while RSK_back is 1 takes this path.
                        	m_GlobalArray[variableID] = actionID;
                        }
                        else {
                        	exit = true;
                        	exitNumber = actionID;
                        	SetupArrays(true);
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        m_GlobalArray[variableID] = actionID;
                        break;
                    }
                    updatedKeys |= 1 << keyID;
                }
            }

			// onMenuAction is skipped for menu action 0xFF, and for key 32 on menu 8 unless the menu
			// system ID is 3.
			if ((menuAction != 0xFF)
					&& (m_menuSystemID == 3 || keys != 32
							|| m_CurrMenu != 8)) {
				// The hook sees every key bit and may return some cleared. For menu 8 outside
				// system 3, a key value of exactly 32 bypasses it.
				keys = onMenuAction(m_menuSystemID, m_CurrMenu, keys, menuAction);
			}

            // Bits used by an action are cleared, so selection and scrolling below ignore them.
            keys &= ~updatedKeys;

            // The menu change happens after every record has run, so all actions of one key press
            // apply to the old menu.
            if (menuToGoTo >= 0) {
                SetMenu(menuToGoTo, false);
            }

            if (exit != false) {
                onExit(m_menuSystemID, exitNumber);
                return keys;
            }

            // When Enable selection change
            if (m_SelectionNumber != 0) {
                // Move currently selected item
                if ((keys & 1) != 0) {
                    // Each six-bit field adds a signed step: bits 12-17 for key 1, 18-23 for key
                    // 2, 0-5 for key 4 and 6-11 for key 8. A field of 0x3F adds -1. No bound is
                    // applied here, and onMenuSelectionChange may adjust the result.
                    m_Selection += ((packedMoves << 14) >> 26);
                }
                if ((keys & 2) != 0) {
                    m_Selection += ((packedMoves << 8) >> 26);
                }
                if ((keys & 4) != 0) {
                    m_Selection += ((packedMoves << 26) >> 26);
                }
                if ((keys & 8) != 0) {
                    m_Selection += ((packedMoves << 20) >> 26);
                }

                m_DontScrollThisContainerHack = false;

                m_Selection = onMenuSelectionChange(m_menuSystemID, m_CurrMenu, m_Selection, keys);

                // Trigger scrolling based on selection if this container is scrolled
                if ((m_DontScrollThisContainerHack == false) && (m_ScrollValues[7] > 0)) {
                    // The second scroll block's offset table gives each item's start. Steps move
                    // up while the item starts above the view, and down while it starts below view
                    // start plus visible size, staying between 0 and the maximum.
                    int itemStart = m_CompiledData[m_ScrollValues[9] + (m_Selection << 1) + 0] & 0xff
                            | (m_CompiledData[m_ScrollValues[9] + (m_Selection << 1) + 1] & 0xff) << 8;

                    // Move up (if enabled)
                    while ((itemStart < m_ScrollValues[6]) &&
                                      (m_ScrollValues[5] > 0)) {
                        m_ScrollValues[5]--;
                        m_ScrollValues[6] = m_CompiledData[m_ScrollValues[9] + (m_ScrollValues[5] << 1) + 0] & 0xff
                                | (m_CompiledData[m_ScrollValues[9] + (m_ScrollValues[5] << 1) + 1] & 0xff) << 8;
                    }
                    // Move down (if enabled)
                    while ((itemStart > m_ScrollValues[6] + m_ScrollValues[8]) &&
                                      (m_ScrollValues[5] < m_ScrollValues[7])) {
                        m_ScrollValues[5]++;
                        m_ScrollValues[6] = m_CompiledData[m_ScrollValues[9] + (m_ScrollValues[5] << 1) + 0] & 0xff
                                | (m_CompiledData[m_ScrollValues[9] + (m_ScrollValues[5] << 1) + 1] & 0xff) << 8;
                    }
                    }
            }
        }

        // Without a second scroll block, keys 4 and 8 page the text block one page at a time,
        // never past its last page.
        if (m_ScrollValues[7] < 0) {
            // Handle padup
            if ((keys & 4) != 0) {
                m_menuTextBlockStart -= m_menuTextBlockStep;

				if(m_menuTextBlockStart < 0){
                    m_menuTextBlockStart = 0;
                }
            }
            // Handle paddown
            if ((keys & 8) != 0) {
                if (m_menuTextBlockStart + m_menuTextBlockStep < m_menuTextBlockLineNum) {
                    m_menuTextBlockStart += m_menuTextBlockStep;
                }
            }
            // Display arrows based on scroll position if needed
            if ((keys & 0xc) != 0) {
                // Top arrow
                if (m_menuTextBlockStart <= 0) {
                    m_WorkArray[253] = 0;
                } else {
                    m_WorkArray[253] = 1;
                }
                // Bottom arrow
                if (m_menuTextBlockStart + m_menuTextBlockStep >= m_menuTextBlockLineNum) {
                    m_WorkArray[254] = 0;
                } else {
                    m_WorkArray[254] = 1;
                }
            }
        }

        // The first block follows keys 1 and 2; the second follows keys 4 and 8 only when
        // selection is off.
        HandleFreeScroll(keys, 1, 0);
        if (m_SelectionNumber == 0) {
        	HandleFreeScroll(keys, 4, 5);
        }

        return keys;
    }

    /**
     * Moves a scroll block one step: keyMask decreases it and keyMask*2 increases it, clamped to 0
     * through the maximum, and the pixel offset is reloaded from the block's table. Blocks with a
     * maximum of 0 or -1 are left alone.
     */
    private static void HandleFreeScroll(int keys, int keyMask, int base) {
        if (m_ScrollValues[base + 2] > 0) {
            if ((keys & keyMask) != 0) {
                m_ScrollValues[base + 0]--;

                if (m_ScrollValues[base + 0] < 0) {
                    m_ScrollValues[base + 0] = 0;
                }
            }
            if ((keys & keyMask + keyMask) != 0) {
                m_ScrollValues[base + 0]++;
                if (m_ScrollValues[base + 0] > m_ScrollValues[base + 2]) {
                    m_ScrollValues[base + 0] = m_ScrollValues[base + 2];
                }
            }

            m_ScrollValues[base + 1] = m_CompiledData[m_ScrollValues[base + 4] + (m_ScrollValues[base + 0] << 1) + 0] & 0xff
                    | (m_CompiledData[m_ScrollValues[base + 4] + (m_ScrollValues[base + 0] << 1) + 1] & 0xff) << 8;
        }
    }

    // Read a big-endian int
    private static int RetreiveInt(byte[] data, int offset) {
        // Big-endian, unlike the compiled data readers.
        return (data[offset + 0] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | (data[offset + 3] & 0xff);
    }


    // Writes value big-endian into data at offset.
    private static void StoreInt(byte[] data, int offset, int value) {
        // The inverse of RetreiveInt.
        data[offset + 0] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value >> 0 & 0xff);
    }

    // Loads language, sound option and the 256 global values; returns 0 on success, else an error code.
    private static int ReadRMSData(int menuSystemID) {
        // The record is 1026 bytes: language, sound option, then 256 big-endian ints for
        // m_GlobalArray. Returns 0 when read, 1 when the store is missing or unreadable, and 2
        // when closing fails. Fields read before a failure keep their new values.
        RecordStore store = null;
        int result = 0;
        try {
            store = RecordStore.openRecordStore("menu" + menuSystemID, false);
            System.gc();
            byte[] data = new byte[1026];
            // Reads the first record the enumeration lists; WriteRMSData keeps one record per
            // store.
            store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0);
            // Bytes are signed, so a stored language of -1 reads back as -1.
            m_selectedLanguage = data[0];
            m_soundOption = data[1];
            int index = 0;
            int offset = 2;
            while (index < 256) {
                m_GlobalArray[index] = (data[offset + 0] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff) << 0;
                index++;
                offset += 4;
            }
        } catch (Exception e) {
            result = 1;
        }
        System.gc();
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                result = 2;
            }
        }
        return result;
    }

    // Saves language, sound option and the 256 global values; returns 0 on success, else an error code.
    private static int WriteRMSData() {
        // Rebuilds the store by deleting it, recreating it and adding one 1026-byte record. A
        // failed delete sets 1 and writing continues, so a first save with no existing store
        // reports 1 even though the record is added.
        RecordStore store = null;
        int result = 0;
        System.gc();
        byte[] data = new byte[1026];
        data[0] = (byte) m_selectedLanguage;
        data[1] = (byte) m_soundOption;
        int index = 0;
        int offset = 2;
        while (index < 256) {
            data[offset + 0] = (byte) (m_GlobalArray[index] >> 24 & 0xff);
            data[offset + 1] = (byte) (m_GlobalArray[index] >> 16 & 0xff);
            data[offset + 2] = (byte) (m_GlobalArray[index] >> 8 & 0xff);
            data[offset + 3] = (byte) (m_GlobalArray[index] >> 0 & 0xff);
            index++;
            offset += 4;
        }
        try {
            RecordStore.deleteRecordStore("menu" + m_menuSystemID);
        } catch (Exception e) {
            result = 1;
        }
        try {
            store = RecordStore.openRecordStore("menu" + m_menuSystemID, true);
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            result = 2;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                result = 3;
            }
        }
        return result;
    }

    // Renders the loading caption into the loading image once.
    private static void setupLoadingImage(int font, int stringId) {
        // Draws the caption only while the pitch is 0, then sets the pitch. m_menuGraphics is left
        // on the loading image until the next draw or drawText call. Anchor 17 is TOP|HCENTER,
        // centred at x=120.
        if (m_loadingFontHeight == 0) {
            m_menuGraphics = m_loadingImageGraphics;
            m_menuGraphics.setClip(0, 0, 240, 20);
            m_menuGraphics.setColor(0);
            m_menuGraphics.fillRect(0, 0, 240, 20);
            int length = GetMenuString(m_tempChars, 0, stringId, 0);
            DrawMenuText(120, 1, font, m_tempChars, 0, length, 0, 255, 17);
            m_loadingFontHeight = (m_CompiledData[m_CompiledDataFonts + font * 6 + 1] & 0xff)
                    + m_CompiledData[m_CompiledDataFonts + font * 6 + 4];
        }
    }

    /**
     * Draws the caption image and a progress bar, or in master state 7 a blinking prompt. A pitch
     * of 12 when centred gives y = (304-20)/2 = 142, and 3 of 4 fills 120*3/4 = 90 pixels from x
     * 60.
     */
    public static void drawLoading(Graphics graphics, int progress, int total, boolean centered) {
        int y;
        if (centered) {
            y = (304 - (m_loadingFontHeight + 8)) / 2;
        } else {
            y = 264;
        }
        if (Game.m_masterState != 7) {
            graphics.setClip(0, 0, 240, 304);
            graphics.setGrayScale(255);
            if (m_loadingFontHeight > 0) {
                graphics.drawImage(m_loadingImage, 0, y, 20);
            }
            graphics.drawRect(58, y + 2 + m_loadingFontHeight, 123, 5);
            if (progress > 0) {
                if (progress > total) {
                    progress = total;
                }
                int barWidth = 120 * progress / total;
                graphics.setColor(150, 150, 150);
                graphics.fillRect(60, y + 4 + m_loadingFontHeight, barWidth, 2);
            }
        } else {
            // Milliseconds are cut to int before subtracting. After two seconds, string 70 shows
            // for the first 200 ms of every 400 ms.
            int now = (int) System.currentTimeMillis();
            int elapsed = now - Game.m_blinkingTimer;
            // blinking prompt after two seconds
            if (elapsed > 2000 && elapsed % 400 < 200) {
                int length = GetMenuString(m_tempChars, 0, 70, 0);
                DrawMenuText(120, y, 0, m_tempChars, 0, length, 0, 255, 17);
            }
        }
    }

    /**
     * Next write offset in coded text array 0 while UpdateDeckEditorLines builds it.
     */
    private static int ctaoffset = 0;
    private static int deckEditerEditingCard = 0;
    /**
     * Number of card rows visible in the deck editor, set by onMenuInit from the scroll table.
     */
    private static int m_deckEditor_MaxCardSelection = 0;
    /**
     * One-based cursor over all deck editor cards, main list first and then the second list.
     */
    private static int m_deckEditor_LocalSelection = 0;
    /**
     * Index of the first card shown in the visible rows.
     */
    private static int m_deckEditor_LocalSelectionSX = 0;
    /**
     * Total card count across both lists, set on entering the deck editor.
     */
    private static int m_deckEditor_LocalSelectionMax = 16;
    /**
     * Copy of work slot 62, read by the deck editor actions.
     */
    private static int m_connectionMode;
    /**
     * Selection before the last change in system 3 menu 3, used to tell the direction of movement.
     */
    private static int oldMenuSelectionBeforeUpdate;
    /**
     * Menu that onExit 51 returns to: 0 or 3, whichever of those menus was entered last.
     */
    private static int m_pauseReturnMenu;
    /**
     * Slot number passed to Game's save and load calls.
     */
    public static int savedGameLevel;

    /**
     * For system 1, splits "MIDlet-Version" at dots (character 46) into global slots 5 to 7, so
     * "1.2.3" gives 1, 2 and 3; a malformed value stops at the part that fails. Returns result
     * unchanged for every system.
     */
    private static int onCreate(int menuSystemID, int result) {
        try {
            switch (menuSystemID) {
                case 1:
                    try {
                        // parse "major.minor.micro" into global slots 5..7
                        int start = 0;
                        String appProperty = ((MIDlet) Game.m_Parent).getAppProperty("MIDlet-Version");
                        if (appProperty != null) {
                            int firstDot;
                            m_GlobalArray[5] = Integer.parseInt(appProperty.substring(start,
                                    firstDot = appProperty.indexOf(46, start)));
                            firstDot++;
                            int secondDot;
                            m_GlobalArray[6] = Integer.parseInt(appProperty.substring(firstDot,
                                    secondDot = appProperty.indexOf(46, firstDot)));
                            secondDot++;
                            m_GlobalArray[7] = Integer.parseInt(appProperty.substring(secondDot, appProperty.length()));
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            Game.m_loadError = 1;
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Game.m_loadError = 1;
            e.printStackTrace();
        } catch (Error e) {
            Game.m_loadError = 1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Prepares the loading caption before a system unloads. System 1 draws string 0 in font 1 with
     * palette 1 and turns off alpha drawing; systems 2 and 3 use font 0 with strings 0 and 1. The
     * caption is drawn only if none exists yet.
     */
    private static void onDestroy(int menuSystemID) {
        switch (menuSystemID) {
            case 1:
                {
                    int font = 1;
                    int stringId = 0;
                    int textOption = 1;
                    if (m_loadingFontHeight == 0) {
                        m_menuGraphics = m_loadingImageGraphics;
                        m_menuGraphics.setClip(0, 0, 240, 20);
                        m_menuGraphics.setColor(0);
                        m_menuGraphics.fillRect(0, 0, 240, 20);
                        int length = GetMenuString(m_tempChars, 0, stringId, 0);
                        DrawMenuText(120, 1, font, m_tempChars, 0, length, textOption, 255, 17);
                        m_loadingFontHeight = (m_CompiledData[m_CompiledDataFonts + font * 6 + 1] & 0xff)
                                + m_CompiledData[m_CompiledDataFonts + font * 6 + 4];
                    }
                    m_rgbArray = null;
                    m_AlphaEnabled = false;
                    break;
                }
            case 2:
                setupLoadingImage(0, 0);
                break;
            case 3:
                setupLoadingImage(0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Per-menu setup that runs after the variables are loaded, so values set here override the
     * variable table.
     */
    private static void onMenuInit(int menuSystemID, int menuId) {
        switch (menuSystemID) {
            case 1:
                switch (menuId) {
                    case 7:
                    case 11:
                    case 13:
                        // Menus 7, 11 and 13 start on item 1.
                        m_Selection = 1;
                        break;
                    case 8:
                        {
                            setSoftKeys(2, 3);
                            if (CalcTotalCardsSelected() == 0) {
                                Game.createDeckAuto();
                            }
                            // The second entry of the vertical offset table gives the row pitch,
                            // so visible rows = 1 + (scroll offset + visible size)/pitch; 0 + 120
                            // over 20 gives 7.
                            int itemHeight = m_CompiledData[m_ScrollValues[9] + 2 + 0] & 0xff
                                    | (m_CompiledData[m_ScrollValues[9] + 2 + 1] & 0xff) << 8;
                            m_deckEditor_MaxCardSelection = 1 + (m_ScrollValues[6] + m_ScrollValues[8]) / itemHeight;
                            m_deckEditor_LocalSelectionMax = Game.m_NumDeckEditorCardsAvailable + Game.m_numBlueToothCards;
                            deckEditerEditingCard = 0;
                            m_deckEditor_LocalSelection = 0;
                            m_deckEditor_LocalSelectionSX = 0;
                            UpdateDeckEditorLines();
                            // first visit shows the help popup
                            if (!Game.m_triggerOnceOnly_DeckEditorScreen) {
                                setPopupMenu(9);
                                m_WorkArray[98] = 52;
                                m_WorkArray[99] = 0;
                                RSK_back = 1;
                                setSoftKeys(2, 3);
                                Game.m_triggerOnceOnly_DeckEditorScreen = true;
                            }
                            break;
                        }
                    case 14:
                        // Option values are stored inverted: work slot 0 is 0 when sound is on,
                        // and slot 1 is 0 when vibration is on.
                        m_WorkArray[2] = m_selectedLanguage;
                        if (m_soundOption == 1) {
                            m_WorkArray[0] = 0;
                        } else {
                            m_WorkArray[0] = 1;
                        }
                        if (DDLUtility.m_vibrateOn == 0) {
                            m_WorkArray[1] = 1;
                            break;
                        }
                        m_WorkArray[1] = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (menuId) {
                    case 0:
                        m_pauseReturnMenu = 0;
                        break;
                    case 1:
                        if (m_soundOption == 1) {
                            m_WorkArray[0] = 0;
                        } else {
                            m_WorkArray[0] = 1;
                        }
                        if (DDLUtility.m_vibrateOn == 0) {
                            m_WorkArray[1] = 1;
                            break;
                        }
                        m_WorkArray[1] = 0;
                        break;
                    case 3:
                        {
                            m_pauseReturnMenu = 3;
                            oldMenuSelectionBeforeUpdate = 0;
                            // A value of 3 in slots 1 and 2 marks an entry that
                            // onMenuSelectionChange skips.
                            m_WorkArray[1] = Game.canSnakePunch() ? 0 : 3;
                            m_WorkArray[2] = Game.m_LevelPlayers[0][18] == 11 ? 0 : 3;
                            m_softKeyText[1] = 0;
                            if (Game.m_turnId == 0) {
                                if (Game.m_subTurnId + 1 <= 2) {
                                    m_softKeyText[1] = 34;
                                    m_softKeyText[1] = 34;
                                }
                            }
                            if (Game.m_gameState == 27) {
                                m_softKeyText[1] = 34;
                            }
                            break;
                        }
                    case 4:
                        {
                            ResetSmallCardPositions();
                            SetCurrentlySelectedCardArray(Game.m_CardsInHand[Game.m_cardSelected], 0);
                            if (Game.m_gameState == 24) {
                                m_softKeyText[0] = 23;
                            }
                            break;
                        }
                    case 5:
                    case 6:
                    case 7:
                        {
                            if (Game.m_gameState == 48) {
                                m_WorkArray[36] = 1;
                            }
                            ResetSmallCardPositions();
                            int card = Game.m_CardsInHand[Game.m_cardSelected];
                            SetCurrentlySelectedCardArray(card, Game.m_cardSelected);
                            int cardTypeOffset = Game.m_CardsInHand[Game.m_cardSelected] * 12;
                            // Card field 7 chooses which values slots 28 and 29 hold for the
                            // card's options.
                            switch (Game.m_CardType[cardTypeOffset + 7]) {
                                case 0:
                                    m_WorkArray[28] = 11;
                                    break;
                                case 1:
                                    m_WorkArray[28] = 11;
                                    m_WorkArray[29] = 12;
                                    break;
                                case 2:
                                    m_WorkArray[28] = 10;
                                    break;
                                case 3:
                                    m_WorkArray[28] = 10;
                                    m_WorkArray[29] = 12;
                                    break;
                                case 4:
                                    m_WorkArray[28] = 12;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 8:
                    case 9:
                        {
                            if (Game.m_LevelPlayers != null) {
                                if (Game.m_LevelPlayers[0][25] == 0) {
                                    m_WorkArray[30] = 15;
                                } else {
                                    m_WorkArray[30] = 14;
                                }
                            } else {
                                m_WorkArray[30] = 14;
                            }
                            m_WorkArray[31] = 19;
                            break;
                        }
                    case 11:
                        {
                            ResetSmallCardPositions();
                            SetCurrentlySelectedCardArray(Game.m_UseCardId, Game.m_cardSelected);
                            m_WorkArray[32] = Game.m_Equipment[0][0];
                            m_WorkArray[33] = Game.m_Equipment[1][0];
                            m_softKeyText[0] = 11;
                            if (Game.m_Equipment[m_Selection][0] != 0) {
                                m_softKeyText[0] = 27;
                            }
                            break;
                        }
                    case 12:
                    case 13:
                    case 14:
                        {
                            m_WorkArray[100] = Game.getNarrativeInfo(Game.m_storyNumber, Game.m_storyLine, 0);
                            m_WorkArray[101] = Game.getNarrativeInfo(Game.m_storyNumber, Game.m_storyLine, 1);
                            m_WorkArray[102] = Game.getNarrativeInfo(Game.m_storyNumber, Game.m_storyLine, 3);
                            m_WorkArray[103] = 1;
                            m_WorkArray[104] = 1;
                            // last line of the story
                            if (Game.m_storyLine == Game.m_narrativeText[1 + Game.m_storyNumber] - 1) {
                                if (Game.m_gameState == 26) {
                                    m_softKeyText[0] = 37;
                                }
                                if (Game.m_storyNumber == 33 || Game.m_storyNumber == 34
                                        || Game.m_endoflevelobjectiveFailMessageShow) {
                                    m_softKeyText[0] = 28;
                                }
                                m_WorkArray[104] = 0;
                            }
                            // first line of the story
                            if (Game.m_storyLine <= 0) {
                                m_WorkArray[103] = 0;
                            }
                            break;
                        }
                    case 18:
                        m_Selection = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs before a non-popup menu change. Game key state is cleared first, so the press that
     * caused the change is not seen again.
     */
    private static void onMenuExit(int menuSystemID, int menuId) {
        Game.m_joystick = 0;
        Game.m_rawKeyCode = 0;
        Game.m_rawKeyCodeDebounced = 0;
        switch (menuSystemID) {
            case 2:
                switch (menuId) {
                    case 0:
                        m_selectedLanguage = m_GlobalArray[0];
                        // Leaving system 2 menu 0 takes the language from global slot 0 and reruns
                        // load stage 0.
                        load(menuSystemID, 0, 1);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (menuId) {
                    case 4:
                        {
                            Game.m_cardSelected = m_Selection;
                            return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }


        /****************************************************/
        /* Handles menu events; returns the key state flags,	*/
        /* possibly with some bits cleared.					*/
        /****************************************************/
        private static int onMenuAction( int menuSystemId,int menuId,int menuFuncParam2, int action )
        {
        	// Game actions keyed by system and menu action ID. menuFuncParam2 is the key bit set,
        	// tested against masks such as 0x50 (0x10 or 0x40) and 0x20, and the returned value
        	// replaces the keys in HandleJoystick.
        	switch(menuSystemId)
        	{
        	case 1:
        		switch( action )
        		{
        		case 3:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.setMasterState(6);
        			}
        			break;
        		case 4:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.m_CurrentLevel = 10 + m_WorkArray[0];
        				m_menuGameInst.m_gameType = 2;
        				m_menuGameInst.setMasterState(6);
        			}
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				SetMenu(2,false);
        			}
        			break;
        		case 6: // set pref language
        			m_selectedLanguage = m_WorkArray[2];
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				m_loadingFontHeight = 0;
        				// Stage 0 and then stage 1 rebuild the menus after a language change;
        				// clearing the pitch first makes the loading caption redraw.
        				load(m_menuSystemID, 0, 0);
        				load(m_menuSystemID, 1, 0);
        			}
        			break;
        		case 7: // Vibration option
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				SetMenu(0, false);
        			}
        			if ((menuFuncParam2 & 3) != 0)
        			{
        				if(m_WorkArray[1]==0)
        				{
        					DDLUtility.m_vibrateOn = 1;
        					DDLUtility.playVibrate(400);
        				}
        				else
        				{
        					DDLUtility.m_vibrateOn = 0;
        				}
        				// Both writes run on every 0x01 or 0x02 change of this option. Action 8
        				// writes the settings too.
        				m_menuGameInst.WriteRMSData(255);
        				// Both the settings slot 255 and the current game slot are written.
        				m_menuGameInst.WriteRMSData(savedGameLevel);
        			}
        			break;
        		case 8: // Sound option
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				SetMenu(0, false);
        			}
        			if ((menuFuncParam2 & 3) != 0)
        			{
        				DDLSound.setSoundOnOff( (m_WorkArray[0]==0) );
        				if(m_WorkArray[0]==1)
        				{
        					m_soundOption = 0;
        					DDLSound.stopAllSound();
        				}
        				else
        				{
        					m_soundOption = 1;
        					DDLSound.playMusic(0,false);
        				}
        				// The choice is kept for the next start.
        				m_menuGameInst.WriteRMSData(255);
        			}
        			break;
        		case 63: // Deck editor
        		{
        			m_connectionMode = m_WorkArray[62];
        			deckEditerEditingCard = m_deckEditor_LocalSelection;
        			switch( m_connectionMode )
        			{
        			case 1:
        				deckEditerEditingCard = m_deckEditor_LocalSelection;
        				break;
        			default:
        				break;
        			}

        			if ((menuFuncParam2 & 3) != 0)
        			{
        				m_WorkArray[62] = 1;

        				// The cursor is one-based, and values past the main list's count index the
        				// second list. Each card takes three ints: card ID, copies owned and
        				// copies selected.
        				int whichCard = m_deckEditor_LocalSelection-1;
        				if (whichCard < 0)
        					whichCard = 0;

        				// Remove one copy of the selected card
        				if ((menuFuncParam2 & 1) != 0)
        				{
        					if(whichCard<m_menuGameInst.m_NumDeckEditorCardsAvailable)
        					{
        						m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+2] --;
        						if( m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+2] < 0 )
        							m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+2] = 0;
        					}
        					else
        					{
        						whichCard-=m_menuGameInst.m_NumDeckEditorCardsAvailable;
        						m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+2] --;
        						if( m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+2] < 0 )
        							m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+2] = 0;
        					}
        				}

        				// Add one copy of the selected card, up to the number owned
        				if ((menuFuncParam2 & 2) != 0)
        				{
        					if(whichCard<m_menuGameInst.m_NumDeckEditorCardsAvailable)
        					{
        						m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+2] ++;
        						if( m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+2] >  m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+1] )
        							m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+2] =  m_menuGameInst.m_DeckEditorAvailableCards[whichCard*3+1];
        					}
        					else
        					{
        						whichCard-=m_menuGameInst.m_NumDeckEditorCardsAvailable;
        						m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+2] ++;
        						if( m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+2] >  m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+1] )
        							m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+2] =  m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[whichCard*3+1];
        					}
        				}
        				UpdateDeckEditorLines();
        				// Bits 0x20 and 0x01 are cleared so the HandleJoystick actions for those
        				// keys do not also run.
        				menuFuncParam2 &= ~0x21;
        			}

        			if ((menuFuncParam2 & 0x60) != 0)
        			{
        				// The deck must hold exactly 30 cards
        				int m_totalCardsSelected = CalcTotalCardsSelected();
        				// Over 30 opens popup 9 with slot 99 = 0, under 30 with slot 99 = 1, and
        				// exactly 30 moves to menu 13. Only the main list is counted.
        				if ( m_totalCardsSelected > 30 )
        				{
        					setPopupMenu(9);
        					m_WorkArray[98] = 51;
        					m_WorkArray[99] = 0;
        				}
        				else if( m_totalCardsSelected < 30 )
        				{
        					setPopupMenu(9);
        					m_WorkArray[98] = 51;
        					m_WorkArray[99] = 1;
        				}
        				else
        				{
        					SetMenu(13,false);
        				}
        			}
        			break;
        		}
        		case 64:
        		{
        			if ((menuFuncParam2 & 0x10) != 0)
        			{
        				m_connectionMode = m_WorkArray[62];
        				if( m_connectionMode==0 )
        				{
        					m_menuGameInst.createDeckAuto();
        					UpdateDeckEditorLines();
        				}
        			}

        			if ((menuFuncParam2 & 0x60) != 0)
        			{
        				// The deck must hold exactly 30 cards
        				int m_totalCardsSelected = CalcTotalCardsSelected();
        				if( m_totalCardsSelected > 30 )
        				{
        					setPopupMenu(9);
        					m_WorkArray[98] = 51;
        					m_WorkArray[99] = 0;
        				}
        				else if( m_totalCardsSelected < 30 )
        				{
        					setPopupMenu(9);
        					m_WorkArray[98] = 51;
        					m_WorkArray[99] = 1;
        				}
        				else
        				{
        					SetMenu(13,false);
        				}
        			}
        			break;
        		}
        		default:
        			break;
        		}
        		break;	// end of case 1

        	case 3:
        		switch( action )
        		{
        		case 8:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.setMasterState(4);
        				DDLSound.playMusic(0,false);
        				m_menuGameInst.m_loadReturnMenu = 0;
        				m_menuGameInst.m_interuptPause = false;
        				m_menuGameInst.m_appInterruptMenu = -1;
        				// Saving happens only for levels 0-9 in game type 0. A successful slot 1
        				// write records one saved game and writes the settings.
        				if(m_menuGameInst.m_CurrentLevel>=0 && m_menuGameInst.m_CurrentLevel<=9)
        				{
        					if(m_menuGameInst.m_gameType==0)
        					{
        						savedGameLevel = 1;
        						if((m_menuGameInst.WriteRMSData(savedGameLevel)) == 0)
        						{
        							m_menuGameInst.m_NumSavedGames = 1;
        							m_menuGameInst.WriteRMSData(255);
        						}
        					}
        				}
        			}
        			break;
        		case 33:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.m_cardSelected = m_Selection;
        				int cardOffset = m_menuGameInst.m_CardsInHand[m_Selection]*12;
        				int typeCard = m_menuGameInst.m_CardType[cardOffset+7];
        				// In game state 24, choosing a card moves the game on. Otherwise card
        				// field 7 picks menu 7 for types 0, 2 and 4, or menu 5 for types 1 and 3.
        				if( m_menuGameInst.m_gameState == 24 )
        				{
        					m_menuGameInst.Game_SetState( 28 );
        				}
        				else
        				{
        					switch( typeCard )
        					{
        					case 0:
        					case 2:
        					case 4:
        						SetMenu(7, false);
        						break;
        					case 1:
        					case 3:
        						SetMenu(5, false);
        						break;
        					default:
        						break;
        					}
        				}
        			}
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				if ( m_menuGameInst.m_gameState == 24 )
        				{
        					m_menuGameInst.Game_SetState( 1 );
        					m_Selection = m_menuGameInst.m_cardSelected;
        				}
        			}
        			break;
        		case 34:
        		case 35:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.m_UseCardId = m_menuGameInst.m_CardsInHand[m_menuGameInst.m_cardSelected];
        				int cardOffset = m_menuGameInst.m_UseCardId*12;
        				switch( m_menuGameInst.m_CardType[cardOffset+7] )
        				{
        				case 0:
        					m_menuGameInst.Game_SetState(25);
        					break;
        				case 1:
        					// Actions 34 and 35 differ for types 1 and 3: action 34 uses the
        					// card's effect, and action 35 goes to state 2 with sound index 6.
        					if( action == 34 )
        					{
        						m_menuGameInst.Game_SetState(25);
        						break;
        					}
        					m_menuGameInst.Game_SetState(2);
        					DDLSound.playSound(m_menuGameInst.m_soundIndexes[6], false);
        					break;
        				case 3:
        					if( action == 34 )
        					{
        						int useCardOffset = m_menuGameInst.m_UseCardId*12;
        						int cardValue = m_menuGameInst.m_CardType[useCardOffset+6];
        						int cardCategory = m_menuGameInst.m_CardType[useCardOffset+3];
        						int cardEffect = m_menuGameInst.m_CardType[useCardOffset+5];
        						int cardBonus = m_menuGameInst.m_CardType[useCardOffset+2];
        						int cardRange = m_menuGameInst.m_CardType[useCardOffset+11];
        						// Category 0 acts on the value, and categories 1 and 2 with effect
        						// 3 heal player field 7 up to 350. The break after this switch
        						// leaves case 3 before state 2 is set.
        						switch( cardCategory )
        						{
        						case 0:
        							switch( cardValue )
        							{
        							case 2:
        							case 3:
        							case 4:
        							case 5:
        								m_menuGameInst.m_LevelPlayers[0][30] = cardValue;
        								m_menuGameInst.m_LevelPlayers[0][27] = cardRange;
        								m_menuGameInst.Game_SetState(13);
        								m_menuGameInst.m_SnakeWeaponType = m_menuGameInst.m_CardType[useCardOffset+9];
        								if( m_menuGameInst.m_UseCardId == 21 || m_menuGameInst.m_UseCardId == 32 )
        								{
        									m_menuGameInst.m_SnakeWeaponType = 10;
        								}
        								break;
        							case 6:
        								m_menuGameInst.Game_SetState(31);
        								m_menuGameInst.m_SnakeWeaponType = 1;
        								if( m_menuGameInst.m_UseCardId == 4 )
        								{
        									m_menuGameInst.m_SnakeWeaponType = 9;
        								}
        								break;
        							case 7:
        								m_menuGameInst.Game_SetState(14);
        								break;
        							default:
        								break;
        							}
        							break;
        						case 1:
        							if( cardEffect == 3 )
        							{
        								// Heal, capped at 350
        								m_menuGameInst.m_LevelPlayers[0][7] += cardValue;
        								if( m_menuGameInst.m_LevelPlayers[0][7] > 350 )
        								{
        									m_menuGameInst.m_LevelPlayers[0][7] = 350;
        								}
        								m_menuGameInst.Game_SetState(28);
        							}
        							if( cardEffect == 4 )
        							{
        								switch( m_menuGameInst.m_UseCardId )
        								{
        								case 26:
        									m_menuGameInst.Game_SetState(48);
        									break;
        								default:
        									break;
        								}
        							}
        							break;
        						case 2:
        							if( cardEffect == 3 )
        							{
        								// Heal, capped at 350
        								m_menuGameInst.m_LevelPlayers[0][7] += cardValue;
        								if( m_menuGameInst.m_LevelPlayers[0][7] > 350 )
        								{
        									m_menuGameInst.m_LevelPlayers[0][7] = 350;
        								}
        								m_menuGameInst.Game_SetState(28);
        							}
        							break;
        						default:
        							break;
        						}
        						break;
        					}
        					m_menuGameInst.Game_SetState(2);
        					DDLSound.playSound(m_menuGameInst.m_soundIndexes[6], false);
        					break;
        				case 4:
        					m_menuGameInst.Game_SetState(2);
        					DDLSound.playSound(m_menuGameInst.m_soundIndexes[6], false);
        					break;
        				default:
        					break;
        				}
        			}
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				SetMenu(4, false);
        				m_Selection = m_menuGameInst.m_cardSelected;
        			}
        			break;
        		case 36:
        		case 37:
        		{
        			// Show the card currently in the selected equipment slot
        			if( m_menuGameInst.m_Equipment[m_Selection][0] == 0 )
        			{
        				m_WorkArray[34] = 0;
        				m_WorkArray[35] = 0;
        			}
        			else
        			{
        				m_WorkArray[34] = 17;
        				m_WorkArray[35] = m_menuGameInst.m_CardType[m_menuGameInst.m_Equipment[m_Selection][1]*12+2];
        			}
        			if( m_menuGameInst.m_gameState == 45 )
        			{
        				SetCurrentlySelectedCardArray( m_menuGameInst.m_KeyCardToForceEquip, m_menuGameInst.m_cardSelected );
        			}
        			// Action 36 targets equipment slot 0 and action 37 slot 1.
        			int slot = action - 36;
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				int cardToEquip;
        				int nextState;
        				if( m_menuGameInst.m_gameState == 45 )
        				{
        					cardToEquip = m_menuGameInst.m_KeyCardToForceEquip;
        					nextState = 28;
        				}
        				else
        				{
        					cardToEquip = m_menuGameInst.m_UseCardId;
        					nextState = 28;
        				}
        				// These equipped cards cannot be replaced
        				if( m_menuGameInst.m_Equipment[slot][1] == 10 )
        					break;
        				if( m_menuGameInst.m_Equipment[slot][1] == 27 )
        					break;
        				if( m_menuGameInst.m_Equipment[slot][1] == 37 )
        					break;
        				int equipOffset = cardToEquip*12;
        				int equipType = m_menuGameInst.m_CardType[equipOffset+5];
        				m_menuGameInst.m_Equipment[slot][0] = equipType;
        				m_menuGameInst.m_Equipment[slot][1] = cardToEquip;
        				m_menuGameInst.Game_SetState(nextState);
        			}
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				if( m_menuGameInst.m_gameState != 45 )
        				{
        					m_menuGameInst.Game_SetState(1);
        					m_Selection = m_menuGameInst.m_cardSelected;
        					int cardOffset = m_menuGameInst.m_CardsInHand[m_Selection]*12;
        					switch( m_menuGameInst.m_CardType[cardOffset+7] )
        					{
        					case 0:
        					case 2:
        					case 4:
        						SetMenu(7, false);
        						break;
        					case 1:
        					case 3:
        						SetMenu(5, false);
        						break;
        					default:
        						break;
        					}
        				}
        			}
        			break;
        		}
        		case 38:
        		{
        			int forward = 0;

        			m_softKeyText[0] = 36;
        			m_WorkArray[103] = 1;
        			m_WorkArray[104] = 1;

        			// Last line of the story
        			if(m_menuGameInst.m_storyLine==m_menuGameInst.m_narrativeText[1+m_menuGameInst.m_storyNumber]-1)
        			{
        				if( m_menuGameInst.m_gameState == 26 )
        				{
        					m_softKeyText[0] = 37;
        				}
        				if( m_menuGameInst.m_storyNumber == 33 || m_menuGameInst.m_storyNumber == 34 || m_menuGameInst.m_endoflevelobjectiveFailMessageShow )
        				{
        					m_softKeyText[0] = 28;
        				}
        				m_WorkArray[104] = 0;
        			}
        			if( m_menuGameInst.m_storyLine <= 0 )
        			{
        				m_WorkArray[103] = 0;
        			}

        			// Keys 0x10 or 0x02 advance the story line and 0x01 goes back. At the last
        			// line it stays put, and 0x10 then continues the game.
        			if ((menuFuncParam2 & 0x12) != 0)
        			{
        				m_menuGameInst.m_storyLine++;
        				if( m_menuGameInst.m_storyLine >= m_menuGameInst.m_narrativeText[1+m_menuGameInst.m_storyNumber] )
        				{
        					m_menuGameInst.m_storyLine = m_menuGameInst.m_narrativeText[1+m_menuGameInst.m_storyNumber]-1;
        					if ((menuFuncParam2 & 0x10) != 0)
        					{
        						forward = 1;
        					}
        				}
        				else
        				{
        					m_menuGameInst.Game_SetState( m_menuGameInst.m_gameState );
        				}
        			}
        			else if ((menuFuncParam2 & 1) != 0)
        			{
        				m_menuGameInst.m_storyLine--;
        				if( m_menuGameInst.m_storyLine < 0 )
        					m_menuGameInst.m_storyLine = 0;
        				m_menuGameInst.Game_SetState(m_menuGameInst.m_gameState);
        			}

        			// Continuing picks the next state from the current game state; states not
        			// listed leave it unchanged. The break then skips the 0x20 check.
        			if ((menuFuncParam2 & 0x40) != 0 && (menuFuncParam2 & 0x10) == 0 || forward != 0)
        			{
        				int nextState = 0;
        				switch (m_menuGameInst.m_gameState)
        				{
        				case 26:
        					nextState = 44;
        					break;
        				case 36:
        					m_menuGameInst.m_CurrentLevelStart = m_menuGameInst.m_CurrentLevel;
        					nextState = 29;
        					break;
        				case 37:
        					if( m_menuGameInst.m_storyNumber == 2 )
        					{
        						if( (m_menuGameInst.m_guardsHeardGrenade && m_menuGameInst.m_grenadeTimedExplosion) || m_menuGameInst.forceReDeal )
        						{
        							m_menuGameInst.forceReDeal = false;
        							m_menuGameInst.m_guardsHeardGrenade = false;
        							m_menuGameInst.m_grenadeTimedExplosion = false;
        							m_menuGameInst.m_subTurnId = 0;
        							nextState = 22;
        						}
        						else
        						{
        							nextState = 1;
        						}
        						break;
        					}
        					if( m_menuGameInst.m_storyNumber == 16 || m_menuGameInst.m_endoflevelobjectiveFailMessageShow )
        					{
        						nextState = 28;
        					}
        					else if( m_menuGameInst.m_storyNumber == 13 )
        					{
        						nextState = 28;
        					}
        					else if( m_menuGameInst.m_storyNumber == 33 || m_menuGameInst.m_storyNumber == 34 )
        					{
        						m_softKeyText[0] = 28;
        						nextState = m_menuGameInst.m_gameStateNext;
        					}
        					else
        					{
        						nextState = 3;
        					}
        					break;
        				case 42:
        					nextState = 29;
        					break;
        				case 43:
        					cancelPopupMenu();
        					nextState = 1;
        					break;
        				case 46:
        					cancelPopupMenu();
        					nextState = 16;
        					break;
        				case 50:
        					cancelPopupMenu();
        					nextState = 41;
        					break;
        				default:
        					break;
        				}
        				if( nextState != 0 )
        				{
        					m_menuGameInst.Game_SetState(nextState);
        				}
        				break;
        			}
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				m_menuGameInst.setMasterState(9);
        			}
        			break;
        		}
        		case 39:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				if( m_menuGameInst.m_gameState == 27 )
        				{
        					m_menuGameInst.m_gameState = 1;
        				}
        				m_menuGameInst.setMasterState(8);
        				m_menuGameInst.m_interuptPause = false;
        				m_menuGameInst.m_appInterruptMenu = -1;
        			}
        			break;
        		case 42:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.setMasterState(6);
        				m_menuGameInst.m_interuptPause = false;
        				m_menuGameInst.m_appInterruptMenu = -1;
        			}
        			break;
        		case 43:
        			// With no keys, the counter counts down once per call and menu 5 opens when it
        			// reaches 0; any key opens it at once.
        			if( menuFuncParam2 == 0 )
        			{
        				m_menuGameInst.m_canuseWeaponCounter --;
        				if( m_menuGameInst.m_canuseWeaponCounter > 0 )
        				{
        					break;
        				}
        			}
        			SetMenu(5,false);
        			break;
        		case 44:
        			if ((menuFuncParam2 & 0x40) != 0)
        			{
        				m_menuGameInst.Game_SetState(1);
        			}
        			break;
        		case 45:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.Game_SetState(51);
        				m_menuGameInst.m_gameStateNext = 26;
        			}
        			break;
        		case 46: // Sound option
        			if ((menuFuncParam2 & 0x43) != 0)
        			{
        				DDLSound.setSoundOnOff( (m_WorkArray[0]==0) );
        				if(m_WorkArray[0]==1)
        				{
        					m_soundOption = 0;
        					DDLSound.stopAllSound();
        				}
        				else
        				{
        					m_soundOption = 1;
        					DDLSound.playSound(5,false);
        				}
        			}
        			break;
        		case 47: // Vibration option
        			if ((menuFuncParam2 & 0x53) != 0)
        			{
        				if(m_WorkArray[1]==0)
        				{
        					DDLUtility.m_vibrateOn = 1;
        					DDLUtility.playVibrate(400);
        				}
        				else
        				{
        					DDLUtility.m_vibrateOn = 0;
        				}
        			}
        			break;
        		case 48:
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				if( m_popupMenuOn )
        				{
        					cancelPopupMenu();
        				}
        				m_menuGameInst.setMasterState(8);
        				m_menuGameInst.m_interuptPause = false;
        				m_menuGameInst.m_appInterruptMenu = -1;
        			}
        			break;
        		case 49:
        			if ((menuFuncParam2 & 0x70) != 0)
        			{
        				SetMenu(4, false);
        				m_Selection = m_menuGameInst.m_cardSelected;
        			}
        			break;
        		case 50:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_Selection = m_menuGameInst.m_cardSelected;
        				m_menuGameInst.Game_SetState(28);
        			}
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				SetMenu(4, false);
        				m_Selection = m_menuGameInst.m_cardSelected;
        			}
        			break;
        		case 53:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				SetMenu(18, false);
        			}
        			break;
        		default:
        			break;
        		}
        		break;	// end of case 3

        	default:
        		break;
        	}
        	return menuFuncParam2;
        }


	/**
	 * Runs when an action 6 leaves the menu flow; exitNumber selects the game transition for each
	 * menu system.
	 */
	private static void onExit(int menuSystemID, int exitNumber)
	{		
		switch(menuSystemID){
		case 0x01: // main menu
			switch(exitNumber)
			{
			case 1:
				{
					Game.m_CurrentLevel = 10;
					Game.m_gameType = 2;
					Game.setMasterState(6);
					break;
				}
			case 2: // play game menu
				{
					Game.m_gameType = 0;

					// if there are no saved games then just start the game
					if(Game.m_NumSavedGames <= 0)
					{
						Game.m_CurrentLevel = 0;
						Game.needBackStory = true;
						Game.setMasterState(6);
					}
					else
						SetMenu(12, false); // play game menu
	
					break;
				}
			case 5:
				{
					Game.m_CurrentLevel = 0;
					Game.needBackStory = true;
					Game.setMasterState(6);
					break;
				}
			case 6: // resume game
				{
					// load the first saved level
					savedGameLevel = 1;

					Game.ReadRMSData(savedGameLevel);

					Game.needBackStory = false;
					Game.setMasterState(6);
					break;
				}
			case 7:
				{
					if(Game.m_NumSavedGames > 0)
					{
						int level = Game.ReadRMSData(127);
		
						Game.needBackStory = false;
		
						Game.m_gameType = 1;
						
		 				if(level < 0)
							level = 0;
			
						if(level > 0)
						{
							// pick a random level up to the saved one
							Game.m_CurrentLevel = (DDLUtility.getRandom() % (level + 1));
							if(Game.m_CurrentLevel < 0)
								Game.m_CurrentLevel *= -1;
						}
						else
							Game.m_CurrentLevel = level;
		
						// if loaded level is < 1 then always set to 0
						if(Game.m_CurrentLevel < 1)
							Game.m_CurrentLevel = 0;
		
						Game.setMasterState(6);
						break;
					}

					Game.m_gameType = 1;
					Game.m_CurrentLevel = 0;
					Game.setMasterState(6);
					break;
				}
			case 8:
				{
			 		SetMenu(12, false);
					break;
				}
			case 9:
				{
					//	Cancel Pause menu
					if(RSK_back == 1)
					{
						setSoftKeys(2,3);
						RSK_back = 0;
					}
					// cancelPopupMenu restores the menu beneath before the soft keys are reset for
					// menus 7 and 8.
					cancelPopupMenu();
					
					if(m_menuSystemID != 3)
					{
						if(m_CurrMenu == 7 || m_CurrMenu == 8)
						{
							setSoftKeys(2,3);	//	Restore
						}
					}
					break;
				}
			case 10: // save the game before leaving
				{
					Game.WriteRMSData(1);

					SetMenu(2, false);
					break;
				}
			case 11:
				{
					SetMenu(8, false);

					break;
				}	
			}
			break;
		case 0x02: // settings menu
			switch(exitNumber)
			{
			case 0: // back
				{
					Game.setMasterState(1);
					// Global slot 1 becomes the sound option, and 1 turns sound on.
					m_soundOption = m_GlobalArray[1];
	
					DDLSound.setSoundOnOff((m_GlobalArray[1] == 1) ? true : false);
					DDLSound.playMusic(0, false);
					break;
				}
			}

			break;
		case 0x03: // in-game menu
			switch(exitNumber)
			{
			case 5:
				{
					if(Game.m_Equipment[0][0] == 1)
					{
						Game.m_Equipment[0][0] = 0;
					}
					if(Game.m_Equipment[1][0] == 1)
					{
						Game.m_Equipment[1][0] = 0;
					}
					
					if(Game.m_LevelPlayers[0][25] == 0)
					{
						Game.Player_SetAnimation(Game.m_LevelPlayers[0], 0, 0);
						Game.Game_SetState(10);
					}
					else
					{
						Game.Player_SetAnimation(Game.m_LevelPlayers[0], 0, 1);
						Game.Game_SetState(9);
					}
					break;
				}
			case 6:
				{
					Game.Game_SetState(28);
					break;
				}
			case 7:
				{
					Game.Game_SetState(7);
					break;
				}
			case 8: // quit to main menu
				{
					Game.setMasterState(4);
					DDLSound.playMusic(0, false);

					Game.m_loadReturnMenu = 0;
					Game.m_interuptPause = false;
					Game.m_appInterruptMenu = -1;
	
					if(Game.m_CurrentLevel >= 0  &&  Game.m_CurrentLevel <= 9)
						if(Game.m_gameType == 0)
					{
						// If writing slot 1 returns 0, slot 255 is written as well.
						if(Game.WriteRMSData(1) == 0)
						{
							Game.m_NumSavedGames = 1;
							// the game is saved, so save the settings too
							Game.WriteRMSData(255);
						}
					}
					break;
				}
			case 10:
				{
					Game.Game_SetState(11);
					Game.dontUseTheCard = true;
					break;
				}
			case 11: // end turn
				{
					Game.m_subTurnId = 2;
					Game.dontUseTheCard = false;

					// EndCurrentTurn returns 0 when the state is to stay as it is.
					int next_state = Game.EndCurrentTurn();

					if(next_state != 0)
					{
						Game.Game_SetState(next_state);
					}
					break;
				}
			case 12:
				{
					Game.Game_SetState(12);
					break;
				}
			case 39:
				{
					if(Game.m_gameState == 27)
					{
						Game.m_gameState = 1;
					}
					Game.setMasterState(8);
					Game.m_interuptPause = false;
					Game.m_appInterruptMenu = -1;
					break;
				}
			case 40:
				{
					if(Game.m_gameState == 27)
					{
						Game.Game_SetState(1);
						m_Selection = Game.m_cardSelected;
					}
					break;
				}
			case 41:
				{
					Game.Game_SetState(5);
					break;
				}
			case 51:
				{
					//	Return to Pause menu
					SetMenu(m_pauseReturnMenu, false);
					break;
				}
			}
			break;
		}
	}
		
	/**
	 * Background colours indexed by card field 0; card data is read as 12 ints per card.
	 */
	private static int[] cardBgCols = new int[]{ 0x4EA1, 0x6DB136, 0x716B6F, 0xEF372D };

	/**
	 * Clears the small card flags before each system 3 draw so onPositionOverride counts cards
	 * from 0.
	 */
	private static void onMenuDrawBegin(Graphics graphics, int menuSystemID, int menuId)
	{
		if(menuSystemID == 3)
		{
			m_WorkArray[200] = 0;	//	Clear the position offset flag
			m_WorkArray[201] = 0;	//	Initialise capture index
		}
	}
	
	/**
	 * Joins the point in slots 210-211 to the point in slots 212-213 with three one-pixel lines:
	 * down half the height, across, then down the rest. From (50,100) to (80,160) the turn is at
	 * y=130. It is skipped in game state 45.
	 */
	private static void onMenuDrawEnd(Graphics graphics, int menuSystemID, int menuId)
	{
		if(Game.m_gameState != 45)
		if(menuSystemID == 3  &&  (menuId == 4 || menuId == 5 || menuId == 7 || menuId == 11))
		{
			//	Draw the connector line between the selection and its target
			graphics.setClip(0, 0, 240, 304);
			
			graphics.setColor(0xFFFF00);
			{
				int	m_minX = m_WorkArray[210], m_minY = m_WorkArray[211];
				int	m_maxX = m_WorkArray[212], m_maxY = m_WorkArray[213];
				
				m_maxY -= m_minY;
				
				int	y2 = m_maxY >> 1;
				int	y1 = m_maxY - y2;
				
				graphics.fillRect(m_minX, m_minY, 1, y1);
				graphics.fillRect(Math.min(m_maxX, m_minX), m_minY + y1, Math.abs(m_minX - m_maxX) + 1, 1);
				graphics.fillRect(m_maxX, m_minY + y1, 1, y2);
			}
		}
	}

	/**
	 * Adjusts free-area positions in system 3 by widget ID. ID 2 starts a small card and sets its
	 * y offset (2 for the card in slot 202, 16 otherwise), ID 3 ends it and counts the card, and
	 * ID 4 records the line start. While a card is active, cards whose visible slot is 0 are
	 * skipped and the others are shifted.
	 */
	private static boolean onPositionOverride(int menuSystemID, int[] pos, int widget_id)
	{
		switch(menuSystemID)
		{
		case 3:
			if(widget_id == 2)
			{
				//	Start offsetting the small cards
				m_WorkArray[200] = 1;
				m_WorkArray[203] = 0;
				
				// Slot 201 counts the cards drawn so far and slot 202 holds the selected card, so
				// the selected card also sets the line end 2 pixels below its position.
				if(m_WorkArray[201] == m_WorkArray[202])
				{
					//	Selected card is raised less and marks the line end
					m_WorkArray[204] = 2;
					m_WorkArray[212] = pos[0];
					m_WorkArray[213] = pos[1] + 2;
				}
				else
				{
					m_WorkArray[204] = 16;
				}
			}
			else
			if(widget_id == 3)
			{
				m_WorkArray[200] = 0;
				m_WorkArray[201]++;
			}
			
			if(widget_id == 4)
			{
				//	Line start
				m_WorkArray[210] = pos[0];
				m_WorkArray[211] = pos[1];
			}
			
			if(m_WorkArray[200] != 0)
			{
				//	Hidden cards are not drawn
				if(m_WorkArray[m_WorkArray[201] * 3 + 0] == 0)
					return false;
				
				pos[0] += m_WorkArray[203];
				pos[1] += m_WorkArray[204];
			}
			break;
		}
		
		return true;
	}

	/**
	 * Sets three work slots per card for six cards: visible (1 only below the hand size), selected
	 * (0), and background colour from card field 0. The colour lookup reads all six hand entries,
	 * so m_CardsInHand must hold six valid card numbers.
	 */
	private static void ResetSmallCardPositions()
	{
			for(int i = 0; i < 6; ++i)
			{
				int	c = m_CardsInHandOffset(i);
				
					m_WorkArray[(i * 3) + 0] = (i >= Game.m_numCardsInHand)? 0 : 1;
					m_WorkArray[(i * 3) + 1] = 0;
					m_WorkArray[(i * 3) + 2] = cardBgCols[Game.m_CardType[c + 0]];
			}
	}

	/**
	 * Lets the game correct the selection after HandleJoystick moves it, and returns the value to
	 * keep.
	 */
	private static int onMenuSelectionChange(int menuSystemID, int menuId, int selection, int keys)
	{
		switch(menuSystemID)
		{
		case 1:	//	Deck editor
			switch(menuId)
			{
			case 8:	//	Scrollbar container
				// The deck editor rows form a window over all cards. Moving past the last row
				// slides the window down one card, moving above row 1 slides it up, and inside the
				// window only the one-based cursor moves. The window start never passes the total
				// minus the visible rows.
				if((keys & 0xC) != 0)
				{
					if(selection > m_deckEditor_MaxCardSelection)
					{
						selection = m_deckEditor_MaxCardSelection;
						m_deckEditor_LocalSelection++;
						m_deckEditor_LocalSelectionSX++;
						
						if(m_deckEditor_LocalSelection > m_deckEditor_LocalSelectionMax)
						{
							m_deckEditor_LocalSelection = m_deckEditor_LocalSelectionMax;
							m_deckEditor_LocalSelectionSX--;
							
							if(m_deckEditor_LocalSelectionSX < 0)
							{
								m_deckEditor_LocalSelectionSX = 0;
							}
						}
						
						if(m_deckEditor_LocalSelectionSX > (m_deckEditor_LocalSelectionMax - m_deckEditor_MaxCardSelection))
						{
							m_deckEditor_LocalSelectionSX = m_deckEditor_LocalSelectionMax - m_deckEditor_MaxCardSelection;
						}
						
						UpdateDeckEditorLines();
					}
					else
					if(selection < 1  &&  m_deckEditor_LocalSelection > 1)
					{
						m_deckEditor_LocalSelection--;
						m_deckEditor_LocalSelectionSX--;
						
						if(m_deckEditor_LocalSelection < 1)
							m_deckEditor_LocalSelection = 1;
							
						if(m_deckEditor_LocalSelectionSX < 0)
							m_deckEditor_LocalSelectionSX = 0;
							
						selection = 1;
						
						UpdateDeckEditorLines();
					}
					else
					if(selection == 1  &&  m_deckEditor_LocalSelectionSX == 0)
					{
						m_deckEditor_LocalSelection = 1;
					}
					else
					if(selection > 0)
					{
						if((keys & 4) != 0)
						{
							m_deckEditor_LocalSelection--;
						}
						
						if((keys & 8) != 0)
						{
							m_deckEditor_LocalSelection++;
						}
						
						UpdateDeckEditorLines();
					}
				}
				
				// The deck editor scrolls its own window, so the automatic container scroll is
				// skipped.
				m_DontScrollThisContainerHack = true;
				break;
				
			case 14:
				//	Redraw the cursor
				m_WorkArray[61] = 1;
				break;
			}
			break;
			
		case 3:
			switch(menuId)
			{
			case 3:
				if(keys != 0)
				{
					//	Skip entries marked as 3, in the direction of movement
					if((selection - oldMenuSelectionBeforeUpdate) >= 0)
					{
						if(selection == 1  &&  m_WorkArray[1] == 3)
						{
							selection++;
						}
	
						if(selection == 2  &&  m_WorkArray[2] == 3)
						{
							selection++;
						}
					}
					else
					{
						if(selection == 2  &&  m_WorkArray[2] == 3)
						{
							selection--;
						}
	
						if(selection == 1  &&  m_WorkArray[1] == 3)
						{
							selection--;
						}
					}
				}
					
				if(selection == 0)
				{
					m_softKeyText[0] = 4;
					if(Game.m_turnId == 0)
					{
						if((Game.m_subTurnId+1) <= 2)
						{
							m_softKeyText[1] = 34;
						}
					}
				}
				else
				{
					m_softKeyText[0] = 4;
				}
				
				oldMenuSelectionBeforeUpdate = selection;
				break;
				
			case 4:
				{
					//	Wrap cards in hand
					if(selection >= Game.m_numCardsInHand)
					{
						if((keys & 1) != 0)
						{
							selection = Game.m_numCardsInHand - 1;
						}
						else
						{
							selection = 0;
						}
					}

					SetCurrentlySelectedCardArray(Game.m_CardsInHand[selection], selection);
					
					if((keys & 3) != 0)
					{
						DDLSound.playSound(Game.m_soundIndexes[7], false);
					}
					break;
				}
				
			case 11:
			{
				m_softKeyText[0] = 11;
				//	Item is equipped
				if(Game.m_Equipment[selection][0] != 0)
				{
					m_softKeyText[0] = 27;
				}
			}
			break;
			}
			
			break;
		}
		
		return selection;
	}
	
	private static int m_CardsInHandOffset(int i)
	{
		// Card data is 12 ints per card in Game.m_CardType.
		return Game.m_CardsInHand[i] * 12;
	}

	
	// Converts the Card Index in the Player Deck to work array locations for display
	private static void SetCurrentlySelectedCardArray(final int cardIndex, final int line)
	{
		// Copies card fields into work slots 50-58 for the card panel. Unless line is -1, it also
		// moves the selected mark from the card in slot 202 to line.
		final int Aptr=12*cardIndex;
		
		if(line!=-1)
		{
			m_WorkArray[1+(m_WorkArray[202]*3)]=0;	// Show that card is not selected
	
			m_WorkArray[202]=line;
			m_WorkArray[1+(m_WorkArray[202]*3)]=1;	// Show that card is selected
		}
		
		m_WorkArray[50]=cardBgCols[Game.m_CardType[Aptr+0]];
		m_WorkArray[51]=Game.m_CardType[Aptr+1];
		m_WorkArray[52]=Game.m_CardType[Aptr+9];
		m_WorkArray[53]=Game.m_CardType[Aptr+2];
		m_WorkArray[54]=50;
		m_WorkArray[55]=Game.m_CardType[Aptr+10];
		// A field 10 of -1 clears both slot 54 and slot 55.
		if(m_WorkArray[55]==-1)
		{
			m_WorkArray[54]=0;
			m_WorkArray[55]=0;
		}
		
		if(Game.m_CardType[Aptr+7]==0 || Game.m_CardType[Aptr+7]==2)
		{
			m_WorkArray[58]=0;
			m_WorkArray[56]=0;
			m_WorkArray[57]=0;
		}
		else
		{
			// Builds coded text array 0 as one entry of three characters: a digit from card field
			// 4, '/', and character code 50. The digit is correct only for values 0 to 9.
			m_codedTextArray[0][0]=1;
			m_codedTextArray[0][1]=3;
			m_codedTextArray[0][2]=0;
			m_codedTextArray[0][3]=(byte)('0'+Game.m_CardType[Aptr+4]);
			m_codedTextArray[0][4]='/';
			m_codedTextArray[0][5]=50;
			
			m_WorkArray[58]=12;
			m_WorkArray[56]=255;
			m_WorkArray[57]=0;
		}
	}
	
	/**
	 * Fills four work slots per row: card fields 2, 3 and 8, and which list the card came from (0
	 * main, 1 second).
	 */
	private static void SetDeckLineEntry(final int cardIndex,final int filePos, final int LineIndex)
	{
		final int Aptr=12*cardIndex;

		m_WorkArray[filePos+0]=Game.m_CardType[Aptr+2];
		m_WorkArray[filePos+1]=Game.m_CardType[Aptr+3];
		m_WorkArray[filePos+2]=Game.m_CardType[Aptr+8];
		m_WorkArray[filePos+3]=LineIndex;
	}
	

	/**
	 * Appends one entry to coded text array lineIndex: it increments the entry count, writes a
	 * two-byte little-endian length and the bytes, and returns the next free offset. Each array
	 * holds 255 bytes.
	 */
	private static int AddStringToCodedTextArray(final String TextString,int off,final int lineIndex)
	{
		m_codedTextArray[lineIndex][0]++;
		final byte[] bytes=DDLUtility.getStringBytes(TextString);
		final int len=TextString.length();
		
		m_codedTextArray[lineIndex][off++]=(byte)(len&0xff);
		m_codedTextArray[lineIndex][off++]=(byte)((len>>8)&0xff);
		for(int i=0;i<len;i++)
		{
			m_codedTextArray[lineIndex][off++]=bytes[i];
		}
		
		return off;
	}
	
	/**
	 * Sums the selected copies in the main list only, each cast to a byte.
	 */
	private static int CalcTotalCardsSelected()
	{
		int totalSelected=0;
		for(int i=0;i<m_menuGameInst.m_NumDeckEditorCardsAvailable;i++)
		{
			totalSelected+=(byte)m_menuGameInst.m_DeckEditorAvailableCards[(i*3)+2];
		}
		return totalSelected;
	}
	
	/**
	 * Rebuilds string 255 for the deck editor. Entry 0 is "Totals NN/30", followed by one "s/m"
	 * entry per visible row, while each row's card fields go to work slots 2+4i. Rows past both
	 * lists get no entry, and exceptions for a row are ignored.
	 */
	private static void UpdateDeckEditorLines()
	{
		ctaoffset=1;
		m_codedTextArray[0][0]=0;
		
		byte[] valueSelected={'0','0','/','0','0'};
		final int totalSelected=CalcTotalCardsSelected();
		// Two digits are written from the tens and units, so 27 gives "27".
		valueSelected[0]=(byte)('0'+totalSelected/10);
		valueSelected[1]=(byte)('0'+totalSelected%10);
		final int deckSize=30;
		valueSelected[3]=(byte)('0'+deckSize/10);
		valueSelected[4]=(byte)('0'+deckSize%10);

		ctaoffset=AddStringToCodedTextArray("Totals "+new String(valueSelected),ctaoffset,0);
		
		for(int i=0;i<m_deckEditor_MaxCardSelection;i++)
		{
			try
			{
				if((m_deckEditor_LocalSelectionSX+i)<m_menuGameInst.m_NumDeckEditorCardsAvailable)
				{
					SetDeckLineEntry(m_menuGameInst.m_DeckEditorAvailableCards[((m_deckEditor_LocalSelectionSX+i)*3)+0],2+(i*4),0);
					char[] selectString={'1','/','3'};
					selectString[0]=(char)('0'+(byte)m_menuGameInst.m_DeckEditorAvailableCards[((m_deckEditor_LocalSelectionSX+i)*3)+2]);
					selectString[2]=(char)('0'+(byte)m_menuGameInst.m_DeckEditorAvailableCards[((m_deckEditor_LocalSelectionSX+i)*3)+1]);
						
					ctaoffset=AddStringToCodedTextArray(new String(selectString),ctaoffset,0);
				}
				else
				{
					if((m_deckEditor_LocalSelectionSX-m_menuGameInst.m_NumDeckEditorCardsAvailable+i) < m_menuGameInst.m_numBlueToothCards )
					{
						SetDeckLineEntry(m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[(((m_deckEditor_LocalSelectionSX-m_menuGameInst.m_NumDeckEditorCardsAvailable)+i)*3)+0],2+(i*4),1);
						char[] selectString={'1','/','3'};
						selectString[0]=(char)('0'+(byte)m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[(((m_deckEditor_LocalSelectionSX-m_menuGameInst.m_NumDeckEditorCardsAvailable)+i)*3)+2]);
						selectString[2]=(char)('0'+(byte)m_menuGameInst.m_DeckEditorBlueToothCardsAvailable[(((m_deckEditor_LocalSelectionSX-m_menuGameInst.m_NumDeckEditorCardsAvailable)+i)*3)+1]);
						ctaoffset=AddStringToCodedTextArray(new String(selectString),ctaoffset,0);
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
	}
}
