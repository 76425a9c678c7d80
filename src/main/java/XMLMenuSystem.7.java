class XMLMenuSystem {

	
	static public Game m_menuGameInst;
	
	// Menu Display Array
	private static byte[][] m_codedTextArray;

	public static int[] m_WorkArray;

	
	private static int ctaoffset=0;

	private static int m_deckEditor_LocalSelectionSX=0;
	private static int m_deckEditor_MaxCardSelection=0;



	private static int cardBgCols[]={0x4EA1,0x6DB136,0x716B6F,0xEF372D};
	
	// Converts the Card Index in the Player Deck to work array locations for display
	private static void SetCurrentlySelectedCardArray(final int cardIndex, final int line)
	{
		// Each card type takes 12 ints in Game.m_CardType, so card 3 starts at 36.
		final int Aptr=12*cardIndex;
		
		// Passing -1 refreshes the card details without moving the selection.
		if(line!=-1)
		{
			// Each display line owns 3 work slots with its selected flag first, so line 2 uses
			// slot 7. The old line's flag is cleared before the new line is stored.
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
			// Line 0 becomes one 3-byte string, in the same layout AddStringToCodedTextArray
			// writes.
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
	
	private static void SetDeckLineEntry(final int cardIndex,final int filePos, final int LineIndex)
	{
		final int Aptr=12*cardIndex;

		m_WorkArray[filePos+0]=Game.m_CardType[Aptr+2];
		m_WorkArray[filePos+1]=Game.m_CardType[Aptr+3];
		m_WorkArray[filePos+2]=Game.m_CardType[Aptr+8];
		m_WorkArray[filePos+3]=LineIndex;
	}
	

	/**
	 * Each coded line keeps a string count in byte 0, then per string a 2-byte little-endian
	 * length and its bytes. Returns the next free offset, e.g. "1/3" at offset 1 fills bytes 1..5
	 * and returns 6.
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
	
	private static int CalcTotalCardsSelected()
	{
		int totalSelected=0;
		for(int i=0;i<m_menuGameInst.m_NumDeckEditorCardsAvailable;i++)
		{
			// Available cards are triples: card index, maximum count, selected count.
			totalSelected+=(byte)m_menuGameInst.m_DeckEditorAvailableCards[(i*3)+2];
		}
		return totalSelected;
	}
	
	private static void UpdateDeckEditorLines()
	{
		// Offset starts at 1 because byte 0 holds the string count.
		ctaoffset=1;
		m_codedTextArray[0][0]=0;
		
		byte[] valueSelected={'0','0','/','0','0'};
		final int tsel=CalcTotalCardsSelected();
		// Two digits, so a total of 27 shows as "27/30".
		valueSelected[0]=(byte)('0'+tsel/10);
		valueSelected[1]=(byte)('0'+tsel%10);
		final int deckSize=30;
		valueSelected[3]=(byte)('0'+deckSize/10);
		valueSelected[4]=(byte)('0'+deckSize%10);

		ctaoffset=AddStringToCodedTextArray("Totals "+new String(valueSelected),ctaoffset,0);
		
		int totalItems=0;
		for(int i=0;i<m_deckEditor_MaxCardSelection;i++)
		{
			try
			{
				if((m_deckEditor_LocalSelectionSX+i)<m_menuGameInst.m_NumDeckEditorCardsAvailable)
				{
					// Each row takes 4 work slots from slot 2. The last slot holds 0 for a local
					// card and 1 for a Bluetooth card.
					SetDeckLineEntry(m_menuGameInst.m_DeckEditorAvailableCards[((m_deckEditor_LocalSelectionSX+i)*3)+0],2+(i*4),0);
					char[] selectString={'1','/','3'};
					selectString[0]=(char)('0'+(byte)m_menuGameInst.m_DeckEditorAvailableCards[((m_deckEditor_LocalSelectionSX+i)*3)+2]);
					selectString[2]=(char)('0'+(byte)m_menuGameInst.m_DeckEditorAvailableCards[((m_deckEditor_LocalSelectionSX+i)*3)+1]);
						
					ctaoffset=AddStringToCodedTextArray(new String(selectString),ctaoffset,0);
				}
				else
				{
					if((m_deckEditor_LocalSelectionSX-m_menuGameInst.m_NumDeckEditorCardsAvailable+i) < (m_menuGameInst.m_NumDeckEditorCardsAvailable+m_menuGameInst.m_numBlueToothCards) )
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
