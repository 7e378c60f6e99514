/*
 * Paints the game's non-play screens and overlays onto a Canvas: the records tabs, the ending
 * picture, the paged credits, a celebration burst, the options menu, the stage intro, a goal
 * counter, status badges and a paged message over the scene. Every method reads and writes shared
 * static state and draws through the static Graphics grap and helpers such as drawRegion, fillRect
 * and TextPainter. frame is reset to 0 here at screen changes and drives blinking, timers and page
 * changes. originX/originY anchor the layout, and several methods shift them while drawing. Flags
 * such as creditsInit, textDirty and forceRedraw make a draw method recompute its layout before it
 * paints.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase extends Canvas {
    public Thread gameThread;
    public static Graphics grap;
    public static boolean keytemp = true;
    public static final int[] count2 = {6, 2, 0, 7};
    public static final int[] index = {2, 4, 6, 3};
    public static Transition trans;
    public static int gameMode;
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int offiCount;
    public static int ybcount;
    public static int halscore;
    public static int textOffset;
    public static int textLines;
    public static int panelColor;
    public static long elapsedTime;
    public static int originX;
    public static int originY;
    public static int objectCount;
    public static int frame;
    /**
     * Filled by wrapText together with lineBreaks; drawTextBlock later paints from them, using
     * textLines and textOffset.
     */
    public static char[] textBuffer = new char[1024];
    public static int[] lineBreaks = new int[60];
    public static int textStart;
    public static int messageLines;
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
    /**
     * Up to 60 objects of 15 ints each. Column 0 is read as the object type for the badge marker,
     * and columns 4 and 7 as the x and y for the highlight box.
     */
    public static int[][] objects = new int[60][15];
    public static int textMode;
    public static int pageCount;
    public static int ybmorecount;
    public static boolean textDirty;
    public static int beoverX;
    public static int beoverYp = 5;
    public static int subState;
    public static int menuCursor;
    public static boolean menuLocked = false;
    public long lastTick;
    public static int toggleSetting;
    public static int valueSetting;
    public static int stageNumber;
    public static int speakerId;
    public static int recordScore;
    public static int superScore;
    public static int superLevel;
    public static int recordTab;
    public static int selectedObject;
    public static int counterValue;
    public static int messageId;
    public static int worldIndex;
    public static boolean showGoals;
    /**
     * Progress for the two current goals. drawGoalCounter clamps it to the target, and
     * drawStageIntro zeroes it while the goal box is shown.
     */
    public static int[] goalProgress = new int[2];
    public static boolean[] goalDone = new boolean[2];
    public static int goalSet;
    public static int creditScroll;
    public static int creditPage;
    /**
     * Right edge of the bar that covers each credit row. It starts past the screen's right edge
     * and loses 5 px per call.
     */
    public static int[] wipePositions = new int[6];
    public static int wipePhase;
    public static int forceRedraw;
    public static Image endingImage;
    public static Image backgroundImage;
    public static Image finalImage;
    public static Image dialogFrame;
    public static Image iconSheet;
    public static Image markerSheet;
    public static Image recordIcons;
    public static Image cornerImage;
    public static Image sparkleSheet;
    public static Image badgeImage;
    public static Image glyphSheet;
    // x offsets of the glyphs inside glyphSheet
    public static final int[] glyphOffsets = {0, 8, 15, 23, 32, 40, 47, 57, 70, 79, 90, 97, 104, 110};

    /**
     * Paints three record slots with their icons and values, blinks a frame around the slot chosen
     * by recordTab, and wraps a body text that depends on textMode.
     */
    public final void drawRecords() {
        drawImage(backgroundImage, 0, 0);
        // The layout is a 100x100 box centred on screen. On a 176x208 screen, left is 38 and top
        // is 54-28 = 26.
        int left = (screenWidth - 100) / 2;
        int top = (screenHeight - 100) / 2 - 2 - 26;
        // Without keytemp no title bar is drawn and the whole block moves up 4 px.
        if (!keytemp) {
            top -= 4;
        } else {
            drawTitleBar(top + 10);
        }
        // blinking frame around the selected record slot
        if (frame % 6 < 3 || textMode > 2) {
            // Three nested rectangles, each 2 px narrower and 2 px taller than the last, give a
            // stepped outline. Slots sit at a 28 px pitch, so tab 0..2 starts at left+7, +35 and
            // +63. The darker pass below is inset by 1 px, which leaves a 1 px light rim. The
            // frame shows on 3 of every 6 frames, or always when textMode is above 2.
            for (int k = 0; k < 3; k++) {
                fillRect(left + 7 + k + recordTab * 28, top + 33 - k, 25 - k * 2, 32 + k * 2, rgb(255, 105, 255));
            }
            for (int k = 0; k < 3; k++) {
                fillRect(left + 8 + k + recordTab * 28, top + 34 - k, 23 - k * 2, 30 + k * 2, rgb(140, 0, 156));
            }
        }
        // The order matches slots 0..2 and recordTab 0..2.
        int[] values = {recordScore, superScore, superLevel};
        for (int k = 0; k < 3; k++) {
            // Icons are read bottom-up: slot k takes the 21 px row 2-k of recordIcons.
            drawRegion(recordIcons, 0, (2 - k) * 21, 21, 21, left + 9 + k * 28, top + 33);
        }
        top -= 13;
        GameFont.setStyle(2);
        int number;
        for (number = 0; number < 3; number++) {
            // The label is text 15 followed by the value. The text starts at left+16+28n plus
            // 4-width/2, so its centre lands at left+20+28n, roughly mid-slot.
            String label = new StringBuffer().append(getText(15)).append(values[number]).toString();
            int shift = 4 - GameFont.stringWidth(label) / 2;
            fillPanel(left + 9 + number * 28, top + 69, 21, 8, rgb(90, 110, 150));
            drawLine(left + 9 + number * 28, top + 68, left + 9 + number * 28, top + 69, 90, 110, 150);
            drawLine(left + 21 + 8 + number * 28, top + 68, left + 21 + 8 + number * 28, top + 69, 90, 110, 150);
            drawLine(left + 10 + number * 28, top + 69 + 10 - 2, left + 10 + 21 - 3 + number * 28, top + 69 + 10 - 2, 90, 110, 150);
            drawString(left + 16 + number * 28 + shift, top + 70, label);
        }
        // In modes 3 and 4 the body shows a fixed message, so the tab title is skipped.
        if (textMode != 3 && textMode != 4) {
            GameFont.setStyle(2);
            int titleWidth = GameFont.stringWidth(getText(37 + recordTab));
            TextPainter.drawText((screenWidth - titleWidth) / 2, top + 86, 37 + recordTab);
        }
        GameFont.setStyle(0);
        // On entry here number is 3 from the loop above. If recordTab is outside 0..2, it keeps
        // that value. The chosen number is printed later as number+1.
        if (recordTab == 0) {
            number = recordScore;
        } else if (recordTab == 1) {
            number = superScore;
        } else if (recordTab == 2) {
            number = superLevel + 1;
        }
        String text;
        if (textMode == 3) {
            GameFont.setStyle(2);
            text = getText(43);
        } else if (textMode == 4) {
            GameFont.setStyle(0);
            text = getText(45);
        } else {
            GameFont.setStyle(0);
            text = new StringBuffer().append(number + 1).append(" ").append(getText(40 + recordTab)).toString();
        }
        // Text is rewrapped at width 78 when textDirty is set, on frame 1, or on every call in
        // modes 3 and 4. The rewrap also resets textOffset.
        if (textDirty || frame == 1 || textMode == 3 || textMode == 4) {
            textOffset = 0;
            textLines = wrapText(textBuffer, text, textStart, 78, lineBreaks);
            TextPainter.commit();
        }
        top += 101;
        if (textMode == 3 || textMode == 4) {
            // Centres the short fixed message vertically. With 1 line and offset 0 it moves down 6
            // px.
            top += (2 - textLines - textOffset) * 6;
        }
        drawTextBlock(left + 12, top);
        drawSoftKeys();
    }

    /**
     * Fades the screen to black and loads the ending image. The path starts with "/", so the
     * prefix is "/b", giving "/b/ending.png". The image is centred horizontally 24 px above
     * originY. The reference is then dropped and System.gc() is requested so the memory can be
     * reclaimed, and the background is drawn again.
     */
    public final void drawEnding() {
        clearColor = rgb(0, 0, 0);
        fadeRect(0, 0, screenWidth, screenHeight, clearColor, 10);
        try {
            String path = "/ending.png";
            endingImage = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
        } catch (Exception ignored) {}
        placeImage(endingImage, (screenWidth - endingImage.getWidth()) / 2, originY + 4 - 28);
        endingImage = null;
        System.gc();
        drawImage(backgroundImage, 0, 0);
    }

    /**
     * Runs the credits as a state machine on creditPage. Page 1 scrolls a text box, pages 2..15
     * reveal rows from GameData.creditLines[creditPage-2], page 16 shows closing titles, and page
     * 17 shows finalImage and then leaves. originY is lowered by 42 while drawing and raised back
     * by 42 afterwards. Setting creditsInit resets the wipe bars and frame before the next page.
     */
    public final void drawCredits() {
        int step = 0;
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
            fillRect(0, 0, screenWidth, screenHeight, rgb(0, 0, 0));
        } else if (creditPage == 17) {
            fillRect(0, 0, screenWidth, screenHeight, rgb(255, 255, 255));
        } else {
            fillRect(0, originY + 70, screenWidth, screenHeight, rgb(0, 0, 0));
        }
        GameFont.setStyle(0);
        if (creditPage == 1) {
            TextPainter.drawTextBox((screenWidth - 82) / 2, originY + 130 + creditScroll, 29, 82, 10);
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
                if (GameData.creditLines[creditPage - 2][k] != 0) {
                    lineWidths[k] = GameFont.stringWidth(getText(GameData.creditLines[creditPage - 2][k]));
                    TextPainter.drawTextBox((screenWidth - lineWidths[k]) / 2, originY + rowY[k], GameData.creditLines[creditPage - 2][k], 176, 10);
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
                if (GameData.creditLines[creditPage - 2][k] != 0) {
                    // Row 5 reuses sprite frame 0, and rows 0..4 use frame k. The sprite rides the
                    // bar's edge.
                    if (k == 5) {
                        drawSprite(3, 0, wipePositions[k], originY + rowY[k]);
                    } else {
                        drawSprite(3, k, wipePositions[k], originY + rowY[k]);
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
            GameFont.setStyle(2);
            int titleWidth = GameFont.stringWidth(getText(351));
            TextPainter.drawText((screenWidth - titleWidth) / 2, originY + 86, 351);
            GameFont.setStyle(0);
            int firstWidth = GameFont.stringWidth(getText(352));
            TextPainter.drawText((screenWidth - firstWidth) / 2, originY + 98, 352);
            int secondWidth = GameFont.stringWidth(getText(353));
            TextPainter.drawText((screenWidth - secondWidth) / 2, originY + 110, 353);
            // Draws two dashed rules 40 px apart, with 5 px dashes every 7 px across 120 px.
            for (int dash = 0; dash < 120; dash += 7) {
                for (int row = 0; row < 2; row++) {
                    fillRect(originX + dash, originY + 80 + 40 * row, 5, 1, rgb(255, 255, 255));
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
            // After 30 frames on the last page, it plays sound 3, sets gameMode to 4099, saves
            // progress 20, calls resetGame and clears subState, frame and textMode.
            if (frame > 30) {
                try {
                    Sound.play(3);
                } catch (Exception ignored) {}
                gameMode = 4099;
                try {
                    saveProgress(20);
                } catch (Exception ignored) {}
                Sound.update();
                resetGame();
                subState = 0;
                frame = 0;
                textMode = 0;
            }
        }
        // Repaints the background above the credits area, a strip originY+28 px tall. This happens
        // on page 1, on a page's first frame, or while forceRedraw is positive, but never on page
        // 16.
        if (creditPage != 16 && (creditPage == 1 || frame == 0 || forceRedraw > 0)) {
            drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), originY + 70 - 42, 0, 0);
        }
        if (creditPage != 17) {
            drawSoftKeys();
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
        drawImage(backgroundImage, 0, 0);
        for (int k = 0; k < objectCount; k++) {
            drawObject(k);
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
            String message = new StringBuffer().append(getText(373)).append(" !").toString();
            int textX = (screenWidth - GameFont.stringWidth(message)) / 2;
            int textY = originY + 65;
            GameFont.drawShadowed(grap, textX, textY + 5, message, 2, 3);
        }
        // Only shift is undone, so each call leaves originY 4 lower and originX 4 higher than on
        // entry.
        originX -= -4;
        originY -= shift;
    }

    /**
     * Draws a panel sized by gameMode with the menu rows, then the option labels, the toggle value
     * and the numeric value. The row at menuCursor is highlighted unless menuLocked is set.
     * originY ends 20 lower than on entry.
     */
    public final void drawOptions() {
        originY -= 10;
        int panelW = panelWidth(gameMode);
        int panelH = panelHeight(gameMode);
        drawPanel(0, (screenWidth - panelW) / 2, originY + 16, panelW, panelH, 0, 0, 0, 0, 0);
        drawTitleBar(originY + 2);
        originY += lineHeight - 10;
        drawMenuTop();
        drawMenuRows();
        originY -= lineHeight - 10;
        String[] labels = new String[GameData.optionCount];
        // Text 0 is wrapped at 120 px into TextPainter.lines, one label per line. It must yield at
        // least GameData.optionCount lines.
        TextPainter.wrap(TextPainter.lines, getText(0), 120);
        GameFont.setStyle(0);
        int rowTop = originY + 13 + lineHeight;
        for (int k = 0; k < GameData.optionCount; k++) {
            labels[k] = (String) TextPainter.lines.elementAt(k);
            TextPainter.drawString(originX + 26, rowTop + k * lineHeight, labels[k]);
        }
        // Redraws the label under the cursor in style 2 over the plain copy.
        if (!menuLocked) {
            GameFont.setStyle(2);
            drawString(originX + 26, rowTop + menuCursor * lineHeight, labels[menuCursor]);
        }
        // Each value uses the highlight style only when the cursor is on its row and the menu is
        // not locked.
        GameFont.setStyle(menuCursor == GameData.toggleRow ? 2 : 0);
        if (menuLocked) {
            GameFont.setStyle(0);
        }
        drawString(originX + 85, rowTop + GameData.toggleRow * lineHeight, getText(7 + toggleSetting));
        GameFont.setStyle(menuCursor == GameData.valueRow ? 2 : 0);
        if (menuLocked) {
            GameFont.setStyle(0);
        }
        drawString(originX + 85, rowTop + GameData.valueRow * lineHeight, new StringBuffer().append("").append(valueSetting).toString());
        originY -= 10;
        drawSoftKeys();
    }

    /**
     * Shows the goal box only when showGoals is already set and stageNumber is a multiple of 3.
     * Otherwise it shows tip text 61+stageNumber-1 beside a speaker portrait. originY ends 15
     * lower than on entry.
     */
    public final void drawStageIntro() {
        originY -= 40;
        if (stageNumber % 3 != 0) {
            showGoals = false;
        }
        if (showGoals) {
            // Progress is zeroed on every call while the goal box is shown.
            goalProgress[0] = 0;
            goalProgress[1] = 0;
            int boxX = (screenWidth - 80) / 2;
            int boxY = originY + 41;
            drawPanel(0, boxX, boxY, 80, 65, 0, 0, 0, 0, 0);
            drawImage(dialogFrame, boxX - 7, boxY - 9);
            GameFont.setStyle(0);
            TextPainter.drawText(originX + 35, originY + 50 + 0, 34);
            for (int k = 0; k < 2; k++) {
                int itemX = originX + 38 - 0;
                int itemY = originY + 68 + 0 + k * 18;
                // worldIndex is 1-based. goalSet picks the pair of goals: for goalSet 1, columns 2
                // and 3.
                drawGlyphByType(GameData.goalIcons[worldIndex - 1][k + goalSet * 2], itemX, itemY - 4);
                drawString(itemX + 0 + 22, itemY + 0, "x");
                String count = new StringBuffer().append("").append(GameData.goalTargets[worldIndex - 1][k + goalSet * 2]).toString();
                // The count is right-aligned so that it ends at itemX+44.
                drawString(itemX + 0 + 44 - GameFont.numberWidth(count), itemY + 0, count);
            }
        } else {
            String tip = getText(61 + (stageNumber - 1));
            int boxX = (screenWidth - 96) / 2;
            int boxY = originY + 35;
            textLines = TextPainter.wrap(TextPainter.lines, tip, 82);
            // The box grows 10 px per wrapped line. Three lines give a height of 66.
            drawPanel(0, boxX, boxY, 96, 36 + textLines * 10, 0, 0, 0, 0, 0);
            drawImage(dialogFrame, boxX - 7, boxY - 9);
            int indent = 0;
            // Speaker ids above 108 move the portrait 7 px left.
            if (speakerId > 108) {
                indent = 7;
            }
            drawPortrait(speakerId, originX + 6 + 14 - indent, originY + 47);
            for (int k = 0; k < 13; k++) {
                // Thirteen 3 px dashes at a 6 px pitch under the portrait row.
                drawLine(originX + 6 + 13 + k * 6, originY + 0 + 60, originX + 6 + 16 + k * 6, originY + 0 + 60, 0, 0, 159);
            }
            GameFont.setStyle(0);
            TextPainter.drawWrapped(originX + 6 + 14, originY - 1 + 68, tip, 82, 10, false);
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
        drawPanel(0, panelX - 7, -9, 49, 27, 0, 0, 0, 0, 0);
        GameFont.setStyle(0);
        for (int k = 0; k < 2; k++) {
            // Clamps progress to the target and marks the goal done. It stays clamped even if a
            // caller overshoots.
            if (goalProgress[k] >= GameData.goalTargets[worldIndex - 1][k + goalSet * 2]) {
                goalProgress[k] = GameData.goalTargets[worldIndex - 1][k + goalSet * 2];
                goalDone[k] = true;
            }
            // the two goals take turns every 50 frames
            if ((k != 0 || frame % 100 < 50) && (k != 1 || frame % 100 >= 50)) {
                int rowY = 5 + k * 0;
                drawGlyphByType(GameData.goalIcons[worldIndex - 1][k + goalSet * 2], panelX - 3, rowY - 4);
                String progress;
                int textWidth = GameFont.numberWidth(progress = new StringBuffer().append(goalProgress[k]).append("/").append(GameData.goalTargets[worldIndex - 1][k + goalSet * 2])
                        .toString());
                // Text that would run past the screen is right-aligned to its edge. With
                // screenWidth 176 it starts at x 165, so anything wider than 11 px is pushed left.
                if (panelX + 20 + 0 + textWidth > screenWidth) {
                    drawString(screenWidth - textWidth, rowY + 0, progress);
                } else {
                    drawString(panelX + 20 + 0, rowY + 0, progress);
                }
            }
        }
    }

    /**
     * stageNumber is 1-based, so stage 1 reads entry 0.
     */
    public final void loadStageTarget() {
        stageTarget = GameData.stageTargets[stageNumber - 1];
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
            GameFont.setStyle(3);
            String hints = getText(35);
            int lineCount = TextPainter.wrap(TextPainter.lines, hints, screenWidth);
            // The hint is drawn only if text 35 wraps into more than hintIndex lines. It is
            // centred on x 44.
            if (hintIndex < lineCount) {
                String line = (String) TextPainter.lines.elementAt(hintIndex);
                int textX;
                TextPainter.drawString(textX = 44 - GameFont.stringWidth(line) / 2, 5, line);
            }
        }
        // Hidden once counterValue reaches 5 and on frame 0.
        if (counterVisible == 1 && counterValue != 5 && frame != 0) {
            drawRegion(badgeImage, 0, 0, 42, 16, 23, 1);
            GameFont.setStyle(3);
            String counter = new StringBuffer().append(getText(376)).append("/5").toString();
            int textX;
            TextPainter.drawString(textX = 44 - GameFont.stringWidth(counter) / 2, 5, counter);
        }
        if (iconVisible == 1 && iconTimer != 0 && selectedObject != -1) {
            drawRegion(badgeImage, 0, 0, 42, 16, 23, 1);
            // Object types 1..4 pick marker frames 0, 1, 3 and 2. Any other type, or an
            // out-of-range index, blinks between frames 1 and 0 every 3 frames.
            int markerFrame = frame % 6 < 3 ? 1 : 0;
            drawRegion(iconSheet, 0, 15, 15, 10, 39, 3);
            if (selectedObject >= 0 && selectedObject < objects.length) {
                if (objects[selectedObject][0] == 1) {
                    markerFrame = 0;
                }
                if (objects[selectedObject][0] == 2) {
                    markerFrame = 1;
                }
                if (objects[selectedObject][0] == 3) {
                    markerFrame = 3;
                }
                if (objects[selectedObject][0] == 4) {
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
     * Shows message text 9+messageId-1 in a black panel at the bottom, over the scene. It also
     * draws a flickering highlight around the selected object.
     */
    public final void drawMessage() {
        int step = 0;
        if (textDirty || forceRedraw > 0) {
            // Rewraps when textDirty or forceRedraw is set. Only textDirty is cleared here.
            messageLines = wrapText(textBuffer, getText(9 + (messageId - 1)), textStart, GameData.messageWidth, lineBreaks);
            textMode = 0;
            textOffset = 0;
            textLines = 3;
            // three lines per page
            if (messageLines % 3 == 0) {
                pageCount = messageLines / 3;
            } else {
                pageCount = messageLines / 3 + 1;
            }
            textDirty = false;
        }
        drawImage(backgroundImage, 0, 0);
        for (int k = 0; k < objectCount; k++) {
            drawObject(k);
        }
        if (frame % 4 != 0) {
            // selectedObject must be a valid index here, because it is used unchecked. The box is
            // drawn 3 of every 4 frames.
            drawHighlight(objects[selectedObject][4] - 7 + 1, objects[selectedObject][7] - 5 - 1, 22, 22);
        }
        // The corner image sits bottom-aligned above the 34 px panel and overlaps it by 5 px.
        drawCornerImage(screenWidth - cornerImage.getWidth(), screenHeight - 32 - 2 - cornerImage.getHeight() - -5);
        fillPanel(0, screenHeight - 32 - 2, screenWidth, 34, rgb(0, 0, 0));
        GameFont.setStyle(0);
        drawTextBlock((screenWidth - GameData.messageWidth) / 2, screenHeight - 31 - -1);
        drawSoftKeys();
    }

    /**
     * Draws a yellow rectangle covering x..x+width and y..y+height, then an orange line just
     * outside each side. The corners are left open.
     */
    public final void drawHighlight(int x, int y, int width, int height) {
        grap.setColor(255, 255, 0);
        grap.drawRect(x, y, width, height);
        grap.setColor(255, 130, 0);
        grap.drawLine(x - 1, y, x - 1, y + height);
        grap.drawLine(x + width + 1, y, x + width + 1, y + height);
        grap.drawLine(x, y - 1, x + width, y - 1);
        grap.drawLine(x, y + height + 1, x + width, y + height + 1);
    }
}
