import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.font.*;

/** A start of game 0 with progress saved in a_op (as saveState writes it) resumes from there. */
public class Game0ContinueTest {
	@Test
	public void secondStartResumesLanguageSoundAndStages() throws Exception {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Menu.lang_num == 2, 10000);
		// German, sound off, 8 stages done and the 9th open, code slot 1, volume 3
		byte[] rec = new byte[38];
		rec[0] = 1;
		rec[1] = 0x1C;
		rec[2] = -1;
		Arrays.fill(rec, 3, 11, (byte) 2);
		rec[11] = 1;
		rec[30] = 1;
		rec[34] = 8;
		rec[37] = 3;
		RecordStore.openRecordStore("a_op", true).addRecord(rec, 0, rec.length);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(0);
		Emulator.waitFor(() -> GameScreen.gameState == 3, 30000);
		assertEquals("Ton einschalten?", GameScreen.texts[35]); // no language choice
		assertArrayEquals(Arrays.copyOfRange(rec, 3, 30), GameScreen.levelStates);
		assertEquals(1, GameScreen.slotUsed[0]);
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(3, GMIDlet.optionFlags & 3);
		assertSame(Emulator.get(Emulator.current(), "mainMenu"), GameScreen.currentMenu);
	}
}
