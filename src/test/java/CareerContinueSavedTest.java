import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game 1 started with a career saved at the academy (save point 2): the sound prompt keeps it and Continue resumes there. */
public class CareerContinueSavedTest {
	/** Saves a career as saveGameState writes it (sound on, speed 3, tutorial seen) and starts game 1 to its main menu. */
	static void startSaved(int level, int months, int rank, int quality, int stage) throws Exception {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu, 10000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] saved = new int[44];
		saved[0] = 1; saved[2] = 3; saved[3] = level; saved[4] = months; saved[5] = rank; saved[6] = quality; saved[7] = stage; saved[11] = 1;
		for (int v : saved)
			out.writeInt(v);
		RecordStore.openRecordStore("b_dpd", true).addRecord(bytes.toByteArray(), 0, bytes.size());
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
		Emulator.waitFor(() -> CareerPlayTest.state() == 4098, 15000);
		CareerPlayTest.until(Emulator.FIRE, 4099);
	}

	@Test
	public void continueResumesAtTheSavedAcademy() throws Exception {
		startSaved(2, 3, 3, 450, 2);
		assertEquals(2, Game1.saved()[7]);
		assertEquals(1, CareerPlayTest.get("mainMenuIndex"));
		CareerPlayTest.until(Emulator.FIRE, 12306);
		assertEquals(2, CareerPlayTest.get("currentLevel"));
		assertEquals(450, CareerPlayTest.get("quality"));
		CareerPlayTest.until(Emulator.RIGHT_SOFT, "page", 100);
		CareerPlayTest.until(Emulator.FIRE, 12307);
		assertEquals(3, Game1.saved()[7]);
	}
}
