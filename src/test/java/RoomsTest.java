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
		phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitFor("the closed cafe's message", () -> phone.is("DatingGame", "messagePending"));
		assertEquals("Das Cafe macht erst um 13.00 auf! Vielleicht sollte ich mich nochmal ins Bett legen?",
				phone.get("DatingGame", "message"));
		assertEquals(6, phone.getInt("DatingGame", "screenId"));
		Phone.sleep(1100);
		phone.press(Phone.FIRE);
		Phone.sleep(1100);
		phone.ride(1);
		assertEquals(15, phone.getInt("DatingGame", "minutes") / 15 * 15);
		assertTrue(phone.get("DatingGame", "sceneObjects") != null);
	}
}
