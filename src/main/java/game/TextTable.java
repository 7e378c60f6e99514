package game;

import java.util.Vector;

public final class TextTable {
	public  static String[] strings;
	public  static Vector entries;
	
	public static final void initialize() {
		// The table holds 388 slots; section start offsets in loadTable must stay below this, and
		// a section that runs past it throws out of copySection.
		strings = new String[388];
		entries = new Vector();
		resetLastWrappedId();
		
	}
	/**
	 * Sections are copied to fixed start offsets, so a section longer than the gap to the next
	 * start overwrites the following section's first entries; order of calls decides which wins.
	 */
	public static final void loadTable(TextResource table) {
		
		
		if( strings == null ) {
			initialize();
		}
		
		copySection( table, "menu", 0 );
		copySection( table, "about", 18 );
		copySection( table, "events", 20);
		copySection( table, "intro", 25);
		copySection( table, "end", 29);
		copySection( table, "help", 30);
		copySection( table, "game", 31 );
		copySection( table, "lost", 52 );
		copySection( table, "streets", 61 );
		copySection( table, "rank", 77 );
		copySection( table, "briefing", 83 );
		copySection( table, "msg", 135 );
		copySection( table, "tutorial", 138 );
		copySection( table, "story", 193 );
		copySection( table, "promo", 288 );
		copySection( table, "credits", 315 );
		copySection( table, "menutext", 360);
		copySection( table, "imgtext", 373 );
		copySection( table, "softkey", 376 );
		
	}
	
	/**
	 * A missing section still copies one placeholder entry, because getSection returns a
	 * one-element array rather than null.
	 */
	public static final void copySection( TextResource table, String section, int start ) {
		String[] lines;
		if( ( lines = table.getSection( section ) ) == null || lines.length == 0 )
			return;
		for( int i = 0; i < lines.length; i++ )
			strings[start + i] = lines[i];
	}

	public  static int lastWrappedId;
	
	public static final void resetLastWrappedId() {
		lastWrappedId = -1;
	}

	public final static String getString( int index ) {
		
		// Only the upper bound is checked; a negative index throws, and an in-range slot never
		// filled returns null.
		if( index >= strings.length )
			return "";
		return strings[index];
	}


	/**
	 * Returns the number of lines; the vector is cleared first, so earlier contents are always
	 * replaced.
	 */
	public static final int wrapText(Vector text, String str, int textFieldWidth)
	{
		return TextPainter.font.wrapText(text, str, textFieldWidth);
	}

	/**
	 * Draws an id in its entirety.  Expected final output could use multiple strings.
	 */
	public static final void drawStringById(int x, int y, int id)
	{
		drawWrapped(x, y, getString( id ));
	}

	public static final void drawWrapped(int x, int y, String str)
	{
		// Wraps at the right edge of the screen.
		drawWrappedLines(x, y, str, GameBase.screenWidth - x + 2, TextPainter.getLineHeight(), true);
	}

	/**
	 * Draws an id in its entirety.  Expected final output could use multiple strings.
	 */
	public static final void drawStringByIdWrapped(int x, int y, int id, int width, int lineHeight) {
		// Wrapping is reused only when the same id is drawn twice in a row; drawWrappedLines
		// resets lastWrappedId to -1 and this line then sets it back.
		boolean redo = id != lastWrappedId;
		drawWrappedLines(x, y, getString(id), width, lineHeight, redo);	
		lastWrappedId = id;
	}
	/**
	 * Draws an id in its entirety.  Expected final output could use multiple strings.
	 */
	public static final void drawStringByIdFlagged(int x, int y, int id, int width, int lineHeight, boolean redo) {
		drawWrappedLines(x, y, getString(id), width, lineHeight, redo);	

		lastWrappedId = id;
	}
	public static final void drawWrappedLines( int x, int y, String str, int width, int lineHeight, boolean redo ) {

		// redo lets us draw the same text with the same wrapping multiple times, so long as we don't do stuff that causes
		// the values to alter.
		int linesDrawn = 0;

		// If there are no '|' breaks and the string fits within the width,
		// it is drawn directly without wrapping.
		if( str.indexOf( '|' ) == -1 && TextPainter.textWidth(str) < width )
		{
			GameBase.drawStringAt(x, y, str + "");
		}
		else
		{
			// With redo false, cached lines from the last wrap are drawn even if str differs, so
			// callers must pass redo true whenever the text changes.
			if ( redo || entries.size() <= 0)
				linesDrawn = wrapText(entries, str, width);
			else
				linesDrawn = entries.size();

			for(int i=0; i < linesDrawn; i++)  
				GameBase.drawStringAt(x, y+((i)*lineHeight), entries.elementAt(i) + "");
		}

		// Cleared after every draw so a later drawStringByIdWrapped call with any id rewraps
		// unless it restores lastWrappedId itself.
		lastWrappedId = -1;
	}
	
}
