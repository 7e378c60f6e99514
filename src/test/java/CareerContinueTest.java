/*
 * Starts game 1 from the launcher, walks its start screens to the main menu, and types the level
 * cheat there. It then checks the in-memory save fields and that the second main-menu row leads to
 * level 2's briefing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 1: the main menu cheat #00* then * picks level 2 and saves; Continue, now offered, resumes at its briefing. */
public class CareerContinueTest {
	@Test
	public void cheatPicksLevelAndContinueResumesAtBriefing() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
		Emulator.waitFor(() -> CareerPlayTest.state() == 4129, 15000);
		CareerPlayTest.until(Emulator.FIRE, 4098);
		CareerPlayTest.until(Emulator.FIRE, 4099);
		// Each press is followed by a 250 ms pause, so the five keys reach the game one at a time
		// and in order.
		for (int k : new int[] { '#', '0', '0', '*', '*' })
			Emulator.press(k);
		int[] saved = (int[]) CareerPlayTest.get("saveData");
		assertEquals(2, saved[3]);
		assertEquals(1, saved[4]);
		Emulator.press(Emulator.DOWN);
		// The test waits on the cursor index instead of pressing again, so a second Down cannot
		// move past row 1.
		Emulator.waitFor(() -> CareerPlayTest.get("mainMenuIndex").equals(1), 2000);
		CareerPlayTest.until(Emulator.FIRE, 12291);
		assertEquals(2, CareerPlayTest.get("currentLevel"));
		CareerPlayTest.until(Emulator.FIRE, 12293);
	}
}
