/*
 * Holds the game's shared state in static fields and moves the units stored in objectTable, once
 * per call to updateObjects, along lanes past stop lines. Each row of objectTable is one unit:
 * column 0 is its direction 1 to 4 (0 marks a free slot), column 1 its lane, columns 4 and 7 its x
 * and y, column 3 its speed and column 6 its state. Columns 5 and 9 link each unit to the unit
 * ahead of it and the unit behind it. cellHeads keeps, for each of 16 direction-lane lists, the
 * unit that joined that list last, so a newly placed unit links in behind it. Each call fills free
 * slots, steps units while keeping gaps, moves units past the crossing into an exit list, and
 * frees units that leave the screen, updating score, bonus counters and the game-over path as it
 * goes.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas subclass whose state is almost all static and shared game-wide; only a few values such
 * as lastKeyCode, pendingIndex, randomSeed and the slot and highlight coordinates belong to the
 * instance.
 */
public class GameBase extends Canvas
{
    public boolean sizeChanged = false;
    public Thread gameThread;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static boolean firstFrame = true;
    public static final int[] barOffsets = {
        0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176
    };
    public static final int[] widthTable = {14, 15, 19, 24};
    public static final int[] offsetTable = {0, 4, 9, 13};
    public static final int[] menuRowHeights = {4, 5, 4, 1};
    public static final int[] menuRowSpans = {4, 5, 4, 1};
    public static final int[] menuIconIds = {6, 2, 0, 7};
    public static final int[] menuSelectionStates = {0, 1, 5, 0};
    public static final int[] animFrames = {2, 4, 6, 3};
    public static final int[] animOffsets = {0, 0, 2, 7};
    public static final int[] animDeltas = {5, 5, -2, -2};
    public static final int[] buttonSizes = {6, 8, 6, 8};
    public static ColorUtil palette;
    public static int gameMode;
    public static boolean paused;
    public static boolean needsRepaint;
    public static boolean inputLocked;
    /**
     * updateObjects compares this against 4120, 4121, 12292, 12294 and sets it to 12297 when the
     * score runs out.
     */
    public static int screenState;
    /**
     * Used as the right and bottom limits of the off-screen test and the on-screen test for the
     * score penalty.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int pendingKey;
    public static int flashCount;
    public static int boardX;
    public static int scrollOffset;
    public static int menuIndex;
    public static int menuTop;
    public static int menuLeft;
    public static int itemCount;
    public static int selectedItem;
    public static int pageIndex;
    public static int pageCount;
    public static int blinkTimer;
    public int lastKeyCode = -1;
    public static long startTime;
    public static long elapsedTime;
    public static int originX;
    public static int originY;
    public static int cursorOffset;
    /**
     * The score penalty in updateObjects fires only when this is a multiple of 20, and game over
     * and some bestRecord steps reset it to 0.
     */
    public static int frameCounter4;
    public static int boardY;
    public static char[] textBuffer = new char[1024];
    public static int[] lineBreaks = new int[60];
    public static int textLineCount;
    public static int activeSlot;
    public static int[] nameWidths = new int[6];
    public static boolean soundOn;
    /**
     * Lowered by the phase 6 penalty and clamped at 0, which triggers game over.
     */
    public static int baseScore;
    public static int bonusScore;
    /**
     * Scales the penalty as 2 * boardWidth / 100 with integer division, so values below 50 cost
     * nothing.
     */
    public static int boardWidth;
    public static final int[] colorRed = {255, 0, 0};
    public static final int[] colorYellow = {255, 255, 0};
    public static final int[] colorGreen = {0, 255, 0};
    public static int bonusCounter;
    public static int frameCounter;
    public static int comboCount;
    public static int dialogX;
    public static int extent;
    public static int bonusCount;
    public static int clickX;
    public static int badCount;
    public static int lastAction;
    public static int menuPaddingX;
    public static int lockDelay;
    public static int gravityStep;
    public static int comboCount2;
    public static int lineCount;
    public static int alertShown;
    public static int forcedMode;
    public static int labelHeight;
    public static int buttonWidth;
    public static int effectType;
    public static int effectTimer;
    public static int bgColor;
    public static int backgroundColor;
    public static int selectionTick;
    public static int shadowOffsetY;
    /**
     * Selects the row of GameConfig.stopLines used for every crossing and stop-line test.
     */
    public static int frameCounter3;
    public static int chapter;
    public static int bestRecord;
    public static boolean bannerShown;
    public static int pendingAction;
    public static int rewardAmount;
    public static int comboCount3;
    public static int tickC;
    public static int tickD;
    public static int choice;
    public static int branch;
    /**
     * Counts units freed while screenState is 12294.
     */
    public static int hintLevel2;
    public static int menuRow;
    public static int menuCol;
    public static int drawScorePanel;
    public static int drawEnding;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Sixteen list ends indexed by (direction - 1) * 4 + lane, each holding the slot that joined
     * that list last, or -500 when the list is empty.
     */
    public static int[] cellHeads = new int[16];
    public static int[] lightStates = new int[4];
    public static int bonusLevel;
    /**
     * Sixty unit rows of 15 columns; a row whose column 0 is 0 is free and gets respawned on the
     * next updateObjects call.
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
    public long randomSeed;
    public static int[] statsTable = new int[44];
    /**
     * Takes GameConfig.defaultSpeed when the class is initialised, so a later change to that value
     * does not reach this field.
     */
    public static int speedSetting = GameConfig.defaultSpeed;
    public static int levelTime;
    public static int levelTimeLimit;
    /**
     * Bonus counting in updateObjects happens only while this is a multiple of 3.
     */
    public static int bonusKind2;
    public static int carsPassed;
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
    public static int targetIndex;
    /**
     * Values 5 and 6 give the target unit extra movement, and 6 also applies the score penalty;
     * freeing the target resets 1, 5 and 6 to 0.
     */
    public static int phaseMode;
    public static int phaseTimer;
    /**
     * Counts penalty hits and is cleared when the bonusTimer countdown ends.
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
    public static int[] signalStates = new int[6];
    public static int starCount;
    public static int starTarget;
    public static int medalLevel;
    public static int rankIndex;
    public static int recordScore;
    public static int recordLevel;
    public static int unlockedLevels;
    public static int selectedLevel;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int[] starThresholds = new int[3];
    public static boolean recordBroken;
    public static int goalProgress;
    public static int bonusKind;
    public static boolean goalReached;
    public static boolean bonusEnabled;
    /**
     * Two counters that updateObjects raises, chosen by bonusKind, bonusSubKind, phaseMode and
     * unit columns 2 and 14.
     */
    public static int[] bonusCounts = new int[2];
    public static boolean[] goalFlags = new boolean[2];
    public static int bonusSubKind;
    /**
     * Set to 20 on every bonus count.
     */
    public static int bonusFlash;
    public static int messageTimer;
    public static int messageId;
    public static int shakeTimer;
    public static int shakeOffset;
    public static boolean vibrationOn;
    public static byte difficulty;
    public static int menuSelection;
    public static int[] menuOptions = new int[6];
    public static int confirmChoice;
    public static int commandTimer;
    public static int currentCommand;
    public static long lastFrameTime;
    public static int heldKey = -1;
    public static int releasedKey = -1;
    public static int keyRepeatTimer;
    public static Image storyImage;
    public static Image backgroundImage;
    public static Image menuObjectImage;
    public static Image[] titleImages = new Image[2];
    public static Image splashImage;
    public static Image roadImage;
    public static Image titleBackImage;
    public static Image titleBannerImage;
    public static Image bubbleImage;
    public static Image actorSheet;
    public static Image frameSprite;
    public static Image buttonSprite;
    public static Image arrowSprite;
    public static Image digitImage;
    public static Image arrowImage;
    public static Image arrowImage2;
    public static Image iconSheetC;
    public static Image iconImage;
    public static Image cityImage;
    public static Image headerImage;
    public static Image cursorImage;
    public static Image iconImage2;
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
    public static final int[] tabOffsets = {0, 8, 20, 29, 38};
    public static final int[] tabWidths = {8, 12, 9, 9, 11};
    public static final String[] characterNames = {
        "Nemo", "Lightning", "Jack", "Aladdin", "Cinderella", "Kermit", "Miss Piggy", "Fozzie Bear", "Gonzo", "Big Bird"
    };
    public static byte[] characterIds = {0, 1, 2, 3, 4};
    public static byte[] characterIdsAlt = {5, 6, 7, 8, 9};
    public static int[] priceList = {14, 22, 29, 43, 85};
    public static int[] valueList = {50, 32, 18, 12, 2};
    public int[] slotX;
    public int[] slotY;
    public static final int[] durationTable = {2, 10, 3, 5, 4, 6, 9, 5, 3, 8, 5, 8, 4, 4, 8};
    public static int cursorLimit;
    public static int menuWidth;
    public static final int[] iconOffsets = {0, 8, 15, 23, 32, 40, 47, 57, 70, 79, 90, 97, 104, 110};
    public int highlightX;
    public int highlightY;
    public static short[][][] mapData;
    public static short[] frameCounts;
    public static Image[] spriteImages;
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
        int i = 0;
        for (int k = 0; k < count; k++)
        {
            if (objectTable[index][0] == objectTable[k][0] && i < objectTable[k][8])
                i = objectTable[k][8];
        }
        return i;
    }

    // -500 marks a lane slot with no unit in it or no unit ahead
    public final void updateObjects(final int count)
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
                    // entry. Direction 1 leaves when y exceeds stopLines[row][9] + 5; direction 2
                    // leaves when its far edge x + 13 is below stopLines[row][12] - 5.
                    if (objectTable[i][6] == 4) {
                        if ((objectTable[i][0] == 1 && objectTable[i][7] > GameConfig.stopLines[frameCounter3][9] + 5) ||
                                (objectTable[i][0] == 2 && objectTable[i][4] + 14 - 1 < GameConfig.stopLines[frameCounter3][12] - 5) ||
                                (objectTable[i][0] == 3 && objectTable[i][7] + 14 - 1 < GameConfig.stopLines[frameCounter3][1] - 5) ||
                                (objectTable[i][0] == 4 && objectTable[i][4] > GameConfig.stopLines[frameCounter3][4] + 5)) {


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
                        if (targetIndex == i && phaseMode == 5) {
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
                        } else if (targetIndex == i && phaseMode == 6) {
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
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6)) {
                                    objectTable[i][7] += objectTable[i][3];
                                }

                                if (objectTable[i][6] == 1 && cellHeads[11 - objectTable[i][1]] != i &&
                                        cellHeads[11 - objectTable[i][1]] != -500 &&
                                        objectTable[i][7] > objectTable[cellHeads[11 - objectTable[i][1]]][7] - 13 - 2) {
                                    objectTable[i][7] = objectTable[cellHeads[11 - objectTable[i][1]]][7] - 13 - 2;
                                }
                            } else if (objectTable[i][0] == 2) {
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6)) {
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
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6)) {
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
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6)) {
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
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6))
                                    objectTable[i][7] += objectTable[i][3];

                                if (objectTable[i][7] > objectTable[objectTable[i][5]][7] - 13 - 2) {
                                    objectTable[i][7] = objectTable[objectTable[i][5]][7] - 13 - 2;
                                    // A phase 6 target held behind another unit loses 2 *
                                    // boardWidth / 100 points on every 20th frame while its
                                    // position passes the range check. Example: boardWidth 250
                                    // costs 500 / 100 = 5 points per hit.
                                    if (phaseMode == 6 && targetIndex == i && frameCounter4 % 20 == 0 && objectTable[i][7] > 0) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        // At zero the score is clamped, command 24 is requested,
                                        // the screen switches to 12297 and GameFlow.onGameOver
                                        // runs. The loop still finishes the remaining slots in
                                        // this call.
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            requestCommand(24);
                                            screenState = 12297;
                                            frameCounter4 = 0;
                                            GameFlow.onGameOver();
                                        }
                                    }
                                }
                            } else if (objectTable[i][0] == 2) {
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6))
                                    objectTable[i][4] -= objectTable[i][3];

                                if (objectTable[i][4] < objectTable[objectTable[i][5]][4] + 13 + 2) {
                                    objectTable[i][4] = objectTable[objectTable[i][5]][4] + 13 + 2;
                                    if (phaseMode == 6 && targetIndex == i && frameCounter4 % 20 == 0 && objectTable[i][4] < screenWidth - 13) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            requestCommand(24);
                                            screenState = 12297;
                                            frameCounter4 = 0;
                                            GameFlow.onGameOver();
                                        }
                                    }
                                }
                            } else if (objectTable[i][0] == 3) {
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6))
                                    objectTable[i][7] -= objectTable[i][3];

                                if (objectTable[i][7] < objectTable[objectTable[i][5]][7] + 13 + 2) {
                                    objectTable[i][7] = objectTable[objectTable[i][5]][7] + 13 + 2;
                                    if (phaseMode == 6 && targetIndex == i && frameCounter4 % 20 == 0 && objectTable[i][7] < screenWidth - 13) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            requestCommand(24);
                                            screenState = 12297;
                                            frameCounter4 = 0;
                                            GameFlow.onGameOver();
                                        }
                                    }
                                }
                            } else if (objectTable[i][0] == 4) {
                                if (targetIndex != i || (phaseMode != 5 && phaseMode != 6))
                                    objectTable[i][4] += objectTable[i][3];

                                if (objectTable[i][4] > objectTable[objectTable[i][5]][4] - 13 - 2) {
                                    objectTable[i][4] = objectTable[objectTable[i][5]][4] - 13 - 2;
                                    if (phaseMode == 6 && targetIndex == i && frameCounter4 % 20 == 0 && objectTable[i][4] > 0) {
                                        baseScore -= 2 * boardWidth / 100;
                                        hitCount++;
                                        if (baseScore <= 0) {
                                            baseScore = 0;
                                            requestCommand(24);
                                            screenState = 12297;
                                            frameCounter4 = 0;
                                            GameFlow.onGameOver();
                                        }
                                    }
                                }
                            }
                        }

                        // After stepping, each direction hands trySetPosition a coordinate 1 px
                        // past a stop-line entry, with the 13 px length also taken off for
                        // directions 1 and 4, plus three fixed numbers per direction.
                        if (objectTable[i][0] == 1)
                            trySetPosition(i, GameConfig.stopLines[frameCounter3][1] - 13 - 1, 14, 6, 11);
                        else if (objectTable[i][0] == 2)
                            trySetPosition(i, GameConfig.stopLines[frameCounter3][4] + 1, 2, 10, 15);
                        else if (objectTable[i][0] == 3)
                            trySetPosition(i, GameConfig.stopLines[frameCounter3][9] + 1, 6, 14, 3);
                        else if (objectTable[i][0] == 4)
                            trySetPosition(i, GameConfig.stopLines[frameCounter3][12] - 13 - 1, 10, 2, 7);
                    }
                }

                // Runs for every occupied slot except in screen state 4120, so in 4121 damage
                // still updates though movement was skipped.
                if (screenState != 4120) {
                    updateEntityDamage(i);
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
                    // Which counter rises depends on bonusKind, bonusSubKind and phaseMode;
                    // bonusKind 5 counts phase 6 in counter 0 and phase 5 in counter 1.
                    if (bonusKind2 % 3 == 0 && bonusEnabled) {
                        if (bonusKind == 3 && bonusSubKind == 0 && phaseMode == 5) {
                            bonusCounts[0]++;
                            bonusFlash = 20;
                        }
                        if (bonusKind == 4 && bonusSubKind == 0 && phaseMode == 6) {
                            bonusCounts[0]++;
                            bonusFlash = 20;
                        }
                        if (bonusKind == 5 && bonusSubKind == 0) {
                            if (phaseMode == 6) {
                                bonusCounts[0]++;
                                bonusFlash = 20;
                            }
                            if (phaseMode == 5) {
                                bonusCounts[1]++;
                                bonusFlash = 20;
                            }
                        }
                    }

                    // Example: a direction 3 target freed in phase 6 sets bonusTimer to 310,
                    // unless a countdown is already running.
                    if (phaseMode == 6 && bonusTimer == 0) {
                        bonusTimer = objectTable[i][0] * 100 + 10;
                    }

                    // Only phases 1, 5 and 6 fall back to phase 0 with command 0; the alert and
                    // effect are cleared for every phase.
                    targetIndex = -1;

                    if (phaseMode == 1 || phaseMode == 5 || phaseMode == 6) {
                        currentCommand = 0;
                        phaseMode = 0;
                    }

                    alertShown = 0;
                    effectType = 0;
                    effectTimer = 0;
                } else {
                    // Non-target units count by column 14 and, for kinds 4 and 5, also column 2;
                    // bonusKind values with no case leave both counters unchanged.
                    if (bonusKind2 % 3 == 0 && bonusEnabled) {
                        switch (bonusKind) {
                            case 1:
                                if (objectTable[i][14] == 1) {
                                    bonusCounts[0]++;
                                    bonusFlash = 20;
                                }
                                break;
                            case 3:
                                if (bonusSubKind == 1) {
                                    if (objectTable[i][14] == 2) {
                                        bonusCounts[0]++;
                                        bonusFlash = 20;
                                    }
                                    if (objectTable[i][14] == 1) {
                                        bonusCounts[1]++;
                                        bonusFlash = 20;
                                    }
                                }
                                break;
                            case 4:
                                if (bonusSubKind == 0 && objectTable[i][14] == 0 && objectTable[i][2] == 1) {
                                    bonusCounts[1]++;
                                    bonusFlash = 20;
                                }
                                if (bonusSubKind == 1 && objectTable[i][14] == 1 && objectTable[i][2] == 2) {
                                    bonusCounts[0]++;
                                    bonusFlash = 20;
                                }
                                break;
                            case 5:
                                if (bonusSubKind == 2) {
                                    if (objectTable[i][14] == 1 && objectTable[i][2] == 3) {
                                        bonusCounts[0]++;
                                        bonusFlash = 20;
                                    }
                                    if (objectTable[i][14] == 0 && objectTable[i][2] == 4) {
                                        bonusCounts[1]++;
                                        bonusFlash = 20;
                                    }
                                }
                                break;
                        }
                    }

                    // In screen state 12292, chapter 1 advances bestRecord only at exactly 6 or
                    // from 14 upward, chapter 2 from 6 upward, and each advance restarts
                    // frameCounter4.
                    if (screenState == 12292) {
                        if (chapter == 1) {
                            if (bestRecord == 6 || bestRecord >= 14) {
                                bestRecord++;
                                frameCounter4 = 0;
                            }
                        }
                        if (chapter == 2) {
                            if (bestRecord >= 6) {
                                bestRecord++;
                                frameCounter4 = 0;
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
}
