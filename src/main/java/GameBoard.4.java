public final class GameBoard implements GameListener
{
	public static byte mode;
	public static byte difficulty2;
	public static byte phase; // current phase number
	public static byte stage;
	public static int moves = 0;
	public static byte cursorRow;
	public static byte outOfBound;
	public static short starttimer = 0;
	public static short startTimeout = 500;
	public static boolean forced = false;
	public static boolean allowMoves = true;
	public static boolean finished = false;
	public static byte breaks = 0;
	public static byte sliding = 0;
	public static byte linkCount = 0;
	public static byte combo = 0;
	public boolean free;
	public static boolean complete;
	private LeagueStats playTimer;
	/**
	 * Cell (row, column) sits at columns*row + column.
	 */
	private SlotRenderer[] board = new SlotRenderer[72];
	public static boolean isDirty = false;
	private static byte levelIndex = 0;
	private static byte bonusLimit = 5;
	public static boolean forceSpawn = false;
	public static boolean endRequested = false;
	public static boolean animating2 = false;
	public static boolean alarmed = false;
	public static boolean locked = false;
	private static short timer = 1000;
	private byte effectType = 0;
	/**
	 * Top-left indices of rotated blocks.
	 */
	private byte[] dropStack = new byte[100];
	private short matchedCount = 0;
	private short maxStack = 0; //max number of drop stack
	public short cursorX; 		// coordinate x of cursor
	public short cursorY; 		// coordinate y of cursor
	public short offsetX2;
	public short offsetY2;
	public short comboX;
	public short comboY;
	public short selectedCell;
	public static short rowsHigh;
	public static short columns;
	public static short stateTicks = 0; //ticks in each state
	public byte difficulty = 2;
	public static int blinkCounter = 0;
	public static byte bonusInterval = 5;

	/* rotates the 2x2 block under the cursor, animating it over several ticks */
	private void periodicUpdateTest() {
		// Without free or forceSpawn nothing rotates and stage becomes 1. Sounds fire only at
		// stateTicks 0 and only while timer is above difficulty*50.
		if (!free && !forceSpawn) {
			if (stateTicks == 0 && timer > difficulty*50 && GameScreen.sfxOn) {
				SoundEffects.playSound(5,false);
			}
			stage = 1;
		} else {
			// Each cell is 19 pixels and row 1 is drawn at offsetY2. For example, cursorRow 3 with
			// offsetY2 10 gives cursorY 48.
			cursorY= (short) (19 * (cursorRow - 1) + offsetY2);
			// outOfBound is the cursor column, and column 0 is drawn at offsetX2.
			cursorX= (short) (19 * outOfBound + offsetX2);
			comboX = cursorX;
			comboY = cursorY;

			if (!forceSpawn) {
				if (stateTicks == 0 && timer > difficulty*50 && !alarmed && GameScreen.sfxOn) {
					SoundEffects.playSound(8,false);
				}
				
				// With steps of 3, this branch runs at stateTicks 0 and 3. On the second call the
				// value reaches 6, so the next branch also runs in the same call and leaves 9, and
				// the block is committed then. A rotation therefore takes exactly two calls.
				if (stateTicks < 4) {
					stateTicks+=3;
					if(board[(columns*cursorRow) + outOfBound].orientation == 1){
						board[(columns*cursorRow) + outOfBound].kind = 2;
						board[(columns*cursorRow) + outOfBound].x -= 3;
						board[(columns*cursorRow) + outOfBound].y += 6;
						if(board[(columns*cursorRow) + outOfBound].variant > 3){
							board[(columns*cursorRow) + outOfBound].variant = 0;
							board[(columns*cursorRow) + outOfBound +1].variant = 0;
						}
						if(board[(columns*cursorRow) + outOfBound].variant < 3){
							board[(columns*cursorRow) + outOfBound].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + outOfBound +1].orientation == 3){
						board[(columns*(cursorRow+1)) + outOfBound +1].kind = 2;
						board[(columns*(cursorRow+1)) + outOfBound +1].x += 3;
						board[(columns*(cursorRow+1)) + outOfBound +1].y += 3;
						if(board[(columns*(cursorRow+1)) + outOfBound +1].variant < 4 || board[(columns*(cursorRow+1)) + outOfBound +1].variant > 7){
							board[(columns*(cursorRow+1)) + outOfBound +1].variant = 4;
						}
						if(board[(columns*(cursorRow+1)) + outOfBound +1].variant < 7){
							board[(columns*(cursorRow+1)) + outOfBound +1].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + outOfBound].orientation == 1){
						board[(columns*(cursorRow+1)) + outOfBound].kind = 2;
						board[(columns*(cursorRow+1)) + outOfBound].y += 3;
						if(board[(columns*(cursorRow+1)) + outOfBound].variant < 8){
							board[(columns*(cursorRow+1)) + outOfBound].variant = 8;
						}
						if(board[(columns*(cursorRow+1)) + outOfBound].variant < 11){
							board[(columns*(cursorRow+1)) + outOfBound].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + outOfBound].orientation == 3){
						board[(columns*(cursorRow+1)) + outOfBound].kind = 2;
						board[(columns*(cursorRow+1)) + outOfBound].x += 6;
						board[(columns*(cursorRow+1)) + outOfBound].y += 6;
						if(board[(columns*(cursorRow+1)) + outOfBound].variant < 12){
							board[(columns*(cursorRow+1)) + outOfBound].variant = 12;
						}
						if(board[(columns*(cursorRow+1)) + outOfBound].variant < 15){
							board[(columns*(cursorRow+1)) + outOfBound].variant++;
						}
					}
					board[(columns*cursorRow) + outOfBound].kind = 2;
					board[(columns*cursorRow) + outOfBound].x += 6;
					board[(columns*cursorRow) + outOfBound].y -= 3;
					board[(columns*cursorRow) + outOfBound +1].kind = 2;
					board[(columns*cursorRow) + outOfBound +1].x += 3;
					board[(columns*cursorRow) + outOfBound +1].y += 6;
					board[(columns*(cursorRow+1)) + outOfBound].kind = 2;
					board[(columns*(cursorRow+1)) + outOfBound].x -= 3;
					board[(columns*(cursorRow+1)) + outOfBound].y -= 6;
					board[(columns*(cursorRow+1)) + outOfBound +1].kind = 2;
					board[(columns*(cursorRow+1)) + outOfBound +1].x -= 6;
					board[(columns*(cursorRow+1)) + outOfBound +1].y += 3;
				}
				if (stateTicks >= 4) {
					stateTicks+=3;
					if(board[(columns*cursorRow) + outOfBound].orientation == 1){
						board[(columns*cursorRow) + outOfBound].x -= 3;
						if(board[(columns*cursorRow) + outOfBound].variant < 3){
							board[(columns*cursorRow) + outOfBound].variant++;
						}
					}
					if(board[(columns*(cursorRow +1)) + outOfBound +1].orientation == 3){
						board[(columns*(cursorRow +1)) + outOfBound +1].x += 3;
						if(board[(columns*(cursorRow +1)) + outOfBound +1].variant < 7){
							board[(columns*(cursorRow +1)) + outOfBound +1].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + outOfBound ].orientation == 1){
						board[(columns*(cursorRow +1)) + outOfBound ].kind = 2;
						board[(columns*(cursorRow +1)) + outOfBound ].x -= 6;
						board[(columns*(cursorRow +1)) + outOfBound ].y += 3;
						if(board[(columns*(cursorRow +1)) + outOfBound ].variant < 11){
							board[(columns*(cursorRow +1)) + outOfBound ].variant++;
						}
					}
					if(board[(columns*(cursorRow+1)) + outOfBound].orientation == 3){
						board[(columns*(cursorRow +1)) + outOfBound ].kind = 2;
						board[(columns*(cursorRow +1)) + outOfBound ].x -= 3;
						board[(columns*(cursorRow +1)) + outOfBound ].y -= 6;
						if(board[(columns*(cursorRow +1)) + outOfBound ].variant < 15){
							board[(columns*(cursorRow +1)) + outOfBound ].variant++;
						}
					}
					board[(columns*cursorRow) + outOfBound].x += 6;
					board[(columns*cursorRow) + outOfBound].y += 3;
					board[(columns*cursorRow) + outOfBound +1].x -= 3;
					board[(columns*cursorRow) + outOfBound +1].y += 6;
					board[(columns*(cursorRow +1)) + outOfBound].x += 3;
					board[(columns*(cursorRow +1)) + outOfBound].y -= 6;
					board[(columns*(cursorRow +1)) + outOfBound +1].x -= 6;
					board[(columns*(cursorRow +1)) + outOfBound +1].y -= 3;
				}
			}
			
			if (stateTicks >= 8 || forceSpawn) {
				// Under forceSpawn the index already stored at dropStack[matchedCount] is rotated
				// again instead of the block under the cursor.
				if (!forceSpawn) {
					// Board indices fit in a byte because the board has 72 slots.
					dropStack[matchedCount] = (byte) ((columns*cursorRow) + outOfBound);
				}
				locked = true;
				new SlotRenderer();
				SlotRenderer temp = null;
				// rotate the four slots of the block
				temp = board[dropStack[matchedCount]];
				board[dropStack[matchedCount]] = board[dropStack[matchedCount]+columns];
				board[dropStack[matchedCount]+columns] = board[dropStack[matchedCount]+columns+1];
				board[dropStack[matchedCount]+columns+1] = board[dropStack[matchedCount]+1];
				board[dropStack[matchedCount]+1] = temp;
				setTilePosition(dropStack[matchedCount], 0, board);
				board[dropStack[matchedCount]].kind = 1;
				setTilePosition(dropStack[matchedCount]+1, 0, board);
				board[dropStack[matchedCount]+1].kind = 1;
				setTilePosition(dropStack[matchedCount]+columns, 0, board);
				board[dropStack[matchedCount]+columns].kind = 1;
				setTilePosition(dropStack[matchedCount]+columns+1, 0, board);
				board[dropStack[matchedCount]+columns+1].kind = 1;
				checkSwap(dropStack[matchedCount]);
				stateTicks = 0;
				// Only phase 3 advances through dropStack. Other phases overwrite entry 0 on every
				// rotation.
				if(phase == 3){
					matchedCount++;
				}
				
				if(maxStack < matchedCount){
					maxStack = matchedCount;
				}
				
				// Every rotation ticks down the counters of slotType 30 to 38 from row 1 down; row
				// 0 is skipped.
				for (short i = (short) (columns*1); i < columns* (rowsHigh+1); i++) {
					if (board[i].slotType >= 30 && board[i].slotType <= 38) {
						board[i].count--;
					}
				}
				if(phase != 3){
					refreshCells();
				}else{
					bonusLimit--;
				}
				// game over when the rotated block rests on occupied slots
				if(phase != 3 
						&& board[dropStack[matchedCount]+columns].slotType != 0
						&& board[dropStack[matchedCount]+columns+1].slotType != 0 
						&& (dropStack[matchedCount]+(2*columns) >= columns*(1+columns-1) 
								|| board[dropStack[matchedCount]+(2*columns)].slotType != 0 )
						&& (dropStack[matchedCount]+(2*columns)+1 >= columns*(1+columns-1) 
								|| board[dropStack[matchedCount]+(2*columns)+1].slotType != 0 )){
					// Game over sets stage 6 and skips stage 11. A cell two rows below counts as
					// occupied once its index reaches columns*columns.
					stage = 6;
					return;
				}
				stage = 11;
			}
		}
	}
	
	/**
	 * Re-aims linked pairs (slotType 39 to 47) after a clockwise turn of the block whose top-left
	 * is stackPosition. Orientation names the partner's side, as findMatches reads it: 1 right, 2
	 * left, 3 above, 4 below. For example, a cell moved from top-left to top-right whose partner
	 * was to its right now has its partner below, so it becomes 4 and the bottom-right cell
	 * becomes 3.
	 */
	private void checkSwap(short stackPosition){
		if(board[stackPosition+1].slotType >= 39 && board[stackPosition+1].slotType <=47){
			if(board[stackPosition+1].orientation == 1){
				board[stackPosition+1].orientation = 4;
				board[stackPosition+1+columns].orientation = 3;
			}
			else if(board[stackPosition+1].orientation == 4){
				board[stackPosition].orientation = 1;
				board[stackPosition+1].orientation = 2;
			}
		}
		if(board[stackPosition+columns].slotType >= 39 && board[stackPosition+columns].slotType <=47){
			if(board[stackPosition+columns].orientation == 2){
				board[stackPosition+columns].orientation = 3;
				board[stackPosition].orientation = 4;
			}
			else if(board[stackPosition+columns].orientation == 3){
				board[stackPosition+columns+1].orientation = 2;
				board[stackPosition+columns].orientation = 1;
			}
		}
	}
	
	/**
	 * Derives difficulty from phase and mode, drains timer by it, and maps what is left to
	 * effectType; stage 14 ends the round. Phase 0 example: 50000 moves give 9*50000/5000/10 = 9.
	 */
	private void checkEndCondition(){
		switch (phase) {
		case 0 : 
			difficulty = (byte) (9*moves/5000/10); break;
		case 1 : 
			if(mode == 0){
				difficulty = (byte) ((3*levelIndex)/8);
			}
			if(mode == 1){
				// The division comes first, so difficulty rises in steps of 3 every 5000 moves;
				// 12000 moves give 3*2 = 6.
				difficulty = (byte) (3*(moves/5000));
			}
		break;
		case 2 : 
			if(mode == 0){
				difficulty = (byte) ((10*levelIndex)/20);
			}
			if(mode == 1){
				difficulty = (byte) (3*(moves/5000));
			}
		break;
		default:break;
		}
				// Integer division yields 0 for small inputs. Replacing 0 with 2 keeps the timer
				// draining.
				if(difficulty == 0){
					difficulty = 2;
				}
				if(timer > 0){
					timer = (short) (timer - difficulty);
					// Phase 3 pins the timer at 1000, so it never runs out there.
					if(phase == 3){
						timer = 1000;
					}
					// The threshold scales with difficulty: at difficulty 4 the tick tock starts
					// below 200. isDirty is set only when sound is on.
					if(timer < difficulty*50 && !isDirty){//play "Tick Tock" once only
						if(GameScreen.sfxOn){
						SoundEffects.playSound(9,true);
						isDirty = true;
						}
					}
					// Stops all sounds once the timer is back above the threshold or the round has
					// reached stage 14.
					if((timer >= difficulty*50 && isDirty) || stage == 14){
						SoundEffects.stopAll();
						isDirty = false;
					}
					
				}
  				//selectedCell used as temp here
  				selectedCell = (short) (timer *70/1000);
  				// Timer 1000 gives 70, and timer 150 gives 10 (band 1). Bands: above 10 gives 0, 9
  				// to 10 gives 1, 6 to 8 gives 2, 4 to 5 gives 3, and 1 to 3 gives 4.
  				if(selectedCell > 10){
  					effectType = 0;
  				}
  				if(selectedCell <= 10 &&
  						selectedCell > 8
  					){
  					effectType = 1;
  				}
  				if(selectedCell <= 8 &&
  						selectedCell > 5
  					){
  					effectType = 2;
  				}
  				if(selectedCell <= 5 &&
  						selectedCell > 3
  					){
  					effectType = 3;
  				}
  				if(selectedCell <= 3 &&
  						selectedCell > 0
  					){
  					effectType = 4;
  				}
  				// From timer 14 or less, effectType climbs by one per call, so stage 14 follows
  				// four calls after it was 4.
  				if(selectedCell <= 0){
  					effectType++;
  				}
  				if(effectType >= 8){
  					stateTicks = 0;
  					stage = 14;
  				}
	}
	
	/**
	 * Only mode 2 moves startTimeout, but the banding and end check below run in every mode. At
	 * startTimeout 500, selectedCell is 30 and effectType stays 0.
	 */
	private void checkLeague(){
		if(mode == 2){
			//blink Pause box
			blinkCounter++;
			if(blinkCounter > 100){
				blinkCounter = 0;
			}
			if(phase == 0 && phase == 1){
				bonusInterval = (byte) (4*(moves/5000));
			}
			// bonusInterval never stays below 5.
			if(bonusInterval < 5){
				bonusInterval = 5;
			}
			
		if( phase == 2){
			// One point per 5000 moves, never below 2.
			difficulty = (byte) ((moves/5000));
			if (difficulty < 2) {
				difficulty = 2;
			}
			// Counts down when forced equals allowMoves and up otherwise. Each step moves by
			// difficulty, so startTimeout can overshoot 0 or 1000 by less than one step.
			if( (forced && allowMoves) || (!forced && !allowMoves)) {
				// count down
				if (startTimeout > 0) {
					startTimeout = (short) (startTimeout-difficulty);
				}
			}
			else if( (!forced && allowMoves) || (forced && !allowMoves)) {
				// count up
				if (startTimeout < 1000) {
					startTimeout = (short) (startTimeout+difficulty);
				}
			}
		}
		
		}
		// Startimeout 500 gives 30 and 1000 gives 60. Both ends are banded alike: 0 to 10 and 50
		// to 60 map to the same effects, mirrored.
		selectedCell = (short) (startTimeout *60/1000);
		if(selectedCell > 10
			&& selectedCell < 50){
			effectType = 0;
		}
		if(selectedCell <= 10 &&
				selectedCell > 8
			||
				selectedCell < 52 &&
				selectedCell >= 50
			){
			effectType = 1;
		}
		if(selectedCell <= 8 &&
				selectedCell > 5
			||
				selectedCell < 55 &&
				selectedCell >= 52
			){
			effectType = 2;
		}
		if(selectedCell <= 5 &&
				selectedCell > 3
			||
				selectedCell < 57 &&
				selectedCell >= 55
			){
			effectType = 3;
		}
		if(selectedCell <= 3 &&
				selectedCell > 0
			||
				selectedCell < 60 &&
				selectedCell >= 57
			){
			effectType = 4;
		}
		if(selectedCell <= 0
		||
				selectedCell >= 60
			){
			// At either limit effectType climbs by one per call, and reaching 8 decides the round.
			effectType++;
		}
		if(effectType >= 8){
			if(mode == 2){
				// Forced play wins by reaching 0 and loses at 60; unforced play is the reverse.
				// Only wins send a score (first argument 0 when forced, 1 otherwise), and only
				// losses set endRequested.
				if (forced) {
					if(selectedCell <= 0){
						playTimer.setWins(phase,playTimer.getWins(phase)+1);
						GameScreen.sendScore((byte)0,(byte)0,startTimeout);
					}else{
						endRequested = true;
						playTimer.setLosses(phase,playTimer.getLosses(phase)+1);
					}
				} else {
					if(selectedCell <= 0){
						endRequested = true;
						playTimer.setLosses(phase,playTimer.getLosses(phase)+1);
					}else{
						playTimer.setWins(phase,playTimer.getWins(phase)+1);
						GameScreen.sendScore((byte)1,(byte)0,startTimeout);
					}
				}
			}
			stage = 14;
		}
	}

    /**
     * Clears old marks first, then runs both scans independently, so each marks its matches even
     * when the other already found one. Returns true if either scan found one.
     */
    private boolean clearMatches(boolean markHorizontal, boolean markVertical, boolean markAll) {
        clearMarks(true);
        boolean found = false;
        if (markHorizontal) {
            if (findMatches()) {
                found = true;
            }
        }
        if (markVertical) {
            if (findVerticalMatches()) {
                found = true;
            }
        }
        if (markAll) {
            clearHighlighted();
        }
        return found;
    }

    /**
     * Marks runs of three or more equal colours (slotType % 9) in rows 1 and below. Kind 5 marks
     * slotType 12 to 20, and kind 3 marks the rest. slotType 1 joins any run, while 0 and 2 never
     * join one.
     */
    private boolean findMatches() {
        boolean hasMatches = false;
        animating2 = false;
        // horizontal check
        for (short i = (short) (columns * (1 + rowsHigh)); i >= columns * 1; i--) {
            // Column 2 or more keeps i-1 and i-2 in the same row. This also skips the start index
            // columns*(1+rowsHigh), which falls in column 0.
            if (i % columns >= 2) {
                short keeper = 0;
                byte match = 0;
                if (board[i].slotType != 0) {
                    // A wildcard at i takes its colour from its left neighbour. If that is a
                    // wildcard too, the colour comes from i-2, the three cells are marked at once,
                    // and i skips past them.
                    if (board[i].slotType == 1) {
                        if (board[i - 1].slotType != 1) {
                            keeper = (short) (board[i - 1].slotType % 9);
                        } else if (board[i].slotType != 0
                                && board[i - 1].slotType != 0
                                && board[i - 2].slotType != 0) {
                            keeper = (short) (board[i - 2].slotType % 9);
                            for (int j = i - 2; j <= i; j++) {
                                if (board[j].slotType >= 12 && board[j].slotType <= 20) {
                                    board[j].kind = 5;
                                } else {
                                    board[j].kind = 3;
                                }
                            }
                            hasMatches = true;
                            match = 2;
                            i -= 2;
                        }
                    } else {
                        keeper = (short) (board[i].slotType % 9);
                    }
                    // Walks left while the colour matches or a wildcard appears, stopping at the
                    // row start. Each step past two marks the window j to j+2, so a run of five
                    // marks three overlapping windows.
                    for (short j = i;
                        j >= (i / columns) * columns
                            && ((board[j].slotType % 9 == keeper && board[j].slotType != 2 && board[j].slotType != 0)
                                || board[j].slotType == 1);
                        j--) {
                        match++;
                        if (match > 2) {
                            // A match that includes a counter cell (slotType 30 to 38) with count
                            // above 0 sets animating2.
                            if ((board[j].slotType >= 30 && board[j].slotType <= 38) && board[j].count > 0
                                    || (board[j + 1].slotType >= 30 && board[j + 1].slotType <= 38) && board[j + 1].count > 0
                                    || (board[j + 2].slotType >= 30 && board[j + 2].slotType <= 38) && board[j + 2].count > 0) {
                                animating2 = true;
                            }
                            for (int j2 = j; j2 <= j + 2; j2++) {
                                if (board[j2].slotType >= 12 && board[j2].slotType <= 20) {
                                    board[j2].kind = 5;
                                } else {
                                    board[j2].kind = 3;
                                }
                            }
                            for (short j2 = j; j2 < j + 3; j2++) {
                                if (j2 >= (short) (columns * 1) && board[j2].orientation != 0
                                        && board[j2].slotType % 9 == keeper) {
                                    // Orientation 3 links to the cell above and 4 to the cell
                                    // below. The partner is unlinked and its slotType folded back
                                    // as (t-3)%9+3, plus 18 for types 48 to 56. For example, 41
                                    // becomes 5 and 50 becomes 23.
                                    switch (board[j2].orientation) {
                                    case 3:
                                        board[j2 - columns].orientation = 0;
                                        if (board[j2 - columns].slotType >= 48 && board[j2 - columns].slotType <= 56) {
                                            board[j2 - columns].slotType = (byte) ((board[j2 - columns].slotType - 3) % 9 + 3 + 18);
                                        } else {
                                            board[j2 - columns].slotType = (byte) ((board[j2 - columns].slotType - 3) % 9 + 3);
                                        }
                                        break;
                                    case 4:
                                        // Keeps the partner below inside the board.
                                        if (j2 < ((1 + rowsHigh) * columns - columns)) {
                                            board[j2 + columns].orientation = 0;
                                            if (board[j2 + columns].slotType >= 48 && board[j2 + columns].slotType <= 56) {
                                                board[j2 + columns].slotType = (byte) ((board[j2 + columns].slotType - 3) % 9 + 3 + 18);
                                            } else {
                                                board[j2 + columns].slotType = (byte) ((board[j2 + columns].slotType - 3) % 9 + 3);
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
        for (short i = (short) ((1 + rowsHigh) * columns - 1);
            i >= (short) ((1 + rowsHigh) * columns - columns); i--) {
            // i runs along the bottom row and j climbs its column. Rows below 3 are skipped, so
            // j-2*columns stays at row 1 or below.
            for (short j = i; j >= columns * 1 + i % columns; j -= columns) {
                if (j >= columns * 3 + i % columns) {
                    short keeper = 0;
                    byte match = 0;
                    if (board[i].slotType != 0) {
                        // Same wildcard rule as the horizontal scan, reading upward instead of
                        // leftward.
                        if (board[j].slotType == 1) {
                            if (board[j - columns].slotType != 1) {
                                keeper = (short) (board[j - columns].slotType % 9);
                            } else if (board[j].slotType != 0
                                    && board[j - columns].slotType != 0
                                    && board[j - 2 * columns].slotType != 0) {
                                keeper = (short) (board[j - 2 * columns].slotType % 9);
                                for (int j2 = j; j2 >= (j - 2 * columns); j2 -= columns) {
                                    if (board[j2].slotType >= 12 && board[j2].slotType <= 20) {
                                        board[j2].kind = 5;
                                    } else {
                                        board[j2].kind = 3;
                                    }
                                }
                                hasMatches = true;
                                match = 2;
                                j -= 2 * columns;
                            }
                        } else {
                            keeper = (short) (board[j].slotType % 9);
                        }
                        for (short k = j;
                            k >= columns * 1
                                && ((board[k].slotType % 9 == keeper && board[k].slotType != 2 && board[k].slotType != 0)
                                    || board[k].slotType == 1);
                            k -= columns) {
                            match++;
                            if (match > 2) {
                                if ((board[k].slotType >= 30 && board[k].slotType <= 38) && board[k].count > 0
                                        || (board[k + columns].slotType >= 30 && board[k + columns].slotType <= 38) && board[k + columns].count > 0
                                        || (board[k + 2 * columns].slotType >= 30 && board[k + 2 * columns].slotType <= 38) && board[k + 2 * columns].count > 0) {
                                    animating2 = true;
                                }
                                for (int j2 = k; j2 <= k + 2 * columns; j2 += columns) {
                                    if (board[j2].slotType >= 12 && board[j2].slotType <= 20) {
                                        board[j2].kind = 5;
                                    } else {
                                        board[j2].kind = 3;
                                    }
                                }
                                for (short j2 = k; j2 <= k + 2 * columns; j2 += columns) {
                                    if (board[j2].orientation != 0 && board[j2].slotType % 9 == keeper) {
                                        // Partners here are 1 to the right, 2 to the left and 3
                                        // above, with the same slotType folding as the horizontal
                                        // scan.
                                        switch (board[j2].orientation) {
                                        case 1:
                                            board[j2 + 1].orientation = 0;
                                            if (board[j2 + 1].slotType >= 48 && board[j2 + 1].slotType <= 56) {
                                                board[j2 + 1].slotType = (byte) ((board[j2 + 1].slotType - 3) % 9 + 3 + 18);
                                            } else {
                                                board[j2 + 1].slotType = (byte) ((board[j2 + 1].slotType - 3) % 9 + 3);
                                            }
                                            break;
                                        case 2:
                                            board[j2 - 1].orientation = 0;
                                            if (board[j2 - 1].slotType >= 48 && board[j2 - 1].slotType <= 56) {
                                                board[j2 - 1].slotType = (byte) ((board[j2 - 1].slotType - 3) % 9 + 3 + 18);
                                            } else {
                                                board[j2 - 1].slotType = (byte) ((board[j2 - 1].slotType - 3) % 9 + 3);
                                            }
                                            break;
                                        case 3:
                                            if (j2 >= columns * 1 && j2 <= columns * 1 + columns - 1) {
                                                board[j2 - columns].orientation = 0;
                                                if (board[j2 - columns].slotType >= 48 && board[j2 - columns].slotType <= 56) {
                                                    board[j2 - columns].slotType = (byte) ((board[j2 - columns].slotType - 3) % 9 + 3 + 18);
                                                } else {
                                                    board[j2 - columns].slotType = (byte) ((board[j2 - columns].slotType - 3) % 9 + 3);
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

}
