/*
 * Keeps one game session in static fields and runs an in-stage overlay, slide-in bars, a pool of
 * block sprites and the save record. Each tick, updateScene scans the current stage's entries in
 * spriteData and reads their values from frame data set 50 + (currentPhase - 1); it may call
 * advancePhase or cancelPlayback. drawScene then renders layer 13 from the same state. The decay
 * methods must lower the countdown timers before the bar methods turn the remaining time into
 * pixel offsets. resetState and startNewSession rebuild the progress arrays that saveGame packs
 * into a fixed byte layout headed by parseVersionCode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so only one session exists at a time; deltaTime and screenGraphics are read
 * unqualified and come from the supertypes.
 */
public final class Game extends Clock implements EmptyArrays
{
    /**
     * Reset to stageHeaders[0] by resetState and stored in save byte 4, which keeps only the low 8
     * bits.
     */
    private static int stage;
    private static boolean isLoaded;
    private static int lives;
    private static int maxLives;
    private static long lastTick;
    public static MenuState player;
    private static int cursorIdle;
    private static int cursorBlink;
    private static boolean clipped;
    private static boolean bonusFlag;
    private static boolean paused;
    private static boolean isSaveDirty;
    private static boolean menuOpen;
    /**
     * Indexed [set][entry][field]: field 0 is an entry's type, and field 6 must be non-zero for
     * the scans to act on the entry.
     */
    static short[][][] spriteData;
    /**
     * Base values that applyBonuses adds offsets to, so repeated calls never accumulate.
     */
    private static short[][][] tileData;
    public static SpriteSheet[] cachedSprites;
    private static boolean gameOver;
    private static boolean timersFrozen;
    private static boolean spritesReady;
    private static boolean canvasEngine;
    private static int blinkPhase;
    private static boolean active;
    private static boolean cancelFlag;
    private static boolean busy;
    private static boolean hintShown;
    private static boolean fadeActive;
    private static int[] scoreTable2;
    /**
     * Compared against phaseOption as the upper limit in advancePhase.
     */
    private static int[] rowCounts;
    private static int[] rowOffsets2;
    private static boolean bulletFired;
    private static int[] stageHeaders;
    private static boolean inputLocked;
    private static String helpText;
    private static int timerA;
    private static int timerB;
    /**
     * Index of the current stage's entry list in spriteData.
     */
    private static int stageProgress;
    private static int stageEntryCount;
    /**
     * 0 disables updateScene and drawScene; otherwise it selects frame data set 50 + (currentPhase
     * - 1), so phase 1 reads set 50.
     */
    private static int currentPhase;
    private static int phaseOption;
    private static int stageScore;
    private static boolean autoPlay;
    private static boolean autoFire;
    private static boolean inGame;
    private static boolean demoMode;
    /**
     * Time of the last phase advance or autoplay start, used for a 500 ms guard in advancePhase.
     */
    private static long seedValue;
    private static int[] laneIndices;
    private static int barOffset;
    private static int barOffset2;
    private static int delayTimer;
    private static int timerB2;
    private static int barLength;
    private static int pauseFrames;
    private static int barMax;
    /**
     * Per-block countdown: while positive, the block's animation is frozen.
     */
    private static int[] lastMoveIds;
    private static AnimSprite[] blocks;
    private static Bitmap activePanel;
    private static Graphics activeGraphics;
    private static boolean drawBorder;
    private static boolean musicOn;
    private static boolean endingShown;
    private static byte[] saveHeader;
    private static boolean inputLocked2;
    public static int saveSlot;
    public static int[] abilitySlots;
    public static int[] ammo;
    private static boolean animOn;
    private static boolean effectReady;
    private static int[] bonusCells;
    private static boolean phaseChanged;
    private static long startTime;
    private static int comboTimer2;
    private static int elapsedSinceBonus;
    private static Cell[][] cells;
    private static int accelX;
    private static int accelY;
    private static int accelZ;
    private static int bonusThousands;
    private static int bonusHundreds;
    public static int cameraMode;
    public static BattleBoard board;
    public static boolean autoRepeat;
    public static boolean loadFlagC;
    private static int[] armedSlots;
    private static int rankCount;
    public static int levelNumber;
    public static boolean[] groupUnlocked;
    public static boolean[] floorVisited;
    public static boolean[] collectedItems;
    public static int gameMode;
    public static int cheatIndex;
    public static boolean debugMode2;
    private static boolean[] stageDone;
    public static boolean autoSave;

    // Formats the value with groups of three digits separated by spaces.
    private static String formatLong(long l) {
        if(l < 1000L) {
            return new StringBuffer().append("").append(l).toString();
        } else {
            String s = " ";
            String s1 = "";
            // Absolute value of the lowest three-digit group; l2 holds the remaining higher
            // groups.
            long l1 = l % 1000L >= 0L ? l % 1000L : -(l % 1000L);
            long l2;
            // Consumes groups from lowest to highest and prepends each one; 1234567 becomes "567",
            // then " 567", then "234 567", then "1 234 567".
            for(l2 = l / 1000L; l1 != 0L || l2 != 0L;)
                if(l1 < 10L) {
                    // Inner groups are zero-padded to three digits, so 1005 gives "005" and then
                    // "1 005".
                    s1 = new StringBuffer().append("00").append(l1 >= 0L ? l1 : -l1).append(s1).toString();
                    l1 = l2 % 1000L;
                    if((l2 /= 1000L) != 0L)
                        s1 = new StringBuffer().append(s).append(s1).toString();
                    else
                    if(l1 != 0L) {
                        // The highest group is written without padding, and l1 is zeroed so the
                        // loop ends once both parts are 0.
                        s1 = new StringBuffer().append(l1).append(s).append(s1).toString();
                        l1 = 0L;
                    }
                } else
                if(l1 < 100L) {
                    s1 = new StringBuffer().append("0").append(l1 >= 0L ? l1 : -l1).append(s1).toString();
                    l1 = l2 % 1000L;
                    if((l2 /= 1000L) != 0L)
                        s1 = new StringBuffer().append(s).append(s1).toString();
                    else
                    if(l1 != 0L) {
                        s1 = new StringBuffer().append(l1).append(s).append(s1).toString();
                        l1 = 0L;
                    }
                } else {
                    s1 = new StringBuffer().append(l1 >= 0L ? l1 : -l1).append(s1).toString();
                    l1 = l2 % 1000L;
                    if((l2 /= 1000L) != 0L)
                        s1 = new StringBuffer().append(s).append(s1).toString();
                    else
                    if(l1 != 0L) {
                        s1 = new StringBuffer().append(l1).append(s).append(s1).toString();
                        l1 = 0L;
                    }
                }

            return s1;
        }
    }

    private static void updateScene()
    {
        if(currentPhase == 0)
            return;
        if(!autoPlay)
            return;
        int i = 0;
        // -1 marks an unused slot; the slots are refilled as (row, column) pairs from type 412
        // entries.
        for(int j = 0; j < bonusCells.length; j++)
            bonusCells[j] = -1;

        // Each entry with a non-zero enable field is dispatched on its type, and its values come
        // from the same entry index k in the phase's frame data set.
        for(int k = 0; k < stageEntryCount; k++)
        {
            short word0 = spriteData[stageProgress][k][0];
            short word1 = spriteData[stageProgress][k][6];
            if(word1 != 0)
                switch(word0)
                {
                default:
                    break;

                case 413: // '\u019D'
                    // A non-negative field 7 becomes the text of layer 13, frame 2.
                    short word2 = getFrameValue(50 + (currentPhase - 1), k, 7);
                    if(word2 >= 0)
                        setLabel(13, 2, new StringBuffer().append("").append(shapeArabicText(word2)).toString());
                    getFrameValue(50 + (currentPhase - 1), k, 8);
                    break;

                case 416: // '\u01A0'
                    // Runs only once per advancePhase, which sets autoFire. Entries in [field 7,
                    // field 8] get field 6 = 0 and those in [field 9, field 10] get 1; values 3,
                    // 5, 6, 6 disable entries 3 to 5 and enable 6.
                    if(autoFire)
                    {
                        short word3 = getFrameValue(50 + (currentPhase - 1), k, 7);
                        short word4 = getFrameValue(50 + (currentPhase - 1), k, 8);
                        short word5 = getFrameValue(50 + (currentPhase - 1), k, 9);
                        short word6 = getFrameValue(50 + (currentPhase - 1), k, 10);
                        if(word3 >= 0)
                            for(int l1 = word3; l1 < word4 + 1; l1++)
                                setFrameValue(50 + (currentPhase - 1), l1, 6, 0);

                        if(word5 >= 0)
                            for(int i2 = word5; i2 < word6 + 1; i2++)
                                setFrameValue(50 + (currentPhase - 1), i2, 6, 1);

                        // Cleared before applyBonuses so later entries of this scan and later
                        // ticks do not repeat the toggle.
                        autoFire = false;
                        applyBonuses();
                    }
                    break;

                case 411: // '\u019B'
                    // inGame and demoMode each become true only when their field is exactly 1.
                    if(getFrameValue(50 + (currentPhase - 1), k, 7) == 1)
                        inGame = true;
                    else
                        inGame = false;
                    if(getFrameValue(50 + (currentPhase - 1), k, 12) == 1)
                        demoMode = true;
                    else
                        demoMode = false;
                    if(getFrameValue(50 + (currentPhase - 1), k, 6) == 1)
                    {
                        // The four lane indices are replaced only when field 6 of the phase set is
                        // 1; otherwise they keep earlier values.
                        laneIndices[0] = getFrameValue(50 + (currentPhase - 1), k, 8);
                        laneIndices[1] = getFrameValue(50 + (currentPhase - 1), k, 9);
                        laneIndices[2] = getFrameValue(50 + (currentPhase - 1), k, 10);
                        laneIndices[3] = getFrameValue(50 + (currentPhase - 1), k, 11);
                    }
                    break;

                case 412: // '\u019C'
                    if(getFrameValue(50 + (currentPhase - 1), k, 9) != 1 || i >= bonusCells.length)
                        break;
                    // Stores the field 7 and field 8 values as the next pair, advancing i by two.
                    bonusCells[i] = getFrameValue(50 + (currentPhase - 1), k, 7);
                    i++;
                    bonusCells[i] = getFrameValue(50 + (currentPhase - 1), k, 8);
                    i++;
                    break;
                }
        }

        // Targets are refreshed only while input is unlocked, and only selection of frame 2
        // triggers an action below.
        refreshTargets(13, !inputLocked);
        int j1 = findSelectableFrame(13);
        switch(j1)
        {
        case 2: // '\002'
            // Action by phase: 1 with option 1 cancels, 2 and 13 do nothing, 3 with option 2
            // advances, 4 with option 2 cancels, and 5 or more with option 0 cancels. Phase 13 is
            // caught by the earlier branch, so the ≥5 rule never sees it.
            if(currentPhase == 1)
            {
                if(phaseOption == 1)
                    cancelPlayback(1);
            } else
            if(currentPhase == 2 || currentPhase == 13)
            {
            } else
            if(currentPhase == 3)
            {
                if(phaseOption == 2)
                    advancePhase();
            } else
            if(currentPhase == 4)
            {
                if(phaseOption == 2)
                    cancelPlayback(1);
            } else
            if(currentPhase >= 5)
            {
                if(phaseOption == 0)
                    cancelPlayback(1);
            }
            if(currentPhase == 1)
                if(phaseOption == 0)
                    elapsedSinceBonus = 0;
            // Called for every selection except in demo mode, and never in phase 1.
            if(!demoMode && currentPhase != 1)
                cutscene(16, false);
            break;
        }
        if(spriteData[13][5][12] == 2)
            blinkPhase = 0;
        // Frame 5 field 9 is written by drawScene from demoMode, so this choice between 56 and 43
        // follows the previous frame's draw.
        short word7 = getFrameValue(13, 5, 9);
        if(word7 == 0)
            setFrameValue(13, 2, 7, 56);
        else
            setFrameValue(13, 2, 7, 43);
    }

    private static void drawScene()
    {
        if(currentPhase == 0)
            return;
        if(!autoPlay)
            return;
        if(inputLocked)
        {
            return;
        } else
        {
            // Phase 3 with option 2 or 3, or phase 4 with option 0 or 1, switches frames 1 and 2
            // to alternate values. The else branch restores only frame 1; frame 2's field 7 is
            // rewritten by updateScene every tick.
            if(currentPhase == 3 && (phaseOption == 2 || phaseOption == 3) || currentPhase == 4 && (phaseOption == 0 || phaseOption == 1))
            {
                setFrameValue(13, 1, 8, 160);
                setFrameValue(13, 2, 3, 188);
                setFrameValue(13, 2, 7, 47);
            } else
            {
                setFrameValue(13, 1, 8, 54);
            }
            drawLayer(13, false, 0, 0);
            // highlights marked cells during the second half of every second
            boolean flag = false;
            if(System.currentTimeMillis() % 1000L > 500L)
                flag = true;
            for(int i = 0; i < stageEntryCount; i++)
            {
                short word0 = spriteData[stageProgress][i][0];
                short word1 = spriteData[stageProgress][i][6];
                if(word1 != 0)
                    switch(word0)
                    {
                    default:
                        break;

                    case 412: // '\u019C'
                        // Unlike updateScene, these coordinates are read from the stage's own set,
                        // stageProgress, and index the cells grid.
                        short word2 = getFrameValue(stageProgress, i, 7);
                        short word3 = getFrameValue(stageProgress, i, 8);
                        if(flag)
                            cells[word2][word3].sprite.animation.setPalette(1);
                        cells[word2][word3].render();
                        // Palette 0 is restored right after rendering so the highlight does not
                        // carry into other draws of the cell.
                        cells[word2][word3].sprite.animation.setPalette(0);
                        break;
                    }
            }

            updateCursorSprite();
            if(demoMode)
                setFrameValue(13, 5, 9, 0);
            else
                setFrameValue(13, 5, 9, 1);
            if(autoPlay && !debugMode2)
            {
                int k = 7;
                drawImageConfig(22, k, 0, 0);
            }
            if(currentPhase == 1 && phaseOption == 1)
            {
                drawFrameToScreen(22, 43);
                drawFrameToScreen(22, 46);
                // Drawn as "value2/value1", for example "3/5" when abilitySlots[2] is 3 and
                // abilitySlots[1] is 5.
                drawText(new StringBuffer().append("").append(abilitySlots[2]).append("/").append(abilitySlots[1]).toString(), 22, 49);
            }
            if(currentPhase == 3 && phaseOption >= 2)
            {
                drawMenuBorder(22, 11);
                for(int l = 12; l < 32; l++)
                    drawFrameToScreen(22, l);

                // A non-zero value in slot 0 moves to the first empty slot among the six; with {7,
                // 3, 0, …}, slot 2 becomes 7 and slot 0 is cleared.
                int i1 = -1;
                if(armedSlots != null)
                    i1 = armedSlots[0];
                if(i1 != 0)
                {
                    for(int k1 = 0; k1 < 6; k1++)
                        if(armedSlots[k1] == 0)
                        {
                            armedSlots[k1] = i1;
                            break;
                        }

                    armedSlots[0] = 0;
                }
                armedSlots[0] = 0;
            }
            if(currentPhase == 4 && phaseOption < 2)
            {
                drawMenuBorder(22, 34);
                setFrameValue(22, 35, 18, 1);
                // Shows ammo[3] in frame 35 after setting that frame's field 18 to 1.
                drawText(new StringBuffer().append("").append(ammo[3]).toString(), 22, 35);
            }
            return;
        }
    }

    private static void applyBonuses()
    {
        for(int j = 0; j < stageEntryCount; j++)
        {
            short word0 = spriteData[stageProgress][j][0];
            short word1 = spriteData[stageProgress][j][6];
            if(word1 != 0)
                switch(word0)
                {
                default:
                    break;

                case 413: // '\u019D'
                    // A non-zero field 9 shifts field 3 of frames 1 to 5 of layer 13 from its base
                    // in tileData; base 100 with offset 8 gives 108. A zero restores the base.
                    short word2 = getFrameValue(50 + (currentPhase - 1), j, 9);
                    if(word2 != 0)
                    {
                        for(int k = 1; k < 6; k++)
                            setFrameValue(13, k, 3, tileData[13][k][3] + word2);

                    } else
                    {
                        for(int l = 1; l < 6; l++)
                            setFrameValue(13, l, 3, tileData[13][l][3]);

                    }
                    break;
                }
        }

    }

    private static void advancePhase()
    {
        // Ignores calls within 500 ms of seedValue, so one long press cannot skip several options.
        if(seedValue + 500L >= System.currentTimeMillis())
            return;
        if(phaseOption >= stageScore)
        {
            return;
        } else
        {
            // Setting autoFire makes the next updateScene apply the range toggles of type 416
            // entries for the new option.
            phaseOption++;
            autoFire = true;
            seedValue = System.currentTimeMillis();
            if(!demoMode)
                cutscene(16, false);
            blinkPhase = 0;
            phaseChanged = true;
            return;
        }
    }

    private static void cancelPlayback(int i)
    {
        phaseChanged = true;
        // Stops autoplay, so updateScene and drawScene return early until beginAutoPlay runs
        // again.
        autoPlay = false;
        resetTouch();
        inGame = false;
        // Only slot 0 is marked unused here; the other slots are cleared on the next updateScene
        // scan.
        bonusCells[0] = -1;
        findMatchGroup();
        elapsedSinceBonus = 0;
    }

    private static void beginAutoPlay()
    {
        if(currentPhase <= 0)
            return;
        // Autoplay is refused when the item at OffsetTable.bases[levelNumber] + accelX is already
        // collected.
        if(collectedItems[OffsetTable.bases[levelNumber] + accelX])
        {
            return;
        } else
        {
            autoPlay = true;
            // Starting the clock here makes advancePhase wait 500 ms before its first step.
            seedValue = System.currentTimeMillis();
            if(currentPhase == 3)
                rankCount = 90;
            return;
        }
    }

    private static void decayTimersA()
    {
        // Each timer drops by the frame's deltaTime and is clamped at 0, so the bar formulas never
        // see negative time.
        delayTimer -= deltaTime;
        if(delayTimer < 0)
            delayTimer = 0;
        timerB2 -= deltaTime;
        if(timerB2 < 0)
            timerB2 = 0;
        pauseFrames -= deltaTime;
        if(pauseFrames < 0)
            pauseFrames = 0;
    }

    private static void decayTimersB()
    {
        timerA -= deltaTime;
        if(timerA < 0)
            timerA = 0;
        timerB -= deltaTime;
        if(timerB < 0)
            timerB = 0;
    }

    private static void updateBarOffsets(boolean flag)
    {
        // Slide-in (flag true) maps remaining time to an offset that starts at barLength,
        // overshoots to -10 at 125, rebounds to 4 at 75 and settles at 0. With barLength 200, a
        // delayTimer of 150 gives 210 * 25 / 75 - 10 = 60. Requires barLength ≠ 125.
        int l = barLength;
        int k1 = barMax - 25;
        if(flag)
        {
            if(delayTimer > 125)
                barOffset = (l + 10) * (delayTimer - 125) / (l - 125) - 10;
            else
            if(delayTimer > 75 && delayTimer <= 125)
                barOffset = -14 * (delayTimer - 75) / 50 + 4;
            else
            if(delayTimer >= 0 && delayTimer <= 75)
                barOffset = 4 * delayTimer / 75;
            // barOffset2 follows the same curve from timerB2; the early returns only skip the end
            // of the method.
            if(timerB2 > 125)
            {
                barOffset2 = (l + 10) * (timerB2 - 125) / (l - 125) - 10;
                return;
            }
            if(timerB2 > 75 && timerB2 <= 125)
            {
                barOffset2 = -14 * (timerB2 - 75) / 50 + 4;
                return;
            }
            if(timerB2 >= 0 && timerB2 <= 75)
            {
                barOffset2 = 4 * timerB2 / 75;
                return;
            }
        } else
        {
            // Slide-out: from barMax down to barMax - 25 the offset goes from 0 to -10, then
            // climbs to barLength as pauseFrames reaches 0.
            if(k1 < pauseFrames)
            {
                barOffset = 10 * (pauseFrames - k1) / (barMax - k1) - 10;
                return;
            }
            if(pauseFrames >= 0)
            {
                barOffset = (-10 - l) * pauseFrames / k1 + l;
                return;
            }
        }
    }

    private static void updateBarTimerOffset(boolean flag)
    {
        if(flag)
        {
            // Slide-in from 300 at timerA 300 to -10 at 75, back to 5 at 25, then to 0.
            if(timerA > 75)
                barOffset = 310 * (timerA - 75) / 225 - 10;
            else
            if(timerA > 25 && timerA <= 75)
                barOffset = -15 * (timerA - 25) / 50 + 5;
            else
            if(timerA >= 0 && timerA <= 25)
                barOffset = 5 * timerA / 25;
            return;
        }
        // Slide-out: 0 at timerB 300, -10 at 275, then out to 300 as timerB reaches 0.
        if(timerB > 275)
        {
            barOffset = 10 * (timerB - 275) / 25 - 10;
            return;
        }
        if(timerB >= 0)
        {
            barOffset = -310 * timerB / 275 + 300;
            return;
        } else
        {
            return;
        }
    }

    private static void updateBarOrReset(boolean flag, boolean flag1)
    {
        if(flag)
            updateBarTimerOffset(flag1);
        else
            barOffset = 0;
    }

    // Draws the sprite and restores its position afterwards.
    static void paintSprite(AnimSprite sprite1)
    {
        if(sprite1 == null)
            return;
        int i = sprite1.posX;
        int j = sprite1.posY;
        // Whatever draw() does to posX and posY is undone, so each frame starts from the stored
        // position; null is ignored.
        sprite1.draw();
        sprite1.posX = i;
        sprite1.posY = j;
    }

    private static void createSprites()
    {
        // The arrays are allocated once, but all 150 sprites are rebuilt on every call and share
        // cachedSprites[6], which must already be loaded.
        if(lastMoveIds == null)
            lastMoveIds = new int[150];
        if(blocks == null)
            blocks = new AnimSprite[150];
        for(int i = 0; i < 150; i++)
        {
            blocks[i] = new AnimSprite();
            blocks[i].setSource(cachedSprites[6]);
            // -1 is not positive, so a new block animates on its first update.
            lastMoveIds[i] = -1;
        }

    }

    private static void updateBlocks()
    {
        if(blocks == null)
            createSprites();
        // A block with a positive countdown is held, and its countdown is lowered and clamped.
        // From 30 with deltaTime 16 it goes to 14 and then 0, and the block resumes on the
        // following tick.
        for(int i = 0; i < blocks.length; i++)
            if(blocks[i] != null && lastMoveIds[i] <= 0)
                blocks[i].update(deltaTime);
            else
            if(lastMoveIds[i] > 0)
            {
                lastMoveIds[i] -= deltaTime;
                if(lastMoveIds[i] < 0)
                    lastMoveIds[i] = 0;
            }

    }

    private static void clearLastMoveIds()
    {
        // Zeroing every countdown lets all blocks resume animating on the next updateBlocks.
        if(lastMoveIds != null)
            for(int i = 0; i < 150; i++)
                lastMoveIds[i] = 0;

    }

    private static void drawActivePanel()
    {
        if(activePanel == null)
        {
            return;
        } else
        {
            drawBitmap(screenGraphics, activePanel, 0, 0, 20, true);
            return;
        }
    }

    private static void releaseGraphics()
    {
        activePanel = null;
        activeGraphics = null;
    }

    private static void resetState()
    {
        lives = 0;
        maxLives = 0;
        musicOn = false;
        endingShown = false;
        isLoaded = true;
        // Progress arrays are reallocated at fixed sizes (5, 105, 105) that saveGame's byte layout
        // relies on; stageDone is cleared in place, so it must already exist.
        if(stage != stageHeaders[0])
            stage = stageHeaders[0];
        drawBorder = false;
        bonusThousands = 0;
        bonusHundreds = 0;
        accelY = 1;
        accelZ = 1;
        comboTimer2 = 0;
        startTime = 0L;
        groupUnlocked = new boolean[5];
        floorVisited = new boolean[105];
        collectedItems = new boolean[105];
        for(int i = 0; i < 3; i++)
            stageDone[i] = false;

        gameMode = 0;
        ammo = new int[6];
        for(int j = 0; j < 11; j++)
            BattleBoard.flags[j] = false;

    }

    private static void saveGame()
    {
        // A save happens only after a finished stage or when startNewSession forces one; the
        // forcing flag is consumed here.
        if(!isStageDone() && !inputLocked2)
            return;
        if(inputLocked2)
            inputLocked2 = false;
        BattleBoard.cancelAction();
        // 316 bytes: 0-3 version, 4 stage, 5 bit flags, 7-10 single bytes, 11 and 13 shorts, 19-42
        // six ammo ints, 43-50 start time, 51 combo timer, 64 border, 75 and 79 bonus ints, 83-87
        // groups, 88-192 floors, 193-297 items, 298-300 stages, 301 mode, 305-315 board flags.
        saveHeader = new byte[306 + (1 * 10)];
        int j = parseVersionCode();
        putInt(saveHeader, 0, j);
        saveHeader[4] = (byte)stage;
        // Bit 0 holds animOn and bit 1 holds effectReady, so both set gives 3.
        saveHeader[5] = (byte)((animOn ? 1 : 0) | (effectReady ? 2 : 0));
        saveHeader[7] = (byte)lives;
        saveHeader[8] = (byte)maxLives;
        saveHeader[10] = (byte)(musicOn ? 1 : 0);
        saveHeader[9] = (byte)(endingShown ? 1 : 0);
        putShort(saveHeader, 11, (short)accelY);
        putShort(saveHeader, 13, (short)accelZ);
        if(ammo != null)
        {
            int k = 19;
            int[] ai = ammo;
            int l = ammo.length;
            for(int i1 = 0; i1 < l; i1++)
            {
                putInt(saveHeader, k, ai[i1]);
                k += 4;
            }

        }
        // start time as eight little-endian bytes
        long l1 = startTime;
        saveHeader[43] = (byte)(int)(l1 & 255L);
        saveHeader[44] = (byte)(int)(l1 >>> 8 & 255L);
        saveHeader[45] = (byte)(int)(l1 >>> 16 & 255L);
        saveHeader[46] = (byte)(int)(l1 >>> 24 & 255L);
        saveHeader[47] = (byte)(int)(l1 >>> 32 & 255L);
        saveHeader[48] = (byte)(int)(l1 >>> 40 & 255L);
        saveHeader[49] = (byte)(int)(l1 >>> 48 & 255L);
        saveHeader[50] = (byte)(int)(l1 >>> 56 & 255L);
        putInt(saveHeader, 51, comboTimer2);
        saveHeader[64] = drawBorder ? (byte)1 : 0;
        int j1 = bonusThousands;
        putInt(saveHeader, 75, j1);
        j1 = bonusHundreds;
        putInt(saveHeader, 79, j1);
        for(int k1 = 0; k1 < 5; k1++)
            putByte(saveHeader, 83 + k1, (byte)(groupUnlocked[k1] ? 1 : 0));

        // One loop writes both 105-entry arrays, which relies on floorVisited and collectedItems
        // having equal length.
        for(int k2 = 0; k2 < floorVisited.length; k2++)
        {
            putByte(saveHeader, 88 + k2, (byte)(floorVisited[k2] ? 1 : 0));
            putByte(saveHeader, 193 + k2, (byte)(collectedItems[k2] ? 1 : 0));
        }

        for(int i2 = 0; i2 < 3; i2++)
            putByte(saveHeader, 298 + i2, (byte)(stageDone[i2] ? 1 : 0));

        putInt(saveHeader, 301, gameMode);
        for(int j2 = 0; j2 < 11; j2++)
            putByte(saveHeader, 305 + j2, (byte)(BattleBoard.flags[j2] ? 1 : 0));

        try
        {
            // Exceptions are swallowed; a failed header write skips player.store(), so the player
            // data is never stored without a header.
            saveRecord("RMSHeader", saveHeader, "");
            if(player != null)
                player.store();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private static void startNewSession()
    {
        // resetState runs before the new MenuState is built, and saveGame runs last so the new
        // session's first record is written at once.
        MenuState.ready = false;
        inputLocked2 = true;
        cheatIndex = 0;
        resetState();
        player = new MenuState();
        player.reset();
        player.select(0);
        saveSlot = 0;
        cameraMode = 0;
        autoRepeat = false;
        loadFlagC = false;
        autoSave = false;
        saveGame();
    }

    // Packs the three MIDlet-Version numbers into bits 8-15, 16-23 and 24-31.
    private static int parseVersionCode()
    {
        String s = ((MIDlet)GloftPCMP.instance).getAppProperty("MIDlet-Version");
        int ai[] = new int[3];
        int i = 0;
        // Digits accumulate into the current component ('7' is 55, so it adds 7) and each '.'
        // moves to the next; other characters are skipped.
        for(int j = 0; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if(c >= '0' && c <= '9')
                ai[i] = (ai[i] * 10 + c) - 48;
            else
            if(c == '.')
                i++;
        }

        // "1.2.3" gives 1 << 8 | 2 << 16 | 3 << 24 = 50462976; the low byte is always 0.
        return ai[0] << 8 | ai[1] << 16 | ai[2] << 24;
    }
}
