import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game 1: level 9 (cheat #00* then # seven times), won until quality reaches the rank's target, opens its
 * two-stage mission: each stage has its own briefing and goal card; a lost stage restarts the mission at its
 * first briefing, a won one (cheat 7) goes to the next briefing, and the last one to the quality screen and
 * the academy of the next rank.
 */
public class CareerMissionTest {
	static int state() {
		return CareerPlayTest.state();
	}

	/** From a briefing or level card: starts play and wins it, then goes on to the next briefing or card. */
	static void win() {
		CareerPlayTest.until(Emulator.FIRE, 12293);
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		CareerPlayTest.until('7', () -> state() != 12293);
		CareerPlayTest.until(Emulator.FIRE, () -> state() == 12291 || state() == 12293 || state() == 12306);
	}

	@Test
	public void missionStagesRunWithTheirBriefingsAndGoals() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
		Emulator.waitFor(() -> state() == 4129, 15000);
		CareerPlayTest.until(Emulator.FIRE, 4098);
		CareerPlayTest.until(Emulator.FIRE, 4099);
		for (int k : new int[] { '#', '0', '0', '*', '#', '#', '#', '#', '#', '#', '#', Emulator.DOWN })
			Emulator.press(k);
		CareerPlayTest.until(Emulator.FIRE, 12291);
		while (CareerPlayTest.get("bonusEnabled").equals(false))
			win();
		assertEquals(12291, state());
		assertEquals(3, CareerPlayTest.get("bonusKind"));
		assertEquals(0, CareerPlayTest.get("bonusSubKind"));
		CareerPlayTest.until(Emulator.FIRE, 12293);
		assertEquals(2, CareerPlayTest.get("dialogCount")); // stage 1's briefing boxes
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		// All signals stay red: waiting cars cost score until the stage is lost; special pages are passed.
		Emulator.waitFor(() -> {
			if (state() == 12296)
				Emulator.press(Emulator.FIRE);
			return state() == 12297;
		}, 120000);
		assertEquals(0, CareerPlayTest.get("baseScore"));
		CareerPlayTest.until(Emulator.FIRE, 12291);
		assertEquals(0, CareerPlayTest.get("bonusSubKind"));
		win();
		assertEquals(12291, state());
		assertEquals(1, CareerPlayTest.get("bonusSubKind"));
		CareerPlayTest.until(Emulator.FIRE, 12293);
		assertEquals(1, CareerPlayTest.get("dialogCount")); // stage 2's briefing box
		win();
		assertEquals(12306, state());
		assertEquals(10, CareerPlayTest.get("maxLevel"));
	}
}
