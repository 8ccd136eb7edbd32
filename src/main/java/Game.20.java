/**
 * Runs one menu screen, entry 23, through static state shared by all the methods here. handleEvent
 * is called with an event code: 0 builds the screen and its row list, 3 switches it off, 1 acts on
 * the selected frame, 6 reads a key and scrolls or picks a row, and 2 counts repaints to end the
 * blink. shiftRows moves every row by a pixel offset and updates each row's visibility, so menuIds
 * must be filled (code 0) before any scroll. startGame runs only once because the loaded flag
 * blocks later calls, and openSupportUrl opens the support address only when that property is set.
 */
public final class Game
extends Clock
implements aTextValues_txt {
    static int bonusPoints;
    private static long moveCount;
    private static int phaseFrames;
    private static int menuIds[];
    private static boolean dirty;
    private static int maxCol;
    private static int frameCount;
    private static boolean demoMode;
    private static int bonusTimer;
    public static int[] abilitySlots;
    private static int baseTime;
    private static int barLength;
    private static boolean drawMap;
    private static int repaintCount;
    private static int bonusTime;
    private static boolean gameStarted;
    private static boolean lowResolution;
    private static boolean baseBreached;
    private static boolean autoFire;
    private static boolean levelActive;
    private static boolean boardReady;
    private static boolean blinkActive;
    private static int menuFlagB;
    private static int selectedRow;
    private static int blockCellCount;
    private static boolean loadingDone;
    private static int menuIndex2;
    private static boolean hidden;
    private static Backdrop background;
    private static boolean hintShown3;
    private static boolean loaded;
    private static boolean inputLocked;
    private static ToolButton[] toolButtons;
    private static boolean gameOver;
    private static boolean hintShown;
    private static byte tileData2[];
    private static boolean bonusEnabled2;
    private static int cellGrid[][];
    private static int screenStates[];
    private static int delayTimer;
    private static boolean fading;
    private static boolean exitRequested;
    private static int[] rowCounts;
    private static boolean inputLatched;
    private static int[] rowOffsets;
    private static int flags[];
    private static short tileData[][][];
    private static int pauseFrames;

    /**
     * Each event code is tested in its own if block, not an else chain. n2 starts as entry 23, but
     * the key handler reuses it to hold the old row, so later calls set it back to 23 before use.
     */
    private static void handleEvent(int n) {
        int n2 = 23;
        int n3 = 0;
        boolean bl = false;
        if (n == 0) {
            Game.inputLatched = true;
            resetTimer();
            if (!loadingDone) {
                loadResources(false);
            }
            stopAllChannels();
            // In low resolution both pauseFrames and barLength start at 0; otherwise both start at
            // 300.
            if (lowResolution) {
                Game.pauseFrames = 0;
                barLength = 0;
            } else {
                Game.pauseFrames = 300;
                barLength = 300;
            }
            Game.inputLatched = true;
            n2 = 23;
            Game.phaseFrames = 0;
            Game.moveCount = baseTime;
            refreshSpriteCache(n2);
            setFieldForType(n2, 1, 18, -1);
            initState(n2, true, true);
            Game.screenStates[n2] = 0;
            resetEntry(n2);
            setFlag(n2, true);
            Game.screenStates[n2] = 1;
            String string = midlet.getAppProperty("URL-SUPPORT");
            // openSupportUrl uses the same test, so the extra menu id 16 is listed only when that
            // method would really open an address.
            boolean usesSupport = string != null && !string.equals("") && !string.equals("0");
            // With support there are six ids, otherwise five; setPageRange and the row index
            // menuIndex2 + selectedRow both depend on this length.
            menuIds = usesSupport != false ? new int[]{12, 16, 20, 24, 28, 32} : new int[]{12, 20, 24, 28, 32};
            setPageRange(3, menuIds.length);
            // An offset of 0 moves nothing, but it still applies the visibility rule to every row
            // for its first position.
            shiftRows(0);
            Game.blinkActive = true;
            toolButtons[0].draw(screen, 0, 0, 0, 0, 0);
        }
        if (n == 3) {
            Game.screenStates[n2] = 2;
            initState(n2, false, false);
            setFlag(n2, false);
            Game.autoFire = true;
        }
        if (n == 1) {
            refreshTargets(n2, !inputLocked);
            if (Game.exitRequested) {
                if (!inputLocked) {
                    clearKeys();
                    setSoftKeys(false);
                }
            } else if (!inputLocked) {
                clearKeys();
                setSoftKeys(true);
            }
            // Cases 0 and 2 share one branch, and a result that matches no case does nothing.
            switch (findSelectableFrame(n2)) {
                case 0: 
                case 2: {
                    n3 = 16;
                    startEffect(n3, bl);
                    reset3(14);
                    break;
                }
                case 4: {
                    n3 = 16;
                    startEffect(n3, bl);
                    openDialog(2, shapeArabicText(224), shapeArabicText(535));
                    break;
                }
                case 5: {
                    n3 = 16;
                    startEffect(n3, bl);
                    openDialog(1, shapeArabicText(544), shapeArabicText(534));
                    break;
                }
                case 6: {
                    n3 = 16;
                    startEffect(n3, bl);
                    reset3(8);
                    break;
                }
                case 7: {
                    n3 = 16;
                    startEffect(n3, bl);
                    openDialog(0, shapeArabicText(26), shapeArabicText(532));
                    break;
                }
                case 116: {
                    reset3(0);
                    break;
                }
                case 64: {
                    n3 = 16;
                    startEffect(n3, bl);
                    setFieldForType(22, 6, 12, 0);
                    reset3(14);
                    // Case 64 differs from case 33 only in these values: bonusTimer -1 and 0
                    // points, with baseBreached set instead of boardReady.
                    Game.bonusTimer = -1;
                    Game.blockCellCount = 0;
                    bonusPoints = 0;
                    baseBreached = true;
                    bonusTime = 0;
                    levelActive = true;
                    runTurn(bl);
                    break;
                }
                case 33: {
                    n3 = 16;
                    startEffect(n3, bl);
                    setFieldForType(22, 6, 12, 0);
                    reset3(14);
                    Game.bonusTimer = 1;
                    Game.blockCellCount = 0;
                    bonusPoints = 1000;
                    boardReady = true;
                    bonusTime = 0;
                    levelActive = true;
                    runTurn(bl);
                    break;
                }
                case 42: {
                    // Cases 42 and 41 do nothing at all unless bonusEnabled2 is set.
                    if (!bonusEnabled2) break;
                    bonusTime = 0;
                    setFieldForType(22, 6, 12, 0);
                    reset3(14);
                    break;
                }
                case 41: {
                    if (!bonusEnabled2) break;
                    // Copies slots 2, 5 and 8 down into slots 1, 4 and 7, so abilitySlots must
                    // have at least nine entries.
                    abilitySlots[1] = abilitySlots[2];
                    abilitySlots[4] = abilitySlots[5];
                    abilitySlots[7] = abilitySlots[8];
                    bonusTime = 0;
                    setFieldForType(22, 6, 12, 0);
                    reset3(14);
                    break;
                }
                // This is the last case, so its missing break cannot fall into another branch.
                case 66: {
                    n3 = 16;
                    startEffect(n3, bl);
                    openDialog(5, shapeArabicText(53), shapeArabicText(574));
                }
            }
            updateTransition(true, n2);
            if (Game.hidden) {
            }
        }
        if (n == 6) {
            // n4 is the height of one row: field 3 of frame 15 minus field 3 of frame 11. For
            // example, 60 minus 40 gives a step of 20.
            int n4 = tileData[n2][15][3] - tileData[n2][11][3];
            int n5 = 0;
            // readKey gives -1 when no key is waiting; any other key restarts the blink.
            if ((n5 = readKey()) != -1) {
                Game.blinkActive = true;
            }
            switch (n5) {
                case 16: {
                    setPanOffset(n2, 34);
                    break;
                }
                case 17: {
                    setPanOffset(n2, 35);
                    break;
                }
                case 5: 
                case 11: {
                    setPanOffset(n2, menuIds[menuIndex2 + selectedRow]);
                    break;
                }
                case 1: 
                case 8: {
                    // n2 keeps the row selected before the move, so the code can tell whether
                    // selectedRow changed.
                    n2 = selectedRow;
                    if (moveSelectionBack(1, true)) {
                        // When moveSelectionBack returns true, the list shifts by n4 times (maxCol
                        // - menuFlagB). With n4 = 20, maxCol = 5 and menuFlagB = 2, that is -60.
                        n3 = 0 - n4 * (maxCol - menuFlagB);
                    } else if (n2 != selectedRow) {
                        n3 = 0 + n4;
                    }
                    shiftRows(n3);
                    break;
                }
                case 2: 
                case 14: {
                    n2 = selectedRow;
                    if (moveSelection(1, true)) {
                        // When moveSelection returns true, the entry is reset and n3 stays 0, so
                        // shiftRows only updates visibility.
                        resetEntry(n2 = 23);
                    } else if (n2 != selectedRow) {
                        n3 = 0 - n4;
                    }
                    shiftRows(n3);
                }
            }
            // n2 may still hold a row number from the cases above, so it is set back to 23 here.
            highlightItems(n2 = 23, true);
            setLabel(n2, 2, "Press # to Win or Press * to Lose");
            // Field 2 of frame 18 mirrors bonusEnabled2: 1 when it is set, 0 when it is not.
            if (bonusEnabled2) {
                setFrameValue(n2 = 23, 2, 18, 1);
            } else {
                setFrameValue(n2 = 23, 2, 18, 0);
            }
        }
        if (n == 2) {
            refreshEntry(n2 = 23, false);
            // repaintCount goes up from 0 to 4 over four calls; on the fifth call the blink is
            // switched off.
            if (repaintCount > 3) {
                blinkActive = false;
            } else {
                ++repaintCount;
            }
        }
    }

    private static void openSupportUrl() {
        String string = midlet.getAppProperty("URL-SUPPORT");
        // A missing, empty or "0" property opens nothing; otherwise surrounding spaces are trimmed
        // before the address is opened.
        if (string != null && !string.equals("") && !string.equals("0")) {
            Clock.openUrl(string.trim());
        }
    }

    private static void startGame(boolean bl) {
        // Once loaded is set, every later call returns at once, so the reset and setup below
        // happen only on the first call.
        if (loaded) {
            return;
        }
        Game.resetState();
        startEffect(16, false);
        loaded = true;
        drawMap = true;
        Game.flags[0] = 0;
        delayTimer = 0;
        gameStarted = true;
        reset3(12);
    }

    // Moves the menu rows by the given offset and toggles each row's visibility by the viewport bounds.
    private static void shiftRows(int n) {
        int n2;
        // s is the top of the viewport (field 3 of frame 9); n3 adds the viewport height from
        // field 7 to get the bottom.
        short s = getFrameValue(23, 9, 3);
        int n3 = s + getFrameValue(23, 9, 7);
        // The loop always covers 24 frames from menuIds[0] onward, however many ids menuIds holds.
        for (int i2 = 0; i2 < 24; ++i2) {
            n2 = getFrameValue(23, menuIds[0] + i2, 3) + n;
            short s2 = getFrameValue(23, menuIds[0] + i2, 0);
            setFrameValue(23, menuIds[0] + i2, 3, n2);
            // Every frame is moved, but only frames whose field 0 equals 2 have their visibility
            // changed.
            if (s2 != 2) continue;
            short s3 = getFrameValue(23, menuIds[0] + i2, 13);
            // A visible row is hidden only when it lies outside the bounds, and the bounds
            // themselves count as inside. With s = 40 and height 100, a visible row at 140 stays
            // shown.
            if (!(n2 >= s && n2 <= n3) && s3 == 1) {
                setFrameValue(23, menuIds[0] + i2, 13, 0);
                continue;
            }
            // A hidden row is shown only when it lies strictly inside the bounds, so a hidden row
            // at exactly 140 stays hidden.
            if (n2 <= s || n2 >= n3 || s3 != 0) continue;
            setFrameValue(23, menuIds[0] + i2, 13, 1);
        }
    }
}
