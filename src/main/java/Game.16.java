/*
 * Resolves a turn on a match-three board: cells is indexed [col][row] with 8 columns and 20 rows,
 * and only rows 10 to 19 are mapped to the screen, through boardX, boardY, cellWidth and
 * cellHeight. resolveTurn reads the five-int records in matchGroups in four passes. It flags
 * whether a cleared line held a special piece, places bonus blocks for long or crossing lines,
 * scores each group with combo growth and a popup, and then clears the cells marked in
 * attackTable. showScorePopup draws a number with digit sprites from the shared blocks pool, whose
 * per-slot lifetimes are kept in lastMoveIds. resolveMatches separately awards a fixed 10000 when
 * a kind 15 or 20 piece sits directly above a kind 12 piece.
 */
import java.io.ByteArrayInputStream;

public final class Game extends Clock implements Controller {

    private static ByteArrayInputStream[] soundClips;

    private static int frameCount2;

    /**
     * Compared with a scored group's anchor item id; a match doubles that group's points.
     */
    public static int currentLevel2;

    private static int[] attackParams;

    private static boolean initialized;

    private static int[] scores;

    private static int[] rowCounts;
    /**
     * When true, the combo state requests made during scoring are skipped.
     */
    private static boolean autoPlay;
    /**
     * Lifetime per sprite slot in blocks; a positive value marks the slot busy while its sprite is
     * not done.
     */
    private static int[] lastMoveIds;
    /**
     * Pool of digit sprites for score popups, created lazily by createSprites on the first popup.
     */
    private static Sprite[] blocks;
    /**
     * Reused five-entry digit buffer, so popup values are taken modulo 100000 and only the five
     * lowest digits can be shown.
     */
    private static int[] digits;

    public static int[] abilitySlots;

    /**
     * Both are reset to -1 at the start of every resolveTurn.
     */
    private static int selRow;    private static int selCol;

    /**
     * Running total that several sources add to: group points, flag 512 cells, damageCell results
     * and the fixed 10000 awards.
     */
    private static int bonusTimer;
    /**
     * Incremented once per scored group and never reset in this code; it drives both the point
     * multiplier and the combo state requests.
     */
    private static int comboCount;
    private static int comboTimer;
    /**
     * Shifted right by two to give the explosion force, so a value of 40 nudges neighbours by 10.
     */
    private static int deathEffect;
    /**
     * While it equals 448, combo state requests are suppressed.
     */
    private static int lastEvent;
    /**
     * Once set, bonus blocks are no longer placed and comboTimer stops growing.
     */
    private static boolean gameOver2;

    static int cellHeight;
    static int cellWidth;
        private static int boardX;
    private static int boardY;
    /**
     * Entries can be null, which is why many lookups check for null before reading kind, phase or
     * flags.
     */
    private static Actor[][] cells;
    /**
     * Holds only the ten lower rows, so a board row r is read at index r - 10.
     */
    private static int[][] cellTypes;
    /**
     * A cleared cell whose type equals this value spawns items for every cell sharing its
     * attackTable id.
     */
    private static int blockedType;

    /**
     * Indexed [x][y] over the full board; a nonzero entry marks a cell to clear, and the value is
     * the id of the group that claimed it.
     */
    private static int[][] attackTable;
    // Groups of five ints: id, column, row, direction, length
    private static int[] matchGroups;
    private static int baseValue;
    private static int largeClears;
    /**
     * Set when resolveMatches converts a piece, so that other code can see the board changed.
     */
    static boolean boardChanged;

    /**
     * Scans the ten lower rows for a kind 15 or kind 20 piece with a kind 12 piece directly below
     * it (row + 1). It advances the upper piece, moves the lower piece's sprite to (1, 1), adds
     * 10000 to bonusTimer and shows a popup at the upper cell's centre. Kind 15 increments
     * baseValue and kind 20 increments largeClears.
     */
    private static void resolveMatches() {
        for (int row = 10; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                if (cells[col][row] != null && cells[col][row].kind == 15) {
                    // The row + 1 < 20 check keeps row 19, the bottom row, from reading past the
                    // board.
                    if (row + 1 < 20 && cells[col][row + 1] != null && cells[col][row + 1].kind == 12) {
                        cells[col][row].advance();
                        cells[col][row + 1].sprite.setPosition(1, 1);
                        bonusTimer += 10000;
                        // The centre is boardX + col * cellWidth + cellWidth / 2, so with boardX
                        // 0, col 3 and cellWidth 20 the popup sits at x 70. Lifetime 0 leaves
                        // these digit slots free for the next popup at once.
                        showScorePopup(10000, boardX + (col * cellWidth) + (cellWidth >> 1), boardY + ((row - 10) * cellHeight) + (cellHeight >> 1), 0, 0);
                        boardChanged = true;
                        baseValue++;
                        int slot = 0;
                        // Ability ids sit at every third entry of abilitySlots, so slots 0, 1 and
                        // 2 read indices 0, 3 and 6.
                        while (slot < 3) {
                            int ability = abilitySlots[slot * 3];


                            if (ability == 0) {
                                
                                int[] slots = abilitySlots;
                                
                                int[] slotsCopy = abilitySlots;
                            }
                            slot++;
                        }
                    }
                } else if (cells[col][row] != null && cells[col][row].kind == 20) {
                    if (row + 1 < 20 && cells[col][row + 1] != null && cells[col][row + 1].kind == 12) {
                        cells[col][row].advance();
                        cells[col][row + 1].sprite.setPosition(1, 1);
                        bonusTimer += 10000;
                        showScorePopup(10000, boardX + (col * cellWidth) + (cellWidth >> 1), boardY + ((row - 10) * cellHeight) + (cellHeight >> 1), 0, 0);
                        boardChanged = true;
                        largeClears++;
                        int slot = 0;
                        while (slot < 3) {
                            int ability = abilitySlots[slot * 3];
                            if (ability == 22) {
                                int[] slots = abilitySlots;
                                int[] slotsCopy = abilitySlots;
                            }
                            slot++;
                        }
                    }

                }
            }
        }
    }
    
    /**
     * Runs the four passes over matchGroups in a fixed order: the special-piece check, bonus
     * placement, scoring, and finally clearing the cells marked in attackTable. Scoring reads
     * itemId from each group's anchor cell before the last pass advances those cells.
     */
    static void resolveTurn() {
        selRow = -1;
        selCol = -1;
        // Set when a cleared line holds a special piece
        int specialCleared = 0;
        try {
            // Each record is id, column, row, direction and length, read at offsets 0 to 4 of the
            // current stride.
            groupLoop: for (int group = 0; group < matchGroups.length; group += 5) {
                if (matchGroups[group] > 0) {
                    int col = matchGroups[group + 1];
                    int row = matchGroups[group + 2];
                    int length = matchGroups[group + 4];
                    int direction = matchGroups[group + 3];
                    Actor[][] board = cells;
                    // Direction 1 walks columns col to col + length - 1 along one row; direction 2
                    // walks rows row to row + length - 1 down one column.
                    if (direction == 1) {
                        int x = col;
                        for (int step = 0; step < length; step++) {
                            Actor actor = cells[x++][row];
                            // A piece counts as special when it is kind 1 with bonus 3, or any of
                            // kinds 2 to 5.
                            if ((actor.kind == 1 && actor.bonus == 3) || actor.kind == 2 || actor.kind == 3 || actor.kind == 4 || actor.kind == 5) {
                                specialCleared = 1;
                                // The labelled continue moves straight to the next group. The
                                // vertical scan's break only ends its own inner loop, and the
                                // outer loop then goes on in the same way.
                                continue groupLoop;
                            }
                        }
                    }
                    if (direction == 2) {
                        int y = row;
                        for (int step = 0; step < length; step++) {
                            Actor actor = cells[col][y++];
                            if ((actor.kind == 1 && actor.bonus == 3) || actor.kind == 2 || actor.kind == 3 || actor.kind == 4 || actor.kind == 5) {
                                specialCleared = 1;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown during the scan, such as a null actor, leaves the turn treated
            // as having cleared no special piece.
            specialCleared = 0;
        }
        
        // Place a bonus block for long or crossing lines
        for (int group = 0; group < matchGroups.length; group += 5) {
            if (matchGroups[group] > 0 && !gameOver2) {
                int length = matchGroups[group + 4];
                int col = matchGroups[group + 1];
                int row = matchGroups[group + 2];
                boolean placed = false;
                if (matchGroups[group + 3] == 1 && length >= 4) {
                    if (length == 4) {
                        // A line of 4 prefers its third cell (col + 2) when that cell is in phase
                        // 4, and otherwise its second cell. It then tries the second, third,
                        // fourth and first cells in that order.
                        placed = cells[col + 2][row].phase == 4 ? placeBlockAt(col + 2, row, 2, true) : placeBlockAt(col + 1, row, 2, true);
                        if (!placed) {
                            placed = placeBlockAt(col + 1, row, 2, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col + 2, row, 2, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col + 3, row, 2, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row, 2, true);
                        }
                    }
                    if (length == 5) {
                        // A line of 5 starts at its centre, col + 2 (length >> 1 is 2), then moves
                        // outward by one cell and then by two.
                        placed = placeBlockAt(col + (length >> 1), row, 3, true);
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) - 1, row, 3, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) + 1, row, 3, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) - 2, row, 3, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) + 2, row, 3, true);
                        }
                    }
                    if (length >= 6) {
                        // Lines of 6 or more start at the fourth cell, then try the third, fifth,
                        // second and sixth cells, and finally the first.
                        placed = placeBlockAt(col + 3, row, 4, true);
                        if (!placed) {
                            placed = placeBlockAt(col + 2, row, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col + 4, row, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col + 1, row, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col + 5, row, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row, 4, true);
                        }
                    }
                    if (length >= 17) {
                        // Both the size 4 and the size 5 attempts run for lines of 17 or more,
                        // because placed is overwritten here. A line of 17 centres on col + 8 and
                        // spreads out up to three cells on either side.
                        placed = placeBlockAt(col + (length >> 1), row, 5, true);
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) - 1, row, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) + 1, row, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) - 2, row, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) + 2, row, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) - 3, row, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt((col + (length >> 1)) + 3, row, 5, true);
                        }
                    }
                }
                // Mirrors the horizontal rules along the column, with row offsets in place of
                // column offsets.
                if (matchGroups[group + 3] == 2 && length >= 4) {
                    if (length == 4) {
                        placed = cells[col][row + 2].phase == 4 ? placeBlockAt(col, row + 2, 2, true) : placeBlockAt(col, row + 1, 2, true);
                        if (!placed) {
                            placed = placeBlockAt(col, row + 1, 2, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row + 2, 2, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row + 3, 2, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row, 2, true);
                        }
                    }
                    if (length == 5) {
                        placed = placeBlockAt(col, row + (length >> 1), 3, true);
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) - 1, 3, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) + 1, 3, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) - 2, 3, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) + 2, 3, true);
                        }
                    }
                    if (length >= 6) {
                        placed = placeBlockAt(col, row + 3, 4, true);
                        if (!placed) {
                            placed = placeBlockAt(col, row + 2, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row + 4, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row + 1, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row + 5, 4, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, row, 4, true);
                        }
                    }
                    if (length >= 17) {
                        placed = placeBlockAt(col, row + (length >> 1), 5, true);
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) - 1, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) + 1, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) - 2, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) + 2, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) - 3, 5, true);
                        }
                        if (!placed) {
                            placed = placeBlockAt(col, (row + (length >> 1)) + 3, 5, true);
                        }
                    }
                }
                // Direction 3 groups get a block of size 3, or 4 from length 6, or 5 from length
                // 17. The block goes at the anchor first, then through placeBlock with the group
                // id at the right, left, lower and upper neighbours.
                if (matchGroups[group + 3] == 3) {
                    
                    int size = 3;
                    if (length >= 6) {
                        size = 4;
                    }
                    if (length >= 17) {
                        size = 5;
                    }
                    placed = placeBlockAt(col, row, size, true);
                    if (!placed) {
                        placed = placeBlock(col + 1, row, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = placeBlock(col - 1, row, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = placeBlock(col, row + 1, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = placeBlock(col, row - 1, size, matchGroups[group], true);
                    }
                }
                if (matchGroups[group + 3] == 4) {
                    
                    // Size stays 2 for length 4 or less and becomes 3 for length 5.
                    int size = 2;
                    if (length == 4) {
                        size = 2;
                    }
                    if (length == 5) {
                        size = 3;
                    }
                    // The first neighbouring cell found in phase 4, checked in this fixed order
                    // and within the 8 by 20 bounds, receives the block through placeBlockAt.
                    if (col + 1 < 8 && cells[col + 1][row].phase == 4) {
                        placed = placeBlockAt(col + 1, row, size, true);
                    } else if (row + 1 < 20 && cells[col][row + 1].phase == 4) {
                        placed = placeBlockAt(col, row + 1, size, true);
                    } else if (col + 1 < 8 && row + 1 < 20 && cells[col + 1][row + 1].phase == 4) {
                        placed = placeBlockAt(col + 1, row + 1, size, true);
                    } else if (cells[col][row].phase == 4) {
                        placed = placeBlockAt(col, row, size, true);
                    } else if (col + 2 < 8 && row + 1 < 20 && cells[col + 2][row + 1] != null && cells[col + 2][row + 1].phase == 4) {
                        placed = placeBlockAt(col + 2, row + 1, size, true);
                    } else if (col + 2 < 8 && cells[col + 2][row] != null && cells[col + 2][row].phase == 4) {
                        placed = placeBlockAt(col + 2, row, size, true);
                    } else if (col + 1 < 8 && row + 2 < 20 && cells[col + 1][row + 2] != null && cells[col + 1][row + 2].phase == 4) {
                        placed = placeBlockAt(col + 1, row + 2, size, true);
                    } else if (row + 2 < 20 && cells[col][row + 2] != null && cells[col][row + 2].phase == 4) {
                        placed = placeBlockAt(col, row + 2, size, true);
                    }
                    // When no phase 4 cell took the block, placeBlock is tried to the right, to
                    // the lower right, and then below.
                    if (!placed) {
                        placed = placeBlock(col + 1, row, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = placeBlock(col + 1, row + 1, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placeBlock(col, row + 1, size, matchGroups[group], true);
                    }
                }
            }
        }
        // Score each cleared group and show its popup
        for (int group = 0; group < matchGroups.length; group += 5) {
            if (matchGroups[group] > 0) {
                comboCount++;
                // Points are comboCount * 25 * (length - 2) * length. A first group of 3 scores 1
                // * 25 * 1 * 3 = 75, and a second group of 4 scores 2 * 25 * 2 * 4 = 400.
                int points = (((comboCount * 25) * (matchGroups[group + 4] - 2)) * matchGroups[group + 4]) + 0;
                int item = cells[matchGroups[group + 1]][matchGroups[group + 2]].itemId;
                if (item >= 0 && item == currentLevel2) {
                    points *= 2;
                }
                bonusTimer += points;
                // The level is 0 for combos up to 2, 1 for combos 3 to 5, and 2 above that. Effect
                // 6 starts only when the first pass found no special piece.
                int level = 0;
                if (comboCount > 2) {
                    level = 1;
                }
                if (comboCount > 5) {
                    level = 2;
                }

                if (specialCleared == 0) {
                    if (level == 0) {
                        int effect = 6;
                        startEffect(6, false);
                    } else if (level == 1) {
                        int effect = 6;
                        startEffect(6, false);
                    } else if (level == 2) {
                        int effect = 6;
                        startEffect(6, false);
                    }
                }
                if (!gameOver2) {
                    comboTimer += points;
                }
                int basePoints = points + 0;
                int groupId = matchGroups[group];
                int extra = 0;
                // Adds 1000 for each typed cell and 3000 for each cell with flag 512 that this
                // group claimed in rows 10 to 19. Two typed cells plus one flagged cell give 5000.
                // The extra goes only into the popup total, not into bonusTimer.
                if (groupId != 0) {
                    for (int x = 0; x < 8; x++) {
                        for (int y = 10; y < 20; y++) {
                            if (attackTable[x][y] == groupId) {
                                if (cellTypes[x][y - 10] > 0) {
                                    extra += 1000;
                                }
                                if (cells[x][y] != null && cells[x][y].hasFlag(512)) {
                                    extra += 3000;
                                }
                            }
                        }
                    }
                }
                int total = basePoints + extra;
                // The anchor point is the centre of the group's first cell, using the same mapping
                // as resolveMatches.
                int popupX = boardX + (matchGroups[group + 1] * cellWidth) + (cellWidth >> 1);
                int popupY = boardY + ((matchGroups[group + 2] - 10) * cellHeight) + (cellHeight >> 1);
                if (matchGroups[group + 3] == 3) {
                    showScorePopup(total, popupX, popupY, 250, item);
                } else if (matchGroups[group + 3] == 2) {
                    // Lengths 3 and 5 shift the popup by (length - 2) cells; a vertical 3 with
                    // cellHeight 20 moves down 20 to the middle cell. Other lengths shift by half
                    // of (length - 1) cells, so length 4 moves 30, which falls between the second
                    // and third cells.
                    if (matchGroups[group + 4] == 3 || matchGroups[group + 4] == 5) {
                        showScorePopup(total, popupX, popupY + ((matchGroups[group + 4] - 2) * cellHeight), 250, item);
                    } else {
                        showScorePopup(total, popupX, popupY + (((((matchGroups[group + 4] - 2) * cellHeight) + cellHeight) >> 1)), 250, item);
                    }
                } else if (matchGroups[group + 3] == 1) {
                    // Direction 4 groups match none of these branches, so they show no popup.
                    if (matchGroups[group + 4] == 3 || matchGroups[group + 4] == 5) {
                        showScorePopup(total, popupX + ((matchGroups[group + 4] - 2) * cellWidth), popupY, 250, item);
                    } else {
                        showScorePopup(total, popupX + (((((matchGroups[group + 4] - 2) * cellWidth) + cellWidth) >> 1)), popupY, 250, item);
                    }
                }
                // Combos of 3 to 5 request state 114, 6 to 8 request 115, and 9 to 11 request 116.
                // Combos of 12 and above request nothing.
                if (comboCount >= 3 && lastEvent != 448 && !autoPlay) {
                    if (3 <= comboCount && comboCount < 6) {
                        
                        requestState(114, 1000);
                    } else if (6 <= comboCount && comboCount < 9) {
                        
                        requestState(115, 1000);
                    } else if (9 <= comboCount && comboCount < 12) {
                        
                        requestState(116, 1000);
                    }
                }
            }
        }
        // Clear the matched cells and trigger their neighbours
        for (int row = 10; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                if (attackTable[col][row] != 0) {
                    // Cells already in phase 5 skip the explosion, the advance and the cell
                    // effect, but they are still scored and damaged below.
                    if (cells[col][row].phase != 5) {
                        spreadExplosion(col, row, deathEffect >> 2);
                        // Flag 32768 is cleared before advance is called on the cell.
                        if (cells[col][row].hasFlag(32768)) {
                            cells[col][row].clearFlags(32768);
                        }
                        cells[col][row].advance();
                        applyCellEffect(col, row);
                    }
                    if (cells[col][row].hasFlag(512)) {
                        bonusTimer += 3000;
                    }
                    // The blocked-type check spawns items across all 20 rows wherever the
                    // attackTable id matches this cell's id.
                    if (col < 8 && col >= 0 && (row < 20 && row >= 10) && cellTypes[col][row - 10] == blockedType) {
                        for (int x = 0; x < 8; x++) {
                            for (int y = 0; y < 20; y++) {
                                if (attackTable[x][y] == attackTable[col][row]) {
                                    spawnItem(x, y);
                                }
                            }
                        }
                    }
                    // Whatever damageCell returns is added to bonusTimer.
                    bonusTimer += damageCell(col, row, 0);
                    boolean collected = false;
                    // Orthogonal neighbours carrying flag 16 are collected. The bounds col < 7,
                    // col > 0, row < 19 and row > 10 keep every lookup inside the columns and the
                    // lower rows.
                    if (col < 7 && cells[col + 1][row] != null && cells[col + 1][row].hasFlag(16)) {
                        collectItem(col + 1, row);
                        collected = true;
                    }
                    if (col > 0 && cells[col - 1][row] != null && cells[col - 1][row].hasFlag(16)) {
                        collectItem(col - 1, row);
                        collected = true;
                    }
                    if (row < 19 && cells[col][row + 1] != null && cells[col][row + 1].hasFlag(16)) {
                        collectItem(col, row + 1);
                        collected = true;
                    }
                    if (row > 10 && cells[col][row - 1] != null && cells[col][row - 1].hasFlag(16)) {
                        collectItem(col, row - 1);
                        collected = true;
                    }
                }
            }
        }
    }
    
    /**
     * Writes value with free digit sprites, centred around x and placed half a frame height below
     * y. A value of 0 finds no digits and draws nothing.
     */
    private static void showScorePopup(int value, int x, int y, int lifetime, int depth) {
        if (blocks == null) {
            createSprites();
        }
        int popupDepth = depth;
        // A negative depth is clamped to 0.
        if (popupDepth < 0) {
            popupDepth = 0;
        }
        if (digits == null) {
            digits = new int[5];
        }
        for (int k = 0; k < digits.length; k++) {
            digits[k] = 0;
        }
        // The divisor becomes 10 to the power of the buffer length, which is 100000 for five
        // digits.
        int length = digits.length;
        int divisor = 1;
        for (int k = 0; k < length; k++) {
            divisor *= 10;
        }
        // Split the value into digits, skipping leading zeros
        int count = 0;
        for (int k = 0; k < digits.length; k++) {
            int digit = (value % divisor) / (divisor / 10);
            if (digit != 0) {
                digits[k] = digit;
                count++;
            } else if (count > 0) {
                digits[k] = digit;
                count++;
            }
            divisor /= 10;
        }
        // Find a run of free sprites for the digits
        int start = -1;
        // A slot is busy if its sprite exists, is not done and has a positive lifetime. On a
        // clash, first jumps to the busy slot and the loop increment moves it one past. Start
        // positions run from 0 to blocks.length - count - 1.
        for (int first = 0; first < blocks.length - count; first++) {
            start = first;
            for (int k = 0; k < count; k++) {
                if (blocks[first + k] != null && !blocks[first + k].isDone() && lastMoveIds[first + k] > 0) {
                    start = -1;
                    first += k;
                    break;
                }
            }
            if (start != -1) {
                break;
            }
        }
        // When no run of free slots is found, the popup is dropped without drawing anything.
        if (start == -1) {
            return;
        }
        int offset = 0;
        int advance = 0;
        // The offset centres the number on x by adding up frame widths, the first element returned
        // by frames.sample. Two digits use one width, four use two widths, three use one width
        // plus half of the next, and five use two widths plus half of the third.
        if (count % 2 == 0) {
            if (count == 2) {
                offset = 0 + blocks[start].frames.sample(digits[0], 0, null, 0, -1)[0];
            } else if (count == 4) {
                offset = 0 + blocks[start].frames.sample(digits[0], 0, null, 0, -1)[0] + blocks[start].frames.sample(digits[1], 0, null, 0, -1)[0];
            }
        } else if (count == 3) {
            offset = 0 + blocks[start].frames.sample(digits[0], 0, null, 0, -1)[0] + (blocks[start].frames.sample(digits[1], 0, null, 0, -1)[0] / 2);
        } else if (count == 5) {
            offset = 0 + blocks[start].frames.sample(digits[0], 0, null, 0, -1)[0] + blocks[start].frames.sample(digits[1], 0, null, 0, -1)[0] + (blocks[start].frames.sample(digits[2], 0, null, 0, -1)[0] / 2);
            // For five digits only, the offset is moved by 10 when x + offset or x - offset lies
            // within 10 of now.
            if (Math.abs((x + offset) - now) < 10) {
                offset += 10;
            } else if (Math.abs(x - offset) < 10) {
                offset -= 10;
            }
        }
        int slot = start;

        // Each drawn digit advances x by its own frame width. Its slot receives the lifetime, so a
        // lifetime of 0 leaves the slot free for later popups.
        for (int k = digits.length - count; k < digits.length; k++) {
            int[] size = blocks[start].frames.sample(digits[k], 0, null, 0, -1);
            int halfHeight = blocks[start].frames.measure(0, 0) / 2;
            Sprite sprite = blocks[slot];
            sprite.depth = popupDepth;
            blocks[slot].setFrame(digits[k], 1, true);
            blocks[slot].x = (x + advance) - offset;
            blocks[slot].y = y + halfHeight;
            advance += size[0];
            lastMoveIds[slot] = lifetime;
            slot++;
        }
    }
    
    /**
     * Pushes the eight surrounding cells outward by force on each axis; a force of 10 nudges the
     * upper left cell by (-10, -10) and the cell below by (0, 10). Coordinates past the board edge
     * are passed to nudgeCell unchanged.
     */
    private static void spreadExplosion(int col, int row, int force) {
        nudgeCell(col - 1, row - 1, -force, -force);
        nudgeCell(col, row - 1, 0, -force);
        nudgeCell(col + 1, row - 1, force, -force);
        nudgeCell(col - 1, row, -force, 0);
        nudgeCell(col + 1, row, force, 0);
        nudgeCell(col - 1, row + 1, -force, force);
        nudgeCell(col, row + 1, 0, force);
        nudgeCell(col + 1, row + 1, force, force);
    }
}
