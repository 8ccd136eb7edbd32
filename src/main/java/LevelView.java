/*
 * Builds and draws a scrolling list of item rows for one of four tabs. loadLayout reads the list
 * bounds and row height from table 20 and scans item records 1 to 33 in table 10. For each item
 * that is listed and matches the active tab, it copies a block of 45 template entries into
 * sprites, shifts them into place and gives them fresh ids and remapped links. It then works out
 * the tab's scroll values and sets which rows are visible. drawScreen walks the active tab's rows
 * and draws backgrounds, icons, labels, counts and ammo text through drawSprite, drawLabel,
 * drawIcon and drawCaption. Everything is static shared state, so drawFrame and drawScreen need
 * loadLayout to have run first.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelView {
    /**
     * Working entries, one short[] per cell, stored in blocks of cellsPerRow; block b holds
     * indices b * cellsPerRow to b * cellsPerRow + cellsPerRow - 1. After a load it has one more
     * slot than savedSprites, and that last slot is null.
     */
    private static short[][] sprites;
    /**
     * Filled by System.arraycopy from the same built array as sprites, so the two arrays hold the
     * very same short[] entries, and a write through either one is seen by the other.
     */
    private static short[][] savedSprites;
    /**
     * List rectangle as x, y, width, height, read from table 20 row 98 fields 2, 3, 6 and 7. It is
     * used as the clip, as the x shift for every copied cell, and as the visible height in the
     * scroll limit.
     */
    private static int[] bounds;
    /**
     * loadLayout sets this to 1 before anything else, and only case 1 is handled.
     */
    public static int state;
    public static int menuIndex;
    private static int scrollOffset;
    private static int rowBase;
    private static int cellsPerRow;
    /**
     * Starts at -1 so the first loadLayout call allocates fresh one-slot sprite arrays; after that
     * it holds 1.
     */
    public static int lastState = -1;
    /**
     * Vertical distance in pixels between consecutive blocks, read from table 20 row 99 field 7.
     */
    public static int rowHeight;
    private static SpriteAnimator itemIcon;
    /**
     * Row count per tab. Every load resets all four counts to 0 and then recounts only the active
     * tab.
     */
    public static int[] itemCounts;
    /**
     * Per tab, firstRow * rowHeight. It is subtracted from every y during drawing, so the tab's
     * first row appears at its template position.
     */
    public static int[] pixelOffsets;
    /**
     * Block index at which each tab's rows begin in sprites.
     */
    private static int[] firstRow;
    /**
     * Reset to 10000 on each load and written to field 13 of copied type-6 cells, counting upward.
     */
    private static short nextSpriteId;
    /**
     * Reset to 20000 on each load and written to field 1 of every copied cell, counting upward
     * across blocks.
     */
    private static short nextLinkId;
    /**
     * Next block to fill while building; reset to 0 on each load.
     */
    private static short blockIndex;
    private static int[] expanded;
    public static int activeTab = 0;
    public static int[] scrollStarts;
    public static int[] scrollLimits;
    private static int specialCount;
    /**
     * -1 means no highlighted row. Otherwise it is a row index inside the active tab whose normal
     * background is skipped and replaced by cell 7 and the cell 5 caption.
     */
    public static int highlightRow;
    private static SpriteAnimator frameItem;

    /**
     * Because state is always 1 here, the check below passes on every call, so each call rebuilds
     * the active tab from the tables.
     */
    static void loadLayout(int layout) {
        state = 1;
        // The one-slot arrays give the copy below a valid source on the very first build; once
        // lastState is 1 they are not recreated.
        if (1 != lastState) {
            sprites = new short[1][];
            savedSprites = new short[1][];
        }
        if (state != lastState || state == 1) {
            switch (state) {
                case 1: {
                    // Created only once. It uses cached sheet 7 and is placed at -100, -100 until
                    // moved, and drawScreen draws it last with no clip.
                    if (LevelView.frameItem == null) {
                        LevelView.frameItem = new SpriteAnimator();
                        SpriteSheet sheet = Game.cachedSprites[7];
                        LevelView.frameItem.setSheet(sheet);
                        LevelView.frameItem.x = -100;
                        LevelView.frameItem.y = -100;
                    }
                    LevelView.bounds = new int[4];
                    switch (state) {
                        case 1: {
                            LevelView.bounds[0] = Game.getFrameValue(20, 98, 2);
                            LevelView.bounds[1] = Game.getFrameValue(20, 98, 3);
                            LevelView.bounds[2] = Game.getFrameValue(20, 98, 6);
                            LevelView.bounds[3] = Game.getFrameValue(20, 98, 7);
                            break;
                        }
                    }
                    LevelView.rowHeight = Game.getFrameValue(20, 99, 7);
                    // With 45 cells, the templates copied below are table 20 rows 52 to 96, so
                    // each cell c uses row c + 52.
                    LevelView.cellsPerRow = 45;
                    LevelView.nextSpriteId = 10000;
                    LevelView.nextLinkId = 20000;
                    LevelView.specialCount = 0;
                    LevelView.highlightRow = -1;
                    // Counts the template rows 51 to 95 whose type field 0 equals 6.
                    int templateRow = 51;
                    while (templateRow < 51 + LevelView.cellsPerRow) {
                        if (Game.getFrameValue(20, templateRow, 0) == 6) {
                            LevelView.specialCount++;
                        }
                        ++templateRow;
                    }
                    // All four counts go back to 0 before the active tab is recounted.
                    if (LevelView.itemCounts == null) {
                        LevelView.itemCounts = new int[4];
                    }
                    int i = 0;
                    while (i < 4) {
                        LevelView.itemCounts[i] = 0;
                        ++i;
                    }
                    // The per-tab arrays below are created once and kept across loads; only the
                    // active tab's entry is rewritten by each build.
                    if (LevelView.pixelOffsets == null) {
                        LevelView.pixelOffsets = new int[4];
                        int k = 0;
                        while (k < 4) {
                            LevelView.pixelOffsets[k] = 0;
                            ++k;
                        }
                    }
                    if (LevelView.scrollStarts == null) {
                        LevelView.scrollStarts = new int[4];
                        int k = 0;
                        while (k < 4) {
                            LevelView.scrollStarts[k] = 0;
                            ++k;
                        }
                    }
                    if (LevelView.scrollLimits == null) {
                        LevelView.scrollLimits = new int[4];
                        int k = 0;
                        while (k < 4) {
                            LevelView.scrollLimits[k] = 0;
                            ++k;
                        }
                    }
                    if (LevelView.firstRow == null) {
                        LevelView.firstRow = new int[4];
                        int k = 0;
                        while (k < 4) {
                            LevelView.firstRow[k] = 0;
                            ++k;
                        }
                    }
                    if (LevelView.expanded == null) {
                        LevelView.expanded = new int[4];
                    }
                    int j = 0;
                    while (j < 4) {
                        LevelView.expanded[j] = 1;
                        ++j;
                    }
                    // With both reset to 0, the active tab's rows always start at block 0 of the
                    // new array.
                    LevelView.rowBase = 0;
                    LevelView.blockIndex = 0;
                    // Forces field 13 of item 6 in table 10 to 1, the listed flag tested below, so
                    // item 6 passes that test.
                    Game.setFrameValue(10, 6, 13, 1);
                    int tab = LevelView.activeTab;
                    boolean built = LevelView.itemCounts[tab] == 0;
                    if (!built) {
                        LevelView.showRows(tab);
                        for (int other = 0; other < 4; ++other) {
                            if (other == tab) continue;
                            LevelView.hideRows(other);
                        }
                        for (int row = 0; row < LevelView.itemCounts[tab]; ++row) {
                            LevelView.setRowButtons(tab, row);
                        }
                        int first = LevelView.firstRow[tab];
                        if (tab == 3) {
                            LevelView.scrollOffset = 0 * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * first + 30;
                        } else {
                            LevelView.scrollOffset = LevelView.itemCounts[tab] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * first + 30;
                        }
                        // scrollStarts holds the pixel offset of the tab's first row. The
                        // assignment just after this replaces scrollOffset with a value built from
                        // it.
                        LevelView.scrollStarts[tab] = LevelView.rowHeight * first;
                        LevelView.scrollOffset = LevelView.itemCounts[tab] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.scrollStarts[tab] + 30;
                        if (LevelView.scrollOffset < 0) {
                            LevelView.scrollOffset = 0;
                        }
                        LevelView.scrollLimits[tab] = LevelView.scrollOffset;
                        break;
                    }
                    // Tab 3 keeps a count of 0. For the others, each of items 1 to 33 with field
                    // 13 == 1, field 16 == 1 and field 10 equal to the tab adds one row.
                    if (tab == 3) {
                        LevelView.itemCounts[tab] = 0;
                    } else {
                        int item = 1;
                        while (item < 34) {
                            boolean listed = Game.getFrameValue(10, item, 13) == 1;
                            if (listed && Game.getFrameValue(10, item, 16) == 1 && Game.getFrameValue(10, item, 10) == tab) {
                                LevelView.itemCounts[tab]++;
                            }
                            ++item;
                        }
                    }
                    // rowBase was reset to 0 above, so firstRow of the active tab, and therefore
                    // its pixel offset, is 0 here.
                    LevelView.firstRow[tab] = LevelView.rowBase;
                    // The other tabs' counts were just zeroed, so the sum equals the active tab's
                    // count. For example, 3 rows give a capacity of 3 * 45 = 135 slots, unless the
                    // old array is longer.
                    int totalItems = 0;
                    int k = 0;
                    while (k < 4) {
                        totalItems += LevelView.itemCounts[k];
                        ++k;
                    }
                    LevelView.rowBase += LevelView.itemCounts[tab];
                    int capacity = totalItems * LevelView.cellsPerRow;
                    if (LevelView.sprites.length > capacity) {
                        capacity = LevelView.sprites.length;
                    }
                    // The old entries are copied in first, and each built block then overwrites
                    // its slots starting at index 0.
                    short[][] grown = new short[capacity][];
                    System.arraycopy(LevelView.sprites, 0, grown, 0, LevelView.sprites.length);
                    LevelView.pixelOffsets[tab] = LevelView.firstRow[tab] * LevelView.rowHeight;
                    int startRow = LevelView.firstRow[tab];
                    // Vertical origin of block 0, read from table 20 row 100 field 3.
                    short baseY = Game.getFrameValue(20, 100, 3);
                    short item = 1;
                    while (item < 34) {
                        // Only items of table 10 with flag 13 equal to 1, category 10 equal to the
                        // tab and flag 16 equal to 1 get a block, the same rows 1 to 33 that the
                        // count above takes, so itemCounts matches the number of blocks built.
                        boolean included = Game.getFrameValue(10, item, 13) == 1 && Game.getFrameValue(10, item, 10) == tab
                                && Game.getFrameValue(10, item, 16) == 1;
                        if (!included) {
                            ++item;
                            continue;
                        }
                        // For example, with rowHeight 40, block 2 is placed 80 pixels below baseY.
                        int blockY = LevelView.blockIndex * LevelView.rowHeight;
                        int cell = 0;
                        while (cell < LevelView.cellsPerRow) {
                            int index = LevelView.blockIndex * LevelView.cellsPerRow + cell;
                            // Each cell is a copy of template row cell + 52 from table 20, so the
                            // templates cover rows 52 to 52 + cellsPerRow - 1. The copy is made so
                            // that the x/y shifts below never change the template itself.
                            int length = Game.spriteData[20][cell + 52].length;
                            short[] copy = new short[length];
                            System.arraycopy(Game.spriteData[20][cell + 52], 0, copy, 0, length);
                            grown[index] = copy;
                            // Field 2 is x, shifted by the list's left edge, and field 3 is y,
                            // shifted by baseY plus the block offset. The short casts wrap if a
                            // sum passes 32767.
                            grown[index][2] = (short)(grown[index][2] + (short)LevelView.bounds[0]);
                            grown[index][3] = (short)(grown[index][3] + (short)(baseY + blockY));
                            // Template rows 53, 54, 55, 57 and 73, which are cell offsets 1, 2, 3,
                            // 5 and 21, take field 17 from item fields 11, 15, 12, 18 and 14.
                            // drawCaption reads this field as a string id, and for type-6 cells
                            // the link pass below also treats it as a possible old id.
                            switch (cell + 52) {
                                case 53: {
                                    grown[index][17] = Game.getFrameValue(10, item, 11);
                                    break;
                                }
                                case 54: {
                                    grown[index][17] = Game.getFrameValue(10, item, 15);
                                    break;
                                }
                                case 55: {
                                    grown[index][17] = Game.getFrameValue(10, item, 12);
                                    break;
                                }
                                case 57: {
                                    grown[index][17] = Game.getFrameValue(10, item, 18);
                                    break;
                                }
                                case 73: {
                                    grown[index][17] = Game.getFrameValue(10, item, 14);
                                    break;
                                }
                            }
                            ++cell;
                        }
                        // Give the copied block fresh ids and point its links at the new ids
                        int blockStart = LevelView.blockIndex * LevelView.cellsPerRow;
                        int blockSize = LevelView.cellsPerRow;
                        short linkId = LevelView.nextLinkId;
                        short spriteId = LevelView.nextSpriteId;
                        // oldIds[m] is the template id of the cell at offset m, so position m maps
                        // an old id to the cell that now holds a new one.
                        short[] oldIds = new short[blockSize];
                        int idx = blockStart;
                        // First pass: remember each cell's old id (field 1) in oldIds by its offset
                        // in the block, then number the ids upward from nextLinkId. This has to
                        // finish before the second pass, because links are remapped by looking up
                        // old ids.
                        while (idx < blockStart + blockSize) {
                            if (grown[idx] != null) {
                                oldIds[idx - blockStart] = grown[idx][1];
                                grown[idx][1] = linkId++;
                            }
                            ++idx;
                        }
                        int cellIdx = blockStart;
                        // This pass reads grown[cellIdx][0] with no null check. Every cell in the
                        // block is filled by the copy loop above, so none is null here.
                        while (cellIdx < blockStart + blockSize) {
                            // For each of fields 10, 11, 14 and 17 of a type-6 cell, a nonzero
                            // value is looked up in oldIds. It is replaced with the new id of the
                            // first cell whose old id matches, and left as it is if there is no
                            // match. For example, in block 1 with nextLinkId 20000 at load, the
                            // cell at offset 4 is now 20049, so a field holding that cell's old id
                            // becomes 20049.
                            short link;
                            int found;
                            if (grown[cellIdx][0] == 6 && (link = grown[cellIdx][10]) != 0) {
                                found = 0;
                                int m = 0;
                                while (m < blockSize) {
                                    if (oldIds[m] == link) {
                                        found = 1;
                                        break;
                                    }
                                    ++m;
                                }
                                if (found != 0) {
                                    grown[cellIdx][10] = grown[blockStart + m][1];
                                }
                            }
                            if (grown[cellIdx][0] == 6 && (link = grown[cellIdx][11]) != 0) {
                                found = 0;
                                int m = 0;
                                while (m < blockSize) {
                                    if (oldIds[m] == link) {
                                        found = 1;
                                        break;
                                    }
                                    ++m;
                                }
                                if (found != 0) {
                                    grown[cellIdx][11] = grown[blockStart + m][1];
                                }
                            }
                            if (grown[cellIdx][0] == 6 && (link = grown[cellIdx][14]) != 0) {
                                found = 0;
                                int m = 0;
                                while (m < blockSize) {
                                    if (oldIds[m] == link) {
                                        found = 1;
                                        break;
                                    }
                                    ++m;
                                }
                                if (found != 0) {
                                    grown[cellIdx][14] = grown[blockStart + m][1];
                                }
                            }
                            if (grown[cellIdx][0] == 6 && (link = grown[cellIdx][17]) != 0) {
                                found = 0;
                                int m = 0;
                                while (m < blockSize) {
                                    if (oldIds[m] == link) {
                                        found = 1;
                                        break;
                                    }
                                    ++m;
                                }
                                if (found != 0) {
                                    grown[cellIdx][17] = grown[blockStart + m][1];
                                }
                            }
                            // Sprite ids go only to type-6 cells, after their links have been
                            // remapped. drawSprite skips a frame with anim bit 0x400 when this
                            // field is nonzero.
                            if (grown[cellIdx][0] == 6) {
                                grown[cellIdx][13] = spriteId++;
                            }
                            ++cellIdx;
                        }
                        // Carrying the counters forward keeps ids unique across all blocks of one
                        // load; the short counters would wrap once they pass 32767.
                        LevelView.nextSpriteId = spriteId;
                        LevelView.nextLinkId = linkId;
                        LevelView.blockIndex++;
                        ++item;
                    }
                    // sprites gets one extra trailing slot, left null; drawRowSprites skips null
                    // slots.
                    LevelView.savedSprites = new short[grown.length][];
                    LevelView.sprites = new short[LevelView.savedSprites.length + 1][];
                    System.arraycopy(grown, 0, LevelView.savedSprites, 0, grown.length);
                    System.arraycopy(LevelView.savedSprites, 0, LevelView.sprites, 0, LevelView.savedSprites.length);
                                        if (tab == 3) {
                        LevelView.scrollOffset = 0 * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * startRow + 30;
                    } else {
                        LevelView.scrollOffset = LevelView.itemCounts[tab] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * startRow + 30;
                    }
                    // scrollStarts is the pixel top of the tab's first row. The limit adds 65
                    // pixels of margin to the amount by which the rows overrun the visible height.
                    // For example, 4 rows of 40 with height 200 and start 0 give 35 + 160 - 200 +
                    // 0 + 30 = 25.
                    LevelView.scrollStarts[tab] = LevelView.rowHeight * startRow;
                    LevelView.scrollOffset = 35 + LevelView.itemCounts[tab] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.scrollStarts[tab] + 30;
                    int row = 0;
                    // Each row gets cell 38 turned on and cell 41 turned off.
                    while (row < LevelView.itemCounts[tab]) {
                        LevelView.setRowButtons(tab, row);
                        ++row;
                    }
                    if (LevelView.scrollOffset < 0) {
                        LevelView.scrollOffset = 0;
                    }
                    LevelView.scrollLimits[tab] = LevelView.scrollOffset;
                    // showRows turns on the type-6 cells of the active tab. The other tabs now
                    // have a count of 0, so their hideRows calls touch no rows.
                    LevelView.showRows(tab);
                    for (int other = 0; other < 4; ++other) {
                        if (other == tab) continue;
                        LevelView.hideRows(other);
                    }
                    // Entry 23 in the saved copy sets Game.emptyTabHint. The row is hidden when both
                    // of its visibility fields 8 and 9 are 0.
                    if (LevelView.savedSprites.length > 23) {
                        // When 23 or fewer entries were built, emptyTabHint keeps its previous
                        // value.
                        if (LevelView.savedSprites[23][8] == 0 && LevelView.savedSprites[23][9] == 0) {
                            Game.emptyTabHint = true;
                            break;
                        }
                        Game.emptyTabHint = false;
                    }
                    break;
                }
            }
            // Recording state stops the one-slot reallocation at the top from running on later
            // calls.
            lastState = state;
        }
    }

    /**
     * Turns a slot index into a position that skips slots 8 and up whose flag 13 is 0. Only the
     * slots checked up to 8 + index are counted, and index is returned unchanged if 8 + index is past 24.
     */
    static int countVisibleBefore(int index) {
        int hidden = 0;
        int slot = 8;
        while (slot <= 24) {
            if (Game.getFrameValue(10, slot, 13) == 0) {
                ++hidden;
            }
            // The target slot is counted before this check. For example, with index 2, slot 8
            // hidden and slots 9 and 10 shown, hidden is 1 at slot 10 and 1 is returned.
            if (slot == 8 + index) {
                index -= hidden;
                break;
            }
            ++slot;
        }
        return index;
    }

    /**
     * Clips drawing to the list rectangle; bounds must have been filled by loadLayout.
     */
    static void drawFrame() {
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        Clock.setClip(Clock.graphics, x, y, w, h, true);
    }

    static void drawScreen() {
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        // Tab 3 clips 23 pixels off the bottom of the list area.
        if (LevelView.activeTab == 3) {
            Clock.setClip(Clock.graphics, left, top, width, height - 23, true);
        } else {
            Clock.setClip(Clock.graphics, left, top, width, height, true);
        }
        int tab = LevelView.activeTab;
        int first = firstRow[tab];
        int end = first + itemCounts[tab];
        // Item number of the tab's first row: tab 0 starts at 1, tab 1 at 8, tab 2 at 6, and tab 3
        // at 0.
        int firstItem = 0;
        if (tab == 0) {
            firstItem = 1;
        } else if (tab == 1) {
            firstItem = 8;
        } else if (tab == 2) {
            firstItem = 6;
        }
        for (int row = first; row < end; ++row) {
            // One animator is created on first use and reused for every row's item icon.
            if (LevelView.itemIcon == null) {
                LevelView.itemIcon = new SpriteAnimator();
            }
            // Cell offsets inside a row's block: 6 is the background, 18 an icon for tab 3, 32 and
            // 33 the special-item frame and label, 22 the icon, 25 the main label, 16 and 17 the
            // count badge, 38 and 41 the row buttons, 1 and 3 the texts, and 4 the ammo line.
            int base = row * cellsPerRow;
            if (row != first + LevelView.highlightRow) {
                drawSprite(sprites[base + 6], 0, -pixelOffsets[tab]);
            }
            if (tab == 3) {
                drawIcon(sprites[base + 18], 0, -pixelOffsets[tab], false);
            }
            int index = row - firstRow[tab];
            // index plus firstRow is row, so cellBase equals base, the block's first cell.
            int cellBase = index * cellsPerRow + firstRow[tab] * cellsPerRow;
            // Table 10 record for this row, with hidden records skipped. For example, with index 0
            // and record 1 hidden, countHidden(0) is 1, so record 2 is used.
            int record = index + 1 + LevelView.countHidden(index);
            short sheetId = Game.getFrameValue(10, record, 6);
            SpriteSheet sheet = Game.cachedSprites[sheetId];
            LevelView.itemIcon.setSheet(sheet);
            short anim = Game.getFrameValue(10, record, 8);
            // The animation is set only when the cached sheet exists; the icon is drawn at cell
            // 0's position, moved up by the tab's pixel offset.
            if (sheet != null) {
                LevelView.itemIcon.setAnimation(anim, -1);
            }
            short x = sprites[cellBase][2];
            int y = sprites[cellBase][3] - pixelOffsets[tab];
            LevelView.itemIcon.x = x;
            LevelView.itemIcon.y = y;
            Game.drawSprite(LevelView.itemIcon);
            // For example, in tab 1 the third row with no hidden records gives 2 + 8 = 10.
            int itemId = row - first + firstItem + LevelView.countHidden(row - first);
            // The same record, and so the same count, is used for every row.
            int countRecord = 9 + LevelView.countHidden(1);
            short shownCount = Game.getFrameValue(10, countRecord, 15);
            new StringBuffer().append("").append(shownCount).append("x");
            short count = Game.getFrameValue(10, countRecord, 15);
            String countText = new StringBuffer().append("").append(count).toString();
            // Items 6 and 7 draw the cell 32 frame. Item 6 labels cell 33 with string 420. Item 7
            // clears the visibility fields of cell 18 and, like every other item, labels cell 25
            // with string 215. Items other than 6 and 7 draw the cell 22 icon.
            if (itemId == 6) {
                drawSprite(sprites[base + 32], 0, -pixelOffsets[tab]);
                drawLabel(Clock.getString(420), sprites[base + 33], 0, -pixelOffsets[tab]);
            } else {
                if (itemId == 7) {
                    drawSprite(sprites[base + 32], 0, -pixelOffsets[tab]);
                    sprites[base + 18][8] = 0;
                    sprites[base + 18][9] = 0;
                } else {
                    drawIcon(sprites[base + 22], 0, -pixelOffsets[tab], false);
                }
                drawLabel(Clock.getString(215), sprites[base + 25], 0, -pixelOffsets[tab]);
            }
            // The count badge on cells 16 and 17 appears only for items other than 6 and 7, and
            // only when the count is above 0.
            if (itemId != 6 && itemId != 7 && count > 0) {
                drawSprite(sprites[base + 16], 0, -pixelOffsets[tab]);
                drawLabel(countText, sprites[base + 17], 0, -pixelOffsets[tab]);
            }
            if (itemId == 6) {
                drawLabel(Clock.getString(345), sprites[base + 1], 0, -pixelOffsets[tab]);
                drawLabel(Clock.getString(349), sprites[base + 3], 0, -pixelOffsets[tab]);
                // The write goes through savedSprites, but the entry is shared with sprites. Field
                // 8 == 0 makes drawIcon skip cells 38 and 41 until setRowButtons sets it again.
                savedSprites[base + 38][8] = 0;
                savedSprites[base + 41][8] = 0;
            } else if (itemId == 7) {
                drawLabel(Clock.getString(344), sprites[base + 1], 0, -pixelOffsets[tab]);
                drawLabel(Clock.getString(348), sprites[base + 3], 0, -pixelOffsets[tab]);
                savedSprites[base + 38][8] = 0;
                savedSprites[base + 41][8] = 0;
            } else {
                drawIcon(sprites[base + 38], 0, -pixelOffsets[tab], false);
                drawIcon(sprites[base + 41], 0, -pixelOffsets[tab], false);
                // Item field 17 selects the ammo slot through Game.findSlot, and the value shown
                // is taken from Game.ammo for that slot.
                short ammoId = Game.getFrameValue(10, itemId, 17);
                int slot = Game.findSlot(ammoId);
                int ammoLeft = Game.passThrough(Game.ammo[slot]);
                if (ammoLeft > 0) {
                    drawLabel(new StringBuffer().append(Clock.getString(280)).append(": ").append(ammoLeft).toString(), sprites[base + 4], 0, -pixelOffsets[tab]);
                } else {
                    drawLabel(new StringBuffer().append(Clock.getString(280)).append(": ").append(ammoLeft).toString(), sprites[base + 4], 0, -pixelOffsets[tab]);
                }
                drawLabel(new StringBuffer().append(Clock.getString(280)).append(": ").append(ammoLeft).toString(), sprites[base + 4], 0, -pixelOffsets[tab]);
                // The caption text is cell 1's field 17, which was set from item field 11 at load
                // time.
                LevelView.drawCaption(sprites[base + 1], 0, -pixelOffsets[tab]);
            }
        }
        if (LevelView.highlightRow != -1) {
            int row = LevelView.highlightRow;
            int cellBase = row * cellsPerRow + firstRow[tab] * cellsPerRow;
            int base = -pixelOffsets[tab];
            int backShift = -5;
            // Subtracting -5 draws the highlight background 5 pixels lower; the caption from cell
            // 5 is drawn 12 pixels lower.
            drawSprite(sprites[cellBase + 7], 0, base - backShift);
            base = -pixelOffsets[tab];
            int captionShift = 12;
            LevelView.drawCaption(sprites[cellBase + 5], 0, base + captionShift);
        }
        // The full-screen clip is restored before frameItem is drawn, so the frame is never cut by
        // the list clip.
        Clock.setClip(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
        Game.drawSprite(frameItem);
    }

    /**
     * setRowButtons runs after the type-6 cells are turned on, so cell 41 ends up off again while
     * cell 38 stays on.
     */
    private static void showRows(int tab) {
        int first;
        int row = first = firstRow[tab];
        int end = first + itemCounts[tab];
        while (row < end) {
            int cell = 0;
            while (cell < cellsPerRow) {
                if (sprites[row * cellsPerRow + cell][0] == 6) {
                    sprites[row * cellsPerRow + cell][8] = 1;
                    sprites[row * cellsPerRow + cell][9] = 1;
                }
                ++cell;
            }
            LevelView.setRowButtons(tab, row - first);
            ++row;
        }
    }

    /**
     * Clears fields 8 and 9 of every type-6 cell in the tab's rows; the row buttons are not
     * re-applied here.
     */
    private static void hideRows(int tab) {
        int first;
        int row = first = firstRow[tab];
        int end = first + itemCounts[tab];
        while (row < end) {
            int cell = 0;
            while (cell < cellsPerRow) {
                if (sprites[row * cellsPerRow + cell][0] == 6) {
                    sprites[row * cellsPerRow + cell][8] = 0;
                    sprites[row * cellsPerRow + cell][9] = 0;
                }
                ++cell;
            }
            ++row;
        }
    }

    /**
     * row is relative to the tab. The cells used are (firstRow + row) * cellsPerRow + 38, turned
     * on, and + 41, turned off.
     */
    private static void setRowButtons(int tab, int row) {
        int shown = firstRow[tab] * cellsPerRow + row * cellsPerRow + 38;
        int hidden = firstRow[tab] * cellsPerRow + row * cellsPerRow + 41;
        sprites[shown][8] = 1;
        sprites[shown][9] = 1;
        sprites[hidden][8] = 0;
        sprites[hidden][9] = 0;
    }

    /**
     * Repeats until the count stops changing. Each hidden entry makes the window one longer, and
     * the longer window can reach more hidden entries. For example, if entries 1 and 3 are hidden
     * and index = 0, the window grows from 1 to 2 and then to 3, giving 2.
     */
    static int countHidden(int index) {
        int count = 0;
        int previous = -1;
        while (count != previous) {
            previous = count;
            count = 0;
            int record = 1;
            // The window covers records 1 to index + 1 + previous, where previous is the hidden
            // count from the last pass.
            while (record <= index + 1 + previous) {
                if (Game.getFrameValue(10, record, 13) == 0) {
                    ++count;
                }
                ++record;
            }
        }
        return count;
    }

    /**
     * Fields used: 6 is the sheet, 7 the frame, 18 the animation (field 8 when 18 is negative), 15
     * the delay, 2 and 3 the position, 9 the palette, and 10 == 1 turns the palette on. If the
     * sheet is not cached, nothing happens and the delay does not count down.
     */
    private static void drawSprite(short[] entry, int dx, int dy) {
        short sheetId = entry[6];
        short frame = entry[7];
        short anim;
        if ((anim = entry[18]) < 0) {
            anim = entry[8];
        }
        int delay = entry[15];
        SpriteSheet sheet = Game.cachedSprites[sheetId];
        if (sheet == null) {
            return;
        }
        int startDelay = delay;
        // Count down the entry's delay; when it runs out, its links are processed
        if (delay != 0) {
            delay -= Clock.frameDelta;
            if (delay < 0) {
                delay = 0;
            }
            entry[15] = (short)delay;
        }
        // On the call where the delay reaches 0, links are handled and nothing is drawn; drawing
        // starts on the next call. For example, a delay of 50 with a frameDelta of 30 gives 20,
        // then 0, and only the third call draws.
        if (delay == 0 && startDelay > 0) {
            LevelView.clearLinks(entry);
            entry[15] = 0;
            return;
        }
        if (delay != 0) {
            return;
        }
        // The sheet's palette is saved first and restored on every path that drew or returned
        // after setting it.
        int palette = sheet.getPalette();
        if (entry[10] == 1) {
            sheet.setPalette(entry[9]);
        }
        if (anim < 0) {
            sheet.paintFrame(Clock.graphics, frame, entry[2] + dx, entry[3] + dy, 0, 0);
        } else {
            if ((anim & 0x400) != 0 && entry[13] != 0) {
                sheet.setPalette(palette);
                return;
            }
            // The mask clears bits 0x200 and 0x400 before the animation number is passed on.
            sheet.paintAnimFrame(Clock.graphics, anim & 0xFFFFF9FF, frame, entry[2] + dx, entry[3] + dy, 0);
        }
        sheet.setPalette(palette);
    }

    /**
     * Scans every slot and draws each non-null entry whose field 1 equals id. These are the ids
     * numbered by loadLayout, so remapped links find cells of their own block.
     */
    private static void drawRowSprites(int id, int dx, int dy) {
        int i = 0;
        while (i < sprites.length) {
            if (sprites[i] != null && sprites[i][1] == id) {
                LevelView.drawSprite(sprites[i], dx, dy);
            }
            ++i;
        }
    }

    /**
     * Field 14 is the delay. Unlike drawSprite, text is still drawn on the call where the delay
     * reaches 0. The caller's clip is saved and put back afterwards.
     */
    private static void drawLabel(String text, short[] entry, int dx, int dy) {
        int textDx = dx;
        int delay = entry[14];
        short startDelay = (short)delay;
        if (delay != 0) {
            delay -= Clock.frameDelta;
            if (delay < 0) {
                delay = 0;
            }
            entry[14] = (short)delay;
        }
        if (delay == 0 && startDelay > 0) {
            LevelView.clearLinks(entry);
            entry[14] = 0;
        }
        if (delay == 0) {
            short align = entry[10];
            int clipX = Clock.getClipX(Clock.graphics, true);
            int clipY = Clock.getClipY(Clock.graphics, true);
            int clipW = Clock.getClipWidth(Clock.graphics, true);
            int clipH = Clock.getClipHeight(Clock.graphics, true);
            // Mode 1 clips the text to the box at fields 2 and 3 with size fields 6 and 7, and
            // forces alignment 1. Mode 2 passes true as the last argument of drawTextSpan.
            if (entry[13] == 1) {
                SpriteSheet font = Game.fontSheets[1];
                font.measureText(text, null);
                Clock.setClip(Clock.graphics, entry[2] + textDx, entry[3] + dy, entry[6], entry[7], true);
                int width;
                if ((width = SpriteSheet.textWidth) > entry[6]) {
                    align = 1;
                    int time = Game.shownTime;
                    if (time < 0) {
                        time = 0;
                    }
                    // Scroll text that is wider than its box
                    textDx = textDx - (time * 50 / 1000 + (width >> 1)) % (width + entry[6] + 50) + width;
                } else {
                    align = 1;
                }
            }
            Game.drawTextSpan(text, entry[2] + textDx, entry[3] + dy, entry[6], entry[7], entry[11], align, entry[8], entry[9], entry[13] == 2);
            Clock.setClip(Clock.graphics, clipX, clipY, clipW, clipH, true);
        }
    }

    private static void drawCaption(short[] entry, int dx, int dy) {
        // Only a positive string id in field 17 is drawn.
        short textId = entry[17];
        if (textId > 0) {
            String text = Clock.getString(textId);
            LevelView.drawLabel(text, entry, dx, dy);
        }
    }

    /**
     * Only entries with field 8 == 1 draw anything. The link is field 17 when field 18 is 1, else
     * field 11 when field 12 is 1, else field 10, and only a positive link is drawn. The chosen
     * branch does not fall through when its link is not positive. dx is always passed as 0.
     */
    private static void drawIcon(short[] entry, int dx, int dy, boolean flag) {
        if (entry[8] == 1) {
            if (entry[18] == 1) {
                if (entry[17] > 0) {
                    LevelView.drawRowSprites(entry[17], 0, dy);
                    return;
                }
            } else if (entry[12] == 1) {
                if (entry[11] > 0) {
                    LevelView.drawRowSprites(entry[11], 0, dy);
                    return;
                }
            } else if (entry[10] > 0) {
                LevelView.drawRowSprites(entry[10], 0, dy);
            }
        }
    }

    /**
     * Called by drawSprite and drawLabel on the call where an entry's delay runs out.
     */
    private static void clearLinks(short[] entry) {
        short id = entry[1];
        // Finds the saved entry with the same id; nothing further is done with it
        for (int i = 0; i < savedSprites.length; ++i) {
            if (savedSprites[i][1] == id) {
                return;
            }
        }
    }
}
