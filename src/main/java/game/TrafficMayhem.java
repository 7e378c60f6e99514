/*
 * Bridges the wrapper's MIDlet lifecycle to the game. startApp creates one GameScreen screen and
 * shows it. Static helpers let other code exit the game, read the version or open a URL, all
 * through the wrapper's MIDlet instance.
 */
package game;

import javax.microedition.lcdui.Display;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public class TrafficMayhem implements Wrapped {
    public GameScreen screen;
    public static Display display = null;
    public static TrafficMayhem instance = null;

    public final void startApp() {
        // startApp runs again when the app resumes; a non-null display means setup has already
        // happened, so the existing screen is kept.
        if (display != null)
            return;
        display = Display.getDisplay(WrapperMIDlet.getInstance());
        instance = this;
        screen = new GameScreen();
        display.setCurrent(screen);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static final void quit() {
        // Relies on startApp having run, since instance and its screen are dereferenced; the flag
        // is raised before sound stops and destruction is signalled.
        GameBase.exitRequested = true;
        instance.screen.stopSound();
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    public static final String getVersion() {
        var version = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
        // A missing property yields an empty string, never null.
        return version != null ? version : "";
    }

    public static final TrafficMayhem getInstance() {
        return instance;
    }

    public static final boolean openUrl(String url) {
        try {
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
            return true;
        } catch (Exception e) {
            // Any failure of the platform request is reported as false instead of propagating.
            return false;
        }
    }
}
