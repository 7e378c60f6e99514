package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game hosted by WrapperMIDlet: the host passes its own MIDlet life-cycle calls on to it.
 */
public interface Wrapped {
	public void startApp() throws MIDletStateChangeException;

	public void pauseApp();

	public void destroyApp(boolean unconditional);
}
