/**
 * Holds a match-three board and the timed HUD events around it as static state shared by every
 * call. The board is an 8-column grid whose visible rows are 10 through 19. requestState accepts
 * an event code and timeout only when no other event still has time left, unless the code forces a
 * replace, and stores them in lastEvent, bannerTimer and levelTime. updateDisplayState then turns
 * the stored code into frame values. drawBoardCells paints back tiles, cell animations and actors
 * each frame, using isCellFree and rowAt to clip actors moving between rows, while findMatchGroup
 * uses getCellType2 and isCellActive to find a single move that makes three in a row and leaves
 * its cells in bonusCells.
 */
public final class Game extends Clock implements EmptyArrays {
    private static int animTick;
    private static Canvas[] sprites3;
    private static int phase;
    private static long lastTickTime;
    private static String labelText;
    private static byte[] dirtyFlags2;
    private static String currentKey;
    private static int[] rowCounts;
    private static boolean inputLocked;
    private static String helpText;
    private static int currentPhase;
    private static boolean autoPlay;
    private static boolean boardReady;
    public static int[] abilitySlots;
    private static boolean baseBreached;
    private static int[] bonusCells;
    private static int bannerTimer;
    private static int lastEvent;
    private static int levelTime;
    private static boolean gameOver2;
    private static boolean bonusEnabled;
    static int cellHeight;
    static int cellWidth;
    private static int boardX;
    private static int boardY;
    private static Actor[][] cells;
    private static int[][] cellTypes;
    private static Sprite[][] animations;
    private static Sprite[][] backTiles;
    private static boolean drawEnabled;
    private static boolean blinkEnabled;
    private static boolean allowAll;
    private static boolean hasLines;
    private static boolean bannerShown;
    private static boolean animating2;
    private static int repaintCount;
    private static boolean blinkActive;

    /**
     * Shows or hides the HUD icons and banner frames for the current event code.
     */
    private static void updateDisplayState() {
        // Hide both icons first.
        setFrameValue(22, 61, 11, 0);
        setFrameValue(22, 62, 11, 0);

        // bannerTimer holds the event code that requestState copied in, not a time. Zero or below
        // means no event, so the else branch turns all four banner frames off.
        if (bannerTimer > 0) {
            switch (bannerTimer) {
                case 114:
                    // The condition reduces to isBoardEmpty() || gameOver2. When neither holds,
                    // codes 114 to 116 change nothing beyond the two icon frames already cleared
                    // above. For example, with a non-empty board, no game over and code 115, only
                    // the two calls at the top of the method take effect.
                    if ((isBoardEmpty() && !gameOver2) || gameOver2) {
                        setFrameValue(22, 64, 18, 0);
                        setFrameValue(22, 65, 18, 0);
                        setFrameValue(22, 63, 18, 0);
                        setFrameValue(22, 37, 18, 1);
                        // The event code itself is passed as the value, so one frame serves every
                        // code that reaches this branch and can show a different value for each.
                        setFrameValue(22, 37, 17, bannerTimer);
                    }
                    break;
                case 115:
                    if ((isBoardEmpty() && !gameOver2) || gameOver2) {
                        setFrameValue(22, 64, 18, 0);
                        setFrameValue(22, 65, 18, 0);
                        setFrameValue(22, 63, 18, 0);
                        setFrameValue(22, 37, 18, 1);
                        setFrameValue(22, 37, 17, bannerTimer);
                    }
                    break;
                case 116:
                    if ((isBoardEmpty() && !gameOver2) || gameOver2) {
                        setFrameValue(22, 64, 18, 0);
                        setFrameValue(22, 65, 18, 0);
                        setFrameValue(22, 63, 18, 0);
                        setFrameValue(22, 37, 18, 1);
                        setFrameValue(22, 37, 17, bannerTimer);
                    }
                    break;
                // Codes 210 and 448 are the same two codes that requestState lets replace a
                // running event. Both switch the icons on and frame 37 off, and both reset
                // bannerShown. 210 also shows frames 64 and 65, while 448 shows frame 63 with the
                // code as its value.
                case 210:
                    setFrameValue(22, 61, 11, 1);
                    setFrameValue(22, 62, 11, 1);
                    setFrameValue(22, 37, 18, 0);
                    setFrameValue(22, 63, 18, 0);
                    setFrameValue(22, 64, 18, 1);
                    setFrameValue(22, 65, 18, 1);
                    bannerShown = false;
                    break;
                case 448:
                    setFrameValue(22, 61, 11, 1);
                    setFrameValue(22, 37, 18, 0);
                    setFrameValue(22, 63, 18, 1);
                    setFrameValue(22, 63, 17, bannerTimer);
                    bannerShown = false;
                    break;
                // Any other positive code shows frame 37 unconditionally, unlike 114 to 116, which
                // need the board empty or the game over.
                default:
                    setFrameValue(22, 64, 18, 0);
                    setFrameValue(22, 65, 18, 0);
                    setFrameValue(22, 63, 18, 0);
                    setFrameValue(22, 37, 18, 1);
                    setFrameValue(22, 37, 17, bannerTimer);
                    break;
            }
        } else {
            // No active banner.
            setFrameValue(22, 37, 18, 0);
            setFrameValue(22, 63, 18, 0);
            setFrameValue(22, 64, 18, 0);
            setFrameValue(22, 65, 18, 0);
        }
    }

    /**
     * Sets a display event and its display time if no other event is still running.
     *
     * @param state event code
     * @param timeout display time (0 = no timeout)
     * @return true if the event was accepted
     */
    private static boolean requestState(int state, int timeout) {
        // A request for the event already running is refused while its time remains, so repeated
        // requests do not restart its timeout. For example, with lastEvent 114 and levelTime 300,
        // requesting 114 returns false and levelTime stays 300.
        if (state == lastEvent && levelTime > 0) {
            return false;
        }
        // Codes 210 and 448 zero levelTime before the check below, so they are always accepted and
        // replace whatever event is still showing. They also clear animating2.
        if (state == 210 || state == 448) {
            animating2 = false;
            levelTime = 0;
        }
        // Every other code is accepted only once levelTime has dropped to zero or below. A timeout
        // of 0 stores levelTime 0, so the next request of any code, even the same one, is accepted
        // at once.
        if (levelTime <= 0) {
            lastEvent = state;
            // bannerTimer receives the code, not the timeout; updateDisplayState switches on it.
            bannerTimer = state;
            levelTime = timeout;
            if (state == 210 || state == 448) {
                int width = Clock.screenWidth;
            }
            return true;
        }
        // Another event still has time left, so nothing is changed.
        return false;
    }

    /**
     * Reads the timer in several ranges; the values read are not kept.
     */
    private static void checkTimer(boolean repeat) {
        if (repeat) {
            if (2075 < levelTime) {
                int remaining = levelTime;
            } else if (2025 < levelTime && levelTime <= 2075) {
                int remaining = levelTime;
            } else if (levelTime > 0) {
                int remaining = levelTime;
            }
        } else {
            int remaining = levelTime;
        }

        if ((6500 >= levelTime || levelTime > 7000) && (300 >= levelTime || levelTime > 6500)) {
            int remaining = levelTime;
        }
    }

    /**
     * Returns true if the board is marked ready, or if no breach is flagged and
     * no used ability slot has its second value above its third.
     */
    private static boolean isLayoutValid() {
        // A ready board passes without looking at the breach flag or the slots.
        if (boardReady) {
            return true;
        }
        boolean ok = true;
        // A breach fails the check. The loop below still runs, but it can only keep the result
        // false.
        if (baseBreached) {
            ok = false;
        }
        int[] slots = abilitySlots;
        for (int i = 0; i < 3; i++) {
            // abilitySlots is read as three triples, so it needs at least 9 entries. A negative
            // first entry marks an unused slot, which is skipped. For example, {2, 5, 4} fails
            // because 5 > 4, while {-1, 9, 0} is ignored.
            if (abilitySlots[i * 3] >= 0 && abilitySlots[i * 3 + 1] > abilitySlots[i * 3 + 2]) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Draws the first overlay sprite while the effect is enabled, a limited number of times.
     */
    private static void drawBlinkEffect() {
        if (!blinkEnabled) {
            return;
        }
        // The condition equals blinkActive || !inputLocked. While input is unlocked the overlay
        // draws on every call; while input is locked it draws only as long as blinkActive holds.
        if (blinkActive && inputLocked || !inputLocked) {
            sprites3[0].drawFrame(Clock.screenGraphics, 0, 0, 0, 0, 0);
            // The counter is tested after drawing. Starting from 0, draws five to four take
            // repaintCount from 0 to 4, and the fifth draw sees 4 > 3 and clears blinkActive. With
            // input locked that fifth draw is the last one. With input unlocked drawing goes on,
            // but the counter stays at 4, since nothing here resets it.
            if (repaintCount > 3) {
                blinkActive = false;
                return;
            }
            repaintCount++;
        }
    }

    /**
     * Paints in three passes: back tiles, then cell animations, then actors grouped by getPower
     * from 0 to 9, so actors with higher power paint over those with lower power. Rows run from 19
     * up to 10. backTiles, animations and cellTypes are indexed with row minus 10 (0 to 9), while
     * cells uses the board row itself.
     */
    private static void drawBoardCells(boolean flag) {
        if (!drawEnabled) {
            return;
        }
        int row;
        int col;
        for (row = 19; row >= 10; --row) {
            for (col = 0; col < 8; ++col) {
                // Back tiles are painted only while bonusEnabled is set.
                if (bonusEnabled) {
                    // The break only leaves the column loop, but it fires at column 0 of every
                    // row. So while hasLines is set and allowAll is not, no back tile is painted
                    // at all.
                    if (hasLines && !allowAll) {
                        break;
                    }
                    if (backTiles[col][row - 10] != null) {
                        backTiles[col][row - 10].draw();
                    }
                }
            }
        }
        for (row = 19; row >= 10; --row) {
            for (col = 0; col < 8; ++col) {
                if (animations[col][row - 10] != null) {
                    // While hasLines is set and allowAll is not, the first non-null animation in a
                    // row whose type is outside 4 to 7 ends that row. Columns to its left were
                    // already drawn. For example, types 4, 2, 5 in columns 0 to 2 draw column 0
                    // only.
                    if (hasLines && !allowAll && cellTypes[col][row - 10] != 4 && cellTypes[col][row - 10] != 5 && cellTypes[col][row - 10] != 6 && cellTypes[col][row - 10] != 7) {
                        break;
                    }
                    animations[col][row - 10].draw();
                }
            }
        }
        // Actors are drawn layer by layer, bottom rows first.
        for (int layer = 0; layer <= 9; ++layer) {
            for (row = 19; row >= 10; --row) {
                for (col = 0; col < 8; ++col) {
                    // Flag bit 64 keeps an actor out of this pass entirely.
                    if (cells[col][row] != null && (cells[col][row].flags & 64) == 0 && cells[col][row].getPower() == layer) {
                        boolean visible = false;
                        boolean repainted = false;
                        // The centre offsets use half of cellWidth on both axes. For example, with
                        // boardX 0, boardY 0, cellWidth 32, col 2 and row 13, the centre is (80,
                        // 112).
                        int centerX = boardX + col * cellWidth + (cellWidth >> 1);
                        int centerY = boardY + (row - 10) * cellHeight + (cellWidth >> 1);
                        // Kind 14 actors are always visible, and later phase-1 actors in the same
                        // column use them as blockers.
                        if (cells[col][row].kind == 14) {
                            visible = true;
                        } else if (cells[col][row].phase == 1 && cells[col][row].offsetX == 0) {
                            boolean topFree = isCellFree(centerX, centerY + cells[col][row].offsetY - (cellHeight >> 1));
                            boolean bottomFree = isCellFree(centerX, centerY + cells[col][row].offsetY + (cellHeight >> 1));
                            if (topFree || bottomFree) {
                                visible = true;
                            }
                            int hitRow;
                            // When only the lower point lies on a non-blocker cell, the full-width
                            // band of the row under that point is repainted, one cell tall.
                            if (!topFree && bottomFree) {
                                hitRow = rowAt(centerY + cells[col][row].offsetY + (cellWidth >> 1));
                                Clock.drawRegion(Clock.screenGraphics, 0, boardY + hitRow * cellHeight, Clock.screenWidth, cellHeight, true);
                                repainted = true;
                            } else if (topFree) {
                                hitRow = rowAt(centerY + cells[col][row].offsetY - (cellWidth >> 1));
                                // When only the upper point is free, its row band is repainted.
                                // When both points are free, only row 0 gets a repaint, two cells
                                // tall.
                                if (!bottomFree) {
                                    Clock.drawRegion(Clock.screenGraphics, 0, boardY + hitRow * cellHeight, Clock.screenWidth, cellHeight, true);
                                    repainted = true;
                                } else if (hitRow == 0) {
                                    Clock.drawRegion(Clock.screenGraphics, 0, boardY + hitRow * cellHeight, Clock.screenWidth, 2 * cellHeight, true);
                                    repainted = true;
                                }
                            }
                            // The base position must be set before the blocker test below, because
                            // that test compares baseY values.
                            cells[col][row].setBasePosition(boardX + col * cellWidth, boardY + (row - 10) * cellHeight);
                            int blockerRow = -1;
                            int scan;
                            // Finds the nearest kind 14 actor at or above this row within the
                            // visible rows.
                            for (scan = row; scan >= 10; --scan) {
                                if (cells[col][scan] != null && cells[col][scan].kind == 14) {
                                    blockerRow = scan;
                                    break;
                                }
                            }
                            // The actor is hidden while its shifted top is at or above the
                            // blocker's baseY.
                            if (blockerRow != -1 && cells[col][row].phase == 1 && cells[col][row].baseY + cells[col][row].offsetY <= cells[col][blockerRow].baseY && row >= blockerRow) {
                                visible = false;
                            }
                            boolean blockerFound = false;
                            // This second scan stops at the first empty cell and may go below row
                            // 10. Blocker y values for rows under 10 fall above boardY.
                            for (scan = row; scan >= 0 && cells[col][scan] != null; --scan) {
                                if (cells[col][scan].kind == 14) {
                                    int blockerY = boardY + (scan - 10) * cellHeight;
                                    // The second test includes the first, so this passes whenever
                                    // the shifted centre is at most half a cell below the
                                    // blocker's top.
                                    if (centerY + cells[col][row].offsetY <= blockerY || centerY + cells[col][row].offsetY <= blockerY + (cellHeight >> 1)) {
                                        blockerFound = true;
                                        // scan now holds the blocker's pixel row
                                        scan = blockerY;
                                        break;
                                    }
                                }
                            }
                            if (blockerFound) {
                                // Repaints two cell heights starting at the blocker's pixel row.
                                Clock.drawRegion(Clock.screenGraphics, 0, scan, Clock.screenWidth, 2 * cellHeight, true);
                                repainted = true;
                            }
                        } else {
                            // Every other actor shows only if its centre lies on a board cell
                            // whose type is not -1.
                            visible = isCellFree(centerX, centerY);
                        }
                        // The base position is set for every actor drawn in this pass, not just
                        // the phase-1 ones handled above.
                        cells[col][row].setBasePosition(boardX + col * cellWidth, boardY + (row - 10) * cellHeight);
                        if (visible) {
                            cells[col][row].render();
                            // For kind 7, overlay and shadow are cleared right after rendering, so
                            // they appear in at most one render.
                            if (cells[col][row].kind == 7) {
                                cells[col][row].overlay = null;
                                cells[col][row].shadow = null;
                            }
                        }
                        if (repainted) {
                            // Any band repaint done for this actor is followed by a full-screen
                            // drawRegion after the actor has rendered.
                            Clock.drawRegion(Clock.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a pixel coordinate into a board row index using the cell size.
     *
     * @param y pixel coordinate
     * @return row index
     */
    private static int rowAt(int y) {
        // The result counts from the board's top edge starting at 0, unlike the 10-based rows of
        // cells. For example, with boardY 40 and cellWidth 32, y = 120 gives 80 / 32 = 2.
        return (y - boardY) / cellWidth;
    }

    /**
     * Returns true if the given pixel point lies on the board on a cell whose type is not -1.
     *
     * @param x pixel coordinate
     * @param y pixel coordinate
     * @return true if the cell is not a blocker (type != -1)
     */
    private static boolean isCellFree(int x, int y) {
        // Java integer division truncates toward zero, so a point up to one cell left of or above
        // the board maps to index 0. For example, boardX − 5 with cellWidth 32 gives −5 / 32 = 0.
        int col = (x - boardX) / cellWidth;
        int row = (y - boardY) / cellWidth;
        if (col >= 0 && col <= 8) {
            if (row >= 0 && row <= 10) {
                // cellTypes is indexed from 0 here; a type of -1 makes the point count as not
                // free.
                if (cellTypes[col][row] == -1) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the item id of the actor in the cell, or {@code -1} if there is none,
     * it lacks flag 4, or it is shifted by more than a cell.
     *
     * @param col column index (0..7)
     * @param row row index (10..19)
     * @return item id or -1
     */
    private static int getCellType2(int col, int row) {
        // Coordinates outside columns 0 to 7 or rows 10 to 19 return -1, so callers may probe
        // neighbours past the edges.
        if (col >= 0 && col < 8) {
            if (row >= 10 && row < 20) {
                if (cells[col][row] == null) {
                    return -1;
                } else if (!cells[col][row].hasFlag(4)) {
                    return -1;
                } else {
                    // An actor whose vertical offset exceeds one cellWidth is treated as not in
                    // this cell. For example, offsetY −40 with cellWidth 32 gives -1.
                    if (Math.abs(cells[col][row].offsetY) > cellWidth) {
                        return -1;
                    } else {
                        return cells[col][row].itemId;
                    }
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns true if the cell holds an actor with flag 2 set.
     *
     * @param col column index (0..7)
     * @param row row index (10..19)
     */
    private static boolean isCellActive(int col, int row) {
        // Out-of-range coordinates return false rather than throwing, which lets findMatchGroup
        // test cells such as col − 2 or row + 3 without bounds checks.
        if (col >= 0 && col < 8) {
            if (row >= 10 && row < 20) {
                if (cells[col][row] == null) {
                    return false;
                } else if (cells[col][row].hasFlag(2)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if the cell holds an actor with both flag 2 and flag 8 set.
     *
     * @param col column index (0..7)
     * @param row row index (10..19)
     */
    private static boolean isCellSpecial(int col, int row) {
        if (col >= 0 && col < 8) {
            if (row >= 10 && row < 20) {
                if (cells[col][row] == null) {
                    return false;
                } else if (cells[col][row].hasFlag(2) && cells[col][row].hasFlag(8)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Searches the board for a move that creates a match of three and stores
     * the three cells in {@code bonusCells}.
     *
     * @return true if a move exists
     */
    private static boolean findMatchGroup() {
        // In this state the method reports a move without searching and leaves bonusCells as the
        // previous call left it.
        if (currentPhase > 0 && autoPlay) {
            return true;
        }
        int i;
        // bonusCells holds three (column, row) pairs: indices 0–1 the anchor, 2–3 its partner, and
        // 4–5 the cell completing the line. It needs at least six entries.
        for (i = 0; i < bonusCells.length; ++i) {
            bonusCells[i] = -1;
        }
        boolean found = false;
        int row;
        // Horizontal pairs and gaps.
        for (row = 10; row < 20; ++row) {
            for (int col = 0; col < 8; ++col) {
                int type;
                // The horizontal pass requires the anchor to be active. The vertical pass below
                // checks only its type.
                if ((type = getCellType2(col, row)) >= 0 && isCellActive(col, row)) {
                    bonusCells[0] = col;
                    bonusCells[1] = row;
                    // An adjacent pair needs an active cell at col + 2, then a same-type cell
                    // beyond it, above it or below it. For example, types A, A, x, A in row 12 at
                    // columns 1 to 4 give bonusCells {1, 12, 2, 12, 4, 12}.
                    if (getCellType2(col + 1, row) == type && isCellActive(col + 1, row)) {
                        bonusCells[2] = col + 1;
                        bonusCells[3] = row;
                        if (isCellActive(col + 2, row)) {
                            if (getCellType2(col + 3, row) == type && isCellActive(col + 3, row)) {
                                bonusCells[4] = col + 3;
                                bonusCells[5] = row;
                                found = true;
                            }
                            // Later candidates overwrite indices 4 and 5, so when several match,
                            // the last one checked wins: below, then above, then the far cell.
                            if (getCellType2(col + 2, row - 1) == type && isCellActive(col + 2, row - 1)) {
                                bonusCells[4] = col + 2;
                                bonusCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellType2(col + 2, row + 1) == type && isCellActive(col + 2, row + 1)) {
                                bonusCells[4] = col + 2;
                                bonusCells[5] = row + 1;
                                found = true;
                            }
                        }
                        // The first anchor that yields a move returns at once, so the result is
                        // the topmost, then leftmost, anchor.
                        if (found) {
                            return true;
                        }
                        // If nothing was found past the pair, the same three candidates are tried
                        // on the left side, around col − 1.
                        if (isCellActive(col - 1, row)) {
                            if (getCellType2(col - 2, row) == type && isCellActive(col - 2, row)) {
                                bonusCells[4] = col - 2;
                                bonusCells[5] = row;
                                found = true;
                            }
                            if (getCellType2(col - 1, row - 1) == type && isCellActive(col - 1, row - 1)) {
                                bonusCells[4] = col - 1;
                                bonusCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellType2(col - 1, row + 1) == type && isCellActive(col - 1, row + 1)) {
                                bonusCells[4] = col - 1;
                                bonusCells[5] = row + 1;
                                found = true;
                            }
                        }
                        if (found) {
                            return true;
                        }
                    } else if (getCellType2(col + 2, row) == type) {
                        bonusCells[2] = col + 2;
                        bonusCells[3] = row;
                        if (isCellActive(col + 1, row)) {
                            if (getCellType2(col + 1, row - 1) == type && isCellActive(col + 1, row - 1)) {
                                bonusCells[4] = col + 1;
                                bonusCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellType2(col + 1, row + 1) == type && isCellActive(col + 1, row + 1)) {
                                bonusCells[4] = col + 1;
                                bonusCells[5] = row + 1;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Vertical pairs and gaps.
        for (row = 10; row < 20; ++row) {
            for (int col = 0; col < 8; ++col) {
                int type;
                if ((type = getCellType2(col, row)) >= 0) {
                    bonusCells[0] = col;
                    bonusCells[1] = row;
                    if (getCellType2(col, row + 1) == type) {
                        bonusCells[2] = col;
                        bonusCells[3] = row + 1;
                        if (isCellActive(col, row + 2)) {
                            if (getCellType2(col, row + 3) == type && isCellActive(col, row + 3)) {
                                bonusCells[4] = col;
                                bonusCells[5] = row + 3;
                                found = true;
                            }
                            if (getCellType2(col - 1, row + 2) == type && isCellActive(col - 1, row + 2)) {
                                bonusCells[4] = col - 1;
                                bonusCells[5] = row + 2;
                                found = true;
                            }
                            if (getCellType2(col + 1, row + 2) == type && isCellActive(col + 1, row + 2)) {
                                bonusCells[4] = col + 1;
                                bonusCells[5] = row + 2;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                        if (isCellActive(col, row - 1)) {
                            if (getCellType2(col, row - 2) == type && isCellActive(col, row - 2)) {
                                bonusCells[4] = col;
                                bonusCells[5] = row - 2;
                                found = true;
                            }
                            if (getCellType2(col - 1, row - 1) == type && isCellActive(col - 1, row - 1)) {
                                bonusCells[4] = col - 1;
                                bonusCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellType2(col + 1, row - 1) == type && isCellActive(col + 1, row - 1)) {
                                bonusCells[4] = col + 1;
                                bonusCells[5] = row - 1;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                    } else if (getCellType2(col, row + 2) == type) {
                        bonusCells[2] = col;
                        bonusCells[3] = row + 2;
                        if (isCellActive(col, row + 1)) {
                            if (getCellType2(col - 1, row + 1) == type && isCellActive(col - 1, row + 1)) {
                                bonusCells[4] = col - 1;
                                bonusCells[5] = row + 1;
                                found = true;
                            }
                            if (getCellType2(col + 1, row + 1) == type && isCellActive(col + 1, row + 1)) {
                                bonusCells[4] = col + 1;
                                bonusCells[5] = row + 1;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Failed attempts left anchor and partner coordinates behind, so the array is cleared
        // again and callers see all -1 when no move exists.
        for (i = 0; i < bonusCells.length; ++i) {
            bonusCells[i] = -1;
        }
        return false;
    }

}
