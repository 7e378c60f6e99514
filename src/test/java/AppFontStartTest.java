import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wrapper.WrapperMIDlet;

/** Game 0 started from the launcher brings its own canvas on screen. */
public class AppFontStartTest {
	@Test
	public void executeMidletZeroShowsGameScreen() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() != null, 10000);
		WrapperMIDlet.getInstance().executeMIDlet(0);
		Emulator.waitFor(() -> Emulator.current() instanceof app.font.GameScreen, 10000);
		assertTrue(Emulator.get(app.font.GMIDlet.class, "instance") != null);
	}
}
