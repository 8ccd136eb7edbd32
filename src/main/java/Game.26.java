/*
 * Runs several menu screens and per-level setup through static fields that the whole class shares.
 * setupTurnSlots turns bonusSlots and abilitySlots into HUD frame values and ammo, then applies
 * the layout. setState and tickTimers form a small state machine: a frame countdown ends the
 * active state, stores it in previousState and sets currentState to -1. handleInput and
 * handleSubMenu dispatch on a phase code (0 sets up screen 30 or 31, 3 closes it, 1 handles a
 * selection, 6 a key press, 2 drawing). The focus methods find an entity in World.entities, aim
 * the camera at it and open a dialog chosen by comparing bonusHundreds with a cost.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member except handleInput is static, so all methods read and write one shared set of
 * fields, and the call order between them decides what each one sees.
 */
public final class Game extends Clock implements EmptyArrays {

    private static int scrollHintTargetMax = 255;
    private static byte[] tileBytes;
    public static ImageBank[] sprites;
    private static int blinkPhase;
    private static boolean paused;
    private static Background background;
    private static Graphics graphics;
    private static boolean redraw;
    /**
     * Supplies the slot count, per-slot data array, names and item ids for screen 30; the entry
     * getData()[2 + exitIndex] is tested against 5 to enable or disable the buttons.
     */
    public static MenuState gameState;
    private static boolean loaded;
    private static boolean ready;
    private static long lastTime;
    private static int animStep;
    private static int[][] attackTable;
    private static int lastCursor;
    private static int[] rowOffsets;
    private static int gridX;
    private static int gridY;
    private static int gridWidth;
    private static byte[] statusBytes;
    private static int gridHeight;
    private static int scrollOffset;
    private static int cursorX;
    private static int cursorY;
    private static boolean showGrid;
    private static boolean showCursor;
    private static boolean dirty;
    private static boolean screenOpen;
    private static int menuIndex;
    public static int[][] itemTable;
    private static int[] rowCounts;
    private static int[] buttonIds;
    private static int pageIndex;
    private static boolean inputLocked;
    private static int delayTimer;
    private static int barLength;
    private static int pauseFrames;
    private static boolean exitRequested;
    /**
     * Read only at indices 0, 3 and 6, one ability id per HUD slot; -1 marks an empty slot.
     */
    public static int[] abilitySlots;
    /**
     * Entries of -1 are skipped; setupTurnSlots acts only on ids 4 and 3.
     */
    private static int[] bonusSlots;
    public static int[] ammo;
    private static byte[] tileHeights;
    private static boolean gridSnap;
    static int hudRow;
    static boolean hardMode;
    private static int previousState;
    private static int currentState;
    private static int[][] tileMap;
    private static int accelX;
    private static byte[] dirtyFlags;
    /**
     * Indexed by ability id minus one for ids 1 to 7 to derive HUD frame values.
     */
    static int[] itemValues;
    private static boolean drawEnabled;
    private static boolean bonusShown;
    private static int menuAnimStep;
    private static boolean[] cheatFlags;
    /**
     * Compared with costs from itemTable column 2 or entity.cost to choose between the success
     * dialog and dialog 23.
     */
    private static int bonusHundreds;
    private static int[] screenStates;
    public static int currentCameraMode;
    public static World world;
    private static int bankIdB;
    private static int layoutId;
    private static int mapGapB;
    private static int bankVariantB;
    private static int[] menuIds;
    private static int selectedRow;
    private static int selectedColumn;
    public static boolean gameOver;
    private static boolean bannerShown;
    private static int activeCount;
    private static boolean bombArmed;
    private static boolean hasAutoSpecial;
    private static boolean hasSpecialThree;
    private static int advanceCount;
    /**
     * Built lazily on the first updateOccupancy call and never rebuilt there, so it keeps the
     * occupancy seen on that first call.
     */
    private static int[] armedSlots;
    private static int rankCount;
    /**
     * Six flags, one per cell type 0 to 5 that updateOccupancy found in its scan area.
     */
    private static boolean[] occupied;
    private static boolean hasSelection;
    private static int bonusTotal;
    /**
     * Index of the selected slot row on screen 30; case 9 in handleInput treats -1 as no
     * selection.
     */
    private static int exitIndex;
    private static int baseEntry;
    public static boolean spawnLeft;
    public static boolean hasTarget;
    private static int focusX;
    private static int focusY;
    public static int cameraMode;
    public static int targetValue;
    public static int focusKey;
    private static int modeTicks;
    private static boolean hasShownHint;
    private static boolean modeChanged;
    public static int levelNumber;
    public static boolean[] collectedItems;
    public static int gameMode;
    public static int cheatIndex;
    public static boolean debugMode;

    private static final int HINT_PAN_LEFT_ERR = 16;

    /**
     * Value rankCount returns to after checkAutoAdvance fires; any excess over the threshold is
     * discarded.
     */
    private static final int RANK_RESET_ON_LEVEL_LOAD = 0;
    private static final int RANK_SPECIAL_A_THRESHOLD = 100;

    /**
     * Serves both as the first frame of slot row 0 on screen 30 (rows are 8 frames apart) and as
     * the offset handleInput subtracts to turn a selectable frame into a row-relative index.
     */
    private static final int SCREEN_MAIN          = 22;

    private static final int SUB_SCREEN_AUTOPILOT = 31;

    private static final int AUDIO_SCREEN = 30;

    private static final int PANEL_AUTOMATICS = 5;

    /**
     * Recomputes bonus flags, ammo[3] and the HUD frames of screens 22 and 41 from the current
     * slots, then applies layoutId last so the layout sees the finished frame values.
     */
    private static void setupTurnSlots() {
        hasSelection = false;
        hasAutoSpecial  = false;
        hasSpecialThree  = false;
        bonusTotal = 0;
        for (int i2 = 0; i2 < bonusSlots.length; i2++) {
            if (bonusSlots[i2] != -1) {
                switch (bonusSlots[i2]) {
                    case 4:
                        // Bonus id 4 counts when item 3 is collected or the level base plus accelX
                        // equals 3.
                        if (collectedItems[3] || LevelData.bases[levelNumber] + accelX == 3) {
                            bonusTotal++;
                            hasAutoSpecial = true;
                        }
                        break;
                    case 3:
                        // Bonus id 3 gives three units of ammo[3] when item 11 is collected or
                        // base plus accelX equals 11; otherwise ammo[3] is forced to 0, so an
                        // earlier value is not kept.
                        if (!collectedItems[11] && !(LevelData.bases[levelNumber] + accelX == 11)) {
                            ammo[3] = 0;
                        } else {
                            bonusTotal++;
                            hasSpecialThree = true;
                            ammo[3] = 3;
                        }
                        break;
                }
            }
        }
        setFrameValue(22, 7, 8, 1);
        activeCount = 0;
        // activeCount later chooses which HUD icon positions on screen 41 are used.
        for (int i3 = 0; i3 < 3; i3++) {
            if (abilitySlots[i3 * 3] != -1) { activeCount++; }
        }
        // i4 is not reset for each slot, so an ability id that matches no case reuses the frame
        // value of the previous slot (or 1 for the first slot).
        int i4 = 1;
        for (int i5 = 0; i5 < 3; i5++) {
            int i6;
            if ((i6 = abilitySlots[i5 * 3]) != -1) {
                switch (i6) {
                    case 0:
                        i4 = 0;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Ids 1 to 7 map through itemValues; for example id 2 with itemValues[1] =
                        // 4 gives frame value 5.
                        i4 = itemValues[i6 - 1] + 1;
                        break;
                    case 17:
                        i4 = 7;
                        break;
                    case 18:
                        i4 = 8;
                        break;
                    case 20:
                        i4 = 10;
                        break;
                    case 21:
                        i4 = 20;
                        break;
                    case 22:
                        i4 = 21;
                        break;
                }
                // Each slot owns frames 43 to 45 and 46 to 48 on screen 22; both are switched on
                // before the value is written.
                setFrameValue(22, i5 + 46, 11, 1);
                setFrameValue(22, i5 + 43, 11, 1);
                setFrameValue(22, i5 + 46, 7, i4);
            }
        }
        // Position of the HUD icon when only some of the three slots are in use
        int i7 = 0;
        // Resets the fallback value for the second mapping, which uses a different frame numbering
        // for the same ids.
        i4 = 1;
        for (int i8 = 0; i8 < 3; i8++) {
            int i9;
            if ((i9 = abilitySlots[i8 * 3]) != -1) {
                switch (i9) {
                    case 21:
                        i4 = 20;
                        break;
                    case 22:
                        i4 = 21;
                        break;
                    case 0:
                        i4 = 18;
                        break;
                    case 17:
                        i4 = 19;
                        break;
                    case 18:
                        i4 = 8;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        i4 = itemValues[i9 - 1] + 12;
                        break;
                }
                // Places the icons by slot count: one slot uses frame 17, two slots use 16 and 18
                // because i7 steps by 2, and three slots use 16, 17 and 18 by slot index.
                switch (activeCount) {
                    case 1:
                        setFrameValue(41, 17, 11, 1);
                        setFrameValue(41, 17, 7, i4);
                        break;
                    case 2:
                        setFrameValue(41, i7 + 16, 11, 1);
                        setFrameValue(41, i7 + 16, 7, i4);
                        i7 += 2;
                        break;
                    case 3:
                        setFrameValue(41, i8 + 16, 11, 1);
                        setFrameValue(41, i8 + 16, 7, i4);
                        break;
                }
            }
        }
        applyLayout(layoutId);
    }

    /**
     * Puts screens 41 and 22 into their starting menu look, plays the blink effect, and resets the
     * menu animation counters.
     */
    private static void initMenuState() {
        setFrameValue(41, 10, 18, 0);
        setFrameValue(41, 15, 18, 0);
        setFrameValue(41, 10, 8, 1);
        setFrameValue(41, 15, 8, 1);
        setFrameValue(22, 7, 9, 0);
        drawBlinkEffect();
        boolean z = false;
        int i2 = 1;
        // z is false here, so the same value goes to applyEffect and clears drawEnabled.
        applyEffect(1, z);
        menuAnimStep = 0;
        bonusShown = false;
        drawEnabled = z;
    }

    /**
     * Makes i the current state. battle starts a 300-frame countdown that tickTimers uses up, dock
     * sets delayTimer to 300, and either flag sets barLength to 300.
     */
    private static void setState(int i, boolean battle, boolean dock) {
        currentState = i;
        if (battle) {
            exitRequested = true;
            pauseFrames = 300;
            barLength = 300;
        }
        if (dock) {
            delayTimer = 300;
            barLength = 300;
        }
        switch (currentState) {
            case 5:
                menuIds = new int[2];
                menuIds[0] = 10;
                menuIds[1] = 15;
                // The page range equals the two menu ids just stored.
                setPageRange(menuIds.length, menuIds.length);
                break;
            default:
                break;
        }
        // State 7 releases the level before the image bank is loaded, drops the cached background
        // and graphics references, clears the scene and makes sure sprite 18 is present.
        if (currentState == 7) {
            releaseLevel();
            ImageBank.load(bankIdB, bankVariantB);
            ImageBank.setGap(mapGapB);
            background = null;
            graphics = null;
            clearScene();
            ensureSprite(18);
        }
    }

    /**
     * Call once per frame after Clock.frameDelta is set; it counts pauseFrames down and later
     * delayTimer.
     */
    private static void tickTimers() {
        // With pauseFrames at 300 and a frameDelta of 50, six ticks reach 0 and the seventh goes
        // below zero and ends the state. Because the value is clamped back to 0, any later
        // positive delta passes this test again and clears a new state on the next tick.
        if ((pauseFrames -= Clock.frameDelta) < 0) {
            pauseFrames = 0;
            if (currentState >= 0) {
                exitRequested = false;
                previousState = currentState;
                currentState = -1;
            }
        }
        // delayTimer counts down only while no state is active.
        if (currentState == -1 && (delayTimer -= Clock.frameDelta) < 0) {
            delayTimer = 0;
        }
    }

    /**
     * Marks which cell types occur where the first argument of getCellType runs 0 to 7 and the
     * second 10 to 19, then builds armedSlots from that once.
     */
    private static void updateOccupancy() {
        for (int i2 = 0; i2 < 6; i2++) { occupied[i2] = false; }
        for (int i3 = 10; i3 < 20; i3++) {
            for (int i4 = 0; i4 < 8; i4++) {
                int i5;
                // Negative cell types are skipped; non-negative ones index occupied directly, so
                // they must be below 6.
                if ((i5 = getCellType(i4, i3)) >= 0 && !occupied[i5]) { occupied[i5] = true; }
            }
        }
        if (armedSlots == null) {
            armedSlots = new int[6];
            // Types not present stay at -1, and present ones map to their own index.
            for (int i6 = 0; i6 < 6; i6++) { armedSlots[i6] = -1; }
            for (int i7 = 0; i7 < 6; i7++) {
                if (occupied[i7]) { armedSlots[i7] = i7; }
            }
        }
    }

    /**
     * When the auto special is active and rankCount reaches the threshold, it arms the bomb,
     * counts an advance, shows the banner and resets the rank; the effect runs only when the
     * layout is not valid.
     */
    private static void checkAutoAdvance() {
        if (hasAutoSpecial && rankCount >= RANK_SPECIAL_A_THRESHOLD) {
            if (!isLayoutValid()) {
                startEffect(9, false);
            }
            bombArmed = true;
            advanceCount++;
            rankCount = RANK_RESET_ON_LEVEL_LOAD;
            bannerShown = true;
        }
    }

    /**
     * Chooses the page range and menu ids for the turn menu. The count is 0 when neither item 1
     * nor item 3 is collected and 1 when only item 1 is. When item 3 is collected, it is the
     * number of columns 26 to 28 on row hudRow that are not -1, with -1 when none are.
     */
    private static void updateTurnOrder() {
        int i3;
        if (collectedItems[1] || collectedItems[3]) {
            i3 = (collectedItems[1] && !collectedItems[3]) ? 1 : 0;
            if (i3 == 0) {
                int i4 = 0;
                for (int i5 = 0; i5 < 3; i5++) {
                    short s;
                    if ((s = getFrameValue(levelNumber + 1, hudRow, i5 + 26)) != -1) { i4++; }
                }
                i3 = i4 == 0 ? -1 : i4;
            }
        } else {
            i3 = 0;
        }
        // The computed count only matters in grid-snap mode; otherwise the single menu id 11 gives
        // a range of 1.
        if (gridSnap) {
            menuIds = new int[3];
            menuIds[0] = 18;
            menuIds[1] = 19;
            menuIds[2] = 20;
            setPageRange(i3, i3);
            return;
        }
        menuIds = new int[1];
        menuIds[0] = 11;
        setPageRange(menuIds.length, menuIds.length);
    }

    /**
     * Event handler for screen 30, keyed by phase: 0 builds the slot screen, 3 closes it, 1
     * handles a selected frame, 6 handles key codes, 2 draws and 4 renders entities.
     */
    private void handleInput(int i2) {
        if (i2 == 0) {
            scrollOffset = 0;
            ensureSprite(4);
            menuIds = new int[4];
            menuIds[0] = SCREEN_MAIN;
            menuIds[1] = 30;
            menuIds[2] = 38;
            menuIds[3] = 46;
            setPageRange(gameState.getCount(), gameState.getCount());
            initState(AUDIO_SCREEN, true, true);
            // screenStates is 0 while the entry is reset and 1 once the screen is flagged open,
            // and phase 3 sets it to 2.
            screenStates[AUDIO_SCREEN] = 0;
            resetEntry(AUDIO_SCREEN);
            setFlag(AUDIO_SCREEN, true);
            screenStates[AUDIO_SCREEN] = 1;
            refreshSlotList();
            refreshSelection();
            updateButtonStates();
            if (debugMode) { setFrameValue(30, 5, 9, 0); }
            focusX = -1;
            focusY = -1;
            baseEntry = 0;
            renderEntities();
            // Stores the starting selection so the first row click in phase 1 can tell whether the
            // row changed.
            modeTicks = exitIndex;
        }
        if (i2 == 3) {
            removeSprite(4);
            screenStates[AUDIO_SCREEN] = 2;
            initState(AUDIO_SCREEN, false, false);
            setFlag(AUDIO_SCREEN, false);
            screenOpen = false;
        }
        if (i2 == 1) {
            refreshTargets(30, !inputLocked);
            int i7 = findSelectableFrame(AUDIO_SCREEN);
            int i8 = findFirstSelectable(AUDIO_SCREEN) - SCREEN_MAIN;
            // In debug game mode 1 with cheat index 2, selections are ignored completely.
            if (debugMode && gameMode == 1 && cheatIndex == 2) {
                return;
            }
            // In debug game mode 1 with cheat index 3 or 9, only frame 9 is handled, and every
            // other frame is ignored.
            if (!debugMode || gameMode != 1 || ((cheatIndex != 3 && cheatIndex != 9) || i7 == 9)) {
                switch (i7) {
                    case 0:
                        startEffect(HINT_PAN_LEFT_ERR, false);
                        openDialog(19);
                        break;
                    case 9:
                        if (exitIndex != -1) {
                            if (debugMode && gameMode == 1 && (cheatIndex == 3 || cheatIndex == 9)) {
                                advanceTutorial();
                            }
                            // confirmSelection sets modeChanged when it opens dialog 16; if the
                            // flag is set by the time select returns, the effect is skipped, and
                            // the flag is cleared either way.
                            gameState.select(exitIndex);
                            if (!modeChanged) {
                                startEffect(HINT_PAN_LEFT_ERR, false);
                            }
                            modeChanged = false;
                            break;
                        }
                        break;
                    case 24:
                        gameState.toggle(exitIndex);
                        refreshSlotList();
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        // Row frames give i8 in steps of 8; for example a first selectable frame
                        // of 38 gives i8 = 16, so exitIndex becomes 2 + baseEntry and frame 37 is
                        // switched on. The effect plays only when the row differs from the last
                        // one.
                        if (i8 != modeTicks) {
                            startEffect(HINT_PAN_LEFT_ERR, false);
                        }
                        modeTicks = i8;
                        refreshSelection();
                        exitIndex = (i8 / 8) + baseEntry;
                        setFrameValue(AUDIO_SCREEN, i8 + 21, 11, 1);
                        updateButtonStates();
                        break;
                }
            }
        }
        if (i2 == 6) {
            int i9;
            switch (i9 = Clock.getKeyCode()) {
                case 1:
                case 8:
                    // Keys 1 and 8 move the selection back, and 2 and 14 move it forward; both are
                    // disabled in debug mode and copy selectedRow into exitIndex before the
                    // highlights are redrawn.
                    if (!debugMode) {
                        selectPrevious(1, false);
                        exitIndex = selectedRow;
                        refreshSelection();
                        updateButtonStates();
                    }
                    break;
                case 2:
                case 14:
                    if (!debugMode) {
                        selectNext(1, false);
                        exitIndex = selectedRow;
                        refreshSelection();
                        updateButtonStates();
                    }
                    break;
                case PANEL_AUTOMATICS /* 5 */:
                case 11:
                    int[] iArr2;
                    int i10;
                    // Keys 5 and 11 pan only when the selected slot's data value is below 5, the
                    // same test that enables the buttons in updateButtonStates.
                    if ((i10 = (iArr2 = gameState.getData())[2 + exitIndex]) < 5) {
                        setPanOffset(AUDIO_SCREEN, 6);
                    }
                    break;
                case 19:
                    setPanOffset(AUDIO_SCREEN, PANEL_AUTOMATICS);
                    break;
            }
            // Runs after every key press, whether or not the key was handled.
            highlightItems(AUDIO_SCREEN, false);
        }
        if (i2 == 2) {
            refreshEntry(AUDIO_SCREEN, false);
            // Clears the whole screen before the HUD is drawn; debug mode fills it a second time
            // after the HUD.
            Clock.fillArea(Clock.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
            refreshHud();
            if (debugMode) {
                Clock.fillArea(Clock.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
            }
            if (debugMode && !hasShownHint) {
                hasShownHint = true;
            }
        }
        if (i2 == 4) {
            renderEntities();
            if (!debugMode) {
                startEffect(HINT_PAN_LEFT_ERR, false);
            }
        }
    }

    /**
     * Fills four 8-frame rows on screen 30 from gameState. Rows beyond the slot count are hidden,
     * and the first usable row becomes the selection. The slot data array holds per-slot values at
     * offsets 2, 5, 11, 14, 17 and 20.
     */
    private static void refreshSlotList() {
        int i2 = 0;
        int i3 = gameState.getCount();
        int[] iArr = gameState.getData();
        String[] a7 = gameState.getNames();
        // Set once the first usable slot has been selected
        int i4 = 0;
        for (int i5 = 0; i5 < 4; i5++) {
            if (i5 < i3) {
                setFrameValue(AUDIO_SCREEN, SCREEN_MAIN + (i5 << 3), 8, 1);
                setFrameValue(AUDIO_SCREEN, SCREEN_MAIN + (i5 << 3), 9, 1);
                setLabel(AUDIO_SCREEN, 23 + (i5 << 3), a7[i5]);
                // The label shows the plain value when the data at offset 11 is 0. Otherwise it
                // shows (offset 14 minus offset 5) times the value; for example 10, 4 and a value
                // of 3 give 18.
                int a1 = MenuState.computeValue(iArr[i5 + 11], iArr[i5 + 17]);
                int i6 = (iArr[i5 + 14] - iArr[i5 + 5]) * a1;
                if (iArr[i5 + 11] == 0) {
                    setLabel(AUDIO_SCREEN, 25 + (i5 << 3), new StringBuffer().append("").append(a1).toString());
                } else {
                    setLabel(AUDIO_SCREEN, 25 + (i5 << 3), new StringBuffer().append(i6).append("").toString());
                }
                // A data value above 4 marks the row unavailable. Only rows at or below 4 can take
                // the initial selection, so exitIndex is left unchanged when no row qualifies.
                if (iArr[i5 + 2] > 4) {
                    setFrameValue(AUDIO_SCREEN, 24 + (i5 << 3), 11, 1);
                    setFrameValue(AUDIO_SCREEN, 25 + (i5 << 3), 18, 0);
                    setFrameValue(AUDIO_SCREEN, 27 + (i5 << 3), 11, 0);
                } else {
                    setFrameValue(AUDIO_SCREEN, 25 + (i5 << 3), 18, 1);
                    setFrameValue(AUDIO_SCREEN, 24 + (i5 << 3), 11, 0);
                    setFrameValue(AUDIO_SCREEN, 27 + (i5 << 3), 11, 1);
                    if (i4 == 0) {
                        exitIndex = i5;
                        selectedRow = i5;
                        selectedColumn = 0;
                        i4 = 1;
                    }
                }
                setFrameValue(AUDIO_SCREEN, 20 + (i5 << 3), 11, 1);
                setFrameValue(AUDIO_SCREEN, 23 + (i5 << 3), 18, 1);
                // The icon frame is 14 plus the slot's value at offset 20.
                setFrameValue(AUDIO_SCREEN, 26 + (i5 << 3), 8, 14 + iArr[i5 + 20]);
                setFrameValue(AUDIO_SCREEN, 26 + (i5 << 3), 11, 1);
            } else {
                setFrameValue(AUDIO_SCREEN, SCREEN_MAIN + (i5 << 3), 8, 0);
                setFrameValue(AUDIO_SCREEN, SCREEN_MAIN + (i5 << 3), 9, 0);
                setFrameValue(AUDIO_SCREEN, 24 + (i5 << 3), 11, 0);
                setFrameValue(AUDIO_SCREEN, 20 + (i5 << 3), 11, 0);
                setFrameValue(AUDIO_SCREEN, 23 + (i5 << 3), 18, 0);
                setFrameValue(AUDIO_SCREEN, 25 + (i5 << 3), 18, 0);
                setFrameValue(AUDIO_SCREEN, 26 + (i5 << 3), 11, 0);
            }
        }
        // Frame 10 is shown only when cheatFlags exists and flag 8 is set; a null array counts as
        // off.
        if (cheatFlags != null && cheatFlags[8]) {
            setFrameValue(AUDIO_SCREEN, 10, 8, 1);
            setFrameValue(AUDIO_SCREEN, 10, 9, 1);
        } else {
            setFrameValue(AUDIO_SCREEN, 10, 8, 0);
            setFrameValue(AUDIO_SCREEN, 10, 9, 0);
        }
    }

    /**
     * Gives the selected row's two labels the value 3 and every other row's labels the value 1.
     */
    private static void refreshSelection() {
        int i2 = gameState.getCount();
        for (int i3 = 0; i3 < i2; i3++) {
            if (i3 == selectedRow) {
                setFrameValue(AUDIO_SCREEN, 23 + (i3 << 3), 9, 3);
                setFrameValue(AUDIO_SCREEN, 25 + (i3 << 3), 9, 3);
            } else {
                setFrameValue(AUDIO_SCREEN, 23 + (i3 << 3), 9, 1);
                setFrameValue(AUDIO_SCREEN, 25 + (i3 << 3), 9, 1);
            }
        }
    }

    /**
     * Finds the cost of the selected slot's item through itemTable, matching column 1 and reading
     * column 2. Nothing happens when there is no match. Otherwise it opens dialog 23 if
     * bonusHundreds is below the cost, and dialog 16 plus the modeChanged flag if not.
     */
    public static void confirmSelection() {
        int i2 = -1;
        int i3 = gameState.getItemId(exitIndex);
        for (int i4 = 0; i4 < itemTable.length; i4++) {
            if (itemTable[i4][1] == i3) {
                i2 = itemTable[i4][2];
                break;
            }
        }
        if (i2 != -1) {
            int i5 = bonusHundreds < i2 ? 23 : 16;
            if (debugMode && gameMode == 1 && cheatIndex == 4) {
                advanceTutorial();
            }
            if (i5 == 16) {
                modeChanged = true;
            }
            openDialog(i5);
        }
    }

    /**
     * Searches the first 500 entities for kind 600 with type i2, aims the camera and opens dialog
     * 28 if bonusHundreds covers the itemTable cost, or dialog 23 if not. A missing entity gives
     * dialog 9; a found entity with no table entry does nothing.
     */
    public static void focusEntityById(int i2) {
        Entity entity = null;
        for (int i3 = 0; i3 < 500; i3++) {
            if (World.entities[i3] != null && World.entities[i3].kind == 600 && World.entities[i3].type == i2) {
                entity = World.entities[i3];
                break;
            }
        }
        if (entity != null) {
            int i4 = -1;
            for (int i5 = 0; i5 < itemTable.length; i5++) {
                if (itemTable[i5][1] == i2) {
                    i4 = itemTable[i5][2];
                    break;
                }
            }
            if (i4 != -1) {
                int i6 = 0;
                // By default the camera's left edge sits on the entity's x; for type 108 it moves
                // half a screen further left so the entity is centred horizontally. Vertically the
                // entity is always centred.
                if (entity.type == 108) {
                    i6 = Clock.screenWidth / 2;
                }
                int i7 = entity.x - i6;
                int i8 = entity.y - (Clock.screenHeight / 2);
                World.focused = entity;
                setCamera(i7, i8);
                if (bonusHundreds >= i4) {
                    Camera.move();
                    // Marks the id modulo 100 as visited; for example id 205 sets visited[5].
                    World.visited[i2 % 100] = true;
                    openDialog(28);
                } else {
                    World.focused = null;
                    openDialog(23);
                }
            }
        } else {
            openDialog(9);
        }
    }

    /**
     * Opens dialog 27 when bonusHundreds is positive and dialog 23 otherwise.
     */
    public static void checkRetreat() {
        gameState.getData();
        if (bonusHundreds <= 0) {
            openDialog(23);
        } else {
            openDialog(27);
        }
    }

    /**
     * Centres the camera on the first entity of type i2, whatever its kind. Any positive
     * bonusHundreds is enough here, and the cost is not compared. On success it records the focus
     * point (horizontal centre of frame 0 at the entity's y) and the camera mode before opening
     * dialog 19.
     */
    public static void focusByKey(int i2) {
        Entity entity = null;
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 0; i5 < 500; i5++) {
            if (World.entities[i5] != null && World.entities[i5].type == i2) {
                entity = World.entities[i5];
                break;
            }
        }
        if (entity != null) {
            int i6 = entity.cost;
            int i7 = entity.x - (Clock.screenWidth / 2);
            int i8 = entity.y - (Clock.screenHeight / 2);
            World.focused = entity;
            setCamera(i7, i8);
            if (bonusHundreds > 0) {
                int b1 = entity.sprite.frameWidth(0);
                focusX = entity.x + (b1 >> 1);
                focusY = entity.y;
                cameraMode = currentCameraMode;
                // Depth 25 or less sets spawnLeft.
                spawnLeft = entity.depth <= 25;
                focusKey = i2;
                // World.focused is cleared in both branches, so the camera move is the only
                // lasting effect of setting it.
                World.focused = null;
                openDialog(19);
            } else {
                World.focused = null;
                openDialog(23);
            }
        } else {
            openDialog(9);
        }
    }

    /**
     * Finds the first type-25 entity with variant i2 and compares bonusHundreds with the entity's
     * own cost. On success it records the centre of frame i2 (half a frame up from y), the target
     * value and the depth flag, then plays sound 0 and opens dialog 19.
     */
    public static void focusByType(int i2) {
        Entity entity = null;
        for (int i3 = 0; i3 < 500; i3++) {
            if (World.entities[i3] != null && World.entities[i3].type == 25 && World.entities[i3].variant == i2) {
                entity = World.entities[i3];
                break;
            }
        }
        if (entity != null) {
            int i4 = entity.cost;
            int i5 = entity.x - (Clock.screenWidth / 2);
            int i6 = entity.y - (Clock.screenHeight / 2);
            World.focused = entity;
            setCamera(i5, i6);
            if (bonusHundreds >= i4) {
                MenuState.getValue(i2);
                int b2 = entity.sprite.frameWidth(i2);
                int c2 = entity.sprite.frameHeight(i2);
                int i7 = entity.x + (b2 >> 1);
                int i8 = entity.y - (c2 >> 1);
                int i9 = i7;
                int i10 = i8;
                focusX = i9;
                focusY = i10;
                cameraMode = currentCameraMode;
                targetValue = MenuState.getValue(i2);
                hasTarget = entity.depth <= 25;
                World.focused = null;
                Sound.play(0);
                openDialog(19);
            } else {
                World.focused = null;
                // The tutorial advances on the unaffordable path in debug game mode 1 with cheat
                // index 4, as it does in confirmSelection.
                if (debugMode && gameMode == 1 && cheatIndex == 4) {
                    advanceTutorial();
                }
                openDialog(23);
            }
        } else {
            openDialog(9);
        }
    }

    /**
     * Switches frames 6 to 8 of screen 30 between their two looks, depending on whether the
     * selected slot's data value is below 5.
     */
    private static void updateButtonStates() {
        int[] iArr;
        int i2;
        if ((i2 = (iArr = gameState.getData())[2 + exitIndex]) < 5) {
            setFrameValue(AUDIO_SCREEN, 7, 9, 3);
            setFrameValue(AUDIO_SCREEN, 8, 9, 3);
            setFrameValue(AUDIO_SCREEN, 6, 18, 0);
            return;
        }
        setFrameValue(AUDIO_SCREEN, 7, 9, 2);
        setFrameValue(AUDIO_SCREEN, 8, 9, 2);
        setFrameValue(AUDIO_SCREEN, 6, 18, 1);
    }

    /**
     * Event handler for screen 31 with the same phase codes as handleInput, but fewer of them.
     * Opening the screen writes a one-based index label and a formatted points label. Frame 0
     * confirms through gameState, and keys 5 and 11 pan to the automatics offset.
     */
    private static void handleSubMenu(int i2) {
        if (i2 == 0) {
            initState(SUB_SCREEN_AUTOPILOT, true, true);
            screenStates[SUB_SCREEN_AUTOPILOT] = 0;
            resetEntry(SUB_SCREEN_AUTOPILOT);
            setFlag(SUB_SCREEN_AUTOPILOT, true);
            screenStates[SUB_SCREEN_AUTOPILOT] = 1;
            // getIndex is zero-based, so one is added for display.
            setLabel(SUB_SCREEN_AUTOPILOT, 2, new StringBuffer().append(getText(507)).append(" ").append(gameState.getIndex() + 1).toString());
            setLabel(SUB_SCREEN_AUTOPILOT, 1, Clock.format(getText(545), new StringBuffer().append("").append(MenuState.points).toString()));
        }
        if (i2 == 3) {
            screenStates[SUB_SCREEN_AUTOPILOT] = 2;
            initState(SUB_SCREEN_AUTOPILOT, false, false);
            setFlag(SUB_SCREEN_AUTOPILOT, false);
            screenOpen = false;
        }
        if (i2 == 1) {
            refreshTargets(SUB_SCREEN_AUTOPILOT, !inputLocked);
            switch (findSelectableFrame(SUB_SCREEN_AUTOPILOT)) {
                case 0:
                    gameState.confirm();
                    break;
            }
        }
        if (i2 == 6) {
            int i4;
            switch (i4 = Clock.getKeyCode()) {
                case PANEL_AUTOMATICS /* 5 */:
                case 11:
                    setPanOffset(SUB_SCREEN_AUTOPILOT, PANEL_AUTOMATICS);
                    break;
            }
        }
        if (i2 == 2) {
            // Entities are rendered before the entry is refreshed, the reverse of phase 2 in
            // handleInput.
            renderEntities();
            refreshEntry(SUB_SCREEN_AUTOPILOT, false);
        }
    }
}
