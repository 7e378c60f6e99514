/*
 * Runs game 0 from the launcher as one session split over ordered tests. NAME_ASCENDING makes a_
 * to e_ run in sequence. Each test begins on the main menu that the previous test left, and each
 * moves by Down presses counted from that menu's cursor. The screen field is set in the first
 * test, and menu() reads named Menu fields from it. record() reads record 1 of a_op, where the
 * settings end up.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.font.*;

/** Game 0 from the launcher: start and load, then the main menu's pages, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game0MenusTest {
	/**
	 * The field is static because JUnit makes a new instance for each test method, and the screen
	 * must carry across all of them.
	 */
	static GameScreen screen;

	static Object menu(String name) {
		return Emulator.get(screen, name);
	}

	static byte[] record() throws Exception {
		return RecordStore.openRecordStore("a_op", false).getRecord(1);
	}

	@Test
	public void a_startChoosesLanguageAndSound() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Menu.lang_num == 2, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(0);
		// Until the current Displayable has a screenState field, get throws, and waitFor treats
		// that as not ready and retries.
		Emulator.waitFor(() -> (Integer) Emulator.get(Emulator.current(), "screenState") == -1, 10000);
		screen = (GameScreen) Emulator.current();
		Emulator.waitFor(() -> GameScreen.gameState == 3, 30000);
		assertNotEquals(0, GameScreen.currentMenu.flags & 1024); // the flags of the two languages
		Emulator.press(Emulator.DOWN);
		// Down then the left soft key picks the second language, whose text 35 is German.
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals("Ton einschalten?", GameScreen.texts[35]);
		Emulator.press(Emulator.LEFT_SOFT); // sound on
		assertSame(menu("mainMenu"), GameScreen.currentMenu);
		// The low two bits of optionFlags hold the volume, so a nonzero value means sound is on.
		assertNotEquals(0, GMIDlet.optionFlags & 3);
	}

	@Test
	public void b_settingsAreSavedOnBack() throws Exception {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		int flags = GMIDlet.optionFlags;
		Emulator.press(Emulator.FIRE); // next volume
		assertNotEquals(flags & 3, GMIDlet.optionFlags & 3);
		flags = GMIDlet.optionFlags;
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // next difficulty: pieces step 4 pixels a tick
		// XOR of the old and new flags, masked with 0x60, keeps only the bits that changed; 0x20
		// means just the lower difficulty bit flipped, in either direction.
		assertEquals(0x20, (flags ^ GMIDlet.optionFlags) & 0x60);
		assertEquals(4, Board.moveStep);
		flags = GMIDlet.optionFlags;
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // codes on/off
		assertEquals(16, (flags ^ GMIDlet.optionFlags) & 16);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // the other language
		assertEquals("Turn the sound on?", GameScreen.texts[35]);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertSame(menu("mainMenu"), GameScreen.currentMenu);
		// The cast keeps only the low byte of optionFlags, so the record's second byte is compared
		// against the flags truncated to 8 bits.
		assertArrayEquals(new byte[] { 0, (byte) GMIDlet.optionFlags }, java.util.Arrays.copyOf(record(), 2));
	}

	@Test
	public void c_helpListsAndAboutVersion() {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Object first = GameScreen.currentMenu.items;
		Emulator.press(Emulator.RIGHT);
		// assertNotSame compares references, so Right must install a different items Vector rather
		// than edit the old one.
		assertNotSame(first, GameScreen.currentMenu.items);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		MenuItem last = (MenuItem) GameScreen.currentMenu.items.lastElement();
		assertEquals("Version: 1.0.0", last.getText());
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void d_codesPageShowsLockedSlots() {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		java.util.Vector items = GameScreen.currentMenu.items;
		assertEquals(5, items.size());
		assertEquals("Locked", ((MenuItem) items.elementAt(4)).getText());
		// each line starts inside the screen
		int[] px = Emulator.screenshot();
		// Comparing column 0 with column 1 on each of the top 190 rows fails if any drawn text
		// reaches the left edge.
		for (int y = 0; y < 190; y++)
			assertEquals(px[y * 176], px[y * 176 + 1]);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void e_exitQuestionEndsTheGame() {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertSame(menu("exitMenu"), GameScreen.currentMenu);
		Emulator.press(Emulator.RIGHT_SOFT); // no
		assertSame(menu("mainMenu"), GameScreen.currentMenu);
		// Fire reopens the exit question and the left soft key confirms it; the proxy set up by
		// Emulator.start records notifyDestroyed in calls.
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.calls.contains("notifyDestroyed"), 5000);
		assertEquals(-1, GameScreen.gameState);
	}
}
