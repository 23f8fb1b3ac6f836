public final class GameBoard implements GameListener {

	// Current game mode; 2 is the networked mode
	public static byte mode;

	public static byte level;

	public static byte phase;

	public static byte stage;

	public static byte score;

	public static int moves = 0;

	// Cursor position sent to the other player
	public static byte cursorRow;

	public static byte cursorCol;

	public static byte pauseTicks = 0;

	public static short elapsedTicks = 0;

	public static short hintFrame;

	public static short startTimeout = 500;

	public static boolean forced = false;

	public static boolean allowMoves = true;

	public static boolean highlightOn = false;

	public static boolean startOnTimer = false;

	public static boolean active = true;

	public static boolean dropping = false;

	public static boolean bonusPlaced = false;

	public static boolean alternate = false;

	public static boolean exploding = false;

	public static boolean bossFight = false;

	public static boolean busy = false;

	public static boolean sceneActive = false;

	public static boolean pendingConfirm = false;

	public static boolean isAltMode = false;

	public static boolean locked = false;

	public static boolean follow = false;

	public static boolean swapped = false;

	public static byte pendingRows = 0;

	// Direction and fire key flags; the repeat flags are set when the same direction is pressed again
	public static boolean mirrorFlag;

	public static boolean mirrorRepeat;

	public static boolean mirrorAltFlag;

	public static boolean linked;

	public static boolean chainFlag;

	public static boolean downRepeat;

	public static boolean dropped;

	public static boolean selectHeld;

	public static boolean fireHeld;

	// Last key handled and the delay before it repeats
	public static int pendingCode;

	public static int pendingDelay;

	private MainCanvas canvas;

	private PlayTimer playTimer;

	private Cell[] board = new Cell[72];

	private Cell[] boardBackup = new Cell[72];

	private Cell[] pieceCells = new Cell[4];

	private static byte resetCounter = 0;

	private long gameStartTime = 0L;

	private long elapsedBase = 0L;

	public static boolean animating = true;

	public static boolean confirmQueued = false;

	public static boolean bonusPending = false;

	public static short animFrame;

	private static byte blinkCounter = 0;

	private static byte bonusLimit = 5;

	private static byte baseLimit = 5;

	public static boolean bonusFlag = false;

	public static boolean forceSpawn = false;

	public static boolean endRequested = false;

	public static boolean hasBonus = false;

	public static boolean alarmed = false;

	public static boolean flashing = false;

	public static boolean shaking = false;

	// Determines the current help topic
	private static byte helpTopic = 0;

	private static short timer = 1000;

	private short matchedCount = 0;

	private short maxStack = 0;
	
	private short requiredCount = 0;

	public static short rowCount;

	public static short columns;

	public static short boardOffsetX = 0;

	public static short stateTicks = 0;

	private static short comboCount = 0;

	private static short chainCount = 0;

	private static short clearCount = 0;

	private static short bonusCount = 0;

	public boolean fastMove = false;

	public static int score2 = 0;

	private void drawStatusPanel(Renderer drawer) {
		if (!endRequested) {
			// pendingRows picks one of four panel layouts, 0 to 3. Any other value draws only the
			// two common sprites below.
			switch (pendingRows) {

			case 0:
				drawer.drawClipped(255, 0, 169, 54, 27, 0, -156);
				drawer.resetClip();
				drawer.drawClipped(257, 174 - 2 * 60, 169, 114, 27, 0, -38);
				drawer.resetClip();
				drawer.drawSprite(261, 12, 165);
				break;

			case 1:
				drawer.drawClipped(255, 0, 169, 54, 27, 0, -156);
				drawer.resetClip();
				drawer.drawClipped(257, 174 - 2 * 60, 169, 114, 27, 0, -38);
				drawer.resetClip();
				drawer.drawSprite(264, 174 - 2 * 60, 165);
				break;

			case 2:
				drawer.drawClipped(255, 0, 128, 48, 35, 0, -115);
				drawer.resetClip();
				drawer.drawClipped(257, 54, 131, 114, 60, 0, 0);
				drawer.resetClip();
				drawer.drawSprite(264, 174 - 2 * 60, 127);

				break;

			case 3:
				drawer.drawClipped(255, 0, 128, 54, 35, 0, -115);
				drawer.resetClip();
				drawer.drawClipped(257, 54, 131, 114, 60, 0, 0);
				drawer.resetClip();
				drawer.drawSprite(264, 174 - 2 * 60 + 4, 127);
				drawer.drawSprite(254, 0, 129);
				drawer.drawSprite(33, 24, 130);
				break;

			default:
				break;
			}
			drawer.drawSprite(265, 0, 171);
			drawer.drawSprite(266, 138, 155);
		}

		// Sprite 5 opens from the middle while stateTicks runs from 5 to 21
		if (endRequested) {
			final short height = Assets.heights[5];
			final short width = Assets.widths[5];
			int row = 0, col = 0;
			switch (pendingRows) {
			case 0: 
				col = 2;
				row = -10;
				break;
			case 1: 
				row = -10;
				break;
			case 2:
				row = 5;
				break;
			case 3:
				col = -2;
				row = 5;
				break;
				
			default: break;
			}
			if (stateTicks >= 5 && stateTicks <= 21) {
				// Centred across (176 + boardOffsetX - 8) and placed a third of the way down 208.
				// For example, width 100 with no offset gives x 34. col and row shift it for each
				// pendingRows layout.
				drawer.drawClipped(5, (176 - width + boardOffsetX - 8) / 2 - col, (208 - height) / 3 - row - stateTicks + 5 + 16, width, stateTicks - 5, 0, 0);
				drawer.resetClip();
				drawer.drawClipped(5, (176 - width + boardOffsetX - 8) / 2 - col, (208 - height) / 3 + height / 2 - 1 - row, width, stateTicks - 5, 0, -height + stateTicks - 5);
				drawer.resetClip();	
			} else if (stateTicks > 21) {
				drawer.drawSprite(5, (176 - width + boardOffsetX - 8) / 2 - col, (208 - height) / 3 - row);
			}
			return;
		}

		final short height = Assets.heights[4];
		final short width = Assets.widths[4];
		int row = 0, col = 0, h1 = 0, h2 = 0;
		switch (pendingRows) {
		case 0: 
			row = 8;
			break;
		case 1: 
			col = 2;
			row = 8;
			break;
		case 2:
			col = 2;
			row = -12;
			break;
		case 3:
			col = 4;
			row = -12;
			break;
			
		default: break;
		}
		// Shake the sprite until stateTicks reaches 21
		if (stateTicks < 21) {
			h1 = MainCanvas.random(5);
			h2 = MainCanvas.random(5);
			// Even results are negated so the jitter goes both left and right. A zero stays put.
			if (h1 % 2 == 0) h1 = -h1;
			if (h2 % 2 == 0) h2 = -h2;
		}
		drawer.drawSprite(4, (176 - width + boardOffsetX - 8) / 2 + col + h1, (208 - height) / 3 + row + h2);
	}
	
	private static void drawUndoRedoHints(Renderer drawer) {
		final byte y = 11;
		final byte dy = 15;
		// The labels match the undo and redo key codes 42 ('*') and 35 ('#').
		GameManager.font.drawString(drawer, 20, 17 + y,  "*");
		GameManager.font.drawString(drawer, 10, 17 + y + dy, "Undo");
		GameManager.font.drawString(drawer, 20, 68, "#");
		GameManager.font.drawString(drawer, 10, 83, "Redo");
	}

	private void drawPieceCells(Renderer drawer) {
		final short x = 6;
		final short y = 26;
		drawer.drawSprite(2, x, y);
		// All 4 piece cells must be set before drawing.
		for (short i = 0; i < 4; i++) {
				pieceCells[i].drawSlot(pendingRows, drawer, GameManager.scoreFont);
			}
	}
	
	public static Cell[] bonusCells = new Cell[Assets.frameCounts[7] * 5 + 5];
	
	public static void drawSidePanel(Renderer drawer) {
		drawer.setColor(0, 0, 0);
		drawer.fillRect(12, 103, 35, 24);
		drawer.fillRect(12, 15, 35, 84);
		// Draws only the first 6 bonus cells, which must all be set.
		for (int i = 0; i < 6; i++) {
			bonusCells[i].drawSlot(pendingRows, drawer, GameManager.scoreFont);
		}
		// Tiles sprite 32 four across, downward from y 15 until the row start reaches 103.
		for (int y = 15; y < 103; y += Assets.heights[32]) {
			drawer.drawSprite(32, 14, y);
			drawer.drawSprite(32, 14 + Assets.widths[32], y);
			drawer.drawSprite(32, 14 + 2 * Assets.widths[32], y);
			drawer.drawSprite(32, 14 + 3 * Assets.widths[32], y);	
		}
		
		drawer.drawClipped(254, 12, 13, 40, 2, -17, 0);
		drawer.resetClip();
		
		drawer.drawClipped(254, 12, 99, 40, 4, -17, 0);
		drawer.resetClip();
		
		// The top and left edges are dark and the bottom and right edges light, giving each box a
		// sunken border.
		drawer.setColor(120, 50, 30);

		drawer.drawLine(12, 103, 47, 103);
		drawer.drawLine(12, 103, 12, 127);
		
		drawer.drawLine(12, 15, 47, 15);
		drawer.drawLine(12, 15, 12, 99);
		
		drawer.setColor(200, 150, 100);

		drawer.drawLine(47, 127, 12, 127);
		drawer.drawLine(47, 127, 47, 103);
		
		drawer.drawLine(47, 99, 47, 15);
		drawer.drawLine(47, 99, 12, 99);
	}

	private static void drawHelpPage(Renderer drawer) {
		String[] rules = null;
		// helpTopic 0 to 10 each pick a picture and text. Other values draw only the edge strip.
		switch (helpTopic) {
		case 0:
			Assets.drawImage(drawer, 0, 2, 5);
			rules = GameManager.font.wrap("Cluster and rearrange 3 of a kind as a league. Larger jewels score more.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				// Lines are wrapped to 141 pixels and spaced by the font height plus 2.
				int position = (129) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;

		case 1:
			Assets.drawImage(drawer, 1, 2, 5);
			for (int i = 59; i <= 59 + 19 * 2; i += 19) {
				for (int j = 24; j < 80; j += 19) {
					// Shows sprite 38 two frames ahead, wrapping inside its frame range less one.
					// For example, frame starts 10 and 16 with current frame 4 give frame 1.
					Assets.drawFrame(drawer, 38, (Assets.frames[38] + 2) % (Assets.frameStarts[39] - Assets.frameStarts[38] - 1), i + 13, j - 2, 0);
					Assets.drawFrame(drawer, 38, Assets.frames[38], i + 0, j + 12, 0);
				}
			}
			rules = GameManager.font.wrap("Cluster and rearrange 3 of a kind as a league. Larger jewels score more.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (129) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;

		case 2:
			Assets.drawImage(drawer, 2, 2, 5);
			Assets.drawFrame(drawer, 38, (Assets.frames[38] + 2) % (Assets.frameStarts[39] - Assets.frameStarts[38] - 1), (129), 41, 0);
			Assets.drawFrame(drawer, 38, Assets.frames[38], (116), 55, 0);

			rules = GameManager.font.wrap("Arrange 4 of a kind in this pattern to form a large jewel.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (109) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;

		case 3:
			Assets.drawImage(drawer, 8, 2, 5);
			rules = GameManager.font.wrap("The star represents a wild jewel for forming a league.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (119) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 32, position, rules[m]);
			}
			break;
			

		case 4:
			Assets.drawImage(drawer, 6, 2, 5);
			rules = GameManager.font.wrap("Chained jewel adjusts its dropping direction according to the available space.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (109) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 32, position, rules[m]);
			}
			break;
		case 5:
			Assets.drawImage(drawer, 5, 2, 5);
			rules = GameManager.font.wrap("The jewel with a lock cannot be rotated.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (109) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			Assets.drawSprite(drawer, 41, 43, 44, 0);
			Assets.drawSprite(drawer, 41, 109, 44, 0);
			break;

		case 6:
			Assets.drawImage(drawer, 4, 2, 5);
			rules = GameManager.font.wrap("The bomb erases the entire row or column when it is triggered.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (114) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;
		case 7:
			Assets.drawImage(drawer, 3, 2, 5);
			rules = GameManager.font.wrap("Cluster and rearrange 3 of a kind as a league. Larger jewels score more.".toCharArray(), 141);
			for (int m = 0; m < rules.length; m++) {
				int position = (109) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;

		case 8:
			Assets.drawImage(drawer, 7, 2, 5);
			rules = GameManager.font.wrap("There are relatively large jewels which occupies 2 grids. Rotate them as 2 grids.".toCharArray(), 141);

			for (int m = 0; m < rules.length; m++) {
				int position = (109) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;

		case 9:
			Assets.drawImage(drawer, 9, 2, 5);
			Assets.drawSprite(drawer, 1, 80, 44, 0);
			rules = GameManager.font.wrap("The random diamond will become any single diamond when it is rotated.".toCharArray(), 141);

			for (int m = 0; m < rules.length; m++) {
				int position = (109) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;

		case 10:
			Assets.drawImage(drawer, 10, 2, 5);
			
			rules = GameManager.font.wrap("Hunt for the above pattern to score.".toCharArray(), 141);

			for (int m = 0; m < rules.length; m++) {
				int position = (129) + m * (GameManager.font.getHeight() + 2);
				GameManager.font.drawString(drawer, 22, position, rules[m]);
			}
			break;
		}

		drawer.setColor(0, 0, 0);
		// Drawn after every topic, including unknown ones, to blank a 3-pixel strip at the right
		// edge.
		drawer.fillRect(14 + 159, 0, 3, 208);

	}
	
	public final void processKey(int i) {
		switch (i) {
			case -7: // soft key
				if (stage != 17) {
					// After 15 ticks of stage 14, any soft or fire key jumps stateTicks to 60. In
					// the networked mode this is allowed only for the forced side, and the peer is
					// told.
					if (stateTicks > 15 && stage == 14 && !GameManager.blocked && (mode != 2 || (mode == 2 && forced))) {
						stateTicks = 60;
						if (mode == 2)
							GameManager.confirm();
						break;
					}
					// Leaving a networked game closes the connection and falls back to mode 0
					// before the screen changes.
					if (mode == 2 && stage != 0) {
						GameManager.leave();
						Connection.getInstance().close();
						mode = 0;
						canvas.setScreen((byte) 4);
						break;
					}
					if (stage != 0 && mode != 2) {
						Audio.stop();
						canvas.setPreviousScreen((byte) 1);
						canvas.setScreen((byte) 10);
						// Adds the time since elapsedBase to the play timer before pausing. For
						// example, base 10000, now 12500 and elapsed 3000 give 5500. The base then
						// moves to now.
						gameStartTime = System.currentTimeMillis();
						playTimer.setElapsed(gameStartTime - elapsedBase + playTimer.getElapsed());
						elapsedBase = System.currentTimeMillis();
					}
				}
				break;
			case -6: // soft key
				if (stage != 17) {
					if (stateTicks > 15 && stage == 14 && !GameManager.blocked && (mode != 2 || (mode == 2 && forced))) {
						stateTicks = 60;
						if (mode == 2)
							GameManager.confirm();
						break;
					}
					if (mode == 2 && stage != 0 && forced) {
						GameManager.requestMenu();
						break;
					}
					if (stage != 0 && mode != 2) {
						Audio.stop();
						canvas.setPreviousScreen((byte) 1);
						canvas.setScreen((byte) 4);
					}
				}
				break;
			case -5: // fire key
			case 53: // 5
				if (stage == 17) {
					clearKeyFlags();
					dropped = true;
					break;
				}
				if (stateTicks > 15 && stage == 14 && !GameManager.blocked && (mode != 2 || (mode == 2 && forced))) {
					stateTicks = 60;
					if (mode == 2)
						GameManager.confirm();
				}
				break;
			case -4: // right key
			case 54: // 6
				if (stage == 17) {
					clearKeyFlags();
					downRepeat = true;
				}
				break;
			case -3: // left key
			case 52: // 4
				if (stage == 17) {
					clearKeyFlags();
					chainFlag = true;
				}
				break;
			case -2: // down key
			case 56: // 8
				if (stage == 17) {
					clearKeyFlags();
					if (!mirrorAltFlag) {
						mirrorFlag = false;
						mirrorAltFlag = true;
						break;
					}
					mirrorFlag = false;
					mirrorAltFlag = true;
					linked = true;
				}
				break;
			case -1: // up key
			case 50: // 2
				if (stage == 17) {
					clearKeyFlags();
					if (!mirrorFlag) {
						mirrorAltFlag = false;
						mirrorFlag = true;
						break;
					}

					mirrorAltFlag = false;
					mirrorFlag = true;
					mirrorRepeat = true;
				}
				break;
			default:
				break;
		}

		// Runs after the flag handling above, so in stage 17 a key both sets its flag and resumes
		// the game.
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

			// A networked player may act only while moves are allowed and, when alternating, only
			// in phase 1.
			if (mode == 2 && (!allowMoves || mode != 2 || (alternate && phase != 1))) {
				break;
			}
			applyKeyAction(i);
			return;

		case 17:
			if (mode == 2 && (!forced || mode != 2)) {
				break;
			}
			GameManager.resume();
			return;
		case 18:
			// Stage 18 resumes only in mode 0.
			if (mode == 0) {
				GameManager.resume();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * -9999 matches no key, so the next key is never taken as a repeat.
	 */
	public final void resetLastKey() {
		pendingCode = -9999;
	}

	private void applyKeyAction(int i) {
		// A repeated direction key moves faster than a new one
		if (pendingCode == -5 || pendingCode == 53 || pendingCode == 42 || pendingCode == 35) {
			pendingCode = -9999;
		} else if (pendingCode == i && pendingCode != -5 && pendingCode != -7 && pendingCode != -6 && pendingCode != -9999) {
			pendingDelay = 1;
			fastMove = true;
		} else {
			pendingDelay = 3;
			fastMove = false;
		}
		pendingCode = i;
		
		switch (i) {
			case -5: // fire key
			case 53: // 5
				if (stage == 1) {
					chainFlag = false;
					mirrorFlag = false;
					mirrorAltFlag = false;
					downRepeat = false;
					// Records how far a redo may go. After this, redo works only while
					// matchedCount is below this mark.
					maxStack = matchedCount;
					if (allowMoves && mode == 2 && phase == 2) {
						// In the networked mode the cursor message {7, col, row} is always sent
						// before the action message {1, dir}. The dir byte is 0 for fire, 1 up, 2
						// down, 3 left and 4 right.
						byte[] msg3 = {7, cursorCol, cursorRow};
						Connection.getInstance().send((byte) 4, msg3);

						byte[] mess = {1, 0};
						Connection.getInstance().send((byte) 4, mess);
					}
					dropped = true;
					// While a networked confirm is pending, the drop flag is taken back and the
					// stage stays at 1. The messages above have still been sent.
					if (mode == 2 && pendingConfirm) {
						dropped = false;
						return;
					}
					stage = 5;
					return;
				}
				return;
			case -4: // right key
			case 54: // 6
				chainFlag = false;
				mirrorFlag = false;
				mirrorAltFlag = false;
				if (allowMoves && mode == 2 && phase == 2) {
					byte[] msg3 = {7, cursorCol, cursorRow};
					Connection.getInstance().send((byte) 4, msg3);
					byte[] mess = {1, 4};
					Connection.getInstance().send((byte) 4, mess);
				}
				downRepeat = true;
				return;
			case -3: // left key
			case 52: // 4
				downRepeat = false;
				mirrorFlag = false;
				mirrorAltFlag = false;
				if (allowMoves && mode == 2 && phase == 2) {
					byte[] msg3 = {7, cursorCol, cursorRow};
					Connection.getInstance().send((byte) 4, msg3);
					byte[] mess = {1, 3};
					Connection.getInstance().send((byte) 4, mess);
				}
				chainFlag = true;
				return;
			case -2: // down key
			case 56: // 8
				mirrorFlag = false;
				chainFlag = false;
				downRepeat = false;
				if (allowMoves && mode == 2 && phase == 2) {
					byte[] msg3 = {7, cursorCol, cursorRow};
					Connection.getInstance().send((byte) 4, msg3);
					byte[] mess = {1, 2};
					Connection.getInstance().send((byte) 4, mess);
				}
				mirrorAltFlag = true;
				return;
			case -1: // up key
			case 50: // 2
				mirrorAltFlag = false;
				chainFlag = false;
				downRepeat = false;
				if (allowMoves && mode == 2 && phase == 2) {
					byte[] msg3 = {7, cursorCol, cursorRow};
					Connection.getInstance().send((byte) 4, msg3);
					byte[] mess = {1, 1};
					Connection.getInstance().send((byte) 4, mess);
				}
				mirrorFlag = true;
				return;
			// Key code 35 is the '#' key. The board is not restored here; moving to stage 5 plays
			// one step further than matchedCount. For example, 2 of 4 gives requiredCount 3.
			case 35: // redo
				if (phase == 3 && matchedCount < maxStack && !forceSpawn) {
					forceSpawn = true;
					requiredCount = (short) (matchedCount + 1);
					break;
				}
				return;
			// Key code 42 is the '*' key. For example, matchedCount 3 gives requiredCount 2 and a
			// replay of two steps from the saved board.
			case 42: // undo: restore the saved board and replay up to one step less
				if (phase == 3 && matchedCount > 0 && !forceSpawn) {
					forceSpawn = true;
					requiredCount = (short) (matchedCount - 1);
					matchedCount = 0;
					moves = 0;
					// Copies columns * (1 + rowCount) cells, which must not exceed the 72 in board
					// and boardBackup. For example, 6 columns and rowCount 11 fill exactly 72.
					// Every cell's count is set to 10.
					for (short k = 0; k < columns * (1 + rowCount); k++) {
						board[k].slotType = boardBackup[k].slotType;
						board[k].kind = boardBackup[k].kind;
						board[k].orientation = boardBackup[k].orientation;
						board[k].count = 10;
					}
					
					bonusLimit = baseLimit;
					// With nothing left to replay, the saved board is final, so this skips stage 5
					// and goes to stage 6.
					if (requiredCount == 0) {
						forceSpawn = false;
						stage = 6;
						return;
					}
					break;
				}
				return;
			default:
				return;
		}
		// Reached only by a redo or an undo that still has steps to replay.
		stage = 5;
	}

	/**
	 * Resets only the static play state and the animation frames of sprites 43, 45, 46 and 47. The
	 * board and the undo counters are left as they are.
	 */
	public static void reset() {
		resetCounter = 0;
		pauseTicks = 0;
		comboCount = 0;
		chainCount = 0;
		clearCount = 0;
		score2 = 0;
		bonusCount = 0;
		blinkCounter = 0;
		startTimeout = 500;
		moves = 0;
		allowMoves = true;
		highlightOn = false;
		busy = false;
		locked = false;
		dropping = false;
		startOnTimer = false;
		active = true;
		timer = 1000;
		alternate = false;
		exploding = false;
		bossFight = false;
		sceneActive = false;
		pendingConfirm = false;
		isAltMode = false;
		locked = false;
		follow = false;
		animating = true;
		confirmQueued = false;
		bonusPending = false;
		forceSpawn = false;
		endRequested = false;
		hasBonus = false;
		alarmed = false;
		flashing = false;
		shaking = false;
		animFrame = 0;
		bonusPlaced = false;
		swapped = false;
		bonusFlag = false;
		stateTicks = 0;
		// Undo restores the same limit.
		bonusLimit = baseLimit;
		
		Assets.frames[45] = 0;
		Assets.frames[46] = 0;
		Assets.frames[47] = 0;
		Assets.frames[43] = 0;
	}	
	
	/**
	 * Clears every direction and fire flag so that only the key being handled ends up set.
	 */
	public static void clearKeyFlags() {
		dropped = false;
		fireHeld = false;
		chainFlag = false;
		downRepeat = false;
		mirrorFlag = false;
		mirrorAltFlag = false;
		linked = false;
		mirrorRepeat = false;
		selectHeld = false;
	}
}
