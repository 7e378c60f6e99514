/*
 * The game's full-screen canvas drives the whole program: gameState selects what run() does, and
 * screenState selects what paint() draws. startLoop() calls run() with gameState 1, which makes
 * the canvas current and starts a second thread that re-enters run() to load resources, the saved
 * record and the menus. That thread then stays in either a menu loop (state 3) or a play loop
 * (state 5), where it ticks the Board, unlocks stages and saves progress. Key events either go
 * straight to the Board or are left in pendingKey for the loop thread. Menu choices come back
 * through onItemSelected.
 */
package app.font;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public final class GameScreen extends FullCanvas implements Runnable {

	/**
	 * Zero-based stage indices of the first group whose first completion can fill a slot. Entry i
	 * pairs with slotUsed[i], so finishing stage 9 can fill slot 0 and finishing stage 39 can fill
	 * slot 3.
	 */
	public static final byte[] levelMarks = new byte[] {9, 19, 29, 39};
	/**
	 * Slot matched by the stage just finished, or -1 when the stage is not listed in levelMarks or
	 * its slot is already filled.
	 */
	private byte slotIndex;

	public MenuItem backButton;
	public MenuItem exitButton;
	public MenuItem helpButton;
	public MenuItem aboutPageButton;
	public MenuItem mainMenuButton;
	public MenuItem resumeButton;
	public MenuItem stageListButton;
	public MenuItem restartButton;
	public MenuItem settingsMenuButton;
	public MenuItem levelsButton;
	public MenuItem moreButton;
	public MenuItem quitButton;
	public MenuItem closeButton;
	/**
	 * Widest stage label measured by the last buildStageMenu call, capped at 40.
	 */
	public static int maxLabelWidth;

	private MenuItem confirmStageListButton;
	private MenuItem confirmMainMenuButton;
	private MenuItem soundOption;
	private MenuItem difficultyOption;
	private MenuItem codesOption;
	private MenuItem settingsBackButton;
	private MenuItem languageOption;
	private MenuItem shareMenuItem;
	private MenuItem localMenuItem;
	public MenuItem portalButton;
	/**
	 * Set only when /a/lang holds a portalURL key. While it is empty, the share entry is left out
	 * and the more button opens the codes page directly.
	 */
	private String portalUrl = "";

	/**
	 * Number of entries in languageCodes. languageOption and the language menu exist only when
	 * this is above one.
	 */
	public static int languageCount = 1;
	/**
	 * Index into languageCodes. It is saved as the first byte of the option record and is read
	 * back before the per-language sprite is opened.
	 */
	public static int languageIndex = 0;
	public static String[] languageCodes;
	public byte[][] stageBuffers = new byte[5][];

	public Menu mainMenu;
	public Menu gameMenu;
	public Menu exitMenu;
	public static Menu currentMenu;

	private Menu languageMenu;
	private Menu introMenu;
	private Menu portalMenu;

	/**
	 * -3 draws the logo or splash, -1 the loading frame, 2 the current menu, and 1 hands painting
	 * and keys to the Board. showMenu switches between 2 and 1.
	 */
	public int screenState = -3;
	private Menu overlayMenu;
	private Menu secondaryOverlay;

	public static GMIDlet midlet;
	public static Board board;

	private Image logoImage;

	public final Display display;
	/**
	 * Time before which loading keeps showing the progress sprite. It is set two seconds after the
	 * splash backgrounds appear.
	 */
	public long splashUntil;
	/**
	 * run() dispatches on this value: 1 starts the loader thread, 2 loads, 3 runs menus, 4
	 * prepares a board and 5 plays. -1 ends the loop and destroys the MIDlet.
	 */
	public static int gameState = 1;

	public static String[] texts;
	public static String[] scriptTexts;
	public static String[] retryTexts;
	public static String[] labels;
	public static String[] successTexts;
	public static Random random;

	/**
	 * One byte per stage: 0 is locked, 1 is playable and 2 is completed. Stage selection ignores
	 * 0, and a first pass turns 1 into 2.
	 */
	public static byte[] levelStates;
	public static byte animFrame;

	/**
	 * Sound option value that is restored when the intro question is answered with its left item.
	 * The save record carries it as a trailing byte only when it is above zero.
	 */
	public static byte volumeLevel = 2;

	/**
	 * Layout values derived in run() from two hudSprite frames. showMenu places narrow menus
	 * around menuCenterX and wide ones around widePanelCenterX.
	 */
	private int menuWidth;
	private int panelWidth;
	private int panelX;
	private int widePanelX;
	private int hudY;
	private int buttonRowY;
	private int menuCenterX;
	private int widePanelCenterX;

	/**
	 * One flag per levelMarks entry, 1 once that slot has been filled. The codes page lists a
	 * label for each filled slot.
	 */
	public static byte[] slotUsed = new byte[levelMarks.length];

	/**
	 * Indices into progress for the first, middle and last stage groups.
	 */
	private static byte firstGroupIndex = 0;
	private static byte middleGroupIndex = 1;
	private static byte lastGroupIndex = 2;
	/**
	 * Per group, how many KEY_NUM8 presses its stage list has received, so buildStageMenus can
	 * replay them after a rebuild.
	 */
	public static byte[] progress = new byte[3];

	public static int currentStage = 0;

	/**
	 * Stage layout: indices below groupBoundary - stagesPerGroup form the first group, the next
	 * stagesPerGroup stages up to groupBoundary form the middle group, and the stages from
	 * groupBoundary up to stageCount form the last group. For example, stageCount 40 and
	 * groupBoundary 26 give 0–12, 13–25 and 26–39.
	 */
	public static int stageCount = 1;
	public static int groupBoundary = stageCount;
	public static int stagesPerGroup = 13;

	/**
	 * Five times and names, cleared when the saved record cannot be read.
	 */
	private long[] recordTimes;
	private String[] recordNames;

	private Menu pendingMenu;

	/**
	 * Sprite prototype indices and sizes read in order from /a/l during loading.
	 */
	public static byte cursorSpriteIndex;
	public static byte markSpriteId;
	public static byte dustSpriteId;
	public static byte tileSize;
	public static byte levelLimit;
	public static byte effectSpriteIndex;
	public static byte hudSpriteIndex;
	public static boolean menuReady;

	/**
	 * Set by buildLanguageMenu from the tallest flag image.
	 */
	public static int iconGap;
	public static int offsetY;

	private Sprite hudSprite;
	private Sprite dialogSprite;

	public static byte firstCharacterId;
	public static byte secondCharacterId;

	/**
	 * Progress indicator; loading selects frames 0 to 19 of its first animation as each step
	 * completes.
	 */
	public static Sprite loadingSprite;

	/**
	 * Set when the canvas comes back after being hidden outside play. While it is set, menu sound
	 * 0 is not started. Every selection clears it.
	 */
	public boolean suspended;
	/**
	 * Saved and restored with the option record; the default -1 is the value used when no record
	 * exists.
	 */
	public int lastLevel = -1;
	public static long startTime;

	public static byte[] mapData;
	public static byte[] tileMapData;

	public Menu levelSelectMenu;
	public Menu firstStagesMenu;
	public Menu lastStagesMenu;
	public Menu middleStagesMenu;

	/**
	 * After the canvas is shown again on a menu with no board, sound 0 plays once when this time
	 * passes. Long.MAX_VALUE disables it.
	 */
	public long idleDeadline = Long.MAX_VALUE;
	public static int soundLevel = 1;
	/**
	 * After # is pressed, keys are gathered here as characters until * is pressed or ten
	 * characters are collected.
	 */
	private StringBuffer keyBuffer = new StringBuffer(10);
	private boolean collectingKeys;
	public static Thread loaderThread;
	/**
	 * Labels for the sound option's four values; entry 0 is filled from texts[22] every time
	 * loadTexts runs.
	 */
	private static String[] volumeLabels = new String[] {null, "II", "IIII", "IIIIII"};
	/**
	 * Written by key events on the event thread and read, then cleared, by the loop thread.
	 */
	public static int pendingKey;
	/**
	 * showNotify and hideNotify stamp these; consumeResume blocks while showTime is zero after a
	 * hide.
	 */
	public long showTime;
	public long hideTime;

	/**
	 * Text lists of the help page. The menu loop swaps currentMenu.items between them, and
	 * savedListIndex marks the one on show.
	 */
	private Vector[] savedLists;
	private int savedListIndex = 0;
	/**
	 * Parallel tables from loadHints, one row per hint and one entry per step. Columns are stored
	 * plus one and rows plus three.
	 */
	public static byte[][] hintKinds;
	public static byte[][] hintColumns;
	public static byte[][] hintRows;

	/**
	 * While a hint question is open, the play loop takes keyCodes[0] and keyCodes[1] as its
	 * answers and does not open the game menu.
	 */
	public static boolean hintQuestionOpen;
	/**
	 * The state a finished level asks for; written by Board, read by nothing.
	 */
	public static int nextState;
	public static boolean ready;
	public static boolean messagePending;
	private MenuItem firstStagesItem;
	private MenuItem middleStagesItem;
	/**
	 * Held while texts and the font are replaced and while a menu with bit 128 draws, so paint
	 * never sees a half-loaded string table.
	 */
	private final Object drawLock = new Object();
	/**
	 * Used only for the timed waits that pace the loop thread.
	 */
	private final Object waitLock = new Object();

	/**
	 * Set when /a/lang contains a demo key. The about page then gets a DEMO line and play stops
	 * after a few stages.
	 */
	public static boolean demoMode;
	public static String demoMessage;

	public MenuItem demoButton;
	public static String demoUrl;
	public Image backgroundImage;
	public Image tileImage;

	/**
	 * Level-select entry whose label scrolls along the bottom; labels[selectedLevel + 1] is drawn.
	 */
	private byte selectedLevel = -1;
	/**
	 * scrollX is the scroll bar's offset into the label; scrollLimit is the offset at which the
	 * label has left the screen.
	 */
	private int scrollX, scrollLimit;
	/**
	 * Distinguishes the first pass of the scroll bar, which starts at a quarter of the width, from
	 * later passes, which restart from beyond the right edge.
	 */
	private boolean scrolling;

	/**
	 * Stores the MIDlet statically for Board and menus and seeds the shared Random with the
	 * current time.
	 */
	public GameScreen(GMIDlet midlet) {
		GameScreen.midlet = midlet;
		display = Display.getDisplay(WrapperMIDlet.getInstance());
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Runs run() on the caller's thread. Because gameState starts at 1, the call returns as soon
	 * as the loader thread has been started.
	 */
	public final void startLoop() {
		run();
	}

	/**
	 * Draws the frame for the current screenState. Before any branch, it publishes the Graphics to
	 * GMIDlet and BitmapFont so all drawing helpers use the same context.
	 */
	public final void paint(Graphics g) {
		GMIDlet.graphics = g;
		BitmapFont.g = g;

		// animFrame counts 0 to 7 and wraps, advancing once per paint.
		if (++animFrame >= 8) {
			animFrame = 0;
		}

		final int width = getWidth();
		final int height = getHeight();
		final int centerX = width >> 1;
		final int centerY = height >> 1;

		// Clears any translation left by earlier drawing so every branch starts at the canvas
		// origin.
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
		GMIDlet.graphics.setClip(0, 0, width, height);

		// During play the Board draws the whole screen and nothing of the menus is painted.
		if (screenState == 1) {
			board.paint();
			return;
		}

		// The logo from /a/br is drawn on white while it is loaded. After it is dropped, the
		// splash backgrounds are drawn instead.
		if (screenState == -3) {
			if (logoImage != null) {
				GMIDlet.graphics.setColor(0xFFFFFF);
				GMIDlet.graphics.fillRect(0, 0, width, height);
				GMIDlet.drawImage(logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				return;
			}
			drawSplash();
			return;
		}

		if (screenState == -1) {
			paintFrame();
			return;
		}

		if (currentMenu != null) {

			// Menus with bit 16 are drawn over the loading frame. The hud sprite is added at (10,
			// -18) only when bit 32 or bit 8 is also set.
			if ((currentMenu.flags & 16) != 0) {

				if ((currentMenu.flags & 32) == 0 && (currentMenu.flags & 8) == 0) {
					paintFrame();
				} else {
					paintFrame();
					hudSprite.update();
					hudSprite.paint(10, -18);
				}

				// Bit 4 adds the loading sprite at the bottom centre, as stage dialogs use.
				if ((currentMenu.flags & 4) != 0) {
					drawLoadingSprite();
					loadingSprite.paint(centerX, height - (-loadingSprite.getFrameWidth() + loadingSprite.getLastFrameIndex()));
				}

				// Bit 32768 adds texts[46] centred on the screen.
				if ((currentMenu.flags & 32768) != 0) {
					BitmapFont.drawString(1, GameScreen.texts[46], getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
				}

				GMIDlet.graphics.translate(0, 0);

				// Bit 128 marks menus whose text can be reloaded by a language change, so they
				// draw under drawLock.
				if ((currentMenu.flags & 128) != 0) {
					synchronized (drawLock) {
						currentMenu.draw(GMIDlet.graphics);
					}
				} else {
					currentMenu.draw(GMIDlet.graphics);
				}

			} else {
				paintFrame();
				hudSprite.update();
				hudSprite.paint(0, 0);

				// A negative height means the menu should reach the bottom of the screen. It is
				// resolved on the first paint and the menu is laid out again.
				if (currentMenu.height < 0) {
					currentMenu.height = height - currentMenu.y;
					currentMenu.layout();
				}

				if ((currentMenu.flags & 128) != 0) {
					synchronized (drawLock) {
						currentMenu.draw(GMIDlet.graphics);
					}
				} else {
					currentMenu.draw(GMIDlet.graphics);
				}
			}

			// The translation is reset again because the menu draw may leave it moved; the
			// level-select scroll bar uses screen coordinates.
			GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
			drawScrollingBar();
		}
	}

	/**
	 * A positive showTime releases the wait in consumeResume.
	 */
	public final void showNotify() {
		showTime = System.currentTimeMillis();
	}

	/**
	 * Zeroing showTime makes consumeResume block until the next showNotify. The board is paused so
	 * no time passes in play while hidden.
	 */
	public final void hideNotify() {
		hideTime = System.currentTimeMillis();
		showTime = 0;
		idleDeadline = Long.MAX_VALUE;

		GMIDlet.stopSound();

		if (board != null) {
			board.pause();
		}
	}

	/**
	 * Builds and shows text page pageIndex from the language's text file, then moves it into the
	 * wide panel. The file is a series of groups, each a short count followed by that many
	 * length-prefixed UTF strings, so whole groups can be skipped without decoding them. Page 0
	 * gets a version line and page 1 gets a second list for paging. Any read failure is swallowed,
	 * so the menu is not replaced and the repositioning below applies to the menu already on show.
	 */
	private final void showTextPage(int pageIndex, Menu targetMenu) {
		currentMenu.width = panelWidth;

		try {
			String resourcePath = new StringBuffer().append("/text__").append(languageCodes[languageIndex]).append(".txt").toString();
			// Every resource path gets "/a" in front, so code xx opens /a/text__xx.txt.
			String fullResourcePath = new StringBuffer(resourcePath.startsWith("/") ? "/a" : "/a/").append(resourcePath).toString();
			DataInputStream inputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullResourcePath));

			final Menu pageMenu = new Menu(getWidth() - 12, getHeight(), -1, -1);
			// 536 sets bits 512, 16 and 8; with 16 and 8 set, paint draws the frame and hud sprite
			// before the menu.
			pageMenu.flags = 536;
			pageMenu.gap = 20;
			pageMenu.x = 6;
			pageMenu.listener = this;
			// Back returns to the menu the page was opened from.
			pageMenu.backItem = new MenuItem(3, 14, targetMenu);

			// skip the text groups that come before the requested page
			for (int currentPage = 0; currentPage < pageIndex; currentPage++) {
				int itemCount = inputStream.readShort();
				for (int groupIndex = 0; groupIndex < itemCount; groupIndex++) {
					inputStream.skipBytes(inputStream.readShort());
				}
			}

			int lineCount = inputStream.readShort();

			// In demo mode the about page starts with a DEMO line ahead of its text.
			if (demoMode && pageIndex == 0) {
				pageMenu.addText(1, "DEMO", 0);
			}

			while (lineCount-- > 0) {
				pageMenu.addText(2, inputStream.readUTF(), 0);
			}

			// The help page reads a second group into savedLists[1]. Bit 32 and hasNextPage let
			// the menu loop page between the two lists with the paging keys.
			if (pageIndex == 1) {
				pageMenu.flags |= 32;
				pageMenu.hasNextPage = true;
				savedLists = new Vector[2];
				savedLists[0] = pageMenu.items;
				pageMenu.items = new Vector();
				int extraLineCount = inputStream.readShort();

				while (extraLineCount-- > 0) {
					pageMenu.addText(2, inputStream.readUTF(), 0);
				}

				savedLists[1] = pageMenu.items;
				savedListIndex = 0;
				pageMenu.items = savedLists[0];
			}

			inputStream.close();

			// texts must already be loaded, because texts[25] labels the version taken from the
			// MIDlet-Version property.
			if (pageIndex == 0) {
				StringBuffer versionString = new StringBuffer().append(GameScreen.texts[25]).append(": ");
				pageMenu.addText(2, versionString.append(WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")).toString(), 0);
			}

			pageMenu.layout();
			showMenu(pageMenu);

		} catch (Exception ex) {
		}

		// These lines run after showMenu, so they override the placement showMenu chose: hud
		// animation 7, a wide panel 112 pixels high.
		hudSprite.posX = widePanelX;
		hudSprite.setAnimation(7, false);

		currentMenu.x = widePanelCenterX - (panelWidth >> 1) - 7;
		currentMenu.y = buttonRowY - 6;
		currentMenu.width = getWidth();
		currentMenu.height = 112;
		currentMenu.layout();
	}

	/**
	 * Writes the option record in the order run() reads it back: language, option flags,
	 * lastLevel, levelStates (one byte per stage), slotUsed, progress, then volumeLevel only when
	 * it is above zero. The record store name is built as "a_op". Record 1 is replaced when it
	 * exists. If writing fails, the store is deleted after closing, so the next start falls back
	 * to defaults rather than reading a broken record.
	 */
	public final void saveState() {
		ByteArrayOutputStream byteStream;
		DataOutputStream dataStream;

		try {
			byteStream = new ByteArrayOutputStream(150);
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeByte(languageIndex);
			dataStream.writeByte(GMIDlet.optionFlags);
			dataStream.writeByte(lastLevel);
			dataStream.write(levelStates);
			dataStream.write(slotUsed);
			dataStream.write(progress);

			// With volume zero the record ends after progress. The load in run() then stops at the
			// last read and keeps the fields already read.
			if (volumeLevel > 0) {
				dataStream.write(volumeLevel);
			}

			byteStream.close();
			dataStream.close();

		} catch (IOException ex) {
			return;
		}

		byte[] dataBytes = byteStream.toByteArray();

		boolean createIfMissing = true;
		RecordStore openedStore = null;
		boolean shouldDelete = false;

		try {
			openedStore = RecordStore.openRecordStore(new StringBuffer("a_").append("op").toString(), createIfMissing);

			// A new store has no records, so the first save adds record 1 and later saves
			// overwrite it.
			if (openedStore.getNumRecords() == 0) {
				openedStore.addRecord(dataBytes, 0, dataBytes.length);
			} else {
				openedStore.setRecord(1, dataBytes, 0, dataBytes.length);
			}
		} catch (Exception ex) {
			shouldDelete = true;
		} finally {
			try {
				if (openedStore != null) {
					openedStore.closeRecordStore();
				}
				if (shouldDelete) {
					RecordStore.deleteRecordStore("a_op");
				}
			} catch (RecordStoreException ex) {
			}
		}
	}

	/**
	 * Main state machine, shared by the starting thread and the loader thread; see gameState for
	 * the states.
	 */
	public final void run() {
		splashUntil = 0;

		while (gameState != -1) {
			switch (gameState) {

				// The first pass only makes this canvas current and starts a thread that re-enters
				// run() with state 2, then returns so the caller's thread is freed.
				case 1: {
					if (display.getCurrent() != this) {
						display.setCurrent(this);
					}

					gameState = 2;
					loaderThread = new Thread(this);
					loaderThread.start();
					return;
				}

				// Loads every resource in order and advances the loading sprite between steps. On
				// a first start with several languages it ends on the language menu, otherwise on
				// the intro question. A failure in /a/l or /a/lang reading is caught as
				// IOException and loading goes on with whatever was read.
				case 2: {
					// stays set while no language has been saved yet
					boolean noSavedLanguage = true;

					try {
						try {
							String resourcePath = "/br";
							String fullPath = new StringBuffer(resourcePath.startsWith("/") ? "/a" : "/a/").append(resourcePath).toString();
							DataInputStream inputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullPath));

							// The logo is shown for one second; a missing logo is skipped.
							logoImage = GMIDlet.readSingleImage(inputStream, -1);
							inputStream.close();
							repaint();
							Thread.sleep(1000L);

						} catch (Exception ex) {
						}

						// logoImage is cleared so the next paint draws the splash backgrounds
						// instead of the logo.
						try {
							loadBackgrounds();
							logoImage = null;
							Thread.sleep(1000L);
							repaint();
							Thread.sleep(1000L);
						} catch (Exception ex) {
						}

						// The loading screen must stay at least two seconds from here; the wait
						// near the end of loading enforces this.
						splashUntil = System.currentTimeMillis() + 2000;

						Menu.owner = this;

						String dataPath = "/l0";
						String fullDataPath = new StringBuffer(dataPath.startsWith("/") ? "/a" : "/a/").append(dataPath).toString();
						DataInputStream inputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullDataPath));

						// The leading short is skipped; the key table read here is what the loops
						// and keyPressed compare keys against.
						inputStream.readShort();
						inputStream.readFully(GMIDlet.keyCodes);

						// fixedCount is the number of images later read from /a/l and the divisor
						// of the progress shown while they load.
						final byte fixedCount = inputStream.readByte();
						final byte extraImageCount = inputStream.readByte();

						GMIDlet.initImages(fixedCount, extraImageCount);
						GMIDlet.readTileData(inputStream);

						loadingSprite = new Sprite();
						loadingSprite.readFrames(inputStream);
						inputStream.close();
						loadingSprite.instanceCount = 1;
						loadingSprite.prepare();
						loadingSprite.active = true;
						loadingSprite.start();
						loadingSprite.selectFrame(0, 0);

						// Image slot 25 holds the strip that drawBands tiles across the top of
						// every frame.
						try {
							String textResourcePath = "/ib0";
							String fullTextResourcePath = new StringBuffer(textResourcePath.startsWith("/") ? "/a" : "/a/").append(textResourcePath).toString();
							DataInputStream textInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullTextResourcePath));

							GMIDlet.readSingleImage(textInputStream, 25);
							textInputStream.close();
						} catch (IOException ex) {
						}

						String languageResourcePath = "/lang";
						String fullLanguageResourcePath = new StringBuffer(languageResourcePath.startsWith("/") ? "/a" : "/a/").append(languageResourcePath).toString();
						DataInputStream languageInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullLanguageResourcePath));

						// /a/lang holds the language codes followed by key/value strings until the
						// end of the stream. The loop only ends by an exception, so the rest of
						// loading runs inside this catch block once the end is reached.
						try {
							languageCodes = GMIDlet.readStrings(languageInputStream);
							languageCount = languageCodes.length;

							// the key list runs until the end of the stream
							while (true) {
								String key = languageInputStream.readUTF();

								if ("portalURL".equals(key)) {
									portalUrl = languageInputStream.readUTF();
								}
								if ("demo".equals(key)) {
									demoMode = true;
								}
							}
						} catch (Exception ex) {
							// From here on, loading continues only after /a/lang has been read to
							// its end.
							languageInputStream.close();
							RecordStore recordStore = null;

							try {
								boolean createIfMissing = false;
								recordStore = RecordStore.openRecordStore(new StringBuffer("a_").append("op").toString(), createIfMissing);
								// The first byte of record 1 is the saved language. Reading it
								// here picks the right per-language sprite before the full record
								// is loaded later.
								languageIndex = recordStore.getRecord(1)[0];
								noSavedLanguage = false;
							} catch (Exception ex2) {
							} finally {
								if (recordStore != null) {
									try {
										recordStore.closeRecordStore();
									} catch (RecordStoreException ex3) {
									}
								}
							}

							// The dialog sprite comes from /a/sp__ plus the language code and is
							// drawn on the loading frame.
							String spritePath = new StringBuffer().append("/sp__").append(languageCodes[languageIndex]).toString();
							String fullSpritePath = new StringBuffer(spritePath.startsWith("/") ? "/a" : "/a/").append(spritePath).toString();
							DataInputStream dataInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullSpritePath));
							dialogSprite = new Sprite();
							dialogSprite.instanceCount = 1;
							dialogSprite.readFrames(dataInputStream);
							dialogSprite.readResources(dataInputStream);
							dataInputStream.close();
							dialogSprite.active = true;
							dialogSprite.start();
							dialogSprite.selectFrame(0, 0);
							dialogSprite.computeBounds();
							dialogSprite.posX = (getWidth() - dialogSprite.getWidth()) >> 1;
							// Places the sprite 10 pixels above the loading sprite's offset from
							// the vertical centre.
							dialogSprite.posY = (getHeight() >> 1) - (-loadingSprite.getFrameWidth() + loadingSprite.getLastFrameIndex()) - 10;
							dialogSprite.setAnimation(0, false);

							String imagePath = "/l";
							String fullImagePath = new StringBuffer(imagePath.startsWith("/") ? "/a" : "/a/").append(imagePath).toString();
							DataInputStream is = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullImagePath));
							// Two images are loaded before switching to the loading frame;
							// serviceRepaints forces it on screen before the long image loop.
							int imagesLoaded = 0;
							++imagesLoaded;
							GMIDlet.readSingleImage(is, 0);
							++imagesLoaded;
							GMIDlet.readSingleImage(is, 1);
							logoImage = null;
							screenState = -1;
							repaint();
							serviceRepaints();

							while (imagesLoaded < fixedCount) {
								GMIDlet.readSingleImage(is, imagesLoaded++);
								// Progress frame is imagesLoaded * 12 / fixedCount, reaching 12
								// when all images are in. For example, 24 images give frame 6
								// after the twelfth. Frames 13 to 19 mark the later steps.
								loadingSprite.selectFrame(0, (imagesLoaded * 12) / fixedCount);
								repaint();
							}

							// Default unlocks: stages 0 to 4, the first three of the middle group
							// and the first of the last group. With groupBoundary 26 those are 13,
							// 14, 15 and 26. A saved record read later replaces them.
							stageCount = is.readByte();
							groupBoundary = is.readByte();
							levelStates = new byte[stageCount];
							levelStates[0] = 1;
							levelStates[1] = 1;
							levelStates[2] = 1;
							levelStates[3] = 1;
							levelStates[4] = 1;
							levelStates[groupBoundary - stagesPerGroup] = 1;
							levelStates[(groupBoundary - stagesPerGroup) + 1] = 1;
							levelStates[(groupBoundary - stagesPerGroup) + 2] = 1;
							levelStates[groupBoundary] = 1;

							for (int index = 0; index < slotUsed.length; index++) {
								slotUsed[index] = 0;
							}

							for (int index = 0; index < progress.length; index++) {
								progress[index] = 0;
							}

							cursorSpriteIndex = is.readByte();
							markSpriteId = is.readByte();
							dustSpriteId = is.readByte();
							effectSpriteIndex = is.readByte();
							// Both map tables are length-prefixed byte blocks.
							mapData = new byte[is.readShort()];
							is.readFully(mapData);
							tileMapData = new byte[is.readShort()];
							is.readFully(tileMapData);
							levelLimit = is.readByte();
							// digitOffsets is the running sum of digitWidths. Widths 5, 4 and 6
							// give offsets 0, 5 and 9, stored as bytes.
							int tileCount = is.readShort();
							Board.digitWidths = new byte[tileCount];
							Board.digitOffsets = new byte[tileCount];
							is.readFully(Board.digitWidths);
							int offset = 0;

							for (int index = 0; index < tileCount; index++) {
								Board.digitOffsets[index] = (byte) offset;
								offset += Board.digitWidths[index];
							}

							firstCharacterId = is.readByte();
							secondCharacterId = is.readByte();
							hudSpriteIndex = is.readByte();
							tileSize = is.readByte();
							// A row count followed by length-prefixed rows of upper tile data.
							int rowCount = is.readShort();
							Tiles.upperTileTables = new byte[rowCount][];

							for (int index = 0; index < rowCount; index++) {
								int length = is.readShort();
								Tiles.upperTileTables[index] = new byte[length];
								is.readFully(Tiles.upperTileTables[index]);
							}

							loadHints(is);
							loadingSprite.selectFrame(0, 13);
							repaint();
							GMIDlet.readSounds(is);
							is.close();
							BitmapFont.loadFont(this.getClass());

							String spritesPath = "/spr";
							String fullSpritesPath = new StringBuffer(spritesPath.startsWith("/") ? "/a" : "/a/").append(spritesPath).toString();
							DataInputStream spriteInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullSpritesPath));
							int spriteCount = spriteInputStream.readShort();
							Sprite.createPrototypes(spriteCount);

							for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
								Sprite sprite = new Sprite();
								sprite.readFrames(spriteInputStream);
								sprite.typeIndex = spriteIndex;
								Sprite.prototypes[spriteIndex] = sprite;
							}

							spriteInputStream.close();
							repaint();
							Board.cursor = new Sprite(Sprite.prototypes[cursorSpriteIndex]);
							Board.cursor.prepare();
							Board.effect = new Sprite(Sprite.prototypes[effectSpriteIndex]);
							Board.effect.prepare();
							hudSprite = new Sprite(Sprite.prototypes[hudSpriteIndex]);
							hudSprite.prepare();
							hudSprite.start();
							hudSprite.reset();
							hudSprite.active = true;
							hudSprite.selectFrame(0, 0);
							hudSprite.computeBounds();
							menuWidth = hudSprite.getWidth();
							hudSprite.selectFrame(6, 0);
							hudSprite.computeBounds();
							panelWidth = hudSprite.getWidth();
							// Only the last assignments below decide the layout: panelX = width -
							// menuWidth right-aligns the narrow panel, and widePanelX centres the
							// wide one. For example, width 176 and panelWidth 150 give 13. hudY
							// ends at height - 30.
							panelX = (menuWidth - 40) - 16;
							widePanelX = panelWidth - 90;
							hudY = getHeight() - 50;
							panelX += 10;
							widePanelX += 25;
							hudY += 20;
							panelX = getWidth() - menuWidth;
							widePanelX = (getWidth() - panelWidth) >> 1;
							hudSprite.posY = hudY;
							// Menus start at the hud sprite's position plus its frame width, less
							// 4; the wide-panel placements in showMenu add 4 back and the text
							// pages subtract 6.
							buttonRowY = (hudSprite.posY + hudSprite.getFrameWidth()) - 4;
							// Narrow menus centre 12 pixels left of the middle of the narrow
							// panel.
							menuCenterX = panelX + (menuWidth >> 1);
							widePanelCenterX = widePanelX + (panelWidth >> 1);
							menuCenterX -= 12;
							loadSprites();
							Menu.owner = this;
						}
					} catch (IOException ex) {
					}

					loadingSprite.selectFrame(0, 14);
					repaint();

					// Reads the full saved record. When the store is missing, inputStream stays
					// null, so the first read below throws and the defaults already set stay.
					RecordStore recordStore = null;
					DataInputStream inputStream = null;
					boolean deleteRequested = false;

					try {
						boolean createIfMissing = false;
						recordStore = RecordStore.openRecordStore(new StringBuffer("a_").append("op").toString(), createIfMissing);
						inputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
					} catch (Exception ex) {
						// An unreadable store is deleted after it is closed, so the next save
						// starts a fresh one.
						deleteRequested = true;
					} finally {
						if (recordStore != null) {
							try {
								recordStore.closeRecordStore();
							} catch (RecordStoreException rse) {
							}
						}

						if (deleteRequested) {
							try {
								RecordStore.deleteRecordStore("a_op");
							} catch (RecordStoreException rse) {
							}
						}
					}

					recordTimes = new long[5];
					recordNames = new String[5];

					try {
						// Same field order as saveState writes; levelStates must already be sized
						// by stageCount from /a/l.
						languageIndex = inputStream.readByte();
						GMIDlet.optionFlags = inputStream.readByte();
						lastLevel = inputStream.readByte();
						inputStream.readFully(levelStates);
						inputStream.readFully(slotUsed);
						inputStream.readFully(progress);
						volumeLevel = inputStream.readByte();
					} catch (Exception ex) {
						// Any failure clears the five records; fields read before the failure keep
						// their saved values.
						for (int i = 0; i < 5; i++) {
							recordTimes[i] = 0L;
							recordNames[i] = null;
						}
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException ex) {
							}
						}
					}

					loadingSprite.selectFrame(0, 15);
					repaint();

					// Texts must come before the menus, which take their labels from them.
					loadTexts();
					loadingSprite.selectFrame(0, 16);
					repaint();

					Board.setScreenSize(getWidth(), getHeight(), stageCount);
					loadingSprite.selectFrame(0, 17);
					repaint();

					// The main menu is built first because the stage lists, exit menu and intro
					// use it as their back target.
					mainMenu = new Menu(getWidth() - 12, getHeight(), -1, -1);
					mainMenu.flags = 0;
					settingsMenuButton = new MenuItem(0, 3);
					helpButton = new MenuItem(0, 7);
					aboutPageButton = new MenuItem(0, 8);
					exitButton = new MenuItem(0, 13);
					levelsButton = new MenuItem(0, 4);
					moreButton = new MenuItem(0, 41);
					quitButton = new MenuItem(0, 1);
					closeButton = new MenuItem(0, 23);
					mainMenu.addItem(levelsButton);
					mainMenu.addItem(settingsMenuButton);
					mainMenu.addItem(helpButton);
					mainMenu.addItem(aboutPageButton);
					mainMenu.addItem(moreButton);
					mainMenu.addItem(exitButton);
					mainMenu.layout();
					mainMenu.listener = this;
					resumeButton = new MenuItem(0, 17);
					restartButton = new MenuItem(0, 44);
					backButton = new MenuItem(0, 6);
					stageListButton = new MenuItem(0, 39);
					mainMenuButton = new MenuItem(0, 38);
					// Builds the level-select menu and the three stage lists, restoring each
					// list's position from progress.
					buildStageMenus();
					exitMenu = buildExitMenu();
					gameMenu = new Menu(getWidth() - 12, getHeight(), -1, -1);
					gameMenu.addItem(resumeButton);
					gameMenu.addItem(restartButton);
					gameMenu.addItem(settingsMenuButton);
					gameMenu.addItem(helpButton);
					gameMenu.addItem(stageListButton);
					gameMenu.addItem(mainMenuButton);
					gameMenu.layout();
					gameMenu.listener = this;
					shareMenuItem = new MenuItem(0, 42);
					localMenuItem = new MenuItem(0, 40);
					portalMenu = new Menu(getWidth() - 12, getHeight(), -1, -1);

					// The share entry appears only when a portal URL was read from /a/lang.
					if (portalUrl != null && !portalUrl.equals("")) {
						portalMenu.addItem(shareMenuItem);
					}
					portalMenu.addItem(localMenuItem);
					portalMenu.leftItem = backButton;
					portalMenu.backItem = new MenuItem(3, 14, mainMenu);
					portalMenu.layout();
					portalMenu.listener = this;
					portalButton = new MenuItem(0, 23);
					repaint();

					// The codes option cycles between text ids 22 and 21.
					final int[] onOffTextIds = new int[] {22, 21};
					// Four sound values, labelled from volumeLabels; entry 0 is the text set by
					// loadTexts.
					soundOption = new MenuItem(0, -1, volumeLabels);
					soundOption.width = 18;
					difficultyOption = new MenuItem(0, -1, new String[] {"II", "IIII", "IIIIII"});
					difficultyOption.width = 33;
					codesOption = new MenuItem(0, onOffTextIds, null);
					codesOption.width = 40;
					// With a single language no languageOption is made; the settings and language
					// paths check languageCount before touching it.
					if (languageCount > 1) {
						int[] indices = new int[languageCount];
						for (int i = 0; i < languageCount; i++) {
							indices[i] = 12;
						}
						languageOption = new MenuItem(0, indices, null);
						languageOption.width = 11;
					}

					loadingSprite.selectFrame(0, 19);
					repaint();

					// keep the loading screen up until the splash time has passed
					long splashWait = splashUntil - System.currentTimeMillis();
					while (splashWait > 0) {
						// The frame follows the time left: 1000 ms left gives 19 - 5 = 14, which
						// is shown as 15 after the next 200 ms sleep. With more than 3800 ms left
						// the value is negative and frame 0 is selected.
						int splashProgress = (int) (19 - (splashWait / 200));
						if (splashProgress < 0) {
							loadingSprite.selectFrame(0, 0);
						}
						try {
							Thread.sleep(200);
							splashWait -= 200;
							if (splashProgress++ > 0 && splashProgress <= 19) {
								loadingSprite.selectFrame(0, splashProgress);
								repaint();
							}
						} catch (InterruptedException ex) {
						}
					}

					ready = false;

					// A first start with several languages asks for a language first. Otherwise
					// the intro question is shown with the sound option set to 0 until it is
					// answered.
					if (noSavedLanguage && languageCount > 1) {
						languageMenu = buildLanguageMenu();
						showMenu(languageMenu);
					} else {
						GMIDlet.setOption(3, 0);
						introMenu = buildIntroMenu();
						showMenu(introMenu);
						hudSprite.posX = widePanelX;
						hudSprite.setAnimation(6, false);
					}
					gameState = 3;
					// Splash images and the dialog sprite's resources are dropped once loading has
					// finished.
					backgroundImage = null;
					tileImage = null;
					if (dialogSprite != null && dialogSprite.resourcesLoaded) {
						dialogSprite.release();
					}
					break;
				}

				// Menu loop. Each pass handles a return from hiding, the idle sound and at most
				// one pending key, then repaints and waits up to 100 ms, giving about ten passes a
				// second.
				case 3: {
					while (gameState == 3) {
						consumeResume();

						if (System.currentTimeMillis() > idleDeadline) {
							idleDeadline = Long.MAX_VALUE;

							if (!suspended) {
								GMIDlet.playSound(0);
							}
						}

						// The key is taken and cleared together, so each press is handled once.
						int key = pendingKey;
						pendingKey = 0;

						if (key != 0 && currentMenu != null) {

							// Bit 32 marks the paged help text, where four keys turn pages instead
							// of reaching the menu.
							if ((currentMenu.flags & 32) != 0) {

								// On paged text menus, keyCodes[10] or 6 moves to the next saved
								// list and keyCodes[9] or 4 to the previous one; other keys go to
								// the menu.
								if (key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[9] || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
									if (key == GMIDlet.keyCodes[10] || key == Canvas.KEY_NUM6) {
										if (currentMenu.hasNextPage) {
											currentMenu.hasPrevPage = true;

											// Moving forward from list 0 of two reaches the last
											// index, 1, so hasNextPage turns false; moving back to
											// 0 turns hasPrevPage false.
											if (++savedListIndex == savedLists.length - 1) {
												currentMenu.hasNextPage = false;
											} else {
												currentMenu.hasNextPage = true;
											}
										}
									} else if (currentMenu.hasPrevPage) {
										currentMenu.hasNextPage = true;

										if (--savedListIndex == 0) {
											currentMenu.hasPrevPage = false;
										} else {
											currentMenu.hasPrevPage = true;
										}
									}

									// The shown list is swapped and laid out again; savedLists was
									// filled by showTextPage for page 1.
									currentMenu.items = savedLists[savedListIndex];
									currentMenu.layout();

								} else {
									currentMenu.handleKey(key);
								}

							} else {
								currentMenu.handleKey(key);
							}
						}
						repaint();
						serviceRepaints();

						synchronized (waitLock) {
							try {
								waitLock.wait(100L);
							} catch (InterruptedException ex) {
							}
						}
					}
					break;
				}

				// Runs once after startBoard: the board's saves are set up, then play starts with
				// sound stopped.
				case 4: {
					board.initSaves();
					gameState = 5;
					GMIDlet.stopSound();
					break;
				}

				case 5:
					while (gameState == 5) {
						// The game menu opens when no hint question or message blocks it and
						// either the canvas has just come back, keyCodes[0] is pending, or the
						// board has been paused for at least a second. A return from hiding
						// overrides the blocking flags. Sound is stopped only when the menu was
						// not opened by a return from hiding.
						boolean resumed = consumeResume();

						// return to the game menu
						if ((!hintQuestionOpen && !messagePending || resumed)
								&& (resumed || pendingKey == GMIDlet.keyCodes[0]
										|| Board.pauseStart != 0L && System.currentTimeMillis() - Board.pauseStart >= 1000L)) {
							pendingKey = 0;
							gameState = 3;
							board.pause();
							gameMenu.layout();
							showMenu(gameMenu);

							if (!resumed) {
								GMIDlet.stopSound();
							}
							break;
						}

						// keyCodes[0] and keyCodes[1] are consumed here only while the question is
						// open, so they do not also open the game menu.
						if (hintQuestionOpen && board != null) {

							// While a hint question is up, keyCodes[0] closes it, places the hint and
							// resumes play, and keyCodes[1] dismisses the prompt; both clear the
							// pending result.
							if (pendingKey == GMIDlet.keyCodes[0]) {
								Board.messageLines = null;
								board.showHint();
								board.resume();
								hintQuestionOpen = false;

								if (!Board.hasTimer) {
									messagePending = false;
								}
								pendingKey = 0;

								Board.pendingResult = null;
							}
							if (pendingKey == GMIDlet.keyCodes[1]) {
								hintQuestionOpen = false;

								if (!Board.hasTimer) {
									messagePending = false;
								}
								pendingKey = 0;

								Board.pendingResult = null;
							}
						}

						// A true result from tick() counts as a passed stage: a dialog for the
						// next stage appears, levels are unlocked, progress is saved and the board
						// is closed before choosing what follows.
						if (board.tick()) {

							if (board != null) {
								Board.signalStop();
							}

							int nextStage = currentStage + 1;
							// The dialog shows the next stage's number unless the next stage
							// starts the last group or is past the end; in that case it gets -1,
							// and no number line is added.
							showMenu(buildStageDialog(false, nextStage != groupBoundary && nextStage != stageCount ? nextStage : -1, false));
							repaint();
							serviceRepaints();
							GMIDlet.stopSound();

							// first pass of a stage unlocks the next locked stage of its group
							if (levelStates[currentStage] == 1) {
								levelStates[currentStage] = 2;

								// The first and middle groups share one unlock search that stops
								// at groupBoundary; the last group searches up to stageCount. For
								// example, with groupBoundary 26, passing stage 12 unlocks the
								// first locked stage among 13 to 25.
								if (currentStage < groupBoundary) {
									for (int index = currentStage + 1; index < groupBoundary; index++) {
										if (levelStates[index] == 0) {
											levelStates[index] = 1;
											break;
										}
									}
								}

								if (currentStage >= groupBoundary) {
									for (int index = currentStage + 1; index < stageCount; index++) {
										if (levelStates[index] == 0) {
											levelStates[index] = 1;
											break;
										}
									}
								}
							}

							// Saved before the board is closed, so the unlocks survive even if the
							// next step fails.
							saveState();

							if (board != null) {
								Board.signalStop();
								board.close();
								board = null;
							}

							currentStage++;

							// In demo mode, play ends after the third stage of the first two
							// groups or after the very last stage.
							if (demoMode && (currentStage > 2 && currentStage < groupBoundary || currentStage == stageCount)) {
								showDemoEnd();
								break;
							}

							// Still inside the first group: the position is saved, the list
							// receives one KEY_NUM8 press, and backButton handling starts the
							// now-current stage.
							if (currentStage < groupBoundary - stagesPerGroup) {
								progress[firstGroupIndex] = (byte) currentStage;
								saveState();
								firstStagesMenu.handleKey(Canvas.KEY_NUM8);

								// a stage listed in levelMarks fills its slot the first time it is finished
								slotIndex = -1;
								for (int i = 0; i < levelMarks.length; i++) {
									if (currentStage - 1 == levelMarks[i]) {
										slotIndex = (byte) i;
										if (slotUsed[slotIndex] == 1) {
											slotIndex = -1;
										}
										break;
									}
								}

								// A slot is filled only when option 16 (the codes option) is 1.
								// Filling it returns to the main menu instead of continuing.
								if (slotIndex >= 0 && GMIDlet.getOption(16) == 1) {
									slotUsed[slotIndex] = 1;
									saveState();
									showMenu(mainMenu);
									gameState = 3;
									break;
								}

								gameState = 3;
								onItemSelected(backButton, gameMenu);
								break;
							}

							// Passing the last first-group stage returns to the main menu.
							if (currentStage == groupBoundary - stagesPerGroup) {
								showMenu(mainMenu);
								gameState = 3;
								break;
							}

							// Passing the last middle-group stage wraps play round to stage 0.
							if (currentStage == groupBoundary) {
								currentStage = 0;

								try {
									// The board header is reset with null and -1 before a new
									// stage, as the stage lists also do.
									Board.readHeader(null, -1);
								} catch (IOException ie) {
								}

								startBoard();
								break;
							}

							// In the middle or last group, the progress count is relative to the
							// group start, and the list receives one press before the next stage
							// starts.
							if (currentStage < stageCount) {

								if (currentStage > groupBoundary - stagesPerGroup && currentStage < groupBoundary) {
									progress[middleGroupIndex] = (byte) (currentStage - (groupBoundary - stagesPerGroup));
									saveState();
									middleStagesMenu.handleKey(Canvas.KEY_NUM8);
								} else {
									progress[lastGroupIndex] = (byte) (currentStage - groupBoundary);
									saveState();
									lastStagesMenu.handleKey(Canvas.KEY_NUM8);
								}

								onItemSelected(backButton, gameMenu);
								break;
							}

							try {
								Board.readHeader(null, -1);
							} catch (IOException er) {
							}

							// After the last stage, play continues from the first middle-group
							// stage.
							currentStage = groupBoundary - stagesPerGroup;
							startBoard();
							break;
						}
					}
					break;
			}
		}

		// Reached only when gameState becomes -1.
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	/**
	 * Builds the level-select menu and the three stage lists. It is called again after a language
	 * change so their labels follow the new texts. Each list is sent KEY_NUM8 as many times as
	 * progress records for its group, matching the presses it received during play.
	 */
	private void buildStageMenus() {
		levelSelectMenu = new Menu(getWidth() - 12, getHeight(), -1, -1);
		// buildStageMenu(0) is the last group, (1) the middle group and (2) the first group.
		lastStagesMenu = buildStageMenu(0);

		for (int i = 0; i < progress[lastGroupIndex]; i++) {
			lastStagesMenu.handleKey(Canvas.KEY_NUM8);
		}

		firstStagesMenu = buildStageMenu(2);

		for (int i = 0; i < progress[firstGroupIndex]; i++) {
			firstStagesMenu.handleKey(Canvas.KEY_NUM8);
		}

		// The first and middle entries are plain items that onItemSelected maps to their lists;
		// the last group's entry carries its list directly.
		firstStagesItem = new MenuItem(0, -1, labels[14]);
		middleStagesMenu = buildStageMenu(1);

		for (int i = 0; i < progress[middleGroupIndex]; i++) {
			middleStagesMenu.handleKey(Canvas.KEY_NUM8);
		}

		middleStagesItem = new MenuItem(0, -1, labels[13]);
		levelSelectMenu.addItem(new MenuItem(3, 9, lastStagesMenu));
		levelSelectMenu.addItem(middleStagesItem);
		levelSelectMenu.addItem(firstStagesItem);
		levelSelectMenu.backItem = new MenuItem(3, 14, mainMenu);
		levelSelectMenu.layout();
		levelSelectMenu.listener = this;
		selectedLevel = 0;
		exitMenu = buildExitMenu();
	}

	/**
	 * Creates one "texts[28] n" entry per stage of the group, numbered from 1. Group 0 holds
	 * stageCount - groupBoundary stages, 1 holds stagesPerGroup and 2 holds groupBoundary -
	 * stagesPerGroup. The back item leads to levelSelectMenu, so that field must be assigned
	 * first.
	 */
	private Menu buildStageMenu(int groupIndex) {
		int maxWidth = 0;
		Menu menu = new Menu(getWidth() - 12, getHeight(), -1, -1);
		menu.height = 92;

		int levelCount = stageCount - groupBoundary;

		if (groupIndex == 1) {
			levelCount = stagesPerGroup;
		}

		if (groupIndex == 2) {
			levelCount = groupBoundary - stagesPerGroup;
		}

		maxLabelWidth = 0;

		for (int i = 0; i < levelCount; i++) {
			MenuItem item = new MenuItem(0, -1, new StringBuffer().append(texts[28]).append(" ").append(i + 1).toString());
			menu.addItem(item);

			if (item.textWidth() > maxWidth) {
				maxWidth = item.textWidth();
			}
		}

		// maxLabelWidth is reset to 0 above, so it becomes the widest label when that is under 40
		// and 40 otherwise. A widest label of 35 gives 35; 52 gives 40; an empty list gives 40.
		if (maxLabelWidth < maxWidth && maxWidth < 40) {
			maxLabelWidth = maxWidth;
		} else {
			maxLabelWidth = 40;
		}

		menu.backItem = new MenuItem(3, 14, levelSelectMenu);
		menu.layout();
		menu.listener = this;

		return menu;
	}

	/**
	 * Key codes of the digit keys, * and # equal their characters, so pressing # then 5, 7, *
	 * collects "57*". Keys typed during a code are still passed on below.
	 */
	public final void keyPressed(int keyCode) {

		if (collectingKeys) {
			keyBuffer.append((char) keyCode);

			// A code ends at * or at ten characters; the collected text is checked against the
			// known commands, then the buffer is reset either way.
			if (keyBuffer.length() == 10 || keyCode == Canvas.KEY_STAR) {
				String command = keyBuffer.toString();

				// "57*" deletes the option store; "58*" also deletes the store named le.
				if (command.equals("57*")) {
					deleteRecords(0);
				} else if (command.equals("58*")) {
					deleteRecords(1);
				} else if (command.equals("59*")) {
					// "59*" moves to the next language index, reloads the texts and rebuilds the
					// stage lists.
					if (languageIndex++ == languageCodes.length) {
						languageIndex = 0;
					}

					loadTexts();
					buildStageMenus();
				} else if (command.equals("865625255*")) {
					// Marks every stage completed, so every stage becomes selectable.
					for (int i = 0; i < stageCount; i++) {
						levelStates[i] = 2;
					}
				} else if (command.equals("56*")) {
					// With a board present, switches the loop back to the menu state between
					// suspending and resuming all boards.
					if (board != null) {
						Board.suspendAll();
						gameState = 3;
						Board.resumeAll();
					}
				} else if (command.equals("446636673*") && board != null) {
					// Sets all four board stocks to 9.
					board.stockUp = 9;
					board.stockDown = 9;
					board.stockLeft = 9;
					board.stockRight = 9;
				}

				keyBuffer.setLength(0);
				collectingKeys = false;
			} else if (keyBuffer.length() > 10 || keyCode == Canvas.KEY_STAR) {
				keyBuffer.toString();
				keyBuffer.setLength(0);
				collectingKeys = false;
			}

		} else if (keyCode == Canvas.KEY_POUND) {
			// # starts collecting and is also delivered as a normal key below.
			collectingKeys = true;
		}

		// During play every key except keyCodes[0] goes straight to the board; keyCodes[0] is left for
		// the game loop to open the menu.
		if (screenState == 1 && keyCode != GMIDlet.keyCodes[0]) {
			board.pressKey(keyCode);
			return;
		}
		pendingKey = keyCode;
	}

	/**
	 * Releases are forwarded to the Board only during play.
	 */
	public final void keyReleased(int keyCode) {
		if (screenState == 1) {
			board.releaseKey(keyCode);
		}
	}

	/**
	 * Stops any running board, shows the numbered stage dialog and loads a fresh Board for
	 * currentStage. gameState 4 then makes the loop prepare its saves and begin play. It is called
	 * both from menu selections and from the play loop.
	 */
	private void startBoard() {
		if (board != null) {
			Board.signalStop();
			board = null;
		}

		Menu dialog = buildStageDialog(false, currentStage, true);
		showMenu(dialog);
		repaint();
		board = new Board(this);
		board.load();
		gameState = 4;
	}

	/**
	 * Listener for every menu built here. It dispatches on the item chosen and the menu it belongs
	 * to. Parts of the first if-chain fall through to the second chain, so an item can be handled
	 * by both.
	 */
	public final void onItemSelected(MenuItem item, Menu menu) {
		suspended = false;

		if (item == null) {
			return;
		}

		// Only the intro menu has flags exactly 1. Its left item carries index 1 and turns sound
		// on at volumeLevel; any item with index 0 or less turns it off.
		if (menu.flags == 1) {
			int flag = 0;

			if (item.index > 0) {
				flag = 1;
			}

			if (flag != 0) {
				GMIDlet.setOption(3, volumeLevel);
				return;
			}
			GMIDlet.setOption(3, 0);
			return;
		}

		// selectedLevel -1 leaves the scroll bar label unchanged until prepareScroll runs again.
		if (item == firstStagesItem) {
			showMenu(firstStagesMenu);
			selectedLevel = -1;
		}

		// Opens the portal URL through the platform, then ends the MIDlet whether or not the
		// request succeeded.
		if (item == portalButton) {
			try {
				WrapperMIDlet.getInstance().handlePlatformRequest(portalUrl);
			} catch (Exception ex) {
			}

			GMIDlet.instance.destroyApp(true);
			return;
		}

		if (menu == portalMenu) {
			if (item == shareMenuItem) {
				showMenu(buildPortalMenu());
				hudSprite.posX = widePanelX;
				hudSprite.setAnimation(7, false);
				currentMenu.gap = 20;
				currentMenu.x = this.widePanelCenterX - (panelWidth >> 1) - 7;
				currentMenu.y = buttonRowY - 6;
				currentMenu.width = this.getWidth();
				currentMenu.height = 112;

				currentMenu.layout();
			}

			if (item == localMenuItem) {
				showMenu(buildCodesMenu());
				hudSprite.posX = widePanelX;
				hudSprite.setAnimation(7, false);
				currentMenu.gap = 20;
				currentMenu.x = widePanelCenterX - (panelWidth >> 1) - 7;
				currentMenu.y = buttonRowY - 6;
				currentMenu.width = getWidth();
				currentMenu.height = 112;

				currentMenu.layout();
			}
		}

		if (item == middleStagesItem) {
			showMenu(middleStagesMenu);
		}

		// The more button opens the portal menu when a URL exists and otherwise opens the codes
		// page directly.
		if (item == moreButton) {
			if (portalUrl != null && !portalUrl.equals("")) {
				showMenu(portalMenu);
			} else {
				showMenu(buildCodesMenu());
				hudSprite.posX = widePanelX;
				hudSprite.setAnimation(7, false);
				currentMenu.gap = 20;
				currentMenu.x = widePanelCenterX - (panelWidth >> 1) - 7;
				currentMenu.y = buttonRowY - 6;
				currentMenu.width = getWidth();
				currentMenu.height = 112;

				currentMenu.layout();
			}
		}

		if (item == demoButton) {
			try {
				WrapperMIDlet.getInstance().handlePlatformRequest(demoUrl);
			} catch (Exception ex) {
			}

			midlet.destroyApp(true);
			return;
		}

		// Confirming the exit dialog stops everything through the MIDlet.
		if (menu == exitMenu && item == closeButton) {
			midlet.stopAll();
			return;
		}

		// backButton starts currentStage again. Choosing an entry in a stage list turns the list's
		// selected index into an absolute stage first.
		if (item == levelsButton) {
			showMenu(levelSelectMenu);
		} else if (item == backButton
				|| (menu == firstStagesMenu && item != firstStagesMenu.backItem)
				|| (menu == lastStagesMenu && item != lastStagesMenu.backItem)
				|| (menu == middleStagesMenu && item != middleStagesMenu.backItem)) {

			// The selected index is relative to its group. With groupBoundary 26, the third middle
			// entry (index 2) becomes stage 15 and the same entry in the last list becomes 28.
			if (menu == firstStagesMenu || menu == lastStagesMenu || menu == middleStagesMenu) {

				try {
					Board.readHeader(null, -1);
				} catch (IOException ex) {
				}

				currentStage = menu.selected;

				if (menu == lastStagesMenu) {
					currentStage += groupBoundary;
				}

				if (menu == middleStagesMenu) {
					currentStage += groupBoundary - stagesPerGroup;
				}
			}

			// Locked stages (state 0) are ignored and the menu stays up.
			boolean stageAvailable = levelStates[currentStage] != 0;

			if (stageAvailable) {
				startBoard();
			}

		} else if (item == resumeButton || item == quitButton) {
			// A null menu returns to play: the board resumes and the loop goes back to state 5.
			showMenu(null);
			gameState = 5;
		} else if (item == restartButton) {
			startBoard();
		} else if (item == aboutPageButton) {
			showTextPage(0, menu);
		} else if (item == helpButton) {
			showTextPage(1, menu);
		}

		// Exit, stage-list and main-menu buttons open confirmation dialogs shifted half a panel
		// left. The confirm items are created once and cleared when used.
		if (item == this.exitButton) {
			showMenu(exitMenu);
			currentMenu.x = panelX - 5;
			return;
		} else if (item == stageListButton) {
			Menu textMenu = new Menu(this.panelWidth, this.getHeight(), -1, -1);
			textMenu.addText(2, GameScreen.texts[5], 3);
			textMenu.width = this.getWidth() - 12;
			textMenu.gap = 20;

			// The confirm item is reused while it exists and is cleared when chosen, so the next
			// dialog gets a new one.
			if (this.confirmStageListButton == null) {
				this.confirmStageListButton = new MenuItem(0, 23, this.mainMenu);
			}

			textMenu.leftItem = this.confirmStageListButton;
			textMenu.backItem = new MenuItem(3, 24, this.gameMenu);
			textMenu.listener = this;
			textMenu.layout();
			textMenu.flags = 8192;

			this.showMenu(textMenu);
			currentMenu.x -= (this.panelWidth >> 1) - 8;
			return;
		} else if (item == mainMenuButton) {
			Menu textMenu = new Menu(this.panelWidth, this.getHeight(), -1, -1);
			textMenu.addText(2, GameScreen.texts[37], 3);
			textMenu.width = this.getWidth() - 12;
			textMenu.gap = 20;

			if (this.confirmMainMenuButton == null) {
				this.confirmMainMenuButton = new MenuItem(0, 23, this.mainMenu);
			}

			textMenu.leftItem = this.confirmMainMenuButton;
			textMenu.backItem = new MenuItem(3, 24, this.gameMenu);
			textMenu.listener = this;
			textMenu.layout();
			textMenu.flags = 4096;

			this.showMenu(textMenu);
			currentMenu.x -= (this.panelWidth >> 1) - 8;
			return;
		} else if (item == confirmStageListButton) {
			// Confirming returns to the stage list of the group holding currentStage and closes
			// the running board.
			confirmStageListButton = null;

			if (currentStage < groupBoundary - stagesPerGroup) {
				this.showMenu(firstStagesMenu);
			} else if (currentStage >= groupBoundary - stagesPerGroup && currentStage < groupBoundary) {
				this.showMenu(middleStagesMenu);
			} else {
				this.showMenu(lastStagesMenu);
			}

			Board.signalStop();
			board.close();
			board = null;
			if (!suspended) {
				GMIDlet.playSound(0);
			}
			return;
		} else if (item == confirmMainMenuButton) {
			confirmMainMenuButton = null;
			this.showMenu(mainMenu);
			Board.signalStop();
			board.close();
			board = null;
			return;
		} else if (item == settingsMenuButton) {

			Menu settingsMenu = new Menu(getWidth() - 12, this.getHeight(), -1, -1);

			// Each time, the items are loaded from the current option values before they are
			// added. The language item is offered only outside play.
			soundOption.value = GMIDlet.getOption(3);
			settingsMenu.addItem(soundOption);

			difficultyOption.value = GMIDlet.getOption(96);
			settingsMenu.addItem(difficultyOption);

			codesOption.value = GMIDlet.getOption(16);
			settingsMenu.addItem(codesOption);

			if (board == null && languageCount > 1) {
				languageOption.value = languageIndex;
				settingsMenu.addItem(languageOption);
				settingsMenu.flags |= 128;
			}
			// Back returns to the menu the settings were opened from, either the main menu or the
			// game menu.
			settingsBackButton = new MenuItem(3, 14, menu);
			settingsMenu.backItem = settingsBackButton;
			settingsMenu.height = 92;
			settingsMenu.listener = this;
			settingsMenu.layout();
			settingsMenu.flags |= 2048;

			showMenu(settingsMenu);

			return;
		} else if (item == soundOption) {
			GMIDlet.setOption(3, soundOption.value);
			volumeLevel = (byte) GMIDlet.getOption(3);
			return;
		} else if (item == difficultyOption) {
			// Option 96 values 2 and 1 set moveStep to 8 and 4; any other value sets 2.
			// needsRescale makes the Board pick up the new step.
			GMIDlet.setOption(96, difficultyOption.value);

			if (GMIDlet.getOption(96) == 2) {
				Board.moveStep = 8;
			} else if (GMIDlet.getOption(96) == 1) {
				Board.moveStep = 4;
			} else {
				Board.moveStep = 2;
			}
			Board.needsRescale = true;
			return;
		} else if (item == codesOption) {
			GMIDlet.setOption(16, codesOption.value);
			return;
		} else if (languageCount > 1 && item == languageOption) {
			// Texts and the font are swapped under drawLock so a paint never uses half-loaded
			// strings. The lists are then rebuilt with the new labels.
			languageIndex = (byte) languageOption.value;
			synchronized (drawLock) {
				loadTexts();
				BitmapFont.loadFont(this.getClass());
			}

			currentMenu.reset();
			buildStageMenus();
			return;
		} else if (item == settingsBackButton) {
			// Leaving settings is the point where changed options are saved.
			settingsBackButton = null;

			if (languageOption != null) {
				languageOption.marker = 0;
			}

			this.saveState();
			return;
		}

		// Bit 1024 marks the language menu. The picked flag's index becomes the language, which is
		// saved at once before the intro question is shown.
		if ((menu.flags & 1024) != 0 && languageCodes.length > 1) {
			languageIndex = (byte) item.index;
			synchronized (drawLock) {
				loadTexts();
				BitmapFont.loadFont(this.getClass());
			}
			this.saveState();
			buildStageMenus();
			introMenu = buildIntroMenu();
			showMenu(introMenu);
			menuReady = false;
			languageMenu = null;
		}
	}

	/**
	 * Builds the overlay shown while a stage loads or ends. Bits 4 and 16 make paint draw it over
	 * the loading frame with the loading sprite. The stage number is converted to its position
	 * inside its group. A negative number omits the number line, and showStageNumber false leaves
	 * a blank line in its place.
	 */
	public final Menu buildStageDialog(boolean isIntro, int stageNumber, boolean showStageNumber) {
		Menu dialog = new Menu(getWidth() - 12, getHeight(), -1, -1);
		dialog.flags = 4 | 16;
		Menu.owner = this;
		dialog.y = 10;

		if (stageNumber >= 0) {
			// stage numbers start again at one in each group
			if (stageNumber >= groupBoundary) {
				stageNumber -= groupBoundary;
			}

			// With groupBoundary 26, stage 28 becomes 2 in the first step and stage 15 becomes 2
			// in the second; both are shown as 3.
			if (stageNumber > (groupBoundary - stagesPerGroup) - 1) {
				stageNumber -= groupBoundary - stagesPerGroup;
			}

			if (showStageNumber) {
				String stageText = new StringBuffer().append(texts[28])
						.append(" ")
						.append(Integer.toString(stageNumber + 1))
						.toString();
				dialog.addItem(new MenuItem(1, -1, stageText));
			} else {
				dialog.addItem(new MenuItem(1, -1, " "));
			}
		}

		MenuItem stageDisplay = new MenuItem(1, 31, (String) null);
		dialog.addItem(stageDisplay);

		// isIntro plays the loading sprite's animation; otherwise it is held on frame 0.
		if (isIntro) {
			loadingSprite.setAnimation(0, false);
		} else {
			loadingSprite.selectFrame(0, 0);
		}

		dialog.cyclic = false;
		dialog.listener = this;
		dialog.layout();

		return dialog;
	}

	/**
	 * Makes menu current and positions it together with the hud panel. A null menu instead leaves
	 * the menus, resumes the board and switches painting to play.
	 */
	public final void showMenu(Menu menu) {
		// A menu that was waiting to be shown is no longer pending once it is shown.
		if (pendingMenu == menu) {
			pendingMenu = null;
		}

		if (menu != null) {

			currentMenu = menu;
			screenState = 2;
			currentMenu.reset();

			if (menu != overlayMenu) {
				overlayMenu = null;
			} else if (menu != secondaryOverlay) {
				secondaryOverlay = null;
			}

			if (menu == mainMenu && !suspended) {
				GMIDlet.playSound(0);
			}

			// Bits 64 and 1024 keep the position the caller set.
			if ((menu.flags & 64) != 0) {
				return;
			}

			int itemCount = menu.items.size();

			if ((menu.flags & 1024) != 0) {
				return;
			}

			// Long menus and menus with any of bits 2048, 4096, 8192, 1 or 65536 use the wide
			// panel. Others use the narrow panel, whose hud animation is chosen by item count, so
			// two items use animation 1.
			if (itemCount > 6 || (menu.flags & 2048) != 0 || (menu.flags & 4096) != 0 || (menu.flags & 8192) != 0
					|| (menu.flags & 1) != 0 || (menu.flags & 65536) != 0) {

				hudSprite.posX = widePanelX;
				hudSprite.setAnimation(6, false);
				menu.x = widePanelCenterX;
				menu.y = buttonRowY + 4;
				menu.width = getWidth() - 2;

			} else {

				hudSprite.posX = panelX;
				hudSprite.setAnimation(itemCount - 1, false);
				menu.x = menuCenterX;
				menu.y = buttonRowY;

				if (menu == introMenu) {
					menu.y += hudSprite.getHeight() >> 2;
				}

				menu.width = getWidth() - 2;
			}

			// Bits 4 or 16 (dialogs) and bit 32768 override the panel position with bottom centre,
			// 64 pixels above the bottom.
			if ((menu.flags & 20) != 0 || (menu.flags & 32784) != 0) {
				menu.x = getWidth() >> 1;
				menu.y = getHeight() - 64;
			}

		} else {
			Menu.activeMenu = null;
			screenState = 1;
			GMIDlet.stopSound();
			board.resume();
			GMIDlet.playSound(1);
		}
	}

	/**
	 * Argument 0 removes only the option store; any positive value also removes the store named
	 * le. A store that does not exist is ignored.
	 */
	public static final void deleteRecords(int what) {

		try {
			RecordStore.deleteRecordStore("a_op");
		} catch (RecordStoreException rse) {
		}

		if (what > 0) {
			try {
				RecordStore.deleteRecordStore("le");
			} catch (RecordStoreException rse) {
			}
		}
	}

	/**
	 * Replaces all five string tables from the language's text file. The three page groups read by
	 * showTextPage come first and are skipped. On any failure it retries once with language 0; a
	 * failure there leaves the previous tables in place.
	 */
	private final void loadTexts() {
		try {
			synchronized (drawLock) {
				String resourcePath = new StringBuffer().append("/text__").append(languageCodes[languageIndex]).append(".txt").toString();
				String fullResourcePath = new StringBuffer(resourcePath.startsWith("/") ? "/a" : "/a/").append(resourcePath).toString();

				final DataInputStream is = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), fullResourcePath));

				// skip the three page groups in front of the string tables
				for (int i = 0; i < 3; i++) {
					int count = is.readShort();
					for (int strCount = 0; strCount < count; strCount++) {
						is.skipBytes(is.readShort());
					}
				}

				texts = null;
				texts = GMIDlet.readStrings(is);
				scriptTexts = null;
				scriptTexts = GMIDlet.readStrings(is);
				retryTexts = null;
				retryTexts = GMIDlet.readStrings(is);
				labels = null;
				labels = GMIDlet.readStrings(is);
				successTexts = null;
				successTexts = GMIDlet.readStrings(is);
				is.close();
			}
		} catch (Exception ex) {

			if (languageIndex != 0) {
				languageIndex = 0;
				this.loadTexts();
			}
		}

		// volumeLabels[0] is refreshed from texts[22], so the sound option shows the new
		// language's text.
		volumeLabels[0] = GameScreen.texts[22];
	}

	/**
	 * Draws the white splash with the background centred and the tile image repeated along the top
	 * and bottom edges. Nothing but white is drawn until both images are loaded.
	 */
	public final void drawSplash() {
		final int w = getWidth();
		final int h = getHeight();

		GMIDlet.graphics.setColor(255, 255, 255);
		GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());

		if (this.backgroundImage != null && this.tileImage != null) {
			GMIDlet.graphics.setClip(0, 0, w, h);
			int imageWidth = this.backgroundImage.getWidth();
			int imageHeight = this.backgroundImage.getHeight();
			// Shift binds after subtraction, so x is (w - imageWidth) / 2; width 176 and image 128
			// give 24.
			GMIDlet.graphics.drawImage(this.backgroundImage, w - imageWidth >> 1, h - imageHeight >> 1, Graphics.TOP | Graphics.LEFT);

			imageWidth = this.tileImage.getWidth();
			imageHeight = this.tileImage.getHeight();

			// tile strips along the top and bottom edges
			for (int i = 0; i < w; i += imageWidth) {
				GMIDlet.graphics.drawImage(this.tileImage, i, 0, Graphics.TOP | Graphics.LEFT);
			}

			int top = h - imageHeight;

			for (int i = 0; i < w; i += imageWidth) {
				GMIDlet.graphics.drawImage(this.tileImage, i, top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Reads the splash background and tile images from /a/lm. On failure the fields stay null and
	 * drawSplash draws plain white.
	 */
	public final void loadBackgrounds() {
		DataInputStream dis = null;

		try {
			String path = "/lm";
			path = new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString();
			dis = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), path));
			this.backgroundImage = GMIDlet.readSingleImage(dis, -1);
			this.tileImage = GMIDlet.readSingleImage(dis, -1);

		} catch (Exception ex) {
			return;
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called by the loop thread on each pass. After a hide it blocks until showNotify runs again,
	 * then reports true once per hide. Outside play this marks the screen suspended. On a menu
	 * without a board, it arms the idle sound one second after the screen reappears.
	 */
	public final boolean consumeResume() {

		if (hideTime > 0) {
			hideTime = 0;

			if (screenState != 1) {
				suspended = true;
			}

			// wait until the canvas is shown again
			while (showTime <= 0) {
				synchronized (waitLock) {
					try {
						waitLock.wait(100);
					} catch (InterruptedException ex) {
					}
				}
			}

			if (screenState == 2 && board == null) {
				idleDeadline = showTime + 1000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears to black, then draws the top strip and bands behind any menu whose flags are not
	 * exactly 64. During loading it adds the dialog sprite and the loading sprite.
	 */
	public final int paintFrame() {

		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());

		final int w = getWidth();
		final int h = getHeight();
		final int x = w >> 1;

		GMIDlet.graphics.setColor(0);
		GMIDlet.graphics.fillRect(0, 0, w, h);

		if (currentMenu != null && currentMenu.flags != 64) {
			this.drawBands(0);
		}

		if (screenState == -1 && dialogSprite != null && dialogSprite.resourcesLoaded) {
			this.drawBands(0);
			dialogSprite.update();
			dialogSprite.paint(0, 0);
			loadingSprite.paint(x, h - (-loadingSprite.getFrameWidth() + loadingSprite.getLastFrameIndex()));
		}

		return 0;
	}

	/**
	 * Draws the loading sprite at the same bottom-centre spot that paint and paintFrame use.
	 */
	private final void drawLoadingSprite() {
		final int w = getWidth();
		final int h = getHeight();
		loadingSprite.paint(w >> 1, h - (-loadingSprite.getFrameWidth() + loadingSprite.getLastFrameIndex()));
	}

	/**
	 * Builds the intro question. Flags value 1 makes onItemSelected treat any choice as the sound
	 * answer. texts[35] is wrapped into lines that fit the width minus 12.
	 */
	private Menu buildIntroMenu() {

		Menu introMenu = new Menu(getWidth() - 12, getHeight(), -1, -1);
		introMenu.flags = 1;

		String[] lines = Menu.wrapText(texts[35], getWidth() - 12, 3);

		for (int i = 0; i < lines.length; i++) {
			MenuItem line = new MenuItem(1, null, lines[i]);
			line.lineSpacing = 3;
			introMenu.addItem(line);
		}

		// Index 1 on the left item is what turns sound on in onItemSelected.
		MenuItem item = new MenuItem(3, 23, mainMenu);
		item.index = 1;
		introMenu.leftItem = item;
		introMenu.backItem = new MenuItem(3, 24, mainMenu);
		introMenu.listener = this;
		introMenu.layout();

		return introMenu;
	}

	/**
	 * Reads a hint count, then for each hint a step count and that many kind, column and row
	 * bytes. Columns are stored plus one and rows plus three, so bytes 2, 0, 5 give kind 2, column
	 * 1, row 8. A read failure keeps whatever was filled before it.
	 */
	private void loadHints(DataInputStream in) {
		try {
			int count = in.readShort();
			hintKinds = new byte[count][];
			hintColumns = new byte[count][];
			hintRows = new byte[count][];

			for (int i = 0; i < count; i++) {
				int stepCount = in.readShort();

				hintKinds[i] = new byte[stepCount];
				hintColumns[i] = new byte[stepCount];
				hintRows[i] = new byte[stepCount];

				for (int j = 0; j < stepCount; j++) {
					hintKinds[i][j] = in.readByte();
					hintColumns[i][j] = (byte) (in.readByte() + 1);
					hintRows[i][j] = (byte) (in.readByte() + 3);
				}
			}

		} catch (Exception ice) {
		}
	}

	/**
	 * Restarts the scroll bar for the level-select entry now selected. The limit is the label's
	 * width plus two thirds of the screen; width 176 adds 116.
	 */
	public final void prepareScroll(Menu menu, MenuItem oldItem, MenuItem newItem) {
		this.selectedLevel = (byte) levelSelectMenu.selected;
		scrollX = 0;
		scrollLimit = BitmapFont.stringWidth(3, GameScreen.labels[selectedLevel + 1]) + (getWidth() / 3 << 1);
		scrolling = false;
	}

	/**
	 * Draws the scrolling label only while the level-select menu is current and resets the scroll
	 * state on any other menu. The label is drawn at x = 2w/3 - scrollX, moving 4 pixels left per
	 * paint, over a tiled strip 20 pixels above the bottom.
	 */
	private void drawScrollingBar() {

		if (currentMenu != levelSelectMenu) {
			scrollX = -1;
			scrolling = false;
			return;
		}

		// The first pass after entering starts with the label a quarter of the width left of two
		// thirds.
		if (scrollX < 0 && !scrolling) {
			scrollX = getWidth() >> 2;
			scrollLimit = BitmapFont.stringWidth(3, GameScreen.labels[selectedLevel + 1]) + (getWidth() / 3 << 1);
		}

		scrollX += 4;

		// Once the label has passed the limit, scrollX = -(w/3) places it at x = w, so it
		// re-enters from the right edge.
		if (scrollX > scrollLimit) {
			scrolling = true;
			scrollX = -(getWidth() / 3);
		}

		final int h = BitmapFont.getHeight2(3) + 4;
		int y = getHeight() - 20 - h;
		final int width = GMIDlet.images[24].getWidth();

		for (int x = 0; x < getWidth(); x += width) {
			GMIDlet.graphics.drawImage(GMIDlet.images[24], x, y, Graphics.TOP | Graphics.LEFT);
		}

		BitmapFont.drawString(3, GameScreen.labels[selectedLevel + 1], (getWidth() / 3 << 1) - scrollX, y + 4, 0);
	}

	/**
	 * Loads the script table from /a/s into Board.scripts, only while it is still null. Each
	 * script is stored as its byte length halved plus three shorts, so 10 bytes give 8 entries
	 * with indices 3 to 7 filled. A failure leaves the table partly read.
	 */
	private void loadSprites() {
		DataInputStream in = null;

		try {
			if (Board.scripts == null) {
				String path = "/s";
				path = new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString();

				in = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), path));
				Board.scripts = new short[in.readShort()][];
				Board.scriptArgs = new Object[Board.scripts.length];

				for (int i = 0; i < Board.scripts.length; i++) {
					// the first three entries are left free
					short[] v = new short[(in.readShort() / 2) + 3];

					for (int j = 3; j < v.length; j++) {
						v[j] = in.readShort();
					}

					Board.scripts[i] = v;
				}

				in.close();
			}

		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Builds the first-start language menu with one flag image per language from /a/lp__ plus its
	 * code. Each item's index is the language's position in languageCodes, so a missing flag
	 * leaves a gap without shifting the others. Bits 1024 and 16 make showMenu keep the given
	 * position and paint draw it over the loading frame. It is called only when languageCount is
	 * above one, so languageOption exists.
	 */
	public final Menu buildLanguageMenu() {
		Menu menu = new Menu(getWidth() - 12, getHeight(), -1, -1);
		menu.gap = 20;
		menu.x = (getWidth() - 12) / 3;
		String path;
		DataInputStream dataInputStream;
		int maxImageWidth = 0;
		int maxImageHeight = 0;
		languageOption.value = languageIndex;

		menu.flags |= 1024;
		menu.flags |= 16;

		for (int i = 0; i < languageCodes.length; i++) {

			try {
				path = new StringBuffer().append("/lp__").append(languageCodes[i]).toString();
				path = new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString();

				dataInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), path));

				byte[] imageBytes = new byte[dataInputStream.readShort()];

				dataInputStream.readFully(imageBytes);

				dataInputStream.close();
				Image flagImage = Image.createImage(imageBytes, 0, imageBytes.length);

				MenuItem langItem = menu.addImage(0, flagImage);

				if (flagImage.getWidth() > maxImageWidth) {
					maxImageWidth = flagImage.getWidth();
				}

				if (flagImage.getHeight() > maxImageHeight) {
					maxImageHeight = flagImage.getHeight();
				}
				langItem.index = (byte) i;
			} catch (Exception ex) {
			}
		}

		// The left confirm item comes from /a/lpok. The listener is set only when that image
		// loads.
		try {
			path = "/lpok";
			path = new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString();
			dataInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), path));
			byte[] imageBytes = new byte[dataInputStream.readShort()];

			dataInputStream.readFully(imageBytes);
			dataInputStream.close();
			Image checkImage = Image.createImage(imageBytes, 0, imageBytes.length);
			menu.leftItem = new MenuItem(4, null, checkImage);
			menu.listener = this;
		} catch (Exception ex) {
		}
		menu.layout();

		iconGap = 16;
		// Shift binds after subtraction, so offsetY is half the difference between the tallest
		// flag and image 17.
		offsetY = maxImageHeight - GMIDlet.images[17].getHeight() >> 1;

		menuReady = true;

		return menu;
	}

	/**
	 * Confirmation for leaving the game with texts[45]. The close item stops the MIDlet and back
	 * returns to the main menu. Flags 65536 puts it in the wide panel.
	 */
	private Menu buildExitMenu() {

		Menu exitMenu = new Menu(this.panelWidth, this.getHeight(), -1, -1);
		exitMenu.gap = 20;
		exitMenu.addText(2, GameScreen.texts[45], 3);
		exitMenu.width = this.getWidth();
		exitMenu.leftItem = closeButton;
		exitMenu.backItem = new MenuItem(3, 24, this.mainMenu);
		exitMenu.flags = 65536;
		exitMenu.layout();
		exitMenu.listener = this;
		exitMenu.height = 92;

		return exitMenu;
	}

	/**
	 * Asks with texts[43] before portalButton opens the portal URL and exits. Back returns to the
	 * portal menu.
	 */
	private Menu buildPortalMenu() {
		Menu menu = new Menu(getWidth() - 12, this.getHeight(), -1, -1);
		menu.gap = 20;
		menu.x = 6;
		menu.addText(2, GameScreen.texts[43], 3);
		menu.width = getWidth();
		menu.leftItem = portalButton;
		menu.backItem = new MenuItem(3, 24, this.portalMenu);
		menu.flags = 536;
		menu.layout();
		menu.listener = this;
		menu.height = 112;

		return menu;
	}

	/**
	 * Lists labels[12], then one line per slot: labels[7 + i] once filled, texts[20] otherwise.
	 * Back leads to the portal menu when a portal URL exists and to the main menu when it does
	 * not.
	 */
	private Menu buildCodesMenu() {
		Menu menu = new Menu(getWidth() - 12, this.getHeight(), -1, -1);
		menu.x = 6;
		menu.addText(2, GameScreen.labels[12], 3);

		for (int i = 0; i < GameScreen.slotUsed.length; i++) {

			if (GameScreen.slotUsed[i] == 1) {
				menu.addText(1, GameScreen.labels[7 + i], 3);
			} else {
				menu.addText(1, GameScreen.texts[20], 3);
			}
		}

		menu.width = getWidth();

		if (portalUrl != null && !portalUrl.equals("")) {
			menu.backItem = new MenuItem(3, 14, this.portalMenu);
		} else {
			menu.backItem = new MenuItem(3, 14, this.mainMenu);
		}

		menu.flags = 536;
		menu.layout();
		menu.listener = this;
		menu.height = 112;

		return menu;
	}

	/**
	 * Only index 0 draws anything: image 25 tiled across the top, then three equal bands filling
	 * the rest. With height 208 and a 16-pixel strip each band is 64 high. The last band is one
	 * pixel taller so the bottom row is covered despite rounding.
	 */
	private void drawBands(final int index) {
		final Graphics g = GMIDlet.graphics;

		int color = 0;
		switch (index) {
			case 0: {
				Image img = GMIDlet.images[25];
				for (int i = 0; i < getWidth(); i += img.getWidth()) {
					g.drawImage(img, i, 0, Graphics.TOP | Graphics.LEFT);
				}
				int h = img.getHeight();

				// three colour bands below the top strip
				int acc = (getHeight() - h) / 3;
				color = 0x50A62E;
				g.setColor(color);
				g.fillRect(0, h, getWidth(), acc);
				color = 0x348C1E;
				g.setColor(color);
				g.fillRect(0, h + acc, getWidth(), acc);
				color = 0x246D0F;
				g.setColor(color);
				g.fillRect(0, h + acc + acc, getWidth(), acc + 1);
			}
				break;
		}
	}

	/**
	 * Shows the demo end message for the current language. With a demo URL, the left button opens
	 * it and ends the MIDlet; back returns to level select either way.
	 */
	private final void showDemoEnd() {
		Menu menu = new Menu(getWidth() - 12, getHeight(), -1, -1);

		loadDemoStrings();

		menu.addText(2, demoMessage);

		// The button item is created once and reused by later demo ends.
		if (demoUrl != null) {

			if (demoButton == null) {
				demoButton = new MenuItem(0, 23);
			}

			menu.leftItem = demoButton;
			menu.backItem = new MenuItem(3, 24, levelSelectMenu);
		} else {
			menu.backItem = new MenuItem(3, 14, levelSelectMenu);
		}

		menu.listener = this;

		showMenu(menu);
		hudSprite.posX = widePanelX;
		hudSprite.setAnimation(7, false);
		menu.flags = 536;
		menu.gap = 20;
		menu.x = widePanelCenterX - (panelWidth >> 1) - 7;
		menu.y = buttonRowY - 6;
		menu.width = getWidth();
		menu.height = 112;

		menu.layout();
	}

	/**
	 * Re-reads /a/lang and takes the message and URL whose keys end with the lower-cased language
	 * code. Both stay null when the keys are absent. As in run(), the scan only ends at the
	 * stream's end.
	 */
	private final void loadDemoStrings() {
		String path = "/lang";
		path = new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString();
		InputStream is = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), path);

		try {

			DataInputStream dataInputStream = new DataInputStream(is);

			// The language code list in front is read and discarded to reach the key/value
			// strings.
			GMIDlet.readStrings(dataInputStream);

			String search0 = new StringBuffer().append("demoMsg__").append(languageCodes[languageIndex].toLowerCase()).toString();
			String search1 = new StringBuffer().append("demoURL__").append(languageCodes[languageIndex].toLowerCase()).toString();
			demoMessage = null;
			demoUrl = null;

			// the key list runs until the end of the stream
			while (true) {
				String key = dataInputStream.readUTF();

				if (search0.equals(key)) {
					demoMessage = dataInputStream.readUTF();
				}

				if (search1.equals(key)) {
					demoUrl = dataInputStream.readUTF();
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex2) {
			}
		}
	}

}
