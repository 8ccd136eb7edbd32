/* Game — main game controller */
public final class Game extends Clock implements EmptyArrays {
    private static int frameLimit = 0xff;
    /**
     * Cleared when screens 1 and 14 are entered; nothing in this method sets it back to true.
     */
    private static boolean loaded;
    private static boolean needsReset;
    /**
     * Screen 8 paint draws element 0 of this array once, whenever blinkActive asks for a full
     * pass.
     */
    private static SpriteSheet[] sprites3;
    public static SpriteSheet[] sprites2;
    /**
     * Built on entering screen 2 from scene "/4". Screens 2 and 4 draw its frame 0 centred on the
     * display, and screen 4 loads layout 17 only while it is still null.
     */
    private static SpriteSheet activeMenu;
    private static int phase;
    private static int frameCount;
    /**
     * Set on entering screen 2 and cleared on the next paint, so it holds for at most one frame.
     */
    private static boolean busy2;
    private static boolean hideHints;
    private static boolean dirty2;
    private static boolean optionFlag;
    private static int heldKey;
    private static boolean keyHeld;
    private static boolean closing;
    /**
     * Filled on entering screen 1 with the application property "URL-OPERATOR"; the value is only
     * stored here.
     */
    private static String playerName;
    /**
     * Filled on entering screen 1 with the application property "URL-SUPPORT".
     */
    private static String labelText;
    private static int bufferHeight;
    private static int menuIndex;
    private static int[][] cellGrid;
    private static int cursorY3;
    private static int[] rowOffsets;
    /**
     * Read but never written in this method. The cheat menu's frame 83 returns to this screen,
     * screen 4 paint skips layout 17 when it is 2, and screen 14 keeps run state when it is 12.
     */
    private static int currentScreen;
    /**
     * Selects the branch of handleEvent2 that receives every event; the values 0 to 33 have
     * branches here.
     */
    public static int screenId;
    private static int currentLayer;
    private static boolean dirty;
    private static int animationTicks;
    /**
     * Screen 2 leaves for screen 4 only after cancelFlag is set and this value has passed 3000.
     */
    private static int animationTimer;
    private static int blinkTimer2;
    private static boolean isLoaded;
    private static boolean clipped;
    private static boolean applyBonuses;
    private static boolean paused;
    private static boolean isSaveDirty;
    private static int baseTime;
    private static int frameCounter;
    private static int lineCounter;
    private static int hurtTicks;
    /**
     * Frame tables per layout, indexed [layout][frame][field]. A null layout entry means the
     * layout is not loaded, and screen 4 switches between two display paths on spriteData[17].
     */
    static short[][][] spriteData;
    /**
     * Baseline field values per layout. The code copies them back with setFrameValue before adding
     * offsets, so repeated entries or ticks do not stack adjustments.
     */
    private static short[][][] tileData;
    /**
     * Slot 10 is created lazily on entering screen 14 and reused on later entries.
     */
    public static SpriteSheet[] cachedSprites;
    private static boolean gameOver;
    private static int lastCursor;
    private static short[][] linkTargets;
    private static byte[] dirtyFlags2;
    private static boolean createSprites;
    private static boolean allowSlots;
    private static int animFrame;
    private static int animStep;
    /**
     * The list that the current screen 4 visit works through, indexed by cursor. It is compared by
     * reference against buttonIds, itemKinds, defaultMenu, columnOffsets and rowOffsets2 to choose
     * behaviour, so it must be one of those arrays and not a copy.
     */
    public static int[] activeKeyMap;
    /**
     * The screen that screen 4 switches to when it finishes. It is reset to -1 after use, so
     * callers must set it before each switchScreen(4).
     */
    public static int defaultOption;
    /**
     * Position within activeKeyMap. Screen 4 tests it against the array length before indexing.
     */
    private static int cursor;
    /**
     * Together with anchorCursor this gives the span used to scale layout 17's progress field.
     */
    private static int pageCount;
    /**
     * Screen 4 leaves only while this and cancelFlag are true and hidden is false; it is cleared
     * after the switch.
     */
    private static boolean active;
    private static boolean cancelFlag;
    private static boolean menuOpen;
    private static boolean resetPending;
    private static boolean busy;
    private static int[][] itemTable;
    private static int[] enemyCounts;
    private static int[] rowCounts;
    private static int[] buttonIds;
    private static int[] itemKinds;
    private static int[] defaultMenu;
    private static int[] columnOffsets;
    private static int[] rowOffsets2;
    private static int[] flags;
    private static boolean bulletFired;
    private static boolean inputLocked;
    private static boolean menuFlag;
    private static boolean ducking;
    private static int bonusCount;
    private static String subtitleText;
    private static int cursorY;
    private static boolean bonusActive;
    private static boolean boardDirty;
    private static boolean flagsChanged;
    private static boolean fastMode;
    private static boolean hintShown2;
    private static boolean hintShown3;
    private static String pendingMessage;
    private static int stageProgress;
    private static int stageTimer;
    private static int currentPhase;
    private static int phaseOption;
    private static int stageScore;
    private static boolean autoPlay;
    private static boolean hasSave;
    private static boolean inGame;
    private static boolean demoMode;
    private static long seedValue;
    private static int barOffset;
    private static int pauseFrames;
    private static int barMax;
    private static boolean exitRequested;
    private static boolean gameStarted;
    private static boolean lowResolution;
    private static boolean exitFlag;
    private static boolean drawBorder;
    private static boolean boardReady;
    /**
     * Read with stride 3: the entry at slot * 3 equal to -1 marks slot 0, 1 or 2 as empty. Screen
     * 14 counts the non-empty slots to shift frames 43–54.
     */
    public static int[] abilitySlots;
    private static int leftKey;
    /**
     * Price recorded with costIndex when an empty, inactive column opens popup 6.
     */
    private static int cost;
    private static int costIndex;
    /**
     * Maps board columns 0–2 to an index into ammo; a negative entry means the column has no item
     * and ignores presses.
     */
    private static int[] activeSlots;
    /**
     * Per-kind counters. Activating a column spends one and deactivating refunds one, and the
     * cheat menu adds or clears 100000 on every entry.
     */
    public static int[] ammo;
    /**
     * Whether columns 0–2 are armed. Toggling keeps ammo balanced: one is spent on arming and
     * returned on disarming.
     */
    private static boolean[] columnActive;
    /**
     * Per-column price copied into cost when popup 6 opens for that column.
     */
    private static int[] ammoCost;
    /**
     * While true, screen 14 phase 0 ignores selection input and counts waitTimer down; when the
     * count runs out the board is reset and state 1 is set.
     */
    private static boolean timedWait;
    /**
     * Countdown for timedWait, started at 250 and reduced by Clock.frameDelta each tick.
     */
    private static int waitTimer;
    /**
     * A positive count lets vertical keys in phase 0 toggle gridSnap; at zero those keys force
     * gridSnap off.
     */
    private static int activeSlotCount;
    private static int pendingKind;
    /**
     * Toggled by screen 8 frame 8 and drawn as "I" when on or "0" when off. Turning it on stops
     * playback and queues effect 16.
     */
    private static boolean animOn;
    /**
     * Toggled by screen 8 frame 109 and drawn as "I" or "0". Turning it off stops playback and
     * re-queues effect 16 if animOn is still set.
     */
    private static boolean effectReady;
    /**
     * In screen 14 phase 2 this decides whether the keys drive the option list (true) or the board
     * cursor (false).
     */
    private static boolean gridSnap;
    /**
     * Frame index whose field 18 in the level layout gives currentPhase; selectedSlot is kept
     * equal to it during play.
     */
    static int hudRow;
    private static int bonusTimer;
    /**
     * Cleared at the start of each screen 14 tick.
     */
    private static boolean cheatOn;
    private static boolean autoFire;
    /**
     * Zeroed whenever levelTime runs out. While it equals 448 the countdown no longer waits for an
     * empty board.
     */
    private static int bannerTimer;
    /**
     * Countdown reduced by Clock.frameDelta. checkTimer(true) fires while it lies in (6500, 7000]
     * and checkTimer(false) while it lies in [0, 500].
     */
    private static int levelTime;
    private static boolean gameOver2;
    private static boolean levelActive;
    static int bonusPoints;
    private static int bonusTime;
    /**
     * Sub-state of screen 14. Values 1–4 also run the per-tick board refresh. The tick runs one of
     * phases 0, 1, 2, 5, 6 and 7, and the keyboard handler one of 0, 1, 2, 5 and 7.
     */
    private static int phase2;
    private static int currentState;
    /**
     * Indexed [column][row] over at least 8 columns and 10 rows. A negative type marks a cell the
     * start cursor must skip.
     */
    private static int[][] cellTypes;
    private static int[][] moveMarks;
    private static int accelX;
    private static int selectedSlot;
    private static int blockCellCount;
    private static boolean drawEnabled;
    private static boolean blinkEnabled;
    private static boolean bonusShown;
    private static int tickCounter;
    private static boolean loadingDone;
    private static boolean sceneReady;
    /**
     * Cheat toggles: index 3 is flipped by frame 44, index 5 decides whether frame 47 adds or
     * clears ammo, and indices 8 and 9 drive the "Quest" and "showFPS" labels.
     */
    private static boolean[] cheatFlags;
    private static boolean sequenceReset;
    /**
     * Raised by 1000 per press of cheat frame 43; updateScore runs after each change.
     */
    private static int bonusThousands;
    /**
     * Raised by 100 per press of cheat frame 42.
     */
    private static int bonusHundreds;
    private static int bonusStep;
    /**
     * Bank ids B–E pair with bankVariantB–E in the calls to SpriteSheet.setBank on entering screen
     * 1; bank 0 always takes bankVariantA.
     */
    private static int bankIdB;
    private static int bankIdC;
    private static int bankIdD;
    private static int bankIdE;
    /**
     * Passed to SpriteSheet.initBanks before any setBank call, so the bank ids must lie within it.
     */
    private static int bankCount;
    private static int bankVariantA;
    private static int bankVariantB;
    private static int bankVariantC;
    private static int bankVariantD;
    private static int bankVariantE;
    /**
     * Ids that the current menu pans to. The entry at menuCursor + menuScroll is sent to
     * setPanOffset on confirm. Screens replace it on entry, so it must hold at least menuCursor +
     * menuScroll + 1 entries.
     */
    private static int[] optionIds;
    private static int menuCursor;
    private static int menuScroll;
    /**
     * Board cursor column. It is placed on the first usable cell on entering screen 14 and moved
     * by the arrow and diagonal keys in phase 2.
     */
    private static int cursorCellX;
    private static int cursorCellY;
    /**
     * Extra horizontal jump applied when probeCell refuses a left or right move but sets
     * menuDirty. A negative value disables the jump.
     */
    private static int menuFrom;
    /**
     * Vertical counterpart of menuFrom, used for up and down moves.
     */
    private static int menuTo;
    /**
     * Cleared before each board move so that only a probeCell call in the same move can enable the
     * menuFrom or menuTo jump.
     */
    private static boolean menuDirty;
    /**
     * Latch for screen 4 paint. Without layout 17, activeMenu is drawn once per visit because
     * entering the screen clears this flag.
     */
    private static boolean menuSelected;
    /**
     * Reduced by frame delta on screen 4 ticks that do not show itemKinds, and clamped at zero.
     */
    private static int cooldown;
    /**
     * Cursor value at which layout 17's progress starts. It follows cursor while layout 17 is
     * absent, so progress later counts from that point.
     */
    private static int anchorCursor;
    /**
     * When set, screen 4 stops any playback on its final entries, and it is cleared only for the
     * itemKinds list.
     */
    private static boolean soundPending;
    private static boolean cheatsOpen;
    /**
     * When it is 2 or 8, the pause event in screen 14 does not open the pause menu.
     */
    private static int introTimer;
    private static boolean hasItems;
    /**
     * Set by the resume event and cleared by the pause event in screens 4 and 8. Screen 4 will not
     * switch away while it is set.
     */
    private static boolean hidden;
    /**
     * Node wrapping a layer of bank 10. It is created on entering screen 14 when absent and
     * dropped on exit, so each visit rebuilds it.
     */
    private static SpriteNode messageBox;
    private static boolean bannerShown;
    private static boolean levelReady;
    /**
     * Shows HUD frames 11–31 of layout 22 and adds option 11 to the grid-snap list.
     */
    private static boolean hasAutoSpecial;
    /**
     * Shows the ammo[3] counter in frame 35 and makes the grid-snap list {11, 34}, which takes
     * precedence over hasAutoSpecial.
     */
    private static boolean hasSpecialThree;
    /**
     * While set, the HUD shows frame 40, key 19 refunds ammo[3], and key 17 cannot toggle
     * gridSnap.
     */
    private static boolean scoreReset;
    private static int advanceCount;
    private static int[] armedSlots;
    /**
     * Fills HUD frames 20–30 in steps of 8 and frame 31 from 100.
     */
    private static int rankCount;
    private static int idleTicks;
    private static boolean autoPlay2;
    private static boolean bonusPending;
    private static int bonusIndex;
    private static boolean animating2;
    /**
     * Enabled by the application property "CHEAT-PUZZLE-LEVEL-1" equal to "1". Holding key 16 then
     * finishes the board at once, and paint marks the corner.
     */
    private static boolean puzzleCheat;
    private static int bonusTotal;
    /**
     * Selects layout 1 + levelNumber for the board. From 5 upward, phase 6 never runs a continuing
     * turn.
     */
    public static int levelNumber;
    private static int repaintCount;
    /**
     * The cheat menu's frame 41 sets every entry true, together with floorVisited.
     */
    public static boolean[] groupUnlocked;
    public static boolean[] floorVisited;
    public static int gameMode;
    public static int cheatIndex;
    /**
     * Hides frames in layouts 19 and 22, cancels the key-19 selection in phase 0, and blocks the
     * pause menu unless input was locked.
     */
    public static boolean debugMode;
    /**
     * One-shot request for a full paint pass. Screen 8 draws its backdrop and clears it, and key
     * presses and pauses in screen 14 set it again.
     */
    private static boolean blinkActive;

    /**
     * Handles one event for whichever screen screenId names. Each screen branch switches on the
     * event code: 0 enter, 1 tick, 2 paint, 3 exit, 4 and 5 pause and resume, 6 keyboard. Many
     * screens hand the event to their own handler. Screens move on only through switchScreen, and
     * several chain through screen 4. For example, screen 2 sets defaultOption to 3 and switches
     * to 4, and screen 4 later switches to defaultOption. Events a screen does not list are
     * ignored.
     */
    private void handleEvent2(int event) {
        // Any exception from a handler lands in the empty catch at the end. The event then stops
        // where it threw, and changes already made stay in place.
        try {
            screens:
            switch (screenId) {
                // Screen 0 is the cheat menu on layout 43.
                case 0:
                    switch (event) {
                        case 0: // enter
                            // The assignment inside the call installs the eight option ids first,
                            // so both page range arguments equal 8.
                            setPageRange((optionIds = new int[]{2, 17, 15, 11, 23, 29, 33, 25}).length, optionIds.length);
                            // Priority 2, a false initState and a false flag are the same triple
                            // that screens 8 and 9 apply on exit.
                            setPriority(43, (byte) 2);
                            initState(43, false, false);
                            setFlag(43, false);
                            buildCheatMenu();
                            break;
                        case 1: // tick
                            // Targets accept input only while input is not locked, so the
                            // selection below stays -1-like while locked.
                            refreshTargets(43, !inputLocked);
                            // The returned frame id picks the cheat. Ids without a case leave
                            // everything unchanged.
                            switch (findSelectableFrame(43)) {
                                case 41:
                                    // Frame 41 marks every group unlocked and every floor visited
                                    // before the score is recomputed.
                                    for (int i = 0; i < groupUnlocked.length; i++) {
                                        groupUnlocked[i] = true;
                                    }
                                    for (int i = 0; i < floorVisited.length; i++) {
                                        floorVisited[i] = true;
                                    }
                                    updateScore();
                                    break;
                                case 42:
                                    bonusHundreds += 100;
                                    updateScore();
                                    break;
                                case 43:
                                    bonusThousands += 1000;
                                    updateScore();
                                    break;
                                case 44:
                                    // Frame 44 only flips the flag; no other state changes here.
                                    cheatFlags[3] = !cheatFlags[3];
                                    break;
                                case 46:
                                    hasItems = true;
                                    switchScreen(11);
                                    break;
                                case 47:
                                    // The flag read inside the loop flips only after the loop. One
                                    // press therefore either adds 100000 to every counter or
                                    // clears them all, and the next press does the other.
                                    for (int i = 0; i < ammo.length; i++) {
                                        if (!cheatFlags[5]) {
                                            ammo[i] += 100000;
                                        } else {
                                            ammo[i] = 0;
                                        }
                                    }
                                    cheatFlags[5] = !cheatFlags[5];
                                    break;
                                case 48:
                                    // The label shown on frame 32 follows the flag's new value,
                                    // and the early break keeps the "off" text from overwriting
                                    // it.
                                    cheatFlags[8] = !cheatFlags[8];
                                    if (cheatFlags[8]) {
                                        setLabel(43, 32, "Quest : on");
                                        break;
                                    }
                                    setLabel(43, 32, "Quest : off");
                                    break;
                                case 49:
                                    cheatFlags[9] = !cheatFlags[9];
                                    if (cheatFlags[9]) {
                                        setLabel(43, 36, "showFPS : on");
                                        break;
                                    }
                                    setLabel(43, 36, "showFPS : off");
                                    break;
                                case 83:
                                    // Frame 83 switches to currentScreen, the screen stored before
                                    // the cheat menu opened.
                                    switchScreen(currentScreen);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6: { // keyboard
                            int key = Clock.pollKey();
                            // With eight options half is 4. Left jumps back 5 only when menuCursor
                            // is above 4, and right jumps forward 5 only when it is below 4, so a
                            // jump never crosses either end.
                            int half = optionIds.length >> 1;
                            switch (key) {
                                case 1:
                                case 8:
                                    stepBackward();
                                    break;
                                case 2:
                                case 14:
                                    stepForward();
                                    break;
                                case 3:
                                case 10:
                                    if (menuCursor > half) {
                                        stepBackwardBy(half + 1);
                                    }
                                    break;
                                case 4:
                                case 12:
                                    if (menuCursor < half) {
                                        stepForwardBy(half + 1);
                                    }
                                    break;
                                case 5:
                                case 11:
                                case 18: {
                                    // The visible row plus the scroll offset gives the index into
                                    // optionIds. For example, with cursor 2 and scroll 3 the id at
                                    // index 5 is sent.
                                    int option = menuCursor + menuScroll;
                                    setPanOffset(43, optionIds[option]);
                                    break;
                                }
                                case 19:
                                    setPanOffset(43, 6);
                                    break;
                                default:
                                    break;
                            }
                            // Highlights are redrawn after every key, including keys that did
                            // nothing.
                            highlightAll(43);
                            break;
                        }
                        case 2: // paint
                            drawLayerAtOrigin(43);
                            break;
                        default:
                            break;
                    }
                    break;
                // Screen 1 configures sprite banks and reads application properties on entry, then
                // moves to screen 2 on its first tick.
                case 1:
                    switch (event) {
                        case 0: { // enter
                            loaded = false;
                            resetPending = false;
                            // Banks are sized first and then filled; bank 0 always takes variant
                            // A, and banks B–E take their own ids.
                            SpriteSheet.initBanks(bankCount);
                            SpriteSheet.setBank(0, bankVariantA);
                            SpriteSheet.setBank(bankIdB, bankVariantB);
                            SpriteSheet.setBank(bankIdC, bankVariantC);
                            SpriteSheet.setBank(bankIdD, bankVariantD);
                            SpriteSheet.setBank(bankIdE, bankVariantE);
                            sceneReady = false;
                            // A failure while building the cheat menu is ignored so that startup
                            // still reads the properties and reaches screen 2.
                            try {
                                buildCheatMenu();
                            } catch (Exception e) {
                            }
                            playerName = Clock.midlet.getAppProperty("URL-OPERATOR");
                            labelText = Clock.midlet.getAppProperty("URL-SUPPORT");
                            String appProperty;
                            // sequenceReset is set only when the "LICIK" property equals "1"; it
                            // is never cleared here.
                            if ((appProperty = Clock.midlet.getAppProperty("LICIK")).equals("1")) {
                                sequenceReset = true;
                            }
                            break;
                        }
                        case 1: // tick
                            switchScreen(2);
                            break;
                        default:
                            break;
                    }
                    break;
                // Screen 2 shows activeMenu until cancelFlag is set and animationTimer passes
                // 3000, then goes to screen 4 with itemKinds and a follow-up screen of 3.
                case 2:
                    switch (event) {
                        case 0: // enter
                            // The layer is created between enterScene("/4") and exitScene, the
                            // same bracket used around the other loads in this method.
                            Clock.enterScene("/4");
                            activeMenu = createLayerSimple(0, 1, true, true);
                            Clock.exitScene();
                            busy2 = true;
                            activeKeyMap = buttonIds;
                            resetView();
                            break;
                        case 1: // tick
                            readKey();
                            if (!cancelFlag) {
                                updateView();
                            } else if (animationTimer > 3000) {
                                defaultOption = 3;
                                activeKeyMap = itemKinds;
                                switchScreen(4);
                            }
                            break;
                        case 2: // paint
                            if (busy2 || Clock.keyPressed) {
                                busy2 = false;
                            }
                            // Subtraction binds tighter than >>, so each coordinate is half the
                            // leftover space. A 240-wide screen and a 200-wide frame give x = 20.
                            activeMenu.draw(Clock.graphics, 0, Clock.screenWidth() - activeMenu.getFrameWidth(0) >> 1, Clock.screenHeight() - activeMenu.getFrameHeight(0) >> 1, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                // Screens 3, 5, 7, 10, 11 and 12 pass every event to a dedicated handler.
                case 3:
                    loadPackedData(event);
                    break;
                // Screen 4 works through activeKeyMap. When active and cancelFlag are set it
                // switches to defaultOption, so the screen that sends control here chooses where
                // control goes next.
                case 4:
                    switch (event) {
                        case 0: // enter
                            menuSelected = false;
                            // Bank 1 and sprites 5, 0 and 2 are prepared on every entry. Exit
                            // removes sprite 1 again.
                            loadSpriteBank(1);
                            prepareSprite(5);
                            prepareSprite(0);
                            prepareSprite(2);
                            // bankIdC is selected for every list except itemKinds.
                            if (activeKeyMap != itemKinds) {
                                selectBank(bankIdC);
                            }
                            exitFlag = true;
                            levelTime = 0;
                            bannerTimer = 0;
                            cooldown = 0;
                            anchorCursor = 0;
                            clearBonusOffsets();
                            Stage.reset();
                            resetState(false);
                            resetView();
                            Clock.resetTimer();
                            initKeyMappings();
                            if (activeMenu == null) {
                                loadLayout(17);
                            }
                            if (cheatsOpen) {
                                cheatsOpen = false;
                            }
                            blinkActive = true;
                            // Field 2 of frame 3 in layout 17 returns to its baseline. Tick
                            // recomputes that same field as progress, so each visit starts from
                            // the stored value.
                            if (spriteData[17] != null) {
                                setFrameValue(17, 3, 2, tileData[17][3][2]);
                            }
                            break;
                        case 3: // exit
                            removeSprite(1);
                            break;
                        case 1: // tick
                            // && binds tighter than ||, so this holds at cursor entry 47 of
                            // itemKinds or at entry 29 of defaultMenu.
                            if (activeKeyMap == itemKinds && activeKeyMap[cursor] == 47 || activeKeyMap == defaultMenu && activeKeyMap[cursor] == 29) {
                                if (isAnyPlaying() || soundPending) {
                                    stopPlayback();
                                }
                                // Inside this branch the list is itemKinds or defaultMenu, so
                                // soundPending is cleared only for itemKinds.
                                if (activeKeyMap == columnOffsets || activeKeyMap == itemKinds || activeKeyMap == rowOffsets2) {
                                    soundPending = false;
                                }
                            }
                            barOffset = 0;
                            // All tick work below runs only while frameCount is zero.
                            if (frameCount == 0) {
                                boolean showingItems = activeKeyMap == itemKinds;
                                updateView();
                                // Entries below 5 end the tick right after updateView, with no
                                // progress update and no switch away.
                                if (cursor < activeKeyMap.length && activeKeyMap[cursor] < 5) {
                                    break;
                                }
                                if (showingItems) {
                                    // On the itemKinds list, layout 17's targets are refreshed
                                    // only after Clock.elapsed reaches 2000 and cursor has passed
                                    // 10.
                                    if (Clock.elapsed >= 2000 && cursor > 10) {
                                        refreshTargets(17, !inputLocked);
                                    }
                                } else if ((cooldown -= Clock.frameDelta) < 0) {
                                    cooldown = 0;
                                }
                                if (spriteData[17] == null) {
                                    anchorCursor = cursor;
                                } else {
                                    if (activeKeyMap == defaultMenu && cursor <= 5) {
                                        startEffectNow(4, false);
                                    }
                                    // Progress maps the span from anchorCursor to pageCount onto
                                    // layout 17's frame 6 field 6. With that field at 120,
                                    // pageCount 10, anchorCursor 4 and cursor 7: span 6, step 20,
                                    // stored value 60 plus the baseline.
                                    int span = pageCount - anchorCursor;
                                    int step = getFrameValue(17, 6, 6) / span;
                                    setFrameValue(17, 3, 2, (cursor - anchorCursor) * step + tileData[17][3][2]);
                                }
                                // A hidden screen never switches. defaultOption goes back to -1,
                                // so the next caller must set it again.
                                if (active && cancelFlag && !hidden) {
                                    // Only with debugMode on, gameMode 1, cheatIndex 6 and a
                                    // target of screen 19 does tickTimer run before the switch.
                                    if (debugMode && gameMode == 1 && cheatIndex == 6 && defaultOption == 19) {
                                        tickTimer();
                                    }
                                    switchScreen(defaultOption);
                                    active = false;
                                    defaultOption = -1;
                                }
                                if (sprites3 != null && sprites3[0] != null) {
                                    int level = levelNumber;
                                    int currentPhaseValue = phase;
                                }
                            }
                            break;
                        case 2: // paint
                            // While layout 17 is loaded it is drawn (except when currentScreen is
                            // 2) and the full-redraw request is consumed. Without it, activeMenu
                            // is drawn centred once per visit.
                            if (spriteData[17] != null) {
                                if (currentScreen != 2) {
                                    drawLayerAtOrigin(17);
                                }
                                blinkActive = false;
                            } else if (!menuSelected) {
                                activeMenu.draw(Clock.graphics, 0, Clock.screenWidth() - activeMenu.getFrameWidth(0) >> 1, Clock.screenHeight() - activeMenu.getFrameHeight(0) >> 1, 0);
                                menuSelected = true;
                            }
                            break;
                        case 4: // pause
                            // Pausing sets exitFlag and clears hidden; resuming sets hidden, which
                            // holds back the switch in tick.
                            exitFlag = true;
                            hidden = false;
                            break;
                        case 5: // resume
                            hidden = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    updateTextScreen(event);
                    break;
                case 7:
                    handleSceneEvent(event);
                    break;
                // Screen 8 is a three-option panel on layout 18 with two toggles, effectReady and
                // animOn, that control sound playback.
                case 8:
                    switch (event) {
                        case 0: // enter
                            // Installs option ids 4, 10 and 22 and a page range of 3 before layout
                            // 18 is initialised.
                            setPageRange((optionIds = new int[]{4, 10, 22}).length, optionIds.length);
                            initState(18, true, true);
                            // Priority 0 is applied before the entry reset and frame restore, then
                            // raised to 1 once the layout is shown.
                            setPriority(18, (byte) 0);
                            resetEntry(18);
                            restoreFrames(18);
                            setFlag(18, true);
                            setPriority(18, (byte) 1);
                            blinkActive = true;
                            break;
                        case 3: // exit
                            setPriority(18, (byte) 2);
                            initState(18, false, false);
                            setFlag(18, false);
                            break;
                        case 1: // tick
                            // While exit is requested the HUD is turned off; otherwise an unlocked
                            // input turns it on. Input is reset in both cases.
                            if (exitRequested) {
                                resetInput();
                                setHudState(false);
                            } else if (!inputLocked) {
                                resetInput();
                                setHudState(true);
                            }
                            refreshTargets(18, !inputLocked);
                            switch (findSelectableFrame(18)) {
                                case 0:
                                    playEffect(16);
                                    switchScreen(12);
                                    break;
                                case 8:
                                    // The assignment flips animOn. Playback restarts with effect
                                    // 16 after 100 only when it turns on; updatePlayback runs
                                    // either way.
                                    if (animOn = !animOn) {
                                        stopPlayback();
                                        queueEffect(16, false, 100);
                                    }
                                    updatePlayback();
                                    break;
                                case 38:
                                    playEffect(16);
                                    switchScreen(18);
                                    break;
                                case 40:
                                    openDialog(2, getText(40), getText(531));
                                    break;
                                case 66:
                                    showSupport();
                                    break;
                                case 109:
                                    // The assignment flips effectReady. Turning it off stops
                                    // playback and restarts effect 16 if animOn is still set.
                                    // Turning it on starts effect 5 unless the screen is hidden.
                                    if (!(effectReady = !effectReady)) {
                                        stopPlayback();
                                        if (animOn) {
                                            queueEffect(16, false, 100);
                                        }
                                    }
                                    if (effectReady && !hidden) {
                                        startEffectNow(5, false);
                                    }
                                    updatePlayback();
                                    break;
                                default:
                                    break;
                            }
                            // Rows 0 and 1 light field 11 of frames 3 and 2 respectively; row 2
                            // lights neither.
                            if (menuCursor == 0) {
                                setFrameValue(18, 3, 11, 1);
                                setFrameValue(18, 2, 11, 0);
                            } else if (menuCursor == 1) {
                                setFrameValue(18, 3, 11, 0);
                                setFrameValue(18, 2, 11, 1);
                            } else {
                                setFrameValue(18, 3, 11, 0);
                                setFrameValue(18, 2, 11, 0);
                            }
                            break;
                        case 6: // keyboard
                            switch (Clock.pollKey()) {
                                case 1:
                                case 8:
                                    // The row being left gets value 1 in field 9 of frame 7 + 6 *
                                    // row, which is frame 7 for row 0 and 13 for row 1. After the
                                    // move the new row gets 3.
                                    setFrameValue(18, 7 + menuCursor * 6, 9, 1);
                                    stepBackward();
                                    break;
                                case 2:
                                case 14:
                                    setFrameValue(18, 7 + menuCursor * 6, 9, 1);
                                    stepForward();
                                    break;
                                case 5:
                                case 11: {
                                    int option = menuCursor + menuScroll;
                                    // Confirm sends the id of the selected row, taken from ids 4,
                                    // 10 and 22.
                                    setPanOffset(18, optionIds[option]);
                                    break;
                                }
                                case 19:
                                    setPanOffset(18, 26);
                                    break;
                                default:
                                    break;
                            }
                            highlightAll(18);
                            if (menuCursor < 2) {
                                setFrameValue(18, 7 + menuCursor * 6, 9, 3);
                            }
                            break;
                        case 2: // paint
                            // The backdrop is drawn only on a full-redraw request; layer 18 and
                            // both toggle labels are drawn every frame.
                            if (blinkActive) {
                                sprites3[0].drawSprite(Clock.graphics, 0, 0, 0, 0, 0);
                                blinkActive = false;
                            }
                            drawLayer(18, false);
                            if (effectReady) {
                                activateFrame(18, 6);
                                // The toggle is shown by activating one of two frames and drawing
                                // "I" or "0".
                                drawText("I", 18, 9);
                            } else {
                                activateFrame(18, 5);
                                drawText("0", 18, 8);
                            }
                            if (animOn) {
                                activateFrame(18, 12);
                                drawText("I", 18, 14);
                            } else {
                                activateFrame(18, 11);
                                drawText("0", 18, 15);
                            }
                            break;
                        case 4: // pause
                            hidden = false;
                            break;
                        case 5: // resume
                            hidden = true;
                            // Resuming hides the screen and then runs countUnits.
                            countUnits();
                            break;
                        default:
                            break;
                    }
                    break;
                // Screen 9 shows layout 35; its only selectable frame, 0, leads to screen 19.
                case 9:
                    switch (event) {
                        case 0: // enter
                            initState(35, true, true);
                            setPriority(35, (byte) 0);
                            resetEntry(35);
                            setFlag(35, true);
                            setPriority(35, (byte) 1);
                            // The panel is refreshed on entry, on every paint and on pause, so its
                            // content follows state changes without extra calls.
                            refreshPanel();
                            break;
                        case 3: // exit
                            setPriority(35, (byte) 2);
                            initState(35, false, false);
                            setFlag(35, false);
                            break;
                        case 1: // tick
                            if (exitRequested) {
                                resetInput();
                                setHudState(false);
                            } else if (!inputLocked) {
                                resetInput();
                                setHudState(true);
                            }
                            refreshTargets(35, !inputLocked);
                            switch (findSelectableFrame(35)) {
                                case 0:
                                    playEffect(16);
                                    switchScreen(19);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6: // keyboard
                            switch (Clock.pollKey()) {
                                // Key 19 is the only key handled here; it pans layout 35 to id 5.
                                case 19:
                                    setPanOffset(35, 5);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2: // paint
                            refreshPanel();
                            drawLayer(35, false);
                            break;
                        case 4: // pause
                            refreshPanel();
                            playEffect(16);
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    handleOptionsMenu(event);
                    break;
                case 11:
                    handleMenuEvent(event);
                    break;
                case 12:
                    handleMenuScreen(event);
                    break;
                case 13:
                    switch (event) {
                        case 0: // enter
                            enterLoading();
                            break;
                        case 1: // tick
                            updateLoading();
                            break;
                        case 2: // paint
                            paintLoading();
                            break;
                        case 4: // pause
                            // Pausing the loading screen sets flags[1] to 1 and clamps scroll with
                            // 1 and 7.
                            flags[1] = 1;
                            clampScroll(1, 7);
                            break;
                        default:
                            break;
                    }
                    break;
                // Screen 14 is the board screen. Enter loads the level and positions everything,
                // tick advances the phase held in phase2, keyboard input drives either the option
                // list or the board cursor, and exit releases its sprites.
                case 14:
                    switch (event) {
                        case 0: { // enter
                            drawBorder = true;
                            // Banks 10 and 5 are loaded inside the "/2" scene bracket before any
                            // board state is reset.
                            Clock.enterScene("/2");
                            loadSpriteBank(10);
                            loadSpriteBank(5);
                            Clock.exitScene();
                            loaded = false;
                            bonusIndex = 0;
                            idleTicks = 0;
                            tickCounter = 0;
                            tickCounter = 0;
                            animating2 = false;
                            // A pending autoPlay2 sets state 0, initialises the level once and
                            // leaves bonusPending set, so effect 14 plays further down in this
                            // entry.
                            if (autoPlay2) {
                                setState(0, false, true);
                                initLevel();
                                autoPlay2 = false;
                                bonusPending = true;
                            }
                            // Layouts 25, 19, 22, 24 and 41 are all initialised on each entry.
                            initState(25, true, true);
                            initState(19, true, true);
                            initState(22, true, true);
                            initState(24, true, true);
                            initState(41, true, true);
                            exitFlag = true;
                            if (cachedSprites[10] == null) {
                                Clock.enterScene("/2");
                                cachedSprites[10] = createLayer(10, -1, true, false, false);
                                Clock.exitScene();
                            }
                            // Coming back from screen 12 keeps the run state and the loaded level;
                            // any other origin clears it.
                            if (currentScreen != 12) {
                                levelReady = false;
                                bannerShown = false;
                                advanceCount = 0;
                                scoreReset = false;
                                armedSlots = null;
                                rankCount = 0;
                            }
                            prepareBoard(true);
                            if (currentScreen != 12) {
                                // Levels map to layouts by offset, so level 2 loads layout 3.
                                // Field 18 of frame hudRow names the stage phase, where zero means
                                // none.
                                loadLayout(1 + levelNumber);
                                if ((currentPhase = getFrameValue(1 + levelNumber, hudRow, 18)) != 0) {
                                    phaseOption = 0;
                                    autoPlay = false;
                                    stageScore = 0;
                                    initState(13, true, true);
                                    // Phase n loads layout 49 + n, so phase 3 gives 52, plus
                                    // layout 48. stageTimer is set to that layout's frame count.
                                    loadLayout(stageProgress = 50 + currentPhase - 1);
                                    loadLayout(48);
                                    stageTimer = spriteData[50 + currentPhase - 1].length;
                                    restoreFrames(stageProgress);
                                    // Counts the frames whose field 0 equals 416 into stageScore
                                    // before countBonuses runs.
                                    for (int i = 0; i < stageTimer; i++) {
                                        switch (spriteData[stageProgress][i][0]) {
                                            case 416:
                                                stageScore++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    countBonuses();
                                    animStep = 0;
                                }
                            }
                            gridSnap = false;
                            if (autoPlay2 && activeSlotCount > 0) {
                                gridSnap = true;
                            }
                            updateTurnOrder();
                            if (!autoPlay) {
                                // place the cursor on the first usable cell
                                positionCursor:
                                for (int row = 0; row < 10; row++) {
                                    // Scans row by row and then column by column, so the first
                                    // usable cell is the lowest row, and its leftmost column. If
                                    // no cell qualifies the cursor keeps its old position.
                                    for (int column = 0; column < 8; column++) {
                                        if (cellTypes[column][row] >= 0) {
                                            cursorCellX = column;
                                            cursorCellY = row;
                                            break positionCursor;
                                        }
                                    }
                                }
                            }
                            // Debug mode sets field 9 of frame 7 in layout 22 and of frame 15 in
                            // layout 19 to 0 instead of 1.
                            if (debugMode) {
                                setFrameValue(22, 7, 9, 0);
                                setFrameValue(19, 15, 9, 0);
                            } else {
                                setFrameValue(22, 7, 9, 1);
                                setFrameValue(19, 15, 9, 1);
                            }
                            // Counts non-empty slots from entries 0, 3 and 6 of abilitySlots.
                            int usedSlots = 0;
                            for (int slot = 0; slot < 3; slot++) {
                                if (abilitySlots[slot * 3] != -1) {
                                    usedSlots++;
                                }
                            }
                            int offset = 0;
                            // One used slot shifts frames 43–54 by 40 and two shift them by 20;
                            // zero or three leave them unshifted.
                            switch (usedSlots) {
                                case 1:
                                    offset = 40;
                                    break;
                                case 2:
                                    offset = 20;
                                    break;
                                default:
                                    break;
                            }
                            for (int frame = 43; frame <= 54; frame++) {
                                // Field 3 is first restored from tileData and then offset, so
                                // re-entering the screen does not add the shift twice.
                                setFrameValue(22, frame, 3, tileData[22][frame][3]);
                                setFrameValue(22, frame, 3, getFrameValue(22, frame, 3) + offset);
                            }
                            // A phase already past 0 on entry shows the bonus at once.
                            if (phase2 > 0) {
                                bonusShown = true;
                            }
                            blinkActive = true;
                            repaintCount = 0;
                            if (bonusPending) {
                                playEffect(14);
                                bonusPending = false;
                            }
                            bonusStep = 0;
                            String appProperty;
                            // The property is checked for null before equals, so a missing
                            // property leaves puzzleCheat as it was.
                            if ((appProperty = Clock.midlet.getAppProperty("CHEAT-PUZZLE-LEVEL-1")) != null
                                    && appProperty.equals("1")) {
                                puzzleCheat = true;
                            }
                            if (messageBox == null) {
                                Clock.enterScene("/2");
                                SpriteSheet layer = createLayer(10, -1, true, true, false);
                                messageBox = new SpriteNode(layer, 0, 0);
                                Clock.exitScene();
                            }
                            break;
                        }
                        case 3: // exit
                            // Sprites 18 and 10 are removed and messageBox dropped, so the next
                            // entry builds fresh ones.
                            removeSprite(18);
                            removeSprite(10);
                            messageBox = null;
                            // Leaving before the game started raises exitRequested and clears
                            // pauseFrames and barMax; gameStarted is cleared on every exit.
                            if (!gameStarted) {
                                exitRequested = true;
                                pauseFrames = 0;
                                barMax = 0;
                            }
                            gameStarted = false;
                            // Board state is reset on exit unless loading has finished.
                            if (!loadingDone) {
                                resetState(false);
                            }
                            break;
                        case 1: { // tick
                            // With the auto special, frames 14–19 are lit. Frame 20 + k is lit
                            // once rankCount exceeds 8k, for k up to 10, and frame 31 from 100.
                            // Example: rankCount 25 lights frames 20–23.
                            if (hasAutoSpecial) {
                                for (int frame = 20; frame <= 31; frame++) {
                                    setFrameValue(22, frame, 11, 0);
                                }
                                setFrameValue(22, 11, 9, 1);
                                for (int frame = 14; frame <= 19; frame++) {
                                    setFrameValue(22, frame, 11, 1);
                                }
                                for (int frame = 20; frame < 31; frame++) {
                                    // << binds tighter than >, so this is rankCount > (frame - 20)
                                    // * 8.
                                    if (rankCount > frame - 20 << 3) {
                                        setFrameValue(22, frame, 11, 1);
                                    }
                                }
                                if (rankCount >= 100) {
                                    setFrameValue(22, 31, 11, 1);
                                }
                            } else {
                                setFrameValue(22, 11, 9, 0);
                                for (int frame = 12; frame <= 31; frame++) {
                                    setFrameValue(22, frame, 11, 0);
                                }
                            }
                            // Frame 35 shows the ammo[3] count, and the label is blanked when that
                            // count is zero and scoreReset is off.
                            if (hasSpecialThree) {
                                setLabel(22, 35, "" + ammo[3]);
                                if (ammo[3] == 0 && !scoreReset) {
                                    setLabel(22, 35, "");
                                }
                                setFrameValue(22, 34, 9, 1);
                                setFrameValue(22, 35, 18, 1);
                            } else {
                                setFrameValue(22, 34, 9, 0);
                                setFrameValue(22, 35, 18, 0);
                            }
                            // Frame 10 is lit whenever either special is present.
                            if (!hasSpecialThree && !hasAutoSpecial) {
                                setFrameValue(22, 10, 11, 0);
                            } else {
                                setFrameValue(22, 10, 11, 1);
                            }
                            if (scoreReset) {
                                setFrameValue(22, 40, 9, 1);
                            } else {
                                setFrameValue(22, 40, 9, 0);
                            }
                            int previousTotal = bonusTotal;
                            // Field 3 of frames 11–35 returns to its baseline every tick.
                            for (int frame = 11; frame <= 35; frame++) {
                                setFrameValue(22, frame, 3, tileData[22][frame][3]);
                            }
                            // bonusTime is clamped at zero before it is shown.
                            if (bonusTime < 0) {
                                bonusTime = 0;
                            }
                            if (bonusTime < 5 && (System.currentTimeMillis() & 0x100L) != 0L) {
                                setLabel(22, 5, "" + bonusTime);
                            } else {
                                setLabel(22, 5, "" + bonusTime);
                            }
                            idleTicks += Clock.frameDelta;
                            int previousBonusTimer = bonusTimer;
                            cheatOn = false;
                            // In normal play the level timer only runs while the board is empty.
                            // Otherwise it counts down and fires checkTimer in two windows:
                            // levelTime 7200 less a delta of 300 gives 6900, which calls
                            // checkTimer(true).
                            if (!gameOver2 && bannerTimer != 448) {
                                if (isBoardEmpty() && (levelTime -= Clock.frameDelta) <= 0) {
                                    levelTime = 0;
                                    bannerTimer = 0;
                                }
                            } else if (levelTime > 0) {
                                if ((levelTime -= Clock.frameDelta) < 0) {
                                    levelTime = 0;
                                    bannerTimer = 0;
                                }
                                if (6500 < levelTime && levelTime <= 7000) {
                                    checkTimer(true);
                                } else if (levelTime >= 0 && levelTime <= 500) {
                                    checkTimer(false);
                                }
                            } else {
                                bannerTimer = 0;
                                levelTime = 0;
                            }
                            int previousPhase = phase2;
                            // Timers and the HUD advance only while input is unlocked;
                            // exitRequested decides whether the HUD is turned off or on.
                            if (exitRequested) {
                                if (!inputLocked) {
                                    tickTimers();
                                    setHudState(false);
                                }
                            } else if (!inputLocked) {
                                tickTimers();
                                setHudState(true);
                            }
                            // previousPhase detects the first tick on which phase2 leaves 0, so
                            // the cooldown update and startRound run once per round.
                            if (phase2 > 0 && previousPhase == 0) {
                                updateCooldown();
                                startRound();
                            }
                            // Phases 1–4 rebuild the board, keep selectedSlot equal to hudRow and
                            // refresh layout 22's targets each tick.
                            if (phase2 > 0 && phase2 < 5) {
                                prepareFrame();
                                updateBoard();
                                if (selectedSlot != hudRow) {
                                    selectedSlot = hudRow;
                                }
                                refreshTargets(22, !inputLocked);
                                refreshLayout();
                                checkAutoAdvance();
                                updateOccupancy();
                            }
                            switch (phase2) {
                                case 0: {
                                    int selection = -1;
                                    // While timedWait runs no selection is read. Key 19 acts as
                                    // frame 0 unless input is locked, and debug mode cancels that
                                    // selection.
                                    if (!timedWait) {
                                        refreshTargets(19, !inputLocked);
                                        refreshTargets(24, !inputLocked);
                                        selection = findSelectableFrame(19);
                                        if (readKey() == 19 && !inputLocked) {
                                            selection = 0;
                                        }
                                        if (debugMode && selection == 0) {
                                            selection = -1;
                                        }
                                    }
                                    updateStatus();
                                    // Column frames are handled only while currentState is -1;
                                    // updateStatus runs again first.
                                    if (currentState == -1) {
                                        int slotSelection = selection;
                                        updateStatus();
                                        switch (slotSelection) {
                                            case 90:
                                            case 91:
                                            case 92: {
                                                // Frames 90–92 map to columns 0–2, so 91 gives
                                                // column 1.
                                                int column = slotSelection - 90;
                                                refreshSlots();
                                                int slot;
                                                // With stock, a press toggles the column: arming
                                                // spends one (2 becomes 1) and disarming refunds it.
                                                // Without stock, an armed column is disarmed with a
                                                // refund, and an unarmed one opens popup 6 with its
                                                // cost.
                                                if ((slot = activeSlots[column]) >= 0) {
                                                    if (ammo[slot] > 0) {
                                                        if (columnActive[column]) {
                                                            columnActive[column] = false;
                                                            ammo[activeSlots[column]]++;
                                                            if (!inputLocked) {
                                                                playEffect(16);
                                                            }
                                                            break;
                                                        }
                                                        if (!columnActive[column]) {
                                                            ammo[activeSlots[column]]--;
                                                            columnActive[column] = true;
                                                            playEffect(16);
                                                        }
                                                        break;
                                                    }
                                                    if (columnActive[column]) {
                                                        columnActive[column] = false;
                                                        ammo[activeSlots[column]]++;
                                                        if (!inputLocked) {
                                                            playEffect(16);
                                                        }
                                                        break;
                                                    }
                                                    playEffect(16);
                                                    pendingKind = column;
                                                    // pendingKind, cost and costIndex are recorded for
                                                    // popup 6 along with the column that opened it.
                                                    showPopup(6, false, true, false, true, true, 8, 0, 0, "", null);
                                                    cost = ammoCost[column];
                                                    costIndex = column;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    updateCooldown2();
                                    // The wait from case 23 ends once waitTimer drops below zero;
                                    // state 1 is then set between two resets and effect 2 is
                                    // queued after 500.
                                    if (timedWait && (waitTimer -= Clock.frameDelta) < 0) {
                                        resetState(false);
                                        setState(1, true, true);
                                        resetState(false);
                                        queueEffect(2, false, 500);
                                        timedWait = false;
                                    }
                                    switch (selection) {
                                        // Frame 0 sends the player through screen 4 on the
                                        // columnOffsets list, with screen 19 as the follow-up.
                                        case 0:
                                            incrementUsedSlots();
                                            activeKeyMap = columnOffsets;
                                            defaultOption = 19;
                                            switchScreen(4);
                                            playEffect(16);
                                            break;
                                        case 23:
                                            // Frame 23 restarts screen 14 and arms a 250 wait that
                                            // the next entry's phase 0 counts down.
                                            blinkEnabled = true;
                                            drawEnabled = true;
                                            if (!isAnyPlaying()) {
                                                playEffect(16);
                                            }
                                            timedWait = true;
                                            waitTimer = 250;
                                            switchScreen(14);
                                            break;
                                        case 41:
                                        case 42:
                                        case 43:
                                            playEffect(16);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 1:
                                    enterShop();
                                    updateShopState();
                                    if (readKey() == 19 && !inputLocked) {
                                        showPauseMenu(true);
                                    }
                                    break;
                                case 2:
                                    updateGame();
                                    break;
                                case 5:
                                    updateResults();
                                    break;
                                // Phase 6 stops the level timer and runs one turn. It continues
                                // only below level 5 with items left, a non-negative bonusTimer
                                // and a positive accelX.
                                case 6: {
                                    levelTime = 0;
                                    bannerTimer = 0;
                                    boolean canContinue = hasItemsCheck() && bonusTimer >= 0;
                                    if (levelNumber < 5) {
                                        if (canContinue && accelX > 0) {
                                            runTurn(true);
                                            break;
                                        }
                                        runTurn(false);
                                        break;
                                    }
                                    runTurn(false);
                                    break;
                                }
                                case 7:
                                    updateTimers();
                                    break;
                                default:
                                    break;
                            }
                            // puzzle cheat from the application properties
                            if (puzzleCheat && Clock.getHeldKey() == 16) {
                                playEffect(16);
                                setFrameFlag(22, 6, 12, 0);
                                switchScreen(14);
                                bonusTimer = 1;
                                blockCellCount = 0;
                                bonusPoints = 1000;
                                boardReady = true;
                                bonusTime = 0;
                                levelActive = true;
                                runTurn(false);
                            }
                            break;
                        }
                        case 6: { // keyboard
                            int key;
                            // Any key press requests a full paint pass and restarts repaintCount.
                            if ((key = Clock.pollKey()) != -1) {
                                blinkActive = true;
                                repaintCount = 0;
                            }
                            switch (phase2) {
                                case 0:
                                    switch (key) {
                                        case 1:
                                        case 2:
                                        case 8:
                                        case 14:
                                            // Vertical keys toggle gridSnap only while there are
                                            // active slots; with none, gridSnap is forced off. The
                                            // turn order is recomputed in both cases.
                                            if (activeSlotCount > 0) {
                                                if (!inputLocked) {
                                                    playEffect(16);
                                                }
                                                gridSnap = !gridSnap;
                                                updateTurnOrder();
                                                break;
                                            }
                                            gridSnap = false;
                                            updateTurnOrder();
                                            break;
                                        case 3:
                                        case 10:
                                            // Horizontal keys reset layout 22's entry even when
                                            // input is locked, but move the menu only when it is
                                            // unlocked.
                                            resetEntry(22);
                                            if (!inputLocked) {
                                                stepBackward();
                                            }
                                            break;
                                        case 4:
                                        case 12:
                                            resetEntry(22);
                                            if (!inputLocked) {
                                                stepForward();
                                            }
                                            break;
                                        case 5:
                                        case 11: {
                                            int option = menuCursor + menuScroll;
                                            // Confirm in phase 0 pans layout 19 to the selected
                                            // option id.
                                            setPanOffset(19, optionIds[option]);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    highlightAll(19);
                                    break;
                                case 1:
                                    switch (key) {
                                        case 5:
                                        case 11:
                                            // In phase 1 only confirm is handled; it pans layout
                                            // 25 to id 55.
                                            setPanOffset(25, 55);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2: {
                                    switch (key) {
                                        case 1:
                                        case 8:
                                            // In grid-snap mode up calls stepForward and down
                                            // calls stepBackward, the reverse of the other menus;
                                            // autoFire marks the move.
                                            if (gridSnap && !autoPlay) {
                                                stepForward();
                                                autoFire = true;
                                            }
                                            break;
                                        case 2:
                                        case 14:
                                            if (gridSnap && !autoPlay) {
                                                stepBackward();
                                                autoFire = true;
                                            }
                                            break;
                                        case 5:
                                        case 11:
                                            // Confirm picks the snapped option and leaves
                                            // grid-snap mode; an auto-played stage pans layout 13
                                            // instead.
                                            if (gridSnap) {
                                                int option = menuCursor + menuScroll;
                                                setPanOffset(22, optionIds[option]);
                                                gridSnap = false;
                                            } else if (currentPhase != 0 && autoPlay) {
                                                setPanOffset(13, 5);
                                            }
                                            if (autoPlay && currentPhase == 3 && phaseOption == 3) {
                                                setPanOffset(22, 11);
                                            }
                                            break;
                                        case 6:
                                            setPanOffset(22, 7);
                                            break;
                                        case 17:
                                            // Key 17 toggles grid-snap mode only with no
                                            // scoreReset, no auto-play and an empty board.
                                            // Otherwise it returns, skipping highlighting and
                                            // cursor movement.
                                            if (!scoreReset && !autoPlay && isBoardEmpty()) {
                                                autoFire = true;
                                                gridSnap = !gridSnap;
                                                countFilledSlots();
                                                if (gridSnap) {
                                                    if (autoPlay && currentPhase == 4) {
                                                        optionIds = new int[]{34};
                                                    } else if (autoPlay && currentPhase == 3) {
                                                        optionIds = new int[]{11};
                                                    } else {
                                                        // hasSpecialThree overrides hasAutoSpecial, giving
                                                        // {11, 34} rather than {11}. With neither, optionIds
                                                        // keeps its previous ids.
                                                        int specials = 0;
                                                        if (hasAutoSpecial) {
                                                            specials = 1;
                                                        }
                                                        if (hasSpecialThree) {
                                                            specials = 2;
                                                        }
                                                        switch (specials) {
                                                            case 1:
                                                                optionIds = new int[]{11};
                                                                break;
                                                            case 2:
                                                                optionIds = new int[]{11, 34};
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    setPageRange(optionIds.length, optionIds.length);
                                                }
                                                // Leaving grid-snap mode clears layout 22's
                                                // highlights.
                                                if (!gridSnap) {
                                                    clearHighlights(22);
                                                }
                                                break;
                                            }
                                            return;
                                        case 19:
                                            // With auto-play in phase 4, key 19 leaves the whole
                                            // screen switch at once.
                                            if (autoPlay && currentPhase == 4) {
                                                break screens;
                                            }
                                            // Key 19 undoes a pending scoreReset by refunding one
                                            // ammo[3] and setting leftKey to -1.
                                            if (scoreReset) {
                                                scoreReset = false;
                                                leftKey = -1;
                                                ammo[3]++;
                                                autoFire = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // In grid-snap mode only highlights are refreshed; the board
                                    // cursor does not move.
                                    if (gridSnap) {
                                        highlightAll(22);
                                        break;
                                    }
                                    int targetX = cursorCellX;
                                    int targetY = cursorCellY;
                                    menuDirty = false;
                                    int direction;
                                    // Cursor moves read the key again with pollKey. Example: at
                                    // (3, 4), key 4 probes (4, 4) and moves to column 4 if the
                                    // probe allows it.
                                    switch (direction = Clock.pollKey()) {
                                        case 1:
                                        case 8:
                                            targetY--;
                                            if (probeCell(targetX, targetY, false)) {
                                                cursorCellY--;
                                                break;
                                            }
                                            // A refused vertical probe that set menuDirty jumps by
                                            // menuTo when it is non-negative.
                                            if (menuTo >= 0 && menuDirty) {
                                                cursorCellY -= menuTo;
                                            }
                                            break;
                                        case 2:
                                        case 14:
                                            targetY++;
                                            if (probeCell(targetX, targetY, true)) {
                                                cursorCellY++;
                                                break;
                                            }
                                            if (menuTo >= 0 && menuDirty) {
                                                cursorCellY += menuTo;
                                            }
                                            break;
                                        case 3:
                                        case 10:
                                            targetX--;
                                            if (probeCell(targetX, targetY, false)) {
                                                cursorCellX--;
                                                break;
                                            }
                                            // Horizontal moves use menuFrom as the jump for a
                                            // refused probe.
                                            if (menuFrom >= 0 && menuDirty) {
                                                cursorCellX -= menuFrom;
                                            }
                                            break;
                                        case 4:
                                        case 12:
                                            targetX++;
                                            if (probeCell(targetX, targetY, true)) {
                                                cursorCellX++;
                                                break;
                                            }
                                            if (menuFrom >= 0 && menuDirty) {
                                                cursorCellX += menuFrom;
                                            }
                                            break;
                                        case 7:
                                        case 9:
                                        case 13:
                                        case 15:
                                            // diagonal moves
                                            if (direction == 7) {
                                                targetX--;
                                                targetY--;
                                                if (isCellOccupied(targetX, targetY)) {
                                                    cursorCellX--;
                                                    cursorCellY--;
                                                }
                                            }
                                            if (direction == 9) {
                                                targetX++;
                                                targetY--;
                                                if (isCellOccupied(targetX, targetY)) {
                                                    cursorCellX++;
                                                    cursorCellY--;
                                                }
                                            }
                                            if (direction == 13) {
                                                targetX--;
                                                targetY++;
                                                if (isCellOccupied(targetX, targetY)) {
                                                    cursorCellX--;
                                                    cursorCellY++;
                                                }
                                            }
                                            if (direction == 15) {
                                                targetX++;
                                                targetY++;
                                                if (isCellOccupied(targetX, targetY)) {
                                                    cursorCellX++;
                                                    cursorCellY++;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Phase 5 is a menu on layout 41. Key 19 pans it to id 29, and row
                                // 0 sets field 12 of frame 11.
                                case 5:
                                    switch (key) {
                                        case 1:
                                        case 8:
                                            stepBackward();
                                            break;
                                        case 2:
                                        case 14:
                                            stepForward();
                                            break;
                                        case 5:
                                        case 11: {
                                            int option = menuCursor + menuScroll;
                                            setPanOffset(41, optionIds[option]);
                                            break;
                                        }
                                        case 19:
                                            setPanOffset(41, 29);
                                            break;
                                        default:
                                            break;
                                    }
                                    highlightAll(41);
                                    if (menuCursor == 0) {
                                        setFrameValue(41, 11, 12, 1);
                                    }
                                    break;
                                case 7:
                                    switch (key) {
                                        // In phase 7 only confirm is handled; it pans layout 24 to
                                        // id 19.
                                        case 5:
                                        case 11:
                                            setPanOffset(24, 19);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2: // paint
                            // paintGame draws the board; with puzzleCheat on, a 20 by 20 rectangle
                            // is added at the top-left corner in the colour set just before.
                            paintGame();
                            if (puzzleCheat) {
                                Clock.graphics.setColor(16711680);
                                Clock.drawRect(Clock.graphics, 0, 0, 20, 20, true);
                            }
                            break;
                        case 4: // pause
                            // A pause opens the pause menu in phases 1–4 unless introTimer is 2 or
                            // 8. Locked input is unlocked first, and debug mode blocks the menu
                            // unless input was locked.
                            drawEnabled = true;
                            lowResolution = true;
                            if ((phase2 > 0 && phase2 <= 4 || phase2 == 2) && introTimer != 2 && introTimer != 8) {
                                if (inputLocked) {
                                    inputLocked = false;
                                    blinkActive = true;
                                    repaintCount = 0;
                                    showPauseMenu(true);
                                } else if (!debugMode) {
                                    showPauseMenu(true);
                                }
                            }
                            // Phases 1–4 end here unless input is locked and bonusCount is 6. The
                            // other phases go on to updateSub and a full redraw in phases 0 and 7.
                            if (phase2 != 0 && phase2 < 5 && (!inputLocked || bonusCount != 6)) {
                                break;
                            }
                            blinkEnabled = true;
                            updateSub();
                            if (phase2 == 7) {
                                blinkActive = true;
                            }
                            if (phase2 == 0) {
                                blinkActive = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Screens 15–33 pass every event to a dedicated handler.
                case 15:
                    handleSceneEvent2(event);
                    break;
                case 16:
                    handleShopEvent2(event);
                    break;
                case 17:
                    handleItemEvent2(event);
                    break;
                case 18:
                    updateLevelMenu2(event);
                    break;
                case 19:
                    runPhase(event);
                    break;
                case 20:
                    handleInput(event);
                    break;
                case 21:
                    handleSubMenu(event);
                    break;
                case 22:
                    processMenuEvent(event);
                    break;
                case 23:
                    processListEvent(event);
                    break;
                case 24:
                    updateScreen28(event);
                    break;
                case 25:
                    updateOptionsScreen(event);
                    break;
                case 26:
                    updateMenuScreen(event);
                    break;
                case 27:
                    updateTitleScreen(event);
                    break;
                case 28:
                    updateExitScreen(event);
                    break;
                case 29:
                    updateSaveScreen(event);
                    break;
                case 30:
                    updateOptionsMenu2(event);
                    break;
                case 31:
                    updatePauseMenu(event);
                    break;
                case 32:
                    updateQuitMenu(event);
                    break;
                case 33:
                    updateResultMenu(event);
                    // This return has the same effect as a break, since nothing follows the switch
                    // inside the try.
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }
}
