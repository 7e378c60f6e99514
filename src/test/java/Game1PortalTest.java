import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Portal (8193), offered because /b/lang.txt has a portal URL: the left soft key opens it and ends the game. */
public class Game1PortalTest {
	@Test
	public void leftSoftKeyOpensThePortal() {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 3, 8193);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.calls.size() >= 2, 2000);
		assertEquals(Arrays.asList("platformRequest http://localhost/more-games", "notifyDestroyed"), Emulator.calls.subList(0, 2));
	}
}
