import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import game.GameScreen;

/** Demo mode, as a [demo] message in /b/lang.txt turns it on: its own record store, and past level 1 the demo-end page (8194). */
public class Game1DemoTest {
	@Test
	public void demoStopsAfterLevelOneAndItsPageOpensTheDemoUrl() throws Exception {
		// What loadDemoStrings sets from "msg__en=..." (before the load state names the store) and "url__en=...".
		GameScreen.demoMode = true;
		CareerPlayTest.toLevelCard('#', '0', '0', '*');
		GameScreen.demoMessage = "The demo ends here.";
		GameScreen.demoUrl = "http://localhost/demo";
		CareerResultsTest.win();
		CareerResultsTest.win();
		CareerPlayTest.until(Emulator.FIRE, 12306);
		CareerPlayTest.until(Emulator.RIGHT_SOFT, "page", 100);
		CareerPlayTest.until(Emulator.FIRE, 12307);
		CareerPlayTest.until(Emulator.FIRE, "page", 3);
		CareerPlayTest.until(Emulator.LEFT_SOFT, "page", 4);
		CareerPlayTest.until(Emulator.FIRE, 8194);
		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		assertTrue(stores.contains("b_dpddemo") && !stores.contains("b_dpd"));
		Emulator.waitFor(() -> (Integer) CareerPlayTest.get("frame") > 5, 5000);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.calls.size() >= 2, 2000);
		assertEquals(Arrays.asList("platformRequest http://localhost/demo", "notifyDestroyed"), Emulator.calls.subList(0, 2));
	}
}
