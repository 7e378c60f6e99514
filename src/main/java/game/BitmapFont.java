package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class BitmapFont {

	public BitmapFont() {
		this(null);
	}
	
	/**
	         Creates a BitmapFont with a given number of palette versions.
	*/
	public BitmapFont(byte[][] palettes) {
		if (palettes == null)
			this.frameCount = 1;
		else
			this.frameCount = palettes.length;
		this.palettes = palettes;
		this.frames = new Image[frameCount];
		Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	         Sets the current font frame. The specified frame number should be < the number of palettes passed to the BitmapFont constructor
	*/
	public final void setFrame(int frame) {
		// Out-of-range frames above the count fall back to frame 0; negative values are kept as
		// given.
		if (frame > frameCount - 1) {
			frame = 0;
		}
		currentFrame = frame;
	}
	
	public final int measureWidth(String text) {
		if ((text != null) && (text.length() != 0)) {
			int width = 0;
			
			for (int i = 0; i < text.length(); i++) {
				width += charWidth(text.charAt(i)) + this.letterSpacing;
			}
			
			// The spacing after the final glyph is removed, then one pixel is added; example:
			// widths 3 and 4 with spacing 1 give (4+5)-1+1 = 9.
			return width - this.letterSpacing + 1;
		}
		return 0;
	}
	
	public final int charWidth(char ch) {
		int width = 0;
		int i = 0;
		// Spaces use spaceWidth, which load decrements by one; characters not in charset have
		// width 0.
		if (ch == ' ') {
			width = this.spaceWidth;
		}
		else {
			i = this.charset.indexOf(ch);
			if (-1 != i) {
				width = this.glyphWidths[i];
			}
		}
		return width;
	}
	
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		
		if ((text == null) || (text.length() == 0)){
			return;
		}
			
		int glyph = 0;
		int i = 0;
		int fontAscent = this.ascent;
		int fontHeight = this.lineHeight;
		int dx = x;
		// dy starts at the baseline, ascent below y; the anchor bits below shift it from there.
		int dy = y + fontAscent;
		int ox = 0;
		int oy = 0;
		
		// LEFT wins, so horizontal centering and right alignment apply only without it; likewise
		// BASELINE overrides the vertical options.
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				dx = x - measureWidth(text) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				dx = x - measureWidth(text);
			}
		}
		if ((anchor & Graphics.BASELINE) == 0) {
			if ((anchor & Graphics.TOP) != 0) {
				dy += (-fontAscent + fontHeight);
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				dy += (-fontAscent - (fontHeight - fontAscent));
			} else if ((anchor & Graphics.VCENTER) != 0) {
				dy += (-fontAscent + fontHeight / 2);
			}

		}
		

		saveClip(g);


		//for each character in the string
		try{
		for (i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			glyph = this.charset.indexOf(ch);
			//if ch is a space, don't draw anything	
			if (ch == ' ') {
				dx += this.spaceWidth + this.letterSpacing; 
				continue;
			}
			// Characters not in charset, or with no frame data, are skipped but still advance dx.
			if (-1 != glyph && null != glyphFrames[glyph]) {
				//for each part of this glyph,
				for (int j = 0; j < glyphFrames[glyph].length / 3; j++) {
					int rectIndex = glyphFrames[glyph][j * 3];
					ox = glyphFrames[glyph][j * 3 + 1];
					oy = glyphFrames[glyph][j * 3 + 2];
					int rx = glyphRects[rectIndex][0];
					int ry = glyphRects[rectIndex][1];
					int rw = glyphRects[rectIndex][2];
					int rh = glyphRects[rectIndex][3];
					
					drawGlyph(g, this.frames[this.currentFrame], dx + ox, dy + oy, rx, ry, rw, rh);
				}
				dx += this.glyphWidths[glyph] + this.letterSpacing;
			} else {
				dx += charWidth(ch) + this.letterSpacing;
			}
		}
		}
		catch( Exception e ) {
		}
		restoreClip(g);
	}
	private void drawGlyph(Graphics g, Image sourceImage, int x, int y, 
			int rx, int ry, int rw, int rh) {
		// Clipping to the glyph rectangle and offsetting the whole sheet draws just that glyph;
		// the clip is then reset to the state saved in drawText, so drawGlyph must only be called
		// between saveClip and restoreClip.
		g.clipRect(x, y, rw, rh);
		g.drawImage(sourceImage, x - rx, y - ry, Graphics.LEFT|Graphics.TOP);
		restoreClip(g);
		return;
	}

	/**
	 * Returns the number of lines; the vector is cleared first, so earlier contents are always
	 * replaced.
	 */
	public final int wrapText(Vector text, String str, int textFieldWidth)
	{
		if ((text == null) || (str == null))
		{
			return 0;
		}

		text.removeAllElements();

		int beginIndex = 0;
		int lastSpace = 0;
		int textWidth = 0;
		int len = str.length();
		int i = 0;

		// We MUST do len+1 so that the line break signal is checked... otherwise the last
		// line never breaks.
		while (i <= len)
		{
			// Past the end a virtual '|' is read so the final line is flushed through the same
			// break path.
			char c = (i < len) ?
				str.charAt(i) :
					'|';

					if (((i < len) && (c == ' ' || c == '-')) &&
							//			Never break right before ':', '?' or '!', so strings such as
							//			"advantage :" are not split between the word and the colon.
							(i < len-2 && str.charAt( i+1 ) != ':' && str.charAt( i+1 ) != '?' && str.charAt( i+1 ) != '!' ))
					{
						// After a hyphen the break point sits after it, so the hyphen stays on the
						// first line; a space break drops the space.
						lastSpace = c == '-' ?
							i + 1 :
								i;
					}

					boolean brk = c == '|';

					if (!brk)
					{
						// Assumes 1 pixel between characters
						textWidth += charWidth(c) + 1;	
						brk |= textWidth > textFieldWidth;
					}

					if (brk)
					{
						// Make sure if we reached the width, but had no
						// spaces (very long word), we still break there
						if ((lastSpace == beginIndex) || (c == '|'))
						{
							lastSpace = i;
						}

						// Reset pointer if space was found 
						// (handles case where first char is a space
						if (lastSpace != beginIndex)
						{
							i = lastSpace;
						}

						// Skip past the line break or space
						if ((c == '|') || (c == ' '))
						{
							++i;
						}

						// Each emitted line is trimmed, so leading and trailing spaces never count
						// on screen.
						if (beginIndex <= lastSpace)
						{
							// Clean up string
							text.addElement(str.substring(beginIndex,
									lastSpace).trim());
							// new begin at space
							beginIndex = i;  
							lastSpace = i;
						}
						else
						{
							// Just move on, begin index has passed
							// last space
							beginIndex = i + 1;       
							lastSpace = i + 1;
						}

						textWidth = 0;
					}
					else
					{
						++i;
					}
		}

		return text.size();
	}

	/**
	 * Breaks text into lines no wider than width, as wrapText does, and the lines into pages of
	 * as many lines as fit in height. There is always at least one page.
	 */
	public final String[][] breakPages(String text, int width, int height) {
		Vector lines = new Vector();
		wrapText(lines, text, width);
		int perPage = Math.max(1, height / lineHeight);
		String[][] pages = new String[Math.max(1, (lines.size() + perPage - 1) / perPage)][];
		for (int p = 0; p < pages.length; p++) {
			pages[p] = new String[Math.min(perPage, lines.size() - p * perPage)];
			for (int j = 0; j < pages[p].length; j++)
				pages[p][j] = (String) lines.elementAt(p * perPage + j);
		}
		return pages;
	}

	/**
	 * Puts value in place of the first %s in template; a null value gives "".
	 */
	public static final String replace(String value, String template) {
		int pos = template.indexOf("%s");
		if (pos == -1)
			return template;
		return template.substring(0, pos) + (value == null ? "" : value) + template.substring(pos + 2);
	}

	/**
	         Loads all frames and frame data for the font.
	*/
	public final void load(String file, String dataFile) {
		try {
			byte[] buffer = readResourceBytes(file);
			frames[0] = Image.createImage(buffer, 0, buffer.length);
			// Frame 0 is the sheet as stored; the other frames patch the sheet with the matching
			// palette, so palettes[0] is never applied.
			for (int i = 1; i < frameCount; i++)
				frames[i] = buildPaletteImage(buffer, palettes[i]);
		}
		catch (Exception e) {}
		
		DataInputStream is = null;
		try {
			int frameLength = 0;
			int r = 0;
			int count = 0;
			int version = 0; 
			
			
			is = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), // mimicking J2ME method
					( dataFile.startsWith("/") ? "/b" //absolute path
							: "/b/" ) + dataFile ));
			
			version = is.readInt();
			this.charset = is.readUTF();
			count = is.readShort();
			// A count byte of -1 leaves that glyph's frame null, which drawText treats as
			// undrawable.
			this.glyphFrames = new int[count][];
			for (r = 0; r < count; r++) {
				frameLength = is.readByte();
				if (frameLength != -1) {
					this.glyphFrames[r] = new int[frameLength];
					for (int n = 0; n < frameLength; n++) {
						this.glyphFrames[r][n] = is.readShort();
					}
				}
			}
			count = is.readShort();
			this.glyphRects = new int[count][];
			for (r = 0; r < count; r++) {
				this.glyphRects[r] = new int[4];
				for (int n = 0; n < 4; n++) {
					this.glyphRects[r][n] = is.readShort();
				}
			}
			
			count = is.readShort();
			this.glyphWidths = new int[count];
			for (r = 0; r < count; r++) {
				// Widths, metrics and spacing are read as signed bytes, so values above 127 come
				// out negative.
				this.glyphWidths[r] = is.readByte();
			}
			this.lineHeight = is.readByte();
			this.ascent = is.readByte();
			this.spaceWidth = is.readByte();
			this.letterSpacing = is.readByte();
			
			is.close();
			System.gc();
		}
		catch (Exception e) {
			try {
				is.close();
			}
			catch (Exception e2) {}
		}
		// Runs even if loading failed, leaving spaceWidth at -1 then.
		this.spaceWidth--;
	}
	
	public int frameCount;
	
	public final Image buildPaletteImage(byte[] png, byte[] colors) {
		try {
			int offset = 0;
			// Finds the ASCII chunk name PLTE; offset is the first byte after it, where palette
			// entries begin. If none is found offset stays 0 and the PNG header is overwritten.
			for (int i = 16; i < png.length; i++) {
				if ((png[i - 3] == 80) && (png[i - 2] == 76) && (png[i - 1] == 84) && (png[i - 0] == 69)) { //PLTE
					offset = i + 1;
					break;
				}
			}
			
			byte[] buffer = new byte[png.length];
			System.arraycopy(png, 0, buffer, 0, png.length);
			
			// The chunk's CRC covers its name and data, so it is recomputed over the patched
			// palette; decoders that check it reject the image otherwise.
			System.arraycopy(colors, 0, buffer, offset, colors.length);
			int length = ((buffer[offset - 8] & 0xff) << 24) | ((buffer[offset - 7] & 0xff) << 16)
					| ((buffer[offset - 6] & 0xff) << 8) | (buffer[offset - 5] & 0xff);
			int crc = crc32(buffer, offset - 4, length + 4);
			for (int i = 0; i < 4; i++)
				buffer[offset + length + i] = (byte) (crc >>> (24 - 8 * i));
			
			return Image.createImage(buffer, 0, buffer.length);
		}
		catch (Exception e) {}
		return null;
	}
	
	private static int[] crcTable;

	/**
	 * CRC-32 of count bytes from start, as PNG chunks use it (CLDC has no java.util.zip).
	 */
	private static int crc32(byte[] data, int start, int count) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				crcTable[n] = c;
			}
		}
		int crc = -1;
		for (int i = start; i < start + count; i++)
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		return ~crc;
	}

	public final void saveClip(Graphics g) {
		this.clipX = g.getClipX();
		this.clipY = g.getClipY();
		this.clipWidth = g.getClipWidth();
		this.clipHeight = g.getClipHeight();
	}
	
	public final void restoreClip(Graphics g) {
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}
	
	private byte[] readResourceBytes(String file) throws IOException {
		InputStream in = WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), // mimicking J2ME method
				( file.startsWith("/") ? "/b" //absolute path
						: "/b/" ) + file );
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int n = 0;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			in.close();
		}
		return out.toByteArray();
	}
	private int currentFrame = 0;
	private Image[] frames;
	private byte[][] palettes;
	private String charset;
	public int lineHeight;
	private int ascent;
	private int spaceWidth;
	private int[] glyphWidths;
	private int[][] glyphFrames; 
	private int[][] glyphRects; 
	
	public int letterSpacing;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
}
