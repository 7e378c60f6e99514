/*
 * Renders one map's decorations into an off-screen buffer, and provides static helpers that blit a
 * whole image or a clipped sub-rectangle to either the buffer or the screen. The instance drawing
 * methods all read their coordinates from the MapData tables at row frameCounter3. drawRoadTiles
 * fills the areas outside the road with 16×16 tiles, drawLaneMarks adds dashed lines,
 * drawMapNumbers adds small glyph labels, and drawTally adds marks along a side. Before any call,
 * the shared static fields must be set: bufferGraphics, screenGraphics, screenWidth, screenHeight,
 * frameCounter3 and choice. Images are loaded per call and nulled afterwards; a failed load is
 * swallowed, so only the image parts vanish.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase extends Canvas {
    public Thread gameThread;

    /**
     * drawImageTo compares its argument against bufferGraphics by reference to choose the buffer
     * path or the screen path.
     */
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;

    public static final int[] menuSelectionStates = {0, 1, 5, 0};
    public static final int[] animFrames = {2, 4, 6, 3};

    public static ColorUtil palette;

    /**
     * These bound the tiling and dash loops and are the rectangle that drawImageInBuffer resets
     * the buffer clip to after every draw.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Shared colour handed to drawPrimitive; drawLaneMarks and drawTally overwrite it, and
     * drawMapNumbers uses whatever value it currently holds.
     */
    public static int bgColor;
    /**
     * Row index into MapData.spriteRects, spriteRectsC and spriteRectsD, selecting which map
     * layout every drawing method renders.
     */
    public static int frameCounter3;
    /**
     * drawRoadTiles multiplies this by 16 to pick the source column of the tile image, so choice =
     * 2 takes pixels 32–47.
     */
    public static int choice;
    public static int extraSelect;
    public static int answerState;
    public static int selectedOption;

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
        String temp = "/c_mapnumber.png";
        try {
            String path = temp;
            String prefix;
            // Either branch yields exactly one slash after the "/b" folder: "/b" +
            // "/c_mapnumber.png" gives "/b/c_mapnumber.png".
            if (temp.startsWith("/")) {
                prefix = "/b";
            } else {
                prefix = "/b/";
            }

            // A failed load is swallowed and leaves mapNumberImage null, since it is nulled at the
            // end of each call; drawImageInBuffer then returns without drawing, while the
            // drawPrimitive calls still run.
            mapNumberImage = Image.createImage(new StringBuffer(prefix).append(path).toString());
        } catch (Exception ev) {
        }

        for (int t = 0; t < 4; t++) {
            // A group whose first value is -1 or lower is skipped.
            if (MapData.spriteRectsC[frameCounter3][0 + t * 4] > -1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0 + t * 4], MapData.spriteRectsC[frameCounter3][1 + t * 4], MapData.spriteRectsC[frameCounter3][2 + t * 4], MapData.spriteRectsC[frameCounter3][3 + t * 4], bgColor, 11);

            }

        }

        // The glyph is centred on group 0's horizontal span, with 3 px subtracted for half the 5
        // px width. For example, values 40 and 60 give x = 50 − 3 = 47, and y is 4 px below index
        // 1.
        drawImageInBuffer(mapNumberImage, (MapData.spriteRectsC[frameCounter3][0] + MapData.spriteRectsC[frameCounter3][2]) / 2 - 3, MapData.spriteRectsC[frameCounter3][1] + 4, -2, 0, 0, 5, 7);

        if (frameCounter3 != 0 || frameCounter3 != 2) {
            // The glyph at source x 10 sits 8 px left of index 4 and is vertically centred between
            // indices 5 and 7, minus 4 px for half the 7 px height.
            drawImageInBuffer(mapNumberImage, MapData.spriteRectsC[frameCounter3][4] - 5 - 3, (MapData.spriteRectsC[frameCounter3][5] + MapData.spriteRectsC[frameCounter3][7]) / 2 - 4, -2, 10, 0, 5, 7);
        }

        // This glyph is skipped for layout row 1; it uses source x 15, centred on indices 8 and
        // 10, and is placed 10 px above index 9.
        if (frameCounter3 != 1) {
            drawImageInBuffer(mapNumberImage, (MapData.spriteRectsC[frameCounter3][8] + MapData.spriteRectsC[frameCounter3][10]) / 2 - 1, MapData.spriteRectsC[frameCounter3][9] - 7 - 3, -2, 15, 0, 5, 7);
        }

        // This glyph is skipped for layout row 3; it uses source x 5, placed 4 px right of index
        // 12 and centred on indices 13 and 15.
        if (frameCounter3 != 3) {
            drawImageInBuffer(mapNumberImage, MapData.spriteRectsC[frameCounter3][12] + 4, (MapData.spriteRectsC[frameCounter3][13] + MapData.spriteRectsC[frameCounter3][15]) / 2 - 1, -2, 5, 0, 5, 7);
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
            if (MapData.spriteRectsD[frameCounter3][lane * 3] == 1) {
                // The loop stops once a dash's far end would reach -5 or above it. For example, y
                // = 30 gives dashes 30→24, 20→14 and 10→4; the fourth would end at -6, which fails
                // the > -5 test.
                for (dash = 0; MapData.spriteRectsD[frameCounter3][lane * 3 + 2] - dash * 10 - 6 > -5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[frameCounter3][lane * 3 + 1], MapData.spriteRectsD[frameCounter3][lane * 3 + 2] - dash * 10, MapData.spriteRectsD[frameCounter3][lane * 3 + 1], MapData.spriteRectsD[frameCounter3][lane * 3 + 2] - dash * 10 - 6, bgColor, 11);
                }
            } else if (MapData.spriteRectsD[frameCounter3][lane * 3] == 2) {
                // Rightward dashes continue while their start x is below screenWidth + 5, so the
                // last one may run past the right edge.
                for (dash = 0; MapData.spriteRectsD[frameCounter3][lane * 3 + 1] + dash * 10 < screenWidth + 5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[frameCounter3][lane * 3 + 1] + dash * 10, MapData.spriteRectsD[frameCounter3][lane * 3 + 2], MapData.spriteRectsD[frameCounter3][lane * 3 + 1] + dash * 10 + 6, MapData.spriteRectsD[frameCounter3][lane * 3 + 2], bgColor, 11);
                }
            } else if (MapData.spriteRectsD[frameCounter3][lane * 3] == 3) {
                // Downward dashes continue while their far end is below screenHeight + 5.
                for (dash = 0; MapData.spriteRectsD[frameCounter3][lane * 3 + 2] + dash * 10 + 6 < screenHeight + 5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[frameCounter3][lane * 3 + 1], MapData.spriteRectsD[frameCounter3][lane * 3 + 2] + dash * 10, MapData.spriteRectsD[frameCounter3][lane * 3 + 1], MapData.spriteRectsD[frameCounter3][lane * 3 + 2] + dash * 10 + 6, bgColor, 11);
                }
            } else if (MapData.spriteRectsD[frameCounter3][lane * 3] == 4) {
                // Leftward dashes continue while their start x is above -5, so the last one may
                // extend into negative x.
                for (dash = 0; MapData.spriteRectsD[frameCounter3][lane * 3 + 1] - dash * 10 > -5; dash++) {
                    drawPrimitive(MapData.spriteRectsD[frameCounter3][lane * 3 + 1] - dash * 10, MapData.spriteRectsD[frameCounter3][lane * 3 + 2], MapData.spriteRectsD[frameCounter3][lane * 3 + 1] - dash * 10 - 6, MapData.spriteRectsD[frameCounter3][lane * 3 + 2], bgColor, 11);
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
        if (MapData.spriteRects[frameCounter3][28] != -1) {
            for (col = 0; MapData.spriteRects[frameCounter3][30] - col * 16 + 1 > 0; col++) {
                for (row = 0; MapData.spriteRects[frameCounter3][31] - 2 - row * 16 + 1 > 0; row++) {
                    if (MapData.spriteRects[frameCounter3][30] - (col + 1) * 16 < 0) {
                        drawImageInBuffer(tileImage, 0, MapData.spriteRects[frameCounter3][31] - 2 - (row + 1) * 16 + 1, -2, -(MapData.spriteRects[frameCounter3][30] - (col + 1) * 16 + 1) + choice * 16, 0, 16 + MapData.spriteRects[frameCounter3][30] - (col + 1) * 16 + 1, 16);
                    } else {
                        drawImageInBuffer(tileImage, MapData.spriteRects[frameCounter3][30] - (col + 1) * 16 + 1, MapData.spriteRects[frameCounter3][31] - 2 - (row + 1) * 16 + 1, -2, 0 + choice * 16, 0, 16, 16);
                    }
                }
            }
        }

        // Columns run rightward from index 4 + 2, and rows upward from index 7. With screenWidth
        // 176 and index 4 = 100, columns start at 102, 118, 134, 150 and 166; the last is cut to
        // 176 − 166 = 10 px wide.
        if (MapData.spriteRects[frameCounter3][4] != -1) {
            for (col = 0; MapData.spriteRects[frameCounter3][4] + 3 + col * 16 - 1 < screenWidth; col++) {
                for (row = 0; MapData.spriteRects[frameCounter3][7] - row * 16 + 1 > 0; row++) {
                    if (MapData.spriteRects[frameCounter3][4] + 3 + (col + 1) * 16 < screenWidth) {
                        drawImageInBuffer(tileImage, MapData.spriteRects[frameCounter3][4] + 3 + col * 16 - 1, MapData.spriteRects[frameCounter3][7] - (row + 1) * 16 + 1, -2, 0 + choice * 16, 0, 16, 16);
                    } else {
                        drawImageInBuffer(tileImage, MapData.spriteRects[frameCounter3][4] + 3 + col * 16 - 1, MapData.spriteRects[frameCounter3][7] - (row + 1) * 16 + 1, -2, 0 + choice * 16, 0, screenWidth - (MapData.spriteRects[frameCounter3][4] + 3 + col * 16 - 1), 16);
                    }
                }
            }
        }

        // This region extends right from index 12 and down from index 13 + 2, until the screen's
        // right and bottom edges; only the rightmost column is narrowed.
        if (MapData.spriteRects[frameCounter3][12] != -1) {
            for (col = 0; MapData.spriteRects[frameCounter3][12] + 1 + col * 16 - 1 < screenWidth; col++) {
                for (row = 0; MapData.spriteRects[frameCounter3][13] + 3 + row * 16 - 1 < screenHeight; row++) {
                    if (MapData.spriteRects[frameCounter3][12] + 1 + (col + 1) * 16 < screenWidth) {
                        drawImageInBuffer(tileImage, MapData.spriteRects[frameCounter3][12] + 1 + col * 16 - 1, MapData.spriteRects[frameCounter3][13] + 3 + row * 16 - 1, -2, 0 + choice * 16, 0, 16, 16);
                    } else {
                        drawImageInBuffer(tileImage, MapData.spriteRects[frameCounter3][12] + 1 + col * 16 - 1, MapData.spriteRects[frameCounter3][13] + 3 + row * 16 - 1, -2, 0 + choice * 16, 0, screenWidth - (MapData.spriteRects[frameCounter3][12] + 1 + col * 16 - 1), 16);
                    }
                }
            }
        }

        // This region extends left from index 20 − 2 and down from index 21. It uses the same
        // left-edge cropping as the first region: x pinned to 0, source shifted by the overhang,
        // width reduced by it.
        if (MapData.spriteRects[frameCounter3][20] != -1) {
            for (col = 0; MapData.spriteRects[frameCounter3][20] - 2 - col * 16 + 1 > 0; col++) {
                for (row = 0; MapData.spriteRects[frameCounter3][21] + 1 + row * 16 - 1 < screenHeight; row++) {
                    if (MapData.spriteRects[frameCounter3][20] - 2 - (col + 1) * 16 > 0) {
                        drawImageInBuffer(tileImage, MapData.spriteRects[frameCounter3][20] - 2 - (col + 1) * 16 + 1, MapData.spriteRects[frameCounter3][21] + 1 + row * 16 - 1, -2, 0 + choice * 16, 0, 16, 16);
                    } else {
                        drawImageInBuffer(tileImage, 0, MapData.spriteRects[frameCounter3][21] + 1 + row * 16 - 1, -2, -(MapData.spriteRects[frameCounter3][20] - 2 - (col + 1) * 16 + 1) + choice * 16, 0, 16 + MapData.spriteRects[frameCounter3][20] - 2 - (col + 1) * 16 + 1, 16);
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
    public final void drawTally(int direction, int count, int layer) {
        // This overwrites the shared bgColor, which drawMapNumbers will reuse if it runs
        // afterwards.
        bgColor = packRgb(159, 159, 191);
        if (direction == 1) {
            // An odd count adds a three-call group, shifted by count/2*2; for example, count 5
            // shifts it by 4 px.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 3, MapData.spriteRectsC[frameCounter3][0] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 5 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 4, MapData.spriteRectsC[frameCounter3][0] + 8 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 4, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 4 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 5, MapData.spriteRectsC[frameCounter3][0] + 9 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 5, bgColor, 11);
            }

            // A count above 1 adds a five-call group, offset by count/3 along one axis and
            // count/3*3 along the other. For example, count 5 gives offsets of 1 and 3, and count
            // 3 gives 1 and 3 as well.
            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 8 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 3 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][0] + 8 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 9 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 9 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 4 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][0] + 9 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 8 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 10 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 5 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][0] + 10 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 7 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 5 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][0] + 7 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 5 - count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 6 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][0] + 7 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 6 - count / 3 * 3, bgColor, 11);
            }

            // This two-call stem is always drawn, shifted by the same count/2*2 as the odd-count
            // group, so the two stay aligned.
            drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 6, MapData.spriteRectsC[frameCounter3][0] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 13, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[frameCounter3][0] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 6, MapData.spriteRectsC[frameCounter3][0] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][1] - 13, bgColor, 11);
        } else if (direction == 2) {
            // Direction 2 uses indices 4 and 5 with the axes of direction 1 swapped.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 3, MapData.spriteRectsC[frameCounter3][5] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 3, MapData.spriteRectsC[frameCounter3][5] + 7 - count / 2 * 2 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 4, MapData.spriteRectsC[frameCounter3][5] + 5 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 4, MapData.spriteRectsC[frameCounter3][5] + 8 - count / 2 * 2 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 5, MapData.spriteRectsC[frameCounter3][5] + 4 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 5, MapData.spriteRectsC[frameCounter3][5] + 9 - count / 2 * 2 + layer * 14, bgColor, 11);
            }

            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 3 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 8 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 8 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 8 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 4 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 9 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 7 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 9 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 5 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 10 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 6 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 10 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 5 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 5 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 7 + count / 3 + layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 6 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 5 + count / 3 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 6 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][5] + 7 + count / 3 + layer * 14, bgColor, 11);
            }

            drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 6, MapData.spriteRectsC[frameCounter3][5] + 6 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 12, MapData.spriteRectsC[frameCounter3][5] + 6 - count / 2 * 2 + layer * 14, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[frameCounter3][4] + 6, MapData.spriteRectsC[frameCounter3][5] + 7 - count / 2 * 2 + layer * 14, MapData.spriteRectsC[frameCounter3][4] + 12, MapData.spriteRectsC[frameCounter3][5] + 7 - count / 2 * 2 + layer * 14, bgColor, 11);
        } else if (direction == 3) {
            // Direction 3 anchors on indices 10 and 9 and mirrors direction 1's offsets,
            // subtracting where direction 1 adds.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 3, MapData.spriteRectsC[frameCounter3][10] - 8 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 5 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 4, MapData.spriteRectsC[frameCounter3][10] - 9 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 4, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 4 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 5, MapData.spriteRectsC[frameCounter3][10] - 10 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 5, bgColor, 11);
            }

            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 3 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 8 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 9 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 4 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][10] - 9 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 7 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 10 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 5 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][10] - 10 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 6 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 5 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 5 + count / 3 * 3, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 6 + count / 3 * 3, MapData.spriteRectsC[frameCounter3][10] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 6 + count / 3 * 3, bgColor, 11);
            }

            drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 6, MapData.spriteRectsC[frameCounter3][10] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 12, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[frameCounter3][10] - 7 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 6, MapData.spriteRectsC[frameCounter3][10] - 7 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][9] + 12, bgColor, 11);
        } else if (direction == 4) {
            // Direction 4 anchors on indices 12 and 15 and mirrors direction 2's offsets.
            if (count % 2 == 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 3, MapData.spriteRectsC[frameCounter3][15] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 3, MapData.spriteRectsC[frameCounter3][15] - 8 + count / 2 * 2 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 4, MapData.spriteRectsC[frameCounter3][15] - 5 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 4, MapData.spriteRectsC[frameCounter3][15] - 9 + count / 2 * 2 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 5, MapData.spriteRectsC[frameCounter3][15] - 4 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 5, MapData.spriteRectsC[frameCounter3][15] - 10 + count / 2 * 2 - layer * 14, bgColor, 11);
            }

            if (count > 1) {
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 3 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 8 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 9 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 8 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 4 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 9 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 8 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 9 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 5 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 10 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 7 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 10 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 5 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 5 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 8 - count / 3 - layer * 14, bgColor, 11);
                drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 6 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 5 - count / 3 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 6 - count / 3 * 3, MapData.spriteRectsC[frameCounter3][15] - 8 - count / 3 - layer * 14, bgColor, 11);
            }

            drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 6, MapData.spriteRectsC[frameCounter3][15] - 6 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 13, MapData.spriteRectsC[frameCounter3][15] - 6 + count / 2 * 2 - layer * 14, bgColor, 11);
            drawPrimitive(MapData.spriteRectsC[frameCounter3][12] - 6, MapData.spriteRectsC[frameCounter3][15] - 7 + count / 2 * 2 - layer * 14, MapData.spriteRectsC[frameCounter3][12] - 13, MapData.spriteRectsC[frameCounter3][15] - 7 + count / 2 * 2 - layer * 14, bgColor, 11);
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
    public static final void drawImageTo(Graphics g, Image img, int x, int y, int w, int h, int destX, int destY) {
        // The two helpers take their coordinates in different orders: the buffer helper wants the
        // destination first and the source after the unused argument, so they are reordered here.
        if (g == bufferGraphics) {
            drawImageInBuffer(img, destX, destY, -2, x, y, w, h);
            return;
        }

        // Any Graphics other than bufferGraphics is drawn through screenGraphics.
        drawImageClip(img, x, y, w, h, destX, destY);
    }

    /**
     * 绘制图像到屏幕的指定位置
     *
     * @param img 要绘制的图像
     * @param x   X坐标位置
     * @param y   Y坐标位置
     */
    public static final void drawImageAt(Image img, int x, int y) {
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
    public static final void drawImageClip(Image img, int sx, int sy, int w, int h, int dx, int dy) {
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
        // Same offset trick as drawImageClip: for example, srcX 10 and x 47 put the image at 37,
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
}
