public final class GameBoard implements GameListener {
	public static byte mode;
	public static byte level;
	public static byte font;
	public static byte difficulty2;
	public static byte phase;
	public static byte stage;
	public static byte score;
	public static int moves = 0;
	public static byte cursorRow;
	public static byte cursorCol;
	public static byte pauseTicks = 0;
	public static short elapsedTicks = 0;
	public static short hintFrame;
	public static short startTimeout = 500;
	public static boolean forced = false;
	public static boolean allowMoves = true;
	public static boolean highlightOn = false;
	public static boolean redrawRequested = false;
	public static boolean scrollPending = false;
	public static boolean active = true;
	public static boolean waitingRetry = false;
	public static boolean dropping = false;
	public static boolean alternate = false;
	public static boolean syncRequested = false;
	public static boolean hasBonus = false;
	public static boolean active2 = false;
	public static boolean busy = false;
	public static boolean bonusPending = false;
	public static boolean comboPending = false;
	public static boolean sequenceBlocked = false;
	public static boolean doneFlag = false;
	public static boolean bossFight = false;
	public static boolean finished = false;
	public static byte pendingRows = 0;
	public static byte offsetX = 0;
	public static byte comboCount = 0;
	public static byte chainCount = 0;
	public static byte lastDrop = 0;
	public static boolean clearing = false;
	public static boolean dirty = false;
	public boolean free;
	public static boolean mirrorFlag;
	public static boolean linked;
	public static boolean extraFlag;
	public static boolean downRepeat;
	public static boolean chainFlag;
	public static boolean isLevelUp;
	public static boolean dropped;
	public static boolean bonusFlag;
	public static boolean confirmQueued;
	public static boolean swapPending;
	public static int pendingCode;
	public static int pendingDelay;
	public static byte [] toolOrder = { 5, 8, 5, 3, 4, 5, 3, 4, 8, 3, 4, 5, 6, 5, 4, 9, 3, 4, 21, 49, 5, 3,
			4, 5, 6, 7, 4, 5, 8, 7, 8, 5, 3, 60, 60, 5, 4, 5, 6, 7, 6, 5, 4, 5, 6,
			7, 6, 5, 4, 5, 6, 7, 6, 5, 5, 8, 5, 3, 4, 5, 3, 4, 8, 3, 4, 5, 6, 5, 4, 9,
			3, 4, 21, 49, 5, 3, 4, 5, 6, 7, 4, 5, 8, 7, 8, 5, 3, 60, 60, 5, 4, 5, 6, 7, 
			6, 5, 4, 5, 6, 7, 6, 5, 4, 5, 6, 7, 6, 5 };
	public static SlotRenderer[] gridSprites = new SlotRenderer[36];
	public static SlotRenderer[] extraCells = new SlotRenderer[6];
	/**
	 * Sized as five cells per sprite count plus five more for the fixed cells that scrollBoard
	 * moves.
	 */
	public static SlotRenderer[] bonusCells = new SlotRenderer[AnimationData.spriteCounts[7] * 5 + 5];
	private Dice canvas;
	private GameRecords playTimer;
	/**
	 * The board is indexed as column + columns * row. columns * (rowCount + 1) must not exceed 72.
	 */
	private SlotRenderer[] board = new SlotRenderer[72];
	private SlotRenderer[] boardBackup = new SlotRenderer[72];
	private SlotRenderer[] pieceCells = new SlotRenderer[4];
	private byte [] columnFlags = { 3, 4, 5, 6, 7, 8, 3, 4 };
	private static byte resetCounter = 0;
	private long gameStartTime = 0L;
	private long elapsedBase = 0L;
	public static boolean animating = true;
	public static boolean isDirty = false;
	public static boolean isAltMode = false;
	private short animStart;
	private short animEnd;
	public static short animFrame;
	private short maxDifficulty = 6;
	public static int passScore;
	private static byte levelIndex = 0;
	public static byte requiredPearls = 5;
	private byte comboCount2 = 0;
	private static byte bonusLimit = 5;
	private static byte baseLimit = 5;
	public static boolean bonusArmedSide2;
	public static boolean bonusPlaced = false;
	public static boolean bonusReady;
	public static boolean bonusArmedSide1;
	public boolean allowRotate;
	public boolean allowMirror;
	public static boolean forceSpawn = false;
	public static boolean endRequested = false;
	public static boolean animating2 = false;
	public static boolean alarmed = false;
	public static boolean swapped = false;
	public static boolean locked = false;
	private static byte helpTopic = 0;
	private static short timer = 1000;
	private byte effectType = 0;
	private int historyIndex = 0;
	private short historyLength = 0;
	private byte [] dropStack = new byte[100];
	private short matchedCount = 0;
	private short maxStack = 0;
	private short requiredCount = 0;
	public short cursorX;
	public short cursorY;
	public short offsetX2;
	public short cellSize;
	public short comboX;
	public short comboY;
	public short selectedCell;
	public static short rowCount;
	public static short columns;
	public static short boardOffsetX = 0;
	public static short limitB = 0;
	public static short stateTicks = 0;
	private static short animX = 0;
	private static short animY = 0;
	private static short animIndex = 0;
	private static short clickDone = 0;
	public byte difficulty = 2;
	public boolean fastMove = false;
	public static int blinkCounter = 0;
	public static byte bonusInterval = 5;
	/**
	 * Key codes are read from the image size tables and cast to byte, so each table entry must fit
	 * in -128 to 127.
	 */
	public static final byte keyCodeSoft1 = (byte) AnimationData.imageHeights[215];
	public static final byte keyCodeSoft2 = (byte) AnimationData.imageWidths[204];
	public static final byte keyCodeUp = (byte) AnimationData.imageHeights[204];
	public static final byte keyCodeDown = (byte) AnimationData.imageWidths[199];
	public static final byte keyCodeLeft = (byte) AnimationData.imageHeights[199];
	public static final byte keyCodeRight = (byte) AnimationData.imageWidths[191];
	public static final byte keyCodeFire = (byte) AnimationData.imageHeights[191];
	public static final byte keyCodeCancel = (byte) AnimationData.imageWidths[177];
	public static final byte keyCodeOk = (byte) AnimationData.imageHeights[177];
	public static final byte keyCodeMenu = (byte) AnimationData.imageWidths[185];
	public static final byte keyCodeBack = (byte) AnimationData.imageHeights[185];
	public static final byte keyCodeHelp = (byte) AnimationData.imageWidths[168];
	public static final byte keyCodeInfo = (byte) AnimationData.imageHeights[168];
	public static final byte keyCodeExit = (byte) AnimationData.imageWidths[163];
	public static final byte keyCodeNext = (byte) AnimationData.imageHeights[163];
	public static final byte keyCodePrev = (byte) AnimationData.imageWidths[143];
	public static final byte keyCodeSelect = (byte) AnimationData.imageHeights[143];
	public static final byte keyCodeStart = (byte) AnimationData.imageWidths[138];
	public static final byte keyCodeStop = (byte) AnimationData.imageHeights[138];
	public static final byte keyCodePause = (byte) AnimationData.imageWidths[127];
	public static final byte keyCodeResume = (byte) AnimationData.imageHeights[127];
	public static final byte keyCodeReset = (byte) AnimationData.imageWidths[122];
	public static final byte keyCodeSave = (byte) AnimationData.imageHeights[122];
	public static final byte keyCodeLoad = (byte) AnimationData.imageWidths[114];
	public static final byte keyCodeQuit = (byte) AnimationData.imageHeights[114];
	public static final byte keyCodeSound = (byte) AnimationData.imageWidths[100];
	public static final byte keyCodeMusic = (byte) AnimationData.imageHeights[100];
	public static final byte keyCodeScore = (byte) AnimationData.imageWidths[108];
	public static final byte keyCodeTimer = (byte) AnimationData.imageHeights[108];
	public static final byte keyCodeLevel = (byte) AnimationData.imageWidths[91];
	public static final byte keyCodeStage = (byte) AnimationData.imageHeights[91];
	public static final byte keyCodeTitle = (byte) AnimationData.imageWidths[86];
	public static final byte keyCodeHome = (byte) AnimationData.imageHeights[86];
	public static final short textOffsetA = AnimationData.imageWidths[151];
	public static final short textOffsetB = AnimationData.imageHeights[151];

	public GameBoard(Dice canvas, GameRecords playTimer) {
		this.canvas = canvas;
		this.playTimer = playTimer;
	}

	/**
	 * Only state 2 is reset to 0 on exit. Sprite -1 is loaded and the frame delay set to 100 in
	 * every state.
	 */
	public final void exit() {
		switch (this.canvas.getState()) {
		case 2: {
			this.canvas.setState((byte) 0);
			break;
		}
		}
		AnimationData.loadSprite(-1);
		this.canvas.setFrameDelay(100);
	}

	public final void show() {
		clearKeyFlags();
	}
	/**
	 * Two-player mode is not paused on interrupt; the other modes stop sound and switch to screen
	 * 10.
	 */
	public final void interrupt() {
		clearKeyFlags();
		if(GameBoard.mode != 2) {
			SoundEffects.stopAll();
			this.canvas.setState((byte)1);
			this.canvas.setScreen((byte)10);
		}
	}

	public final void resume() {
		clearKeyFlags();
	}

	// In two-player mode, exchanges a sync message with the peer once every 30 ticks of play.
	private static void tickHint() {
		if (GameBoard.mode == 2 && GameBoard.stage != 0 && GameBoard.stage != 17) {
			GameBoard.pauseTicks++;
			if (GameBoard.pauseTicks == 30) {
				// Only the forced side bumps resetCounter and sends its start timeout; the other
				// side echoes the current counter with message type 1.
				if (GameBoard.forced) {
					GameBoard.resetCounter++;
					GameScreen.sendPairMessage((byte)0, GameBoard.resetCounter);
					GameScreen.sendScore((byte)0, (byte)0, GameBoard.startTimeout);
				}
				else {
					GameScreen.sendPairMessage((byte)1, GameBoard.resetCounter);
				}
			}
			GameScreen.checkTimeout();
		}
	}

	/**
	 * Counters and flags are reset here because they are static and carry over from the previous
	 * round.
	 */
	private void startGame() {
		GameBoard.endRequested = false;
		GameBoard.forceSpawn = false;
		this.matchedCount = 0;
		this.requiredCount = 0;
		GameBoard.moves = 0;
		Dice.frameCount = 0;
		switch (GameBoard.mode) {
		case 0: {
			GameBoard.allowMoves = true;
			GameBoard.pendingRows = 0;
			this.allowRotate = true;
			// baseLimit is set before initStageTiles, and bonusLimit is copied only after it.
			GameBoard.baseLimit = 10;
			this.initStageTiles();
			GameBoard.bonusLimit = GameBoard.baseLimit;
			break;
		}
		case 1: {
			GameBoard.allowMoves = true;
			GameBoard.pendingRows = 0;
			this.allowRotate = true;
			GameBoard.baseLimit = 10;

			GameBoard.bonusLimit = GameBoard.baseLimit;

			// Phase 1 starts with one pending row. Phase 2 starts with three and forbids rotation,
			// and this setting reaches initLevel below.
			switch (GameBoard.phase) {
			case 1: {
				GameBoard.pendingRows = 1;
				break;
			}
			case 2: {
				GameBoard.pendingRows = 3;
				this.allowRotate = false;
				break;
			}
			}
			break;
		}

		case 2: {
			GameBoard.pendingRows = 0;
			this.allowRotate = true;
			switch (GameBoard.phase) {
			case 1: {
				GameBoard.pendingRows = 1;
				break;
			}
			case 2: {
				GameBoard.pendingRows = 3;
				this.allowRotate = false;
				break;
			}
			}
			break;
		}
		}
		// Play time is measured from this moment and added to the total in handleRoundStart.
		this.elapsedBase = System.currentTimeMillis();

		this.initLevel(GameBoard.pendingRows, this.canvas, this.allowRotate);
	}

	private static void tickIntro() {
		// In mode 0 without a boss fight the counter stops at 10. The sound at 15 and the switch
		// at 25 are then never reached, and the intro only ends when bossFight is set or the mode
		// is not 0.
		if (GameBoard.mode == 0 && ((!GameBoard.bossFight && GameBoard.stateTicks < 10) || GameBoard.bossFight) || GameBoard.mode != 0) {
			++GameBoard.stateTicks;
		}
		if (GameBoard.stateTicks > 15 && SoundEffects.getPendingIndex() != 11 && GameScreen.sfxOn) {
			SoundEffects.playSound(11, false);
		}
		if (GameBoard.stateTicks > 25) {
			switch (GameBoard.phase) {
			case 0:
				GameBoard.stage = 6;
				// The help text is wrapped to a width of 141. The runs of blank lines are part of
				// the text and space the sections apart.
				GameScreen.menuItems = GameScreen.menuFont.wrapText(("Instructions:\nCluster and rearrange 3 or above jewels as a league. Dissolve it for scores. " +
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
	 * In mode 2 the phase decides whether a tile is placed, a drop is handled or the preview is
	 * refreshed. Single-player modes check the end condition, except in phase 3.
	 */
	private void checkBoard() {
		if (GameBoard.mode == 2) {
			switch (GameBoard.phase) {
			case 0:
				if (GameBoard.highlightOn) {
					this.placeNewTile();
				}
				break;
			case 1:
			{
				checkGameOver();

				if (GameBoard.alternate) {
					if (this.isBoardFull()) {
						this.finishStage();
					}
					else {
						GameBoard.stage = 1;
					}
				}
				if (GameBoard.dropping) {
					this.handleDrop();
				}
				break;
			}
			case 2:
			{
				if (!GameBoard.dropping && (!GameBoard.alternate || !GameBoard.forced)) {
					break;
				}
				this.refreshPreview(false);
				Dice.frameCount = 0;
				break;
			}
			}
			this.checkLeague();
		}
		else if (GameBoard.phase != 3) {
			this.checkEndCondition();
		}
		if (GameBoard.mode == 0) {
			switch (GameBoard.phase) {
			case 0:
				// Each single-player phase saves its own best score in slot 0 to 3. It saves only
				// when beaten, then moves to stage 14 for the end sequence.
				if (GameBoard.moves >= GameBoard.passScore) {
					GameBoard.endRequested = true;
					if (GameBoard.score > this.playTimer.getBest((byte)0)) {
						this.playTimer.setBest((byte)0, GameBoard.score);
						this.playTimer.save((byte)0);
					}
					GameBoard.stage = 14;
				}
				break;
			case 1:
			{
				checkGameOver();
				this.handleCombo();
				if (GameBoard.levelIndex >= GameBoard.requiredPearls) {
					GameBoard.endRequested = true;
					if (GameBoard.score > this.playTimer.getBest((byte)1)) {
						this.playTimer.setBest((byte)1, GameBoard.score);
						this.playTimer.save((byte)1);
					}
					GameBoard.stage = 14;
				}
				break;
			}
			case 2:
			{
				this.handleCombo();
				if (GameBoard.levelIndex >= GameBoard.requiredPearls) {
					GameBoard.endRequested = true;

					if (GameBoard.score > this.playTimer.getBest((byte)2)) {
						this.playTimer.setBest((byte)2, GameBoard.score);
						this.playTimer.save((byte)2);
					}
					GameBoard.stage = 14;
				}
				break;
			}
			case 3:
			{
				checkGameOver();
				if (this.isBottomRowEmpty()) {
					GameBoard.endRequested = true;

					if (GameBoard.score > this.playTimer.getBest((byte)3)) {
						this.playTimer.setBest((byte)3, GameBoard.score);
						this.playTimer.save((byte)3);
					}
					GameBoard.stage = 14;
				}
				break;
			}
			}
		}
		if (GameBoard.mode == 1) {
			switch (GameBoard.phase) {
			case 1:
			{
				checkGameOver();
				break;
			}
			}
		}
		// Cleared on every board check, so a click counts only until the next check.
		GameBoard.clickDone = 0;
	}

	/**
	 * A full board sends the round to stage 8; otherwise play returns to stage 1.
	 */
	private void checkStage() {
		if (GameBoard.alternate) {
			if (this.isBoardFull()) {
				GameBoard.stage = 8;
			}
			else {
				GameBoard.stage = 1;
			}
		}
		if (GameBoard.mode == 2) {
			this.checkLeague();
			return;
		}
		if (GameBoard.phase != 3) {
			this.checkEndCondition();
		}
	}

	private void handleCursorMove() {
		switch (GameBoard.mode) {

		case 0:
		case 1:
		case 2: {
			switch (GameBoard.phase) {
			case 0:
			case 2:
			case 3:
			{
				this.drawCursorFrame();
				break;
			}
			// In phase 1 the cursor position is stored as the combo point and selection runs next
			// at stage 6.
			case 1:
			{
				this.comboX = this.cursorX;
				this.comboY = this.cursorY;
				GameBoard.swapPending = true;
				GameBoard.stage = 6;
				break;
			}
			}
			break;
		}
		}
	}



	private void handleSelect() {
		GameBoard.locked = false;
		switch (GameBoard.mode) {

		case 0:
		case 1:
		case 2: {
			switch (GameBoard.phase) {
			case 0:
			case 2:
			case 3:
			{
				if (this.clearMatches(true, true, true)) {
					GameBoard.stage = 8;
					break;
				}
				GameBoard.stage = 7;
				break;
			}
			case 1:
			{
				if (GameBoard.mode == 2 && GameBoard.bonusPending) {
					GameBoard.swapPending = false;
					GameBoard.stage = 2;
					break;
				}
				// A pending swap on a full board waits at stage 2 in two-player mode and otherwise
				// ends at stage 8. On a board that is not full it pauses at stage 16 for five
				// ticks.
				if (GameBoard.swapPending) {
					if (this.isBoardFull()) {
						if (GameBoard.mode == 2) {
							GameBoard.stage = 2;
							break;
						}
						GameBoard.stage = 8;
						GameBoard.swapPending = false;
						break;
					}
					else {
						GameBoard.stage = 16;
						GameBoard.swapPending = false;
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
	 * The 2x2 block marked here has its top-left corner at column chainCount and row lastDrop,
	 * with cell index column + columns * row. chainCount + 1 must stay inside a row, and lastDrop
	 * + 1 inside the board.
	 */
	private void handleSwap() {
		if (GameBoard.bonusPending) {
			GameBoard.swapPending = false;

			if (GameBoard.busy) {
				GameBoard.alternate = false;
				this.board[GameBoard.chainCount + GameBoard.columns * GameBoard.lastDrop].kind = 3;
				this.board[GameBoard.chainCount + GameBoard.columns * GameBoard.lastDrop + 1].kind = 3;
				this.board[GameBoard.chainCount + GameBoard.columns * (GameBoard.lastDrop + 1)].kind = 3;
				this.board[GameBoard.chainCount + GameBoard.columns * (GameBoard.lastDrop + 1) + 1].kind = 3;
				GameBoard.stage = 8;
			}
			else {
				GameBoard.alternate = true;

				GameBoard.stage = 8;
			}
			GameBoard.bonusPending = false;
		}
	}

	private void handleWait() {
		if (GameBoard.mode == 2) {
			this.checkLeague();
			if (GameBoard.phase == 2 && GameBoard.bonusArmedSide2 && !GameBoard.allowMoves) {
				GameBoard.sequenceBlocked = true;
				return;
			}
		}
		else if (GameBoard.phase != 3) {
			this.checkEndCondition();
		}

	}

	/**
	 * When animating2 is set, the counter runs to 3 and stops the animation. Otherwise it jumps
	 * straight to 5, so updateTimer runs from the first tick.
	 */
	private void handleTimer() {
		++GameBoard.stateTicks;

		if (GameBoard.animating2) {
			if (GameBoard.stateTicks == 3) {
				GameBoard.animating2 = false;
			}
		}
		else if (GameBoard.stateTicks < 5) {
			GameBoard.stateTicks = 5;
		}
		if (GameBoard.stateTicks > 4) {
			this.updateTimer();
		}
	}

	private void handleShuffle() {
		this.checkBonus();
		if (GameBoard.mode == 1) {
			this.initStageTiles();

			checkLevelUp();
		}
	}

	private static void handleHint() {
		// stateTicks == 0 and the swapped flag make this send once per round step. handleClear
		// resets swapped and hasBonus so the next step can send again.
		if (GameBoard.mode == 2 && (GameBoard.phase == 1 || GameBoard.phase == 2) && GameBoard.stateTicks == 0 && !GameBoard.swapped) {
			if (GameBoard.forced && !GameBoard.hasBonus) {
				if (GameBoard.phase == 2) {
					GameScreen.sendSetting(GameBoard.bonusCells[6].slotType);
				}
				GameScreen.sendBoardState();
				GameBoard.swapped = true;
				return;
			}
			// The non-forced side asks the peer for state with byte 8 on channel 4, then waits in
			// alt mode until handleClear clears it.
			if (!GameBoard.forced && GameBoard.syncRequested) {
				NetworkClient.getInstance().send((byte)4, new byte[] { 8 });
				GameBoard.syncRequested = false;
				GameBoard.isAltMode = true;
			}
		}
	}


	/**
	 * Both resets of stateTicks give the next stage a fresh count.
	 */
	private void handleClear() {
		if (this.isAnimating()) {
			GameBoard.stateTicks = 0;

			if (GameBoard.mode == 2 && (GameBoard.phase == 1 || GameBoard.phase == 2)) {
				if (!GameBoard.forced) {
					GameBoard.isAltMode = false;
				}
				else if (GameBoard.forced) {
					GameBoard.swapped = false;
					GameBoard.hasBonus = false;
				}
			}
			GameBoard.stateTicks = 0;
			GameBoard.stage = 12;
			return;
		}
		// A locked board in phase 3 goes back to selection instead of clearing.
		if (GameBoard.locked && GameBoard.phase == 3) {
			GameBoard.stage = 6;
			return;
		}
		// Phase 1 resets tile positions and returns to play without checking special matches.
		if (GameBoard.phase == 1) {
			GameBoard.stateTicks = 0;
			for (short i = 0; i < (short)(GameBoard.columns * (1 + GameBoard.rowCount) - 1); ++i) {
				setTilePosition(i, 0, this.board);
			}
			GameBoard.stage = 1;
			return;
		}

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
	 * Special matches win over everything else. With moves left the stage stays 7 and this runs
	 * again next tick.
	 */
	private void handleRotate() {
		if (this.clearSpecialMatches()) {
			GameBoard.stateTicks = 0;
			GameBoard.stage = 11;
			return;
		}
		if (this.hasMovesLeft()) {
			return;
		}
		GameBoard.stateTicks = 0;
		if (GameBoard.bonusArmedSide2 && GameBoard.phase == 2) {
			if (GameBoard.mode == 2 && GameBoard.forced) {
				this.refreshPreview(false);
			}
			if (GameBoard.mode == 1 || GameBoard.mode == 0) {
				this.refreshPreview(true);
			}
		}
		if (GameBoard.mode == 0 && GameBoard.bonusArmedSide2 && GameBoard.phase == 2) {
			GameBoard.bonusArmedSide2 = false;
		}
		// While forceSpawn is set and matched and required counts differ, control returns to stage
		// 5 instead of 1.
		if (GameBoard.forceSpawn && this.matchedCount != this.requiredCount) {
			GameBoard.stage = 5;
			return;
		}
		GameBoard.forceSpawn = false;
		GameBoard.stage = 1;
	}

	// Slides the tiles downward off the board; a tile past the bottom is parked at y = 300.
	private void scrollBoard() {
		for (int i = GameBoard.columns; i < GameBoard.columns * (GameBoard.rowCount + 1); ++i) {
			this.board[i].y += 13;
			if (GameBoard.stateTicks % 2 == 0) {
				this.board[i].y += i / GameBoard.columns;
			}
			// The cut-off is (rowCount + 2) * 19 - limitB. For example, rowCount 5 and limitB 0
			// give 133.
			if (this.board[i].y >= (short)((GameBoard.rowCount + 1 + 1) * 19) - GameBoard.limitB) {
				this.board[i].y = 300;
			}
		}
		// Only the first five bonus cells and the four piece cells fall, at a flat 18 per tick.
		for (int i = 0; i < 5; ++i) {
			GameBoard.bonusCells[i].y += 18;
			if (GameBoard.bonusCells[i].y >= (short)((GameBoard.rowCount + 1 + 1) * 19) - GameBoard.limitB) {
				GameBoard.bonusCells[i].y = 300;
			}
		}
		for (int i = 0; i < 4; ++i) {
			this.pieceCells[i].y += 18;
			if (this.pieceCells[i].y >= (short)((GameBoard.rowCount + 1 + 1) * 19) - GameBoard.limitB) {
				this.pieceCells[i].y = 300;
			}
		}
	}

	private void handleRoundStart() {
		// Runs once at the start of the end sequence. It adds the time since startGame stored
		// elapsedBase to the saved play-time total.
		if (GameBoard.stateTicks == 0) {
			SoundEffects.stopAll();
			this.gameStartTime = System.currentTimeMillis();
			this.playTimer.setPlayTime(this.gameStartTime - this.elapsedBase + this.playTimer.getPlayTime());
		}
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
				// Together with the window above, this limits vibration to tick 5 only.
				if (SoundEffects.isVibrationEnabled() && GameBoard.stateTicks < 6) {
					SoundEffects.vibrate();
				}
			}
		}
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
			int base = Dice.roll(GameBoard.columns);
			this.board[base + GameBoard.columns].kind = 4;
			this.board[base + GameBoard.columns + 20].kind = 4;
			this.board[base + GameBoard.columns + 30].kind = 4;
			this.board[base + GameBoard.columns + 10].kind = 4;
			if (GameBoard.pendingRows == 0) {
				this.board[base + GameBoard.columns + 40].kind = 4;
				this.board[base + GameBoard.columns + 50].kind = 4;
				this.board[base + 60].kind = 4;
			}
		}
		// stateTicks is incremented at the end of this method, so the result screen is chosen on
		// the first call after tick 60.
		if (GameBoard.stateTicks > 60) {
			GameScreen.itemCount = 7;
			switch (GameBoard.mode) {
			case 0:
				this.playTimer.setTotalMoves(GameBoard.moves + this.playTimer.getTotalMoves());
				// Score 8 with every saved best above 7 goes to screen 12 instead of the normal
				// result.
				if (GameBoard.score == 8 && GameBoard.endRequested && this.playTimer.getBest((byte)0) > 7 && this.playTimer.getBest((byte)1) > 7 && this.playTimer.getBest((byte)2) > 7 && this.playTimer.getBest((byte)3) > 7) {
					this.canvas.setScreen((byte)12);
					break;
				}
				clearKeyFlags();
				// nextUnlocked is set only when this score equals the saved best of all four
				// phases.
				if (GameBoard.score == this.playTimer.getBest((byte)0) && GameBoard.score == this.playTimer.getBest((byte)1) && GameBoard.score == this.playTimer.getBest((byte)2) && GameBoard.score == this.playTimer.getBest((byte)3)) {
					GameScreen.nextUnlocked = true;
				}
				this.canvas.setScreen((byte)5);
				break;
			case 1:
			{
				clearKeyFlags();
				final int[] compare = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				final Object saved = null;
				final int[] recordValues = this.playTimer.rankScores;

				switch (GameBoard.phase) {
				case 0:
					GameBoard.difficulty2 = 22;
					break;
				case 1:
					GameBoard.difficulty2 = 33;
					break;
				case 2:
					GameBoard.difficulty2 = 44;
					break;
				}
				// rankScores holds five entries per phase, so the index is phase * 5 + rankIndex -
				// 1 and rankIndex must be at least 1. Phase 2 with rankIndex 3 reads entry 12.
				if (GameBoard.moves > recordValues[GameBoard.phase * 5 + GameRecords.rankIndex - 1]) {
					this.canvas.setScreen((byte)16);
					break;
				}
				this.canvas.setScreen((byte)11);
				break;
			}
			case 2:
				this.playTimer.addWin(GameBoard.phase);
				this.playTimer.addRound(GameBoard.phase);
				clearKeyFlags();
				GameBoard.difficulty2 = 55;
				this.canvas.setScreen((byte)11);
				break;
			}
		}
		++GameBoard.stateTicks;
	}

	public final void update() {
		tickHint();
		switch (GameBoard.stage) {
		// Each case is one step of the round's state machine. Handlers change stage, and the new
		// case runs on the next call, or at once when forceSpawn is set.
		case 0:
			this.startGame();
			advanceTimers();
			break;
		case 1:
			this.checkBoard();
			this.checkFlashes();
			drawBoard();
			advanceTimers();
			this.drawCursor();
			break;
		case 2:
			this.handleSwap();
			this.drawCursor();
			this.checkFlashes();
			advanceTimers();
			drawBoard();
			break;
		case 3:
			this.checkStage();
			this.checkFlashes();
			drawBoard();
			this.drawCursor();
			advanceTimers();
			break;
		case 5:
			this.handleCursorMove();
			this.checkFlashes();
			drawBoard();
			advanceTimers();
			break;
		case 6:
			this.handleSelect();
			this.checkFlashes();
			this.drawCursor();
			advanceTimers();
			drawBoard();
			break;
		case 7:
			this.handleRotate();
			drawBoard();
			this.checkFlashes();
			advanceTimers();
			this.drawCursor();
			break;
		case 8:
			this.handleWait();
			this.checkFlashes();
			this.finishStage();
			this.drawCursor();
			advanceTimers();
			drawBoard();
			break;
		case 9:
			this.handleShuffle();
			this.updateTimer();
			this.checkFlashes();
			drawBoard();
			advanceTimers();
			this.drawCursor();
			break;
		case 10:
			this.handleTimer();
			this.checkFlashes();
			drawBoard();
			advanceTimers();
			this.drawCursor();
			break;
		case 11:
			this.handleClear();
			drawBoard();
			this.checkFlashes();
			advanceTimers();
			this.drawCursor();
			break;
		case 12:
			handleHint();
			this.advanceState();
			drawBoard();
			this.checkFlashes();
			advanceTimers();
			this.drawCursor();
			break;
		case 14:
			this.handleRoundStart();
			this.checkFlashes();
			this.updateTimer();
			break;
		case 15:
			checkFlashes();
			drawBoard();
			advanceTimers();
			drawCursor();
			break;
		case 16:
			GameBoard.stateTicks++;
			if (GameBoard.stateTicks > 5) {
				GameBoard.stateTicks = 0;
				GameBoard.waitingRetry = false;
				GameBoard.stage = 1;
			}
			drawCursor();
			break;
			case 17:
			advanceTimers();
			break;
		case 18:
			GameBoard.tickIntro();
			drawCursor();
			drawBoard();
			advanceTimers();
			break;
		}
		// A queued key event fires once its delay has counted down.
		if (GameBoard.pendingCode != -9999 && GameBoard.pendingDelay > 0) {
			GameBoard.pendingDelay--;
			if (GameBoard.pendingDelay == 0) {
				this.handleKeyEvent(GameBoard.pendingCode);
			}
		}
		// Runs another whole step in the same call. The recursion ends only when a step clears
		// forceSpawn (startGame or handleRotate), so every stage reached while it is set must lead
		// to one of those.
		if (GameBoard.forceSpawn) {
			this.update();
		}
	}


}
