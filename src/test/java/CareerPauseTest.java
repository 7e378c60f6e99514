/*
 * Plays game 1 to level 1 and exercises its pause menu. pick() steps the cursor down with Down
 * presses, waits for each scroll to settle, and then selects the row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Game 1: the pause menu of play (right soft key, or hiding the app): resume, sound, speed, quit with confirm. */
public class CareerPauseTest {
	static void pick(int downs) {
		for (int i = 0; i < downs; i++) {
			Emulator.press(Emulator.DOWN);
			// A Down sent while the list is still scrolling could be lost, which would leave the
			// cursor on the wrong row.
			Emulator.waitFor(() -> CareerPlayTest.get("menuScrolling").equals(false), 2000);
		}
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void pauseMenuResumesTogglesAndQuits() {
		CareerPlayTest.toLevelCard();
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		CareerPlayTest.until(Emulator.RIGHT_SOFT, 12296);
		pick(0);
		assertEquals(12293, CareerPlayTest.state());
		Displayable game = Emulator.current();
		// Showing a Form and then the game again makes the game lose and regain the screen, and
		// the following wait expects that to open the pause state.
		Emulator.display().setCurrent(new Form("call"));
		Emulator.sleep(500);
		Emulator.display().setCurrent(game);
		Emulator.waitFor(() -> CareerPlayTest.state() == 12296, 3000);
		pick(2);
		assertEquals(0, CareerPlayTest.get("soundOn"));
		int speed = (Integer) CareerPlayTest.get("gameSpeed");
		pick(1);
		// Speed cycles through 1 to 5: 3 becomes 4, and 5 becomes 5 % 5 + 1 = 1.
		assertEquals(speed % 5 + 1, CareerPlayTest.get("gameSpeed"));
		pick(1);
		assertEquals(true, CareerPlayTest.get("confirmQuit"));
		CareerPlayTest.until(Emulator.LEFT_SOFT, 4099);
		assertEquals(0, CareerPlayTest.get("careerMonths"));
	}
}
