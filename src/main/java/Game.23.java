/*
 * Drives several screens of the game from shared static state: a paged level list (screen 33), a
 * confirmation dialog (screen 36), the per-frame painting of the play screen, and the per-frame
 * timer and selection handling for screen 24. Each menu method takes a phase code: 0 sets up, 1
 * handles the chosen entry, 6 handles raw keys, 2 draws, 3 tears down, and 4 re-pins the options
 * cursor. Fields such as blinkActive, inputLocked, exitRequested, screenStates and the list range
 * carry state between phases and between methods. openDialog fills the dialog fields that
 * updateOptionsMenu reads, and paintGame chooses what to draw from bonusTimer, inputLocked and
 * drawMap.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every call works on one shared game. Menu methods expect phase 0 before
 * phases 1, 2 and 6, and phase 3 last.
 */
public final class Game
extends Clock implements GameConstants {
    private static byte[] stateFlags;
    private static int phase2;
    private static boolean loaded;
    private static boolean hideHints;
    /**
     * Index 0 is drawn as a full-screen backdrop at (0, 0), and index 1 supplies the numbered tile
     * parts for the map grid in paintGame.
     */
    private static Sprite[] sprites3;
    private static int animFrame;
    private static int frameCount;
    /**
     * Only checked against zero: the gauge in updateTimers grows only while this is non-zero.
     */
    private static long frameTicks;
    private static boolean hasSave;
    private static int repaintCount;
    private static Bitmap background;
    private static Graphics graphics;
    private static boolean busy2;
    private static boolean keyHeld;
    private static boolean gameOver;
    private static String playerName;
    private static int hintTimer;
    private static int[][] screenParams;
    private static int cursorX;
    private static int cursorY;
    private static int[] entryIds;
    private static int currentScreen;
    public static int cursorY3;
    private static int currentLayer;
    private static int moveCount;
    private static boolean paused;
    private static int scrollOffset;
    /**
     * Indexed by screen, then entry. The length of spriteData[33] is the number of entries that
     * the level list scans.
     */
    static short[][][] spriteData;
    /**
     * Indexed [screen][entry][slot]. Dialog type 6 reads its swapped values from here rather than
     * from the live frames.
     */
    private static short[][][] tileData;
    private static boolean keyLocked;
    private static byte[] tileData2;
    private static boolean musicOn;
    private static boolean soundEnabled;
    private static int blinkPhase;
    /**
     * Set to either columnOffsets or rowOffsets, together with keyMapScreen 19, just before
     * switching to screen 4.
     */
    public static int[] activeKeyMap;
    public static int keyMapScreen;
    private static boolean sceneDirty;
    private static boolean saving;
    private static int[] layerIds;
    private static int[] hudValues;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    private static boolean bulletsActive;
    private static boolean inputLocked;
    private static boolean channelsStopped;
    private static boolean autoPlay;
    private static boolean playbackOn;
    private static boolean exitRequested;
    /**
     * Read in groups of three. A negative first element (j*3) marks group j as empty. Cheat flag 2
     * copies element 2 of each group into element 1.
     */
    public static int[] abilitySlots;
    public static int[] savedValues;
    private static Page currentPage;
    private static int unlockedIndex;
    static boolean hasMore;
    private static boolean autoFire;
    private static long lastTick;
    private static int bonusTime;
    private static boolean bossEntered;
    /**
     * Selects the branch in paintGame: at most 0 takes the plain path; otherwise values below 5
     * paint the map and HUD, 5 paints the bonus screen, and 7 or more repaints the frame.
     */
    private static int bonusTimer;
    private static int currentState;
    static int cellHeight;
    static int cellWidth;
    private static int boardX;
    private static int boardY;
    private static int accelX;
    /**
     * Fixed-point fill level in the range 0 to 131070. Crossing 65535 against gaugeFull triggers
     * the defeat handling in updateTimers.
     */
    private static int gauge;
    private static boolean gaugeFull;
    private static boolean pendingCheck;
    private static boolean fading;
    private static boolean blinkEnabled;
    private static boolean bonusShown;
    private static boolean drawMap;
    /**
     * Indexed [column][row]. The map loop reads columns 0 to 11 and rows 0 to 13, so the array
     * must be at least 12 by 14.
     */
    private static boolean[][] walkable;
    /**
     * Counts down by Clock.elapsed each update. The gauge grows only once this is zero or below.
     */
    private static int delayLeft;
    private static int elapsedTotal;
    private static int animStep;
    private static boolean flagA;
    private static boolean[] cheatFlags;
    private static int bonusThousands;
    /**
     * Per-screen lifecycle marker: 0 while a screen is being set up, 1 once active, 2 after
     * teardown.
     */
    private static int[] screenStates;
    public static Engine canvasEngine;
    private static int pendingRow;
    private static int[] menuIds;
    private static int menuIndex2;
    private static int selectedRow;
    private static boolean cheatsOpen;
    private static int minCursor;
    /**
     * Ascending indices of level-list entries whose first frame value is 301. Each one marks the
     * end of a page.
     */
    private static short[] cursorList;
    /**
     * rangeStart is inclusive and rangeEnd is exclusive; the two bound the entries drawn for the
     * current page.
     */
    private static int rangeStart;
    private static int rangeEnd;
    /**
     * listIndex is the current page and listLast the last page index. Both wrap around when
     * paging.
     */
    private static int listIndex;
    private static int listLast;
    /**
     * -1 means no dialog. Values 0 to 6 choose what confirming the options dialog does.
     */
    private static int dialogType;
    private static String dialogTitle;
    private static String dialogText;
    private static Page messageBox;
    private static boolean bannerShown;
    private static boolean scoreReset;
    private static int idleTicks;
    private static boolean autoPlay2;
    public static int levelNumber;
    private static int blinkTimer2;
    public static boolean debugMode2;
    /**
     * Requests a full repaint of the backdrop. Set by key presses and menu setup, and cleared once
     * the repaint has been done.
     */
    private static boolean blinkActive;
    private static boolean firstFrameMenu;

    /**
     * Phase-driven level list. Phase 0 builds the page table from marker entries, 1 pages with
     * wrap-around, 6 routes keys to on-screen entries, 2 draws the current page, and 3 tears the
     * screen down.
     */
    private static void updateLevelMenu(int n) {
        if (n == 0) {
            Game.initState(33, true, true);
            screenStates[33] = 0;
            Game.resetEntry(33);
            Game.setFlag(33, true);
            screenStates[33] = 1;
            Game.resetTimer();
            minCursor = 3;
            // Counts marker entries (value 301) first, so the page table can be allocated at its
            // exact size.
            int n4 = 0;
            for (int i2 = 0; i2 < spriteData[33].length; ++i2) {
                if (Game.getFrameValue(33, i2, 0) != 301) continue;
                ++n4;
            }
            short[] arrs;
            if (n4 == 0) {
                arrs = null;
            } else {
                arrs = new short[n4];
                int n5 = 0;
                for (int i3 = 0; i3 < spriteData[33].length; ++i3) {
                    if (Game.getFrameValue(33, i3, 0) != 301) continue;
                    arrs[n5] = (short)i3;
                    ++n5;
                }
            }
            // Copies the marker indices into cursorList, which becomes the page table; its length
            // sets the page count.
            Game.cursorList = new short[arrs.length];
            System.arraycopy(arrs, 0, Game.cursorList, 0, arrs.length);
            listIndex = 0;
            listLast = Game.cursorList.length - 1;
            blinkPhase = 0;
            blinkActive = true;
        }
        if (n == 3) {
            blinkPhase = 0;
            screenStates[33] = 2;
            Game.initState(33, false, false);
            Game.setFlag(33, false);
            sceneDirty = false;
        }
        if (n == 1) {
            // An exit request unlocks input. Otherwise input is locked once, on the first pass,
            // and the lock state then decides whether targets stay selectable.
            if (exitRequested) {
                Game.clearSelection();
                Game.setInputLock(false);
            } else if (!inputLocked) {
                Game.clearSelection();
                Game.setInputLock(true);
            }
            Game.refreshTargets(33, !inputLocked);
            int selection = Game.findSelectableFrame(33);
            // Entry 21 pages back and entry 22 pages forward, both wrapping (from page 0 back to
            // listLast and the reverse); entry 0 returns to currentScreen.
            switch (selection) {
                case 21: {
                    Game.startEffect(16, false);
                    blinkPhase = 0;
                    if (listIndex > 0) {
                        --listIndex;
                    } else {
                        listIndex = listLast;
                    }
                    break;
                }
                case 22: {
                    Game.startEffect(16, false);
                    blinkPhase = 0;
                    if (listIndex < listLast) {
                        ++listIndex;
                    } else {
                        listIndex = 0;
                    }
                    break;
                }
                case 0: {
                    Game.startEffect(16, false);
                    Game.setScreen(currentScreen);
                    break;
                }
            }
            // Example: with minCursor 3 and cursorList {7, 15}, page 0 covers entries 3 to 6 and
            // page 1 covers 8 to 14, because each marker entry itself is skipped.
            if (listIndex == 0) {
                rangeStart = minCursor;
            } else {
                rangeStart = cursorList[listIndex - 1] + 1;
            }
            rangeEnd = cursorList[listIndex];
        }
        if (n == 6) {
            // Each pair of key codes is routed to the same entry, so keys 4 and 12 both act on
            // entry 101, and keys 3 and 10 both act on entry 104.
            switch (Clock.pressedKey()) {
                case 4: 
                case 12: {
                    Game.setPanOffset(33, 101);
                    break;
                }
                case 3: 
                case 10: {
                    Game.setPanOffset(33, 104);
                    break;
                }
                case 19: {
                    Game.setPanOffset(33, 107);
                }
            }
        }
        if (n == 2) {
            // Until loaded, the whole scene is rendered under the list. After that, the backdrop
            // is drawn only when blinkActive requests it, and the request is then cleared.
            if (!Game.loaded) {
                Game.renderEntities();
            } else if (blinkActive) {
                sprites3[0].draw(Clock.surface, 0, 0, 0, 0, 0);
                blinkActive = false;
            }
            Game.refreshEntry(33, false);
            // The loop stops on equality, so it relies on rangeStart never being greater than
            // rangeEnd. Entries with value 1 are activated and entries with value 2 are drawn as
            // icons.
            for (int idx = rangeStart; idx != rangeEnd; ++idx) {
                if (Game.getFrameValue(33, idx, 0) == 1) {
                    Game.activateFrame(33, idx);
                    continue;
                }
                if (Game.getFrameValue(33, idx, 0) != 2) continue;
                Game.drawIcon(33, idx);
            }
            // The page counter is 1-based; page index 1 of 3 pages shows "2/3".
            Game.drawText(new StringBuffer().append(listIndex + 1).append("/").append(listLast + 1).toString(), 33, 110);
        }
    }

    /**
     * Phase-driven confirmation dialog on screen 36. Entry 9 confirms and runs the action chosen
     * by dialogType, and entry 10 cancels. The title and text set by openDialog are drawn in phase
     * 2.
     */
    private void updateOptionsMenu(int n) {
        if (n == 0) {
            menuIds = new int[]{10, 6};
            Game.setMenuBounds(menuIds.length, menuIds.length);
            // For every dialog type except 6, the cursor starts on the last menu entry.
            if (dialogType == 0 || dialogType == 3 || dialogType == 2 || dialogType == 4 || dialogType == 5 || dialogType == 1) {
                menuIndex2 = Game.menuIds.length - 1;
            }
            this.initState(36, true, true);
            screenStates[36] = 0;
            this.resetEntry(36);
            this.setFlag(36, true);
            screenStates[36] = 1;
            // Dialog type 6 swaps the positions of entries 4 and 8, 5 and 9, and 7 and 11. Because
            // every value is read from tileData rather than the live frames, the order of the six
            // writes does not matter.
            if (dialogType == 6) {
                Game.setFrameValue(36, 8, 7, tileData[36][4][7]);
                Game.setFrameValue(36, 9, 7, tileData[36][5][7]);
                Game.setFrameValue(36, 11, 9, tileData[36][7][9]);
                Game.setFrameValue(36, 4, 7, tileData[36][8][7]);
                Game.setFrameValue(36, 5, 7, tileData[36][9][7]);
                Game.setFrameValue(36, 7, 9, tileData[36][11][9]);
            }
            blinkActive = true;
            // Lets phase 2 draw the backdrop exactly once when the dialog opens from screen 12.
            firstFrameMenu = true;
            blinkPhase = 0;
        }
        if (n == 3) {
            screenStates[36] = 2;
            this.initState(36, false, false);
            this.setFlag(36, false);
            sceneDirty = false;
            // Clears the dialog fields so that the next openDialog starts from a clean state.
            dialogType = -1;
            dialogTitle = null;
            dialogText = null;
        }
        if (n == 1) {
            if (exitRequested) {
                Game.clearSelection();
                Game.setInputLock(false);
            } else if (!inputLocked) {
                Game.clearSelection();
                Game.setInputLock(true);
            }
            Game.refreshTargets(36, !inputLocked);
            int selection = this.findSelectableFrame(36);
            switch (selection) {
                case 9: {
                    switch (dialogType) {
                        // Type 3 clears bullets and the saved game, resets pendingRow, and
                        // switches to screen 4 using the row key map.
                        case 3: {
                            Game.startEffect(16, false);
                            Game.resetBullets();
                            Engine.deleteSaved();
                            pendingRow = 0;
                            Game.activeKeyMap = rowOffsets;
                            Game.keyMapScreen = 19;
                            this.setScreen(4);
                            break;
                        }
                        // Type 0 updates playback, stops all sound channels and ends the game.
                        case 0: {
                            Game.startEffect(16, false);
                            this.updatePlayback();
                            Game.stopAllChannels();
                            Game.stopGame();
                            break;
                        }
                        case 1: {
                            Game.startEffect(16, false);
                            Game.activeKeyMap = columnOffsets;
                            Game.keyMapScreen = 19;
                            this.setScreen(4);
                            break;
                        }
                        // Type 2 finishes the scene, drops the current page and resets bonusTimer,
                        // then enters screen 14 with autoPlay2 set.
                        case 2: {
                            Game.startEffect(16, false);
                            this.finishScene();
                            currentPage = null;
                            bonusTimer = 0;
                            this.setScreen(14);
                            autoPlay2 = true;
                            break;
                        }
                        // Types 6 and 5 save state only when the cheat screen is closed and an
                        // engine exists. Type 6 then shows a message and type 5 opens the support
                        // link.
                        case 6: {
                            Game.releaseBusy();
                            if (!cheatsOpen && canvasEngine != null) {
                                Engine.saveState();
                            }
                            Clock.showMessage(playerName);
                            break;
                        }
                        case 5: {
                            Game.startEffect(16, false);
                            Game.releaseBusy();
                            if (!cheatsOpen && canvasEngine != null) {
                                Engine.saveState();
                            }
                            this.openSupportUrl();
                            break;
                        }
                        // Type 4 drops the selected unit, switches the engine's effect sprite and
                        // mode, cancels any move and returns to screen 19.
                        case 4: {
                            Game.startEffect(16, false);
                            Engine.selectedUnit = null;
                            canvasEngine.effectSprite.activateKind(4);
                            canvasEngine.setMode(3);
                            canvasEngine.cancelMove();
                            this.setScreen(19);
                        }
                    }
                    break;
                }
                case 10: {
                    Game.startEffect(16, false);
                    // Cancelling returns to screen 19 for dialog type 6 and to currentScreen for
                    // all other types, and in both cases clears dialogType.
                    if (dialogType == 6) {
                        dialogType = -1;
                        this.setScreen(19);
                        break;
                    }
                    dialogType = -1;
                    this.setScreen(Game.currentScreen);
                    break;
                }
            }
        }
        if (n == 6) {
            int n2 = Clock.pressedKey();
            // Any key press forces a backdrop repaint on the next draw; -1 means no key was
            // pressed.
            if (n2 != -1) {
                blinkActive = true;
            }
            switch (n2) {
                case 4: 
                case 12: {
                    this.moveSelection(1, false);
                    break;
                }
                case 3: 
                case 10: {
                    this.moveSelectionBack(1, false);
                    break;
                }
                case 5: 
                case 11: {
                    // Keys 5 and 11 act on the entry under the cursor, whose id is looked up in
                    // menuIds at menuIndex2 plus selectedRow.
                    this.setPanOffset(36, menuIds[menuIndex2 + selectedRow]);
                }
            }
            this.updateButtons(36, false);
        }
        if (n == 4 && (dialogType == 0 || dialogType == 3 || dialogType == 2 || dialogType == 4 || dialogType == 5 || dialogType == 1)) {
            menuIndex2 = menuIds.length - 1;
        }
        if (n == 2 && true) {
            blinkActive = true;
            // Over the play screens (22 or 19), or for dialog type 6, the full scene is rendered
            // beneath the dialog. Coming from screen 12, only the backdrop is drawn, and only
            // once.
            if (currentScreen == 22 || currentScreen == 19 || dialogType == 6) {
                Game.renderEntities();
            } else if (currentScreen == 12 && firstFrameMenu) {
                sprites3[0].draw(Clock.surface, 0, 0, 0, 0, 0);
                firstFrameMenu = false;
            }
            Game.refreshEntry(36, false);
            Game.drawText(dialogTitle, 36, 2);
            Game.drawText(dialogText, 36, 3);
        }
    }

    /**
     * Stores the type, title and text before switching screens, so the dialog's setup and draw
     * phases can read them.
     */
    private static void openDialog(int subtype, String title, String text) {
        dialogType = subtype;
        dialogTitle = title;
        dialogText = text;
        Game.setScreen(10);
    }

    /**
     * Paints one frame of the play screen. The path depends on bonusTimer: at most 0 it repaints
     * the backdrop on request and runs command layer 3; otherwise it paints the map, HUD, bonus
     * and frame layers. In both cases it finishes by flushing the display and advancing the
     * banner.
     */
    private static void paintGame() {
        if (bonusTimer <= 0) {
            // The backdrop is drawn into layer 19 through the graphics target, then copied onto
            // the back buffer. While input is locked, it is repainted directly instead.
            if (blinkActive) {
                if (busy2) {
                    busy2 = false;
                }
                Clock.setTarget(graphics);
                if (!inputLocked) {
                    Game.paintBackground();
                    Game.drawLayer(19, false, 0, 0);
                }
                Clock.setTarget(Clock.backBuffer);
                if (!inputLocked) {
                    Clock.drawImage(Clock.backBuffer, background, 0, 0, 20, true);
                } else {
                    Game.paintBackground();
                }
            }
            Game.renderCommands(3);
        } else {
            // The map and HUD are rebuilt only while input is unlocked and before the bonus states
            // begin (bonusTimer below 5).
            if (!inputLocked && bonusTimer < 5) {
                if (bonusTimer != 7 && currentState != 7) {
                    if (bonusShown) {
                        // The map tiles are composed only when drawMap asks for it, and drawMap is
                        // then cleared. Later frames reuse the composed background image.
                        if (drawMap) {
                            Clock.setTarget(graphics);
                            blinkEnabled = true;
                            Game.paintBackground();
                            blinkEnabled = false;
                            // Visits rows 1 to 12 and columns 1 to 10, leaving a one-cell border
                            // for neighbour lookups. Cells are drawn two cells up and left of the
                            // board origin, so cell (2, 2) lands exactly on (boardX, boardY).
                            for (int i = 1; i < 13; ++i) {
                                for (int j = 1; j < 11; ++j) {
                                    int x = boardX + cellWidth * (j - 2);
                                    int y = boardY + cellHeight * (i - 2);
                                    // A walkable cell gets base part 3 plus an edge chosen from
                                    // its right and lower neighbours: both walkable gives part 0,
                                    // only below gives 1, only right gives 2, and neither gives
                                    // 50.
                                    if (walkable[j][i]) {
                                        sprites3[1].drawPart(Clock.surface, 3, x, y, 0);
                                        if (walkable[j + 1][i] && walkable[j][i + 1]) {
                                            sprites3[1].drawPart(Clock.surface, 0, x, y, 0);
                                            continue;
                                        }
                                        if (walkable[j][i + 1] && !walkable[j + 1][i]) {
                                            sprites3[1].drawPart(Clock.surface, 1, x, y, 0);
                                            continue;
                                        }
                                        if (walkable[j + 1][i] && !walkable[j][i + 1]) {
                                            sprites3[1].drawPart(Clock.surface, 2, x, y, 0);
                                            continue;
                                        }
                                        if (walkable[j + 1][i] || walkable[j][i + 1]) continue;
                                        sprites3[1].drawPart(Clock.surface, 50, x, y, 0);
                                        continue;
                                    }
                                    // one bit per surrounding cell, from 128 (column-1, row-1) down to 1 (column+1, row+1)
                                    int mask = 0;
                                    if (walkable[j - 1][i - 1]) {
                                        mask = 128;
                                    }
                                    if (walkable[j][i - 1]) {
                                        mask |= 64;
                                    }
                                    if (walkable[j + 1][i - 1]) {
                                        mask |= 32;
                                    }
                                    if (walkable[j - 1][i]) {
                                        mask |= 16;
                                    }
                                    if (walkable[j + 1][i]) {
                                        mask |= 8;
                                    }
                                    if (walkable[j - 1][i + 1]) {
                                        mask |= 4;
                                    }
                                    if (walkable[j][i + 1]) {
                                        mask |= 2;
                                    }
                                    if (walkable[j + 1][i + 1]) {
                                        mask |= 1;
                                    }
                                    // Blocked cells first check the walls that close three or four
                                    // sides. 90 means all four orthogonal neighbours (part 11); 82
                                    // is up, left and down; 26 is left, right and down; 88 is up,
                                    // left and right; 74 is up, right and down. The all-four case
                                    // is tested first so that it wins.
                                    if ((mask & 90) == 90) {
                                        sprites3[1].drawPart(Clock.surface, 11, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 82) == 82) {
                                        sprites3[1].drawPart(Clock.surface, 9, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 26) == 26) {
                                        sprites3[1].drawPart(Clock.surface, 13, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 88) == 88) {
                                        sprites3[1].drawPart(Clock.surface, 15, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 74) == 74) {
                                        sprites3[1].drawPart(Clock.surface, 35, x, y, 0);
                                        continue;
                                    }
                                    // Next come two-side corners: right+down gives part 17,
                                    // up+right gives 18, left+down gives 37, and up+left gives 38.
                                    // Each one clears the bits its part already covers, including
                                    // the diagonals next to those sides.
                                    int remaining = mask;
                                    if ((remaining & 10) == 10) {
                                        sprites3[1].drawPart(Clock.surface, 17, x, y, 0);
                                        remaining &= 208;
                                    }
                                    if ((remaining & 72) == 72) {
                                        sprites3[1].drawPart(Clock.surface, 18, x, y, 0);
                                        remaining &= 22;
                                    }
                                    if ((remaining & 18) == 18) {
                                        sprites3[1].drawPart(Clock.surface, 37, x, y, 0);
                                        remaining &= 104;
                                    }
                                    if ((remaining & 80) == 80) {
                                        sprites3[1].drawPart(Clock.surface, 38, x, y, 0);
                                        remaining &= 11;
                                    }
                                    // Single-side edges are drawn only when no corner pair
                                    // matched. Each one clears its side and both adjacent
                                    // diagonals, so no corner nub is drawn over an edge.
                                    if (remaining == mask) {
                                        if ((remaining & 64) == 64) {
                                            sprites3[1].drawPart(Clock.surface, 8, x, y, 0);
                                            remaining &= 31;
                                        }
                                        if ((remaining & 8) == 8) {
                                            sprites3[1].drawPart(Clock.surface, 6, x, y, 0);
                                            remaining &= 214;
                                        }
                                        if ((remaining & 2) == 2) {
                                            sprites3[1].drawPart(Clock.surface, 5, x, y, 0);
                                            remaining &= 248;
                                        }
                                        if ((remaining & 16) == 16) {
                                            sprites3[1].drawPart(Clock.surface, 34, x, y, 0);
                                            remaining &= 107;
                                        }
                                    }
                                    // Any diagonal bits still set get small corner nubs. Example:
                                    // up plus up-right gives mask 96; the up edge (part 8) clears
                                    // bits down to 31, leaving 0, so no nub is drawn.
                                    if ((remaining & 1) == 1) {
                                        sprites3[1].drawPart(Clock.surface, 4, x, y, 0);
                                    }
                                    if ((remaining & 4) == 4) {
                                        sprites3[1].drawPart(Clock.surface, 33, x, y, 0);
                                    }
                                    if ((remaining & 32) == 32) {
                                        sprites3[1].drawPart(Clock.surface, 7, x, y, 0);
                                    }
                                    if ((remaining & 128) != 128) continue;
                                    sprites3[1].drawPart(Clock.surface, 49, x, y, 0);
                                }
                            }
                            Game.showFrame(22, 0, 0, 0);
                            Game.showFrame(22, 2, 0, 0);
                            Game.showFrame(22, 1, 0, 0);
                            Game.showFrame(22, 3, 0, 0);
                            Game.activateFrame(22, 4);
                            // If any ability group has a non-negative first slot, the second text
                            // variant is used; both variants format a zero time.
                            boolean bl = false;
                            for (int j = 0; j < 3; ++j) {
                                if (abilitySlots[j * 3] < 0) continue;
                                bl = true;
                                break;
                            }
                            if (!bl) {
                                Game.drawTextBlock(Clock.formatText(Game.shapeArabicText(100), Game.formatTime((long) 0)), 22, 58, 0, 0, false);
                            } else {
                                Game.drawTextBlock(Clock.formatText(Game.shapeArabicText(100), new StringBuffer().append("").append(Game.formatTime((long) 0)).toString()), 22, 58, 0, 0, false);
                            }
                            for (int j = 0; j < 3 && abilitySlots[j * 3] < 0; ++j) {
                            }
                            // After composing, drawing returns to the back buffer and the composed
                            // background is copied onto it.
                            Clock.setTarget(Clock.backBuffer);
                            Clock.drawImage(Clock.surface, background, 0, 0, 20, true);
                            drawMap = false;
                        } else {
                            if (!autoFire) {
                                // Fills a band centred vertically, with top taken from frame 0's
                                // slots 3 and 7. With top 20 and height 320, the band runs from y
                                // 20 to 299.
                                int top = Game.getFrameValue(22, 0, 3) + Game.getFrameValue(22, 0, 7);
                                Clock.fillRect(Clock.surface, 0, top, Clock.width, Clock.height - top * 2, true);
                            }
                            Clock.drawImage(Clock.surface, background, 0, 0, 20, true);
                        }
                        boolean bl = debugMode2;
                    }
                    Game.setStateDummy(false);
                }
                // Cheat flag 2 copies element 2 into element 1 of each ability group and zeroes
                // bonusTime; cheat flag 4 only zeroes bonusTime.
                if (cheatFlags != null && cheatFlags[2]) {
                    abilitySlots[1] = abilitySlots[2];
                    abilitySlots[4] = abilitySlots[5];
                    abilitySlots[7] = abilitySlots[8];
                    bonusTime = 0;
                }
                if (cheatFlags != null && cheatFlags[4]) {
                    bonusTime = 0;
                }
                if (!autoPlay) {
                    Game.updateCursorSprite();
                }
            }
            // A positive savedValues[3] switches HUD frame 35 on and picks the frame ids of
            // entries 32 and 33; scoreReset changes only entry 32.
            if (savedValues[3] > 0) {
                Game.setFrameValue(22, 35, 18, 1);
                if (scoreReset) {
                    Game.setFrameValue(22, 32, 8, 31);
                    Game.setFrameValue(22, 33, 8, 5);
                } else {
                    Game.setFrameValue(22, 32, 8, 7);
                    Game.setFrameValue(22, 33, 8, 5);
                }
            } else {
                Game.setFrameValue(22, 35, 18, 0);
                Game.setFrameValue(22, 32, 8, 34);
                Game.setFrameValue(22, 33, 8, 35);
            }
            Game.updateHud(0);
            Clock.fillRect(Clock.surface, 0, 0, Clock.width, Clock.height, true);
            if (bonusShown && autoFire && !inputLocked) {
                Game.drawTile(22);
            }
            boolean bl = flagA;
            Game.renderCommands(0);
            // From bonusTimer 7 upward the frame is repainted while a repaint is requested.
            // blinkTimer2 counts up to 4, which allows five repaints in all before blinkActive is
            // cleared.
            if (bonusTimer >= 7) {
                fading = false;
                bonusShown = false;
                if (blinkActive || cursorY3 == 4 || currentLayer == 4) {
                    Game.paintBackground();
                    Game.drawFrame(false);
                    if (blinkTimer2 > 3) {
                        blinkActive = false;
                    } else {
                        ++blinkTimer2;
                    }
                }
            }
            // Bonus state 5 clears the screen and, while input is unlocked, shows screen 41 with
            // bonusThousands as its number.
            if (bonusTimer == 5) {
                Clock.fillRect(Clock.surface, 0, 0, Clock.width, Clock.height, true);
                if (!inputLocked) {
                    Game.paintBackground();
                    Game.drawTile(41);
                    Game.drawText(new StringBuffer().append("").append(bonusThousands).toString(), 41, 26);
                    int step = animStep;
                }
            }
            if (bonusTimer <= 7) {
                Game.renderCommands(1);
                Game.renderCommands(2);
            }
        }
        Game.updateDisplayState();
        Game.flushQueue();
        if (bossEntered) {
            bossEntered = false;
        }
        // The banner follows frame 12's position (slots 2 and 3) and animates each frame until
        // finished. It is held back during bonus states 5 to 7.
        if (bannerShown && bonusTimer != 5 && bonusTimer != 6 && bonusTimer != 7) {
            short n = Game.getFrameValue(22, 12, 2);
            short n2 = Game.getFrameValue(22, 12, 3);
            messageBox.setFrame(36, 1);
            messageBox.x = n;
            messageBox.y = n2;
            messageBox.update(Clock.elapsed);
            messageBox.animate();
            if (messageBox.isFinished()) {
                bannerShown = false;
            }
        }
    }

    /**
     * Per-frame update for the play screen: grows and clamps the gauge, advances the timers,
     * reacts to the gauge crossing its midpoint, then acts on the selected entry of screen 24.
     */
    private static void updateTimers() {
        // The gauge grows by 43 per elapsed unit (elapsed 50 adds 2150), only while frameCount is
        // neither -1 nor 1, frameTicks is non-zero and the delay has run out. It is capped at
        // 131070.
        if (Game.frameCount != -1 && Game.frameCount != 1 && Game.frameTicks != 0L && delayLeft <= 0 && (gauge += 43 * Clock.elapsed) > 131070) {
            gauge = 131070;
        }
        Game.refreshTargets(24, !inputLocked);
        Game.refreshTargets(19, !inputLocked);
        // Computed before any input is polled, so the chosen entry is judged against this frame's
        // layout.
        boolean bl = Game.isLayoutValid() && unlockedIndex >= 0;
        int n = Game.findSelectableFrame(24);
        Game.pollInput();
        Game.delayLeft -= Clock.elapsed;
        elapsedTotal += Clock.elapsed;
        // A one-shot status refresh, consumed here.
        if (pendingCheck) {
            Game.updateStatus(bl);
            pendingCheck = false;
        }
        // Fires only when the gauge's side of 65535 disagrees with gaugeFull, that is, when the
        // gauge has crossed the midpoint in either direction.
        if (gauge >= 65535 && !gaugeFull || gauge < 65535 && gaugeFull) {
            Game.setDefeatState();
            Game.rowOffset(levelNumber, accelX);
        }
        switch (n) {
            case 0: {
                Game.startEffect(16, false);
                // Blocks the calling thread for 600 ms so the sound can play; an interruption just
                // ends the wait early.
                try {
                    Thread.sleep(600L);
                }
                catch (Exception var1_1) {
                }
                // When the layout is valid, rowOffset is called for the current accelX and again
                // after incrementing it, and then the game moves to screen 4 with the column key
                // map.
                if (bl) {
                    Game.rowOffset(levelNumber, accelX);
                    ++accelX;
                    Game.rowOffset(levelNumber, accelX);
                }
                activeKeyMap = columnOffsets;
                keyMapScreen = 19;
                Game.resetSelection();
                Game.setPauseState(false);
                bonusShown = true;
                Game.delayLeft = -1000;
                Game.setScreen(4);
                break;
            }
            case 4: {
                Game.startEffect(16, false);
                try {
                    Thread.sleep(600L);
                }
                catch (InterruptedException var3_2) {
                }
                Game.releaseBusy();
                autoPlay2 = true;
                Game.setScreen(14);
                return;
            }
            // Falls through into case 23, so spending is followed by the same advance whenever the
            // layout is valid.
            case 37: {
                Game.spendStars(-90);
            }
            case 23: {
                if (bl) {
                    Game.rowOffset(levelNumber, accelX);
                    ++accelX;
                    Game.startEffect(16, false);
                    activeKeyMap = columnOffsets;
                    keyMapScreen = 19;
                    Game.setPauseState(false);
                    bonusShown = true;
                    Game.delayLeft = -1000;
                    Game.setScreen(4);
                    return;
                }
                break;
            }
            case 53: {
                // Defeat is triggered only after more than 1200 idle ticks.
                if (idleTicks > 1200) {
                    Game.setDefeatState();
                    return;
                }
                break;
            }
            case 115: {
                return;
            }
        }
    }
}
