import javax.microedition.lcdui.Graphics;

class XMLMenuSystem
{
	
	public static Game m_menuGameInst = null;
	public static int m_soundOption = 0;
	public static int m_menuSystemID;

	public static int m_Selection;
	public static int m_CurrMenu;
	public static byte m_softKeyText[] = new byte[2];
	public static int m_GlobalArray[] = null;
	public static int m_WorkArray[] = null;
		
	private static boolean	m_DontScrollThisContainerHack = false;

	private static int  m_pauseReturnMenu = 0;

	public static int savedGameLevel;

	private static int RSK_back = 0;

	private static int m_deckEditor_MaxCardSelection = 0;
	private static int m_deckEditor_LocalSelection = 0;
	private static int m_deckEditor_LocalSelectionSX = 0;
	private static int m_deckEditor_LocalSelectionMax = 16;

	private static void onExit(int container_id, int widget_id)
	{		
		switch(container_id){
		case 0x01: // main menu
			switch(widget_id)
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
			switch(widget_id)
			{
			case 0: // back
				{
					Game.setMasterState(1);
					m_soundOption = m_GlobalArray[1];
	
					// A value of 1 in m_GlobalArray[1] means sound is on.
					DDLSound.setSoundOnOff((m_GlobalArray[1] == 1) ? true : false);
					DDLSound.playMusic(0, false);
					break;
				}
			}

			break;
		case 0x03: // in-game menu
			switch(widget_id)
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
	
					// Progress is only saved for levels 0 to 9 in game type 0.
					if(Game.m_CurrentLevel >= 0  &&  Game.m_CurrentLevel <= 9)
						if(Game.m_gameType == 0)
					{
						// If writing slot 1 returns 0, slot 255 is written instead.
						if(Game.WriteRMSData(1) == 0)
						{
							Game.m_NumSavedGames = 1;
							// everything failed so just create the save slot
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
					// State 27 is replaced by 1 before the master state changes, so it is not
					// carried over.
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
		
	private static int[] cardBgCols = new int[]{ 0x4EA1, 0x6DB136, 0x716B6F, 0xEF372D };

	private static void onMenuDrawBegin(Graphics graphics, int container_id, int widget_id)
	{
		if(container_id == 3)
		{
			// These flags must be reset at the start of every pass, or the card counter at index
			// 201 would keep growing across frames.
			m_WorkArray[200] = 0;	//	Clear the position offset flag
			m_WorkArray[201] = 0;	//	Initialise capture index
		}
	}
	
	private static void onMenuDrawEnd(Graphics graphics, int container_id, int widget_id)
	{
		if(Game.m_gameState != 45)
		if(container_id == 3  &&  (widget_id == 4 || widget_id == 5 || widget_id == 7 || widget_id == 11))
		{
			//	Draw the connector line between the selection and its target
			graphics.setClip(0, 0, 240, 304);
			
			graphics.setColor(0xFFFF00);
			{
				// Indices 210-213 hold the line's start x, y and end x, y, captured in
				// onPositionOverride during the same draw pass.
				int	m_minX = m_WorkArray[210], m_minY = m_WorkArray[211];
				int	m_maxX = m_WorkArray[212], m_maxY = m_WorkArray[213];
				
				// From here m_maxY holds the height rather than the end y.
				m_maxY -= m_minY;
				
				// The height is split so the horizontal segment sits halfway down. For example, a
				// start y of 100 and an end y of 131 give a height of 31, so y2 is 15 and y1 is
				// 16.
				int	y2 = m_maxY >> 1;
				int	y1 = m_maxY - y2;
				
				graphics.fillRect(m_minX, m_minY, 1, y1);
				// The width is widened by 1 so the segment covers both end columns. Drawing from
				// the smaller x makes this work whichever way the line runs.
				graphics.fillRect(Math.min(m_maxX, m_minX), m_minY + y1, Math.abs(m_minX - m_maxX) + 1, 1);
				graphics.fillRect(m_maxX, m_minY + y1, 1, y2);
			}
		}
	}

	private static boolean onPositionOverride(int container_id, int[] pos, int widget_id)
	{
		switch(container_id)
		{
		case 3:
			if(widget_id == 2)
			{
				//	Start offsetting the small cards
				m_WorkArray[200] = 1;
				m_WorkArray[203] = 0;
				
				// Index 201 counts the small cards drawn so far and index 202 holds the selected
				// one. The matching card gets a 2 pixel offset and records where the line ends.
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
	
	private static int oldMenuSelectionBeforeUpdate = 0;

	private static void ResetSmallCardPositions()
	{
			for(int i = 0; i < 6; ++i)
			{
				int	c = m_CardsInHandOffset(i);
				
					// Six slots of three ints fill indices 0 to 17: a visible flag, 0, and a
					// background colour.
					m_WorkArray[(i * 3) + 0] = (i >= Game.m_numCardsInHand)? 0 : 1;
					m_WorkArray[(i * 3) + 1] = 0;
					// This looks up cardBgCols by the card type, so m_CardType values must be 0 to
					// 3.
					m_WorkArray[(i * 3) + 2] = cardBgCols[Game.m_CardType[c + 0]];
			}
	}

	private static int onMenuSelectionChange(int container_id, int widget_id, int selection, int menu_func)
	{
		switch(container_id)
		{
		case 1:	//	Deck editor
			switch(widget_id)
			{
			case 8:	//	Scrollbar container
				if((menu_func & 0xC) != 0)
				{
					// When the selection passes the last visible row, it stays pinned there and
					// the list scrolls instead.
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
						
						// The scroll offset must stay within 0 to Max minus MaxCardSelection. For
						// example, 16 and 5 give at most 11.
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
						if((menu_func & 4) != 0)
						{
							m_deckEditor_LocalSelection--;
						}
						
						if((menu_func & 8) != 0)
						{
							m_deckEditor_LocalSelection++;
						}
						
						UpdateDeckEditorLines();
					}
				}
				
				// The editor scrolls its own lines, so the container is kept from scrolling too.
				m_DontScrollThisContainerHack = true;
				break;
				
			case 14:
				//	Redraw the cursor
				m_WorkArray[61] = 1;
				break;
			}
			break;
			
		case 3:
			switch(widget_id)
			{
			case 3:
				if(menu_func != 0)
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
				
				// This must be stored every call, or the next direction check would compare
				// against a stale value.
				oldMenuSelectionBeforeUpdate = selection;
				break;
				
			case 4:
				{
					//	Wrap cards in hand
					if(selection >= Game.m_numCardsInHand)
					{
						if((menu_func & 1) != 0)
						{
							selection = Game.m_numCardsInHand - 1;
						}
						else
						{
							selection = 0;
						}
					}

					SetCurrentlySelectedCardArray(Game.m_CardsInHand[selection], selection);
					
					// The sound plays only for moves with bits 0 or 1 set.
					if((menu_func & 3) != 0)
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
	
	/**
	 * Each card takes 12 consecutive entries in m_CardType.
	 */
	private static int m_CardsInHandOffset(int i)
	{
		return Game.m_CardsInHand[i] * 12;
	}
	
}
