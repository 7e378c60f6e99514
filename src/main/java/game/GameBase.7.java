/*
 * Draws the game's full-screen panels. These are a paged text screen, board and result screens
 * with a captioned bottom strip and a pointer, sign or arrow marker picked per message from level
 * tables, and animated stats, score and tally dialogs. Text is wrapped once into textBuffer and
 * lineBreaks when needsRedraw or pendingRefresh asks for it. After that, rangeStart and rangeEnd
 * choose which wrapped lines drawList shows. The dialog methods shift originX and originY by a
 * slide offset taken from frameCounter4 and undo that shift before returning, so each shift must
 * stay paired with its undo.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu, panel and dialog drawing code of GameBase, together with its static tables
// and state fields. The class's other members are declared in its other parts.
public class GameBase extends Canvas {
    public Thread gameThread;
    public static Graphics screenGraphics;
    public static final int[] barOffsets = {0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176};
    /**
     * Indexed by pattern 0 to 3 in drawSelectionState; each entry plus 7 is the source x of a
     * 4-pixel-high strip cut from arrowImage4, e.g. pattern 2 reads from x 26.
     */
    public static final int[] widthTable = {14, 15, 19, 24};
    public static final int[] offsetTable = {0, 4, 9, 13};
    /**
     * Source widths of those strips, paired with widthTable and offsetTable by the same pattern
     * index.
     */
    public static final int[] menuRowHeights = {4, 5, 4, 1};
    public static final int[] menuRowSpans = {4, 5, 4, 1};
    /**
     * Destination x offsets from iconX for the two strips drawn per pattern in drawSelectionState.
     */
    public static final int[] menuIconIds = {6, 2, 0, 7};
    public static final int[] menuSelectionStates = {0, 1, 5, 0};
    /**
     * Destination y offsets added to originY + 72 for the same strips.
     */
    public static final int[] animFrames = {2, 4, 6, 3};
    public static final int[] animOffsets = {0, 0, 2, 7};
    public static final int[] animDeltas = {5, 5, -2, -2};
    public static final int[] buttonSizes = {6, 8, 6, 8};
    public static ColorUtil palette;
    public static int screenState;
    public static int screenWidth;
    public static int screenHeight;
    public static int fontSizeAlt;
    public static int pageIndex;
    public static int pageOffset;
    public static int pageIndex2;
    /**
     * Window of wrapped lines drawn by drawList, end exclusive; drawResultScreen's message-box
     * mode also reuses rangeEnd to hold a measured line count.
     */
    public static int rangeStart;
    public static int rangeEnd;
    public static long startTime;
    public static int originX;
    public static int originY;
    public static int frameCounter4;
    /**
     * Passed together with lineBreaks to wrapText, whose returned line count is stored in
     * activeSlot.
     */
    public static char[] textBuffer = new char[1024];
    public static int[] lineBreaks = new int[60];
    public static int boardX;
    /**
     * Number of wrapped lines from the last wrapText call; divided by lines per page to get
     * drawHudStats.
     */
    public static int activeSlot;
    public static int baseScore;
    public static int bonusScore;
    /**
     * Colour stops for drawProgressBar: red at the left, yellow at the middle, green at the right
     * end.
     */
    public static final int[] gradientStartRgb = {255, 0, 0};
    public static final int[] gradientMidRgb = {255, 255, 0};
    public static final int[] gradientEndRgb = {0, 255, 0};
    /**
     * Total shown after the slash in drawStatsPanel2 and used there as the divisor that scales the
     * bar.
     */
    public static int frameCounter;
    public static int comboCount;
    public static int bonusCount;
    public static int flashCount;
    public static int effectType;
    public static int effectTimer;
    public static int bgColor;
    public static int backgroundColor;
    public static int selectionTick;
    public static int shadowOffsetY;
    public static int frameCounter3;
    public static int chapter;
    public static int bestRecord;
    public static int pendingAction;
    public static int rewardAmount;
    public static int comboCount3;
    public static int bestScore;
    public static int drawDialog;
    /**
     * Page count, rounded up from activeSlot by the lines per page.
     */
    public static int drawHudStats;
    public static int messageIndex;
    /**
     * When set, the next screen draw re-wraps its text and then clears the flag.
     */
    public static boolean needsRedraw;
    public static int continueFlag;
    public static int hintLevel;
    public static int bonusKind2;
    public static int itemTotal;
    public static int currentCount;
    public static int unitValue;
    public static int highScore;
    public static int bonusFlag;
    public static int focusState;
    public static int comboScore;
    public static int flashTimer;
    public static int extraScore;
    public static int[] subScores = new int[3];
    public static int bonusKind;
    public static boolean bonusEnabled;
    public static int[] coinCounts = new int[2];
    public static boolean[] flagsDone = new boolean[2];
    public static int bonusSubKind;
    /**
     * Any positive value also forces a re-wrap and header redraw; nothing here resets it.
     */
    public static int pendingRefresh;
    public static Image backgroundImage;
    public static Image bubbleImage;
    public static Image arrowImage2;
    public static Image headerImage;
    public static Image cursorImage;
    public static Image iconImage2;
    public static Image arrowImage3;
    public static Image arrowImage4;
    public static Image footerImage;
    /**
     * Baseline that drawResultScreen sits its markers on.
     */
    public static int bottomY;
    public static short[][][] mapData;
    public static Image[] spriteImages;

    public final void refreshPanel() {
        // The header is repainted during the first six frames or while a refresh is pending; the
        // buttons are redrawn on every call.
        if (frameCounter4 >= 1 && frameCounter4 <= 6 || pendingRefresh > 0) {
            drawHeader();
        }
        drawButtons();
    }

    public final void drawHeader() {
        // LevelData.levelTime is used as a text width elsewhere (drawTopBar centres text on it),
        // so this wraps 4 pixels narrower than the board text.
        int textX = LevelData.levelTime - 4;
        // Centres a 30-pixel band vertically, e.g. screenHeight 208 gives topY 89.
        int topY = (screenHeight - 30) / 2;
        int textId;
        // Screen state 12289 shows text 25; every other state shows text 14.
        if (screenState == 12289) {
            textId = 25;
        } else {
            textId = 14;
        }
        if (needsRedraw || pendingRefresh > 0) {
            // Re-wrap the text and count pages of five lines
            activeSlot = wrapText(textBuffer, getButtonText(textId), boardX, textX, lineBreaks);
            // Ceiling division into pages of five lines: 12 lines give 3 pages and 10 lines give
            // 2.
            if (activeSlot % 5 == 0) {
                drawHudStats = activeSlot / 5;
            } else {
                drawHudStats = activeSlot / 5 + 1;
            }
            needsRedraw = false;
        }
        // Clears the whole screen to black before anything else is drawn, so no earlier frame
        // shows through.
        fillColorRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));
        // Header and footer images are both placed with their bottom edge on topY, and the footer
        // is drawn over the header.
        drawImage(headerImage, 10, topY - headerImage.getHeight());
        drawImage(footerImage, 10, topY - footerImage.getHeight());
        rangeStart = 5 * drawDialog;
        rangeEnd = 5 * (drawDialog + 1);
        TextRenderer.setFontStyle(0);
        drawList(10, topY + 7);
    }

    public final void drawGameBoard() {
        int index = 0;
        // Without map data or sprites the whole method does nothing, including the button redraw.
        if (mapData != null && spriteImages != null) {
            // Integer division gives the 1-based row of routeTable, e.g. bonusKind2 6 gives row
            // index 1.
            bonusKind = bonusKind2 / 3;
            if (needsRedraw || pendingRefresh > 0) {
                // A re-wrap always returns to the first page, and board text uses pages of three
                // lines.
                drawDialog = 0;
                drawHudStats = 0;
                // The text id is a table base plus messageIndex, taken from the route row when
                // bonusEnabled is set and from positionTable by bonusKind2 otherwise.
                if (bonusEnabled) {
                    activeSlot = wrapText(textBuffer, getButtonText(LevelData.routeTable[bonusKind - 1][bonusSubKind] + messageIndex), boardX, LevelData.levelTime, lineBreaks);
                } else {
                    activeSlot = wrapText(textBuffer, getButtonText(LevelData.positionTable[bonusKind2 - 1] + messageIndex), boardX, LevelData.levelTime, lineBreaks);
                }
                if (activeSlot % 3 == 0) {
                    drawHudStats = activeSlot / 3;
                } else {
                    drawHudStats = activeSlot / 3 + 1;
                }
                rangeStart = 0;
                rangeEnd = 3;
                needsRedraw = false;
            }
            // The background and caption strip are only repainted during the first four frames or
            // when a refresh is pending.
            if (needsRedraw || pendingRefresh > 0 || frameCounter4 < 5) {
                renderFrame();
                drawTopBar();
            }
            byte action;
            // bonusEnabled always gives action 4, which draws the same arrow as 2; otherwise the
            // message's action comes from the table for bonusKind2, with defaultActionTable for
            // kinds not listed.
            if (bonusEnabled) {
                action = 4;
            } else if (bonusKind2 == 3) {
                action = LevelData.penaltyTable[messageIndex];
            } else if (bonusKind2 == 4) {
                action = LevelData.hitTable[messageIndex];
            } else if (bonusKind2 == 5) {
                action = LevelData.crashTable[messageIndex];
            } else if (bonusKind2 == 6) {
                action = LevelData.chainTable[messageIndex];
            } else if (bonusKind2 == 7) {
                action = LevelData.finishTable[messageIndex];
            } else {
                action = LevelData.defaultActionTable[messageIndex];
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
        drawImageRegion(backgroundImage, 0, 0, screenWidth, screenHeight - 32 - 2, 0, 0);
        fillColorRect(0, screenHeight - 32 - 2 - 13, screenWidth, 47, packRgb(0, 0, 0));
        // Drawing also clears bonusEnabled whenever bonusKind2 is not a multiple of 3, which
        // changes the text and marker drawGameBoard picks next time.
        if (bonusKind2 % 3 != 0) {
            bonusEnabled = false;
        }
        TextRenderer.setFontStyle(0);
        // Caption starts at screenHeight-43 and is centred on a width of LevelData.levelTime.
        drawList((screenWidth - LevelData.levelTime) / 2, screenHeight - 31 - -1 - 13);
    }

    public final void drawResultScreen() {
        if (drawDialog == 100) {
            // Message-box mode: text 46 is measured at width 77, and the box grows 10 pixels per
            // line, e.g. 3 lines give a height of 50.
            rangeEnd = MessageBox.measureLines(MessageBox.boxFont, getButtonText(46), 77);
            fillRect(0, 0, screenWidth, screenHeight, packRgb(40, 100, 150));
            int boxX = (screenWidth - 97) / 2;
            int boxY = originY - 32 + 30;
            drawFrame(0, boxX, boxY, 97, 20 + rangeEnd * 10, 0, 0, 0, 0, 0);
            drawImage(bubbleImage, boxX - 7, boxY - 9);
            TextRenderer.setFontStyle(0);
            MessageBox.drawBox(boxX + 12, originY - 32 + 34 + 7, 46, 102, 10);
            drawButtons();
        } else {
            byte actionCode = 0;
            // Unlike the other screens, only needsRedraw triggers the re-wrap here, not
            // pendingRefresh.
            if (needsRedraw) {
                drawDialog = 0;
                drawHudStats = 0;
                activeSlot = wrapText(textBuffer, getButtonText(LevelData.distanceSteps[bonusKind2 - 1] + messageIndex), boardX, LevelData.levelTime, lineBreaks);
                if (activeSlot % 3 == 0) {
                    drawHudStats = activeSlot / 3;
                } else {
                    drawHudStats = activeSlot / 3 + 1;
                }
                rangeStart = 0;
                rangeEnd = 3;
                needsRedraw = false;
            }
            drawMenuHeader();
            // Kinds 1 to 15 each have their own table indexed by messageIndex; any other kind
            // keeps code 0 and gets the pointer.
            switch (bonusKind2) {
                case 1:
                    actionCode = LevelData.spawnPattern[messageIndex];
                    break;
                case 2:
                    actionCode = LevelData.carFrames[messageIndex];
                    break;
                case 3:
                    actionCode = LevelData.truckFrames[messageIndex];
                    break;
                case 4:
                    actionCode = LevelData.busFrames[messageIndex];
                    break;
                case 5:
                    actionCode = LevelData.pedFrames[messageIndex];
                    break;
                case 6:
                    actionCode = LevelData.bikeFrames[messageIndex];
                    break;
                case 7:
                    actionCode = LevelData.vanFrames[messageIndex];
                    break;
                case 8:
                    actionCode = LevelData.taxiFrames[messageIndex];
                    break;
                case 9:
                    actionCode = LevelData.policeFrames[messageIndex];
                    break;
                case 10:
                    actionCode = LevelData.ambulanceFrames[messageIndex];
                    break;
                case 11:
                    actionCode = LevelData.tramFrames[messageIndex];
                    break;
                case 12:
                    actionCode = LevelData.cyclistFrames[messageIndex];
                    break;
                case 13:
                    actionCode = LevelData.skaterFrames[messageIndex];
                    break;
                case 14:
                    actionCode = LevelData.walkerFrames[messageIndex];
                    break;
                case 15:
                    actionCode = LevelData.zeroFrame[messageIndex];
                    break;
                default:
                    break;
            }
            switch (actionCode) {
                case 0:
                    // Markers are anchored to bottomY; the sign sits at the right edge here, while
                    // drawGameBoard puts it at the left.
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
        drawImageRegion(backgroundImage, 0, 0, screenWidth, screenHeight - 32 - 2, 0, 0);
        // Same strip and centred caption as drawTopBar, but without touching bonusEnabled.
        fillColorRect(0, screenHeight - 32 - 2 - 13, screenWidth, 47, packRgb(0, 0, 0));
        TextRenderer.setFontStyle(0);
        drawList((screenWidth - LevelData.levelTime) / 2, screenHeight - 31 - -1 - 13);
    }

    public final void drawStatsPanel2() {
        int zero = 0;
        // Slot positions are set up before any drawSlotIcon call in this frame.
        initSlotPositions();
        // With bonusEnabled set, the coin counts, done flags, bonusSubKind and messageIndex are
        // reset on every draw.
        if (bonusEnabled) {
            coinCounts[0] = 0;
            coinCounts[1] = 0;
            flagsDone[0] = false;
            flagsDone[1] = false;
            bonusSubKind = 0;
            messageIndex = 0;
        }
        // Slide-in offset for the first frames
        int dy = 0;
        // Slide-in offsets 60, 30, 15 and 7 over the first four frames, then 0; with the 50
        // subtracted below, frame 1 sits 10 pixels low and frame 5 onward rests 50 pixels up.
        if (frameCounter4 == 1) {
            dy = 60;
        } else if (frameCounter4 == 2) {
            dy = 30;
        } else if (frameCounter4 == 3) {
            dy = 15;
        } else if (frameCounter4 == 4) {
            dy = 7;
        }
        int extra = 0;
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
        originY += 0;
        TextRenderer.setFontStyle(0);
        String label = getButtonText(32);
        TextRenderer.drawOutlinedText(screenGraphics, (screenWidth - 100) / 2 + 8, originY + 49, label, 0, 3);
        // The count is right-aligned to end at originX+73, and "/total" starts there in font style
        // 1.
        int numWidth = TextRenderer.measureText(new StringBuffer().append("").append(currentCount).toString());
        int rightX = originX + 78 - 4;
        rightX--;
        TextRenderer.setFontStyle(0);
        drawString(rightX - numWidth, originY + 49, new StringBuffer().append("").append(currentCount).toString());
        TextRenderer.setFontStyle(1);
        drawString(rightX, originY + 49, new StringBuffer().append("/").append(frameCounter).toString());
        originY += 0;
        // Full 82 pixels once the count reaches the total, otherwise proportional with integer
        // maths, e.g. 5 of 10 gives 41.
        int barWidth = currentCount / frameCounter >= 1 ? 82 : 82 * currentCount / frameCounter;
        drawProgressBar(originY + 63, barWidth);
        // The marker icon follows the end of the filled bar.
        int barX = originX + 8 + 5 + barWidth;
        drawImageRegion(arrowImage4, 0, 6, 6, 6, barX + 0, originY + 59 + 2);
        originY += 0;
        drawLabelBox(itemTotal, originY + 72);
        // Five calls with 0 come first, then one with 3 per full group of three in itemTotal-1,
        // then the remainder; e.g. itemTotal 8 gives two calls with 3 and one for row 2 with 1.
        for (int slot = 0; slot < 5; slot++) {
            drawSlotIcon(slot, 0);
        }
        for (int slot = 0; slot < (itemTotal - 1) / 3; slot++) {
            drawSlotIcon(slot, 3);
        }
        int lastRow = (itemTotal - 1) / 3;
        for (int col = 0; col < (itemTotal - 1) % 3; col++) {
            drawSlotIcon(lastRow, (itemTotal - 1) % 3);
        }
        // Buttons 381 and 383 only appear while bonusFlag is below 1.
        if (bonusFlag < 1) {
            drawLabeledButton(381, screenHeight);
            drawLabeledButton(383, screenHeight);
        }
        originY -= 0;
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

    public final void drawLabelBox(int value, int y) {
        int boxX;
        // Two overlapping fills, 82 by 11 and 84 by 9, make a box with notched corners.
        fillColorRect((boxX = (screenWidth - 84) / 2) + 1, y, 82, 11, packRgb(0, 0, 159));
        fillColorRect(boxX, y + 1, 84, 9, packRgb(0, 0, 159));
        TextRenderer.setFontStyle(0);
        // One label per group of three values: 1 to 3 give text 77 and 4 to 6 give text 78.
        String text = getButtonText(77 + (value - 1) / 3);
        MessageBox.drawText((screenWidth - TextRenderer.measureText(text)) / 2 + 1, y + 3, text);
    }

    public final void drawScorePanel2() {
        // Same slide-in as the stats panel, resting 45 pixels up from frame 5 onward.
        int dy = 0;
        if (frameCounter4 == 1) {
            dy = 60;
        } else if (frameCounter4 == 2) {
            dy = 30;
        } else if (frameCounter4 == 3) {
            dy = 15;
        } else if (frameCounter4 == 4) {
            dy = 7;
        }
        dy -= 45;
        originY += dy;
        int pad = 0;
        int boxX = (screenWidth - 100) / 2;
        int boxY = originY + 39;
        // The inner box at originX+18, originY+74, sized 84 by 23, frames the second score line.
        drawFrame(0, boxX, boxY, 100, 70, 0, originX + 9 + 9, originY + 52 + 20 + 2, 84, 23);
        drawImage(bubbleImage, boxX - 7, boxY - 9);
        drawSplitText(getButtonText(375), boxX + 10, boxY - 38);
        originY += 2;
        TextRenderer.setFontStyle(0);
        MessageBox.drawBox(originX + 20, originY + 52, 16, 40, 10);
        MessageBox.drawBox(originX + 20, originY + 52 + 20 + 5, 17, 40, 10);
        String label1 = new StringBuffer().append(getButtonText(15)).append(" ").append(bestScore).toString();
        // Both score lines are right-aligned to end at x 104.
        MessageBox.drawText(104 - TextRenderer.textWidth(label1), originY + 52, label1);
        // The high score is raised before the second line is drawn, so it never shows less than
        // the current best.
        if (bestScore > highScore) {
            highScore = bestScore;
        }
        TextRenderer.setFontStyle(0);
        String label2 = new StringBuffer().append(getButtonText(15)).append(" ").append(highScore).toString();
        MessageBox.drawText(104 - TextRenderer.textWidth(label2), originY + 52 + 20 + 5, label2);
        if (bonusFlag < 1) {
            drawLabeledButton(381, screenHeight);
            drawLabeledButton(383, screenHeight);
        }
        originY -= 2;
        originY -= dy;
        // The save happens only on the first frame of the panel, so it runs once each time the
        // animation starts over.
        if (frameCounter4 == 1) {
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
        drawFrameBorder(screenGraphics, mode, x, y, width, height);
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
            TextRenderer.setFontStyle(2);
            y -= 2;
            int labelWidth;
            if ((labelWidth = 74 - TextRenderer.textWidth(getButtonText(getTrackLength()))) < 28) {
                x -= (28 - labelWidth) / 2;
            }
            drawString(x + 17, y + 7, getButtonText(getTrackLength()));
        }
    }

    public final void drawSelectionState() {
        int dy = 0;
        int labelShift = 0;
        // Page 0 slides in with 60, 30, 15 and 7; page 1 slides out with offsets doubling from -5
        // to -240 over frames 1 to 7; both rest at 0 afterwards.
        if (drawDialog == 0) {
            if (frameCounter4 == 1) {
                dy = 60;
            } else if (frameCounter4 == 2) {
                dy = 30;
            } else if (frameCounter4 == 3) {
                dy = 15;
            } else if (frameCounter4 == 4) {
                dy = 7;
            }
        } else if (drawDialog == 1) {
            if (frameCounter4 == 1) {
                dy = -5;
            } else if (frameCounter4 == 2) {
                dy = -10;
            } else if (frameCounter4 == 3) {
                dy = -20;
            } else if (frameCounter4 == 4) {
                dy = -40;
            } else if (frameCounter4 == 5) {
                dy = -60;
            } else if (frameCounter4 == 6) {
                dy = -120;
            } else if (frameCounter4 == 7) {
                dy = -240;
            }
        }
        dy -= 25;
        // The total shift is dy-42, and the last line adds the same amount back.
        originY += dy - 17;
        // The animation phase advances once every three frames.
        int tier = frameCounter4 / 3;
        int boxX = (screenWidth - 106) / 2;
        int boxY = originY + 38;
        drawFrame(0, boxX, boxY, 106, 84, originY + 109 - 12 + 0, originX + 10, originY + 113 - 16, 100, 17);
        drawImage(bubbleImage, boxX - 7, boxY - 9);
        drawSplitText(getButtonText(374), boxX + 10, boxY - 38);
        int iconX = originX + 55;
        drawImageRegion(arrowImage4, 0, 6, 6, 6, iconX + 1, originY + 49);
        // Four-phase icon cycle; phase 3 draws only the base frame.
        if (tier % 4 == 0) {
            drawImageRegion(arrowImage4, 7, 6, 4, 4, iconX + 1, originY + 49);
        } else if (tier % 4 == 1) {
            drawImageRegion(arrowImage4, 11, 6, 6, 6, iconX + 1 + 1, originY + 49);
        } else if (tier % 4 == 2) {
            drawImageRegion(arrowImage4, 17, 6, 4, 4, iconX + 1 + 3, originY + 49 + 2);
        }
        // Alternates between two 8-pixel frames every five frames.
        if (frameCounter4 % 10 < 5) {
            drawImageRegion(arrowImage2, 8, 0, 8, 12, iconX + 1, originY + 61 - 4);
        } else {
            drawImageRegion(arrowImage2, 0, 0, 8, 12, iconX + 1, originY + 61 - 4);
        }
        drawImageRegion(arrowImage4, 26, 4, 9, 9, iconX, originY + 80 - 8);
        int pattern;
        // Patterns 0 to 3 draw two strips from the offset tables; patterns 4 to 6 leave the gap
        // empty.
        if ((pattern = tier % 7) <= 3) {
            drawImageRegion(arrowImage4, 7 + widthTable[pattern], 0, menuRowHeights[pattern], 4, iconX + menuIconIds[pattern], originY + 80 + GameBase.animFrames[pattern] - 8);
            drawImageRegion(arrowImage4, 7 + offsetTable[pattern], 0, menuRowSpans[pattern], 4, iconX + menuSelectionStates[pattern], originY + 80 + animOffsets[pattern] - 8);
        }
        // Bobs the icon up by one pixel on even phases.
        int blinkOff = tier % 2 == 0 ? 1 : 0;
        drawImageRegion(iconImage2, 0, 0, 9, 7, iconX, originY + 99 - blinkOff - 12);
        drawImageRegion(iconImage2, 28, 1, 7, 7, iconX + 1, originY + 100 - blinkOff - 12);
        // Five rows 12 pixels apart, with the last row pushed 3 pixels lower; the second column
        // only exists when bonusKind2 exceeds 1.
        for (int row = 0; row < 5; row++) {
            if (row == 4) {
                labelShift = 3;
            }
            TextRenderer.setFontStyle(0);
            MessageBox.drawText(originX + 38, originY + 51 + row * 12 + labelShift, "P");
            if (bonusKind2 > 1) {
                TextRenderer.setFontStyle(1);
                MessageBox.drawText(originX + 101, originY + 51 + row * 12 + labelShift, "P");
            }
        }
        drawNumberWithSign(30, 51, baseScore, 0);
        if (bonusKind2 > 1) {
            drawNumberWithSign(93, 51, bonusScore, 1);
        }
        // Integer division drops the remainder before scaling, e.g. comboCount 47 and unitValue 5
        // give 20; the result is kept in comboScore and used in the total below.
        comboScore = comboCount / 10 * unitValue;
        drawNumberWithSign(30, 87, comboScore, 0);
        if (bonusKind2 > 1) {
            subScores[0] = bonusCount / 10 * unitValue;
            drawNumberWithSign(93, 87, subScores[0], 1);
        }
        drawNumberWithSign(30, 63, flashTimer, 0);
        if (bonusKind2 > 1) {
            drawNumberWithSign(93, 63, subScores[1], 1);
        }
        drawNumberWithSign(30, 75, extraScore, 0);
        if (bonusKind2 > 1) {
            drawNumberWithSign(93, 75, subScores[2], 1);
        }
        // The total counts up by five per frame on the first page
        if (frameCounter4 <= 4 && drawDialog == 0) {
            drawNumberWithSign(30, 82, 0, 0);
        } else if ((frameCounter4 - 4) * 5 < baseScore + comboScore + flashTimer + extraScore && drawDialog == 0) {
            drawNumberWithSign(30, 102, (frameCounter4 - 4) * 5, 0);
        } else {
            drawNumberWithSign(30, 102, baseScore + comboScore + flashTimer + extraScore, 0);
        }
        if (bonusKind2 > 1) {
            if (frameCounter4 <= 4 && drawDialog == 0) {
                drawNumberWithSign(93, 82, 0, 1);
            } else if ((frameCounter4 - 4) * 5 < bonusScore + flashCount && drawDialog == 0) {
                drawNumberWithSign(93, 102, (frameCounter4 - 4) * 5, 1);
            } else {
                drawNumberWithSign(93, 102, bonusScore + subScores[0] + subScores[1] + subScores[2], 1);
            }
        }
        TextRenderer.setFontStyle(2);
        // Undoes the origin shift made at the start.
        originY = originY - dy + 17;
    }

    public final void drawNumberWithSign(int x, int y, int value, int kind) {
        // Odd kinds use font style 1 and even kinds style 0; the number is right-aligned to end at
        // originX+x+6.
        TextRenderer.setFontStyle(kind % 2 == 0 ? 0 : 1);
        int textWidth = TextRenderer.textWidth(new StringBuffer().append("").append(value).toString());
        drawString(originX + x - textWidth + 6, originY + y, new StringBuffer().append("").append(value).toString());
        // Kinds 2 and above also draw a "+" in style 0, placed 8 pixels left of where the number
        // begins.
        if (kind >= 2) {
            TextRenderer.setFontStyle(0);
            int signWidth = TextRenderer.textWidth(new StringBuffer().append("").append(value).toString());
            drawString(originX + x - signWidth - 8, originY + y, "+");
        }
    }

    public final void drawStoryDialogWrapper() {
        // The frame is rendered first so the story dialog is drawn over it.
        renderFrame();
        drawStoryDialog();
    }
}
