/*
 * Starts the application once, on the first startApp: it creates a Menu, shows it and runs it on a
 * new thread, and the static display check skips this on later calls. Resources ending in /lang
 * are built in memory as a short count plus that many UTF strings from Menu.lang_code; all others
 * load through the given class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class MainMIDlet extends WrapperMIDlet
{
	private static Display display;
	private Menu menu;
	
	protected void startApp()
		throws MIDletStateChangeException
	{
		super.startApp();

		if (display == null) {
			display = Display.getDisplay(this);
			menu = new Menu();
			display.setCurrent(menu);
			new Thread(menu).start();
		}
	}
	
	public InputStream handleGetResourceAsStream(Class clazz, String res)	{
		// the "/lang" resource is built from the language codes held by Menu
		
		if (res.endsWith("/lang"))	{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeShort(Menu.lang_num);
				for (int i = 0; i < Menu.lang_num; ++i)
					dos.writeUTF(Menu.lang_code[i]);
				dos.close();
			} catch (Exception e)
			{
			}
			return new ByteArrayInputStream(baos.toByteArray());	
		}
		return clazz.getResourceAsStream(res);
	}

	/**
	 * Brings the menu back to the screen before passing the failure to it.
	 */
	protected void executionException(int type, Throwable t) {
		display.setCurrent(menu);
		menu.executionException(type, t);
	}
}
