import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 1: from level 3 play marks a car; 5 on it opens the level's minigame (3 heli: keys 1-6, 4 colour: one timed
 * select, 5 writing: four directions), which pays its reward into minigameScore and returns to play. The first marked
 * car of a career also shows the special-event pages, which select pages through back to play.
 */
public class Game1MinigameTest {
	static int specialPages;

	static int i(String field) {
		return (Integer) CareerPlayTest.get(field);
	}

	/** A key as fast as a thumb, for the timed games. */
	static void tap(int key) {
		Emulator.display().keyPressed(key);
		Emulator.display().keyReleased(key);
		Emulator.sleep(60);
	}

	/** From the main menu: the cheat's * moves one level on, Continue, briefing, level card, play. */
	static void play(int level) {
		while (i("currentLevel") != level)
			Emulator.press('*');
		Game1.select("mainMenuIndex", 1, 12291);
		CareerPlayTest.until(Emulator.FIRE, 12293);
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
	}

	/** Lets one side at a time go green until a car is marked (and in view, after specials pages), then selects it. */
	static void toMinigame(int specials) {
		int[] keys = { Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT };
		int[] t = { 0 };
		Emulator.waitFor(() -> {
			int s = CareerPlayTest.state();
			if (s == 12296 && CareerPlayTest.get("specialActive").equals(true)) {
				specialPages++;
				Emulator.press(Emulator.FIRE);
			} else if (s == 12293 && i("targetIndex") >= 0 && i("focusState") == 1 && specialPages >= specials) {
				Emulator.press('5');
			} else if (s == 12297 || s == 12291 || s == 12293 && i("levelStarted") == 0) {
				Emulator.press(Emulator.FIRE); // a lost level: retry, briefing, level card
			} else if (s == 12293 && t[0]++ % 6 % 5 == 0) {
				Emulator.press(keys[t[0] / 6 % 4]);
			}
			return CareerPlayTest.state() == 12295;
		}, 120000);
		CareerPlayTest.until(Emulator.FIRE, () -> i("minigamePhase") > 0);
	}

	/** Waits for the grade, then for the return to play, and checks the reward was paid. */
	static void paid(int score) {
		Emulator.waitFor(() -> i("minigamePhase") > 5, 10000);
		int reward = i("resultPoints");
		assertTrue(reward > 0);
		Emulator.waitFor(() -> CareerPlayTest.state() == 12293, 10000);
		assertEquals(score + reward, i("minigameScore"));
		assertEquals(0, i("focusState"));
	}

	static void shows(int rgb) {
		Emulator.waitFor(() -> Game1MetersTest.count(rgb, 0, 176, 0, 208) > 20, 5000);
	}

	static void quit() {
		CareerPlayTest.until(Emulator.RIGHT_SOFT, 12296);
		CareerPauseTest.pick(4);
		CareerPlayTest.until(Emulator.LEFT_SOFT, 4099);
	}

	@Test
	public void markedCarsOpenMinigamesThatPayAndReturn() throws Exception {
		Game1.toMenu();
		for (char c : "#00*".toCharArray()) // the menu's cheat: * then picks the level
			Emulator.press(c);
		play(3);
		toMinigame(1);
		assertTrue(specialPages > 0);
		assertEquals(1, Game1.saved()[19]);
		assertEquals(4, i("focusState"));
		shows(0xffffe600); // the counts to press (star.png)
		int[] heli = (int[]) CareerPlayTest.get("heliTargets");
		for (int n = 0; n < 6; n++)
			while (heli[n] > 0)
				tap('1' + n);
		paid(0);

		quit();
		play(4);
		toMinigame(0);
		assertEquals(2, i("focusState"));
		shows(0xffe65050); // the meter's arrows (speed.png)
		Emulator.waitFor(() -> i("frame") >= i("meterTarget") - 1, 5000);
		tap(Emulator.FIRE);
		paid(i("minigameScore"));

		quit();
		play(5);
		toMinigame(0);
		assertEquals(3, i("focusState"));
		shows(0xffe6f0ff); // the directions to press (snow.png)
		Emulator.waitFor(() -> i("frame") >= 43, 5000);
		int[] target = (int[]) CareerPlayTest.get("writingTarget");
		int[] keys = { Emulator.UP, Emulator.RIGHT, Emulator.LEFT, Emulator.DOWN };
		for (int n = 0; n < 4; n++)
			tap(keys[target[n]]);
		assertEquals(104, i("meterPhase"));
		paid(i("minigameScore"));
	}
}
