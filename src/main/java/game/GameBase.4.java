/*
 * Moves up to 60 objects held in one shared static table. Each object travels in one of four
 * directions set by slot 0: kinds 1 and 4 raise slots 7 and 4, and kinds 2 and 3 lower slots 4 and
 * 7. advanceSprite and updateSpriteAi each move one object toward a limit taken from the LevelData
 * row chosen by frameCounter3. They then step a counter in slot 12 through a fixed series of
 * offsets, calling drawTile with a frame number at each step. updateSpriteAi also keeps an object
 * a fixed gap behind the object named in slot 5. trySetPosition acts once an object reaches a
 * given coordinate, either snapping it there or passing it to tallyEntity and moving slot 6 to a
 * later state.
 */
package game;

import javax.microedition.lcdui.Canvas;

/**
 * A MIDP Canvas subclass whose methods touch only static fields, so every instance and caller
 * reads and changes the same object table.
 */
public class GameBase extends Canvas {
    public Thread gameThread;
    public static final int[] animFrames = new int[]{2, 4, 6, 3};
    public static final int[] animOffsets = new int[]{0, 0, 2, 7};
    /**
     * updateSpriteAi leaves all positions and steps untouched while this is 4120 or 4121, and
     * trySetPosition compares it with 12292.
     */
    public static int screenState;
    public static int countO;
    /**
     * Selects the row of LevelData.spriteRects and spriteRectsB; every stopping limit in the
     * movement code comes from that row, so changing it mid-sequence moves the targets.
     */
    public static int frameCounter3;
    /**
     * Read only by trySetPosition, which skips the slot 8 increment when screenState is 12292 and
     * this is below 8.
     */
    public static int bestRecord;
    /**
     * Grouped four per direction kind, starting at (kind - 1) * 4; trySetPosition tests the first
     * or second entry of a group against -500, picking which one by slot 1.
     */
    public static int[] cellHeads = new int[16];
    /**
     * One entry per direction kind, indexed by slot 0 minus one, so slot 0 must stay in 1..4 or
     * the lookup fails with an index error.
     */
    public static int[] lightStates = new int[4];
    // Per object: slot 5 holds the index of the object ahead, or -500 when there is none.
    public static int[][] objectTable = new int[60][15];
    public static int targetIndex;
    /**
     * When this is 6, the object whose index equals targetIndex is kept out of the second and
     * third admit clauses in trySetPosition.
     */
    public static int focusState;

    /**
     * Runs one frame of a four-step sequence for object oid. Step 0 moves it 4 units per call
     * toward a limit; the call that crosses the limit snaps it and sets step 1. Steps 1 and 2 each
     * apply one fixed offset pair and draw a turning frame. Once slot 12 is 3, no branch matches,
     * so later calls neither move nor draw the object.
     */
    public final void advanceSprite(int oid) {
        if (GameBase.objectTable[oid][0] == 1) {
            // For kind 1 the limit is column 29, and the object counts as arrived when slot 7 plus
            // 13 reaches it. Example: with slot 7 at 100 and a limit of 120, calls take slot 7 to
            // 104 and then 108; on the next call 108 + 13 = 121 ≥ 120, so the branch below runs.
            if (GameBase.objectTable[oid][7] + 13 < LevelData.spriteRects[GameBase.frameCounter3][29] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][7] += 4;
                this.drawTile(0, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][7] + 13 >= LevelData.spriteRects[GameBase.frameCounter3][29] && GameBase.objectTable[oid][12] == 0) {
                // Snaps slot 7 to 8 short of the limit (112 in the example) instead of keeping the
                // overshoot, so the turn always starts from the same place.
                GameBase.objectTable[oid][12] = 1;
                --GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] = LevelData.spriteRects[GameBase.frameCounter3][29] - 8;
                this.drawTile(11, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                // Steps 1 and 2 do not check the limit again; they run on the next two calls no
                // matter where the object is.
                GameBase.objectTable[oid][12] = 2;
                GameBase.objectTable[oid][4] -= 3;
                GameBase.objectTable[oid][7] += 5;
                this.drawTile(6, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                GameBase.objectTable[oid][4] -= 5;
                GameBase.objectTable[oid][7] += 4;
                this.drawTile(13, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                // The increment comes after drawTile, so the stored slot 7 ends one unit past the
                // position just drawn.
                ++GameBase.objectTable[oid][7];
            }
        } else if (GameBase.objectTable[oid][0] == 2) {
            // Kind 2 moves down in slot 4 toward column 4 with no size allowance, since it
            // compares slot 4 itself against the limit.
            if (GameBase.objectTable[oid][4] > LevelData.spriteRects[GameBase.frameCounter3][4] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][4] -= 4;
                this.drawTile(3, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][4] <= LevelData.spriteRects[GameBase.frameCounter3][4] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][12] = 1;
                // Snaps to 6 below the limit and nudges slot 7 by one before the first turning
                // frame.
                GameBase.objectTable[oid][4] = LevelData.spriteRects[GameBase.frameCounter3][4] - 6;
                --GameBase.objectTable[oid][7];
                this.drawTile(14, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                GameBase.objectTable[oid][12] = 2;
                GameBase.objectTable[oid][4] -= 3;
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(5, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                --GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] -= 5;
                this.drawTile(9, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                // As with kind 1, this last decrement follows the draw, leaving slot 4 one below
                // what was shown.
                --GameBase.objectTable[oid][4];
            }
        } else if (GameBase.objectTable[oid][0] == 3) {
            // Kind 3 lowers slot 7 toward column 13, again comparing the bare coordinate.
            if (GameBase.objectTable[oid][7] > LevelData.spriteRects[GameBase.frameCounter3][13] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(1, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][7] <= LevelData.spriteRects[GameBase.frameCounter3][13] && GameBase.objectTable[oid][12] == 0) {
                // Unlike kinds 1, 2 and 4, kind 3 does not snap to the limit here; it simply steps
                // 4 further on from wherever the last move left it.
                GameBase.objectTable[oid][12] = 1;
                ++GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(8, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                GameBase.objectTable[oid][12] = 2;
                ++GameBase.objectTable[oid][4];
                GameBase.objectTable[oid][7] -= 4;
                this.drawTile(7, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                GameBase.objectTable[oid][4] += 3;
                GameBase.objectTable[oid][7] -= 2;
                this.drawTile(15, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                GameBase.objectTable[oid][7] = GameBase.objectTable[oid][7];
            }
        } else if (GameBase.objectTable[oid][0] == 4) {
            // Kind 4 raises slot 4 toward column 20 with the same 13-unit allowance that kind 1
            // uses on slot 7.
            if (GameBase.objectTable[oid][4] + 13 < LevelData.spriteRects[GameBase.frameCounter3][20] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][4] += 4;
                this.drawTile(2, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][4] + 13 >= LevelData.spriteRects[GameBase.frameCounter3][20] && GameBase.objectTable[oid][12] == 0) {
                GameBase.objectTable[oid][12] = 1;
                // Snaps to 6 short of the limit rather than 8 as kind 1 does.
                GameBase.objectTable[oid][4] = LevelData.spriteRects[GameBase.frameCounter3][20] - 6;
                this.drawTile(12, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 1) {
                GameBase.objectTable[oid][12] = 2;
                GameBase.objectTable[oid][4] += 5;
                GameBase.objectTable[oid][7] += 2;
                this.drawTile(4, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] == 2) {
                GameBase.objectTable[oid][12] = 3;
                GameBase.objectTable[oid][4] += 3;
                GameBase.objectTable[oid][7] += 4;
                this.drawTile(10, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                // Applied after the draw, so the stored slot 4 is one unit past the drawn frame.
                ++GameBase.objectTable[oid][4];
            }
        }

    }

    /**
     * Queue-following variant of the movement: limits come from spriteRectsB, moves are 5 units,
     * and after each move the object is pulled back to stay 14 units behind the object in slot 5.
     * Far from the limit it always sets step 1, whatever the old step was. Near the limit it runs
     * steps 2 through 6. Under screenState 4120 or 4121 every move and step change is skipped, but
     * drawTile still runs, so the object is drawn again where it stands.
     */
    public final void updateSpriteAi(int oid) {
        if (GameBase.objectTable[oid][0] == 1) {
            // Kind 1 counts as far while slot 7 + 30 is below column 5 plus 4. Example: with a
            // limit of 100, slot 7 values up to 73 pass, since 73 + 30 = 103 < 104.
            if (GameBase.objectTable[oid][7] + 30 < LevelData.spriteRectsB[GameBase.frameCounter3][5] + 4) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][7] += 5;
                    // Spacing rule for increasing slot 7: if the leader is at 100 and this object
                    // moves to 90, then 90 > 85, so it is set back to 100 - 13 - 1 = 86. At
                    // exactly 85 it is left alone.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                    }
                }

                // Drawn with frame 0 outside the freeze test, so the frame still appears during
                // 4120 or 4121.
                this.drawTile(0, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        ++GameBase.objectTable[oid][4];
                        GameBase.objectTable[oid][7] += 5;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                        }
                    }

                    this.drawTile(4, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] != 5) {
                    if (GameBase.objectTable[oid][7] >= LevelData.spriteRectsB[GameBase.frameCounter3][5] - 2) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] += 6;
                            // Snaps to 2 past the limit. If that would crowd the leader, slot 7 is
                            // clamped and slot 4 gives back 5 of its 6-unit sideways move.
                            GameBase.objectTable[oid][7] = LevelData.spriteRectsB[GameBase.frameCounter3][5] + 2;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                                GameBase.objectTable[oid][4] -= 5;
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                            }
                        }

                        this.drawTile(12, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            // Not yet at the limit: step 4 moves 3 sideways and 4 forward, and the
                            // sideways move shrinks by one if the spacing clamp fires.
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] += 3;
                            GameBase.objectTable[oid][7] += 4;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                                --GameBase.objectTable[oid][4];
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                            }
                        }

                        this.drawTile(4, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                } else {
                    // Only step 5 lands here; it moves 7 sideways and 2 forward and sets step 6,
                    // and a spacing clamp cancels all but 1 of the sideways move.
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][4] += 7;
                        GameBase.objectTable[oid][7] += 2;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                            GameBase.objectTable[oid][4] -= 6;
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                        }
                    }

                    this.drawTile(2, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    // Applied after drawing and under its own freeze test, so the drawn frame and
                    // the stored slot 7 differ by one.
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        ++GameBase.objectTable[oid][7];
                    }
                }
            } else {
                // First near-limit call from step 0 or 1: sets step 2 and still moves 5 forward,
                // subject to the spacing clamp.
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    GameBase.objectTable[oid][7] += 5;
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] > GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] - 13 - 1;
                    }
                }

                this.drawTile(10, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        } else if (GameBase.objectTable[oid][0] == 2) {
            // Kind 2 is far while slot 4 - 30 stays above column 8 minus 11. Example: with a limit
            // of 50 (so 39), slot 4 of 70 qualifies, since 40 > 39, but 69 does not.
            if (GameBase.objectTable[oid][4] - 30 > LevelData.spriteRectsB[GameBase.frameCounter3][8] - 11) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][4] -= 5;
                    // Spacing for decreasing slot 4: with the leader at 40, a move to 52 gives 52
                    // ≤ 55, so slot 4 becomes 40 + 14 = 54.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                    }
                }

                this.drawTile(3, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        GameBase.objectTable[oid][4] -= 6;
                        GameBase.objectTable[oid][7] += 4;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                            GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                            // When the clamp fires here, slot 7 also gives back 3 of its 4-unit
                            // sideways shift.
                            GameBase.objectTable[oid][7] -= 3;
                        }
                    }

                    this.drawTile(6, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] != 5) {
                    // Arrived when slot 4 is within 6 of the limit; it is then snapped to 10 below
                    // the limit.
                    if (GameBase.objectTable[oid][4] <= LevelData.spriteRectsB[GameBase.frameCounter3][8] - 6) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] = LevelData.spriteRectsB[GameBase.frameCounter3][8] - 10;
                            GameBase.objectTable[oid][7] += 4;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                                GameBase.objectTable[oid][7] -= 3;
                            }
                        }

                        this.drawTile(11, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] -= 4;
                            GameBase.objectTable[oid][7] += 3;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                                --GameBase.objectTable[oid][7];
                            }
                        }

                        this.drawTile(6, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                } else {
                    // Step 5 for kind 2 only shifts slot 7 by 4 and applies no spacing check,
                    // unlike kind 1's step 5.
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][7] += 4;
                    }

                    this.drawTile(0, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        // Follows the draw and has its own freeze test, so the stored slot 4 ends
                        // one below the drawn position.
                        --GameBase.objectTable[oid][4];
                    }
                }
            } else {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    GameBase.objectTable[oid][4] -= 8;
                    ++GameBase.objectTable[oid][7];
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] <= GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 15) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] + 14;
                    }
                }

                this.drawTile(13, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        } else if (GameBase.objectTable[oid][0] == 3) {
            // Kind 3 mirrors kind 2 on slot 7 against column 13, with the same 30 and 11 offsets.
            if (GameBase.objectTable[oid][7] - 30 > LevelData.spriteRectsB[GameBase.frameCounter3][13] - 11) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][7] -= 5;
                    // Decreasing slot 7 is kept at least 14 above the leader's slot 7; the test
                    // fires when it is within 15.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                    }
                }

                this.drawTile(1, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        GameBase.objectTable[oid][4] -= 2;
                        GameBase.objectTable[oid][7] -= 4;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                            ++GameBase.objectTable[oid][4];
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                        }
                    }

                    this.drawTile(5, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] != 5) {
                    if (GameBase.objectTable[oid][7] <= LevelData.spriteRectsB[GameBase.frameCounter3][13] - 6) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] -= 8;
                            // Snaps slot 7 to 10 below the limit and moves 8 sideways. A spacing
                            // clamp returns 7 of those 8 units.
                            GameBase.objectTable[oid][7] = LevelData.spriteRectsB[GameBase.frameCounter3][13] - 10;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                                GameBase.objectTable[oid][4] += 7;
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                            }
                        }

                        this.drawTile(14, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] -= 3;
                            GameBase.objectTable[oid][7] -= 4;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                                ++GameBase.objectTable[oid][4];
                                GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                            }
                        }

                        this.drawTile(5, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                } else {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][4] -= 7;
                        --GameBase.objectTable[oid][7];
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                            GameBase.objectTable[oid][4] += 6;
                            GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                        }
                    }

                    this.drawTile(3, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        // Post-draw adjustment like kind 1's, but it lowers slot 7, which suits
                        // this kind's decreasing direction.
                        --GameBase.objectTable[oid][7];
                    }
                }
            } else {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    --GameBase.objectTable[oid][4];
                    GameBase.objectTable[oid][7] -= 5;
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][7] <= GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 15) {
                        GameBase.objectTable[oid][7] = GameBase.objectTable[GameBase.objectTable[oid][5]][7] + 14;
                    }
                }

                this.drawTile(9, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        } else if (GameBase.objectTable[oid][0] == 4) {
            // Kind 4 is far while slot 4 + 30 is below column 0 plus 4.
            if (GameBase.objectTable[oid][4] + 30 < LevelData.spriteRectsB[GameBase.frameCounter3][0] + 2 + 2) {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 1;
                    GameBase.objectTable[oid][4] += 5;
                    // The test is ≥ leader - 15 rather than the strict > used by kind 1, so an
                    // object at exactly leader - 15 is also moved to leader - 14.
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                    }
                }

                this.drawTile(2, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            } else if (GameBase.objectTable[oid][12] != 0 && GameBase.objectTable[oid][12] != 1) {
                if (GameBase.objectTable[oid][12] == 2) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 3;
                        GameBase.objectTable[oid][4] += 8;
                        GameBase.objectTable[oid][7] -= 6;
                        if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                            GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                            GameBase.objectTable[oid][7] += 5;
                        }
                    }

                    this.drawTile(7, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                } else if (GameBase.objectTable[oid][12] == 5) {
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        GameBase.objectTable[oid][12] = 6;
                        GameBase.objectTable[oid][7] -= 4;
                    }

                    this.drawTile(1, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                        ++GameBase.objectTable[oid][4];
                    }
                } else {
                    // Arrived when slot 4 is within 4 of the limit; it is then snapped to 4 past
                    // it.
                    if (GameBase.objectTable[oid][4] >= LevelData.spriteRectsB[GameBase.frameCounter3][0] - 4) {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 5;
                            GameBase.objectTable[oid][4] = LevelData.spriteRectsB[GameBase.frameCounter3][0] + 2 + 2;
                            GameBase.objectTable[oid][7] -= 5;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                                GameBase.objectTable[oid][7] += 4;
                            }
                        }

                        this.drawTile(8, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    } else {
                        if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                            GameBase.objectTable[oid][12] = 4;
                            GameBase.objectTable[oid][4] += 4;
                            GameBase.objectTable[oid][7] -= 3;
                            if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                                GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                                ++GameBase.objectTable[oid][7];
                            }
                        }

                        this.drawTile(7, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
                    }
                }
            } else {
                if (GameBase.screenState != 4120 && GameBase.screenState != 4121) {
                    GameBase.objectTable[oid][12] = 2;
                    GameBase.objectTable[oid][4] += 5;
                    GameBase.objectTable[oid][7] -= 2;
                    if (GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[oid][4] >= GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 2) {
                        GameBase.objectTable[oid][4] = GameBase.objectTable[GameBase.objectTable[oid][5]][4] - 13 - 1;
                        ++GameBase.objectTable[oid][7];
                    }
                }

                this.drawTile(15, GameBase.objectTable[oid][2] - 1, GameBase.objectTable[oid][4], GameBase.objectTable[oid][7]);
            }
        }

    }

    /**
     * Acts only when the object has reached or passed nx along its travel axis: slot 7 for kinds 1
     * and 3, slot 4 for kinds 2 and 4, compared in the direction each kind moves. Otherwise the
     * call does nothing. The dx, dy and dw arguments are not read.
     */
    public final void trySetPosition(int oid, int nx, int dx, int dy, int dw) {
        if (GameBase.objectTable[oid][0] == 1 && GameBase.objectTable[oid][7] >= nx || GameBase.objectTable[oid][0] == 2 && GameBase.objectTable[oid][4] <= nx || GameBase.objectTable[oid][0] == 3 && GameBase.objectTable[oid][7] <= nx || GameBase.objectTable[oid][0] == 4 && GameBase.objectTable[oid][4] >= nx) {
            // Admits the object through any of three clauses. First, state 0 with its light entry
            // not a multiple of 3. Second, state 1 or 2 with an even light entry and the object
            // not the focused target. Third, a leader in the same state, whose state is not 6,
            // where this state mod 3 is not 1, again not the focused target. Example: a light
            // entry of 3 fails the first clause, since 3 % 3 == 0.
            if (GameBase.objectTable[oid][6] == 0 && GameBase.lightStates[GameBase.objectTable[oid][0] - 1] % 3 != 0 || (GameBase.objectTable[oid][6] == 1 || GameBase.objectTable[oid][6] == 2) && GameBase.lightStates[GameBase.objectTable[oid][0] - 1] % 2 != 1 && (GameBase.focusState != 6 || GameBase.targetIndex != oid) || GameBase.objectTable[oid][5] != -500 && GameBase.objectTable[GameBase.objectTable[oid][5]][6] == GameBase.objectTable[oid][6] && GameBase.objectTable[oid][6] % 3 != 1 && GameBase.objectTable[GameBase.objectTable[oid][5]][6] != 6 && (GameBase.focusState != 6 || GameBase.targetIndex != oid)) {
                // Snaps the axis coordinate to nx exactly, so an object that overshot in the last
                // move is brought back onto the line.
                if (GameBase.objectTable[oid][0] != 1 && GameBase.objectTable[oid][0] != 3) {
                    GameBase.objectTable[oid][4] = nx;
                } else {
                    GameBase.objectTable[oid][7] = nx;
                }

                // The counter rises on every admitted call, except when screenState is 12292 and
                // bestRecord is below 8.
                if (GameBase.screenState != 12292 || GameBase.bestRecord >= 8) {
                    GameBase.objectTable[oid][8] = GameBase.objectTable[oid][8] + 1;
                }

                // Slot 1 picks the cellHeads entry: 0 checks the second entry of the kind's group
                // and 1 checks the first. The decay applies only when that entry is not -500 and
                // the light entry is 0 with state 1, or 1 with state 0.
                if ((GameBase.objectTable[oid][1] == 0 && GameBase.cellHeads[(GameBase.objectTable[oid][0] - 1) * 4 + 1] != -500 || GameBase.objectTable[oid][1] == 1 && GameBase.cellHeads[(GameBase.objectTable[oid][0] - 1) * 4] != -500) && (GameBase.lightStates[GameBase.objectTable[oid][0] - 1] == 0 && GameBase.objectTable[oid][6] == 1 || GameBase.lightStates[GameBase.objectTable[oid][0] - 1] == 1 && GameBase.objectTable[oid][6] == 0)) {
                    // Integer scaling rounds down: 57 becomes 513 / 10 = 51, and values 0 through
                    // 9 drop to 0.
                    GameBase.objectTable[oid][8] = GameBase.objectTable[oid][8] * 9 / 10;
                }

                // Checked after the increment and decay, so only a counter landing exactly on 200
                // resets to 100; a value that steps over 200 keeps growing.
                if (GameBase.objectTable[oid][8] == 200) {
                    GameBase.objectTable[oid][8] = 100;
                }
            } else if (GameBase.objectTable[oid][6] == 0) {
                this.tallyEntity(oid);
                GameBase.objectTable[oid][6] = 3;
            } else if (GameBase.objectTable[oid][6] == 1) {
                this.tallyEntity(oid);
                GameBase.objectTable[oid][6] = 4;
            } else if (GameBase.objectTable[oid][6] == 2) {
                this.tallyEntity(oid);
                GameBase.objectTable[oid][6] = 5;
            }
        }
    }
}
