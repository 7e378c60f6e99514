/*
 * Opens the launcher's about text from the menu, checks its version line and paging, then reopens
 * it to show the page counter starts again at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherAboutTest {
	@Test
	public void aboutShowsTheVersionAndTurnsPages() {
		Menu menu = Emulator.startLauncherAtMenu();
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		assertEquals(5, Emulator.get(menu, "state"));
		String[][] pages = (String[][]) Emulator.get(menu, "text");
		assertEquals("Version 1.0.0", pages[0][1]);
		assertTrue(pages.length > 1);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Emulator.get(menu, "scrollCount"));
		Emulator.press(Emulator.RIGHT_SOFT);
		// Back leaves about state 5 for 3, the state the menu is in when startLauncherAtMenu
		// returns.
		assertEquals(3, Emulator.get(menu, "state"));
		// opened again, the text starts at its first page
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Emulator.get(menu, "scrollCount"));
	}
}
