class XMLMenuSystem {
    public static Game m_menuGameInst;
    public static int m_menuRefreshCount;
    public static int m_menuSystemID;

    private static int m_CompiledDataPos;
    private static int m_CompiledDataActionPos;
    private static int m_CompiledDataControls;
    private static int m_CompiledDataObjects;
    private static int m_CompiledDataFonts;
    private static int m_CompiledMenuDataPos;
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
    
    public static String msdemoMode = "0";
    public static String msdemoUrl = null;
    public static String MORE_URL = null;
    public static String msuSup = "0";
    public static boolean checked = true;
    
    private static byte[] m_CompiledData;
    private static byte[] m_EntityData;
    public static byte[] m_softKeyText = new byte[2];

    public static int[] m_GlobalArray;
    public static int[] m_WorkArray;
    private static byte[] m_WorkRangeArray;
    private static int[][] m_swapBlock;
    public static boolean m_popupMenuOn;
    private static boolean m_Selected;

    // Two scroll blocks of 5 values: offset, start, clicks, visible size, offset table position
    private static int[] m_ScrollValues = new int[10];

    private static void GetParameters(boolean write) {
        int count = CompiledGetByte();

        for (int i = 0; i < count; i++) {
            int entityIdx = CompiledGetByte();

            // The target is a 16-bit little-endian pointer from the entity table at entityIdx * 2,
            // plus the offset byte, plus one.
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
                    // Work array values are split big-endian. With flags 0x82 and a value of
                    // 0x1234, 0x12 is written first and 0x34 second.
                    value = (m_WorkArray[arrIdx] >> (((flags & 7) - 1 - k) * 8)) & 0xff;
                } else {
                    value = CompiledGetByte();
                }

                // Bytes are consumed even when write is false, so the compiled stream stays
                // aligned.
                if (write) {
                    m_EntityData[dataPos] = (byte) value;
                }

                dataPos++;
            }
        }
    }

    private static int[] m_posArray = new int[8];
    // Draw a single container
    private static int DrawContainer(int index, int drawFlags, int offsetX, int offsetY) {
        // m_posArray is one shared buffer that every nested DrawContainer call overwrites. This
        // tile's own entity must therefore be drawn before its children, and nothing may read
        // posArray after a recursive call.
        int[] posArray = m_posArray;

        // First read the tile header
        int header = CompiledGetByte();

        for (int i = 0; i < 4; i++) {
            posArray[i] = CompiledGetShort();
        }

        // If scrolling is enabled, apply offset
        if ((drawFlags & 1) != 0) {
            // Bit 0 means apply scroll offsets at this level, and bit 1 hides the tile. Clearing
            // the flags here means children inherit only the hidden state, unless header bit 0x20
            // turns scrolling back on.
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
                item = selectedItem;
            }

            // Skip one byte and enable scrolling for the children
            if((header & 0x20) != 0) {
            	CompiledGetByte();
            	drawFlags = 1;
            }

            // Header bit 0x10 shifts only the children horizontally, not this tile.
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

            CopyEntityData();
            GetParameters(true);

            // Process selection placement if enabled
            if ((header & 0x80) != 0) {
                // With no selectable items (m_SelectionNumber 0), every selectable container
                // counts as selected.
                if ((m_SelectionNumber == 0) || (m_Selection == index)) {
                    m_Selected = true;
                    // While a popup is on, the action position is not taken when the current menu
                    // equals the one saved in swap block 1.
                    if (!m_popupMenuOn || (m_CurrMenu != m_swapBlock[1][5])) {
                        m_SelectedActionDataPos = m_CompiledDataPos;
                    }
                }

                // Skips the packed movement int that HandleJoystick later reads from
                // m_SelectedActionDataPos. The action length byte follows it.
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

            // Parameters are applied only to a selected container; otherwise they are just read
            // past.
            GetParameters(m_Selected);

            // Draw all children in container
            DrawContainer(index, drawFlags, skipX, skipY);

            // The highlight flag lasts only for this container's children, so later siblings draw
            // their normal pictures.
            m_Selected = false;
            
            CopyEntityData();
            
            // Restore current position
            m_CompiledDataPos = saveData;

            // Return the next selectable item index
            return index;
        } else {
            // Tile is freearea, don't read picture or text information
            item = CompiledGetByte();
            type = CompiledGetByte();
            count = 0;
        }

        // Draw the drawable if item has been set, and the tile is not hidden by scrolling
        if ((item != 255) && ((drawFlags & 2) == 0)) {
            // An item of 255 means no drawable. Entity numbers come from a little-endian pair
            // table.
            int entityNum = m_EntityData[(item << 1) + 0] & 0xff | (m_EntityData[(item << 1) + 1] & 0xff) << 8;

            // Bits above 1 of type go to the override check and the low two bits go to the draw
            // call. Picture and text tiles always use type 0.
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
        int scanData;
        int byteData;
        int variable;

        // Does nothing when the current menu was not found in the jump table.
        if (m_CompiledMenuDataPos >= 0) {
            scanData = m_CompiledDataPos;
            m_CompiledDataPos = m_CompiledMenuDataPos;
            m_CompiledDataPos += 7;

            // Each variable entry is 6 bytes: index, range, then a 4-byte value. A length byte of
            // 18 gives 3 entries.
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

            // Restores the caller's read position, since this can run in the middle of parsing.
            m_CompiledDataPos = scanData;
        }
    }

    // Set soft key data
    public static void setSoftKeys(int left, int right) {
        m_softKeyText[0] = (byte)left;
        m_softKeyText[1] = (byte)right;
    }
    /**
     * One-shot flag: when set, the next cancelPopupMenu skips the swap back, keeps the popup's
     * state, and clears only the flags.
     */
    public static boolean dont_swap = false;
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
    	// The popup flag is cleared whether or not the swap happens.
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
     * Saves the live state into block (m_swapDirection ^ 1), loads block m_swapDirection, then
     * leaves the direction flipped, so two calls return to the starting state. Each row needs at
     * least 23 entries: 13 scalars plus the 10 scroll values.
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

    private static void runRequest() {
        try {
        	if (MORE_URL != null) {
        		BaseProject.me.platformRequest(MORE_URL);
        		Game.m_Parent.exit();
        	}
        } catch (Exception e) {}
    }
    
    public static void SetMenu(int menuIndex, boolean direction) {
    	// The app properties are read only once, on the first SetMenu call.
    	if(checked)
    	{
    		MORE_URL = BaseProject.me.getAppProperty("MORE_URL");
    		msuSup = BaseProject.me.getAppProperty("ms-uSup");
    		msdemoMode = BaseProject.me.getAppProperty("ms-demoMode");
    		msdemoUrl = BaseProject.me.getAppProperty("ms-demoUrl");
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
    		// After the request, menu 15 falls back to menu 0. Since msuSup is "2" here, the next
    		// check keeps 0.
    		menuIndex = 0;
    	}
    	// When msuSup is "0", menu 0 of menu system 1 is replaced by menu 1.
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
            // onMenuExit below still receives the menu being left, since m_CurrMenu is replaced
            // only afterwards.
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
            // The jump table is a count byte followed by 2-byte menu offsets. The menu index must
            // be below the count.
            m_CompiledDataActionPos = m_CompiledMenuDataPos = m_CompiledData[m_CompiledDataActionPos
                    + (m_CurrMenu << 1) + 0] & 0xff
                    | (m_CompiledData[m_CompiledDataActionPos + (m_CurrMenu << 1) + 1] & 0xff) << 8;

            // Skip to variable defintion table
            m_CompiledDataActionPos += 6;

            // This reads the byte at menu offset 6. The length byte that follows, at offset 7, is
            // the one SetupArrays reads again.
            m_SelectionNumber = CompiledGetActionByte();

            int byteData = CompiledGetActionByte();
            m_CompiledDataActionPos += byteData;

            setSoftKeys(m_CompiledData[m_CompiledMenuDataPos + 2],
                        m_CompiledData[m_CompiledMenuDataPos + 3]);



            // Menu 3 always uses left soft key text 4
            if (menuIndex == 3) {
                // This check uses the index after the demo remap above.
                m_softKeyText[0] = 4;
            }

            // Preprocess all scrolling containers
            int base;

            base = 0;
            for (int n = 0; n < 2; n++) {
                // Reset to defaults
                m_ScrollValues[base + 0] = 0;
                m_ScrollValues[base + 1] = 0;
                // A max of -1 marks the scroll container as absent.
                m_ScrollValues[base + 2] = -1;

                byteData = CompiledGetActionByte();

                // Check if container information exists
                if (byteData > 0) {
                    // Read maximum scrolling offset
                    m_ScrollValues[base + 2] = CompiledGetActionByte();

                    // Read size of the visible scrolling area
                    m_ScrollValues[base + 3] = CompiledGetActionShort();

                    // Store position of the container offset table
                    m_ScrollValues[base + 4] = m_CompiledDataActionPos;

                    // The length counts the 3 header bytes just read plus the offset table. A
                    // length of 11 leaves 8 bytes, which is four 2-byte offsets.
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
            // Clearing must come before SetupArrays(false) loads the initial values. Popup menus
            // keep the current work values.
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
    private static boolean m_DontScrollThisContainerHack;
    private static int RSK_back;

    /**
     * While a popup is on, keys are handled only if the current menu matches swap block 0.
     * Otherwise they are returned untouched.
     */
    private static int HandleJoystick(int keys) {
        // If Popup menu is enabled
        if ((m_popupMenuOn == true) && (m_CurrMenu != m_swapBlock[0][5])) {
            return keys;
        }

        int menuToGoTo = -1;
        boolean exit = false;
        int exitNumber = 0;
        int updatedKeys = 0;

        // SetMenu sets this to -1, meaning there is no selected item with actions.
        if (m_SelectedActionDataPos > 0) {
            m_CompiledDataActionPos = m_SelectedActionDataPos;

            // Packed selection movement offsets, the top byte is the menu action id
            int linkedMenu = CompiledGetActionInt();

            int layoutID = (linkedMenu >> 24) & 0xff;
            
            int actions = CompiledGetActionByte();

            // actions counts the remaining bytes. A record takes 2 bytes, plus 2 if conditional,
            // plus 1 for actions 7-9. Records for keys that are not pressed are still read in full
            // so the next record stays aligned.
            while (actions > 0) {
                int keyID = CompiledGetActionByte();
                int actionID = CompiledGetActionByte();
                actions -= 2;

                int actionNumber = 0;
                int variableID = 0;
                
                // Conditional action: use the alternative value if the array item is zero
                if ((keyID & 0x80) != 0) {
                    int checkArray = CompiledGetActionByte();

                    // variableID first holds the alternative action value; for actions 7-9 it is
                    // overwritten below with the global index.
                    variableID = CompiledGetActionByte();
                    actions -= 2;

                    // Check the value of the array item
                    if (m_WorkArray[checkArray] == 0) {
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

                if ((keys & (1 << keyID)) != 0) {
                    switch (actionNumber) {
                    case 0:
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

                        // The limit is range & 0x3F, and bit 0x80 selects wrapping. With a limit
                        // of 5, stepping from 4 gives 0 when wrapping and stays at 4 otherwise.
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

                        // Going below zero wraps to limit - 1 when bit 0x80 is set, and otherwise
                        // clamps to 0.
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

			// onMenuAction is skipped for layout ID 0xFF, and for key 32 on menu 8 unless the menu
			// system ID is 3.
			if ((layoutID != 0xFF)
					&& (m_menuSystemID == 3 || keys != 32
							|| m_CurrMenu != 8)) {
				keys = onMenuAction(m_menuSystemID, m_CurrMenu, keys, layoutID);
			}

            // onMenuAction still sees every key, but keys consumed by an action record do not move
            // the selection below.
            keys &= ~updatedKeys;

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
                    // Each direction key adds a signed 6-bit field of the packed int. Key bit 1
                    // uses bits 12-17, bit 2 uses bits 18-23, bit 4 uses bits 0-5 and bit 8 uses
                    // bits 6-11. The shift pair sign-extends the field, so a field of 0x3F moves
                    // the selection by -1 and 0x01 moves it by +1.
                    m_Selection += ((linkedMenu << 14) >> 26);
                }
                if ((keys & 2) != 0) {
                    m_Selection += ((linkedMenu << 8) >> 26);
                }
                if ((keys & 4) != 0) {
                    m_Selection += ((linkedMenu << 26) >> 26);
                }
                if ((keys & 8) != 0) {
                    m_Selection += ((linkedMenu << 20) >> 26);
                }

                m_DontScrollThisContainerHack = false;

                m_Selection = onMenuSelectionChange(m_menuSystemID, m_CurrMenu, m_Selection, keys);

                // Trigger scrolling based on selection if this container is scrolled
                if ((m_DontScrollThisContainerHack == false) && (m_ScrollValues[7] > 0)) {
                    // The offset table of scroll block 1 is indexed both by selection and by
                    // scroll step. The view moves until the item's offset lies between the view
                    // start and the start plus the visible size.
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

        // A negative max for scroll block 1 means the menu has no vertical scroll container, so
        // up/down page the text block instead.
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
                    // Work array entries 253 and 254 hold the top and bottom arrow flags. They are
                    // refreshed only when up or down was pressed.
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

        HandleFreeScroll(keys, 1, 0);
        if (m_SelectionNumber == 0) {
        	HandleFreeScroll(keys, 4, 5);
        }

        return keys;
    }

    private static void HandleFreeScroll(int keys, int keyMask, int base) {
        if (m_ScrollValues[base + 2] > 0) {
            if ((keys & keyMask) != 0) {
                m_ScrollValues[base + 0]--;

                if (m_ScrollValues[base + 0] < 0) {
                    m_ScrollValues[base + 0] = 0;
                }
            }
            // Because + binds tighter than &, this tests keys & (keyMask * 2). The next key bit
            // above keyMask scrolls forward, so block 0 pairs keys 1/2 and block 1 pairs keys 4/8.
            if ((keys & keyMask + keyMask) != 0) {
                m_ScrollValues[base + 0]++;
                if (m_ScrollValues[base + 0] > m_ScrollValues[base + 2]) {
                    m_ScrollValues[base + 0] = m_ScrollValues[base + 2];
                }
            }

            // The start offset is reread from the table on every call, even when no key moved the
            // step.
            m_ScrollValues[base + 1] = m_CompiledData[m_ScrollValues[base + 4] + (m_ScrollValues[base + 0] << 1) + 0] & 0xff
                    | (m_CompiledData[m_ScrollValues[base + 4] + (m_ScrollValues[base + 0] << 1) + 1] & 0xff) << 8;
        }
    }

    // Read a big-endian int
    private static int RetreiveInt(byte[] data, int offset) {
        // The bytes 01 02 03 04 give 0x01020304.
        return (data[offset + 0] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | (data[offset + 3] & 0xff);
    }
}
