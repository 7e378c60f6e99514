/*
 * The launcher menu has four items; LEFT from item 0 wraps to 3, RIGHT wraps back to 0, and the
 * '6' key steps right like RIGHT.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherMenuTest {
	@Test
	public void leftAndRightWrapAroundTheFourItems() {
		Menu menu = Emulator.startLauncherAtMenu();
		assertEquals(4, ((String[]) Emulator.get(menu, "names")).length);
		Emulator.press(Emulator.LEFT);
		assertEquals(3, Emulator.get(menu, "selected"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(0, Emulator.get(menu, "selected"));
		Emulator.press('6');
		assertEquals(1, Emulator.get(menu, "selected"));
	}
}
