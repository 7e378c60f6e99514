package wrapper;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that hosts the bundled games. A game is created by executeMIDlet and from then on
 * gets the MIDlet's life-cycle calls; games reach the MIDlet's own calls through the handle*
 * methods.
 */
public abstract class WrapperMIDlet extends MIDlet {
	// The games by launcher index; looked up by name so a game's package is needed only at run time.
	private static final String[] GAMES = { "app.font.GMIDlet", "game.TrafficMayhem" };

	private static WrapperMIDlet instance;

	private Wrapped game;

	public WrapperMIDlet() {
		instance = this;
	}

	public static WrapperMIDlet getInstance() {
		return instance;
	}

	/**
	 * Creates game index, keeps it as the running game and starts it. A game that cannot be
	 * created or started is dropped and reported to executionException.
	 */
	public void executeMIDlet(int index) {
		try {
			game = (Wrapped) Class.forName(GAMES[index]).newInstance();
			game.startApp();
		} catch (Throwable t) {
			game = null;
			executionException(0, t);
		}
	}

	protected void executionException(int type, Throwable t) {
	}

	protected void startApp() throws MIDletStateChangeException {
		if (game != null)
			game.startApp();
	}

	protected void pauseApp() {
		if (game != null)
			game.pauseApp();
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null)
			game.destroyApp(unconditional);
	}

	public InputStream handleGetResourceAsStream(Class c, String res) {
		return c.getResourceAsStream(res);
	}

	public String handleGetAppProperty(String key) {
		return getAppProperty(key);
	}

	public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public void handleNotifyDestroyed() {
		notifyDestroyed();
	}
}
