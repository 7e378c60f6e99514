
/*
 * Runs a full-screen launcher menu: it loads menu art and strings, lets the user pick a language,
 * and then offers game entries plus About and, when a portal URL is set up, More Games. A worker
 * thread in run() drives a state machine (load, splash, language select, menu, launch). Key events
 * on the UI thread change the same state field through changeState. Painting dispatches on that
 * state. Picking a game frees the menu's images and hands the chosen index to WrapperMIDlet. The
 * chosen language is kept as a 1-based index in a record store so it survives restarts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import game.BitmapFont;
import game.TextResource;
import wrapper.WrapperMIDlet;

/**
 * The state ids, image indices, text ids and record store name come from Constants. One instance
 * is both the painted canvas and the Runnable whose run() advances the states.
 */
public class Menu extends FullCanvas implements Runnable, Constants {
	private static final String emptyString = "";
	private static final int LB = 36;
	private static final int RB = 40;
	private Graphics screen;

	///////////////////////////////////////////////////////////////////////////////
	// manage soft key labels 
	///////////////////////////////////////////////////////////////////////////////
	private void setSoftLabel(int key, String label) {
		// Key codes other than the two soft keys are ignored, so a caller can pass any code
		// without effect.
		if (key == SOFTKEY_LEFT) {
			lsk = label; // left  soft label
		} else if (key == SOFTKEY_RIGHT) {
			rsk = label; // right soft label
		}
	}
  
	private void setSoftkeys(String lsk, String rsk) {
		setSoftLabel(SOFTKEY_LEFT, lsk);
		setSoftLabel(SOFTKEY_RIGHT, rsk);
	}
  
	///////////////////////////////////////////////////////////////////////////////
	// key pressed
	///////////////////////////////////////////////////////////////////////////////
	public void keyPressed(int keyCode) {
		// The menu wraps left and right over names. For example, with three names and selected 0,
		// pressing left gives (0 + 3 - 1) % 3 = 2.
		switch (state) {
		case ST_LANGUAGE_SELECT: // language selection
			handleSelectLanguage(keyCode);
			repaint();
			serviceRepaints();
			break;		
			
		case ST_MENU: // menu
			if (isAction(keyCode)) {
				// Index 2 means About when there is no portal URL and More Games when there is;
				// loadStrings builds names in that same order. Only indices 0 and 1 reach
				// ST_LAUNCH_GAME.
				if (2 == selected) {
					if (null == portalURL) {
						changeState(ST_ABOUT);
					} else {
						changeState(ST_MORE_GAMES);
					}
				} else if (3 == selected) {
					changeState(ST_ABOUT);
				} else {
					changeState(ST_LAUNCH_GAME);
				}
				repaint();
				serviceRepaints();	
			} else if (isLeft(keyCode)) {
				selected = (selected + names.length - 1) % names.length;
				scrollingPosition = 0;
				// pressedKey is remembered so the next paint nudges the matching arrow outward for
				// one frame.
				pressedKey = keyCode;
			} else if (isRight(keyCode)) {
				selected = (selected + 1) % names.length;
				scrollingPosition = 0;
				pressedKey = keyCode;
			}
		
			// This check is separate from the if chain above, so the right soft key exits the menu
			// no matter what else matched.
			if (keyCode == SOFTKEY_RIGHT) {
				changeState(ST_EXIT);
			}
			break;
			
		case ST_MORE_GAMES: // portal text
			// Opening the portal also destroys the MIDlet, because startBrowser always ends in
			// terminate.
			if (isAction(keyCode)) {
				startBrowser(portalURL);
			} else if (keyCode == SOFTKEY_RIGHT) {
				changeState(ST_MENU);
			} else {
				handleCursor(keyCode);
				repaint();
				serviceRepaints();
			}
			break;

		case ST_ABOUT: // about text
			if (keyCode == SOFTKEY_RIGHT) {
				changeState(ST_MENU);
			} else {
				handleCursor(keyCode);
				repaint();
				serviceRepaints();
			}
			break;
		}
	}

	private boolean isAction(int keyCode) {
		// '5' and the left soft key count as select regardless of the game action mapping.
		if (keyCode == '5' || keyCode == SOFTKEY_LEFT) {
			return true;
		}
		// getGameAction rejects some key codes by throwing; the catch turns such a code into "not
		// this direction".
		try {
			return getGameAction(keyCode) == Canvas.FIRE;
		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean isUp(int keyCode) {
		if (keyCode == '2') {
			return true;
		}
		try {
			return getGameAction(keyCode) == Canvas.UP;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isDown(int keyCode) {
		if (keyCode == '8') {
			return true;
		}
		try {
			return getGameAction(keyCode) == Canvas.DOWN;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isLeft(int keyCode) {
		if (keyCode == '4') {
			return true;
		}
		try {
			if (getGameAction(keyCode) == Canvas.LEFT) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private boolean isRight(int keyCode) {
		if (keyCode == '6') {
			return true;
		}
		try {
			return getGameAction(keyCode) == Canvas.RIGHT;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Records the error kind and cause in type and error, then forces an immediate repaint.
	 */
	protected void executionException(int type, Throwable t) {
		this.type = type;
		this.error = t;
		
		repaint();
		serviceRepaints();
	}
  
	public void run() {
		// The screen size is taken once, when the thread starts. Every layout computation below
		// uses these cached values.
		screenWidth = getWidth();
		screenHeight = getHeight();

		// The loop runs until ST_EXIT and then destroys the MIDlet; key handling moves the state
		// from the UI thread.
		while (state != ST_EXIT) {
			switch (state) {
			case ST_LOAD: // initialize
				try {
					splash = Image.createImage("/disney_logo.png");
				} catch (Exception e) {
				}
				
				// The menu images must be loaded before the language screen paints, because
				// drawSelectLanguage uses the grass and arrow images.
				load();
				
				font.load("/font.png", "/font.xft");
				
				// Computed here but never read.
				softkeyHeight = font.lineHeight + changeScaleValueFromQVGA(6);

				isLanguagesSelector = false;
				isMultiLanguages = false;
				// readSettings may leave lang_sel at 0 when nothing was saved.
				// isInitializedLanguages then guesses a language from the locale and reports
				// false, which routes the splash to the language selector.
				readSettings();
				if (!isInitializedLanguages()) {
					isLanguagesSelector = true;
					if ( lang_sel == 0 ) lang_sel = 1;
					loadStrings();
				}else{
					loadStrings();
				}
				changeState(ST_SPLASH);
				break;
          
			case ST_SPLASH: // splash
				try {
					Thread.sleep(SPLASH_DELAY);
				} catch (InterruptedException ie) {
				}
				// lang_num is only known after loadLanguageInfo ran in ST_LOAD.
				if ( 1 < lang_num ){
					isMultiLanguages = true;
				}

				if (1 < lang_num && isLanguagesSelector) {
					changeState(ST_LANGUAGE_SELECT);
				} else {
					loadStrings();
					changeState(ST_MENU);
				}
				break;

			case ST_LANGUAGE_SELECT: // language selection
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				break;
			
			case ST_MENU: // menu
				handleMenu();
				break;

			case ST_EXIT: // exit
				break;

			case ST_LAUNCH_GAME: // run the selected app
				// save resources and memories
				free();
				
				// nullify all soft labels
				setSoftkeys(null, null);

				// launch the selected app
				WrapperMIDlet.getInstance().executeMIDlet(selected);
				// Falls through into ST_EMPTY on purpose, so the frame after launch is painted
				// white at once.
				changeState(ST_EMPTY);
				// no break; proceeding to next case statement
				
			case ST_EMPTY: // app running
				// In ST_EMPTY the loop only repaints the white screen every 100 ms until something
				// changes the state.
				repaint();
				serviceRepaints();
			
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				break;
			}
		}
		// Reached only after keyPressed has set ST_EXIT.
		WrapperMIDlet.getInstance().notifyDestroyed();
	}

	/**
	 * Sets the state first so the repaint at the end paints the new screen. ST_MORE_GAMES and
	 * ST_ABOUT paginate their text here, and scrollCount resets to the first page.
	 */
	public void changeState(int newState) {
		state = newState;
		switch (state) {
		case ST_LANGUAGE_SELECT:
			// The literal "OK" is used because the message table may belong to a language the user
			// has not confirmed yet.
			setSoftkeys("OK", null);
			break;

		case ST_MENU:
			load();
			setSoftkeys(getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT));
			break;
     
		case ST_MORE_GAMES:
			scrollCount = 0;
			// The page area is the screen minus a 10-pixel margin on each side and a bottom band.
			// For example, changeScaleValueFromQVGA(24) = ((24 * 10000) / 187) / 100 = 1283 / 100
			// = 12, so pages are screenHeight - 32 pixels tall.
			text = font.breakPages(
					portals[0], 
					screenWidth - 20, 
					screenHeight - (changeScaleValueFromQVGA(24) + 20));
			setSoftkeys(getMessage(SOFTKEY_OK), getMessage(SOFTKEY_BACK));
			break;
			
		case ST_ABOUT:
			scrollCount = 0;
			// The About text comes from TEXT_MSG_ABOUT with the MIDlet version substituted in by
			// BitmapFont.replace.
			String about = BitmapFont.replace(
					WrapperMIDlet.getInstance().getAppProperty("MIDlet-Version"),
					getMessage(TEXT_MSG_ABOUT));
			text = font.breakPages(
					about, 
					screenWidth - 20, 
					screenHeight - (changeScaleValueFromQVGA(24) + 20));
			setSoftkeys(null, getMessage(SOFTKEY_BACK));
			break;
		}
		repaint();
		serviceRepaints();	
	}
  
	protected void paint(Graphics g) {
		// The Graphics is kept in screen as well as passed down, so helpers can draw on the
		// current frame.
		if (null == g) {
			return;
		}

		screen = g;
		switch (state) {
		case ST_LOAD:
			paintLoading(screen);
			break;
		  
		case ST_SPLASH:
			paintSplash(screen);
			break;
	  
		case ST_LANGUAGE_SELECT:
			drawSelectLanguage(screen);
			break;
	  
		case ST_MENU:
			paintMenu(screen);
			break;

		case ST_MORE_GAMES:
		case ST_ABOUT:
			// The same rectangle as the one used for breakPages in changeState, so each page fits
			// the box it is drawn in.
			drawTextBox(
					screen, 
					text, 
					10, 
					10, 
					screenWidth  - 20, 
					screenHeight - (changeScaleValueFromQVGA(24) + 20));
			// Clipping is reset because drawTextBox's frame drawing leaves a narrowed clip behind.
			screen.setClip(0, 0, screenWidth, screenHeight);
			paintSoftkeys(screen);
			break;
		case ST_LAUNCH_GAME:
		case ST_EMPTY:
			screen.setColor(COL_WHITE);
			screen.fillRect(0, 0, screenWidth, screenHeight);
			break;
	  
		}
	}

	private void paintLoading(Graphics g) {
	}

	private void paintSplash(Graphics g) {
		g.setColor(COL_WHITE);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (splash != null) {
			g.drawImage(splash, screenWidth  / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	/**
	 * Scales by about 0.535 using integer arithmetic only. For example, 8 becomes ((8 * 10000) /
	 * 187) / 100 = 427 / 100 = 4.
	 */
	private int changeScaleValueFromQVGA(int n) {
		return ((n * 10000) / 187) / 100;
	}
	
	/**
	 * Scales by about 0.73 in integer steps. For example, 220 becomes ((220 * 10000) / 137) / 100
	 * = 16058 / 100 = 160.
	 */
	private int changeScaleValueFromMLes(int n) {
		return ((n * 10000) / 137) / 100;
	}

	private void paintMenu(Graphics g) {
		// offsetY is negative on screens taller than 160 pixels and pulls the logo and image box
		// down. With screenHeight 208, offsetY is -48, the image box starts at y = 40 + 16 = 56,
		// and the logo sits at 4 + 8 = 12.
		final int offsetY = changeScaleValueFromMLes(220) - screenHeight; 
		final int DUCK_X = changeScaleValueFromQVGA(8);
		final int DUCK_Y = screenHeight - changeScaleValueFromQVGA(24) - 8;
		final int IMAGE_BOX_X = 68;
		final int IMAGE_BOX_Y = 40 - offsetY / 3;
		final int TEXT_BOX_Y = IMAGE_BOX_Y + images[IMAGE_DDQ].getHeight() + 5;
		
		g.setColor(0xACDBF7);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// selected is wrapped into range here, before names[selected] is read. This covers names
		// shrinking from four entries to three after a reload.
		if (selected < 0) {
			selected = names.length - 1;
		}
		if (selected >= names.length) {
			selected = 0;
		}

		g.drawImage(images[IMAGE_LOGO], screenWidth / 2, changeScaleValueFromQVGA(8) - offsetY / 6, Graphics.TOP | Graphics.HCENTER);
		
		// softmenu background
		if (screenWidth <= images[IMAGE_GRASS].getWidth()) {
			g.drawImage(images[IMAGE_GRASS], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		// duck
		g.drawImage(images[IMAGE_DUCK1], DUCK_X, DUCK_Y, Graphics.BOTTOM | Graphics.LEFT);
		
		// the center image
		int x = IMAGE_BOX_X;
		int y = IMAGE_BOX_Y;
		if (0 == selected) {
			drawScreenShotWithShadow(g, images[IMAGE_DDQ], x, y);
		} else if (1 == selected) {
			drawScreenShotWithShadow(g, images[IMAGE_DPD], x, y);
		} else if (2 == selected) {
			if (null == portalURL) {
				drawScreenShotWithShadow(g, images[IMAGE_ABOUT], x, y);
			} else {
				drawScreenShotWithShadow(g, images[IMAGE_MORE_GAMES], x, y);
			}
		} else if (3 == selected) {
			drawScreenShotWithShadow(g, images[IMAGE_ABOUT], x, y);
		}
		
		// text box
		y = TEXT_BOX_Y;
		// The label box is as wide as the game screenshot and changeScaleValueFromMLes(30) = 21
		// pixels tall.
		drawLabelBox(g, names[selected], x, y, images[IMAGE_DDQ].getWidth(), changeScaleValueFromMLes(30));
		
		g.setClip(0, 0, screenWidth, screenHeight);
		paintSoftkeys(g);
	}

	/**
	 * Called every 100 ms while in ST_MENU. It advances the marquee by changeScaleValueFromMLes(3)
	 * = 2 pixels per tick. For a name 50 pixels wide, repeatWidth is 50 + 32 = 82, so the offset
	 * runs 0, 2, ... 82, then 84 resets to 0.
	 */
	private void handleMenu() {
		scrollingPosition += changeScaleValueFromMLes(3);
		final int repeatWidth = font.measureWidth(names[selected]) + changeScaleValueFromQVGA(60);
		if (repeatWidth < scrollingPosition) {
			scrollingPosition = 0;
		}

		repaint();
		serviceRepaints();	
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Each label is anchored to its bottom corner of the screen; a null label draws nothing.
	 */
	private void paintSoftkeys(Graphics g) {
		if ((lsk != null) || (rsk != null)) {
			final int y = screenHeight - changeScaleValueFromQVGA(3);
			if (lsk != null) {
				drawSoftkeyLabelBox(g, lsk, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT); 
			}
			if (rsk != null) {
				drawSoftkeyLabelBox(g, rsk, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * The screenshot is drawn first. Then shadow tiles are centred on its edges, clipped so the
	 * edge tiles stop half a corner from each end. The corner pieces go last with the clip reset,
	 * so they cover the tile seams. The clip is left at full screen on return.
	 */
	private void drawScreenShotWithShadow(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		final int w = img.getWidth();
		final int h = img.getHeight();
		final int edgeWidth = images[IMAGE_SHADOW_HT].getWidth();
		final int edgeHeight = images[IMAGE_SHADOW_LV].getHeight();
		final int halfCorner = images[IMAGE_SHADOW_LT].getWidth() / 2;

		// drawing shadow - top and bottom
		g.setClip(x + halfCorner, 0, w -halfCorner * 2, screenHeight);
		for (int i = x + halfCorner; i < (x + w); i += edgeWidth) {
			g.drawImage(images[IMAGE_SHADOW_HT], 	i, y, 			Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(images[IMAGE_SHADOW_HB], 	i, y + h, 		Graphics.VCENTER | Graphics.HCENTER);
		}
		
		// drawing shadow  - left and right
		g.setClip(0, y + halfCorner, screenWidth, h - halfCorner * 2);
		for (int i = y + halfCorner; i < (y + h); i += edgeHeight) {
			g.drawImage(images[IMAGE_SHADOW_LV],	x, i, 	Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(images[IMAGE_SHADOW_RV],	x + w, i, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		// drawing shadow - 4 corners
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(images[IMAGE_SHADOW_LT], x, y, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(images[IMAGE_SHADOW_RT], x + w, y, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(images[IMAGE_SHADOW_RB], x + w, y + h, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(images[IMAGE_SHADOW_LB], x, y + h, Graphics.VCENTER | Graphics.HCENTER);
	}

	private void drawLabelBox(Graphics g, String label, int x, int y, int w, int h) {
		final int CURSOR_LEFT_X  = changeScaleValueFromMLes(5);
		final int CURSOR_RIGHT_X = changeScaleValueFromMLes(7);
		
        // The box is inset one pixel on the left and shrunk by three in width overall. The arrows
        // are placed relative to this adjusted box.
        x++;
		w -= 3;
		
		drawBox(g, x, y, w, h);

		// scrolling text
		g.setClip(x + 5, y, w - 10, h);
		// The text is centred vertically in the box and moved down changeScaleValueFromQVGA(2) = 1
		// pixel.
		int textY = y + h / 2 + changeScaleValueFromQVGA(2);
		final int repeatWidth = font.measureWidth(names[selected]) + changeScaleValueFromQVGA(60);
		// Three copies spaced repeatWidth apart, clipped to the box, make the name appear to scroll
		// continuously.
		font.drawText(g, names[selected], screenWidth / 2 - (scrollingPosition + repeatWidth), textY, Graphics.VCENTER | Graphics.LEFT);
		font.drawText(g, names[selected], screenWidth / 2 - scrollingPosition, textY, Graphics.VCENTER | Graphics.LEFT);
		font.drawText(g, names[selected], screenWidth / 2 - (scrollingPosition - repeatWidth), textY, Graphics.VCENTER | Graphics.LEFT);

		// cursor
		g.setClip(0, 0, screenWidth, screenHeight);
		// pressedKey is cleared after use, so the 3-pixel outward nudge shows only in the frame
		// right after a left or right press.
		if (isLeft(pressedKey)) {
			g.drawImage(images[IMAGE_LEFT_ARROW],  x - (CURSOR_LEFT_X + 3), textY, Graphics.RIGHT | Graphics.VCENTER);
		} else {
			g.drawImage(images[IMAGE_LEFT_ARROW],  x - CURSOR_LEFT_X, textY, Graphics.RIGHT | Graphics.VCENTER);
		}
		if (isRight(pressedKey)) {
			g.drawImage(images[IMAGE_RIGHT_ARROW], x + w + (CURSOR_RIGHT_X + 3), textY, Graphics.LEFT | Graphics.VCENTER);
		} else {
			g.drawImage(images[IMAGE_RIGHT_ARROW], x + w + CURSOR_RIGHT_X, textY, Graphics.LEFT | Graphics.VCENTER);
		}
		pressedKey = 0;
	}

	/**
	 * The grey fill comes first so the frame images drawn afterwards sit on top of it. The frame
	 * is tiled the same way as drawScreenShotWithShadow, using the title box images.
	 */
	private void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(210, 210, 210);
		g.fillRect(x, y, w, h);
		final int IMAGE_OFFSET_X = 0;
		final int IMAGE_OFFSET_Y = 0;
		final int edgeWidth = images[IMAGE_TITLE_BOX_HT].getWidth();
		final int edgeHeight = images[IMAGE_TITLE_BOX_LV].getHeight();
		final int halfCorner = images[IMAGE_TITLE_BOX_LT].getWidth() / 2;

		//drawing frame, top and bottom
		g.setClip(x + halfCorner, 0, w -halfCorner * 2, screenHeight);
		for (int i = x + halfCorner; i < (x + w); i += edgeWidth) {
			g.drawImage(images[IMAGE_TITLE_BOX_HT], 		i, y, 			Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(images[IMAGE_TITLE_BOX_HB], 	i, y + h + IMAGE_OFFSET_Y, 		Graphics.VCENTER | Graphics.HCENTER);
		}
		
		//drawing frame - left and right
		g.setClip(0, y + halfCorner, screenWidth, h - halfCorner * 2);
		for (int i = y + halfCorner; i < (y + h); i += edgeHeight) {
			g.drawImage(images[IMAGE_TITLE_BOX_LV],	x, i, 	Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(images[IMAGE_TITLE_BOX_RV],	x + w + IMAGE_OFFSET_X, i, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		//drawing frame - 4 corners
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(images[IMAGE_TITLE_BOX_LT], x, y, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(images[IMAGE_TITLE_BOX_RT], x + w + IMAGE_OFFSET_X, y, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(images[IMAGE_TITLE_BOX_RB], x + w + IMAGE_OFFSET_X, y + h + IMAGE_OFFSET_Y, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(images[IMAGE_TITLE_BOX_LB], x, y + h + IMAGE_OFFSET_Y, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	private void drawSoftkeyLabelBox(Graphics g, String label, int x, int y, int anchor) {
		g.setColor(210, 210, 210);
		int boxX = x;
		int boxY = y;
		int w = font.measureWidth(label);
		int h = font.lineHeight;
		int margin = 6;
		
		// Example with a label 30 pixels wide and anchor RIGHT at x = 240: w becomes 42, the grey
		// box spans 198 to 240, and the text is right-aligned at 234.
		w += (margin << 1);
		// The margin moves the text in from the screen edge; boxX and w give the grey background
		// including both margins.
		if (0 != (Graphics.RIGHT & anchor)) {
			boxX = x - w;
			x -= margin;
		} else if (0 != (Graphics.HCENTER & anchor)) {
			boxX = (x - w) / 2;
		} else if (0 != (Graphics.LEFT & anchor)) {
			x += margin;
		}

		if (0 != (Graphics.BOTTOM & anchor)) {
			// For a BOTTOM anchor, the box rises one line height above y, the same height the
			// right-aligned or left-aligned text occupies.
			boxY = y - font.lineHeight;
		} else if (0 != (Graphics.VCENTER & anchor)) {
			boxY = (y - font.lineHeight) / 2;
		}

		g.fillRect(boxX, boxY, w, h);
		g.setColor(180, 180, 180);
		// A darker outline is drawn one pixel inside the filled box to give it a border.
		g.drawRect(boxX + 1, boxY + 1,  w - 3, h - 2);
		font.drawText(g, label, x, y, anchor);
	}
	
	
	// ----------- Import Image ---------------//
	
	public DataInputStream initializeImageFromBNDL (final String resource) throws Exception {

		DataInputStream in = null;

		in = new DataInputStream(getClass().getResourceAsStream(resource));
		// The stream is returned positioned just after the bundle's leading int. Each following
		// entry is an int byte count and then that many bytes of encoded image.
		final int header = in.readInt();

		return in;
	}

	public Image loadImageFromBNDL (DataInputStream in) throws Exception {

		Image img = null;

		// Reads one entry: its length prefix, then exactly that many bytes. The bytes are decoded
		// with Image.createImage, which leaves the stream at the next entry.
		final int numBytes = in.readInt();

		byte[] b = new byte[numBytes];

		in.readFully(b);

		img = Image.createImage(b, 0, numBytes);
		b = null;

		return img;
	}
	
	public void skipImageFromBNDL (DataInputStream in) throws Exception {
		
		// Moves past one entry without decoding it, keeping later entries aligned.
		final int numBytes = in.readInt();
		
		in.skipBytes(numBytes);
	}

	public void closeImageFromBNDL (DataInputStream in) throws Exception {

		if (null != in) {
			in.close();
		}
		in = null;
	}
	
	
	// ------------------ Resources ------------------ //
	
	private Image[] images = null;
	private Image splash;
	private Image icon;

	static String portalURL;
	static String portalText;
	
	/**
	 * Returns at once when images already exist, so calling it from both ST_LOAD and
	 * changeState(ST_MENU) loads only once until free() clears the array. Entries are read in
	 * bundle order, so the image index constants must follow that order. If reading stops early,
	 * the remaining slots stay null.
	 */
	public void load() {
		System.gc();
		if (null != images) {
			return;
		}
		
		DataInputStream bndl = null;
		
		try {

			images = new Image[MAX_IMAGE];

			bndl = initializeImageFromBNDL("/menu.bin");

			for (int i = 0; i < images.length; i++) {
				images[i] = loadImageFromBNDL(bndl);
				System.out.println(" load images " + i + ", " + images[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeImageFromBNDL(bndl);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Drops the splash and every image, then asks for collection and pauses briefly. This gives
	 * the launched MIDlet as much heap as possible.
	 */
	public void free() {
		splash = null;
		if (null != images) {
			for (int i = 0; i < images.length; i++) {
				if (null != images[i]) {
					images[i] = null;
				}
			}
		}
		System.gc();

		images = null;
		System.gc();
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * A null URL skips the request, but terminate still runs in every case.
	 */
	public void startBrowser(String urlName) {
		System.out.println("platformRequest: "+urlName);
		try {
			if (null != urlName) {
				Thread.sleep(100);
				WrapperMIDlet.getInstance().platformRequest(urlName);
			}
		} catch (Exception e) {
		}
		terminate();
	}
	
	public void terminate() {
        	try {
        		WrapperMIDlet.getInstance().notifyDestroyed();
        	} catch (Exception e) { }
	}
	
	private void loadStrings() {
		try {
			// lang_sel is 1-based, hence the - 1. The four sections are stored in the order menu,
			// names, softkeys, messages; getMessage selects among them by id / 65535.
			String lang = lang_code[lang_sel - 1];
			TextResource resource = null;
			try {
				System.out.println("/text__"+lang+".txt");
				resource = new TextResource("/text__"+lang+".txt", "");

				texts = new String[4][];

				texts[0] = resource.getSection("menu");
				texts[1] = resource.getSection("names");
				texts[2] = resource.getSection("softkeys");
				texts[3] = resource.getSection("messages");
				resource = null;

			} catch (Exception e) {
				System.out.println("loadStrings1 "+e);
			}
			try {
				resource = new TextResource("/portal__"+lang+".txt", "");
				portals = resource.getSection("portal");
				resource = null;
			} catch (Exception e) {
				System.out.println("loadStrings2 "+e);
			}

			// readSpecialFeatures sets portalURL, which decides below whether the menu gets three
			// entries or four.
			readSpecialFeatures(lang_sel - 1);

			if (null == portalURL) {
				names = new String[3];

				names[0] = getMessage(TEXT_NAME_DDQD);
				names[1] = getMessage(TEXT_NAME_DPD);
				names[2] = getMessage(TEXT_MENU_ABOUT);
			} else {
				names = new String[4];

				names[0] = getMessage(TEXT_NAME_DDQD);
				names[1] = getMessage(TEXT_NAME_DPD);
				names[2] = getMessage(TEXT_MENU_MORE_GAMES);
				names[3] = getMessage(TEXT_MENU_ABOUT);

			}
		} catch (Exception e) {
			System.out.println("loadStrings3 "+e);
		}
	}
	static TextResource bundle = null;
	/**
	 * Scans the urls section of lang.txt for lines beginning with "portal="; when several match,
	 * the last one wins. It then reads the first line of the portal section of the chosen
	 * language's portal file into portalText. If lang.txt cannot be opened, portalURL keeps its
	 * previous value.
	 */
	public static void readSpecialFeatures(int sel) {
		System.out.println(" readSpecialFeatures ");
		try {
			bundle = new TextResource("lang.txt", "");
		} catch (Exception e) {
			System.out.println("file lang.txt not found");
			return;
		}
		// URL of portal
		portalURL = null;
		final String portalTag = "portal=";
		try {
			String[] urls = bundle.getSection("urls");
			if (null != urls) {
				for (int i = 0; i < urls.length; ++i) {
					if (0 == (urls[i].indexOf(portalTag))) {
						portalURL = getPropertyURL(getKeyValue(urls[i]));
					}
				}
			}
		} catch (Exception e) {
			System.out.println("portal / url not found");
		}
		cleanBundle();
		final String langCode = lang_code[sel];
		// Portal text
		try {
			bundle = new TextResource("portal__"+langCode+".txt", "");
			portalText = bundle.getSection("portal")[0];
		} catch (Exception e) {
			System.out.println( "file portal__"+langCode+".txt not found");
			return;
		}
		cleanBundle();
	}
	public static void cleanBundle() {
		if (bundle != null){
			bundle.sections.clear();
			bundle = null;
			System.gc();
		}
	}
	/**
	 * Values not starting with "jad:" are returned unchanged. For "jad:Key|base", the application
	 * property Key is looked up. If Key is absent, the result is "base"; otherwise it is
	 * "base&url=" plus the property, or the property alone when that string would exceed 128
	 * characters.
	 */
	public static String getPropertyURL(String value) {
		int pos = (value.indexOf("jad:"));
		if (pos != 0) {
			return value;
		}

		int barPos = (value.indexOf('|'));
		String tag = value.substring(pos + "jad:".length(), barPos);
		value = value.substring(barPos + 1);
		String valJAD = WrapperMIDlet.getInstance().getAppProperty(tag);
		if (valJAD == null) {
			return value;
		} else {
			value = value + "&url=" + valJAD;
			if (value.length() > 128) {
				return valJAD;
			}
			return value;
		}
	}
	/**
	 * Returns everything after the first '='. A string without '=' is returned whole, because
	 * indexOf gives -1 and the substring starts at 0.
	 */
	public static String getKeyValue(String str) {
		return str.substring(str.indexOf("=") + 1, str.length());
	}
	/**
	 * lang_sel is 1-based; 0 means no language has been chosen yet.
	 */
	public static int lang_sel = 0; // NEED TO BE 0
	public static int lang_num;
	public static String[] lang_code = null;
	public static String[] lang_name = null;
	private static boolean isLanguagesSelector = false;
	private static boolean isMultiLanguages = false;
	public static boolean isDemo = false;
	
	/**
	 * With at most one language available, that language is forced. With several, a stored choice
	 * of 0 means none was saved: a locale-based guess is made and false is returned so the
	 * selector is shown.
	 */
	private boolean isInitializedLanguages(){
		loadLanguageInfo();
		if (lang_num <= 1){
			lang_sel = 1;
			return true;
		} else {
			if (lang_sel == 0) {
				initializeLanguages();
				return false;
			} else {
				return true;
			}
		}

	}
	
	/**
	 * Each line of the lang section is "code,name". A language is kept only if /text__code.txt
	 * exists; a missing resource makes the close call fail, and the loop skips it. Skipped entries
	 * do not advance next_lang, so kept codes stay packed from index 0. lang_name is then rebuilt
	 * from the vector to the same length.
	 */
	private void loadLanguageInfo(){
		TextResource resource = null;
		try{
			try {
				resource = new TextResource("lang.txt", "");
			} catch (Exception e) {
				System.out.println("file lang.txt not found");
			}
			String[] content = resource.getSection("lang");
			resource = null;
			lang_code = new String[content.length];
			lang_name = new String[content.length];
			int next_lang = 0;
			InputStream test = null;
			Vector langVec = new Vector();
			for (int i = 0; i < content.length; i++) {
				int pos = content[i].indexOf(",");
				lang_code[next_lang] = content[i].substring(0, pos);
				lang_name[next_lang] = content[i]
						.substring(pos + 1, content[i].length());
				try {
					test = new DataInputStream(getClass().getResourceAsStream(
							"/text__" + lang_code[next_lang] + ".txt"));
					test.close();
					test = null;
				} catch (Exception e) {
					System.out.println("/text__" + lang_code[next_lang]
							+ ".txt NOT FOUND");
					continue; // lang not found
				}
				System.out.println("/text__" + lang_code[next_lang]
						+ ".txt FOUND");
				langVec.addElement(lang_name[next_lang]);
				next_lang++;
			}
			lang_num = next_lang;
			lang_name = new String[lang_num];
			int count = 0;
			for (Enumeration e = langVec.elements(); e.hasMoreElements();) {

				lang_name[count] = (String) e.nextElement();
				count++;
			}

			content = null;
		}catch(Exception e){
			
		}
	}
	/**
	 * Picks the first code that prefixes the device locale. For example, locale "de-DE" with codes
	 * {"en", "de"} gives lang_sel 2. When nothing matches, the loop ends at lang_num + 1 and the
	 * choice falls back to 1.
	 */
	private void initializeLanguages() {
		String property = System.getProperty("microedition.locale");
		if (property == null) {
			lang_sel = 1;
		} else {
			lang_sel = 1;
			while ((lang_sel <= lang_num)
					&& !property.startsWith(lang_code[lang_sel - 1])) {
				lang_sel++;
			}
			if (lang_sel >= (lang_num + 1)) {
				lang_sel = 1;
			}
		}
	}

	/**
	 * Up and down wrap around the list. Confirming stores the 1-based choice, reloads strings in
	 * that language, and saves it before the menu is shown.
	 */
	private void handleSelectLanguage(int keyCode) {
		if (isAction(keyCode)) {
			lang_sel = 1 + selectedLanguageIndex;
			loadStrings();
			saveSettings();
			changeState(ST_MENU);
		} else if (isUp(keyCode)) {
			selectedLanguageIndex--;
			if (selectedLanguageIndex < 0) {
				selectedLanguageIndex = lang_num - 1;
			}
		} else if (isDown(keyCode)) {
			selectedLanguageIndex++;
			if (lang_num <= selectedLanguageIndex) {
				selectedLanguageIndex = 0;
			}
		}
	}
	
	private int selectedLanguageIndex = 0;
	
	private void drawSelectLanguage(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xACDBF7);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// softmenu background
		if (screenWidth <= images[IMAGE_GRASS].getWidth()) {
			g.drawImage(images[IMAGE_GRASS], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		paintSoftkeys(g);
		// Rows are spaced one line height apart, starting at y = 30. The highlighted row has
		// arrows placed half the text width plus 5 pixels from the centre on each side.
		for (int i = 0; i < lang_num; i++) {
			if (selectedLanguageIndex == i) {
				g.drawImage(images[IMAGE_RIGHT_ARROW], screenWidth / 2 - (font
						.measureWidth(lang_name[i]) + 10)
						/ 2, 30 + (font.lineHeight * i), Graphics.RIGHT | Graphics.VCENTER);
				g.drawImage(images[IMAGE_LEFT_ARROW], screenWidth  / 2 + (font
						.measureWidth(lang_name[i]) + 10)
						/ 2, 30 + (font.lineHeight * i), Graphics.LEFT | Graphics.VCENTER);

				font.drawText(g, lang_name[i], screenWidth / 2, 30
						+ (font.lineHeight * i), Graphics.VCENTER | Graphics.HCENTER);
			} else {
				font.drawText(g, lang_name[i], screenWidth / 2, 30
						+ (font.lineHeight * i), Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Stores lang_sel as one 4-byte int in record 1. If that record does not exist, setRecord
	 * throws InvalidRecordIDException and addRecord creates it; in a fresh store the first record
	 * gets id 1.
	 */
	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

			ByteArrayOutputStream ba = null;
			DataOutputStream out = null;
			ba = new ByteArrayOutputStream();
			out = new DataOutputStream(ba);

			byte[] buffer = null;
			int STORE_ID = 1;
			try {
				out.writeInt(lang_sel);

				buffer = ba.toByteArray();
				rs.setRecord(STORE_ID, buffer, 0, buffer.length);
			} catch (InvalidRecordIDException e) {
				rs.addRecord(buffer, 0, buffer.length);
			}

			rs.closeRecordStore();
			rs = null;
			out.close();
			out = null;
			ba.close();
			ba = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readSettings() {
		boolean isNoData = false;
		try {
			DataInputStream in = null;
			byte[] buffer = null;

			try {
				RecordStore rs = null;
				int STORE_ID = 1;
				rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
				try {
					buffer = rs.getRecord(STORE_ID);
					// A missing or empty record is turned into an exception so the default buffer
					// below is used instead.
					if (null == buffer || 0 == buffer.length) {
						throw new IllegalStateException();
					}
				} catch (Exception e) {
					// default
					final int DEFAULT_PDATA_BLOCK_SIZE = 1024;
					// The fallback buffer holds zeros, so readInt below reads back 0 and lang_sel
					// stays "not chosen".
					buffer = new byte[DEFAULT_PDATA_BLOCK_SIZE];
					isNoData = true;
				}
				rs.closeRecordStore();
				rs = null;
				System.gc();
			} catch (Exception e) {
			}

			try {
				in = new DataInputStream(new ByteArrayInputStream(buffer));
				lang_sel = in.readInt();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != in) {
					in.close();
					in = null;
				}
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleTextBox() {
	}
	
	private void drawTextBox(Graphics g, String[][] text, int x, int y, int w, int h) {
		g.setColor(0xACDBF7);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(images[IMAGE_LOGO], screenWidth / 2, changeScaleValueFromQVGA(8), Graphics.TOP | Graphics.HCENTER);
		
		// softmenu background
		if (screenWidth <= images[IMAGE_GRASS].getWidth()) {
			g.drawImage(images[IMAGE_GRASS], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}

		drawBox(g, x - 5, y - 5, w + 10, h + 10);

		int yy = y;
		// Only the current page, text[scrollCount], is drawn, one line per line height, starting
		// at the top of the box.
		for (int j = 0; j < text[scrollCount].length; j++) {
			font.drawText(g, text[scrollCount][j], x, yy, Graphics.TOP | Graphics.LEFT);
			yy += font.lineHeight;
		}
		// Arrows appear only when there is more than one page. Each arrow shows only when a page
		// exists in that direction.
		if (1 < text.length) {
			drawCursor(g, (0 < scrollCount), (scrollCount < (text.length - 1)));
		}

	}

	/**
	 * Left and right step scrollCount within 0 to text.length - 1. Any exception leaves the page
	 * unchanged.
	 */
	private void handleCursor(int keyCode) {
		try {
			if (isLeft(keyCode) && (0 < scrollCount)) {
				scrollCount--;
			}
			if (isRight(keyCode) && (scrollCount < (text.length - 1))) {
				scrollCount++;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The arrows sit 10 pixels either side of the screen centre, 3 pixels above the bottom edge.
	 */
	private void drawCursor(Graphics g, boolean isLeft, boolean isRight) {
		final int x = screenWidth / 2;
		final int y = screenHeight - 3;
		if (isLeft) {
			g.drawImage(images[IMAGE_LEFT_ARROW], x - 10, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (isRight) {
			g.drawImage(images[IMAGE_RIGHT_ARROW], x + 10, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * The id packs a section index as id / 65535 and an entry index as id % 65535. For example, 2
	 * * 65535 + 1 reads texts[2][1]. Before any strings have loaded, it returns the literal
	 * "null".
	 */
	public static String getMessage(final int id) {
		if (null == texts) {
			return "null";
		}
		return texts[id / 65535][id % 65535];
	}

	private BitmapFont font = new BitmapFont();
	private String[] names;

	private int type;
	private Throwable error;

	/**
	 * Written by both the UI thread (through keyPressed and changeState) and the worker thread in
	 * run().
	 */
	private int state;

	private int softkeyHeight;
	private String lsk;
	private String rsk;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Horizontal offset of the scrolling menu label in pixels. It is reset to 0 on every left or
	 * right move so a new name starts unscrolled.
	 */
	private int scrollingPosition = 0;
	private int selected;
	/**
	 * Pages of wrapped lines for the About or More Games screen: text[page][line].
	 */
	private String[][] text;
	public static String[][] texts;
	private String[] portals;
	/**
	 * Index of the page of text currently shown; changeState resets it to 0.
	 */
	private int scrollCount = 0;
	private int pressedKey = 0;
}
