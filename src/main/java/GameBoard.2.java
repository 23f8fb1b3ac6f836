/**
 * Cell types come in bands of nine: 3..11 plain, then 12..20, 21..29, 30..38, 39..47 and 48..56.
 * (t - 3) % 9 + 3 strips any band back to its plain face, so 25 becomes 22 % 9 + 3 = 7. Types 1
 * and 2 are specials and 0 is empty. Orientation 1 means the partner cell is to the right, 2 to
 * the left, 3 above and 4 below.
 */
public final class GameBoard implements GameListener {

    public static byte mode;
    public static byte level;
    public static byte difficulty2;
    public static byte phase;
    public static byte stage;
    public static byte score;
    public static int moves = 0;
    public static short elapsedTicks = 0;
    public static boolean highlightOn = false;
    public static boolean tilePlaced = false;
    public static boolean hasBonus = false;
    public static boolean active2 = false;
    public static boolean busy = false;
    public static boolean finished = false;
    public static SlotRenderer[] extraCells = new SlotRenderer[36];
    public static SlotRenderer[] bonusCells = new SlotRenderer[AnimationData.auxBytesG[7] * 5 + 5];
    /**
     * Row 0 is a staging row above the play area, so columns * (rowCount + 1) must not exceed 72,
     * for example 8 columns by 9 rows.
     */
    private SlotRenderer[] board = new SlotRenderer[72];
    private SlotRenderer[] pieceCells = new SlotRenderer[4];
    /**
     * Indexed by index % columns, so columns must not exceed 8. Values 7 and 11 steer fillCell
     * toward paired cells, and a used pair of 7s is reset to 0.
     */
    private byte[] columnFlags = new byte[]{3, 4, 5, 6, 7, 8, 3, 4};
    public static boolean bonusArmedSide2;
    public static boolean bonusArmedSide1;
    public boolean allowRotate;
    public static boolean forceSpawn = false;
    private int historyIndex = 0;
    public static short rowCount;
    public static short columns;
    public static short stateTicks = 0;

    /**
     * The wait depends on mode and phase: 18 ticks in mode 1 with the side's bonus armed, 12 ticks
     * in modes 0 and 2, and 6 ticks when no bonus is armed. forceSpawn skips the wait entirely.
     */
    private void checkBonus() {
        stateTicks++;
        if ((stateTicks >= 18 && mode == 1 && (phase == 2 && bonusArmedSide2 || phase == 1 && bonusArmedSide1)) || ((stateTicks >= 12 && (mode == 0 || mode == 2)) && ((phase == 2 && bonusArmedSide2) && AnimationData.animStep[47] == 11 || phase == 1 && bonusArmedSide1)) || ((stateTicks >= 6 && (phase == 1 && !bonusArmedSide1 || phase == 2 && !bonusArmedSide2 || phase == 0 || phase == 3)) || forceSpawn)) {
            stateTicks = 0;
            AnimationData.animStep[47] = 0;
            stage = 11;
            if (bonusArmedSide2 || bonusArmedSide1) {
                // historyIndex is never reset, so each armed trigger adds the running total to
                // moves: first 300, then 600, and so on. A trigger with no bonus armed still adds
                // the current total.
                historyIndex += 300;
                if (bonusArmedSide1 && phase == 1) {
                    pieceCells[0].slotType = 2;
                    pieceCells[1].slotType = 2;
                    pieceCells[2].slotType = 2;
                    pieceCells[3].slotType = 2;
                }
                bonusArmedSide1 = false;
            }
            moves += historyIndex;
        }
    }

    // Cells are laid out on a 19-pixel grid
    private static void setTilePosition(int index, int offsetY, SlotRenderer[] cells) {
        // With 8 columns, index 10 is column 2, row 1, giving x = 38 and y = 19 + offsetY.
        cells[index].x = (short) (index % columns * (short) 19);
        cells[index].y = (short) (index / columns * (short) 19 + offsetY);
    }

    /**
     * The roll is offset by one row, so row 0 is never chosen. stateTicks is reused as the loop
     * counter, so the bonus timer in checkBonus continues from wherever this loop stops.
     */
    private void placeNewTile() {
        short cell = (short) (Dice.roll(columns * rowCount) + 1 * columns);
        stateTicks = 0;
        // The same cell is reworked on every pass. The loop stops once the cell is non-empty and
        // its kind is not 1, or after 61 passes.
        do {
            stateTicks++;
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

        board[cell].active = true;
        highlightOn = false;
        tilePlaced = true;
        finished = true;
    }

    /**
     * Fills one cell, then runs processCell to enforce the current mode's limits. kind always ends
     * at 0.
     */
    private void fillCell(int index, boolean allowSpecials, boolean placeTile, SlotRenderer[] cells) {
        byte roll;
        // In the top row, when the cell below points up at it, this cell becomes the upper half of
        // that vertical pair.
        if (index < columns * 1 && cells[index + columns].orientation == 3) {
            cells[index].slotType = cells[index + columns].slotType;
            cells[index].orientation = 4;
            cells[index].kind = 0;
        } else {
            // A normal random fill happens unless the column is flagged 11, or this column and the
            // next are both flagged 7 and this is not the last column.
            if (columnFlags[index % columns] != 11 && (index % columns == columns - 1 || columnFlags[index % columns] != 7 || columnFlags[(index + 1) % columns] != 7)) {
                if ((roll = (byte) Dice.roll(5)) < 3) {
                    cells[index].slotType = (byte) Dice.roll(9);
                } else {
                    cells[index].slotType = (byte) (Dice.roll(36) + 3);
                    byte coin;
                    // This halves the share of the 21..29 band by dropping it to the plain band
                    // when the coin comes up 0.
                    if (cells[index].slotType >= 21 && cells[index].slotType <= 29 && (coin = (byte) Dice.roll(2)) == 0) {
                        cells[index].slotType -= 18;
                    }
                }

                if (placeTile) {
                    setTilePosition(index, 0, cells);
                }

                cells[index].orientation = 0;
            } else {
                int counter = 0;
                // For roll values between these two branches, the cell's previous type and
                // orientation are left unchanged.
                if ((roll = (byte) Dice.roll(10)) < 2) {
                    byte variant = 0;
                    if (allowSpecials) {
                        variant = (byte) Dice.roll(7);
                    }

                    cells[index].slotType = (byte) (Dice.roll(9) + 3);
                    cells[index].orientation = 0;
                    // Without specials, variant stays 0, so the cell always takes the 39..47 band.
                    if (variant < 5) {
                        cells[index].slotType = (byte) (cells[index].slotType + 9 * 4);
                    } else {
                        cells[index].slotType = (byte) (cells[index].slotType + 45);
                    }

                    if (columnFlags[index % columns] == 11) {
                        cells[index].orientation = 3;
                        if (placeTile) {
                            setTilePosition(index, 0, cells);
                        }

                        cells[index].kind = 0;
                    } else if (cells[index + 1].orientation == 0 && phase == 1 && columnFlags[index % columns] == 7 && columnFlags[(index + 1) % columns] == 7) {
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


            // A type below 3 means the first roll landed outside the plain band, so it is rerolled
            // into a wider range. 60 and 61 map to special 1, and 57 to 59 map to special 2.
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

                // While stage is non-zero, the cell always ends up plain.
                if (stage != 0) {
                    cells[index].slotType = (byte) (Dice.roll(9) + 3);
                } else if (cells[index].slotType >= 39 && cells[index].slotType <= 47) {
                    if (index % columns != columns - 1 && index >= columns * 1 && cells[index + 1].orientation != 0) {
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

                if (cells[index].slotType >= 48 && cells[index].slotType <= 56) {
                    // The neighbour on the right is written to, so this branch requires the cell
                    // not to be in the last column. It also skips the top row.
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

            // A plain cell has a small chance of becoming special: a roll of 0 gives 1, and 1 or 2
            // gives 2.
            if (cells[index].slotType >= 3 && cells[index].slotType <= 11) {
                if ((roll = (byte) Dice.roll(30)) == 0) {
                    cells[index].slotType = 1;
                }

                if (roll == 1 || roll == 2) {
                    cells[index].slotType = 2;
                }
            }

            processCell(index, false, cells);
        }

        cells[index].kind = 0;
    }

    /**
     * cells may be board, extraCells or bonusCells, but the timed and locked counts always come
     * from board, plus extraCells in mode 2 outside phase 0.
     */
    private void processCell(int index, boolean raiseLimit, SlotRenderer[] cells) {
        int timedCount = 0;
        // This count includes row 0 and the cell being processed when cells is board.
        for (short cell = 0; cell < (short) (columns * (rowCount + 1)); cell++) {
            if (board[cell].slotType >= 30 && board[cell].slotType <= 38) {
                ++timedCount;
            }
        }

        if (mode == 2 && phase != 0) {
            for (short cell = 0; cell < (short) extraCells.length; cell++) {
                if (extraCells[cell].slotType >= 30 && extraCells[cell].slotType <= 38) {
                    ++timedCount;
                }
            }
        }

        if (cells[index].slotType >= 30 && cells[index].slotType <= 38) {
            byte roll;
            switch (roll = (byte) Dice.roll(3)) {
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
            // More than two timed cells already present turns the new one back to plain.
            if (timedCount > 2) {
                normalizeRange30(index, cells);
            }
        }

        // The cap on 21..29 and 48..56 cells is 4 by default, 6 in phase 0 when raiseLimit is set,
        // and 2 or 3 in phase 2.
        int limit = 4;
        switch (phase) {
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

        int lockedCount = 0;
        // Row 0 is excluded from this count, unlike the timed count above.
        for (short cell = (short) (columns * (rowCount + 1) - 1); cell >= columns * 1; cell--) {
            if (board[cell].slotType >= 21 && board[cell].slotType <= 29 || board[cell].slotType >= 48 && board[cell].slotType <= 56) {
                ++lockedCount;
            }
        }

        if (mode == 2 && phase != 0) {
            for (short cell = 0; cell < (short) extraCells.length; cell++) {
                if (extraCells[cell].slotType >= 21 && extraCells[cell].slotType <= 29 || extraCells[cell].slotType >= 48 && extraCells[cell].slotType <= 56) {
                    ++lockedCount;
                }
            }
        }

        if (lockedCount >= limit && (cells[index].slotType >= 21 && cells[index].slotType <= 29 || cells[index].slotType >= 48 && cells[index].slotType <= 56)) {
            normalizeRange21(index, cells);
            resolveStackMatch(index, cells);
        }

        // Without rotation, only the plain band, 21..29 and 39..47 survive. For example, 50
        // becomes 2 + 3 + 36 = 41, and specials are rerolled.
        if (!allowRotate) {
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

        if (mode == 2) {
            if (phase != 0) {
                resolveSideMatch(index, cells);
                resolveStackMatch(index, cells);
            }

            if (phase == 2) {
                clampCellType(index, 6, cells);
            }
        }

        if (mode == 0 || mode == 1) {
            if (phase == 0) {
                // These cases fall through on purpose: a lower score applies every restriction of
                // the higher ones down to case 5.
                switch (score) {
                    case 1:
                        rerollTypeTwo(index, cells);
                        rerollTypeOne(index, cells);
                        normalizeRange12(index, cells);
                        clampCellType(index, AnimationData.auxBytesE[0], cells);
                    case 2:
                        rerollTypeTwo(index, cells);
                        rerollTypeOne(index, cells);
                    case 3:
                        resolveSideMatch(index, cells);
                        clampCellType(index, AnimationData.auxBytesE[2], cells);
                    case 4:
                        normalizeRange21(index, cells);
                        resolveStackMatch(index, cells);
                    case 5:
                        normalizeRange30(index, cells);
                        clampCellType(index, AnimationData.auxBytesE[4], cells);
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

            if (phase == 2) {
                normalizeRange12(index, cells);
                resolveSideMatch(index, cells);
                switch (score) {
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

            if (phase == 1) {
                // Cases 7 to 3 fall through and then reach resolveStackMatch after the switch.
                // Case 8 applies everything itself and returns, as do scores outside 2..8.
                switch (score) {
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
     * Specials 1 and 2 are left alone, and 0 stays 0. A face above limit + 2 is rerolled inside
     * the same band. For example, with limit 6, 28 has face 10 > 8 and becomes 21 + roll(6).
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

    private static void normalizeRange12(int index, SlotRenderer[] cells) {
        if (cells[index].slotType >= 12 && cells[index].slotType <= 20) {
            cells[index].slotType = (byte) ((cells[index].slotType - 3) % 9 + 3);
        }
    }

    /**
     * Breaks up a 39..47 pair. The partner is reduced to plain and clamped to 6. For orientations
     * 1, 2 and 4, the caller must ensure the partner index is inside cells; only the upward case
     * checks.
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
     * Same as resolveSideMatch, but for the 48..56 band.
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
     * Only lowers the count of a timed cell; it never raises it.
     */
    private static void capTimer(int index, int limit, SlotRenderer[] cells) {
        if (cells[index].count >= limit && cells[index].slotType >= 30 && cells[index].slotType <= 38) {
            cells[index].count = (byte) limit;
        }
    }

    /**
     * Repairs pairs across rows 1..rowCount. A half whose partner has a different type is reduced
     * to plain, and a half whose partner doesn't point back loses its orientation.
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
                    // The last row has no cell below it, so orientation 4 is left untouched there.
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
     * Loads the sprite's width * height symbols in order. -1 empties the board cell at that index,
     * and symbol code 1 sets up the matching bonusCells entry with count 10. width * height must
     * fit both arrays.
     */
    private void fillRow(int sprite, int group) {
        short width = AnimationData.spriteWidth[sprite];
        short height = AnimationData.spriteHeight[sprite];
        for (short i = 0; i < width * height; i++) {
            byte symbol = AnimationData.seqRuns[group][i];
            short cell = i;
            if (symbol == -1) {
                board[cell].slotType = 0;
            } else {
                short colorIndex = AnimationData.groupOffsetX[group][symbol];
                short kindCode;

                if ((kindCode = (short) AnimationData.seqSymbols[group][symbol]) == 1) {
                    bonusCells[cell].kind = 0;
                    bonusCells[cell].orientation = 0;
                    bonusCells[cell].count = 10;
                    bonusCells[cell].slotType = AnimationData.colorData[colorIndex];
                }
            }
        }

        // Any bonusCells beyond the sprite are emptied, so a smaller layout leaves no leftovers.
        for (short j = (short) (width * height); j < AnimationData.auxBytesG[7] * 5 + 5; j++) {
            bonusCells[j].slotType = 0;
        }
    }

}
