import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import game.GameScreen;

/** Drives game 1 (game.TrafficMayhem) from the launcher through its start path to its main menu. */
public final class Game1 {
	public static int state() {
		return (Integer) Emulator.get(GameScreen.class, "screenState");
	}

	public static Object field(String name) {
		return Emulator.get(GameScreen.class, name);
	}

	/** Waits for state and for its screen to take keys (frame > 3). */
	public static void waitState(int state) {
		Emulator.waitFor(() -> state() == state && (Integer) field("frame") > 3, 10000);
	}

	/** Starts game 1, takes the first language and turns the sound on, and waits for the main menu. */
	public static void toMenu() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Emulator.current() instanceof Menu, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
		waitState(4129);
		Emulator.press(Emulator.FIRE);
		waitState(4098);
		Emulator.press(Emulator.FIRE);
		waitState(4099);
	}

	/** Moves the cursor of the list in field down to row index (waiting out its scroll) and selects it. */
	public static void select(String field, int index, int nextState) {
		while ((Integer) field(field) != index)
			Emulator.press(Emulator.DOWN);
		Emulator.waitFor(() -> field("menuScrolling").equals(false), 2000);
		Emulator.press(Emulator.FIRE);
		waitState(nextState);
	}

	/** The 44 ints of the game's save record. */
	public static int[] saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("b_dpd", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		int[] v = new int[44];
		for (int i = 0; i < 44; i++)
			v[i] = in.readInt();
		return v;
	}
}
