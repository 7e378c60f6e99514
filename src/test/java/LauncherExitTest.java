/*
 * In the launcher menu the right soft key sets the menu state to 100 and calls notifyDestroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherExitTest {
	@Test
	public void rightSoftKeyInTheMenuEndsTheMidlet() {
		Menu menu = Emulator.startLauncherAtMenu();
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> Emulator.calls.contains("notifyDestroyed"), 2000);
		assertEquals(100, Emulator.get(menu, "state"));
	}
}
