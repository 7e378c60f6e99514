import static org.junit.Assert.*;

import org.junit.Test;

/** Exit asks first: the right soft key cancels, the left one ends the game through TrafficMayhem.quit. */
public class Game1ExitTest {
	@Test
	public void exitConfirms() {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 6, 4099);
		assertEquals(true, Game1.field("confirmExit"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(false, Game1.field("confirmExit"));
		Game1.waitState(4099);
		Emulator.press(Emulator.FIRE);
		Game1.waitState(4099);
		assertTrue(Emulator.calls.isEmpty());
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.calls.contains("notifyDestroyed"), 2000);
	}
}
