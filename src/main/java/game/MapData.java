/*
 * Holds fixed level tables as public statics, filled once by the static initializer. Two counters
 * hand out consecutive ids for the option rows and the pause menu rows. Several tables share a
 * row count, such as the fifteen-entry arrays and the nine-row arrays, and that shared length is
 * the only link between them shown here.
 */
package game;

public final class MapData {
     /**
      * Set by its own initializer before the static block runs, because static initializers
      * execute in textual order.
      */
     public static int mainMenuCount = 7;
     /**
      * Only a running counter for the option ids; it is left at 3 after initialization.
      */
     public static int optionCounter;
     public static final int optionSound;
     public static final int optionSpeed;
     public static final int optionLanguage;
     /**
      * The last id handed out: optionCounter - 1 = 3 - 1 = 2.
      */
     public static final int optionLast;
     /**
      * Left at 5 after initialization.
      */
     public static int pauseCounter;
     public static final int pauseResume;
     public static final int pauseControls;
     public static final int pauseSound;
     public static final int pauseSpeed;
     public static final int pauseQuit;
     /**
      * Equals the number of pause menu rows, 5, which is one past pauseQuit.
      */
     public static final int pauseItemCount;
     /**
      * These blank finals must each be assigned exactly once, and the static block does that.
      */
     public static final int[] levelQuality;
     public static final byte[] academyActions1;
     public static final byte[] academyActions2;
     public static final byte[] academyActions3;
     public static final byte[] academyActions4;
     public static final byte[] academyActions5;
     public static final byte[] academyActions6;
     public static final byte[] academyActions7;
     public static final byte[] academyActions8;
     public static final byte[] academyActions9;
     public static final byte[] academyActions10;
     public static final byte[] academyActions11;
     public static final byte[] academyActions12;
     public static final byte[] academyActions13;
     public static final byte[] academyActions14;
     public static final byte[] academyActions15;
     public static final byte[] academyDialogCounts;
     public static final int[] academyTextIds;
     public static final byte[] briefingDialogCounts;
     public static final int[] briefingTextIds;
     public static final byte[] briefingActions;
     public static final byte[] briefingActions3;
     public static final byte[] briefingActions4;
     public static final byte[] briefingActions5;
     public static final byte[] briefingActions6;
     public static final byte[] briefingActions7;
     public static final int[][] missionTextIds;
     public static final byte[][] missionDialogCounts;
     public static final byte[][] levelSignals;
     public static final byte[][] tutorialSignals;
     public static final byte[][] missionGoalIcons;
     public static final byte[][] missionGoalCounts;
     public static final int[][] errandRectsA;
     public static final int[][] errandRectsB;
     public static final int[][] creditLines;
     public static int textBoxWidth;
     public static int[][] spriteRects;
     public static int[][] spriteRectsB;
     public static int[][] spriteRectsC;
     public static int[][] spriteRectsD;

    static {
        // Fifteen ascending values, the same length as academyDialogCounts, academyTextIds,
        // briefingDialogCounts, briefingTextIds and levelSignals.
        levelQuality = new int[] { 200, 400, 600, 1050, 1500, 1950, 2750, 3550, 4350, 5600, 6850, 8100, 9000, 9900, 10800 };
        academyActions1 = new byte[] { 2, 0, 2, 1, 2, 0, 2, 0 };
        // The academy action arrays hold small values from 0 to 2 and differ in length, so an index
        // must be bounded by each array's own length.
        academyActions2 = new byte[] { 2, 0, 2, 0, 2, 0 };
        academyActions3 = new byte[] { 2, 0, 2, 0, 2, 0 };
        academyActions4 = new byte[] { 2, 0, 2, 0, 2, 0 };
        academyActions5 = new byte[] { 2, 1, 0 };
        academyActions6 = new byte[] { 2, 1, 2, 1, 2, 1 };
        academyActions7 = new byte[] { 2, 0, 2, 0, 2, 0, 2 };
        academyActions8 = new byte[] { 2, 1, 2, 0, 1, 2 };
        academyActions9 = new byte[] { 2, 1, 2, 0, 2, 1 };
        academyActions10 = new byte[] { 2, 0, 2, 0 };
        academyActions11 = new byte[] { 1, 0, 1, 0 };
        academyActions12 = new byte[] { 2, 0, 2, 0, 2 };
        academyActions13 = new byte[] { 2, 1, 2, 0, 2 };
        academyActions14 = new byte[] { 2, 0, 2, 0, 2, 0, 2 };
        // A single zero entry.
        academyActions15 = new byte[] { 0 };
        academyDialogCounts = new byte[] { 8, 6, 6, 6, 3, 6, 7, 6, 6, 4, 4, 5, 5, 7, 1 };
        // Also fifteen ascending values.
        academyTextIds = new int[] { 193, 202, 209, 216, 223, 227, 234, 242, 249, 256, 261, 266, 272, 278, 286 };
        briefingDialogCounts = new byte[] { 1, 1, 5, 5, 7, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1 };
        briefingTextIds = new int[] { 83, 85, 87, 93, 99, 107, 113, 119, 121, 123, 125, 127, 129, 131, 133 };
        briefingActions = new byte[] { 0, 2, 0, 2, 4 };
        briefingActions3 = new byte[] { 2, 0, 2, 0, 4 };
        briefingActions4 = new byte[] { 2, 0, 2, 0, 2, 0, 4 };
        briefingActions5 = new byte[] { 2, 0, 2, 0, 4 };
        briefingActions6 = new byte[] { 2, 0, 2, 0, 4 };
        briefingActions7 = new byte[] { 4 };
        // Rows are ragged: rows 2 and 3 have two entries and the others three, so reading index 2
        // of those rows throws.
        missionTextIds = new int[][] { { 288, 0, 0 }, { 290, 0, 0 }, { 292, 294 }, { 296, 298 }, { 300, 302, 303 } };
        // Five rows of three, as many rows as missionTextIds, missionGoalIcons and missionGoalCounts.
        missionDialogCounts = new byte[][] { { 1, 0, 0 }, { 1, 0, 0 }, { 2, 1, 0 }, { 2, 1, 0 }, { 2, 1, 1 } };
        levelSignals = new byte[][] { { 1, 0, 0, 0, 1, 0, 2, 0 }, { 2, 0, 1, 0, 0, 0, 1, 1 }, { 1, 0, 0, 0, 1, 2, 2, 0 }, { 1, 3, 2, 0, 1, 0, 0, 0 }, { 1, 0, 1, 0, 3, 0, 1, 0 }, { 1, 0, 3, 0, 1, 0, 3, 0 }, { 1, 0, 1, 2, 1, 0, 1, 2 }, { 1, 0, 1, 2, 1, 0, 1, 2 }, { 1, 2, 3, 0, 1, 2, 1, 0 }, { 1, 2, 1, 0, 1, 2, 3, 0 }, { 1, 3, 1, 0, 1, 3, 1, 0 }, { 1, 3, 3, 0, 1, 1, 2, 0 }, { 1, 1, 1, 2, 1, 3, 1, 2 }, { 1, 2, 1, 2, 1, 3, 1, 2 }, { 1, 3, 1, 2, 1, 3, 1, 2 } };
        // Only four rows, against fifteen in levelSignals; both use eight columns.
        tutorialSignals = new byte[][] { { 3, 0, 0, 0, 0, 0, 0, 0 }, { 3, 0, 3, 0, 3, 0, 3, 0 }, { 1, 3, 2, 0, 1, 0, 0, 0 }, { 1, 3, 2, 0, 1, 0, 0, 0 } };
        // missionGoalIcons and missionGoalCounts share a 5x6 shape, and trailing zeros pad the
        // shorter rows; row 0 has two nonzero entries in each.
        missionGoalIcons = new byte[][] { { 7, 3, 0, 0, 0, 0 }, { 1, 2, 0, 0, 0, 0 }, { 4, 6, 8, 7, 0, 0 }, { 5, 10, 9, 6, 0, 0 }, { 5, 4, 2, 1, 11, 12 } };
        missionGoalCounts = new byte[][] { { 20, 3, 0, 0, 0, 0 }, { 5, 5, 0, 0, 0, 0 }, { 3, 5, 20, 20, 0, 0 }, { 3, 20, 20, 5, 0, 0 }, { 3, 3, 5, 5, 20, 20 } };
        // errandRectsA and errandRectsB each have nine rows of six ints, matching the nine rows of
        // the spriteRects arrays.
        errandRectsA = new int[][] { { 54, 39, 9, 13, 0, 0 }, { 54, 39, 9, 13, 0, 0 }, { 54, 39, 9, 13, 0, 0 }, { 54, 46, 9, 13, 0, 0 }, { 56, 57, 9, 13, 106, 0 }, { 59, 67, 11, 12, 44, 0 }, { 67, 73, 13, 10, 123, 0 }, { 79, 75, 13, 9, 18, 0 }, { 86, 75, 13, 9, 18, 0 } };
        errandRectsB = new int[][] { { 85, 59, 13, 9, 31, 26 }, { 78, 59, 13, 9, 31, 26 }, { 67, 60, 12, 10, 137, 26 }, { 58, 64, 11, 12, 66, 26 }, { 55, 73, 9, 13, 115, 26 }, { 53, 84, 9, 13, 0, 26 }, { 53, 92, 9, 13, 0, 26 }, { 53, 92, 9, 13, 0, 26 }, { 53, 92, 9, 13, 0, 26 } };
        // Fourteen rows of six; column 0 is zero in every row.
        creditLines = new int[][] { { 0, 315, 0, 316, 0, 317 }, { 0, 318, 0, 319, 0, 320 }, { 0, 321, 0, 322, 0, 0 }, { 0, 323, 0, 324, 0, 0 }, { 0, 325, 0, 326, 327, 0 }, { 0, 328, 0, 329, 0, 0 }, { 0, 330, 0, 331, 0, 0 }, { 0, 332, 0, 333, 334, 0 }, { 0, 335, 0, 336, 337, 338 }, { 0, 0, 0, 339, 340, 341 }, { 0, 0, 0, 342, 343, 0 }, { 0, 344, 0, 345, 0, 0 }, { 0, 346, 0, 347, 0, 0 }, { 0, 348, 0, 349, 350, 0 } };
        // Not final, so this default of 120 can be reassigned after class initialization.
        MapData.textBoxWidth = 120;
        // Nine rows of 32 ints, read as eight groups of four; a group led by -1 has zeros in its
        // other three slots, and -1 only ever starts a group.
        MapData.spriteRects = new int[][] { { 48, 0, 48, 64, 78, 0, 78, 500, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, 48, 98, 48, 500, 0, 96, 46, 96, 0, 66, 46, 66 }, { 48, 0, 48, 68, 78, 0, 78, 68, 80, 70, 500, 70, 0, 114, 500, 114, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, 0, 70, 46, 70 }, { 48, 0, 48, 64, 92, 0, 92, 500, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, 48, 98, 48, 500, 0, 96, 46, 96, 0, 66, 46, 66 }, { -1, 0, 0, 0, 85, 0, 85, 64, 87, 66, 500, 66, 87, 96, 500, 96, 85, 98, 85, 500, 41, 0, 41, 500, -1, 0, 0, 0, -1, 0, 0, 0 }, { 48, 0, 48, 64, 78, 0, 78, 64, 80, 66, 500, 66, 80, 96, 500, 96, 78, 98, 78, 500, 48, 98, 48, 500, 0, 96, 46, 96, 0, 66, 46, 66 }, { 48, 0, 48, 56, 78, 0, 78, 56, 80, 58, 500, 58, 80, 102, 500, 102, 78, 104, 78, 500, 48, 104, 48, 500, 0, 102, 46, 102, 0, 58, 46, 58 }, { 41, 0, 41, 64, 85, 0, 85, 64, 87, 66, 500, 66, 87, 96, 500, 96, 85, 98, 85, 500, 41, 98, 41, 500, 0, 96, 39, 96, 0, 66, 39, 66 }, { 34, 0, 34, 64, 92, 0, 92, 64, 94, 66, 500, 66, 94, 96, 500, 96, 92, 98, 92, 500, 34, 98, 34, 500, 0, 96, 32, 96, 0, 66, 32, 66 }, { 34, 0, 34, 62, 92, 0, 92, 62, 94, 64, 500, 64, 94, 108, 500, 108, 92, 110, 92, 500, 34, 110, 34, 500, 0, 108, 32, 108, 0, 64, 32, 64 } };
        // Nine rows of sixteen ints; here an absent group is four zeros rather than -1-led.
        MapData.spriteRectsB = new int[][] { { 62, 0, 62, 62, 0, 0, 0, 0, 62, 100, 62, 500, 0, 80, 45, 80 }, { 62, 0, 62, 67, 82, 84, 500, 84, 0, 0, 0, 0, 0, 84, 45, 84 }, { 62, 0, 62, 62, 0, 0, 0, 0, 62, 100, 62, 500, 0, 80, 45, 80 }, { 69, 0, 69, 62, 89, 80, 500, 80, 69, 100, 69, 500, 0, 0, 0, 0 }, { 62, 0, 62, 62, 82, 80, 500, 80, 62, 100, 62, 500, 0, 80, 45, 80 }, { 62, 0, 62, 54, 82, 86, 500, 86, 62, 106, 62, 500, 0, 72, 45, 72 }, { 69, 0, 69, 62, 89, 80, 500, 80, 55, 100, 55, 500, 0, 80, 38, 80 }, { 62, 0, 62, 62, 96, 80, 500, 80, 62, 100, 62, 500, 0, 80, 30, 80 }, { 62, 0, 62, 60, 96, 92, 500, 92, 62, 112, 62, 500, 0, 78, 30, 78 } };
        // Nine rows of sixteen ints that use -1-led empty groups like spriteRects.
        MapData.spriteRectsC = new int[][] { { 49, 63, 64, 63, -1, 0, 0, 0, 62, 99, 77, 99, 45, 80, 45, 95 }, { 49, 67, 64, 67, 81, 71, 81, 86, -1, 0, 0, 0, 45, 84, 45, 113 }, { 49, 63, 64, 63, -1, 0, 0, 0, 62, 99, 91, 99, 45, 80, 45, 95 }, { 42, 63, 71, 63, 88, 67, 88, 82, 69, 99, 84, 99, -1, 0, 0, 0 }, { 49, 63, 64, 63, 81, 67, 81, 82, 62, 99, 77, 99, 45, 80, 45, 95 }, { 49, 55, 64, 55, 81, 59, 81, 88, 62, 105, 77, 105, 45, 72, 45, 101 }, { 42, 63, 71, 63, 88, 67, 88, 82, 55, 99, 84, 99, 38, 80, 38, 95 }, { 35, 63, 64, 63, 95, 67, 95, 82, 62, 99, 91, 99, 31, 80, 31, 95 }, { 35, 61, 64, 61, 95, 65, 95, 94, 62, 111, 91, 111, 31, 78, 31, 107 } };
        // Nine rows of eighteen ints, read as six triples; rows 0 and 4 are all zero, and in each
        // row the used triples come first, followed by zero padding.
        MapData.spriteRectsD = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 2, 81, 100, 4, 45, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 78, 63, 3, 78, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 55, 63, 3, 55, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 2, 81, 72, 4, 45, 88, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 55, 63, 3, 71, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 48, 63, 1, 78, 63, 3, 78, 100, 3, 48, 100, 0, 0, 0, 0, 0, 0 }, { 1, 48, 61, 1, 78, 61, 2, 95, 78, 3, 78, 111, 3, 48, 111, 4, 31, 94 } };
        // The counter is reset before use; each post-increment hands out the current value and
        // then advances, giving optionSound 0, optionSpeed 1 and optionLanguage 2.
        optionCounter = 0;
        optionSound = optionCounter++;
        optionSpeed = optionCounter++;
        optionLanguage = optionCounter++;
        optionLast = optionCounter - 1;
        // Likewise pauseResume 0, pauseControls 1, pauseSound 2, pauseSpeed 3 and pauseQuit 4.
        pauseCounter = 0;
        pauseResume = pauseCounter++;
        pauseControls = pauseCounter++;
        pauseSound = pauseCounter++;
        pauseSpeed = pauseCounter++;
        pauseQuit = pauseCounter++;
        pauseItemCount = pauseCounter;
    }
}
