import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New with a saved career asks first; the left soft key clears the save and starts the career intro. */
public class Game1OverwriteTest {
	@Test
	public void newCareerOverwritesAfterConfirm() throws Exception {
		Game1.toMenu();
		for (char c : "#00*#".toCharArray()) // the menu's cheat: a saved career at level 15
			Emulator.press(c);
		assertEquals(1, Game1.saved()[4]);
		Game1.select("mainMenuIndex", 0, 4100);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, Game1.field("popup"));
		Game1.waitState(4100);
		Emulator.press(Emulator.LEFT_SOFT);
		Game1.waitState(12289);
		int[] saved = Game1.saved();
		assertEquals(1, saved[3]);
		assertEquals(0, saved[4]);
	}
}
