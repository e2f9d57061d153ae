/*
 * Keeps the Display it is built with in a final field.
 */
import javax.microedition.lcdui.Display;

public final class SoundPlayer {

	private final Display display;

	public SoundPlayer(Display display) {
		this.display = display;
	}
}
