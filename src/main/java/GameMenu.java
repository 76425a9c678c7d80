/*
 * Static handlers for a group of menu screens. Each one switches first on a screen number (1, 2 or
 * 3) and then on an item or row number. They work only through shared static arrays in GameCore
 * and GameScreen, such as sceneState, gameVars, gameData, commandIds and message buffer 0. One
 * list view keeps its own cursor, scrollOffset, pageCount and itemCount here: handleAction screen
 * 1 item 8 sets them and builds the text, and handleScroll and handleKeyPress then move or edit
 * rows and rebuild it through buildTotals. The list fields are static, so only one such list can
 * be in progress at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameMenu {

    /**
     * Next free byte in message buffer 0 while buildTotals appends strings. It restarts at 1
     * because byte 0 holds the string count.
     */
    private static int writeIndex = 0;
    /**
     * Rows shown at once, set when the list opens. buildTotals writes this many rows, and
     * handleScroll keeps scrollOffset at or below itemCount minus this value.
     */
    private static int pageCount = 0;
    /**
     * Selected list position counted from 1. Key item 63 edits entry cursor - 1 and treats 0 like
     * 1.
     */
    private static int cursor = 0;
    /**
     * Combined index of the entry in the first visible row: gameData[43] slotItems entries come
     * first, followed by gameData[44] altItems entries.
     */
    private static int scrollOffset = 0;
    /**
     * Combined entry count, recomputed when the list opens. The initial 16 applies only before
     * that setup.
     */
    private static int itemCount = 16;
    /**
     * Holds sceneState[62] as it was before the latest key on items 63 and 64.
     */
    private static int previousValue;
    /**
     * Row that screen 3 item 3 last settled on. The sign of the new row minus this value gives the
     * direction of travel.
     */
    private static int lastRow;
    /**
     * Screen number that soft key 51 on screen 3 reopens. handleAction stores 0 or 3 here.
     */
    private static int state;
    /**
     * Passed to checkCommand right after checkCommand(255) when screen 1 item 7 updates soundFlag.
     */
    public static int pendingSound;
    /**
     * Picked by an entry's first field (entryData[entry * 12]). That field must stay within 0..3,
     * or the lookup throws.
     */
    private static int[] palette = { 20129, 7188790, 7433071, 15677229 };

    /**
     * Only kind 1 does any work: it splits the MIDlet-Version property into three integers. The
     * inner catch swallows parse failures, so the parts already stored stay in place. The outer
     * handlers set menuState[8] to 1 and print the trace. result is returned unchanged for every
     * kind.
     */
    private static int parseVersion(int kind, int result) {
        try {
            switch (kind) {

                case 1:
                    try {
                        // "major.minor.micro" from the JAD/manifest into configVals[5..7]
                        String version = ((MIDlet) GameCore.midlet).getAppProperty("MIDlet-Version");
                        if (version != null) {
                            // Example: "2.10.3" gives dot 1, so configVals[5] = 2. Then nextDot is
                            // 4, so configVals[6] = 10, and configVals[7] = 3. With "2.10" the
                            // second indexOf returns -1 and substring throws after configVals[5]
                            // is written. A null property writes nothing.
                            int dot = version.indexOf('.', 0);
                            GameScreen.configVals[5] = Integer.parseInt(version.substring(0, dot));
                            dot++;
                            int nextDot = version.indexOf('.', dot);
                            GameScreen.configVals[6] = Integer.parseInt(version.substring(dot, nextDot));
                            nextDot++;
                            GameScreen.configVals[7] = Integer.parseInt(version.substring(nextDot, version.length()));
                        }
                    } catch (Exception exception) {
                    }
                    break;
            }
        } catch (Exception exception) {
            // Failures that reach this level raise the menuState[8] flag. The same happens for
            // OutOfMemoryError and other Errors below.
            GameCore.menuState[8] = 1;
            exception.printStackTrace();
        } catch (OutOfMemoryError outofmemoryerror) {
            GameCore.menuState[8] = 1;
            outofmemoryerror.printStackTrace();
        } catch (Error error) {
            GameCore.menuState[8] = 1;
            error.printStackTrace();
        }
        return result;
    }

    /**
     * Fills six slot triples in sceneState[0..17]: an enabled flag, a highlight flag reset to 0,
     * and the palette colour of the entry that slotIndex maps the slot to. Entries are 12 ints
     * wide. showItem later sets one highlight, and handlePointer reads the enabled flags.
     */
    private static void fillSlots() {
        for (int i = 0, j = 0; i < 6; i++) {
            j = GameCore.slotIndex[i] * 12;
            // Slots below gameData[33] are enabled. With gameData[33] = 4, slots 0..3 get 1 and
            // slots 4 and 5 get 0.
            GameScreen.sceneState[i * 3] = i >= GameCore.gameData[33] ? 0 : 1;
            GameScreen.sceneState[i * 3 + 1] = 0;
            GameScreen.sceneState[i * 3 + 2] = palette[GameCore.entryData[j]];
        }

    }

    /**
     * Copies fields of entry j into sceneState[50..58] and, unless k is -1, moves the highlight to
     * slot k. sceneState[202] remembers the highlighted slot, so the old flag is cleared before
     * the new one is set.
     */
    private static void showItem(int j, int k) {
        if (k != -1) {
            GameScreen.sceneState[GameScreen.sceneState[202] * 3 + 1] = 0;
            GameScreen.sceneState[202] = k;
            GameScreen.sceneState[k * 3 + 1] = 1;
        }
        int l = j * 12;
        GameScreen.sceneState[50] = palette[GameCore.entryData[l]];
        GameScreen.sceneState[51] = GameCore.entryData[l + 1];
        GameScreen.sceneState[52] = GameCore.entryData[l + 9];
        GameScreen.sceneState[53] = GameCore.entryData[l + 2];
        GameScreen.sceneState[54] = 50;
        GameScreen.sceneState[55] = GameCore.entryData[l + 10];
        // A field 10 of -1 zeroes both sceneState[54] and [55]. Any other value is kept, with
        // sceneState[54] at 50.
        if (GameScreen.sceneState[55] == -1) {
            GameScreen.sceneState[54] = 0;
            GameScreen.sceneState[55] = 0;
        }
        // For entry kinds (field 7) other than 0 and 2, writes one record in writeString's layout:
        // count 1, then length 3 as low byte and high byte, then three characters.
        // sceneState[56..58] get 12, 255 and 0. Kinds 0 and 2 zero all three cells.
        if ((GameCore.entryData[l + 7]) != 0 && (GameCore.entryData[l + 7]) != 2) {
            GameScreen.messageBuffer()[0][0] = 1;
            GameScreen.messageBuffer()[0][1] = 3;
            GameScreen.messageBuffer()[0][2] = 0;
            // 48 plus field 4 gives that digit's ASCII character, so the field must be 0..9. For
            // example, 2 gives byte 50.
            GameScreen.messageBuffer()[0][3] = (byte) (48 + (GameCore.entryData[l + 4]));
            GameScreen.messageBuffer()[0][4] = 47;
            GameScreen.messageBuffer()[0][5] = 50;
            GameScreen.sceneState[58] = 12;
            GameScreen.sceneState[56] = 255;
            GameScreen.sceneState[57] = 0;
        } else {
            GameScreen.sceneState[58] = 0;
            GameScreen.sceneState[56] = 0;
            GameScreen.sceneState[57] = 0;
        }
    }

    /**
     * Copies entry i's fields 2, 3 and 8, plus flag k, into the four cells starting at j.
     * buildTotals passes j = 2 + row * 4, so row 0 fills cells 2..5 and row 1 fills 6..9. k is 0
     * for slotItems rows and 1 for altItems rows.
     */
    private static void setSlot(int i, int j, int k) {
        int l = i * 12;
        GameScreen.sceneState[j] = GameCore.entryData[l + 2];
        GameScreen.sceneState[j + 1] = GameCore.entryData[l + 3];
        GameScreen.sceneState[j + 2] = GameCore.entryData[l + 8];
        GameScreen.sceneState[j + 3] = k;
    }

    /**
     * Appends one length-prefixed string at index i, adds one to the count in byte 0, and returns
     * the next free index so calls can be chained. The byte count comes from s.length(), so
     * encodeString must return at least one byte per character. j is not read.
     */
    private static int writeString(String s, int i, int j) {
        GameScreen.messageBuffer()[0][0]++;
        byte[] abyte0 = GameCore.encodeString(s);
        int k = s.length();
        // Length is stored low byte first: 3 characters write 3 then 0, and 300 characters write
        // 44 then 1.
        GameScreen.messageBuffer()[0][i++] = (byte) k;
        GameScreen.messageBuffer()[0][i++] = (byte) (k >> 8);
        for (int l = 0; l < k; l++) {
            GameScreen.messageBuffer()[0][i++] = abyte0[l];
        }

        return i;
    }

    /**
     * Sums the count (third triple value) of the first gameData[43] slotItems entries. altItems
     * counts are not included.
     */
    private static int totalCount() {
        int i = 0;
        for (int j = 0; j < GameCore.gameData[43]; j++) {
            // The byte cast makes each count signed in -128..127, so a stored 200 adds -56.
            i += (byte) GameCore.slotItems[j * 3 + 2];
        }
        return i;
    }

    /**
     * Rebuilds message buffer 0: a header string with the two-digit total, then one setSlot block
     * and one 3-character string per visible row starting at scrollOffset. Callers change cursor
     * or scrollOffset first and then call this.
     */
    private static void buildTotals() {
        writeIndex = 1;
        // Resetting the count and writeIndex discards every string from the previous build.
        GameScreen.messageBuffer()[0][0] = 0;
        byte[] abyte0 = { 48, 48, 47, 48, 48 };
        int i = totalCount();
        // Two decimal digits of the total: 17 gives bytes 49 and 55. The digits are correct only
        // for totals 0..99.
        abyte0[0] = (byte) (48 + (i / 10));
        abyte0[1] = (byte) (48 + (i % 10));
        abyte0[3] = 51;
        abyte0[4] = 48;
        writeIndex = writeString("Totals " + new String(abyte0), writeIndex, 0);
        for (int j = 0; j < pageCount; j++) {
            // A row that throws is skipped, and the strings written before it stay in the buffer.
            try {
                // Example: with gameData[43] = 5, scrollOffset = 4 and three rows, row 0 is
                // slotItems entry 4, and rows 1 and 2 are altItems entries 0 and 1. The last of
                // these appears only if gameData[44] is at least 2. Rows past both parts write
                // nothing.
                if (scrollOffset + j < GameCore.gameData[43]) {
                    setSlot(GameCore.slotItems[(scrollOffset + j) * 3], 2 + j * 4, 0);
                    // The first character becomes the count digit (third triple value) and the
                    // last becomes the limit digit (second triple value). The middle character
                    // stays fixed.
                    char[] ac = { 49, 47, 51 };
                    ac[0] = (char) (48 + (byte) GameCore.slotItems[(scrollOffset + j) * 3 + 2]);
                    ac[2] = (char) (48 + (byte) GameCore.slotItems[(scrollOffset + j) * 3 + 1]);
                    writeIndex = writeString(new String(ac), writeIndex, 0);
                } else if (scrollOffset - GameCore.gameData[43] + j < GameCore.gameData[44]) {
                    setSlot(GameCore.altItems[(scrollOffset - GameCore.gameData[43] + j) * 3], 2 + j * 4, 1);
                    char[] ac1 = { 49, 47, 51 };
                    ac1[0] = (char) (48 + (byte) GameCore.altItems[(scrollOffset - GameCore.gameData[43] + j) * 3 + 2]);
                    ac1[2] = (char) (48 + (byte) GameCore.altItems[(scrollOffset - GameCore.gameData[43] + j) * 3 + 1]);
                    writeIndex = writeString(new String(ac1), writeIndex, 0);
                }
            } catch (Exception exception) {
            }
        }

    }

    /**
     * Kind 1 loads the version numbers into configVals[5..7]. j comes back unchanged.
     */
    static int runCommand(int i, int j) {
        return parseVersion(i, j);
    }

    /**
     * Commands 2 and 3 call updateMenu(0, 0) and updateMenu(0, 1). Every other value does nothing.
     */
    static void onCommand(int j) {
        int k = j;
        switch (j) {
            default:
                break;

            case 1: // '\001'
                break;

            case 2: // '\002'
                GameScreen.updateMenu(0, 0);
                break;

            case 3: // '\003'
                GameScreen.updateMenu(0, 1);
                break;
        }
    }

    /**
     * For screen 3, clears the active flag and slot counter that handlePointer steps through, so
     * counting restarts at slot 0.
     */
    static void onEnter(Graphics graphics, int i, int j) {
        int l = i;
        if (l == 3) {
            GameScreen.sceneState[200] = 0;
            GameScreen.sceneState[201] = 0;
        }
    }

    /**
     * On screen 3 items 4, 5, 7 and 11, draws a one-pixel yellow connector from the start point
     * (sceneState[210..211]) to the end point (sceneState[212..213]). Both points are stored by
     * handlePointer. The line goes down part of the way at the start x, across, then down the rest
     * at the end x.
     */
    static void paintCursor(Graphics g, int i, int j) {
        int l = j;
        int i1 = i;
        Graphics g2 = g;
        // Nothing is drawn while gameData[11] is 45.
        if(GameCore.gameData[11]==45){
            return;
        }
        if (i1 == 3) {
            switch (l) {
                case 4: // '\004'
                case 5: // '\005'
                case 7: // '\007'
                case 11: // '\013'
				    // A full 176 by 220 clip keeps an earlier clip from cutting the line.
				    g2.setClip(0, 0, 176, 220);
                    g2.setColor(0xffff00);
                    int k1 = GameScreen.sceneState[210];
                    int l1 = GameScreen.sceneState[211];
                    int i2 = GameScreen.sceneState[212];
                    // Example from (10, 20) to (50, 60): j2 = 40 and k2 = l2 = 20. The first rect
                    // covers x 10, y 20..39; the horizontal rect sits at y 40, x 10..50; the last
                    // covers x 50, y 40..59. An odd height gives the extra pixel to the first
                    // segment.
                    int j2 = GameScreen.sceneState[213] - l1;
                    int k2 = j2 >> 1;
                    int l2 = j2 - k2;
                    g2.fillRect(k1, l1, 1, l2);
                    g2.fillRect(Math.min(i2, k1), l1 + l2, Math.abs(k1 - i2) + 1, 1);
                    g2.fillRect(i2, l1 + l2, 1, k2);
                    break;
            }
        }
    }

    /**
     * For screen 3, tracks slots across calls by phase k and shifts the point ai (x, y) in place.
     * Phase 4 stores the start point, phase 2 begins a slot, and phase 3 ends it and advances
     * sceneState[201]. It returns false only while a slot is active and fillSlots marked that slot
     * disabled.
     */
    static boolean handlePointer(int i, int ai[], int j) {
        int k = j;
        int ai1[] = ai;
        int l = i;
        switch (i) {
            default:
                break;

            case 3: // '\003'
                if (k == 2) {
                    // The highlighted slot (sceneState[202]) gets y offset 2 and also stores the
                    // end point for paintCursor. The other slots get 9.
                    GameScreen.sceneState[200] = 1;
                    GameScreen.sceneState[203] = 0;
                    if (GameScreen.sceneState[201] == GameScreen.sceneState[202]) {
                        GameScreen.sceneState[204] = 2;
                        GameScreen.sceneState[212] = ai1[0];
                        GameScreen.sceneState[213] = ai1[1] + 2;
                    } else {
                        GameScreen.sceneState[204] = 9;
                    }
                } else if (k == 3) {
                    GameScreen.sceneState[200] = 0;
                    GameScreen.sceneState[201]++;
                }
                // This test is separate from phases 2 and 3. It only records the start point and
                // never changes the active flag.
                if (k == 4) {
                    GameScreen.sceneState[210] = ai1[0];
                    GameScreen.sceneState[211] = ai1[1];
                }
                if (GameScreen.sceneState[200] != 0) {
                    // The enabled flag of the current slot is checked before ai is offset.
                    if (GameScreen.sceneState[GameScreen.sceneState[201] * 3] == 0) {
                        return false;
                    }
                    ai1[0] += GameScreen.sceneState[203];
                    ai1[1] += GameScreen.sceneState[204];
                    return true;
                }
                break;
        }
        return true;
    }

    /**
     * Always clears menuState[0..2]. Screen 2 item 0 loads gameVars[0] from configVals[0] before
     * setMode. Screen 3 item 4 stores the selection gameVars[15] into gameData[32].
     */
    static void onMenuEvent(int j, int k) {
        int l = k;
        int i1 = j;
        GameCore.menuState[0] = 0;
        GameCore.menuState[1] = 0;
        GameCore.menuState[2] = 0;
        switch (i1) {
            default:
                break;

            case 2: // '\002'
                switch (l) {
                    default:
                        break;

                    case 0: // '\0'
                        GameScreen.gameVars[0] = GameScreen.configVals[0];
                        GameScreen.setMode(i1, 0, 1);
                        break;
                }
                break;

            case 1: // '\001'
                break;

            case 3: // '\003'
                switch (l) {
                    default:
                        break;

                    case 4: // '\004'
                        GameCore.gameData[32] = GameScreen.gameVars[15];
                        break;
                }
                break;
        }
    }

    /**
     * Fills sceneState cells, commandIds and, for the list view, the static scrolling fields for a
     * screen 1 or screen 3 item. Screen 2 and unknown screens do nothing.
     */
    static void handleAction(int j, int k) {
        int l = k;
        int i1 = j;
        switch (j) {
            case 2: // '\002'
            default:
                break;

            case 1: // '\001'
                switch (l) {
                    case 7: // '\007'
                    case 11: // '\013'
                    case 13: // '\r'
                        GameScreen.gameVars[15] = 1;
                        break;

                    case 8: // '\b'
                        // Opens the list view. resetGame runs when no counts are set. Then the
                        // page is sized and the first text is built with cursor and offset at 0.
                        GameScreen.setMode(2, 3);
                        if (totalCount() == 0) {
                            GameCore.resetGame();
                        }
                        // Unsigned 16-bit value read little-endian from dataBytes: bytes 30 and 0
                        // give 30, and bytes 0 and 1 give 256. It must not be 0, because it is the
                        // divisor below.
                        int i = (GameScreen.dataBytes()[GameScreen.tileArrays()[9] + 2] & 0xff) | ((GameScreen.dataBytes()[GameScreen.tileArrays()[9] + 2 + 1] & 0xff) << 8);
                        // Integer division: a sum of 100 with i = 30 gives 1 + 3 = 4 rows.
                        pageCount = 1 + (GameScreen.tileArrays()[6] + GameScreen.tileArrays()[8]) / i;
                        itemCount = GameCore.gameData[43] + GameCore.gameData[44];
                        cursor = 0;
                        scrollOffset = 0;
                        buildTotals();
                        // flags[10] lets this sound and the sceneState[98..99] message run only
                        // while the flag is false. It is set right after.
                        if (!GameCore.flags[10]) {
                            GameScreen.playSound(9);
                            GameScreen.sceneState[98] = 52;
                            GameScreen.sceneState[99] = 0;
                            GameCore.flags[10] = true;
                        }
                        break;

                    case 14: // '\016'
                        // Mirrors settings in inverted form: sceneState[0] is 0 when gameVars[1]
                        // is 1, and sceneState[1] is 1 when soundFlag is 0. handleKeyPress items
                        // 6, 7 and 8 read these cells back with the same inversion.
                        GameScreen.sceneState[2] = GameScreen.gameVars[0];
                        if (GameScreen.gameVars[1] == 1) {
                            GameScreen.sceneState[0] = 0;
                        } else {
                            GameScreen.sceneState[0] = 1;
                        }
                        if (GameCore.soundFlag == 0) {
                            GameScreen.sceneState[1] = 1;
                        } else {
                            GameScreen.sceneState[1] = 0;
                        }
                        break;
                }
                break;

            case 3: // '\003'
                int j1 = 0;
                int k1 = 0;
                switch (l) {
                    default:
                        break;

                    case 18: // '\022'
                        GameScreen.gameVars[15] = 1;
                        break;

                    case 0: // '\0'
                        // Remembered for soft key 51 on screen 3.
                        state = 0;
                        break;

                    case 1: // '\001'
                        if (GameScreen.gameVars[1] == 1) {
                            GameScreen.sceneState[0] = 0;
                        } else {
                            GameScreen.sceneState[0] = 1;
                        }
                        if (GameCore.soundFlag == 0) {
                            GameScreen.sceneState[1] = 1;
                        } else {
                            GameScreen.sceneState[1] = 0;
                        }
                        break;

                    case 3: // '\003'
                        // A row value of 3 makes handleScroll skip that row. Row 1 is skipped
                        // unless the game is paused; row 2 is skipped unless roomData[0][18] is
                        // 11. lastRow = 0 makes the first move count as forward.
                        state = 3;
                        lastRow = 0;
                        GameScreen.sceneState[1] = !GameCore.isPaused() ? 3 : 0;
                        GameScreen.sceneState[2] = GameCore.roomData[0][18] == 11 ? 0 : 3;
                        // commandIds[1] is cleared first. It becomes 34 when gameData[26] is 0 and
                        // gameData[27] is at most 1, or when gameData[11] is 27.
                        GameScreen.commandIds[1] = 0;
                        if (GameCore.gameData[26] == 0 && GameCore.gameData[27] + 1 <= 2) {
                            GameScreen.commandIds[1] = 34;
                            GameScreen.commandIds[1] = 34;
                        }
                        if (GameCore.gameData[11] == 27) {
                            GameScreen.commandIds[1] = 34;
                        }
                        break;

                    case 4: // '\004'
                        fillSlots();
                        // Shows the selected slot's entry while putting the highlight on slot 0.
                        showItem(GameCore.slotIndex[GameCore.gameData[32]], 0);
                        if (GameCore.gameData[11] == 24) {
                            GameScreen.commandIds[0] = 23;
                        }
                        break;

                    case 7: // '\007'
                    case 6: // '\006'
                    case 5: // '\005'
                        // Sets sceneState[36] only when gameData[11] is 48, and leaves it
                        // unchanged otherwise.
                        if (GameCore.gameData[11] == 48) {
                            GameScreen.sceneState[36] = 1;
                        }
                        fillSlots();
                        showItem(GameCore.slotIndex[GameCore.gameData[32]], GameCore.gameData[32]);
                        // The entry kind picks the values: 0 gives sceneState[28] = 11; 1 gives 11
                        // and sceneState[29] = 12; 2 gives 10; 3 gives 10 and 12; 4 gives 12.
                        // Other kinds, and cell 29 for kinds 0, 2 and 4, keep their earlier
                        // values.
                        switch (GameCore.entryData[(GameCore.slotIndex[GameCore.gameData[32]]) * 12 + 7]) {
                            case 0: // '\0'
                                GameScreen.sceneState[28] = 11;
                                break;

                            case 1: // '\001'
                                GameScreen.sceneState[28] = 11;
                                GameScreen.sceneState[29] = 12;
                                break;

                            case 2: // '\002'
                                GameScreen.sceneState[28] = 10;
                                break;

                            case 3: // '\003'
                                GameScreen.sceneState[28] = 10;
                                GameScreen.sceneState[29] = 12;
                                break;

                            case 4: // '\004'
                                GameScreen.sceneState[28] = 12;
                                break;
                        }
                        break;

                    case 8: // '\b'
                    case 9: // '\t'
                        // A null roomData takes the else branch, giving 14 without reading the
                        // array.
                        if (GameCore.roomData != null && GameCore.roomData[0][25] == 0) {
                            GameScreen.sceneState[30] = 15;
                        } else {
                            GameScreen.sceneState[30] = 14;
                        }
                        GameScreen.sceneState[31] = 19;
                        break;

                    case 11: // '\013'
                        fillSlots();
                        // Shows entry gameData[40] rather than the slot's own entry. commandIds[0]
                        // becomes 27 instead of 11 when the guardStates row for gameVars[15] is
                        // non-zero; handleScroll makes the same choice per row.
                        showItem(GameCore.gameData[40], GameCore.gameData[32]);
                        GameScreen.sceneState[32] = GameCore.guardStates[0][0];
                        GameScreen.sceneState[33] = GameCore.guardStates[1][0];
                        GameScreen.commandIds[0] = 11;
                        if (GameCore.guardStates[GameScreen.gameVars[15]][0] != 0) {
                            GameScreen.commandIds[0] = 27;
                        }
                        break;

                    case 12: // '\f'
                    case 13: // '\r'
                    case 14: // '\016'
                        // Looks up fields 0, 1 and 3 for position gameData[48] of group
                        // gameData[47].
                        j1 = GameCore.lookupValue(GameCore.gameData[47], GameCore.gameData[48], 0);
                        k1 = GameCore.lookupValue(GameCore.gameData[47], GameCore.gameData[48], 1);
                        int j2 = GameCore.lookupValue(GameCore.gameData[47], GameCore.gameData[48], 3);
                        GameScreen.sceneState[100] = j1;
                        GameScreen.sceneState[101] = k1;
                        GameScreen.sceneState[102] = j2;
                        GameScreen.sceneState[103] = 1;
                        GameScreen.sceneState[104] = 1;
                        // levelSizes[1 + group] bounds the position. With size 5, position 4
                        // clears sceneState[104] and position 0 clears [103]; a size of 1 clears
                        // both. At the last position 28 overrides 37 when both conditions hold.
                        if (GameCore.gameData[48] == GameCore.levelSizes[1 + GameCore.gameData[47]] - 1) {
                            if (GameCore.gameData[11] == 26) {
                                GameScreen.commandIds[0] = 37;
                            }
                            if (GameCore.gameData[47] == 33 || GameCore.gameData[47] == 34 || GameCore.inSpecial) {
                                GameScreen.commandIds[0] = 28;
                            }
                            GameScreen.sceneState[104] = 0;
                        }
                        if (GameCore.gameData[48] <= 0) {
                            GameScreen.sceneState[103] = 0;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Applies key bits k1 (third argument) to screen j and item i1 (fourth argument), then returns
     * the bits, possibly with some cleared. Bits are tested as masks, so one call can pass several
     * tests. Screen 3 items return right after their work.
     */
    static int handleKeyPress(int j, int k, int l, int i1) {
        int j1 = i1;
        int k1 = l;
        int l1 = k;
        switch (j) {
            default:
                break;

            case 1: // '\001'
                switch (j1) {
                    default:
                        break;

                    case 3:
                        if ((k1 & 0x50) != 0) {
                            GameCore.openMenu(6);
                        }
                        break;

                    case 4:
                        if ((k1 & 0x50) != 0) {
                            // Uses 10 plus sceneState[0]. Soft key 1 on screen 1 uses a plain 10
                            // with the same menuMode 2.
                            GameCore.gameData[46] = 10 + GameScreen.sceneState[0];
                            GameCore.menuMode = 2;
                            GameCore.pushState(6);
                        }
                        if ((k1 & 0x20) != 0) {
                            GameScreen.openScreen(2, false);
                        }
                        break;

                    case 6:
                        // Runs on every call for this item, whatever the bits. It is the reverse
                        // of handleAction screen 1 item 14.
                        GameScreen.gameVars[0] = GameScreen.sceneState[2];
                        if ((k1 & 0x20) != 0) {
                            // gameVars[21] is cleared before refreshScreen and the setMode calls.
                            // The header is redrawn only if it is still 0 afterwards, and then the
                            // sum below replaces the 0.
                            GameScreen.gameVars[21] = 0;
                            GameScreen.refreshScreen();
                            GameScreen.setMode(GameScreen.gameVars[3], 0, 0);
                            GameScreen.setMode(GameScreen.gameVars[3], 1, 0);
                            if (GameScreen.gameVars[21] == 0) {
                                // redraw the 20 pixel header strip
                                GameScreen.headerGraphics = GameScreen.createHeaderGraphics();
                                GameScreen.headerGraphics.setClip(0, 0, 176, 20);
                                GameScreen.headerGraphics.setColor(0);
                                GameScreen.headerGraphics.fillRect(0, 0, 176, 20);
                                int width = GameScreen.textWidth(GameScreen.headerText, 0, 0, 0);
                                GameScreen.drawText(88, 1, 1, GameScreen.headerText, 0, width, 1, 17);
                                // Unsigned byte at gameVars[8] + 7 plus the signed byte at
                                // gameVars[8] + 10.
                                GameScreen.gameVars[21] = (GameScreen.dataBytes()[GameScreen.gameVars[8] + 6 + 1] & 0xff) + GameScreen.dataBytes()[GameScreen.gameVars[8] + 6 + 4];
                            }
                        }
                        break;

                    case 7:
                        if ((k1 & 0x20) != 0) {
                            GameScreen.openScreen(0, false);
                        }
                        // sceneState[1] of 0 sets soundFlag to 1 and calls setTimer(400); any
                        // other value sets soundFlag to 0. checkCommand(255) then runs before
                        // checkCommand(pendingSound).
                        if ((k1 & 3) != 0) {
                            if (GameScreen.sceneState[1] == 0) {
                                GameCore.soundFlag = 1;
                                GameCore.setTimer(400);
                            } else {
                                GameCore.soundFlag = 0;
                            }
                            GameCore.checkCommand(255);
                            GameCore.checkCommand(pendingSound);
                        }
                        break;

                    case 8:
                        if ((k1 & 0x20) != 0) {
                            GameScreen.openScreen(0, false);
                        }
                        if ((k1 & 0x13) != 0) {
                            // setMusic gets true when sceneState[0] is 0. sceneState[0] of 1
                            // stores gameVars[1] = 0 and restarts; otherwise it stores 1 and shows
                            // panel 0.
                            GameCore.setMusic(GameScreen.sceneState[0] == 0);
                            if (GameScreen.sceneState[0] == 1) {
                                GameScreen.gameVars[1] = 0;
                                GameCore.restart();
                            } else {
                                GameScreen.gameVars[1] = 1;
                                GameCore.showPanel(0, false);
                            }
                        }
                        break;

                    case 63:
                        // Any up or down bit then sets sceneState[62] to 1. Item 64 resets the
                        // list only while sceneState[62] is still 0.
                        previousValue = GameScreen.sceneState[62];
                        if ((k1 & 3) != 0) {
                            GameScreen.sceneState[62] = 1;
                            // Edits entry cursor - 1 of the combined list; cursor 0 edits entry 0.
                            // Bit 1 lowers the count and bit 2 raises it. When both are set,
                            // lowering runs first, so 0 ends at 1.
                            int index = cursor - 1;
                            if (index < 0) {
                                index = 0;
                            }
                            if ((k1 & 1) != 0) {
                                if (index < GameCore.gameData[43]) {
                                    GameCore.slotItems[index * 3 + 2]--;
                                    if (GameCore.slotItems[index * 3 + 2] < 0) {
                                        GameCore.slotItems[index * 3 + 2] = 0;
                                    }
                                } else {
                                    // Indices at or past gameData[43] address altItems after
                                    // subtracting gameData[43]. Counts never go below 0.
                                    index -= GameCore.gameData[43];
                                    GameCore.altItems[index * 3 + 2]--;
                                    if (GameCore.altItems[index * 3 + 2] < 0) {
                                        GameCore.altItems[index * 3 + 2] = 0;
                                    }
                                }
                            }
                            // Raising clamps at the limit (second triple value). A count of 3 with
                            // limit 3 stays at 3.
                            if ((k1 & 2) != 0) {
                                if (index < GameCore.gameData[43]) {
                                    GameCore.slotItems[index * 3 + 2]++;
                                    if (GameCore.slotItems[index * 3 + 2] > GameCore.slotItems[index * 3 + 1]) {
                                        GameCore.slotItems[index * 3 + 2] = GameCore.slotItems[index * 3 + 1];
                                    }
                                } else {
                                    int altIndex = index - GameCore.gameData[43];
                                    GameCore.altItems[altIndex * 3 + 2]++;
                                    if (GameCore.altItems[altIndex * 3 + 2] > GameCore.altItems[altIndex * 3 + 1]) {
                                        GameCore.altItems[altIndex * 3 + 2] = GameCore.altItems[altIndex * 3 + 1];
                                    }
                                }
                            }
                            buildTotals();
                            // Clearing 0x01 and 0x20 hides them from the return value and from the
                            // total check below, so bits 0x21 alone skip that check.
                            k1 &= ~0x21;
                        }
                        // A total above or below 30 plays sound 9 and sets sceneState[98] = 51,
                        // with sceneState[99] set to 0 for above and 1 for below. Exactly 30 opens
                        // screen 13. Example: a total of 28 sets sceneState[99] to 1.
                        if ((k1 & 0x60) != 0) {
                            int total = totalCount();
                            if (total > 30) {
                                GameScreen.playSound(9);
                                GameScreen.sceneState[98] = 51;
                                GameScreen.sceneState[99] = 0;
                            } else if (total < 30) {
                                GameScreen.playSound(9);
                                GameScreen.sceneState[98] = 51;
                                GameScreen.sceneState[99] = 1;
                            } else {
                                GameScreen.openScreen(13, false);
                            }
                        }
                        break;

                    case 64:
                        // && reads sceneState[62] into previousValue only when bit 0x10 is
                        // present.
                        if ((k1 & 0x10) != 0 && (previousValue = GameScreen.sceneState[62]) == 0) {
                            GameCore.resetGame();
                            buildTotals();
                        }
                        if ((k1 & 0x60) != 0) {
                            int total = totalCount();
                            if (total > 30) {
                                GameScreen.playSound(9);
                                GameScreen.sceneState[98] = 51;
                                GameScreen.sceneState[99] = 0;
                            } else if (total < 30) {
                                GameScreen.playSound(9);
                                GameScreen.sceneState[98] = 51;
                                GameScreen.sceneState[99] = 1;
                            } else {
                                GameScreen.openScreen(13, false);
                            }
                        }
                        break;
                }
                break;

            case 3: // '\003'
                switch (j1) {
                    default:
                        break;

                    case 8: // '\b'
                        // Also resets menuState[7], dirty and menuState[12]. When gameData[46] is
                        // 0..9 and menuMode is 0, a checkCommand(1) result of 0 sets gameData[0]
                        // to 1 and calls checkCommand(255).
                        if ((k1 & 0x50) != 0) {
                            GameCore.pushState(4);
                            GameCore.showPanel(0, false);
                            GameCore.menuState[7] = 0;
                            GameCore.dirty = false;
                            GameCore.menuState[12] = -1;
                            if (GameCore.gameData[46] >= 0 && GameCore.gameData[46] <= 9 && GameCore.menuMode == 0) {
                                pendingSound = 1;
                                if (GameCore.checkCommand(1) == 0) {
                                    GameCore.gameData[0] = 1;
                                    GameCore.checkCommand(255);
                                }
                            }
                        }
                        return k1;

                    case 45: // '-'
                        if ((k1 & 0x50) != 0) {
                            GameCore.changeLevel(51);
                            // Written after changeLevel(51), so that call still sees the old
                            // value. Item 38 later uses gameData[12] for groups 33 and 34.
                            GameCore.gameData[12] = 26;
                        }
                        return k1;

                    case 44: // ','
                        if ((k1 & 0x40) != 0) {
                            GameCore.changeLevel(1);
                        }
                        return k1;

                    case 42: // '*'
                        if ((k1 & 0x50) != 0) {
                            GameCore.pushState(6);
                            GameCore.dirty = false;
                            GameCore.menuState[12] = -1;
                        }
                        return k1;

                    case 39: // '\''
                        if ((k1 & 0x50) != 0) {
                            if (GameCore.gameData[11] == 27) {
                                GameCore.gameData[11] = 1;
                            }
                            GameCore.pushState(8);
                            GameCore.dirty = false;
                            GameCore.menuState[12] = -1;
                        }
                        return k1;

                    case 33: // '!'
                        if ((k1 & 0x50) != 0) {
                            // Confirms the slot in gameVars[15]. While gameData[11] is 24 this
                            // goes to level 28. Otherwise kinds 0, 2 and 4 open screen 7, kinds 1
                            // and 3 open screen 5, and other kinds open nothing.
                            GameCore.gameData[32] = GameScreen.gameVars[15];
                            int kind = GameCore.entryData[(GameCore.slotIndex[GameScreen.gameVars[15]]) * 12 + 7];
                            if (GameCore.gameData[11] == 24) {
                                GameCore.changeLevel(28);
                            } else {
                                switch (kind) {
                                    case 0: // '\0'
                                    case 2: // '\002'
                                    case 4: // '\004'
                                        GameScreen.openScreen(7, false);
                                        break;

                                    case 1: // '\001'
                                    case 3: // '\003'
                                        GameScreen.openScreen(5, false);
                                        break;
                                }
                            }
                        }
                        // Runs independently of the branch above: with gameData[11] at 24, bits
                        // 0x60 call changeLevel(28) and then changeLevel(1).
                        if ((k1 & 0x20) != 0 && GameCore.gameData[11] == 24) {
                            GameCore.changeLevel(1);
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                        }
                        return k1;

                    case 53: // '5'
                        if ((k1 & 0x50) != 0) {
                            GameScreen.openScreen(18, false);
                        }
                        return k1;

                    case 43: // '+'
                        // || decrements gameData[45] only on calls without bits. Example: starting
                        // at 3, the third call without bits opens screen 5.
                        boolean flag = k1 != 0 || --GameCore.gameData[45] <= 0;
                        if (flag) {
                            GameScreen.openScreen(5, false);
                        }
                        return k1;

                    case 47: // '/'
                        // Same soundFlag update as screen 1 item 7, but without the checkCommand
                        // calls.
                        if ((k1 & 0x53) != 0) {
                            if (GameScreen.sceneState[1] == 0) {
                                GameCore.soundFlag = 1;
                                GameCore.setTimer(400);
                            } else {
                                GameCore.soundFlag = 0;
                            }
                        }
                        return k1;

                    case 46: // '.'
                        // Same as screen 1 item 8, except the non-restart branch plays effect 5
                        // instead of showing panel 0.
                        if ((k1 & 0x43) != 0) {
                            GameCore.setMusic(GameScreen.sceneState[0] == 0);
                            if (GameScreen.sceneState[0] == 1) {
                                GameScreen.gameVars[1] = 0;
                                GameCore.restart();
                            } else {
                                GameScreen.gameVars[1] = 1;
                                GameCore.playSfx(5, false);
                            }
                        }
                        return k1;

                    case 48: // '0'
                        if ((k1 & 0x20) != 0) {
                            if (GameScreen.hasState) {
                                GameScreen.clearState();
                            }
                            GameCore.pushState(8);
                            GameCore.dirty = false;
                            GameCore.menuState[12] = -1;
                        }
                        return k1;

                    case 34: // '"'
                    case 35: // '#'
                        if ((k1 & 0x50) != 0) {
                            // Records the slot's entry in gameData[40] and acts on its kind. Item
                            // 34 sends kind 1 to level 25 and kind 3 to the detailed branch. Item
                            // 35 sends both kinds to level 2 with soundIds[6]. Kind 2 does nothing
                            // here.
                            GameCore.gameData[40] = GameCore.slotIndex[GameCore.gameData[32]];
                            switch (GameCore.entryData[(GameCore.gameData[40]) * 12 + 7]) {
                                case 0: // '\0'
                                    GameCore.changeLevel(25);
                                    break;

                                case 1: // '\001'
                                    if (j1 == 34) {
                                        GameCore.changeLevel(25);
                                    } else {
                                        GameCore.changeLevel(2);
                                        GameCore.playSfx(GameCore.soundIds[6], false);
                                    }
                                    break;

                                case 4: // '\004'
                                    GameCore.changeLevel(2);
                                    GameCore.playSfx(GameCore.soundIds[6], false);
                                    break;

                                case 3: // '\003'
                                    if (j1 == 34) {
                                        int j2 = (GameCore.entryData[(GameCore.gameData[40]) * 12 + 6]);
                                        int l2 = (GameCore.entryData[(GameCore.gameData[40]) * 12 + 3]);
                                        int j3 = (GameCore.entryData[(GameCore.gameData[40]) * 12 + 5]);
                                        int l3 = (GameCore.entryData[(GameCore.gameData[40]) * 12 + 11]);
                                        // Branches on field 3, then on field 6 (j2) or field 5
                                        // (j3). Field 11 (l3) is used only for field-6 values
                                        // 2..5.
                                        switch (l2) {
                                            case 0: // '\0'
                                                switch (j2) {
                                                    case 2: // '\002'
                                                    case 3: // '\003'
                                                    case 4: // '\004'
                                                    case 5: // '\005'
                                                        // gameData[17] is set after changeLevel(13), from
                                                        // field 9. Entries 21 and 32 use 10 instead.
                                                        GameCore.roomData[0][30] = j2;
                                                        GameCore.roomData[0][27] = l3;
                                                        GameCore.changeLevel(13);
                                                        GameCore.gameData[17] = (GameCore.entryData[(GameCore.gameData[40]) * 12 + 9]);
                                                        if (GameCore.gameData[40] == 21 || GameCore.gameData[40] == 32) {
                                                            GameCore.gameData[17] = 10;
                                                        }
                                                        break;

                                                    case 6: // '\006'
                                                        GameCore.changeLevel(31);
                                                        GameCore.gameData[17] = 1;
                                                        if (GameCore.gameData[40] == 4) {
                                                            GameCore.gameData[17] = 9;
                                                        }
                                                        break;

                                                    case 7: // '\007'
                                                        GameCore.changeLevel(14);
                                                        break;
                                                }
                                                break;

                                            case 1: // '\001'
                                                // Field 3 of 1 or 2 with field 5 of 3 adds field 6
                                                // to roomData[0][7], capped at 350. Example: 340
                                                // plus 25 gives 365, stored as 350.
                                                if (j3 == 3) {
                                                    GameCore.roomData[0][7] += j2;
                                                    if (GameCore.roomData[0][7] > 350) {
                                                        GameCore.roomData[0][7] = 350;
                                                    }
                                                    GameCore.changeLevel(28);
                                                }
                                                if (j3 == 4) {
                                                    // Field 5 of 4 leads to a level only for entry 26.
                                                    switch (GameCore.gameData[40]) {
                                                        case 26: // '\032'
                                                            GameCore.changeLevel(48);
                                                            break;
                                                    }
                                                }
                                                break;

                                            case 2: // '\002'
                                                if (j3 == 3) {
                                                    GameCore.roomData[0][7] += j2;
                                                    if (GameCore.roomData[0][7] > 350) {
                                                        GameCore.roomData[0][7] = 350;
                                                    }
                                                    GameCore.changeLevel(28);
                                                }
                                                break;
                                        }
                                    } else {
                                        GameCore.changeLevel(2);
                                        GameCore.playSfx(GameCore.soundIds[6], false);
                                    }
                                    break;
                            }
                        }
                        // Runs even when a confirm bit ran above, returning to screen 4 with
                        // gameVars[15] restored.
                        if ((k1 & 0x20) != 0) {
                            GameScreen.openScreen(4, false);
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                        }
                        return k1;

                    case 49: // '1'
                        if ((k1 & 0x70) != 0) {
                            GameScreen.openScreen(4, false);
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                        }
                        return k1;

                    case 50: // '2'
                        if ((k1 & 0x50) != 0) {
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                            GameCore.changeLevel(28);
                        }
                        if ((k1 & 0x20) != 0) {
                            GameScreen.openScreen(4, false);
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                        }
                        return k1;

                    case 36: // '$'
                    case 37: // '%'
                        // Items 36 and 37 use guardStates rows 0 and 1 through k3. The preview in
                        // sceneState[34..35] instead uses the row for gameVars[15]: 0 and 0 when
                        // column 0 is 0, otherwise 17 and field 2 of the entry in column 1.
                        if (GameCore.guardStates[GameScreen.gameVars[15]][0] == 0) {
                            GameScreen.sceneState[34] = 0;
                            GameScreen.sceneState[35] = 0;
                        } else {
                            GameScreen.sceneState[34] = 17;
                            GameScreen.sceneState[35] = (GameCore.entryData[(GameCore.guardStates[GameScreen.gameVars[15]][1]) * 12 + 2]);
                        }
                        // While gameData[11] is 45, lastLevel replaces gameData[40] here and in
                        // the store path.
                        if (GameCore.gameData[11] == 45) {
                            showItem(GameCore.lastLevel, GameCore.gameData[32]);
                        }
                        int k3 = j1 - 36;
                        if ((k1 & 0x50) != 0) {
                            int i4 = GameCore.gameData[11] != 45 ? GameCore.gameData[40] : GameCore.lastLevel;
                            // A row holding entry 10, 27 or 37 is left unchanged and the method
                            // returns before any level change.
                            if (GameCore.guardStates[k3][1] == 10 || GameCore.guardStates[k3][1] == 27 || GameCore.guardStates[k3][1] == 37) {
                                return k1;
                            }
                            int l4 = (GameCore.entryData[i4 * 12 + 5]);
                            GameCore.guardStates[k3][0] = l4;
                            GameCore.guardStates[k3][1] = i4;
                            GameCore.changeLevel(28);
                        }
                        // Skipped while gameData[11] is 45. Otherwise screen 7 or 5 reopens by the
                        // slot's kind, as in item 33.
                        if ((k1 & 0x20) != 0 && GameCore.gameData[11] != 45) {
                            GameCore.changeLevel(1);
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                            switch (GameCore.entryData[(GameCore.slotIndex[GameScreen.gameVars[15]]) * 12 + 7]) {
                                default:
                                    break;

                                case 0: // '\0'
                                case 2: // '\002'
                                case 4: // '\004'
                                    GameScreen.openScreen(7, false);
                                    break;

                                case 1: // '\001'
                                case 3: // '\003'
                                    GameScreen.openScreen(5, false);
                                    break;
                            }
                        }
                        return k1;

                    case 38: // '&'
                        // commandIds[0] and sceneState[103..104] are worked out from the position
                        // on entry, before any step below. The rules are the same as in
                        // handleAction items 12 to 14.
                        GameScreen.commandIds[0] = 36;
                        GameScreen.sceneState[103] = 1;
                        GameScreen.sceneState[104] = 1;
                        int l3 = 0;
                        if (GameCore.gameData[48] == GameCore.levelSizes[1 + GameCore.gameData[47]] - 1) {
                            if (GameCore.gameData[11] == 26) {
                                GameScreen.commandIds[0] = 37;
                            }
                            if (GameCore.gameData[47] == 33 || GameCore.gameData[47] == 34 || GameCore.inSpecial) {
                                GameScreen.commandIds[0] = 28;
                            }
                            GameScreen.sceneState[104] = 0;
                        }
                        if (GameCore.gameData[48] <= 0) {
                            GameScreen.sceneState[103] = 0;
                        }
                        // A forward step reloads gameData[11]. Stepping past the end undoes the
                        // step; with bit 0x10, l3 then requests leaving. Example: size 3 at
                        // position 2 with bit 0x10 gives 3, clamped back to 2, and l3 = 1.
                        if ((k1 & 0x12) != 0) {
                            GameCore.gameData[48]++;
                            if (GameCore.gameData[48] >= GameCore.levelSizes[1 + GameCore.gameData[47]]) {
                                GameCore.gameData[48] = GameCore.levelSizes[1 + GameCore.gameData[47]] - 1;
                                if ((k1 & 0x10) != 0) {
                                    l3 = 1;
                                }
                            } else {
                                GameCore.changeLevel(GameCore.gameData[11]);
                            }
                        } else if ((k1 & 1) != 0) {
                            GameCore.gameData[48]--;
                            if (GameCore.gameData[48] < 0) {
                                GameCore.gameData[48] = 0;
                            }
                            GameCore.changeLevel(GameCore.gameData[11]);
                        }
                        // && binds tighter than ||: leave on 0x40 without 0x10, or when l3 is set.
                        // A gameData[11] value not listed gives next = 0 and no change.
                        if ((k1 & 0x40) != 0 && (k1 & 0x10) == 0 || l3 != 0) {
                            int next = 0;
                            switch (GameCore.gameData[11]) {
                                case 36: // '$'
                                    next = 29;
                                    break;

                                case 43: // '+'
                                    next = 1;
                                    GameScreen.clearState();
                                    break;

                                case 46: // '.'
                                    next = 16;
                                    GameScreen.clearState();
                                    break;

                                case 42: // '*'
                                    next = 29;
                                    break;

                                case 50: // '2'
                                    next = 41;
                                    GameScreen.clearState();
                                    break;

                                case 26: // '\032'
                                    next = 44;
                                    break;

                                case 37: // '%'
                                    if (GameCore.gameData[47] == 2) {
                                        next = 1;
                                        // Flags 21 and 22 together, or flag 24, lead to level 22
                                        // and clear all three flags and gameData[27].
                                        if ((GameCore.flags[21] && GameCore.flags[22]) || GameCore.flags[24]) {
                                            GameCore.flags[24] = false;
                                            next = 22;
                                            GameCore.flags[21] = false;
                                            GameCore.flags[22] = false;
                                            GameCore.gameData[27] = 0;
                                        }
                                        break;
                                    }
                                    if (GameCore.gameData[47] == 16 || GameCore.inSpecial) {
                                        next = 28;
                                        break;
                                    }
                                    if (GameCore.gameData[47] == 13) {
                                        next = 28;
                                        break;
                                    }
                                    // Returns to the level in gameData[12]; a value of 0 means no
                                    // change.
                                    if (GameCore.gameData[47] == 33 || GameCore.gameData[47] == 34) {
                                        next = GameCore.gameData[12];
                                        GameScreen.commandIds[0] = 28;
                                        break;
                                    }
                                    next = 3;
                                    break;
                            }
                            if (next != 0) {
                                GameCore.changeLevel(next);
                            }
                        } else if ((k1 & 0x20) != 0) {
                            GameCore.pushState(9);
                        }
                        return k1;
                }
        }
        return k1;
    }

    /**
     * Soft-key actions for screens 1 to 3. Screen 1 items mostly set gameData[46], menuMode and
     * flags[18] before pushing state 6, or they open a screen. Screen 2 item 0 restores music from
     * configVals[1]. Screen 3 items mostly change level directly.
     */
    static void handleSoftKey(int j, int k) {
        int l = k;
        int i1 = j;
        switch (j) {
            default:
                break;

            case 1: // '\001'
                switch (l) {
                    default:
                        break;

                    case 6: // '\006'
                        // Pushes state 6 like item 5, but with pendingSound = 1, rollRange(1), and
                        // flags[18] cleared instead of set.
                        pendingSound = 1;
                        GameCore.rollRange(1);
                        GameCore.flags[18] = false;
                        GameCore.pushState(6);
                        break;

                    case 11: // '\013'
                        GameScreen.openScreen(8, false);
                        break;

                    case 9: // '\t'
                        GameScreen.clearState();
                        // setMode(2, 3) runs only when gameVars[3] is not 3 and gameVars[20] is 7
                        // or 8.
                        if (GameScreen.gameVars[3] != 3 && (GameScreen.gameVars[20] == 7 || GameScreen.gameVars[20] == 8)) {
                            GameScreen.setMode(2, 3);
                        }
                        break;

                    case 10: // '\n'
                        GameScreen.openScreen(2, false);
                        break;

                    case 7: // '\007'
                        // gameData[46] gets a value in 0..j2 - 1, where j2 = rollRange(127)
                        // clamped at 0, and a j2 of 0 gives 0. Java's % keeps the dividend's sign,
                        // so with j2 = 10 a nextRandom() of -23 gives -3, flipped to 3.
                        if (GameCore.gameData[0] > 0) {
                            int j2 = 127;
                            j2 = GameCore.rollRange(j2);
                            GameCore.flags[18] = false;
                            GameCore.menuMode = 1;
                            int k1 = 0;
                            if (j2 < k1) {
                                j2 = k1;
                            }
                            if (j2 > k1) {
                                GameCore.gameData[46] = GameCore.nextRandom() % j2;
                                if (GameCore.gameData[46] < 0) {
                                    GameCore.gameData[46] = -GameCore.gameData[46];
                                }
                            } else {
                                GameCore.gameData[46] = j2;
                            }
                            if (GameCore.gameData[46] < 1) {
                                GameCore.gameData[46] = 0;
                            }
                            GameCore.pushState(6);
                        } else {
                            GameCore.menuMode = 1;
                            GameCore.gameData[46] = 0;
                            GameCore.pushState(6);
                        }
                        break;

                    case 5: // '\005'
                        GameCore.gameData[46] = 0;
                        GameCore.flags[18] = true;
                        GameCore.pushState(6);
                        break;

                    case 8: // '\b'
                        GameScreen.openScreen(12, false);
                        break;

                    // A positive gameData[0] opens screen 12. Otherwise this takes item 5's path.
                    case 2: // '\002'
                        GameCore.menuMode = 0;
                        if (GameCore.gameData[0] > 0) {
                            GameScreen.openScreen(12, false);
                        } else {
                            GameCore.gameData[46] = 0;
                            GameCore.flags[18] = true;
                            GameCore.pushState(6);
                        }
                        break;

                    case 1: // '\001'
                        GameCore.menuMode = 2;
                        GameCore.gameData[46] = 10;
                        GameCore.pushState(6);
                        break;
                }
                break;

            case 2: // '\002'
                switch (l) {
                    default:
                        break;

                    case 0: // '\0'
                        // gameVars[1] and the music state both come from configVals[1]; music is
                        // on only when it is 1.
                        GameCore.pushState(1);
                        GameScreen.gameVars[1] = GameScreen.configVals[1];
                        GameCore.setMusic(GameScreen.configVals[1] == 1);
                        GameCore.showPanel(0, false);
                        break;
                }
                break;

            case 3: // '\003'
                switch (l) {
                    case 10: // '\n'
                        GameCore.changeLevel(11);
                        GameCore.flags[13] = true;
                        break;

                    case 11: // '\013'
                        // Item 10 sets flags[13] and this item clears it. A pendingLevel of 0
                        // means no level change.
                        GameCore.gameData[27] = 2;
                        GameCore.flags[13] = false;
                        int j1 = 0;
                        if ((j1 = GameCore.pendingLevel()) != 0) {
                            GameCore.changeLevel(j1);
                        }
                        break;

                    case 41: // ')'
                        GameCore.changeLevel(5);
                        break;

                    case 12: // '\f'
                        GameCore.changeLevel(12);
                        break;

                    case 9: // '\t'
                        break;

                    case 7: // '\007'
                        GameCore.changeLevel(7);
                        break;

                    case 6: // '\006'
                        GameCore.changeLevel(28);
                        break;

                    case 5: // '\005'
                        // Only column-0 values of exactly 1 are reset. roomData[0][25] then picks
                        // patch 0 with level 10, or patch 1 with level 9.
                        if (GameCore.guardStates[0][0] == 1) {
                            GameCore.guardStates[0][0] = 0;
                        }
                        if (GameCore.guardStates[1][0] == 1) {
                            GameCore.guardStates[1][0] = 0;
                        }
                        if (GameCore.roomData[0][25] == 0) {
                            GameCore.applyPatch(GameCore.roomData[0], 0, 0);
                            GameCore.changeLevel(10);
                        } else {
                            GameCore.applyPatch(GameCore.roomData[0], 0, 1);
                            GameCore.changeLevel(9);
                        }
                        break;

                    case 40: // '('
                        if (GameCore.gameData[11] == 27) {
                            GameCore.changeLevel(1);
                            GameScreen.gameVars[15] = GameCore.gameData[32];
                        }
                        break;

                    case 39: // '\''
                        if (GameCore.gameData[11] == 27) {
                            GameCore.gameData[11] = 1;
                        }
                        GameCore.pushState(8);
                        GameCore.dirty = false;
                        GameCore.menuState[12] = -1;
                        break;

                    case 8: // '\b'
                        GameCore.pushState(4);
                        GameCore.showPanel(0, false);
                        GameCore.menuState[7] = 0;
                        GameCore.dirty = false;
                        GameCore.menuState[12] = -1;
                        // Matches handleKeyPress screen 3 item 8 but ignores the bits and leaves
                        // pendingSound alone. checkCommand(1) runs only when the first three tests
                        // pass.
                        if (GameCore.gameData[46] >= 0 && GameCore.gameData[46] <= 9 && GameCore.menuMode == 0 && GameCore.checkCommand(1) == 0) {
                            GameCore.gameData[0] = 1;
                            GameCore.checkCommand(255);
                        }
                        break;

                    case 51: // '3'
                        // state is 0 until handleAction stores 0 or 3.
                        GameScreen.openScreen(state, false);
                        break;
                }
                break;
        }
    }

    /**
     * Adjusts row k1 (third argument) for bits j1 (fourth argument) on screen j, item k, and
     * returns the row to use. Screen 1 item 8 scrolls the list within range. Screen 3 items wrap
     * or skip rows and set commandIds.
     */
    static int handleScroll(int j, int k, int l, int i1) {
        int j1 = i1;
        int k1 = l;
        int i2 = k;
        int l1 = j;
        switch (j) {
            default:
                break;

            case 1: // '\001'
                switch (i2) {
                    default:
                        break;

                    case 8: // '\b'
                        if ((j1 & 0xc) != 0) {
                            // k1 is the page row counted from 1. Example: itemCount 10, pageCount
                            // 4, cursor 4, offset 0 and k1 5 give k1 4, cursor 5, offset 1. At the
                            // end, cursor 10 and offset 6 would become 11 and 7, and the clamps
                            // return them to 10 and 6.
                            if (k1 > pageCount) {
                                k1 = pageCount;
                                cursor++;
                                scrollOffset++;
                                if (cursor > itemCount) {
                                    cursor = itemCount;
                                    scrollOffset--;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                }
                                // The first row starts no later than itemCount - pageCount.
                                if (scrollOffset > itemCount - pageCount) {
                                    scrollOffset = itemCount - pageCount;
                                }
                                buildTotals();
                            } else if (k1 < 1 && cursor > 1) {
                                cursor--;
                                scrollOffset--;
                                if (cursor < 1) {
                                    cursor = 1;
                                }
                                if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                }
                                k1 = 1;
                                buildTotals();
                            } else if (k1 == 1 && scrollOffset == 0) {
                                cursor = 1;
                            } else if (k1 > 0) {
                                if ((j1 & 4) != 0) {
                                    cursor--;
                                }
                                if ((j1 & 8) != 0) {
                                    cursor++;
                                }
                                buildTotals();
                            }
                        }
                        // Requested on every call for this item, bits or not.
                        GameScreen.setRefresh(true);
                        break;

                    case 14: // '\016'
                        GameScreen.sceneState[61] = 1;
                        break;
                }
                break;

            case 3: // '\003'
                switch (i2) {
                    default:
                        break;

                    case 11: // '\013'
                        GameScreen.commandIds[0] = 11;
                        // 27 when the guardStates row k1 is non-zero in column 0, otherwise 11.
                        if (GameCore.guardStates[k1][0] != 0) {
                            GameScreen.commandIds[0] = 27;
                        }
                        break;

                    case 4: // '\004'
                        // Rows at or past gameData[33] wrap: with bit 1 to the last enabled slot,
                        // otherwise to 0. Example: gameData[33] = 4 and k1 = 4 without bit 1 gives
                        // 0.
                        if (k1 >= GameCore.gameData[33]) {
                            if ((j1 & 1) != 0) {
                                k1 = GameCore.gameData[33] - 1;
                            } else {
                                k1 = 0;
                            }
                        }
                        showItem(GameCore.slotIndex[k1], k1);
                        if ((j1 & 3) != 0) {
                            GameCore.playSfx(GameCore.soundIds[7], false);
                        }
                        break;

                    case 3: // '\003'
                        if (j1 != 0) {
                            // skip rows that are disabled (value 3) in the direction of travel
                            int k2 = 0;
                            // Example with sceneState[1] and [2] both 3: moving forward from 0 to
                            // 1 lands on 3, and moving back from 3 to 2 lands on 0. The check
                            // order lets one move skip both rows.
                            if ((k2 = k1 - lastRow) >= 0) {
                                if (k1 == 1) {
                                    if (GameScreen.sceneState[1] == 3) {
                                        k1++;
                                    }
                                }
                                if (k1 == 2) {
                                    if (GameScreen.sceneState[2] == 3) {
                                        k1++;
                                    }
                                }
                            } else {
                                if(k1 == 2 && GameScreen.sceneState[2] == 3){
                                    k1--;
                                }
                                if(k1 == 1 && GameScreen.sceneState[1] == 3){
                                    k1--;
                                }
                            }
                        }
                        // Row 0 uses the same commandIds[1] test as handleAction item 3. Other
                        // rows set commandIds[0] to 4 and leave commandIds[1] alone.
                        if (k1 == 0) {
                            GameScreen.commandIds[0] = 35;
                            if (GameCore.gameData[26] == 0 && GameCore.gameData[27] + 1 <= 2) {
                                GameScreen.commandIds[1] = 34;
                                GameScreen.commandIds[1] = 34;
                            }
                        } else {
                            GameScreen.commandIds[0] = 4;
                        }
                        // Stored after skipping, so the next direction is measured from the row
                        // actually reached.
                        lastRow = k1;
                        break;
                }
                break;
        }
        return k1;
    }
}
