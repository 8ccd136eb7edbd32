/*
 * Runs several menu-style screens of the game, each through one static handler that takes an
 * integer event code: 0 builds the screen, 6 reads keys, 1 acts on the selected frame, 2 draws and
 * 3 tears down. Screen 20 shows a tabbed LevelView list, screen 29 is a one-button menu, screen 34
 * scrolls a text, screen 37 picks one of four item groups and screen 39 lists that group six items
 * per page and buys one onto the BattleBoard. State passes between screens only through the static
 * fields. For example, the shop stores the chosen group in netStateNext and fills groupItems
 * before switching to screen 17, and the item screen then reads both. Every handler follows the
 * same order: screenStates goes to 0 before resetEntry and setFlag, to 1 after them, and to 2 on
 * leave.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so values set by one handler stay in place for the others and across
 * later entries to the same screen.
 */
public final class Game extends Clock implements EmptyArrays {
    /**
     * Source rows copied into spriteData[20] on entering the list screen; index 5 of each row
     * holds how many values follow the first six.
     */
    private static short[][][] tileData;
    static short[][][] spriteData;

    private static int currentScreen;
    public static int cameraX;
    public static int cameraY;

    private static boolean harmonyOn;

    private static boolean isAnimating;

    /**
     * Scroll offset of the active tab at the previous update; when it differs, the list is
     * redrawn.
     */
    private static int lastValue;

    /**
     * A stored name other than null, "" or "0" makes leaving screen 11 open dialog 6 instead of
     * switching straight to screen 19.
     */
    private static String playerName;

    /**
     * -1 means unset and is turned into 0 on entry; on leave it takes LevelView.highlightRow when
     * tab 0 is active.
     */
    private static int netSent;

    private static int netReceived;

    private static byte[] tileData2;
    private static int[][] cellGrid;

    /**
     * While true, refreshTargets is told input is off, the dialog state is left alone and the item
     * screen skips its key handling.
     */
    private static boolean inputLocked;
    /**
     * Group index 0 to 3 chosen in the shop, read by the item screen to size and fill its slots.
     */
    private static int netState;
    private static int netStateNext;

    /**
     * Per-frame scroll step of the text screen: 3 by default, -6 or 6 while keys are held; it is
     * subtracted from cursor and passed to gameEngine.scroll.
     */
    private static int netStatePrev;

    /**
     * Set when a key arrives or the page changes; the draw event refreshes the entry only while it
     * is set.
     */
    private static boolean blinkActive;

    /**
     * Result of wrapText on the text screen; element 0 times the font height plus width gives the
     * distance cursor may scroll before it restarts.
     */
    private static short[] levelData;

    private static long elapsedTime;

    private static boolean gameOver;

    private static boolean hasItems;

    /**
     * -1 means no row was requested; otherwise the list scrolls to that row on entry and the field
     * goes back to -1.
     */
    private static int pendingValue;

    private static boolean firstFrameMenu;

    private static boolean cancelFlag;

    private static boolean isSaveDirty;

    private static Graphics graphics;

    private static int playBtnState;

    private static boolean introDone;

    /**
     * Added to menuIndex2 to index menuIds in the shop.
     */
    private static int selectedRow;

    private static boolean decayTimersB;

    private static int[] rowOffsets;

    private static int[] rowCounts;

    private static int bonusCount;

    private static boolean gameOver3;

    private static boolean hintShown3;

    private static int[] groupItems;

    /**
     * LevelView.drawFrame runs during a redraw only while this is true.
     */
    private static boolean needsBufferFlip;

    private static int menuIndex;

    private static boolean dirty2;

    private static boolean busy2;

    /**
     * Tab requested for the next entry to the list screen; it is used once and then reset to -1.
     */
    private static int nextMenu;

    /**
     * Scroll position of the text screen; it wraps back to 288 once it has passed the text length.
     */
    private static int cursor;

    private static boolean blinkEnabled;
    /**
     * Rows of item data: column 0 goes into the new unit and the slot image, column 2 is the price
     * and column 5 is the group key 100 × (group + 1).
     */
    public static int[][] itemTable;
    private static Bitmap background;

    private static boolean hidden;

    /**
     * Recreated on every entry to the text screen, so no scroll state survives a leave.
     */
    private static ScrollingText gameEngine;

    private static int introTimer;
    /**
     * Number of itemTable rows in each group; groupItems is sized from it, so it must equal the
     * count of rows whose column 5 matches, or the fill loop writes past the array.
     */
    private static int[] itemGroupSizes;
    private static Graphics activeGraphics;

    private static boolean drawMap;

    private static int pauseFrames;

    private static int barLength;
    private static int barMax;
    private static int delayTimer;
    private static boolean fading;

    private static int blinkPhase;
    /**
     * Indexed by screen id: 0 while entering, 1 once active, 2 after leave.
     */
    private static int[] screenStates;
    public static MenuState gameState;
    public static int cameraMode;
    public static Canvas[] sprites2;
    public static int gameMode;
    public static int cheatIndex;
    public static boolean debugMode2;
    /**
     * Board that receives the unit bought on the item screen.
     */
    public static BattleBoard canvasEngine;

    /**
     * Frame ids of the selectable items on the current screen, replaced on every entry and on
     * page-size changes.
     */
    private static int[] menuIds;
    /**
     * Index of the highlighted item; the highlight frame is derived from it.
     */
    private static int menuIndex2;

    /**
     * Set when the list screen is left; while set, event 1 of the list, shop and item screens
     * turns the dialog off instead of on.
     */
    private static boolean applyBonuses;

    private static boolean saveExists;

    private static boolean clipped;

    private static boolean paused;
    private static String pendingText;

    private static boolean hidden2;

    private static boolean redrawPending;

    /**
     * Redraw request for the list screen, set on entry or scroll change and cleared after the list
     * is drawn.
     */
    private static boolean exitFlag;

    /**
     * Allows the hint text 2077 when tab 2 of the list has no items.
     */
    public static boolean emptyTabHint;

    /**
     * Zero-based page of six item slots; slot k shows groupItems[k + itemPage × 6].
     */
    private static int itemPage;

    /**
     * Handles the tabbed list screen, whose frames all belong to set 20.
     */
    private void handleSceneEvent(int i) {
        int i1;
        int j1 = 0;
        if (i == 0) {
            // copy each entry: six leading values plus the count stored at index 5
            i1 = tileData[20].length - 1;
            for (; i1 >= 0; i1--) {
                j1 = 6 + tileData[20][i1][5];
                // Each row gets its own new array, so later writes to spriteData[20] never reach
                // tileData. If index 5 holds 3, the copy has 6 + 3 = 9 shorts.
                spriteData[20][i1] = new short[j1];
                for (int j = j1 - 1; j >= 0; j--) {
                    spriteData[20][i1][j] = tileData[20][i1][j];
                }
            }
            // Only the first entry turns the unset -1 into row 0. Later entries keep whatever
            // event 3 stored.
            if (netSent == -1) {
                netSent = 0;
            }
            if (netReceived == -1) {
                netReceived = 0;
            }
            // Forces a full redraw on the first draw event. introDone makes that redraw skip
            // LevelView.drawFrame.
            exitFlag = true;
            introDone = true;
            delayTimer = 300;
            barLength = 300;
            // The offset array is created only once, so every tab keeps its scroll position across
            // entries.
            if (LevelView.pixelOffsets == null) {
                LevelView.pixelOffsets = new int[4];
                for (i1 = 0; i1 < 4; i1++) {
                    LevelView.pixelOffsets[i1] = 0;
                }
            }
            // A requested tab from 0 to 3 is used and consumed. Any other value opens tab 0. For
            // example, nextMenu 2 opens tab 2 and then nextMenu becomes -1.
            if (nextMenu == -1 || nextMenu >= 4) {
                LevelView.activeTab = 0;
            }
            else {
                LevelView.activeTab = nextMenu;
                nextMenu = -1;
            }
            LevelView.lastState = -1;
            LevelView.layout(1);
            // Puts the requested row at the top. The row becomes a count of visible rows before it
            // and is multiplied by rowHeight. With 4 rows before it and rowHeight 20, both the tab
            // offset and LevelView.menuIndex become 80.
            if (pendingValue != -1) {
                pendingValue = LevelView.countVisibleBefore(pendingValue);
                int[] l = LevelView.pixelOffsets;
                int i2 = LevelView.activeTab;
                l[i2] = pendingValue * LevelView.rowHeight;
                LevelView.menuIndex = pendingValue * LevelView.rowHeight;
                pendingValue = -1;
            }
            menuIndex = -1;
            introTimer = -1;
        }
        if (i == 3) {
            // Remembers the highlighted row only for tabs 0 and 1; other tabs leave both fields
            // unchanged.
            if (LevelView.activeTab == 0) {
                netSent = LevelView.highlightRow;
            }
            else if (LevelView.activeTab == 1) {
                netReceived = LevelView.highlightRow;
            }
            applyBonuses = true;
            pauseFrames = 300;
            barMax = 300;
            LevelView.state = 0;
            LevelView.lastState = 0;
            introDone = true;
            i1 = screenWidth;
            j1 = screenHeight;
            // Clears the whole back buffer at screen size before leaving, so no list pixels remain
            // for the next screen.
            fillRect(
                backBuffer, 0, 0, i1, j1, true);
            if (currentScreen == 14) {
                hidden2 = true;
                paused = true;
                fading = true;
            }
        }
        if (i == 1) {
            // Input locked means the dialog state is left alone. Otherwise applyBonuses picks off
            // (set) or on (clear).
            if (applyBonuses) {
                if (!inputLocked) {
                    clearInput();
                    setDialogActive(false);
                }
            }
            else if (!inputLocked) {
                clearInput();
                setDialogActive(true);
            }
            // Redraws only when the active tab's scroll offset moved since the previous update,
            // then records the new offset.
            if (LevelView.pixelOffsets[LevelView.activeTab] != lastValue) {
                exitFlag = true;
            }
            lastValue = LevelView.pixelOffsets[LevelView.activeTab];
            refreshTargets(
                20, !inputLocked);
            showCell(20, 0);
            i1 = findSelectableFrame(20);
            // Key index 19 overrides the selected frame and acts like frame 0, leaving to
            // currentScreen. Frame 108 only plays effect 16 and stays.
            if ((j1 = getPressedKeyIndex()) == 19) {
                i1 = 0;
            }
            switch (i1) {
                case 0: {
                    int i2 = 16;
                    startEffect(i2, false);
                    switchScreen(currentScreen);
                    break;
                }
                case 108: {
                    int i2 = 16;
                    startEffect(i2, false);
                    break;
                }
            }
        }
        if (i == 2) {
            // Without exitFlag, only the final background or submenu step below runs, so an
            // unchanged list is not redrawn.
            if (exitFlag) {
                // Screen 14 draws the list into graphics and the other screens into
                // activeGraphics. The target is restored after drawing.
                if (currentScreen == 14) {
                    setGraphics(graphics);
                }
                else {
                    setGraphics(activeGraphics);
                }
                if (introDone) {
                    // The first redraw after entry or leave clears needsBufferFlip and consumes
                    // introDone, so drawFrame is skipped for that frame.
                    if (introDone) {
                        needsBufferFlip = false;
                        introDone = false;
                    }
                    else {
                        needsBufferFlip = true;
                    }
                }
                if (needsBufferFlip) {
                    LevelView.drawFrame();
                }
                activateFrame(20, 9);
                LevelView.drawScreen();
                // k is the span the scroll bar position is scaled into.
                short k = getFrameValue(20, 16, 7);
                i1 = LevelView.activeTab;
                j1 = LevelView.pixelOffsets[i1];
                // scroll bar position, -1 when the content fits
                if (LevelView.contentHeights[i1] >= LevelView.scrollLimits[i1]) {
                    i1 = -1;
                }
                else {
                    // Scales the offset linearly into 0..k. The else branch runs only when the
                    // limit exceeds the content height, so the divisor is positive. Example:
                    // content 100, limit 300, offset 200, k 50 gives 50 × 100 / 200 = 25.
                    i1 = k * (j1 - LevelView.contentHeights[i1])
                                    / (LevelView.scrollLimits[i1] - LevelView.contentHeights[i1]);
                }
                if (i1 != -1) {
                    activateFrame(20, 14);
                    drawFrame(20, 15, false, 0, i1);
                }
                renderFramePart(20, 12);
                getFrameValue(20, 13, 17);
                drawText(shapeArabicText(276), 20, 13);
                activateFrame(20, 10);
                activateFrame(20, 11);
                // The hint appears only when all three hold: the flag is set, tab 2 is active and
                // that tab has zero items.
                if (emptyTabHint && LevelView.activeTab == 2 && LevelView.itemCounts[2] == 0) {
                    drawText(shapeArabicText(2077), 20, 119);
                }
                // Restores the drawing target: bufferGraphics for screen 14, null for the others.
                if (currentScreen == 14) {
                    setGraphics(bufferGraphics);
                }
                else {
                    setGraphics(null);
                }
                exitFlag = false;
            }
            // Runs on every draw event, redraw or not. Screen 14 copies the background bitmap and
            // the others draw the submenu.
            if (currentScreen == 14) {
                drawBitmap(bufferGraphics, background, 0, 0, 20, true);
            }
            else {
                drawSubMenu();
            }
            int i3 = 17;
            int l1 = 20;
            activateFrameAt(l1, i3, 0, 0);
        }
    }

    /**
     * Handles screen 29, a menu with the single item frame 6 whose label depends on hasItems.
     */
    private static void handleMenuEvent(int i) {
        if (i == 0) {
            blinkPhase = 0;
            menuIds = (new int[] {
                6
            });
            // One item shown on one page.
            setPageRange(1, menuIds.length);
            initState(29, true, true);
            screenStates[29] = 0;
            resetEntry(29);
            setFlag(29, true);
            screenStates[29] = 1;
            // hasItems picks label text 555 over 556 for frame 2.
            if (hasItems) {
                setLabel(
                    29, 2, shapeArabicText(555));
            }
            else {
                setLabel(
                    29, 2, shapeArabicText(556));
            }
        }
        if (i == 1) {
            refreshTargets(29, !inputLocked);
            switch (findSelectableFrame(29)) {
                case 9: {
                    int l = 16;
                    startEffect(l, false);
                    // Frame 9 goes to screen 19 before the game has started and to screen 15
                    // after.
                    if (!MenuState.gameStarted) {
                        switchScreen(19);
                    }
                    else {
                        switchScreen(15);
                    }
                }
            }
        }
        if (i == 6) {
            int i1;
            // Keys 5 and 11 both act on frame 6, the only entry.
            switch (i1 = pollKey()) {
                case 5:
                case 11:
                    setPanOffset(29, 6);
                    break;
            }
            int i2 = 29;
            highlightItems(i2, false);
        }
        if (i == 2) {
            renderEntities();
            refreshEntry(29, false);
        }
        if (i == 3) {
            // Leave: mark the screen done, clear its state and flag, and drop any pending redraw.
            screenStates[29] = 2;
            initState(29, false, false);
            setFlag(29, false);
            redrawPending = false;
        }
    }

    /**
     * Handles screen 34, which scrolls a wrapped text that ends with the application version.
     */
    private static void handleMapEvent(int i) {
        if (i == 3) {
            screenStates[34] = 2;
            initState(34, false, false);
            setFlag(34, false);
            redrawPending = false;
            // Sound channels are stopped on leave as well as on event 5.
            stopAllChannels();
        }
        if (i == 0) {
            initState(34, true, true);
            screenStates[34] = 0;
            resetEntry(34);
            setFlag(34, true);
            screenStates[34] = 1;
            gameEngine = new ScrollingText();
            short j1 = getFrameValue(34, 5, 8);
            Canvas d = getFont(j1);
            // The spacing passed to setup is font height plus width plus 7. Height 12 and width 8
            // give 27.
            int j = d.measureHeight() + d.measureWidth();
            int l = 7;
            j += l;
            pendingText = shapeArabicText(2068);
            // Appends the standard MIDlet-Version application property to text 2068 before
            // wrapping it at width 320.
            String s = Clock.joinText(pendingText,
                            Clock.midlet.getAppProperty("MIDlet-Version"));
            pendingText = s;
            levelData = d.wrapText(pendingText, 320, false);
            gameEngine.setup(
                pendingText, getFrameValue(34, 5, 2), getFrameValue(34, 5, 3), j,
                getFrameValue(34, 5, 6), getFrameValue(34, 5, 7), d, true, true);
            boolean i1 = false;
            int k1 = 4;
            applyEffect(k1, i1);
            renderEntities();
        }
        if (i == 1) {
            int i1 = 0;
            int j1 = 0;
            int k1 = 0;
            short d = getFrameValue(34, 5, 8);
            Canvas canvas = getFont(d);
            int l = canvas.measureWidth();
            int j = canvas.measureHeight();
            j += l;
            int k = levelData[0];
            // i1 is levelData[0] times height plus width, for example 10 × 20 = 200. cursor drops
            // by netStatePrev each update until it reaches -200 or below, then restarts at 288. A
            // negative step moves it the other way.
            i1 = k * j;
            if (cursor > -i1) {
                cursor -= netStatePrev;
            }
            else {
                cursor = 288;
            }
            gameEngine.scroll(netStatePrev);
            refreshTargets(34, !inputLocked);
            switch (findSelectableFrame(34)) {
                case 0: {
                    int i2 = 16;
                    startEffect(i2, false);
                    // From screen 11, a stored name opens confirmation dialog 6. With no usable
                    // name, the screen goes straight to 19. From any other screen, it returns to
                    // currentScreen.
                    if (currentScreen == 11) {
                        if (playerName != null && !playerName.equals("")
                                        && !playerName.equals("0")) {
                            openDialog(
                                6, shapeArabicText(559), shapeArabicText(560));
                        }
                        else {
                            switchScreen(19);
                        }
                    }
                    else {
                        switchScreen(currentScreen);
                    }
                }
            }
        }
        if (i == 6) {
            // The step resets to 3 each poll, so it only stays fast while a key is held. Later
            // checks win: a held key index sets 6 and resets the keys even if an up key chose -6.
            netStatePrev = 3;
            int i2;
            switch (i2 = pollKey()) {
                case 19:
                    setPanOffset(34, 2);
                    break;
            }
            if (isKeyDown(1) || isKeyDown(8)) {
                netStatePrev = -6;
            }
            if (isKeyDown(2) || isKeyDown(14)) {
                netStatePrev = 6;
            }
            if ((i2 = getHeldKeyIndex()) != -1) {
                resetKeys();
                netStatePrev = 6;
            }
        }
        if (i == 2) {
            refreshEntry(34, false);
            gameEngine.paint(backBuffer);
            fillRect(
                backBuffer, 0, 0, 320, 240, true);
        }
        // Event 4 clears hidden and redraws. Event 5 stops the channels and sets hidden.
        if (i == 4) {
            hidden = false;
            renderEntities();
        }
        if (i == 5) {
            stopAllChannels();
            hidden = true;
        }
    }

    /**
     * Handles shop screen 37, which offers four group buttons and leads to the item screen.
     */
    private static void handleShopEvent(int i) {
        if (i == 0) {
            ensureSprite(16);
            // Four buttons, all on one page.
            menuIds = new int[] {
                13, 14, 15, 16
            };
            setPageRange(menuIds.length, menuIds.length);
            initState(37, true, true);
            screenStates[37] = 0;
            resetEntry(37);
            setFlag(37, true);
            screenStates[37] = 1;
            // Coming from screen 20 or 5, effects 16 and 12 are stopped before effect 17 starts.
            if (currentScreen == 20 || currentScreen == 5) {
                stopIfPlaying(16);
                stopIfPlaying(12);
            }
            startEffect(17, false);
            renderEntities();
            blinkActive = true;
            firstFrameMenu = true;
        }
        if (i == 6) {
            int i1;
            if ((i1 = pollKey()) != -1) {
                blinkActive = true;
            }
            // Each key pair first clears the entry. Pairs 1/8 and 2/14 move the selection by 2,
            // pairs 3/10 and 4/12 move it by 1.
            switch (i1) {
                case 1:
                case 8: {
                    resetEntry(37);
                    moveSelectionBack(2, false);
                    break;
                }
                case 2:
                case 14: {
                    resetEntry(37);
                    moveSelection(2, false);
                    break;
                }
                case 3:
                case 10: {
                    resetEntry(37);
                    moveSelectionBack(1, false);
                    break;
                }
                case 4:
                case 12: {
                    resetEntry(37);
                    moveSelection(1, false);
                    break;
                }
                case 5:
                case 11: {
                    // menuIndex2 + selectedRow must stay below 4, the length of menuIds.
                    int i2 = menuIndex2 + selectedRow;
                    setPanOffset(37, menuIds[i2]);
                    break;
                }
                case 19: {
                    setPanOffset(37, 2);
                    break;
                }
            }
            int i3 = 37;
            highlightItems(i3, false);
            // Marks frame 17 + menuIndex2 as highlighted after the move.
            setFrameValue(37, 17 + menuIndex2, 9, 1);
        }
        if (i == 1) {
            if (applyBonuses) {
                clearInput();
                setDialogActive(false);
            }
            else if (!inputLocked) {
                clearInput();
                setDialogActive(true);
            }
            refreshTargets(
                37, !inputLocked);
            int j = findSelectableFrame(37);
            // With debugMode2 on, gameMode 1 and cheatIndex 10 together, only frame 41 is acted on
            // and other selections are ignored.
            if (!debugMode2 || gameMode != 1 || cheatIndex != 10 || j == 41) {
                switch (j) {
                    case 0: {
                        int j1 = 16;
                        startEffect(j1, false);
                        switchScreen(19);
                        break;
                    }
                    case 41:
                    case 42:
                    case 43:
                    case 44: {
                        int j1 = 16;
                        startEffect(j1, false);
                        // Frames 41 to 44 map to groups 0 to 3. For example, frame 43 gives group
                        // 2, whose rows have 300 in column 5.
                        netStateNext = j - 41;
                        // collect the item rows that belong to the chosen group
                        groupItems = new int[itemGroupSizes[netStateNext]];
                        int l = 0;
                        // Scans all rows in order, so groupItems holds the matching row indexes in
                        // ascending order.
                        for (int k = 0; k < itemTable.length; k++) {
                            if (itemTable[k][5] == 100 * (netStateNext + 1)) {
                                groupItems[l] = k;
                                l++;
                            }
                        }
                        // Each newly chosen group starts on its first page.
                        itemPage = 0;
                        switchScreen(17);
                        break;
                    }
                }
            }
        }
        if (i == 2) {
            clearScreen();
            // The entry is redrawn only after input or on entry. The HUD is redrawn every frame.
            if (blinkActive) {
                refreshEntry(37, false);
                blinkActive = false;
            }
            refreshHud();
        }
        // Event 4 does nothing while debugMode2 is on.
        if ((i == 4) && (!debugMode2)) {
            renderEntities();
            int j1 = 16;
            startEffect(j1, false);
        }
        if (i == 3) {
            screenStates[37] = 2;
            initState(37, false, false);
            setFlag(37, false);
            // Releases the sprite that event 0 loaded.
            releaseSprite(16);
        }
    }

    /**
     * Handles item screen 39, which shows the chosen group six per page and buys the picked item
     * as a unit on the board.
     */
    private static void handleItemEvent(int i) {
        if (i == 0) {
            ensureSprite(16);
            menuIds = new int[] {
                18, 19, 20, 21, 22, 23
            };
            int i1;
            // Both page bounds are the group size capped at 6. Size 9 gives (6, 6) and size 4
            // gives (4, 4).
            if ((i1 = itemGroupSizes[netStateNext]) > 6) {
                i1 = 6;
            }
            int i2;
            if ((i2 = itemGroupSizes[netStateNext]) > 6 ) {
                i2 = 6;
            }
            setPageRange(i1, i2);
            initState(39, true, true);
            screenStates[39] = 0;
            resetEntry(39);
            setFlag(39, true);
            screenStates[39] = 1;
            // Slots are cleared before being filled for the current itemPage.
            clearItemSlots();
            refreshItemSlots(itemGroupSizes[netStateNext]);
            renderEntities();
            blinkActive = true;
            firstFrameMenu = true;
        }
        if (i == 1) {
            if (applyBonuses) {
                clearInput();
                setDialogActive(false);
            }
            else if (!inputLocked) {
                clearInput();
                setDialogActive(true);
            }
            refreshTargets(39, !inputLocked);
            int j = findSelectableFrame(39);
            // Under the same debug condition with cheatIndex 11, only frame 75 is acted on.
            if (!debugMode2 || gameMode != 1 || cheatIndex != 11 || j == 75) {
                switch (j) {
                    // Going back drops groupItems, so a new group choice in the shop must rebuild
                    // it.
                    case 0: {
                        int k = 16; startEffect(k, false);
                        switchScreen(currentScreen);
                        groupItems = null;
                        break;
                    }
                    case 29: {
                        // Paging only works when the group has more than six items.
                        // refreshItemSlots then redraws the slots for the new page.
                        if (itemGroupSizes[netStateNext] > 6) {
                            blinkActive = true;
                            startEffect(16, false);
                            itemPage--;
                            refreshItemSlots(itemGroupSizes[netStateNext]);
                        }
                        break;
                    }
                    case 30: {
                        if (itemGroupSizes[netStateNext] > 6) {
                            blinkActive = true;
                            startEffect(16, false);
                            itemPage++;
                            refreshItemSlots(itemGroupSizes[netStateNext]);
                        }
                        break;
                    }
                    case 74: case 75: case 76: case 77: case 78: case 79: {
                        // Maps slot frames 74 to 79 to a group position. Frame 76 on page 1 gives
                        // 2 + 6 = 8.
                        int l = (j - 74) + itemPage * 6;
                        int ai[] = new int[3];
                        int i1 = itemTable[groupItems[l]][2];
                        ai[0] = itemTable[groupItems[l]][0];
                        ai[1] = 0;
                        // Fallback spawn point, offset by 160 and 120 from the camera.
                        int j1 = cameraX + 160;
                        int k1 = cameraY + 120;
                        // The price is passed negated. If spendCoins fails, effect 16 plays and
                        // the screen stays.
                        if (spendCoins(-i1)) {
                            int k = 24; startEffect(k, false);
                            // The new unit becomes the board's selected and active unit. The
                            // board's mode, shape and threat are updated before the placement
                            // search reads BattleBoard.threatened.
                            canvasEngine.selectedUnit = MapObject.create(
                                                canvasEngine, j1, k1, 2, ai);
                            BattleBoard.activeUnit = canvasEngine.selectedUnit;
                            canvasEngine.canMove = true;
                            canvasEngine.setMode(2);
                            canvasEngine.setUnitShape(canvasEngine.selectedUnit.posX, canvasEngine.selectedUnit.posY, canvasEngine.selectedUnit.direction);
                            canvasEngine.updateThreat(canvasEngine.selectedUnit);
                            canvasEngine.selectedUnit.setMode(3);
                            int l1 = gameState.getPlayerSide();
                            int i2;
                            // Stage 4 with player side 1 uses the next ValueTable row, and stage
                            // -1 uses row 0.
                            if ((i2 = gameState.getStageIndex()) == 4 && l1 == 1) {
                                i2++;
                            }
                            if (i2 == -1) {
                                i2 = 0;
                            }
                            int j2 = ValueTable.rows[i2][0];
                            int k2 = ValueTable.rows[i2][1];
                            int l2 = ValueTable.rows[i2][2];
                            // try cells of the stage area until the unit is placed without threat
                            for (int i3 = j2; i3 <= k2; i3++) {
                                // Tries cells i3, i3 + 105, i3 + 210 and so on while below 105 +
                                // l2. With i3 3 and l2 300: 3, 108, 213, 318, then 423 stops. A
                                // cell is used only while threatened and inside 10 < x < 1992, 50
                                // < y < 1190, and both loops stop once the threat clears.
                                for (int j3 = i3; j3 < 105 + l2; j3 += 105) {
                                    int k3 = BattleBoard.pixelX(j3);
                                    int l3 = BattleBoard.pixelY(j3);
                                    if (BattleBoard.threatened && k3 > 10 && k3 < 1992 && l3 > 50 && l3 < 1190) {
                                        canvasEngine.relocateUnit(canvasEngine.selectedUnit, k3, l3);
                                        if (!BattleBoard.threatened) {
                                            break;
                                        }
                                    }
                                }
                                if (!BattleBoard.threatened) {
                                    break;
                                }
                            }

                            // Still threatened, or the player side differs from cameraMode: the
                            // unit goes back to the fallback point.
                            if (BattleBoard.threatened || l1 != cameraMode) {
                                canvasEngine.relocateUnit(canvasEngine.selectedUnit, j1, k1);
                            }
                            // Centres the camera on the unit, shifted right by half of rows × 36.
                            setCamera((canvasEngine.selectedUnit.posX - screenWidth / 2) + canvasEngine.rows * 36 / 2, 
                                            canvasEngine.selectedUnit.posY - screenHeight / 2);
                            harmonyOn = true;
                            isAnimating = false;
                            switchScreen(19);
                            groupItems = null;
                        }
                        else {
                            int l2 = 16; startEffect(l2, false);
                        }
                        break;
                    }
                }
            }
        }
        if (i == 6) {
            int i2;
            if ((i2 = pollKey()) != -1) {
                blinkActive = true;
            }
            // Locked input skips navigation, but the slots below are still rebuilt and
            // highlighted.
            if (!inputLocked) {
                switch (i2) {
                    case 1:
                    case 8: {
                        resetEntry(39);
                        // Keys 1/8 and 2/14 move the selection by 3 and keys 3/10 and 4/12 by 1,
                        // each clearing the entry first.
                        moveSelectionBack(3, false);
                        break;
                    }
                    case 2:
                    case 14: {
                        resetEntry(39);
                        moveSelection(3, false);
                        break;
                    }
                    case 3:
                    case 10: {
                        resetEntry(39);
                        moveSelectionBack(1, false);
                        break;
                    }
                    case 4:
                    case 12: {
                        resetEntry(39);
                        moveSelection(1, false);
                        break;
                    }
                    case 5:
                    case 11: {
                        // Uses menuIndex2 alone, unlike the shop, which adds selectedRow.
                        int i3 = menuIds[menuIndex2];
                        setPanOffset(39, i3);
                        break;
                    }
                    case 16: {
                        short l3;
                        // refreshItemSlots sets property 18 of frame 47 to 0 when itemPage > 0,
                        // which allows key 16 here.
                        if ((l3 = getFrameValue(39, 47, 18)) == 0) {
                            setPanOffset(39, 47);
                            menuIds = new int[] {18, 19, 20, 21, 22, 23};
                            setPageRange(menuIds.length, menuIds.length);
                        }
                        break;
                    }
                    case 17: {
                        short l3;
                        // Property 18 of frame 42 is 0 on the first page of a group larger than
                        // six. Key 17 then cuts the menu to three entries.
                        if ((l3 = getFrameValue(39, 42, 18)) == 0) {
                            setPanOffset(39, 42);
                            menuIds = new int[] {18, 19, 20};
                            setPageRange(menuIds.length, menuIds.length);
                        }
                        break;
                    }
                    case 19: {
                        setPanOffset(39, 5);
                        break;
                    }
                }
            }
            // Slots are rebuilt after every poll, so page and menu changes above show at once.
            clearItemSlots();
            refreshItemSlots(itemGroupSizes[netStateNext]);
            int j3 = 39;
            highlightItems(j3, false);
            // Highlights slot frame 24 + menuIndex2.
            setFrameValue(39, 24 + menuIndex2, 9, 1);
        }
        if (i == 2) {
            clearScreen();
            if (!inputLocked) {
                if (blinkActive) {
                    refreshEntry(39, false);
                }
            }
            // Cleared on every draw, even when input was locked and nothing was refreshed.
            blinkActive = false;
            refreshHud();
        }
        if (i == 4 && !debugMode2) {
            renderEntities();
            int k = 16; startEffect(k, false);
        }
        if (i == 3) {
            screenStates[39] = 2;
            initState(39, false, false);
            setFlag(39, false);
            releaseSprite(16);
        }
    }

    /**
     * i is the number of items in the current group. Slot k draws on frames 18 + k, 24 + k, 30 + k
     * and 36 + k.
     */
    private static void refreshItemSlots(int i) {
        int j = 0;
        // Groups larger than six enable frames 47 and 42 and set their properties from itemPage.
        // On page 0: frame 45 gets 2, 47/18 gets 1, 44 gets 0 and 42/18 gets 0.
        if (i > 6) {
            setFrameValue(39, 47, 9, 1);
            setFrameValue(39, 42, 9, 1);
            setFrameValue(39, 45, 9, itemPage > 0 ? 0 : 2);
            setFrameValue(39, 47, 18, itemPage > 0 ? 0 : 1);
            setFrameValue(39, 44, 9, itemPage > 0 ? 2 : 0);
            setFrameValue(39, 42, 18, itemPage > 0 ? 1 : 0);
        }
        else {
            setFrameValue(39, 47, 9, 0);
            setFrameValue(39, 42, 9, 0);
        }
        // six slots per page
        for (int k = 0; k < 6; k++) {
            // A slot is filled only when its position is below the group size. With 9 items on
            // page 1, slots 0 to 2 show items 6 to 8 and slots 3 to 5 are blanked.
            if (k + itemPage * 6 < i) {
                j = itemTable[groupItems[k + itemPage * 6]][2];
                int l = itemTable[groupItems[k + itemPage * 6]][0];
                // The price from column 2 becomes the label of frame 36 + k. Column 0 plus 7 sets
                // property 7 of frame 24 + k.
                setLabel(39, k + 36, "" + j);
                setFrameValue(39, k + 24, 7, l + 7);
                setFrameValue(39, k + 24, 11, 1);
                setFrameValue(39, k + 30, 11, 1);
                setFrameValue(39, k + 18, 9, 1);
                setFrameValue(39, k + 36, 18, 1);
                setFrameValue(39, k + 18, 8, 1);
                setFrameValue(39, k + 30, 11, 1);
            }
            else {
                setFrameValue(39, k + 30, 11, 0);
                setFrameValue(39, k + 18, 9, 0);
                setFrameValue(39, k + 36, 18, 0);
                setFrameValue(39, k + 18, 8, 0);
                setFrameValue(39, k + 24, 11, 0);
            }
        }
    }

    /**
     * Blanks three properties of each of the six slots. Frame 24 + k is left for refreshItemSlots
     * to set.
     */
    private static void clearItemSlots() {
        for (int k = 0; k < 6; k++) {
            setFrameValue(39, k + 18, 9, 0);
            setFrameValue(39, k + 36, 18, 0);
            setFrameValue(39, k + 30, 11, 0);
        }
    }
}
