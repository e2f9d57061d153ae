/*
 * Drives the whole MIDlet through Phone, which brings it to the main menu, presses keys and reads
 * named fields of GameCanvas and DatingGame. The tests check the German menu entries, resuming
 * versus restarting the game, and that quitting lets the game thread end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void reachesTheMainMenu() throws Exception {
		Phone phone = Phone.atMenu();
		assertEquals("Spiel starten", phone.get("GameCanvas", "menuText"));
	}

	@Test
	public void theMenuResumesTheGameOrStartsANewOne() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("the menu", () -> phone.state() == 3);
		assertEquals("Weiterspielen", phone.get("GameCanvas", "menuText"));
		phone.press(Phone.FIRE);
		phone.waitFor("the game", () -> phone.state() == 5);
		// The pause gives a fresh game time to post its welcome, so the absence of a pending
		// message shows that the old game went on.
		Phone.sleep(500);
		assertFalse("the same game goes on", phone.is("DatingGame", "messagePending"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("the menu", () -> phone.state() == 3);
		phone.press(Phone.DOWN);
		assertEquals("Spiel starten", phone.get("GameCanvas", "menuText"));
		phone.pressAll(Phone.FIRE, Phone.FIRE);
		phone.waitFor("a new game with its welcome", () -> phone.is("DatingGame", "messagePending"));
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		Phone phone = Phone.atMenu();
		phone.press(Phone.UP);
		assertEquals("Beenden", phone.get("GameCanvas", "menuText"));
		phone.press(Phone.FIRE);
		Thread thread = (Thread) phone.get("GameCanvas", "gameThread");
		thread.join(5000);
		assertTrue(!thread.isAlive());
	}
}
