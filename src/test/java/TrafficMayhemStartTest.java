import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1 starts from the launcher: executeMIDlet(1) creates game.TrafficMayhem, whose GameScreen becomes current. */
public class TrafficMayhemStartTest {
	@Test
	public void executeMidletOneShowsGameScreen() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
		Emulator.waitFor(() -> Emulator.current() instanceof game.GameScreen, 10000);
		assertTrue(Emulator.get(game.TrafficMayhem.class, "instance") != null);
	}
}
