/*
 * Runs one frame of game logic as one to three passes over shared static state in Game and
 * XMLMenuSystem. Each pass first handles one-shot pending requests, debug toggles and the
 * free-look key handling selected by vars[29]. It then updates every entity, events, objects and
 * effects, and steps a state machine keyed on m_gameState. Transitions are only recorded in the
 * locals nextScene and menuEvent, and are applied at the end through Game_SetState and
 * setMasterState, after which input is cleared. An early return for free-look or flags[16] ends
 * the frame without reaching those final steps.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Core game loop — frame processing, input dispatch, scene transitions.
 */
final class GameLoop {
    
    /**
     * Runs one frame as up to three passes. Each pass handles pending requests and input, updates
     * entities, then steps the state machine keyed on Game.m_gameState.
     */
    static void runFrame() {
        // Counts completed passes; the loop condition at the bottom compares it against vars[50]
        // to decide whether another pass runs.
        int pass = 0;
        do {
            // Both start at -1 each pass, and only values above 0 are applied at the end, so -1
            // and 0 both mean no transition.
            int menuEvent = -1;
            int nextScene = -1;
            
            // Cleared at the start of the pass; if it is true by the check before the entity
            // updates, the pass returns early, so calls made between here and that check can end
            // the frame.
            Game.flags[16] = false;
            
            // A pending[0] request is consumed once: it forces normal mode (vars[29] = 1) and
            // enters state 36 for game type 0, or state 29 for any other type.
            if (Game.pending[0]) {
                Game.pending[0] = false;
                Game.vars[29] = 1;
                if (Game.m_gameType == 0) Game.Game_SetState(36);
                else Game.Game_SetState(29);
            }
            
            // A pending[1] request clears field 7 of the player entity, enters whatever state
            // startGameOver returns for the player, and turns snapMode off.
            if (Game.pending[1]) {
                Game.pending[1] = false;
                Game.vars[29] = 1;
                Game.m_LevelPlayers[0][7] = 0;
                Game.Game_SetState(Game.startGameOver(Game.m_LevelPlayers[0], 0));
                Game.snapMode = false;
            }
            
            // While autoRun is on, digit keys act as sound shortcuts: '1' moves to the next valid
            // track, '3' plays it, '4' starts music 0 and '6' stops all sound.
            if (Game.autoRun) {
                if (Game.m_rawKeyCodeDebounced == '1') {
                    Game.trackIndex++;
                    // The increment followed by the modulo wraps the index; with 8 sound entries,
                    // index 7 becomes 0.
                    Game.trackIndex %= Game.m_soundIndexes.length;
                    // Entries equal to -1 are skipped; if every entry were -1 this loop would not
                    // end.
                    while (Game.m_soundIndexes[Game.trackIndex] == -1)
                        Game.trackIndex = (Game.trackIndex + 1) %
                                Game.m_soundIndexes.length;
                }
                if (Game.m_rawKeyCodeDebounced == '3')
                    DDLSound.playSound(Game.m_soundIndexes[Game.trackIndex], false);
                if (Game.m_rawKeyCodeDebounced == '4') DDLSound.playMusic(0, false);
                if (Game.m_rawKeyCodeDebounced == '6') DDLSound.stopAllSound();
            }
            
            // pending[4] and pending[5] are one-shot toggles for autoRun and snapMode.
            if (Game.pending[4]) {
                Game.pending[4] = false;
                Game.autoRun = !Game.autoRun;
            }
            
            if (Game.pending[5]) {
                Game.pending[5] = false;
                Game.snapMode = !Game.snapMode;
            }
            
            if (Game.pending[6]) {
                Game.pending[6] = false;
                // The assignment inside the condition flips deckOn and tests the new value. When
                // it turns on, each available card gets a count of 6. When it turns off, the card
                // list is rebuilt from carddecks.bin.
                if (Game.deckOn = !Game.deckOn) {
                    for (int i = 0; i < Game.m_NumDeckEditorCardsAvailable; i++)
                        Game.m_DeckEditorAvailableCards[i * 3 + 1] = 6;
                } else {
                    // Byte 1 of the file, read unsigned through & 255, gives the card count, and
                    // the per-card values start at offset 2.
                    byte[] deckData = DDLUtility.ReadByteArray("carddecks.bin", 647);
                    int totalCards = deckData[1] & 255;
                    // Each card takes three ints: id, count and a zero. For example, card 2 fills
                    // indexes 6, 7 and 8 with 2, deckData[4] and 0.
                    Game.m_DeckEditorAvailableCards = new int[totalCards * 3];
                    int buffPos = 2;
                    for (int i = 0; i < totalCards; i++) {
                        Game.m_DeckEditorAvailableCards[i * 3 + 2] = 0;
                        Game.m_DeckEditorAvailableCards[i * 3 + 1] = deckData[buffPos + i];
                        Game.m_DeckEditorAvailableCards[i * 3] = i;
                    }
                }
            }
            
            // Raw key handling only runs while a key is pending. vars[29] selects the mode: 0 is
            // free-look and 1 is normal play.
            if (Game.m_rawKeyCode != 0) {
                switch(Game.vars[29]) {
                    case 0:
                        // In free-look, 0x40 in states 1, 3 or 5 also sets the two soft-key text
                        // ids before returning to normal mode.
                        if ((Game.m_joystick & 0x40) != 0 && (Game.m_gameState == 1 ||
                                Game.m_gameState == 3 || Game.m_gameState == 5)) {
                            XMLMenuSystem.m_softKeyText[0] = 42;
                            XMLMenuSystem.m_softKeyText[1] = 66;
                            Game.vars[29] = 1;
                            Game.vars[30] = 5;
                            Game.m_rawKeyCode = 0;
                        }
                        // The block above does not clear m_joystick, so this block also runs for the
                        // same 0x40 press and clears it. As a result, the 0x20 check below only
                        // fires when 0x40 was not set.
                        if ((Game.m_joystick & 0x40) != 0) {
                            Game.vars[29] = 1;
                            Game.vars[30] = 5;
                            Game.m_rawKeyCode = 0;
                            Game.m_joystick = 0;
                        }
                        // Leaving free-look with 0x20 queues menu event 9. Because vars[29] is now
                        // 1, this same pass continues past the free-look return, so the event is
                        // applied at the end of the pass.
                        if ((Game.m_joystick & 0x20) != 0) {
                            Game.vars[29] = 1;
                            Game.vars[30] = 5;
                            Game.m_rawKeyCode = 0;
                            menuEvent = 9;
                        }
                        break;
                    case 1:
                        // Moving the free-look point to the player and switching vars[29] to 0 is
                        // skipped when m_CurrMenu is 18, or when m_menuSystemID is 3 and m_CurrMenu
                        // is 0.
                        if (Game.m_rawKeyCode == Canvas.KEY_NUM0 && (Game.m_gameState == 1 || Game.m_gameState == 3
                                || Game.m_gameState == 5)) {
                            if (XMLMenuSystem.m_CurrMenu != 18) {
                                if (XMLMenuSystem.m_menuSystemID != 3 ||
                                        XMLMenuSystem.m_CurrMenu != 0) {
                                    // On entering free-look, fields 1 to 3 of the free-look point
                                    // start at the player entity's fields 1 to 3.
                                    Game.vars[29] = 0;
                                    Game.freeLookPoint()[1] = Game.m_LevelPlayers[0][1];
                                    Game.freeLookPoint()[2] = Game.m_LevelPlayers[0][2];
                                    Game.freeLookPoint()[3] = Game.m_LevelPlayers[0][3];
                                    Game.vars[30] = 5;
                                    Game.m_rawKeyCode = 0;
                                }
                            }
                        }
                        break;
                }
            }
            
            // In free-look the joystick only moves the look point and the camera follows it. The
            // frame then ends, so entity updates, the state machine and the input clearing at the
            // end are all skipped.
            if (Game.vars[29] == 0) {
                Game.moveFreeLook(Game.m_joystick);
                Game.focusOn(Game.freeLookPoint());
                return;
            }
            if (Game.flags[16]) {
                return;
            }
            // vars[23] is an input cooldown that is set to 3 whenever input is handled at the end
            // of a pass. It counts 3→2 and 2→1 with input discarded, then reaches 0 and accepts
            // input, so joystick input is dropped on the two passes after a handled press.
            if (--Game.vars[23] > 0) Game.m_joystick = 0;
            int[] current = Game.m_LevelPlayers[Game.m_turnId];
            // The camera follows the entity whose turn it is, except for kinds 2 and 8.
            int kind = current[0];
            if (kind != 2 && kind != 8)
                Game.focusOn(current);
            // 0x20 is ignored in the listed m_gameState states. In state 1 it switches menus 3 and 4 unless
            // m_CurrMenu is 5 or 7, in which case nothing happens. In every other state it
            // raises menu event 9.
            if ((Game.m_joystick & 0x20) != 0 && Game.m_gameState != 28 &&
                    Game.m_gameState != 27 && Game.m_gameState != 5 &&
                    Game.m_gameState != 6 && Game.m_gameState != 25 &&
                    Game.m_gameState != 45 && Game.m_gameState != 3 &&
                    Game.m_gameState != 26 && Game.m_gameState != 40 &&
                    Game.m_gameState != 36 && Game.m_gameState != 42 &&
                    Game.m_gameState != 37 && Game.m_gameState != 46 &&
                    Game.m_gameState != 50 && Game.m_gameState != 38
                    && Game.m_gameState != 13 && Game.m_gameState != 31
                    && Game.m_gameState != 24) {
                // In state 1, 0x20 flips between menus 3 and 4 and sets vars[52] to 27.
                if (Game.m_gameState == 1 && ((XMLMenuSystem.m_CurrMenu !=
                        5) && (XMLMenuSystem.m_CurrMenu != 7))) {
                    nextScene = -1;
                    Game.vars[52] = 27;
                    if (XMLMenuSystem.m_CurrMenu == 3)
                        XMLMenuSystem.SetMenu(4, false);
                    else XMLMenuSystem.SetMenu(3, false);
                } else if (Game.m_gameState != 1) menuEvent = 9;
            }
            // 0x40 in state 29 zeroes vars[28] so that state's countdown finishes on this pass.
            // Outside the player's turn, and not in state 46, it also cycles vars[50] through 0, 1
            // and 2, which sets how many passes later frames run.
            if ((Game.m_joystick & 0x40) != 0) {
                if (Game.m_gameState == 29) Game.vars[28] = 0;
                if (Game.m_turnId != 0 && Game.m_gameState != 46) {
                    Game.vars[50]++;
                    if (Game.vars[50] > 2) Game.vars[50] = 0;
                }
            }
            // vars[4] is the number of entities updated. An exception from updateEntity is
            // swallowed and leaves result at 0. A positive result from a later entity replaces an
            // earlier one.
            for (int i = 0; i < Game.vars[4]; i++) {
                int result = 0;
                int[] currentEntity = Game.m_LevelPlayers[i];
                try {
                    result = Game.updateEntity(currentEntity, i);
                } catch (Exception e) { }
                // On level 9, this runs once per entity, so laserTarget()[4] drops by vars[4] on
                // each pass.
                if (Game.m_CurrentLevel == 9) Game.laserTarget()[4]--;
                // Only positive results count as a scene request.
                if (result > 0) nextScene = result;
            }
            int eventScene;
            // A positive scene from checkEvents overrides any scene chosen by the entity updates.
            if ((eventScene = Game.checkEvents()) > 0) nextScene = eventScene;
            Game.updateObjects(); Game.updateEffects();
            // On levels 10 to 15, vars[25] above 0 forces scene 30. It also applies state 8 to the
            // current turn's entity and state 17 to the player, and stops all sound, overriding
            // any scene chosen earlier in this pass.
            if ((Game.m_CurrentLevel >= 10) && (Game.m_CurrentLevel <= 15)) {
                // The m_gameState != 30 guard keeps this from firing again on later passes once scene
                // 30 has been chosen.
                if ((Game.vars[25] > 0) && (Game.m_gameState != 30)) {
                    nextScene = 30;
                    Game.applyEntityState(Game.m_LevelPlayers[Game.m_turnId], Game.m_turnId,
                            8);
                    Game.applyEntityState(Game.m_LevelPlayers[0], 0, 17);
                    DDLSound.stopAllSound();
                }
            }
            // On level 9 the camera is retargeted after the entity updates. The state machine
            // below can still refocus it.
            if (Game.m_CurrentLevel == 9) Game.focusOn(Game.missileOrCamera());
            // The state machine only runs when nothing above has chosen a scene on this pass.
            if (nextScene <= 0) {
                switch(Game.m_gameState) {
                    case 1:
                        // A heard timed grenade explosion, or a forced redeal, resets the sub-turn
                        // to 0. The checks below then start a new deal when the hand is not full.
                        if ((Game.m_guardsHeardGrenade && Game.m_grenadeTimedExplosion) ||
                                Game.forceReDeal) {
                            
                            Game.m_guardsHeardGrenade = false;
                            Game.m_grenadeTimedExplosion = false;
                            Game.forceReDeal = false;
                            Game.m_subTurnId = 0;
                        }
                        if (Game.m_subTurnId == 0) Game.flags[20] = false;
                        // Scene 22 deals into the hand, which holds at most six cards, so it is only
                        // entered while m_numCardsInHand is below 6.
                        if (Game.m_subTurnId == 0 && Game.m_numCardsInHand < 6) {
                            
                            nextScene = 22;
                        } else if (!Game.flags[8] && Game.flags[15]) {
                            
                            Game.flags[8] = true;
                            Game.m_storyLine = 0;
                            Game.m_storyNumber = 35;
                            // Scene 51 ends by entering the scene stored in m_gameStateNext. flags[8] and
                            // flags[3] make each of these two entries happen at most once.
                            Game.Game_SetState(51);
                            Game.m_gameStateNext = 43;
                        } else if (!Game.flags[3] && Game.vars[25] > 0
                                && Game.m_CurrentLevel == 0) {
                            
                            Game.flags[3] = true;
                            Game.m_storyNumber = 2;
                            if (Game.m_grenadeTimedExplosion) Game.m_subTurnId = 0;
                            Game.m_storyLine = 0;
                            Game.Game_SetState(51);
                            Game.m_gameStateNext = 37;
                        }
                        // The menu gets the joystick in state 1 whichever branch above ran.
                        XMLMenuSystem.update(Game.m_joystick);
                        break;
                    case 2:
                        // State 2 switches to 3 at once through Game_SetState rather than through
                        // nextScene.
                        Game.Game_SetState(3);
                        break;
                    case 3:
                        // Any joystick input in state 3 lays out the player's move path.
                        if (Game.m_joystick != 0)
                            Game.layMovePath(Game.m_joystick, Game.m_LevelPlayers[0]);
                        break;
                    case 5: {
                        int cur_key = Game.m_joystick;
                        int[] player = Game.m_LevelPlayers[0];
                        // Direction bits set the player heading in player[20]: 4→0, 2→64, 8→128,
                        // 1→192. When several bits are set the last test wins, so 4|1 gives 192.
                        // The quarter (heading >> 6) is used again in state 31.
                        if ((cur_key & 4) != 0) player[20] = 0;
                        if ((cur_key & 2) != 0) player[20] = 64;
                        if ((cur_key & 8) != 0) player[20] = 128;
                        if ((cur_key & 1) != 0) player[20] = 192;
                        // 0x50 covers bits 0x40 and 0x10, and either one confirms into scene 6.
                        if ((cur_key & 0x50) != 0) nextScene = 6;
                        // 0x20 is tested after 0x50, so it wins when both are set. When m_turnId
                        // is 0, it also restores the player position and heading from
                        // vars[18..20].
                        if ((cur_key & 0x20) != 0) {
                            if (Game.m_turnId == 0) {
                                Game.m_LevelPlayers[0][1] = Game.vars[18];
                                Game.m_LevelPlayers[0][2] = Game.vars[19];
                                Game.m_LevelPlayers[0][20] = Game.vars[20];
                                Game.vars[15] = 0;
                            }
                            nextScene = 3;
                        }
                        break;
                    }
                    case 6:
                        if (Game.m_joystick != 0)
                            XMLMenuSystem.update(Game.m_joystick);
                        break;
                    case 13:
                        // Bits 1|8 step backward and bits 2|4 step forward through vars[39] slots,
                        // wrapping at both ends and skipping slots with a targetable() value of 0. At
                        // least one slot must be targetable, or the loop never ends.
                        if ((Game.m_joystick & 9) != 0) {
                            // player[26] holds the selected target slot, an index below vars[39].
                            int slot = Game.m_LevelPlayers[0][26];
                            do {
                                if (--slot < 0) slot = Game.vars[39] - 1;
                            } while (Game.targetable()[slot] == 0);
                            Game.m_LevelPlayers[0][26] = slot;
                        }
                        if ((Game.m_joystick & 6) != 0) {
                            int slot = Game.m_LevelPlayers[0][26];
                            do {
                                if (++slot >= Game.vars[39]) slot = 0;
                            } while (Game.targetable()[slot] == 0);
                            Game.m_LevelPlayers[0][26] = slot;
                        }
                        // Confirming enters state 8. 0x20 writes m_gameState = 1 directly instead
                        // of calling Game_SetState, and reopens menu 4 with the card that was
                        // selected.
                        if ((Game.m_joystick & 0x50) != 0)
                            Game.Game_SetState(8);
                        else if ((Game.m_joystick & 0x20) != 0) {
                            Game.m_gameState = 1;
                            XMLMenuSystem.SetMenu(4, false);
                            XMLMenuSystem.m_Selection = Game.m_cardSelected;
                        }
                        // The camera follows the selected slot on every pass.
                        Game.focusOn(Game.entityAt(Game.m_LevelPlayers[0][26]));
                        if ((Game.m_CurrentLevel == 9) && ((Game.selectedEntity() ==
                                Game.m_LevelPlayers[1]) || (Game.selectedEntity() ==
                                Game.bossPartTable[1]) ||
                                (Game.selectedEntity() == Game.bossPartTable[0]) ||
                                (Game.selectedEntity() == Game.bossPartTable[2]))) {
                            // On level 9, for entity 1 or the first three boss parts, the focus is
                            // offset from the selected entity by 1 << 21 on x and 1 << 22 on y.
                            // focusPoint[3] keeps its earlier value.
                            Game.focusPoint[1] = Game.selectedEntity()[1] -
                                    (1 << 21); Game.focusPoint[2] =
                                    Game.selectedEntity()[2] - (1 << 22);
                            Game.focusOn(Game.focusPoint);
                        }
                        break;
                    case 15:
                        // Field 14 of the current turn's entity picks the next scene. Cases 2 to 6
                        // fall through into 7 to 9. Any value not listed leaves nextScene at -1,
                        // so state 15 repeats on the next pass.
                        switch(Game.m_LevelPlayers[Game.m_turnId][14]) {
                            case 2: case 3: case 4: case 5: case 6:
                                
                            case 7: case 8: case 9:
                                nextScene = 20;
                                Game.flags[15] = true;
                                break;
                            case 11: nextScene = 41; break;
                            case 1: case 10: nextScene = 16; break;
                        }
                        break;
                    // States 19 and 20 both hand over to scene 28 on their next pass.
                    case 19: nextScene = 28; break;
                    case 18:
                        // This is true whenever m_subTurnId is 1 or more.
                        if ((Game.m_subTurnId + 1) >= 2)
                            Game.applyEntityState(Game.m_LevelPlayers[Game.m_turnId],
                                    Game.m_turnId, 8);
                        nextScene = 19;
                        break;
                    case 20: nextScene = 28; break;
                    case 21: case 39:
                        // On level 9 effects are not tracked, so the camera stays on
                        // missileOrCamera. vars[51] and vars[52] then keep whatever values they
                        // held before.
                        if (Game.m_CurrentLevel != 9) {
                            for (int i = 0; i < 12; i++) {
                                // All 12 effects are scanned, so the last matching effect decides
                                // the focus and the coordinates later passed to endExplosion.
                                if (((Game.effects()[i][11] & 0x800) == 0) &&
                                        ((Game.effects()[i][17] == 1) ||
                                        (Game.effects()[i][17] == 4))) {
                                    Game.focusPoint[1] = Game.effects()[i][1];
                                    Game.focusPoint[2] = Game.effects()[i][2];
                                    Game.focusPoint[3] = Game.effects()[i][3];
                                    Game.focusOn(Game.focusPoint);
                                    Game.vars[51] = Game.effects()[i][1];
                                    Game.vars[52] = Game.effects()[i][2];
                                }
                            }
                        }
                        // vars[28] counts down the explosion. When it runs out, the story with
                        // number 16 plays once if flags[6] is set and flags[4] is not; otherwise
                        // endExplosion decides the scene from the tracked point, or
                        // m_gameStateNext is used when it returns 0.
                        if (--Game.vars[28] <= 0) {
                            int hitScene;
                            if (Game.flags[6] && !Game.flags[4]) {
                                Game.flags[4] = true;
                                Game.m_storyNumber = 16;
                                Game.m_storyLine = 0;
                                nextScene = 51;
                                Game.m_gameStateNext = 37;
                            } else if ((hitScene = Game.endExplosion(Game.vars[51],
                                    Game.vars[52])) != 0) nextScene = hitScene;
                            else nextScene = Game.m_gameStateNext;
                        }
                        break;
                    case 22:
                        // The menu is updated with no input while dealing.
                        XMLMenuSystem.update(0);
                        // Every fifth pass, one card is moved from drawPile[vars[31]] into the
                        // hand, until six cards are held.
                        if (--Game.vars[35] <= 0 && Game.m_numCardsInHand < 6) {
                            Game.vars[35] = 5;
                            // m_numCardsInHand is used as the slot before it is incremented, so
                            // cards fill slots 0 to 5 in order. vars[31] is the read position in
                            // drawPile.
                            Game.m_CardsInHand[Game.m_numCardsInHand] = Game.drawPile[Game.vars[31]];
                            Game.vars[31]++;
                            Game.m_numCardsInHand++;
                            XMLMenuSystem.SetMenu(4, false);
                        }
                        // An exhausted draw pile (vars[31] reaching vars[34]) takes priority over a
                        // full hand.
                        if (Game.vars[31] >= Game.vars[34]) {
                            nextScene = 23;
                            break;
                        } else if (Game.m_numCardsInHand == 6) {
                            nextScene = 1;
                        }
                        break;
                    case 23:
                        // After vars[36] counts down, the draw position goes back to 0 and dealing
                        // resumes from the start of drawPile.
                        if (--Game.vars[36] <= 0) {
                            Game.vars[31] = 0;
                            nextScene = 22;
                        }
                        break;
                    // These states are driven only by the menu.
                    case 24: case 25: case 26: case 27: case 36: case 37: case 38:
                    case 40: case 42: case 43: case 45: case 46: case 50:
                        XMLMenuSystem.update(Game.m_joystick);
                        break;
                    case 28:
                        // When bit 0x800 is set in field 11 of the current turn's entity, the
                        // sub-turn moves to at least 1, the countdown is set to -1 and flags[15]
                        // is set.
                        if ((Game.m_LevelPlayers[Game.m_turnId][11] & 0x800) != 0) {
                            if (Game.m_subTurnId == 0) Game.m_subTurnId = 1;
                            Game.vars[28] = -1;
                            Game.flags[15] = true;
                        }
                        // This is true when m_subTurnId is 0, or when m_subTurnId is 1 and m_turnId is
                        // 0.
                        if ((Game.m_subTurnId + 1) <= 2 && ((Game.m_subTurnId + 1) < 2
                                || Game.m_turnId == 0)) {
                            // On the player's turn the selected card is discarded and the sub-turn
                            // advanced, unless dontUseTheCard or forceReDeal is set.
                            // dontUseTheCard lasts one pass and is cleared either way. Reaching
                            // sub-turn 2 stays in 28; otherwise play returns to the card menu in
                            // state 1.
                            if (Game.m_turnId == 0) {
                                if (!Game.dontUseTheCard && !Game.forceReDeal) {
                                    Game.discardCard(Game.m_cardSelected); Game.m_subTurnId++;
                                    Game.flags[17] = false;
                                }
                                Game.dontUseTheCard = false;
                                if (Game.m_subTurnId == 2) nextScene = 28;
                                else nextScene = 1;
                            } else {
                                // Other turns advance the sub-turn and go to state 15, where field
                                // 14 of the entity picks its action.
                                Game.m_subTurnId++; nextScene = 15;
                                Game.flags[17] = false;
                            }
                        } else if (Game.m_turnId == 0) {
                            Game.flags[20] = false;
                            XMLMenuSystem.update(Game.m_joystick);
                        } else if (--Game.vars[28] <= 0 && Game.flags[15]) {
                            Game.m_subTurnId = 2;
                            int menuScene;
                            if ((menuScene = Game.EndCurrentTurn()) != 0)
                                nextScene = menuScene;
                        }
                        break;
                    case 29:
                        if (--Game.vars[28] <= 0) {
                            // The level number is raised before the end-of-run test, so the test
                            // sees the next level.
                            Game.m_CurrentLevel++;
                            // The run ends after m_CurrentLevel passes 15 on game type 2 or passes 9 on
                            // game type 0, and it always ends on game type 1. Otherwise menu
                            // event 6 continues it.
                            if ((Game.m_gameType == 2 &&
                                    Game.m_CurrentLevel > 15) || (Game.m_gameType == 0 &&
                                    Game.m_CurrentLevel > 9) || Game.m_gameType == 1) {
                                menuEvent = 4;
                                // With demo mode "2" the return menu is 15. Otherwise it is 0 and
                                // music 0 starts.
                                if (XMLMenuSystem.msdemoMode.equals("2")) Game.m_loadReturnMenu = 15;
                                else {
                                    Game.m_loadReturnMenu = 0;
                                    DDLSound.playMusic(0, false);
                                }
                            } else {
                                menuEvent = 6;
                            }
                        }
                        break;
                    case 30:
                        // vars[28] is held at -20. From the pass it reaches -20, the menu takes
                        // input and menu 15 is forced unless 15 or 18 is already shown. Entering
                        // with vars[28] at 0 takes 20 passes.
                        if (--Game.vars[28] <= -20) {
                            Game.vars[28] = -20;
                            XMLMenuSystem.update(Game.m_joystick);
                            if ((XMLMenuSystem.m_CurrMenu != 15) && (XMLMenuSystem.m_CurrMenu != 18))
                                XMLMenuSystem.SetMenu(15, false);
                        }
                        break;
                    case 31: {
                        int[] player = Game.m_LevelPlayers[0];
                        // The camera is pointed at focusPoint before it is recomputed below, so it
                        // shows the point from the previous pass.
                        Game.focusOn(Game.focusPoint);
                        // The coneOrigins() row is the heading quarter plus 4 per player[30]. For
                        // example, heading 128 with player[30] equal to 1 selects row 2+4=6. The
                        // difference is shifted left by 21.
                        Game.focusPoint[1] = player[1] + ((Game.gridCursor()[0]
                                - Game.coneOrigins()[(player[20] >> 6) +
                                (player[30] << 2)][0]) << 21);
                        Game.focusPoint[2] = player[2] + ((Game.gridCursor()[1]
                                - Game.coneOrigins()[(player[20] >> 6) +
                                (player[30] << 2)][1]) << 21);
                        int transitionScene;
                        // aimThrow handles the joystick, and a positive return is the scene to
                        // enter.
                        if ((transitionScene = Game.aimThrow(Game.m_joystick))
                                > 0) {
                            nextScene = transitionScene;
                        }
                        break;
                    }
                    case 35:
                        // While the countdown is above 15, the camera follows the entity at the
                        // index in player[26], unless bit 0x800 is set in its field 11.
                        if (Game.vars[28] > 15) {
                            if ((Game.m_LevelPlayers[Game.m_LevelPlayers[0][26]][11] & 0x800) == 0)
                                Game.focusOn(Game.m_LevelPlayers[Game.m_LevelPlayers[0][26]]);
                        }
                        if (--Game.vars[28] <= 0) nextScene = Game.m_gameStateNext;
                        break;
                    case 44:
                        // With flags[15] set, the tour advances vars[24] every 20 passes and ends
                        // in state 1 when it reaches the player entity. 0x40 skips the tour at any
                        // time.
                        if (Game.flags[15]) {
                            if (--Game.vars[28] <= 0) {
                                Game.flags[15] = false;
                                Game.vars[28] = 20; Game.vars[24]++;
                                if (Game.tourOrder[Game.vars[24]] == Game.m_LevelPlayers[0])
                                    nextScene = 1;
                            }
                        }
                        Game.focusOn(Game.tourOrder[Game.vars[24]]);
                        if ((Game.m_joystick & 0x40) != 0) nextScene = 1;
                        break;
                    case 47:
                        // vars[7] is the index of the entity currently being shown.
                        Game.focusOn(Game.m_LevelPlayers[Game.vars[7]]);
                        if (Game.flags[15]) {
                            switch(Game.m_LevelPlayers[Game.vars[7]][0]) {
                                case 1: case 7:
                                    // vars[28] is reset to 40 before each kind 1 or 7 entity is
                                    // shown and checked here before it is decremented, so the
                                    // route is laid on the first pass for that entity.
                                    if ((Game.vars[28] == 40)) {
                                        Game.m_gameStateNext = 28;
                                        // Bit 0x200 is set in field 11, and a route toward the
                                        // player's position is laid with field 33 cleared.
                                        Game.m_LevelPlayers[Game.vars[7]][11] |= 0x200;
                                        Game.routeTo(Game.m_LevelPlayers[Game.vars[7]],
                                                Game.m_LevelPlayers[0][1],
                                                Game.m_LevelPlayers[0][2]);
                                        Game.m_LevelPlayers[Game.vars[7]][33] = 0;
                                        boolean aligned_stack = false;
                                        // Step back while another entity ends on the same cell
                                        do {
                                            aligned_stack = false;
                                            // Starts at 1, so entity 0 is never compared.
                                            for (int i = 1; i < Game.vars[4]; i++) {
                                                if (i != Game.vars[7] &&
                                                        (Game.m_LevelPlayers[i][11] & 0x800) == 0 &&
                                                        (Game.m_LevelPlayers[i][14] == 1) &&
                                                        (Game.m_LevelPlayers[i][33]) == 0 &&
                                                        (Game.routes()[i] != null) &&
                                                        (Game.routes()[Game.vars[7]] != null)) {
                                                    // Field 0 of a routes() entry is a 1-based pair
                                                    // index, and pair k sits at positions 1+2(k-1) and
                                                    // 2+2(k-1). For example, index 3 reads positions 5
                                                    // and 6.
                                                    int endPair = Game.routes()[i][0];
                                                    int endX = Game.routes()[i][1 + ((endPair - 1) << 1)];
                                                    int endY = Game.routes()[i][1 + ((endPair - 1) << 1) + 1];
                                                    int ownEndX = Game.routes()[Game.vars[7]][1 +
                                                            ((Game.routes()[Game.vars[7]][0] - 1) << 1)];
                                                    int ownEndY = Game.routes()[Game.vars[7]][1 +
                                                            ((Game.routes()[Game.vars[7]][0] - 1) << 1) + 1];
                                                    if ((endX == ownEndX) && (endY == ownEndY)) aligned_stack = true;
                                                }
                                            }
                                            if (aligned_stack &&
                                                    (Game.routes()[Game.vars[7]] != null) &&
                                                    (Game.routes()[Game.vars[7]][0] > 1)) {
                                                
                                                // The route is shortened by one pair, so it ends one
                                                // step earlier. The loop stops at one pair or once
                                                // no other route ends on the same cell.
                                                Game.routes()[Game.vars[7]][0]--;
                                            }
                                        } while (aligned_stack && Game.routes()[Game.vars[7]][0] > 1);
                                    }
                                    break;
                                case 8:
                                    // Kind 8 entities get a countdown of 120, so their state 43 is
                                    // applied on their first pass.
                                    if ((Game.vars[28] == 120)) {
                                        Game.m_gameStateNext = 28;
                                        Game.m_LevelPlayers[Game.vars[7]][11] |= 0x200;
                                        Game.applyEntityState(Game.m_LevelPlayers[Game.vars[7]],
                                                Game.vars[7], 43);
                                    }
                                    break;
                            }
                            // Moves to the next entity with a nonzero alive entry. Once the index
                            // passes vars[4], the scene stored in m_gameStateNext is entered.
                            if (--Game.vars[28] <= 0) {
                                // Moves to the next entity whose alive entry is nonzero.
                                do { Game.vars[7]++; } while ((Game.vars[7] <
                                        Game.vars[4]) && (Game.alive[Game.vars[7]]
                                        == 0));
                                if (Game.vars[7] >= Game.vars[4]) {
                                    nextScene = Game.m_gameStateNext;
                                } else {
                                    Game.focusOn(Game.m_LevelPlayers[Game.vars[7]]);
                                    // Kind 8 entities are shown for 120 passes and all others for
                                    // 40.
                                    if (Game.m_LevelPlayers[Game.vars[7]][0] == 8) {
                                        Game.vars[28] = 120;
                                    } else {
                                        Game.vars[28] = 40;
                                    }
                                }
                            }
                            
                        }
                        break;
                    case 48:
                        // vars[25] drops by one on each pass, but not below 0.
                        if (--Game.vars[28] <= 0) nextScene = 28;
                        Game.vars[25]--;
                        if (Game.vars[25] < 0) Game.vars[25] = 0;
                        break;
                    case 49:
                        // State 49 only waits for its countdown before moving to scene 28.
                        Game.vars[28]--;
                        if (Game.vars[28] <= 0) nextScene = 28;
                        break;
                    case 51:
                        if ((Game.flags[15])) {
                            // flags[19] makes this start-up run only once. It stops all sound,
                            // plays sound entry 5 and calls delay(800).
                            if (!Game.flags[19]) {
                                Game.flags[19] = true;
                                Game.vars[42] = 0;
                                DDLSound.stopAllSound();
                                DDLSound.playSound(Game.m_soundIndexes[5], false);
                                Game.delay(800);
                            }
                            Game.vars[41]++;
                            // vars[41] cycles through 0..21. After 25 passes, the scene stored in
                            // m_gameStateNext is entered.
                            if (Game.vars[41] >= 22) Game.vars[41] = 0;
                            if (++Game.vars[42] >= 25) nextScene = Game.m_gameStateNext;
                        }
                        break;
                }
            }
            // A chosen scene is applied before any menu event.
            if (nextScene > 0) Game.Game_SetState(nextScene);
            if (menuEvent > 0) Game.setMasterState(menuEvent);
            // After any handled input, the cooldown is reset to 3 and both the joystick and the
            // debounced key are cleared, so each press acts on only one pass.
            if (Game.m_joystick != 0) {
                Game.vars[23] = 3; Game.m_joystick = 0; Game.m_rawKeyCodeDebounced = 0;
            }
            // vars[50] values of 0, 1 and 2 give one, two and three passes. Any other value gives
            // one pass.
            pass++;
            // Number of passes per frame depends on vars[50]
        } while (Game.vars[50] == 0 && pass <= 0
                || Game.vars[50] == 1 && pass <= 1
                || Game.vars[50] == 2 && pass <= 2);
    }
    
}
