import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void reachesTheMainMenu() throws Exception {
		Phone phone = Phone.atMenu();
		assertEquals("Spiel starten", phone.get("GameCanvas", "menuText"));
	}
}
