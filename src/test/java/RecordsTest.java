/*
 * Checks the score tables, stored records and text wrapping by calling the running game's objects
 * directly. Calls go through MenuTest.call, which finds the game's records object under its canvas
 * and invokes methods by name. Stored fields are read back by reflection. Restarts reload the
 * suite on the same in-memory record stores, which tests persistence.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules under GameRecords and TextDrawer.wrap, on the running game's own objects. */
public class RecordsTest {

	/**
	 * A new Phone per test, with in-memory record stores that last for that Phone.
	 */
	private final Phone phone = new Phone();

	@Before
	public void start() {
		// The records object is reached through the current canvas, so the game must be showing
		// first.
		MenuTest.waitForGame(phone, null);
	}

	@After
	public void end() throws Exception {
		Phone.midlet().destroyApp(true);
	}

	private Object call(String method, Object... args) throws Exception {
		return MenuTest.call(phone, method, args);
	}

	private void enter(int score, String name, int table) throws Exception {
		call("submitScore", score);
		call("addHighScore", name, table);
	}

	private int[] scores() {
		return (int[]) MenuTest.field(MenuTest.records(phone), "highScores");
	}

	private String[] names() {
		return (String[]) MenuTest.field(MenuTest.records(phone), "highScoreNames");
	}

	@Test
	public void aFullTableStaysSortedAndDropsItsLowestAndTheOtherTablesStay() throws Exception {
		// Table 1 holds indices 5 to 9: after 30, 50, 10, 40, 20 and then 35, it is 50 40 35 30 20
		// and 10 is dropped.
		for (int s : new int[] { 30, 50, 10, 40, 20 }) {
			enter(s, "N" + s + "  ", 1);
		}
		enter(35, "NEW  ", 1);
		enter(60, "TOP  ", 2);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 50, 40, 35, 30, 20, 60, 0, 0, 0, 0 }, scores());
		assertEquals(Arrays.asList("N50  ", "N40  ", "NEW  ", "N30  ", "N20  "), Arrays.asList(names()).subList(5, 10));
		assertEquals("TOP  ", names()[10]);
	}

	private java.util.List<Object> kept() throws Exception {
		// The table and step arguments are bytes so that invoke can unbox them for byte
		// parameters.
		return Arrays.asList(call("getBest", (byte) 3), call("getPlayTime"), call("getTotalScore"), call("getWins", (byte) 1),
				call("getLosses", (byte) 1), scores()[0], names()[0]);
	}

	@Test
	public void recordsSurviveARestartAndClearResetsThemAll() throws Exception {
		call("setBest", (byte) 3, (byte) 5);
		call("save", (byte) 3);
		call("setPlayTime", 5000L);
		call("setTotalScore", 77);
		call("setWins", (byte) 1, 2);
		call("setLosses", (byte) 1, 4);
		call("addWin", (byte) 1);
		enter(12, "KEPT ", 0);
		MenuTest.restart(phone);
		assertEquals(Arrays.asList((byte) 5, 5000L, 77, 2, 4, 12, "KEPT "), kept());
		// clearRecords followed by a restart gives zeros and the name AAAAA.
		call("clearRecords");
		MenuTest.restart(phone);
		assertEquals(Arrays.asList((byte) 0, 0L, 0, 0, 0, 0, "AAAAA"), kept());
	}

	private String[] wrap(String text, int width) throws Exception {
		Object font = phone.get("GameScreen", "menuFont");
		return (String[]) font.getClass().getMethod("wrap", char[].class, int.class).invoke(font, text.toCharArray(), width);
	}

	@Test
	public void wrapBreaksAtNewlinesKeepingEmptyLinesAndAtWordsWithinTheWidth() throws Exception {
		assertEquals(Arrays.asList("ab", "", "cd", ""), Arrays.asList(wrap("ab\n\ncd\n", 100)));
		// menuFont: lowercase 6 pixels, space 2
		assertEquals(Arrays.asList("aaa bbb", "ccc dd"), Arrays.asList(wrap("aaa bbb ccc dd", 40)));
		// Ten letters are 60 pixels with no space, so the word breaks at 6 letters (36 pixels).
		assertEquals(Arrays.asList("aaaaaa", "aaaa"), Arrays.asList(wrap("aaaaaaaaaa", 36)));
	}

	@Test
	public void theStatsTextKeepsItsSectionsOnLines12To56WithWideValues() throws Exception {
		// 359999000 ms is 359999 s, that is 99 h, 59 min and 59 s.
		call("setPlayTime", 359999000L);
		call("setTotalScore", Integer.MAX_VALUE);
		call("setWins", (byte) 0, 999999);
		call("setLosses", (byte) 0, 999999);
		Object screen = MenuTest.field(phone.current(), "menus");
		synchronized (phone.current()) {
			// buildStatsText writes its lines into menuItems, so it runs under the canvas lock
			// like the other calls.
			Phone.call(screen, "buildStatsText");
		}
		String[] lines = MenuTest.items(phone);
		assertEquals("  99:59:59", lines[1]);
		// Section heads fall 11 lines apart, at 12, 23, 34, 45 and 56.
		assertEquals("  Total Score : " + Integer.MAX_VALUE, lines[12]);
		assertEquals("  Rotate Jewels", lines[23]);
		assertEquals("  Search for the Pattern", lines[34]);
		assertEquals("  Get the Sequence", lines[45]);
		assertEquals("  Rotate Jewels", lines[56]);
		assertEquals("    Win 999999 : 999999 Lose", lines[57]);
	}
}
