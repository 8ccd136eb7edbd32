/*
 * Static, board-based puzzle game state and rules, built on Clock's drawing, form and message
 * helpers. Pieces live in an 8-column grid whose rows 10..19 map onto the 10 rows of cellTypes and
 * animations. convertPiece and spawnItem change single cells, and isFreeCell, findAdjacentMatch
 * and findFreeSlot read neighbouring cell types. finishStage, showStageResult and failStage drive
 * form 24, which shows the stage result, and they credit the bonusHundreds and bonusThousands
 * balances. spendCoins and spendStars later debit those same balances.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends Clock
        implements EmptyArrays
{
    public static SpriteData[] sprites;
    public static SpriteData[] effectSprites;
    private static short[] shortTable;
    private static int tickCount;
    private static long lastTime;
    private static Bitmap background;
    private static Graphics graphics;
    private static boolean inputHeld;
    private static int menuIndex;
    private static int[][] levelTable;
    private static int[] scoreTable;
    private static byte[] saveData;
    private static boolean redrawPending;
    private static int[] itemCounts;
    private static int[][] stageRewards;
    private static int[] slotValues;
    private static int[][] pathGrid;
    private static int[] stateValues;
    private static boolean inputLocked;
    private static boolean hintShown3;
    private static boolean exitFlag;
    public static int[] abilitySlots;
    private static int bonusTimer;
    static boolean resumeFlag;
    private static long startTime;
    private static int playCount;
    private static int bonusTime;
    static int cellHeight;
    static int cellWidth;
    private static int boardX;
    private static int boardY;
    /**
     * Indexed [column][row] with columns 0..7 and rows 10..19, which is the range convertPiece
     * accepts.
     */
    private static Piece[][] pieces;
    /**
     * Indexed [column][row - 10], so board row 10 is index 0; isFreeCell bounds it to 8 by 10.
     */
    private static int[][] cellTypes;
    /**
     * Uses the same [column][row - 10] indexing as cellTypes and holds the sprite drawn on each
     * cell.
     */
    private static Sprite[][] animations;
    private static int[][] blockOccupancy;
    private static int blockSize;
    private static int blockedType;
    /**
     * Group id per piece, in the same indexing as pieces; convertPiece compares it only when its
     * group argument is zero or more.
     */
    private static int[][] pieceGroups;
    private static int comboTimer2;
    private static int clearedCount;
    private static int stageIndex;
    private static int failCounter;
    private static boolean failed;
    private static int placedCount;
    /**
     * Indexed by a piece's color; convertPiece adds one for the color a piece had before it was
     * converted.
     */
    static int[] colorCounts;
    private static int alarmTimer;
    private static int alarmsLeft;
    private static boolean frameDrawn;
    private static boolean[] cheatFlags;
    private static boolean bonusEnabled2;
    private static boolean sequenceReset;
    /**
     * Holds six entries, all reset to -1 whenever checkSequence finishes or breaks the sequence.
     */
    private static int[] channelIds;
    private static int[] channelOrder;
    private static int channelIndex;
    private static int bonusThousands;
    private static int bonusHundreds;
    private static int rewardBonus;
    private static boolean bombArmed;
    private static int advanceCount;
    private static int resultTimer;
    public static int levelNumber;
    /**
     * Indexed by stageIndex; finishStage writes it only while stageIndex is below 105.
     */
    public static boolean[] rewardedStages;
    /**
     * Indexed by LevelData.stageOffsets[levelNumber] + comboTimer2, so each level's stages sit in
     * one flat array.
     */
    public static boolean[] completedStages;
    private static boolean resultShown;
    private static boolean stageEnded;

    // Turns the piece at (col, row) into the given type; a group below zero matches any group.
    private static boolean convertPiece(int col, int row, int type, int group, boolean flag)
    {
        if(col < 0 || col >= 8)
            return false;
        if(row < 10 || row >= 20)
            return false;
        if(group >= 0 && pieceGroups[col][row] != group)
            return false;
        if(pieces[col][row] == null)
            return false;
        if(pieces[col][row].hasFlag(8))
            return false;
        if(pieces[col][row].hasFlag(1))
            return false;
        if(pieces[col][row].pendingMoves > 0 && pieces[col][row].type != 10)
            return false;
        if(pieces[col][row].hasFlag(4096))
            return false;
        if(pieces[col][row].hasFlag(65536))
            return false;
        if(pieces[col][row].color == -1)
            return false;
        // This must run before the switch below, which sets the color to -1 for types 2..5.
        colorCounts[pieces[col][row].color]++;
        pieces[col][row].phase = 0;
        pieces[col][row].parent = null;
        pieces[col][row].child = null;
        pieces[col][row].updateFlags(42);
        pieces[col][row].state = 1;
        pieces[col][row].type = type;
        switch(type)
        {
            case 2:
                pieces[col][row].color = -1;
                pieces[col][row].setAnimation(10, 8, false);
                break;
            case 3:
                pieces[col][row].color = -1;
                pieces[col][row].setAnimation(10, 10, false);
                break;
            case 4:
                pieces[col][row].color = -1;
                pieces[col][row].setAnimation(10, 11, false);
                break;
            case 5:
                pieces[col][row].color = -1;
                pieces[col][row].setAnimation(10, 11, false);
                break;
            default:
                break;
        }
        // Every converted piece gets a delay of 5, whatever its new type.
        pieces[col][row].delay = 5;
        return true;
    }

    /**
     * Passes group -1, which turns off the group check in convertPiece.
     */
    private static boolean convertAnyPiece(int col, int row, int type, boolean flag)
    {
        return convertPiece(col, row, type, -1, true);
    }

    /**
     * Ends the play phase: state 7, running off, and the result counters reset. Form 24 then shows
     * a clear only when isLayoutValid() holds and bonusTimer is not negative. Worked example:
     * rewards {30, 2} with rewardBonus 1 give +30 to bonusHundreds and +3 to bonusThousands on a
     * first clear. A replay gives +3 only. playCount goes up on clears and failures alike.
     */
    private static void finishStage(boolean flag)
    {
        changeState(7, false, true);
        stageEnded = true;
        setRunning(false);
        resultTimer = 0;
        failCounter = 0;
        failed = false;
        resultShown = true;
        boolean cleared;
        showStageResult(cleared = isLayoutValid() && bonusTimer >= 0);
        // When form 24 is not ready, inputHeld is set; drawFrame clears it on its next call.
        if(!isFormReady(24))
            inputHeld = true;
        if(cleared)
        {
            // The stage is identified by levelNumber plus comboTimer2 and is marked completed
            // before the rewards are granted.
            rowOffset(levelNumber, comboTimer2);
            boolean wasCompleted = completedStages[LevelData.stageOffsets[levelNumber] + comboTimer2];
            completedStages[LevelData.stageOffsets[levelNumber] + comboTimer2] = true;
            // rewards from the first column are only granted on the first clear
            if(!wasCompleted)
            {
                clearedCount++;
                bonusHundreds += stageRewards[comboTimer2][0];
                if(stageIndex < 105)
                    rewardedStages[stageIndex] = true;
                setFormItem(24, 23, 18, 1);
                setFormItem(24, 25, 11, 1);
                setLabel(24, 23, "" + stageRewards[comboTimer2][0]);
            } else
            {
                setFormItem(24, 23, 18, 0);
                setFormItem(24, 25, 11, 0);
            }
            // The second reward column plus rewardBonus is added on every clear, not only on the
            // first.
            bonusThousands += stageRewards[comboTimer2][1] + rewardBonus;
            setLabel(24, 24, "" + (stageRewards[comboTimer2][1] + rewardBonus));
            showEffect(5, false);
        }
        updateProgress();
        playCount++;
    }

    /**
     * Rebuilds form 24 from scratch and then flips item 19 between two property settings. Success
     * sets property 18 to 0 and property 9 to 1; failure does the reverse. Failure also sets
     * failCounter to 65535 and raises failed.
     */
    private static void showStageResult(boolean success)
    {
        resetForm(24);
        prepareForm(24);
        if(success)
        {
            setFormItem(24, 19, 18, 0);
            setFormItem(24, 19, 9, 1);
            return;
        }
        failCounter = 65535;
        failed = true;
        setFormItem(24, 19, 18, 1);
        setFormItem(24, 19, 9, 0);
    }

    private static void failStage()
    {
        // Only raises resultTimer to 1501 and never lowers a larger value.
        if(resultTimer < 1501)
            resultTimer = 1501;
        failCounter = 65535;
        failed = true;
        setFormItem(24, 19, 18, 0);
        setRunning(false);
    }

    private void buildCheatMenu()
    {
        // Fills form 43 with fixed English labels, then writes the two toggle labels.
        setLabel(43, 1, "Cheat !");
        setLabel(43, 5, "Unlock All");
        setLabel(43, 16, "Instant Star");
        setLabel(43, 20, "Instant Coin");
        setLabel(43, 12, "Instant Extra");
        setLabel(43, 28, "End Game");
        setLabel(43, 24, "Power x100000");
        for(int i = 0; i < cheatFlags.length; i++)
        {
            if(i == 0)
                cheatFlags[i] = true;
            cheatFlags[i] = false;
        }

        if(cheatFlags[9])
            setLabel(43, 36, "showFPS : on");
        else
            setLabel(43, 36, "showFPS : off");
        if(cheatFlags[8])
            setLabel(43, 32, "Quest : on");
        else
            setLabel(43, 32, "Quest : off");
        for(int i = 0; i < cheatFlags.length; i++)
            if(i != 0)
                cheatFlags[i] = false;

    }

    /**
     * Returns at once when enabled is false; otherwise it always ends by opening screen 24.
     */
    private static void checkTriple(boolean enabled)
    {
        if(!enabled)
            return;
        boolean hasSlot = false;
        for(int i = 0; i < 3 && !hasSlot; i++)
        {
            int slot;
            if((slot = abilitySlots[i * 3]) == -1)
                continue;
            if(slot == 0)
                hasSlot = true;
            else
            if(slot > 0)
                hasSlot = true;
        }

        openScreen(24, false, 0, 0);
    }

    /**
     * On a clear it opens screen 24 and leaves the labelled block before the background is drawn.
     * Otherwise it may run checkTriple once and then blits the background.
     */
    private static void drawFrame(boolean redraw)
    {
        label0:
        {
            if(inputHeld)
                inputHeld = false;
            boolean cleared = isLayoutValid() && bonusTimer >= 0;
            rowOffset(levelNumber, comboTimer2);
            frameDrawn = true;
            if(cleared)
            {
                openScreen(24, false, 0, 0);
                break label0;
            }
            if(exitFlag)
            {
                // Swaps Clock's target to the off-screen graphics just for checkTriple and
                // restores screenGraphics right after, so later drawing goes to the screen again.
                Clock.setGraphics(graphics);
                checkTriple(cleared);
                Clock.setGraphics(Clock.screenGraphics);
                exitFlag = false;
            }
            Graphics g = Clock.screenGraphics;
            Bitmap bitmap = background;
            // 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so the background's top-left corner
            // sits at (0, 0).
            byte anchor = 20;
            Clock.drawBitmap(g, bitmap, 0, 0, anchor, true);
        }
    }

    /**
     * With toBonus set, amount goes to bonusTime, and while cheatFlags[5] is set each call also
     * arms the bomb and adds one to advanceCount. Otherwise amount goes to alarmsLeft and
     * alarmTimer is replaced by timer, not added to.
     */
    static void addBonus(int amount, boolean toBonus, int timer)
    {
        if(toBonus)
        {
            bonusTime += amount;
            if(cheatFlags != null && cheatFlags[5])
            {
                bombArmed = true;
                advanceCount++;
            }
        } else
        {
            alarmsLeft += amount;
            alarmTimer = timer;
        }
    }

    /**
     * Board rows 10..19 are accepted and shifted to 0..9 for cellTypes and animations. A new
     * sprites[7] animation is placed only when the cell does not already show sprites[7] and its
     * cellTypes entry is 0. The sprite is centred in the cell: boardX 4, cellWidth 20 and column 2
     * give x = 4 + 40 + 10 = 54.
     */
    private static void spawnItem(int col, int row)
    {
        if(col >= 8)
            return;
        if(col < 0)
            return;
        if(row >= 20)
            return;
        if(row < 10)
            return;
        row -= 10;
        Sprite s;
        if(animations[col][row] == null || (s = animations[col][row]).data != sprites[7])
            if(cellTypes[col][row] == 0)
            {
                cellTypes[col][row] = blockedType;
                animations[col][row] = new Sprite();
                animations[col][row].setData(sprites[7]);
                animations[col][row].x = boardX + cellWidth * col + (cellWidth >> 1);
                (s = animations[col][row]).y = boardY + cellHeight * row + (cellHeight >> 1);
                animations[col][row].play(0, -1);
                placedCount++;
            }
    }

    // Checks whether the neighbour in the given direction (4..7) holds one of the types 4..7.
    private static boolean isFreeCell(int col, int row, int cell)
    {
        // Directions 4..7 step right, down, left and up. Any other value leaves col and row
        // unchanged, so the cell itself is tested.
        switch (cell)
        {
            case 4:  col++; break;
            case 5:  row++; break;
            case 6:  col--; break;
            case 7:  row--; break;
        }
        if (col >= 8 || col < 0)   return false;
        if (row >= 10 || row < 0)  return false;
        if (cellTypes[col][row] != 4 && cellTypes[col][row] != 5
                && cellTypes[col][row] != 6 && cellTypes[col][row] != 7)
            return false;
        return true;
    }

    /**
     * Returns the type of the first neighbour that points back at this cell, checked in the order
     * below, left, above, right, or -1 when none does. For example, a neighbour below with type 7
     * (up) points here. Each array read is safe because isFreeCell has already checked the bounds
     * before && reaches it.
     */
    private static int findAdjacentMatch(int col, int row)
    {
        if (isFreeCell(col, row, 5) && cellTypes[col][row + 1] == 7) return 7;
        if (isFreeCell(col, row, 6) && cellTypes[col - 1][row] == 4) return 4;
        if (isFreeCell(col, row, 7) && cellTypes[col][row - 1] == 5) return 5;
        if (isFreeCell(col, row, 4) && cellTypes[col + 1][row] == 6) return 6;
        return -1;
    }

    // Looks for room for a block of blockSize cells on the given line; returns {start, line, orientation}.
    private static int[] findFreeSlot(int line, int orientation)
    {
        // The result is {start column, line, orientation}, where orientation 1 runs across the
        // line and 2 runs down.
        int[] result = new int[3];
        int    start      = 0;
        byte   fitsAcross = 1;
        byte   fitsDown   = 1;
        boolean found     = false;

        if (orientation == 1)
        {
            for (int i = 0; i < cellTypes.length && !found; i++)
                for (int j = i; j < i + blockSize; j++)
                {
                    if (i < 6)
                    {
                        if (blockOccupancy[i][line] <= 0
                                && (cellTypes[i][line] == 1 || cellTypes[i][line] == 2))
                        { start = i; found = true; }
                        else fitsDown = 0;
                    }
                }
        }
        if (orientation == 2)
        {
            for (int i = 0; i < cellTypes.length && !found; i++)
                for (int j = line; j < line + blockSize; j++)
                {
                    if (line < 8)
                    {
                        if (blockOccupancy[line][j] <= 0
                                && (cellTypes[line][j] == 1 || cellTypes[line][j] == 2))
                        { start = i; found = true; }
                        else found = false;
                    }
                }
        }

        if (found) { result[0] = start; result[1] = line; result[2] = orientation; return result; }

        int i = 0;
        while (i < cellTypes.length && !found)
        {
            fitsAcross = 1; fitsDown = 1;
            if (i < 6)
                for (int j = i; j < i + blockSize; j++)
                {
                    if (blockOccupancy[j][line] > 0
                            || (cellTypes[j][line] != 1 && cellTypes[j][line] != 2))
                        fitsAcross = 0;
                }
            else fitsAcross = 0;

            for (int j = line; j < line + blockSize; j++)
            {
                if (j >= 8) continue;
                if (fitsAcross == 0 && (blockOccupancy[i][j] > 0
                        || (cellTypes[i][j] != 1 && cellTypes[i][j] != 2)))
                    fitsDown = 0;
            }

            if ((fitsDown != 0 || fitsAcross != 0) && (fitsAcross != 0 || fitsDown != 0))
            {
                if (fitsAcross != 0) result[2] = 1; else result[2] = 2;
                start = i;
                break;
            }
            i++;
        }

        if (fitsAcross == 0 && fitsDown == 0) { result[0] = 0; result[1] = line + 1; result[2] = 1; }
        result[0] = start;
        result[1] = line;
        return result;
    }

    // Searches rows 35..49 of table 10 for the value and returns that row's column 6.
    static int findSlot(int value)
    {
        // Scans the 15 rows 35..49 of table 10 for value in column 1. A value found at idx 2
        // returns column 6 of row 37; if no row matches, -1 is returned.
        int idx = 0;
        while (idx < 15 && getFrameValue(10, idx + 35, 1) != value) idx++;
        return idx < 15 ? getFrameValue(10, idx + 35, 6) : -1;
    }

    private static boolean checkSequence()
    {
        // Only the entry at channelIndex is compared, and this method never advances channelIndex.
        // A match at index 5 completes the sequence, which copies sequenceReset into bonusEnabled2
        // and restarts. A mismatch restarts at once and returns false.
        if (channelIds[channelIndex] == channelOrder[channelIndex])
        {
            if (channelIndex == 5)
            {
                bonusEnabled2 = sequenceReset;
                channelIndex  = 0;
                channelIds    = new int[]{-1, -1, -1, -1, -1, -1};
            }
            return true;
        }
        else
        {
            channelIndex = 0;
            channelIds   = new int[]{-1, -1, -1, -1, -1, -1};
            return false;
        }
    }

    /**
     * A cost of zero or more is credited and returns true. A debit the balance covers is applied.
     * A larger debit leaves bonusThousands unchanged, shows message 5 with the shortfall and
     * returns false. Example: balance 10 and cost -25 report 15 missing. hintShown3 only changes
     * the sixth argument of the message.
     */
    private static boolean spendStars(int cost)
    {
        boolean result;
        int     balance = bonusThousands;

        if (cost >= 0)
        {
            balance += cost;
            result   = true;
        }
        else if (balance + cost < 0)
        {
            if (hintShown3)
                showMessage(5, false, true, false, true, true, 1, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-cost - balance)), null);
            else
                showMessage(5, false, true, false, true, false, 1, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-cost - balance)), null);
            result  = false;
        }
        else
        {
            balance += cost;
            result   = true;
        }
        bonusThousands = balance;
        return result;
    }

    /**
     * Follows the same rules as spendStars, applied to bonusHundreds and with 9 in place of 1 as
     * the message's seventh argument. Example: balance 5 and amount -8 report 3 missing, return
     * false and keep the balance at 5.
     */
    public static boolean spendCoins(int amount)
    {
        boolean result;
        int     balance = bonusHundreds;

        if (amount >= 0)
        {
            balance += amount;
            result   = true;
        }
        else if (balance + amount < 0)
        {
            if (hintShown3)
                showMessage(5, false, true, false, true, true, 9, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-amount - balance)), null);
            else
                showMessage(5, false, true, false, true, false, 9, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-amount - balance)), null);
            result  = false;
        }
        else
        {
            balance += amount;
            result   = true;
        }
        bonusHundreds = balance;
        return result;
    }

}
