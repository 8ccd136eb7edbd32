/*
 * Runs the match and clear logic of a board 8 columns wide whose cells sit in rows 0 to 19, with
 * rows 10 to 19 forming the playfield. findMatches scans the playfield for horizontal, vertical,
 * crossing and square groups and records them in attackTable and matchGroups. Activating a cell
 * goes through activateCellWithDamage, which advances the actor, runs its special effect, damages
 * the tile under it and adds points to rentAmount with a popup. Special kinds activate their
 * neighbours or a square area through activateCell again, so one activation can spread across the
 * board. All state is static and shared, and the lazily created tables are reused and cleared on
 * each pass.
 */
import java.io.ByteArrayInputStream;

public final class Game extends Clock implements EmptyArrays {
    private static final int BOARD_COLS = 8;
    private static final int BOARD_ROWS = 20;
    /**
     * First playfield row; the tile tables are indexed by row minus this value.
     */
    private static final int BOARD_TOP = 10;

    private static int[] pairBuffer = new int[2];
    private static ByteArrayInputStream[] resourceStreams;
    public static Entity[] primaryEntities;
    public static Entity[] secondaryEntities;
    private static long startTime;
    private static int[] indexTable;
    private static int frameCount;
    private static int[] lookupTable;
    private static int[] valueTable;
    private static long lastUpdateTime;
    private static int rentAmount;
    private static int deathEffect;
    static int maxVelocity;
    private static boolean cellActivated;
    private static boolean gameOver;
    private static boolean bonusEnabled;
    private static int blockCount;
    static int cellHeight;
    static int cellWidth;
    private static int boardX;
    private static int boardY;
    /**
     * Actors indexed [column][row] over all 20 rows; most methods act only on rows 10 to 19.
     */
    private static Actor[][] cells;
    /**
     * Tile state of the playfield, indexed [column][row - BOARD_TOP]; damageCell lowers positive
     * values that are not blockedType or 4 to 7.
     */
    private static int[][] cellTypes;
    private static Sprite[][] animations;
    private static Sprite[][] backTiles;
    private static int[][] blockIds;
    /**
     * Flat records of five ints each: id, column, playfield row and direction (1 across, 2 down);
     * the fifth value is not read here.
     */
    private static int[] blockEntries;
    private static int blockSize;
    private static int blockedType;
    /**
     * Group id per [column][row] from the last findMatches pass, or 0 where no match covers the
     * cell.
     */
    private static int[][] attackTable;
    private static int[] matchGroups;
    /**
     * Marks cells reached by activateCellWithDamage; explodeArea clears it before each blast.
     */
    private static boolean[][] visited;
    private static int[][] cellExtra;
    private static boolean damageOverride;
    private static boolean damagePaused;
    private static int[] comboCounts;
    static boolean boardChanged;
    private static int fireCount;
    private static int rankCount;

    static boolean findMatches() {
        boolean match = false;

        // Created on first call and then reused; both tables are cleared at the start of each pass
        // so ids from the previous pass never linger.
        if (attackTable == null) {
        	attackTable = new int[8][20];
        }

        // Each match group takes five slots: id, x, y, shape, size.
        if (matchGroups == null) {
        	matchGroups = new int[200];
        }

        for (int index = 0; index < matchGroups.length; index++) {
        	matchGroups[index] = 0;
        }

        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
            	attackTable[col][row] = 0;
            }
        }

        // Group ids start at 1 because 0 in attackTable or in an id slot means empty.
        int c = 1;

        // Horizontal pass over playfield rows; a run grows while getCellType2 keeps returning the
        // same type, and a negative type never starts a run.
        for (int y = 10; y < BOARD_ROWS; y++) {
        	int x = 0;

            while (x < BOARD_COLS) {
                int t = getCellType2(x, y);
                int length = 1;

                if (t >= 0) {
                    for (; getCellType2(x + length, y) == t; length++)
                        ;
                }

                // Runs of three or more become shape 1 groups; x then jumps past the whole run, so
                // a run of five is one group rather than three overlapping ones.
                if (length >= 3) {
                    for (int offset = 0; offset < length; offset++) {
                    	attackTable[x + offset][y] = c;
                        match = true;
                    }

                    addMatchGroup(c, x, y, 1, length);
                    c++;
                }

                x += length;
            }
        }

        for (int x = 0; x < BOARD_COLS; x++) {
            int y = 10;
            while (y < BOARD_ROWS) {
                int t = getCellType2(x, y);
                int length = 1;

                if (t >= 0) {
                    for (; getCellType2(x, y + length) == t; length++)
                        ;
                }

                if (length >= 3) {
                    boolean merged = false;
                    for (int offset = 0; offset < length; offset++) {
                        // A cell already labelled by the horizontal pass means the two lines
                        // cross. Example: a row 12 run over columns 2 to 4 (group 1) and a column
                        // 3 run over rows 11 to 13 (group 2) both have size 3, so group 1's cells
                        // are relabelled 2, its record is wiped and a shape 3 record is added at
                        // (3, 12).
                        if (attackTable[x][y + offset] > 0) {
                            int oldGroup = attackTable[x][y + offset];
                            int oldCount = -1;
                            for (int slot = 0; slot < matchGroups.length; slot += 5) {
                                if (matchGroups[slot] == oldGroup) {
                                    oldCount = matchGroups[slot + 4];
                                    break;
                                }
                            }

                            // A crossing horizontal group is merged into this one.
                            if (oldCount <= 5 && length <= 5) {
                                for (int col = 0; col < BOARD_COLS; col++) {
                                    for (int row = 10; row < BOARD_ROWS; row++) {
                                        if (attackTable[col][row] == oldGroup) {
                                        	attackTable[col][row] = c;
                                        }
                                    }
                                }
                                for (int slot = 0; slot < matchGroups.length; slot += 5) {
                                    if (matchGroups[slot] == oldGroup) {
                                    	matchGroups[slot] = 0;
                                    	matchGroups[slot + 1] = 0;
                                    	matchGroups[slot + 2] = 0;
                                    	matchGroups[slot + 3] = 0;
                                    	matchGroups[slot + 4] = 0;
                                    }
                                }

                                // The size stored here is only the vertical length; the recount
                                // pass below replaces it with the true cell total.
                                addMatchGroup(c, x, y + offset, 3, length);
                                merged = true;
                            }
                        }

                        match = true;
                    	attackTable[x][y + offset] = c;
                    }

                    // A merged run already has its shape 3 record, so the shape 2 record is added
                    // only when no crossing was merged.
                    if (!merged)
                        addMatchGroup(c, x, y, 2, length);

                    c++;
                }

                y += length;
            }
        }

        // The size of each crossing group is recounted from attackTable; in the example above the
        // union covers 5 cells.
        for (int i = 0; i < matchGroups.length; i += 5) {
            if (matchGroups[i] > 0 && matchGroups[i + 3] == 3) {
                int j = 0;

                for (int y = 0; y < BOARD_ROWS; y++) {
                    for (int x = 0; x < BOARD_COLS; x++) {
                        if (attackTable[x][y] == matchGroups[i]) {
                            j++;
                        }
                    }
                }

                matchGroups[i + 4] = j;
            }
        }

        // Square pass: every 2x2 block of one type becomes a shape 4 group, and each same-type
        // cell directly beside the square's sides adds one to its size, so a square with two extra
        // cells has size 6.
        for (int y = 10; y < 20; y++) {
            int width;
            int horizontal;
            // x steps past the square and past any cells picked up on its right side; width is 2
            // only when a square was found.
            for (int x = 0; x < BOARD_COLS; x += width + horizontal) {
                int t = getCellType2(x, y);
                width = 1;
                horizontal = 0;
                int vertical = 0;

                if (t >= 0 && getCellType2(x + 1, y) == t && getCellType2(x, y + 1) == t && getCellType2(x + 1, y + 1) == t) {
                    width++;

                    for (int dx = 0; dx < 2; dx++) {
                        for (int dy = 0; dy < 2; dy++)
                        	attackTable[x + dx][y + dy] = c;
                    }

                    if (getCellType2(x, y - 1) == t && y - 1 >= 10) {
                    	attackTable[x][y - 1] = c;
                        vertical++;
                    }

                    if (getCellType2(x + 1, y - 1) == t && y - 1 >= 10) {
                    	attackTable[x + 1][y - 1] = c;
                        vertical++;
                    }

                    if (getCellType2(x + 2, y) == t && x + 2 <= 8) {
                    	attackTable[x + 2][y] = c;
                        horizontal++;
                    }

                    if (getCellType2(x + 2, y + 1) == t && x + 2 <= 8) {
                    	attackTable[x + 2][y + 1] = c;
                        horizontal++;
                    }

                    if (getCellType2(x + 1, y + 2) == t && y + 2 < 20) {
                    	attackTable[x + 1][y + 2] = c;
                        vertical++;
                    }

                    if (getCellType2(x, y + 2) == t && y + 2 < 20) {
                    	attackTable[x][y + 2] = c;
                        vertical++;
                    }

                    if (getCellType2(x - 1, y) == t && x - 1 >= 0) {
                    	attackTable[x - 1][y] = c;
                        horizontal++;
                    }

                    if (getCellType2(x - 1, y + 1) == t && x - 1 >= 0) {
                    	attackTable[x - 1][y + 1] = c;
                        horizontal++;
                    }

                    int count = 4 + (horizontal + vertical);
                    match = true;
                    addMatchGroup(c, x, y, 4, count);

                    c++;
                }
            }
        }

        return match;
    }

    /**
     * Stores the group in the first slot whose id is 0. The 200 ints give 40 slots, and once all
     * are taken further groups are dropped without notice.
     */
    private static void addMatchGroup(int c2, int x, int y, int i, int count) {
        for (int index = 0; index < matchGroups.length; index += 5) {
            if (matchGroups[index] == 0) {
            	matchGroups[index] = c2;
            	matchGroups[index + 1] = x;
            	matchGroups[index + 2] = y;
            	matchGroups[index + 3] = i;
            	matchGroups[index + 4] = count;
                return;
            }
        }

    }

    /**
     * Only actors with flag 16 are collected: the actor is advanced, 75 is added to rentAmount and
     * a popup with a 250 timer shows at the cell centre.
     */
    private static void collectItem(int x, int y) {
        if (cells[x][y] == null || !cells[x][y].hasFlag(16)) {
            return;
        }

        if (cells[x][y].hasFlag(16)) {
        	cells[x][y].advance();
            int n = 75;
            rentAmount += n;
            showScorePopup(n, boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 10) * cellHeight + (cellHeight >> 1), 250, cells[x][y].itemId);
            return;
        }
    }

    /**
     * Advances the actor only when it has flag 1024; releaseNeighbors is the caller here.
     */
    private static void releaseCell(int x, int y) {
        if (cells[x][y] == null || !cells[x][y].hasFlag(1024)) {
            return;
        }

        if (cells[x][y].hasFlag(1024)) {
        	cells[x][y].advance();
        	return;
        }
    }
	
/**
 * Hits the four neighbours of a kind 2 cell. When the tile under it is blockedType, items are
 * spawned on all four sides first. Effects are then drawn on this cell and on neighbours of kind
 * 1, and each neighbour is activated at once with Actor.baseTimer.
 */
private static void explodeCell(int x, int y) {
        boolean blocked = false;

        if (cellTypes[x][y - BOARD_TOP] == blockedType) {
            blocked = true;
        }

        if (blocked) {
        	spawnItem(x, y + 1);
        	spawnItem(x, y - 1);
        	spawnItem(x + 1, y);
        	spawnItem(x - 1, y);
        }

        if (cells[x][y] != null) {
        	enqueueDrawTimed(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0, false, 0, 8);
        }

        if (x > 0 && cells[x - 1][y] != null && cells[x - 1][y].kind == 1) {
        	enqueueDrawTimed(boardX + (x - 1) * cellWidth + (cellWidth >> 1), boardY + (y - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }

        if (x < 8 && x + 1 < BOARD_COLS && cells[x + 1][y] != null && cells[x + 1][y].kind == 1) {
        	enqueueDrawTimed(boardX + (x + 1) * cellWidth + (cellWidth >> 1), boardY + (y - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }

        if (y > 10 && cells[x][y - 1] != null && cells[x][y - 1].kind == 1) {
        	enqueueDrawTimed(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 1 - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }

        if (y < 20 && y + 1 < 20 && cells[x][y + 1] != null && cells[x][y + 1].kind == 1) {
        	enqueueDrawTimed(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y + 1 - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }
        // These calls can reach applyCellEffect on the neighbours, so one special cell can set off
        // a chain; off-board neighbours are rejected inside activateCellWithDamage.
        activateCell(x, y - 1, false, Actor.baseTimer);
        activateCell(x - 1, y, false, Actor.baseTimer);
        activateCell(x + 1, y, false, Actor.baseTimer);
        activateCell(x, y + 1, false, Actor.baseTimer);
    }

    /**
     * Activates every cell in the square of side 2 * radius + 1 around (x, y) except its four
     * corners, so radius 2 reaches 21 cells. Positions outside the board are still passed on, and
     * the callee filters them.
     */
    private static void explodeArea(int x, int y, int radius) {
        if (visited == null) {
            visited = new boolean[8][20];
        }

        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
            	visited[col][row] = false;
            }
        }

        int minX = x - radius;
        int maxX = x + radius;
        int minY = y - radius;
        int maxY = y + radius;
        boolean blocked = false;

        if (cellTypes[x][y - BOARD_TOP] == blockedType) {
            blocked = true;
        }

        for (int nx = minX; nx <= maxX; nx++) {
            for (int ny = minY; ny <= maxY; ny++) {
                // The corners of the square are left out.
                if (x - (radius - 1) <= nx && nx <= x + (radius - 1) || y - (radius - 1) <= ny && ny <= y + (radius - 1)) {
                    activateCell(nx, ny, false, Actor.baseTimer);
                    boolean valid = true;

                    // These bounds checks guard only the effect drawing; activation has already
                    // been requested for this position.
                    if (nx < 0 || nx >= 8) {
                        valid = false;
                    }

                    if (valid && (ny < 10 || ny >= 20)) {
                        valid = false;
                    }

                    if (valid && cells[nx][ny] == null) {
                        valid = false;
                    }

                    if (valid && cells[nx][ny].kind == 1) {
                    	enqueueDrawDefault(boardX + nx * cellWidth + (cellWidth >> 1), boardY + (ny - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0, false);
                    }
                }

                // When the centre tile is blockedType, items are spawned over the whole square,
                // corners included.
                if (blocked) {
                	spawnItem(nx, ny);
                }
            }
        }

        // The centre effect is drawn once, after the whole area has been handled.
        enqueueDrawTimed(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 10) * cellHeight + (cellWidth >> 1), 4103, 1, 0, 999999, 1, 0, 0, false, 0, 8);
    }

    /**
     * Adds (dx, dy) to the velocity of a resting cell and clamps each axis to plus or minus
     * maxVelocity. For example, with maxVelocity 4, a velocityX of 3 nudged by 2 becomes 4. Cells
     * with flag 1 or 16384, or already offset from their slot, are left alone. Rows 0 to 9 are
     * accepted as well.
     */
    private static void nudgeCell(int x, int y, int dx, int dy) {
        if (x < 0 || x >= 8) {
            return;
        }

        if (y < 0 || y >= 20) {
            return;
        }

        if (cells[x][y] == null) {
            return;
        }

        if (cells[x][y].hasFlag(1) || cells[x][y].hasFlag(16384)) {
            return;
        }

        if (cells[x][y].offsetX != 0) {
            return;
        }

        if (cells[x][y].offsetY != 0) {
            return;
        }

        cells[x][y].velocityX += dx;

        if (cells[x][y].velocityX > maxVelocity) {
        	cells[x][y].velocityX = maxVelocity;
        }

        if (cells[x][y].velocityX < -maxVelocity) {
        	cells[x][y].velocityX = -maxVelocity;
        }

        cells[x][y].velocityY += dy;

        if (cells[x][y].velocityY > maxVelocity) {
        	cells[x][y].velocityY = maxVelocity;
        }

        if (cells[x][y].velocityY < -maxVelocity) {
        	cells[x][y].velocityY = -maxVelocity;
        }
    }

    /**
     * Runs the effect of an activated actor's special kind. Kind 2 hits its four neighbours, and
     * kinds 3, 4 and 5 blast areas of radius 2, 3 and 6. Each first damages its own tile with
     * timer 0 and adds to rankCount. Actors in phase 5 or with flag 32768 do nothing, and other
     * kinds give a bonus of 0.
     */
    private static void applyCellEffect(int x, int y) {
        int n = boardX;
        int mdx = cellWidth;
        int cx = cellWidth;
        int n2 = boardY;
        int mdy = cellHeight;
        int cy = cellWidth;

        if (cells[x][y].phase == 5 || cells[x][y].hasFlag(32768)) {
            return;
        }

        int bonus = 0;

        switch (cells[x][y].kind) {
            case 2:
                comboCounts[0]++;

                damageCell(x, y, 0);

                explodeCell(x, y);
                bonus = 5;
                rankCount += 20;
                checkAutoAdvance();
                break;

            case 3:
                damageCell(x, y, 0);

                explodeArea(x, y, 2);
                bonus = 15;
                rankCount += 50;
                checkAutoAdvance();
                break;

            case 4:
                damageCell(x, y, 0);

                explodeArea(x, y, 3);
                bonus = 25;
                rankCount += 90;
                checkAutoAdvance();
                break;

            case 5:
                damageCell(x, y, 0);

                explodeArea(x, y, 6);
                bonus = 35;
                rankCount += 40;
                checkAutoAdvance();
                break;

            default:
                break;
        }

        // The bonus counts toward fireCount only while gameOver is set.
        if (gameOver) {
        	fireCount += bonus;
        }
    }

    /**
     * Returns 1000 when the tile can be damaged, and 0 outside the playfield, while paused without
     * override, or for tiles of blockedType or types 4 to 7. Timer 0 applies the hit now; any
     * other timer is only stored in cellExtra and leaves the type unchanged.
     */
    private static int damageCell(int x, int y, int timer) {
        if (x >= 8 || x < 0) return 0;
        if (y >= 20 || y < 10) return 0;
        if (damagePaused && !damageOverride) {
            return 0;
        }

        int popupValue = 0;

        if (cellTypes[x][y - 10] > 0) {
            if (
            		cellTypes[x][y - BOARD_TOP] != blockedType &&
            		cellTypes[x][y - BOARD_TOP] != 4 &&
            		cellTypes[x][y - BOARD_TOP] != 5 &&
            		cellTypes[x][y - BOARD_TOP] != 6 &&
            		cellTypes[x][y - BOARD_TOP] != 7) {
                popupValue += 1000;

                if (timer == 0) {
                	// Each hit lowers the type by one, and the animation played depends on whether
                	// the value reached is 0, 1 or 2.
                	cellTypes[x][y - BOARD_TOP]--;

                    if (animations[x][y - BOARD_TOP] != null) {
                        if (cellTypes[x][y - BOARD_TOP] == 0) {
                        	animations[x][y - BOARD_TOP].play(7, 1, true);

                            // When a tile reaches 0 with bonusEnabled, its block is looked up in
                            // blockEntries; if several entries share the id, the last one wins.
                            if (bonusEnabled) {
                                int blockId = blockIds[x][y - BOARD_TOP];
                                boolean complete = true;
                                int blockX = -1;
                                int blockY = -1;
                                int direction = -1;

                                for (int index = 0; index < blockEntries.length; index += 5) {
                                    if (blockEntries[index] == blockId) {
                                        blockX = blockEntries[index + 1];
                                        blockY = blockEntries[index + 2];
                                        direction = blockEntries[index + 3];
                                    }
                                }

                                // The block is complete once every cell it covers is cleared.
                                if (direction == 1) {
                                    // Direction 1 covers blockSize columns from blockX in row
                                    // blockY, and direction 2 covers blockSize rows from blockY in
                                    // column blockX; blockY is already a playfield row, so no
                                    // BOARD_TOP offset is taken.
                                    for (int col = blockX; col < blockX + blockSize; col++) {
                                        if (cellTypes[col][blockY] != 0) {
                                            complete = false;
                                        }
                                    }
                                } else if (direction == 2) {
                                    for (int row = blockY; row < blockY + blockSize; row++) {
                                        if (cellTypes[blockX][row] != 0) {
                                            complete = false;
                                        }
                                    }
                                }

                                // With no matching entry the block never counts as complete.
                                if (blockX == -1 || blockY == -1 || direction == -1) {
                                    complete = false;
                                }

                                if (complete) {
                                	backTiles[blockX][blockY].play(1, 1);

                                    int dx = 0;
                                    int dy = 0;

                                    // The effect is drawn one cell past the block's first cell
                                    // along its direction; with direction 1 and blockX 3 it is
                                    // centred on column 4.
                                    if (direction == 1) {
                                        dx = cellWidth;
                                    } else if (direction == 2) {
                                        dy = cellHeight;
                                    }

                                    enqueueDrawDefault(boardX + blockX * cellWidth + (cellWidth >> 1) + dx, boardY + blockY * cellHeight + (cellHeight >> 1) + dy, 4110, 3, 0, 999999, 1, 0, 0, false);
                                }

                                if (complete) {
                                	boardChanged = true;
                                    blockCount++;
                                }
                            }
                        } else if (cellTypes[x][y - BOARD_TOP] == 1) {
                        	animations[x][y - BOARD_TOP].play(1, 1, true);
                        } else if (cellTypes[x][y - BOARD_TOP] == 2) {
                        	animations[x][y - BOARD_TOP].play(1, -1, true);
                        }
                    }
                } else {
                	cellExtra[x][y - BOARD_TOP] = timer;
                }
            }

            }

        return popupValue;
    }

    /**
     * Activates with tile damage; the explosion paths call this form.
     */
    private static boolean activateCell(int x, int y, boolean delayed, int timer) {
        return activateCellWithDamage(x, y, delayed, timer, true);
    }

    /**
     * Activates and scores the actor at (x, y). An on-board actor is skipped, with no damage or
     * score, when it has flag 32768 or 16384, is in phase 2 or 3, or lacks flag 32. The result is
     * the actor's flag 4096, or false when no playfield actor stands there.
     */
    private static boolean activateCellWithDamage(int x, int y, boolean delayed, int timer, boolean withDamage) {
        boolean onBoard = true;

        if (x < 0 || x >= 8) {
            onBoard = false;
        }

        if (onBoard && (y < 10 || y >= 20)) {
            onBoard = false;
        }

        if (onBoard && cells[x][y] == null) {
            onBoard = false;
        }

        // Set on every call, even for off-board or empty positions.
        cellActivated = true;

        boolean result = true;
        int points = 0;

        if (onBoard) {
            result = cells[x][y].hasFlag(4096);

            if (cells[x][y].hasFlag(32768)) {
                return result;
            }

            if (cells[x][y].phase == 3 || cells[x][y].phase == 2 || cells[x][y].hasFlag(16384)) {
                return result;
            }

            if (!cells[x][y].hasFlag(32)) {
                return result;
            }

            // visited is still null if explodeArea has never run.
            if (visited != null) {
            	visited[x][y] = true;
            }

            int offset = 0;

            // A delayed activation only arms the actor with phase 2 and a countdown; because phase
            // 2 is rejected above, a second activation before it fires does nothing.
            if (delayed) {
            	cells[x][y].phase = 2;
            	cells[x][y].countdown = timer;
            } else {

                // The effects run only when the actor is less than one cell height from its slot
                // vertically, in this order: spread, advance, release neighbours, then the kind's
                // own effect.
                if (Math.abs(offset = cells[x][y].offsetY) < cellHeight) {
                    spreadExplosion(x, y, deathEffect);

                    cells[x][y].advance();

                    releaseNeighbors(x, y);

                    applyCellEffect(x, y);

                }

            }

            if (cells[x][y].hasFlag(512)) {
                points += 3000;
            }
        }

        // Damage applies even where no actor stands, because damageCell does its own bounds check
        // and adds 0 out of range.
        if (withDamage) {
            points += damageCell(x, y, timer);
        }

        // Example: an actor with flag 512 over a damageable tile scores 3000 + 1000 + 150 = 4150.
        // An empty playfield cell whose tile takes damage scores just 1000, shown with item id 5.
        if (onBoard) {
            points += 150;
            rentAmount += points;
            showScorePopup(points, boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 10) * cellHeight + (cellHeight >> 1), timer, cells[x][y].itemId);
        } else if (points > 0) {
            int px = boardX + x * cellWidth + (cellWidth >> 1);
            int py = boardY + (y - 10) * cellHeight + (cellHeight >> 1);
            
            rentAmount += points;
            showScorePopup(points, px, py, timer, 5);
        }

        if (onBoard) {
        	return result;
        }

        return false;
    }

    /**
     * Works only for actors with flag 4: each of the four playfield neighbours with flag 1024 is
     * released, and the result says whether any was.
     */
    private static boolean releaseNeighbors(int x, int y) {
        if (!cells[x][y].hasFlag(4)) {
            return false;
        }

        boolean released = false;
        
        if (x < 7 && cells[x + 1][y] != null && cells[x + 1][y].hasFlag(1024)) {
            releaseCell(x + 1, y);

            released = true;
        }

        if (x > 0 && cells[x - 1][y] != null && cells[x - 1][y].hasFlag(1024)) {
            releaseCell(x - 1, y);

            released = true;
        }

        if (y < 19 && cells[x][y + 1] != null && cells[x][y + 1].hasFlag(1024)) {
            releaseCell(x, y + 1);

            released = true;
        }

        if (y > 10 && cells[x][y - 1] != null && cells[x][y - 1].hasFlag(1024)) {
            releaseCell(x, y - 1);

            released = true;
        }

        return released;
    }

    /**
     * Calls settleColumn for every column, first with false and then with true, and counts the
     * true results. All 16 calls always run, so every column is processed even after an earlier
     * one reports true.
     */
    private static boolean hasPendingSlots() {
        int n = 0;

        for (int col = 0; col < BOARD_COLS; col++) {
            if (settleColumn(col, false)) {
                n++;
            }
        }

        for (int col = 0; col < BOARD_COLS; col++) {
            if (settleColumn(col, true)) {
                n++;
            }
        }

        if (n > 0) {
            return true;
        }

        return false;
    }

}
