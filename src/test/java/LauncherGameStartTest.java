/*
 * Checks that a game index with no game leaves the menu on screen, then starts game 0 and follows
 * it through its splash and the MIDlet pause and destroy calls.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LauncherGameStartTest {
	@Test
	public void selectStartsGameZeroAndTheLifeCycleReachesIt() throws Exception {
		Menu menu = Emulator.startLauncherAtMenu();
		// a game that cannot start brings the menu back
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(2);
		assertTrue(Emulator.get(menu, "error") instanceof ArrayIndexOutOfBoundsException);
		assertSame(menu, Emulator.current());

		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() instanceof app.font.GameScreen, 10000);
		app.font.GameScreen screen = (app.font.GameScreen) Emulator.current();
		assertEquals(300, Emulator.get(menu, "state"));
		// game 0's splash: the logo of /a/br, then the picture and edge strips of /a/lm
		Emulator.waitFor(() -> Emulator.get(screen, "logoImage") != null, 5000);
		// On the 176-pixel-wide screen, index y * 176 + x samples the point (88, 104); rows 4 and
		// 200 sample the top and bottom edge strips.
		assertEquals(0x3C6EE6, Emulator.screenshot()[104 * 176 + 88] & 0xFFFFFF);
		Emulator.waitFor(() -> Emulator.get(screen, "logoImage") == null && Emulator.get(screen, "tileImage") != null, 5000);
		int[] splash = Emulator.screenshot();
		assertEquals(0xFADC3C, splash[104 * 176 + 88] & 0xFFFFFF);
		assertEquals(0xDC2828, splash[4 * 176 + 88] & 0xFFFFFF);
		assertEquals(0xDC2828, splash[200 * 176 + 88] & 0xFFFFFF);
		// pauseApp leaves a nonzero hideTime, and destroyApp sets the static gameState to -1.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNotEquals(0L, Emulator.get(screen, "hideTime"));
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertEquals(-1, Emulator.get(app.font.GameScreen.class, "gameState"));
	}
}
