public final class GameBoard implements GameListener {
    public static byte mode;
    public static byte level;
    public static byte difficulty2;
    public static byte phase;
    public static byte stage;
    public static byte score;
    public static byte cursorRow;
    public static byte cursorCol;
    public static short elapsedTicks = 0;
    public static boolean forced = false;
    public static boolean allowMoves = true;
    public static boolean highlightOn = false;
    public static boolean flagR = false;
    public static boolean flagS = false;
    public static boolean active = true;
    public static boolean flagU = false;
    public static boolean alternate = false;
    public static boolean active2 = false;
    public static boolean busy = false;
    public static boolean bonusPending = false;
    public static boolean flagC = false;
    public static boolean flagD = false;
    public static boolean doneFlag = false;
    public static boolean bossFight = false;
    public static boolean finished = false;
    public static byte comboCount = 0;
    public static byte lastDrop = 0;
    public static boolean clearing = false;
    public static boolean dirty = false;
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean chainFlag;
    public static boolean isLevelUp;
    public static boolean dropped;
    public static SlotRenderer[] extraCells = new SlotRenderer[36];
    public static SlotRenderer[] bonusSprites = new SlotRenderer[6];
    /**
     * Sized from AnimationData.auxBytesG[7]; every loop over bonus cells uses the same expression.
     */
    public static SlotRenderer[] bonusCells = new SlotRenderer[AnimationData.auxBytesG[7] * 5 + 5];
    private SlotRenderer[] board = new SlotRenderer[72];
    private SlotRenderer[] boardBackup = new SlotRenderer[72];
    private SlotRenderer[] pieceCells = new SlotRenderer[4];
    // slot types placed in the top row when a level starts
    private byte[] columnFlags = {3, 4, 5, 6, 7, 8, 3, 4};
    public static boolean animating = true;
    /**
     * Caps the bonus cell colors at maxDifficulty + 2, that is 8.
     */
    private short maxDifficulty = 6;
    public static boolean bonusArmedSide2;
    public static boolean bonusPlaced = false;
    public static boolean bonusArmedSide1;
    public boolean allowMirror;
    /**
     * Starts at 1000; sounds play only while it exceeds difficulty * 50.
     */
    private static short timer = 1000;
    public short cursorX;
    public short cursorY;
    public short offsetX2;
    public short cellSize;
    public static short rowCount;
    public static short columns;
    public static short boardOffsetX = 0;
    public static short limitB = 0;
    public static short stateTicks = 0;
    private static short animY = 0;
    public byte difficulty = 2;
    public boolean fastMove = false;

    /**
     * Writes a width*height pattern into the board starting one row down (row 0 is skipped). Every
     * written cell has kind and orientation reset and count set. Entries of -1 stay empty, and
     * only symbol 1 entries get a color.
     */
    private void loadPattern(int sizeIdx, int patternIdx, int count) {
        short width = AnimationData.spriteWidth[sizeIdx];
        short height = AnimationData.spriteHeight[sizeIdx];

        for (short cell = 0; cell < width * height; cell++) {
            byte seqEntry = AnimationData.seqRuns[patternIdx][cell];
            // Offset by one full row so that the top row is left untouched.
            short i = (short) (cell + columns * 1);
            this.board[i].slotType = 0;
            this.board[i].kind = 0;
            this.board[i].orientation = 0;
            this.board[i].count = (byte) count;

            if (seqEntry == -1) {
                this.board[i].slotType = 0;
            } else {
                short spriteIdx = AnimationData.seqSprites[patternIdx][seqEntry];
                byte seqIdx = AnimationData.seqSymbols[patternIdx][seqEntry];

                if (seqIdx == 1) {
                    this.board[i].slotType = AnimationData.colorData[spriteIdx];
                    // sprite index decides which corner of a 2x2 block the cell is
                    switch (spriteIdx) {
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
                            this.board[i].orientation = 1;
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
                            this.board[i].orientation = 2;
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
                            this.board[i].orientation = 3;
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
                            this.board[i].orientation = 4;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing while animating. Otherwise it sizes the board for the level, fills it, then
     * runs the per-mode and per-phase setup. In mode 2 that setup sends or applies the board over
     * the network.
     */
    private void initLevel(byte levelIdx, Dice rng, boolean loadSave) {
        stateTicks = 0;
        if (!animating) {
            // rowCount excludes the top row. Levels 1 to 3 use 6 columns, so columnFlags' 8
            // entries always cover a row.
            switch (levelIdx) {
                case 0:
                    rowCount = 8;
                    columns = 8;
                    this.offsetX2 = 7;
                    this.cellSize = 8;
                    this.cursorX = this.offsetX2;
                    this.cursorY = this.cellSize;
                    boardOffsetX = 12;
                    limitB = 6;
                    break;
                case 1:
                    rowCount = 8;
                    columns = 6;
                    this.offsetX2 = 49;
                    this.cellSize = 8;
                    this.cursorX = this.offsetX2;
                    this.cursorY = this.cellSize;
                    boardOffsetX = 54;
                    limitB = 6;
                    break;
                case 2:
                    rowCount = 6;
                    columns = 6;
                    this.offsetX2 = 49;
                    this.cellSize = 8;
                    this.cursorX = this.offsetX2;
                    this.cursorY = this.cellSize;
                    boardOffsetX = 54;
                    limitB = 6;
                    break;
                case 3:
                    rowCount = 6;
                    columns = 6;
                    this.offsetX2 = 54;
                    this.cellSize = 8;
                    this.cursorX = this.offsetX2;
                    this.cursorY = this.cellSize;
                    boardOffsetX = 58;
                    limitB = 6;
                    break;
                default:
                    break;
            }

            // In mode 2 the board is rebuilt only while active and not yet sent (flagU). Otherwise
            // the existing cells are kept.
            if (mode != 2 || active && !flagU) {
                short i;
                // columns * (1 + rowCount) counts the top row plus the play rows, for example 8 *
                // 9 = 72 on level 0. This is why board and boardBackup hold 72.
                for (i = 0; i < columns * (1 + rowCount); i++) {
                    this.board[i] = new SlotRenderer();
                }

                for (i = 0; i < 4; i++) {
                    this.pieceCells[i] = new SlotRenderer();
                }

                // Random extra cells are made only in mode 2, outside phase 0, on the side without
                // flagS.
                if (!flagS && mode == 2 && phase != 0) {
                    for (i = 0; i < extraCells.length; i++) {
                        extraCells[i] = new SlotRenderer();
                        extraCells[i].slotType = (byte) (3 + Dice.roll(6));
                    }
                }

                if (!bonusPlaced) {
                    for (i = 0; i < AnimationData.auxBytesG[7] * 5 + 5; i++) {
                        bonusCells[i] = new SlotRenderer();
                        bonusCells[i].slotType = (byte) (3 + Dice.roll(6));
                        if (bonusCells[i].slotType > 9) {
                            // For types above 9, (type - 3) % 9 + 3 is the position within a group
                            // of nine. If it exceeds maxDifficulty + 2, a new value is rolled
                            // inside the same group. Example: type 19 gives 16 % 9 + 3 = 10 > 8,
                            // so it becomes 3 + 9 + roll.
                            if ((bonusCells[i].slotType - 3) % 9 + 3 > 2 + this.maxDifficulty) {
                                bonusCells[i].slotType = (byte) (3
                                        + (bonusCells[i].slotType - 3) / 9 * 9 + Dice.roll(this.maxDifficulty));
                            }
                        } else if (bonusCells[i].slotType > this.maxDifficulty + 2) {
                            bonusCells[i].slotType = (byte) (3 + Dice.roll(this.maxDifficulty));
                        }

                        // Bonus cells stack upward 20 px apart from y = 103, for example i = 1
                        // gives 83, at a fixed x of -38.
                        bonusCells[i].y = (short) (103 - i * 20);
                        bonusCells[i].x = -38;
                        // Setting this inside the loop does not cut the loop short. It only stops
                        // the whole set from being regenerated on later calls until bonusPlaced is
                        // cleared.
                        bonusPlaced = true;
                    }
                }

                for (i = 0; i < 6; i++) {
                    bonusSprites[i] = new SlotRenderer();
                }

                // Walks from the last cell back to index 0 and fills only cells whose slotType is
                // still 0.
                for (i = (short) (columns * (1 + rowCount) - 1); i >= 0; i--) {
                    if (this.board[i].slotType == 0) {
                        this.fillCell(i, loadSave, true, this.board);
                    }
                }

                if (mode == 0) {
                    if (phase == 3) {
                        this.loadPattern(score - 1, score - 1, 10);
                    }

                    if (phase == 0) {
                        int count = 10;
                        // Score 8 loads its phase 0 pattern with count 5 instead of 10.
                        if (score == 8) {
                            count = 5;
                        }
                        this.loadPattern(score + 7, score + 7, count);
                    }

                    if (phase == 2) {
                        // Phase 2 uses sprite size score + 15 but pattern score + 23.
                        this.loadPattern(score + 15, score + 23, 10);
                        this.fillRow(score + 15, score + 15);
                    }

                    // The top row is emptied after a pattern load. For phases other than 3, the
                    // next step refills it from columnFlags.
                    for (i = 0; i < columns * 1; i++) {
                        this.board[i].slotType = 0;
                        this.board[i].orientation = 0;
                    }
                }

                if (phase != 3) {
                    for (i = 0; i < columns; i++) {
                        this.board[i].slotType = this.columnFlags[i];
                        this.board[i].orientation = 0;
                    }
                }

                if (phase == 0 || phase == 2) {
                    // Rebuilds until clearMatches(true, true, true) returns false. Cells marked
                    // kind 3 or 5 are refilled, and for kind 12 the cell one row above is
                    // refilled.
                    do {
                        this.findMatches();
                        this.clearSpecialMatches();

                        for (i = 0; i < columns * (1 + rowCount); i++) {
                            if (this.board[i].kind == 3 || this.board[i].kind == 5) {
                                this.fillCell(i, loadSave, true, this.board);
                            }

                            // The i > columns guard keeps i - columns from going below zero.
                            if (i > columns && this.board[i].kind == 12) {
                                this.fillCell(i - columns, loadSave, true, this.board);
                            }
                        }
                    } while (this.clearMatches(true, true, true));
                }

                this.updateAllCells();
                cursorRow = 1;
                cursorCol = 0;
                if (!forced && mode == 2) {
                    // Message type 4 with tag 11 is sent once the board is built, only by the side
                    // that is not forced.
                    NetworkClient.getInstance().sendMessage((byte) 4, new byte[]{11});
                }
            }
        }

        if (!animating) {
            switch (mode) {
                case 0:
                case 1:
                    switch (phase) {
                        case 0:
                            stage = 17;
                            // Phase 0 goes straight to stage 17 without restoring or previewing.
                            return;
                        case 1:
                            this.restoreBoard();
                            break;
                        case 2:
                            this.refreshPreview(true);
                            break;
                        case 3:
                            // Fresh objects are created so that later changes to board cells do
                            // not alter the snapshot. Only slotType, kind and orientation are
                            // copied.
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
                            // Phases outside 0..3 return without moving to stage 17.
                            return;
                    }

                    stage = 17;
                    return;
                case 2:
                    highlightOn = false;
                    flagC = false;
                    alternate = false;
                    short cell;
                    byte[] packet;
                    switch (phase) {
                        case 0:
                            if (forced) {
                                if (active && !flagU && active2) {
                                    try {
                                        // Byte 0 of the packet is the tag 5 and the toolOrder
                                        // bytes follow, so the payload is shifted by one.
                                        packet = new byte[toolOrder.length + 1];
                                        System.arraycopy(toolOrder, 0, packet, 1, toolOrder.length);
                                        packet[0] = 5;
                                        NetworkClient.getInstance().sendMessage((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    flagU = true;
                                }

                                if (!active) {
                                    stage = 17;
                                    return;
                                }
                            } else if (flagS) {
                                NetworkClient.getInstance().sendMessage((byte) 4, new byte[]{2, 0, 0});
                                stage = 17;
                                return;
                            }
                            break;
                        case 1:
                            if (forced) {
                                if (active && !flagU && active2) {
                                    // toolOrder holds slot types in its first columns * (1 +
                                    // rowCount) bytes and orientations in the next equal run. The
                                    // flagS branch below reads it back in the same layout.
                                    for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                        toolOrder[cell] = this.board[cell].slotType;
                                        toolOrder[cell + columns * (1 + rowCount)] = this.board[cell].orientation;
                                        this.board[cell].count = 10;
                                    }

                                    try {
                                        packet = new byte[toolOrder.length + 1];
                                        System.arraycopy(toolOrder, 0, packet, 1, toolOrder.length);
                                        packet[0] = 5;
                                        NetworkClient.getInstance().sendMessage((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    GameScreen.sendBoardState();
                                    this.restoreBoard();
                                    flagU = true;
                                }

                                if (!active) {
                                    flagU = false;
                                    stage = 17;
                                    return;
                                }
                            } else if (flagS) {
                                for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                    this.board[cell].slotType = toolOrder[cell];
                                    this.board[cell].orientation = toolOrder[cell + columns * (1 + rowCount)];
                                    this.board[cell].count = 10;
                                }

                                this.restoreBoard();
                                NetworkClient.getInstance().sendMessage((byte) 4, new byte[]{2});
                                flagU = false;
                                stage = 17;
                                return;
                            }
                            break;
                        case 2:
                            if (forced) {
                                if (active && !flagU && active2) {
                                    try {
                                        // Tag 10 packet: one slotType byte per bonus cell, in
                                        // bonusCells order.
                                        packet = new byte[bonusCells.length + 1];

                                        for (int i = 0; i < bonusCells.length; i++) {
                                            packet[i + 1] = bonusCells[i].slotType;
                                        }

                                        packet[0] = 10;
                                        NetworkClient.getInstance().sendMessage((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                        toolOrder[cell] = this.board[cell].slotType;
                                        toolOrder[cell + columns * (1 + rowCount)] = this.board[cell].orientation;
                                    }

                                    try {
                                        packet = new byte[toolOrder.length + 1];
                                        System.arraycopy(toolOrder, 0, packet, 1, toolOrder.length);
                                        packet[0] = 5;
                                        NetworkClient.getInstance().sendMessage((byte) 4, packet);
                                    } catch (Exception e) {
                                    }

                                    GameScreen.sendBoardState();
                                    this.refreshPreview(false);
                                    allowMoves = true;
                                    flagU = true;
                                }

                                if (!active) {
                                    stage = 17;
                                    return;
                                }
                            } else if (flagS) {
                                for (cell = 0; cell < columns * (1 + rowCount); cell++) {
                                    this.board[cell].slotType = toolOrder[cell];
                                    this.board[cell].orientation = toolOrder[cell + columns * (1 + rowCount)];
                                }

                                this.refreshPreview(false);
                                allowMoves = false;
                                NetworkClient.getInstance().sendMessage((byte) 4, new byte[]{2});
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

    private void updateTimer() {
        if (stage == 10 || stage == 14) {
            // frameStart[n+1] - frameStart[n] is the frame count of animation n, so this minus 1
            // is its last step index. While clearing is set, the timer animation does not advance.
            if (!clearing && AnimationData.animStep[45] < AnimationData.frameStart[46] - AnimationData.frameStart[45] - 1) {
                AnimationData.animStep[45]++;
                AnimationData.animStep[46]++;
                // With difficulty 2 the threshold is 100 against a starting timer of 1000. Sound
                // 10 plays once per allowMirror, and only while sound effects are on.
                if (timer > difficulty * 50) {
                    if (this.allowMirror) {
                        if (GameScreen.sfxOn) {
                            SoundEffects.playSound(10, false);
                            this.allowMirror = false;
                        }
                    } else if (stage != 14 && SoundEffects.getPendingIndex() != 10 && GameScreen.sfxOn) {
                        if (alternate) {
                            // Sound 12 is only for mode 2 phase 1, and only if it is not already
                            // pending.
                            if (SoundEffects.getPendingIndex() != 12 && mode == 2 && phase == 1) {
                                SoundEffects.playSound(12, false);
                            }
                        } else if (SoundEffects.getPendingIndex() != 6) {
                            SoundEffects.playSound(6, false);
                        }
                    }
                }
            } else {
                // When the animation ends, it rewinds and clears all board marks but not the bonus
                // and piece marks. Stage 14 also counts stateTicks down by one.
                AnimationData.animStep[45] = 0;
                AnimationData.animStep[46] = 0;
                clearing = true;
                this.clearMarks(false);
                if (stage == 14) {
                    stateTicks--;
                }
            }
        }

        // Animation 47 runs only while either bonus side is armed. Otherwise it is held at step 0.
        if ((bonusArmedSide2 || bonusArmedSide1) && !dirty && AnimationData.animStep[47] < AnimationData.frameStart[48] - AnimationData.frameStart[47] - 1) {
            AnimationData.animStep[47]++;
        } else {
            dirty = true;
            AnimationData.animStep[47] = 0;
        }

        // Reached once per pass of animation 47, since it advances by one each call. It empties
        // bonusCells[0] and the four piece cells and gives them kind 4.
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
            // After the clear, play returns to stage 9 unless the stage is 14.
            if (stage != 14) {
                stage = 9;
            }
        }

        // dirty is reset at the end of every call.
        if (dirty) {
            dirty = false;
        }

    }

    /**
     * Plays animation 50 once while flagD or doneFlag is set, then clears both at the wrap.
     */
    private static void drawBoard() {
        if (flagD || doneFlag) {
            if (AnimationData.animStep[50] < AnimationData.frameStart[51] - AnimationData.frameStart[50] - 1) {
                AnimationData.animStep[50]++;
            } else {
                AnimationData.animStep[50] = 0;
                flagD = false;
                doneFlag = false;
            }
        }

    }

    private void checkFlashes() {
        if (flagR) {
            if (AnimationData.animStep[44] < AnimationData.frameStart[45] - AnimationData.frameStart[44] - 1) {
                AnimationData.animStep[44]++;
                if (timer > difficulty * 50 && finished && GameScreen.sfxOn) {
                    SoundEffects.playSound(10, false);
                    finished = false;
                }
            } else {
                AnimationData.animStep[44] = 0;

                // Starts at index columns, so the top row is never checked. flagR is cleared only
                // if some cell was still active; otherwise the flash animation starts over.
                for (int cell = columns; cell < columns * (rowCount + 1); cell++) {
                    if (this.board[cell].active) {
                        this.board[cell].active = false;
                        flagR = false;
                    }
                }
            }
        }

    }

    /**
     * Loops animations 0..42 forever: each wraps to 0 after its last frame. Example: frameStart[i]
     * = 10 and frameStart[i+1] = 14 give steps 0..3. frameStart must hold at least 44 entries.
     */
    private static void advanceTimers() {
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
     * fastMove. All four share the static animY accumulator. Each branch clears the other
     * direction flags, so only one move is ever in progress.
     */
    private void drawCursor() {
        if (moveUp) {
            moveDown = false;
            chainFlag = false;
            isLevelUp = false;
            dropped = false;
            if (cursorRow > 1) {
                // The row index changes only on the call where animY already holds at least 10,
                // which is the second call at either speed. That second step pushes animY to 20 or
                // 30, past the 19 px pitch, so it snaps in the same call.
                if (animY >= 10) {
                    --cursorRow;
                }

                if (this.fastMove) {
                    this.cursorY -= 15;
                    animY += 15;
                } else {
                    this.cursorY -= 10;
                    animY += 10;
                }

                // The snap replaces the stepped pixel position with the grid position. For
                // example, row 3, column 2 on level 0 gives y = 19*2 + 8 = 46 and x = 19*2 + 7 =
                // 45.
                if (animY >= 19) {
                    animY = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                    this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                    moveUp = false;
                }
            } else {
                // Going up from row 1 wraps to the lowest row a 2x2 block fits in, rowCount - 1.
                // Row 0 is the top row and is never a cursor row.
                cursorRow = (byte) (rowCount + 1 - 2);
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                moveUp = false;
            }
        }

        if (moveDown) {
            chainFlag = false;
            isLevelUp = false;
            dropped = false;
            moveUp = false;
            // The cursor's top-left stays within rows 1..rowCount-1 and columns 0..columns-2, so
            // its 2x2 block never leaves the board.
            if (cursorRow < 1 + rowCount - 2) {
                if (animY >= 10) {
                    ++cursorRow;
                }

                if (this.fastMove) {
                    this.cursorY += 15;
                    animY += 15;
                } else {
                    this.cursorY += 10;
                    animY += 10;
                }

                if (animY >= 19) {
                    animY = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                    this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                    moveDown = false;
                }
            } else {
                cursorRow = 1;
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                moveDown = false;
            }
        }

        if (chainFlag) {
            moveDown = false;
            isLevelUp = false;
            dropped = false;
            moveUp = false;
            if (cursorCol > 0) {
                if (animY >= 10) {
                    --cursorCol;
                }

                if (this.fastMove) {
                    this.cursorX -= 15;
                    animY += 15;
                } else {
                    this.cursorX -= 10;
                    animY += 10;
                }

                if (animY >= 19) {
                    animY = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                    this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                    chainFlag = false;
                }
            } else {
                cursorCol = (byte) (columns - 2);
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                chainFlag = false;
            }
        }

        if (isLevelUp) {
            moveDown = false;
            chainFlag = false;
            dropped = false;
            moveUp = false;
            if (cursorCol < columns - 2) {
                if (animY >= 10) {
                    ++cursorCol;
                }

                if (this.fastMove) {
                    this.cursorX += 15;
                    animY += 15;
                } else {
                    this.cursorX += 10;
                    animY += 10;
                }

                if (animY >= 19) {
                    animY = 0;
                    this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                    this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                    isLevelUp = false;
                }
            } else {
                cursorCol = 0;
                this.cursorY = (short) (19 * (cursorRow - 1) + this.cellSize);
                this.cursorX = (short) (19 * cursorCol + this.offsetX2);
                isLevelUp = false;
            }
        }

        if (stage == 1 || stage == 3) {
            // mark the 2x2 block under the cursor
            for (short cell = 0; cell < columns * (1 + rowCount); cell++) {
                // This overwrites kind on every cell, not only the four under the cursor. While
                // checkLanded or checkSlide returns true, nothing is marked at all.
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
     * Clears kind on every board cell including the top row. With includeBonus it also clears
     * bonusCells[0] and all four piece cells, which must already exist from initLevel.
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

}
