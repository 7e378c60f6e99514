import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Starts a MIDlet under MicroEmulator's Headless front end in this JVM and drives it as a user would. */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The platform requests ("platformRequest URL") and "notifyDestroyed" calls the MIDlet made, in order. */
	public static final List<String> calls = new Vector<>();

	/** Starts midlet at 176x208 with the project's descriptor; extra arguments go before the class name. */
	public static void start(String midlet, String... extra) {
		System.setProperty("java.awt.headless", "true");
		String[] base = { "--appclassloader", "system", "--resizableDevice", "176", "208", "--propertiesjad", "bundle.jad" };
		boolean rms = false;
		for (String a : extra)
			rms |= a.equals("--rms");
		String[] args = new String[base.length + extra.length + (rms ? 1 : 3)];
		int n = 0;
		for (String a : base)
			args[n++] = a;
		if (!rms) {
			args[n++] = "--rms";
			args[n++] = "memory";
		}
		for (String a : extra)
			args[n++] = a;
		args[n] = midlet;
		Headless.main(args);
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, a) -> {
					if (method.getName().equals("platformRequest"))
						calls.add("platformRequest " + a[0]);
					else if (method.getName().equals("notifyDestroyed"))
						calls.add("notifyDestroyed");
					return method.invoke(host, a);
				}));
	}

	/** Starts the launcher (no language saved yet), takes the first language and waits for its menu. */
	public static Menu startLauncherAtMenu() {
		start("MainMIDlet");
		waitFor(() -> current() instanceof Menu && get(current(), "state").equals(2), 10000);
		press(FIRE);
		Menu menu = (Menu) current();
		waitFor(() -> get(menu, "state").equals(3), 5000);
		return menu;
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	/** Waits up to ms milliseconds for condition; fails the test when it never holds. */
	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				// not ready yet
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + ms + " ms");
			sleep(50);
		}
	}

	/** Presses and releases a key, then gives the MIDlet's threads time to act on it. */
	public static void press(int key) {
		DisplayAccess display = display(); // the same one for the release: a key may end the MIDlet
		display.keyPressed(key);
		display.keyReleased(key);
		sleep(250);
	}

	/** Holds a key down for ms milliseconds (a game that polls held keys sees it), then waits. */
	public static void hold(int key, long ms) {
		display().keyPressed(key);
		sleep(ms);
		display().keyReleased(key);
		sleep(350);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field, private or static, of o (or of class o when o is a Class). */
	public static Object get(Object o, String name) {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name);
	}

	/** The screen as the current Displayable paints it, as ARGB pixels of a 176x208 image. */
	public static int[] screenshot() {
		Image img = Image.createImage(176, 208);
		display().paint(img.getGraphics());
		int[] rgb = new int[176 * 208];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		return rgb;
	}
}
