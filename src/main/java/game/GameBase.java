/*
 * Holds the game's shared state in static fields and moves the units stored in objectTable, once
 * per call to drawCars, along lanes past stop lines. Each row of objectTable is one unit:
 * column 0 is its direction 1 to 4 (0 marks a free slot), column 1 its lane, columns 4 and 7 its x
 * and y, column 3 its speed and column 6 its state. Columns 5 and 9 link each unit to the unit
 * ahead of it and the unit behind it. cellHeads keeps, for each of 16 direction-lane lists, the
 * unit that joined that list last, so a newly placed unit links in behind it. Each call fills free
 * slots, steps units while keeping gaps, moves units past the crossing into an exit list, and
 * frees units that leave the screen, updating score, bonus counters and the game-over path as it
 * goes.
 */
package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import wrapper.WrapperMIDlet;

/**
 * Nearly all state is static, so every instance and every caller shares one objectTable, one set
 * of list heads and one set of sprite sheets.
 */
/**
 * A MIDP Canvas subclass whose methods touch only static fields, so every instance and caller
 * reads and changes the same object table.
 */
/**
 * Canvas subclass providing drawing helpers and screen rendering.
 */
// Menu, panel and dialog drawing code of GameBase, together with its static tables
// and state fields, which the unit movement and play drawing code in this class share.
/**
 * Canvas whose state is almost all static, so every instance and helper shares one set of values;
 * only gameThread, randomSeed and the highlight point belong to the instance.
 */
/**
 * Canvas subclass whose instance methods read and write the static fields below, so level, score
 * and sound state outlive any single instance.
 */
/**
 * A Canvas subclass whose state is almost all static and shared game-wide; only a few values such
 * as lastKeyCode, pendingIndex, randomSeed and the slot and highlight coordinates belong to the
 * instance.
 */
public class GameBase extends Canvas
{
    public boolean sizeChanged = false;
    /**
     * Set when the game is to end; the game loop polls it and stops.
     */
    public static boolean exitRequested;
    public Thread gameThread;
    // Graphics context used for drawing.
    /**
     * Target of every drawing helper called here; drawLabeledButton narrows its clip for labels
     * raised above the bottom edge.
     */
    /**
     * drawSprite compares its argument against bufferGraphics by reference to choose the buffer
     * path or the screen path.
     */
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    /**
     * Picks one of two layouts: the menu offset of -7 or -12 pixels and the banner y of 2 or 0.
     */
    // Selects the title banner's vertical offset (2 when set, 0 otherwise).
    /**
     * When false, drawDialogFrame lifts its frame 4 pixels higher.
     */
    public static boolean largeLayout = true;
	/**
	 * Neighbouring entries bound one strip of tileSheet, so 17 offsets give 16 strips; strip i is
	 * barOffsets[i+1]-barOffsets[i] wide, e.g. strip 2 is 31-18 = 13 pixels.
	 */
    public static final int[] barOffsets = {
        0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176
    };
    /**
     * Indexed by pattern 0 to 3 in drawResultsTally; each entry plus 7 is the source x of a
     * 4-pixel-high strip cut from arrowImage4, e.g. pattern 2 reads from x 26.
     */
    public static final int[] firstStripSrcX = {14, 15, 19, 24};
    public static final int[] secondStripSrcX = {0, 4, 9, 13};
    /**
     * Source widths of those strips, paired with firstStripSrcX and secondStripSrcX by the same pattern
     * index.
     */
    public static final int[] firstStripWidth = {4, 5, 4, 1};
    public static final int[] secondStripWidth = {4, 5, 4, 1};
    /**
     * Destination x offsets from iconX for the two strips drawn per pattern in drawResultsTally.
     */
    public static final int[] firstStripDx = {6, 2, 0, 7};
    public static final int[] secondStripDx = {0, 1, 5, 0};
    /**
     * Destination y offsets added to originY + 72 for the same strips.
     */
    public static final int[] firstStripDy = {2, 4, 6, 3};
    public static final int[] secondStripDy = {0, 0, 2, 7};
    /** Horizontal offset per screen quadrant, indexed by {@link #regionOf(int, int)}. */
    public static final int[] quadrantOffsetX = {5, 5, -2, -2};
    /** Vertical offset per screen quadrant, indexed by {@link #regionOf(int, int)}. */
    public static final int[] quadrantOffsetY = {6, 8, 6, 8};
    public static int gameMode;
    public static boolean paused;
    public static boolean needsRepaint;
    public static boolean inputLocked;
    /**
     * drawCars compares this against 4120, 4121, 12292, 12294 and sets it to 12297 when the
     * score runs out.
     */
    /**
     * updateSpriteAi leaves all positions and steps untouched while this is 4120 or 4121, and
     * trySetPosition compares it with 12292.
     */
    // Current screen state.
    /**
     * Current screen code; drawButtons compares it against fixed values to choose labels, and
     * drawColourGame lifts its panel 10 pixels more for value 12292.
     */
    /** Current screen state. */
    public static int screenState;
    /**
     * Used as the right and bottom limits of the off-screen test and the on-screen test for the
     * score penalty.
     */
    // Screen width in pixels.
    /** Display screen width in pixels. */
    /**
     * These bound the tiling and dash loops and are the rectangle that drawImageInBuffer resets
     * the buffer clip to after every draw.
     */
    public static int screenWidth;
    // Screen height in pixels.
    /** Display screen height in pixels. */
    public static int screenHeight;
    /**
     * Zero or less means nothing is waiting, and a newer request overwrites a key that has not
     * been played yet.
     */
    public static int pendingKey;
    public static int flashCount;
    public static int boardX;
    public static int scrollOffset;
    public static int menuIndex;
    public static int menuTop;
    public static int menuLeft;
    public static int itemCount;
    public static int selectedItem;
    /**
     * Serves as the vertical pitch between option rows in drawSettingsPanel and as the row size
     * that getItemSize returns for id 4112.
     */
    public static int optionRowHeight;
    /**
     * Page count, rounded up from wrappedLineCount by the lines per page.
     */
    public static int pageCount;
    public static int blinkTimer;
    public int lastKeyCode = -1;
    public static long startTime;
    /**
     * Also holds the state of nextRandom, which replaces it on every call.
     */
    public static long elapsedTime;
    // Origin of the current panel's content.
    /**
     * Drawing origin shared by the panel methods, which take 44 from originY (and 10 more on
     * screen 12292) while drawing and add it back before returning.
     */
    public static int originX;
    /**
     * drawCharacterPanel shifts this and originX many times while drawing, and each page's shifts
     * cancel out so both hold their old values after the call.
     */
    public static int originY;
    public static int carCount;
    /**
     * The score penalty in drawCars fires only when this is a multiple of 20, and game over
     * and some tutorialStep advances reset it to 0.
     */
    // Frame counter driving the blinking and sprite animations.
    /**
     * Frame count that clocks the three panels; each compares it with thresholds such as 23, 35,
     * 40, 40 + writingTime and meterLimit.
     */
    public static int frame;
    public static int boardY;
    // Character buffer for laid-out text.
    /**
     * Passed together with lineBreaks to measureText, whose returned line count is stored in
     * wrappedLineCount.
     */
    /**
     * measureText ignores it and lineBreaks and wraps into TextTable.entries, which drawList paints
     * from rangeStart up to rangeEnd.
     */
    public static char[] textBuffer = new char[1024];
    // Line positions for laid-out text.
    public static int[] lineBreaks = new int[60];
    public static int textLineCount;
    // Number of lines of the laid-out text.
    /**
     * Number of wrapped lines from the last wrapText call; divided by lines per page to get
     * pageCount.
     */
    public static int wrappedLineCount;
    public static int[] nameWidths = new int[6];
    /**
     * Chooses which half of the two-choice toggle is redrawn in the current style: 0 picks the
     * first text, anything else the second.
     */
    public static int soundOn;
    /**
     * Lowered by the phase 6 penalty and clamped at 0, which triggers game over.
     */
    public static int baseScore;
    public static int congestion;
    /**
     * Scales the penalty as 2 * boardWidth / 100 with integer division, so values below 50 cost
     * nothing.
     */
    public static int boardWidth;
    public static final int[] colorRed = {255, 0, 0};
    public static final int[] colorYellow = {255, 255, 0};
    public static final int[] colorGreen = {0, 255, 0};
    public static int bonusCounter;
    /**
     * Total shown after the slash in drawGameOverPanel and used there as the divisor that scales the
     * bar.
     */
    public static int qualityTarget;
    public static int carsPassed;
    public static int dialogX;
    public static int extent;
    public static int bonusCount;
    public static int riseOneCount;
    public static int noRiseCount;
    public int lastAction = -1;
    public static int riseTwoWeight;
    public static int riseOneWeight;
    public static int noRiseWeight;
    public static int scoreRoll;
    public static int lineCount;
    public static int alertShown;
    public static int forcedMode;
    public static int labelHeight;
    public static int buttonWidth;
    public static int effectType;
    public static int effectTimer;
    /**
     * Shared colour handed to drawPrimitive; drawLaneMarks and drawUnitAt overwrite it, and
     * drawMapNumbers uses whatever value it currently holds.
     */
    public static int bgColor;
    public static int backgroundColor;
    public static int shadowOffsetX;
    public static int shadowOffsetY;
    /**
     * Selects the row of MapData.spriteRectsC used for every crossing and stop-line test.
     */
    /**
     * Selects the row of MapData.spriteRects and spriteRectsB; every stopping limit in the
     * movement code comes from that row, so changing it mid-sequence moves the targets.
     */
    /**
     * Row index into MapData.spriteRects, spriteRectsC and spriteRectsD, selecting which map
     * layout every drawing method renders.
     */
    public static int layoutIndex;
    public static int tutorialScene;
    public static int bestRecord;
    public static boolean bannerShown;
    public static int pendingAction;
    public static int rewardAmount;
    public static int comboCount3;
    public static int tickC;
    public static int tickD;
    /**
     * drawRoadTiles multiplies this by 16 to pick the source column of the tile image, so choice =
     * 2 takes pixels 32–47.
     */
    public static int choice;
    public static int endlessLevel;
    /**
     * Counts units freed while screenState is 12294.
     */
    public static int hintLevel2;
    public static int menuRow;
    public static int menuCol;
    public static int crashX;
    public static int crashY;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Sixteen list ends indexed by (direction - 1) * 4 + lane, each holding the slot that joined
     * that list last, or -500 when the list is empty.
     */
    /**
     * Heads of up to 16 doubly linked lists of objectTable rows, with -500 meaning empty;
     * advanceUnit removes from index (direction-1)*4+routeSlot and inserts at an index built from
     * 11 or 19.
     */
    /**
     * Grouped four per direction kind, starting at (kind - 1) * 4; trySetPosition tests the first
     * or second entry of a group against -500, picking which one by slot 1.
     */
    public static int[] cellHeads = new int[16];
    public static int bonusLevel;
    /**
     * Sixty unit rows of 15 columns; a row whose column 0 is 0 is free and gets respawned on the
     * next drawCars call.
     */
    /**
     * Slots used here: 0 entry kind 1 to 4, 1 lane 0 or 1, 2 and 3 per-unit values, 4 and 7 the
     * two coordinates, 5 the row index of the unit to queue behind, 6 the action code, 10 the
     * queue gap and 14 a saved copy of slot 6.
     */
    /**
     * Fields 5 and 9 link rows into the cellHeads lists. A row must be unlinked before fields 0 or
     * 1 change, because the removal index is computed from them.
     */
    // Per object: slot 5 holds the index of the object ahead, or -500 when there is none.
    /**
     * Sixty object rows of fifteen int columns each, indexed by the eventId, otherId and idx
     * arguments below.
     */
    // per note: [0] kind, [4] x, [7] y, [8] progress, [9] linked note, [11] grade
    /**
     * Up to 60 objects of 15 ints each. Column 0 is read as the object type for the badge marker,
     * and columns 4 and 7 as the x and y for the highlight box.
     */
    /**
     * One row per entity; drawMarker reads column 0 to choose the side, 1 to 4, when it is called
     * with edgeIndex 0.
     */
    /**
     * drawCars visits rows only below carCount, which loadLevel never sets above 50.
     */
    public static int[][] objectTable = new int[60][15];
    public static int cellSpace;
    public static int drawDialog;
    public static int counterAw;
    public static boolean levelLoaded;
    public static int levelCount;
    public static int livesLeft = 5;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int scoreX;
    public static int scoreY;
    public static int timerX;
    public static int timerY;
    public static boolean savedMode;
    public static boolean busy;
    public static int waitTicks;
    public static boolean introShown = false;
    public static int introTimer;
    public static int introStep;
    public static boolean helpShown = false;
    public static int helpPage;
    public static int helpPageCount;
    public static int scrollY;
    public static int scrollMax;
    public static int arrowTimer;
    public static int keyRepeat;
    public static int keyHoldTime;
    public int pendingIndex = -1;
		/*
         0 - direction: 1~4
	     1 - routeSlot
	     2 - tile row + 1
	     4 - x
	     5 - next index in the slot list, -500 = none
	     6 - state
	     7 - y
	     8 - collision marker, reset to -1
	     9 - previous index in the slot list, -1 = list head
	    12 - move counter
	    13 - hit count
		 */
    public long randomSeed;
    public static int[] saveData = new int[44];
    public static int levelTime;
    public static int levelTimeLimit;
    /**
     * Bonus counting in drawCars happens only while this is a multiple of 3.
     */
    public static int currentLevel;
    public static int carsTarget;
    public static int crashCount;
    public static int spawnTimer;
    public static int spawnInterval;
    public static int spawnCount;
    public static int lightTimer;
    public static int lightPhase;
    public static int lightCycle;
    public static int pedTimer;
    public static int pedCount;
    public static int waveIndex;
    public static int waveCount;
    public static int trafficDensity;
    public static int maxSpeed;
    public static int minSpeed;
    public static int scoreMultiplier;
    public static int streakCount;
    public static int bestStreak;
    public static int totalScore;
    public static boolean targetLocked;
    public static int targetTimer;
    /**
     * The slot of the unit under special control, or -1 once that unit has left the screen.
     */
    /**
     * Holds a row index of objectTable; updateAction only fills it while it is -1, and this class
     * never clears it.
     */
    /**
     * Row index of the one unit that advanceUnit and drawUnit treat specially.
     */
    public static int targetIndex;
    public static int phaseTimer;
    /**
     * Counts penalty hits and is cleared when the bonusTimer countdown ends.
     */
    /**
     * Graded by drawStatusIcon: 0 gives 10 points, 1 to 5 give 3, more give 0.
     */
    public static int hitCount;
    /**
     * Holds direction * 100 + 10 while counting down, so the hundreds digit keeps the direction of
     * the freed target.
     */
    public static int bonusTimer;
    public static int bonusValue;
    public static int bonusStep;
    public static int[] laneCounts = new int[4];
    public static int[] laneWaits = new int[4];
    public static int laneCursor;
    public static int starCount;
    public static int starTarget;
    public static int medalLevel;
    public static int rankIndex;
    public static int recordScore;
    public static int recordLevel;
    public static int unlockedLevels;
    public static int selectedLevel;
    /**
     * Read only by trySetPosition, which skips the slot 8 increment when screenState is 12292 and
     * this is below 8.
     */
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int[] starThresholds = new int[3];
    public static boolean recordBroken;
    /**
     * bonusKind and bonusSubKind pick which coinCounts entry a scoring result increments; the
     * mapping differs between the three panels.
     */
    public static int bonusKind;
    public static boolean goalReached;
    public static boolean bonusEnabled;
    /**
     * Two counters that drawCars raises, chosen by bonusKind, bonusSubKind, focusState and
     * unit columns 2 and 14.
     */
    /**
     * Progress for the two current goals. drawGoalCounter clamps it to the target, and
     * drawStageIntro zeroes it while the goal box is shown.
     */
    /**
     * Two counters the panels increment on a scoring result when bonusEnabled is set and
     * currentLevel is a multiple of 3.
     */
    public static int[] coinCounts = new int[2];
    public static boolean[] missionGoals = new boolean[2];
    public static int bonusSubKind;
    /**
     * Set to 20 on every bonus count.
     */
    public static int bonusFlash;
    public static int messageTimer;
    public static int specialType;
    public static int shakeTimer;
    public static int shakeOffset;
    public static boolean vibrationOn;
    public static byte difficulty;
    public static int menuSelection;
    public static int[] menuOptions = new int[6];
    public static int confirmChoice;
    public static int commandTimer;
    /**
     * The sound currently treated as playing, together with commandTime, when it started;
     * playSound adds a per-sound duration to commandTime to decide when it has expired.
     */
    public static int currentCommand;
    public static long lastFrameTime;
    public static int heldKey = -1;
    public static int releasedKey = -1;
    public static int keyRepeatTimer;
    public static Image storyImage;
    public static Image backBuffer;
    public static Image menuObjectImage;
    /**
     * Only element 0 is drawn here, by drawProgress.
     */
    public static Image[] loadingImages = new Image[2];
    public static Image splashImage;
    public static Image roadImage;
    public static Image titleBackImage;
    public static Image titleBannerImage;
    public static Image bubbleImage;
    public static Image actorSheet;
    /**
     * A sheet of 7x7 tiles addressed at source offsets 0, 7 and 14 on each axis: corners, edges
     * and side pieces for drawFrame.
     */
    public static Image frameSprite;
    public static Image buttonSprite;
    public static Image arrowSprite;
    public static Image digitImage;
    public static Image arrowImage;
    public static Image whereSheet;
    public static Image turtleSheet;
    public static Image iconImage;
    public static Image cityImage;
    public static Image headerImage;
    public static Image cursorImage;
    public static Image bonusSheet;
    public static Image arrowImage3;
    public static Image tileSheet;
    public static Image iconSheet;
    public static Image hudSheet;
    public static Image arrowImage4;
    public static Image starImage;
    public static Image buttonSheet;
    public static Image frameImage;
    public static Image footerImage;
    public static Image effectSheet;
    public static Image lampSheet;
    public static Image carSheet;
    public static Image signSheet;
    public static Image pedSheet;
    // Source x offsets of the option icons in the sprite sheet.
    public static final int[] tabOffsets = {0, 8, 20, 29, 38};
    // Widths of the option icons in the sprite sheet.
    public static final int[] tabWidths = {8, 12, 9, 9, 11};
    /**
     * Looked up through normalNames and endlessNames; an id at or past the end of this table
     * shows text 31 instead of a name.
     */
    public static final String[] characterNames = {
        "Nemo", "Lightning", "Jack", "Aladdin", "Cinderella", "Kermit", "Miss Piggy", "Fozzie Bear", "Gonzo", "Big Bird"
    };
    /**
     * Name indices for the rows of the first stats table, paired by position with normalMonths; the
     * loop runs to this array's length, so normalMonths must be at least as long.
     */
    public static byte[] normalNames = {0, 1, 2, 3, 4};
    /**
     * Name indices for the rows of the second stats table, paired by position with endlessScores,
     * which must be at least as long.
     */
    public static byte[] endlessNames = {5, 6, 7, 8, 9};
    /**
     * Values shown in the first stats table; any value above 999 is displayed as 999.
     */
    public static int[] normalMonths = {14, 22, 29, 43, 85};
    /**
     * Values shown after text 15 in the second stats table, one per row of endlessNames.
     */
    public static int[] endlessScores = {50, 32, 18, 12, 2};
	/**
	 * Built lazily by initSlotOffsets and null until then, so drawSlot only works after
	 * drawLevelPanel has called it.
	 */
    public int[] slotX;
    public int[] slotY;
    public static final int[] durationTable = {2, 10, 3, 5, 4, 6, 9, 5, 3, 8, 5, 8, 4, 4, 8};
    public static int cursorLimit;
    public static int menuWidth;
    public static final int[] iconOffsets = {0, 8, 15, 23, 32, 40, 47, 57, 70, 79, 90, 97, 104, 110};
    /**
     * Position of the last sprite with image index 70 found by drawObjectFrame; highlightX is -1
     * when the frame had none.
     */
    public int highlightX;
    public int highlightY;
    /**
     * Frame definitions filled by loadFrames: mapData[frame][entry] holds image index, x and y,
     * and frameCounts[frame] gives the entry count. spriteImages holds the decoded images that
     * those indices refer to.
     */
    public static short[][][] mapData;
    public static short[] frameCounts;
    public static Image[] spriteImages;
    // sounds that are played looped instead of once (indexed by key - 1)
    public static final boolean[] isDeferredKey = {
        false, false, false, false, false, false, true, false, false, false,
        false, false, false, false, false, false, false, false, false, true,
        false, false, false, false, false, false
    };

    public void paint(final Graphics graphics)
    {
    }

    /**
     * Scans the first count rows for units with the same direction as unit index, lane ignored,
     * and returns the largest column 8 among them, or 0 if none is positive; the unit itself is
     * included. Example: units 0 and 3 share direction 2 with column 8 values 7 and 12, so the
     * result for either one is 12.
     */
    public final int maxOffsetInLane(final int index, final int count)
    {
        // Starting at 0 means negative column 8 values never win.
        int largest = 0;
        for (int k = 0; k < count; k++)
        {
            if (objectTable[index][0] == objectTable[k][0] && largest < objectTable[k][8])
                largest = objectTable[k][8];
        }
        return largest;
    }

    // -500 marks a lane slot with no unit in it or no unit ahead
    public final void drawCars(final int count)
    {
        // Each slot below count is visited once per call: a free slot spawns a unit, an occupied
        // one moves, and either may then be freed in the same pass. count must not exceed 60, and
        // every slot index kept in columns 5 and 9 or in cellHeads must be below it.
        for (int i = 0; i < count; i++) {
            if (objectTable[i][0] == 0) {
                // The cellHeads index built below stays within 0 to 15 only if resetUnit leaves
                // direction in 1 to 4 and lane in 0 to 3.
                resetUnit(i);

                // The new unit follows whichever unit joined its list last. Example: direction 3,
                // lane 2 uses list (3 - 1) * 4 + 2 = 10.
                objectTable[i][5] = cellHeads[(objectTable[i][0] - 1) * 4 + objectTable[i][1]];

                if (objectTable[i][5] != -500) {
                    // The unit ahead records the new one as its follower in column 9, which
                    // completes the two-way link.
                    objectTable[objectTable[i][5]][9] = i;
                } else {
                    // With no unit ahead, column 8 takes the highest column 8 found among units of
                    // the same direction.
                    objectTable[i][8] = maxOffsetInLane(i, count);
                }

                // Making the new unit the list end means the next spawn in this lane links in
                // behind it.
                cellHeads[(objectTable[i][0] - 1) * 4 + objectTable[i][1]] = i;

                updateAction(i);
            } else {
                // The target is switched from state 0 or 2 to state 1 before advanceUnit runs, so
                // the state-1 clamps below apply to it in this same call.
                if (targetIndex == i &&
                        (objectTable[i][6] == 0 || objectTable[i][6] == 2)) {
                    objectTable[i][6] = 1;
                }

                advanceUnit(i);

                // In screen states 4120 and 4121 units neither cross nor move here; only the
                // damage update (not in 4120) and the off-screen check still run.
                if (screenState != 4120 && screenState != 4121) {

                    // A state 4 unit leaves its approach list once it is 5 px beyond a stop-line
                    // entry. Direction 1 leaves when y exceeds spriteRectsC[layoutIndex][9] + 5; direction 2
                    // leaves when its far edge x + 13 is below spriteRectsC[layoutIndex][12] - 5.
                    if (objectTable[i][6] == 4) {
                        if ((objectTable[i][0] == 1 && objectTable[i][7] > MapData.spriteRectsC[layoutIndex][9] + 5) ||
                                (objectTable[i][0] == 2 && objectTable[i][4] + 14 - 1 < MapData.spriteRectsC[layoutIndex][12] - 5) ||
                                (objectTable[i][0] == 3 && objectTable[i][7] + 14 - 1 < MapData.spriteRectsC[layoutIndex][1] - 5) ||
                                (objectTable[i][0] == 4 && objectTable[i][4] > MapData.spriteRectsC[layoutIndex][4] + 5)) {

                            // The list is emptied only if this unit joined it last; otherwise the
                            // end stays with a later unit.
                            if (cellHeads[(objectTable[i][0] - 1) * 4 + objectTable[i][1]] == i) {
                                cellHeads[(objectTable[i][0] - 1) * 4 + objectTable[i][1]] = -500;
                            }

                            // The follower now has nobody ahead, so from then on it moves by the
                            // free branch below.
                            if (objectTable[i][9] != -1) {
                                objectTable[objectTable[i][9]][5] = -500;
                            }

                            // Column 12 returns to 0 so the movement block below still runs. State
                            // 6 is the state that the off-screen check requires before it frees a
                            // slot.
                            objectTable[i][12] = 0;

                            objectTable[i][6] = 6;
                            objectTable[i][13] = 0;

                            // The exit list index mirrors the lane into another direction's range.
                            // Direction 1 lane 0 gives 11 - 0 - 0 = 11 and direction 3 lane 1
                            // gives 11 - 8 - 1 = 2. Direction 2 lane 0 gives 19 - 4 - 0 = 15 and
                            // direction 4 lane 3 gives 19 - 12 - 3 = 4.
                            if (objectTable[i][0] == 1 || objectTable[i][0] == 3) {
                                objectTable[i][5] = cellHeads[11 - (objectTable[i][0] - 1) * 4 - objectTable[i][1]];
                                cellHeads[11 - (objectTable[i][0] - 1) * 4 - objectTable[i][1]] = i;
                            } else if (objectTable[i][0] == 2 || objectTable[i][0] == 4) {
                                objectTable[i][5] = cellHeads[19 - (objectTable[i][0] - 1) * 4 - objectTable[i][1]];
                                cellHeads[19 - (objectTable[i][0] - 1) * 4 - objectTable[i][1]] = i;
                            }

                            if (objectTable[i][5] != -500) {
                                objectTable[objectTable[i][5]][9] = i;
                            }

                            // The unit has just joined the end of the exit list, so it has no
                            // follower yet.
                            objectTable[i][9] = -1;
                        }
                    }

                    // The whole movement step runs only while column 12 is 0 or 10; any other
                    // value skips it for this call.
                    if (objectTable[i][12] == 0 || objectTable[i][12] == 10) {
                        // Speed rises by 1 per call while a unit is ahead and this unit is past
                        // the crossing, or is in state 4 behind a unit not in state 3. No cap is
                        // applied here; the gap clamps below stop it from overrunning.
                        if (objectTable[i][5] >= 0 && (objectTable[i][6] == 6 || (objectTable[i][6] == 4 && objectTable[objectTable[i][5]][6] != 3))) {
                            objectTable[i][3]++;
                        }

                        // Extra push for the selected unit in modes 5 and 6
                        if (targetIndex == i && focusState == 5) {
                            // In phase 5 a crossed target moves by its speed, otherwise by a fixed
                            // 3 px. Direction 1 adds to y, 2 subtracts from x, 3 subtracts from y
                            // and 4 adds to x. The regular step below is skipped for it, so it
                            // moves once per call.
                            if (objectTable[i][6] == 6) {
                                if (objectTable[i][0] == 1)
                                    objectTable[i][7] += objectTable[i][3];
                                else if (objectTable[i][0] == 2)
                                    objectTable[i][4] -= objectTable[i][3];
                                else if (objectTable[i][0] == 3)
                                    objectTable[i][7] -= objectTable[i][3];
                                else if (objectTable[i][0] == 4)
                                    objectTable[i][4] += objectTable[i][3];
                            } else if (objectTable[i][0] == 1)
                                objectTable[i][7] += 3;
                            else if (objectTable[i][0] == 2)
                                objectTable[i][4] -= 3;
                            else if (objectTable[i][0] == 3)
                                objectTable[i][7] -= 3;
                            else if (objectTable[i][0] == 4)
                                objectTable[i][4] += 3;
                        } else if (targetIndex == i && focusState == 6) {
                            // Phase 6 moves the target by speed + 2, e.g. speed 4 gives 6 px.
                            if (objectTable[i][0] == 1)
                                objectTable[i][7] += objectTable[i][3] + 2;
                            else if (objectTable[i][0] == 2)
                                objectTable[i][4] -= objectTable[i][3] + 2;
                            else if (objectTable[i][0] == 3)
                                objectTable[i][7] -= objectTable[i][3] + 2;
                            else if (objectTable[i][0] == 4)
                                objectTable[i][4] += objectTable[i][3] + 2;
                        }

                        // Movement per direction
                        if (objectTable[i][5] == -500) {
                            // With nobody ahead the unit steps freely. A state 1 unit of direction
                            // 1 is also held 15 px (13 + 2) short of the last unit in cellHeads[11
                            // - lane], the exit list it will join after crossing.
                            if (objectTable[i][0] == 1) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6)) {
                                    objectTable[i][7] += objectTable[i][3];
                                }

                                if (objectTable[i][6] == 1 && cellHeads[11 - objectTable[i][1]] != i &&
                                        cellHeads[11 - objectTable[i][1]] != -500 &&
                                        objectTable[i][7] > objectTable[cellHeads[11 - objectTable[i][1]]][7] - 13 - 2) {
                                    objectTable[i][7] = objectTable[cellHeads[11 - objectTable[i][1]]][7] - 13 - 2;
                                }
                            } else if (objectTable[i][0] == 2) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6)) {
                                    objectTable[i][4] -= objectTable[i][3];
                                }

                                // Direction 2 is clamped to 15 px right of the last unit in exit
                                // list 15 - lane.
                                if (objectTable[i][6] == 1 && cellHeads[11 - objectTable[i][1]] != i &&
                                        cellHeads[15 - objectTable[i][1]] != -500 &&
                                        objectTable[i][4] <= objectTable[cellHeads[15 - objectTable[i][1]]][4] + 14 + 1) {
                                    objectTable[i][4] = objectTable[cellHeads[15 - objectTable[i][1]]][4] + 13 + 2;
                                }
                            } else if (objectTable[i][0] == 3) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6)) {
                                    objectTable[i][7] -= objectTable[i][3];
                                }

                                // Direction 3 uses exit list 3 - lane and stays 15 px below that
                                // unit.
                                if (objectTable[i][6] == 1 && cellHeads[11 - objectTable[i][1]] != i &&
                                        cellHeads[3 - objectTable[i][1]] != -500 &&
                                        objectTable[i][7] <= objectTable[cellHeads[3 - objectTable[i][1]]][7] + 14 + 1) {
                                    objectTable[i][7] = objectTable[cellHeads[3 - objectTable[i][1]]][7] + 13 + 2;
                                }
                            } else if (objectTable[i][0] == 4) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6)) {
                                    objectTable[i][4] += objectTable[i][3];
                                }

                                // Direction 4 uses exit list 7 - lane and stays 15 px left of that
                                // unit.
                                if (objectTable[i][6] == 1 && cellHeads[11 - objectTable[i][1]] != i &&
                                        cellHeads[7 - objectTable[i][1]] != -500 &&
                                        objectTable[i][4] >= objectTable[cellHeads[7 - objectTable[i][1]]][4] - 13 - 2) {
                                    objectTable[i][4] = objectTable[cellHeads[7 - objectTable[i][1]]][4] - 13 - 2;
                                }
                            }
                        } else {
                            // With a unit ahead, the step is applied first and then cut back so at
                            // least 15 px remain. Example: unit ahead at y 100 and this unit
                            // stepped to y 90, so it is clamped to 85.
                            if (objectTable[i][0] == 1) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6))
                                    objectTable[i][7] += objectTable[i][3];

                                if (objectTable[i][7] > objectTable[objectTable[i][5]][7] - 13 - 2) {
                                    objectTable[i][7] = objectTable[objectTable[i][5]][7] - 13 - 2;
                                    // A phase 6 target held behind another unit loses 2 *
                                    // boardWidth / 100 points on every 20th frame while its
                                    // position passes the range check. Example: boardWidth 250
                                    // costs 500 / 100 = 5 points per hit.
                                    if (focusState == 6 && targetIndex == i && frame % 20 == 0 && objectTable[i][7] > 0) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        // At zero the score is clamped, command 24 is requested,
                                        // the screen switches to 12297 and GameFlow.onGameOver
                                        // runs. The loop still finishes the remaining slots in
                                        // this call.
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            playSound(24);
                                            screenState = 12297;
                                            frame = 0;
                                            GameScreen.onGameOver();
                                        }
                                    }
                                }
                            } else if (objectTable[i][0] == 2) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6))
                                    objectTable[i][4] -= objectTable[i][3];

                                if (objectTable[i][4] < objectTable[objectTable[i][5]][4] + 13 + 2) {
                                    objectTable[i][4] = objectTable[objectTable[i][5]][4] + 13 + 2;
                                    if (focusState == 6 && targetIndex == i && frame % 20 == 0 && objectTable[i][4] < screenWidth - 13) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            playSound(24);
                                            screenState = 12297;
                                            frame = 0;
                                            GameScreen.onGameOver();
                                        }
                                    }
                                }
                            } else if (objectTable[i][0] == 3) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6))
                                    objectTable[i][7] -= objectTable[i][3];

                                if (objectTable[i][7] < objectTable[objectTable[i][5]][7] + 13 + 2) {
                                    objectTable[i][7] = objectTable[objectTable[i][5]][7] + 13 + 2;
                                    if (focusState == 6 && targetIndex == i && frame % 20 == 0 && objectTable[i][7] < screenHeight - 13) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            playSound(24);
                                            screenState = 12297;
                                            frame = 0;
                                            GameScreen.onGameOver();
                                        }
                                    }
                                }
                            } else if (objectTable[i][0] == 4) {
                                if (targetIndex != i || (focusState != 5 && focusState != 6))
                                    objectTable[i][4] += objectTable[i][3];

                                if (objectTable[i][4] > objectTable[objectTable[i][5]][4] - 13 - 2) {
                                    objectTable[i][4] = objectTable[objectTable[i][5]][4] - 13 - 2;
                                    if (focusState == 6 && targetIndex == i && frame % 20 == 0 && objectTable[i][4] > 0) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            playSound(24);
                                            screenState = 12297;
                                            frame = 0;
                                            GameScreen.onGameOver();
                                        }
                                    }
                                }
                            }
                        }

                        // After stepping, each direction hands trySetPosition a coordinate 1 px
                        // past a stop-line entry, with the 13 px length also taken off for
                        // directions 1 and 4, plus three fixed numbers per direction.
                        if (objectTable[i][0] == 1)
                            trySetPosition(i, MapData.spriteRectsC[layoutIndex][1] - 13 - 1, 14, 6, 11);
                        else if (objectTable[i][0] == 2)
                            trySetPosition(i, MapData.spriteRectsC[layoutIndex][4] + 1, 2, 10, 15);
                        else if (objectTable[i][0] == 3)
                            trySetPosition(i, MapData.spriteRectsC[layoutIndex][9] + 1, 6, 14, 3);
                        else if (objectTable[i][0] == 4)
                            trySetPosition(i, MapData.spriteRectsC[layoutIndex][12] - 13 - 1, 10, 2, 7);
                    }
                }

                // Runs for every occupied slot except in screen state 4120, so in 4121 damage
                // still updates though movement was skipped.
                if (screenState != 4120) {
                    updateNote(i);
                }
            }

            // Only a crossed unit (state 6) is freed, and only once it is more than 43 px past the
            // left or top edge or 30 px past the right or bottom edge. Units that have not crossed
            // are never freed here, however far out they are.
            if ((objectTable[i][4] < -43 || objectTable[i][4] > screenWidth + 30 ||
                    objectTable[i][7] < -43 || objectTable[i][7] > screenHeight + 30) &&
                    objectTable[i][6] == 6) {

                if (screenState == 12294) {
                    hintLevel2++;
                }

                if (targetIndex == i) {
                    // Which counter rises depends on bonusKind, bonusSubKind and focusState;
                    // bonusKind 5 counts phase 6 in counter 0 and phase 5 in counter 1.
                    if (currentLevel % 3 == 0 && bonusEnabled) {
                        if (bonusKind == 3 && bonusSubKind == 0 && focusState == 5) {
                            coinCounts[0]++;
                            bonusFlash = 20;
                        }
                        if (bonusKind == 4 && bonusSubKind == 0 && focusState == 6) {
                            coinCounts[0]++;
                            bonusFlash = 20;
                        }
                        if (bonusKind == 5 && bonusSubKind == 0) {
                            if (focusState == 6) {
                                coinCounts[0]++;
                                bonusFlash = 20;
                            }
                            if (focusState == 5) {
                                coinCounts[1]++;
                                bonusFlash = 20;
                            }
                        }
                    }

                    // Example: a direction 3 target freed in phase 6 sets bonusTimer to 310,
                    // unless a countdown is already running.
                    if (focusState == 6 && bonusTimer == 0) {
                        bonusTimer = objectTable[i][0] * 100 + 10;
                    }

                    // Only phases 1, 5 and 6 fall back to phase 0 with command 0; the alert and
                    // effect are cleared for every phase.
                    targetIndex = -1;

                    if (focusState == 1 || focusState == 5 || focusState == 6) {
                        currentCommand = 0;
                        focusState = 0;
                    }

                    alertShown = 0;
                    effectType = 0;
                    effectTimer = 0;
                } else {
                    // Non-target units count by column 14 and, for kinds 4 and 5, also column 2;
                    // bonusKind values with no case leave both counters unchanged.
                    if (currentLevel % 3 == 0 && bonusEnabled) {
                        switch (bonusKind) {
                            case 1:
                                if (objectTable[i][14] == 1) {
                                    coinCounts[0]++;
                                    bonusFlash = 20;
                                }
                                break;
                            case 3:
                                if (bonusSubKind == 1) {
                                    if (objectTable[i][14] == 2) {
                                        coinCounts[0]++;
                                        bonusFlash = 20;
                                    }
                                    if (objectTable[i][14] == 1) {
                                        coinCounts[1]++;
                                        bonusFlash = 20;
                                    }
                                }
                                break;
                            case 4:
                                if (bonusSubKind == 0 && objectTable[i][14] == 0 && objectTable[i][2] == 1) {
                                    coinCounts[1]++;
                                    bonusFlash = 20;
                                }
                                if (bonusSubKind == 1 && objectTable[i][14] == 1 && objectTable[i][2] == 2) {
                                    coinCounts[0]++;
                                    bonusFlash = 20;
                                }
                                break;
                            case 5:
                                if (bonusSubKind == 2) {
                                    if (objectTable[i][14] == 1 && objectTable[i][2] == 3) {
                                        coinCounts[0]++;
                                        bonusFlash = 20;
                                    }
                                    if (objectTable[i][14] == 0 && objectTable[i][2] == 4) {
                                        coinCounts[1]++;
                                        bonusFlash = 20;
                                    }
                                }
                                break;
                        }
                    }

                    // In screen state 12292, chapter 1 advances tutorialStep only at exactly 6 or
                    // from 14 upward, chapter 2 from 6 upward, and each advance restarts
                    // frame.
                    if (screenState == 12292) {
                        if (tutorialScene == 1) {
                            if (tutorialStep == 6 || tutorialStep >= 14) {
                                tutorialStep++;
                                frame = 0;
                            }
                        }
                        if (tutorialScene == 2) {
                            if (tutorialStep >= 6) {
                                tutorialStep++;
                                frame = 0;
                            }
                        }
                    }
                }

                // The follower is unlinked before the row is zeroed, because zeroing loses column
                // 9.
                if (objectTable[i][9] != -1) {
                    objectTable[objectTable[i][9]][5] = -500;
                }

                // Sixteen passes cover every cellHeads entry while only the first 15 touch the
                // row's columns. Zeroing column 0 marks the slot free, so the next call respawns
                // it.
                for (int k = 0; k < 16; k++) {
                    if (k < 15) {
                        objectTable[i][k] = 0;
                    }
                    if (cellHeads[k] == i) {
                        cellHeads[k] = -500;
                    }
                }

                // Set to -1 after zeroing, since 0 would name slot 0 as the follower.
                objectTable[i][9] = -1;
                // Runs once for every unit freed.
                updateScore();
            }
        }

        // While positive the icon is drawn each call. The countdown stops at the next multiple of
        // 100, clearing hitCount too. Example: 310 draws for 10 calls, reaches 300 and resets to
        // 0.
        if (bonusTimer > 0) {
            drawStatusIcon();
            bonusTimer--;
            if (bonusTimer % 100 == 0) {
                bonusTimer = 0;
                hitCount = 0;
            }
        }
    }

    /*
     * Builds and places the moving units kept in objectTable, one row of 15 int slots per unit.
     * resetUnit draws a fresh unit's entry kind, lane and per-unit values from the stage selector
     * layoutIndex. It then calls updatePosition to put the unit at its entry edge, queued behind the
     * unit named in slot 5. updateAction later picks the unit's action code in slot 6 from currentLevel,
     * and may record the unit in targetIndex. All state is shared through static fields, so callers
     * must set layoutIndex, screenState, chapter, tutorialStep, gameSpeed and currentLevel before
     * calling in.
     */
    /**
     * Only entry 0 is written here, set to 2 by certain chapter and tutorialStep cases in
     * updateAction.
     */
    /**
     * One entry per direction kind, indexed by slot 0 minus one, so slot 0 must stay in 1..4 or
     * the lookup fails with an index error.
     */
    /**
     * Lamp state per indicator slot 0 to 3. drawDialog sets every entry to 2 on its first frame,
     * and the label frames draw the lamp in the upper position for 2 and in the lower one for any
     * other value.
     */
    public static int[] signalStates = new int[4];
    /**
     * Number of filled segments shown in the level bar; drawLevelBar fills segments whose index is
     * below it, so 0 to 5 covers the bar.
     */
    public static int gameSpeed;
    public static int signalIndex;

    /**
     * Reinitialises row index as a new unit; slot 5 must already hold a valid row (0 to 59)
     * because updatePosition reads it, and resetUnit never writes slot 5.
     */
    public final void resetUnit(int index) {
        // Each stage value narrows which entry kinds can come out; for layoutIndex outside 0 to
        // 8 no case matches and slot 0 keeps its previous value.
        switch (layoutIndex) {
            case 0:
                objectTable[index][0] = randomRange(1, 3);
                // A draw of 2 is turned into 4, so entry kind 2 never comes from this case.
                if (objectTable[index][0] == 2) {
                    objectTable[index][0] = 4;
                }
                break;
            case 1:
                objectTable[index][0] = randomRange(1, 3);
                if (objectTable[index][0] == 3) {
                    objectTable[index][0] = 4;
                }
                break;
            case 2:
                objectTable[index][0] = randomRange(1, 3);
                if (objectTable[index][0] == 2) {
                    objectTable[index][0] = 4;
                }
                break;
            case 3:
                objectTable[index][0] = randomRange(1, 3);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                objectTable[index][0] = randomRange(1, 4);
                break;
        }
        
        // In screenState 12292 the random kind is overridden: chapter 1 always uses kind 1, and
        // chapter 2 uses kind 2 while tutorialStep is below 6.
        if (screenState == 12292) {
            if (tutorialScene == 1) {
                objectTable[index][0] = 1;
            } else if (tutorialScene == 2 && tutorialStep < 6) {
                objectTable[index][0] = 2;
            }
        }
        
        // Lane 0 is the default; only the stage and kind pairs below redraw it, so other units
        // always use the first lane.
        objectTable[index][1] = 0;
        if (layoutIndex == 1 && objectTable[index][0] == 4) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (layoutIndex == 2 && objectTable[index][0] == 3) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (layoutIndex == 3 && objectTable[index][0] == 1) {
            objectTable[index][1] = randomRange(0, 1);
        }
        
        // This second chain can redraw the lane a second time; for layoutIndex 8 every kind gets
        // a lane draw.
        if (layoutIndex == 5 && (objectTable[index][0] == 2 || objectTable[index][0] == 4)) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (layoutIndex == 6 && (objectTable[index][0] == 1 || objectTable[index][0] == 3)) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (layoutIndex == 7 && (objectTable[index][0] == 1 || objectTable[index][0] == 3)) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (layoutIndex == 8) {
            objectTable[index][1] = randomRange(0, 1);
        }
        
        // Slots 2 and 3 are drawn or set anew on every reset; slot 3 grows with gameSpeed, for
        // example 3 + 2 = 5 when gameSpeed is 2.
        objectTable[index][2] = randomRange(1, 5);
        objectTable[index][3] = 3 + gameSpeed;
        // The gap must be drawn before updatePosition, which spaces this unit 13 plus this value
        // behind its leader.
        objectTable[index][10] = randomRange(5, 10);
        // Mode 1 requests the queued placement, which overwrites the coordinate that runs along
        // the unit's path.
        updatePosition(index, 1);
    }

    /**
     * Sets the unit's action code in slot 6 from currentLevel together with the unit's kind and
     * lane, then applies scripted overrides, turns some code 2 values into 1, and may pick this
     * unit as the target.
     */
    public final void updateAction(int index) {
        // Kind and lane pairs a case does not mention leave slot 6 at its previous value, and so
        // does any currentLevel outside 1 to 15.
        switch (currentLevel) {
            case 1:
                if (objectTable[index][0] == 1) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3) objectTable[index][6] = 1;
                if (objectTable[index][0] == 4) objectTable[index][6] = 0;
                break;
            case 2:
                if (objectTable[index][0] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4) objectTable[index][6] = 1;
                break;
            case 3:
                if (objectTable[index][0] == 1) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = 1;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 4) objectTable[index][6] = 0;
                break;
            case 4:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = 1;
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 2) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3) objectTable[index][6] = randomRange(1, 2);
                break;
            case 5:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 2 || objectTable[index][0] == 4) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3) objectTable[index][6] = randomRange(0, 1);
                break;
            case 6:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) objectTable[index][6] = randomRange(0, 1);
                break;
            case 7:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                break;
            case 8:
                if (objectTable[index][0] == 1) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                if (objectTable[index][0] == 3) objectTable[index][6] = 1;
                break;
            case 9:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4) objectTable[index][6] = randomRange(1, 2);
                break;
            case 10:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4) objectTable[index][6] = randomRange(0, 1);
                break;
            case 11:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = randomRange(0, 1);
                    }
                }
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) objectTable[index][6] = randomRange(1, 2);
                break;
            case 12:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = 1;
                if (objectTable[index][0] == 4) objectTable[index][6] = 0;
                break;
            case 13:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = 1;
                if (objectTable[index][0] == 2 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                break;
            case 14:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 2 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                break;
            case 15:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                break;
        }

        // Under screenState 12292 chapters 1 and 4 force code 1 and set finished; chapter 4, at
        // steps 0 to 4, also rewrites kind, lane, slot 2 and both coordinates, putting the unit at
        // originX + 40 and 0.
        if (screenState == 12292) {
            if (tutorialScene == 1) {
                signalIndex = 1;
                if (tutorialStep == 0) {
                    objectTable[index][6] = 1;
                    signalStates[0] = 2;
                } else if (tutorialStep == 10) {
                    objectTable[index][6] = 1;
                    signalStates[0] = 2;
                } else {
                    objectTable[index][6] = 1;
                }
            } else if (tutorialScene == 4) {
                signalIndex = 1;
                if (tutorialStep >= 0 && tutorialStep <= 4) {
                    objectTable[index][6] = 1;
                    objectTable[index][0] = 1;
                    objectTable[index][1] = 0;
                    objectTable[index][2] = 1;
                    objectTable[index][4] = originX + 40;
                    objectTable[index][7] = 0;
                    if (tutorialStep == 0) {
                        signalStates[0] = 2;
                    }
                }
            }
        }

        // A code of 2, whether drawn above or left from before, is turned into 1 when
        // randomRange(1, 2) returns 1, so only the other outcome keeps it at 2.
        if (objectTable[index][6] == 2 && randomRange(1, 2) == 1) {
            objectTable[index][6] = 1;
        }

        // For currentLevel values divisible by 3 (3, 6, 9, 12, 15, and also 0) slot 14 copies the
        // final code; for other values slot 14 keeps whatever it held.
        if (currentLevel % 3 == 0) {
            objectTable[index][14] = objectTable[index][6];
        }

        // A target is picked only in screenState 12293 with currentLevel at least 3, or in
        // screenState 12294, and only from a unit whose code ended as 1.
        if ((screenState == 12293 && currentLevel >= 3) || screenState == 12294) {
            if (objectTable[index][6] == 1 && targetIndex == -1) {
                // The first qualifying unit whose randomRange(1, carCount) draw equals 1
                // claims targetIndex; later units are skipped until it is reset to -1.
                if (randomRange(1, carCount) == 1) {
                    targetIndex = index;
                }
            }
        }
    }

    // Places the unit at the entry point of its side; with mode 1 it also
    // lines up behind the unit whose index is held in slot 5.
    public final void updatePosition(int index, int mode) {
        // Kind 1 fixes slot 4 from the stage's spriteRects row, using column 0, or column 20 when
        // column 0 is -1, plus 3 and 14 per lane; e.g. column 0 = 40 and lane 1 give 40 + 3 + 14 =
        // 57.
        if (objectTable[index][0] == 1) {
            if (MapData.spriteRects[layoutIndex][0] != -1) {
                objectTable[index][4] = MapData.spriteRects[layoutIndex][0] + 3 + objectTable[index][1] * 14;
            } else {
                objectTable[index][4] = MapData.spriteRects[layoutIndex][20] + 3 + objectTable[index][1] * 14;
            }
            // The unit trails its leader in slot 7 by 13 plus its gap; e.g. leader at -20 with gap
            // 7 gives -40, but a leader at 50 gives 30, which is not below -13, so -13 is used.
            if (mode == 1) {
                if (objectTable[objectTable[index][5]][7] - (13 + objectTable[index][10]) < -13) {
                    objectTable[index][7] = objectTable[objectTable[index][5]][7] - (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][7] = -13;
                return;
            }
        } else if (objectTable[index][0] == 2) {
            // Kind 2 fixes slot 7: column 9 supplies the base when column 8 is not -1, otherwise
            // column 29 does, again plus 3 and 14 per lane.
            if (MapData.spriteRects[layoutIndex][8] != -1) {
                objectTable[index][7] = MapData.spriteRects[layoutIndex][9] + 3 + objectTable[index][1] * 14;
            } else {
                objectTable[index][7] = MapData.spriteRects[layoutIndex][29] + 3 + objectTable[index][1] * 14;
            }
            if (mode == 1) {
                // The queued slot 4 must end beyond screenWidth; e.g. screenWidth 176, leader 200
                // and gap 5 give 218, while a leader at 100 gives 118, so 176 is used.
                if (objectTable[objectTable[index][5]][4] + (13 + objectTable[index][10]) > screenWidth) {
                    objectTable[index][4] = objectTable[objectTable[index][5]][4] + (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][4] = screenWidth;
                return;
            }
        } else if (objectTable[index][0] == 3) {
            // Kind 3 offsets from column 16, or column 4 when column 16 is -1, by subtracting 11
            // and 14 per lane instead of adding.
            if (MapData.spriteRects[layoutIndex][16] != -1) {
                objectTable[index][4] = MapData.spriteRects[layoutIndex][16] - 11 - objectTable[index][1] * 14;
            } else {
                objectTable[index][4] = MapData.spriteRects[layoutIndex][4] - 11 - objectTable[index][1] * 14;
            }
            if (mode == 1) {
                // The queued slot 7 is kept at or beyond screenHeight, so the unit starts at or
                // past that limit.
                if (objectTable[objectTable[index][5]][7] + (13 + objectTable[index][10]) > screenHeight) {
                    objectTable[index][7] = objectTable[objectTable[index][5]][7] + (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][7] = screenHeight;
                return;
            }
        } else if (objectTable[index][0] == 4) {
            // Kind 4 reads column 25 when column 24 is not -1, otherwise column 13, minus 13 and
            // 14 per lane.
            if (MapData.spriteRects[layoutIndex][24] != -1) {
                objectTable[index][7] = MapData.spriteRects[layoutIndex][25] - 13 - objectTable[index][1] * 14;
            } else {
                objectTable[index][7] = MapData.spriteRects[layoutIndex][13] - 13 - objectTable[index][1] * 14;
            }
            if (mode == 1) {
                // Mirrors kind 1 along slot 4: the unit trails its leader at 13 plus gap lower,
                // and at most -13.
                if (objectTable[objectTable[index][5]][4] - (13 + objectTable[index][10]) < -13) {
                    objectTable[index][4] = objectTable[objectTable[index][5]][4] - (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][4] = -13;
            }
        }
    }

    /*
     * Steps and draws the moving units kept as rows of the shared static objectTable. advanceUnit is
     * the per-unit step. For turning states 3 and 5 it calls a movement hook. Once the move counter
     * passes a limit, it unlinks the row from one cellHeads list, rotates its direction and pushes it
     * onto another list. In other states it settles the focus of the unit named by targetIndex and
     * culls and draws it through drawUnit and drawNoteMarker. Rows in states 3 to 5 are then paired
     * with every other such row below carCount for resolveCollision and scoreHit. drawUnit gives
     * the target unit special sprites chosen by focusState and frame, and draws every other
     * unit as a tile strip with a blinking yellow spot.
     */
	public static int selectionGapBelow ;
	/**
	 * 0 means undecided; advanceUnit moves the target to 1, 5 or 6, and drawUnit draws an arrow,
	 * icon or actor sprite for those values.
	 */
	/**
	 * When this is 6, the object whose index equals targetIndex is kept out of the second and
	 * third admit clauses in trySetPosition. In drawCars 5 and 6 also give the target extra
	 * movement, 6 the score penalty, and freeing the target resets 1, 5 and 6 to 0.
	 */
	public static int focusState ;

	/**
	 * Runs one tick for row unit: relinks turning units, draws or decides focus for the rest, then
	 * pairs live units for hits; row unit must be a valid row below 60.
	 */
	public  final void advanceUnit(int unit) {
		// State 3: once field 12 exceeds 5 the counter is cleared, the row leaves its list, takes
		// the previous direction number (2 to 1, 1 to 4) and joins a new list in state 6.
		if (objectTable[unit][6] == 3) {
			updateSpriteAi(unit);
			if(objectTable[unit][12]>5){
				objectTable[unit][12]=0;
				// If the row heads list (direction-1)*4+routeSlot, e.g. 5 for direction 2 slot 1,
				// its successor becomes head with previous -1; otherwise its neighbours are joined
				// around it, which needs field 9 to hold a real row.
				if(cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]==unit){
					if(objectTable[unit][5]!=-500) {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=objectTable[unit][5];
						objectTable[objectTable[unit][5]][9]=-1;
					} else {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=-500;
					}
				}else{
					if(objectTable[unit][5]==-500) {
						objectTable[objectTable[unit][9]][5] = -500;
					} else {
						objectTable[objectTable[unit][5]][9] = objectTable[unit][9];
						objectTable[objectTable[unit][9]][5]  = objectTable[unit][5] ;
					}
				}
				// Rotation comes after unlinking because the list index above is derived from the
				// old direction.
				if(objectTable[unit][0]==1){
					objectTable[unit][0]=4;
				}else if(objectTable[unit][0]==2){
					objectTable[unit][0]=1;
				}else if(objectTable[unit][0]==3){
					objectTable[unit][0]=2;
				}else if(objectTable[unit][0]==4){
					objectTable[unit][0]=3;
				}
				// On some levels (layoutIndex) the new direction forces routeSlot to 0 or 1;
				// every other level and direction pair keeps the old slot.
				if((layoutIndex==1&&objectTable[unit][0]==4)){
					objectTable[unit][1]=1;
				}else if((layoutIndex==1&&objectTable[unit][0]==3)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==2&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==2&&objectTable[unit][0]==1)){
					objectTable[unit][1]=1;
				}else if((layoutIndex==3&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==3&&objectTable[unit][0]==1)){
					objectTable[unit][1]=1;
				}else if((layoutIndex==5&&objectTable[unit][0]==1)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==5&&objectTable[unit][0]==3)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==6&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==6&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==7&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==7&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==8&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((layoutIndex==8&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}
				// State 6 lies outside 3 to 5, so the collision pass at the end of this call skips
				// the row.
				objectTable[unit][6]=6;
				objectTable[unit][13]=0;
				// Push onto the front of the new list: directions 1 and 3 use
				// 11-(direction-1)*4-slot, e.g. direction 3 slot 1 gives 2; directions 2 and 4 use
				// 19-(direction-1)*4-slot, e.g. direction 4 slot 0 gives 7.
				if(objectTable[unit][0]==1||objectTable[unit][0]==3){
					objectTable[unit][5]=cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}else if(objectTable[unit][0]==2||objectTable[unit][0]==4){
					objectTable[unit][5]=cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}
				// The old head, if any, points back to this row, and this row becomes head with
				// previous -1.
				if(objectTable[unit][5]!=-500) objectTable[objectTable[unit][5]][9]=unit;
				objectTable[unit][9]=-1;
			}
		}else	if (objectTable[unit][6] == 5) {
			advanceSprite(unit);
			if(objectTable[unit][12]>2){
				objectTable[unit][12]=0;
				if(cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]==unit){
					if(objectTable[unit][5]!=-500) {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=objectTable[unit][5];
						objectTable[objectTable[unit][5]][9]=-1;
					} else {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=-500;
					}
				}else{
					if(objectTable[unit][5]==-500) {
						objectTable[objectTable[unit][9]][5] = -500;
					} else {
						objectTable[objectTable[unit][5]][9] = objectTable[unit][9];
						objectTable[objectTable[unit][9]][5]  = objectTable[unit][5] ;
					}
				}
				if(objectTable[unit][0]==1){
					objectTable[unit][0]=2;
				}else if(objectTable[unit][0]==2){
					objectTable[unit][0]=3;
				}else if(objectTable[unit][0]==3){
					objectTable[unit][0]=4;
				}else if(objectTable[unit][0]==4){
					objectTable[unit][0]=1;
				}
				objectTable[unit][6]=6;
				objectTable[unit][13]=0;
				if(objectTable[unit][0]==1||objectTable[unit][0]==3){
					objectTable[unit][5]=cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}else if(objectTable[unit][0]==2||objectTable[unit][0]==4){
					objectTable[unit][5]=cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}
				if(objectTable[unit][5]!=-500) objectTable[objectTable[unit][5]][9]=unit;
				objectTable[unit][9]=-1;
			}
		}else {
			// The target's focus is decided while it is 0. randomRange results below 5 are folded
			// to 1, so the outcome is 1, 5 or 6. A currentLevel or bonus combination not matched
			// below leaves it 0, and the choice is tried again on a later call.
			if (targetIndex == unit && focusState == 0) {
				if (screenState == 12294) {
					focusState = 1;
				} else {
					if (currentLevel != 3 && currentLevel != 4 && currentLevel != 5) {
						if (currentLevel == 6) {
							if (bonusEnabled) {
								focusState = randomRange(2, 5);
								if (focusState < 5) focusState = 1;
							} else {
								focusState = 5;
							}
						} else if (currentLevel == 7) {
							// A draw of 2 becomes 6, so this kind never yields 5.
							focusState = randomRange(1, 2);
							if (focusState == 2) focusState = 6;
						} else if (currentLevel == 8) {
							focusState = randomRange(4, 6);
							if (focusState < 5) focusState = 1;
						} else if (currentLevel == 9 || currentLevel == 10 || currentLevel == 11) {
							if (!bonusEnabled) {
								focusState = randomRange(2, 6);
								if (focusState < 5) focusState = 1;
							}
							if (bonusEnabled) {
								if (currentLevel == 9&&bonusKind==3) {
									if (bonusSubKind ==0) {
										focusState = randomRange(2, 6);
										if (focusState < 5) focusState = 1;
									}
									if (bonusSubKind ==1) {
										focusState = randomRange(5, 6);
									}
								}
							}
						} else if (currentLevel == 12 || currentLevel == 13 || currentLevel == 14 || currentLevel == 15) {
							if (!bonusEnabled) {
								focusState = randomRange(3, 6);
								if (focusState < 5) focusState = 1;
							}
							if (bonusEnabled) {
								if (currentLevel == 12&&bonusKind==4) {
									if (bonusSubKind ==0) focusState = randomRange(5, 6);
									if (bonusSubKind ==1) {
										focusState = randomRange(2, 6);
										if (focusState < 5) focusState = 1;
									}
								}
								if (currentLevel == 15&&bonusKind==5) {
									if (bonusSubKind ==0) focusState = randomRange(5, 6);
									if (bonusSubKind ==1) {
										focusState = randomRange(2, 6);
										if (focusState < 5) focusState = 1;
									}
									if (bonusSubKind ==2) {
										focusState = randomRange(5, 6);
									}
								}
							}
						}
					} else {
						// currentLevel values 3, 4 and 5 always give plain focus 1.
						focusState = 1;
					}
				}
			}
			// While focusState is 6, any row within 15 pixels of the edge tied to its direction
			// (top for 1, right for 2, bottom for 3, left for 4) requests command 13 and a 15-tick
			// effect of type 1. This repeats on every call while it holds.
			if (focusState == 6&&(objectTable[unit][0] == 1 && objectTable[unit][7] < 15
						|| objectTable[unit][0] == 2 && objectTable[unit][4] > screenWidth - 15
						|| objectTable[unit][0] == 3 && objectTable[unit][7] > screenHeight - 15
						|| objectTable[unit][0] == 4 && objectTable[unit][4] < 15)
						&&screenState!=4120) {
					playSound(13);
					effectType = 1;
					effectTimer = 15;
				}
			// A row is drawn only while its moving coordinate lies from -13, one tile height above
			// or left of the screen, up to the screen size.
			if (objectTable[unit][0] == 1 || objectTable[unit][0] == 3) {
				if (screenState != 12292) {
					if (objectTable[unit][7] >= -13 && objectTable[unit][7] <= screenHeight) {
						drawUnit(unit);
					}
				} else {
					// In screenState 12292 the listed chapter and record pairs cut vertical rows
					// off 45 pixels (30+2+13) sooner at the bottom. Because && binds tighter than
					// ||, tutorialStep 100, 101 or 50 to 60 and 32 match whatever the chapter once
					// earlier branches fail.
					if (tutorialScene == 1 && tutorialStep >= 0 && tutorialStep != 20) {
						if (objectTable[unit][7] >= -13
								&& objectTable[unit][7] <= screenHeight - 30 - 2 - 13) {
							drawUnit(unit);
						}
					} else if (tutorialScene == 2 && tutorialStep >= 0 && tutorialStep <= 5
							|| tutorialStep == 100 || tutorialStep == 101 || tutorialStep >= 50
							&& tutorialStep <= 60) {
						if (objectTable[unit][7] >= -13
								&& objectTable[unit][7] <= screenHeight - 30 - 2 - 13) {
							drawUnit(unit);
						}
					} else if (tutorialScene == 3 && tutorialStep >= 0 && tutorialStep <= 7
							|| tutorialStep == 32) {
						if (objectTable[unit][7] >= -13
								&& objectTable[unit][7] <= screenHeight - 30 - 2 - 13) {
							drawUnit(unit);
						}
					} else if (objectTable[unit][7] >= -13
							&& objectTable[unit][7] <= screenHeight) {
						drawUnit(unit);
					}
				}
			} else if (objectTable[unit][4] >= -13 && objectTable[unit][4] <= screenWidth) {
				drawUnit(unit);
			}
			// Non-target rows above state 2 get drawNoteMarker once past the current level's lane
			// bound in MapData.spriteRectsC, using column 9, 12, 1 or 4 by direction.
			if (targetIndex != unit&&objectTable[unit][6]>2) {
				if((objectTable[unit][0] == 1 && objectTable[unit][7] >= MapData.spriteRectsC[layoutIndex][9]
		|| objectTable[unit][0] == 2 && objectTable[unit][4] + 13 <= MapData.spriteRectsC[layoutIndex][12]
				|| objectTable[unit][0] == 3 && objectTable[unit][7] + 13 <= MapData.spriteRectsC[layoutIndex][1]
				|| objectTable[unit][0] == 4 && objectTable[unit][4] >= MapData.spriteRectsC[layoutIndex][4])) {
					if(!(tutorialScene==5&&tutorialStep==31)) drawNoteMarker(unit);
				}
			}
			
		}
		// Every other row below carCount whose state is also 3 to 5 is paired with this one;
		// in screenState 4120 or 4121 every iteration is skipped.
		if(objectTable[unit][6]>2&&objectTable[unit][6]<6){
			for (int other = 0; other < carCount; other++) {
				if(screenState==4120||screenState==4121) continue;    
				if(objectTable[other][6]<=2||objectTable[other][6]>=6) continue;
				if(other==unit) continue;
				 
				resolveCollision(unit, other);
				// A hit is scored only when neither row has hits yet, screenState is not 12292 and
				// the row sits in its lane window. For example, direction 1 needs y at most
				// MapData.spriteRectsC[layoutIndex][1]-1, and direction 2 needs x at least
				// MapData.spriteRectsC[layoutIndex][4]-12. Command 14 follows only if scoreHit
				// raised this row's hit count.
				if (objectTable[unit][13] == 0&&(objectTable[unit][0] == 1 && objectTable[unit][7]
						<= MapData.spriteRectsC[layoutIndex][1] - 14 + 13
						|| objectTable[unit][0] == 2 && objectTable[unit][4] >= MapData.spriteRectsC[layoutIndex][4]
								+ 1 - 13
						|| objectTable[unit][0] == 3 && objectTable[unit][7] >= MapData.spriteRectsC[layoutIndex][9]
								+ 1 - 13
						|| objectTable[unit][0] == 4 && objectTable[unit][4] <= MapData.spriteRectsC[layoutIndex][12]
								- 14 + 13)&&objectTable[other][13]==0&&screenState!=12292){
					scoreHit(unit, other);
						if (objectTable[unit][13] > 0) {
							playSound(14);
						}
				}
			}
			// A row with hits turns forcedMode on if it was 0 and is drawn with drawPiece.
			if (objectTable[unit][13] > 0 && screenState != 4120) {
				if (forcedMode == 0) {
						forcedMode = 1;
				}
				drawPiece(unit);
			}
			// Field 8 is reset at the end of every step in states 3 to 5, so any marker left in it
			// lasts only until here.
			objectTable[unit][8]=-1;
		}
	}

	/**
	 * Draws strip index of tileSheet, taken row 13-pixel bands down, at x,y. Index must be 0 to 15
	 * so index+1 stays in barOffsets; e.g. index 3, row 2 reads from x 31, y 26, 13 wide.
	 */
	public  final void drawTile(int index,  int row,int x,int y) {
			final	int width = barOffsets[index + 1] - barOffsets[index];
		drawRegion(tileSheet, barOffsets[index], row * 13,
				width, 13, x, y);

	}

	/**
	 * The target row is drawn only through one of the early-return branches (focusState 1, 5 or 6,
	 * or frame below 4). Every other case draws the tile strip for its direction.
	 */
	public final void drawUnit(int unit) {

		if (targetIndex == unit && focusState == 1) {
			// The arrow swaps between two 8x12 frames every 5 ticks; the second frame is one pixel
			// up and left.
			if (frame % 10 < 5) {
				drawRegion(whereSheet, 8, 0, 8, 12, objectTable[unit][4] - 2 + 2,
						objectTable[unit][7] + 0);
			} else {
				drawRegion(whereSheet, 0, 0, 8, 12, objectTable[unit][4] - 3 + 2,
						objectTable[unit][7] - 1 + 0);
			}
			// Command 3 is requested once, guarded by alertShown, when the row's coordinate passes
			// -10 or size-3 for its direction.
			if (alertShown == 0&&screenState!=4120&&(objectTable[unit][0]==1&&objectTable[unit][7]>-10||objectTable[unit][0]==2&&objectTable[unit][4]<screenWidth-3
					||objectTable[unit][0]==3&&objectTable[unit][7]<screenHeight-3||objectTable[unit][0]==4&&objectTable[unit][4]>-10)) {
				playSound(3);
				alertShown = 1;
			}
			return;
		} else if (targetIndex == unit&& focusState == 5) {
			if (objectTable[unit][0]==1||objectTable[unit][0]==3) {
				if (frame % 4 / 2 == 0) {
					// frame%4/2 flips every two ticks. direction/3 is 0 for 1 and 1 for 3,
					// so direction 3 reads frames 22 pixels further right; horizontal rows use
					// direction/4 and 26 pixels.
					drawRegion(turtleSheet,0 +(objectTable[unit][0]/3) * 11*2,0,11,13,
							objectTable[unit][4]-1,objectTable[unit][7]);
				} else {
					drawRegion(turtleSheet,11+(objectTable[unit][0]/3) * 11*2,0,11,13,
							objectTable[unit][4]-1,objectTable[unit][7]);
				}
			} else {
				if (frame % 4 / 2 == 0) {
					drawRegion(turtleSheet,0+(objectTable[unit][0]/4) * 13*2,13,13,11,
							objectTable[unit][4],objectTable[unit][7]-1);
				} else {
					drawRegion(turtleSheet,13+(objectTable[unit][0]/4) * 13*2,13,13,11,
							objectTable[unit][4],objectTable[unit][7]-1);
				}
			}
			if (alertShown== 0&&screenState!=4120&&(objectTable[unit][0]==1&&objectTable[unit][7]>-10||objectTable[unit][0]==2&&objectTable[unit][4]<screenWidth-3
					||objectTable[unit][0]==3&&objectTable[unit][7]<screenHeight-3||objectTable[unit][0]==4&&objectTable[unit][4]>-10)) {
				// Same once-only guard as the arrow branch, with command 26.
				playSound(26);
				alertShown = 1;
			}
			return;
		} else if (targetIndex == unit&& focusState == 6) {
			if (objectTable[unit][0]==1||objectTable[unit][0]==3) {
				// Actor frames change every tick. Vertical frames are 10x15; horizontal ones are
				// 15x10, stacked at y 15 and 25. direction 4 gives 4/3 = 1, which shifts it 15
				// pixels.
				if (frame % 2 == 0) {
					drawRegion(actorSheet,0+(objectTable[unit][0]/3) * 10*2,0,10,15,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				} else {
					drawRegion(actorSheet,10+(objectTable[unit][0]/3) * 10*2,0,10,15,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				}
			} else {
				if (frame % 2 == 0) {
					drawRegion(actorSheet,0+(objectTable[unit][0]/3) * 15,15,15,10,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				} else {
					drawRegion(actorSheet,0+(objectTable[unit][0]/3) * 15,25,15,10,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				}
			}
			return;
		}else if (targetIndex == unit&&frame<4) {
			if (objectTable[unit][0]==1||objectTable[unit][0]==3) {
				if(frame==1) drawRegion(hudSheet,18,34,11,10,
						objectTable[unit][4]-3,objectTable[unit][7]-1);
				else if(frame==2){
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-8,objectTable[unit][7]+7-6);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-1,objectTable[unit][7]+7-6);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-8,objectTable[unit][7]+7);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-1,objectTable[unit][7]+7);
				}else drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+1,objectTable[unit][7]+3);
			} else {
				if(frame==1)
					drawRegion(hudSheet,18,34,11,10,objectTable[unit][4]-1,objectTable[unit][7]-3);
				else if(frame==2){
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-8,objectTable[unit][7]+5-6);

					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-1,objectTable[unit][7]+5-6);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-8,objectTable[unit][7]+5);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-1,objectTable[unit][7]+5);
				}else drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+3,objectTable[unit][7]+1);
			}
			return;
		}

		// Direction picks the strip (1 uses 0, 3 uses 1, 4 uses 2, 2 uses 3), and field 2 minus 1
		// picks the row. In states 0 and 2 a yellow spot blinks on a 3-tick cycle: 2x2 when
		// frame%3 is 0, 4x4 when it is 1, none when it is 2. States 0 and 2 place the spot
		// at different corners.
		if (objectTable[unit][0]==1) {
				drawTile(0, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
				if (frame % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 6, objectTable[unit][7] + 10,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 6, objectTable[unit][7] + 10,
						4, 4, packRgb(255, 255, 0));
				}
 				if (frame % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7] + 10,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] - 1, objectTable[unit][7] + 10,
						4, 4, packRgb(255, 255, 0));
				}
		} else if (objectTable[unit][0]==2) {
					drawTile(3, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
				if (frame % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7]+6,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 0) {
					fillRect(objectTable[unit][4] - 1, objectTable[unit][7]+6,
							4, 4, packRgb(255, 255, 0));
				}
 				if (frame % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7]+1,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 2) {
					fillRect(objectTable[unit][4] - 1, objectTable[unit][7]-1,
							4, 4, packRgb(255, 255, 0));
				}
		} else if (objectTable[unit][0]==3) {
				drawTile(1, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
 				if (frame % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7] + 1,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 0) {
					fillRect(objectTable[unit][4] -1, objectTable[unit][7] - 1,
							4, 4, packRgb(255, 255, 0));
				}
 				if (frame % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 6, objectTable[unit][7] + 1,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 2) {
					fillRect(objectTable[unit][4] + 6, objectTable[unit][7] - 1,
							4, 4, packRgb(255, 255, 0));
				}
		} else if (objectTable[unit][0]==4) {
						drawTile(2, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
				if (frame % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 10, objectTable[unit][7]+1,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 0) {
					fillRect(objectTable[unit][4] + 10, objectTable[unit][7]-1,
							4, 4, packRgb(255, 255, 0));
				}
				if (frame % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 10, objectTable[unit][7]+6,
						2, 2, packRgb(255, 255, 0));
				} else if (frame % 3 == 1 && objectTable[unit][6] == 2) {
					fillRect(objectTable[unit][4] + 10, objectTable[unit][7]+6,
							4, 4, packRgb(255, 255, 0));
				}
		}
	}

    /*
     * Moves up to 60 objects held in one shared static table. Each object travels in one of four
     * directions set by slot 0: kinds 1 and 4 raise slots 7 and 4, and kinds 2 and 3 lower slots 4 and
     * 7. advanceSprite and updateSpriteAi each move one object toward a limit taken from the MapData
     * row chosen by layoutIndex. They then step a counter in slot 12 through a fixed series of
     * offsets, calling drawTile with a frame number at each step. updateSpriteAi also keeps an object
     * a fixed gap behind the object named in slot 5. trySetPosition acts once an object reaches a
     * given coordinate, either snapping it there or passing it to tallyEntity and moving slot 6 to a
     * later state.
     */
    public static int selectionGapAbove;

    /**
     * Runs one frame of a four-step sequence for object oid. Step 0 moves it 4 units per call
     * toward a limit; the call that crosses the limit snaps it and sets step 1. Steps 1 and 2 each
     * apply one fixed offset pair and draw a turning frame. Once slot 12 is 3, no branch matches,
     * so later calls neither move nor draw the object.
     */
    public final void advanceSprite(int oid) {
        if (GameBase.objectTable[oid][0] == 1) {
            // For kind 1 the limit is column 29, and the object counts as arrived when slot 7 plus
            // 13 reaches it. Example: with slot 7 at 100 and a limit of 120, calls take slot 7 to
            // 104 and then 108; on the next call 108 + 13 = 121 ≥ 120, so the branch below runs.
            if (GameBase.objectTable[oid][7] + 13 < MapData.spriteRects[GameBase.layoutIndex][29] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][7] += 4;
                this.drawTile(0, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][7] + 13 >= MapData.spriteRects[GameBase.layoutIndex][29] && GameBase.objectTable[oid][12] == 0) {
                // Snaps slot 7 to 8 short of the limit (112 in the example) instead of keeping the
                // overshoot, so the turn always starts from the same place.
                GameBase.objectTable[oid][12] = 1;
                --GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] = MapData.spriteRects[GameBase.layoutIndex][29] - 8;
                this.drawTile(11, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                // Steps 1 and 2 do not check the limit again; they run on the next two calls no
                // matter where the object is.
                GameBase.objectTable[oid][12] = 2;
                GameBase.objectTable[oid][4] -= 3;
                GameBase.objectTable[oid][7] += 5;
                this.drawTile(6, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                GameBase.objectTable[oid][4] -= 5;
                GameBase.objectTable[oid][7] += 4;
                this.drawTile(13, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                // The increment comes after drawTile, so the stored slot 7 ends one unit past the
                // position just drawn.
                ++GameBase.objectTable[oid][7];
            }
        } else if (GameBase.objectTable[oid][0] == 2) {
            // Kind 2 moves down in slot 4 toward column 4 with no size allowance, since it
            // compares slot 4 itself against the limit.
            if (GameBase.objectTable[oid][4] > MapData.spriteRects[GameBase.layoutIndex][4] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][4] -= 4;
                this.drawTile(3, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][4] <= MapData.spriteRects[GameBase.layoutIndex][4] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][12] = 1;
                // Snaps to 6 below the limit and nudges slot 7 by one before the first turning
                // frame.
                GameBase.objectTable[oid][4] = MapData.spriteRects[GameBase.layoutIndex][4] - 6;
                --GameBase.objectTable[oid][7];
                this.drawTile(14, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                GameBase.objectTable[oid][12] = 2;
                GameBase.objectTable[oid][4] -= 3;
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(5, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                --GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] -= 5;
                this.drawTile(9, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                // As with kind 1, this last decrement follows the draw, leaving slot 4 one below
                // what was shown.
                --GameBase.objectTable[oid][4];
            }
        } else if (GameBase.objectTable[oid][0] == 3) {
            // Kind 3 lowers slot 7 toward column 13, again comparing the bare coordinate.
            if (GameBase.objectTable[oid][7] > MapData.spriteRects[GameBase.layoutIndex][13] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(1, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][7] <= MapData.spriteRects[GameBase.layoutIndex][13] && GameBase.objectTable[oid][12] == 0) {
                // Unlike kinds 1, 2 and 4, kind 3 does not snap to the limit here; it simply steps
                // 4 further on from wherever the last move left it.
                GameBase.objectTable[oid][12] = 1;
                ++GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(8, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                GameBase.objectTable[oid][12] = 2;
                ++GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(7, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                GameBase.objectTable[oid][4] += 3;
                GameBase.objectTable[oid][7] -= 2;
                this.drawTile(15, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                GameBase.objectTable[oid][7] = GameBase.objectTable[oid][7];
            }
        } else if (GameBase.objectTable[oid][0] == 4) {
            // Kind 4 raises slot 4 toward column 20 with the same 13-unit allowance that kind 1
            // uses on slot 7.
            if (GameBase.objectTable[oid][4] + 13 < MapData.spriteRects[GameBase.layoutIndex][20] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][4] += 4;
                this.drawTile(2, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][4] + 13 >= MapData.spriteRects[GameBase.layoutIndex][20] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][12] = 1;
                // Snaps to 6 short of the limit rather than 8 as kind 1 does.
                GameBase.objectTable[oid][4] = MapData.spriteRects[GameBase.layoutIndex][20] - 6;
                this.drawTile(12, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                GameBase.objectTable[oid][12] = 2;
                GameBase.objectTable[oid][4] += 5;
                GameBase.objectTable[oid][7] += 2;
                this.drawTile(4, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                GameBase.objectTable[oid][4] += 3;
                GameBase.objectTable[oid][7] += 4;
                this.drawTile(10, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                // Applied after the draw, so the stored slot 4 is one unit past the drawn frame.
                ++GameBase.objectTable[oid][4];
            }
        }

    }

    /**
     * Queue-following variant of the movement: limits come from spriteRectsB, moves are 5 units,
     * and after each move the object is pulled back to stay 14 units behind the object in slot 5.
     * Far from the limit it always sets step 1, whatever the old step was. Near the limit it runs
     * steps 2 through 6. Under screenState 4120 or 4121 every move and step change is skipped, but
     * drawTile still runs, so the object is drawn again where it stands.
     */
    public final void updateSpriteAi(int oid) {
        if (GameBase.objectTable[oid][0] == 1) {
            // Kind 1 counts as far while slot 7 + 30 is below column 5 plus 4. Example: with a
            // limit of 100, slot 7 values up to 73 pass, since 73 + 30 = 103 < 104.
            if (GameBase.objectTable[oid][7] + 30 < MapData.spriteRectsB[GameBase.layoutIndex][5] + 4) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][7] += 5;
                    // Spacing rule for increasing slot 7: if the leader is at 100 and this object
                    // moves to 90, then 90 > 85, so it is set back to 100 - 13 - 1 = 86. At
                    // exactly 85 it is left alone.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                    }
                }

                // Drawn with frame 0 outside the freeze test, so the frame still appears during
                // 4120 or 4121.
                this.drawTile(0, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        ++GameBase.objectTable[oid][4];
                        GameBase.objectTable[oid][7] += 5;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                        }
                    }

                    this.drawTile(4, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] != 5) {
                    if (GameBase.objectTable[oid][7] >= MapData.spriteRectsB[GameBase.layoutIndex][5] - 2) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] += 6;
                            // Snaps to 2 past the limit. If that would crowd the leader, slot 7 is
                            // clamped and slot 4 gives back 5 of its 6-unit sideways move.
                            GameBase.objectTable[oid][7] = MapData.spriteRectsB[GameBase.layoutIndex][5] + 2;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                                GameBase.objectTable[oid][4] -= 5;
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                            }
                        }

                        this.drawTile(12, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            // Not yet at the limit: step 4 moves 3 sideways and 4 forward, and the
                            // sideways move shrinks by one if the spacing clamp fires.
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] += 3;
                            GameBase.objectTable[oid][7] += 4;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                                --GameBase.objectTable[oid][4];
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                            }
                        }

                        this.drawTile(4, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                } else {
                    // Only step 5 lands here; it moves 7 sideways and 2 forward and sets step 6,
                    // and a spacing clamp cancels all but 1 of the sideways move.
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][4] += 7;
                        GameBase.objectTable[oid][7] += 2;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                            GameBase.objectTable[oid][4] -= 6;
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                        }
                    }

                    this.drawTile(2, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    // Applied after drawing and under its own freeze test, so the drawn frame and
                    // the stored slot 7 differ by one.
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        ++GameBase.objectTable[oid][7];
                    }
                }
            } else {
                // First near-limit call from step 0 or 1: sets step 2 and still moves 5 forward,
                // subject to the spacing clamp.
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    GameBase.objectTable[oid][7] += 5;
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                    }
                }

                this.drawTile(10, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        } else if (GameBase.objectTable[oid][0] == 2) {
            // Kind 2 is far while slot 4 - 30 stays above column 8 minus 11. Example: with a limit
            // of 50 (so 39), slot 4 of 70 qualifies, since 40 > 39, but 69 does not.
            if (GameBase.objectTable[oid][4] - 30 > MapData.spriteRectsB[GameBase.layoutIndex][8] - 11) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][4] -= 5;
                    // Spacing for decreasing slot 4: with the leader at 40, a move to 52 gives 52
                    // ≤ 55, so slot 4 becomes 40 + 14 = 54.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                    }
                }

                this.drawTile(3, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        GameBase.objectTable[oid][4] -= 6;
                        GameBase.objectTable[oid][7] += 4;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                            GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                            // When the clamp fires here, slot 7 also gives back 3 of its 4-unit
                            // sideways shift.
                            GameBase.objectTable[oid][7] -= 3;
                        }
                    }

                    this.drawTile(6, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] != 5) {
                    // Arrived when slot 4 is within 6 of the limit; it is then snapped to 10 below
                    // the limit.
                    if (GameBase.objectTable[oid][4] <= MapData.spriteRectsB[GameBase.layoutIndex][8] - 6) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] = MapData.spriteRectsB[GameBase.layoutIndex][8] - 10;
                            GameBase.objectTable[oid][7] += 4;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                                GameBase.objectTable[oid][7] -= 3;
                            }
                        }

                        this.drawTile(11, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] -= 4;
                            GameBase.objectTable[oid][7] += 3;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                                --GameBase.objectTable[oid][7];
                            }
                        }

                        this.drawTile(6, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                } else {
                    // Step 5 for kind 2 only shifts slot 7 by 4 and applies no spacing check,
                    // unlike kind 1's step 5.
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][7] += 4;
                    }

                    this.drawTile(0, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        // Follows the draw and has its own freeze test, so the stored slot 4 ends
                        // one below the drawn position.
                        --GameBase.objectTable[oid][4];
                    }
                }
            } else {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    GameBase.objectTable[oid][4] -= 8;
                    ++GameBase.objectTable[oid][7];
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                    }
                }

                this.drawTile(13, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        } else if (GameBase.objectTable[oid][0] == 3) {
            // Kind 3 mirrors kind 2 on slot 7 against column 13, with the same 30 and 11 offsets.
            if (GameBase.objectTable[oid][7] - 30 > MapData.spriteRectsB[GameBase.layoutIndex][13] - 11) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][7] -= 5;
                    // Decreasing slot 7 is kept at least 14 above the leader's slot 7; the test
                    // fires when it is within 15.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                    }
                }

                this.drawTile(1, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        GameBase.objectTable[oid][4] -= 2;
                        GameBase.objectTable[oid][7] -= 4;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                            ++GameBase.objectTable[oid][4];
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                        }
                    }

                    this.drawTile(5, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] != 5) {
                    if (GameBase.objectTable[oid][7] <= MapData.spriteRectsB[GameBase.layoutIndex][13] - 6) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] -= 8;
                            // Snaps slot 7 to 10 below the limit and moves 8 sideways. A spacing
                            // clamp returns 7 of those 8 units.
                            GameBase.objectTable[oid][7] = MapData.spriteRectsB[GameBase.layoutIndex][13] - 10;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                                GameBase.objectTable[oid][4] += 7;
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                            }
                        }

                        this.drawTile(14, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] -= 3;
                            GameBase.objectTable[oid][7] -= 4;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                                ++GameBase.objectTable[oid][4];
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                            }
                        }

                        this.drawTile(5, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                } else {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][4] -= 7;
                        --GameBase.objectTable[oid][7];
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                            GameBase.objectTable[oid][4] += 6;
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                        }
                    }

                    this.drawTile(3, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        // Post-draw adjustment like kind 1's, but it lowers slot 7, which suits
                        // this kind's decreasing direction.
                        --GameBase.objectTable[oid][7];
                    }
                }
            } else {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    --GameBase.objectTable[oid][4];
                    GameBase.objectTable[oid][7] -= 5;
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                    }
                }

                this.drawTile(9, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        } else if (GameBase.objectTable[oid][0] == 4) {
            // Kind 4 is far while slot 4 + 30 is below column 0 plus 4.
            if (GameBase.objectTable[oid][4] + 30 < MapData.spriteRectsB[GameBase.layoutIndex][0] + 2 + 2) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][4] += 5;
                    // The test is ≥ leader - 15 rather than the strict > used by kind 1, so an
                    // object at exactly leader - 15 is also moved to leader - 14.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                    }
                }

                this.drawTile(2, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        GameBase.objectTable[oid][4] += 8;
                        GameBase.objectTable[oid][7] -= 6;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                            GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                            GameBase.objectTable[oid][7] += 5;
                        }
                    }

                    this.drawTile(7, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] == 5) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][7] -= 4;
                    }

                    this.drawTile(1, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        ++GameBase.objectTable[oid][4];
                    }
                } else {
                    // Arrived when slot 4 is within 4 of the limit; it is then snapped to 4 past
                    // it.
                    if (GameBase.objectTable[oid][4] >= MapData.spriteRectsB[GameBase.layoutIndex][0] - 4) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] = MapData.spriteRectsB[GameBase.layoutIndex][0] + 2 + 2;
                            GameBase.objectTable[oid][7] -= 5;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                                GameBase.objectTable[oid][7] += 4;
                            }
                        }

                        this.drawTile(8, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] += 4;
                            GameBase.objectTable[oid][7] -= 3;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                                ++GameBase.objectTable[oid][7];
                            }
                        }

                        this.drawTile(7, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                }
            } else {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    GameBase.objectTable[oid][4] += 5;
                    GameBase.objectTable[oid][7] -= 2;
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                        ++GameBase.objectTable[oid][7];
                    }
                }

                this.drawTile(15, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        }

    }

    /**
     * Acts only when the object has reached or passed stopLine along its travel axis: slot 7 for kinds 1
     * and 3, slot 4 for kinds 2 and 4, compared in the direction each kind moves. Otherwise the
     * call does nothing. The dx, dy and dw arguments are not read.
     */
    public final void trySetPosition(int oid, int stopLine, int dx, int dy, int dw) {
        if (GameBase.objectTable[oid][0] == 1 && GameBase.objectTable[oid][7] >= stopLine || GameBase.objectTable[oid][0] == 2 && GameBase.objectTable[oid][4] <= stopLine || GameBase.objectTable[oid][0] == 3 && GameBase.objectTable[oid][7] <= stopLine || GameBase.objectTable[oid][0] == 4 && GameBase.objectTable[oid][4] >= stopLine) {
            // Admits the object through any of three clauses. First, state 0 with its light entry
            // not a multiple of 3. Second, state 1 or 2 with an even light entry and the object
            // not the focused target. Third, a leader in the same state, whose state is not 6,
            // where this state mod 3 is not 1, again not the focused target. Example: a light
            // entry of 3 fails the first clause, since 3 % 3 == 0.
            if (GameBase.objectTable[oid][6] == 0 && GameBase.signalStates[GameBase.objectTable[oid][0] - 1] % 3 != 0 || (GameBase.objectTable[oid][6] == 1 || GameBase.objectTable[oid][6] == 2) && GameBase.signalStates[GameBase.objectTable[oid][0] - 1] % 2 != 1 && (GameBase.focusState != 6 || GameBase.targetIndex != oid) || GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[GameBase.objectTable[oid][5]][6] == GameBase.objectTable[oid][6] && GameBase.objectTable[oid][6] % 3 != 1 && GameBase.objectTable[GameBase.objectTable[oid][5]][6] != 6 && (GameBase.focusState != 6 || GameBase.targetIndex != oid)) {
                // Snaps the axis coordinate to stopLine exactly, so an object that overshot in the last
                // move is brought back onto the line.
                if (GameBase.objectTable[oid][0] != 1 && GameBase.objectTable[oid][0] != 3) {
                    GameBase.objectTable[oid][4] = stopLine;
                } else {
                    GameBase.objectTable[oid][7] = stopLine;
                }

                // The counter rises on every admitted call, except when screenState is 12292 and
                // tutorialStep is below 8.
                if (GameBase.screenState != 12292 || GameBase.tutorialStep >= 8) {
                    GameBase.objectTable[oid][8] = GameBase.objectTable[oid][8] + 1;
                }

                // Slot 1 picks the cellHeads entry: 0 checks the second entry of the kind's group
                // and 1 checks the first. The decay applies only when that entry is not -500 and
                // the light entry is 0 with state 1, or 1 with state 0.
                if ((GameBase.objectTable[oid][1] == 0 && GameBase.cellHeads[(GameBase.objectTable[oid][0] - 1) * 4 + 1] != -500 || GameBase.objectTable[oid][1] == 1 && GameBase.cellHeads[(GameBase.objectTable[oid][0] - 1) * 4] != -500) && (GameBase.signalStates[GameBase.objectTable[oid][0] - 1] == 0 && GameBase.objectTable[oid][6] == 1 || GameBase.signalStates[GameBase.objectTable[oid][0] - 1] == 1 && GameBase.objectTable[oid][6] == 0)) {
                    // Integer scaling rounds down: 57 becomes 513 / 10 = 51, and values 0 through
                    // 9 drop to 0.
                    GameBase.objectTable[oid][8] = GameBase.objectTable[oid][8] * 9 / 10;
                }

                // Checked after the increment and decay, so only a counter landing exactly on 200
                // resets to 100; a value that steps over 200 keeps growing.
                if (GameBase.objectTable[oid][8] == 200) {
                    GameBase.objectTable[oid][8] = 100;
                }
            } else if (GameBase.objectTable[oid][6] == 0) {
                this.tallyEntity(oid);
                GameBase.objectTable[oid][6] = 3;
            } else if (GameBase.objectTable[oid][6] == 1) {
                this.tallyEntity(oid);
                GameBase.objectTable[oid][6] = 4;
            } else if (GameBase.objectTable[oid][6] == 2) {
                this.tallyEntity(oid);
                GameBase.objectTable[oid][6] = 5;
            }
        }
    }

    /*
     * Holds the game's shared static state in a Canvas subclass, along with the routines that draw the
     * loading bar, the title screen, the menu panels and in-play score labels, and that test objects
     * for collision and score hits. Each row of objectTable is one object: column 0 is a kind from 1
     * to 4, columns 4 and 7 are its position, columns 6 and 12 pick its hit box, and column 13 counts
     * hits. drawMenu picks a screen by screenState and hands it to drawState, which calls the
     * per-screen drawer. Several methods shift originX or originY for a while and undo the shift
     * before returning, so those adjustments must stay paired. resolveCollision also uses
     * crashX, crashY, boxWidth and boxHeight as scratch space.
     */
    /**
     * screenState holds the numeric screen code that nearly every method below compares against.
     */
    public static int screenStateNext;
    public static int menuLineHeight;
    public static int statsRowHeight;
    public static int lastScore;
    public static int touchState;
    public static int bonusKindTemp;
    /**
     * Used by getPanelHeight as the row count for several text screens.
     */
    // Lines shown per text page.
    public static int linesPerPage = 5;
    public static int mainMenuIndex;
    /**
     * Zero-based selected row in state 4100, where drawOptionList highlights one of two rows.
     */
    public static int modeIndex;
    /**
     * Zero-based selected row in state 4101, where drawOptionList highlights one of four rows.
     */
    public static int extrasIndex;
    /**
     * Item id of the selected settings row, compared against the MenuItems ids to decide which
     * icon, label or level bar is highlighted.
     */
    public static int optionIndex;
    public static int pauseIndex;
    public static boolean confirmExit;
    /**
     * While the menu scrolls, no row is drawn highlighted, and the selection box and frame corners
     * are moved by the scroll distance scrollPos - scrollTarget.
     */
    public static boolean menuScrolling;
    public static boolean blockedFlag = false;
    public static int scrollPos;
    public static int scrollTarget;
    /**
     * While a menu changes to another (set by GameScreen.startTransition), drawTitle sizes the
     * panel from transX and transY, drawState clips drawing to transY - 14 pixels below originY,
     * getSelectedRowOffset memoizes its result and the selection box and frame corners are clamped using
     * transY; the panel shows transFrom's rows while it is taller than transTargetY.
     */
    public static boolean layoutCached = false;
    public static int transFrom;
    public static int transX;
    public static int transY;
    public static int transTargetY;
    public static int overlayTop;
    public static int exitFlag;
    public static int cachedOffset;
    public static int overlayState;
    /**
     * getPanelHeight uses this minus one as the row count for screen 4112.
     */
    public static int optionCount = MapData.optionLast;
    public static int careerMonths;
    public static int bonusBase;
    public static int popup;
    public static int minigamePhase;
    public static int passScore;
    public static Image logoImage;

    // Hit box size depends on each object's type, state and frame.
    public final void resolveCollision(int eventId, int otherId) {
        // Kinds 1 and 3 and kinds 2 and 4 use mirrored frame tables. For example, state 3 frame 1
        // gives a 9x13 box for kind 1 but a 13x9 box for kind 2. The eventId box goes into
        // crashX (width) and crashY (height). If no branch matches, the values left by
        // the previous call stay in place.
        if (objectTable[eventId][0] == 1 || objectTable[eventId][0] == 3) {
            if ((objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 1 || objectTable[eventId][12] == 2)) || objectTable[eventId][6] == 4 || (objectTable[eventId][6] == 5 && (objectTable[eventId][12] == 0 || objectTable[eventId][12] == 1))) {
                crashX = 9;
                crashY = 13;
            } else if (objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 3 || objectTable[eventId][12] == 4) || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 2) {
                crashX = 11;
                crashY = 12;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 5 || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 3) {
                crashX = 13;
                crashY = 10;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 6) {
                crashX = 13;
                crashY = 9;
            }
        } else if (objectTable[eventId][0] == 2 || objectTable[eventId][0] == 4) {
            if (objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 5 || objectTable[eventId][12] == 6) || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 3) {
                crashX = 9;
                crashY = 13;
            } else if (objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 3 || objectTable[eventId][12] == 4) || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 2) {
                crashX = 11;
                crashY = 12;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 2 || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 1) {
                crashX = 13;
                crashY = 10;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 1 || objectTable[eventId][6] == 4 || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 0) {
                crashX = 13;
                crashY = 9;
            }
        }
        // Repeats the same table for otherId, writing its box into boxWidth and boxHeight.
        if (objectTable[otherId][0] == 1 || objectTable[otherId][0] == 3) {
            if ((objectTable[otherId][6] == 3 && (objectTable[otherId][12] == 1 || objectTable[otherId][12] == 2)) || objectTable[otherId][6] == 4 || (objectTable[otherId][6] == 5 && (objectTable[otherId][12] == 0 || objectTable[otherId][12] == 1))) {
                boxWidth = 9;
                boxHeight = 13;
            } else if (objectTable[otherId][6] == 3 && (objectTable[otherId][12] == 3 || objectTable[otherId][12] == 4) || objectTable[otherId][6] == 5 && objectTable[otherId][12] == 2) {
                boxWidth = 11;
                boxHeight = 12;
            } else if (objectTable[otherId][6] == 3 && objectTable[otherId][12] == 5 || objectTable[otherId][6] == 5 && objectTable[otherId][12] == 3) {
                boxWidth = 13;
                boxHeight = 10;
            } else if (objectTable[otherId][6] == 3 && objectTable[otherId][12] == 6) {
                boxWidth = 13;
                boxHeight = 9;
            }
        } else if (objectTable[otherId][0] == 2 || objectTable[otherId][0] == 4) {
            if (objectTable[otherId][6] == 3 && (objectTable[otherId][12] == 5 || objectTable[otherId][12] == 6) || objectTable[otherId][6] == 5 && objectTable[otherId][12] == 3) {
                boxWidth = 9;
                boxHeight = 13;
            } else if (objectTable[otherId][6] == 3 && (objectTable[otherId][12] == 3 || objectTable[otherId][12] == 4) || objectTable[otherId][6] == 5 && objectTable[otherId][12] == 2) {
                boxWidth = 11;
                boxHeight = 12;
            } else if (objectTable[otherId][6] == 3 && objectTable[otherId][12] == 2 || objectTable[otherId][6] == 5 && objectTable[otherId][12] == 1) {
                boxWidth = 13;
                boxHeight = 10;
            } else if (objectTable[otherId][6] == 3 && objectTable[otherId][12] == 1 || objectTable[otherId][6] == 4 || objectTable[otherId][6] == 5 && objectTable[otherId][12] == 0) {
                boxWidth = 13;
                boxHeight = 9;
            }
        }
        // Overlap test with the eventId box shrunk by one pixel on each side. For example, with
        // eventId at x 10 and width 9, otherId overlaps on x only if its x is below 18 and its x
        // plus boxWidth is above 11. Screens 4120 and 4121 skip the test. Two pairs of state-3
        // objects are exempt: kinds 2/4 while currentLevel is 7, 8, 13, 14 or 15 or the screen is
        // 12294, and kinds 1/3 while currentLevel is 9 or 10 on screen 12293.
        if (objectTable[otherId][4] + boxWidth > objectTable[eventId][4] + 1 && objectTable[otherId][4] < objectTable[eventId][4] + crashX - 1
                && objectTable[otherId][7] + boxHeight > objectTable[eventId][7] + 1 && objectTable[otherId][7] < objectTable[eventId][7] + crashY - 1
                && screenState != 4120 && screenState != 4121
                && (currentLevel != 7 && currentLevel != 8 && currentLevel != 13 && currentLevel != 14 && currentLevel != 15 && screenState != 12294
                || objectTable[eventId][6] != 3 || objectTable[otherId][6] != 3
                || objectTable[eventId][0] != 2 && objectTable[eventId][0] != 4
                || objectTable[otherId][0] != 2 && objectTable[otherId][0] != 4)
                && ((currentLevel != 9 && currentLevel != 10) || objectTable[eventId][6] != 3 || objectTable[otherId][6] != 3 || screenState != 12293
                || (objectTable[eventId][0] != 1 && objectTable[eventId][0] != 3)
                || (objectTable[otherId][0] != 1 && objectTable[otherId][0] != 3))) {
            playSound(4);
            // Screen 12292 switches to 4121; every other screen switches to 4120.
            if (screenState != 12292) {
                screenState = 4120;
            } else {
                screenState = 4121;
            }
            // Resets the counters that the hit screen reads.
            frame = 0;
            alertShown = 0;
            forcedMode = 0;
            // Afterwards the four scratch fields describe eventId's box: its size in boxWidth and
            // boxHeight, and its position in crashX and crashY.
            boxWidth = crashX;
            boxHeight = crashY;
            crashX = objectTable[eventId][4];
            crashY = objectTable[eventId][7];
        }
    }

    public final void scoreHit(int eventId, int otherId) {
        if (objectTable[eventId][0] % 2 == objectTable[otherId][0] % 2) {
            if ((objectTable[eventId][6] == 3 && objectTable[otherId][6] != 3) || (objectTable[eventId][6] != 3 && objectTable[otherId][6] == 3)) {
                ++objectTable[eventId][13];
            }
        } else if ((objectTable[eventId][0] == 1 && objectTable[otherId][0] == 2) || (objectTable[eventId][0] == 2 && objectTable[otherId][0] == 3) || (objectTable[eventId][0] == 3 && objectTable[otherId][0] == 4) || (objectTable[eventId][0] == 4 && objectTable[otherId][0] == 1)) {
            if (objectTable[otherId][6] != 5 && (objectTable[eventId][6] != 5 || objectTable[otherId][6] != 3)) {
                ++objectTable[eventId][13];
            }
        } else if ((objectTable[eventId][0] == 1 && objectTable[otherId][0] == 4) || (objectTable[eventId][0] == 2 && objectTable[otherId][0] == 1) || (objectTable[eventId][0] == 3 && objectTable[otherId][0] == 2) || (objectTable[eventId][0] == 4 && objectTable[otherId][0] == 3)) {
            if (objectTable[eventId][6] != 5 && (objectTable[eventId][6] != 3 || objectTable[otherId][6] != 5)) {
                ++objectTable[eventId][13];
            }
        }
        // Turns the count into points: 1 stays 1, 2 stays 2, 3 becomes 4, and 4 or more becomes 8.
        // A later hit on a stored 4 goes to 5 and so back to 8, so the value tops out at 8.
        if (objectTable[eventId][13] == 1) {
            objectTable[eventId][13] = 1;
        } else if (objectTable[eventId][13] == 2) {
            objectTable[eventId][13] = 2;
        } else if (objectTable[eventId][13] == 3) {
            objectTable[eventId][13] = 4;
        } else if (objectTable[eventId][13] >= 4) {
            objectTable[eventId][13] = 8;
        }
        // Screen 12294 adds the plain value to baseScore. Other screens add the value plus
        // towLevel to passScore. congestion always drops by the plain value. For example, with value
        // 4 and towLevel 2 outside 12294, passScore gains 6 and congestion loses 4.
        if (objectTable[eventId][13] > 0) {
            if (screenState == 12294)
                baseScore += objectTable[eventId][13];
            else
                passScore = passScore + objectTable[eventId][13] + towLevel;

            congestion -= objectTable[eventId][13];
        }
    }

    /**
     * lastScore carries the number to drawValue and is cleared afterwards. The towLevel term
     * mirrors scoreHit, so the label matches what was credited.
     */
    public final void drawPiece(int idx) {
        if (screenState == 12294) {
            lastScore = objectTable[idx][13];
        } else {
            lastScore = objectTable[idx][13] + towLevel;
        }
        // Objects whose kind is outside 1 to 4 get no label. The label sits 8 pixels right of the
        // object, and kind 1 also moves it 4 pixels down.
        if (objectTable[idx][0] >= 1 && objectTable[idx][0] <= 4)
            drawValue(objectTable[idx][4] + 8, objectTable[idx][7] + (objectTable[idx][0] == 1 ? 4 : 0), 0);
        lastScore = 0;
    }

    public final void drawValue(int x, int y, int type) {
        // On this one screen, chapter and record combination the shown value is overridden to 1.
        if (screenState == 12292 && tutorialScene == 4 && (tutorialStep == 7 || tutorialStep == 8))
            lastScore = 1;
        // Draws the 6x6 icon cut from bonusSheet at (35,1), with the number drawn 6 pixels to its
        // right.
        drawRegion(bonusSheet, 35, 1, 6, 6, x, y + 1);
        TextPainter.drawOutlinedText(screenGraphics, x + 6, y, "" + lastScore, 1, 0);
    }

    public final void drawStatus(int count, int bonus) {
        int y = screenHeight / 2 + 2;

        if (screenState == 12292)
            y -= 10;

        // A count of zero or less hides the bonus, and branch must be 0 for it to show.
        if (count <= 0)
            bonus = 0;

        boolean showBonus = bonus != 0 && endlessLevel == 0;

        // The row starts 2 pixels below the middle of the screen. It moves up 10 on screen 12292,
        // and up another 10 on screen 12295 while minigamePhase is above 0 with focusState 2.
        if (screenState == 12295 && minigamePhase > 0 && focusState == 2)
            y -= 10;

        String label = getButtonText(6);
        int labelWidth = TextPainter.measureText(label);
        // Total width is label + 1 + 6-pixel icon + 1 + count text, plus 1 + icon + bonus text
        // when the bonus shows. For example, a 30-pixel label and a 10-pixel count give 48, so on
        // a 128-wide screen the row starts at x 40.
        int totalWidth = labelWidth + 1 + 6 + 1 + TextPainter.measureText("" + count);
        if (showBonus)
            totalWidth += 1 + 6 + TextPainter.measureText("" + bonus);

        int x = screenWidth / 2 - totalWidth / 2;
        TextPainter.drawOutlinedText(screenGraphics, x, y, label, 1, 3);
        x += labelWidth + 1;
        drawRegion(bonusSheet, 35, 1, 6, 6, x, y);
        x += 6 + 1;
        TextPainter.drawOutlinedText(screenGraphics, x + 1, y, "" + count, 1, 0);
        x += TextPainter.measureText("" + count) + 1;

        if (showBonus) {
            // The bonus icon and text move one pixel on odd frame values, which makes them
            // jitter.
            drawRegion(bonusSheet, 35, 1, 6, 6, x + frame % 2, y);
            TextPainter.drawOutlinedText(screenGraphics, x + 6 + 1 + frame % 2, y, "" + bonus, 1, 2);
        }

    }

    public final void drawProgress() {
        int barY = screenHeight * 75 / 100;
        int titleLift = screenHeight * 6 / 100;
        // The first frame clears the screen, draws the title image 6% of the height above centre,
        // and lays a grey 90x6 track at 75% of the height. Later frames paint only the fill on top
        // of it.
        if (frame == 1) {
            fillColorRect(0, 0, screenWidth, screenHeight, 0xFFFFFF);
            screenGraphics.drawImage(loadingImages[0], screenWidth / 2, screenHeight / 2 - titleLift, Graphics.HCENTER | Graphics.VCENTER);
            fillColorRect((screenWidth - 90) / 2, barY, 90, 6, GameBase.packRgb(140, 140, 140));
        }
        // The fill grows 3 pixels per frame and covers the track at frame = 30.
        fillColorRect((screenWidth - 90) / 2, barY, frame * 3, 6, GameBase.packRgb(255, 200, 0));
    }

    public final void drawLogoScreen() {
        fillColorRect(0, 0, screenWidth, screenHeight, GameBase.packRgb(255, 255, 255));
        drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), screenWidth / 2 - logoImage.getWidth() / 2, (screenHeight - logoImage.getHeight()) / 2);
    }

    /**
     * Rows before the selected one are raised by selectionGapAbove and rows after it are lowered by
     * selectionGapBelow, which opens a gap around the selection. For example, with selectionGapAbove 4 and
     * selectionGapBelow 6, row i is drawn at top + i*menuLineHeight - 4 before the selection, at its plain
     * place on the selection, and + 6 after it.
     */
    public final void drawItemList() {
        int top = originY + 18;
        int y = top - selectionGapAbove;

        for (int i = 0; i < GameScreen.langCount; ++i) {
            if (i == GameScreen.langIndex)
                y += selectionGapAbove;

            if (i == GameScreen.langIndex + 1)
                y += selectionGapBelow;

            // The selected language uses font style 2 and the others use style 0.
            if (i == GameScreen.langIndex) {
                TextPainter.setFontStyle(2);
                drawStringAt(originX + 39, y + i * menuLineHeight, GameScreen.langNames[i]);
            } else {
                TextPainter.setFontStyle(0);
                drawStringAt(originX + 39, y + i * menuLineHeight, GameScreen.langNames[i]);
            }
        }
        // The buttons are drawn after the list, so they sit on top of it.
        this.drawButtons();
    }

    public final void drawMainMenu() {
        drawSlots();
        drawButtons();
    }

    public final boolean hasContinue() {
        return careerMonths != 0;
    }

    public final void drawSlots() {
        int top = originY + 18;
        // Uses the same spacing scheme as drawItemList, keyed on mainMenuIndex instead of the
        // language index.
        int y = top - selectionGapAbove;

        for (int i = 0; i < MapData.mainMenuCount; ++i) {
            int slotId = getSlotId(i);

            if (i == mainMenuIndex)
                y += selectionGapAbove;

            if (i == mainMenuIndex + 1)
                y += selectionGapBelow;

            // While careerMonths is 0, slot 1 always draws text 361 in style 1, even when it is
            // the selected slot.
            if (i == 1 && !hasContinue()) {
                TextPainter.setFontStyle(1);
                TextTable.drawStringByIdWrapped(originX + 43, y + i * menuLineHeight, 361, 120, 15);
            } else if (i == mainMenuIndex && !menuScrolling) {
                int selectedId = getSlotId(mainMenuIndex);
                TextPainter.setFontStyle(2);
                TextTable.drawStringByIdWrapped(originX + 43, y + mainMenuIndex * menuLineHeight, selectedId, 120, 15);
            } else {
                TextPainter.setFontStyle(0);
                TextTable.drawStringByIdWrapped(originX + 43, y + i * menuLineHeight, slotId, 120, 15);
            }
        }

    }

    public final void drawTitle() {
        // Each image is loaded once, on first use. A leading slash gets "/b" put in front, so
        // "/title_back.png" becomes "/b/title_back.png".
        try {
            if (titleBackImage == null) {
                String path = "/title_back.png";
                titleBackImage = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
            }
            if (screenState != 4129) {
                if (titleBannerImage == null) {
                    // The banner file is named by the selected language's code. It is neither
                    // loaded nor drawn on screen 4129.
                    String title = new StringBuffer().append("/title__").append(GameScreen.langCodes[GameScreen.langIndex]).append(".png").toString();
                    titleBannerImage = Image.createImage(new StringBuffer(title.startsWith("/") ? "/b" : "/b/").append(title).toString());
                }
            }
            if (bubbleImage == null) {
                String path = "/c_menubox.png";
                bubbleImage = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
            }
            if (menuObjectImage == null) {
                String path = "/c_menuobject.png";
                menuObjectImage = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
            }
        } catch (Exception e) {
        }
        int x = screenWidth / 2 - titleBackImage.getWidth() / 2;
        drawImage(titleBackImage, x, 0);

        if (screenState != 4129) {
            drawImage(titleBannerImage, x + 30, largeLayout ? 2 : 0);
        }

        // This shift is undone by the matching subtraction at the end of the method.
        originY += largeLayout ? -7 : -12;

        // Screen 4098 gets the backdrop but no panel.
        if (screenState != 4098) {
            int width = getPanelWidth(screenState);
            int height = getPanelHeight(screenState);

            if (layoutCached) {
                width = transX;
                height = transY;
            }

            if (screenState == 4129) {
                originY += getScrollOffset();
            }

            // The panel starts 10 pixels below the shifted originY and is 3 pixels shorter than
            // the computed height.
            drawPanel(1, (screenWidth - width) / 2, originY + 7 + 3, width, height - 3);

            // Removes the scroll offset added above, so originY is back to its earlier value
            // before the final shift is undone.
            if (screenState == 4129) {
                originY -= getScrollOffset();
            }
        }

        originY -= largeLayout ? -7 : -12;
    }

    public static final int getPanelHeight(int state) {
        // Unknown states keep 128. Most screens use a margin of 11 or 30 plus getItemSize(state)
        // times their row count. For example, 4100 with a size of 15 gives 11 + 30 = 41.
        int size = 128;
        int count = getItemSize(state);
        if (state == 4099) {
            size = 11 + (count * MapData.mainMenuCount);
        } else if (state == 4129) {
            size = 11 + (count * GameScreen.langCount);
        } else if (state == 4100) {
            size = 11 + (count * 2);
        } else if (state == 4101) {
            size = 11 + (count * 4);
        } else if (state == 4105) {
            // Works out to 30 plus five rows.
            size = 30 + (count * 6);
            size -= 6;
        } else if (state == 4104) {
            size = 30 + (count * GameBase.linesPerPage);
        } else if (state == 12296) {
            size = 11 + (count * MapData.pauseItemCount);
        } else if (state == 8193) {
            size = 30 + (count * GameBase.linesPerPage);
        } else if (state == 8194) {
            size = 30 + (count * GameBase.linesPerPage);
        } else if (state == 4112) {
            // Adds one extra menuLineHeight below the rows.
            size = 11 + (count * (GameBase.optionCount - 1)) + menuLineHeight;
        } else if (state == 4113) {
            size = 86;
        } else if (state == 4117) {
            size = 30 + (count * GameBase.linesPerPage);
        }

        return size;
    }

    public static final int getPanelWidth(int state) {
        // Screens that have a selection index get the narrower 97-pixel panel. drawState keys its
        // 10-pixel originX shift on the same test.
        if (getSelectedIndex(state) >= 0) {
            return 97;
        }
        return 110;
    }

    public static final void drawHighlight(Graphics g, int type, int x, int y, int width, int height) {
        // Moves the fill up one pixel and grows it by one, so it lines up with the frame drawn
        // after it.
        y--;
        height++;
        if (type == 1)
            g.setColor(90, 110, 150);
        else
            g.setColor(40, 40, 120);

        // Stays 2 pixels inside the frame so the rounded border tiles cover the edges.
        g.fillRect(x + 2, y + 2, width - 4, height - 3);
    }

    // Draws a 7px tiled border from the frame sprite: corners, edges, then clipped sides.
    public static final void drawFrame(Graphics g, int type, int x, int y, int width, int height) {
        y--;
        height++;
        // Together with the line above, the frame reaches one pixel above and two below the
        // requested box.
        height += 2;
        drawSprite(g, frameSprite, 0, 0, 7, 7, x, y);
        drawSprite(g, frameSprite, 14, 0, 7, 7, x + width - 7, y);
        drawSprite(g, frameSprite, 0, 14, 7, 7, x, y + height - 7);
        drawSprite(g, frameSprite, 14, 14, 7, 7, x + width - 7, y + height - 7);
        // The final edge tile is pulled back by this amount so it butts against the far corner.
        // For example, width 97 gives 97 % 7 = 6 and a remainder of 1, so the last top tile lands
        // at x+83 and ends where the right corner starts at x+90. A width that divides by 7 pulls
        // it back a full tile, and it then overlaps its neighbour.
        int remainderX = 7 - width % 7;
        int remainderY = 7 - height % 7;

        int i;
        for (i = 0; i < width / 7 - 1; ++i) {
            if (i + 1 < width / 7 - 1) {
                drawSprite(g, frameSprite, 7, 0, 7, 7, x + (i + 1) * 7, y);
                drawSprite(g, frameSprite, 7, 14, 7, 7, x + (i + 1) * 7, y + height - 7);
            } else {
                drawSprite(g, frameSprite, 7, 0, 7, 7, x + (i + 1) * 7 - remainderX, y);
                drawSprite(g, frameSprite, 7, 14, 7, 7, x + (i + 1) * 7 - remainderX, y + height - 7);
            }
        }
        // The caller's clip is saved here and restored at the end, because clipRect only narrows
        // the current clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Keeps side tiles, including the pulled-back last one, from drawing over the corners.
        g.clipRect(x, y + 7, width, height - 14);
        for (i = 0; i < height / 7 - 1; ++i) {
            if (i + 1 < height / 7 - 1) {
                drawSprite(g, frameSprite, 0, 7, 7, 7, x, y + (i + 1) * 7);
                drawSprite(g, frameSprite, 14, 7, 7, 7, x + width - 7, y + (i + 1) * 7);
            } else {
                drawSprite(g, frameSprite, 0, 7, 7, 7, x, y + (i + 1) * 7 - remainderY);
                drawSprite(g, frameSprite, 14, 7, 7, 7, x + width - 7, y + (i + 1) * 7 - remainderY);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawPanel(int type, int x, int y, int width, int height) {
        // Both parts go to bufferGraphics. The fill goes down first so the frame covers its edges.
        drawHighlight(bufferGraphics, type, x, y, width, height);
        drawFrame(bufferGraphics, type, x, y, width, height);
    }

    public final int getScrollOffset() {
        // Centres the language list on the lines beyond five. For example, 9 languages give -2 *
        // menuLineHeight. Fewer than five give a positive offset.
        return -(GameScreen.langCount - 5) * menuLineHeight / 2;
    }

    public final void drawMenu() {
        // On the main menu a pending exit shows the help menu in place of everything else.
        if (screenState == 4099 && confirmExit) {
            showHelpMenu();
            return;
        }
        if (screenState == 4129) {
            originY += getScrollOffset();
        }

        // The cursor y is taken before drawState, which shifts originY and then restores it.
        int y = originY + (largeLayout ? -7 : -12) - 4;

        if (layoutCached) {
            drawTitle();
            // The overlay state is drawn only while the panel is taller than its target.
            if (transY > transTargetY) {
                drawState(transFrom);
            } else {
                drawState(screenState);
            }
            drawMenuCursor(y);
            return;
        }
        drawState(screenState);
        drawMenuCursor(y);

        if (screenState == 4129) {
            originY -= getScrollOffset();
        }
    }

    public final void drawState(int state) {
        drawImage(backBuffer, 0, 0);
        if (layoutCached) {
            // Limits drawing to the current panel height, less 14 pixels for the frame edges.
            screenGraphics.setClip(0, originY, screenWidth, transY - 14);
        }

        originY += largeLayout ? -7 : -12;

        int idx;
        if ((idx = getSelectedIndex(state)) >= 0) {
            // Screens with a selection move content 10 pixels left for the selection box. The
            // subtraction of -10 below restores it.
            originX -= 10;
            drawSelectionBox();
        }

        if (state == 4099) {
            drawMainMenu();
        } else if (state == 4129) {
            drawItemList();
        } else if (state == 4098) {
            showStartMenu();
        } else if (state == 4100 && popup != 1) {
            drawModeMenu();
        } else if (state == 4101) {
            redrawOptionScreen();
        } else if (state == 4104) {
            drawTextPage();
        } else if (state == 4105) {
            drawCharacterPanel();
        } else if (state == 4117) {
            drawInfoScreen();
        } else if (state == 8193) {
            drawListPage();
        } else if (state == 8194) {
            drawDemoPage();
        } else if (state == 4112) {
            drawSettingsPanel();
        } else if (state == 4113) {
            drawStatsPanel();
        }
        if (idx >= 0) {
            drawFrameCorners();
            originX -= -10;
        }

        originY -= largeLayout ? -7 : -12;
        if (layoutCached) {
            // Resets the clip to the full screen so later drawing is not cut off.
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void drawMenuCursor(int y) {
        // The cursor is hidden in the -12 layout and when getTitleTextId returns 0.
        if (!largeLayout) return;

        if (getTitleTextId() == 0) return;

        y += 9;
        // A 74x14 box at originX + 33, with the bubble image placed 19 pixels to its left.
        drawFrame(2, originX + 33, y - 14, 74, 14, 0, 0, 0, 0, 0);
        drawImage(bubbleImage, originX + 33 - 26 + 7, y - 16 + 1);
    }

    /**
     * Returns the cursor field for the screen, or -1 for screens without a selectable list, which
     * drawState and getPanelWidth test for.
     */
    public static final int getSelectedIndex(int state) {
        if (state == 4129) {
            return GameScreen.langIndex;
        }
        if (state == 4099) {
            return mainMenuIndex;
        }
        if (state == 4100) {
            return modeIndex;
        }
        if (state == 4101) {
            return extrasIndex;
        }
        if (state == 4112) {
            return optionIndex;
        }
        if (state == 12296) {
            return pauseIndex;
        }
        return -1;
    }

    // Maps a main menu slot to its text id; slot 3 is skipped when portals are disabled.
    public static final int getSlotId(int slot) {
        if (slot == 0)
            return 360;
        if (slot == 1)
            return 361;
        if (slot == 2)
            return 362;
        // With portals off, later slots move up by one id. For example, slot 3 then returns 363
        // and slot 5 returns 366. Slots past the table return 0.
        if (!GameScreen.portalEnabled && slot >= 3)
            slot += 1;
        if (slot == 3)
            return 2;
        if (slot == 4)
            return 363;
        if (slot == 5)
            return 364;
        if (slot == 6)
            return 366;
        return 0;
    }

    /*
     * Draws the game's menus, dialogs and paged info screens onto a MIDP Canvas, keeping all screen
     * state in static fields that every method reads and writes. Each screen method positions its
     * content from the shared originX/originY and screenWidth/screenHeight, draws through
     * screenGraphics and helpers such as drawRegion and drawStringAt, and usually ends with
     * drawButtons. The paged text screens lay their text out only when textReset is set, store the
     * line count in wrappedLineCount and derive a page count from linesPerPage lines per page. The
     * selection highlight reads the index getSelectedIndex gives for screenState and is suppressed
     * whenever menuScrolling is set. Panels that nudge originX/originY for their layout undo every shift
     * before returning, so later draws see the same origin.
     */
    public static int rowSpacing;
    public static int pauseLineHeight;
    /**
     * Window of wrapped lines drawn by drawList, end exclusive; drawUpgradeScreen's message-box
     * mode also reuses rangeEnd to hold a measured line count.
     */
    public static int rangeStart;
    public static int rangeEnd;
    public static int stripColor;
    public static int clearCount;
    public static int sideCount;
    public static int textScroll;
    // Set when the text of a paged screen must be laid out again.
    /**
     * When set, the next screen draw re-wraps its text and then clears the flag.
     */
    public static boolean textReset;
    /**
     * Zero-based current page of the text drawn by drawTextPage; drawPageCounter shows it plus
     * one.
     */
    public static int guidePage;
    /**
     * Page count of the text drawn by drawTextPage, rounded up from the laid-out line count.
     */
    public static int guidePageCount;
    /**
     * Current page (0 to 3) of the character panel; it also indexes the four-entry yLines array,
     * so values outside 0 to 3 would throw.
     */
    public static int characterPage;
    /**
     * Selects which of the two stats tables drawStatsPanel shows (0 or 1) and doubles as its page
     * index.
     */
    public static int statsPage;
    public static int creditsPage;
    /**
     * Page count of the info text laid out by drawInfoScreen.
     */
    public static int bestScore;
    public static int portalPage;
    public static int listPageCount;
    public static int demoPage;
    public static int demoPageCount;
    public static int dragStartY;
    public static int dragCurrentY;
    public static int cachedRowOffset;
    public static int cachedRow;
    /**
     * Temporary screenState value used by drawCharacterPanel while it calls renderFrame.
     */
    public static int noSelection = -1;

    // Returns the title text id for the current screen state.
    public static final int getTitleTextId() {
        // Looks the state up in a fixed chain of comparisons; states 4099 and 12296 both give 372,
        // and any state not listed gives 0.
        if (screenState == 4099) {
            return 372;
        } else if (screenState == 4100) {
            return 360;
        } else if (screenState == 4101) {
            return 364;
        } else if (screenState == 4105) {
            return 371;
        } else if (screenState == 4104) {
            return 370;
        } else if (screenState == 8193) {
            return 2;
        } else if (screenState == 4112) {
            return 363;
        } else if (screenState == 4113) {
            return 362;
        } else if (screenState == 4117) {
            return 365;
        } else if (screenState == 12307) {
            return 373;
        } else if (screenState == 12296) {
            return 372;
        } else {
            return 0;
        }
    }

    // Draws the title background and banner, loading them on first use.
    public final void drawTitleBanner() {
        // Both images load only on the first call, while titleBackImage is still null; any
        // exception while loading is swallowed.
        if (titleBackImage == null) {
            try {
                String path = "/title_back.png";
                // Both paths begin with '/', so the ternary always chooses the prefix "/b", giving
                // "/b/title_back.png" for the background.
                titleBackImage = Image.createImage((path.startsWith("/") ? "/b" : new StringBuffer("/b/").append("").toString()) + path);
                
                if (titleBannerImage == null) {
                    // The banner file is picked by the current language code, for example
                    // "/b/title__" + code + ".png".
                    path = new StringBuffer().append("/title__").append(GameScreen.langCodes[GameScreen.langIndex]).append(".png").toString();
                    titleBannerImage = Image.createImage((path.startsWith("/") ? "/b" : new StringBuffer("/b/").append("").toString()) + path);
                }
            } catch (Exception e) {
            }
        }
        // Centres the background horizontally; the banner sits 30 px to the right of the
        // background's left edge and drops 2 px while largeLayout is set.
        int drawX = (screenWidth / 2) - (titleBackImage.getWidth() / 2);
        drawImage(titleBackImage, drawX, 0);
        drawImage(titleBannerImage, drawX + 30, largeLayout ? 2 : 0);
    }

    /**
     * Draws the dialog for text 44 and the buttons without the title banner, as showLevelMenu
     * does; the help, score and quit menus draw the banner first.
     */
    public final void showStartMenu() {
        drawDialog(44, -20);
        drawButtons();
    }

    public final void showHelpMenu() {
        drawTitleBanner();
        drawDialog(1, -10);
        drawButtons();
    }

    public final void showLevelMenu() {
        drawDialog(12, -10);
        drawButtons();
    }

    public final void drawNewGamePopup() {
        drawTitleBanner();
        drawDialog(135, -10);
        drawButtons();
    }

    public final void showQuitMenu() {
        drawTitleBanner();
        drawDialog(136, -10);
        drawButtons();
    }

    // Draws a frame centred on the screen and the wrapped text with the given id inside it.
    public final void drawDialog(int id, int yOffset) {
        // Wraps the text to 92 px into TextTable.entries and keeps the line count in rangeEnd, which
        // the paged text screens also use.
        rangeEnd = TextTable.wrapText(TextTable.entries, getButtonText(id), 96 - 4);
        
        // Height is 14 px of padding plus 10 px per line; for 3 lines that is 44, so on a 208 px
        // screen the box top is (208 - 44) / 2 = 82.
        int boxHeight = 10 + 4 + rangeEnd * 10;
        int boxX = (screenWidth - 100) / 2;
        int boxY = (screenHeight - boxHeight) / 2;
        
        drawFrame(1, boxX, boxY, 100, boxHeight, 0, 0, 0, 0, 0);
        TextPainter.setFontStyle(0);
        // Text starts 6 px in from the box's left edge and 10 px down from its top, with the same
        // 92 px width and 10 px line pitch used for wrapping.
        TextTable.drawStringByIdFlagged(boxX + 3 + 3, boxY + 4 + 3 + 3, id, 96 - 4, 10, false);
    }

    /**
     * Draws text 4 on one line inside a 26 px high frame centred on the screen, over the title
     * banner.
     */
    public final void drawMessageBox() {
        drawTitleBanner();
        int messageY = (screenHeight - 26) / 2;
        
        String dialogText = getButtonText(4);
        int textWidth = TextPainter.textWidth(dialogText);
        
        // Frame is the text width plus 20 px, but never narrower than 112: text 60 px wide gives
        // 112, text 100 px wide gives 120.
        int frameWidth = textWidth + (9 + 11);
        if (frameWidth < 112) {
            frameWidth = 112;
        }
        
        int frameX = (screenWidth - frameWidth) / 2;
        int frameY = (screenHeight - 26) / 2;
        
        // The highlight is filled before the border so the border stays visible on top.
        drawHighlight(screenGraphics, 1, frameX, frameY, frameWidth, 26);
        drawFrame(screenGraphics, 1, frameX, frameY, frameWidth, 26);
        
        TextPainter.setFontStyle(0);
        drawStringAt((screenWidth - textWidth) / 2, messageY + 10, dialogText);
    }

    /**
     * Returns the row pitch for a screen id, falling back to 10 for ids that are not listed; the
     * ids tested are distinct, so at most one branch sets the result.
     */
    public static final int getItemSize(int id) {
        int rowPitch = 10;
        
        if (id == 4129) {
            rowPitch = menuLineHeight;
        }
        if (id == 4099) {
            rowPitch = menuLineHeight;
        }
        if (id == 4112) {
            rowPitch = optionRowHeight;
        }
        if (id == 4113) {
            rowPitch = statsRowHeight;
        }
        if (id == 12296) {
            rowPitch = pauseLineHeight;
        }
        if (id == 4100) {
            rowPitch = rowSpacing;
        }
        if (id == 4101) {
            rowPitch = rowSpacing;
        }
        return rowPitch;
    }

    /**
     * Multiplies the row count from getSelectedIndex by the row pitch from getItemSize, adding 6
     * for id 12296; for example 2 rows at a pitch of 15 give 30.
     */
    public final int getSelectedRowOffset(int id) {
        int row = getSelectedIndex(id);
        int rowOffset = row * getItemSize(id);
        
        if (id == 12296) {
            rowOffset += 6;
        }
        
        // The cache is keyed only on the row, so while layoutCached is set a call with the same
        // row returns the stored rowOffset even for another id.
        if (layoutCached) {
            if (cachedRow == row) {
                return cachedRowOffset;
            }
            cachedRow = row;
            cachedRowOffset = rowOffset;
            return rowOffset;
        } else {
            return rowOffset;
        }
    }

    // Fills the highlight behind the selected row.
    public final void drawSelectionBox() {
        // Uses the same top-edge calculation as drawFrameCorners so the fill and its border
        // sprites line up.
        int top = originY + 12 + getSelectedRowOffset(screenState);
        if (menuScrolling) {
            top += scrollPos - scrollTarget;
        }
        if (layoutCached) {
            // Limits the box to originY + transY - 20; for transY 100 and originY 40
            // the top is held at 120 or less.
            int limit = originY + 17 + transY - 37;
            if (top > limit) {
                top = limit;
            }
        }
        screenGraphics.setColor(6, 37, 108);
        // Fills a 91 by 12 core, then the loop adds stepped layers that widen by 2 px and lose 2
        // px of height per step, rounding the ends.
        screenGraphics.fillRect((screenWidth - 110) / 2 + 6 + 3, top + 2, 91, 12);
        for (int i = 1; i < 8; i++) {
            // For i = 1 the layer is 108 px wide and 10 px high; by i = 6 the height is 0 and from
            // then on fillRect draws nothing, so only five layers show.
            screenGraphics.fillRect((screenWidth - 110) / 2 - i + 2, top + i + 2, 110 + i * 2 - 4, 16 - i * 2 - 4);
        }
    }

    // Draws the edge and corner sprites around the selected row.
    public final void drawFrameCorners() {
        // Each edge and corner tile is a 7 by 7 region of frameSprite.
        final int RECT_W = 7;
        int top = originY + 12 + getSelectedRowOffset(screenState);
        if (menuScrolling) {
            top += scrollPos - scrollTarget;
        }
        if (layoutCached) {
            int limit = originY + 17 + transY - 37;
            if (top > limit) {
                top = limit;
            }
        }
        int left = (screenWidth - 110) / 2 + 1;
        // Moves the border down 1 px relative to the selection fill beneath it.
        top++;

        // Four copies of the straight edge tile at (7, 0) are placed at the left and right ends of
        // the top and bottom rows.
        drawSprite(screenGraphics, frameSprite, 7, 0, RECT_W, RECT_W,
                   left - 1, top);
        drawSprite(screenGraphics, frameSprite, 7, 0, RECT_W, RECT_W,
                   left + 108 - RECT_W - 1, top);
        drawSprite(screenGraphics, frameSprite, 7, 0, RECT_W, RECT_W,
                   left - 1, top + 14 - RECT_W + 4);
        drawSprite(screenGraphics, frameSprite, 7, 0, RECT_W, RECT_W,
                   left + 108 - RECT_W - 1, top + 14 - RECT_W + 4);

        // The corner tiles come from the four corners of a 21 by 21 grid in frameSprite: (0,0),
        // (14,0), (0,14) and (14,14).
        drawSprite(screenGraphics, frameSprite, 0, 0, RECT_W, RECT_W,
                   left - RECT_W + 2, top);
        drawSprite(screenGraphics, frameSprite, 14, 0, RECT_W, RECT_W,
                   left + 108 + RECT_W - RECT_W - 2, top);
        drawSprite(screenGraphics, frameSprite, 0, 14, RECT_W, RECT_W,
                   left - RECT_W + 2, top + 14 - RECT_W);
        drawSprite(screenGraphics, frameSprite, 14, 14, RECT_W, RECT_W,
                   left + RECT_W + 108 - RECT_W - 2, top + 14 - RECT_W);
        
        // roadImage is drawn at both ends of the row, the right copy 11 px inside the right edge
        // of the 110 px band.
        drawImage(roadImage, (screenWidth - 110) / 2 + 2, top + 3);
        drawImage(roadImage, (screenWidth + 110) / 2 - 9 - 2, top + 3);
    }

    /**
     * Draws the buttons first and then the option list over them.
     */
    public final void drawModeMenu() {
        drawButtons();
        drawOptionList();
    }

    // Draws the option list with the selected item highlighted.
    public final void drawOptionList() {
        // Every row is first drawn in style 0, then the selected row is drawn again in style 2 on
        // top, unless menuScrolling is set; other states draw nothing.
        TextPainter.setFontStyle(0);
        
        int startY = originY + 18;
        int contentLeft = originX + 38;
        int left = originX + 38;
        
        if (screenState == 4100) {
            for (int i = 0; i < 2; i++) {
                // State 4100 shows texts 367 and 368, one row each, rowSpacing apart.
                TextTable.drawStringByIdWrapped(contentLeft, startY + i * rowSpacing, 367 + i, 97, 15);
            }
            if (!menuScrolling) {
                TextPainter.setFontStyle(2);
                TextTable.drawStringByIdWrapped(contentLeft, startY + modeIndex * rowSpacing, 367 + modeIndex, 97, 15);
                return;
            }
            return;
        }
        if (screenState == 4101) {
            for (int i = 0; i < 4; i++) {
                // State 4101 shows the four texts that getOptionIconId gives for rows 0 to 3.
                TextTable.drawStringByIdWrapped(left, startY + i * rowSpacing, getOptionIconId(i), 97, 15);
            }
            if (!menuScrolling) {
                TextPainter.setFontStyle(2);
                TextTable.drawStringByIdWrapped(left, startY + extrasIndex * rowSpacing, getOptionIconId(extrasIndex), 97, 15);
            }
        }
    }

    /**
     * Maps a row index to a text id; rows 0 to 3 give 369, 370, 371 and 365, anything else gives
     * 0.
     */
    public final int getOptionIconId(int index) {
        if (index == 0) {
            return 369;
        } else if (index == 1) {
            return 370;
        } else if (index == 2) {
            return 371;
        } else if (index == 3) {
            return 365;
        } else {
            return 0;
        }
    }

    /**
     * Draws the option list before the buttons, the opposite order to refreshMenu.
     */
    public final void redrawOptionScreen() {
        drawOptionList();
        drawButtons();
    }

    // Draws a "current/total" page counter at the top right of the panel.
    public static final void drawPageCounter(int current, int total) {
        // Shows current + 1 because the page index is zero-based, so page 0 of 3 reads "1/3"; the
        // text is right-aligned 3 px inside the panel's right edge.
        TextPainter.setFontStyle(2);
        String pageStr = new StringBuffer().append(current + 1).append("/").append(total).toString();
        drawStringAt((screenWidth + 98) / 2 - TextPainter.measureText(pageStr) - 3, originY + 16, pageStr);
    }

    // Draws the blinking page arrows and the two labels under the panel.
    public final void drawFooterRow(int id) {
        // The row sits at originY + panel height - 4; the arrows are 9 px sprites at the panel's
        // left edge and 9 px before its right edge.
        int frameY = originY + getPanelHeight(id) - 8 - -4;
        int frameX = (screenWidth - 98) / 2 + 0;
        int frameEnd = (screenWidth + 98) / 2 - 0 - 9;

        // The arrows are drawn only while frame % 8 is below 4, so they show for 4 frames
        // out of every 8.
        if (frame % 8 < 4) {
            drawRegion(iconImage, 18, 0, 9, 9, frameX, frameY - 4 + 4);
            drawRegion(iconImage, 9, 0, 9, 9, frameEnd, frameY - 4 + 4);
        }
        TextPainter.setFontStyle(0);
        String leftLabel = getButtonText(385);
        String rightLabel = getButtonText(378);
        frameY += 2;
        drawStringAt(frameX + 9 + 4, frameY, leftLabel);
        // Text 385 sits 4 px right of the left arrow, and text 378 is right-aligned 4 px left of
        // the right arrow.
        drawStringAt(frameEnd - TextPainter.textWidth(rightLabel) - 4, frameY, rightLabel);
    }

    // Lays out text 30 once, then draws the current page with its counter and arrows.
    public final void drawTextPage() {
        // Layout runs only while textReset is set and clears it, so later frames reuse
        // textBuffer and lineBreaks without measuring again.
        if (textReset) {
            textScroll = 0;
            pageCount = 0;
            wrappedLineCount = measureText(textBuffer, getButtonText(30), boardX, 98, lineBreaks);
            // Rounds the page count up: 12 lines at 5 per page gives 2 full pages plus 1 partial
            // page, so 3.
            if (wrappedLineCount % linesPerPage == 0) {
                guidePageCount = wrappedLineCount / linesPerPage;
            } else {
                guidePageCount = (wrappedLineCount / linesPerPage) + 1;
            }
            // rangeStart and rangeEnd start at 0 and one page's line count, and drawList is called with
            // them in that state.
            rangeStart = 0;
            rangeEnd = linesPerPage;
            textReset = false;
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 4 + 8, originY + 26);
        // Unlike the other paged screens, this one draws the counter and arrows even when there is
        // only one page.
        drawPageCounter(guidePage, guidePageCount);
        drawFooterRow(4104);
        drawButtons();
    }

    // Draws one of the four pages of the character panel.
    public final void drawCharacterPanel() {
        // Shifts the origin up and left for this panel; the shifts are undone at the end before
        // the counter and footer are drawn.
        originX -= 6;
        originY -= 22;
        int offsetY = 0;
        
        // With pauseIndex 1, renderFrame runs with screenState set to noSelection and 4105 is
        // then restored; the panel frame is drawn and the content moves 18 px up.
        if (pauseIndex == 1) {
            screenState = noSelection;
            renderFrame();
            screenState = 4105;
            int height = getPanelHeight(4105);
            offsetY = -18;
            drawFrame(0, (screenWidth - 110) / 2, originY + 15, 110, height, 0, 0, 0, 0, 0);
        }
        
        originY += offsetY;
        
        // Y offsets of a dashed line for each page; page 0 has a negative entry, so no line is
        // drawn for it.
        int[] yLines = {
            -1, 65, 68, 77
        };
        
        // Draws 15 dashes 4 px long spaced 6 px apart, covering 88 px starting at originX + 19.
        for (int i = 0; i < 15; i++) {
            if (yLines[characterPage] > 0) {
                drawColoredLine(originX + 19 + i * 6, originY + yLines[characterPage], originX + 23 + i * 6, originY + yLines[characterPage], 0, 216, 255);
            }
        }
        
        TextPainter.setFontStyle(0);
        // Page 0 shows text 13 and four key sprites in a cross, each with a small symbol and a
        // marker placed over it.
        if (characterPage == 0) {
            originY += 2;
            drawStringAt(originX + 19, originY + 44, getButtonText(13));
            originY -= 2;
            
            originX += 10;
            
            drawRegion(buttonSprite, 0, 1, 18, 9, originX + 9 + 36, originY + 63);
            drawRegion(buttonSprite, 0, 1, 18, 9, originX + 24, originY + 82 - 5);
            drawRegion(buttonSprite, 0, 1, 18, 9, originX + 18 + 48, originY + 82 - 5);
            drawRegion(buttonSprite, 0, 1, 18, 9, originX + 9 + 36, originY + 100 - 10);
            
            drawRegion(buttonSprite, 6, 10, 3, 5, originX + 9 + 39 + 9 + 0, originY + 65 + 0);
            drawRegion(buttonSprite, 9, 10, 3, 5, originX + 27 + 9 + 0, originY + 84 - 5 + 0);
            drawRegion(buttonSprite, 15, 10, 3, 5, originX + 18 + 51 + 9 + 0, originY + 84 - 5 + 0);
            drawRegion(buttonSprite, 18, 10, 3, 5, originX + 9 + 39 + 9 + 0, originY + 102 - 10 + 0);
            
            drawRegion(buttonSprite, 28, 0, 5, 6, originX + 9 + 39 - 1, originY + 66 - 2);
            drawRegion(buttonSprite, 28, 6, 5, 6, originX + 27 - 1, originY + 85 - 5 - 1);
            drawRegion(buttonSprite, 33, 6, 5, 6, originX + 18 + 51 - 1, originY - 5 + 85 - 1);
            drawRegion(buttonSprite, 33, 0, 5, 6, originX + 9 + 39 - 1, originY + 103 - 10 - 2);
            
            originX -= 10;
            originY -= 0;
        }
        
        if (characterPage == 1) {
            originX += 6;
            originY -= 2;
            
            // The arrow sprite switches between two frames every 5 frames of frame, and
            // the second frame is drawn 1 px up and left.
            if (frame % 10 < 5) {
                drawRegion(whereSheet, 8, 0, 8, 12, originX + 18 - 2, originY + 50);
            } else {
                drawRegion(whereSheet, 0, 0, 8, 12, originX + 18 - 3, originY + 50 - 1);
            }
            
            String text = getButtonText(38);
            drawStringAt(originX + 8 + 18, originY + 17 + 35, text);
            originY += 2;
            
            int textWidth = TextPainter.measureText(text);
            // Pushes the key sprite right when the text is wider than 50 px: 70 px gives 70 - 50 -
            // 16 = 4, while 40 px gives -16.
            int xShift = (textWidth > 50 ? textWidth - 50 : 0) - 16;
            
            drawRegion(buttonSprite, 9, 1, 9, 9, originX + 8 + 79 + xShift, originY + 9 + 39);
            drawRegion(buttonSprite, 12, 10, 3, 5, originX + 8 + 82 + xShift + 0, originY + 9 + 41 + 0);
            
            originY -= 2;
            originY -= 2;
            originY -= 10;
            
            for (int i = 0; i < 4; i++) {
                drawRegion(buttonSprite, 9, 1, 9, 9, originX + 45 + i * 12, originY + 103);
            }
            
            drawRegion(buttonSprite, 18, 0, 5, 5, originX + 48 - 1, originY + 106 - 1);
            drawRegion(buttonSprite, 23, 0, 5, 5, originX + 9 + 51 - 1, originY + 106 - 1);
            drawRegion(buttonSprite, 18, 5, 5, 5, originX + 18 + 55 - 2, originY + 106 - 1);
            drawRegion(buttonSprite, 23, 5, 5, 5, originX + 27 + 58 - 2, originY + 106 - 1);
            
            originX -= 2;
            
            drawColoredRect(originX + 15, originY + 92, 14, 14, 255, 255, 0);
            // Cycles through four 9 px icon frames at x 0, 9, 18 and 27, moving on every 2 ticks
            // of frame.
            drawRegion(iconImage, 0 + frame % 8 / 2 * 9, 0, 9, 9, originX + 18, originY + 95);
            
            drawStringAt(originX + 9 + 26, originY + 90, getButtonText(20));
            originY -= -2;
            originX -= 4;
            originY += 12;
        }
        
        if (characterPage == 2) {
            originX += 6;
            
            // The arrow alternates between source y 0 and 11 on every frame, with the fixed sprite
            // at y 22 drawn 1 px lower and to the right.
            drawRegion(arrowImage, 0, 0 + frame % 2 * 11, 17, 11, originX + 23, originY + 39);
            drawRegion(arrowImage, 0, 22, 17, 11, originX + 24, originY + 40);
            
            drawRegion(buttonSprite, 9, 1, 9, 9, originX + 58 + 17 - 24, originY + 41);
            drawRegion(buttonSprite, 12, 10, 3, 5, originX + 61 + 17 - 24 + 0, originY + 43 + 0);
            
            originY -= 9;
            
            // Joins the wrapped lines back into one line.
            int wrapped = TextTable.wrapText(TextTable.entries, getButtonText(21), screenWidth - (originX + 14) * 2);
            String line = (String) TextTable.entries.elementAt(0);
            for (int i = 1; i < wrapped; i++) {
                line = new StringBuffer().append(line).append(" ").append(TextTable.entries.elementAt(i)).toString();
            }
            int textWidth = TextPainter.measureText(line);
            TextTable.drawWrapped((screenWidth - textWidth) / 2, originY + 67, line);
            originY -= 2;
            
            originX -= 5;
            originY -= 5;
            
            drawRegion(buttonSprite, 9, 1, 9, 9, originX + 58, originY + 92);
            drawRegion(buttonSprite, 9, 1, 9, 9, originX + 9 + 71, originY + 92);
            drawStringAt(originX + 9 + 62, originY + 96 - 2, "-");
            
            drawRegion(buttonSprite, 3, 10, 3, 5, originX + 61 + 0, originY + 94 + 0);
            drawRegion(buttonSprite, 15, 10, 3, 5, originX + 9 + 74 + 0, originY + 94 + 0);
            
            originX += 5;
            originY += 5;
            
            // Alternates between two 17 px frames of digitImage every 2 ticks of frame.
            drawRegion(digitImage, 0 + frame % 4 / 2 * 17, 11, 17, 15, originX + 23, originY + 83);
            drawStringAt(originX + 23, originY + 15 + 86, getButtonText(22));
            
            originX -= 6;
            originY += 9;
            originY -= -2;
        }
        
        if (characterPage == 3) {
            // Page 3 pairs two animated sprites, each switching frame every 2 ticks, with texts 23
            // and 24 drawn beside them.
            drawRegion(actorSheet, 0 + frame % 4 / 2 * 10, 0, 10, 15, originX + 20, originY + 50);
            
            TextTable.drawStringByIdWrapped(originX + 40, originY + 46, 23, 100, 10);
            originY += 2;
            
            originY -= 10;
            drawRegion(turtleSheet, 0 + frame % 4 / 2 * 11, 0, 11, 13, originX + 19, originY + 92);
            
            TextTable.drawStringByIdWrapped(originX + 40, originY + 90, 24, 100, 10);
            originY -= 2;
            originY += 10;
        }
        
        // Undoes the shifts made at the start; each page's own shifts have already cancelled out.
        originX -= -6;
        originY -= -22;
        
        // The counter and footer are drawn while the pauseIndex offset is still applied, so they
        // move up together with the content.
        drawPageCounter(characterPage, 4);
        drawFooterRow(4105);
        
        // Removing offsetY here leaves originY as it was when the call began.
        originY -= offsetY;
        drawButtons();
    }

    // Draws the option rows: the two-choice toggle, the level bar and, when there is more than one, the language.
    public final void drawSettingsPanel() {
        int labelX;
        // Labels start 64 px into the panel; the level bar starts 8 px further right and its
        // arrows extend 8 px to the left of it.
        int barX = (labelX = originX + 64) + 8;
        int textTop = originY - 1;
        int barTop = originY - 4;
        int rowIndex = 0;
        drawTabIcon(19, 0, MapData.optionSound);
        TextPainter.setFontStyle(1);
        // Both choices are drawn first in style 1 as "first/second"; the chosen half is then drawn
        // over its own position.
        drawStringAt(labelX, textTop + 19, new StringBuffer().append(getButtonText(7)).append("/").append(getButtonText(8)).toString());
        if (optionIndex == MapData.optionSound && !menuScrolling) {
            TextPainter.setFontStyle(2);
        } else {
            TextPainter.setFontStyle(0);
        }
        // Redraws the chosen half of the toggle in the current style.
        if (soundOn == 0) {
            drawStringAt(labelX, textTop + 19, getButtonText(7));
        } else {
            // The second choice is offset by the width of the first text plus "/", so it lands
            // exactly over the second half of the combined string.
            drawStringAt(labelX + TextPainter.textWidth(new StringBuffer().append(getButtonText(7)).append("/").toString()), textTop + 19, getButtonText(8));
        }
        // Rows are optionRowHeight apart starting at 19: the toggle at 19, the level bar at 19 +
        // optionRowHeight and the language at 19 + 2 × optionRowHeight.
        int levelRow = 19 + optionRowHeight;
        drawTabIcon(levelRow, 3, MapData.optionSpeed);
        drawLevelBar(barX, barTop + levelRow, MapData.optionSpeed, gameSpeed);
        if (GameScreen.langCount > 1) {
            int languageRow = levelRow + optionRowHeight;
            drawTabIcon(languageRow, 4, MapData.optionLanguage);
            if (optionIndex == MapData.optionLanguage && !menuScrolling) {
                TextPainter.setFontStyle(2);
            } else {
                TextPainter.setFontStyle(0);
            }
            String name = GameScreen.langNames[GameScreen.langIndex];
            int spaceIndex = name.indexOf(' ');
            // A name with an inner space is split over two rows.
            if (spaceIndex > 0 && spaceIndex < name.length() - 2) {
                // The split needs at least two characters after the space: "Foo Bar" (space at 3,
                // length 7) splits, while "Ab C" (space at 2, length 4) stays on one row.
                drawStringAt(labelX, textTop + languageRow, name.substring(0, spaceIndex));
                drawStringAt(labelX, textTop + (languageRow + optionRowHeight), name.substring(spaceIndex + 1));
            } else {
                drawStringAt(labelX, textTop + languageRow, name);
            }
        }
        drawButtons();
    }

    // Draws the icon of an option row, highlighted when that row is selected.
    public final void drawTabIcon(int rowY, int icon, int item) {
        // tabOffsets and tabWidths pick the icon's region, so icon must be 0 to 4; icon 3 is 9 px
        // wide starting at x 29.
        int x = originX + 40;
        int y = originY - 4 + rowY;
        // The highlighted version of each icon lies 10 px lower in arrowSprite.
        int srcY = item == optionIndex && !menuScrolling ? 10 : 0;
        drawRegion(arrowSprite, tabOffsets[icon], srcY, tabWidths[icon], 10, x, y);
    }

    // Draws a five-segment level bar with an arrow on each side.
    public final void drawLevelBar(int x, int y, int item, int level) {
        // Segments are 2 px wide and 4 px apart; with level 3, segments 0 to 2 are filled and 3 to
        // 4 are shown in the empty colour.
        int selected = item == optionIndex ? 1 : 0;
        if (menuScrolling) {
            selected = 0;
        }
        for (int i = 0; i < 5; i++) {
            if (i >= level) {
                // Empty segments use the light blue colour whether or not the bar is selected;
                // filled ones are yellow when selected and white otherwise.
                fillColorRect(x + i * 2 * 2, y, 2, 10, packRgb(100, 190, 230));
            } else if (selected != 0) {
                fillColorRect(x + i * 2 * 2, y, 2, 10, packRgb(255, 255, 0));
            } else {
                fillColorRect(x + i * 2 * 2, y, 2, 10, packRgb(255, 255, 255));
            }
        }
        int srcY = selected != 0 ? 10 : 0;
        // The right arrow sits just past the bar at x + 18 and the left arrow at x - 8, both taken
        // from the highlighted row when the bar is selected.
        drawRegion(arrowSprite, 49, 0 + srcY, 6, 5, x + 18, y + 3);
        drawRegion(arrowSprite, 49, 5 + srcY, 6, 5, x - 8, y + 3);
    }

    // Returns the part of text 5 before its '|' separator.
    public static final String getYearWord() {
        // Text 5 must contain '|'; if it does not, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String s = getButtonText(5);
        return s.substring(0, s.indexOf('|'));
    }

    // Returns the part of text 5 after its '|' separator.
    public static final String getMonthWord() {
        // The returned suffix starts just after the '|'; text without '|' gives the whole
        // text.
        String s = getButtonText(5);
        return s.substring(s.indexOf('|') + 1, s.length());
    }

    // Draws one of the two name/value tables.
    public final void drawStatsPanel() {
        // Names are left-aligned 13 px into the panel, and values are right-aligned 8 px before
        // the panel's 119 px right edge.
        int textX = originX + 5 + 8;
        int rightX = originX + 119 - 8;
        int textY = originY + 16;
        int statY = originY + 28;
        
        TextPainter.setFontStyle(2);
        // Table 0 shows each name with its normalMonths value followed by the suffix from
        // getMonthWord.
        if (statsPage == 0) {
            drawStringAt(textX, textY, getButtonText(367));
            TextPainter.setFontStyle(0);
            
            for (int i = 0; i < normalNames.length; i++) {
                String valueStr = new StringBuffer().append("").append(normalMonths[i]).toString();
                // The value string is built before this check, so any value above 999 is replaced
                // by "999".
                if (normalMonths[i] > 999) {
                    valueStr = "999";
                }
                String monthsText = new StringBuffer().append(valueStr).append(" ").append(getMonthWord()).toString();
                int widthVal = TextPainter.textWidth(monthsText);
                String nameStr = normalNames[i] < characterNames.length ? characterNames[normalNames[i]] : getButtonText(31);
                drawStringAt(textX, statY + i * statsRowHeight, nameStr);
                drawStringAt(rightX - widthVal, statY + i * statsRowHeight, monthsText);
            }
        }
        
        if (statsPage == 1) {
            drawStringAt(textX, textY, getButtonText(368));
            TextPainter.setFontStyle(0);
            
            for (int i = 0; i < endlessNames.length; i++) {
                // Table 1 shows text 15 and the endlessScores value, right-aligned 1 px further left
                // than in table 0.
                String bestStr = new StringBuffer().append(getButtonText(15)).append(" ").append(endlessScores[i]).toString();
                int widthAlt = TextPainter.textWidth(bestStr);
                String nameAlt = endlessNames[i] < characterNames.length ? characterNames[endlessNames[i]] : getButtonText(31);
                drawStringAt(textX, statY + i * statsRowHeight, nameAlt);
                drawStringAt(rightX - widthAlt - 1, statY + i * statsRowHeight, bestStr);
            }
        }
        
        TextPainter.setFontStyle(0);
        // The counter always shows two pages, with statsPage as the current page.
        drawPageCounter(statsPage, 2);
        drawFooterRow(4113);
        drawButtons();
    }

    // Lays out text 18 once, putting the version into its third line, then draws the current page.
    public final void drawInfoScreen() {
        // Lays the text out once and rounds its page count up into bestScore: 7 lines at 5 per
        // page gives 2.
        if (textReset) {
            textScroll = 0;
            pageCount = 0;
            wrappedLineCount = measureText(textBuffer, getButtonText(18), boardX, 98, lineBreaks);
            bestScore = wrappedLineCount / linesPerPage;
            if (wrappedLineCount % linesPerPage != 0) {
                bestScore++;
            }
            rangeStart = 0;
            rangeEnd = linesPerPage;
            textReset = false;
            // The version string is "v" plus TrafficMayhem.getVersion(), with " Demo" appended in
            // demo mode.
            String versionStr = new StringBuffer().append("v").append(TrafficMayhem.getVersion()).toString();
            if (GameScreen.demoMode) {
                versionStr = new StringBuffer().append(versionStr).append(" Demo").toString();
            }
            // The length test skips the replacement only when the string is just "v"; setElementAt
            // needs at least three entries in the vector, or it throws
            // ArrayIndexOutOfBoundsException.
            if (versionStr.length() > 1) {
                TextTable.entries.setElementAt(versionStr, 2);
            }
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 5 + 8, originY + 24);
        // The counter and arrows appear only when the text runs to more than one page.
        if (bestScore > 1) {
            drawPageCounter(creditsPage, bestScore);
            drawFooterRow(4117);
        }
        drawButtons();
    }

    // Lays out the list text once, then draws the current page.
    public final void drawListPage() {
        // Same once-only layout as the other paged screens, using GameScreen.portalValue with page
        // count listPageCount and current page portalPage.
        if (textReset) {
            textScroll = 0;
            pageCount = 0;
            wrappedLineCount = measureText(textBuffer, GameScreen.portalValue, boardX, 98, lineBreaks);
            if (wrappedLineCount % linesPerPage == 0) {
                listPageCount = wrappedLineCount / linesPerPage;
            } else {
                listPageCount = (wrappedLineCount / linesPerPage) + 1;
            }
            rangeStart = 0;
            rangeEnd = linesPerPage;
            textReset = false;
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 5 + 8, originY + 24);
        if (listPageCount > 1) {
            drawPageCounter(portalPage, listPageCount);
            drawFooterRow(8193);
        }
        drawButtons();
    }

    // Lays out the message text once, then draws the current page.
    public final void drawDemoPage() {
        // Same once-only layout using GameScreen.demoMessage; demoPageCount holds the page count and
        // demoPage the current page.
        if (textReset) {
            textScroll = 0;
            pageCount = 0;
            wrappedLineCount = measureText(textBuffer, GameScreen.demoMessage, boardX, 98, lineBreaks);
            if (wrappedLineCount % linesPerPage == 0) {
                demoPageCount = wrappedLineCount / linesPerPage;
            } else {
                demoPageCount = (wrappedLineCount / linesPerPage) + 1;
            }
            rangeStart = 0;
            rangeEnd = linesPerPage;
            textReset = false;
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 5 + 8, originY + 24);
        if (demoPageCount > 1) {
            drawPageCounter(demoPage, demoPageCount);
            // Passes id 8194 so that getPanelHeight places the footer for this screen.
            drawFooterRow(8194);
        }
        drawButtons();
    }

    /*
     * Draws the game's full-screen panels. These are a paged text screen, board and result screens
     * with a captioned bottom strip and a pointer, sign or arrow marker picked per message from level
     * tables, and animated stats, score and tally dialogs. Text is wrapped once into textBuffer and
     * lineBreaks when textReset or redrawFrames asks for it. After that, rangeStart and rangeEnd
     * choose which wrapped lines drawList shows. The dialog methods shift originX and originY by a
     * slide offset taken from frame and undo that shift before returning, so each shift must
     * stay paired with its undo.
     */
    public static int pageOffset;
    /**
     * Colour stops for drawProgressBar: red at the left, yellow at the middle, green at the right
     * end.
     */
    public static final int[] gradientStartRgb = {255, 0, 0};
    public static final int[] gradientMidRgb = {255, 255, 0};
    public static final int[] gradientEndRgb = {0, 255, 0};
    /**
     * Secondary step within a screen: for screen 12306, values below 100 give the two-label pair
     * and exactly 100 gives a single label; for 12307, value 3 swaps in the 387/386 pair.
     */
    public static int page;
    public static int dialogIndex;
    public static int hintLevel;
    public static int itemTotal;
    public static int currentCount;
    public static int unitValue;
    public static int highScore;
    public static int comboScore;
    public static int minigameScore;
    public static int specialScore;
    public static int[] subScores = new int[3];
    /**
     * Any positive value also forces a re-wrap and header redraw; nothing here resets it.
     */
    public static int redrawFrames;
    /**
     * Baseline that drawAcademy sits its markers on.
     */
    /**
     * Set by initAcademy from the story image; stage 15 uses height - 47 and the full
     * width instead.
     */
    public static int bottomY;

    public final void drawIntro() {
        // The header is repainted during the first six frames or while a refresh is pending; the
        // buttons are redrawn on every call.
        if (frame >= 1 && frame <= 6 || redrawFrames > 0) {
            drawHeader();
        }
        drawButtons();
    }

    public final void drawHeader() {
        // MapData.textBoxWidth is used as a text width elsewhere (drawTopBar centres text on it),
        // so this wraps 4 pixels narrower than the board text.
        int textX = MapData.textBoxWidth - 4;
        // Centres a 30-pixel band vertically, e.g. screenHeight 208 gives topY 89.
        int topY = (screenHeight - 30) / 2;
        int textId;
        // Screen state 12289 shows text 25; every other state shows text 14.
        if (screenState == 12289) {
            textId = 25;
        } else {
            textId = 14;
        }
        if (textReset || redrawFrames > 0) {
            // Re-wrap the text and count pages of five lines
            wrappedLineCount = measureText(textBuffer, getButtonText(textId), boardX, textX, lineBreaks);
            // Ceiling division into pages of five lines: 12 lines give 3 pages and 10 lines give
            // 2.
            if (wrappedLineCount % 5 == 0) {
                pageCount = wrappedLineCount / 5;
            } else {
                pageCount = wrappedLineCount / 5 + 1;
            }
            textReset = false;
        }
        // Clears the whole screen to black before anything else is drawn, so no earlier frame
        // shows through.
        fillColorRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));
        // Header and footer images are both placed with their bottom edge on topY, and the footer
        // is drawn over the header.
        drawImage(headerImage, 10, topY - headerImage.getHeight());
        drawImage(footerImage, 10, topY - footerImage.getHeight());
        rangeStart = 5 * page;
        rangeEnd = 5 * (page + 1);
        TextPainter.setFontStyle(0);
        drawList(10, topY + 7);
    }

    public final void drawBriefing() {
        // Without map data or sprites the whole method does nothing, including the button redraw.
        if (mapData != null && spriteImages != null) {
            // Integer division gives the 1-based row of missionTextIds, e.g. currentLevel 6 gives row
            // index 1.
            bonusKind = currentLevel / 3;
            if (textReset || redrawFrames > 0) {
                // A re-wrap always returns to the first page, and board text uses pages of three
                // lines.
                page = 0;
                pageCount = 0;
                // The text id is a table base plus dialogIndex, taken from the route row when
                // bonusEnabled is set and from briefingTextIds by currentLevel otherwise.
                if (bonusEnabled) {
                    wrappedLineCount = measureText(textBuffer, getButtonText(MapData.missionTextIds[bonusKind - 1][bonusSubKind] + dialogIndex), boardX, MapData.textBoxWidth, lineBreaks);
                } else {
                    wrappedLineCount = measureText(textBuffer, getButtonText(MapData.briefingTextIds[currentLevel - 1] + dialogIndex), boardX, MapData.textBoxWidth, lineBreaks);
                }
                if (wrappedLineCount % 3 == 0) {
                    pageCount = wrappedLineCount / 3;
                } else {
                    pageCount = wrappedLineCount / 3 + 1;
                }
                rangeStart = 0;
                rangeEnd = 3;
                textReset = false;
            }
            // The background and caption strip are only repainted during the first four frames or
            // when a refresh is pending.
            if (textReset || redrawFrames > 0 || frame < 5) {
                renderFrame();
                drawTopBar();
            }
            byte action;
            // bonusEnabled always gives action 4, which draws the same arrow as 2; otherwise the
            // message's action comes from the table for currentLevel, with briefingActions for
            // kinds not listed.
            if (bonusEnabled) {
                action = 4;
            } else if (currentLevel == 3) {
                action = MapData.briefingActions3[dialogIndex];
            } else if (currentLevel == 4) {
                action = MapData.briefingActions4[dialogIndex];
            } else if (currentLevel == 5) {
                action = MapData.briefingActions5[dialogIndex];
            } else if (currentLevel == 6) {
                action = MapData.briefingActions6[dialogIndex];
            } else if (currentLevel == 7) {
                action = MapData.briefingActions7[dialogIndex];
            } else {
                action = MapData.briefingActions[dialogIndex];
            }
            // Markers sit 42 pixels above the screen bottom, just over the caption strip; action 3
            // and any unknown value draw no marker.
            switch (action) {
                case 0:
                    drawPointerAt(0, screenHeight - 40 - 2 - footerImage.getHeight());
                    break;
                case 1:
                    drawSignAt(0, screenHeight - 40 - 2 - cursorImage.getHeight());
                    break;
                case 2:
                case 4:
                    drawArrowAt(screenWidth - arrowImage3.getWidth(), screenHeight - 40 - 2 - arrowImage3.getHeight());
                    break;
                default:
                    break;
            }
            drawButtons();
            return;
        }
    }

    public final void drawTopBar() {
        // Copies the background over all but the bottom 34 pixels, then a 47-pixel black strip
        // from screenHeight-47 down to the bottom edge holds the caption.
        drawRegion(backBuffer, 0, 0, screenWidth, screenHeight - 32 - 2, 0, 0);
        fillColorRect(0, screenHeight - 32 - 2 - 13, screenWidth, 47, packRgb(0, 0, 0));
        // Drawing also clears bonusEnabled whenever currentLevel is not a multiple of 3, which
        // changes the text and marker drawBriefing picks next time.
        if (currentLevel % 3 != 0) {
            bonusEnabled = false;
        }
        TextPainter.setFontStyle(0);
        // Caption starts at screenHeight-43 and is centred on a width of MapData.textBoxWidth.
        drawList((screenWidth - MapData.textBoxWidth) / 2, screenHeight - 31 - -1 - 13);
    }

    public final void drawAcademy() {
        if (page == 100) {
            // Message-box mode: text 46 is measured at width 77, and the box grows 10 pixels per
            // line, e.g. 3 lines give a height of 50.
            rangeEnd = TextTable.wrapText(TextTable.entries, getButtonText(46), 77);
            fillRect(0, 0, screenWidth, screenHeight, packRgb(40, 100, 150));
            int boxX = (screenWidth - 97) / 2;
            int boxY = originY - 32 + 30;
            drawFrame(0, boxX, boxY, 97, 20 + rangeEnd * 10, 0, 0, 0, 0, 0);
            drawImage(bubbleImage, boxX - 7, boxY - 9);
            TextPainter.setFontStyle(0);
            TextTable.drawStringByIdWrapped(boxX + 12, originY - 32 + 34 + 7, 46, 102, 10);
            drawButtons();
        } else {
            byte actionCode = 0;
            // Unlike the other screens, only textReset triggers the re-wrap here, not
            // redrawFrames.
            if (textReset) {
                page = 0;
                pageCount = 0;
                wrappedLineCount = measureText(textBuffer, getButtonText(MapData.academyTextIds[currentLevel - 1] + dialogIndex), boardX, MapData.textBoxWidth, lineBreaks);
                if (wrappedLineCount % 3 == 0) {
                    pageCount = wrappedLineCount / 3;
                } else {
                    pageCount = wrappedLineCount / 3 + 1;
                }
                rangeStart = 0;
                rangeEnd = 3;
                textReset = false;
            }
            drawMenuHeader();
            // Kinds 1 to 15 each have their own table indexed by dialogIndex; any other kind
            // keeps code 0 and gets the pointer.
            switch (currentLevel) {
                case 1:
                    actionCode = MapData.academyActions1[dialogIndex];
                    break;
                case 2:
                    actionCode = MapData.academyActions2[dialogIndex];
                    break;
                case 3:
                    actionCode = MapData.academyActions3[dialogIndex];
                    break;
                case 4:
                    actionCode = MapData.academyActions4[dialogIndex];
                    break;
                case 5:
                    actionCode = MapData.academyActions5[dialogIndex];
                    break;
                case 6:
                    actionCode = MapData.academyActions6[dialogIndex];
                    break;
                case 7:
                    actionCode = MapData.academyActions7[dialogIndex];
                    break;
                case 8:
                    actionCode = MapData.academyActions8[dialogIndex];
                    break;
                case 9:
                    actionCode = MapData.academyActions9[dialogIndex];
                    break;
                case 10:
                    actionCode = MapData.academyActions10[dialogIndex];
                    break;
                case 11:
                    actionCode = MapData.academyActions11[dialogIndex];
                    break;
                case 12:
                    actionCode = MapData.academyActions12[dialogIndex];
                    break;
                case 13:
                    actionCode = MapData.academyActions13[dialogIndex];
                    break;
                case 14:
                    actionCode = MapData.academyActions14[dialogIndex];
                    break;
                case 15:
                    actionCode = MapData.academyActions15[dialogIndex];
                    break;
                default:
                    break;
            }
            switch (actionCode) {
                case 0:
                    // Markers are anchored to bottomY; the sign sits at the right edge here, while
                    // drawBriefing puts it at the left.
                    drawPointerAt(0, bottomY - footerImage.getHeight());
                    break;
                case 1:
                    drawSignAt(screenWidth - cursorImage.getWidth(), bottomY - cursorImage.getHeight());
                    break;
                case 2:
                    drawArrowAt(screenWidth - arrowImage3.getWidth(), bottomY - arrowImage3.getHeight());
                    break;
                default:
                    break;
            }
        }
        drawButtons();
    }

    public final void drawMenuHeader() {
        drawRegion(backBuffer, 0, 0, screenWidth, screenHeight - 32 - 2, 0, 0);
        // Same strip and centred caption as drawTopBar, but without touching bonusEnabled.
        fillColorRect(0, screenHeight - 32 - 2 - 13, screenWidth, 47, packRgb(0, 0, 0));
        TextPainter.setFontStyle(0);
        drawList((screenWidth - MapData.textBoxWidth) / 2, screenHeight - 31 - -1 - 13);
    }

    public final void drawGameOverPanel() {
        // The career's quality against the level's target, as on the quality screen.
        currentCount = quality;
        loadStageTarget();
        qualityTarget = expMax;
        itemTotal = maxLevel;
        // Slot positions are set up before any drawSlot call in this frame.
        initSlotOffsets();
        // With bonusEnabled set, the coin counts, done flags, bonusSubKind and dialogIndex are
        // reset on every draw.
        if (bonusEnabled) {
            coinCounts[0] = 0;
            coinCounts[1] = 0;
            missionGoals[0] = false;
            missionGoals[1] = false;
            bonusSubKind = 0;
            dialogIndex = 0;
        }
        // Slide-in offset for the first frames
        int dy = 0;
        // Slide-in offsets 60, 30, 15 and 7 over the first four frames, then 0; with the 50
        // subtracted below, frame 1 sits 10 pixels low and frame 5 onward rests 50 pixels up.
        if (frame == 1) {
            dy = 60;
        } else if (frame == 2) {
            dy = 30;
        } else if (frame == 3) {
            dy = 15;
        } else if (frame == 4) {
            dy = 7;
        }
        dy -= 50;
        // Shifts the shared origin for this dialog; the same amounts are subtracted again at the
        // end so other screens see the original origin.
        originX += 4;
        originY += dy;
        int boxLeft = (screenWidth - 100) / 2;
        int boxTop = originY + 38;
        drawFrame(0, boxLeft, boxTop, 100, 80, 0, 0, 0, 0, 0);
        drawImage(bubbleImage, boxLeft - 7, boxTop - 9);
        drawSplitText(getButtonText(375), boxLeft + 10, boxTop - 38);
        TextPainter.setFontStyle(0);
        String label = getButtonText(32);
        TextPainter.drawOutlinedText(screenGraphics, (screenWidth - 100) / 2 + 8, originY + 49, label, 0, 3);
        // The count is right-aligned to end at originX+73, and "/total" starts there in font style
        // 1.
        int numWidth = TextPainter.measureText(new StringBuffer().append("").append(currentCount).toString());
        int rightX = originX + 78 - 4;
        rightX--;
        TextPainter.setFontStyle(0);
        drawStringAt(rightX - numWidth, originY + 49, new StringBuffer().append("").append(currentCount).toString());
        TextPainter.setFontStyle(1);
        drawStringAt(rightX, originY + 49, new StringBuffer().append("/").append(qualityTarget).toString());
        // Full 82 pixels once the count reaches the total, otherwise proportional with integer
        // maths, e.g. 5 of 10 gives 41.
        int barWidth = currentCount / qualityTarget >= 1 ? 82 : 82 * currentCount / qualityTarget;
        drawProgressBar(originY + 63, barWidth);
        // The marker icon follows the end of the filled bar.
        int barX = originX + 8 + 5 + barWidth;
        drawRegion(arrowImage4, 0, 6, 6, 6, barX + 0, originY + 59 + 2);
        drawLevel(itemTotal, originY + 72);
        // Five calls with 0 come first, then one with 3 per full group of three in itemTotal-1,
        // then the remainder; e.g. itemTotal 8 gives two calls with 3 and one for row 2 with 1.
        for (int slot = 0; slot < 5; slot++) {
            drawSlot(slot, 0);
        }
        for (int slot = 0; slot < (itemTotal - 1) / 3; slot++) {
            drawSlot(slot, 3);
        }
        int lastRow = (itemTotal - 1) / 3;
        for (int col = 0; col < (itemTotal - 1) % 3; col++) {
            drawSlot(lastRow, (itemTotal - 1) % 3);
        }
        // Buttons 381 and 383 only appear while popup is below 1.
        if (popup < 1) {
            drawLabeledButton(381, screenHeight);
            drawLabeledButton(383, screenHeight);
        }
        originX -= 4;
        originY -= dy;
    }

    public final void drawProgressBar(int y, int value) {
        int barX;
        // A dark-blue backing one pixel larger on each side frames the 82-pixel bar.
        fillColorRect((barX = (screenWidth - 82) / 2) - 1, y - 1, 84, 4, packRgb(0, 0, 159));
        // Red to yellow over the first half, yellow to green over the second
        for (int index = 0; index < value; index++) {
            if (index < value / 2) {
                // Each column is a 2-pixel vertical line; e.g. with value 82 and index 20, green
                // is 255*40/82 = 124, giving (255, 124, 0).
                drawColoredLine(barX + index, y, barX + index, y + 4 - 3, gradientStartRgb[0] + (gradientMidRgb[0] - gradientStartRgb[0]) * index * 2 / value,
                        gradientStartRgb[1] + (gradientMidRgb[1] - gradientStartRgb[1]) * index * 2 / value, gradientStartRgb[2] + (gradientMidRgb[2] - gradientStartRgb[2]) * index * 2 / value);
            } else {
                drawColoredLine(barX + index, y, barX + index, y + 4 - 3, gradientMidRgb[0] + (gradientEndRgb[0] - gradientMidRgb[0]) * (index - value / 2) * 2 / value,
                        gradientMidRgb[1] + (gradientEndRgb[1] - gradientMidRgb[1]) * (index - value / 2) * 2 / value,
                        gradientMidRgb[2] + (gradientEndRgb[2] - gradientMidRgb[2]) * (index - value / 2) * 2 / value);
            }
        }
        // Thirteen dark-blue dots every 6 pixels, from x+6 to x+78, mark divisions along the
        // bottom row.
        for (int index = 0; index < 13; index++) {
            drawColoredLine(barX + 6 + index * 6, y + 4 - 3, barX + 6 + index * 6, y + 4 - 3, 0, 0, 159);
        }
    }

    public final void drawLevel(int value, int y) {
        int boxX;
        // Two overlapping fills, 82 by 11 and 84 by 9, make a box with notched corners.
        fillColorRect((boxX = (screenWidth - 84) / 2) + 1, y, 82, 11, packRgb(0, 0, 159));
        fillColorRect(boxX, y + 1, 84, 9, packRgb(0, 0, 159));
        TextPainter.setFontStyle(0);
        // One label per group of three values: 1 to 3 give text 77 and 4 to 6 give text 78.
        String text = getButtonText(77 + (value - 1) / 3);
        TextTable.drawWrapped((screenWidth - TextPainter.measureText(text)) / 2 + 1, y + 3, text);
    }

    public final void drawEndlessGameOverPanel() {
        // Same slide-in as the stats panel, resting 45 pixels up from frame 5 onward.
        int dy = 0;
        if (frame == 1) {
            dy = 60;
        } else if (frame == 2) {
            dy = 30;
        } else if (frame == 3) {
            dy = 15;
        } else if (frame == 4) {
            dy = 7;
        }
        dy -= 45;
        originY += dy;
        int boxX = (screenWidth - 100) / 2;
        int boxY = originY + 39;
        // The inner box at originX+18, originY+74, sized 84 by 23, frames the second score line.
        drawFrame(0, boxX, boxY, 100, 70, 0, originX + 9 + 9, originY + 52 + 20 + 2, 84, 23);
        drawImage(bubbleImage, boxX - 7, boxY - 9);
        drawSplitText(getButtonText(375), boxX + 10, boxY - 38);
        originY += 2;
        TextPainter.setFontStyle(0);
        TextTable.drawStringByIdWrapped(originX + 20, originY + 52, 16, 40, 10);
        TextTable.drawStringByIdWrapped(originX + 20, originY + 52 + 20 + 5, 17, 40, 10);
        String label1 = new StringBuffer().append(getButtonText(15)).append(" ").append(bestScore).toString();
        // Both score lines are right-aligned to end at x 104.
        TextTable.drawWrapped(104 - TextPainter.textWidth(label1), originY + 52, label1);
        // The high score is raised before the second line is drawn, so it never shows less than
        // the current best.
        if (bestScore > highScore) {
            highScore = bestScore;
        }
        TextPainter.setFontStyle(0);
        String label2 = new StringBuffer().append(getButtonText(15)).append(" ").append(highScore).toString();
        TextTable.drawWrapped(104 - TextPainter.textWidth(label2), originY + 52 + 20 + 5, label2);
        if (popup < 1) {
            drawLabeledButton(381, screenHeight);
            drawLabeledButton(383, screenHeight);
        }
        originY -= 2;
        originY -= dy;
        // The save happens only on the first frame of the panel, so it runs once each time the
        // animation starts over.
        if (frame == 1) {
            if (highScore < bestScore) {
                highScore = bestScore;
            }
            GameScreen.saveGameState(1);
        }
    }

    public final void drawFrame(int mode, int x, int y, int width, int height, int lineY, int frameX, int frameY, int frameWidth,
            int frameHeight) {
        // Styles 0 and 1 are swapped before drawing
        if (mode == 0 || mode == 1) {
            mode = 1 - mode;
        }
        drawHighlight(screenGraphics, mode, x, y, width, height);
        drawFrame(screenGraphics, mode, x, y, width, height);
        // A nonzero lineY draws 14 dashes 4 pixels wide every 6 pixels, the first from originX+19
        // to originX+22.
        if (lineY != 0) {
            for (int lineIndex = 1; lineIndex < 15; lineIndex++) {
                drawColoredLine(originX + 13 + lineIndex * 6, lineY, originX + 16 + lineIndex * 6, lineY, 0, 0, 159);
            }
        }
        // The inner box is black in screen state 12295 unless focusState is 1, and slate blue
        // otherwise; its missing corner pixels give a rounded look.
        if (frameWidth != 0 && frameHeight != 0) {
            if (screenState == 12295 && (screenState != 12295 || focusState != 1)) {
                fillColorRect(frameX + 1, frameY, frameWidth - 2, frameHeight, packRgb(0, 0, 0));
                drawColoredLine(frameX, frameY + 1, frameX, frameY + frameHeight - 2, 0, 0, 0);
                drawColoredLine(frameX + frameWidth - 1, frameY + 1, frameX + frameWidth - 1, frameY + frameHeight - 2, 0, 0, 0);
            } else {
                fillColorRect(frameX + 1, frameY, frameWidth - 2, frameHeight, packRgb(60, 60, 120));
                drawColoredLine(frameX, frameY + 1, frameX, frameY + frameHeight - 2, 60, 60, 120);
                drawColoredLine(frameX + frameWidth - 1, frameY + 1, frameX + frameWidth - 1, frameY + frameHeight - 2, 60, 60, 120);
            }
        }
        // Mode 2 is only reached when 2 is passed, since 0 and 1 were swapped above; a label wider
        // than 46 pixels shifts the box left by half the excess, e.g. width 54 shifts it 4.
        if (mode == 2) {
            TextPainter.setFontStyle(2);
            y -= 2;
            int labelWidth;
            if ((labelWidth = 74 - TextPainter.textWidth(getButtonText(getTitleTextId()))) < 28) {
                x -= (28 - labelWidth) / 2;
            }
            drawStringAt(x + 17, y + 7, getButtonText(getTitleTextId()));
        }
    }

    public final void drawResultsTally() {
        int dy = 0;
        int labelShift = 0;
        // Page 0 slides in with 60, 30, 15 and 7; page 1 slides out with offsets doubling from -5
        // to -240 over frames 1 to 7; both rest at 0 afterwards.
        if (page == 0) {
            if (frame == 1) {
                dy = 60;
            } else if (frame == 2) {
                dy = 30;
            } else if (frame == 3) {
                dy = 15;
            } else if (frame == 4) {
                dy = 7;
            }
        } else if (page == 1) {
            if (frame == 1) {
                dy = -5;
            } else if (frame == 2) {
                dy = -10;
            } else if (frame == 3) {
                dy = -20;
            } else if (frame == 4) {
                dy = -40;
            } else if (frame == 5) {
                dy = -60;
            } else if (frame == 6) {
                dy = -120;
            } else if (frame == 7) {
                dy = -240;
            }
        }
        dy -= 25;
        // The total shift is dy-42, and the last line adds the same amount back.
        originY += dy - 17;
        // The animation phase advances once every three frames.
        int tier = frame / 3;
        int boxX = (screenWidth - 106) / 2;
        int boxY = originY + 38;
        drawFrame(0, boxX, boxY, 106, 84, originY + 109 - 12 + 0, originX + 10, originY + 113 - 16, 100, 17);
        drawImage(bubbleImage, boxX - 7, boxY - 9);
        drawSplitText(getButtonText(374), boxX + 10, boxY - 38);
        int iconX = originX + 55;
        drawRegion(arrowImage4, 0, 6, 6, 6, iconX + 1, originY + 49);
        // Four-phase icon cycle; phase 3 draws only the base frame.
        if (tier % 4 == 0) {
            drawRegion(arrowImage4, 7, 6, 4, 4, iconX + 1, originY + 49);
        } else if (tier % 4 == 1) {
            drawRegion(arrowImage4, 11, 6, 6, 6, iconX + 1 + 1, originY + 49);
        } else if (tier % 4 == 2) {
            drawRegion(arrowImage4, 17, 6, 4, 4, iconX + 1 + 3, originY + 49 + 2);
        }
        // Alternates between two 8-pixel frames every five frames.
        if (frame % 10 < 5) {
            drawRegion(whereSheet, 8, 0, 8, 12, iconX + 1, originY + 61 - 4);
        } else {
            drawRegion(whereSheet, 0, 0, 8, 12, iconX + 1, originY + 61 - 4);
        }
        drawRegion(arrowImage4, 26, 4, 9, 9, iconX, originY + 80 - 8);
        int pattern;
        // Patterns 0 to 3 draw two strips from the offset tables; patterns 4 to 6 leave the gap
        // empty.
        if ((pattern = tier % 7) <= 3) {
            drawRegion(arrowImage4, 7 + firstStripSrcX[pattern], 0, firstStripWidth[pattern], 4, iconX + firstStripDx[pattern], originY + 80 + GameBase.firstStripDy[pattern] - 8);
            drawRegion(arrowImage4, 7 + secondStripSrcX[pattern], 0, secondStripWidth[pattern], 4, iconX + secondStripDx[pattern], originY + 80 + secondStripDy[pattern] - 8);
        }
        // Bobs the icon up by one pixel on even phases.
        int blinkOff = tier % 2 == 0 ? 1 : 0;
        drawRegion(bonusSheet, 0, 0, 9, 7, iconX, originY + 99 - blinkOff - 12);
        drawRegion(bonusSheet, 28, 1, 7, 7, iconX + 1, originY + 100 - blinkOff - 12);
        // Five rows 12 pixels apart, with the last row pushed 3 pixels lower; the second column
        // only exists when currentLevel exceeds 1.
        for (int row = 0; row < 5; row++) {
            if (row == 4) {
                labelShift = 3;
            }
            TextPainter.setFontStyle(0);
            TextTable.drawWrapped(originX + 38, originY + 51 + row * 12 + labelShift, "P");
            if (currentLevel > 1) {
                TextPainter.setFontStyle(1);
                TextTable.drawWrapped(originX + 101, originY + 51 + row * 12 + labelShift, "P");
            }
        }
        drawNumberWithSign(30, 51, baseScore, 0);
        if (currentLevel > 1) {
            drawNumberWithSign(93, 51, congestion, 1);
        }
        // Integer division drops the remainder before scaling, e.g. carsPassed 47 and signalLevel 5
        // give 20; the result is kept in comboScore and used in the total below.
        comboScore = carsPassed / 10 * signalLevel;
        drawNumberWithSign(30, 87, comboScore, 0);
        if (currentLevel > 1) {
            subScores[0] = bonusCount / 10 * signalLevel;
            drawNumberWithSign(93, 87, subScores[0], 1);
        }
        drawNumberWithSign(30, 63, minigameScore, 0);
        if (currentLevel > 1) {
            drawNumberWithSign(93, 63, subScores[1], 1);
        }
        drawNumberWithSign(30, 75, specialScore, 0);
        if (currentLevel > 1) {
            drawNumberWithSign(93, 75, subScores[2], 1);
        }
        // The total counts up by five per frame on the first page
        if (frame <= 4 && page == 0) {
            drawNumberWithSign(30, 82, 0, 0);
        } else if ((frame - 4) * 5 < baseScore + comboScore + minigameScore + specialScore && page == 0) {
            drawNumberWithSign(30, 102, (frame - 4) * 5, 0);
        } else {
            drawNumberWithSign(30, 102, baseScore + comboScore + minigameScore + specialScore, 0);
        }
        if (currentLevel > 1) {
            if (frame <= 4 && page == 0) {
                drawNumberWithSign(93, 82, 0, 1);
            } else if ((frame - 4) * 5 < congestion + subScores[0] + subScores[1] + subScores[2] && page == 0) {
                drawNumberWithSign(93, 102, (frame - 4) * 5, 1);
            } else {
                drawNumberWithSign(93, 102, congestion + subScores[0] + subScores[1] + subScores[2], 1);
            }
        }
        TextPainter.setFontStyle(2);
        // Undoes the origin shift made at the start.
        originY = originY - dy + 17;
    }

    public final void drawNumberWithSign(int x, int y, int value, int kind) {
        // Odd kinds use font style 1 and even kinds style 0; the number is right-aligned to end at
        // originX+x+6.
        TextPainter.setFontStyle(kind % 2 == 0 ? 0 : 1);
        int textWidth = TextPainter.textWidth(new StringBuffer().append("").append(value).toString());
        drawStringAt(originX + x - textWidth + 6, originY + y, new StringBuffer().append("").append(value).toString());
        // Kinds 2 and above also draw a "+" in style 0, placed 8 pixels left of where the number
        // begins.
        if (kind >= 2) {
            TextPainter.setFontStyle(0);
            int signWidth = TextPainter.textWidth(new StringBuffer().append("").append(value).toString());
            drawStringAt(originX + x - signWidth - 8, originY + y, "+");
        }
    }

    public final void drawStoryDialogWrapper() {
        // The frame is rendered first so the story dialog is drawn over it.
        renderFrame();
        drawDialogFrame();
    }

    /*
     * Renders the panels, overlays and tutorial text of a game canvas and applies the scoring and
     * health rules behind them, all through static fields that every method reads and writes. The
     * level panel animates an experience bar toward quality, fills gauge slots from level, and
     * either raises the level or opens a bonus round once the bar is full. Notes in the shared
     * notes table are graded, penalised and drawn one index at a time. The hit effect, face,
     * tutorial and story methods read screenState, frame, baseScore and congestion, and some of
     * them switch screenState or reset frame to restart an animation. Each method draws one frame
     * into the shared Graphics g and is meant to be called again on the next tick.
     */
	public Thread thread;
    /**
     * Sound player used by processPendingKey and stopSound; it must be assigned before a key is
     * processed.
     */
	public static Transition transition;
	public static int cursor;
	public static int expMax;
	public static int goodCount;
	public static int fairCount;
	public static int poorCount;
	public static int specialFlag;
	public static int streak;
	public static int streakTimer;
	public static int holdTicks;
	public static int delayTicks;
	public static int pauseTicks;
	public static int resultKind;
	public static int resultMode;
	public static int resultValue;
	public static int playerFace;
	public static int rivalFace;
	public static int targetX;
	public static int targetY;
	public static int targetW;
	public static int targetH;
	/**
	 * Four mark states; drawTutorialText sets all of them to 2 at tutorial chapter 3, step 32.
	 */
	public static int[] markStates = new int[4];
	public static int dialogMode;
	public static int bonusScore;
	public static int spareCounter;
	public long tickTime;
	public static int maxLevel;
	public static int quality;
	public static int endlessUnlocked;
	/**
	 * The value the experience bar currently shows; drawLevelPanel moves it toward quality by
	 * expMax/20 per call and clamps it to both quality and expMax.
	 */
	public static int expShown;
	/**
	 * Set once drawLevelPanel has raised the level; while it is set the level is not raised again
	 * and the level-up animation plays.
	 */
	public static boolean levelUp;
	public static boolean missionComplete;
	public static int bonusFaceTicks;
	/**
	 * drawLevelPanel resets this to 0 on level up and drawHitEffect resets it at tick 10; once it
	 * reads 5 after tick 13, the hit effect ends.
	 */
	public static int effectCount;
	public static Image panelFrame;
	public static Image faceImage;
	public static Image effectsImage;
	public static Image levelUpStarImage;
	public static Image gaugeIconImage;
	public static Image noteImage;
	/**
	 * Indexed by stage - 1 in initAcademy for every stage but 15; the value becomes the
	 * number in the story image's file name.
	 */
	public static final int[] storyIndexTable = { 2, 10, 3, 5, 4, 6, 9, 5, 3, 8, 5, 8, 4,
			4, 8 };

	/**
	 * Shifts panelX and panelY by a net -30 on Y and +4 on X while drawing, and undoes exactly
	 * that before drawButtons, so the shared offsets are unchanged after each call.
	 */
	public final void drawLevelPanel() {
		initSlotOffsets();

		originY -= 20;

		if (frame == 0) {
			GameScreen.prepare(0);
		}

		drawImage(backBuffer, 0, 0);

		// Centres the 100-pixel-wide panel; with width 176 the box starts at x 38.
		int boxX = (screenWidth - 100) / 2;
		int boxY = originY + 3;

		drawFrame(0, boxX, boxY, 100, 92, originY + 21, 0, 0, 0, 0);

		if (levelUp) {
			drawSplitText(getButtonText(373) + " !", boxX + 10, boxY - 38);
		}
		drawImage(panelFrame, boxX - 7, boxY - 9);

		originX += 4;
		originY -= 3;

		drawDate(careerMonths, originX + 15, originY + 14);

		originY -= 4;

		String label = getButtonText(32);
		TextPainter.drawOutlinedText(screenGraphics, boxX + 8, originY + 35, label, 0, 3);

		// Animates the bar: with expMax 200 each call adds 10, so an empty bar fills in 20 calls
		// and stops at quality.
		if (quality > expShown) {
			expShown += expMax / 20;
		}

		if (expShown >= quality) {
			expShown = quality;
		}

		// The number printed is capped at expMax even while expShown is still above it; expShown
		// itself is clamped a few lines below, before the bar is drawn.
		int shown;
		if (expShown > expMax) {
			shown = expMax;
		} else {
			shown = expShown;
		}

		int shownWidth = TextPainter.textWidth((new StringBuffer()).append("").append(shown).toString());

		// The current value is right-aligned to this x and the "/max" text starts at it, so the
		// slash stays in place as the digits change.
		int right = originX + 78 - 4;
		right--;

		TextPainter.setFontStyle(0);
		drawStringAt(right - shownWidth, originY + 35, (new StringBuffer()).append("").append(shown).toString());
		TextPainter.setFontStyle(1);
		drawStringAt(right, originY + 35, (new StringBuffer()).append("/")
				.append(expMax).toString());

		if (expShown >= expMax) {
			expShown = expMax;
		}

		// Bar length scales to 82 pixels; expShown 50 of expMax 200 gives 20.
		drawProgressBar(originY + 48, 82 * expShown / expMax);

		int barX = originX + 8 + 5;
		// The cursor marker sits at the end of the filled length, limited to 82 once the bar is
		// full.
		int fill = expShown / expMax >= 1 ? 82 : 82 * expShown / expMax;
		drawRegion(cursorImage, 0, 6, 6, 6, barX + fill + 0, originY + 44 + 2);

		// A level-up that completes a slot ((level - 1) % 3 == 0, e.g. level 4) shows level - 3
		// until tick 32, then the new level, with a sound at tick 24 and sparks from tick 17 to
		// 47.
		if (levelUp && (maxLevel - 1) % 3 == 0) {
			if (frame < 32) {
				drawLevel(maxLevel - 3, originY + 59);
			} else {
				drawLevel(maxLevel, originY + 59);
			}

			if (frame == 24) {
				playSound(2);
			}

			if (frame > 16 && frame < 48) {
				int[][] sparks = { { 0, 0, 15, 14 }, { 0, 15, 5, 5 },
						{ 5, 15, 3, 3 } };

				for (int spark = 0; spark < sparks.length; spark++) {
					// The large first spark is drawn on about half the calls at random; the two
					// small ones are drawn every call.
					if (nextRandom() % 4 <= 1 || spark != 0) {
						int sparkX = originX + 12 + randomRange(0, 82);
						int sparkY = originY + 58 + randomRange(0, 10) - 0;

						sparkY -= 4;

						// Loaded once, from "/b/levelupstar.png"; if loading throws, it stays null
						// and is retried for the next spark.
						if (levelUpStarImage == null) {
							try {
								String path = "/levelupstar.png";
								levelUpStarImage = Image.createImage(new StringBuffer(
										path.startsWith("/") ? "/b" : "/b/").append(path).toString());
							} catch (Exception e) {
							}
						}

						drawRegion(levelUpStarImage, sparks[spark][0],
								sparks[spark][1], sparks[spark][2],
								sparks[spark][3], sparkX, sparkY);
					}
				}
			}
		} else {
			drawLevel(maxLevel, originY + 59);
		}

		originY -= 3;

		// First draws all five slots empty; the loops below overdraw filled and partly filled
		// ones.
		for (int slot = 0; slot < 5; slot++) {
			drawSlot(slot, 0);
		}

		// Each three levels fill one slot: level 5 gives (5-1)/3 = 1 full slot and a remainder of
		// 1 in the next slot.
		for (int slot = 0; slot < (maxLevel - 1) / 3; slot++) {
			int slotLeft = originX + slotX[slot];
			int slotTop = originY + slotY[slot];
			slotLeft += 4;
			slotTop += 4;
			// On ticks 1 and 2 after a level-up, the slot that just filled shows a two-frame flash
			// instead of its filled icon.
			if (levelUp && (maxLevel - 1) % 3 == 0
					&& slot == (maxLevel - 1) / 3 - 1 && frame == 1) {
				drawRegion(effectsImage, 18, 44, 6, 6, slotLeft + 2, slotTop + 4);
			} else if (levelUp && (maxLevel - 1) % 3 == 0
					&& slot == (maxLevel - 1) / 3 - 1 && frame == 2) {
				drawRegion(effectsImage, 18, 34, 11, 10, slotLeft - 2, slotTop - 1);
			} else {
				drawSlot(slot, 3);
			}
		}

		// Partial pips of the next slot are spaced 7 pixels apart for the flash; the newest pip
		// flashes on ticks 1 and 2.
		int lastSlot = (maxLevel - 1) / 3;
		for (int part = 0; part < (maxLevel - 1) % 3; part++) {
			int slotLeft = originX + slotX[lastSlot];
			int slotTop = originY + slotY[lastSlot];
			slotLeft += 4;
			slotTop += 4;
			if (levelUp && (maxLevel - 1) % 3 != 0
					&& part == (maxLevel - 1) % 3 - 1 && frame == 1) {
				drawRegion(effectsImage, 18, 44, 6, 6, slotLeft + part * 7, slotTop + 2);
			} else if (levelUp && (maxLevel - 1) % 3 != 0
					&& part == (maxLevel - 1) % 3 - 1 && frame == 2) {
				drawRegion(effectsImage, 18, 34, 11, 10, slotLeft - 4 + part * 7, slotTop - 4);
			} else {
				drawSlot(lastSlot, (maxLevel - 1) % 3);
			}
		}

		// Runs when the bar is full and quality has reached expMax, or on every call after a
		// level-up so the bonus flags stay cleared.
		if (expMax <= expShown && quality >= expMax || levelUp) {
			// every third stage opens the bonus round before the level rises
			if (currentLevel % 3 == 0 && !missionComplete) {
				bonusEnabled = true;
				bonusKind = currentLevel / 3;
				bonusSubKind = 0;
				bonusScore = 0;
				coinCounts[0] = 0;
				coinCounts[1] = 0;
				missionGoals[0] = false;
				missionGoals[1] = false;
			}

			// The level rises only when no bonus round is due or the bonus has been cleared; the
			// !levelUp guard makes it rise once, not on every later call.
			if (currentLevel % 3 != 0 || missionComplete) {
				if (!levelUp) {
					effectCount = 0;
					playSound(14);

					maxLevel++;

					// Level 7 and above sets endlessUnlocked.
					if (maxLevel >= 7) {
						endlessUnlocked = 1;
					}

					frame = 0;
				}

				levelUp = true;
				bonusEnabled = false;
				missionComplete = false;
			}

			if (levelUp) {
				bonusEnabled = false;
				missionComplete = false;
			}
		}

		originY += 7;
		originY -= -3;
		originX -= 4;
		originY -= -20;

		drawButtons();
	}

	/**
	 * Replaces only the first '|' with a space before drawing, so "A|B" shows as "A B".
	 */
	public final void drawSplitText(String string, int x, int y) {
		int index;
		if ((index = string.indexOf('|')) != -1) {
			string = (new StringBuffer()).append(string.substring(0, index))
					.append(" ").append(string.substring(index + 1))
					.toString();
		}
		TextPainter.drawOutlinedText(screenGraphics, x + 1, y + 31, string, 2, 3);
	}

	/**
	 * Runs once; slot x offsets are 25, 38, 51, 64, 77 and y alternates 78, 86, 78, 86, 78.
	 */
	public final void initSlotOffsets() {
		if (slotX != null) {
			return;
		}
		slotX = new int[5];
		slotY = new int[5];
		for (int i = 0; i < 5; i++) {
			slotX[i] = 25 + i * 13;
			slotY[i] = 78 + i % 2 * 8;
		}
	}

	/**
	 * fill 0 draws only the frame; fill 1 and 2 add a 3x7 inset from source (25,7) or (22,7); fill
	 * 3 uses the second frame at source x 11 and the inset from (22,0).
	 */
	public final void drawSlot(int slot, int fill) {
		int x = originX + slotX[slot];
		int y = originY + slotY[slot];
		// In state 12297, the state set when health reaches zero, slots are drawn 12 pixels lower.
		if (screenState == 12297) {
			y += 12;
		}

		drawRegion(gaugeIconImage, fill < 3 ? 0 : 11, 0, 11, 15, x, y);
		if (fill > 0) {
			int srcX = 22 + (fill > 1 ? 0 : 3);
			int srcY = fill == 3 ? 0 : 7;
			drawRegion(gaugeIconImage, srcX, srcY, 3, 7, x + 4, y + 5);
		}
	}

	/**
	 * Months are capped at 9999. A month count divisible by 12 shows as month 12 of the year
	 * before: 24 gives year 2, month 12, while 13 gives year 2, month 1.
	 */
	public final void drawDate(int months, int x, int y) {
		if (months > 9999) {
			months = 9999;
		}
		int year = months / 12;
		int month;
		if ((month = months % 12) == 0) {
			month = 12;
		}
		year++;
		if (month == 12) {
			year--;
		}

		TextPainter.setFontStyle(2);

		drawStringAt(x, y, (new StringBuffer()).append(year).append(". ").append(getYearWord())
				.append("  ").append(month).append(". ").append(getMonthWord()).toString());
	}

	/**
	 * Scaled progress progress*16/100 sets the grade: progress 0 to 37 is good (+2 hp, grade 2),
	 * 38 to 74 is fair (+1 hp, grade 1), and anything higher is poor (grade 0).
	 */
	public final void tallyEntity(int index) {
		if (objectTable[index][8] * 16 / 100 <= 5) {
			goodCount++;
			// A good pass is what the results tally counts as a car passed (comboScore's row).
			carsPassed++;
			baseScore += 2;
			objectTable[index][11] = 2;
		} else if (objectTable[index][8] * 16 / 100 <= 11) {
			fairCount++;
			baseScore++;
			objectTable[index][11] = 1;
		} else {
			poorCount++;
			objectTable[index][11] = 0;
		}
		// A linked note inherits two thirds of this note's progress up to stage 6, and three
		// quarters after; this must happen before progress is zeroed below.
		if (objectTable[index][9] != -1) {
			if (currentLevel <= 6) {
				objectTable[objectTable[index][9]][8] = objectTable[index][8] * 2 / 3;
			} else {
				objectTable[objectTable[index][9]][8] = objectTable[index][8] * 3 / 4;
			}
		}
		objectTable[index][8] = 0;
	}

	/**
	 * Draws only outside state 12292, or in tutorial chapters 3 and 4. Grade picks the sprite
	 * columns: grade 2 uses body x 8 and badge x 12, grade 0 uses body x 30 and badge x 28.
	 */
	public final void drawNoteMarker(int index) {
		if (screenState != 12292 || screenState == 12292 && (tutorialScene == 3 || tutorialScene == 4)) {
			if (objectTable[index][0] == 1) {
				drawRegion(noteImage, 8 + (2 - objectTable[index][11]) * 11, 25, 11, 15,
						objectTable[index][4] - 1 + 0, objectTable[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, objectTable[index][4] - 4,
						objectTable[index][7] - 6);
				drawRegion(noteImage, 28 - objectTable[index][11] * 8, 63, 8, 5,
						objectTable[index][4] - 4 + 2 + 0, objectTable[index][7] - 6 + 3 + 0);
				return;
			}
			// Kinds 2 and 4 use the wide 15x11 body; kind 4 puts its badge to the right (+8)
			// instead of the left (-6).
			if (objectTable[index][0] == 2) {
				drawRegion(noteImage, 0 + (2 - objectTable[index][11]) * 15, 52, 15, 11,
						objectTable[index][4] - 1 + 0, objectTable[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, objectTable[index][4] - 6,
						objectTable[index][7] - 6);
				drawRegion(noteImage, 28 - objectTable[index][11] * 8, 63, 8, 5,
						objectTable[index][4] - 6 + 2 + 0, objectTable[index][7] - 6 + 3 + 0);
				return;
			}
			// Kind 3 matches kind 1 except that its badge sits 2 pixels higher.
			if (objectTable[index][0] == 3) {
				drawRegion(noteImage, 8 + (2 - objectTable[index][11]) * 11, 25, 11, 15,
						objectTable[index][4] - 1 + 0, objectTable[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, objectTable[index][4] - 4,
						objectTable[index][7] - 8);
				drawRegion(noteImage, 28 - objectTable[index][11] * 8, 63, 8, 5,
						objectTable[index][4] - 4 + 2 + 0, objectTable[index][7] - 8 + 3 + 0);
				return;
			}
			if (objectTable[index][0] == 4) {
				drawRegion(noteImage, 0 + (2 - objectTable[index][11]) * 15, 52, 15, 11,
						objectTable[index][4] - 1 + 0, objectTable[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, objectTable[index][4] + 8,
						objectTable[index][7] - 6);
				drawRegion(noteImage, 28 - objectTable[index][11] * 8, 63, 8, 5,
						objectTable[index][4] + 8 + 2 + 0, objectTable[index][7] - 6 + 3 + 0);
			}
		}
	}

	/**
	 * Runs outside states 12292 and 4121, or in tutorial chapter 3 while not at step 32. The
	 * progress drawn is capped at 100.
	 */
	public final void updateNote(int index) {
		if (screenState != 12292 && screenState != 4121 || screenState == 12292 && tutorialScene == 3 && tutorialStep != 32) {
			if (objectTable[index][8] > 0) {
				if (objectTable[index][8] > 100) {
					drawMarker(index, 100, 0);
				} else {
					drawMarker(index, objectTable[index][8], 0);
				}
			}
			// Once progress reaches 100, a penalty falls at every multiple of 15, i.e. at 105,
			// 120, 135 and so on: 1 hp in state 12293 after stage 9, and 2 hp otherwise.
			if (objectTable[index][8] >= 100 && objectTable[index][8] % 15 == 0) {
				playSound(5);
				if (screenState == 12293 && currentLevel > 9) {
					baseScore--;
				} else {
					baseScore -= 2;
				}
				if (baseScore <= 0) {
					baseScore = 0;
					// In state 12292, health is clamped at 0 without ending the game.
					if (screenState != 12292) {
						playSound(24);
						screenState = 12297;
						frame = 0;
						GameScreen.onGameOver();
					}
				}
			}
		}
	}

	/**
	 * Ticks 0 to 4 draw a black screen with a two-phase burst. Later ticks shake the background by
	 * one pixel using shake[frame % 8], redraw the scene and cycle three sparkle frames, until
	 * the exit test passes.
	 */
	public final void drawHitEffect() {
		int[][] shake = { { -1, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 },
				{ 1, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 } };
		if (frame < 5) {
			fillColorRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));
			if (frame < 3) {
				drawRegion(effectsImage, 0, 34, 18, 18, crashX + (boxWidth - 23) / 2,
						crashY + (boxHeight - 13) / 2 - 7);
				drawRegion(effectsImage, 0, 0, 30, 9, crashX + (boxWidth - 45) / 2,
						crashY + (boxHeight - 13) / 2);
				return;
			}
			drawRegion(effectsImage, 0, 34, 18, 18, crashX + (boxWidth - 45) / 2 + 5,
					crashY - 24 + 14);
			drawRegion(effectsImage, 0, 34, 18, 18, crashX + (boxWidth - 45) / 2 + 27,
					crashY + boxHeight - 14);
			drawRegion(effectsImage, 0, 0, 30, 9, crashX + (boxWidth - 45) / 2 + 6,
					crashY + (boxHeight - 13) / 2);
			return;
		}
		// effectCount restarts here, so the early exit at effectCount 5 can only happen after tick
		// 13.
		if (frame == 10) {
			effectCount = 0;
			playSound(5);
		}
		drawRegion(backBuffer, 0, 0, screenWidth, screenHeight,
				shake[frame % 8][0], shake[frame % 8][1]);
		drawCars(carCount);
		if (effectCount == 5 && frame > 13 || frame > 30) {
			// State 4120 returns to play: state 12293 for endlessLevel 0, otherwise 12294. Health
			// drops by damage / 3 (damage 30 costs 10), the streak is cleared, and the sound
			// depends on choice unless health reached zero.
			if (screenState == 4120) {
				loadLevel(currentLevel);
				if (endlessLevel == 0) {
					screenState = 12293;
				} else {
					screenState = 12294;
				}
				baseScore -= boardWidth / 3;
				if (baseScore <= 0) {
					baseScore = 0;
					playSound(24);
					screenState = 12297;
					frame = 0;
					GameScreen.onGameOver();
				} else if (choice == 0) {
					playSound(6);
				} else if (choice == 1) {
					playSound(9);
				} else if (choice == 2) {
					playSound(18);
				} else if (choice == 3) {
					playSound(8);
				}
				streak = 0;
				streakTimer = 0;
				return;
			}
			// Any other state goes back to state 12292 with tutorialStep 100; drawTutorialText
			// maps step 100 to its own message per chapter.
			loadLevel(currentLevel);
			screenState = 12292;
			tutorialStep = 100;
			frame = 0;
			return;
		}
		if (frame % 3 == 2) {
			drawRegion(effectsImage, 0, 9, 26, 25, crashX + (boxWidth - 39) / 2,
					crashY + (boxHeight - 38) / 2);
			return;
		}
		if (frame % 3 == 0) {
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 - 15, crashY + boxHeight / 2 - 16);
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 + 0, crashY + boxHeight / 2 - 16);
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 - 15, crashY + boxHeight / 2 + 0);
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 + 0, crashY + boxHeight / 2 + 0);
			return;
		}
		if (frame % 3 == 1) {
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 - 20, crashY + boxHeight / 2 - 21);
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 + 5, crashY + boxHeight / 2 - 21);
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 - 20, crashY + boxHeight / 2 + 5);
			drawRegion(effectsImage, 18, 34, 11, 10, crashX + boxWidth / 2 + 5, crashY + boxHeight / 2 + 5);
		}
	}

	/**
	 * Message ids follow the step: chapter 1 steps 0 to 4 give 138 to 142, chapter 2 steps 0 to 5
	 * give 154 to 159, chapter 3 steps 0 to 7 give 163 to 170, and chapter 4 steps 0 to 8 give 172
	 * to 180.
	 */
	public final void drawTutorialText() {
		TextPainter.setFontStyle(0);
		if (tutorialScene == 1) {
			if (tutorialStep >= 0 && tutorialStep <= 4) {
				drawTutorialMessage(138 + tutorialStep);
			}
			if (tutorialStep == 15) {
				drawTutorialMessage(142);
			}
		} else if (tutorialScene == 2) {
			if (tutorialStep >= 0 && tutorialStep <= 5) {
				drawTutorialMessage(154 + tutorialStep);
			} else if (tutorialStep != 3) {
				if (tutorialStep == 100) {
					drawTutorialMessage(160);
				} else if (tutorialStep == 101) {
					drawTutorialMessage(161);
				}
			}
		} else if (tutorialScene == 3) {
			if (tutorialStep >= 0 && tutorialStep <= 7) {
				drawTutorialMessage(163 + tutorialStep);
			} else if (tutorialStep == 100) {
				tutorialStep = 8;
			}
		} else if (tutorialScene == 4 && tutorialStep >= 0 && tutorialStep <= 8) {
			drawTutorialMessage(172 + tutorialStep);
		}
		if (tutorialScene == 1) {
			if (tutorialStep == 16) {
				drawTutorialMessage(182);
			} else if (tutorialStep == 17) {
				drawTutorialMessage(183);
			} else if (tutorialStep == 18) {
				drawTutorialMessage(184);
			} else if (tutorialStep == 19) {
				// Step 19 shows its message once and drops back to step 15, so steps 15 to 19 form
				// a loop.
				drawTutorialMessage(186);
				tutorialStep = 15;
			}
		}
		if (tutorialScene == 1 && tutorialStep == 20) {
			drawTutorialMessage(188);
			return;
		}
		if (tutorialScene == 2 && tutorialStep >= 50 && tutorialStep <= 60) {
			drawTutorialMessage(188);
			return;
		}
		// Reaching this step also puts all four markStates at 2.
		if (tutorialScene == 3 && tutorialStep == 32) {
			drawTutorialMessage(188);
			markStates[0] = 2;
			markStates[1] = 2;
			markStates[2] = 2;
			markStates[3] = 2;
			return;
		}
		if (tutorialScene == 4 && tutorialStep == 32) {
			drawTutorialMessage(190);
		}
	}

	/**
	 * Blacks out the bottom 37 pixels of the screen and writes the text into that strip, centred
	 * on MapData.textBoxWidth.
	 */
	public final void drawTutorialMessage(int textId) {
		int x = (screenWidth - MapData.textBoxWidth) / 2;
		fillColorRect(0, screenHeight - 35 - 2, screenWidth, 37, packRgb(0, 0, 0));
		TextTable.drawStringByIdWrapped(x, screenHeight - 31 - -1, textId, MapData.textBoxWidth, 10);
	}

	/**
	 * The player face is chosen by rule set: a bonus round uses a countdown and low health; stage
	 * 1 uses absolute health; otherwise faces compare health with the rival, where a 5-point gap
	 * starts to show and 20 points count as far apart. State 12294 then overrides with absolute
	 * thresholds of 90, 70 and 25.
	 */
	public final void drawFaces() {
		if (bonusEnabled) {
			if (bonusFaceTicks != 0) {
				playerFace = 1;
				bonusFaceTicks--;
				if (bonusFaceTicks < 0) {
					bonusFaceTicks = 0;
				}
			} else if (specialFlag == 1) {
				playerFace = 1;
			} else if (baseScore <= 10) {
				playerFace = 3;
			} else {
				playerFace = 0;
			}
		} else if (currentLevel == 1) {
			if (baseScore >= 90) {
				playerFace = 1;
			} else if (specialFlag == 1) {
				playerFace = 1;
			} else if (baseScore <= 10) {
				playerFace = 3;
			} else if (baseScore <= 20) {
				playerFace = 2;
			} else {
				playerFace = 0;
			}
		} else if (baseScore < congestion - 5 && specialFlag != 1) {
			if ((baseScore <= 10 && baseScore <= congestion)
					|| baseScore <= congestion - 20) {
				if (playerFace != 3) {
					playerFace = 3;
				}
			} else if (playerFace != 2) {
				playerFace = 2;
			}
		} else if ((baseScore >= 90 && baseScore >= congestion)
				|| baseScore >= congestion + 20 || specialFlag == 1) {
			if (playerFace != 1) {
				playerFace = 1;
			}
		} else if (playerFace != 0) {
			playerFace = 0;
		}
		if (screenState == 12294) {
			if (baseScore >= 90) {
				playerFace = 1;
			} else if (baseScore >= 70) {
				playerFace = 0;
			} else if (baseScore >= 25) {
				playerFace = 2;
			} else {
				playerFace = 3;
			}
		}
		// frame is reset only when the rival face changes, so the face animation restarts on
		// each change rather than every frame.
		if (congestion >= baseScore) {
			if ((congestion >= 90 && congestion >= baseScore)
					|| congestion >= baseScore + 20) {
				if (rivalFace != 1) {
					rivalFace = 1;
					frame = 0;
				}
			} else if (rivalFace != 0) {
				rivalFace = 0;
				frame = 0;
			}
		} else if ((congestion <= 10 && congestion <= baseScore)
				|| congestion <= baseScore - 20) {
			if (rivalFace != 3) {
				rivalFace = 3;
				frame = 0;
			}
		} else if (rivalFace != 2) {
			rivalFace = 2;
			frame = 0;
		}
		if (screenState == 12292 && tutorialScene == 4) {
			playerFace = 1;
		}
		// Faces are 23x20 cells stacked by face index; the player uses column 0 at the top left,
		// and the rival uses column 23 at the right edge.
		drawRegion(faceImage, 0, 20 * playerFace, 23, 20, 0, 0);
		if (screenState != 12292 && screenState != 12294 && !bonusEnabled && currentLevel != 1) {
			drawRegion(faceImage, 23, 20 * rivalFace, 23, 20, screenWidth - 23, 0);
		}
	}

	public final void drawTutorialTitle() {
		TextPainter.setFontStyle(0);
		// Drawn only at step 0 of state 12292; the backing box is at least 80 pixels wide, or text
		// width + 2 if that is wider.
		if (screenState == 12292 && tutorialStep == 0) {
			String string = (new StringBuffer()).append(getButtonText(33))
					.append(" ").append(tutorialScene).toString();
			int textWidth = TextPainter.measureText(string);
			int boxWidth = textWidth + 2 > 80 ? textWidth + 2 : 80;
			fillColorRect((screenWidth - boxWidth) / 2, originY + 5, boxWidth, 16,
					packRgb(0, 0, 0));
			TextTable.drawWrappedLines((screenWidth - textWidth) / 2, originY + 10, string, screenWidth,
					10, true);
		}
	}

	public final void drawTutorialProgress() {
		TextPainter.setFontStyle(0);
		// Chapter 1 steps 16 to 18 show 1/3 to 3/3; chapter 2 steps 6 to 49 show step - 6 out of
		// 20. The box starts 12 pixels above the screen, so only its lower 18 pixels are visible.
		if (tutorialScene == 1) {
			if (tutorialStep > 15 && tutorialStep < 19) {
				String string = (new StringBuffer()).append("").append(tutorialStep - 15).append("/3").toString();
				int textWidth = TextPainter.measureText(string);
				drawFrame(0, screenWidth - textWidth - 10, -12, textWidth + 10 + 12, 30, 0, 0, 0, 0, 0);
				TextPainter.setFontStyle(0);
				drawStringAt(screenWidth - 3 - textWidth, 5, string);
				return;
			}
		} else if (tutorialScene == 2 && tutorialStep > 5 && tutorialStep < 50) {
			String string = (new StringBuffer()).append("").append(tutorialStep - 6).append("/20").toString();
			int textWidth = TextPainter.measureText(string);
			drawFrame(0, screenWidth - textWidth - 10, -12, textWidth + 10 + 12, 30, 0, 0, 0, 0, 0);
			TextPainter.setFontStyle(0);
			drawStringAt(screenWidth - 3 - textWidth, 5, string);
		}
	}

	public final void initAcademy() {
		// Stages other than 15 load "/b/storybg_N.png" with N from storyIndexTable and centre it
		// in the area above the bottom 40 pixels. If loading fails, bottomY and menuWidth keep
		// their previous values.
		if (currentLevel != 15) {
			bgColor = packRgb(0, 0, 0);
			drawPrimitive(0, 0, screenWidth, screenHeight, bgColor, 10);
			try {
				String path = (new StringBuffer()).append("/storybg_")
						.append(storyIndexTable[currentLevel - 1]).append(".png").toString();
				storyImage = Image.createImage(new StringBuffer(
						path.startsWith("/") ? "/b" : "/b/").append(path).toString());
				int y = (screenHeight - 40 - storyImage.getHeight()) / 2;
				drawImageInBuffer(storyImage, (screenWidth - storyImage.getWidth()) / 2, y, -2, 0, 0,
						storyImage.getWidth(), storyImage.getHeight());
				bottomY = y + storyImage.getHeight();
				menuWidth = storyImage.getWidth();
				// The image is dropped right after drawing and a collection is requested, so each
				// call reloads it.
				storyImage = null;
				System.gc();
			} catch (Exception e) {
			}
			drawImage(backBuffer, 0, 0);
			return;
		}
		bottomY = screenHeight - 32 - 2 - 13;
		menuWidth = screenWidth;
		loadLevel(0);
	}

	/**
	 * Draws a 100x100 frame centred on the screen, then an 84x52 inner box 44 pixels below its top
	 * with a line just above and just below it, and sets dialogMode to 2.
	 */
	public final void drawDialogFrame() {
		bgColor = packRgb(40, 100, 150);
		drawPrimitive(0, 0, screenWidth, screenHeight, bgColor, 10);
		int x = (screenWidth - 100) / 2;
		int y = (screenHeight - 100) / 2 - 2;
		if (!largeLayout) {
			y -= 4;
		}
		drawPanel(0, x, y, 100, 100);
		bgColor = packRgb(90, 110, 150);
		int innerY = y + 44;
		drawPrimitive(x + 8, innerY, 84, 52, bgColor, 10);
		drawPrimitive(x + 8 + 1, innerY - 1, x + 100 - 8 - 2, innerY - 1,
				bgColor, 11);
		drawPrimitive(x + 8 + 1, innerY + 52, x + 100 - 8 - 2, innerY + 52,
				bgColor, 11);
		drawImage(backBuffer, 0, 0);
		dialogMode = 2;
	}

    /*
     * Paints the game's non-play screens and overlays onto a Canvas: the records tabs, the ending
     * picture, the paged credits, a celebration burst, the options menu, the stage intro, a goal
     * counter, status badges and a paged message over the scene. Every method reads and writes
     * shared static state and draws through the static Graphics screenGraphics and helpers such as
     * drawRegion, fillRect and TextPainter. frame is reset to 0 here at screen changes and drives
     * blinking, timers and page changes. originX/originY anchor the layout, and several methods
     * shift them while drawing. Flags such as creditsInit, textReset and redrawFrames make a draw
     * method recompute its layout before it paints.
     */
    public static final int[] count2 = {6, 2, 0, 7};
    public static final int[] index = {2, 4, 6, 3};
    public static int offiCount;
    public static int ybcount;
    public static int halscore;
    public static int panelColor;
    /**
     * Width of each of the six credit rows on the current page. Each entry is set only when that
     * row has text.
     */
    public static int[] lineWidths = new int[6];
    public static boolean creditsInit;
    public static int offiX;
    public static int stageTarget;
    public static int vicskip;
    public static int blackSetX;
    public static int counterVisible;
    public static int hintVisible;
    public static int hintIndex;
    public static int hintTimer;
    public static int iconVisible;
    public static int iconTimer;
    public static int clearColor;
    public static int MilX;
    public static int MilY;
    public static int MilSpeedXR;
    public static int MilSpeedYR;
    public static int MilNNN;
    public static int textMode;
    public static int ybmorecount;
    public static int beoverX;
    public static int beoverYp = 5;
    public static boolean menuLocked = false;
    public long lastTick;
    public static int speakerId;
    public static int superScore;
    public static int superLevel;
    public static int recordTab;
    public static int upgradeIndex, signalLevel, towLevel;
    public static int counterValue;
    public static int creditScroll;
    public static int creditPage;
    /**
     * Right edge of the bar that covers each credit row. It starts past the screen's right edge
     * and loses 5 px per call.
     */
    public static int[] wipePositions = new int[6];
    public static int wipePhase;
    public static Image endingImage;
    public static Image finalImage;
    public static Image dialogFrame;
    public static Image markerSheet;
    public static Image recordIcons;
    public static Image cornerImage;
    public static Image sparkleSheet;
    public static Image badgeImage;
    public static Image glyphSheet;
    // x offsets of the glyphs inside glyphSheet
    public static final int[] glyphOffsets = {0, 8, 15, 23, 32, 40, 47, 57, 70, 79, 90, 97, 104, 110};

    /**
     * Paints the three upgrade slots with their icons and levels, blinks a frame around the slot
     * chosen by upgradeIndex, and wraps a body text that depends on page.
     */
    public final void drawUpgradeScreen() {
        drawImage(backBuffer, 0, 0);
        // The layout is a 100x100 box centred on screen. On a 176x208 screen, left is 38 and top
        // is 54-28 = 26.
        int left = (screenWidth - 100) / 2;
        int top = (screenHeight - 100) / 2 - 2 - 26;
        // Without largeLayout no title bar is drawn and the whole block moves up 4 px.
        if (!largeLayout) {
            top -= 4;
        } else {
            drawMenuCursor(top + 10);
        }
        // blinking frame around the selected record slot
        if (frame % 6 < 3 || page > 2) {
            // Three nested rectangles, each 2 px narrower and 2 px taller than the last, give a
            // stepped outline. Slots sit at a 28 px pitch, so tab 0..2 starts at left+7, +35 and
            // +63. The darker pass below is inset by 1 px, which leaves a 1 px light rim. The
            // frame shows on 3 of every 6 frames, or always when page is above 2.
            for (int k = 0; k < 3; k++) {
                fillRect(left + 7 + k + upgradeIndex * 28, top + 33 - k, 25 - k * 2, 32 + k * 2, packRgb(255, 105, 255));
            }
            for (int k = 0; k < 3; k++) {
                fillRect(left + 8 + k + upgradeIndex * 28, top + 34 - k, 23 - k * 2, 30 + k * 2, packRgb(140, 0, 156));
            }
        }
        // The order matches slots 0..2 and upgradeIndex 0..2.
        int[] values = {signalLevel, panelPoints, towLevel};
        for (int k = 0; k < 3; k++) {
            // Icons are read bottom-up: slot k takes the 21 px row 2-k of recordIcons.
            drawRegion(recordIcons, 0, (2 - k) * 21, 21, 21, left + 9 + k * 28, top + 33);
        }
        top -= 13;
        TextPainter.setFontStyle(2);
        int number;
        for (number = 0; number < 3; number++) {
            // The label is text 15 followed by the value. The text starts at left+16+28n plus
            // 4-width/2, so its centre lands at left+20+28n, roughly mid-slot.
            String label = new StringBuffer().append(getButtonText(15)).append(values[number]).toString();
            int shift = 4 - TextPainter.textWidth(label) / 2;
            fillColorRect(left + 9 + number * 28, top + 69, 21, 8, packRgb(90, 110, 150));
            drawColoredLine(left + 9 + number * 28, top + 68, left + 9 + number * 28, top + 69, 90, 110, 150);
            drawColoredLine(left + 21 + 8 + number * 28, top + 68, left + 21 + 8 + number * 28, top + 69, 90, 110, 150);
            drawColoredLine(left + 10 + number * 28, top + 69 + 10 - 2, left + 10 + 21 - 3 + number * 28, top + 69 + 10 - 2, 90, 110, 150);
            drawStringAt(left + 16 + number * 28 + shift, top + 70, label);
        }
        // In modes 3 and 4 the body shows a fixed message, so the tab title is skipped.
        if (page != 3 && page != 4) {
            TextPainter.setFontStyle(2);
            int titleWidth = TextPainter.textWidth(getButtonText(37 + upgradeIndex));
            TextTable.drawStringById((screenWidth - titleWidth) / 2, top + 86, 37 + upgradeIndex);
        }
        TextPainter.setFontStyle(0);
        // On entry here number is 3 from the loop above. If upgradeIndex is outside 0..2, it keeps
        // that value. The chosen number is printed later as number+1.
        if (upgradeIndex == 0) {
            number = signalLevel;
        } else if (upgradeIndex == 1) {
            number = panelPoints;
        } else if (upgradeIndex == 2) {
            number = towLevel + 1;
        }
        String text;
        if (page == 3) {
            TextPainter.setFontStyle(2);
            text = getButtonText(43);
        } else if (page == 4) {
            TextPainter.setFontStyle(0);
            text = getButtonText(45);
        } else {
            TextPainter.setFontStyle(0);
            text = new StringBuffer().append(number + 1).append(" ").append(getButtonText(40 + upgradeIndex)).toString();
        }
        // Text is rewrapped at width 78 when textReset is set, on frame 1, or on every call in
        // modes 3 and 4. The rewrap also resets rangeStart.
        if (textReset || frame == 1 || page == 3 || page == 4) {
            rangeStart = 0;
            rangeEnd = measureText(textBuffer, text, boardX, 78, lineBreaks);
            TextTable.resetLastWrappedId();
        }
        top += 101;
        if (page == 3 || page == 4) {
            // Centres the short fixed message vertically. With 1 line and offset 0 it moves down 6
            // px.
            top += (2 - rangeEnd - rangeStart) * 6;
        }
        drawList(left + 12, top);
        drawButtons();
    }

    /**
     * Fades the screen to black and loads the ending image. The path starts with "/", so the
     * prefix is "/b", giving "/b/ending.png". The image is centred horizontally 24 px above
     * originY. The reference is then dropped and System.gc() is requested so the memory can be
     * reclaimed, and the background is drawn again.
     */
    public final void initEnding() {
        clearColor = packRgb(0, 0, 0);
        drawPrimitive(0, 0, screenWidth, screenHeight, clearColor, 10);
        try {
            String path = "/ending.png";
            endingImage = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
        } catch (Exception ignored) {}
        drawImage(endingImage, (screenWidth - endingImage.getWidth()) / 2, originY + 4 - 28);
        endingImage = null;
        System.gc();
        drawImage(backBuffer, 0, 0);
    }

    /**
     * Runs the credits as a state machine on creditPage. Page 1 scrolls a text box, pages 2..15
     * reveal rows from MapData.creditLines[creditPage-2], page 16 shows closing titles, and page
     * 17 shows finalImage and then leaves. originY is lowered by 42 while drawing and raised back
     * by 42 afterwards. Setting creditsInit resets the wipe bars and frame before the next page.
     */
    public final void drawEnding() {
        int[] rowY = {70, 74, 78, 90, 101, 111};
        if (creditsInit) {
            // Bars for rows 1..5 start just off the right edge, staggered 10 px apart, for example
            // at screenWidth+10 up to screenWidth+50. Row 0 is not reset here and keeps its last
            // value.
            for (int k = 1; k < 6; k++) {
                wipePositions[k] = screenWidth + 10 * k;
            }
            wipePhase = 0;
            frame = 0;
            creditsInit = false;
        }
        // The page-1 box moves up 2 px per call.
        creditScroll -= 2;
        originY -= 42;
        if (creditPage == 1) {
            fillRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));
        } else if (creditPage == 17) {
            fillRect(0, 0, screenWidth, screenHeight, packRgb(255, 255, 255));
        } else {
            fillRect(0, originY + 70, screenWidth, screenHeight, packRgb(0, 0, 0));
        }
        TextPainter.setFontStyle(0);
        if (creditPage == 1) {
            TextTable.drawStringByIdWrapped((screenWidth - 82) / 2, originY + 130 + creditScroll, 29, 82, 10);
            // The condition reduces to creditScroll <= -215, so the box stops at -215.
            if (originY + 240 + creditScroll <= originY + 25) {
                creditScroll = -215;
            }
            // After 107 frames the second page starts with a fresh wipe.
            if (frame >= 107) {
                creditPage = 2;
                frame = 0;
                creditsInit = true;
            }
        } else if (creditPage > 1 && creditPage < 16) {
            for (int k = 0; k < 6; k++) {
                // A zero entry marks an empty row and is skipped.
                if (MapData.creditLines[creditPage - 2][k] != 0) {
                    lineWidths[k] = TextPainter.textWidth(getButtonText(MapData.creditLines[creditPage - 2][k]));
                    TextTable.drawStringByIdWrapped((screenWidth - lineWidths[k]) / 2, originY + rowY[k], MapData.creditLines[creditPage - 2][k], 176, 10);
                }
            }
            // bars sliding off to uncover the lines
            for (int k = 0; k < 6; k++) {
                // Each bar covers its row from x 0 to its position. As the position falls, the
                // text is uncovered from the right.
                if (wipePositions[k] > 0) {
                    fillRect(0, originY + rowY[k] - 3, wipePositions[k], 14, panelColor);
                }
            }
            for (int k = 0; k < 6; k++) {
                if (MapData.creditLines[creditPage - 2][k] != 0) {
                    // Row 5 reuses sprite frame 0, and rows 0..4 use frame k. The sprite rides the
                    // bar's edge.
                    if (k == 5) {
                        drawTile(3, 0, wipePositions[k], originY + rowY[k]);
                    } else {
                        drawTile(3, k, wipePositions[k], originY + rowY[k]);
                    }
                }
                // Every row moves, including empty ones, so the stagger set at init is kept.
                wipePositions[k] -= 5;
            }
            if (wipePhase == 0) {
                // Moves to the closing phase once bar 5 passes -30 or bar 2 passes -20. With
                // screenWidth 176, bar 5 starts at 226 and goes below -30 after 52 calls.
                if (wipePositions[5] < -30 || wipePositions[2] < -20) {
                    wipePhase = 1;
                    frame = 0;
                }
            } else if (wipePhase == 1) {
                // From frame 31 to 40 each row is closed by bars that grow frame-30 px from its
                // top and its bottom. At frame 40 each bar is 10 px, and together they cover the
                // 13 px row. The next page starts at frame 40, and its init zeroes frame.
                if (frame > 30 && frame <= 40) {
                    for (int k = 0; k < 6; k++) {
                        fillRect(0, originY + rowY[k] - 2, screenWidth, frame - 30, panelColor);
                        fillRect(0, originY + rowY[k] - 2 + 13 - (frame - 30), screenWidth, frame - 30, panelColor);
                    }
                }
                if (frame >= 40) {
                    creditPage++;
                    creditsInit = true;
                }
            }
        } else if (creditPage == 16) {
            TextPainter.setFontStyle(2);
            int titleWidth = TextPainter.textWidth(getButtonText(351));
            TextTable.drawStringById((screenWidth - titleWidth) / 2, originY + 86, 351);
            TextPainter.setFontStyle(0);
            int firstWidth = TextPainter.textWidth(getButtonText(352));
            TextTable.drawStringById((screenWidth - firstWidth) / 2, originY + 98, 352);
            int secondWidth = TextPainter.textWidth(getButtonText(353));
            TextTable.drawStringById((screenWidth - secondWidth) / 2, originY + 110, 353);
            // Draws two dashed rules 40 px apart, with 5 px dashes every 7 px across 120 px.
            for (int dash = 0; dash < 120; dash += 7) {
                for (int row = 0; row < 2; row++) {
                    fillRect(originX + dash, originY + 80 + 40 * row, 5, 1, packRgb(255, 255, 255));
                }
            }
            if (frame >= 40) {
                creditPage = 17;
                frame = 0;
            }
        }
        // Subtracting -42 adds 42 back, which restores originY.
        originY -= -42;
        if (creditPage == 17) {
            try {
                // finalImage is centred on screen, and any exception while drawing it is ignored.
                drawRegion(finalImage, 0, 0, finalImage.getWidth(), finalImage.getHeight(), screenWidth / 2 - finalImage.getWidth() / 2, (screenHeight - finalImage.getHeight()) / 2);
            } catch (Exception ignored) {}
            // After 30 frames on the last page, it plays sound 3, sets screenState to 4099, saves
            // progress 20, calls resetGame and clears page and frame.
            if (frame > 30) {
                try {
                    playSound(3);
                } catch (Exception ignored) {}
                screenState = 4099;
                try {
                    GameScreen.saveGameState(20);
                } catch (Exception ignored) {}
                processPendingKey();
                GameScreen.resetGame();
                GameScreen.prepare(0);
                page = 0;
                frame = 0;
            }
        }
        // Repaints the background above the credits area, a strip originY+28 px tall. This happens
        // on page 1, on a page's first frame, or while redrawFrames is positive, but never on page
        // 16.
        if (creditPage != 16 && (creditPage == 1 || frame == 0 || redrawFrames > 0)) {
            drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), originY + 70 - 42, 0, 0);
        }
        if (creditPage != 17) {
            drawButtons();
        }
    }

    /**
     * Draws the scene and then, for frames 1 to 6, a burst of sparkles. On other frames it draws a
     * shadowed message.
     */
    public final void drawCelebration() {
        // Row frame-1 holds one animation step. Column 0 is the big sparkle's offset from the
        // origin, and columns 1..9 are offsets of the smaller sparkles from that point.
        int[][] offsetsX = {{67, 9, 2, -7, 16, 10, 19, 5, 1, -6}, {39, 15, 24, 33, 10, 18, 8, 26, 31, 0},
                {53, -8, -8, -34, 0, -14, 7, -4, -12, -7}, {73, -8, -17, -26, -9, -16, -2, -16, -23, -28},
                {67, 9, 2, -7, 16, 10, 19, 5, 1, -6}, {39, 15, 24, 33, 10, 18, 8, 26, 31, 0}};
        int[][] offsetsY = {{60, 15, 23, 25, 12, 26, 4, 14, 20, 20}, {62, -9, -3, -1, 24, -1, -9, -7, -7, 0},
                {84, 1, -7, -4, -3, -3, -4, 10, 7, -25}, {79, 9, 5, 2, -1, 14, 17, -1, 9, -7},
                {60, 15, 23, 25, 12, 26, 4, 14, 20, 20}, {62, -9, -3, -1, -4, -1, -9, -7, -7, 0}};
        drawImage(backBuffer, 0, 0);
        for (int k = 0; k < carCount; k++) {
            drawUnit(k);
        }
        // Chosen so the message line originY+65 lands at screenHeight/2-10, then 4 px higher. With
        // height 208 and originY 20, shift is 9 and the text y becomes 90.
        int shift = -(originY + 65) + screenHeight / 2 - 10;
        originY -= 4;
        originY += shift;
        // sparkle animation for the first six frames, then the message
        if (frame > 0 && frame < 7) {
            drawRegion(sparkleSheet, 0, 0, 15, 14, originX + offsetsX[frame - 1][0], originY + offsetsY[frame - 1][0]);
            drawRegion(sparkleSheet, 15, 0, 7, 7, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][1], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][1]);
            drawRegion(sparkleSheet, 15, 7, 7, 7, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][2], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][2]);
            drawRegion(sparkleSheet, 15, 14, 7, 7, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][3], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][3]);
            drawRegion(sparkleSheet, 0, 15, 5, 5, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][4], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][4]);
            drawRegion(sparkleSheet, 0, 15, 5, 5, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][5], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][5]);
            drawRegion(sparkleSheet, 5, 15, 3, 3, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][6], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][6]);
            drawRegion(sparkleSheet, 5, 15, 3, 3, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][7], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][7]);
            drawRegion(sparkleSheet, 5, 15, 3, 3, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][8], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][8]);
            // The last sparkle is drawn only when both of its offsets are nonzero. Rows 1 and 5
            // have x offset 0, so that sparkle is skipped on frames 2 and 6.
            if (offsetsX[frame - 1][9] != 0 && offsetsY[frame - 1][9] != 0) {
                drawRegion(sparkleSheet, 5, 15, 3, 3, originX + offsetsX[frame - 1][0] + offsetsX[frame - 1][9], originY + offsetsY[frame - 1][0] + offsetsY[frame - 1][9]);
            }
        } else {
            String message = new StringBuffer().append(getButtonText(373)).append(" !").toString();
            int textX = (screenWidth - TextPainter.textWidth(message)) / 2;
            int textY = originY + 65;
            TextPainter.drawOutlinedText(screenGraphics, textX, textY + 5, message, 2, 3);
        }
        // Both shifts are undone, so each call leaves the origin as it was on entry.
        originY -= -4;
        originY -= shift;
    }

    /**
     * Draws a panel sized by screenState with the menu rows, then the option labels, the toggle
     * value and the numeric value. The row at optionIndex is highlighted unless menuLocked is set.
     * originY ends 20 lower than on entry.
     */
    public final void drawOptions() {
        originY -= 10;
        int panelW = getPanelWidth(screenState);
        int panelH = getPanelHeight(screenState);
        drawFrame(0, (screenWidth - panelW) / 2, originY + 16, panelW, panelH, 0, 0, 0, 0, 0);
        drawMenuCursor(originY + 2);
        originY += menuLineHeight - 10;
        drawSelectionBox();
        drawFrameCorners();
        originY -= menuLineHeight - 10;
        String[] labels = new String[MapData.optionCounter];
        // Text 0 is wrapped at 120 px into TextPainter.lines, one label per line. It must yield at
        // least MapData.optionCounter lines.
        TextTable.wrapText(TextTable.entries, getButtonText(0), 120);
        TextPainter.setFontStyle(0);
        int rowTop = originY + 13 + menuLineHeight;
        for (int k = 0; k < MapData.optionCounter; k++) {
            labels[k] = (String) TextTable.entries.elementAt(k);
            drawStringAt(originX + 26, rowTop + k * menuLineHeight, labels[k]);
        }
        // Redraws the label under the cursor in style 2 over the plain copy.
        if (!menuLocked) {
            TextPainter.setFontStyle(2);
            drawStringAt(originX + 26, rowTop + optionIndex * menuLineHeight, labels[optionIndex]);
        }
        // Each value uses the highlight style only when the cursor is on its row and the menu is
        // not locked.
        TextPainter.setFontStyle(optionIndex == MapData.optionSound ? 2 : 0);
        if (menuLocked) {
            TextPainter.setFontStyle(0);
        }
        drawStringAt(originX + 85, rowTop + MapData.optionSound * menuLineHeight, getButtonText(7 + soundOn));
        TextPainter.setFontStyle(optionIndex == MapData.optionSpeed ? 2 : 0);
        if (menuLocked) {
            TextPainter.setFontStyle(0);
        }
        drawStringAt(originX + 85, rowTop + MapData.optionSpeed * menuLineHeight, new StringBuffer().append("").append(gameSpeed).toString());
        originY -= 10;
        drawButtons();
    }

    /**
     * Shows the goal box only when bonusEnabled is already set and currentLevel is a multiple of 3.
     * Otherwise it shows tip text 61+currentLevel-1 beside a speaker portrait. originY ends 15
     * lower than on entry.
     */
    public final void drawStageIntro() {
        originY -= 40;
        if (currentLevel % 3 != 0) {
            bonusEnabled = false;
        }
        if (bonusEnabled) {
            // Progress is zeroed on every call while the goal box is shown.
            coinCounts[0] = 0;
            coinCounts[1] = 0;
            int boxX = (screenWidth - 80) / 2;
            int boxY = originY + 41;
            drawFrame(0, boxX, boxY, 80, 65, 0, 0, 0, 0, 0);
            drawImage(dialogFrame, boxX - 7, boxY - 9);
            TextPainter.setFontStyle(0);
            TextTable.drawStringById(originX + 35, originY + 50 + 0, 34);
            for (int k = 0; k < 2; k++) {
                int itemX = originX + 38 - 0;
                int itemY = originY + 68 + 0 + k * 18;
                // bonusKind is 1-based. bonusSubKind picks the pair of goals: for bonusSubKind 1,
                // columns 2 and 3.
                drawGlyphByType(MapData.missionGoalIcons[bonusKind - 1][k + bonusSubKind * 2], itemX, itemY - 4);
                drawStringAt(itemX + 0 + 22, itemY + 0, "x");
                String count = new StringBuffer().append("").append(MapData.missionGoalCounts[bonusKind - 1][k + bonusSubKind * 2]).toString();
                // The count is right-aligned so that it ends at itemX+44.
                drawStringAt(itemX + 0 + 44 - TextPainter.measureText(count), itemY + 0, count);
            }
        } else {
            String tip = getButtonText(61 + (currentLevel - 1));
            int boxX = (screenWidth - 96) / 2;
            int boxY = originY + 35;
            rangeEnd = TextTable.wrapText(TextTable.entries, tip, 82);
            // The box grows 10 px per wrapped line. Three lines give a height of 66.
            drawFrame(0, boxX, boxY, 96, 36 + rangeEnd * 10, 0, 0, 0, 0, 0);
            drawImage(dialogFrame, boxX - 7, boxY - 9);
            int indent = 0;
            // Speaker ids above 108 move the portrait 7 px left.
            if (speakerId > 108) {
                indent = 7;
            }
            drawPortrait(speakerId, originX + 6 + 14 - indent, originY + 47);
            for (int k = 0; k < 13; k++) {
                // Thirteen 3 px dashes at a 6 px pitch under the portrait row.
                drawColoredLine(originX + 6 + 13 + k * 6, originY + 0 + 60, originX + 6 + 16 + k * 6, originY + 0 + 60, 0, 0, 159);
            }
            TextPainter.setFontStyle(0);
            TextTable.drawWrappedLines(originX + 6 + 14, originY - 1 + 68, tip, 82, 10, false);
        }
        originY += 25;
    }

    /**
     * Maps goal types 1..12 to glyphs, with small x nudges. Types 9 to 12 alternate between two
     * glyphs every 5 frames. Any other type draws nothing.
     */
    public final void drawGlyphByType(byte type, int x, int y) {
        switch (type) {
            case 1:
                drawGlyph(9, x, y);
                return;
            case 2:
                drawGlyph(8, x, y);
                return;
            case 3:
                drawGlyph(7, x, y);
                return;
            case 4:
                drawGlyph(1, x + 2, y);
                return;
            case 5:
                drawGlyph(0, x + 3, y);
                return;
            case 6:
                drawGlyph(6, x + 1, y);
                return;
            case 7:
                drawGlyph(12, x + 2, y);
                return;
            case 8:
                drawGlyph(11, x + 1, y);
                return;
            case 9:
                if (frame % 10 < 5) {
                    drawGlyph(12, x + 1, y);
                    return;
                }
                drawGlyph(3, x + 1, y);
                return;
            case 10:
                if (frame % 10 < 5) {
                    drawGlyph(10, x + 1, y);
                    return;
                }
                drawGlyph(2, x + 1, y);
                return;
            case 11:
                if (frame % 10 < 5) {
                    drawGlyph(12, x + 1, y);
                    return;
                }
                drawGlyph(4, x + 1, y);
                return;
            case 12:
                if (frame % 10 < 5) {
                    drawGlyph(10, x + 1, y);
                    return;
                }
                drawGlyph(5, x + 1, y);
                break;
            default:
                break;
        }
    }

    /**
     * Cuts a 15 px tall glyph from the sheet. Glyph 7, for example, is 70-57 = 13 px wide and
     * starts at x 57.
     */
    public final void drawGlyph(int glyph, int x, int y) {
        int width = glyphOffsets[glyph + 1] - glyphOffsets[glyph];
        drawRegion(glyphSheet, glyphOffsets[glyph], 0, width, 15, x, y);
    }

    /**
     * Draws a small panel at the top right that shows one goal's progress as "done/target".
     */
    public final void drawGoalCounter() {
        int panelX = screenWidth - 37 + 6;
        drawFrame(0, panelX - 7, -9, 49, 27, 0, 0, 0, 0, 0);
        TextPainter.setFontStyle(0);
        for (int k = 0; k < 2; k++) {
            // Clamps progress to the target and marks the goal done. It stays clamped even if a
            // caller overshoots.
            if (coinCounts[k] >= MapData.missionGoalCounts[bonusKind - 1][k + bonusSubKind * 2]) {
                coinCounts[k] = MapData.missionGoalCounts[bonusKind - 1][k + bonusSubKind * 2];
                missionGoals[k] = true;
            }
            // the two goals take turns every 50 frames
            if ((k != 0 || frame % 100 < 50) && (k != 1 || frame % 100 >= 50)) {
                int rowY = 5 + k * 0;
                drawGlyphByType(MapData.missionGoalIcons[bonusKind - 1][k + bonusSubKind * 2], panelX - 3, rowY - 4);
                String progress;
                int textWidth = TextPainter.measureText(progress = new StringBuffer().append(coinCounts[k]).append("/").append(MapData.missionGoalCounts[bonusKind - 1][k + bonusSubKind * 2])
                        .toString());
                // Text that would run past the screen is right-aligned to its edge. With
                // screenWidth 176 it starts at x 165, so anything wider than 11 px is pushed left.
                if (panelX + 20 + 0 + textWidth > screenWidth) {
                    drawStringAt(screenWidth - textWidth, rowY + 0, progress);
                } else {
                    drawStringAt(panelX + 20 + 0, rowY + 0, progress);
                }
            }
        }
    }

    /**
     * currentLevel is 1-based, so stage 1 reads entry 0.
     */
    public final void loadStageTarget() {
        expMax = MapData.levelQuality[currentLevel - 1];
    }

    /**
     * Three badges share the same spot at (23,1): a random hint, a "/5" counter and a marker for
     * the selected object. When more than one is active, later ones paint over earlier ones.
     */
    public final void drawStatusBadges() {
        if (hintVisible == 1) {
            // A new hint line index is drawn from randomRange(0, 7) only on the first call. The
            // badge then lasts 11 calls: hintTimer reaches 11 on the last call, which still draws.
            if (hintTimer == 0) {
                hintIndex = randomRange(0, 7);
            }
            hintTimer++;
            if (hintTimer > 10) {
                hintVisible = 0;
                hintTimer = 0;
            }
            drawRegion(badgeImage, 0, 0, 42, 16, 23, 1);
            TextPainter.setFontStyle(3);
            String hints = getButtonText(35);
            int lineCount = TextTable.wrapText(TextTable.entries, hints, screenWidth);
            // The hint is drawn only if text 35 wraps into more than hintIndex lines. It is
            // centred on x 44.
            if (hintIndex < lineCount) {
                String line = (String) TextTable.entries.elementAt(hintIndex);
                drawStringAt(44 - TextPainter.textWidth(line) / 2, 5, line);
            }
        }
        // Hidden once counterValue reaches 5 and on frame 0.
        if (counterVisible == 1 && counterValue != 5 && frame != 0) {
            drawRegion(badgeImage, 0, 0, 42, 16, 23, 1);
            TextPainter.setFontStyle(3);
            String counter = new StringBuffer().append(getButtonText(376)).append("/5").toString();
            drawStringAt(44 - TextPainter.textWidth(counter) / 2, 5, counter);
        }
        if (iconVisible == 1 && iconTimer != 0 && targetIndex != -1) {
            drawRegion(badgeImage, 0, 0, 42, 16, 23, 1);
            // Object types 1..4 pick marker frames 0, 1, 3 and 2. Any other type, or an
            // out-of-range index, blinks between frames 1 and 0 every 3 frames.
            int markerFrame = frame % 6 < 3 ? 1 : 0;
            drawRegion(iconSheet, 0, 15, 15, 10, 39, 3);
            if (targetIndex >= 0 && targetIndex < objectTable.length) {
                if (objectTable[targetIndex][0] == 1) {
                    markerFrame = 0;
                }
                if (objectTable[targetIndex][0] == 2) {
                    markerFrame = 1;
                }
                if (objectTable[targetIndex][0] == 3) {
                    markerFrame = 3;
                }
                if (objectTable[targetIndex][0] == 4) {
                    markerFrame = 2;
                }
            }
            // The marker is skipped every fourth frame, which makes it flicker.
            if (frame % 4 != 0) {
                drawRegion(markerSheet, 9 * markerFrame, 0, 9, 9, 29, 4);
            }
            // The badge counts down once per call and hides itself when the timer reaches 0.
            iconTimer--;
            if (iconTimer == 0) {
                iconVisible = 0;
            }
        }
    }

    /**
     * Shows message text 9+specialType-1 in a black panel at the bottom, over the scene. It also
     * draws a flickering highlight around the selected object.
     */
    public final void drawMessage() {
        if (textReset || redrawFrames > 0) {
            // Rewraps when textReset or redrawFrames is set. Only textReset is cleared here.
            wrappedLineCount = measureText(textBuffer, getButtonText(9 + (specialType - 1)), boardX, MapData.textBoxWidth, lineBreaks);
            page = 0;
            rangeStart = 0;
            rangeEnd = 3;
            // three lines per page
            if (wrappedLineCount % 3 == 0) {
                pageCount = wrappedLineCount / 3;
            } else {
                pageCount = wrappedLineCount / 3 + 1;
            }
            textReset = false;
        }
        drawImage(backBuffer, 0, 0);
        for (int k = 0; k < carCount; k++) {
            drawUnit(k);
        }
        if (frame % 4 != 0) {
            // targetIndex must be a valid index here, because it is used unchecked. The box is
            // drawn 3 of every 4 frames.
            drawHighlight(objectTable[targetIndex][4] - 7 + 1, objectTable[targetIndex][7] - 5 - 1, 22, 22);
        }
        // The corner image sits bottom-aligned above the 34 px panel and overlaps it by 5 px.
        drawArrowAt(screenWidth - cornerImage.getWidth(), screenHeight - 32 - 2 - cornerImage.getHeight() - -5);
        fillColorRect(0, screenHeight - 32 - 2, screenWidth, 34, packRgb(0, 0, 0));
        TextPainter.setFontStyle(0);
        drawList((screenWidth - MapData.textBoxWidth) / 2, screenHeight - 31 - -1);
        drawButtons();
    }

    /**
     * Draws a yellow rectangle covering x..x+width and y..y+height, then an orange line just
     * outside each side. The corners are left open.
     */
    public final void drawHighlight(int x, int y, int width, int height) {
        screenGraphics.setColor(255, 255, 0);
        screenGraphics.drawRect(x, y, width, height);
        screenGraphics.setColor(255, 130, 0);
        screenGraphics.drawLine(x - 1, y, x - 1, y + height);
        screenGraphics.drawLine(x + width + 1, y, x + width + 1, y + height);
        screenGraphics.drawLine(x, y - 1, x + width, y - 1);
        screenGraphics.drawLine(x, y + height + 1, x + width, y + height + 1);
    }

    /*
     * Holds the game's shared state as static fields and draws the on-screen soft-key labels and
     * three timing panels. drawButtons reads screenState together with flags such as page,
     * confirmExit, chapter and tutorialFromOptions, and calls drawLabeledButton once or twice.
     * drawLabeledButton sizes a framed box around the label text and places it at the left or right
     * edge according to isButtonCode. drawColourGame, drawMeterPanel and crashX use frame
     * as their clock: each animates a meter, grades the outcome into resultPoints as 10, 3 or 0,
     * plays a result sound once per result through the resultSoundPlayed latch, and may add to
     * coinCounts. drawStatusIcon grades hitCount the same way and feeds awardPoints into hintTimer.
     */
    public static int mode;
    public static int timer;
    /**
     * Grade of the last panel result: 10 for an exact hit, 3 for a near one, 0 for a miss,
     * possibly raised by panelPoints or writingBonus; crashX also uses a zero value to keep
     * meterStart following the frame count.
     */
    public static int resultPoints;
    public static int lastInput;
    public static boolean rightAligned;
    public static boolean specialActive;
    public static int panelPoints;
    public static int awardPoints;
    /**
     * Latch that becomes 1 once a panel has played its result sound, so later calls for the
     * same result do not request it again; none of these methods clear it.
     */
    public static int resultSoundPlayed;
    public static int heliPresses;
    public static int heliKey;
    public static int heliFlash;
    public static int meterStart;
    /**
     * Position of the timer panel's target arrow, in 2-pixel steps leftward; an exact match with
     * timerPhase scores 10.
     */
    public static int meterTarget;
    /**
     * Number of frames after frame 40 over which the meter panel's bar drains; once frame
     * passes 40 + writingTime, meterPhase becomes 100.
     */
    public static int writingTime;
    /**
     * Frame count over which the score panel's bar drains; its thirds set the 10/3/0 grade
     * boundaries.
     */
    public static int meterLimit;
    public static boolean confirmQuit;
    public static int bonusState;
    /**
     * Zero while the timer panel is still running; any non-zero value is the stop position that
     * gets graded, and drawColourGame itself sets 24 once frame passes 35.
     */
    public static int timerPhase;
    public static int writingBonus;
    public static int levelStarted;
    public static int tutorialFromOptions;
    /**
     * Icon index per slot shown while the meter panel blinks; each index selects a 9-pixel-wide
     * cell of iconImage.
     */
    public static int[] writingTarget;
    /**
     * Icon chosen for each of the four meter slots, -1 for an empty slot; the first -1 gets the
     * yellow cursor frame.
     */
    public static int[] writingInput;
    /**
     * Below 100 while the meter panel's bar is live; 100 or above once it is graded, where 103
     * scores 3 and 104 scores 10, both plus writingBonus.
     */
    public static int meterPhase;
    /**
     * Counts for the score panel's six cells; while any is non-zero the bar keeps draining, and
     * all are zeroed once frame passes meterLimit.
     */
    public static int[] heliTargets;

    static {
        // Starts true, so labels are drawn in their higher, taller position until something clears
        // it.
        largeLayout = true;
        // Fixed sizes of four meter slots, six score cells and two coin counters; the drawing
        // loops index these arrays with those same bounds.
        writingTarget = new int[4];
        writingInput = new int[4];
        heliTargets = new int[6];
        coinCounts = new int[2];
    }

    // Draws the soft-key labels that belong to the current screen state.
    public final void drawButtons() {
        // Any of these four cases draws the 386 and 387 pair at the end of the method: screen
        // 4098, 4099 while confirmExit, 12296 while confirmQuit, or 4100 when popup is
        // positive and modeIndex is 0. Every other case enters this branch, and each label chain
        // below returns after drawing.
        if (screenState != 4098 && (screenState != 4099 || !confirmExit) && (screenState != 12296 || !confirmQuit)
                && (screenState != 4100 || popup <= 0 || modeIndex != 0)) {
            // Code -201 bypasses getButtonText and is drawn as the fixed text OK.
            if (screenState == 4129) {
                drawLabeledButton(-201, screenHeight);
                return;
            }
            // 4100 and 4101 reach here only when the first test did not take them, and get 376
            // plus 377 at the end of this branch.
            if (screenState != 4101 && screenState != 4100) {
                if (screenState == 8193) {
                    drawLabeledButton(384, screenHeight);
                    drawLabeledButton(377, screenHeight);
                    return;
                }
                if (screenState == 8194) {
                    // The 384 label appears only when GameScreen.demoUrl is set; 377 is drawn
                    // either way.
                    if (GameScreen.demoUrl != null) {
                        drawLabeledButton(384, screenHeight);
                    }
                    drawLabeledButton(377, screenHeight);
                    return;
                }
                // States 4117, 4105, 4104 and 4113 skip to the single 377 label further down.
                if (screenState != 4117 && screenState != 4105 && screenState != 4104 && screenState != 4113) {
                    if (screenState == 4112) {
                        drawLabeledButton(380, screenHeight);
                        drawLabeledButton(377, screenHeight);
                        return;
                    }
                    if (screenState == 4099 && !confirmExit) {
                        drawLabeledButton(376, screenHeight);
                        return;
                    }
                    // 4100, 4101 and 4112 have all returned by this point, so the else branch is
                    // taken only by 12297.
                    if (screenState != 4100 && screenState != 4101 && screenState != 4112 && screenState != 12297) {
                        // page below 100 groups 12306 with these three states; page
                        // exactly 100 is handled further down, and larger values draw nothing.
                        if (screenState == 12291 || screenState == 12289 || screenState == 12290
                                || screenState == 12306 && page < 100) {
                            drawLabeledButton(379, screenHeight);
                            drawLabeledButton(378, screenHeight);
                            return;
                        }
                        if (screenState == 12307) {
                            if (page == 3) {
                                drawLabeledButton(387, screenHeight);
                                drawLabeledButton(386, screenHeight);
                                return;
                            }
                            drawLabeledButton(376, screenHeight);
                            return;
                        }
                        if (screenState == 12305) {
                            drawLabeledButton(378, screenHeight);
                            return;
                        }
                        if (screenState == 12293) {
                            // levelStarted 0 gives 376; any other value gives 381.
                            if (levelStarted == 0) {
                                drawLabeledButton(376, screenHeight);
                                return;
                            }
                            drawLabeledButton(381, screenHeight);
                            return;
                        }
                        if (screenState == 12306 && page == 100) {
                            drawLabeledButton(376, screenHeight);
                            return;
                        }
                        if (screenState == 12294) {
                            drawLabeledButton(381, screenHeight);
                            return;
                        }
                        if (screenState == 12295) {
                            // Once minigamePhase is non-zero, 12295 draws no label.
                            if (minigamePhase == 0) {
                                drawLabeledButton(376, screenHeight);
                                return;
                            }
                        } else {
                            if (screenState == 12304) {
                                drawLabeledButton(376, screenHeight);
                                return;
                            }
                            if (screenState == 12292) {
                                // Chapter and tutorialStep decide whether 378 is drawn, raised 37
                                // pixels: chapter 1 when tutorialStep is 0 to 5 or exactly 20,
                                // chapter 2 for 0 to 5 or 50 and up, chapter 3 for 0 to 7 or 32
                                // and up, chapter 4 always. A negative tutorialStep never qualifies
                                // in chapters 1 to 3.
                                switch (tutorialScene) {
                                    case 1:
                                        if (tutorialStep >= 0 && tutorialStep <= 5 || tutorialStep == 20) {
                                            drawLabeledButton(378, screenHeight - 35 - 2);
                                        }
                                        break;
                                    case 2:
                                        if (tutorialStep >= 0 && tutorialStep <= 5 || tutorialStep >= 50) {
                                            drawLabeledButton(378, screenHeight - 35 - 2);
                                        }
                                        break;
                                    case 3:
                                        if (tutorialStep >= 0 && tutorialStep <= 7 || tutorialStep >= 32) {
                                            drawLabeledButton(378, screenHeight - 35 - 2);
                                        }
                                        break;
                                    case 4:
                                        drawLabeledButton(378, screenHeight - 35 - 2);
                                        break;
                                    default:
                                        break;
                                }
                                // The raise test repeats the switch ranges for chapters 2 and 3
                                // but accepts chapters 1 and 4 whatever tutorialStep is. Example:
                                // chapter 1 with tutorialStep 10 draws no 378, yet its answer label
                                // still sits 37 pixels up; chapter 2 with tutorialStep 10 draws it
                                // at the bottom edge.
                                if (tutorialScene == 2 && tutorialStep >= 0 && tutorialStep <= 5 || tutorialScene == 2 && tutorialStep >= 50
                                        || tutorialScene == 1 || tutorialScene == 4
                                        || tutorialScene == 3 && tutorialStep >= 0 && tutorialStep <= 7
                                        || tutorialScene == 3 && tutorialStep >= 32) {
                                    // tutorialFromOptions 1 selects 377; any other value selects
                                    // 379.
                                    if (tutorialFromOptions == 1) {
                                        drawLabeledButton(377, screenHeight - 35 - 2);
                                        return;
                                    }
                                    drawLabeledButton(379, screenHeight - 35 - 2);
                                    return;
                                }
                                if (tutorialFromOptions == 1) {
                                    drawLabeledButton(377, screenHeight);
                                    return;
                                }
                                drawLabeledButton(379, screenHeight);
                                return;
                            }
                            if (screenState == 12296) {
                                // specialActive takes priority and draws 378 raised by 34 pixels;
                                // the confirmQuit case never gets here because the first test in
                                // this method catches it.
                                if (specialActive) {
                                    drawLabeledButton(378, screenHeight - 32 - 2);
                                    return;
                                }
                                // With confirmExit set and specialActive clear, 12296 draws
                                // nothing.
                                if (!confirmExit && !confirmQuit) {
                                    drawLabeledButton(376, screenHeight);
                                    return;
                                }
                            } else if (screenState == 12310) {
                                // bonusState 1 first fills a 14-pixel strip across the bottom in
                                // stripColor, and the label is then drawn over it.
                                if (bonusState == 1) {
                                    fillRect(0, screenHeight - 14, screenWidth, 14, stripColor);
                                }
                                drawLabeledButton(379, screenHeight);
                            }
                        }
                    } else if (screenState == 12297) {
                        drawLabeledButton(376, screenHeight);
                        return;
                    }
                    return;
                }
                drawLabeledButton(377, screenHeight);
                return;
            }
            drawLabeledButton(376, screenHeight);
            drawLabeledButton(377, screenHeight);
            return;
        }
        drawLabeledButton(386, screenHeight);
        drawLabeledButton(387, screenHeight);
    }

    /**
     * Draws one label inside a box whose lower part reaches labelY. Left-edge codes from
     * isButtonCode start at x = -7, so 7 pixels of the box fall off-screen; the others extend 7
     * pixels past the right edge. Width w is the text width plus 6, and the box is w + 10 wide:
     * 30-pixel text gives a 46-pixel box with 39 pixels showing.
     */
    public final void drawLabeledButton(int code, int labelY) {
        String text;
        if (code == -201) {
            text = "OK";
        } else {
            text = getButtonText(code);
        }
        // Font style 0 is set before measuring, so w matches the font the label is drawn in.
        TextPainter.setFontStyle(0);
        int w = TextPainter.textWidth(text) + 2 + 4;
        // A label raised above the bottom edge clips everything below labelY, cutting off the
        // box's lower part; at screenHeight the existing clip is kept.
        if (labelY < screenHeight) {
            screenGraphics.setClip(0, 0, screenWidth, labelY);
        }
        // finger is 0, or -1 when largeLayout is false. At -1 the box moves 2 pixels down and loses
        // 2 pixels of height, and the text moves down 1. With labelY 200 the box spans y 186 to
        // 213 normally and 188 to 213 otherwise.
        int finger = 0;
        if (!largeLayout) {
            finger--;
        }
        if (isButtonCode(code)) {
            // The highlight is drawn first and the frame over it, then the text 1 pixel from the
            // left edge.
            drawHighlight(screenGraphics, 0, -7, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
            drawFrame(screenGraphics, 0, -7, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
            drawStringAt(1, labelY - TextPainter.font.lineHeight + 5 - finger, text);
            return;
        }
        drawHighlight(screenGraphics, 0, screenWidth - w - 3, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
        drawFrame(screenGraphics, 0, screenWidth - w - 3, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
        // Right-side text is right-aligned to screenWidth - 1 using measureText.
        drawStringAt(screenWidth - 1 - TextPainter.measureText(text), labelY - TextPainter.font.lineHeight + 5 - finger, text);
    }

    // Codes whose label is drawn on the left side of the screen.
    public static final boolean isButtonCode(int i) {
        return i == 378 || i == 380 || i == 383 || i == 384 || i == 376 || i == 386 || i == -201;
    }

    /**
     * Draws the moving-arrow panel and grades the position where the arrow stopped against
     * meterTarget. The moving arrow advances 2 pixels left per frame step until step 23.
     * Grading starts as soon as timerPhase is non-zero, which happens at the latest when
     * frame passes 35.
     */
    public final void drawColourGame() {
        boolean hasPoints = false;
        // Screen 12292 lifts the panel 10 pixels more; the matching add at the end restores
        // originY.
        if (screenState == 12292) {
            originY -= 10;
        }
        originX -= -15;
        originY -= 44;
        drawFrame(0, originX, originY + 28, 90, 82, 0, originX + 15, originY + 56, 60, 10);
        int lineY = originY + 47;
        int lineRight = originX + 103 - 30;
        drawColoredLine(originX + 16, lineY, lineRight, lineY, 0, 0, 159);
        fillColorRect(originX + 15, lineY + 1, 60, 4, packRgb(0, 0, 159));
        drawColoredLine(originX + 16, lineY + 5, lineRight, lineY + 5, 0, 0, 159);
        drawColoredLine(originX + 16, lineY + 10, lineRight, lineY + 10, 0, 210, 255);
        // arrowY is originY + 79 after the offsets above; both arrows and the dark strip are laid
        // out from it.
        int arrowY = originY + 89 - 10;
        drawRegion(frameImage, 0, 0, 60, 20, originX + 15, originY + 57);
        fillColorRect(originX + 15, arrowY - 5, 60, 16, packRgb(0, 32, 80));
        fillColorRect(originX + 15, arrowY - 5, 60, 16, packRgb(0, 32, 80));
        drawColoredLine(originX + 16, arrowY - 5 + 16, lineRight, arrowY - 5 + 16, 0, 32, 80);
        // Target arrow x = originX + 62 - 2 * meterTarget; for example, meterTarget 10 puts it at
        // originX + 42.
        drawRegion(arrowImage, 0, 0, 17, 11, originX + 84 - 21 - meterTarget * 2 - 1, arrowY - 1);
        // Moving arrow x = originX + 63 - 2 * min(frame, 23), so from frame 23 on it stays
        // at originX + 17.
        drawRegion(arrowImage, 0, 22, 17, 11, originX + 84 - 21 - (frame < 23 ? frame : 23) * 2, arrowY);
        // If timerPhase is still 0 after frame passes 35 it becomes 24, and the frozen
        // arrow below is not drawn for that value.
        if (frame > 35 && timerPhase == 0) {
            timerPhase = 24;
        }
        if (timerPhase != 0) {
            minigamePhase++;
            // Repaints a 41 by 12 area at the bottom centre from backBuffer, using the same
            // source and destination position and covering whatever was drawn there.
            drawRegion(backBuffer, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
            if (timerPhase < 24) {
                drawRegion(arrowImage, 0, 11, 17, 11, originX + 83 - 21 - timerPhase * 2, arrowY - 1);
            }
            // An exact match scores 10; meterTarget from timerPhase - 3 to timerPhase + 2 scores
            // 3; anything else scores 0. Example: timerPhase 12 with meterTarget 10 lies in 9 to
            // 14 and scores 3.
            if (meterTarget == timerPhase) {
                resultPoints = 10;
                // panelPoints is added only when endlessLevel is not positive, and only after
                // drawStatus has been given the base grade with panelPoints beside it.
                if (panelPoints != 0 && endlessLevel <= 0) {
                    drawStatus(resultPoints, panelPoints);
                    resultPoints = 10 + panelPoints;
                } else {
                    drawStatus(resultPoints, panelPoints);
                }
                // resultSoundPlayed limits the sound to once per result, and hasPoints is true only
                // on that call, so the coin award below also happens only then.
                if (resultSoundPlayed == 0) {
                    playSound(25);
                    resultSoundPlayed = 1;
                    hasPoints = true;
                }
            } else if (meterTarget >= timerPhase - 3 && meterTarget <= timerPhase + 2) {
                resultPoints = 3;
                if (panelPoints != 0 && endlessLevel <= 0) {
                    drawStatus(resultPoints, panelPoints);
                    resultPoints = 3 + panelPoints;
                } else {
                    drawStatus(resultPoints, panelPoints);
                }
                if (resultSoundPlayed == 0) {
                    playSound(2);
                    resultSoundPlayed = 1;
                    hasPoints = true;
                }
            } else {
                resultPoints = 0;
                // A miss passes 0 in place of panelPoints too.
                drawStatus(resultPoints, 0);
                if (resultSoundPlayed == 0) {
                    playSound(17);
                    resultSoundPlayed = 1;
                }
            }
            // Coins need a scoring grade on the first-result call, bonusEnabled, and currentLevel
            // divisible by 3. Kind 2 adds to coinCounts[0]; kind 3 with sub 0, and kinds 4 and 5
            // with sub 1, add to coinCounts[1]. bonusFlash is set to 20 even when no kind matches.
            if (meterTarget >= timerPhase - 3 && meterTarget <= timerPhase + 2 && currentLevel % 3 == 0 && bonusEnabled && hasPoints) {
                if (bonusKind == 2) {
                    coinCounts[0]++;
                }
                if (bonusKind == 3 && bonusSubKind == 0) {
                    coinCounts[1]++;
                }
                if (bonusKind == 4 && bonusSubKind == 1) {
                    coinCounts[1]++;
                }
                if (bonusKind == 5 && bonusSubKind == 1) {
                    coinCounts[1]++;
                }
                bonusFlash = 20;
            }
        }
        originX -= 15;
        // These steps give back the 10 and 44 taken from originY at the start.
        if (screenState == 12292) {
            originY += 10;
        }
        originY -= -44;
    }

    /**
     * Draws the draining-bar panel with four icon slots, and grades meterPhase once it reaches 100
     * or more. For the first 40 frames the bar is full and the slots blink. After that the bar
     * shrinks over writingTime frames while the slots show writingInput.
     */
    public final void drawMeterPanel() {
        boolean hasPoints = false;
        originY -= 44;
        drawFrame(0, originX + 6, originY + 28, 108, 92, 0, originX + 15, originY + 56, 90, 47);
        // Below 100 the bar is drawn; from 100 on only the grading part runs.
        if (meterPhase < 100) {
            drawColoredLine(originX + 16, originY + 47, originX + 103, originY + 47, 0, 0, 159);
            fillColorRect(originX + 15, originY + 48, 90, 4, packRgb(0, 0, 159));
            drawColoredLine(originX + 16, originY + 52, originX + 103, originY + 52, 0, 0, 159);
            // The full bar is three bands of 29, 29 and 30 pixels in red, orange and yellow, each
            // with a lighter highlight line.
            if (frame < 40) {
                fillColorRect(originX + 16, originY + 48, 29, 4, packRgb(255, 0, 0));
                drawColoredLine(originX + 16, originY + 49, originX + 44, originY + 49, 255, 143, 0);
                fillColorRect(originX + 45, originY + 48, 29, 4, packRgb(255, 153, 0));
                drawColoredLine(originX + 45, originY + 49, originX + 73, originY + 49, 255, 183, 0);
                fillColorRect(originX + 74, originY + 48, 30, 4, packRgb(255, 224, 0));
                drawColoredLine(originX + 74, originY + 49, originX + 103, originY + 49, 255, 255, 80);
            } else {
                int remaining;
                int filled;
                // filled is how many of the 88 bar pixels remain: remaining * 1000 divided by
                // writingTime * 1000 / 88. With writingTime 100 at frame 90, remaining is 50, the
                // divisor 1136 and filled 44, so the last 44 pixels are covered in dark blue. The
                // && means the division runs only when remaining is positive; when remaining or
                // filled reaches 0, only the blue background shows.
                if ((remaining = writingTime - (frame - 40)) > 0
                        && (filled = remaining * 1000 / (writingTime * 1000 / 88)) > 0) {
                    fillColorRect(originX + 16, originY + 48, 88, 4, packRgb(255, 0, 0));
                    drawColoredLine(originX + 16, originY + 49, originX + 44 + 59, originY + 49, 255, 143, 0);
                    fillColorRect(originX + 45, originY + 48, 59, 4, packRgb(255, 153, 0));
                    drawColoredLine(originX + 45, originY + 49, originX + 73 + 30, originY + 49, 255, 183, 0);
                    fillColorRect(originX + 74, originY + 48, 30, 4, packRgb(255, 224, 0));
                    drawColoredLine(originX + 74, originY + 49, originX + 103, originY + 49, 255, 255, 80);
                    fillColorRect(originX + 15 + 89 - (88 - filled), originY + 48, 88 - filled, 4, packRgb(0, 0, 159));
                }
            }
            // 29 dark dots every 3 pixels along the lower line of the bar.
            for (int n = 0; n < 29; n++) {
                drawColoredLine(originX + 19 + n * 3, originY + 51, originX + 19 + n * 3, originY + 51, 0, 0, 159);
            }
        }
        // Once frame passes 40 + writingTime, every call sets meterPhase to 100, replacing
        // any other value.
        if (frame > 40 + writingTime) {
            meterPhase = 100;
        }
        // During the first 40 frames, each slot frame alternates between grey and yellow every
        // frame and shows its writingTarget icon.
        if (frame < 40 && meterPhase < 100) {
            for (int n = 0; n < 4; n++) {
                if (frame % 2 == 0) {
                    drawColoredRect(originX + 18 + n * 22, originY + 69, 18, 19, 64, 72, 80);
                } else {
                    drawColoredRect(originX + 18 + n * 22, originY + 69, 18, 19, 255, 255, 0);
                }
                drawRegion(iconImage, 0 + writingTarget[n] * 9, 0, 9, 9, originX + 21 + 2 + n * 22, originY + 72 + 2);
            }
        } else if (frame >= 40 || meterPhase >= 100) {
            // Grading runs once meterPhase is 100 or more and frame is above 3; otherwise
            // the slot-entry view below is drawn.
            if (frame > 3 && meterPhase >= 100) {
                minigamePhase++;
                drawRegion(backBuffer, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
                if (meterPhase == 104) {
                    // 104 scores 10 + writingBonus, and 103 scores 3 + writingBonus clamped at 0.
                    // panelPoints is added only to a positive result when endlessLevel is not
                    // positive. Example: writingBonus -2 makes 104 worth 8 and 103 worth 1;
                    // writingBonus -5 makes 103 worth 0, which takes the command 17 path.
                    resultPoints = 10 + writingBonus;
                    if (panelPoints != 0 && endlessLevel <= 0) {
                        drawStatus(resultPoints, panelPoints);
                        if (resultPoints > 0) {
                            resultPoints += panelPoints;
                        }
                    } else {
                        drawStatus(resultPoints, panelPoints);
                    }
                    // A positive result waits until frame is above 5 before its one-time
                    // request; a zero result requests 17 and sets the latch without checking it.
                    if (resultSoundPlayed == 0 && frame > 5 && resultPoints > 0) {
                        playSound(25);
                        resultSoundPlayed = 1;
                        hasPoints = true;
                    } else if (resultPoints == 0) {
                        playSound(17);
                        resultSoundPlayed = 1;
                    }
                } else if (meterPhase == 103) {
                    resultPoints = 3 + writingBonus;
                    if (resultPoints < 0) {
                        resultPoints = 0;
                    }
                    if (panelPoints != 0 && endlessLevel <= 0) {
                        drawStatus(resultPoints, panelPoints);
                        if (resultPoints > 0) {
                            resultPoints += panelPoints;
                        }
                    } else {
                        drawStatus(resultPoints, panelPoints);
                    }
                    if (resultSoundPlayed == 0 && frame > 5 && resultPoints > 0) {
                        playSound(2);
                        resultSoundPlayed = 1;
                        hasPoints = true;
                    } else if (resultPoints == 0) {
                        playSound(17);
                        resultSoundPlayed = 1;
                    }
                } else if (meterPhase >= 100) {
                    resultPoints = 0;
                    drawStatus(resultPoints, 0);
                    if (resultSoundPlayed == 0 && frame > 5) {
                        playSound(17);
                        resultSoundPlayed = 1;
                    }
                }
                // The coin mapping here differs from the timer panel: kind 2, kind 3 with sub 0,
                // and kind 4 with sub 1 add to coinCounts[1]; kind 5 with sub 1 adds to
                // coinCounts[0].
                if ((meterPhase == 103 || meterPhase == 104) && resultPoints > 0 && currentLevel % 3 == 0 && bonusEnabled && hasPoints) {
                    if (bonusKind == 2) {
                        coinCounts[1]++;
                    }
                    if (bonusKind == 3 && bonusSubKind == 0) {
                        coinCounts[1]++;
                    }
                    if (bonusKind == 4 && bonusSubKind == 1) {
                        coinCounts[1]++;
                    }
                    if (bonusKind == 5 && bonusSubKind == 1) {
                        coinCounts[0]++;
                    }
                    bonusFlash = 20;
                }
            } else {
                // Slot-entry view: filled slots show their writingInput icon, and -1 leaves the
                // slot empty.
                for (int n = 0; n < 4; n++) {
                    drawColoredRect(originX + 18 + n * 22, originY + 69, 18, 19, 64, 72, 80);
                    if (writingInput[n] != -1) {
                        drawRegion(iconImage, 0 + writingInput[n] * 9, 0, 9, 9, originX + 21 + 2 + n * 22, originY + 72 + 2);
                    }
                }
                // Only the first empty slot, scanning left to right, gets the yellow frame; when
                // all four are filled, none does.
                if (writingInput[0] == -1) {
                    drawColoredRect(originX + 18 + 0, originY + 69, 18, 19, 255, 255, 0);
                } else if (writingInput[1] == -1) {
                    drawColoredRect(originX + 18 + 22, originY + 69, 18, 19, 255, 255, 0);
                } else if (writingInput[2] == -1) {
                    drawColoredRect(originX + 18 + 44, originY + 69, 18, 19, 255, 255, 0);
                } else if (writingInput[3] == -1) {
                    drawColoredRect(originX + 18 + 66, originY + 69, 18, 19, 255, 255, 0);
                }
            }
        }
        originY -= -44;
    }

    /**
     * Draws a centred panel with six numbered cells and a draining bar, then grades how early the
     * cells were cleared. While any heliTargets entry is non-zero the bar drains over meterLimit
     * frames. When all are zero, the frame count at that moment is kept in meterStart and compared
     * with thirds of meterLimit.
     */
    public final void drawScorePanel() {
        boolean hasPoints = false;
        originY -= 44;
        // Centres the 110-pixel-wide panel; a 176-pixel screen gives panelX 33.
        int panelX = (screenWidth - 110) / 2;
        drawFrame(0, panelX, originY + 28, 110, 86, 0, panelX + 15 - 6, originY + 56, 92, 47);
        int baseX = panelX - 6;
        if (heliTargets[0] + heliTargets[1] + heliTargets[2] + heliTargets[3] + heliTargets[4] + heliTargets[5] != 0) {
            // baseX is nudged right by 1 for the bar and moved back before the cells are drawn.
            baseX++;
            drawColoredLine(baseX + 16, originY + 47, baseX + 103, originY + 47, 0, 0, 159);
            fillColorRect(baseX + 15, originY + 48, 90, 4, packRgb(0, 0, 159));
            drawColoredLine(baseX + 16, originY + 52, baseX + 103, originY + 52, 0, 0, 159);
            int remaining;
            int filled;
            // Uses the same 88-pixel scaling as the meter panel, but counts from frame 0 against
            // meterLimit: meterLimit 88 at frame 44 leaves filled at 44.
            if ((remaining = meterLimit - frame) > 0 && (filled = remaining * 1000 / (meterLimit * 1000 / 88)) > 0) {
                fillColorRect(baseX + 16, originY + 48, 88, 4, packRgb(255, 0, 0));
                drawColoredLine(baseX + 16, originY + 49, baseX + 44 + 59, originY + 49, 255, 143, 0);
                fillColorRect(baseX + 45, originY + 48, 59, 4, packRgb(255, 153, 0));
                drawColoredLine(baseX + 45, originY + 49, baseX + 73 + 30, originY + 49, 255, 183, 0);
                fillColorRect(baseX + 74, originY + 48, 30, 4, packRgb(255, 224, 0));
                drawColoredLine(baseX + 74, originY + 49, baseX + 103, originY + 49, 255, 255, 80);
                fillColorRect(baseX + 15 + 89 - (88 - filled), originY + 48, 88 - filled, 4, packRgb(0, 0, 159));
            }
            for (int n = 0; n < 29; n++) {
                drawColoredLine(baseX + 19 + n * 3, originY + 51, baseX + 19 + n * 3, originY + 51, 0, 0, 159);
            }
            baseX--;
            // Cells sit in a 3 by 2 grid, 28 pixels apart across and 20 down; cell n = 4 is column
            // 1, row 1, labelled 5.
            for (int n = 0; n < 6; n++) {
                fillColorRect(baseX + 18 + n % 3 * 28, originY + 60 + n / 3 * 20, 6, 7, packRgb(0, 216, 255));
                drawColoredLine(baseX + 19 + n % 3 * 28, originY + 59 + n / 3 * 20, baseX + 23 + n % 3 * 28 - 1,
                        originY + 59 + n / 3 * 20, 0, 216, 255);
                drawColoredLine(baseX + 19 + n % 3 * 28, originY + 67 + n / 3 * 20 + 0, baseX + 23 + n % 3 * 28 - 1,
                        originY + 67 + n / 3 * 20 + 0, 0, 216, 255);
                TextPainter.setFontStyle(3);
                drawStringAt(baseX + 19 + n % 3 * 28 + 0, originY + 60 + n / 3 * 20 + 1,
                        new StringBuffer().append("").append(n + 1).toString());
                // A non-zero count selects an 11-pixel digit cell at source x 33 - 11 * count, so
                // counts 1, 2 and 3 read from x 22, 11 and 0.
                if (heliTargets[n] != 0) {
                    drawRegion(digitImage, 33 - heliTargets[n] * 11, 0, 11, 11, baseX + 25 - 2 + n % 3 * 28 + 3,
                            originY + 61 + n / 3 * 20 + 1);
                }
            }
            // heliKey is 1-based. The overlay picks one of two 17-pixel cells by the parity of
            // heliPresses and lasts as many calls as heliFlash started with.
            if (heliFlash > 0) {
                drawRegion(digitImage, 0 + heliPresses % 2 * 17, 11, 17, 14, baseX + 21 - 2 + (heliKey - 1) % 3 * 28 + 3,
                        originY + 57 + (heliKey - 1) / 3 * 20 + 1);
                heliFlash--;
            }
        } else {
            minigamePhase++;
            drawRegion(backBuffer, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
            baseX++;
            drawColoredLine(baseX + 16, originY + 47, baseX + 103, originY + 47, 0, 0, 159);
            fillColorRect(baseX + 15, originY + 48, 90, 4, packRgb(0, 0, 159));
            drawColoredLine(baseX + 16, originY + 52, baseX + 103, originY + 52, 0, 0, 159);
            // meterStart follows frame only while resultPoints is 0, so the first scoring
            // grade freezes it, while a miss keeps it following.
            if (resultPoints == 0) {
                meterStart = frame;
            }
            int remaining;
            int filled;
            if ((remaining = meterLimit - meterStart) > 0 && (filled = remaining * 1000 / (meterLimit * 1000 / 88)) > 0) {
                fillColorRect(baseX + 16, originY + 48, 88, 4, packRgb(255, 0, 0));
                drawColoredLine(baseX + 16, originY + 49, baseX + 44 + 59, originY + 49, 255, 143, 0);
                fillColorRect(baseX + 45, originY + 48, 59, 4, packRgb(255, 153, 0));
                drawColoredLine(baseX + 45, originY + 49, baseX + 73 + 30, originY + 49, 255, 183, 0);
                fillColorRect(baseX + 74, originY + 48, 30, 4, packRgb(255, 224, 0));
                drawColoredLine(baseX + 74, originY + 49, baseX + 103, originY + 49, 255, 255, 80);
                fillColorRect(baseX + 15 + 89 - (88 - filled), originY + 48, 88 - filled, 4, packRgb(0, 0, 159));
            }
            for (int n = 0; n < 29; n++) {
                drawColoredLine(baseX + 19 + n * 3, originY + 51, baseX + 19 + n * 3, originY + 51, 0, 0, 159);
            }
            // Thirds of meterLimit set the grade: with meterLimit 90, meterStart under 30 scores
            // 10, under 60 scores 3, and otherwise 0. Here panelPoints is only passed to
            // drawStatus, never added.
            if (meterStart < meterLimit / 3) {
                resultPoints = 10;
                drawStatus(resultPoints, panelPoints);
                if (resultSoundPlayed == 0) {
                    playSound(25);
                    resultSoundPlayed = 1;
                    hasPoints = true;
                }
            } else if (meterStart < meterLimit / 3 * 2) {
                resultPoints = 3;
                drawStatus(resultPoints, panelPoints);
                if (resultSoundPlayed == 0) {
                    playSound(2);
                    resultSoundPlayed = 1;
                    hasPoints = true;
                }
            } else {
                resultPoints = 0;
                drawStatus(resultPoints, panelPoints);
                if (resultSoundPlayed == 0) {
                    playSound(17);
                    resultSoundPlayed = 1;
                }
            }
            // Here kind 1, kind 3 with sub 0, and kind 4 with sub 1 all add to coinCounts[1].
            if (meterStart < meterLimit / 3 * 2 && currentLevel % 3 == 0 && bonusEnabled && hasPoints) {
                if (bonusKind == 1) {
                    coinCounts[1]++;
                }
                if (bonusKind == 3 && bonusSubKind == 0) {
                    coinCounts[1]++;
                }
                if (bonusKind == 4 && bonusSubKind == 1) {
                    coinCounts[1]++;
                }
                bonusFlash = 20;
            }
        }
        // Clearing the counts once the bar has run out sends the next call into the grading
        // branch.
        if (frame > meterLimit) {
            for (int n = 0; n < 6; n++) {
                heliTargets[n] = 0;
            }
        }
        originX -= -6;
        originY -= -44;
    }

    /**
     * Places a value at one of four spots chosen by the hundreds of bonusTimer, and grades
     * hitCount into resultPoints and awardPoints. When bonusTimer % 100 is exactly 10, awardPoints
     * moves into hintTimer and is reset. Example: bonusTimer 210 with hitCount 3 takes y from
     * spriteRectsB row layoutIndex, column 13, and adds 3 to hintTimer.
     */
    public final void drawStatusIcon() {
        int statusX = 0;
        int statusY = 0;
        // Hundreds 1 and 3 share an x 17 pixels left of centre, at the bottom and top. Hundreds 2
        // sits at x 10 and hundreds 4 at 42 from the right, both taking y from
        // MapData.spriteRectsB. Any other value leaves the position at 0, 0.
        if (bonusTimer / 100 == 1) {
            statusX = (screenWidth / 2) - 25;
            statusX += 8;
            statusY = screenHeight - 11;
        } else if (bonusTimer / 100 == 2) {
            statusX = 10;
            statusY = MapData.spriteRectsB[layoutIndex][13] - 11;
        } else if (bonusTimer / 100 == 3) {
            statusX = (screenWidth / 2) - 25;
            statusX += 8;
            statusY = 7;
        } else if (bonusTimer / 100 == 4) {
            statusX = screenWidth - 42;
            statusY = MapData.spriteRectsB[layoutIndex][5] + 4;
        }
        // All three grades draw at statusX + 13 with the same arguments; only the stored points
        // differ.
        if (hitCount == 0) {
            resultPoints = 10;
            awardPoints = 10;
            drawValue(statusX + 13, statusY, 0);
            if (bonusTimer % 100 == 10) {
                hintTimer += awardPoints;
                awardPoints = 0;
                return;
            }
        } else if (hitCount <= 5) {
            resultPoints = 3;
            awardPoints = 3;
            drawValue(statusX + 13, statusY, 0);
            if (bonusTimer % 100 == 10) {
                hintTimer += awardPoints;
                awardPoints = 0;
                return;
            }
        } else {
            resultPoints = 0;
            awardPoints = 0;
            drawValue(statusX + 13, statusY, 0);
            // A miss still runs the transfer, adding 0.
            if (bonusTimer % 100 == 10) {
                hintTimer += awardPoints;
                awardPoints = 0;
            }
        }
    }

    /*
     * Draws one frame of a play screen on a MIDP canvas, and keeps the game's shared state in
     * static fields that every draw step reads. renderFrame is the entry point. It first derives
     * layoutIndex and choice from currentLevel, screenState, tutorialScene and endlessLevel, then
     * paints background rectangles, the sprite layout read by loadFrames and loadImages, and an
     * overlay piece. Side indicators, gauges, score meters and a modal dialog are separate draw
     * methods. They place themselves from MapData rectangle tables indexed by layoutIndex and
     * nudge sprites by screen quadrant through regionOf. loadFrames and loadImages must have
     * succeeded before anything from the layout is drawn, and updateScore advances the two scores
     * with random draws.
     */
    public static int rareHitCount;
    public static int extraState;
    public static int selectedOption;
    public static int savedLevel;
    public static int drainTimer;
    public static int drawPending;
    public static Image overlayImage;

    public final void initMinigame() {
        // frame equal to 0 marks the dialog's first frame, so the lamp reset, the random
        // pick and the text wrap run once, and later frames reuse rangeEnd.
        if (frame == 0) {
            for (int i = 0; i < 4; i++) {
                signalStates[i] = 2;
            }
        }
        if (focusState == 3) {
            if (frame == 0) {
                // The random option selects which of the texts from 52 onward goes into the
                // message; currentLevel 5 always overrides it with option 0.
                selectedOption = randomRange(0, 7);
            }
            if (currentLevel == 5) {
                selectedOption = 0;
            }
        }
        if (frame == 0) {
            String dialogMessage = "";
            if (focusState == 2) {
                dialogMessage = new StringBuffer().append(getButtonText(47)).append(" ").append(getButtonText(48)).toString();
            } else if (focusState == 3) {
                dialogMessage = new StringBuffer().append(getButtonText(50)).append(" ").append(getButtonText(52 + selectedOption)).append(". |").append(getButtonText(51)).toString();
            } else if (focusState == 4) {
                dialogMessage = getButtonText(49);
            }
            rangeStart = 0;
            // rangeEnd is the number of wrapped lines at a width of 103 pixels, and it alone sets
            // the box height below.
            rangeEnd = TextTable.wrapText(TextTable.entries, dialogMessage, 103);
        }
        // Worked example: with 3 wrapped lines the height is 20 + 30 - 7 = 43, and the box is
        // centred vertically using 43 + 6, then drawn 40 high. Horizontally a 111-wide box is
        // centred and then shifted 3 pixels right.
        int dialogHeight = 20 + rangeEnd * 10 - 7;
        int dialogY = (screenHeight - dialogHeight - 6) / 2;
        int dialogX = (screenWidth - 111) / 2;
        dialogX += 3;
        dialogHeight -= 3;
        drawFrame(0, dialogX, dialogY, 111, dialogHeight, 0, 0, 0, 0, 0);
        String titleText;
        if (focusState == 2) {
            titleText = getButtonText(21);
        } else if (focusState == 3) {
            titleText = getButtonText(20);
        } else {
            titleText = getButtonText(22);
        }
        // The title sits 38 pixels above the box top, beside the bubble sprite drawn at the box's
        // upper left corner.
        drawSplitText(titleText.toUpperCase(), dialogX + 10, dialogY - 38);
        drawImage(bubbleImage, dialogX - 7, dialogY - 9);
        TextPainter.setFontStyle(0);
        // This x equals dialogX + 3, so the list is inset 3 pixels inside the frame.
        drawList((screenWidth - 111) / 2 + 6 + 0, dialogY + 12 - 5);
        drawButtons();
    }

    public final void drawMarker(int entityIndex, int progress, int edgeIndex) {
        int entityX = 0;
        int entityY = 0;
        // && binds tighter than ||, so edgeIndex 1 to 4 picks that side directly, while edgeIndex
        // 0 falls back to the side in objectTable column 0. If nothing matches, the marker is
        // placed from (0, 0).
        if (objectTable[entityIndex][0] == 1 && edgeIndex == 0 || edgeIndex == 1) {
            if (layoutIndex == 3) {
                entityX = MapData.spriteRects[layoutIndex][20] - 2 - 18 - 1 - 2;
                entityY = MapData.spriteRects[layoutIndex][7] - 8 + 9 + 1;
            } else {
                entityX = MapData.spriteRects[layoutIndex][0] - 2 - 18 - 1 - 2;
                entityY = MapData.spriteRects[layoutIndex][3] - 8 + 9 + 1;
            }
        } else if (objectTable[entityIndex][0] == 2 && edgeIndex == 0 || edgeIndex == 2) {
            entityX = MapData.spriteRects[layoutIndex][4] + 3 + 1 - 2;
            entityY = MapData.spriteRects[layoutIndex][9] - 2 - 8 + 9 + 1;
        } else if (objectTable[entityIndex][0] == 3 && edgeIndex == 0 || edgeIndex == 3) {
            if (layoutIndex == 0 || layoutIndex == 2) {
                entityX = MapData.spriteRects[layoutIndex][4] + 3 + 1 - 2;
                entityY = MapData.spriteRects[layoutIndex][25] + 6;
            } else {
                entityX = MapData.spriteRects[layoutIndex][16] + 3 + 1 - 2;
                entityY = MapData.spriteRects[layoutIndex][13] + 6;
            }
        } else if (objectTable[entityIndex][0] == 4 && edgeIndex == 0 || edgeIndex == 4) {
            if (layoutIndex == 1) {
                entityX = MapData.spriteRects[layoutIndex][0] - 2 - 18 - 1 - 2;
                entityY = MapData.spriteRects[layoutIndex][13] + 6;
            } else {
                entityX = MapData.spriteRects[layoutIndex][20] - 2 - 18 - 1 - 2;
                entityY = MapData.spriteRects[layoutIndex][25] + 6;
            }
        }
        // Offsets come from regionOf, and drawY looks up its quadrant with the already shifted
        // drawX. Points left of centre then move 18 more pixels left, and points above centre move
        // 17 more pixels up.
        int drawX = entityX + (quadrantOffsetX[regionOf(entityX, entityY)] + 18 - 3);
        int drawY = entityY + (quadrantOffsetY[regionOf(drawX, entityY)] - 7 - 1);
        if (drawX < screenWidth / 2) {
            drawX -= 18;
        }
        if (drawY < screenHeight / 2) {
            drawY -= 17;
        }
        if (progress == 100) {
            // Full bar blinks between red and yellow
            if (frame % 2 == 0) {
                fillColorRect(drawX + 2, drawY - 3, 3, 21, this.packRgb(255, 0, 0));
            } else {
                fillColorRect(drawX + 2, drawY - 3, 3, 21, this.packRgb(255, 255, 0));
            }
        } else if (progress * 20 / 100 > 0) {
            int emptyHeight = 21 - progress * 21 / 100;
            drawRegion(effectSheet, 5, 26 + emptyHeight, 3, 21 - emptyHeight, drawX + 2, drawY - 3 + emptyHeight);
        }
        // The outline is drawn last in every case, over the fill, so progress 0 shows an empty
        // gauge.
        drawRegion(effectSheet, 0, 25, 5, 23, drawX + 1, drawY - 4);
    }

    /**
     * Draws vertical 16-pixel meters whose filled height is value * 16 / boardWidth, so boardWidth
     * must be nonzero. For baseScore 60 of 120, fillHeight is 8 and the lower 8 rows are drawn,
     * with a 2-pixel black line marking the top of the fill.
     */
    public final void drawScoreMeters() {
        int fillHeight;
        // In state 12294 only the left meter is shown, together with a text label holding
        // endlessLevel in a frame at the top right.
        if (screenState == 12294) {
            fillHeight = 16 - baseScore * 16 / boardWidth;
            drawRegion(effectSheet, 41, 16, 4, 16, 2, 1);
            drawRegion(effectSheet, 41, 0 + fillHeight, 4, 16 - fillHeight, 2, 1 + fillHeight);
            fillColorRect(1, 1 + fillHeight - 1, 6, 2, this.packRgb(0, 0, 0));
            // baseScore * 40 / boardWidth >= 40 holds exactly once baseScore reaches boardWidth;
            // it then sets levelUp and restarts frame.
            if (baseScore * 40 / boardWidth >= 40) {
                levelUp = true;
                frame = 0;
            }
            String distanceLabel = new StringBuffer().append(getButtonText(15)).append(" ").append(endlessLevel).toString();
            int distanceWidth = TextPainter.textWidth(distanceLabel) + 0;
            drawFrame(0, screenWidth - 10 - distanceWidth, -12, distanceWidth + 10 + 12, 26, 0, 0, 0, 0, 0);
            int labelX = screenWidth - (TextPainter.textWidth(distanceLabel) + 1 + 0);
            TextPainter.drawOutlinedText(screenGraphics, labelX, 4, distanceLabel, 2, 3);
        } else {
            fillHeight = 16 - baseScore * 16 / boardWidth;
            drawRegion(effectSheet, 41, 16, 4, 16, 2, 1);
            drawRegion(effectSheet, 41, 0 + fillHeight, 4, 16 - fillHeight, 2, 1 + fillHeight);
            fillColorRect(1, 1 + fillHeight - 1, 6, 2, this.packRgb(0, 0, 0));
            // The right-hand congestion meter is hidden when currentLevel is 1, when bonusEnabled is
            // set, or in state 12292.
            if (currentLevel != 1 && (!bonusEnabled) && screenState != 12292) {
                // A drain started by updateScore (drainTimer = 1) steps through 4, 7 and so on up
                // to 31, then resets to 0. It therefore lasts 10 frames and takes up to 30 from
                // congestion, never below 0.
                if (drainTimer > 0) {
                    congestion -= 3;
                    if (congestion < 0) {
                        congestion = 0;
                    }
                    drainTimer += 3;
                    if (drainTimer > 30) {
                        drainTimer = 0;
                    }
                }
                fillHeight = 16 - congestion * 16 / boardWidth;
                drawRegion(effectSheet, 41, 16, 4, 16, screenWidth - 2 - 4, 1);
                drawRegion(effectSheet, 41, 0 + fillHeight, 4, 16 - fillHeight, screenWidth - 2 - 4, 1 + fillHeight);
                // This x is screenWidth - 7, so the 6-wide marker reaches one pixel past each side
                // of the 4-wide bar at screenWidth - 6. This matches the left meter, whose marker
                // at x 1 frames the bar at x 2.
                fillColorRect(screenWidth - 8 - 1 - -2, 1 + fillHeight - 1, 6, 2, this.packRgb(0, 0, 0));
            }
        }
    }

    public final void updateScore() {
        // Both draws use randomRange(1, riseTwoWeight + riseOneWeight + noRiseWeight), so the three
        // counts act as the weights of three bands.
        scoreRoll = randomRange(1, riseTwoWeight + riseOneWeight + noRiseWeight);
        // First draw: a 1 starts a drain when none is running and congestion leads baseScore by
        // more than a third of boardWidth. A value strictly between 1 and riseTwoWeight removes one
        // from congestion. Once congestion exceeds 90 and leads baseScore, any value from 2 up to
        // below riseTwoWeight * 3 does the same.
        if (scoreRoll == 1 && drainTimer == 0 && congestion > baseScore + boardWidth / 3) {
            drainTimer = 1;
        } else if (scoreRoll > 1 && scoreRoll < riseTwoWeight || congestion > 90 && congestion > baseScore && scoreRoll > 1 && scoreRoll < riseTwoWeight * 3) {
            congestion--;
            if (congestion < 0) {
                congestion = 0;
            }
        }
        // Second draw, with riseTwoWeight 5, riseOneWeight 3 and noRiseWeight 2: a draw of 1 to 5 adds 2
        // and counts a bonus, 6 to 8 adds 1 and counts riseOneCount, and anything above 8 only counts
        // noRiseCount. A draw of 1 is also tallied in rareHitCount.
        scoreRoll = randomRange(1, riseTwoWeight + riseOneWeight + noRiseWeight);
        if (scoreRoll == 1) {
            rareHitCount++;
        }
        if (scoreRoll <= riseTwoWeight) {
            congestion += 2;
            bonusCount++;
        } else if (scoreRoll > riseTwoWeight && scoreRoll <= riseTwoWeight + riseOneWeight) {
            congestion++;
            riseOneCount++;
        } else {
            noRiseCount++;
        }
    }

    /**
     * In state 12306 the cursor moves right by half the space left beside menuWidth, while
     * drawArrowAt and drawSignAt move left by the same amount. In other states all three are drawn
     * 5 pixels higher with no horizontal shift.
     */
    public final void drawPointerAt(int anchorX, int anchorY) {
        if (screenState == 12306) {
            anchorX += (screenWidth - menuWidth) / 2;
            drawImage(cursorImage, anchorX, anchorY);
        } else {
            drawImage(cursorImage, anchorX, anchorY - 5);
        }
    }

    public final void drawArrowAt(int anchorX, int anchorY) {
        if (screenState == 12306) {
            anchorX -= (screenWidth - menuWidth) / 2;
            drawImage(arrowImage3, anchorX, anchorY);
        } else {
            drawImage(arrowImage3, anchorX, anchorY - 5);
        }
    }

    public final void drawSignAt(int anchorX, int anchorY) {
        if (screenState == 12306) {
            anchorX -= (screenWidth - menuWidth) / 2;
            drawImage(roadImage, anchorX, anchorY);
        } else {
            drawImage(roadImage, anchorX, anchorY - 5);
        }
    }

    /**
     * Draws one label frame per side present in the layout: side 1 always, side 2 except in
     * layouts 0 and 2, side 3 except in layout 1, and side 4 except in layout 3. The side whose
     * number equals signalIndex gets the large frame plus a 5 by 7 indicator near its spriteRectsC
     * rectangle; the others get the small frame.
     */
    public final void drawSignals() {
        int sx;
        int sy;

        if (layoutIndex == 3) {
            sx = MapData.spriteRects[layoutIndex][20] - 2 - 15 - 3;
            sy = MapData.spriteRects[layoutIndex][7] - 8 - 4;
        } else {
            sx = MapData.spriteRects[layoutIndex][0] - 2 - 15 - 3;
            sy = MapData.spriteRects[layoutIndex][3] - 8 - 4;
        }
        if (signalIndex == 1) {
            drawRegion(effectSheet, 8, 43, 5, 7, (MapData.spriteRectsC[layoutIndex][0] + MapData.spriteRectsC[layoutIndex][2]) / 2 - 3, MapData.spriteRectsC[layoutIndex][1] + 4);
            drawLabelFrame(0, sx, sy);
        } else {
            drawLabelFrameSmall(0, sx, sy);
        }

        if (layoutIndex != 0 && layoutIndex != 2) {
            sx = MapData.spriteRects[layoutIndex][4] + 3;
            sy = MapData.spriteRects[layoutIndex][9] - 2 - 8 - 4;
            if (signalIndex == 2) {
                drawRegion(effectSheet, 18, 43, 5, 7, MapData.spriteRectsC[layoutIndex][4] - 5 - 3, (MapData.spriteRectsC[layoutIndex][5] + MapData.spriteRectsC[layoutIndex][7]) / 2 - 4);
                drawLabelFrame(1, sx, sy);
            } else {
                drawLabelFrameSmall(1, sx, sy);
            }
        }

        if (layoutIndex != 1) {
            if (layoutIndex == 0 || layoutIndex == 2) {
                sx = MapData.spriteRects[layoutIndex][4] + 3;
                sy = MapData.spriteRects[layoutIndex][25] + 6 + 4;
            } else {
                sx = MapData.spriteRects[layoutIndex][16] + 3;
                sy = MapData.spriteRects[layoutIndex][13] + 6 + 4;
            }
            if (signalIndex == 3) {
                drawRegion(effectSheet, 23, 43, 5, 7, (MapData.spriteRectsC[layoutIndex][8] + MapData.spriteRectsC[layoutIndex][10]) / 2 - 1, MapData.spriteRectsC[layoutIndex][9] - 7 - 3);
                drawLabelFrame(2, sx, sy);
            } else {
                drawLabelFrameSmall(2, sx, sy);
            }
        }

        if (layoutIndex != 3) {
            if (layoutIndex == 1) {
                sx = MapData.spriteRects[layoutIndex][0] - 2 - 15 - 3;
                sy = MapData.spriteRects[layoutIndex][13] + 6 + 4;
            } else {
                sx = MapData.spriteRects[layoutIndex][20] - 2 - 15 - 3;
                sy = MapData.spriteRects[layoutIndex][25] + 6 + 4;
            }
            if (signalIndex == 4) {
                drawRegion(effectSheet, 13, 43, 5, 7, MapData.spriteRectsC[layoutIndex][12] + 4, (MapData.spriteRectsC[layoutIndex][13] + MapData.spriteRectsC[layoutIndex][15]) / 2 - 1);
                drawLabelFrame(3, sx, sy);
            } else {
                drawLabelFrameSmall(3, sx, sy);
            }
        }

        // In state 12293 every present side also gets an empty gauge, since progress 0 draws only
        // the outline; the side conditions repeat those above.
        if (screenState == 12293) {
            drawMarker(0, 0, 1);
            if (layoutIndex != 0 && layoutIndex != 2) {
                drawMarker(0, 0, 2);
            }
            if (layoutIndex != 1) {
                drawMarker(0, 0, 3);
            }
            if (layoutIndex != 3) {
                drawMarker(0, 0, 4);
            }
        }
    }

    /** Returns the screen quadrant of a point: 0 top-left, 1 bottom-left, 2 top-right, 3 otherwise. */
    public static final int regionOf(int screenX, int screenY) {
        if (screenX < screenWidth / 2 && screenY < screenHeight / 2) {
            return 0;
        }
        if (screenX < screenWidth / 2 && screenY > screenHeight / 2) {
            return 1;
        }
        if (screenX > screenWidth / 2 && screenY < screenHeight / 2) {
            return 2;
        }
        return 3;
    }

    /** Draws the large label frame for the given slot (0-3). */
    public static final void drawLabelFrame(int slot, int anchorX, int anchorY) {
        // The second lookup uses the already shifted sx, so a frame near the centre can take its
        // vertical offset from a different quadrant than its horizontal one.
        int sx = anchorX + 10 + quadrantOffsetX[regionOf(anchorX, anchorY)];
        int sy = anchorY + -14 + quadrantOffsetY[regionOf(sx, anchorY)];
        drawRegion(effectSheet, 0, 0, 15, 25, sx - 10, sy - 3);
        if (signalStates[slot] == 2) {
            drawRegion(effectSheet, 29, 3, 9, 9, sx - 7, sy + 0);
        } else {
            drawRegion(effectSheet, 29, 13, 9, 9, sx - 7, sy + 10);
        }
    }

    /** Draws the small label frame for the given slot (0-3). */
    public static final void drawLabelFrameSmall(int slot, int anchorX, int anchorY) {
        int sx = anchorX + 9 + quadrantOffsetX[regionOf(anchorX, anchorY)];
        int sy = anchorY + -15 + quadrantOffsetY[regionOf(sx, anchorY)];
        drawRegion(effectSheet, 15, 1, 13, 23, sx - 8, sy - 1);
        if (signalStates[slot] == 2) {
            drawRegion(effectSheet, 29, 3, 9, 9, sx - 6, sy + 1);
        } else {
            drawRegion(effectSheet, 29, 13, 9, 9, sx - 6, sy + 11);
        }
    }

    public final void drawObjectFrame(int spriteDefIndex) {
        // Returns without drawing until loadFrames and loadImages have both run. spriteDefIndex
        // must be below the frame count read from the resource.
        if (mapData == null || spriteImages == null) {
            return;
        }
        highlightX = -1;
        // Entries are drawn in stored order, so later entries paint over earlier ones.
        for (int i = 0; i < frameCounts[spriteDefIndex]; i++) {
            Image img = spriteImages[mapData[spriteDefIndex][i][0]];
            short tx = mapData[spriteDefIndex][i][1];
            short ty = mapData[spriteDefIndex][i][2];
            // Sprite 70 marks the highlight position
            if (mapData[spriteDefIndex][i][0] == 70) {
                highlightX = tx;
                highlightY = ty;
            }
            drawImageBuffered(img, tx, ty);
        }
    }

    public final void drawObjectsForLevel() {
        // mapId is one-based and reduced by 1 when drawing. For example, state 12294 with
        // endlessLevel 6 gives 15 + 2 = 17 and frame 16, and state 12292 in chapter 3 gives 20 and
        // frame 19.
        int mapId = currentLevel;
        if (screenState == 12292) {
            if (tutorialScene == 1 || tutorialScene == 2) {
                mapId = 6;
            } else if (tutorialScene == 3 || tutorialScene == 4) {
                mapId = 20;
            } else {
                mapId = 4;
            }
        } else if (screenState == 12294) {
            mapId = 15 + (endlessLevel % 4);
        }
        drawObjectFrame(mapId - 1);
    }

    public final void drawLevelLayout() {
        // Each branch issues a fixed set of drawUnitAt calls, and state 12292 in chapters 1 and 2
        // takes precedence over currentLevel. For chapter 3 or later, updateLevelState has already
        // set currentLevel to 4, so that set is drawn. A currentLevel outside 1 to 15 draws nothing.
        if (screenState == 12292 && tutorialScene == 1) {
            drawUnitAt(1, 3, 0);
        } else if (screenState == 12292 && tutorialScene == 2) {
            drawUnitAt(1, 3, 0);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 3, 0);
            drawUnitAt(4, 3, 0);
        } else if (currentLevel == 1) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(4, 2, 0);
        } else if (currentLevel == 2) {
            drawUnitAt(1, 2, 0);
            drawUnitAt(2, 1, 0);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 1, 1);
        } else if (currentLevel == 3) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 2, 1);
            drawUnitAt(4, 2, 0);
        } else if (currentLevel == 4) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 2, 0);
            drawUnitAt(3, 1, 0);
        } else if (currentLevel == 5) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(2, 1, 0);
            drawUnitAt(3, 3, 0);
            drawUnitAt(4, 1, 0);
        } else if (currentLevel == 6) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(4, 3, 0);
        } else if (currentLevel == 7 || currentLevel == 8) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        } else if (currentLevel == 9) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 2, 1);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 2, 1);
            drawUnitAt(4, 1, 0);
        } else if (currentLevel == 10) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 2, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 2, 1);
            drawUnitAt(4, 3, 0);
        } else if (currentLevel == 11) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
        } else if (currentLevel == 12) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 1, 1);
            drawUnitAt(4, 2, 0);
        } else if (currentLevel == 13) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 1, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        } else if (currentLevel == 14) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 2, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        } else if (currentLevel == 15) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        }
    }

    /**
     * Load sprite shape definitions from resource file.
     */
    public static final void loadFrames(String resourceStr) {
        // Loads once: a non-null mapData makes later calls return at once. This includes a read
        // that stopped part way, where the unread entries stay zero.
        if (mapData != null) {
            return;
        }
        DataInputStream din = null;
        try {
            Class ownerClass = TrafficMayhem.getInstance().getClass();
            // Both branches give the same path; for example, "/x" and "x" both become "/b/x".
            String resPath = resourceStr.startsWith("/") ? "/b" : "/b/";
            resPath = new StringBuffer().append(resPath).append(resourceStr).toString();
            din = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(ownerClass, resPath));
            // Resource layout: a byte frame count, then one short entry count per frame, then
            // three shorts per entry (image index, x, y).
            int frameCount = din.readByte();
            mapData = new short[frameCount][][];
            frameCounts = new short[frameCount];
            for (int f = 0; f < frameCount; f++) {
                frameCounts[f] = din.readShort();
                mapData[f] = new short[frameCounts[f]][3];
            }
            for (int f = 0; f < frameCount; f++) {
                for (int t = 0; t < frameCounts[f]; t++) {
                    mapData[f][t][0] = din.readShort();
                    mapData[f][t][1] = din.readShort();
                    mapData[f][t][2] = din.readShort();
                    // Every y is moved down 2 pixels at load time, so drawObjectFrame uses the
                    // stored values directly.
                    mapData[f][t][2] = (short) (2 + mapData[f][t][2]);
                }
            }
        } catch (Exception e) {
        }
        try {
            din.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load the sprite images from the given resource file.
     */
    public static final void loadImages(String resourceStr) {
        if (spriteImages != null) {
            return;
        }
        DataInputStream din = null;

        try {
            Class ownerClass = TrafficMayhem.getInstance().getClass();
            String resPath = resourceStr.startsWith("/") ? "/b" : "/b/";
            resPath = new StringBuffer().append(resPath).append(resourceStr).toString();
            din = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(ownerClass, resPath));
            // Resource layout: an int image count, then for each image an int byte length followed
            // by that many bytes of encoded image data.
            int count = din.readInt();
            spriteImages = new Image[count];
            for (int f = 0; f < count; f++) {
                // A failing image leaves its slot null, and the loop goes on to the next one.
                try {
                    int size = din.readInt();
                    byte[] imageData = new byte[size];
                    din.readFully(imageData);
                    spriteImages[f] = Image.createImage(imageData, 0, imageData.length);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        try {
            din.close();
        } catch (Exception e) {
        }
    }

    /**
     * Main rendering method.
     */
    public final void renderFrame() {
        // updateLevelState must run first, because the background, layout and piece steps read the
        // layoutIndex and choice it sets. Each stage has its own try, so a failure in the scene
        // still lets the background image and the piece be drawn.
        try {
            if (mapData == null || spriteImages == null) {
                // This return skips the rest of the method, so drawPending keeps its value while
                // the data is not loaded.
                return;
            }
            updateLevelState();
            drawBackground();
            drawRoadTiles();
            drawLaneMarks();
            drawMapNumbers();
            drawLevelLayout();
            // Shifts originY up by half of the screen height beyond 128 before the sprite layout
            // is drawn; for example, a height of 160 moves it by 16.
            originY -= (screenHeight - 128) / 2;
            drawObjectsForLevel();
        } catch (Exception e) {
        }
        try {
            drawImage(backBuffer, 0, 0);
        } catch (Exception e) {
        }
        try {
            // The piece is skipped in states 12291 and 12306 and while tutorialFromOptions is 1.
            // choice 0 to 3 maps to pieces 6, 9, 18 and 8.
            if (screenState != 12291 && screenState != 12306 && tutorialFromOptions != 1) {
                if (choice == 0) {
                    drawPiece(6);
                } else if (choice == 1) {
                    drawPiece(9);
                } else if (choice == 2) {
                    drawPiece(18);
                } else if (choice == 3) {
                    drawPiece(8);
                }
            }
        } catch (Exception e) {
        }
        drawPending = 0;
    }

    public final void updateLevelState() {
        // currentLevel values 1 to 4 each have their own layout, and higher values share layouts 4
        // to 8 in pairs or a triple. A value outside 1 to 15 leaves layoutIndex as it was.
        if (currentLevel == 1) {
            layoutIndex = 0;
        } else if (currentLevel == 2) {
            layoutIndex = 1;
        } else if (currentLevel == 3) {
            layoutIndex = 2;
        } else if (currentLevel == 4) {
            layoutIndex = 3;
        } else if (currentLevel == 5 || currentLevel == 6) {
            layoutIndex = 4;
        } else if (currentLevel == 7 || currentLevel == 8) {
            layoutIndex = 5;
        } else if (currentLevel == 9 || currentLevel == 10) {
            layoutIndex = 6;
        } else if (currentLevel == 11 || currentLevel == 12) {
            layoutIndex = 7;
        } else if (currentLevel == 13 || currentLevel == 14 || currentLevel == 15) {
            layoutIndex = 8;
        }
        if (currentLevel == 1 || currentLevel >= 5 && currentLevel <= 7) {
            choice = 0;
        } else if (currentLevel == 2 || currentLevel == 8) {
            choice = 1;
        } else if (currentLevel >= 12 && currentLevel <= 15) {
            choice = 2;
        } else {
            choice = 3;
        }
        // State 12292 overrides the mapping above. Chapters below 3 keep currentLevel in savedLevel
        // and use layout 4; later chapters force currentLevel to 4 and layout 3. Both use choice 0.
        if (screenState == 12292 && tutorialScene < 3) {
            savedLevel = currentLevel;
            layoutIndex = 4;
            choice = 0;
        } else if (screenState == 12292 && tutorialScene >= 3) {
            currentLevel = 4;
            layoutIndex = 3;
            choice = 0;
        }
        // A positive endlessLevel decides choice last, with a period of 4: endlessLevel 1, 2, 4 and
        // 7 give choice 0, 1, 2 and 3.
        if (endlessLevel > 0) {
            if (endlessLevel % 4 == 1) {
                choice = 0;
            } else if (endlessLevel % 4 == 2) {
                choice = 1;
            } else if (endlessLevel % 4 == 0) {
                choice = 2;
            } else {
                choice = 3;
            }
        }
    }

    public final void drawBackground() {
        // choice 3 selects a white fill for the rectangles and every other choice a light orange
        // one; the whole screen is first cleared to dark grey.
        if (choice == 3) {
            bgColor = this.packRgb(255, 255, 255);
        } else {
            bgColor = this.packRgb(255, 183, 80);
        }
        backgroundColor = this.packRgb(63, 63, 63);
        drawPrimitive(0, 0, screenWidth, screenHeight, backgroundColor, 10);
        // Each of up to four rectangles takes four consecutive values from
        // MapData.spriteRectsB[layoutIndex]. A rectangle whose four values sum to zero or less
        // is skipped.
        for (int i = 0; i < 4; i++) {
            shadowOffsetX = 0;
            shadowOffsetY = 0;
            if (i % 2 == 0) {
                shadowOffsetX = 2;
            } else {
                shadowOffsetY = 2;
            }
            if (MapData.spriteRectsB[layoutIndex][0 + i * 4] + MapData.spriteRectsB[layoutIndex][1 + i * 4] + MapData.spriteRectsB[layoutIndex][2 + i * 4] + MapData.spriteRectsB[layoutIndex][3 + i * 4] > 0) {
                drawPrimitive(MapData.spriteRectsB[layoutIndex][0 + i * 4], MapData.spriteRectsB[layoutIndex][1 + i * 4], MapData.spriteRectsB[layoutIndex][2 + i * 4], MapData.spriteRectsB[layoutIndex][3 + i * 4], bgColor, 11);
                // The second pass repeats the rectangle shifted by 2: even i shifts x and width,
                // and odd i shifts y and height.
                drawPrimitive(MapData.spriteRectsB[layoutIndex][0 + i * 4] + shadowOffsetX, MapData.spriteRectsB[layoutIndex][1 + i * 4] + shadowOffsetY, MapData.spriteRectsB[layoutIndex][2 + i * 4] + shadowOffsetX, MapData.spriteRectsB[layoutIndex][3 + i * 4] + shadowOffsetY, bgColor, 11);
            }
        }
    }

    /*
     * Renders one map's decorations into an off-screen buffer, and provides static helpers that
     * blit a whole image or a clipped sub-rectangle to either the buffer or the screen. The
     * instance drawing methods all read their coordinates from the MapData tables at row
     * layoutIndex. drawRoadTiles fills the areas outside the road with 16×16 tiles, drawLaneMarks
     * adds dashed lines, drawMapNumbers adds small glyph labels, and drawUnitAt adds marks along a
     * side. Before any call, the shared static fields must be set: bufferGraphics, screenGraphics,
     * screenWidth, screenHeight, layoutIndex and choice. Images are loaded per call and nulled
     * afterwards; a failed load is swallowed, so only the image parts vanish.
     */
    /**
     * Filled lazily by drawRoadTiles and cleared at its end, so it only holds an image during that
     * call.
     */
    public static Image tileImage;
    public static Image mapNumberImage;

    /**
     * The spriteRectsC row holds four groups of four values, at indices t*4 to t*4+3, and each is
     * passed to drawPrimitive. After that, 5×7 glyphs cut from the number image are placed beside
     * the groups, using source x offsets 0, 10, 15 and 5.
     */
    public final void drawMapNumbers() {
        String path = "/c_mapnumber.png";
        try {
            String prefix;
            // Either branch yields exactly one slash after the "/b" folder: "/b" +
            // "/c_mapnumber.png" gives "/b/c_mapnumber.png".
            if (path.startsWith("/")) {
                prefix = "/b";
            } else {
                prefix = "/b/";
            }

            // A failed load is swallowed and leaves mapNumberImage null, since it is nulled at the
            // end of each call; drawImageInBuffer then returns without drawing, while the
            // drawPrimitive calls still run.
            mapNumberImage = Image.createImage(new StringBuffer(prefix).append(path).toString());
        } catch (Exception e) {
        }

        for (int t = 0; t < 4; t++) {
            // A group whose first value is -1 or lower is skipped.
            if (MapData.spriteRectsC[layoutIndex][0 + t * 4] > -1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0 + t * 4], MapData.spriteRectsC[layoutIndex][1 + t * 4], MapData.spriteRectsC[layoutIndex][2 + t * 4], MapData.spriteRectsC[layoutIndex][3 + t * 4], bgColor, 11);

            }

        }

        // The glyph is centred on group 0's horizontal span, with 3 px subtracted for half the 5
        // px width. For example, values 40 and 60 give x = 50 − 3 = 47, and y is 4 px below index
        // 1.
        drawImageInBuffer(mapNumberImage, (MapData.spriteRectsC[layoutIndex][0] + MapData.spriteRectsC[layoutIndex][2]) / 2 - 3, MapData.spriteRectsC[layoutIndex][1] + 4, -2, 0, 0, 5, 7);

        if (layoutIndex != 0 && layoutIndex != 2) {
            // The glyph at source x 10 sits 8 px left of index 4 and is vertically centred between
            // indices 5 and 7, minus 4 px for half the 7 px height.
            drawImageInBuffer(mapNumberImage, MapData.spriteRectsC[layoutIndex][4] - 5 - 3, (MapData.spriteRectsC[layoutIndex][5] + MapData.spriteRectsC[layoutIndex][7]) / 2 - 4, -2, 10, 0, 5, 7);
        }

        // This glyph is skipped for layout row 1; it uses source x 15, centred on indices 8 and
        // 10, and is placed 10 px above index 9.
        if (layoutIndex != 1) {
            drawImageInBuffer(mapNumberImage, (MapData.spriteRectsC[layoutIndex][8] + MapData.spriteRectsC[layoutIndex][10]) / 2 - 1, MapData.spriteRectsC[layoutIndex][9] - 7 - 3, -2, 15, 0, 5, 7);
        }

        // This glyph is skipped for layout row 3; it uses source x 5, placed 4 px right of index
        // 12 and centred on indices 13 and 15.
        if (layoutIndex != 3) {
            drawImageInBuffer(mapNumberImage, MapData.spriteRectsC[layoutIndex][12] + 4, (MapData.spriteRectsC[layoutIndex][13] + MapData.spriteRectsC[layoutIndex][15]) / 2 - 1, -2, 5, 0, 5, 7);
        }

        // Dropping the reference means the next call reloads the image from the resource.
        mapNumberImage = null;
    }

    /**
     * The spriteRectsD row holds six triples (mode, x, y). Mode 1 repeats 6 px segments upward
     * from y, 2 rightward from x, 3 downward and 4 leftward, each 10 px apart. Any other mode
     * draws nothing for that triple.
     */
    public final void drawLaneMarks() {
        int dash = 0;
        bgColor = packRgb(159, 159, 191);

        for (int lane = 0; lane < 6; lane++) {
            if (MapData.spriteRectsD[layoutIndex][lane * 3] == 1) {
                // The loop stops once a dash's far end would reach -5 or above it. For example, y
                // = 30 gives dashes 30→24, 20→14 and 10→4; the fourth would end at -6, which fails
                // the > -5 test.
                for (dash = 0; MapData.spriteRectsD[layoutIndex][lane * 3 + 2] - dash * 10 - 6 > -5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[layoutIndex][lane * 3 + 1], MapData.spriteRectsD[layoutIndex][lane * 3 + 2] - dash * 10, MapData.spriteRectsD[layoutIndex][lane * 3 + 1], MapData.spriteRectsD[layoutIndex][lane * 3 + 2] - dash * 10 - 6, bgColor, 11);
                }
            } else if (MapData.spriteRectsD[layoutIndex][lane * 3] == 2) {
                // Rightward dashes continue while their start x is below screenWidth + 5, so the
                // last one may run past the right edge.
                for (dash = 0; MapData.spriteRectsD[layoutIndex][lane * 3 + 1] + dash * 10 < screenWidth + 5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[layoutIndex][lane * 3 + 1] + dash * 10, MapData.spriteRectsD[layoutIndex][lane * 3 + 2], MapData.spriteRectsD[layoutIndex][lane * 3 + 1] + dash * 10 + 6, MapData.spriteRectsD[layoutIndex][lane * 3 + 2], bgColor, 11);
                }
            } else if (MapData.spriteRectsD[layoutIndex][lane * 3] == 3) {
                // Downward dashes continue while their far end is below screenHeight + 5.
                for (dash = 0; MapData.spriteRectsD[layoutIndex][lane * 3 + 2] + dash * 10 + 6 < screenHeight + 5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[layoutIndex][lane * 3 + 1], MapData.spriteRectsD[layoutIndex][lane * 3 + 2] + dash * 10, MapData.spriteRectsD[layoutIndex][lane * 3 + 1], MapData.spriteRectsD[layoutIndex][lane * 3 + 2] + dash * 10 + 6, bgColor, 11);
                }
            } else if (MapData.spriteRectsD[layoutIndex][lane * 3] == 4) {
                // Leftward dashes continue while their start x is above -5, so the last one may
                // extend into negative x.
                for (dash = 0; MapData.spriteRectsD[layoutIndex][lane * 3 + 1] - dash * 10 > -5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[layoutIndex][lane * 3 + 1] - dash * 10, MapData.spriteRectsD[layoutIndex][lane * 3 + 2], MapData.spriteRectsD[layoutIndex][lane * 3 + 1] - dash * 10 - 6, MapData.spriteRectsD[layoutIndex][lane * 3 + 2], bgColor, 11);
                }
            }
        }

    }

    /**
     * This tiles four regions, one beside each road corner: around indices 28/30/31, 4/7, 12/13
     * and 20/21 of the spriteRects row. Each region is skipped when its key index is -1. Full
     * 16×16 tiles are drawn, and tiles at the left or right screen edge are narrowed so their
     * pixels stay aligned with the grid.
     */
    public final void drawRoadTiles() {
        int col;
        int row;
        try {
            // This load follows the same prefix rule as drawMapNumbers. A failure leaves tileImage
            // null, so every tile draw below returns early.
            if (tileImage == null) {
                String path = "/c_tile.png";
                String prefix;
                if (path.startsWith("/")) {
                    prefix = "/b";
                } else {
                    prefix = "/b/";
                }

                tileImage = Image.createImage(new StringBuffer(prefix).append(path).toString());
            }
        } catch (Exception e) {
        }

        // Columns run leftward from index 30 and rows upward from index 31 − 2. A tile that would
        // start left of x = 0 is drawn at x = 0, with its source shifted and its width cut. For
        // example, with index 30 = 40, column 2 computes 40 − 48 = −8, so it draws 9 px wide from
        // source offset 7 + choice*16.
        if (MapData.spriteRects[layoutIndex][28] != -1) {
            for (col = 0; MapData.spriteRects[layoutIndex][30] - col * 16 + 1 > 0; col++) {
                for (row = 0; MapData.spriteRects[layoutIndex][31] - 2 - row * 16 + 1 > 0; row++) {
                    if (MapData.spriteRects[layoutIndex][30] - (col + 1) * 16 < 0) {
                        drawImageInBuffer(tileImage, 0, MapData.spriteRects[layoutIndex][31] - 2 - (row + 1) * 16 + 1, -2, -(MapData.spriteRects[layoutIndex][30] - (col + 1) * 16 + 1) + choice * 16, 0, 16 + MapData.spriteRects[layoutIndex][30] - (col + 1) * 16 + 1, 16);
                    } else {
                        drawImageInBuffer(tileImage, MapData.spriteRects[layoutIndex][30] - (col + 1) * 16 + 1, MapData.spriteRects[layoutIndex][31] - 2 - (row + 1) * 16 + 1, -2, 0 + choice * 16, 0, 16, 16);
                    }
                }
            }
        }

        // Columns run rightward from index 4 + 2, and rows upward from index 7. With screenWidth
        // 176 and index 4 = 100, columns start at 102, 118, 134, 150 and 166; the last is cut to
        // 176 − 166 = 10 px wide.
        if (MapData.spriteRects[layoutIndex][4] != -1) {
            for (col = 0; MapData.spriteRects[layoutIndex][4] + 3 + col * 16 - 1 < screenWidth; col++) {
                for (row = 0; MapData.spriteRects[layoutIndex][7] - row * 16 + 1 > 0; row++) {
                    if (MapData.spriteRects[layoutIndex][4] + 3 + (col + 1) * 16 < screenWidth) {
                        drawImageInBuffer(tileImage, MapData.spriteRects[layoutIndex][4] + 3 + col * 16 - 1, MapData.spriteRects[layoutIndex][7] - (row + 1) * 16 + 1, -2, 0 + choice * 16, 0, 16, 16);
                    } else {
                        drawImageInBuffer(tileImage, MapData.spriteRects[layoutIndex][4] + 3 + col * 16 - 1, MapData.spriteRects[layoutIndex][7] - (row + 1) * 16 + 1, -2, 0 + choice * 16, 0, screenWidth - (MapData.spriteRects[layoutIndex][4] + 3 + col * 16 - 1), 16);
                    }
                }
            }
        }

        // This region extends right from index 12 and down from index 13 + 2, until the screen's
        // right and bottom edges; only the rightmost column is narrowed.
        if (MapData.spriteRects[layoutIndex][12] != -1) {
            for (col = 0; MapData.spriteRects[layoutIndex][12] + 1 + col * 16 - 1 < screenWidth; col++) {
                for (row = 0; MapData.spriteRects[layoutIndex][13] + 3 + row * 16 - 1 < screenHeight; row++) {
                    if (MapData.spriteRects[layoutIndex][12] + 1 + (col + 1) * 16 < screenWidth) {
                        drawImageInBuffer(tileImage, MapData.spriteRects[layoutIndex][12] + 1 + col * 16 - 1, MapData.spriteRects[layoutIndex][13] + 3 + row * 16 - 1, -2, 0 + choice * 16, 0, 16, 16);
                    } else {
                        drawImageInBuffer(tileImage, MapData.spriteRects[layoutIndex][12] + 1 + col * 16 - 1, MapData.spriteRects[layoutIndex][13] + 3 + row * 16 - 1, -2, 0 + choice * 16, 0, screenWidth - (MapData.spriteRects[layoutIndex][12] + 1 + col * 16 - 1), 16);
                    }
                }
            }
        }

        // This region extends left from index 20 − 2 and down from index 21. It uses the same
        // left-edge cropping as the first region: x pinned to 0, source shifted by the overhang,
        // width reduced by it.
        if (MapData.spriteRects[layoutIndex][20] != -1) {
            for (col = 0; MapData.spriteRects[layoutIndex][20] - 2 - col * 16 + 1 > 0; col++) {
                for (row = 0; MapData.spriteRects[layoutIndex][21] + 1 + row * 16 - 1 < screenHeight; row++) {
                    if (MapData.spriteRects[layoutIndex][20] - 2 - (col + 1) * 16 > 0) {
                        drawImageInBuffer(tileImage, MapData.spriteRects[layoutIndex][20] - 2 - (col + 1) * 16 + 1, MapData.spriteRects[layoutIndex][21] + 1 + row * 16 - 1, -2, 0 + choice * 16, 0, 16, 16);
                    } else {
                        drawImageInBuffer(tileImage, 0, MapData.spriteRects[layoutIndex][21] + 1 + row * 16 - 1, -2, -(MapData.spriteRects[layoutIndex][20] - 2 - (col + 1) * 16 + 1) + choice * 16, 0, 16 + MapData.spriteRects[layoutIndex][20] - 2 - (col + 1) * 16 + 1, 16);
                    }
                }
            }
        }

        // The tile image is released after each call, so the next call loads it again.
        tileImage = null;
    }

    /**
     * A mark is built from drawPrimitive calls along one side of the spriteRectsC row, chosen by
     * direction 1–4; any other direction draws nothing. Each layer step shifts the whole mark by
     * 14 px along that side. The offsets add 14 per layer for directions 1 and 2 and subtract it
     * for 3 and 4.
     */
    public final void drawUnitAt(int direction, int count, int layer) {
        // This overwrites the shared bgColor, which drawMapNumbers will reuse if it runs
        // afterwards.
        bgColor = packRgb(159, 159, 191);
        if (direction == 1) {
            // An odd count adds a three-call group, shifted by count/2*2; for example, count 5
            // shifts it by 4 px.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 3, MapData.spriteRectsC[layoutIndex][0] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 5 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 4, MapData.spriteRectsC[layoutIndex][0] + 8 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 4, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 4 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 5, MapData.spriteRectsC[layoutIndex][0] + 9 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 5, bgColor, 11);
            }

            // A count above 1 adds a five-call group, offset by count/3 along one axis and
            // count/3*3 along the other. For example, count 5 gives offsets of 1 and 3, and count
            // 3 gives 1 and 3 as well.
            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 8 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 3 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][0] + 8 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 9 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 9 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 4 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][0] + 9 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 8 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 10 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 5 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][0] + 10 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 7 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 5 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][0] + 7 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 5 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 6 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][0] + 7 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 6 - count / 3 * 3, bgColor, 11);
            }

            // This two-call stem is always drawn, shifted by the same count/2*2 as the odd-count
            // group, so the two stay aligned.
            drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 6, MapData.spriteRectsC[layoutIndex][0] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 13, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[layoutIndex][0] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 6, MapData.spriteRectsC[layoutIndex][0] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][1] - 13, bgColor, 11);
        } else if (direction == 2) {
            // Direction 2 uses indices 4 and 5 with the axes of direction 1 swapped.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 3, MapData.spriteRectsC[layoutIndex][5] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 3, MapData.spriteRectsC[layoutIndex][5] + 7 - count / 2 * 2 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 4, MapData.spriteRectsC[layoutIndex][5] + 5 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 4, MapData.spriteRectsC[layoutIndex][5] + 8 - count / 2 * 2 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 5, MapData.spriteRectsC[layoutIndex][5] + 4 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 5, MapData.spriteRectsC[layoutIndex][5] + 9 - count / 2 * 2 + layer * 14, bgColor, 11);
            }

            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 3 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 8 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 8 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 8 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 4 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 9 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 7 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 9 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 5 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 10 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 6 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 10 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 5 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 5 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 7 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 6 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 6 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][5] + 7 + count / 3 + layer * 14, bgColor, 11);
            }

            drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 6, MapData.spriteRectsC[layoutIndex][5] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 12, MapData.spriteRectsC[layoutIndex][5] + 6 - count / 2 * 2 + layer * 14, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[layoutIndex][4] + 6, MapData.spriteRectsC[layoutIndex][5] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[layoutIndex][4] + 12, MapData.spriteRectsC[layoutIndex][5] + 7 - count / 2 * 2 + layer * 14, bgColor, 11);
        } else if (direction == 3) {
            // Direction 3 anchors on indices 10 and 9 and mirrors direction 1's offsets,
            // subtracting where direction 1 adds.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 3, MapData.spriteRectsC[layoutIndex][10] - 8 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 5 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 4, MapData.spriteRectsC[layoutIndex][10] - 9 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 4, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 4 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 5, MapData.spriteRectsC[layoutIndex][10] - 10 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 5, bgColor, 11);
            }

            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 3 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 8 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 9 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 4 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][10] - 9 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 7 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 10 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 5 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][10] - 10 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 6 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 5 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 5 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 6 + count / 3 * 3, MapData.spriteRectsC[layoutIndex][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 6 + count / 3 * 3, bgColor, 11);
            }

            drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 6, MapData.spriteRectsC[layoutIndex][10] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 12, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[layoutIndex][10] - 7 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 6, MapData.spriteRectsC[layoutIndex][10] - 7 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][9] + 12, bgColor, 11);
        } else if (direction == 4) {
            // Direction 4 anchors on indices 12 and 15 and mirrors direction 2's offsets.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 3, MapData.spriteRectsC[layoutIndex][15] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 3, MapData.spriteRectsC[layoutIndex][15] - 8 + count / 2 * 2 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 4, MapData.spriteRectsC[layoutIndex][15] - 5 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 4, MapData.spriteRectsC[layoutIndex][15] - 9 + count / 2 * 2 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 5, MapData.spriteRectsC[layoutIndex][15] - 4 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 5, MapData.spriteRectsC[layoutIndex][15] - 10 + count / 2 * 2 - layer * 14, bgColor, 11);
            }

            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 3 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 9 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 8 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 4 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 9 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 8 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 9 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 5 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 10 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 7 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 10 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 5 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 5 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 8 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 6 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 6 - count / 3 * 3, MapData.spriteRectsC[layoutIndex][15] - 8 - count / 3 - layer * 14, bgColor, 11);
            }

            drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 6, MapData.spriteRectsC[layoutIndex][15] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 13, MapData.spriteRectsC[layoutIndex][15] - 6 + count / 2 * 2 - layer * 14, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[layoutIndex][12] - 6, MapData.spriteRectsC[layoutIndex][15] - 7 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[layoutIndex][12] - 13, MapData.spriteRectsC[layoutIndex][15] - 7 + count / 2 * 2 - layer * 14, bgColor, 11);
        }

    }

    /**
     * 绘制图像到指定的Graphics上下文
     *
     * @param g     目标Graphics上下文
     * @param img   要绘制的图像
     * @param x     源图像的X坐标
     * @param y     源图像的Y坐标
     * @param w     源图像的宽度
     * @param h     源图像的高度
     * @param destX 目标位置的X坐标
     * @param destY 目标位置的Y坐标
     */
    public static final void drawSprite(Graphics g, Image img, int x, int y, int w, int h, int destX, int destY) {
        // The two helpers take their coordinates in different orders: the buffer helper wants the
        // destination first and the source after the unused argument, so they are reordered here.
        if (g == bufferGraphics) {
            drawImageInBuffer(img, destX, destY, -2, x, y, w, h);
            return;
        }

        // Any Graphics other than bufferGraphics is drawn through screenGraphics.
        drawRegion(img, x, y, w, h, destX, destY);
    }

    /**
     * 绘制图像到屏幕的指定位置
     *
     * @param img 要绘制的图像
     * @param x   X坐标位置
     * @param y   Y坐标位置
     */
    public static final void drawImage(Image img, int x, int y) {
        // A null image is ignored, so a failed resource load draws nothing instead of throwing.
        if (img == null) {
            return;
        }
        screenGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 在屏幕上绘制图像的一部分，之后恢复原裁剪区域
     *
     * @param img 要绘制的图像
     * @param sx  源图像的X坐标
     * @param sy  源图像的Y坐标
     * @param w   裁剪宽度
     * @param h   裁剪高度
     * @param dx  目标位置的X坐标
     * @param dy  目标位置的Y坐标
     */
    public static final void drawRegion(Image img, int sx, int sy, int w, int h, int dx, int dy) {
        if (img == null) {
            return;
        }
        // The current screen clip is saved so it can be restored exactly after drawing through a
        // narrower window.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipW = screenGraphics.getClipWidth();
        int clipH = screenGraphics.getClipHeight();

        // clipRect intersects with the saved clip, so the window can only shrink, never reach
        // outside it.
        screenGraphics.clipRect(dx, dy, w, h);
        // Shifting the whole image by the source offset lands pixel (sx, sy) at (dx, dy). For
        // example, sx = 10 and dx = 50 draws the image at x = 40, and only the w×h window shows.
        screenGraphics.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 绘制图像的一部分到缓冲区，之后将裁剪区域重置为整个屏幕
     *
     * @param img      要绘制的图像
     * @param x        目标位置的X坐标
     * @param y        目标位置的Y坐标
     * @param reserved 未使用
     * @param srcX     源图像的X坐标
     * @param srcY     源图像的Y坐标
     * @param w        裁剪宽度
     * @param h        裁剪高度
     */
    public static final void drawImageInBuffer(Image img, int x, int y, int reserved, int srcX, int srcY, int w, int h) {
        if (img == null) {
            return;
        }
        // setClip replaces the buffer's clip instead of intersecting it. Any clip a caller set on
        // bufferGraphics is therefore ignored here and lost after the reset below.
        bufferGraphics.setClip(x, y, w, h);
        // Same offset trick as drawRegion: for example, srcX 10 and x 47 put the image at 37,
        // exposing source columns 10–14 in a 5-px-wide window.
        bufferGraphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 绘制图像到缓冲区的指定位置
     *
     * @param img 要绘制的图像
     * @param x   X坐标位置
     * @param y   Y坐标位置
     */
    public static final void drawImageBuffered(Image img, int x, int y) {
        if (img == null) {
            return;
        }
        // The clip is not changed here, so the full image is drawn within whatever clip the buffer
        // currently has.
        bufferGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Holds the shared static state and helpers for a canvas-based game: drawing wrappers for two
     * Graphics targets, a level reset that takes per-level values from lookup tables, a seeded
     * pseudo-random generator and a sound queue. Sound requests pass through playSound, which
     * filters them by priority and expiry, into setPendingKey. Later, processPendingKey hands the
     * stored key to transition, which either loops it or plays it once. Nearly all state is static,
     * so every instance and caller sees the same board, score and sound fields. screenGraphics and
     * bufferGraphics must be set before any drawing helper runs, and initTimer should run before
     * random numbers are drawn.
     */
    public static int hintCount;
    public static long commandTime;

    // mode 10 fills a rectangle (x2, y2 are width and height), mode 11 draws a clipped line
    public static final void drawPrimitive(int x1, int y1, int x2, int y2, int color, int mode) {
        Graphics g;
        (g = bufferGraphics).setColor(color);
        if (mode == 10) {
            g.setClip(x1, y1, x2, y2);
            g.fillRect(x1, y1, x2, y2);
        } else if (mode == 11) {
            // Ordering the corners keeps the clip width and height positive, and the +1 keeps the
            // end pixels inside it: (10, 20) to (4, 5) gives a clip of 4, 5, 7 by 16.
            if (x1 > x2) {
                int temp = x1;
                x1 = x2;
                x2 = temp;
            }
            if (y1 > y2) {
                int temp = y1;
                y1 = y2;
                y2 = temp;
            }
            g.setClip(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
            g.drawLine(x1, y1, x2, y2);
        }
        // Any other mode value also reaches this line, so it leaves only the colour changed.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawColoredLine(int x1, int y1, int x2, int y2, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillColorRect(int x, int y, int w, int h, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, w, h);
    }

    public static final void fillRect(int x, int y, int w, int h, int color) {
        fillColorRect(x, y, w, h, color);
    }

    public static final void drawColoredRect(int x, int y, int w, int h, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.drawRect(x, y, w, h);
    }

    public static final int packRgb(int r, int g, int b) {
        // Each component should stay within 0 to 255, since a larger value spills into the
        // neighbouring byte; 255, 128, 0 packs to 0xFF8000.
        return r << 16 | g << 8 | b;
    }

    public static final int measureText(char[] chars, String text, int charLimit, int maxWidth, int[] out) {
        return TextTable.wrapText(TextTable.entries, text, maxWidth);
    }

    // draws the visible lines of the text table, 10 pixels apart
    public static final void drawList(int x, int y) {
        int first = rangeStart;
        int last = rangeEnd;
        // Covers rangeStart up to but not including rangeEnd, and stops early when the table is null
        // or shorter; with rangeStart 3, entry 3 goes at y and entry 4 at y + 10.
        for (int i = first; i < last && TextTable.entries != null && TextTable.entries.size() > i; i++) {
            // Appending to an empty buffer turns any element, including null, into a string before
            // drawing.
            drawStringAt(x, y + (i - first) * 10, new StringBuffer().append("").append(TextTable.entries.elementAt(i)).toString());
        }
    }

    public static final void drawStringAt(int x, int y, String text) {
        TextPainter.drawText(screenGraphics, x, y, text);
    }

    /**
     * Indexes the four tables below with currentLevel, which must lie in 1 to 15.
     */
    public final void loadLevel(int level) {
        int[] levelCarCounts = {5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20, 25, 25, 25};
        int[] levelTwoPointWeights = {10, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
        int[] levelOnePointWeights = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
        int[] levelMissWeights = {15, 14, 13, 12, 11, 10, 5, 5, 5, 4, 3, 2, 1, 1, 1};
        // This table value for carCount survives only when endlessLevel is zero or less and the
        // state is neither 4121 nor 12292, because the block further down overwrites it otherwise.
        carCount = levelCarCounts[currentLevel - 1];
        riseTwoWeight = levelTwoPointWeights[currentLevel - 1];
        riseOneWeight = levelOnePointWeights[currentLevel - 1];
        noRiseWeight = levelMissWeights[currentLevel - 1];

        // State 12293 with currentLevel 7 gives 100 + 50 * 2 = 200, and state 12294 with endlessLevel
        // 2 gives 110; any other state keeps boardWidth from the previous call.
        if (screenState == 12294) {
            boardWidth = 90 + 10 * endlessLevel;
        } else if (screenState == 12292) {
            boardWidth = 50;
        } else if (screenState == 12293) {
            boardWidth = 100 + 50 * ((currentLevel - 1) / 3);
            if (!bonusEnabled) {
                careerMonths++;
            }
            // Every level (and every retry) opens on its level card, which select starts.
            levelStarted = 0;
        }

        if (screenState == 4121 || screenState == 12292) {
            carCount = 5;
        } else {
            if (endlessLevel > 0) {
                // Adds three per endlessLevel on top of 5 and caps the result at 50: endlessLevel
                // 15 gives exactly 50, while endlessLevel 16 would give 53 and is clamped.
                carCount = 5 + endlessLevel * 3;
                if (carCount > 50) {
                    carCount = 50;
                }
            }
        }

        // State 4120 keeps the running scores and counters; every other state restarts baseScore
        // and congestion at a third of boardWidth, which is 66 for a width of 200.
        if (screenState != 4120) {
            baseScore = boardWidth / 3;
            congestion = boardWidth / 3;
            carsPassed = 0;
            dialogX = 0;
            clearCount = 0;
            bonusCount = 0;
            riseOneCount = 0;
            noRiseCount = 0;
            flashCount = 0;
            specialScore = 0;
            minigameScore = 0;
            hintTimer = 0;
            passScore = 0;
        }

        minigamePhase = 0;
        levelUp = false;
        mainMenuIndex = hasContinue() ? 1 : 0;
        modeIndex = 0;
        extrasIndex = 0;
        characterPage = 0;
        optionIndex = 0;
        creditsPage = 0;
        crashCount = 0;
        menuRow = 0;
        menuCol = 0;
        targetIndex = -1;
        focusState = 0;
        alertShown = 0;
        currentCommand = 0;

        // All 16 entries go back to -500 and all four lights to 2 on every reset, whatever the
        // state.
        for (int i = 0; i < 16; i++) {
            cellHeads[i] = -500;
        }
        signalStates[0] = 2;
        signalStates[1] = 2;
        signalStates[2] = 2;
        signalStates[3] = 2;
        // Under state 12292, signalIndex keeps whatever value it had before.
        if (screenState != 12292) {
            signalIndex = 1;
        }

        // Only the first carCount rows are cleared, in columns 0 to 13; column 14 is left as
        // it was, and column 9 ends at -1 rather than 0.
        for (int x = 0; x < carCount; x++) {
            for (int y = 0; y < 14; y++) {
                objectTable[x][y] = 0;
            }
            objectTable[x][9] = -1;
        }

        // States 4120 and 4121 reset without drawing a frame.
        if (screenState != 4120 && screenState != 4121) {
            renderFrame();
        }
    }

    public final void initTimer() {
        // Without this call nextRandom starts from the default of zero and produces the same
        // sequence on every run.
        startTime = System.currentTimeMillis();
        elapsedTime = startTime;
    }

    // linear congruential generator
    public final int nextRandom() {
        elapsedTime = elapsedTime * 1103515245L + 12345L;
        // The state is a signed long that wraps on overflow, so the quotient can be negative and
        // the result lies between -32767 and 32767.
        return (int) ((elapsedTime / 65536L) % 32768L);
    }

    public final int randomRange(int min, int max) {
        int r;
        // Negating covers those negative results; randomRange(1, 6) with r = 100 gives 100 % 6 + 1
        // = 5.
        if ((r = nextRandom()) < 0) {
            r = -r;
        }
        return r % (max - min + 1) + min;
    }

    public static final String getButtonText(int index) {
        return TextTable.getString(index);
    }

    // queues a sound unless a higher-priority one is still playing
    public final void playSound(int cmd) {
        // With sound off, nothing is queued or timed.
        if (soundOn <= 0) {
            return;
        }
        // When a listed sound's duration in milliseconds has passed, currentCommand drops to zero
        // so lower sounds can play again. 19, 20, 24 and 14 have no duration here and stay current
        // until another request replaces them. Sound 3 started at t blocks 14 at t + 2000; at t +
        // 4200 it has expired, so 14 plays.
        if (currentCommand == 4 && commandTime + 800L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 3 && commandTime + 4100L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 26 && commandTime + 7300L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 12 && commandTime + 900L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 13 && commandTime + 2000L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 5 && commandTime + 1300L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 10 && commandTime + 500L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 11 && commandTime + 400L < System.currentTimeMillis()) {
            currentCommand = 0;
        } else if (currentCommand == 15 && commandTime + 400L < System.currentTimeMillis()) {
            currentCommand = 0;
        }

        // 20, and also 4, 19 and 24, always take over whatever is playing.
        if (cmd == 20) {
            setPendingKey(cmd);
            currentCommand = cmd;
            commandTime = System.currentTimeMillis();
            return;
        }

        if (cmd == 4 || cmd == 19 || cmd == 24) {
            setPendingKey(cmd);
            currentCommand = cmd;
            commandTime = System.currentTimeMillis();
            return;
        }

        // This tier yields only to 4, 19 and 24; 13 below also never restarts itself, and 15
        // refuses only to restart itself.
        if (cmd == 3 || cmd == 26 || cmd == 12) {
            if (currentCommand != 4 && currentCommand != 19 && currentCommand != 24) {
                setPendingKey(cmd);
                currentCommand = cmd;
                commandTime = System.currentTimeMillis();
            }
            return;
        }

        if (cmd == 13) {
            if (currentCommand != 4 && currentCommand != 19 && currentCommand != 24 && currentCommand != 13) {
                setPendingKey(cmd);
                currentCommand = cmd;
                commandTime = System.currentTimeMillis();
            }
            return;
        }

        if (cmd == 15) {
            if (currentCommand != 15) {
                setPendingKey(cmd);
                currentCommand = cmd;
                commandTime = System.currentTimeMillis();
            }
            return;
        }

        if (cmd == 14 || cmd == 5) {
            if (currentCommand != 4 && currentCommand != 19 && currentCommand != 24 &&
                    currentCommand != 3 && currentCommand != 26 && currentCommand != 12 &&
                    currentCommand != 13 && currentCommand != 5) {
                setPendingKey(cmd);
                currentCommand = cmd;
                commandTime = System.currentTimeMillis();
            }
            return;
        }

        // Every other sound is the lowest tier, and 10 and 11 also hold it back while they last.
        if (currentCommand != 4 && currentCommand != 19 && currentCommand != 24 &&
                currentCommand != 3 && currentCommand != 26 && currentCommand != 12 &&
                currentCommand != 13 && currentCommand != 5 &&
                currentCommand != 10 && currentCommand != 11) {
            setPendingKey(cmd);
            currentCommand = cmd;
            commandTime = System.currentTimeMillis();
        }
    }

    public final void setPendingKey(int key) {
        // The check is repeated here because this public method can be called without going
        // through playSound.
        if (soundOn > 0) {
            pendingKey = key;
        }
    }

    public final void processPendingKey() {
        if (pendingKey <= 0) {
            return;
        }
        // Key 10 is consumed without playing. Other keys must lie in 1 to 26 to index
        // isDeferredKey; key 7 maps to index 6, which is true, so it goes to playLoop(6).
        if (pendingKey != 10) {
            if (isDeferredKey[pendingKey - 1]) {
                transition.playLoop(pendingKey - 1);
            } else {
                transition.playOnce(pendingKey - 1);
            }
        }
        // Clearing the key makes each request play at most once.
        pendingKey = 0;
    }

    public final void stopSound() {
        // Any exception from stopping is swallowed, so callers never see a failed stop.
        try {
            transition.stop();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void silence() {
        stopSound();
    }

    public final void startSound() {
        // Sound 1 falls into the lowest tier, so it is dropped while any higher sound is current.
        playSound(1);
    }

    // Draws the portrait of a speaker: the captain for ids up to 108 and the character after.
    public static final void drawPortrait(int id, int x, int y) {
        drawImage(id > 108 ? GameScreen.characterImage : GameScreen.captainImage, x, y);
    }
}
