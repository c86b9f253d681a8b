/*
 * MIDlet entry point: the first startApp builds and starts one shared GameMain screen, and later
 * calls only show it again. Pause and destroy just notify the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOPSS extends MIDlet {

	public static GloftOPSS instance = null;
	public static GameMain gameScreen = null;

	public GloftOPSS() {
		instance = this;
	}

	public final void startApp() {
		if (gameScreen == null) {
			gameScreen = new GameMain();
			gameScreen.startGame();
		}

		Display.getDisplay(GloftOPSS.instance).setCurrent(gameScreen);
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
