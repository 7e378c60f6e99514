/*
 * Holds the shared static state and helpers for a canvas-based game: drawing wrappers for two
 * Graphics targets, a level reset that takes per-level values from lookup tables, a seeded
 * pseudo-random generator and a sound queue. Sound requests pass through requestCommand, which
 * filters them by priority and expiry, into setPendingKey. Later, processPendingKey hands the
 * stored key to transition, which either loops it or plays it once. Nearly all state is static, so
 * every instance and caller sees the same board, score and sound fields. screenGraphics and
 * bufferGraphics must be set before any drawing helper runs, and initTimer should run before
 * random numbers are drawn.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass whose instance methods read and write the static fields below, so level, score
 * and sound state outlive any single instance.
 */
public class GameBase extends Canvas {
    public Thread gameThread;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static final int[] animFrames = {2, 4, 6, 3};
    /**
     * Sound player used by processPendingKey and stopSound; it must be assigned before a key is
     * processed.
     */
    public static Transition transition;
    /**
     * Zero or less means nothing is waiting, and a newer request overwrites a key that has not
     * been played yet.
     */
    public static int pendingKey;
    public static int screenState;
    public static int screenWidth;
    public static int screenHeight;
    public static int pageIndex2;
    public static int listStart;
    public static int listEnd;
    public int lastAction = -1;
    public static long startTime;
    /**
     * Also holds the state of nextRandom, which replaces it on every call.
     */
    public static long elapsedTime;
    public static int originX;
    public static int originY;
    public static int cursorOffset;
    public static int baseScore;
    public static int bonusScore;
    public static int boardWidth;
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
    public static int extraScore;
    public static int alertShown;
    public static int branch;
    public static int menuRow;
    public static int menuCol;
    public static int[] cellHeads = new int[16];
    public static int[] lightStates = new int[4];
    /**
     * resetLevel clears rows only up to cursorOffset, which it never sets above 50.
     */
    public static int[][] objectTable = new int[60][15];
    public static int continueFlag;
    public static int cursorX;
    public static int colSelect;
    public static int lastLevelReached;
    public static int fillCount;
    public static int infoPageCurrent;
    public static int crashCount;
    public static int hintLevel;
    public static int dragStartY;
    public static int dragCurrentY;
    public static int hintCount;
    public static int overlayTop;
    public static int exitFlag;
    public long randomSeed;
    public static int inputEnabled;
    public static int bonusKind2;
    public static int penaltyCount;
    public static boolean hintActive;
    public static int finished;
    public static int targetIndex;
    public static int focusState;
    public static int animTimer;
    public static int flashTimer;
    public static int hintTimer;
    public static int scoreC;
    public static boolean bonusEnabled;
    /**
     * The sound currently treated as playing, together with commandTime, when it started;
     * requestCommand adds a per-sound duration to commandTime to decide when it has expired.
     */
    public static int currentCommand;
    public static long commandTime;
    // sounds that are played looped instead of once (indexed by key - 1)
    public static final boolean[] isDeferredKey = {false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false};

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
        int packed;
        // Each component should stay within 0 to 255, since a larger value spills into the
        // neighbouring byte; 255, 128, 0 packs to 0xFF8000.
        return packed = r << 16 | g << 8 | b;
    }

    public static final int measureText(char[] chars, String text, int charLimit, int maxWidth, int[] out) {
        return TextTable.wrapText(TextTable.entries, text, maxWidth);
    }

    // draws the visible lines of the text table, 10 pixels apart
    public static final void drawList(int x, int y) {
        int first = listStart;
        int last = listEnd;
        // Covers listStart up to but not including listEnd, and stops early when the table is null
        // or shorter; with listStart 3, entry 3 goes at y and entry 4 at y + 10.
        for (int i = first; i < last && TextTable.entries != null && TextTable.entries.size() > i; i++) {
            // Appending to an empty buffer turns any element, including null, into a string before
            // drawing.
            drawText(x, y + (i - first) * 10, new StringBuffer().append("").append(TextTable.entries.elementAt(i)).toString());
        }
    }

    public static final void drawText(int x, int y, String text) {
        TextPainter.drawText(screenGraphics, x, y, text);
    }

    /**
     * Indexes the four tables below with bonusKind2, which must lie in 1 to 15.
     */
    public final void resetLevel(int level) {
        int[] levelScore = {5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20, 25, 25, 25};
        int[] levelString = {10, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
        int[] levelSpeed = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
        int[] levelSoa = {15, 14, 13, 12, 11, 10, 5, 5, 5, 4, 3, 2, 1, 1, 1};
        // This table value for cursorOffset survives only when branch is zero or less and the
        // state is neither 4121 nor 12292, because the block further down overwrites it otherwise.
        cursorOffset = levelScore[bonusKind2 - 1];
        menuPaddingX = levelString[bonusKind2 - 1];
        lockDelay = levelSpeed[bonusKind2 - 1];
        gravityStep = levelSoa[bonusKind2 - 1];

        // State 12293 with bonusKind2 7 gives 100 + 50 * 2 = 200, and state 12294 with branch 2
        // gives 110; any other state keeps boardWidth from the previous call.
        if (screenState == 12294) {
            boardWidth = 90 + 10 * branch;
        } else if (screenState == 12292) {
            boardWidth = 50;
        } else if (screenState == 12293) {
            boardWidth = 100 + 50 * ((bonusKind2 - 1) / 3);
            if (!bonusEnabled) {
                penaltyCount++;
            }
        }

        if (screenState == 4121 || screenState == 12292) {
            cursorOffset = 5;
        } else {
            if (branch > 0) {
                // Adds three per branch on top of 5 and caps the result at 50: branch 15 gives
                // exactly 50, while branch 16 would give 53 and is clamped.
                cursorOffset = 5 + branch * 3;
                if (cursorOffset > 50) {
                    cursorOffset = 50;
                }
            }
        }

        // State 4120 keeps the running scores and counters; every other state restarts baseScore
        // and bonusScore at a third of boardWidth, which is 66 for a width of 200.
        if (screenState != 4120) {
            baseScore = boardWidth / 3;
            bonusScore = boardWidth / 3;
            comboCount = 0;
            dialogX = 0;
            clearCount = 0;
            bonusCount = 0;
            clickX = 0;
            badCount = 0;
            flashCount = 0;
            extraScore = 0;
            flashTimer = 0;
            hintTimer = 0;
            scoreC = 0;
        }

        animTimer = 0;
        hintActive = false;
        continueFlag = isSubMenuOpen() ? 1 : 0;
        cursorX = 0;
        colSelect = 0;
        lastLevelReached = 0;
        fillCount = 0;
        infoPageCurrent = 0;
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
        lightStates[0] = 2;
        lightStates[1] = 2;
        lightStates[2] = 2;
        lightStates[3] = 2;
        // Under state 12292, finished keeps whatever value it had before.
        if (screenState != 12292) {
            finished = 1;
        }

        // Only the first cursorOffset rows are cleared, in columns 0 to 13; column 14 is left as
        // it was, and column 9 ends at -1 rather than 0.
        for (int x = 0; x < cursorOffset; x++) {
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
    public final void requestCommand(int cmd) {
        // With sound off, nothing is queued or timed.
        if (inputEnabled <= 0) {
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
        // through requestCommand.
        if (inputEnabled > 0) {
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

    public final void requestMenu() {
        // Sound 1 falls into the lowest tier, so it is dropped while any higher sound is current.
        requestCommand(1);
    }

}
