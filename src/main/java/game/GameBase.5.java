/*
 * Holds the game's shared static state in a Canvas subclass, along with the routines that draw the
 * loading bar, the title screen, the menu panels and in-play score labels, and that test objects
 * for collision and score hits. Each row of objectTable is one object: column 0 is a kind from 1
 * to 4, columns 4 and 7 are its position, columns 6 and 12 pick its hit box, and column 13 counts
 * hits. drawScreen picks a screen by screenState and hands it to drawState, which calls the
 * per-screen drawer. Several methods shift originX or originY for a while and undo the shift
 * before returning, so those adjustments must stay paired. resolveCollision also uses
 * drawScorePanel, drawEnding, boxWidth and boxHeight as scratch space.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase extends Canvas {

    public Thread gameThread;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    /**
     * Picks one of two layouts: the menu offset of -7 or -12 pixels and the banner y of 2 or 0.
     */
    public static boolean blinkPhase = true;
    public static final int[] barOffsets = new int[]{
            0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176
    };
    public static final int[] animDeltas = new int[]{5, 5, -2, -2};
    public static final int[] buttonSizes = new int[]{6, 8, 6, 8};
    public static Transition palette;
    /**
     * screenState holds the numeric screen code that nearly every method below compares against.
     */
    public static int screenStateNext, screenState, screenWidth, screenHeight, fontSizeSmall, fontSizeAlt, countO, pageIndex2;
    public static long startTime;
    public static int originX, originY, frameCounter, frameCounter4, boardX, boardY, activeSlot, baseScore, bonusScore;
    public static int bonusCounter, comboCount2, clickX, flashCount, buttonWidth, labelHeight, gravityStep, lockDelay;
    public static int lastScore, alertShown, forcedMode, touchState, bonusKindTemp;
    public static int chapter, bestRecord, branch, drawScorePanel, drawEnding, boxWidth, boxHeight;
    /**
     * Sixty object rows of fifteen int columns each, indexed by the eventId, otherId and idx
     * arguments below.
     */
    public static int[][] objectTable = new int[60][15];
    /**
     * Used by getPanelHeight as the row count for several text screens.
     */
    public static int drawMapScreen = 5;
    public static int continueFlag, cursorX, colSelect, fillCount, extraSelect;
    public static boolean exitPending;
    /**
     * When true, drawTitle sizes the panel from exitFlag and cachedOffset, and drawState clips
     * drawing to cachedOffset - 14 pixels below originY.
     */
    public static boolean blockedFlag = false, layoutCached = false;
    public static int overlayTop, exitFlag, cachedOffset, overlayState;
    /**
     * getPanelHeight uses this minus one as the row count for screen 4112.
     */
    public static int rowCount = myGD.typeLast;
    public static int bonusKind2, penaltyCount, bonusBase, bonusFlag, focusState, animTimer, scoreC;
    public static Image backgroundImage;
    public static Image menuObjectImage;
    /**
     * Only element 0 is drawn here, by drawProgress.
     */
    public static Image[] titleImages = new Image[2];
    public static Image splashScreenImage;
    public static Image titleBackImage;
    public static Image titleBannerImage;
    public static Image bubbleImage;
    /**
     * A sheet of 7x7 tiles addressed at source offsets 0, 7 and 14 on each axis: corners, edges
     * and side pieces for drawFrame.
     */
    public static Image frameSprite;
    public static Image iconImage2;

    // Hit box size depends on each object's type, state and frame.
    public final void resolveCollision(int eventId, int otherId) {
        // Kinds 1 and 3 and kinds 2 and 4 use mirrored frame tables. For example, state 3 frame 1
        // gives a 9x13 box for kind 1 but a 13x9 box for kind 2. The eventId box goes into
        // drawScorePanel (width) and drawEnding (height). If no branch matches, the values left by
        // the previous call stay in place.
        if (objectTable[eventId][0] == 1 || objectTable[eventId][0] == 3) {
            if ((objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 1 || objectTable[eventId][12] == 2)) || objectTable[eventId][6] == 4 || (objectTable[eventId][6] == 5 && (objectTable[eventId][12] == 0 || objectTable[eventId][12] == 1))) {
                drawScorePanel = 9;
                drawEnding = 13;
            } else if (objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 3 || objectTable[eventId][12] == 4) || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 2) {
                drawScorePanel = 11;
                drawEnding = 12;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 5 || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 3) {
                drawScorePanel = 13;
                drawEnding = 10;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 6) {
                drawScorePanel = 13;
                drawEnding = 9;
            }
        } else if (objectTable[eventId][0] == 2 || objectTable[eventId][0] == 4) {
            if (objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 5 || objectTable[eventId][12] == 6) || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 3) {
                drawScorePanel = 9;
                drawEnding = 13;
            } else if (objectTable[eventId][6] == 3 && (objectTable[eventId][12] == 3 || objectTable[eventId][12] == 4) || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 2) {
                drawScorePanel = 11;
                drawEnding = 12;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 2 || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 1) {
                drawScorePanel = 13;
                drawEnding = 10;
            } else if (objectTable[eventId][6] == 3 && objectTable[eventId][12] == 1 || objectTable[eventId][6] == 4 || objectTable[eventId][6] == 5 && objectTable[eventId][12] == 0) {
                drawScorePanel = 13;
                drawEnding = 9;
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
        // objects are exempt: kinds 2/4 while bonusKind2 is 7, 8, 13, 14 or 15 or the screen is
        // 12294, and kinds 1/3 while bonusKind2 is 9 or 10 on screen 12293.
        if (objectTable[otherId][4] + boxWidth > objectTable[eventId][4] + 1 && objectTable[otherId][4] < objectTable[eventId][4] + drawScorePanel - 1
                && objectTable[otherId][7] + boxHeight > objectTable[eventId][7] + 1 && objectTable[otherId][7] < objectTable[eventId][7] + drawEnding - 1
                && screenState != 4120 && screenState != 4121
                && (bonusKind2 != 7 && bonusKind2 != 8 && bonusKind2 != 13 && bonusKind2 != 14 && bonusKind2 != 15 && screenState != 12294
                || objectTable[eventId][6] != 3 || objectTable[otherId][6] != 3
                || objectTable[eventId][0] != 2 && objectTable[eventId][0] != 4
                || objectTable[otherId][0] != 2 && objectTable[otherId][0] != 4)
                && ((bonusKind2 != 9 && bonusKind2 != 10) || objectTable[eventId][6] != 3 || objectTable[otherId][6] != 3 || screenState != 12293
                || (objectTable[eventId][0] != 1 && objectTable[eventId][0] != 3)
                || (objectTable[otherId][0] != 1 && objectTable[otherId][0] != 3))) {
            requestCommand(4);
            // Screen 12292 switches to 4121; every other screen switches to 4120.
            if (screenState != 12292) {
                screenState = 4120;
            } else {
                screenState = 4121;
            }
            // Resets the counters that the hit screen reads.
            frameCounter4 = 0;
            alertShown = 0;
            forcedMode = 0;
            // Afterwards the four scratch fields describe eventId's box: its size in boxWidth and
            // boxHeight, and its position in drawScorePanel and drawEnding.
            boxWidth = drawScorePanel;
            boxHeight = drawEnding;
            drawScorePanel = objectTable[eventId][4];
            drawEnding = objectTable[eventId][7];
        }
    }

    public final void scoreHit(int eventId, int otherId) {
        if (objectTable[eventId][0] % 2 == objectTable[otherId][0] % 2) {
            if ((objectTable[eventId][6] == 3 && objectTable[eventId][6] != 3) || (objectTable[eventId][6] != 3 && objectTable[eventId][6] == 3)) {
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
        // bonusBase to scoreC. bonusScore always drops by the plain value. For example, with value
        // 4 and bonusBase 2 outside 12294, scoreC gains 6 and bonusScore loses 4.
        if (objectTable[eventId][13] > 0) {
            if (screenState == 12294)
                baseScore += objectTable[eventId][13];
            else
                scoreC = scoreC + objectTable[eventId][13] + bonusBase;

            bonusScore -= objectTable[eventId][13];
        }
    }

    /**
     * lastScore carries the number to drawValue and is cleared afterwards. The bonusBase term
     * mirrors scoreHit, so the label matches what was credited.
     */
    public final void drawPiece(int idx) {
        if (screenState == 12294) {
            lastScore = objectTable[idx][13];
        } else {
            lastScore = objectTable[idx][13] + bonusBase;
        }
        // Objects whose kind is outside 1 to 4 get no label. The label sits 8 pixels right of the
        // object, and kind 1 also moves it 4 pixels down.
        if (objectTable[idx][0] >= 1 && objectTable[idx][0] <= 4)
            drawValue(objectTable[idx][4] + 8, objectTable[idx][7] + (objectTable[idx][0] == 1 ? 4 : 0), 0);
        lastScore = 0;
    }

    public final void drawValue(int x, int y, int type) {
        // On this one screen, chapter and record combination the shown value is overridden to 1.
        if (screenState == 12292 && chapter == 4 && (bestRecord == 7 || bestRecord == 8))
            lastScore = 1;
        // Draws the 6x6 icon cut from iconImage2 at (35,1), with the number drawn 6 pixels to its
        // right.
        drawImageRegion(iconImage2, 35, 1, 6, 6, x, y + 1);
        TextPainter.drawOutlinedText(screenGraphics, x + 6, y, "" + lastScore, 1, 0);
    }

    public final void drawStatus(int count, int bonus) {
        int y = screenHeight / 2 + 2;

        if (screenState == 12292)
            y -= 10;

        // A count of zero or less hides the bonus, and branch must be 0 for it to show.
        if (count <= 0)
            bonus = 0;

        boolean showBonus = bonus != 0 && branch == 0;

        // The row starts 2 pixels below the middle of the screen. It moves up 10 on screen 12292,
        // and up another 10 on screen 12295 while animTimer runs with focusState 2.
        if (screenState == 12295 && animTimer > 0 && focusState == 2)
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
        drawImageRegion(iconImage2, 35, 1, 6, 6, x, y);
        x += 6 + 1;
        TextPainter.drawOutlinedText(screenGraphics, x + 1, y, "" + count, 1, 0);
        x += TextPainter.measureText("" + count) + 1;

        if (showBonus) {
            // The bonus icon and text move one pixel on odd frameCounter4 values, which makes them
            // jitter.
            drawImageRegion(iconImage2, 35, 1, 6, 6, x + frameCounter4 % 2, y);
            TextPainter.drawOutlinedText(screenGraphics, x + 6 + 1 + frameCounter4 % 2, y, "" + bonus, 1, 2);
        }

    }

    public final void drawProgress() {
        int barY = screenHeight * 75 / 100;
        int barY2 = screenHeight * 6 / 100;
        // The first frame clears the screen, draws the title image 6% of the height above centre,
        // and lays a grey 90x6 track at 75% of the height. Later frames paint only the fill on top
        // of it.
        if (frameCounter4 == 1) {
            fillColorRect(0, 0, screenWidth, screenHeight, 0xFFFFFF);
            screenGraphics.drawImage(titleImages[0], screenWidth / 2, screenHeight / 2 - barY2, Graphics.HCENTER | Graphics.VCENTER);
            fillColorRect((screenWidth - 90) / 2, barY, 90, 6, GameBase.packRgb(140, 140, 140));
        }
        // The fill grows 3 pixels per frame and covers the track at frameCounter4 = 30.
        fillColorRect((screenWidth - 90) / 2, barY, frameCounter4 * 3, 6, GameBase.packRgb(255, 200, 0));
    }

    public final void drawBackground2() {
        fillColorRect(0, 0, screenWidth, screenHeight, GameBase.packRgb(255, 255, 255));
        drawImageRegion(splashScreenImage, 0, 0, splashScreenImage.getWidth(), splashScreenImage.getHeight(), screenWidth / 2 - splashScreenImage.getWidth() / 2, (screenHeight - splashScreenImage.getHeight()) / 2);
    }

    /**
     * Rows before the selected one are raised by countO and rows after it are lowered by
     * pageIndex2, which opens a gap around the selection. For example, with countO 4 and
     * pageIndex2 6, row i is drawn at top + i*fontSizeSmall - 4 before the selection, at its plain
     * place on the selection, and + 6 after it.
     */
    public final void drawItemList() {
        int top = originY + 18;
        int y = top - countO;

        for (int i = 0; i < LevelData.languages; ++i) {
            if (i == LevelData.selectedLanguage)
                y += countO;

            if (i == LevelData.selectedLanguage + 1)
                y += pageIndex2;

            // The selected language uses font style 2 and the others use style 0.
            if (i == LevelData.selectedLanguage) {
                TextPainter.setFontStyle(2);
                drawTextAt(originX + 39, y + i * fontSizeSmall, LevelData.langNames[i]);
            } else {
                TextPainter.setFontStyle(0);
                drawTextAt(originX + 39, y + i * fontSizeSmall, LevelData.langNames[i]);
            }
        }
        // The buttons are drawn after the list, so they sit on top of it.
        this.drawButtons();
    }

    public final void drawMenu() {
        drawSlots();
        drawButtons();
    }

    public final boolean isSubMenuOpen() {
        return penaltyCount != 0;
    }

    public final void drawSlots() {
        int top = originY + 18;
        // Uses the same spacing scheme as drawItemList, keyed on continueFlag instead of the
        // language index.
        int y = top - countO;

        for (int i = 0; i < myGD.mainMenuSize; ++i) {
            int slotId = getSlotId(i);

            if (i == continueFlag)
                y += countO;

            if (i == continueFlag + 1)
                y += pageIndex2;

            // While penaltyCount is 0, slot 1 always draws text 361 in style 1, even when it is
            // the selected slot.
            if (i == 1 && !isSubMenuOpen()) {
                TextPainter.setFontStyle(1);
                TextTable.drawStringByIdWrapped(originX + 43, y + i * fontSizeSmall, 361, 120, 15);
            } else if (i == continueFlag && !blockedFlag) {
                int selectedId = getSlotId(continueFlag);
                TextPainter.setFontStyle(2);
                TextTable.drawStringByIdWrapped(originX + 43, y + continueFlag * fontSizeSmall, selectedId, 120, 15);
            } else {
                TextPainter.setFontStyle(0);
                TextTable.drawStringByIdWrapped(originX + 43, y + i * fontSizeSmall, slotId, 120, 15);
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
                    String title = new StringBuffer().append("/title__").append(LevelData.langCodes[LevelData.selectedLanguage]).append(".png").toString();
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
        drawImageAt(titleBackImage, x, 0);

        if (screenState != 4129) {
            drawImageAt(titleBannerImage, x + 30, blinkPhase ? 2 : 0);
        }

        // This shift is undone by the matching subtraction at the end of the method.
        originY += blinkPhase ? -7 : -12;

        // Screen 4098 gets the backdrop but no panel.
        if (screenState != 4098) {
            int width = getPanelWidth(screenState);
            int height = getPanelHeight(screenState);

            if (layoutCached) {
                width = exitFlag;
                height = cachedOffset;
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

        originY -= blinkPhase ? -7 : -12;
    }

    public static final int getPanelHeight(int state) {
        // Unknown states keep 128. Most screens use a margin of 11 or 30 plus getItemSize(state)
        // times their row count. For example, 4100 with a size of 15 gives 11 + 30 = 41.
        int size = 128;
        int count = getItemSize(state);
        if (state == 4099) {
            size = 11 + (count * myGD.mainMenuSize);
        } else if (state == 4129) {
            size = 11 + (count * LevelData.languages);
        } else if (state == 4100) {
            size = 11 + (count * 2);
        } else if (state == 4101) {
            size = 11 + (count * 4);
        } else if (state == 4105) {
            // Works out to 30 plus five rows.
            size = 30 + (count * 6);
            size -= 6;
        } else if (state == 4104) {
            size = 30 + (count * GameBase.drawMapScreen);
        } else if (state == 12296) {
            size = 11 + (count * myGD.stateCount);
        } else if (state == 8193) {
            size = 30 + (count * GameBase.drawMapScreen);
        } else if (state == 8194) {
            size = 30 + (count * GameBase.drawMapScreen);
        } else if (state == 4112) {
            // Adds one extra fontSizeSmall below the rows.
            size = 11 + (count * (GameBase.rowCount - 1)) + fontSizeSmall;
        } else if (state == 4113) {
            size = 86;
        } else if (state == 4117) {
            size = 30 + (count * GameBase.drawMapScreen);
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
        // fontSizeSmall. Fewer than five give a positive offset.
        return -(LevelData.languages - 5) * fontSizeSmall / 2;
    }

    public final void drawScreen() {
        // On the main menu a pending exit shows the help menu in place of everything else.
        if (screenState == 4099 && exitPending) {
            showHelpMenu();
            return;
        }
        if (screenState == 4129) {
            originY += getScrollOffset();
        }

        // The cursor y is taken before drawState, which shifts originY and then restores it.
        int y = originY + (blinkPhase ? -7 : -12) - 4;

        if (layoutCached) {
            drawTitle();
            // The overlay state is drawn only once the cached height passes overlayTop.
            if (cachedOffset > overlayTop) {
                drawState(overlayState);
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
        drawIconAt(backgroundImage, 0, 0);
        if (layoutCached) {
            // Limits drawing to the cached panel height, less 14 pixels for the frame edges.
            screenGraphics.setClip(0, originY, screenWidth, cachedOffset - 14);
        }

        originY += blinkPhase ? -7 : -12;

        int idx;
        if ((idx = getSelectedIndex(state)) >= 0) {
            // Screens with a selection move content 10 pixels left for the selection box. The
            // subtraction of -10 below restores it.
            originX -= 10;
            drawSelectionBox();
        }

        if (state == 4099) {
            drawMenu();
        } else if (state == 4129) {
            drawItemList();
        } else if (state == 4098) {
            showStartMenu();
        } else if (state == 4100 && bonusFlag != 1) {
            refreshMenu();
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
            drawCreditsPage();
        } else if (state == 4112) {
            drawModePage();
        } else if (state == 4113) {
            drawStatsPanel();
        }
        if (idx >= 0) {
            drawFrameCorners();
            originX -= -10;
        }

        originY -= blinkPhase ? -7 : -12;
        if (layoutCached) {
            // Resets the clip to the full screen so later drawing is not cut off.
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void drawMenuCursor(int y) {
        // The cursor is hidden in the -12 layout and when getTrackLength returns 0.
        if (!blinkPhase) return;

        if (getTrackLength() == 0) return;

        y += 9;
        // A 74x14 box at originX + 33, with the bubble image placed 19 pixels to its left.
        drawBox(2, originX + 33, y - 14, 74, 14, 0, 0, 0, 0, 0);
        drawIconAt(bubbleImage, originX + 33 - 26 + 7, y - 16 + 1);
    }

    /**
     * Returns the cursor field for the screen, or -1 for screens without a selectable list, which
     * drawState and getPanelWidth test for.
     */
    public static final int getSelectedIndex(int state) {
        if (state == 4129) {
            return LevelData.selectedLanguage;
        }
        if (state == 4099) {
            return continueFlag;
        }
        if (state == 4100) {
            return cursorX;
        }
        if (state == 4101) {
            return colSelect;
        }
        if (state == 4112) {
            return fillCount;
        }
        if (screenState == 12296) {
            return extraSelect;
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
        if (!LevelData.portalEnabled && slot >= 3)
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

}
