/*
 * On a first start the launcher shows its language list in state 2; picking the second entry
 * relabels the game names, stores the choice in a record store, and readSettings reads it back.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LauncherLanguageTest {
	@Test
	public void firstStartOffersTheLanguagesAndKeepsTheChoice() throws Exception {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu && Emulator.get(Emulator.current(), "state").equals(2), 10000);
		Menu menu = (Menu) Emulator.current();
		assertArrayEquals(new String[] { "English", "Deutsch" }, Menu.lang_name);

		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.get(menu, "state").equals(3), 5000);
		assertEquals("Verkehrschaos", ((String[]) Emulator.get(menu, "names"))[1]);

		// Record 1 holds the choice as an int; picking the second of two languages stores 2.
		RecordStore rs = RecordStore.openRecordStore("Donald_Selection_V1", false);
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
		// the next start reads the choice and goes straight to the menu
		Menu.lang_sel = 0;
		menu.readSettings();
		assertEquals(2, Menu.lang_sel);
	}
}
