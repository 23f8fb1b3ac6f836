/**
 * Board cells are indexed col + columns * row, and rows run 0 to rowCount. Most state is static,
 * so every instance shares it.
 */
public final class GameBoard implements GameListener {

    public static byte mode, level, difficulty2, phase, stage, score;
    public static int moves = 0;
    public static byte cursorRow, cursorCol;
    public static short elapsedTicks = 0, startTimeout = 500;
    public static boolean forced = false, allowMoves = true, dropping = false, alternate = false,
            hasBonus = false, busy = false, bonusPending = false, doneFlag = false;
    public static byte pendingRows = 0, offsetX = 0, comboCount = 0,
            chainCount = 0, lastDrop = 0;
    public static boolean stopRequested, downRepeat, chainFlag, isLevelUp, dropped, bonusFlag, confirmQueued, swapPending;
    public static int pendingCode, pendingDelay;
    public static SlotRenderer[] extraCells = new SlotRenderer[36];
    public static SlotRenderer[] bonusCells = new SlotRenderer[AnimationData.auxBytesG[7] * 5 + 5];
    private SlotRenderer[] board = new SlotRenderer[72];
    private SlotRenderer[] pieceCells = new SlotRenderer[4];
    private byte[] columnFlags = { 3, 4, 5, 6, 7, 8, 3, 4 };
    public static boolean isAltMode = false;
    private short maxDifficulty = 6;
    public static int passScore;
    private static byte levelIndex = 0;
    public static byte requiredPearls = 5;
    private byte comboCount2 = 0;
    private static byte bonusLimit = 5;
    private static byte baseLimit = 5;
    public static boolean bonusArmedSide2, bonusReady, bonusArmedSide1;
    public boolean allowRotate, allowMirror;
    public static boolean forceSpawn = false;
    private static short timer = 1000;
    private int historyIndex = 0;
    private short historyLength = 0;
    public static short rowCount, columns, stateTicks = 0;
    private static short animIndex = 0, clickDone = 0;

    public byte difficulty = 2;

    public static byte bonusInterval = 5;

    // Marks the 2x2 block at the cursor when it matches the current piece.
    private boolean isBoardFull() {
        boolean matched = false;
        if (alternate) {
            // This path marks the 2x2 block at offsetX, comboCount without comparing any tiles.
            board[offsetX + columns * comboCount].kind = 3;
            board[offsetX + columns * comboCount + 1].kind = 3;
            board[offsetX + columns * comboCount + columns].kind = 3;
            board[offsetX + columns * comboCount + columns + 1].kind = 3;
            matched = true;
        } else if (board[cursorCol + columns * cursorRow].slotType == pieceCells[0].slotType
                &&
                (board[cursorCol + columns * cursorRow].slotType < 30 || board[cursorCol + columns * cursorRow].slotType > 38
                        || board[cursorCol + columns * cursorRow].slotType >= 30 && board[cursorCol + columns * cursorRow].slotType <= 38 && board[cursorCol + columns * cursorRow].variant == pieceCells[0].variant)
                &&
                board[cursorCol + columns * cursorRow + 1].slotType == pieceCells[1].slotType
                &&
                (board[cursorCol + columns * cursorRow + 1].slotType < 30 || board[cursorCol + columns * cursorRow + 1].slotType > 38
                        || board[cursorCol + columns * cursorRow + 1].slotType >= 30 && board[cursorCol + columns * cursorRow + 1].slotType <= 38 && board[cursorCol + columns * cursorRow + 1].variant == pieceCells[1].variant)
                &&
                board[cursorCol + columns * (cursorRow + 1)].slotType == pieceCells[2].slotType
                &&
                (board[cursorCol + columns * (cursorRow + 1)].slotType < 30 || board[cursorCol + columns * (cursorRow + 1)].slotType > 38
                        || board[cursorCol + columns * (cursorRow + 1)].slotType >= 30 && board[cursorCol + columns * (cursorRow + 1)].slotType <= 38 && board[cursorCol + columns * (cursorRow + 1)].variant == pieceCells[2].variant)
                &&
                board[cursorCol + columns * (cursorRow + 1) + 1].slotType == pieceCells[3].slotType
                &&
                (board[cursorCol + columns * (cursorRow + 1) + 1].slotType < 30 || board[cursorCol + columns * (cursorRow + 1) + 1].slotType > 38
                        || board[cursorCol + columns * (cursorRow + 1) + 1].slotType >= 30 && board[cursorCol + columns * (cursorRow + 1) + 1].slotType <= 38 && board[cursorCol + columns * (cursorRow + 1) + 1].variant == pieceCells[3].variant)) {
            // This is reached only when all four cells match pieceCells in order: top-left,
            // top-right, bottom-left, bottom-right. For slotType 30..38 the variant must match as
            // well. In mode 2 the position is recorded rather than marked.
            if (mode != 2) {
                board[cursorCol + columns * cursorRow].kind = 3;
                board[cursorCol + columns * cursorRow + 1].kind = 3;
                board[cursorCol + columns * (cursorRow + 1)].kind = 3;
                board[cursorCol + columns * (cursorRow + 1) + 1].kind = 3;
            } else {
                chainCount = cursorCol;
                lastDrop = cursorRow;
            }
            matched = true;
            if (mode == 2) {
                if (!alternate) {
                    if (forced) {
                        // Message type 4 carries {2, 0 if forced else 1, column, row}.
                        Messenger.getInstance().send((byte) 4, new byte[] { 2, 0, cursorCol, cursorRow });
                    } else {
                        Messenger.getInstance().send((byte) 4, new byte[] { 2, 1, cursorCol, cursorRow });
                    }
                }
            } else if (mode == 1) {
                timer = 1000;
                historyLength = (short) (historyLength + 1);
            } else {
                comboCount2 = (byte) (comboCount2 + 1);
                timer = (short) (timer + 50);
            }
        } else {
            // A miss costs 100 timer ticks and one unit of bonusLimit. checkGameOver ends play
            // once bonusLimit reaches 0.
            timer = (short) (timer - 100);
            bonusLimit = (byte) (bonusLimit - 1);
        }
        dropped = false;
        // bonusArmedSide1 always ends up holding the result, and dropped is always cleared.
        bonusArmedSide1 = matched;
        return matched;
    }

    private void refreshPreview(boolean instant) {
        if (mode == 2) {
            if (allowMoves) {
                allowMoves = false;
                Tools.turnTimer = 0;
            } else {
                Tools.turnTimer = 0;
                allowMoves = true;
            }
        }
        // In mode 2, the non-forced side only shifts its queue here. It draws no new piece.
        if (mode == 2 && !forced && stage != 0 && bonusArmedSide2) {
            for (int i = 0; i < bonusCells.length - 1; ++i) {
                bonusCells[i].slotType = bonusCells[i + 1].slotType;
                // Each shifted entry gets y = 103 - i * 20, so entry 0 sits at 103 and entry 1 at
                // 83.
                bonusCells[i].y = (short) (103 - i * 20);
            }
        }
        if (forced && stage != 0 || mode != 2) {
            if (bonusArmedSide2) {
                for (int i = 0; i < bonusCells.length - 1; ++i) {
                    bonusCells[i].slotType = bonusCells[i + 1].slotType;
                    bonusCells[i].y = (short) (103 - i * 20);
                }
            }
            if (mode != 0) {
                bonusCells[bonusCells.length - 1].slotType = (byte) (Tools.randomInt(19) + 2);
                if (bonusCells[bonusCells.length - 1].slotType == 2) {
                    if (mode == 2) {
                        bonusCells[bonusCells.length - 1].slotType = 4;
                    } else {
                        // 57 is the wildcard that matchesPreview accepts against any tile from 21
                        // to 29.
                        bonusCells[bonusCells.length - 1].slotType = 57;
                    }
                }
                if (bonusCells[bonusCells.length - 1].slotType != 57) {
                    if (bonusCells[bonusCells.length - 1].slotType <= 9) {
                        if (bonusCells[bonusCells.length - 1].slotType > maxDifficulty + 2) {
                            bonusCells[bonusCells.length - 1].slotType = (byte) (Tools.randomInt(maxDifficulty) + 3);
                        }
                    } else if ((bonusCells[bonusCells.length - 1].slotType - 3) % 9 + 3 > 2
                            + maxDifficulty) {
                        bonusCells[bonusCells.length - 1].slotType = (byte) ((bonusCells[bonusCells.length - 1].slotType - 3)
                                / 9
                                * 9
                                + 3 + Tools.randomInt(maxDifficulty));
                    }
                }
                // Unless instant, types 12..20 fold back to their base, so 17 becomes 8.
                if (!instant
                        && bonusCells[bonusCells.length - 1].slotType >= 12
                        && bonusCells[bonusCells.length - 1].slotType <= 20) {
                    bonusCells[bonusCells.length - 1].slotType = (byte) ((bonusCells[bonusCells.length - 1].slotType - 3) % 9
                            + 3);
                }
                if (mode == 2) {
                    Hud.update((byte) 0, (byte) 0, startTimeout);
                }
            }
        }
        // The front entry is placed back at its rest position (-38, 111) with orientation 0.
        bonusCells[0].orientation = 0;
        bonusCells[0].x = -38;
        bonusCells[0].y = 111;
        bonusArmedSide2 = false;
        dropping = false;
        alternate = false;
    }

    private boolean matchesPreview(int index) {
        boolean matched = false;
        // A tile matches when it is above 2 and equal to the front preview entry, or when the
        // entry is the 57 wildcard and the tile is 21..29.
        if (board[index].slotType > 2 && bonusCells[0].slotType == board[index].slotType
                || bonusCells[0].slotType == 57 && board[index].slotType >= 21
                && board[index].slotType <= 29) {
            matched = true;
            if (mode != 2) {
                if (mode == 0) {
                    comboCount2 = (byte) (comboCount2 + 1);
                }
            }
        }
        return matched;
    }

    private boolean isBottomRowEmpty() {
        // This scans only the last row, indexes columns * rowCount to columns * (rowCount + 1) -
        // 1.
        for (short cell = (short) (columns * (1 + rowCount) - 1); cell > columns * rowCount
                - 1; cell = (short) (cell - 1)) {
            if (board[cell].slotType != 0) {
                return false;
            }
        }
        return true;
    }

    private static void checkLevelUp() {
        switch (phase) {
        case 0:
            // Only phase 0 advances score, once moves reaches passScore.
            if (moves >= passScore) {
                score = (byte) (score + 1);
            }
        default:
        }
    }

    private void initStageTiles() {
        byte index = 0;
        switch (phase) {
        case 0:
            // The loop leaves the table entry at min(score, 8) - 1. Score 3 uses entry 2. With
            // score 0 nothing is assigned and the previous values stay.
            for (index = 0; index < 8 && index < score; index = (byte) (index + 1)) {
                passScore = AnimationData.auxShorts[index];
                maxDifficulty = (short) AnimationData.auxBytesE[index];
            }
            break;
        case 1:
            pendingRows = 1;
            for (index = 0; index < 8 && index < score; index = (byte) (index + 1)) {
                passScore = AnimationData.auxShorts[index];
                maxDifficulty = (short) AnimationData.auxBytesE[index];
                requiredPearls = AnimationData.auxBytesF[index];
            }
            if (mode == 0 && score <= 4) {
                pendingRows = 2;
            }
            break;
        case 2:
            pendingRows = 3;
            allowRotate = false;
            for (index = 0; index < 8 && index < score; index = (byte) (index + 1)) {
                passScore = AnimationData.auxShorts[index];
                requiredPearls = AnimationData.auxBytesG[index];
            }
            break;
        case 3:
            allowRotate = false;
            pendingRows = 2;
            for (index = 0; index < 8 && index < score; index = (byte) (index + 1)) {
                baseLimit = AnimationData.auxBytesH[index];
            }
        }
    }

    private static void checkGameOver() {
        if (bonusLimit <= 0) {
            if (mode == 2) {
                if (forced) {
                    Hud.update((byte) 0, (byte) 0, (short) 0);
                } else {
                    Hud.update((byte) 1, (byte) 0, (short) 1000);
                }
            }
            stage = 14;
        }
    }

    private void handleCombo() {
        // Every fifth combo raises levelIndex and refills timer to 1000.
        if (comboCount2 == 5) {
            comboCount2 = 0;
            levelIndex = (byte) (levelIndex + 1);
            timer = 1000;
        }
    }

    /**
     * kind and frame are not copied, so callers set them.
     */
    private static void copyCell(SlotRenderer src, SlotRenderer dst) {
        dst.slotType = src.slotType;
        dst.y = src.y;
        dst.x = src.x;
        dst.variant = src.variant;
        dst.orientation = src.orientation;
    }

    private void finishStage() {
        // clickDone counts calls and scales every award below.
        clickDone = (short) (clickDone + 1);
        historyIndex = 0;
        // Row 0 is never scanned. Only cells marked kind 3 or 5 are cleared.
        for (short cell = (short) (columns * (1 + rowCount) - 1); cell >= columns * 1; cell = (short) (cell - 1)) {
            if (board[cell].kind == 3 || board[cell].kind == 5) {
                if (mode == 2) {
                    int multiplier = 1;
                    scoring: {
                        if (!alternate) {
                            // Phase 0 scores at 1x and phase 1 at 4x. Other phases, and the
                            // alternate path, skip timeout scoring.
                            switch (phase) {
                            case 0:
                                break;
                            case 1:
                                multiplier = 4;
                                break;
                            default:
                                break scoring;
                            }
                            if (forced) {
                                Hud.highlight((byte) 0);
                                // Tiles 12..20 count double outside phase 1. With allowMirror set,
                                // clickDone is left out. For example, bonusInterval 5, clickDone
                                // 2, phase 0 and a 12..20 tile give 5 * 2 * 2 = 20.
                                if (phase != 1 && board[cell].slotType >= 12
                                        && board[cell].slotType <= 20) {
                                    if (!allowMirror) {
                                        startTimeout += bonusInterval * clickDone * 2
                                                * multiplier;
                                    } else {
                                        startTimeout += bonusInterval * 2
                                                * multiplier;
                                    }
                                } else if (!allowMirror) {
                                    startTimeout += bonusInterval * clickDone * multiplier;
                                } else {
                                    startTimeout += bonusInterval * multiplier;
                                }
                                // The forced side gains time capped at 1000. The other side loses
                                // the same amount, floored at 0.
                                if (startTimeout > 1000) {
                                    startTimeout = 1000;
                                }
                                Hud.update((byte) 0, (byte) 0, startTimeout);
                            } else {
                                Hud.highlight((byte) 1);
                                int penalty;
                                if (phase != 1 && board[cell].slotType >= 12
                                        && board[cell].slotType <= 20) {
                                    if (!allowMirror) {
                                        penalty = bonusInterval * clickDone * 2 * multiplier;
                                    } else {
                                        penalty = bonusInterval * 2 * multiplier;
                                    }
                                } else if (!allowMirror) {
                                    penalty = bonusInterval * clickDone * multiplier;
                                } else {
                                    penalty = bonusInterval * multiplier;
                                }
                                startTimeout -= penalty;
                                if (startTimeout < 0) {
                                    startTimeout = 0;
                                }
                                Hud.update((byte) 1, (byte) 1, (short) penalty);
                            }
                        }
                    }
                    doneFlag = true;
                }
                if (board[cell].slotType >= 12 && board[cell].slotType <= 20) {
                    // Points are 50 * clickDone, or four times that for 12..20. At clickDone 2 a
                    // tile from 12 to 20 gives 400.
                    historyIndex += 50 * clickDone * 4;
                    if (mode == 0 && phase == 0 || mode == 1) {
                        timer = (short) (timer + 10 * clickDone * 4);
                    }
                } else {
                    historyIndex += 50 * clickDone;
                    if (mode == 0 && phase == 0 || mode == 1) {
                        timer = (short) (timer + 10 * clickDone);
                    }
                    if (mode == 0 && phase == 2 || mode == 1) {
                        timer = (short) (timer + 10 * clickDone / 3);
                    }
                }
                // Only one preview match per call can arm the bonus, because bonusArmedSide2 then
                // blocks further matches.
                if (phase == 2 && !bonusArmedSide2 && matchesPreview(cell)) {
                    bonusArmedSide2 = true;
                    bonusReady = true;
                    historyLength = (short) (historyLength + 1);
                    timer = 1000;
                }
                if (timer > 1000) {
                    timer = 1000;
                }
                // The cleared cell is left marked kind 6 for 12..20 and kind 4 otherwise.
                if (board[cell].slotType >= 12
                        && board[cell].slotType <= 20) {
                    board[cell].kind = 6;
                } else {
                    board[cell].kind = 4;
                }
                board[cell].slotType = 0;
                board[cell].orientation = 0;
                board[cell].frame = 0;
                updateAllCells();
            }
        }
        // From the second call onward in phase 0, mode 2 sends message type 4 with {0, side},
        // where side is 1 when forced.
        if (mode == 2 && clickDone > 1 && phase == 0) {
            int side = 0;
            if (forced) {
                side = 1;
            }
            byte[] message = new byte[] { 0, (byte) side };
            Messenger.getInstance().send((byte) 4, message);
        }
        if (forceSpawn) {
            clearMarks(true);
            stage = 9;
        }
        stage = 10;
    }

    // Advances the falling and sliding animation of the board by one step.
    private void advanceState() {
        // Outside mode 2 this always animates. In mode 2, phase 0 always animates. Phases 1 and 2
        // need hasBonus on the forced side or isAltMode on the other. Phase 3 never animates.
        if (mode != 2 || mode == 2 && (phase == 0 || (forced && hasBonus || !forced && isAltMode) && (phase == 1
                || phase == 2))) {
            stateTicks = (short) (stateTicks + 9);
            // stateTicks grows by 9 per call (9, 18, 27), so a marked cell moves down one row only
            // on the third call. The two calls before that nudge y by 9. Scanning from the highest
            // index handles lower cells first, so each falling cell lands in a slot already
            // vacated in this pass.
            for (short cell = (short) (columns * (rowCount + 1) - 1); cell >= 0; cell = (short) (cell - 1)) {
                if (board[cell].kind == 7 || board[cell].kind == 11) {
                    if (stateTicks > 18 || forceSpawn) {
                        copyCell(board[cell], board[cell + columns]);
                        if (cell >= columns) {
                            board[cell].slotType = 0;
                            board[cell].kind = 0;
                        }
                        board[cell + columns].kind = 0;
                        // A source cell in the top row is always emptied here, orientation
                        // included.
                        if (mode != 2 && cell < columns || cell < columns && mode == 2
                                && (forced || (!forced) && phase != 0 || phase == 0)) {
                            board[cell].slotType = 0;
                            board[cell].orientation = 0;
                            board[cell].kind = 0;
                        }
                    } else {
                        board[cell].y = (short) (board[cell].y + 9);
                        if (stateTicks == 9) {
                            // On the first tick y snaps to the row baseline row * 19 - (16 - 2 *
                            // row) + 13. For example, row 2 gives 38 - 12 + 13 = 39.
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
            // Preview cells 1 to length - 2 move 10 px per tick, and cell 1 moves 4 px more. This
            // stops once stateTicks reaches 16, after two ticks, for totals of 20 px and 28 px.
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
                    // animIndex grows by 4 per tick (4, 8, 12, 16, 20), so a slide completes on
                    // the fifth tick. A pair in the top row jumps straight to 20.
                    if (animIndex <= 19 && !forceSpawn) {
                        animIndex = (short) (animIndex + 4);
                        if (cell < columns) {
                            animIndex = 20;
                        }

                        // Orientation 1 is the left half of a horizontal pair, with its partner at
                        // cell + 1. Orientation 2 is the right half, so its slide frames are kept
                        // on cell - 1. Each frame moves the tile 3 px diagonally: frames 16..19
                        // for the left half, 0..3 for the right.
                        switch (board[cell].orientation) {
                        case 1:
                            if (board[cell].frame < 16) {
                                board[cell].frame = 16;
                            }
                            if (board[cell].frame < 19) {
                                board[cell].kind = 9;
                                board[cell].x -= 3;
                                board[cell].y += 3;
                                board[cell].frame++;
                            }
                            break;
                        case 2:
                            if (board[cell - 1].frame > 3) {
                                board[cell - 1].frame = 0;
                            }
                            if (board[cell - 1].frame < 3) {
                                board[cell - 1].kind = 9;
                                board[cell - 1].x += 3;
                                board[cell - 1].y += 3;
                                board[cell - 1].frame++;
                            }
                        }
                    }
                    if (animIndex >= 19 || forceSpawn) {
                        // Once the slide ends, the pair becomes vertical. The lower copy gets
                        // orientation 3, the upper gets 4, and the vacated partner cell is
                        // emptied.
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
                            board[cell].frame = 0;
                            board[cell + columns].frame = 0;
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
                            board[cell].frame = 0;
                            board[cell + columns].frame = 0;
                        }
                    }
                }
            }
            // The board settles when the fall has finished and no slide is running or a slide has
            // finished. forceSpawn skips the wait.
            if (stateTicks > 18 && animIndex == 0 || stateTicks > 18 && animIndex >= 19
                    || forceSpawn) {
                stateTicks = 0;
                animIndex = 0;
                bonusReady = false;
                if (phase != 3) {
                    dropColumns();
                }
                // Refilled columns may start new falls, so the cycle restarts at once. Under
                // forceSpawn every call completes its move, so the recursion repeats until nothing
                // moves.
                if (isAnimating()) {
                    stateTicks = 0;
                    advanceState();
                } else {
                    for (int i = 0; i < columns * (rowCount + 1); ++i) {
                        setTilePosition(i, 0, board);
                    }
                    // The sound plays only when timer exceeds difficulty * 50, for example above
                    // 100 at difficulty 2.
                    if (!forceSpawn && timer > difficulty * 50 && Hud.sfxOn) {
                        SoundPlayer.playSound(7, false);
                    }
                    if (phase == 1) {
                        resetStage();
                    }
                    if (phase == 2 && bonusArmedSide2) {
                        if (mode == 2) {
                            refreshPreview(false);
                        } else {
                            refreshPreview(true);
                        }
                    }
                    if (phase == 3) {
                        stage = 7;
                    }
                    busy = false;
                    bonusPending = false;
                    if (phase == 1) {
                        stage = 1;
                    } else {
                        stage = 6;
                    }
                }
            }
        }
    }

    private void dropColumns() {
        // An empty top-row cell is refilled. In mode 2 phases 1 and 2 it takes the bottom tile of
        // the same column of extraCells.
        for (short column = 0; column < columns; column = (short) (column + 1)) {
            if (board[column].slotType == 0) {
                if (mode == 2 && (phase == 1 || phase == 2)) {
                    // extraCells holds 36 / columns rows. With 6 columns its bottom row starts at
                    // index 30.
                    copyCell(extraCells[columns * (extraCells.length / columns - 1) + column], board[column]);
                    setTilePosition(column, 0, board);
                    // Copying from the second-to-last row upward moves each tile before it is
                    // overwritten. The top slot is then refilled.
                    for (int i = columns * (extraCells.length / columns - 2) + column; i >= 0; i -= columns) {
                        copyCell(extraCells[i], extraCells[i + columns]);
                    }
                    fillCell(column, allowRotate, false, extraCells);
                } else {
                    fillCell(column, allowRotate, false, board);
                }
            }
        }
        // columnFlags holds 8 entries, so columns must not exceed 8.
        for (byte column = 0; column < columns; column = (byte) (column + 1)) {
            columnFlags[column] = 0;
        }
    }

    private boolean isAnimating() {
        clearMarks(true);
        boolean moved = false;
        short cell;
        // Pass 1 marks every tile above an empty or falling cell as falling (kind 7). Bottom-up
        // order lets a fall spread up a whole column in one pass. The last row is skipped because
        // it has no row below.
        for (cell = (short) (columns * (1 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].slotType != 0 && (board[cell + columns].slotType == 0 || board[cell + columns].kind == 7)) {
                board[cell].kind = 7;
                moved = true;
            }
        }
        for (cell = (short) (columns * (2 + rowCount) - 1 - columns); cell >= 0; cell = (short) (cell - 1)) {
            // A falling right half whose left partner is not falling slides instead (kind 8).
            // Everything above it stops falling.
            if (board[cell].kind == 7 && board[cell].orientation == 2 && board[cell - 1].kind != 7) {
                board[cell].kind = 8;
                for (short above = (short) (cell - columns); above >= 0; above -= columns) {
                    board[above].kind = 0;
                }
                moved = true;
            }
        }
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= 0; cell = (short) (cell - 1)) {
            // This is the mirror rule for a falling left half whose right partner at cell + 1 is
            // not falling.
            if (board[cell].kind == 7 && board[cell].orientation == 1 && board[cell + 1].kind != 7) {
                board[cell].kind = 8;
                for (short above = (short) (cell - columns); above >= 0; above -= columns) {
                    board[above].kind = 0;
                }
                moved = true;
            }
        }
        // A column is flagged 7 when its row-1 cell is falling.
        for (cell = 0; cell < columns; cell = (short) (cell + 1)) {
            columnFlags[cell % columns] = 0;
            if (board[cell + columns].kind == 7) {
                columnFlags[cell % columns] = 7;
            }
        }
        // Any slide in row 2 or lower clears every flag, which blocks the refills below.
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= columns * 2; cell = (short) (cell - 1)) {
            if (board[cell].kind == 8) {
                for (short column = 0; column < columns; column = (short) (column + 1)) {
                    columnFlags[column] = 0;
                }
            }
        }
        // A falling top cell above three empty cells in its column becomes kind 11, and the column
        // is flagged 11.
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= columns * 2; cell = (short) (cell - 1)) {
            if (board[cell].slotType == 0 && board[cell - columns].slotType == 0
                    && board[cell - 2 * columns].slotType == 0 && board[cell % columns].kind == 7) {
                board[cell % columns].kind = 11;
                columnFlags[cell % columns] = 11;
            }
        }
        if (phase != 3) {
            for (cell = 0; cell < columns; cell = (short) (cell + 1)) {
                // Refills run only outside phases 1 and 2. There, dropColumns feeds tiles from
                // extraCells instead.
                if (columnFlags[cell] == 11 && phase != 1 && phase != 2) {
                    fillCell(cell, allowRotate, true, board);
                }
                // Two neighbouring columns flagged 7 with unpaired top cells are refilled through
                // the left one.
                if (cell < columns - 1 && board[cell].orientation == 0 && board[cell + 1].orientation == 0
                        && columnFlags[cell] == 7 && columnFlags[cell + 1] == 7 && phase != 1
                        && phase != 2) {
                    fillCell(cell, allowRotate, true, board);
                }
            }
        }
        // Passes 1 to 3 run again so tiles placed by fillCell above are also marked.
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
        // Cells left at kind 0 snap to their grid position.
        for (cell = (short) (columns * (1 + rowCount) - 1); cell >= 0; cell = (short) (cell - 1)) {
            if (board[cell].kind == 0) {
                setTilePosition(cell, 0, board);
            }
        }
        return moved;
    }
}
