/*
 * Runs the MIDlet lifecycle: the constructor builds the shared canvas and starts its game thread,
 * startApp shows it, pauseApp hides it, and destroyApp stops the game and clears the static
 * references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	public static GameCanvas canvas;
	public static Display display;
	private static MIDlet midlet;

	public final void startApp() {
		// Setting the canvas only when no screen is current keeps a resume from replacing whatever
		// is already shown.
		if (display.getCurrent() == null)
			display.setCurrent(canvas);
	}

	public final void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			GameCanvas.stopGame();
		}
		canvas = null;
		if (display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public final void quit() {
		destroyApp(false);
	}

	public GameMidlet() {
		midlet = this;
		display = Display.getDisplay(this);
		try {
			canvas = new GameCanvas(this);
			GameCanvas.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
