/*
 * Runs one stage: it loads map and pieces, keeps per-cell state as bit fields in a short array,
 * and alternates an editing phase, where a cursor places direction arrows from four limited
 * stocks, with a run phase, where characters and crates walk, turn on arrows, push obstacles and
 * open barriers. tick drives each frame through messages, hints, run toggling, retry and finish
 * countdowns, editing, movement at cell boundaries and camera follow, then repaints and pads the
 * frame to 70 ms. paint draws from the same static state, shared with GameScreen. load must run
 * first, since the others use the arrays loadLevel fills.
 */
package app.font;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

public final class Board
{
	/**
	 * One third of image 5's height, set in setScreenSize. paint adds it to the message panel
	 * height and places the panel's marker frames this far above the panel's bottom edge.
	 */
	private static int arrowHeight;

	/**
	 * Height of BitmapFont 2, the message font; each message line takes fontHeight + 2 pixels in
	 * the panel.
	 */
	private static int fontHeight;

	/**
	 * Returned by every tick; signalStop sets it and loadLevel clears it for the next stage.
	 */
	private static boolean exitRequested = false;

	/**
	 * False from load until the third tick, whose one-time step unblocks input, calls showMenu
	 * with null, runs the start script and may step the scripts once.
	 */
	public boolean initialized;

	/**
	 * While set and not paused, tick adds the time between consecutive frame starts to
	 * elapsedTime, skipping gaps of a second or more.
	 */
	private boolean timingEnabled;

	private long elapsedTime;

	public long lastFrameTime;

	private GameScreen display;

	/**
	 * Set by pause and by resetLevel. While true, paint draws nothing, tick skips all play
	 * updates, and key presses and releases are dropped.
	 */
	private boolean paused;

	/**
	 * Drops key input unless a message panel is up. load sets it, the third tick clears it, script
	 * commands 2 and 3 set and clear it, and the retry sequence holds it until the board resets.
	 */
	public static boolean inputBlocked;

	/**
	 * Time base for pauses: pause and showMessage copy it into pauseStart, and the span up to it
	 * is added to totalPausedTime when play resumes.
	 */
	public static int frameClock;

	/**
	 * Ticks since load reset it to 0; tick's one-time setup waits for it to exceed 1.
	 */
	public static int frameCount;

	/**
	 * offsetX and offsetY shift drawing to centre a map smaller than the play area. screenWidth
	 * and screenHeight are that play area, the height 16 pixels short of the canvas height to
	 * leave room for the HUD strip.
	 */
	public static int offsetX, offsetY, screenWidth, screenHeight;

	/**
	 * The height and offsetY captured by setScreenSize. updateCamera starts from these on each
	 * call, so the 16-pixel HUD strip comes off the height once rather than once per call.
	 */
	public static int fullHeight, savedOffsetY;

	/**
	 * The unreduced height from setScreenSize; the hint question draws its two labels against this
	 * bottom edge, below the HUD strip.
	 */
	public static int initialHeight;

	/**
	 * Bitmask of buttons from keyToButton: pressKey ORs bits in and releaseKey clears them. Steps
	 * that act on a press set it to 0, so one press acts once even while the key is still held.
	 */
	private static int inputState;

	/**
	 * Last button value from pressKey; moveCursor acts on 16 (action) and then sets it back to 0.
	 */
	private int pressedKey;

	/**
	 * pauseStart 0 means no pause is being timed. pause and showMessage set it only when it is 0,
	 * so the earliest start is kept. load overwrites totalPausedTime with the current time in
	 * milliseconds.
	 */
	public static long totalPausedTime, pauseStart;

	/**
	 * Read when a hint question closes (messagePending is cleared only without it); nothing sets it.
	 */
	public static boolean hasTimer;

	public static Object pendingResult;

	/**
	 * Set by signalStop; close then also drops characters, image 26 and the tile sheet.
	 */
	private static boolean stopRequested;

	// camera
	private static int cameraSpeed = 8, cameraMode = 0, targetX, targetY, cameraX, cameraY;
	/**
	 * Limits for the camera centre, half a screen in from each map edge, set in loadLevel. tick
	 * clamps cameraX and cameraY to them only on an axis where the map is larger than the screen.
	 * cameraMode picks what the camera chases (0 the selected piece, 1 the cursor, 2 a script
	 * point), and cameraSpeed is its step in pixels per tick.
	 */
	private int minCameraX, minCameraY, maxCameraX, maxCameraY;

	/**
	 * Which piece camera mode 0 follows: 0–15 index characters, and 16 and up index crates at
	 * selectedIndex - 16. linkedIndex and pusherIndex use the same split.
	 */
	private static int selectedIndex;

	public static Tiles level;

	public static MovingSprite[] characters, crates;

	/**
	 * Scenery sprites restarted by resetLevel; script commands 52 and 54 show, hide or re-animate
	 * them by index.
	 */
	private static Sprite[] blocks;

	private static int itemCount;

	public static Sprite[] items;

	public static Sprite effect, cursor;

	/**
	 * Goal sprites. resetLevel marks the cell under each one as a goal, and the layer of
	 * targets[0] decides which layer a character must be on to finish.
	 */
	private Sprite[] targets;

	private int targetCount;

	/**
	 * Sprites that characters and crates push one cell at a time; their resetX and resetY hold the
	 * start positions that resetPieces restores.
	 */
	private Sprite[] obstacles;

	private int obstacleCount;

	public static int crateCount, characterCount;

	/**
	 * Byte read from the save header by readHeader; resetLevel sets it back to 0.
	 */
	public static byte savedVersion;

	/**
	 * Set by load and cleared by close; suspendAll and resumeAll forward to it when it is not
	 * null.
	 */
	public static Board instance;

	/**
	 * Index of the first message line shown; it moves in steps of 4, the page size.
	 */
	private int messageScroll;

	/**
	 * Non-null while a message panel is up: keyToButton then maps keys to scroll and close, tick
	 * holds play for messages that are not self-closing, and paint draws the panel.
	 */
	public static String[] messageLines;

	/**
	 * -1 asks paint to recompute the panel height from the current page; showMessage and every
	 * scroll that tick handles set it back to -1.
	 */
	private static int messagePanelHeight = -1;

	/**
	 * Grows by 20 on each drawPanel call so the panel opens from its centre, and showMessage
	 * resets it to 0. Text is drawn once it reaches the panel width, and tick accepts keys once it
	 * reaches twice the panel height.
	 */
	public static int revealOffset = 0;

	/**
	 * Index into display.stageBuffers that resetLevel restores through loadState; -1 means none.
	 * readHeader sets it, and the readHeader call inside loadState puts it back to -1.
	 */
	public static int pendingLevel = -1;

	/**
	 * Picked from GameScreen.tileMapData for the current stage; it selects the upper-tile table
	 * and the "/a/t<index>" image.
	 */
	private static byte tilesetIndex;

	/**
	 * One byte array per stage buffer, sized by initSaves and filled by loadState; null where the
	 * stored length was 0 or less.
	 */
	private byte[][] savedStates;

	/**
	 * Flat (x, y, value) triples recorded by placeTile; placedCount is the next free short index
	 * and grows by three per placement.
	 */
	private static short[] placedTiles = new short[21];

	private static short placedCount;

	/**
	 * A copy of GameScreen.mapData made by initSaves; readHeader fills exactly saveBuffer.length
	 * bytes of it from a save.
	 */
	public static byte[] saveBuffer;

	/**
	 * typeIndex of characters[0] from loadLevel; passed to showMessage as the speaker and to
	 * pickMessage for retry texts.
	 */
	private static int firstCharacterType;

	/**
	 * typeIndex of the last target read by loadLevel; pickMessage uses it for the success text.
	 */
	private int targetType;

	/**
	 * Pixels a moving piece advances per tick: 2, 4 or 8, from option 96. A 16-pixel cell takes 16
	 * / moveStep ticks, for example 4 ticks at moveStep 4.
	 */
	public static int moveStep = 4;

	/**
	 * When set, tick calls rescaleVelocities, which applies a changed moveStep at the next cell
	 * boundary and clears this flag.
	 */
	public static boolean needsRescale;

	/**
	 * Half a cell in pixels; snapCursor treats the cursor as on a boundary at offsets 0 and 8.
	 */
	private final int halfTile;

	/**
	 * One short per cell, row-major. Bits: 0 occupied, 1–2 direction (arrows: 0 up, 1 down, 2
	 * left, 3 right), 3 kind, 4 flag marking loaded arrows as fixed, 5 used or open, 6 pickup
	 * adding a key, 7 raised, 8 arrow, 9 barrier opened with a key, 10 barrier toggled by a
	 * switch, 11 itemSheet cell a switch can drop, 12–13 switches, 14 cell that turns when
	 * entered, 15 goal. For example 263 (0x107) is an unused right arrow and -32767 (0x8001) is a
	 * goal.
	 */
	public static short[] tiles;

	/**
	 * Arrows of each direction still available to place. moveCursor spends them, taking an arrow
	 * back returns one, and showHint restores them from the initial values.
	 */
	public int stockUp, stockDown, stockLeft, stockRight;

	/**
	 * Map size in cells from loadLevel. It is narrowed through byte there, so each dimension must
	 * be at most 127.
	 */
	public static int mapWidth, mapHeight;

	/**
	 * Map size in pixels (cells × 16), set by resetLevel; these are the bounds for the cursor
	 * slide.
	 */
	public int worldWidth, worldHeight;

	private int initialStockUp, initialStockDown, initialStockLeft, initialStockRight;

	/**
	 * Switch records from loadLevel. markerX/markerY is the switch cell, markerLinkX/markerLinkY
	 * is the cell it acts on in triggerSwitch, and markerFlags is true when the record's first
	 * byte was 0.
	 */
	private byte markerCount;

	private boolean[] markerFlags;

	private byte[] markerX, markerY, markerLinkX, markerLinkY;

	/**
	 * runMode: pieces are walking. editing: the cursor is active. moving: the cursor is sliding
	 * between cells. carrying: an arrow is held, and the next direction press places it.
	 */
	private boolean runMode, editing, moving, carrying;

	/**
	 * Button bit of the current cursor slide: 1 right, 2 left, 4 up, 8 down.
	 */
	public int direction;

	/**
	 * Pixels the cursor is drawn above its cell: 5 on a raised cell, 0 on flat ground, and stepped
	 * by 1 per slide step across slope cells.
	 */
	private int cursorLift;

	/**
	 * Cycles 0–15, advancing once per tick; it selects markSprite's frame for pickups.
	 */
	private byte animFrame;

	private Sprite markSprite, dustSprite;

	/**
	 * Per-glyph width and x offset within image 4; index 10 is the glyph used for non-digit
	 * characters.
	 */
	public static byte[] digitWidths;

	public static byte[] digitOffsets;

	/**
	 * Cycles 0–11, advancing once per tick. bobOffset is 1 for values 6–11, which moves unused
	 * arrows by one pixel on alternate half-beats.
	 */
	public int beatCounter;

	public static int bobOffset = 0;

	/**
	 * Counts 0 to moveInterval - 1 during a run. Turns, pushes and move checks happen only on 0,
	 * when pieces stand exactly on a cell. A value of -1 makes the next tick start a fresh 0.
	 */
	private int tickCounter;

	/**
	 * Ticks per cell, 16 / moveStep.
	 */
	private int moveInterval;

	/**
	 * True when, after a run tick, no character or crate is moving; together with runMode it
	 * starts the retry countdown.
	 */
	private boolean allSettled;

	/**
	 * How many hints are revealed; showHint replays hints 0 to stepCount - 1.
	 */
	private byte stepCount;

	/**
	 * Indexed by arrow direction but applied crosswise for the bob nudge: direction 0 (up) shifts
	 * by (0, 1) and 3 (right) by (-1, 0), so an arrow nudges against the way it points.
	 */
	private static final byte[] deltaX = new byte[] { 1, -1, 0, 0 };

	private static final byte[] deltaY = new byte[] { 0, 0, 1, -1 };

	/**
	 * Step between the four HUD counters: screen width less the two 8-pixel end caps, divided by
	 * 4. A 176-pixel screen gives 40.
	 */
	private final int hudSpacing;

	private boolean recentlyDropped;

	/**
	 * Height of the HUD strip above the canvas bottom; paint sets it to 16 each frame.
	 */
	public static byte hudOffset;

	/**
	 * Ticks left after placing or picking an arrow. It counts down only while no arrow is held,
	 * and recentlyDropped is cleared whenever it is 0.
	 */
	private byte cooldown;

	/**
	 * Set by finishLevel; it freezes movement and drives the finish countdown until stopGame.
	 */
	public static boolean finishing;

	private boolean retrying;

	/**
	 * Countdown shared by the retry and finish sequences in updateSequence.
	 */
	private int sequenceTimer;

	/**
	 * Script slots. Each short[] keeps its state in the first four entries: [0] index of the next
	 * command (0 stopped, 4 start), [1] wait counter, [2] passes done, [3] pass limit (0 repeats
	 * forever). Commands follow from index 4 as an opcode, a delay, then opcode-specific
	 * arguments.
	 */
	public static short[][] scripts;

	/**
	 * Argument stored by runScript for each slot.
	 */
	public static Object[] scriptArgs;

	/**
	 * True for a script message that does not wait for a key. Play goes on, its panel has no close
	 * marker, and stepScript closes it before that script's next command.
	 */
	private static boolean messageSelfClosing = false;

	/**
	 * Script slot from level option 0, run on the third tick; -1 when the level sets none.
	 */
	private static int startScript = 0;

	/**
	 * When a script that has finished its passes is in either of these slots, both are cleared and
	 * stopGame runs; loadLevel sets both to -1.
	 */
	private static int pendingSlotA = 1;

	private static int pendingSlotB = 2;

	/**
	 * Records a new canvas size. screenHeight loses 16 pixels for the HUD strip (320 becomes 304),
	 * while fullHeight, initialHeight and savedOffsetY keep the values that updateCamera later
	 * restarts from, and Tiles gets a buffer for the reduced area. When a board exists,
	 * level.viewTileX is set far outside any map before the view scrolls back to the origin.
	 */
	public static final void setScreenSize(int width, int height, int fullH)
	{
		arrowHeight = GMIDlet.getImageHeight(5) / 3;
		fontHeight = BitmapFont.getHeight2(2);
		screenWidth = width;
		screenHeight = height;
		initialHeight = height;
		fullHeight = screenHeight;
		savedOffsetY = offsetY;
		screenHeight -= 16;
		Tiles.allocBuffer(screenWidth, screenHeight);
		if (GameScreen.board != null)
		{
			level.viewTileX = -1073741824;
			level.scrollTo(0, 0);
		}
	}

/**
 * Sets per-instance defaults only; the level arrives later through load. moveInterval is 16 /
 * moveStep (4 at the default step of 4) and hudSpacing is (screenWidth - 16) / 4, so the screen
 * size and speed must be set before construction.
 */
public Board(final GameScreen screen)
{
	this.halfTile = 8;
	this.runMode = false;
	this.editing = false;
	this.moving = false;
	this.carrying = false;
	this.direction = 0;
	this.animFrame = 0;
	this.beatCounter = 0;
	this.tickCounter = 0;
	this.moveInterval = 16 / Board.moveStep;
	this.hudSpacing = (Board.screenWidth - 16) >> 2;
	this.cooldown = 0;
	this.display = screen;
}

/**
 * Puts every piece back to its level start, stores those starts for resetPiece, marks goal
 * cells, applies a pending stage buffer and places the camera. characters[0] must exist.
 */
public final void resetLevel()
{
	this.retrying = false;
	Board.finishing = false;
	for (int index = 0; index < Board.characterCount; ++index)
	{
		Board.characters[index].start();
	}
	for (int i = Board.blocks.length - 1; i >= 0; --i)
	{
		Board.blocks[i].start();
		Board.blocks[i].reset();
		Board.blocks[i].animations[0][3] = 0;
		Board.blocks[i].setAnimation(0, false);
	}
	for (int i = this.targetCount - 1; i >= 0; --i)
	{
		final Sprite sprite;
		(sprite = this.targets[i]).start();
		sprite.reset();
		// Touch value 32 is a raised cell: a target there sits on the upper layer and is drawn 5
		// pixels higher.
		if (Board.level.touchTile(sprite.posX - 8, sprite.posY - 14) == 32)
		{
			sprite.onUpperLayer = true;
			sprite.yOffset = 5;
		}
		sprite.setAnimation(0, false);
		sprite.update();
		// Pieces sit at (8, 14) from their cell's top-left pixel, so posX 40, posY 46 is cell (2,
		// 2). The cell becomes -32767, which is 0x8001 as a short: occupied plus goal bit 15,
		// which tryMove and pushAlong test.
		final int tileX = (sprite.posX - 8) / 16;
		final int tileY = (sprite.posY - 14) / 16;
		Board.tiles[tileY * Board.mapWidth + tileX] = -32767;
	}
	for (int i = this.obstacleCount - 1; i >= 0; --i)
	{
		final Sprite sprite;
		(sprite = this.obstacles[i]).start();
		sprite.reset();
		// resetX and resetY hold the start position that resetPieces and resetPiece
		// restore.
		sprite.resetX = sprite.posX;
		sprite.resetY = sprite.posY;
		sprite.setAnimation(0, false);
		sprite.update();
	}
	for (int index = 0; index < Board.characterCount; ++index)
	{
		final MovingSprite movingSprite;
		(movingSprite = Board.characters[index]).reset();
		movingSprite.velocityX = 0;
		movingSprite.velocityY = 0;
		movingSprite.forcedDirection = movingSprite.startDirection;
		savedVersion = 0;
		movingSprite.setAnimation(MovingSprite.animationFor(movingSprite.forcedDirection), false);
		movingSprite.onUpperLayer = false;
		movingSprite.yOffset = 0;
		movingSprite.resetX = movingSprite.posX;
		movingSprite.resetY = movingSprite.posY;
		// dirty holds the start layer (false here), which resetPiece restores into onUpperLayer.
		movingSprite.dirty = movingSprite.onUpperLayer;
		movingSprite.update();
	}
	for (int index = 0; index < Board.crateCount; ++index)
	{
		final MovingSprite movingSprite;
		(movingSprite = Board.crates[index]).start();
		movingSprite.reset();
		movingSprite.velocityX = 0;
		movingSprite.velocityY = 0;
		movingSprite.forcedDirection = movingSprite.startDirection;
		movingSprite.setAnimation(MovingSprite.animationFor(movingSprite.forcedDirection), false);
		movingSprite.onUpperLayer = false;
		movingSprite.yOffset = 0;
		movingSprite.resetX = movingSprite.posX;
		movingSprite.resetY = movingSprite.posY;
		movingSprite.dirty = movingSprite.onUpperLayer;
		movingSprite.update();
	}
	// A stage buffer chosen by readHeader replaces savedStates through loadState, which also sets
	// pendingLevel back to -1. Read errors are ignored, so the level still starts.
	if (Board.pendingLevel >= 0)
	{
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.display.stageBuffers[Board.pendingLevel]));
		try
		{
			this.loadState(dataInputStream);
			dataInputStream.close();
		}
		catch (Exception ex) {}
	}
	this.allSettled = false;
	this.recentlyDropped = false;
	this.worldWidth = Board.mapWidth * 16;
	this.worldHeight = Board.mapHeight * 16;
	// The level opens in editing mode with the camera in mode 1, following the cursor.
	this.editing = true;
	Board.cameraMode = 1;
	Board.targetX = Board.characters[0].posX;
	Board.targetY = Board.characters[0].posY;
	// A map no wider than the play area is centred with offsetX, and the camera is held at
	// mid-screen: a 176-pixel screen and a 128-pixel map give offsetX 24. For a wider map the
	// camera starts one pixel short of characters[0], and tick moves and clamps it from there.
	if (level.pixelWidth <= Board.screenWidth)
	{
		Board.offsetX = Board.screenWidth - level.pixelWidth >> 1;
		Board.cameraX = Board.screenWidth >> 1;
	}
	else
	{
		Board.offsetX = 0;
		Board.cameraX = Board.targetX - 1;
	}
	this.updateCamera();
	// Left paused; load calls resume right after this.
	this.paused = true;
	// The body runs once per character. Cursor setup happens only for index 0, but the speed
	// choice and script reset repeat identically on each pass.
	for (int index = 0; index < Board.characterCount; ++index)
	{
		final Sprite sprite = Board.characters[index];
		if (index == 0)
		{
			Board.cursor.start();
			Board.cursor.reset();
			// The cursor starts in characters[0]'s cell, then moves one cell further in its facing
			// direction (0 up, 1 right, 2 down, 3 left), and is lifted 5 pixels if the character
			// is on the upper layer.
			Board.cursor.posX = sprite.posX - 8;
			Board.cursor.posY = sprite.posY - 14;
			switch (sprite.forcedDirection)
			{
				case 0:
					Board.cursor.posY -= 16;
					break;
				case 1:
					Board.cursor.posX += 16;
					break;
				case 2:
					Board.cursor.posY += 16;
					break;
				case 3:
					Board.cursor.posX -= 16;
					break;
			}
			if (sprite.onUpperLayer)
				this.cursorLift = 5;
			else
				this.cursorLift = 0;
			snapCursor();
		}
		// Option 96 sets the speed: 2 gives 8 pixels a tick (2 ticks per cell), 1 gives 4, and
		// anything else gives 2 (8 ticks per cell).
		if (GMIDlet.getOption(96) == 2)
			Board.moveStep = 8;
		else if (GMIDlet.getOption(96) == 1)
			Board.moveStep = 4;
		else
			Board.moveStep = 2;
		// Every script is stopped with its wait and pass counters cleared; scripts start again
		// only through runScript.
		for (int i = 0; i < Board.scripts.length; ++i)
		{
			final short[] script;
			(script = Board.scripts[i])[0] = 0;
			script[1] = 0;
			script[2] = 0;
		}
	}
}

/**
 * Redoes only the vertical fit. Starting from fullHeight and savedOffsetY on each call keeps the
 * 16-pixel HUD deduction from stacking. A map no taller than the play area is centred: a 304-pixel
 * play area and a 240-pixel map give offsetY 32 and cameraY 152. A taller map keeps the saved
 * offsetY and puts cameraY one pixel above targetY, for tick to move and clamp.
 */
public final void updateCamera()
{
	Board.screenHeight = Board.fullHeight;
	Board.offsetY = Board.savedOffsetY;
	Board.screenHeight -= 16;
	if (level.pixelHeight <= Board.screenHeight)
	{
		Board.offsetY = Board.screenHeight - level.pixelHeight >> 1;
		Board.cameraY = Board.screenHeight >> 1;
		return;
	}
	Board.cameraY = Board.targetY - 1;
}

public static final void stopGame()
{
	signalStop();
}

/**
 * Clears held buttons and unpauses. The paused span is added to totalPausedTime only when no
 * message is up; otherwise timing continues until the message closes, and tick or stepScript adds
 * it then.
 */
public final void resume()
{
	inputState = 0;
	this.paused = false;
	if (Board.pauseStart > 0L && Board.messageLines == null)
	{
		Board.totalPausedTime += frameClock - pauseStart;
		Board.pauseStart = 0L;
	}
}

/**
 * pauseStart is set only when it is 0, so repeated pauses and an open message keep the earliest
 * start.
 */
public final void pause()
{
	Board.inputState = 0;
	this.paused = true;
	if (Board.pauseStart == 0L)
		Board.pauseStart = frameClock;
}

/**
 * Ignored while paused, or while input is blocked and no message is up, so messages can still be
 * dismissed during scripted or retry sequences. Bits stay in inputState until releaseKey or a
 * consuming step clears them.
 */
public final void pressKey(final int keyCode)
{
	if (this.paused || (Board.inputBlocked && Board.messageLines == null))
		return;
	this.pressedKey = this.keyToButton(keyCode);
	inputState |= this.pressedKey;
	System.currentTimeMillis();
}

/**
 * Clears the button's bit under the same gating as pressKey; pause and resume clear all bits
 * anyway.
 */
public final void releaseKey(int keyCode)
{
	if (this.paused || (Board.inputBlocked && Board.messageLines == null))
		return;
	keyCode = this.keyToButton(keyCode);
	Board.inputState &= ~keyCode;
}

/**
 * Maps a key code to a button bit. While a message waits for input: 2 scrolls up, 1 scrolls down,
 * 4 closes. Otherwise: 1 right, 2 left, 4 up, 8 down, 16 action, 32 toggleRun, 1024 hint.
 */
public final int keyToButton(final int keyCode)
{
	if (Board.messageLines != null && !messageSelfClosing)
	{
		if (keyCode == GMIDlet.keyCodes[7] || keyCode == Canvas.KEY_NUM2)
			return 2;
		if (keyCode == GMIDlet.keyCodes[8] || keyCode == Canvas.KEY_NUM8)
			return 1;
		if (keyCode == GMIDlet.keyCodes[1] || keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4] || keyCode == Canvas.KEY_NUM5)
		{
			// During the finish sequence the closing key still yields 4, but GameScreen's pending
			// and hint-question flags are left set.
			if (!finishing)
			{
				GameScreen.messagePending = false;
				GameScreen.pendingKey = 0;
				GameScreen.hintQuestionOpen = false;
			}
			return 4;
		}
		return 0;
	}
	else
	{
		if (keyCode == GMIDlet.keyCodes[9])
			return 2;
		if (keyCode == GMIDlet.keyCodes[10])
			return 1;
		if (keyCode == GMIDlet.keyCodes[7])
			return 4;
		if (keyCode == GMIDlet.keyCodes[8])
			return 8;
		if (keyCode == GMIDlet.keyCodes[3])
			return 16;
		if (keyCode == GMIDlet.keyCodes[1])
			return 32;
		// Number keys: 2, 4, 6 and 8 repeat up, left, right and down, and 5 is action, while 1, 3,
		// 7, 9 and 0 give bits 64, 128, 256, 512 and 1024 (hint).
		switch (keyCode)
		{
			case Canvas.KEY_NUM7:
				return 256;
			case Canvas.KEY_NUM1:
				return 64;
			case Canvas.KEY_NUM3:
				return 128;
			case Canvas.KEY_NUM9:
				return 512;
			case Canvas.KEY_NUM0:
				return 1024;
			case Canvas.KEY_NUM5:
				return 16;
			case Canvas.KEY_NUM2:
				return 4;
			case Canvas.KEY_NUM4:
				return 2;
			case Canvas.KEY_NUM8:
				return 8;
			case Canvas.KEY_NUM6:
				return 1;
		}
		return 0;
	}
}

/**
 * Draws a panel that opens from its centre. Each call adds 20 to revealOffset, so after n calls
 * the shown size is min(20n, width) by min(20n, height); a 171-wide panel reaches full width on
 * the 9th call. Two overlapping filled rectangles leave notched corners of half image 7's width,
 * edged by a 1-pixel outline and an inner line in a second colour, and image 7's four corner
 * frames fill the notches.
 */
public static final void drawPanel(int x, int y, int width, int height)
{
	Board.revealOffset += 20;
	int shownH = Board.revealOffset;
	int shownW = Board.revealOffset;
	if (shownH > height)
		shownH = height;
	if (shownW > width)
		shownW = width;
	final int px = x + (width - shownW >> 1);
	final int py = y + (height - shownH >> 1);
	final int border = GMIDlet.getImageWidth(7) / 2;
	GMIDlet.graphics.setColor(16777215);
	GMIDlet.graphics.fillRect(px + border, py, shownW - (border << 1), shownH);
	GMIDlet.graphics.fillRect(px, py + border, shownW, shownH - (border << 1));
	GMIDlet.graphics.setColor(0);
	GMIDlet.graphics.drawLine(px + border, py, px + shownW - border, py);
	GMIDlet.graphics.drawLine(px + border, py + shownH, px + shownW - border, py + shownH);
	GMIDlet.graphics.drawLine(px, py + border, px, py + shownH - border);
	GMIDlet.graphics.drawLine(px + shownW, py + border, px + shownW, py + shownH - border);
	GMIDlet.graphics.setColor(10395294);
	GMIDlet.graphics.drawLine(px + border, py + 1, px + shownW - border, py + 1);
	GMIDlet.graphics.drawLine(px + border, py + shownH - 1, px + shownW - border, py + shownH - 1);
	GMIDlet.graphics.drawLine(px + 1, py + border, px + 1, py + shownH - border);
	GMIDlet.graphics.drawLine(px + shownW - 1, py + border, px + shownW - 1, py + shownH - border);
	GMIDlet.drawFrame(7, px, py, 2, 2, 0, 0);
	GMIDlet.drawFrame(7, px + shownW - border, py, 2, 2, 1, 0);
	GMIDlet.drawFrame(7, px, py + shownH - border, 2, 2, 0, 1);
	GMIDlet.drawFrame(7, px + shownW - border, py + shownH - border, 2, 2, 1, 1);
}

/**
 * Draws the map shifted by offsetX/offsetY, then sprites in depth order, the HUD and the message
 * panel. Exceptions are printed and the rest of the frame is dropped. viewLeft and
 * viewTop are the world coordinates of the view's top-left corner.
 */
public final void paint()
{
	if (this.paused)
		return;
	int viewLeft = Board.cameraX - (Board.screenWidth >> 1);
	int viewTop = Board.cameraY - (Board.screenHeight >> 1);
	try
	{
		// With a centring margin, the whole canvas is filled first, covering the area outside the
		// map.
		if (Board.offsetX > 0 || Board.offsetY > 0)
		{
			GMIDlet.graphics.setColor(3247137);
			GMIDlet.graphics.fillRect(0, 0, display.getWidth(), display.getHeight());
		}
		// translate is relative, so subtracting the current translation sets it to exactly
		// (offsetX, offsetY).
		GMIDlet.graphics.translate(Board.offsetX - GMIDlet.graphics.getTranslateX(), Board.offsetY - GMIDlet.graphics.getTranslateY());
		Board.level.drawView(viewLeft, viewTop);
		GMIDlet.graphics.setClip(0, 0, Board.screenWidth, Board.screenHeight);
		Board.effect.update();
		Board.effect.paint(-viewLeft, -viewTop);
		this.drawTiles();
		// Obstacles at rest are drawn before the sorted sprites. Each is followed by a redraw of
		// the cell below it, so that row's upper strip overlaps it.
		for (int i = this.obstacleCount - 1; i >= 0; --i)
			if (this.obstacles[i].velocityX == 0 && this.obstacles[i].velocityY == 0)
			{
				this.obstacles[i].paint(-viewLeft, -viewTop);
				this.drawCell(this.obstacles[i].posX - 8, this.obstacles[i].posY - 14 + 16, false);
			}
		if (this.editing && Board.messageLines == null)
			this.drawCursor();
		for (int i = this.targetCount - 1; i >= 0; --i)
			this.targets[i].update();
		this.drawSprites(viewLeft, viewTop);
		if (this.dustSprite != null)
		{
			this.dustSprite.update();
			this.dustSprite.paint(-viewLeft, -viewTop);
		}
		if (Board.offsetX > 0 || Board.offsetY > 0)
		{
			GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
			GMIDlet.graphics.setClip(0, 0, Board.screenWidth, Board.screenHeight);
		}
		// With hudOffset fixed at 16, drawHud runs once per frame whether or not the hint question
		// is open.
		Board.hudOffset = 16;
		if (!GameScreen.hintQuestionOpen && Board.hudOffset > 0)
			this.drawHud();
		if (GameScreen.hintQuestionOpen)
			this.drawHud();
		if (Board.messageLines != null)
		{
			GMIDlet.graphics.setClip(0, 0, Board.screenWidth, Board.screenHeight);
			GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
			// At most four lines per page: a 10-line message scrolled to 8 shows 2.
			final int pageLines = Math.min(Board.messageLines.length - this.messageScroll, 4);
			// Computed once per page as lines × (fontHeight + 2) + 4 + arrowHeight; with
			// fontHeight 10 and 4 lines that is 52 + arrowHeight.
			if (Board.messagePanelHeight < 0)
			{
				Board.messagePanelHeight = (Board.fontHeight + 2) * pageLines + 4;
				Board.messagePanelHeight += arrowHeight;
			}
			// The panel ends 4 pixels above the play-area bottom and starts 2 pixels in from the
			// left; once it is open, the first text line sits 6 pixels below its top.
			int panelTop = Board.screenHeight - (Board.messagePanelHeight + 4);
			int lineY = 2 + (panelTop + 2);
			GMIDlet.getImageWidth(7);
			Board.drawPanel(2, panelTop, Board.screenWidth - 5, Board.messagePanelHeight);
			GMIDlet.graphics.setClip(0, panelTop, Board.screenWidth, Board.screenHeight - panelTop);
			// Text and markers appear only after drawPanel has grown the panel to its full width.
			if (Board.revealOffset >= Board.screenWidth - 5)
			{
				lineY += 2;
				for (int line = this.messageScroll; line < this.messageScroll + pageLines; ++line)
				{
					BitmapFont.drawString(2, Board.messageLines[line], 5, lineY, Graphics.TOP | Graphics.LEFT);
					lineY += Board.fontHeight + 2;
				}
				int midX = Board.screenWidth >> 1;
				int arrowWidth = GMIDlet.getImageWidth(5);
				// The up marker shows when the message is scrolled, and the down marker when more
				// than four lines remain from the current one. With both shown they sit on either
				// side of the centre; otherwise the one shown is centred.
				if (this.messageScroll > 0)
					GMIDlet.drawFrame(5, midX + (this.messageScroll < Board.messageLines.length - 4 ? -arrowWidth : -(arrowWidth >> 1)), panelTop + Board.messagePanelHeight - 2 - Board.arrowHeight, 1, 3, 0, 0);
				if (this.messageScroll < Board.messageLines.length - 4)
					GMIDlet.drawFrame(5, midX + (this.messageScroll > 0 ? 0 : -(arrowWidth >> 1)), panelTop + Board.messagePanelHeight - Board.arrowHeight, 1, 3, 0, 1);
				// Frame row 2 at the right marks a message that waits for the close key; hint
				// questions and self-closing messages omit it.
				if (!GameScreen.hintQuestionOpen && !messageSelfClosing)
					GMIDlet.drawFrame(5, Board.screenWidth - 2 - arrowWidth - 3, panelTop + Board.messagePanelHeight - 2 - Board.arrowHeight, 1, 3, 0, 2);
			}
			// The hint question's two labels, texts 23 and 24, go at the bottom-left and
			// bottom-right of the full canvas height, below the HUD strip.
			if (GameScreen.hintQuestionOpen)
			{
				GMIDlet.graphics.setClip(0, 0, Board.screenWidth, Board.initialHeight);
				int rowH = BitmapFont.getHeight2(3);
				rowH += 2;
				int textW = BitmapFont.stringWidth(3, GameScreen.texts[24]);
				BitmapFont.drawString(3, GameScreen.texts[23], 6, Board.initialHeight - rowH, 0);
				BitmapFont.drawString(3, GameScreen.texts[24], Board.screenWidth - 4 - textW - 4, Board.initialHeight - rowH, 0);
			}
		}
		// Image 6 fills the canvas bottom behind the HUD unless a hint question is open. A
		// run-mode or edit-mode icon from image 20 (columns 0–8 or 9–15) sits 8 pixels from the
		// right edge when no message is up.
		int hudY = display.getHeight() - GMIDlet.getImageHeight(6);
		final int iconX = Board.screenWidth - 8;
		if (!GameScreen.hintQuestionOpen)
			GMIDlet.drawImageIndex(6, 0, hudY, Graphics.TOP | Graphics.LEFT);
		if (this.runMode)
		{
			if (Board.messageLines == null)
				GMIDlet.graphics.drawRegion(GMIDlet.images[20], 0, 0, 9, 9, 0, iconX, display.getHeight() - 12, 0);
		}
		else
		{
			if (Board.messageLines == null)
				GMIDlet.graphics.drawRegion(GMIDlet.images[20], 9, 0, 7, 9, 0, iconX, display.getHeight() - 12, 0);
		}
	}
	catch (final Exception ex) { ex.printStackTrace(); }
}

/**
 * Redraws the upper strip of a cell over sprites already drawn, so cells lower on screen overlap
 * what is above them. x and y are pixels, and a y off a cell boundary uses the next row
 * down. With drawOccupants, obstacles standing in that cell also get their top strip redrawn.
 */
public final void drawCell(int x, int y, final boolean drawOccupants)
{
	int upper;
	if ((upper = Board.level.getUpperTileAt(x, y)) > 0)
	{
		// Upper strips are 8 pixels tall and stacked in image 9, so strip n starts at y = n × 8.
		final int srcY = upper << 3;
		final int cellX = x >> 4;
		final int cellY = y >> 4;
		int px = cellX << 4;
		int py = cellY << 4;
		// A y inside a cell rounds down and then adds a row: y 20 gives py 32, while y 32 stays at
		// 32.
		if (y % 16 != 0)
			py += 16;
		// The strip spans from 8 pixels above py down to py, over the lower half of the cell above
		// that row line.
		GMIDlet.graphics.drawRegion(GMIDlet.images[9], 0, srcY, 16, 8, 0, px - Board.cameraX + (Board.screenWidth >> 1), py - 8 - Board.cameraY + (Board.screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
		if (cellX < Board.mapWidth && cellX >= 0 && cellY < Board.mapHeight && cellY >= 0)
		{
			int idx = cellY * Board.mapWidth + cellX;
			short tile;
			if (((tile = Board.tiles[idx]) & 0x1) == 0x1)
			{
				final int col = x >> 4;
				final int row = y >> 4;
				final int drawX = (col << 4) - Board.cameraX + (Board.screenWidth >> 1);
				final int drawY = (row << 4) - Board.cameraY + (Board.screenHeight >> 1);
				// Only arrows (bit 8) that are not used (bit 5 clear) are redrawn.
				if ((tile & 0x100) >> 8 == 1 && (tile & 0x20) >> 5 == 0)
				{
					final int dir = (tile & 0x6) >> 1;
					final int kind = (tile & 0x8) >> 3;
					// only raised tiles are redrawn over the cell
					if ((tile & 0x80) >> 7 == 1)
					{
						// Arrow frames take 16 pixels per direction and 64 per kind, plus 128 for
						// kind 0 with bit 4. Kind 1 direction 2 starts at 96; a fixed kind-0 right
						// arrow starts at 176.
						int arrowY = (kind << 4 << 2) + (dir << 4);
						if (kind == 0 && (tile & 0x10) >> 4 == 1)
							arrowY += 128;
						int shakeX = 0, shakeY = 0;
						if (Board.bobOffset == 1)
						{
							shakeX += deltaY[dir];
							shakeY += deltaX[dir];
						}
						// The clip is limited to the 8-pixel band so only the raised arrow's top
						// shows; then the clip is restored and the next row down is redrawn the
						// same way. The recursion stops at the first row with no upper strip or no
						// raised unused arrow, or at the map edge.
						GMIDlet.graphics.setClip(drawX, drawY - 5, 16, 8);
						GMIDlet.graphics.drawRegion(Tiles.arrowSheet, 0, arrowY, 16, 16, 0, drawX + shakeX, drawY - 5 + shakeY, Graphics.TOP | Graphics.LEFT);
						GMIDlet.graphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
						this.drawCell(col << 4, row + 1 << 4, true);
					}
				}
			}
		}
	}
	// An obstacle standing exactly in this cell gets an 8-pixel strip from image 8 redrawn 4
	// pixels above the cell top.
	if (drawOccupants)
	{
		final int cellLeft = (x >> 4) << 4;
		final int cellTop = (y >> 4) << 4;
		for (int i = this.obstacleCount - 1; i >= 0; --i)
			if (this.obstacles[i].active)
			{
				if (cellLeft == this.obstacles[i].posX - 8 && cellTop == this.obstacles[i].posY - 14)
					GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, 352, 16, 8, 0, cellLeft - Board.cameraX + (Board.screenWidth >> 1), cellTop - 4 - Board.cameraY + (Board.screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
			}
	}
}

/**
 * Draws cell overlays for the visible window of visTilesW × visTilesH cells, starting at the cell
 * under the view's top-left. Unused arrows come from arrowSheet, 5 pixels higher on raised cells
 * and nudged by bobOffset. Unused pickups use markSprite, lifted 5 pixels on touch-32 cells. Each
 * arrow or pickup is followed by a redraw of the row below. Bit-11 cells draw one itemSheet frame
 * chosen by bits 4 and 5, from y 256–288 when bit 1 is clear or y 368–400 when it is set. Cells
 * outside the map are skipped, and a negative index ends the pass early without resetting the
 * clip.
 */
private void drawTiles()
{
	int startX = Board.cameraX - (Board.screenWidth >> 1) >> 4;
	int startY = Board.cameraY - (Board.screenHeight >> 1) >> 4;
	int baseX = startX << 4;
	int baseY = startY << 4;
	int drawX = baseX, drawY = baseY;
	for (int ty = startY; ty < startY + Board.level.visTilesH; ++ty)
	{
		for (int tx = startX; tx < startX + Board.level.visTilesW; ++tx)
		{
			int idx;
			short tile;
			if (tx < Board.mapWidth && ty < Board.mapHeight)
			{
				if ((idx = ty * Board.mapWidth + tx) < 0)
					return;
				if (((tile = Board.tiles[idx]) & 0x1) == 0x1)
				{
					final int dx = drawX - Board.cameraX + (Board.screenWidth >> 1);
					final int dy = drawY - Board.cameraY + (Board.screenHeight >> 1);
					if ((tile & 0x100) >> 8 == 1 && (tile & 0x20) >> 5 == 0)
					{
						final int dir = (tile & 0x6) >> 1;
						final int kind = (tile & 0x8) >> 3;
						int liftY = 0;
						if ((tile & 0x80) >> 7 == 1)
							liftY = -5;
						int arrowY = (kind << 4 << 2) + (dir << 4);
						if (kind == 0 && (tile & 0x10) >> 4 == 1)
							arrowY += 128;
						int shakeX = 0, shakeY = 0;
						if (Board.bobOffset == 1)
						{
							shakeX += deltaY[dir];
							shakeY += deltaX[dir];
						}
						GMIDlet.graphics.drawRegion(Tiles.arrowSheet, 0, arrowY, 16, 16, 0, dx + shakeX, dy + liftY + shakeY, Graphics.TOP | Graphics.LEFT);
						this.drawCell(tx << 4, ty + 1 << 4, true);
					}
					if ((tile & 0x40) >> 6 == 1 && (tile & 0x20) >> 5 == 0)
					{
						final int touch = Board.level.touchTile(tx << 4, ty << 4);
						int lift = 0;
						if (touch == 32)
							lift = 5;
						this.markSprite.selectFrame(0, this.animFrame);
						this.markSprite.paint(dx, dy - lift);
						this.drawCell(tx << 4, ty + 1 << 4, true);
					}
				}
				if ((tile & 0x800) >> 11 == 1)
				{
					final int dx = drawX - Board.cameraX + (Board.screenWidth >> 1);
					final int dy = drawY - Board.cameraY + (Board.screenHeight >> 1);
					final int done = (tile & 0x20) >> 5;
					final int flag = (tile & 0x10) >> 4;
					final int jump;
					final int flagOnlyY = (jump = ((tile & 0x2) >> 1 == 0) ? 1 : 0) != 0 ? 256 : 368;
					if (flag != 0 && done == 0)
						GMIDlet.graphics.drawRegion(Tiles.itemSheet, 0, flagOnlyY, 16, 16, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
					if (done != 0 && flag != 0)
					{
						int srcY = (jump != 0) ? 272 : 384;
						GMIDlet.graphics.drawRegion(Tiles.itemSheet, 0, srcY, 16, 16, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
					}
					if (done != 0 && flag == 0)
					{
						int srcY = (jump != 0) ? 288 : 400;
						GMIDlet.graphics.drawRegion(Tiles.itemSheet, 0, srcY, 16, 16, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			drawX += 16;
		}
		drawY += 16;
		drawX = baseX;
	}
	GMIDlet.graphics.setClip(0, 0, Board.screenWidth, Board.screenHeight);
}

/**
 * Fills the bottom strip with 16-pixel tiles and 8-pixel end caps, then draws four stock counters,
 * each an 11 × 11 icon followed by "x" and the count. stockUp is drawn first at the left, and the
 * icons sit 11 pixels apart in image 16.
 */
private final void drawHud()
{
	final int cols = Board.screenWidth >> 4;
	// The 16-pixel tiles are centred: width 176 gives 11 tiles and pad 0, and width 180 gives pad
	// 2. The end caps are drawn over both edges afterwards.
	final int pad = (Board.screenWidth - (cols << 4)) >> 1;
	final int height = display.getHeight();
	GMIDlet.graphics.setClip(0, 0, Board.screenWidth, height);
	int x = pad;
	for (int col = 0; col < cols; ++col)
	{
		GMIDlet.graphics.drawRegion(Tiles.itemSheet, 0, 434, 16, 16, 0, x, height - Board.hudOffset, Graphics.TOP | Graphics.LEFT);
		x += 16;
	}
	GMIDlet.graphics.drawRegion(Tiles.itemSheet, 0, 416, 8, 16, 0, 0, height - Board.hudOffset, Graphics.TOP | Graphics.LEFT);
	GMIDlet.graphics.drawRegion(Tiles.itemSheet, 8, 416, 8, 16, 0, Board.screenWidth - 8, height - Board.hudOffset, Graphics.TOP | Graphics.LEFT);
	if (GameScreen.hintQuestionOpen)
		return;
	GMIDlet.graphics.setColor(16777215);
	int labelX = 8;
	int iconY = 0;
	for (int slot = 3; slot >= 0; --slot)
	{
		// As slot goes from 3 to 0, the counters read stockUp, stockDown, stockLeft and
		// stockRight; each icon starts 3 pixels below the strip top.
		this.drawIcon(iconY, labelX, height - (Board.hudOffset - 3));
		String text = "x";
		if (slot == 3)
			text = new StringBuffer().append(text).append(this.stockUp).toString();
		else if (slot == 2)
			text = new StringBuffer().append(text).append(this.stockDown).toString();
		else if (slot == 1)
			text = new StringBuffer().append(text).append(this.stockLeft).toString();
		else if (slot == 0)
			text = new StringBuffer().append(text).append(this.stockRight).toString();
		// The count starts 1 pixel after the 11-pixel icon, at the same height as the icon.
		this.drawDigits(text, labelX + 11 + 1, height - Board.hudOffset + 3);
		labelX += this.hudSpacing;
		iconY += 11;
	}
}

/**
 * Draws text left to right from image 4, a 10-pixel-tall strip of glyphs located by digitOffsets
 * and digitWidths, advancing x by each glyph's own width. For "x12" the glyphs are 10, 1 and 2.
 */
private final void drawDigits(final String text, int x, final int y)
{
	for (int index = 0; index < text.length(); ++index)
	{
		int digit;
		// anything that is not a digit uses glyph 10
		if ((digit = text.charAt(index) - 48) < 0 || digit > 10)
			digit = 10;
		GMIDlet.graphics.drawRegion(GMIDlet.images[4], Board.digitOffsets[digit], 0, Board.digitWidths[digit], 10, 0, x, y, 0);
		x += Board.digitWidths[digit];
	}
}

/**
 * Copies an 11 × 11 icon from image 16 at row srcY.
 */
private final void drawIcon(final int srcY, final int x, final int y)
{
	GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, srcY, 11, 11, 0, x, y, Graphics.TOP | Graphics.LEFT);
}

/**
 * Forces cursorLift to 5 on cells whose block flags are 32 and to 0 on flags 0; on slope flags it
 * keeps the value that moveCursor stepped. The cursor is then drawn in view coordinates, lifted by
 * cursorLift.
 */
private final void drawCursor()
{
	if (level.getBlockFlags(cursor.posX, cursor.posY) == 32)
		this.cursorLift = 5;
	if (level.getBlockFlags(cursor.posX, cursor.posY) == 0)
		this.cursorLift = 0;
	cursor.update();
	cursor.paint(-Board.cameraX + (Board.screenWidth >> 1), -Board.cameraY + (Board.screenHeight >> 1) - this.cursorLift);
}

/**
 * Row-major index of the cell holding pixel (x, y): (40, 20) on a 12-wide map is 1 × 12 + 2 = 14.
 * There is no bounds check, so x and y must lie on the map.
 */
private int cellIndex(final int x, final int y)
{
	return (y >> 4) * Board.mapWidth + (x >> 4);
}

/**
 * Reads one stage in a fixed order: Tiles data, four stock bytes, tagged options, then blocks,
 * characters, crates, targets, obstacles, markers, and the gate, key, lift, bridge and arrow cell
 * lists, which are packed into tiles. Reader and data must agree exactly, because a skipped field
 * shifts every later read. Counts are shorts, and most cell records end with a short that is read
 * and dropped. Message, script and exit state are reset first, and refreshLoading runs between
 * sections to keep the loading animation going.
 */
private final void loadLevel(final DataInputStream in) throws IOException
{
	Board.exitRequested = false;
	this.stepCount = 0;
	Board.messageLines = null;
	GameScreen.messagePending = false;
	GameScreen.hintQuestionOpen = false;
	Board.needsRescale = false;
	Board.level = new Tiles(Board.screenWidth, Board.screenHeight);
	Board.level.load(in);
	Board.level.setBounds(0, 0, 1, 1);
	this.updateCamera();
	// Narrowed through byte, so each dimension must be at most 127 cells.
	Board.mapWidth = (byte) Board.level.mapWidth;
	Board.mapHeight = (byte) Board.level.mapHeight;
	Board.tiles = new short[Board.mapWidth * Board.mapHeight];
	this.refreshLoading();
	// -1 means none. Level option tag 0 sets startScript, tag 1 carries one byte that is skipped,
	// and other tags carry nothing.
	Board.startScript = -1;
	Board.pendingSlotB = -1;
	Board.pendingSlotA = -1;
	this.stockUp = in.readByte();
	this.stockDown = in.readByte();
	this.stockLeft = in.readByte();
	this.stockRight = in.readByte();
	// Kept so showHint can restore the stocks before replaying hints.
	this.initialStockUp = this.stockUp;
	this.initialStockDown = this.stockDown;
	this.initialStockLeft = this.stockLeft;
	this.initialStockRight = this.stockRight;
	short optionCount = in.readShort();
	while (--optionCount >= 0)
	{
		switch (in.readByte())
		{
			case 0:
				Board.startScript = in.readByte();
				continue;
			case 1:
				in.readByte();
				continue;
			default:
				continue;
		}
	}
	final short blockCount;
	Board.blocks = new Sprite[blockCount = in.readShort()];
	for (int i = 0; i < blockCount; ++i)
	{
		final Sprite sprite;
		(sprite = new Sprite()).read(in);
		sprite.prepare();
		Board.blocks[i] = sprite;
	}
	this.display.repaint();
	Board.characterCount = in.readShort();
	Board.characters = new MovingSprite[Board.characterCount];
	for (int i = 0; i < Board.characters.length; ++i)
	{
		final MovingSprite character;
		(character = new MovingSprite()).read(in);
		character.active = true;
		character.prepare();
		character.keys = 0;
		Board.characters[i] = character;
		if (i == 0)
			Board.firstCharacterType = character.typeIndex;
	}
	Board.crateCount = in.readShort();
	Board.crates = new MovingSprite[Board.crateCount];
	for (short i = 0; i < Board.crateCount; ++i)
	{
		final MovingSprite crate;
		(crate = new MovingSprite()).read(in);
		crate.prepare();
		crate.keys = 0;
		Board.crates[i] = crate;
	}
	this.refreshLoading();
	this.targetCount = in.readShort();
	this.targets = new Sprite[this.targetCount];
	for (int i = 0; i < this.targetCount; ++i)
	{
		final Sprite sprite;
		(sprite = new Sprite()).read(in);
		sprite.prepare();
		this.targetType = sprite.typeIndex;
		this.targets[i] = sprite;
	}
	this.obstacleCount = in.readShort();
	this.obstacles = new Sprite[this.obstacleCount];
	for (int i = 0; i < this.obstacleCount; ++i)
	{
		final Sprite sprite;
		(sprite = new Sprite()).read(in);
		sprite.prepare();
		this.obstacles[i] = sprite;
	}
	// The count is narrowed to byte, and the arrays exist only when it is positive. A marker cell
	// becomes 4097 (0x1001, bit 12) when markerFlags is true, else 8193 (0x2001, bit 13).
	// applyTile fires bit 12 on every visit but bit 13 only while bit 5 is clear, and
	// updateObstacles fires only bit 12.
	this.markerCount = (byte) in.readShort();
	if (this.markerCount > 0)
	{
		this.markerFlags = new boolean[this.markerCount];
		this.markerX = new byte[this.markerCount];
		this.markerY = new byte[this.markerCount];
		this.markerLinkX = new byte[this.markerCount];
		this.markerLinkY = new byte[this.markerCount];
	}
	for (int i = 0; i < this.markerCount; ++i)
	{
		if (in.readByte() == 0)
			this.markerFlags[i] = true;
		else
			this.markerFlags[i] = false;
		this.markerX[i] = in.readByte();
		this.markerY[i] = in.readByte();
		this.markerLinkX[i] = in.readByte();
		this.markerLinkY[i] = in.readByte();
		in.readShort();
		if (this.markerFlags[i])
			Board.tiles[this.markerY[i] * Board.mapWidth + this.markerX[i]] = 4097;
		else
			Board.tiles[this.markerY[i] * Board.mapWidth + this.markerX[i]] = 8193;
	}
	this.refreshLoading();
	// Each record holds a kind, x, y and a short; when that short is positive, two bytes follow,
	// the second being a state. Kinds 0–3 become 513, 515, 1025 and 1027 (bit 9 or 10, direction
	// field 0 or 1). State 1 adds 40 = 0x28, setting bits 3 and 5: 1025 becomes 1065, a bit-10
	// cell that starts open and that resetPieces reopens because of bit 3.
	final short gateCount = in.readShort();
	for (int i = 0; i < gateCount; ++i)
	{
		final byte kind = in.readByte();
		final byte cellX = in.readByte();
		final byte cellY = in.readByte();
		final short extra = in.readShort();
		byte state = 0;
		if (extra > 0)
		{
			in.readByte();
			state = in.readByte();
		}
		switch (kind)
		{
			case 0:
				Board.tiles[cellY * Board.mapWidth + cellX] = 513;
				break;
			case 1:
				Board.tiles[cellY * Board.mapWidth + cellX] = 515;
				break;
			case 2:
				Board.tiles[cellY * Board.mapWidth + cellX] = 1025;
				break;
			case 3:
				Board.tiles[cellY * Board.mapWidth + cellX] = 1027;
				break;
			default:
				break;
		}
		if (state == 1)
			Board.tiles[cellY * Board.mapWidth + cellX] += 40;
	}
	// Each key record sets its cell to 65 (0x41): occupied plus pickup bit 6.
	final short keyCount = in.readShort();
	for (int i = 0; i < keyCount; ++i)
	{
		final byte cellX = in.readByte();
		final byte cellY = in.readByte();
		in.readShort();
		Board.tiles[cellY * Board.mapWidth + cellX] = 65;
	}
	// The short counts byte pairs, and the second byte of the last pair is the state. Cells become
	// 16385 (0x4001) plus the state, with state 1 turned into 10 (0x0A: bit 3 and direction field
	// 1), giving 16395, the value resetPieces restores for kind-1 cells.
	final short liftCount = in.readShort();
	for (int i = 0; i < liftCount; ++i)
	{
		final byte cellX = in.readByte();
		final byte cellY = in.readByte();
		final short extra = in.readShort();
		byte state = 0;
		if (extra > 0)
		{
			for (int j = 0; j < extra; ++j)
			{
				in.readByte();
				state = in.readByte();
			}
			if (state == 1)
				state = 10;
		}
		Board.tiles[cellY * Board.mapWidth + cellX] = (short) (16385 + state);
	}
	// Bridge cells are 2049 + 2 × kind + 16: bits 0, 4 and 11, with the kind as direction. Kind 1
	// gives 2067.
	final short bridgeCount = in.readShort();
	for (int i = 0; i < bridgeCount; ++i)
	{
		final byte kind = in.readByte();
		final byte cellX = in.readByte();
		final byte cellY = in.readByte();
		Board.tiles[cellY * Board.mapWidth + cellX] = (short) (2049 + (kind << 1) + 16);
		in.readShort();
	}
	this.refreshLoading();
	// Kinds 0–3 give 0x111 plus 2 × kind: fixed arrows (bit 4) pointing up, down, left and right.
	// Kinds 4–7 use direction kind - 4 and also set bit 3, the kind that stays unused after
	// turning a piece; kind 5 gives 283. Raised cells add 128. Bit 4 keeps these arrows out of
	// moveCursor's take-back and showHint's clearing.
	final short arrowCount = in.readShort();
	for (int i = 0; i < arrowCount; ++i)
	{
		final byte kind = in.readByte();
		final byte cellX = in.readByte();
		final byte cellY = in.readByte();
		in.readShort();
		int value = 256 + (kind << 1) + 16;
		if (kind >= 4)
			value = 256 + (kind - 4 << 1) + 8 + 16;
		if (Board.level.touchTile(cellX * 16, cellY * 16) == 32)
			value += 128;
		Board.tiles[cellY * Board.mapWidth + cellX] = (short) (1 + value);
	}
	Board.selectedIndex = 0;
	// The camera centre is kept half a screen in from each map edge; on an axis where the map is
	// smaller, tick does not use these limits.
	this.minCameraX = Board.screenWidth >> 1;
	this.minCameraY = Board.screenHeight >> 1;
	this.maxCameraX = Board.level.pixelWidth - (Board.screenWidth >> 1);
	this.maxCameraY = Board.level.pixelHeight - (Board.screenHeight >> 1);
}

/**
 * Loads the current stage and starts play. The "/a/lb" resource begins with a short stage count
 * and one int size per stage, so stage s starts 2 + 4 × count bytes in, plus the sizes of the
 * stages before it. With count 10 and earlier sizes 500 and 700, stage 2 starts at 1242, reached
 * by skipping 1232 bytes after reading two sizes. Exceptions are swallowed, and input stays
 * blocked until tick's one-time setup.
 */
public final void load()
{
	GameScreen.loadingSprite.setAnimation(0, false);
	this.display.repaint();
	this.display.serviceRepaints();
	try
	{
		Board.instance = this;
		Board.stopRequested = false;
		this.display.serviceRepaints();
		try
		{
			Board.tilesetIndex = GameScreen.tileMapData[GameScreen.currentStage];
			Tiles.upperTiles = Tiles.upperTileTables[Board.tilesetIndex];
			String name = "/lb";
			String path = new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString();
			DataInputStream stream;
			int offset = 2 + (stream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), path))).readShort() * 4;
			int position = 2;
			for (int i = 0; i < GameScreen.currentStage; ++i)
			{
				int size = stream.readInt();
				position += 4;
				offset += size;
			}
			// skipBytes may skip fewer bytes than asked, so the loop repeats until the stage's
			// offset is reached.
			for (int remaining = offset - position; remaining > 0; remaining -= stream.skipBytes(remaining)) {}
			try
			{
				Thread.sleep(2000L);
			}
			catch (Exception ex) {}
			this.loadLevel(stream);
			stream.close();
			this.refreshLoading();
			this.markSprite = new Sprite(Sprite.prototypes[GameScreen.markSpriteId]);
			this.markSprite.prepare();
			this.markSprite.start();
			this.markSprite.reset();
			this.markSprite.active = true;
			this.markSprite.posX = 0;
			this.markSprite.posY = 2;
			this.dustSprite = new Sprite(Sprite.prototypes[GameScreen.dustSpriteId]);
			this.dustSprite.prepare();
			this.dustSprite.start();
			this.dustSprite.reset();
			this.dustSprite.active = true;
			this.dustSprite.posX = -16;
			this.dustSprite.posY = -16;
			this.dustSprite.setAnimation(0, false);
			GMIDlet.images[26] = null;
			System.gc();
			try
			{
				Thread.sleep(200L);
			}
			catch (Exception ex) {}
			System.gc();
			try
			{
				Thread.sleep(200L);
			}
			catch (Exception ex) {}
			String tileName = new StringBuffer().append("/t").append(Board.tilesetIndex).toString();
			String tilePath = new StringBuffer(tileName.startsWith("/") ? "/a" : "/a/").append(tileName).toString();
			DataInputStream tileStream;
			// The stage's tileset "/a/t<index>" is read into images[26], which was dropped above
			// before the collection passes.
			GMIDlet.readSingleImage(tileStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), tilePath)), 26);
			tileStream.close();
			System.gc();
			try
			{
				Thread.sleep(200L);
			}
			catch (Exception ex) {}
			System.gc();
			try
			{
				Thread.sleep(200L);
			}
			catch (Exception ex) {}
			Tiles.tileSheet = GMIDlet.images[26];
			Tiles.tilesPerRow = Tiles.tileSheet.getWidth() / 16;
			if (Board.effect == null)
				Board.effect = new Sprite(Sprite.prototypes[GameScreen.effectSpriteIndex]);
			Board.effect.prepare();
			this.refreshLoading();
			GameScreen.loadingSprite.selectFrame(0, 19);
			this.display.repaint();
			this.display.serviceRepaints();
		}
		catch (Exception ex) {}
		this.resetLevel();
		this.resume();
		this.display.repaint();
		// totalPausedTime restarts from the current time in milliseconds, and frameCount restarts
		// from 0 for tick's one-time setup.
		Board.totalPausedTime = System.currentTimeMillis();
		Board.frameCount = 0;
		this.initialized = false;
		// Script 4 runs for stages below levelLimit only while GameScreen.ready is false, which
		// this then sets.
		if (!GameScreen.ready && GameScreen.currentStage < GameScreen.levelLimit)
		{
			Board.runScript(4, null);
			GameScreen.ready = true;
		}
		Board.inputBlocked = true;
	}
	catch (Exception ex) {}
}

/**
 * Returns every piece to its stored start. With restoreTiles it also resets cell toggles: bit-10
 * cells with bit 3 end with bit 5 set, every other cell ends with bit 5 clear, cells equal to 2081
 * or 2083 are emptied, and lifts return to their loaded direction. Changed cells are invalidated and
 * the level is rebuilt.
 */
private final void resetPieces(final boolean restoreTiles)
{
	this.allSettled = true;
	for (int i = Board.characterCount - 1; i >= 0; --i)
	{
		this.resetPiece(Board.characters[i]);
		Board.characters[i].keys = 0;
	}
	for (int i = Board.crateCount - 1; i >= 0; --i)
	{
		this.resetPiece(Board.crates[i]);
		Board.crates[i].keys = 0;
	}
	for (int i = this.obstacleCount - 1; i >= 0; --i)
	{
		final Sprite sprite;
		(sprite = this.obstacles[i]).active = true;
		sprite.setVelocity(0, 0);
		sprite.posX = sprite.resetX;
		sprite.posY = sprite.resetY;
		sprite.onUpperLayer = false;
		sprite.yOffset = 0;
		sprite.update();
	}
	Board.cameraMode = 1;
	Board.selectedIndex = 0;
	Board.cursor.posX = Board.characters[0].posX - 8;
	Board.cursor.posY = Board.characters[0].posY - 14;
	this.editing = true;
	Board.inputState = 0;
	if (restoreTiles)
	{
		for (int i = Board.mapWidth * Board.mapHeight - 1; i >= 0; --i)
		{
			// Bit-10 cells with bit 3 get bit 5 set first, so the following rule, which clears bit
			// 5 everywhere else, leaves them set.
			if ((Board.tiles[i] & 0x400) >> 10 == 1 && (Board.tiles[i] & 8) >> 3 == 1 && (Board.tiles[i] & 0x20) >> 5 != 1)
				Board.tiles[i] ^= 0x20;
			// 2081 and 2083 are what triggerSwitch writes for a dropped bit-11 cell with direction
			// 0 or 1. They are removed here, and the source cell has its bit 5 cleared by the next
			// rule.
			if (Board.tiles[i] == 2081 || Board.tiles[i] == 2083)
				Board.tiles[i] = 0;
			if ((Board.tiles[i] & 0x20) >> 5 == 1 && ((Board.tiles[i] & 0x400) >> 10 != 1 || (Board.tiles[i] & 8) >> 3 != 1))
				Board.tiles[i] ^= 0x20;
			// Bit-14 cells: a kind-0 cell facing 1 is turned back to 0, and a kind-1 cell is
			// rewritten as 16395; other kind-0 directions are kept.
			if ((Board.tiles[i] & 0x4000) >> 14 == 1)
			{
				final int dir = (Board.tiles[i] & 6) >> 1;
				final int kind = (Board.tiles[i] & 8) >> 3;
				if (dir == 1 && kind == 0)
					Board.tiles[i] -= 2;
				if (kind == 1)
					Board.tiles[i] = 16395;
			}
			// Only cells with bit 9, 10, 12 or 14 are invalidated for redraw, and flushUndo runs
			// once after the sweep.
			if ((Board.tiles[i] & 0x200) >> 9 == 1 || (Board.tiles[i] & 0x1000) >> 12 == 1 || (Board.tiles[i] & 0x400) >> 10 == 1
					|| (Board.tiles[i] & 0x4000) >> 14 == 1)
			{
				final int row = i / Board.mapWidth;
				final int col = i - row * Board.mapWidth;
				Board.level.invalidateCell(col, row);
			}
		}
		Board.level.flushUndo();
	}
}

/**
 * Advances one frame and returns exitRequested, which signalStop sets. A message that waits for
 * keys ends the frame early with false after handling a scroll or close. Otherwise the order is:
 * hint and run toggles, the retry or finish countdown, cursor editing, run-mode selection, tile
 * effects and moves at cell boundaries, carrying of linked pieces, sprite updates, camera follow,
 * scroll, repaint, and a wait that pads the frame to 70 ms from its start.
 */
public final boolean tick()
{
	// bobOffset is 1 for beatCounter 6–11, half of each 12-tick beat.
	this.beatCounter++;
	if (this.beatCounter == 12)
		this.beatCounter = 0;
	Board.bobOffset = 0;
	if (this.beatCounter > 5)
		Board.bobOffset = 1;
	if (++this.animFrame >= 16)
		this.animFrame = 0;
	// One-time setup. load zeroes frameCount and the increment comes after this test, so this runs
	// on the third tick after load.
	if (!this.initialized && Board.frameCount > 1)
	{
		this.initialized = true;
		Board.inputBlocked = false;
		this.display.showMenu(null);
		this.display.serviceRepaints();
		if (Board.startScript >= 0)
			Board.runScript(Board.startScript, null);
		// Scripts step once here unless a message that waits for a key is already up.
		if (Board.messageLines == null || Board.messageSelfClosing)
		{
			for (int i = 0; i < Board.scripts.length; ++i)
				Board.stepScript(i);
		}
	}
	final long tickStart = System.currentTimeMillis();
	Board.frameCount++;
	if (!this.paused)
	{
		if (Board.messageLines != null)
		{
			if (!Board.messageSelfClosing)
			{
				boolean close = false;
				// Keys count only once revealOffset reaches twice the panel height: 120 for a
				// 60-pixel panel, which takes six paints. While the height is still -1 the test
				// always passes. Earlier presses stay in inputState. Up takes priority over down,
				// and down over close; down moves only if lines remain past the next 4.
				if (Board.inputState != 0 && Board.revealOffset >= Board.messagePanelHeight << 1)
				{
					if ((Board.inputState & 2) != 0)
					{
						if ((this.messageScroll -= 4) < 0)
							this.messageScroll = 0;
					}
					else if ((Board.inputState & 1) != 0)
					{
						if (this.messageScroll + 4 < Board.messageLines.length)
							this.messageScroll += 4;
					}
					else if ((Board.inputState & 4) != 0)
					{
						close = true;
					}
					Board.messagePanelHeight = -1;
					Board.inputState = 0;
				}
				// Closing ends the panel and adds the paused span to totalPausedTime.
				if (close)
				{
					Board.messageLines = null;
					this.messageScroll = 0;
					Board.messagePanelHeight = -1;
					if (Board.pauseStart > 0L)
					{
						Board.totalPausedTime += Board.frameClock - Board.pauseStart;
						Board.pauseStart = 0L;
					}
				}
				// Play waits while such a message is up: the frame ends after a flat 70 ms wait,
				// skipping everything below.
				this.display.repaint();
				this.display.serviceRepaints();
				synchronized (this)
				{
					try
					{
						wait(70L);
					}
					catch (Exception ex) {}
				}
				return false;
			}
			// A self-closing message does not hold up play. Buttons pressed
			// meanwhile are dropped.
			Board.inputState = 0;
		}
		this.requestHint();
		// Action bit 32 toggles the run, unless the level is finishing, an arrow is held, or a
		// retry is already running.
		if (!Board.inputBlocked && (Board.inputState & 0x20) != 0 && !Board.finishing && !this.carrying && !this.retrying)
			this.toggleRun();
		this.updateSequence();
		if (!Board.inputBlocked && this.editing)
		{
			this.snapCursor();
			this.moveCursor();
		}
		// Right and left cycle the followed piece through characters 0 to characterCount - 1 and
		// then crates from 16 up, wrapping around. With 2 characters and 3 crates, right goes 0,
		// 1, 16, 17, 18, 0, and left from 0 goes to 18.
		if (this.runMode)
		{
			if ((Board.inputState & 1) != 0)
			{
				Board.selectedIndex++;
				if (Board.selectedIndex > Board.characterCount - 1)
				{
					if (Board.crateCount > 0)
					{
						if (Board.selectedIndex < 16)
							Board.selectedIndex = 16;
						else if (Board.selectedIndex - 16 > Board.crateCount - 1)
							Board.selectedIndex = 0;
					}
					else
					{
						Board.selectedIndex = 0;
					}
				}
				Board.inputState = 0;
			}
			if ((Board.inputState & 2) != 0)
			{
				Board.selectedIndex--;
				if (Board.selectedIndex < 0)
				{
					if (Board.crateCount > 0)
						Board.selectedIndex = 16 + Board.crateCount - 1;
					else
						Board.selectedIndex = 0;
				}
				if (Board.selectedIndex < 16 && Board.selectedIndex > Board.characterCount - 1)
					Board.selectedIndex = Board.characterCount - 1;
				Board.inputState = 0;
			}
		}
		// cooldown runs down only while no arrow is held.
		if (this.cooldown > 0 && !this.carrying)
			this.cooldown--;
		if (this.cooldown == 0)
			this.recentlyDropped = false;
		// tickCounter cycles 0 to moveInterval - 1. At moveStep 4 decisions land on every 4th
		// tick, when pieces have moved exactly 16 pixels.
		if (this.runMode && !Board.finishing)
		{
			this.tickCounter++;
			if (this.tickCounter >= this.moveInterval)
				this.tickCounter = 0;
			if (Board.needsRescale)
				this.rescaleVelocities();
			if (this.runMode)
			{
				for (int i = Board.characterCount - 1; i >= 0; --i)
					this.applyTile(Board.characters[i], i);
				for (int i = Board.crateCount - 1; i >= 0; --i)
					this.applyTile(Board.crates[i], i);
			}
			// Obstacles are stopped and their pushers restarted before the move checks below, on
			// the same boundary tick.
			if (this.tickCounter == 0)
				this.updateObstacles();
			// Starts true; any character or crate still moving after its check clears it.
			this.allSettled = true;
			for (int i = Board.characterCount - 1; i >= 0; --i)
			{
				final MovingSprite character = Board.characters[i];
				boolean canMove = false;
				if (this.tickCounter == 0 && !Board.finishing)
				{
					// Links last one cell boundary; tryMove or pushAlong sets them again if the
					// push goes on.
					character.linkedIndex = -1;
					character.linkDx = 0;
					character.linkDy = 0;
					canMove = this.tryMove(character, i, true);
				}
				// slope moves yOffset one pixel per tick: a positive slope raises it to at most 4,
				// and a negative slope lowers it to 0.
				if (character.slope > 0 && character.yOffset < 4)
					character.yOffset++;
				else if (character.slope < 0 && character.yOffset > 0)
					character.yOffset--;
				// A piece starts only if the move was allowed, it is at rest, and no other piece
				// blocks it.
				if (canMove && !Board.finishing && character.velocityX == 0 && character.velocityY == 0 && character.blockedBy == null)
					this.startMoving(character);
				if (character.velocityX != 0 || character.velocityY != 0)
					this.allSettled = false;
				if (character.animationIndex == 11 && character.onUpperLayer)
					character.yOffset = 5;
			}
			for (int i = Board.crateCount - 1; i >= 0; --i)
			{
				final MovingSprite crate = Board.crates[i];
				boolean canMove = false;
				if (this.tickCounter == 0 && !Board.finishing)
				{
					crate.linkedIndex = -1;
					crate.linkDx = 0;
					crate.linkDy = 0;
					canMove = this.tryMove(crate, i, false);
				}
				if (crate.slope > 0 && crate.yOffset < 4)
					crate.yOffset++;
				else if (crate.slope < 0 && crate.yOffset > 0)
					crate.yOffset--;
				// Crates must also be on the grid: posX - 8 and posY - 14 (or destX and destY when
				// set) must be multiples of 16. posX 40 passes; posX 44 does not.
				if (canMove && !Board.finishing && crate.velocityX == 0 && crate.velocityY == 0 && crate.blockedBy == null)
				{
					int cellX;
					int cellY;
					if (crate.destX >= 0 && crate.destY >= 0)
					{
						cellX = crate.destX - 8;
						cellY = crate.destY - 14;
					}
					else
					{
						cellX = crate.posX - 8;
						cellY = crate.posY - 14;
					}
					if (cellX % 16 == 0 && cellY % 16 == 0)
						this.startMoving(crate);
				}
				if (crate.velocityX != 0 || crate.velocityY != 0)
					this.allSettled = false;
			}
		}
		// carry linked sprites along with the one that moved
		for (int i = Board.characterCount - 1; i >= 0; --i)
		{
			final Sprite sprite;
			// A pushing piece moves its linked piece by linkDx/Y (direction × moveStep) on
			// each tick that the linked piece is at rest.
			if ((sprite = Board.characters[i]).linkedIndex >= 16 && Board.crates[sprite.linkedIndex - 16].velocityX == 0 && Board.crates[sprite.linkedIndex - 16].velocityY == 0)
			{
				Board.crates[sprite.linkedIndex - 16].posX += sprite.linkDx;
				Board.crates[sprite.linkedIndex - 16].posY += sprite.linkDy;
			}
		}
		// Crates move the piece they link to in the same way; a linkedIndex under 16 is a
		// character.
		for (int i = Board.crateCount - 1; i >= 0; --i)
		{
			final Sprite sprite;
			if ((sprite = Board.crates[i]).linkedIndex >= 0)
			{
				if (sprite.linkedIndex < 16)
				{
					if (Board.characters[sprite.linkedIndex].velocityX == 0 && Board.characters[sprite.linkedIndex].velocityY == 0)
					{
						Board.characters[sprite.linkedIndex].posX += sprite.linkDx;
						Board.characters[sprite.linkedIndex].posY += sprite.linkDy;
					}
				}
				else if (sprite.linkedIndex >= 16 && Board.crates[sprite.linkedIndex - 16].velocityX == 0 && Board.crates[sprite.linkedIndex - 16].velocityY == 0)
				{
					Board.crates[sprite.linkedIndex - 16].posX += sprite.linkDx;
					Board.crates[sprite.linkedIndex - 16].posY += sprite.linkDy;
				}
			}
		}
		// With nothing moving, -1 lets the next run tick count to 0 and decide at once.
		if (this.allSettled)
			this.tickCounter = -1;
		for (int i = Board.crateCount - 1; i >= 0; --i)
			Board.crates[i].update();
		for (int i = Board.characterCount - 1; i >= 0; --i)
			Board.characters[i].update();
		for (int i = this.obstacleCount - 1; i >= 0; --i)
			this.obstacles[i].update();
		Board.effect.update();
		// Camera follow runs only on an axis where the map exceeds the screen: mode 0 chases the
		// selected piece, mode 1 the cursor, and mode 2 keeps the script's target. The camera
		// steps cameraSpeed pixels and snaps when closer; speed 8 over 20 pixels goes 8, 8, then
		// 4. The result is clamped to the minimum and maximum centre.
		if (Board.level.pixelWidth > Board.screenWidth)
		{
			if (Board.cameraMode == 0)
			{
				if (Board.selectedIndex < 16)
					Board.targetX = Board.characters[Board.selectedIndex].posX;
				else
					Board.targetX = Board.crates[Board.selectedIndex - 16].posX;
			}
			else if (Board.cameraMode == 1)
			{
				Board.targetX = Board.cursor.posX;
			}
			int distance;
			if ((distance = Board.targetX - Board.cameraX) != 0)
			{
				if (Math.abs(distance) < Board.cameraSpeed)
					Board.cameraX = Board.targetX;
				else if (distance > 0)
					Board.cameraX += Board.cameraSpeed;
				else
					Board.cameraX -= Board.cameraSpeed;
				if (Board.cameraX < this.minCameraX)
					Board.cameraX = this.minCameraX;
				else if (Board.cameraX > this.maxCameraX)
					Board.cameraX = this.maxCameraX;
			}
		}
		if (Board.level.pixelHeight > Board.screenHeight)
		{
			if (Board.cameraMode == 0)
			{
				if (Board.selectedIndex < 16)
					Board.targetY = Board.characters[Board.selectedIndex].posY;
				else
					Board.targetY = Board.crates[Board.selectedIndex - 16].posY;
			}
			else if (Board.cameraMode == 1)
			{
				Board.targetY = Board.cursor.posY;
			}
			int distance;
			if ((distance = Board.targetY - Board.cameraY) != 0)
			{
				if (Math.abs(distance) < Board.cameraSpeed)
					Board.cameraY = Board.targetY;
				else if (distance > 0)
					Board.cameraY += Board.cameraSpeed;
				else
					Board.cameraY -= Board.cameraSpeed;
				if (Board.cameraY < this.minCameraY)
					Board.cameraY = this.minCameraY;
				else if (Board.cameraY > this.maxCameraY)
					Board.cameraY = this.maxCameraY;
			}
		}
	}
	// The level view is scrolled to the top-left corner of the camera window.
	Board.level.scrollTo(Board.cameraX - (Board.screenWidth >> 1), Board.cameraY - (Board.screenHeight >> 1));
	this.display.repaint();
	this.display.serviceRepaints();
	// All pieces stopped without reaching a goal, so the 78-tick retry sequence starts in
	// updateSequence.
	if (this.allSettled && !this.retrying && this.runMode && !Board.finishing)
	{
		this.runMode = false;
		this.retrying = true;
		this.sequenceTimer = 78;
	}
	long remaining;
	// Pads the frame to 70 ms from tickStart: 25 ms of work leaves a 45 ms wait, and an overrun
	// just yields.
	if ((remaining = tickStart + 70L - System.currentTimeMillis()) > 0L)
	{
		synchronized (this)
		{
			try
			{
				wait(remaining);
			}
			catch (Exception ex) {}
		}
	}
	else
	{
		Thread.yield();
	}
	// Gaps of a second or more between frame starts are not counted.
	if (this.timingEnabled && !this.paused)
	{
		long delta;
		if ((delta = tickStart - this.lastFrameTime) < 1000L)
			this.elapsedTime += delta;
		this.lastFrameTime = tickStart;
	}
	return Board.exitRequested;
}

/**
 * Chooses index 0 or 1 into a pair of texts from an id and an outcome. On a win, firstCharacterId
 * gives 1 and secondCharacterId gives 0; otherwise either of them picks 0 or 1 at random. Any
 * other id gives 1 on a win and 0 otherwise.
 */
private final int pickMessage(final int id, final boolean won)
{
	if (id == GameScreen.firstCharacterId)
	{
		if (won)
			return 1;
		return Math.abs(GameScreen.random.nextInt()) % 2;
	}
	if (id == GameScreen.secondCharacterId)
	{
		if (won)
			return 0;
		return Math.abs(GameScreen.random.nextInt()) % 2;
	}
	if (won)
		return 1;
	return 0;
}

/**
 * Paints characters, crates and targets back to front. Each pass picks the undrawn sprite with the
 * smallest posY, scanning characters, then crates, then targets, each from the highest index, so a
 * tie keeps the first one found. Picks are coded 0–15 for characters, 16–31 for crates and 32–47
 * for targets. A crate that becomes the current pick in the first test gets destX and destY set to
 * -1, so tick's grid test falls back to posX and posY. After painting, a sprite not on the upper
 * layer has the row below redrawn so lower scenery overlaps it.
 */
private final void drawSprites(final int viewLeft, final int viewTop)
{
	final int total = Board.characterCount + Board.crateCount + this.targetCount;
	int drawn = 0;
	for (int i = 0; i < Board.characterCount; ++i)
		Board.characters[i].drawn = false;
	for (int i = 0; i < Board.crateCount; ++i)
		Board.crates[i].drawn = false;
	for (int i = 0; i < this.targetCount; ++i)
		this.targets[i].drawn = false;
	// draw back to front, ordered by vertical position
	for (; drawn < total; ++drawn)
	{
		int pick = -1;
		int limit = this.worldHeight;
		for (int i = Board.characterCount - 1; i >= 0; --i)
		{
			if (!Board.characters[i].drawn)
			{
				if (Board.characters[i].posY < limit && pick < 48)
				{
					pick = i;
					limit = Board.characters[i].posY;
				}
				if (pick >= 48 && (Board.characters[i].posY < limit - 16 || Board.characters[i].posY >= limit || !Board.characters[i].onUpperLayer) && !Board.characters[i].onUpperLayer)
				{
					pick = i;
					limit = Board.characters[i].posY;
				}
			}
		}
		for (int i = Board.crateCount - 1; i >= 0; --i)
		{
			if (!Board.crates[i].drawn)
			{
				if (Board.crates[i].posY < limit && pick < 48)
				{
					pick = i + 16;
					limit = Board.crates[i].posY;
					Board.crates[i].destX = -1;
					Board.crates[i].destY = -1;
				}
				if (pick >= 48 && (Board.crates[i].posY < limit - 16 || Board.crates[i].posY >= limit || !Board.crates[i].onUpperLayer) && !Board.crates[i].onUpperLayer)
				{
					pick = i + 16;
					limit = Board.crates[i].posY;
				}
			}
		}
		for (int i = this.targetCount - 1; i >= 0; --i)
		{
			if (!this.targets[i].drawn && this.targets[i].posY < limit)
			{
				pick = i + 32;
				limit = this.targets[i].posY;
			}
		}
		Sprite sprite = new Sprite();
		if (pick < 16)
			sprite = Board.characters[pick];
		if (pick >= 16 && pick < 32)
			sprite = Board.crates[pick - 16];
		if (pick >= 32 && pick < 48)
			sprite = this.targets[pick - 32];
		if (pick >= 48)
			sprite = this.obstacles[pick - 48];
		if (sprite.active)
			sprite.paint(-viewLeft, -viewTop);
		if (!sprite.onUpperLayer)
		{
			this.drawCell(sprite.posX - 8, sprite.posY - 14 + 16, true);
			// A sprite between columns, or in animation 11, spans two cells, so the cell
			// below-right is redrawn too: posX 44 gives x 36, covering cells 2 and 3. Animation 11
			// facing 3 adds one more cell to the left; facing 1, two cells to the right.
			if ((sprite.posX - 8) % 16 != 0 || sprite.animationIndex == 11)
				this.drawCell(sprite.posX - 8 + 16, sprite.posY - 14 + 16, true);
			if (sprite.animationIndex == 11 && sprite.forcedDirection == 3)
				this.drawCell(sprite.posX - 8 - 16, sprite.posY - 14 + 16, true);
			if (sprite.animationIndex == 11 && sprite.forcedDirection == 1)
				this.drawCell(sprite.posX - 8 + 32, sprite.posY - 14 + 16, true);
		}
		sprite.drawn = true;
	}
}

/**
 * Decides whether mover may proceed past one other piece; false means one or both were stopped.
 * Pieces on different layers never collide. If other is moving into mover's next cell, mover
 * stops, and so does other when the two face each other. If both are at rest with other in the
 * next cell, they stop each other. If both head into the same cell, they stop each other.
 * Otherwise, other at rest just ahead, or both about to land on the same position, goes to
 * pushAlong. Anything else returns true.
 */
private boolean checkCollision(final MovingSprite mover, final int index, final boolean isCharacter, final MovingSprite other, final int otherIndex)
{
	if (mover.onUpperLayer != other.onUpperLayer)
		return true;
	final int x = mover.posX - 8;
	final int y = mover.posY - 14;
	final int otherX = other.posX - 8;
	final int otherY = other.posY - 14;
	int stepX = 0, stepY = 0, dirX = 0, dirY = 0;
	int otherStepX = 0, otherStepY = 0, otherDirX = 0, otherDirY = 0;
	switch (mover.forcedDirection)
	{
		case 0:
			stepY = -16;
			dirY = -1;
			break;
		case 1:
			stepX = 16;
			dirX = 1;
			break;
		case 2:
			stepY = 16;
			dirY = 1;
			break;
		case 3:
			stepX = -16;
			dirX = -1;
			break;
		default:
			break;
	}
	switch (other.forcedDirection)
	{
		case 0:
			otherStepY = -16;
			otherDirY = -1;
			break;
		case 1:
			otherStepX = 16;
			otherDirX = 1;
			break;
		case 2:
			otherStepY = 16;
			otherDirY = 1;
			break;
		case 3:
			otherStepX = -16;
			otherDirX = -1;
			break;
		default:
			break;
	}
	final int cellX = x >> 4;
	final int cellY = y >> 4;
	final int otherCellX = otherX >> 4;
	final int otherCellY = otherY >> 4;
	if (x + stepX == otherX && y + stepY == otherY && (other.velocityX != 0 || other.velocityY != 0))
	{
		mover.blockedBy = other;
		mover.setVelocity(0, 0);
		mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
		if (mover.forcedDirection == 0 && other.forcedDirection == 2 || mover.forcedDirection == 1 && other.forcedDirection == 3 || mover.forcedDirection == 3 && other.forcedDirection == 1
				|| mover.forcedDirection == 2 && other.forcedDirection == 0)
		{
			other.blockedBy = mover;
			other.setVelocity(0, 0);
			other.setAnimation(MovingSprite.animationFor(other.forcedDirection), false);
		}
		return false;
	}
	if (x + stepX == otherX && y + stepY == otherY && mover.velocityX == 0 && mover.velocityY == 0 && other.velocityX == 0 && other.velocityY == 0)
	{
		mover.blockedBy = other;
		other.blockedBy = mover;
		mover.setVelocity(0, 0);
		other.setVelocity(0, 0);
		mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
		other.setAnimation(MovingSprite.animationFor(other.forcedDirection), false);
		return false;
	}
	if (cellX + dirX == otherCellX + otherDirX && cellY + dirY == otherCellY + otherDirY)
	{
		if ((dirX != 0 || dirY != 0) && (otherDirX != 0 || otherDirY != 0))
		{
			mover.blockedBy = other;
			other.blockedBy = mover;
			mover.setVelocity(0, 0);
			other.setVelocity(0, 0);
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			other.setAnimation(MovingSprite.animationFor(other.forcedDirection), false);
			return false;
		}
	}
	else
	{
		if (x + stepX == otherX && y + stepY == otherY && other.velocityX == 0 && other.velocityY == 0)
			return this.pushAlong(x, stepX, y, stepY, isCharacter, otherIndex, mover, dirX, dirY, other);
		if (x + stepX == otherX + otherStepX && y + stepY == otherY + otherStepY)
			return this.pushAlong(x, stepX, y, stepY, isCharacter, otherIndex, mover, dirX, dirY, other);
	}
	return true;
}

/**
 * Mover pushes other one cell on, judged by the cell two ahead of mover. On success other is
 * linked to mover (linkedIndex, linkDx/Y) and true is returned; tick then carries other
 * along. Goal cells, closed gates, an unpassable lift, and obstacles or crates beyond stop the
 * push.
 */
private boolean pushAlong(final int x, final int stepX, final int y, final int stepY, final boolean isCharacter, final int otherIndex, final MovingSprite mover, final int dirX, final int dirY,
		final MovingSprite other)
{
	final int aheadX = x + stepX + stepX;
	final int aheadY = y + stepY + stepY;
	final int aheadCellX = aheadX >> 4;
	final int aheadCellY = aheadY >> 4;
	final int touch = Board.level.touchTile(aheadX, aheadY);
	// A blocked other facing the same way stops the whole chain.
	if (other.blockedBy != null && mover.forcedDirection == other.forcedDirection)
	{
		mover.blockedBy = other;
		mover.setVelocity(0, 0);
		other.setVelocity(0, 0);
		mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
		other.setAnimation(MovingSprite.animationFor(other.forcedDirection), false);
		return false;
	}
	// A normal push needs ground (touch 0) two cells ahead, and a mover on the upper layer cannot
	// push onto it.
	if (touch == 0)
	{
		mover.linkedIndex = (byte) otherIndex;
		if (mover.onUpperLayer && touch == 0)
		{
			mover.setVelocity(0, 0);
			mover.linkDx = 0;
			mover.linkDy = 0;
			mover.linkedIndex = -1;
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			return false;
		}
		mover.linkDx = (byte) (dirX * Board.moveStep);
		mover.linkDy = (byte) (dirY * Board.moveStep);
		final int idx = aheadCellY * Board.mapWidth + aheadCellX;
		// A crate pushing a character onto a goal finishes the level when the crate's layer
		// matches targets[0]'s; otherwise the crate stops. A crate pushing a crate onto a goal
		// stops.
		if ((Board.tiles[idx] & 0x8000) >> 15 == 1 && !isCharacter && otherIndex < Board.characterCount)
		{
			if (this.targets[0].onUpperLayer && mover.onUpperLayer || !this.targets[0].onUpperLayer && !mover.onUpperLayer)
			{
				this.finishLevel();
			}
			else
			{
				mover.setVelocity(0, 0);
				mover.linkDx = 0;
				mover.linkDy = 0;
				mover.linkedIndex = -1;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			}
			return false;
		}
		if ((Board.tiles[idx] & 0x8000) >> 15 == 1 && !isCharacter && otherIndex >= Board.characterCount)
		{
			mover.setVelocity(0, 0);
			mover.linkDx = 0;
			mover.linkDy = 0;
			mover.linkedIndex = -1;
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			return false;
		}
		// An unused bit-14 cell drops the link without returning, so the checks below still run,
		// and the method ends with false.
		if ((Board.tiles[idx] & 0x4000) >> 14 == 1 && (Board.tiles[idx] & 0x20) >> 5 == 0)
		{
			mover.setVelocity(0, 0);
			mover.linkDx = 0;
			mover.linkDy = 0;
			mover.linkedIndex = -1;
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
		}
		// A closed bit-9 cell opens when other carries a key, spending the key and setting bit 5.
		// A closed bit-10 cell, or a bit-9 cell without keys, stops the push.
		if (((Board.tiles[idx] & 0x200) >> 9 == 1 || (Board.tiles[idx] & 0x400) >> 10 == 1) && (Board.tiles[idx] & 0x20) >> 5 != 1)
		{
			if (other.keys <= 0 || (Board.tiles[idx] & 0x200) >> 9 != 1)
			{
				mover.setVelocity(0, 0);
				mover.linkDx = 0;
				mover.linkDy = 0;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			other.keys--;
			Board.tiles[idx] ^= 0x20;
			Board.level.invalidateCell(Board.level.lastTileX, Board.level.lastTileY);
		}
		// Another obstacle or crate one cell beyond other stops the push.
		for (int i = this.obstacleCount - 1; i >= 0; --i)
		{
			final Sprite obstacle;
			if ((obstacle = this.obstacles[i]).posX == other.posX + stepX && obstacle.posY == other.posY + stepY)
			{
				mover.setVelocity(0, 0);
				mover.linkDx = 0;
				mover.linkDy = 0;
				mover.pusherIndex = -1;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
		}
		for (int i = Board.crateCount - 1; i >= 0; --i)
		{
			final Sprite crate;
			if ((crate = Board.crates[i]).posX == other.posX + stepX && crate.posY == other.posY + stepY)
			{
				mover.setVelocity(0, 0);
				mover.linkDx = 0;
				mover.linkDy = 0;
				mover.pusherIndex = -1;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
		}
	}
	// On raised ground two cells ahead, two upper-layer pieces link as well.
	if (mover.onUpperLayer && other.onUpperLayer && touch == 32)
	{
		mover.linkedIndex = (byte) otherIndex;
		mover.linkDx = (byte) (dirX * Board.moveStep);
		mover.linkDy = (byte) (dirY * Board.moveStep);
	}
	if (mover.linkedIndex >= 0)
		return true;
	mover.velocityX = 0;
	mover.velocityY = 0;
	mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
	return false;
}

/**
 * Checks whether mover may step one cell in forcedDirection (0 up, 1 right, 2 down, 3 left) and
 * applies what entering that cell does; true allows the step. Most refusals zero the velocity and
 * reset the standing animation. The checks run in order: map edge, finishing, solid touch, closed
 * bit-10 and bit-9 barriers (a key opens the latter and allows the step at once), goals, bit-14
 * cells facing 1 or 3, slope touches that switch layer, raised cells from below, other pieces via
 * checkCollision, obstacle pushing, and leaving the upper layer onto flat ground.
 */
private boolean tryMove(final MovingSprite mover, final int index, final boolean isCharacter)
{
	final int x = mover.posX - 8;
	final int y = mover.posY - 14;
	int stepX = 0, stepY = 0, dirX = 0, dirY = 0;
	switch (mover.forcedDirection)
	{
		case 0:
			stepY = -16;
			dirY = -1;
			break;
		case 1:
			stepX = 16;
			dirX = 1;
			break;
		case 2:
			stepY = 16;
			dirY = 1;
			break;
		case 3:
			stepX = -16;
			dirX = -1;
			break;
		default:
			break;
	}
	final int cellX = x >> 4;
	final int cellY;
	final int nextY = (cellY = y >> 4) + dirY;
	final int nextX = cellX + dirX;
	short next = 0;
	boolean inside = false;
	if (nextX >= 0 && nextX <= Board.mapWidth - 1 && nextY >= 0 && nextY <= Board.mapHeight - 1)
	{
		next = Board.tiles[nextY * Board.mapWidth + nextX];
		inside = true;
	}
	if (cellX + dirX >= 0 && cellX + dirX < Board.mapWidth && cellY + dirY >= 0 && cellY + dirY < Board.mapHeight)
	{
		final int touch = Board.level.touchTile(x + stepX, y + stepY);
		if (Board.finishing)
			return false;
		// An odd touch value is solid.
		if ((touch & 1) != 0)
		{
			mover.velocityX = 0;
			mover.velocityY = 0;
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			mover.blockedBy = null;
			return false;
		}
		// Cell-state checks apply only to occupied cells, and the barriers stop only movers on the
		// lower layer.
		if ((next & 1) == 1 && inside)
		{
			if ((next & 0x400) >> 10 == 1 && (next & 0x20) >> 5 == 0 && !mover.onUpperLayer)
			{
				mover.setVelocity(0, 0);
				mover.blockedBy = null;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			// Spending a key plays sound 9, opens the cell (bit 5) and allows the step at once,
			// skipping the slope, collision and obstacle checks below.
			if ((next & 0x200) >> 9 == 1 && (next & 0x20) >> 5 == 0 && !mover.onUpperLayer)
			{
				if (mover.keys > 0)
				{
					GMIDlet.playSound(9);
					mover.keys--;
					Board.tiles[nextY * Board.mapWidth + nextX] ^= 0x20;
					Board.level.invalidateCell(Board.level.lastTileX, Board.level.lastTileY);
					return true;
				}
				mover.velocityX = 0;
				mover.velocityY = 0;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			// A character reaching a goal finishes the level if it is on targets[0]'s layer, or
			// stops if it is on the other layer; either way the step is refused.
			if ((next & 0x8000) >> 15 == 1 && isCharacter)
			{
				if (this.targets[0].onUpperLayer && mover.onUpperLayer || !this.targets[0].onUpperLayer && !mover.onUpperLayer)
				{
					this.finishLevel();
				}
				else
				{
					mover.setVelocity(0, 0);
					mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				}
				return false;
			}
			if ((next & 0x8000) >> 15 == 1 && !isCharacter)
			{
				mover.setVelocity(0, 0);
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			// Bit-14 cells block while unused and facing 1 or 3; facings 0 and 2 let pieces in.
			if ((next & 0x4000) >> 14 == 1 && (next & 6) >> 1 == 1 && (next & 0x20) >> 5 == 0)
			{
				mover.setVelocity(0, 0);
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			if ((next & 0x4000) >> 14 == 1 && (next & 6) >> 1 == 3 && (next & 0x20) >> 5 == 0)
			{
				mover.setVelocity(0, 0);
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
		}
		boolean climbRight = false;
		boolean dropLeft = false;
		boolean climbLeft = false;
		boolean dropRight = false;
		// Touch 8 and 16 admit only vertical steps and set the layer from the direction, while
		// -128 and 64 admit only horizontal ones. The climb and drop flags record which horizontal
		// case applied, for the obstacle push animations.
		if (touch == 8)
		{
			if (stepX != 0)
			{
				mover.velocityX = 0;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			if (stepY > 0)
				mover.onUpperLayer = false;
			else if (stepY < 0)
				mover.onUpperLayer = true;
		}
		if (touch == 16)
		{
			if (stepX != 0)
			{
				mover.velocityX = 0;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			if (stepY > 0)
				mover.onUpperLayer = true;
			else if (stepY < 0)
				mover.onUpperLayer = false;
		}
		if (touch == -128)
		{
			if (stepY != 0)
			{
				mover.velocityY = 0;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			if (stepX > 0)
			{
				mover.onUpperLayer = true;
				climbRight = true;
			}
			else if (stepX < 0)
			{
				mover.onUpperLayer = false;
				dropLeft = true;
			}
		}
		if (touch == 64)
		{
			if (stepY != 0)
			{
				mover.velocityY = 0;
				mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
				return false;
			}
			if (stepX > 0)
			{
				mover.onUpperLayer = false;
				dropRight = true;
			}
			else if (stepX < 0)
			{
				mover.onUpperLayer = true;
				climbLeft = true;
			}
		}
		// Touch bit 5 (raised cells) blocks movers on the lower layer.
		if ((touch & 0x20) != 0 && !mover.onUpperLayer)
		{
			mover.velocityX = 0;
			mover.velocityY = 0;
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			return false;
		}
		// Characters are checked against crates only; crates are checked against characters and
		// every other crate.
		mover.blockedBy = null;
		if (isCharacter)
		{
			for (int i = 0; i < Board.crateCount; ++i)
			{
				if (!this.checkCollision(mover, index, isCharacter, Board.crates[i], i + 16))
					return false;
			}
		}
		else
		{
			for (int i = 0; i < Board.characterCount; ++i)
			{
				if (!this.checkCollision(mover, index, isCharacter, Board.characters[i], i))
					return false;
			}
			for (int i = 0; i < Board.crateCount; ++i)
			{
				if (i != index && !this.checkCollision(mover, index, isCharacter, Board.crates[i], i + 16))
					return false;
			}
		}
		for (int i = this.obstacleCount - 1; i >= 0; --i)
		{
			final Sprite obstacle;
			// An obstacle that has not dropped into a bit-14 cell (yOffset -5) is reactivated and
			// set back to yOffset 0, or to 5 on the upper layer.
			if ((obstacle = this.obstacles[i]).yOffset > -5)
			{
				obstacle.active = true;
				obstacle.yOffset = 0;
			}
			if (obstacle.onUpperLayer)
				obstacle.yOffset = 5;
			final int obstacleX = obstacle.posX - 8;
			final int obstacleY = obstacle.posY - 14;
			if (x + stepX == obstacleX && y + stepY == obstacleY && obstacle.active)
			{
				final int destX = obstacleX + stepX;
				final int destY = obstacleY + stepY;
				// An upper-layer mover passes over a lower obstacle.
				if (!obstacle.onUpperLayer && mover.onUpperLayer)
					return true;
				// The cell beyond the obstacle must not be a goal or a closed barrier.
				final short beyond = Board.tiles[(cellY + (dirY << 1)) * Board.mapWidth + (cellX + (dirX << 1))];
				boolean free = true;
				if ((beyond & 0x8000) >> 15 == 1)
					free = false;
				if ((beyond & 0x200) >> 9 == 1 && (beyond & 0x20) >> 5 == 0)
					free = false;
				if ((beyond & 0x400) >> 10 == 1 && (beyond & 0x20) >> 5 == 0)
					free = false;
				final int destTouch;
				// On ground beyond, another obstacle there blocks, unless this one is upper and
				// that one lower, and for characters a crate there blocks too. Otherwise the climb
				// flags give animation 17, the drop flags 19, and a plain push uses push().
				// pusherIndex records the pusher, with crates offset by 16, so updateObstacles
				// restarts it at the next boundary.
				if ((destTouch = Board.level.touchTile(destX, destY)) == 0 && free)
				{
					for (int j = this.obstacleCount - 1; j >= 0; --j)
					{
						if (this.obstacles[j].posX - 8 == destX && this.obstacles[j].posY - 14 == destY && (this.obstacles[j].active || this.obstacles[j].linkedIndex > -1)
								&& (!this.obstacles[i].onUpperLayer || this.obstacles[j].onUpperLayer))
						{
							mover.velocityX = 0;
							mover.velocityY = 0;
							mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
							return false;
						}
					}
					if (isCharacter)
					{
						for (int j = Board.crateCount - 1; j >= 0; --j)
						{
							if (Board.crates[j].posX - 8 == destX && Board.crates[j].posY - 14 == destY)
							{
								mover.velocityX = 0;
								mover.velocityY = 0;
								mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
								return false;
							}
						}
					}
					if (climbRight)
					{
						mover.setAnimation(17, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else if (dropLeft)
					{
						mover.setAnimation(19, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else if (climbLeft)
					{
						mover.setAnimation(17, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else if (dropRight)
					{
						mover.setAnimation(19, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else
					{
						this.push(mover, obstacle);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					return true;
				}
				// An upper-layer obstacle moves onto raised ground (touch 32) with the same
				// animations.
				if (destTouch == 32 && obstacle.onUpperLayer && free)
				{
					if (climbRight)
					{
						mover.setAnimation(17, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else if (dropLeft)
					{
						mover.setAnimation(19, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else if (climbLeft)
					{
						mover.setAnimation(17, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else if (dropRight)
					{
						mover.setAnimation(19, false);
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					else
					{
						this.push(mover, obstacle);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
					}
					return true;
				}
				// Slope cells beyond move the obstacle between layers by the sign of the mover's
				// velocity: on -128, leftward lowers it and rightward raises it; on 64 the
				// reverse. Touch 16 and 8 do the same vertically and then call push(). If no case
				// matches, the scan goes on to the next obstacle.
				if (destTouch == -128)
				{
					if (mover.velocityX < 0 && obstacle.onUpperLayer)
					{
						mover.setAnimation(19, false);
						obstacle.onUpperLayer = false;
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						return true;
					}
					if (mover.velocityX > 0 && !obstacle.onUpperLayer)
					{
						mover.setAnimation(16, false);
						obstacle.onUpperLayer = true;
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						return true;
					}
				}
				else if (destTouch == 64)
				{
					if (mover.velocityX > 0 && obstacle.onUpperLayer)
					{
						mover.setAnimation(18, false);
						obstacle.onUpperLayer = false;
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						return true;
					}
					if (mover.velocityX < 0 && !obstacle.onUpperLayer)
					{
						mover.setAnimation(16, false);
						obstacle.onUpperLayer = true;
						obstacle.active = false;
						obstacle.setVelocity(mover.velocityX, mover.velocityY);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						return true;
					}
				}
				else if (destTouch == 16)
				{
					if (mover.velocityY < 0 && obstacle.onUpperLayer)
					{
						obstacle.onUpperLayer = false;
						this.push(mover, obstacle);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						return true;
					}
					if (mover.velocityY > 0 && !obstacle.onUpperLayer)
					{
						obstacle.onUpperLayer = true;
						this.push(mover, obstacle);
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						return true;
					}
				}
				else
				{
					// Any other touch value beyond refuses the step.
					if (destTouch != 8)
					{
						mover.velocityX = 0;
						mover.velocityY = 0;
						mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
						return false;
					}
					if (mover.velocityY > 0 && obstacle.onUpperLayer)
					{
						obstacle.onUpperLayer = false;
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						this.push(mover, obstacle);
						return true;
					}
					if (mover.velocityY < 0 && !obstacle.onUpperLayer)
					{
						obstacle.onUpperLayer = true;
						obstacle.pusherIndex = (byte) index;
						if (!isCharacter)
							obstacle.pusherIndex += 16;
						this.push(mover, obstacle);
						return true;
					}
				}
			}
		}
		// A mover on the upper layer cannot step onto flat ground.
		if (touch == 0 && mover.onUpperLayer)
		{
			mover.velocityX = 0;
			mover.velocityY = 0;
			mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
			return false;
		}
		return true;
	}
	// Steps off the map are refused.
	mover.velocityX = 0;
	mover.velocityY = 0;
	mover.setAnimation(MovingSprite.animationFor(mover.forcedDirection), false);
	return false;
}

/**
 * Releases every sprite and drops the static references to pieces, level and blocks. characters,
 * image 26 and the tile sheet are dropped only after signalStop. instance becomes null, so
 * suspendAll and resumeAll do nothing afterwards.
 */
public final void close()
{
	for (int i = 0; i < Board.characters.length; ++i)
		Board.characters[i].release();
	for (int i = 0; i < this.targets.length; ++i)
		this.targets[i].release();
	for (int i = 0; i < Board.crateCount; ++i)
		Board.crates[i].release();
	for (int i = 0; i < Board.blocks.length; ++i)
		Board.blocks[i].release();
	for (int i = 0; i < Board.itemCount; ++i)
		Board.items[i].release();
	this.markSprite.release();
	this.dustSprite.release();
	Board.effect.release();
	if (Board.stopRequested)
	{
		Board.characters = null;
		GMIDlet.images[26] = null;
		Tiles.tileSheet = null;
	}
	Board.crates = null;
	Board.level = null;
	Board.blocks = null;
	Board.items = null;
	Board.instance = null;
	Thread.yield();
	Board.instance = null;
}

/**
 * Clears the piece's link, turns it to startDirection and starts it walking; cameraMode 0 makes
 * the camera follow selectedIndex.
 */
private void launch(final MovingSprite sprite)
{
	sprite.linkedIndex = -1;
	sprite.linkDx = 0;
	sprite.linkDy = 0;
	Board.cameraMode = 0;
	sprite.forcedDirection = sprite.startDirection;
	this.startMoving(sprite);
	Board.inputState = 0;
}

/**
 * Returns a piece to resetX and resetY, facing startDirection, on the layer saved in dirty, with
 * slope, lift and pusher cleared. A piece that was still moving clears allSettled. keys are left
 * to the caller.
 */
private final void resetPiece(final MovingSprite sprite)
{
	sprite.forcedDirection = sprite.startDirection;
	sprite.setAnimation(MovingSprite.animationFor(sprite.forcedDirection), false);
	sprite.posX = sprite.resetX;
	sprite.posY = sprite.resetY;
	sprite.onUpperLayer = sprite.dirty;
	sprite.pusherIndex = -1;
	sprite.yOffset = 0;
	sprite.slope = 0;
	if (sprite.velocityX != 0 || sprite.velocityY != 0)
		this.allSettled = false;
	sprite.velocityX = 0;
	sprite.velocityY = 0;
}

/**
 * Applies the cell a piece stands on, only on boundary ticks (tickCounter 0). Slope touches set
 * slope from the travel direction, and tick turns that into yOffset. An unused arrow turns the
 * piece: direction 0 up, 1 down, 2 left, 3 right; a blocked piece only changes facing. Kind-0
 * arrows are used up (bit 5), while kind-1 arrows keep working. A pickup adds a key and shows the
 * dust sprite, switch cells call triggerSwitch, and an unused bit-14 cell flips its direction bit
 * and starts the effect sprite there.
 */
private void applyTile(final MovingSprite sprite, final int index)
{
	if (Board.finishing)
		return;
	if (this.tickCounter == 0)
	{
		final int touch;
		if ((touch = Board.level.touchTile(sprite.posX - 8, sprite.posY - 14)) == -128)
		{
			if (sprite.velocityX > 0)
				sprite.slope = 3;
			if (sprite.velocityX < 0)
				sprite.slope = -3;
		}
		if (touch == 64)
		{
			if (sprite.velocityX < 0)
				sprite.slope = 4;
			if (sprite.velocityX > 0)
				sprite.slope = -4;
		}
		if (touch == 8)
		{
			if (sprite.velocityY < 0)
				sprite.slope = 1;
			if (sprite.velocityY > 0)
				sprite.slope = -1;
		}
		if (touch == 16)
		{
			if (sprite.velocityY > 0)
				sprite.slope = 2;
			if (sprite.velocityY < 0)
				sprite.slope = -2;
		}
		final int cellX = sprite.posX - 8 >> 4;
		final int cellY;
		final int idx = (cellY = sprite.posY - 14 >> 4) * Board.mapWidth + cellX;
		final int arrow = (Board.tiles[idx] & 0x100) >> 8;
		final int used = (Board.tiles[idx] & 0x20) >> 5;
		if ((Board.tiles[idx] & 1) == 1 && used == 0 && arrow == 1)
		{
			final int dir = (Board.tiles[idx] & 6) >> 1;
			final int kind = (Board.tiles[idx] & 8) >> 3;
			// 8 is the sideways walk; up and down override it with 6 and 4.
			int animation = 8;
			switch (dir)
			{
				case 0:
					if (sprite.blockedBy == null)
					{
						sprite.velocityX = 0;
						sprite.velocityY = -Board.moveStep;
						animation = 6;
					}
					sprite.forcedDirection = 0;
					break;
				case 1:
					if (sprite.blockedBy == null)
					{
						sprite.velocityX = 0;
						sprite.velocityY = Board.moveStep;
						animation = 4;
					}
					sprite.forcedDirection = 2;
					break;
				case 2:
					if (sprite.blockedBy == null)
					{
						sprite.velocityX = -Board.moveStep;
						sprite.velocityY = 0;
					}
					sprite.forcedDirection = 3;
					break;
				case 3:
					if (sprite.blockedBy == null)
					{
						sprite.velocityX = Board.moveStep;
						sprite.velocityY = 0;
					}
					sprite.forcedDirection = 1;
					break;
				default:
					break;
			}
			if (sprite.blockedBy == null)
			{
				sprite.setAnimation(animation, false);
			}
			else
			{
				sprite.setVelocity(0, 0);
				sprite.setAnimation(MovingSprite.animationFor(sprite.forcedDirection), false);
			}
			if (kind == 0)
				Board.tiles[idx] ^= 0x20;
		}
		if ((Board.tiles[idx] & 0x40) >> 6 == 1 && (Board.tiles[idx] & 0x20) >> 5 == 0)
		{
			GMIDlet.playSound(11);
			sprite.keys++;
			Board.tiles[idx] ^= 0x20;
			this.dustSprite.posX = sprite.posX;
			this.dustSprite.posY = sprite.posY;
			this.dustSprite.setAnimation(0, false);
		}
		// && binds tighter than ||, so a bit-12 switch fires on every visit and a bit-13 switch
		// only while bit 5 is clear.
		if ((Board.tiles[idx] & 0x1000) >> 12 == 1 || (Board.tiles[idx] & 0x2000) >> 13 == 1 && (Board.tiles[idx] & 0x20) >> 5 == 0)
			this.triggerSwitch(cellX, cellY);
		// XOR 2 flips the direction field between 0 and 1: 16385 becomes 16387, a cell that
		// tryMove then refuses to enter.
		if ((Board.tiles[idx] & 0x4000) >> 14 == 1 && (Board.tiles[idx] & 0x20) >> 5 == 0)
		{
			GMIDlet.playSound(10);
			Board.tiles[idx] ^= 2;
			Board.level.invalidateCell(cellX, cellY);
			Board.effect.start();
			Board.effect.reset();
			Board.effect.active = true;
			Board.effect.posX = sprite.posX;
			Board.effect.posY = sprite.posY;
			Board.effect.setAnimation(0, false);
		}
	}
}

/**
 * Flips bit 5 of the switch cell and plays sound 8, then acts on the linked cell of each marker at
 * this switch. A bit-10 link toggles bit 5, and the linked cell and the one above it are
 * invalidated. An unused bit-11 link is marked used, and a cell 2081 + 2 × dir is written one row
 * down for dir 0 or one column left for dir 1 (on the link cell itself for other directions);
 * characters and obstacles in that cell shift 16 pixels the same way.
 */
private final void triggerSwitch(final int cellX, final int cellY)
{
	GMIDlet.playSound(8);
	final int idx = cellY * Board.mapWidth + cellX;
	Board.tiles[idx] ^= 0x20;
	for (int i = this.markerCount - 1; i >= 0; --i)
	{
		if (this.markerX[i] == cellX && this.markerY[i] == cellY)
		{
			final byte linkedX = this.markerLinkX[i];
			final byte linkedY = this.markerLinkY[i];
			final short linked = Board.tiles[linkedY * Board.mapWidth + linkedX];
			Board.level.invalidateCell(cellX, cellY);
			if ((linked & 0x400) >> 10 == 1)
			{
				Board.tiles[linkedY * Board.mapWidth + linkedX] ^= 0x20;
				Board.level.invalidateCell(linkedX, linkedY - 1);
				Board.level.invalidateCell(linkedX, linkedY);
			}
			else if ((linked & 0x800) >> 11 == 1 && (linked & 0x20) >> 5 == 0)
			{
				final int dir = (Board.tiles[linkedY * Board.mapWidth + linkedX] & 6) >> 1;
				int dropX = linkedX;
				int dropY = linkedY;
				if (dir == 0)
					dropY++;
				else if (dir == 1)
					dropX--;
				Board.tiles[linkedY * Board.mapWidth + linkedX] ^= 0x20;
				Board.tiles[dropY * Board.mapWidth + dropX] = 2081;
				Board.tiles[dropY * Board.mapWidth + dropX] += dir << 1;
				Board.level.invalidateCell(linkedX, linkedY);
				Board.level.invalidateCell(dropX, dropY);
				for (int j = 0; j < Board.characterCount; ++j)
				{
					final int px = Board.characters[j].posX - 8;
					final int py = Board.characters[j].posY - 14;
					if (px >> 4 == dropX && py >> 4 == dropY)
					{
						if (dir == 0)
							Board.characters[j].posY += 16;
						else if (dir == 1)
							Board.characters[j].posX -= 16;
					}
				}
				for (int j = 0; j < this.obstacleCount; ++j)
				{
					final int px = this.obstacles[j].posX - 8;
					final int py = this.obstacles[j].posY - 14;
					if (px >> 4 == dropX && py >> 4 == dropY)
					{
						if (dir == 0)
							this.obstacles[j].posY += 16;
						else if (dir == 1)
							this.obstacles[j].posX -= 16;
					}
				}
			}
		}
	}
}

/**
 * Hint button (bit 1024). When every hint is used, message 11 is shown; otherwise one of messages
 * 4..6 asks and hintQuestionOpen is set. stepCount ends unchanged here, and showHint does the
 * increment.
 */
private void requestHint()
{
	if (!Board.inputBlocked && (Board.inputState & 0x400) != 0 && !Board.finishing && !this.carrying && !this.retrying && !this.runMode)
	{
		if (GameScreen.currentStage >= GameScreen.levelLimit)
			return;
		// stepCount is bumped only for the test: with 3 hints and stepCount 3, 4 > 3 shows label
		// 11 and the count goes back to 3.
		if (++this.stepCount > GameScreen.hintKinds[GameScreen.currentStage].length)
		{
			this.stepCount--;
			Board.showMessage(GameScreen.labels[11], -1);
			GameScreen.messagePending = true;
			return;
		}
		GameScreen.hintQuestionOpen = true;
		// nextInt() % 3 lies in -2..2, so the absolute value plus 4 picks label 4, 5 or 6.
		final int pick = Math.abs(GameScreen.random.nextInt() % 3) + 4;
		Board.showMessage(GameScreen.labels[pick], -1);
		this.stepCount--;
	}
}

/**
 * Increments stepCount and replays hints 0 to stepCount - 1 on a reset board: pieces and toggles
 * are reset, placed arrows (bit 8 without bits 3 and 4) are cleared, and the stocks are restored.
 * Each hint arrow is written as 257 + 2 × kind, plus 128 on raised cells, and its stock is
 * reduced: kinds {3, 0} write 263 and 257 and lower stockRight and stockUp by one each. The camera
 * and cursor then go to the newest hint's cell, so stepCount must stay within the stage's hint
 * arrays.
 */
public final void showHint()
{
	this.stepCount++;
	final byte[] kinds = GameScreen.hintKinds[GameScreen.currentStage];
	final byte[] hintXs = GameScreen.hintColumns[GameScreen.currentStage];
	final byte[] hintYs = GameScreen.hintRows[GameScreen.currentStage];
	this.resetPieces(true);
	for (int i = Board.mapWidth * Board.mapHeight - 1; i >= 0; --i)
	{
		if ((Board.tiles[i] & 1) != 0 && (Board.tiles[i] & 0x100) != 0 && (Board.tiles[i] & 8) == 0 && (Board.tiles[i] & 0x10) == 0)
			Board.tiles[i] = 0;
	}
	this.stockUp = this.initialStockUp;
	this.stockDown = this.initialStockDown;
	this.stockLeft = this.initialStockLeft;
	this.stockRight = this.initialStockRight;
	for (int i = 0; i < this.stepCount; ++i)
	{
		final int px = hintXs[i] * 16;
		final int py = hintYs[i] * 16;
		final boolean raised = Board.level.touchTile(px, py) == 32;
		final int idx = hintYs[i] * Board.mapWidth + hintXs[i];
		Board.tiles[idx] = (short) (257 + (kinds[i] << 1));
		if (raised)
			Board.tiles[idx] += 128;
		switch (kinds[i])
		{
			case 0:
				this.stockUp--;
				break;
			case 1:
				this.stockDown--;
				break;
			case 2:
				this.stockLeft--;
				break;
			case 3:
				this.stockRight--;
				break;
			default:
				break;
		}
	}
	Board.cameraMode = 1;
	Board.targetX = (hintXs[this.stepCount - 1] << 4) - 8;
	Board.targetY = (hintYs[this.stepCount - 1] << 4) - 14;
	Board.cursor.posX = hintXs[this.stepCount - 1] << 4;
	Board.cursor.posY = hintYs[this.stepCount - 1] << 4;
}

/**
 * On a cell or half-cell boundary, chooses the cursor animation for the cell: 1 over an arrow (bit
 * 8), 2 where no arrow can go (bit 4, a value of 512 or more, a pickup, a touch other than 0 or
 * 32, or a piece at the cursor), and 0 otherwise. While sliding, the probe is offset toward the
 * slide. Goal cells are stored as negative values and fail the 512 test, but the target sprite on
 * them yields 2. While an arrow is held, the animation is left as it is.
 */
private final void snapCursor()
{
	if ((cursor.posX % 16 == 0 || cursor.posX % 16 == this.halfTile) && (cursor.posY % 16 == 0 || cursor.posY % 16 == this.halfTile))
	{
		final int current = cursor.animationIndex;
		int state = -1;
		int x = cursor.posX;
		int y = cursor.posY;
		if (this.moving)
		{
			switch (this.direction)
			{
				case 1:
					x += 16;
					break;
				case 2:
					x -= this.halfTile;
					break;
				case 4:
					y -= this.halfTile;
					break;
				case 8:
					y += 16;
					break;
				default:
					break;
			}
		}
		if (current != 3)
			state = 0;
		final int idx = this.cellIndex(x, y);
		final int flag = (Board.tiles[idx] & 0x10) >> 4;
		final int pickup = (Board.tiles[idx] & 0x40) >> 6;
		if ((Board.tiles[idx] & 0x100) >> 8 == 1)
			state = 1;
		if (flag == 1 || Board.tiles[idx] >= 512 || pickup == 1)
			state = 2;
		if (Board.level.touchTile(x, y) != 0 && Board.level.touchTile(x, y) != 32)
			state = 2;
		for (int i = Board.characterCount - 1; i >= 0; --i)
			if (Board.characters[i].posX - 8 == cursor.posX && Board.characters[i].posY - 14 == cursor.posY)
				state = 2;
		for (int i = Board.crateCount - 1; i >= 0; --i)
			if (Board.crates[i].posX - 8 == cursor.posX && Board.crates[i].posY - 14 == cursor.posY)
				state = 2;
		for (int i = this.targetCount - 1; i >= 0; --i)
			if (this.targets[i].posX - 8 == cursor.posX && this.targets[i].posY - 14 == cursor.posY)
				state = 2;
		for (int i = this.obstacleCount - 1; i >= 0; --i)
			if (this.obstacles[i].posX - 8 == cursor.posX && this.obstacles[i].posY - 14 == cursor.posY)
				state = 2;
		if (current != state && !this.carrying)
			cursor.setAnimation(state, false);
	}
}

/**
 * Handles the editing cursor. Without an arrow in hand, a direction button starts a one-cell slide
 * that way if the cursor is not at that map edge. With an arrow in hand, it places an arrow of
 * that direction on the cursor cell if stock remains. Action (pressedKey 16) takes back a
 * removable placed arrow; otherwise it cancels a held arrow, picks one up on a free cell
 * (animation 0), or plays sound 13 on a blocked one. Slides advance 4 pixels a tick, taking 4
 * ticks per cell, and step cursorLift on slopes.
 */
private final void moveCursor()
{
	if (this.editing && !this.moving)
	{
		if ((Board.inputState & 1) != 0)
		{
			if (this.carrying)
			{
				if (this.stockRight > 0)
				{
					Board.hudOffset = 16;
					// Right places 263 (direction 3) from stockRight, left 261 from stockLeft, up 257
					// from stockUp, down 259 from stockDown. 128 is added on a raised cell.
					Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] = 263;
					if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 32)
						Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] += 128;
					this.stockRight--;
					this.carrying = false;
					this.recentlyDropped = false;
					// cooldown is set to 16, and inputState is cleared so the later button checks
					// in this call see nothing.
					this.cooldown = 16;
					Board.inputState = 0;
					GMIDlet.playSound(12);
				}
			}
			else if (cursor.posX < this.worldWidth - 16)
			{
				this.moving = true;
				this.direction = 1;
			}
		}
		if ((Board.inputState & 2) != 0)
		{
			if (this.carrying)
			{
				if (this.stockLeft > 0)
				{
					Board.hudOffset = 16;
					Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] = 261;
					if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 32)
						Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] += 128;
					this.stockLeft--;
					this.carrying = false;
					this.recentlyDropped = false;
					this.cooldown = 16;
					Board.inputState = 0;
					GMIDlet.playSound(12);
				}
			}
			else if (cursor.posX > 0)
			{
				this.moving = true;
				this.direction = 2;
			}
		}
		if ((Board.inputState & 4) != 0)
		{
			if (this.carrying)
			{
				if (this.stockUp > 0)
				{
					Board.hudOffset = 16;
					Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] = 257;
					if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 32)
						Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] += 128;
					this.stockUp--;
					this.carrying = false;
					this.recentlyDropped = false;
					this.cooldown = 16;
					Board.inputState = 0;
					GMIDlet.playSound(12);
				}
			}
			else if (cursor.posY > 0)
			{
				this.moving = true;
				this.direction = 4;
			}
		}
		if ((Board.inputState & 8) != 0)
		{
			if (this.carrying)
			{
				if (this.stockDown > 0)
				{
					Board.hudOffset = 16;
					Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] = 259;
					if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 32)
						Board.tiles[this.cellIndex(cursor.posX, cursor.posY)] += 128;
					this.stockDown--;
					this.carrying = false;
					this.recentlyDropped = false;
					this.cooldown = 16;
					Board.inputState = 0;
					GMIDlet.playSound(12);
				}
			}
			else if (cursor.posY < this.worldHeight - 16)
			{
				this.moving = true;
				this.direction = 8;
			}
		}
		if (this.pressedKey == 16)
		{
			this.snapCursor();
			final int idx = this.cellIndex(cursor.posX, cursor.posY);
			final int flag = (Board.tiles[idx] & 0x10) >> 4;
			final int kind = (Board.tiles[idx] & 8) >> 3;
			// Taking an arrow back needs an occupied cell without bits 3 and 4, which excludes
			// fixed loaded arrows, and a cursor showing animation 1 from snapCursor.
			if ((Board.tiles[idx] & 1) == 1 && flag == 0 && kind == 0 && cursor.animationIndex == 1)
			{
				// pick the placed arrow back up
				switch ((Board.tiles[idx] & 6) >> 1)
				{
					case 0:
						this.stockUp++;
						break;
					case 1:
						this.stockDown++;
						break;
					case 2:
						this.stockLeft++;
						break;
					case 3:
						this.stockRight++;
						break;
					default:
						break;
				}
				Board.tiles[idx] = 0;
				this.pressedKey = 0;
				this.recentlyDropped = true;
				this.cooldown = 16;
			}
			else
			{
				this.pressedKey = 0;
				// Action while holding an arrow cancels it without placing it.
				if (this.carrying)
				{
					this.carrying = false;
					this.recentlyDropped = false;
					this.cooldown = 16;
					cursor.setAnimation(0, false);
				}
				else if (cursor.animationIndex == 0)
				{
					this.pressedKey = 0;
					this.carrying = true;
					this.recentlyDropped = true;
					this.cooldown = 16;
					cursor.setAnimation(3, false);
				}
				else if (cursor.animationIndex == 2)
				{
					GMIDlet.playSound(13);
				}
			}
		}
	}
	// Horizontal slides sample half a cell ahead for slope flags, and vertical slides sample the
	// current cell. Each flag steps cursorLift by 1 per 4-pixel step, and reaching a multiple of
	// 16 ends the slide.
	if (this.moving)
	{
		switch (this.direction)
		{
			case 1:
				if (Board.level.getBlockFlags(cursor.posX + this.halfTile, cursor.posY) == -128)
					this.cursorLift++;
				if (Board.level.getBlockFlags(cursor.posX + this.halfTile, cursor.posY) == 64)
					this.cursorLift--;
				cursor.posX += 4;
				if (cursor.posX % 16 == 0)
				{
					this.moving = false;
					return;
				}
				break;
			case 2:
				if (Board.level.getBlockFlags(cursor.posX - this.halfTile, cursor.posY) == -128)
					this.cursorLift--;
				if (Board.level.getBlockFlags(cursor.posX - this.halfTile, cursor.posY) == 64)
					this.cursorLift++;
				cursor.posX -= 4;
				if (cursor.posX % 16 == 0)
				{
					this.moving = false;
					return;
				}
				break;
			case 4:
				if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 8)
					this.cursorLift++;
				if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 16)
					this.cursorLift--;
				cursor.posY -= 4;
				if (cursor.posY % 16 == 0)
				{
					this.moving = false;
					return;
				}
				break;
			case 8:
				if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 8)
					this.cursorLift--;
				if (Board.level.getBlockFlags(cursor.posX, cursor.posY) == 16)
					this.cursorLift++;
				cursor.posY += 4;
				if (cursor.posY % 16 == 0)
					this.moving = false;
				break;
			default:
				break;
		}
	}
}

/**
 * Sets the velocity to moveStep along forcedDirection and picks walking animation 6 for up, 4 for
 * down and 8 for sideways. Only the axis of travel is written; the other velocity component keeps
 * its value.
 */
private final void startMoving(final MovingSprite sprite)
{
	int animation = 8;
	switch (sprite.forcedDirection)
	{
		case 0:
			sprite.velocityY = -Board.moveStep;
			animation = 6;
			break;
		case 1:
			animation = 8;
			sprite.velocityX = Board.moveStep;
			break;
		case 2:
			sprite.velocityY = Board.moveStep;
			animation = 4;
			break;
		case 3:
			sprite.velocityX = -Board.moveStep;
			animation = 8;
			break;
		default:
			break;
	}
	sprite.setAnimation(animation, false);
}

/**
 * Starts a resting mover, sets the push animation (10 up, 9 down, 11 sideways), and makes the
 * obstacle inactive with the mover's velocity; updateObstacles stops it at the next cell boundary.
 */
private final void push(final MovingSprite mover, final Sprite obstacle)
{
	if (mover.velocityX == 0 && mover.velocityY == 0)
		this.startMoving(mover);
	int animation = 11;
	switch (mover.forcedDirection)
	{
		case 0:
			animation = 10;
			break;
		case 2:
			animation = 9;
			break;
		default:
			break;
	}
	mover.setAnimation(animation, false);
	obstacle.active = false;
	obstacle.setVelocity(mover.velocityX, mover.velocityY);
}

/**
 * Stops every piece and starts the 48-tick finish sequence in updateSequence.
 */
public final void finishLevel()
{
	GMIDlet.playSound(2);
	Board.finishing = true;
	this.allSettled = true;
	for (int i = Board.characterCount - 1; i >= 0; --i)
	{
		final MovingSprite character;
		(character = Board.characters[i]).setVelocity(0, 0);
		character.setAnimation(12, false);
		character.blockedBy = null;
		character.linkedIndex = -1;
		character.linkDx = 0;
		character.linkDy = 0;
	}
	for (int i = Board.crateCount - 1; i >= 0; --i)
	{
		final MovingSprite crate;
		(crate = Board.crates[i]).setVelocity(0, 0);
		crate.blockedBy = null;
		crate.linkedIndex = -1;
		crate.linkDx = 0;
		crate.linkDy = 0;
		crate.setAnimation(12, false);
	}
	this.sequenceTimer = 48;
}

public static final void signalStop()
{
	Board.stopRequested = true;
	Board.exitRequested = true;
}

public static final void suspendAll()
{
	if (Board.instance != null)
		Board.instance.pause();
}

public static final void resumeAll()
{
	if (Board.instance != null)
		Board.instance.resume();
}

/**
 * Sizes savedStates to one slot per stage buffer, all null until loadState fills them. saveBuffer
 * is allocated once at mapData's length and refilled from mapData on each call, so a later, longer
 * mapData would make arraycopy throw.
 */
public final void initSaves()
{
	this.savedStates = new byte[this.display.stageBuffers.length][];
	if (Board.saveBuffer == null)
		Board.saveBuffer = new byte[GameScreen.mapData.length];
	System.arraycopy(GameScreen.mapData, 0, Board.saveBuffer, 0, GameScreen.mapData.length);
}

/**
 * Header layout: short level, int, long, UTF string, int, version byte, then exactly
 * saveBuffer.length bytes. A null stream sets only pendingLevel and startTime.
 */
public static final void readHeader(final DataInputStream in, final int level) throws IOException
{
	Board.pendingLevel = level;
	if (in == null)
	{
		GameScreen.startTime = 0L;
		System.currentTimeMillis();
		return;
	}
	// currentStage comes from the header; the int, long, string and int after it are read and
	// dropped.
	GameScreen.currentStage = in.readShort();
	in.readInt();
	in.readLong();
	in.readUTF();
	in.readInt();
	Board.savedVersion = in.readByte();
	// readFully throws EOFException if fewer than saveBuffer.length bytes remain.
	in.readFully(Board.saveBuffer);
}

/**
 * If no animation is current, only the queued one is dropped; otherwise animationIndex becomes -1
 * and the current animation is cleared, leaving any queued one in place.
 */
public final void onAnimationEnd(final Sprite sprite)
{
	if (sprite.currentAnimation == null)
	{
		sprite.queuedAnimation = null;
		return;
	}
	sprite.animationIndex = -1;
	sprite.currentAnimation = null;
}

/**
 * Starts a slot at its first command (index 4) with the wait and pass counters cleared, and stores
 * arg for it. Out-of-range slots and slots already running are left alone, so a repeated call does
 * not restart a script.
 */
public static final void runScript(final int slot, final Object arg)
{
	if (slot >= 0 && slot < Board.scripts.length && !Board.isRunning(Board.scripts[slot]))
	{
		Board.scriptArgs[slot] = arg;
		Board.scripts[slot][0] = 4;
		Board.scripts[slot][2] = 0;
		Board.scripts[slot][1] = 0;
	}
}

public static final boolean isRunning(final short[] script)
{
	if (script != null && script[0] > 0)
		return true;
	return false;
}

/**
 * Advances one script. [1] drops by one; when it reaches -1, the next command runs and its delay
 * refills [1], so a delay of d leaves d calls before the following command, and delay 0 runs it at
 * once. A self-closing message closes before each command. At the array end, [2] counts a pass:
 * with a limit [3] above 0 the script stops after that many passes (limit 2 gives two), and for
 * pendingSlotA or pendingSlotB it also stops the game; limit 0 repeats forever.
 */
public static final void stepScript(final int slot)
{
	final short[] script;
	if ((script = Board.scripts[slot]) != null && script[0] > 0)
	{
		while (--script[1] == -1)
		{
			if (Board.messageSelfClosing)
			{
				Board.messageLines = null;
				Board.messageSelfClosing = false;
				if (Board.pauseStart > 0L)
				{
					Board.totalPausedTime += Board.frameClock - Board.pauseStart;
					Board.pauseStart = 0L;
				}
			}
			if (script[0] == script.length)
			{
				if (++script[2] >= script[3] && script[3] > 0)
				{
					script[0] = 0;
					if (slot == Board.pendingSlotA || slot == Board.pendingSlotB)
					{
						Board.pendingSlotA = -1;
						Board.pendingSlotB = -1;
						Board.stopGame();
					}
					return;
				}
				script[0] = 4;
				script[1] = 0;
			}
			final short command = script[script[0]++];
			script[1] = script[script[0]++];
			switch (command)
			{
				case 0:
					Board.cameraMode = 2;
					Board.targetX = script[script[0]++];
					Board.targetY = script[script[0]++];
					Board.cameraSpeed = script[script[0]++];
					// A speed of 0 or less becomes Integer.MAX_VALUE, which exceeds any distance,
					// so tick snaps the camera at once.
					if (Board.cameraSpeed <= 0)
						Board.cameraSpeed = Integer.MAX_VALUE;
					continue;
				case 1:
					Board.cameraMode = 0;
					Board.cameraSpeed = script[script[0]++];
					if (Board.cameraSpeed <= 0)
						Board.cameraSpeed = Integer.MAX_VALUE;
					continue;
				case 2:
					Board.inputBlocked = true;
					Board.inputState = 0;
					for (int i = 0; i < Board.characterCount; ++i)
					{
						Board.characters[i].setAnimation(-1, false);
						Board.characters[i].setVelocity(0, 0);
					}
					continue;
				case 3:
					Board.inputBlocked = false;
					continue;
				case 6:
				{
					final short textIndex = script[script[0]++];
					switch (script[script[0]++])
					{
						case 0:
							Board.messageSelfClosing = false;
							break;
						case 1:
							Board.messageSelfClosing = true;
							break;
						default:
							break;
					}
					final short speaker;
					byte speakerId;
					// Speaker -1 is passed through; any other value means firstCharacterId.
					if ((speaker = script[script[0]++]) == -1)
						speakerId = -1;
					else
						speakerId = GameScreen.firstCharacterId;
					int text = textIndex;
					// Text 0 selects a per-level text at currentStage - levelLimit.
					if (textIndex == 0)
						text = textIndex + GameScreen.currentStage - GameScreen.levelLimit;
					Board.showMessage(GameScreen.scriptTexts[text], speakerId);
					continue;
				}
				case 8:
					// The arguments are x, y and value; the value is raised by 3 and narrowed to
					// byte.
					Board.placeTile(script[script[0]++], script[script[0]++], (byte) (script[script[0]++] + 3));
					continue;
				case 52:
				{
					final short blockIndex = script[script[0]++];
					final short hidden = script[script[0]++];
					// Argument 0 shows the block and anything else hides it; an index past the
					// array is ignored.
					if (Board.blocks != null && blockIndex < Board.blocks.length)
						Board.blocks[blockIndex].active = hidden == 0;
					continue;
				}
				case 54:
				{
					final short blockIndex = script[script[0]++];
					final short animation = script[script[0]++];
					if (Board.blocks != null && blockIndex < Board.blocks.length && animation < Board.blocks[blockIndex].animations.length)
						Board.blocks[blockIndex].setAnimation(animation, false);
					continue;
				}
				default:
					continue;
			}
		}
	}
}

/**
 * Opens a message panel: it marks a message pending, starts pause timing if none is running,
 * restarts the panel growth and height, clears held buttons, and wraps the text through
 * Menu.wrapText to screenWidth - 13 pixels.
 */
public static final void showMessage(final String text, final int speaker)
{
	GameScreen.messagePending = true;
	if (Board.pauseStart == 0L)
		Board.pauseStart = Board.frameClock;
	Board.messagePanelHeight = -1;
	Board.revealOffset = 0;
	Board.inputState = 0;
	Board.messageLines = Menu.wrapText(text, Board.screenWidth - 10 - 3, 2);
}

/**
 * Reads a save header, passing -1 so pendingLevel is cleared and resetLevel will not load it
 * again, then one blob with a short length per savedStates slot, storing null for lengths of 0 or
 * less. initSaves must already have sized savedStates.
 */
public final void loadState(final DataInputStream in) throws IOException
{
	Board.readHeader(in, -1);
	for (int i = 0; i < this.savedStates.length; ++i)
	{
		final short length;
		if ((length = in.readShort()) > 0)
		{
			this.savedStates[i] = new byte[length];
			in.readFully(this.savedStates[i]);
		}
		else
		{
			this.savedStates[i] = null;
		}
	}
}

/**
 * Writes value into the level and records it. A cell already in placedTiles has its stored value
 * updated instead of gaining a second triple. When the count check trips, the array grows by six
 * shorts and the old entries are copied over.
 */
private static final void placeTile(final int x, final int y, final byte value)
{
	Board.level.setTile(x, y, value, false);
	final int length = Board.placedTiles.length;
	for (int i = 0; i < length; i += 3)
	{
		if (Board.placedTiles[i] == x && Board.placedTiles[i + 1] == y)
		{
			if (Board.placedTiles[i + 2] != value)
				Board.placedTiles[i + 2] = value;
			return;
		}
	}
	if (Board.placedCount >= length / 3)
	{
		final short[] previous = Board.placedTiles;
		Board.placedTiles = new short[length + 6];
		System.arraycopy(previous, 0, Board.placedTiles, 0, length);
	}
	Board.placedTiles[Board.placedCount++] = (short) x;
	Board.placedTiles[Board.placedCount++] = (short) y;
	Board.placedTiles[Board.placedCount++] = value;
}

/**
 * Steps the loading animation and repaints synchronously, so progress shows between long loading
 * sections.
 */
private void refreshLoading()
{
	GameScreen.loadingSprite.update();
	this.display.repaint();
	this.display.serviceRepaints();
}

/**
 * Looks for currentStage in levelMarks. On the first match, if that slot is not yet used and
 * option 16 is 1, it marks the slot used and shows labels[12] followed by labels[7 + slot]. No
 * match, or a used slot, shows nothing, so each code appears at most once while slotUsed is kept.
 */
public static final void showFlashCode()
{
	byte flashIndex = -1;
	int i = 0;
	while (i < GameScreen.levelMarks.length)
	{
		if (GameScreen.currentStage != GameScreen.levelMarks[i])
		{
			i++;
			continue;
		}
		System.out.println(new StringBuffer().append("flashLevelIndex = ").append(-1).toString());
		flashIndex = (byte) i;
		if (GameScreen.slotUsed[flashIndex] == 1)
			flashIndex = -1;
		break;
	}
	if (flashIndex >= 0 && GMIDlet.getOption(16) == 1)
	{
		System.out.println("zobraz flash kod");
		GameScreen.slotUsed[flashIndex] = 1;
		Board.showMessage(new StringBuffer().append(GameScreen.labels[12]).append(" ").append(GameScreen.labels[7 + flashIndex]).toString(), Board.firstCharacterType);
	}
}

/**
 * Switches between running and editing. Stopping a run clears every piece's motion, slope, keys
 * and link offsets, reactivates obstacles, plays sound 3, freezes pieces in animation 14, and
 * starts the retry countdown at 48 with input blocked and editing off. Starting a run launches
 * every piece from its start direction, plays sound 7, and sets tickCounter to -1 so the first run
 * tick increments it to 0 and decides at once.
 */
private void toggleRun()
{
	if (this.runMode && !this.retrying)
	{
		for (int i = Board.characterCount - 1; i >= 0; --i)
		{
			final MovingSprite character;
			(character = Board.characters[i]).setAnimation(MovingSprite.animationFor(character.forcedDirection), false);
			character.pusherIndex = -1;
			character.yOffset = 0;
			character.slope = 0;
			character.setVelocity(0, 0);
			character.keys = 0;
			character.linkDx = 0;
			character.linkDy = 0;
		}
		for (int i = Board.crateCount - 1; i >= 0; --i)
		{
			final MovingSprite crate;
			(crate = Board.crates[i]).setAnimation(MovingSprite.animationFor(crate.forcedDirection), false);
			crate.pusherIndex = -1;
			crate.yOffset = 0;
			crate.slope = 0;
			crate.setVelocity(0, 0);
			crate.keys = 0;
			crate.linkDx = 0;
			crate.linkDy = 0;
		}
		for (int i = this.obstacleCount - 1; i >= 0; --i)
		{
			final Sprite obstacle;
			(obstacle = this.obstacles[i]).active = true;
			obstacle.setVelocity(0, 0);
		}
		GMIDlet.playSound(3);
		this.runMode = false;
		this.retrying = true;
		for (int i = this.obstacleCount - 1; i >= 0; --i)
		{
			this.obstacles[i].setVelocity(0, 0);
			this.obstacles[i].active = true;
		}
		for (int i = Board.characterCount - 1; i >= 0; --i)
		{
			Board.characters[i].setVelocity(0, 0);
			Board.characters[i].setAnimation(14, false);
		}
		for (int i = Board.crateCount - 1; i >= 0; --i)
		{
			Board.crates[i].setVelocity(0, 0);
			Board.crates[i].setAnimation(14, false);
		}
		// Starts at 48, so updateSequence skips its 48 branch; the freeze it would do is done above.
		this.sequenceTimer = 48;
		Board.inputBlocked = true;
		this.editing = false;
		Board.inputState = 0;
		return;
	}
	GMIDlet.playSound(7);
	for (int i = Board.characterCount - 1; i >= 0; --i)
		this.launch(Board.characters[i]);
	for (int i = Board.crateCount - 1; i >= 0; --i)
		this.launch(Board.crates[i]);
	this.editing = false;
	Board.inputState = 0;
	this.runMode = true;
	this.retrying = false;
	this.allSettled = false;
	this.tickCounter = -1;
	this.moveInterval = 16 / Board.moveStep;
}

/**
 * Counts sequenceTimer down once per tick. Retry sequence: from 78 (stalled pieces) the 48 mark
 * freezes every piece, while toggleRun starts at 48 with the freeze already done. At 31 a retry
 * text appears if all pieces have settled, at 30 the animation changes, and at 0 the board resets
 * and control returns. Finish sequence (finishing): success text at 31, flash code at 30, exit to
 * state 3 at 0.
 */
private void updateSequence()
{
	if (this.retrying && !Board.finishing)
	{
		// The test reads the value before decrementing, so the reset happens on the tick when it
		// was 0, leaving -1.
		if (this.sequenceTimer-- <= 0)
		{
			this.retrying = false;
			this.resetPieces(true);
			Board.inputBlocked = false;
			this.editing = true;
		}
		if (this.sequenceTimer == 48)
		{
			GMIDlet.playSound(3);
			for (int i = Board.characterCount - 1; i >= 0; --i)
			{
				Board.characters[i].setVelocity(0, 0);
				Board.characters[i].setAnimation(14, false);
			}
			for (int i = Board.crateCount - 1; i >= 0; --i)
			{
				Board.crates[i].setVelocity(0, 0);
				Board.crates[i].setAnimation(14, false);
			}
			Board.inputBlocked = true;
			this.editing = false;
			Board.inputState = 0;
		}
		// The retry text shows only if nothing is moving at that tick.
		if (this.sequenceTimer == 31 && this.allSettled)
		{
			Board.messageSelfClosing = false;
			final int pick = this.pickMessage(Board.firstCharacterType, false);
			Board.showMessage(GameScreen.retryTexts[pick], Board.firstCharacterType);
		}
		if (this.sequenceTimer == 30)
		{
			for (int i = Board.characterCount - 1; i >= 0; --i)
			{
				Board.characters[i].setVelocity(0, 0);
				Board.characters[i].setAnimation(15, false);
			}
			for (int i = Board.crateCount - 1; i >= 0; --i)
			{
				Board.crates[i].setVelocity(0, 0);
				Board.crates[i].setAnimation(15, false);
			}
		}
	}
	if (Board.finishing)
	{
		// At 0 the stage ends: nextState is set to 3 and stopGame sets exitRequested.
		if (this.sequenceTimer-- <= 0)
		{
			Board.inputBlocked = false;
			GameScreen.nextState = 3;
			Board.stopGame();
		}
		if (this.sequenceTimer == 31)
		{
			Board.messageSelfClosing = false;
			final int pick = this.pickMessage(this.targetType, true);
			Board.showMessage(GameScreen.successTexts[pick], Board.firstCharacterType);
		}
		if (this.sequenceTimer == 30)
		{
			Board.showFlashCode();
			for (int i = Board.characterCount - 1; i >= 0; --i)
			{
				Board.characters[i].setVelocity(0, 0);
				Board.characters[i].setAnimation(13, false);
			}
			for (int i = Board.crateCount - 1; i >= 0; --i)
			{
				Board.crates[i].setVelocity(0, 0);
				Board.crates[i].setAnimation(13, false);
			}
		}
	}
}

/**
 * Runs on boundary ticks. Each obstacle is stopped; one that was moving becomes active again
 * unless it has dropped (yOffset -5), and its recorded pusher is restarted so a push continues
 * cell by cell. A bit-12 switch under it fires. On flat ground the other obstacles decide its
 * layer, and raised ground (touch 32) puts it on the upper layer at yOffset 5. An unused bit-14
 * cell facing above 0 takes it: the cell is marked used and its direction lowered by one (16387
 * becomes 16417), and the obstacle goes inactive at yOffset -5.
 */
private void updateObstacles()
{
	for (int i = this.obstacleCount - 1; i >= 0; --i)
	{
		final Sprite obstacle;
		if (((obstacle = this.obstacles[i]).velocityX != 0 || obstacle.velocityY != 0) && obstacle.yOffset > -5)
			obstacle.active = true;
		obstacle.setVelocity(0, 0);
		final byte pusher;
		if ((pusher = obstacle.pusherIndex) < 16 && pusher > -1)
			this.startMoving(Board.characters[pusher]);
		if (pusher >= 16)
			this.startMoving(Board.crates[pusher - 16]);
		obstacle.pusherIndex = -1;
		final int cellX = obstacle.posX - 8 >> 4;
		final int cellY;
		final int idx = (cellY = obstacle.posY - 14 >> 4) * Board.mapWidth + cellX;
		if ((Board.tiles[idx] & 0x1000) >> 12 == 1)
			this.triggerSwitch(cellX, cellY);
		final int touch;
		if ((touch = Board.level.touchTile(obstacle.posX - 8, obstacle.posY - 14)) == 0 && obstacle.active)
		{
			// Any other obstacle at a different position puts this one on the lower layer; one at
			// the same position does so unless this one is upper and that one lower.
			for (int j = this.obstacleCount - 1; j >= 0; --j)
			{
				if (i != j)
				{
					if (this.obstacles[i].posX == this.obstacles[j].posX && this.obstacles[i].posY == this.obstacles[j].posY)
					{
						if (!this.obstacles[i].onUpperLayer || this.obstacles[j].onUpperLayer)
						{
							obstacle.onUpperLayer = false;
							obstacle.yOffset = 0;
						}
					}
					else
					{
						obstacle.onUpperLayer = false;
						obstacle.yOffset = 0;
					}
				}
			}
		}
		if ((Board.tiles[idx] & 0x4000) >> 14 == 1 && (Board.tiles[idx] & 6) >> 1 > 0 && (Board.tiles[idx] & 0x20) >> 5 == 0)
		{
			Board.tiles[idx] ^= 0x20;
			Board.tiles[idx] -= 2;
			obstacle.active = false;
			obstacle.yOffset = -5;
			Board.level.invalidateCell(cellX, cellY);
		}
		if (touch == 32)
		{
			obstacle.onUpperLayer = true;
			obstacle.yOffset = 5;
		}
	}
}

/**
 * Waits for a boundary tick so positions stay on multiples of the new step. It then sets each
 * moving piece's speed to moveStep, keeping its sign, and recomputes moveInterval: going from
 * moveStep 4 to 8 cuts moveInterval from 4 to 2.
 */
private void rescaleVelocities()
{
	if (this.tickCounter == 0)
	{
		for (int i = 0; i < Board.characterCount; ++i)
		{
			if (Board.characters[i].velocityX > 0)
				Board.characters[i].velocityX = Board.moveStep;
			else if (Board.characters[i].velocityX < 0)
				Board.characters[i].velocityX = -Board.moveStep;
			if (Board.characters[i].velocityY > 0)
				Board.characters[i].velocityY = Board.moveStep;
			else if (Board.characters[i].velocityY < 0)
				Board.characters[i].velocityY = -Board.moveStep;
		}
		for (int i = 0; i < Board.crateCount; ++i)
		{
			if (Board.crates[i].velocityX > 0)
				Board.crates[i].velocityX = Board.moveStep;
			else if (Board.crates[i].velocityX < 0)
				Board.crates[i].velocityX = -Board.moveStep;
			if (Board.crates[i].velocityY > 0)
				Board.crates[i].velocityY = Board.moveStep;
			else if (Board.crates[i].velocityY < 0)
				Board.crates[i].velocityY = -Board.moveStep;
		}
		Board.needsRescale = false;
		this.moveInterval = 16 / Board.moveStep;
	}
}

}
