/**
 * Runs a set of static screen handlers for a menu-driven game, backed by shared static state. Each
 * update method takes an action code. 0 builds its screen and 3 tears it down. 1 acts on the frame
 * the player selected. 6 handles key presses, 2 paints, and 4 and 5 resume or hide. The menu
 * screens share menuIds, menuIndex2 and selectedRow as a cursor over their items. The text screen
 * and advanceText share pageStart, pageTotal, pageCursor and the sub-page counters to step through
 * prefixed text entries. handleSelection is the public entry that checks the camera mode, centres
 * the camera on a level's object and opens the next screen.
 */
public final class Game extends Clock implements EmptyArrays
{
    private static byte[] tileData2;
    public static BitmapFont[] sprites2;
    private static boolean keyHeld;
    private static DataLoader loader;
    public static MenuState gameState;
    private static boolean touchActive;
    private static boolean screenReady;
    private static int frameCounter;
    private static int[][] cellGrid;
    private static int[] rowOffsets;
    private static int currentScreen;
    static short[][][] spriteData;
    private static boolean loadingDone;
    private static String[][] labels;
    private static int blinkPhase;
    public static int[] activeKeyMap;
    public static int defaultOption;
    private static boolean redraw;
    private static boolean vibrationOn;
    private static int[][] layoutGrid;
    private static int[] columnOffsets;
    public static final int[] EMPTY_MENU;
    private static boolean scrollLocked;
    private static boolean inputLocked;
    private static boolean transitionActive;
    private static boolean dialogShown;
    private static int tickCount;
    private static int frameDelay;
    private static boolean gamePaused;
    private static boolean firstFrame;
    private static boolean splashDone;
    private static boolean hintShown;
    private static boolean introPlayed;
    private static boolean musicLoaded;
    private static boolean menuSuppressed;
    public static int saveSlot;
    private static boolean animOn;
    private static boolean effectReady;
    private static int[][] regionGrid;
    private static int selectionIndex;
    /**
     * Indexed by screen id: setup writes 0 before the entries are rebuilt and 1 after, and
     * teardown writes 2.
     */
    private static int[] screenStates;
    public static int spriteX;
    public static int spriteY;
    public static byte[] spriteData2;
    private static byte[] stageData;
    public static int cameraMode;
    public static BattleBoard canvasEngine;
    /**
     * Frame ids of the current screen's menu items, replaced by each menu screen's setup; key
     * handlers index it with menuIndex2 + selectedRow.
     */
    private static int[] menuIds;
    private static int menuIndex2;
    private static int selectedRow;
    /**
     * Set by action 5 and cleared by action 4; while set, the options screen skips applyEffect
     * when effectReady is switched on.
     */
    private static boolean hidden;
    private static int exitIndex;
    public static int levelNumber;
    public static boolean groupUnlocked[];
    /**
     * Page index relative to pageStart; advanceText loads entry pageStart + pageCursor until the
     * cursor reaches pageTotal, then leaves the text screen.
     */
    private static int pageCursor;
    public static int pageTotal;
    public static int pageStart;
    /**
     * Numeric prefix of the current text entry, one or two digits; it selects label text 509 +
     * textClass and is written into frame 1 of screen 21.
     */
    private static int textClass;
    /**
     * Text of the current entry with its numeric prefix stripped.
     */
    private static String currentText;
    public static boolean isPlaying;
    /**
     * Sub-pages of the current entry still to be shown; the "next" action counts it down and moves
     * on to the following entry only at zero.
     */
    private static int pageOffset;
    /**
     * Sub-pages already shown beyond the first; multiplied by the row capacity, it gives where the
     * next slice starts.
     */
    private static int pageSubOffset;
    /**
     * Set on text-screen setup so the first update while isPlaying queues effect 10 once; it stays
     * set while cheatIndex is 2.
     */
    private static boolean pageDirty;
    /**
     * Set by the skip action so advanceText does not play effect 16 when the sequence ends;
     * advanceText clears it again.
     */
    private static boolean pageAdvanced;
    /**
     * Receives the wrapText result; element 0 is compared against row capacities and the array is
     * passed to findBreak. It must be at least as long as any wrapped result, or the arraycopy
     * throws.
     */
    private static short[] pageOffsets;
    private static String titleLine1;
    private static String titleLine2;
    public static int pendingX;
    public static int pendingY;
    /**
     * Set when handleSelection refuses a level because cameraMode does not match.
     */
    private static boolean selectionRejected;
    public static int gameMode;
    public static int cheatIndex;
    public static boolean debugMode2;
    public static boolean autoSave;
    private static int helpMode;


    /**
     * Picks the slider's frame ids by levelNumber: every list starts at 28 and steps by 5, with
     * 10, 17, 24, 26 or 28 entries for levels 0 to 4. Any other level keeps the previous menuIds.
     * It then sets a two-row page range and maps selectionIndex onto menuIndex2 and selectedRow.
     */
    private static void initSliderRange() {
        switch (levelNumber) {
            case 0:
                menuIds = new int[]{28, 33, 38, 43, 48, 53, 58, 63, 68, 73};
                break;
            case 1:
                menuIds = new int[]{28, 33, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108};
                break;
            case 2:
                menuIds = new int[]{28, 33, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108, 113, 118, 123, 128, 133, 138, 143};
                break;
            case 3:
                menuIds = new int[]{28, 33, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108, 113, 118, 123, 128, 133, 138, 143, 148, 153};
                break;
            case 4:
                menuIds = new int[]{28, 33, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108, 113, 118, 123, 128, 133, 138, 143, 148, 153, 158, 163};
                break;
            default:
                break;
        }
        int temp = menuIds.length;
        setPageRange(2, temp);
        menuIndex2 = selectionIndex;
        // The cursor is kept so that menuIndex2 + selectedRow lands on the chosen item. For
        // selectionIndex 5 with 10 items this gives 1 + 4 = 5. For selectionIndex 12 it is clamped
        // to 1 + 8 = 9, the last item. Indexes 0 and 1 leave menuIndex2 as selectionIndex and do
        // not touch selectedRow.
        if (menuIndex2 > 1 && menuIndex2 < temp) {

            menuIndex2 = 1;
            selectedRow = selectionIndex - 1;

        } else if (menuIndex2 > temp - 1) {
            menuIndex2 = 1;
            selectedRow = temp - 1 - 1;
        }

    }

    /**
     * Plain screen 28: setup and teardown only, with selection result 0 leading to screen 19.
     */
    private static void updateScreen28(int action) {
        int res;


        // The state reads 0 while the entries are reset and refreshed, and 1 once they are ready.
        if (action == 0) {
            initState(28, true, true);
            screenStates[28] = 0;


            resetEntry(28);
            refreshEntry(28, true);
            screenStates[28] = 1;

        }

        if (action == 3) {
            screenStates[28] = 2;
            initState(28, false, false);
            refreshEntry(28, false);

            redraw = false;

        }


        if (action == 1) {
            // Targets are refreshed as enabled only while input is not locked; findSelectableFrame
            // returns the id of the chosen frame.
            refreshTargets(28, !inputLocked);
            res = findSelectableFrame(28);
            switch (res) {
                case 0:
                    showScreen(19);
                    break;
            }

        }

        if (action == 2) {
            paintScreen(28, false);

        }

    }


    /**
     * Paged text dialog on screen 21. Setup reads entry pageStart, strips its numeric prefix,
     * wraps the rest and shows the first slice. Action 1 steps through slices and entries via
     * advanceText, action 6 maps keys to frames, and actions 2 and 4 paint.
     */
    private static void updateTextScreen(int action) {
        int res;


        if (action == 0) {
            // Sprite 4 is loaded here and removed again on teardown, so the two actions must stay
            // paired.
            ensureSprite(4);
            initState(21, true, true);
            screenStates[21] = 0;


            resetEntry(21);
            refreshEntry(21, true);
            screenStates[21] = 1;
            pageDirty = true;
            pageCursor = 0;
            pageOffset = 0;
            pageSubOffset = 0;
            // The prefix is two digits only when it starts with '1' followed by a digit. "12Hello"
            // gives textClass 12 and text "Hello", "1Hello" gives 1, and "3Hi" gives 3. An entry
            // whose first character is not a digit throws NumberFormatException.
            if (Integer.parseInt(shapeArabicText(pageStart).substring(0, 1)) == 1)
                if (isDigit(shapeArabicText(pageStart).substring(1, 2))) {
                    textClass = Integer.parseInt(shapeArabicText(pageStart).substring(0, 2));
                    currentText = shapeArabicText(pageStart).substring(2, shapeArabicText(pageStart).length());
                } else {
                    textClass = Integer.parseInt(shapeArabicText(pageStart).substring(0, 1));
                    currentText = shapeArabicText(pageStart).substring(1, shapeArabicText(pageStart).length());
                }
            else {
                textClass = Integer.parseInt(shapeArabicText(pageStart).substring(0, 1));
                currentText = shapeArabicText(pageStart).substring(1, shapeArabicText(pageStart).length());
            }


            String s = currentText;
            // Values 6, 7 and 8 of frame 2 hold the text box's font, width and height.
            short localBoxFont = getFrameValue(21, 2, 6);
            short localBoxWidth = getFrameValue(21, 2, 7);
            short localBoxHight = getFrameValue(21, 2, 8);
            // Row capacity in font cells for the box width; slices of the text are cut at
            // multiples of it.
            int firstRowN = computePageCount(localBoxWidth);
            short[] wrapped = sprites2[1].wrapText(currentText, localBoxFont, false);
            System.arraycopy(wrapped, 0, pageOffsets, 0, wrapped.length);
            // Counts the extra sub-pages needed. With capacity 10 and pageOffsets[0] of 25, the
            // loop runs twice, since 10 < 25 and 20 < 25 but 30 is not, so pageOffset ends at 2.
            // The shown text is cut at the first break; text that fits keeps s as the whole
            // string.
            while (firstRowN * (pageOffset + 1) < pageOffsets[0]) {

                s = currentText.substring(0, BitmapFont.findBreak(pageOffsets, firstRowN));
                pageOffset++;
            }

            setLabel(21, 2, "" + s);
            setLabel(21, 3, shapeArabicText(509 + textClass));
            setFrameValue(21, 1, 8, (0 + textClass));
            // A single-page entry sets values 8 and 9 of frame 8 to 0; longer sequences set them
            // to 1.
            if (pageTotal == 1) {
                setFrameValue(21, 8, 8, 0);
                setFrameValue(21, 8, 9, 0);
            } else {
                setFrameValue(21, 8, 8, 1);
                setFrameValue(21, 8, 9, 1);
            }
            renderEntities();

        }

        if (action == 3) {
            screenStates[21] = 2;
            initState(21, false, false);
            refreshEntry(21, false);
            removeSprite(4);
            redraw = false;


        }


        if (action == 1) {
            refreshTargets(21, !inputLocked);
            res = findSelectableFrame(21);


            // Value 12 of frames 6 and 7 is read back after the refresh. If either reads 2, both
            // get value 8 set to 1; then a 1 in one frame zeroes value 8 of the other, frame 6
            // taking precedence.
            if (spriteData[21][6][12] == 2 || spriteData[21][7][12] == 2) {
                setFrameValue(21, 6, 8, 1);
                setFrameValue(21, 7, 8, 1);
            }
            if (spriteData[21][6][12] == 1)
                setFrameValue(21, 7, 8, 0);
             else if (spriteData[21][7][12] == 1)
                setFrameValue(21, 6, 8, 0);
            

            // Effect 10 is delayed 600 in debug mode with cheatIndex 0 and 200 otherwise.
            // pageDirty is cleared only when the effect is queued.
            if (isPlaying) {
                if (pageDirty) {
                    if (cheatIndex != 2) {
                        if (debugMode2 && cheatIndex == 0) {
                            queueEffect(10, false, 600);
                        } else {
                            queueEffect(10, false, 200);
                        }
                        pageDirty = false;
                    }
                }

            }
            switch (res) {
                //next
                case 2:
                    // With no hidden sub-page left, this moves to the next entry; otherwise it
                    // shows the next slice of the current one.
                    if (pageOffset == 0) {
                        blinkPhase = 0;
                        pageCursor++;
                        advanceText();
                    } else {
                        playEffect(10);
                        short localBoxWidth = getFrameValue(21, 2, 7);
                        short localBoxHight = getFrameValue(21, 2, 8);
                        int firstRowN = computePageCount(localBoxWidth);
                        pageOffset--;
                        pageSubOffset++;
                        // With capacity 10 and pageOffset 2, the first press shows text from the
                        // break near 10 to the break near 20. The second press brings pageOffset
                        // to 0, so the slice starting near 20 runs to the end of the text.
                        int s_start = firstRowN * pageSubOffset;
                        int s_end = BitmapFont.findBreak(pageOffsets, firstRowN * (1 + pageSubOffset));
                        if (pageOffset == 0) {

                            s_end = currentText.length();
                        }
                        // The slice start is also snapped to a break, so each slice begins where
                        // the previous one was cut.
                        String s2 = currentText.substring(BitmapFont.findBreak(pageOffsets, s_start), s_end);


                        setLabel(21, 2, "" + s2);

                    }
                    break;

                case 3:
                    // Skip: jumping pageCursor to pageTotal makes advanceText end the sequence,
                    // and pageAdvanced keeps it from also playing effect 16.
                    pageAdvanced = true;
                    playEffect(12);
                    blinkPhase = 0;
                    pageCursor = pageTotal;
                    advanceText();
                    break;

            }

        }

        if (action == 6) {
            // Keys act only while isPlaying: 5 and 11 pan to frame 6, and 18 to frame 8.
            int i = Clock.getPressedKeyIndex();
            if (isPlaying) {
                switch (i) {
                    case 5:
                    case 11:
                        setPanOffset(21, 6);
                        break;


                    case 18:

                        setPanOffset(21, 8);
                        break;


                }
            }
        }
        if (action == 2) {
            // Entities are redrawn only while BattleBoard.pressed is set; the screen itself only
            // while isPlaying.
            if (BattleBoard.pressed)
                renderEntities();

            if (isPlaying)
                paintScreen(21, false);

        }

        if (action == 4) {


            renderEntities();
        }
    }

    /**
     * Rerenders, then either loads the next entry with the same prefix rule as setup, or ends the
     * sequence and picks the next screen from the MenuState flags.
     */
    private static void advanceText() {
        renderEntities();

        if (pageCursor < pageTotal) {
            startEffect(10, false);
            // Starting the entry fresh resets both sub-page counters before the wrap loop recounts
            // them.
            int index = pageStart + pageCursor;

            pageOffset = 0;
            pageSubOffset = 0;
            if (Integer.parseInt(shapeArabicText(index).substring(0, 1)) == 1)
                if (isDigit(shapeArabicText(index).substring(1, 2))) {
                    textClass = Integer.parseInt(shapeArabicText(index).substring(0, 2));
                    currentText = shapeArabicText(index).substring(2, shapeArabicText(index).length());
                } else {
                    textClass = Integer.parseInt(shapeArabicText(index).substring(0, 1));
                    currentText = shapeArabicText(index).substring(1, shapeArabicText(index).length());
                }
             else {

                currentText = shapeArabicText(index).substring(1, shapeArabicText(index).length());
                textClass = Integer.parseInt(shapeArabicText(index).substring(0, 1));
            }


            String s = currentText;
            short localBoxFont = getFrameValue(21, 2, 6);
            short localBoxWidth = getFrameValue(21, 2, 7);
            short localBoxHight = getFrameValue(21, 2, 8);
            int firstRowN = computePageCount(localBoxWidth);
            short[] wrapped = sprites2[1].wrapText(currentText, localBoxFont, false);
            System.arraycopy(wrapped, 0, pageOffsets, 0, wrapped.length);

            while (firstRowN * (pageOffset + 1) < pageOffsets[0]) {

                s = currentText.substring(0, BitmapFont.findBreak(pageOffsets, firstRowN));
                pageOffset++;
            }
            setLabel(21, 2, "" + s);
            setLabel(21, 3, shapeArabicText(textClass + 509));
            setFrameValue(21, 1, 8, 0 + textClass);


            return;
        }
        // The closing effect plays only when the sequence ended by stepping through it, not by
        // skipping.
        if (!pageAdvanced) {
            playEffect(16);
        }

        pageAdvanced = false;
        pageCursor = 0;
        // A resumable menu goes to screen 33 with helpMode 1. Otherwise a nonzero level goes
        // through handleSelection, and level 0 returns to screen 19, starting game mode 1 when
        // gameMode is 0.
        if (MenuState.menuOpen) {


            if (gameState.resumable) {
                helpMode = 1;

                showScreen(33);
            } else {


                if (levelNumber != 0) {
                    handleSelection(levelNumber);
                } else {
                    showScreen(19);
                    if (gameMode == 0)
                        startGameMode(1);
                }
            }
        }
         else if (MenuState.menuClosing) {
            // Closing menus apply the action stored in exitIndex instead of changing screens.
            gameState.applyAction(exitIndex);

        } else {

            // Passes the current state id back to setState before returning to screen 19.
            int id = gameState.getState();
            gameState.setState(id);


            // Debug shortcut: in game mode 1 with cheatIndex 11, stage 1 is marked done.
            if (debugMode2 && gameMode == 1 && cheatIndex == 11) {
                markStageDone(1);
            }

            showScreen(19);
            if (autoSave)
                startGameMode(2);
        }
    }

    // how many font cells fit into the given width
    private static int computePageCount(int width) {
        // Integer division by the cell width plus height: a width of 140 with cells 6 by 8 gives
        // 140 / 14 = 10. A width below one cell sum gives 0.
        return (width / (sprites2[1].getCellWidth() + sprites2[1].getCellHeight()));
    }

   /**
    * Checks only the first character against ASCII '0'..'9'; an empty string throws
    * StringIndexOutOfBoundsException.
    */
   private static boolean isDigit(String s) {
        
        final char c = s.charAt(0);

        if (c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }


    /**
     * Options screen 40 with two toggles: frame 8 flips animOn and frame 109 flips effectReady,
     * each followed by updatePlayback.
     */
    private static void updateOptionsScreen(int action) {
        int res;


        if (action == 3) {
            screenStates[40] = 2;
            initState(40, false, false);
            refreshEntry(40, false);

            redraw = false;

        }

        if (action == 0) {

            // Two items, both on one page, so menuIndex2 alone selects between them.
            menuIds = new int[]{12, 6};
            setPageRange(menuIds.length, menuIds.length);


            initState(40, true, true);
            screenStates[40] = 0;

            resetEntry(40);
            refreshEntry(40, true);
            screenStates[40] = 1;

        }

        if (action == 1) {

            // While menus are suppressed the menu is closed and deactivated; otherwise it is
            // reactivated, but only when input is not locked.
            if (menuSuppressed) {
                closeMenu();
                setMenuActive(false);

            } else {
                if (!inputLocked) {
                    closeMenu();
                    setMenuActive(true);
                }
            }

            refreshTargets(40, !inputLocked);
            res = findSelectableFrame(40);

            switch (res) {
                case 0:
                    startEffect(16, false);
                    // Result 0 returns to whatever screen currentScreen holds.
                    showScreen(currentScreen);
                    break;
                case 8:
                    animOn = !animOn;
                    if (animOn) {
                        // Switching animOn on resets the options and queues effect 16 after 100;
                        // switching it off just updates playback.
                        resetOptions();
                        queueEffect(16, false, 100);
                    }
                    updatePlayback();
                    break;


                case 109:
                    effectReady = !effectReady;
                    // Switching effectReady off resets the options and requeues effect 16 if
                    // animOn is set. Switching it on applies effect 5 unless the screen is hidden.
                    if (!effectReady) {
                        resetOptions();
                        if (animOn)
                            queueEffect(16, false, 100);
                    }
                    if (effectReady && !hidden)
                        applyEffect(5, false);


                    updatePlayback();
                    break;
            }

        }


        if (action == 6) {
            int i = Clock.getPressedKeyIndex();
            switch (i) {
                case 5:
                case 11:
                    // Confirm keys pan to the frame of the highlighted item, menuIds[menuIndex2 +
                    // selectedRow].
                    int sel = menuIndex2 + selectedRow;
                    setPanOffset(40, menuIds[sel]);

                    break;
                case 2:
                case 14:
                    // Row frames are 11 - 6 * menuIndex2, so row 0 is frame 11 and row 1 is frame
                    // 5. The old row's value 9 is set to 1 before the move, and the new row's to 3
                    // afterwards.
                    setFrameValue(40, 11 - 6 * (menuIndex2), 9, 1);
                    moveSelection(1, false);
                    break;
                case 1:
                case 8:
                    setFrameValue(40, 11 - 6 * (menuIndex2), 9, 1);
                    moveSelectionBack(1, false);
                    break;

                case 19:
                    setPanOffset(40, 17);

                    break;
            }
            highlightItems(40, false);
            setFrameValue(40, 11 - 6 * (menuIndex2), 9, 3);
        }

        if (action == 2) {

            renderEntities();
            paintScreen(40, false);
            // Each toggle shows one of two frames plus an "I" or "0" marker, chosen from the
            // current flag on every paint.
            if (effectReady) {

                activateFrame(40, 14);
                drawText("I", 40, 15);
            } else {

                activateFrame(40, 13);
                drawText("0", 40, 16);
            }

            if (animOn) {

                activateFrame(40, 8);
                drawText("I", 40, 10);
            } else {

                activateFrame(40, 7);
                drawText("0", 40, 9);
            }

            // Value 11 of frames 3 and 4 marks which of the two rows is current.
            if (menuIndex2 == 0) {
                setFrameValue(40, 3, 11, 1);
                setFrameValue(40, 4, 11, 0);
            } else {
                setFrameValue(40, 3, 11, 0);
                setFrameValue(40, 4, 11, 1);
            }
        }

        if (action == 4) {
            hidden = false;
        }

        // Hiding also stops every sound channel; action 4 only clears the flag.
        if (action == 5) {
            stopAllChannels();
            hidden = true;
        }
    }


    /**
     * Menu screen 42 with three exits: result 0 goes to screen 22, 38 to screen 18 and 39 to
     * screen 15, each after effect 16.
     */
    private static void updateMenuScreen(int action) {
        int res;


        if (action == 3) {
            screenStates[42] = 2;
            initState(42, false, false);
            refreshEntry(42, false);

            redraw = false;

        }
        if (action == 0) {
           menuIds = new int[]{3, 9};
            setPageRange(2,menuIds.length);
            initState(42, true, true);
            screenStates[42] = 0;

            resetEntry(42);
            refreshEntry(42, true);
            screenStates[42] = 1;




        }

        if (action == 1) {

            if (menuSuppressed) {
                closeMenu();
                setMenuActive(false);

            } else {
                if (!inputLocked) {
                    closeMenu();
                    setMenuActive(true);
                }
            }

            refreshTargets(42, !inputLocked);
            res = findSelectableFrame(42);

            switch (res) {
                case 0:
                    startEffect(16, false);
                    showScreen(22);
                    break;
                case 38:

                    startEffect(16, false);
                    showScreen(18);

                    break;
                case 39:
                    startEffect(16, false);
                    showScreen(15);
                    break;
            }

        }



        if (action == 6) {
            int i = Clock.getPressedKeyIndex();
            switch (i) {
                case 5:
                case 11:
                    int sel = menuIndex2 + selectedRow;
                    setPanOffset(42, menuIds[sel]);

                    break;
                case 2:
                case 14:
                    // The entries are reset before each cursor move so highlightItems starts from
                    // a clean state.
                    resetEntry(42);

                    moveSelection(1, false);
                    break;
                case 1:
                case 8:
                    resetEntry(42);
                    moveSelectionBack(1, false);
                    break;

                case 19:
                    // Key 19 pans to frame 11 rather than to a menu item.
                    setPanOffset(42, 11);

                    break;
            }
            highlightItems(42, false);

        }

        if (action == 2) {

            renderEntities();
            paintScreen(42, false);


        }

        if (action == 4) {
            hidden = false;
        }

        if (action == 5) {
            hidden = true;
        }

    }




    /**
     * Message screen 44: setup takes two text entries chosen by gameState.menuCode and then sets
     * the code to -1. Unlike the other menus, left and right keys move the cursor here.
     */
    private static void updateTitleScreen(int action) {
        int res;
        if (action == 0) {
            menuIds = new int[]{6, 10};
            setPageRange(menuIds.length, menuIds.length);

            initState(44, true, true);
            screenStates[44] = 0;

            resetEntry(44);
            refreshEntry(44, true);
            screenStates[44] = 1;
            // Each listed code maps to a consecutive pair of text ids from 14698 to 14729. A code
            // not listed keeps the previous titleLine values.
            if (gameState.menuCode == 0) {
                titleLine1 = shapeArabicText(14698);
                titleLine2 = shapeArabicText(14699);
            } else if (gameState.menuCode == 12) {
                titleLine1 = shapeArabicText(14700);
                titleLine2 = shapeArabicText(14701);

            } else if (gameState.menuCode == 13) {
                titleLine1 = shapeArabicText(14702);
                titleLine2 = shapeArabicText(14703);

            } else if (gameState.menuCode == 14) {
                titleLine1 = shapeArabicText(14704);
                titleLine2 = shapeArabicText(14705);

            } else if (gameState.menuCode == 15) {
                titleLine1 = shapeArabicText(14706);
                titleLine2 = shapeArabicText(14707);

            } else if (gameState.menuCode == 16) {
                titleLine1 = shapeArabicText(14708);
                titleLine2 = shapeArabicText(14709);

            } else if (gameState.menuCode == 17) {
                titleLine1 = shapeArabicText(14710);
                titleLine2 = shapeArabicText(14711);

            } else if (gameState.menuCode == 18) {
                titleLine1 = shapeArabicText(14712);
                titleLine2 = shapeArabicText(14713);

            } else if (gameState.menuCode == 9) {
                titleLine1 = shapeArabicText(14714);
                titleLine2 = shapeArabicText(14715);

            } else if (gameState.menuCode == 19) {
                titleLine1 = shapeArabicText(14716);
                titleLine2 = shapeArabicText(14717);

            } else if (gameState.menuCode == 20) {
                titleLine1 = shapeArabicText(14718);
                titleLine2 = shapeArabicText(14719);

            } else if (gameState.menuCode == 21) {
                titleLine1 = shapeArabicText(14720);
                titleLine2 = shapeArabicText(14721);

            } else if (gameState.menuCode == 22) {
                titleLine1 = shapeArabicText(14722);
                titleLine2 = shapeArabicText(14723);

            }else if (gameState.menuCode == 23) {
                titleLine1 = shapeArabicText(14724);
                titleLine2 = shapeArabicText(14725);

            }else if (gameState.menuCode == 24) {
                titleLine1 = shapeArabicText(14726);
                titleLine2 = shapeArabicText(14727);

            }else if (gameState.menuCode == 25) {
                titleLine1 = shapeArabicText(14728);
                titleLine2 = shapeArabicText(14729);

            }

            // A first line longer than 35 characters sets value 13 of frame 1; nothing on this
            // screen resets it to 0.
            if(titleLine1.length()>35)
                setFrameValue(44, 1, 13, 1);
            
            setLabel(44, 1, titleLine1);
            setLabel(44, 2, titleLine2);
            // Setting the code to -1 marks it as consumed, so a later setup without a new code
            // matches none of the branches.
            gameState.menuCode=-1;
            renderEntities();

        }


        if (action == 3) {
            screenStates[44] = 2;
            initState(44, false, false);
            refreshEntry(44, false);
            redraw = false;

        }

        if (action == 1) {

            if (menuSuppressed) {
                closeMenu();
                setMenuActive(false);

            } else {
                if (!inputLocked) {
                    closeMenu();
                    setMenuActive(true);
                }
            }

            refreshTargets(44, !inputLocked);
            res = findSelectableFrame(44);

            switch (res) {
                case 9:
                    // Both results return to screen 19; result 9 also sets MenuState.menuAction to
                    // 1 instead of playing the effect.
                    MenuState.menuAction = 1;
                    showScreen(19);
                    break;
                case 10:
                    startEffect(16, false);
                    showScreen(19);
                    break;
            }

        }

        if (action == 6) {
            int i = Clock.getPressedKeyIndex();
            switch (i) {
                // Keys 4/12 and 3/10 move the cursor here, where the other menus use 2/14 and 1/8.
                case 4:
                case 12:
                    resetEntry(44);
                    moveSelection(1, false);
                    break;
                case 3:
                case 10:
                    resetEntry(44);
                    moveSelectionBack(1, false);
                    break;
                case 5:
                case 11:
                    int sel = menuIndex2 + selectedRow;
                    setPanOffset(44, menuIds[sel]);

                    break;
            }
            highlightItems(44, false);
        }

        if (action == 2) {

            paintScreen(44, false);

        }

        if (action == 4) {


            renderEntities();
        }

    }

    /**
     * Screen 45 for the selected unit. Setup reads canvasEngine.selectedUnit, activates its kind,
     * then clears it along with the game state and selection and saves. The reads at the top must
     * therefore stay before the null assignment.
     */
    private static void updateExitScreen(int action) {
        int res;
        if (action == 0) {
            initState(45, true, true);
            screenStates[45] = 0;

            resetEntry(45);
            refreshEntry(45, true);
            screenStates[45] = 1;
            // The flag and the text index both use sheetRow % 100; for example, sheetRow 203 uses
            // flag 3 and text 564 + 3 = 567. An unset flag hides frame 9 and zeroes value 18 of
            // frame 8.
            if (!canvasEngine.flags[(canvasEngine.selectedUnit.sheetRow % 100)]) {
                setFrameValue(45, 9, 8, 0);
                setFrameValue(45, 9, 9, 0);
                setFrameValue(45, 8, 18, 0);
            }

            setLabel(45, 2, Clock.joinText(shapeArabicText(562), shapeArabicText(564 + (canvasEngine.selectedUnit.sheetRow % 100))));
            

            // activateKind gets the full sheetRow, not the reduced index.
            canvasEngine.activateKind(canvasEngine.selectedUnit.sheetRow);
            canvasEngine.selectedUnit = null;

            gameState.clearState();

            clearSelection();
            canvasEngine.saveState();
        }



        if (action == 3) {
            screenStates[45] = 2;
            initState(45, false, false);
            refreshEntry(45, false);
            redraw = false;

        }

        if (action == 1) {

            if (menuSuppressed) {
                closeMenu();
                setMenuActive(false);

            } else {
                if (!inputLocked) {
                    closeMenu();
                    setMenuActive(true);
                }
            }

            refreshTargets(45, !inputLocked);
            res = findSelectableFrame(45);

            switch (res) {
                case 0:
                    // The unit is cleared again in case one was selected after setup.
                    canvasEngine.selectedUnit = null;
                    showScreen(19);
                    break;
                case 9:
                    startEffect(16, false);
                    // Moves to the stored pending position, then zeroes it so it is not reused.
                    gameState.moveTo(pendingX, pendingY);
                    pendingX = 0;
                    pendingY = 0;
                    break;
            }

        }
        if (action == 6) {
            int i = Clock.getPressedKeyIndex();
            switch (i) {
                case 5:
                case 11:
                    setPanOffset(45, 9);

                    break;
            }
        }
        if (action == 2) {

            renderEntities();
            paintScreen(45, false);


        }

    }

    /**
     * Reuses screen 45 with different content: value 17 of frame 1 becomes 159, the text comes
     * from 526 + saveSlot, and frame 5 is hidden. Teardown here does not clear redraw.
     */
    private static void updateSaveScreen(int action) {


        if (action == 0) {
            initState(45, true, true);
            screenStates[45] = 0;

            resetEntry(45);
            refreshEntry(45, true);
            screenStates[45] = 1;
            setFrameValue(45, 1, 17, 159);
            setLabel(45, 2, shapeArabicText(526 + saveSlot));
            setFrameValue(45, 5, 8, 0);
            setFrameValue(45, 5, 9, 0);

        }



        if (action == 3) {
            screenStates[45] = 2;
            initState(45, false, false);
            refreshEntry(45, false);

        }

        if (action == 1) {
            refreshTargets(45, !inputLocked);
            int res = findSelectableFrame(45);

            switch (res) {
                case 0:
                    showScreen(19);
                    break;
                case 9:
                    startEffect(16, false);
                    // saveSlot stops at 4. For slot 2, units of kind 2 are finished and the slot
                    // becomes 3; at 4 nothing is finished.
                    if (saveSlot < 4) {
                        canvasEngine.finishUnitsOfKind(saveSlot);
                        saveSlot++;
                    }
                    // Level 0 never marks a group as unlocked.
                    if (levelNumber != 0)
                        groupUnlocked[levelNumber] = true;

                    // Zones are refreshed at spriteX, spriteY before the blocked cells are rebuilt
                    // and screen 19 is shown.
                    canvasEngine.refreshZones(spriteX, spriteY, false);
                    canvasEngine.setupBlockedCells();

                    showScreen(19);
                    break;
            }

        }

        if (action == 6) {
            int i = Clock.getPressedKeyIndex();
            switch (i) {
                case 5:
                case 11:
                    setPanOffset(45, 9);
                    break;
                case 19:
                    setPanOffset(45, 5);
                    break;
            }
        }
        if (action == 2) {

            renderEntities();
            paintScreen(45, false);


        }

    }

    /**
     * Accepts the level only when cameraMode matches it. It then centres the camera on the level's
     * object, if one exists, and opens screen 29 with effect 16.
     */
    public static void handleSelection(int kind) {
        // Level 1 expects mode 1, every other level mode 0.
        final int expectedMode = (kind == 1) ? 1 : 0;

        // On a mismatch it shows screen 4 with the empty key map and default option 19, flags the
        // rejection and leaves the camera alone.
        if (cameraMode != expectedMode) {
            defaultOption = 19;
            activeKeyMap = EMPTY_MENU;
            showScreen(4);
            selectionRejected = true;
            return;
        }

        // Find the object of type 600 that belongs to this level
        MapObject selector = null;
        // Only the first 500 unit slots are scanned and the first match wins; with no match the
        // camera stays put, but screen 29 still opens.
        for (int i = 0; i < 500; i++) {
            if (BattleBoard.units[i] != null &&
                    BattleBoard.units[i].sheetCol == 600 &&
                    BattleBoard.units[i].frameIndex == kind) {
                selector = BattleBoard.units[i];
                break;
            }
        }

        if (selector != null) {
            // Move the camera onto the selected level's object
            int targetX = selector.posX;
            // The target is raised by half of Clock.offsetY; posY 400 with offsetY 160 gives 400 -
            // 80 = 320.
            int targetY = selector.posY - (Clock.offsetY >> 1);
            setCamera(targetX, targetY);
        }

        startEffect(16, false);
        showScreen(29);
    }
    
    
}
