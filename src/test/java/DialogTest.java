/*
 * Plays dialogs of the real game end to end through Phone, pressing keys in the emulator and
 * reading DatingGame's static fields to check what a talk leads to: a date in the calendar, a won
 * night and the next morning, a locked answer, and a new game without the old dates.
 * dateWithSteffi is the shared start of the first two tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {

	/** Walks up to Steffi at the pool and talks to her. */
	private static void talkToSteffi(Phone phone) {
		phone.walk(Phone.RIGHT, () -> phone.column() >= 10);
		phone.walkOn(Phone.UP);
		phone.press(Phone.FIRE);
	}

	/** A new game: the bed for the looks Steffi wants, the pool, and her first dialog up to the date. */
	private static Phone dateWithSteffi() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.sleepInBed();
		phone.walkOn(Phone.DOWN);
		phone.ride(1);
		talkToSteffi(phone);
		phone.inDialog();
		phone.shows("Hallo! Ich bin Steffi.");
		phone.pressAll(Phone.FIRE, Phone.FIRE);
		phone.shows("Du bist s\u00fc\u00df. Wir sehen uns heute zwischen 19 und 23 Uhr am Pool.");
		assertEquals("the answer raised the looks", 3, phone.getInt("DatingGame", "looks"));
		phone.press(Phone.FIRE);
		phone.waitFor("the talk to end", () -> !phone.is("DatingGame", "dialogOpen"));
		// The pause after a closed talk or message lets the game take keys again before the next
		// press.
		Phone.sleep(1500);
		return phone;
	}

	@Test
	public void theFirstDialogMakesADate() throws Exception {
		Phone phone = dateWithSteffi();
		// Key 0 opens the calendar, whose message lists a date as a bold day name followed by who,
		// when and where.
		phone.press('0');
		phone.waitFor("the dates", () -> phone.is("DatingGame", "calendarOpen"));
		assertEquals("%bMontag:%b\nSteffi,\nzwischen 19 und 23 Uhr,\nam Pool\n\n", phone.get("DatingGame", "message"));
		phone.press('0');
		Phone.sleep(1100);
		talkToSteffi(phone);
		// Talking to her again before the date's hours brings a refusal message instead of a
		// dialog.
		phone.waitFor("her answer", () -> phone.is("DatingGame", "messagePending"));
		assertEquals("Ich habe im Moment leider keine Zeit, aber ich dachte wir w\u00fcrden uns heute zwischen 19 und 23"
				+ " Uhr hier am Pool wieder sehen.", phone.get("DatingGame", "message"));
	}

	@Test
	public void theDateWinsTheNightAndTheNextDayBegins() throws Exception {
		Phone phone = dateWithSteffi();
		// The elevator moves the clock on hour by hour until 19, the start of the date's window.
		phone.hoursOnUntil(() -> phone.getInt("DatingGame", "hour") >= 19);
		phone.ride(1);
		talkToSteffi(phone);
		phone.inDialog();
		// At the date's time the same walk to her opens dialog 10026.
		assertEquals(10026, phone.getInt("DatingGame", "currentDialogId"));
		phone.shows("Da bist Du ja!");
		phone.pressAll(Phone.FIRE, Phone.FIRE);
		phone.shows("Lass uns zu Dir gehen.");
		phone.press(Phone.FIRE);
		phone.waitFor("the penthouse dialog", () -> phone.getInt("DatingGame", "currentDialogId") == 10039
				&& phone.getInt("DatingGame", "screenId") == 0);
		phone.shows("Sch\u00f6n hast Du es hier!");
		Phone.sleep(1100);
		phone.winTheNight();
		assertTrue(String.valueOf(phone.get("DatingGame", "message")).startsWith("Der erste Tag ist um"));
		assertEquals("Steffi smiles from now on", -2, ((int[]) phone.get("DatingGame", "cooldownDay"))[0]);
		phone.nextDay();
		phone.waitFor("the next day", () -> phone.getInt("DatingGame", "day") == 1);
		// The new day begins at 11 on screen 0.
		assertEquals(11, phone.getInt("DatingGame", "hour"));
		assertEquals(0, phone.getInt("DatingGame", "screenId"));
	}

	@Test
	public void aLockedAnswerNamesTheTraitAndTheOtherEndsTheDay() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.walkOn(Phone.DOWN);
		phone.ride(1);
		phone.walk(Phone.LEFT, () -> phone.column() <= 4);
		phone.press(Phone.FIRE);
		phone.inDialog();
		phone.shows("ich bin Patrick");
		phone.pressAll(Phone.FIRE);
		// This test skips the bed, and the answer shown with "- Mut" stays locked.
		phone.shows("- Mut");
		phone.press(Phone.FIRE);
		assertEquals("a locked answer leads nowhere", 30001, phone.getInt("DatingGame", "currentDialogId"));
		// RIGHT selects the other answer, which ends the talk and, by the next assertion, sets
		// cooldownDay index 7 to day 0.
		phone.pressAll(Phone.RIGHT, Phone.FIRE);
		phone.shows("Dann lese ich lieber weiter.");
		phone.press(Phone.FIRE);
		phone.waitFor("the talk to end", () -> !phone.is("DatingGame", "dialogOpen"));
		assertEquals(0, ((int[]) phone.get("DatingGame", "cooldownDay"))[7]);
		Phone.sleep(1500);
		phone.walk(Phone.LEFT, () -> phone.column() <= 4);
		phone.press(Phone.FIRE);
		// A second approach on the same day gets only a message.
		phone.waitFor("his answer", () -> phone.is("DatingGame", "messagePending"));
		assertEquals("Patrick sieht gerade ziemlich besch\u00e4ftigt aus, vielleicht solltest Du es besser morgen noch"
				+ " einmal probieren.", phone.get("DatingGame", "message"));
	}

	@Test
	public void aNewGameForgetsTheDatesOfTheLastOne() throws Exception {
		Phone phone = Phone.atMenu();
		phone.startGame();
		phone.sleepInBed();
		phone.walkOn(Phone.DOWN);
		phone.ride(3);
		phone.walkOn(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.inDialog();
		phone.shows("ich bin Melanie");
		phone.pressAll(Phone.FIRE, Phone.FIRE);
		phone.shows("Wir sehen uns morgen zwischen 11 und 18 Uhr in der Boutique.");
		phone.press(Phone.FIRE);
		phone.waitFor("the talk to end", () -> !phone.is("DatingGame", "dialogOpen"));
		Phone.sleep(1500);
		// SOFT_RIGHT leaves the running game for the main menu, state 3; DOWN then moves the
		// selection before startGame's two FIRE presses.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("the menu", () -> phone.state() == 3);
		phone.press(Phone.DOWN);
		phone.startGame();
		phone.press('0');
		phone.waitFor("the dates", () -> phone.is("DatingGame", "calendarOpen"));
		// An empty calendar message shows that the date with Melanie from the left game is gone.
		assertEquals("", phone.get("DatingGame", "message"));
	}
}
