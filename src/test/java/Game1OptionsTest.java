import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options (4112): select toggles the sound, RIGHT raises the speed, DOWN reaches the language; back saves. */
public class Game1OptionsTest {
	@Test
	public void optionsChangeAndAreSaved() throws Exception {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 4, 4112);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Game1.field("soundOn"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		assertEquals(4, Game1.field("gameSpeed"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Game1.field("langIndex"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Game1.waitState(4099);
		int[] saved = Game1.saved();
		assertEquals(0, saved[0]);
		assertEquals(4, saved[2]);
		assertEquals(1, saved[23]);
	}
}
