/*
 * Drives the real game to check how rooms behave: the bed's sleep and its refusal afterwards, the
 * elevator refusing a closed floor, a chair's time crossing the hour, and the limit on used
 * objects. use does one full use of an object and waits until the player can move again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomsTest {

	@Test
	public void walksToTheBedAndSleepsTwoHours() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.walkOn(Phone.UP);
		// the bed stops the player on the tile in front of it
		assertEquals(4, phone.row());
		// The first FIRE puts the player in bed, hidden; the second sleeps two hours, which raises
		// looks to 2.
		phone.press(Phone.FIRE);
		phone.waitFor("the player in bed", () -> phone.is("DatingGame", "hidePlayer"));
		phone.press(Phone.FIRE);
		phone.waitFor("two hours to pass", () -> phone.getInt("DatingGame", "hour") == 13);
		assertEquals(2, phone.getInt("DatingGame", "looks"));
		Phone.sleep(1500);
		phone.walkOn(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("the remark", () -> phone.is("DatingGame", "messagePending"));
		assertEquals("Ich bin nicht mehr m\u00fcde", phone.get("DatingGame", "message"));
	}

	@Test
	public void theElevatorRidesToOpenFloorsOnly() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.walkOn(Phone.DOWN);
		phone.waitFor("the elevator", () -> phone.getInt("DatingGame", "screenId") == 6);
		Phone.sleep(300);
		// Two DOWN presses select the floor whose closed cafe keeps the elevator on screen 6 with
		// a message.
		phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitFor("the closed cafe's message", () -> phone.is("DatingGame", "messagePending"));
		assertEquals("Das Cafe macht erst um 13.00 auf! Vielleicht sollte ich mich nochmal ins Bett legen?",
				phone.get("DatingGame", "message"));
		assertEquals(6, phone.getInt("DatingGame", "screenId"));
		Phone.sleep(1100);
		phone.press(Phone.FIRE);
		Phone.sleep(1100);
		phone.ride(1);
		// Dividing and then multiplying by 15 rounds the minutes down to a quarter, so any value
		// from 15 to 29 passes; 22 gives 15.
		assertEquals(15, phone.getInt("DatingGame", "minutes") / 15 * 15);
		assertTrue(phone.get("DatingGame", "sceneObjects") != null);
	}

	/** Fire on the object in front of the player, fire again to end its use, and the wait until it is over. */
	private static void use(Phone phone) {
		phone.press(Phone.FIRE);
		// The second FIRE is pressed only after pendingChoice has moved off 99.
		phone.waitFor("the object in use", () -> phone.getInt("DatingGame", "pendingChoice") != 99);
		phone.press(Phone.FIRE);
		phone.waitFor("the player free again", () -> !phone.is("DatingGame", "interacting")
				&& !phone.is("DatingGame", "waiting"));
		Phone.sleep(300);
	}

	@Test
	public void aThirtyMinuteChairFromHalfPastCarriesTheHour() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.walkOn(Phone.DOWN);
		phone.ride(1);
		// Riding back to floor 1 from its own door moves the clock to half past, as checked just
		// below.
		phone.walkOn(Phone.DOWN);
		phone.ride(1);
		assertEquals(30, phone.getInt("DatingGame", "minutes"));
		// Waiting until minutes leave 30 makes the chair start after half past.
		while (phone.getInt("DatingGame", "minutes") == 30) {
			Phone.sleep(500);
		}
		phone.walk(Phone.LEFT, () -> phone.column() <= 6);
		phone.walk(Phone.UP, () -> phone.row() <= 3);
		use(phone);
		// Thirty minutes from past half crosses into 12 while keeping the leftover minutes.
		assertEquals(12, phone.getInt("DatingGame", "hour"));
		assertTrue("the minutes past the hour are kept", phone.getInt("DatingGame", "minutes") > 0);
	}

	@Test
	public void theLastOfFiveUsedObjectsIsRefusedAndAFullListStillFreesThePlayer() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.hoursOnUntil(() -> phone.getInt("DatingGame", "hour") >= 18);
		phone.ride(5);
		phone.walk(Phone.DOWN, () -> phone.row() >= 6);
		phone.walk(Phone.LEFT, () -> phone.column() <= 3);
		for (int i = 0; i < 4; i++) {
			use(phone);
		}
		phone.walk(Phone.RIGHT, () -> phone.column() >= 5);
		use(phone);
		// the half hour on the stool puts the player back at the door
		phone.walk(Phone.DOWN, () -> phone.row() >= 6);
		phone.walk(Phone.LEFT, () -> phone.column() <= 5);
		phone.press(Phone.FIRE);
		phone.waitFor("the remark", () -> phone.is("DatingGame", "messagePending"));
		// The refused object answers with a remark instead of being used.
		assertEquals("Ich hab genug herumgesessen", phone.get("DatingGame", "message"));
		Phone.sleep(1100);
		phone.press(Phone.FIRE);
		phone.waitFor("the remark to close", () -> !phone.is("DatingGame", "messagePending"));
		Phone.sleep(1100);
		phone.walk(Phone.LEFT, () -> phone.column() <= 3);
		// use returns only once interacting and waiting are both clear, so this use passes only if
		// the player is freed with the list full.
		use(phone);
	}
}
