/*
 * Seeds play time, total score, wins, losses and a high score through reflective calls, restarts,
 * and opens Stats (screen 11). The test then checks that each expected line is on the page whose
 * top is 11 * p. It also checks that paging keys stop at the last page and at the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Stats after a restart: play time, total score, the three high-score tables and wins/losses, 11 lines a page. */
public class StatsTest {

	private final Phone phone = new Phone();

	@After
	public void end() throws Exception {
		Phone.midlet().destroyApp(true);
	}

	private List<String> page() {
		String[] items = MenuTest.items(phone);
		int top = MenuTest.cursor(phone);
		// Math.min clamps the last page: with 60 items and top 55, the page is items 55 to 59.
		return Arrays.asList(items).subList(top, Math.min(top + 11, items.length));
	}

	@Test
	public void statsShowWhatTheRecordsKeepOnPagesTheKeysTurn() throws Exception {
		MenuTest.waitForGame(phone, null);
		// what the end of rounds and the name entry (a Search for the Pattern score) do
		MenuTest.call(phone, "setPlayTime", 3723000L);
		MenuTest.call(phone, "setTotalScore", 4321);
		MenuTest.call(phone, "setWins", (byte) 2, 3);
		MenuTest.call(phone, "setLosses", (byte) 2, 1);
		MenuTest.call(phone, "addWin", (byte) 2);
		MenuTest.call(phone, "submitScore", 700);
		MenuTest.call(phone, "addHighScore", "BOBBY", 1);
		MenuTest.restart(phone);
		MenuTest.toMainMenu(phone, Phone.SOFT_LEFT);
		MenuTest.select(phone, "Stats");
		phone.waitForScreen(11);
		String[] lines = { "  01:02:03", "  Total Score : 4321", "  Rotate Jewels", "    BOBBY : 700", "  Get the Sequence",
				"    Win 3 : 1 Lose" };
		for (int p = 0; p < lines.length; p++) {
			if (p > 0) {
				MenuTest.move(phone, Phone.DOWN, 11 * p);
			}
			// The cursor is the page's top item, so page p starts at 11 * p.
			assertEquals(11 * p, MenuTest.cursor(phone));
			assertTrue(lines[p] + " on " + page(), page().contains(lines[p]));
		}
		// Down and Right both fail to move past the last page top, 55.
		phone.tap(Phone.DOWN);
		phone.tap(Phone.RIGHT);
		assertEquals("the last page stays", 55, MenuTest.cursor(phone));
		// This walks tops 44, 33, 22, 11, 0; tops 44, 22 and 0 use Up and the others Left, so both
		// keys are checked to turn pages back.
		for (int top = 44; top >= 0; top -= 11) {
			MenuTest.move(phone, top % 22 == 0 ? Phone.UP : Phone.LEFT, top);
		}
		phone.tap(Phone.UP);
		assertEquals("the first page stays", 0, MenuTest.cursor(phone));
	}
}
