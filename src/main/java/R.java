import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one game canvas, shows it and runs its loop on a thread of its own. The
 * loop ends the MIDlet with notifyDestroyed.
 */
public class R extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause; the game goes on where it was.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
