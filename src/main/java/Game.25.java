// This file is part 25 of 29 of the Game class. This part holds the per-frame update: scanning the
// board for possible moves, running the shuffle, alarm, hint and drop timers, and acting on pressed
// buttons and the selected bonus.
// Other parts hold the remaining members, so a member that looks unassigned, unused or undeclared
// here may be assigned, used or declared there.
// Used here, declared in other parts:
//   isBoardEmpty, placeBlockAt, enqueueDrawDefault, enqueueDraw, getCellType, isCellActive,
//   isCellSpecial, pickItem, hasMatchAt, requestState, setFrameValue, getFrameValue,
//   findSelectableFrame, getPressedKeyIndex, advanceTutorial, startEffect, activateCell,
//   activateCellWithDamage, showPopup, pauseGame, isLayoutValid, setState, setFlagState,
//   initMenuState, applyEffect, spreadExplosion, applyCellEffect, findMatchGroup,
//   updateDropFlags, hasPendingMoves, isTouchInRect, isActionInRect, handleSelection, endTurn
public final class Game extends Clock implements EmptyArrays
{
    /**
     * Not read in this part of the class.
     */
    public static FrameSet[] sprites2;
    private static String pendingText;

    public static MenuState gameState;
    
    private static long lastTickTime;
    private static String labelText;
    /**
     * While it is zero or less, cells can be selected even when isBoardEmpty reports false.
     */
    private static int cursorIdle;
    private static int[] rowOffsets;

    private static boolean paused;
    
    private static int lineCounter;
    /**
     * Entry 8 supplies the frames of the pointer effect shown under a hovered cell while a bonus
     * is selected.
     */
    public static FrameSet[] cachedSprites;
    private static int cameraY2;
    private static byte[] dirtyFlags2;
    private static int[] scoreTable2;
    private static String currentKey;
    private static int[] rowCounts;
    private static int[] rowOffsets2;
    /**
     * While true, updateGame does nothing and key 24 is not turned into a pause.
     */
    private static boolean inputLocked;
    private static String helpText;
    /**
     * Read with phaseOption and autoPlay to choose which buttons, keys and cells are allowed. For
     * example, phase 3 option 3 lets button 34 through, and phase 4 option 0 lets button 100
     * through.
     */
    private static int currentPhase;
    private static int phaseOption;
    /**
     * When set, most buttons are blanked, placement avoids a fixed set of cells, and cell
     * selection is limited to the cells in laneIndices.
     */
    private static boolean autoPlay;
    private static boolean inGame;
    /**
     * In autoPlay mode, holds two allowed cells as x,y pairs in entries 0–1 and 2–3. The value -1
     * in entry 0 lifts the restriction on selection.
     */
    private static int[] laneIndices;

    /**
     * Entry 0 being non-negative, together with an invalid layout, makes the game over check go
     * straight to state 5 once dropDelay has run out.
     */
    public static int[] abilitySlots;
    private static boolean showRules;
    /**
     * The bonus chosen to be used on the board, where -1 means none is selected. Button 100 and
     * the key shortcut set it to 3. Kinds 0 to 2 are cleared back to -1 as soon as a valid cell is
     * hovered.
     */
    private static int leftKey;
    /**
     * The ammo entry to charge once a bonus has been applied, where -1 means nothing is owed.
     */
    private static int pendingSlot;
    private static int cost;
    /**
     * Gives, for each slot index, the kind of action that slot performs while its columnActive
     * entry is set.
     */
    private static int[] activeSlots;


    /**
     * Quantities of the acquired bonuses
     */
    public static int[] ammo;
    /**
     * One flag per slot. A slot stays active until its work is used up: kinds 0 to 2 when
     * lifeStart reaches 0, kind 4 straight away.
     */
    private static boolean[] columnActive;
    private static int[] ammoCost;
    private static int pendingKind;
    /**
     * While true, hovering a cell never selects it.
     */
    private static boolean gridSnap;
    private static int selRow;
    private static int selCol;
    private static int bonusTimer;
    private static int comboTimer;
    /**
     * Countdown in milliseconds for a running shuffle. It is 0 when no shuffle is running, and a
     * new shuffle starts it at 500.
     */
    private static int fadeStep;
    private static int deathEffect;
    /**
     * Filled by findMatchGroup with cell coordinates as x,y pairs. Entries 0–3 are always used for
     * the hint, and entries 4–5 only when both are non-negative.
     */
    private static int[] bonusCells;
    
    private static boolean cheatOn;
    
    /**
     * Must be true before a board without moves can start a shuffle or, when allowFill is set, end
     * the board.
     */
    private static boolean canMoveA;
    private static boolean animating;
    private static boolean autoFire;
    
    /**
     * While it equals 210, the level-clear sequence waits, and only key 11 can zero levelTime.
     */
    private static int bannerTimer;
    private static int levelTime;
    /**
     * Marks the board as finished. Once set, it blocks buttons 34 and 100 and cell selection, and
     * it starts the end-of-board handling.
     */
    private static boolean gameOver2;
    /**
     * Chooses the counter that ends the board: bonusPoints reaching 0 when true, bonusTime
     * reaching 0 or less when false.
     */
    static boolean hardMode;
    /**
     * When true, the board ends once no free active cell is left, and no shuffle is done. When
     * false, a board without moves is shuffled instead.
     */
    private static boolean allowFill;
    
    /**
     * Clamped to 0 each frame. Reaching a negative value while phase2 is 2 sets bossEntered.
     */
    static int bonusPoints;
    
    /**
     * Count of extra bonuses. Each alarm adds one, and each one spent at level clear adds 3000 to
     * bonusTimer. Buttons 34 and 100 are blanked while it is 0.
     */
    private static int bonusTime;
    /**
     * True while extra bonuses are being spent at level clear. It keeps the one-per-frame special
     * item destruction from running.
     */
    private static boolean bossPhase;
    private static boolean bossEntered;
    
    /** time since the last hint was shown */
    private static int elapsedSinceBonus;
    
    /**
     * The game over check runs only while this is 2, and the end-of-board block is skipped while
     * it is 5.
     */
    private static int phase2;
    
    /**
     * The height of one board row
     */
    static int cellHeight;
    
    /**
     * Also used for the vertical half offset when effects are centred on a cell.
     */
    static int cellWidth;

    /**
     *  x position of the board
     */
    private static int boardX;
    /**
     * y position of the board
     */
    private static int boardY;
    /**
     * Indexed [x][y]. Columns 0 to 7 and rows 10 to 19 form the visible board, which matches the
     * y-10 offset used for cellTypes and for screen positions.
     */
    private static Actor[][] cells;
    /**
     * Indexed [x][y-10]. The value -1 marks a position with no cell. A value of 0 on an occupied
     * cell counts as free for the fill check, and a value above 0 on an empty position is a target
     * for bonus 3.
     */
    private static int[][] cellTypes;
    /**
     * Added to LevelData.bases[levelNumber]. A sum of 3 unlocks button 34 and a sum of 11 unlocks
     * button 100 without the matching collectedItems entry.
     */
    private static int accelX;
    /**
     * delay step between the cells removed by a bonus
     */
    static int lineHeight;
    private static boolean drawEnabled;
    private static boolean blinkEnabled;
    /**
     * Created on the first frame a bonus is hovered over a cell and reused after that. It is
     * replayed whenever it finishes, so it loops.
     */
    private static EffectAnim pointerEffect;
    /**
     * Countdown before the board leaves for state 5 or 6. It is clamped so it never goes below 0.
     */
    private static int dropDelay;
    /**
     * One timer shared by all active slots. It is reset to 200 after any slot acts, and otherwise
     * lowered by the frame time for each active slot.
     */
    private static int moveTimer;
    /**
     * Blocks still to be placed by slots of kinds 0 to 2. One block is placed per action.
     */
    private static int lifeStart;
    /**
     * Milliseconds until the next alarm. It is only counted down while alarmsLeft is not 0, and it
     * restarts at 600.
     */
    private static int alarmTimer;
    private static int alarmsLeft;
    /**
     * Toggled by buttons 68, 69 and 70 between -1 and 0, 1 or 2 respectively.
     */
    private static int pendingLayer;
    private static int animStep3;
    private static boolean loadingDone;
    private static boolean bannerShown;
    /**
     * Set by a kind 4 slot and cleared once button 34 has fired the armed slots.
     */
    private static boolean bombArmed;
    /**
     * True while the ammo[3] bonus has been taken but not yet used. It keeps button 100 from
     * taking a second charge, and it is cleared when bonus 3 hits a cell.
     */
    private static boolean scoreReset;
    /**
     * How many armed slots button 34 fires. A kind 4 slot sets it to 1.
     */
    private static int advanceCount;
    /**
     * Six entries, each an item id, or negative when the slot is empty.
     */
    private static int[] armedSlots;
    /**
     * Holds the result of the move scan: true when a possible move was found.
     */
    private static boolean noMatchesLeft;
    private static boolean finished;
    /**
     * Counts shuffles in a row without a move. It is reset whenever a move exists, and reaching 10
     * ends the board.
     */
    private static int bonusIndex;
    private static boolean animating2;
    private static short bonusCode;
    public static int levelNumber;
    public static boolean[] collectedItems;
    public static boolean debugMode2;

    /**
     * Runs once per frame and returns at once while inputLocked is set. The order of the stages
     * matters: the move scan sets noMatchesLeft before the shuffle and fill checks read it. The
     * button filtering decides whether board input is taken, through update, before the selection
     * scan runs. The game over check can set gameOver2 on the same frame that the end-of-board
     * block acts on it.
     */
    private static void updateGame()
    {
        //if progress board is running
        if (inputLocked)
            return;

        // whether the board takes input this frame
        boolean update = false;

        // here we fill the board using bonuses if needed
        if (isBoardEmpty() && !animating)
        {
            // Runs only while the board is idle. Each active slot acts when the shared timer has
            // run out.
            for (int i = 0; i < columnActive.length; i++)
            {
                if (columnActive[i])
                {
                    if (moveTimer <= 0)
                    {
                        final int type = activeSlots[i];
                        
                        switch (type)
                        {
                            // Kinds 0 to 2 place a block of kind 2+type, so kind 0 places kind 2
                            // and kind 2 places kind 4.
                            case 0:
                            case 1:
                            case 2:
                                if (lifeStart > 0)
                                {
                                    boolean found = false;
                                    int count = 0;
                                    int x = 0;
                                    int y = 0;
                                    
                                    // In autoPlay phase 3, a plus-shaped group of cells around
                                    // column 3, rows 10 to 13, is never chosen, so those cells
                                    // stay as they are.
                                    if (autoPlay && currentPhase == 3)
                                    {
                                        // Random cells are tried, and the loop gives up after 250
                                        // attempts if none can take the block.
                                        while (!found && (count < 250))
                                        {
                                            x = Clock.random(0, 8);
                                            y = Clock.random(10, 20);
                                            
                                            // keep these cells free
                                            if ((x == 3 && y == 10) || (x == 2 && y == 11) || (x == 3 && y == 11) || (x == 4 && y == 11) || (x == 5 && y == 11) || (x == 3 && y == 12) || (x == 3 && y == 13))
                                                found = false;
                                            else
                                                found = placeBlockAt(x, y, 2 + type, true);
                                            count++;
                                        }
                                    }
                                    else
                                    {
                                        // Outside autoPlay phase 3 any cell may be tried, with at
                                        // most 200 attempts.
                                        while (!found && (count < 200))
                                        {
                                            x = Clock.random(0, 8);
                                            y = Clock.random(10, 20);
                                            found = placeBlockAt(x, y, 2 + type, true);
                                            count++;
                                        }
                                    }
                                    
                                    // Draws at the centre of the last cell tried. For example,
                                    // with boardX 0, cellWidth 40 and x 2, the x position is 80+20
                                    // = 100. The y position uses row y-10.
                                    enqueueDrawDefault(boardX + (x*cellWidth) + (cellWidth>>1), boardY + (y-10)*cellHeight + (cellWidth>>1), 8, 10, 0, 999999, 1, 0, 0, false);
                                    
                                    lifeStart--;
                                }
                                else
                                    columnActive[i] = false;
                  
                                break;
                            // Kind 4 arms button 34 to fire one armed slot, then turns the slot
                            // off.
                            case 4:
                                bombArmed = true;
                                advanceCount = 1;
                                columnActive[i] = false;
                                break;
                            default:
                                break;
                        }
                        
                        moveTimer = 200;
                    }
                    else
                        moveTimer -= Clock.deltaTime;
                    
                    // update stays false here and is set only by the button checks further down.
                    update = false;
                } // slot active
            }
        }

        // =====================================================================
        // Move check
        // =====================================================================
        
        boolean moveFound;
        // Every way out of this labelled block sets moveFound. Each pattern breaks out with true,
        // and falling through to the end gives false. Neighbour offsets reach past the 8×10
        // window, for example x+3 up to 10 and y-1 down to 9.
        MOVE_CHECK:
        {
            // horizontal patterns
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    final int type = getCellType(x, y);
                    // A negative type means the cell holds nothing that can match, so it cannot
                    // start a pattern.
                    if (type < 0)
                        continue;
                    
                    if (getCellType(x + 1, y) == type)
                    {
                        // A pair at x and x+1 becomes three when a same-type active cell can move
                        // into x+2. For example, with (0,12) and (1,12) the same type and (2,11)
                        // the same type, swapping (2,11) with an active (2,12) completes the row.
                        if (((getCellType(x + 3, y) == type && isCellActive(x + 3, y))
                                || (getCellType(x + 2, y - 1) == type && isCellActive(x + 2, y - 1))
                                || (getCellType(x + 2, y + 1) == type && isCellActive(x + 2, y + 1))) && isCellActive(x + 2, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        // The same test mirrored to the left of the pair: a third cell at x-2, or
                        // above or below x-1, moving into x-1.
                        if (((getCellType(x - 2, y) == type && isCellActive(x - 2, y))
                                || (getCellType(x - 1, y - 1) == type && isCellActive(x - 1, y - 1))
                                || (getCellType(x - 1, y + 1) == type && isCellActive(x - 1, y + 1))) && isCellActive(x - 1, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                    }
                    else if (getCellType(x + 2, y) == type && ((getCellType(x + 1, y - 1) == type && isCellActive(x + 1, y - 1))
                            || (getCellType(x + 1, y + 1) == type && isCellActive(x + 1, y + 1))) && isCellActive(x + 1, y))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // vertical patterns
            for (int y = 10; y < 20; y++)
            {
                // The same three tests turned to columns, with y and x exchanged.
                for (int x = 0; x < 8; x++)
                {
                    final int type = getCellType(x, y);
                    if (type < 0)
                        continue;
                    
                    if (getCellType(x, y + 1) == type)
                    {
                        if (((getCellType(x, y + 3) == type && isCellActive(x, y + 3))
                                || (getCellType(x - 1, y + 2) == type && isCellActive(x - 1, y + 2))
                                || (getCellType(x + 1, y + 2) == type && isCellActive(x + 1, y + 2))) && isCellActive(x, y + 2))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (((getCellType(x, y - 2) == type && isCellActive(x, y - 2))
                                || (getCellType(x - 1, y - 1) == type && isCellActive(x - 1, y - 1))
                                || (getCellType(x + 1, y - 1) == type && isCellActive(x + 1, y - 1))) && isCellActive(x, y - 1))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                    }
                    else if (getCellType(x, y + 2) == type && ((getCellType(x - 1, y + 1) == type && isCellActive(x - 1, y + 1))
                            || (getCellType(x + 1, y + 1) == type && isCellActive(x + 1, y + 1))) && isCellActive(x, y + 1))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // two special cells side by side
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // Two special cells next to each other always count as a move.
                    if (isCellSpecial(x, y) && (isCellSpecial(x, y + 1) || isCellSpecial(x, y - 1) || isCellSpecial(x - 1, y) || isCellSpecial(x + 1, y)))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // a kind 5 cell next to an active one
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // A kind 5 cell with flag 2 counts as a move when any orthogonal neighbour
                    // holds a type and is active.
                    if (x >= 0 && x < 8 && y >= 10 && y < 20 && cells[x][y] != null && cells[x][y].hasFlag(2) && cells[x][y].kind == 5)
                    {
                        if (getCellType(x, y + 1) >= 0 && isCellActive(x, y + 1))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (getCellType(x, y - 1) >= 0 && isCellActive(x, y - 1))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (getCellType(x + 1, y) >= 0 && isCellActive(x + 1, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (getCellType(x - 1, y) >= 0 && isCellActive(x - 1, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                    }
                }
            }
            
            // any special cell left
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // As a last resort, a single special cell anywhere on the board is enough to
                    // count as a move.
                    if (isCellSpecial(x, y))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // Reached only when no pattern matched.
            moveFound = false;
        } // MOVE_CHECK
        
        noMatchesLeft = moveFound;

        // In fill mode the board ends either when no free active cell is left, or when no move
        // exists and canMoveA is set.
        if (allowFill)
        {
            boolean allFilled;
            CONTINUE_AUTO_FILL:
            {
                for (int y = 10; y < 20; y++)
                {
                    for (int x = 0; x < 8; x++)
                    {
                        // check if one active cell is free
                        if (cells[x][y] != null && cellTypes[x][y-10] == 0)
                        {
                            // A single occupied cell with a cellTypes value of 0 means the board
                            // is not yet full.
                            allFilled = false;
                            break CONTINUE_AUTO_FILL;
                        }
                    }
                }
                
                allFilled = true;
            } // CONTINUE_AUTO_FILL
            
            if (allFilled && !gameOver2)
            {
                // Ending by fill zeroes bonusTimer. The other ending leaves it as it is.
                bonusTimer = 0;
                gameOver2 = true;
            }
            else if (!noMatchesLeft && canMoveA && !gameOver2)
                gameOver2 = true;
        }
        else
        {
            // Any available move breaks the run of shuffles, so only back-to-back shuffles without
            // moves count toward 10.
            if (noMatchesLeft)
                bonusIndex = 0;
            
            // shuffle the hidden cells
            if (isBoardEmpty() && ((!animating && !noMatchesLeft && canMoveA && !gameOver2) || fadeStep != 0))
            {
                // The first frame starts the shuffle animation on every cell with flag 4 and arms
                // the 500 ms countdown.
                if (fadeStep == 0)
                {
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] != null && cells[x][y].hasFlag(4))
                                cells[x][y].startShuffle();
                        }
                    }

                    fadeStep = 500;
                    requestState(120, 2000);
                    
                    finished = false;
                    
                    // Pre-increment, so the tenth shuffle without a move in between ends the
                    // board. For example, a bonusIndex of 9 becomes 10.
                    if (++bonusIndex == 10)
                        gameOver2 = true;
                }
                else if ((fadeStep -= Clock.deltaTime) <= 0)
                {
                    Actor p = null;

                    // pick new items
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] == null || !cells[x][y].hasFlag(4))
                                continue;

                            p = cells[x][y];
                            // Cells with flag 512 or 8 get a new itemId but keep their current
                            // animation.
                            p.itemId = pickItem(-1);
                            
                            if (!p.hasFlag(512) && !p.hasFlag(8))
                            {
                                p.setAnimation(p.itemId, 0, true);
                                p.refresh();
                            }
                        }
                    }

                    // repick while the cell makes a match
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] == null || !cells[x][y].hasFlag(4))
                                continue;

                            p = cells[x][y];
                            boolean found = true;

                            while (found)
                            {
                                final int old = getCellType(x, y);
                                found = hasMatchAt(x, y);
                                
                                if (found)
                                {
                                    p.itemId = pickItem(old);
                                    
                                    if (!p.hasFlag(512) && !p.hasFlag(8))
                                    {
                                        p.setAnimation(p.itemId, 0, true);
                                        p.refresh();
                                    }
                                }
                            }
                        }
                    }

                    fadeStep = 0;
                }
            } // shuffle
        }

        // =====================================================================
        // Bonus system update
        // =====================================================================

        setFrameValue(22, 7, 18, 0);
        // Each alarm adds one extra bonus, draws an effect at the position stored in frame set 22,
        // entry 4, and waits 600 ms before the next alarm while alarmsLeft lasts.
        if ((alarmsLeft != 0) && ((alarmTimer -= Clock.deltaTime) < 0)) // alarm?
        {
            bonusTime++;
            enqueueDraw(getFrameValue(22,4,2), getFrameValue(22,4,3), 8, 6, 0, 10000, 1, 0, 0, false, 2);
            
            alarmTimer = 600;
            --alarmsLeft;
        }

        // =====================================================================
        // Buttons
        // =====================================================================
        
        int keyId = findSelectableFrame(22);
        // keyId is the id that findSelectableFrame reports for frame set 22. The checks below set
        // it to -1 when that button is not allowed on this frame.
        final int pressedKey = getPressedKeyIndex();
        
        // In autoPlay mode, unless debugMode2 is set, only three buttons get through: button 34 in
        // phase 3 option 3, button 100 in phase 4 option 0, and button 55.
        if (autoPlay && !debugMode2 && (currentPhase != 3 || phaseOption != 3 || keyId != 34) && (currentPhase != 4 || phaseOption != 0 || keyId != 100) && keyId != 55)
            keyId = -1;
        // With debugMode2 set, only button 100 is kept, and only outside autoPlay mode.
        if (debugMode2 && (autoPlay || keyId != 100))
            keyId = -1;
        if (bonusTime == 0 && (keyId == 100 || keyId == 34))
            keyId = -1;
        if (gameOver2 && (keyId == 34 || keyId == 100))
            keyId = -1;
        // update is worked out before key 24 is remapped, so a pause started by key 24 still
        // leaves update true on that frame.
        if (keyId != 55)
            update = true;
        if (pressedKey == 24 && !inputLocked)
            keyId = 55;
        
        // Button 34 needs its unlock, either through collectedItems[3] or through a level base
        // plus accelX of 3. autoFire is set even when nothing is armed.
        if (keyId == 34 && (collectedItems[3] || LevelData.bases[levelNumber] + accelX == 3))
        {
            if (bombArmed && armedSlots != null)
            {
                if (autoPlay && currentPhase == 3 && phaseOption == 3)
                    advanceTutorial(1);
                
                // indexes of the armed slots
                final int[] slots = new int[advanceCount];
                int used = 0;
                for (int i = 0; i < 6; i++)
                {
                    if (armedSlots[i] >= 0 && used < advanceCount)
                    {
                        slots[used] = i;
                        used++;
                    }
                }
                
                for (int i = 0; i < advanceCount; i++)
                {
                    final int item = armedSlots[slots[i]];
                    if (item < 0)
                        continue;
                    
                    startEffect(11, false);
                    
                    // remove every cell holding this item
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] != null && cells[x][y].itemId == item)
                            {
                                // The delay grows along the diagonals, so removals ripple out from
                                // the top-left corner. The same delay is given to the effect and
                                // to activateCell so the two stay in step.
                                enqueueDrawDefault(boardX + x*cellWidth + (cellWidth>>1), boardY + (y-10)*cellHeight + (cellWidth>>1), 4105, 23, 0, 999999, 1, 0, (x + y - 10) * lineHeight, false);
                                activateCell(x, y, true, (x + y - 10) * lineHeight);
                                cells[x][y].setRemoving(true);
                            }
                        }
                    }
                }
                
                bombArmed = false;
                bannerShown = false;
                advanceCount = 0;
            }
            
            autoFire = true;
        }
        
        // Button 100 needs its unlock, either through collectedItems[11] or through a base plus
        // accelX of 11.
        if (keyId == 100 && (collectedItems[11] || LevelData.bases[levelNumber] + accelX == 11))
        {
            startEffect(16, false);
            
            // Traced cases: when ammo[3] is negative, or is 0 with no charge taken, a popup shows
            // with cost ammoCost[3]. When ammo[3] is positive with no charge taken, one charge is
            // taken and bonus 3 is selected. When a charge is already taken, nothing happens.
            if (ammo[3] <= 0 && (ammo[3] != 0 || !scoreReset))
            {
                blinkEnabled = true;
                pendingKind = 3;
                showPopup(6, false, true, false, true, true, 8, 0, 0, "", null);
                cost = ammoCost[3];
            }
            else if (!scoreReset)
            {
                scoreReset = true;
                leftKey = 3;
                ammo[3]--;
                autoFire = true;
            }
        }
        
        if (keyId == 55)
            pauseGame(true);

        // clicking the same button again toggles it off
        switch (keyId)
        {
            case 68:
                if (pendingLayer == 0)
                {
                    startEffect(16, false);
                    pendingLayer = -1;
                }
                else
                {
                    startEffect(16, false);
                    pendingLayer = 0;
                }
                break;

            case 69:
                if (pendingLayer == 1)
                {
                    startEffect(16, false);
                    pendingLayer = -1;
                }
                else
                {
                    startEffect(16, false);
                    pendingLayer = 1;
                }
                break;

            case 70:
                if (pendingLayer == 2)
                {
                    startEffect(16, false);
                    pendingLayer = -1;
                }
                else
                {
                    startEffect(16, false);
                    pendingLayer = 2;
                }
                break;
                
            default:
                break;
        }

        if (bonusPoints < 0)
        {
            bonusPoints = 0;
            
            if (phase2 == 2)
                bossEntered = true;
        }

        // game over control
        if ((isBoardEmpty() && !animating) && ((hardMode && bonusPoints == 0) || (!hardMode && bonusTime <= 0)) && phase2 == 2 && !gameOver2)
        {
            comboTimer = 0;
            bonusPoints = 0;

            // With an invalid layout and abilitySlots[0] set, the board goes to state 5 here as
            // soon as dropDelay is 0. In every other case only gameOver2 is set, and the block
            // below decides.
            if (!isLayoutValid() && abilitySlots[0] >= 0)
            {
                gameOver2 = true;

                if (dropDelay <= 0)
                {
                    setState(5, false, false);
                    setFlagState(false);
                    initMenuState();
                }
            }
            else
                gameOver2 = true;
        }

        // Handle end-of-board win/loss
        END_CHECK:
        if (gameOver2 && phase2 != 5 && isBoardEmpty())
        {
            LEVEL_CLEARED:
            if (isLayoutValid())
            {
                comboTimer = 0;

                // showRules makes the clear request and effect happen only once per level clear.
                if (!showRules)
                {
                    showRules = true;
                    requestState(210, 4000);
                    applyEffect(3, false);
                }

                if ((Clock.getKeyCode() == 11) && (bannerTimer == 210) && (levelTime < 6000))
                    levelTime = 0;
                
                // Each frame of the clear sequence does one step: it destroys one flag 8 item or
                // places one extra bonus, then leaves through END_CHECK. The state changes only
                // once neither step is left to do.
                if (bannerTimer != 210)
                {
                    // check if there is a special item left
                    boolean update2;
                    CONTINUE_SPECIAL_CHECK:
                    {
                        // This search covers rows 0 to 19, but destruction below covers only rows
                        // 10 to 19. A flag 8 cell that exists only above row 10 reaches break
                        // LEVEL_CLEARED.
                        for (int y = 0; y < 20; y++)
                        {
                            for (int x = 0; x < 8; x++)
                            {
                                if (cells[x][y] != null && cells[x][y].hasFlag(8))
                                {
                                    update2 = true;
                                    break CONTINUE_SPECIAL_CHECK;
                                }
                            }
                        }
                        
                        update2 = false;
                    } // CONTINUE_SPECIAL_CHECK
                    
                    if (update2 && !bossPhase)
                    {
                        // destroy one special item per frame
                        for (int y = 10; y < 20; y++)
                        {
                            for (int x = 0; x < 8; x++)
                            {
                                if ((cells[x][y] == null) || !cells[x][y].hasFlag(8))
                                    continue;
                                
                                // One item per frame: the explosion spreads with deathEffect, the
                                // cell advances, its effect is applied, and the frame ends.
                                cells[x][y].clearFlags(32768);
                                spreadExplosion(x, y, deathEffect);
                                cells[x][y].advance();
                                applyCellEffect(x, y);
                                requestState(Clock.random(114, 117), 750);
                                break END_CHECK;
                            }
                        }
                        break LEVEL_CLEARED;
                    }
                    
                    // With no extra bonuses left, the block falls through to the countdown and the
                    // change of state.
                    if (bonusTime <= 0)
                        break LEVEL_CLEARED;
                    
                    bossPhase = true;
                    
                    // use up an extra bonus
                    if (bonusTime > 0)
                    {
                        // For example, a bonusTime of 3 is spent over three frames, adds 9000 to
                        // bonusTimer in total, and clears bossPhase on the third frame.
                        --bonusTime;
                        bonusTimer += 3000;
                    }
                    
                    int counter = 0;
                    boolean placed = false;
                    
                    // place a bonus at random location
                    while (placed == false)
                    {
                        final int x = Clock.random(0, 8);
                        final int y = Clock.random(10, 20);
                        
                        // The target must be an occupied cell without flag 8 that has flags 4 and
                        // 2. After 2000 random tries the loop stops even if nothing was placed.
                        if ((cells[x][y] != null) && !cells[x][y].hasFlag(8) && cells[x][y].hasFlag(4) && cells[x][y].hasFlag(2))
                        {
                            placeBlockAt(x, y, Clock.random(2, 3), true);
                            placed = true;
                        }
                        
                        if (++counter == 2000)
                            placed = true;
                    }
                    
                    if (bonusTime <= 0)
                        bossPhase = false;
                }
                
                break END_CHECK;
            } // level cleared.
            
            // Counts down only on frames that reach this point, that is, after the clear sequence
            // has nothing left to do, or when the layout is not valid.
            if ((dropDelay -= Clock.deltaTime) < 0)
                dropDelay = 0;

            if (dropDelay <= 0)
            {
                // A valid layout leads to state 6. Otherwise the board goes to state 5, and the
                // flag and menu state are reset.
                if (isLayoutValid())
                {
                    setState(6, false, false);
                }
                else
                {
                    setState(5, false, false);
                    setFlagState(false);
                    initMenuState();
                }
            }

            if (animStep3 != 0)
                drawEnabled = true;
            
            blinkEnabled = true;
        } // end-of-board handling

        // show a hint after a while
        if (isBoardEmpty() && !animating)
        {
            // Fires only on the frame the counter crosses 2500. For example, 2490 plus a 16 ms
            // frame gives 2506. findMatchGroup must also have found a group whose first cell is
            // set.
            if ((elapsedSinceBonus < 2500) && ((elapsedSinceBonus + Clock.deltaTime) >= 2500) && findMatchGroup() && (bonusCells[0] >= 0))
            {
                cells[bonusCells[0]][bonusCells[1]].setHint(1);
                cells[bonusCells[2]][bonusCells[3]].setHint(1);

                if ((bonusCells[4] >= 0) && (bonusCells[5] >= 0))
                    cells[bonusCells[4]][bonusCells[5]].setHint(1);

                // The counter restarts at 0 and then gets this frame's time added just below.
                elapsedSinceBonus = 0;
            }

            elapsedSinceBonus += Clock.deltaTime;
        }

        // Board input runs only while the board is not over and update is true, and then only when
        // the board is idle or cursorIdle has run out.
        if (!gameOver2 && ((isBoardEmpty() || cursorIdle <= 0) && update))
        {
            comboTimer = 0;
            updateDropFlags(false);

            // Re-reads the raw button id, without the autoPlay and debug filtering applied to
            // keyId.
            final int bonusId = findSelectableFrame(22);
            
            if (bonusId == 124)
            {
                if (hasPendingMoves())
                    startEffect(16, false);

                bonusCode = 0;
            }
            else if (bonusId == 125 && hasPendingMoves())
                startEffect(16, false);

            isTouchInRect(0, 0, Clock.screenWidth, Clock.screenHeight);

            // scan the board for a hovered cell to select
            LEFTKEY_CHECK:
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    final boolean b167 = isActionInRect(boardX + (cellWidth*x), boardY + (cellHeight*(y-10)), cellWidth-1, cellHeight-1) && !gridSnap;

                    // Selection applies only to cells with flag 2, and only while no bonus is
                    // selected.
                    if (b167 && (cells[x][y] != null) && cells[x][y].hasFlag(2) && leftKey == -1)
                    {
                        // In autoPlay mode, a cell other than the two in laneIndices, or any cell
                        // while inGame is false, clears the selection and stops the scan.
                        if (autoPlay && laneIndices[0] != -1 && ((((laneIndices[0] != x) || (laneIndices[1] != y)) && ((laneIndices[2] != x) || (laneIndices[3] != y))) || !inGame))
                        {
                            selRow = -1;
                            selCol = -1;
                            break LEFTKEY_CHECK;
                        }
                        
                        handleSelection(x, y, b167);
                    }
                } // for x
            } // for y

            // A key shortcut for autoPlay phase 4 option 0. Like button 100, it selects bonus 3,
            // but without checking ammo first.
            if ((Clock.isKeyPressed(11) || Clock.isKeyPressed(5)) && autoPlay)
            {
                switch (currentPhase)
                {
                    case 4:
                        if (phaseOption == 0)
                        {
                            endTurn();
                            scoreReset = true;
                            leftKey = 3;
                            --ammo[3];
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // animating2 is cleared here, so this request is made only once until it is set again.
        if (isBoardEmpty() && update && animating2 && !isLayoutValid())
        {
            animating2 = false;
            requestState(448, 2500);
        }

        // apply the selected bonus to the hovered cell
        if (leftKey != -1)
        {
            // Only cells under the action or touch point are handled, and each such cell is tested
            // against the selected bonus.
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    final int b173 = boardX + (cellWidth*x);
                    final int b174 = boardY + (cellHeight*(y - 10));
                    final boolean b176 = isActionInRect(b173, b174, cellWidth-1, cellHeight-1);
                    final boolean b177 = isTouchInRect(b173, b174, cellWidth-1, cellHeight-1);

                    if (!b176 && !b177)
                        continue;

                    if (pointerEffect == null)
                    {
                        pointerEffect = new EffectAnim();
                        pointerEffect.setFrames(cachedSprites[8]);
                        pointerEffect.play(10, 1);
                    }
                    
                    // check cell is active
                    if (cellTypes[x][y-10] != -1)
                    {
                        pointerEffect.x = boardX + (cellWidth*x) + (cellWidth>>1);
                        pointerEffect.y = boardY + (cellHeight * (y-10) + (cellHeight>>1));
                        pointerEffect.update(Clock.deltaTime);
                        if (pointerEffect.isFinished())
                            pointerEffect.play(10, 1);
                        
                        // cheatOn marks a cell that bonus 3 can act on: an empty position with
                        // cellTypes above 0, or a cell with flag 32. In autoPlay phase 4 option 1
                        // it is cleared on any cell other than the first laneIndices cell.
                        if (leftKey == 3 && ((cells[x][y] == null && cellTypes[x][y-10] > 0) || (cells[x][y] != null && cells[x][y].hasFlag(32))))
                            cheatOn = true;
                        
                        if (autoPlay && currentPhase == 4 && phaseOption == 1 && (laneIndices[0] != x || laneIndices[1] != y))
                            cheatOn = false;
                    }

                    if (cellTypes[x][y-10] != -1)
                    {
                        loadingDone = true;
                        
                        switch (leftKey)
                        {
                            // Kinds 0 to 2 have no board action here and are simply deselected.
                            case 0:
                            case 1:
                            case 2:
                                leftKey = -1;
                                break;

                            case 3:
                            {
                                // An empty position with a positive cellTypes value is activated
                                // directly.
                                if (cells[x][y] == null && cellTypes[x][y-10] > 0)
                                {
                                    activateCell(x, y, false, 0);
                                    leftKey = -1;
                                    scoreReset = false;
                                    break;
                                }
                                
                                if (cells[x][y] != null && cells[x][y].hasFlag(32))
                                {
                                    // In autoPlay mode, bonus 3 works only on the first
                                    // laneIndices cell in phase 4 option 1. Elsewhere the break
                                    // leaves the switch without using the bonus.
                                    if (autoPlay)
                                    {
                                        if (currentPhase != 4 || phaseOption != 1 || x != laneIndices[0] || y != laneIndices[1])
                                            break;

                                        setFrameValue(22, 35, 18, 0);
                                        endTurn();
                                    }

                                    if (cells[x][y].hasFlag(32768))
                                        cells[x][y].clearFlags(32768);
                                    
                                    // Kinds 6, 7 and 8 go through activateCellWithDamage with 250.
                                    // All other kinds are activated plainly.
                                    if ((cells[x][y].kind != 7) && (cells[x][y].kind != 8) && (cells[x][y].kind != 6))
                                        activateCell(x, y, false, 0);
                                    else
                                        activateCellWithDamage(x, y, false, 250, false);
                                    
                                    startEffect(6, false);
                                    
                                    leftKey = -1;
                                    scoreReset = false;
                                    break;
                                }
                                
                                // Neither target applies, so the scan moves to the next cell
                                // without charging pendingSlot.
                                continue;
                            }
                            
                            default:
                                break;
                        } // switch
                        
                        // Any break out of the switch reaches this point. Resetting to -1 makes
                        // sure the ammo entry is charged only once, even though the scan goes on
                        // over later cells.
                        if (pendingSlot >= 0)
                        {
                            ammo[pendingSlot]--;
                            pendingSlot = -1;
                        }
                    }
                }
            }
        }
    } // update
}
