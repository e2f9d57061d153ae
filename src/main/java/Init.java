/*
 * On the first start the MIDlet only constructs the GameCanvas. A later start after a pause clears
 * updating, marks the canvas dirty and shows it again, and a pause sets updating.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {

	private GameCanvas canvas;

	@Override
	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			return;
		}
		GameCanvas.updating = false;
		GameCanvas.dirty = true;

		Display.getDisplay(this).setCurrent(canvas);
	}

	@Override
	public final void pauseApp() {
		if (canvas != null) {
			GameCanvas.updating = true;
		}
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
