/*
 * Draws one frame of a play screen on a MIDP canvas, and keeps the game's shared state in static
 * fields that every draw step reads. renderFrame is the entry point. It first derives layoutIndex
 * and choice from bonusKind2, screenState, chapter and branch, then paints background rectangles,
 * the sprite layout read by loadFrames and loadImages, and an overlay piece. Side indicators,
 * gauges, score meters and a modal dialog are separate draw methods. They place themselves from
 * GameConfig rectangle tables indexed by layoutIndex and nudge sprites by screen quadrant through
 * regionOf. loadFrames and loadImages must have succeeded before anything from the layout is
 * drawn, and updateScore advances the two scores with random draws.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Canvas whose state is almost all static, so every instance and helper shares one set of values;
 * only gameThread, randomSeed and the highlight point belong to the instance.
 */
public class GameBase extends Canvas {

    public Thread gameThread;

    public static Graphics screenGraphics;
    public static final int[] menuIconIds = {6,2,0,7};
    public static final int[] menuSelectionStates = {0,1,5,0};
    public static final int[] animFrames = {2,4,6,3};

    /** Horizontal offset per screen quadrant, indexed by {@link #regionOf(int, int)}. */
    public static final int[] animDeltas = {5,5,-2,-2};

    /** Vertical offset per screen quadrant, indexed by {@link #regionOf(int, int)}. */
    public static final int[] buttonSizes = {6,8,6,8};

    public static Transition palette;

    /** Current screen state. */
    public static int screenState;

    /** Display screen width in pixels. */
    public static int screenWidth;
    /** Display screen height in pixels. */
    public static int screenHeight;
    public static int fontSizeAlt;
    public static int pageIndex;
    public static int countO;
    public static int pageIndex2;
    public static int countQ;
    public static int countR;
    public static int countS;
    public static long startTime;
    public static int originX;
    public static int originY;
    public static int frameCounter4;
    public static int baseScore;
    public static int bonusScore;
    public static int boardWidth;
    public static int bonusCount;
    public static int clickX;
    public static int badCount;
    public static int rareHitCount;
    public static int flashCount;
    public static int lockDelay;
    public static int gravityStep;
    public static int comboCount2;
    public static int bgColor;
    public static int backgroundColor;
    public static int selectionTick;
    public static int shadowOffsetY;
    public static int layoutIndex;
    public static int chapter;
    public static int choice;
    public static int branch;
    /**
     * Lamp state per indicator slot 0 to 3. drawDialog sets every entry to 2 on its first frame,
     * and the label frames draw the lamp in the upper position for 2 and in the lower one for any
     * other value.
     */
    public static int[] lightStates = new int[4];
    /**
     * One row per entity; drawMarker reads column 0 to choose the side, 1 to 4, when it is called
     * with edgeIndex 0.
     */
    public static int[][] objectTable = new int[60][15];
    public static int lastLevelReached;
    public static int fillCount;
    public static int speedLevel;
    public static int infoPageCurrent;
    public static int bestScore;
    public static int crashCount;
    public static int hintLevel;
    public static int creditsPageCurrent;
    public static int coinCount;
    public static int extraSelect;
    public static int answerState;
    public static int extraState;
    public static int selectedOption;
    public long randomSeed;
    public static int bonusKind2;
    public static int savedLevel;
    public static int bonusFlag;
    public static boolean hintActive;
    public static int finished;
    public static int focusState;
    public static boolean bonusEnabled;
    public static int flashTimer2;
    public static int drawPending;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static Image bubbleImage;
    public static Image roadImage;
    public static Image arrowImage3;
    public static Image cursorImage;
    public static Image effectSheet;
    public static int menuWidth;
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

    public final void drawDialog() {
        // frameCounter4 equal to 0 marks the dialog's first frame, so the lamp reset, the random
        // pick and the text wrap run once, and later frames reuse countR.
        if (frameCounter4 == 0) {
            for (int i = 0; i < 4; i++) {
                lightStates[i] = 2;
            }
        }
        if (focusState == 3) {
            if (frameCounter4 == 0) {
                // The random option selects which of the texts from 52 onward goes into the
                // message; bonusKind2 5 always overrides it with option 0.
                selectedOption = randomRange(0, 7);
            }
            if (bonusKind2 == 5) {
                selectedOption = 0;
            }
        }
        if (frameCounter4 == 0) {
            String dialogMessage = "";
            if (focusState == 2) {
                dialogMessage = new StringBuffer().append(getButtonText(47)).append(" ").append(getButtonText(48)).toString();
            } else if (focusState == 3) {
                dialogMessage = new StringBuffer().append(getButtonText(50)).append(" ").append(getButtonText(52 + selectedOption)).append(". |").append(getButtonText(51)).toString();
            } else if (focusState == 4) {
                dialogMessage = getButtonText(49);
            }
            countQ = 0;
            // countR is the number of wrapped lines at a width of 103 pixels, and it alone sets
            // the box height below.
            countR = MessageBox.wrapLineCount(MessageBox.graphics, dialogMessage, 103);
        }
        // Worked example: with 3 wrapped lines the height is 20 + 30 - 7 = 43, and the box is
        // centred vertically using 43 + 6, then drawn 40 high. Horizontally a 111-wide box is
        // centred and then shifted 3 pixels right.
        int dialogHeight = 20 + countR * 10 - 7;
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
        drawSprite(bubbleImage, dialogX - 7, dialogY - 9);
        TextRenderer.setFontStyle(0);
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
                entityX = GameConfig.spriteRects[layoutIndex][20] - 2 - 18 - 1 - 2;
                entityY = GameConfig.spriteRects[layoutIndex][7] - 8 + 9 + 1;
            } else {
                entityX = GameConfig.spriteRects[layoutIndex][0] - 2 - 18 - 1 - 2;
                entityY = GameConfig.spriteRects[layoutIndex][3] - 8 + 9 + 1;
            }
        } else if (objectTable[entityIndex][0] == 2 && edgeIndex == 0 || edgeIndex == 2) {
            entityX = GameConfig.spriteRects[layoutIndex][4] + 3 + 1 - 2;
            entityY = GameConfig.spriteRects[layoutIndex][9] - 2 - 8 + 9 + 1;
        } else if (objectTable[entityIndex][0] == 3 && edgeIndex == 0 || edgeIndex == 3) {
            if (layoutIndex == 0 || layoutIndex == 2) {
                entityX = GameConfig.spriteRects[layoutIndex][4] + 3 + 1 - 2;
                entityY = GameConfig.spriteRects[layoutIndex][25] + 6;
            } else {
                entityX = GameConfig.spriteRects[layoutIndex][16] + 3 + 1 - 2;
                entityY = GameConfig.spriteRects[layoutIndex][13] + 6;
            }
        } else if (objectTable[entityIndex][0] == 4 && edgeIndex == 0 || edgeIndex == 4) {
            if (layoutIndex == 1) {
                entityX = GameConfig.spriteRects[layoutIndex][0] - 2 - 18 - 1 - 2;
                entityY = GameConfig.spriteRects[layoutIndex][13] + 6;
            } else {
                entityX = GameConfig.spriteRects[layoutIndex][20] - 2 - 18 - 1 - 2;
                entityY = GameConfig.spriteRects[layoutIndex][25] + 6;
            }
        }
        // Offsets come from regionOf, and drawY looks up its quadrant with the already shifted
        // drawX. Points left of centre then move 18 more pixels left, and points above centre move
        // 17 more pixels up.
        int drawX = entityX + (animDeltas[regionOf(entityX, entityY)] + 18 - 3);
        int drawY = entityY + (buttonSizes[regionOf(drawX, entityY)] - 7 - 1);
        if (drawX < screenWidth / 2) {
            drawX -= 18;
        }
        if (drawY < screenHeight / 2) {
            drawY -= 17;
        }
        if (progress == 100) {
            // Full bar blinks between red and yellow
            if (frameCounter4 % 2 == 0) {
                fillColorRect(drawX + 2, drawY - 3, 3, 21, this.packRgb(255, 0, 0));
            } else {
                fillColorRect(drawX + 2, drawY - 3, 3, 21, this.packRgb(255, 255, 0));
            }
        } else if (progress * 20 / 100 > 0) {
            int emptyHeight = 21 - progress * 21 / 100;
            drawSpriteRegion(effectSheet, 5, 26 + emptyHeight, 3, 21 - emptyHeight, drawX + 2, drawY - 3 + emptyHeight);
        }
        // The outline is drawn last in every case, over the fill, so progress 0 shows an empty
        // gauge.
        drawSpriteRegion(effectSheet, 0, 25, 5, 23, drawX + 1, drawY - 4);
    }

    /**
     * Draws vertical 16-pixel meters whose filled height is value * 16 / boardWidth, so boardWidth
     * must be nonzero. For baseScore 60 of 120, fillHeight is 8 and the lower 8 rows are drawn,
     * with a 2-pixel black line marking the top of the fill.
     */
    public final void drawTimerBar() {
        int fillHeight;
        // In state 12294 only the left meter is shown, together with a text label holding branch
        // in a frame at the top right.
        if (screenState == 12294) {
            fillHeight = 16 - baseScore * 16 / boardWidth;
            drawSpriteRegion(effectSheet, 41, 16, 4, 16, 2, 1);
            drawSpriteRegion(effectSheet, 41, 0 + fillHeight, 4, 16 - fillHeight, 2, 1 + fillHeight);
            fillColorRect(1, 1 + fillHeight - 1, 6, 2, this.packRgb(0, 0, 0));
            // baseScore * 40 / boardWidth >= 40 holds exactly once baseScore reaches boardWidth;
            // it then sets hintActive and restarts frameCounter4.
            if (baseScore * 40 / boardWidth >= 40) {
                hintActive = true;
                frameCounter4 = 0;
            }
            String distanceLabel = new StringBuffer().append(getButtonText(15)).append(" ").append(branch).toString();
            int distanceWidth = TextRenderer.textWidth(distanceLabel) + 0;
            drawFrame(0, screenWidth - 10 - distanceWidth, -12, distanceWidth + 10 + 12, 26, 0, 0, 0, 0, 0);
            int labelX = screenWidth - (TextRenderer.textWidth(distanceLabel) + 1 + 0);
            TextRenderer.drawOutlinedText(screenGraphics, labelX, 4, distanceLabel, 2, 3);
        } else {
            fillHeight = 16 - baseScore * 16 / boardWidth;
            drawSpriteRegion(effectSheet, 41, 16, 4, 16, 2, 1);
            drawSpriteRegion(effectSheet, 41, 0 + fillHeight, 4, 16 - fillHeight, 2, 1 + fillHeight);
            fillColorRect(1, 1 + fillHeight - 1, 6, 2, this.packRgb(0, 0, 0));
            // The right-hand bonusScore meter is hidden when bonusKind2 is 1, when bonusEnabled is
            // set, or in state 12292.
            if (bonusKind2 != 1 && (!bonusEnabled) && screenState != 12292) {
                // A flash started by updateScore (flashTimer2 = 1) steps through 4, 7 and so on up
                // to 31, then resets to 0. It therefore lasts 10 frames and takes up to 30 from
                // bonusScore, never below 0.
                if (flashTimer2 > 0) {
                    bonusScore -= 3;
                    if (bonusScore < 0) {
                        bonusScore = 0;
                    }
                    flashTimer2 += 3;
                    if (flashTimer2 > 30) {
                        flashTimer2 = 0;
                    }
                }
                fillHeight = 16 - bonusScore * 16 / boardWidth;
                drawSpriteRegion(effectSheet, 41, 16, 4, 16, screenWidth - 2 - 4, 1);
                drawSpriteRegion(effectSheet, 41, 0 + fillHeight, 4, 16 - fillHeight, screenWidth - 2 - 4, 1 + fillHeight);
                // This x is screenWidth - 7, so the 6-wide marker reaches one pixel past each side
                // of the 4-wide bar at screenWidth - 6. This matches the left meter, whose marker
                // at x 1 frames the bar at x 2.
                fillColorRect(screenWidth - 8 - 1 - -2, 1 + fillHeight - 1, 6, 2, this.packRgb(0, 0, 0));
            }
        }
    }

    public final void updateScore() {
        // Both draws use randomRange(1, flashCount + lockDelay + gravityStep), so the three counts
        // act as the weights of three bands.
        comboCount2 = randomRange(1, flashCount + lockDelay + gravityStep);
        // First draw: a 1 starts a flash when none is running and bonusScore leads baseScore by
        // more than a third of boardWidth. A value strictly between 1 and flashCount removes one
        // from bonusScore. Once bonusScore exceeds 90 and leads baseScore, any value from 2 up to
        // below flashCount * 3 does the same.
        if (comboCount2 == 1 && flashTimer2 == 0 && bonusScore > baseScore + boardWidth / 3) {
            flashTimer2 = 1;
        } else if (comboCount2 > 1 && comboCount2 < flashCount || bonusScore > 90 && bonusScore > baseScore && comboCount2 > 1 && comboCount2 < flashCount * 3) {
            bonusScore--;
            if (bonusScore < 0) {
                bonusScore = 0;
            }
        }
        // Second draw, with flashCount 5, lockDelay 3 and gravityStep 2: a draw of 1 to 5 adds 2
        // and counts a bonus, 6 to 8 adds 1 and counts clickX, and anything above 8 only counts
        // badCount. A draw of 1 is also tallied in rareHitCount.
        comboCount2 = randomRange(1, flashCount + lockDelay + gravityStep);
        if (comboCount2 == 1) {
            rareHitCount++;
        }
        if (comboCount2 <= flashCount) {
            bonusScore += 2;
            bonusCount++;
        } else if (comboCount2 > flashCount && comboCount2 <= flashCount + lockDelay) {
            bonusScore++;
            clickX++;
        } else {
            badCount++;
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
            drawSprite(cursorImage, anchorX, anchorY);
        } else {
            drawSprite(cursorImage, anchorX, anchorY - 5);
        }
    }

    public final void drawArrowAt(int anchorX, int anchorY) {
        if (screenState == 12306) {
            anchorX -= (screenWidth - menuWidth) / 2;
            drawSprite(arrowImage3, anchorX, anchorY);
        } else {
            drawSprite(arrowImage3, anchorX, anchorY - 5);
        }
    }

    public final void drawSignAt(int anchorX, int anchorY) {
        if (screenState == 12306) {
            anchorX -= (screenWidth - menuWidth) / 2;
            drawSprite(roadImage, anchorX, anchorY);
        } else {
            drawSprite(roadImage, anchorX, anchorY - 5);
        }
    }

    /**
     * Draws one label frame per side present in the layout: side 1 always, side 2 except in
     * layouts 0 and 2, side 3 except in layout 1, and side 4 except in layout 3. The side whose
     * number equals finished gets the large frame plus a 5 by 7 indicator near its spriteRectsC
     * rectangle; the others get the small frame.
     */
    public final void drawVehicleLabels() {
        int sx;
        int sy;

        if (layoutIndex == 3) {
            sx = GameConfig.spriteRects[layoutIndex][20] - 2 - 15 - 3;
            sy = GameConfig.spriteRects[layoutIndex][7] - 8 - 4;
        } else {
            sx = GameConfig.spriteRects[layoutIndex][0] - 2 - 15 - 3;
            sy = GameConfig.spriteRects[layoutIndex][3] - 8 - 4;
        }
        if (finished == 1) {
            drawSpriteRegion(effectSheet, 8, 43, 5, 7, (GameConfig.spriteRectsC[layoutIndex][0] + GameConfig.spriteRectsC[layoutIndex][2]) / 2 - 3, GameConfig.spriteRectsC[layoutIndex][1] + 4);
            drawLabelFrame(0, sx, sy);
        } else {
            drawLabelFrameSmall(0, sx, sy);
        }

        if (layoutIndex != 0 && layoutIndex != 2) {
            sx = GameConfig.spriteRects[layoutIndex][4] + 3;
            sy = GameConfig.spriteRects[layoutIndex][9] - 2 - 8 - 4;
            if (finished == 2) {
                drawSpriteRegion(effectSheet, 18, 43, 5, 7, GameConfig.spriteRectsC[layoutIndex][4] - 5 - 3, (GameConfig.spriteRectsC[layoutIndex][5] + GameConfig.spriteRectsC[layoutIndex][7]) / 2 - 4);
                drawLabelFrame(1, sx, sy);
            } else {
                drawLabelFrameSmall(1, sx, sy);
            }
        }

        if (layoutIndex != 1) {
            if (layoutIndex == 0 || layoutIndex == 2) {
                sx = GameConfig.spriteRects[layoutIndex][4] + 3;
                sy = GameConfig.spriteRects[layoutIndex][25] + 6 + 4;
            } else {
                sx = GameConfig.spriteRects[layoutIndex][16] + 3;
                sy = GameConfig.spriteRects[layoutIndex][13] + 6 + 4;
            }
            if (finished == 3) {
                drawSpriteRegion(effectSheet, 23, 43, 5, 7, (GameConfig.spriteRectsC[layoutIndex][8] + GameConfig.spriteRectsC[layoutIndex][10]) / 2 - 1, GameConfig.spriteRectsC[layoutIndex][9] - 7 - 3);
                drawLabelFrame(2, sx, sy);
            } else {
                drawLabelFrameSmall(2, sx, sy);
            }
        }

        if (layoutIndex != 3) {
            if (layoutIndex == 1) {
                sx = GameConfig.spriteRects[layoutIndex][0] - 2 - 15 - 3;
                sy = GameConfig.spriteRects[layoutIndex][13] + 6 + 4;
            } else {
                sx = GameConfig.spriteRects[layoutIndex][20] - 2 - 15 - 3;
                sy = GameConfig.spriteRects[layoutIndex][25] + 6 + 4;
            }
            if (finished == 4) {
                drawSpriteRegion(effectSheet, 13, 43, 5, 7, GameConfig.spriteRectsC[layoutIndex][12] + 4, (GameConfig.spriteRectsC[layoutIndex][13] + GameConfig.spriteRectsC[layoutIndex][15]) / 2 - 1);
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
    public static final void drawLabelFrame(int slot, int dashX, int dashY) {
        // The second lookup uses the already shifted sx, so a frame near the centre can take its
        // vertical offset from a different quadrant than its horizontal one.
        int sx = dashX + 10 + animDeltas[regionOf(dashX, dashY)];
        int sy = dashY + -14 + buttonSizes[regionOf(sx, dashY)];
        drawSpriteRegion(effectSheet, 0, 0, 15, 25, sx - 10, sy - 3);
        if (lightStates[slot] == 2) {
            drawSpriteRegion(effectSheet, 29, 3, 9, 9, sx - 7, sy + 0);
        } else {
            drawSpriteRegion(effectSheet, 29, 13, 9, 9, sx - 7, sy + 10);
        }
    }

    /** Draws the small label frame for the given slot (0-3). */
    public static final void drawLabelFrameSmall(int slot, int dashX, int dashY) {
        int sx = dashX + 9 + animDeltas[regionOf(dashX, dashY)];
        int sy = dashY + -15 + buttonSizes[regionOf(sx, dashY)];
        drawSpriteRegion(effectSheet, 15, 1, 13, 23, sx - 8, sy - 1);
        if (lightStates[slot] == 2) {
            drawSpriteRegion(effectSheet, 29, 3, 9, 9, sx - 6, sy + 1);
        } else {
            drawSpriteRegion(effectSheet, 29, 13, 9, 9, sx - 6, sy + 11);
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
            drawSpriteAt(img, tx, ty);
        }
    }

    public final void drawObjectsForLevel() {
        // mapId is one-based and reduced by 1 when drawing. For example, state 12294 with branch 6
        // gives 15 + 2 = 17 and frame 16, and state 12292 in chapter 3 gives 20 and frame 19.
        int mapId = bonusKind2;
        if (screenState == 12292) {
            if (chapter == 1 || chapter == 2) {
                mapId = 6;
            } else if (chapter == 3 || chapter == 4) {
                mapId = 20;
            } else {
                mapId = 4;
            }
        } else if (screenState == 12294) {
            mapId = 15 + (branch % 4);
        }
        drawObjectFrame(mapId - 1);
    }

    public final void drawLevelLayout() {
        // Each branch issues a fixed set of drawUnitAt calls, and state 12292 in chapters 1 and 2
        // takes precedence over bonusKind2. For chapter 3 or later, updateLevelState has already
        // set bonusKind2 to 4, so that set is drawn. A bonusKind2 outside 1 to 15 draws nothing.
        if (screenState == 12292 && chapter == 1) {
            drawUnitAt(1, 3, 0);
        } else if (screenState == 12292 && chapter == 2) {
            drawUnitAt(1, 3, 0);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 3, 0);
            drawUnitAt(4, 3, 0);
        } else if (bonusKind2 == 1) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(4, 2, 0);
        } else if (bonusKind2 == 2) {
            drawUnitAt(1, 2, 0);
            drawUnitAt(2, 1, 0);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 1, 1);
        } else if (bonusKind2 == 3) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 2, 1);
            drawUnitAt(4, 2, 0);
        } else if (bonusKind2 == 4) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 2, 0);
            drawUnitAt(3, 1, 0);
        } else if (bonusKind2 == 5) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(2, 1, 0);
            drawUnitAt(3, 3, 0);
            drawUnitAt(4, 1, 0);
        } else if (bonusKind2 == 6) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(4, 3, 0);
        } else if (bonusKind2 == 7 || bonusKind2 == 8) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        } else if (bonusKind2 == 9) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 2, 1);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 2, 1);
            drawUnitAt(4, 1, 0);
        } else if (bonusKind2 == 10) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 2, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 2, 1);
            drawUnitAt(4, 3, 0);
        } else if (bonusKind2 == 11) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
        } else if (bonusKind2 == 12) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 3, 1);
            drawUnitAt(2, 3, 0);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 1, 1);
            drawUnitAt(4, 2, 0);
        } else if (bonusKind2 == 13) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 1, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        } else if (bonusKind2 == 14) {
            drawUnitAt(1, 1, 0);
            drawUnitAt(1, 2, 1);
            drawUnitAt(2, 1, 0);
            drawUnitAt(2, 2, 1);
            drawUnitAt(3, 1, 0);
            drawUnitAt(3, 3, 1);
            drawUnitAt(4, 1, 0);
            drawUnitAt(4, 2, 1);
        } else if (bonusKind2 == 15) {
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
            Class _cl = TrafficMayhem.getInstance().getClass();
            // Both branches give the same path; for example, "/x" and "x" both become "/b/x".
            String resPath = resourceStr.startsWith("/") ? "/b" : "/b/";
            resPath = new StringBuffer().append(resPath).append(resourceStr).toString();
            din = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(_cl, resPath));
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
                    short ry = (short) (2 + mapData[f][t][2]);
                    mapData[f][t][2] = ry;
                }
            }
        } catch (Exception e) {
        }
        try {
            din.close();
        } catch (Exception e2) {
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
            Class _cl = TrafficMayhem.getInstance().getClass();
            String resPath = resourceStr.startsWith("/") ? "/b" : "/b/";
            resPath = new StringBuffer().append(resPath).append(resourceStr).toString();
            din = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(_cl, resPath));
            // Resource layout: an int image count, then for each image an int byte length followed
            // by that many bytes of encoded image data.
            int count = din.readInt();
            spriteImages = new Image[count];
            for (int f = 0; f < count; f++) {
                // A failing image leaves its slot null, and the loop goes on to the next one.
                try {
                    int size = din.readInt();
                    byte[] _data = new byte[size];
                    din.readFully(_data);
                    spriteImages[f] = Image.createImage(_data, 0, _data.length);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        try {
            din.close();
        } catch (Exception e2) {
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
            drawTopBarPlaceholder();
            drawSceneLayer();
            drawSceneOverlay();
            drawLevelLayout();
            // Shifts originY up by half of the screen height beyond 128 before the sprite layout
            // is drawn; for example, a height of 160 moves it by 16.
            originY -= (screenHeight - 128) / 2;
            drawObjectsForLevel();
        } catch (Exception e1) {
        }
        try {
            drawSprite(backgroundImage, 0, 0);
        } catch (Exception e2) {
        }
        try {
            // The piece is skipped in states 12291 and 12306 and while answerState is 1. choice 0
            // to 3 maps to pieces 6, 9, 18 and 8.
            if (screenState != 12291 && screenState != 12306 && answerState != 1) {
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
        } catch (Exception e3) {
        }
        drawPending = 0;
    }

    public final void updateLevelState() {
        // bonusKind2 values 1 to 4 each have their own layout, and higher values share layouts 4
        // to 8 in pairs or a triple. A value outside 1 to 15 leaves layoutIndex as it was.
        if (bonusKind2 == 1) {
            layoutIndex = 0;
        } else if (bonusKind2 == 2) {
            layoutIndex = 1;
        } else if (bonusKind2 == 3) {
            layoutIndex = 2;
        } else if (bonusKind2 == 4) {
            layoutIndex = 3;
        } else if (bonusKind2 == 5 || bonusKind2 == 6) {
            layoutIndex = 4;
        } else if (bonusKind2 == 7 || bonusKind2 == 8) {
            layoutIndex = 5;
        } else if (bonusKind2 == 9 || bonusKind2 == 10) {
            layoutIndex = 6;
        } else if (bonusKind2 == 11 || bonusKind2 == 12) {
            layoutIndex = 7;
        } else if (bonusKind2 == 13 || bonusKind2 == 14 || bonusKind2 == 15) {
            layoutIndex = 8;
        }
        if (bonusKind2 == 1 || bonusKind2 >= 5 && bonusKind2 <= 7) {
            choice = 0;
        } else if (bonusKind2 == 2 || bonusKind2 == 8) {
            choice = 1;
        } else if (bonusKind2 >= 12 && bonusKind2 <= 15) {
            choice = 2;
        } else {
            choice = 3;
        }
        // State 12292 overrides the mapping above. Chapters below 3 keep bonusKind2 in savedLevel
        // and use layout 4; later chapters force bonusKind2 to 4 and layout 3. Both use choice 0.
        if (screenState == 12292 && chapter < 3) {
            savedLevel = bonusKind2;
            layoutIndex = 4;
            choice = 0;
        } else if (screenState == 12292 && chapter >= 3) {
            bonusKind2 = 4;
            layoutIndex = 3;
            choice = 0;
        }
        // A positive branch decides choice last, with a period of 4: branch 1, 2, 4 and 7 give
        // choice 0, 1, 2 and 3.
        if (branch > 0) {
            if (branch % 4 == 1) {
                choice = 0;
            } else if (branch % 4 == 2) {
                choice = 1;
            } else if (branch % 4 == 0) {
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
        // GameConfig.spriteRectsB[layoutIndex]. A rectangle whose four values sum to zero or less
        // is skipped.
        for (int i = 0; i < 4; i++) {
            selectionTick = 0;
            shadowOffsetY = 0;
            if (i % 2 == 0) {
                selectionTick = 2;
            } else {
                shadowOffsetY = 2;
            }
            if (GameConfig.spriteRectsB[layoutIndex][0 + i * 4] + GameConfig.spriteRectsB[layoutIndex][1 + i * 4] + GameConfig.spriteRectsB[layoutIndex][2 + i * 4] + GameConfig.spriteRectsB[layoutIndex][3 + i * 4] > 0) {
                drawPrimitive(GameConfig.spriteRectsB[layoutIndex][0 + i * 4], GameConfig.spriteRectsB[layoutIndex][1 + i * 4], GameConfig.spriteRectsB[layoutIndex][2 + i * 4], GameConfig.spriteRectsB[layoutIndex][3 + i * 4], bgColor, 11);
                // The second pass repeats the rectangle shifted by 2: even i shifts x and width,
                // and odd i shifts y and height.
                drawPrimitive(GameConfig.spriteRectsB[layoutIndex][0 + i * 4] + selectionTick, GameConfig.spriteRectsB[layoutIndex][1 + i * 4] + shadowOffsetY, GameConfig.spriteRectsB[layoutIndex][2 + i * 4] + selectionTick, GameConfig.spriteRectsB[layoutIndex][3 + i * 4] + shadowOffsetY, bgColor, 11);
            }
        }
    }
}
