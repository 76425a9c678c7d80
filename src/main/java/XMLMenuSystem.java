import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class XMLMenuSystem 
{
    public static Game	m_menuGameInst;
    public static int m_selectedLanguage = -1;
    public static int m_soundOption = 0;

    public static int m_menuRefreshCount;
    public static int m_menuSystemID;
    private static int m_CompiledDataPos;
    private static int m_CompiledDataActionPos;
    private static int m_CompiledDataControls;
    private static int m_CompiledDataObjects;
    private static int m_CompiledDataFonts;
    // Offset of the current menu inside the compiled data
    private static int m_CompiledMenuDataPos;
	private static int m_CompiledTextOffset;
    private static int m_menuTextBlockCache;
    private static int m_menuTextBlockLineNum;
    private static int m_menuTextBlockStart;
    private static int m_menuTextBlockStep;

    public static int m_Selection;
    private static int m_SelectionNumber;
    private static int m_swapDirection;
    private static int m_SelectedActionDataPos;

    private static int m_PrevMenu;
    public static int m_CurrMenu;
    // Height of the loading font
    private static int m_loadingFontHeight;
    
    // Randomiser
    private static Random m_randInst;
    
    public static String msdemoMode = "0";
    public static String msdemoUrl = null;
    public static String MORE_URL = null;
    public static String msuSup = "0";
	public static boolean checked = true;

    // Special sound handling.
    public static long m_soundTimeout;

	
    private static StringBuffer m_filename1;
    private static StringBuffer m_filename2;
    // The compiled menu data
    private static byte[] m_CompiledData;
    // The compiled menu text data
    private static byte[] m_CompiledText;
    // The menu data used by the currently active menu
    private static byte[] m_EntityData;
	public static byte[] m_softKeyText = new byte[2];

    // Temporary characters for combining strings and numbers
    public static char[] m_tempChars;

    // Graphics used for drawing the menus
    public static Graphics m_menuGraphics;
    private static Image[][] m_ResourceBitmaps;
    private static byte[][] m_ResourceBinary;
    private static byte[] m_ResourceBinaryMultiplier;
	// Menu Scroll arrows
    private static Image m_scrollArrows;
    private static byte[]m_scrollArrowsOff;
	
	
    // Temporary characters holding numbers converted to text
    public static char[] m_menuTempBytes;
    // Dynamic coded text used by the string IDs 254 and 255
    private static byte[][] m_codedTextArray;
    // Cached lines for menu text blocks
    private static int[] m_menuTextBlockLines;
    // Global variables that are globally shared between menus.
    public static int[] m_GlobalArray;
    public static int[] m_WorkArray;
    private static byte[] m_WorkRangeArray;
    // Storage for swap data
    private static int[][] m_swapBlock;
    public static boolean m_popupMenuOn;

    private static boolean m_Selected;
    private static int[] m_ScrollValues = new int[10];
    private static int[] m_posArray = new int[8];

    private static boolean m_AlphaEnabled;

    // Loading image drawn through an image buffer.
    private static Image m_loadingImage;
    private static Graphics m_loadingImageGraphics;
    private static int[] m_rgbArray;
	private static byte[] m_bmfAccentLookup = {
		(byte)'A', (byte)24, (byte)'A', (byte)30, (byte)'A', (byte)18, (byte)'A', (byte)12, (byte)'A', (byte)6, (byte)0, (byte)0, (byte)0, (byte)0, (byte)199, (byte)0,
		(byte)'E', (byte)24, (byte)'E', (byte)30, (byte)'E', (byte)18, (byte)'E', (byte)6,
		(byte)'I', (byte)24, (byte)'I', (byte)30, (byte)'I', (byte)18, (byte)'I', (byte)6, (byte)0, (byte)0, (byte)209, (byte)0,
		(byte)'O', (byte)24, (byte)'O', (byte)30, (byte)'O', (byte)18, (byte)'O', (byte)12, (byte)'O', (byte)6, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)'U', (byte)24, (byte)'U', (byte)30, (byte)'U', (byte)18, (byte)'U', (byte)6, (byte)0, (byte)0, (byte)0, (byte)0, (byte)223, (byte)0
	};
	
    // If set to TRUE NO menu swaps will take place.
    public static boolean dont_swap = false;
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
        m_loadingImageGraphics = m_loadingImage.getGraphics();        
		
        // Setup the global space
        m_GlobalArray = new int[256];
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
        try
        {
            // Mode 1 reads m_CompiledData, so mode 0 must run first. Other modes do nothing. Any
            // failure sets m_loadError to 1 instead of being thrown.
            switch( mode )
            {
            case 0:

                { /* Block for switch without redecls*/
					int imagenum;
                    // Setup requirements for the swap tables.
                    m_menuSystemID = systemID;
                    m_swapBlock = new int[2][23];

                    // Limit 128bytes for the temporary menu characters
                    m_menuTempBytes = new char[128];

                    // Limit 150 text block lines.
                    m_menuTextBlockLines = new int[150];

                    // Setup the work arrays for the currently running MenuSystem
                    m_WorkArray = new int[256];
                    m_WorkRangeArray = new byte[256];
                    
                    // Dynamic coded text array.
                    m_codedTextArray = new byte[0x01][0xFF];

                    // Custom alpha routine for Menus
                    m_AlphaEnabled = false;

                    // Stage 1) Load the compiled menu data file.
					m_filename1.setLength(0);
					m_filename1.insert(0,"/menu00.bin");
					// Positions 5 and 6 are the two zeros in "/menu00.bin", so system 7 gives
					// "/menu07.bin". Only IDs 0 to 99 give two digits.
					m_filename1.setCharAt( 5, (char)('0'+ (m_menuSystemID/10)) );// Insert the menu system number
					m_filename1.setCharAt( 6, (char)('0'+ (m_menuSystemID%10)) );
                    m_CompiledData = DDLUtility.ReadByteArray( m_filename1.toString(), getFileLength(m_filename1.toString()) );

                    // Stage 2) Load the main text file
					m_filename1.setLength(0);
					m_filename1.insert(0,"/menu00.txb");
					m_filename1.setCharAt( 5, (char)('0'+ (m_menuSystemID/10)) );// Insert the menu system number
					m_filename1.setCharAt( 6, (char)('0'+ (m_menuSystemID%10)) );
                    m_CompiledText = DDLUtility.ReadByteArray( m_filename1.toString(), getFileLength(m_filename1.toString()) );
					// Byte 2 of the text file plus 2 gives the start of the string offset table.
					m_CompiledTextOffset = (m_CompiledText[2]&0x0FF)+2;

                    // Setup the temp chars for formatting strings and drawning
                    m_tempChars = new char[(m_CompiledText[6]&0x0FF) | ((m_CompiledText[7]&0x0FF)<<8)];

					// Header bytes 12 and 13 give the little-endian position where the resource
					// list starts.
					m_CompiledDataPos = (m_CompiledData[12]&0x0FF)|((m_CompiledData[13]&0x0FF)<<8);

                    // Number of image resources used by the menu
                    imagenum = CompiledGetByte();

                    // Setup the menu bitmap types.
                    m_ResourceBitmaps = new Image[imagenum][];
                    m_ResourceBinary  = new byte[imagenum][];
                    m_ResourceBinaryMultiplier = new byte[imagenum];

                    // Each resource is three zero-terminated names in order: PNG, palette, binary.
                    // An empty name is a single zero byte and skips that part.
                    for(int i=0;i<imagenum;i++)
                    {
                        int imgwidth = -1;
                        int imgheight = -1;

                        // Stage 1 - PNG Files.
                        GetResourceFilename( m_filename1 );
						GetResourceFilename( m_filename2 );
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
                                // The palette file has an 8-byte header followed by palettes of
                                // texFrameWidth bytes each; a 56-byte file with width 16 holds 3
                                // palettes.
                                int paletteDepthMax = (imagearraytmp.length-8)/texFrameWidth;

                                // Create one image per palette
                                m_ResourceBitmaps[i] = new Image[paletteDepthMax];
                                for (int pp=0; pp<paletteDepthMax; pp++)
                                {
                                    m_ResourceBitmaps[i][pp] = DDLUtility.PNG_SwitchPalette(imagearraypng, imagearraytmp, imagearraypng.length, pp);
                                }

                                // NULL Both Arrays and GC forcibly to claim back this memory.
                                imagearraytmp = null;
                                imagearraypng = null;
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
                    
                    // The entity buffer size is the short at header bytes 8 and 9 minus the short
                    // at bytes 6 and 7.
                    m_EntityData = new byte[((m_CompiledData[8]&0x0FF)|((m_CompiledData[9]&0x0FF)<<8))-((m_CompiledData[6]&0x0FF)|((m_CompiledData[7]&0x0FF)<<8))];
                    
                    // Setup the initial menu data will return the inital menu to swap into.
                    startmenu = onCreate(m_menuSystemID,param);
                    // A start menu of 0 or less from onCreate falls back to header byte 16.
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

        // Bit 0x10 also sets bit 0x40, so both are handled the same.
        if ((keys & 0x10) != 0) keys |= 0x40;
        
        // Use the menus to read and handle the joystick
        HandleJoystick( keys );
        
        // If the menu has been updated. Then request another refresh count
        if ( keys != 0 )
        {
        	// Any key input asks for one more redraw.
        	m_menuRefreshCount=1;
        	
        }
        
    }

    public static void draw( Graphics graphics )
    {
        // Store the MenuGraphics
        m_menuGraphics = graphics;

        // Otherwise iterate through the menu and menu popup
        if ( m_menuRefreshCount > 0 )
        {
            // One redraw is used per draw call; with a count of 0, nothing is drawn.
            m_menuRefreshCount--;
            // For a popup menu draw the swapped background menu first
            if ( m_popupMenuOn==true )
            {
                // The swap is undone before the popup is drawn, so the popup draws with its own
                // state. The background is drawn as non-primary, which leaves out its softkeys and
                // arrows.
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
            // Reading moves m_CompiledDataPos forward, so every draw parses again from the menu's
            // start. A negative position draws nothing, and onMenuDrawEnd is then not sent, though
            // onMenuDrawBegin already was.
            m_CompiledDataPos = m_CompiledMenuDataPos;

            // Read the font, colour and softkey settings
            int fid = CompiledGetByte();
            int fcl = CompiledGetByte();
            // Header layout: font, colour, two skipped bytes, softkey entity, softkey position,
            // one skipped byte, then three blocks each led by a one-byte length.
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
            DrawContainer( 0, 0, 0, 0 );

            // Only draw the softkeys on primary menus
            if (primary)
            {
                drawSoftKeys( m_menuGraphics,
										fid,
										fcl,
										softkeyentity,
										softkeypos);
                // The arrows draw only when there is scrolling or a text block step. Work slots
                // 253 and 254 pick the up and down arrow.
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

            // The entity table holds 2-byte little-endian entries indexed by the softkey entity
            // number.
            int tmpEntity = ((m_EntityData[(softkeyentity<<1)+0]&0x0FF)|((m_EntityData[(softkeyentity<<1)+1]&0x0FF)<<8));
            int tmpHeight = GetMenuEntityHeight(tmpEntity);
            DrawMenuEntity(tmpEntity,true,0,304-tmpHeight,240,tmpHeight,0);
        }

        // Set the clip so that the text is drawn in the right places
        m_menuGraphics.setClip(0,0,240,304);

        if (((m_softKeyText[0]=='#') && (m_softKeyText[1]=='\n')) )
            m_softKeyText[0] = 3;
        
        if (m_menuSystemID == 1 && m_CurrMenu==4)
            m_softKeyText[0] = 15;

        if (m_menuSystemID==1)
			if( m_CurrMenu==3)
			{
            	m_softKeyText[0] = 15;
			}
		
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


        // The else pairs with the inner if, so both changes happen only while the fail message
        // flag is set. They take effect on the next draw.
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
        slength = GetMenuString( m_tempChars, 0, port4, port5 );
        DrawMenuText( port1,port2,font,m_tempChars,0,slength, port3, 255, port6 );
    }

    //------------------------------------------------------------------------
    // Simple file length detection routine.
    //------------------------------------------------------------------------
    private static int getFileLength( String filename )
    {
        int contentLength = 0;
        try
        {
            // For a missing resource the stream is null, the exception is caught, and the length
            // is 0. On a read error, the count so far is returned.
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
        returnfilename.setLength(0);
        int fileindex = 0;
        char works;
        // Names are zero-terminated and each byte is taken as one char. Inserting at fileindex
        // appends.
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
        int mult;
        int binarydatalen;
        binarydatalen = bindata.length;
        // First find the multiplier used in the bin file, only 4*BN and 6*BN are allowed
        int test4 = binarydatalen/4;
        int test6 = binarydatalen/6;

        // A length that is a multiple of 12 fits both record sizes; for example, 24 bytes is six
        // 4-byte or four 6-byte records. 4 is chosen only if every 4-byte record has a start above
        // 0 and fits inside the image. If the length fits neither size, 4 is the default.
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
                // With no PNG loaded the limits stay -1, so this test fails on the first record
                // and a length that fits both sizes gets 6.
                if (startx<=0 || starty<=0 || width+startx>maxwidth || height+starty>maxheight)
                {
                    fine = 0;   // Fail
                    // Setting i to the array length ends the loop, because that length is always
                    // at least length/4.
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
        // Action reads use their own cursor, so they do not move m_CompiledDataPos. All multi-byte
        // reads are little-endian.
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
    
    private static int CompiledGetByte()
    {
        int value = (m_CompiledData[m_CompiledDataPos] & 0x0FF);
        m_CompiledDataPos++;
        return value;
    }
    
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
    private static int GetMenuImageHeight( int bmpid ){ return m_ResourceBitmaps[bmpid][0].getHeight(); }
    // Draws a whole menu image anchored at the top.
    private static void DrawMenuImage( int xBase, int yBase, int bmpid, int frameNL, int anchorpoint )
    {
        m_menuGraphics.drawImage(m_ResourceBitmaps[bmpid][frameNL], xBase, yBase, Graphics.TOP | anchorpoint);
    }
    public static int GetMenuSpriteWidth( int bmpid, int frameNL )
    {
        // Each frame record starts at frameNL*multiplier. Byte 0 is the width, 1 the height, and 2
        // and 3 are the x and y offsets into the sheet. With multiplier 6, frame 3 starts at byte
        // 18.
        return m_ResourceBinary[bmpid][frameNL*m_ResourceBinaryMultiplier[bmpid]+0] & 0x0FF;
    }
    public static int GetMenuSpriteHeight( int bmpid, int frameNL )
    {
        return m_ResourceBinary[bmpid][frameNL*m_ResourceBinaryMultiplier[bmpid]+1] & 0x0FF;
    }
    public static void DrawMenuSprite( int xBase, int yBase, int bmpid, int frameNL, int frame, int flip )
    {
        // Stage 1) Compute the offset pointer
        byte[] thisbloc = m_ResourceBinary[bmpid];

        if( flip==1 )
		{
			// With flip 1, xBase is treated as the sprite centre; a 30-pixel-wide frame starts 15
			// pixels to the left.
			xBase -= (thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+0] & 0x0FF)/2;//Do half width to get position of the centre of the sprite
		}
        //clip the sprite being drawn
        m_menuGraphics.setClip(xBase,yBase, thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+0] & 0x0FF, thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+1] & 0x0FF);

        // Draw using the base X and Y plus the offsets loaded from the binary data array of the sprite
        m_menuGraphics.drawImage(m_ResourceBitmaps[bmpid][frame],
                                (xBase-((thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+2] & 0x0FF))),
                                (yBase-(thisbloc[(frameNL*m_ResourceBinaryMultiplier[bmpid])+3] & 0x0FF))
                                , Graphics.TOP | Graphics.LEFT);
        
    }

    // Gets the string from StringID.
    public static int GetMenuString( char[] drawtext, int drawtextstart, int stringID, int entryid )
    {
		
        byte[] bytesrc; //Byte read source
		
        int stringlen = 0; //Returned string length.
		int pos;
        int stringcount;
		
		
        // String IDs 254 and 255 come from the dynamic coded text
        if (stringID>=254)
        {
            // Here 255 reads row 0 and 254 reads row 1 of m_codedTextArray, and reading starts at
            // offset 0.
            bytesrc = m_codedTextArray[1-(stringID-254)];
			pos = 0;
        }
        else
        {
            bytesrc = m_CompiledText;
            // The text file holds a table of 2-byte little-endian string offsets starting at
            // m_CompiledTextOffset, so string 5 reads its offset from table bytes 10 and 11.
            pos = (m_CompiledText[m_CompiledTextOffset+(stringID<<1)+0]&0x0FF)|((m_CompiledText[m_CompiledTextOffset+(stringID<<1)+1]&0x0FF)<<8);
        }
        // A string record is a count byte, then count entries. Each entry is a 2-byte
        // little-endian length followed by that many bytes. Only the entry at entryid is copied.
        // If entryid is not below the count, nothing is copied, no terminator is written, and 0 is
        // returned.
        stringcount = (bytesrc[pos++]&0x0FF);
        if( stringcount>0 )
        {
            for( int lines=0; lines<stringcount; )
            {
                   int textWidth = (bytesrc[pos+0]&0x0FF)|((bytesrc[pos+1]&0x0FF)<<8);
                   pos += 2;//jump over the text width
				   

				   if( lines == entryid )
				    {
						for( int textpos=0; textpos<textWidth; textpos++ )
						{
							// Check if its a variable.
							if (bytesrc[pos]=='{')
							{
								if (bytesrc[pos+1]==1)
								{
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
								// These two steps plus the loop's own increments move pos and
								// textpos by three, so textWidth counts the raw escape bytes and
								// not the expanded text.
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
						// The terminator is written after the copied text but not counted in the
						// returned length, so drawtext needs one free slot past the text.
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
        int width = 0;
        // Font entries are 6 bytes: byte 0 picks the resource binary that holds the glyph sizes,
        // and byte 3 is a signed spacing added after every character.
        byte pspace = m_CompiledData[m_CompiledDataFonts+(fontid*6)+3];
        byte[] psize = m_ResourceBinary[(m_CompiledData[m_CompiledDataFonts+(fontid*6)+0]&0x0FF)];

        for(int c=0;c<textlength;c++, charpos++)
        {
			// This is the actual character to draw.
            int temp = (text[charpos]&0x0FF);
            int tback;
            int tprev;

			// See if it is an accented character, if it is then pull out
			// the appropriate base letter
            if (temp>=192 && temp<=252)
			{
                // Characters 192 to 252 are mapped to a base letter through pairs in the lookup
                // table. The &31 wraps the range, so 192 and 224 both use pair 0.
                temp = (m_bmfAccentLookup[(((temp-192)&31))*2]&0x0FF);
            }

            // Check this character actually exists in the font.
            tback = (psize[temp]&0x0FF);
            if (tback!=255)
            {
                tprev = (tback*6)+256;
            }
            else
                tprev = (psize[101]*6)+256;

            // The record's first byte is read as a signed byte and added as the advance width.
            width += psize[tprev+0]+ pspace;
        }
        return width;
    }
    
}
