import javax.microedition.lcdui.Graphics;

public final class LevelView {
    private static short[][] sprites;
    private static short[][] savedSprites;
    private static int[] bounds;
    public static int state;
    public static int menuIndex;
    private static int scrollOffset;
    private static int rowBase;
    private static int cellsPerRow;
    public static int lastState = -1;
    public static int rowHeight;
    private static SpriteAnimator hudItem;
    public static int[] itemCounts;
    public static int[] pixelOffsets;
    private static int[] firstRow;
    private static short nextSpriteId;
    private static short nextLinkId;
    private static short blockIndex;
    private static int[] expanded;
    public static int activeTab = 0;
    public static int[] contentHeights;
    public static int[] scrollLimits;
    private static int specialCount;
    public static int highlightRow;
    private static SpriteAnimator frameItem;

    static void loadLayout(int layout) {
        state = 1;
        if (1 != lastState) {
            sprites = new short[1][];
            savedSprites = new short[1][];
        }
        // State is always set to 1 just above, so this block runs on every call.
        if (state != lastState || state == 1) {
            switch (state) {
                case 1: {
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
                    LevelView.cellsPerRow = 45;
                    LevelView.nextSpriteId = 10000;
                    LevelView.nextLinkId = 20000;
                    LevelView.specialCount = 0;
                    LevelView.highlightRow = -1;
                    // Counts the type-6 templates among rows 51 to 95 of table 20.
                    int n = 51;
                    while (n < 51 + LevelView.cellsPerRow) {
                        if (Game.getFrameValue(20, n, 0) == 6) {
                            LevelView.specialCount++;
                        }
                        ++n;
                    }
                    if (LevelView.itemCounts == null) {
                        LevelView.itemCounts = new int[4];
                    }
                    int n2 = 0;
                    while (n2 < 4) {
                        LevelView.itemCounts[n2] = 0;
                        ++n2;
                    }
                    if (LevelView.pixelOffsets == null) {
                        LevelView.pixelOffsets = new int[4];
                        int n3 = 0;
                        while (n3 < 4) {
                            LevelView.pixelOffsets[n3] = 0;
                            ++n3;
                        }
                    }
                    if (LevelView.contentHeights == null) {
                        LevelView.contentHeights = new int[4];
                        int n4 = 0;
                        while (n4 < 4) {
                            LevelView.contentHeights[n4] = 0;
                            ++n4;
                        }
                    }
                    if (LevelView.scrollLimits == null) {
                        LevelView.scrollLimits = new int[4];
                        int n5 = 0;
                        while (n5 < 4) {
                            LevelView.scrollLimits[n5] = 0;
                            ++n5;
                        }
                    }
                    if (LevelView.firstRow == null) {
                        LevelView.firstRow = new int[4];
                        int n6 = 0;
                        while (n6 < 4) {
                            LevelView.firstRow[n6] = 0;
                            ++n6;
                        }
                    }
                    if (LevelView.expanded == null) {
                        LevelView.expanded = new int[4];
                    }
                    int n7 = 0;
                    while (n7 < 4) {
                        LevelView.expanded[n7] = 1;
                        ++n7;
                    }
                    LevelView.rowBase = 0;
                    LevelView.blockIndex = 0;
                    Game.setFrameValue(10, 6, 13, 1);
                    int n8 = LevelView.activeTab;
                    // A tab that already has rows only re-shows them and recomputes the scroll
                    // limit. Its blocks are not copied again.
                    boolean bl = LevelView.itemCounts[n8] == 0;
                    if (!bl) {
                        LevelView.showRows(n8);
                        for (int n9 = 0; n9 < 4; ++n9) {
                            if (n9 == n8) continue;
                            LevelView.hideRows(n9);
                        }
                        for (int n10 = 0; n10 < LevelView.itemCounts[n8]; ++n10) {
                            LevelView.setRowButtons(n8, n10);
                        }
                        int n11 = LevelView.firstRow[n8];
                        if (n8 == 3) {
                            LevelView.scrollOffset = 0 * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * n11 + 30;
                        } else {
                            LevelView.scrollOffset = LevelView.itemCounts[n8] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * n11 + 30;
                        }
                        // contentHeights holds the pixel offset of the tab's first row. The
                        // assignment just after this replaces scrollOffset with a value built from
                        // it.
                        LevelView.contentHeights[n8] = LevelView.rowHeight * n11;
                        LevelView.scrollOffset = LevelView.itemCounts[n8] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.contentHeights[n8] + 30;
                        if (LevelView.scrollOffset < 0) {
                            LevelView.scrollOffset = 0;
                        }
                        LevelView.scrollLimits[n8] = LevelView.scrollOffset;
                        break;
                    }
                    if (n8 == 3) {
                        LevelView.itemCounts[n8] = 0;
                    } else {
                        int n12 = 1;
                        while (n12 < 34) {
                            boolean bl2 = Game.getFrameValue(10, n12, 13) == 1;
                            if (bl2 && Game.getFrameValue(10, n12, 16) == 1 && Game.getFrameValue(10, n12, 10) == n8) {
                                LevelView.itemCounts[n8]++;
                            }
                            ++n12;
                        }
                    }
                    // Each tab takes the next range of rows in the shared sprites array, and
                    // rowBase moves past it. rowBase is set back to 0 on every call, so firstRow
                    // depends on the order in which tabs are built.
                    LevelView.firstRow[n8] = LevelView.rowBase;
                    int n17 = 0;
                    int n18 = 0;
                    while (n18 < 4) {
                        n17 += LevelView.itemCounts[n18];
                        ++n18;
                    }
                    LevelView.rowBase += LevelView.itemCounts[n8];
                    // The new array has room for every counted item on all tabs, times
                    // cellsPerRow. It never shrinks below the current sprites array, so entries
                    // already there keep their indices.
                    int n19 = n17 * LevelView.cellsPerRow;
                    if (LevelView.sprites.length > n19) {
                        n19 = LevelView.sprites.length;
                    }
                    short[][] arrs = new short[n19][];
                    System.arraycopy(LevelView.sprites, 0, arrs, 0, LevelView.sprites.length);
                    LevelView.pixelOffsets[n8] = LevelView.firstRow[n8] * LevelView.rowHeight;
                    int n20 = LevelView.firstRow[n8];
                    short s2 = Game.getFrameValue(20, 100, 3);
                    short s3 = 1;
                    while (s3 < 34) {
                        // Only items of table 10 with flag 13 equal to 1, category 10 equal to the
                        // tab and flag 16 equal to 1 get a block, the same rows 1 to 33 that the
                        // count above takes, so itemCounts matches the number of blocks built.
                        boolean included = Game.getFrameValue(10, s3, 13) == 1 && Game.getFrameValue(10, s3, 10) == n8
                                && Game.getFrameValue(10, s3, 16) == 1;
                        if (!included) {
                            ++s3;
                            continue;
                        }
                        int n21 = LevelView.blockIndex * LevelView.rowHeight;
                        int n22 = 0;
                        while (n22 < LevelView.cellsPerRow) {
                            int n23 = LevelView.blockIndex * LevelView.cellsPerRow + n22;
                            // Cell n22 is a copy of template row n22 + 52 from table 20, so the
                            // templates cover rows 52 to 52 + cellsPerRow - 1. The copy is made so
                            // that the x/y shifts below never change the template itself.
                            int n24 = Game.spriteData[20][n22 + 52].length;
                            short[] arrs2 = new short[n24];
                            System.arraycopy(Game.spriteData[20][n22 + 52], 0, arrs2, 0, n24);
                            arrs[n23] = arrs2;
                            // Field 2 is moved by the left edge of the view, and field 3 is moved
                            // by the base from row 100 plus this block's row offset. With
                            // rowHeight 40 and blockIndex 2, the block sits 80 pixels lower.
                            arrs[n23][2] = (short)(arrs[n23][2] + (short)LevelView.bounds[0]);
                            arrs[n23][3] = (short)(arrs[n23][3] + (short)(s2 + n21));
                            // Some template rows get their text or value in field 17 from this
                            // item's record in table 10. Every other row keeps the template's own
                            // field 17.
                            switch (n22 + 52) {
                                case 53: {
                                    arrs[n23][17] = Game.getFrameValue(10, s3, 11);
                                    break;
                                }
                                case 54: {
                                    arrs[n23][17] = Game.getFrameValue(10, s3, 15);
                                    break;
                                }
                                case 55: {
                                    arrs[n23][17] = Game.getFrameValue(10, s3, 12);
                                    break;
                                }
                                case 57: {
                                    arrs[n23][17] = Game.getFrameValue(10, s3, 18);
                                    break;
                                }
                                case 73: {
                                    arrs[n23][17] = Game.getFrameValue(10, s3, 14);
                                    break;
                                }
                            }
                            ++n22;
                        }
                        // Give the copied block fresh ids and point its links at the new ids
                        int n29 = LevelView.blockIndex * LevelView.cellsPerRow;
                        int n30 = LevelView.cellsPerRow;
                        short s7 = LevelView.nextLinkId;
                        short s5 = LevelView.nextSpriteId;
                        short[][] arrs3 = arrs;
                        short[] arrs7 = new short[n30];
                        int n31 = n29;
                        // First pass: remember each cell's old id (field 1) in arrs7 by its offset
                        // in the block, then number the ids upward from nextLinkId. This has to
                        // finish before the second pass, because links are remapped by looking up
                        // old ids.
                        while (n31 < n29 + n30) {
                            if (arrs3[n31] != null) {
                                arrs7[n31 - n29] = arrs3[n31][1];
                                arrs3[n31][1] = s7++;
                            }
                            ++n31;
                        }
                        int n32 = n29;
                        // This pass reads arrs3[n32][0] with no null check. Every cell in the
                        // block is filled by the copy loop above, so none is null here.
                        while (n32 < n29 + n30) {
                            short s9;
                            int n33;
                            // A link of a type-6 cell that matches an old id in the same block is
                            // rewritten to the new id of the cell at that offset. A link that
                            // matches nothing, or is 0, is left as it is.
                            if (arrs3[n32][0] == 6 && (s9 = arrs3[n32][10]) != 0) {
                                n33 = 0;
                                int n34 = 0;
                                while (n34 < n30) {
                                    if (arrs7[n34] == s9) {
                                        n33 = 1;
                                        break;
                                    }
                                    ++n34;
                                }
                                if (n33 != 0) {
                                    arrs3[n32][10] = arrs3[n29 + n34][1];
                                }
                            }
                            if (arrs3[n32][0] == 6 && (s9 = arrs3[n32][11]) != 0) {
                                n33 = 0;
                                int n36 = 0;
                                while (n36 < n30) {
                                    if (arrs7[n36] == s9) {
                                        n33 = 1;
                                        break;
                                    }
                                    ++n36;
                                }
                                if (n33 != 0) {
                                    arrs3[n32][11] = arrs3[n29 + n36][1];
                                }
                            }
                            if (arrs3[n32][0] == 6 && (s9 = arrs3[n32][14]) != 0) {
                                n33 = 0;
                                int n38 = 0;
                                while (n38 < n30) {
                                    if (arrs7[n38] == s9) {
                                        n33 = 1;
                                        break;
                                    }
                                    ++n38;
                                }
                                if (n33 != 0) {
                                    arrs3[n32][14] = arrs3[n29 + n38][1];
                                }
                            }
                            if (arrs3[n32][0] == 6 && (s9 = arrs3[n32][17]) != 0) {
                                n33 = 0;
                                int n40 = 0;
                                while (n40 < n30) {
                                    if (arrs7[n40] == s9) {
                                        n33 = 1;
                                        break;
                                    }
                                    ++n40;
                                }
                                if (n33 != 0) {
                                    arrs3[n32][17] = arrs3[n29 + n40][1];
                                }
                            }
                            if (arrs3[n32][0] == 6) {
                                // Each type-6 cell also gets its own number from nextSpriteId,
                                // stored in field 13. Both counters are written back after the
                                // block, so ids keep going up across blocks and calls.
                                arrs3[n32][13] = s5++;
                            }
                            ++n32;
                        }
                        LevelView.nextSpriteId = s5;
                        LevelView.nextLinkId = s7;
                        LevelView.blockIndex++;
                        ++s3;
                    }
                    LevelView.savedSprites = new short[arrs.length][];
                    // sprites gets one slot more than savedSprites. That extra last slot stays
                    // null, and drawRowSprites skips null entries.
                    LevelView.sprites = new short[LevelView.savedSprites.length + 1][];
                    System.arraycopy(arrs, 0, LevelView.savedSprites, 0, arrs.length);
                    System.arraycopy(LevelView.savedSprites, 0, LevelView.sprites, 0, LevelView.savedSprites.length);
                    int n44 = n20;
                    if (n8 == 3) {
                        LevelView.scrollOffset = 0 * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * n44 + 30;
                    } else {
                        LevelView.scrollOffset = LevelView.itemCounts[n8] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.rowHeight * n44 + 30;
                    }
                    LevelView.contentHeights[n8] = LevelView.rowHeight * n44;
                    // The final scroll limit is the content height of this tab, plus its start
                    // offset, plus 65 pixels of margin, minus the view height. A negative result
                    // is set to 0 below. For example, 3 items × 40 − 200 + 0 + 65 gives 0 after
                    // the clamp.
                    LevelView.scrollOffset = 35 + LevelView.itemCounts[n8] * LevelView.rowHeight - LevelView.bounds[3] + LevelView.contentHeights[n8] + 30;
                    int n45 = 0;
                    while (n45 < LevelView.itemCounts[n8]) {
                        LevelView.setRowButtons(n8, n45);
                        ++n45;
                    }
                    if (LevelView.scrollOffset < 0) {
                        LevelView.scrollOffset = 0;
                    }
                    LevelView.scrollLimits[n8] = LevelView.scrollOffset;
                    LevelView.showRows(n8);
                    for (int n46 = 0; n46 < 4; ++n46) {
                        if (n46 == n8) continue;
                        LevelView.hideRows(n46);
                    }
                    // Entry 23 in the saved copy sets Game.emptyTabHint. The row is hidden when both
                    // of its visibility fields 8 and 9 are 0.
                    if (LevelView.savedSprites.length > 23) {
                        if (LevelView.savedSprites[23][8] == 0 && LevelView.savedSprites[23][9] == 0) {
                            Game.emptyTabHint = true;
                            break;
                        }
                        Game.emptyTabHint = false;
                    }
                    break;
                }
            }
            lastState = state;
        }
    }

    /**
     * Turns a slot index into a position that skips slots 8 and up whose flag 13 is 0. Only the
     * slots checked up to 8 + n are counted, and n is returned unchanged if 8 + n is past 24.
     */
    static int countVisibleBefore(int n) {
        int n2 = 0;
        int n3 = 8;
        while (n3 <= 24) {
            if (Game.getFrameValue(10, n3, 13) == 0) {
                ++n2;
            }
            if (n3 == 8 + n) {
                n -= n2;
                break;
            }
            ++n3;
        }
        return n;
    }

    static void drawFrame() {
        int n = bounds[0];
        int n2 = bounds[1];
        int n3 = bounds[2];
        int n4 = bounds[3];
        Graphics graphics = Clock.graphics;
        Clock.setClip(graphics, n, n2, n3, n4, true);
    }

    /**
     * The clip is the view bounds, with 23 pixels cut from the bottom on tab 3. Every entry is
     * drawn shifted up by the tab's pixel offset. The clip is set back to the full screen before
     * the frame sprite is drawn.
     */
    static void drawScreen() {
        int n2 = bounds[0];
        int n3 = bounds[1];
        int n4 = bounds[2];
        int n5 = bounds[3];
        if (LevelView.activeTab == 3) {
            Clock.setClip(Clock.graphics, n2, n3, n4, n5 - 23, true);
        } else {
            Clock.setClip(Clock.graphics, n2, n3, n4, n5, true);
        }
        int n14 = LevelView.activeTab;
        int n15 = firstRow[n14];
        int n16 = n15 + itemCounts[n14];
        int n17 = 0;
        if (n14 == 0) {
            n17 = 1;
        } else if (n14 == 1) {
            n17 = 8;
        } else if (n14 == 2) {
            n17 = 6;
        }
        for (int n9 = n15; n9 < n16; ++n9) {
            if (LevelView.hudItem == null) {
                LevelView.hudItem = new SpriteAnimator();
            }
            int n = n9 * cellsPerRow;
            // The highlighted row's background (cell 6) is left out here and drawn after the loop
            // using cell 7, so it ends up above the other rows.
            if (n9 != n15 + LevelView.highlightRow) {
                drawSprite(sprites[n + 6], 0, -pixelOffsets[n14]);
            }
            if (n14 == 3) {
                drawIcon(sprites[n + 18], 0, -pixelOffsets[n14], false);
            }
            int n18 = n9 - firstRow[n14];
            int n19 = n18 * cellsPerRow + firstRow[n14] * cellsPerRow;
            // Maps a visible row to its item record in table 10 by skipping hidden records.
            int n20 = n18 + 1 + LevelView.countHidden(n18);
            short s = Game.getFrameValue(10, n20, 6);
            SpriteSheet sheet = Game.cachedSprites[s];
            LevelView.hudItem.setSheet(sheet);
            short s2 = Game.getFrameValue(10, n20, 8);
            if (sheet != null) {
                LevelView.hudItem.setAnimation(s2, -1);
            }
            short s4 = sprites[n19][2];
            int n23 = sprites[n19][3] - pixelOffsets[n14];
            LevelView.hudItem.x = s4;
            LevelView.hudItem.y = n23;
            Game.drawSprite(LevelView.hudItem);
            // Row kinds 6 and 7 are drawn as special rows with fixed texts. Their cells 38 and 41
            // are hidden in the saved copy.
            int n24 = n9 - n15 + n17 + LevelView.countHidden(n9 - n15);
            int n25 = 9 + LevelView.countHidden(1);
            short s5 = Game.getFrameValue(10, n25, 15);
            new StringBuffer().append("").append(s5).append("x");
            short s6 = Game.getFrameValue(10, n25, 15);
            String string2 = new StringBuffer().append("").append(s6).toString();
            if (n24 == 6) {
                drawSprite(sprites[n + 32], 0, -pixelOffsets[n14]);
                drawLabel(Clock.getString(420), sprites[n + 33], 0, -pixelOffsets[n14]);
            } else {
                if (n24 == 7) {
                    drawSprite(sprites[n + 32], 0, -pixelOffsets[n14]);
                    sprites[n + 18][8] = 0;
                    sprites[n + 18][9] = 0;
                } else {
                    drawIcon(sprites[n + 22], 0, -pixelOffsets[n14], false);
                }
                drawLabel(Clock.getString(215), sprites[n + 25], 0, -pixelOffsets[n14]);
            }
            if (n24 != 6 && n24 != 7 && s6 > 0) {
                drawSprite(sprites[n + 16], 0, -pixelOffsets[n14]);
                drawLabel(string2, sprites[n + 17], 0, -pixelOffsets[n14]);
            }
            if (n24 == 6) {
                drawLabel(Clock.getString(345), sprites[n + 1], 0, -pixelOffsets[n14]);
                drawLabel(Clock.getString(349), sprites[n + 3], 0, -pixelOffsets[n14]);
                savedSprites[n + 38][8] = 0;
                savedSprites[n + 41][8] = 0;
            } else if (n24 == 7) {
                drawLabel(Clock.getString(344), sprites[n + 1], 0, -pixelOffsets[n14]);
                drawLabel(Clock.getString(348), sprites[n + 3], 0, -pixelOffsets[n14]);
                savedSprites[n + 38][8] = 0;
                savedSprites[n + 41][8] = 0;
            } else {
                drawIcon(sprites[n + 38], 0, -pixelOffsets[n14], false);
                drawIcon(sprites[n + 41], 0, -pixelOffsets[n14], false);
                short s7 = Game.getFrameValue(10, n24, 17);
                int n31 = Game.findSlot(s7);
                int n32 = Game.passThrough(Game.ammo[n31]);
                if (n32 > 0) {
                    drawLabel(new StringBuffer().append(Clock.getString(280)).append(": ").append(n32).toString(), sprites[n + 4], 0, -pixelOffsets[n14]);
                } else {
                    drawLabel(new StringBuffer().append(Clock.getString(280)).append(": ").append(n32).toString(), sprites[n + 4], 0, -pixelOffsets[n14]);
                }
                drawLabel(new StringBuffer().append(Clock.getString(280)).append(": ").append(n32).toString(), sprites[n + 4], 0, -pixelOffsets[n14]);
                LevelView.drawCaption(sprites[n + 1], 0, -pixelOffsets[n14]);
            }
        }
        if (LevelView.highlightRow != -1) {
            int n9 = LevelView.highlightRow;
            int n19 = n9 * cellsPerRow + firstRow[n14] * cellsPerRow;
            int n = -pixelOffsets[n14];
            int n33 = -5;
            drawSprite(sprites[n19 + 7], 0, n - n33);
            n = -pixelOffsets[n14];
            int n34 = 12;
            LevelView.drawCaption(sprites[n19 + 5], 0, n + n34);
        }
        int n35 = Clock.screenWidth;
        int n36 = Clock.screenHeight;
        Graphics graphics = Clock.graphics;
        Clock.setClip(graphics, 0, 0, n35, n36, true);
        Game.drawSprite(frameItem);
    }

    private static void showRows(int n) {
        int n2;
        int n3 = n2 = firstRow[n];
        int n4 = n2 + itemCounts[n];
        while (n3 < n4) {
            int n5 = 0;
            // Only type-6 cells have visibility fields 8 and 9 changed.
            while (n5 < cellsPerRow) {
                if (sprites[n3 * cellsPerRow + n5][0] == 6) {
                    sprites[n3 * cellsPerRow + n5][8] = 1;
                    sprites[n3 * cellsPerRow + n5][9] = 1;
                }
                ++n5;
            }
            LevelView.setRowButtons(n, n3 - n2);
            ++n3;
        }
    }

    private static void hideRows(int n) {
        int n2;
        int n3 = n2 = firstRow[n];
        int n4 = n2 + itemCounts[n];
        while (n3 < n4) {
            int n5 = 0;
            while (n5 < cellsPerRow) {
                if (sprites[n3 * cellsPerRow + n5][0] == 6) {
                    sprites[n3 * cellsPerRow + n5][8] = 0;
                    sprites[n3 * cellsPerRow + n5][9] = 0;
                }
                ++n5;
            }
            ++n3;
        }
    }

    /**
     * Each row shows its button in cell 38 and hides the one in cell 41.
     */
    private static void setRowButtons(int n, int n2) {
        int n3 = firstRow[n] * cellsPerRow + n2 * cellsPerRow + 38;
        int n4 = firstRow[n] * cellsPerRow + n2 * cellsPerRow + 41;
        sprites[n3][8] = 1;
        sprites[n3][9] = 1;
        sprites[n4][8] = 0;
        sprites[n4][9] = 0;
    }

    /**
     * Repeats until the count stops changing. Each hidden entry makes the window one longer, and
     * the longer window can reach more hidden entries. For example, if entries 1 and 3 are hidden
     * and n = 0, the window grows from 1 to 2 and then to 3, giving 2.
     */
    static int countHidden(int n) {
        int n2 = 0;
        int n3 = -1;
        while (n2 != n3) {
            n3 = n2;
            n2 = 0;
            int n4 = 1;
            while (n4 <= n + 1 + n3) {
                if (Game.getFrameValue(10, n4, 13) == 0) {
                    ++n2;
                }
                ++n4;
            }
        }
        return n2;
    }

    /**
     * Field 15 is a countdown in frame time. While it is running, the entry is not drawn. On the
     * frame it reaches zero, clearLinks runs and nothing is drawn.
     */
    private static void drawSprite(short[] arrs, int n, int n2) {
        short s2 = arrs[6];
        short n4 = arrs[7];
        short s;
        // Field 18 is the animation index, and a negative value falls back to field 8. If the
        // final index is negative, a single frame is drawn instead of an animation.
        if ((s = arrs[18]) < 0) {
            s = arrs[8];
        }
        int n3 = arrs[15];
        SpriteSheet sheet = Game.cachedSprites[s2];
        if (sheet == null) {
            return;
        }
        int s4 = n3;
        // Count down the entry's delay; when it runs out, its links are processed
        if (n3 != 0) {
            n3 -= Clock.frameDelta;
            if (n3 < 0) {
                n3 = 0;
            }
            arrs[15] = (short)n3;
        }
        if (n3 == 0 && s4 > 0) {
            LevelView.clearLinks(arrs);
            arrs[15] = 0;
            return;
        }
        if (n3 != 0) {
            return;
        }
        // The sheet's transform is shared between entries, so it is saved here and put back on
        // every path that draws.
        int n7 = sheet.getPalette();
        if (arrs[10] == 1) {
            sheet.setPalette(arrs[9]);
        }
        if (s < 0) {
            sheet.paintFrame(Clock.graphics, n4, arrs[2] + n, arrs[3] + n2, 0, 0);
        } else {
            // Bit 0x400 together with a nonzero field 13 skips drawing. The mask then clears bits
            // 0x400 and 0x200 before the index is used.
            if ((s & 0x400) != 0 && arrs[13] != 0) {
                sheet.setPalette(n7);
                return;
            }
            sheet.paintAnimFrame(Clock.graphics, s & 0xFFFFF9FF, n4, arrs[2] + n, arrs[3] + n2, 0);
        }
        sheet.setPalette(n7);
    }

    private static void drawRowSprites(int n, int n2, int n3) {
        int n4 = 0;
        while (n4 < sprites.length) {
            if (sprites[n4] != null && sprites[n4][1] == n) {
                LevelView.drawSprite(sprites[n4], n2, n3);
            }
            ++n4;
        }
    }

    /**
     * Field 14 is a countdown like field 15 in drawSprite. The text is drawn only while it is
     * zero, and the caller's clip is restored afterwards.
     */
    private static void drawLabel(String string, short[] arrs, int n, int n2) {
        int n4 = n2;
        int n5 = n;
        int s = arrs[14];
        short s2 = (short)s;
        if (s != 0) {
            s -= Clock.frameDelta;
            if (s < 0) {
                s = 0;
            }
            arrs[14] = (short)s;
        }
        if (s == 0 && s2 > 0) {
            LevelView.clearLinks(arrs);
            arrs[14] = 0;
        }
        if (s == 0) {
            short s3 = arrs[10];
            int n7 = Clock.getClipX(Clock.graphics, true);
            int n8 = Clock.getClipY(Clock.graphics, true);
            int n9 = Clock.getClipWidth(Clock.graphics, true);
            int n10 = Clock.getClipHeight(Clock.graphics, true);
            if (arrs[13] == 1) {
                SpriteSheet font = Game.sprites2[1];
                font.measureText(string, null);
                Clock.setClip(Clock.graphics, arrs[2] + n5, arrs[3] + n4, arrs[6], arrs[7], true);
                int n15;
                if ((n15 = SpriteSheet.textWidth) > arrs[6]) {
                    s3 = 1;
                    int time = Game.cameraX3;
                    if (time < 0) {
                        time = 0;
                    }
                    // Scroll text that is wider than its box
                    n5 = n5 - (time * 50 / 1000 + (n15 >> 1)) % (n15 + arrs[6] + 50) + n15;
                } else {
                    s3 = 1;
                }
            }
            Game.drawTextSpan(string, arrs[2] + n5, arrs[3] + n4, arrs[6], arrs[7], arrs[11], s3, arrs[8], arrs[9], arrs[13] == 2);
            Clock.setClip(Clock.graphics, n7, n8, n9, n10, true);
        }
    }

    private static void drawCaption(short[] arrs, int n, int n2) {
        short s2 = arrs[17];
        if (s2 > 0) {
            String string = Clock.getString(s2);
            LevelView.drawLabel(string, arrs, n, n2);
        }
    }

    /**
     * Draws the entries whose id matches one link of this entry: field 17 when field 18 is 1,
     * field 11 when field 12 is 1, and otherwise field 10. Nothing is drawn unless field 8 is 1
     * and the chosen link is positive.
     */
    private static void drawIcon(short[] arrs, int n, int n2, boolean bl) {
        if (arrs[8] == 1) {
            if (arrs[18] == 1) {
                if (arrs[17] > 0) {
                    LevelView.drawRowSprites(arrs[17], 0, n2);
                    return;
                }
            } else if (arrs[12] == 1) {
                if (arrs[11] > 0) {
                    LevelView.drawRowSprites(arrs[11], 0, n2);
                    return;
                }
            } else if (arrs[10] > 0) {
                LevelView.drawRowSprites(arrs[10], 0, n2);
            }
        }
    }

    private static void clearLinks(short[] arrs) {
        short s = arrs[1];
        // Finds the saved entry with the same id; nothing further is done with it
        for (int n = 0; n < savedSprites.length; ++n) {
            if (savedSprites[n][1] == s) {
                return;
            }
        }
    }
}
