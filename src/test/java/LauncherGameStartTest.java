import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherGameStartTest {
	@Test
	public void aGameThatCannotStartBringsTheMenuBack() {
		Menu menu = Emulator.startLauncherAtMenu();
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.get(menu, "t") != null, 3000);
		assertTrue(Emulator.get(menu, "t") instanceof ClassNotFoundException);
		assertSame(menu, Emulator.current());
	}
}
