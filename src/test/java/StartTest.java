/*
 * Goes through a fresh start: Soft Left at the sound prompt (screen 0) turns music on, then key 5
 * at screen 3 reaches the main menu (screen 4).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void soundPromptLeadsThroughLoadingAndSplashToTheMainMenu() {
		Phone phone = new Phone();
		phone.waitForScreen(0);
		phone.tap(Phone.SOFT_LEFT);
		phone.waitForScreen(3);
		assertEquals(Boolean.TRUE, phone.get("GameScreen", "musicOn"));
		phone.tap(Phone.KEY_5);
		phone.waitForScreen(4);
		assertEquals("Challenge", ((String[]) phone.get("GameScreen", "menuItems"))[0]);
	}
}
