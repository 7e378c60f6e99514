/*
 * Holds the game's shared state as static fields and draws the on-screen soft-key labels and three
 * timing panels. drawHUD reads screenState together with flags such as subState, exitPending,
 * chapter and answerState, and calls drawLabeledButton once or twice. drawLabeledButton sizes a
 * framed box around the label text and places it at the left or right edge according to
 * isButtonCode. drawTimerPanel, drawMeterPanel and drawScorePanel use frameCounter4 as their
 * clock: each animates a meter, grades the outcome into resultPoints as 10, 3 or 0, requests a
 * command once per result through the alertShown2 latch, and may add to coinCounts. drawStatusIcon
 * grades hitCount the same way and feeds awardPoints into hintTimer.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase extends Canvas {
    /**
     * Target of every drawing helper called here; drawLabeledButton narrows its clip for labels
     * raised above the bottom edge.
     */
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int countS;
    public static int mode;
    public static int timer;
    /**
     * Current screen code; drawHUD compares it against fixed values to choose labels, and
     * drawTimerPanel lifts its panel 10 pixels more for value 12292.
     */
    public static int screenState;
    /**
     * Secondary step within a screen: for screen 12306, values below 100 give the two-label pair
     * and exactly 100 gives a single label; for 12307, value 3 swaps in the 387/386 pair.
     */
    public static int subState;
    public static int frameCounter2;
    public static int frameCounter3;
    /**
     * Frame count that clocks the three panels; each compares it with thresholds such as 23, 35,
     * 40, 40 + meterRange and meterLimit.
     */
    public static int frameCounter4;
    /**
     * Drawing origin shared by the panel methods, which take 44 from originY (and 10 more on
     * screen 12292) while drawing and add it back before returning.
     */
    public static int originX;
    public static int originY;
    /**
     * Grade of the last panel result: 10 for an exact hit, 3 for a near one, 0 for a miss,
     * possibly raised by panelPoints or levelBonus; drawScorePanel also uses a zero value to keep
     * meterStart following the frame count.
     */
    public static int resultPoints;
    public static long startTime;
    public Thread gameThread;
    public static int lastInput;
    public static final int[] buttonSizes = {6, 8, 6, 8};
    public static int cursorX;
    public static boolean rightAligned;
    public static int hintTimer;
    public static int chapter;
    public static boolean blinkPhase;
    public static boolean hasAnswerFlag;
    public static int panelPoints;
    public static int awardPoints;
    /**
     * Latch that becomes 1 once a panel has requested its result command, so later calls for the
     * same result do not request it again; none of these methods clear it.
     */
    public static int alertShown2;
    public static int spinResult;
    public static int spinSlot;
    public static int spinTimer;
    public static int animTimer;
    public static int meterStart;
    /**
     * Position of the timer panel's target arrow, in 2-pixel steps leftward; an exact match with
     * timerPhase scores 10.
     */
    public static int meterTarget;
    /**
     * Number of frames after frame 40 over which the meter panel's bar drains; once frameCounter4
     * passes 40 + meterRange, meterPhase becomes 100.
     */
    public static int meterRange;
    /**
     * Frame count over which the score panel's bar drains; its thirds set the 10/3/0 grade
     * boundaries.
     */
    public static int meterLimit;
    public static boolean hasPrevPage;
    public static int bonusFlash;
    /**
     * bonusKind and bonusSubKind pick which coinCounts entry a scoring result increments; the
     * mapping differs between the three panels.
     */
    public static int bonusKind;
    public static int bonusKind2;
    public static int bonusSubKind;
    public static boolean bonusEnabled;
    public static int bonusState;
    public static Transition palette;
    /**
     * Zero while the timer panel is still running; any non-zero value is the stop position that
     * gets graded, and drawTimerPanel itself sets 24 once frameCounter4 passes 35.
     */
    public static int timerPhase;
    public static int branch;
    public static int levelBonus;
    public static int bonusFlag;
    public static boolean exitPending;
    public static int packLoadState;
    public static Image backgroundImage;
    public static Image digitImage;
    public static Image arrowImage;
    public static Image iconImage;
    public static Image frameImage;
    /**
     * Graded by drawStatusIcon: 0 gives 10 points, 1 to 5 give 3, more give 0.
     */
    public static int hitCount;
    public static int bestRecord;
    public static int answerState;
    public static int bonusTimer;
    /**
     * Icon index per slot shown while the meter panel blinks; each index selects a 9-pixel-wide
     * cell of iconImage.
     */
    public static int[] slotStates;
    /**
     * Icon chosen for each of the four meter slots, -1 for an empty slot; the first -1 gets the
     * yellow cursor frame.
     */
    public static int[] slotValues;
    /**
     * Below 100 while the meter panel's bar is live; 100 or above once it is graded, where 103
     * scores 3 and 104 scores 10, both plus levelBonus.
     */
    public static int meterPhase;
    /**
     * Counts for the score panel's six cells; while any is non-zero the bar keeps draining, and
     * all are zeroed once frameCounter4 passes meterLimit.
     */
    public static int[] slotCounts;
    /**
     * Two counters the panels increment on a scoring result when bonusEnabled is set and
     * bonusKind2 is a multiple of 3.
     */
    public static int[] coinCounts;

    static {
        // Starts true, so labels are drawn in their higher, taller position until something clears
        // it.
        blinkPhase = true;
        // Fixed sizes of four meter slots, six score cells and two coin counters; the drawing
        // loops index these arrays with those same bounds.
        slotStates = new int[4];
        slotValues = new int[4];
        slotCounts = new int[6];
        coinCounts = new int[2];
    }

    // Draws the soft-key labels that belong to the current screen state.
    public final void drawHUD() {
        // Any of these four cases draws the 386 and 387 pair at the end of the method: screen
        // 4098, 4099 while exitPending, 12296 while hasPrevPage, or 4100 when bonusFlag is
        // positive and cursorX is 0. Every other case enters this branch, and each label chain
        // below returns after drawing.
        if (screenState != 4098 && (screenState != 4099 || !exitPending) && (screenState != 12296 || !hasPrevPage)
                && (screenState != 4100 || bonusFlag <= 0 || cursorX != 0)) {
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
                    if (screenState == 4099 && !exitPending) {
                        drawLabeledButton(376, screenHeight);
                        return;
                    }
                    // 4100, 4101 and 4112 have all returned by this point, so the else branch is
                    // taken only by 12297.
                    if (screenState != 4100 && screenState != 4101 && screenState != 4112 && screenState != 12297) {
                        // subState below 100 groups 12306 with these three states; subState
                        // exactly 100 is handled further down, and larger values draw nothing.
                        if (screenState == 12291 || screenState == 12289 || screenState == 12290
                                || screenState == 12306 && subState < 100) {
                            drawLabeledButton(379, screenHeight);
                            drawLabeledButton(378, screenHeight);
                            return;
                        }
                        if (screenState == 12307) {
                            if (subState == 3) {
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
                            // packLoadState 0 gives 376; any other value gives 381.
                            if (packLoadState == 0) {
                                drawLabeledButton(376, screenHeight);
                                return;
                            }
                            drawLabeledButton(381, screenHeight);
                            return;
                        }
                        if (screenState == 12306 && subState == 100) {
                            drawLabeledButton(376, screenHeight);
                            return;
                        }
                        if (screenState == 12294) {
                            drawLabeledButton(381, screenHeight);
                            return;
                        }
                        if (screenState == 12295) {
                            // Once animTimer is non-zero, 12295 draws no label.
                            if (animTimer == 0) {
                                drawLabeledButton(376, screenHeight);
                                return;
                            }
                        } else {
                            if (screenState == 12304) {
                                drawLabeledButton(376, screenHeight);
                                return;
                            }
                            if (screenState == 12292) {
                                // Chapter and bestRecord decide whether 378 is drawn, raised 37
                                // pixels: chapter 1 when bestRecord is 0 to 5 or exactly 20,
                                // chapter 2 for 0 to 5 or 50 and up, chapter 3 for 0 to 7 or 32
                                // and up, chapter 4 always. A negative bestRecord never qualifies
                                // in chapters 1 to 3.
                                switch (chapter) {
                                    case 1:
                                        if (bestRecord >= 0 && bestRecord <= 5 || bestRecord == 20) {
                                            drawLabeledButton(378, screenHeight - 35 - 2);
                                        }
                                        break;
                                    case 2:
                                        if (bestRecord >= 0 && bestRecord <= 5 || bestRecord >= 50) {
                                            drawLabeledButton(378, screenHeight - 35 - 2);
                                        }
                                        break;
                                    case 3:
                                        if (bestRecord >= 0 && bestRecord <= 7 || bestRecord >= 32) {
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
                                // but accepts chapters 1 and 4 whatever bestRecord is. Example:
                                // chapter 1 with bestRecord 10 draws no 378, yet its answer label
                                // still sits 37 pixels up; chapter 2 with bestRecord 10 draws it
                                // at the bottom edge.
                                if (chapter == 2 && bestRecord >= 0 && bestRecord <= 5 || chapter == 2 && bestRecord >= 50
                                        || chapter == 1 || chapter == 4
                                        || chapter == 3 && bestRecord >= 0 && bestRecord <= 7
                                        || chapter == 3 && bestRecord >= 32) {
                                    // answerState 1 selects 377; any other value selects 379.
                                    if (answerState == 1) {
                                        drawLabeledButton(377, screenHeight - 35 - 2);
                                        return;
                                    }
                                    drawLabeledButton(379, screenHeight - 35 - 2);
                                    return;
                                }
                                if (answerState == 1) {
                                    drawLabeledButton(377, screenHeight);
                                    return;
                                }
                                drawLabeledButton(379, screenHeight);
                                return;
                            }
                            if (screenState == 12296) {
                                // hasAnswerFlag takes priority and draws 378 raised by 34 pixels;
                                // the hasPrevPage case never gets here because the first test in
                                // this method catches it.
                                if (hasAnswerFlag) {
                                    drawLabeledButton(378, screenHeight - 32 - 2);
                                    return;
                                }
                                // With exitPending set and hasAnswerFlag clear, 12296 draws
                                // nothing.
                                if (!exitPending && !hasPrevPage) {
                                    drawLabeledButton(376, screenHeight);
                                    return;
                                }
                            } else if (screenState == 12310) {
                                // bonusState 1 first fills a 14-pixel strip across the bottom in
                                // countS, and the label is then drawn over it.
                                if (bonusState == 1) {
                                    fillRect(0, screenHeight - 14, screenWidth, 14, countS);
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
        // finger is 0, or -1 when blinkPhase is false. At -1 the box moves 2 pixels down and loses
        // 2 pixels of height, and the text moves down 1. With labelY 200 the box spans y 186 to
        // 213 normally and 188 to 213 otherwise.
        int finger = 0;
        if (!blinkPhase) {
            finger--;
        }
        if (isButtonCode(code)) {
            // The highlight is drawn first and the frame over it, then the text 1 pixel from the
            // left edge.
            drawHighlight(screenGraphics, 0, -7, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
            drawFrame(screenGraphics, 0, -7, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
            drawLabel(1, labelY - TextPainter.font.fontHeight + 5 - finger, text);
            return;
        }
        drawHighlight(screenGraphics, 0, screenWidth - w - 3, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
        drawFrame(screenGraphics, 0, screenWidth - w - 3, labelY - 10 - 4 - finger * 2, w + 7 + 3, 28 + finger * 2);
        // Right-side text is right-aligned to screenWidth - 1 using measureText.
        drawLabel(screenWidth - 1 - TextPainter.measureText(text), labelY - TextPainter.font.fontHeight + 5 - finger, text);
    }

    // Codes whose label is drawn on the left side of the screen.
    public static final boolean isButtonCode(int i) {
        return i == 378 || i == 380 || i == 383 || i == 384 || i == 376 || i == 386 || i == -201;
    }

    /**
     * Draws the moving-arrow panel and grades the position where the arrow stopped against
     * meterTarget. The moving arrow advances 2 pixels left per frameCounter4 step until step 23.
     * Grading starts as soon as timerPhase is non-zero, which happens at the latest when
     * frameCounter4 passes 35.
     */
    public final void drawTimerPanel() {
        boolean hasPoints = false;
        // Screen 12292 lifts the panel 10 pixels more; the matching add at the end restores
        // originY.
        if (screenState == 12292) {
            originY -= 10;
        }
        originX -= -15;
        originY -= 44;
        drawPanel(0, originX, originY + 28, 90, 82, 0, originX + 15, originY + 56, 60, 10);
        int lineY = originY + 47;
        int lineRight = originX + 103 - 30;
        drawColoredLine(originX + 16, lineY, lineRight, lineY, 0, 0, 159);
        fillColorRect(originX + 15, lineY + 1, 60, 4, packRgb(0, 0, 159));
        drawColoredLine(originX + 16, lineY + 5, lineRight, lineY + 5, 0, 0, 159);
        drawColoredLine(originX + 16, lineY + 10, lineRight, lineY + 10, 0, 210, 255);
        // arrowY is originY + 79 after the offsets above; both arrows and the dark strip are laid
        // out from it.
        int arrowY = originY + 89 - 10;
        drawImage(frameImage, 0, 0, 60, 20, originX + 15, originY + 57);
        fillColorRect(originX + 15, arrowY - 5, 60, 16, packRgb(0, 32, 80));
        fillColorRect(originX + 15, arrowY - 5, 60, 16, packRgb(0, 32, 80));
        drawColoredLine(originX + 16, arrowY - 5 + 16, lineRight, arrowY - 5 + 16, 0, 32, 80);
        // Target arrow x = originX + 62 - 2 * meterTarget; for example, meterTarget 10 puts it at
        // originX + 42.
        drawImage(arrowImage, 0, 0, 17, 11, originX + 84 - 21 - meterTarget * 2 - 1, arrowY - 1);
        // Moving arrow x = originX + 63 - 2 * min(frameCounter4, 23), so from frame 23 on it stays
        // at originX + 17.
        drawImage(arrowImage, 0, 22, 17, 11, originX + 84 - 21 - (frameCounter4 < 23 ? frameCounter4 : 23) * 2, arrowY);
        // If timerPhase is still 0 after frameCounter4 passes 35 it becomes 24, and the frozen
        // arrow below is not drawn for that value.
        if (frameCounter4 > 35 && timerPhase == 0) {
            timerPhase = 24;
        }
        if (timerPhase != 0) {
            animTimer++;
            // Repaints a 41 by 12 area at the bottom centre from backgroundImage, using the same
            // source and destination position and covering whatever was drawn there.
            drawImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
            if (timerPhase < 24) {
                drawImage(arrowImage, 0, 11, 17, 11, originX + 83 - 21 - timerPhase * 2, arrowY - 1);
            }
            // An exact match scores 10; meterTarget from timerPhase - 3 to timerPhase + 2 scores
            // 3; anything else scores 0. Example: timerPhase 12 with meterTarget 10 lies in 9 to
            // 14 and scores 3.
            if (meterTarget == timerPhase) {
                resultPoints = 10;
                // panelPoints is added only when branch is not positive, and only after drawStatus
                // has been given the base grade with panelPoints beside it.
                if (panelPoints != 0 && branch <= 0) {
                    drawStatus(resultPoints, panelPoints);
                    resultPoints = 10 + panelPoints;
                } else {
                    drawStatus(resultPoints, panelPoints);
                }
                // alertShown2 limits the command request to once per result, and hasPoints is true
                // only on that call, so the coin award below also happens only then.
                if (alertShown2 == 0) {
                    requestCommand(25);
                    alertShown2 = 1;
                    hasPoints = true;
                }
            } else if (meterTarget >= timerPhase - 3 && meterTarget <= timerPhase + 2) {
                resultPoints = 3;
                if (panelPoints != 0 && branch <= 0) {
                    drawStatus(resultPoints, panelPoints);
                    resultPoints = 3 + panelPoints;
                } else {
                    drawStatus(resultPoints, panelPoints);
                }
                if (alertShown2 == 0) {
                    requestCommand(2);
                    alertShown2 = 1;
                    hasPoints = true;
                }
            } else {
                resultPoints = 0;
                // A miss passes 0 in place of panelPoints too.
                drawStatus(resultPoints, 0);
                if (alertShown2 == 0) {
                    requestCommand(17);
                    alertShown2 = 1;
                }
            }
            // Coins need a scoring grade on the first-result call, bonusEnabled, and bonusKind2
            // divisible by 3. Kind 2 adds to coinCounts[0]; kind 3 with sub 0, and kinds 4 and 5
            // with sub 1, add to coinCounts[1]. bonusFlash is set to 20 even when no kind matches.
            if (meterTarget >= timerPhase - 3 && meterTarget <= timerPhase + 2 && bonusKind2 % 3 == 0 && bonusEnabled && hasPoints) {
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
        originX -= -15;
        // These steps give back the 10 and 44 taken from originY at the start.
        if (screenState == 12292) {
            originY += 10;
        }
        originY -= -44;
    }

    /**
     * Draws the draining-bar panel with four icon slots, and grades meterPhase once it reaches 100
     * or more. For the first 40 frames the bar is full and the slots blink. After that the bar
     * shrinks over meterRange frames while the slots show slotValues.
     */
    public final void drawMeterPanel() {
        boolean hasPoints = false;
        originY -= 44;
        drawPanel(0, originX + 6, originY + 28, 108, 92, 0, originX + 15, originY + 56, 90, 47);
        // Below 100 the bar is drawn; from 100 on only the grading part runs.
        if (meterPhase < 100) {
            drawColoredLine(originX + 16, originY + 47, originX + 103, originY + 47, 0, 0, 159);
            fillColorRect(originX + 15, originY + 48, 90, 4, packRgb(0, 0, 159));
            drawColoredLine(originX + 16, originY + 52, originX + 103, originY + 52, 0, 0, 159);
            // The full bar is three bands of 29, 29 and 30 pixels in red, orange and yellow, each
            // with a lighter highlight line.
            if (frameCounter4 < 40) {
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
                // meterRange * 1000 / 88. With meterRange 100 at frame 90, remaining is 50, the
                // divisor 1136 and filled 44, so the last 44 pixels are covered in dark blue. The
                // && means the division runs only when remaining is positive; when remaining or
                // filled reaches 0, only the blue background shows.
                if ((remaining = meterRange - (frameCounter4 - 40)) > 0
                        && (filled = remaining * 1000 / (meterRange * 1000 / 88)) > 0) {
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
        // Once frameCounter4 passes 40 + meterRange, every call sets meterPhase to 100, replacing
        // any other value.
        if (frameCounter4 > 40 + meterRange) {
            meterPhase = 100;
        }
        // During the first 40 frames, each slot frame alternates between grey and yellow every
        // frame and shows its slotStates icon.
        if (frameCounter4 < 40 && meterPhase < 100) {
            for (int n = 0; n < 4; n++) {
                if (frameCounter4 % 2 == 0) {
                    drawColoredRect(originX + 18 + n * 22, originY + 69, 18, 19, 64, 72, 80);
                } else {
                    drawColoredRect(originX + 18 + n * 22, originY + 69, 18, 19, 255, 255, 0);
                }
                drawImage(iconImage, 0 + slotStates[n] * 9, 0, 9, 9, originX + 21 + 2 + n * 22, originY + 72 + 2);
            }
        } else if (frameCounter4 >= 40 || meterPhase >= 100) {
            // Grading runs once meterPhase is 100 or more and frameCounter4 is above 3; otherwise
            // the slot-entry view below is drawn.
            if (frameCounter4 > 3 && meterPhase >= 100) {
                animTimer++;
                drawImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
                if (meterPhase == 104) {
                    // 104 scores 10 + levelBonus, and 103 scores 3 + levelBonus clamped at 0.
                    // panelPoints is added only to a positive result when branch is not positive.
                    // Example: levelBonus -2 makes 104 worth 8 and 103 worth 1; levelBonus -5
                    // makes 103 worth 0, which takes the command 17 path.
                    resultPoints = 10 + levelBonus;
                    if (panelPoints != 0 && branch <= 0) {
                        drawStatus(resultPoints, panelPoints);
                        if (resultPoints > 0) {
                            resultPoints += panelPoints;
                        }
                    } else {
                        drawStatus(resultPoints, panelPoints);
                    }
                    // A positive result waits until frameCounter4 is above 5 before its one-time
                    // request; a zero result requests 17 and sets the latch without checking it.
                    if (alertShown2 == 0 && frameCounter4 > 5 && resultPoints > 0) {
                        requestCommand(25);
                        alertShown2 = 1;
                        hasPoints = true;
                    } else if (resultPoints == 0) {
                        requestCommand(17);
                        alertShown2 = 1;
                    }
                } else if (meterPhase == 103) {
                    resultPoints = 3 + levelBonus;
                    if (resultPoints < 0) {
                        resultPoints = 0;
                    }
                    if (panelPoints != 0 && branch <= 0) {
                        drawStatus(resultPoints, panelPoints);
                        if (resultPoints > 0) {
                            resultPoints += panelPoints;
                        }
                    } else {
                        drawStatus(resultPoints, panelPoints);
                    }
                    if (alertShown2 == 0 && frameCounter4 > 5 && resultPoints > 0) {
                        requestCommand(2);
                        alertShown2 = 1;
                        hasPoints = true;
                    } else if (resultPoints == 0) {
                        requestCommand(17);
                        alertShown2 = 1;
                    }
                } else if (meterPhase >= 100) {
                    resultPoints = 0;
                    drawStatus(resultPoints, 0);
                    if (alertShown2 == 0 && frameCounter4 > 5) {
                        requestCommand(17);
                        alertShown2 = 1;
                    }
                }
                // The coin mapping here differs from the timer panel: kind 2, kind 3 with sub 0,
                // and kind 4 with sub 1 add to coinCounts[1]; kind 5 with sub 1 adds to
                // coinCounts[0].
                if ((meterPhase == 103 || meterPhase == 104) && resultPoints > 0 && bonusKind2 % 3 == 0 && bonusEnabled && hasPoints) {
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
                // Slot-entry view: filled slots show their slotValues icon, and -1 leaves the slot
                // empty.
                for (int n = 0; n < 4; n++) {
                    drawColoredRect(originX + 18 + n * 22, originY + 69, 18, 19, 64, 72, 80);
                    if (slotValues[n] != -1) {
                        drawImage(iconImage, 0 + slotValues[n] * 9, 0, 9, 9, originX + 21 + 2 + n * 22, originY + 72 + 2);
                    }
                }
                // Only the first empty slot, scanning left to right, gets the yellow frame; when
                // all four are filled, none does.
                if (slotValues[0] == -1) {
                    drawColoredRect(originX + 18 + 0, originY + 69, 18, 19, 255, 255, 0);
                } else if (slotValues[1] == -1) {
                    drawColoredRect(originX + 18 + 22, originY + 69, 18, 19, 255, 255, 0);
                } else if (slotValues[2] == -1) {
                    drawColoredRect(originX + 18 + 44, originY + 69, 18, 19, 255, 255, 0);
                } else if (slotValues[3] == -1) {
                    drawColoredRect(originX + 18 + 66, originY + 69, 18, 19, 255, 255, 0);
                }
            }
        }
        originY -= -44;
    }

    /**
     * Draws a centred panel with six numbered cells and a draining bar, then grades how early the
     * cells were cleared. While any slotCounts entry is non-zero the bar drains over meterLimit
     * frames. When all are zero, the frame count at that moment is kept in meterStart and compared
     * with thirds of meterLimit.
     */
    public final void drawScorePanel() {
        boolean hasPoints = false;
        originY -= 44;
        // Centres the 110-pixel-wide panel; a 176-pixel screen gives panelX 33.
        int panelX = (screenWidth - 110) / 2;
        drawPanel(0, panelX, originY + 28, 110, 86, 0, panelX + 15 - 6, originY + 56, 92, 47);
        int baseX = panelX - 6;
        if (slotCounts[0] + slotCounts[1] + slotCounts[2] + slotCounts[3] + slotCounts[4] + slotCounts[5] != 0) {
            // baseX is nudged right by 1 for the bar and moved back before the cells are drawn.
            baseX++;
            drawColoredLine(baseX + 16, originY + 47, baseX + 103, originY + 47, 0, 0, 159);
            fillColorRect(baseX + 15, originY + 48, 90, 4, packRgb(0, 0, 159));
            drawColoredLine(baseX + 16, originY + 52, baseX + 103, originY + 52, 0, 0, 159);
            int remaining;
            int filled;
            // Uses the same 88-pixel scaling as the meter panel, but counts from frame 0 against
            // meterLimit: meterLimit 88 at frame 44 leaves filled at 44.
            if ((remaining = meterLimit - frameCounter4) > 0 && (filled = remaining * 1000 / (meterLimit * 1000 / 88)) > 0) {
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
                drawLabel(baseX + 19 + n % 3 * 28 + 0, originY + 60 + n / 3 * 20 + 1,
                        new StringBuffer().append("").append(n + 1).toString());
                // A non-zero count selects an 11-pixel digit cell at source x 33 - 11 * count, so
                // counts 1, 2 and 3 read from x 22, 11 and 0.
                if (slotCounts[n] != 0) {
                    drawImage(digitImage, 33 - slotCounts[n] * 11, 0, 11, 11, baseX + 25 - 2 + n % 3 * 28 + 3,
                            originY + 61 + n / 3 * 20 + 1);
                }
            }
            // spinSlot is 1-based. The overlay picks one of two 17-pixel cells by the parity of
            // spinResult and lasts as many calls as spinTimer started with.
            if (spinTimer > 0) {
                drawImage(digitImage, 0 + spinResult % 2 * 17, 11, 17, 14, baseX + 21 - 2 + (spinSlot - 1) % 3 * 28 + 3,
                        originY + 57 + (spinSlot - 1) / 3 * 20 + 1);
                spinTimer--;
            }
        } else {
            animTimer++;
            drawImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
            baseX++;
            drawColoredLine(baseX + 16, originY + 47, originX + 103, originY + 47, 0, 0, 159);
            fillColorRect(baseX + 15, originY + 48, 90, 4, packRgb(0, 0, 159));
            drawColoredLine(baseX + 16, originY + 52, baseX + 103, originY + 52, 0, 0, 159);
            // meterStart follows frameCounter4 only while resultPoints is 0, so the first scoring
            // grade freezes it, while a miss keeps it following.
            if (resultPoints == 0) {
                meterStart = frameCounter4;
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
                if (alertShown2 == 0) {
                    requestCommand(25);
                    alertShown2 = 1;
                    hasPoints = true;
                }
            } else if (meterStart < meterLimit / 3 * 2) {
                resultPoints = 3;
                drawStatus(resultPoints, panelPoints);
                if (alertShown2 == 0) {
                    requestCommand(2);
                    alertShown2 = 1;
                    hasPoints = true;
                }
            } else {
                resultPoints = 0;
                drawStatus(resultPoints, panelPoints);
                if (alertShown2 == 0) {
                    requestCommand(17);
                    alertShown2 = 1;
                }
            }
            // Here kind 1, kind 3 with sub 0, and kind 4 with sub 1 all add to coinCounts[1].
            if (meterStart < meterLimit / 3 * 2 && bonusKind2 % 3 == 0 && bonusEnabled && hasPoints) {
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
        if (frameCounter4 > meterLimit) {
            for (int n = 0; n < 6; n++) {
                slotCounts[n] = 0;
            }
        }
        originX -= -6;
        originY -= -44;
    }

    /**
     * Places a value at one of four spots chosen by the hundreds of bonusTimer, and grades
     * hitCount into resultPoints and awardPoints. When bonusTimer % 100 is exactly 10, awardPoints
     * moves into hintTimer and is reset. Example: bonusTimer 210 with hitCount 3 takes y from
     * spriteRectsB row frameCounter3, column 13, and adds 3 to hintTimer.
     */
    public final void drawStatusIcon() {
        int statusX = 0;
        int statusY = 0;
        // Hundreds 1 and 3 share an x 17 pixels left of centre, at the bottom and top. Hundreds 2
        // sits at x 10 and hundreds 4 at 42 from the right, both taking y from
        // GameCanvas.spriteRectsB. Any other value leaves the position at 0, 0.
        if (bonusTimer / 100 == 1) {
            statusX = (screenWidth / 2) - 25;
            statusX += 8;
            statusY = screenHeight - 11;
        } else if (bonusTimer / 100 == 2) {
            statusX = 10;
            statusY = GameCanvas.spriteRectsB[frameCounter3][13] - 11;
        } else if (bonusTimer / 100 == 3) {
            statusX = (screenWidth / 2) - 25;
            statusX += 8;
            statusY = 7;
        } else if (bonusTimer / 100 == 4) {
            statusX = screenWidth - 42;
            statusY = GameCanvas.spriteRectsB[frameCounter3][5] + 4;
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
}
