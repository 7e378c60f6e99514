import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1: New career, intro, tutorial left with back, briefing, level card, then play as the code runs it. */
public class CareerPlayTest {
	static Object get(String field) {
		return Emulator.get(game.GameScreen.class, field);
	}

	static int state() {
		return (Integer) get("screenState");
	}

	/** Presses key (again while a screen still ignores its first frames) until state is reached. */
	static void until(int key, int state) {
		until(key, () -> state() == state);
	}

	static void until(int key, String field, Object value) {
		until(key, () -> get(field).equals(value));
	}

	static void until(int key, java.util.function.BooleanSupplier done) {
		Emulator.waitFor(() -> {
			if (!done.getAsBoolean())
				Emulator.press(key);
			return done.getAsBoolean();
		}, 15000);
	}

	/** Starts game 1 and plays through to level 1's level card; the cheat keys go in at the main menu. */
	static void toLevelCard(int... cheat) {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
		Emulator.waitFor(() -> state() == 4129, 15000);
		until(Emulator.FIRE, 4098);
		until(Emulator.FIRE, 4099);
		for (int k : cheat)
			Emulator.press(k);
		until(Emulator.FIRE, 4100);
		until(Emulator.FIRE, 12289);
		until(Emulator.FIRE, 12292);
		until(Emulator.RIGHT_SOFT, 12291);
		until(Emulator.FIRE, 12293);
	}

	@Test
	public void signalsSwitchCarsMoveAndMetersChange() {
		toLevelCard();
		until(Emulator.FIRE, "levelStarted", 1);
		int[] lights = (int[]) get("signalStates");
		assertEquals(2, lights[0]);
		Emulator.press(Emulator.UP);
		assertEquals(1, lights[0]);
		int[][] cars = (int[][]) get("objectTable");
		int x = cars[0][4], y = cars[0][7], score = (Integer) get("baseScore");
		Emulator.waitFor(() -> cars[0][4] != x || cars[0][7] != y, 5000);
		Emulator.waitFor(() -> (Integer) get("baseScore") != score, 10000);
		int[] keys = { Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT };
		for (int i = 0; (Integer) get("carsPassed") == 0; i++) { // what the results tally counts
			assertTrue("no good pass", i < 60);
			for (int j = 0; j < 4; j++) // one axis green at a time, in turn, so traffic keeps flowing
				if (state() == 12293 && (lights[j] == 1) != (j % 2 == i / 2 % 2))
					Emulator.press(keys[j]);
			Emulator.sleep(1000);
		}
		// a pass on one axis is credited when just one of the two cars turns (state 3)
		until(Emulator.RIGHT_SOFT, 12296);
		cars[0][0] = 1; cars[0][6] = 3; cars[0][13] = 0;
		cars[1][0] = 3; cars[1][6] = 0;
		((game.GameBase) Emulator.current()).scoreHit(0, 1);
		assertEquals(1, cars[0][13]);
	}
}
