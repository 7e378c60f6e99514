/*
 * Walks from the main menu into three extras entries in turn, checks a paging field after one key
 * in each, and backs out with the right soft key, to 4101 and then to the main menu (4099).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Extras (4101): the guide and the controls turn pages, about shows the descriptor's version. */
public class Game1ExtrasTest {
	@Test
	public void guideControlsAndAbout() {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 5, 4101);
		Game1.select("extrasIndex", 1, 4104);
		// The guide has two pages, so one RIGHT from its first page sets guidePage to 1.
		assertEquals(2, Game1.field("guidePageCount"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Game1.field("guidePage"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.select("extrasIndex", 2, 4105);
		Emulator.press(Emulator.LEFT);
		assertEquals(3, Game1.field("characterPage"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.select("extrasIndex", 3, 4117);
		// The text table may not hold the version yet when state 4117 is reached, so the test
		// polls entry 2 rather than asserting at once.
		Emulator.waitFor(() -> "v1.0.0".equals(game.TextTable.entries.elementAt(2)), 2000);
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.waitState(4101);
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.waitState(4099);
	}
}
