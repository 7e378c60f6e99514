import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New → Endless while the career has not unlocked it: a popup says so and no mode starts; a key closes it. */
public class Game1EndlessLockedTest {
	@Test
	public void endlessIsLocked() {
		Game1.toMenu();
		Game1.select("mainMenuIndex", 0, 4100);
		Game1.select("modeIndex", 1, 4100);
		assertEquals(1, Game1.field("popup"));
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Game1.field("popup"));
		assertEquals(4100, Game1.state());
	}
}
