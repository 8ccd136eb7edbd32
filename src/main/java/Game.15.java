/*
 * Advances the board each time updateBoard runs, using Clock.frameDelta to drive swap offsets,
 * tile timers and cell countdowns. The grid is cells[x][y] with x from 0 to 7 and y from 0 to 19.
 * The play rows are y 10 to 19, and the per-tile arrays (cellTypes, animations, backTiles,
 * blockIds, cellExtra) are indexed by y minus 10. The stages run in a fixed order: phase resets,
 * the deferred end flag, the spawn burst, the swap animation, tile timers, the cell phase machine,
 * a settled-board step for matches and goal progress, and a one-time end-of-turn step latched by
 * canMoveA. All stages share the static fields, so reordering them changes what later stages see
 * in the same frame.
 */
import java.io.ByteArrayInputStream;

// Per-frame board update: animating cells and effects, resolving matches and ability slots,
// and handling the bonus and combo timers.
public final class Game extends Clock implements EmptyArrays {
    private static int[] currentTrack = new int[2];
    private static ByteArrayInputStream[] soundClips;
    private static Menu activeMenu;
    private static int menuPhase;
    private static int blinkPhase;
    private static int[] effectQueue;
    private static long lastMoveTime;
    private static int frameCounter;
    private static int[] rowCounts;
    private static int[] attackParams;
    private static String helpText;
    private static long blinkStartTime;
    /**
     * Three goal slots of three ints each: type, goal and current progress. A negative type in
     * slot 0 switches goal tracking off. A negative type in any slot makes the goal checks skip
     * that slot. Progress is always clamped to the goal, so reaching the goal means progress
     * equals goal.
     */
    public static int[] abilitySlots;
    private static int bonusTimer;
    private static int comboCount;
    private static int comboTimer;
    private static boolean baseBreached;
    /**
     * While positive, the spreading step of the end-of-turn pass is skipped. It drops by one per
     * end-of-turn pass, not per frame.
     */
    static int freezeTimer;
    private static boolean swapLocked;
    private static int deathEffect;
    static int knockbackStrength;
    static boolean debugMode;
    /**
     * Latch that lets the end-of-turn pass run only once. It is set at the end of that pass and is
     * never cleared in this method.
     */
    private static boolean canMoveA;
    /**
     * One-time latch for the completeAction pass. canMoveC's pass runs only after this one has
     * been set.
     */
    private static boolean canMoveB;
    private static boolean canMoveC;
    /**
     * Set when a cell is removed at the end of phase 3, or when hasBonusBlock(true) holds. It is
     * cleared once the pending slots have drained.
     */
    private static boolean animating;
    static boolean pendingSpawnBurst;
    private static boolean autoFire;
    /**
     * Ends play. It is set directly on a breach, or one frame after levelActive through the
     * conversion at the top of updateBoard.
     */
    private static boolean gameOver2;
    /**
     * Set when every active goal slot is full. The next call turns it into gameOver2, and while it
     * is set a breach in the same pass is ignored.
     */
    private static boolean levelActive;
    private static boolean bonusEnabled;
    private static int blockCount;
    static int blinkFrames;
    static int blinkTimer;
    private static int blockRowIndex;
    private static int chainCount;
    private static int bonusTicks;
    static int cellHeight;
    static int cellWidth;
    private static int boardX;
    private static int boardY;
    /**
     * Units on the board, indexed [x][y]. Most passes only scan y 10 to 19.
     */
    private static Actor[][] cells;
    /**
     * Tile type under each play cell, indexed [x][y-10]. Types 4 to 7 are conveyors, and any
     * positive type keeps its tile animation looping.
     */
    private static int[][] cellTypes;
    /**
     * Per-tile looping sprites. When one finishes, it restarts with a clip chosen from cellTypes
     * and blockIds.
     */
    private static Sprite[][] animations;
    /**
     * One-shot tile sprites. Each is dropped as soon as it finishes, and they are only advanced
     * while bonusEnabled is set.
     */
    private static Sprite[][] backTiles;
    private static int[][] blockIds;
    /**
     * Scratch grid for conveyor moves. Every destination is written here first, so each conveyor
     * reads the board as it was before any unit moved.
     */
    private static Actor[][] nextUnits;
    /**
     * Spread-planning marks for the whole [8][20] grid. It is allocated on first use and rebuilt
     * on each spreading pass.
     */
    private static int[][] moveMarks;
    /**
     * Per-tile countdowns in frameDelta units. When one reaches zero, the cell at the same x and y
     * plus 10 takes damage.
     */
    private static int[][] cellExtra;
    static int[] itemValues;
    private static int[][] cellTimers;
    /**
     * Swap animation state: [0],[1] are the first cell's x and y, [2],[3] are the second cell's,
     * [4] is the remaining time, and [5] is the swap kind, with 0 for a plain swap and 1 to 4 for
     * specials.
     */
    private static int[] effectParams;
    private static int placedCount;
    private static int maxDistance;
    private static int minDistance;
    private static int baseValue;
    private static int largeClears;
    static int[] scoreTable;
    private static int[] comboCounts;
    static boolean boardChanged;
    private static int rankCount;
    private static int elapsedSinceBonus;

    /**
     * Runs one update of the board: the swap animation and its payoff, tile and cell timers, match
     * resolution, goal progress and, once per turn, the end-of-turn rules. It returns nothing, and
     * all results land in the shared static fields.
     */
    private static void updateBoard() {
        int startBonus = bonusTimer;
        // Records that effect 18 started this frame, so the settled-board step does not start
        // effect 13 on top of it.
        boolean effectStarted = false;

        // Phases 4 and 5 last only until the next call. Any cell set to phase 4 later in this call
        // keeps it for the rest of the call and is reset here on the next one. Kind 12 units keep
        // their sprite looping by replaying clip 1 whenever it finishes.
        for (int col = 10; col < 20; col++) {
            for (int row = 0; row < 8; row++) {
                if (cells[row][col] != null) {
                    if (cells[row][col].kind == 12 && cells[row][col].sprite.isFinished()) {
                        cells[row][col].sprite.play(1, -1);
                    }
                    if (cells[row][col].phase == 4 || cells[row][col].phase == 5) {
                        cells[row][col].phase = 0;
                    }
                }
            }
        }
        // Converts the goal-reached flag from the previous call into gameOver2. This gives the
        // last cascade one full update before play ends.
        if (levelActive) {
            levelActive = false;
            gameOver2 = true;
        }
        // Strips the item from three plain cells on the play rows. Each chosen cell gets itemId 0,
        // so it fails the retry test afterwards, and the three picks are always different cells.
        if (pendingSpawnBurst) {
            pendingSpawnBurst = false;
            for (int col = 0; col < 3; col++) {
                int row;
                row = Clock.randomInt(0, 8);
                int y;
                y = Clock.randomInt(10, 20);
                // pick a random plain block that still carries an item
                while ((cells[row][y] == null || cells[row][y].kind != 1 || cells[row][y].itemId == 0 || cells[row][y].hasFlag(512) || cells[row][y].hasFlag(0x10000))) {
                    row = Clock.randomInt(0, 8);

                    y = Clock.randomInt(10, 20);
                }
                cells[row][y].itemId = 0;
                cells[row][y].setAnimation(0, 0, true);
            }
        }
        // Each call subtracts frameDelta from the remaining time. Offsets grow over the first part
        // of the swap and shrink over the last part. For example, with maxDistance 400 and
        // minDistance 200, remaining 300 gives (400-300)/200, half a cell out, and remaining 100
        // gives 100/200, half a cell back.
        if (effectParams[4] > 0) {
            int x1 = effectParams[0];
            int x2 = effectParams[2];
            int y1 = effectParams[1];
            int y2 = effectParams[3];
            effectParams[4] -= Clock.frameDelta;
            int remaining = effectParams[4];
            // Offsets are only written while both cells exist. If either cell has already been
            // removed, the other one is left where it is.
            if (cells[x1][y1] != null && cells[x2][y2] != null) {
                if (remaining <= minDistance) {
                    cells[x1][y1].offsetX = (x2 - x1) * cellWidth * remaining / minDistance;
                    cells[x2][y2].offsetX = (x1 - x2) * cellWidth * remaining / minDistance;
                    cells[x1][y1].offsetY = (y2 - y1) * cellWidth * remaining / minDistance;
                    cells[x2][y2].offsetY = (y1 - y2) * cellWidth * remaining / minDistance;
                } else {
                    cells[x1][y1].offsetX = (x2 - x1) * cellWidth * (maxDistance - remaining) / minDistance;
                    cells[x2][y2].offsetX = (x1 - x2) * cellWidth * (maxDistance - remaining) / minDistance;
                    cells[x1][y1].offsetY = (y2 - y1) * cellWidth * (maxDistance - remaining) / minDistance;
                    cells[x2][y2].offsetY = (y1 - y2) * cellWidth * (maxDistance - remaining) / minDistance;
                }
            }
            // When the time runs out, both cells return to their grid position and get phase 4,
            // which the reset at the top of the next call turns back into 0.
            if (effectParams[4] <= 0) {
                if (cells[x1][y1] != null) {
                    cells[x1][y1].phase = 4;
                    cells[x1][y1].offsetX = 0;
                    cells[x1][y1].offsetY = 0;
                }

                if (cells[x2][y2] != null) {
                    cells[x2][y2].phase = 4;
                    cells[x2][y2].offsetX = 0;
                    cells[x2][y2].offsetY = 0;
                }

                // A special swap damages both cells and adds the combined damage to bonusTimer.
                // The popup sits midway between the two cell centres. For example, with x1=2, x2=3
                // and cellWidth 20, it gives boardX + (5*20>>1) + 10 = boardX + 60. Subtracting 20
                // from y1+y2 removes the 10-row offset of both play rows.
                if (effectParams[5] != 0) {
                    spreadExplosion(x1, y1, deathEffect);
                    spreadExplosion(x2, y2, deathEffect);
                    if (cells[x1][y1].hasFlag(32768)) {
                        cells[x1][y1].clearFlags(32768);
                    }

                    if (cells[x2][y2].hasFlag(32768)) {
                        cells[x2][y2].clearFlags(32768);
                    }

                    if (cells[x1][y1].kind != 15 && cells[x1][y1].kind != 20) {
                        cells[x1][y1].advanceOnce(true);
                    }

                    if (cells[x2][y2].kind != 15 && cells[x2][y2].kind != 20) {
                        cells[x2][y2].advanceOnce(true);
                    }

                    int totalDamage = damageCell(x1, y1, 0) + damageCell(x2, y2, 0);
                    bonusTimer += totalDamage;
                    showScorePopup(totalDamage, boardX + ((x1 + x2) * cellWidth >> 1) + (cellWidth >> 1), boardY + ((y1 + y2 - 20) * cellHeight >> 1) + (cellHeight >> 1), 250, 4);
                    releaseNeighbors(x1, y1);
                    releaseNeighbors(x2, y2);
                } else if (!findMatches()) {
                    effectStarted = true;
                    int effectId = 18;
                    startEffect(18, false);
                }

                // Runs after either branch, so matches created by a special swap are resolved in
                // the same call.
                if (findMatches()) {
                    resolveTurn();
                }

                // rankPair decides which of the two cells is the centre of the blast. Kind 1
                // clears a single cell and counts toward comboCounts[0]. Kinds 2, 3 and 4 clear an
                // area of size 2, 3 or 6. Each kind adds its own amount to rankCount before
                // checkAutoAdvance runs.
                switch (effectParams[5]) {
                    case 1:
                        comboCounts[0]++;
                        if (rankPair(cells[x1][y1].kind, cells[x2][y2].kind) == 1) {
                            explodeCell(x1, y1);
                        } else {
                            explodeCell(x2, y2);
                        }

                        damageCell(x2, y2, 0);
                        rankCount += 20;
                        checkAutoAdvance();
                        break;
                    case 2:
                        damageCell(x2, y2, 0);
                        if (rankPair(cells[effectParams[0]][effectParams[1]].kind, cells[effectParams[2]][effectParams[3]].kind) == 1) {
                            explodeArea(x1, y1, 2);
                        } else {
                            explodeArea(x2, y2, 2);
                        }

                        rankCount += 50;
                        checkAutoAdvance();
                        break;
                    case 3:
                        damageCell(x2, y2, 0);
                        if (rankPair(cells[effectParams[0]][effectParams[1]].kind, cells[effectParams[2]][effectParams[3]].kind) == 1) {
                            explodeArea(x1, y1, 3);
                        } else {
                            explodeArea(x2, y2, 3);
                        }

                        rankCount += 90;
                        checkAutoAdvance();
                        break;
                    case 4:
                        damageCell(x2, y2, 0);
                        if (rankPair(cells[effectParams[0]][effectParams[1]].kind, cells[effectParams[2]][effectParams[3]].kind) == 1) {
                            explodeArea(x1, y1, 6);
                        } else {
                            explodeArea(x2, y2, 6);
                        }

                        rankCount += 40;
                        checkAutoAdvance();
                }
            }
        }
        int i;

        // Tile pass over the play rows: countdown tiles, looping tile animations and one-shot back
        // tiles. Tile (i, j) lies under cells[i][j+10].
        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 10; j++) {
                if (cellExtra[i][j] != 0) {
                    cellExtra[i][j] -= Clock.frameDelta;
                    // The countdown is clamped to zero so the damage fires exactly once. Only a
                    // non-zero value is ever decremented.
                    if (cellExtra[i][j] <= 0) {
                        cellExtra[i][j] = 0;
                        damageCell(i, j + 10, 0);
                    }
                }

                if (animations[i][j] != null) {
                    animations[i][j].update(Clock.frameDelta);
                    // Finished animations restart only on tiles with a positive type. The clip is
                    // the type plus 1 when blockIds is positive and the type minus 1 otherwise, so
                    // type 3 plays clip 4 or clip 2.
                    if (animations[i][j].isFinished() && cellTypes[i][j] > 0) {
                        if (blockIds[i][j] > 0) {
                            animations[i][j].play(cellTypes[i][j] + 1, -1);
                        } else {
                            animations[i][j].play(cellTypes[i][j] - 1, -1);
                        }
                    }
                }

                if (bonusEnabled && backTiles[i][j] != null) {
                    backTiles[i][j].update(Clock.frameDelta);
                    if (backTiles[i][j].isFinished()) {
                        backTiles[i][j] = null;
                    }
                }
            }
        }

        // Cell phase machine, which only runs once bonusTicks exceeds 1. Phase 10 counts down into
        // phase 2 with a fresh 2000 countdown. Phase 2 counts down and then triggers the cell.
        // Phase 11 lasts one pass and becomes 4. Phase 3 counts down and then either removes the
        // cell or sends it to phase 4.
        if (bonusTicks > 1) {
            for (i = 0; i < 20; i++) {
                for (int j = 0; j < 8; j++) {
                    if (cells[j][i] != null && cells[j][i].phase == 10) {
                        cells[j][i].countdown -= Clock.frameDelta;
                        if (cells[j][i].countdown <= 0) {
                            cells[j][i].refreshWalkFrame(true);
                            cells[j][i].countdown = 2000;
                            cells[j][i].phase = 2;
                        }
                    } else if (cells[j][i] != null && cells[j][i].phase == 2) {
                        cells[j][i].countdown -= Clock.frameDelta;
                        if (cells[j][i].countdown <= 0) {
                            releaseNeighbors(j, i);
                            spreadExplosion(j, i, deathEffect);
                            cells[j][i].advance();
                            applyCellEffect(j, i);
                        }
                    } else if (cells[j][i] != null && cells[j][i].phase == 11) {
                        cells[j][i].phase = 4;
                    } else if (cells[j][i] != null && cells[j][i].phase == 3) {
                        cells[j][i].countdown -= Clock.frameDelta;
                        if (cells[j][i].countdown <= 0) {
                            // With no repeats left, the cell is marked phase -1 before its grid
                            // slot is cleared, and animating is set so the settle step below runs.
                            if (cells[j][i].repeatCount <= 0) {
                                cells[j][i].phase = -1;
                                cells[j][i] = null;
                                animating = true;
                            } else {
                                cells[j][i].phase = 4;
                            }
                        }
                    }

                    // Flag 262144 acts as a one-shot wake-up. An idle cell carrying it moves to
                    // phase 4 once, and the flag is cleared so it does not fire again.
                    if (cells[j][i] != null && (cells[j][i].flags & 262144) != 0 && cells[j][i].phase == 0) {
                        cells[j][i].phase = 4;
                        cells[j][i].clearFlags(262144);
                    }

                    if (cells[j][i] != null) {
                        cells[j][i].updateMotion();
                    }
                }
            }
        }

        isBoardEmpty();
        if (hasBonusBlock(true)) {
            animating = true;
        }

        // Because && binds tighter than ||, this runs either when all three of the left conditions
        // hold or when hasBonusBlock(true) holds alone. hasPendingSlots is called until it returns
        // false before the swap lock is released.
        if (animating && bonusTicks >= 2 && isBoardEmpty() || hasBonusBlock(true)) {
            chainCount = 0;
            boolean pending = true;

            while (pending) {
                pending = hasPendingSlots();
            }

            animating = false;
            swapLocked = false;
        }

        // Settled-board step: resolve matches, play the cascade sound, refresh goal progress and
        // run the held-cell triggers.
        if (hasBonusBlock(true)) {
            if (!effectStarted) {
                int effectId = 13;
                startEffect(13, false);
            }

            boolean matched;
            if (matched = findMatches()) {
                resolveTurn();
            }

            if (cellTimers == null) {
                cellTimers = new int[8][20];
            }

            resolveMatches();
            if (boardChanged) {
                boardChanged = false;
                int sound;
                // The sound rises with each board change in the same turn, from 19 up to 23. For
                // example, the third change, with elapsedSinceBonus 2, plays 21, and every change
                // from the sixth on stays at 23. The counter is reset at the end of the
                // end-of-turn pass.
                if (elapsedSinceBonus <= 4) {
                    sound = 19 + elapsedSinceBonus;
                } else {
                    sound = 23;
                }

                if (!isPlaying(19) && !isPlaying(20) && !isPlaying(21) && !isPlaying(22)) {
                    isPlaying(23);
                }

                queueEffect(sound, false, 100);
                ++elapsedSinceBonus;
            }

            // Goal tracking only runs when slot 0 has a non-negative type.
            if (abilitySlots[0] >= 0) {
                if (!gameOver2) {
                    autoFire = true;
                }

                // each slot holds three values: type, goal, current progress
                for (i = 0; i < 3; i++) {
                    // The slot type selects the counter that feeds its progress. Type 0 uses
                    // baseValue, types 1 to 7 use scoreTable[itemValues[type-1]], types 8 to 16
                    // use comboCounts[type-8], and types 17, 18, 20, 21 and 22 use their own
                    // counters. Type 19, or any other value, leaves progress unchanged.
                    switch (abilitySlots[i * 3]) {
                        case 0:
                            abilitySlots[i * 3 + 2] = baseValue;
                            break;
                        case 1:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[0]];
                            break;
                        case 2:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[1]];
                            break;
                        case 3:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[2]];
                            break;
                        case 4:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[3]];
                            break;
                        case 5:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[4]];
                            break;
                        case 6:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[5]];
                            break;
                        case 7:
                            abilitySlots[i * 3 + 2] = scoreTable[itemValues[6]];
                            break;
                        case 8:
                            abilitySlots[i * 3 + 2] = comboCounts[0];
                            break;
                        case 9:
                            abilitySlots[i * 3 + 2] = comboCounts[1];
                            break;
                        case 10:
                            abilitySlots[i * 3 + 2] = comboCounts[2];
                            break;
                        case 11:
                            abilitySlots[i * 3 + 2] = comboCounts[3];
                            break;
                        case 12:
                            abilitySlots[i * 3 + 2] = comboCounts[4];
                            break;
                        case 13:
                            abilitySlots[i * 3 + 2] = comboCounts[5];
                            break;
                        case 14:
                            abilitySlots[i * 3 + 2] = comboCounts[6];
                            break;
                        case 15:
                            abilitySlots[i * 3 + 2] = comboCounts[7];
                            break;
                        case 16:
                            abilitySlots[i * 3 + 2] = comboCounts[8];
                            break;
                        case 17:
                            abilitySlots[i * 3 + 2] = blockCount;
                            break;
                        case 18:
                            abilitySlots[i * 3 + 2] = blinkFrames;
                            break;
                        case 20:
                            abilitySlots[i * 3 + 2] = placedCount;
                            break;
                        case 21:
                            abilitySlots[i * 3 + 2] = blinkTimer;
                            break;
                        case 22:
                            abilitySlots[i * 3 + 2] = largeClears;
                    }

                    // Progress is capped at the goal. For example, a type 9 slot with goal 5 and
                    // comboCounts[1] at 7 stores 5.
                    if (abilitySlots[i * 3 + 2] > abilitySlots[i * 3 + 1]) {
                        abilitySlots[i * 3 + 2] = abilitySlots[i * 3 + 1];
                    }
                }

                // The level counts as won only if no slot with a non-negative type is still below
                // its goal. Unlike the end-of-turn check, this check ignores bonusTimer.
                boolean allReached = true;
                i = 0;

                while (true) {
                    if (i >= 3) {
                        if (allReached) {
                            levelActive = true;
                        }
                        break;
                    }

                    if (abilitySlots[i * 3] >= 0 && abilitySlots[i * 3 + 2] < abilitySlots[i * 3 + 1]) {
                        allReached = false;
                    }

                    ++i;
                }
            }

            // Only when nothing matched, idle cells with flag 0x4000 are triggered with the same
            // sequence as an expired phase 2 countdown. If any is released, the two one-time
            // passes below are held back for this call.
            boolean released = false;
            if (!matched && hasBonusBlock(false)) {
                for (i = 10; i < 20; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (cells[j][i] != null && cells[j][i].hasFlag(0x4000) && cells[j][i].phase == 0) {
                            released = true;
                            releaseNeighbors(j, i);
                            spreadExplosion(j, i, deathEffect);
                            cells[j][i].advance();
                            applyCellEffect(j, i);
                        }
                    }
                }
            }

            // Once per latch, every play cell whose neighbour at y+1 is kind 13 and that lacks
            // flag 1 gets completeAction(999). The i+1 < 20 test keeps the lookup on the board.
            if (hasBonusBlock(true) && !matched && !canMoveB && !released) {
                canMoveB = true;

                for (i = 10; i < 20; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (i + 1 < 20 && cells[j][i] != null && cells[j][i + 1] != null && cells[j][i + 1].kind == 13 && !cells[j][i].hasFlag(1)) {
                            cells[j][i].completeAction(999);
                        }
                    }
                }
            }

            // Runs only after canMoveB's pass has been latched. It can run in the same call,
            // because canMoveB is set just above. Idle cells with flag 256 exchange itemId and
            // extra and move to phase 11.
            if (hasBonusBlock(true) && !matched && !canMoveC && canMoveB && !released) {
                canMoveC = true;

                for (i = 10; i < 20; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (cells[j][i] != null && cells[j][i].hasFlag(256) && cells[j][i].phase == 0) {
                            // The values are exchanged rather than overwritten, so running this
                            // again would restore the original item.
                            int temp = cells[j][i].itemId;
                            cells[j][i].itemId = cells[j][i].extra;
                            cells[j][i].extra = temp;
                            cells[j][i].phase = 11;
                            if (cells[j][i].hasFlag(512)) {
                                cells[j][i].setAnimation(10, 0, true);
                            } else {
                                cells[j][i].setAnimation(0 + cells[j][i].itemId, 0, true);
                                cells[j][i].setIdlePoseAlt();
                            }
                        }
                    }
                }
            }
        }

        // End-of-turn pass. It runs when isBoardEmpty() holds and canMoveA is still false, and
        // sets canMoveA at its end. Progress is refreshed first with the same type mapping as the
        // settled-board step.
        if (isBoardEmpty() && canMoveA == false) {
            for (i = 0; i < 3; i++) {
                switch (abilitySlots[i * 3]) {
                    case 0 -> abilitySlots[i * 3 + 2] = baseValue;
                    case 1 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[0]];
                    case 2 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[1]];
                    case 3 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[2]];
                    case 4 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[3]];
                    case 5 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[4]];
                    case 6 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[5]];
                    case 7 -> abilitySlots[i * 3 + 2] = scoreTable[itemValues[6]];
                    case 8 -> abilitySlots[i * 3 + 2] = comboCounts[0];
                    case 9 -> abilitySlots[i * 3 + 2] = comboCounts[1];
                    case 10 -> abilitySlots[i * 3 + 2] = comboCounts[2];
                    case 11 -> abilitySlots[i * 3 + 2] = comboCounts[3];
                    case 12 -> abilitySlots[i * 3 + 2] = comboCounts[4];
                    case 13 -> abilitySlots[i * 3 + 2] = comboCounts[5];
                    case 14 -> abilitySlots[i * 3 + 2] = comboCounts[6];
                    case 15 -> abilitySlots[i * 3 + 2] = comboCounts[7];
                    case 16 -> abilitySlots[i * 3 + 2] = comboCounts[8];
                    case 17 -> abilitySlots[i * 3 + 2] = blockCount;
                    case 18 -> abilitySlots[i * 3 + 2] = blinkFrames;
                    case 20 -> abilitySlots[i * 3 + 2] = placedCount;
                    case 21 -> abilitySlots[i * 3 + 2] = blinkTimer;
                    case 22 -> abilitySlots[i * 3 + 2] = largeClears;
                }

                if (abilitySlots[i * 3 + 2] > abilitySlots[i * 3 + 1]) {
                    abilitySlots[i * 3 + 2] = abilitySlots[i * 3 + 1];
                }
            }

            // debugMode or a positive freezeTimer skips spreading for this pass. freezeTimer is
            // checked before it is decremented below, so a value of 1 skips exactly one turn.
            if (!debugMode && freezeTimer <= 0) {
                if (moveMarks == null) {
                    moveMarks = new int[8][20];
                }

                // -1 = blocked, 0 = open, 1 = spreading cell, 3 = fallback target
                int count = 0;
                for (int y = 0; y < 20; y++) {
                    for (int x = 0; x < 8; x++) {
                        // The order of the tests matters. Flag 128 is tested before flag 2, so a
                        // spreading cell counts as a source even without flag 2. Flag 8 only marks
                        // a fallback target on a cell that has flag 2 and is not of kind 15, 19 or
                        // 20.
                        int mark = 0;
                        if (y < 10) {
                            mark = -1;
                        } else if (cells[x][y] == null) {
                            mark = -1;
                        } else if (cells[x][y].hasFlag(128)) {
                            mark = 1;
                            count++;
                        } else if (!cells[x][y].hasFlag(2)) {
                            mark = -1;
                        } else if (cells[x][y].kind == 15) {
                            mark = -1;
                        } else if (cells[x][y].kind == 20) {
                            mark = -1;
                        } else if (cells[x][y].kind == 19) {
                            mark = -1;
                        } else if (cells[x][y].hasFlag(8)) {
                            mark = 3;
                        }
                        moveMarks[x][y] = mark;
                    }
                }

                // open neighbours of spreading cells become candidates (2)
                if (count > 0) {
                    // count now counts candidates. A cell next to two spreading cells is counted
                    // once, because its mark changes from 0 to 2 on the first hit.
                    count = 0;
                    for (int y = 0; y < 20; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (moveMarks[x][y] == 1) {
                                if (x + 1 < 8 && moveMarks[x + 1][y] == 0) {
                                    moveMarks[x + 1][y] = 2;
                                    count++;
                                }
                                if (x - 1 >= 0 && moveMarks[x - 1][y] == 0) {
                                    moveMarks[x - 1][y] = 2;
                                    count++;
                                }
                                if (y + 1 < 20 && moveMarks[x][y + 1] == 0) {
                                    moveMarks[x][y + 1] = 2;
                                    count++;
                                }
                                if (y - 1 >= 10 && moveMarks[x][y - 1] == 0) {
                                    moveMarks[x][y - 1] = 2;
                                    count++;
                                }
                            }
                        }
                    }
                }

                // turn one random candidate into a spreading block
                if (count > 0) {
                    // The scan runs in the same y-then-x order as the marking, so target picks the
                    // target-th candidate. For example, count 3 with target 1 converts the second
                    // candidate. index keeps advancing after the match, so exactly one cell is
                    // converted.
                    int target = Clock.randomInt(0, count);
                    int index = 0;
                    for (int y = 0; y < 20; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (moveMarks[x][y] == 2) {
                                if (target == index) {
                                    cells[x][y].kind = 7;
                                    cells[x][y].itemId = -1;
                                    cells[x][y].flags = 0;
                                    cells[x][y].bonus = 5;
                                    cells[x][y].repeatCount = 1;
                                    cells[x][y].addFlags(1201);
                                    cells[x][y].setAnimation(7, 8, false);
                                    // A slot of type 21 at blockRowIndex has its goal raised by
                                    // one for each new spreading block.
                                    if (abilitySlots[blockRowIndex * 3] == 21) {
                                        ++abilitySlots[blockRowIndex * 3 + 1];
                                    }
                                }

                                ++index;
                            }
                        }
                    }
                }

                // With no open neighbour to spread into, flag-8 neighbours of spreading cells
                // (mark 3) are promoted to candidate marks in moveMarks.
                if (count == 0) {
                    for (int y = 0; y < 20; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (moveMarks[x][y] == 1) {
                                if (x + 1 < 8 && moveMarks[x + 1][y] == 3) {
                                    moveMarks[x + 1][y] = 2;
                                }

                                if (x - 1 >= 0 && moveMarks[x - 1][y] == 3) {
                                    moveMarks[x - 1][y] = 2;
                                }

                                if (y + 1 < 20 && moveMarks[x][y + 1] == 3) {
                                    moveMarks[x][y + 1] = 2;
                                }

                                if (y - 1 >= 10 && moveMarks[x][y - 1] == 3) {
                                    moveMarks[x][y - 1] = 2;
                                }
                            }
                        }
                    }
                }
            }

            // Each end-of-turn pass while frozen takes one off freezeTimer and refreshes the
            // sprite of every spreading cell without flag 16.
            if (freezeTimer > 0) {
                --freezeTimer;

                for (i = 10; i < 20; i++) {
                    for (int x = 0; x < 8; x++) {
                        if (cells[x][i] != null && cells[x][i].hasFlag(128) && !cells[x][i].hasFlag(16)) {
                            cells[x][i].refreshSprite(true);
                        }
                    }
                }
            }

            // debugMode is cleared here, so it suppresses spreading for only one end-of-turn pass.
            debugMode = false;
            // This goal check also requires bonusTimer to be zero or more before the level counts
            // as won.
            if (abilitySlots[0] >= 0) {
                boolean allReached = true;
                for (int slot = 0; slot < 3; slot++) {
                    if (abilitySlots[slot * 3] >= 0 && abilitySlots[slot * 3 + 2] < abilitySlots[slot * 3 + 1]) {
                        allReached = false;
                    }
                }

                if (bonusTimer < 0) {
                    allReached = false;
                }

                if (allReached) {
                    levelActive = true;
                }
            }

            for (i = 10; i < 20; i++) {
                for (int x = 0; x < 8; x++) {
                    if (cells[x][i] != null) {
                        cells[x][i].hasFlag(128);

                        // Cells with flag 512 lose one bonus per turn. The breach only triggers
                        // while neither levelActive nor gameOver2 is set. Because of that, a goal
                        // reached in this same pass wins over a breach, and only the first breach
                        // pushes the board.
                        if (cells[x][i].hasFlag(512)) {
                            --cells[x][i].bonus;
                            cells[x][i].refreshSprite(true);
                            if (cells[x][i].bonus <= 0 && !levelActive && !gameOver2) {
                                baseBreached = true;
                                gameOver2 = true;

                                int popupX = boardX + x * cellWidth + (cellWidth >> 1);
                                int popupY = boardY + (i - 10) * cellHeight + (cellWidth >> 1);
                                enqueueDrawDefault(popupX, popupY, 4103, 4, 0, 999999, 1, 0, 0, false);
                                int strength = knockbackStrength;
                                int centerY = i;
                                int centerX = x;
                                // push every cell away from the breached one
                                for (int y = 10; y < 20; y++) {
                                    for (int col = 0; col < 8; col++) {
                                        int pushX = 0;
                                        int pushY = 0;
                                        if (col < centerX) {
                                            pushX = -strength;
                                        } else if (col > centerX) {
                                            pushX = strength;
                                        }

                                        if (y < centerY) {
                                            pushY = -strength;
                                        } else if (y > centerY) {
                                            pushY = strength;
                                        }

                                        nudgeCell(col, y, pushX, pushY);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // conveyor tiles (types 4..7) move the unit on top of them
            boolean moved = false;
            for (i = 0; i < 10; i++) {
                for (int x = 0; x < 8; x++) {
                    // Types 4 and 6 move a unit along x, and types 5 and 7 move it along y. The
                    // offset is set toward the source tile. For example, a type 4 unit moved to
                    // x+1 carries offsetX of minus one cellWidth, so it is still drawn on the tile
                    // it came from.
                    if (cellTypes[x][i] == 4 || cellTypes[x][i] == 5 || cellTypes[x][i] == 6 || cellTypes[x][i] == 7) {
                        int dx = 0;
                        int dy = 0;
                        int targetX = x;
                        int targetY = i;
                        switch (cellTypes[x][i]) {
                            case 4 -> {
                                dx = -1;
                                targetX = x + 1;
                            }
                            case 5 -> {
                                dy = -1;
                                targetY = i + 1;
                            }
                            case 6 -> {
                                dx = 1;
                                targetX = x - 1;
                            }
                            case 7 -> {
                                dy = 1;
                                targetY = i - 1;
                            }
                        }

                        // If the unit cannot go straight to its target, the code walks from this
                        // tile through adjacent conveyors that face back along the path until no
                        // step applies. The unit is placed on the last tile reached.
                        if (isFreeCell(x, i, cellTypes[x][i])) {
                            nextUnits[targetX][targetY + 10] = cells[x][i + 10];
                        } else {
                            // follow the chain of facing conveyors to its end
                            int chainY = i;
                            int chainX = x;
                            boolean chainEnd = false;

                            while (!chainEnd) {
                                if (isFreeCell(chainX, chainY, 5) && cellTypes[chainX][chainY + 1] == 7) {
                                    ++chainY;
                                    continue;
                                }
                                if (isFreeCell(chainX, chainY, 6) && cellTypes[chainX - 1][chainY] == 4) {
                                    --chainX;
                                    continue;
                                }
                                if (isFreeCell(chainX, chainY, 7) && cellTypes[chainX][chainY - 1] == 5) {
                                    --chainY;
                                    continue;
                                }
                                if (isFreeCell(chainX, chainY, 4) && cellTypes[chainX + 1][chainY] == 6) {
                                    ++chainX;
                                    continue;
                                }
                                chainEnd = true;
                            }

                            nextUnits[chainX][chainY + 10] = cells[x][i + 10];
                        }

                        if (cells[x][i + 10] != null) {
                            cells[x][i + 10].offsetX += dx * cellWidth;
                            cells[x][i + 10].offsetY += dy * cellHeight;
                        }

                        moved = true;
                    }
                }
            }

            // Second pass: each conveyor tile takes the unit written for it in nextUnits. Doing
            // the copy only after all destinations are planned keeps one move from feeding into
            // another in the same pass.
            for (i = 0; i < 10; i++) {
                for (int x = 0; x < 8; x++) {
                    if (cellTypes[x][i] == 4 || cellTypes[x][i] == 5 || cellTypes[x][i] == 6 || cellTypes[x][i] == 7) {
                        cells[x][i + 10] = nextUnits[x][i + 10];
                    }
                }
            }

            // Units moved by conveyors can form new matches, so the pending slots are drained and
            // matches are resolved again before the turn ends.
            if (moved) {
                boolean pending = true;

                while (pending) {
                    pending = hasPendingSlots();
                }

                if (findMatches()) {
                    resolveTurn();
                }

                resolveMatches();
            }

            findMatchGroup();
            // Latches the pass so it does not repeat. Resetting elapsedSinceBonus makes the
            // cascade sounds of the next turn start again from 19.
            canMoveA = true;
            elapsedSinceBonus = 0;
        }

        if (startBonus < 0) {
            int currentBonus = bonusTimer;
        }

        // Once the board reports empty, the combo is graded and then cleared, so each combo is
        // graded once. Counts up to 2 give level 0, 3 to 5 give level 1, and 6 or more give level
        // 2. For example, comboCount 4 gives level 1.
        if (isBoardEmpty() && comboCount > 0) {
            int level = 0;
            if (comboCount > 2) {
                level = 1;
            }

            if (comboCount > 5) {
                level = 2;
            }

            if (level == 0) {
                if (comboCount > 2) {
                    if (isPlaying(6)) {
                    }
                }
            } else if (level == 1) {
                if (isPlaying(6)) {
                }
            } else if (level == 2) {
                isPlaying(6);
            }

            comboCount = 0;
            comboTimer = 0;
        }
    }
}
