import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class HudRenderer
{   	
	static Image[][]	hudImages;
	static byte[][]		hudData;
	static Image[]		commsImages;
	static byte[]		commsData;
	static Image[]		headerBar;
	
	// draws the status box; with use_offset set it is taller and shows two counters
	private static void drawInfoPanel(final Graphics g, boolean use_offset, final int x_position, final int y_position, final int[] monster_details_array)
	{
		// Despite its name, x is the panel's vertical position: y_position plus 32, the height of
		// the header bar.
		final int x = y_position + 32;
		
        int off_x = 20;
        int off_y = -20;
        int height = 25;

        // The large form is shifted by the vars[1] and vars[2] offsets; the small form below
        // ignores them and is only 5 pixels tall.
        if( use_offset )
        {
            off_x -= Game.vars[1];
            off_y -= Game.vars[2];
        }
        
        if( !use_offset )
        {
            off_x = 0;
            off_y = 0;
            height = 5;
        }
        
        // clip the screen
        g.setClip(0, 32, 176, 156);
        		
		// draw the background
        g.setColor( 0 );
        
        // The large form is 25 + 6 = 31 pixels tall, room for the health line and two counter
        // rows.
        if( use_offset )
        {
            // a tad bigger
            g.fillRect(x_position + off_x, x + off_y, 30, height + 3 + 3);
        }
        else
        	g.fillRect(x_position + off_x, x + off_y, 30, height);
        
        // draw the health
        g.setColor( 0x55FF00 );
        
        // Bar width is scaled to 27 pixels at full value, where full is 350 for type 0 and 100
        // otherwise; for example 175 of 350 gives 27 * 175 / 350 = 13 pixels.
        if( monster_details_array[0] == 0 )
            g.fillRect(x_position + off_x + 2, x + off_y + 2, ((27 * monster_details_array[7]) / 350 ), 1);
        else
        	g.fillRect(x_position + off_x + 2, x + off_y + 2, ((27 * monster_details_array[7]) / 100 ), 1);
	        
        // draw the white borders
        g.setColor( 0x00FFFFFF );
        
        if( use_offset )
        {
           g.fillRect(x_position + off_x, x + off_y, 30, 1);
           
           // draw the separators of the two counter rows
           g.fillRect(x_position + off_x, x + off_y + 4, 30, 1);
           // The separators sit at 4, 17 and 30 pixels below the top, framing two 12-pixel counter
           // rows.
           g.fillRect(x_position + off_x, x + off_y + 12 + 1 + 4, 30, 1);
           g.fillRect(x_position + off_x, x + off_y + 24 + 2 + 4, 30, 1);
                      
           g.fillRect(x_position + off_x, x + off_y, 1, height + 3 + 3);
           // The right border at +30 makes the box 31 pixels wide.
           g.fillRect(x_position + off_x + 30, x + off_y, 1, height + 3 + 3);
           
           // Draw the two icons
           DDLUtility.DrawPNGProSprite(g, hudImages[2][0], hudData[2], 3, x_position + off_x + 7, x + off_y + 4 + 6 - 2, 6);
           DDLUtility.DrawPNGProSprite(g, hudImages[2][0], hudData[2], 2, x_position + off_x + 7, x + off_y + 4 + 12 + 1 + 6 - 2, 6);
           
           // the two counters
           if( Game.m_turnId == 0 )
               XMLMenuSystem.NumberToString(Game.m_numCardsInHand, 1, 1);
           else
               XMLMenuSystem.NumberToString(5, 1, 1);
           
           XMLMenuSystem.DrawMenuTextSafe(g, x_position + off_x + 15 + 5, x + off_y + 4 + 6 - 5, 0, XMLMenuSystem.m_menuTempBytes, 0, 1, 0, 255, Graphics.TOP|Graphics.LEFT);
           
           // The second counter is m_turnId shown from 1 rather than 0.
           XMLMenuSystem.NumberToString(Game.m_turnId + 1, 1, 1);
           XMLMenuSystem.DrawMenuTextSafe(g, x_position + off_x + 15 + 5, x + off_y + 4 + 12 + 1 + 6 - 5, 0, XMLMenuSystem.m_menuTempBytes, 0, 1, 0, 255, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            // draw the white borders
            g.fillRect(x_position + off_x, x + off_y, 30, 1);
            g.fillRect(x_position + off_x, x + off_y, 1, height);
            g.fillRect(x_position + off_x + 30, x + off_y, 1, height);
            // The bottom border falls on row height - 1, the last row of the box.
            g.fillRect(x_position + off_x, x + off_y + height - 1, 30, 1);
        }
	}
	
	// draws a banner across the middle of the screen that grows and fades
	// with Game.vars[28], and the text lines on top of it
	private static void drawFadeOverlay(final Graphics g, final int y, final int fight_index)
	{
        int txt_off = 0;
        int fade = 0;
        
        // On level 9 the outer text lines move 10 pixels apart to leave room for a middle line;
        // playMusic runs on every frame drawn on this level.
        if( Game.m_CurrentLevel == 9 )
        {
        	txt_off = 10;
        	DDLSound.playMusic(0, false);
        }
        
        int width = 176;
        // Tall enough for two lines of font 2 plus 20 pixels of padding.
        int height = 20 + (XMLMenuSystem.GetMenuFontHeight(2) << 1);
        int color = 0x000000;
        int size = 0;
        
        // Above 80, vars[28] widens a thin white line: at 90, fade = (10 << 8) / 20 = 128 and
        // width = 88, half the screen.
        if( Game.vars[28] > 80 )
        {
            height = 4;
            color = 0x00FFFFFF;
            fade = ((100 - Game.vars[28]) << 8) / 20;
            width = (fade * 176) >> 8;
        }
        
        // From 80 down to 61 the white band grows to full height.
        if( Game.vars[28] <= 80 && Game.vars[28] > 60 )
        {
            color = 0x00FFFFFF;
            fade = ((80 - Game.vars[28]) << 8) / 20;
            height = (height * fade) >> 8;
        }
        
        // From 60 down to 46 the band darkens from white to grey: at 46, fade = 255 - (14 << 8) /
        // 15 = 17. Below 46 fade stays 0 and the band is black.
        if( Game.vars[28] <= 60 && Game.vars[28] > 45 )
        {
        	fade = 255 - ((60 - Game.vars[28]) << 8) / 15;
        	color = fade << 16 | fade << 8 | fade;
        }
               
        // clip the screen (draw bars)
        g.setClip(0, 0, 176, 220);
        g.setColor( 0x00FFFFFF );
        g.fillRect(0, 110 - (height >> 1), width, height);
        		
        g.setColor( color );
        // The inner fill is one pixel shorter at top and bottom, leaving a white edge.
        g.fillRect(0, 110 - (height >> 1) + 1, width, height - 2);
                
        // Text first appears once fade drops below 128, which happens at vars[28] = 52.
        if( Game.vars[28] <= 60 && fade < 128 )
        {
        	size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 31, 0);
                        		        	
        	XMLMenuSystem.DrawMenuText(88, 110 - txt_off, 2, XMLMenuSystem.m_tempChars, 0, size, 1, 255, Graphics.HCENTER|Graphics.BOTTOM);
        	
        	if( Game.m_CurrentLevel == 9 )
        	{
    	        size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 31, 3);                		        	
    	        XMLMenuSystem.DrawMenuText(88, 110, 2, XMLMenuSystem.m_tempChars, 0, size, 1, 255, Graphics.HCENTER|Graphics.VCENTER);
        	}
        	
        	size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 31, fight_index);                		        	
        	XMLMenuSystem.DrawMenuText(88, txt_off + 110, 2, XMLMenuSystem.m_tempChars, 0, size, 1, 255, Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	// load the assets for the hud
	static void loadAssets(final int loading_screen_index)
	{	
		try
		{	
		// Only index 0 loads anything; other indices leave the assets unchanged.
		switch( loading_screen_index )
		{
		case 0:
			
	        hudImages 		= new Image[4][1];
	        hudData 		= new byte[4][];	        
	        commsImages		= new Image[1];	        
	        commsImages[0]	= Image.createImage("/comms_anim0_mb.png");        
	        commsData 		= DDLUtility.LoadAndUnpackMultiboxFile("/comms_anim_mb.mbn", 68);
	        
            // Load HUD data
	        hudImages[2][0] = Image.createImage("/hud_icons.png");
            // The icons must be loaded before the header is drawn below, which uses them.
            hudData[2] = Game.loadFrameData("/hud_icons.bin", 36);
            
            // allocate the header bar image
            headerBar = new Image[1];
            // The header is drawn once into this mutable image, so drawHud only has to copy it
            // each frame.
            headerBar[0] = Image.createImage(176, 32);
                    
            final Graphics g = headerBar[0].getGraphics();
	    
            // clear the header bar
            g.setClip(0, 0, 176, 32);
            g.setColor( 0x00 );
            g.fillRect(0, 0, 176, 32);
            
		    // draw the header text
	        int size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 11, 0);
            XMLMenuSystem.DrawMenuTextSafe(g, 176 - (((XMLMenuSystem.GetMenuSpriteWidth(1, 0) * 3) >> 1)), 11, 0, XMLMenuSystem.m_tempChars, 0, size, 0, 255, Graphics.HCENTER|Graphics.BOTTOM);
            
		    // calculate the location of the icons
            final int icon_x = 176 - (8 + (XMLMenuSystem.GetMenuSpriteWidth(1, 0) << 1));
            
            // draw a frame strip with a white border and a filled gray
            g.setClip(0, 0, 176, 220);
            g.setColor( 0x0 );
            // The black, white and grey rectangles frame the bar that drawHud fills at (5, 17), 76
            // pixels wide at most.
            g.fillRect(2, 14, 82, 8);
            
            g.setColor( 0xFFFFFF );
            g.fillRect(3, 15, 80, 6);
            
            g.setColor( 0x494949 );
            g.fillRect(4, 16, 78, 4);

            // draw the label above the strip
            size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 33, 0);
            XMLMenuSystem.DrawMenuTextSafe(g, 2, 11, 0, XMLMenuSystem.m_tempChars, 0, size, 0, 255, Graphics.LEFT|Graphics.BOTTOM);
            
            // Five digits are measured, as wide as the counter or wider; the icon then sits 12
            // pixels left of the five-character counter drawHud right-aligns at 84.
            for( int count = 0; count < 7; count++ )
            	XMLMenuSystem.m_tempChars[count] = '0';
            
            g.setClip(0, 0, 176, 220);
            
            // draw the icon left of the counter text
            DDLUtility.DrawPNGProSprite(g, hudImages[2][0], hudData[2], 3, 84 - XMLMenuSystem.TextWidth(0, XMLMenuSystem.m_tempChars, 0, 5) - 8 - 4, 3, 6);
            
            size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 51, 0);
            XMLMenuSystem.DrawMenuTextSafe(g, 128 - ((176 - icon_x) >> 1), 11, 0, XMLMenuSystem.m_tempChars, 0, size, 0, 255, Graphics.HCENTER|Graphics.BOTTOM);

			break;
		}
		}
		catch( Exception e ){ Game.m_loadError = 1; }
		catch( OutOfMemoryError e){ Game.m_loadError = 1; }
		catch(Error e){ Game.m_loadError = 1; }
		
		return;
	}
	
	static void drawInfoPanelAt(final Graphics g, final boolean ally, final int x_position, final int y_position, final int id, final int[] monster_details_array)
	{
		// draw the status box, always in its small form
        drawInfoPanel(g, false, x_position, y_position, monster_details_array);
	}
	
	static void drawHud(final Graphics g)
	{
	    // Actor positions are 16.16 fixed point, so shifting by 16 gives whole pixels.
	    int off_x = Game.m_LevelPlayers[Game.m_turnId][1] >> 16;
	    int off_y = Game.m_LevelPlayers[Game.m_turnId][2] >> 16;
	    
		// draw the four direction indicators
	    if( Game.m_gameState == 5 )
	    {
        	final int[] x_off = {-5, 10, -5, -21};
        	final int[] y_off = {-56, -48, -40, -48};

        	g.setClip(0, 0, 176, 220);
	        
        	for( int count = 0; count < 4; count++ )
        	{
	        	int x = Game.m_LevelPlayers[0][8] + x_off[count];
	        	// Offsets are relative to actor 0's screen position, with 32 added for the header
	        	// bar.
	        	int y = Game.m_LevelPlayers[0][9] + y_off[count] + 32;
	        	
	        	int g_col;
	        	
	        	// find out if this is the selected direction
	        	if( (Game.m_LevelPlayers[0][20] & 0xFF) >> 6 == count )
	        	{
	        		g_col = 0xFF0000;
	        	}
	        	else
	        	{
	        		g_col = 0xB5B5BD;
	        	}
	        	                		                    	
	        	switch( count )
	        	{
	        		case 0:
	        			g.setColor( 0 );
	        			g.fillRect(x, y, 8, 8);
	        			
	        			g.setColor( g_col );
	        			g.drawRect(x, y, 8, 8);
	        			g.drawLine(x, y, x + 4, y - 5);
	        			g.drawLine(x + 8, y, x + 4, y - 5);
	        			break;
	        		
	        		case 1:
	        			// draw a triangle pointing to the right
	        			g.setColor( 0x0 );
	        			g.fillTriangle(x, y, x + 12, y + 5, x, y + 10);
	        			
	        			g.setColor( g_col );
	        			g.drawLine(x, y, x + 12, y + 5);
	        			g.drawLine(x, y + 10, x + 12, y + 5);
	        			g.drawLine(x, y + 4, x + 12, y + 5);
	        			g.drawLine(x, y, x, y + 10);
	        			break;
	        		
	        		case 2:
	        			g.setColor( 0 );
	        			g.fillRect(x, y, 8, 8);
	        			
	        			g.setColor( g_col );
	        			g.drawRect(x, y, 8, 8);
	        			g.drawLine(x, y, x + 4, y + 11);
	        			g.drawLine(x + 8, y, x + 4, y + 11);
	        			break;
	        		
	        		case 3:	        			
	        			// draw a triangle pointing to the left
	        			g.setColor( 0x0 );
	        			g.fillTriangle(x + 12, y, x, y + 5, x + 12, y + 10);
	        			
	        			g.setColor( g_col );
	        			g.drawLine(x + 12, y, x, y + 5);
	        			g.drawLine(x, y + 5, x + 12, y + 4);
	        			g.drawLine(x, y + 5, x + 12, y + 10);
	        			g.drawLine(x + 12, y, x + 12, y + 10);
	        			break;
	        	}
        	}
	    }
	     
		// draw the header and the info panel, except in these states
		if( Game.m_gameState != 36 && Game.m_gameState != 26 && 
				Game.m_gameState != 42 && Game.m_gameState != 38 &&
				Game.m_gameState != 29 && Game.m_gameState != 30 &&
				Game.m_gameState != 42 && Game.m_gameState != 31 &&
				Game.m_gameState != 32 && Game.m_gameState != 33 &&
				Game.m_gameState != 34 && Game.m_gameState != 8 &&
				Game.m_gameState != 11 && Game.m_gameState != 13 )
		{       		
            // draw the info panel
            drawInfoPanel(g, true, off_x, off_y, Game.m_LevelPlayers[Game.m_turnId]);
                        
            // draw the pre-rendered header bar
            g.setClip(0, 0, 176, 220);
            DDLUtility.drawRegularSprite(g, headerBar[0], 0, 0, Graphics.TOP|Graphics.LEFT);
            
	        int x = 176 - (8 + (XMLMenuSystem.GetMenuSpriteWidth(1, 0) << 1));

	        // draw the two header icons
	        XMLMenuSystem.DrawMenuSprite(x, 14, 1, Game.m_Equipment[0][0], 0, Graphics.HCENTER|Graphics.TOP);
            XMLMenuSystem.DrawMenuSprite(176 - (5 + XMLMenuSystem.GetMenuSpriteWidth(1, 0)), 14, 1, Game.m_Equipment[1][0], 0, Graphics.HCENTER|Graphics.TOP);
            
	        // draw the bar in the header strip
            g.setClip(0, 0, 176, 220);
            g.setColor( 0x55FF00 );
	        // 76 pixels at a value of 350; for example 175 gives 38.
	        g.fillRect(5, 17, (76 * Game.m_LevelPlayers[0][7]) / 350, 2);
	        
	        // draw the counter pair as "NN/NN"
            for( int count = 0; count < 7; count++ )
            	XMLMenuSystem.m_tempChars[count] = ' ';
            	
	        // Each number is split into two digits, so only values 0 to 99 display correctly.
	        int time = 30 - Game.vars[31];
	            
	        XMLMenuSystem.m_tempChars[0] = (char)('0' + (time / 10));
	        XMLMenuSystem.m_tempChars[1] = (char)('0' + (time % 10));
	        XMLMenuSystem.m_tempChars[2] = '/';
	            
	        time = Game.vars[34];
	        XMLMenuSystem.m_tempChars[3]    = (char)('0' + (time / 10));
	        XMLMenuSystem.m_tempChars[4]    = (char)('0' + (time % 10));
	        XMLMenuSystem.DrawMenuText(84, 11, 0, XMLMenuSystem.m_tempChars, 0, 5, 0, 255, Graphics.RIGHT|Graphics.BOTTOM);
	        
	        for( int count = 0; count < 5; count++ )
	        	XMLMenuSystem.m_tempChars[count] = ' ';
	        
	        // draw "1/2" or "2/2"
	        XMLMenuSystem.m_tempChars[0] = (char)('1' + (Game.m_subTurnId > 1 ? 1: Game.m_subTurnId));
	        XMLMenuSystem.m_tempChars[1] = '/';
	        XMLMenuSystem.m_tempChars[2] = '2';
	        XMLMenuSystem.DrawMenuText(128 - ((176 - x) >> 1), 12, 0, XMLMenuSystem.m_tempChars, 0, 3, 0, 255, Graphics.HCENTER|Graphics.TOP);
	                
	        // draw the extra gauge while it is active
	        if( Game.vars[25] > 0 )
	        {
	        	g.setClip(0, 0, 176, 220);
	        	g.setColor( 0 );
	        	g.fillRect(2, 36, 82, 8);
		            
	        	g.setColor( 0xFFFFFF );
	        	g.fillRect(3, 37, 80, 6);
		            
	        	g.setColor( 0x888888 );
	        	g.fillRect(4, 38, 78, 4);
		        
	        	g.setColor( 0xEE0000 );
	        	// 76 pixels when vars[25] reaches 100.
	        	g.fillRect(5, 39, (76 * Game.vars[25]) / 100, 2);
	        	
	        	// draw the text
	        	int size = XMLMenuSystem.GetMenuString(XMLMenuSystem.m_tempChars, 0, 18, 0);
	        	XMLMenuSystem.DrawMenuText(2, 33, 0, XMLMenuSystem.m_tempChars, 0, size, 0, 255, Graphics.LEFT|Graphics.BOTTOM);
	        }
		}

		if( Game.m_gameState == 29 )
	        drawFadeOverlay(g, 31, 1);
		
        // draw the comms animation in state 51 while flags[15] is set
        if( Game.m_gameState == 51 && Game.flags[15] )
        {
        	// only when the low bit of vars[41] is set
        	if( (Game.vars[41] & 0x00000001) != 0 )
        	{
                DDLUtility.DrawMultiBoxFrame(g, commsImages, commsData, 0, 88, 110, false);
        	}
        }
        
        // The overlay keeps drawing after vars[28] falls below 0, until it reaches -20.
        if( Game.m_gameState == 30 && Game.vars[28] > -20 )
        	drawFadeOverlay(g, 31, 2);
	}
}
