import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class XMLMenuSystem
{

	// Menu resources
	private static int m_CompiledDataObjects = 0;
	private static int m_CompiledDataFonts   = 0;

	private static byte[] m_CompiledData;
	private static byte[] m_EntityData;
	
	public static char[] m_tempChars;
	public static Graphics m_menuGraphics;

	private static Image[][] m_ResourceBitmaps;
	private static byte[][] m_ResourceBinary;

	private static int m_menuTextBlockCache    = 0;
	private static int m_menuTextBlockLineNum  = 0;
	private static int m_menuTextBlockStart    = 0;
	private static int m_menuTextBlockStep     = 0;

	public static char[] m_menuTempBytes;
	private static int[] m_menuTextBlockLines;
	public static int[] m_WorkArray;


	
	private static int[] m_rgbArray;


	private static boolean m_AlphaEnabled;

	private static void CopyEntityData() {
		// Entity records lie between the objects and fonts offsets of the compiled data; copying
		// them to index 0 makes entity offsets relative to that section.
		int menusize=m_CompiledDataFonts-m_CompiledDataObjects;
		
		System.arraycopy(m_CompiledData,m_CompiledDataObjects,m_EntityData,0,menusize);
	}

	public static String msdemoMode = "0";
		

	public static void DrawMenuText(int x, int y, int font, char[] string, int str_off, int str_len, int pal, int flags, int align) {
		// Hide text starting with "DEMO" unless demo mode is "2"
		if (!msdemoMode.equals("2")) {
			// Text beginning with "DEMO" is skipped unless msdemoMode is "2"; DrawMenuTextSafe has
			// no such check.
			if ((new String(string, str_off, str_len)).indexOf("DEMO") == 0)
				return;
		}

		int font_height  = m_CompiledData[m_CompiledDataFonts + 6 * font + 2] & 0xff;
		int font_hspace  = m_CompiledData[m_CompiledDataFonts + 6 * font + 3];
		int font_vspace  = m_CompiledData[m_CompiledDataFonts + 6 * font + 4];
		if (m_CompiledData[m_CompiledDataFonts + 6 * font + 5] == 255)
			pal = 0;
		Image font_bitmap = m_ResourceBitmaps[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff][pal];
		byte[] font_binary = m_ResourceBinary[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff];
		if (font_binary == null)
			return;
		int glyph;

		// Flags use the Graphics anchor values: 8 RIGHT and 1 HCENTER shift x by the measured
		// width, 0x20 BOTTOM and 2 VCENTER shift y by the font height.
		if ((align & 9) != 0) {
			int str_width = TextWidth(font, string, str_off, str_len);
			if ((align & 8) != 0)
				x = x - str_width;
			else
				x = x - (str_width >> 1);
		}
		if ((align & 0x20) != 0)
			y = y - font_height;
		if ((align & 2) != 0)
			y = y - (font_height >> 1);

		int font_len = font_binary.length;

		// Glyph y offsets are measured up from this line, one font height below the top.
		y = y + font_height;

		for (; str_len > 0; str_len--, str_off++)
		{
			int codepoint, accent = 0;
			codepoint = string[str_off] & 0xff;
			if (codepoint >= 192 && codepoint <= 252) {
				// Codes 192..252 map through m_bmfAccentLookup in pairs of base code and accent;
				// the mask makes 224..252 share entries with 192..220, e.g. 201 and 233 both use
				// index 18.
				int table_idx = (codepoint - 192 & 0x1f) << 1;
				accent = m_bmfAccentLookup[table_idx + 1];
				codepoint = m_bmfAccentLookup[table_idx + 0] & 0xff;
			}
			// The first 256 bytes of font_binary map a character code to a glyph number, 0xff
			// meaning none; glyph records are six bytes from offset 256: width, height, unsigned
			// source x and y, signed x and y offsets.
			if ((font_binary[codepoint] & 0xff) != 0xff) {
				glyph = 256 + 6 * (font_binary[codepoint] & 0xff);

				// draw character
				m_menuGraphics.setClip(x - font_binary[glyph + 4], y - font_binary[glyph + 5], font_binary[glyph + 0], font_binary[glyph + 1]);
				// The clip limits drawing to the glyph's rectangle and the whole bitmap is shifted
				// so the glyph's source position lands there; 20 is TOP|LEFT.
				m_menuGraphics.drawImage(font_bitmap, x - font_binary[glyph + 4] - (font_binary[glyph + 2] & 0xff), y - font_binary[glyph + 5] - (font_binary[glyph + 3] & 0xff), 20);
				if (accent > 0) {
					// The accent value counts back from the end of font_binary to the accent's
					// six-byte record; the accent is centred over the base glyph's width.
					int diacritic = font_len - accent;
					m_menuGraphics.setClip(x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2, y - font_binary[diacritic + 5], font_binary[diacritic + 0], font_binary[diacritic + 1]);
					m_menuGraphics.drawImage(font_bitmap, x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2 - (font_binary[diacritic + 2] & 0xff), y - font_binary[diacritic + 5] - (font_binary[diacritic + 3] & 0xff), 20);
				}
				x = x + font_binary[glyph + 0] + font_hspace;

			} else {
				glyph = 256 + 6 * (font_binary[101] & 0xff);
				// advance 4 pixels for a character without a glyph
				x = x + 4 + font_hspace;
			}
		}
	}

	// Draws like DrawMenuText, but to the given graphics object
	public static void DrawMenuTextSafe(Graphics gg, int x, int y, int font, char[] string, int str_off, int str_len, int pal, int flags, int align) {
		int font_height  = m_CompiledData[m_CompiledDataFonts + 6 * font + 2] & 0xff;
		int font_hspace  = m_CompiledData[m_CompiledDataFonts + 6 * font + 3];
		int font_vspace  = m_CompiledData[m_CompiledDataFonts + 6 * font + 4];
		if (m_CompiledData[m_CompiledDataFonts + 6 * font + 5] == 255)
			pal = 0;
		Image font_bitmap = m_ResourceBitmaps[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff][pal];
		byte[] font_binary = m_ResourceBinary[m_CompiledData[m_CompiledDataFonts + 6 * font + 0] & 0xff];
		if (font_binary == null)
			return;
		int glyph;

		if ((align & 9) != 0) {
			int str_width = TextWidth(font, string, str_off, str_len);
			if ((align & 8) != 0)
				x = x - str_width;
			else
				x = x - (str_width >> 1);
		}
		if ((align & 0x20) != 0)
			y = y - font_height;
		if ((align & 2) != 0)
			y = y - (font_height >> 1);

		int font_len = font_binary.length;

		y = y + font_height;

		for (; str_len > 0; str_len--, str_off++)
		{
			int codepoint, accent = 0;
			codepoint = string[str_off] & 0xff;
			if (codepoint >= 192 && codepoint <= 252) {
				int table_idx = (codepoint - 192 & 0x1f) << 1;
				accent = m_bmfAccentLookup[table_idx + 1];
				codepoint = m_bmfAccentLookup[table_idx + 0] & 0xff;
			}
			if ((font_binary[codepoint] & 0xff) != 0xff) {
				glyph = 256 + 6 * (font_binary[codepoint] & 0xff);

				// draw character
				gg.setClip(x - font_binary[glyph + 4], y - font_binary[glyph + 5], font_binary[glyph + 0], font_binary[glyph + 1]);
				gg.drawImage(font_bitmap, x - font_binary[glyph + 4] - (font_binary[glyph + 2] & 0xff), y - font_binary[glyph + 5] - (font_binary[glyph + 3] & 0xff), 20);
				if (accent > 0) {
					int diacritic = font_len - accent;
					gg.setClip(x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2, y - font_binary[diacritic + 5], font_binary[diacritic + 0], font_binary[diacritic + 1]);
					gg.drawImage(font_bitmap, x - font_binary[glyph + 4] + (font_binary[glyph + 0] - font_binary[diacritic + 0]) / 2 - (font_binary[diacritic + 2] & 0xff), y - font_binary[diacritic + 5] - (font_binary[diacritic + 3] & 0xff), 20);
				}
				x = x + font_binary[glyph + 0] + font_hspace;

			} else {
				// Unlike DrawMenuText, a missing glyph advances by the width of the glyph mapped
				// at code 101 instead of a fixed 4 pixels.
				x = x + font_binary[256 + 6 * (font_binary[101] & 0xff) + 0] + font_hspace;
			}
		}
	}

	private static void CalcLineWrap(int font, char[] text, int text_off, int text_len, int text_width, int text_height)
	{
		// Lines that fit in the block, using the same line height as GetMenuFontHeight; e.g.
		// height 60 with byte 1 of 12 and vspace 3 gives 4.
		m_menuTextBlockStep = text_height / ((m_CompiledData[m_CompiledDataFonts + 6 * font + 1] & 0xff) + m_CompiledData[m_CompiledDataFonts + 6 * font + 4]);
		int start_of_word = 0;
		int end_of_word = -1;
		int line_count = 0;
		int force_wrap = 0;

		for (int str_idx = 0; str_idx < text_len; str_idx++) {
			char check_char = (char)(text[text_off + str_idx] & 0xff);

			// End of word?
			if (str_idx == text_len - 1 || check_char == ' ' || check_char == '\\') {
				// m_menuTempBytes holds the line from its start, so this measures the whole line
				// up to here, not just the last word.
				int word_width = TextWidth(font, m_menuTempBytes, 0, str_idx - start_of_word);

				if (str_idx == text_len - 1)
				{
					// End of string: wrap only if it doesn't fit
					if (word_width >= text_width)
						force_wrap = 1;
				} else {
					// End of word fits in remaining space?
					if (word_width < text_width) {
						end_of_word = str_idx;

					} else {
						// Word doesn't fit
						force_wrap = 1;
					}
				}
			}
			
			if (check_char == '\\')
				force_wrap = 1;

			m_menuTempBytes[str_idx - start_of_word] = check_char;

			if (force_wrap != 0) {
				// If first word too long, wrap mid-word
				if (end_of_word == -1) {
					// No word boundary fits on this line, so the word is cut: step back until the
					// line's prefix is narrower than text_width.
					while (TextWidth(font, m_menuTempBytes, 0, str_idx - start_of_word + 1) >= text_width)
						str_idx--;
					end_of_word = str_idx;
					check_char = (char)(text[text_off + str_idx] & 0xff);
				}

				// Each entry holds the line's character count in the low 16 bits; 0x10000 marks a
				// line ended by a backslash, and the count includes that backslash.
				m_menuTextBlockLines[line_count] = end_of_word - start_of_word + 1;
				if (check_char == '\\')
					m_menuTextBlockLines[line_count] |= 0x10000;

				start_of_word = end_of_word + 1;
				// The loop increment resumes just after the line's last character, so text past
				// the break is measured again for the next line.
				str_idx = end_of_word;
				line_count++;

				end_of_word = -1;
				force_wrap = 0;
			}
		}

		if ((text_len - start_of_word) > 0) {
			m_menuTextBlockLines[line_count] = text_len - start_of_word;
			line_count++;
		}

		m_menuTextBlockLineNum = line_count;

		// m_WorkArray[253] is 1 when lines exist above the visible window; m_WorkArray[254] is 1
		// when lines remain below it.
		if (m_menuTextBlockStart <= 0)
			m_WorkArray[253] = 0;
		else
			m_WorkArray[253] = 1;

		if ((m_menuTextBlockStart + m_menuTextBlockStep) >= m_menuTextBlockLineNum)
			m_WorkArray[254] = 0;
		else
			m_WorkArray[254] = 1;
	}

	/**
	 * Byte 1 of the font record plus vspace; CalcLineWrap and DrawMenuTextBlock use the same sum.
	 */
	public static int GetMenuFontHeight(int font)
	{
		return (m_CompiledData[m_CompiledDataFonts + 6 * font + 1] & 0xff) + m_CompiledData[m_CompiledDataFonts + 6 * font + 4];
	}

	private static void DrawMenuTextBlock(int start_line, int x, int y, int font, char[] string, int str_off, int str_len, int pal, int flags, int align) {
		int text_line, line_length;
		int line_height = (m_CompiledData[m_CompiledDataFonts + 6 * font + 1] & 0xff) + m_CompiledData[m_CompiledDataFonts + 6 * font + 4];

		for (text_line = 0; text_line < m_menuTextBlockLineNum; text_line++) {
			line_length = m_menuTextBlockLines[text_line];
			if ((line_length & 0x10000) != 0)
				line_length = (line_length & 0xffff) - 1;

			if (text_line >= start_line && text_line < (start_line + m_menuTextBlockStep)) {
				DrawMenuText(x, y, font, string, str_off, line_length, pal, flags, align);
				y += line_height;

			}

			// The offset advances for every line, including those outside the visible window, so
			// later lines start at the right character.
			str_off += m_menuTextBlockLines[text_line] & 0xffff;
		}
	}

	/**
	 * Writes into m_menuTempBytes, which CalcLineWrap also uses as scratch, and returns the
	 * character count.
	 */
	public static int NumberToString(int num, int digits, int pad) {
		int out_ofs = 0;
		if (num < 0) {
			m_menuTempBytes[out_ofs++] = (char)(0x2D);
			num = -num;
		}

		int div = 1;
		int scaled_num = digits - 1;
		for (; scaled_num > 0; scaled_num--)
			div *= 10;

		scaled_num = digits;
		for (; scaled_num > 0; scaled_num--) {
			int digit = num / div % 10;
			// Leading zeros are dropped unless pad is nonzero, but the last digit is always
			// written, so 0 gives "0". Example: 42 with 4 digits gives "42", or "0042" with pad
			// set; 12345 gives "2345".
			if (scaled_num == 1 || pad != 0 || digit != 0) {
				m_menuTempBytes[out_ofs++] = (char)(digit + 0x30);
				pad = 1;
			}
			div /= 10;
		}
		return out_ofs;
	}

	private static void DrawRepeat(int ofs, int x, int y, int w, int h, int cx, int cy) {
		int cw[] = {0,0,0};
		int ch[] = {0,0,0};
		int orig_ofs = ++ofs;
		// First pass: children are stored row by row; column widths come from the first row and
		// row heights from the first column. cw and ch hold three entries, so cx and cy must not
		// exceed 3.
		for (int ix = 0; ix < cy; ix++) {
			for (int iy = 0; iy < cx; iy++) {
				if (ix == 0) cw[iy] = GetMenuEntityWidth(ofs);
				if (iy == 0) ch[ix] = GetMenuEntityHeight(ofs);
				ofs += GetMenuEntityLen(ofs);
			}
		}

		ofs = orig_ofs;
		int ix = y;
		for (int iy = 0; iy < cy; iy++) {
			int jx = 1;
			// The middle row repeats to cover the height left between the first and last rows;
			// e.g. h 50 with row heights 10, 8, 10 gives (50-20)/8+1 = 4. The middle height must
			// be nonzero.
			if (iy == 1) jx = (h - (ch[0] + ch[2])) / ch[1] + 1;
			orig_ofs = ofs;
			for (; jx > 0; jx--) {
				int kx = x;
				ofs = orig_ofs;
				for (int jy = 0; jy < cx; jy++) {
					int ky = 1;
					if (jy == 1) ky = (w - (cw[0] + cw[2])) / cw[1] + 1;
					for (; ky > 0; ky--) {
						DrawMenuEntity(ofs, false, kx, ix, cw[jy], ch[iy], 0);
						kx += cw[jy];
					}
					if (jy == 1)
						kx = x + w - cw[2];
					ofs += GetMenuEntityLen(ofs);
				}
				ix += ch[iy];
			}
			if (iy == 1)
				ix = y + h - ch[2];
		}
	}

	private static int GetMenuEntityWidth(int ofs) {
		int retval = 0;
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01:	// Sprite
				retval = GetMenuSpriteWidth(m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff);
				break;
			case 0x03:	// Image
				retval = GetMenuImageWidth(m_EntityData[ofs + 2] & 0xff);
				break;
			case 0x04:	// Grid
			case 0x0a:	// Horizontal repeat
				ofs++;
				// A grid or horizontal repeat is as wide as its first three children, its first
				// row.
				for (int ix = 0; ix < 3; ix++) {
					retval += GetMenuEntityWidth(ofs);
					ofs += GetMenuEntityLen(ofs);
				}
				break;
			case 0x05:	// Rectangle
				retval = m_EntityData[ofs + 2] & 0xff;
				break;
			case 0x06:	// Tiled image
				retval = GetMenuImageWidth(m_EntityData[ofs + 2] & 0xff) * (m_EntityData[ofs + 3] & 0xff);
				break;
			case 0x07:	// Text
			case 0x08:	// Text block
			case 0x0c:	// Number
				retval = m_EntityData[ofs + 2] & 0xff;
				break;
			case 0x0b:	// Vertical repeat
				ofs++;
				retval += GetMenuEntityWidth(ofs);
				break;
		}
		return retval;
	}

	private static int GetMenuEntityHeight(int ofs) {
		int retval = 0;
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01:	// Sprite
				retval = GetMenuSpriteHeight(m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff);
				break;
			case 0x03:	// Image
				retval = GetMenuImageHeight(m_EntityData[ofs + 2] & 0xff);
				break;
			case 0x04:	// Grid
				ofs++;
				// Grid height sums the first child of each row, skipping three children per row.
				for (int ix = 0; ix < 3; ix++) {
					retval += GetMenuEntityHeight(ofs);
					for (int iy = 0; iy < 3; iy++)
						ofs += GetMenuEntityLen(ofs);
				}
				break;
			case 0x05:	// Rectangle
				retval = m_EntityData[ofs + 3] & 0xff;
				break;
			case 0x06:	// Tiled image
				retval = GetMenuImageHeight(m_EntityData[ofs + 2] & 0xff);
				break;
			case 0x07:	// Text
			case 0x08:	// Text block
			case 0x0c:	// Number
				retval = m_EntityData[ofs + 3] & 0xff;
				break;
			case 0x0a:	// Horizontal repeat
				ofs++;
				retval += GetMenuEntityHeight(ofs);
				break;
			case 0x0b:	// Vertical repeat
				ofs++;
				for (int ix = 0; ix < 3; ix++) {
					retval += GetMenuEntityHeight(ofs);
					ofs += GetMenuEntityLen(ofs);
				}
				break;
		}
		return retval;
	}

	private static void DrawMenuEntity(int ofs, boolean showborder, int x, int y, int w, int h, int align) {
		int anchor = 4;
		m_menuGraphics.setClip(x, y, w, h);

		if (align == 1) {
			x += w;
			anchor = 8;
		} else if (align == 2) {
			x += w / 2;
			anchor = 1;
		}

		int tempcol = 0;
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01:	// Sprite
				// Leaf entities draw only when byte 1 is nonzero.
				if (m_EntityData[ofs + 1] != (byte)0x00)
					DrawMenuSprite(x, y, m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff, m_EntityData[ofs + 4] & 0xff, anchor);
				break;
			case 0x03:	// Image
				if (m_EntityData[ofs + 1] != (byte)0x00)
					DrawMenuImage(x, y, m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 3] & 0xff, anchor);
				break;
			case 0x04:	// Grid
				DrawRepeat(ofs, x, y, w, h, 3, 3);
				break;
			case 0x05:	// Rectangle
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					if (!showborder) { w = m_EntityData[ofs + 2] & 0xff; h = m_EntityData[ofs + 3] & 0xff; }

					// The clip is widened to the full 240x304 area so the offset fill is not cut
					// at the entity's edge.
					m_menuGraphics.setClip(0, 0, 240, 304);

					// A negative byte 13 draws a fill in colour bytes 10-12 offset by one pixel,
					// before the main rectangle.
					if (m_EntityData[ofs + 13] < 0) {
						m_menuGraphics.setColor(m_EntityData[ofs + 10] & 0xff, m_EntityData[ofs + 11] & 0xff, m_EntityData[ofs + 12] & 0xff);
						m_menuGraphics.fillRect(x + 1, y + 1, w, h);
					}

					if (m_AlphaEnabled && (m_EntityData[ofs + 14] & 0xff) != 0xff) {
						for (int ix = 0; ix < w * h; ix++)
							m_rgbArray[ix] = ((m_EntityData[ofs + 14] & 0xff) << 24) | ((m_EntityData[ofs +  4] & 0xff) << 16) | ((m_EntityData[ofs +  5] & 0xff) << 8) | ((m_EntityData[ofs +  6] & 0xff) << 0);
					
					} else {
						m_menuGraphics.setColor(m_EntityData[ofs + 4] & 0xff, m_EntityData[ofs + 5] & 0xff, m_EntityData[ofs + 6] & 0xff);
						m_menuGraphics.fillRect(x, y, w, h);

						m_menuGraphics.setColor(m_EntityData[ofs + 7] & 0xff, m_EntityData[ofs + 8] & 0xff, m_EntityData[ofs + 9] & 0xff);
						// drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the border inside
						// the filled area.
						m_menuGraphics.drawRect(x, y, w - 1, h - 1);

					}
				}
				break;
			case 0x06:	// Tiled image
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					tempcol = (m_EntityData[ofs + 5] & 0xff) << 24 | (m_EntityData[ofs + 6] & 0xff) << 16| (m_EntityData[ofs + 7] & 0xff) << 8 | (m_EntityData[ofs + 8] & 0xff) << 0;
					// Bytes 5-8 hold a big-endian value and byte 4 its maximum; below the maximum
					// the width is scaled, e.g. 30 of 60 over 100 pixels leaves 50.
					if (tempcol < m_EntityData[ofs + 4]) {
						w = tempcol * w / m_EntityData[ofs + 4];
					}
					m_menuGraphics.setClip(x, y, w, h);
					int img_idx = m_EntityData[ofs + 3] & 0xff;
					for (; img_idx > 0; img_idx--) {
						DrawMenuImage(x, y, m_EntityData[ofs + 2] & 0xff, m_EntityData[ofs + 9] & 0xff, anchor);
						x += GetMenuImageWidth(m_EntityData[ofs + 2] & 0xff);
					}
				}
				break;
			case 0x07:	// Text
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					int temp = GetMenuString(m_tempChars, 0, m_EntityData[ofs + 4] & 0xff, m_EntityData[ofs + 5] & 0xff);
					DrawMenuText(x, y, m_EntityData[ofs + 6] & 0xff, m_tempChars, 0, temp,
							m_EntityData[ofs + 7] & 0xff, 0xff, 0x10 | anchor);

				}
				break;
			case 0x08:	// Text block
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					int temp = GetMenuString(m_tempChars, 0, m_EntityData[ofs + 4] & 0xff, m_EntityData[ofs + 5] & 0xff);

					// The wrap is recalculated only when the entity offset or its two string bytes
					// change, so redrawing the same entity at another w or h keeps the old line
					// breaks.
					if (m_menuTextBlockCache != ((ofs << 16) | (((m_EntityData[ofs + 4] & 0xff) << 8) | (m_EntityData[ofs + 5] & 0xff)))) {
						m_menuTextBlockCache = (ofs << 16) | (((m_EntityData[ofs + 4] & 0xff) << 8) | (m_EntityData[ofs + 5] & 0xff));
						CalcLineWrap(m_EntityData[ofs + 6] & 0xff, m_tempChars, 0, temp, w, h);
					}

					DrawMenuTextBlock(m_menuTextBlockStart, x, y, m_EntityData[ofs + 6] & 0xff, m_tempChars, 0, temp,
							m_EntityData[ofs + 7] & 0xff, 0xff, anchor);
				}
				break;
			case 0x0a:	// Horizontal repeat
				DrawRepeat(ofs, x, y, w, h, 3, 1);
				break;
			case 0x0b:	// Vertical repeat
				DrawRepeat(ofs, x, y, w, h, 1, 3);
				break;
			case 0x0c:	// Number
				if (m_EntityData[ofs + 1] != (byte)0x00) {
					tempcol = (m_EntityData[ofs + 6] & 0xff) << 24 | (m_EntityData[ofs + 7] & 0xff) << 16 | (m_EntityData[ofs + 8] & 0xff) << 8 | (m_EntityData[ofs + 9] & 0xff) << 0;
					int temp = NumberToString(tempcol, m_EntityData[ofs + 2], m_EntityData[ofs + 3]);
					DrawMenuText(x, y, m_EntityData[ofs + 4] & 0xff, m_menuTempBytes, 0, temp,
							m_EntityData[ofs + 5] & 0xff, 0xff, 0x10 | anchor);

				}

				break;
		}
	}

	private static int GetMenuEntityLen(int ofs) {
		int retval = 0;

		// Containers are one type byte followed by their children, nine for a grid and three for a
		// repeat. An unlisted type returns 0, so a walk over siblings would not advance past it.
		switch (m_EntityData[ofs] & 0xff) {
			case 0x01: retval = 5; break;	// Sprite
			case 0x03: retval = 4; break;	// Image
			case 0x07:	// Text
			case 0x08:	// Text block
				retval = 9;
				break;
			case 0x05: retval = 15; break;	// Rectangle
			case 0x06: retval = 10; break;	// Tiled image
			case 0x0c: retval = 10; break;	// Number

			case 0x04:	// Grid
				ofs++;
				retval++;
				for (int ix = 0; ix < 9; ix++) {
					int child_len = GetMenuEntityLen(ofs);
					retval += child_len;
					ofs += child_len;
				}
				break;
			case 0x0a:	// Horizontal repeat
			case 0x0b:	// Vertical repeat
				ofs++;
				retval++;
				for (int ix = 0; ix < 3; ix++) {
					int child_len = GetMenuEntityLen(ofs);
					retval += child_len;
					ofs += child_len;
				}
				break;
		}
		return retval;
	}

}
