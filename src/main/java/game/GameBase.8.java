/*
 * Renders the panels, overlays and tutorial text of a game canvas and applies the scoring and
 * health rules behind them, all through static fields that every method reads and writes. The
 * level panel animates an experience bar toward expTarget, fills gauge slots from level, and
 * either raises the level or opens a bonus round once the bar is full. Notes in the shared notes
 * table are graded, penalised and drawn one index at a time. The hit effect, face, tutorial and
 * story methods read gameState, animTick, playerHp and rivalHp, and some of them switch gameState
 * or reset animTick to restart an animation. Each method draws one frame into the shared Graphics
 * g and is meant to be called again on the next tick.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase extends Canvas {

	public Thread thread;

	public static Graphics g;

	/**
	 * When false, drawDialogFrame lifts its frame 4 pixels higher.
	 */
	public static boolean defaultLayout = true;

	public static final int[] stepTable = { 2, 4, 6, 3 };

	public static final int[] offsetTable = { 0, 0, 2, 7 };

	public static final int[] shiftTable = { 5, 5, -2, -2 };

	public static Transition transition;

	public static int gameState;

	public static int width;

	public static int height;

	public static int subState;

	public static int cursor;

	public static int scrollOffset;

	public static int itemCount;

	public static int pageIndex;

	public int selection = -1;

	public static long startTime;

	public static long lastTime;

	public static int panelX;

	public static int panelY;

	public static int viewMode;

	public static int animTick;

	public static int playerHp;

	public static int rivalHp;

	public static int damage;

	public static int expMax;

	public static int goodCount;

	public static int fairCount;

	public static int poorCount;

	public static int specialFlag;

	public static int streak;

	public static int streakTimer;

	public static int color;

	public static int tutorialChapter;

	public static int tutorialStep;

	public static int waitTicks;

	public static int holdTicks;

	public static int delayTicks;

	public static int pauseTicks;

	public static int resultKind;

	public static int resultMode;

	public static int resultValue;

	public static int playerFace;

	public static int rivalFace;

	public static int targetX;

	public static int targetY;

	public static int targetW;

	public static int targetH;

	/**
	 * Four mark states; drawTutorialText sets all of them to 2 at tutorial chapter 3, step 32.
	 */
	public static int[] markStates = new int[4];

	// per note: [0] kind, [4] x, [7] y, [8] progress, [9] linked note, [11] grade
	public static int[][] notes = new int[60][15];

	public static int dialogMode;

	public static int bonusScore;

	public static int spareCounter;

	public long tickTime;

	public static int stage;

	public static int elapsedMonths;

	public static int level;

	public static int expTarget;

	public static int maxLevelFlag;

	/**
	 * The value the experience bar currently shows; drawLevelPanel moves it toward expTarget by
	 * expMax/20 per call and clamps it to both expTarget and expMax.
	 */
	public static int expShown;

	/**
	 * Set once drawLevelPanel has raised the level; while it is set the level is not raised again
	 * and the level-up animation plays.
	 */
	public static boolean levelUp;

	public static int bonusStage;

	public static boolean bonusCleared;

	public static boolean bonusActive;

	public static int[] bonusResults = new int[2];

	public static boolean[] bonusFlags = new boolean[2];

	public static int bonusStep;

	public static int bonusFaceTicks;

	/**
	 * drawLevelPanel resets this to 0 on level up and drawHitEffect resets it at tick 10; once it
	 * reads 5 after tick 13, the hit effect ends.
	 */
	public static int effectCount;

	public static Image storyImage;

	public static Image backgroundImage;

	public static Image panelFrame;

	public static Image faceImage;

	public static Image effectsImage;

	public static Image cursorImage;

	public static Image levelUpStarImage;

	public static Image gaugeIconImage;

	public static Image noteImage;

	/**
	 * Built lazily by initSlotOffsets and null until then, so drawSlot only works after
	 * drawLevelPanel has called it.
	 */
	public int[] slotX;

	public int[] slotY;

	/**
	 * Indexed by stage - 1 in drawStoryBackground for every stage but 15; the value becomes the
	 * number in the story image's file name.
	 */
	public static final int[] storyIndexTable = { 2, 10, 3, 5, 4, 6, 9, 5, 3, 8, 5, 8, 4,
			4, 8 };

	/**
	 * Set by drawStoryBackground from the story image; stage 15 uses height - 47 and the full
	 * width instead.
	 */
	public static int bottomY;

	public static int menuWidth;

	/**
	 * Shifts panelX and panelY by a net -30 on Y and +4 on X while drawing, and undoes exactly
	 * that before endPanel, so the shared offsets are unchanged after each call.
	 */
	public final void drawLevelPanel() {
		initSlotOffsets();

		panelY -= 20;

		if (animTick == 0) {
			GameScreen.prepare(0);
		}

		drawImage(backgroundImage, 0, 0);

		// Centres the 100-pixel-wide panel; with width 176 the box starts at x 38.
		int n = (width - 100) / 2;
		int i = panelY + 3;

		drawBox(0, n, i, 100, 92, panelY + 21, 0, 0, 0, 0);

		if (levelUp) {
			drawCaption(getText(373) + " !", n + 10, i - 38);
		}
		drawImage(panelFrame, n - 7, i - 9);

		panelX += 4;
		panelY -= 3;

		drawDate(elapsedMonths, panelX + 15, panelY + 14);

		panelY -= 4;

		String s = getText(32);
		TextPainter.drawOutlinedText(g, n + 8, panelY + 35, s, 0, 3);

		// Animates the bar: with expMax 200 each call adds 10, so an empty bar fills in 20 calls
		// and stops at expTarget.
		if (expTarget > expShown) {
			expShown += expMax / 20;
		}

		if (expShown >= expTarget) {
			expShown = expTarget;
		}

		// The number printed is capped at expMax even while expShown is still above it; expShown
		// itself is clamped a few lines below, before the bar is drawn.
		int shown;
		if (expShown > expMax) {
			shown = expMax;
		} else {
			shown = expShown;
		}

		int shownWidth = TextPainter.textWidth((new StringBuffer()).append("").append(shown).toString());

		// The current value is right-aligned to this x and the "/max" text starts at it, so the
		// slash stays in place as the digits change.
		int right = panelX + 78 - 4;
		right--;

		TextPainter.setFontStyle(0);
		drawString(right - shownWidth, panelY + 35, (new StringBuffer()).append("").append(shown).toString());
		TextPainter.setFontStyle(1);
		drawString(right, panelY + 35, (new StringBuffer()).append("/")
				.append(expMax).toString());

		if (expShown >= expMax) {
			expShown = expMax;
		}

		// Bar length scales to 82 pixels; expShown 50 of expMax 200 gives 20.
		drawExpBar(panelY + 48, 82 * expShown / expMax);

		int barX = panelX + 8 + 5;
		// The cursor marker sits at the end of the filled length, limited to 82 once the bar is
		// full.
		int fill = expShown / expMax >= 1 ? 82 : 82 * expShown / expMax;
		drawRegion(cursorImage, 0, 6, 6, 6, barX + fill + 0, panelY + 44 + 2);

		// A level-up that completes a slot ((level - 1) % 3 == 0, e.g. level 4) shows level - 3
		// until tick 32, then the new level, with a sound at tick 24 and sparks from tick 17 to
		// 47.
		if (levelUp && (level - 1) % 3 == 0) {
			if (animTick < 32) {
				drawLevel(level - 3, panelY + 59);
			} else {
				drawLevel(level, panelY + 59);
			}

			if (animTick == 24) {
				playSound(2);
			}

			if (animTick > 16 && animTick < 48) {
				int[][] sparks = { { 0, 0, 15, 14 }, { 0, 15, 5, 5 },
						{ 5, 15, 3, 3 } };

				for (int spark = 0; spark < sparks.length; spark++) {
					// The large first spark is drawn on about half the calls at random; the two
					// small ones are drawn every call.
					if (nextRandom() % 4 <= 1 || spark != 0) {
						int sparkX = panelX + 12 + randomRange(0, 82);
						int sparkY = panelY + 58 + randomRange(0, 10) - 0;

						sparkY -= 4;

						// Loaded once, from "/b/levelupstar.png"; if loading throws, it stays null
						// and is retried for the next spark.
						if (levelUpStarImage == null) {
							try {
								String path = "/levelupstar.png";
								levelUpStarImage = Image.createImage(new StringBuffer(
										path.startsWith("/") ? "/b" : "/b/").append(path).toString());
							} catch (Exception e) {
							}
						}

						drawRegion(levelUpStarImage, sparks[spark][0],
								sparks[spark][1], sparks[spark][2],
								sparks[spark][3], sparkX, sparkY);
					}
				}
			}
		} else {
			drawLevel(level, panelY + 59);
		}

		panelY -= 3;

		// First draws all five slots empty; the loops below overdraw filled and partly filled
		// ones.
		for (int slot = 0; slot < 5; slot++) {
			drawSlot(slot, 0);
		}

		// Each three levels fill one slot: level 5 gives (5-1)/3 = 1 full slot and a remainder of
		// 1 in the next slot.
		for (int slot = 0; slot < (level - 1) / 3; slot++) {
			int slotLeft = panelX + slotX[slot];
			int slotTop = panelY + slotY[slot];
			slotLeft += 4;
			slotTop += 4;
			// On ticks 1 and 2 after a level-up, the slot that just filled shows a two-frame flash
			// instead of its filled icon.
			if (levelUp && (level - 1) % 3 == 0
					&& slot == (level - 1) / 3 - 1 && animTick == 1) {
				drawRegion(effectsImage, 18, 44, 6, 6, slotLeft + 2, slotTop + 4);
			} else if (levelUp && (level - 1) % 3 == 0
					&& slot == (level - 1) / 3 - 1 && animTick == 2) {
				drawRegion(effectsImage, 18, 34, 11, 10, slotLeft - 2, slotTop - 1);
			} else {
				drawSlot(slot, 3);
			}
		}

		// Partial pips of the next slot are spaced 7 pixels apart for the flash; the newest pip
		// flashes on ticks 1 and 2.
		int lastSlot = (level - 1) / 3;
		for (int part = 0; part < (level - 1) % 3; part++) {
			int slotLeft = panelX + slotX[lastSlot];
			int slotTop = panelY + slotY[lastSlot];
			slotLeft += 4;
			slotTop += 4;
			if (levelUp && (level - 1) % 3 != 0
					&& part == (level - 1) % 3 - 1 && animTick == 1) {
				drawRegion(effectsImage, 18, 44, 6, 6, slotLeft + part * 7, slotTop + 2);
			} else if (levelUp && (level - 1) % 3 != 0
					&& part == (level - 1) % 3 - 1 && animTick == 2) {
				drawRegion(effectsImage, 18, 34, 11, 10, slotLeft - 4 + part * 7, slotTop - 4);
			} else {
				drawSlot(lastSlot, (level - 1) % 3);
			}
		}

		// Runs when the bar is full and expTarget has reached expMax, or on every call after a
		// level-up so the bonus flags stay cleared.
		if (expMax <= expShown && expTarget >= expMax || levelUp) {
			// every third stage opens the bonus round before the level rises
			if (stage % 3 == 0 && !bonusCleared) {
				bonusActive = true;
				bonusStage = stage / 3;
				bonusStep = 0;
				bonusScore = 0;
				bonusResults[0] = 0;
				bonusResults[1] = 0;
				bonusFlags[0] = false;
				bonusFlags[1] = false;
			}

			// The level rises only when no bonus round is due or the bonus has been cleared; the
			// !levelUp guard makes it rise once, not on every later call.
			if (stage % 3 != 0 || bonusCleared) {
				if (!levelUp) {
					effectCount = 0;
					playSound(14);

					level++;

					// Level 7 and above sets maxLevelFlag.
					if (level >= 7) {
						maxLevelFlag = 1;
					}

					animTick = 0;
				}

				levelUp = true;
				bonusActive = false;
				bonusCleared = false;
			}

			if (levelUp) {
				bonusActive = false;
				bonusCleared = false;
			}
		}

		panelY += 7;
		panelY -= -3;
		panelX -= 4;
		panelY -= -20;

		endPanel();
	}

	/**
	 * Replaces only the first '|' with a space before drawing, so "A|B" shows as "A B".
	 */
	public final void drawCaption(String string, int x, int y) {
		int index;
		if ((index = string.indexOf('|')) != -1) {
			string = (new StringBuffer()).append(string.substring(0, index))
					.append(" ").append(string.substring(index + 1))
					.toString();
		}
		TextPainter.drawOutlinedText(g, x + 1, y + 31, string, 2, 3);
	}

	/**
	 * Runs once; slot x offsets are 25, 38, 51, 64, 77 and y alternates 78, 86, 78, 86, 78.
	 */
	public final void initSlotOffsets() {
		if (slotX != null) {
			return;
		}
		slotX = new int[5];
		slotY = new int[5];
		for (int i = 0; i < 5; i++) {
			slotX[i] = 25 + i * 13;
			slotY[i] = 78 + i % 2 * 8;
		}
	}

	/**
	 * fill 0 draws only the frame; fill 1 and 2 add a 3x7 inset from source (25,7) or (22,7); fill
	 * 3 uses the second frame at source x 11 and the inset from (22,0).
	 */
	public final void drawSlot(int slot, int fill) {
		int x = panelX + slotX[slot];
		int y = panelY + slotY[slot];
		// In state 12297, the state set when health reaches zero, slots are drawn 12 pixels lower.
		if (gameState == 12297) {
			y += 12;
		}

		drawRegion(gaugeIconImage, fill < 3 ? 0 : 11, 0, 11, 15, x, y);
		if (fill > 0) {
			int srcX = 22 + (fill > 1 ? 0 : 3);
			int srcY = fill == 3 ? 0 : 7;
			drawRegion(gaugeIconImage, srcX, srcY, 3, 7, x + 4, y + 5);
		}
	}

	/**
	 * Months are capped at 9999. A month count divisible by 12 shows as month 12 of the year
	 * before: 24 gives year 2, month 12, while 13 gives year 2, month 1.
	 */
	public final void drawDate(int months, int x, int y) {
		if (months > 9999) {
			months = 9999;
		}
		int year = months / 12;
		int month;
		if ((month = months % 12) == 0) {
			month = 12;
		}
		year++;
		if (month == 12) {
			year--;
		}

		TextPainter.setFontStyle(2);

		drawString(x, y, (new StringBuffer()).append(year).append(". ").append(yearLabel())
				.append("  ").append(month).append(". ").append(monthLabel()).toString());
	}

	/**
	 * Scaled progress progress*16/100 sets the grade: progress 0 to 37 is good (+2 hp, grade 2),
	 * 38 to 74 is fair (+1 hp, grade 1), and anything higher is poor (grade 0).
	 */
	public final void gradeNote(int index) {
		if (notes[index][8] * 16 / 100 <= 5) {
			goodCount++;
			playerHp += 2;
			notes[index][11] = 2;
		} else if (notes[index][8] * 16 / 100 <= 11) {
			fairCount++;
			playerHp++;
			notes[index][11] = 1;
		} else {
			poorCount++;
			notes[index][11] = 0;
		}
		// A linked note inherits two thirds of this note's progress up to stage 6, and three
		// quarters after; this must happen before progress is zeroed below.
		if (notes[index][9] != -1) {
			if (stage <= 6) {
				notes[notes[index][9]][8] = notes[index][8] * 2 / 3;
			} else {
				notes[notes[index][9]][8] = notes[index][8] * 3 / 4;
			}
		}
		notes[index][8] = 0;
	}

	/**
	 * Draws only outside state 12292, or in tutorial chapters 3 and 4. Grade picks the sprite
	 * columns: grade 2 uses body x 8 and badge x 12, grade 0 uses body x 30 and badge x 28.
	 */
	public final void drawNoteMarker(int index) {
		if (gameState != 12292 || gameState == 12292 && (tutorialChapter == 3 || tutorialChapter == 4)) {
			if (notes[index][0] == 1) {
				drawRegion(noteImage, 8 + (2 - notes[index][11]) * 11, 25, 11, 15,
						notes[index][4] - 1 + 0, notes[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, notes[index][4] - 4,
						notes[index][7] - 6);
				drawRegion(noteImage, 28 - notes[index][11] * 8, 63, 8, 5,
						notes[index][4] - 4 + 2 + 0, notes[index][7] - 6 + 3 + 0);
				return;
			}
			// Kinds 2 and 4 use the wide 15x11 body; kind 4 puts its badge to the right (+8)
			// instead of the left (-6).
			if (notes[index][0] == 2) {
				drawRegion(noteImage, 0 + (2 - notes[index][11]) * 15, 52, 15, 11,
						notes[index][4] - 1 + 0, notes[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, notes[index][4] - 6,
						notes[index][7] - 6);
				drawRegion(noteImage, 28 - notes[index][11] * 8, 63, 8, 5,
						notes[index][4] - 6 + 2 + 0, notes[index][7] - 6 + 3 + 0);
				return;
			}
			// Kind 3 matches kind 1 except that its badge sits 2 pixels higher.
			if (notes[index][0] == 3) {
				drawRegion(noteImage, 8 + (2 - notes[index][11]) * 11, 25, 11, 15,
						notes[index][4] - 1 + 0, notes[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, notes[index][4] - 4,
						notes[index][7] - 8);
				drawRegion(noteImage, 28 - notes[index][11] * 8, 63, 8, 5,
						notes[index][4] - 4 + 2 + 0, notes[index][7] - 8 + 3 + 0);
				return;
			}
			if (notes[index][0] == 4) {
				drawRegion(noteImage, 0 + (2 - notes[index][11]) * 15, 52, 15, 11,
						notes[index][4] - 1 + 0, notes[index][7] - 1 + 0);
				drawRegion(noteImage, 30, 40, 11, 11, notes[index][4] + 8,
						notes[index][7] - 6);
				drawRegion(noteImage, 28 - notes[index][11] * 8, 63, 8, 5,
						notes[index][4] + 8 + 2 + 0, notes[index][7] - 6 + 3 + 0);
			}
		}
	}

	/**
	 * Runs outside states 12292 and 4121, or in tutorial chapter 3 while not at step 32. The
	 * progress drawn is capped at 100.
	 */
	public final void updateNote(int index) {
		if (gameState != 12292 && gameState != 4121 || gameState == 12292 && tutorialChapter == 3 && tutorialStep != 32) {
			if (notes[index][8] > 0) {
				if (notes[index][8] > 100) {
					drawNoteProgress(index, 100, 0);
				} else {
					drawNoteProgress(index, notes[index][8], 0);
				}
			}
			// Once progress reaches 100, a penalty falls at every multiple of 15, i.e. at 105,
			// 120, 135 and so on: 1 hp in state 12293 after stage 9, and 2 hp otherwise.
			if (notes[index][8] >= 100 && notes[index][8] % 15 == 0) {
				playSound(5);
				if (gameState == 12293 && stage > 9) {
					playerHp--;
				} else {
					playerHp -= 2;
				}
				if (playerHp <= 0) {
					playerHp = 0;
					// In state 12292, health is clamped at 0 without ending the game.
					if (gameState != 12292) {
						playSound(24);
						gameState = 12297;
						animTick = 0;
						GameScreen.onGameOver();
					}
				}
			}
		}
	}

	/**
	 * Ticks 0 to 4 draw a black screen with a two-phase burst. Later ticks shake the background by
	 * one pixel using shake[animTick % 8], redraw the scene and cycle three sparkle frames, until
	 * the exit test passes.
	 */
	public final void drawHitEffect() {
		int[][] shake = { { -1, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 },
				{ 1, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 } };
		if (animTick < 5) {
			fillArea(0, 0, width, height, packRgb(0, 0, 0));
			if (animTick < 3) {
				drawRegion(effectsImage, 0, 34, 18, 18, targetX + (targetW - 23) / 2,
						targetY + (targetH - 13) / 2 - 7);
				drawRegion(effectsImage, 0, 0, 30, 9, targetX + (targetW - 45) / 2,
						targetY + (targetH - 13) / 2);
				return;
			}
			drawRegion(effectsImage, 0, 34, 18, 18, targetX + (targetW - 45) / 2 + 5,
					targetY - 24 + 14);
			drawRegion(effectsImage, 0, 34, 18, 18, targetX + (targetW - 45) / 2 + 27,
					targetY + targetH - 14);
			drawRegion(effectsImage, 0, 0, 30, 9, targetX + (targetW - 45) / 2 + 6,
					targetY + (targetH - 13) / 2);
			return;
		}
		// effectCount restarts here, so the early exit at effectCount 5 can only happen after tick
		// 13.
		if (animTick == 10) {
			effectCount = 0;
			playSound(5);
		}
		drawRegion(backgroundImage, 0, 0, width, height,
				shake[animTick % 8][0], shake[animTick % 8][1]);
		drawScene(viewMode);
		if (effectCount == 5 && animTick > 13 || animTick > 30) {
			// State 4120 returns to play: state 12293 for resultMode 0, otherwise 12294. Health
			// drops by damage / 3 (damage 30 costs 10), the streak is cleared, and the sound
			// depends on resultKind unless health reached zero.
			if (gameState == 4120) {
				prepareStage(stage);
				if (resultMode == 0) {
					gameState = 12293;
				} else {
					gameState = 12294;
				}
				playerHp -= damage / 3;
				if (playerHp <= 0) {
					playerHp = 0;
					playSound(24);
					gameState = 12297;
					animTick = 0;
					GameScreen.onGameOver();
				} else if (resultKind == 0) {
					playSound(6);
				} else if (resultKind == 1) {
					playSound(9);
				} else if (resultKind == 2) {
					playSound(18);
				} else if (resultKind == 3) {
					playSound(8);
				}
				streak = 0;
				streakTimer = 0;
				return;
			}
			// Any other state goes back to state 12292 with tutorialStep 100; drawTutorialText
			// maps step 100 to its own message per chapter.
			prepareStage(stage);
			gameState = 12292;
			tutorialStep = 100;
			animTick = 0;
			return;
		}
		if (animTick % 3 == 2) {
			drawRegion(effectsImage, 0, 9, 26, 25, targetX + (targetW - 39) / 2,
					targetY + (targetH - 38) / 2);
			return;
		}
		if (animTick % 3 == 0) {
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 - 15, targetY + targetH / 2 - 16);
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 + 0, targetY + targetH / 2 - 16);
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 - 15, targetY + targetH / 2 + 0);
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 + 0, targetY + targetH / 2 + 0);
			return;
		}
		if (animTick % 3 == 1) {
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 - 20, targetY + targetH / 2 - 21);
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 + 5, targetY + targetH / 2 - 21);
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 - 20, targetY + targetH / 2 + 5);
			drawRegion(effectsImage, 18, 34, 11, 10, targetX + targetW / 2 + 5, targetY + targetH / 2 + 5);
		}
	}

	/**
	 * Message ids follow the step: chapter 1 steps 0 to 4 give 138 to 142, chapter 2 steps 0 to 5
	 * give 154 to 159, chapter 3 steps 0 to 7 give 163 to 170, and chapter 4 steps 0 to 8 give 172
	 * to 180.
	 */
	public final void drawTutorialText() {
		TextPainter.setFontStyle(0);
		if (tutorialChapter == 1) {
			if (tutorialStep >= 0 && tutorialStep <= 4) {
				drawTutorialMessage(138 + tutorialStep);
			}
			if (tutorialStep == 15) {
				drawTutorialMessage(142);
			}
		} else if (tutorialChapter == 2) {
			if (tutorialStep >= 0 && tutorialStep <= 5) {
				drawTutorialMessage(154 + tutorialStep);
			} else if (tutorialStep != 3) {
				if (tutorialStep == 100) {
					drawTutorialMessage(160);
				} else if (tutorialStep == 101) {
					drawTutorialMessage(161);
				}
			}
		} else if (tutorialChapter == 3) {
			if (tutorialStep >= 0 && tutorialStep <= 7) {
				drawTutorialMessage(163 + tutorialStep);
			} else if (tutorialStep == 100) {
				tutorialStep = 8;
			}
		} else if (tutorialChapter == 4 && tutorialStep >= 0 && tutorialStep <= 8) {
			drawTutorialMessage(172 + tutorialStep);
		}
		if (tutorialChapter == 1) {
			if (tutorialStep == 16) {
				drawTutorialMessage(182);
			} else if (tutorialStep == 17) {
				drawTutorialMessage(183);
			} else if (tutorialStep == 18) {
				drawTutorialMessage(184);
			} else if (tutorialStep == 19) {
				// Step 19 shows its message once and drops back to step 15, so steps 15 to 19 form
				// a loop.
				drawTutorialMessage(186);
				tutorialStep = 15;
			}
		}
		if (tutorialChapter == 1 && tutorialStep == 20) {
			drawTutorialMessage(188);
			return;
		}
		if (tutorialChapter == 2 && tutorialStep >= 50 && tutorialStep <= 60) {
			drawTutorialMessage(188);
			return;
		}
		// Reaching this step also puts all four markStates at 2.
		if (tutorialChapter == 3 && tutorialStep == 32) {
			drawTutorialMessage(188);
			markStates[0] = 2;
			markStates[1] = 2;
			markStates[2] = 2;
			markStates[3] = 2;
			return;
		}
		if (tutorialChapter == 4 && tutorialStep == 32) {
			drawTutorialMessage(190);
		}
	}

	/**
	 * Blacks out the bottom 37 pixels of the screen and writes the text into that strip, centred
	 * on Layout.textAreaWidth.
	 */
	public final void drawTutorialMessage(int textId) {
		int x = (width - Layout.textAreaWidth) / 2;
		fillArea(0, height - 35 - 2, width, 37, packRgb(0, 0, 0));
		MessageBox.drawTextById(x, height - 31 - -1, textId, Layout.textAreaWidth, 10);
	}

	/**
	 * The player face is chosen by rule set: a bonus round uses a countdown and low health; stage
	 * 1 uses absolute health; otherwise faces compare health with the rival, where a 5-point gap
	 * starts to show and 20 points count as far apart. State 12294 then overrides with absolute
	 * thresholds of 90, 70 and 25.
	 */
	public final void drawFaces() {
		if (bonusActive) {
			if (bonusFaceTicks != 0) {
				playerFace = 1;
				bonusFaceTicks--;
				if (bonusFaceTicks < 0) {
					bonusFaceTicks = 0;
				}
			} else if (specialFlag == 1) {
				playerFace = 1;
			} else if (playerHp <= 10) {
				playerFace = 3;
			} else {
				playerFace = 0;
			}
		} else if (stage == 1) {
			if (playerHp >= 90) {
				playerFace = 1;
			} else if (specialFlag == 1) {
				playerFace = 1;
			} else if (playerHp <= 10) {
				playerFace = 3;
			} else if (playerHp <= 20) {
				playerFace = 2;
			} else {
				playerFace = 0;
			}
		} else if (playerHp < rivalHp - 5 && specialFlag != 1) {
			if ((playerHp <= 10 && playerHp <= rivalHp)
					|| playerHp <= rivalHp - 20) {
				if (playerFace != 3) {
					playerFace = 3;
				}
			} else if (playerFace != 2) {
				playerFace = 2;
			}
		} else if ((playerHp >= 90 && playerHp >= rivalHp)
				|| playerHp >= rivalHp + 20 || specialFlag == 1) {
			if (playerFace != 1) {
				playerFace = 1;
			}
		} else if (playerFace != 0) {
			playerFace = 0;
		}
		if (gameState == 12294) {
			if (playerHp >= 90) {
				playerFace = 1;
			} else if (playerHp >= 70) {
				playerFace = 0;
			} else if (playerHp >= 25) {
				playerFace = 2;
			} else {
				playerFace = 3;
			}
		}
		// animTick is reset only when the rival face changes, so the face animation restarts on
		// each change rather than every frame.
		if (rivalHp >= playerHp) {
			if ((rivalHp >= 90 && rivalHp >= playerHp)
					|| rivalHp >= playerHp + 20) {
				if (rivalFace != 1) {
					rivalFace = 1;
					animTick = 0;
				}
			} else if (rivalFace != 0) {
				rivalFace = 0;
				animTick = 0;
			}
		} else if ((rivalHp <= 10 && rivalHp <= playerHp)
				|| rivalHp <= playerHp - 20) {
			if (rivalFace != 3) {
				rivalFace = 3;
				animTick = 0;
			}
		} else if (rivalFace != 2) {
			rivalFace = 2;
			animTick = 0;
		}
		if (gameState == 12292 && tutorialChapter == 4) {
			playerFace = 1;
		}
		// Faces are 23x20 cells stacked by face index; the player uses column 0 at the top left,
		// and the rival uses column 23 at the right edge.
		drawRegion(faceImage, 0, 20 * playerFace, 23, 20, 0, 0);
		if (gameState != 12292 && gameState != 12294 && !bonusActive && stage != 1) {
			drawRegion(faceImage, 23, 20 * rivalFace, 23, 20, width - 23, 0);
		}
	}

	public final void drawTutorialTitle() {
		TextPainter.setFontStyle(0);
		// Drawn only at step 0 of state 12292; the backing box is at least 80 pixels wide, or text
		// width + 2 if that is wider.
		if (gameState == 12292 && tutorialStep == 0) {
			String string = (new StringBuffer()).append(getText(33))
					.append(" ").append(tutorialChapter).toString();
			int textWidth = TextPainter.measureText(string);
			int boxWidth = textWidth + 2 > 80 ? textWidth + 2 : 80;
			fillArea((width - boxWidth) / 2, panelY + 5, boxWidth, 16,
					packRgb(0, 0, 0));
			MessageBox.drawText((width - textWidth) / 2, panelY + 10, string, width,
					10, true);
		}
	}

	public final void drawTutorialProgress() {
		TextPainter.setFontStyle(0);
		// Chapter 1 steps 16 to 18 show 1/3 to 3/3; chapter 2 steps 6 to 49 show step - 6 out of
		// 20. The box starts 12 pixels above the screen, so only its lower 18 pixels are visible.
		if (tutorialChapter == 1) {
			if (tutorialStep > 15 && tutorialStep < 19) {
				String string = (new StringBuffer()).append("").append(tutorialStep - 15).append("/3").toString();
				int textWidth = TextPainter.measureText(string);
				drawBox(0, width - textWidth - 10, -12, textWidth + 10 + 12, 30, 0, 0, 0, 0, 0);
				TextPainter.setFontStyle(0);
				drawString(width - 3 - textWidth, 5, string);
				return;
			}
		} else if (tutorialChapter == 2 && tutorialStep > 5 && tutorialStep < 50) {
			String string = (new StringBuffer()).append("").append(tutorialStep - 6).append("/20").toString();
			int textWidth = TextPainter.measureText(string);
			drawBox(0, width - textWidth - 10, -12, textWidth + 10 + 12, 30, 0, 0, 0, 0, 0);
			TextPainter.setFontStyle(0);
			drawString(width - 3 - textWidth, 5, string);
		}
	}

	public final void drawStoryBackground() {
		// Stages other than 15 load "/b/storybg_N.png" with N from storyIndexTable and centre it
		// in the area above the bottom 40 pixels. If loading fails, bottomY and menuWidth keep
		// their previous values.
		if (stage != 15) {
			color = packRgb(0, 0, 0);
			drawPrimitive(0, 0, width, height, color, 10);
			try {
				String path = (new StringBuffer()).append("/storybg_")
						.append(storyIndexTable[stage - 1]).append(".png").toString();
				storyImage = Image.createImage(new StringBuffer(
						path.startsWith("/") ? "/b" : "/b/").append(path).toString());
				int y = (height - 40 - storyImage.getHeight()) / 2;
				drawImageTransformed(storyImage, (width - storyImage.getWidth()) / 2, y, -2, 0, 0,
						storyImage.getWidth(), storyImage.getHeight());
				bottomY = y + storyImage.getHeight();
				menuWidth = storyImage.getWidth();
				// The image is dropped right after drawing and a collection is requested, so each
				// call reloads it.
				storyImage = null;
				System.gc();
			} catch (Exception e) {
			}
			drawImage(backgroundImage, 0, 0);
			return;
		}
		bottomY = height - 32 - 2 - 13;
		menuWidth = width;
		prepareStage(0);
	}

	/**
	 * Draws a 100x100 frame centred on the screen, then an 84x52 inner box 44 pixels below its top
	 * with a line just above and just below it, and sets dialogMode to 2.
	 */
	public final void drawDialogFrame() {
		color = packRgb(40, 100, 150);
		drawPrimitive(0, 0, width, height, color, 10);
		int x = (width - 100) / 2;
		int y = (height - 100) / 2 - 2;
		if (!defaultLayout) {
			y -= 4;
		}
		drawFrame(0, x, y, 100, 100);
		color = packRgb(90, 110, 150);
		int innerY = y + 44;
		drawPrimitive(x + 8, innerY, 84, 52, color, 10);
		drawPrimitive(x + 8 + 1, innerY - 1, x + 100 - 8 - 2, innerY - 1,
				color, 11);
		drawPrimitive(x + 8 + 1, innerY + 52, x + 100 - 8 - 2, innerY + 52,
				color, 11);
		drawImage(backgroundImage, 0, 0);
		dialogMode = 2;
	}

}
