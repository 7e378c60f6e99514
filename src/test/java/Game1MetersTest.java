import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1 play: the cars, the signal lamps and the score meter are drawn from their sheets, and the meter moves. */
public class Game1MetersTest {
	static int count(int rgb, int x0, int x1, int y0, int y1) {
		int[] px = Emulator.screenshot();
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (px[y * 176 + x] == rgb)
					n++;
		return n;
	}

	@Test
	public void metersCarsAndLampsShow() {
		CareerPlayTest.toLevelCard();
		CareerPlayTest.until(Emulator.FIRE, "levelStarted", 1);
		int fill = count(0xfffaa01e, 2, 6, 1, 17); // the score meter's fill (signal.png)
		assertTrue(count(0xffe61e1e, 0, 176, 0, 208) > 50); // red lamps
		int[] cars = { 0xffc85050, 0xff5078dc, 0xffe6c83c, 0xff78c878, 0xffe6e6e6 }; // a colour per car kind
		Emulator.waitFor(() -> java.util.Arrays.stream(cars).map(c -> count(c, 0, 176, 0, 208)).sum() > 20, 20000);
		Emulator.waitFor(() -> count(0xfffaa01e, 2, 6, 1, 17) != fill, 20000);
	}
}
