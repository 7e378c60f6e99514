import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import game.GameScreen;

/**
 * Game 1 from the launcher: its logo, on the first start the language choice and the sound prompt,
 * then its main menu with text in its font styles; the choices are kept in b_dpd for the next start.
 */
public class TrafficMayhemStartTest {
	/** Waits for the state, until it takes keys: from frame 3 on, once a menu stops scrolling. */
	static void waitState(int state) {
		Emulator.waitFor(() -> Emulator.get(GameScreen.class, "screenState").equals(state)
				&& (Integer) Emulator.get(GameScreen.class, "frame") > 2 && Emulator.get(GameScreen.class, "menuScrolling").equals(false), 10000);
	}

	@Test
	public void firstStartPicksLanguageAndSoundAndTheNextGoesStraightOn() throws Exception {
		Emulator.startLauncherAtMenu();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		waitState(4097);
		assertEquals(0xfffae678, Emulator.screenshot()[104 * 176 + 88]); // logo.png
		waitState(4129);
		Emulator.press(Emulator.DOWN);
		waitState(4129);
		Emulator.press(Emulator.FIRE);
		waitState(4098);
		assertEquals(1, GameScreen.langIndex);
		Emulator.press(Emulator.FIRE); // sound on
		waitState(4099);
		// menu text in style 0 (black), 1 (Continue without a save) and 2 (the selected item)
		for (int rgb : new int[] { 0xff000000, 0xff64bee6, 0xffffff00 })
			assertTrue(java.util.Arrays.stream(Emulator.screenshot()).filter(p -> p == rgb).count() > 20);
		for (Object sheet : (Object[]) Emulator.get(game.TextPainter.font, "frames"))
			assertNotNull(sheet); // the palette of every style decodes, style 3 too
		DataInputStream rec = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("b_dpd", false).getRecord(1)));
		assertEquals(1, rec.readInt()); // sound
		rec.skipBytes(22 * 4);
		assertEquals(1, rec.readInt()); // language
		// the next start finds the record, so it skips the language choice and loads the saved one
		assertFalse(GameScreen.checkNewGame());
		GameScreen.langIndex = 0;
		((GameScreen) Emulator.current()).loadGameState();
		assertEquals(1, GameScreen.langIndex);
	}
}
