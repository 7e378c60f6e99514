/*
 * Two RIGHTs reach the third item, whose FIRE opens the portal text in state 4; a second FIRE
 * requests the portal URL, then ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LauncherPortalTest {
	@Test
	public void selectOnThePortalTextOpensTheUrlAndEnds() {
		Menu menu = Emulator.startLauncherAtMenu();
		// After the '|', the URL is followed by "&url=" and the value of the descriptor property
		// named before it.
		assertEquals("http://localhost/x&url=Games Vendor", Menu.getPropertyURL("jad:MIDlet-Vendor|http://localhost/x"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(4, Emulator.get(menu, "state"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.calls.size() == 2, 2000);
		assertEquals(Arrays.asList("platformRequest http://localhost/more-games", "notifyDestroyed"), Emulator.calls);
	}
}
