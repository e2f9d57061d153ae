/*
 * Checks that settings and scores survive a restart. Each test changes something, quits so the
 * game thread ends, boots the phone again on the same home directory, and reads the state back
 * from GameCanvas's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

	private static void quit(Phone phone) throws Exception {
		// Either text is accepted because the language in force decides whether the item reads
		// Quit or Beenden.
		while (!"Quit".equals(phone.get("GameCanvas", "menuText")) && !"Beenden".equals(phone.get("GameCanvas", "menuText"))) {
			phone.press(Phone.UP);
		}
		// After FIRE the helper waits up to five seconds for the game thread to end before the
		// next boot.
		phone.press(Phone.FIRE);
		((Thread) phone.get("GameCanvas", "gameThread")).join(5000);
	}

	@Test
	public void languageAndSoundAreKeptAfterARestart() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("the intro", () -> phone.state() == 1);
		phone.press(Phone.FIRE);
		phone.waitFor("the language choice", () -> phone.state() == 2);
		// DOWN picks the language whose menu reads "Start game".
		phone.pressAll(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the main menu", () -> phone.state() == 3);
		assertEquals("Start game", phone.get("GameCanvas", "menuText"));
		phone.pressAll(Phone.DOWN, Phone.DOWN);
		assertEquals("Sound on", phone.get("GameCanvas", "menuText"));
		phone.press(Phone.FIRE);
		assertEquals("Sound off", phone.get("GameCanvas", "menuText"));
		quit(phone);

		phone.boot();
		phone.waitFor("the intro", () -> phone.state() == 1);
		phone.press(Phone.FIRE);
		phone.waitFor("the main menu, without the language choice", () -> phone.state() == 3);
		assertEquals("Start game", phone.get("GameCanvas", "menuText"));
		phone.pressAll(Phone.DOWN, Phone.DOWN);
		assertEquals("Sound off", phone.get("GameCanvas", "menuText"));
	}

	@Test
	public void aScoreIsEnteredAndKeptAfterARestart() throws Exception {
		Phone phone = Phone.atMenu();
		Object[] tables = (Object[]) phone.get("GameCanvas", "scoreTables");
		assertEquals("made-up names fill the man's table", 10, Phone.call(tables[0], "size"));
		assertEquals("and the woman's", 10, Phone.call(tables[1], "size"));
		phone.startGame();
		// the score of a finished week, as DatingGame hands it on
		Object canvas = Phone.call(phone.display(), "getCurrent");
		Phone.call(canvas, "handleScoreResult", true, 5000);
		phone.waitFor("the name entry", () -> phone.get("GameCanvas", "alphabet") != null);
		// UP turns the first letter from A to B, RIGHT moves to the second, two UPs make it C, and
		// FIRE confirms, giving BCAAA.
		phone.pressAll(Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
		phone.waitFor("the code panel", () -> phone.state() == 9);
		phone.press(Phone.FIRE);
		phone.waitFor("the score table", () -> phone.state() == 7);
		// Row 0 is highlighted, so the new score heads the table.
		assertEquals(0, phone.getInt("GameCanvas", "highlightRow"));
		phone.press(Phone.FIRE);
		quit(phone);

		phone.boot();
		phone.waitFor("the intro", () -> phone.state() == 1);
		tables = (Object[]) phone.get("GameCanvas", "scoreTables");
		assertEquals("BCAAA", Phone.call(tables[0], "getValue", 1));
		assertEquals(5000, Phone.call(tables[0], "getPriority", 1));
		// The table still holds ten entries after the restart, so the new score took a place
		// rather than adding one.
		assertEquals(10, Phone.call(tables[0], "size"));
	}
}
