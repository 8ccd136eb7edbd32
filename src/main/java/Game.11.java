/*
 * Runs the board, heads-up panels and sound cues of a tile-matching level, with all state held in
 * static fields shared by every method. initLevel2 finds the stage row for the current level and
 * builds the random table and a 600-entry Actor pool. It then fills the 8-column cells grid from
 * the level tile map and rerolls items until no cell starts in a line of three or a 2x2 square.
 * The draw methods copy counters, ammo and slot states into tables 19 and 22 through setFrameValue
 * and setLabel. Effects pass through startEffect or applyEffect directly, or are queued and then
 * released each frame by updatePlayback.
 */
import java.io.InputStream;
import javax.microedition.media.Player;

/**
 * Every member is static, so there is one board, one HUD and one music player per process; members
 * not declared here, such as frameDelta, dataStream and packedData, come from the supertypes.
 */
public final class Game extends Clock implements Updatable
{
    /**
     * Packed command word read by updatePlayback: low byte is the command (255 means none), bits
     * 8-11 the priority, bits 12-15 the argument and bit 16 a flush request.
     */
    private static int nextTrack = 255;
    /**
     * Last command word that was applied; its priority bits decide whether a later nextTrack may
     * preempt it.
     */
    private static int activeTrack = 255;
    private static Player musicPlayer;
    /**
     * Element 0 holds the channel now playing, or -1 when the player is stopped; element 1 is
     * reset to 255 at the same time.
     */
    private static int[] currentTrack = new int[2];
    private static boolean loaded;
    private static boolean needsReset;
    public static ImageSet[] sprites;
    private static ImageSet[] sprites3;
    public static ImageSet[] sprites2;
    private static long lastTickTime;
    private static int[] accumulator;
    private static long blinkStartTime;
    static short[][][] spriteData;
    private static short[][][] tileData;
    private static int[][] cellValues2;
    private static int[] rowCounts;
    private static int[] defaultLayout;
    private static boolean inputLocked;
    private static boolean ducking;
    private static boolean bonusActive;
    private static boolean boardDirty;
    private static boolean optionFlag;
    private static boolean fastMode;
    private static boolean hintShown2;
    private static boolean hintShown3;
    private static boolean autoPlay;
    private static boolean hasSave;
    private static boolean inGame;
    private static boolean demoMode;
    private static boolean exitRequested;
    private static SpriteSet[] blocks;
    /**
     * Groups of three per ability slot: item id (-1 for empty), target count, then current
     * progress, which drawResultPanel compares with the target.
     */
    public static int[] abilitySlots;
    private static boolean showTitle;
    private static int[] bonusSlots;
    private static boolean[] bonusAvailable;
    /**
     * Three item indices into ammo, packed to the front, with -1 for an unused slot.
     */
    private static int[] activeSlots;
    /**
     * Per-item counts, six entries, indexed by the values stored in activeSlots.
     */
    public static int[] ammo;
    /**
     * One flag per activeSlots entry; restoreAmmo refunds one unit for each flagged slot.
     */
    private static boolean[] columnActive;
    private static int cooldownTicks;
    private static int activeSlotCount;
    private static boolean useRandom;
    private static boolean effectReady;
    /**
     * exitY, exitOpen and exitX form one pending delayed effect: id, flag and countdown in
     * frameDelta units, with -1 meaning idle.
     */
    private static byte[] statusBytes;
    private static int exitY;
    private static boolean exitOpen;
    private static int exitX;
    /**
     * Row of table 1+levelNumber that describes the current stage, chosen in initLevel2; -1 when
     * none was found.
     */
    static int hudRow;
    private static int bonusTimer;
    private static boolean allowFill;
    private static boolean bonusEnabled;
    /**
     * Exclusive upper bound on random table values that pickItem accepts, which limits how many of
     * itemValues can appear; defaults to 5.
     */
    private static int comboBonus;
    private static long startTime;
    static int cellHeight;
    /**
     * Preallocated Actors reused by allocSprite; phase -1 marks a free entry.
     */
    private static Actor[] spritePool;
    /**
     * Board indexed as cells[x][y], 8 columns wide, with null for empty positions.
     */
    private static Actor[][] cells;
    private static int[][] cellTypes;
    private static SpriteSet[][] animations;
    private static int blockedType;
    private static int accelX;
    private static short[][] levelTiles;
    private static byte[] tileWidths;
    private static byte[] tileHeights;
    /**
     * Maps an index drawn from randomTable to an item id.
     */
    static int[] itemValues;
    private static int spriteCursor;
    private static int randomCursor;
    private static byte[] randomTable;
    private static boolean bonusActive2;
    private static int blockCellCount;
    private static boolean allowAll;
    private static int bonusThousands;
    private static boolean bombArmed;
    private static int advanceCount;
    private static int[] armedSlots;
    public static int levelNumber;
    public static boolean[] collectedItems;
    private static boolean finishedFlag;

    private static void drawStatusPanel()
    {
        // Counter shown in label 1 of table 19; for example, a base of 10 with accelX 2 displays
        // 13.
        int remaining = OffsetTable.bases[levelNumber] + accelX + 1;

        setLabel(19, 1, Clock.formatText(shapeArabicText(77), (new StringBuffer()).append("").append(remaining).toString()));
        setLabel(19, 34, (new StringBuffer()).append("").append(bonusThousands).toString());

        for (int slot = 0; slot < 3; slot++)
        {
            // abilitySlots uses a stride of three, so slot 1 reads its item id at index 3.
            int item = abilitySlots[slot * 3];

            if (item == -1)
            {
                continue;
            }

            // Item ids with no case below keep frame 1.
            int frame = 1;

            switch (item)
            {
                case 18:
                    frame = 8;
                    break;

                case 20:
                    frame = 10;
                    break;

                case 21:
                    frame = 20;
                    break;

                case 22:
                    frame = 21;
                    break;

                case 17:
                    frame = 19;
                    break;

                case 0:
                    frame = 18;
                    break;

                case 1: // fall through
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Items 1 to 7 take their frame from itemValues, offset by 12; for example,
                    // item 3 with itemValues[2] equal to 4 gives frame 16.
                    frame = 12 + itemValues[item - 1];
                    break;
            }

            setLabel(19, 8 + slot, (new StringBuffer()).append("").append(abilitySlots[slot * 3 + 1]).toString());
            setFrameValue(19, 3 + slot, 7, frame);
            setFrameValue(19, 3 + slot, 11, 1);
            setFrameValue(19, 8 + slot, 18, 1);
        }

        // Row 2 is shown when either collectedItems[1] or collectedItems[3] is set, which are the
        // same flags that keep activeSlots 0 and 1 in loadActiveSlots.
        if (collectedItems[1] || collectedItems[3])
        {
            setFrameValue(19, 2, 18, 1);
        }
        else
        {
            setFrameValue(19, 2, 18, 0);
        }

        for (int slot = 0; slot < activeSlots.length; slot++)
        {
            int item = activeSlots[slot];

            if (item < 0)
            {
                continue;
            }

            // The HUD icon copies fields 8 and 6 of row item in table 9; row 30+slot gets the next
            // frame, srcFrame+1.
            short srcFrame = getFrameValue(9, item + 0, 8);
            short srcMirror = getFrameValue(9, item + 0, 6);

            setFrameValue(19, 27 + slot, 6, srcMirror);
            setFrameValue(19, 27 + slot, 8, srcFrame);
            setFrameValue(19, 30 + slot, 6, srcMirror);
            setLabel(19, 21 + slot, (new StringBuffer()).append("").append(ammo[item]).toString());
            setFrameValue(19, 30 + slot, 8, srcFrame + 1);

            // Moves field 2 of the label by 60 when only one slot is filled and by 30 when two are
            // filled, matching the offsets that loadActiveSlots applies.
            if (activeSlots[1] == -1)
            {
                setFrameValue(19, 21 + slot, 2, tileData[19][21 + slot][2] + 60);
            }
            else if (activeSlots[1] != -1 && activeSlots[2] == -1)
            {
                setFrameValue(19, 21 + slot, 2, tileData[19][21 + slot][2] + 30);
            }

            setFrameValue(19, 18 + slot, 8, 1);

            // There are three outcomes. An active column sets field 8 to 22, moves field 3 by -36
            // and clears the label whatever the ammo. An inactive slot with ammo sets field 11 to
            // 0. An empty, inactive slot shows frame 30.
            if (ammo[item] > 0)
            {
                if (columnActive[slot])
                {
                    setFrameValue(19, 24 + slot, 8, 22);
                    setFrameValue(19, 24 + slot, 3, tileData[19][24 + slot][3] - 36);
                    setFrameValue(19, 24 + slot, 11, 1);
                    setLabel(19, 21 + slot, "");
                }
                else
                {
                    setFrameValue(19, 24 + slot, 11, 0);
                }
            }
            else if (columnActive[slot])
            {
                setFrameValue(19, 24 + slot, 8, 22);
                setFrameValue(19, 24 + slot, 3, tileData[19][24 + slot][3] - 36);
                setFrameValue(19, 24 + slot, 11, 1);
                setLabel(19, 21 + slot, "");
            }
            else
            {
                setFrameValue(19, 24 + slot, 8, 30);
                setFrameValue(19, 24 + slot, 11, 1);
            }
        }
    }

    private static void updateCooldown()
    {
        // Counts down by the elapsed frame time and clamps at zero, so a long frame cannot leave
        // the counter negative.
        cooldownTicks -= frameDelta;

        if (cooldownTicks < 0)
        {
            cooldownTicks = 0;
        }

        if (showTitle)
        {
            // Rows 19 and 24 are cleared and restored only once, when neither finishedFlag nor
            // inputLocked is set; clearing showTitle stops it from repeating on later ticks.
            if (!finishedFlag && !inputLocked)
            {
                clearRow(19);
                restoreSelectedFields(19);
                clearRow(24);
                restoreSelectedFields(24);
                showTitle = false;
            }
        }
    }

    private static void allocEffectCounts()
    {
        // Allocated only once, so counts carry over between calls.
        if (ammo == null)
        {
            ammo = new int[6];
        }
    }

    private static void loadActiveSlots()
    {
        if (activeSlots == null)
        {
            activeSlots = new int[3];
        }

        for (int i = 0; i < 3; i++)
        {
            activeSlots[i] = -1;
        }

        activeSlotCount = 0;

        for (int slot = 0; slot < 3; slot++)
        {
            // Fields 26 to 28 of the stage row name the items for up to three slots; values of 6
            // or more fall outside ammo and are treated as empty.
            short item = getFrameValue(1 + levelNumber, hudRow, 26 + slot);

            if (item >= 6)
            {
                item = -1;
            }

            // Non-empty items are packed into the first free slot; for example, fields 2, 7, 4
            // give {2, 4, -1} with a count of 2.
            if (item != -1)
            {
                for (int i = 0; i < 3; i++)
                {
                    if (activeSlots[i] != -1)
                    {
                        continue;
                    }

                    activeSlots[i] = item;
                    activeSlotCount++;
                    break;
                }
            }
        }

        // Slot 0 needs collectedItems[1] and slot 1 needs collectedItems[3]; otherwise the slot is
        // cleared after packing.
        if (!collectedItems[1])
        {
            activeSlots[0] = -1;
            activeSlotCount--;
        }

        if (!collectedItems[3])
        {
            activeSlots[1] = -1;
            activeSlotCount--;
        }

        if (columnActive == null)
        {
            columnActive = new boolean[3];
        }

        for (int i = 0; i < columnActive.length; i++)
        {
            columnActive[i] = false;
        }

        // When fewer than three slots are used, field 2 of rows 18 to 32 in table 19 is shifted:
        // by 60 for one slot, by 30 for two and by 0 otherwise, so the remaining icons move over.
        if (activeSlotCount < 3)
        {
            int offset = 0;

            switch (activeSlotCount)
            {
                case 1:
                    offset = 60;
                    break;

                case 2:
                    offset = 30;
                    break;
            }

            for (int row = 18; row <= 32; row++)
            {
                setFrameValue(19, row, 2, getFrameValue(19, row, 2) + offset);
            }
        }
    }

    private static void loadBonusSlots()
    {
        // A new availability array is created on every call, and all four entries start as true.
        bonusAvailable = new boolean[4];

        for (int i = 0; i < bonusAvailable.length; i++)
        {
            bonusAvailable[i] = true;
        }

        if (bonusSlots == null)
        {
            bonusSlots = new int[4];
        }

        for (int i = 0; i < 4; i++)
        {
            bonusSlots[i] = -1;
        }

        // countFilledSlots returns -1 when all fields are empty, so maxSlots becomes -1 and the
        // loop below does not run.
        int filledCount = countFilledSlots();
        int maxSlots = Math.min(filledCount, 4);

        // Only the first maxSlots fields (29 onward) are read, and non-empty commands are packed
        // to the front of bonusSlots.
        for (int slot = 0; slot < maxSlots; slot++)
        {
            short cmd = getFrameValue(1 + levelNumber, hudRow, 29 + slot);

            if (cmd == -1)
            {
                continue;
            }

            for (int i = 0; i < maxSlots; i++)
            {
                if (bonusSlots[i] == -1)
                {
                    bonusSlots[i] = cmd;
                    break;
                }
            }
        }
    }

    private static void restoreAmmo()
    {
        for (int i = 0; i < columnActive.length; i++)
        {
            if (columnActive[i])
            {
                int item = activeSlots[i];
                // Each active column refunds one unit to the item in the same activeSlots
                // position, so that entry must be a valid index whenever its flag is set.
                ammo[item]++;
            }
        }
    }

    private static int countFilledSlots()
    {
        int count = 0;

        for (int i = 0; i < 4; i++)
        {
            short data = getFrameValue(1 + levelNumber, hudRow, 29 + i);

            if (data != -1)
            {
                count++;
            }
        }

        // Returns -1 rather than 0 for no filled fields, which callers see through Math.min.
        if (count == 0)
        {
            count = -1;
        }

        return count;
    }

    public static void playEffect(int id)
    {
        // Uses the queued mode, passing 1 to applyItem.
        startEffect(id, false);
    }

    /**
     * Accepts ids 0 to 25 and acts only on ids above 5, since channel ids 0 to 5 go through
     * applyEffect. The sound data lives in table 12 at row id+37, so id 10 reads row 47. The
     * effect is skipped while any channel from 0 to 5 is playing, and failures in applyItem are
     * ignored.
     */
    private static void startEffect(int id, boolean immediate)
    {
        if (id < 0 || id >= 26)
        {
            return;
        }

        if (!useRandom)
        {
            return;
        }

        if (id > 5)
        {
            int soundIndex = id + 37;

            if (isFlagSet(12, soundIndex, 6))
            {
                int soundId = readEffectId(soundIndex);

                if (soundId >= 0)
                {
                    int delay = readEffectParam(soundIndex);

                    if (!isAnyPlaying())
                    {
                        try
                        {
                            applyItem(soundId, delay, immediate ? 0 : 1);
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
    }

    private static int readEffectParam(int idx)
    {
        return getFrameValue(12, idx, 10);
    }

    private static void startEffectNow(int track, boolean loop)
    {
        applyEffect(track, loop);
    }

    private static void applyEffect(int track, boolean voidFlag)
    {
        // Nothing plays until effectReady is set.
        if (!effectReady)
        {
            return;
        }

        int soundIndex = track + 37;
        int soundId = readEffectId(soundIndex);
        // Only the low eight bits of field 10 are passed as flags.
        int flags = readEffectParam(soundIndex) & 0xFF;
        boolean isPolicyBased = false;

        // Channels 0 to 5 do not stop each other. Any other current value, including -1 for idle,
        // calls stopCurrent first.
        switch (currentTrack[0])
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                isPolicyBased = true;
                break;
        }

        if (!isPolicyBased)
        {
            stopCurrent();
        }

        // Asking for the track already playing does nothing; for example, with currentTrack[0]
        // equal to 3, a request for 3 is ignored, while a request for 4 is started without
        // stopping 3.
        if (currentTrack[0] != track)
        {
            int mode = voidFlag ? 0 : 1;
            applyItem(soundId, flags, mode);
        }
    }

    private static boolean isPlaying(int channel)
    {
        // True only when the player exists, is in the STARTED state and the requested channel is
        // the one recorded as current.
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED && channel == currentTrack[0])
        {
            return true;
        }

        return false;
    }

    private static void stopIfPlaying(int channel)
    {
        if (isPlaying(channel))
        {
            stopCurrent();
        }
    }

    private static boolean isAnyPlaying()
    {
        for (int c = 0; c <= 5; c++)
        {
            if (isPlaying(c))
            {
                return true;
            }
        }

        return false;
    }

    private static void stopAllChannels()
    {
        for (int c = 0; c <= 5; c++)
        {
            stopIfPlaying(c);
        }
    }

    private static void stopPlayback()
    {
        stopCurrent();
    }

    private static void updatePlayback()
    {
        // The queued effect counts down by frameDelta. When it expires, ids up to 5 go to
        // applyEffect and higher ids to startEffect, and the queue is reset to idle.
        if (exitX >= 0)
        {
            exitX -= frameDelta;

            if (exitX < 0 && exitY != -1)
            {
                if (exitY <= 5)
                {
                    applyEffect(exitY, exitOpen);
                }
                else
                {
                    startEffect(exitY, exitOpen);
                }

                exitY = -1;
                exitOpen = false;
                exitX = -1;
            }
        }

        boolean forced = false;

        // low byte: command (255 = none), bits 8-11: priority, bits 12-15: argument, bit 16: flush first
        if ((nextTrack >> 16 & 1) != 0)
        {
            // Clearing bit 16 makes the flush happen once, and forced keeps the priority branch
            // from flushing a second time.
            flushCommands();
            nextTrack &= 0xFFFF;
            forced = true;
        }

        if ((nextTrack & 0xFF) != 255)
        {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            {
                // A lower priority number preempts: with active 0x0305 (priority 3), next 0x1207
                // has priority 2 and runs command 7 with argument 1. Setting the low byte to 255
                // afterwards marks the slot as consumed.
                if ((nextTrack >> 8 & 0xF) < (activeTrack >> 8 & 0xF))
                {
                    if (!forced)
                    {
                        flushCommands();
                    }

                    applyCommand(nextTrack & 0xFF, nextTrack >> 12 & 0xF);
                    activeTrack = nextTrack;
                    nextTrack |= 0xFF;
                }
                else
                {
                    // A command that cannot preempt is discarded: the low byte becomes 255 and the
                    // priority bits become 0xF.
                    nextTrack |= 0xFFF;
                }
            }
            else
            {
                // With nothing playing, the command is applied whatever its priority.
                applyCommand(nextTrack & 0xFF, nextTrack >> 12 & 0xF);
                activeTrack = nextTrack;
                nextTrack |= 0xFF;
            }
        }

        // Marks no channel as current once playback has stopped, so isPlaying returns false and
        // applyEffect treats the state as idle.
        if (musicPlayer == null || musicPlayer.getState() != Player.STARTED)
        {
            currentTrack[0] = -1;
            currentTrack[1] = 255;
        }
    }

    private static int readEffectId(int libIdx)
    {
        return getFrameValue(12, libIdx, 7);
    }

    private static void loadPackedData()
    {
        try
        {
            String resName = "/0";

            // The resource is parsed only once: a segment count, then a length and the bytes for
            // each segment. The previous dataStream is put back so later reads continue from it.
            if (packedData == null)
            {
                InputStream save = dataStream;
                dataStream = openResource(resName);
                packedData = new byte[readInt()][];

                for (int i = 0; i < packedData.length; i++)
                {
                    int segLen = readInt();
                    packedData[i] = new byte[segLen];
                    readBytes(packedData[i], 0, segLen);
                }

                try
                {
                    dataStream.close();
                }
                catch (Exception closeEx) {}

                dataStream = save;
            }

            // Sprite loading runs on every call, even when packedData is already cached; any
            // exception is ignored.
            SpriteSet.loadSprites(26);
            SpriteSet.setSpriteLimit(100);
        }
        catch (Exception e) {}

        // The loop runs once, for index 0 only, so statusBytes must already hold at least one
        // element.
        for (int i = 0; i <= 0; i++)
        {
            statusBytes[i] = 15;
        }
    }

    /**
     * Replaces any effect already waiting. The loop argument is not used, and exitOpen is always
     * cleared; delay uses the same units as frameDelta.
     */
    public static void queueEffect(int effectId, boolean loop, int delay)
    {
        exitY = effectId;
        exitOpen = false;
        exitX = delay;
    }

    private static void initLevel2()
    {
        int idx = -1;
        hudRow = -1;

        // Picks the accelX-th row (counting from 0) whose field 0 is 406; for example, accelX 1
        // selects the second such row.
        for (int i = 0; i < spriteData[1 + levelNumber].length; i++)
        {
            if (getFrameValue(1 + levelNumber, i, 0) == 406)
            {
                idx++;

                if (idx == accelX)
                {
                    hudRow = i;
                    break;
                }
            }
        }

        getFrameValue(1 + levelNumber, hudRow, 14);

        randomTable = new byte[1000];

        for (int i = 0; i < randomTable.length; i++)
        {
            randomTable[i] = (byte) Clock.randomInt(0, 6);
        }

        randomCursor = 0;
        // Field 16 of the stage row limits item variety; a value of 0 or less falls back to 5.
        comboBonus = getFrameValue(1 + levelNumber, hudRow, 16);

        if (comboBonus <= 0)
        {
            comboBonus = 5;
        }

        spritePool = new Actor[600];

        for (int i = 0; i < spritePool.length; i++)
        {
            Actor s = new Actor();
            spritePool[i] = s;
        }

        getRowCount();

        // Rows are scanned upward from 0, so each cell moves two rows up into a place that has
        // already been cleared. Cells in rows 0 to 2 are freed by setting phase to -1. The cells
        // array must already exist.
        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                if (cells[x][y] == null)
                {
                    continue;
                }

                if (y <= 2)
                {
                    cells[x][y].phase = -1;
                    cells[x][y] = null;
                }
                else
                {
                    cells[x][y - 2] = cells[x][y];
                    cells[x][y] = null;
                }
            }
        }

        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                if (cells[x][y] == null)
                {
                    int type = getCellType(x, y);
                    cells[x][y] = type == -1 ? null : allocSprite(type);
                }
            }
        }

        // Rerolling repeats while any cell with action flag 4 sits in a match. After 10 rerolls on
        // one cell, count becomes 1 and the whole grid is rescanned. Once more than 20 rerolls
        // have happened in total, results starts as false, which guarantees the loop ends.
        int count = 1;
        int count2 = 0;

        while (count != 0)
        {
            count = 0;

            for (int y = 0; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    if (cells[x][y] == null)
                    {
                        continue;
                    }

                    if (!cells[x][y].isFlagSetAction(4))
                    {
                        continue;
                    }

                    boolean results = true;
                    int count3 = 0;

                    if (count2 > 20)
                    {
                        results = false;
                    }

                    while (results && count == 0)
                    {
                        int v = getCellType2(x, y);
                        results = hasMatchAt(x, y);

                        if (!results)
                        {
                            continue;
                        }

                        cells[x][y].itemId = pickItem(v);

                        // Kinds 10 and 17 keep their animation; only the sprite is refreshed.
                        if (cells[x][y].kind != 10 && cells[x][y].kind != 17)
                        {
                            cells[x][y].setAnimation(0 + cells[x][y].itemId, 0, true);
                        }

                        cells[x][y].refreshSprite(true);
                        count3++;
                        count2++;

                        if (count3 > 10)
                        {
                            count = 1;
                        }
                    }
                }
            }
        }

        for (int y = 0; y < 10; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                // Empty cells in the top ten rows get kind 6 unless allowFill is set.
                if (cells[x][y] == null && !allowFill)
                {
                    cells[x][y] = allocSprite(6);
                }

                if (cells[x][y] != null && cells[x][y].phase != 0 && !cells[x][y].isFlagSetAction(1))
                {
                    cells[x][y].phase = 1;
                    // Cells start above the board and are staggered by column: with cellHeight 20
                    // and x equal to 3, offsetY is -160 - 30 = -190.
                    cells[x][y].offsetY = -(cellHeight << 3) - x * 10;
                }
            }
        }

        blockCellCount = 0;
        bonusActive2 = false;

        // Counts cells in the top ten rows whose type is positive, except blockedType and types 4
        // to 7; the count stays 0 when bonusEnabled is set.
        for (int y = 0; y < 10; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                if (cellTypes[x][y] > 0)
                {
                    if (!bonusEnabled)
                    {
                        if (cellTypes[x][y] != blockedType)
                        {
                            if (cellTypes[x][y] != 4)
                            {
                                if (cellTypes[x][y] != 5)
                                {
                                    if (cellTypes[x][y] != 6)
                                    {
                                        if (cellTypes[x][y] != 7)
                                        {
                                            blockCellCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void restartLevel()
    {
        // Moves to state 2 with both flags false.
        setState(2, false, false);

        for (int i = 0; i < columnActive.length; i++)
        {
        }
    }

    private static void releaseLevel()
    {
        // After this call allocSprite and the board methods have no pool or grid to work with
        // until the level is built again.
        cells = null;
        animations = null;
        cellTypes = null;
        blocks = null;

        if (sprites != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i] = null;
            }

            sprites = null;
        }

        if (spritePool != null)
        {
            for (int i = 0; i < spritePool.length; i++)
            {
                spritePool[i] = null;
            }

            spritePool = null;
        }
    }

    /**
     * A negative value never matches. A match is a line of three in either direction with the cell
     * at any position in it, or one of the four 2x2 squares that contain the cell. getCellType2 is
     * called with neighbours outside the grid, for example x-2 when x is 0.
     */
    private static boolean hasMatchAt(int x, int y)
    {
        boolean results = false;
        int v = getCellType2(x, y);

        if (v >= 0)
        {
            if (v == getCellType2(x - 1, y) && v == getCellType2(x - 2, y))
            {
                results = true;
            }
            else if (v == getCellType2(x - 1, y) && v == getCellType2(x + 1, y))
            {
                results = true;
            }
            else if (v == getCellType2(x + 1, y) && v == getCellType2(x + 2, y))
            {
                results = true;
            }
            else if (v == getCellType2(x, y - 1) && v == getCellType2(x, y - 2))
            {
                results = true;
            }
            else if (v == getCellType2(x, y - 1) && v == getCellType2(x, y + 1))
            {
                results = true;
            }
            else if (v == getCellType2(x, y + 1) && v == getCellType2(x, y + 2))
            {
                results = true;
            }
            else if (v == getCellType2(x + 1, y) && v == getCellType2(x, y + 1) && v == getCellType2(x + 1, y + 1))
            {
                results = true;
            }
            else if (v == getCellType2(x - 1, y) && v == getCellType2(x - 1, y + 1) && v == getCellType2(x, y + 1))
            {
                results = true;
            }
            else if (v == getCellType2(x, y - 1) && v == getCellType2(x + 1, y - 1) && v == getCellType2(x + 1, y))
            {
                results = true;
            }
            else if (v == getCellType2(x - 1, y - 1) && v == getCellType2(x, y - 1) && v == getCellType2(x - 1, y))
            {
                results = true;
            }
        }

        return results;
    }

    static int pickRandomItem()
    {
        return pickItem(-1);
    }

    /**
     * Draws from randomTable, wrapping at the end, and rejects values at or above comboBonus. When
     * lockItem is given, the last index in itemValues holding that item is also rejected. For
     * example, with comboBonus 5 and draws 6 then 2, the call returns itemValues[2]. The cursor is
     * shared, so the draw sequence runs on across calls.
     */
    static int pickItem(int lockItem)
    {
        int lockIdx = -1;

        if (lockItem >= 0)
        {
            for (int i = 0; i < itemValues.length; i++)
            {
                if (itemValues[i] == lockItem)
                {
                    lockIdx = i;
                }
            }
        }

        byte x;

        do do
            {
                x = randomTable[randomCursor];
                randomCursor++;

                if (randomCursor >= randomTable.length)
                {
                    randomCursor = 0;
                }
            }
            while (x >= comboBonus);
        while (lockIdx == x);

        int f = x;
        return itemValues[f];
    }

    /**
     * Searches round-robin starting after spriteCursor; the modulus 600 matches the pool size. A
     * claimed entry is reset and given phase 0. If setAction leaves kind at -1, the entry is freed
     * again and null is returned.
     */
    private static Actor allocSprite(int kind)
    {
        for (int i = 1; i < spritePool.length; i++)
        {
            int idx = (spriteCursor + i) % 600;

            if (spritePool[idx].phase != -1)
            {
                continue;
            }

            spriteCursor = idx;
            spritePool[spriteCursor].reset();
            spritePool[spriteCursor].phase = 0;
            spritePool[spriteCursor].setAction(kind);

            if (spritePool[spriteCursor].kind != -1)
            {
                return spritePool[spriteCursor];
            }
            else
            {
                spritePool[spriteCursor].phase = -1;
                return null;
            }
        }

        return null;
    }

    private static int getCellType(int x, int y)
    {
        // The map for this level and stage is stored row-major, and the byte is read unsigned;
        // positions past the width or height report type 34.
        int index = rowOffset(levelNumber, accelX);
        byte map_width = tileWidths[index];
        byte map_height = tileHeights[index];

        if (x < map_width && y < map_height)
        {
            return levelTiles[index][y * map_width + x] & 255;
        }
        else
        {
            return 34;
        }
    }

    private static int getRowCount()
    {
        int index = rowOffset(levelNumber, accelX);
        return tileHeights[index];
    }

    private static void drawUnlockIcons()
    {
        for (int i = 0; i < 6; i++)
        {
            if (armedSlots == null)
            {
                continue;
            }

            // Rows 14 to 19 of table 22 show armed slots as frame 6 plus their value and empty
            // slots as frame 12.
            if (armedSlots[i] >= 0)
            {
                setFrameValue(22, 14 + i, 7, 6 + armedSlots[i]);
            }
            else
            {
                setFrameValue(22, 14 + i, 7, 12);
            }
        }

        // When bombArmed is set, the first advanceCount armed slots switch to the unshifted frame;
        // for example, armedSlots[2] equal to 1 changes from 7 to 1.
        if (armedSlots != null && bombArmed)
        {
            int[] tmp = new int[advanceCount];
            int count = 0;

            for (int i = 0; i < 6; i++)
            {
                if (armedSlots[i] >= 0)
                {
                    if (count < advanceCount)
                    {
                        tmp[count] = i;
                        count++;
                    }
                }
            }

            for (int i = 0; i < advanceCount; i++)
            {
                setFrameValue(22, 14 + tmp[i], 7, 0 + armedSlots[tmp[i]]);
            }
        }
    }

    private static void drawResultPanel(int mode)
    {
        for (int i = 0; i < 3; i++)
        {
            int v = abilitySlots[i * 3];

            if (v == -1)
            {
                continue;
            }

            boolean flag = false;

            // Completing item 22, where progress equals the target, sets allowAll.
            if (v == 22 && abilitySlots[i * 3 + 2] == abilitySlots[i * 3 + 1])
            {
                allowAll = true;
            }

            // A finished slot hides its label (field 18 set to 0) and sets field 11 of row 52+i to
            // 1; an unfinished one shows progress over target, such as "3/5".
            if (abilitySlots[i * 3 + 2] == abilitySlots[i * 3 + 1])
            {
                setFrameValue(22, 49 + i, 18, 0);
                setFrameValue(22, 52 + i, 11, 1);
            }
            else
            {
                flag = true;
            }

            if (flag)
            {
                setLabel(22, 49 + i, (new StringBuffer()).append("").append(abilitySlots[i * 3 + 2]).append("/").append(abilitySlots[i * 3 + 1]).toString());
                setFrameValue(22, 49 + i, 18, 1);
            }
        }

        boolean abilityMode = false;

        for (int i = 0; i < 3; i++)
        {
            int v = abilitySlots[i * 3];

            if (v >= 0)
            {
                abilityMode = true;
                break;
            }
        }

        // The final frame depends only on bonusTimer: 60 while it is zero or more, otherwise 59.
        if (!abilityMode)
        {
            if (bonusTimer >= 0)
            {
                drawFrame(22, 60, false, 0, 0);
                return;
            }

            drawFrame(22, 59, false, 0, 0);
            return;
        }
        else if (bonusTimer >= 0)
        {
            drawFrame(22, 60, false, 0, 0);
            return;
        }
        else
        {
            drawFrame(22, 59, false, 0, 0);
            return;
        }
    }
}
