import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class XMLMenuSystem {
    public static Game m_menuGameInst;
    public static int m_selectedLanguage = -1;
    public static int m_soundOption = 0;
    public static int m_menuSystemID;
    private static int m_CompiledDataFonts;
    public static int m_Selection;
    private static int m_loadingFontHeight;
    private static byte[] m_CompiledData;
    public static byte[] m_softKeyText = new byte[2];
    public static char[] m_tempChars;
    public static Graphics m_menuGraphics;
    public static int[] m_GlobalArray;
    public static int[] m_WorkArray;
    private static int[] m_ScrollValues = new int[10];
    private static boolean m_AlphaEnabled;
    private static Image m_loadingImage;
    private static Graphics m_loadingImageGraphics;
    private static int[] m_rgbArray;

    // Writes value big-endian into data at offset.
    private static void StoreInt(byte[] data, int offset, int value) {
        // For example, 0x01020304 stores 0x01, 0x02, 0x03, 0x04 at offset..offset+3.
        data[offset + 0] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value >> 0 & 0xff);
    }

    // Loads language, sound option and the 256 global values; returns 0 on success, else an error code.
    private static int ReadRMSData(int menuSystemID) {
        RecordStore store = null;
        int result = 0;
        try {
            // The store is opened without creating it, so a missing store throws and returns 1
            // with the globals untouched. The name must match WriteRMSData, which uses
            // m_menuSystemID rather than a parameter.
            store = RecordStore.openRecordStore("menu" + menuSystemID, false);
            System.gc();
            // 1026 bytes is 2 header bytes (language, sound option) plus 256 ints of 4 bytes each,
            // the same layout WriteRMSData produces.
            byte[] data = new byte[1026];
            store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0);
            // The byte is read back signed, so the default -1 stored as 0xFF returns as -1. Values
            // must stay within -128..127 to survive the round trip.
            m_selectedLanguage = data[0];
            m_soundOption = data[1];
            int index = 0;
            int offset = 2;
            while (index < 256) {
                // Each byte is masked with 0xff to stop sign extension. For example, bytes
                // 0x00,0x00,0x01,0x80 give 384, not a negative value.
                m_GlobalArray[index] = (data[offset + 0] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff) << 0;
                index++;
                offset += 4;
            }
        } catch (Exception e) {
            result = 1;
        }
        System.gc();
        // The store is closed even after a read failure, so the error code can still change here.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // A close failure replaces any earlier error code with 2.
                result = 2;
            }
        }
        return result;
    }

    // Saves language, sound option and the 256 global values; returns 0 on success, else an error code.
    private static int WriteRMSData() {
        RecordStore store = null;
        int result = 0;
        System.gc();
        byte[] data = new byte[1026];
        // Only the low 8 bits are kept, matching the signed read in ReadRMSData.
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
            // The store is deleted and re-created so it always holds exactly one record, the one
            // ReadRMSData takes as the first enumerated id. If there is no store yet, the delete
            // throws and sets result 1, but the write below still runs, so a nonzero result does
            // not always mean nothing was saved.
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
        // A zero height doubles as the "not yet rendered" flag.
        if (m_loadingFontHeight == 0) {
            // DrawMenuText goes through m_menuGraphics, so the target is switched to the offscreen
            // 240x20 strip first. It is not switched back here.
            m_menuGraphics = m_loadingImageGraphics;
            m_menuGraphics.setClip(0, 0, 240, 20);
            m_menuGraphics.setColor(0);
            m_menuGraphics.fillRect(0, 0, 240, 20);
            int length = GetMenuString(m_tempChars, 0, stringId, 0);
            DrawMenuText(120, 1, font, m_tempChars, 0, length, 0, 255, 17);
            // The font table uses 6 bytes per font. Byte 1 is unsigned, but byte 4 is read signed,
            // so it can lower the height. Once the height is non-zero, the caption is never
            // redrawn.
            m_loadingFontHeight = (m_CompiledData[m_CompiledDataFonts + font * 6 + 1] & 0xff)
                    + m_CompiledData[m_CompiledDataFonts + font * 6 + 4];
        }
    }

    public static void drawLoading(Graphics graphics, int progress, int total, boolean centered) {
        int y;
        if (centered) {
            // For example, a 12-pixel font gives (304-20)/2 = 142, centring the caption plus the
            // 8-pixel bar area.
            y = (304 - (m_loadingFontHeight + 8)) / 2;
        } else {
            y = 264;
        }
        // In master state 7, only the blinking prompt is drawn: no clip, image or bar.
        if (Game.m_masterState != 7) {
            graphics.setClip(0, 0, 240, 304);
            graphics.setGrayScale(255);
            if (m_loadingFontHeight > 0) {
                // Anchor 20 is TOP|LEFT, so the strip's top edge sits at y.
                graphics.drawImage(m_loadingImage, 0, y, 20);
            }
            // The outline spans x 58..181, and the fill starts at 60 with at most 120 pixels, so a
            // full bar stays inside it.
            graphics.drawRect(58, y + 2 + m_loadingFontHeight, 123, 5);
            if (progress > 0) {
                if (progress > total) {
                    progress = total;
                }
                // Progress is clamped to total, so the width is 0..120. Total must be positive
                // whenever progress is, and 120*progress must not exceed the int range.
                int barWidth = 120 * progress / total;
                graphics.setColor(150, 150, 150);
                graphics.fillRect(60, y + 4 + m_loadingFontHeight, barWidth, 2);
            }
        } else {
            // Truncating to int still gives the right elapsed time across wraparound, because
            // m_blinkingTimer is an int too.
            int now = (int) System.currentTimeMillis();
            int elapsed = now - Game.m_blinkingTimer;
            // blinking prompt after two seconds
            if (elapsed > 2000 && elapsed % 400 < 200) {
                // The prompt shows for 200 ms out of every 400, for example at elapsed 2001..2199
                // but not 2200..2399.
                int length = GetMenuString(m_tempChars, 0, 70, 0);
                DrawMenuText(120, y, 0, m_tempChars, 0, length, 0, 255, 17);
            }
        }
    }

    private static int ctaoffset = 0;
    private static int deckEditerEditingCard = 0;
    private static int m_deckEditor_MaxCardSelection = 0;
    private static int m_deckEditor_LocalSelection = 0;
    private static int m_deckEditor_LocalSelectionSX = 0;
    private static int m_deckEditor_LocalSelectionMax = 16;
    private static int m_connectionMode;
    private static int oldMenuSelectionBeforeUpdate;
    private static int m_pauseReturnMenu;
    public static int savedGameLevel;
    private static int RSK_back;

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
                            // 46 is '.'. "1.2.3" gives 1, 2, 3. With "1.2", the second indexOf
                            // returns -1 and substring throws, leaving slot 5 set and slots 6..7
                            // unchanged.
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
            // Other failures flag a load error, but the incoming result is still returned
            // unchanged.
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

    private static void onDestroy(int menuSystemID) {
        switch (menuSystemID) {
            case 1:
                {
                    // This does the same work as setupLoadingImage(1, 0), except that it passes
                    // text option 1 to DrawMenuText.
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
                    // The RGB buffer is released and alpha is turned off only after the loading
                    // caption has been drawn.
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

    private static void onMenuInit(int menuSystemID, int menuId) {
        switch (menuSystemID) {
            case 1:
                switch (menuId) {
                    case 7:
                    case 11:
                    case 13:
                        m_Selection = 1;
                        break;
                    case 8:
                        {
                            setSoftKeys(2, 3);
                            // An empty selection is filled automatically before the visible line
                            // count is worked out.
                            if (CalcTotalCardsSelected() == 0) {
                                Game.createDeckAuto();
                            }
                            // Reads a 16-bit little-endian item height. For example, bytes
                            // 0x14,0x00 give 20, and with m_ScrollValues[6]+[8] = 100 the editor
                            // shows 1+100/20 = 6 cards. A zero height would divide by zero.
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
                                // Soft keys are set again after the popup opens.
                                setSoftKeys(2, 3);
                                // The flag is set here and not cleared in this class, so the help
                                // popup opens once.
                                Game.m_triggerOnceOnly_DeckEditorScreen = true;
                            }
                            break;
                        }
                    case 14:
                        // The option slots hold the inverse of the stored flags: sound option 1
                        // gives slot 0 = 0, and vibrate off gives slot 1 = 1.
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
                            m_WorkArray[1] = Game.canSnakePunch() ? 0 : 3;
                            m_WorkArray[2] = Game.m_LevelPlayers[0][18] == 11 ? 0 : 3;
                            // The right soft key is cleared first, and it is given 34 only on the
                            // listed turn and state conditions.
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
                            // Each card has 12 entries in m_CardType, and entry 7 picks the icons.
                            // For example, card 3 reads index 43. Slot 29 is written only for
                            // types 1 and 3; otherwise it keeps its earlier value.
                            int cardTypeOffset = Game.m_CardsInHand[Game.m_cardSelected] * 12;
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
                            // A missing player table falls back to 14, the same value as a
                            // non-zero flag.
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
                            // m_Selection indexes m_Equipment here, so it must be a valid
                            // equipment slot when this menu opens.
                            if (Game.m_Equipment[m_Selection][0] != 0) {
                                m_softKeyText[0] = 27;
                            }
                            break;
                        }
                    case 12:
                    case 13:
                    case 14:
                        {
                            int narrativeInfo = Game.getNarrativeInfo(Game.m_storyNumber, Game.m_storyLine, 0);
                            int narrativeInfo1 = Game.getNarrativeInfo(Game.m_storyNumber, Game.m_storyLine, 1);
                            int narrativeInfo2 = Game.getNarrativeInfo(Game.m_storyNumber, Game.m_storyLine, 3);
                            m_WorkArray[100] = narrativeInfo;
                            m_WorkArray[101] = narrativeInfo1;
                            m_WorkArray[102] = narrativeInfo2;
                            // Slots 103 and 104 start at 1 and are cleared on the first and last
                            // line respectively, so a one-line story clears both.
                            m_WorkArray[103] = 1;
                            m_WorkArray[104] = 1;
                            // last line of the story
                            if (Game.m_storyLine == Game.m_narrativeText[1 + Game.m_storyNumber] - 1) {
                                if (Game.m_gameState == 26) {
                                    m_softKeyText[0] = 37;
                                }
                                // This check runs after the state 26 check, so key 28 wins over
                                // 37.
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

    private static void onMenuExit(int menuSystemID, int menuId) {
        // Input state is cleared on every menu exit, before any menu-specific handling.
        Game.m_joystick = 0;
        Game.m_rawKeyCode = 0;
        Game.m_rawKeyCodeDebounced = 0;
        switch (menuSystemID) {
            case 2:
                switch (menuId) {
                    case 0:
                        // The language is copied from global slot 0 before load() is called, so it
                        // is already in place while load runs.
                        m_selectedLanguage = m_GlobalArray[0];
                        load(menuSystemID, 0, 1);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (menuId) {
                    case 4:
                        {
                            // The highlighted row becomes the selected hand card.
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
}
