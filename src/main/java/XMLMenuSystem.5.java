class XMLMenuSystem {

    public static Game m_menuGameInst;
    public static int m_selectedLanguage = -1;
    public static int m_soundOption = 0;
    public static int m_menuSystemID;
    public static int m_Selection;
    private static int m_loadingFontHeight;
    public static byte[] m_softKeyText = new byte[2];
    public static int[] m_WorkArray;
    public static boolean m_popupMenuOn;
    private static int deckEditerEditingCard = 0;
    private static int m_deckEditor_LocalSelection = 0;
    private static int m_connectionMode;
    public static int savedGameLevel;

        /****************************************************/
        /* Handles menu events; returns the key state flags,	*/
        /* possibly with some bits cleared.					*/
        /****************************************************/
        private static int onMenuAction( int menuSystemId,int menuFuncParam1,int menuFuncParam2, int action )
        {
        	switch(menuSystemId)
        	{
        	case 1:
        		switch( action )
        		{
        		case 3:
        			// Mask 0x50 fires when either 0x40 or 0x10 is set.
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				m_menuGameInst.setMachineState(6);
        			}
        			break;
        		case 4:
        			if ((menuFuncParam2 & 0x50) != 0)
        			{
        				// Slot 0 is added to 10, so a choice of 0 gives level 10 and a choice of 3
        				// gives level 13.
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
        			// The language is stored on every event. Only a 0x20 event reloads parts 0 and
        			// 1 of the current menu system, after m_loadingFontHeight is reset to 0.
        			m_selectedLanguage = m_WorkArray[2];
        			if ((menuFuncParam2 & 0x20) != 0)
        			{
        				m_loadingFontHeight = 0;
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
        				// In slot 1, 0 means vibration on and 1 means off. Switching it on plays a
        				// vibration of 400.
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
        				// changes sound without any write.
        				m_menuGameInst.WriteRMSData(255);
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
        				// In slot 0, 0 means sound on, while m_soundOption uses the opposite
        				// values, 1 for on and 0 for off.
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
        				// Setting slot 62 to 1 after any count change stops the automatic deck
        				// build in action 64, which runs only while slot 62 is 0.
        				m_WorkArray[62] = 1;

        				// Selections 0 and 1 both address card 0. Indices past
        				// m_NumDeckEditorCardsAvailable move on into the second array. For
        				// example, with 20 available cards, selection 23 gives whichCard 22, which
        				// becomes card 2 of the second array, and its count sits at index 2*3+2 =
        				// 8.
        				int whichCard = m_deckEditor_LocalSelection-1;
        				if (whichCard < 0)
        					whichCard = 0;

        				// Remove one copy of the selected card
        				if ((menuFuncParam2 & 1) != 0)
        				{
        					if(whichCard<m_menuGameInst.m_NumDeckEditorCardsAvailable)
        					{
        						// Each card takes three ints, and +2 holds the chosen count. A
        						// decrement is clamped so the count never drops below zero.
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
        						// An increment is capped at the value in +1, so the chosen count
        						// stays between 0 and that limit.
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
        				// Clearing 0x01 and 0x20 means the 30-card check below fires on this pass
        				// only when 0x40 is set, and the caller never sees those two bits after a
        				// count change. This is the only place where the returned flags differ
        				// from the ones passed in.
        				menuFuncParam2 &= ~0x21;
        			}

        			// Any total other than exactly 30 opens popup 9 with slot 98 set to 51. Slot
        			// 99 is 0 when there are too many cards and 1 when there are too few. Only a
        			// total of exactly 30 moves on to menu 13.
        			if ((menuFuncParam2 & 0x60) != 0)
        			{
        				// The deck must hold exactly 30 cards
        				int m_totalCardsSelected = CalcTotalCardsSelected();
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
        					// The deck is built automatically only while slot 62 is still 0, that
        					// is, before any manual count change.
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
        				// Only levels 0 to 9 of game type 0 are saved. Action 4 of menu system 1
        				// starts at level 10 or above with type 2, so those games never reach this
        				// save.
        				if(m_menuGameInst.m_CurrentLevel>=0 && m_menuGameInst.m_CurrentLevel<=9)
        				{
        					if(m_menuGameInst.m_gameType==0)
        					{
        						savedGameLevel = 1;
        						// The write with 255 and the saved-game count follow only when the
        						// level write returns 0.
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
        				// In state 24 the choice goes straight to state 28 without a follow-up
        				// menu.
        				if( m_menuGameInst.m_gameState == 24 )
        				{
        					m_menuGameInst.Game_SetState( 28 );
        				}
        				else
        				{
        					// Types 0, 2 and 4 open menu 7, and types 1 and 3 open menu 5. Any
        					// other type opens nothing.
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
        				// The card comes from m_cardSelected and not from m_Selection, which can
        				// change while this menu is open.
        				m_menuGameInst.m_UseCardId = m_menuGameInst.m_CardsInHand[m_menuGameInst.m_cardSelected];
        				int cardOffset = m_menuGameInst.m_UseCardId*12;
        				switch( m_menuGameInst.m_CardType[cardOffset+7] )
        				{
        				case 0:
        					m_menuGameInst.Game_SetState(25);
        					break;
        				case 1:
        					if( action == 34 )
        					{
        						m_menuGameInst.Game_SetState(25);
        						// This break leaves the card-type switch, so action 34 on a type 1
        						// card goes only to state 25.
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
        						// Each card type holds 12 ints. The offsets read here are +2, +3,
        						// +5, +6, +9 and +11.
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
        								// Card ids 21 and 32 override the weapon type read from
        								// +9.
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
        								// For example, 300 health plus a card value of 80 is
        								// clamped to 350.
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
        						// This break skips the state 2 fallback below. Only action 35 on a
        						// type 3 card reaches that fallback. Category and effect pairs not
        						// matched here leave the game state as it is.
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
        			// Action 36 maps to slot 0 and action 37 to slot 1. The preview above indexes
        			// m_Equipment by m_Selection, not by this slot.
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
        				// In state 45 the forced equip cannot be backed out of. Elsewhere the
        				// player returns to state 1 and the menu for the card type reopens.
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

        			if ((menuFuncParam2 & 0x12) != 0)
        			{
        				m_menuGameInst.m_storyLine++;
        				// The line is clamped to the last one. 0x10 on the last line ends the
        				// story, but 0x02 on the last line only stays put.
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
        					// The current state is set again so that it takes in the new line.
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

        			// The && binds before the ||. This branch runs either on 0x40 without 0x10, or
        			// when a 0x10 advance was already at the last line. Its break skips the 0x20
        			// handling below.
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
        						// The grenade and re-deal flags are all cleared before state 22,
        						// so they cannot trigger a second re-deal.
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
        				// A nextState of 0 means no transition, so state 0 can never be reached
        				// from here.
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
        					// State 27 is replaced by assigning the field directly, without
        					// Game_SetState.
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
        			// With no flags at all, the counter counts down. For example, from 3 the third
        			// idle call reaches 0 and opens menu 5. Any flag opens menu 5 at once.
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
        			// Unlike action 8, 0x40 also applies this option here, and switching sound on
        			// plays sound 5 instead of music.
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
        			// Unlike action 7, no data is written here, and 0x50 also applies the option.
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
        				// The popup is closed only if one is showing.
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
}
