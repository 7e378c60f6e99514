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
		Emulator.waitFor(() -> count(0xffc85050, 0, 176, 0, 208) + count(0xff5078dc, 0, 176, 0, 208) > 20, 10000); // cars
		Emulator.waitFor(() -> count(0xfffaa01e, 2, 6, 1, 17) != fill, 20000);
	}
}
