import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Game 1 started with a career saved at the quality screen (save point 1) below its target: Continue, then confirm, plays the level from the object data. */
public class CareerContinueQualityTest {
	@Test
	public void continueAtTheQualityScreenPlaysTheLevel() throws Exception {
		CareerContinueSavedTest.startSaved(2, 3, 2, 100, 1); // quality 100, below level 2's 400
		CareerPlayTest.until(Emulator.FIRE, 12305);
		CareerPlayTest.until(Emulator.FIRE, 12293);
		Game1.waitState(12293);
		assertNotNull(CareerPlayTest.get("mapData"));
		// the level's grass at the left edge, not the quality screen's backdrop
		assertEquals(0x5aa046, Emulator.screenshot()[150 * 176 + 10] & 0xffffff);
	}
}
