/*
 * Runs the play screen of a jewel puzzle in which the player turns a 2x2 block of cells. It has
 * four puzzle variants (puzzle 0 to 3), two single-player modes (0 and 1) and a networked
 * two-player mode 2. tick drives a state machine keyed on stage: it builds the board, moves the
 * cursor, rotates a block or judges a guess, marks line, square and cross matches, scores and
 * dissolves them, lets tiles fall and refills the top row, then plays the end sequence and hands
 * off to another canvas state. paint draws the same stage-keyed view, and keyPressed mostly sets
 * direction and fire flags or changes stage for later ticks to act on. Most state lives in static
 * fields shared with GameScreen, and in mode 2 the board, moves, claims and tug-of-war balance
 * travel as type 4 messages through NetworkClient. Each cell is a SlotRenderer whose slotType
 * picks a colour within bands of nine, whose orientation links two cells into a pair, and whose
 * kind marks its role in the current step.
 */
import javax.microedition.lcdui.Canvas;

public final class GameBoard implements GameListener {
	/**
	 * Play mode. 0 and 1 are single-player, and drawRequirementText titles mode 1 "Time Attack".
	 * Mode 2 is the networked match, which the code treats differently almost everywhere: no
	 * timer, a shared tug balance, and boards, moves and claims exchanged as messages.
	 */
	public static byte mode;
	public static byte stageGridIndex;
	public static byte mainMenuIndex;
	/**
	 * Set by handleRoundEnd just before it switches to canvas state 11: 22, 33 or 44 for mode 1
	 * puzzles 0 to 2, and 55 for mode 2.
	 */
	public static byte statsFirstRow;
	/**
	 * Puzzle variant, 0 to 3. Puzzle 0 is scored against passScore. Puzzle 1 asks the player to
	 * find a shown 2x2 pattern. Puzzle 2 matches jewels against a queue to earn pearls. Puzzle 3
	 * is a limited-step board clear with undo and redo.
	 */
	public static byte puzzle;
	/**
	 * Current step of tick's state machine and of paint's view. tick's switch lists what each
	 * value does. Setting it in a handler takes effect on the next tick, or at once while
	 * replaying.
	 */
	public static byte stage;
	/**
	 * One-based level. Several tables are indexed with level - 1 (help topics, chest steps,
	 * patterns), so it must be at least 1 before a round starts. loadLevelSettings caps its table
	 * reads at entry 7.
	 */
	public static byte level;
	/**
	 * Points of the current round. startGame and reset zero it. Mode 0 adds it to the saved total
	 * at the round's end, and mode 1 compares it with the puzzle's lowest high score.
	 */
	public static int score = 0;
	/**
	 * Row of the cursor block's top-left cell. moveCursor keeps it from 1 to rowCount - 1, so the
	 * 2x2 block never includes the refill row 0 and never runs off the bottom.
	 */
	public static byte cursorRow;
	/**
	 * Column of the cursor block's top-left cell, kept from 0 to columns - 2 so the block's right
	 * column still lies on the board.
	 */
	public static byte cursorCol;
	public static byte linkIdleTicks = 0;
	public static short elapsedTicks = 0;
	/**
	 * Board index of the top-left cell of puzzle 1's current 2x2 target. spawnPiece rerolls it so
	 * the target moves each time. The mode 2 guest keeps whatever value it already holds, since
	 * only the host draws and sends positions.
	 */
	public static short patternCell;
	/**
	 * Shared tug-of-war balance from 0 to 1000, starting at 500. finishStage raises it on the host
	 * and lowers it on the guest for each cleared tile. Puzzle 2 also drifts it each check.
	 * checkTugBalance ends the round when the gauge sits at either end.
	 */
	public static short tugBalance = 500;
	public static boolean isHost = false;
	/**
	 * In mode 2 this is the turn switch: keyPressed ignores play keys while it is false, and
	 * refreshPreview flips it each time it runs in mode 2. startGame sets it true only in
	 * single-player modes.
	 */
	public static boolean allowMoves = true;
	/**
	 * In mode 2 puzzle 0, checkBoard calls lockRandomJewel on each check while this is set, and
	 * that call clears it. paint also shows the red flash while it is set in the play stages.
	 */
	public static boolean lockPending = false;
	public static boolean lockFlashing = false;
	/**
	 * Guest-side flag. When it is set, initLevel copies the board from boardPacket instead of
	 * building and sending one, and the refill cells are not rolled locally.
	 */
	public static boolean boardReceived = false;
	/**
	 * On the host in mode 2, a board is built and sent only while this is true. When it is false,
	 * setup goes straight to stage 17, and the loading screen asks the host to press a key.
	 */
	public static boolean active = true;
	/**
	 * Set by initLevel after the host has sent its board, so the repeated setup calls while stage
	 * is 0 send it once. Stage 16's exit, reset and some initLevel branches clear it again.
	 */
	public static boolean boardSent = false;
	/**
	 * Polled by checkBoard in mode 2. In puzzle 1 it makes spawnPiece copy a new target, and in
	 * puzzle 2 it makes refreshPreview advance the queue. spawnPiece and refreshPreview both clear
	 * it.
	 */
	public static boolean targetReceived = false;
	/**
	 * While set, matchPattern marks the block at peerClaimCol and peerClaimRow without comparing
	 * tiles, finishStage skips tug scoring, and keyPressed blocks play keys outside puzzle 1.
	 * handleClaimReply sets it when a claim is refused.
	 */
	public static boolean peerClaimed = false;
	/**
	 * Guest-side signal for the refill exchange. syncRefillCells answers it once with message 8
	 * and clears it, which also sets refillAckSent.
	 */
	public static boolean refillReceived = false;
	/**
	 * Host-side acknowledgement of the refill cells. In mode 2 puzzles 1 and 2, advanceState does
	 * not animate on the host until this is set, and handleClear clears it for the next fall.
	 */
	public static boolean refillAckReceived = false;
	/**
	 * The host sends its board in initLevel only once this is true. reset clears it for each
	 * round.
	 */
	public static boolean guestReady = false;
	public static boolean claimAccepted = false;
	/**
	 * handleClaimReply acts only once this is set, then clears it. Together with claimAccepted it
	 * decides whether the claimed block is marked for clearing or the claim passes to the peer.
	 */
	public static boolean claimSettled = false;
	/**
	 * In mode 2 a fire press in stage 1 takes keyFire back and stays in stage 1 while this is set.
	 * paint shows one red flash for it and then clears it.
	 */
	public static boolean comboPending = false;
	/**
	 * Set by handleWait in mode 2 puzzle 2 when a sequence was matched while this side has no
	 * move. paint draws the bonus indicator while it is set, and advanceBonusIndicator clears it
	 * after one play of animation 50.
	 */
	public static boolean sequenceBlocked = false;
	/**
	 * Set by finishStage for cleared tiles in mode 2. It starts the same one-shot animation 50 as
	 * sequenceBlocked, and is cleared at the animation's wrap.
	 */
	public static boolean doneFlag = false;
	public static boolean introDismissed = false;
	public static boolean lockSoundPending = false;
	/**
	 * Board shape chosen by initLevel: 0 is 8 columns by 8 play rows, 1 is 6 by 8, and 2 and 3 are
	 * 6 by 6. It also selects the background, the warning border, the tile drawing offset and the
	 * status panel layout.
	 */
	public static byte boardLayout = 0;
	public static byte peerClaimCol = 0;
	public static byte peerClaimRow = 0;
	/**
	 * Cursor position stored by matchPattern for a hit in mode 2. handleClaimReply marks the 2x2
	 * block at claimCol and claimRow once the claim is accepted.
	 */
	public static byte claimCol = 0;
	public static byte claimRow = 0;
	public static boolean clearing = false;
	public static boolean dirty = false;
	/**
	 * Set by checkLanded and cleared by checkSlide as the cursor moves. rotateBlock refuses to
	 * turn the block while it is false, unless a replay is running.
	 */
	public boolean free;
	public static boolean keyUp;
	public static boolean keyUpFast;
	public static boolean keyDown;
	public static boolean keyDownFast;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keyLeftSoft;
	public static boolean keyRightSoft;
	/**
	 * Set when puzzle 1's fire key submits the cursor block as a guess. handleSelect judges it at
	 * stage 6 and clears it, or leaves it set while a mode 2 match waits at stage 2.
	 */
	public static boolean guessPending;
	/**
	 * Key code of the last key passed to applyKeyAction, or -9999 for none. applyKeyAction
	 * compares it with the new key to spot a repeat, and tick re-sends it to keyPressed once
	 * repeatDelay counts down.
	 */
	public static int heldKeyCode;
	/**
	 * Ticks until tick replays heldKeyCode through keyPressed: 3 after a new key and 1 after the
	 * same key again, so a held direction speeds up.
	 */
	public static int repeatDelay;
	/**
	 * Wire buffer for the mode 2 board. In puzzles 1 and 2 the host writes slot types into the
	 * first columns * (1 + rowCount) bytes and orientations into the next run of that length, and
	 * the guest reads them back in the same layout. Puzzle 0's host sends it as it stands.
	 */
	public static byte [] boardPacket = { 5, 8, 5, 3, 4, 5, 3, 4, 8, 3, 4, 5, 6, 5, 4, 9, 3, 4, 21, 49, 5, 3,
			4, 5, 6, 7, 4, 5, 8, 7, 8, 5, 3, 60, 60, 5, 4, 5, 6, 7, 6, 5, 4, 5, 6,
			7, 6, 5, 4, 5, 6, 7, 6, 5, 5, 8, 5, 3, 4, 5, 3, 4, 8, 3, 4, 5, 6, 5, 4, 9,
			3, 4, 21, 49, 5, 3, 4, 5, 6, 7, 4, 5, 8, 7, 8, 5, 3, 60, 60, 5, 4, 5, 6, 7, 
			6, 5, 4, 5, 6, 7, 6, 5, 4, 5, 6, 7, 6, 5 };
	/**
	 * Reserve tiles for mode 2 puzzles 1 and 2, read as 36 / columns rows. refillTopRow takes each
	 * new top tile from its bottom row, shifts the column down and rolls a fresh top entry.
	 * processCell counts its timed and locked tiles against the caps.
	 */
	public static SlotRenderer[] refillCells = new SlotRenderer[36];
	public static SlotRenderer[] bonusSprites = new SlotRenderer[6];
	/**
	 * Sized as five cells per pearl of the last level in levelSequencePearls plus five more for the
	 * fixed cells that scrollBoard moves.
	 */
	public static SlotRenderer[] bonusCells = new SlotRenderer[AnimationData.levelSequencePearls[7] * 5 + 5];
	/**
	 * Owning canvas. State changes, the resume state after a pause and the tick delay all go
	 * through it.
	 */
	private Dice canvas;
	/**
	 * Saved records: best level per puzzle, play time, total score, high scores, and the wins,
	 * losses and rounds of mode 2.
	 */
	private GameRecords records;
	/**
	 * Board cells, indexed column + columns * row. Row 0 is the refill row that new tiles enter
	 * from, and rows 1 to rowCount are the play area.
	 */
	private SlotRenderer[] board = new SlotRenderer[72];
	/**
	 * Puzzle 3's starting board, copied by initLevel. The undo key restores slot type, kind and
	 * orientation from it before replaying the remaining steps.
	 */
	private SlotRenderer[] boardBackup = new SlotRenderer[72];
	/**
	 * Puzzle 1's target block shown beside the board, in the order top-left, top-right,
	 * bottom-left, bottom-right. matchPattern compares the cursor block against it in that order.
	 */
	private SlotRenderer[] pieceCells = new SlotRenderer[4];
	/**
	 * Per-column refill state. isAnimating sets 7 when a column's top play cell is falling and 11
	 * when the column is empty three deep. fillCell reads the flags to decide whether to make a
	 * pair tile, and refillTopRow resets them to 0. initLevel copies their current values into the
	 * top row as tile types.
	 */
	private byte [] columnFlags = { 3, 4, 5, 6, 7, 8, 3, 4 };
	/**
	 * Counter sent in the host's keep-alive messages; the guest echoes it back unchanged.
	 */
	private static byte keepAliveCount = 0;
	/**
	 * Wall-clock readings in milliseconds. At a pause and at the round's end the difference
	 * playStopTime - playStartTime is added to the saved play time.
	 */
	private long playStopTime = 0L;
	private long playStartTime = 0L;
	public static boolean loading = true;
	public static boolean tickTockPlaying = false;
	public static boolean refillAckSent = false;
	/**
	 * Bounds of the loading bar. loadNextImages sets them to 34 and 253, and drawLoadingBar
	 * measures loadStep against them.
	 */
	private short loadStart;
	private short loadEnd;
	public static short loadStep;
	/**
	 * Number of jewel colours new tiles may use. Rolls that land above position jewelColors + 2
	 * within a band of nine are rerolled inside that band.
	 */
	private short jewelColors = 6;
	/**
	 * Score that wins puzzle 0, and the threshold checkLevelUp uses in mode 1. It comes from
	 * levelPassScores through loadLevelSettings.
	 */
	public static int passScore;
	/**
	 * Pearls earned this round; checkTopazes adds one for every five topazes. Reaching
	 * requiredPearls wins puzzles 1 and 2 in mode 0.
	 */
	private static byte pearlCount = 0;
	public static byte requiredPearls = 5;
	/**
	 * Topazes toward the next pearl. A mode 0 pattern hit or a matched queue jewel adds one, and
	 * checkTopazes turns five into a pearl. drawPearlHud fills one slot per topaz.
	 */
	private byte topazCount = 0;
	/**
	 * Guesses or steps left. Puzzle 1 loses one per miss and puzzle 3 one per rotation, and
	 * checkGameOver ends the round at 0 or below. triesAllowed is the value it is refilled with at
	 * the round's start and on undo.
	 */
	private static byte triesLeft = 5;
	private static byte triesAllowed = 5;
	/**
	 * Set by finishStage when a cleared tile matches the queue head in puzzle 2. It arms the +300
	 * bonus, makes awardPoints wait for animation 47, and makes the queue advance after the fall.
	 * refreshPreview clears it.
	 */
	public static boolean sequenceMatched;
	/**
	 * Makes initLevel build and roll bonusCells only once, until reset clears it for a new round.
	 */
	public static boolean bonusPlaced = false;
	/**
	 * While set, advanceState slides the queue cells down as the matched head leaves. It is
	 * cleared once the fall reaches stateTicks 16 or the board settles.
	 */
	public static boolean bonusReady;
	/**
	 * Last matchPattern result. While it is set, awardPoints adds the 300 bonus in puzzle 1 and
	 * advanceDissolve runs animation 47.
	 */
	public static boolean patternFound;
	/**
	 * When false, processCell folds special bands back to plain ones and rerolls types 1 and 2,
	 * and fillCell turns would-be special rolls into plain 6. Puzzles 2 and 3 run without
	 * specials.
	 */
	public boolean specialsAllowed;
	/**
	 * Set by spreadCounterMarks when a timed tile blasts. finishStage then scores tiles without
	 * the chainLength multiplier, and advanceDissolve plays sound 10 once for it.
	 */
	public boolean blastTriggered;
	/**
	 * True while undo or redo replays puzzle 3's saved rotations. tick then runs another whole
	 * step in the same call, and rotation, fall and dissolve animations are skipped.
	 */
	public static boolean replaying = false;
	/**
	 * Selects the ending that handleRoundEnd and drawStatusPanel play. Single-player wins set it,
	 * and in mode 2 checkTugBalance sets it on the losing side.
	 */
	public static boolean endRequested = false;
	/**
	 * Set when a match includes a timed tile with count left. handleTimer then counts stateTicks
	 * to 3 before jumping ahead, and paint flashes the whole screen white on even ticks of stage
	 * 10.
	 */
	public static boolean counterFlash = false;
	public static boolean alarmed = false;
	/**
	 * Host-side latch so syncRefillCells sends the refill cells once per fall; handleClear clears
	 * it.
	 */
	public static boolean refillSent = false;
	/**
	 * Set by each completed rotation. handleClear sends puzzle 3 back to selection while it is
	 * set, and handleSelect clears it before judging the board.
	 */
	public static boolean locked = false;
	/**
	 * Help page shown on the loading screen, 0 to 10. loadNextImages chooses it from the puzzle
	 * and level, or at random.
	 */
	private static byte helpTopic = 0;
	/**
	 * Countdown that starts at 1000. checkEndCondition drains it by difficulty on each check.
	 * Clears, pattern hits and pearls add time, and finishStage caps it at 1000.
	 */
	private static short timer = 1000;
	/**
	 * Frame of gauge animation 48. It is banded from gaugeOffset, and once either gauge sits at
	 * its end it counts up; reaching 8 ends the round.
	 */
	private byte gaugeFrame = 0;
	/**
	 * Points earned by the latest finishStage call. awardPoints adds it to score, with 300 more
	 * for an armed bonus, and drawComboText shows it.
	 */
	private int clearPoints = 0;
	/**
	 * Counts mode 1 pattern hits and puzzle 2 sequence matches.
	 */
	private short historyLength = 0;
	/**
	 * Board index of each puzzle 3 rotation's top-left cell, in order. A replay rotates the same
	 * indexes again; it holds 100 entries.
	 */
	private byte [] stepHistory = new byte[100];
	/**
	 * Rotations taken in puzzle 3, and the index of the next stepHistory entry.
	 */
	private short stepsTaken = 0;
	/**
	 * Highest step count reached, the limit for redo. A fire press in stage 1 sets it to
	 * stepsTaken, so redo only runs after an undo.
	 */
	private short redoLimit = 0;
	/**
	 * stepsTaken value at which a replay stops and play returns to stage 1.
	 */
	private short replayTarget = 0;
	/**
	 * Pixel position of the cursor sprite. moveCursor steps it 10 or 15 px and then snaps it to 19
	 * * cell + origin.
	 */
	public short cursorX;
	public short cursorY;
	public short cursorOriginX;
	public short cursorOriginY;
	/**
	 * Pixel point where drawComboText starts the points text: the cursor position at the time of
	 * the rotation or guess.
	 */
	public short comboX;
	public short comboY;
	/**
	 * Horizontal position of the gauge marker, drawn at 60 + gaugeOffset: timer * 70 / 1000 in
	 * single-player play and tugBalance * 60 / 1000 in mode 2.
	 */
	public short gaugeOffset;
	/**
	 * Number of rows below the refill row. The board uses columns * (1 + rowCount) cells, so
	 * layout 1's 6 columns and 8 rows fill 54 of board's 72.
	 */
	public static short rowCount;
	public static short columns;
	/**
	 * Pixel offset of the board on screen for the layout; scrollBoard and drawStatusPanel take it
	 * into account.
	 */
	public static short boardOffsetX = 0;
	public static short boardOffsetY = 0;
	/**
	 * Per-stage tick counter shared by most handlers. Each one resets it on its own schedule, so a
	 * handler that changes stage usually sets it to 0 first.
	 */
	public static short stateTicks = 0;
	/**
	 * Call count, in steps of 10, of consecutive clearSpecialMatches calls that found a cross. It
	 * sets how far the collapse has gone.
	 */
	private static short crossProgress = 0;
	/**
	 * Pixels moved toward the next cell. While it is nonzero a move is in progress, and drawCursor
	 * shows four corner pieces instead of the cursor animation.
	 */
	private static short cursorTravel = 0;
	/**
	 * Progress of a horizontal pair sliding into vertical position in advanceState, reset when the
	 * board settles.
	 */
	private static short slideProgress = 0;
	/**
	 * Number of finishStage calls since the last checkBoard, which is the combo count. It
	 * multiplies clear points, timer gains and balance changes.
	 */
	private static short chainLength = 0;
	/**
	 * Timer drain per check. Time counts as low once timer falls below difficulty * 50, which
	 * starts the tick-tock, mutes most sound effects and flashes the border. Puzzle 2 in mode 2
	 * also uses it as the balance drift.
	 */
	public byte difficulty = 2;
	/**
	 * Set by applyKeyAction when the same direction repeats; moveCursor then steps 15 px instead
	 * of 10.
	 */
	public boolean fastMove = false;
	/**
	 * Counts from 0 to 100 in mode 2's checkTugBalance. drawMoveIndicators flashes the warning
	 * border when it is a multiple of 3.
	 */
	public static int blinkCounter = 0;
	/**
	 * Base balance change per cleared tile in mode 2, never below 5.
	 */
	public static byte tugStep = 5;
	/**
	 * Each holds the width or height of the image its name gives, read from the image size tables;
	 * the byte ones are cast, so their table entries must fit in -128 to 127. SlotRenderer centres
	 * those images in a 19-pixel cell with them.
	 */
	public static final byte iconHeight215 = (byte) AnimationData.imageHeights[215];
	public static final byte iconWidth204 = (byte) AnimationData.imageWidths[204];
	public static final byte iconHeight204 = (byte) AnimationData.imageHeights[204];
	public static final byte iconWidth199 = (byte) AnimationData.imageWidths[199];
	public static final byte iconHeight199 = (byte) AnimationData.imageHeights[199];
	public static final byte iconWidth191 = (byte) AnimationData.imageWidths[191];
	public static final byte iconHeight191 = (byte) AnimationData.imageHeights[191];
	public static final byte iconWidth177 = (byte) AnimationData.imageWidths[177];
	public static final byte iconHeight177 = (byte) AnimationData.imageHeights[177];
	public static final byte iconWidth185 = (byte) AnimationData.imageWidths[185];
	public static final byte iconHeight185 = (byte) AnimationData.imageHeights[185];
	public static final byte iconWidth168 = (byte) AnimationData.imageWidths[168];
	public static final byte iconHeight168 = (byte) AnimationData.imageHeights[168];
	public static final byte iconWidth163 = (byte) AnimationData.imageWidths[163];
	public static final byte iconHeight163 = (byte) AnimationData.imageHeights[163];
	public static final byte iconWidth143 = (byte) AnimationData.imageWidths[143];
	public static final byte iconHeight143 = (byte) AnimationData.imageHeights[143];
	public static final byte iconWidth138 = (byte) AnimationData.imageWidths[138];
	public static final byte iconHeight138 = (byte) AnimationData.imageHeights[138];
	public static final byte iconWidth127 = (byte) AnimationData.imageWidths[127];
	public static final byte iconHeight127 = (byte) AnimationData.imageHeights[127];
	public static final byte iconWidth122 = (byte) AnimationData.imageWidths[122];
	public static final byte iconHeight122 = (byte) AnimationData.imageHeights[122];
	public static final byte iconWidth114 = (byte) AnimationData.imageWidths[114];
	public static final byte iconHeight114 = (byte) AnimationData.imageHeights[114];
	public static final byte iconWidth100 = (byte) AnimationData.imageWidths[100];
	public static final byte iconHeight100 = (byte) AnimationData.imageHeights[100];
	public static final byte iconWidth108 = (byte) AnimationData.imageWidths[108];
	public static final byte iconHeight108 = (byte) AnimationData.imageHeights[108];
	public static final byte iconWidth91 = (byte) AnimationData.imageWidths[91];
	public static final byte iconHeight91 = (byte) AnimationData.imageHeights[91];
	public static final byte iconWidth86 = (byte) AnimationData.imageWidths[86];
	public static final byte iconHeight86 = (byte) AnimationData.imageHeights[86];
	public static final short iconWidth151 = AnimationData.imageWidths[151];
	public static final short iconHeight151 = AnimationData.imageHeights[151];

	/**
	 * Keeps the canvas for state changes and the records store for bests, totals and match
	 * results. Board arrays are built later by initLevel.
	 */
	public GameBoard(Dice canvas, GameRecords records) {
		this.canvas = canvas;
		this.records = records;
	}

	/**
	 * Only resume state 2 is reset to 0 on entering. Sprite -1 is loaded and the frame delay set to
	 * 100 in every state.
	 */
	public final void enterScreen() {
		switch (this.canvas.getResumeState()) {
		case 2: {
			this.canvas.setResumeState((byte) 0);
			break;
		}
		}
		AnimationData.loadSprite(-1);
		this.canvas.setTickDelay(100);
	}

	/**
	 * Drops any direction or fire flag left from earlier input so the screen starts without a
	 * pending move.
	 */
	public final void show() {
		clearKeyFlags();
	}
	/**
	 * Outside mode 2 an interruption stops all sound and moves the canvas to pause state 10 with
	 * resume state 1. In mode 2 only the key flags are cleared and the match continues.
	 */
	public final void interrupt() {
		clearKeyFlags();
		if(GameBoard.mode != 2) {
			SoundEffects.stopAll();
			this.canvas.setResumeState((byte)1);
			this.canvas.setState((byte)10);
		}
	}

	/**
	 * Clears key flags so a key held across the pause does not move the cursor on return.
	 */
	public final void resume() {
		clearKeyFlags();
	}

	// GameScreen handles the link's messages for both screens.
	public final void notifyState(int state, byte[] data) {
	}

	// In two-player mode, sends the peer a keep-alive message 30 ticks after its last one arrived
	// (GameScreen resets linkIdleTicks then); GameScreen.checkTimeout drops the link past 120.
	private static void tickKeepAlive() {
		// Stages 0 and 17 are skipped, so no keep-alive traffic or timeout check happens while the
		// board is set up or on the loading screen.
		if (GameBoard.mode == 2 && GameBoard.stage != 0 && GameBoard.stage != 17) {
			GameBoard.linkIdleTicks++;
			// The test is for equality, so linkIdleTicks keeps counting past 30 and only one
			// keep-alive goes out per idle spell until the counter is reset.
			if (GameBoard.linkIdleTicks == 30) {
				// Only the host bumps keepAliveCount and sends its tugBalance; the guest
				// echoes the current counter with sender byte 1.
				if (GameBoard.isHost) {
					GameBoard.keepAliveCount++;
					GameScreen.sendKeepAlive((byte)0, GameBoard.keepAliveCount);
					GameScreen.sendBalance((byte)0, (byte)0, GameBoard.tugBalance);
				}
				else {
					GameScreen.sendKeepAlive((byte)1, GameBoard.keepAliveCount);
				}
			}
			// The timeout check runs on every counted tick, not only when a keep-alive is sent.
			GameScreen.checkTimeout();
		}
	}

	/**
	 * tick calls this on every tick while stage is 0. Stage only leaves 0 when initLevel sets it,
	 * which happens once images have loaded, so these resets repeat until then. That is harmless
	 * because the play clock is restarted each time as well.
	 */
	private void startGame() {
		GameBoard.endRequested = false;
		GameBoard.replaying = false;
		this.stepsTaken = 0;
		this.replayTarget = 0;
		GameBoard.score = 0;
		Dice.frameCount = 0;
		switch (GameBoard.mode) {
		case 0: {
			GameBoard.allowMoves = true;
			GameBoard.boardLayout = 0;
			this.specialsAllowed = true;
			// triesAllowed is set before loadLevelSettings, and triesLeft is copied only after it.
			GameBoard.triesAllowed = 10;
			// loadLevelSettings may overwrite boardLayout and specialsAllowed set just above, so
			// the puzzle's own layout and special rule win in mode 0.
			this.loadLevelSettings();
			GameBoard.triesLeft = GameBoard.triesAllowed;
			break;
		}
		// Mode 1 does not load level settings here, but handleShuffle loads them in mode 1 during
		// play. Puzzle 3 in mode 1 therefore starts with 10 tries.
		case 1: {
			GameBoard.allowMoves = true;
			GameBoard.boardLayout = 0;
			this.specialsAllowed = true;
			GameBoard.triesAllowed = 10;

			GameBoard.triesLeft = GameBoard.triesAllowed;

			// Puzzle 1 uses board layout 1. Puzzle 2 uses layout 3 and forbids special jewels
			// (specialsAllowed), and this setting reaches initLevel below.
			switch (GameBoard.puzzle) {
			case 1: {
				GameBoard.boardLayout = 1;
				break;
			}
			case 2: {
				GameBoard.boardLayout = 3;
				this.specialsAllowed = false;
				break;
			}
			}
			break;
		}

		// Mode 2 leaves allowMoves and the tries alone; initLevel's network setup decides who may
		// move.
		case 2: {
			GameBoard.boardLayout = 0;
			this.specialsAllowed = true;
			switch (GameBoard.puzzle) {
			case 1: {
				GameBoard.boardLayout = 1;
				break;
			}
			case 2: {
				GameBoard.boardLayout = 3;
				this.specialsAllowed = false;
				break;
			}
			}
			break;
		}
		}
		// Play time is measured from this moment and added to the total in handleRoundEnd.
		this.playStartTime = System.currentTimeMillis();

		// The board is built from the layout and special rule chosen above. While images are still
		// loading, initLevel does nothing but reset stateTicks.
		this.initLevel(GameBoard.boardLayout, this.canvas, this.specialsAllowed);
	}

	/**
	 * Runs stage 18, the intro panel, and then sends play to the puzzle's first stage.
	 * drawIntroPanel uses the same stateTicks to show the goal text and then animation 43.
	 */
	private static void tickIntro() {
		// In mode 0 until the intro is dismissed the counter stops at 10. The sound at 15 and the
		// switch at 25 are then never reached, and the intro only ends when introDismissed is set
		// or the mode is not 0.
		if (GameBoard.mode == 0 && ((!GameBoard.introDismissed && GameBoard.stateTicks < 10) || GameBoard.introDismissed) || GameBoard.mode != 0) {
			++GameBoard.stateTicks;
		}
		if (GameBoard.stateTicks > 15 && SoundEffects.getPendingIndex() != 11 && GameScreen.sfxOn) {
			SoundEffects.playSound(11, false);
		}
		if (GameBoard.stateTicks > 25) {
			// Puzzle 1 enters play at stage 1, where the player hunts for the target. The other
			// puzzles go to stage 6, which first checks the new board for matches.
			switch (GameBoard.puzzle) {
			case 0:
				GameBoard.stage = 6;
				// Puzzle 0 also replaces GameScreen.menuItems with the full instructions wrapped
				// to width 141.
				GameScreen.menuItems = GameScreen.menuFont.wrap(("Instructions:\nCluster and rearrange 3 or above jewels as a league. Dissolve it for scores. " +
						"Fulfill stage objectives and follow the tips in the 4 games: Rotate Jewels, Search for the Pattern, Get the Sequence, and Grab the Chest. \n" +
						"Complete all the 4 games in one level and the next level will be unlocked.\n\n\n\n\n\n\n\n\n" +
						"Objectives:\n" +
						"Rotate Jewels:\nTake a look at the required scores to win and rotate 4 grids to make 3 of a kind to form a league for scores.\n\n\n\n\n" +
						"Search for the Pattern:\nHunt for the pattern shown on the screen. You have 10 chances (represented by hearts) to go.\n\n\n\n\n\n" +
						"Get the Sequence:\nTake a look at the required number of pearls to win. Get 5 topazes to yield a pearl.\n" +
						"Form the league with 3 of a kind according to jewels shown on the screen.\n\n\n" +
						"A topaz and time allowance will be rewarded upon formation of a league in right sequence.\n\n\n\n\n\n\n\n" +
						"Grab the Chest:\nTake a look at the number of steps allowed to pass. Rotate the 4 grids to solve the puzzle strategically. " +
						"The number of steps left will be shown at the top right corner.\n\n\n" +
						"Key Control:\n" +
						"2 & Up : Move Up\n" +
						"4 & Left : Move Left\n" +
						"6 & Right : Move Right\n" +
						"8 & Down : Move Down\n" +
						"5 & Fire : Rotate the 4 Grids\n\n\n\n\n" +
						"Left Softkey : Back to Title\n" +
						"Right Softkey : Paused\n" +
						"* : Undo the Action taken in puzzle game\n" +
						"# : Redo the Action taken in puzzle game\n\n" +
						"Abbreviations:\n" +
						"1P: Player 1\n" +
						"2P: Player 2").toCharArray(), 141);
				break;
			case 1:
				GameBoard.stage = 1;
				break;
			case 2:
				GameBoard.stage = 6;
				break;
			case 3:
				GameBoard.stage = 6;
				break;
			}
			GameBoard.stateTicks = 0;
		}
	}

	/**
	 * In mode 2 the puzzle decides whether a jewel is locked, a received target is spawned or the
	 * preview is refreshed. Single-player modes check the end condition, except in puzzle 3.
	 */
	private void checkBoard() {
		if (GameBoard.mode == 2) {
			switch (GameBoard.puzzle) {
			case 0:
				if (GameBoard.lockPending) {
					this.lockRandomJewel();
				}
				break;
			case 1:
			{
				checkGameOver();

				if (GameBoard.peerClaimed) {
					// With peerClaimed set, matchPattern takes its peer branch, which marks the
					// peer's block and reports a match, so finishStage scores it at once.
					if (this.matchPattern()) {
						this.finishStage();
					}
					else {
						GameBoard.stage = 1;
					}
				}
				if (GameBoard.targetReceived) {
					this.spawnPiece();
				}
				break;
			}
			case 2:
			{
				// Puzzle 2 advances the queue only when a target arrived, or on the host when the
				// peer has claimed. Otherwise the check falls through to the gauge.
				if (!GameBoard.targetReceived && (!GameBoard.peerClaimed || !GameBoard.isHost)) {
					break;
				}
				this.refreshPreview(false);
				// Setting Dice.frameCount to 0 restarts paint's turn banner, which is drawn for
				// ten frames after each turn change.
				Dice.frameCount = 0;
				break;
			}
			}
			// The tug gauge is updated on every mode 2 board check, whatever the puzzle.
			this.checkTugBalance();
		}
		else if (GameBoard.puzzle != 3) {
			this.checkEndCondition();
		}
		if (GameBoard.mode == 0) {
			switch (GameBoard.puzzle) {
			case 0:
				// Each single-player puzzle saves its own best level in slot 0 to 3. It saves only
				// when beaten, then moves to stage 14 for the end sequence.
				if (GameBoard.score >= GameBoard.passScore) {
					GameBoard.endRequested = true;
					if (GameBoard.level > this.records.getBest((byte)0)) {
						this.records.setBest((byte)0, GameBoard.level);
						this.records.save((byte)0);
					}
					GameBoard.stage = 14;
				}
				break;
			case 1:
			{
				// Puzzle 1 in mode 0 can end on running out of tries or on reaching requiredPearls
				// in the same check. Topazes are converted to pearls first, so the fifth topaz can
				// win.
				checkGameOver();
				this.checkTopazes();
				if (GameBoard.pearlCount >= GameBoard.requiredPearls) {
					GameBoard.endRequested = true;
					if (GameBoard.level > this.records.getBest((byte)1)) {
						this.records.setBest((byte)1, GameBoard.level);
						this.records.save((byte)1);
					}
					GameBoard.stage = 14;
				}
				break;
			}
			case 2:
			{
				this.checkTopazes();
				if (GameBoard.pearlCount >= GameBoard.requiredPearls) {
					GameBoard.endRequested = true;

					if (GameBoard.level > this.records.getBest((byte)2)) {
						this.records.setBest((byte)2, GameBoard.level);
						this.records.save((byte)2);
					}
					GameBoard.stage = 14;
				}
				break;
			}
			case 3:
			{
				// Puzzle 3 is won once the bottom row is empty and lost when triesLeft runs out.
				checkGameOver();
				if (this.isBottomRowEmpty()) {
					GameBoard.endRequested = true;

					if (GameBoard.level > this.records.getBest((byte)3)) {
						this.records.setBest((byte)3, GameBoard.level);
						this.records.save((byte)3);
					}
					GameBoard.stage = 14;
				}
				break;
			}
			}
		}
		// Mode 1 keeps no best level. Only puzzle 1's tries are checked here, on top of the timer
		// check above.
		if (GameBoard.mode == 1) {
			switch (GameBoard.puzzle) {
			case 1:
			{
				checkGameOver();
				break;
			}
			}
		}
		// Cleared on every board check, so chainLength counts only the clears of one chain.
		GameBoard.chainLength = 0;
	}

	/**
	 * While peerClaimed is set, a matched pattern sends the round to stage 8; otherwise play
	 * returns to stage 1.
	 */
	private void checkStage() {
		if (GameBoard.peerClaimed) {
			if (this.matchPattern()) {
				GameBoard.stage = 8;
			}
			else {
				GameBoard.stage = 1;
			}
		}
		// Mode 2 ends on the tug gauge instead of the timer, so the end check below is skipped.
		if (GameBoard.mode == 2) {
			this.checkTugBalance();
			return;
		}
		if (GameBoard.puzzle != 3) {
			this.checkEndCondition();
		}
	}

	/**
	 * Stage 5 action. Puzzles 0, 2 and 3 rotate the block under the cursor, possibly over several
	 * ticks, and puzzle 1 submits the cursor block as a guess.
	 */
	private void handleFire() {
		switch (GameBoard.mode) {

		case 0:
		case 1:
		case 2: {
			switch (GameBoard.puzzle) {
			case 0:
			case 2:
			case 3:
			{
				this.rotateBlock();
				break;
			}
			// In puzzle 1 the cursor position is stored as the combo point and selection runs next
			// at stage 6.
			case 1:
			{
				this.comboX = this.cursorX;
				this.comboY = this.cursorY;
				GameBoard.guessPending = true;
				GameBoard.stage = 6;
				break;
			}
			}
			break;
		}
		}
	}



	/**
	 * Stage 6 decides what follows a move or guess. In puzzles 0, 2 and 3 a found match goes to
	 * scoring stage 8 and no match goes to stage 7. Puzzle 1 judges the pending guess instead.
	 */
	private void handleSelect() {
		// rotateBlock sets locked after each turn and handleClear reads it in puzzle 3, so it is
		// cleared here before the board is judged again.
		GameBoard.locked = false;
		switch (GameBoard.mode) {

		case 0:
		case 1:
		case 2: {
			switch (GameBoard.puzzle) {
			case 0:
			case 2:
			case 3:
			{
				if (this.markMatches(true, true, true)) {
					GameBoard.stage = 8;
					break;
				}
				GameBoard.stage = 7;
				break;
			}
			case 1:
			{
				// Once a mode 2 claim has settled, judging belongs to handleClaimReply at stage 2,
				// so the guess is dropped here.
				if (GameBoard.mode == 2 && GameBoard.claimSettled) {
					GameBoard.guessPending = false;
					GameBoard.stage = 2;
					break;
				}
				// A pending guess that matches the pattern waits at stage 2 in two-player mode and
				// otherwise ends at stage 8. A guess that misses pauses at stage 16 for five
				// ticks.
				if (GameBoard.guessPending) {
					if (this.matchPattern()) {
						if (GameBoard.mode == 2) {
							GameBoard.stage = 2;
							break;
						}
						GameBoard.stage = 8;
						GameBoard.guessPending = false;
						break;
					}
					else {
						GameBoard.stage = 16;
						GameBoard.guessPending = false;
						break;
					}
				}
				else {
					GameBoard.stage = 1;
					break;
				}
			}
			}
			break;
		}
		}
	}

	/**
	 * The 2x2 block marked here has its top-left corner at column claimCol and row claimRow,
	 * with cell index column + columns * row. claimCol + 1 must stay inside a row, and claimRow
	 * + 1 inside the board.
	 */
	private void handleClaimReply() {
		// Runs on each stage 2 tick. Nothing happens until the peer's answer sets claimSettled.
		if (GameBoard.claimSettled) {
			GameBoard.guessPending = false;

			if (GameBoard.claimAccepted) {
				GameBoard.peerClaimed = false;
				this.board[GameBoard.claimCol + GameBoard.columns * GameBoard.claimRow].kind = 3;
				this.board[GameBoard.claimCol + GameBoard.columns * GameBoard.claimRow + 1].kind = 3;
				this.board[GameBoard.claimCol + GameBoard.columns * (GameBoard.claimRow + 1)].kind = 3;
				this.board[GameBoard.claimCol + GameBoard.columns * (GameBoard.claimRow + 1) + 1].kind = 3;
				GameBoard.stage = 8;
			}
			else {
				// A refused claim sets peerClaimed. finishStage then skips tug scoring, and the
				// next checkBoard marks the peer's block through matchPattern.
				GameBoard.peerClaimed = true;

				GameBoard.stage = 8;
			}
			GameBoard.claimSettled = false;
		}
	}

	/**
	 * Stage 8 check before finishStage: the tug gauge in mode 2 or the timer elsewhere, either of
	 * which can switch to stage 14.
	 */
	private void handleWait() {
		if (GameBoard.mode == 2) {
			this.checkTugBalance();
			// In puzzle 2 a matched sequence while this side may not move sets sequenceBlocked,
			// which paint shows with the bonus indicator.
			if (GameBoard.puzzle == 2 && GameBoard.sequenceMatched && !GameBoard.allowMoves) {
				GameBoard.sequenceBlocked = true;
				return;
			}
		}
		else if (GameBoard.puzzle != 3) {
			this.checkEndCondition();
		}

	}

	/**
	 * When counterFlash is set, the counter runs to 3 and stops the animation. Otherwise it jumps
	 * straight to 5, so advanceDissolve runs from the first tick.
	 */
	private void handleTimer() {
		++GameBoard.stateTicks;

		if (GameBoard.counterFlash) {
			if (GameBoard.stateTicks == 3) {
				GameBoard.counterFlash = false;
			}
		}
		else if (GameBoard.stateTicks < 5) {
			GameBoard.stateTicks = 5;
		}
		if (GameBoard.stateTicks > 4) {
			this.advanceDissolve();
		}
	}

	/**
	 * Runs on every stage 9 tick. awardPoints waits its ticks and then moves to stage 11. Mode 1
	 * reloads the level settings and may raise the level each time.
	 */
	private void handleShuffle() {
		this.awardPoints();
		if (GameBoard.mode == 1) {
			this.loadLevelSettings();

			checkLevelUp();
		}
	}

	private static void syncRefillCells() {
		// stateTicks == 0 and the refillSent flag make this send once per round step. handleClear
		// resets refillSent and refillAckReceived so the next step can send again.
		if (GameBoard.mode == 2 && (GameBoard.puzzle == 1 || GameBoard.puzzle == 2) && GameBoard.stateTicks == 0 && !GameBoard.refillSent) {
			if (GameBoard.isHost && !GameBoard.refillAckReceived) {
				if (GameBoard.puzzle == 2) {
					// In puzzle 2 the host first sends the type of bonusCells[6], then its refill
					// cells, and marks the send done.
					GameScreen.sendBonusCell(GameBoard.bonusCells[6].slotType);
				}
				GameScreen.sendRefillCells();
				GameBoard.refillSent = true;
				return;
			}
			// Once the peer's state has arrived (refillReceived), the guest acknowledges
			// it with message 8 and sets refillAckSent, which lets advanceState run until handleClear
			// clears it.
			if (!GameBoard.isHost && GameBoard.refillReceived) {
				NetworkClient.getInstance().send((byte)4, new byte[] { 8 });
				GameBoard.refillReceived = false;
				GameBoard.refillAckSent = true;
			}
		}
	}


	/**
	 * Stage 11 decides whether the board must settle. If anything can fall it goes to stage 12 to
	 * animate it; otherwise it looks for crosses and returns to selection.
	 */
	private void handleClear() {
		if (this.isAnimating()) {
			GameBoard.stateTicks = 0;

			if (GameBoard.mode == 2 && (GameBoard.puzzle == 1 || GameBoard.puzzle == 2)) {
				if (!GameBoard.isHost) {
					GameBoard.refillAckSent = false;
				}
				else if (GameBoard.isHost) {
					GameBoard.refillSent = false;
					GameBoard.refillAckReceived = false;
				}
			}
			GameBoard.stateTicks = 0;
			GameBoard.stage = 12;
			return;
		}
		// A locked board in puzzle 3 goes back to selection instead of clearing.
		if (GameBoard.locked && GameBoard.puzzle == 3) {
			GameBoard.stage = 6;
			return;
		}
		// Puzzle 1 resets tile positions and returns to play without checking special matches.
		if (GameBoard.puzzle == 1) {
			GameBoard.stateTicks = 0;
			for (short i = 0; i < (short)(GameBoard.columns * (1 + GameBoard.rowCount) - 1); ++i) {
				setTilePosition(i, 0, this.board);
			}
			GameBoard.stage = 1;
			return;
		}

		// A cross found here leaves stage at 11, so the next tick animates it further until
		// clearSpecialMatches collapses it.
		if (this.clearSpecialMatches()) {
			return;
		}

		GameBoard.stateTicks = 0;
		for (short i = 0; i < (short)(GameBoard.columns * (1 + GameBoard.rowCount) - 1); ++i) {
			setTilePosition(i, 0, this.board);
		}

		GameBoard.stage = 6;
	}

	/**
	 * Special matches win over everything else. revertExpiredCounters always returns false, so
	 * play goes on from here.
	 */
	private void handleRotate() {
		if (this.clearSpecialMatches()) {
			GameBoard.stateTicks = 0;
			GameBoard.stage = 11;
			return;
		}
		if (this.revertExpiredCounters()) {
			return;
		}
		GameBoard.stateTicks = 0;
		// After a puzzle 2 sequence match the queue advances. The mode 2 host refreshes without
		// keeping 12..20 tiles, single-player keeps them, and the mode 2 guest waits for the host.
		if (GameBoard.sequenceMatched && GameBoard.puzzle == 2) {
			if (GameBoard.mode == 2 && GameBoard.isHost) {
				this.refreshPreview(false);
			}
			if (GameBoard.mode == 1 || GameBoard.mode == 0) {
				this.refreshPreview(true);
			}
		}
		// Mode 0 clears the flag here. Where refreshPreview ran above, it has already cleared it.
		if (GameBoard.mode == 0 && GameBoard.sequenceMatched && GameBoard.puzzle == 2) {
			GameBoard.sequenceMatched = false;
		}
		// While replaying and stepsTaken differs from replayTarget, control returns to stage
		// 5 instead of 1.
		if (GameBoard.replaying && this.stepsTaken != this.replayTarget) {
			GameBoard.stage = 5;
			return;
		}
		GameBoard.replaying = false;
		GameBoard.stage = 1;
	}

	// Slides the tiles downward off the board; a tile past the bottom is parked at y = 300.
	private void scrollBoard() {
		// The loop starts at index columns, so the refill row stays put. Lower rows gain their row
		// index in extra pixels on even ticks, so they fall faster.
		for (int i = GameBoard.columns; i < GameBoard.columns * (GameBoard.rowCount + 1); ++i) {
			this.board[i].y += 13;
			if (GameBoard.stateTicks % 2 == 0) {
				this.board[i].y += i / GameBoard.columns;
			}
			// The cut-off is (rowCount + 2) * 19 - boardOffsetY. For example, rowCount 5 and
			// boardOffsetY 0 give 133.
			if (this.board[i].y >= (short)((GameBoard.rowCount + 1 + 1) * 19) - GameBoard.boardOffsetY) {
				this.board[i].y = 300;
			}
		}
		// The first five queue cells and the four piece cells drop 18 px per call, with the same
		// cut-off as the board.
		for (int i = 0; i < 5; ++i) {
			GameBoard.bonusCells[i].y += 18;
			if (GameBoard.bonusCells[i].y >= (short)((GameBoard.rowCount + 1 + 1) * 19) - GameBoard.boardOffsetY) {
				GameBoard.bonusCells[i].y = 300;
			}
		}
		for (int i = 0; i < 4; ++i) {
			this.pieceCells[i].y += 18;
			if (this.pieceCells[i].y >= (short)((GameBoard.rowCount + 1 + 1) * 19) - GameBoard.boardOffsetY) {
				this.pieceCells[i].y = 300;
			}
		}
	}

	private void handleRoundEnd() {
		// Runs once at the start of the end sequence. It adds the time since startGame stored
		// playStartTime to the saved play-time total.
		if (GameBoard.stateTicks == 0) {
			SoundEffects.stopAll();
			this.playStopTime = System.currentTimeMillis();
			this.records.setPlayTime(this.playStopTime - this.playStartTime + this.records.getPlayTime());
		}
		// Between ticks 5 and 14, sound 1 is started when endRequested is set and sound 2
		// otherwise, unless already pending. Vibration happens only on tick 5 of the latter.
		if (GameBoard.stateTicks > 4 && GameBoard.stateTicks < 15) {
			if (GameBoard.endRequested) {
				if (SoundEffects.getPendingIndex() != 1 && GameScreen.musicOn) {
					SoundEffects.playSound(1, false);
				}
			}
			else {
				if (SoundEffects.getPendingIndex() != 2 && GameScreen.musicOn) {
					SoundEffects.playSound(2, false);
				}
				if (SoundEffects.isVibrationEnabled() && GameBoard.stateTicks < 6) {
					SoundEffects.vibrate();
				}
			}
		}
		// Without endRequested the board scrolls away. With it, every tile turns into a kind 4
		// dissolve on tick 0, and a rolled column plus fixed offsets are dissolved again every ten
		// ticks from 21 to 51.
		if (!GameBoard.endRequested) {
			this.scrollBoard();
		}
		else if (GameBoard.stateTicks == 0) {
			for (int i = 0; i < GameBoard.columns * (GameBoard.rowCount + 1); ++i) {
				this.board[i].slotType = 0;
				this.board[i].kind = 4;
			}
			for (int i = 0; i < 5; ++i) {
				GameBoard.bonusCells[i].slotType = 0;
				GameBoard.bonusCells[i].kind = 4;
			}
			for (int i = 0; i < 4; ++i) {
				this.pieceCells[i].slotType = 0;
				this.pieceCells[i].kind = 4;
			}
		}
		else if (GameBoard.stateTicks == 21 || GameBoard.stateTicks == 31 || GameBoard.stateTicks == 41 || GameBoard.stateTicks == 51) {
			// Dice.roll(columns) picks the column. The fixed offsets 10 to 60 are added to it, so
			// layout 0 touches more cells than the others.
			int column = Dice.roll(GameBoard.columns);
			this.board[column + GameBoard.columns].kind = 4;
			this.board[column + GameBoard.columns + 20].kind = 4;
			this.board[column + GameBoard.columns + 30].kind = 4;
			this.board[column + GameBoard.columns + 10].kind = 4;
			if (GameBoard.boardLayout == 0) {
				this.board[column + GameBoard.columns + 40].kind = 4;
				this.board[column + GameBoard.columns + 50].kind = 4;
				this.board[column + 60].kind = 4;
			}
		}
		// After tick 60 the round leaves this screen. keyPressed can jump stateTicks to 60 to skip
		// the animation.
		if (GameBoard.stateTicks > 60) {
			GameScreen.itemCount = 7;
			switch (GameBoard.mode) {
			case 0:
				// Mode 0 adds the round's score to the saved total whether or not the round was
				// won.
				this.records.setTotalScore(GameBoard.score + this.records.getTotalScore());
				// Level 8 with every saved best above 7 goes to screen 12 instead of the normal
				// result.
				if (GameBoard.level == 8 && GameBoard.endRequested && this.records.getBest((byte)0) > 7 && this.records.getBest((byte)1) > 7 && this.records.getBest((byte)2) > 7 && this.records.getBest((byte)3) > 7) {
					this.canvas.setState((byte)12);
					break;
				}
				clearKeyFlags();
				// nextUnlocked is set only when this level equals the saved best of all four
				// puzzles.
				if (GameBoard.level == this.records.getBest((byte)0) && GameBoard.level == this.records.getBest((byte)1) && GameBoard.level == this.records.getBest((byte)2) && GameBoard.level == this.records.getBest((byte)3)) {
					GameScreen.nextUnlocked = true;
				}
				this.canvas.setState((byte)5);
				break;
			case 1:
			{
				clearKeyFlags();

				switch (GameBoard.puzzle) {
				case 0:
					GameBoard.statsFirstRow = 22;
					break;
				case 1:
					GameBoard.statsFirstRow = 33;
					break;
				case 2:
					GameBoard.statsFirstRow = 44;
					break;
				}
				// highScores holds five entries per puzzle, so puzzle * 5 + highScoresPerTable - 1 is
				// the puzzle's lowest entry. Puzzle 2 reads entry 14.
				if (GameBoard.score > this.records.highScores[GameBoard.puzzle * 5 + GameRecords.highScoresPerTable - 1]) {
					this.canvas.setState((byte)16);
					break;
				}
				this.canvas.setState((byte)11);
				break;
			}
			case 2:
				// Mode 2 updates the puzzle's win and round counts and opens canvas state 11 with
				// statsFirstRow 55.
				this.records.addWin(GameBoard.puzzle);
				this.records.addRound(GameBoard.puzzle);
				clearKeyFlags();
				GameBoard.statsFirstRow = 55;
				this.canvas.setState((byte)11);
				break;
			}
		}
		// The increment comes last, so the tick 0 work above runs on the first call of the end
		// sequence.
		++GameBoard.stateTicks;
	}

	/**
	 * Called once per frame. It runs the keep-alive, then the current stage's handler together
	 * with the animation helpers that stage needs, then the key repeat, and finally a same-call
	 * replay step when a replay is running.
	 */
	public final void tick() {
		tickKeepAlive();
		// Stage map as the handlers use it: 0 builds the round and 17 shows the loading screen. 18
		// is the intro, and 1 and 3 take cursor input. 5 fires (rotate or guess), 6 looks for
		// matches, 7 follows an empty check, and 8 scores. 10 dissolves, 9 awards points, 11
		// checks for falls and crosses, and 12 animates falls. 2 waits for a claim reply, 16
		// pauses after a miss, and 14 ends the round.
		switch (GameBoard.stage) {
		// Each case is one step of the round's state machine. Handlers change stage, and the new
		// case runs on the next call, or at once while replaying.
		case 0:
			this.startGame();
			advanceLoopAnimations();
			break;
		case 1:
			this.checkBoard();
			this.checkFlashes();
			advanceBonusIndicator();
			advanceLoopAnimations();
			this.moveCursor();
			break;
		case 2:
			this.handleClaimReply();
			this.moveCursor();
			this.checkFlashes();
			advanceLoopAnimations();
			advanceBonusIndicator();
			break;
		case 3:
			this.checkStage();
			this.checkFlashes();
			advanceBonusIndicator();
			this.moveCursor();
			advanceLoopAnimations();
			break;
		case 5:
			this.handleFire();
			this.checkFlashes();
			advanceBonusIndicator();
			advanceLoopAnimations();
			break;
		case 6:
			this.handleSelect();
			this.checkFlashes();
			this.moveCursor();
			advanceLoopAnimations();
			advanceBonusIndicator();
			break;
		case 7:
			this.handleRotate();
			advanceBonusIndicator();
			this.checkFlashes();
			advanceLoopAnimations();
			this.moveCursor();
			break;
		case 8:
			this.handleWait();
			this.checkFlashes();
			this.finishStage();
			this.moveCursor();
			advanceLoopAnimations();
			advanceBonusIndicator();
			break;
		case 9:
			this.handleShuffle();
			this.advanceDissolve();
			this.checkFlashes();
			advanceBonusIndicator();
			advanceLoopAnimations();
			this.moveCursor();
			break;
		case 10:
			this.handleTimer();
			this.checkFlashes();
			advanceBonusIndicator();
			advanceLoopAnimations();
			this.moveCursor();
			break;
		case 11:
			this.handleClear();
			advanceBonusIndicator();
			this.checkFlashes();
			advanceLoopAnimations();
			this.moveCursor();
			break;
		case 12:
			syncRefillCells();
			this.advanceState();
			advanceBonusIndicator();
			this.checkFlashes();
			advanceLoopAnimations();
			this.moveCursor();
			break;
		case 14:
			this.handleRoundEnd();
			this.checkFlashes();
			this.advanceDissolve();
			break;
		case 15:
			checkFlashes();
			advanceBonusIndicator();
			advanceLoopAnimations();
			moveCursor();
			break;
		case 16:
			GameBoard.stateTicks++;
			if (GameBoard.stateTicks > 5) {
				GameBoard.stateTicks = 0;
				GameBoard.boardSent = false;
				GameBoard.stage = 1;
			}
			moveCursor();
			break;
			case 17:
			advanceLoopAnimations();
			break;
		case 18:
			GameBoard.tickIntro();
			moveCursor();
			advanceBonusIndicator();
			advanceLoopAnimations();
			break;
		}
		// A queued key event fires once its delay has counted down.
		if (GameBoard.heldKeyCode != -9999 && GameBoard.repeatDelay > 0) {
			GameBoard.repeatDelay--;
			if (GameBoard.repeatDelay == 0) {
				this.keyPressed(GameBoard.heldKeyCode);
			}
		}
		// Runs another whole step in the same call. The recursion ends only when a step clears
		// replaying (startGame or handleRotate), so every stage reached while it is set must lead
		// to one of those.
		if (GameBoard.replaying) {
			this.tick();
		}
	}

    /**
     * The wait depends on mode and puzzle: 18 ticks in mode 1 with the puzzle's bonus armed
     * (patternFound or sequenceMatched), 12 ticks in modes 0 and 2 with it armed (puzzle 2 also
     * waits for step 11 of animation 47), and 6 ticks when it is not armed or in puzzles 0 and 3. A
     * replay skips the wait entirely.
     */
    private void awardPoints() {
        stateTicks++;
        if ((stateTicks >= 18 && mode == 1 && (puzzle == 2 && sequenceMatched || puzzle == 1 && patternFound)) || ((stateTicks >= 12 && (mode == 0 || mode == 2)) && ((puzzle == 2 && sequenceMatched) && AnimationData.animStep[47] == 11 || puzzle == 1 && patternFound)) || ((stateTicks >= 6 && (puzzle == 1 && !patternFound || puzzle == 2 && !sequenceMatched || puzzle == 0 || puzzle == 3)) || replaying)) {
            stateTicks = 0;
            // Animation 47 is rewound so the next armed bonus plays it from the start.
            AnimationData.animStep[47] = 0;
            stage = 11;
            if (sequenceMatched || patternFound) {
                // clearPoints holds the points of the last clear (finishStage starts it at 0). An
                // armed bonus adds 300 to them, and score gets them whether a bonus was armed or
                // not.
                clearPoints += 300;
                if (patternFound && puzzle == 1) {
                    // A found pattern turns the four piece cells into type 2, which the line and
                    // square scans never match.
                    pieceCells[0].slotType = 2;
                    pieceCells[1].slotType = 2;
                    pieceCells[2].slotType = 2;
                    pieceCells[3].slotType = 2;
                }
                patternFound = false;
            }
            score += clearPoints;
        }
    }

    // Cells are laid out on a 19-pixel grid
    private static void setTilePosition(int index, int offsetY, SlotRenderer[] cells) {
        cells[index].x = (short) (index % columns * 19);
        // offsetY shifts the row; advanceState uses 1 for a pair that has just turned vertical. On
        // 8 columns, index 10 lands at x 38, y 19.
        cells[index].y = (short) (index / columns * 19 + offsetY);
    }

    /**
     * The roll is offset by one row, so row 0 is never chosen. stateTicks is reused as the loop
     * counter, so the bonus timer in awardPoints continues from wherever this loop stops.
     */
    private void lockRandomJewel() {
        short cell = (short) (Dice.roll(columns * rowCount) + 1 * columns);
        stateTicks = 0;
        do {
            stateTicks++;
            // Types 1 and 2 become a locked 21..29 tile of a rolled colour. A linked pair moves
            // both halves into the locked pair band 48..56. Any other tile moves to 21..29 with
            // its own colour, e.g. 5 becomes 23. checkLanded treats both locked bands as
            // unrotatable.
            if (board[cell].slotType == 1) {
                board[cell].slotType = (byte) (Dice.roll(9) + 18 + 3);
            } else if (board[cell].slotType == 2) {
                board[cell].slotType = (byte) (Dice.roll(9) + 18 + 3);
            } else if (board[cell].orientation != 0) {
                switch (board[cell].orientation) {
                    case 1:
                        board[cell + 1].slotType = (byte) ((board[cell + 1].slotType - 3) % 9 + 3 + 45);
                        break;
                    case 2:
                        board[cell - 1].slotType = (byte) ((board[cell - 1].slotType - 3) % 9 + 3 + 45);
                        break;
                    case 3:
                        board[cell - columns].slotType = (byte) ((board[cell - columns].slotType - 3) % 9 + 3 + 45);
                        break;
                    case 4:
                        board[cell + columns].slotType = (byte) ((board[cell + columns].slotType - 3) % 9 + 3 + 45);
                }
                board[cell].slotType = (byte) ((board[cell].slotType - 3) % 9 + 3 + 45);
            } else {
                board[cell].slotType = (byte) ((board[cell].slotType - 3) % 9 + 3 + 18);
            }
        } while (stateTicks <= 60 && (board[cell].slotType == 0 || board[cell].kind == 1));

        // active starts the lock flash, which drawPlacedTiles draws with animation 44 and
        // checkFlashes clears after one play.
        board[cell].active = true;
        lockPending = false;
        lockFlashing = true;
        lockSoundPending = true;
    }

    /**
     * Rolls a new tile for cells[index], steered by columnFlags. It can create linked pairs with
     * the right neighbour or the cell below, then hands the tile to processCell for the band caps
     * and level rules. It works on board or refillCells. placeTile decides whether the new tile is
     * snapped to its grid spot, and the tile always ends with kind 0.
     */
    private void fillCell(int index, boolean allowSpecials, boolean placeTile, SlotRenderer[] cells) {
        byte roll;
        // Completes a vertical pair. The cell below expects its partner above (orientation 3), so
        // this top-row cell copies its type and points down (4).
        if (index < columns * 1 && cells[index + columns].orientation == 3) {
            cells[index].slotType = cells[index + columns].slotType;
            cells[index].orientation = 4;
            cells[index].kind = 0;
        } else {
            // An ordinary column, or a column flagged 7 whose right neighbour is not also 7 (or
            // that is the last column), gets a plain roll. Columns flagged 11, or a 7-7 pair, take
            // the branch that can make pairs.
            if (columnFlags[index % columns] != 11 && (index % columns == columns - 1 || columnFlags[index % columns] != 7 || columnFlags[(index + 1) % columns] != 7)) {
                // Three rolls in five set a type from 0 to 8, which the slotType < 3 step below
                // may replace. Otherwise the type is 3 to 38, and half of the 21..29 locked
                // results fold down to their plain colour 3..11.
                if ((byte) Dice.roll(5) < 3) {
                    cells[index].slotType = (byte) Dice.roll(9);
                } else {
                    cells[index].slotType = (byte) (Dice.roll(36) + 3);
                    if (cells[index].slotType >= 21 && cells[index].slotType <= 29 && (byte) Dice.roll(2) == 0) {
                        cells[index].slotType -= 18;
                    }
                }

                if (placeTile) {
                    setTilePosition(index, 0, cells);
                }

                cells[index].orientation = 0;
            } else {
                // Two rolls in ten make a pair-band tile: 39..47, or 48..56 when specials are
                // allowed and the specials roll is 5 or 6. A roll of 9 gives 1 to 38. Any other
                // roll leaves slotType as it was.
                if ((roll = (byte) Dice.roll(10)) < 2) {
                    byte variant = 0;
                    if (allowSpecials) {
                        variant = (byte) Dice.roll(7);
                    }

                    cells[index].slotType = (byte) (Dice.roll(9) + 3);
                    cells[index].orientation = 0;
                    if (variant < 5) {
                        cells[index].slotType = (byte) (cells[index].slotType + 9 * 4);
                    } else {
                        cells[index].slotType = (byte) (cells[index].slotType + 45);
                    }

                    // Under flag 11 the tile gets orientation 3, so its partner is expected in the
                    // cell above.
                    if (columnFlags[index % columns] == 11) {
                        cells[index].orientation = 3;
                        if (placeTile) {
                            setTilePosition(index, 0, cells);
                        }

                        cells[index].kind = 0;
                    } else if (cells[index + 1].orientation == 0 && puzzle == 1 && columnFlags[index % columns] == 7 && columnFlags[(index + 1) % columns] == 7) {
                        cells[index + 1].slotType = cells[index].slotType;
                        cells[index].orientation = 1;
                        cells[index + 1].orientation = 2;
                        if (placeTile) {
                            setTilePosition(index, 0, cells);
                            setTilePosition(index + 1, 0, cells);
                        }

                        columnFlags[index % columns] = 0;
                        columnFlags[(index + 1) % columns] = 0;
                    } else if (cells[index].orientation == 0) {
                        cells[index].slotType = 6;
                        cells[index].orientation = 0;
                    }
                } else if (roll > 8) {
                    cells[index].slotType = (byte) (Dice.roll(38) + 1);
                    cells[index].orientation = 0;
                }
            }


            // Types 0 to 2 are rerolled into 12..61. Rolls of 60 and 61 become type 1, which the
            // scans treat as a wild tile. Rolls of 57 to 59 become type 2, which never matches
            // until a rotation rerolls it. Without specials both become plain 6.
            if (cells[index].slotType < 3) {
                cells[index].slotType = (byte) (Dice.roll(50) + 9 + 3);
                if (cells[index].slotType == 61 || cells[index].slotType == 60) {
                    cells[index].slotType = 1;
                    if (!allowSpecials) {
                        cells[index].slotType = 6;
                        cells[index].orientation = 0;
                    }
                }

                if (cells[index].slotType == 57 || cells[index].slotType == 58 || cells[index].slotType == 59) {
                    cells[index].slotType = 2;
                    if (!allowSpecials) {
                        cells[index].slotType = 6;
                        cells[index].orientation = 0;
                    }
                }

                // After setup (stage other than 0) any tile reaching this reroll becomes plain
                // 3..11, so the pair cases below apply only while the board is first built.
                if (stage != 0) {
                    cells[index].slotType = (byte) (Dice.roll(9) + 3);
                } else if (cells[index].slotType >= 39 && cells[index].slotType <= 47) {
                    // A 39..47 roll pairs with its right neighbour when this cell is below the top
                    // row, not in the last column, and the neighbour is unlinked; otherwise it
                    // becomes plain 3.
                    if (index % columns != columns - 1 && index >= columns * 1 && cells[index + 1].orientation == 0) {
                        if (cells[index + 1].orientation == 0 && stage == 0) {
                            cells[index + 1].slotType = cells[index].slotType;
                            cells[index].orientation = 1;
                            cells[index + 1].orientation = 2;
                            if (placeTile) {
                                setTilePosition(index, 0, cells);
                                setTilePosition(index + 1, 0, cells);
                            }
                        } else {
                            cells[index].slotType = 4;
                            cells[index + 1].slotType = 5;
                            cells[index].orientation = 0;
                            cells[index + 1].orientation = 0;
                        }
                    } else {
                        cells[index].slotType = 3;
                        cells[index].orientation = 0;
                    }
                }

                // The 48..56 locked pair needs the same room and specials allowed. Otherwise it
                // falls back to plain 7 with 5 beside it, or to a single plain 5 where there is no
                // room.
                if (cells[index].slotType >= 48 && cells[index].slotType <= 56) {
                    if (index % columns != columns - 1 && index >= columns * 1 && cells[index + 1].orientation == 0) {
                        if (cells[index + 1].orientation == 0 && allowSpecials && stage == 0) {
                            cells[index + 1].slotType = cells[index].slotType;
                            cells[index].orientation = 1;
                            cells[index + 1].orientation = 2;
                            if (placeTile) {
                                setTilePosition(index, 0, cells);
                                setTilePosition(index + 1, 0, cells);
                            }
                        } else {
                            cells[index].slotType = 7;
                            cells[index + 1].slotType = 5;
                            cells[index].orientation = 0;
                            cells[index + 1].orientation = 0;
                        }
                    } else {
                        cells[index].slotType = 5;
                        cells[index].orientation = 0;
                    }
                }
            }

            // A plain tile has a 1 in 30 chance of becoming the wild type 1 and 2 in 30 of
            // becoming type 2; processCell may still take these back.
            if (cells[index].slotType >= 3 && cells[index].slotType <= 11) {
                if ((roll = (byte) Dice.roll(30)) == 0) {
                    cells[index].slotType = 1;
                }

                if (roll == 1 || roll == 2) {
                    cells[index].slotType = 2;
                }
            }

            // processCell applies the caps and level rules last, so its limits override everything
            // rolled above.
            processCell(index, false, cells);
        }

        // kind 0 drops any fall, match or refill mark left on the reused cell.
        cells[index].kind = 0;
    }

    /**
     * cells is board or refillCells, but the timed and locked counts always come
     * from board, plus refillCells in mode 2 outside puzzle 0.
     */
    private void processCell(int index, boolean raiseLimit, SlotRenderer[] cells) {
        // Counts timed tiles (30..38, which carry a count and blast their row and column) on the
        // whole board, the refill row included.
        int timedCount = 0;
        for (short cell = 0; cell < (short) (columns * (rowCount + 1)); cell++) {
            if (board[cell].slotType >= 30 && board[cell].slotType <= 38) {
                ++timedCount;
            }
        }

        if (mode == 2 && puzzle != 0) {
            for (short cell = 0; cell < (short) refillCells.length; cell++) {
                if (refillCells[cell].slotType >= 30 && refillCells[cell].slotType <= 38) {
                    ++timedCount;
                }
            }
        }

        // A new timed tile starts with count 5, 8 or 10. When more than two timed tiles already
        // exist it is turned back into a plain tile; with cells being board, the count includes
        // the tile itself.
        if (cells[index].slotType >= 30 && cells[index].slotType <= 38) {
            switch ((byte) Dice.roll(3)) {
                case 0:
                    cells[index].count = 5;
                    break;
                case 1:
                    cells[index].count = 8;
                    break;
                case 2:
                    cells[index].count = 10;
                    break;
                default:
                    break;
            }
            if (timedCount > 2) {
                normalizeRange30(index, cells);
            }
        }

        // The cap on 21..29 and 48..56 cells is 4 by default, 6 in puzzle 0 when raiseLimit is set,
        // and 2 or 3 in puzzle 2.
        int limit = 4;
        switch (puzzle) {
            case 0:
                if (raiseLimit) {
                    limit = 6;
                }
                break;
            case 2:
                limit = Dice.roll(2) + 2;
                break;
            default:
                break;
        }

        // The locked count skips the refill row, unlike the timed count above.
        int lockedCount = 0;
        for (short cell = (short) (columns * (rowCount + 1) - 1); cell >= columns * 1; cell--) {
            if (board[cell].slotType >= 21 && board[cell].slotType <= 29 || board[cell].slotType >= 48 && board[cell].slotType <= 56) {
                ++lockedCount;
            }
        }

        if (mode == 2 && puzzle != 0) {
            for (short cell = 0; cell < (short) refillCells.length; cell++) {
                if (refillCells[cell].slotType >= 21 && refillCells[cell].slotType <= 29 || refillCells[cell].slotType >= 48 && refillCells[cell].slotType <= 56) {
                    ++lockedCount;
                }
            }
        }

        // Past the cap, a new locked tile is unlocked to its plain colour, and a 48..56 pair is
        // broken with its partner.
        if (lockedCount >= limit && (cells[index].slotType >= 21 && cells[index].slotType <= 29 || cells[index].slotType >= 48 && cells[index].slotType <= 56)) {
            normalizeRange21(index, cells);
            resolveStackMatch(index, cells);
        }

        // Without specialsAllowed, only the plain band, 21..29 and 39..47 survive. For example, 50
        // becomes 2 + 3 + 36 = 41, and specials are rerolled.
        if (!specialsAllowed) {
            if (cells[index].slotType >= 12 && cells[index].slotType <= 20 || cells[index].slotType >= 30 && cells[index].slotType <= 38) {
                cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
                cells[index].orientation = 0;
            }

            if (cells[index].slotType >= 48 && cells[index].slotType <= 56) {
                cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3 + 36);
            }

            if (cells[index].slotType == 2 || cells[index].slotType == 1) {
                cells[index].slotType = (byte) (Dice.roll(9) + 3);
            }
        }

        // In mode 2 puzzles 1 and 2 no pairs survive: 39..47 and 48..56 tiles are flattened along
        // with their partners. Puzzle 2 also keeps colours within the first six.
        if (mode == 2) {
            if (puzzle != 0) {
                resolveSideMatch(index, cells);
                resolveStackMatch(index, cells);
            }

            if (puzzle == 2) {
                clampCellType(index, 6, cells);
            }
        }

        if (mode == 0 || mode == 1) {
            if (puzzle == 0) {
                // These cases fall through on purpose: a lower level applies every restriction of
                // the higher ones down to case 5.
                switch (level) {
                    case 1:
                        rerollTypeTwo(index, cells);
                        rerollTypeOne(index, cells);
                        normalizeRange12(index, cells);
                        clampCellType(index, AnimationData.levelJewelColors[0], cells);
                    case 2:
                        rerollTypeTwo(index, cells);
                        rerollTypeOne(index, cells);
                    case 3:
                        resolveSideMatch(index, cells);
                        clampCellType(index, AnimationData.levelJewelColors[2], cells);
                    case 4:
                        normalizeRange21(index, cells);
                        resolveStackMatch(index, cells);
                    case 5:
                        normalizeRange30(index, cells);
                        clampCellType(index, AnimationData.levelJewelColors[4], cells);
                        capTimer(index, 10, cells);
                        break;
                    case 6:
                        capTimer(index, 10, cells);
                        break;
                    case 7:
                        capTimer(index, 8, cells);
                        break;
                    case 8:
                        capTimer(index, 5, cells);
                }
            }

            // Puzzle 2 drops 12..20 tiles and 39..47 pairs, and widens the colour range from 6 at
            // level 1 to 9 from level 6.
            if (puzzle == 2) {
                normalizeRange12(index, cells);
                resolveSideMatch(index, cells);
                switch (level) {
                    case 1:
                        clampCellType(index, 6, cells);
                        break;
                    case 2:
                    case 3:
                        clampCellType(index, 7, cells);
                        break;
                    case 4:
                    case 5:
                        clampCellType(index, 8, cells);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        clampCellType(index, 9, cells);
                }
            }

            if (puzzle == 1) {
                // Case 2, and cases 7 to 3 falling through, reach resolveStackMatch after the switch.
                // Case 8 applies everything itself and returns, as do levels outside 2..8.
                switch (level) {
                    case 2:
                        break;
                    case 7:
                        normalizeRange12(index, cells);
                    case 6:
                        normalizeRange30(index, cells);
                    case 5:
                        rerollTypeTwo(index, cells);
                        rerollTypeOne(index, cells);
                    case 4:
                        resolveSideMatch(index, cells);
                    case 3:
                        normalizeRange21(index, cells);
                        break;
                    case 8:
                        normalizeRange12(index, cells);
                        rerollTypeTwo(index, cells);
                        rerollTypeOne(index, cells);
                        resolveSideMatch(index, cells);
                        normalizeRange21(index, cells);
                        resolveStackMatch(index, cells);
                        normalizeRange30(index, cells);
                        clampCellType(index, 6, cells);
                        return;
                    default:
                        return;
                }

                resolveStackMatch(index, cells);
            }
        }
    }

    /**
     * Keeps a tile's colour within the first limit colours of its band of nine; types 1 and 2 pass
     * untouched. Example: limit 6 and type 28 give position 25 % 9 + 3 = 10, which is above 8, so
     * the tile becomes 21 + roll(6) in the same band.
     */
    private void clampCellType(int index, int limit, SlotRenderer[] cells) {
        if (cells[index].slotType < 3 && cells[index].slotType != 0) {
            return;
        }

        if (cells[index].slotType <= 9) {
            if (cells[index].slotType > limit + 2) {
                cells[index].slotType = (byte) (Dice.roll(limit) + 3);
            }
        } else if ((cells[index].slotType - 3) % 9 + 3 > 2 + limit) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) / 9 * 9 + 3 + Dice.roll(limit));
        }
    }

    private void rerollTypeTwo(int index, SlotRenderer[] cells) {
        if (cells[index].slotType == 2) {
            cells[index].slotType = (byte) (Dice.roll(9) + 3);
        }
    }

    private void rerollTypeOne(int index, SlotRenderer[] cells) {
        if (cells[index].slotType == 1) {
            cells[index].slotType = (byte) (Dice.roll(9) + 3);
        }
    }

    /**
     * Folds a 12..20 tile back to the plain colour with the same position, e.g. 12 becomes 3.
     */
    private static void normalizeRange12(int index, SlotRenderer[] cells) {
        if (cells[index].slotType >= 12 && cells[index].slotType <= 20) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
        }
    }

    /**
     * Breaks a 39..47 pair. This half becomes plain, and the partner found by orientation (1
     * right, 2 left, 3 above, 4 below) is folded too, unlinked and clamped to six colours. The
     * guard for 3 keeps row 0 from reading above the board.
     */
    private void resolveSideMatch(int index, SlotRenderer[] cells) {
        if (cells[index].slotType >= 39 && cells[index].slotType <= 47) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
            switch (cells[index].orientation) {
                case 1:
                    cells[index + 1].slotType = (byte) ((cells[index + 1].slotType - 3) % 9 + 3);
                    cells[index + 1].orientation = 0;
                    clampCellType(index + 1, 6, cells);
                    break;
                case 2:
                    cells[index - 1].slotType = (byte) ((cells[index - 1].slotType - 3) % 9 + 3);
                    cells[index - 1].orientation = 0;
                    clampCellType(index - 1, 6, cells);
                    break;
                case 3:
                    if (index >= columns) {
                        cells[index - columns].slotType = (byte) ((cells[index - columns].slotType - 3) % 9 + 3);
                        cells[index - columns].orientation = 0;
                        clampCellType(index - columns, 6, cells);
                    }
                    break;
                case 4:
                    cells[index + columns].slotType = (byte) ((cells[index + columns].slotType - 3) % 9 + 3);
                    cells[index + columns].orientation = 0;
                    clampCellType(index + columns, 6, cells);
                    break;
            }

            cells[index].orientation = 0;
        }
    }

    private static void normalizeRange21(int index, SlotRenderer[] cells) {
        if (cells[index].slotType >= 21 && cells[index].slotType <= 29) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
        }
    }

    /**
     * Same as resolveSideMatch for the locked pair band 48..56, so both halves become plain and
     * free to rotate.
     */
    private void resolveStackMatch(int index, SlotRenderer[] cells) {
        if (cells[index].slotType >= 48 && cells[index].slotType <= 56) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
            switch (cells[index].orientation) {
                case 1:
                    cells[index + 1].slotType = (byte) ((cells[index + 1].slotType - 3) % 9 + 3);
                    cells[index + 1].orientation = 0;
                    clampCellType(index + 1, 6, cells);
                    break;
                case 2:
                    cells[index - 1].slotType = (byte) ((cells[index - 1].slotType - 3) % 9 + 3);
                    cells[index - 1].orientation = 0;
                    clampCellType(index - 1, 6, cells);
                    break;
                case 3:
                    if (index >= columns) {
                        cells[index - columns].slotType = (byte) ((cells[index - columns].slotType - 3) % 9 + 3);
                        cells[index - columns].orientation = 0;
                        clampCellType(index - columns, 6, cells);
                    }
                    break;
                case 4:
                    cells[index + columns].slotType = (byte) ((cells[index + columns].slotType - 3) % 9 + 3);
                    cells[index + columns].orientation = 0;
                    clampCellType(index + columns, 6, cells);
                    break;
            }

            cells[index].orientation = 0;
        }
    }

    private static void normalizeRange30(int index, SlotRenderer[] cells) {
        if (cells[index].slotType >= 30 && cells[index].slotType <= 38) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
        }
    }

    /**
     * Lowers a timed tile's count to limit when it is at or above it, e.g. limit 5 turns count 8
     * into 5. Other tiles are left alone.
     */
    private static void capTimer(int index, int limit, SlotRenderer[] cells) {
        if (cells[index].count >= limit && cells[index].slotType >= 30 && cells[index].slotType <= 38) {
            cells[index].count = (byte) limit;
        }
    }

    /**
     * Repairs pair links after tiles move. An empty cell loses its orientation, a half whose
     * partner's type differs is folded to plain, and a half whose partner no longer points back is
     * unlinked. Each play cell is then snapped to its grid position; the refill row is not
     * touched.
     */
    private void updateAllCells() {
        for (short cell = columns; cell < columns * (rowCount + 1); cell++) {
            if (board[cell].slotType == 0) {
                board[cell].orientation = 0;
            }

            switch (board[cell].orientation) {
                case 1:
                    if (board[cell].slotType != board[cell + 1].slotType) {
                        board[cell].slotType = (byte) ((board[cell].slotType - 3) % 9 + 3);
                    }

                    if (board[cell + 1].orientation != 2) {
                        board[cell].orientation = 0;
                    }
                    break;
                case 2:
                    if (board[cell].slotType != board[cell - 1].slotType) {
                        board[cell].slotType = (byte) ((board[cell].slotType - 3) % 9 + 3);
                    }

                    if (board[cell - 1].orientation != 1) {
                        board[cell].orientation = 0;
                    }
                    break;
                case 3:
                    if (board[cell].slotType != board[cell - columns].slotType) {
                        board[cell].slotType = (byte) ((board[cell].slotType - 3) % 9 + 3);
                    }

                    if (board[cell - columns].orientation != 4) {
                        board[cell].orientation = 0;
                    }
                    break;
                case 4:
                    // Cells in the bottom row have no cell below, so a downward link there is left
                    // as it stands.
                    if (cell < columns * (1 + rowCount) - columns) {
                        if (board[cell].slotType != board[cell + columns].slotType) {
                            board[cell].slotType = (byte) ((board[cell].slotType - 3) % 9 + 3);
                        }

                        if (board[cell + columns].orientation != 3) {
                            board[cell].orientation = 0;
                        }
                    }
            }

            setTilePosition(cell, 0, board);
        }
    }

    /**
     * Loads pattern patternIdx's width * height symbols (the size of sprite sizeIdx) into
     * bonusCells in order. -1 empties the bonus cell at that index, and a symbol of kind 1 sets up
     * the matching bonusCells entry with count 10. width * height must fit both arrays.
     */
    private void loadSequence(int sizeIdx, int patternIdx) {
        short width = AnimationData.spriteWidth[sizeIdx];
        short height = AnimationData.spriteHeight[sizeIdx];
        for (short i = 0; i < width * height; i++) {
            byte symbol = AnimationData.seqRuns[patternIdx][i];
            if (symbol == -1) {
                bonusCells[i].slotType = 0;
            } else {
                short colorIndex = AnimationData.seqRunCounts[patternIdx][symbol];

                if (AnimationData.seqSymbols[patternIdx][symbol] == 1) {
                    bonusCells[i].kind = 0;
                    bonusCells[i].orientation = 0;
                    bonusCells[i].count = 10;
                    bonusCells[i].slotType = AnimationData.colorData[colorIndex];
                }
            }
        }

        // Queue entries past the pattern are emptied up to bonusCells' full length, so no tile
        // from an earlier round remains in them.
        for (short j = (short) (width * height); j < AnimationData.levelSequencePearls[7] * 5 + 5; j++) {
            bonusCells[j].slotType = 0;
        }
    }

    /**
     * Writes a width*height pattern into the board starting one row down (row 0 is skipped). Every
     * written cell has kind and orientation reset and count set. Entries of -1 stay empty, and
     * only symbols of kind 1 get a color.
     */
    private void loadPattern(int sizeIdx, int patternIdx, int count) {
        short width = AnimationData.spriteWidth[sizeIdx];
        short height = AnimationData.spriteHeight[sizeIdx];

        for (short pos = 0; pos < width * height; pos++) {
            byte symbol = AnimationData.seqRuns[patternIdx][pos];
            // Positions are written linearly from row 1, so the pattern's rows line up with board
            // rows only when width equals columns.
            short cell = (short) (pos + columns * 1);
            this.board[cell].slotType = 0;
            this.board[cell].kind = 0;
            this.board[cell].orientation = 0;
            this.board[cell].count = (byte) count;

            if (symbol == -1) {
                this.board[cell].slotType = 0;
            } else {
                short colorIndex = AnimationData.seqRunCounts[patternIdx][symbol];

                if (AnimationData.seqSymbols[patternIdx][symbol] == 1) {
                    this.board[cell].slotType = AnimationData.colorData[colorIndex];
                    // the colour index decides which half of a linked pair the cell is: 1 left,
                    // 2 right, 3 lower, 4 upper
                    switch (colorIndex) {
                        case 1:
                        case 6:
                        case 14:
                        case 21:
                        case 26:
                        case 33:
                        case 38:
                        case 48:
                        case 53:
                        case 60:
                        case 66:
                        case 74:
                        case 81:
                        case 87:
                        case 94:
                        case 100:
                        case 110:
                        case 116:
                            this.board[cell].orientation = 1;
                            break;
                        case 2:
                        case 7:
                        case 15:
                        case 22:
                        case 27:
                        case 34:
                        case 39:
                        case 49:
                        case 54:
                        case 61:
                        case 67:
                        case 75:
                        case 82:
                        case 88:
                        case 95:
                        case 101:
                        case 111:
                        case 117:
                            this.board[cell].orientation = 2;
                            break;
                        case 3:
                        case 8:
                        case 16:
                        case 23:
                        case 28:
                        case 35:
                        case 40:
                        case 50:
                        case 55:
                        case 62:
                        case 68:
                        case 76:
                        case 83:
                        case 89:
                        case 96:
                        case 102:
                        case 112:
                        case 118:
                            this.board[cell].orientation = 3;
                            break;
                        case 4:
                        case 9:
                        case 17:
                        case 24:
                        case 29:
                        case 36:
                        case 41:
                        case 51:
                        case 56:
                        case 63:
                        case 69:
                        case 77:
                        case 84:
                        case 90:
                        case 97:
                        case 103:
                        case 113:
                        case 119:
                            this.board[cell].orientation = 4;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing while images are loading. Otherwise it sizes the board for the layout, fills it,
     * then runs the per-mode and per-puzzle setup. In mode 2 that setup sends or applies the board
     * over the network.
     */
    private void initLevel(byte layout, Dice dice, boolean allowSpecials) {
        // stateTicks restarts for whatever stage follows, whether or not the board is built on
        // this call.
        stateTicks = 0;
        if (!loading) {
            // rowCount excludes the top row. Layouts 1 to 3 use 6 columns, so columnFlags' 8
            // entries always cover a row.
            switch (layout) {
                case 0:
                    rowCount = 8;
                    columns = 8;
                    // cursorOriginX and cursorOriginY are the cursor's pixel position at row 1,
                    // column 0; boardOffsetX and boardOffsetY shift the board for the layout.
                    this.cursorOriginX = 7;
                    this.cursorOriginY = 8;
                    this.cursorX = this.cursorOriginX;
                    this.cursorY = this.cursorOriginY;
                    boardOffsetX = 12;
                    boardOffsetY = 6;
                    break;
                case 1:
                    rowCount = 8;
                    columns = 6;
                    this.cursorOriginX = 49;
                    this.cursorOriginY = 8;
                    this.cursorX = this.cursorOriginX;
                    this.cursorY = this.cursorOriginY;
                    boardOffsetX = 54;
                    boardOffsetY = 6;
                    break;
                case 2:
                    rowCount = 6;
                    columns = 6;
                    this.cursorOriginX = 49;
                    this.cursorOriginY = 8;
                    this.cursorX = this.cursorOriginX;
                    this.cursorY = this.cursorOriginY;
                    boardOffsetX = 54;
                    boardOffsetY = 6;
                    break;
                case 3:
                    rowCount = 6;
                    columns = 6;
                    this.cursorOriginX = 54;
                    this.cursorOriginY = 8;
                    this.cursorX = this.cursorOriginX;
                    this.cursorY = this.cursorOriginY;
                    boardOffsetX = 58;
                    boardOffsetY = 6;
                    break;
                default:
                    break;
            }

            // In mode 2 the board is rebuilt only while active and not yet sent (boardSent). Otherwise
            // the existing cells are kept.
            if (mode != 2 || active && !boardSent) {
                short i;
                // columns * (1 + rowCount) counts the top row plus the play rows, for example 8 *
                // 9 = 72 on layout 0. This is why board and boardBackup hold 72.
                for (i = 0; i < columns * (1 + rowCount); i++) {
                    // Every cell gets a new SlotRenderer, so no mark, link or count from the
                    // previous round carries over.
                    this.board[i] = new SlotRenderer();
                }

                for (i = 0; i < 4; i++) {
                    this.pieceCells[i] = new SlotRenderer();
                }

                // Random refill cells are made only in mode 2, outside puzzle 0, on the side without
                // boardReceived.
                if (!boardReceived && mode == 2 && puzzle != 0) {
                    for (i = 0; i < refillCells.length; i++) {
                        refillCells[i] = new SlotRenderer();
                        refillCells[i].slotType = (byte) (3 + Dice.roll(6));
                    }
                }

                if (!bonusPlaced) {
                    for (i = 0; i < AnimationData.levelSequencePearls[7] * 5 + 5; i++) {
                        bonusCells[i] = new SlotRenderer();
                        bonusCells[i].slotType = (byte) (3 + Dice.roll(6));
                        if (bonusCells[i].slotType > 9) {
                            // For types above 9, (type - 3) % 9 + 3 is the position within a group
                            // of nine. If it exceeds jewelColors + 2, a new value is rolled
                            // inside the same group. Example: type 19 gives 16 % 9 + 3 = 10 > 8,
                            // so it becomes 3 + 9 + roll.
                            if ((bonusCells[i].slotType - 3) % 9 + 3 > 2 + this.jewelColors) {
                                bonusCells[i].slotType = (byte) (3
                                        + (bonusCells[i].slotType - 3) / 9 * 9 + Dice.roll(this.jewelColors));
                            }
                        } else if (bonusCells[i].slotType > this.jewelColors + 2) {
                            bonusCells[i].slotType = (byte) (3 + Dice.roll(this.jewelColors));
                        }

                        // Queue cells stack upward from y 103 in 20 px steps at x -38, beside the
                        // board.
                        bonusCells[i].y = (short) (103 - i * 20);
                        bonusCells[i].x = -38;
                        bonusPlaced = true;
                    }
                }

                for (i = 0; i < 6; i++) {
                    bonusSprites[i] = new SlotRenderer();
                }

                // Filling runs from the last index back to 0, so the right and lower neighbours
                // that fillCell inspects for pairing are already built.
                for (i = (short) (columns * (1 + rowCount) - 1); i >= 0; i--) {
                    if (this.board[i].slotType == 0) {
                        this.fillCell(i, allowSpecials, true, this.board);
                    }
                }

                if (mode == 0) {
                    if (puzzle == 3) {
                        this.loadPattern(level - 1, level - 1, 10);
                    }

                    if (puzzle == 0) {
                        int count = 10;
                        // Level 8 loads its puzzle 0 pattern with count 5 instead of 10.
                        if (level == 8) {
                            count = 5;
                        }
                        this.loadPattern(level + 7, level + 7, count);
                    }

                    if (puzzle == 2) {
                        // Puzzle 2 uses sprite size level + 15 but pattern level + 23.
                        this.loadPattern(level + 15, level + 23, 10);
                        this.loadSequence(level + 15, level + 15);
                    }

                    // The top row is emptied after a pattern load. For puzzles other than 3, the
                    // next step refills it from columnFlags.
                    for (i = 0; i < columns * 1; i++) {
                        this.board[i].slotType = 0;
                        this.board[i].orientation = 0;
                    }
                }

                // Outside puzzle 3 the top row takes columnFlags' current entries as its tile
                // types, so the first refills come from that seed.
                if (puzzle != 3) {
                    for (i = 0; i < columns; i++) {
                        this.board[i].slotType = this.columnFlags[i];
                        this.board[i].orientation = 0;
                    }
                }

                if (puzzle == 0 || puzzle == 2) {
                    // Rebuilds until markMatches(true, true, true) returns false. Cells marked
                    // kind 3 or 5 are refilled, and for kind 12 the cell one row above is
                    // refilled.
                    do {
                        this.markLineMatches();
                        this.clearSpecialMatches();

                        for (i = 0; i < columns * (1 + rowCount); i++) {
                            if (this.board[i].kind == 3 || this.board[i].kind == 5) {
                                this.fillCell(i, allowSpecials, true, this.board);
                            }

                            // The i >= columns guard keeps i - columns from going below zero.
                            if (i >= columns && this.board[i].kind == 12) {
                                this.fillCell(i - columns, allowSpecials, true, this.board);
                            }
                        }
                    } while (this.markMatches(true, true, true));
                }

                // updateAllCells then repairs pair links broken by the refills and snaps every
                // play cell to the grid.
                this.updateAllCells();
                // The cursor starts at the top-left block of the play area.
                cursorRow = 1;
                cursorCol = 0;
                if (!isHost && mode == 2) {
                    // Message type 4 with tag 11 is sent once the board is built, only by the guest.
                    NetworkClient.getInstance().send((byte) 4, new byte[]{11});
                }
            }
        }

        // Mode setup runs on every call once loading ends, even when mode 2 kept the existing
        // cells.
        if (!loading) {
            switch (mode) {
                case 0:
                case 1:
                    switch (puzzle) {
                        case 0:
                            stage = 17;
                            // Puzzle 0 goes straight to stage 17 without restoring or previewing.
                            return;
                        case 1:
                            this.spawnPiece();
                            break;
                        case 2:
                            this.refreshPreview(true);
                            break;
                        case 3:
                            // Puzzle 3 copies the starting board so undo can restore it.
                            for (short cell = 0; cell < columns * (1 + rowCount); cell++) {
                                this.boardBackup[cell] = new SlotRenderer();
                            }

                            for (short cell = 0; cell < columns * (1 + rowCount); cell++) {
                                this.boardBackup[cell].slotType = this.board[cell].slotType;
                                this.boardBackup[cell].kind = this.board[cell].kind;
                                this.boardBackup[cell].orientation = this.board[cell].orientation;
                            }
                            break;
                        default:
                            // Puzzles outside 0..3 return without moving to stage 17.
                            return;
                    }

                    stage = 17;
                    return;
                case 2:
                    // Each mode 2 setup pass clears the lock, combo and claim flags before the
                    // puzzle-specific exchange.
                    lockPending = false;
                    comboPending = false;
                    peerClaimed = false;
                    short cell;
                    byte[] packet;
                    switch (puzzle) {
                        case 0:
                            if (isHost) {
                                // The host sends only once the guest is ready and it has not sent
                                // yet; the setup is repeated on later ticks until then.
                                if (active && !boardSent && guestReady) {
                                    try {
                                        // Byte 0 of the packet is the tag 5 and the boardPacket
                                        // bytes follow, so the payload is shifted by one.
                                        packet = new byte[boardPacket.length + 1];
                                        System.arraycopy(boardPacket, 0, packet, 1, boardPacket.length);
                                        packet[0] = 5;
                                        NetworkClient.getInstance().send((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    boardSent = true;
                                }

                                if (!active) {
                                    stage = 17;
                                    return;
                                }
                            } else if (boardReceived) {
                                // The guest answers with {2, 0, 0} once the board has arrived and
                                // enters stage 17.
                                NetworkClient.getInstance().send((byte) 4, new byte[]{2, 0, 0});
                                stage = 17;
                                return;
                            }
                            break;
                        case 1:
                            if (isHost) {
                                if (active && !boardSent && guestReady) {
                                    // boardPacket holds slot types in its first columns * (1 +
                                    // rowCount) bytes and orientations in the next equal run. The
                                    // boardReceived branch below reads it back in the same layout.
                                    for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                        boardPacket[cell] = this.board[cell].slotType;
                                        boardPacket[cell + columns * (1 + rowCount)] = this.board[cell].orientation;
                                        this.board[cell].count = 10;
                                    }

                                    try {
                                        packet = new byte[boardPacket.length + 1];
                                        System.arraycopy(boardPacket, 0, packet, 1, boardPacket.length);
                                        packet[0] = 5;
                                        NetworkClient.getInstance().send((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    // The refill cells follow the board, then the first target is
                                    // drawn, which spawnPiece also sends to the guest.
                                    GameScreen.sendRefillCells();
                                    this.spawnPiece();
                                    boardSent = true;
                                }

                                if (!active) {
                                    boardSent = false;
                                    stage = 17;
                                    return;
                                }
                            } else if (boardReceived) {
                                for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                    this.board[cell].slotType = boardPacket[cell];
                                    this.board[cell].orientation = boardPacket[cell + columns * (1 + rowCount)];
                                    this.board[cell].count = 10;
                                }

                                this.spawnPiece();
                                NetworkClient.getInstance().send((byte) 4, new byte[]{2});
                                boardSent = false;
                                stage = 17;
                                return;
                            }
                            break;
                        case 2:
                            if (isHost) {
                                if (active && !boardSent && guestReady) {
                                    try {
                                        // Puzzle 2 sends every queue type with tag 10 before the
                                        // board, so both sides hold the same queue.
                                        packet = new byte[bonusCells.length + 1];

                                        for (int i = 0; i < bonusCells.length; i++) {
                                            packet[i + 1] = bonusCells[i].slotType;
                                        }

                                        packet[0] = 10;
                                        NetworkClient.getInstance().send((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                        boardPacket[cell] = this.board[cell].slotType;
                                        boardPacket[cell + columns * (1 + rowCount)] = this.board[cell].orientation;
                                    }

                                    try {
                                        packet = new byte[boardPacket.length + 1];
                                        System.arraycopy(boardPacket, 0, packet, 1, boardPacket.length);
                                        packet[0] = 5;
                                        NetworkClient.getInstance().send((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    GameScreen.sendRefillCells();
                                    // refreshPreview flips allowMoves in mode 2, so the assignment
                                    // after it fixes the host as the side that moves first.
                                    this.refreshPreview(false);
                                    allowMoves = true;
                                    boardSent = true;
                                }

                                if (!active) {
                                    stage = 17;
                                    return;
                                }
                            } else if (boardReceived) {
                                for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                    this.board[cell].slotType = boardPacket[cell];
                                    this.board[cell].orientation = boardPacket[cell + columns * (1 + rowCount)];
                                }

                                this.refreshPreview(false);
                                // The guest starts without the move after refreshPreview's flip,
                                // and then announces that it has applied the board.
                                allowMoves = false;
                                NetworkClient.getInstance().send((byte) 4, new byte[]{2});
                                stage = 17;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Steps the dissolve animations 45 and 46 during stages 10 and 14. When they wrap it clears
     * the marks and moves stage 10 on to 9. It also runs the bonus animation 47 and empties the
     * preview and piece cells at its fourth step.
     */
    private void advanceDissolve() {
        if (stage == 10 || stage == 14) {
            // frameStart[n+1] - frameStart[n] is the frame count of animation n, so this minus 1
            // is its last step index. clearing is only set further down and is cleared before this
            // method returns, so it is always false here.
            if (!clearing && AnimationData.animStep[45] < AnimationData.frameStart[46] - AnimationData.frameStart[45] - 1) {
                AnimationData.animStep[45]++;
                AnimationData.animStep[46]++;
                // With difficulty 2 the threshold is 100 against a starting timer of 1000. Sound
                // 10 plays once for each counter blast, and only while sound effects are on.
                if (timer > difficulty * 50) {
                    if (this.blastTriggered) {
                        if (GameScreen.sfxOn) {
                            SoundEffects.playSound(10, false);
                            this.blastTriggered = false;
                        }
                    } else if (stage != 14 && SoundEffects.getPendingIndex() != 10 && GameScreen.sfxOn) {
                        if (peerClaimed) {
                            // Sound 12 is only for mode 2 puzzle 1, and only if it is not already
                            // pending.
                            if (SoundEffects.getPendingIndex() != 12 && mode == 2 && puzzle == 1) {
                                SoundEffects.playSound(12, false);
                            }
                        } else if (SoundEffects.getPendingIndex() != 6) {
                            SoundEffects.playSound(6, false);
                        }
                    }
                }
            } else {
                AnimationData.animStep[45] = 0;
                AnimationData.animStep[46] = 0;
                clearing = true;
                this.clearMarks(false);
                if (stage == 14) {
                    // In stage 14 the wrap takes one tick back off stateTicks, so the end
                    // sequence's counter stands still on that call.
                    stateTicks--;
                }
            }
        }

        // Animation 47 runs only while either puzzle's bonus is armed. Otherwise it is held at step 0.
        if ((sequenceMatched || patternFound) && !dirty && AnimationData.animStep[47] < AnimationData.frameStart[48] - AnimationData.frameStart[47] - 1) {
            AnimationData.animStep[47]++;
        } else {
            dirty = true;
            AnimationData.animStep[47] = 0;
        }

        // At step 4 of animation 47 the queue head and the piece cells are emptied and marked kind
        // 4, so drawSelectedTiles shows them dissolving.
        if (AnimationData.animStep[47] == 4) {
            bonusCells[0].slotType = 0;
            bonusCells[0].kind = 4;

            for (int i = 0; i < 4; i++) {
                this.pieceCells[i].slotType = 0;
                this.pieceCells[i].kind = 4;
            }
        }

        if (clearing) {
            clearing = false;
            if (stage != 14) {
                stage = 9;
            }
        }

        // dirty is reset at the end of every call, so the !dirty test above always passes.
        if (dirty) {
            dirty = false;
        }

    }

    /**
     * Plays animation 50 once while sequenceBlocked or doneFlag is set, then clears both at the wrap.
     */
    private static void advanceBonusIndicator() {
        if (sequenceBlocked || doneFlag) {
            if (AnimationData.animStep[50] < AnimationData.frameStart[51] - AnimationData.frameStart[50] - 1) {
                AnimationData.animStep[50]++;
            } else {
                AnimationData.animStep[50] = 0;
                sequenceBlocked = false;
                doneFlag = false;
            }
        }

    }

    /**
     * Plays the lock flash (animation 44) once per lock. On the wrap it clears active on the
     * flashing cells, which stops drawPlacedTiles from drawing them.
     */
    private void checkFlashes() {
        if (lockFlashing) {
            if (AnimationData.animStep[44] < AnimationData.frameStart[45] - AnimationData.frameStart[44] - 1) {
                AnimationData.animStep[44]++;
                // Sound 10 plays once per lock, only while time is not low.
                if (timer > difficulty * 50 && lockSoundPending && GameScreen.sfxOn) {
                    SoundEffects.playSound(10, false);
                    lockSoundPending = false;
                }
            } else {
                AnimationData.animStep[44] = 0;

                // Starts at index columns, so the top row is never checked. lockFlashing is cleared
                // only if some cell was still active; otherwise the flash animation starts over.
                for (int cell = columns; cell < columns * (rowCount + 1); cell++) {
                    if (this.board[cell].active) {
                        this.board[cell].active = false;
                        lockFlashing = false;
                    }
                }
            }
        }

    }

    /**
     * Advances animations 0 to 42 one frame each, wrapping at their last frame; number 42 is the
     * cursor that drawCursor shows between moves.
     */
    private static void advanceLoopAnimations() {
        for (int i = 0; i <= 42; i++) {
            if (AnimationData.animStep[i] >= AnimationData.frameStart[i + 1] - AnimationData.frameStart[i] - 1) {
                AnimationData.animStep[i] = 0;
            } else {
                AnimationData.animStep[i]++;
            }
        }

    }

    /**
     * Each direction flag moves the 2x2 cursor one cell over two calls, 10 px per call or 15 with
     * fastMove. All four share the static cursorTravel accumulator. Each branch clears the other
     * direction flags, so only one move is ever in progress.
     */
    private void moveCursor() {
        if (keyUp) {
            keyDown = false;
            keyLeft = false;
            keyRight = false;
            keyFire = false;
            if (cursorRow > 1) {
                // The row index changes only on the call where cursorTravel already holds at least
                // 10, which is the second call at either speed. That second step pushes
                // cursorTravel to 20 or 30, past the 19 px pitch, so it snaps in the same call.
                if (cursorTravel >= 10) {
                    --cursorRow;
                }

                if (this.fastMove) {
                    this.cursorY -= 15;
                    cursorTravel += 15;
                } else {
                    this.cursorY -= 10;
                    cursorTravel += 10;
                }

                // The snap replaces the stepped pixel position with the grid position. For
                // example, row 3, column 2 on layout 0 gives y = 19*2 + 8 = 46 and x = 19*2 + 7 =
                // 45.
                if (cursorTravel >= 19) {
                    cursorTravel = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                    this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                    keyUp = false;
                }
            } else {
                // Moving up from row 1 wraps to the last row where a 2x2 block fits, rowCount - 1.
                // It snaps at once, without the two-call slide.
                cursorRow = (byte) (rowCount + 1 - 2);
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                keyUp = false;
            }
        }

        if (keyDown) {
            keyLeft = false;
            keyRight = false;
            keyFire = false;
            keyUp = false;
            if (cursorRow < 1 + rowCount - 2) {
                if (cursorTravel >= 10) {
                    ++cursorRow;
                }

                if (this.fastMove) {
                    this.cursorY += 15;
                    cursorTravel += 15;
                } else {
                    this.cursorY += 10;
                    cursorTravel += 10;
                }

                if (cursorTravel >= 19) {
                    cursorTravel = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                    this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                    keyDown = false;
                }
            } else {
                // Moving down from the last block row wraps to row 1 at once.
                cursorRow = 1;
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                keyDown = false;
            }
        }

        if (keyLeft) {
            keyDown = false;
            keyRight = false;
            keyFire = false;
            keyUp = false;
            if (cursorCol > 0) {
                if (cursorTravel >= 10) {
                    --cursorCol;
                }

                if (this.fastMove) {
                    this.cursorX -= 15;
                    cursorTravel += 15;
                } else {
                    this.cursorX -= 10;
                    cursorTravel += 10;
                }

                if (cursorTravel >= 19) {
                    cursorTravel = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                    this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                    keyLeft = false;
                }
            } else {
                // Moving left from column 0 wraps to columns - 2, the last column where a 2x2
                // block fits.
                cursorCol = (byte) (columns - 2);
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                keyLeft = false;
            }
        }

        if (keyRight) {
            keyDown = false;
            keyLeft = false;
            keyFire = false;
            keyUp = false;
            if (cursorCol < columns - 2) {
                if (cursorTravel >= 10) {
                    ++cursorCol;
                }

                if (this.fastMove) {
                    this.cursorX += 15;
                    cursorTravel += 15;
                } else {
                    this.cursorX += 10;
                    cursorTravel += 10;
                }

                if (cursorTravel >= 19) {
                    cursorTravel = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                    this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                    keyRight = false;
                }
            } else {
                // Moving right from the last block column wraps to column 0.
                cursorCol = 0;
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cursorOriginY);
                this.cursorX = (short) (19 * cursorCol + this.cursorOriginX);
                keyRight = false;
            }
        }

        if (stage == 1 || stage == 3) {
            // mark the 2x2 block under the cursor
            for (short cell = 0; cell < columns * (1 + rowCount); cell++) {
                // checkLanded and checkSlide run on every pass and set free. While the cursor
                // block is locked or holds half of a pair that sticks out, no cell is marked, so
                // the cursor shows nothing under it.
                if (this.checkLanded() || this.checkSlide() || cell != cursorCol + columns * cursorRow
                        && cell != cursorCol + columns * cursorRow + 1
                        && cell != cursorCol + columns * (cursorRow + 1)
                        && cell != cursorCol + columns * (cursorRow + 1) + 1) {
                    this.board[cell].kind = 0;
                } else {
                    this.board[cell].kind = 1;
                }
            }
        }

    }

    /**
     * Resets kind to 0 on every board cell, refill row included. includeBonus also resets the
     * queue head and the four piece cells.
     */
    private void clearMarks(boolean includeBonus) {
        for (short cell = (short) (columns * (1 + rowCount) - 1); cell >= 0; cell--) {
            this.board[cell].kind = 0;
        }

        if (includeBonus) {
            bonusCells[0].kind = 0;
            this.pieceCells[0].kind = 0;
            this.pieceCells[1].kind = 0;
            this.pieceCells[2].kind = 0;
            this.pieceCells[3].kind = 0;
        }

    }

	/* rotates the 2x2 block under the cursor, animating it over several ticks */
	private void rotateBlock() {
		// Without free or replaying nothing rotates and stage becomes 1. Sounds fire only at
		// stateTicks 0 and only while timer is above difficulty*50.
		if (!free && !replaying) {
			if (stateTicks == 0 && timer > difficulty*50 && GameScreen.sfxOn) {
				SoundEffects.playSound(5,false);
			}
			stage = 1;
		} else {
			// Each cell is 19 pixels and row 1 is drawn at cursorOriginY. For example, cursorRow 3
			// with cursorOriginY 8 gives cursorY 46.
			cursorY= (short) (19 * (cursorRow - 1) + cursorOriginY);
			// cursorCol is the cursor column, and column 0 is drawn at cursorOriginX.
			cursorX= (short) (19 * cursorCol + cursorOriginX);
			comboX = cursorX;
			comboY = cursorY;

			if (!replaying) {
				if (stateTicks == 0 && timer > difficulty*50 && !alarmed && GameScreen.sfxOn) {
					SoundEffects.playSound(8,false);
				}
				
				// Trace: the first call starts at 0, runs this pass and leaves 3. The second call
				// runs it again (3 to 6), then the second pass (6 to 9), and 9 reaches the swap
				// below in the same call. So a turn takes two calls, and the first-pass offsets
				// apply twice.
				if (stateTicks < 4) {
					stateTicks+=3;
					// Linked halves get extra offsets and advance their variant frame. Each corner
					// and link direction uses its own four-frame run (0..3, 4..7, 8..11, 12..15),
					// so a pair turns as one picture.
					if(board[(columns*cursorRow) + cursorCol].orientation == 1){
						board[(columns*cursorRow) + cursorCol].kind = 2;
						board[(columns*cursorRow) + cursorCol].x -= 3;
						board[(columns*cursorRow) + cursorCol].y += 6;
						if(board[(columns*cursorRow) + cursorCol].variant > 3){
							board[(columns*cursorRow) + cursorCol].variant = 0;
							board[(columns*cursorRow) + cursorCol +1].variant = 0;
						}
						if(board[(columns*cursorRow) + cursorCol].variant < 3){
							board[(columns*cursorRow) + cursorCol].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + cursorCol +1].orientation == 3){
						board[(columns*(cursorRow+1)) + cursorCol +1].kind = 2;
						board[(columns*(cursorRow+1)) + cursorCol +1].x += 3;
						board[(columns*(cursorRow+1)) + cursorCol +1].y += 3;
						if(board[(columns*(cursorRow+1)) + cursorCol +1].variant < 4 || board[(columns*(cursorRow+1)) + cursorCol +1].variant > 7){
							board[(columns*(cursorRow+1)) + cursorCol +1].variant = 4;
						}
						if(board[(columns*(cursorRow+1)) + cursorCol +1].variant < 7){
							board[(columns*(cursorRow+1)) + cursorCol +1].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + cursorCol].orientation == 1){
						board[(columns*(cursorRow+1)) + cursorCol].kind = 2;
						board[(columns*(cursorRow+1)) + cursorCol].y += 3;
						if(board[(columns*(cursorRow+1)) + cursorCol].variant < 8){
							board[(columns*(cursorRow+1)) + cursorCol].variant = 8;
						}
						if(board[(columns*(cursorRow+1)) + cursorCol].variant < 11){
							board[(columns*(cursorRow+1)) + cursorCol].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + cursorCol].orientation == 3){
						board[(columns*(cursorRow+1)) + cursorCol].kind = 2;
						board[(columns*(cursorRow+1)) + cursorCol].x += 6;
						board[(columns*(cursorRow+1)) + cursorCol].y += 6;
						if(board[(columns*(cursorRow+1)) + cursorCol].variant < 12){
							board[(columns*(cursorRow+1)) + cursorCol].variant = 12;
						}
						if(board[(columns*(cursorRow+1)) + cursorCol].variant < 15){
							board[(columns*(cursorRow+1)) + cursorCol].variant++;
						}
					}
					// Every corner moves toward the next one clockwise: top-left right, top-right
					// down, bottom-right left, bottom-left up. That matches the swap below.
					board[(columns*cursorRow) + cursorCol].kind = 2;
					board[(columns*cursorRow) + cursorCol].x += 6;
					board[(columns*cursorRow) + cursorCol].y -= 3;
					board[(columns*cursorRow) + cursorCol +1].kind = 2;
					board[(columns*cursorRow) + cursorCol +1].x += 3;
					board[(columns*cursorRow) + cursorCol +1].y += 6;
					board[(columns*(cursorRow+1)) + cursorCol].kind = 2;
					board[(columns*(cursorRow+1)) + cursorCol].x -= 3;
					board[(columns*(cursorRow+1)) + cursorCol].y -= 6;
					board[(columns*(cursorRow+1)) + cursorCol +1].kind = 2;
					board[(columns*(cursorRow+1)) + cursorCol +1].x -= 6;
					board[(columns*(cursorRow+1)) + cursorCol +1].y += 3;
				}
				if (stateTicks >= 4) {
					stateTicks+=3;
					if(board[(columns*cursorRow) + cursorCol].orientation == 1){
						board[(columns*cursorRow) + cursorCol].x -= 3;
						if(board[(columns*cursorRow) + cursorCol].variant < 3){
							board[(columns*cursorRow) + cursorCol].variant++;
						}
					}
					if(board[(columns*(cursorRow +1)) + cursorCol +1].orientation == 3){
						board[(columns*(cursorRow +1)) + cursorCol +1].x += 3;
						if(board[(columns*(cursorRow +1)) + cursorCol +1].variant < 7){
							board[(columns*(cursorRow +1)) + cursorCol +1].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + cursorCol ].orientation == 1){
						board[(columns*(cursorRow +1)) + cursorCol ].kind = 2;
						board[(columns*(cursorRow +1)) + cursorCol ].x -= 6;
						board[(columns*(cursorRow +1)) + cursorCol ].y += 3;
						if(board[(columns*(cursorRow +1)) + cursorCol ].variant < 11){
							board[(columns*(cursorRow +1)) + cursorCol ].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + cursorCol].orientation == 3){
						board[(columns*(cursorRow +1)) + cursorCol ].kind = 2;
						board[(columns*(cursorRow +1)) + cursorCol ].x -= 3;
						board[(columns*(cursorRow +1)) + cursorCol ].y -= 6;
						if(board[(columns*(cursorRow +1)) + cursorCol ].variant < 15){
							board[(columns*(cursorRow +1)) + cursorCol ].variant++;
						}
					}
					board[(columns*cursorRow) + cursorCol].x += 6;
					board[(columns*cursorRow) + cursorCol].y += 3;
					board[(columns*cursorRow) + cursorCol +1].x -= 3;
					board[(columns*cursorRow) + cursorCol +1].y += 6;
					board[(columns*(cursorRow +1)) + cursorCol].x += 3;
					board[(columns*(cursorRow +1)) + cursorCol].y -= 6;
					board[(columns*(cursorRow +1)) + cursorCol +1].x -= 6;
					board[(columns*(cursorRow +1)) + cursorCol +1].y -= 3;
				}
			}
			
			if (stateTicks >= 8 || replaying) {
				// While replaying, the index already stored at stepHistory[stepsTaken] is rotated
				// again instead of the block under the cursor.
				if (!replaying) {
					stepHistory[stepsTaken] = (byte) ((columns*cursorRow) + cursorCol);
				}
				locked = true;
				SlotRenderer temp;
				// rotate the four slots of the block
				temp = board[stepHistory[stepsTaken]];
				board[stepHistory[stepsTaken]] = board[stepHistory[stepsTaken]+columns];
				board[stepHistory[stepsTaken]+columns] = board[stepHistory[stepsTaken]+columns+1];
				board[stepHistory[stepsTaken]+columns+1] = board[stepHistory[stepsTaken]+1];
				board[stepHistory[stepsTaken]+1] = temp;
				// The moved tiles snap to their new grid spots and are marked kind 1 as the
				// selected block.
				setTilePosition(stepHistory[stepsTaken], 0, board);
				board[stepHistory[stepsTaken]].kind = 1;
				setTilePosition(stepHistory[stepsTaken]+1, 0, board);
				board[stepHistory[stepsTaken]+1].kind = 1;
				setTilePosition(stepHistory[stepsTaken]+columns, 0, board);
				board[stepHistory[stepsTaken]+columns].kind = 1;
				setTilePosition(stepHistory[stepsTaken]+columns+1, 0, board);
				board[stepHistory[stepsTaken]+columns+1].kind = 1;
				// checkSwap re-aims pair links, because a half that moved corners now has its
				// partner on a different side.
				checkSwap(stepHistory[stepsTaken]);
				stateTicks = 0;
				// Only puzzle 3 advances through stepHistory. Other puzzles overwrite entry 0 on every
				// rotation.
				if(puzzle == 3){
					stepsTaken++;
				}
				
				// redoLimit never falls below the steps taken, so redo can reach the furthest step
				// played.
				if(redoLimit < stepsTaken){
					redoLimit = stepsTaken;
				}
				
				// Each rotation costs every timed tile in the play area one count.
				// revertExpiredCounters then flattens those that reach 0.
				for (short i = (short) (columns*1); i < columns* (rowCount+1); i++) {
					if (board[i].slotType >= 30 && board[i].slotType <= 38) {
						board[i].count--;
					}
				}
				// Outside puzzle 3, any type 2 tile in the block at the cursor is rerolled. Puzzle
				// 3 spends a try instead.
				if(puzzle != 3){
					refreshCells();
				}else{
					triesLeft--;
				}
				// the rotated block's bottom row and the cells under it are occupied
				if(puzzle != 3 
						&& board[stepHistory[stepsTaken]+columns].slotType != 0
						&& board[stepHistory[stepsTaken]+columns+1].slotType != 0 
						&& (stepHistory[stepsTaken]+(2*columns) >= columns*(1+rowCount) 
								|| board[stepHistory[stepsTaken]+(2*columns)].slotType != 0 )
						&& (stepHistory[stepsTaken]+(2*columns)+1 >= columns*(1+rowCount) 
								|| board[stepHistory[stepsTaken]+(2*columns)+1].slotType != 0 )){
					// Then the fall check at stage 11 is skipped and play goes straight to the match
					// check at stage 6. A cell two rows below counts as occupied once its index is
					// past the board's last row.
					stage = 6;
					return;
				}
				// Otherwise stage 11 lets handleClear check for falls and crosses first.
				stage = 11;
			}
		}
	}
	
	/**
	 * Re-aims linked pairs (slotType 39 to 47) after a clockwise turn of the block whose top-left
	 * cell is topLeft. Orientation names the partner's side, as markLineMatches reads it: 1 right, 2
	 * left, 3 above, 4 below. For example, a cell moved from top-left to top-right whose partner
	 * was to its right now has its partner below, so it becomes 4 and the bottom-right cell
	 * becomes 3.
	 */
	private void checkSwap(short topLeft){
		if(board[topLeft+1].slotType >= 39 && board[topLeft+1].slotType <=47){
			if(board[topLeft+1].orientation == 1){
				board[topLeft+1].orientation = 4;
				board[topLeft+1+columns].orientation = 3;
			}
			else if(board[topLeft+1].orientation == 4){
				board[topLeft].orientation = 1;
				board[topLeft+1].orientation = 2;
			}
		}
		if(board[topLeft+columns].slotType >= 39 && board[topLeft+columns].slotType <=47){
			if(board[topLeft+columns].orientation == 2){
				board[topLeft+columns].orientation = 3;
				board[topLeft].orientation = 4;
			}
			else if(board[topLeft+columns].orientation == 3){
				board[topLeft+columns+1].orientation = 2;
				board[topLeft+columns].orientation = 1;
			}
		}
	}
	
	/**
	 * Derives difficulty from puzzle and mode, drains timer by it, and maps what is left to
	 * gaugeFrame; stage 14 ends the round. Puzzle 0 example: a score of 50000 gives
	 * 9*50000/5000/10 = 9.
	 */
	private void checkEndCondition(){
		switch (puzzle) {
		case 0 : 
			difficulty = (byte) (9*score/5000/10); break;
		case 1 : 
			if(mode == 0){
				difficulty = (byte) ((3*pearlCount)/8);
			}
			if(mode == 1){
				// The division comes first, so difficulty rises in steps of 3 every 5000 points;
				// 12000 points give 3*2 = 6.
				difficulty = (byte) (3*(score/5000));
			}
		break;
		case 2 : 
			if(mode == 0){
				difficulty = (byte) ((10*pearlCount)/20);
			}
			if(mode == 1){
				difficulty = (byte) (3*(score/5000));
			}
		break;
		default:break;
		}
				// A computed 0, as from a low score or few pearls, falls back to 2, so the timer
				// always drains.
				if(difficulty == 0){
					difficulty = 2;
				}
				// Once timer reaches 0 it stops draining, and the gauge frames below run out the
				// round instead.
				if(timer > 0){
					timer = (short) (timer - difficulty);
					// Puzzle 3 pins the timer at 1000, so it never runs out there.
					if(puzzle == 3){
						timer = 1000;
					}
					// The threshold scales with difficulty: at difficulty 4 the tick tock starts
					// below 200. tickTockPlaying is set only when sound is on.
					if(timer < difficulty*50 && !tickTockPlaying){//play "Tick Tock" once only
						if(GameScreen.sfxOn){
						SoundEffects.playSound(9,true);
						tickTockPlaying = true;
						}
					}
					if((timer >= difficulty*50 && tickTockPlaying) || stage == 14){
						SoundEffects.stopAll();
						tickTockPlaying = false;
					}
					
				}
  				// gaugeOffset places the timer bar's marker, which is drawn at x 60 + gaugeOffset.
  				gaugeOffset = (short) (timer *70/1000);
  				// Bands: above 10 is frame 0, 9 to 10 frame 1, 6 to 8 frame 2, 4 to 5 frame 3 and
  				// 1 to 3 frame 4. A full timer gives 70, and timer 150 gives 10, which is frame 1.
  				if(gaugeOffset > 10){
  					gaugeFrame = 0;
  				}
  				if(gaugeOffset <= 10 &&
  						gaugeOffset > 8
  					){
  					gaugeFrame = 1;
  				}
  				if(gaugeOffset <= 8 &&
  						gaugeOffset > 5
  					){
  					gaugeFrame = 2;
  				}
  				if(gaugeOffset <= 5 &&
  						gaugeOffset > 3
  					){
  					gaugeFrame = 3;
  				}
  				if(gaugeOffset <= 3 &&
  						gaugeOffset > 0
  					){
  					gaugeFrame = 4;
  				}
  				// From timer 14 or less, gaugeFrame climbs by one per call, so stage 14 follows
  				// four calls after it was 4.
  				if(gaugeOffset <= 0){
  					gaugeFrame++;
  				}
  				if(gaugeFrame >= 8){
  					stateTicks = 0;
  					stage = 14;
  				}
	}
	
	/**
	 * Only mode 2 moves tugBalance, but the banding and end check below run in every mode. At
	 * tugBalance 500, gaugeOffset is 30 and gaugeFrame stays 0.
	 */
	private void checkTugBalance(){
		if(mode == 2){
			//blink Pause box
			blinkCounter++;
			if(blinkCounter > 100){
				blinkCounter = 0;
			}
			// Puzzles 0 and 1 scale tugStep with score at 4 per 5000 points, so 12000 points give
			// 8.
			if(puzzle == 0 || puzzle == 1){
				tugStep = (byte) (4*(score/5000));
			}
			// tugStep never stays below 5.
			if(tugStep < 5){
				tugStep = 5;
			}
			
		if( puzzle == 2){
			// One point per 5000 of score, never below 2.
			difficulty = (byte) ((score/5000));
			if (difficulty < 2) {
				difficulty = 2;
			}
			// Counts down when isHost equals allowMoves and up otherwise. Each step moves by
			// difficulty, so tugBalance can overshoot 0 or 1000 by less than one step.
			if( (isHost && allowMoves) || (!isHost && !allowMoves)) {
				// count down
				if (tugBalance > 0) {
					tugBalance = (short) (tugBalance-difficulty);
				}
			}
			else if( (!isHost && allowMoves) || (isHost && !allowMoves)) {
				// count up
				if (tugBalance < 1000) {
					tugBalance = (short) (tugBalance+difficulty);
				}
			}
		}
		
		}
		// tugBalance 500 gives 30 and 1000 gives 60. Both ends are banded alike: 0 to 10 and 50
		// to 60 map to the same gauge frames, mirrored.
		gaugeOffset = (short) (tugBalance *60/1000);
		if(gaugeOffset > 10
			&& gaugeOffset < 50){
			gaugeFrame = 0;
		}
		if(gaugeOffset <= 10 &&
				gaugeOffset > 8
			||
				gaugeOffset < 52 &&
				gaugeOffset >= 50
			){
			gaugeFrame = 1;
		}
		if(gaugeOffset <= 8 &&
				gaugeOffset > 5
			||
				gaugeOffset < 55 &&
				gaugeOffset >= 52
			){
			gaugeFrame = 2;
		}
		if(gaugeOffset <= 5 &&
				gaugeOffset > 3
			||
				gaugeOffset < 57 &&
				gaugeOffset >= 55
			){
			gaugeFrame = 3;
		}
		if(gaugeOffset <= 3 &&
				gaugeOffset > 0
			||
				gaugeOffset < 60 &&
				gaugeOffset >= 57
			){
			gaugeFrame = 4;
		}
		if(gaugeOffset <= 0
		||
				gaugeOffset >= 60
			){
			// At either limit gaugeFrame climbs by one per call, and reaching 8 decides the round.
			gaugeFrame++;
		}
		if(gaugeFrame >= 8){
			if(mode == 2){
				// The host wins by reaching 0 and loses at 60; the guest the reverse.
				// Only wins send the balance (first argument 0 on the host, 1 otherwise), and only
				// losses set endRequested.
				if (isHost) {
					if(gaugeOffset <= 0){
						records.setWins(puzzle,records.getWins(puzzle)+1);
						GameScreen.sendBalance((byte)0,(byte)0,tugBalance);
					}else{
						endRequested = true;
						records.setLosses(puzzle,records.getLosses(puzzle)+1);
					}
				} else {
					if(gaugeOffset <= 0){
						endRequested = true;
						records.setLosses(puzzle,records.getLosses(puzzle)+1);
					}else{
						records.setWins(puzzle,records.getWins(puzzle)+1);
						GameScreen.sendBalance((byte)1,(byte)0,tugBalance);
					}
				}
			}
			stage = 14;
		}
	}

    /**
     * Clears old marks first, then runs the line scan and the 2x2 block scan independently, so each
     * marks its matches even when the other already found one, and last spreads the marks of
     * counter tiles to their rows and columns. Returns true if either scan found one.
     */
    private boolean markMatches(boolean scanLines, boolean scanBlocks, boolean sweepCounters) {
        clearMarks(true);
        boolean found = false;
        if (scanLines) {
            if (markLineMatches()) {
                found = true;
            }
        }
        if (scanBlocks) {
            if (markBlockMatches()) {
                found = true;
            }
        }
        if (sweepCounters) {
            spreadCounterMarks();
        }
        return found;
    }

    /**
     * Marks every horizontal or vertical run of three or more tiles of one colour as kind 3 (or 5
     * for 12..20 tiles), with type 1 standing in for any colour. Pair partners caught by a run are
     * unlinked, and the method returns whether any run was found. colour is slotType % 9, which is
     * the same in every band: 5, 14, 23 and 32 all give 5.
     */
    private boolean markLineMatches() {
        boolean hasMatches = false;
        // counterFlash is cleared per scan, so it reflects only the matches found now.
        counterFlash = false;
        // horizontal check
        for (short i = (short) (columns * (1 + rowCount)); i >= columns * 1; i--) {
            // Column 2 or more keeps i-1 and i-2 in the same row. This also skips the start index
            // columns*(1+rowCount), which falls in column 0.
            if (i % columns >= 2) {
                short colour = 0;
                byte runLength = 0;
                // A run's colour comes from its rightmost tile that is not wild. Two wilds side by
                // side with any tile to their left are marked as a run of three at once.
                if (board[i].slotType != 0) {
                    if (board[i].slotType == 1) {
                        if (board[i - 1].slotType != 1) {
                            colour = (short) (board[i - 1].slotType % 9);
                        } else if (board[i].slotType != 0
                                && board[i - 1].slotType != 0
                                && board[i - 2].slotType != 0) {
                            colour = (short) (board[i - 2].slotType % 9);
                            for (int j = i - 2; j <= i; j++) {
                                if (board[j].slotType >= 12 && board[j].slotType <= 20) {
                                    board[j].kind = 5;
                                } else {
                                    board[j].kind = 3;
                                }
                            }
                            hasMatches = true;
                            runLength = 2;
                            i -= 2;
                        }
                    } else {
                        colour = (short) (board[i].slotType % 9);
                    }
                    // j walks left within the same row while tiles share the colour or are wild.
                    // Types 0 and 2 end the run, and every step from the third on marks j to j +
                    // 2.
                    for (short j = i;
                        j >= (i / columns) * columns
                            && ((board[j].slotType % 9 == colour && board[j].slotType != 2 && board[j].slotType != 0)
                                || board[j].slotType == 1);
                        j--) {
                        runLength++;
                        if (runLength > 2) {
                            // A match that includes a counter cell (slotType 30 to 38) with count
                            // above 0 sets counterFlash.
                            if ((board[j].slotType >= 30 && board[j].slotType <= 38) && board[j].count > 0
                                    || (board[j + 1].slotType >= 30 && board[j + 1].slotType <= 38) && board[j + 1].count > 0
                                    || (board[j + 2].slotType >= 30 && board[j + 2].slotType <= 38) && board[j + 2].count > 0) {
                                counterFlash = true;
                            }
                            for (int cell = j; cell <= j + 2; cell++) {
                                if (board[cell].slotType >= 12 && board[cell].slotType <= 20) {
                                    board[cell].kind = 5;
                                } else {
                                    board[cell].kind = 3;
                                }
                            }
                            // Pair halves of the run's colour free their vertical partner: 3 frees
                            // the cell above and 4 the cell below. A 48..56 partner becomes locked
                            // 21..29 and anything else becomes plain.
                            for (short cell = j; cell < j + 3; cell++) {
                                if (cell >= (short) (columns * 1) && board[cell].orientation != 0
                                        && board[cell].slotType % 9 == colour) {
                                    switch (board[cell].orientation) {
                                    case 3:
                                        board[cell - columns].orientation = 0;
                                        if (board[cell - columns].slotType >= 48 && board[cell - columns].slotType <= 56) {
                                            board[cell - columns].slotType = (byte) ((board[cell - columns].slotType - 3) % 9 + 3 + 18);
                                        } else {
                                            board[cell - columns].slotType = (byte) ((board[cell - columns].slotType - 3) % 9 + 3);
                                        }
                                        break;
                                    case 4:
                                        if (cell < ((1 + rowCount) * columns - columns)) {
                                            board[cell + columns].orientation = 0;
                                            if (board[cell + columns].slotType >= 48 && board[cell + columns].slotType <= 56) {
                                                board[cell + columns].slotType = (byte) ((board[cell + columns].slotType - 3) % 9 + 3 + 18);
                                            } else {
                                                board[cell + columns].slotType = (byte) ((board[cell + columns].slotType - 3) % 9 + 3);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            hasMatches = true;
                        }
                    }
                }
            }
        }
        // vertical check
        for (short i = (short) ((1 + rowCount) * columns - 1);
            i >= (short) ((1 + rowCount) * columns - columns); i--) {
            // i runs along the bottom row and j climbs its column. Rows 0 to 2 are skipped, so
            // j-2*columns never goes above row 1.
            for (short j = i; j >= columns * 1 + i % columns; j -= columns) {
                if (j >= columns * 3 + i % columns) {
                    short colour = 0;
                    byte runLength = 0;
                    if (board[i].slotType != 0) {
                        if (board[j].slotType == 1) {
                            if (board[j - columns].slotType != 1) {
                                colour = (short) (board[j - columns].slotType % 9);
                            } else if (board[j].slotType != 0
                                    && board[j - columns].slotType != 0
                                    && board[j - 2 * columns].slotType != 0) {
                                colour = (short) (board[j - 2 * columns].slotType % 9);
                                for (int cell = j; cell >= (j - 2 * columns); cell -= columns) {
                                    if (board[cell].slotType >= 12 && board[cell].slotType <= 20) {
                                        board[cell].kind = 5;
                                    } else {
                                        board[cell].kind = 3;
                                    }
                                }
                                hasMatches = true;
                                runLength = 2;
                                j -= 2 * columns;
                            }
                        } else {
                            colour = (short) (board[j].slotType % 9);
                        }
                        for (short k = j;
                            k >= columns * 1
                                && ((board[k].slotType % 9 == colour && board[k].slotType != 2 && board[k].slotType != 0)
                                    || board[k].slotType == 1);
                            k -= columns) {
                            runLength++;
                            if (runLength > 2) {
                                if ((board[k].slotType >= 30 && board[k].slotType <= 38) && board[k].count > 0
                                        || (board[k + columns].slotType >= 30 && board[k + columns].slotType <= 38) && board[k + columns].count > 0
                                        || (board[k + 2 * columns].slotType >= 30 && board[k + 2 * columns].slotType <= 38) && board[k + 2 * columns].count > 0) {
                                    counterFlash = true;
                                }
                                for (int cell = k; cell <= k + 2 * columns; cell += columns) {
                                    if (board[cell].slotType >= 12 && board[cell].slotType <= 20) {
                                        board[cell].kind = 5;
                                    } else {
                                        board[cell].kind = 3;
                                    }
                                }
                                // In the vertical scan, orientations 1 and 2 free the side
                                // partners; 3 frees the cell above only when the cell is in row 1.
                                for (short cell = k; cell <= k + 2 * columns; cell += columns) {
                                    if (board[cell].orientation != 0 && board[cell].slotType % 9 == colour) {
                                        switch (board[cell].orientation) {
                                        case 1:
                                            board[cell + 1].orientation = 0;
                                            if (board[cell + 1].slotType >= 48 && board[cell + 1].slotType <= 56) {
                                                board[cell + 1].slotType = (byte) ((board[cell + 1].slotType - 3) % 9 + 3 + 18);
                                            } else {
                                                board[cell + 1].slotType = (byte) ((board[cell + 1].slotType - 3) % 9 + 3);
                                            }
                                            break;
                                        case 2:
                                            board[cell - 1].orientation = 0;
                                            if (board[cell - 1].slotType >= 48 && board[cell - 1].slotType <= 56) {
                                                board[cell - 1].slotType = (byte) ((board[cell - 1].slotType - 3) % 9 + 3 + 18);
                                            } else {
                                                board[cell - 1].slotType = (byte) ((board[cell - 1].slotType - 3) % 9 + 3);
                                            }
                                            break;
                                        case 3:
                                            if (cell >= columns * 1 && cell <= columns * 1 + columns - 1) {
                                                board[cell - columns].orientation = 0;
                                                if (board[cell - columns].slotType >= 48 && board[cell - columns].slotType <= 56) {
                                                    board[cell - columns].slotType = (byte) ((board[cell - columns].slotType - 3) % 9 + 3 + 18);
                                                } else {
                                                    board[cell - columns].slotType = (byte) ((board[cell - columns].slotType - 3) % 9 + 3);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                                hasMatches = true;
                            }
                        }
                    }
                }
            }
        }
        return hasMatches;
    }

    /**
     * Marks 2x2 squares of one colour (wild type 1 allowed) as kind 3 or 5, scanning each column
     * upward from the bottom row with j as the square's lower-right cell. Pair partners outside
     * the square are unlinked. In mode 2 puzzle 0 any find is reported to the peer.
     */
    private boolean markBlockMatches() { 				
        boolean matched = false;
        short colour;
        for (short i = (short) (columns*(1+rowCount)-1); i >= (short) (columns*(1+rowCount) - columns + 1); i--) {
            // j is the lower-right cell of a block and climbs the column of i to row 2, so
            // j-columns-1 never goes above row 1.
            for (short j = i; j >= (short) ((i % columns) + columns*2); j -= columns) {
                colour = 0;
                if(board[i].slotType == 0) continue;
                if(board[j].slotType == 0) continue;
                // colour is that of the first tile in the block that is neither type 1 nor
                // empty, tried in the order j, j-1, j-columns, j-columns-1.
                if (board[j].slotType != 1) {
                    colour = (short) (board[j].slotType % 9);
                } else {
                    if (board[j-1].slotType != 1 && board[j-1].slotType != 0) {
                        colour = (short) (board[j-1].slotType % 9);
                    } else {
                        if (board[j-columns].slotType != 1 && board[j-columns].slotType != 0) {
                            colour = (short) (board[j-columns].slotType % 9);
                        } else {
                            if (board[j-columns-1].slotType != 1 && board[j-columns-1].slotType != 0) {
                                colour = (short) (board[j-columns-1].slotType % 9);
                            } else {
                                // Four wild tiles form a square on their own. Their outside
                                // partners are unlinked, and 48..56 partners drop to the locked
                                // band.
                                if(!(board[j-1].slotType == 0 || board[j-columns].slotType == 0 || board[j-columns-1].slotType == 0 || board[j].slotType == 0))
                                {

                                    if((board[j].slotType >= 12 && board[j].slotType <= 20)) board[j].kind = 5;							
                                    else board[j].kind = 3;


                                    if((board[j-1].slotType >= 12 && board[j-1].slotType <= 20)) board[j-1].kind = 5;							
                                    else board[j-1].kind = 3;

                                    if((board[j-columns].slotType >= 12 && board[j-columns].slotType <= 20)) board[j-columns].kind = 5;							
                                    else board[j-columns].kind = 3;

                                    if((board[j-columns-1].slotType >= 12 && board[j-columns-1].slotType <= 20)) board[j-columns-1].kind = 5;							
                                    else board[j-columns-1].kind = 3;
                                    matched = true;

                                    // break the links to neighbouring tiles
                                    if (board[j].orientation != 0) switch (board[j].orientation) {
                                        case 1:
                                            board[j+1].orientation = 0;
                                            if(board[j+1].slotType >= 48 && board[j+1].slotType <= 56) board[j+1].slotType = (byte) (((board[j+1].slotType-3) % 9)+3+18);
                                            else board[j+1].slotType = (byte) (((board[j+1].slotType-3) % 9)+3);
                                            break;
                                        case 4:
                                            board[j+columns].orientation = 0;
                                            if(board[j+columns].slotType >= 48 && board[j+columns].slotType <= 56) board[j+columns].slotType = (byte) (((board[j+columns].slotType-3) % 9)+3+18);
                                            else board[j+columns].slotType = (byte) (((board[j+columns].slotType-3) % 9)+3);
                                            break;
                                        default:
                                    }
                                    if (board[j-1].orientation != 0) switch (board[j-1].orientation) {
                                        case 2:
                                            board[j-2].orientation = 0;
                                            if(board[j-2].slotType >= 48 && board[j-2].slotType <= 56) board[j-2].slotType = (byte) (((board[j-2].slotType-3) % 9)+3+18);
                                            else board[j-2].slotType = (byte) (((board[j-2].slotType-3) % 9)+3);
                                            break;
                                        case 4:
                                            board[j-1+columns].orientation = 0;
                                            if(board[j-1+columns].slotType >= 48 && board[j-1+columns].slotType <= 56) board[j-1+columns].slotType = (byte) (((board[j-1+columns].slotType-3) % 9)+3+18);
                                            else board[j-1+columns].slotType = (byte) (((board[j-1+columns].slotType-3) % 9)+3);
                                            break;
                                        default:
                                    }
                                    if (board[j-columns].orientation != 0) switch (board[j-columns].orientation) {
                                        case 1:
                                            board[j-columns+1].orientation = 0;
                                            if(board[j-columns+1].slotType >= 48 && board[j-columns+1].slotType <= 56) board[j-columns+1].slotType = (byte) (((board[j-columns+1].slotType-3) % 9)+3+18);
                                            else board[j-columns+1].slotType = (byte) (((board[j-columns+1].slotType-3) % 9)+3);                                        
                                            break;
                                        case 3:
                                            board[j-2*columns].orientation = 0;
                                            if(board[j-2*columns].slotType >= 48 && board[j-2*columns].slotType <= 56) board[j-2*columns].slotType = (byte) (((board[j-2*columns].slotType-3) % 9)+3+18);
                                            else board[j-2*columns].slotType = (byte) (((board[j-2*columns].slotType-3) % 9)+3);
                                            break;
                                        default:
                                    }
                                    if (board[j-columns-1].orientation != 0) switch (board[j-columns-1].orientation) {
                                        case 2:
                                            board[j-columns-2].orientation = 0;
                                            if(board[j-columns-2].slotType >= 48 && board[j-columns-2].slotType <= 56) board[j-columns-2].slotType = (byte) (((board[j-columns-2].slotType-3) % 9)+3+18);
                                            else board[j-columns-2].slotType = (byte) (((board[j-columns-2].slotType-3) % 9)+3);
                                            break;
                                        case 3:
                                            board[j-2*columns-1].orientation = 0;
                                            if(board[j-2*columns-1].slotType >= 48 && board[j-2*columns-1].slotType <= 56) board[j-2*columns-1].slotType = (byte) (((board[j-2*columns-1].slotType-3) % 9)+3+18);
                                            else board[j-2*columns-1].slotType = (byte) (((board[j-2*columns-1].slotType-3) % 9)+3);                                        
                                            break;
                                        default:
                                    }
                                }
                            }
                        }
                    }
                }
                // The coloured case needs all four cells to have this colour or be type 1. Types 0
                // and 2 always fail.
                if (((board[j].slotType % 9) == colour || board[j].slotType == 1) && board[j].slotType != 2 && board[j].slotType != 0) {
                    if (((board[j-1].slotType % 9) == colour || board[j-1].slotType == 1) && board[j-1].slotType != 2 && board[j-1].slotType != 0) {
                        if (((board[j-columns].slotType % 9) == colour || board[j-columns].slotType == 1) && board[j-columns].slotType != 2 && board[j-columns].slotType != 0) {
                            if (((board[j-columns-1].slotType % 9) == colour || board[j-columns-1].slotType == 1) && board[j-columns-1].slotType != 2 && board[j-columns-1].slotType != 0) {
                                if((board[j].slotType >= 12 && board[j].slotType <= 20)) board[j].kind = 5;							
                                else board[j].kind = 3;

                                if((board[j-1].slotType >= 12 && board[j-1].slotType <= 20)) board[j-1].kind = 5;							
                                else board[j-1].kind = 3;

                                if((board[j-columns].slotType >= 12 && board[j-columns].slotType <= 20)) board[j-columns].kind = 5;							
                                else board[j-columns].kind = 3;

                                if((board[j-columns-1].slotType >= 12 && board[j-columns-1].slotType <= 20)) board[j-columns-1].kind = 5;							
                                else board[j-columns-1].kind = 3;

                                matched = true;
                                // a timed special tile with time left was part of the match
                                if(((board[j].slotType >= 30 && board[j].slotType <= 38) && board[j].count > 0) || ((board[j-1].slotType >= 30 && board[j-1].slotType <= 38) && board[j-1].count > 0) || ((board[j-columns].slotType >= 30 && board[j-columns].slotType <= 38) && board[j-columns].count > 0) || ((board[j-columns-1].slotType >= 30 && board[j-columns-1].slotType <= 38) && board[j-columns-1].count > 0)) {
                                    counterFlash = true;
                                }
                                // In the coloured case partners are folded straight to plain,
                                // without the 48..56 to 21..29 step that the all-wild case uses.
                                if (board[j].orientation != 0) switch (board[j].orientation) {
                                    case 1:
                                        board[j+1].orientation = 0;
                                        board[j+1].slotType = (byte) (((board[j+1].slotType-3) % 9)+3);
                                        break;
                                    case 4:
                                        board[j+columns].orientation = 0;
                                        board[j+columns].slotType = (byte) (((board[j+columns].slotType-3) % 9)+3);
                                        break;
                                    default:
                                }
                                if (board[j-1].orientation != 0) switch (board[j-1].orientation) {
                                    case 2:
                                        board[j-2].orientation = 0;
                                        board[j-2].slotType = (byte) (((board[j-2].slotType-3) % 9)+3);
                                        break;
                                    case 4:
                                        board[j-1+columns].orientation = 0;
                                        board[j-1+columns].slotType = (byte) (((board[j-1+columns].slotType-3) % 9)+3);
                                        break;
                                    default:
                                }
                                if (board[j-columns].orientation != 0) switch (board[j-columns].orientation) {
                                    case 1:
                                        board[j-columns+1].orientation = 0;
                                        board[j-columns+1].slotType = (byte) (((board[j-columns+1].slotType-3) % 9)+3);
                                        break;
                                    case 3:
                                        board[j-2*columns].orientation = 0;
                                        board[j-2*columns].slotType = (byte) (((board[j-2*columns].slotType-3) % 9)+3);
                                        break;
                                    default:
                                }
                                if (board[j-columns-1].orientation != 0) switch (board[j-columns-1].orientation) {
                                    case 2:
                                        board[j-columns-2].orientation = 0;
                                        board[j-columns-2].slotType = (byte) (((board[j-columns-2].slotType-3) % 9)+3);
                                        break;
                                    case 3:
                                        board[j-2*columns-1].orientation = 0;
                                        board[j-2*columns-1].slotType = (byte) (((board[j-2*columns-1].slotType-3) % 9)+3);
                                        break;
                                    default:                                
                                }

                            }
                        }
                    }
                }		 
            }
        }	

        // In mode 2, every clear in puzzle 0 is reported as message 4 with payload {0, 1 if
        // host else 0}.
        if(mode == 2 && matched == true && puzzle == 0){
            int side = 0;
            if(isHost) side = 1;
            byte[] message = {0, (byte)side};					
            NetworkClient.getInstance().send((byte) 4, message);
        }
        return matched;
    }

    /**
     * Finds plus shapes of one colour and collapses each into one tile of type baseType+9. Colour
     * baseType may appear as type baseType or baseType+18.
     */
    private boolean clearSpecialMatches() {
        boolean matched = false;
        // i is the bottom arm of a plus. The centre is i - columns, the side arms are i - columns
        // plus or minus 1, and the top arm is i - 2 * columns. i stays off the edge columns so
        // both side arms exist.
        for (short i = (short) (columns*(1+rowCount)-2); i > columns*3; i--) {
            if(board[i].slotType != 0) if(!(i % columns == 0 || i %columns == columns-1)) {
                // Only a plain 3..11 or locked 21..29 tile can be the bottom arm.
                if(!(board[i].slotType < 3 || board[i].slotType > 11) || !(board[i].slotType < 21 || board[i].slotType > 29)) {
                    // baseType is the base type 3 to 11. Example: 23 gives ((20 % 9) + 3) = 5.
                    short baseType = (short) (((board[i].slotType-3) % 9)+3);

                    // The guards skip a plus whose cells neighbour a centre already marked kind 12
                    // in this pass.
                    if(board[i].kind != 12) {
                        if(i >= columns*(rowCount+1)-columns || board[i+columns].kind != 12){
                            if(i % columns > columns-4 || board[i+2-columns].kind != 12) {
                                if(i % columns > columns-3 || board[i+1-columns].kind != 12){
                                    if(!(board[i+1].kind == 12)){
                                        if(!(board[i-1].kind == 12)){
                                            if(!(board[i-1-columns].slotType == 0 || board[i+1-columns].slotType == 0  || board[i-2*columns].slotType == 0)){
                                                if((board[i-1-columns].slotType == baseType || board[i-1-columns].slotType == baseType+18) && (board[i+1-columns].slotType == baseType || board[i+1-columns].slotType == baseType+18) && (board[i-2*columns].slotType == baseType || board[i-2*columns].slotType == baseType+18)){
                                                    board[i-columns].kind = 12;
                                                    board[i-1-columns].kind = 14;
                                                    board[i+1-columns].kind = 14;
                                                    board[i].kind = 14;
                                                    board[i-2*columns].kind = 14;

                                                    // On the first two calls in a row that find a
                                                    // cross, crossProgress is 0 and then 10, and
                                                    // the arms move 8 px toward the centre each
                                                    // time. On the third call crossProgress is 20,
                                                    // or replaying is set, and the cross collapses.
                                                    if(!(crossProgress > 10 || replaying)) {
                                                        board[i-1-columns].x += 8;
                                                        board[i+1-columns].x -= 8;
                                                        board[i].y -= 8;
                                                        board[i-2*columns].y += 8;
                                                        matched = true;
                                                    } else { 
                                                        // The centre becomes baseType+9, which is
                                                        // in the range 12 to 20. Arms outside 12 to
                                                        // 20 are emptied.
                                                        board[i-columns].slotType = (byte) (baseType + 9);
                                                        if(!(board[i-1-columns].slotType < 12 || board[i-1-columns].slotType > 20)) {} else board[i-1-columns].slotType = 0;
                                                        if(!(board[i+1-columns].slotType < 12 || board[i+1-columns].slotType > 20)) {} else board[i+1-columns].slotType = 0; 	
                                                        if(!(board[i].slotType < 12 || board[i].slotType > 20)) {} else board[i].slotType = 0; 	
                                                        if(!(board[i-2*columns].slotType < 12 || board[i-2*columns].slotType > 20)) {}  else board[i-2*columns].slotType = 0;						 
                                                        setTilePosition(i-1-columns, 0, board);														 						
                                                        setTilePosition(i+1-columns, 0, board);
                                                        setTilePosition(i, 0, board);
                                                        setTilePosition(i-2*columns, 0, board);
                                                        setTilePosition(i-columns, 0, board);
                                                        clearMarks(true);
                                                        matched = true;
                                                    }
                                                }		

                                            }          
                                        }
                                    }                                                    
                                }
                            }
                        }
                    }
                }
            } 	
        }		
        // This runs after the scan, so the crossProgress test above sees the count from earlier calls.
        crossProgress += 10;		 
        if (matched == false) crossProgress = 0;	
        if(mode == 2 && matched == true && puzzle == 0){
            int side = 0;
            if(isHost) side = 1;
            byte[] message = {0, (byte)side};					
            NetworkClient.getInstance().send((byte) 4, message);
        }
        return matched;
    }

    /**
     * True when any tile of the cursor block is in 21..29 or 48..56, the bands lockRandomJewel
     * uses for locked jewels. free is set to the opposite, which stops rotateBlock.
     */
    private boolean checkLanded() {
        if((board[cursorCol+columns*cursorRow].slotType >= 21 && board[cursorCol+columns*cursorRow].slotType <= 29)
        	|| (board[cursorCol+columns*cursorRow+1].slotType >= 21 && board[cursorCol+columns*cursorRow+1].slotType <= 29)
        	|| (board[cursorCol+columns*(cursorRow+1)].slotType >= 21 && board[cursorCol+columns*(cursorRow+1)].slotType <= 29)
        	|| (board[cursorCol+columns*(cursorRow+1)+1].slotType >= 21 && board[cursorCol+columns*(cursorRow+1)+1].slotType <= 29)
        	|| (board[cursorCol+columns*cursorRow].slotType >= 48 && board[cursorCol+columns*cursorRow].slotType <= 56)
        	|| (board[cursorCol+columns*cursorRow+1].slotType >= 48 && board[cursorCol+columns*cursorRow+1].slotType <= 56)
        	|| (board[cursorCol+columns*(cursorRow+1)].slotType >= 48 && board[cursorCol+columns*(cursorRow+1)].slotType <= 56)
        	|| (board[cursorCol+columns*(cursorRow+1)+1].slotType >= 48 && board[cursorCol+columns*(cursorRow+1)+1].slotType <= 56)){
            free = false;
            return true;
        } else {
            free = true;
            return false;
        }
    }

    /**
     * True when a 39..47 half in the cursor block has its partner outside the block, e.g. the
     * top-left cell linked left (2) or up (3); it then sets free false. It never sets free true,
     * so it relies on checkLanded running first.
     */
    private boolean checkSlide() {
        if(board[cursorCol+columns*cursorRow].slotType >= 39 && board[cursorCol+columns*cursorRow].slotType <= 47 && (board[cursorCol+columns*cursorRow].orientation == 2 || board[cursorCol+columns*cursorRow].orientation == 3)){
            free = false;
            return true;
        }
        if(board[cursorCol+columns*cursorRow+1].slotType >= 39 && board[cursorCol+columns*cursorRow+1].slotType <= 47 && (board[cursorCol+columns*cursorRow+1].orientation == 1 || board[cursorCol+columns*cursorRow+1].orientation == 3)){
            free = false;
            return true;
        }
        if(board[cursorCol+columns*(cursorRow+1)].slotType >= 39 && board[cursorCol+columns*(cursorRow+1)].slotType <= 47 && (board[cursorCol+columns*(cursorRow+1)].orientation == 2 || board[cursorCol+columns*(cursorRow+1)].orientation == 4)){
            free = false;
            return true;
        }
        if(board[cursorCol+columns*(cursorRow+1)+1].slotType >= 39 && board[cursorCol+columns*(cursorRow+1)+1].slotType <= 47 && (board[cursorCol+columns*(cursorRow+1)+1].orientation == 1 || board[cursorCol+columns*(cursorRow+1)+1].orientation == 4)){
            free = false;
            return true;				
        }
        return false;
    }

    /**
     * Rerolls any type 2 tile in the block at the cursor, the block just turned.
     */
    private void refreshCells() {			
        if(board[cursorCol+columns*cursorRow].slotType == 2) rollCellType(cursorCol+columns*cursorRow);
        if(board[cursorCol+columns*cursorRow+1].slotType == 2) rollCellType(cursorCol+columns*cursorRow+1);
        if(board[cursorCol+columns*(cursorRow+1)+1].slotType == 2) rollCellType(cursorCol+columns*(cursorRow+1)+1);
        if(board[cursorCol+columns*(cursorRow+1)].slotType == 2) rollCellType(cursorCol+columns*(cursorRow+1));
    }

    private void rollCellType(int cell) {

        // Case 0 gives 21 onward, case 1 gives 12 onward and case 2 gives 3 onward. Case 3 gives
        // either type 1 or 30 onward. With Dice.roll(9) these match the 9-wide ranges tested
        // elsewhere.
        int typeRange = Dice.roll(4);
        switch(typeRange){
            case 0:
                board[cell].slotType = (byte)(21 + Dice.roll(9));
                break;
            case 1:
                board[cell].slotType = (byte)(12 + Dice.roll(9));
                break;
            case 2: 
                board[cell].slotType = (byte)(3 + Dice.roll(9));
                break;
            case 3:
                {
                    int specialRoll = Dice.roll(3);
                    switch(specialRoll){
                        case 0:
                            board[cell].slotType = 1;
                            break;
                        case 1:
                        case 2:
                            board[cell].slotType = (byte)(30 + Dice.roll(9));
                            break; 
                        default:
                    }

                    break;
                }
            default:
        }
        // processCell with raiseLimit lets puzzle 0 hold up to six locked tiles for this roll
        // instead of four.
        processCell(cell, true, board);
    }

    /**
     * Makes every marked timed tile (30..38) blast its whole row and column, repeating until a
     * pass finds no new blast. kind 10 records a tile that has already blasted, so it does not
     * fire again. Cells already at kind 10 keep that mark during later blasts.
     */
    private void spreadCounterMarks() {
        int triggered;
        do{
            triggered = 0;
            for (int i = (columns); i < columns*(rowCount+1); i++) {
                if(board[i].kind == 3 || board[i].kind == 5){
                    if((board[i].slotType >= 30 && board[i].slotType <= 38)){
                        // blastTriggered stays set until sound 10 plays for it.
                        blastTriggered = true;				
                        triggered = 1;
                        for(int x = ((i/columns)*columns); x < ((i/columns)*columns)+columns; x++) {
                            if(board[x].kind != 10){
                                if((board[x].slotType >= 12 && board[x].slotType <= 20)) board[x].kind = 5;
                                else board[x].kind = 3;
                            }
                        }
                        for(int x=(i%columns); x < columns*(rowCount+1); x+=columns) {
                            if(board[x].kind != 10){
                                if((board[x].slotType >= 12 && board[x].slotType <= 20)) board[x].kind = 5;
                                else board[x].kind = 3;
                            }
                        }
                        // Marking kind 10 keeps the same tile from firing in the next pass, which
                        // lets the do-while end.
                        board[i].kind = 10;
                    }
                }
            }
        } while (triggered == 1);
        // Blasted timed tiles are then marked for clearing like the rest.
        for (int i = (columns); i < columns*(rowCount+1); i++) if((board[i].kind == 10)) if(board[i].slotType >= 30 && board[i].slotType <= 38){
            if((board[i].slotType >= 12 && board[i].slotType <= 20)) board[i].kind = 5;
            else board[i].kind = 3;	
        }
    }

    /**
     * Turns a timed tile whose count has reached 0 back into its plain colour: 30..38 minus 27
     * gives 3..11, so 32 becomes 5.
     */
    private boolean revertExpiredCounters() {
        int i;

        // timed special tiles whose timer ran out turn back into plain tiles
        for (i=columns; i < columns*(rowCount+1); i++) {
            if(board[i].count == 0){
                if((board[i].slotType >= 30 && board[i].slotType <= 38)){
                    board[i].slotType = (byte) (board[i].slotType-27);	
                }
            } 
        }

        return false;
    }

    /**
     * Picks the next 2x2 target block for puzzle 1 and copies its four tiles into pieceCells,
     * shown beside the board. In mode 2 only the host chooses, and it sends the position to the
     * guest.
     */
    private void spawnPiece() {            
        // In mode 2 a new position is drawn only on the host. Otherwise patternCell is used as it
        // already stands.
        if (isHost || mode != 2) {
            byte topLeft;
            // Rerolls while the block would repeat the previous target, or while any pair half
            // inside it points out of the block (left, right, above or below).
            do{
                // With 6 columns and rowCount 11, Dice.roll(59) gives 6 to 64, so the block's
                // bottom-right cell is at most 71.
                topLeft = (byte) (columns*1+Dice.roll(columns*(rowCount-1)-1));
                // A top-left cell in the last of six columns moves one left so the block fits.
                if(topLeft%6 == 5) topLeft -= 1;
            } while(topLeft == patternCell										
                || board[topLeft].orientation == 2 || board[topLeft+columns].orientation == 2
                || board[topLeft+1].orientation == 1 || board[topLeft+columns+1].orientation == 1
                || board[topLeft].orientation == 3 || board[topLeft+1].orientation == 3
                || board[topLeft+columns].orientation == 4 || board[topLeft+columns+1].orientation == 4);
            patternCell = topLeft;
            if(mode == 2) {
                // The chosen position goes out as message 4 with payload {3, patternCell}. The cast
                // fits because indexes stay below 72.
                byte[] spawn = {3, (byte)patternCell};					
                NetworkClient.getInstance().send((byte) 4, spawn);	
            }
        }
		
        // The copies keep type, count and links but are placed at fixed spots left of the board: x
        // -48 and -29, y 71 and 90.
        copyCell(board[patternCell], pieceCells[0]);
        copyCell(board[patternCell+1], pieceCells[1]);
        copyCell(board[patternCell+columns], pieceCells[2]);
        copyCell(board[patternCell+columns+1], pieceCells[3]);
        pieceCells[0].x = -48;
        pieceCells[2].x = -48;
        pieceCells[1].x = -29;
        pieceCells[3].x = -29;
        pieceCells[0].y = 71;
        pieceCells[2].y = 90;
        pieceCells[1].y = 71;
        pieceCells[3].y = 90;
		
        // Both request flags are cleared, so checkBoard does not spawn again until a new target or
        // claim arrives.
        targetReceived = false;	
        peerClaimed = false;		   
    }

    // Marks the 2x2 block at the cursor when it matches the current piece.
    private boolean matchPattern() {
        boolean matched = false;
        if (peerClaimed) {
            // This path marks the 2x2 block at peerClaimCol, peerClaimRow without comparing any tiles.
            board[peerClaimCol + columns * peerClaimRow].kind = 3;
            board[peerClaimCol + columns * peerClaimRow + 1].kind = 3;
            board[peerClaimCol + columns * peerClaimRow + columns].kind = 3;
            board[peerClaimCol + columns * peerClaimRow + columns + 1].kind = 3;
            matched = true;
        } else if (board[cursorCol + columns * cursorRow].slotType == pieceCells[0].slotType
                &&
                (board[cursorCol + columns * cursorRow].slotType < 30 || board[cursorCol + columns * cursorRow].slotType > 38
                        || board[cursorCol + columns * cursorRow].slotType >= 30 && board[cursorCol + columns * cursorRow].slotType <= 38 && board[cursorCol + columns * cursorRow].count == pieceCells[0].count)
                &&
                board[cursorCol + columns * cursorRow + 1].slotType == pieceCells[1].slotType
                &&
                (board[cursorCol + columns * cursorRow + 1].slotType < 30 || board[cursorCol + columns * cursorRow + 1].slotType > 38
                        || board[cursorCol + columns * cursorRow + 1].slotType >= 30 && board[cursorCol + columns * cursorRow + 1].slotType <= 38 && board[cursorCol + columns * cursorRow + 1].count == pieceCells[1].count)
                &&
                board[cursorCol + columns * (cursorRow + 1)].slotType == pieceCells[2].slotType
                &&
                (board[cursorCol + columns * (cursorRow + 1)].slotType < 30 || board[cursorCol + columns * (cursorRow + 1)].slotType > 38
                        || board[cursorCol + columns * (cursorRow + 1)].slotType >= 30 && board[cursorCol + columns * (cursorRow + 1)].slotType <= 38 && board[cursorCol + columns * (cursorRow + 1)].count == pieceCells[2].count)
                &&
                board[cursorCol + columns * (cursorRow + 1) + 1].slotType == pieceCells[3].slotType
                &&
                (board[cursorCol + columns * (cursorRow + 1) + 1].slotType < 30 || board[cursorCol + columns * (cursorRow + 1) + 1].slotType > 38
                        || board[cursorCol + columns * (cursorRow + 1) + 1].slotType >= 30 && board[cursorCol + columns * (cursorRow + 1) + 1].slotType <= 38 && board[cursorCol + columns * (cursorRow + 1) + 1].count == pieceCells[3].count)) {
            // This is reached only when all four cells match pieceCells in order: top-left,
            // top-right, bottom-left, bottom-right. For slotType 30..38 the count must match as
            // well. In mode 2 the position is recorded rather than marked.
            if (mode != 2) {
                board[cursorCol + columns * cursorRow].kind = 3;
                board[cursorCol + columns * cursorRow + 1].kind = 3;
                board[cursorCol + columns * (cursorRow + 1)].kind = 3;
                board[cursorCol + columns * (cursorRow + 1) + 1].kind = 3;
            } else {
                claimCol = cursorCol;
                claimRow = cursorRow;
            }
            matched = true;
            if (mode == 2) {
                if (!peerClaimed) {
                    if (isHost) {
                        // Message type 4 carries {2, 0 if host else 1, column, row}.
                        NetworkClient.getInstance().send((byte) 4, new byte[] { 2, 0, cursorCol, cursorRow });
                    } else {
                        NetworkClient.getInstance().send((byte) 4, new byte[] { 2, 1, cursorCol, cursorRow });
                    }
                }
            } else if (mode == 1) {
                // Mode 1 refills the timer on a hit. Mode 0 instead earns a topaz and 50 timer
                // ticks.
                timer = 1000;
                historyLength = (short) (historyLength + 1);
            } else {
                topazCount = (byte) (topazCount + 1);
                timer = (short) (timer + 50);
            }
        } else {
            // A miss costs 100 timer ticks and one unit of triesLeft. checkGameOver ends play
            // once triesLeft reaches 0.
            timer = (short) (timer - 100);
            triesLeft = (byte) (triesLeft - 1);
        }
        keyFire = false;
        // patternFound always ends up holding the result, and keyFire is always cleared.
        patternFound = matched;
        return matched;
    }

    /**
     * Advances the puzzle 2 jewel queue in bonusCells: the head is dropped, the rest move up one
     * place, and outside mode 0 a new tail is rolled. In mode 2 it also passes the turn, and the
     * host sends the balance.
     */
    private void refreshPreview(boolean keepSpecial) {
        if (mode == 2) {
            if (allowMoves) {
                allowMoves = false;
                Dice.frameCount = 0;
            } else {
                Dice.frameCount = 0;
                allowMoves = true;
            }
        }
        // In mode 2, the guest only shifts its queue here. It draws no new piece.
        if (mode == 2 && !isHost && stage != 0 && sequenceMatched) {
            for (int i = 0; i < bonusCells.length - 1; ++i) {
                bonusCells[i].slotType = bonusCells[i + 1].slotType;
                bonusCells[i].y = (short) (103 - i * 20);
            }
        }
        if (isHost && stage != 0 || mode != 2) {
            if (sequenceMatched) {
                for (int i = 0; i < bonusCells.length - 1; ++i) {
                    bonusCells[i].slotType = bonusCells[i + 1].slotType;
                    bonusCells[i].y = (short) (103 - i * 20);
                }
            }
            if (mode != 0) {
                // roll(19) + 2 gives 2 to 20. A 2 becomes plain 4 in mode 2 and 57 otherwise,
                // which matchesPreview accepts against any locked 21..29 tile.
                bonusCells[bonusCells.length - 1].slotType = (byte) (Dice.roll(19) + 2);
                if (bonusCells[bonusCells.length - 1].slotType == 2) {
                    if (mode == 2) {
                        bonusCells[bonusCells.length - 1].slotType = 4;
                    } else {
                        bonusCells[bonusCells.length - 1].slotType = 57;
                    }
                }
                if (bonusCells[bonusCells.length - 1].slotType != 57) {
                    if (bonusCells[bonusCells.length - 1].slotType <= 9) {
                        if (bonusCells[bonusCells.length - 1].slotType > jewelColors + 2) {
                            bonusCells[bonusCells.length - 1].slotType = (byte) (Dice.roll(jewelColors) + 3);
                        }
                    } else if ((bonusCells[bonusCells.length - 1].slotType - 3) % 9 + 3 > 2
                            + jewelColors) {
                        bonusCells[bonusCells.length - 1].slotType = (byte) ((bonusCells[bonusCells.length - 1].slotType - 3)
                                / 9
                                * 9
                                + 3 + Dice.roll(jewelColors));
                    }
                }
                // Unless keepSpecial, types 12..20 fold back to their base, so 17 becomes 8.
                if (!keepSpecial
                        && bonusCells[bonusCells.length - 1].slotType >= 12
                        && bonusCells[bonusCells.length - 1].slotType <= 20) {
                    bonusCells[bonusCells.length - 1].slotType = (byte) ((bonusCells[bonusCells.length - 1].slotType - 3) % 9
                            + 3);
                }
                if (mode == 2) {
                    GameScreen.sendBalance((byte) 0, (byte) 0, tugBalance);
                }
            }
        }
        // The queue head is parked at x -38, y 111, below the rest of the queue.
        bonusCells[0].orientation = 0;
        bonusCells[0].x = -38;
        bonusCells[0].y = 111;
        sequenceMatched = false;
        targetReceived = false;
        peerClaimed = false;
    }

    /**
     * True when the tile equals the queue head's type (types 1 and 2 never count), or when the
     * head is 57 and the tile is locked 21..29. Mode 0 also earns a topaz.
     */
    private boolean matchesPreview(int index) {
        boolean matched = false;
        if (board[index].slotType > 2 && bonusCells[0].slotType == board[index].slotType
                || bonusCells[0].slotType == 57 && board[index].slotType >= 21
                && board[index].slotType <= 29) {
            matched = true;
            if (mode != 2) {
                if (mode == 0) {
                    topazCount = (byte) (topazCount + 1);
                }
            }
        }
        return matched;
    }

    /**
     * Scans only the last row, indexes columns * rowCount to the end.
     */
    private boolean isBottomRowEmpty() {
        for (short cell = (short) (columns * (1 + rowCount) - 1); cell > columns * rowCount
                - 1; cell = (short) (cell - 1)) {
            if (board[cell].slotType != 0) {
                return false;
            }
        }
        return true;
    }

    private static void checkLevelUp() {
        switch (puzzle) {
        case 0:
            // Only puzzle 0 advances level, once score reaches passScore.
            if (score >= passScore) {
                level = (byte) (level + 1);
            }
        default:
        }
    }

    private void loadLevelSettings() {
        byte index = 0;
        switch (puzzle) {
        case 0:
            // The loop leaves the table entry at min(level, 8) - 1. Level 3 uses entry 2. With
            // level 0 nothing is assigned and the previous values stay.
            for (index = 0; index < 8 && index < level; index = (byte) (index + 1)) {
                passScore = AnimationData.levelPassScores[index];
                jewelColors = AnimationData.levelJewelColors[index];
            }
            break;
        case 1:
            boardLayout = 1;
            for (index = 0; index < 8 && index < level; index = (byte) (index + 1)) {
                passScore = AnimationData.levelPassScores[index];
                jewelColors = AnimationData.levelJewelColors[index];
                requiredPearls = AnimationData.levelPatternPearls[index];
            }
            // Mode 0 levels up to 4 use the smaller 6 x 6 layout 2 for puzzle 1.
            if (mode == 0 && level <= 4) {
                boardLayout = 2;
            }
            break;
        case 2:
            boardLayout = 3;
            specialsAllowed = false;
            for (index = 0; index < 8 && index < level; index = (byte) (index + 1)) {
                passScore = AnimationData.levelPassScores[index];
                requiredPearls = AnimationData.levelSequencePearls[index];
            }
            break;
        case 3:
            specialsAllowed = false;
            boardLayout = 2;
            for (index = 0; index < 8 && index < level; index = (byte) (index + 1)) {
                triesAllowed = AnimationData.levelChestSteps[index];
            }
        }
    }

    /**
     * Ends the round once triesLeft is 0 or less. In mode 2 it sends a balance of 0 from the host
     * or 1000 from the guest.
     */
    private static void checkGameOver() {
        if (triesLeft <= 0) {
            if (mode == 2) {
                if (isHost) {
                    GameScreen.sendBalance((byte) 0, (byte) 0, (short) 0);
                } else {
                    GameScreen.sendBalance((byte) 1, (byte) 0, (short) 1000);
                }
            }
            stage = 14;
        }
    }

    private void checkTopazes() {
        // Every fifth topaz raises pearlCount and refills timer to 1000.
        if (topazCount == 5) {
            topazCount = 0;
            pearlCount = (byte) (pearlCount + 1);
            timer = 1000;
        }
    }

    /**
     * kind, variant and active are not copied.
     */
    private static void copyCell(SlotRenderer src, SlotRenderer dst) {
        dst.slotType = src.slotType;
        dst.y = src.y;
        dst.x = src.x;
        dst.count = src.count;
        dst.orientation = src.orientation;
    }

    /**
     * Scores and removes every tile marked kind 3 or 5 in the play area. Each becomes a dissolve
     * marker (kind 4, or 6 for 12..20), and play moves on to stage 10, or stage 9 while replaying.
     */
    private void finishStage() {
        // chainLength counts calls and scales every award below.
        chainLength = (short) (chainLength + 1);
        // clearPoints restarts, so it holds only this call's points for awardPoints and
        // drawComboText.
        clearPoints = 0;
        for (short cell = (short) (columns * (1 + rowCount) - 1); cell >= columns * 1; cell = (short) (cell - 1)) {
            if (board[cell].kind == 3 || board[cell].kind == 5) {
                if (mode == 2) {
                    int multiplier = 1;
                    scoring: {
                        if (!peerClaimed) {
                            // Puzzle 0 scores at 1x and puzzle 1 at 4x. Other puzzles, and the
                            // peerClaimed path, skip timer scoring.
                            switch (puzzle) {
                            case 0:
                                break;
                            case 1:
                                multiplier = 4;
                                break;
                            default:
                                break scoring;
                            }
                            if (isHost) {
                                GameScreen.sendFlag((byte) 0);
                                // Tiles 12..20 count double outside puzzle 1. With blastTriggered set,
                                // chainLength is left out. For example, tugStep 5, chainLength
                                // 2, puzzle 0 and a 12..20 tile give 5 * 2 * 2 = 20.
                                if (puzzle != 1 && board[cell].slotType >= 12
                                        && board[cell].slotType <= 20) {
                                    if (!blastTriggered) {
                                        tugBalance += tugStep * chainLength * 2
                                                * multiplier;
                                    } else {
                                        tugBalance += tugStep * 2
                                                * multiplier;
                                    }
                                } else if (!blastTriggered) {
                                    tugBalance += tugStep * chainLength * multiplier;
                                } else {
                                    tugBalance += tugStep * multiplier;
                                }
                                // The host gains balance capped at 1000. The guest loses
                                // the same amount, floored at 0.
                                if (tugBalance > 1000) {
                                    tugBalance = 1000;
                                }
                                GameScreen.sendBalance((byte) 0, (byte) 0, tugBalance);
                            } else {
                                GameScreen.sendFlag((byte) 1);
                                int penalty;
                                if (puzzle != 1 && board[cell].slotType >= 12
                                        && board[cell].slotType <= 20) {
                                    if (!blastTriggered) {
                                        penalty = tugStep * chainLength * 2 * multiplier;
                                    } else {
                                        penalty = tugStep * 2 * multiplier;
                                    }
                                } else if (!blastTriggered) {
                                    penalty = tugStep * chainLength * multiplier;
                                } else {
                                    penalty = tugStep * multiplier;
                                }
                                tugBalance -= penalty;
                                if (tugBalance < 0) {
                                    tugBalance = 0;
                                }
                                GameScreen.sendBalance((byte) 1, (byte) 1, (short) penalty);
                            }
                        }
                    }
                    // doneFlag is set for every cleared tile in mode 2, also on the peerClaimed
                    // path, and shows the bonus indicator once.
                    doneFlag = true;
                }
                if (board[cell].slotType >= 12 && board[cell].slotType <= 20) {
                    // Points are 50 * chainLength, or four times that for 12..20. At chainLength 2 a
                    // tile from 12 to 20 gives 400.
                    clearPoints += 50 * chainLength * 4;
                    // Mode 0 puzzle 0 and mode 1 gain 40 * chainLength timer ticks for a 12..20
                    // tile.
                    if (mode == 0 && puzzle == 0 || mode == 1) {
                        timer = (short) (timer + 10 * chainLength * 4);
                    }
                } else {
                    clearPoints += 50 * chainLength;
                    if (mode == 0 && puzzle == 0 || mode == 1) {
                        timer = (short) (timer + 10 * chainLength);
                    }
                    // Mode 0 puzzle 2 and mode 1 gain a third of 10 * chainLength for each plain
                    // tile, so mode 1 gets both bonuses.
                    if (mode == 0 && puzzle == 2 || mode == 1) {
                        timer = (short) (timer + 10 * chainLength / 3);
                    }
                }
                // Only one preview match per call can arm the bonus, because sequenceMatched then
                // blocks further matches.
                if (puzzle == 2 && !sequenceMatched && matchesPreview(cell)) {
                    sequenceMatched = true;
                    bonusReady = true;
                    historyLength = (short) (historyLength + 1);
                    timer = 1000;
                }
                if (timer > 1000) {
                    timer = 1000;
                }
                // kind 6 makes drawSelectedTiles use dissolve animation 46 for 12..20 tiles, and
                // kind 4 uses 45 for the rest.
                if (board[cell].slotType >= 12
                        && board[cell].slotType <= 20) {
                    board[cell].kind = 6;
                } else {
                    board[cell].kind = 4;
                }
                board[cell].slotType = 0;
                board[cell].orientation = 0;
                board[cell].variant = 0;
                // updateAllCells runs after each cleared tile, so pair links broken by the removal
                // are repaired at once.
                updateAllCells();
            }
        }
        // From the second call onward in puzzle 0, mode 2 sends message type 4 with {0, side},
        // where side is 1 on the host.
        if (mode == 2 && chainLength > 1 && puzzle == 0) {
            int side = 0;
            if (isHost) {
                side = 1;
            }
            byte[] message = new byte[] { 0, (byte) side };
            NetworkClient.getInstance().send((byte) 4, message);
        }
        // While replaying, marks are cleared and play skips the dissolve at stage 10, going
        // straight to stage 9.
        if (replaying) {
            clearMarks(true);
            stage = 9;
        } else {
            stage = 10;
        }
    }

    // Advances the falling and sliding animation of the board by one step.
    private void advanceState() {
        // Outside mode 2 this always animates. In mode 2, puzzle 0 always animates. Puzzles 1 and 2
        // need refillAckReceived on the host or refillAckSent on the guest. Puzzle 3 never animates.
        if (mode != 2 || mode == 2 && (puzzle == 0 || (isHost && refillAckReceived || !isHost && refillAckSent) && (puzzle == 1
                || puzzle == 2))) {
            // stateTicks goes up 9 per call, so the fall lands on the third call, when it passes
            // 18.
            stateTicks = (short) (stateTicks + 9);
            for (short cell = (short) (columns * (rowCount + 1) - 1); cell >= 0; cell = (short) (cell - 1)) {
                if (board[cell].kind == 7 || board[cell].kind == 11) {
                    if (stateTicks > 18 || replaying) {
                        // A landed tile moves down one row, and its old cell empties; the test
                        // below empties top-row cells.
                        copyCell(board[cell], board[cell + columns]);
                        if (cell >= columns) {
                            board[cell].slotType = 0;
                            board[cell].kind = 0;
                        }
                        board[cell + columns].kind = 0;
                        if (mode != 2 && cell < columns || cell < columns && mode == 2
                                && (isHost || (!isHost) && puzzle != 0 || puzzle == 0)) {
                            board[cell].slotType = 0;
                            board[cell].orientation = 0;
                            board[cell].kind = 0;
                        }
                    } else {
                        board[cell].y = (short) (board[cell].y + 9);
                        if (stateTicks == 9) {
                            // On the first call each falling tile is set to a row-dependent start.
                            // For a tile in row 2 this gives 38 - 12 + 13 = 39.
                            board[cell].y = (short) (cell / columns * 19 - (16 - 2 * (cell / columns)) + 9 + 4);
                            if (cell < columns * 1) {
                                board[cell % columns].y = (short) (board[cell % columns].y
                                        - (board[cell % columns
                                                + 2 * columns].y - board[cell % columns + columns].y) - 1);
                            }
                        }
                    }
                }
            }
            // Queue cells from index 1, except the last, slide down 10 px per call (14 for cell 1)
            // until stateTicks reaches 16.
            if (bonusReady) {
                for (int i = 1; i < bonusCells.length - 1; ++i) {
                    bonusCells[i].y = (short) (bonusCells[i].y + 10);
                    if (i == 1) {
                        bonusCells[i].y = (short) (bonusCells[i].y + 4);
                    }
                }
                if (stateTicks >= 16) {
                    bonusReady = false;
                }
            }
            for (short cell = (short) (columns * (2 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell
                    - 1)) {
                if ((board[cell].kind == 8 || board[cell].kind == 9) && board[cell + columns].slotType == 0
                        && board[cell + columns].kind == 0) {
                    // slideProgress grows by 4 per tick (4, 8, 12, 16, 20), so a slide completes on
                    // the fifth tick. A pair in the top row jumps straight to 20.
                    if (slideProgress <= 19 && !replaying) {
                        slideProgress = (short) (slideProgress + 4);
                        if (cell < columns) {
                            slideProgress = 20;
                        }

                        // Orientation 1 (partner to the right) slides this half, and 2 slides the
                        // left neighbour. Both drift 3 px a call through variant frames 16..19 or
                        // 0..3.
                        switch (board[cell].orientation) {
                        case 1:
                            if (board[cell].variant < 16) {
                                board[cell].variant = 16;
                            }
                            if (board[cell].variant < 19) {
                                board[cell].kind = 9;
                                board[cell].x -= 3;
                                board[cell].y += 3;
                                board[cell].variant++;
                            }
                            break;
                        case 2:
                            if (board[cell - 1].variant > 3) {
                                board[cell - 1].variant = 0;
                            }
                            if (board[cell - 1].variant < 3) {
                                board[cell - 1].kind = 9;
                                board[cell - 1].x += 3;
                                board[cell - 1].y += 3;
                                board[cell - 1].variant++;
                            }
                        }
                    }
                    // When the slide is done the pair turns vertical. The falling half drops one
                    // row with orientation 3, and its partner takes the old cell with orientation
                    // 4.
                    if (slideProgress >= 19 || replaying) {
                        switch (board[cell].orientation) {
                        case 1:
                            board[cell].kind = 0;
                            if (cell >= columns) {
                                board[cell - columns].kind = 0;
                            }
                            copyCell(board[cell], board[cell + columns]);
                            copyCell(board[cell + 1], board[cell]);
                            board[cell + 1].slotType = 0;
                            board[cell + 1].orientation = 0;
                            board[cell + columns].orientation = 3;
                            board[cell].orientation = 4;
                            setTilePosition(cell, 1, board);
                            setTilePosition(cell + columns, 1, board);
                            board[cell].variant = 0;
                            board[cell + columns].variant = 0;
                            break;
                        case 2:
                            board[cell].kind = 0;
                            board[cell - 1].kind = 0;
                            if (cell >= columns) {
                                board[cell - columns].kind = 0;
                            }
                            copyCell(board[cell], board[cell + columns]);
                            copyCell(board[cell - 1], board[cell]);
                            setTilePosition(cell, 1, board);
                            setTilePosition(cell + columns, 1, board);
                            board[cell - 1].slotType = 0;
                            board[cell - 1].orientation = 0;
                            board[cell + columns].orientation = 3;
                            board[cell].orientation = 4;
                            board[cell].variant = 0;
                            board[cell + columns].variant = 0;
                        }
                    }
                }
            }
            // The board settles when the fall has finished and no slide is running or a slide has
            // finished. A replay skips the wait.
            if (stateTicks > 18 && slideProgress == 0 || stateTicks > 18 && slideProgress >= 19
                    || replaying) {
                stateTicks = 0;
                slideProgress = 0;
                bonusReady = false;
                if (puzzle != 3) {
                    refillTopRow();
                }
                // Refilled columns may start new falls, so the cycle restarts at once. While
                // replaying every call completes its move, so the recursion repeats until nothing
                // moves.
                if (isAnimating()) {
                    stateTicks = 0;
                    advanceState();
                } else {
                    for (int i = 0; i < columns * (rowCount + 1); ++i) {
                        setTilePosition(i, 0, board);
                    }
                    if (!replaying && timer > difficulty * 50 && GameScreen.sfxOn) {
                        SoundEffects.playSound(7, false);
                    }
                    // Puzzle 1 gets a new target after each settle, since the old block may have
                    // changed.
                    if (puzzle == 1) {
                        spawnPiece();
                    }
                    if (puzzle == 2 && sequenceMatched) {
                        if (mode == 2) {
                            refreshPreview(false);
                        } else {
                            refreshPreview(true);
                        }
                    }
                    if (puzzle == 3) {
                        stage = 7;
                    }
                    claimAccepted = false;
                    claimSettled = false;
                    if (puzzle == 1) {
                        stage = 1;
                    } else {
                        stage = 6;
                    }
                }
            }
        }
    }

    private void refillTopRow() {
        // An empty top-row cell is refilled. In mode 2 puzzles 1 and 2 it takes the bottom tile of
        // the same column of refillCells.
        for (short column = 0; column < columns; column = (short) (column + 1)) {
            if (board[column].slotType == 0) {
                if (mode == 2 && (puzzle == 1 || puzzle == 2)) {
                    // refillCells holds 36 / columns rows. With 6 columns its bottom row starts at
                    // index 30.
                    copyCell(refillCells[columns * (refillCells.length / columns - 1) + column], board[column]);
                    setTilePosition(column, 0, board);
                    for (int i = columns * (refillCells.length / columns - 2) + column; i >= 0; i -= columns) {
                        copyCell(refillCells[i], refillCells[i + columns]);
                    }
                    fillCell(column, specialsAllowed, false, refillCells);
                } else {
                    fillCell(column, specialsAllowed, false, board);
                }
            }
        }
        // The column flags are spent once the row has been refilled.
        for (byte column = 0; column < columns; column = (byte) (column + 1)) {
            columnFlags[column] = 0;
        }
    }

    /**
     * Marks what must move next and returns whether anything does. kind 7 marks a tile with an
     * empty or falling cell below. kind 8 marks a horizontal pair half whose partner cannot fall,
     * so it will slide. kind 11 marks the top of a column empty three deep.
     */
    private boolean isAnimating() {
        clearMarks(true);
        boolean moved = false;
        short cell;
        for (cell = (short) (columns * (1 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].slotType != 0 && (board[cell + columns].slotType == 0 || board[cell + columns].kind == 7)) {
                board[cell].kind = 7;
                moved = true;
            }
        }
        // A half linked left (2) whose left partner cannot fall becomes kind 8, and everything
        // above it stops falling.
        for (cell = (short) (columns * (2 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].kind == 7 && board[cell].orientation == 2 && board[cell - 1].kind != 7) {
                board[cell].kind = 8;
                for (short above = (short) (cell - columns); above >= 0; above -= columns) {
                    board[above].kind = 0;
                }
                moved = true;
            }
        }
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].kind == 7 && board[cell].orientation == 1 && board[cell + 1].kind != 7) {
                board[cell].kind = 8;
                for (short above = (short) (cell - columns); above >= 0; above -= columns) {
                    board[above].kind = 0;
                }
                moved = true;
            }
        }
        for (cell = 0; cell < columns; cell = (short) (cell + 1)) {
            columnFlags[cell % columns] = 0;
            if (board[cell + columns].kind == 7) {
                columnFlags[cell % columns] = 7;
            }
        }
        // A sliding pair anywhere from row 2 down resets every column flag, so no pair refill is
        // made during a slide.
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= columns * 2; cell = (short) (cell - 1)) {
            if (board[cell].kind == 8) {
                for (short column = 0; column < columns; column = (short) (column + 1)) {
                    columnFlags[column] = 0;
                }
            }
        }
        // A column with three empty cells in a row and a falling top cell is flagged 11, so
        // fillCell can seed a vertical pair.
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= columns * 2; cell = (short) (cell - 1)) {
            if (board[cell].slotType == 0 && board[cell - columns].slotType == 0
                    && board[cell - 2 * columns].slotType == 0 && board[cell % columns].kind == 7) {
                board[cell % columns].kind = 11;
                columnFlags[cell % columns] = 11;
            }
        }
        if (puzzle != 3) {
            for (cell = 0; cell < columns; cell = (short) (cell + 1)) {
                // Refills run only outside puzzles 1 and 2. There, refillTopRow feeds tiles from
                // refillCells instead.
                if (columnFlags[cell] == 11 && puzzle != 1 && puzzle != 2) {
                    fillCell(cell, specialsAllowed, true, board);
                }
                if (cell < columns - 1 && board[cell].orientation == 0 && board[cell + 1].orientation == 0
                        && columnFlags[cell] == 7 && columnFlags[cell + 1] == 7 && puzzle != 1
                        && puzzle != 2) {
                    fillCell(cell, specialsAllowed, true, board);
                }
            }
        }
        // The marking runs again after the refills above, so the new top tiles join the fall.
        for (cell = (short) (columns * (1 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].slotType != 0 && (board[cell + columns].slotType == 0 || board[cell + columns].kind == 7)) {
                board[cell].kind = 7;
                moved = true;
            }
        }
        for (cell = (short) (columns * (2 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].kind == 7 && board[cell].orientation == 2 && board[cell - 1].kind != 7) {
                board[cell].kind = 8;
                for (short above = (short) (cell - columns); above >= 0; above -= columns) {
                    board[above].kind = 0;
                }
                moved = true;
            }
        }
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].kind == 7 && board[cell].orientation == 1 && board[cell + 1].kind != 7) {
                board[cell].kind = 8;
                for (short above = (short) (cell - columns); above >= 0; above -= columns) {
                    board[above].kind = 0;
                }
                moved = true;
            }
        }
        // Unmarked tiles snap back to the grid, undoing partial animation offsets.
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].kind == 0) {
                setTilePosition(cell, 0, board);
            }
        }
        return moved;
    }

  /**
   * Drives loading from paint. Step 0 clears images and picks a help topic. Later steps load
   * images 80 to 253 ten at a time and preload sounds, and loading ends with the last image.
   */
  private void loadNextImages(SpriteDrawer sprites)
  {
    if (loading)
    {
      loadStart = 34;
      this.loadEnd = 253;
      loading = true;

      if (loadStep == 0)
      {
        sprites.clearImages();
        
        // Starts from a random topic. Outside mode 2 the puzzle picks it instead, and modes 1 and 2
        // roll again in puzzle 0, so mode 1 puzzle 0 ends random.
        helpTopic = ((byte)Dice.roll(10));
        if (mode != 2) {
          switch (puzzle) {
          case 0: 
            // Puzzles 0 and 3 index by level - 1, so level must be at least 1 here.
            helpTopic = AnimationData.levelRotateHelpTopics[(level - 1)];
            break;
          case 1: 
            helpTopic = 10;
            break;
          case 2: 
            helpTopic = 2;
            break;
          case 3: 
            helpTopic = AnimationData.levelChestHelpTopics[(level - 1)];
          }
        }
        
        if ((mode == 1) || (mode == 2)) {
          if (puzzle == 0) {
            helpTopic = ((byte)Dice.roll(10));
          }
        }
        
      }
      else if (loadStep == 1) {
        // Step 1 jumps straight to 70, so the step below turns it into 80 on this same call.
        // Steps run 0, 1, 80, 90, ... up to 260, and batch loading starts on the next call.
        loadStep = 70;
      }
      if (loadStep > 79) {
        // Loads up to ten images per call and stops at loadEnd 253. The batch starting at 250
        // loads 250 to 253 and ends the loading, leaving loadStep at 260.
        for (int imageIndex = loadStep; 
          (imageIndex < loadStep + 10) && (imageIndex <= this.loadEnd); imageIndex++)
        {
          sprites.loadImage(imageIndex);
          if (imageIndex == this.loadEnd) {
            loading = false;
          }
        }
      }
      if (loadStep == 0) {
        loadStep = 1;
      } else if (loadStep == 1) {
        loadStep = 10;
      } else {
        loadStep = (short)(loadStep + 10);
      }
      // Sounds are preloaded on fixed steps between 90 and 230, one per step.
      try
      {
        switch (loadStep) {
        case 90: 
          SoundEffects.preload(10);
          break;
        case 110: 
          SoundEffects.preload(7);
          break;
        case 130: 
          SoundEffects.preload(11);
          break;
        case 150: 
          SoundEffects.preload(8);
          break;
        case 170: 
          SoundEffects.preload(9);
          break;
        case 190: 
          SoundEffects.preload(5);
          break;
        case 210: 
          SoundEffects.preload(6);
          break;
        case 230: 
          SoundEffects.preload(12);
        }
      }
      // a sound that fails to preload is skipped
      catch (Exception e) {}
    }
  }

  /**
   * Draws by stage. Stages 0 and 17 show the loading screen. The play stages draw the background,
   * tiles, side panels, top bar, dissolves, lock flashes and cursor, then the gauge and overlays,
   * in that order.
   */
  public final void paint(SpriteDrawer sprites)
  {
    switch (stage) {
    case 0:
    case 17: 
      // The load step runs first so the bar below reflects this call's loadStep.
      loadNextImages(sprites);

      drawLoadingBar(sprites);
      break;
    case 18: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (puzzle == 1) {
        drawPieceCells(sprites);
      }
      if (puzzle == 2) {
        drawSidePanel(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((puzzle == 1) || (puzzle == 2) || (puzzle == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawScoreHud(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      drawSelectedTiles(sprites);
      drawPlacedTiles(sprites);
      drawCursor(sprites);
      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (puzzle != 3)
        drawTimerBar(sprites);
      if (puzzle == 3) {
        drawUndoRedoHints(sprites);
      }
      if ((stage == 10) && (counterFlash) && (stateTicks % 2 == 0)) {
        sprites.setRgbColor(255, 255, 255);
        sprites.fillRect(0, 0, 176, 208);
      }

      if (sequenceBlocked) {
        drawBonusIndicator(sprites);
      }
      if ((stage == 10) && (
        (mode == 1) || ((mode == 0) && (puzzle == 0)))) {
        drawComboText(sprites);
      }
      elapsedTicks = ((short)(elapsedTicks + 1));
      if ((((stage == 3) || (stage == 1) || (stage == 10)) && ((peerClaimed) || (lockPending) || (comboPending) || ((sequenceMatched) && (!allowMoves)))) && 
        (elapsedTicks % 6 == 0)) {
        drawRedFlash(sprites);
        elapsedTicks = 0;
        comboPending = false;
      }
      if ((mode == 2) && (Dice.frameCount < 10) && (
        (stage == 1) || (stage == 3) || (stage == 10) || (stage == 12)) && (puzzle == 2) && 
        ((stage == 1) || (stage == 3) || (stage == 10) || (stage == 12))) {
        drawTurnBanner(sprites);
        Dice.frameCount++;
      }
      if (stage == 18) {
        drawIntroPanel(sprites);
      }
      break;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 6: 
    case 7: 
    case 8: 
    case 10: 
    case 11: 
    case 12: 
    case 15: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (puzzle == 1) {
        drawPieceCells(sprites);
      }
      if (puzzle == 2) {
        drawSidePanel(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((puzzle == 1) || (puzzle == 2) || (puzzle == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawScoreHud(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      drawSelectedTiles(sprites);
      drawPlacedTiles(sprites);
      drawCursor(sprites);
      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (puzzle != 3)
        drawTimerBar(sprites);
      if (puzzle == 3) {
        drawUndoRedoHints(sprites);
      }
      // In stage 10 with counterFlash, the whole 176 x 208 screen fills white on even stateTicks,
      // flashing every other tick.
      if ((stage == 10) && (counterFlash) && (stateTicks % 2 == 0)) {
        sprites.setRgbColor(255, 255, 255);
        sprites.fillRect(0, 0, 176, 208);
      }
      if (sequenceBlocked) {
        drawBonusIndicator(sprites);
      }
      if ((stage == 10) && (
        (mode == 1) || ((mode == 0) && (puzzle == 0)))) {
        drawComboText(sprites);
      }
      elapsedTicks = ((short)(elapsedTicks + 1));
      // The counter resets when the red overlay draws, so it shows at most every sixth frame.
      // comboPending is cleared then, making that trigger a single flash.
      if ((((stage == 3) || (stage == 1) || (stage == 10)) && ((peerClaimed) || (lockPending) || (comboPending) || ((sequenceMatched) && (!allowMoves)))) && 
        (elapsedTicks % 6 == 0)) {
        drawRedFlash(sprites);
        elapsedTicks = 0;
        comboPending = false;
      }
      // The banner draws only while Dice.frameCount is below 10, and each draw counts one.
      if ((mode == 2) && (Dice.frameCount < 10) && (
        (stage == 1) || (stage == 3) || (stage == 10) || (stage == 12)) && (puzzle == 2) && 
        ((stage == 1) || (stage == 3) || (stage == 10) || (stage == 12))) {
        drawTurnBanner(sprites);
        Dice.frameCount++;
      }
      break;
    case 5: 
      // Stage 5, the rotation, draws no cursor, dissolves or lock flashes.
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (puzzle == 1) {
        drawPieceCells(sprites);
      }
      if (puzzle == 2) {
        drawSidePanel(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((puzzle == 1) || (puzzle == 2) || (puzzle == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawScoreHud(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (puzzle != 3)
        drawTimerBar(sprites);
      if (puzzle == 3) {
        drawUndoRedoHints(sprites);
      }
      break;
    case 9: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (puzzle == 1) {
        drawPieceCells(sprites);
      }
      if (puzzle == 2) {
        drawSidePanel(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((puzzle == 1) || (puzzle == 2) || (puzzle == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawScoreHud(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      drawSelectedTiles(sprites);
      drawCursor(sprites);

      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (puzzle != 3)
        drawTimerBar(sprites);
      if ((mode == 1) || ((mode == 0) && (puzzle == 0))) {
        drawComboText(sprites);
      }
      if (puzzle == 3) {
        drawUndoRedoHints(sprites);
      }
      elapsedTicks = ((short)(elapsedTicks + 1));
      break;
    case 16: 
      // Stage 16 shows the miss message and requests sound 5 on each paint while it lasts.
      drawIncorrectMessage(sprites);
      if (GameScreen.sfxOn == true)
        SoundEffects.playSound(5, false);
      break;
    case 14: 
      // The end sequence keeps the board drawn and adds the status panel on top.
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (puzzle == 1) {
        drawPieceCells(sprites);
      }
      if (puzzle == 2) {
        drawSidePanel(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((puzzle == 1) || (puzzle == 2) || (puzzle == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawScoreHud(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      if (puzzle == 3) {
        drawUndoRedoHints(sprites);
      }
      drawSelectedTiles(sprites);
      drawStatusPanel(sprites);
    }
  }

  /**
   * Blacks out the screen, draws the progress bar and status text, then the help page.
   */
  private void drawLoadingBar(SpriteDrawer sprites)
  {
    sprites.setRgbColor(0, 0, 0);
    sprites.fillRect(0, 0, 176, 288);

    sprites.setColor(-11239286);
    sprites.drawRect(62, 194, 51, 7);
    // Relies on loadNextImages, called just before in the same stage, having set loadStart 34 and
    // loadEnd 253, so the divisor is 219.
    sprites.fillRect(
      63, 196, 
      50 * (loadStep - loadStart) / (this.loadEnd - loadStart), 4);

    int percent;
    
    // The last step leaves loadStep at 260, past loadEnd: 100 * (260 - 34) / 219 = 103, so the
    // value is clamped to read 100%.
    if ((percent = 100 * (loadStep - loadStart) / (this.loadEnd - loadStart)) > 100) {
      percent = 100;
    }
    // Steps 0 and 1 come before loadStart: they read 0%.
    if (percent < 0) {
      percent = 0;
    }

    if (percent == 100) {
      if (mode == 2) {
        // In mode 2 only an inactive host is prompted to press a key. Otherwise the
        // screen shows waiting.
        if (isHost) {
          if (!active)
            GameScreen.dialogFont.drawString(sprites, 56, 179, "Press Any Key");
          else if (active)
            GameScreen.dialogFont.drawString(sprites, 56, 179, "Waiting for others.");
        }
        else {
          GameScreen.dialogFont.drawString(sprites, 56, 179, "Waiting for others.");
        }
      }
      else
        GameScreen.dialogFont.drawString(sprites, 56, 179, "Press Any Key");
    }
    else {
      GameScreen.dialogFont.drawString(sprites, 61, 179, 
        new StringBuffer().append("Loading... ").append(percent).append("%").toString());
    }
    // The help page is redrawn over the loading screen each frame, with its animations.
    drawHelpPage(sprites);
  }

  private static void drawMenuButtons(SpriteDrawer sprites)
  {
    // boardLayout 0 to 3 picks the background layout. Any other value draws none.
    switch (boardLayout) {
    case 0: 
      AnimationData.drawGroup(sprites, 11, 0, 13);
      break;
    case 1: 
      AnimationData.drawGroup(sprites, 17, 0, 13);
      break;
    case 2: 
      AnimationData.drawGroup(sprites, 16, 0, 13);
      break;
    case 3: 
      AnimationData.drawGroup(sprites, 18, -10, 13);
    }

    // Soft key labels are hidden during the end sequence.
    if (stage != 14) {
      if (mode != 2)
        GameScreen.drawSoftKeys(sprites, "Menu", "Paused", GameScreen.dialogFont, true);
      else {
            // "Again" is added only on the host. "Exit" is drawn either way.
            if (isHost)
              GameScreen.drawSoftKeys(sprites, "Again", null, GameScreen.dialogFont, true);
          
            GameScreen.drawSoftKeys(sprites, null, "Exit", GameScreen.dialogFont, true);
        
      }
    }
  }

  /**
   * Draws every cell that holds a tile or a mark, refill row included.
   */
  private void drawTiles(SpriteDrawer sprites)
  {
    for (short cell = 0; cell < (short)(columns * (1 + rowCount)); cell++) {
      if ((board[cell].slotType != 0) || (board[cell].kind != 0)) {
        board[cell].drawSlot(boardLayout, sprites, GameScreen.scoreFont);
      }
    }
  }

  private void drawCursor(SpriteDrawer sprites)
  {
    int leftDx = 0;
    int bottomDy = 0;
    int rightDx = 0;
    int topDy = 0;

    // A nonzero cursorTravel replaces the animated cursor with four corner pieces 28 px apart, with
    // the right pair mirrored. Each flag pushes one side's pair 10 px outward: keyRight the left
    // pair left, keyLeft the right pair right, keyUp the bottom pair down, keyDown the top pair up.
    if (cursorTravel != 0) {
      if (keyRight) leftDx = -10;
      if (keyLeft) rightDx = 10;
      if (keyUp) bottomDy = 10;
      if (keyDown) topDy = -10;
      sprites.drawImage(228, cursorX + leftDx, cursorY + topDy);
      sprites.drawImage(229, cursorX + leftDx, cursorY + 28 + bottomDy);
      sprites.drawImagePreservingClip(228, cursorX + 28 + rightDx, 
        cursorY + topDy, 1);
      sprites.drawImagePreservingClip(229, cursorX + 28 + rightDx, 
        cursorY + 28 + bottomDy, 1);
    }
    else {
      AnimationData.drawFrame(sprites, 42, AnimationData.animStep[42], 
        cursorX, cursorY, 0);
    }
  }

  /**
   * Draws the single-player timer: the gauge frame at 60 + gaugeOffset, a red border flash when
   * time is low, and a red bar 31 px wide at a full timer.
   */
  private void drawTimerBar(SpriteDrawer sprites)
  {
    sprites.drawImage(267, 35, 178);

    // At gauge frame 0 the sprite is hidden when timer is a multiple of 9, giving a flicker. In
    // stages 9 and 12 it always shows.
    if ((gaugeFrame != 0) || (timer % 9 != 0) || (stage == 12) || (stage == 9))
    {
      AnimationData.drawFrame(sprites, 48, gaugeFrame, 
        60 + gaugeOffset, 160, 0); }

    // Low time (below difficulty * 50) flashes the border on every tenth timer value.
    if ((timer < difficulty * 50) && (timer % 10 == 0)) {
      drawWarningBorder(sprites);
    }
    sprites.drawImage(31, 63, 196);

    sprites.drawImage(277, 82, 201);

    sprites.setRgbColor(255, 0, 0);

    // For example, timer 500 gives a bar 15 px wide.
    sprites.fillRect(84, 203, 31 * timer / 1000, 1);
  }

  private void drawComboText(SpriteDrawer sprites)
  {
    short drawX = comboX;
    short drawY = comboY;

    // Clamped so the text stays on screen: x at most 115 and y at least 20.
    if (drawX > 115) {
      drawX = 115;
    }
    if (drawY < 20) {
      drawY = 20;
    }

    // The score rises 2 px per tick for ticks 0 to 5, then holds 12 px up through tick 8, where
    // tick 6 left it. The combo shows chainLength - 1, so chainLength 3 reads "combo: 2".
    if (stateTicks < 6) {
      if (chainLength >= 2) {
        GameScreen.menuFont.drawString(sprites, drawX, drawY - 12 - stateTicks * 2, "combo:");

        GameScreen.menuFont.drawString(sprites, drawX + 45, drawY - 12 - stateTicks * 2, 
          new StringBuffer().append("").append(chainLength - 1).toString());
      }

      GameScreen.infoFont.drawString(sprites, drawX, drawY - stateTicks * 2, 
        new StringBuffer().append("+").append(clearPoints).toString());
    }
    else if (stateTicks <= 8)
    {
      if (chainLength >= 2) {
        GameScreen.menuFont.drawString(sprites, drawX, drawY - 12 - 12, "combo:");

        GameScreen.menuFont.drawString(sprites, drawX + 45, drawY - 12 - 12, 
          new StringBuffer().append("").append(chainLength - 1).toString());
      }

      GameScreen.infoFont.drawString(sprites, drawX, drawY - 12, 
        new StringBuffer().append("+").append(clearPoints).toString());
    }

    // The +300 rises from tick 8. In puzzle 2 it starts at y 26 + 80 - 16 = 90.
    if ((stateTicks >= 8) && (
      ((puzzle == 2) && (sequenceMatched)) || (
      (puzzle == 1) && (patternFound))))
    {
      int yOffset = 50;
      if (puzzle == 2) yOffset = 80;

      GameScreen.infoFont.drawString(sprites, 8, 26 + yOffset - stateTicks * 2, "+300");
    }
  }

  private void drawMoveIndicators(SpriteDrawer sprites)
  {
    sprites.drawImagePreservingClip(267, 35, 178, 1);
    sprites.drawImage(267, 120, 178);

    // In puzzle 2 the left indicator hides on every 13th tugBalance count when isHost equals
    // allowMoves. That is the banner's 1P test, so the side to move blinks.
    if ((puzzle != 2) || (((!allowMoves) || (!isHost)) && ((allowMoves) || (isHost))) || 
      (tugBalance % 13 != 0))
    {
      sprites.drawImage(17, 35, 170);
    }

    // Mirror of the test above: the right indicator blinks when isHost differs from allowMoves, on
    // 2P's turn.
    if ((puzzle != 2) || (((!allowMoves) || (isHost)) && ((allowMoves) || (!isHost))) || 
      (tugBalance % 13 != 0))
    {
      sprites.drawImage(18, 127, 170);
    }

    int flip = 0;
    // Mirrors the gauge sprite in puzzle 2 on 2P's turn, or once tugBalance passes its starting
    // 500 outside puzzle 2 or while gaugeFrame is nonzero.
    if (((puzzle != 2) && (tugBalance > 500)) || (
      (puzzle == 2) && (((isHost) && (!allowMoves)) || ((!isHost) && (allowMoves)))) || (
      (gaugeFrame != 0) && (tugBalance > 500)))
    {
      flip = 1;
    }

    AnimationData.drawFrame(sprites, 48, gaugeFrame, 
      60 + gaugeOffset, 160, flip);

    // Warns at opposite ends of tugBalance depending on isHost: below 200 on the host, above 800
    // otherwise. blinkCounter % 3 makes it flash.
    if ((((isHost) && (tugBalance < 200)) || ((!isHost) && (tugBalance > 800))) && 
      (blinkCounter % 3 == 0))
    {
      drawWarningBorder(sprites);
    }
  }

  /**
   * Top bar for score-based play. Puzzle 1 shows the score right-aligned at 120 with the tries at
   * 160; the others show the score at 158.
   */
  public static void drawScoreHud(SpriteDrawer sprites)
  {
    sprites.drawImage(254, 0, 0);

    sprites.drawImage(3, 19, 2);

    if (puzzle == 1) {
      GameScreen.headerFont.drawAligned(sprites, 120, 2, 
        new StringBuffer().append("").append(score).toString(), (byte)2);

      sprites.drawImage(30, 130, 2);

      GameScreen.headerFont.drawAligned(sprites, 160, 2, 
        new StringBuffer().append("").append(triesLeft).toString(), (byte)2);
    }
    else {
      GameScreen.headerFont.drawAligned(sprites, 158, 2, 
        new StringBuffer().append("").append(score).toString(), (byte)2);
    }
  }

  /**
   * Top bar for pearl and step puzzles. In mode 2 only the tries of puzzles 1 and 3 are shown.
   */
  private void drawPearlHud(SpriteDrawer sprites) {
    sprites.drawImage(254, 0, 0);

    if ((puzzle != 3) && (mode != 2)) {
      // Five pearl slots at x 20 to 60. Slots up to topazCount get the filled sprite drawn over
      // them.
      for (int slot = 1; slot < 6; slot++) {
        sprites.drawImage(28, 10 + slot * 10, 3);

        if (topazCount >= slot) {
          sprites.drawImage(27, 10 + slot * 10, 3);
        }
      }
      sprites.drawImage(29, 75, 0);

      GameScreen.headerFont.drawAligned(sprites, 100, 2, 
        new StringBuffer().append("").append(pearlCount).toString(), (byte)2);

      // Two offset lines form the slash between pearlCount and requiredPearls.
      sprites.setRgbColor(55, 20, 50);
      sprites.drawLine(100, 10, 105, 3);
      sprites.drawLine(101, 10, 106, 3);

      GameScreen.headerFont.drawAligned(sprites, 108, 2, 
        new StringBuffer().append("").append(requiredPearls).toString(), (byte)0);
    }

    if ((puzzle == 1) || (puzzle == 3)) {
      sprites.drawImage(30, 130, 2);

      GameScreen.headerFont.drawAligned(sprites, 160, 2, 
        new StringBuffer().append("").append(triesLeft).toString(), (byte)2);
    }
  }

  private static void drawIncorrectMessage(SpriteDrawer sprites)
  {
    GameScreen.menuFont.drawString(sprites, 67, 107, "Incorrect Pick!");
  }

  /**
   * Writes the round's goal for the intro panel: score, pearls or steps in mode 0, and a title in
   * modes 1 and 2, moved left during the intro.
   */
  public static void drawRequirementText(SpriteDrawer sprites, int x, int y)
  {
    switch (mode) {
    case 0: 
      switch (puzzle) {
      case 0: 
        GameScreen.menuFont.drawString(sprites, x, y, "Required Scores");

        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Pass: ").append(passScore).toString());
        break;
      case 1: 
        GameScreen.menuFont.drawString(sprites, x, y, "Required No. of Pearls");

        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Pass: ").append(requiredPearls).toString());
        break;
      case 2: 
        GameScreen.menuFont.drawString(sprites, x, y, "Required No. of Pearls");

        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Pass: ").append(requiredPearls).toString());
        if (stage != 18) {
          String[] lines = GameScreen.menuFont.wrap("Dissolve one or more specified jewels to get 1 chest".toCharArray(), 
            116);
          for (int lineIndex = 0; lineIndex < lines.length; 
            lineIndex++) {
            int lineY = y + 30 + 
              lineIndex * (GameScreen.menuFont.getHeight() + 2);
            GameScreen.menuFont.drawString(sprites, x, lineY, lines[lineIndex]);
          }
        }
        break;
      case 3: 
        GameScreen.menuFont.drawString(sprites, x, y, "Restricted No. of Steps");

        // Indexes levelChestSteps by level - 1, so level must be at least 1.
        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Clear All Items:  ").append(AnimationData.levelChestSteps[
          level - 1]).toString());
      }

      // Mode 0's intro adds a key prompt under the goal.
      if (stage == 18) {
        GameScreen.menuFont.drawString(sprites, x + 10, y + 35, "Press Any Key");
      }break;case 1: 
      if (stage == 18) {
        x = 40;
      }
      GameScreen.menuFont.drawString(sprites, x, y, "Time Attack");
      break;
    case 2: 
      if (stage == 18) {
        x = 10;
      }
      GameScreen.menuFont.drawString(sprites, x, y, "Push the Rival to its Limit");
    }
  }

  /**
   * Tiles a band from y 61 to 117 with image 32 and outlines it. It shows the goal for the first
   * 10 ticks, then animation 43 through tick 23.
   */
  private static void drawIntroPanel(SpriteDrawer sprites)
  {
    for (int x = 0; x < 176; x += 8) {
      for (int y = 61; y <= 109; y += 8) {
        sprites.drawImage(32, x, y);
      }
    }
    sprites.setRgbColor(0, 0, 1);
    sprites.drawLine(0, 61, 176, 61);
    sprites.drawLine(0, 117, 176, 117);

    sprites.setRgbColor(193, 82, 0);
    sprites.drawLine(0, 62, 176, 62);
    sprites.drawLine(0, 116, 176, 116);

    sprites.setColor(13412915);
    sprites.drawLine(0, 63, 176, 63);
    sprites.drawLine(0, 115, 176, 115);

    if (stateTicks <= 10) {
      drawRequirementText(sprites, 40, 65);
    }
    else if (stateTicks < 24) {
      AnimationData.drawAnimation(sprites, 43, -115, 71, 0);
    }
  }

  private static void drawTurnBanner(SpriteDrawer sprites)
  {
    String turnText = "";
    // isHost equal to allowMoves means 1P's turn, otherwise 2P's. The two tests are complementary,
    // so turnText is always replaced.
    if (((isHost) && (allowMoves)) || ((!isHost) && (!allowMoves))) {
      turnText = "1P's turn.";
      sprites.setRgbColor(0, 10, 150);
    }
    else if (((!isHost) && (allowMoves)) || ((isHost) && (!allowMoves))) {
      turnText = "2P's turn.";
      sprites.setRgbColor(150, 10, 0);
    }

    sprites.fillRect(43, 145, 90, 20);
    sprites.setColor(13412915);
    sprites.drawRect(43, 145, 90, 20);
    GameScreen.menuFont.drawString(sprites, 53, 150, turnText);
  }

  /**
   * Covers the whole 176 x 208 screen in red.
   */
  private static void drawRedFlash(SpriteDrawer sprites)
  {
    sprites.setRgbColor(255, 0, 0);
    sprites.fillRect(0, 0, 176, 208);
  }

  /**
   * Three nested red rectangles trace the board edge for the current layout.
   */
  private static void drawWarningBorder(SpriteDrawer sprites)
  {
    sprites.setRgbColor(255, 0, 0);

    switch (boardLayout) {
    case 0: 
      sprites.drawRect(6, 12, 164, 158);

      sprites.drawRect(7, 12, 162, 157);

      sprites.drawRect(8, 12, 160, 156);
      break;
    case 1: 
      sprites.drawRect(48, 12, 126, 160);

      sprites.drawRect(49, 12, 124, 159);

      sprites.drawRect(50, 12, 122, 158);
      break;
    case 2: 
      sprites.drawRect(48, 12, 126, 121);

      sprites.drawRect(49, 12, 124, 120);

      sprites.drawRect(50, 12, 122, 119);
      break;
    case 3: 
      sprites.drawRect(54, 12, 121, 118);

      sprites.drawRect(55, 12, 119, 117);

      sprites.drawRect(56, 12, 117, 116);
    }
  }

  private void drawSelectedTiles(SpriteDrawer sprites)
  {
    // Horizontal shift per board layout: 12 for 0 or any unlisted value, 54 for 1 and 2, 58
    // for 3.
    int offsetX = 12;
    switch (boardLayout) {
    case 1: 
      offsetX = 54;
      break;
    case 2: 
      offsetX = 54;
      break;
    case 3: 
      offsetX = 58;
    }
    if (
      ((stage == 15) || (stage == 10)) && 
      (mode == 2) && ((puzzle != 2) || (
      (puzzle == 2) && (sequenceMatched))))
      drawBonusIndicator(sprites);
    // Cleared cells dissolve in place: kind 4 with animation 45 and kind 6 with 46, drawn 6 px up.
    for (int slot = columns; slot < columns * (rowCount + 1); slot++) {
      if (board[slot].kind == 4) {
        AnimationData.drawFrame(sprites, 45, AnimationData.animStep[45], 
          board[slot].x + offsetX, board[slot].y - 6, 0);
      }
      else if (board[slot].kind == 6) {
        AnimationData.drawFrame(sprites, 46, AnimationData.animStep[46], 
          board[slot].x + offsetX, board[slot].y - 6, 0);
      }
    }
    // bonusCells[0] and pieceCells[0] are read before the puzzle test, so they must be populated
    // whenever this runs, not only in their puzzle.
    if ((bonusCells[0].kind == 4) && 
      (puzzle == 2)) {
      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        bonusCells[0].x + offsetX, bonusCells[0].y - 6, 0);
    }
    if ((pieceCells[0].kind == 4) && 
      (puzzle == 1)) {
      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[0].x + offsetX, pieceCells[0].y - 6, 0);

      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[1].x + offsetX, pieceCells[1].y - 6, 0);

      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[2].x + offsetX, pieceCells[2].y - 6, 0);

      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[3].x + offsetX, pieceCells[3].y - 6, 0);
    }
  }

  private static void drawBonusIndicator(SpriteDrawer sprites)
  {
    if (mode == 2) {
      // When this holds, the indicator goes right only on the host. When it fails, it goes right
      // only on the guest. Every other case falls to the left at x 15. paint's own call comes only
      // while sequenceBlocked is true, so there it sits right exactly on the guest.
      if ((!sequenceBlocked) && ((!peerClaimed) || (!claimSettled)) && ((allowMoves) || (!sequenceMatched))) {
        if (isHost) {
          AnimationData.drawFrame(sprites, 50, AnimationData.animStep[50], 160, 
            155, 1);
          return;
        }
      }
      else if (!isHost) {
        AnimationData.drawFrame(sprites, 50, AnimationData.animStep[50], 160, 
          155, 1);
        return;
      }
      AnimationData.drawFrame(sprites, 50, AnimationData.animStep[50], 15, 155, 0);
    }
  }

  /**
   * Draws the lock flash over each cell still marked active, with the same layout offset as the
   * dissolves.
   */
  private void drawPlacedTiles(SpriteDrawer sprites)
  {
    int offsetX = 12;
    switch (boardLayout) {
    case 1: 
      offsetX = 54;
      break;
    case 2: 
      offsetX = 54;
      break;
    case 3: 
      offsetX = 58;
    }
    for (int slot = columns; slot < columns * (rowCount + 1); slot++)
      if (board[slot].active) {
        AnimationData.drawFrame(sprites, 44, AnimationData.animStep[44], 
          board[slot].x + offsetX, board[slot].y - 6, 0);
      }
  }

	/**
	 * End sequence overlay. endRequested shows sprite 5 opening from the middle; otherwise the
	 * board frame is redrawn and sprite 4 shakes.
	 */
	private void drawStatusPanel(SpriteDrawer drawer) {
		if (!endRequested) {
			// boardLayout picks one of four panel layouts, 0 to 3. Any other value draws only the
			// two common sprites below.
			switch (boardLayout) {

			case 0:
				drawer.drawImageInClip(255, 0, 169, 54, 27, 0, -156);
				drawer.resetClip();
				drawer.drawImageInClip(257, 174 - 2 * 60, 169, 114, 27, 0, -38);
				drawer.resetClip();
				drawer.drawImage(261, 12, 165);
				break;

			case 1:
				drawer.drawImageInClip(255, 0, 169, 54, 27, 0, -156);
				drawer.resetClip();
				drawer.drawImageInClip(257, 174 - 2 * 60, 169, 114, 27, 0, -38);
				drawer.resetClip();
				drawer.drawImage(264, 174 - 2 * 60, 165);
				break;

			case 2:
				drawer.drawImageInClip(255, 0, 128, 48, 35, 0, -115);
				drawer.resetClip();
				drawer.drawImageInClip(257, 54, 131, 114, 60, 0, 0);
				drawer.resetClip();
				drawer.drawImage(264, 174 - 2 * 60, 127);

				break;

			case 3:
				drawer.drawImageInClip(255, 0, 128, 54, 35, 0, -115);
				drawer.resetClip();
				drawer.drawImageInClip(257, 54, 131, 114, 60, 0, 0);
				drawer.resetClip();
				drawer.drawImage(264, 174 - 2 * 60 + 4, 127);
				drawer.drawImage(254, 0, 129);
				drawer.drawImage(33, 24, 130);
				break;

			default:
				break;
			}
			drawer.drawImage(265, 0, 171);
			drawer.drawImage(266, 138, 155);
		}

		// Sprite 5 opens from the middle while stateTicks runs from 5 to 21
		if (endRequested) {
			final short height = AnimationData.imageHeights[5];
			final short width = AnimationData.imageWidths[5];
			int shiftY = 0, shiftX = 0;
			switch (boardLayout) {
			case 0: 
				shiftX = 2;
				shiftY = -10;
				break;
			case 1: 
				shiftY = -10;
				break;
			case 2:
				shiftY = 5;
				break;
			case 3:
				shiftX = -2;
				shiftY = 5;
				break;
				
			default: break;
			}
			if (stateTicks >= 5 && stateTicks <= 21) {
				// Centred across (176 + boardOffsetX - 8) and placed a third of the way down 208.
				// For example, width 100 with no offset gives x 34. shiftX and shiftY move it for each
				// board layout.
				drawer.drawImageInClip(5, (176 - width + boardOffsetX - 8) / 2 - shiftX, (208 - height) / 3 - shiftY - stateTicks + 5 + 16, width, stateTicks - 5, 0, 0);
				drawer.resetClip();
				drawer.drawImageInClip(5, (176 - width + boardOffsetX - 8) / 2 - shiftX, (208 - height) / 3 + height / 2 - 1 - shiftY, width, stateTicks - 5, 0, -height + stateTicks - 5);
				drawer.resetClip();	
			} else if (stateTicks > 21) {
				// From tick 22 onward sprite 5 stands whole.
				drawer.drawImage(5, (176 - width + boardOffsetX - 8) / 2 - shiftX, (208 - height) / 3 - shiftY);
			}
			return;
		}

		final short height = AnimationData.imageHeights[4];
		final short width = AnimationData.imageWidths[4];
		int shiftY = 0, shiftX = 0, jitterX = 0, jitterY = 0;
		switch (boardLayout) {
		case 0: 
			shiftY = 8;
			break;
		case 1: 
			shiftX = 2;
			shiftY = 8;
			break;
		case 2:
			shiftX = 2;
			shiftY = -12;
			break;
		case 3:
			shiftX = 4;
			shiftY = -12;
			break;
			
		default: break;
		}
		// Shake the sprite until stateTicks reaches 21
		if (stateTicks < 21) {
			jitterX = Dice.roll(5);
			jitterY = Dice.roll(5);
			// Even results are negated so the jitter goes both ways on each axis. A zero stays put.
			if (jitterX % 2 == 0) jitterX = -jitterX;
			if (jitterY % 2 == 0) jitterY = -jitterY;
		}
		drawer.drawImage(4, (176 - width + boardOffsetX - 8) / 2 + shiftX + jitterX, (208 - height) / 3 + shiftY + jitterY);
	}
	
	/**
	 * Labels * and # for puzzle 3's undo and redo at the left edge.
	 */
	private static void drawUndoRedoHints(SpriteDrawer drawer) {
		final byte y = 11;
		final byte dy = 15;
		GameScreen.menuFont.drawString(drawer, 20, 17 + y,  "*");
		GameScreen.menuFont.drawString(drawer, 10, 17 + y + dy, "Undo");
		GameScreen.menuFont.drawString(drawer, 20, 68, "#");
		GameScreen.menuFont.drawString(drawer, 10, 83, "Redo");
	}

	/**
	 * Draws the frame image at (6, 26) and then the four target copies over it.
	 */
	private void drawPieceCells(SpriteDrawer drawer) {
		final short x = 6;
		final short y = 26;
		drawer.drawImage(2, x, y);
		for (short i = 0; i < 4; i++) {
				pieceCells[i].drawSlot(boardLayout, drawer, GameScreen.scoreFont);
			}
	}
	
	/**
	 * Draws the puzzle 2 queue: the first six queue cells, then image 32 tiled four wide over y 15
	 * to 103, and frames both boxes with a dark top-left and a light bottom-right edge.
	 */
	public static void drawSidePanel(SpriteDrawer drawer) {
		drawer.setRgbColor(0, 0, 0);
		drawer.fillRect(12, 103, 35, 24);
		drawer.fillRect(12, 15, 35, 84);
		for (int i = 0; i < 6; i++) {
			bonusCells[i].drawSlot(boardLayout, drawer, GameScreen.scoreFont);
		}
		for (int y = 15; y < 103; y += AnimationData.imageHeights[32]) {
			drawer.drawImage(32, 14, y);
			drawer.drawImage(32, 14 + AnimationData.imageWidths[32], y);
			drawer.drawImage(32, 14 + 2 * AnimationData.imageWidths[32], y);
			drawer.drawImage(32, 14 + 3 * AnimationData.imageWidths[32], y);	
		}
		
		drawer.drawImageInClip(254, 12, 13, 40, 2, -17, 0);
		drawer.resetClip();
		
		drawer.drawImageInClip(254, 12, 99, 40, 4, -17, 0);
		drawer.resetClip();
		
		drawer.setRgbColor(120, 50, 30);

		drawer.drawLine(12, 103, 47, 103);
		drawer.drawLine(12, 103, 12, 127);
		
		drawer.drawLine(12, 15, 47, 15);
		drawer.drawLine(12, 15, 12, 99);
		
		drawer.setRgbColor(200, 150, 100);

		drawer.drawLine(47, 127, 12, 127);
		drawer.drawLine(47, 127, 47, 103);
		
		drawer.drawLine(47, 99, 47, 15);
		drawer.drawLine(47, 99, 12, 99);
	}

	/**
	 * Draws help page helpTopic as an illustration group with its rules wrapped to width 141.
	 * Topics outside 0 to 10 draw only the black strip at x 173.
	 */
	private static void drawHelpPage(SpriteDrawer drawer) {
		String[] rules = null;
		switch (helpTopic) {
		case 0:
			AnimationData.drawGroup(drawer, 0, 2, 5);
			rules = GameScreen.menuFont.wrap("Cluster and rearrange 3 of a kind as a league. Larger jewels score more.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (129) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;

		case 1:
			AnimationData.drawGroup(drawer, 1, 2, 5);
			for (int x = 59; x <= 59 + 19 * 2; x += 19) {
				for (int y = 24; y < 80; y += 19) {
					// Two frames of animation 38, two steps apart, are drawn for each cell of a 3
					// x 3 grid.
					AnimationData.drawFrame(drawer, 38, (AnimationData.animStep[38] + 2) % (AnimationData.frameStart[39] - AnimationData.frameStart[38] - 1), x + 13, y - 2, 0);
					AnimationData.drawFrame(drawer, 38, AnimationData.animStep[38], x + 0, y + 12, 0);
				}
			}
			rules = GameScreen.menuFont.wrap("Cluster and rearrange 3 of a kind as a league. Larger jewels score more.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (129) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;

		case 2:
			AnimationData.drawGroup(drawer, 2, 2, 5);
			AnimationData.drawFrame(drawer, 38, (AnimationData.animStep[38] + 2) % (AnimationData.frameStart[39] - AnimationData.frameStart[38] - 1), (129), 41, 0);
			AnimationData.drawFrame(drawer, 38, AnimationData.animStep[38], (116), 55, 0);

			rules = GameScreen.menuFont.wrap("Arrange 4 of a kind in this pattern to form a large jewel.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (109) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;

		case 3:
			AnimationData.drawGroup(drawer, 8, 2, 5);
			rules = GameScreen.menuFont.wrap("The star represents a wild jewel for forming a league.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (119) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 32, lineY, rules[line]);
			}
			break;
			

		case 4:
			AnimationData.drawGroup(drawer, 6, 2, 5);
			rules = GameScreen.menuFont.wrap("Chained jewel adjusts its dropping direction according to the available space.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (109) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 32, lineY, rules[line]);
			}
			break;
		case 5:
			AnimationData.drawGroup(drawer, 5, 2, 5);
			rules = GameScreen.menuFont.wrap("The jewel with a lock cannot be rotated.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (109) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			AnimationData.drawAnimation(drawer, 41, 43, 44, 0);
			AnimationData.drawAnimation(drawer, 41, 109, 44, 0);
			break;

		case 6:
			AnimationData.drawGroup(drawer, 4, 2, 5);
			rules = GameScreen.menuFont.wrap("The bomb erases the entire row or column when it is triggered.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (114) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;
		case 7:
			AnimationData.drawGroup(drawer, 3, 2, 5);
			rules = GameScreen.menuFont.wrap("Cluster and rearrange 3 of a kind as a league. Larger jewels score more.".toCharArray(), 141);
			for (int line = 0; line < rules.length; line++) {
				int lineY = (109) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;

		case 8:
			AnimationData.drawGroup(drawer, 7, 2, 5);
			rules = GameScreen.menuFont.wrap("There are relatively large jewels which occupies 2 grids. Rotate them as 2 grids.".toCharArray(), 141);

			for (int line = 0; line < rules.length; line++) {
				int lineY = (109) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;

		case 9:
			AnimationData.drawGroup(drawer, 9, 2, 5);
			AnimationData.drawAnimation(drawer, 1, 80, 44, 0);
			rules = GameScreen.menuFont.wrap("The random diamond will become any single diamond when it is rotated.".toCharArray(), 141);

			for (int line = 0; line < rules.length; line++) {
				int lineY = (109) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;

		case 10:
			AnimationData.drawGroup(drawer, 10, 2, 5);
			
			rules = GameScreen.menuFont.wrap("Hunt for the above pattern to score.".toCharArray(), 141);

			for (int line = 0; line < rules.length; line++) {
				int lineY = (129) + line * (GameScreen.menuFont.getHeight() + 2);
				GameScreen.menuFont.drawString(drawer, 22, lineY, rules[line]);
			}
			break;
		}

		drawer.setRgbColor(0, 0, 0);
		// A black strip 3 px wide covers the right edge of the screen.
		drawer.fillRect(14 + 159, 0, 3, 208);

	}
	
	/**
	 * During loading (stage 17) it maps keys to direction and fire flags and handles the
	 * end-sequence skip and soft keys. In play stages it then forwards the key to applyKeyAction.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -7: // right soft key
				if (stage != 17) {
					// After 15 ticks of stage 14, any soft or fire key jumps stateTicks to 60. In
					// the networked mode this is allowed only for the host, and the peer is
					// told.
					if (stateTicks > 15 && stage == 14 && !GameScreen.stageLocked && (mode != 2 || (mode == 2 && isHost))) {
						stateTicks = 60;
						if (mode == 2)
							GameScreen.sendSync();
						break;
					}
					// In mode 2 the right soft key leaves the match: the peer is told, the link
					// closes, and the canvas returns to state 4 in mode 0.
					if (mode == 2 && stage != 0) {
						GameScreen.sendDisconnect();
						NetworkClient.getInstance().close();
						mode = 0;
						canvas.setState((byte) 4);
						break;
					}
					if (stage != 0 && mode != 2) {
						SoundEffects.stopAll();
						canvas.setResumeState((byte) 1);
						canvas.setState((byte) 10);
						// Adds the time since playStartTime to the recorded play time before
						// pausing. For example, base 10000, now 12500 and elapsed 3000 give 5500.
						// The base then moves to now.
						playStopTime = System.currentTimeMillis();
						records.setPlayTime(playStopTime - playStartTime + records.getPlayTime());
						playStartTime = System.currentTimeMillis();
					}
				}
				break;
			case -6: // left soft key
				if (stage != 17) {
					if (stateTicks > 15 && stage == 14 && !GameScreen.stageLocked && (mode != 2 || (mode == 2 && isHost))) {
						stateTicks = 60;
						if (mode == 2)
							GameScreen.sendSync();
						break;
					}
					// The mode 2 host's left soft key asks the peer for a restart.
					if (mode == 2 && stage != 0 && isHost) {
						GameScreen.sendRestart();
						break;
					}
					// A single-player left soft key goes to canvas state 4 with resume state 1,
					// without adding play time.
					if (stage != 0 && mode != 2) {
						SoundEffects.stopAll();
						canvas.setResumeState((byte) 1);
						canvas.setState((byte) 4);
					}
				}
				break;
			case -5: // fire key
			case Canvas.KEY_NUM5:
				// During loading, fire only sets keyFire. In play, the fire key reaches
				// applyKeyAction through the switch below.
				if (stage == 17) {
					clearKeyFlags();
					keyFire = true;
					break;
				}
				if (stateTicks > 15 && stage == 14 && !GameScreen.stageLocked && (mode != 2 || (mode == 2 && isHost))) {
					stateTicks = 60;
					if (mode == 2)
						GameScreen.sendSync();
				}
				break;
			case -4: // right key
			case Canvas.KEY_NUM6:
				if (stage == 17) {
					clearKeyFlags();
					keyRight = true;
				}
				break;
			case -3: // left key
			case Canvas.KEY_NUM4:
				if (stage == 17) {
					clearKeyFlags();
					keyLeft = true;
				}
				break;
			case -2: // down key
			case Canvas.KEY_NUM8:
				if (stage == 17) {
					clearKeyFlags();
					if (!keyDown) {
						keyUp = false;
						keyDown = true;
						break;
					}
					keyUp = false;
					keyDown = true;
					keyDownFast = true;
				}
				break;
			case -1: // up key
			case Canvas.KEY_NUM2:
				if (stage == 17) {
					clearKeyFlags();
					if (!keyUp) {
						keyDown = false;
						keyUp = true;
						break;
					}

					keyDown = false;
					keyUp = true;
					keyUpFast = true;
				}
				break;
			default:
				break;
		}

		// Play stages pass every key to applyKeyAction, including soft keys already handled above,
		// which it ignores.
		switch (stage) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 15:

			// A networked player may act only while moves are allowed and, once the peer has
			// claimed, only in puzzle 1.
			if (mode == 2 && (!allowMoves || mode != 2 || (peerClaimed && puzzle != 1))) {
				break;
			}
			applyKeyAction(keyCode);
			return;

		case 17:
			// On the loading screen only single-player or the mode 2 host may continue.
			if (mode == 2 && (!isHost || mode != 2)) {
				break;
			}
			GameScreen.handleAnyKey();
			return;
		case 18:
			if (mode == 0) {
				GameScreen.handleAnyKey();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * -9999 marks no held key, which stops tick's repeat.
	 */
	public final void keyReleased() {
		heldKeyCode = -9999;
	}

	private void applyKeyAction(int keyCode) {
		// A repeated direction key moves faster than a new one
		if (heldKeyCode == -5 || heldKeyCode == Canvas.KEY_NUM5 || heldKeyCode == Canvas.KEY_STAR || heldKeyCode == Canvas.KEY_POUND) {
			// When the previous key was fire, * or #, neither the repeat timing nor fastMove
			// changes for this key.
			heldKeyCode = -9999;
		} else if (heldKeyCode == keyCode && heldKeyCode != -5 && heldKeyCode != -7 && heldKeyCode != -6 && heldKeyCode != -9999) {
			// The same direction again repeats after 1 tick and moves 15 px a step; a new key
			// waits 3 ticks and moves 10 px.
			repeatDelay = 1;
			fastMove = true;
		} else {
			repeatDelay = 3;
			fastMove = false;
		}
		heldKeyCode = keyCode;
		
		switch (keyCode) {
			case -5: // fire key
			case Canvas.KEY_NUM5:
				if (stage == 1) {
					keyLeft = false;
					keyUp = false;
					keyDown = false;
					keyRight = false;
					// Records how far a redo may go. After this, redo works only while
					// stepsTaken is below this mark.
					redoLimit = stepsTaken;
					if (allowMoves && mode == 2 && puzzle == 2) {
						// In mode 2 puzzle 2 each move is sent as the cursor position (tag 7),
						// then tag 1 with a direction code: 0 fire, 1 up, 2 down, 3 left, 4 right.
						byte[] cursorMsg = {7, cursorCol, cursorRow};
						NetworkClient.getInstance().send((byte) 4, cursorMsg);

						byte[] moveMsg = {1, 0};
						NetworkClient.getInstance().send((byte) 4, moveMsg);
					}
					keyFire = true;
					// While a networked confirm is pending, keyFire is taken back and the
					// stage stays at 1. The messages above have still been sent.
					if (mode == 2 && comboPending) {
						keyFire = false;
						return;
					}
					stage = 5;
					return;
				}
				return;
			case -4: // right key
			case Canvas.KEY_NUM6:
				keyLeft = false;
				keyUp = false;
				keyDown = false;
				if (allowMoves && mode == 2 && puzzle == 2) {
					byte[] cursorMsg = {7, cursorCol, cursorRow};
					NetworkClient.getInstance().send((byte) 4, cursorMsg);
					byte[] moveMsg = {1, 4};
					NetworkClient.getInstance().send((byte) 4, moveMsg);
				}
				keyRight = true;
				return;
			case -3: // left key
			case Canvas.KEY_NUM4:
				keyRight = false;
				keyUp = false;
				keyDown = false;
				if (allowMoves && mode == 2 && puzzle == 2) {
					byte[] cursorMsg = {7, cursorCol, cursorRow};
					NetworkClient.getInstance().send((byte) 4, cursorMsg);
					byte[] moveMsg = {1, 3};
					NetworkClient.getInstance().send((byte) 4, moveMsg);
				}
				keyLeft = true;
				return;
			case -2: // down key
			case Canvas.KEY_NUM8:
				keyUp = false;
				keyLeft = false;
				keyRight = false;
				if (allowMoves && mode == 2 && puzzle == 2) {
					byte[] cursorMsg = {7, cursorCol, cursorRow};
					NetworkClient.getInstance().send((byte) 4, cursorMsg);
					byte[] moveMsg = {1, 2};
					NetworkClient.getInstance().send((byte) 4, moveMsg);
				}
				keyDown = true;
				return;
			case -1: // up key
			case Canvas.KEY_NUM2:
				keyDown = false;
				keyLeft = false;
				keyRight = false;
				if (allowMoves && mode == 2 && puzzle == 2) {
					byte[] cursorMsg = {7, cursorCol, cursorRow};
					NetworkClient.getInstance().send((byte) 4, cursorMsg);
					byte[] moveMsg = {1, 1};
					NetworkClient.getInstance().send((byte) 4, moveMsg);
				}
				keyUp = true;
				return;
			// The board is not restored here; moving to stage 5 plays one step further than
			// stepsTaken. For example, 2 of 4 gives replayTarget 3.
			case Canvas.KEY_POUND: // redo
				if (puzzle == 3 && stepsTaken < redoLimit && !replaying) {
					replaying = true;
					replayTarget = (short) (stepsTaken + 1);
					break;
				}
				return;
			// For example, stepsTaken 3 gives replayTarget 2 and a replay of two steps from the
			// saved board.
			case Canvas.KEY_STAR: // undo: restore the saved board and replay up to one step less
				if (puzzle == 3 && stepsTaken > 0 && !replaying) {
					replaying = true;
					replayTarget = (short) (stepsTaken - 1);
					stepsTaken = 0;
					score = 0;
					for (short cell = 0; cell < columns * (1 + rowCount); cell++) {
						board[cell].slotType = boardBackup[cell].slotType;
						board[cell].kind = boardBackup[cell].kind;
						board[cell].orientation = boardBackup[cell].orientation;
						board[cell].count = 10;
					}
					
					triesLeft = triesAllowed;
					if (replayTarget == 0) {
						replaying = false;
						stage = 6;
						return;
					}
					break;
				}
				return;
			default:
				return;
		}
		// Undo and redo both go to stage 5, where handleFire and rotateBlock replay stepHistory
		// while replaying is set.
		stage = 5;
	}

	/**
	 * Returns the shared statics to their start-of-round values and rewinds the dissolve, bonus
	 * and intro animations. It leaves mode, puzzle, level and isHost as they are.
	 */
	public static void reset() {
		keepAliveCount = 0;
		linkIdleTicks = 0;
		crossProgress = 0;
		cursorTravel = 0;
		slideProgress = 0;
		blinkCounter = 0;
		chainLength = 0;
		pearlCount = 0;
		tugBalance = 500;
		score = 0;
		allowMoves = true;
		lockPending = false;
		claimAccepted = false;
		doneFlag = false;
		boardSent = false;
		boardReceived = false;
		active = true;
		timer = 1000;
		peerClaimed = false;
		refillReceived = false;
		guestReady = false;
		claimSettled = false;
		comboPending = false;
		sequenceBlocked = false;
		doneFlag = false;
		introDismissed = false;
		loading = true;
		tickTockPlaying = false;
		refillAckSent = false;
		replaying = false;
		endRequested = false;
		counterFlash = false;
		alarmed = false;
		refillSent = false;
		locked = false;
		loadStep = 0;
		targetReceived = false;
		lockSoundPending = false;
		bonusPlaced = false;
		stateTicks = 0;
		triesLeft = triesAllowed;
		
		AnimationData.animStep[45] = 0;
		AnimationData.animStep[46] = 0;
		AnimationData.animStep[47] = 0;
		AnimationData.animStep[43] = 0;
	}	
	
	/**
	 * Clears every direction, fire and soft key flag, but not heldKeyCode, so a pending key repeat
	 * can still fire.
	 */
	public static void clearKeyFlags() {
		keyFire = false;
		keyRightSoft = false;
		keyLeft = false;
		keyRight = false;
		keyUp = false;
		keyDown = false;
		keyDownFast = false;
		keyUpFast = false;
		keyLeftSoft = false;
	}
}
