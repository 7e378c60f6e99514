import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Endless mode, unlocked by the menu cheat: intro → play (12294), level-ups by the play cheat '7', a crash, game over records the level. */
public class Game1EndlessTest {
	@Test
	public void endlessLevelsUpAndRecordsTheLevel() throws Exception {
		Game1.toMenu();
		for (char c : "#00*#".toCharArray())
			Emulator.press(c);
		Game1.select("mainMenuIndex", 0, 4100);
		Game1.select("modeIndex", 1, 12290);
		Emulator.waitFor(() -> (Integer) Game1.field("frame") > 6, 2000);
		Emulator.press(Emulator.FIRE);
		Game1.waitState(12294);
		for (int level = 2; level <= 3; level++) {
			Emulator.press('7');
			int l = level;
			Emulator.waitFor(() -> Game1.field("endlessLevel").equals(l) && Game1.field("levelUp").equals(false), 5000);
		}
		Emulator.press(Emulator.UP); // crossing greens: a crash returns to endless play (or its game over)
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT);
		Emulator.waitFor(() -> Game1.state() == 4120, 60000);
		Emulator.waitFor(() -> Game1.state() != 4120, 10000);
		assertTrue(Game1.state() == 12294 || Game1.state() == 12297);
		Emulator.waitFor(() -> Game1.state() == 12297, 60000);
		Game1.waitState(12297);
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.waitState(4099);
		assertEquals(3, Game1.saved()[43]);
	}
}
