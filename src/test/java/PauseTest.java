import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Pausing a round: the right soft key or the phone's interrupt opens the pause menu (screen 10);
 * after "Back to Title" the main menu offers "Resume Game", which goes on with the same round.
 */
public class PauseTest {

	private static void select(Phone phone, int index) {
		Tables.choose(phone, index);
		phone.tap(Phone.FIRE);
	}

	@Test
	public void rightSoftKeyPausesAndTheTitleOffersToResumeTheSameRound() {
		Phone phone = Tables.start();
		Tables.round(phone, true, 3); // Challenge, Grab the Chest
		Object[] cells = Tables.cells(phone).clone();
		int[][] jewels = Tables.jewels(phone, "board");
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitForScreen(10);
		assertArrayEquals(new String[] { "Resume Game", "Objective", "Settings", "Back to Title" },
				(String[]) phone.get("GameScreen", "menuItems"));
		select(phone, 3);
		phone.waitForScreen(4);
		assertEquals("Resume Game", ((String[]) phone.get("GameScreen", "menuItems"))[0]);
		select(phone, 0);
		phone.waitForScreen(15);
		assertEquals(1, Tables.state(phone, "stage"));
		assertArrayEquals(cells, Tables.cells(phone)); // the very same cells
		assertArrayEquals(jewels, Tables.jewels(phone, "board"));
		Tables.moveCursor(phone, 1, 1); // and it takes keys again
	}

	@Test
	public void thePhonesInterruptPausesAndResumeGameGoesOn() throws Exception {
		Phone phone = Tables.start();
		Tables.round(phone, false, 1); // Play it Now, Search for the Pattern
		int[][] jewels = Tables.jewels(phone, "board");
		phone.pause();
		phone.waitForScreen(10);
		assertArrayEquals(new String[] { "Resume Game", "Settings", "Back to Title" },
				(String[]) phone.get("GameScreen", "menuItems"));
		int timer = Tables.state(phone, "timer");
		phone.resume();
		Phone.sleep(500);
		assertEquals(10, phone.screen());
		assertEquals(timer, Tables.state(phone, "timer")); // the round stands still
		select(phone, 0);
		phone.waitForScreen(15);
		assertArrayEquals(jewels, Tables.jewels(phone, "board"));
		phone.waitFor("the timer to run again", 3000, () -> Tables.state(phone, "timer") < timer);
	}
}
