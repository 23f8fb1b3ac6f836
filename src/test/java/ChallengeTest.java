import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Challenge stage grid: two pages of the four puzzles by levels 1-8, the lock rule (a level is
 * open up to the lowest best level of the four puzzles plus one) and the staff roll after the last.
 */
public class ChallengeTest {

	private final Phone phone = Tables.start();

	private void toGrid() {
		Tables.choose(phone, 0);
		phone.tap(Phone.FIRE);
		phone.waitForScreen(5);
	}

	private int cursor() {
		return Tables.num(phone.get("GameScreen", "cursorIndex"));
	}

	// the grid takes no key while a page slides
	private void move(int key, int times) {
		for (int i = 0; i < times; i++) {
			phone.tap(key);
			phone.waitFor("the page to slide", 3000, () -> Tables.num(phone.get("GameScreen", "slideDirection")) == 0);
		}
	}

	private static int orientation(Object cell) {
		return Tables.num(Tables.field(cell, "orientation"));
	}

	@Test
	public void levelsPastTheLowestBestPlusOneAreLockedOnBothPages() {
		toGrid();
		move(Phone.RIGHT, 1);
		phone.tap(Phone.FIRE);
		phone.waitFor("Locked!", 2000, () -> Boolean.TRUE.equals(phone.get("GameScreen", "stageLocked")));
		assertEquals(5, phone.screen());
		phone.tap(Phone.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, phone.get("GameScreen", "stageLocked"));
		move(Phone.RIGHT, 3); // past level 4 the grid slides to the page of levels 5-8
		assertEquals(16, cursor());
		move(Phone.LEFT, 1);
		assertEquals(3, cursor());
		for (int puzzle = 0; puzzle < 4; puzzle++) {
			Tables.setBest(phone, puzzle, 1);
		}
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitForScreen(4);
		phone.tap(Phone.FIRE);
		phone.waitForScreen(5);
		move(Phone.LEFT, 1); // with level 1 cleared everywhere level 3 stays locked, level 2 opens
		phone.tap(Phone.FIRE);
		phone.waitFor("Locked!", 2000, () -> Boolean.TRUE.equals(phone.get("GameScreen", "stageLocked")));
		phone.tap(Phone.SOFT_RIGHT);
		phone.tap(Phone.LEFT);
		phone.tap(Phone.FIRE);
		phone.waitForScreen(15);
		assertEquals(2, Tables.state(phone, "level"));
	}

	@Test
	public void winningTheLastLevelWithEveryPuzzleAtEightRollsTheStaff() {
		for (int puzzle = 0; puzzle < 4; puzzle++) {
			Tables.setBest(phone, puzzle, 8);
		}
		((short[]) phone.get("AnimationData", "levelPassScores"))[7] = Tables.PASS_SCORE;
		((java.util.Random) phone.get("Dice", "random")).setSeed(1);
		toGrid();
		move(Phone.RIGHT, 7); // Rotate Jewels, level 8
		assertEquals(19, cursor());
		phone.tap(Phone.FIRE);
		phone.waitForScreen(15);
		Tables.waitStage(phone, 17);
		phone.tap(Phone.FIRE);
		Tables.waitStage(phone, 18);
		phone.tap(Phone.FIRE);
		Tables.waitStage(phone, 1);
		// level 8 links pairs of one jewel (39-47) at set-up: left half 1, right half 2
		Object[] cells = Tables.cells(phone);
		assertTrue(java.util.stream.IntStream.range(0, 71).anyMatch(i -> Tables.slot(cells[i]) >= 39 && Tables.slot(cells[i]) <= 47
				&& Tables.slot(cells[i + 1]) == Tables.slot(cells[i]) && orientation(cells[i]) == 1 && orientation(cells[i + 1]) == 2));
		Tables.arrange(phone, Tables.layout(8, 8, 3, 2, 2, 3, 2, 3, 3));
		Tables.moveCursor(phone, 2, 1);
		phone.tap(Phone.FIRE);
		Tables.waitStage(phone, 14);
		Tables.finish(phone);
		phone.waitForScreen(12);
	}
}
