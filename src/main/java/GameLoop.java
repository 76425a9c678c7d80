/**
 * Core game loop — frame processing, input dispatch, scene transitions.
 */
final class GameLoop {
    
    /**
     * Runs one frame as up to three passes. Each pass handles pending requests and input, updates
     * entities, then steps the state machine keyed on vars[11].
     */
    static void runFrame() {
        int pass = 0;
        do {
            int menuEvent = -1;
            int nextScene = -1;
            
            // Cleared at the start of every pass so that a value left from an earlier pass does
            // not end this pass at the check below.
            GameCore.flags[16] = false;
            
            if (GameCore.pending[0]) {
                GameCore.pending[0] = false;
                GameCore.vars[29] = 1;
                if (GameCore.difficulty == 0) GameCore.setScene(36);
                else GameCore.setScene(29);
            }
            
            if (GameCore.pending[1]) {
                GameCore.pending[1] = false;
                GameCore.vars[29] = 1;
                GameCore.entities[0][7] = 0;
                GameCore.setScene(GameCore.findTarget(GameCore.entities[0], 0));
                GameCore.snapMode = false;
            }
            
            if (GameCore.autoRun) {
                if (GameCore.input[2] == '1') {
                    GameCore.trackIndex++;
                    GameCore.trackIndex %= GameCore.trackIds.length;
                    // Skips entries of -1. At least one entry must be other than -1, or this loop
                    // never ends.
                    while (GameCore.trackIds[GameCore.trackIndex] == -1)
                        GameCore.trackIndex = (GameCore.trackIndex + 1) %
                                GameCore.trackIds.length;
                }
                long hashStart = System.currentTimeMillis();
                long hashEnd = 0L;
                if (GameCore.input[2] == '3')
                    GameCore.playTrack(GameCore.trackIds[GameCore.trackIndex], false);
                if (GameCore.input[2] == '4') GameCore.loadLevel(0, false);
                if (GameCore.input[2] == '6') GameCore.clearLevel();
            }
            
            if (GameCore.pending[4]) {
                GameCore.pending[4] = false;
                GameCore.autoRun = !GameCore.autoRun;
            }
            
            if (GameCore.pending[5]) {
                GameCore.pending[5] = false;
                GameCore.snapMode = !GameCore.snapMode;
            }
            
            if (GameCore.pending[6]) {
                GameCore.pending[6] = false;
                // The assignment toggles deckOn first, and the branch is taken on the new value.
                if (GameCore.deckOn = !GameCore.deckOn) {
                    for (int i = 0; i < GameCore.vars[43]; i++)
                        GameCore.deckTable[i * 3 + 1] = 6;
                } else {
                    byte[] mine = GameCore.readResource("carddecks.bin", 647);
                    // Byte 1 holds the card count, masked so that it reads as 0..255. The per-card
                    // values follow from byte 2.
                    int totalCards = mine[1] & 255;
                    GameCore.deckTable = new int[totalCards * 3];
                    int buffPos = 2;
                    for (int i = 0; i < totalCards; i++) {
                        GameCore.deckTable[i * 3 + 2] = 0;
                        GameCore.deckTable[i * 3 + 1] = mine[buffPos + i];
                        // Each card takes three ints: its index, the value read from the resource,
                        // and a zero.
                        GameCore.deckTable[i * 3] = i;
                    }
                }
            }
            
            if (GameCore.input[1] != 0) {
                switch(GameCore.vars[29]) {
                    case 0:
                        if ((GameCore.input[0] & 0x40) != 0 && (GameCore.vars[11] == 1 ||
                                GameCore.vars[11] == 3 || GameCore.vars[11] == 5)) {
                            GameScreen.cursorShape[0] = 42;
                            GameScreen.cursorShape[1] = 66;
                            GameCore.vars[29] = 1;
                            GameCore.vars[30] = 5;
                            GameCore.input[1] = 0;
                        }
                        // The block above does not clear input[0], so this block also runs for the
                        // same 0x40 press and clears it. As a result, the 0x20 check below only
                        // fires when 0x40 was not set.
                        if ((GameCore.input[0] & 0x40) != 0) {
                            GameCore.vars[29] = 1;
                            GameCore.vars[30] = 5;
                            GameCore.input[1] = 0;
                            GameCore.input[0] = 0;
                        }
                        if ((GameCore.input[0] & 0x20) != 0) {
                            GameCore.vars[29] = 1;
                            GameCore.vars[30] = 5;
                            GameCore.input[1] = 0;
                            menuEvent = 9;
                        }
                        break;
                    case 1:
                        // 48 is the character code of '0'. Moving the focus target to the player
                        // and switching vars[29] to 0 is skipped when screenVars[20] is 18, or
                        // when screenVars[3] is 3 and screenVars[20] is 0.
                        if (GameCore.input[1] == 48 && (GameCore.vars[11] == 1 || GameCore.vars[11] == 3
                                || GameCore.vars[11] == 5)) {
                            if (GameScreen.screenVars[20] != 18) {
                                if (GameScreen.screenVars[3] != 3 ||
                                        GameScreen.screenVars[20] != 0) {
                                    GameCore.vars[29] = 0;
                                    GameCore.focusTarget()[1] = GameCore.entities[0][1];
                                    GameCore.focusTarget()[2] = GameCore.entities[0][2];
                                    GameCore.focusTarget()[3] = GameCore.entities[0][3];
                                    GameCore.vars[30] = 5;
                                    GameCore.input[1] = 0;
                                }
                            }
                        }
                        break;
                }
            }
            
            // This return leaves runFrame entirely, so any further passes for this frame are
            // skipped as well.
            if (GameCore.vars[29] == 0) {
                GameCore.finishFrame(GameCore.input[0]);
                GameCore.focusOn(GameCore.focusTarget());
                return;
            }
            if (GameCore.flags[16]) {
                return;
            }
            // vars[23] is set to 3 whenever input is consumed, so input is dropped while the
            // countdown stays above zero: 3→2 and 2→1 drop it, and 1→0 accepts it. This means
            // input is ignored for two passes after each accepted one.
            if (--GameCore.vars[23] > 0) GameCore.input[0] = 0;
            int[] current = GameCore.entities[GameCore.vars[26]];
            int kind = current[0];
            if (kind != 2 && kind != 8)
                GameCore.focusOn(current);
            // 0x20 is ignored in the listed vars[11] states. In state 1 it opens a panel unless
            // screenVars[20] is 5 or 7, in which case nothing happens. In every other state it
            // raises menu event 9.
            if ((GameCore.input[0] & 0x20) != 0 && GameCore.vars[11] != 28 &&
                    GameCore.vars[11] != 27 && GameCore.vars[11] != 5 &&
                    GameCore.vars[11] != 6 && GameCore.vars[11] != 25 &&
                    GameCore.vars[11] != 45 && GameCore.vars[11] != 3 &&
                    GameCore.vars[11] != 26 && GameCore.vars[11] != 40 &&
                    GameCore.vars[11] != 36 && GameCore.vars[11] != 42 &&
                    GameCore.vars[11] != 37 && GameCore.vars[11] != 46 &&
                    GameCore.vars[11] != 50 && GameCore.vars[11] != 38
                    && GameCore.vars[11] != 13 && GameCore.vars[11] != 31
                    && GameCore.vars[11] != 24) {
                if (GameCore.vars[11] == 1 && ((GameScreen.screenVars[20] !=
                        5) && (GameScreen.screenVars[20] != 7))) {
                    nextScene = -1;
                    GameCore.vars[52] = 27;
                    if (GameScreen.screenVars[20] == 3)
                        GameScreen.setPanel(4, false);
                    else GameScreen.setPanel(3, false);
                } else if (GameCore.vars[11] != 1) menuEvent = 9;
            }
            if ((GameCore.input[0] & 0x40) != 0) {
                if (GameCore.vars[11] == 29) GameCore.vars[28] = 0;
                if (GameCore.vars[26] != 0 && GameCore.vars[11] != 46) {
                    GameCore.vars[50]++;
                    if (GameCore.vars[50] > 2) GameCore.vars[50] = 0;
                }
            }
            // An exception from updateEntity is swallowed, so one failing entity does not stop the
            // rest; its result then stays 0. The last positive result wins.
            for (int i = 0; i < GameCore.vars[4]; i++) {
                int result = 0;
                int[] currentEntity = GameCore.entities[i];
                try {
                    result = GameCore.updateEntity(currentEntity, i);
                } catch (Exception e) { }
                // When vars[46] is 9, this runs once per entity, so stats()[4] drops by vars[4] on
                // each pass.
                if (GameCore.vars[46] == 9) GameCore.stats()[4]--;
                if (result > 0) nextScene = result;
            }
            int eventScene;
            // A positive result from checkEvents overrides any scene chosen by the entities.
            if ((eventScene = GameCore.checkEvents()) > 0) nextScene = eventScene;
            GameCore.updateObjects(); GameCore.updateTimers();
            if ((GameCore.vars[46] >= 10) && (GameCore.vars[46] <= 15)) {
                // The vars[11] != 30 guard keeps this from firing again on later passes once scene
                // 30 has been chosen.
                if ((GameCore.vars[25] > 0) && (GameCore.vars[11] != 30)) {
                    nextScene = 30;
                    GameCore.applyEntityState(GameCore.entities[GameCore.vars[26]], GameCore.vars[26],
                            8);
                    GameCore.applyEntityState(GameCore.entities[0], 0, 17);
                    GameCore.clearLevel();
                }
            }
            if (GameCore.vars[46] == 9) GameCore.focusOn(GameCore.nextEntity());
            // The state machine only runs when nothing above has already chosen a scene.
            if (nextScene <= 0) {
                switch(GameCore.vars[11]) {
                    case 1:
                        if ((GameCore.flags[21] && GameCore.flags[22]) ||
                                GameCore.flags[24]) {
                            
                            GameCore.flags[21] = false;
                            GameCore.flags[22] = false;
                            GameCore.flags[24] = false;
                            GameCore.vars[27] = 0;
                        }
                        if (GameCore.vars[27] == 0) GameCore.flags[20] = false;
                        // Scene 22 fills a queue that holds at most six entries, so it is only
                        // entered while vars[33] is below 6.
                        if (GameCore.vars[27] == 0 && GameCore.vars[33] < 6) {
                            
                            nextScene = 22;
                        } else if (!GameCore.flags[8] && GameCore.flags[15]) {
                            
                            GameCore.flags[8] = true;
                            GameCore.vars[48] = 0;
                            GameCore.vars[47] = 35;
                            // Scene 51 ends by entering the scene stored in vars[12]. flags[8] and
                            // flags[3] make each of these two entries happen at most once.
                            GameCore.setScene(51);
                            GameCore.vars[12] = 43;
                        } else if (!GameCore.flags[3] && GameCore.vars[25] > 0
                                && GameCore.vars[46] == 0) {
                            
                            GameCore.flags[3] = true;
                            GameCore.vars[47] = 2;
                            if (GameCore.flags[22]) GameCore.vars[27] = 0;
                            GameCore.vars[48] = 0;
                            GameCore.setScene(51);
                            GameCore.vars[12] = 37;
                        }
                        GameScreen.handleInput(GameCore.input[0]);
                        break;
                    case 2:
                        GameCore.setScene(3);
                        break;
                    case 3:
                        if (GameCore.input[0] != 0)
                            GameCore.applyEffect(GameCore.input[0], GameCore.entities[0]);
                        break;
                    case 5: {
                        int cur_key = GameCore.input[0];
                        int[] player = GameCore.entities[0];
                        // Headings are quarter turns: 0, 64, 128 and 192. Shifting right by 6
                        // gives 0..3. If several bits are set, the one tested last wins.
                        if ((cur_key & 4) != 0) player[20] = 0;
                        if ((cur_key & 2) != 0) player[20] = 64;
                        if ((cur_key & 8) != 0) player[20] = 128;
                        if ((cur_key & 1) != 0) player[20] = 192;
                        if ((cur_key & 0x50) != 0) nextScene = 6;
                        // 0x20 is tested after 0x50, so it wins when both are set. When vars[26]
                        // is 0, it also restores the player position and heading from
                        // vars[18..20].
                        if ((cur_key & 0x20) != 0) {
                            if (GameCore.vars[26] == 0) {
                                GameCore.entities[0][1] = GameCore.vars[18];
                                GameCore.entities[0][2] = GameCore.vars[19];
                                GameCore.entities[0][20] = GameCore.vars[20];
                                GameCore.vars[15] = 0;
                            }
                            nextScene = 3;
                        }
                        break;
                    }
                    case 6:
                        if (GameCore.input[0] != 0)
                            GameScreen.handleInput(GameCore.input[0]);
                        break;
                    case 13:
                        // Bits 1|8 step backward and bits 2|4 step forward through vars[39] slots,
                        // wrapping at both ends and skipping slots with an unlocked value of 0. At
                        // least one slot must be unlocked, or the loop never ends.
                        if ((GameCore.input[0] & 9) != 0) {
                            int slot = GameCore.entities[0][26];
                            do {
                                if (--slot < 0) slot = GameCore.vars[39] - 1;
                            } while (GameCore.unlocked()[slot] == 0);
                            GameCore.entities[0][26] = slot;
                        }
                        if ((GameCore.input[0] & 6) != 0) {
                            int slot = GameCore.entities[0][26];
                            do {
                                if (++slot >= GameCore.vars[39]) slot = 0;
                            } while (GameCore.unlocked()[slot] == 0);
                            GameCore.entities[0][26] = slot;
                        }
                        if ((GameCore.input[0] & 0x50) != 0)
                            GameCore.setScene(8);
                        else if ((GameCore.input[0] & 0x20) != 0) {
                            GameCore.vars[11] = 1;
                            GameScreen.setPanel(4, false);
                            GameScreen.screenVars[15] = GameCore.vars[32];
                        }
                        GameCore.focusOn(GameCore.entityAt(GameCore.entities[0][26]));
                        if ((GameCore.vars[46] == 9) && ((GameCore.selectedEntity() ==
                                GameCore.entities[1]) || (GameCore.selectedEntity() ==
                                GameCore.spawnSlots[1]) ||
                                (GameCore.selectedEntity() == GameCore.spawnSlots[0]) ||
                                (GameCore.selectedEntity() == GameCore.spawnSlots[2]))) {
                            GameCore.scratch[1] = GameCore.selectedEntity()[1] -
                                    (1 << 21); GameCore.scratch[2] =
                                    GameCore.selectedEntity()[2] - (1 << 22);
                            GameCore.focusOn(GameCore.scratch);
                        }
                        break;
                    case 15:
                        switch(GameCore.entities[GameCore.vars[26]][14]) {
                            // Cases 2 to 6 fall through on purpose and share the handling of 7 to
                            // 9.
                            case 2: case 3: case 4: case 5: case 6:
                                
                            case 7: case 8: case 9:
                                nextScene = 20;
                                GameCore.flags[15] = true;
                                break;
                            case 11: nextScene = 41; break;
                            case 1: case 10: nextScene = 16; break;
                        }
                        break;
                    case 19: nextScene = 28; break;
                    case 18:
                        // This is true whenever vars[27] is 1 or more.
                        if ((GameCore.vars[27] + 1) >= 2)
                            GameCore.applyEntityState(GameCore.entities[GameCore.vars[26]],
                                    GameCore.vars[26], 8);
                        nextScene = 19;
                        break;
                    case 20: nextScene = 28; break;
                    case 21: case 39:
                        if (GameCore.vars[46] != 9) {
                            for (int i = 0; i < 12; i++) {
                                // All 12 enemies are scanned, so the last matching enemy decides
                                // the focus and the coordinates later passed to findHit.
                                if (((GameCore.enemies()[i][11] & 0x800) == 0) &&
                                        ((GameCore.enemies()[i][17] == 1) ||
                                        (GameCore.enemies()[i][17] == 4))) {
                                    GameCore.scratch[1] = GameCore.enemies()[i][1];
                                    GameCore.scratch[2] = GameCore.enemies()[i][2];
                                    GameCore.scratch[3] = GameCore.enemies()[i][3];
                                    GameCore.focusOn(GameCore.scratch);
                                    GameCore.vars[51] = GameCore.enemies()[i][1];
                                    GameCore.vars[52] = GameCore.enemies()[i][2];
                                }
                            }
                        }
                        if (--GameCore.vars[28] <= 0) {
                            int hitScene;
                            if (GameCore.flags[6] && !GameCore.flags[4]) {
                                GameCore.flags[4] = true;
                                GameCore.vars[47] = 16;
                                GameCore.vars[48] = 0;
                                nextScene = 51;
                                GameCore.vars[12] = 37;
                            } else if ((hitScene = GameCore.findHit(GameCore.vars[51],
                                    GameCore.vars[52])) != 0) nextScene = hitScene;
                            else nextScene = GameCore.vars[12];
                        }
                        break;
                    case 22:
                        GameScreen.handleInput(0);
                        // Every fifth pass, one entry is moved from source[vars[31]] into the
                        // queue, until six entries are held.
                        if (--GameCore.vars[35] <= 0 && GameCore.vars[33] < 6) {
                            GameCore.vars[35] = 5;
                            GameCore.queue[GameCore.vars[33]] = GameCore.source[GameCore.vars[31]];
                            GameCore.vars[31]++;
                            GameCore.vars[33]++;
                            GameScreen.setPanel(4, false);
                        }
                        // An exhausted source (vars[31] reaching vars[34]) takes priority over a
                        // full queue.
                        if (GameCore.vars[31] >= GameCore.vars[34]) {
                            nextScene = 23;
                            break;
                        } else if (GameCore.vars[33] == 6) {
                            nextScene = 1;
                        }
                        break;
                    case 23:
                        if (--GameCore.vars[36] <= 0) {
                            GameCore.vars[31] = 0;
                            nextScene = 22;
                        }
                        break;
                    case 24: case 25: case 26: case 27: case 36: case 37: case 38:
                    case 40: case 42: case 43: case 45: case 46: case 50:
                        GameScreen.handleInput(GameCore.input[0]);
                        break;
                    case 28:
                        if ((GameCore.entities[GameCore.vars[26]][11] & 0x800) != 0) {
                            if (GameCore.vars[27] == 0) GameCore.vars[27] = 1;
                            GameCore.vars[28] = -1;
                            GameCore.flags[15] = true;
                        }
                        // This is true when vars[27] is 0, or when vars[27] is 1 and vars[26] is
                        // 0.
                        if ((GameCore.vars[27] + 1) <= 2 && ((GameCore.vars[27] + 1) < 2
                                || GameCore.vars[26] == 0)) {
                            if (GameCore.vars[26] == 0) {
                                if (!GameCore.flags[13] && !GameCore.flags[24]) {
                                    GameCore.spawnAt(GameCore.vars[32]); GameCore.vars[27]++;
                                    GameCore.flags[17] = false;
                                }
                                GameCore.flags[13] = false;
                                if (GameCore.vars[27] == 2) nextScene = 28;
                                else nextScene = 1;
                            } else {
                                GameCore.vars[27]++; nextScene = 15;
                                GameCore.flags[17] = false;
                            }
                        } else if (GameCore.vars[26] == 0) {
                            GameCore.flags[20] = false;
                            GameScreen.handleInput(GameCore.input[0]);
                        } else if (--GameCore.vars[28] <= 0 && GameCore.flags[15]) {
                            GameCore.vars[27] = 2;
                            int menuScene;
                            if ((menuScene = GameCore.checkMenu()) != 0)
                                nextScene = menuScene;
                        }
                        break;
                    case 29:
                        if (--GameCore.vars[28] <= 0) {
                            GameCore.vars[46]++;
                            // The run ends after vars[46] passes 15 on difficulty 2 or passes 9 on
                            // difficulty 0, and it always ends on difficulty 1. Otherwise menu
                            // event 6 continues it.
                            if ((GameCore.difficulty == 2 &&
                                    GameCore.vars[46] > 15) || (GameCore.difficulty == 0 &&
                                    GameCore.vars[46] > 9) || GameCore.difficulty == 1) {
                                menuEvent = 4;
                                if (GameScreen.variant.equals("2")) GameCore.input[7] = 15;
                                else {
                                    GameCore.input[7] = 0;
                                    GameCore.loadLevel(0, false);
                                }
                            } else {
                                menuEvent = 6;
                            }
                        }
                        break;
                    case 30:
                        // The counter is held at -20, so input handling starts 20 passes after it
                        // reaches 0.
                        if (--GameCore.vars[28] <= -20) {
                            GameCore.vars[28] = -20;
                            GameScreen.handleInput(GameCore.input[0]);
                            if ((GameScreen.screenVars[20] != 15) && (GameScreen.screenVars[20] != 18))
                                GameScreen.setPanel(15, false);
                        }
                        break;
                    case 31: {
                        int[] player = GameCore.entities[0];
                        GameCore.focusOn(GameCore.scratch);
                        // The offsetsB row is the heading quarter plus 4 per player[30]. For
                        // example, heading 128 with player[30] equal to 1 selects row 2+4=6. The
                        // difference is shifted left by 21.
                        GameCore.scratch[1] = player[1] + ((GameCore.offsetsA()[0]
                                - GameCore.offsetsB()[(player[20] >> 6) +
                                (player[30] << 2)][0]) << 21);
                        GameCore.scratch[2] = player[2] + ((GameCore.offsetsA()[1]
                                - GameCore.offsetsB()[(player[20] >> 6) +
                                (player[30] << 2)][1]) << 21);
                        int transitionScene;
                        if ((transitionScene = GameCore.checkTransition(GameCore.input[0]))
                                > 0) {
                            nextScene = transitionScene;
                        }
                        break;
                    }
                    case 35:
                        if (GameCore.vars[28] > 15) {
                            if ((GameCore.entities[GameCore.entities[0][26]][11] & 0x800) == 0)
                                GameCore.focusOn(GameCore.entities[GameCore.entities[0][26]]);
                        }
                        if (--GameCore.vars[28] <= 0) nextScene = GameCore.vars[12];
                        break;
                    case 44:
                        if (GameCore.flags[15]) {
                            if (--GameCore.vars[28] <= 0) {
                                GameCore.flags[15] = false;
                                // Every 20 passes the focus moves to the next actor. The scene
                                // ends when that actor is the player or when 0x40 is pressed.
                                GameCore.vars[28] = 20; GameCore.vars[24]++;
                                if (GameCore.actors[GameCore.vars[24]] == GameCore.entities[0])
                                    nextScene = 1;
                            }
                        }
                        GameCore.focusOn(GameCore.actors[GameCore.vars[24]]);
                        if ((GameCore.input[0] & 0x40) != 0) nextScene = 1;
                        break;
                    case 47:
                        GameCore.focusOn(GameCore.entities[GameCore.vars[7]]);
                        if (GameCore.flags[15]) {
                            switch(GameCore.entities[GameCore.vars[7]][0]) {
                                case 1: case 7:
                                    if ((GameCore.vars[28] == 40)) {
                                        GameCore.vars[12] = 28;
                                        GameCore.entities[GameCore.vars[7]][11] |= 0x200;
                                        GameCore.placeAt(GameCore.entities[GameCore.vars[7]],
                                                GameCore.entities[0][1],
                                                GameCore.entities[0][2]);
                                        GameCore.entities[GameCore.vars[7]][33] = 0;
                                        boolean aligned_stack = false;
                                        // Step back while another entity ends on the same cell
                                        do {
                                            aligned_stack = false;
                                            for (int i = 1; i < GameCore.vars[4]; i++) {
                                                if (i != GameCore.vars[7] &&
                                                        (GameCore.entities[i][11] & 0x800) == 0 &&
                                                        (GameCore.entities[i][14] == 1) &&
                                                        (GameCore.entities[i][33]) == 0 &&
                                                        (GameCore.entityList()[i] != null) &&
                                                        (GameCore.entityList()[GameCore.vars[7]] != null)) {
                                                    // Field 0 of an entityList entry is a 1-based pair
                                                    // index, and pair k sits at positions 1+2(k-1) and
                                                    // 2+2(k-1). For example, index 3 reads positions 5
                                                    // and 6.
                                                    int dir_i = GameCore.entityList()[i][0];
                                                    int dir_x = GameCore.entityList()[i][1 + ((dir_i - 1) << 1)];
                                                    int dir_y = GameCore.entityList()[i][1 + ((dir_i - 1) << 1) + 1];
                                                    int dir_j = GameCore.entityList()[GameCore.vars[7]][1 +
                                                            ((GameCore.entityList()[GameCore.vars[7]][0] - 1) << 1)];
                                                    int dir_y2 = GameCore.entityList()[GameCore.vars[7]][1 +
                                                            ((GameCore.entityList()[GameCore.vars[7]][0] - 1) << 1) + 1];
                                                    if ((dir_x == dir_j) && (dir_y == dir_y2)) aligned_stack = true;
                                                }
                                            }
                                            if (aligned_stack &&
                                                    (GameCore.entityList()[GameCore.vars[7]] != null) &&
                                                    (GameCore.entityList()[GameCore.vars[7]][0] > 1)) {
                                                
                                                // Steps this entity back one pair while another
                                                // active entity ends on the same pair. It never goes
                                                // below 1.
                                                GameCore.entityList()[GameCore.vars[7]][0]--;
                                            }
                                        } while (aligned_stack);
                                    }
                                    break;
                                case 8:
                                    if ((GameCore.vars[28] == 120)) {
                                        GameCore.vars[12] = 28;
                                        GameCore.entities[GameCore.vars[7]][11] |= 0x200;
                                        GameCore.applyEntityState(GameCore.entities[GameCore.vars[7]],
                                                GameCore.vars[7], 43);
                                    }
                                    break;
                            }
                            // Moves to the next entity with a nonzero alive entry. Once the index
                            // passes vars[4], the scene stored in vars[12] is entered.
                            if (--GameCore.vars[28] <= 0) {
                                do { GameCore.vars[7]++; } while ((GameCore.vars[7] <
                                        GameCore.vars[4]) && (GameCore.alive[GameCore.vars[7]]
                                        == 0));
                                if (GameCore.vars[7] >= GameCore.vars[4]) {
                                    nextScene = GameCore.vars[12];
                                } else {
                                    GameCore.focusOn(GameCore.entities[GameCore.vars[7]]);
                                    if (GameCore.entities[GameCore.vars[7]][0] == 8) {
                                        // These start values equal the trigger values checked
                                        // above (120 and 40). The per-kind action therefore fires
                                        // on the first pass of each entity's turn, before the
                                        // countdown moves.
                                        GameCore.vars[28] = 120;
                                    } else {
                                        GameCore.vars[28] = 40;
                                    }
                                }
                            }
                            
                        }
                        break;
                    case 48:
                        if (--GameCore.vars[28] <= 0) nextScene = 28;
                        // vars[25] drains by one per pass and is clamped at 0.
                        GameCore.vars[25]--;
                        if (GameCore.vars[25] < 0) GameCore.vars[25] = 0;
                        break;
                    case 49:
                        GameCore.vars[28]--;
                        if (GameCore.vars[28] <= 0) nextScene = 28;
                        break;
                    case 51:
                        if ((GameCore.flags[15])) {
                            // flags[19] limits the level clear, the track and the 800 delay to the
                            // first pass.
                            if (!GameCore.flags[19]) {
                                GameCore.flags[19] = true;
                                GameCore.vars[42] = 0;
                                GameCore.clearLevel();
                                GameCore.playTrack(GameCore.trackIds[5], false);
                                GameCore.delay(800);
                            }
                            GameCore.vars[41]++;
                            // vars[41] cycles through 0..21. After 25 passes, the scene stored in
                            // vars[12] is entered.
                            if (GameCore.vars[41] >= 22) GameCore.vars[41] = 0;
                            if (++GameCore.vars[42] >= 25) nextScene = GameCore.vars[12];
                        }
                        break;
                }
            }
            // The scene change is applied before the menu event, and only after all entity and
            // state updates for the pass.
            if (nextScene > 0) GameCore.setScene(nextScene);
            if (menuEvent > 0) GameCore.openMenu(menuEvent);
            if (GameCore.input[0] != 0) {
                // Input is consumed once per pass. The countdown restarts so that the next two
                // passes ignore new input.
                GameCore.vars[23] = 3; GameCore.input[0] = 0; GameCore.input[2] = 0;
            }
            // The loop runs one pass when vars[50] is 0, two when it is 1 and three when it is 2.
            // vars[50] cycles 0→1→2→0 on each 0x40 press handled at the top of a pass.
            pass++;
            // Number of passes per frame depends on vars[50]
        } while (GameCore.vars[50] == 0 && pass <= 0
                || GameCore.vars[50] == 1 && pass <= 1
                || GameCore.vars[50] == 2 && pass <= 2);
    }
    
}
