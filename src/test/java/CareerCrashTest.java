import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1: crossing greens let cars crash; the crash overlay (4120) shows at the crashed car, costs score and returns to play or to the lost level. */
public class CareerCrashTest {
	@Test
	public void crashOverlayShowsAndReturns() {
		CareerPlayTest.toLevelCard();
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT);
		// the crash frames (crashimg) cover the centre of the crashed car's box
		Emulator.waitFor(() -> CareerPlayTest.state() == 4120 && Emulator.screenshot()[(box("crashY") + box("boxHeight") / 2) * 176
				+ box("crashX") + box("boxWidth") / 2] == 0xffc83c28, 60000);
		int score = (Integer) CareerPlayTest.get("baseScore");
		Emulator.waitFor(() -> CareerPlayTest.state() != 4120, 10000);
		int state = CareerPlayTest.state();
		assertTrue(state == 12293 || state == 12297);
		assertTrue((Integer) CareerPlayTest.get("baseScore") < score);
	}

	static int box(String field) {
		return (Integer) CareerPlayTest.get(field);
	}
}
