import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** High scores (4113): LEFT/RIGHT switch between the career and the endless table; back returns. */
public class Game1HighScoresTest {
	@Test
	public void rightSwitchesTheTable() {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 2, 4113);
		int[] career = Emulator.screenshot();
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Game1.field("statsPage"));
		assertFalse(Arrays.equals(career, Emulator.screenshot()));
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Game1.field("statsPage"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.waitState(4099);
	}
}
