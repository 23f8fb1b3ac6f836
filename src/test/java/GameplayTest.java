import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level-1 round of each puzzle through the keys: cursor, Fire turning the 2x2 block, a league
 * clearing and scoring, the timer, the end sequence (stage 14), the next screen. Boards arranged
 * so that one turn makes one known league; the game turns, matches and scores.
 */
public class GameplayTest {

	private static int stage(Phone phone) {
		return Tables.state(phone, "stage");
	}

	// the first clear's cells stay empty while the jewels dissolve (stage 10) and score (9)
	private static void waitCleared(Phone phone) {
		phone.waitFor("a league to clear", 5000, () -> stage(phone) == 10 || stage(phone) == 9);
	}

	@Test
	public void rotateJewelsChallengeEndsAtThePassScore() {
		Phone phone = Tables.start();
		Tables.round(phone, true, 0);
		int timer = Tables.state(phone, "timer");
		phone.waitFor("the timer to run", 3000, () -> Tables.state(phone, "timer") < timer);
		// turning the block at row 2, column 1 brings jewel 3 from (2,2) and (3,2) beside (3,3)
		Tables.arrange(phone, Tables.layout(8, 8, 3, 2, 2, 3, 2, 3, 3));
		Tables.moveCursor(phone, 2, 1);
		phone.tap(Phone.FIRE);
		waitCleared(phone);
		assertEquals(asList("3,1", "3,2", "3,3"), Tables.empty(phone));
		phone.waitFor("the score", 5000, () -> Tables.state(phone, "score") > 0);
		assertEquals(Tables.PASS_SCORE, Tables.state(phone, "score"));
		Tables.waitStage(phone, 14);
		assertEquals(1, Tables.state(phone, "endRequested"));
		Tables.finish(phone);
		phone.waitForScreen(5);
		assertEquals(1, Tables.best(phone, 0));
		assertEquals(Boolean.FALSE, phone.get("GameScreen", "nextUnlocked"));
	}

	@Test
	public void searchForThePatternPlayItNowPicksThePatternUntilTheTimeRunsOut() {
		Phone phone = Tables.start();
		Tables.round(phone, false, 1);
		int columns = Tables.state(phone, "columns");
		int hint = Tables.state(phone, "patternCell"), r = hint / columns, c = hint % columns;
		int timer = Tables.state(phone, "timer");
		// a wrong pick costs a chance and time
		if (hint == columns) {
			Tables.moveCursor(phone, 1, 2);
		}
		phone.tap(Phone.FIRE);
		Tables.waitStage(phone, 16);
		Tables.waitStage(phone, 1);
		assertEquals(9, Tables.state(phone, "triesLeft"));
		assertTrue(Tables.state(phone, "timer") <= timer - 100);
		assertEquals(0, Tables.state(phone, "score"));
		// the right one: the pattern's block clears and scores 50 a jewel (more for big ones) + 300
		Tables.moveCursor(phone, r, c);
		phone.tap(Phone.FIRE);
		waitCleared(phone);
		assertTrue(Tables.empty(phone).containsAll(asList(r + "," + c, r + "," + (c + 1), (r + 1) + "," + c, (r + 1) + "," + (c + 1))));
		phone.waitFor("the score", 5000, () -> Tables.state(phone, "score") > 0);
		assertTrue(Tables.state(phone, "score") >= 4 * 50 + 300);
		Tables.waitStage(phone, 1);
		phone.set("GameBoard", "timer", (short) 30); // not to wait the minute out
		Tables.waitStage(phone, 14);
		assertEquals(0, Tables.state(phone, "endRequested"));
		Tables.finish(phone);
		phone.waitForScreen(16); // a score for the table: the name
	}

	@Test
	public void getTheSequencePlayItNowRewardsTheShownJewelAndEntersTheTable() {
		Phone phone = Tables.start();
		Tables.round(phone, false, 2);
		Object[] queue = (Object[]) phone.get("GameBoard", "bonusCells");
		int jewel = Tables.slot(queue[0]), next = Tables.slot(queue[1]);
		Tables.arrange(phone, Tables.layout(6, 6, jewel, 2, 2, 3, 2, 3, 3));
		Tables.moveCursor(phone, 2, 1);
		phone.tap(Phone.FIRE);
		waitCleared(phone);
		assertEquals(asList("3,1", "3,2", "3,3"), Tables.empty(phone));
		assertEquals(1000, Tables.state(phone, "timer")); // the shown jewel refills the time
		phone.waitFor("the score", 5000, () -> Tables.state(phone, "score") > 0);
		assertEquals(150 + 300, Tables.state(phone, "score"));
		phone.waitFor("the sequence to move on", 5000, () -> Tables.slot(queue[0]) == next);
		Tables.waitStage(phone, 1);
		phone.set("GameBoard", "timer", (short) 30);
		Tables.finish(phone);
		phone.waitForScreen(16);
		phone.tap(Phone.DOWN); // A to B
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.UP); // A to the space before it
		phone.tap(Phone.FIRE);
		phone.waitForScreen(11);
		Object records = Tables.field(Tables.board(phone), "records");
		assertEquals(Tables.state(phone, "score"), ((int[]) Tables.field(records, "highScores"))[10]);
		assertEquals("B AAA", ((String[]) Tables.field(records, "highScoreNames"))[10]);
		assertTrue(asList((String[]) phone.get("GameScreen", "menuItems")).contains("    B AAA : 450"));
	}

	@Test
	public void grabTheChestChallengeUndoesRedoesAndUnlocksTheNextLevel() {
		Phone phone = Tables.start();
		for (int puzzle = 0; puzzle < 3; puzzle++) {
			Tables.setBest(phone, puzzle, 1); // the other three puzzles of level 1 are won
		}
		Tables.round(phone, true, 3);
		int[][] start = Tables.jewels(phone, "board");
		assertArrayEquals(new int[] { 0, 0, 0, Tables.B, 0, 0 }, start[5]);
		assertArrayEquals(new int[] { Tables.A, Tables.A, 0, Tables.A, Tables.B, Tables.B }, start[6]);
		// a step that clears nothing: the block at row 5, column 4
		Tables.moveCursor(phone, 5, 4);
		phone.tap(Phone.FIRE);
		phone.waitFor("one step", 5000, () -> Tables.own(phone, "stepsTaken") == 1 && stage(phone) == 1);
		int[][] turned = Tables.jewels(phone, "board");
		assertArrayEquals(new int[] { 0, 0, 0, Tables.B, Tables.B, 0 }, turned[5]);
		assertEquals(Tables.STEPS - 1, Tables.state(phone, "triesLeft"));
		phone.tap(Phone.STAR);
		phone.waitFor("the undo", 5000, () -> Tables.own(phone, "stepsTaken") == 0 && stage(phone) == 1);
		assertArrayEquals(start, Tables.jewels(phone, "board"));
		assertArrayEquals(start, Tables.jewels(phone, "boardBackup"));
		assertEquals(Tables.STEPS, Tables.state(phone, "triesLeft"));
		phone.tap(Phone.POUND);
		phone.waitFor("the redo", 5000, () -> Tables.own(phone, "stepsTaken") == 1 && stage(phone) == 1);
		assertEquals(1, Tables.own(phone, "replayTarget"));
		assertArrayEquals(turned, Tables.jewels(phone, "board"));
		phone.tap(Phone.STAR);
		phone.waitFor("the undo", 5000, () -> Tables.own(phone, "stepsTaken") == 0 && stage(phone) == 1);
		// the block at row 5, column 2 makes row 6 A A A B B B: the chest is cleared
		Tables.moveCursor(phone, 5, 2);
		phone.tap(Phone.FIRE);
		Tables.waitStage(phone, 14);
		assertEquals(1, Tables.state(phone, "endRequested"));
		assertEquals(6 * 50, Tables.state(phone, "score"));
		assertEquals(1, Tables.best(phone, 3));
		Tables.finish(phone);
		phone.waitForScreen(5);
		assertEquals(Boolean.TRUE, phone.get("GameScreen", "nextUnlocked"));
	}
}
