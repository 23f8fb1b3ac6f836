import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Test data made up for the tests (none of it comes from the real game), and the round helpers the
 * round tests share. The game reads its level and animation tables from a resource under a hidden
 * name, not shipped: AnimationData's tables stay zero and no round can start or end. fill() writes
 * the few values a level-1 round of each puzzle needs (Challenge and Play it Now) into those final
 * arrays of the running game, after the start and before a round.
 */
final class Tables {

	/** Rotate Jewels level 1: the pass score, one league of three jewels (3 x 50). */
	static final int PASS_SCORE = 150;
	/** Grab the Chest level 1: the steps allowed. */
	static final int STEPS = 4;
	/** The jewels (slot types) of the made-up Grab the Chest and Get the Sequence levels. */
	static final byte A = 3, B = 4;

	static void fill(Phone phone) {
		((short[]) table(phone, "levelPassScores"))[0] = PASS_SCORE;
		// Six colours: level 1 clamps new jewels with entries 0, 2, 4 (clampCellType); level n's
		// jewelColors is entry n-1 (initLevel, refreshPreview); a 0 is Dice.roll(0). All 8 set:
		// Play it Now goes up levels within a round, and the next round rolls that entry.
		Arrays.fill((byte[]) table(phone, "levelJewelColors"), (byte) 6);
		((byte[]) table(phone, "levelPatternPearls"))[0] = 1; // Search for the Pattern level 1: pearls
		((byte[]) table(phone, "levelSequencePearls"))[0] = 1; // Get the Sequence level 1: pearls (entry 7 sized bonusCells at start: stays 0)
		((byte[]) table(phone, "levelChestSteps"))[0] = STEPS;
		// Animation 45 (a jewel dissolving) gets 4 steps: stage 10 waits for it and the end
		// sequence (stage 14) only counts while it plays. Animation 47 (the topaz) gets 12: a
		// Challenge Get the Sequence league in the sequence waits for its step 11.
		short[] frameStart = (short[]) table(phone, "frameStart");
		frameStart[46] = frameStart[47] = 4;
		Arrays.fill(frameStart, 48, frameStart.length, (short) 16);
		// Colour indices 0, 5, 10, 11, 12 (loadPattern pairs none of them): jewels 3 to 7.
		byte[] colorData = (byte[]) table(phone, "colorData");
		colorData[0] = A;
		colorData[5] = B;
		colorData[10] = 5;
		colorData[11] = 6;
		colorData[12] = 7;
		// Grab the Chest level 1 (sprite and picture 0): 6 x 6, row 5 of the board [_ _ _ B _ _],
		// row 6 [A A _ A B B]; turning the block at row 5, column 2 makes row 6 A A A B B B.
		pattern(phone, 0, 6, 6, new byte[] { 0, 5 }, new byte[] { 27, 1, 30, 0, 31, 0, 33, 0, 34, 1, 35, 1 });
		// Get the Sequence level 1 (sprite 16, pictures 16 and 24): the sequence 3 4 5 6 7, also
		// put on the board's row 1.
		pattern(phone, 16, 5, 1, new byte[] { 0, 5, 10, 11, 12 }, new byte[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 });
		for (String name : new String[] { "seqRuns", "seqSymbols", "seqRunCounts" }) {
			Object[] arrays = (Object[]) table(phone, name);
			arrays[24] = arrays[16];
		}
	}

	// sprite n: width x height cells, all empty (-1) but the (cell, symbol) pairs; symbol s has
	// colour index colour[s]
	private static void pattern(Phone phone, int n, int width, int height, byte[] colour, byte[] cells) {
		((short[]) table(phone, "spriteWidth"))[n] = (short) width;
		((short[]) table(phone, "spriteHeight"))[n] = (short) height;
		byte[] runs = new byte[width * height];
		Arrays.fill(runs, (byte) -1);
		for (int i = 0; i < cells.length; i += 2) {
			runs[cells[i]] = cells[i + 1];
		}
		short[] counts = new short[colour.length];
		byte[] symbols = new byte[colour.length];
		for (int s = 0; s < colour.length; s++) {
			counts[s] = colour[s];
			symbols[s] = 1;
		}
		((byte[][]) table(phone, "seqRuns"))[n] = runs;
		((byte[][]) table(phone, "seqSymbols"))[n] = symbols;
		((short[][]) table(phone, "seqRunCounts"))[n] = counts;
	}

	private static Object table(Phone phone, String name) {
		return phone.get("AnimationData", name);
	}

	// --- driving a round, and reading its state

	/** A started game at the main menu, sound off, with the tables filled. */
	static Phone start() {
		Phone phone = new Phone();
		phone.waitFor("the game's canvas", 5000, () -> phone.current() != null);
		phone.waitForScreen(0);
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.tap(Phone.KEY_5);
		phone.waitForScreen(4);
		fill(phone);
		return phone;
	}

	/** From the main menu: level 1 of puzzle 0-3 in Challenge, or Play it Now, up to its first input. */
	static void round(Phone phone, boolean challenge, int puzzle) {
		// The game's dice seeded: the same random board each run. Seed 1's level-1 set-ups clear
		// nothing by themselves (seed 7's Rotate Jewels set-up scores 450 and can win alone).
		((java.util.Random) phone.get("Dice", "random")).setSeed(1);
		choose(phone, challenge ? 0 : 1);
		phone.tap(Phone.FIRE);
		phone.waitForScreen(challenge ? 5 : 6);
		if (challenge) {
			for (int i = 0; i < 8 && num(phone.get("GameScreen", "cursorIndex")) != 4 * puzzle; i++) {
				phone.tap(Phone.DOWN); // the grid's rows are the puzzles
			}
		} else {
			choose(phone, puzzle);
		}
		phone.tap(Phone.FIRE);
		phone.waitForScreen(15);
		waitStage(phone, 17); // loaded: "Press Any Key"
		phone.tap(Phone.FIRE);
		if (challenge) {
			waitStage(phone, 18); // the objective: "Press Any Key"
			phone.tap(Phone.FIRE);
		}
		waitStage(phone, 1);
	}

	/** Moves a menu's (GameScreen's) selection down, wrapping, to the entry. */
	static void choose(Phone phone, int index) {
		for (int i = 0; i < 10 && num(phone.get("GameScreen", "selectedIndex")) != index; i++) {
			phone.tap(Phone.DOWN);
			phone.waitFor("the menu to scroll", 2000, () -> state(phone, "keyDown") == 0);
		}
	}

	/** Moves the round's cursor (top-left of the 2x2 block) with the arrow keys. */
	static void moveCursor(Phone phone, int row, int col) {
		for (int i = 0; i < 20; i++) {
			int r = state(phone, "cursorRow"), c = state(phone, "cursorCol");
			if (r == row && c == col) {
				return;
			}
			phone.tap(r < row ? Phone.DOWN : r > row ? Phone.UP : c < col ? Phone.RIGHT : Phone.LEFT);
			phone.waitFor("the cursor to move", 2000, () -> state(phone, "keyUp") + state(phone, "keyDown")
					+ state(phone, "keyLeft") + state(phone, "keyRight") == 0);
		}
		throw new AssertionError("cursor not at " + row + "," + col);
	}

	static void waitStage(Phone phone, int stage) {
		phone.waitFor("stage " + stage, 10000, () -> state(phone, "stage") == stage);
	}

	/** After a round's end sequence has run a while, Fire skips to the next screen. */
	static void finish(Phone phone) {
		phone.waitFor("the end sequence", 10000, () -> state(phone, "stage") == 14 && state(phone, "stateTicks") > 16);
		phone.tap(Phone.FIRE);
	}

	/** An instance field of the running GameBoard as an int. */
	static int own(Phone phone, String name) {
		return num(field(board(phone), name));
	}

	/** The running GameBoard (the Dice's private field board). */
	static Object board(Phone phone) {
		return field(phone.current(), "board");
	}

	/** GameBoard's private board: the cells, column + columns * row, row 0 the hidden top row. */
	static Object[] cells(Phone phone) {
		return (Object[]) field(board(phone), "board");
	}

	/** A static field of GameBoard as an int (booleans 0/1). */
	static int state(Phone phone, String name) {
		return num(phone.get("GameBoard", name));
	}

	static int slot(Object cell) {
		return num(field(cell, "slotType"));
	}

	/** The board's jewels, rows 0.., as slot types. */
	static int[][] jewels(Phone phone, String array) {
		synchronized (phone.current()) {
			Object[] cells = (Object[]) field(board(phone), array);
			int columns = state(phone, "columns");
			int[][] types = new int[state(phone, "rowCount") + 1][columns];
			for (int i = 0; i < types.length * columns; i++) {
				types[i / columns][i % columns] = slot(cells[i]);
			}
			return types;
		}
	}

	/**
	 * A board of rows 0..rows without any league (colours 3 to 8 but x, (col + 2 row) % 5 apart),
	 * then jewel x at the given cells (row, column pairs).
	 */
	static int[][] layout(int rows, int columns, int x, int... cells) {
		int[] colours = new int[5];
		for (int t = 3, n = 0; n < 5; t++) {
			if (t != x) {
				colours[n++] = t;
			}
		}
		int[][] types = new int[rows + 1][columns];
		for (int r = 0; r <= rows; r++) {
			for (int c = 0; c < columns; c++) {
				types[r][c] = colours[(c + 2 * r) % 5];
			}
		}
		for (int i = 0; i < cells.length; i += 2) {
			types[cells[i]][cells[i + 1]] = x;
		}
		return types;
	}

	/**
	 * Puts plain jewels types[row][col] on the board (rows 0..) between two ticks, and waits for
	 * the next tick to mark the cursor's block on them (kind 1): Fire reads that tick's findings.
	 */
	static void arrange(Phone phone, int[][] types) {
		Object[] cells = cells(phone);
		int columns = types[0].length;
		synchronized (phone.current()) {
			for (int i = 0; i < types.length * columns; i++) {
				set(cells[i], "slotType", (byte) types[i / columns][i % columns]);
				set(cells[i], "orientation", (byte) 0);
				set(cells[i], "kind", (byte) 0);
			}
		}
		phone.waitFor("a tick on the arranged board", 2000,
				() -> Arrays.stream(cells).anyMatch(cell -> cell != null && num(field(cell, "kind")) == 1));
	}

	/** The empty cells of rows 1.. as "row,col", between two ticks. */
	static java.util.List<String> empty(Phone phone) {
		java.util.List<String> list = new java.util.ArrayList<>();
		int[][] types = jewels(phone, "board");
		for (int r = 1; r < types.length; r++) {
			for (int c = 0; c < types[r].length; c++) {
				if (types[r][c] == 0) {
					list.add(r + "," + c);
				}
			}
		}
		return list;
	}

	/** The records' best level of a puzzle (GameRecords.getBest), and setBest. */
	static int best(Phone phone, int puzzle) {
		return num(records(phone, "getBest", (byte) puzzle));
	}

	static void setBest(Phone phone, int puzzle, int level) {
		records(phone, "setBest", (byte) puzzle, (byte) level);
	}

	private static Object records(Phone phone, String method, Object... args) {
		Object records = field(board(phone), "records");
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, byte.class);
		try {
			return records.getClass().getMethod(method, types).invoke(records, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(Object value) {
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	static Object field(Object target, String name) {
		return access(target, name, null);
	}

	static void set(Object target, String name, Object value) {
		access(target, name, value);
	}

	private static Object access(Object target, String name, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			if (value != null) {
				f.set(target, value);
			}
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Tables() {
	}
}
