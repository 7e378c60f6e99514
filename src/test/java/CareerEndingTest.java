import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1: the ending (here through the play cheat 0): select turns pages, the right soft key skips, then the main menu on its backdrop. */
public class CareerEndingTest {
	@Test
	public void endingPagesLeadBackToMenu() {
		CareerPlayTest.toLevelCard('#', '0', '0', '*');
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		CareerPlayTest.until('0', 12310);
		assertEquals(1, CareerPlayTest.get("creditPage"));
		Object months = CareerPlayTest.get("careerMonths");
		CareerPlayTest.until(Emulator.FIRE, "creditPage", 2);
		CareerPlayTest.until(Emulator.RIGHT_SOFT, "creditPage", 16);
		CareerPlayTest.until(Emulator.RIGHT_SOFT, "creditPage", 17);
		Emulator.waitFor(() -> CareerPlayTest.state() == 4099, 10000);
		Game1.waitState(4099); // drawn on the menu's backdrop (title_back)
		assertTrue(java.util.Arrays.stream(Emulator.screenshot()).filter(p -> p == 0xff5a96e6).count() > 5000);
		assertEquals(months, ((int[]) CareerPlayTest.get("normalMonths"))[0]);
	}
}
