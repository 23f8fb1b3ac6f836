import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The rules the rounds rest on, through turns on arranged boards: matching, scoring, undo/redo, the ends. */
public class RulesTest {

	private static int stage(Phone phone) {
		return Tables.state(phone, "stage");
	}

	/** Fire on the block at the cursor, then the cells emptied by the first clear (none: none). */
	private static java.util.List<String> turn(Phone phone) {
		phone.tap(Phone.FIRE);
		phone.waitFor("the turn", 5000, () -> stage(phone) == 1 || stage(phone) == 10 || stage(phone) == 9);
		return stage(phone) == 1 ? Collections.emptyList() : Tables.empty(phone);
	}

	// Play it Now, Rotate Jewels (8 x 8), the block at row 2, column 1 turned each time
	@Test
	public void leaguesOfThreeInARowOrAColumnAndBlocksOfFourClearButPairsDoNot() {
		Phone phone = Tables.start();
		Tables.round(phone, false, 0);
		Tables.moveCursor(phone, 2, 1);
		int score = Tables.state(phone, "score");
		Tables.arrange(phone, Tables.layout(8, 8, 3, 2, 2, 3, 3)); // a pair at (3,2) (3,3)
		assertEquals(Collections.emptyList(), turn(phone));
		assertEquals(3, Tables.jewels(phone, "board")[3][2]); // it did turn
		assertEquals(score, Tables.state(phone, "score"));
		Tables.arrange(phone, Tables.layout(8, 8, 3, 2, 2, 3, 2, 3, 3)); // a row
		assertEquals(asList("3,1", "3,2", "3,3"), turn(phone));
		Tables.waitStage(phone, 1);
		Tables.arrange(phone, Tables.layout(8, 8, 3, 3, 1, 3, 2, 4, 1)); // a column
		assertEquals(asList("2,1", "3,1", "4,1"), turn(phone));
		Tables.waitStage(phone, 1);
		Tables.arrange(phone, Tables.layout(8, 8, 3, 1, 2, 1, 3, 2, 3, 2, 1)); // a 2 x 2 block
		assertEquals(asList("1,2", "1,3", "2,2", "2,3"), turn(phone));
	}

	// Play it Now, Rotate Jewels (8 x 8): the block at row 6, column 1 turned above a hole in the last row
	@Test
	public void aTurnAboveAHoleInTheLastRowLetsTheJewelsFallIntoIt() {
		Phone phone = Tables.start();
		Tables.round(phone, false, 0);
		Tables.moveCursor(phone, 6, 1);
		int[][] board = Tables.layout(8, 8, 3);
		board[8][2] = 0;
		Tables.arrange(phone, board);
		phone.tap(Phone.FIRE);
		phone.waitFor("the jewels to fall", 5000, () -> Tables.jewels(phone, "board")[8][2] != 0);
	}

	// Play it Now, Rotate Jewels: four locked jewels (21: colour 3) around (5,4); a turn elsewhere, then they turn in
	@Test
	public void fourLockedJewelsAroundOneCollapseIntoARingJewelAndAreDrawnTurningIn() {
		Phone phone = Tables.start();
		Tables.round(phone, false, 0);
		Tables.moveCursor(phone, 2, 1);
		int[][] board = Tables.layout(8, 8, 3);
		board[4][4] = board[5][3] = board[5][5] = board[6][4] = 21;
		Object[] images = (Object[]) Tables.field(Tables.field(phone.current(), "drawer"), "images");
		synchronized (phone.current()) {
			images[227] = null; // the turning-in arm's icon, loaded when drawn
		}
		Tables.arrange(phone, board);
		phone.tap(Phone.FIRE);
		phone.waitFor("a ring jewel (12)", 5000, () -> Arrays.stream(Tables.jewels(phone, "board")).anyMatch(row -> row[4] == 12));
		assertNotNull(images[227]);
	}

	// Challenge, Grab the Chest (6 x 6, nothing refills): the block at row 5, column 1 turned
	@Test
	public void aJewelScoresFiftyTimesTheChainStepAndABigJewelFourTimesThat() {
		Phone phone = Tables.start();
		Tables.round(phone, true, 3);
		int[][] board = new int[7][6];
		board[5] = new int[] { 0, 4, 3, 0, 0, 0 };
		board[6] = new int[] { 3, 4, 3, 13, 0, 0 }; // 13: a big jewel of colour 4
		Tables.arrange(phone, board);
		Tables.moveCursor(phone, 5, 1);
		// row 6 becomes 3 3 3 13 and clears; the two 4s fall beside the 13: the chain's step 2
		turn(phone);
		assertArrayEquals(new int[] { 0, 0, 0, 13, 0, 0 }, Tables.jewels(phone, "board")[6]);
		phone.waitFor("the first score", 5000, () -> Tables.state(phone, "score") > 0);
		assertEquals(3 * 50, Tables.state(phone, "score"));
		phone.waitFor("the chain's score", 5000, () -> Tables.state(phone, "score") > 150);
		assertEquals(150 + (50 + 50 + 4 * 50) * 2, Tables.state(phone, "score"));
	}

	// Challenge, Grab the Chest: the block at row 5, column 4 clears nothing
	@Test
	public void undoStopsAtTheStartAndRedoAtTheFurthestStep() {
		Phone phone = Tables.start();
		Tables.round(phone, true, 3);
		int[][] start = Tables.jewels(phone, "board");
		key(phone, Phone.STAR, 0); // nothing to undo
		key(phone, Phone.POUND, 0); // nothing to redo
		assertArrayEquals(start, Tables.jewels(phone, "board"));
		Tables.moveCursor(phone, 5, 4);
		key(phone, Phone.FIRE, 1);
		int[][] one = Tables.jewels(phone, "board");
		key(phone, Phone.FIRE, 2);
		key(phone, Phone.STAR, 1);
		assertArrayEquals(one, Tables.jewels(phone, "board"));
		key(phone, Phone.STAR, 0);
		key(phone, Phone.STAR, 0);
		assertArrayEquals(start, Tables.jewels(phone, "board"));
		key(phone, Phone.POUND, 1);
		key(phone, Phone.POUND, 2);
		key(phone, Phone.POUND, 2);
		key(phone, Phone.STAR, 1);
		key(phone, Phone.STAR, 0);
		key(phone, Phone.FIRE, 1); // a new step: the two undone ones are gone
		key(phone, Phone.POUND, 1);
		assertArrayEquals(one, Tables.jewels(phone, "board"));
	}

	// Challenge, Grab the Chest, sound on: the block at row 5, column 3 clears B B B; redone, it replays without the clear's sound
	@Test
	public void aRedoneClearReplaysWithoutItsSound() {
		Phone phone = Tables.start();
		phone.set("GameScreen", "sfxOn", true);
		phone.set("SoundEffects", "soundEnabled", true);
		Tables.round(phone, true, 3);
		Tables.moveCursor(phone, 5, 3);
		key(phone, Phone.FIRE, 1);
		assertArrayEquals(new int[] { Tables.A, Tables.A, 0, Tables.A, 0, 0 }, Tables.jewels(phone, "board")[6]);
		key(phone, Phone.STAR, 0);
		phone.set("SoundEffects", "pendingIndex", 0);
		key(phone, Phone.POUND, 1);
		assertArrayEquals(new int[] { Tables.A, Tables.A, 0, Tables.A, 0, 0 }, Tables.jewels(phone, "board")[6]);
		assertEquals(0, phone.get("SoundEffects", "pendingIndex"));
	}

	// presses a key in stage 1 and waits for the round to take it: steps taken (stepsTaken)
	private static void key(Phone phone, int key, int steps) {
		phone.tap(key);
		Phone.sleep(200);
		phone.waitFor(steps + " steps", 5000, () -> stage(phone) == 1 && Tables.own(phone, "stepsTaken") == steps);
		Phone.sleep(100);
		assertEquals(steps, Tables.own(phone, "stepsTaken"));
		assertEquals(1, stage(phone));
	}

	@Test
	public void grabTheChestIsLostWhenTheStepsRunOut() {
		Phone phone = Tables.start();
		Tables.round(phone, true, 3);
		Tables.moveCursor(phone, 5, 4);
		for (int step = 1; step < Tables.STEPS; step++) {
			key(phone, Phone.FIRE, step);
		}
		phone.tap(Phone.FIRE);
		Tables.waitStage(phone, 14);
		assertEquals(0, Tables.state(phone, "endRequested"));
		Tables.finish(phone);
		phone.waitForScreen(5);
		assertEquals(0, Tables.best(phone, 3));
	}

	// Challenge, Get the Sequence (6 x 6): five leagues of the shown jewels give the one pearl
	@Test
	public void getTheSequenceIsWonByFiveLeaguesOfTheShownJewels() {
		Phone phone = Tables.start();
		Tables.round(phone, true, 2);
		Object[] queue = (Object[]) phone.get("GameBoard", "bonusCells");
		int topazes = Tables.own(phone, "topazCount"); // the set-up's own leagues may count
		assertEquals(3 + topazes, Tables.slot(queue[0])); // the table's sequence 3 4 5 6 7
		Tables.moveCursor(phone, 2, 1);
		for (; topazes < 5; topazes++) {
			assertEquals(0, Tables.state(phone, "pearlCount"));
			Tables.arrange(phone, Tables.layout(6, 6, Tables.slot(queue[0]), 2, 2, 3, 2, 3, 3));
			turn(phone);
			int expected = (topazes + 1) % 5;
			phone.waitFor("a topaz", 8000, () -> Tables.own(phone, "topazCount") == expected
					&& (stage(phone) == 1 || stage(phone) == 14));
		}
		Tables.waitStage(phone, 14);
		assertEquals(1, Tables.state(phone, "pearlCount"));
		assertEquals(1, Tables.state(phone, "endRequested"));
		assertEquals(1, Tables.best(phone, 2));
	}

	// Challenge, Get the Sequence: a level whose sequence has an empty place
	@Test
	public void anEmptyPlaceInTheSequenceStaysEmpty() {
		Phone phone = Tables.start();
		((byte[][]) phone.get("AnimationData", "seqRuns"))[16][4] = -1; // the sequence 3 4 5 6 _
		Tables.round(phone, true, 2);
		Object[] queue = (Object[]) phone.get("GameBoard", "bonusCells");
		assertEquals(0, Tables.slot(queue[4]));
	}
}
