/*
 * Plays game 0 from the launcher in one ordered session. Tests a_ to i_ run by name, and each
 * expects the stage, menu or board the previous test left. key() holds a key for 160 ms so that a
 * game polling held keys sees it, while menus use plain presses. onBoard() waits until the given
 * stage's board is showing. runUntilMessage() starts a run with the right soft key and returns the
 * resulting message, which is then checked against the success or retry text lists.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.font.*;

/** Game 0 played from the launcher: stage list, five stages in a row, the game menu and the cheats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game0PlayTest {
	/**
	 * The field is static so that the screen found in a_ stays available to the later test
	 * methods.
	 */
	static GameScreen screen;

	static void key(int k) {
		Emulator.hold(k, 160);
	}

	static void keys(String s) {
		for (char c : s.toCharArray())
			Emulator.press((short) c);
	}

	static int cell(boolean y) {
		// Shifting right by 4 turns a pixel position into a 16-pixel cell: posX 40 gives cell 2.
		return (y ? Board.cursor.posY : Board.cursor.posX) >> 4;
	}

	static String message() {
		// Returns null while no message panel is open, which lets callers assert that a panel has
		// closed.
		return Board.messageLines == null ? null : String.join(" ", Board.messageLines);
	}

	static void onBoard(int stage) {
		Emulator.waitFor(() -> GameScreen.currentStage == stage && GameScreen.board != null
				&& (Integer) Emulator.get(screen, "screenState") == 1, 20000);
		// The extra pause gives the board time after it appears, before the first keys are sent.
		Emulator.sleep(600);
	}

	/** Runs until a message comes; closes it after the panel has opened and returns its text. */
	static String runUntilMessage() {
		key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> Board.messageLines != null, 20000);
		String text = message();
		Emulator.sleep(1000);
		key(Emulator.FIRE);
		return text;
	}

	@Test
	public void a_stageListRefusesLockedStages() {
		Emulator.start("MainMIDlet");
		Emulator.waitFor(() -> Menu.lang_num == 2, 10000);
		wrapper.WrapperMIDlet.getInstance().executeMIDlet(0);
		Emulator.waitFor(() -> GameScreen.gameState == 3, 30000);
		screen = (GameScreen) Emulator.current();
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT); // sound off
		Emulator.press(Emulator.FIRE);
		assertSame(screen.levelSelectMenu, GameScreen.currentMenu);
		int x = (Integer) Emulator.get(screen, "scrollX");
		Emulator.sleep(300);
		// A change in scrollX over 300 ms shows that the stage list is animating on its own.
		assertNotEquals(x, Emulator.get(screen, "scrollX"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertSame(screen.firstStagesMenu, GameScreen.currentMenu);
		for (int i = 0; i < 5; i++)
			Emulator.press(Emulator.DOWN);
		// Five Downs from row 0 land on index 5, which is stage 6; because it is locked, the menu
		// stays put and no board is created.
		Emulator.press(Emulator.FIRE); // stage 6 is locked
		assertSame(screen.firstStagesMenu, GameScreen.currentMenu);
		assertNull(GameScreen.board);
		for (int i = 0; i < 5; i++)
			Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		onBoard(0);
	}

	@Test
	public void b_cursorMovesAndTheWalkerReachesTheGoal() {
		assertNotNull(message()); // the first stage of a session explains the keys
		Emulator.sleep(1000);
		key(Emulator.FIRE);
		assertNull(message());
		assertEquals(3, cell(true));
		key('4');
		// Key '4' moves the cursor one cell left and RIGHT one cell right, so the column goes 1
		// and then 2.
		assertEquals(1, cell(false));
		key(Emulator.RIGHT);
		assertEquals(2, cell(false));
		assertTrue(Arrays.asList(GameScreen.successTexts).contains(runUntilMessage()));
	}

	@Test
	public void c_winUnlocksTheNextStageAndSaves() throws Exception {
		onBoard(1);
		assertEquals(2, GameScreen.levelStates[0]);
		// These are the same values Game0ContinueTest writes: 2 marks a stage as done and 1 as
		// open.
		assertEquals(1, GameScreen.levelStates[5]);
		byte[] rec = RecordStore.openRecordStore("a_op", false).getRecord(1);
		// Bytes 3 up to 30 of the record hold the 27 stage states, and they must match the
		// in-memory array exactly.
		assertArrayEquals(GameScreen.levelStates, Arrays.copyOfRange(rec, 3, 30));
	}

	@Test
	public void d_stalledRunRetriesAndArrowsArePlaced() {
		assertTrue(Arrays.asList(GameScreen.retryTexts).contains(runUntilMessage()));
		Board board = GameScreen.board;
		Emulator.waitFor(() -> (Boolean) Emulator.get(board, "editing"), 10000); // the pieces went back
		for (int i = 0; i < 6 && cell(true) > 1; i++)
			key('2');
		assertEquals(1, cell(true));
		key('5'); // take the arrow of the stock
		key('6'); // and place it facing right
		assertEquals(0, board.stockRight);
		assertNotEquals(0, Board.tiles[6]);
		key('5'); // take it back
		// The stock count goes from 1 to 0 when the arrow is placed and back to 1 when it is taken
		// back, so a placed arrow uses stock.
		assertEquals(1, board.stockRight);
		key('5');
		key('6');
		assertTrue(Arrays.asList(GameScreen.successTexts).contains(runUntilMessage()));
	}

	@Test
	public void e_hintPlacesItsArrowThenNoneAreLeft() {
		onBoard(2);
		key('0');
		assertTrue(GameScreen.hintQuestionOpen); // asks first
		key(Emulator.LEFT_SOFT);
		assertNull(message());
		assertEquals(263, Board.tiles[15]);
		key('0');
		// A second hint shows labels[11] as a message instead of placing another arrow.
		assertEquals(GameScreen.labels[11], message());
		Emulator.sleep(1000);
		key(Emulator.FIRE);
		assertTrue(Arrays.asList(GameScreen.successTexts).contains(runUntilMessage()));
	}

	@Test
	public void f_gameMenuOpensOnKeyAndOnReturn() {
		onBoard(3);
		key(Emulator.LEFT_SOFT);
		assertSame(screen.gameMenu, GameScreen.currentMenu);
		Emulator.press(Emulator.FIRE); // resume
		assertEquals(5, GameScreen.gameState);
		// pauseApp, followed by swapping in a Form and then the game again, must leave the game
		// menu open with gameState 3.
		MIDletBridge.getMIDletAccess().pauseApp();
		Display display = Display.getDisplay(wrapper.WrapperMIDlet.getInstance());
		display.setCurrent(new Form(""));
		Emulator.sleep(300);
		display.setCurrent(screen);
		Emulator.waitFor(() -> GameScreen.currentMenu == screen.gameMenu && GameScreen.gameState == 3, 5000);
		Board board = GameScreen.board;
		select(screen.gameMenu, 1); // restart
		// Restart is detected by a new Board object replacing the old one, not by any field inside
		// the board.
		Emulator.waitFor(() -> GameScreen.board != board, 5000);
		onBoard(3);
		key(Emulator.LEFT_SOFT);
		select(screen.gameMenu, 5); // to the main menu
		// The first item of the confirm page must be the start of texts[37].
		assertTrue(GameScreen.texts[37].startsWith(((MenuItem) GameScreen.currentMenu.items.elementAt(0)).getText()));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> GameScreen.board == null && GameScreen.currentMenu == screen.mainMenu, 5000);
	}

	static void select(app.font.Menu menu, int index) {
		// The loop steps toward index from whatever row the menu's selected field holds, so the
		// caller need not know where the cursor is.
		while (menu.selected != index)
			Emulator.press(menu.selected < index ? Emulator.DOWN : Emulator.UP);
		Emulator.press(Emulator.FIRE);
	}

	static void choose(int stage) {
		select(screen.firstStagesMenu, stage);
		onBoard(stage);
	}

	static void winWithHint() {
		key('0');
		key(Emulator.LEFT_SOFT);
		assertTrue(Arrays.asList(GameScreen.successTexts).contains(runUntilMessage()));
	}

	@Test
	public void g_cheatsOpenEveryStageAndFillTheStock() {
		// typed on the about page, where the digits do nothing else
		select(screen.mainMenu, 3);
		keys("#865625255*");
		for (byte state : GameScreen.levelStates)
			assertEquals(2, state);
		keys("" + (char) Emulator.RIGHT_SOFT + (char) Emulator.UP + (char) Emulator.UP + (char) Emulator.UP
				+ (char) Emulator.FIRE + (char) Emulator.FIRE);
		choose(9);
		Emulator.waitFor(() -> Board.messageLines != null, 10000); // the stage script's message
		// 12 * 16 + 8 is 200, the centre pixel of cell column 12.
		assertEquals(12 * 16 + 8, Emulator.get(Board.class, "targetX")); // after its camera went to the goal
		Emulator.sleep(1000);
		key(Emulator.FIRE);
		keys("#446636673*");
		// After the second cheat, both the up and right arrow stocks read 9.
		assertEquals(9, GameScreen.board.stockUp);
		assertEquals(9, GameScreen.board.stockRight);
	}

	@Test
	public void h_levelMarkUnlocksACodeSlot() {
		winWithHint();
		Emulator.waitFor(() -> Board.messageLines != null, 5000);
		// Winning this stage shows labels 12 and 7 joined by a space, and code slot 0 is marked as
		// used.
		assertEquals(GameScreen.labels[12] + " " + GameScreen.labels[7], message());
		assertEquals(1, GameScreen.slotUsed[0]);
		Emulator.sleep(1000);
		key(Emulator.FIRE);
		onBoard(10);
	}

	@Test
	public void i_groupEndReturnsToTheMainMenuAndRecordsCanBeDeleted() throws Exception {
		key(Emulator.LEFT_SOFT);
		select(screen.gameMenu, 4);
		Emulator.press(Emulator.LEFT_SOFT);
		// Game-menu row 4, once confirmed, returns to the stage list rather than the main menu.
		Emulator.waitFor(() -> GameScreen.currentMenu == screen.firstStagesMenu, 5000);
		choose(12);
		winWithHint();
		Emulator.waitFor(() -> GameScreen.currentMenu == screen.mainMenu && GameScreen.board == null, 10000);
		keys("#57*");
		// After "#57*", a_op is gone from the record store list.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("a_op"));
	}
}
