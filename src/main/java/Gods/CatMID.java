/*
 * MIDlet entry point that creates one Screen on first start, reuses it on later starts, and keeps
 * a static instance for switching displays and shutting down.
 */
package Gods;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

	private Screen mainScreen = null;
	/**
	 * Set by the constructor; setScreen and shutdown need it non-null, so neither may run after
	 * shutdown clears it.
	 */
	public static CatMID instance;

	public CatMID() {
		instance = this;
	}

	public void startApp() {
		if (mainScreen == null) {
			mainScreen = new Screen();
                	}
		Display.getDisplay(this).setCurrent(mainScreen);
	}

	static void setScreen(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	public void pauseApp() {
		;
	}

	public void destroyApp(boolean unconditional) {
		;
	}

	static public void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
