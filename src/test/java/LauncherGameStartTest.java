import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherGameStartTest {
	@Test
	public void aGameThatCannotStartBringsTheMenuBack() {
		Menu menu = Emulator.startLauncherAtMenu();
		// game 1 is not in the build yet (game 0 is)
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Emulator.get(menu, "selected"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.get(menu, "t") != null, 3000);
		assertTrue(Emulator.get(menu, "t") instanceof ClassNotFoundException);
		assertSame(menu, Emulator.current());
	}
}
