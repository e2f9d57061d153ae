import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void aWeekWithAWonNightEndsWithTheThanksOnALineOfItsOwn() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		// the bed for the looks Ami wants, then Ami in the fitness studio takes the player home
		phone.sleepInBed();
		phone.walkOn(Phone.DOWN);
		phone.ride(4);
		phone.walk(Phone.UP, () -> phone.row() <= 4);
		phone.walk(Phone.LEFT, () -> phone.column() <= 5);
		phone.press(Phone.FIRE);
		phone.inDialog();
		phone.pressAll(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.waitFor("the penthouse dialog", () -> phone.getInt("DatingGame", "screenId") == 0
				&& phone.is("DatingGame", "dialogOpen"));
		Phone.sleep(1100);
		phone.winTheNight();
		phone.nextDay();
		// from Tuesday on the clock passes midnight in the elevator, the last time on Friday
		for (int day = 1; day <= 4; day++) {
			int today = day;
			phone.waitFor("day " + day, () -> phone.getInt("DatingGame", "day") == today);
			Phone.sleep(1500);
			phone.hoursOnUntil(() -> phone.getInt("DatingGame", "day") != today);
		}
		Vector<?> lines = (Vector<?>) phone.get("TextPanel", "lines");
		phone.waitFor("the credits", () -> !lines.isEmpty() && lines.lastElement().toString().contains("Danke"));
		int last = lines.size() - 1;
		assertTrue(lines.toString(), lines.elementAt(last - 3).toString().endsWith("bleiben."));
		assertEquals("", lines.elementAt(last - 2));
		assertEquals("", lines.elementAt(last - 1));
		assertEquals("%iDanke f\u00fcrs Spielen!%i", lines.elementAt(last));
	}
}
