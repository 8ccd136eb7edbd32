/**
 * Sets up and tracks one level of a grid game in static state. initLevel finds the level's header
 * row in the frame table and reads feature codes into abilitySlots. It builds an 8 by 10 board
 * from map rows 10 to 19, a bordered walkable grid and a centred board origin, and optionally lays
 * out randomly chosen blocks. It then creates tile sprites and resets timers and counters.
 * countBonusTiles depends on cells and the map, so initLevel calls it only after recreating cells.
 */
public final class Game extends Clock implements EmptyArrays {

    private static boolean active;
    public static Canvas[] sprites;
    public static Canvas[] sprites2;
    private static short[] levelData;
    private static boolean hideHints;
    public static int currentLevel2;
    static short[][][] spriteData;
    private static short[][][] tileData;
    public static Canvas[] cachedSprites;
    private static boolean menuFlagA;
    private static boolean menuFlagB;
    private static int[] rowCounts;
    private static int[][] activeBlockCells;
    private static boolean menuFlagC;
    private static boolean boardInit;
    private static int waveCount;
    private static boolean inputLocked;
    private static boolean drawMap;
    private static boolean showHints;
    private static boolean boardDirty;
    /**
     * Nine ints in three groups of three: [3i] is a feature code, [3i+1] its parameter and [3i+2]
     * is zeroed by initLevel; the codes and parameters come from columns 20 to 25 of the level's
     * header row.
     */
    public static int[] abilitySlots;
    private static int timeLeftSec;
    private static String[] scoreText;
    private static int bonusAccum;
    private static boolean blinkEnabled;
    private static boolean showMap;
    private static boolean showRules;
    private static int leftKey;
    private static int pendingSlot;
    private static Sprite currentDialog;
    /**
     * Four costs, each set to 1000 only when currentDialog is first created, so later levels keep
     * whatever values they hold.
     */
    private static int[] ammoCost;
    private static int cooldownTicks;
    private static boolean redrawNeeded;
    private static byte animPhase;
    private static byte animStep2;
    private static byte animIndex;
    private static int selRow;
    private static int selCol;
    static int hudRow;
    private static int bonusTimer;
    private static int baseBonus;
    private static int cursorLimit;
    private static int comboCount;
    private static int comboTicks;
    private static boolean baseBreached;
    private static int fadeStep;
    static int freezeTimer;
    /**
     * Six entries; initLevel fills them with -1 to mark each as empty.
     */
    private static int[] bonusCells;
    private static boolean canMoveA;
    private static boolean canMoveB;
    private static boolean animating;
    private static int comboTimer;
    private static int lastEvent;
    private static int levelTime;
    private static boolean gameOver2;
    private static boolean levelActive;
    static boolean hardMode;
    private static boolean allowFill;
    private static boolean bonusEnabled;
    private static int blockCount;
    private static int blockLimit;
    static int blinkFrames;
    static int blinkTimer;
    private static int blockRowIndex;
    static int bonusPoints;
    private static long startTime;
    private static int bonusTime;
    private static boolean bossPhase;
    private static int bonusLimit;
    static int cellHeight;
    static int cellWidth;
    private static int boardOriginX;
    private static int boardX;
    private static int boardOriginY;
    private static int boardY;
    /**
     * Actors indexed [x][y], 8 columns by 20 rows; initLevel replaces the array with an empty one
     * on every call.
     */
    private static Actor[][] cells;
    /**
     * Board cell kinds indexed [x][y], 8 by 10: -1 means no cell, -2 comes from map type 11,
     * blockedType marks blocked cells, and other values are the tile image value.
     */
    private static int[][] cellTypes;
    private static Sprite[][] animations;
    private static Sprite[][] backTiles;
    /**
     * For each board cell, the id of the chosen block covering it (slot index plus one), or 0.
     */
    private static int[][] blockIds;
    /**
     * Flat list of five-int groups (block id, x, y, direction, 0); a group whose first int is 0 is
     * free.
     */
    private static int[] blockEntries;
    /**
     * Up to 30 candidate block placements, each [x, y, orientation, used]; orientation 1 runs
     * along x, 2 along y, and 0 means the slot was never filled.
     */
    private static int[][] blockSlots;
    /**
     * For each cell, the candidate slot number covering it (slot index plus one), so later
     * candidates cannot overlap it.
     */
    private static int[][] blockOccupancy;
    private static int blockSize;
    private static int blockedType;
    private static Actor[][] nextUnits;
    private static int[][] cellExtra;
    private static int accelX;
    private static short[][] tileImages;
    private static byte[] tileWidths;
    private static byte[] tileHeights;
    private static int[][] cellTimers;
    private static int[] effectParams;
    private static boolean pendingCheck;
    private static int blockCellCount;
    private static boolean hasRowBonus;
    private static int placedCount;
    private static int filledCellCount;
    private static boolean showTitle;
    private static boolean hasHints;
    private static boolean boardReady;
    private static boolean drawEnabled;
    private static int bonusCount;
    private static int baseValue;
    private static int largeClears;
    private static boolean allowAll;
    private static boolean hasLines;
    static int[] scoreTable;
    private static int[] comboCounts;
    private static boolean loaded;
    /**
     * Walkable flags for a 12 by 14 grid that holds the 8 by 10 board offset by two cells on every
     * side.
     */
    private static boolean[][] walkable;
    private static int delayLeft;
    private static int elapsed;
    private static int dropDelay;
    private static int lifeStart;
    /**
     * Six entries, allocated once and reset to -1 at each level start.
     */
    private static int[] lastSeen;
    private static int alarmTimer;
    private static int alarmsLeft;
    private static int pendingLayer;
    private static boolean loadingDone;
    private static boolean flagA;
    private static boolean[] cheatFlags;
    private static int bankIdC;
    private static boolean bannerShown;
    private static boolean finished;
    private static int bonusTicks;
    private static short bonusCode;
    public static int levelNumber;

    /**
     * Counts map cells of type 36 in rows 0 to 19 of all 8 columns, skipping any cell that holds
     * an actor, and leaves the total in bonusCount; bonusCount is zeroed first, so each call
     * recounts from scratch.
     */
    private static void countBonusTiles() {
        bonusCount = 0;
        for (int y = 0; y < 20; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (cells[x][y] == null) {
                    switch (getCellType(x, y)) {
                        case 36:
                            ++bonusCount;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resets all per-level state for level levelNumber and sub-level accelX. The steps depend on
     * each other, so their order matters: hudRow must be found before any header column is read,
     * cellTypes must be built before walkable, bounds, blocks and sprites, and cells must be
     * recreated before countBonusTiles runs.
     */
    private static void initLevel() {
        loadSprites();
        // Resources from the previous load are released before the bank is refreshed, and
        // loadingDone is cleared so they are released only once.
        if (loadingDone) {
            releaseResources(false);
            loadingDone = false;
        }
        refreshBank(bankIdC);
        bonusCode = 0;
        flagA = false;
        redrawNeeded = false;
        int levelIndex = -1;
        canMoveA = true;
        bonusTicks = 0;
        canMoveB = true;
        baseBreached = false;
        fadeStep = 0;
        freezeTimer = 0;
        hudRow = -1;
        // find the row of the level table that starts the current level (rows marked 406)
        for (int row = 0; row < spriteData[1 + levelNumber].length; ++row) {
            // The frame table for a level is 1 + levelNumber.
            int table = 1 + levelNumber * 1;
            // levelIndex grows only when a row carries the 406 marker, because the &&
            // short-circuits. hudRow therefore becomes the row of the marker numbered accelX
            // counting from zero: with accelX 2 it is the third marked row. If there are fewer
            // markers, hudRow stays -1.
            if (getFrameValue(table, row, 0) == 406 && (levelIndex = levelIndex + 1) == accelX) {
                hudRow = row;
                break;
            }
        }
        initMenu();
        pendingLayer = -1;
        // Frame tables 19 and 22 are restored before the level's own values are applied to table
        // 19 at the end of this method.
        restoreFrames(19);
        restoreFrames(22);
        bonusCells = new int[6];
        for (int i = 0; i < bonusCells.length; ++i) {
            bonusCells[i] = -1;
        }
        abilitySlots = new int[9];
        showRules = false;
        loaded = true;
        boardReady = true;
        drawEnabled = true;
        blinkEnabled = true;
        showMap = false;
        showTitle = true;
        hasHints = false;
        Clock.random(10, 100);
        Clock.random(10, 100);
        int limit = bonusLimit;
        scoreTable = new int[6];
        comboCounts = new int[9];
        baseValue = 0;
        boardDirty = false;
        baseBonus = 0;
        baseBonus = 0;
        cursorLimit = 0;
        effectParams = new int[6];
        levelTime = 0;
        comboTimer = 0;
        lastEvent = 0;
        bonusTimer = 0;
        animating = true;
        currentLevel2 = -1;
        abilitySlots[0] = getFrameValue(1 + levelNumber * 1, hudRow, 20);
        abilitySlots[1] = getFrameValue(1 + levelNumber * 1, hudRow, 21);
        abilitySlots[3] = getFrameValue(1 + levelNumber * 1, hudRow, 22);
        abilitySlots[4] = getFrameValue(1 + levelNumber * 1, hudRow, 23);
        abilitySlots[6] = getFrameValue(1 + levelNumber * 1, hudRow, 24);
        abilitySlots[7] = getFrameValue(1 + levelNumber * 1, hudRow, 25);
        abilitySlots[5] = 0;
        abilitySlots[8] = 0;
        abilitySlots[2] = 0;
        bonusEnabled = false;
        hasRowBonus = false;
        hasLines = false;
        allowAll = false;
        bannerShown = false;
        // Each group's code switches a feature on. Code 17 enables block layout and takes
        // blockLimit from its parameter. Code 22 enables lines, and code 20 enables the row bonus.
        // Code 21 zeroes its parameter so that it can be counted up below, and it records its
        // group index in blockRowIndex.
        for (int i = 0; i < 3; ++i) {
            if (abilitySlots[i * 3] == 17) {
                bonusEnabled = true;
                blockCount = 0;
                blockLimit = abilitySlots[i * 3 + 1];
            }
            if (abilitySlots[i * 3] == 22) {
                hasLines = true;
                largeClears = 0;
            }
            if (abilitySlots[i * 3] == 18) {
                blinkFrames = 0;
            }
            if (abilitySlots[i * 3] == 20) {
                hasRowBonus = true;
                placedCount = 0;
            }
            if (abilitySlots[i * 3] == 21) {
                abilitySlots[i * 3 + 1] = 0;
                blinkTimer = 0;
                blockRowIndex = i;
            }
        }
        if (bonusEnabled) {
            boolean rowBonus = hasRowBonus;
        }
        animations = new Sprite[8][10];
        if (bonusEnabled) {
            // The block arrays are only allocated when block layout is on, sized to the 8 by 10
            // board and 30 candidate slots; blockEntries holds exactly blockLimit groups of five.
            backTiles = new Sprite[8][10];
            blockIds = new int[8][10];
            blockEntries = new int[5 * blockLimit];
            blockSlots = new int[30][4];
            blockOccupancy = new int[8][10];
        }
        blockCellCount = 0;
        filledCellCount = 0;
        // cellTypes is allocated once and overwritten in full on each level.
        if (cellTypes == null) {
            cellTypes = new int[8][10];
        }

        pendingCheck = false;
        // Board row y is taken from map row y + 10, so only map rows 10 to 19 shape the board.
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 8; ++x) {
                int[] column = cellTypes[x];
                int mapY = y + 10;
                int cellType = getCellType(x, mapY);
                int tileSet = rowOffset(levelNumber, accelX);
                byte width = tileWidths[tileSet];
                byte height = tileHeights[tileSet];
                // The tile value is the high byte of the 16-bit tile image entry, or 0 when the
                // cell lies outside the tile set's width or height.
                int tile = x < width && mapY < height ? tileImages[tileSet][mapY * width + x] >> 8 : 0;
                // Map types outside 0 to 62 and types 12, 13, 34 and 53 give no cell (-1), type 46
                // becomes blockedType, type 11 becomes -2, and every other type uses the tile
                // value.
                column[y] = !(cellType < 63) || !(cellType >= 0) ? -1 : switch (cellType) {
                    case 12, 13 -> -1;
                    case 46 -> blockedType;
                    case 34 -> -1;
                    case 53 -> -1;
                    case 11 ->
                            -2;
                    default ->
                            tile;
                };
                // blockCellCount counts only positive, non-blocked cells outside kinds 4 to 7, and
                // only when block layout is off. filledCellCount below also includes kind 0.
                if (cellTypes[x][y] > 0 && cellTypes[x][y] != blockedType && !bonusEnabled && cellTypes[x][y] != 4 && cellTypes[x][y] != 5 && cellTypes[x][y] != 6 && cellTypes[x][y] != 7) {
                    blockCellCount += 1;
                }
                if (cellTypes[x][y] >= 0 && cellTypes[x][y] != blockedType && cellTypes[x][y] != 4 && cellTypes[x][y] != 5 && cellTypes[x][y] != 6 && cellTypes[x][y] != 7) {
                    filledCellCount += 1;
                }
                // When the recorded group has code 21, each map cell of type 19 in rows 10 to 19
                // adds one to that group's parameter.
                if (getCellType(x, y + 10) != 19 || abilitySlots[3 * blockRowIndex] != 21) continue;
                abilitySlots[3 * blockRowIndex + 1] = abilitySlots[3 * blockRowIndex + 1] + 1;
            }
        }
        nextUnits = new Actor[8][20];
        // Groups with code 20 get filledCellCount as their parameter, so it reflects the finished
        // board.
        for (int i = 0; i < 3; ++i) {
            if (abilitySlots[i * 3] != 20) continue;
            abilitySlots[i * 3 + 1] = filledCellCount;
        }
        cellExtra = new int[8][10];

        if (walkable == null) {
            walkable = new boolean[12][14];
        }

        // the walkable grid has a border of two cells around the board
        for (int y = 0; y < 14; ++y) {
            for (int x = 0; x < 12; ++x) {
                // The outer two rows and columns are always unwalkable.
                if (y == 0 || y == 1 || y == 12 || y == 13 || x == 0 || x == 1 || x == 10 || x == 11) {
                    walkable[x][y] = false;
                    continue;
                }
                // An inner cell maps to board cell (x - 2, y - 2), and any negative cell kind
                // there is unwalkable.
                if (cellTypes[x - 2][y - 2] < 0) {
                    walkable[x][y] = false;
                    continue;
                }
                walkable[x][y] = true;
            }
        }
        // Bounding box of the used board. Each bound keeps the first match in its scan order and
        // stays -1 on an empty board. The column scans skip any negative kind, while the row scans
        // skip only -1, so -2 cells count towards minY and maxY.
        int minX = -1;
        int maxX = -1;
        int minY = -1;
        int maxY = -1;
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 10; ++y) {
                if (cellTypes[x][y] < 0 || minX != -1) continue;
                minX = x;
            }
        }
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (cellTypes[x][y] == -1 || minY != -1) continue;
                minY = y;
            }
        }
        for (int x = 7; x >= 0; --x) {
            for (int y = 0; y < 10; ++y) {
                if (cellTypes[x][y] < 0 || maxX != -1) continue;
                maxX = x;
            }
        }
        for (int y = 9; y >= 0; --y) {
            for (int x = 0; x < 8; ++x) {
                if (cellTypes[x][y] == -1 || maxY != -1) continue;
                maxY = y;
            }
        }
        // center the used part of the board
        int spareX = 8 - maxX - 1;
        int spareY = 10 - maxY - 1;
        boardX = boardOriginX;
        boardX = boardX + spareX * (cellWidth >> 1);
        boardX = boardX - minX * (cellWidth >> 1);
        boardY = boardOriginY;
        boardY = boardY + spareY * (cellHeight >> 1);
        boardY = boardY - minY * (cellHeight >> 1);
        if (bonusEnabled) {
            int slot = 0;
            int[] start = new int[3];
            int startX = 0;
            int startY = 0;
            boolean found = false;
            // find the first cell where a block fits horizontally or vertically
            for (int y = 0; y < cellTypes[0].length && !found; ++y) {
                int x = 0;
                while (x < cellTypes.length && !found) {
                    boolean fitsHorizontal = true;
                    boolean fitsVertical = true;
                    if (x < 6) {
                        for (int i = x; i < x + blockSize; ++i) {
                            if (cellTypes[i][y] == 1 || cellTypes[i][y] == 2) continue;
                            fitsHorizontal = false;
                        }
                    } else {
                        fitsHorizontal = false;
                    }
                    for (int i = y; i < y + blockSize; ++i) {
                        if (i >= 8 || fitsHorizontal || cellTypes[x][i] == 1 || cellTypes[x][i] == 2)
                            continue;
                        fitsVertical = false;
                    }
                    if (!fitsVertical && !fitsHorizontal || !fitsHorizontal && !fitsVertical) {
                        ++x;
                        continue;
                    }
                    if (fitsHorizontal) {
                        start[2] = 1;
                    } else {
                        start[2] = 2;
                    }
                    startX = x;
                    startY = y;
                    found = true;
                    break;
                }
            }
            start[0] = startX;
            start[1] = startY;
            int[] origin = start;
            int blockX = start[0];
            int blockY = origin[1];
            int orientation = origin[2];
            int nextId = 1;
            boolean fits = true;
            // place blocks row by row, alternating orientation when a row runs out
            while (blockY < 10) {
                if (orientation == 1) {
                    fits = true;
                    // Any cell that is occupied or not of kind 1 or 2 shifts blockX one cell right
                    // and clears fits. Once blockX reaches 6, layout moves to the next row at x 0
                    // and takes its start column and orientation from findFreeSlot.
                    for (int i = blockX; i < blockX + blockSize; ++i) {
                        if (blockX < 6) {
                            if (blockOccupancy[i][blockY] <= 0 && (cellTypes[i][blockY] == 1 || cellTypes[i][blockY] == 2)) {
                                continue;
                            }
                            ++blockX;
                        } else {
                            ++blockY;
                            blockX = 0;
                            orientation = 2;
                            if (blockY < 10) {
                                int[] next = findFreeSlot(blockY, 2);
                                blockX = next[0];
                                orientation = next[2];
                            }
                        }
                        fits = false;
                    }
                    if (fits) {
                        fits = true;
                        for (int i = blockX; i < blockX + blockSize; ++i) {
                            // The run is stamped with nextId in blockOccupancy and stored in slot
                            // nextId - 1 as not yet used.
                            blockOccupancy[i][blockY] = nextId;
                        }
                        blockSlots[nextId - 1][0] = blockX;
                        blockSlots[nextId - 1][1] = blockY;
                        blockSlots[nextId - 1][2] = orientation;
                        blockSlots[nextId - 1][3] = 0;
                        ++nextId;
                        // The next candidate starts one cell right; the occupancy check then
                        // rejects cells that overlap the block just placed.
                        ++blockX;
                    }
                } else if (orientation == 2) {
                    fits = true;
                    for (int i = 0; i < blockSize; ++i) {
                        // A vertical placement is only tried while blockY is below 8 and blockX is
                        // below 7; otherwise layout moves to the next row and hands orientation
                        // back to findFreeSlot.
                        if (blockY < 8 && blockX < 7) {
                            if (blockOccupancy[blockX][i + blockY] <= 0 && (cellTypes[blockX][i + blockY] == 1 || cellTypes[blockX][i + blockY] == 2)) {
                                continue;
                            }
                            ++blockX;
                        } else {
                            ++blockY;
                            blockX = 0;
                            orientation = 1;
                            if (blockY < 10) {
                                int[] next = findFreeSlot(blockY, 1);
                                blockX = next[0];
                                orientation = next[2];
                            }
                        }
                        fits = false;
                    }
                    if (fits) {
                        fits = true;
                        for (int i = blockY; i < blockY + blockSize; ++i) {
                            blockOccupancy[blockX][i] = nextId;
                        }
                        blockSlots[nextId - 1][0] = blockX;
                        blockSlots[nextId - 1][1] = blockY;
                        blockSlots[nextId - 1][2] = orientation;
                        blockSlots[nextId - 1][3] = 0;
                        ++nextId;
                        ++blockX;
                    }
                }
                if (!fits) {
                    fits = true;
                }
            }
            // Counts slots that received a placement; those are the ones numbered from zero
            // because slots fill in order.
            int slotCount = 0;
            for (int i = 0; i < blockSlots.length; ++i) {
                if (blockSlots[i][2] <= 0) continue;
                ++slotCount;
            }
            // mark blockLimit random slots as used
            for (int i = 0; i < blockLimit; ++i) {
                int pick = Clock.random(0, slotCount);
                while (blockSlots[pick][3] != 0) {
                    if (++pick >= slotCount) {
                        pick = 0;
                    }
                }
                blockSlots[pick][3] = 1;
            }
            int usedCount = 0;
            for (int i = 0; i < blockSlots.length; ++i) {
                if (blockSlots[i][2] <= 0) continue;
                ++usedCount;
            }
            // For each marked slot, this writes blockId (slot index plus one) along its run in
            // blockIds and places a back sprite on its first cell. The sprite gets transform 6
            // when the block runs along x. The slot is then stored in the first free group of
            // blockEntries.
            while (slot < usedCount) {
                if (blockSlots[slot][3] == 0) {
                    ++slot;
                    continue;
                }
                int blockId = slot + 1;
                int x = blockSlots[slot][0];
                int y = blockSlots[slot][1];
                int direction = blockSlots[slot][2];
                if (direction == 1) {
                    for (int i = x; i < x + blockSize; ++i) {
                        blockIds[i][y] = blockId;
                    }
                } else if (direction == 2) {
                    for (int i = y; i < y + blockSize; ++i) {
                        blockIds[x][i] = blockId;
                    }
                }
                backTiles[x][y] = new Sprite();
                backTiles[x][y].setImage(sprites[15]);
                Sprite back = backTiles[x][y];
                // Sprites sit at the cell's centre: with boardX 10, cellWidth 24 and x 3, back.x =
                // 10 + 72 + 12 = 94.
                back.x = boardX + cellWidth * x + (cellWidth >> 1);
                back.y = boardY + cellHeight * y + (cellHeight >> 1);
                backTiles[x][y].setFrame(0, -1);
                if (direction == 1) {
                    backTiles[x][y].setTransform(6);
                }
                for (int i = 0; i < blockEntries.length; i += 5) {
                    if (blockEntries[i] != 0) continue;
                    blockEntries[i] = blockId;
                    blockEntries[i + 1] = x;
                    blockEntries[i + 2] = y;
                    blockEntries[i + 3] = direction;
                    blockEntries[i + 4] = 0;
                    break;
                }
                ++slot;
            }
        }
        // Creates one sprite per board cell that needs one. Blocked cells use sprites[7] frame 0,
        // and kinds 4 to 7 use sprites[14] frames 32 to 39. Positive kinds use frame kind - 1, or
        // kind + 1 inside a block. Other zero or negative cells get no sprite.
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (cellTypes[x][y] <= 0 || cellTypes[x][y] == blockedType || cellTypes[x][y] == 4 || cellTypes[x][y] == 5 || cellTypes[x][y] == 6 || cellTypes[x][y] == 7) {
                    if (cellTypes[x][y] == blockedType) {
                        animations[x][y] = new Sprite();
                        animations[x][y].setImage(sprites[7]);
                        Sprite tile = animations[x][y];
                        tile.x = boardX + cellWidth * x + (cellWidth >> 1);
                        tile.y = boardY + cellHeight * y + (cellHeight >> 1);
                        animations[x][y].setFrame(0, -1);
                        continue;
                    }
                    if (cellTypes[x][y] != 4 && cellTypes[x][y] != 5 && cellTypes[x][y] != 6 && cellTypes[x][y] != 7)
                        continue;
                    animations[x][y] = new Sprite();
                    animations[x][y].setImage(sprites[14]);
                    Sprite tile = animations[x][y];
                    tile.x = boardX + cellWidth * x + (cellWidth >> 1);
                    tile.y = boardY + cellHeight * y + (cellHeight >> 1);
                    int frame = 32;
                    // Certain pairings of a cell's kind with findAdjacentMatch select frames 36 to
                    // 39: kind 4 next to 7 gives 36, and kind 4 next to 5 gives 37. An unpaired
                    // cell uses 32 to 35 by its own kind.
                    if (cellTypes[x][y] == 4 && findAdjacentMatch(x, y) == 7 || cellTypes[x][y] == 5 && findAdjacentMatch(x, y) == 6) {
                        frame = 36;
                    } else if (cellTypes[x][y] == 7 && findAdjacentMatch(x, y) == 6 || cellTypes[x][y] == 4 && findAdjacentMatch(x, y) == 5) {
                        frame = 37;
                    } else if (cellTypes[x][y] == 5 && findAdjacentMatch(x, y) == 4 || cellTypes[x][y] == 6 && findAdjacentMatch(x, y) == 7) {
                        frame = 38;
                    } else if (cellTypes[x][y] == 6 && findAdjacentMatch(x, y) == 5 || cellTypes[x][y] == 7 && findAdjacentMatch(x, y) == 4) {
                        frame = 39;
                    } else if (cellTypes[x][y] == 4) {
                        frame = 32;
                    } else if (cellTypes[x][y] == 6) {
                        frame = 33;
                    } else if (cellTypes[x][y] == 7) {
                        frame = 34;
                    } else if (cellTypes[x][y] == 5) {
                        frame = 35;
                    }
                    animations[x][y].setFrame(frame, -1);
                    continue;
                }
                animations[x][y] = new Sprite();
                animations[x][y].setImage(sprites[14]);
                Sprite tile = animations[x][y];
                tile.x = boardX + cellWidth * x + (cellWidth >> 1);
                tile.y = boardY + cellHeight * y + (cellHeight >> 1);
                if (blockIds[x][y] > 0) {
                    animations[x][y].setFrame(cellTypes[x][y] + 1, -1);
                    continue;
                }
                animations[x][y].setFrame(cellTypes[x][y] - 1, -1);
            }
        }
        rowOffset(levelNumber, accelX);
        // The level label is the level's base plus accelX: a base of 20 with accelX 3 shows "23".
        int levelLabel = OffsetTable.bases[levelNumber] + accelX;
        scoreText[0] = String.valueOf(levelLabel);
        comboCount = 0;
        comboTicks = 0;
        gameOver2 = false;
        active = false;
        clearInput();
        allocEffectCounts();
        loadActiveSlots();
        loadBonusSlots();
        // Math.max(3, 4) is always 4, which matches the four costs filled below.
        int ammoSlots = Math.max(3, 4);
        if (currentDialog == null) {
            currentDialog = new Sprite();
            currentDialog.setImage(cachedSprites[12]);
            ammoCost = new int[ammoSlots];
            ammoCost[0] = 1000;
            ammoCost[1] = 1000;
            ammoCost[2] = 1000;
            ammoCost[3] = 1000;
        }
        leftKey = -1;
        pendingSlot = -1;
        selRow = -1;
        selCol = -1;
        gameOver2 = false;
        levelActive = false;
        rowOffset(levelNumber, accelX);
        byte[] widths = tileWidths;
        byte[] heights = tileHeights;
        getRowCount();
        int rowHeight = cellHeight;
        // cells and cellTimers are rebuilt empty here, before countBonusTiles, so that count
        // includes every type 36 map cell in rows 0 to 19.
        cells = new Actor[8][20];
        cellTimers = new int[8][20];

        rowOffset(levelNumber, accelX);
        heights = tileHeights;
        countBonusTiles();
        // Header column 34 equal to 1 turns allowFill on; any other value turns it off.
        if (getFrameValue(1 + levelNumber * 1, hudRow, 34) == 1) {
            allowFill = true;
        } else {
            allowFill = false;
        }
        hardMode = true;

        // Header column 17 sets both bonusPoints and the time limit: a value of 90 gives
        // bonusPoints 90000 and timeLeftSec 90.
        bonusPoints = getFrameValue(1 + levelNumber * 1, hudRow, 17) * 1000;

        // When header column 6 is 1, hardMode is cleared and timeLeftSec becomes -1. bonusTime
        // then takes column 17 instead, plus 20 when cheatFlags[3] is set.
        if (getFrameValue(1 + levelNumber * 1, hudRow, 6) == 1) {
            bonusTime = getFrameValue(1 + levelNumber * 1, hudRow, 17);
            hardMode = false;
            if (cheatFlags != null && cheatFlags[3]) {
                bonusTime += 20;
            }
        }
        if (hardMode) {
            timeLeftSec = bonusPoints / 1000;
        } else {
            timeLeftSec = -1;
        }
        bossPhase = false;
        int accum = bonusAccum;

        delayLeft = 2500;
        dropDelay = 2000;
        elapsed = 0;
        cooldownTicks = 2000;
        lifeStart = 3;
        if (lastSeen == null) {
            lastSeen = new int[6];
        }
        for (int i = 0; i < 6; ++i) {
            lastSeen[i] = -1;
        }
        // hideHints is only ever set to true here, never cleared, so once level 19 is incomplete
        // at a level start it stays true.
        if (!isLevelComplete(19)) {
            hideHints = true;
        }
        alarmsLeft = 0;
        alarmTimer = 0;
        finished = false;
        animIndex = 0;
        animStep2 = 0;
        animPhase = 0;
        // When the third group's code is not -1, rows 3 to 10 of column 2 in table 19 are restored
        // from tileData. Otherwise, when the second group's code is not -1, each of those values
        // is raised by 30 from its current value.
        if (abilitySlots[6] != -1) {
            for (int i = 3; i <= 10; ++i) {
                setFrameValue(19, i, 2, tileData[19][i][2]);
            }
        }
        if (abilitySlots[3] != -1 && abilitySlots[6] == -1) {
            for (int i = 3; i <= 10; ++i) {
                setFrameValue(19, i, 2, getFrameValue(19, i, 2) + 30);
            }
        }
    }

}
