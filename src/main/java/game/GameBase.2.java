/*
 * Builds and places the moving units kept in objectTable, one row of 15 int slots per unit.
 * resetUnit draws a fresh unit's entry kind, lane and per-unit values from the stage selector
 * frameCounter3. It then calls updatePosition to put the unit at its entry edge, queued behind the
 * unit named in slot 5. updateAction later picks the unit's action code in slot 6 from bonusKind2,
 * and may record the unit in targetIndex. All state is shared through static fields, so callers
 * must set frameCounter3, screenState, chapter, bestRecord, moveBonus and bonusKind2 before
 * calling in.
 */
package game;

import javax.microedition.lcdui.Canvas;

public class GameBase extends Canvas {
    public static int screenState;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int cursorOffset;
    public static int frameCounter3;
    public static int chapter;
    public static int bestRecord;
    /**
     * Only entry 0 is written here, set to 2 by certain chapter and bestRecord cases in
     * updateAction.
     */
    public static int[] lightStates = new int[4];
    /**
     * Slots used here: 0 entry kind 1 to 4, 1 lane 0 or 1, 2 and 3 per-unit values, 4 and 7 the
     * two coordinates, 5 the row index of the unit to queue behind, 6 the action code, 10 the
     * queue gap and 14 a saved copy of slot 6.
     */
    public static int[][] objectTable = new int[60][15];
    public long randomSeed;
    public static int moveBonus;
    public static int bonusKind2;
    public static int finished;
    /**
     * Holds a row index of objectTable; updateAction only fills it while it is -1, and this class
     * never clears it.
     */
    public static int targetIndex;

    /**
     * Reinitialises row index as a new unit; slot 5 must already hold a valid row (0 to 59)
     * because updatePosition reads it, and resetUnit never writes slot 5.
     */
    public final void resetUnit(int index) {
        // Each stage value narrows which entry kinds can come out; for frameCounter3 outside 0 to
        // 8 no case matches and slot 0 keeps its previous value.
        switch (frameCounter3) {
            case 0:
                objectTable[index][0] = randomRange(1, 3);
                // A draw of 2 is turned into 4, so entry kind 2 never comes from this case.
                if (objectTable[index][0] == 2) {
                    objectTable[index][0] = 4;
                }
                break;
            case 1:
                objectTable[index][0] = randomRange(1, 3);
                if (objectTable[index][0] == 3) {
                    objectTable[index][0] = 4;
                }
                break;
            case 2:
                objectTable[index][0] = randomRange(1, 3);
                if (objectTable[index][0] == 2) {
                    objectTable[index][0] = 4;
                }
                break;
            case 3:
                objectTable[index][0] = randomRange(1, 3);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                objectTable[index][0] = randomRange(1, 4);
                break;
        }
        
        // In screenState 12292 the random kind is overridden: chapter 1 always uses kind 1, and
        // chapter 2 uses kind 2 while bestRecord is below 6.
        if (screenState == 12292) {
            if (chapter == 1) {
                objectTable[index][0] = 1;
            } else if (chapter == 2 && bestRecord < 6) {
                objectTable[index][0] = 2;
            }
        }
        
        // Lane 0 is the default; only the stage and kind pairs below redraw it, so other units
        // always use the first lane.
        objectTable[index][1] = 0;
        if (frameCounter3 == 1 && objectTable[index][0] == 4) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (frameCounter3 == 2 && objectTable[index][0] == 3) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (frameCounter3 == 3 && objectTable[index][0] == 1) {
            objectTable[index][1] = randomRange(0, 1);
        }
        
        // This second chain can redraw the lane a second time; for frameCounter3 8 every kind gets
        // a lane draw.
        if (frameCounter3 == 5 && (objectTable[index][0] == 2 || objectTable[index][0] == 4)) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (frameCounter3 == 6 && (objectTable[index][0] == 1 || objectTable[index][0] == 3)) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (frameCounter3 == 7 && (objectTable[index][0] == 1 || objectTable[index][0] == 3)) {
            objectTable[index][1] = randomRange(0, 1);
        } else if (frameCounter3 == 8) {
            objectTable[index][1] = randomRange(0, 1);
        }
        
        // Slots 2 and 3 are drawn or set anew on every reset; slot 3 grows with moveBonus, for
        // example 3 + 2 = 5 when moveBonus is 2.
        objectTable[index][2] = randomRange(1, 5);
        objectTable[index][3] = 3 + moveBonus;
        // The gap must be drawn before updatePosition, which spaces this unit 13 plus this value
        // behind its leader.
        objectTable[index][10] = randomRange(5, 10);
        // Mode 1 requests the queued placement, which overwrites the coordinate that runs along
        // the unit's path.
        updatePosition(index, 1);
    }

    /**
     * Sets the unit's action code in slot 6 from bonusKind2 together with the unit's kind and
     * lane, then applies scripted overrides, turns some code 2 values into 1, and may pick this
     * unit as the target.
     */
    public final void updateAction(int index) {
        // Kind and lane pairs a case does not mention leave slot 6 at its previous value, and so
        // does any bonusKind2 outside 1 to 15.
        switch (bonusKind2) {
            case 1:
                if (objectTable[index][0] == 1) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3) objectTable[index][6] = 1;
                if (objectTable[index][0] == 4) objectTable[index][6] = 0;
                break;
            case 2:
                if (objectTable[index][0] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4) objectTable[index][6] = 1;
                break;
            case 3:
                if (objectTable[index][0] == 1) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = 1;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 4) objectTable[index][6] = 0;
                break;
            case 4:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = 1;
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 2) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3) objectTable[index][6] = randomRange(1, 2);
                break;
            case 5:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 2 || objectTable[index][0] == 4) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3) objectTable[index][6] = randomRange(0, 1);
                break;
            case 6:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) objectTable[index][6] = randomRange(0, 1);
                break;
            case 7:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                break;
            case 8:
                if (objectTable[index][0] == 1) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                if (objectTable[index][0] == 3) objectTable[index][6] = 1;
                break;
            case 9:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4) objectTable[index][6] = randomRange(1, 2);
                break;
            case 10:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = 0;
                    }
                }
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4) objectTable[index][6] = randomRange(0, 1);
                break;
            case 11:
                if (objectTable[index][0] == 1 || objectTable[index][0] == 3) {
                    if (objectTable[index][1] == 0) {
                        objectTable[index][6] = randomRange(1, 2);
                    } else {
                        objectTable[index][6] = randomRange(0, 1);
                    }
                }
                if (objectTable[index][0] == 2 || objectTable[index][0] == 4) objectTable[index][6] = randomRange(1, 2);
                break;
            case 12:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 2) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = 1;
                if (objectTable[index][0] == 4) objectTable[index][6] = 0;
                break;
            case 13:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = 1;
                if (objectTable[index][0] == 2 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                break;
            case 14:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 2 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                break;
            case 15:
                if (objectTable[index][0] == 1 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 1 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 2 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                if (objectTable[index][0] == 3 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 3 && objectTable[index][1] == 1) objectTable[index][6] = randomRange(0, 1);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 0) objectTable[index][6] = randomRange(1, 2);
                if (objectTable[index][0] == 4 && objectTable[index][1] == 1) objectTable[index][6] = 0;
                break;
        }

        // Under screenState 12292 chapters 1 and 4 force code 1 and set finished; chapter 4 also
        // rewrites kind, lane, slot 2 and both coordinates, putting the unit at originX + 40 and
        // 0.
        if (screenState == 12292) {
            if (chapter == 1) {
                finished = 1;
                if (bestRecord == 0) {
                    objectTable[index][6] = 1;
                    lightStates[0] = 2;
                } else if (bestRecord == 10) {
                    objectTable[index][6] = 1;
                    lightStates[0] = 2;
                } else {
                    objectTable[index][6] = 1;
                }
            } else if (chapter == 4) {
                finished = 1;
                if (bestRecord >= 0 || bestRecord <= 4) {
                    objectTable[index][6] = 1;
                    objectTable[index][0] = 1;
                    objectTable[index][1] = 0;
                    objectTable[index][2] = 1;
                    objectTable[index][4] = originX + 40;
                    objectTable[index][7] = 0;
                    if (bestRecord == 0) {
                        lightStates[0] = 2;
                    }
                }
            }
        }

        // A code of 2, whether drawn above or left from before, is turned into 1 when
        // randomRange(1, 2) returns 1, so only the other outcome keeps it at 2.
        if (objectTable[index][6] == 2 && randomRange(1, 2) == 1) {
            objectTable[index][6] = 1;
        }

        // For bonusKind2 values divisible by 3 (3, 6, 9, 12, 15, and also 0) slot 14 copies the
        // final code; for other values slot 14 keeps whatever it held.
        if (bonusKind2 % 3 == 0) {
            objectTable[index][14] = objectTable[index][6];
        }

        // A target is picked only in screenState 12293 with bonusKind2 at least 3, or in
        // screenState 12294, and only from a unit whose code ended as 1.
        if ((screenState == 12293 && bonusKind2 >= 3) || screenState == 12294) {
            if (objectTable[index][6] == 1 && targetIndex == -1) {
                // The first qualifying unit whose randomRange(1, cursorOffset) draw equals 1
                // claims targetIndex; later units are skipped until it is reset to -1.
                if (randomRange(1, cursorOffset) == 1) {
                    targetIndex = index;
                }
            }
        }
    }

    // Places the unit at the entry point of its side; with mode 1 it also
    // lines up behind the unit whose index is held in slot 5.
    public final void updatePosition(int index, int mode) {
        // Kind 1 fixes slot 4 from the stage's entryPoints row, using column 0, or column 20 when
        // column 0 is -1, plus 3 and 14 per lane; e.g. column 0 = 40 and lane 1 give 40 + 3 + 14 =
        // 57.
        if (objectTable[index][0] == 1) {
            if (StageData.entryPoints[frameCounter3][0] != -1) {
                objectTable[index][4] = StageData.entryPoints[frameCounter3][0] + 3 + objectTable[index][1] * 14;
            } else {
                objectTable[index][4] = StageData.entryPoints[frameCounter3][20] + 3 + objectTable[index][1] * 14;
            }
            // The unit trails its leader in slot 7 by 13 plus its gap; e.g. leader at -20 with gap
            // 7 gives -40, but a leader at 50 gives 30, which is not below -13, so -13 is used.
            if (mode == 1) {
                if (objectTable[objectTable[index][5]][7] - (13 + objectTable[index][10]) < -13) {
                    objectTable[index][7] = objectTable[objectTable[index][5]][7] - (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][7] = -13;
                return;
            }
        } else if (objectTable[index][0] == 2) {
            // Kind 2 fixes slot 7: column 9 supplies the base when column 8 is not -1, otherwise
            // column 29 does, again plus 3 and 14 per lane.
            if (StageData.entryPoints[frameCounter3][8] != -1) {
                objectTable[index][7] = StageData.entryPoints[frameCounter3][9] + 3 + objectTable[index][1] * 14;
            } else {
                objectTable[index][7] = StageData.entryPoints[frameCounter3][29] + 3 + objectTable[index][1] * 14;
            }
            if (mode == 1) {
                // The queued slot 4 must end beyond screenWidth; e.g. screenWidth 176, leader 200
                // and gap 5 give 218, while a leader at 100 gives 118, so 176 is used.
                if (objectTable[objectTable[index][5]][4] + (13 + objectTable[index][10]) > screenWidth) {
                    objectTable[index][4] = objectTable[objectTable[index][5]][4] + (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][4] = screenWidth;
                return;
            }
        } else if (objectTable[index][0] == 3) {
            // Kind 3 offsets from column 16, or column 4 when column 16 is -1, by subtracting 11
            // and 14 per lane instead of adding.
            if (StageData.entryPoints[frameCounter3][16] != -1) {
                objectTable[index][4] = StageData.entryPoints[frameCounter3][16] - 11 - objectTable[index][1] * 14;
            } else {
                objectTable[index][4] = StageData.entryPoints[frameCounter3][4] - 11 - objectTable[index][1] * 14;
            }
            if (mode == 1) {
                // The queued slot 7 is kept at or beyond screenHeight, so the unit starts at or
                // past that limit.
                if (objectTable[objectTable[index][5]][7] + (13 + objectTable[index][10]) > screenHeight) {
                    objectTable[index][7] = objectTable[objectTable[index][5]][7] + (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][7] = screenHeight;
                return;
            }
        } else if (objectTable[index][0] == 4) {
            // Kind 4 reads column 25 when column 24 is not -1, otherwise column 13, minus 13 and
            // 14 per lane.
            if (StageData.entryPoints[frameCounter3][24] != -1) {
                objectTable[index][7] = StageData.entryPoints[frameCounter3][25] - 13 - objectTable[index][1] * 14;
            } else {
                objectTable[index][7] = StageData.entryPoints[frameCounter3][13] - 13 - objectTable[index][1] * 14;
            }
            if (mode == 1) {
                // Mirrors kind 1 along slot 4: the unit trails its leader at 13 plus gap lower,
                // and at most -13.
                if (objectTable[objectTable[index][5]][4] - (13 + objectTable[index][10]) < -13) {
                    objectTable[index][4] = objectTable[objectTable[index][5]][4] - (13 + objectTable[index][10]);
                    return;
                }
                objectTable[index][4] = -13;
            }
        }
    }
}
