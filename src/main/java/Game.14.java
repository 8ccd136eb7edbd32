// Board settling and falling, match checks, swap handling and the bonus helpers.
public final class Game extends Clock implements EmptyArrays {

    /**
     * Sprite canvases; nothing in the methods below reads them.
     */
    public static Canvas[] sprites;
    public static Canvas[] sprites2;
    private static Canvas activeMenu;

    private static int cursorX;
    private static int  cursorY2;

    private static int[] rowOffsets;
    private static boolean boardLocked;
    static short[][][] dataTables;
    private static int[] scoreTable2;
    private static int[] rowCounts;
    private static int[] rowOffsets2;
    private static int currentPhase;
    private static int phaseOption;
    private static boolean autoPlay;
    private static byte[]  keyBuffer;
    /**
     * Read in groups of three: entry 0 is compared with 0, and entry 1 is a threshold compared
     * against baseValue plus the number of kind-15 cells on the board.
     */
    public static int[]  abilitySlots;
    /**
     * Holds -1 for an empty slot; hasActiveBonus and updateBonusAvailability treat -1, or any
     * negative value, as empty.
     */
    private static int[]  bonusSlots;
    /**
     * Four entries, rewritten together by updateBonusAvailability from the first four bonusSlots.
     */
    private static boolean[] bonusAvailable;

    // ── Cursor / selection tracking ───────────────────────────────────────────
    private static int selRow;
    /**
     * Index pair of the selected cell, used as cells[selRow][selCol], so selRow is the first
     * (column) index in settleColumn's terms. Both are -1 when nothing is selected.
     */
    private static int selCol;
    static int  hudRow;
    /**
     * Reset to 0 at the start of every swap attempt in selectCell.
     */
    private static int  comboCount;
    /**
     * canMoveA, canMoveB and canMoveC are all cleared together whenever selectCell accepts a swap
     * or an activation.
     */
    private static boolean canMoveA;
    private static boolean canMoveB;
    private static boolean canMoveC;

    /**
     * When false, settleColumn puts a createCell(6) tile into any still-empty row above the
     * visible board (rows 0..9) that nothing fell into.
     */
    private static boolean allowFill;
    /**
     * Overridden during createCell by column 7 of the spawn table when that value is positive,
     * then restored, so the override never outlives one spawned tile.
     */
    private static int comboBonus;
    /**
     * Decremented when a selected special cell is activated on its own; after any accepted move a
     * value of exactly 5 sets animating2 and calls requestState(448, 2500).
     */
    private static int bonusTime;
    /**
     * Always +1 or -1 once settleColumn has run: the column step toward the side a diagonal refill
     * is taken from. flipScanDirection toggles it.
     */
    private static int difficulty;

    // ── Board data ────────────────────────────────────────────────────────────
    static int cellHeight;
    static int cellWidth;
    /**
     * Indexed [column][row], 8 columns by 20 rows. Rows 10..19 are the visible board scanned by
     * the checks below; rows 0..9 sit above it, and new tiles are created there and fall in.
     */
    private static Actor[][]    cells;
    /**
     * Indexed [column][row - 10] for visible rows only. A negative value marks a blocked cell that
     * settleColumn never fills or spawns into.
     */
    private static int[][]      cellTypes;

    static int[]   itemValues;

    /**
     * Describes the pending swap animation. Entries 0 and 1 are the target cell, 2 and 3 are the
     * other cell, and 4 is the remaining time. Entry 5 is the combination effect from rankPair, or
     * 0. selectCell ignores input while entry 4 is positive.
     */
    private static int[] effectParams;

    /**
     * maxDistance and minDistance are timer lengths, not distances. A forward swap starts its
     * timer from minDistance, and a rejected swap that goes out and back starts from maxDistance.
     */
    private static int maxDistance;
    private static int minDistance;
    /**
     * Upper limit on kind-15 cells: createCell(36) is spawned for a negative subtype only while
     * fewer than this many are on the board.
     */
    private static int bonusChance;
    /**
     * Added to the kind-15 count before it is compared with the abilitySlots thresholds.
     */
    private static int baseValue;

    private static int selCellX;
    private static int selCellY;
    private static int selDeltaX;
    private static int  selDeltaY;
    /**
     * Six entries, rotated right by one on forward swap frames until entry 0 holds something other
     * than -1.
     */
    private static int[] armedSlots;
    private static boolean animating2;
    /**
     * Selects the data table (1 + levelNumber) that a bonus cell's subtype is looked up in when
     * tiles are spawned.
     */
    public static int levelNumber;

    // Settles one column: moves tiles down into empty cells, spawns new tiles below
    // bonus cells (kind 14) and, when allowed, refills gaps diagonally.
    // Returns whether anything moved or was spawned.
    private static boolean settleColumn(int col, boolean bI1) {
        boolean flag1 = false;

        // Walks rows bottom-up so each gap is filled from the nearest tile above it. The row >= 10
        // test is needed because cellTypes only covers visible rows, and blocked cells are skipped
        // as gaps.
        for(int iCellY2 = 19; iCellY2 >= 0; iCellY2--)
        {
            if(cells[col][iCellY2] != null || iCellY2 >= 10 && cellTypes[col][iCellY2 - 10] < 0)
                continue;
            boolean flag2 = false;
            int iCellY1 = -1;
            // Searches upward past empty cells and past tiles in phases other than 0, 1 and 4.
            // Only the first tile in one of those phases is acted on, because the search always
            // breaks after it.
            for(int iCellX2 = iCellY2 - 1; iCellX2 >= 0; iCellX2--)
            {
                if(cells[col][iCellX2] == null || cells[col][iCellX2].phase != 1 && cells[col][iCellX2].phase != 0 && cells[col][iCellX2].phase != 4)
                    continue;
                // A tile already falling (phase 1) ends the search with no change, so this gap
                // waits until that tile has moved on.
                if(cells[col][iCellX2].phase != 1)
                    if(cells[col][iCellX2].kind == 14)
                    {
                        // ── Bonus cell (kind 14): spawn tiles into the gap below it ──

                        int iSubtype = cells[col][iCellX2].subtype;

                        int iSavedCellX2 = iCellX2;
                        int iSavedCellY2 = iCellY2;
                        int iSavedCol    = col;

                        // Fill every open cell between the bonus cell and the gap.
                        int iFallDistance = iSavedCellY2 - iSavedCellX2;
                        boolean flag3 = false;

                        for(int iStep = 0; iStep < iFallDistance; iStep++)
                        {
                            if(iSavedCellY2 - iStep - 10 >= 0 && cellTypes[iSavedCol][iSavedCellY2 - iStep - 10] < 0)
                                continue; // blocked cell

                            // A negative subtype uses the abilitySlots and bonusChance rule; any
                            // other subtype is looked up in the spawn tables.
                            if(iSubtype < 0)
                            {
                                // b3 stays true unless a slot with flag 0 has its threshold reached
                                boolean b3 = true;
                                for(int iAbilIdx = 0; iAbilIdx < 3; iAbilIdx++)
                                {
                                    // abilitySlots has a stride of 3
                                    if(abilitySlots[iAbilIdx * 3] == 0
                                            && baseValue + countBlocksOfKind(15) >= abilitySlots[iAbilIdx * 3 + 1])
                                    {
                                        b3 = false;
                                        break;
                                    }
                                }

                                // Example: with bonusChance 2, one kind-15 cell on the board and
                                // no qualifying ability slot, the new tile is createCell(36); a
                                // second kind-15 cell would make it createCell(6).
                                if(countBlocksOfKind(15) < bonusChance && b3)
                                    cells[iSavedCol][iSavedCellY2 - iStep] = createCell(36);
                                else
                                    cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);

                                // Tile animates falling into place
                                cells[iSavedCol][iSavedCellY2 - iStep].setOffset(0, -iFallDistance * cellHeight);
                                cells[iSavedCol][iSavedCellY2 - iStep].phase = 1; // falling state

                                flag3 = true;
                            }
                            else
                            {
                                // Spawn-table row for this level and subtype
                                short nKey = getFrameValue(1 + levelNumber, hudRow, iSubtype + 7);

                                // Scan table 8 for a row with 430 in column 0 and nKey in column 6
                                int iN2 = 6, iTileId = 430, iTableId = 8;
                                int iTableRow = 0;
                                short[][][] table = dataTables;
                                for(int i1 = 0; i1 < dataTables[iTableId].length; i1++)
                                {
                                    if(iTileId == getFrameValue(iTableId, i1, 0) && getFrameValue(iTableId, i1, iN2) == nKey)
                                    {
                                        iTableRow = i1;
                                        break;
                                    }
                                }

                                // ── Weighted random roll over the row's columns 8..15 ──
                                // If no column is hit, nOffset stays 0.
                                int nRoll = Clock.randomInt(0, 100);
                                short nOffset;
                                if(nRoll <= getFrameValue(8, nKey, 9))
                                {
                                    nOffset = getFrameValue(8, nKey, 8);
                                }
                                else
                                {
                                    nRoll -= getFrameValue(8, nKey, 11);
                                    if(nRoll <= getFrameValue(8, nKey, 11))
                                    {
                                        nOffset = getFrameValue(8, nKey, 10);
                                    }
                                    else
                                    {
                                        nRoll -= getFrameValue(8, nKey, 13);
                                        if(nRoll <= getFrameValue(8, nKey, 13))
                                        {
                                            nOffset = getFrameValue(8, nKey, 12);
                                        }
                                        else
                                        {
                                            nRoll -= getFrameValue(8, nKey, 15);
                                            if(nRoll <= getFrameValue(8, nKey, 15))
                                            {
                                                nOffset = getFrameValue(8, nKey, 14);
                                            }
                                            else
                                            {
                                                nOffset = 0;
                                            }
                                        }
                                    }
                                }

                                // Column 7, when positive, temporarily overrides comboBonus
                                // while the tile is created.
                                short n8 = getFrameValue(8, nKey, 7);

                                int savedBonus = comboBonus;
                                if(n8 > 0) comboBonus = n8;

                                // ── Place the tile chosen by the roll ──
                                switch(nOffset)
                                {
                                    case 7:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(36);
                                        break;

                                    case 0:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);
                                        break;

                                    case 1:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(7);
                                        break;

                                    case 2:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(8);
                                        break;

                                    case 3:
                                        if(Clock.randomInt(0, 2) == 0)
                                            cells[iSavedCol][iSavedCellY2 - iStep] = createCell(7);
                                        else
                                            cells[iSavedCol][iSavedCellY2 - iStep] = createCell(8);
                                        break;

                                    case 4:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(10);
                                        break;

                                    case 5:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(43);
                                        break;

                                    case 6:
                                    {
                                        int nRand6 = Clock.randomInt(0, 3);
                                        if(nRand6 == 0)
                                            cells[iSavedCol][iSavedCellY2 - iStep] = createCell(7);
                                        else if(nRand6 == 1)
                                            cells[iSavedCol][iSavedCellY2 - iStep] = createCell(8);
                                        else if(nRand6 == 2)
                                            cells[iSavedCol][iSavedCellY2 - iStep] = createCell(9);
                                        break;
                                    }

                                    case 13:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);
                                        break;

                                    case 14:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);
                                        break;

                                    case 15:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);
                                        break;

                                    case 17:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);
                                        break;

                                    case 18:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(6);
                                        break;

                                    case 20:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(54);
                                        break;

                                    case 23:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(0);
                                        break;

                                    case 24:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(1);
                                        break;

                                    case 25:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(2);
                                        break;

                                    case 26:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(3);
                                        break;

                                    case 27:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(4);
                                        break;

                                    case 28:
                                        cells[iSavedCol][iSavedCellY2 - iStep] = createCell(5);
                                        break;
                                }

                                // Restored straight after creation, so the next step of the loop
                                // reads its own override again from the table.
                                comboBonus = savedBonus;

                                // Animate the new tile falling into its cell
                                cells[iSavedCol][iSavedCellY2 - iStep].setOffset(0, -iFallDistance * cellHeight);
                                cells[iSavedCol][iSavedCellY2 - iStep].phase = 1;

                                flag3 = true;
                            }
                        }

                        // flag2 records that the gap was handled by spawning, which stops the
                        // createCell(6) fallback at the end of this row's step.
                        flag2 = flag3;
                        flag1 = flag3;
                    }
                    else
                    if(cells[col][iCellX2].hasFlag(1))
                    {
                        iCellY1 = iCellX2 + 1;
                    } else
                    {
                        // An ordinary tile drops straight into the gap. The negative offset draws
                        // it at its old row and lets it animate down; for example, moving from row
                        // 12 to row 15 gives an offset of -3 * cellHeight.
                        cells[col][iCellY2] = cells[col][iCellX2];
                        cells[col][iCellX2] = null;
                        cells[col][iCellY2].setOffset(0, (-iCellY2 + iCellX2) * cellHeight);
                        cells[col][iCellY2].phase = 1;
                        flag1 = true;
                        flag2 = true;
                    }
                // Ends the upward search after the first eligible tile, whatever was done with it.
                break;
            }

            // Runs only when the caller allows diagonal refill and a pinned tile was found. It
            // scans from just below the pinned tile down to the gap, and at most one tile is
            // pulled in diagonally per gap.
            if(iCellY1 > 0 && bI1)
            {
                for(int iCellX1 = iCellY1; iCellX1 <= iCellY2; iCellX1++)
                {
                    int iMatchRow = iCellX1, iMatchCol = col;
                    boolean flag4 = false;
                    // Limited to rows above 10, so the diagonal source row (one higher) is always
                    // at least row 10, inside the visible board.
                    if(cells[iMatchCol][iMatchRow] == null && iMatchRow > 10)
                    {
                        // difficulty ∈ {+1, -1} = diagonal X-offset of the cell above
                        int iAboveCol = iMatchCol + difficulty;
                        int iAboveRow = iMatchRow - 1;
                        if(iAboveRow >= 0)
                        {
                            // Tile above, offset by one column
                            if(iAboveCol < 8 && iAboveCol >= 0 && cells[iAboveCol][iAboveRow] != null && (cells[iAboveCol][iAboveRow].phase == 0 || cells[iAboveCol][iAboveRow].phase == 4) && !cells[iAboveCol][iAboveRow].hasFlag(1))
                            {
                                cells[iMatchCol][iMatchRow] = cells[iAboveCol][iAboveRow];
                                cells[iMatchCol][iMatchRow].offsetY = -cellHeight;
                                cells[iMatchCol][iMatchRow].offsetX = cellWidth * difficulty;
                                cells[iMatchCol][iMatchRow].phase = 1;
                                cells[iAboveCol][iAboveRow] = null;
                                flag4 = true;
                            }
                            // When nothing moved, the two flips cancel and difficulty ends
                            // unchanged. After a move, the extra flip leaves it reversed, so the
                            // next refill tries the other side first. Example: starting at +1,
                            // column+1 is tried, then column-1, and a move leaves difficulty at
                            // -1.
                            flipScanDirection();
                            iAboveCol = iMatchCol + difficulty;

                            // Tile above in the flipped direction
                            if(!flag4 && iAboveCol < 8 && iAboveCol >= 0 && cells[iAboveCol][iAboveRow] != null && (cells[iAboveCol][iAboveRow].phase == 0 || cells[iAboveCol][iAboveRow].phase == 4) && !cells[iAboveCol][iAboveRow].hasFlag(1))
                            {
                                cells[iMatchCol][iMatchRow] = cells[iAboveCol][iAboveRow];
                                cells[iMatchCol][iMatchRow].offsetY = -cellHeight;
                                // difficulty has been flipped here, so cellWidth * difficulty
                                // still points back toward the source column and the tile slides
                                // in from there.
                                cells[iMatchCol][iMatchRow].offsetX = cellWidth * difficulty;
                                cells[iMatchCol][iMatchRow].phase = 1;
                                cells[iAboveCol][iAboveRow] = null;
                                flag4 = true;
                            }
                            flipScanDirection();
                        }
                        if(flag4)
                            flipScanDirection();
                    }
                    if(flag4)
                    {
                        flag1 = true;
                        break;
                    }
                }

                // The outer loop decrements next, so the scan resumes at the pinned tile's row.
                // That cell is occupied and skipped, which moves the scan above it.
                iCellY2 = iCellY1;
            }
            // Runs only when allowFill is false, nothing came down and the row lies above the
            // visible board. These new tiles are not counted in the return value.
            if(!allowFill && !flag2 && iCellY2 < 10)
                cells[col][iCellY2] = createCell(6);
        }

        // True if any tile dropped, was spawned from a bonus cell or was pulled in diagonally.
        // Callers can repeat the call until it returns false.
        return flag1;
    }

    // Alternates the side from which diagonal refills are taken
    private static void flipScanDirection()
    {
        if(difficulty == 1)
        {
            difficulty = -1;
            return;
        } else
        {
            difficulty = 1;
            return;
        }
    }

    // Counts kind-15 cells in the visible board area
    private static int countBlocksOfKind(int blockId)
    {
        int count = 0;
        for(int iCellX2 = 0; iCellX2 < 8; iCellX2++)
        {
            for(int iCellY2 = 10; iCellY2 < 20; iCellY2++)
                if(cells[iCellX2][iCellY2] != null && cells[iCellX2][iCellY2].kind == 15)
                    count++;
        }
        return count;
    }

    // False while any visible cell is in phase 2, 3 or 11 (or falling, unless allowed);
    // otherwise true if some cell is in phase 4 or idle with flag 0x4000.
    private static boolean hasReadyCells(boolean bI1)
    {
        boolean flag = false;
        for(int iCellX2 = 0; iCellX2 < 8; iCellX2++)
        {
            for(int iCellY2 = 10; iCellY2 < 20; iCellY2++)
            {
                if(cells[iCellX2][iCellY2] == null)
                    continue;
                if(cells[iCellX2][iCellY2].phase == 2 || cells[iCellX2][iCellY2].phase == 11 || cells[iCellX2][iCellY2].phase == 3)
                    return false;
                if(cells[iCellX2][iCellY2].phase == 1 && !bI1)
                    return false;
                // Because && binds tighter than ||, phase 4 alone sets the result, while flag
                // 0x4000 counts only on an idle (phase 0) cell.
                if(cells[iCellX2][iCellY2].phase == 4 || (cells[iCellX2][iCellY2].flags & 0x4000) != 0 && cells[iCellX2][iCellY2].phase == 0)
                    flag = true;
                int iCellY1 = cells[iCellX2][iCellY2].flags;
            }

        }

        return flag;
    }

    // True when every visible cell is idle and none carries flag 0x4000
    private static boolean isBoardIdle()
    {
        for(int iCellX2 = 0; iCellX2 < 8; iCellX2++)
        {
            // Also guards against a null column array before indexing into it.
            for(int iCellY2 = 10; iCellY2 < 20; iCellY2++)
                if(cells[iCellX2] != null && cells[iCellX2][iCellY2] != null && (cells[iCellX2][iCellY2].phase != 0 || (cells[iCellX2][iCellY2].flags & 0x4000) != 0))
                    return false;

        }

        return true;
    }

    /**
     * True when any bonus slot holds something other than -1; an empty bonusSlots array gives
     * false.
     */
    private static boolean hasActiveBonus()
    {
        for(int iCellX2 = 0; iCellX2 < bonusSlots.length; iCellX2++)
            if(bonusSlots[iCellX2] != -1)
                return true;

        return false;
    }

    // ── Selection / swap logic ────────────────────────────────────────────────
    // Handles selecting a cell, activating a selected special cell, and swapping
    // with a neighbouring cell.
    private static void selectCell(int iTargetCellX, int iTargetCellY, boolean bIsCombined)
    {
        // Negative coordinates are ignored outright.
        if(iTargetCellX < 0 || iTargetCellY < 0)
            return;
        // A positive timer means a swap animation is still running, so all input is dropped until
        // it runs out.
        if(effectParams[4] > 0)
            return;
        // The first tap with bIsCombined set only records the selection, along with the current
        // selCellX and selCellY.
        if(selRow == -1 && bIsCombined)
        {
            selRow = iTargetCellX;
            selCol = iTargetCellY;
            selDeltaX = selCellX;
            selDeltaY = selCellY;
            return;
        }
        // Tapping the already selected cell again activates it on its own when it carries flag 8.
        // Both effect cells are then the same cell, and the effect is rankPair of its kind with
        // itself.
        if(selRow == iTargetCellX && selCol == iTargetCellY && cells[iTargetCellX][iTargetCellY].hasFlag(8) && bIsCombined)
        {
            // With autoPlay on, phases 2, 3 and 13 restrict this activation; phase 13 allows it
            // only when phaseOption is 1, and then advances the phase.
            if(autoPlay && currentPhase == 13)
            {
                if(phaseOption != 1)
                    return;
                else
                    advancePhase(1);
            }
            if(autoPlay && currentPhase == 2)
                return;
            if(autoPlay && currentPhase == 3)
                return;
            cells[iTargetCellX][iTargetCellY].phase = 6;
            cells[selRow][selCol].phase = 6;
            effectParams[0] = iTargetCellX;
            effectParams[1] = iTargetCellY;
            effectParams[2] = selRow;
            effectParams[3] = selCol;
            // Starting from minDistance minus this frame's delta counts the current frame as
            // already elapsed.
            effectParams[4] = minDistance - Clock.frameDelta;
            effectParams[5] = rankPair(cells[iTargetCellX][iTargetCellY].kind, cells[selRow][selCol].kind);
            selRow = -1;
            selCol = -1;
            bonusTime--;
            canMoveA = false;
            canMoveB = false;
            canMoveC = false;
            if(bonusTime == 5)
            {
                animating2 = true;
                requestState(448, 2500);
            }
            return;
        }
        // Only orthogonal neighbours are accepted: the same second index with first indices
        // differing by 1, or the same first index with second indices differing by 1. Example:
        // with (3,5) selected, (4,5) is a neighbour but (4,6) is not.
        if((iTargetCellY != selCol || Math.abs(selRow - iTargetCellX) != 1) && (iTargetCellX != selRow || Math.abs(selCol - iTargetCellY) != 1))
        {
            if(selRow - iTargetCellX != 0 && selRow + iTargetCellX != 0 || selCol - iTargetCellY != 0 && selCol + iTargetCellY != 0)
            {
                selRow = -1;
                selCol = -1;
            }
            return;
        }
        // Exit if no cell is currently selected
        if(selRow == -1)
            return;

        // Perform the swap and save old cell in _tmp
        Actor _tmp = cells[selRow][selCol];
        cells[selRow][selCol] = cells[iTargetCellX][iTargetCellY];
        cells[iTargetCellX][iTargetCellY] = _tmp;

        // Reset combo counter
        comboCount = 0;
        boolean flag2 = false;

        // ── Branch A: neither tile is special (flag 8) or of kind 2 ──
        if(!cells[selRow][selCol].hasFlag(8) && !cells[iTargetCellX][iTargetCellY].hasFlag(8) && cells[selRow][selCol].kind != 2 && cells[iTargetCellX][iTargetCellY].kind != 2)
        {
            // The swap is kept only if it makes a match
            if(hasMatchAt(iTargetCellX, iTargetCellY) || hasMatchAt(selRow, selCol))
            {
                flag2 = true;

                cells[iTargetCellX][iTargetCellY].phase = 6;
                cells[selRow][selCol].phase = 6;
                effectParams[0] = iTargetCellX;
                effectParams[1] = iTargetCellY;
                effectParams[2] = selRow;
                effectParams[3] = selCol;
                effectParams[4] = minDistance - Clock.frameDelta;
                effectParams[5] = 0;

                // If the frame delta already exceeds minDistance, the timer restarts at the full
                // minDistance instead of starting non-positive.
                if(effectParams[4] <= 0)
                    effectParams[4] = minDistance;

                addBonus(-1, true, 0);

                canMoveA = false;
                canMoveB = false;
                canMoveC = false;

                if(bonusTime == 5)
                {
                    animating2 = true;
                    requestState(448, 2500);
                }

                // With autoPlay on, a matching swap in phase 1, 2, 3 or 13 moves on to the next
                // phase.
                if(autoPlay && (currentPhase == 1 || currentPhase == 2 || currentPhase == 13 || currentPhase == 3))
                    nextPhase();

            }

        }
        else
        {
            // ── Branch B: a special tile is involved → combine the two tiles ──
            cells[iTargetCellX][iTargetCellY].phase = 6;
            cells[selRow][selCol].phase = 6;
            effectParams[0] = iTargetCellX;
            effectParams[1] = iTargetCellY;
            effectParams[2] = selRow;
            effectParams[3] = selCol;
            effectParams[4] = minDistance - Clock.frameDelta;
            // rankPair returns 0 when neither kind is 2, 3, 4 or 5. A flag-8 tile paired with such
            // a kind is therefore rejected and swapped back below.
            effectParams[5] = rankPair(cells[iTargetCellX][iTargetCellY].kind, cells[selRow][selCol].kind);

            if(effectParams[5] != 0)
            {
                if(autoPlay && currentPhase == 2)
                {
                    if(phaseOption == 1)
                        advancePhase(1);
                    else
                        nextPhase();
                }

                if(autoPlay && currentPhase == 3)
                {
                    if(phaseOption == 1)
                        nextPhase();
                }

                flag2 = true;

                // A negative timer is replaced with 50 so the animation still plays.
                if(effectParams[4] < 0)
                    effectParams[4] = 50;

                int nCellX1 = effectParams[0];
                int nCellX2 = effectParams[2];
                int nCellY1 = effectParams[1];
                int nCellY2 = effectParams[3];
                int nElapsed = effectParams[4];

                if(cells[nCellX1][nCellY1] != null && cells[nCellX2][nCellY2] != null)
                {
                    // This sets the same offsets that the shared animation block below computes
                    // again from effectParams.
                    if(nElapsed <= minDistance)
                    {
                        cells[nCellX1][nCellY1].offsetX = (nCellX2 - nCellX1) * cellWidth * nElapsed / minDistance;
                        cells[nCellX2][nCellY2].offsetX = (nCellX1 - nCellX2) * cellWidth * nElapsed / minDistance;
                        cells[nCellX1][nCellY1].offsetY = (nCellY2 - nCellY1) * cellWidth * nElapsed / minDistance;
                        cells[nCellX2][nCellY2].offsetY = (nCellY1 - nCellY2) * cellWidth * nElapsed / minDistance;

                    }
                    else
                    {
                        cells[nCellX1][nCellY1].offsetX = (nCellX2 - nCellX1) * cellWidth * (maxDistance - nElapsed) / minDistance;
                        cells[nCellX2][nCellY2].offsetX = (nCellX1 - nCellX2) * cellWidth * (maxDistance - nElapsed) / minDistance;
                        cells[nCellX1][nCellY1].offsetY = (nCellY2 - nCellY1) * cellWidth * (maxDistance - nElapsed) / minDistance;
                        cells[nCellX2][nCellY2].offsetY = (nCellY1 - nCellY2) * cellWidth * (maxDistance - nElapsed) / minDistance;

                    }
                }

                addBonus(-1, true, 0);

                canMoveA = false;
                canMoveB = false;
                canMoveC = false;

                if(bonusTime == 5)
                {
                    animating2 = true;
                    requestState(448, 2500);
                }
            }

        }

        // ── Revert if no match was found ──────────────────────────────────────
        if(!flag2)
        {
            cells[iTargetCellX][iTargetCellY] = cells[selRow][selCol];
            cells[selRow][selCol] = _tmp;

            cells[iTargetCellX][iTargetCellY].phase = 7;
            cells[selRow][selCol].phase = 7;
            effectParams[0] = iTargetCellX;
            effectParams[1] = iTargetCellY;
            effectParams[2] = selRow;
            effectParams[3] = selCol;
            effectParams[4] = maxDistance - Clock.frameDelta;
            effectParams[5] = 0;
            if(effectParams[4] < 0)
                effectParams[4] = maxDistance;
        }

        // Reload local vars for the animation block
        int iCellX1 = effectParams[0];
        int iCellX2 = effectParams[2];
        int iCellY1 = effectParams[1];
        int iCellY2 = effectParams[3];
        int iElapsed = effectParams[4];

        // Example: with minDistance 200 and 150 time left, two cells one column apart get offsetX
        // = 1 * cellWidth * 150 / 200, that is, three quarters of a cell. Above minDistance,
        // (maxDistance - time) is used instead.
        if(cells[iCellX1][iCellY1] != null && cells[iCellX2][iCellY2] != null)
            if(iElapsed <= minDistance)
            {
                // The armedSlots rotation happens only while the timer is at or below minDistance,
                // never in the out-and-back phase of a revert.
                if(armedSlots != null)
                {
                    // Rotate the slots by one until slot 0 holds a value other than -1
                    int iTmpSlot = armedSlots[5];
                    for(int iIdx = 5; iIdx > 0; iIdx--)
                        armedSlots[iIdx] = armedSlots[iIdx - 1];
                    armedSlots[0] = iTmpSlot;
                    for(; armedSlots[0] == -1; armedSlots[0] = iTmpSlot)
                    {
                        iTmpSlot = armedSlots[5];
                        for(int iIdx = 5; iIdx > 0; iIdx--)
                            armedSlots[iIdx] = armedSlots[iIdx - 1];

                    }

                }
                cells[iCellX1][iCellY1].offsetX = (iCellX2 - iCellX1) * cellWidth * iElapsed / minDistance;
                cells[iCellX2][iCellY2].offsetX = (iCellX1 - iCellX2) * cellWidth * iElapsed / minDistance;
                cells[iCellX1][iCellY1].offsetY = (iCellY2 - iCellY1) * cellWidth * iElapsed / minDistance;
                cells[iCellX2][iCellY2].offsetY = (iCellY1 - iCellY2) * cellWidth * iElapsed / minDistance;

            }
            else
            {
                cells[iCellX1][iCellY1].offsetX = (iCellX2 - iCellX1) * cellWidth * (maxDistance - iElapsed) / minDistance;
                cells[iCellX2][iCellY2].offsetX = (iCellX1 - iCellX2) * cellWidth * (maxDistance - iElapsed) / minDistance;
                cells[iCellX1][iCellY1].offsetY = (iCellY2 - iCellY1) * cellWidth * (maxDistance - iElapsed) / minDistance;
                cells[iCellX2][iCellY2].offsetY = (iCellY1 - iCellY2) * cellWidth * (maxDistance - iElapsed) / minDistance;

            }
        // The selection is always cleared after a swap attempt, whether it was accepted or
        // reverted.
        selRow = -1;
        selCol = -1;
    }

    // A bonus slot is available only while it is empty and empty slots are allowed
    private static void updateBonusAvailability(boolean allowEmpty)
    {
        // Fixed at four slots. Example: a slot holding -1 with allowEmpty true is available; a
        // slot holding 2 never is.
        for(int iIdx = 0; iIdx < 4; iIdx++)
        {
            bonusAvailable[iIdx] = true;
            int iSlot = bonusSlots[iIdx];
            if(iSlot >= 0)
                bonusAvailable[iIdx] = false;
            else if(!allowEmpty)
                bonusAvailable[iIdx] = false;
        }
    }

    // Adds 5 charge (up to 99) to every cell with flag 512
    private static void chargeFlaggedCells()
    {
        // Covers all 20 rows, including the rows above the visible board. Example: a charge of 97
        // becomes 102 and is clamped to 99.
        for(int iRow = 0; iRow < 20; iRow++)
        {
            for(int iCol = 0; iCol < 8; iCol++)
            {
                if(cells[iCol][iRow] != null && cells[iCol][iRow].hasFlag(512))
                {
                    cells[iCol][iRow].charge += 5;
                    if(cells[iCol][iRow].charge > 99)
                        cells[iCol][iRow].charge = 99;
                    // Cells carrying flag 1 are charged but not refreshed.
                    if(!cells[iCol][iRow].hasFlag(1))
                        cells[iCol][iRow].refresh(false);
                }
            }
        }
    }

    // Which of the two kinds is the first special kind (2, 3, 4, 5 checked in order):
    // 1 = the first, 2 = the second, 0 = neither
    private static int specialSide(int iKindA, int iKindB)
    {
        // The kinds are checked in the order 2, 3, 4, 5, and the first kind present decides.
        // Example: specialSide(4, 3) returns 2, because 3 is found before 4.
        if(iKindA != 2 && iKindB != 2)
        {
            if(iKindA != 3 && iKindB != 3)
            {
                if(iKindA != 4 && iKindB != 4)
                {
                    if(iKindA != 5 && iKindB != 5)
                        return 0;
                    if(iKindA == 5)
                        return 1;
                    return 2;
                }
                if(iKindA == 4)
                    return 1;
                return 2;
            }
            if(iKindA == 3)
                return 1;
            return 2;
        }
        if(iKindA == 2)
            return 1;
        return 2;
    }

    // Effect type for combining two cell kinds; 0 when neither is special
    private static int rankPair(int iKindA, int iKindB)
    {
        // Results traced through the branches: (2,2) gives 1, (2,3) gives 2, (2,4) gives 4, (2,5)
        // gives 1, (3,3) gives 2, (3,5) gives 2, (4,4) gives 3, (4,5) gives 3 and (5,5) gives 4.
        // Swapping the order of the arguments never changes the result.
        if(iKindA != 2 && iKindB != 2)
        {
            if(iKindA != 3 && iKindB != 3)
            {
                if(iKindA != 4 && iKindB != 4)
                {
                    if(iKindA != 5 && iKindB != 5)
                        return 0;
                    return 4;
                }
                if(iKindA == 4 && iKindB == 2)
                    return 4;
                if(iKindA == 2 && iKindB == 4)
                    return 4;
                if(iKindA == 4 && iKindB == 3)
                    return 4;
                if(iKindA == 3 && iKindB == 4)
                    return 4;
                return 3;
            }
            if(iKindA == 3 && iKindB == 2)
                return 2;
            if(iKindA == 2 && iKindB == 3)
                return 2;
            if(iKindA == 3 && iKindB == 4)
                return 4;
            if(iKindA == 4 && iKindB == 3)
                return 4;
            return 2;
        }
        if(iKindA == 2 && iKindB == 3)
            return 2;
        if(iKindA == 3 && iKindB == 2)
            return 2;
        if(iKindA == 2 && iKindB == 4)
            return 4;
        if(iKindA == 4 && iKindB == 2)
            return 4;
        return 1;
    }

}
