import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LauncherGameStartTest {
	@Test
	public void selectStartsGameZeroAndTheLifeCycleReachesIt() throws Exception {
		Menu menu = Emulator.startLauncherAtMenu();
		// a game that cannot start brings the menu back
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(2);
		assertTrue(Emulator.get(menu, "t") instanceof ArrayIndexOutOfBoundsException);
		assertSame(menu, Emulator.current());

		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() instanceof app.font.GameScreen, 10000);
		app.font.GameScreen screen = (app.font.GameScreen) Emulator.current();
		assertEquals(300, Emulator.get(menu, "state"));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNotEquals(0L, Emulator.get(screen, "hideTime"));
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertEquals(-1, Emulator.get(app.font.GameScreen.class, "gameState"));
	}
}
