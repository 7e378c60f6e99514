import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tutorial (12292) from Extras: its four scenes advance on their keys and on passing cars; the radio level comes back. */
public class Game1TutorialTest {
	static int step() {
		return (Integer) Game1.field("tutorialStep");
	}

	static void until(int key, int scene, int step) {
		CareerPlayTest.until(key, () -> (Integer) Game1.field("tutorialScene") == scene && step() == step);
	}

	/** Lets the signals go green one at a time until the cars that pass bring the step to done. */
	static void drive(int done, int... keys) {
		int[] i = { 0 };
		Emulator.waitFor(() -> {
			if (step() < done) {
				Emulator.press(keys[i[0] % keys.length]);
				Emulator.sleep(2000);
				Emulator.press(keys[i[0]++ % keys.length]);
			}
			return step() >= done;
		}, 120000);
	}

	@Test
	public void scenesAdvanceAndRadioLevelIsRestored() {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 5, 4101);
		Emulator.press(Emulator.FIRE);
		Game1.waitState(12292);
		until(Emulator.FIRE, 1, 15);
		Emulator.press(Emulator.UP);
		Emulator.waitFor(() -> step() >= 18, 30000);
		Emulator.press(Emulator.UP);
		until(Emulator.FIRE, 2, 6);
		drive(50, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT);
		until(Emulator.FIRE, 3, 8);
		drive(32, Emulator.UP, Emulator.RIGHT, Emulator.DOWN);
		until(Emulator.FIRE, 4, 5);
		Emulator.waitFor(() -> Game1.field("resultPoints").equals(11), 15000); // the exact hit pays 10 + radio level 1
		CareerPlayTest.until(Emulator.FIRE, 4101);
		assertEquals(0, Game1.field("panelPoints"));
	}
}
