/*
 * Draws the game's menus, dialogs and paged info screens onto a MIDP Canvas, keeping all screen
 * state in static fields that every method reads and writes. Each screen method positions its
 * content from the shared originX/originY and screenWidth/screenHeight, draws through
 * screenGraphics and helpers such as drawSpriteRegion and drawStringAt, and usually ends with
 * drawButtons. The paged text screens lay their text out only when needsRedraw is set, store the
 * line count in activeSlot and derive a page count from drawMapScreen lines per page. The
 * selection highlight reads screenState, fillCount, cursorX or colSelect and is suppressed
 * whenever blockedFlag is set. Panels that nudge originX/originY for their layout undo every shift
 * before returning, so later draws see the same origin.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas subclass providing drawing helpers and screen rendering.
 */
public class GameBase extends Canvas {
    public Thread gameThread;
    // Graphics context used for drawing.
    public static Graphics screenGraphics;
    // Selects the title banner's vertical offset (2 when set, 0 otherwise).
    public static boolean blinkPhase = true;
    
    public static final int[] barOffsets = {
        0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176
    };
    
    public static final int[] menuRowHeights = {4, 5, 4, 1}; /* 0..3 */
    public static final int[] menuRowSpans = {4, 5, 4, 1}; /* 0..3 */
    public static final int[] menuIconIds = {6, 2, 0, 7}; /* 0..3 */
    public static final int[] menuSelectionStates = {0, 1, 5, 0}; /* 0..3 */
    
    public static Transition palette;
    public static boolean busy;
    // Current screen state.
    public static int screenState;
    // Screen width in pixels.
    public static int screenWidth;
    // Screen height in pixels.
    public static int screenHeight;
    public static int fontSizeSmall;
    public static int rowSpacing;
    public static int fontSizeLarge;
    public static int fontSizeAlt;
    /**
     * Serves as the vertical pitch between option rows in drawSettingsPanel and as the row size
     * that getItemSize returns for id 4112.
     */
    public static int pageIndex;
    public static int pageIndex2;
    public static int countQ;
    public static int countR;
    public static int countS;
    public static long startTime;
    public static long elapsedTime;
    // Origin of the current panel's content.
    public static int originX;
    /**
     * drawCharacterPanel shifts this and originX many times while drawing, and each page's shifts
     * cancel out so both hold their old values after the call.
     */
    public static int originY;
    // Frame counter driving the blinking and sprite animations.
    public static int frameCounter4;
    // Character buffer for laid-out text.
    public static char[] textBuffer = new char[1024];
    // Line positions for laid-out text.
    public static int[] lineBreaks = new int[60];
    public static int boardX;
    // Number of lines of the laid-out text.
    public static int activeSlot;
    public static int boardWidth;
    public static int bonusCounter;
    public static int frameCounter;
    public static int comboCount;
    public static int dialogX;
    public static int clearCount;
    public static int bonusCount;
    public static int clickX;
    public static int badCount;
    public static int flashCount;
    public static int menuPaddingX;
    public static int lockDelay;
    public static int gravityStep;
    public static int comboCount2;
    public static int sideCount;
    public static int alertShown;
    public static int forcedMode;
    public static int labelHeight;
    public static int buttonWidth;
    public static int textScroll;
    public static int drawHudStats;
    // Set when the text of a paged screen must be laid out again.
    public static boolean needsRedraw;
    // Lines shown per text page.
    public static int drawMapScreen = 5;
    public static int continueFlag;
    /**
     * Zero-based selected row in state 4100, where drawOptionList highlights one of two rows.
     */
    public static int cursorX;
    /**
     * Zero-based selected row in state 4101, where drawOptionList highlights one of four rows.
     */
    public static int colSelect;
    /**
     * Zero-based current page of the text drawn by drawTextPage; drawPageCounter shows it plus
     * one.
     */
    public static int frameCounter2;
    /**
     * Page count of the text drawn by drawTextPage, rounded up from the laid-out line count.
     */
    public static int frameDelay;
    /**
     * Current page (0 to 3) of the character panel; it also indexes the four-entry yLines array,
     * so values outside 0 to 3 would throw.
     */
    public static int lastLevelReached;
    /**
     * Item id of the selected settings row, compared against the MenuItems ids to decide which
     * icon, label or level bar is highlighted.
     */
    public static int fillCount;
    /**
     * Selects which of the two stats tables drawStatsPanel shows (0 or 1) and doubles as its page
     * index.
     */
    public static int speedLevel;
    public static int infoPageCurrent;
    /**
     * Page count of the info text laid out by drawInfoScreen.
     */
    public static int bestScore;
    public static int listPageCurrent;
    public static int listPageCount;
    public static int creditsPageCurrent;
    public static int coinCount;
    public static int extraSelect;
    /**
     * When set, no row is drawn highlighted, and the selection box and frame corners are moved by
     * the drag distance dragCurrentY - dragStartY.
     */
    public static boolean blockedFlag = false;
    public static int dragStartY;
    public static int dragCurrentY;
    /**
     * When set, getItemWidth memoizes its result and the selection box and frame corners are
     * clamped using cachedOffset.
     */
    public static boolean layoutCached = false;
    /**
     * Sets the lowest top edge of the selection box: top may not exceed originY + cachedOffset -
     * 20 while layoutCached is set.
     */
    public static int cachedOffset;
    public static int cachedWidth;
    public static int cachedCharCount;
    /**
     * Chooses which half of the two-choice toggle is redrawn in the current style: 0 picks the
     * first text, anything else the second.
     */
    public static int inputEnabled;
    /**
     * Number of filled segments shown in the level bar; drawLevelBar fills segments whose index is
     * below it, so 0 to 5 covers the bar.
     */
    public static int moveBonus;
    /**
     * Temporary screenState value used by drawCharacterPanel while it calls renderFrame.
     */
    public static int noSelection = -1;
    public static Image roadImage;
    public static Image titleBackImage;
    public static Image titleBannerImage;
    public static Image actorSheet;
    public static Image frameSprite;
    public static Image buttonSprite;
    public static Image arrowSprite;
    public static Image digitImage;
    public static Image arrowImage;
    public static Image arrowImage2;
    public static Image iconSheetC;
    public static Image iconImage;
    
    // Source x offsets of the option icons in the sprite sheet.
    public static final int[] tabOffsets = {0, 8, 20, 29, 38}; /* 0..4 */
    // Widths of the option icons in the sprite sheet.
    public static final int[] tabWidths = {8, 12, 9, 9, 11}; /* 0..4 */
    
    /**
     * Looked up through characterIds and characterIdsAlt; an id at or past the end of this table
     * shows text 31 instead of a name.
     */
    public static final String[] characterNames = {
        "Nemo", "Lightning", "Jack", "Aladdin", "Cinderella", "Kermit", "Miss Piggy", "Fozzie Bear", "Gonzo", "Big Bird", /* 0..9 */
    };
    
    /**
     * Name indices for the rows of the first stats table, paired by position with priceList; the
     * loop runs to this array's length, so priceList must be at least as long.
     */
    public static byte[] characterIds = {0, 1, 2, 3, 4}; /* 0..4 */
    /**
     * Name indices for the rows of the second stats table, paired by position with valueList,
     * which must be at least as long.
     */
    public static byte[] characterIdsAlt = {5, 6, 7, 8, 9}; /* 0..4 */
    
    /**
     * Values shown in the first stats table; any value above 999 is displayed as 999.
     */
    public static int[] priceList = {14, 22, 29, 43, 85}; /* 0..4 */
    /**
     * Values shown after text 15 in the second stats table, one per row of characterIdsAlt.
     */
    public static int[] valueList = {50, 32, 18, 12, 2}; /* 0..4 */
    
    // Returns the title text id for the current screen state.
    public static final int getTrackLength() {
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
        // background's left edge and drops 2 px while blinkPhase is set.
        int drawX = (screenWidth / 2) - (titleBackImage.getWidth() / 2);
        drawImage(titleBackImage, drawX, 0);
        drawImage(titleBannerImage, drawX + 30, blinkPhase ? 2 : 0);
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
    
    public final void showScoreMenu() {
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
        // Wraps the text to 92 px into TextTable.entries and keeps the line count in countR, which
        // the paged text screens also use.
        countR = TextTable.wrapText(TextTable.entries, getButtonText(id), 96 - 4);
        
        // Height is 14 px of padding plus 10 px per line; for 3 lines that is 44, so on a 208 px
        // screen the box top is (208 - 44) / 2 = 82.
        int boxHeight = 10 + 4 + countR * 10;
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
        drawFrameBorder(screenGraphics, 1, frameX, frameY, frameWidth, 26);
        
        TextPainter.setFontStyle(0);
        drawStringAt((screenWidth - textWidth) / 2, messageY + 10, dialogText);
    }
    
    /**
     * Returns the row pitch for a screen id, falling back to 10 for ids that are not listed; the
     * ids tested are distinct, so at most one branch sets the result.
     */
    public static final int getItemSize(int id) {
        int fontSize = 10;
        
        if (id == 4129) {
            fontSize = fontSizeSmall;
        }
        if (id == 4099) {
            fontSize = fontSizeSmall;
        }
        if (id == 4112) {
            fontSize = pageIndex;
        }
        if (id == 4113) {
            fontSize = fontSizeAlt;
        }
        if (id == 12296) {
            fontSize = fontSizeLarge;
        }
        if (id == 4100) {
            fontSize = rowSpacing;
        }
        if (id == 4101) {
            fontSize = rowSpacing;
        }
        return fontSize;
    }
    
    /**
     * Multiplies the row count from getSelectedIndex by the row pitch from getItemSize, adding 6
     * for id 12296; for example 2 rows at a pitch of 15 give 30.
     */
    public final int getItemWidth(int id) {
        int count = getSelectedIndex(id);
        int width = count * getItemSize(id);
        
        if (id == 12296) {
            width += 6;
        }
        
        // The cache is keyed only on the count, so while layoutCached is set a call with the same
        // count returns the stored width even for another id.
        if (layoutCached) {
            if (cachedCharCount == count) {
                return cachedWidth;
            }
            cachedCharCount = count;
            cachedWidth = width;
            return width;
        } else {
            return width;
        }
    }
    
    // Fills the highlight behind the selected row.
    public final void drawSelectionBox() {
        // Uses the same top-edge calculation as drawFrameCorners so the fill and its border
        // sprites line up.
        int top = originY + 12 + getItemWidth(screenState);
        if (blockedFlag) {
            top += dragCurrentY - dragStartY;
        }
        if (layoutCached) {
            // Limits the box to originY + cachedOffset - 20; for cachedOffset 100 and originY 40
            // the top is held at 120 or less.
            int limit = originY + 17 + cachedOffset - 37;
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
        int top = originY + 12 + getItemWidth(screenState);
        if (blockedFlag) {
            top += dragCurrentY - dragStartY;
        }
        if (layoutCached) {
            int limit = originY + 17 + cachedOffset - 37;
            if (top > limit) {
                top = limit;
            }
        }
        int left = (screenWidth - 110) / 2 + 1;
        // Moves the border down 1 px relative to the selection fill beneath it.
        top++;
        int row = 0;
        int col = 0;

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

        int corner = 0;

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
    public final void refreshMenu() {
        drawButtons();
        drawOptionList();
    }
    
    // Draws the option list with the selected item highlighted.
    public final void drawOptionList() {
        // Every row is first drawn in style 0, then the selected row is drawn again in style 2 on
        // top, unless blockedFlag is set; other states draw nothing.
        int offsetY = 0;
        TextPainter.setFontStyle(0);
        
        int startY = originY + 18;
        int contentLeft = originX + 38;
        int left = originX + 38;
        
        if (screenState == 4100) {
            for (int i = 0; i < 2; i++) {
                // State 4100 shows texts 367 and 368, one row each, rowSpacing apart.
                TextTable.drawStringByIdWrapped(contentLeft, startY + i * rowSpacing, 367 + i, 97, 15);
            }
            if (!blockedFlag) {
                TextPainter.setFontStyle(2);
                TextTable.drawStringByIdWrapped(contentLeft, startY + cursorX * rowSpacing, 367 + cursorX, 97, 15);
                return;
            }
            return;
        }
        if (screenState == 4101) {
            for (int i = 0; i < 4; i++) {
                // State 4101 shows the four texts that getOptionIconId gives for rows 0 to 3.
                TextTable.drawStringByIdWrapped(left, startY + i * rowSpacing, getOptionIconId(i), 97, 15);
            }
            if (!blockedFlag) {
                TextPainter.setFontStyle(2);
                TextTable.drawStringByIdWrapped(left, startY + colSelect * rowSpacing, getOptionIconId(colSelect), 97, 15);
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

        // The arrows are drawn only while frameCounter4 % 8 is below 4, so they show for 4 frames
        // out of every 8.
        if (frameCounter4 % 8 < 4) {
            drawSpriteRegion(iconImage, 18, 0, 9, 9, frameX, frameY - 4 + 4);
            drawSpriteRegion(iconImage, 9, 0, 9, 9, frameEnd, frameY - 4 + 4);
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
        // Layout runs only while needsRedraw is set and clears it, so later frames reuse
        // textBuffer and lineBreaks without measuring again.
        if (needsRedraw) {
            textScroll = 0;
            drawHudStats = 0;
            activeSlot = measureText(textBuffer, getButtonText(30), boardX, 98, lineBreaks);
            // Rounds the page count up: 12 lines at 5 per page gives 2 full pages plus 1 partial
            // page, so 3.
            if (activeSlot % drawMapScreen == 0) {
                frameDelay = activeSlot / drawMapScreen;
            } else {
                frameDelay = (activeSlot / drawMapScreen) + 1;
            }
            // countQ and countR start at 0 and one page's line count, and drawList is called with
            // them in that state.
            countQ = 0;
            countR = drawMapScreen;
            needsRedraw = false;
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 4 + 8, originY + 26);
        // Unlike the other paged screens, this one draws the counter and arrows even when there is
        // only one page.
        drawPageCounter(frameCounter2, frameDelay);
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
        
        // With extraSelect 1, renderFrame runs with screenState set to noSelection and 4105 is
        // then restored; the panel frame is drawn and the content moves 18 px up.
        if (extraSelect == 1) {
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
            if (yLines[lastLevelReached] > 0) {
                drawColoredLine(originX + 19 + i * 6, originY + yLines[lastLevelReached], originX + 23 + i * 6, originY + yLines[lastLevelReached], 0, 216, 255);
            }
        }
        
        TextPainter.setFontStyle(0);
        // Page 0 shows text 13 and four key sprites in a cross, each with a small symbol and a
        // marker placed over it.
        if (lastLevelReached == 0) {
            originY += 2;
            drawStringAt(originX + 19, originY + 44, getButtonText(13));
            originY -= 2;
            
            originX += 10;
            
            drawSpriteRegion(buttonSprite, 0, 1, 18, 9, originX + 9 + 36, originY + 63);
            drawSpriteRegion(buttonSprite, 0, 1, 18, 9, originX + 24, originY + 82 - 5);
            drawSpriteRegion(buttonSprite, 0, 1, 18, 9, originX + 18 + 48, originY + 82 - 5);
            drawSpriteRegion(buttonSprite, 0, 1, 18, 9, originX + 9 + 36, originY + 100 - 10);
            
            drawSpriteRegion(buttonSprite, 6, 10, 3, 5, originX + 9 + 39 + 9 + 0, originY + 65 + 0);
            drawSpriteRegion(buttonSprite, 9, 10, 3, 5, originX + 27 + 9 + 0, originY + 84 - 5 + 0);
            drawSpriteRegion(buttonSprite, 15, 10, 3, 5, originX + 18 + 51 + 9 + 0, originY + 84 - 5 + 0);
            drawSpriteRegion(buttonSprite, 18, 10, 3, 5, originX + 9 + 39 + 9 + 0, originY + 102 - 10 + 0);
            
            drawSpriteRegion(buttonSprite, 28, 0, 5, 6, originX + 9 + 39 - 1, originY + 66 - 2);
            drawSpriteRegion(buttonSprite, 28, 6, 5, 6, originX + 27 - 1, originY + 85 - 5 - 1);
            drawSpriteRegion(buttonSprite, 33, 6, 5, 6, originX + 18 + 51 - 1, originY - 5 + 85 - 1);
            drawSpriteRegion(buttonSprite, 33, 0, 5, 6, originX + 9 + 39 - 1, originY + 103 - 10 - 2);
            
            originX -= 10;
            originY -= 0;
        }
        
        if (lastLevelReached == 1) {
            originX += 6;
            originY -= 2;
            
            // The arrow sprite switches between two frames every 5 frames of frameCounter4, and
            // the second frame is drawn 1 px up and left.
            if (frameCounter4 % 10 < 5) {
                drawSpriteRegion(arrowImage2, 8, 0, 8, 12, originX + 18 - 2, originY + 50);
            } else {
                drawSpriteRegion(arrowImage2, 0, 0, 8, 12, originX + 18 - 3, originY + 50 - 1);
            }
            
            String text = getButtonText(38);
            drawStringAt(originX + 8 + 18, originY + 17 + 35, text);
            originY += 2;
            
            int textWidth = TextPainter.measureText(text);
            // Pushes the key sprite right when the text is wider than 50 px: 70 px gives 70 - 50 -
            // 16 = 4, while 40 px gives -16.
            int xShift = (textWidth > 50 ? textWidth - 50 : 0) - 16;
            
            drawSpriteRegion(buttonSprite, 9, 1, 9, 9, originX + 8 + 79 + xShift, originY + 9 + 39);
            drawSpriteRegion(buttonSprite, 12, 10, 3, 5, originX + 8 + 82 + xShift + 0, originY + 9 + 41 + 0);
            
            originY -= 2;
            originY -= 2;
            originY -= 10;
            
            for (int i = 0; i < 4; i++) {
                drawSpriteRegion(buttonSprite, 9, 1, 9, 9, originX + 45 + i * 12, originY + 103);
            }
            
            drawSpriteRegion(buttonSprite, 18, 0, 5, 5, originX + 48 - 1, originY + 106 - 1);
            drawSpriteRegion(buttonSprite, 23, 0, 5, 5, originX + 9 + 51 - 1, originY + 106 - 1);
            drawSpriteRegion(buttonSprite, 18, 5, 5, 5, originX + 18 + 55 - 2, originY + 106 - 1);
            drawSpriteRegion(buttonSprite, 23, 5, 5, 5, originX + 27 + 58 - 2, originY + 106 - 1);
            
            originX -= 2;
            
            drawColoredRect(originX + 15, originY + 92, 14, 14, 255, 255, 0);
            // Cycles through four 9 px icon frames at x 0, 9, 18 and 27, moving on every 2 ticks
            // of frameCounter4.
            drawSpriteRegion(iconImage, 0 + frameCounter4 % 8 / 2 * 9, 0, 9, 9, originX + 18, originY + 95);
            
            drawStringAt(originX + 9 + 26, originY + 90, getButtonText(20));
            originY -= -2;
            originX -= 4;
            originY += 12;
        }
        
        if (lastLevelReached == 2) {
            originX += 6;
            
            // The arrow alternates between source y 0 and 11 on every frame, with the fixed sprite
            // at y 22 drawn 1 px lower and to the right.
            drawSpriteRegion(arrowImage, 0, 0 + frameCounter4 % 2 * 11, 17, 11, originX + 23, originY + 39);
            drawSpriteRegion(arrowImage, 0, 22, 17, 11, originX + 24, originY + 40);
            
            drawSpriteRegion(buttonSprite, 9, 1, 9, 9, originX + 58 + 17 - 24, originY + 41);
            drawSpriteRegion(buttonSprite, 12, 10, 3, 5, originX + 61 + 17 - 24 + 0, originY + 43 + 0);
            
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
            
            drawSpriteRegion(buttonSprite, 9, 1, 9, 9, originX + 58, originY + 92);
            drawSpriteRegion(buttonSprite, 9, 1, 9, 9, originX + 9 + 71, originY + 92);
            drawStringAt(originX + 9 + 62, originY + 96 - 2, "-");
            
            drawSpriteRegion(buttonSprite, 3, 10, 3, 5, originX + 61 + 0, originY + 94 + 0);
            drawSpriteRegion(buttonSprite, 15, 10, 3, 5, originX + 9 + 74 + 0, originY + 94 + 0);
            
            originX += 5;
            originY += 5;
            
            // Alternates between two 17 px frames of digitImage every 2 ticks of frameCounter4.
            drawSpriteRegion(digitImage, 0 + frameCounter4 % 4 / 2 * 17, 11, 17, 15, originX + 23, originY + 83);
            drawStringAt(originX + 23, originY + 15 + 86, getButtonText(22));
            
            originX -= 6;
            originY += 9;
            originY -= -2;
        }
        
        if (lastLevelReached == 3) {
            // Page 3 pairs two animated sprites, each switching frame every 2 ticks, with texts 23
            // and 24 drawn beside them.
            drawSpriteRegion(actorSheet, 0 + frameCounter4 % 4 / 2 * 10, 0, 10, 15, originX + 20, originY + 50);
            
            int textOffset = 0;
            TextTable.drawStringByIdWrapped(originX + 40, originY + 46, 23, 100, 10);
            originY += 2;
            
            originY -= 10;
            drawSpriteRegion(iconSheetC, 0 + frameCounter4 % 4 / 2 * 11, 0, 11, 13, originX + 19, originY + 92);
            
            TextTable.drawStringByIdWrapped(originX + 40, originY + 90, 24, 100, 10);
            originY -= 2;
            originY += 10;
        }
        
        // Undoes the shifts made at the start; each page's own shifts have already cancelled out.
        originX -= -6;
        originY -= -22;
        
        // The counter and footer are drawn while the extraSelect offset is still applied, so they
        // move up together with the content.
        drawPageCounter(lastLevelReached, 4);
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
        drawTabIcon(19, 0, MenuItems.toggleItem);
        TextPainter.setFontStyle(1);
        // Both choices are drawn first in style 1 as "first/second"; the chosen half is then drawn
        // over its own position.
        drawStringAt(labelX, textTop + 19, new StringBuffer().append(getButtonText(7)).append("/").append(getButtonText(8)).toString());
        if (fillCount == MenuItems.toggleItem && !blockedFlag) {
            TextPainter.setFontStyle(2);
        } else {
            TextPainter.setFontStyle(0);
        }
        // Redraws the chosen half of the toggle in the current style.
        if (inputEnabled == 0) {
            drawStringAt(labelX, textTop + 19, getButtonText(7));
        } else {
            // The second choice is offset by the width of the first text plus "/", so it lands
            // exactly over the second half of the combined string.
            drawStringAt(labelX + TextPainter.textWidth(new StringBuffer().append(getButtonText(7)).append("/").toString()), textTop + 19, getButtonText(8));
        }
        // Rows are pageIndex apart starting at 19: the toggle at 19, the level bar at 19 +
        // pageIndex and the language at 19 + 2 × pageIndex.
        int levelRow = 19 + pageIndex;
        drawTabIcon(levelRow, 3, MenuItems.levelItem);
        drawLevelBar(barX, barTop + levelRow, MenuItems.levelItem, moveBonus);
        if (GameScreen.languageCount > 1) {
            int languageRow = levelRow + pageIndex;
            drawTabIcon(languageRow, 4, MenuItems.languageItem);
            if (fillCount == MenuItems.languageItem && !blockedFlag) {
                TextPainter.setFontStyle(2);
            } else {
                TextPainter.setFontStyle(0);
            }
            String name = GameScreen.languageNames[GameScreen.langIndex];
            int spaceIndex = name.indexOf(' ');
            // A name with an inner space is split over two rows.
            if (spaceIndex > 0 && spaceIndex < name.length() - 2) {
                // The split needs at least two characters after the space: "Foo Bar" (space at 3,
                // length 7) splits, while "Ab C" (space at 2, length 4) stays on one row.
                drawStringAt(labelX, textTop + languageRow, name.substring(0, spaceIndex));
                drawStringAt(labelX, textTop + (languageRow + pageIndex), name.substring(spaceIndex + 1));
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
        int srcY = item == fillCount && !blockedFlag ? 10 : 0;
        drawSpriteRegion(arrowSprite, tabOffsets[icon], srcY, tabWidths[icon], 10, x, y);
    }
    
    // Draws a five-segment level bar with an arrow on each side.
    public final void drawLevelBar(int x, int y, int item, int level) {
        // Segments are 2 px wide and 4 px apart; with level 3, segments 0 to 2 are filled and 3 to
        // 4 are shown in the empty colour.
        int selected = item == fillCount ? 1 : 0;
        if (blockedFlag) {
            selected = 0;
        }
        for (int i = 0; i < 5; i++) {
            if (i >= level) {
                // Empty segments use the light blue colour whether or not the bar is selected;
                // filled ones are yellow when selected and white otherwise.
                fillColorRect(x + i * 2 * 2, y, 2, 10, toColor(100, 190, 230));
            } else if (selected != 0) {
                fillColorRect(x + i * 2 * 2, y, 2, 10, toColor(255, 255, 0));
            } else {
                fillColorRect(x + i * 2 * 2, y, 2, 10, toColor(255, 255, 255));
            }
        }
        int srcY = selected != 0 ? 10 : 0;
        // The right arrow sits just past the bar at x + 18 and the left arrow at x - 8, both taken
        // from the highlighted row when the bar is selected.
        drawSpriteRegion(arrowSprite, 49, 0 + srcY, 6, 5, x + 18, y + 3);
        drawSpriteRegion(arrowSprite, 49, 5 + srcY, 6, 5, x - 8, y + 3);
    }
    
    // Returns the part of text 5 before its '|' separator.
    public static final String getPricePrefix() {
        // Text 5 must contain '|'; if it does not, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String s = getButtonText(5);
        return s.substring(0, s.indexOf('|'));
    }
    
    // Returns the part of text 5 from its '|' separator on.
    public static final String getPriceSuffix() {
        // The returned suffix starts with the '|' itself, because substring begins at the
        // separator's index; text without '|' makes substring throw.
        String s = getButtonText(5);
        int indexOf = s.indexOf('|');
        return s.substring(indexOf, s.length());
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
        // Table 0 shows each name with its priceList value followed by the suffix from
        // getPriceSuffix.
        if (speedLevel == 0) {
            drawStringAt(textX, textY, getButtonText(367));
            TextPainter.setFontStyle(0);
            
            for (int i = 0; i < characterIds.length; i++) {
                String valueStr = new StringBuffer().append("").append(priceList[i]).toString();
                // The value string is built before this check, so any value above 999 is replaced
                // by "999".
                if (priceList[i] > 999) {
                    valueStr = "999";
                }
                String creditsText = new StringBuffer().append(valueStr).append(" ").append(getPriceSuffix()).toString();
                int widthVal = TextPainter.textWidth(creditsText);
                String nameStr = characterIds[i] < characterNames.length ? characterNames[characterIds[i]] : getButtonText(31);
                drawStringAt(textX, statY + i * fontSizeAlt, nameStr);
                drawStringAt(rightX - widthVal, statY + i * fontSizeAlt, creditsText);
            }
        }
        
        if (speedLevel == 1) {
            drawStringAt(textX, textY, getButtonText(368));
            TextPainter.setFontStyle(0);
            
            for (int i = 0; i < characterIdsAlt.length; i++) {
                // Table 1 shows text 15 and the valueList value, right-aligned 1 px further left
                // than in table 0.
                String bestStr = new StringBuffer().append(getButtonText(15)).append(" ").append(valueList[i]).toString();
                int widthAlt = TextPainter.textWidth(bestStr);
                String nameAlt = characterIdsAlt[i] < characterNames.length ? characterNames[characterIdsAlt[i]] : getButtonText(31);
                drawStringAt(textX, statY + i * fontSizeAlt, nameAlt);
                drawStringAt(rightX - widthAlt - 1, statY + i * fontSizeAlt, bestStr);
            }
        }
        
        TextPainter.setFontStyle(0);
        // The counter always shows two pages, with speedLevel as the current page.
        drawPageCounter(speedLevel, 2);
        drawFooterRow(4113);
        drawButtons();
    }
    
    // Lays out text 18 once, putting the version into its third line, then draws the current page.
    public final void drawInfoScreen() {
        // Lays the text out once and rounds its page count up into bestScore: 7 lines at 5 per
        // page gives 2.
        if (needsRedraw) {
            textScroll = 0;
            drawHudStats = 0;
            activeSlot = measureText(textBuffer, getButtonText(18), boardX, 98, lineBreaks);
            bestScore = activeSlot / drawMapScreen;
            if (activeSlot % drawMapScreen != 0) {
                bestScore++;
            }
            countQ = 0;
            countR = drawMapScreen;
            needsRedraw = false;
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
            drawPageCounter(infoPageCurrent, bestScore);
            drawFooterRow(4117);
        }
        drawButtons();
    }

    // Lays out the list text once, then draws the current page.
    public final void drawListPage() {
        // Same once-only layout as the other paged screens, using GameScreen.portalValue with page
        // count listPageCount and current page listPageCurrent.
        if (needsRedraw) {
            textScroll = 0;
            drawHudStats = 0;
            activeSlot = measureText(textBuffer, GameScreen.portalValue, boardX, 98, lineBreaks);
            if (activeSlot % drawMapScreen == 0) {
                listPageCount = activeSlot / drawMapScreen;
            } else {
                listPageCount = (activeSlot / drawMapScreen) + 1;
            }
            countQ = 0;
            countR = drawMapScreen;
            needsRedraw = false;
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 5 + 8, originY + 24);
        if (listPageCount > 1) {
            drawPageCounter(listPageCurrent, listPageCount);
            drawFooterRow(8193);
        }
        drawButtons();
    }
    
    // Lays out the message text once, then draws the current page.
    public final void drawCreditsPage() {
        // Same once-only layout using GameScreen.demoMessage; coinCount holds the page count and
        // creditsPageCurrent the current page.
        if (needsRedraw) {
            textScroll = 0;
            drawHudStats = 0;
            activeSlot = measureText(textBuffer, GameScreen.demoMessage, boardX, 98, lineBreaks);
            if (activeSlot % drawMapScreen == 0) {
                coinCount = activeSlot / drawMapScreen;
            } else {
                coinCount = (activeSlot / drawMapScreen) + 1;
            }
            countQ = 0;
            countR = drawMapScreen;
            needsRedraw = false;
        }
        TextPainter.setFontStyle(0);
        drawList(originX + 5 + 8, originY + 24);
        if (coinCount > 1) {
            drawPageCounter(creditsPageCurrent, coinCount);
            // Passes id 8194 so that getPanelHeight places the footer for this screen.
            drawFooterRow(8194);
        }
        drawButtons();
    }
}
