import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Game 1: a won level (the code's cheat #00* then 7) counts its tally up to the total, adds it to
 * quality; below the rank's target the level replays from its level card, at it the academy and the upgrade screen
 * lead to level 2's briefing, saved to record 1 of b_dpd (the upgrade screen's frame follows its cursor);
 * the signal upgrade scores the cars passed in level 2's tally.
 */
public class CareerResultsTest {
	static void win() {
		CareerPlayTest.until(Emulator.FIRE, 12293);
		assertEquals(0, CareerPlayTest.get("levelStarted"));
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		CareerPlayTest.until('7', 12304);
		Emulator.waitFor(() -> CareerPlayTest.get("tallyTotal").equals(100), 2000);
		CareerPlayTest.until(Emulator.FIRE, 12305);
	}

	/** The frame's light rim on the upgrade screen, 28 px further right per slot. */
	static boolean framed(int slot) {
		return (Emulator.screenshot()[75 * 176 + 45 + slot * 28] & 0xFFFFFF) == 0xFF69FF;
	}

	@Test
	public void wonLevelsLeadThroughQualityAcademyAndUpgradeToLevelTwo() throws Exception {
		CareerPlayTest.toLevelCard('#', '0', '0', '*');
		win();
		assertEquals(100, CareerPlayTest.get("quality"));
		assertEquals(1, Game1.saved()[7]); // save point: quality screen
		win();
		assertEquals(200, CareerPlayTest.get("quality"));
		CareerPlayTest.until(Emulator.FIRE, 12306);
		assertEquals(2, Game1.saved()[7]); // academy
		CareerPlayTest.until(Emulator.RIGHT_SOFT, "page", 100);
		CareerPlayTest.until(Emulator.FIRE, 12307);
		assertEquals(3, Game1.saved()[7]); // upgrade
		CareerPlayTest.until(Emulator.FIRE, "page", 2);
		// the blinking frame stands around the slot under the cursor and moves with it
		Emulator.waitFor(() -> framed(0) && !framed(1), 3000);
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor(() -> framed(1) && !framed(0), 3000);
		Emulator.press(Emulator.LEFT);
		CareerPlayTest.until(Emulator.FIRE, "page", 3); // the first upgrade: signals
		CareerPlayTest.until(Emulator.LEFT_SOFT, "page", 4);
		CareerPlayTest.until(Emulator.FIRE, 12291);
		assertEquals(2, CareerPlayTest.get("currentLevel"));
		assertEquals(1, CareerPlayTest.get("signalLevel"));
		RecordStore rs = RecordStore.openRecordStore("b_dpd", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		int[] saved = new int[8];
		for (int i = 0; i < 8; i++)
			saved[i] = in.readInt();
		assertEquals(2, saved[3]);
		assertEquals(200, saved[6]);
		// level 2: the tally's cars-passed row pays the signal level for every ten cars passed
		CareerPlayTest.until(Emulator.FIRE, 12293);
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		game.GameScreen.carsPassed = 25;
		CareerPlayTest.until('7', 12304);
		Emulator.waitFor(() -> (Integer) CareerPlayTest.get("comboScore") >= 2, 2000);
	}
}
