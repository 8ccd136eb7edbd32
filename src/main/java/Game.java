/*
 * A final class whose body is a large set of static fields, acting as one class-wide store of
 * values that other code reads and writes. Public fields and fields with no access modifier can be
 * changed directly from other classes, while private ones are reachable only through code inside
 * Game. Non-final fields with no initializer start at Java's default: zero for numbers, false for
 * booleans and null for arrays, strings and object references. Only pendingSound, activeTrack and
 * currentTrack are given explicit starting values.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
/**
 * Because every field is static, one copy of each exists for the loaded class and every caller
 * shares it, so making an instance of Game gives it no separate state. Static initializers run in
 * declaration order the first time the class is initialized, so the values set below are in place
 * before any other code reads them. The class is final, so nothing can subclass it; it inherits
 * whatever Clock declares and takes on the contract of EmptyArrays.
 */
public final class Game extends Clock implements EmptyArrays {
    /**
     * Packed command word read by updatePlayback: low byte is the command (255 means none), bits
     * 8-11 the priority, bits 12-15 the argument and bit 16 a flush request.
     */
    /**
     * pendingSound and activeTrack both begin at 255 instead of zero, so any read before the first
     * assignment sees 255. They are not final, so code inside Game may change either one later.
     */
    private static int pendingSound = 255;
    /**
     * Last command word that was applied; its priority bits decide whether a later pendingSound may
     * preempt it.
     */
    private static int activeTrack = 255;
    /**
     * Holds a javax.microedition.media.Player. As a single static reference it holds at most one
     * player at a time. It stays null until code assigns one, so callers need a null check before
     * calling its methods.
     */
    private static Player musicPlayer;
    /**
     * Element 0 holds the channel now playing, or -1 when the player is stopped; element 1 is
     * reset to 255 at the same time.
     */
    /**
     * Allocated at class initialization with two elements, both zero. The reference can be
     * replaced, but as created only indexes 0 and 1 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] currentTrack = new int[2];
    /**
     * Stays null until an array is assigned. Each ByteArrayInputStream keeps its own read
     * position. Once a stream has been read to its end, further reads return -1 until reset()
     * moves it back to its mark, which by default is where the stream began.
     */
    private static ByteArrayInputStream[] soundClips;
    private static byte[] soundTypes;
    /**
     * Animation counter; several steps reset it to lifeCounter[0], and step 11 saves it before its
     * load and restores it afterwards.
     */
    /**
     * Reset to stageHeaders[0] by resetState and stored in save byte 4, which keeps only the low 8
     * bits.
     */
    private static int languageId;
    /**
     * Cleared when screens 1 and 14 are entered.
     */
    private static boolean loaded;
    private static boolean needsReset;
    /**
     * sprites and fontSheets are public while sprites3 is private. Other classes can therefore
     * replace the first two arrays, or single elements in them, and every reader in the program
     * uses that same shared copy.
     */
    public static SpriteSheet[] sprites;
    /**
     * Screen 8 paint draws element 0 of this array once, whenever blinkActive asks for a full
     * pass.
     */
    /**
     * Index 0 is drawn as a full-screen backdrop at (0, 0), and index 1 supplies the numbered tile
     * parts for the map grid in paintGame.
     */
    private static SpriteSheet[] sprites3;
   /**
    * Only index 1 is ever read here, and getFont maps every supported size to it.
    */
    /**
     * Only element 1 is read here: it draws the FPS text, and the counter is skipped while it or
     * its content is null.
     */
    public static SpriteSheet[] fontSheets;
    /**
     * Built on entering screen 2 from scene "/4". Screens 2 and 4 draw its frame 0 centred on the
     * display, and screen 4 loads layout 17 only while it is still null.
     */
    private static SpriteSheet splashSheet;
    private static int phase;
    private static int cursorX;
    private static int cursorY2;
    private static String creditsText;
    private static int frameCount;
    /**
     * Only checked against zero: the gauge in updateTimers grows only while this is non-zero.
     */
    /**
     * fadeTime, fpsWindowStart, lastFrameTime and the other long fields can hold values past
     * 2,147,483,647, the int maximum. A millisecond count passes that value after about 24.8 days,
     * and at that point an int would wrap to a negative number.
     */
    private static long fadeTime;
    /**
     * Result of wrapText on the text screen; element 0 times the font height plus width gives the
     * distance cursor may scroll before it restarts.
     */
    private static short[] creditsLines;
    /**
     * Set on entering screen 2 and cleared on the next paint, so it holds for at most one frame.
     */
    private static boolean sceneChanged;
    private static int fpsFrames;
    /**
     * Frames per second over the last measured window of at least one second, never stored below
     * 7.
     */
    private static int fps;
    private static long fpsWindowStart;
    private static Bitmap background;
    /**
     * Holds a javax.microedition.lcdui.Graphics reference, null until assigned. A Graphics object
     * keeps its own clip, color, font and translation. Any such state one user sets on this shared
     * object stays in force for the next user unless it is set again.
     */
    private static Graphics graphics;
    private static boolean hideHints;
    /**
     * Supplies the slot count, per-slot data array, names and item ids for screen 30; the entry
     * getData()[2 + selectedQuest] is tested against 5 to enable or disable the buttons.
     */
    /**
     * Public and non-final, so any class may replace the MenuState held here. It starts as null,
     * so reading through it before the first assignment throws NullPointerException.
     */
    public static MenuState gameState;
    public static long lastFrameTime;
    private static boolean touchResetPending;
    private static boolean restartMusic;
    /**
     * Time base for the key-repeat timeout checked on screens 14 and 19.
     */
    private static long lastTickTime;
    private static int heldKey;
    private static boolean keyHeld;
    private static boolean closing;
    /**
     * Compared with a scored group's anchor item id; a match doubles that group's points.
     */
    public static int doubledColor;
    /**
     * Filled on entering screen 1 with the application property "URL-OPERATOR"; the value is only
     * stored here.
     */
    /**
     * A stored name other than null, "" or "0" makes leaving screen 11 open dialog 6 instead of
     * switching straight to screen 19.
     */
    private static String playerName;
    /**
     * Filled on entering screen 1 with the application property "URL-SUPPORT".
     */
    private static String labelText;
    
    /**
     * Row stride of particleBuffer: drawParticles starts buffer row j at index j * bufferWidth.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Number of buffer rows, counted from the top, that a set dirty flag clears in drawParticles.
     */
    private static int menuIndex;
    /**
     * Width of each cleared band: the left band covers columns 0 to halfBufferWidth - 1, the right band
     * the next halfBufferWidth columns.
     */
    private static int halfBufferWidth;
    /**
     * Command rows indexed [command][slot]: slot 0 is the type, 1 and 2 are x and y with 8
     * fractional bits, 3 and 4 are the line end, 14 is the current colour, 15 the fade target, 16
     * and 17 the size and 21 the layer.
     */
    /**
     * Particle rows as read by update(): [0] kind bits (negative rows are skipped), [1],[2]
     * position and [3],[4] last position in 8.8 fixed point, [6] remaining life in ms, [8],[9]
     * velocity, [12],[13] acceleration, [17] frame, [18] frame-time accumulator and [19] remaining
     * loops.
     */
    private static int[][] particleList;
    /**
     * Emitter rows: [0] is -1 when free, [10] spawn rate, [11] start delay, [12] spawns left, [20]
     * carried time and [22] an effect id or -1; other columns are copied into each spawned
     * particle.
     */
    private static int[][] emitterList;
    /**
     * Count of live rows in particleList; drawParticles walks them from particleCount - 1 down to 0.
     */
    /**
     * Number of live rows at the front of particleList; spawning writes at this index and stops at
     * 225.
     */
    /**
     * While it is zero or less, cells can be selected even when isBoardEmpty reports false.
     */
    private static int particleCount;
    /**
     * Number of live rows at the front of emitterList; freed rows are swapped behind this count.
     */
    private static int emitterCount;
    private static int focusIndex;
    /**
     * Pixel buffer handed to SpriteSheet; shapes drawn into it always have their top alpha byte
     * forced to 0xff.
     */
    private static int[] particleBuffer;
    /**
     * Twenty pairs of flags: an even entry asks for the left band of the buffer to be cleared, the
     * odd entry after it the right band, and drawParticles zeroes each flag once its band is
     * cleared.
     */
    /**
     * Set to 1 for particles whose kind has bit 0x80; writes are limited to indices below 40.
     */
    private static byte[] bufferBandDirty;
    /**
     * Scratch row of at least 23 ints that every enqueue method refills before calling addEmitter, so
     * each call overwrites the values the previous call wrote.
     */
    private static int[] emitterRow;
    /**
     * The cheat menu's frame 83 returns to this screen,
     * screen 4 paint skips layout 17 when it is 2, and screen 14 keeps run state when it is 12.
     */
    /**
     * Screen that was active before the last committed switch; left unchanged when the switch
     * targets the same screen.
     */
    private static int previousScreen;
    /**
     * Read by drawParticles: once loadingDone is set, commands are drawn only while this equals
     * 14.
     */
    /**
     * Selects the branch of handleScreenEvent that receives every event; the values 0 to 33 have
     * branches here.
     */
    public static int screenId;
    /**
     * Target of a pending screen switch; -1 once the switch is committed.
     */
    private static int currentLayer;
    /**
     * A screen switch is pending; it commits only when pauseFrames is 0.
     */
    private static boolean dirty;
    /**
     * One-shot flag set on commit; the next check resets the animation timers and sends event 0.
     */
    private static boolean screenEntered;
    private static int screenFrames;
    /**
     * Screen 2 leaves for screen 4 only after cancelFlag is set and this value has passed 3000.
     */
    private static int screenTime;
   /**
    * Elapsed milliseconds that drive mode-1 scrolling; a negative value counts as 0.
    */
	/**
	 * Set to -100 by the constructor.
	 */
    public static int shownTime;
    private static int blinkTimer2;
    private static boolean isLoaded;
    private static boolean clipped;
    /**
     * Set when the list screen is left; while set, event 1 of the list, shop and item screens
     * turns the dialog off instead of on.
     */
    private static boolean applyBonuses;
    private static long scrollPauseStart;
    private static boolean paused;
    private static boolean isSaveDirty;
    private static int fadeDuration;
    private static int frameCounter;
    private static int lineCounter;
    private static int hurtTicks;
    /**
     * Frame tables per layout, indexed [layout][frame][field]. A null layout entry means the
     * layout is not loaded, and screen 4 switches between two display paths on spriteData[17].
     */
   /**
    * Indexed as [group][slot][field]; each text or tile routine reads fixed field positions from
    * the short[] entry.
    */
    /**
     * Indexed [set][entry][field]: field 0 is an entry's type, and field 6 must be non-zero for
     * the scans to act on the entry.
     */
    /**
     * Indexed by screen, then entry. The length of spriteData[33] is the number of entries that
     * the level list scans.
     */
    /**
     * spriteData has no access modifier, so it is package-private: classes in the same package may
     * read and replace it, but code outside that package cannot see it. The same holds for stageRow,
     * spreadFreezeTurns, knockbackStrength, bounceDamping and the other unmodified fields below.
     */
    static short[][][] spriteData;
    /**
     * Baseline field values per layout. The code copies them back with setFrameValue before adding
     * offsets, so repeated entries or ticks do not stack adjustments.
     */
            // live frame data [layer][frame][field]
    /**
     * Base values that applyBonuses adds offsets to, so repeated calls never accumulate.
     */
    /**
     * Source rows copied into spriteData[20] on entering the list screen; index 5 of each row
     * holds how many values follow the first six.
     */
    /**
     * Indexed [screen][entry][slot]. Dialog type 6 reads its swapped values from here rather than
     * from the live frames.
     */
    /**
     * A short[][][] is an array of arrays of arrays. Each sub-array is a separate object, and
     * sub-arrays may differ in length. A short holds -32768 to 32767; an int cast down to short
     * keeps only its low 16 bits, so 40000 becomes -25536.
     */
    private static short[][][] pristineFrames;
      // pristine copy used to restore frames
    private static int[] lastUpdateFrame;
    /**
     * Slot 10 is created lazily on entering screen 14 and reused on later entries.
     */
     // frame stamp of each layer's last animation update
    /**
     * Entry 8 supplies the frames of the pointer effect shown under a hovered cell while a bonus
     * is selected.
     */
    public static SpriteSheet[] cachedSprites;
     // sprites of the 20 slots
    private static byte[] slotStates;
            // per-slot state flags (20 entries)
    private static int animTimeScale;
    private static boolean sliderHit;
    private static int lastCursor;
    private static boolean decayTimersB;
    private static short[][] linkTargets;
	/**
	 * Holds up to four frame indices per layer, filled from the front, with -1 marking an empty
	 * entry; refreshTargets adds to it and resetTables clears it.
	 */
    private static short[][] releasedTargets;
    private static byte[] layerDirty;
        // layer dirty flags
    private static boolean createSprites;
          // skip findSelectableFrame on next call
    private static boolean allowSlots;
    private static int animStep;
    private static String[][] labels;
   /**
    * Pixel amount that mode-3 text is shifted up; it grows by one per draw after a pause and wraps
    * at the text height.
    */
    static int blinkPhase;
    /**
     * The list that the current screen 4 visit works through, indexed by cursor. It is compared by
     * reference against splashLoadSteps, startupLoadSteps, defaultMenu, cityLoadSteps and rowOffsets2 to choose
     * behaviour, so it must be one of those arrays and not a copy.
     */
         // text labels per layer/frame
    /**
     * Set to either cityLoadSteps or rowOffsets2, together with defaultOption 19, just before
     * switching to screen 4.
     */
    public static int[] loadSteps;
    /**
     * The screen that screen 4 switches to when it finishes. It is reset to -1 after use, so
     * callers must set it before each switchScreen(4).
     */
    public static int defaultOption;
    /**
     * Position within loadSteps. Screen 4 tests it against the array length before indexing.
     */
    /**
     * Index into loadSteps of the step the next runStep call will execute.
     */
    /**
     * Scroll position of the text screen; it wraps back to 288 once it has passed the text length.
     */
    private static int cursor;
    /**
     * Together with progressStartStep this gives the span used to scale layout 17's progress field.
     */
    /**
     * Number of runStep calls after which loading counts as finished and Clock.endLoad is called.
     */
    private static int loadStepCount;
    /**
     * Screen 4 leaves only while this and cancelFlag are true and hidden is false; it is cleared
     * after the switch.
     */
    private static boolean active;
    private static boolean cancelFlag;
    private static boolean menuOpen;
    private static boolean resetPending;
    /**
     * Once true, cursor stops advancing, so further runStep calls repeat the step at the same
     * cursor, if any.
     */
    static boolean busy;
    private static int pageIndex;
    private static int[] scoreTable2;
    private static String currentKey;
    private static int[][] stageRewards;
    public static int[][] enemyTable;
    /**
     * Number of itemTable rows in each group; groupItems is sized from it, so it must equal the
     * count of rows whose column 5 matches, or the fill loop writes past the array.
     */
    private static int[] itemGroupSizes;
    /**
     * Compared against phaseOption as the upper limit in advancePhase.
     */
    private static int[] rowCounts;
    private static int[][] cellGrid2;
    private static int[] splashLoadSteps;
    private static int[] startupLoadSteps;
    private static int[] defaultMenu;
    private static int[] itemSlots;
	/**
	 * Compared by reference in stopGame, together with defaultMenu, to decide whether the world
	 * layout is saved.
	 */
    /**
     * The final modifier fixes which array CITY_RELOAD_STEPS refers to once the class is initialized, but
     * the array's elements stay writable. Because the field is public, a change to an element by
     * any class is seen by every other user of the field.
     */
    public static final int[] CITY_RELOAD_STEPS;
    private static int[] boardLoadSteps;
    private static int[] cityLoadSteps;
    private static int[] rowOffsets2;
    private static int anchorY;
    /**
     * Count of step-24 sprites built so far; goes back to 0 when all sixteen are done.
     */
    private static int layersBuilt;
    private static int[] flags;
    private static int[] flags2;
    private static int historyHead;
    private static int historyBase;
    private static int historySize;
    private static int pendingAction;
    private static boolean bulletFired;
    private static int[] lifeCounter;
    /**
     * Overlay mode: while set, the panel chosen by bonusCount is drawn over the scene and input
     * goes through updatePopup.
     */
    /**
     * While true, refreshTargets is told input is off, the dialog state is left alone and the item
     * screen skips its key handling.
     */
    /**
     * While true, updateGame does nothing and key 24 is not turned into a pause.
     */
    private static boolean inputLocked;
    private static boolean menuFlagA;
    private static boolean ducking;
    /**
     * Chooses the overlay panel layout; any value outside 0 to 7 closes the overlay on the next
     * drawn frame.
     */
    private static int bonusCount;
    private static int popupOffsetX;
    private static int popupOffsetY;
    private static String messageTitle;
    private static String messageText;
    private static int savedPopupLayout;
    private static int savedPopupKind;
    private static boolean useSnapshot;
    private static boolean snapshotStale;
    private static boolean dimBackdrop;
    private static boolean reopenSavedPopup;
    private static SpriteAnimator cursorA;
    private static SpriteAnimator popupItemSprite;
    private static int popupInTimer;
    private static int popupOutTimer;
    private static boolean hintShown2;
    private static boolean hintShown3;
    private static String pendingMessage;
    private static long lastMoveTime;
    /**
     * Index of the current stage's entry list in spriteData.
     */
    private static int stageProgress;
    private static int stageTimer;
    /**
     * 0 disables updateTutorial and drawTutorial; otherwise it selects frame data set 50 + (currentPhase
     * - 1), so phase 1 reads set 50.
     */
    /**
     * Read with phaseOption and autoPlay to choose which buttons, keys and cells are allowed. For
     * example, phase 3 option 3 lets button 34 through, and phase 4 option 0 lets button 100
     * through.
     */
    private static int currentPhase;
    private static int phaseOption;
    private static int stageScore;
    /**
     * When true, the combo state requests made during scoring are skipped.
     */
    /**
     * When set, most buttons are blanked, placement avoids a fixed set of cells, and cell
     * selection is limited to the cells in allowedCells.
     */
    private static boolean autoPlay;
    private static boolean hasSave;
    private static boolean inGame;
    private static boolean demoMode;
    /**
     * Time of the last phase advance or autoplay start, used for a 500 ms guard in advancePhase.
     */
    private static long seedValue;
    /**
     * In autoPlay mode, holds two allowed cells as x,y pairs in entries 0–1 and 2–3. The value -1
     * in entry 0 lifts the restriction on selection.
     */
    private static int[] allowedCells;
    private static int barOffset;
    private static int barOffset2;
    private static int delayTimer;
    private static int timerB2;
    private static int barLength;
    /**
     * A pending screen switch is held back while this is nonzero.
     */
    private static int pauseFrames;
    private static int barMax;
    private static boolean exitRequested;
    private static boolean gameStarted;
    private static boolean lowResolution;
    /**
     * Per-block countdown: while positive, the block's animation is frozen.
     */
    /**
     * Lifetime per sprite slot in blocks; a positive value marks the slot busy while its sprite is
     * not done.
     */
    private static int[] digitLifetimes;
    /**
     * Pool of digit sprites for score popups, created lazily by createSprites on the first popup.
     */
    /**
     * blocks, along with cursorA, popupItemSprite, currentDialog, messageBox and scene, holds Element
     * references that start as null. As statics they keep whatever they last held until they are
     * reassigned, including across separate uses of the class.
     */
    private static SpriteAnimator[] blocks;
    /**
     * Reused five-entry digit buffer, so popup values are taken modulo 100000 and only the five
     * lowest digits can be shown.
     */
    private static int[] digits;
    private static Bitmap activePanel;
    private static Graphics activeGraphics;
    /**
     * Redraw request for the list screen, set on entry or scroll change and cleared after the list
     * is drawn.
     */
    private static boolean backgroundStale;
    private static boolean drawBorder;
    private static boolean musicOn;
    private static boolean endingShown;
    /**
     * Raw bytes of the saved record read in step 5; its field offsets are fixed.
     */
    /**
     * saveRecord and the other byte arrays hold signed values from -128 to 127. Code that treats an
     * element as 0 to 255 needs to mask it with 0xFF. For example, a byte with bits 11001000 reads
     * as -56, but as 200 after masking.
     */
    private static byte[] saveRecord;
    private static boolean inputLocked2;
    public static int lastOpenDistrict;
    private static boolean boardReady;
    /**
     * Read with stride 3: the entry at slot * 3 equal to -1 marks slot 0, 1 or 2 as empty. Screen
     * 14 counts the non-empty slots to shift frames 43–54.
     */
    /**
     * Nine ints in three groups of three: [3i] is a feature code, [3i+1] its parameter and [3i+2]
     * is zeroed by initLevel; the codes and parameters come from columns 20 to 25 of the level's
     * header row.
     */
    /**
     * Groups of three per ability slot: item id (-1 for empty), target count, then current
     * progress, which drawResultPanel compares with the target.
     */
    /**
     * Read in groups of three: entry 0 is compared with 0, and entry 1 is a threshold compared
     * against treasuresCollected plus the number of kind-15 cells on the board.
     */
    /**
     * Three goal slots of three ints each: type, goal and current progress. A negative type in
     * slot 0 switches goal tracking off. A negative type in any slot makes the goal checks skip
     * that slot. Progress is always clamped to the goal, so reaching the goal means progress
     * equals goal.
     */
    /**
     * Read with a stride of three for three slots; -1 marks an empty slot.
     */
    /**
     * Read in groups of three. A negative first element (j*3) marks group j as empty. Cheat flag 2
     * copies element 2 of each group into element 1.
     */
	// objectives as triples: {type or -1 when unused, target, progress}
    /**
     * Entry 0 being non-negative, together with an invalid layout, makes the game over check go
     * straight to state 5 once endDelay has run out.
     */
    /**
     * Read only at indices 0, 3 and 6, one ability id per HUD slot; -1 marks an empty slot.
     */
    public static int[] abilitySlots;
    private static int timeLeftSec;
    private static String[] scoreText;
    private static int baseBonus;
    private static boolean hudRestorePending;
    private static boolean showMap;
    private static boolean showRules;
    /**
     * Pointer animation in drawParticles runs only while this is zero or more.
     */
    /**
     * The bonus chosen to be used on the board, where -1 means none is selected. Button 100 and
     * the key shortcut set it to 3. Kinds 0 to 2 are cleared back to -1 as soon as a valid cell is
     * hovered.
     */
    private static int selectedBooster;
    /**
     * The ammo entry to charge once a bonus has been applied, where -1 means nothing is owed.
     */
    private static int pendingSlot;
    /**
     * Price recorded with costIndex when an empty, inactive column opens popup 6.
     */
    private static int cost;
    private static int costIndex;
    /**
     * Holds -1 for an empty slot; hasActiveBonus and updateBonusAvailability treat -1, or any
     * negative value, as empty.
     */
    /**
     * Entries of -1 are skipped; setupLevelHud acts only on ids 4 and 3.
     */
    private static int[] bonusSlots;
    /**
     * Four entries, rewritten together by updateBonusAvailability from the first four bonusSlots.
     */
    private static boolean[] bonusAvailable;
    /**
     * Maps board columns 0–2 to an index into ammo; a negative entry means the column has no item
     * and ignores presses.
     */
    /**
     * Three item indices into ammo, packed to the front, with -1 for an unused slot.
     */
    /**
     * Gives, for each slot index, the kind of action that slot performs while its columnActive
     * entry is set.
     */
    private static int[] activeSlots;
    /**
     * Per-kind counters. Activating a column spends one and deactivating refunds one, and the
     * cheat menu adds or clears 100000 on every entry.
     */
    /**
     * Per-item counts, six entries, indexed by the values stored in activeSlots.
     */
    /**
     * Quantities of the acquired bonuses
     */
    public static int[] ammo;
    /**
     * Whether columns 0–2 are armed. Toggling keeps ammo balanced: one is spent on arming and
     * returned on disarming.
     */
    /**
     * One flag per activeSlots entry; restoreAmmo refunds one unit for each flagged slot.
     */
    /**
     * One flag per slot. A slot stays active until its work is used up: kinds 0 to 2 when
     * blocksToPlace reaches 0, kind 4 straight away.
     */
    private static boolean[] columnActive;
    private static SpriteAnimator currentDialog;
    /**
     * Per-column price copied into cost when popup 6 opens for that column.
     */
    /**
     * Four costs, each set to 1000 only when currentDialog is first created, so later levels keep
     * whatever values they hold.
     */
    private static int[] ammoCost;
    private static int cooldownTicks;
    private static boolean spawnDone;
    private static int bufferTick;
    private static boolean redrawNeeded;
    /**
     * A positive count lets vertical keys in phase 0 toggle optionListFocused; at zero those keys force
     * optionListFocused off.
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
    /**
     * Bit 1 of the sound flags in byte 5 of the saved record; bit 0 is animOn.
     */
    private static boolean effectReady;
    private static int lastTrack;
    private static int pendingTrack;
    private static int startDir;
    /**
     * queuedEffect, queuedEffectImmediate and queuedEffectDelay form one pending delayed effect: id, flag and countdown in
     * frameDelta units, with -1 meaning idle.
     */
    private static byte[] statusBytes;
    private static int queuedEffectDelay;
    private static boolean queuedEffectImmediate;
    private static int queuedEffect;
    private static byte animPhase;
    private static byte animStep2;
    private static byte animIndex;
    /**
     * In screen 14 phase 2 this decides whether the keys drive the option list (true) or the board
     * cursor (false).
     */
    /**
     * While true, hovering a cell never selects it.
     */
    private static boolean optionListFocused;
    // ── Cursor / selection tracking ───────────────────────────────────────────
    /**
     * Both are reset to -1 at the start of every clearMatchGroups.
     */
    private static int selX;
    /**
     * Index pair of the selected cell, used as cells[selX][selY], so selX is the first
     * (column) index in settleColumn's terms. Both are -1 when nothing is selected.
     */
    private static int selY;
    /**
     * Frame index whose field 18 in the level layout gives currentPhase; selectedSlot is kept
     * equal to it during play.
     */
    /**
     * Row of table 1+levelNumber that describes the current stage, chosen in initBoard; -1 when
     * none was found.
     */
    static int stageRow;
    /**
     * Running total that several sources add to: group points, flag 512 cells, damageCell results
     * and the fixed 10000 awards.
     */
    private static int pointsTotal;
    private static int hudOffsetY;
    private static int hudPadding;
    /**
     * Reset to 0 at the start of every swap attempt in selectCell.
     */
    /**
     * Incremented once per scored group and never reset in this code; it drives both the point
     * multiplier and the combo state requests.
     */
    private static int comboCount;
    private static int turnPoints;
    private static boolean baseBreached;
    /**
     * Countdown in milliseconds for a running shuffle. It is 0 when no shuffle is running, and a
     * new shuffle starts it at 500.
     */
    private static int shuffleTimer;
    /**
     * While positive, the spreading step of the end-of-turn pass is skipped. It drops by one per
     * end-of-turn pass, not per frame.
     */
    static int spreadFreezeTurns;
    private static boolean needsRefresh;
    /**
     * Shifted right by two to give the explosion force, so a value of 40 nudges neighbours by 10.
     */
    private static int explosionForce;
    static int knockbackStrength;
    static int bounceDamping;
    static int pullAccel;
    static int minBounceSpeed;
    /**
     * Six entries; initLevel fills them with -1 to mark each as empty.
     */
    /**
     * Filled by findHintMove with cell coordinates as x,y pairs. Entries 0–3 are always used for
     * the hint, and entries 4–5 only when both are non-negative.
     */
    private static int[] hintCells;
    private static boolean hurtFlag;
    static boolean debugMode;
    /**
     * turnEndDone, destroyPassLatched and colorSwapLatched are all cleared together whenever selectCell accepts a swap
     * or an activation.
     */
    /**
     * Latch that lets the end-of-turn pass run only once. It is set at the end of that pass.
     */
    
    /**
     * Must be true before a board without moves can start a shuffle or, when allowFill is set, end
     * the board.
     */
    private static boolean turnEndDone;
    /**
     * One-time latch for the completeAction pass. colorSwapLatched's pass runs only after this one has
     * been set.
     */
    private static boolean destroyPassLatched;
    private static boolean colorSwapLatched;
    /**
     * Set when a cell is removed at the end of phase 3, or when hasReadyCells(true) holds. It is
     * cleared once the pending slots have drained.
     */
    private static boolean animating;
    static boolean pendingSpawnBurst;
    private static boolean autoFire;
    /**
     * Zeroed whenever eventTimeLeft runs out. While it equals 448 the countdown no longer waits for an
     * empty board.
     */
    
    /**
     * While it equals 210, the level-clear sequence waits, and only key 11 can zero eventTimeLeft.
     */
    private static int bannerEvent;
    /**
     * While it equals 448, combo state requests are suppressed.
     */
    private static int lastEvent;
    /**
     * Countdown reduced by Clock.frameDelta. checkTimer(true) fires while it lies in (6500, 7000]
     * and checkTimer(false) while it lies in [0, 500].
     */
    private static int eventTimeLeft;
    /**
     * Ends play. It is set directly on a breach, or one frame after goalsReached through the
     * conversion at the top of updateBoard.
     */
    /**
     * Once set, bonus blocks are no longer placed and turnPoints stops growing.
     */
    /**
     * Marks the board as finished. Once set, it blocks buttons 34 and 100 and cell selection, and
     * it starts the end-of-board handling.
     */
    private static boolean gameOver2;
    /**
     * Set when every active goal slot is full. The next call turns it into gameOver2, and while it
     * is set a breach in the same pass is ignored.
     */
    private static boolean goalsReached;
    /**
     * Chooses the counter that ends the board: bonusPoints reaching 0 when true, bonusTime
     * reaching 0 or less when false.
     */
    static boolean hardMode;
    /**
     * When false, settleColumn puts a createCell(6) tile into any still-empty row above the
     * visible board (rows 0..9) that nothing fell into.
     */
    /**
     * When true, the board ends once no free active cell is left, and no shuffle is done. When
     * false, a board without moves is shuffled instead.
     */
    private static boolean allowFill;
    private static boolean blocksEnabled;
    private static int blockCount;
    private static int blockLimit;
    static int clearedKind19;
    static int clearedBombs;
    private static int blockRowIndex;
    /**
     * Exclusive upper bound on random table values that pickItem accepts, which limits how many of
     * itemValues can appear; defaults to 5.
     */
    /**
     * Overridden during createCell by column 7 of the spawn table when that value is positive,
     * then restored, so the override never outlives one spawned tile.
     */
    private static int colorLimit;
    
    /**
     * Clamped to 0 each frame. Reaching a negative value while phase2 is 2 sets bossEntered.
     */
    static int bonusPoints;
    /**
     * Built from eight bytes of the saved record, lowest byte first.
     */
    private static long startTime;
    private static int comboTimer2;
    /**
     * Decremented when a selected special cell is activated on its own; after any accepted move a
     * value of exactly 5 sets animating2 and calls requestBanner(448, 2500).
     */
    
    /**
     * Count of extra bonuses. Each alarm adds one, and each one spent at level clear adds 3000 to
     * pointsTotal. Buttons 34 and 100 are blanked while it is 0.
     */
    private static int bonusTime;
    /**
     * True while extra bonuses are being spent at level clear. It keeps the one-per-frame special
     * item destruction from running.
     */
    private static boolean spendingMoves;
    private static boolean bossDefeated;
    private static boolean bossEntered;
    
    /** time since the last hint was shown */
    private static int elapsedSinceBonus;
    /**
     * Always +1 or -1 once settleColumn has run: the column step toward the side a diagonal refill
     * is taken from. flipScanDirection toggles it.
     */
    private static int refillSide;
    private static int bonusLimit;
    /**
     * Sub-state of screen 14. Values 1–4 also run the per-tick board refresh. The tick runs one of
     * phases 0, 1, 2, 5, 6 and 7, and the keyboard handler one of 0, 1, 2, 5 and 7.
     */
    
    /**
     * The game over check runs only while this is 2, and the end-of-board block is skipped while
     * it is 5.
     */
    private static int phase2;
    /**
     * Selects the branch in paintGame: at most 0 takes the plain path; otherwise values below 5
     * paint the map and HUD, 5 paints the bonus screen, and 7 or more repaints the frame.
     */
    private static int currentState;
    // ── Board data ────────────────────────────────────────────────────────────
    
    /**
     * The height of one board row
     */
    static int cellHeight;
    
    /**
     * Also used for the vertical half offset when effects are centred on a cell.
     */
    static int cellWidth;
    private static int cursorX2;
    private static int boardOriginX;
    /**
     *  x position of the board
     */
    private static int boardX;
    private static int boardOriginY;
    /**
     * y position of the board
     */
    private static int boardY;
    /**
     * Preallocated Actors reused by createCell; phase -1 marks a free entry.
     */
    private static Actor[] actorPool;
    /**
     * Actors indexed [x][y], 8 columns by 20 rows; initLevel replaces the array with an empty one
     * on every call.
     */
    /**
     * Board indexed as cells[x][y], 8 columns wide, with null for empty positions.
     */
    /**
     * Actors indexed [column][row] over all 20 rows; most methods act only on rows 10 to 19.
     */
    /**
     * Indexed [column][row], 8 columns by 20 rows. Rows 10..19 are the visible board scanned by
     * the checks below; rows 0..9 sit above it, and new tiles are created there and fall in.
     */
    /**
     * Units on the board, indexed [x][y]. Most passes only scan y 10 to 19.
     */
    /**
     * Entries can be null, which is why many lookups check for null before reading kind, phase or
     * flags.
     */
    /**
     * Indexed [column][row] with columns 0..7 and rows 10..19, which is the range convertGroupPiece
     * accepts.
     */
    /**
     * Indexed [x][y]. Columns 0 to 7 and rows 10 to 19 form the visible board, which matches the
     * y-10 offset used for cellTypes and for screen positions.
     */
    /**
     * cells and nextUnits are Actor[][] arrays. Once a row is allocated, each element starts null
     * until an Actor is stored, so reading an unfilled cell returns null rather than an object.
     */
    private static Actor[][] cells;
    /**
     * Indexed [column][row] over at least 8 columns and 10 rows. A negative type marks a cell the
     * start cursor must skip.
     */
    /**
     * Board cell kinds indexed [x][y], 8 by 10: -1 means no cell, -2 comes from map type 11,
     * blockedType marks blocked cells, and other values are the tile image value.
     */
    /**
     * Tile state of the playfield, indexed [column][row - BOARD_TOP]; damageCell lowers positive
     * values that are not blockedType or 4 to 7.
     */
    /**
     * Indexed [column][row - 10] for visible rows only. A negative value marks a blocked cell that
     * settleColumn never fills or spawns into.
     */
    /**
     * Tile type under each play cell, indexed [x][y-10]. Types 4 to 7 are conveyors, and any
     * positive type keeps its tile animation looping.
     */
    /**
     * Holds only the ten lower rows, so a board row r is read at index r - 10.
     */
    /**
     * Indexed [column][row - 10], so board row 10 is index 0; isConveyorToward bounds it to 8 by 10.
     */
    /**
     * Indexed [x][y-10]. The value -1 marks a position with no cell. A value of 0 on an occupied
     * cell counts as free for the fill check, and a value above 0 on an empty position is a target
     * for bonus 3.
     */
    private static int[][] cellTypes;
    /**
     * Per-tile looping sprites. When one finishes, it restarts with a clip chosen from cellTypes
     * and blockIds.
     */
    /**
     * Uses the same [column][row - 10] indexing as cellTypes and holds the sprite drawn on each
     * cell.
     */
    private static SpriteAnimator[][] animations;
    /**
     * One-shot tile sprites. Each is dropped as soon as it finishes, and they are only advanced
     * while blocksEnabled is set.
     */
    private static SpriteAnimator[][] backTiles;
    /**
     * For each board cell, the id of the chosen block covering it (slot index plus one), or 0.
     */
    private static int[][] blockIds;
    /**
     * Flat list of five-int groups (block id, x, y, direction, 0); a group whose first int is 0 is
     * free.
     */
    /**
     * Flat records of five ints each: id, column, playfield row and direction (1 across, 2 down);
     * the fifth value is not read here.
     */
    private static int[] blockEntries;
    /**
     * Up to 30 candidate block placements, each [x, y, orientation, used]; orientation 1 runs
     * along x, 2 along y, and 0 means the slot was never filled.
     */
    private static int[][] blockSlots;
    /**
     * For each cell, the candidate slot number covering it (slot index plus one), so later
     * candidates cannot overlap it.
     */
    private static int[][] blockOccupancy;
    private static int blockSize;
    /**
     * A cleared cell whose type equals this value spawns items for every cell sharing its
     * matchGroupIds id.
     */
    private static int blockedType;
    /**
     * Scratch grid for conveyor moves. Every destination is written here first, so each conveyor
     * reads the board as it was before any unit moved.
     */
    private static Actor[][] nextUnits;
    /**
     * Group id per [column][row] from the last findMatches pass, or 0 where no match covers the
     * cell.
     */
    /**
     * Indexed [x][y] over the full board; a nonzero entry marks a cell to clear, and the value is
     * the id of the group that claimed it.
     */
    /**
     * Group id per piece, in the same indexing as pieces; convertGroupPiece compares it only when its
     * group argument is zero or more.
     */
    private static int[][] matchGroupIds;
    /**
     * Spread-planning marks for the whole [8][20] grid. It is allocated on first use and rebuilt
     * on each spreading pass.
     */
    private static int[][] spreadMarks;
    private static int[] colSums;
    /**
     * Marks cells reached by activateCellWithDamage; explodeArea clears it before each blast.
     */
    /**
     * Once a boolean[][] such as visited or walkable is allocated, all its elements start false.
     * Each row is its own array, so resetting the grid means either refilling every row or
     * allocating new ones.
     */
    private static boolean[][] visited;
    /**
     * Per-tile countdowns in frameDelta units. When one reaches zero, the cell at the same x and y
     * plus 10 takes damage.
     */
    private static int[][] tileCountdowns;
    /**
     * Added to OffsetTable.bases[levelNumber]. A sum of 3 unlocks button 34 and a sum of 11 unlocks
     * button 100 without the matching collectedItems entry.
     */
    private static int stageInGroup;
    private static int accelY;
    private static int accelZ;
    private static int visitedFloorCount;
    private static boolean tilesLoaded;
    private static short[][] levelTiles;
    private static byte[] tileWidths;
    private static byte[] tileHeights;
    /**
     * Maps an index drawn from randomTable to an item id.
     */
    /**
     * Indexed by ability minus one for abilities 1 to 7 to get the level shown in the overlay.
     */
    /**
     * Indexed by ability id minus one for ids 1 to 7 to derive HUD frame values.
     */
    static int[] itemValues;
    private static int[] slotIds;
    private static int selectedSlot;
    private static int actorPoolCursor;
    private static int randomCursor;
    private static int[][] cellTimers;
    private static byte[] randomTable;
    /**
     * Fixed-point fill level in the range 0 to 131070. Crossing 65535 against gaugeFull triggers
     * the defeat handling in updateTimers.
     */
    private static int gauge;
    private static boolean gaugeFull;
    /**
     * Describes the pending swap animation. Entries 0 and 1 are the target cell, 2 and 3 are the
     * other cell, and 4 is the remaining time. Entry 5 is the combination effect from specialSwapKind, or
     * 0. selectCell ignores input while entry 4 is positive.
     */
    /**
     * Swap animation state: [0],[1] are the first cell's x and y, [2],[3] are the second cell's,
     * [4] is the remaining time, and [5] is the swap kind, with 0 for a plain swap and 1 to 4 for
     * specials.
     */
    private static int[] swapState;
    private static boolean bonusActive2;
    private static int blockCellCount;
    private static boolean hasRowBonus;
    private static int paintedCells;
    private static int filledCellCount;
    /**
     * revertDuration and swapDuration are timer lengths, not distances. A forward swap starts its
     * timer from swapDuration, and a rejected swap that goes out and back starts from revertDuration.
     */
    private static int revertDuration;
    private static int swapDuration;
    /**
     * delay step between the cells removed by a bonus
     */
    static int lineHeight;
    private static boolean pendingCheck;
    private static boolean hasHints;
    private static boolean drawEnabled;
    private static boolean blinkEnabled;
    private static boolean bonusShown;
    /**
     * Upper limit on kind-15 cells: createCell(36) is spawned for a negative subtype only while
     * fewer than this many are on the board.
     */
    private static int bonusChance;
    /**
     * Added to the kind-15 count before it is compared with the abilitySlots thresholds.
     */
    private static int treasuresCollected;
    private static int crystalsCollected;
    private static boolean allowAll;
    private static boolean hasLines;
    /**
     * Indexed by a piece's color; convertGroupPiece adds one for the color a piece had before it was
     * converted.
     */
    static int[] colorCounts;
    private static int[] comboCounts;
    private static boolean drawMap;
    /**
     * Walkable flags for a 12 by 14 grid that holds the 8 by 10 board offset by two cells on every
     * side.
     */
    /**
     * Indexed [column][row]. The map loop reads columns 0 to 11 and rows 0 to 13, so the array
     * must be at least 12 by 14.
     */
    private static boolean[][] walkable;
    private static SpriteAnimator scene;
    /**
     * Counts down by Clock.frameDelta each update. The gauge grows only once this is zero or below.
     */
    private static int delayLeft;
    private static int elapsed;
    /**
     * Countdown before the board leaves for state 5 or 6. It is clamped so it never goes below 0.
     */
    private static int endDelay;
    /**
     * One timer shared by all active slots. It is reset to 200 after any slot acts, and otherwise
     * lowered by the frame time for each active slot.
     */
    private static int slotTimer;
    /**
     * Blocks still to be placed by slots of kinds 0 to 2. One block is placed per action.
     */
    private static int blocksToPlace;
    /**
     * Six entries, allocated once and reset to -1 at each level start.
     */
    private static int[] lastSeen;
    /**
     * Milliseconds until the next alarm. It is only counted down while pendingMoves is not 0, and it
     * restarts at 600.
     */
    private static int pendingMoveTimer;
    private static int pendingMoves;
    /**
     * Toggled by buttons 68, 69 and 70 between -1 and 0, 1 or 2 respectively.
     */
    private static int pendingLayer;
    private static int animStep3;
    private static int tickCounter;
    /**
     * Set when collectArrivals converts a piece, so that other code can see the board changed.
     */
    static boolean boardChanged;
    private static boolean loadingDone;
    private static boolean flagA;
    private static boolean flagC;
    private static boolean[] sectionFlags;
    private static boolean bonusEnabled2;
    private static boolean sequenceReset;
    /**
     * Holds six entries, all reset to -1 whenever checkSequence finishes or breaks the sequence.
     */
    private static int[] channelIds;
    private static int[] channelOrder;
	/**
	 * Next free slot in channelIds; it advances only when checkSequence accepts the value just
	 * written there.
	 */
    private static int channelIndex;
    /**
     * Raised by 1000 per press of cheat frame 43; saveGame runs after each change.
     */
    private static int bonusThousands;
    /**
     * Raised by 100 per press of cheat frame 42.
     */
    /**
     * Compared with costs from itemTable column 2 or entity.width to choose between the success
     * dialog and dialog 23.
     */
    static int bonusHundreds;
    private static int bonusStep;
    private static int entityCount;
	/**
	 * Upper bound on how many units collectEntities copies into entityList, so entityList needs at
	 * least this many slots.
	 */
    private static int entityCap;
    /**
     * Allocated by step 54 with entityCap slots, with entityCount reset to 0.
     */
    /**
     * entityList starts null while entityCount and entityCap start at zero. These are separate
     * fields, so nothing in their declarations ties the counts to the array's actual length; any
     * code that changes one must update the others to match.
     */
    private static MapObject[] entityList;
	/**
	 * Scratch rectangle reused by renderEntities for the intersection of two bounds, laid out as
	 * left, top, right, bottom.
	 */
    private static int[] overlapRect;
    private static int[] entityIds;
    private static int size;
    private static boolean[] entityActive;
    /**
     * Indexed by screen id: 0 while entering, 1 once active, 2 after leave.
     */
    /**
     * Per-screen lifecycle marker: 0 while a screen is being set up, 1 once active, 2 after
     * teardown.
     */
    /**
     * Indexed by screen id: setup writes 0 before the entries are rebuilt and 1 after, and
     * teardown writes 2.
     */
	/**
	 * Indexed by entry number; the handlers set 0 while an entry is reset, 1 once it is open and 2
	 * when it is closed.
	 */
    private static int[] screenStates;
    private static int[][] entityOffsets;
    private static int[] entityFlags;
	/**
	 * The value 257 means no override; any other value is returned directly by getPressedKeyIndex
	 * and getHeldKeyIndex instead of scanning Clock.keyStates.
	 */
    private static int lastKeyIndex;
    private static int tapX;
    private static int tapY;
    private static long noteTime;
    private static int touchX;
    private static int touchY;
    private static int nextTouchX;
    private static int nextTouchY;
    static int pressX;
    static int pressY;
    private static int dragX;
    private static int dragY;
    private static int prevDragX;
    private static int prevDragY;
    private static boolean tapActive;
    private static boolean chordLoop;
    private static int pointerEvents;
    private static boolean bassOn;
    private static int dragIndexA;
    private static int dragIndexB;
    private static boolean drumOn;
    private static short[] bankBIds;
    private static short[] bankCIds;
    private static short[] bankAIds;
    private static short[] bankDIds;
    private static int drumIndex;
    private static short[] drumNotes;
    private static short[] drumVels;
    public static int cityMapCols;
    public static int cityMapRows;
    public static int originX;
    public static int originY;
    public static byte[] cityTiles;
    private static byte[] packedData;
    private static byte[] headerBytes;
    /**
     * paletteRows is a public int[][], so other classes can replace whole rows as well as single
     * values. Rows need not share one length, so code that indexes a column has to respect each
     * row's own length.
     */
    public static int[][] paletteRows;
    /**
     * Either 0 or 1. Step 43 flips it, and step 39 uses it to pick resource entries and
     * coordinates.
     */
    public static int cityFloor;
    private static SpriteSheet groundLayer;
    public static SpriteSheet[] backdrop;
    /**
     * Board that receives the unit bought on the item screen.
     */
    /**
     * canvasEngine is a public BattleBoard reference that starts null. Since it is static and
     * non-final, any class can swap it, and every later reader gets the replacement.
     */
    public static BattleBoard canvasEngine;
    public static int cameraX;
    public static int cameraY;
	/**
	 * Pending scroll origin for map layer 0; -1 in both coordinates means nothing is pending and
	 * applyPendingScroll does nothing.
	 */
    private static int pendingScrollX;
    private static int pendingScrollY;
    private static boolean cameraMoved;
    private static boolean mapLayerStale;
    private static boolean gliding;
	/**
	 * Phase of the camera transition run by updateCameraTransition: 0 jumps to the start point, 1
	 * glides toward the target, 2 hands over to the help screen.
	 */
    private static int arpIndex;
    private static int glideStep;
    private static int cameraStartX;
    private static int cameraStartY;
    private static int mapCellW;
    private static int mapCellH;
    private static int mapTileSize;
    private static int mapStartX;
    private static int mapStartY;
    private static int mapFlagA;
    /**
     * Bank ids B, C, A and D pair with bankVariantB, C, A and D in the calls to SpriteSheet.setBank
     * on entering screen 1; bank 0 always takes bankVariant0.
     */
    private static int bankIdB;
    private static int bankIdC;
    private static int mapGapB;
    private static int bankIdD;
    /**
     * Passed to SpriteSheet.initBanks before any setBank call, so the bank ids must lie within it.
     */
    private static int bankCount;
    private static int bankVariant0;
    private static int bankVariantB;
    private static int bankVariantC;
    private static int bankVariantA;
    private static int bankVariantD;
    private static int[] weaponLevels;
    private static int[] ammoLevels;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int roomPadX;
    private static int roomPadY;
    private static int roomGap;
    private static int roomMargin;
    private static int cursorMarginY;
    private static int moveSpeed;
    private static int maxMoveSpeed;
        // sprites of slots 20 and above, for layers 37 and 39
    private static int pressedLayer;
    private static int pressedFrame;
    /**
     * Ids that the current menu pans to. The entry at menuIndex2 + selectedRow is sent to
     * pressFrame on confirm. Screens replace it on entry, so it must hold at least menuIndex2 +
     * selectedRow + 1 entries.
     */
    /**
     * Frame ids of the selectable items on the current screen, replaced on every entry and on
     * page-size changes.
     */
    /**
     * Frame ids of the current screen's menu items, replaced by each menu screen's setup; key
     * handlers index it with menuIndex2 + selectedRow.
     */
    private static int[] menuIds;
	/**
	 * Cursor row inside the visible menu window of visibleRows rows; selectedRow holds the scroll
	 * offset, so the absolute item is menuIndex2 + selectedRow out of menuItemCount items.
	 */
    /**
     * Index of the highlighted item; the highlight frame is derived from it.
     */
	/**
	 * The row index into menuIds and the page rows is always menuIndex2 + selectedRow, so both
	 * must change together.
	 */
    private static int menuIndex2;
    /**
     * Added to menuIndex2 to index menuIds in the shop.
     */
    private static int selectedRow;
    /**
     * Board cursor column. It is placed on the first usable cell on entering screen 14 and moved
     * by the arrow and diagonal keys in phase 2.
     */
    private static int cursorCellX;
    private static int cursorCellY;
    private static int cursorDX;
    private static int cursorDY;
    private static int probeDistX;
    private static int probeDistY;
    /**
     * Extra horizontal jump applied when probeCell refuses a left or right move but sets
     * menuDirty. A negative value disables the jump.
     */
    private static int visibleRows;
    /**
     * Vertical counterpart of visibleRows, used for up and down moves.
     */
    private static int menuItemCount;
    /**
     * Cleared before each board move so that only a probeCell call in the same move can enable the
     * visibleRows or menuItemCount jump.
     */
    private static boolean menuDirty;
	/**
	 * Countdown in the units of Clock.frameDelta, wrapping back to 500, that picks the cursor
	 * animation frame.
	 */
    private static int cursorTimer;
    /**
     * Latch for screen 4 paint. Without layout 17, splashSheet is drawn once per visit because
     * entering the screen clears this flag.
     */
    private static boolean splashDrawn;
    private static int menuCount;
    private static int menuSlot;
    public static boolean isTouchMode;
    public static boolean floorLabelPending;
    public static boolean cityMenuOpen;
    private static boolean floorSwitched;
    public static int pressFrames;
    private static int floorLabelFrames;
    private static boolean[] buttonHeld;
    private static boolean ignoreNextTap;
    public static int scrollStep;
    public static int scrollLimit;
    private static boolean initialized;
    private static boolean onPuzzleBoard;
    /**
     * When it is 2 or 8, the pause event in screen 14 does not open the pause menu.
     */
    private static int popupKind;
    private static int introDelay;
    private static boolean hasPending;
    private static boolean levelStarted;
    /**
     * Tab requested for the next entry to the list screen; it is used once and then reset to -1.
     */
    private static int nextMenu;
    /**
     * -1 means no row was requested; otherwise the list scrolls to that row on entry and the field
     * goes back to -1.
     */
    private static int pendingValue;
    /**
     * -1 means unset and is turned into 0 on entry; on leave it takes LevelView.highlightRow when
     * tab 0 is active.
     */
    private static int catalogueRowTab0;
    private static int catalogueRowTab1;
    /**
     * Scroll offset of the active tab at the previous update; when it differs, the list is
     * redrawn.
     */
    private static int lastValue;
    private static boolean introDone;
    /**
     * LevelView.drawFrame runs during a redraw only while this is true.
     */
    private static boolean needsBufferFlip;
    public static boolean gameOver3;
    private static boolean hasItems;
    /**
     * Set by the resume event and cleared by the pause event in screens 4 and 8. Screen 4 will not
     * switch away while it is set.
     */
    /**
     * Set by action 5 and cleared by action 4; while set, the options screen skips applyEffect
     * when effectReady is switched on.
     */
    private static boolean hidden;
    /**
     * Group index 0 to 3 chosen in the shop, read by the item screen to size and fill its slots.
     */
    private static int netState;
    private static int shopGroup;
    /**
     * Per-frame scroll step of the text screen: 3 by default, -6 or 6 while keys are held; it is
     * subtracted from cursor and passed to creditsScroller.scroll.
     */
    private static int creditsScrollStep;
    private static int firstHelpEntry;
    /**
     * Ascending indices of level-list entries whose first frame value is 301. Each one marks the
     * end of a page.
     */
    private static short[] helpPageEnds;
    /**
     * rangeStart is inclusive and rangeEnd is exclusive; the two bound the entries drawn for the
     * current page.
     */
    private static int rangeStart;
    private static int rangeEnd;
    /**
     * listIndex is the current page and lastHelpPage the last page index. Both wrap around when
     * paging.
     */
    private static int listIndex;
    private static int lastHelpPage;
    /**
     * -1 means no dialog. Values 0 to 6 choose what confirming the options dialog does.
     */
    private static int dialogType;
    private static String dialogTitle;
    private static String dialogText;
    /**
     * Node wrapping a layer of bank 10. It is created on entering screen 14 when absent and
     * dropped on exit, so each visit rebuilds it.
     */
    private static SpriteAnimator messageBox;
    private static boolean bannerShown;
    private static int activeGoalCount;
    private static boolean scoreBonus;
    /**
     * Set by a kind 4 slot and cleared once button 34 has fired the armed slots.
     */
    private static boolean bombArmed;
    /**
     * Shows HUD frames 11–31 of layout 22 and adds option 11 to the option list.
     */
    private static boolean hasAutoSpecial;
    /**
     * Shows the ammo[3] counter in frame 35 and makes the option list {11, 34}, which takes
     * precedence over hasAutoSpecial.
     */
    private static boolean hasSpecialThree;
    /**
     * While set, the HUD shows frame 40, key 19 refunds ammo[3], and key 17 cannot toggle
     * optionListFocused.
     */
    /**
     * True while the ammo[3] bonus has been taken but not yet used. It keeps button 100 from
     * taking a second charge, and it is cleared when bonus 3 hits a cell.
     */
    private static boolean booster3Armed;
    /**
     * How many armed slots button 34 fires. A kind 4 slot sets it to 1.
     */
    private static int bombCharges;
    /**
     * Six entries, rotated right by one on forward swap frames until entry 0 holds something other
     * than -1.
     */
    /**
     * Six entries, each an item id, or negative when the slot is empty.
     */
    /**
     * Built lazily on the first updateOccupancy call and never rebuilt there, so it keeps the
     * occupancy seen on that first call.
     */
    private static int[] armedSlots;
    /**
     * Fills HUD frames 20–30 in steps of 8 and frame 31 from 100.
     */
    private static int bombMeter;
    private static boolean[] occupiedCells;
    private static int idleTicks;
    /**
     * Holds the result of the move scan: true when a possible move was found.
     */
    private static boolean moveAvailable;
    private static boolean finished;
    private static boolean newLevelPending;
    private static boolean victory;
    private static boolean rankHigh;
    private static boolean rankLocked;
    static boolean hasSelection;
    /**
     * Counts shuffles in a row without a move. It is reset whenever a move exists, and reaching 10
     * ends the board.
     */
    private static int bonusIndex;
    private static boolean animating2;
    private static boolean bonusDone;
    private static int bonusTicks;
    private static boolean bonusWaiting;
    private static int bonusTotal;
    private static short bonusCode;
    /**
     * Index of the selected slot row on screen 30; case 9 in updateQuestScreen treats -1 as no
     * selection.
     */
    static int selectedQuest;
    private static int baseEntry;
    public static boolean wideMode;
    public static boolean narrowMode;
    public static boolean shaking;
    private static int focusX;
    private static int focusY;
    public static int mode;
    public static int prevMode;
    public static int focusKey;
    private static int lastQuestRowOffset;
    private static boolean guideScreenDrawn;
    private static boolean shopOpened;
    public static boolean pauseRequested;
    private static boolean hasCode1;
    private static boolean hasCode2;
    private static int frameCounter2;
    /**
     * Selects layout 1 + levelNumber for the board. From 5 upward, phase 6 never runs a continuing
     * turn.
     */
    /**
     * Selects the data table (1 + levelNumber) that a bonus cell's subtype is looked up in when
     * tiles are spawned.
     */
    public static int levelNumber;
	/**
	 * Repaints done since blinking last restarted; the list screen resets it on every key press.
	 */
    private static int repaintCount;
    private static int[][] pageRows;
	/**
	 * Holds two slots per group: the even slot is field 15 of frame 0 of entry i+1, and the odd
	 * slot counts how many of fields 16, 20 and 24 are positive.
	 */
    private static int[] groupCounts;
    /**
     * The cheat menu's frame 41 sets every entry true, together with floorVisited.
     */
    /**
     * groupUnlocked, floorVisited and collectedItems are public boolean arrays. Other classes can change both
     * the array reference and its elements. They start null, so indexing one before an array is
     * assigned throws NullPointerException.
     */
    public static boolean[] groupUnlocked;
    /**
     * Indexed by nextStage; finishStage writes it only while nextStage is below 105.
     */
    public static boolean[] floorVisited;
    /**
     * Indexed by OffsetTable.bases[levelNumber] + stageInGroup, so each level's stages sit in
     * one flat array.
     */
    public static boolean[] collectedItems;
    private static boolean finishedFlag;
    private static int lastRow;
    public static int[][] tableD;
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
     * set while guideStep is 2.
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
     * Set when showNewDistrict refuses a level because cityFloor does not match.
     */
    private static boolean pendingReset;
    private static int currentLevel;
    private static int currentScore;
    private static int menuCursor;
    public static int gameMode;
    private static int messageId;
	/**
	 * Advanced by advanceGuide each time more than 100 ms has passed, and compared against 0, 2 and 3
	 * to fire effects.
	 */
    public static int guideStep;
    /**
     * Hides frames in layouts 19 and 22, cancels the key-19 selection in phase 0, and blocks the
     * pause menu unless input was locked.
     */
    public static boolean guideActive;
	/**
	 * Indexed by gameMode, so it must be at least as long as the largest mode number plus one.
	 */
    private static boolean[] stageDone;
    private static long guideStepTime;
    public static boolean autoSave;
    private static boolean hasBonus;
    private static int chapterNumber;
    private static int chapterCardPage;
    /**
     * One-shot request for a full paint pass. Screen 8 draws its backdrop and clears it, and key
     * presses and pauses in screen 14 set it again.
     */
    /**
     * Set when a key arrives or the page changes; the draw event refreshes the entry only while it
     * is set.
     */
    /**
     * Requests a full repaint of the backdrop. Set by key presses and menu setup, and cleared once
     * the repaint has been done.
     */
    static boolean blinkActive;
    private static boolean firstFrameMenu;
    private static int[] fillCounts;
    private static int[] dialogTable;
    private static int[] hudTable;
    /**
     * fillCounts, dialogTable, hudTable and inputTable are private int arrays that start null.
     * Only code inside Game can allocate them or read their elements, and every element of a newly
     * allocated int array is zero.
     */
    private static int[] inputTable;
    private static boolean paused2;
    static int maxVelocity;
    /**
     * Cleared at the start of each screen 14 tick.
     */
    private static boolean cheatOn;
    static boolean hintsEnabled;
    private static boolean fillPending;
    /**
     * Cheat toggles: index 3 is flipped by frame 44, index 5 decides whether frame 47 adds or
     * clears ammo, and indices 8 and 9 drive the "Quest" and "showFPS" labels.
     */
    /**
     * Entry 9 turns on the FPS counter at the end of update().
     */
    private static boolean[] cheatFlags;
	/**
	 * A value of -1 marks a slot that refreshLayoutCache may free.
	 */
    /**
     * Entries 0 to size - 1 are set to -1 by switchScreen.
     */
    private static int[] spriteIndex;
    /**
     * Created on the first frame a bonus is hovered over a cell and reused after that. It is
     * replayed whenever it finishes, so it loops.
     */
    private static SpriteAnimator pointerEffect;
    private static int animFrame;
    /**
     * Rows of item data: column 0 goes into the new unit and the slot image, column 2 is the price
     * and column 5 is the group key 100 × (group + 1).
     */
    static int[][] itemTable;
    private static int[] enemyCounts;
    /**
     * While true, screen 14 phase 0 ignores selection input and counts waitTimer down; when the
     * count runs out the board is reset and state 1 is set.
     */
    private static boolean timedWait;
    /**
     * Countdown for timedWait, started at 250 and reduced by Clock.frameDelta each tick.
     */
    private static int waitTimer;
    private static boolean sceneReady;
    /**
     * Reduced by frame delta on screen 4 ticks that do not show startupLoadSteps, and clamped at zero.
     */
    private static int cooldown;
    /**
     * Cursor value at which layout 17's progress starts. It follows cursor while layout 17 is
     * absent, so progress later counts from that point.
     */
    private static int progressStartStep;
    /**
     * When set, screen 4 stops any playback on its final entries, and it is cleared only for the
     * startupLoadSteps list.
     */
    private static boolean soundPending;
    private static boolean levelReady;
    private static boolean startEffectPending;
    /**
     * Enabled by the application property "CHEAT-PUZZLE-LEVEL-1" equal to "1". Holding key 16 then
     * finishes the board at once, and paint marks the corner.
     */
    private static boolean puzzleCheat;
	public static SpriteSheet[] pieces;
	private static boolean turnEnded;
   private static boolean statusFlag;
   private static boolean textOverflow;
    /**
     * Records levelNumber when step 23 builds sprites3.
     */
    private static int loadedLevel;
    private static boolean loadStarted;
    private static int []counters;
    private static int []valueTable;
    private static int [][]cellValues3;
    private static int []order1;
    private static int []order2;
    /**
     * Pass number for step 24, which builds sixteen sprite layers four at a time.
     */
    private static int loadPass;
    private static boolean redrawPending;
    private static boolean resumePending;
    static int []restrictions;
    public static int mapX;
    public static int mapY;
    /**
     * When true, step 39 halves the map origin and the Sprite.configure sizes. Step 44 toggles it,
     * so it must run before 39 to take effect.
     */
    public static boolean halfSize;
    private static boolean pauseLoaded;
    /**
     * When true, the next step 42 clears it and skips one BattleBoard.saveState call.
     */
    private static boolean wasSaved;
	static private int auxCounter;
	static private boolean needsRepaint;
	static private boolean stateFlag;
	static private boolean modeFlag;
	static private boolean viewFlag;
	static private boolean inputFlag;
	static private boolean drawFlag;
	static private int auxIndex;
	static private boolean effectFlag;
	static private boolean overlayFlag;
	static private boolean extraFlag;
	static private boolean layerFlag;
	static public int pendingScreen;
	static private boolean queueFlag;
	static private int[] auxValues;
	static private int selectedGroup;
    private static long lastTick;
    private static int cursorBlink;
    private static boolean bonusFlag;
    private static boolean timersFrozen;
    private static boolean spritesReady;
    private static boolean fadeActive;
    private static boolean phaseChanged;
    private static int[][] activeBlockCells;
    private static boolean menuFlagC;
    private static boolean boardInit;
    private static int waveCount;
    private static boolean showHints;
    private static int bonusAccum;
    private static int comboTicks;
    private static int[] accumulator;
    /**
     * Segments of pack "/0", read once by loadPackedData.
     */
    private static byte[][] packSegments;
    private static final int BOARD_COLS = 8;
    private static final int BOARD_ROWS = 20;
    /**
     * First playfield row; the tile tables are indexed by row minus this value.
     */
    private static final int BOARD_TOP = 10;
    public static MapObject[] primaryEntities;
    public static MapObject[] secondaryEntities;
    private static int[] indexTable;
    private static int[] lookupTable;
    private static long lastUpdateTime;
    private static boolean cellActivated;
    // Groups of five ints: id, column, row, direction, length
    private static int[] matchGroups;
    private static boolean boardLocked;
    private static int menuPhase;
    private static int[] effectQueue;
    private static int chainCount;
    private static int[] scores;
    public static SpriteSheet[] effectSprites;
    private static short[] shortTable;
    private static int tickCount;
    private static long lastTime;
    private static boolean inputHeld;
    private static int[][] levelTable;
    private static byte[] saveData;
    private static int[] itemCounts;
    private static int[] slotValues;
    private static int[][] pathGrid;
    private static int[] stateValues;
    static boolean resumeFlag;
    private static int clearedCount;
    private static int nextStage;
    private static boolean frameDrawn;
    private static int resultTimer;
    private static boolean stageEnded;
    private static int cfgFlags;
	private static byte[] rawBytes;
	private static String helpText;
	private static boolean ready;
	private static boolean started;
	private static boolean suspended;
	private static int timerValue;
	private static int stepCount;
	private static int[][] grid;
	private static int frameIndex;
	private static int[] values;
	private static int[] orderTable;
	private static String captionText;
	private static int[][] cellStates;
	private static int[][] cellMarks;
	private static boolean probeHit;
   public static boolean isSelecting;
   public static boolean hasTarget;
    private static int playBtnState;
    private static int[] groupItems;
    /**
     * Recreated on every entry to the text screen, so no scroll state survives a leave.
     */
    private static ScrollingText creditsScroller;
    private static boolean saveExists;
    private static boolean hidden2;
    /**
     * Allows the hint text 2077 when tab 2 of the list has no items.
     */
    public static boolean emptyTabHint;
    /**
     * Zero-based page of six item slots; slot k shows groupItems[k + itemPage × 6].
     */
    private static int itemPage;
    private static byte[] stateFlags;
    private static int hintTimer;
    private static int[][] screenParams;
    private static int[] entryIds;
    private static int moveCount;
    private static int scrollOffset;
    private static boolean keyLocked;
    private static boolean soundEnabled;
    private static boolean sceneDirty;
    private static boolean saving;
    private static int[] layerIds;
    private static int[] hudValues;
    private static boolean bulletsActive;
    private static boolean channelsStopped;
    private static boolean playbackOn;
    static boolean hasMore;
    private static int elapsedTotal;
    private static int pendingRow;
	private static int[][] gemFrameAnimSpecs;
	private static int shopState;
	private static int[][] frameTable;
	private static boolean shopOpen;
	private static int messageTimer;
	private static int offerKind;
	private static boolean shopClosing;
	private static boolean inputBlocked;
    private static int scrollHintTargetMax = 255;
    private static byte[] tileBytes;
    private static int gridX;
    private static int gridY;
    private static int gridWidth;
    private static int gridHeight;
    private static boolean showGrid;
    private static boolean showCursor;
    private static boolean screenOpen;
    private static int[][] tileMap;
    private static int menuAnimStep;
    public static BattleBoard world;
    private static int selectedColumn;
    /**
     * Six flags, one per cell type 0 to 5 that updateOccupancy found in its scan area.
     */
    private static boolean[] occupied;
    public static boolean spawnLeft;
    private static final int CLICK_SOUND = 16;
    /**
     * Value bombMeter returns to after checkAutoAdvance fires; any excess over the threshold is
     * discarded.
     */
    private static final int BOMB_METER_EMPTY = 0;
    private static final int BOMB_METER_FULL = 100;
    /**
     * Serves both as the first frame of slot row 0 on screen 30 (rows are 8 frames apart) and as
     * the offset updateQuestScreen subtracts to turn a selectable frame into a row-relative index.
     */
    private static final int QUEST_ROW_FRAME          = 22;
    private static final int QUEST_RESULT_LAYOUT = 31;
    private static final int QUEST_LAYOUT = 30;
    private static final int CLOSE_FRAME = 5;
	private static boolean musicEnabled;
	private static int[][] historyBuffer;
	private static boolean gamePaused;
	private static boolean moved;
	private static int[] spriteModes;
	private static int score;
	private static int lives;
	private static int highScore;
	private static int delay;
	private static int viewMode;
	private static int viewState;
	private static boolean updating;
	private static int selectedItem;
	private static int highestLevel;
    private static boolean touchActive;
    private static boolean screenReady;
    private static boolean redraw;
    private static boolean vibrationOn;
    private static int[][] layoutGrid;
    private static boolean scrollLocked;
    private static boolean transitionActive;
    private static boolean dialogShown;
    private static int frameDelay;
    private static boolean firstFrame;
    private static boolean splashDone;
    private static boolean introPlayed;
    private static boolean musicLoaded;
    private static int[][] regionGrid;
    public static byte[] spriteData2;
    private static byte[] stageData;
	private static SpriteSheet[] menuCache;
	public static SpriteSheet[] menus;
	private static int listOffset;
	private static int itemCount;
	private static int[][] screenLayouts;
	private static int[] screenStack;
	private static boolean overlayActive;
	private static boolean stopped;
	private static int[] slotLimits;
	private static int pointerX;
	private static int pointerY;
	private static int pointerState;
	private static boolean introShown;
	private static boolean tutorialShown;
	private static byte[] saveBuffer;
	private static byte[] loadBuffer;
	public static boolean cursorVisible;
	public static boolean controlsEnabled;
	/**
	 * Working copy of bonusHundreds, edited in the exchange screen and written back only when
	 * confirmed; draftBonus mirrors bonusThousands the same way.
	 */
	private static int draftCount;
	private static int draftBonus;
	/**
	 * Which row of the exchange screen has the cursor; kept in the range 0 to 1.
	 */
	private static int exchangeCursor;
    static {
        int[][] pairTable = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 3}, {1, 2}, {1, 2}, {1, 2}, {1, 2},
                {1, 2}, {1, 3}, {1, 3}, {1, 4}, {1, 3}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 2}, {1, 5}, {1, 4}, {1, 4},
                {1, 5}, {1, 2}, {1, 4}, {1, 4}, {1, 3}, {1, 4}, {1, 4}, {1, 2}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3},
                {1, 4}, {1, 4}, {1, 4}};
        needsReset = false;
        phase = -1;
        paused2 = false;
        restartMusic = false;
        heldKey = -1;
        keyHeld = false;
        closing = false;
        doubledColor = -1;
        playerName = "";
        labelText = "";
        // The buffer size is copied once, when the class is initialized, so a later change to
        // Clock.screenWidth or screenHeight is not seen here.
        bufferWidth = Clock.screenWidth;
        bufferHeight = Clock.screenHeight;
        menuIndex = 0 / bufferWidth;
        // Integer half of the buffer width, for example 120 for a 240-pixel-wide display, with an
        // odd width rounded down.
        halfBufferWidth = bufferWidth / 2;
        focusIndex = 0;
        particleBuffer = new int[1];
        bufferBandDirty = new byte[40];
        emitterRow = new int[23];
        blinkTimer2 = 0;
        isLoaded = false;
        applyBonuses = false;
        paused = false;
        isSaveDirty = false;
        fadeDuration = 700;
        frameCounter = 50;
        lineCounter = 100;
        hurtTicks = 5;
        spriteData = null;
        pristineFrames = null;
        lastUpdateFrame = null;
        cachedSprites = null;
        slotStates = null;
        animTimeScale = 83;
        sliderHit = false;
        decayTimersB = false;
        // These per-entry tables have 65 rows, the same count as the entityIds list assigned
        // further down, so an index taken from that list stays in range for all of them.
        linkTargets = new short[65][2];
        releasedTargets = new short[65][4];
        layerDirty = new byte[65];
        createSprites = false;
        allowSlots = false;
        animStep = 0;
        labels = new String[65][];
        blinkPhase = 0;
        menuOpen = false;
        busy = false;
        scoreTable2 = new int[]{0, 9};
        currentKey = "";
        splashLoadSteps = new int[]{0, 1};
        startupLoadSteps = new int[]{0, 4, 5, 6, 11, 7, 35, 15, 47, 13, 12, 9, 19};
        defaultMenu = new int[]{29, 31, 31, 33, 55, 50, 55, 39, 55, 41, 55, 51, 55, 48, 55};
        itemSlots = new int[]{0, 7, 29, 8, 20, 31, 42, 44, 40, 39, 41, 49, 48};
        CITY_RELOAD_STEPS = new int[]{7, 42, 43, 40, 39, 41, 31, 49, 48};
        boardLoadSteps = new int[]{36, 23, 17, 37, 38, 42, 40, 54, 22, 47, 24, 24, 24, 24, 25, 18, 26, 28, 19, 27, 29, 31, 49, 53};
        cityLoadSteps = new int[]{36, 52, 34, 9, 13, 19, 8, 47, 15, 45, 31, 20, 31, 39, 41, 49, 48};
        rowOffsets2 = new int[]{36, 52, 34, 17, 37, 38, 40, 54, 9, 13, 19, 8, 47, 15, 31, 20, 31, 39, 41, 49, 48};
        anchorY = 0;
        layersBuilt = 0;
        flags = new int[2];
        flags2 = new int[40];
        bulletFired = false;
        lifeCounter = new int[]{0};
        inputLocked = false;
        menuFlagA = false;
        ducking = false;
        popupOffsetX = 0;
        popupOffsetY = 0;
        pendingMessage = null;
        lastMoveTime = 0L;
        stageProgress = 0;
        stageTimer = 0;
        currentPhase = 0;
        phaseOption = 0;
        stageScore = 0;
        autoPlay = false;
        hasSave = false;
        inGame = false;
        demoMode = false;
        // All four lanes start at -1 rather than 0, so 0 remains a real index.
        allowedCells = new int[]{-1, -1, -1, -1};
        activePanel = null;
        activeGraphics = null;
        backgroundStale = false;
        drawBorder = true;
        saveRecord = null;
        inputLocked2 = false;
        boardReady = false;
        scoreText = new String[1];
        baseBonus = -1;
        showRules = false;
        selectedBooster = -1;
        pendingSlot = -1;
        cost = 0;
        costIndex = 0;
        cooldownTicks = 2000;
        animOn = true;
        effectReady = true;
        lastTrack = -1;
        pendingTrack = -1;
        startDir = 1;
        statusBytes = new byte[1];
        queuedEffectDelay = -1;
        queuedEffectImmediate = false;
        queuedEffect = -1;
        animPhase = 0;
        animStep2 = 0;
        animIndex = 0;
        optionListFocused = true;
        selX = -1;
        selY = -1;
        stageRow = -1;
        pointsTotal = 0;
        hudOffsetY = 0;
        hudPadding = 0;
        comboCount = 0;
        baseBreached = false;
        shuffleTimer = 0;
        spreadFreezeTurns = 0;
        needsRefresh = false;
        explosionForce = 800;
        maxVelocity = 1200;
        bounceDamping = 5;
        pullAccel = 3000;
        minBounceSpeed = 30;
        cheatOn = false;
        debugMode = false;
        turnEndDone = false;
        destroyPassLatched = false;
        colorSwapLatched = false;
        animating = false;
        pendingSpawnBurst = false;
        autoFire = true;
        gameOver2 = false;
        allowFill = false;
        hintsEnabled = true;
        blocksEnabled = false;
        fillPending = false;
        colorLimit = 5;
        startTime = 0L;
        comboTimer2 = 0;
        spendingMoves = false;
        bossDefeated = false;
        bossEntered = false;
        refillSide = 1;
        bonusLimit = 5000;
        phase2 = 1;
        cellHeight = 25;
        cellWidth = 25;
        cursorX2 = 0;
        boardOriginX = 62;
        boardX = 62;
        boardOriginY = -2;
        boardY = -2;
        blockSize = 3;
        blockedType = 99;
        stageInGroup = 0;
        accelY = 1;
        accelZ = 1;
        visitedFloorCount = 0;
        tilesLoaded = false;
        levelTiles = null;
        tileWidths = new byte[119];
        tileHeights = new byte[119];
        // The three slots start at -1, as does selectedSlot just below.
        slotIds = new int[]{-1, -1, -1};
        selectedSlot = -1;
        gauge = 0;
        gaugeFull = false;
        bonusActive2 = false;
        blockCellCount = 0;
        hasRowBonus = false;
        revertDuration = 300;
        swapDuration = 150;
        lineHeight = 25;
        drawEnabled = true;
        blinkEnabled = true;
        bonusShown = true;
        bonusChance = 0;
        treasuresCollected = 0;
        crystalsCollected = 0;
        allowAll = false;
        hasLines = false;
        drawMap = true;
        tickCounter = 0;
        boardChanged = false;
        loadingDone = false;
        flagA = false;
        cheatFlags = new boolean[10];
        bonusEnabled2 = false;
        sequenceReset = false;
        channelIds = new int[]{-1, -1, -1, -1, -1, -1};
        channelOrder = new int[]{0, 1, 2, 3, 0, 1};
        channelIndex = 0;
        // entityCap and the length of entityList are written as the same literal, 125, so changing
        // one without the other lets them disagree.
        entityCap = 125;
        entityList = new MapObject[125];
        overlapRect = new int[4];
        // size becomes the length of entityIds, which lists 0 through 64, so size is 65. This
        // assignment must stay ahead of the spriteIndex allocation at the end of the block, which
        // reads size.
        size = (entityIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
                25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
                51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64}).length;
        entityActive = null;
        screenStates = null;
        entityOffsets = null;
        entityFlags = null;
        lastKeyIndex = 257;
        tapX = -1;
        tapY = -1;
        noteTime = 0L;
        touchX = -1;
        touchY = -1;
        nextTouchX = -1;
        nextTouchY = -1;
        pressX = -1;
        pressY = -1;
        dragX = -1;
        dragY = -1;
        prevDragX = -1;
        prevDragY = -1;
        tapActive = false;
        chordLoop = false;
        pointerEvents = 0;
        bassOn = false;
        drumOn = true;
        bankBIds = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        bankCIds = new short[]{4, 7};
        bankAIds = new short[]{0, 1};
        bankDIds = new short[]{38};
        drumIndex = 0;
        drumNotes = new short[0];
        drumVels = new short[0];
        cityFloor = 0;
        pendingScrollX = -1;
        pendingScrollY = -1;
        cameraMoved = false;
        mapLayerStale = false;
        gliding = false;
        arpIndex = 0;
        glideStep = 0;
        cameraStartX = 821;
        cameraStartY = 577;
        mapCellW = 1537;
        mapCellH = 878;
        mapTileSize = 75;
        // The map start position is taken from the first entry of CoordinateTable.points, so that
        // table has to be initialized and non-empty when this class loads.
        mapStartX = CoordinateTable.points[0][0];
        mapStartY = CoordinateTable.points[0][1];
        mapFlagA = 0;
        bankIdB = 1;
        // The chained assignment runs from the inside out: bankIdC = 2, mapGapB = 3, bankIdD = 4,
        // then bankCount = 5.
        bankCount = (bankIdD = (mapGapB = (bankIdC = 1 + 1) + 1) + 1) + 1;
        bankVariant0 = 50;
        bankVariantB = 40;
        bankVariantC = 200;
        bankVariantA = 40;
        bankVariantD = 100;
        weaponLevels = new int[]{6, 10, 13, 17};
        ammoLevels = new int[]{5, 7, 8, 11, 12, 15};
        cursorScreenX = 160;
        cursorScreenY = 160;
        roomPadX = 40;
        roomPadY = 20;
        roomGap = 8;
        roomMargin = 20;
        cursorMarginY = 10;
        moveSpeed = 2;
        maxMoveSpeed = 20;
        pressedLayer = -1;
        pressedFrame = -1;
        menuIds = new int[1];
        menuIndex2 = 0;
        selectedRow = 0;
        cursorCellX = 0;
        cursorCellY = 0;
        cursorDX = 0;
        cursorDY = 0;
        probeDistX = 0;
        probeDistY = 0;
        visibleRows = -1;
        menuItemCount = -1;
        menuDirty = false;
        cursorTimer = 500;
        splashDrawn = false;
        isTouchMode = false;
        floorLabelPending = false;
        cityMenuOpen = false;
        floorSwitched = false;
        pressFrames = 0;
        floorLabelFrames = 0;
        buttonHeld = new boolean[3];
        ignoreNextTap = false;
        initialized = false;
        wasSaved = false;
        popupKind = -1;
        catalogueRowTab0 = 0;
        catalogueRowTab1 = 0;
        lastValue = 0;
        introDone = true;
        needsBufferFlip = false;
        gameOver3 = false;
        hasItems = false;
        hidden = false;
        netState = 3;
        shopGroup = -1;
        creditsScrollStep = 0;
        dialogType = -1;
        bannerShown = false;
        activeGoalCount = 0;
        scoreBonus = false;
        bombArmed = false;
        hasAutoSpecial = false;
        hasSpecialThree = false;
        booster3Armed = false;
        bombCharges = 0;
        bombMeter = 0;
        occupied = new boolean[6];
        idleTicks = 0;
        moveAvailable = false;
        finished = false;
        rankHigh = false;
        rankLocked = false;
        bonusIndex = 0;
        animating2 = false;
        bonusDone = false;
        bonusTicks = 0;
        bonusWaiting = false;
        bonusTotal = 0;
        bonusCode = 0;
        selectedQuest = -1;
        baseEntry = -1;
        mode = -1;
        prevMode = -1;
        focusKey = -1;
        lastQuestRowOffset = -1;
        guideScreenDrawn = false;
        shopOpened = false;
        frameCounter2 = 0;
        levelNumber = 0;
        repaintCount = 0;
        groupUnlocked = new boolean[5];
        floorVisited = new boolean[105];
        collectedItems = new boolean[105];
        lastRow = -1;
        isPlaying = true;
        pageOffset = 0;
        pageSubOffset = 0;
        pageAdvanced = false;
        pageOffsets = new short[4000];
        pendingX = 0;
        pendingY = 0;
        pendingReset = false;
        menuCursor = 0;
        gameMode = 0;
        messageId = -1;
        guideStep = 0;
        guideActive = false;
        stageDone = new boolean[]{false, false, false};
        autoSave = false;
        hasBonus = false;
        chapterCardPage = 0;
        blinkActive = false;
        firstFrameMenu = false;
        // Sized by size (65), giving one slot per entry of entityIds.
        spriteIndex = new int[size];
        hudTable = new int[]{12, 21, 27, 30, 38, 48};
        dialogTable = new int[]{12, 27};
        inputTable = new int[]{12, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 13, 22, 9, 19};
    }

/*
 * Holds the game's shared state as static fields on top of Clock, gives them starting values in
 * one static initializer, and adds helpers for sound playback, sprite lookup and two
 * fixed-capacity row lists. All playback goes through the single musicPlayer: playSound always
 * tears down the previous player with stopPlayer before building a new one from soundClips.
 * cancelSound also stops a started player, then marks the packed candidate in pendingSound as
 * empty. requestSound and cancelSound both rewrite only the low 16 bits of pendingSound.
 * addEmitter grows emitterList by emitterCount, removeParticle shrinks particleList by particleCount, and
 * clearParticles empties both lists at once by zeroing the two counters.
 */

    // Packs sound (bits 0-7), priority (bits 8-11) and loops (bits 12-15); a low byte of 255 means "empty".
    // Keeps the candidate with the lowest priority.
    private static void requestSound(int sound, int priority, int loops) {
        // A low byte of 255 means the slot is empty, so the first candidate is always taken
        // whatever its priority.
        if ((pendingSound & 255) == 255) {
            // Only the low 16 bits are cleared, and the upper bits of pendingSound survive. The OR
            // steps assume sound < 256, priority < 16 and loops < 16; larger inputs spill into the
            // neighbouring field. A sound of 255 would also make the slot read as empty afterward.
            pendingSound &= ~0xFFFF;
            pendingSound |= sound;
            pendingSound |= (priority << 8);
            pendingSound |= (loops << 12);
        } else if (((pendingSound >> 8) & 15) > priority) {
            pendingSound &= ~0xFFFF;
            pendingSound |= sound;
            pendingSound |= (priority << 8);
            pendingSound |= (loops << 12);
        }
        // currentTrack is updated apart from the packed slot, also with a strict less-than.
        // Clearing pendingSound does not touch it, so it can keep an older, lower priority.
        if (priority < currentTrack[1]) {
            currentTrack[0] = sound;
            currentTrack[1] = priority;
        }
    }

    /**
     * Stops the music only if it is actually playing, then empties the candidate slot in pendingSound.
     */
    private static void cancelSound() {
        try {
            boolean started = (musicPlayer != null && musicPlayer.getState() == Player.STARTED);
            if (started) {
                stopPlayer();
            }

            // 4095 is 0x0FFF: low byte 255 (the empty marker), rank nibble 15 and tag 0. The write
            // is skipped when the slot is already empty, so an empty slot keeps whatever tag bits
            // it had.
            if ((pendingSound & 255) != 255) {
                pendingSound &= ~0xFFFF;
                pendingSound |= 4095;
            }

            return;
        } catch (Exception e) {
            // An exception from getState lands here before the reset of pendingSound, so the slot can
            // be left unchanged.
            return;
        }
    }

    /**
     * Plays soundClips[index] through a new musicPlayer. loops is the loop count, with 0 meaning
     * repeat without end. index must be within soundClips and soundTypes, or the exception is
     * swallowed below.
     */
    private static void playSound(int index, int loops) {
        try {
            // The old player is stopped before the clip is checked for null, so asking for a
            // missing clip still silences the current music.
            if (musicPlayer != null) {
                stopPlayer();
            }

            if (soundClips[index] == null) {
                return;
            }

            // Returns the stream to its mark, so a clip that was played before is read again from
            // there instead of from where the last playback stopped.
            soundClips[index].reset();
            // The MIME type comes from Clock.toMimeType applied to the entry of soundTypes with the
            // same index, so the two arrays must be kept in step.
            musicPlayer = Manager.createPlayer(soundClips[index], Clock.toMimeType(soundTypes[index]));
            // In MMAPI a loop count of -1 repeats without end, so count 0 maps to it. Any other
            // count is passed straight through; for example, 2 plays the clip twice.
            if (loops == 0) {
                musicPlayer.setLoopCount(-1);
            } else {
                musicPlayer.setLoopCount(loops);
            }

            // The player goes through realize, then prefetch, then start in that order. Any
            // failure along the way is swallowed by the empty catch, so callers get no sign that
            // the clip did not play.
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stopping, deallocating and closing releases the player's resources. Setting the field to
     * null lets the null checks in playSound and cancelSound treat sound as idle.
     */
    private static void stopPlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Column 15 of a particleList row holds a sprite code. Codes below 4095 index cachedSprites,
     * codes from 4095 up to 65534 index sprites with 4095 subtracted, and larger codes give null.
     * Example: 10 gives cachedSprites[10], 4100 gives sprites[5], and 65535 gives null.
     */
    private static SpriteSheet spriteAt(int index) {
        int kind;
        if ((kind = particleList[index][15]) < 4095) {
            return cachedSprites[kind];
        } else {
            return kind < 65535 ? sprites[kind - 4095] : null;
        }
    }

    /**
     * Copies the first 23 ints of cell into the next free emitterList row, so cell must hold at least
     * 23 entries. emitterCount counts the rows in use, and once it reaches 50 further rows are dropped
     * without any signal.
     */
    private static void addEmitter(int[] cell) {
        if (emitterCount != 50) {
            for (int n = 0; n < 23; ++n) {
                emitterList[emitterCount][n] = cell[n];
            }
            // Column 20 is forced to 0 after the copy, whatever the caller passed in that
            // position.
            emitterList[emitterCount][20] = 0;
            ++emitterCount;
        }
    }

    /**
     * Removes row index by swapping it with the last live row, so the order of the rows is not
     * kept. index must be below particleCount, and particleCount must be above 0. Example: with
     * particleCount 4, removing 1 swaps rows 1 and 3, marks the moved-out row with -1 in column 0,
     * and leaves particleCount at 3.
     */
    private static void removeParticle(int index) {
        // The row arrays themselves are swapped, not copied, so the removed array is kept at the
        // end of the list for later reuse.
        int[] temp = particleList[index];
        particleList[index] = particleList[particleCount - 1];
        particleList[particleCount - 1] = temp;
        particleList[particleCount - 1][0] = -1;
        --particleCount;
        // When the last live row goes, loadingDone is cleared.
        if (particleCount == 0)
            loadingDone = false;
    }

    /**
     * Empties both lists only by zeroing their counters. Old row contents stay in the arrays until
     * addEmitter or other writers overwrite them.
     */
    private static void clearParticles(boolean b) {
        particleCount = 0;
        emitterCount = 0;
    }

/**
 * Builds drawing commands as fixed-layout integer rows and replays them each frame, either onto
 * the canvas graphics or into an int pixel buffer. The enqueue methods fill the shared scratch row
 * emitterRow and hand it to addEmitter. The row holds the type in slot 0, the position in slots 1 and
 * 2, the size and variant in 16 and 17, the layer in 21 and the link in 22. drawParticles reads
 * rows from particleList, with particleCount as their count, and branches on the low nibble of the type
 * word, while the 0x20, 0x40 and 0x80 bits add a shadow, a colour fade and buffer drawing.
 * switchScreen requests a screen change, and fastSqrt gives an integer square root.
 */

    /**
     * Stores screen in currentLayer as the screen that update() switches to, marks state dirty,
     * clears the clipped flag and sets the first size sprite slots to -1.
     */
    public static void switchScreen(int screen)
    {
        currentLayer = screen;
        dirty = true;
        clipped = false;
        for (int i = 0; i < size; i++)
        {    spriteIndex[i] = -1; }
    }

    /**
     * Queues a plain draw on layer 0 with lifetime 999999, rate 1, delay 0 and the flag off,
     * passing through the position, size, variant, end colour and phase.
     */
    static void enqueueDrawDefault(int x, int y, int size, int variant, int endColor,
                 int lifetime, int rate, int delay, int phase, boolean flag)
    {
         enqueueDrawTimed(x, y, size, variant, endColor, 999999, 1, 0, phase, false, 0);
    }

    // Enqueues a move command from (x, y) towards (targetX, targetY).
    static void enqueueMove(int x, int y, int targetX, int targetY,
                            int color, int size, int rate, int delay, int phase, int extra,
                            int layer, int link, boolean flag)
    {
        int endColor = 0;
        int fixedPhase = 0,
            fixedDelay = 99,
            duration = 5000;
        int fixedRate = 1;
        int lifetime = 1000,
            fixedFlag = 0;
        int variant = 55;

        // duration is fixed at 5000, so each step is the distance divided by 5, truncated toward
        // zero: from x = 100 to targetX = 600, moveX is 100. A negative target coordinate queues
        // nothing.
        if (duration > 0 && targetX >= 0 && targetY >= 0)
        {
            int moveX = (targetX - x) / (duration / 1000);
            int moveY = (targetY - y) / (duration / 1000);
            // Type 18 has low nibble 2, so drawParticles draws it through the renderer case. None
            // of its 0x20, 0x40 or 0x80 bits is set, so it gets no shadow, fade or buffer drawing.
            emitterRow[0]=18;                     //type
            emitterRow[1]=x;
            emitterRow[2]=y;
            emitterRow[3]=lifetime;
            emitterRow[4]=moveX;                 //moveX
            emitterRow[5]=moveY;                  //moveY
            emitterRow[6]=50;
            emitterRow[7]=0;
            emitterRow[8]=10;
            emitterRow[9]=0;
            emitterRow[19]= (fixedFlag != 0 ? 1 : 0);
            // Layer 0 and link -1 are the same values enqueueDrawDefault ends up passing.
            emitterRow[21]=0;                     //layer
            emitterRow[22]= -1;
            emitterRow[10]=2560;
            emitterRow[11]=fixedPhase;
            emitterRow[12]=fixedRate;
            emitterRow[13]=targetX;
            emitterRow[14]=targetY;
            emitterRow[15]=endColor;
            emitterRow[16]=size;
            emitterRow[17]=variant;
            emitterRow[18]=fixedDelay;
            addEmitter(emitterRow);
        }
    }

    // Fast approximate square root, result scaled by 16; 0 for non-positive input.
    private static int fastSqrt(int in)
    {
        // This early return also protects the bracket search below, which assumes in is at least 1.
        if (in <= 0) return 0;
        int shift =0;
        int guess=0;
        // Binary search sets shift to the index of the highest set bit of in. For in = 1000 the
        // path is below 65536, not below 256, below 4096, below 1024 and not below 512, giving 9.
        // Every value from 2^30 up takes 30.
        if (in < 65536)
        {
            if (in < 256)
            {
                if (in < 16)
                {
                    if (in < 4)
                    {
                        if (in < 2) 
                        {
                            shift = 0;
                        }
                        else
                        {
                            shift = 1;
                        }
                    }
                    else
                    {
                        if (in < 8) 
                        {
                            shift = 2;
                        }
                        else
                        {
                            shift = 3;
                        }
                    }
                }
                else
                {
                    if (in < 64)
                    {
                        if (in < 32) 
                        {
                            shift = 4;
                        }
                        else
                        {
                           shift = 5;
                        }
                    }
                    else
                    {
                        if (in < 128) 
                        {
                            shift = 6;
                        }
                        else
                        {
                            shift = 7;
                        }
                    }
                }
            }
            else
            {
                if (in < 4096)
                {
                    if (in < 1024)
                    {
                        if (in < 512) 
                        {
                            shift = 8;
                        }
                        else
                        {
                            shift = 9;
                        }
                    }
                    else
                    {
                        if (in < 2048) 
                        {
                            shift = 10;
                        }
                        else
                        {
                            shift = 11;
                        }
                    }
                }
                else
                {
                    if (in < 16384)
                    {
                        if (in < 8192) 
                        {
                            shift = 12;
                        }
                        else
                        {
                            shift = 13;
                        }
                    }
                    else
                    {
                        if (in < 32768) 
                        {
                            shift = 14;
                        }
                        else
                        {
                           shift = 15;
                        }
                    }
                }
            }
        }
        else
        {
            if (in < 16777216)
            {
                if (in < 1048576)
                {
                    if (in < 262144)
                    {
                        if (in < 131072) 
                        {
                            shift = 16;
                        }
                        else
                        {
                            shift = 17;
                        }
                    }
                    else
                    {
                        if (in < 524288) 
                        {
                            shift = 18;
                        }
                        else
                        {
                            shift = 19;
                        }
                    }
                }
                else
                {
                    if (in < 4194304)
                    {
                        if (in < 2097152) 
                        {
                            shift = 20;
                        }
                        else
                        {
                            shift = 21;
                        }
                    }
                    else
                    {
                        if (in < 8388608) 
                        {
                            shift = 22;
                        }
                        else
                        {
                            shift = 23;
                        }
                    }
                }
            }
            else
            {
                if (in < 268435456)
                {
                    if (in < 67108864)
                    {
                        if (in < 33554432) 
                        {
                            shift = 24;
                        }
                        else
                        {
                            shift = 25;
                        }
                    }
                    else
                    {
                        if (in < 134217728) 
                        {
                            shift = 26;
                        }
                        else
                        {
                            shift = 27;
                        }
                    }
                }
                else
                {
                    if (in < 1073741824)
                    {
                        if (in < 536870912) 
                        {
                            shift = 28;
                        }
                        else
                        {
                            shift = 29;
                        }
                    }
                    else
                    {
                        shift = 30;
                    }
                }
            }
        }

        // Aligns the bits below the leading one into a 22-bit field and places 119 + shift above
        // it. For shift 23 or more, the unsigned right shift does the aligning instead and drops
        // the low bits. The result is subtracted from the constant.
        if (shift < 23)
        {
            guess = 1597463174 - ((in << (22 - shift)) & 0x3fffff | ((119 + shift) << 22));
        }
        else
        {
            guess = 1597463174 - ((in >>> (shift - 22)) & 0x3fffff | ((119 + shift) << 22));
        }

        // Restores the implied leading bit as bit 23 and turns the 8-bit exponent field into a
        // right shift, giving the fixed-point estimate that the return refines. The 103079215104
        // in that update is 3 << 35, and the update runs in long arithmetic before the final >>>
        // 32.
        int mantissa = (guess & 0x7fffff) + 8388608;
        long estimate = mantissa >>> (132 - ((guess & 0x7f800000) >>> 23));
        // one Newton step on the reciprocal root, then multiply by the input
        return (int) (in * (estimate * (103079215104L - (estimate * estimate >>> 9) * in >>> 18) >>> 4) >>> 32);
    }

    
    /**
     * Clears the requested buffer bands, draws every row whose layer equals mode (or all rows when
     * mode is 3), advances colour fades, and then animates the pointer effect.
     */
    private static void drawParticles(int mode)
    {
        if (loadingDone && screenId != 14) return;
        for (int i = 0; i < 20; i++)
        {
            // A set even flag zeroes columns 0 to halfBufferWidth - 1 in rows 0 to menuIndex - 1, then
            // is reset so the band is cleared once per request.
            if (bufferBandDirty[i << 1] != 0)
            {
                for (int j = 0; j < menuIndex; j++)
                {
                    int k = j * bufferWidth;
                    for (int k0 = k; k0 < k + halfBufferWidth; k0++)
                        particleBuffer[k0] = 0;
                }
                bufferBandDirty[i << 1] = 0;
            }
            // The odd flag does the same for columns halfBufferWidth to 2 * halfBufferWidth - 1.
            if (bufferBandDirty[(i << 1) + 1] != 0)
            {
                for (int l = 0; l < menuIndex; l++)
                {
                    int start = l * bufferWidth + halfBufferWidth;
                    for (int ii = start; ii < start + halfBufferWidth; ii++)
                        particleBuffer[ii] = 0;
                }
                bufferBandDirty[(i << 1) + 1] = 0;
            }
        }

        //iterate through each command
        for (int p = particleCount - 1; p >= 0; p--)
        {
            // Rows run from last to first, so row 0 is drawn last and lands on top.
            if (particleList[p][21] == mode || mode == 3)
            {
                int type = particleList[p][0];
                // Current and target colour are read before drawing, so the fade below starts from
                // the colour used this frame.
                int color = particleList[p][14];
                int targetColor = particleList[p][15];
                // The low nibble picks the shape: 0 is a square, 1 a line, 2 a renderer blit, and
                // 3 a cross shadow plus a colour set. Any other value draws nothing but can still
                // fade.
                switch (type & 0xf)
                {
                case 0: 
                    int xSize = particleList[p][16];
                    // Bit 0x20 first draws a shadow one pixel down and right at half brightness.
                    // Each channel is shifted right once and masked so no bit spills into the
                    // channel below, so 0xFF8040 becomes 0x7F4020.
                    if ((type & 0x20) != 0)
                    {
                        if ((type & 0x80) != 0)
                        {
                            SpriteSheet.fillEllipse(particleBuffer, bufferWidth, bufferHeight, 2, (particleList[p][1] >> 8) + 1, (particleList[p][2] >> 8) + 1, xSize, xSize,
                                            ((color & 0xff00) >> 1 & 0xff00) + ((color & 0xff00ff) >> 1 & 0xff00ff) | 0xff000000);
                        }
                        else
                        {
                            Clock.graphics.setColor(((color & 0xff00) >> 1 & 0xff00) + ((color & 0xff00ff) >> 1 & 0xff00ff) | 0xff000000);                        
                            Clock.graphics.fillRect((particleList[p][1] >> 8) + 1, (particleList[p][2] >> 8) + 1, xSize, xSize);
                        }
                    }
                    // Bit 0x80 sends the shape into particleBuffer with opaque alpha; otherwise it
                    // is filled as a square on the canvas graphics.
                    if ((type & 0x80) != 0) //fill into buffer
                    {
                        SpriteSheet.fillEllipse(particleBuffer, bufferWidth, bufferHeight, 2, particleList[p][1] >> 8, particleList[p][2] >> 8, xSize, xSize, particleList[p][14] | 0xff000000);
                    }
                    else                    //set color & fill rect
                    {
                        Clock.graphics.setColor(particleList[p][14]);
                        // Position slots hold 8 fractional bits, so a value of 0x1280 draws at
                        // pixel 18.
                        Clock.graphics.fillRect(particleList[p][1] >> 8, particleList[p][2] >> 8, xSize, xSize);
                    }
                    break;
                case 1:
                    if ((type & 0x80) != 0) //draw line (in buffer)
                                             SpriteSheet.drawLine(particleBuffer, bufferWidth, bufferHeight, 2, particleList[p][1] >> 8, particleList[p][2] >> 8, particleList[p][3] >> 8, particleList[p][4] >> 8, particleList[p][14] | 0xff000000);
                    else                    //draw line (on canvas)
                    {
                        Clock.graphics.setColor(particleList[p][14]);
                        Clock.graphics.drawLine(particleList[p][1] >> 8, particleList[p][2] >> 8, particleList[p][3] >> 8, particleList[p][4] >> 8);
                    }
                    break;
                case 2:
                    // Slots 16 and 17 become the first two blit arguments, and the position is
                    // converted to whole pixels.
                    SpriteSheet renderer = spriteAt(p);                    
                    int anim = particleList[p][16];
                    int animFrame = particleList[p][17];
                    int x = particleList[p][1];
                    int y = particleList[p][2];
                    renderer.setPalette(particleList[p][14]);
                    renderer.paintAnimFrame(Clock.graphics, anim, animFrame, x >> 8, y >> 8, 0);
                    break;
                case 3:
                    // The shadow cross is a 7-by-1 and a 1-by-7 rectangle crossing at (x + 2, y +
                    // 2), spanning x - 1 to x + 5 and y - 1 to y + 5.
                    if ((type & 0x20) != 0)
                    {
                        Clock.graphics.setColor(((color & 0xff00) >> 1 & 0xff00) + ((color & 0xff00ff) >> 1 & 0xff00ff));
                        Clock.graphics.fillRect((particleList[p][1] >> 8) - 1, (particleList[p][2] >> 8) + 2, 7, 1);
                        Clock.graphics.fillRect((particleList[p][1] >> 8) + 2, (particleList[p][2] >> 8) - 1, 1, 7);
                    }
                    Clock.graphics.setColor(particleList[p][14]);
                    Clock.setColorArgb(particleList[p][14]);
                    break;
                }
                // fade grows with frame time; a frameDelta below 8 gives fade 0 and leaves the
                // colour unchanged.
                int fade = Clock.frameDelta >> 3;

                    // Bit 0x40 moves each channel of slot 14 toward slot 15 by (current * 64 +
                    // target * fade) / (fade + 64), masked back into its byte. With fade 64, a
                    // blue of 0 heading toward 200 becomes 100 in one frame.
                    if ((type & 0x40) != 0) //fade the current colour towards the target colour
                    particleList[p][14] = (((color & 0xff) << 6) + (targetColor & 0xff) * fade) / (fade + 64) + (((((color & 0xff00) << 6) + (targetColor & 0xff00) * fade) / (fade + 64))
                                                      & 0xff00) + ((((color & 0xff0000) << 6) + (targetColor & 0xff0000) * fade) / (fade + 64) & 0xff0000);
            }
        }

        // Runs only when a pointer effect exists, selectedBooster is not negative and cheatOn is set.
        if (pointerEffect != null && selectedBooster >= 0 && cheatOn)
        {    pointerEffect.draw(); }
    }

    /**
     * Fills the scratch row as a type 2 command with none of the shadow, fade or buffer bits set.
     * Slots 4 and 5, which carry the step in enqueueMove, are zero here, and slot 10 gets 2560.
     */
    private static void enqueueDraw(int x, int y, int size,
            int variant, int endColor, int lifetime, int rate,
            int delay, int phase, boolean flag, int layer, int link)
    {
        emitterRow[0] = 2;
        emitterRow[1] = x;
        emitterRow[2] = y;
        emitterRow[3] = lifetime;
        emitterRow[4] = 0;
        emitterRow[5] = 0;
        emitterRow[6] = 0;
        emitterRow[7] = 0;
        emitterRow[8] = 0;
        emitterRow[9] = 0;
        emitterRow[10] = 2560;
        // Slot 11 is zeroed here and overwritten with phase below, so phase is the value addEmitter
        // receives.
        emitterRow[11] = 0;
        emitterRow[12] = rate;
        emitterRow[13] = 0;
        emitterRow[14] = 0;
        emitterRow[15] = endColor;
        emitterRow[19] = (flag ? 1 : 0);
        emitterRow[16] = size;
        emitterRow[17] = variant;
        emitterRow[11] = phase;
        emitterRow[18] = delay;
        emitterRow[21] = layer;
        emitterRow[22] = link;
        addEmitter(emitterRow);
    }

    /**
     * Same as enqueueDraw, with the link fixed at -1.
     */
    private static void enqueueDrawTimed(int x, int y, int size,
            int variant, int endColor, int lifetime, int rate,
            int delay, int phase, boolean flag, int layer)
    {
        enqueueDraw(x, y, size, variant, endColor, lifetime, rate, delay, phase, flag, layer, -1);
    }

    /**
     * Handles one event for whichever screen screenId names. Each screen branch switches on the
     * event code: 0 enter, 1 tick, 2 paint, 3 exit, 4 and 5 pause and resume, 6 keyboard. Many
     * screens hand the event to their own handler. Screens move on only through switchScreen, and
     * several chain through screen 4. For example, screen 2 sets defaultOption to 3 and switches
     * to 4, and screen 4 later switches to defaultOption. Events a screen does not list are
     * ignored.
     */
    private void handleScreenEvent(int event) {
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
                            setPageRange((menuIds = new int[]{2, 17, 15, 11, 23, 29, 33, 25}).length, menuIds.length);
                            // Priority 2, a false initState and a false flag are the same triple
                            // that screens 8 and 9 apply on exit.
                            setScreenState(43, (byte) 2);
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
                                    saveGame();
                                    break;
                                case 42:
                                    bonusHundreds += 100;
                                    saveGame();
                                    break;
                                case 43:
                                    bonusThousands += 1000;
                                    saveGame();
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
                                    // Frame 83 switches to previousScreen, the screen stored before
                                    // the cheat menu opened.
                                    switchScreen(previousScreen);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6: { // keyboard
                            int key = Clock.pollKey();
                            // With eight options half is 4. Left jumps back 5 only when menuIndex2
                            // is above 4, and right jumps forward 5 only when it is below 4, so a
                            // jump never crosses either end.
                            int half = menuIds.length >> 1;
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
                                    if (menuIndex2 > half) {
                                        stepBackwardBy(half + 1);
                                    }
                                    break;
                                case 4:
                                case 12:
                                    if (menuIndex2 < half) {
                                        stepForwardBy(half + 1);
                                    }
                                    break;
                                case 5:
                                case 11:
                                case 18: {
                                    // The visible row plus the scroll offset gives the index into
                                    // menuIds. For example, with cursor 2 and scroll 3 the id at
                                    // index 5 is sent.
                                    int option = menuIndex2 + selectedRow;
                                    pressFrame(43, menuIds[option]);
                                    break;
                                }
                                case 19:
                                    pressFrame(43, 6);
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
                            // Banks are sized first and then filled; bank 0 always takes bankVariant0
                            // as its variant, and banks B, C, A and D take their own ids.
                            SpriteSheet.initBanks(bankCount);
                            SpriteSheet.setBank(0, bankVariant0);
                            SpriteSheet.setBank(bankIdB, bankVariantB);
                            SpriteSheet.setBank(bankIdC, bankVariantC);
                            SpriteSheet.setBank(mapGapB, bankVariantA);
                            SpriteSheet.setBank(bankIdD, bankVariantD);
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
                // Screen 2 shows splashSheet until cancelFlag is set and screenTime passes
                // 3000, then goes to screen 4 with startupLoadSteps and a follow-up screen of 3.
                case 2:
                    switch (event) {
                        case 0: // enter
                            // The layer is created between beginLoad("/4") and endLoad, the
                            // same bracket used around the other loads in this method.
                            Clock.beginLoad("/4");
                            splashSheet = createLayerSimple(0, 1, true, true);
                            Clock.endLoad();
                            sceneChanged = true;
                            loadSteps = splashLoadSteps;
                            resetLayout();
                            break;
                        case 1: // tick
                            pollKey();
                            if (!cancelFlag) {
                                runStep();
                            } else if (screenTime > 3000) {
                                defaultOption = 3;
                                loadSteps = startupLoadSteps;
                                switchScreen(4);
                            }
                            break;
                        case 2: // paint
                            if (sceneChanged || Clock.pressed) {
                                sceneChanged = false;
                            }
                            // Subtraction binds tighter than >>, so each coordinate is half the
                            // leftover space. A 240-wide screen and a 200-wide frame give x = 20.
                            splashSheet.paintFrame(Clock.graphics, 0, Clock.screenWidth - splashSheet.getFrameWidth(0) >> 1, Clock.screenHeight - splashSheet.getFrameHeight(0) >> 1, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                // Screens 3, 5, 7, 10, 11 and 12 pass every event to a dedicated handler.
                case 3:
                    updateSoundQuestion(event);
                    break;
                // Screen 4 works through loadSteps. When active and cancelFlag are set it
                // switches to defaultOption, so the screen that sends control here chooses where
                // control goes next.
                case 4:
                    switch (event) {
                        case 0: // enter
                            splashDrawn = false;
                            // Bank 1 and sprites 5, 0 and 2 are prepared on every entry. Exit
                            // removes sprite 1 again.
                            ensureSprite(1);
                            ensureSprite(5);
                            ensureSprite(0);
                            ensureSprite(2);
                            // bankIdC is selected for every list except startupLoadSteps.
                            if (loadSteps != startupLoadSteps) {
                                refreshBank(bankIdC);
                            }
                            backgroundStale = true;
                            eventTimeLeft = 0;
                            bannerEvent = 0;
                            cooldown = 0;
                            progressStartStep = 0;
                            clearLastMoveIds();
                            Actor.unlinkAll();
                            clearParticles(false);
                            resetLayout();
                            Clock.resetTimer();
                            initKeyMappings();
                            if (splashSheet == null) {
                                refreshLayoutCache(17);
                            }
                            if (onPuzzleBoard) {
                                onPuzzleBoard = false;
                            }
                            blinkActive = true;
                            // Field 2 of frame 3 in layout 17 returns to its baseline. Tick
                            // recomputes that same field as progress, so each visit starts from
                            // the stored value.
                            if (spriteData[17] != null) {
                                setFrameValue(17, 3, 2, pristineFrames[17][3][2]);
                            }
                            break;
                        case 3: // exit
                            removeSprite(1);
                            break;
                        case 1: // tick
                            // && binds tighter than ||, so this holds at cursor entry 47 of
                            // startupLoadSteps or at entry 29 of defaultMenu; past the list's end it
                            // never holds.
                            if (cursor < loadSteps.length && (loadSteps == startupLoadSteps && loadSteps[cursor] == 47 || loadSteps == defaultMenu && loadSteps[cursor] == 29)) {
                                if (isAnyPlaying() || soundPending) {
                                    stopPlayback();
                                }
                                // Inside this branch the list is startupLoadSteps or defaultMenu, so
                                // soundPending is cleared only for startupLoadSteps.
                                if (loadSteps == cityLoadSteps || loadSteps == startupLoadSteps || loadSteps == rowOffsets2) {
                                    soundPending = false;
                                }
                            }
                            barOffset = 0;
                            // All tick work below runs only while frameCount is zero.
                            if (frameCount == 0) {
                                boolean showingItems = loadSteps == startupLoadSteps;
                                runStep();
                                // Entries below 5 end the tick right after runStep, with no
                                // progress update and no switch away.
                                if (cursor < loadSteps.length && loadSteps[cursor] < 5) {
                                    break;
                                }
                                if (showingItems) {
                                    // On the startupLoadSteps list, layout 17's targets are refreshed
                                    // only after Clock.frameDelta reaches 2000 and cursor has passed
                                    // 10.
                                    if (Clock.frameDelta >= 2000 && cursor > 10) {
                                        refreshTargets(17, !inputLocked);
                                    }
                                } else if ((cooldown -= Clock.frameDelta) < 0) {
                                    cooldown = 0;
                                }
                                if (spriteData[17] == null) {
                                    progressStartStep = cursor;
                                } else {
                                    if (loadSteps == defaultMenu && cursor <= 5) {
                                        startEffectNow(4, false);
                                    }
                                    // Progress maps the span from progressStartStep to loadStepCount onto
                                    // layout 17's frame 6 field 6. With that field at 120,
                                    // loadStepCount 10, progressStartStep 4 and cursor 7: span 6, step 20,
                                    // stored value 60 plus the baseline.
                                    int span = loadStepCount - progressStartStep;
                                    int step = getFrameValue(17, 6, 6) / span;
                                    setFrameValue(17, 3, 2, (cursor - progressStartStep) * step + pristineFrames[17][3][2]);
                                }
                                // A hidden screen never switches. defaultOption goes back to -1,
                                // so the next caller must set it again.
                                if (active && cancelFlag && !hidden) {
                                    // Only with guideActive on, gameMode 1, guideStep 6 and a
                                    // target of screen 19 does advanceGuide run before the switch.
                                    if (guideActive && gameMode == 1 && guideStep == 6 && defaultOption == 19) {
                                        advanceGuide();
                                    }
                                    switchScreen(defaultOption);
                                    active = false;
                                    defaultOption = -1;
                                }
                            }
                            break;
                        case 2: // paint
                            // While layout 17 is loaded it is drawn (except when previousScreen is
                            // 2) and the full-redraw request is consumed. Without it, splashSheet
                            // is drawn centred once per visit.
                            if (spriteData[17] != null) {
                                if (previousScreen != 2) {
                                    drawLayerAtOrigin(17);
                                }
                                blinkActive = false;
                            } else if (!splashDrawn) {
                                splashSheet.paintFrame(Clock.graphics, 0, Clock.screenWidth - splashSheet.getFrameWidth(0) >> 1, Clock.screenHeight - splashSheet.getFrameHeight(0) >> 1, 0);
                                splashDrawn = true;
                            }
                            break;
                        case 4: // pause
                            // Pausing sets backgroundStale and clears hidden; resuming sets hidden, which
                            // holds back the switch in tick.
                            backgroundStale = true;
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
                    updateDialogueScreen(event);
                    break;
                case 7:
                    handleCatalogueEvent(event);
                    break;
                // Screen 8 is a three-option panel on layout 18 with two toggles, effectReady and
                // animOn, that control sound playback.
                case 8:
                    switch (event) {
                        case 0: // enter
                            // Installs option ids 4, 10 and 22 and a page range of 3 before layout
                            // 18 is initialised.
                            setPageRange((menuIds = new int[]{4, 10, 22}).length, menuIds.length);
                            initState(18, true, true);
                            // Priority 0 is applied before the entry reset and frame restore, then
                            // raised to 1 once the layout is shown.
                            setScreenState(18, (byte) 0);
                            resetEntry(18);
                            restoreFrames(18);
                            setFlag(18, true);
                            setScreenState(18, (byte) 1);
                            blinkActive = true;
                            break;
                        case 3: // exit
                            setScreenState(18, (byte) 2);
                            initState(18, false, false);
                            setFlag(18, false);
                            break;
                        case 1: // tick
                            // While exit is requested the HUD is turned off; otherwise an unlocked
                            // input turns it on. Input is reset in both cases.
                            if (exitRequested) {
                                decayTimersA();
                                updateBarOffsets(false);
                            } else if (!inputLocked) {
                                decayTimersA();
                                updateBarOffsets(true);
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
                                    openDialog(2, shapeArabicText(40), shapeArabicText(531));
                                    break;
                                case 66:
                                    openSupportUrl();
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
                            if (menuIndex2 == 0) {
                                setFrameValue(18, 3, 11, 1);
                                setFrameValue(18, 2, 11, 0);
                            } else if (menuIndex2 == 1) {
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
                                    setFrameValue(18, 7 + menuIndex2 * 6, 9, 1);
                                    stepBackward();
                                    break;
                                case 2:
                                case 14:
                                    setFrameValue(18, 7 + menuIndex2 * 6, 9, 1);
                                    stepForward();
                                    break;
                                case 5:
                                case 11: {
                                    int option = menuIndex2 + selectedRow;
                                    // Confirm sends the id of the selected row, taken from ids 4,
                                    // 10 and 22.
                                    pressFrame(18, menuIds[option]);
                                    break;
                                }
                                case 19:
                                    pressFrame(18, 26);
                                    break;
                                default:
                                    break;
                            }
                            highlightAll(18);
                            if (menuIndex2 < 2) {
                                setFrameValue(18, 7 + menuIndex2 * 6, 9, 3);
                            }
                            break;
                        case 2: // paint
                            // The backdrop is drawn only on a full-redraw request; layer 18 and
                            // both toggle labels are drawn every frame.
                            if (blinkActive) {
                                sprites3[0].paintFrame(Clock.graphics, 0, 0, 0, 0, 0);
                                blinkActive = false;
                            }
                            drawLayerAtOrigin(18);
                            if (effectReady) {
                                drawFrameAtOrigin(18, 6);
                                // The toggle is shown by activating one of two frames and drawing
                                // "I" or "0".
                                drawText("I", 18, 9);
                            } else {
                                drawFrameAtOrigin(18, 5);
                                drawText("0", 18, 8);
                            }
                            if (animOn) {
                                drawFrameAtOrigin(18, 12);
                                drawText("I", 18, 14);
                            } else {
                                drawFrameAtOrigin(18, 11);
                                drawText("0", 18, 15);
                            }
                            break;
                        case 4: // pause
                            hidden = false;
                            break;
                        case 5: // resume
                            hidden = true;
                            // Resuming hides the screen and then runs stopAllChannels.
                            stopAllChannels();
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
                            setScreenState(35, (byte) 0);
                            resetEntry(35);
                            setFlag(35, true);
                            setScreenState(35, (byte) 1);
                            // The panel is refreshed on entry, on every paint and on pause, so its
                            // content follows state changes without extra calls.
                            renderEntities();
                            break;
                        case 3: // exit
                            setScreenState(35, (byte) 2);
                            initState(35, false, false);
                            setFlag(35, false);
                            break;
                        case 1: // tick
                            if (exitRequested) {
                                decayTimersA();
                                updateBarOffsets(false);
                            } else if (!inputLocked) {
                                decayTimersA();
                                updateBarOffsets(true);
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
                                    pressFrame(35, 5);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2: // paint
                            renderEntities();
                            drawLayerAtOrigin(35);
                            break;
                        case 4: // pause
                            renderEntities();
                            playEffect(16);
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    updateConfirmDialog(event);
                    break;
                case 11:
                    handleEndNoticeEvent(event);
                    break;
                case 12:
                    handlePauseMenu(event);
                    break;
                case 13:
                    switch (event) {
                        case 0: // enter
                            resetLevel();
                            break;
                        case 1: // tick
                            updateFrame2();
                            break;
                        case 2: // paint
                            paintFrame();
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
                            // The board's context keeps its layouts (inputTable: 9, 13, 19, 22, 50..64)
                            // until the loader leaves it again.
                            onPuzzleBoard = true;
                            // Banks 10 and 5 are loaded inside the "/2" scene bracket before any
                            // board state is reset.
                            Clock.beginLoad("/2");
                            ensureSprite(10);
                            ensureSprite(5);
                            Clock.endLoad();
                            loaded = false;
                            bonusIndex = 0;
                            idleTicks = 0;
                            tickCounter = 0;
                            animating2 = false;
                            // A pending newLevelPending sets state 0, initialises the level once and
                            // leaves startEffectPending set, so effect 14 plays further down in this
                            // entry.
                            if (newLevelPending) {
                                setState(0, false, true);
                                initLevel();
                                newLevelPending = false;
                                startEffectPending = true;
                            }
                            // Layouts 25, 19, 22, 24 and 41 are all initialised on each entry.
                            initState(25, true, true);
                            initState(19, true, true);
                            initState(22, true, true);
                            initState(24, true, true);
                            initState(41, true, true);
                            backgroundStale = true;
                            if (cachedSprites[10] == null) {
                                Clock.beginLoad("/2");
                                cachedSprites[10] = createLayer(10, -1, true, false, false);
                                Clock.endLoad();
                            }
                            // Coming back from screen 12 keeps the run state and the loaded level;
                            // any other origin clears it.
                            if (previousScreen != 12) {
                                levelReady = false;
                                bannerShown = false;
                                bombCharges = 0;
                                booster3Armed = false;
                                armedSlots = null;
                                bombMeter = BOMB_METER_EMPTY;
                            }
                            prepareBoard(true);
                            if (previousScreen != 12) {
                                // Levels map to layouts by offset, so level 2 loads layout 3.
                                // Field 18 of frame stageRow names the stage phase, where zero means
                                // none.
                                refreshLayoutCache(1 + levelNumber);
                                if ((currentPhase = getFrameValue(1 + levelNumber, stageRow, 18)) != 0) {
                                    phaseOption = 0;
                                    autoPlay = false;
                                    stageScore = 0;
                                    initState(13, true, true);
                                    // Phase n loads layout 49 + n, so phase 3 gives 52, plus
                                    // layout 48. stageTimer is set to that layout's frame count.
                                    refreshLayoutCache(stageProgress = 50 + currentPhase - 1);
                                    refreshLayoutCache(48);
                                    stageTimer = spriteData[50 + currentPhase - 1].length;
                                    restoreFrames(stageProgress);
                                    // Counts the frames whose field 0 equals 416 into stageScore
                                    // before applyBonuses runs.
                                    for (int i = 0; i < stageTimer; i++) {
                                        switch (spriteData[stageProgress][i][0]) {
                                            case 416:
                                                stageScore++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    applyBonuses();
                                    animStep = 0;
                                }
                            }
                            optionListFocused = false;
                            if (newLevelPending && activeSlotCount > 0) {
                                optionListFocused = true;
                            }
                            updateOptionListMenu();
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
                            if (guideActive) {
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
                                // Field 3 is first restored from pristineFrames and then offset, so
                                // re-entering the screen does not add the shift twice.
                                setFrameValue(22, frame, 3, pristineFrames[22][frame][3]);
                                setFrameValue(22, frame, 3, getFrameValue(22, frame, 3) + offset);
                            }
                            // A phase already past 0 on entry shows the bonus at once.
                            if (phase2 > 0) {
                                bonusShown = true;
                            }
                            blinkActive = true;
                            repaintCount = 0;
                            if (startEffectPending) {
                                playEffect(14);
                                startEffectPending = false;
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
                                Clock.beginLoad("/2");
                                SpriteSheet layer = createLayer(10, -1, true, true, false);
                                messageBox = new SpriteAnimator(layer, 0, 0);
                                Clock.endLoad();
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
                                clearParticles(false);
                            }
                            break;
                        case 1: { // tick
                            // With the auto special, frames 14–19 are lit. Frame 20 + k is lit
                            // once bombMeter exceeds 8k, for k up to 10, and frame 31 from 100.
                            // Example: bombMeter 25 lights frames 20–23.
                            if (hasAutoSpecial) {
                                for (int frame = 20; frame <= 31; frame++) {
                                    setFrameValue(22, frame, 11, 0);
                                }
                                setFrameValue(22, 11, 9, 1);
                                for (int frame = 14; frame <= 19; frame++) {
                                    setFrameValue(22, frame, 11, 1);
                                }
                                for (int frame = 20; frame < 31; frame++) {
                                    // << binds tighter than >, so this is bombMeter > (frame - 20)
                                    // * 8.
                                    if (bombMeter > frame - 20 << 3) {
                                        setFrameValue(22, frame, 11, 1);
                                    }
                                }
                                if (bombMeter >= BOMB_METER_FULL) {
                                    setFrameValue(22, 31, 11, 1);
                                }
                            } else {
                                setFrameValue(22, 11, 9, 0);
                                for (int frame = 12; frame <= 31; frame++) {
                                    setFrameValue(22, frame, 11, 0);
                                }
                            }
                            // Frame 35 shows the ammo[3] count, and the label is blanked when that
                            // count is zero and booster3Armed is off.
                            if (hasSpecialThree) {
                                setLabel(22, 35, "" + ammo[3]);
                                if (ammo[3] == 0 && !booster3Armed) {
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
                            if (booster3Armed) {
                                setFrameValue(22, 40, 9, 1);
                            } else {
                                setFrameValue(22, 40, 9, 0);
                            }
                            // Field 3 of frames 11–35 returns to its baseline every tick.
                            for (int frame = 11; frame <= 35; frame++) {
                                setFrameValue(22, frame, 3, pristineFrames[22][frame][3]);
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
                            // Ticks since initLevel: the board's cell phases and its settling run from the second on.
                            bonusTicks++;
                            cheatOn = false;
                            // In normal play the level timer only runs while the board is empty.
                            // Otherwise it counts down and fires checkTimer in two windows:
                            // eventTimeLeft 7200 less a delta of 300 gives 6900, which calls
                            // checkTimer(true).
                            if (!gameOver2 && bannerEvent != 448) {
                                if (isBoardEmpty() && (eventTimeLeft -= Clock.frameDelta) <= 0) {
                                    eventTimeLeft = 0;
                                    bannerEvent = 0;
                                }
                            } else if (eventTimeLeft > 0) {
                                if ((eventTimeLeft -= Clock.frameDelta) < 0) {
                                    eventTimeLeft = 0;
                                    bannerEvent = 0;
                                }
                                if (6500 < eventTimeLeft && eventTimeLeft <= 7000) {
                                    checkTimer(true);
                                } else if (eventTimeLeft >= 0 && eventTimeLeft <= 500) {
                                    checkTimer(false);
                                }
                            } else {
                                bannerEvent = 0;
                                eventTimeLeft = 0;
                            }
                            int previousPhase = phase2;
                            // Timers and the HUD advance only while input is unlocked;
                            // exitRequested decides whether the HUD is turned off or on.
                            if (exitRequested) {
                                if (!inputLocked) {
                                    tickTimers();
                                    updateBarOffsets(false);
                                }
                            } else if (!inputLocked) {
                                tickTimers();
                                updateBarOffsets(true);
                            }
                            // previousPhase detects the first tick on which phase2 leaves 0, so
                            // the cooldown update and beginAutoPlay run once per round.
                            if (phase2 > 0 && previousPhase == 0) {
                                updateCooldown();
                                beginAutoPlay();
                            }
                            // Phases 1–4 rebuild the board, keep selectedSlot equal to stageRow and
                            // refresh layout 22's targets each tick.
                            if (phase2 > 0 && phase2 < 5) {
                                prepareFrame();
                                updateBoard();
                                if (selectedSlot != stageRow) {
                                    selectedSlot = stageRow;
                                }
                                refreshTargets(22, !inputLocked);
                                drawUnlockIcons();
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
                                        if (pollKey() == 19 && !inputLocked) {
                                            selection = 0;
                                        }
                                        if (guideActive && selection == 0) {
                                            selection = -1;
                                        }
                                    }
                                    drawStatusPanel();
                                    // Column frames are handled only while currentState is -1;
                                    // drawStatusPanel runs again first.
                                    if (currentState == -1) {
                                        drawStatusPanel();
                                        switch (selection) {
                                            case 90:
                                            case 91:
                                            case 92: {
                                                // Frames 90–92 map to columns 0–2, so 91 gives
                                                // column 1.
                                                int column = selection - 90;
                                                allocAmmo();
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
                                    updateBlocks();
                                    // The wait from case 23 ends once waitTimer drops below zero;
                                    // state 1 is then set between two resets and effect 2 is
                                    // queued after 500.
                                    if (timedWait && (waitTimer -= Clock.frameDelta) < 0) {
                                        clearParticles(false);
                                        setState(1, true, true);
                                        clearParticles(false);
                                        queueEffect(2, false, 500);
                                        timedWait = false;
                                    }
                                    switch (selection) {
                                        // Frame 0 sends the player through screen 4 on the
                                        // cityLoadSteps list, with screen 19 as the follow-up.
                                        case 0:
                                            restoreAmmo();
                                            loadSteps = cityLoadSteps;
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
                                    showGoalsPopup();
                                    setupLevelHud();
                                    if (pollKey() == 19 && !inputLocked) {
                                        startGame(true);
                                    }
                                    break;
                                case 2:
                                    updateGame();
                                    break;
                                case 5:
                                    updateOutOfMovesOffer();
                                    break;
                                // Phase 6 stops the level timer and runs one turn. It continues
                                // only below level 5 with items left, a non-negative pointsTotal
                                // and a positive stageInGroup.
                                case 6: {
                                    eventTimeLeft = 0;
                                    bannerEvent = 0;
                                    boolean canContinue = areGoalsMet() && pointsTotal >= 0;
                                    if (levelNumber < 5) {
                                        if (canContinue && stageInGroup > 0) {
                                            finishStage(true);
                                            break;
                                        }
                                        finishStage(false);
                                        break;
                                    }
                                    finishStage(false);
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
                                setFieldForType(22, 6, 12, 0);
                                switchScreen(14);
                                pointsTotal = 1;
                                blockCellCount = 0;
                                bonusPoints = 1000;
                                boardReady = true;
                                bonusTime = 0;
                                // goalsReached ends play on the next board update; the level is
                                // then finished the usual way (phase 6), as releasing it here
                                // would leave the running board without its cells.
                                goalsReached = true;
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
                                            // Vertical keys toggle optionListFocused only while there are
                                            // active slots; with none, optionListFocused is forced off. The
                                            // turn order is recomputed in both cases.
                                            if (activeSlotCount > 0) {
                                                if (!inputLocked) {
                                                    playEffect(16);
                                                }
                                                optionListFocused = !optionListFocused;
                                                updateOptionListMenu();
                                                break;
                                            }
                                            optionListFocused = false;
                                            updateOptionListMenu();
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
                                            int option = menuIndex2 + selectedRow;
                                            // Confirm in phase 0 pans layout 19 to the selected
                                            // option id.
                                            pressFrame(19, menuIds[option]);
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
                                            pressFrame(25, 55);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2: {
                                    switch (key) {
                                        case 1:
                                        case 8:
                                            // In option-list mode up calls stepForward and down
                                            // calls stepBackward, the reverse of the other menus;
                                            // autoFire marks the move.
                                            if (optionListFocused && !autoPlay) {
                                                stepForward();
                                                autoFire = true;
                                            }
                                            break;
                                        case 2:
                                        case 14:
                                            if (optionListFocused && !autoPlay) {
                                                stepBackward();
                                                autoFire = true;
                                            }
                                            break;
                                        case 5:
                                        case 11:
                                            // Confirm picks the snapped option and leaves
                                            // option-list mode; an auto-played stage pans layout 13
                                            // instead.
                                            // Only while its OK shows: a step that waits for a swap
                                            // hides it, so the press that swaps is no OK.
                                            if (optionListFocused) {
                                                int option = menuIndex2 + selectedRow;
                                                pressFrame(22, menuIds[option]);
                                                optionListFocused = false;
                                            } else if (currentPhase != 0 && autoPlay && !demoMode) {
                                                pressFrame(13, 5);
                                            }
                                            if (autoPlay && currentPhase == 3 && phaseOption == 3) {
                                                pressFrame(22, 11);
                                            }
                                            break;
                                        case 6:
                                            pressFrame(22, 7);
                                            break;
                                        case 17:
                                            // Key 17 toggles option-list mode only with no
                                            // booster3Armed, no auto-play and an empty board.
                                            // Otherwise it returns, skipping highlighting and
                                            // cursor movement.
                                            if (!booster3Armed && !autoPlay && isBoardEmpty()) {
                                                autoFire = true;
                                                optionListFocused = !optionListFocused;
                                                countFilledSlots();
                                                if (optionListFocused) {
                                                    if (autoPlay && currentPhase == 4) {
                                                        menuIds = new int[]{34};
                                                    } else if (autoPlay && currentPhase == 3) {
                                                        menuIds = new int[]{11};
                                                    } else {
                                                        // hasSpecialThree overrides hasAutoSpecial, giving
                                                        // {11, 34} rather than {11}. With neither, menuIds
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
                                                                menuIds = new int[]{11};
                                                                break;
                                                            case 2:
                                                                menuIds = new int[]{11, 34};
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    setPageRange(menuIds.length, menuIds.length);
                                                }
                                                // Leaving option-list mode clears layout 22's
                                                // highlights.
                                                if (!optionListFocused) {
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
                                            // Key 19 undoes a pending booster3Armed by refunding one
                                            // ammo[3] and setting selectedBooster to -1.
                                            if (booster3Armed) {
                                                booster3Armed = false;
                                                selectedBooster = -1;
                                                ammo[3]++;
                                                autoFire = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // In option-list mode only highlights are refreshed; the board
                                    // cursor does not move.
                                    if (optionListFocused) {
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
                                            // menuItemCount when it is non-negative.
                                            if (menuItemCount >= 0 && menuDirty) {
                                                cursorCellY -= menuItemCount;
                                            }
                                            break;
                                        case 2:
                                        case 14:
                                            targetY++;
                                            if (probeCell(targetX, targetY, true)) {
                                                cursorCellY++;
                                                break;
                                            }
                                            if (menuItemCount >= 0 && menuDirty) {
                                                cursorCellY += menuItemCount;
                                            }
                                            break;
                                        case 3:
                                        case 10:
                                            targetX--;
                                            if (probeCell(targetX, targetY, false)) {
                                                cursorCellX--;
                                                break;
                                            }
                                            // Horizontal moves use visibleRows as the jump for a
                                            // refused probe.
                                            if (visibleRows >= 0 && menuDirty) {
                                                cursorCellX -= visibleRows;
                                            }
                                            break;
                                        case 4:
                                        case 12:
                                            targetX++;
                                            if (probeCell(targetX, targetY, true)) {
                                                cursorCellX++;
                                                break;
                                            }
                                            if (visibleRows >= 0 && menuDirty) {
                                                cursorCellX += visibleRows;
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
                                            int option = menuIndex2 + selectedRow;
                                            pressFrame(41, menuIds[option]);
                                            break;
                                        }
                                        case 19:
                                            pressFrame(41, 29);
                                            break;
                                        default:
                                            break;
                                    }
                                    highlightAll(41);
                                    if (menuIndex2 == 0) {
                                        setFrameValue(41, 11, 12, 1);
                                    }
                                    break;
                                case 7:
                                    switch (key) {
                                        // In phase 7 only confirm is handled; it pans layout 24 to
                                        // id 19.
                                        case 5:
                                        case 11:
                                            pressFrame(24, 19);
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
                            // A pause opens the pause menu in phases 1–4 unless popupKind is 2 or
                            // 8. Locked input is unlocked first, and debug mode blocks the menu
                            // unless input was locked.
                            drawEnabled = true;
                            lowResolution = true;
                            if ((phase2 > 0 && phase2 <= 4 || phase2 == 2) && popupKind != 2 && popupKind != 8) {
                                if (inputLocked) {
                                    inputLocked = false;
                                    blinkActive = true;
                                    repaintCount = 0;
                                    startGame(true);
                                } else if (!guideActive) {
                                    startGame(true);
                                }
                            }
                            // Phases 1–4 end here unless input is locked and bonusCount is 6. The
                            // other phases repaint with drawBlinkEffect, fully in phases 0 and 7.
                            if (phase2 != 0 && phase2 < 5 && (!inputLocked || bonusCount != 6)) {
                                break;
                            }
                            blinkEnabled = true;
                            drawBlinkEffect();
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
                    handleCreditsEvent(event);
                    break;
                case 16:
                    handleShopEvent(event);
                    break;
                case 17:
                    handleItemEvent(event);
                    break;
                case 18:
                    updateHelpPages(event);
                    break;
                case 19:
                    handleCityEvent(event);
                    break;
                case 20:
                    updateQuestScreen(event);
                    break;
                case 21:
                    updateQuestResultScreen(event);
                    break;
                case 22:
                    processMenuEvent(event);
                    break;
                case 23:
                    updateLevelList(event);
                    break;
                case 24:
                    updateCityInfo(event);
                    break;
                case 25:
                    updateSoundOptions(event);
                    break;
                case 26:
                    updateHelpAboutMenu(event);
                    break;
                case 27:
                    updateQuestPrompt(event);
                    break;
                case 28:
                    updateBuildingUpgraded(event);
                    break;
                case 29:
                    updateNewDistrict(event);
                    break;
                case 30:
                    updateExchangeScreen(event);
                    break;
                case 31:
                    updateChapterStart(event);
                    break;
                case 32:
                    updateGroupLocked(event);
                    break;
                case 33:
                    updateChapterCard(event);
                    // This return has the same effect as a break, since nothing follows the switch
                    // inside the try.
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the level's pieces with initBoard unless the board is already ready. Every entry to
     * screen 14 clears levelReady except the return from the pause screen (12), so a resumed board
     * keeps its pieces while a new or restarted level is built afresh.
     */
    private static void prepareBoard(boolean build) {
        if (build && !levelReady) {
            // The level's layout may have been dropped by the screen switch; initBoard reads it.
            refreshLayoutCache(1 + levelNumber);
            initBoard();
            levelReady = true;
        }
    }

    /**
     * Per-tick work of phases 1–4 before the board update: the tutorial script step (updateTutorial
     * returns at once unless beginAutoPlay started it) and the score-popup sprites.
     */
    private static void prepareFrame() {
        updateTutorial();
        updateBlocks();
    }

    /**
     * Phase 1 shows goals popup 2. Its timer 2 makes the popup's OK move the board to state 2
     * (play). The popup is opened only while no popup is up and no state is pending, so it is not
     * opened again after OK and before state 2 takes over.
     */
    private static void showGoalsPopup() {
        if (!inputLocked && currentState == -1) {
            showPopup(2, false, true, false, true, false, 2, 0, 0, null, null);
        }
    }

/**
 * Keeps each layer's frames as short arrays in two tables, a live one that is changed while
 * running and a pristine one parsed once by loadFrames and copied back by the restore methods.
 * Field 0 of a frame gives its type: 1 is a sprite, 2 is text, 3 is a rectangle, 4 is a tile, 5 is
 * a gradient and 6 is a touch target that refers to type-1 and type-2 frames by the id in their
 * field 1. updateSlots fills the 20-slot sprite cache, which refreshTargets and drawFrame then
 * read. refreshTargets updates touch state and animation timers in the live frames, and drawLayer
 * draws each frame by its type. A layer must be loaded before any of the frame accessors touch it.
 */

	/**
	 * Sets a state for each of the 20 slots, releases sprites of freed slots (bit 1) and builds
	 * sprites for wanted slots (bit 2) that have none. The state pass runs only while pageIndex is
	 * 0. Each slot starts as freed if allowSlots is set and as wanted otherwise, and layer-12
	 * frame iid+i then refines it.
	 */
	private static void updateSlots() {
		int limit = 20;
		int i = 0;
		int iid = 17;                // frame-id base in layer 12 for this layout
		// With the default layout slot 0 reads frame 1 of layer 12, and otherwise it reads frame
		// 17.
		if (loadSteps == boardLoadSteps) iid = 1;
		/* slot state assignment, only while pageIndex is 0 */
		if (pageIndex == 0) {
			for (i = 0; i < limit; i++) {
				if (allowSlots) {
					slotStates[i] = 1;
				} else {
					slotStates[i] = 2;
				}
			}
			for (i = 0; i < limit; i++) {
				// When allowSlots is set, every slot is 1 and lacks bit 2, so this pass changes
				// nothing and all slots end up freed.
				if ((slotStates[i] & 2) == 0) continue;
				if (isFlagSet(12, iid + i, 7)) {
					short value = getFrameValue(12, iid + i, 8);
					if (value == 2) {
						// Value 2 replaces the whole state with 16, which drops bit 2 and leaves
						// bit 1 clear, so the slot neither gets a new sprite nor has its sprite
						// released.
						slotStates[i] = 16;
					} else if (value == 1) {
						slotStates[i] = (byte) (slotStates[i] | 8);
					} else if (value == 0) {
						slotStates[i] = (byte) (slotStates[i] | 4);
					}
				} else {
					slotStates[i] = 1;
					// Freeing the slot at animStep moves the wanted mark on by one. For example,
					// with animStep 3 and slot 3 unflagged, slot 3 becomes 1 and slot 4 becomes 2,
					// and slot 4 is examined later in the same pass. The bound keeps animStep+1
					// within the 20 entries.
					if (i == animStep && i < limit - 1) {
						++animStep;
						slotStates[animStep] = 2;
					}
				}
			}
		}
		/* release the sprites of freed slots */
		boolean needsBuild = false;
		for (i = 0; i < limit; i++) {
			if ((slotStates[i] & 1) != 0) {
				if (cachedSprites[i] != null) cachedSprites[i].release();
				cachedSprites[i] = null;
			}
			// needsBuild is set only when some wanted slot still lacks a sprite, so resource "/2" is
			// loaded only when a sprite must be built.
			if (cachedSprites[i] == null && (slotStates[i] & 2) != 0) needsBuild = true;
		}
		/* load the resource and build sprites for slots that need one */
		if (needsBuild) {
			beginLoad("/2");
			for (i = 0; i < limit; i++) {
				// Under the default layout, slots 2, 3, 5, 10 and 11 are never built and keep a
				// null sprite.
				if (loadSteps == boardLoadSteps && (i == 11 || i == 2 || i == 3 || i == 10 || i == 5)) continue;
				if (cachedSprites[i] == null && (slotStates[i] & 2) != 0) {
					boolean inEmpty;
					int frame = iid + i;
					short spriteId = getFrameValue(12, frame, 9);
					isFlagSet(12, frame, 10);
					isFlagSet(12, frame, 11);
					boolean posClockwise = isFlagSet(12, frame, 12);
					int j;
					// Sets inEmpty when slot i appears in empty, and leaves it false once the scan
					// reaches the end.
					scan: for (j = 0;; j++) {
						inEmpty = false;
						if (j >= empty.length) break scan;
						if (i == empty[j]) {
							inEmpty = true;
							break scan;
						}
					}
					cachedSprites[i] = createLayerFlagged(i, spriteId, inEmpty, false, false, posClockwise);
				}
			}
			endLoad();
		}
		// Setting pageIndex to 20 makes later calls skip the state pass and only release or build
		// sprites until pageIndex is 0 again.
		pageIndex = 20;
	}

	/*------------------------------------------------------------------
	 * releaseFrames — drops the live and pristine frames of one layer.
	 *------------------------------------------------------------------*/
	private static void releaseFrames(int layer, boolean flag) {
		if (spriteData == null && pristineFrames == null) return;
		// Nulling the layer entry makes the next loadFrames parse the records again instead of
		// restoring them.
		if (spriteData[layer] != null) {
			for (int j = 0; j < spriteData[layer].length; j++) {
				spriteData[layer][j] = null;
			}
			spriteData[layer] = null;
		}
		if (pristineFrames[layer] != null) {
			for (int j = 0; j < pristineFrames[layer].length; j++) {
				pristineFrames[layer][j] = null;
			}
			pristineFrames[layer] = null;
		}
	}

	/*------------------------------------------------------------------
	 * loadFrames — parses a layer's frame records, or restores them when
	 * the layer is already loaded.
	 *------------------------------------------------------------------*/
	private static void loadFrames(int layer, boolean flag) {
		/* Each raw frame record is read as shorts into a short[] frame,
		 * and for type-1 frames some fields are patched. */
		if (spriteData[layer] != null) {
			restoreFrames(layer);
			return;
		}
		// When flag is set, the parse is wrapped in beginLoad("/7") and endLoad, and the restore
		// path above skips both.
		if (flag) beginLoad("/7");
		byte[] data = readEntry(layer);
		int count = 0;
		// First pass counts records. Each record has a 10-byte header and then the short n at byte
		// 10, followed by (n+1)*2 more bytes, because + binds tighter than <<. For example, n=4
		// gives 10+10=20 bytes, which is 10 shorts.
		for (int j = 0; j < data.length; ) {
			count++;
			j += 10;
			j += readShort(data, j) + 1 << 1;
		}
		int pos = 0;
		spriteData[layer] = new short[count][];
		pristineFrames[layer] = new short[count][];
		for (int f = 0; f < count; f++) {
			// A record holds 6+n shorts, matching the byte size counted above, and n lands in
			// field 5, which restoreFrames and restoreFrame read back as the length.
			int wordCount = 6 + readShort(data, pos + 10);
			pristineFrames[layer][f] = new short[wordCount];
			spriteData[layer][f] = new short[wordCount];
			short[] frame = pristineFrames[layer][f];
			for (int k3 = 0; k3 < wordCount; k3++) {
				frame[k3] = readShort(data, pos);
				pos += 2;
			}
			// Type-1 records are patched in the pristine copy, so every restore keeps the patches.
			// A field-7 marker of -2 or -3 becomes bit 512 or 1024 in the animation of field 8,
			// and fields 18 and 19 gain bit 512. refreshTargets tests these bits with 1536, and
			// drawFrame clears them with -1537.
			if (frame[0] == 1) {
				short anim;
				if ((anim = frame[8]) >= 0) {
					switch (frame[7]) {
						default :
							break;
						case -2 :
							anim |= 512;
							break;
						case -3 :
							anim |= 1024;
							break;
					}
					frame[7] = 0;
					frame[8] = anim;
				}
				if ((anim = frame[18]) >= 0) {
					frame[18] = (short) (anim | 512);
				}
				if ((anim = frame[19]) >= 0) {
					frame[19] = (short) (anim | 512);
				}
				if (frame[20] >= 0) {
					frame[22] = 0;
				}
			}
		}
		restoreFrames(layer);
		if (flag) endLoad();
	}

	private static void restoreFrames(int layer) {
		/* Copies the pristine tile data back to the live spriteData. */
		for (int i = pristineFrames[layer].length - 1; i >= 0; --i) {
			// 6 plus field 5 equals the array length set by loadFrames, so the whole frame is
			// copied.
			int wordCount = 6 + pristineFrames[layer][i][5];
			for (int j = wordCount - 1; j >= 0; --j) {
				spriteData[layer][i][j] = pristineFrames[layer][i][j];
			}
		}
		// A freshly restored layer is marked clean, as refreshTargets also does after animating.
		layerDirty[layer] = 0;
	}

	/**
	 * Fields 14 and 15, which hold the animation time and the delay, are not restored here.
	 */
	private static void restoreRenderState(int layer) {
		/* Restores the sprite, frame and animation fields of type-1 frames. */
		for (int i = pristineFrames[layer].length - 1; i >= 0; --i) {
			if (spriteData[layer][i][0] != 1) continue;
			spriteData[layer][i][6] = pristineFrames[layer][i][6];
			spriteData[layer][i][7] = pristineFrames[layer][i][7];
			spriteData[layer][i][8] = pristineFrames[layer][i][8];
			spriteData[layer][i][18] = pristineFrames[layer][i][18];
			spriteData[layer][i][19] = pristineFrames[layer][i][19];
		}
	}

	/**
	 * Restores the delay field 15 of type-1 frames and field 14 of type-2 frames, and leaves every
	 * other field as it is.
	 */
	private static void restoreSelectedFields(int layer) {
		for (int i = pristineFrames[layer].length - 1; i >= 0; --i) {
			if (spriteData[layer][i][0] == 1) {
				spriteData[layer][i][15] = pristineFrames[layer][i][15];
			} else if (spriteData[layer][i][0] == 2) {
				spriteData[layer][i][14] = pristineFrames[layer][i][14];
			}
		}
	}

	private static void restoreFrame(int layer, int index) {
		/* Restores a single frame from pristineFrames onto spriteData. */
		int wordCount = 6 + pristineFrames[layer][index][5];
		for (int k = wordCount - 1; k >= 0; k--) spriteData[layer][index][k] = pristineFrames[layer][index][k];
	}

	/**
	 * Always works on layer 25, copying back only field 2 of the given frame.
	 */
	private static void resetFrameField(int layer, int index, int value) {
		spriteData[25][index][2] = pristineFrames[25][index][2];
	}

	static short getFrameValue(int layer, int index, int field) {
		/* Read a frame field. */
		return spriteData[layer][index][field];
	}

	/**
	 * Always reads layer 12, and counts a field as set only when it is exactly 1, so 2 or -1 count
	 * as unset.
	 */
	private static boolean isFlagSet(int layer, int index, int field) {
		return spriteData[12][index][field] == 1;
	}

	private static void setLabel(int layer, int index, String value) {
		/* Set the label of a type-2 frame. */
		if (spriteData[layer][index][0] != 2) return;
		labels[layer][index] = value;
	}

	/**
	 * The value is narrowed to short, so 70000 would be stored as 4464.
	 */
	static void setFrameValue(int layer, int index, int field, int value) {
		/* Set a frame field. */
		spriteData[layer][index][field] = (short) value;
	}

	private static void addFrameValue(int layer, int index, int field, int value) {
		/* Add to field 2 of a layer-25 frame. */
		spriteData[25][index][2] += (short) value;
	}

	/**
	 * Returns the first match only, so if two frames share an id the later one is never found.
	 */
	private static int findFrameIndex(int layer, int searchVal) {
		/* Return the frame index where value[1]==searchVal, or -1 if not found. */
		for (int i = 0; i < spriteData[layer].length; i++) {
			if (searchVal == getFrameValue(layer, i, 1)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns field 13 of the first enabled type-6 frame (field 8 is 1 and fields 18 and 20 are 0)
	 * that is ready, or -1. Setting createSprites makes exactly one call return -1.
	 */
	private static int findSelectableFrame(int layer) {
		if (createSprites) {
			createSprites = false;
			return -1;
		}
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] frame;
			if ((frame = spriteData[layer][i])[0] != 6) continue;
			if (frame[13] < 0) continue;
			if (frame[0] != 6 || frame[8] != 1 || frame[18] != 0) continue;
			if (frame[20] != 0) continue;
			// A frame with field 15 set to 1 fires while its state is 1, and one with field 15 set
			// to 0 fires when it is touched (state 2).
			if (frame[15] == 1 && frame[12] == 1) return frame[13];
			if (frame[15] == 0 && frame[12] == 2) return frame[13];
			if (frame[15] != 0) continue;
			/* Consume a pending pressedLayer/pressedFrame selection of this frame. */
			boolean pending = pressedLayer == layer && pressedFrame == i;
			if (!pending) continue;
			pressedLayer = -1;
			pressedFrame = -1;
			return frame[13];
		}
		return -1;
	}

	/**
	 * Uses the same checks as findSelectableFrame but returns the frame index rather than field
	 * 13, and ignores createSprites and the pending pan selection.
	 */
	private static int findFirstSelectable(int layer) {
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] frame = spriteData[layer][i];
			if (frame[0] != 6) continue;
			if (frame[13] < 0) continue;
			if (frame[0] != 6 || frame[8] != 1) continue;
			if (frame[18] != 0) continue;
			if (frame[20] != 0) continue;
			if (frame[15] == 1 && frame[12] == 1) return i;
			if (frame[15] == 0 && frame[12] == 2) return i;
		}
		return -1;
	}

	/**
	 * Writes to every frame of the given type, narrowing the value to short.
	 */
	private static void setFieldForType(int layer, int type, int field, int value) {
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] frame;
			if ((frame = spriteData[layer][i])[0] != type) continue;
			frame[field] = (short) value;
		}
	}

	/*------------------------------------------------------------------
	 * refreshTargets — updates the touch state of type-6 frames, then
	 * advances the animations of type-1 frames once per frame stamp.
	 *------------------------------------------------------------------*/
	private static void refreshTargets(int layer, boolean active) {
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] frame;
			if ((frame = spriteData[layer][i])[0] != 6) continue;
			if (frame[8] != 1 || frame[18] != 0) continue;
			// When not active, or while either bar offset is nonzero, targets are reset to state 0
			// and no release is recorded.
			if (!active || barOffset != 0 || barOffset2 != 0) {
				frame[12] = 0;
				continue;
			}
			/* Recompute the touch state. */
			boolean wasTouched = frame[12] == 2;
			boolean wasActive = frame[12] == 1;
			frame[12] = 0;
			// Fields 2, 3, 6 and 7 are passed as the touch area, and a hit sets state 2.
			if (isTouchInArea(frame[2], frame[3], frame[6], frame[7])) {
				turnEnded = false;
				frame[12] = 2;
				backgroundStale = true;
			} else if (wasTouched && frame[12] != 2 || wasActive && frame[12] == 0) {
				turnEnded = false;
				backgroundStale = true;
			}
			if (!(wasTouched && frame[12] != 2 || wasActive && frame[12] == 0)) continue;
			/* Remember the released frame. */
			for (int k = 0; k < 4; k++) {
				if (releasedTargets[layer][k] == -1) {
					releasedTargets[layer][k] = (short) i;
					break;
				}
			}
		}
		/* Update real-time frame animation. */
		int acc = 0;
		// The touch loop runs on every call, but animation advances at most once per Clock.tickCount
		// for each layer.
		if (lastUpdateFrame[layer] == Clock.tickCount) return;
		lastUpdateFrame[layer] = Clock.tickCount;
		try {
			int j = 0;
			for (j = 0; j < spriteData[layer].length; j++) {
				short[] frame;
				short anim;
				if ((frame = spriteData[layer][j])[0] != 1) continue; /* only type-1 frames carry a sprite */
				// Field 6 is the sprite slot, and a negative value means the frame has no sprite.
				if ((anim = frame[6]) < 0) continue;
				// As in drawFrame, layers 37 and 39 take slots from 20 on from backdrop.
				SpriteSheet sheet = (layer == 37 || layer == 39) && anim >= 20 ? backdrop[anim - 20] : cachedSprites[anim];
				int frameIdx = frame[7];
				short animWasType;
				// Field 18, when not negative, overrides the animation in field 8, and animWasType
				// remembers whether the override was used.
				anim = animWasType = frame[18];
				if (anim < 0) anim = frame[8];
				if (anim < 0 || sheet == null) continue;
				int length;
				// Field 14 carries the time left over from the last update, and frameDelta is added
				// to it.
				acc = frame[14] + frameDelta;
				// Animations with bit 512 or 1024 stop at their last frame instead of wrapping.
				// For example, 515 & -1537 gives animation 3. Each frame lasts animTimeScale times the
				// canvas value for that frame.
				if ((anim & 1536) != 0) {
					int animType = anim & -1537;
					length = sheet.getAnimLength(animType);
					for (; frameIdx < length - 1; frameIdx = (frameIdx + 1) % length) {
						int timeInterval = animTimeScale * sheet.getAnimFrameTime(animType, frameIdx);
						if (acc < timeInterval) break;
						acc -= timeInterval;
					}
					frame[7] = (short) frameIdx;
					// At the last frame, an override in field 18 is dropped to -1 and the frame
					// and time restart, so field 8 plays next. Otherwise field 13 is set to 1,
					// which makes drawFrame skip a finished bit-1024 animation.
					if (frameIdx >= length - 1) {
						if (animWasType >= 0) {
							frame[18] = -1;
							frameIdx = 0;
							acc = 0;
							frame[7] = 0;
						} else {
							frame[13] = 1;
						}
					}
				} else {
					length = sheet.getAnimLength(anim);
					int timeInterval = animTimeScale * sheet.getAnimFrameTime(anim, frameIdx);
					// Looping animations wrap modulo length and advance at most 20 frames per
					// update, keeping any remaining time in acc.
					for (int k = 20; acc >= timeInterval; ) {
						acc -= timeInterval;
						frameIdx = (frameIdx + 1) % length;
						timeInterval = animTimeScale * sheet.getAnimFrameTime(anim, frameIdx);
						if (--k <= 0) break;
					}
					frame[7] = (short) frameIdx;
				}
				frame[14] = (short) acc;
			}
			// The layer is marked clean only when every frame was processed without an exception.
			layerDirty[layer] = 0;
		} catch (Exception ex) {
			/* errors in the animation data are ignored */
		}
	}

	/**
	 * Skipped while menuOpen is set. Each row is cleared only up to its first -1, which works
	 * because entries are always filled from the front.
	 */
	private static void resetTables() {
		if (menuOpen) return;
		for (int num = 0; num < 65; num++) {
			for (int k = 0; k < 4; k++) {
				if (releasedTargets[num][k] == -1) break;
				releasedTargets[num][k] = -1;
			}
		}
		for (int num = 0; num < 65; num++) {
			for (int k = 0; k < 2; k++) {
				if (linkTargets[num][k] == -1) break;
				linkTargets[num][k] = -1;
			}
		}
	}

	private static void drawButtonAtOrigin(int layer, int index) {
		drawButton(layer, index, 0, 0);
	}

	/*------------------------------------------------------------------
	 * drawButton — draws a type-6 frame: the sprite frame for its
	 * current state and the text frame it refers to.
	 *------------------------------------------------------------------*/
	private static void drawButton(int layer, int index, int tx, int ty) {
		short[] button;
		short textId;
		if ((button = spriteData[layer][index])[8] != 1) return;
		if (button[18] == 1) {
			if (button[17] > 0) drawFrame(layer, findFrameIndex(layer, button[17]), false, tx, ty);
		} else if (button[12] == 1) {
			if (button[11] > 0) drawFrame(layer, findFrameIndex(layer, button[11]), false, tx, ty);
		} else {
			if (button[10] > 0) drawFrame(layer, findFrameIndex(layer, button[10]), false, tx, ty);
		}
		if (button[14] <= 0) return;
		// The type-2 frame named by field 14 supplies a string id in field 17 when it is positive,
		// and its label otherwise.
		if ((textId = getFrameValue(layer, findFrameIndex(layer, button[14]), 17)) > 0) {
			short override = -1;
			short offset = 0;
			if (button[12] == 1) {
				override = button[16];
				offset = button[19];
			}
			// In state 1, field 16 replaces field 9 of the text frame and field 19 shifts it down.
			// Field 9 alone is put back afterwards, so the change lasts only for this draw and
			// the rest of the text frame (the y a scrolling list gave it) stays.
			short font = getFrameValue(layer, findFrameIndex(layer, button[14]), 9);
			if (override >= 0) setFrameValue(layer, findFrameIndex(layer, button[14]), 9, override);
			drawStringByIdClipped(textId, layer, findFrameIndex(layer, button[14]), tx, ty + offset, true);
			if (override >= 0) setFrameValue(layer, findFrameIndex(layer, button[14]), 9, font);
		} else {
			short override = -1;
			short offset = 0;
			if (button[12] == 1) {
				override = button[16];
				offset = button[19];
			}
			short font = getFrameValue(layer, findFrameIndex(layer, button[14]), 9);
			if (override >= 0) setFrameValue(layer, findFrameIndex(layer, button[14]), 9, override);
			drawTextBlock(labels[layer][findFrameIndex(layer, button[14])], layer, findFrameIndex(layer, button[14]), tx, ty + offset,
			              true);
			if (override >= 0) setFrameValue(layer, findFrameIndex(layer, button[14]), 9, font);
		}
	}

	private static void drawLayerAtOrigin(int layer) {
		drawLayer(layer, false, 0, 0);
	}

	/*------------------------------------------------------------------
	 * drawLayer — draws every frame of a layer by its type.
	 *------------------------------------------------------------------*/
	private static void drawLayer(int layer, boolean flag, int tx, int ty) {
		int dx = 0 + tx;
		int dy = 0 + ty;
		int count = spriteData[layer].length;
		for (int d = 0; d < count; d++) {
			switch (spriteData[layer][d][0]) {
				default :
					break;
				case 1 :
					if (spriteData[layer][d][11] == 0) break;
					drawFrame(layer, d, false, dx, dy);
					break;
				case 2 :
					if (spriteData[layer][d][18] == 0) break;
					// Field 21 set to 1 draws the label string, and otherwise a non-negative
					// string id in field 17 is drawn.
					if (spriteData[layer][d][21] == 1) {
						drawTextAligned(labels[layer][d], layer, d, dx, dy);
						break;
					}
					if (spriteData[layer][d][17] >= 0) drawStringById(spriteData[layer][d][17], layer, d, dx, dy);
					break;
				case 3 : {
					short[] arr = spriteData[layer][d];
					setClip(Clock.graphics, arr[2] + dx, arr[3] + dy, arr[6], arr[7], true);
					break;
				}
				case 4 :
					if (spriteData[layer][d][12] == 0) break;
					drawTile(layer, d, dx, dy);
					break;
				case 5 : {
					if (spriteData[layer][d][8] == 0) break;
					short[] arr = spriteData[layer][d];
					int x = arr[2] + dx;
					int y = arr[3] + dy;
					int alpha1 = arr[10] & 255;
					// Each colour is packed from the low bytes of four fields into ARGB, so 255,
					// 16, 32 and 48 give 0xFF102030.
					int color1 = alpha1 << 24 | (arr[11] & 255) << 16 | (arr[12] & 255) << 8 | arr[13] & 255;
					int alpha2 = arr[14] & 255;
					int color2 = alpha2 << 24 | (arr[15] & 255) << 16 | (arr[16] & 255) << 8 | arr[17] & 255;
					/* direction of the fill */
					int anchor = 16;
					// Values of field 9 other than 0 to 3 keep the anchor at 16.
					switch (arr[9]) {
						case 0 :
							anchor = 16;
							break;
						case 1 :
							anchor = 32;
							break;
						case 2 :
							anchor = 4;
							break;
						case 3 :
							anchor = 8;
							break;
						default :
							break;
					}
					// The plain gradient fill is used only when both end colours are fully opaque.
					if (alpha1 == 255 && alpha2 == 255) {
						fillGradient(Clock.graphics, x, y, arr[6], arr[7], color1, color2, anchor);
						break;
					}
					fillGradientAlpha(Clock.graphics, x, y, arr[6], arr[7], color1, color2, anchor);
					break;
				}
				case 6 :
					if (spriteData[layer][d][9] == 0) break;
					drawButton(layer, d, dx, dy);
					break;
			}
		}
	}

	private static void clearScreen() {
		// Covers the whole 320 by 240 area starting at the origin.
		setClip(Clock.graphics, 0, 0, 320, 240, true);
	}

	private static void drawFrameAtOrigin(int layer, int index) {
		drawFrame(layer, index, false, 0, 0);
	}

	/*------------------------------------------------------------------
	 * drawFrame — draws a type-1 frame's sprite, easing it in by its
	 * offset and waiting out its delay.
	 *------------------------------------------------------------------*/
	private static void drawFrame(int layer, int index, boolean flag, int tx, int ty) {
		int x = 0 + tx;
		int y = 0 + ty;
		int anim = 0;
		short[] frame;
		short atlasIdx = (frame = spriteData[layer][index])[6];
		short frameIdx = frame[7];
		if ((anim = frame[18]) < 0) anim = frame[8];
		int delay = frame[15];
		int offX = frame[16];
		int offY = frame[17];
		SpriteSheet sheet;
		// Only layers 37 and 39 use actors, taking slot 20 as index 0.
		if ((layer == 37 || layer == 39) && atlasIdx >= 20) {
			sheet = backdrop[atlasIdx - 20];
		} else {
			sheet = cachedSprites[atlasIdx];
		}
		if (sheet == null) return;
		// The easing offset applies only when frameCount is -1 or 1 or fadeTime is 0.
		if (frameCount == -1 || frameCount == 1 || fadeTime == 0L) {
			int num = fadeDuration - lineCounter - (int) fadeTime;
			int startX = -(offX * hurtTicks) / 100;
			int startY = -(offY * hurtTicks) / 100;
			int step;
			// A non-negative step eases using triangular sums. For example, with frameLen1 of 4
			// the total len is 10, and step 3 gives done = 3+4 = 7, so the offset is startX plus
			// 3/10 of offX. Step 0 or 1 gives just startX.
			if ((step = (num - delay) * frameCounter / 1000) >= 0) {
				int frameLen1 = (fadeDuration - lineCounter) * frameCounter / 1000;
				int len = 0;
				int done = 0;
				for (int off = 1; off <= frameLen1; off++) {
					len += off;
					if (off >= step) done += off;
				}
				x += startX + offX * (len - done) / len;
				y += startY + offY * (len - done) / len;
			} else {
				// A negative step scales startX by the share of 1..frameLen1 that is at least
				// -step.
				int frameLen1 = lineCounter * frameCounter / 1000;
				int k1 = 0;
				int done = 0;
				for (int l1 = 1; l1 <= frameLen1; l1++) {
					k1 += l1;
					if (l1 >= -step) done += l1;
				}
				x += startX * done / k1;
				y += startY * done / k1;
			}
		}
		int startDelay = delay;
		// The delay in field 15 counts down by frameDelta, stopping at 0.
		if (delay != 0) {
			delay -= frameDelta;
			if (delay < 0) delay = 0;
			frame[15] = (short) delay;
		}
		// On the call where the delay runs out, the frame is restored from the pristine copy and
		// nothing is drawn. Because the restore copies back the original delay, field 15 is then
		// zeroed again.
		if (delay == 0 && startDelay > 0) {
			restoreFrame(layer, index);
			frame[15] = 0;
			return;
		}
		if (delay != 0) return;
		// The value from getPalette is given back to setPalette at the end, so the alpha taken from
		// field 9 when field 10 is 1 affects only this draw.
		int palette = sheet.getPalette();
		if (frame[10] == 1) sheet.setPalette(frame[9]);
		// A negative animation draws part frameIdx. Otherwise the frame is drawn with the
		// animation bits cleared and shifted by offX and offY, unless it is a bit-1024 animation
		// whose finished flag (field 13) is set.
		if (anim < 0) sheet.paintFrame(Clock.graphics, frameIdx, x + frame[2], y + frame[3], 0, 0);
		else if ((anim & 1024) == 0 || frame[13] == 0)
			sheet.paintAnimFrame(Clock.graphics, anim & -1537, frameIdx, x + offX + frame[2], y + offY + frame[3], 0);
		sheet.setPalette(palette);
	}

/*
 * Draws screen elements described by spriteData entries: filled rectangles in an ARGB colour, and
 * text boxes whose fields give position, size, alignment, font size and a display mode. Every text
 * path ends in drawTextBlock, which first counts down a per-entry delay, then clips to the box and
 * picks horizontal scrolling (mode 1) or paused vertical scrolling (mode 3). drawTextAt then turns
 * the alignment codes into anchor flags for the shared fontSheets[1] renderer. The static fields
 * shownTime, blinkPhase, paused, scrollPauseStart and textOverflow keep scroll progress between
 * frames. resetLayout clears the per-entry arrays, which have length size, whenever a key map
 * becomes active.
 */

   /**
    * Fields 2 and 3 plus dx/dy give the corner, 6 and 7 the size, and 8 to 11 the alpha, red,
    * green and blue bytes. Alpha 0 draws nothing. Alpha 255 fills the rectangle. Any other alpha
    * only hands the colour to setColorArgb and draws no rectangle here. For example, alpha 128
    * with red 255 gives 0x80FF0000.
    */
   private static void drawTile(int layer, int index, int dx, int dy) {
      short[] frame;
      int left = (frame = spriteData[layer][index])[2] + dx;
      int top = frame[3] + dy;
      short width = frame[6];
      short height = frame[7];
      int alpha = frame[8] & 255;
      int red = frame[9] & 255;
      int green = frame[10] & 255;
      int blue = frame[11] & 255;
      int color = alpha << 24 | red << 16 | green << 8 | blue;
      if (alpha != 0) {
         if (alpha == 255) {
            Clock.graphics.setColor(color);
            fillRect(Clock.graphics, left, top, width, height, true);
         } else {
            setColorArgb(color);
         }
      }
   }

   private static void drawIcon(int layer, int index) {
      short textId;
      // Field 17 holds a string id; zero or a negative value means the slot has no text.
      if ((textId = getFrameValue(layer, index, 17)) > 0) {
         drawStringById(textId, layer, index, 0, 0);
      }
   }

   private static void drawMarker(int layer, int index, boolean on, int offsetX, int offsetY) {
      // The entry is always taken from group 25 whatever layer is; offsetX and offsetY are draw offsets.
      short textId = getFrameValue(25, index, 17);
      if (textId > 0) {
         drawStringByIdClipped(textId, 25, index, offsetX, offsetY, false);
      }
   }

   private static void drawStringById(int stringId, int group, int slot, int offsetX, int offsetY) {
      String str = shapeArabicText(stringId);
      drawTextBlock(str, group, slot, offsetX, offsetY, false);
   }

   private static void drawStringByIdClipped(int stringId, int group, int slot, int offsetX, int offsetY, boolean force) {
      String str = shapeArabicText(stringId);
      drawTextBlock(str, group, slot, offsetX, offsetY, force);
   }

   private static void drawText(String text, int group, int slot) {
      drawTextBlock(text, group, slot, 0, 0, false);
   }

   private static void drawTextAligned(String text, int group, int slot, int offsetX, int offsetY) {
      drawTextBlock(text, group, slot, offsetX, offsetY, false);
   }

   /**
    * Field 14 is a countdown that delays drawing. While force is false, the countdown advances
    * only if frameCount is neither -1 nor 1 and fadeTime is nonzero.
    */
   private static void drawTextBlock(String text, int group, int slot, int offsetX, int offsetY, boolean force) {
      short[] frame = spriteData[group][slot];
      int delay = frame[14];
      short animOffsetX = frame[15];
      short animOffsetY = frame[16];
      if (force || frameCount != -1 && frameCount != 1 && fadeTime != 0L) {
         int oldDelay = delay;
         if (delay != 0) {
            // For example, a countdown of 30 with frameDelta 20 becomes 10; on the next frame it
            // is clamped to 0, which triggers restoreFrame and draws the text in that same frame.
            delay -= frameDelta;
            if (delay < 0) {
               delay = 0;
            }

            frame[14] = (short)delay;
         }

         if (delay == 0 && oldDelay > 0) {
            restoreFrame(group, slot);
            frame[14] = 0;
         }

         if (delay == 0) {
            short horizontalAlign = frame[10];
            // The clip is saved so it can be handed back to setClip after drawing, since the
            // box rectangle replaces it first.
            int clipX = Clock.graphics.getClipX();
            int clipY = Clock.graphics.getClipY();
            int clipWidth = Clock.graphics.getClipWidth();
            int clipHeight = Clock.graphics.getClipHeight();
            if (frame[13] == 1) {
               SpriteSheet scroller = fontSheets[1];
               scroller.measureText(text, null);
               setClip(Clock.graphics, frame[2] + offsetX, frame[3] + offsetY,
                       frame[6], frame[7], true);
               int textWidth = SpriteSheet.textWidth;
               if (textWidth > frame[6]) {
                  // Both branches centre the text, so scrolling works on the text's centre point.
                  horizontalAlign = 1;
                  int scrollTime = shownTime;
                  if (scrollTime < 0) {
                     scrollTime = 0;
                  }

                  // text wider than its box scrolls at 50 pixels per second and wraps around
                  int scrollAmount = scrollTime * 50 / 1000;
                  // The cycle length is textWidth + box width + 50. For example, with textWidth
                  // 200 and box width 100: at shownTime 0, (0+100)%350 = 100, so offsetX = 100;
                  // at 2000 ms the scroll amount is 100, (200)%350 = 200, so offsetX = 0.
                  offsetX = offsetX - (scrollAmount + (textWidth >> 1)) % (textWidth + frame[6] + 50) + textWidth;
               } else {
                  horizontalAlign = 1;
               }
            } else if (frame[13] == 3) {
               setClip(Clock.graphics, frame[2] + offsetX, frame[3] + offsetY,
                       frame[6], frame[7], true);
               // The clip is read after setClip, so the text wraps to the box's clipped size.
               int textClipWidth = Clock.graphics.getClipWidth();
               int textClipHeight = Clock.graphics.getClipHeight();
               SpriteSheet scroller = fontSheets[1];
               short[] wrappedLines = scroller.wrapText(text, textClipWidth, false);
               int lineHeight = scroller.getLineHeight() + scroller.getLineSpacing();
               // wrappedLines[0] holds the line count, so this is the total pixel height of the
               // wrapped text.
               int totalTextHeight = wrappedLines[0] * lineHeight;
               if (totalTextHeight > textClipHeight) {
                  textOverflow = true;
                  // On first overflow the text waits 1500 ms at offset 0. After that it moves up
                  // one pixel per call. Once blinkPhase reaches the full height it returns to 0,
                  // and because paused is false again the next call starts a new pause.
                  if (blinkPhase > 0 || paused) {
                     if (System.currentTimeMillis() - scrollPauseStart > 1500L) {
                        paused = false;
                        ++blinkPhase;
                     }
                  } else {
                     blinkPhase = 0;
                     paused = true;
                     scrollPauseStart = System.currentTimeMillis();
                  }

                  if (blinkPhase >= totalTextHeight) {
                     blinkPhase = 0;
                  }
               }
            }

            drawTextAt(text, frame[2] + animOffsetX + offsetX,
                    frame[3] + animOffsetY + offsetY, frame[6],
                    frame[7], frame[11], horizontalAlign,
                    frame[9], frame[13] == 2 || frame[13] == 3,
                    frame[13]);
            // Passing the saved values back restores the clip that was in effect before this box.
            setClip(Clock.graphics, clipX, clipY, clipWidth, clipHeight, true);
         }
      }
   }

   static void drawTextSpan(String text, int x, int y, int width, int height,
                            int verticalAlign, int horizontalAlign, int extra, int fontSize, boolean wrap) {
      // Calls with animStyle 0, so neither the mode-3 top offset nor blinkPhase applies.
      drawTextAt(text, x, y, width, height, verticalAlign,
              horizontalAlign, fontSize, wrap, 0);
   }

   private static void drawTextAt(String str, int x, int y, int width, int height,
                                  int verticalAlign, int horizontalAlign, int fontSize,
                                  boolean forceWrap, int animStyle) {
      boolean hasScrollText = fontSheets != null;
      SpriteSheet scroller = null;
      if (hasScrollText) {
         scroller = fontSheets[1];
      }

      if (str != null) {
         int textX = 0;
         int textY = 0;
         int anchor = 0;
         // The anchor values are the MIDP Graphics constants TOP 16, VCENTER 2 and BOTTOM 32,
         // combined below with LEFT 4, HCENTER 1 or RIGHT 8. Mode 3 instead anchors at the top, 5
         // pixels down, so text can scroll upward from there.
         switch (verticalAlign) {
            case 0:
               anchor = 16;
               textY = y;
               if (animStyle == 3) {
                  anchor = 16;
                  textY = y + 5;
               }
               break;
            case 1:
               anchor = 2;
               textY = y + (height >> 1);
               // textOverflow is set by the mode-3 branch of drawTextBlock and is used up here:
               // only an overflowing centred block moves to the top.
               if (animStyle == 3 && textOverflow) {
                  textOverflow = false;
                  anchor = 16;
                  textY = y + 5;
               }
               break;
            case 2:
               anchor = 32;
               textY = y + height;
               if (animStyle == 3) {
                  anchor = 16;
                  textY = y + 5;
               }
         }

         switch (horizontalAlign) {
            case 0:
               anchor |= 4;
               textX = x;
               break;
            case 1:
               anchor |= 1;
               textX = x + (width >> 1);
               break;
            case 2:
               anchor |= 8;
               textX = x + width;
         }

         int oldFontSize = scroller.getPalette();
         // A negative size keeps the current font size; the old size is restored after painting
         // either way.
         if (fontSize >= 0) {
            scroller.setPalette(fontSize);
         }

         if (forceWrap) {
            // turn escaped "\n" sequences into real line breaks
            String newline = "\n";
            String escaped = "\\n";
            // After each replacement the search resumes past the inserted newline, so "a\\nb"
            // becomes "a", a line break, then "b".
            for (int index = str.indexOf(escaped); index != -1; index = str.indexOf(escaped, index + newline.length())) {
               str = new StringBuffer().append(str.substring(0, index)).append(newline)
                       .append(str.substring(index + escaped.length())).toString();
            }

            short[] wrappedLines = scroller.wrapText(str, width, false);
            if (animStyle == 3) {
               scroller.drawWrapped(Clock.graphics, str, wrappedLines, textX,
                       textY - blinkPhase, 0, -1, anchor, -1);
            } else {
               scroller.drawWrapped(Clock.graphics, str, wrappedLines, textX,
                       textY, 0, -1, anchor, -1);
            }
         } else {
            scroller.drawString(Clock.graphics, str, textX, textY, anchor);
         }

         scroller.setPalette(oldFontSize);
      }
   }

   private static boolean isLevelComplete(int layer) {
      // True when every frame whose field 0 equals 1 is locked; a group with no cells counts as
      // complete.
      for(int i = 0; i < spriteData[layer].length; ++i) {
         if (getFrameValue(layer, i, 0) == 1 && !isCellLocked(layer, i)) {
            return false;
         }
      }

      return true;
   }

   private static boolean isCellLocked(int layer, int index) {
      getFrameValue(layer, index, 0);
      // Only field 18 decides the result; the value read from field 0 above is thrown away.
      short keyType = getFrameValue(layer, index, 18);
      return keyType == -1;
   }

   private static void disableButton(int layer, int index) {
      setFrameValue(layer, index, 8, 0);
   }

   private static SpriteSheet getFont(int fontSize) {
      // Sizes 0 to 2 all map to the same font; any other size gives null.
      switch(fontSize) {
      case 0:
      case 1:
         return fontSheets[1];
      case 2:
         return fontSheets[1];
      default:
         return null;
      }
   }

   // Clears the per-entry state for the active key layout.
   private static void resetLayout() {
      cancelFlag = false;
      active = true;
      pageIndex = 0;
      cursor = 0;
      // There is one page for each entry of the active key map.
      loadStepCount = loadSteps.length;
      if (entityActive == null) {
         // Each array is created only while it is null, so it keeps the length size had when it
         // was first created.
         entityActive = new boolean[size];
      }

      if (entityFlags == null) {
         entityFlags = new int[size];
      }

      if (screenStates == null) {
         screenStates = new int[size];
      }

      if (entityOffsets == null) {
         entityOffsets = new int[size][3];
      }

      int i;
      for(i = 0; i < size; ++i) {
         entityActive[i] = false;
         entityFlags[i] = 0;
         screenStates[i] = 0;
         // Only the first two offset columns are reset; the third keeps its value.
         entityOffsets[i][0] = 0;
         entityOffsets[i][1] = 0;
      }

      for(i = 0; i < size; ++i) {
         entityActive[i] = false;
      }

      // This compares references, so menuOpen is true only when the active map is the
      // boardLoadSteps array itself, not a copy with the same contents.
      if (loadSteps == boardLoadSteps) {
         menuOpen = true;
      } else {
         menuOpen = false;
      }

   }

/*
 * Runs a step-driven loader and resource manager for the game, executing one numbered step from
 * loadSteps on each call to runStep. Each step fills or clears shared static fields: sprite and
 * tile banks, text, table data read from resources, the saved settings and progress record, and
 * the battle map with its objects. Progress is kept in cursor, so the key map decides which steps
 * run and in what order. Some steps depend on earlier ones, such as 27 before 29, 39 before 40,
 * and step 24 needing four calls. When cursor reaches loadStepCount, cancelFlag is set and Clock.endLoad is
 * called.
 */
/**
 * All state is static, so every step reads and writes the same fields, and a later step sees
 * whatever an earlier step left behind.
 */

    /** Runs the loading step at the current cursor of loadSteps. */
    private void runStep()
    {
        // Any exception from a step is caught and dropped, so a failing step still lets cursor
        // advance as usual.
        try
        {
            // Once cursor is beyond the key map, no step runs, but the cursor and completion
            // checks below still happen.
            if (cursor < loadSteps.length) {
                switch (loadSteps[cursor]) {
                    // Step 0 only marks that loading has begun.
                    case 0:
                        loadStarted = true;
                        break;
                    case 1:
                        // Resets the 65 live and pristine frame tables and the 20 cached-sprite slots, then
                        // loads frame groups 12 and 16 from resource "/7".
                        Clock.encoding = "UTF-8";
                        languageId = lifeCounter[0];
                        spriteData = new short [65][][];
                        pristineFrames = new short [65][][];
                        lastUpdateFrame = new int [65];
                        for (int i = 0;i < 65;i++) {
                            spriteData[i] = null;
                            pristineFrames[i] = null;
                            // Each slot's last update frame starts one below the current
                            // Clock.tickCount.
                            lastUpdateFrame[i] = Clock.tickCount - 1;
                            layerDirty[i] = 0;
                        }
                        cachedSprites = new SpriteSheet[20];
                        slotStates = new byte[20];
                        for (int i = 0;i < 20;i++) {
                            cachedSprites[i] = null;
                        }
                        // Every loadFrames or readObject call sits between beginLoad and endLoad
                        // on the same resource.
                        beginLoad("/7");
                        loadFrames(12, false);
                        loadFrames(16, false);
                        endLoad();
                        break;
                    case 4:
                        beginLoad("/9");
                        Clock.timeTable = (int[])Clock.readObject(0);
                        // Object 0 becomes Clock.timeTable, and object 1 is read but its result is
                        // not kept.
                        Clock.readObject(1);
                        endLoad();
                        languageId = lifeCounter[0];
                        break;
                    case 5: {
                        /** Save Record **/
                        saveRecord = Clock.readRecord("RMSHeader");
                        // The first int of the record holds the version code, and stays 0 when
                        // no record exists.
                        int recordVersion = 0;
                        if (saveRecord != null) {
                            recordVersion = Clock.readInt(saveRecord, 0);
                        }
                        // The record is used only if it exists, is exactly 316 bytes long and its
                        // stored version code equals parseVersionCode(). In every other case the
                        // defaults branch runs.
                        if (saveRecord != null && saveRecord.length == 316 && recordVersion == parseVersionCode()) {
                            // Single-byte settings: cursor positions at bytes 7 and 8, sfx at 9,
                            // music at 10, border at 64. A flag is on only when its byte is
                            // exactly 1.
                            cursorX = saveRecord[7];
                            cursorY2 = saveRecord[8];
                            musicOn = saveRecord[10] == 1;
                            endingShown = saveRecord[9] == 1;
                            languageId = saveRecord[4];
                            drawBorder = saveRecord[64] == 1;
                            bonusThousands = Clock.readInt(saveRecord, 75);
                            bonusHundreds = Clock.readInt(saveRecord, 79);
                            // The value from byte 4 is replaced whenever it differs, so after this
                            // block languageId always equals lifeCounter[0].
                            if (languageId != lifeCounter[0]) {
                                languageId = lifeCounter[0];
                            }
                            // The short at byte 5 holds the sound flags saveGame writes: bit 0 is
                            // animOn and bit 1 effectReady, so only 0 to 3 are valid.
                            switch (Clock.readShort(saveRecord, 5)) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    animOn = (saveRecord[5] & 1) != 0;
                                    effectReady = (saveRecord[5] & 2) != 0;
                                    break;
                                default:
                                    break;
                            }
                            accelY = Clock.readShort(saveRecord, 11);
                            accelZ = Clock.readShort(saveRecord, 13);
                            // ammo must be allocated before the loop below fills it.
                            allocAmmo();
                            // Ammo values start at byte 19, four bytes each. For example, the
                            // third value (index 2) is read from byte 19 + 2 * 4 = 27.
                            int recordPos = 19;
                            for (int i = 0;i < ammo.length;i++) {
                                ammo[i] = Clock.readInt(saveRecord, recordPos);
                                recordPos += 4;
                            }
                            comboTimer2 = Clock.readInt(saveRecord, 51);

                            // 64-bit little-endian value at bytes 43..50
                            startTime = saveRecord[43] & 0xff | (long)(saveRecord[44] & 0xff) << 8
                                               | (long)(saveRecord[45] & 0xff) << 16
                                               | (long)(saveRecord[46] & 0xff) << 24
                                               | (long)(saveRecord[47] & 0xff) << 32
                                               | (long)(saveRecord[48] & 0xff) << 40
                                               | (long)(saveRecord[49] & 0xff) << 48
                                               | (long)(saveRecord[50] & 0xff) << 56;
                            // lastOpenDistrict becomes the number of open locations minus one, kept at
                            // 0 or above. With locations 0, 1 and 2 open it is 2, and with none
                            // open it is 0. It counts open flags, so only location 4 being open
                            // also gives 0.
                            int lastGroup = -1;
                            for (int i = 0;i < 5;i++) {
                                groupUnlocked[i] = saveRecord[i + 83] == 1;
                                if (groupUnlocked[i]) {
                                    lastGroup++;
                                }
                            }
                            if (lastGroup == -1)
                                lastGroup = 0;
                            lastOpenDistrict = lastGroup;

                            // visited occupies bytes 88 to 192 and chatEnabled bytes 193 to 297,
                            // both 105 entries long.
                            for (int i = 0; i < 105; i++) {
                                floorVisited[i] = saveRecord[i + 88] == 1;
                                collectedItems[i] = saveRecord[i + 193] == 1;
                            }
                            // stageDone takes bytes 298 to 300, and gameMode bytes 301 to 304.
                            for (int i = 0; i < 3; i++) {
                                stageDone[i] = saveRecord[i + 298] == 1;
                            }
                            gameMode = Clock.readInt(saveRecord, 301);
                            // The eleven BattleBoard flags fill bytes 305 to 315, the last byte of
                            // the 316-byte record.
                            for (int i = 0; i < 11; i++) {
                                BattleBoard.flags[i] = saveRecord[i + 305] == 1;
                            }
                            (gameState = new MenuState()).init();
                        } else {
                            // With no usable record, the defaults are restored and a fresh
                            // MenuState is reset to stage 0.
                            resetState();
                            (gameState = new MenuState()).reset();
                            gameState.setStage(0);
                        }

                        /** Variables **/
                        Clock.tickCount = 0;
                        // The code below runs on both the restored and the default path.
                        Clock.viewWidth = Clock.screenWidth;
                        Clock.viewHeight = Clock.screenHeight;

                        (Clock.tables = new int[20][])[19] = new int[2];
                        // Of the 20 slots in Clock.tables, only 19, 9, 12 and 18 are allocated
                        // here, with 2, 3, 2 and 10 entries. Each gets initTable right after
                        // allocation, and the rest stay null.
                        Clock.initTable(19);
                        Clock.tables[9] = new int[3];
                        Clock.initTable(9);
                        Clock.tables[12] = new int[2];
                        Clock.initTable(12);
                        Clock.tables[18] = new int[10];
                        Clock.initTable(18);

                        // Clock.ready is set only after the record, the game state and the tables
                        // are all in place.
                        Clock.hiddenSeconds = 0;
                        Clock.ready = true;
                        break;
                    }
                    // Steps 6 and 12 do the same work: string block 0 from "/EN".
                    case 6:
                    case 12:
                        /** Text **/
                        loadSection("/EN", 0);
                        break;
                    case 7:
                        // Loads frame group 17 with the flag set to true, unlike the other
                        // loadFrames calls.
                        loadFrames(17, true);
                        break;
                    case 9:
                        /** Text **/
                        loadSection("/EN", 4);
                        // Step 9 loads string block 4 and sections 1 to 3 and 5 to 7 of "/EN".
                        loadSection("/EN", 1);
                        loadSection("/EN", 2);
                        loadSection("/EN", 3);
                        loadSection("/EN", 5);
                        loadSection("/EN", 6);
                        loadSection("/EN", 7);
                        break;
                    case 11: {
                        /** Sprites **/
                        int savedTick = languageId;
                        // Only index 1 of fontSheets is built; the null check below skips index 0
                        // when the cells are applied.
                        beginLoad("/6");
                        (fontSheets = new SpriteSheet [2])[1] = createLayerSimple(1, -1, false, false);
                        // Entry 3 of resource "/6" holds the cell data shared by every built
                        // fontSheets layer.
                        short []cellData = (short[])readObject(3);
                        for (int b = 0;b < fontSheets.length; b++) {
                            if (fontSheets[b] != null)
                                fontSheets[b].setCharMap(cellData);
                        }
                        endLoad();
                        // Restores the counter saved before the load, so that building the layer
                        // does not leave languageId changed.
                        languageId = savedTick;
                        break;
                    }
                    case 13:
                        /** Sprites2 **/
                        beginLoad("/7");
                        // Loads most of the frame groups from 1 to 64 in one open of "/7". Groups
                        // 10, 12, 14, 15 and 26 are not in this list.
                        loadFrames(1, false);
                        loadFrames(2, false);
                        loadFrames(3, false);
                        loadFrames(4, false);
                        loadFrames(5, false);
                        loadFrames(6, false);
                        loadFrames(7, false);
                        loadFrames(8, false);
                        loadFrames(9, false);
                        loadFrames(11, false);
                        loadFrames(13, false);
                        loadFrames(16, false);
                        loadFrames(17, false);
                        loadFrames(18, false);
                        loadFrames(19, false);
                        loadFrames(20, false);
                        loadFrames(21, false);
                        loadFrames(22, false);
                        loadFrames(23, false);
                        loadFrames(24, false);
                        loadFrames(25, false);
                        loadFrames(27, false);
                        loadFrames(28, false);
                        loadFrames(29, false);
                        loadFrames(30, false);
                        loadFrames(31, false);
                        loadFrames(32, false);
                        loadFrames(33, false);
                        loadFrames(34, false);
                        loadFrames(35, false);
                        loadFrames(36, false);
                        loadFrames(37, false);
                        loadFrames(38, false);
                        loadFrames(39, false);
                        loadFrames(40, false);
                        loadFrames(41, false);
                        loadFrames(42, false);
                        loadFrames(43, false);
                        loadFrames(44, false);
                        loadFrames(45, false);
                        loadFrames(46, false);
                        loadFrames(47, false);
                        loadFrames(48, false);
                        loadFrames(49, false);
                        loadFrames(50, false);
                        loadFrames(51, false);
                        loadFrames(52, false);
                        loadFrames(53, false);
                        loadFrames(54, false);
                        loadFrames(55, false);
                        loadFrames(56, false);
                        loadFrames(57, false);
                        loadFrames(58, false);
                        loadFrames(59, false);
                        loadFrames(60, false);
                        loadFrames(61, false);
                        loadFrames(62, false);
                        loadFrames(63, false);
                        loadFrames(64, false);
                        endLoad();
                        break;
                    case 15:
                        // Step 15 builds the sprite slots that layout 12 asks for.
                        updateSlots();
                        break;
                    case 17:
                        // Step 17 drops the step 27 panel and frees frame groups 16, 30, 31 and 32.
                        releaseGraphics();
                        releaseFrames(16, false);
                        releaseFrames(30, false);
                        releaseFrames(31, false);
                        releaseFrames(32, false);
                        break;
                    case 18:
                        loadTiles();
                        break;
                    case 22:
                        /** Text **/
                        loadSection("/EN", 2);
                        break;
                    case 23: {
                        // sprites3 is built from "/3" only while it is null. Step 34 sets it back
                        // to null, so the next step 23 rebuilds it for the current level.
                        int map = levelNumber;
                        if (sprites3 == null) {
                            beginLoad("/3");
                            if (sprites3 == null) {
                                sprites3 = new SpriteSheet [2];
                            }
                            sprites3[0] = createLayer(1, -1, false, false, false);
                            // Records the level this sprite set was built for.
                            loadedLevel = map;
                            sprites3[1] = createLayer(0, -1, true, true, true);
                            endLoad();
                        }
                        // Runs on every call, even when sprites3 already exists.
                        refreshLayoutCache(17);
                        loadSprites();
                        pauseLoaded = true;
                        break;
                    }
                    case 24: {
                        beginLoad("/1");
                        if (sprites == null) sprites = new SpriteSheet [16];

                        // Find the section
                        int part = -1;
                        // Searches the level's frame rows (index 1 + levelNumber) for the first
                        // row whose column 0 equals 408, and keeps its index in part.
                        for (int a = 0;a < spriteData[1 + levelNumber].length; a++) {
                            if (getFrameValue(1 + levelNumber, a, 0) == 408) {
                                part = a;
                                break;
                            }
                        }

                        /** Load Resticions cells **/
                        restrictions = new int[6];
                        for (int a = 0;a < restrictions.length;a++)
                            restrictions[a] = -1;
                        // The six restriction values come from columns 9 to 14 of the row found
                        // above.
                        for (int a = 0;a < 6;a++)
                            restrictions[a] = getFrameValue(1 + levelNumber, part, a + 9);
                        // The restrictions are the gem colour order that pickItem and the goals read.
                        itemValues = restrictions;
                        for (int a = 0;a < restrictions.length;a++) {
                            for (int b = 0;b < restrictions.length && restrictions[b] != a;b++) {}
                        }

                        // Build order for the sixteen sprite layers; position layersBuilt in this
                        // list gives the sprites slot filled next.
                        int []order = {6, 7, 8, 1, 9, 10, 2, 11, 12, 3, 14, 15, 4, 5, 0, 13};

                        // Sprites are loaded four per pass; the fourth pass loads the rest
                        if (loadPass == 0) loadPass = 1;
                        // Each call builds four layers. Traced from the start: pass 1 builds
                        // order[0..3] (6, 7, 8, 1), pass 2 builds 9, 10, 2, 11, pass 3 builds 12, 3,
                        // 14, 15, and pass 4 runs up to 16 and builds 4, 5, 0, 13. Step 24 must
                        // therefore run four times to fill all sixteen slots.
                        int end = layersBuilt + 4;
                        if (loadPass == 4) end = 16;
                        for (int a = layersBuilt;a < end;a++) {
                            sprites[order[a]] = createLayerSimple(order[a], -1, true, true);
                            layersBuilt++;
                        }
                        loadPass++;
                        // After the sixteenth layer, both counters go back to 0 so that a later
                        // round starts from order[0].
                        if (layersBuilt == 16) {
                            layersBuilt = 0;
                            loadPass = 0;
                        }
                        endLoad();
                        break;
                    }
                    case 26:
                        // Table 0 of "/10" is copied into stageRewards only once; later runs reuse
                        // it.
                        if (stageRewards == null) {
                            ResourceReader reader;
                            stageRewards = new int [(reader = new ResourceReader().load("/10", 0)).height][reader.width];
                            for (int i=0; i<reader.height; i++)
                                for (int j=0; j<reader.width; j++) {
                                    stageRewards[i][j] = reader.cells[i][j];
                                }
                        }
                        setState(0, false, true);
                        // Tiles are loaded only when absent, for example after step 34 has dropped
                        // levelTiles.
                        if (levelTiles == null)
                            loadTiles();
                        initLevel();
                        // Sprites 11, 2, 3 and 14 are removed unless the current screen is 12 or
                        // 14.
                        if (previousScreen != 14 && previousScreen != 12) {
                            removeSprite(11);
                            removeSprite(2);
                            removeSprite(3);
                            removeSprite(14);
                        }
                        break;
                    case 27: {
                        // The panel is made only once; while both activePanel and its graphics
                        // exist, this step does nothing.
                        if (activePanel != null && activeGraphics != null) {
                            break;
                        }
                        Bitmap panel = Bitmap.create(Clock.screenWidth, Clock.screenHeight);
                        activePanel = panel;
                        activeGraphics = panel.image.getGraphics();
                        // Fills the whole new panel with one solid colour.
                        activeGraphics.setColor(0xFF00FF);
                        activeGraphics.fillRect(0, 0, activePanel.image.getWidth(), activePanel.image.getHeight());
                        break;
                    }
                    case 28:
                        loadPackedData();
                        break;
                    case 29:
                        // background shares the panel object from step 27, so step 27 must have
                        // run before this step. If getGraphics fails, graphics keeps its previous
                        // value.
                        background = activePanel;
                        try {
                            graphics = background.image.getGraphics();
                        } catch (Exception ex) {
                        }
                        break;
                    case 31:
                        // Asks the VM to collect garbage between heavy load steps.
                        System.gc();
                        break;
                    case 34:
                        // Step 34 frees the level's resources so that the next level loads fresh.
                        clearMenu();
                        pointerEffect = null;
                        releaseGraphics();

                        // Each bank slot is cleared and then set back to its variant; the same
                        // pair of calls appears in steps 38 and 40.
                        SpriteSheet.clearBank(bankIdC);
                        SpriteSheet.setBank(bankIdC, bankVariantC);

                        SpriteSheet.clearBank(bankIdB);
                        SpriteSheet.setBank(bankIdB, bankVariantB);

                        SpriteSheet.clearBank(mapGapB);
                        SpriteSheet.setBank(mapGapB, bankVariantA);

                        SpriteSheet.clearBank(bankIdD);
                        SpriteSheet.setBank(bankIdD, bankVariantD);

                        // Dropping sprites3 makes step 23 rebuild it, and bank C is reset again
                        // afterwards.
                        if (sprites3 != null) {
                            for (int i=0;i<sprites3.length;i++) {
                                sprites3[i] = null;
                            }
                            sprites3 = null;
                            SpriteSheet.clearBank(bankIdC);
                            SpriteSheet.setBank(bankIdC, bankVariantC);
                        }
                        releaseLevel();

                        // Nulling levelTiles and clearing tilesLoaded makes step 26 call loadTiles
                        // again.
                        if (levelTiles != null) {
                            for (int i = 0; i < levelTiles.length; i++) {
                                levelTiles[i] = null;
                            }
                            levelTiles = null;
                            tilesLoaded = false;
                        }
                        break;
                    case 35:
                        loadSounds();
                        break;
                    case 38:
                        // Step 38 drops cached sprites 11, 2 and 3 and resets bank C.
                        cachedSprites[11] = null;
                        cachedSprites[2] = null;
                        cachedSprites[3] = null;
                        SpriteSheet.clearBank(bankIdC);
                        SpriteSheet.setBank(bankIdC, bankVariantC);
                        break;
                    case 39: {
                        int a;
                        // Picks the row of CoordinateTable.points. Camera mode 1 always uses row
                        // 1. Otherwise stage 1 maps to row 0, other stages map to their own
                        // number, stage -1 maps to row 4, and stage 4 switches to row 1 once
                        // MenuState.getProgress() is 45 or more. For example, stage 4 with a time
                        // of 50 gives row 1.
                        if (cityFloor == 1) {
                            a = 1;
                        } else {
                            if (gameState.getStage() == 1) {
                                a = 0;
                            } else {
                                a = gameState.getStage();
                            }
                            if (gameState.getStage() == 4) {
                                if (MenuState.getProgress() >= 45) {
                                    a = 1;
                                }
                            }
                            if (a == -1) {
                                a = 4;
                            }
                        }
                        mapX = CoordinateTable.points[a][0];
                        mapY = CoordinateTable.points[a][1];
                        // In half-size mode both coordinates are halved by a right shift; for
                        // example, 200 becomes 100.
                        if (halfSize) {
                            mapX >>= 1;
                            mapY >>= 1;
                        }
                        // The rebuilt map opens on the camera point mapX and mapY, in
                        // half-size units when zoomed out.
                        cameraX = mapX;
                        cameraY = mapY;

                        // A fresh 42-slot backdrop array is made on every run, and only slots 36,
                        // 37, 38 and 41 are filled from "/13".
                        backdrop = new SpriteSheet[42];
                        beginLoad("/13");
                        if (backdrop[36] == null) {
                            backdrop[36] = createLayerFlagged(36, -1, false, false, false, false);
                        }
                        if (backdrop[37] == null) {
                            backdrop[37] = createLayerFlagged(37, -1, false, false, false, false);
                        }
                        if (backdrop[38] == null) {
                            backdrop[38] = createLayerFlagged(38, -1, false, false, false, false);
                        }
                        if (backdrop[41] == null) {
                            backdrop[41] = createLayerFlagged(41, -1, false, false, false, false);
                        }
                        endLoad();
                        // The ground layer from "/12" is built only while none is held; step 40
                        // releases it.
                        if (groundLayer == null) {
                            beginLoad("/12");
                            groundLayer = createLayerFlagged(0, -1, false, false, false, false);
                            endLoad();
                        }

                        // Sizes 36 and 18 are halved to 18 and 9 in half-size mode.
                        SpriteAnimator.configure(320, 240, halfSize ? 18 : 36, halfSize ? 9 : 18);
                        beginLoad("/11");
                        // Each camera mode owns three consecutive entries of "/11": mode 0 reads
                        // 0, 1 and 2, and mode 1 reads 3, 4 and 5.
                        cityTiles = readEntry(0 + cityFloor * 3);
                        headerBytes = readEntry(1 + cityFloor * 3);
                        packedData = readEntry(2 + cityFloor * 3);
                        endLoad();

                        // Byte 0 forms the low half and byte 1 is shifted up 16 bits; for example,
                        // 10 and 1 give 10 | 65536 = 65546.
                        cityMapCols = packedData[0] | packedData[1] << 16;
                        cityMapRows = packedData[2] | packedData[3] << 16;
                        SpriteAnimator.initLayer(0, packedData, cityTiles, headerBytes, groundLayer, 0, 16, 0, 0, true);

                        // The battle origin is set to fixed values, and then a BattleBoard is
                        // built for the current camera mode.
                        originX = 487;
                        originY = -44;
                        canvasEngine = new BattleBoard(cityFloor);
                        break;
                    }
                    case 40:
                        // Step 40 undoes step 39: it clears BattleBoard objects, the backdrop, the
                        // bank slots, tile set 0, the map bytes and the ground layer. The backdrop
                        // loop needs step 39 to have allocated backdrop.
                        if (canvasEngine != null) {
                            int numItems = BattleBoard.occupiedEnd();
                            for (int a = 0;a < numItems;a++) {
                                BattleBoard.objects[a] = null;
                            }
                            BattleBoard.cursorSprite = null;
                            canvasEngine = null;
                        }

                        // Bank D and its actors are refreshed first; bank D is then cleared
                        // and set back to its variant further down.
                        refreshBank(bankIdD);
                        for (int a = 0;a < 42;a++) {
                            if (backdrop[a] != null) {
                                backdrop[a].release();
                                backdrop[a] = null;
                            }
                        }
                        SpriteSheet.clearBank(bankIdB);
                        SpriteSheet.setBank(bankIdB, bankVariantB);

                        SpriteSheet.clearBank(mapGapB);
                        SpriteSheet.setBank(mapGapB, bankVariantA);

                        SpriteSheet.clearBank(bankIdD);
                        SpriteSheet.setBank(bankIdD, bankVariantD);

                        SpriteAnimator.freeLayer(0);
                        cityTiles = null;
                        headerBytes = null;
                        packedData = null;

                        if (groundLayer != null) {
                            groundLayer.release();
                            groundLayer = null;
                        }
                        break;
                    case 41:
                        // Objects are read from "/14" only when BattleBoard.loadState returns
                        // false; camera mode 0 reads entry 0, and any other mode reads entry 1.
                        if (!BattleBoard.loadState()) {
                            beginLoad("/14");
                            byte [] data = readEntry(cityFloor == 0 ? 0 : 1);
                            int pos = 0;
                            int []values = null;
                            while (pos < data.length)
                            {
                                // Each record is: one type byte, two skipped bytes, a short x, a
                                // short y, a count byte, then that many shorts. A record with a
                                // count of 3 is therefore 1 + 2 + 2 + 2 + 1 + 6 = 14 bytes.
                                int type = data[pos++] & 0xFF;
                                pos += 2;
                                short x = readShort(data, pos);
                                pos += 2;
                                short y = readShort(data, pos);
                                pos += 2;
                                int len;
                                if ((len = data[pos++] & 0xff) > 0) {
                                    values = new int[len];
                                    for (int m = 0; m < values.length; m++) {
                                        values[m] = readShort(data, pos);
                                        pos += 2;
                                    }
                                }
                                // Only types 2, 3 and 6 create map objects, each placed on
                                // canvasEngine and put into mode 2; other types are skipped.
                                switch (type) {
                                    case 2:
                                    case 3:
                                    case 6: {
                                        MapObject obj = MapObject.create(canvasEngine, x, y, type, values);
                                        obj.setMode(2);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Cleared after each record, so the next record never reuses this
                                // record's values.
                                values = null;
                            }
                            endLoad();
                        }
                        break;
                    case 42:
                        // A pending wasSaved flag uses up one step 42 without saving.
                        if (wasSaved) {
                            wasSaved = false;
                            break;
                        }
                        BattleBoard.saveState();
                        break;
                    case 43:
                        // XOR with 1 toggles the mode between 0 and 1.
                        cityFloor ^= 1;
                        break;
                    case 44:
                        halfSize = !halfSize;
                        break;
                    case 45:
                        // Creates and initialises the game state only if none exists; step 46
                        // releases it and removes sprite 4.
                        if (gameState == null) {
                            (gameState = new MenuState()).init();
                        }
                        break;
                    case 46:
                        if (gameState != null) {
                            gameState.release();
                            gameState = null;
                            removeSprite(4);
                        }
                        break;
                    case 47: {
                        int[] p;
                        // Chosen by identity: while the match-three list boardLoadSteps runs the weapon list
                        // is loaded, and in any other case the ammo list.
                        if (loadSteps == boardLoadSteps) {
                            p = weaponLevels;
                        } else {
                            p = ammoLevels;
                        }
                        beginLoad("/2");
                        // Only sprites not already in the cache are loaded, all from one open of
                        // "/2".
                        for (int a = 0;a < p.length;a++) {
                            if (cachedSprites[p[a]] == null)
                                ensureSprite(p[a]);
                        }
                        endLoad();
                        break;
                    }
                    case 48:
                        // Step 48 sets up a unit wave, and step 49 clears it.
                        Unit.spawnWalkers();
                        Unit.spawnWave();
                        break;
                    case 49:
                        Unit.clearWalkers();
                        Unit.clearWave();
                        break;
                    case 50:
                        // Each table below is built from "/10" only once. For itemTable and
                        // cellValues3, only the leading rows are copied, as many as there are rows
                        // whose first cell is not -1.
                        if (itemTable == null) {
                            int length = 0;
                            ResourceReader resReader = new ResourceReader().load("/10", 2);
                            for (int i=0; i<resReader.height; i++) {
                                if (resReader.cells[i][0] != -1) length++;
                            }
                            itemTable = new int[length][resReader.width];
                            // itemGroupSizes holds four counters keyed on the values 100, 200, 300
                            // and 400 in column 5.
                            itemGroupSizes = new int[4];
                            for (int i=0; i<length; i++) {
                                for (int k=0; k<resReader.width; k++) {
                                    itemTable[i][k] = resReader.cells[i][k];
                                }
                                if (itemTable[i][5] == 100) itemGroupSizes[0]++;
                                if (itemTable[i][5] == 200) itemGroupSizes[1]++;
                                if (itemTable[i][5] == 300) itemGroupSizes[2]++;
                                if (itemTable[i][5] == 400) itemGroupSizes[3]++;
                            }
                        }
                        if (cellValues3 == null) {
                            int length = 0;
                            ResourceReader resReader = new ResourceReader().load("/10", 4);
                            for (int i=0; i<resReader.height; i++) {
                                if (resReader.cells[i][0] != -1) length++;
                            }
                            cellValues3 = new int[length][resReader.width];
                            for (int i=0; i<length; i++) {
                                // Only the first five columns are copied, even if the table is
                                // wider.
                                cellValues3[i][0] = resReader.cells[i][0];
                                cellValues3[i][1] = resReader.cells[i][1];
                                cellValues3[i][2] = resReader.cells[i][2];
                                cellValues3[i][3] = resReader.cells[i][3];
                                cellValues3[i][4] = resReader.cells[i][4];
                            }
                        }
                        // tableD takes every row but only its first three columns.
                        if (tableD == null) {
                            ResourceReader resReader;
                            tableD = new int[(resReader = new ResourceReader().load("/10", 3)).height][resReader.width];
                            for (int i=0; i<resReader.height; ++i) {
                                tableD[i][0] = resReader.cells[i][0];
                                tableD[i][1] = resReader.cells[i][1];
                                tableD[i][2] = resReader.cells[i][2];
                            }
                        }
                        break;
                    case 51:
                        beginLoad("/14");
                        // Reads both entries of "/14"; the record layout is the same as in step
                        // 41.
                        for (int i = 0;i < 2;i++) {
                            byte []data= readEntry(i==0?0:1);
                            int pos = 0;
                            int []values = null;
                            while (pos < data.length)
                            {
                                int type = data[pos++]&0xff;
                                pos += 2;
                                short x = readShort(data, pos);
                                pos += 2;
                                short y = readShort(data, pos);
                                pos += 2;
                                int len = data[pos++]&0xff;
                                if (len > 0) {
                                    values = new int[len];
                                    for (int k = 0;k < values.length;k++) {
                                        values[k] = readShort(data, pos);
                                        pos += 2;
                                    }
                                }
                                switch (type)
                                {
                                    case 7: {
                                        // Type 7 stores x and y into Unit.frames, indexed by the
                                        // third and fourth values, each narrowed to a byte.
                                        int frameIdx = (byte)values[2];
                                        int moveIdx = (byte)values[3];
                                        Unit.frames[frameIdx][moveIdx][0] = x;
                                        Unit.frames[frameIdx][moveIdx][1] = y;
                                        break;
                                    }
                                    case 8: {
                                        int side = (byte)values[3];
                                        // Type 8 stores x and y indexed by the fourth value: into
                                        // Unit.positions when read from entry 0, and into
                                        // Unit.upperStarts when read from entry 1.
                                        if (i == 0) {
                                            Unit.positions[side][0] = x;
                                            Unit.positions[side][1] = y;
                                        }
                                        else {
                                            Unit.upperStarts[side][0] = x;
                                            Unit.upperStarts[side][1] = y;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                values = null;
                            }
                        }
                        endLoad();
                        // Both cell buffers are dropped once the unit data is in place.
                        particleList = null;
                        emitterList = null;
                        break;
                    case 52:
                        particleList = null;
                        emitterList = null;
                        break;
                    case 53:
                        // Step 53 allocates fresh buffers of 225 by 22 and 50 by 23, and step 52
                        // drops them again.
                        particleList = new int[225][22];
                        emitterList = new int[50][23];
                        break;
                    case 54:
                        // Previous entities are dropped when the list is replaced.
                        entityList = new MapObject[entityCap];
                        entityCount = 0;
                        break;
                    case 55:
                        try {
                            // Pauses the loading thread for half a second; an interruption just
                            // ends the pause early.
                            Thread.sleep(500L);
                        }
                        catch (InterruptedException ex) {
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        // The cursor advances after every step, including failed ones and calls past the end of
        // the key map, until cancelFlag is set.
        if (!cancelFlag) {
            cursor++;
        }
        // For example, with loadStepCount 3 the third call brings cursor to 3, which sets cancelFlag and
        // calls Clock.endLoad. Any later call also calls Clock.endLoad again.
        if (cursor >= loadStepCount) {
            cancelFlag = true;
            Clock.endLoad();
        }
    }

    /**
     * Drops the popup item sprite that initLevel builds on cachedSprites[12] for the level's buy
     * popup; the next initLevel builds it again.
     */
    private static void clearMenu()
    {
        currentDialog = null;
    }



	static public SpriteSheet createLayer(int gfxId, int prio, boolean a, boolean b, boolean c) {
		return buildLayer(gfxId, -1, 0, 0, a, b, c, false);
	}

	static public SpriteSheet createLayerFlagged(int gfxId, int prio, boolean a, boolean b, boolean c, boolean d) {
		return buildLayer(gfxId, prio, 0, 0, a, false, false, d);
	}

	static private SpriteSheet createLayerSimple(int gfxId, int prio, boolean a, boolean b) {
		return buildLayer(gfxId, prio, 0, 0, a, b, false, false);
	}

	private static SpriteSheet buildLayer(int gfxId, int prio, int x, int y, boolean freeBuf, boolean forceDouble, boolean flip, boolean final_) {
		String path = Clock.resourcePath;
		for (int i = 0; i < scoreTable2.length && path.equals("/2"); i++) {
			if (scoreTable2[i] == gfxId) {
				return null;
			}
		}
		SpriteSheet sheet = new SpriteSheet();
		sheet.setData(Clock.readEntry(gfxId), 0);
		boolean hasPriority = (prio != -1);
		if (flip) {
			sheet.setFlag(true);
		}
		int typeMode = -1;
		currentKey = Clock.resourcePath;
		if (currentKey == "/6" && contains(bankAIds, gfxId)) {
			typeMode = 0;
		} else if (currentKey == "/1" && contains(bankBIds, gfxId)) {
			typeMode = bankIdB;
		} else if (currentKey == "/2" && contains(bankCIds, gfxId)) {
			typeMode = bankIdC;
		} else if (currentKey == "/13" && contains(bankDIds, gfxId)) {
			typeMode = bankIdD;
		}
		if (typeMode != -1) {
			freeBuf = false;
			forceDouble = false;
		}
		int dimMode = -1;
		currentKey = Clock.resourcePath;
		if (currentKey == "/13" && contains(drumNotes, gfxId)) {
			dimMode = 0;
		} else if (currentKey == "/2" && contains(drumVels, gfxId)) {
			dimMode = 0;
		}
		if (dimMode != -1) {
			freeBuf = true;
			forceDouble = true;
		}
		if (hasPriority) {
			// only the sprites whose bit is set in prio
			for (int i = 0; prio >>i != 0; i++) {
				if (((prio >>i) &1) != 0 && freeBuf) {
					sheet.setSprite(i, 0, -1, -1);
				}
			}
		} else {
			for (int i = 0; i < sheet.getPaletteCount(0); i++) {
				if (freeBuf) {
					sheet.setSprite(i, 0, -1, -1);
				}
			}
		}
		if (freeBuf && forceDouble) {
			sheet.endBuild(true);
		} else if (!forceDouble && final_) {
			sheet.endBuild(true, null);
		}
		if (typeMode != -1) {
			sheet.attachBank(typeMode);
		}
		return sheet;
	}

	static private void loadSounds() {
		background = null;
		graphics = null;
		try {
			Clock.beginLoad("/5");
			soundClips = new ByteArrayInputStream[26];
			soundTypes = new byte[26];
			for (int i = 0; i < 26; i++) {
				try {
					soundClips[i] = new ByteArrayInputStream(Clock.readEntry(i));
					soundTypes[i] = (byte) Clock.lastValue;
				} catch (Exception e2) {}
			}
		} catch (Exception e) {}
	}

	static private void closeSoundPack() {
		try {
			Clock.beginLoad("/5");
			Clock.endLoad();
		} catch (Exception e) {}
	}

	static private void loadTiles() {
		if (tilesLoaded) return;
		levelTiles = new short[119][];
		Clock.beginLoad("/8");
		int offset = 0;
		// every tile map is stored as three entries: low bytes, high bytes, dimensions
		for (int i = 0; i < 119; i++) {
			byte[] tileLow = Clock.readEntry(offset);
			byte[] tileHigh = Clock.readEntry(offset + 1);
			byte[] dims = Clock.readEntry(offset + 2);
			byte w = dims[0];
			byte h = dims[2];
			tileWidths[i] = w;
			tileHeights[i] = h;
			int sz = w * h;
			short[] tiles = new short[sz];
			for (int r = 0; r < sz; r++) {
				int low = tileLow[r] & 255;
				int high = tileHigh[r];
				tiles[r] = (short) (low + (high<<8));
			}
			levelTiles[i] = tiles;
			offset += 3;
		}
		Clock.endLoad();
		tilesLoaded = true;
	}

	private static void clampScroll(int tileId, int maxVisibleRows) {
		historyBase = 0;
		historySize = 7;
		if ((historyHead = flags[1]) >= 0) {
			historyHead = 0;
			historyBase = 0;
		}
		if (historyHead > historySize - 1) {
			historyBase = historyHead - (historySize - 1);
		}
		if (historyBase + historySize > 0) {
			historyBase = Math.max(0, 0 - historySize);
		}
	}

	static private void startFadeIn() {
		frameCount = 1;
		fadeTime = 0L;
	}

	// Steps the fade; returns true when a fade has just finished.
	static private boolean updateTransition(boolean runAction, int layer) {
		if (bulletFired && layer == -1) {
			return false;
		}
		bulletFired = true;
		if (layer == -1) {
			frameCount = 0;
			fadeTime = fadeDuration;
		}
		if (pendingAction == 0 && frameCount == 0 && fadeTime == 0L) {
			fadeTime = fadeDuration;
		}
		if (pendingAction != 0 && frameCount == 0) {
			frameCount = -1;
			if (layer != -1) {
				for (int i = 0; i < spriteData[layer].length; i++) {
					short[] cell = spriteData[layer][i];
					short target;
					if (getFrameValue(layer, i, 0) == 1 && (target = cell[19]) >= 0) {
						cell[8] = target;
						cell[14] = 0;
						cell[7] = 0;
					}
				}
			}
		}
		if (frameCount == 1) {
			fadeTime += Clock.frameDelta;
			needsRepaint = true;
			if (fadeTime > fadeDuration) {
				fadeTime = fadeDuration;
				frameCount = 0;
				return true;
			}
		} else if (frameCount == -1) {
			fadeTime -= Clock.frameDelta;
			needsRepaint = true;
			if (fadeTime <= 0L) {
				fadeTime = 0L;
				frameCount = 0;
				Clock.frameDelay = 200;
				if (runAction) {
					if (pendingAction == 5) {
						if (layer != -1) {
							restoreFrames(layer);
						}
						frameCount = 1;
					}
					if (pendingAction == 4) {
						switchScreen(pendingScreen);
					} else if (pendingAction == 1) {
						switchScreen(4);
					} else if (pendingAction == 2) {
						inputLocked = true;
						frameCount = -1;
					} else if (pendingAction == 3) {
						inputLocked = false;
						frameCount = -1;
					}
				}
				pendingAction = 0;
				return true;
			}
		}
		return false;
	}

	static private void showPopup(int layout, boolean menuFlag, boolean duck, boolean snapshot, boolean dim,
			boolean saveCurrent, int kind, int offsetX, int offsetY, String title, String text) {
		showPopup(layout, menuFlag, duck, snapshot, dim, saveCurrent, kind, offsetX, offsetY);
		messageTitle = title;
		messageText = text;
		needsRepaint = duck;
	}

	static private void openPopup(int layout, int kind) {
		showPopup(layout, true, true, false, true, false, kind, 0, 0, null, null);
	}

	static private void showPopup(int layout, boolean menuFlag, boolean duck, boolean snapshot, boolean dim, boolean saveCurrent, int kind, int offsetX, int offsetY) {
		loadFrames(25, true);
		if (saveCurrent) {
			// remember the popup being replaced so it can be reopened
			savedPopupLayout = bonusCount;
			savedPopupKind = popupKind;
		} else {
			savedPopupLayout = -1;
			savedPopupKind = -1;
		}
		inputLocked = true;
		bonusCount = layout;
		menuFlagA = menuFlag;
		ducking = duck;
		popupKind = kind;
		popupOffsetX = offsetX;
		popupOffsetY = offsetY;
		useSnapshot = snapshot;
		snapshotStale = snapshot;
		dimBackdrop = dim;
		reopenSavedPopup = saveCurrent;
		popupInTimer = 300;
		restoreFrames(25);
		for (int i = 0; i < spriteData[25].length; i++) {
			if (spriteData[25][i][0] == 6) {
				disableButton(25, i);
			}
		}
		switch (bonusCount) {
		case 0:
			setFrameValue(25, 38, 8, 1);
		break;
		case 1:
			setFrameValue(25, 16, 8, 1);
			setFrameValue(25, 17, 8, 1);
		break;
		case 2:
			setFrameValue(25, 55, 8, 1);
		break;
		case 3:
			setFrameValue(25, 71, 8, 1);
		break;
		case 4:
			setFrameValue(25, 50, 8, 1);
		break;
		case 5:
		case 7:
			setFrameValue(25, 80, 8, 1);
		break;
		case 6:
			setFrameValue(25, 80, 8, 1);
			setFrameValue(25, 83, 8, 1);
		break;
		}
		blinkPhase = 0;
		switch (bonusCount) {
		case 0:
			introDone = true;
			if (popupKind == 0) {} else if (popupKind == -1) {}
		break;
		case 1:
			if (popupKind == 5) {} else if (popupKind == 8) {} else if (popupKind == 9) {}
		break;
		case 3:
			{
				if (cursorA == null) cursorA = new SpriteAnimator();
				getFrameValue(25, 66, 2);
				getFrameValue(25, 66, 3);
				if (popupItemSprite == null) popupItemSprite = new SpriteAnimator();
				short frameID = getFrameValue(levelNumber+1, 0, 19+(((selectedGroup-groupCounts[0])<<2)));
				short slot = getFrameValue(9, frameID+0, 6);
				SpriteSheet sheet = cachedSprites[slot];
				popupItemSprite.setSheet(sheet);
				short anim = getFrameValue(9, frameID+0, 8);
				popupItemSprite.setAnimation(anim+1, -1);
				short posX = getFrameValue(25, 72, 2);
				short posY = getFrameValue(25, 72, 3);
				popupItemSprite.x = posX;
				popupItemSprite.y = posY;
			}
		break;
		case 4:
			if (popupKind == 3) {
				if (popupItemSprite == null) popupItemSprite = new SpriteAnimator();
				short posX = getFrameValue(25, 28, 2);
				short posY = getFrameValue(25, 28, 3);
				int item = 1+LevelView.countHidden(0);
				short slot = getFrameValue(10, item, 6);
				SpriteSheet sheet = cachedSprites[slot];
				popupItemSprite.setSheet(sheet);
				short anim = getFrameValue(10, item, 8);
				popupItemSprite.setAnimation(anim, -1);
				popupItemSprite.x = posX;
				popupItemSprite.y = posY;
			}
		break;
		case 5:
			setFrameValue(25, 77, 3, pristineFrames[25][77][3] - 25);
			if (screenId == 17) {
				renderEntities();
			} else if (screenId == 14) {
				drawBlinkEffect();
			}
		break;
		case 7:
			setFrameValue(25, 77, 3, pristineFrames[25][77][3] - 25);
			if (screenId == 17) {
				renderEntities();
			} else if (screenId == 14) {
				drawBlinkEffect();
			}
		break;
		}
		blinkActive = true;
		repaintCount = 0;
	}

	static private void closePopup() {
		if(inputLocked) {
			exitRequested = true;
			popupOutTimer = 300;
			backgroundStale = true;
		}
		busy=false;
		if (screenId == 17) {
			renderEntities();
		} else if (screenId == 14) {
			drawBlinkEffect();
		}
		blinkActive = true;
		repaintCount = 0;
	}

	static private void hidePopup() {
		inputLocked = false;
		needsRepaint = true;
		popupKind = -1;
		useSnapshot = false;
		snapshotStale = false;
		dimBackdrop = false;
		barOffset = 0;
		barOffset2 = 0;
		disablePopupButtons();
		exitRequested = false;
		blinkActive = true;
		repaintCount = 0;
	}

	static private void updatePopup() {
		refreshTargets(25, true);
		if(exitRequested) {
			decayTimersB();
			updateBarTimerOffset(false);
			if(popupOutTimer == 0) {
				inputLocked = false;
				needsRepaint = true;
				popupKind = -1;
				useSnapshot = false;
				snapshotStale = false;
				dimBackdrop = false;
				barOffset = 0;
				disablePopupButtons();
				exitRequested = false;
				bonusCount=-1;
				blinkActive = true;
				repaintCount = 0;
			}
		} else {
			decayTimersB();
			updateBarTimerOffset(true);
		}
		if(dimBackdrop && !busy) {
			short alpha = pristineFrames[25][18][8];
			if(popupInTimer != 0)
				setFrameValue(25, 18, 8, ((300-popupInTimer)*alpha)/300);
			else if(popupOutTimer != 0)
				setFrameValue(25, 18, 8, (popupOutTimer*alpha)/300);
		}
		int selectedFrame = findSelectableFrame(25);
		updatePopupSprites();
		if (selectedFrame == 0) {
			bassOn=false;
			int timer = popupKind;
			if(timer!=4 && timer!=0 && timer!=3 && timer!=5 && timer!=6 && timer!=7) {
				closePopup();
				selectedFrame = -1;
			} else {
				selectedFrame = 82;
			}
		}
		if (selectedFrame == 82) {
			switch (popupKind) {
			case -1:
			case 8:
				startEffect(16, false);
			break;
			case 1:
				startEffect(16, false);
				if(reopenSavedPopup&&savedPopupLayout!=-1) {
					openPopup(savedPopupLayout, savedPopupKind);
					return;
				}
				closePopup();
				return;
			case 2:
				startEffect(16, false);
				closePopup();
				restartLevel();
				return;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			break;
			default:
				startEffect(16, false);
				hidePopup();
				if(screenId==17)
					blinkActive=true;
				return;
			}
			if (popupKind==5) {
				startEffect(16, false);
				return;
			}
			closePopup();
			return;
		}
		if (selectedFrame == 83) {
			switch (popupKind) {
			case -1:
				break;
			case 0:
				startEffect(16, false);
				switchScreen(previousScreen);
				closePopup();
				return;
			case 1:
				startEffect(16, false);
				closePopup();
				hidePopup();
				if (screenId !=7) {
					nextMenu=3;
					switchScreen(7);
				}
				return;
			case 5:
			case 6:
			case 7:
				startEffect(16, false);
				int timer = popupKind;
				if (timer == 5) {
					hidePopup();
					busy=true;
					openPopup(1, 6);
				} else if(timer==6) {
					hidePopup();
					busy=true;
					openPopup(1, 7);
				} else if(timer==7) {
					startNewSession();
					hidePopup();
					busy=true;
					showPopup(0, true, true, false, true, false, 0, 0, 0);
					messageTitle = shapeArabicText(40);
					messageText = shapeArabicText(2065);
					needsRepaint = true;
				}
				return;
			case 8:
				startEffect(16, false);
				if(cost <= bonusThousands) {
					if(screenId == 14 && phase2 == 2) {
						ammo[3] += 3;
					} else {
						int slot = activeSlots[costIndex];
						ammo[slot]++;
					}
					bonusThousands -= cost;
					saveGame();
					closePopup();
					return;
				}
				showPopup(5, false, true, false, true, true, 1, 0, 0, Clock.formatText(shapeArabicText(49), ""+(cost-bonusThousands)), null);
			break;
			default:
				return;
			}
			return;
		}
		if (selectedFrame == 84) {
			closePopup();
			return;
		}
		if (selectedFrame == 2) {
			getFrameValue(levelNumber + 1, 0, 34);
			startEffect(16, false);
			return;
		}
		if (selectedFrame == 0) {
			hidePopup();
			startEffect(16, false);
			return;
		}
		if (selectedFrame == 74) {
			getFrameValue(levelNumber + 1, 0, 34);
			startEffect(16, false);
			hintShown3 = true;
			hintShown3 = false;
			return;
		}
		if (selectedFrame == 114) {
			nextMenu = 0;
			switchScreen(7);
			return;
		}
		if (selectedFrame == 115) {
			nextMenu = 3;
			startEffect(16, false);
			switchScreen(7);
		}
	}

	// Advances the popup cursor sprites by the frame time; a cursor not made yet is skipped.
	static private void updatePopupSprites() {
		if (cursorA != null) cursorA.update(Clock.frameDelta);
		if (popupItemSprite != null) popupItemSprite.update(Clock.frameDelta);
	}

	static private void disablePopupButtons() {
		switch (bonusCount) {
		case 0:
			setFrameValue(25, 38, 8, 0);
		break;
		case 1:
			setFrameValue(25, 16, 8, 0);
			setFrameValue(25, 17, 8, 0);
		break;
		case 2:
			setFrameValue(25, 55, 8, 0);
		break;
		case 3:
			setFrameValue(25, 71, 8, 0);
		break;
		case 4:
			setFrameValue(25, 50, 8, 0);
		break;
		case 5:
		case 6:
		case 7:
			setFrameValue(25, 80, 8, 0);
			setFrameValue(25, 83, 8, 0);
			if(screenId == 14 && phase2 == 2) {
				blinkEnabled = false;
			}
		break;
		}
	}

	// Fetches a text and, for the Arabic language setting, replaces the letters with their contextual forms.
	public final static String shapeArabicText(int id){
		String str= Clock.getString(id);
		int length;
		SpriteSheet.setShaping(false);
		if ((str == null) || (languageId != 17)) {
			return str;
		}
		SpriteSheet.setShaping(true);
		char[] characters = new char[str.length()];
		str.getChars(0, str.length(), characters, 0);
		length = characters.length;
		char previousForm = '\u0003';
		int nextIndex = 0;
		for (int i = 0; i < length; i++) {
			char currentForm;
			if (characters[i] < '\u0621' || characters[i] > Clock.lastShapedChar) {
				currentForm = '\u0003';
			} else {
				currentForm = Clock.shapeTable[characters[i] - '\u0621'][0];
			}
			if (currentForm != '\u0005') {
				// look ahead to the next letter that joins
				char nextChar = 0;
				char nextFlag = '\u0003';
				int j = i + 1;
				while (true) {
					if (j >= length) {
						nextIndex = j;
						break;
					}
					char f;
					if (characters[j] < '\u0621' || characters[j] > Clock.lastShapedChar) {
						f = '\u0003';
					} else {
						f = Clock.shapeTable[characters[j] - '\u0621'][0];
					}
					if (f != '\u0005') {
						nextIndex = j;
						nextChar = characters[j];
						if (characters[j] < '\u0621' || characters[j] > Clock.lastShapedChar) {
							nextFlag = '\u0003';
						} else {
							nextFlag = Clock.shapeTable[characters[j] - '\u0621'][0];
						}
						break;
					}
					j++;
				}
				switch (currentForm) {
				case '\u0001':
					if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
						characters[i] = (char) (Clock.shapeTable[characters[i] - '\u0621'][1] + 1);
					} else {
						characters[i] = (char) (Clock.shapeTable[characters[i] - '\u0621'][1]);
					}
				break;
				case '\u0002':
					boolean isLamAlef = false;
					// lam followed by an alef becomes a single ligature
					if (characters[i] == '\u0644' && i < length + 1) {
						switch (nextChar) {
						case '\u0622':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								characters[nextIndex] = '\uFEF6';
							} else {
								characters[nextIndex] = '\uFEF5';
							}
						break;
						case '\u0623':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								characters[nextIndex] = '\uFEF8';
							} else {
								characters[nextIndex] = '\uFEF7';
							}
						break;
						case '\u0625':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								characters[nextIndex] = '\uFEFA';
							} else {
								characters[nextIndex] = '\uFEF9';
							}
						break;
						case '\u0627':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								characters[nextIndex] = '\uFEFC';
							} else {
								characters[nextIndex] = '\uFEFB';
							}
						break;
						}
					}
					if (isLamAlef) {
						characters[i] = '\u001F';
					} else if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
						if (nextFlag != '\u0001' && nextFlag != '\u0002' && nextFlag != '\u0004') {
							characters[i] = (char) (Clock.shapeTable[characters[i] - '\u0621'][1] + 1);
						} else {
							characters[i] = (char) (Clock.shapeTable[characters[i] - '\u0621'][1] + 3);
						}
					} else {
						if (nextFlag != '\u0001' && nextFlag != '\u0002' && nextFlag != '\u0004') {
							characters[i] = (char) (Clock.shapeTable[characters[i] - '\u0621'][1]);
						} else {
							characters[i] = (char) (Clock.shapeTable[characters[i] - '\u0621'][1] + 2);
						}
					}
				break;
				default:
				break;
				}
				previousForm = currentForm;
			}
		}
		return String.valueOf(characters);
	}

	static private boolean isInRange() {
		boolean result = false;
		switch (getHeldKeyIndex()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			result = true;
		break;
		}
		return result;
	}

	static int passThrough(int value) {
		return value;
	}

/*
 * Keeps one game session in static fields and runs an in-stage overlay, slide-in bars, a pool of
 * block sprites and the save record. Each tick, updateTutorial scans the current stage's entries in
 * spriteData and reads their values from frame data set 50 + (currentPhase - 1); it may call
 * advancePhase or cancelPlayback. drawTutorial then renders layer 13 from the same state. The decay
 * methods must lower the countdown timers before the bar methods turn the remaining time into
 * pixel offsets. resetState and startNewSession rebuild the progress arrays that saveGame packs
 * into a fixed byte layout headed by parseVersionCode.
 */
/**
 * All state is static, so only one session exists at a time; frameDelta and screenGraphics are read
 * unqualified and come from the supertypes.
 */

    // Formats the value with groups of three digits separated by spaces.
    private static String formatLong(long value) {
        if(value < 1000L) {
            return new StringBuffer().append("").append(value).toString();
        } else {
            String separator = " ";
            String text = "";
            // Absolute value of the lowest three-digit group; rest holds the remaining higher
            // groups.
            long group = value % 1000L >= 0L ? value % 1000L : -(value % 1000L);
            long rest;
            // Consumes groups from lowest to highest and prepends each one; 1234567 becomes "567",
            // then " 567", then "234 567", then "1 234 567".
            for(rest = value / 1000L; group != 0L || rest != 0L;)
                if(group < 10L) {
                    // Inner groups are zero-padded to three digits, so 1005 gives "005" and then
                    // "1 005".
                    text = new StringBuffer().append("00").append(group >= 0L ? group : -group).append(text).toString();
                    group = rest % 1000L;
                    if((rest /= 1000L) != 0L)
                        text = new StringBuffer().append(separator).append(text).toString();
                    else
                    if(group != 0L) {
                        // The highest group is written without padding, and group is zeroed so the
                        // loop ends once both parts are 0.
                        text = new StringBuffer().append(group).append(separator).append(text).toString();
                        group = 0L;
                    }
                } else
                if(group < 100L) {
                    text = new StringBuffer().append("0").append(group >= 0L ? group : -group).append(text).toString();
                    group = rest % 1000L;
                    if((rest /= 1000L) != 0L)
                        text = new StringBuffer().append(separator).append(text).toString();
                    else
                    if(group != 0L) {
                        text = new StringBuffer().append(group).append(separator).append(text).toString();
                        group = 0L;
                    }
                } else {
                    text = new StringBuffer().append(group >= 0L ? group : -group).append(text).toString();
                    group = rest % 1000L;
                    if((rest /= 1000L) != 0L)
                        text = new StringBuffer().append(separator).append(text).toString();
                    else
                    if(group != 0L) {
                        text = new StringBuffer().append(group).append(separator).append(text).toString();
                        group = 0L;
                    }
                }

            return text;
        }
    }

    private static void updateTutorial()
    {
        if(currentPhase == 0)
            return;
        if(!autoPlay)
            return;
        int i = 0;
        // -1 marks an unused slot; the slots are refilled as (row, column) pairs from type 412
        // entries.
        for(int j = 0; j < hintCells.length; j++)
            hintCells[j] = -1;

        // Each entry with a non-zero enable field is dispatched on its type, and its values come
        // from the same entry index k in the phase's frame data set.
        for(int k = 0; k < stageTimer; k++)
        {
            short type = spriteData[stageProgress][k][0];
            short enabled = spriteData[stageProgress][k][6];
            if(enabled != 0)
                switch(type)
                {
                default:
                    break;

                case 413:
                    // A non-negative field 7 becomes the text of layer 13, frame 2.
                    short textId = getFrameValue(50 + (currentPhase - 1), k, 7);
                    if(textId >= 0)
                        setLabel(13, 2, new StringBuffer().append("").append(shapeArabicText(textId)).toString());
                    getFrameValue(50 + (currentPhase - 1), k, 8);
                    break;

                case 416:
                    // Runs only once per advancePhase, which sets autoFire. Entries in [field 7,
                    // field 8] get field 6 = 0 and those in [field 9, field 10] get 1; values 3,
                    // 5, 6, 6 disable entries 3 to 5 and enable 6.
                    if(autoFire)
                    {
                        short offFrom = getFrameValue(50 + (currentPhase - 1), k, 7);
                        short offTo = getFrameValue(50 + (currentPhase - 1), k, 8);
                        short onFrom = getFrameValue(50 + (currentPhase - 1), k, 9);
                        short onTo = getFrameValue(50 + (currentPhase - 1), k, 10);
                        if(offFrom >= 0)
                            for(int l1 = offFrom; l1 < offTo + 1; l1++)
                                setFrameValue(50 + (currentPhase - 1), l1, 6, 0);

                        if(onFrom >= 0)
                            for(int i2 = onFrom; i2 < onTo + 1; i2++)
                                setFrameValue(50 + (currentPhase - 1), i2, 6, 1);

                        // Cleared before applyBonuses so later entries of this scan and later
                        // ticks do not repeat the toggle.
                        autoFire = false;
                        applyBonuses();
                    }
                    break;

                case 411:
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
                        allowedCells[0] = getFrameValue(50 + (currentPhase - 1), k, 8);
                        allowedCells[1] = getFrameValue(50 + (currentPhase - 1), k, 9);
                        allowedCells[2] = getFrameValue(50 + (currentPhase - 1), k, 10);
                        allowedCells[3] = getFrameValue(50 + (currentPhase - 1), k, 11);
                    }
                    break;

                case 412:
                    if(getFrameValue(50 + (currentPhase - 1), k, 9) != 1 || i >= hintCells.length)
                        break;
                    // Stores the field 7 and field 8 values as the next pair, advancing i by two.
                    hintCells[i] = getFrameValue(50 + (currentPhase - 1), k, 7);
                    i++;
                    hintCells[i] = getFrameValue(50 + (currentPhase - 1), k, 8);
                    i++;
                    break;
                }
        }

        // Targets are refreshed only while input is unlocked, and only selection of frame 2
        // triggers an action below.
        refreshTargets(13, !inputLocked);
        int selected = findSelectableFrame(13);
        switch(selected)
        {
        case 2:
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
                startEffect(16, false);
            break;
        }
        if(spriteData[13][5][12] == 2)
            blinkPhase = 0;
        // Frame 5 field 9 is written by drawTutorial from demoMode, so this choice between 56 and 43
        // follows the previous frame's draw.
        short okShown = getFrameValue(13, 5, 9);
        if(okShown == 0)
            setFrameValue(13, 2, 7, 56);
        else
            setFrameValue(13, 2, 7, 43);
    }

    private static void drawTutorial()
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
            // rewritten by updateTutorial every tick.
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
            boolean highlight = false;
            if(System.currentTimeMillis() % 1000L > 500L)
                highlight = true;
            for(int i = 0; i < stageTimer; i++)
            {
                short type = spriteData[stageProgress][i][0];
                short enabled = spriteData[stageProgress][i][6];
                if(enabled != 0)
                    switch(type)
                    {
                    default:
                        break;

                    case 412:
                        // Unlike updateTutorial, these coordinates are read from the stage's own set,
                        // stageProgress, and index the cells grid.
                        short column = getFrameValue(stageProgress, i, 7);
                        short row = getFrameValue(stageProgress, i, 8);
                        if(highlight)
                            cells[column][row].sprite.sheet.setPalette(1);
                        cells[column][row].draw();
                        // Palette 0 is restored right after rendering so the highlight does not
                        // carry into other draws of the cell.
                        cells[column][row].sprite.sheet.setPalette(0);
                        break;
                    }
            }

            updateCursorSprite();
            if(demoMode)
                setFrameValue(13, 5, 9, 0);
            else
                setFrameValue(13, 5, 9, 1);
            if(autoPlay && !guideActive)
            {
                drawButton(22, 7, 0, 0);
            }
            if(currentPhase == 1 && phaseOption == 1)
            {
                drawFrameAtOrigin(22, 43);
                drawFrameAtOrigin(22, 46);
                // Drawn as "value2/value1", for example "3/5" when abilitySlots[2] is 3 and
                // abilitySlots[1] is 5.
                drawText(new StringBuffer().append("").append(abilitySlots[2]).append("/").append(abilitySlots[1]).toString(), 22, 49);
            }
            if(currentPhase == 3 && phaseOption >= 2)
            {
                drawButtonAtOrigin(22, 11);
                for(int l = 12; l < 32; l++)
                    drawFrameAtOrigin(22, l);

                // A non-zero value in slot 0 moves to the first empty slot among the six; with {7,
                // 3, 0, …}, slot 2 becomes 7 and slot 0 is cleared.
                int armed = -1;
                if(armedSlots != null)
                    armed = armedSlots[0];
                if(armed != 0)
                {
                    for(int k1 = 0; k1 < 6; k1++)
                        if(armedSlots[k1] == 0)
                        {
                            armedSlots[k1] = armed;
                            break;
                        }

                    armedSlots[0] = 0;
                }
                armedSlots[0] = 0;
            }
            if(currentPhase == 4 && phaseOption < 2)
            {
                drawButtonAtOrigin(22, 34);
                setFrameValue(22, 35, 18, 1);
                // Shows ammo[3] in frame 35 after setting that frame's field 18 to 1.
                drawText(new StringBuffer().append("").append(ammo[3]).toString(), 22, 35);
            }
            return;
        }
    }

    private static void applyBonuses()
    {
        for(int j = 0; j < stageTimer; j++)
        {
            short type = spriteData[stageProgress][j][0];
            short enabled = spriteData[stageProgress][j][6];
            if(enabled != 0)
                switch(type)
                {
                default:
                    break;

                case 413:
                    // A non-zero field 9 shifts field 3 of frames 1 to 5 of layer 13 from its base
                    // in pristineFrames; base 100 with offset 8 gives 108. A zero restores the base.
                    short shift = getFrameValue(50 + (currentPhase - 1), j, 9);
                    if(shift != 0)
                    {
                        for(int k = 1; k < 6; k++)
                            setFrameValue(13, k, 3, pristineFrames[13][k][3] + shift);

                    } else
                    {
                        for(int l = 1; l < 6; l++)
                            setFrameValue(13, l, 3, pristineFrames[13][l][3]);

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
            // Setting autoFire makes the next updateTutorial apply the range toggles of type 416
            // entries for the new option.
            phaseOption++;
            autoFire = true;
            seedValue = System.currentTimeMillis();
            if(!demoMode)
                startEffect(16, false);
            blinkPhase = 0;
            phaseChanged = true;
            return;
        }
    }

    private static void cancelPlayback(int i)
    {
        phaseChanged = true;
        // Stops autoplay, so updateTutorial and drawTutorial return early until beginAutoPlay runs
        // again.
        autoPlay = false;
        resetTouch();
        inGame = false;
        // Only slot 0 is marked unused here; the other slots are cleared on the next updateTutorial
        // scan.
        hintCells[0] = -1;
        findHintMove();
        elapsedSinceBonus = 0;
    }

    private static void beginAutoPlay()
    {
        if(currentPhase <= 0)
            return;
        // Autoplay is refused when the item at OffsetTable.bases[levelNumber] + stageInGroup is already
        // collected.
        if(collectedItems[OffsetTable.bases[levelNumber] + stageInGroup])
        {
            return;
        } else
        {
            autoPlay = true;
            // Starting the clock here makes advancePhase wait 500 ms before its first step.
            seedValue = System.currentTimeMillis();
            if(currentPhase == 3)
                bombMeter = 90;
            return;
        }
    }

    private static void decayTimersA()
    {
        // Each timer drops by the frame's frameDelta and is clamped at 0, so the bar formulas never
        // see negative time.
        delayTimer -= frameDelta;
        if(delayTimer < 0)
            delayTimer = 0;
        timerB2 -= frameDelta;
        if(timerB2 < 0)
            timerB2 = 0;
        pauseFrames -= frameDelta;
        if(pauseFrames < 0)
            pauseFrames = 0;
    }

    private static void decayTimersB()
    {
        popupInTimer -= frameDelta;
        if(popupInTimer < 0)
            popupInTimer = 0;
        popupOutTimer -= frameDelta;
        if(popupOutTimer < 0)
            popupOutTimer = 0;
    }

    private static void updateBarOffsets(boolean slideIn)
    {
        // Slide-in (slideIn true) maps remaining time to an offset that starts at barLength,
        // overshoots to -10 at 125, rebounds to 4 at 75 and settles at 0. With barLength 200, a
        // delayTimer of 150 gives 210 * 25 / 75 - 10 = 60. Requires barLength ≠ 125.
        int length = barLength;
        int settle = barMax - 25;
        if(slideIn)
        {
            if(delayTimer > 125)
                barOffset = (length + 10) * (delayTimer - 125) / (length - 125) - 10;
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
                barOffset2 = (length + 10) * (timerB2 - 125) / (length - 125) - 10;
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
            if(settle < pauseFrames)
            {
                barOffset = 10 * (pauseFrames - settle) / (barMax - settle) - 10;
                return;
            }
            if(pauseFrames >= 0)
            {
                barOffset = (-10 - length) * pauseFrames / settle + length;
                return;
            }
        }
    }

    private static void updateBarTimerOffset(boolean slideIn)
    {
        if(slideIn)
        {
            // Slide-in from 300 at popupInTimer 300 to -10 at 75, back to 5 at 25, then to 0.
            if(popupInTimer > 75)
                barOffset = 310 * (popupInTimer - 75) / 225 - 10;
            else
            if(popupInTimer > 25 && popupInTimer <= 75)
                barOffset = -15 * (popupInTimer - 25) / 50 + 5;
            else
            if(popupInTimer >= 0 && popupInTimer <= 25)
                barOffset = 5 * popupInTimer / 25;
            return;
        }
        // Slide-out: 0 at popupOutTimer 300, -10 at 275, then out to 300 as popupOutTimer reaches 0.
        if(popupOutTimer > 275)
        {
            barOffset = 10 * (popupOutTimer - 275) / 25 - 10;
            return;
        }
        if(popupOutTimer >= 0)
        {
            barOffset = -310 * popupOutTimer / 275 + 300;
            return;
        } else
        {
            return;
        }
    }

    private static void startTransition(boolean slide, boolean slideIn)
    {
        if(slide)
            updateBarTimerOffset(slideIn);
        else
            barOffset = 0;
    }

    // Draws the sprite and restores its position afterwards.
    static void drawSprite(SpriteAnimator sprite)
    {
        if(sprite == null)
            return;
        int x = sprite.x;
        int y = sprite.y;
        // Whatever draw() does to x and y is undone, so each frame starts from the stored
        // position; null is ignored.
        sprite.draw();
        sprite.x = x;
        sprite.y = y;
    }

    private static void createSprites()
    {
        // The arrays are allocated once, but all 150 sprites are rebuilt on every call and share
        // cachedSprites[6], which must already be loaded.
        if(digitLifetimes == null)
            digitLifetimes = new int[150];
        if(blocks == null)
            blocks = new SpriteAnimator[150];
        for(int i = 0; i < 150; i++)
        {
            blocks[i] = new SpriteAnimator();
            blocks[i].setSheet(cachedSprites[6]);
            // -1 is not positive, so a new block animates on its first update.
            digitLifetimes[i] = -1;
        }

    }

    private static void updateBlocks()
    {
        if(blocks == null)
            createSprites();
        // A block with a positive countdown is held, and its countdown is lowered and clamped.
        // From 30 with frameDelta 16 it goes to 14 and then 0, and the block resumes on the
        // following tick.
        for(int i = 0; i < blocks.length; i++)
            if(blocks[i] != null && digitLifetimes[i] <= 0)
                blocks[i].update(frameDelta);
            else
            if(digitLifetimes[i] > 0)
            {
                digitLifetimes[i] -= frameDelta;
                if(digitLifetimes[i] < 0)
                    digitLifetimes[i] = 0;
            }

    }

    private static void clearLastMoveIds()
    {
        // Zeroing every countdown lets all blocks resume animating on the next updateBlocks.
        if(digitLifetimes != null)
            for(int i = 0; i < 150; i++)
                digitLifetimes[i] = 0;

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
        cursorX = 0;
        cursorY2 = 0;
        musicOn = false;
        endingShown = false;
        isLoaded = true;
        // Progress arrays are reallocated at fixed sizes (5, 105, 105) that saveGame's byte layout
        // relies on; stageDone is cleared in place, so it must already exist.
        if(languageId != lifeCounter[0])
            languageId = lifeCounter[0];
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
        if(!isGuideDone() && !inputLocked2)
            return;
        if(inputLocked2)
            inputLocked2 = false;
        BattleBoard.cancelAction();
        // 316 bytes: 0-3 version, 4 stage, 5 bit flags, 7-10 single bytes, 11 and 13 shorts, 19-42
        // six ammo ints, 43-50 start time, 51 combo timer, 64 border, 75 and 79 bonus ints, 83-87
        // groups, 88-192 floors, 193-297 items, 298-300 stages, 301 mode, 305-315 board flags.
        saveRecord = new byte[316];
        writeInt(saveRecord, 0, parseVersionCode());
        saveRecord[4] = (byte)languageId;
        // Bit 0 holds animOn and bit 1 holds effectReady, so both set gives 3.
        saveRecord[5] = (byte)((animOn ? 1 : 0) | (effectReady ? 2 : 0));
        saveRecord[7] = (byte)cursorX;
        saveRecord[8] = (byte)cursorY2;
        saveRecord[10] = (byte)(musicOn ? 1 : 0);
        saveRecord[9] = (byte)(endingShown ? 1 : 0);
        putShort(saveRecord, 11, (short)accelY);
        putShort(saveRecord, 13, (short)accelZ);
        if(ammo != null)
        {
            int pos = 19;
            int[] ai = ammo;
            int l = ammo.length;
            for(int i1 = 0; i1 < l; i1++)
            {
                writeInt(saveRecord, pos, ai[i1]);
                pos += 4;
            }

        }
        // start time as eight little-endian bytes
        long time = startTime;
        saveRecord[43] = (byte)(time & 255L);
        saveRecord[44] = (byte)(time >>> 8 & 255L);
        saveRecord[45] = (byte)(time >>> 16 & 255L);
        saveRecord[46] = (byte)(time >>> 24 & 255L);
        saveRecord[47] = (byte)(time >>> 32 & 255L);
        saveRecord[48] = (byte)(time >>> 40 & 255L);
        saveRecord[49] = (byte)(time >>> 48 & 255L);
        saveRecord[50] = (byte)(time >>> 56 & 255L);
        writeInt(saveRecord, 51, comboTimer2);
        saveRecord[64] = drawBorder ? (byte)1 : 0;
        writeInt(saveRecord, 75, bonusThousands);
        writeInt(saveRecord, 79, bonusHundreds);
        for(int k1 = 0; k1 < 5; k1++)
            putByte(saveRecord, 83 + k1, (byte)(groupUnlocked[k1] ? 1 : 0));

        // One loop writes both 105-entry arrays, which relies on floorVisited and collectedItems
        // having equal length.
        for(int k2 = 0; k2 < floorVisited.length; k2++)
        {
            putByte(saveRecord, 88 + k2, (byte)(floorVisited[k2] ? 1 : 0));
            putByte(saveRecord, 193 + k2, (byte)(collectedItems[k2] ? 1 : 0));
        }

        for(int i2 = 0; i2 < 3; i2++)
            putByte(saveRecord, 298 + i2, (byte)(stageDone[i2] ? 1 : 0));

        writeInt(saveRecord, 301, gameMode);
        for(int j2 = 0; j2 < 11; j2++)
            putByte(saveRecord, 305 + j2, (byte)(BattleBoard.flags[j2] ? 1 : 0));

        try
        {
            // Exceptions are swallowed; a failed header write skips gameState.store(), so the state
            // data is never stored without a header.
            writeRecord("RMSHeader", saveRecord);
            if(gameState != null)
                gameState.store();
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
        guideStep = 0;
        resetState();
        gameState = new MenuState();
        gameState.reset();
        gameState.setStage(0);
        lastOpenDistrict = 0;
        cityFloor = 0;
        floorLabelPending = false;
        cityMenuOpen = false;
        autoSave = false;
        saveGame();
    }

    // Packs the three MIDlet-Version numbers into bits 8-15, 16-23 and 24-31.
    private static int parseVersionCode()
    {
        String version = ((MIDlet)GloftPCMP.instance).getAppProperty("MIDlet-Version");
        int parts[] = new int[3];
        int part = 0;
        // Digits accumulate into the current component ('7' is 55, so it adds 7) and each '.'
        // moves to the next; other characters are skipped.
        for(int j = 0; j < version.length(); j++)
        {
            char c = version.charAt(j);
            if(c >= '0' && c <= '9')
                parts[part] = (parts[part] * 10 + c) - 48;
            else
            if(c == '.')
                part++;
        }

        // "1.2.3" gives 1 << 8 | 2 << 16 | 3 << 24 = 50462976; the low byte is always 0.
        return parts[0] << 8 | parts[1] << 16 | parts[2] << 24;
    }

/**
 * Sets up and tracks one level of a grid game in static state. initLevel finds the level's header
 * row in the frame table and reads feature codes into abilitySlots. It builds an 8 by 10 board
 * from map rows 10 to 19, a bordered walkable grid and a centred board origin, and optionally lays
 * out randomly chosen blocks. It then creates tile sprites and resets timers and counters.
 * countBonusTiles depends on cells and the map, so initLevel calls it only after recreating cells.
 */

    /**
     * Counts map cells of type 36 in rows 0 to 19 of all 8 columns, skipping any cell that holds
     * an actor, and leaves the total in bonusCount; bonusCount is zeroed first, so each call
     * recounts from scratch.
     */
    private static void countBonusTiles() {
        bonusCount = 0;
        for (int y = 0; y < 20; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (cells[x][y] == null) {
                    switch (getMapType(x, y)) {
                        case 36:
                            ++bonusCount;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resets all per-level state for level levelNumber and sub-level stageInGroup. The steps depend on
     * each other, so their order matters: stageRow must be found before any header column is read,
     * cellTypes must be built before walkable, bounds, blocks and sprites, and cells must be
     * recreated before countBonusTiles runs.
     */
    private static void initLevel() {
        loadSprites();
        // Resources from the previous load are released before the bank is refreshed, and
        // loadingDone is cleared so they are released only once.
        if (loadingDone) {
            clearParticles(false);
            loadingDone = false;
        }
        refreshBank(bankIdC);
        bonusCode = 0;
        flagA = false;
        redrawNeeded = false;
        int markerIndex = -1;
        turnEndDone = true;
        bonusTicks = 0;
        destroyPassLatched = true;
        baseBreached = false;
        shuffleTimer = 0;
        spreadFreezeTurns = 0;
        stageRow = -1;
        // find the row of the level table that starts the current level (rows marked 406)
        for (int row = 0; row < spriteData[1 + levelNumber].length; ++row) {
            // The frame table for a level is 1 + levelNumber.
            int table = 1 + levelNumber * 1;
            // markerIndex grows only when a row carries the 406 marker, because the &&
            // short-circuits. stageRow therefore becomes the row of the marker numbered stageInGroup
            // counting from zero: with stageInGroup 2 it is the third marked row. If there are fewer
            // markers, stageRow stays -1.
            if (getFrameValue(table, row, 0) == 406 && (markerIndex = markerIndex + 1) == stageInGroup) {
                stageRow = row;
                break;
            }
        }
        updateOptionListMenu();
        pendingLayer = -1;
        // Frame tables 19 and 22 are restored before the level's own values are applied to table
        // 19 at the end of this method.
        restoreFrames(19);
        restoreFrames(22);
        hintCells = new int[6];
        for (int i = 0; i < hintCells.length; ++i) {
            hintCells[i] = -1;
        }
        abilitySlots = new int[9];
        showRules = false;
        drawMap = true;
        boardReady = false;
        drawEnabled = true;
        bonusShown = true;
        blinkEnabled = true;
        showMap = false;
        hudRestorePending = true;
        hasHints = false;
        Clock.random(10, 100);
        Clock.random(10, 100);
        colorCounts = new int[6];
        comboCounts = new int[9];
        treasuresCollected = 0;
        snapshotStale = false;
        baseBonus = 0;
        baseBonus = 0;
        savedPopupKind = 0;
        swapState = new int[6];
        eventTimeLeft = 0;
        turnPoints = 0;
        lastEvent = 0;
        pointsTotal = 0;
        animating = true;
        doubledColor = -1;
        abilitySlots[0] = getFrameValue(1 + levelNumber * 1, stageRow, 20);
        abilitySlots[1] = getFrameValue(1 + levelNumber * 1, stageRow, 21);
        abilitySlots[3] = getFrameValue(1 + levelNumber * 1, stageRow, 22);
        abilitySlots[4] = getFrameValue(1 + levelNumber * 1, stageRow, 23);
        abilitySlots[6] = getFrameValue(1 + levelNumber * 1, stageRow, 24);
        abilitySlots[7] = getFrameValue(1 + levelNumber * 1, stageRow, 25);
        abilitySlots[5] = 0;
        abilitySlots[8] = 0;
        abilitySlots[2] = 0;
        blocksEnabled = false;
        hasRowBonus = false;
        hasLines = false;
        allowAll = false;
        bannerShown = false;
        // Each group's code switches a feature on. Code 17 enables block layout and takes
        // blockLimit from its parameter. Code 22 enables lines, and code 20 enables the row bonus.
        // Code 21 zeroes its parameter so that it can be counted up below, and it records its
        // group index in blockRowIndex.
        for (int i = 0; i < 3; ++i) {
            if (abilitySlots[i * 3] == 17) {
                blocksEnabled = true;
                blockCount = 0;
                blockLimit = abilitySlots[i * 3 + 1];
            }
            if (abilitySlots[i * 3] == 22) {
                hasLines = true;
                crystalsCollected = 0;
            }
            if (abilitySlots[i * 3] == 18) {
                clearedKind19 = 0;
            }
            if (abilitySlots[i * 3] == 20) {
                hasRowBonus = true;
                paintedCells = 0;
            }
            if (abilitySlots[i * 3] == 21) {
                abilitySlots[i * 3 + 1] = 0;
                clearedBombs = 0;
                blockRowIndex = i;
            }
        }
        if (blocksEnabled) {
            boolean rowBonus = hasRowBonus;
        }
        animations = new SpriteAnimator[8][10];
        // Every level starts with no blocks: its floor tiles read blockIds whether or not block layout is on.
        blockIds = new int[8][10];
        if (blocksEnabled) {
            // The block arrays are only allocated when block layout is on, sized to the 8 by 10
            // board and 30 candidate slots; blockEntries holds exactly blockLimit groups of five.
            backTiles = new SpriteAnimator[8][10];
            blockEntries = new int[5 * blockLimit];
            blockSlots = new int[30][4];
            blockOccupancy = new int[8][10];
        }
        blockCellCount = 0;
        filledCellCount = 0;
        // cellTypes is allocated once and overwritten in full on each level.
        if (cellTypes == null) {
            cellTypes = new int[8][10];
        }

        pendingCheck = false;
        // Board row y is taken from map row y + 10, so only map rows 10 to 19 shape the board.
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 8; ++x) {
                int[] column = cellTypes[x];
                int mapY = y + 10;
                int cellType = getMapType(x, mapY);
                int tileSet = stageMapIndex(levelNumber, stageInGroup);
                byte width = tileWidths[tileSet];
                byte height = tileHeights[tileSet];
                // The tile value is the high byte of the 16-bit tile image entry, or 0 when the
                // cell lies outside the tile set's width or height.
                int tile = x < width && mapY < height ? levelTiles[tileSet][mapY * width + x] >> 8 : 0;
                // Map types outside 0 to 62 and types 12, 13, 34 and 53 give no cell (-1), type 46
                // becomes blockedType, type 11 becomes -2, and every other type uses the tile
                // value.
                column[y] = !(cellType < 63) || !(cellType >= 0) ? -1
                        : cellType == 12 || cellType == 13 ? -1
                        : cellType == 46 ? blockedType
                        : cellType == 34 ? -1
                        : cellType == 53 ? -1
                        : cellType == 11 ? -2
                        : tile;
                // blockCellCount counts only positive, non-blocked cells outside kinds 4 to 7, and
                // only when block layout is off. filledCellCount below also includes kind 0.
                if (cellTypes[x][y] > 0 && cellTypes[x][y] != blockedType && !blocksEnabled && cellTypes[x][y] != 4 && cellTypes[x][y] != 5 && cellTypes[x][y] != 6 && cellTypes[x][y] != 7) {
                    blockCellCount += 1;
                }
                if (cellTypes[x][y] >= 0 && cellTypes[x][y] != blockedType && cellTypes[x][y] != 4 && cellTypes[x][y] != 5 && cellTypes[x][y] != 6 && cellTypes[x][y] != 7) {
                    filledCellCount += 1;
                }
                // When the recorded group has code 21, each map cell of type 19 in rows 10 to 19
                // adds one to that group's parameter.
                if (getMapType(x, y + 10) != 19 || abilitySlots[3 * blockRowIndex] != 21) continue;
                abilitySlots[3 * blockRowIndex + 1] = abilitySlots[3 * blockRowIndex + 1] + 1;
            }
        }
        nextUnits = new Actor[8][20];
        // Groups with code 20 get filledCellCount as their parameter, so it reflects the finished
        // board.
        for (int i = 0; i < 3; ++i) {
            if (abilitySlots[i * 3] != 20) continue;
            abilitySlots[i * 3 + 1] = filledCellCount;
        }
        tileCountdowns = new int[8][10];

        if (walkable == null) {
            walkable = new boolean[12][14];
        }

        // the walkable grid has a border of two cells around the board
        for (int y = 0; y < 14; ++y) {
            for (int x = 0; x < 12; ++x) {
                // The outer two rows and columns are always unwalkable.
                if (y == 0 || y == 1 || y == 12 || y == 13 || x == 0 || x == 1 || x == 10 || x == 11) {
                    walkable[x][y] = false;
                    continue;
                }
                // An inner cell maps to board cell (x - 2, y - 2), and any negative cell kind
                // there is unwalkable.
                if (cellTypes[x - 2][y - 2] < 0) {
                    walkable[x][y] = false;
                    continue;
                }
                walkable[x][y] = true;
            }
        }
        // Bounding box of the used board. Each bound keeps the first match in its scan order and
        // stays -1 on an empty board. The column scans skip any negative kind, while the row scans
        // skip only -1, so -2 cells count towards minY and maxY.
        int minX = -1;
        int maxX = -1;
        int minY = -1;
        int maxY = -1;
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 10; ++y) {
                if (cellTypes[x][y] < 0 || minX != -1) continue;
                minX = x;
            }
        }
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (cellTypes[x][y] == -1 || minY != -1) continue;
                minY = y;
            }
        }
        for (int x = 7; x >= 0; --x) {
            for (int y = 0; y < 10; ++y) {
                if (cellTypes[x][y] < 0 || maxX != -1) continue;
                maxX = x;
            }
        }
        for (int y = 9; y >= 0; --y) {
            for (int x = 0; x < 8; ++x) {
                if (cellTypes[x][y] == -1 || maxY != -1) continue;
                maxY = y;
            }
        }
        // center the used part of the board
        int spareX = 8 - maxX - 1;
        int spareY = 10 - maxY - 1;
        boardX = boardOriginX;
        boardX = boardX + spareX * (cellWidth >> 1);
        boardX = boardX - minX * (cellWidth >> 1);
        boardY = boardOriginY;
        boardY = boardY + spareY * (cellHeight >> 1);
        boardY = boardY - minY * (cellHeight >> 1);
        if (blocksEnabled) {
            int slot = 0;
            int[] start = new int[3];
            int startX = 0;
            int startY = 0;
            boolean found = false;
            // find the first cell where a block fits horizontally or vertically
            for (int y = 0; y < cellTypes[0].length && !found; ++y) {
                int x = 0;
                while (x < cellTypes.length && !found) {
                    boolean fitsHorizontal = true;
                    boolean fitsVertical = true;
                    if (x < 6) {
                        for (int i = x; i < x + blockSize; ++i) {
                            if (cellTypes[i][y] == 1 || cellTypes[i][y] == 2) continue;
                            fitsHorizontal = false;
                        }
                    } else {
                        fitsHorizontal = false;
                    }
                    for (int i = y; i < y + blockSize; ++i) {
                        if (i >= 8 || fitsHorizontal || cellTypes[x][i] == 1 || cellTypes[x][i] == 2)
                            continue;
                        fitsVertical = false;
                    }
                    if (!fitsVertical && !fitsHorizontal || !fitsHorizontal && !fitsVertical) {
                        ++x;
                        continue;
                    }
                    if (fitsHorizontal) {
                        start[2] = 1;
                    } else {
                        start[2] = 2;
                    }
                    startX = x;
                    startY = y;
                    found = true;
                    break;
                }
            }
            start[0] = startX;
            start[1] = startY;
            int blockX = start[0];
            int blockY = start[1];
            int orientation = start[2];
            int nextId = 1;
            boolean fits = true;
            // place blocks row by row, alternating orientation when a row runs out
            while (blockY < 10) {
                if (orientation == 1) {
                    fits = true;
                    // Any cell that is occupied or not of kind 1 or 2 shifts blockX one cell right
                    // and clears fits. Once blockX reaches 6, layout moves to the next row at x 0
                    // and takes its start column and orientation from findFreeSlot.
                    for (int i = blockX; i < blockX + blockSize; ++i) {
                        if (blockX < 6) {
                            if (blockOccupancy[i][blockY] <= 0 && (cellTypes[i][blockY] == 1 || cellTypes[i][blockY] == 2)) {
                                continue;
                            }
                            ++blockX;
                        } else {
                            ++blockY;
                            blockX = 0;
                            orientation = 2;
                            if (blockY < 10) {
                                int[] next = findFreeSlot(blockY, 2);
                                blockX = next[0];
                                orientation = next[2];
                            }
                        }
                        fits = false;
                    }
                    if (fits) {
                        fits = true;
                        for (int i = blockX; i < blockX + blockSize; ++i) {
                            // The run is stamped with nextId in blockOccupancy and stored in slot
                            // nextId - 1 as not yet used.
                            blockOccupancy[i][blockY] = nextId;
                        }
                        blockSlots[nextId - 1][0] = blockX;
                        blockSlots[nextId - 1][1] = blockY;
                        blockSlots[nextId - 1][2] = orientation;
                        blockSlots[nextId - 1][3] = 0;
                        ++nextId;
                        // The next candidate starts one cell right; the occupancy check then
                        // rejects cells that overlap the block just placed.
                        ++blockX;
                    }
                } else if (orientation == 2) {
                    fits = true;
                    for (int i = 0; i < blockSize; ++i) {
                        // A vertical placement is only tried while blockY is below 8 and blockX is
                        // below 7; otherwise layout moves to the next row and hands orientation
                        // back to findFreeSlot.
                        if (blockY < 8 && blockX < 7) {
                            if (blockOccupancy[blockX][i + blockY] <= 0 && (cellTypes[blockX][i + blockY] == 1 || cellTypes[blockX][i + blockY] == 2)) {
                                continue;
                            }
                            ++blockX;
                        } else {
                            ++blockY;
                            blockX = 0;
                            orientation = 1;
                            if (blockY < 10) {
                                int[] next = findFreeSlot(blockY, 1);
                                blockX = next[0];
                                orientation = next[2];
                            }
                        }
                        fits = false;
                    }
                    if (fits) {
                        fits = true;
                        for (int i = blockY; i < blockY + blockSize; ++i) {
                            blockOccupancy[blockX][i] = nextId;
                        }
                        blockSlots[nextId - 1][0] = blockX;
                        blockSlots[nextId - 1][1] = blockY;
                        blockSlots[nextId - 1][2] = orientation;
                        blockSlots[nextId - 1][3] = 0;
                        ++nextId;
                        ++blockX;
                    }
                }
                if (!fits) {
                    fits = true;
                }
            }
            // Counts slots that received a placement; those are the ones numbered from zero
            // because slots fill in order.
            int slotCount = 0;
            for (int i = 0; i < blockSlots.length; ++i) {
                if (blockSlots[i][2] <= 0) continue;
                ++slotCount;
            }
            // mark blockLimit random slots as used
            for (int i = 0; i < blockLimit; ++i) {
                int pick = Clock.random(0, slotCount);
                while (blockSlots[pick][3] != 0) {
                    if (++pick >= slotCount) {
                        pick = 0;
                    }
                }
                blockSlots[pick][3] = 1;
            }
            int usedCount = 0;
            for (int i = 0; i < blockSlots.length; ++i) {
                if (blockSlots[i][2] <= 0) continue;
                ++usedCount;
            }
            // For each marked slot, this writes blockId (slot index plus one) along its run in
            // blockIds and places a back sprite on its first cell. The sprite gets transform 6
            // when the block runs along x. The slot is then stored in the first free group of
            // blockEntries.
            while (slot < usedCount) {
                if (blockSlots[slot][3] == 0) {
                    ++slot;
                    continue;
                }
                int blockId = slot + 1;
                int x = blockSlots[slot][0];
                int y = blockSlots[slot][1];
                int direction = blockSlots[slot][2];
                if (direction == 1) {
                    for (int i = x; i < x + blockSize; ++i) {
                        blockIds[i][y] = blockId;
                    }
                } else if (direction == 2) {
                    for (int i = y; i < y + blockSize; ++i) {
                        blockIds[x][i] = blockId;
                    }
                }
                backTiles[x][y] = new SpriteAnimator();
                backTiles[x][y].setSheet(sprites[15]);
                SpriteAnimator back = backTiles[x][y];
                // Sprites sit at the cell's centre: with boardX 10, cellWidth 24 and x 3, back.x =
                // 10 + 72 + 12 = 94.
                back.x = boardX + cellWidth * x + (cellWidth >> 1);
                back.y = boardY + cellHeight * y + (cellHeight >> 1);
                backTiles[x][y].setAnimation(0, -1);
                if (direction == 1) {
                    backTiles[x][y].setTransform(6);
                }
                for (int i = 0; i < blockEntries.length; i += 5) {
                    if (blockEntries[i] != 0) continue;
                    blockEntries[i] = blockId;
                    blockEntries[i + 1] = x;
                    blockEntries[i + 2] = y;
                    blockEntries[i + 3] = direction;
                    blockEntries[i + 4] = 0;
                    break;
                }
                ++slot;
            }
        }
        // Creates one sprite per board cell that needs one. Blocked cells use sprites[7] frame 0,
        // and kinds 4 to 7 use sprites[14] frames 32 to 39. Positive kinds use frame kind - 1, or
        // kind + 1 inside a block. Other zero or negative cells get no sprite.
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (cellTypes[x][y] <= 0 || cellTypes[x][y] == blockedType || cellTypes[x][y] == 4 || cellTypes[x][y] == 5 || cellTypes[x][y] == 6 || cellTypes[x][y] == 7) {
                    if (cellTypes[x][y] == blockedType) {
                        animations[x][y] = new SpriteAnimator();
                        animations[x][y].setSheet(sprites[7]);
                        SpriteAnimator tile = animations[x][y];
                        tile.x = boardX + cellWidth * x + (cellWidth >> 1);
                        tile.y = boardY + cellHeight * y + (cellHeight >> 1);
                        animations[x][y].setAnimation(0, -1);
                        continue;
                    }
                    if (cellTypes[x][y] != 4 && cellTypes[x][y] != 5 && cellTypes[x][y] != 6 && cellTypes[x][y] != 7)
                        continue;
                    animations[x][y] = new SpriteAnimator();
                    animations[x][y].setSheet(sprites[14]);
                    SpriteAnimator tile = animations[x][y];
                    tile.x = boardX + cellWidth * x + (cellWidth >> 1);
                    tile.y = boardY + cellHeight * y + (cellHeight >> 1);
                    int frame = 32;
                    // Certain pairings of a cell's kind with findConveyorInto select frames 36 to
                    // 39: kind 4 next to 7 gives 36, and kind 4 next to 5 gives 37. An unpaired
                    // cell uses 32 to 35 by its own kind.
                    if (cellTypes[x][y] == 4 && findConveyorInto(x, y) == 7 || cellTypes[x][y] == 5 && findConveyorInto(x, y) == 6) {
                        frame = 36;
                    } else if (cellTypes[x][y] == 7 && findConveyorInto(x, y) == 6 || cellTypes[x][y] == 4 && findConveyorInto(x, y) == 5) {
                        frame = 37;
                    } else if (cellTypes[x][y] == 5 && findConveyorInto(x, y) == 4 || cellTypes[x][y] == 6 && findConveyorInto(x, y) == 7) {
                        frame = 38;
                    } else if (cellTypes[x][y] == 6 && findConveyorInto(x, y) == 5 || cellTypes[x][y] == 7 && findConveyorInto(x, y) == 4) {
                        frame = 39;
                    } else if (cellTypes[x][y] == 4) {
                        frame = 32;
                    } else if (cellTypes[x][y] == 6) {
                        frame = 33;
                    } else if (cellTypes[x][y] == 7) {
                        frame = 34;
                    } else if (cellTypes[x][y] == 5) {
                        frame = 35;
                    }
                    animations[x][y].setAnimation(frame, -1);
                    continue;
                }
                animations[x][y] = new SpriteAnimator();
                animations[x][y].setSheet(sprites[14]);
                SpriteAnimator tile = animations[x][y];
                tile.x = boardX + cellWidth * x + (cellWidth >> 1);
                tile.y = boardY + cellHeight * y + (cellHeight >> 1);
                if (blockIds[x][y] > 0) {
                    animations[x][y].setAnimation(cellTypes[x][y] + 1, -1);
                    continue;
                }
                animations[x][y].setAnimation(cellTypes[x][y] - 1, -1);
            }
        }
        stageMapIndex(levelNumber, stageInGroup);
        // The level label is the level's base plus stageInGroup: a base of 20 with stageInGroup 3 shows "23".
        int levelLabel = OffsetTable.bases[levelNumber] + stageInGroup;
        scoreText[0] = String.valueOf(levelLabel);
        comboCount = 0;
        comboTicks = 0;
        gameOver2 = false;
        needsReset = false;
        resetTouch();
        allocAmmo();
        loadActiveSlots();
        loadBonusSlots();
        // Math.max(3, 4) is always 4, which matches the four costs filled below.
        int ammoSlots = Math.max(3, 4);
        if (currentDialog == null) {
            currentDialog = new SpriteAnimator();
            currentDialog.setSheet(cachedSprites[12]);
            ammoCost = new int[ammoSlots];
            ammoCost[0] = 1000;
            ammoCost[1] = 1000;
            ammoCost[2] = 1000;
            ammoCost[3] = 1000;
        }
        selectedBooster = -1;
        pendingSlot = -1;
        selX = -1;
        selY = -1;
        gameOver2 = false;
        goalsReached = false;
        stageMapIndex(levelNumber, stageInGroup);
        getMapHeight();
        // cells and cellTimers are rebuilt empty here, before countBonusTiles, so that count
        // includes every type 36 map cell in rows 0 to 19.
        cells = new Actor[8][20];
        cellTimers = new int[8][20];

        stageMapIndex(levelNumber, stageInGroup);
        countBonusTiles();
        // Header column 34 equal to 1 turns allowFill on; any other value turns it off.
        if (getFrameValue(1 + levelNumber * 1, stageRow, 34) == 1) {
            allowFill = true;
        } else {
            allowFill = false;
        }
        hardMode = true;

        // Header column 17 sets both bonusPoints and the time limit: a value of 90 gives
        // bonusPoints 90000 and timeLeftSec 90.
        bonusPoints = getFrameValue(1 + levelNumber * 1, stageRow, 17) * 1000;

        // When header column 6 is 1, hardMode is cleared and timeLeftSec becomes -1. bonusTime
        // then takes column 17 instead, plus 20 when cheatFlags[3] is set.
        if (getFrameValue(1 + levelNumber * 1, stageRow, 6) == 1) {
            bonusTime = getFrameValue(1 + levelNumber * 1, stageRow, 17);
            hardMode = false;
            if (cheatFlags != null && cheatFlags[3]) {
                bonusTime += 20;
            }
        }
        if (hardMode) {
            timeLeftSec = bonusPoints / 1000;
        } else {
            timeLeftSec = -1;
        }
        spendingMoves = false;

        delayLeft = 2500;
        endDelay = 2000;
        elapsed = 0;
        cooldownTicks = 2000;
        blocksToPlace = 3;
        if (lastSeen == null) {
            lastSeen = new int[6];
        }
        for (int i = 0; i < 6; ++i) {
            lastSeen[i] = -1;
        }
        // hideHints is only ever set to true here, never cleared, so once level 19 is incomplete
        // at a level start it stays true.
        if (!isLevelComplete(19)) {
            hideHints = true;
        }
        pendingMoves = 0;
        pendingMoveTimer = 0;
        finished = false;
        animIndex = 0;
        animStep2 = 0;
        animPhase = 0;
        // When the third group's code is not -1, rows 3 to 10 of column 2 in table 19 are restored
        // from pristineFrames. Otherwise, when the second group's code is not -1, each of those values
        // is raised by 30 from its current value.
        if (abilitySlots[6] != -1) {
            for (int i = 3; i <= 10; ++i) {
                setFrameValue(19, i, 2, pristineFrames[19][i][2]);
            }
        }
        if (abilitySlots[3] != -1 && abilitySlots[6] == -1) {
            for (int i = 3; i <= 10; ++i) {
                setFrameValue(19, i, 2, getFrameValue(19, i, 2) + 30);
            }
        }
    }

/*
 * Runs the board, heads-up panels and sound cues of a tile-matching level, with all state held in
 * static fields shared by every method. initBoard finds the stage row for the current level and
 * builds the random table and a 600-entry Actor pool. It then fills the 8-column cells grid from
 * the level tile map and rerolls items until no cell starts in a line of three or a 2x2 square.
 * The draw methods copy counters, ammo and slot states into tables 19 and 22 through setFrameValue
 * and setLabel. Effects pass through startEffect or applyEffect directly, or are queued and then
 * released each frame by updatePlayback.
 */
/**
 * Every member is static, so there is one board, one HUD and one music player per process; members
 * not declared here, such as frameDelta and dataStream, come from the supertypes.
 */

    private static void drawStatusPanel()
    {
        // Counter shown in label 1 of table 19; for example, a base of 10 with stageInGroup 2 displays
        // 13.
        int remaining = OffsetTable.bases[levelNumber] + stageInGroup + 1;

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
                setFrameValue(19, 21 + slot, 2, pristineFrames[19][21 + slot][2] + 60);
            }
            else if (activeSlots[1] != -1 && activeSlots[2] == -1)
            {
                setFrameValue(19, 21 + slot, 2, pristineFrames[19][21 + slot][2] + 30);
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
                    setFrameValue(19, 24 + slot, 3, pristineFrames[19][24 + slot][3] - 36);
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
                setFrameValue(19, 24 + slot, 3, pristineFrames[19][24 + slot][3] - 36);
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

        if (hudRestorePending)
        {
            // Rows 19 and 24 are cleared and restored only once, when neither finishedFlag nor
            // inputLocked is set; clearing hudRestorePending stops it from repeating on later ticks.
            if (!finishedFlag && !inputLocked)
            {
                restoreRenderState(19);
                restoreSelectedFields(19);
                restoreRenderState(24);
                restoreSelectedFields(24);
                hudRestorePending = false;
            }
        }
    }

    private static void allocAmmo()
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
            short item = getFrameValue(1 + levelNumber, stageRow, 26 + slot);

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
        if (!collectedItems[1] && activeSlots[0] != -1)
        {
            activeSlots[0] = -1;
            activeSlotCount--;
        }

        if (!collectedItems[3] && activeSlots[1] != -1)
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
        // loop below packs nothing.
        int filledCount = countFilledSlots();
        int maxSlots = Math.min(filledCount, 4);

        // All four fields (29 onward) are read, and the maxSlots non-empty commands are packed
        // to the front of bonusSlots.
        for (int slot = 0; slot < 4; slot++)
        {
            short cmd = getFrameValue(1 + levelNumber, stageRow, 29 + slot);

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
            short cmd = getFrameValue(1 + levelNumber, stageRow, 29 + i);

            if (cmd != -1)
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
        // Uses the queued mode, passing 1 to requestSound.
        startEffect(id, false);
    }

    /**
     * Accepts ids 0 to 25 and acts only on ids above 5, since channel ids 0 to 5 go through
     * applyEffect. The sound data lives in table 12 at row id+37, so id 10 reads row 47. The
     * effect is skipped while any channel 0 to 5 is playing, and failures in requestSound are
     * ignored.
     */
    private static void startEffect(int id, boolean immediate)
    {
        if (id < 0 || id >= 26)
        {
            return;
        }

        if (!animOn)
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
                            requestSound(soundId, delay, immediate ? 0 : 1);
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
    }

    private static int readEffectParam(int row)
    {
        return getFrameValue(12, row, 10);
    }

    private static void startEffectNow(int track, boolean immediate)
    {
        applyEffect(track, immediate);
    }

    private static void applyEffect(int track, boolean immediate)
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
        boolean effectPlaying = false;

        // Channels 0 to 5 do not stop each other. Any other current value, including -1 for idle,
        // calls cancelSound first.
        switch (currentTrack[0])
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                effectPlaying = true;
                break;
        }

        if (!effectPlaying)
        {
            cancelSound();
        }

        // Asking for the track already playing does nothing; for example, with currentTrack[0]
        // equal to 3, a request for 3 is ignored, while a request for 4 is started without
        // stopping 3.
        if (currentTrack[0] != track)
        {
            int mode = immediate ? 0 : 1;
            requestSound(soundId, flags, mode);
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
            cancelSound();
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
        cancelSound();
    }

    private static void updatePlayback()
    {
        // The queued effect counts down by frameDelta. When it expires, ids up to 5 go to
        // applyEffect and higher ids to startEffect, and the queue is reset to idle.
        if (queuedEffectDelay >= 0)
        {
            queuedEffectDelay -= frameDelta;

            if (queuedEffectDelay < 0 && queuedEffect != -1)
            {
                if (queuedEffect <= 5)
                {
                    applyEffect(queuedEffect, queuedEffectImmediate);
                }
                else
                {
                    startEffect(queuedEffect, queuedEffectImmediate);
                }

                queuedEffect = -1;
                queuedEffectImmediate = false;
                queuedEffectDelay = -1;
            }
        }

        boolean forced = false;

        // low byte: command (255 = none), bits 8-11: priority, bits 12-15: argument, bit 16: flush first
        if ((pendingSound >> 16 & 1) != 0)
        {
            // Clearing bit 16 makes the flush happen once, and forced keeps the priority branch
            // from flushing a second time.
            stopPlayer();
            pendingSound &= 0xFFFF;
            forced = true;
        }

        if ((pendingSound & 0xFF) != 255)
        {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            {
                // A lower priority number preempts: with active 0x0305 (priority 3), next 0x1207
                // has priority 2 and runs command 7 with argument 1. Setting the low byte to 255
                // afterwards marks the slot as consumed.
                if ((pendingSound >> 8 & 0xF) < (activeTrack >> 8 & 0xF))
                {
                    if (!forced)
                    {
                        stopPlayer();
                    }

                    playSound(pendingSound & 0xFF, pendingSound >> 12 & 0xF);
                    activeTrack = pendingSound;
                    pendingSound |= 0xFF;
                }
                else
                {
                    // A command that cannot preempt is discarded: the low byte becomes 255 and the
                    // priority bits become 0xF.
                    pendingSound |= 0xFFF;
                }
            }
            else
            {
                // With nothing playing, the command is applied whatever its priority.
                playSound(pendingSound & 0xFF, pendingSound >> 12 & 0xF);
                activeTrack = pendingSound;
                pendingSound |= 0xFF;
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

    private static int readEffectId(int row)
    {
        return getFrameValue(12, row, 7);
    }

    private static void loadPackedData()
    {
        try
        {
            // The resource is parsed only once: a segment count, then a length and the bytes for
            // each segment. The previous dataStream is put back so later reads continue from it.
            if (packSegments == null)
            {
                InputStream savedStream = dataStream;
                dataStream = openResource("/0");
                packSegments = new byte[readInt()][];

                for (int i = 0; i < packSegments.length; i++)
                {
                    int segLen = readInt();
                    packSegments[i] = new byte[segLen];
                    readBytes(packSegments[i], 0, segLen);
                }

                try
                {
                    dataStream.close();
                }
                catch (Exception closeEx) {}

                dataStream = savedStream;
            }

            // Sprite loading runs on every call, even when packSegments is already cached; any
            // exception is ignored.
            SpriteAnimator.loadSprites(26);
            SpriteAnimator.setSpriteLimit(100);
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
     * Replaces any effect already waiting. The loop argument is not used, and queuedEffectImmediate is always
     * cleared; delay uses the same units as frameDelta.
     */
    public static void queueEffect(int effectId, boolean loop, int delay)
    {
        queuedEffect = effectId;
        queuedEffectImmediate = false;
        queuedEffectDelay = delay;
    }

    private static void initBoard()
    {
        int markerIndex = -1;
        stageRow = -1;

        // Picks the stageInGroup-th row (counting from 0) whose field 0 is 406; for example, stageInGroup 1
        // selects the second such row.
        for (int i = 0; i < spriteData[1 + levelNumber].length; i++)
        {
            if (getFrameValue(1 + levelNumber, i, 0) == 406)
            {
                markerIndex++;

                if (markerIndex == stageInGroup)
                {
                    stageRow = i;
                    break;
                }
            }
        }

        getFrameValue(1 + levelNumber, stageRow, 14);

        randomTable = new byte[1000];

        for (int i = 0; i < randomTable.length; i++)
        {
            randomTable[i] = (byte) Clock.random(0, 6);
        }

        randomCursor = 0;
        // Field 16 of the stage row limits item variety; a value of 0 or less falls back to 5.
        colorLimit = getFrameValue(1 + levelNumber, stageRow, 16);

        if (colorLimit <= 0)
        {
            colorLimit = 5;
        }

        actorPool = new Actor[600];

        for (int i = 0; i < actorPool.length; i++)
        {
            actorPool[i] = new Actor();
        }

        getMapHeight();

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
                    int type = getMapType(x, y);
                    cells[x][y] = type == -1 ? null : createCell(type);
                }
            }
        }

        // Rerolling repeats while any cell with action flag 4 sits in a match. After 10 rerolls on
        // one cell, rescan becomes 1 and the whole grid is rescanned. Once more than 20 rerolls
        // have happened in total, matched starts as false, which guarantees the loop ends.
        int rescan = 1;
        int totalRerolls = 0;

        while (rescan != 0)
        {
            rescan = 0;

            for (int y = 0; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    if (cells[x][y] == null)
                    {
                        continue;
                    }

                    if (!cells[x][y].hasFlag(4))
                    {
                        continue;
                    }

                    boolean matched = true;
                    int cellRerolls = 0;

                    if (totalRerolls > 20)
                    {
                        matched = false;
                    }

                    while (matched && rescan == 0)
                    {
                        int color = getCellColor(x, y);
                        matched = hasMatchAt(x, y);

                        if (!matched)
                        {
                            continue;
                        }

                        cells[x][y].colorIndex = pickItem(color);

                        // Kinds 10 and 17 keep their animation; only the sprite is refreshed.
                        if (cells[x][y].kind != 10 && cells[x][y].kind != 17)
                        {
                            cells[x][y].setSprite(0 + cells[x][y].colorIndex, 0, true);
                        }

                        cells[x][y].playHit(true);
                        cellRerolls++;
                        totalRerolls++;

                        if (cellRerolls > 10)
                        {
                            rescan = 1;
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
                    cells[x][y] = createCell(6);
                }

                if (cells[x][y] != null && cells[x][y].phase != 0 && !cells[x][y].hasFlag(1))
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
        // to 7; the count stays 0 when blocksEnabled is set.
        for (int y = 0; y < 10; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                if (cellTypes[x][y] > 0)
                {
                    if (!blocksEnabled)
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
        // After this call createCell and the board methods have no pool or grid to work with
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

        if (actorPool != null)
        {
            for (int i = 0; i < actorPool.length; i++)
            {
                actorPool[i] = null;
            }

            actorPool = null;
        }
    }

    /**
     * A negative value never matches. A match is a line of three in either direction with the cell
     * at any position in it, or one of the four 2x2 squares that contain the cell. getCellColor is
     * called with neighbours outside the grid, for example x-2 when x is 0.
     */
    private static boolean hasMatchAt(int x, int y)
    {
        boolean matched = false;
        int color = getCellColor(x, y);

        if (color >= 0)
        {
            if (color == getCellColor(x - 1, y) && color == getCellColor(x - 2, y))
            {
                matched = true;
            }
            else if (color == getCellColor(x - 1, y) && color == getCellColor(x + 1, y))
            {
                matched = true;
            }
            else if (color == getCellColor(x + 1, y) && color == getCellColor(x + 2, y))
            {
                matched = true;
            }
            else if (color == getCellColor(x, y - 1) && color == getCellColor(x, y - 2))
            {
                matched = true;
            }
            else if (color == getCellColor(x, y - 1) && color == getCellColor(x, y + 1))
            {
                matched = true;
            }
            else if (color == getCellColor(x, y + 1) && color == getCellColor(x, y + 2))
            {
                matched = true;
            }
            else if (color == getCellColor(x + 1, y) && color == getCellColor(x, y + 1) && color == getCellColor(x + 1, y + 1))
            {
                matched = true;
            }
            else if (color == getCellColor(x - 1, y) && color == getCellColor(x - 1, y + 1) && color == getCellColor(x, y + 1))
            {
                matched = true;
            }
            else if (color == getCellColor(x, y - 1) && color == getCellColor(x + 1, y - 1) && color == getCellColor(x + 1, y))
            {
                matched = true;
            }
            else if (color == getCellColor(x - 1, y - 1) && color == getCellColor(x, y - 1) && color == getCellColor(x - 1, y))
            {
                matched = true;
            }
        }

        return matched;
    }

    static int pickRandomItem()
    {
        return pickItem(-1);
    }

    /**
     * Draws from randomTable, wrapping at the end, and rejects values at or above colorLimit. When
     * lockItem is given, the last index in itemValues holding that item is also rejected. For
     * example, with colorLimit 5 and draws 6 then 2, the call returns itemValues[2]. The cursor is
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

        byte value;

        do do
            {
                value = randomTable[randomCursor];
                randomCursor++;

                if (randomCursor >= randomTable.length)
                {
                    randomCursor = 0;
                }
            }
            while (value >= colorLimit);
        while (lockIdx == value);

        return itemValues[value];
    }

    /**
     * Searches round-robin starting after actorPoolCursor; the modulus 600 matches the pool size. A
     * claimed entry is reset and given phase 0. If init leaves kind at -1, the entry is freed
     * again and null is returned.
     */
    private static Actor createCell(int kind)
    {
        for (int i = 1; i < actorPool.length; i++)
        {
            int idx = (actorPoolCursor + i) % 600;

            if (actorPool[idx].phase != -1)
            {
                continue;
            }

            actorPoolCursor = idx;
            actorPool[actorPoolCursor].reset();
            actorPool[actorPoolCursor].phase = 0;
            actorPool[actorPoolCursor].init(kind);

            if (actorPool[actorPoolCursor].kind != -1)
            {
                return actorPool[actorPoolCursor];
            }
            else
            {
                actorPool[actorPoolCursor].phase = -1;
                return null;
            }
        }

        return null;
    }

    private static int getMapType(int x, int y)
    {
        // The map for this level and stage is stored row-major, and the byte is read unsigned;
        // positions past the width or height report type 34.
        int tileSet = stageMapIndex(levelNumber, stageInGroup);
        byte mapWidth = tileWidths[tileSet];
        byte mapHeight = tileHeights[tileSet];

        if (x < mapWidth && y < mapHeight)
        {
            return levelTiles[tileSet][y * mapWidth + x] & 255;
        }
        else
        {
            return 34;
        }
    }

    private static int getMapHeight()
    {
        int tileSet = stageMapIndex(levelNumber, stageInGroup);
        return tileHeights[tileSet];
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

        // When bombArmed is set, the first bombCharges armed slots switch to the unshifted frame;
        // for example, armedSlots[2] equal to 1 changes from 7 to 1.
        if (armedSlots != null && bombArmed)
        {
            int[] armedIndices = new int[bombCharges];
            int count = 0;

            for (int i = 0; i < 6; i++)
            {
                if (armedSlots[i] >= 0)
                {
                    if (count < bombCharges)
                    {
                        armedIndices[count] = i;
                        count++;
                    }
                }
            }

            for (int i = 0; i < count; i++)
            {
                setFrameValue(22, 14 + armedIndices[i], 7, 0 + armedSlots[armedIndices[i]]);
            }
        }
    }

    private static void drawResultPanel(int mode)
    {
        for (int i = 0; i < 3; i++)
        {
            int goal = abilitySlots[i * 3];

            if (goal == -1)
            {
                continue;
            }

            boolean showProgress = false;

            // Completing item 22, where progress equals the target, sets allowAll.
            if (goal == 22 && abilitySlots[i * 3 + 2] == abilitySlots[i * 3 + 1])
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
                showProgress = true;
            }

            if (showProgress)
            {
                setLabel(22, 49 + i, (new StringBuffer()).append("").append(abilitySlots[i * 3 + 2]).append("/").append(abilitySlots[i * 3 + 1]).toString());
                setFrameValue(22, 49 + i, 18, 1);
            }
        }

        boolean hasGoal = false;

        for (int i = 0; i < 3; i++)
        {
            int goal = abilitySlots[i * 3];

            if (goal >= 0)
            {
                hasGoal = true;
                break;
            }
        }

        // The final frame depends only on pointsTotal: 60 while it is zero or more, otherwise 59.
        if (!hasGoal)
        {
            if (pointsTotal >= 0)
            {
                drawFrame(22, 60, false, 0, 0);
                return;
            }

            drawFrame(22, 59, false, 0, 0);
            return;
        }
        else if (pointsTotal >= 0)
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

/**
 * Holds a match-three board and the timed HUD events around it as static state shared by every
 * call. The board is an 8-column grid whose visible rows are 10 through 19. requestBanner accepts
 * an event code and timeout only when no other event still has time left, unless the code forces a
 * replace, and stores them in lastEvent, bannerEvent and eventTimeLeft. updateBanner then turns
 * the stored code into frame values. drawBoardCells paints back tiles, cell animations and actors
 * each frame, using isPointOnBoard and rowAt to clip actors moving between rows, while findHintMove
 * uses getCellColor and isCellMovable to find a single move that makes three in a row and leaves
 * its cells in hintCells.
 */

    /**
     * Shows or hides the HUD icons and banner frames for the current event code.
     */
    private static void updateBanner() {
        // Hide both icons first.
        setFrameValue(22, 61, 11, 0);
        setFrameValue(22, 62, 11, 0);

        // bannerEvent holds the event code that requestBanner copied in, not a time. Zero or below
        // means no event, so the else branch turns all four banner frames off.
        if (bannerEvent > 0) {
            switch (bannerEvent) {
                case 114:
                    // The condition reduces to isBoardEmpty() || gameOver2. When neither holds,
                    // codes 114 to 116 change nothing beyond the two icon frames already cleared
                    // above. For example, with a non-empty board, no game over and code 115, only
                    // the two calls at the top of the method take effect.
                    if ((isBoardEmpty() && !gameOver2) || gameOver2) {
                        setFrameValue(22, 64, 18, 0);
                        setFrameValue(22, 65, 18, 0);
                        setFrameValue(22, 63, 18, 0);
                        setFrameValue(22, 37, 18, 1);
                        // The event code itself is passed as the value, so one frame serves every
                        // code that reaches this branch and can show a different value for each.
                        setFrameValue(22, 37, 17, bannerEvent);
                    }
                    break;
                case 115:
                    if ((isBoardEmpty() && !gameOver2) || gameOver2) {
                        setFrameValue(22, 64, 18, 0);
                        setFrameValue(22, 65, 18, 0);
                        setFrameValue(22, 63, 18, 0);
                        setFrameValue(22, 37, 18, 1);
                        setFrameValue(22, 37, 17, bannerEvent);
                    }
                    break;
                case 116:
                    if ((isBoardEmpty() && !gameOver2) || gameOver2) {
                        setFrameValue(22, 64, 18, 0);
                        setFrameValue(22, 65, 18, 0);
                        setFrameValue(22, 63, 18, 0);
                        setFrameValue(22, 37, 18, 1);
                        setFrameValue(22, 37, 17, bannerEvent);
                    }
                    break;
                // Codes 210 and 448 are the same two codes that requestBanner lets replace a
                // running event. Both switch the icons on and frame 37 off, and both reset
                // bannerShown. 210 also shows frames 64 and 65, while 448 shows frame 63 with the
                // code as its value.
                case 210:
                    setFrameValue(22, 61, 11, 1);
                    setFrameValue(22, 62, 11, 1);
                    setFrameValue(22, 37, 18, 0);
                    setFrameValue(22, 63, 18, 0);
                    setFrameValue(22, 64, 18, 1);
                    setFrameValue(22, 65, 18, 1);
                    bannerShown = false;
                    break;
                case 448:
                    setFrameValue(22, 61, 11, 1);
                    setFrameValue(22, 37, 18, 0);
                    setFrameValue(22, 63, 18, 1);
                    setFrameValue(22, 63, 17, bannerEvent);
                    bannerShown = false;
                    break;
                // Any other positive code shows frame 37 unconditionally, unlike 114 to 116, which
                // need the board empty or the game over.
                default:
                    setFrameValue(22, 64, 18, 0);
                    setFrameValue(22, 65, 18, 0);
                    setFrameValue(22, 63, 18, 0);
                    setFrameValue(22, 37, 18, 1);
                    setFrameValue(22, 37, 17, bannerEvent);
                    break;
            }
        } else {
            // No active banner.
            setFrameValue(22, 37, 18, 0);
            setFrameValue(22, 63, 18, 0);
            setFrameValue(22, 64, 18, 0);
            setFrameValue(22, 65, 18, 0);
        }
    }

    /**
     * Sets a display event and its display time if no other event is still running.
     *
     * @param state event code
     * @param timeout display time (0 = no timeout)
     * @return true if the event was accepted
     */
    private static boolean requestBanner(int state, int timeout) {
        // A request for the event already running is refused while its time remains, so repeated
        // requests do not restart its timeout. For example, with lastEvent 114 and eventTimeLeft 300,
        // requesting 114 returns false and eventTimeLeft stays 300.
        if (state == lastEvent && eventTimeLeft > 0) {
            return false;
        }
        // Codes 210 and 448 zero eventTimeLeft before the check below, so they are always accepted and
        // replace whatever event is still showing. They also clear animating2.
        if (state == 210 || state == 448) {
            animating2 = false;
            eventTimeLeft = 0;
        }
        // Every other code is accepted only once eventTimeLeft has dropped to zero or below. A timeout
        // of 0 stores eventTimeLeft 0, so the next request of any code, even the same one, is accepted
        // at once.
        if (eventTimeLeft <= 0) {
            lastEvent = state;
            // bannerEvent receives the code, not the timeout; updateBanner switches on it.
            bannerEvent = state;
            eventTimeLeft = timeout;
            if (state == 210 || state == 448) {
                int width = Clock.screenWidth;
            }
            return true;
        }
        // Another event still has time left, so nothing is changed.
        return false;
    }

    /**
     * Reads the timer in several ranges; the values read are not kept.
     */
    private static void checkTimer(boolean repeat) {
        if (repeat) {
            if (2075 < eventTimeLeft) {
                int remaining = eventTimeLeft;
            } else if (2025 < eventTimeLeft && eventTimeLeft <= 2075) {
                int remaining = eventTimeLeft;
            } else if (eventTimeLeft > 0) {
                int remaining = eventTimeLeft;
            }
        } else {
            int remaining = eventTimeLeft;
        }

        if ((6500 >= eventTimeLeft || eventTimeLeft > 7000) && (300 >= eventTimeLeft || eventTimeLeft > 6500)) {
            int remaining = eventTimeLeft;
        }
    }

    /**
     * Returns true if the board is marked ready, or if no breach is flagged and
     * no used ability slot has its second value above its third.
     */
    private static boolean areGoalsMet() {
        // A ready board passes without looking at the breach flag or the slots.
        if (boardReady) {
            return true;
        }
        boolean ok = true;
        // A breach fails the check. The loop below still runs, but it can only keep the result
        // false.
        if (baseBreached) {
            ok = false;
        }
        for (int i = 0; i < 3; i++) {
            // abilitySlots is read as three triples, so it needs at least 9 entries. A negative
            // first entry marks an unused slot, which is skipped. For example, {2, 5, 4} fails
            // because 5 > 4, while {-1, 9, 0} is ignored.
            if (abilitySlots[i * 3] >= 0 && abilitySlots[i * 3 + 1] > abilitySlots[i * 3 + 2]) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Draws the first overlay sprite while the effect is enabled, a limited number of times.
     */
    private static void drawBlinkEffect() {
        if (!blinkEnabled) {
            return;
        }
        // The condition equals blinkActive || !inputLocked. While input is unlocked the overlay
        // draws on every call; while input is locked it draws only as long as blinkActive holds.
        if (blinkActive && inputLocked || !inputLocked) {
            sprites3[0].paintFrame(Clock.screenGraphics, 0, 0, 0, 0, 0);
            // The counter is tested after drawing. Starting from 0, draws five to four take
            // repaintCount from 0 to 4, and the fifth draw sees 4 > 3 and clears blinkActive. With
            // input locked that fifth draw is the last one. With input unlocked drawing goes on,
            // but the counter stays at 4, since nothing here resets it.
            if (repaintCount > 3) {
                blinkActive = false;
                return;
            }
            repaintCount++;
        }
    }

    /**
     * Paints in three passes: back tiles, then cell animations, then actors grouped by getGroup
     * from 0 to 9, so actors of a higher group paint over those of a lower group. Rows run from 19
     * up to 10. backTiles, animations and cellTypes are indexed with row minus 10 (0 to 9), while
     * cells uses the board row itself.
     */
    private static void drawBoardCells(boolean flag) {
        if (!drawEnabled) {
            return;
        }
        int row;
        int col;
        for (row = 19; row >= 10; --row) {
            for (col = 0; col < 8; ++col) {
                // Back tiles are painted only while blocksEnabled is set.
                if (blocksEnabled) {
                    // The break only leaves the column loop, but it fires at column 0 of every
                    // row. So while hasLines is set and allowAll is not, no back tile is painted
                    // at all.
                    if (hasLines && !allowAll) {
                        break;
                    }
                    if (backTiles[col][row - 10] != null) {
                        backTiles[col][row - 10].draw();
                    }
                }
            }
        }
        for (row = 19; row >= 10; --row) {
            for (col = 0; col < 8; ++col) {
                if (animations[col][row - 10] != null) {
                    // While hasLines is set and allowAll is not, the first non-null animation in a
                    // row whose type is outside 4 to 7 ends that row. Columns to its left were
                    // already drawn. For example, types 4, 2, 5 in columns 0 to 2 draw column 0
                    // only.
                    if (hasLines && !allowAll && cellTypes[col][row - 10] != 4 && cellTypes[col][row - 10] != 5 && cellTypes[col][row - 10] != 6 && cellTypes[col][row - 10] != 7) {
                        break;
                    }
                    animations[col][row - 10].draw();
                }
            }
        }
        // Actors are drawn layer by layer, bottom rows first.
        for (int layer = 0; layer <= 9; ++layer) {
            for (row = 19; row >= 10; --row) {
                for (col = 0; col < 8; ++col) {
                    // Flag bit 64 keeps an actor out of this pass entirely.
                    if (cells[col][row] != null && (cells[col][row].flags & 64) == 0 && cells[col][row].getGroup() == layer) {
                        boolean visible = false;
                        boolean repainted = false;
                        // The centre offsets use half of cellWidth on both axes. For example, with
                        // boardX 0, boardY 0, cellWidth 32, col 2 and row 13, the centre is (80,
                        // 112).
                        int centerX = boardX + col * cellWidth + (cellWidth >> 1);
                        int centerY = boardY + (row - 10) * cellHeight + (cellWidth >> 1);
                        // Kind 14 actors are always visible, and later phase-1 actors in the same
                        // column use them as blockers.
                        if (cells[col][row].kind == 14) {
                            visible = true;
                        } else if (cells[col][row].phase == 1 && cells[col][row].offsetX == 0) {
                            boolean topFree = isPointOnBoard(centerX, centerY + cells[col][row].offsetY - (cellHeight >> 1));
                            boolean bottomFree = isPointOnBoard(centerX, centerY + cells[col][row].offsetY + (cellHeight >> 1));
                            if (topFree || bottomFree) {
                                visible = true;
                            }
                            int hitRow;
                            // When only the lower point lies on a non-blocker cell, the full-width
                            // band of the row under that point is repainted, one cell tall.
                            if (!topFree && bottomFree) {
                                hitRow = rowAt(centerY + cells[col][row].offsetY + (cellWidth >> 1));
                                Clock.setClip(Clock.screenGraphics, 0, boardY + hitRow * cellHeight, Clock.screenWidth, cellHeight, true);
                                repainted = true;
                            } else if (topFree) {
                                hitRow = rowAt(centerY + cells[col][row].offsetY - (cellWidth >> 1));
                                // When only the upper point is free, its row band is repainted.
                                // When both points are free, only row 0 gets a repaint, two cells
                                // tall.
                                if (!bottomFree) {
                                    Clock.setClip(Clock.screenGraphics, 0, boardY + hitRow * cellHeight, Clock.screenWidth, cellHeight, true);
                                    repainted = true;
                                } else if (hitRow == 0) {
                                    Clock.setClip(Clock.screenGraphics, 0, boardY + hitRow * cellHeight, Clock.screenWidth, 2 * cellHeight, true);
                                    repainted = true;
                                }
                            }
                            // The base position must be set before the blocker test below, because
                            // that test compares baseY values.
                            cells[col][row].setPosition(boardX + col * cellWidth, boardY + (row - 10) * cellHeight);
                            int blockerRow = -1;
                            int scan;
                            // Finds the nearest kind 14 actor at or above this row within the
                            // visible rows.
                            for (scan = row; scan >= 10; --scan) {
                                if (cells[col][scan] != null && cells[col][scan].kind == 14) {
                                    blockerRow = scan;
                                    break;
                                }
                            }
                            // The actor is hidden while its shifted top is at or above the
                            // blocker's baseY.
                            if (blockerRow != -1 && cells[col][row].phase == 1 && cells[col][row].baseY + cells[col][row].offsetY <= cells[col][blockerRow].baseY && row >= blockerRow) {
                                visible = false;
                            }
                            boolean blockerFound = false;
                            // This second scan stops at the first empty cell and may go below row
                            // 10. Blocker y values for rows under 10 fall above boardY.
                            for (scan = row; scan >= 0 && cells[col][scan] != null; --scan) {
                                if (cells[col][scan].kind == 14) {
                                    int blockerY = boardY + (scan - 10) * cellHeight;
                                    // The second test includes the first, so this passes whenever
                                    // the shifted centre is at most half a cell below the
                                    // blocker's top.
                                    if (centerY + cells[col][row].offsetY <= blockerY || centerY + cells[col][row].offsetY <= blockerY + (cellHeight >> 1)) {
                                        blockerFound = true;
                                        // scan now holds the blocker's pixel row
                                        scan = blockerY;
                                        break;
                                    }
                                }
                            }
                            if (blockerFound) {
                                // Repaints two cell heights starting at the blocker's pixel row.
                                Clock.setClip(Clock.screenGraphics, 0, scan, Clock.screenWidth, 2 * cellHeight, true);
                                repainted = true;
                            }
                        } else {
                            // Every other actor shows only if its centre lies on a board cell
                            // whose type is not -1.
                            visible = isPointOnBoard(centerX, centerY);
                        }
                        // The base position is set for every actor drawn in this pass, not just
                        // the phase-1 ones handled above.
                        cells[col][row].setPosition(boardX + col * cellWidth, boardY + (row - 10) * cellHeight);
                        if (visible) {
                            cells[col][row].draw();
                            // For kind 7, overlay and shadow are cleared right after rendering, so
                            // they appear in at most one render.
                            if (cells[col][row].kind == 7) {
                                cells[col][row].overlay = null;
                                cells[col][row].extraSprite = null;
                            }
                        }
                        if (repainted) {
                            // Any band repaint done for this actor is followed by a full-screen
                            // setClip after the actor has rendered.
                            Clock.setClip(Clock.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a pixel coordinate into a board row index using the cell size.
     *
     * @param y pixel coordinate
     * @return row index
     */
    private static int rowAt(int y) {
        // The result counts from the board's top edge starting at 0, unlike the 10-based rows of
        // cells. For example, with boardY 40 and cellWidth 32, y = 120 gives 80 / 32 = 2.
        return (y - boardY) / cellWidth;
    }

    /**
     * Returns true if the given pixel point lies on the board on a cell whose type is not -1.
     *
     * @param x pixel coordinate
     * @param y pixel coordinate
     * @return true if the cell is not a blocker (type != -1)
     */
    private static boolean isPointOnBoard(int x, int y) {
        // Java integer division truncates toward zero, so a point up to one cell left of or above
        // the board maps to index 0. For example, boardX − 5 with cellWidth 32 gives −5 / 32 = 0.
        int col = (x - boardX) / cellWidth;
        int row = (y - boardY) / cellWidth;
        if (col >= 0 && col < 8) {
            if (row >= 0 && row < 10) {
                // cellTypes is indexed from 0 here; a type of -1 makes the point count as not
                // free.
                if (cellTypes[col][row] == -1) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the item id of the actor in the cell, or {@code -1} if there is none,
     * it lacks flag 4, or it is shifted by more than a cell.
     *
     * @param col column index (0..7)
     * @param row row index (10..19)
     * @return item id or -1
     */
    private static int getCellColor(int col, int row) {
        // Coordinates outside columns 0 to 7 or rows 10 to 19 return -1, so callers may probe
        // neighbours past the edges.
        if (col >= 0 && col < 8) {
            if (row >= 10 && row < 20) {
                if (cells[col][row] == null) {
                    return -1;
                } else if (!cells[col][row].hasFlag(4)) {
                    return -1;
                } else {
                    // An actor whose vertical offset exceeds one cellWidth is treated as not in
                    // this cell. For example, offsetY −40 with cellWidth 32 gives -1.
                    if (Math.abs(cells[col][row].offsetY) > cellWidth) {
                        return -1;
                    } else {
                        return cells[col][row].colorIndex;
                    }
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns true if the cell holds an actor with flag 2 set.
     *
     * @param col column index (0..7)
     * @param row row index (10..19)
     */
    private static boolean isCellMovable(int col, int row) {
        // Out-of-range coordinates return false rather than throwing, which lets findHintMove
        // test cells such as col − 2 or row + 3 without bounds checks.
        if (col >= 0 && col < 8) {
            if (row >= 10 && row < 20) {
                if (cells[col][row] == null) {
                    return false;
                } else if (cells[col][row].hasFlag(2)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if the cell holds an actor with both flag 2 and flag 8 set.
     *
     * @param col column index (0..7)
     * @param row row index (10..19)
     */
    private static boolean isCellSpecial(int col, int row) {
        if (col >= 0 && col < 8) {
            if (row >= 10 && row < 20) {
                if (cells[col][row] == null) {
                    return false;
                } else if (cells[col][row].hasFlag(2) && cells[col][row].hasFlag(8)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Searches the board for a move that creates a match of three and stores
     * the three cells in {@code hintCells}.
     *
     * @return true if a move exists
     */
    private static boolean findHintMove() {
        // In this state the method reports a move without searching and leaves hintCells as the
        // previous call left it.
        if (currentPhase > 0 && autoPlay) {
            return true;
        }
        int i;
        // hintCells holds three (column, row) pairs: indices 0–1 the anchor, 2–3 its partner, and
        // 4–5 the cell completing the line. It needs at least six entries.
        for (i = 0; i < hintCells.length; ++i) {
            hintCells[i] = -1;
        }
        boolean found = false;
        int row;
        // Horizontal pairs and gaps.
        for (row = 10; row < 20; ++row) {
            for (int col = 0; col < 8; ++col) {
                int type;
                // The horizontal pass requires the anchor to be active. The vertical pass below
                // checks only its type.
                if ((type = getCellColor(col, row)) >= 0 && isCellMovable(col, row)) {
                    hintCells[0] = col;
                    hintCells[1] = row;
                    // An adjacent pair needs an active cell at col + 2, then a same-type cell
                    // beyond it, above it or below it. For example, types A, A, x, A in row 12 at
                    // columns 1 to 4 give hintCells {1, 12, 2, 12, 4, 12}.
                    if (getCellColor(col + 1, row) == type && isCellMovable(col + 1, row)) {
                        hintCells[2] = col + 1;
                        hintCells[3] = row;
                        if (isCellMovable(col + 2, row)) {
                            if (getCellColor(col + 3, row) == type && isCellMovable(col + 3, row)) {
                                hintCells[4] = col + 3;
                                hintCells[5] = row;
                                found = true;
                            }
                            // Later candidates overwrite indices 4 and 5, so when several match,
                            // the last one checked wins: below, then above, then the far cell.
                            if (getCellColor(col + 2, row - 1) == type && isCellMovable(col + 2, row - 1)) {
                                hintCells[4] = col + 2;
                                hintCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellColor(col + 2, row + 1) == type && isCellMovable(col + 2, row + 1)) {
                                hintCells[4] = col + 2;
                                hintCells[5] = row + 1;
                                found = true;
                            }
                        }
                        // The first anchor that yields a move returns at once, so the result is
                        // the topmost, then leftmost, anchor.
                        if (found) {
                            return true;
                        }
                        // If nothing was found past the pair, the same three candidates are tried
                        // on the left side, around col − 1.
                        if (isCellMovable(col - 1, row)) {
                            if (getCellColor(col - 2, row) == type && isCellMovable(col - 2, row)) {
                                hintCells[4] = col - 2;
                                hintCells[5] = row;
                                found = true;
                            }
                            if (getCellColor(col - 1, row - 1) == type && isCellMovable(col - 1, row - 1)) {
                                hintCells[4] = col - 1;
                                hintCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellColor(col - 1, row + 1) == type && isCellMovable(col - 1, row + 1)) {
                                hintCells[4] = col - 1;
                                hintCells[5] = row + 1;
                                found = true;
                            }
                        }
                        if (found) {
                            return true;
                        }
                    } else if (getCellColor(col + 2, row) == type) {
                        hintCells[2] = col + 2;
                        hintCells[3] = row;
                        if (isCellMovable(col + 1, row)) {
                            if (getCellColor(col + 1, row - 1) == type && isCellMovable(col + 1, row - 1)) {
                                hintCells[4] = col + 1;
                                hintCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellColor(col + 1, row + 1) == type && isCellMovable(col + 1, row + 1)) {
                                hintCells[4] = col + 1;
                                hintCells[5] = row + 1;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Vertical pairs and gaps.
        for (row = 10; row < 20; ++row) {
            for (int col = 0; col < 8; ++col) {
                int type;
                if ((type = getCellColor(col, row)) >= 0) {
                    hintCells[0] = col;
                    hintCells[1] = row;
                    if (getCellColor(col, row + 1) == type) {
                        hintCells[2] = col;
                        hintCells[3] = row + 1;
                        if (isCellMovable(col, row + 2)) {
                            if (getCellColor(col, row + 3) == type && isCellMovable(col, row + 3)) {
                                hintCells[4] = col;
                                hintCells[5] = row + 3;
                                found = true;
                            }
                            if (getCellColor(col - 1, row + 2) == type && isCellMovable(col - 1, row + 2)) {
                                hintCells[4] = col - 1;
                                hintCells[5] = row + 2;
                                found = true;
                            }
                            if (getCellColor(col + 1, row + 2) == type && isCellMovable(col + 1, row + 2)) {
                                hintCells[4] = col + 1;
                                hintCells[5] = row + 2;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                        if (isCellMovable(col, row - 1)) {
                            if (getCellColor(col, row - 2) == type && isCellMovable(col, row - 2)) {
                                hintCells[4] = col;
                                hintCells[5] = row - 2;
                                found = true;
                            }
                            if (getCellColor(col - 1, row - 1) == type && isCellMovable(col - 1, row - 1)) {
                                hintCells[4] = col - 1;
                                hintCells[5] = row - 1;
                                found = true;
                            }
                            if (getCellColor(col + 1, row - 1) == type && isCellMovable(col + 1, row - 1)) {
                                hintCells[4] = col + 1;
                                hintCells[5] = row - 1;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                    } else if (getCellColor(col, row + 2) == type) {
                        hintCells[2] = col;
                        hintCells[3] = row + 2;
                        if (isCellMovable(col, row + 1)) {
                            if (getCellColor(col - 1, row + 1) == type && isCellMovable(col - 1, row + 1)) {
                                hintCells[4] = col - 1;
                                hintCells[5] = row + 1;
                                found = true;
                            }
                            if (getCellColor(col + 1, row + 1) == type && isCellMovable(col + 1, row + 1)) {
                                hintCells[4] = col + 1;
                                hintCells[5] = row + 1;
                                found = true;
                            }
                            if (found) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Failed attempts left anchor and partner coordinates behind, so the array is cleared
        // again and callers see all -1 when no move exists.
        for (i = 0; i < hintCells.length; ++i) {
            hintCells[i] = -1;
        }
        return false;
    }

/*
 * Runs the match and clear logic of a board 8 columns wide whose cells sit in rows 0 to 19, with
 * rows 10 to 19 forming the playfield. findMatches scans the playfield for horizontal, vertical,
 * crossing and square groups and records them in matchGroupIds and matchGroups. Activating a cell
 * goes through activateCellWithDamage, which advances the actor, runs its special effect, damages
 * the tile under it and adds points to pointsTotal with a popup. Special kinds activate their
 * neighbours or a square area through activateCell again, so one activation can spread across the
 * board. All state is static and shared, and the lazily created tables are reused and cleared on
 * each pass.
 */

    static boolean findMatches() {
        boolean match = false;

        // Created on first call and then reused; both tables are cleared at the start of each pass
        // so ids from the previous pass never linger.
        if (matchGroupIds == null) {
        	matchGroupIds = new int[8][20];
        }

        // Each match group takes five slots: id, x, y, shape, size.
        if (matchGroups == null) {
        	matchGroups = new int[200];
        }

        for (int index = 0; index < matchGroups.length; index++) {
        	matchGroups[index] = 0;
        }

        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
            	matchGroupIds[col][row] = 0;
            }
        }

        // Group ids start at 1 because 0 in matchGroupIds or in an id slot means empty.
        int groupId = 1;

        // Horizontal pass over playfield rows; a run grows while getCellColor keeps returning the
        // same type, and a negative type never starts a run.
        for (int y = 10; y < BOARD_ROWS; y++) {
        	int x = 0;

            while (x < BOARD_COLS) {
                int color = getCellColor(x, y);
                int length = 1;

                if (color >= 0) {
                    for (; getCellColor(x + length, y) == color; length++)
                        ;
                }

                // Runs of three or more become shape 1 groups; x then jumps past the whole run, so
                // a run of five is one group rather than three overlapping ones.
                if (length >= 3) {
                    for (int offset = 0; offset < length; offset++) {
                    	matchGroupIds[x + offset][y] = groupId;
                        match = true;
                    }

                    addMatchGroup(groupId, x, y, 1, length);
                    groupId++;
                }

                x += length;
            }
        }

        for (int x = 0; x < BOARD_COLS; x++) {
            int y = 10;
            while (y < BOARD_ROWS) {
                int color = getCellColor(x, y);
                int length = 1;

                if (color >= 0) {
                    for (; getCellColor(x, y + length) == color; length++)
                        ;
                }

                if (length >= 3) {
                    boolean merged = false;
                    for (int offset = 0; offset < length; offset++) {
                        // A cell already labelled by the horizontal pass means the two lines
                        // cross. Example: a row 12 run over columns 2 to 4 (group 1) and a column
                        // 3 run over rows 11 to 13 (group 2) both have size 3, so group 1's cells
                        // are relabelled 2, its record is wiped and a shape 3 record is added at
                        // (3, 12).
                        if (matchGroupIds[x][y + offset] > 0) {
                            int oldGroup = matchGroupIds[x][y + offset];
                            int oldCount = -1;
                            for (int slot = 0; slot < matchGroups.length; slot += 5) {
                                if (matchGroups[slot] == oldGroup) {
                                    oldCount = matchGroups[slot + 4];
                                    break;
                                }
                            }

                            // A crossing horizontal group is merged into this one.
                            if (oldCount <= 5 && length <= 5) {
                                for (int col = 0; col < BOARD_COLS; col++) {
                                    for (int row = 10; row < BOARD_ROWS; row++) {
                                        if (matchGroupIds[col][row] == oldGroup) {
                                        	matchGroupIds[col][row] = groupId;
                                        }
                                    }
                                }
                                for (int slot = 0; slot < matchGroups.length; slot += 5) {
                                    if (matchGroups[slot] == oldGroup) {
                                    	matchGroups[slot] = 0;
                                    	matchGroups[slot + 1] = 0;
                                    	matchGroups[slot + 2] = 0;
                                    	matchGroups[slot + 3] = 0;
                                    	matchGroups[slot + 4] = 0;
                                    }
                                }

                                // The size stored here is only the vertical length; the recount
                                // pass below replaces it with the true cell total.
                                addMatchGroup(groupId, x, y + offset, 3, length);
                                merged = true;
                            }
                        }

                        match = true;
                    	matchGroupIds[x][y + offset] = groupId;
                    }

                    // A merged run already has its shape 3 record, so the shape 2 record is added
                    // only when no crossing was merged.
                    if (!merged)
                        addMatchGroup(groupId, x, y, 2, length);

                    groupId++;
                }

                y += length;
            }
        }

        // The size of each crossing group is recounted from matchGroupIds; in the example above the
        // union covers 5 cells.
        for (int i = 0; i < matchGroups.length; i += 5) {
            if (matchGroups[i] > 0 && matchGroups[i + 3] == 3) {
                int cellTotal = 0;

                for (int y = 0; y < BOARD_ROWS; y++) {
                    for (int x = 0; x < BOARD_COLS; x++) {
                        if (matchGroupIds[x][y] == matchGroups[i]) {
                            cellTotal++;
                        }
                    }
                }

                matchGroups[i + 4] = cellTotal;
            }
        }

        // Square pass: every 2x2 block of one type becomes a shape 4 group, and each same-type
        // cell directly beside the square's sides adds one to its size, so a square with two extra
        // cells has size 6.
        for (int y = 10; y < 20; y++) {
            int width;
            int horizontal;
            // x steps past the square and past any cells picked up on its right side; width is 2
            // only when a square was found.
            for (int x = 0; x < BOARD_COLS; x += width + horizontal) {
                int color = getCellColor(x, y);
                width = 1;
                horizontal = 0;
                int vertical = 0;

                if (color >= 0 && getCellColor(x + 1, y) == color && getCellColor(x, y + 1) == color && getCellColor(x + 1, y + 1) == color) {
                    width++;

                    for (int dx = 0; dx < 2; dx++) {
                        for (int dy = 0; dy < 2; dy++)
                        	matchGroupIds[x + dx][y + dy] = groupId;
                    }

                    if (getCellColor(x, y - 1) == color && y - 1 >= 10) {
                    	matchGroupIds[x][y - 1] = groupId;
                        vertical++;
                    }

                    if (getCellColor(x + 1, y - 1) == color && y - 1 >= 10) {
                    	matchGroupIds[x + 1][y - 1] = groupId;
                        vertical++;
                    }

                    if (getCellColor(x + 2, y) == color && x + 2 <= 8) {
                    	matchGroupIds[x + 2][y] = groupId;
                        horizontal++;
                    }

                    if (getCellColor(x + 2, y + 1) == color && x + 2 <= 8) {
                    	matchGroupIds[x + 2][y + 1] = groupId;
                        horizontal++;
                    }

                    if (getCellColor(x + 1, y + 2) == color && y + 2 < 20) {
                    	matchGroupIds[x + 1][y + 2] = groupId;
                        vertical++;
                    }

                    if (getCellColor(x, y + 2) == color && y + 2 < 20) {
                    	matchGroupIds[x][y + 2] = groupId;
                        vertical++;
                    }

                    if (getCellColor(x - 1, y) == color && x - 1 >= 0) {
                    	matchGroupIds[x - 1][y] = groupId;
                        horizontal++;
                    }

                    if (getCellColor(x - 1, y + 1) == color && x - 1 >= 0) {
                    	matchGroupIds[x - 1][y + 1] = groupId;
                        horizontal++;
                    }

                    int squareSize = 4 + (horizontal + vertical);
                    match = true;
                    addMatchGroup(groupId, x, y, 4, squareSize);

                    groupId++;
                }
            }
        }

        return match;
    }

    /**
     * Stores the group in the first slot whose id is 0. The 200 ints give 40 slots, and once all
     * are taken further groups are dropped without notice.
     */
    private static void addMatchGroup(int groupId, int x, int y, int shape, int size) {
        for (int index = 0; index < matchGroups.length; index += 5) {
            if (matchGroups[index] == 0) {
            	matchGroups[index] = groupId;
            	matchGroups[index + 1] = x;
            	matchGroups[index + 2] = y;
            	matchGroups[index + 3] = shape;
            	matchGroups[index + 4] = size;
                return;
            }
        }

    }

    /**
     * Only actors with flag 16 are collected: the actor is advanced, 75 is added to pointsTotal and
     * a popup with a 250 timer shows at the cell centre.
     */
    private static void collectItem(int x, int y) {
        if (cells[x][y] == null || !cells[x][y].hasFlag(16)) {
            return;
        }

        if (cells[x][y].hasFlag(16)) {
        	cells[x][y].advance();
            int n = 75;
            pointsTotal += n;
            showScorePopup(n, boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 10) * cellHeight + (cellHeight >> 1), 250, cells[x][y].colorIndex);
            return;
        }
    }

    /**
     * Advances the actor only when it has flag 1024; releaseNeighbors is the caller here.
     */
    private static void releaseCell(int x, int y) {
        if (cells[x][y] == null || !cells[x][y].hasFlag(1024)) {
            return;
        }

        if (cells[x][y].hasFlag(1024)) {
        	cells[x][y].advance();
        	return;
        }
    }

	
/**
 * Hits the four neighbours of a kind 2 cell. When the tile under it is blockedType, items are
 * spawned on all four sides first. Effects are then drawn on this cell and on neighbours of kind
 * 1, and each neighbour is activated at once with Actor.removeDelay.
 */
private static void explodeCell(int x, int y) {
        boolean blocked = false;

        if (cellTypes[x][y - BOARD_TOP] == blockedType) {
            blocked = true;
        }

        if (blocked) {
        	paintCell(x, y + 1);
        	paintCell(x, y - 1);
        	paintCell(x + 1, y);
        	paintCell(x - 1, y);
        }

        if (cells[x][y] != null) {
        	enqueueDraw(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0, false, 0, 8);
        }

        if (x > 0 && cells[x - 1][y] != null && cells[x - 1][y].kind == 1) {
        	enqueueDraw(boardX + (x - 1) * cellWidth + (cellWidth >> 1), boardY + (y - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }

        if (x < 8 && x + 1 < BOARD_COLS && cells[x + 1][y] != null && cells[x + 1][y].kind == 1) {
        	enqueueDraw(boardX + (x + 1) * cellWidth + (cellWidth >> 1), boardY + (y - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }

        if (y > 10 && cells[x][y - 1] != null && cells[x][y - 1].kind == 1) {
        	enqueueDraw(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 1 - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }

        if (y < 20 && y + 1 < 20 && cells[x][y + 1] != null && cells[x][y + 1].kind == 1) {
        	enqueueDraw(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y + 1 - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0,  false, 0, 8);
        }
        // These calls can reach applyCellEffect on the neighbours, so one special cell can set off
        // a chain; off-board neighbours are rejected inside activateCellWithDamage.
        activateCell(x, y - 1, false, Actor.removeDelay);
        activateCell(x - 1, y, false, Actor.removeDelay);
        activateCell(x + 1, y, false, Actor.removeDelay);
        activateCell(x, y + 1, false, Actor.removeDelay);
    }

    /**
     * Activates every cell in the square of side 2 * radius + 1 around (x, y) except its four
     * corners, so radius 2 reaches 21 cells. Positions outside the board are still passed on, and
     * the callee filters them.
     */
    private static void explodeArea(int x, int y, int radius) {
        if (visited == null) {
            visited = new boolean[8][20];
        }

        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
            	visited[col][row] = false;
            }
        }

        int minX = x - radius;
        int maxX = x + radius;
        int minY = y - radius;
        int maxY = y + radius;
        boolean blocked = false;

        if (cellTypes[x][y - BOARD_TOP] == blockedType) {
            blocked = true;
        }

        for (int nx = minX; nx <= maxX; nx++) {
            for (int ny = minY; ny <= maxY; ny++) {
                // The corners of the square are left out.
                if (x - (radius - 1) <= nx && nx <= x + (radius - 1) || y - (radius - 1) <= ny && ny <= y + (radius - 1)) {
                    activateCell(nx, ny, false, Actor.removeDelay);
                    boolean valid = true;

                    // These bounds checks guard only the effect drawing; activation has already
                    // been requested for this position.
                    if (nx < 0 || nx >= 8) {
                        valid = false;
                    }

                    if (valid && (ny < 10 || ny >= 20)) {
                        valid = false;
                    }

                    if (valid && cells[nx][ny] == null) {
                        valid = false;
                    }

                    if (valid && cells[nx][ny].kind == 1) {
                    	enqueueDrawDefault(boardX + nx * cellWidth + (cellWidth >> 1), boardY + (ny - BOARD_TOP) * cellHeight + (cellWidth >> 1), 4105, 23, 0, 999999, 1, 0, 0, false);
                    }
                }

                // When the centre tile is blockedType, items are spawned over the whole square,
                // corners included.
                if (blocked) {
                	paintCell(nx, ny);
                }
            }
        }

        // The centre effect is drawn once, after the whole area has been handled.
        enqueueDraw(boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 10) * cellHeight + (cellWidth >> 1), 4103, 1, 0, 999999, 1, 0, 0, false, 0, 8);
    }

    /**
     * Adds (dx, dy) to the velocity of a resting cell and clamps each axis to plus or minus
     * maxVelocity. For example, with maxVelocity 4, a velocityX of 3 nudged by 2 becomes 4. Cells
     * with flag 1 or 16384, or already offset from their slot, are left alone. Rows 0 to 9 are
     * accepted as well.
     */
    private static void nudgeCell(int x, int y, int dx, int dy) {
        if (x < 0 || x >= 8) {
            return;
        }

        if (y < 0 || y >= 20) {
            return;
        }

        if (cells[x][y] == null) {
            return;
        }

        if (cells[x][y].hasFlag(1) || cells[x][y].hasFlag(16384)) {
            return;
        }

        if (cells[x][y].offsetX != 0) {
            return;
        }

        if (cells[x][y].offsetY != 0) {
            return;
        }

        cells[x][y].velocityX += dx;

        if (cells[x][y].velocityX > maxVelocity) {
        	cells[x][y].velocityX = maxVelocity;
        }

        if (cells[x][y].velocityX < -maxVelocity) {
        	cells[x][y].velocityX = -maxVelocity;
        }

        cells[x][y].velocityY += dy;

        if (cells[x][y].velocityY > maxVelocity) {
        	cells[x][y].velocityY = maxVelocity;
        }

        if (cells[x][y].velocityY < -maxVelocity) {
        	cells[x][y].velocityY = -maxVelocity;
        }
    }

    /**
     * Runs the effect of an activated actor's special kind. Kind 2 hits its four neighbours, and
     * kinds 3, 4 and 5 blast areas of radius 2, 3 and 6. Each first damages its own tile with
     * timer 0 and adds to bombMeter. Actors in phase 5 or with flag 32768 do nothing, and other
     * kinds give a bonus of 0.
     */
    private static void applyCellEffect(int x, int y) {
        if (cells[x][y].phase == 5 || cells[x][y].hasFlag(32768)) {
            return;
        }

        int bonus = 0;

        switch (cells[x][y].kind) {
            case 2:
                comboCounts[0]++;

                damageCell(x, y, 0);

                explodeCell(x, y);
                bonus = 5;
                bombMeter += 20;
                checkAutoAdvance();
                break;

            case 3:
                damageCell(x, y, 0);

                explodeArea(x, y, 2);
                bonus = 15;
                bombMeter += 50;
                checkAutoAdvance();
                break;

            case 4:
                damageCell(x, y, 0);

                explodeArea(x, y, 3);
                bonus = 25;
                bombMeter += 90;
                checkAutoAdvance();
                break;

            case 5:
                damageCell(x, y, 0);

                explodeArea(x, y, 6);
                bonus = 35;
                bombMeter += 40;
                checkAutoAdvance();
                break;

            default:
                break;
        }

        // The bonus counts toward bonusStep only while gameOver2 is set.
        if (gameOver2) {
        	bonusStep += bonus;
        }
    }

    /**
     * Returns 1000 when the tile can be damaged, and 0 outside the playfield, while hasLines is set
     * without allowAll, or for tiles of blockedType or types 4 to 7. Timer 0 hits at once; any
     * other timer is only stored in tileCountdowns and leaves the type unchanged.
     */
    private static int damageCell(int x, int y, int timer) {
        if (x >= 8 || x < 0) return 0;
        if (y >= 20 || y < 10) return 0;
        if (hasLines && !allowAll) {
            return 0;
        }

        int popupValue = 0;

        if (cellTypes[x][y - 10] > 0) {
            if (
            		cellTypes[x][y - BOARD_TOP] != blockedType &&
            		cellTypes[x][y - BOARD_TOP] != 4 &&
            		cellTypes[x][y - BOARD_TOP] != 5 &&
            		cellTypes[x][y - BOARD_TOP] != 6 &&
            		cellTypes[x][y - BOARD_TOP] != 7) {
                popupValue += 1000;

                if (timer == 0) {
                	// Each hit lowers the type by one, and the animation played depends on whether
                	// the value reached is 0, 1 or 2.
                	cellTypes[x][y - BOARD_TOP]--;

                    if (animations[x][y - BOARD_TOP] != null) {
                        if (cellTypes[x][y - BOARD_TOP] == 0) {
                        	animations[x][y - BOARD_TOP].setAnimation(7, 1, true);

                            // When a tile reaches 0 with blocksEnabled, its block is looked up in
                            // blockEntries; if several entries share the id, the last one wins.
                            if (blocksEnabled) {
                                int blockId = blockIds[x][y - BOARD_TOP];
                                boolean complete = true;
                                int blockX = -1;
                                int blockY = -1;
                                int direction = -1;

                                for (int index = 0; index < blockEntries.length; index += 5) {
                                    if (blockEntries[index] == blockId) {
                                        blockX = blockEntries[index + 1];
                                        blockY = blockEntries[index + 2];
                                        direction = blockEntries[index + 3];
                                    }
                                }

                                // The block is complete once every cell it covers is cleared.
                                if (direction == 1) {
                                    // Direction 1 covers blockSize columns from blockX in row
                                    // blockY, and direction 2 covers blockSize rows from blockY in
                                    // column blockX; blockY is already a playfield row, so no
                                    // BOARD_TOP offset is taken.
                                    for (int col = blockX; col < blockX + blockSize; col++) {
                                        if (cellTypes[col][blockY] != 0) {
                                            complete = false;
                                        }
                                    }
                                } else if (direction == 2) {
                                    for (int row = blockY; row < blockY + blockSize; row++) {
                                        if (cellTypes[blockX][row] != 0) {
                                            complete = false;
                                        }
                                    }
                                }

                                // With no matching entry the block never counts as complete.
                                if (blockX == -1 || blockY == -1 || direction == -1) {
                                    complete = false;
                                }

                                if (complete) {
                                	backTiles[blockX][blockY].setAnimation(1, 1);

                                    int dx = 0;
                                    int dy = 0;

                                    // The effect is drawn one cell past the block's first cell
                                    // along its direction; with direction 1 and blockX 3 it is
                                    // centred on column 4.
                                    if (direction == 1) {
                                        dx = cellWidth;
                                    } else if (direction == 2) {
                                        dy = cellHeight;
                                    }

                                    enqueueDrawDefault(boardX + blockX * cellWidth + (cellWidth >> 1) + dx, boardY + blockY * cellHeight + (cellHeight >> 1) + dy, 4110, 3, 0, 999999, 1, 0, 0, false);
                                }

                                if (complete) {
                                	boardChanged = true;
                                    blockCount++;
                                }
                            }
                        } else if (cellTypes[x][y - BOARD_TOP] == 1) {
                        	animations[x][y - BOARD_TOP].setAnimation(1, 1, true);
                        } else if (cellTypes[x][y - BOARD_TOP] == 2) {
                        	animations[x][y - BOARD_TOP].setAnimation(1, -1, true);
                        }
                    }
                } else {
                	tileCountdowns[x][y - BOARD_TOP] = timer;
                }
            }

            }

        return popupValue;
    }

    /**
     * Activates with tile damage; the explosion paths call this form.
     */
    private static boolean activateCell(int x, int y, boolean delayed, int timer) {
        return activateCellWithDamage(x, y, delayed, timer, true);
    }

    /**
     * Activates and scores the actor at (x, y). An on-board actor is skipped, with no damage or
     * score, when it has flag 32768 or 16384, is in phase 2 or 3, or lacks flag 32. The result is
     * the actor's flag 4096, or false when no playfield actor stands there.
     */
    private static boolean activateCellWithDamage(int x, int y, boolean delayed, int timer, boolean withDamage) {
        boolean onBoard = true;

        if (x < 0 || x >= 8) {
            onBoard = false;
        }

        if (onBoard && (y < 10 || y >= 20)) {
            onBoard = false;
        }

        if (onBoard && cells[x][y] == null) {
            onBoard = false;
        }

        // Set on every call, even for off-board or empty positions.
        cellActivated = true;

        boolean result = true;
        int points = 0;

        if (onBoard) {
            result = cells[x][y].hasFlag(4096);

            if (cells[x][y].hasFlag(32768)) {
                return result;
            }

            if (cells[x][y].phase == 3 || cells[x][y].phase == 2 || cells[x][y].hasFlag(16384)) {
                return result;
            }

            if (!cells[x][y].hasFlag(32)) {
                return result;
            }

            // visited is still null if explodeArea has never run.
            if (visited != null) {
            	visited[x][y] = true;
            }

            // A delayed activation only arms the actor with phase 2 and a countdown; because phase
            // 2 is rejected above, a second activation before it fires does nothing.
            if (delayed) {
            	cells[x][y].phase = 2;
            	cells[x][y].countdown = timer;
            } else {

                // The effects run only when the actor is less than one cell height from its slot
                // vertically, in this order: spread, advance, release neighbours, then the kind's
                // own effect.
                if (Math.abs(cells[x][y].offsetY) < cellHeight) {
                    nudgeNeighbors(x, y, explosionForce);

                    cells[x][y].advance();

                    releaseNeighbors(x, y);

                    applyCellEffect(x, y);

                }

            }

            if (cells[x][y].hasFlag(512)) {
                points += 3000;
            }
        }

        // Damage applies even where no actor stands, because damageCell does its own bounds check
        // and adds 0 out of range.
        if (withDamage) {
            points += damageCell(x, y, timer);
        }

        // Example: an actor with flag 512 over a damageable tile scores 3000 + 1000 + 150 = 4150.
        // An empty playfield cell whose tile takes damage scores just 1000, shown with item id 5.
        if (onBoard) {
            points += 150;
            pointsTotal += points;
            showScorePopup(points, boardX + x * cellWidth + (cellWidth >> 1), boardY + (y - 10) * cellHeight + (cellHeight >> 1), timer, cells[x][y].colorIndex);
        } else if (points > 0) {
            int px = boardX + x * cellWidth + (cellWidth >> 1);
            int py = boardY + (y - 10) * cellHeight + (cellHeight >> 1);
            
            pointsTotal += points;
            showScorePopup(points, px, py, timer, 5);
        }

        if (onBoard) {
        	return result;
        }

        return false;
    }

    /**
     * Works only for actors with flag 4: each of the four playfield neighbours with flag 1024 is
     * released, and the result says whether any was.
     */
    private static boolean releaseNeighbors(int x, int y) {
        if (!cells[x][y].hasFlag(4)) {
            return false;
        }

        boolean released = false;
        
        if (x < 7 && cells[x + 1][y] != null && cells[x + 1][y].hasFlag(1024)) {
            releaseCell(x + 1, y);

            released = true;
        }

        if (x > 0 && cells[x - 1][y] != null && cells[x - 1][y].hasFlag(1024)) {
            releaseCell(x - 1, y);

            released = true;
        }

        if (y < 19 && cells[x][y + 1] != null && cells[x][y + 1].hasFlag(1024)) {
            releaseCell(x, y + 1);

            released = true;
        }

        if (y > 10 && cells[x][y - 1] != null && cells[x][y - 1].hasFlag(1024)) {
            releaseCell(x, y - 1);

            released = true;
        }

        return released;
    }

    /**
     * Calls settleColumn for every column, first with false and then with true, and counts the
     * true results. All 16 calls always run, so every column is processed even after an earlier
     * one reports true.
     */
    private static boolean settleColumns() {
        int movedColumns = 0;

        for (int col = 0; col < BOARD_COLS; col++) {
            if (settleColumn(col, false)) {
                movedColumns++;
            }
        }

        for (int col = 0; col < BOARD_COLS; col++) {
            if (settleColumn(col, true)) {
                movedColumns++;
            }
        }

        if (movedColumns > 0) {
            return true;
        }

        return false;
    }

    // Settles one column: moves tiles down into empty cells, spawns new tiles below
    // bonus cells (kind 14) and, when allowed, refills gaps diagonally.
    // Returns whether anything moved or was spawned.
    private static boolean settleColumn(int col, boolean allowDiagonal) {
        boolean changed = false;

        // Walks rows bottom-up so each gap is filled from the nearest tile above it. The row >= 10
        // test is needed because cellTypes only covers visible rows, and blocked cells are skipped
        // as gaps.
        for(int gapRow = 19; gapRow >= 0; gapRow--)
        {
            if(cells[col][gapRow] != null || gapRow >= 10 && cellTypes[col][gapRow - 10] < 0)
                continue;
            boolean gapFilled = false;
            int belowPinned = -1;
            // Searches upward past empty cells and past tiles in phases other than 0, 1 and 4.
            // Only the first tile in one of those phases is acted on, because the search always
            // breaks after it.
            for(int row = gapRow - 1; row >= 0; row--)
            {
                if(cells[col][row] == null || cells[col][row].phase != 1 && cells[col][row].phase != 0 && cells[col][row].phase != 4)
                    continue;
                // A tile already falling (phase 1) ends the search with no change, so this gap
                // waits until that tile has moved on.
                if(cells[col][row].phase != 1)
                    if(cells[col][row].kind == 14)
                    {
                        // ── Bonus cell (kind 14): spawn tiles into the gap below it ──

                        int subtype = cells[col][row].bonusIndex;

                        // Fill every open cell between the bonus cell and the gap.
                        int fallDistance = gapRow - row;
                        boolean spawned = false;

                        for(int step = 0; step < fallDistance; step++)
                        {
                            if(gapRow - step - 10 >= 0 && cellTypes[col][gapRow - step - 10] < 0)
                                continue; // blocked cell

                            // A negative subtype uses the abilitySlots and bonusChance rule; any
                            // other subtype is looked up in the spawn tables.
                            if(subtype < 0)
                            {
                                // noGoalDue stays true unless a slot with flag 0 has its threshold reached
                                boolean noGoalDue = true;
                                for(int slot = 0; slot < 3; slot++)
                                {
                                    // abilitySlots has a stride of 3
                                    if(abilitySlots[slot * 3] == 0
                                            && treasuresCollected + countBlocksOfKind(15) >= abilitySlots[slot * 3 + 1])
                                    {
                                        noGoalDue = false;
                                        break;
                                    }
                                }

                                // Example: with bonusChance 2, one kind-15 cell on the board and
                                // no qualifying ability slot, the new tile is createCell(36); a
                                // second kind-15 cell would make it createCell(6).
                                if(countBlocksOfKind(15) < bonusChance && noGoalDue)
                                    cells[col][gapRow - step] = createCell(36);
                                else
                                    cells[col][gapRow - step] = createCell(6);

                                // Tile animates falling into place
                                cells[col][gapRow - step].setOffset(0, -fallDistance * cellHeight);
                                cells[col][gapRow - step].phase = 1; // falling state

                                spawned = true;
                            }
                            else
                            {
                                // Spawn-table row for this level and subtype
                                short key = getFrameValue(1 + levelNumber, stageRow, subtype + 7);

                                // Scan table 8 for a row with 430 in column 0 and key in column 6
                                int tableRow = 0;
                                for(int tableIndex = 0; tableIndex < spriteData[8].length; tableIndex++)
                                {
                                    if(430 == getFrameValue(8, tableIndex, 0) && getFrameValue(8, tableIndex, 6) == key)
                                    {
                                        tableRow = tableIndex;
                                        break;
                                    }
                                }

                                // ── Weighted random roll over the row's columns 8..15 ──
                                // If no column is hit, spawnKind stays 0.
                                int roll = Clock.random(0, 100);
                                short spawnKind;
                                if(roll <= getFrameValue(8, tableRow, 9))
                                {
                                    spawnKind = getFrameValue(8, tableRow, 8);
                                }
                                else
                                {
                                    roll -= getFrameValue(8, tableRow, 11);
                                    if(roll <= getFrameValue(8, tableRow, 11))
                                    {
                                        spawnKind = getFrameValue(8, tableRow, 10);
                                    }
                                    else
                                    {
                                        roll -= getFrameValue(8, tableRow, 13);
                                        if(roll <= getFrameValue(8, tableRow, 13))
                                        {
                                            spawnKind = getFrameValue(8, tableRow, 12);
                                        }
                                        else
                                        {
                                            roll -= getFrameValue(8, tableRow, 15);
                                            if(roll <= getFrameValue(8, tableRow, 15))
                                            {
                                                spawnKind = getFrameValue(8, tableRow, 14);
                                            }
                                            else
                                            {
                                                spawnKind = 0;
                                            }
                                        }
                                    }
                                }

                                // Column 7, when positive, temporarily overrides colorLimit
                                // while the tile is created.
                                short bonusOverride = getFrameValue(8, key, 7);

                                int savedBonus = colorLimit;
                                if(bonusOverride > 0) colorLimit = bonusOverride;

                                // ── Place the tile chosen by the roll ──
                                switch(spawnKind)
                                {
                                    case 7:
                                        cells[col][gapRow - step] = createCell(36);
                                        break;

                                    case 0:
                                        cells[col][gapRow - step] = createCell(6);
                                        break;

                                    case 1:
                                        cells[col][gapRow - step] = createCell(7);
                                        break;

                                    case 2:
                                        cells[col][gapRow - step] = createCell(8);
                                        break;

                                    case 3:
                                        if(Clock.random(0, 2) == 0)
                                            cells[col][gapRow - step] = createCell(7);
                                        else
                                            cells[col][gapRow - step] = createCell(8);
                                        break;

                                    case 4:
                                        cells[col][gapRow - step] = createCell(10);
                                        break;

                                    case 5:
                                        cells[col][gapRow - step] = createCell(43);
                                        break;

                                    case 6:
                                    {
                                        int pick = Clock.random(0, 3);
                                        if(pick == 0)
                                            cells[col][gapRow - step] = createCell(7);
                                        else if(pick == 1)
                                            cells[col][gapRow - step] = createCell(8);
                                        else if(pick == 2)
                                            cells[col][gapRow - step] = createCell(9);
                                        break;
                                    }

                                    case 13:
                                        cells[col][gapRow - step] = createCell(6);
                                        break;

                                    case 14:
                                        cells[col][gapRow - step] = createCell(6);
                                        break;

                                    case 15:
                                        cells[col][gapRow - step] = createCell(6);
                                        break;

                                    case 17:
                                        cells[col][gapRow - step] = createCell(6);
                                        break;

                                    case 18:
                                        cells[col][gapRow - step] = createCell(6);
                                        break;

                                    case 20:
                                        cells[col][gapRow - step] = createCell(54);
                                        break;

                                    case 23:
                                        cells[col][gapRow - step] = createCell(0);
                                        break;

                                    case 24:
                                        cells[col][gapRow - step] = createCell(1);
                                        break;

                                    case 25:
                                        cells[col][gapRow - step] = createCell(2);
                                        break;

                                    case 26:
                                        cells[col][gapRow - step] = createCell(3);
                                        break;

                                    case 27:
                                        cells[col][gapRow - step] = createCell(4);
                                        break;

                                    case 28:
                                        cells[col][gapRow - step] = createCell(5);
                                        break;
                                }

                                // Restored straight after creation, so the next step of the loop
                                // reads its own override again from the table.
                                colorLimit = savedBonus;

                                // Animate the new tile falling into its cell
                                cells[col][gapRow - step].setOffset(0, -fallDistance * cellHeight);
                                cells[col][gapRow - step].phase = 1;

                                spawned = true;
                            }
                        }

                        // gapFilled records that the gap was handled by spawning, which stops the
                        // createCell(6) fallback at the end of this row's step.
                        gapFilled = spawned;
                        changed = spawned;
                    }
                    else
                    if(cells[col][row].hasFlag(1))
                    {
                        belowPinned = row + 1;
                    } else
                    {
                        // An ordinary tile drops straight into the gap. The negative offset draws
                        // it at its old row and lets it animate down; for example, moving from row
                        // 12 to row 15 gives an offset of -3 * cellHeight.
                        cells[col][gapRow] = cells[col][row];
                        cells[col][row] = null;
                        cells[col][gapRow].setOffset(0, (-gapRow + row) * cellHeight);
                        cells[col][gapRow].phase = 1;
                        changed = true;
                        gapFilled = true;
                    }
                // Ends the upward search after the first eligible tile, whatever was done with it.
                break;
            }

            // Runs only when the caller allows diagonal refill and a pinned tile was found. It
            // scans from just below the pinned tile down to the gap, and at most one tile is
            // pulled in diagonally per gap.
            if(belowPinned > 0 && allowDiagonal)
            {
                for(int fillRow = belowPinned; fillRow <= gapRow; fillRow++)
                {
                    boolean pulled = false;
                    // Limited to rows above 10, so the diagonal source row (one higher) is always
                    // at least row 10, inside the visible board; a blocked cell is never filled.
                    if(cells[col][fillRow] == null && fillRow > 10 && cellTypes[col][fillRow - 10] >= 0)
                    {
                        // refillSide ∈ {+1, -1} = diagonal X-offset of the cell above
                        int srcCol = col + refillSide;
                        int srcRow = fillRow - 1;
                        if(srcRow >= 0)
                        {
                            // Tile above, offset by one column
                            if(srcCol < 8 && srcCol >= 0 && cells[srcCol][srcRow] != null && (cells[srcCol][srcRow].phase == 0 || cells[srcCol][srcRow].phase == 4) && !cells[srcCol][srcRow].hasFlag(1))
                            {
                                cells[col][fillRow] = cells[srcCol][srcRow];
                                cells[col][fillRow].offsetY = -cellHeight;
                                cells[col][fillRow].offsetX = cellWidth * refillSide;
                                cells[col][fillRow].phase = 1;
                                cells[srcCol][srcRow] = null;
                                pulled = true;
                            }
                            // When nothing moved, the two flips cancel and refillSide ends
                            // unchanged. After a move, the extra flip leaves it reversed, so the
                            // next refill tries the other side first. Example: starting at +1,
                            // column+1 is tried, then column-1, and a move leaves refillSide at
                            // -1.
                            flipScanDirection();
                            srcCol = col + refillSide;

                            // Tile above in the flipped direction
                            if(!pulled && srcCol < 8 && srcCol >= 0 && cells[srcCol][srcRow] != null && (cells[srcCol][srcRow].phase == 0 || cells[srcCol][srcRow].phase == 4) && !cells[srcCol][srcRow].hasFlag(1))
                            {
                                cells[col][fillRow] = cells[srcCol][srcRow];
                                cells[col][fillRow].offsetY = -cellHeight;
                                // refillSide has been flipped here, so cellWidth * refillSide
                                // still points back toward the source column and the tile slides
                                // in from there.
                                cells[col][fillRow].offsetX = cellWidth * refillSide;
                                cells[col][fillRow].phase = 1;
                                cells[srcCol][srcRow] = null;
                                pulled = true;
                            }
                            flipScanDirection();
                        }
                        if(pulled)
                            flipScanDirection();
                    }
                    if(pulled)
                    {
                        changed = true;
                        break;
                    }
                }

                // The outer loop decrements next, so the scan resumes at the pinned tile's row.
                // That cell is occupied and skipped, which moves the scan above it.
                gapRow = belowPinned;
            }
            // Runs only when allowFill is false, nothing came down and the row lies above the
            // visible board. These new tiles are not counted in the return value.
            if(!allowFill && !gapFilled && gapRow < 10)
                cells[col][gapRow] = createCell(6);
        }

        // True if any tile dropped, was spawned from a bonus cell or was pulled in diagonally.
        // Callers can repeat the call until it returns false.
        return changed;
    }

    // Alternates the side from which diagonal refills are taken
    private static void flipScanDirection()
    {
        if(refillSide == 1)
        {
            refillSide = -1;
            return;
        } else
        {
            refillSide = 1;
            return;
        }
    }

    // Counts kind-15 cells in the visible board area
    private static int countBlocksOfKind(int blockId)
    {
        int count = 0;
        for(int x = 0; x < 8; x++)
        {
            for(int y = 10; y < 20; y++)
                if(cells[x][y] != null && cells[x][y].kind == 15)
                    count++;
        }
        return count;
    }

    // False while any visible cell is in phase 2, 3 or 11 (or falling, unless allowed);
    // otherwise true if some cell is in phase 4 or idle with flag 0x4000.
    private static boolean hasLandedCells(boolean allowFalling)
    {
        boolean ready = false;
        for(int x = 0; x < 8; x++)
        {
            for(int y = 10; y < 20; y++)
            {
                if(cells[x][y] == null)
                    continue;
                if(cells[x][y].phase == 2 || cells[x][y].phase == 11 || cells[x][y].phase == 3)
                    return false;
                if(cells[x][y].phase == 1 && !allowFalling)
                    return false;
                // Because && binds tighter than ||, phase 4 alone sets the result, while flag
                // 0x4000 counts only on an idle (phase 0) cell.
                if(cells[x][y].phase == 4 || (cells[x][y].flags & 0x4000) != 0 && cells[x][y].phase == 0)
                    ready = true;
            }

        }

        return ready;
    }

    // True when every visible cell is idle and none carries flag 0x4000
    private static boolean isBoardEmpty()
    {
        for(int x = 0; x < 8; x++)
        {
            // Also guards against a null column array before indexing into it.
            for(int y = 10; y < 20; y++)
                if(cells[x] != null && cells[x][y] != null && (cells[x][y].phase != 0 || (cells[x][y].flags & 0x4000) != 0))
                    return false;

        }

        return true;
    }

    /**
     * True when any bonus slot holds something other than -1; an empty bonusSlots array gives
     * false.
     */
    private static boolean hasActiveBonus()
    {
        for(int i = 0; i < bonusSlots.length; i++)
            if(bonusSlots[i] != -1)
                return true;

        return false;
    }

    // ── Selection / swap logic ────────────────────────────────────────────────
    // Handles selecting a cell, activating a selected special cell, and swapping
    // with a neighbouring cell.
    private static void selectCell(int x, int y, boolean pressed)
    {
        // Negative coordinates are ignored outright.
        if(x < 0 || y < 0)
            return;
        // A positive timer means a swap animation is still running, so all input is dropped until
        // it runs out.
        if(swapState[4] > 0)
            return;
        // The first tap with pressed set only records the selection, along with the current
        // cursorCellX and cursorCellY.
        if(selX == -1 && pressed)
        {
            selX = x;
            selY = y;
            cursorDX = cursorCellX;
            cursorDY = cursorCellY;
            return;
        }
        // Tapping the already selected cell again activates it on its own when it carries flag 8.
        // Both effect cells are then the same cell, and the effect is specialSwapKind of its kind with
        // itself.
        if(selX == x && selY == y && cells[x][y].hasFlag(8) && pressed)
        {
            // With autoPlay on, phases 2, 3 and 13 restrict this activation; phase 13 allows it
            // only when phaseOption is 1, and then ends the autoplay.
            if(autoPlay && currentPhase == 13)
            {
                if(phaseOption != 1)
                    return;
                else
                    cancelPlayback(1);
            }
            if(autoPlay && currentPhase == 2)
                return;
            if(autoPlay && currentPhase == 3)
                return;
            cells[x][y].phase = 6;
            cells[selX][selY].phase = 6;
            swapState[0] = x;
            swapState[1] = y;
            swapState[2] = selX;
            swapState[3] = selY;
            // Starting from swapDuration minus this frame's delta counts the current frame as
            // already elapsed.
            swapState[4] = swapDuration - Clock.frameDelta;
            swapState[5] = specialSwapKind(cells[x][y].kind, cells[selX][selY].kind);
            selX = -1;
            selY = -1;
            bonusTime--;
            turnEndDone = false;
            destroyPassLatched = false;
            colorSwapLatched = false;
            if(bonusTime == 5)
            {
                animating2 = true;
                requestBanner(448, 2500);
            }
            return;
        }
        // Only orthogonal neighbours are accepted: the same second index with first indices
        // differing by 1, or the same first index with second indices differing by 1. Example:
        // with (3,5) selected, (4,5) is a neighbour but (4,6) is not.
        if((y != selY || Math.abs(selX - x) != 1) && (x != selX || Math.abs(selY - y) != 1))
        {
            if(selX - x != 0 && selX + x != 0 || selY - y != 0 && selY + y != 0)
            {
                selX = -1;
                selY = -1;
            }
            return;
        }
        // Exit if no cell is currently selected
        if(selX == -1)
            return;

        // Perform the swap and save old cell in swapped
        Actor swapped = cells[selX][selY];
        cells[selX][selY] = cells[x][y];
        cells[x][y] = swapped;

        // Reset combo counter
        comboCount = 0;
        boolean accepted = false;

        // ── Branch A: neither tile is special (flag 8) or of kind 2 ──
        if(!cells[selX][selY].hasFlag(8) && !cells[x][y].hasFlag(8) && cells[selX][selY].kind != 2 && cells[x][y].kind != 2)
        {
            // The swap is kept only if it makes a match
            if(hasMatchAt(x, y) || hasMatchAt(selX, selY))
            {
                accepted = true;

                cells[x][y].phase = 6;
                cells[selX][selY].phase = 6;
                swapState[0] = x;
                swapState[1] = y;
                swapState[2] = selX;
                swapState[3] = selY;
                swapState[4] = swapDuration - Clock.frameDelta;
                swapState[5] = 0;

                // If the frame delta already exceeds swapDuration, the timer restarts at the full
                // swapDuration instead of starting non-positive.
                if(swapState[4] <= 0)
                    swapState[4] = swapDuration;

                addBonus(-1, true, 0);

                turnEndDone = false;
                destroyPassLatched = false;
                colorSwapLatched = false;

                if(bonusTime == 5)
                {
                    animating2 = true;
                    requestBanner(448, 2500);
                }

                // With autoPlay on, a matching swap in phase 1, 2, 3 or 13 moves on to the next
                // phase.
                if(autoPlay && (currentPhase == 1 || currentPhase == 2 || currentPhase == 13 || currentPhase == 3))
                    advancePhase();

            }

        }
        else
        {
            // ── Branch B: a special tile is involved → combine the two tiles ──
            cells[x][y].phase = 6;
            cells[selX][selY].phase = 6;
            swapState[0] = x;
            swapState[1] = y;
            swapState[2] = selX;
            swapState[3] = selY;
            swapState[4] = swapDuration - Clock.frameDelta;
            // specialSwapKind returns 0 when neither kind is 2, 3, 4 or 5. A flag-8 tile paired with such
            // a kind is therefore rejected and swapped back below.
            swapState[5] = specialSwapKind(cells[x][y].kind, cells[selX][selY].kind);

            if(swapState[5] != 0)
            {
                if(autoPlay && currentPhase == 2)
                {
                    if(phaseOption == 1)
                        cancelPlayback(1);
                    else
                        advancePhase();
                }

                if(autoPlay && currentPhase == 3)
                {
                    if(phaseOption == 1)
                        advancePhase();
                }

                accepted = true;

                // A negative timer is replaced with 50 so the animation still plays.
                if(swapState[4] < 0)
                    swapState[4] = 50;

                int x1 = swapState[0];
                int x2 = swapState[2];
                int y1 = swapState[1];
                int y2 = swapState[3];
                int elapsed = swapState[4];

                if(cells[x1][y1] != null && cells[x2][y2] != null)
                {
                    // This sets the same offsets that the shared animation block below computes
                    // again from swapState.
                    if(elapsed <= swapDuration)
                    {
                        cells[x1][y1].offsetX = (x2 - x1) * cellWidth * elapsed / swapDuration;
                        cells[x2][y2].offsetX = (x1 - x2) * cellWidth * elapsed / swapDuration;
                        cells[x1][y1].offsetY = (y2 - y1) * cellWidth * elapsed / swapDuration;
                        cells[x2][y2].offsetY = (y1 - y2) * cellWidth * elapsed / swapDuration;

                    }
                    else
                    {
                        cells[x1][y1].offsetX = (x2 - x1) * cellWidth * (revertDuration - elapsed) / swapDuration;
                        cells[x2][y2].offsetX = (x1 - x2) * cellWidth * (revertDuration - elapsed) / swapDuration;
                        cells[x1][y1].offsetY = (y2 - y1) * cellWidth * (revertDuration - elapsed) / swapDuration;
                        cells[x2][y2].offsetY = (y1 - y2) * cellWidth * (revertDuration - elapsed) / swapDuration;

                    }
                }

                addBonus(-1, true, 0);

                turnEndDone = false;
                destroyPassLatched = false;
                colorSwapLatched = false;

                if(bonusTime == 5)
                {
                    animating2 = true;
                    requestBanner(448, 2500);
                }
            }

        }

        // ── Revert if no match was found ──────────────────────────────────────
        if(!accepted)
        {
            cells[x][y] = cells[selX][selY];
            cells[selX][selY] = swapped;

            cells[x][y].phase = 7;
            cells[selX][selY].phase = 7;
            swapState[0] = x;
            swapState[1] = y;
            swapState[2] = selX;
            swapState[3] = selY;
            swapState[4] = revertDuration - Clock.frameDelta;
            swapState[5] = 0;
            if(swapState[4] < 0)
                swapState[4] = revertDuration;
        }

        // Reload local vars for the animation block
        int x1 = swapState[0];
        int x2 = swapState[2];
        int y1 = swapState[1];
        int y2 = swapState[3];
        int elapsed = swapState[4];

        // Example: with swapDuration 200 and 150 time left, two cells one column apart get offsetX
        // = 1 * cellWidth * 150 / 200, that is, three quarters of a cell. Above swapDuration,
        // (revertDuration - time) is used instead.
        if(cells[x1][y1] != null && cells[x2][y2] != null)
            if(elapsed <= swapDuration)
            {
                // The armedSlots rotation happens only while the timer is at or below swapDuration,
                // never in the out-and-back phase of a revert.
                if(armedSlots != null)
                {
                    // Rotate the slots by one until slot 0 holds a value other than -1
                    int last = armedSlots[5];
                    for(int i = 5; i > 0; i--)
                        armedSlots[i] = armedSlots[i - 1];
                    armedSlots[0] = last;
                    for(; armedSlots[0] == -1; armedSlots[0] = last)
                    {
                        last = armedSlots[5];
                        for(int i = 5; i > 0; i--)
                            armedSlots[i] = armedSlots[i - 1];

                    }

                }
                cells[x1][y1].offsetX = (x2 - x1) * cellWidth * elapsed / swapDuration;
                cells[x2][y2].offsetX = (x1 - x2) * cellWidth * elapsed / swapDuration;
                cells[x1][y1].offsetY = (y2 - y1) * cellWidth * elapsed / swapDuration;
                cells[x2][y2].offsetY = (y1 - y2) * cellWidth * elapsed / swapDuration;

            }
            else
            {
                cells[x1][y1].offsetX = (x2 - x1) * cellWidth * (revertDuration - elapsed) / swapDuration;
                cells[x2][y2].offsetX = (x1 - x2) * cellWidth * (revertDuration - elapsed) / swapDuration;
                cells[x1][y1].offsetY = (y2 - y1) * cellWidth * (revertDuration - elapsed) / swapDuration;
                cells[x2][y2].offsetY = (y1 - y2) * cellWidth * (revertDuration - elapsed) / swapDuration;

            }
        // The selection is always cleared after a swap attempt, whether it was accepted or
        // reverted.
        selX = -1;
        selY = -1;
    }

    // A bonus slot is available only while it is empty and empty slots are allowed
    private static void updateBonusAvailability(boolean allowEmpty)
    {
        // Fixed at four slots. Example: a slot holding -1 with allowEmpty true is available; a
        // slot holding 2 never is.
        for(int i = 0; i < 4; i++)
        {
            bonusAvailable[i] = true;
            int slot = bonusSlots[i];
            if(slot >= 0)
                bonusAvailable[i] = false;
            else if(!allowEmpty)
                bonusAvailable[i] = false;
        }
    }

    // Adds 5 charge (up to 99) to every cell with flag 512
    private static void chargeFlaggedCells()
    {
        // Covers all 20 rows, including the rows above the visible board. Example: a charge of 97
        // becomes 102 and is clamped to 99.
        for(int y = 0; y < 20; y++)
        {
            for(int x = 0; x < 8; x++)
            {
                if(cells[x][y] != null && cells[x][y].hasFlag(512))
                {
                    cells[x][y].bonusPoints += 5;
                    if(cells[x][y].bonusPoints > 99)
                        cells[x][y].bonusPoints = 99;
                    // Cells carrying flag 1 are charged but not refreshed.
                    if(!cells[x][y].hasFlag(1))
                        cells[x][y].playHit(false);
                }
            }
        }
    }

    // Which of the two kinds is the first special kind (2, 3, 4, 5 checked in order):
    // 1 = the first, 2 = the second, 0 = neither
    private static int specialSide(int kindA, int kindB)
    {
        // The kinds are checked in the order 2, 3, 4, 5, and the first kind present decides.
        // Example: specialSide(4, 3) returns 2, because 3 is found before 4.
        if(kindA != 2 && kindB != 2)
        {
            if(kindA != 3 && kindB != 3)
            {
                if(kindA != 4 && kindB != 4)
                {
                    if(kindA != 5 && kindB != 5)
                        return 0;
                    if(kindA == 5)
                        return 1;
                    return 2;
                }
                if(kindA == 4)
                    return 1;
                return 2;
            }
            if(kindA == 3)
                return 1;
            return 2;
        }
        if(kindA == 2)
            return 1;
        return 2;
    }

    // Effect type for combining two cell kinds; 0 when neither is special
    private static int specialSwapKind(int kindA, int kindB)
    {
        // Results traced through the branches: (2,2) gives 1, (2,3) gives 2, (2,4) gives 4, (2,5)
        // gives 1, (3,3) gives 2, (3,5) gives 2, (4,4) gives 3, (4,5) gives 3 and (5,5) gives 4.
        // Swapping the order of the arguments never changes the result.
        if(kindA != 2 && kindB != 2)
        {
            if(kindA != 3 && kindB != 3)
            {
                if(kindA != 4 && kindB != 4)
                {
                    if(kindA != 5 && kindB != 5)
                        return 0;
                    return 4;
                }
                if(kindA == 4 && kindB == 2)
                    return 4;
                if(kindA == 2 && kindB == 4)
                    return 4;
                if(kindA == 4 && kindB == 3)
                    return 4;
                if(kindA == 3 && kindB == 4)
                    return 4;
                return 3;
            }
            if(kindA == 3 && kindB == 2)
                return 2;
            if(kindA == 2 && kindB == 3)
                return 2;
            if(kindA == 3 && kindB == 4)
                return 4;
            if(kindA == 4 && kindB == 3)
                return 4;
            return 2;
        }
        if(kindA == 2 && kindB == 3)
            return 2;
        if(kindA == 3 && kindB == 2)
            return 2;
        if(kindA == 2 && kindB == 4)
            return 4;
        if(kindA == 4 && kindB == 2)
            return 4;
        return 1;
    }

/*
 * Advances the board each time updateBoard runs, using Clock.frameDelta to drive swap offsets,
 * tile timers and cell countdowns. The grid is cells[x][y] with x from 0 to 7 and y from 0 to 19.
 * The play rows are y 10 to 19, and the per-tile arrays (cellTypes, animations, backTiles,
 * blockIds, tileCountdowns) are indexed by y minus 10. The stages run in a fixed order: phase resets,
 * the deferred end flag, the spawn burst, the swap animation, tile timers, the cell phase machine,
 * a settled-board step for matches and goal progress, and a one-time end-of-turn step latched by
 * turnEndDone. All stages share the static fields, so reordering them changes what later stages see
 * in the same frame.
 */

    /**
     * Runs one update of the board: the swap animation and its payoff, tile and cell timers, match
     * resolution, goal progress and, once per turn, the end-of-turn rules. It returns nothing, and
     * all results land in the shared static fields.
     */
    private static void updateBoard() {
        // Records that effect 18 started this frame, so the settled-board step does not start
        // effect 13 on top of it.
        boolean effectStarted = false;

        // Phases 4 and 5 last only until the next call. Any cell set to phase 4 later in this call
        // keeps it for the rest of the call and is reset here on the next one. Kind 12 units keep
        // their sprite looping by replaying clip 1 whenever it finishes.
        for (int y = 10; y < 20; y++) {
            for (int x = 0; x < 8; x++) {
                if (cells[x][y] != null) {
                    if (cells[x][y].kind == 12 && cells[x][y].sprite.isFinished()) {
                        cells[x][y].sprite.setAnimation(1, -1);
                    }
                    if (cells[x][y].phase == 4 || cells[x][y].phase == 5) {
                        cells[x][y].phase = 0;
                    }
                }
            }
        }
        // Converts the goal-reached flag from the previous call into gameOver2. This gives the
        // last cascade one full update before play ends.
        if (goalsReached) {
            goalsReached = false;
            gameOver2 = true;
        }
        // Strips the item from three plain cells on the play rows. Each chosen cell gets colorIndex 0,
        // so it fails the retry test afterwards, and the three picks are always different cells.
        if (pendingSpawnBurst) {
            pendingSpawnBurst = false;
            for (int pick = 0; pick < 3; pick++) {
                int x;
                x = Clock.random(0, 8);
                int y;
                y = Clock.random(10, 20);
                // pick a random plain block that still carries an item
                while ((cells[x][y] == null || cells[x][y].kind != 1 || cells[x][y].colorIndex == 0 || cells[x][y].hasFlag(512) || cells[x][y].hasFlag(0x10000))) {
                    x = Clock.random(0, 8);

                    y = Clock.random(10, 20);
                }
                cells[x][y].colorIndex = 0;
                cells[x][y].setSprite(0, 0, true);
            }
        }
        // Each call subtracts frameDelta from the remaining time. Offsets grow over the first part
        // of the swap and shrink over the last part. For example, with revertDuration 400 and
        // swapDuration 200, remaining 300 gives (400-300)/200, half a cell out, and remaining 100
        // gives 100/200, half a cell back.
        if (swapState[4] > 0) {
            int x1 = swapState[0];
            int x2 = swapState[2];
            int y1 = swapState[1];
            int y2 = swapState[3];
            swapState[4] -= Clock.frameDelta;
            int remaining = swapState[4];
            // Offsets are only written while both cells exist. If either cell has already been
            // removed, the other one is left where it is.
            if (cells[x1][y1] != null && cells[x2][y2] != null) {
                if (remaining <= swapDuration) {
                    cells[x1][y1].offsetX = (x2 - x1) * cellWidth * remaining / swapDuration;
                    cells[x2][y2].offsetX = (x1 - x2) * cellWidth * remaining / swapDuration;
                    cells[x1][y1].offsetY = (y2 - y1) * cellWidth * remaining / swapDuration;
                    cells[x2][y2].offsetY = (y1 - y2) * cellWidth * remaining / swapDuration;
                } else {
                    cells[x1][y1].offsetX = (x2 - x1) * cellWidth * (revertDuration - remaining) / swapDuration;
                    cells[x2][y2].offsetX = (x1 - x2) * cellWidth * (revertDuration - remaining) / swapDuration;
                    cells[x1][y1].offsetY = (y2 - y1) * cellWidth * (revertDuration - remaining) / swapDuration;
                    cells[x2][y2].offsetY = (y1 - y2) * cellWidth * (revertDuration - remaining) / swapDuration;
                }
            }
            // When the time runs out, both cells return to their grid position and get phase 4,
            // which the reset at the top of the next call turns back into 0.
            if (swapState[4] <= 0) {
                if (cells[x1][y1] != null) {
                    cells[x1][y1].phase = 4;
                    cells[x1][y1].offsetX = 0;
                    cells[x1][y1].offsetY = 0;
                }

                if (cells[x2][y2] != null) {
                    cells[x2][y2].phase = 4;
                    cells[x2][y2].offsetX = 0;
                    cells[x2][y2].offsetY = 0;
                }

                // A special swap damages both cells and adds the combined damage to pointsTotal.
                // The popup sits midway between the two cell centres. For example, with x1=2, x2=3
                // and cellWidth 20, it gives boardX + (5*20>>1) + 10 = boardX + 60. Subtracting 20
                // from y1+y2 removes the 10-row offset of both play rows. A special swap whose
                // cell was removed meanwhile pays nothing.
                if (cells[x1][y1] == null || cells[x2][y2] == null) {
                    swapState[5] = 0;
                }
                if (swapState[5] != 0) {
                    nudgeNeighbors(x1, y1, explosionForce);
                    nudgeNeighbors(x2, y2, explosionForce);
                    if (cells[x1][y1].hasFlag(32768)) {
                        cells[x1][y1].clearFlags(32768);
                    }

                    if (cells[x2][y2].hasFlag(32768)) {
                        cells[x2][y2].clearFlags(32768);
                    }

                    if (cells[x1][y1].kind != 15 && cells[x1][y1].kind != 20) {
                        cells[x1][y1].hitUncounted(true);
                    }

                    if (cells[x2][y2].kind != 15 && cells[x2][y2].kind != 20) {
                        cells[x2][y2].hitUncounted(true);
                    }

                    int totalDamage = damageCell(x1, y1, 0) + damageCell(x2, y2, 0);
                    pointsTotal += totalDamage;
                    showScorePopup(totalDamage, boardX + ((x1 + x2) * cellWidth >> 1) + (cellWidth >> 1), boardY + ((y1 + y2 - 20) * cellHeight >> 1) + (cellHeight >> 1), 250, 4);
                    releaseNeighbors(x1, y1);
                    releaseNeighbors(x2, y2);
                } else if (!findMatches()) {
                    effectStarted = true;
                    startEffect(18, false);
                }

                // Runs after either branch, so matches created by a special swap are resolved in
                // the same call.
                if (findMatches()) {
                    clearMatchGroups();
                }

                // specialSwapKind decides which of the two cells is the centre of the blast. Kind 1
                // clears a single cell and counts toward comboCounts[0]. Kinds 2, 3 and 4 clear an
                // area of size 2, 3 or 6. Each kind adds its own amount to bombMeter before
                // checkAutoAdvance runs.
                switch (swapState[5]) {
                    case 1:
                        comboCounts[0]++;
                        if (specialSwapKind(cells[x1][y1].kind, cells[x2][y2].kind) == 1) {
                            explodeCell(x1, y1);
                        } else {
                            explodeCell(x2, y2);
                        }

                        damageCell(x2, y2, 0);
                        bombMeter += 20;
                        checkAutoAdvance();
                        break;
                    case 2:
                        damageCell(x2, y2, 0);
                        if (specialSwapKind(cells[swapState[0]][swapState[1]].kind, cells[swapState[2]][swapState[3]].kind) == 1) {
                            explodeArea(x1, y1, 2);
                        } else {
                            explodeArea(x2, y2, 2);
                        }

                        bombMeter += 50;
                        checkAutoAdvance();
                        break;
                    case 3:
                        damageCell(x2, y2, 0);
                        if (specialSwapKind(cells[swapState[0]][swapState[1]].kind, cells[swapState[2]][swapState[3]].kind) == 1) {
                            explodeArea(x1, y1, 3);
                        } else {
                            explodeArea(x2, y2, 3);
                        }

                        bombMeter += 90;
                        checkAutoAdvance();
                        break;
                    case 4:
                        damageCell(x2, y2, 0);
                        if (specialSwapKind(cells[swapState[0]][swapState[1]].kind, cells[swapState[2]][swapState[3]].kind) == 1) {
                            explodeArea(x1, y1, 6);
                        } else {
                            explodeArea(x2, y2, 6);
                        }

                        bombMeter += 40;
                        checkAutoAdvance();
                }
            }
        }
        int i;

        // Tile pass over the play rows: countdown tiles, looping tile animations and one-shot back
        // tiles. Tile (i, j) lies under cells[i][j+10].
        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 10; j++) {
                if (tileCountdowns[i][j] != 0) {
                    tileCountdowns[i][j] -= Clock.frameDelta;
                    // The countdown is clamped to zero so the damage fires exactly once. Only a
                    // non-zero value is ever decremented.
                    if (tileCountdowns[i][j] <= 0) {
                        tileCountdowns[i][j] = 0;
                        damageCell(i, j + 10, 0);
                    }
                }

                if (animations[i][j] != null) {
                    animations[i][j].update(Clock.frameDelta);
                    // Finished animations restart only on tiles with a positive type. The clip is
                    // the type plus 1 when blockIds is positive and the type minus 1 otherwise, so
                    // type 3 plays clip 4 or clip 2.
                    if (animations[i][j].isFinished() && cellTypes[i][j] > 0) {
                        if (blockIds[i][j] > 0) {
                            animations[i][j].setAnimation(cellTypes[i][j] + 1, -1);
                        } else {
                            animations[i][j].setAnimation(cellTypes[i][j] - 1, -1);
                        }
                    }
                }

                if (blocksEnabled && backTiles[i][j] != null) {
                    backTiles[i][j].update(Clock.frameDelta);
                    if (backTiles[i][j].isFinished()) {
                        backTiles[i][j] = null;
                    }
                }
            }
        }

        // Cell phase machine, which only runs once bonusTicks exceeds 1. Phase 10 counts down into
        // phase 2 with a fresh 2000 countdown. Phase 2 counts down and then triggers the cell.
        // Phase 11 lasts one pass and becomes 4. Phase 3 counts down and then either removes the
        // cell or sends it to phase 4.
        if (bonusTicks > 1) {
            for (i = 0; i < 20; i++) {
                for (int j = 0; j < 8; j++) {
                    if (cells[j][i] != null && cells[j][i].phase == 10) {
                        cells[j][i].countdown -= Clock.frameDelta;
                        if (cells[j][i].countdown <= 0) {
                            cells[j][i].playFalling(true);
                            cells[j][i].countdown = 2000;
                            cells[j][i].phase = 2;
                        }
                    } else if (cells[j][i] != null && cells[j][i].phase == 2) {
                        cells[j][i].countdown -= Clock.frameDelta;
                        if (cells[j][i].countdown <= 0) {
                            releaseNeighbors(j, i);
                            nudgeNeighbors(j, i, explosionForce);
                            cells[j][i].advance();
                            applyCellEffect(j, i);
                        }
                    } else if (cells[j][i] != null && cells[j][i].phase == 11) {
                        cells[j][i].phase = 4;
                    } else if (cells[j][i] != null && cells[j][i].phase == 3) {
                        cells[j][i].countdown -= Clock.frameDelta;
                        if (cells[j][i].countdown <= 0) {
                            // With no repeats left, the cell is marked phase -1 before its grid
                            // slot is cleared, and animating is set so the settle step below runs.
                            if (cells[j][i].hitPoints <= 0) {
                                cells[j][i].phase = -1;
                                cells[j][i] = null;
                                animating = true;
                            } else {
                                cells[j][i].phase = 4;
                            }
                        }
                    }

                    // Flag 262144 acts as a one-shot wake-up. An idle cell carrying it moves to
                    // phase 4 once, and the flag is cleared so it does not fire again.
                    if (cells[j][i] != null && (cells[j][i].flags & 262144) != 0 && cells[j][i].phase == 0) {
                        cells[j][i].phase = 4;
                        cells[j][i].clearFlags(262144);
                    }

                    if (cells[j][i] != null) {
                        cells[j][i].update();
                    }
                }
            }
        }

        isBoardEmpty();
        if (hasLandedCells(true)) {
            animating = true;
        }

        // Because && binds tighter than ||, this runs either when all three of the left conditions
        // hold or when hasLandedCells(true) holds alone. settleColumns is called until it returns
        // false before the swap lock is released.
        if (animating && bonusTicks >= 2 && isBoardEmpty() || hasLandedCells(true)) {
            chainCount = 0;
            boolean pending = true;

            while (pending) {
                pending = settleColumns();
            }

            animating = false;
            needsRefresh = false;
        }

        // Settled-board step: resolve matches, play the cascade sound, refresh goal progress and
        // run the held-cell triggers.
        if (hasLandedCells(true)) {
            if (!effectStarted) {
                startEffect(13, false);
            }

            boolean matched;
            if (matched = findMatches()) {
                clearMatchGroups();
            }

            if (cellTimers == null) {
                cellTimers = new int[8][20];
            }

            collectArrivals();
            if (boardChanged) {
                boardChanged = false;
                int sound;
                // The sound rises with each board change in the same turn, from 19 up to 23. For
                // example, the third change, with elapsedSinceBonus 2, plays 21, and every change
                // from the sixth on stays at 23. The counter is reset at the end of the
                // end-of-turn pass.
                if (elapsedSinceBonus <= 4) {
                    sound = 19 + elapsedSinceBonus;
                } else {
                    sound = 23;
                }

                if (!isPlaying(19) && !isPlaying(20) && !isPlaying(21) && !isPlaying(22)) {
                    isPlaying(23);
                }

                queueEffect(sound, false, 100);
                ++elapsedSinceBonus;
            }

            // Goal tracking only runs when slot 0 has a non-negative type.
            if (abilitySlots[0] >= 0) {
                if (!gameOver2) {
                    autoFire = true;
                }

                // each slot holds three values: type, goal, current progress
                for (i = 0; i < 3; i++) {
                    // The slot type selects the counter that feeds its progress. Type 0 uses
                    // treasuresCollected, types 1 to 7 use colorCounts[itemValues[type-1]], types 8 to 16
                    // use comboCounts[type-8], and types 17, 18, 20, 21 and 22 use their own
                    // counters. Type 19, or any other value, leaves progress unchanged.
                    switch (abilitySlots[i * 3]) {
                        case 0:
                            abilitySlots[i * 3 + 2] = treasuresCollected;
                            break;
                        case 1:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[0]];
                            break;
                        case 2:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[1]];
                            break;
                        case 3:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[2]];
                            break;
                        case 4:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[3]];
                            break;
                        case 5:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[4]];
                            break;
                        case 6:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[5]];
                            break;
                        case 7:
                            abilitySlots[i * 3 + 2] = colorCounts[itemValues[6]];
                            break;
                        case 8:
                            abilitySlots[i * 3 + 2] = comboCounts[0];
                            break;
                        case 9:
                            abilitySlots[i * 3 + 2] = comboCounts[1];
                            break;
                        case 10:
                            abilitySlots[i * 3 + 2] = comboCounts[2];
                            break;
                        case 11:
                            abilitySlots[i * 3 + 2] = comboCounts[3];
                            break;
                        case 12:
                            abilitySlots[i * 3 + 2] = comboCounts[4];
                            break;
                        case 13:
                            abilitySlots[i * 3 + 2] = comboCounts[5];
                            break;
                        case 14:
                            abilitySlots[i * 3 + 2] = comboCounts[6];
                            break;
                        case 15:
                            abilitySlots[i * 3 + 2] = comboCounts[7];
                            break;
                        case 16:
                            abilitySlots[i * 3 + 2] = comboCounts[8];
                            break;
                        case 17:
                            abilitySlots[i * 3 + 2] = blockCount;
                            break;
                        case 18:
                            abilitySlots[i * 3 + 2] = clearedKind19;
                            break;
                        case 20:
                            abilitySlots[i * 3 + 2] = paintedCells;
                            break;
                        case 21:
                            abilitySlots[i * 3 + 2] = clearedBombs;
                            break;
                        case 22:
                            abilitySlots[i * 3 + 2] = crystalsCollected;
                    }

                    // Progress is capped at the goal. For example, a type 9 slot with goal 5 and
                    // comboCounts[1] at 7 stores 5.
                    if (abilitySlots[i * 3 + 2] > abilitySlots[i * 3 + 1]) {
                        abilitySlots[i * 3 + 2] = abilitySlots[i * 3 + 1];
                    }
                }

                // The level counts as won only if no slot with a non-negative type is still below
                // its goal. Unlike the end-of-turn check, this check ignores pointsTotal.
                boolean allReached = true;
                i = 0;

                while (true) {
                    if (i >= 3) {
                        if (allReached) {
                            goalsReached = true;
                        }
                        break;
                    }

                    if (abilitySlots[i * 3] >= 0 && abilitySlots[i * 3 + 2] < abilitySlots[i * 3 + 1]) {
                        allReached = false;
                    }

                    ++i;
                }
            }

            // Only when nothing matched, idle cells with flag 0x4000 are triggered with the same
            // sequence as an expired phase 2 countdown. If any is released, the two one-time
            // passes below are held back for this call.
            boolean released = false;
            if (!matched && hasLandedCells(false)) {
                for (i = 10; i < 20; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (cells[j][i] != null && cells[j][i].hasFlag(0x4000) && cells[j][i].phase == 0) {
                            released = true;
                            releaseNeighbors(j, i);
                            nudgeNeighbors(j, i, explosionForce);
                            cells[j][i].advance();
                            applyCellEffect(j, i);
                        }
                    }
                }
            }

            // Once per latch, every play cell whose neighbour at y+1 is kind 13 and that lacks
            // flag 1 gets destroy(999). The i+1 < 20 test keeps the lookup on the board.
            if (hasLandedCells(true) && !matched && !destroyPassLatched && !released) {
                destroyPassLatched = true;

                for (i = 10; i < 20; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (i + 1 < 20 && cells[j][i] != null && cells[j][i + 1] != null && cells[j][i + 1].kind == 13 && !cells[j][i].hasFlag(1)) {
                            cells[j][i].destroy(999);
                        }
                    }
                }
            }

            // Runs only after destroyPassLatched's pass has been latched. It can run in the same call,
            // because destroyPassLatched is set just above. Idle cells with flag 256 exchange colorIndex and
            // pairedColor and move to phase 11.
            if (hasLandedCells(true) && !matched && !colorSwapLatched && destroyPassLatched && !released) {
                colorSwapLatched = true;

                for (i = 10; i < 20; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (cells[j][i] != null && cells[j][i].hasFlag(256) && cells[j][i].phase == 0) {
                            // The values are exchanged rather than overwritten, so running this
                            // again would restore the original item.
                            int temp = cells[j][i].colorIndex;
                            cells[j][i].colorIndex = cells[j][i].pairedColor;
                            cells[j][i].pairedColor = temp;
                            cells[j][i].phase = 11;
                            if (cells[j][i].hasFlag(512)) {
                                cells[j][i].setSprite(10, 0, true);
                            } else {
                                cells[j][i].setSprite(0 + cells[j][i].colorIndex, 0, true);
                                cells[j][i].playUnselected();
                            }
                        }
                    }
                }
            }
        }

        // End-of-turn pass. It runs when isBoardEmpty() holds and turnEndDone is still false, and
        // sets turnEndDone at its end. Progress is refreshed first with the same type mapping as the
        // settled-board step.
        if (isBoardEmpty() && turnEndDone == false) {
            for (i = 0; i < 3; i++) {
                switch (abilitySlots[i * 3]) {
                    case 0: abilitySlots[i * 3 + 2] = treasuresCollected; break;
                    case 1: abilitySlots[i * 3 + 2] = colorCounts[itemValues[0]]; break;
                    case 2: abilitySlots[i * 3 + 2] = colorCounts[itemValues[1]]; break;
                    case 3: abilitySlots[i * 3 + 2] = colorCounts[itemValues[2]]; break;
                    case 4: abilitySlots[i * 3 + 2] = colorCounts[itemValues[3]]; break;
                    case 5: abilitySlots[i * 3 + 2] = colorCounts[itemValues[4]]; break;
                    case 6: abilitySlots[i * 3 + 2] = colorCounts[itemValues[5]]; break;
                    case 7: abilitySlots[i * 3 + 2] = colorCounts[itemValues[6]]; break;
                    case 8: abilitySlots[i * 3 + 2] = comboCounts[0]; break;
                    case 9: abilitySlots[i * 3 + 2] = comboCounts[1]; break;
                    case 10: abilitySlots[i * 3 + 2] = comboCounts[2]; break;
                    case 11: abilitySlots[i * 3 + 2] = comboCounts[3]; break;
                    case 12: abilitySlots[i * 3 + 2] = comboCounts[4]; break;
                    case 13: abilitySlots[i * 3 + 2] = comboCounts[5]; break;
                    case 14: abilitySlots[i * 3 + 2] = comboCounts[6]; break;
                    case 15: abilitySlots[i * 3 + 2] = comboCounts[7]; break;
                    case 16: abilitySlots[i * 3 + 2] = comboCounts[8]; break;
                    case 17: abilitySlots[i * 3 + 2] = blockCount; break;
                    case 18: abilitySlots[i * 3 + 2] = clearedKind19; break;
                    case 20: abilitySlots[i * 3 + 2] = paintedCells; break;
                    case 21: abilitySlots[i * 3 + 2] = clearedBombs; break;
                    case 22: abilitySlots[i * 3 + 2] = crystalsCollected; break;
                }

                if (abilitySlots[i * 3 + 2] > abilitySlots[i * 3 + 1]) {
                    abilitySlots[i * 3 + 2] = abilitySlots[i * 3 + 1];
                }
            }

            // debugMode or a positive spreadFreezeTurns skips spreading for this pass. spreadFreezeTurns is
            // checked before it is decremented below, so a value of 1 skips exactly one turn.
            if (!debugMode && spreadFreezeTurns <= 0) {
                if (spreadMarks == null) {
                    spreadMarks = new int[8][20];
                }

                // -1 = blocked, 0 = open, 1 = spreading cell, 3 = fallback target
                int count = 0;
                for (int y = 0; y < 20; y++) {
                    for (int x = 0; x < 8; x++) {
                        // The order of the tests matters. Flag 128 is tested before flag 2, so a
                        // spreading cell counts as a source even without flag 2. Flag 8 only marks
                        // a fallback target on a cell that has flag 2 and is not of kind 15, 19 or
                        // 20.
                        int mark = 0;
                        if (y < 10) {
                            mark = -1;
                        } else if (cells[x][y] == null) {
                            mark = -1;
                        } else if (cells[x][y].hasFlag(128)) {
                            mark = 1;
                            count++;
                        } else if (!cells[x][y].hasFlag(2)) {
                            mark = -1;
                        } else if (cells[x][y].kind == 15) {
                            mark = -1;
                        } else if (cells[x][y].kind == 20) {
                            mark = -1;
                        } else if (cells[x][y].kind == 19) {
                            mark = -1;
                        } else if (cells[x][y].hasFlag(8)) {
                            mark = 3;
                        }
                        spreadMarks[x][y] = mark;
                    }
                }

                // open neighbours of spreading cells become candidates (2)
                if (count > 0) {
                    // count now counts candidates. A cell next to two spreading cells is counted
                    // once, because its mark changes from 0 to 2 on the first hit.
                    count = 0;
                    for (int y = 0; y < 20; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (spreadMarks[x][y] == 1) {
                                if (x + 1 < 8 && spreadMarks[x + 1][y] == 0) {
                                    spreadMarks[x + 1][y] = 2;
                                    count++;
                                }
                                if (x - 1 >= 0 && spreadMarks[x - 1][y] == 0) {
                                    spreadMarks[x - 1][y] = 2;
                                    count++;
                                }
                                if (y + 1 < 20 && spreadMarks[x][y + 1] == 0) {
                                    spreadMarks[x][y + 1] = 2;
                                    count++;
                                }
                                if (y - 1 >= 10 && spreadMarks[x][y - 1] == 0) {
                                    spreadMarks[x][y - 1] = 2;
                                    count++;
                                }
                            }
                        }
                    }
                }

                // With no open neighbour to spread into, flag-8 neighbours of spreading cells
                // (mark 3) are promoted to candidate marks in spreadMarks and counted, so the
                // step below converts one of them.
                if (count == 0) {
                    for (int y = 0; y < 20; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (spreadMarks[x][y] == 1) {
                                if (x + 1 < 8 && spreadMarks[x + 1][y] == 3) {
                                    spreadMarks[x + 1][y] = 2;
                                    count++;
                                }

                                if (x - 1 >= 0 && spreadMarks[x - 1][y] == 3) {
                                    spreadMarks[x - 1][y] = 2;
                                    count++;
                                }

                                if (y + 1 < 20 && spreadMarks[x][y + 1] == 3) {
                                    spreadMarks[x][y + 1] = 2;
                                    count++;
                                }

                                if (y - 1 >= 10 && spreadMarks[x][y - 1] == 3) {
                                    spreadMarks[x][y - 1] = 2;
                                    count++;
                                }
                            }
                        }
                    }
                }

                // turn one random candidate into a spreading block
                if (count > 0) {
                    // The scan runs in the same y-then-x order as the marking, so target picks the
                    // target-th candidate. For example, count 3 with target 1 converts the second
                    // candidate. index keeps advancing after the match, so exactly one cell is
                    // converted.
                    int target = Clock.random(0, count);
                    int index = 0;
                    for (int y = 0; y < 20; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (spreadMarks[x][y] == 2) {
                                if (target == index) {
                                    cells[x][y].kind = 7;
                                    cells[x][y].colorIndex = -1;
                                    cells[x][y].flags = 0;
                                    cells[x][y].bonusPoints = 5;
                                    cells[x][y].hitPoints = 1;
                                    cells[x][y].setFlag(1201);
                                    cells[x][y].setSprite(7, 8, false);
                                    // A slot of type 21 at blockRowIndex has its goal raised by
                                    // one for each new spreading block.
                                    if (abilitySlots[blockRowIndex * 3] == 21) {
                                        ++abilitySlots[blockRowIndex * 3 + 1];
                                    }
                                }

                                ++index;
                            }
                        }
                    }
                }
            }

            // Each end-of-turn pass while frozen takes one off spreadFreezeTurns and refreshes the
            // sprite of every spreading cell without flag 16.
            if (spreadFreezeTurns > 0) {
                --spreadFreezeTurns;

                for (i = 10; i < 20; i++) {
                    for (int x = 0; x < 8; x++) {
                        if (cells[x][i] != null && cells[x][i].hasFlag(128) && !cells[x][i].hasFlag(16)) {
                            cells[x][i].playHit(true);
                        }
                    }
                }
            }

            // debugMode is cleared here, so it suppresses spreading for only one end-of-turn pass.
            debugMode = false;
            // This goal check also requires pointsTotal to be zero or more before the level counts
            // as won.
            if (abilitySlots[0] >= 0) {
                boolean allReached = true;
                for (int slot = 0; slot < 3; slot++) {
                    if (abilitySlots[slot * 3] >= 0 && abilitySlots[slot * 3 + 2] < abilitySlots[slot * 3 + 1]) {
                        allReached = false;
                    }
                }

                if (pointsTotal < 0) {
                    allReached = false;
                }

                if (allReached) {
                    goalsReached = true;
                }
            }

            for (i = 10; i < 20; i++) {
                for (int x = 0; x < 8; x++) {
                    if (cells[x][i] != null) {
                        cells[x][i].hasFlag(128);

                        // Cells with flag 512 lose one bonus per turn. The breach only triggers
                        // while neither goalsReached nor gameOver2 is set. Because of that, a goal
                        // reached in this same pass wins over a breach, and only the first breach
                        // pushes the board.
                        if (cells[x][i].hasFlag(512)) {
                            --cells[x][i].bonusPoints;
                            cells[x][i].playHit(true);
                            if (cells[x][i].bonusPoints <= 0 && !goalsReached && !gameOver2) {
                                baseBreached = true;
                                gameOver2 = true;

                                int popupX = boardX + x * cellWidth + (cellWidth >> 1);
                                int popupY = boardY + (i - 10) * cellHeight + (cellWidth >> 1);
                                enqueueDrawDefault(popupX, popupY, 4103, 4, 0, 999999, 1, 0, 0, false);
                                int strength = knockbackStrength;
                                int centerY = i;
                                int centerX = x;
                                // push every cell away from the breached one
                                for (int y = 10; y < 20; y++) {
                                    for (int col = 0; col < 8; col++) {
                                        int pushX = 0;
                                        int pushY = 0;
                                        if (col < centerX) {
                                            pushX = -strength;
                                        } else if (col > centerX) {
                                            pushX = strength;
                                        }

                                        if (y < centerY) {
                                            pushY = -strength;
                                        } else if (y > centerY) {
                                            pushY = strength;
                                        }

                                        nudgeCell(col, y, pushX, pushY);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // conveyor tiles (types 4..7) move the unit on top of them
            boolean moved = false;
            for (i = 0; i < 10; i++) {
                for (int x = 0; x < 8; x++) {
                    // Types 4 and 6 move a unit along x, and types 5 and 7 move it along y. The
                    // offset is set toward the source tile. For example, a type 4 unit moved to
                    // x+1 carries offsetX of minus one cellWidth, so it is still drawn on the tile
                    // it came from.
                    if (cellTypes[x][i] == 4 || cellTypes[x][i] == 5 || cellTypes[x][i] == 6 || cellTypes[x][i] == 7) {
                        int dx = 0;
                        int dy = 0;
                        int targetX = x;
                        int targetY = i;
                        switch (cellTypes[x][i]) {
                            case 4: {
                                dx = -1;
                                targetX = x + 1;
                                break;
                            }
                            case 5: {
                                dy = -1;
                                targetY = i + 1;
                                break;
                            }
                            case 6: {
                                dx = 1;
                                targetX = x - 1;
                                break;
                            }
                            case 7: {
                                dy = 1;
                                targetY = i - 1;
                                break;
                            }
                        }

                        // If the unit cannot go straight to its target, the code walks from this
                        // tile through adjacent conveyors that face back along the path until no
                        // step applies. The unit is placed on the last tile reached.
                        if (isConveyorToward(x, i, cellTypes[x][i])) {
                            nextUnits[targetX][targetY + 10] = cells[x][i + 10];
                        } else {
                            // follow the chain of facing conveyors to its end
                            int chainY = i;
                            int chainX = x;
                            boolean chainEnd = false;

                            while (!chainEnd) {
                                if (isConveyorToward(chainX, chainY, 5) && cellTypes[chainX][chainY + 1] == 7) {
                                    ++chainY;
                                    continue;
                                }
                                if (isConveyorToward(chainX, chainY, 6) && cellTypes[chainX - 1][chainY] == 4) {
                                    --chainX;
                                    continue;
                                }
                                if (isConveyorToward(chainX, chainY, 7) && cellTypes[chainX][chainY - 1] == 5) {
                                    --chainY;
                                    continue;
                                }
                                if (isConveyorToward(chainX, chainY, 4) && cellTypes[chainX + 1][chainY] == 6) {
                                    ++chainX;
                                    continue;
                                }
                                chainEnd = true;
                            }

                            nextUnits[chainX][chainY + 10] = cells[x][i + 10];
                        }

                        if (cells[x][i + 10] != null) {
                            cells[x][i + 10].offsetX += dx * cellWidth;
                            cells[x][i + 10].offsetY += dy * cellHeight;
                        }

                        moved = true;
                    }
                }
            }

            // Second pass: each conveyor tile takes the unit written for it in nextUnits. Doing
            // the copy only after all destinations are planned keeps one move from feeding into
            // another in the same pass.
            for (i = 0; i < 10; i++) {
                for (int x = 0; x < 8; x++) {
                    if (cellTypes[x][i] == 4 || cellTypes[x][i] == 5 || cellTypes[x][i] == 6 || cellTypes[x][i] == 7) {
                        cells[x][i + 10] = nextUnits[x][i + 10];
                    }
                }
            }

            // Units moved by conveyors can form new matches, so the pending slots are drained and
            // matches are resolved again before the turn ends.
            if (moved) {
                boolean pending = true;

                while (pending) {
                    pending = settleColumns();
                }

                if (findMatches()) {
                    clearMatchGroups();
                }

                collectArrivals();
            }

            findHintMove();
            // Latches the pass so it does not repeat. Resetting elapsedSinceBonus makes the
            // cascade sounds of the next turn start again from 19.
            turnEndDone = true;
            elapsedSinceBonus = 0;
        }

        // Once the board reports empty, the combo is graded and then cleared, so each combo is
        // graded once. Counts up to 2 give level 0, 3 to 5 give level 1, and 6 or more give level
        // 2. For example, comboCount 4 gives level 1.
        if (isBoardEmpty() && comboCount > 0) {
            int level = 0;
            if (comboCount > 2) {
                level = 1;
            }

            if (comboCount > 5) {
                level = 2;
            }

            if (level == 0) {
                if (comboCount > 2) {
                    if (isPlaying(6)) {
                    }
                }
            } else if (level == 1) {
                if (isPlaying(6)) {
                }
            } else if (level == 2) {
                isPlaying(6);
            }

            comboCount = 0;
            turnPoints = 0;
        }
    }

/*
 * Resolves a turn on a match-three board: cells is indexed [col][row] with 8 columns and 20 rows,
 * and only rows 10 to 19 are mapped to the screen, through boardX, boardY, cellWidth and
 * cellHeight. clearMatchGroups reads the five-int records in matchGroups in four passes. It flags
 * whether a cleared line held a special piece, places bonus blocks for long or crossing lines,
 * scores each group with combo growth and a popup, and then clears the cells marked in
 * matchGroupIds. showScorePopup draws a number with digit sprites from the shared blocks pool, whose
 * per-slot lifetimes are kept in digitLifetimes. collectArrivals separately awards a fixed 10000 when
 * a kind 15 or 20 piece sits directly above a kind 12 piece.
 */

    /**
     * Scans the ten lower rows for a kind 15 or kind 20 piece with a kind 12 piece directly below
     * it (row + 1). It advances the upper piece, moves the lower piece's sprite to (1, 1), adds
     * 10000 to pointsTotal and shows a popup at the upper cell's centre. Kind 15 increments
     * treasuresCollected and kind 20 increments crystalsCollected.
     */
    private static void collectArrivals() {
        for (int row = 10; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                if (cells[col][row] != null && cells[col][row].kind == 15) {
                    // The row + 1 < 20 check keeps row 19, the bottom row, from reading past the
                    // board.
                    if (row + 1 < 20 && cells[col][row + 1] != null && cells[col][row + 1].kind == 12) {
                        cells[col][row].advance();
                        cells[col][row + 1].sprite.setAnimation(1, 1);
                        pointsTotal += 10000;
                        // The centre is boardX + col * cellWidth + cellWidth / 2, so with boardX
                        // 0, col 3 and cellWidth 20 the popup sits at x 70. Lifetime 0 leaves
                        // these digit slots free for the next popup at once.
                        showScorePopup(10000, boardX + (col * cellWidth) + (cellWidth >> 1), boardY + ((row - 10) * cellHeight) + (cellHeight >> 1), 0, 0);
                        boardChanged = true;
                        treasuresCollected++;
                        int slot = 0;
                        // Ability ids sit at every third entry of abilitySlots, so slots 0, 1 and
                        // 2 read indices 0, 3 and 6.
                        while (slot < 3) {
                            int ability = abilitySlots[slot * 3];


                            if (ability == 0) {
                            }
                            slot++;
                        }
                    }
                } else if (cells[col][row] != null && cells[col][row].kind == 20) {
                    if (row + 1 < 20 && cells[col][row + 1] != null && cells[col][row + 1].kind == 12) {
                        cells[col][row].advance();
                        cells[col][row + 1].sprite.setAnimation(1, 1);
                        pointsTotal += 10000;
                        showScorePopup(10000, boardX + (col * cellWidth) + (cellWidth >> 1), boardY + ((row - 10) * cellHeight) + (cellHeight >> 1), 0, 0);
                        boardChanged = true;
                        crystalsCollected++;
                        int slot = 0;
                        while (slot < 3) {
                            int ability = abilitySlots[slot * 3];
                            if (ability == 22) {
                            }
                            slot++;
                        }
                    }

                }
            }
        }
    }

    
    /**
     * Runs the four passes over matchGroups in a fixed order: the special-piece check, bonus
     * placement, scoring, and finally clearing the cells marked in matchGroupIds. Scoring reads
     * colorIndex from each group's anchor cell before the last pass advances those cells.
     */
    static void clearMatchGroups() {
        selX = -1;
        selY = -1;
        // Set when a cleared line holds a special piece
        int specialCleared = 0;
        try {
            // Each record is id, column, row, direction and length, read at offsets 0 to 4 of the
            // current stride.
            groupLoop: for (int group = 0; group < matchGroups.length; group += 5) {
                if (matchGroups[group] > 0) {
                    int col = matchGroups[group + 1];
                    int row = matchGroups[group + 2];
                    int length = matchGroups[group + 4];
                    int direction = matchGroups[group + 3];
                    // Direction 1 walks columns col to col + length - 1 along one row; direction 2
                    // walks rows row to row + length - 1 down one column.
                    if (direction == 1) {
                        int x = col;
                        for (int step = 0; step < length; step++) {
                            Actor actor = cells[x++][row];
                            // A piece counts as special when it is kind 1 with bonus 3, or any of
                            // kinds 2 to 5.
                            if ((actor.kind == 1 && actor.bonusPoints == 3) || actor.kind == 2 || actor.kind == 3 || actor.kind == 4 || actor.kind == 5) {
                                specialCleared = 1;
                                // The labelled continue moves straight to the next group. The
                                // vertical scan's break only ends its own inner loop, and the
                                // outer loop then goes on in the same way.
                                continue groupLoop;
                            }
                        }
                    }
                    if (direction == 2) {
                        int y = row;
                        for (int step = 0; step < length; step++) {
                            Actor actor = cells[col][y++];
                            if ((actor.kind == 1 && actor.bonusPoints == 3) || actor.kind == 2 || actor.kind == 3 || actor.kind == 4 || actor.kind == 5) {
                                specialCleared = 1;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown during the scan, such as a null actor, leaves the turn treated
            // as having cleared no special piece.
            specialCleared = 0;
        }
        
        // Place a bonus block for long or crossing lines
        for (int group = 0; group < matchGroups.length; group += 5) {
            if (matchGroups[group] > 0 && !gameOver2) {
                int length = matchGroups[group + 4];
                int col = matchGroups[group + 1];
                int row = matchGroups[group + 2];
                boolean placed = false;
                if (matchGroups[group + 3] == 1 && length >= 4) {
                    if (length == 4) {
                        // A line of 4 prefers its third cell (col + 2) when that cell is in phase
                        // 4, and otherwise its second cell. It then tries the second, third,
                        // fourth and first cells in that order.
                        placed = cells[col + 2][row].phase == 4 ? convertPiece(col + 2, row, 2, true) : convertPiece(col + 1, row, 2, true);
                        if (!placed) {
                            placed = convertPiece(col + 1, row, 2, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col + 2, row, 2, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col + 3, row, 2, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row, 2, true);
                        }
                    }
                    if (length == 5) {
                        // A line of 5 starts at its centre, col + 2 (length >> 1 is 2), then moves
                        // outward by one cell and then by two.
                        placed = convertPiece(col + (length >> 1), row, 3, true);
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) - 1, row, 3, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) + 1, row, 3, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) - 2, row, 3, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) + 2, row, 3, true);
                        }
                    }
                    if (length >= 6) {
                        // Lines of 6 or more start at the fourth cell, then try the third, fifth,
                        // second and sixth cells, and finally the first.
                        placed = convertPiece(col + 3, row, 4, true);
                        if (!placed) {
                            placed = convertPiece(col + 2, row, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col + 4, row, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col + 1, row, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col + 5, row, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row, 4, true);
                        }
                    }
                    if (length >= 17) {
                        // Both the size 4 and the size 5 attempts run for lines of 17 or more,
                        // because placed is overwritten here. A line of 17 centres on col + 8 and
                        // spreads out up to three cells on either side.
                        placed = convertPiece(col + (length >> 1), row, 5, true);
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) - 1, row, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) + 1, row, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) - 2, row, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) + 2, row, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) - 3, row, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece((col + (length >> 1)) + 3, row, 5, true);
                        }
                    }
                }
                // Mirrors the horizontal rules along the column, with row offsets in place of
                // column offsets.
                if (matchGroups[group + 3] == 2 && length >= 4) {
                    if (length == 4) {
                        placed = cells[col][row + 2].phase == 4 ? convertPiece(col, row + 2, 2, true) : convertPiece(col, row + 1, 2, true);
                        if (!placed) {
                            placed = convertPiece(col, row + 1, 2, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row + 2, 2, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row + 3, 2, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row, 2, true);
                        }
                    }
                    if (length == 5) {
                        placed = convertPiece(col, row + (length >> 1), 3, true);
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) - 1, 3, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) + 1, 3, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) - 2, 3, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) + 2, 3, true);
                        }
                    }
                    if (length >= 6) {
                        placed = convertPiece(col, row + 3, 4, true);
                        if (!placed) {
                            placed = convertPiece(col, row + 2, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row + 4, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row + 1, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row + 5, 4, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, row, 4, true);
                        }
                    }
                    if (length >= 17) {
                        placed = convertPiece(col, row + (length >> 1), 5, true);
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) - 1, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) + 1, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) - 2, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) + 2, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) - 3, 5, true);
                        }
                        if (!placed) {
                            placed = convertPiece(col, (row + (length >> 1)) + 3, 5, true);
                        }
                    }
                }
                // Direction 3 groups get a block of size 3, or 4 from length 6, or 5 from length
                // 17. The block goes at the anchor first, then through convertGroupPiece with the group
                // id at the right, left, lower and upper neighbours.
                if (matchGroups[group + 3] == 3) {
                    
                    int size = 3;
                    if (length >= 6) {
                        size = 4;
                    }
                    if (length >= 17) {
                        size = 5;
                    }
                    placed = convertPiece(col, row, size, true);
                    if (!placed) {
                        placed = convertGroupPiece(col + 1, row, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = convertGroupPiece(col - 1, row, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = convertGroupPiece(col, row + 1, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = convertGroupPiece(col, row - 1, size, matchGroups[group], true);
                    }
                }
                if (matchGroups[group + 3] == 4) {
                    
                    // Size stays 2 for length 4 or less and becomes 3 for length 5.
                    int size = 2;
                    if (length == 4) {
                        size = 2;
                    }
                    if (length == 5) {
                        size = 3;
                    }
                    // The first neighbouring cell found in phase 4, checked in this fixed order
                    // and within the 8 by 20 bounds, receives the block through convertPiece.
                    if (col + 1 < 8 && cells[col + 1][row].phase == 4) {
                        placed = convertPiece(col + 1, row, size, true);
                    } else if (row + 1 < 20 && cells[col][row + 1].phase == 4) {
                        placed = convertPiece(col, row + 1, size, true);
                    } else if (col + 1 < 8 && row + 1 < 20 && cells[col + 1][row + 1].phase == 4) {
                        placed = convertPiece(col + 1, row + 1, size, true);
                    } else if (cells[col][row].phase == 4) {
                        placed = convertPiece(col, row, size, true);
                    } else if (col + 2 < 8 && row + 1 < 20 && cells[col + 2][row + 1] != null && cells[col + 2][row + 1].phase == 4) {
                        placed = convertPiece(col + 2, row + 1, size, true);
                    } else if (col + 2 < 8 && cells[col + 2][row] != null && cells[col + 2][row].phase == 4) {
                        placed = convertPiece(col + 2, row, size, true);
                    } else if (col + 1 < 8 && row + 2 < 20 && cells[col + 1][row + 2] != null && cells[col + 1][row + 2].phase == 4) {
                        placed = convertPiece(col + 1, row + 2, size, true);
                    } else if (row + 2 < 20 && cells[col][row + 2] != null && cells[col][row + 2].phase == 4) {
                        placed = convertPiece(col, row + 2, size, true);
                    }
                    // When no phase 4 cell took the block, convertGroupPiece is tried to the right, to
                    // the lower right, and then below.
                    if (!placed) {
                        placed = convertGroupPiece(col + 1, row, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        placed = convertGroupPiece(col + 1, row + 1, size, matchGroups[group], true);
                    }
                    if (!placed) {
                        convertGroupPiece(col, row + 1, size, matchGroups[group], true);
                    }
                }
            }
        }
        // Score each cleared group and show its popup
        for (int group = 0; group < matchGroups.length; group += 5) {
            if (matchGroups[group] > 0) {
                comboCount++;
                // Points are comboCount * 25 * (length - 2) * length. A first group of 3 scores 1
                // * 25 * 1 * 3 = 75, and a second group of 4 scores 2 * 25 * 2 * 4 = 400.
                int points = (((comboCount * 25) * (matchGroups[group + 4] - 2)) * matchGroups[group + 4]) + 0;
                int item = cells[matchGroups[group + 1]][matchGroups[group + 2]].colorIndex;
                if (item >= 0 && item == doubledColor) {
                    points *= 2;
                }
                pointsTotal += points;
                // The level is 0 for combos up to 2, 1 for combos 3 to 5, and 2 above that. Effect
                // 6 starts only when the first pass found no special piece.
                int level = 0;
                if (comboCount > 2) {
                    level = 1;
                }
                if (comboCount > 5) {
                    level = 2;
                }

                if (specialCleared == 0) {
                    if (level == 0) {
                        startEffect(6, false);
                    } else if (level == 1) {
                        startEffect(6, false);
                    } else if (level == 2) {
                        startEffect(6, false);
                    }
                }
                if (!gameOver2) {
                    turnPoints += points;
                }
                int basePoints = points + 0;
                int groupId = matchGroups[group];
                int extra = 0;
                // Adds 1000 for each typed cell and 3000 for each cell with flag 512 that this
                // group claimed in rows 10 to 19. Two typed cells plus one flagged cell give 5000.
                // The extra goes only into the popup total, not into pointsTotal.
                if (groupId != 0) {
                    for (int x = 0; x < 8; x++) {
                        for (int y = 10; y < 20; y++) {
                            if (matchGroupIds[x][y] == groupId) {
                                if (cellTypes[x][y - 10] > 0) {
                                    extra += 1000;
                                }
                                if (cells[x][y] != null && cells[x][y].hasFlag(512)) {
                                    extra += 3000;
                                }
                            }
                        }
                    }
                }
                int total = basePoints + extra;
                // The anchor point is the centre of the group's first cell, using the same mapping
                // as collectArrivals.
                int popupX = boardX + (matchGroups[group + 1] * cellWidth) + (cellWidth >> 1);
                int popupY = boardY + ((matchGroups[group + 2] - 10) * cellHeight) + (cellHeight >> 1);
                if (matchGroups[group + 3] == 3) {
                    showScorePopup(total, popupX, popupY, 250, item);
                } else if (matchGroups[group + 3] == 2) {
                    // Lengths 3 and 5 shift the popup by (length - 2) cells; a vertical 3 with
                    // cellHeight 20 moves down 20 to the middle cell. Other lengths shift by half
                    // of (length - 1) cells, so length 4 moves 30, which falls between the second
                    // and third cells.
                    if (matchGroups[group + 4] == 3 || matchGroups[group + 4] == 5) {
                        showScorePopup(total, popupX, popupY + ((matchGroups[group + 4] - 2) * cellHeight), 250, item);
                    } else {
                        showScorePopup(total, popupX, popupY + (((((matchGroups[group + 4] - 2) * cellHeight) + cellHeight) >> 1)), 250, item);
                    }
                } else if (matchGroups[group + 3] == 1) {
                    // Direction 4 groups match none of these branches, so they show no popup.
                    if (matchGroups[group + 4] == 3 || matchGroups[group + 4] == 5) {
                        showScorePopup(total, popupX + ((matchGroups[group + 4] - 2) * cellWidth), popupY, 250, item);
                    } else {
                        showScorePopup(total, popupX + (((((matchGroups[group + 4] - 2) * cellWidth) + cellWidth) >> 1)), popupY, 250, item);
                    }
                }
                // Combos of 3 to 5 request state 114, 6 to 8 request 115, and 9 to 11 request 116.
                // Combos of 12 and above request nothing.
                if (comboCount >= 3 && lastEvent != 448 && !autoPlay) {
                    if (3 <= comboCount && comboCount < 6) {
                        
                        requestBanner(114, 1000);
                    } else if (6 <= comboCount && comboCount < 9) {
                        
                        requestBanner(115, 1000);
                    } else if (9 <= comboCount && comboCount < 12) {
                        
                        requestBanner(116, 1000);
                    }
                }
            }
        }
        // Clear the matched cells and trigger their neighbours
        for (int row = 10; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                if (matchGroupIds[col][row] != 0) {
                    // Cells already in phase 5 skip the explosion, the advance and the cell
                    // effect, but they are still scored and damaged below.
                    if (cells[col][row].phase != 5) {
                        nudgeNeighbors(col, row, explosionForce >> 2);
                        // Flag 32768 is cleared before advance is called on the cell.
                        if (cells[col][row].hasFlag(32768)) {
                            cells[col][row].clearFlags(32768);
                        }
                        cells[col][row].advance();
                        applyCellEffect(col, row);
                    }
                    if (cells[col][row].hasFlag(512)) {
                        pointsTotal += 3000;
                    }
                    // The blocked-type check spawns items across all 20 rows wherever the
                    // matchGroupIds id matches this cell's id.
                    if (col < 8 && col >= 0 && (row < 20 && row >= 10) && cellTypes[col][row - 10] == blockedType) {
                        for (int x = 0; x < 8; x++) {
                            for (int y = 0; y < 20; y++) {
                                if (matchGroupIds[x][y] == matchGroupIds[col][row]) {
                                    paintCell(x, y);
                                }
                            }
                        }
                    }
                    // Whatever damageCell returns is added to pointsTotal.
                    pointsTotal += damageCell(col, row, 0);
                    // Orthogonal neighbours carrying flag 16 are collected. The bounds col < 7,
                    // col > 0, row < 19 and row > 10 keep every lookup inside the columns and the
                    // lower rows.
                    if (col < 7 && cells[col + 1][row] != null && cells[col + 1][row].hasFlag(16)) {
                        collectItem(col + 1, row);
                    }
                    if (col > 0 && cells[col - 1][row] != null && cells[col - 1][row].hasFlag(16)) {
                        collectItem(col - 1, row);
                    }
                    if (row < 19 && cells[col][row + 1] != null && cells[col][row + 1].hasFlag(16)) {
                        collectItem(col, row + 1);
                    }
                    if (row > 10 && cells[col][row - 1] != null && cells[col][row - 1].hasFlag(16)) {
                        collectItem(col, row - 1);
                    }
                }
            }
        }
    }

    
    /**
     * Writes value with free digit sprites, centred around x and placed half a frame height below
     * y. A value of 0 finds no digits and draws nothing.
     */
    private static void showScorePopup(int value, int x, int y, int lifetime, int depth) {
        if (blocks == null) {
            createSprites();
        }
        int popupDepth = depth;
        // A negative depth is clamped to 0.
        if (popupDepth < 0) {
            popupDepth = 0;
        }
        if (digits == null) {
            digits = new int[5];
        }
        for (int k = 0; k < digits.length; k++) {
            digits[k] = 0;
        }
        // The divisor becomes 10 to the power of the buffer length, which is 100000 for five
        // digits.
        int length = digits.length;
        int divisor = 1;
        for (int k = 0; k < length; k++) {
            divisor *= 10;
        }
        // Split the value into digits, skipping leading zeros
        int count = 0;
        for (int k = 0; k < digits.length; k++) {
            int digit = (value % divisor) / (divisor / 10);
            if (digit != 0) {
                digits[k] = digit;
                count++;
            } else if (count > 0) {
                digits[k] = digit;
                count++;
            }
            divisor /= 10;
        }
        // Find a run of free sprites for the digits
        int start = -1;
        // A slot is busy if its sprite exists, is not done and has a positive lifetime. On a
        // clash, first jumps to the busy slot and the loop increment moves it one past. Start
        // positions run from 0 to blocks.length - count.
        for (int first = 0; first <= blocks.length - count; first++) {
            start = first;
            for (int k = 0; k < count; k++) {
                if (blocks[first + k] != null && !blocks[first + k].isFinished() && digitLifetimes[first + k] > 0) {
                    start = -1;
                    first += k;
                    break;
                }
            }
            if (start != -1) {
                break;
            }
        }
        // When no run of free slots is found, the popup is dropped without drawing anything.
        if (start == -1) {
            return;
        }
        int offset = 0;
        int advance = 0;
        // The offset centres the number on x by adding up frame widths, the first element returned
        // by sheet.sample. Two digits use one width, four use two widths, three use one width
        // plus half of the next, and five use two widths plus half of the third.
        if (count % 2 == 0) {
            if (count == 2) {
                offset = 0 + blocks[start].sheet.sample(digits[3], 0, null, 0, -1)[0];
            } else if (count == 4) {
                offset = 0 + blocks[start].sheet.sample(digits[1], 0, null, 0, -1)[0] + blocks[start].sheet.sample(digits[2], 0, null, 0, -1)[0];
            }
        } else if (count == 3) {
            offset = 0 + blocks[start].sheet.sample(digits[2], 0, null, 0, -1)[0] + (blocks[start].sheet.sample(digits[3], 0, null, 0, -1)[0] / 2);
        } else if (count == 5) {
            offset = 0 + blocks[start].sheet.sample(digits[0], 0, null, 0, -1)[0] + blocks[start].sheet.sample(digits[1], 0, null, 0, -1)[0] + (blocks[start].sheet.sample(digits[2], 0, null, 0, -1)[0] / 2);
            // For five digits only, the offset is moved by 10 when x + offset or x - offset lies
            // within 10 of the right or the left screen edge.
            if (Math.abs((x + offset) - Clock.screenWidth) < 10) {
                offset += 10;
            } else if (Math.abs(x - offset) < 10) {
                offset -= 10;
            }
        }
        int slot = start;

        // Each drawn digit advances x by its own frame width. Its slot receives the lifetime, so a
        // lifetime of 0 leaves the slot free for later popups.
        for (int k = digits.length - count; k < digits.length; k++) {
            int[] size = blocks[start].sheet.sample(digits[k], 0, null, 0, -1);
            int halfHeight = blocks[start].sheet.measure(0, 0) / 2;
            blocks[slot].depth = popupDepth;
            blocks[slot].setAnimation(digits[k], 1, true);
            blocks[slot].x = (x + advance) - offset;
            blocks[slot].y = y + halfHeight;
            advance += size[0];
            digitLifetimes[slot] = lifetime;
            slot++;
        }
    }

    
    /**
     * Pushes the eight surrounding cells outward by force on each axis; a force of 10 nudges the
     * upper left cell by (-10, -10) and the cell below by (0, 10). Coordinates past the board edge
     * are passed to nudgeCell unchanged.
     */
    private static void nudgeNeighbors(int col, int row, int force) {
        nudgeCell(col - 1, row - 1, -force, -force);
        nudgeCell(col, row - 1, 0, -force);
        nudgeCell(col + 1, row - 1, force, -force);
        nudgeCell(col - 1, row, -force, 0);
        nudgeCell(col + 1, row, force, 0);
        nudgeCell(col - 1, row + 1, -force, force);
        nudgeCell(col, row + 1, 0, force);
        nudgeCell(col + 1, row + 1, force, force);
    }

/*
 * Static, board-based puzzle game state and rules, built on Clock's drawing, form and message
 * helpers. Pieces live in an 8-column grid whose rows 10..19 map onto the 10 rows of cellTypes and
 * animations. convertGroupPiece and paintCell change single cells, and isConveyorToward, findConveyorInto
 * and findFreeSlot read neighbouring cell types. finishStage, showStageResult and failStage drive
 * form 24, which shows the stage result, and they credit the bonusHundreds and bonusThousands
 * balances. spendCoins and spendStars later debit those same balances.
 */

    // Turns the piece at (col, row) into the given type; a group below zero matches any group.
    private static boolean convertGroupPiece(int col, int row, int type, int group, boolean flag)
    {
        if(col < 0 || col >= 8)
            return false;
        if(row < 10 || row >= 20)
            return false;
        if(group >= 0 && matchGroupIds[col][row] != group)
            return false;
        if(cells[col][row] == null)
            return false;
        if(cells[col][row].hasFlag(8))
            return false;
        if(cells[col][row].hasFlag(1))
            return false;
        if(cells[col][row].bonusPoints > 0 && cells[col][row].kind != 10)
            return false;
        if(cells[col][row].hasFlag(4096))
            return false;
        if(cells[col][row].hasFlag(65536))
            return false;
        if(cells[col][row].colorIndex == -1)
            return false;
        // This must run before the switch below, which sets the color to -1 for types 2..5.
        colorCounts[cells[col][row].colorIndex]++;
        cells[col][row].phase = 0;
        cells[col][row].previous = null;
        cells[col][row].next = null;
        cells[col][row].setFlag(42);
        cells[col][row].phase = 1;
        cells[col][row].kind = type;
        switch(type)
        {
            case 2:
                cells[col][row].colorIndex = -1;
                cells[col][row].setSprite(10, 8, false);
                break;
            case 3:
                cells[col][row].colorIndex = -1;
                cells[col][row].setSprite(10, 10, false);
                break;
            case 4:
                cells[col][row].colorIndex = -1;
                cells[col][row].setSprite(10, 11, false);
                break;
            case 5:
                cells[col][row].colorIndex = -1;
                cells[col][row].setSprite(10, 11, false);
                break;
            default:
                break;
        }
        // Every converted piece gets a delay of 5, whatever its new type.
        cells[col][row].countdown = 5;
        return true;
    }

    /**
     * Passes group -1, which turns off the group check in convertGroupPiece.
     */
    private static boolean convertPiece(int col, int row, int type, boolean flag)
    {
        return convertGroupPiece(col, row, type, -1, true);
    }

    /**
     * Ends the play phase: state 7, pause flag cleared, result counters reset. Form 24 then shows
     * a clear only when areGoalsMet() holds and pointsTotal is not negative. Worked example:
     * rewards {30, 2} with bonusStep 1 give +30 to bonusHundreds and +3 to bonusThousands on a
     * first clear. A replay gives +3 only. comboTimer2 goes up on clears and failures alike.
     */
    private static void finishStage(boolean flag)
    {
        setState(7, false, true);
        stageEnded = true;
        setPauseState(false);
        resultTimer = 0;
        gauge = 0;
        gaugeFull = false;
        finishedFlag = true;
        boolean cleared;
        showStageResult(cleared = areGoalsMet() && pointsTotal >= 0);
        // When form 24 is not ready, inputHeld is set; drawFrame clears it on its next call.
        if(!isLevelComplete(24))
            inputHeld = true;
        if(cleared)
        {
            // The stage is identified by levelNumber plus stageInGroup and is marked completed
            // before the rewards are granted.
            stageMapIndex(levelNumber, stageInGroup);
            boolean wasCompleted = collectedItems[OffsetTable.bases[levelNumber] + stageInGroup];
            collectedItems[OffsetTable.bases[levelNumber] + stageInGroup] = true;
            // The level after this one is the one the first clear unlocks.
            nextStage = OffsetTable.bases[levelNumber] + stageInGroup + 1;
            // rewards from the first column are only granted on the first clear
            if(!wasCompleted)
            {
                clearedCount++;
                bonusHundreds += stageRewards[stageInGroup][0];
                if(nextStage < 105)
                    floorVisited[nextStage] = true;
                setFrameValue(24, 23, 18, 1);
                setFrameValue(24, 25, 11, 1);
                setLabel(24, 23, "" + stageRewards[stageInGroup][0]);
            } else
            {
                setFrameValue(24, 23, 18, 0);
                setFrameValue(24, 25, 11, 0);
            }
            // The second reward column plus bonusStep is added on every clear, not only on the
            // first.
            bonusThousands += stageRewards[stageInGroup][1] + bonusStep;
            setLabel(24, 24, "" + (stageRewards[stageInGroup][1] + bonusStep));
            startEffectNow(5, false);
        }
        saveGame();
        comboTimer2++;
    }

    /**
     * Rebuilds form 24 from scratch and then flips item 19 between two property settings. Success
     * sets property 18 to 0 and property 9 to 1; failure does the reverse. Failure also sets
     * gauge to 65535 and raises gaugeFull.
     */
    private static void showStageResult(boolean success)
    {
        restoreRenderState(24);
        restoreSelectedFields(24);
        if(success)
        {
            setFrameValue(24, 19, 18, 0);
            setFrameValue(24, 19, 9, 1);
            return;
        }
        gauge = 65535;
        gaugeFull = true;
        setFrameValue(24, 19, 18, 1);
        setFrameValue(24, 19, 9, 0);
    }

    private static void failStage()
    {
        // Only raises resultTimer to 1501 and never lowers a larger value.
        if(resultTimer < 1501)
            resultTimer = 1501;
        gauge = 65535;
        gaugeFull = true;
        setFrameValue(24, 19, 18, 0);
        setPauseState(false);
    }

    private void buildCheatMenu()
    {
        // Fills form 43 with fixed English labels, then writes the two toggle labels.
        setLabel(43, 1, "Cheat !");
        setLabel(43, 5, "Unlock All");
        setLabel(43, 16, "Instant Star");
        setLabel(43, 20, "Instant Coin");
        setLabel(43, 12, "Instant Extra");
        setLabel(43, 28, "End Game");
        setLabel(43, 24, "Power x100000");
        for(int i = 0; i < cheatFlags.length; i++)
        {
            if(i == 0)
                cheatFlags[i] = true;
            cheatFlags[i] = false;
        }

        if(cheatFlags[9])
            setLabel(43, 36, "showFPS : on");
        else
            setLabel(43, 36, "showFPS : off");
        if(cheatFlags[8])
            setLabel(43, 32, "Quest : on");
        else
            setLabel(43, 32, "Quest : off");
        for(int i = 0; i < cheatFlags.length; i++)
            if(i != 0)
                cheatFlags[i] = false;

    }

    /**
     * Returns at once when enabled is false; otherwise it always ends by opening screen 24.
     */
    private static void drawResultLayer(boolean enabled)
    {
        if(!enabled)
            return;
        boolean hasSlot = false;
        for(int i = 0; i < 3 && !hasSlot; i++)
        {
            int slot;
            if((slot = abilitySlots[i * 3]) == -1)
                continue;
            if(slot == 0)
                hasSlot = true;
            else
            if(slot > 0)
                hasSlot = true;
        }

        drawLayer(24, false, 0, 0);
    }

    /**
     * On a clear it opens screen 24 and leaves the labelled block before the background is drawn.
     * Otherwise it may run drawResultLayer once and then blits the background.
     */
    private static void drawFrame(boolean redraw)
    {
        label0:
        {
            if(inputHeld)
                inputHeld = false;
            boolean cleared = areGoalsMet() && pointsTotal >= 0;
            stageMapIndex(levelNumber, stageInGroup);
            frameDrawn = true;
            if(cleared)
            {
                drawLayer(24, false, 0, 0);
                break label0;
            }
            if(backgroundStale)
            {
                // Swaps Clock's target to the off-screen graphics just for drawResultLayer and
                // restores screenGraphics right after, so later drawing goes to the screen again.
                Clock.setGraphics(graphics);
                drawResultLayer(cleared);
                Clock.setGraphics(Clock.screenGraphics);
                backgroundStale = false;
            }
            // The background's top-left corner sits at (0, 0).
            Clock.drawBitmap(Clock.screenGraphics, background, 0, 0, Graphics.TOP | Graphics.LEFT, true);
        }
    }

    /**
     * With toBonus set, amount goes to bonusTime, and while cheatFlags[5] is set each call also
     * arms the bomb and adds one to bombCharges. Otherwise amount goes to pendingMoves and
     * pendingMoveTimer is replaced by timer, not added to.
     */
    static void addBonus(int amount, boolean toBonus, int timer)
    {
        if(toBonus)
        {
            bonusTime += amount;
            if(cheatFlags != null && cheatFlags[5])
            {
                bombArmed = true;
                bombCharges++;
            }
        } else
        {
            pendingMoves += amount;
            pendingMoveTimer = timer;
        }
    }

    /**
     * Board rows 10..19 are accepted and shifted to 0..9 for cellTypes and animations. A new
     * sprites[7] animation is placed only when the cell does not already show sprites[7] and its
     * cellTypes entry is 0. The sprite is centred in the cell: boardX 4, cellWidth 20 and column 2
     * give x = 4 + 40 + 10 = 54.
     */
    private static void paintCell(int col, int row)
    {
        if(col >= 8)
            return;
        if(col < 0)
            return;
        if(row >= 20)
            return;
        if(row < 10)
            return;
        row -= 10;
        if(animations[col][row] == null || animations[col][row].sheet != sprites[7])
            if(cellTypes[col][row] == 0)
            {
                cellTypes[col][row] = blockedType;
                animations[col][row] = new SpriteAnimator();
                animations[col][row].setSheet(sprites[7]);
                animations[col][row].x = boardX + cellWidth * col + (cellWidth >> 1);
                animations[col][row].y = boardY + cellHeight * row + (cellHeight >> 1);
                animations[col][row].setAnimation(0, -1);
                paintedCells++;
            }
    }

    // Checks whether the neighbour in the given direction (4..7) holds one of the types 4..7.
    private static boolean isConveyorToward(int col, int row, int direction)
    {
        // Directions 4..7 step right, down, left and up. Any other value leaves col and row
        // unchanged, so the cell itself is tested.
        switch (direction)
        {
            case 4:  col++; break;
            case 5:  row++; break;
            case 6:  col--; break;
            case 7:  row--; break;
        }
        if (col >= 8 || col < 0)   return false;
        if (row >= 10 || row < 0)  return false;
        if (cellTypes[col][row] != 4 && cellTypes[col][row] != 5
                && cellTypes[col][row] != 6 && cellTypes[col][row] != 7)
            return false;
        return true;
    }

    /**
     * Returns the type of the first neighbour that points back at this cell, checked in the order
     * below, left, above, right, or -1 when none does. For example, a neighbour below with type 7
     * (up) points here. Each array read is safe because isConveyorToward has already checked the bounds
     * before && reaches it.
     */
    private static int findConveyorInto(int col, int row)
    {
        if (isConveyorToward(col, row, 5) && cellTypes[col][row + 1] == 7) return 7;
        if (isConveyorToward(col, row, 6) && cellTypes[col - 1][row] == 4) return 4;
        if (isConveyorToward(col, row, 7) && cellTypes[col][row - 1] == 5) return 5;
        if (isConveyorToward(col, row, 4) && cellTypes[col + 1][row] == 6) return 6;
        return -1;
    }

    // Looks for room for a block of blockSize cells on the given line; returns {start, line, orientation}.
    private static int[] findFreeSlot(int line, int orientation)
    {
        // The result is {start column, line, orientation}, where orientation 1 runs across the
        // line and 2 runs down.
        int[] result = new int[3];
        int    start      = 0;
        byte   fitsAcross = 1;
        byte   fitsDown   = 1;
        boolean found     = false;

        if (orientation == 1)
        {
            for (int i = 0; i < cellTypes.length && !found; i++)
                for (int j = i; j < i + blockSize; j++)
                {
                    if (i < 6)
                    {
                        if (blockOccupancy[j][line] <= 0
                                && (cellTypes[j][line] == 1 || cellTypes[j][line] == 2))
                        { start = i; found = true; }
                        else { found = false; break; }
                    }
                }
        }
        if (orientation == 2)
        {
            for (int i = 0; i < cellTypes.length && !found; i++)
                for (int j = line; j < line + blockSize; j++)
                {
                    if (line < 8)
                    {
                        if (blockOccupancy[i][j] <= 0
                                && (cellTypes[i][j] == 1 || cellTypes[i][j] == 2))
                        { start = i; found = true; }
                        else { found = false; break; }
                    }
                }
        }

        if (found) { result[0] = start; result[1] = line; result[2] = orientation; return result; }

        int i = 0;
        while (i < cellTypes.length && !found)
        {
            fitsAcross = 1; fitsDown = 1;
            if (i < 6)
                for (int j = i; j < i + blockSize; j++)
                {
                    if (blockOccupancy[j][line] > 0
                            || (cellTypes[j][line] != 1 && cellTypes[j][line] != 2))
                        fitsAcross = 0;
                }
            else fitsAcross = 0;

            for (int j = line; j < line + blockSize; j++)
            {
                if (j >= 8) continue;
                if (fitsAcross == 0 && (blockOccupancy[i][j] > 0
                        || (cellTypes[i][j] != 1 && cellTypes[i][j] != 2)))
                    fitsDown = 0;
            }

            if ((fitsDown != 0 || fitsAcross != 0) && (fitsAcross != 0 || fitsDown != 0))
            {
                if (fitsAcross != 0) result[2] = 1; else result[2] = 2;
                start = i;
                break;
            }
            i++;
        }

        if (fitsAcross == 0 && fitsDown == 0) { result[0] = 0; result[1] = line + 1; result[2] = 1; return result; }
        result[0] = start;
        result[1] = line;
        return result;
    }

    // Searches rows 35..49 of table 10 for the value and returns that row's column 6.
    static int findSlot(int value)
    {
        // Scans the 15 rows 35..49 of table 10 for value in column 1. A value found at idx 2
        // returns column 6 of row 37; if no row matches, -1 is returned.
        int idx = 0;
        while (idx < 15 && getFrameValue(10, idx + 35, 1) != value) idx++;
        return idx < 15 ? getFrameValue(10, idx + 35, 6) : -1;
    }

    private static boolean checkSequence()
    {
        // Only the entry at channelIndex is compared, and this method never advances channelIndex.
        // A match at index 5 completes the sequence, which copies sequenceReset into bonusEnabled2
        // and restarts. A mismatch restarts at once and returns false.
        if (channelIds[channelIndex] == channelOrder[channelIndex])
        {
            if (channelIndex == 5)
            {
                bonusEnabled2 = sequenceReset;
                channelIndex  = 0;
                channelIds    = new int[]{-1, -1, -1, -1, -1, -1};
            }
            return true;
        }
        else
        {
            channelIndex = 0;
            channelIds   = new int[]{-1, -1, -1, -1, -1, -1};
            return false;
        }
    }

    /**
     * A cost of zero or more is credited and returns true. A debit the balance covers is applied.
     * A larger debit leaves bonusThousands unchanged, shows message 5 with the shortfall and
     * returns false. Example: balance 10 and cost -25 report 15 missing. hintShown3 only changes
     * the sixth argument of the message.
     */
    private static boolean spendStars(int cost)
    {
        boolean result;
        int     balance = bonusThousands;

        if (cost >= 0)
        {
            balance += cost;
            result   = true;
        }
        else if (balance + cost < 0)
        {
            if (hintShown3)
                showPopup(5, false, true, false, true, true, 1, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-cost - balance)), null);
            else
                showPopup(5, false, true, false, true, false, 1, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-cost - balance)), null);
            result  = false;
        }
        else
        {
            balance += cost;
            result   = true;
        }
        bonusThousands = balance;
        return result;
    }

    /**
     * Follows the same rules as spendStars, applied to bonusHundreds and with 9 in place of 1 as
     * the message's seventh argument. Example: balance 5 and amount -8 report 3 missing, return
     * false and keep the balance at 5.
     */
    public static boolean spendCoins(int amount)
    {
        boolean result;
        int     balance = bonusHundreds;

        if (amount >= 0)
        {
            balance += amount;
            result   = true;
        }
        else if (balance + amount < 0)
        {
            if (hintShown3)
                showPopup(5, false, true, false, true, true, 9, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-amount - balance)), null);
            else
                showPopup(5, false, true, false, true, false, 9, 0, 0,
                        Clock.formatText(shapeArabicText(49), String.valueOf(-amount - balance)), null);
            result  = false;
        }
        else
        {
            balance += amount;
            result   = true;
        }
        bonusHundreds = balance;
        return result;
    }

/*
 * Keeps all game state in static fields and advances one frame per update() call. Each call
 * releases a held key, finishes a pending screen switch, and sends numbered events through
 * handleScreenEvent. It then moves particles and emitters, resets touch state on request, and runs a
 * debug panel and a modal overlay panel. Last, it draws an optional FPS counter. Particles are
 * rows of particleList counted by particleCount; emitters are rows of emitterList counted by emitterCount, and
 * emitters append new rows to particleList. The steps run in a fixed order: the screen commit comes
 * before input, input before particles, and particles before playback and drawing.
 */

    // Per-frame update: key release, screen transitions, particles, overlays and the FPS counter
    public final void update() {

        // Outside screens 14 and 19 the held key is released at once; there it repeats until a timeout
        if (screenId != 14 && screenId != 19
                || keyHeld && (heldKey == -8 ? System.currentTimeMillis() - lastTickTime > 100L : System.currentTimeMillis() - lastTickTime > 200L)) {
            // Outside screens 14 and 19 this branch runs on every frame, so keyReleased is also
            // called with -1 when no key is held.
            keyHeld = false;
            keyReleased(heldKey);
            heldKey = -1;
        }

        // bulletFired is cleared here and tested after playback; if anything in between sets it,
        // updateTransition is skipped for this frame.
        isLoaded = false;
        bulletFired = false;
        // Counts down by the frame time and can end slightly below zero; it is set to 2500 on
        // screens 4 and 7 when key 19 is seen and forced to 0 on every other screen.
        if (blinkTimer2 > 0) {
            blinkTimer2 -= Clock.frameDelta;
        }
        // clipped makes event 3 fire once per pending switch. Later frames only wait for
        // pauseFrames to reach 0 before the target becomes screenId.
        if (dirty) {
            if (!clipped) {
                handleScreenEvent(3);
                clipped = true;
            }
            if (pauseFrames == 0) {
                exitRequested = false;
                dirty = false;
                screenEntered = true;
                if (currentLayer != screenId) {
                    previousScreen = screenId;
                }
                screenId = currentLayer;
                currentLayer = -1;
            }
        }
        // Runs on the same frame as the commit, so the new screen starts with zeroed animation
        // counters and shownTime at -100.
        if (screenEntered) {
            screenEntered = false;
            screenFrames = 0;
            screenTime = 0;
            shownTime = -100;
            handleScreenEvent(0);
        }
        if (screenId == 4 || screenId == 7) {
            if (Clock.currentKey == 19 || Clock.pollKey() == 19) {
                blinkTimer2 = 2500;
            }
        } else {
            blinkTimer2 = 0;
        }
        // Without the overlay, event 1 handles input; if that call turns the overlay on,
        // updatePopup runs in the same frame. With the overlay on, event 1 is sent only while
        // menuFlagA is set.
        if (!inputLocked) {
            handleScreenEvent(1);
            if (inputLocked) {
                updatePopup();
            }
        } else {
            if (menuFlagA) {
                handleScreenEvent(1);
            }
            updatePopup();
        }
        handleScreenEvent(6);
        screenFrames++;
        screenTime += Clock.frameDelta;
        // shownTime starts at -100 after a screen change and counts up in ms only while frameCount
        // is 0 and fadeTime equals fadeDuration.
        if (frameCount == 0 && fadeTime == fadeDuration) {
            shownTime += Clock.frameDelta;
        }
        if (!loadingDone || screenId == 14) {
            // Frame time in seconds as 8.8 fixed point and its square. For example, 100 ms gives
            // physicsDt 25 and dragDt 625>>8 = 2, while 40 ms gives 10 and 0, so the acceleration
            // term of the position step drops out for short frames.
            int physicsDt = (Clock.frameDelta << 8) / 1000;
            int dragDt = (physicsDt * physicsDt) >> 8;
            // Above 100 live particles, animation runs faster for some of them, picked by index:
            // with a 40 ms frame, the fast rate adds 80 and the slow rate adds (80+40)>>1 = 60.
            int fastDecay = particleCount > 100 ? Clock.frameDelta << 1 : Clock.frameDelta;
            int slowDecay = particleCount > 100 ? ((Clock.frameDelta << 1) + Clock.frameDelta) >> 1 : Clock.frameDelta;

            // After removeAt the index is stepped back, so the slot at p is handled again on the
            // next pass of the loop.
            for (int p = 0; p < particleCount; p++) {
                if (particleList[p][0] < 0) continue;
                particleList[p][6] -= Clock.frameDelta;
                if (particleList[p][6] <= 0) {
                    removeParticle(p);
                    p--;
                    continue;
                }
                // Position advances by velocity times delta plus acceleration times dragDt, all
                // shifted down by 8; velocity is updated after the position, using physicsDt.
                particleList[p][3] = particleList[p][1];
                particleList[p][4] = particleList[p][2];
                particleList[p][1] += (particleList[p][8] * Clock.frameDelta + particleList[p][12] * dragDt) >> 8;
                particleList[p][2] += (particleList[p][9] * Clock.frameDelta + particleList[p][13] * dragDt) >> 8;
                particleList[p][8] += (particleList[p][12] * physicsDt) >> 8;
                particleList[p][9] += (particleList[p][13] * physicsDt) >> 8;
                // Kind low nibble 2 marks an animated sprite particle. If spriteAt returns null,
                // the rest of the row's work, including the 0x80 marking, is skipped for this
                // frame.
                if ((particleList[p][0] & 0xF) == 2) {
                    SpriteSheet sprite = spriteAt(p);
                    if (sprite == null) continue;
                    switch (p & 3) {
                        case 0:
                            particleList[p][18] += Clock.frameDelta;
                            break;
                        case 1:
                            particleList[p][18] += fastDecay;
                            break;
                        case 2:
                        case 3:
                            particleList[p][18] += slowDecay;
                            break;
                    }
                    int animSeq = particleList[p][16];
                    int animFrm = particleList[p][17];
                    sprite.setPalette(particleList[p][14]);
                    // Frame durations are multiplied by 40 to get ms, and the while loop below
                    // uses up as many frames as the accumulated time covers.
                    int durMs = sprite.getAnimFrameTime(animSeq, animFrm) * 40;
                    boolean killed = false;
                    while (particleList[p][18] > durMs) {
                        particleList[p][18] -= durMs;
                        if (particleList[p][17] < sprite.getAnimLength(animSeq) - 1) {
                            particleList[p][17]++;
                            durMs = sprite.getAnimFrameTime(animSeq, particleList[p][17]) * 40;
                        } else if (particleList[p][19] == 0) {
                            removeParticle(p);
                            p--;
                            killed = true;
                            break;
                        } else {
                            particleList[p][17] = 0;
                            durMs = sprite.getAnimFrameTime(animSeq, 0) * 40;
                            if (particleList[p][19] > 0) {
                                particleList[p][19]--;
                            }
                        }
                    }
                    if (killed) continue;
                }
                if ((particleList[p][0] & 0x80) != 0) {
                    int cx = particleList[p][1] >> 8;
                    int cy = particleList[p][2] >> 8;
                    int cell = (cy * bufferWidth + cx) / menuIndex;
                    int idx = cell << 1;
                    if (cx >= halfBufferWidth) {
                        idx++;
                    }
                    // Only the first 40 entries of bufferBandDirty are written.
                    if (idx < 40) {
                        bufferBandDirty[idx] = 1;
                    }
                }
            }
            // A freed row is swapped with the last live row. Because p still advances, the row
            // moved into slot p is not processed until the next frame.
            for (int p = 0; p < emitterCount; p++) {
                if (emitterList[p][0] == -1) {
                    int[] tmp = emitterList[p];
                    emitterList[p] = emitterList[emitterCount - 1];
                    emitterList[emitterCount - 1] = tmp;
                    emitterList[emitterCount - 1][0] = -1;
                    emitterCount--;
                    continue;
                }
                // An emitter does nothing until its start delay has counted down to zero or below.
                if (emitterList[p][11] > 0) {
                    emitterList[p][11] -= Clock.frameDelta;
                }
                if (emitterList[p][11] > 0) continue;
                // Spawns are rate times carried ms, shifted down by 8; the time not used is
                // carried over. For example, rate 64 with carry 40 gives 10 spawns and a remainder
                // of 40 - 2560/64 = 0. Rate 10 with carry 20 gives 0 spawns, so all 20 ms carry
                // forward. Rate 0 always gives 0, so the division is never reached.
                int carry = Clock.frameDelta + emitterList[p][20];
                int spawnCount;
                if ((spawnCount = (emitterList[p][10] * carry) >> 8) == 0) {
                    emitterList[p][20] = carry;
                } else {
                    emitterList[p][20] = carry - (spawnCount << 8) / emitterList[p][10];
                }
                for (int s = 0; s < spawnCount; s++) {
                    // An exhausted emitter is swapped out like a freed one, but p is stepped back
                    // so the row moved into its place is processed this frame.
                    if (emitterList[p][12] <= 0) {
                        int[] tmp = emitterList[p];
                        emitterList[p] = emitterList[emitterCount - 1];
                        emitterList[emitterCount - 1] = tmp;
                        emitterList[emitterCount - 1][0] = -1;
                        emitterCount--;
                        p--;
                        break;
                    }
                    // Subtracting twice a random value from the spread centres the random offset
                    // near zero around the base velocity.
                    int vx = emitterList[p][4];
                    if (emitterList[p][6] > 0) {
                        vx += emitterList[p][6] - (Clock.random(0, emitterList[p][6]) << 1);
                    }
                    int vy = emitterList[p][5];
                    if (emitterList[p][7] > 0) {
                        vy += emitterList[p][7] - (Clock.random(0, emitterList[p][7]) << 1);
                    }
                    // The spawn is counted here even when the particle is dropped later because
                    // particleList is full.
                    emitterList[p][12]--;

                    int kind = emitterList[p][0];
                    int posX = emitterList[p][1];
                    int posY = emitterList[p][2];
                    int maxVy = emitterList[p][3];
                    int spd = emitterList[p][15];
                    int symRot = emitterList[p][16];
                    int targetX = emitterList[p][13];
                    int targetY = emitterList[p][14];
                    int nvx = emitterList[p][8];
                    int nvy = emitterList[p][9];
                    int spreadR = emitterList[p][17];
                    int orbR = emitterList[p][16];
                    int orbA = emitterList[p][17];
                    int swirl = emitterList[p][15];
                    int halo = emitterList[p][19];
                    int haloL = emitterList[p][18];
                    int orbS = emitterList[p][21];

                    // Spawn one particle; when crowded, age random ones so they expire sooner
                    int idx2 = particleCount;
                    if (idx2 > 50) {
                        particleList[Clock.random(0, idx2)][18] += Clock.random(0, 200);
                        particleList[Clock.random(0, idx2)][18] += Clock.random(0, 200);
                        if (idx2 > 200) {
                            removeParticle(Clock.random(0, idx2));
                            idx2 = particleCount;
                        }
                    }
                    // When the row is complete, [14], [15] and [16] hold emitter columns 15, 16
                    // and 17. The later writes replace the earlier ones, so the random add to [16]
                    // does not remain. [19] holds column 18, [20] column 19 and [21] column 21.
                    if (idx2 < 225) {
                        // The stored kind drops bit 0x10, so homing is applied only here at spawn
                        // time.
                        particleList[idx2][0] = kind & ~16;
                        particleList[idx2][14] = spd;
                        particleList[idx2][15] = symRot;
                        // Previous position equals the start position, so the first frame's
                        // movement starts from the spawn point.
                        particleList[idx2][1] = posX << 8;
                        particleList[idx2][2] = posY << 8;
                        particleList[idx2][3] = particleList[idx2][1];
                        particleList[idx2][4] = particleList[idx2][2];
                        particleList[idx2][16] = spreadR + Clock.random(0, 2);
                        particleList[idx2][15] = orbR;
                        particleList[idx2][14] = swirl;
                        particleList[idx2][16] = orbA;
                        particleList[idx2][19] = haloL;
                        particleList[idx2][20] = halo;
                        particleList[idx2][17] = 0;
                        particleList[idx2][18] = 0;
                        particleList[idx2][21] = orbS;
                        if ((kind & 0x100) != 0) {
                            focusIndex++;
                        }
                        if ((kind & 0x10) != 0) {
                            // Homing particle: aim the acceleration at the target point
                            int dx = targetX - posX;
                            int dy = targetY - posY;
                            // (a ^ b) < 0 when the signs differ, so each velocity component is
                            // flipped to point the same way as the offset to the target.
                            if ((dx ^ vx) < 0) {
                                vx = -vx;
                            }
                            if ((dy ^ vy) < 0) {
                                vy = -vy;
                            }
                            int dist = fastSqrt(((dx * dx + dy * dy) << 8) + Clock.sqrtBias);
                            // nx is built from the dot product and ny from the cross product of
                            // velocity and offset, both passed through Clock.scale with dist.
                            int nx = Clock.scale(vx * dx + vy * dy, dist);
                            int ny = Clock.scale(vy * dx - vx * dy, dist);
                            int v = Clock.scale((fastSqrt(nx * nx + (nvx * dist >> 9)) >> 4) - nx, nvx) << 10;
                            // The sideways term is used only when v is positive; otherwise the
                            // acceleration points straight along the line to the target.
                            int bias;
                            if (v > 0) {
                                bias = Clock.scale(-(ny << 19), v);
                            } else {
                                bias = 0;
                            }
                            int accel = nvx << 8;
                            particleList[idx2][6] = v >> 8;
                            // Acceleration is the along-line part accel plus bias along the
                            // perpendicular (-dy, dx); life comes from v instead of emitter column
                            // 3.
                            particleList[idx2][12] = Clock.scale(dx * accel, dist) + Clock.scale(-dy * bias, dist);
                            particleList[idx2][13] = Clock.scale(dy * accel, dist) + Clock.scale(dx * bias, dist);
                        } else {
                            // Non-homing particles take their life from emitter column 3 and a
                            // constant acceleration from columns 8 and 9, shifted into 8.8.
                            particleList[idx2][6] = maxVy;
                            particleList[idx2][12] = nvx << 8;
                            particleList[idx2][13] = nvy << 8;
                        }
                        particleList[idx2][8] = vx << 8;
                        particleList[idx2][9] = vy << 8;
                        particleCount++;
                    }
                    // The effect starts once per spawn attempt, even when the particle itself was
                    // not added.
                    if (emitterList[p][22] != -1) {
                        startEffect(emitterList[p][22], false);
                    }
                }
            }
        }

        updatePlayback();
        // Timestamp taken after particles and playback but before any drawing of this frame.
        lastFrameTime = System.currentTimeMillis();
        if (!bulletFired) {
            updateTransition(false, -1);
        }
        bassOn = false;
        // nextTouchX and nextTouchY are set to -1 first, so tapX, tapY, touchX and
        // touchY all become -1 as well. tapActive is true only during the pointerReleased(-1, -1)
        // call.
        if (touchResetPending) {
            nextTouchX = -1;
            nextTouchY = -1;
            tapActive = true;
            tapX = nextTouchX;
            tapY = nextTouchY;
            dragX = -1;
            dragY = -1;
            pressX = -1;
            pressY = -1;
            prevDragX = -1;
            prevDragY = -1;
            touchX = nextTouchX;
            touchY = nextTouchY;
            nextTouchX = -1;
            nextTouchY = -1;
            pointerReleased(-1, -1);
            tapActive = false;
            touchResetPending = false;
        }
        // The label lets state 2 leave the whole panel early when frame value (48, 6, 9) is zero,
        // skipping the update at the end.
        debugPanel:
        if (guideActive) {
            // Layer 48 is loaded on first use and kept afterwards.
            if (spriteData[48] == null) {
                refreshLayoutCache(48);
            }
            // For gameMode 1, guideStep picks the header variant and the item flag arguments.
            // Case 2 also sets messageId, which the later drawing pass compares.
            switch (gameMode) {
                case 1:
                    switch (guideStep) {
                        case 1:
                            showGuideMessage(false);
                            showGuidePointer(true, 3, 25, 135);
                            break;
                        case 2:
                            showGuidePointer(false, 0, 0, 0);
                            messageId = 6241;
                            showGuideMessage(true);
                            break;
                        case 3:
                            showGuideMessage(false);
                            showGuidePointer(true, 3, 160, 170);
                            break;
                        case 4:
                            showGuidePointer(false, 0, 0, 0);
                            showGuideMessage(false);
                            break;
                        case 5:
                            showGuideMessage(false);
                            showGuidePointer(true, 3, 160, 160);
                            break;
                        case 6:
                            showGuidePointer(false, 0, 0, 0);
                            showGuideMessage(false);
                            break;
                        case 7:
                            showGuideMessage(false);
                            showGuidePointer(true, 3, 24, 175);
                            break;
                        case 8:
                            showGuideMessage(false);
                            showGuidePointer(true, 3, 25, 135);
                            break;
                        case 9:
                            showGuideMessage(false);
                            showGuidePointer(true, 3, 160, 170);
                            break;
                        case 10:
                            showGuidePointer(false, 0, 0, 0);
                            showGuideMessage(false);
                            break;
                    }
                    break;
            }
            refreshTargets(48, !inputLocked);
            switch (findSelectableFrame(48)) {
                case 2:
                    blinkPhase = 0;
                    if (getFrameValue(48, 6, 9) != 0) {
                        advanceGuide();
                        break;
                    }
                    break debugPanel;
            }
            // Other states come here directly; state 2 comes here only after advanceGuide, and the
            // frame value is set to one of two fixed values by the hit flag.
            if (getFrameValue(48, 6, 9) == 0) {
                setFrameValue(48, 3, 7, 56);
            } else {
                setFrameValue(48, 3, 7, 43);
            }
        }
        if (inputLocked) {
            // The scene is drawn once into a screen-sized bitmap, made on first need, by pointing
            // Clock at that bitmap's Graphics during event 2. Clock is then pointed back at
            // Clock.screenGraphics. Clearing snapshotStale keeps later frames from redrawing the scene.
            if (snapshotStale && useSnapshot) {
                if (background == null) {
                    background = Bitmap.create(Clock.screenWidth, Clock.screenHeight);
                }
                if (graphics == null) {
                    graphics = background.image.getGraphics();
                }
                Clock.setGraphics(graphics);
                handleScreenEvent(2);
                Clock.setGraphics(Clock.screenGraphics);
                snapshotStale = false;
            }
            // Ducking uses the saved background when it is current; otherwise the scene is drawn
            // live, but only when sceneChanged or a press is set.
            if (ducking) {
                if (useSnapshot && !snapshotStale) {
                    Clock.drawBitmap(Clock.graphics, background, 0, 0, 20, true);
                } else if (sceneChanged || Clock.pressed) {
                    startTransition(false, !exitRequested);
                    handleScreenEvent(2);
                }
            }
            startTransition(true, !exitRequested);
            if (screenId == 14) {
                drawBlinkEffect();
            } else {
                renderEntities();
            }
            Clock.setClip(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
            // With useSnapshot the tile is drawn and dimBackdrop cleared; otherwise it is drawn on every
            // frame off screen 14 and dimBackdrop stays set.
            if (dimBackdrop && useSnapshot) {
                drawTile(25, 18, 0, 0);
                dimBackdrop = false;
            } else if (dimBackdrop && screenId != 14) {
                drawTile(25, 18, 0, 0);
            }
            // Every layout draws from layer 25, and the default branch closes the overlay instead
            // of drawing.
            switch (bonusCount) {
                case 0:
                    introDone = true;
                    drawFrameAtOrigin(25, 25);
                    drawTextBlock(messageTitle, 25, 29, popupOffsetX, popupOffsetY, false);
                    drawTextBlock(messageText, 25, 31, popupOffsetX, popupOffsetY, false);
                    drawButton(25, 38, popupOffsetX, popupOffsetY);
                    if (popupKind == 0 || popupKind == -1) {
                        drawSprite(cursorA);
                    }
                    break;
                case 1:
                    introDone = true;
                    drawButton(25, 16, popupOffsetX, popupOffsetY);
                    drawButton(25, 17, popupOffsetX, popupOffsetY);
                    if (popupKind == 5) {
                        drawMarker(25, 6, false, popupOffsetX, popupOffsetY);
                        drawMarker(25, 7, false, popupOffsetX, popupOffsetY);
                        drawSprite(cursorA);
                    } else if (popupKind == 6) {
                        drawMarker(25, 6, false, popupOffsetX, popupOffsetY);
                        drawMarker(25, 8, false, popupOffsetX, popupOffsetY);
                        drawSprite(cursorA);
                    } else if (popupKind == 7) {
                        drawMarker(25, 6, false, popupOffsetX, popupOffsetY);
                        drawMarker(25, 9, false, popupOffsetX, popupOffsetY);
                        drawSprite(cursorA);
                    }
                    break;
                case 2:
                    drawTile(25, 64, 0, 0);
                    // Icon 54 shows only while the accumulated animation time modulo 20 is below
                    // 10.
                    if (screenTime % 20 < 10) {
                        drawIcon(25, 54);
                    }
                    drawFrameAtOrigin(25, 52);
                    drawIcon(25, 53);
                    int spacing = 0;
                    // With one active slot, half the gap between frames 57 and 59 shifts slot 0
                    // toward the centre. For example, column 3 values of 100 and 140 give spacing
                    // 40 and offset 120.
                    if (activeGoalCount == 1) {
                        spacing = pristineFrames[25][59][3] - pristineFrames[25][57][3];
                    }
                    if (hardMode) {
                        drawFrameAtOrigin(25, 61);
                        drawFrameAtOrigin(25, 62);
                        String label = Clock.formatText(shapeArabicText(496), "" + Clock.formatTime((long) timeLeftSec, languageId));
                        drawText(label, 25, 60);
                    }
                    // Slots 0 to 2 use frames 57, 59 and 61 and text rows 56, 58 and 60. Ability 0
                    // shows level 0, abilities 1 to 7 show their item value plus one, and 17, 18,
                    // 20, 21 and 22 map to fixed levels. Any other ability shows level 1.
                    for (int sl = 0; sl < 3; sl++) {
                        int ability;
                        if ((ability = abilitySlots[sl * 3]) == -1) {
                            continue;
                        }
                        int level = 1;
                        switch (ability) {
                            case 0:
                                level = 0;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                level = itemValues[ability - 1] + 1;
                                break;
                            case 17:
                                level = 7;
                                break;
                            case 18:
                                level = 8;
                                break;
                            case 20:
                                level = 10;
                                break;
                            case 21:
                                level = 20;
                                break;
                            case 22:
                                level = 21;
                                break;
                        }
                        int spr = pristineFrames[25][57][3];
                        int off = spr + spacing / 2;
                        if (activeGoalCount == 1 && sl == 0) {
                            setFrameValue(25, 57, 3, off);
                        }
                        setFrameValue(25, 57 + (sl << 1), 7, level);
                        setFrameValue(25, 57 + (sl << 1), 11, 1);
                        drawFrameAtOrigin(25, 57 + (sl << 1));
                        int py = 56 + (sl << 1);
                        drawTextAligned(shapeArabicText(86), 25, py, 0, 0);
                    }
                    break;
                case 3:
                    drawFrameAtOrigin(25, 65);
                    if (isCellLocked(25, 65)) {
                        drawFrameAtOrigin(25, 73);
                        drawButtonAtOrigin(25, 71);
                        drawIcon(25, 67);
                        drawIcon(25, 68);
                        drawSprite(cursorA);
                        drawSprite(popupItemSprite);
                    }
                    break;
                case 4:
                    introDone = true;
                    drawFrameAtOrigin(25, 44);
                    drawButtonAtOrigin(25, 50);
                    drawIcon(25, 46);
                    drawIcon(25, 47);
                    drawSprite(popupItemSprite);
                    drawBorder = true;
                    break;
                case 5:
                    introDone = true;
                    drawFrameAtOrigin(25, 74);
                    drawIcon(25, 76);
                    switch (popupKind) {
                        case 1:
                            drawTextAligned(shapeArabicText(48), 25, 77, 0, 0);
                            break;
                        case 9:
                            drawTextAligned(shapeArabicText(550), 25, 77, 0, 0);
                            break;
                    }
                    drawButtonAtOrigin(25, 80);
                    break;
                case 6:
                    introDone = true;
                    drawFrameAtOrigin(25, 75);
                    drawFrameAtOrigin(25, 85);
                    // Text id is 542 plus pendingKind, and the dialog frame is the slot value plus
                    // 12. On screen 14 in phase2 2, fixed values replace both.
                    int textId = 542 + pendingKind;
                    if (screenId == 14 && phase2 == 2) {
                        textId = 563;
                    }
                    drawText(shapeArabicText(textId), 25, 77);
                    drawText(bonusThousands + "", 25, 86);
                    drawButtonAtOrigin(25, 83);
                    drawButtonAtOrigin(25, 80);
                    setLabel(25, 84, cost + "");
                    currentDialog.x = 160;
                    currentDialog.y = 75;
                    int frame = activeSlots[costIndex];
                    if (screenId == 14 && phase2 == 2) {
                        frame = 3;
                    }
                    currentDialog.setAnimation(frame + 12, -1);
                    drawSprite(currentDialog);
                    break;
                case 7:
                    introDone = true;
                    drawFrameAtOrigin(25, 74);
                    drawText(shapeArabicText(576), 25, 76);
                    drawTextAligned(shapeArabicText(575), 25, 77, 0, -20);
                    drawButtonAtOrigin(25, 80);
                    break;
                default:
                    inputLocked = false;
                    blinkActive = true;
                    repaintCount = 0;
                    break;
            }
            // Key 19 pans to frame 80 in every open layout; layout 6 also pans to frame 83 for
            // keys 5 and 11. A closed overlay takes no keys here.
            int keyCode = Clock.pollKey();
            switch (bonusCount) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    if (keyCode == 19) {
                        pressFrame(25, 80);
                    }
                    break;
                case 6:
                    if (keyCode == 5 || keyCode == 11) {
                        pressFrame(25, 83);
                    }
                    if (keyCode == 19) {
                        pressFrame(25, 80);
                    }
                    break;
            }
        } else {
            // Without the overlay, event 2 draws the scene straight to the screen.
            handleScreenEvent(2);
        }
        // Runs after the scene and overlay are drawn; tables are reset every frame whether or not
        // the commands ran.
        if (screenId != 14) {
            drawParticles(3);
        }
        resetTables();
        // The debug layer is drawn over everything except on screens 14 and 4, and some cases draw
        // only on one particular screen.
        if (guideActive && screenId != 14 && screenId != 4) {
            switch (gameMode) {
                case 1:
                    switch (guideStep) {
                        case 0:
                            if (screenId == 19) {
                                drawLayerAtOrigin(48);
                                drawButtonAtOrigin(27, 1);
                            }
                            break;
                        case 1:
                            drawLayerAtOrigin(48);
                            drawButtonAtOrigin(27, 18);
                            break;
                        case 2:
                            if (screenId == 20) {
                                drawLayerAtOrigin(48);
                                if (guideScreenDrawn) {
                                    drawFrameAtOrigin(30, 27);
                                }
                            }
                            break;
                        case 3:
                            drawLayerAtOrigin(48);
                            drawButtonAtOrigin(30, 6);
                            break;
                        case 5:
                            if (screenId == 23) {
                                drawLayerAtOrigin(48);
                                if (guideScreenDrawn) {
                                    drawButtonAtOrigin(38, 16);
                                }
                            }
                            break;
                        case 6:
                            drawLayerAtOrigin(48);
                            break;
                        case 7:
                            drawLayerAtOrigin(48);
                            drawButtonAtOrigin(27, 1);
                            break;
                        case 8:
                            drawLayerAtOrigin(48);
                            drawButtonAtOrigin(27, 18);
                            break;
                        case 9:
                            if (screenId == 20) {
                                drawLayerAtOrigin(48);
                                if (guideScreenDrawn) {
                                    drawButtonAtOrigin(30, 6);
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    if (messageId == 6252) {
                        setFrameValue(27, 21, 11, 0);
                        setFrameValue(48, 3, 3, 179);
                    }
                    setFrameValue(48, 6, 8, 0);
                    drawLayerAtOrigin(48);
                    break;
            }
        }
        // fps is frames times 1000 divided by the elapsed ms: 30 frames in 1200 ms gives 25.
        // Because the counter is incremented just above, the fpsFrames > 0 test always holds, so
        // lastMoveTime is zeroed once per window.
        if (cheatFlags[9]) {
            fpsFrames++;
            long time;
            if ((time = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                if (fpsFrames > 0) {
                    lastMoveTime = 0L;
                }
                if ((fps = (1000 * fpsFrames) / (int) (time - fpsWindowStart)) < 7) {
                    fps = 7;
                }
                fpsFrames = 0;
                fpsWindowStart = time;
            }
            // A 20-pixel bar is filled across the top of the buffer and the FPS text is drawn on
            // it with sequence 1 of fontSheets[1].
            if (fontSheets != null && fontSheets[1] != null && fontSheets[1].content != null) {
                Clock.setClip(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
                Clock.graphics.setColor(-16777216);
                Clock.fillRect(Clock.graphics, 0, 0, Clock.screenWidth, 20, true);
                fontSheets[1].setPalette(1);
                fontSheets[1].drawString(Clock.graphics, "FPS:" + fps, 5, 5, 20);
            }
        }
    }

/**
 * Keeps the game's screen-level state in static fields and drives per-frame drawing, the camera,
 * menu selection, board probing and key filtering. collectEntities gathers non-null units from
 * BattleBoard.objects into entityList, refreshes their sort keys and orders them by depth.
 * renderEntities then draws them in layered passes and redraws where they overlap Unit.units.
 * Camera moves are clamped, recorded as a pending origin and applied to map layer 0 by
 * applyPendingScroll, while updateCameraTransition runs a phased glide. Menu methods track a
 * cursor inside a scrolling window, and the key handlers remember one held soft or directional key
 * and hold back its release.
 */

	static void collectEntities() {
		// Rebuilt every frame; slots past entityCount keep whatever they held before and are
		// skipped by the counted loops in renderEntities.
		entityCount = 0;
		if (BattleBoard.objects != null) {
			final MapObject[] units = BattleBoard.objects;
			if (entityCount < entityCap) {
				for (int i = 0; i < units.length; ++i) {
					if (units[i] != null) {
						final MapObject mapObject = units[i];
						if (entityCount < entityCap) {
							// The sort key is refreshed before insertion so the sort below sees
							// this frame's depth.
							mapObject.updateSortKey();
							entityList[entityCount++] = mapObject;
						}
					}
				}
			}
		}
		if (entityCount > 0) {
			// Ascending sortKey order means lower keys are drawn first and higher keys end up on
			// top.
			sortByDepth(entityList, 0, entityCount - 1);
		}
	}

	/**
	 * Sorts array[lo..hi] by ascending sortKey with a Hoare-style quicksort: the middle element's
	 * key is the pivot, null slots are stepped over by both scans, the left part is sorted by
	 * recursion and the right part by looping again with lo moved to i. Example with keys 3,1,2:
	 * pivot 1 swaps the first two to give 1,3,2, then the pass over 3,2 with pivot 3 swaps them to
	 * give 1,2,3.
	 */
	private static void sortByDepth(final MapObject[] array, int lo, int hi) {
		while (true) {
			int i = lo;
			int j = hi;
			// The pivot key is read once before any swap, so moving that element does not change
			// the split value; collectEntities only passes packed non-null entries, so the pivot
			// slot is never null.
			final int sortKey = array[lo + hi >> 1].sortKey;

			while (true) {
				while (array[i] == null || (i < hi && array[i].sortKey < sortKey)) {
					++i;
				}

				while (array[j] == null || (j > lo && array[j].sortKey > sortKey)) {
					--j;
				}

				if (i <= j) {
					final MapObject mapObject = array[i];
					array[i] = array[j];
					array[j] = mapObject;
					++i;
					--j;
				}

				if (i >= j) {
					break;
				}
			}

			if (lo < j) {
				sortByDepth(array, lo, j);
			}

			if (hi <= i) {
				return;
			}

			lo = i;
		}
	}

	/**
	 * Sets or clears bit value 2 of entityFlags[entry], leaving the other bits unchanged.
	 */
	private static void setFlag(final int entry, final boolean on) {
		if (on) {
			entityFlags[entry] |= 2;
			return;
		}
		entityFlags[entry] &= ~2;
	}

	private static void setScreenState(final int entry, final byte state) {
		screenStates[entry] = state;
	}

	/**
	 * Rebuilds an entry: labels[entry] gets one empty slot per spriteData[entry] row and the flags are
	 * zeroed. entityActive[entry] takes active, except when active is false and keep is true, in which case it
	 * keeps its earlier value.
	 */
	private static void initState(final int entry, final boolean active, final boolean keep) {
		refreshLayoutCache(entry);
		labels[entry] = new String[spriteData[entry].length];
		entityFlags[entry] = 0;
		if (active || (!active && !keep)) {
			entityActive[entry] = active;
		}
		if (active) {
			refreshLayoutCache(entry);
		}
	}

	/**
	 * Restores the frames of the entry's sprite and moves it back to a zero offset.
	 */
	private static void resetEntry(final int entry) {
		restoreFrames(entityIds[entry]);
		entityOffsets[entry][0] = 0;
		entityOffsets[entry][1] = 0;
	}

	/**
	 * Draws the entry's layer at its stored offset only while the entry is active.
	 */
	private static void drawEntry(final int entry, final boolean unused) {
		if (entityActive[entry]) {
			drawLayer(entityIds[entry], false, entityOffsets[entry][0], entityOffsets[entry][1]);
		}
	}

	/* ==================== Input handlers ================================= */
	protected final void pointerPressed(final int x, final int y) {
		// Every pointer event, pressed, released or dragged, bumps pointerEvents before the platform
		// handler runs.
		++pointerEvents;
		super.pointerPressed(x, y);
	}

	protected final void pointerReleased(final int x, final int y) {
		++pointerEvents;
		super.pointerReleased(x, y);
	}

	protected final void pointerDragged(final int x, final int y) {
		// A drag cancels both drag indices and records the new point in dragX and dragY, which
		// are then passed on to the platform handler.
		dragIndexA = -1;
		dragIndexB = -1;
		++pointerEvents;
		final int[] array = {x, y};
		final int[] array2 = {prevDragX, prevDragY};
		dragX = array[0];
		dragY = array[1];
		prevDragX = array2[0];
		prevDragY = array2[1];
		super.pointerDragged(dragX, dragY);
	}

	/**
	 * Inclusive hit test of the touch point touchX, touchY against a rectangle given as x,
	 * y, width, height; for 10, 20, 30, 40 it accepts x 10 to 40 and y 20 to 60. After resetTouch
	 * both coordinates are -1, so no rectangle with a non-negative origin matches.
	 */
	private static boolean isTouchInRect(final int x, final int y, final int width, final int height) {
		return touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height;
	}

	private static boolean isTouchInArea(final int x, final int y, final int width, final int height) {
		return touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height;
	}

	/**
	 * Returns the override in lastKeyIndex if set, else the lowest of the 20 key slots whose state
	 * is 1, else -1; it also returns -1 whenever canAcceptInput is false.
	 */
	public static int getPressedKeyIndex() {
		if (canAcceptInput()) {
			if (lastKeyIndex != 257) {
				return lastKeyIndex;
			}
			for (int i = 0; i < 20; ++i) {
				if (Clock.keyStates[i] == 1) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int getHeldKeyIndex() {
		if (!canAcceptInput()) {
			return -1;
		}
		if (lastKeyIndex != 257) {
			return lastKeyIndex;
		}
		for (int i = 0; i < 20; ++i) {
			// Held keys are marked by a negative state, unlike the value 1 tested for a fresh
			// press.
			if (Clock.keyStates[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	private static boolean canAcceptInput() {
		// Input is refused while frameCount is -1 or 1, fadeTime is zero, either bar offset is
		// non-zero or drumOn is false.
		return frameCount != -1 && frameCount != 1 && fadeTime != 0L && barOffset == 0 && barOffset2 == 0 && drumOn;
	}

	private static void resetTouch() {
		pressX = (pressY = (dragX = (dragY = -1)));
		prevDragX = (prevDragY = -1);
		touchX = (touchY = -1);
		nextTouchX = (nextTouchY = -1);
	}

	/**
	 * Draws the sorted list in passes, so collectEntities must run first in the same frame: all
	 * entities, then map layer 0, then every entity whose kind is not 2 unless screenId is 22,
	 * then overlap redraws against Unit.units, then the board, and last the entities in mode 3 on
	 * top.
	 */
	private static void renderEntities() {
		for (int i = 0; i < entityCount; ++i) {
			if (entityList[i] != null) {
				entityList[i].draw();
			}
		}
		SpriteAnimator.paintLayer(Clock.graphics, 0, 0, 0);
		if (screenId != 22) {
			for (int j = 0; j < entityCount; ++j) {
				if (entityList[j] != null && entityList[j].kind != 2) {
					entityList[j].draw();
				}
			}
		}
		Unit.animate();
		for (int k = 0; k < entityCount; ++k) {
			final MapObject mapObject;
			if ((mapObject = entityList[k]) != null) {
				mapObject.layoutBounds();
				final MapObject[] units = Unit.units;
				for (int l = 0; l < units.length; ++l) {
					MapObject unit;
					if ((unit = units[l]) == null) {
						// The scan stops at the first empty slot, so units placed after a gap are
						// never tested.
						break;
					}
					unit.layoutBounds();
					boolean overlaps = false;
					final int[] bounds = unit.bounds;
					final int[] bounds2 = mapObject.bounds;
					// Bounds are left, top, right, bottom; two boxes miss when one lies wholly to
					// one side of the other.
					if (bounds[2] < bounds2[0]) {
						overlaps = false;
					} else if (bounds[0] > bounds2[2]) {
						overlaps = false;
					} else if (bounds[3] < bounds2[1]) {
						overlaps = false;
					} else if (bounds[1] > bounds2[3]) {
						overlaps = false;
					} else {
						// The intersection keeps the larger left and top and the smaller right and
						// bottom. Example: unit 10,10,50,50 against entity 30,0,80,40 gives
						// 30,10,50,40, a 20 by 30 area.
						if (bounds[0] < bounds2[0]) {
							overlapRect[0] = bounds2[0];
						} else {
							overlapRect[0] = bounds[0];
						}
						if (bounds[2] < bounds2[2]) {
							overlapRect[2] = bounds[2];
						} else {
							overlapRect[2] = bounds2[2];
						}
						if (bounds[1] < bounds2[1]) {
							overlapRect[1] = bounds2[1];
						} else {
							overlapRect[1] = bounds[1];
						}
						if (bounds[3] < bounds2[3]) {
							overlapRect[3] = bounds[3];
						} else {
							overlapRect[3] = bounds2[3];
						}
						overlaps = true;
					}
					if (overlaps) {
						final int left = overlapRect[0];
						final int top = overlapRect[1];
						final int right = overlapRect[2];
						final int bottom = overlapRect[3];
						// Redraw the overlapping part of the entity that lies in front of the unit
						if (mapObject.sortKey > unit.sortKey) {
							Clock.setClip(Clock.graphics, left, top, right - left, bottom - top, true);
							mapObject.drawIcon();
							// The second call returns to the full 320 by 240 area after the icon
							// draw.
							Clock.setClip(Clock.graphics, 0, 0, 320, 240, true);
						}
					}
				}
			}
		}
		canvasEngine.paint(Clock.graphics);
		for (int i = 0; i < entityCount; ++i) {
			if (entityList[i] != null && entityList[i].mode == 3) {
				entityList[i].draw();
			}
		}
		// The updated flags are cleared over the whole array, stale slots included, and over every
		// unit, so each object starts the next frame unmarked.
		for (int i = 0; i < entityList.length; ++i) {
			if (entityList[i] != null) {
				entityList[i].updated = false;
			}
		}
		for (int i = 0; i < Unit.units.length; ++i) {
			if (Unit.units[i] != null) {
				Unit.units[i].updated = false;
			}
		}
	}

	static void drawPanel() {
		// Only screen 19 syncs map layer 0 to the camera; the paint with null graphics comes
		// before the 320 by 240 viewport is set.
		if (screenId == 19) {
			SpriteAnimator.setOrigin(0, cameraX, cameraY);
			SpriteAnimator.paintLayer(null, 0, 0, 0);
			SpriteAnimator.setViewport(0, cameraX, cameraY, 320, 240);
		}
	}

	public static void applyPendingScroll() {
		// A pending origin is applied once, then both fields return to -1 so later calls do
		// nothing until moveCamera records a new one.
		if (pendingScrollX != -1 || pendingScrollY != -1) {
			SpriteAnimator.setOrigin(0, pendingScrollX, pendingScrollY);
			// mapLayerStale forces a one-time flush of layer 0 before the repaint;
			// updateCameraTransition raises it when snapping to the map start.
			if (mapLayerStale) {
				SpriteAnimator.invalidate(0);
				mapLayerStale = false;
			}
			SpriteAnimator.paintLayer(null, 0, 0, 0);
			pendingScrollY = (pendingScrollX = -1);
		}
	}

	/* ==================== Camera management ============================== */
	private static void setCamera(final int x, final int y) {
		// Converts an absolute target into a delta so moveCamera applies the same clamping; an
		// unchanged position is ignored.
		if (cameraX != x || cameraY != y) {
			moveCamera(x - cameraX, y - cameraY);
		}
	}

	private static void moveCamera(final int dx, final int dy) {
		// Camera motion is ignored entirely when guideActive, hasBonus and gameMode 2 all hold.
		if (guideActive && hasBonus && gameMode == 2) {
			return;
		}
		cameraMoved = true;
		int maxY = 950;
		int minX = 10;
		int maxX;
		// In camera mode 1, x is clamped to 430..1223 and y to 50..657; otherwise x to 10..1672
		// and y to 50..950. Example: cameraX 1200 moved by 100 in mode 1 stops at 1223.
		if (cityFloor == 1) {
			minX = 430;
			maxX = 1223;
			maxY = 657;
		} else {
			maxX = 1672;
		}
		// The half-size view shows the map at half scale on the same 320 x 240 screen, so the
		// right and bottom limits are those of a half-size map: 1672 becomes 676.
		if (halfSize) {
			minX >>= 1;
			maxX = (maxX + 320 >> 1) - 320;
			maxY = (maxY + 240 >> 1) - 240;
		}
		int x = cameraX + dx;
		int y = cameraY + dy;
		if (x < minX) {
			x = minX;
		} else if (x > maxX) {
			x = maxX;
		}
		if (y < 50) {
			y = 50;
		} else if (y > maxY) {
			y = maxY;
		}
		// A pending scroll is recorded only when the clamped position still differs from the
		// current one.
		if (cameraX != x || cameraY != y) {
			cameraX = x;
			cameraY = y;
			pendingScrollX = cameraX;
			pendingScrollY = cameraY;
		}
		applyPendingScroll();
	}

	/**
	 * Sets the camera directly, with no clamping and no pending scroll, and restarts the glide by
	 * zeroing glideStep and raising gliding.
	 */
	private static void jumpCamera(final int x, final int y) {
		cameraX = x;
		cameraY = y;
		glideStep = 0;
		gliding = true;
		refreshLayoutCache(21);
	}

	private static void updateCameraTransition() {
		switch (arpIndex) {
			case 0: {
				jumpCamera(cameraStartX, cameraStartY);
				++arpIndex;
				break;
			}
			case 1: {
				// Each step covers the remaining distance divided by mapTileSize - glideStep + 1, so
				// moves shrink and, once glideStep reaches mapTileSize, one step takes the whole
				// rest. Example: mapTileSize 4, glideStep 0 and 100 pixels left gives a step of 20.
				final int stepX = (mapCellW - cameraX) / (mapTileSize - glideStep + 1) + 0;
				final int stepY = (mapCellH - cameraY) / (mapTileSize - glideStep + 1) + 0;
				final int oldX = cameraX, oldY = cameraY;
				// The camera moves when either component is non-zero, and the glide ends once a
				// step leaves it where it was (both zero, or held by moveCamera's clamp).
				if (stepX != 0 || stepY != 0) {
					moveCamera(stepX, stepY);
				}
				if (glideStep < mapTileSize) {
					++glideStep;
				}
				if (oldX == cameraX && oldY == cameraY) {
					gliding = false;
				}
				if (!gliding) {
					jumpCamera(cameraX, cameraY);
					++arpIndex;
				}
				break;
			}
			case 2: {
				// This phase runs again on every call while arpIndex stays 2.
				chapterCardPage = 2;
				switchScreen(33);
				break;
			}
			default:
				break;
		}
		// Until arpIndex reaches 3, a touch on the rectangle stored in frame 8 of sprite 21, or
		// key 18, skips the glide: the camera snaps to the map start, layer 0 is flushed and
		// repainted, and the next call enters phase 2.
		if (arpIndex != 3 && (isTouchInArea(getFrameValue(21, 8, 2), getFrameValue(21, 8, 3), getFrameValue(21, 8, 6), getFrameValue(21, 8, 7)) || Clock.pollKey() == 18)) {
			startEffect(16, false);
			cameraX = mapStartX;
			cameraY = mapStartY;
			pendingScrollX = mapStartX;
			pendingScrollY = mapStartY;
			mapLayerStale = true;
			applyPendingScroll();
			arpIndex = 2;
		}
	}

	/**
	 * Linear search; an empty array gives false.
	 */
	private static boolean contains(final short[] array, final int value) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bank 0 and bankIdB, bankIdC and bankIdD each pair one sprite array with one index list; the
	 * chosen bank is selected with its variant, then each listed sprite that exists is reset and
	 * bound to that bank slot. The tests run in order, so if two ids are equal the first wins, and
	 * an unknown bank does nothing.
	 */
	private static void refreshBank(final int bank) {
		if (bank == 0) {
			SpriteSheet.clearBank(0);
			SpriteSheet.setBank(0, bankVariantA);
			for (int i = 0; i < bankAIds.length; ++i) {
				if (fontSheets[bankAIds[i]] != null) {
					fontSheets[bankAIds[i]].reset();
					fontSheets[bankAIds[i]].attachBank(0);
				}
			}
		} else if (bank == bankIdB) {
			SpriteSheet.clearBank(bankIdB);
			SpriteSheet.setBank(bankIdB, bankVariantB);
			for (int j = 0; j < bankBIds.length; ++j) {
				if (sprites[bankBIds[j]] != null) {
					sprites[bankBIds[j]].reset();
					sprites[bankBIds[j]].attachBank(bankIdB);
				}
			}
		} else if (bank == bankIdC) {
			SpriteSheet.clearBank(bankIdC);
			SpriteSheet.setBank(bankIdC, bankVariantC);
			for (int k = 0; k < bankCIds.length; ++k) {
				if (cachedSprites[bankCIds[k]] != null) {
					cachedSprites[bankCIds[k]].reset();
					cachedSprites[bankCIds[k]].attachBank(bankIdC);
				}
			}
		} else if (bank == bankIdD) {
			SpriteSheet.clearBank(bankIdD);
			SpriteSheet.setBank(bankIdD, bankVariantD);
			for (int l = 0; l < bankDIds.length; ++l) {
				if (backdrop[bankDIds[l]] != null) {
					backdrop[bankDIds[l]].reset();
					backdrop[bankDIds[l]].attachBank(bankIdD);
				}
			}
		}
	}

	// ---- sprite slot management ----
	private static void removeSprite(final int slot) {
		// Does nothing for an empty slot; otherwise the sprite is released, the slot cleared and
		// bank C selected again with its variant.
		if (cachedSprites[slot] != null) {
			cachedSprites[slot].release();
			cachedSprites[slot] = null;
			SpriteSheet.clearBank(bankIdC);
			SpriteSheet.setBank(bankIdC, bankVariantC);
		}
	}

	public static SpriteSheet createSprite(final int id) {
		// Builds a new sprite on every call inside a load bracket and stores it in no cache.
		Clock.beginLoad("/13");
		final SpriteSheet layer = createLayerFlagged(id, -1, false, false, false, false);
		Clock.endLoad();
		return layer;
	}

	private static void ensureSprite(final int slot) {
		// Loads the slot once inside a load bracket; later calls reuse the cached sprite until
		// removeSprite clears it.
		if (cachedSprites[slot] == null) {
			Clock.beginLoad("/2");
			cachedSprites[slot] = createLayer(slot, -1, false, false, false);
			Clock.endLoad();
		}
	}

	/* ==================== Menu selection ================================= */
	private static void pressFrame(final int layer, final int frame) {
		pressedLayer = layer;
		pressedFrame = frame;
		// Setting a pan offset also sets Clock.frameDelay to 100.
		Clock.frameDelay = 100;
	}

	private static void setPageRange(final int rows, final int count) {
		// rows is the number of visible rows and count the total item count; cursor and
		// scroll offset both restart at 0.
		selectedRow = (menuIndex2 = 0);
		visibleRows = rows;
		menuItemCount = count;
	}

	private static boolean stepForward() {
		return moveSelection(1, false);
	}

	private static boolean stepForwardBy(final int steps) {
		return moveSelection(steps, false);
	}

	/**
	 * Moves down by steps: the cursor walks the window until the bottom row, then the scroll offset
	 * grows while the absolute index is below the last item. Example: 4 visible rows of 10 items,
	 * the cursor goes 0 to 3, then the offset goes 1 to 6. With wrap set and the selection already on
	 * the last item it wraps to the top and returns true; stepForward and stepForwardBy never
	 * wrap.
	 */
	private static boolean moveSelection(final int steps, final boolean wrap) {
		final int last = menuItemCount - 1;
		final int index = menuIndex2 + selectedRow;
		if (menuIndex2 + selectedRow < last && menuIndex2 == visibleRows - 1) {
			selectedRow += steps;
			startEffect(16, false);
		} else if (menuIndex2 < visibleRows - 1) {
			menuIndex2 += steps;
			startEffect(16, false);
		}
		if (menuIndex2 > visibleRows - 1) {
			menuIndex2 = visibleRows - 1;
		}
		if (wrap && index == last) {
			startEffect(16, false);
			menuIndex2 = 0;
			selectedRow = 0;
			return true;
		}
		return false;
	}

	private static boolean stepBackward() {
		return moveSelectionBack(1, false);
	}

	private static boolean stepBackwardBy(final int steps) {
		return moveSelectionBack(steps, false);
	}

	/**
	 * Mirror of moveSelection: the cursor rises to row 0, then the offset shrinks. With wrap set at
	 * item 0 it wraps to the end; for 4 visible rows of 10 items that is cursor 3, offset 6, item
	 * 9.
	 */
	private static boolean moveSelectionBack(final int steps, final boolean wrap) {
		final int index = menuIndex2 + selectedRow;
		if (selectedRow > 0 && menuIndex2 == 0) {
			selectedRow -= steps;
			startEffect(16, false);
		} else if (menuIndex2 > 0) {
			menuIndex2 -= steps;
			startEffect(16, false);
		}
		if (menuIndex2 < 0) {
			menuIndex2 = 0;
		}
		if (wrap && index == 0) {
			startEffect(16, false);
			menuIndex2 = visibleRows - 1;
			selectedRow = menuItemCount - visibleRows;
			return true;
		}
		return false;
	}

	/** Highlight all items sharing the selected item's type. */
	private static void highlightAll(final int layer) {
		highlightItems(layer, false);
	}

	/**
	 * With all false it scans only the first visibleRows ids and matches the id at the cursor row
	 * alone; with all true it scans all menuItemCount ids and matches the absolute item. Each match sets
	 * frame value 12 to 1 on that layer.
	 */
	private static void highlightItems(final int layer, final boolean all) {
		final int count = all ? menuItemCount : visibleRows;
		for (int i = 0; i < count; ++i) {
			if (all) {
				if (menuIds[i] == menuIds[menuIndex2 + selectedRow]) {
					setFrameValue(layer, menuIds[i], 12, 1);
				}
			} else if (menuIds[i] == menuIds[menuIndex2]) {
				setFrameValue(layer, menuIds[i], 12, 1);
			}
		}
	}

	private static void clearHighlights(final int layer) {
		// Always clears value 12 on sprite 22, whatever layer it gets; a null menuIds leaves nothing to
		// clear.
		if (menuIds != null) {
			for (int i = 0; i < menuIds.length; ++i) {
				setFrameValue(22, menuIds[i], 12, 0);
			}
		}
	}

	private static boolean isActionInRect(final int x, final int y, final int width, final int height) {
		// Uses the cursor cell's top-left pixel, the board origin plus cell size times cell index,
		// and needs key 11 or key 5 down; the rectangle test is inclusive.
		final int cellX = boardX + cellWidth * cursorCellX;
		final int cellY = boardY + cellHeight * cursorCellY;
		int pressed;
		if (!Clock.isKeyDown(11) && !Clock.isKeyDown(5)) {
			pressed = 0;
		} else {
			pressed = 1;
		}
		return pressed != 0 && cellX >= x && cellX <= x + width && cellY >= y && cellY <= y + height;
	}

	private static boolean isCellOccupied(final int x, final int y) {
		return probeCell(x, y, false);
	}

	private static boolean probeCell(final int x, final int y, final boolean forward) {
		// Out-of-range cells count as empty and leave probeDistY, probeDistX and probeHit untouched.
		if (x < 0 || y < 0 || x >= cellTypes.length || y >= cellTypes[0].length) {
			return false;
		}
		// A cell is occupied when its type is zero or more.
		final boolean occupied = cellTypes[x][y] >= 0;
		probeDistY = -1;
		probeDistX = -1;
		if (!occupied && (x < cellTypes.length || y < cellTypes[0].length)) {
			// For an empty cell the nearest occupied cell along the row index and along the column
			// index is found, forward when forward is true and backward otherwise, and stored as
			// distance plus one. Example: probing row 2 forward with row 5 occupied in that column
			// gives probeDistX 4. probeHit is only ever set here, never cleared.
			if (forward) {
				for (int i = x; i < cellTypes.length; ++i) {
					if (cellTypes[i][y] >= 0) {
						probeDistX = i - x + 1;
						probeHit = true;
						break;
					}
				}
				for (int j = y; j < cellTypes[0].length; ++j) {
					if (cellTypes[x][j] >= 0) {
						probeDistY = j - y + 1;
						probeHit = true;
						break;
					}
				}
			} else {
				for (int k = x; k >= 0; --k) {
					if (cellTypes[k][y] >= 0) {
						probeDistX = x - k + 1;
						probeHit = true;
						break;
					}
				}
				for (int l = y; l >= 0; --l) {
					if (cellTypes[x][l] >= 0) {
						probeDistY = y - l + 1;
						probeHit = true;
						break;
					}
				}
			}
		}
		return occupied;
	}

	/* ==================== Cursor rendering =============================== */
	private static void updateCursorSprite() {
		final int x = boardX + cellWidth * cursorCellX;
		final int y = boardY + cellHeight * cursorCellY;
		// The selection marker is drawn at cursorDX, cursorDY only when a selection exists and its
		// cell holds an actor.
		if (selX != -1 && selY != -1) {
			if (cells[selX][selY] != null) {
				cachedSprites[7].paintFrame(Clock.graphics, 163, boardX + cellWidth * cursorDX, boardY + cellHeight * cursorDY, 0);
			}
		}
		// The timer counts down by the frame's elapsed time and restarts at 500 once that would
		// bring it to zero or below.
		if (cursorTimer > Clock.frameDelta) {
			cursorTimer -= Clock.frameDelta;
		} else {
			cursorTimer = 500;
		}
		if (phase2 != 7) {
			final SpriteSheet animation = cachedSprites[7];
			final int frames = animation.getAnimLength(157);
			// The frame index grows with the elapsed share of the 500 cycle. Example: 5 frames and
			// 200 left gives 300 * 5 / 500 = 3. While loaded is true the last frame is shown.
			int frame = (500 - cursorTimer) * frames / 500;
			if (frame > frames - 1 || loaded) {
				frame = frames - 1;
			}
			animation.paintAnimFrame(Clock.graphics, 157, frame, x, y, 0);
		}
	}

	/* ==================== Key handlers =================================== */
	protected final void keyPressed(final int keyCode) {
		// Only soft keys -6, -7 and directional keys -1 to -4 are tracked as held; other codes
		// reach the platform handler alone.
		super.keyPressed(keyCode);
		if (keyCode != -6 && keyCode != -7 && keyCode != -1 && keyCode != -2 && keyCode != -3 && keyCode != -4) {
			return;
		}
		if (keyCode != -8) {
			lastTickTime = System.currentTimeMillis();
			if (keyHeld) {
				// keyHeld is cleared before the old key is released so keyReleased passes that
				// release through instead of holding it back.
				if (heldKey != keyCode) {
					keyHeld = false;
					keyReleased(heldKey);
					heldKey = keyCode;
					keyHeld = true;
				}
			} else {
				keyHeld = true;
				heldKey = keyCode;
			}
		}
		closing = false;
	}

	protected final void keyReleased(final int keyCode) {
		final boolean tracked = keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4;
		// A release of the tracked held key is held back, so the platform handler never sees it;
		// -5 is never tracked by keyPressed and always passes.
		if (tracked && keyHeld && heldKey == keyCode) {
			return;
		}
		super.keyReleased(keyCode);
	}

/**
 * Runs one menu screen, entry 23, through static state shared by all the methods here. handlePauseMenu
 * is called with an event code: 0 builds the screen and its row list, 3 switches it off, 1 acts on
 * the selected frame, 6 reads a key and scrolls or picks a row, and 2 counts repaints to end the
 * blink. shiftRows moves every row by a pixel offset and updates each row's visibility, so menuIds
 * must be filled (code 0) before any scroll. startGame runs only once because the loaded flag
 * blocks later calls, and openSupportUrl opens the support address only when that property is set.
 */

    /**
     * Each event code is tested in its own if block, not an else chain. entry starts as 23, but
     * the key handler reuses it to hold the old row, so later calls set it back to 23 before use.
     */
    private static void handlePauseMenu(int event) {
        int entry = 23;
        int offset = 0;
        if (event == 0) {
            Game.sceneChanged = true;
            resetTimer();
            if (!loadingDone) {
                clearParticles(false);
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
            Game.sceneChanged = true;
            entry = 23;
            Game.frameCount = 0;
            Game.fadeTime = fadeDuration;
            refreshLayoutCache(entry);
            setFieldForType(entry, 1, 18, -1);
            initState(entry, true, true);
            Game.screenStates[entry] = 0;
            resetEntry(entry);
            setFlag(entry, true);
            Game.screenStates[entry] = 1;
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
            repaintCount = 0;
            sprites3[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0);
        }
        if (event == 3) {
            Game.screenStates[entry] = 2;
            initState(entry, false, false);
            setFlag(entry, false);
            Game.autoFire = true;
        }
        if (event == 1) {
            refreshTargets(entry, !inputLocked);
            if (Game.exitRequested) {
                if (!inputLocked) {
                    decayTimersA();
                    updateBarOffsets(false);
                }
            } else if (!inputLocked) {
                decayTimersA();
                updateBarOffsets(true);
            }
            // Cases 0 and 2 share one branch, and a result that matches no case does nothing.
            switch (findSelectableFrame(entry)) {
                case 0: 
                case 2: {
                    startEffect(16, false);
                    switchScreen(14);
                    break;
                }
                case 4: {
                    startEffect(16, false);
                    openDialog(2, shapeArabicText(224), shapeArabicText(535));
                    break;
                }
                case 5: {
                    startEffect(16, false);
                    openDialog(1, shapeArabicText(544), shapeArabicText(534));
                    break;
                }
                case 6: {
                    startEffect(16, false);
                    switchScreen(8);
                    break;
                }
                case 7: {
                    startEffect(16, false);
                    openDialog(0, shapeArabicText(26), shapeArabicText(532));
                    break;
                }
                case 116: {
                    switchScreen(0);
                    break;
                }
                case 64: {
                    startEffect(16, false);
                    setFieldForType(22, 6, 12, 0);
                    switchScreen(14);
                    // Case 64 differs from case 33 only in these values: pointsTotal -1 and 0
                    // points, with baseBreached set instead of boardReady.
                    Game.pointsTotal = -1;
                    Game.blockCellCount = 0;
                    bonusPoints = 0;
                    baseBreached = true;
                    bonusTime = 0;
                    goalsReached = true;
                    finishStage(false);
                    break;
                }
                case 33: {
                    startEffect(16, false);
                    setFieldForType(22, 6, 12, 0);
                    switchScreen(14);
                    Game.pointsTotal = 1;
                    Game.blockCellCount = 0;
                    bonusPoints = 1000;
                    boardReady = true;
                    bonusTime = 0;
                    goalsReached = true;
                    finishStage(false);
                    break;
                }
                case 42: {
                    // Cases 42 and 41 do nothing at all unless bonusEnabled2 is set.
                    if (!bonusEnabled2) break;
                    bonusTime = 0;
                    setFieldForType(22, 6, 12, 0);
                    switchScreen(14);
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
                    switchScreen(14);
                    break;
                }
                // This is the last case, so its missing break cannot fall into another branch.
                case 66: {
                    startEffect(16, false);
                    openDialog(5, shapeArabicText(53), shapeArabicText(2229));
                }
            }
            updateTransition(true, entry);
            if (Game.hidden) {
            }
        }
        if (event == 6) {
            // rowHeight is the height of one row: field 3 of frame 15 minus field 3 of frame 11. For
            // example, 60 minus 40 gives a step of 20.
            int rowHeight = pristineFrames[entry][15][3] - pristineFrames[entry][11][3];
            int key;
            // pollKey gives -1 when no key is waiting; any other key restarts the blink.
            if ((key = pollKey()) != -1) {
                Game.blinkActive = true;
                repaintCount = 0;
            }
            switch (key) {
                case 16: {
                    pressFrame(entry, 34);
                    break;
                }
                case 17: {
                    pressFrame(entry, 35);
                    break;
                }
                case 5: 
                case 11: {
                    pressFrame(entry, menuIds[menuIndex2 + selectedRow]);
                    break;
                }
                case 1: 
                case 8: {
                    // entry keeps the row selected before the move, so the code can tell whether
                    // selectedRow changed.
                    entry = selectedRow;
                    if (moveSelectionBack(1, true)) {
                        // When moveSelectionBack returns true, the list shifts by rowHeight times (menuItemCount
                        // - visibleRows). With rowHeight = 20, menuItemCount = 5 and visibleRows = 2, that is -60.
                        offset = 0 - rowHeight * (menuItemCount - visibleRows);
                    } else if (entry != selectedRow) {
                        offset = 0 + rowHeight;
                    }
                    shiftRows(offset);
                    break;
                }
                case 2: 
                case 14: {
                    entry = selectedRow;
                    if (moveSelection(1, true)) {
                        // When moveSelection returns true, the entry is reset and offset stays 0, so
                        // shiftRows only updates visibility.
                        resetEntry(entry = 23);
                    } else if (entry != selectedRow) {
                        offset = 0 - rowHeight;
                    }
                    shiftRows(offset);
                }
            }
            // entry may still hold a row number from the cases above, so it is set back to 23 here.
            highlightItems(entry = 23, true);
            setLabel(entry, 2, "Press # to Win or Press * to Lose");
            // Field 2 of frame 18 mirrors bonusEnabled2: 1 when it is set, 0 when it is not.
            if (bonusEnabled2) {
                setFrameValue(entry = 23, 2, 18, 1);
            } else {
                setFrameValue(entry = 23, 2, 18, 0);
            }
        }
        if (event == 2) {
            drawEntry(entry = 23, false);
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

    private static void startGame(boolean unused) {
        // Once loaded is set, every later call returns at once, so the reset and setup below
        // happen only on the first call.
        if (loaded) {
            return;
        }
        Game.clearParticles(false);
        startEffect(16, false);
        loaded = true;
        drawMap = true;
        Game.flags[0] = 0;
        delayTimer = 0;
        gameStarted = true;
        switchScreen(12);
    }

    // Moves the menu rows by the given offset and toggles each row's visibility by the viewport bounds.
    private static void shiftRows(int offset) {
        int y;
        // top is the top of the viewport (field 3 of frame 9); bottom adds the viewport height from
        // field 7 to get the bottom.
        short top = getFrameValue(23, 9, 3);
        int bottom = top + getFrameValue(23, 9, 7);
        // The loop always covers 24 frames from menuIds[0] onward, however many ids menuIds holds.
        for (int i = 0; i < 24; ++i) {
            y = getFrameValue(23, menuIds[0] + i, 3) + offset;
            short kind = getFrameValue(23, menuIds[0] + i, 0);
            setFrameValue(23, menuIds[0] + i, 3, y);
            // Every frame is moved, but only frames whose field 0 equals 2 have their visibility
            // changed.
            if (kind != 2) continue;
            short shown = getFrameValue(23, menuIds[0] + i, 13);
            // A visible row is hidden only when it lies outside the bounds, and the bounds
            // themselves count as inside. With top = 40 and height 100, a visible row at 140 stays
            // shown.
            if (!(y >= top && y <= bottom) && shown == 1) {
                setFrameValue(23, menuIds[0] + i, 13, 0);
                continue;
            }
            // A hidden row is shown only when it lies strictly inside the bounds, so a hidden row
            // at exactly 140 stays hidden.
            if (y <= top || y >= bottom || shown != 0) continue;
            setFrameValue(23, menuIds[0] + i, 13, 1);
        }
    }

/**
 * Runs one menu-and-board screen, numbered 27, through a phase-driven lifecycle, plus a separate
 * intro screen, numbered 25, with a scrollable history list. handleCityEvent expects phase 0 on entry,
 * then 1 for each update, 6 for each pressed key and 2 for each paint, with 3 on exit. All state
 * is static and shared across these calls. cityMenuOpen marks an open overlay menu. cursorScreenX and
 * cursorScreenY hold an on-screen cursor inside a 320 by 240 area, and the camera scrolls when the
 * cursor meets a bound. BattleBoard modes 1 and 2 count as unit placing, and they change which
 * selections, keys and bounds apply.
 */

   /**
    * The blocks are separate ifs keyed on phase, so one call runs only the block that matches.
    * Phase 0 builds screen 27, 1 updates it, 6 handles a pressed key, 2 paints, 4 may leave for
    * state 22, and 3 tears down. Phase 2 returns early when arpIndex is not 3.
    */
   private static void handleCityEvent(int phase) {
      if(phase == 0) {
         // initialized is cleared only when entering from screen 4 with neither floorSwitched nor
         // pendingReset set. That lets phase 1 queue effect 0 again, and only if sound 4 is not
         // already playing.
         if(previousScreen == 4 && !floorSwitched && !pendingReset) {
            initialized = false;
         }

         // floorSwitched is consumed here. Selection 21 sets it before changeState(4), so coming
         // back from that path keeps initialized true and skips the effect.
         floorSwitched = false;
         if(splashSheet != null) {
            splashSheet.release();
            splashSheet = null;
         }

         // arpIndex 3 chooses the gameState refresh path in phase 1 and the full HUD paint in
         // phase 2.
         if(isGuideDone()) {
            arpIndex = 3;
         }

         // screenStates[27] is 0 while the entry is reset and 1 once it is set up; phase 3 later
         // sets it to 2.
         initState(27, true, true);
         screenStates[27] = 0;
         resetEntry(27);
         setFlag(27, true);
         screenStates[27] = 1;
         // The cursor starts at the screen centre on every entry.
         cursorScreenX = Clock.screenWidth / 2;
         cursorScreenY = Clock.screenHeight / 2;
         cityMenuOpen = false;
         // pendingReset is cleared before showNewDistrict runs, so the reset selection happens
         // once per flag set.
         if(pendingReset) {
            pendingReset = false;
            showNewDistrict(levelNumber);
         }

         // visitedFloorCount counts the true entries of floorVisited and is shown as label 7. For
         // example, {true, false, true} shows "2".
         visitedFloorCount = 0;

         for(int floor = 0; floor < floorVisited.length; ++floor) {
            if(floorVisited[floor]) {
               ++visitedFloorCount;
            }
         }

         setResumeItem(MenuState.questNews);
         cameraMoved = false;
         setLabel(27, 7, "" + visitedFloorCount);
         bonusDone = false;
         currentDialog = null;
         drawPanel();
      }

      if(phase == 1) {
         // initialized also goes true in several selection cases below, which stops this effect
         // from being queued again during the same visit.
         if(!initialized && !isPlaying(4)) {
            initialized = true;
            queueEffect(0, false, 300);
         }

         // gameState.advance is called only while MenuState.loaded is false. Any other arpIndex
         // drives the camera transition instead.
         if(arpIndex == 3) {
            gameState.refreshMenu();
            if(!MenuState.loaded) {
               gameState.advance();
            }
         } else {
            updateCameraTransition();
         }

         // A pending jump copies ScrollTarget.position into both the camera and the last player
         // position and applies the scroll. It then clears both jump flags, so it runs once. It
         // fires only on screen 4 and only when both coordinates differ from the camera.
         if(MenuState.jumpPending && cameraX != CoordinateTable.origin[0] && cameraY != CoordinateTable.origin[1] && previousScreen == 4) {
            cameraX = CoordinateTable.origin[0];
            cameraY = CoordinateTable.origin[1];
            pendingScrollX = CoordinateTable.origin[0];
            pendingScrollY = CoordinateTable.origin[1];
            applyPendingScroll();
            SpriteAnimator.invalidate(0);
            MenuState.jumpPending = false;
            MenuState.jumpDone = false;
         }

         if(!cameraMoved) {
            refreshTargets(27, !inputLocked);
            int selected = findSelectableFrame(27);
            // In touch mode only selections 81 and 6 pass. In board modes 1 and 2 only 41 to 43
            // pass. For example, in mode 2 without touch, selecting 15 does nothing.
            if((!isTouchMode || selected == 81 || selected == 6) && (BattleBoard.mode != 2 && BattleBoard.mode != 1 || selected == 41 || selected == 42 || selected == 43)) {
               // After floorLabelPending is set, by selection 21, the floor label stays up while
               // floorLabelFrames counts to 20 on qualifying frames. Then the label is hidden, the
               // counter goes back to 0 and floorLabelPending is cleared.
               if(floorLabelPending && floorLabelFrames < 20) {
                  ++floorLabelFrames;
                  showFloorLabel(true);
               } else {
                  floorLabelPending = false;
                  floorLabelFrames = 0;
                  showFloorLabel(false);
               }

               // With guideActive on, only the selection allowed by gameMode and guideStep is handled.
               if(!guideActive || (gameMode == 1
                     ? (guideStep != 0 && guideStep != 7
                        ? (guideStep != 1 && guideStep != 8 ? guideStep != 10 : selected == 19)
                        : selected == 59)
                     : gameMode != 2)) {
                  // The filter works out as follows. In gameMode 1, guideStep 0 or 7 allows only
                  // 59, 1 or 8 allows only 19, 10 allows nothing, and any other value allows
                  // everything. gameMode 2 allows nothing, and other modes allow everything.
                  switch(selected) {
                  case 6:
                     restoreFrames(27);
                     playEffect(16);
                     switchScreen(22);
                     break;
                  case 15:
                     playEffect(16);
                     cityMenuOpen = false;
                     initialized = true;
                     switchScreen(30);
                     break;
                  case 16:
                     switchScreen(24);
                     break;
                  case 19:
                     playEffect(15);
                     initialized = true;
                     handleLevelEnd();
                     break;
                  case 21:
                     playEffect(16);
                     cityMenuOpen = false;
                     defaultOption = 19;
                     loadSteps = CITY_RELOAD_STEPS;
                     floorLabelPending = true;
                     mapLayerStale = true;
                     floorSwitched = true;
                     initialized = true;
                     switchScreen(4);
                     break;
                  case 41:
                  case 42:
                  case 43: {
                     // Selections 41, 42 and 43 map to buttonHeld indexes 0, 1 and 2. The entry is
                     // cleared again at the end of the case, so the checks below see the button
                     // this selection stands for.
                     int button = selected - 41;
                     buttonHeld[button] = true;
                     if(buttonHeld[0]) {
                        // When the board is threatened, button 0 shows scene 7 with effect 18.
                        // Otherwise it drops the selected unit, sets the hover unit to mode 2 and
                        // the board to mode 0, and removes dead units.
                        if(BattleBoard.blocked) {
                           showPopup(7, false, true, false, true, false, 10, 0, 0, Clock.formatText(shapeArabicText(575), "0"), null);
                           playEffect(18);
                        } else {
                           BattleBoard.dragged = null;
                           canvasEngine.selected.setMode(2);
                           // MenuState.selection is updated only on screen 17 in board mode 2,
                           // when the hover unit's itemGroup is not 600 and the board says the
                           // selection is valid. Effect 7 plays either way.
                           if(canvasEngine.selected.itemGroup != 600 && previousScreen == 17 && BattleBoard.mode == 2) {
                              playEffect(7);
                              if(BattleBoard.isSelectionValid()) {
                                 MenuState.selection = BattleBoard.canonicalShape(canvasEngine.selected.typeId);
                              }
                           } else {
                              playEffect(7);
                           }

                           canvasEngine.setMode(0);
                           Unit.removeDead();
                        }
                     } else if(buttonHeld[2]) {
                        playEffect(16);
                        // In board mode 1, button 2 puts the hover unit back at originX and
                        // originY. In any other mode it sets unit mode 4 and board mode 3 and
                        // cancels the move.
                        if(BattleBoard.mode == 1) {
                           BattleBoard.dragged = null;
                           canvasEngine.placeObject(canvasEngine.selected, canvasEngine.grabX, canvasEngine.grabY);
                           canvasEngine.selected.setMode(2);
                           canvasEngine.setMode(0);
                        } else {
                           BattleBoard.dragged = null;
                           canvasEngine.selected.setMode(4);
                           canvasEngine.setMode(3);
                           canvasEngine.cancelMove();
                        }
                     } else if(BattleBoard.mode != 2) {
                        playEffect(16);
                        // Button 1 outside mode 2 reads selectedUnit.width, so a selected unit
                        // must exist when this runs. updateButtons also hides this button in mode
                        // 2.
                        int width = BattleBoard.dragged.width;
                        openDialog(4, shapeArabicText(8), Clock.formatText(shapeArabicText(533), "" + width));
                     }

                     buttonHeld[button] = false;
                     break;
                  }
                  case 59:
                     playEffect(16);
                     // Selection 59 toggles the overlay menu and resets mode to -1, which also
                     // affects the isSelecting test in phase 2.
                     mode = -1;
                     hasTarget = false;
                     cityMenuOpen = !cityMenuOpen;
                     if(guideActive && gameMode == 1 && (guideStep == 0 || guideStep == 7)) {
                        advanceGuide();
                     }
                     break;
                  case 81:
                     defaultOption = 19;
                     // Selection 81 uses itemSlots as the key map, while selection 21 uses
                     // DEFAULT_KEY_MAP. Both set defaultOption to 19 before moving to state 4.
                     loadSteps = itemSlots;
                     switchScreen(4);
                     break;
                  case 126:
                     cityMenuOpen = false;
                     initialized = true;
                     switchScreen(16);
                     break;
                  case 128:
                     mode = -1;
                     hasTarget = false;
                     initialized = true;
                     switchScreen(23);
                     break;
                  default:
                     break;
                  }
               }
            }

            // While the menu is open, frames 18, 8, 35, 41 and 38 get field 8 set to 1, and frame
            // 0 gets field 11 set to 1. The five match the menuIds list that key 18 builds.
            // Closing the menu writes 0 back on the next update.
            int highlight = 0;
            if(cityMenuOpen) {
               highlight = 1;
            }

            setFrameValue(27, 18, 8, highlight);
            setFrameValue(27, 8, 8, highlight);
            setFrameValue(27, 35, 8, highlight);
            setFrameValue(27, 41, 8, highlight);
            setFrameValue(27, 38, 8, highlight);
            setFrameValue(27, 0, 11, highlight);
         }

         collectEntities();
         // Once applyBonuses is set, ignoreNextTap is forced true for one update, so the next tap
         // clears it instead of checking a hit.
         if(applyBonuses) {
            ignoreNextTap = true;
            // The flag is taken once, so only the tap after the screen change is swallowed.
            applyBonuses = false;
         }

         boolean keyPress = false;
         // Holding key 11 or 5, with the menu closed and no unit being placed, makes the cursor
         // position the pointer in pressX and pressY.
         if(!cityMenuOpen && (Clock.isKeyDown(11) || Clock.isKeyDown(5))) {
            boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
            if(!placing) {
               keyPress = true;
               pressX = cursorScreenX;
               pressY = cursorScreenY;
            }
         }

         tapActive = false;
         if(isActionTriggered()) {
            tapActive = true;
         }

         // pressFrames counts the frames the pointer is held. Frames 1 to 15 call onRelease, and
         // from frame 16 onPress is called. In debug mode onPress is reached only in gameMode 2. A
         // tap resets the count.
         if(pressX != -1 && pressY != -1 && !isTouchMode && !ignoreNextTap && keyPress) {
            ++pressFrames;
            if(pressFrames > 15 && (!guideActive || guideActive && gameMode == 2)) {
               canvasEngine.onPress(pressX, pressY);
            } else {
               canvasEngine.onRelease(pressX, pressY);
            }
         }

         if(tapActive) {
            if(cameraMoved) {
               cameraMoved = false;
            }

            if(ignoreNextTap) {
               ignoreNextTap = false;
            } else {
               // The hit point comes from tapX and tapY, with y clamped to 50 to 120; for
               // example, tapY 200 becomes 120. If key 11 or 5 is held outside placing, the
               // unclamped cursor position is used instead.
               int hitX = tapX;
               int hitY = tapY;
               if(hitY > 120) {
                  hitY = 120;
               }

               if(hitY < 50) {
                  hitY = 50;
               }

               if(Clock.getHeldKey() == 11 || Clock.getHeldKey() == 5) {
                  boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
                  if(!placing) {
                     hitX = pressX;
                     hitY = pressY;
                  }
               }

               if(!cityMenuOpen) {
                  Unit.checkHit(hitX, hitY);
               }
            }

            pressFrames = 0;
         }

         if(!cityMenuOpen && !gliding) {
            boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
            // The bounds are 50 and 170 by default. While placing they move with the board size:
            // rows 4 and cols 4 give edgeX 50 + 72 = 122 and edgeY 170 - 36 = 134.
            int edgeX = 50;
            int edgeY = 170;
            if(placing) {
               edgeX = 50 + canvasEngine.footprintWidth * 36 / 2;
               edgeY = 170 - canvasEngine.footprintHeight * 18 / 2;
            }

            if(!Clock.isKeyDown(3) && !Clock.isKeyDown(4) && !Clock.isKeyDown(1) && !Clock.isKeyDown(2) && !Clock.isKeyDown(10) && !Clock.isKeyDown(12) && !Clock.isKeyDown(8) && !Clock.isKeyDown(14) && !Clock.isKeyDown(7) && !Clock.isKeyDown(9) && !Clock.isKeyDown(13) && !Clock.isKeyDown(15)) {
               // With no direction key held, speed drops back to 2. While keys are held it grows
               // by 2 each frame as long as it is below maxMoveSpeed.
               moveSpeed = 2;
            } else {
               int stepX = 0;
               int stepY = 0;
               if(moveSpeed < maxMoveSpeed) {
                  moveSpeed += 2;
               }

               boolean blocked;
               // The key groups are: 3, 10, 13 and 7 move left; 4, 12, 9 and 15 move right; 1, 8,
               // 9 and 7 move up; 2, 14, 13 and 15 move down. So 7, 9, 13 and 15 are diagonals
               // that trigger two groups.
               if(Clock.isKeyDown(3) || Clock.isKeyDown(10) || Clock.isKeyDown(13) || Clock.isKeyDown(7)) {
                  cursorScreenX -= moveSpeed;
                  // The cursor stops at roomGap, or at edgeX + roomGap when it is below edgeY.
                  // Reaching the bound sets stepX to -1, so the camera scrolls left instead.
                  blocked = cursorScreenX < edgeX + roomGap && cursorScreenY > edgeY;
                  if(cursorScreenX < roomGap || blocked) {
                     stepX = -1;
                     if(blocked) {
                        cursorScreenX = edgeX + roomGap;
                     } else {
                        cursorScreenX = roomGap;
                     }
                  }
               }

               if(Clock.isKeyDown(4) || Clock.isKeyDown(12) || Clock.isKeyDown(9) || Clock.isKeyDown(15)) {
                  cursorScreenX += moveSpeed;
                  // The right bound is 320 - roomMargin, or 320 - edgeX - roomMargin when the
                  // cursor is below edgeY.
                  blocked = cursorScreenX > 320 - edgeX - roomMargin && cursorScreenY > edgeY;
                  if(cursorScreenX > 320 - roomMargin || blocked) {
                     stepX = 1;
                     if(blocked) {
                        cursorScreenX = 320 - edgeX - roomMargin;
                     } else {
                        cursorScreenX = 320 - roomMargin;
                     }
                  }
               }

               if(Clock.isKeyDown(1) || Clock.isKeyDown(8) || Clock.isKeyDown(9) || Clock.isKeyDown(7)) {
                  cursorScreenY -= moveSpeed;
                  // The top bound is roomPadY + cursorMarginY. It has no edge-zone case.
                  if(cursorScreenY < roomPadY + cursorMarginY) {
                     stepY = -1;
                     cursorScreenY = roomPadY + cursorMarginY;
                  }
               }

               if(Clock.isKeyDown(2) || Clock.isKeyDown(14) || Clock.isKeyDown(13) || Clock.isKeyDown(15)) {
                  cursorScreenY += moveSpeed;
                  // The bottom bound is 240 - roomPadX. It drops to edgeY when the cursor is left
                  // of edgeX or right of 320 - edgeX.
                  blocked = cursorScreenY > edgeY && (cursorScreenX < edgeX || cursorScreenX > 320 - edgeX);
                  if(cursorScreenY > 240 - roomPadX || blocked) {
                     stepY = 1;
                     if(blocked) {
                        cursorScreenY = edgeY;
                     } else {
                        cursorScreenY = 240 - roomPadX;
                     }
                  }
               }

               // The camera moves only along an axis where the cursor met a bound. For example,
               // speed 6 at the left bound gives moveCamera(-6, 0).
               moveCamera(stepX * moveSpeed, stepY * moveSpeed);
               // moveCamera raises cameraMoved, which holds back the buttons until the next tap; the
               // keys' cursor drags nothing, so the soft keys and key 16 must still reach them.
               cameraMoved = false;
               // On screen 19 the hover unit follows the cursor in world coordinates, camera plus
               // cursor. Touch mode doubles both values: cameraX 10 with cursor x 100 gives 110,
               // or 220 in touch mode. Mode 2 relocates the unit and mode 1 moves it.
               if(screenId == 19 && canvasEngine != null && canvasEngine.selected != null) {
                  if(BattleBoard.mode == 2) {
                     if(isTouchMode) {
                        canvasEngine.dragObject(canvasEngine.selected, (cameraX << 1) + (cursorScreenX << 1), (cameraY << 1) + (cursorScreenY << 1));
                     } else {
                        canvasEngine.dragObject(canvasEngine.selected, cameraX + cursorScreenX, cameraY + cursorScreenY);
                     }
                  } else if(BattleBoard.mode == 1) {
                     if(isTouchMode) {
                        canvasEngine.moveObject(canvasEngine.selected, (cameraX << 1) + (cursorScreenX << 1), (cameraY << 1) + (cursorScreenY << 1));
                     } else {
                        canvasEngine.moveObject(canvasEngine.selected, cameraX + cursorScreenX, cameraY + cursorScreenY);
                     }
                  }
               }
            }
         }

         if(!isTouchMode) {
            Unit.move();
         }
      }

      // key press
      if(phase == 6) {
         int key = Clock.pollKey();
         boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
         switch(key) {
         case 1:
         case 8:
            // Keys 1/8 and 2/14 move the menu selection only while the menu is open and guideStep
            // is not 1 or 8.
            if(cityMenuOpen && guideStep != 1 && guideStep != 8) {
               moveSelection(1, false);
            }
            break;
         case 2:
         case 14:
            if(cityMenuOpen && guideStep != 1 && guideStep != 8) {
               moveSelectionBack(1, false);
            }
            break;
         case 5:
         case 11:
            // Confirm keys 5 and 11 pan to 24 while placing. Otherwise, with the menu open, they
            // pan to the chosen menuIds entry and close the menu.
            if(placing) {
               pressFrame(27, 24);
            } else if(cityMenuOpen) {
               pressFrame(27, menuIds[menuIndex2]);
               cityMenuOpen = false;
            }
            break;
         case 6:
            if(!guideActive) {
               pressFrame(27, 11);
               cityMenuOpen = false;
            }
            break;
         case 16:
            if(placing) {
               pressFrame(27, 27);
            }
            // Outside placing key 16 presses the info button (frame 54), which leads to screen 24.
            if(!placing) {
               pressFrame(27, 54);
            }
            break;
         case 18:
            if(placing) {
               pressFrame(27, 24);
               break;
            }

            // This debug case returns before highlightAll runs.
            if(guideActive && gameMode == 1 && (guideStep == 1 || guideStep == 8)) {
               return;
            }

            pressFrame(27, 1);
            // menuIds is rebuilt with five entries, and the page range set to 5, only when the
            // menu is not already open.
            if(!cityMenuOpen) {
               menuIds = new int[]{18, 8, 35, 38, 41};
               setPageRange(menuIds.length, menuIds.length);
            }
            break;
         case 19:
            if(placing) {
               pressFrame(27, 30);
            } else {
               pressFrame(27, 4);
            }
            break;
         default:
            break;
         }

         // The highlight is applied after every key while the menu stays open.
         if(cityMenuOpen) {
            highlightAll(27);
         }
      }

      // paint
      if(phase == 2) {
         renderEntities();
         if(arpIndex != 3) {
            drawFrame(21, 11, false, 0, 0);
            return;
         }

         // The assignment stores whether cityFloor equals mode in isSelecting. When it does,
         // frame 31 is placed at the focus point relative to the camera; for example, focusX 150
         // with cameraX 100 gives 50.
         if(isSelecting = cityFloor == mode) {
            setFrameValue(27, 31, 2, focusX - cameraX);
            setFrameValue(27, 31, 3, focusY - cameraY);
            setFrameValue(27, 31, 11, 1);
         } else {
            setFrameValue(27, 31, 11, 0);
         }

         // Frame 21 is drawn 40 higher while the menu is open. The stored pristineFrames value does not
         // change, so each paint starts again from it.
         if(cityMenuOpen) {
            setFrameValue(27, 21, 3, pristineFrames[27][21][3] - 40);
         } else {
            setFrameValue(27, 21, 3, pristineFrames[27][21][3]);
         }

         // The plain entry refresh is used only outside touch mode and placing. Otherwise frames
         // 16 and 14 are drawn, with 12 and 32 added in touch mode.
         if(!isTouchMode && BattleBoard.mode != 2 && BattleBoard.mode != 1) {
            setFrameValue(27, 4, 8, 1);
            // updateButtons shows the placing buttons; once nothing is placed they are hidden
            // again, or drawEntry would keep drawing them after a drop.
            for(int i = 0; i < buttonHeld.length; ++i) {
               setFrameValue(27, 24 + i * 3, 9, 0);
            }
            drawEntry(27, false);
         } else {
            drawFrameAtOrigin(27, 16);
            drawFrameAtOrigin(27, 14);
            if(isTouchMode) {
               drawFrameAtOrigin(27, 12);
               drawButtonAtOrigin(27, 32);
            }

            setFrameValue(27, 4, 8, 0);
         }

         drawText("" + bonusHundreds, 27, 17);
         drawText("" + bonusThousands, 27, 15);
         // The cursor sprite is drawn only while the menu is closed.
         if(!cityMenuOpen) {
            cachedSprites[15].paintFrame(Clock.graphics, 14, cursorScreenX, cursorScreenY, 0);
         }
      }

      if(phase == 4) {
         // Board mode 3 also counts as busy here, so phase 4 does nothing during any board action.
         boolean busy = BattleBoard.mode == 1 || BattleBoard.mode == 2 || BattleBoard.mode == 3;
         if(!guideActive && arpIndex == 3 && !busy) {
            playEffect(16);
            switchScreen(22);
         }
      }

      if(phase == 3) {
         // Teardown marks the entry state 2 and clears the flag set in phase 0.
         screenStates[27] = 2;
         initState(27, false, false);
         setFlag(27, false);
      }

   }

   /**
    * True on the frame the select key, 5 or 11, goes down. handleCityEvent then runs one hit test and
    * restarts the press count that decides between onRelease and onPress.
    */
   private static boolean isActionTriggered() {
      int key = Clock.pollKey();
      return key == 5 || key == 11;
   }

   public static void updateButtons(boolean visible) {
      // Nothing is drawn on screen 10 or while input is locked. Button i uses frame 24 + 3i; for
      // example, button 2 uses frame 30.
      if(screenId != 10 && !inputLocked) {
         for(int i = 0; i < buttonHeld.length; ++i) {
            int frame = 24 + i * 3;
            if(BattleBoard.mode != 2 || i != 1) {
               setFrameValue(27, frame, 9, visible ? 1 : 0);
               drawButton(27, frame, 0, 0);
            }
         }

      }
   }

   /**
    * Raised by MapObject while an object is lifted (mode 3) and lowered once it is placed or put
    * back on screen 19; Unit.checkHit ignores taps while pauseRequested is set.
    */
   static void setPaused(boolean on) {
      pauseRequested = on;
   }

   private static void setResumeItem(boolean visible) {
      if(visible) {
         setFrameValue(27, 21, 11, 1);
      } else {
         setFrameValue(27, 21, 11, 0);
      }

   }

   /**
    * The floor number shown is one-based: cityFloor 0 shows "Floor 1".
    */
   private static void showFloorLabel(boolean visible) {
      if(visible) {
         setFrameValue(27, 44, 11, 1);
         setFrameValue(27, 45, 18, 1);
         setLabel(27, 45, "Floor " + (cityFloor + 1));
      } else {
         setFrameValue(27, 44, 11, 0);
         setFrameValue(27, 45, 18, 0);
      }
   }

   /**
    * Repeats the HUD drawing from the paint phase for frames 14 and 16 and the two bonus values.
    */
   private static void refreshHud() {
      drawFrameAtOrigin(27, 14);
      drawFrameAtOrigin(27, 16);
      drawText("" + bonusHundreds, 27, 17);
      drawText("" + bonusThousands, 27, 15);
   }

   public static void handleLevelEnd() {
      // If MenuState is not loaded, it goes to state 11 with hasItems false. Otherwise it clears
      // the resume item and the menu, then selects any index that pollIndex returns. If there is
      // none and gameState failed, it goes to state 11 with hasItems true; if neither holds, it
      // stays.
      if(!MenuState.loaded) {
         hasItems = false;
         switchScreen(11);
      } else {
         MenuState.questNews = false;
         setResumeItem(false);
         cityMenuOpen = false;
         int index;
         if((index = gameState.pollIndex()) >= 0) {
            gameState.selectIndex(index);
         } else if(gameState.failed) {
            hasItems = true;
            switchScreen(11);
         }

         if(guideActive && gameMode == 1 && (guideStep == 1 || guideStep == 8)) {
            advanceGuide();
         }

      }
   }

   private static void resetLevel() {
      // introDelay is counted down by updateFrame2 before screen 25 takes selections. hasPending
      // makes paintFrame draw frame 16.
      introDelay = 2000;
      levelStarted = false;
      clearParticles(false);
      flags[1] = 1;
      refreshLayoutCache(25);
      resetTimer();
      Clock.frameDelay = 200;
      hasPending = popupKind != 0;
   }

   /**
    * Frames 16 and 11 are shifted by half the field-2 gap between frames 17 and 16. For example,
    * left 20 and right 60 give (60 - 20) >> 1 = 20.
    */
   private void updateFrame2() {
      setFrameValue(25, 16, 8, 1);
      setFrameValue(25, 17, 8, 0);
      resetFrameField(25, 16, 2);
      resetFrameField(25, 11, 2);
      short left = getFrameValue(25, 16, 2);
      short right = getFrameValue(25, 17, 2);
      int shift = right - left >> 1;
      addFrameValue(25, 16, 2, shift);
      addFrameValue(25, 11, 2, shift);
      int key = getHeldKeyIndex();
      if(key == 3 || key == 10) {
         // step back, skipping entries whose top bit is set
         do {
            // When the head moves below the window base, the base follows, keeping the head inside
            // a window of historySize entries.
            --historyHead;
            if(historyHead < historyBase) {
               --historyBase;
            }

            // Below entry 0 the head wraps to the last entry, with the window at the list's end.
            if(historyHead < 0) {
               historyHead = flags2.length - 1;
               historyBase = 0 > flags2.length - historySize ? 0 : flags2.length - historySize;
            }
         } while((flags2[historyHead] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         sceneChanged = true;
      }

      if(key == 4 || key == 12) {
         // step forward, skipping entries whose top bit is set
         do {
            ++historyHead;
            // The base follows once the head passes base + historySize - 1. For example, base 0
            // and size 5 with the head at 5 gives base 1.
            if(historyHead > historyBase + historySize - 1) {
               ++historyBase;
            }

            if(historyHead == flags2.length) {
               historyHead = 0;
               historyBase = 0;
            }
         } while((flags2[historyHead] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         sceneChanged = true;
      }

      if(key == 19) {
         startEffect(16, false);
      }

      // Keys 19, 18, 5 and 11 all start the same effect, 16.
      if(key == 18 || key == 5 || key == 11) {
         startEffect(16, false);
      }

      refreshTargets(25, !inputLocked);
      // While popupKind is 0, each update subtracts Clock.delta, clamped at 0. For example, 2000
      // with a delta of 50 takes 40 updates before selection handling starts.
      if(popupKind == 0 && introDelay > 0) {
         introDelay -= Clock.frameDelta;
         if(introDelay < 0) {
            introDelay = 0;
         }

      } else {
         findSelectableFrame(25);
         getHeldKeyIndex();
         if(popupKind == 0 && frameCount == 0) {
            // The screenTime check runs before levelStarted is set, so exitCode 4 can be set
            // only on a later pass, never on the first.
            if(screenTime > 500 && levelStarted) {
               pendingAction = 4;
               defaultOption = 19;
            }

            if(!levelStarted) {
               levelStarted = true;
               updateSlots();
               updateSlots();
            }
         }

         updateTransition(true, 25);
      }
   }

   private static void paintFrame() {
      int width = Clock.screenWidth;
      int height = Clock.screenHeight;
      Clock.fillRect(Clock.graphics, 0, 0, width, height, true);
      if(popupKind != 1 && popupKind != 9) {
         drawFrameAtOrigin(25, 1);
      } else {
         // The clip is saved so it can be restored after being narrowed. With clipHeight 240, the
         // second draw is limited to rows clipY + 120 onward, 120 high.
         int clipX = Clock.graphics.getClipX();
         int clipY = Clock.graphics.getClipY();
         int clipWidth = Clock.graphics.getClipWidth();
         int clipHeight = Clock.graphics.getClipHeight();
         drawTile(25, 2, 0, 0);
         // draw the tile again, clipped to the lower half
         Clock.graphics.setClip(clipX, clipY + (clipHeight >> 1), clipWidth, clipHeight >> 1);
         drawTile(25, 2, 0, 0);
         Clock.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      drawFrameAtOrigin(25, 4);
      // Frame 16 is drawn only when resetLevel saw a non-zero popupKind.
      if(hasPending) {
         drawButton(25, 16, 0, 0);
      }

   }

/*
 * Runs several menu-style screens of the game, each through one static handler that takes an
 * integer event code: 0 builds the screen, 6 reads keys, 1 acts on the selected frame, 2 draws and
 * 3 tears down. Screen 20 shows a tabbed LevelView list, screen 29 is a one-button menu, screen 34
 * scrolls a text, screen 37 picks one of four item groups and screen 39 lists that group six items
 * per page and buys one onto the BattleBoard. State passes between screens only through the static
 * fields. For example, the shop stores the chosen group in shopGroup and fills groupItems
 * before switching to screen 17, and the item screen then reads both. Every handler follows the
 * same order: screenStates goes to 0 before resetEntry and setFlag, to 1 after them, and to 2 on
 * leave.
 */
/**
 * All fields are static, so values set by one handler stay in place for the others and across
 * later entries to the same screen.
 */

    /**
     * Handles the tabbed list screen, whose frames all belong to set 20.
     */
    private void handleCatalogueEvent(int event) {
        int i1;
        int j1 = 0;
        if (event == 0) {
            // The list's layout and the item rows of layout 10 are kept while the list is open.
            refreshLayoutCache(20);
            refreshLayoutCache(10);
            // copy each entry: six leading values plus the count stored at index 5
            i1 = pristineFrames[20].length - 1;
            for (; i1 >= 0; i1--) {
                j1 = 6 + pristineFrames[20][i1][5];
                // Each row gets its own new array, so later writes to spriteData[20] never reach
                // pristineFrames. If index 5 holds 3, the copy has 6 + 3 = 9 shorts.
                spriteData[20][i1] = new short[j1];
                for (int j = j1 - 1; j >= 0; j--) {
                    spriteData[20][i1][j] = pristineFrames[20][i1][j];
                }
            }
            // Only the first entry turns the unset -1 into row 0. Later entries keep whatever
            // event 3 stored.
            if (catalogueRowTab0 == -1) {
                catalogueRowTab0 = 0;
            }
            if (catalogueRowTab1 == -1) {
                catalogueRowTab1 = 0;
            }
            // Forces a full redraw on the first draw event. introDone makes that redraw skip
            // LevelView.drawFrame.
            backgroundStale = true;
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
            LevelView.loadLayout(1);
            // Puts the requested row at the top. The row becomes a count of visible rows before it
            // and is multiplied by rowHeight. With 4 rows before it and rowHeight 20, both the tab
            // offset and LevelView.menuIndex become 80.
            if (pendingValue != -1) {
                pendingValue = LevelView.countVisibleBefore(pendingValue);
                LevelView.pixelOffsets[LevelView.activeTab] = pendingValue * LevelView.rowHeight;
                LevelView.menuIndex = pendingValue * LevelView.rowHeight;
                pendingValue = -1;
            }
            menuIndex = -1;
            popupKind = -1;
        }
        if (event == 3) {
            // Remembers the highlighted row only for tabs 0 and 1; other tabs leave both fields
            // unchanged.
            if (LevelView.activeTab == 0) {
                catalogueRowTab0 = LevelView.highlightRow;
            }
            else if (LevelView.activeTab == 1) {
                catalogueRowTab1 = LevelView.highlightRow;
            }
            applyBonuses = true;
            pauseFrames = 300;
            barMax = 300;
            LevelView.state = 0;
            LevelView.lastState = 0;
            introDone = true;
            // Clears the whole back buffer at screen size before leaving, so no list pixels remain
            // for the next screen.
            fillRect(
                Clock.graphics, 0, 0, screenWidth, screenHeight, true);
            if (previousScreen == 14) {
                hidden2 = true;
                paused = true;
                restartMusic = true;
            }
        }
        if (event == 1) {
            // Input locked means the dialog state is left alone. Otherwise applyBonuses picks off
            // (set) or on (clear).
            if (applyBonuses) {
                if (!inputLocked) {
                    decayTimersA();
                    updateBarOffsets(false);
                }
            }
            else if (!inputLocked) {
                decayTimersA();
                updateBarOffsets(true);
            }
            // Redraws only when the active tab's scroll offset moved since the previous update,
            // then records the new offset.
            if (LevelView.pixelOffsets[LevelView.activeTab] != lastValue) {
                backgroundStale = true;
            }
            lastValue = LevelView.pixelOffsets[LevelView.activeTab];
            refreshTargets(
                20, !inputLocked);
            disableButton(20, 0);
            i1 = findSelectableFrame(20);
            // Key index 19 overrides the selected frame and acts like frame 0, leaving to
            // previousScreen. Frame 108 only plays effect 16 and stays.
            if ((j1 = getPressedKeyIndex()) == 19) {
                i1 = 0;
            }
            switch (i1) {
                case 0: {
                    startEffect(16, false);
                    switchScreen(previousScreen);
                    break;
                }
                case 108: {
                    startEffect(16, false);
                    break;
                }
            }
        }
        if (event == 2) {
            // Without backgroundStale, only the final background or submenu step below runs, so an
            // unchanged list is not redrawn.
            if (backgroundStale) {
                // Screen 14 draws the list into graphics and the other screens into
                // activeGraphics. The target is restored after drawing.
                if (previousScreen == 14) {
                    setGraphics(graphics);
                }
                else {
                    setGraphics(activeGraphics);
                }
                // The first redraw after entry or leave clears needsBufferFlip and consumes
                // introDone, so drawFrame is skipped for that frame; later redraws set it.
                if (introDone) {
                    needsBufferFlip = false;
                    introDone = false;
                }
                else {
                    needsBufferFlip = true;
                }
                if (needsBufferFlip) {
                    LevelView.drawFrame();
                }
                drawFrameAtOrigin(20, 9);
                LevelView.drawScreen();
                // barSpan is the span the scroll bar position is scaled into.
                short barSpan = getFrameValue(20, 16, 7);
                i1 = LevelView.activeTab;
                j1 = LevelView.pixelOffsets[i1];
                // scroll bar position, -1 when the content fits
                if (LevelView.scrollStarts[i1] >= LevelView.scrollLimits[i1]) {
                    i1 = -1;
                }
                else {
                    // Scales the offset linearly into 0..barSpan. The else branch runs only when the
                    // limit exceeds the content height, so the divisor is positive. Example:
                    // content 100, limit 300, offset 200, barSpan 50 gives 50 × 100 / 200 = 25.
                    i1 = barSpan * (j1 - LevelView.scrollStarts[i1])
                                    / (LevelView.scrollLimits[i1] - LevelView.scrollStarts[i1]);
                }
                if (i1 != -1) {
                    drawFrameAtOrigin(20, 14);
                    drawFrame(20, 15, false, 0, i1);
                }
                drawButtonAtOrigin(20, 12);
                getFrameValue(20, 13, 17);
                drawText(shapeArabicText(276), 20, 13);
                drawFrameAtOrigin(20, 10);
                drawFrameAtOrigin(20, 11);
                // The hint appears only when all three hold: the flag is set, tab 2 is active and
                // that tab has zero items.
                if (emptyTabHint && LevelView.activeTab == 2 && LevelView.itemCounts[2] == 0) {
                    drawText(shapeArabicText(2077), 20, 119);
                }
                // Restores the drawing target: bufferGraphics for screen 14, null for the others.
                if (previousScreen == 14) {
                    setGraphics(screenGraphics);
                }
                else {
                    setGraphics(null);
                }
                backgroundStale = false;
            }
            // Runs on every draw event, redraw or not. Screen 14 copies the background bitmap and
            // the others draw the submenu.
            if (previousScreen == 14) {
                drawBitmap(screenGraphics, background, 0, 0, 20, true);
            }
            else {
                drawActivePanel();
            }
            drawButton(20, 17, 0, 0);
        }
    }

    /**
     * Handles screen 29, a menu with the single item frame 6 whose label depends on hasItems.
     */
    private static void handleEndNoticeEvent(int event) {
        if (event == 0) {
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
        if (event == 1) {
            refreshTargets(29, !inputLocked);
            switch (findSelectableFrame(29)) {
                case 9: {
                    startEffect(16, false);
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
        if (event == 6) {
            // Keys 5 and 11 both act on frame 6, the only entry.
            switch (pollKey()) {
                case 5:
                case 11:
                    pressFrame(29, 6);
                    break;
            }
            highlightItems(29, false);
        }
        if (event == 2) {
            renderEntities();
            drawEntry(29, false);
        }
        if (event == 3) {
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
    private static void handleCreditsEvent(int event) {
        if (event == 3) {
            screenStates[34] = 2;
            initState(34, false, false);
            setFlag(34, false);
            redrawPending = false;
            // Sound channels are stopped on leave as well as on event 5.
            stopAllChannels();
        }
        if (event == 0) {
            initState(34, true, true);
            screenStates[34] = 0;
            resetEntry(34);
            setFlag(34, true);
            screenStates[34] = 1;
            creditsScroller = new ScrollingText();
            SpriteSheet font = getFont(getFrameValue(34, 5, 8));
            // The spacing passed to setup is font height plus width plus 7. Height 12 and width 8
            // give 27.
            int lineStep = font.getLineHeight() + font.getLineSpacing();
            lineStep += 7;
            creditsText = shapeArabicText(2068);
            // Appends the standard MIDlet-Version application property to text 2068 before
            // wrapping it at width 320.
            creditsText = Clock.formatText(creditsText,
                            Clock.midlet.getAppProperty("MIDlet-Version"));
            creditsLines = font.wrapText(creditsText, 320, false);
            creditsScroller.setup(
                creditsText, getFrameValue(34, 5, 2), getFrameValue(34, 5, 3), lineStep,
                getFrameValue(34, 5, 6), getFrameValue(34, 5, 7), font, true, true);
            applyEffect(4, false);
            renderEntities();
        }
        if (event == 1) {
            int span;
            SpriteSheet font = getFont(getFrameValue(34, 5, 8));
            int spacing = font.getLineSpacing();
            int lineStep = font.getLineHeight();
            lineStep += spacing;
            int lines = creditsLines[0];
            // span is creditsLines[0] times height plus width, for example 10 × 20 = 200. cursor drops
            // by creditsScrollStep each update until it reaches -200 or below, then restarts at 288. A
            // negative step moves it the other way.
            span = lines * lineStep;
            if (cursor > -span) {
                cursor -= creditsScrollStep;
            }
            else {
                cursor = 288;
            }
            creditsScroller.scroll(creditsScrollStep);
            refreshTargets(34, !inputLocked);
            switch (findSelectableFrame(34)) {
                case 0: {
                    startEffect(16, false);
                    // From screen 11, a stored name opens confirmation dialog 6. With no usable
                    // name, the screen goes straight to 19. From any other screen, it returns to
                    // previousScreen.
                    if (previousScreen == 11) {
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
                        switchScreen(previousScreen);
                    }
                }
            }
        }
        if (event == 6) {
            // The step resets to 3 each poll, so it only stays fast while a key is held. Later
            // checks win: a held key index sets 6 and resets the keys even if an up key chose -6.
            creditsScrollStep = 3;
            switch (pollKey()) {
                case 19:
                    pressFrame(34, 2);
                    break;
            }
            if (isKeyDown(1) || isKeyDown(8)) {
                creditsScrollStep = -6;
            }
            if (isKeyDown(2) || isKeyDown(14)) {
                creditsScrollStep = 6;
            }
            if (getHeldKeyIndex() != -1) {
                resetTouch();
                creditsScrollStep = 6;
            }
        }
        if (event == 2) {
            drawEntry(34, false);
            creditsScroller.paint(Clock.graphics);
            setClip(
                Clock.graphics, 0, 0, 320, 240, true);
        }
        // Event 4 clears hidden and redraws. Event 5 stops the channels and sets hidden.
        if (event == 4) {
            hidden = false;
            renderEntities();
        }
        if (event == 5) {
            stopAllChannels();
            hidden = true;
        }
    }

    /**
     * Handles shop screen 37, which offers four group buttons and leads to the item screen.
     */
    private static void handleShopEvent(int event) {
        if (event == 0) {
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
            if (previousScreen == 20 || previousScreen == 5) {
                stopIfPlaying(16);
                stopIfPlaying(12);
            }
            startEffect(17, false);
            renderEntities();
            blinkActive = true;
            firstFrameMenu = true;
        }
        if (event == 6) {
            int key;
            if ((key = pollKey()) != -1) {
                blinkActive = true;
            }
            // Each key pair first clears the entry. Pairs 1/8 and 2/14 move the selection by 2,
            // pairs 3/10 and 4/12 move it by 1.
            switch (key) {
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
                    pressFrame(37, menuIds[menuIndex2 + selectedRow]);
                    break;
                }
                case 19: {
                    pressFrame(37, 2);
                    break;
                }
            }
            highlightItems(37, false);
            // Marks frame 17 + menuIndex2 as highlighted after the move.
            setFrameValue(37, 17 + menuIndex2, 9, 1);
        }
        if (event == 1) {
            if (applyBonuses) {
                decayTimersA();
                updateBarOffsets(false);
            }
            else if (!inputLocked) {
                decayTimersA();
                updateBarOffsets(true);
            }
            refreshTargets(
                37, !inputLocked);
            int selection = findSelectableFrame(37);
            // With guideActive on, gameMode 1 and guideStep 10 together, only frame 41 is acted on
            // and other selections are ignored.
            if (!guideActive || gameMode != 1 || guideStep != 10 || selection == 41) {
                switch (selection) {
                    case 0: {
                        startEffect(16, false);
                        switchScreen(19);
                        break;
                    }
                    case 41:
                    case 42:
                    case 43:
                    case 44: {
                        startEffect(16, false);
                        // Frames 41 to 44 map to groups 0 to 3. For example, frame 43 gives group
                        // 2, whose rows have 300 in column 5.
                        shopGroup = selection - 41;
                        // collect the item rows that belong to the chosen group
                        groupItems = new int[itemGroupSizes[shopGroup]];
                        int count = 0;
                        // Scans all rows in order, so groupItems holds the matching row indexes in
                        // ascending order.
                        for (int k = 0; k < itemTable.length; k++) {
                            if (itemTable[k][5] == 100 * (shopGroup + 1)) {
                                groupItems[count] = k;
                                count++;
                            }
                        }
                        // Each newly chosen group starts on its first page.
                        itemPage = 0;
                        // The tutorial step that allows only frame 41 ends here; the next one
                        // allows only item 75 (handleItemEvent).
                        if (guideActive && gameMode == 1 && guideStep == 10) {
                            advanceGuide();
                        }
                        switchScreen(17);
                        break;
                    }
                }
            }
        }
        if (event == 2) {
            clearScreen();
            // The entry is redrawn only after input or on entry. The HUD is redrawn every frame.
            if (blinkActive) {
                drawEntry(37, false);
                blinkActive = false;
            }
            refreshHud();
        }
        // Event 4 does nothing while guideActive is on.
        if ((event == 4) && (!guideActive)) {
            renderEntities();
            startEffect(16, false);
        }
        if (event == 3) {
            screenStates[37] = 2;
            initState(37, false, false);
            setFlag(37, false);
            // Releases the sprite that event 0 loaded.
            removeSprite(16);
        }
    }

    /**
     * Handles item screen 39, which shows the chosen group six per page and buys the picked item
     * as a unit on the board.
     */
    private static void handleItemEvent(int event) {
        if (event == 0) {
            ensureSprite(16);
            menuIds = new int[] {
                18, 19, 20, 21, 22, 23
            };
            int rows;
            // Both page bounds are the group size capped at 6. Size 9 gives (6, 6) and size 4
            // gives (4, 4).
            if ((rows = itemGroupSizes[shopGroup]) > 6) {
                rows = 6;
            }
            int count;
            if ((count = itemGroupSizes[shopGroup]) > 6 ) {
                count = 6;
            }
            setPageRange(rows, count);
            initState(39, true, true);
            screenStates[39] = 0;
            resetEntry(39);
            setFlag(39, true);
            screenStates[39] = 1;
            // Slots are cleared before being filled for the current itemPage.
            clearItemSlots();
            refreshItemSlots(itemGroupSizes[shopGroup]);
            renderEntities();
            blinkActive = true;
            firstFrameMenu = true;
        }
        if (event == 1) {
            if (applyBonuses) {
                decayTimersA();
                updateBarOffsets(false);
            }
            else if (!inputLocked) {
                decayTimersA();
                updateBarOffsets(true);
            }
            refreshTargets(39, !inputLocked);
            int selection = findSelectableFrame(39);
            // Under the same debug condition with guideStep 11, only frame 75 is acted on.
            if (!guideActive || gameMode != 1 || guideStep != 11 || selection == 75) {
                switch (selection) {
                    // Going back drops groupItems, so a new group choice in the shop must rebuild
                    // it.
                    case 0: {
                        startEffect(16, false);
                        switchScreen(previousScreen);
                        groupItems = null;
                        break;
                    }
                    case 29: {
                        // Paging only works when the group has more than six items.
                        // refreshItemSlots then redraws the slots for the new page.
                        if (itemGroupSizes[shopGroup] > 6) {
                            blinkActive = true;
                            startEffect(16, false);
                            itemPage--;
                            refreshItemSlots(itemGroupSizes[shopGroup]);
                        }
                        break;
                    }
                    case 30: {
                        if (itemGroupSizes[shopGroup] > 6) {
                            blinkActive = true;
                            startEffect(16, false);
                            itemPage++;
                            refreshItemSlots(itemGroupSizes[shopGroup]);
                        }
                        break;
                    }
                    case 74: case 75: case 76: case 77: case 78: case 79: {
                        // Maps slot frames 74 to 79 to a group position. Frame 76 on page 1 gives
                        // 2 + 6 = 8.
                        int pos = (selection - 74) + itemPage * 6;
                        int unitArgs[] = new int[3];
                        int price = itemTable[groupItems[pos]][2];
                        unitArgs[0] = itemTable[groupItems[pos]][0];
                        unitArgs[1] = 0;
                        // Fallback spawn point, offset by 160 and 120 from the camera.
                        int spawnX = cameraX + 160;
                        int spawnY = cameraY + 120;
                        // The price is passed negated. If spendCoins fails, effect 16 plays and
                        // the screen stays.
                        if (spendCoins(-price)) {
                            startEffect(24, false);
                            // The new unit becomes the board's selected and active unit. The
                            // board's mode, shape and threat are updated before the placement
                            // search reads BattleBoard.threatened.
                            canvasEngine.selected = MapObject.create(
                                                canvasEngine, spawnX, spawnY, 2, unitArgs);
                            BattleBoard.dragged = canvasEngine.selected;
                            canvasEngine.canMove = true;
                            canvasEngine.setMode(2);
                            canvasEngine.setFootprint(canvasEngine.selected.posX, canvasEngine.selected.posY, canvasEngine.selected.direction);
                            canvasEngine.checkPlacement(canvasEngine.selected);
                            canvasEngine.selected.setMode(3);
                            int side = gameState.getSide();
                            int stage;
                            // Stage 4 with player side 1 uses the next ValueTable row, and stage
                            // -1 uses row 0.
                            if ((stage = gameState.getStage()) == 4 && side == 1) {
                                stage++;
                            }
                            if (stage == -1) {
                                stage = 0;
                            }
                            int firstCell = ValueTable.rows[stage][0];
                            int lastCell = ValueTable.rows[stage][1];
                            int span = ValueTable.rows[stage][2];
                            // try cells of the stage area until the unit is placed without threat
                            for (int cell = firstCell; cell <= lastCell; cell++) {
                                // Tries cell, cell + 105, cell + 210 and so on while below 105 +
                                // span. With cell 3 and span 300: 3, 108, 213, 318, then 423 stops. A
                                // cell is used only while threatened and inside 10 < x < 1992, 50
                                // < y < 1190, and both loops stop once the threat clears.
                                for (int c = cell; c < 105 + span; c += 105) {
                                    int cx = BattleBoard.cellX(c);
                                    int cy = BattleBoard.cellY(c);
                                    if (BattleBoard.blocked && cx > 10 && cx < 1992 && cy > 50 && cy < 1190) {
                                        canvasEngine.dragObject(canvasEngine.selected, cx, cy);
                                        if (!BattleBoard.blocked) {
                                            break;
                                        }
                                    }
                                }
                                if (!BattleBoard.blocked) {
                                    break;
                                }
                            }

                            // Still threatened, or the player side differs from cityFloor: the
                            // unit goes back to the fallback point.
                            if (BattleBoard.blocked || side != cityFloor) {
                                canvasEngine.dragObject(canvasEngine.selected, spawnX, spawnY);
                            }
                            // Centres the camera on the unit, shifted right by half of rows × 36.
                            setCamera((canvasEngine.selected.posX - screenWidth / 2) + canvasEngine.footprintWidth * 36 / 2, 
                                            canvasEngine.selected.posY - screenHeight / 2);
                            mapLayerStale = true;
                            ignoreNextTap = false;
                            switchScreen(19);
                            groupItems = null;
                        }
                        else {
                            startEffect(16, false);
                        }
                        break;
                    }
                }
            }
        }
        if (event == 6) {
            int key;
            if ((key = pollKey()) != -1) {
                blinkActive = true;
            }
            // Locked input skips navigation, but the slots below are still rebuilt and
            // highlighted.
            if (!inputLocked) {
                switch (key) {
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
                        pressFrame(39, menuIds[menuIndex2]);
                        break;
                    }
                    case 16: {
                        // refreshItemSlots sets property 18 of frame 47 to 0 when itemPage > 0,
                        // which allows key 16 here.
                        if (getFrameValue(39, 47, 18) == 0) {
                            pressFrame(39, 47);
                            menuIds = new int[] {18, 19, 20, 21, 22, 23};
                            setPageRange(menuIds.length, menuIds.length);
                        }
                        break;
                    }
                    case 17: {
                        // Property 18 of frame 42 is 0 on the first page of a group larger than
                        // six. Key 17 then cuts the menu to three entries.
                        if (getFrameValue(39, 42, 18) == 0) {
                            pressFrame(39, 42);
                            menuIds = new int[] {18, 19, 20};
                            setPageRange(menuIds.length, menuIds.length);
                        }
                        break;
                    }
                    case 19: {
                        pressFrame(39, 5);
                        break;
                    }
                }
            }
            // Slots are rebuilt after every poll, so page and menu changes above show at once.
            clearItemSlots();
            refreshItemSlots(itemGroupSizes[shopGroup]);
            highlightItems(39, false);
            // Highlights slot frame 24 + menuIndex2.
            setFrameValue(39, 24 + menuIndex2, 9, 1);
        }
        if (event == 2) {
            clearScreen();
            if (!inputLocked) {
                if (blinkActive) {
                    drawEntry(39, false);
                }
            }
            // Cleared on every draw, even when input was locked and nothing was refreshed.
            blinkActive = false;
            refreshHud();
        }
        if (event == 4 && !guideActive) {
            renderEntities();
            startEffect(16, false);
        }
        if (event == 3) {
            screenStates[39] = 2;
            initState(39, false, false);
            setFlag(39, false);
            removeSprite(16);
        }
    }

    /**
     * count is the number of items in the current group. Slot k draws on frames 18 + k, 24 + k, 30 + k
     * and 36 + k.
     */
    private static void refreshItemSlots(int count) {
        int price = 0;
        // Groups larger than six enable frames 47 and 42 and set their properties from itemPage.
        // On page 0: frame 45 gets 2, 47/18 gets 1, 44 gets 0 and 42/18 gets 0.
        if (count > 6) {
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
            if (k + itemPage * 6 < count) {
                price = itemTable[groupItems[k + itemPage * 6]][2];
                int kind = itemTable[groupItems[k + itemPage * 6]][0];
                // The price from column 2 becomes the label of frame 36 + k. Column 0 plus 7 sets
                // property 7 of frame 24 + k.
                setLabel(39, k + 36, "" + price);
                setFrameValue(39, k + 24, 7, kind + 7);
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

/*
 * Drives several screens of the game from shared static state: a paged level list (screen 33), a
 * confirmation dialog (screen 10), the per-frame painting of the play screen, and the per-frame
 * timer and selection handling for screen 24. Each menu method takes a phase code: 0 sets up, 1
 * handles the chosen entry, 6 handles raw keys, 2 draws, 3 tears down, and 4 re-pins the options
 * cursor. Fields such as blinkActive, inputLocked, exitRequested, screenStates and the list range
 * carry state between phases and between methods. openDialog fills the dialog fields that
 * updateConfirmDialog reads, and paintGame chooses what to draw from phase2, inputLocked and
 * drawMap.
 */
/**
 * All state is static, so every call works on one shared game. Menu methods expect phase 0 before
 * phases 1, 2 and 6, and phase 3 last.
 */

    /**
     * Phase-driven level list. Phase 0 builds the page table from marker entries, 1 pages with
     * wrap-around, 6 routes keys to on-screen entries, 2 draws the current page, and 3 tears the
     * screen down.
     */
    private static void updateHelpPages(int phase) {
        if (phase == 0) {
            Game.initState(33, true, true);
            screenStates[33] = 0;
            Game.resetEntry(33);
            Game.setFlag(33, true);
            screenStates[33] = 1;
            Game.resetTimer();
            firstHelpEntry = 3;
            // Counts marker entries (value 301) first, so the page table can be allocated at its
            // exact size.
            int markers = 0;
            for (int i = 0; i < spriteData[33].length; ++i) {
                if (Game.getFrameValue(33, i, 0) != 301) continue;
                ++markers;
            }
            short[] markerIndices;
            if (markers == 0) {
                markerIndices = null;
            } else {
                markerIndices = new short[markers];
                int k = 0;
                for (int i = 0; i < spriteData[33].length; ++i) {
                    if (Game.getFrameValue(33, i, 0) != 301) continue;
                    markerIndices[k] = (short)i;
                    ++k;
                }
            }
            // Copies the marker indices into helpPageEnds, which becomes the page table; its length
            // sets the page count.
            Game.helpPageEnds = new short[markerIndices.length];
            System.arraycopy(markerIndices, 0, Game.helpPageEnds, 0, markerIndices.length);
            listIndex = 0;
            lastHelpPage = Game.helpPageEnds.length - 1;
            blinkPhase = 0;
            blinkActive = true;
        }
        if (phase == 3) {
            blinkPhase = 0;
            screenStates[33] = 2;
            Game.initState(33, false, false);
            Game.setFlag(33, false);
            sceneDirty = false;
        }
        if (phase == 1) {
            // An exit request unlocks input. Otherwise input is locked once, on the first pass,
            // and the lock state then decides whether targets stay selectable.
            if (exitRequested) {
                Game.decayTimersA();
                Game.updateBarOffsets(false);
            } else if (!inputLocked) {
                Game.decayTimersA();
                Game.updateBarOffsets(true);
            }
            Game.refreshTargets(33, !inputLocked);
            int selection = Game.findSelectableFrame(33);
            // Entry 21 pages back and entry 22 pages forward, both wrapping (from page 0 back to
            // lastHelpPage and the reverse); entry 0 returns to previousScreen.
            switch (selection) {
                case 21: {
                    Game.startEffect(16, false);
                    blinkPhase = 0;
                    if (listIndex > 0) {
                        --listIndex;
                    } else {
                        listIndex = lastHelpPage;
                    }
                    break;
                }
                case 22: {
                    Game.startEffect(16, false);
                    blinkPhase = 0;
                    if (listIndex < lastHelpPage) {
                        ++listIndex;
                    } else {
                        listIndex = 0;
                    }
                    break;
                }
                case 0: {
                    Game.startEffect(16, false);
                    Game.switchScreen(previousScreen);
                    break;
                }
            }
            // Example: with firstHelpEntry 3 and helpPageEnds {7, 15}, page 0 covers entries 3 to 6 and
            // page 1 covers 8 to 14, because each marker entry itself is skipped.
            if (listIndex == 0) {
                rangeStart = firstHelpEntry;
            } else {
                rangeStart = helpPageEnds[listIndex - 1] + 1;
            }
            rangeEnd = helpPageEnds[listIndex];
        }
        if (phase == 6) {
            // Each pair of key codes is routed to the same entry, so keys 4 and 12 both act on
            // entry 101, and keys 3 and 10 both act on entry 104.
            switch (Clock.pollKey()) {
                case 4: 
                case 12: {
                    Game.pressFrame(33, 101);
                    break;
                }
                case 3: 
                case 10: {
                    Game.pressFrame(33, 104);
                    break;
                }
                case 19: {
                    Game.pressFrame(33, 107);
                }
            }
        }
        if (phase == 2) {
            // Until loaded, the whole scene is rendered under the list. After that, the backdrop
            // is drawn only when blinkActive requests it, and the request is then cleared.
            if (!Game.loaded) {
                Game.renderEntities();
            } else if (blinkActive) {
                sprites3[0].paintFrame(Clock.graphics, 0, 0, 0, 0, 0);
                blinkActive = false;
            }
            Game.drawEntry(33, false);
            // The loop stops on equality, so it relies on rangeStart never being greater than
            // rangeEnd. Entries with value 1 are activated and entries with value 2 are drawn as
            // icons.
            for (int idx = rangeStart; idx != rangeEnd; ++idx) {
                if (Game.getFrameValue(33, idx, 0) == 1) {
                    Game.drawFrameAtOrigin(33, idx);
                    continue;
                }
                if (Game.getFrameValue(33, idx, 0) != 2) continue;
                Game.drawIcon(33, idx);
            }
            // The page counter is 1-based; page index 1 of 3 pages shows "2/3".
            Game.drawText(new StringBuffer().append(listIndex + 1).append("/").append(lastHelpPage + 1).toString(), 33, 110);
        }
    }

    /**
     * Phase-driven confirmation dialog on screen 10. Entry 9 confirms and runs the action chosen
     * by dialogType, and entry 10 cancels. The title and text set by openDialog are drawn in phase
     * 2.
     */
    private void updateConfirmDialog(int phase) {
        if (phase == 0) {
            menuIds = new int[]{10, 6};
            Game.setPageRange(menuIds.length, menuIds.length);
            // For every dialog type except 6, the cursor starts on the last menu entry.
            if (dialogType == 0 || dialogType == 3 || dialogType == 2 || dialogType == 4 || dialogType == 5 || dialogType == 1) {
                menuIndex2 = Game.menuIds.length - 1;
            }
            initState(36, true, true);
            screenStates[36] = 0;
            resetEntry(36);
            setFlag(36, true);
            screenStates[36] = 1;
            // Dialog type 6 swaps the positions of entries 4 and 8, 5 and 9, and 7 and 11. Because
            // every value is read from pristineFrames rather than the live frames, the order of the six
            // writes does not matter.
            if (dialogType == 6) {
                Game.setFrameValue(36, 8, 7, pristineFrames[36][4][7]);
                Game.setFrameValue(36, 9, 7, pristineFrames[36][5][7]);
                Game.setFrameValue(36, 11, 9, pristineFrames[36][7][9]);
                Game.setFrameValue(36, 4, 7, pristineFrames[36][8][7]);
                Game.setFrameValue(36, 5, 7, pristineFrames[36][9][7]);
                Game.setFrameValue(36, 7, 9, pristineFrames[36][11][9]);
            }
            blinkActive = true;
            // Lets phase 2 draw the backdrop exactly once when the dialog opens from screen 12.
            firstFrameMenu = true;
            blinkPhase = 0;
        }
        if (phase == 3) {
            screenStates[36] = 2;
            initState(36, false, false);
            setFlag(36, false);
            sceneDirty = false;
            // Clears the dialog fields so that the next openDialog starts from a clean state.
            dialogType = -1;
            dialogTitle = null;
            dialogText = null;
        }
        if (phase == 1) {
            if (exitRequested) {
                Game.decayTimersA();
                Game.updateBarOffsets(false);
            } else if (!inputLocked) {
                Game.decayTimersA();
                Game.updateBarOffsets(true);
            }
            Game.refreshTargets(36, !inputLocked);
            int selection = findSelectableFrame(36);
            switch (selection) {
                case 9: {
                    switch (dialogType) {
                        // Type 3 starts a new session, deletes the save, resets pendingRow, and
                        // switches to screen 4 using the row key map.
                        case 3: {
                            Game.startEffect(16, false);
                            Game.startNewSession();
                            BattleBoard.deleteSaved();
                            pendingRow = 0;
                            Game.loadSteps = rowOffsets2;
                            Game.defaultOption = 19;
                            switchScreen(4);
                            break;
                        }
                        // Type 0 updates playback, stops all sound channels and ends the game.
                        case 0: {
                            Game.startEffect(16, false);
                            updatePlayback();
                            Game.stopAllChannels();
                            Game.stopGame();
                            Clock.shutdown();
                            break;
                        }
                        case 1: {
                            Game.startEffect(16, false);
                            Game.loadSteps = cityLoadSteps;
                            Game.defaultOption = 19;
                            switchScreen(4);
                            break;
                        }
                        // Type 2 finishes the scene, drops the current page and resets phase2,
                        // then enters screen 14 with newLevelPending set.
                        case 2: {
                            Game.startEffect(16, false);
                            closePopup();
                            currentDialog = null;
                            phase2 = 0;
                            switchScreen(14);
                            newLevelPending = true;
                            break;
                        }
                        // Types 6 and 5 save state only when the cheat screen is closed and an
                        // engine exists. Type 6 then shows a message and type 5 opens the support
                        // link.
                        case 6: {
                            Game.saveGame();
                            if (!onPuzzleBoard && canvasEngine != null) {
                                BattleBoard.saveState();
                            }
                            Clock.openUrl(playerName);
                            break;
                        }
                        case 5: {
                            Game.startEffect(16, false);
                            Game.saveGame();
                            if (!onPuzzleBoard && canvasEngine != null) {
                                BattleBoard.saveState();
                            }
                            openSupportUrl();
                            break;
                        }
                        // Type 4 drops the selected unit, switches the engine's effect sprite and
                        // mode, cancels any move and returns to screen 19.
                        case 4: {
                            Game.startEffect(16, false);
                            BattleBoard.dragged = null;
                            canvasEngine.selected.setMode(4);
                            canvasEngine.setMode(3);
                            canvasEngine.cancelMove();
                            switchScreen(19);
                        }
                    }
                    break;
                }
                case 10: {
                    Game.startEffect(16, false);
                    // Cancelling returns to screen 19 for dialog type 6 and to previousScreen for
                    // all other types, and in both cases clears dialogType.
                    if (dialogType == 6) {
                        dialogType = -1;
                        switchScreen(19);
                        break;
                    }
                    dialogType = -1;
                    switchScreen(Game.previousScreen);
                    break;
                }
            }
        }
        if (phase == 6) {
            int key = Clock.pollKey();
            // Any key press forces a backdrop repaint on the next draw; -1 means no key was
            // pressed.
            if (key != -1) {
                blinkActive = true;
            }
            switch (key) {
                case 4: 
                case 12: {
                    moveSelection(1, false);
                    break;
                }
                case 3: 
                case 10: {
                    moveSelectionBack(1, false);
                    break;
                }
                case 5: 
                case 11: {
                    // Keys 5 and 11 act on the entry under the cursor, whose id is looked up in
                    // menuIds at menuIndex2 plus selectedRow.
                    pressFrame(36, menuIds[menuIndex2 + selectedRow]);
                }
            }
            highlightItems(36, false);
        }
        if (phase == 4 && (dialogType == 0 || dialogType == 3 || dialogType == 2 || dialogType == 4 || dialogType == 5 || dialogType == 1)) {
            menuIndex2 = menuIds.length - 1;
        }
        if (phase == 2) {
            blinkActive = true;
            // Over the play screens (22 or 19), or for dialog type 6, the full scene is rendered
            // beneath the dialog. Coming from screen 12, only the backdrop is drawn, and only
            // once.
            if (previousScreen == 22 || previousScreen == 19 || dialogType == 6) {
                Game.renderEntities();
            } else if (previousScreen == 12 && firstFrameMenu) {
                sprites3[0].paintFrame(Clock.graphics, 0, 0, 0, 0, 0);
                firstFrameMenu = false;
            }
            Game.drawEntry(36, false);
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
        Game.switchScreen(10);
    }

    /**
     * Paints one frame of the play screen. The path depends on phase2: at most 0 it repaints
     * the backdrop on request and runs command layer 3; otherwise it paints the map, HUD, bonus
     * and frame layers. In both cases it finishes by flushing the display and advancing the
     * banner.
     */
    private static void paintGame() {
        if (phase2 <= 0) {
            // The backdrop is drawn into layer 19 through the graphics target, then copied onto
            // the back buffer. While input is locked, it is repainted directly instead.
            if (blinkActive) {
                if (sceneChanged) {
                    sceneChanged = false;
                }
                Clock.setGraphics(graphics);
                if (!inputLocked) {
                    Game.drawBlinkEffect();
                    Game.drawLayer(19, false, 0, 0);
                }
                Clock.setGraphics(Clock.screenGraphics);
                if (!inputLocked) {
                    Clock.drawBitmap(Clock.screenGraphics, background, 0, 0, 20, true);
                } else {
                    Game.drawBlinkEffect();
                }
            }
            Game.drawParticles(3);
        } else {
            // The map and HUD are rebuilt only while input is unlocked and before the bonus states
            // begin (phase2 below 5).
            if (!inputLocked && phase2 < 5) {
                if (phase2 != 7 && currentState != 7) {
                    if (bonusShown) {
                        // The map tiles are composed only when drawMap asks for it, and drawMap is
                        // then cleared. Later frames reuse the composed background image.
                        if (drawMap) {
                            Clock.setGraphics(graphics);
                            blinkEnabled = true;
                            Game.drawBlinkEffect();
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
                                        sprites3[1].paintFrame(Clock.graphics, 3, x, y, 0);
                                        if (walkable[j + 1][i] && walkable[j][i + 1]) {
                                            sprites3[1].paintFrame(Clock.graphics, 0, x, y, 0);
                                            continue;
                                        }
                                        if (walkable[j][i + 1] && !walkable[j + 1][i]) {
                                            sprites3[1].paintFrame(Clock.graphics, 1, x, y, 0);
                                            continue;
                                        }
                                        if (walkable[j + 1][i] && !walkable[j][i + 1]) {
                                            sprites3[1].paintFrame(Clock.graphics, 2, x, y, 0);
                                            continue;
                                        }
                                        if (walkable[j + 1][i] || walkable[j][i + 1]) continue;
                                        sprites3[1].paintFrame(Clock.graphics, 50, x, y, 0);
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
                                        sprites3[1].paintFrame(Clock.graphics, 11, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 82) == 82) {
                                        sprites3[1].paintFrame(Clock.graphics, 9, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 26) == 26) {
                                        sprites3[1].paintFrame(Clock.graphics, 13, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 88) == 88) {
                                        sprites3[1].paintFrame(Clock.graphics, 15, x, y, 0);
                                        continue;
                                    }
                                    if ((mask & 74) == 74) {
                                        sprites3[1].paintFrame(Clock.graphics, 35, x, y, 0);
                                        continue;
                                    }
                                    // Next come two-side corners: right+down gives part 17,
                                    // up+right gives 18, left+down gives 37, and up+left gives 38.
                                    // Each one clears the bits its part already covers, including
                                    // the diagonals next to those sides.
                                    int remaining = mask;
                                    if ((remaining & 10) == 10) {
                                        sprites3[1].paintFrame(Clock.graphics, 17, x, y, 0);
                                        remaining &= 208;
                                    }
                                    if ((remaining & 72) == 72) {
                                        sprites3[1].paintFrame(Clock.graphics, 18, x, y, 0);
                                        remaining &= 22;
                                    }
                                    if ((remaining & 18) == 18) {
                                        sprites3[1].paintFrame(Clock.graphics, 37, x, y, 0);
                                        remaining &= 104;
                                    }
                                    if ((remaining & 80) == 80) {
                                        sprites3[1].paintFrame(Clock.graphics, 38, x, y, 0);
                                        remaining &= 11;
                                    }
                                    // Single-side edges are drawn only when no corner pair
                                    // matched. Each one clears its side and both adjacent
                                    // diagonals, so no corner nub is drawn over an edge.
                                    if (remaining == mask) {
                                        if ((remaining & 64) == 64) {
                                            sprites3[1].paintFrame(Clock.graphics, 8, x, y, 0);
                                            remaining &= 31;
                                        }
                                        if ((remaining & 8) == 8) {
                                            sprites3[1].paintFrame(Clock.graphics, 6, x, y, 0);
                                            remaining &= 214;
                                        }
                                        if ((remaining & 2) == 2) {
                                            sprites3[1].paintFrame(Clock.graphics, 5, x, y, 0);
                                            remaining &= 248;
                                        }
                                        if ((remaining & 16) == 16) {
                                            sprites3[1].paintFrame(Clock.graphics, 34, x, y, 0);
                                            remaining &= 107;
                                        }
                                    }
                                    // Any diagonal bits still set get small corner nubs. Example:
                                    // up plus up-right gives mask 96; the up edge (part 8) clears
                                    // bits down to 31, leaving 0, so no nub is drawn.
                                    if ((remaining & 1) == 1) {
                                        sprites3[1].paintFrame(Clock.graphics, 4, x, y, 0);
                                    }
                                    if ((remaining & 4) == 4) {
                                        sprites3[1].paintFrame(Clock.graphics, 33, x, y, 0);
                                    }
                                    if ((remaining & 32) == 32) {
                                        sprites3[1].paintFrame(Clock.graphics, 7, x, y, 0);
                                    }
                                    if ((remaining & 128) != 128) continue;
                                    sprites3[1].paintFrame(Clock.graphics, 49, x, y, 0);
                                }
                            }
                            Game.drawTile(22, 0, 0, 0);
                            Game.drawTile(22, 2, 0, 0);
                            Game.drawTile(22, 1, 0, 0);
                            Game.drawTile(22, 3, 0, 0);
                            Game.drawFrameAtOrigin(22, 4);
                            // If any ability group has a non-negative first slot, the second text
                            // variant is used; both variants format a zero time.
                            boolean anyAbility = false;
                            for (int j = 0; j < 3; ++j) {
                                if (abilitySlots[j * 3] < 0) continue;
                                anyAbility = true;
                                break;
                            }
                            if (!anyAbility) {
                                Game.drawTextBlock(Clock.formatText(Game.shapeArabicText(100), Game.formatLong(0L)), 22, 58, 0, 0, false);
                            } else {
                                Game.drawTextBlock(Clock.formatText(Game.shapeArabicText(100), new StringBuffer().append("").append(Game.formatLong(0L)).toString()), 22, 58, 0, 0, false);
                            }
                            for (int j = 0; j < 3 && abilitySlots[j * 3] < 0; ++j) {
                            }
                            // After composing, drawing returns to the back buffer and the composed
                            // background is copied onto it.
                            Clock.setGraphics(Clock.screenGraphics);
                            Clock.drawBitmap(Clock.graphics, background, 0, 0, 20, true);
                            drawMap = false;
                        } else {
                            if (!autoFire) {
                                // Fills a band centred vertically, with top taken from frame 0's
                                // slots 3 and 7. With top 20 and height 320, the band runs from y
                                // 20 to 299.
                                int top = Game.getFrameValue(22, 0, 3) + Game.getFrameValue(22, 0, 7);
                                Clock.fillRect(Clock.graphics, 0, top, Clock.screenWidth, Clock.screenHeight - top * 2, true);
                            }
                            Clock.drawBitmap(Clock.graphics, background, 0, 0, 20, true);
                        }
                    }
                    Game.drawBoardCells(false);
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
            // entries 32 and 33; booster3Armed changes only entry 32.
            if (ammo[3] > 0) {
                Game.setFrameValue(22, 35, 18, 1);
                if (booster3Armed) {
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
            Game.drawResultPanel(0);
            Clock.setClip(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
            if (bonusShown && autoFire && !inputLocked) {
                Game.drawLayerAtOrigin(22);
            }
            Game.drawParticles(0);
            // From phase2 7 upward the frame is repainted while a repaint is requested.
            // blinkTimer2 counts up to 4, which allows five repaints in all before blinkActive is
            // cleared.
            if (phase2 >= 7) {
                restartMusic = false;
                bonusShown = false;
                if (blinkActive || emitterCount == 4 || currentLayer == 4) {
                    Game.drawBlinkEffect();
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
            if (phase2 == 5) {
                Clock.fillRect(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
                if (!inputLocked) {
                    Game.drawBlinkEffect();
                    Game.drawLayerAtOrigin(41);
                    Game.drawText(new StringBuffer().append("").append(bonusThousands).toString(), 41, 26);
                }
            }
            if (phase2 <= 7) {
                Game.drawParticles(1);
                Game.drawParticles(2);
            }
        }
        Game.updateBanner();
        Game.drawTutorial();
        if (bossEntered) {
            bossEntered = false;
        }
        // The banner follows frame 12's position (slots 2 and 3) and animates each frame until
        // finished. It is held back during bonus states 5 to 7.
        if (bannerShown && phase2 != 5 && phase2 != 6 && phase2 != 7) {
            short x = Game.getFrameValue(22, 12, 2);
            short y = Game.getFrameValue(22, 12, 3);
            messageBox.setAnimation(36, 1);
            messageBox.x = x;
            messageBox.y = y;
            messageBox.update(Clock.frameDelta);
            messageBox.draw();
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
        // neither -1 nor 1, fadeTime is non-zero and the delay has run out. It is capped at
        // 131070.
        if (Game.frameCount != -1 && Game.frameCount != 1 && Game.fadeTime != 0L && delayLeft <= 0 && (gauge += 43 * Clock.frameDelta) > 131070) {
            gauge = 131070;
        }
        Game.refreshTargets(24, !inputLocked);
        Game.refreshTargets(19, !inputLocked);
        // Computed before any input is polled, so the chosen entry is judged against this frame's
        // layout.
        boolean goalsMet = Game.areGoalsMet() && pointsTotal >= 0;
        int selection = Game.findSelectableFrame(24);
        Clock.pollKey();
        Game.delayLeft -= Clock.frameDelta;
        elapsedTotal += Clock.frameDelta;
        // A one-shot status refresh, consumed here.
        if (pendingCheck) {
            Game.showStageResult(goalsMet);
            pendingCheck = false;
        }
        // Fires only when the gauge's side of 65535 disagrees with gaugeFull, that is, when the
        // gauge has crossed the midpoint in either direction.
        if (gauge >= 65535 && !gaugeFull || gauge < 65535 && gaugeFull) {
            Game.failStage();
            Game.stageMapIndex(levelNumber, stageInGroup);
        }
        switch (selection) {
            case 0: {
                Game.startEffect(16, false);
                // Blocks the calling thread for 600 ms so the sound can play; an interruption just
                // ends the wait early.
                try {
                    Thread.sleep(600L);
                }
                catch (Exception e) {
                }
                // When the layout is valid, stageMapIndex is called for the current stageInGroup and again
                // after incrementing it, and then the game moves to screen 4 with the column key
                // map.
                if (goalsMet) {
                    Game.stageMapIndex(levelNumber, stageInGroup);
                    ++stageInGroup;
                    Game.stageMapIndex(levelNumber, stageInGroup);
                }
                loadSteps = cityLoadSteps;
                defaultOption = 19;
                Game.restoreAmmo();
                Game.setPauseState(false);
                bonusShown = true;
                Game.delayLeft = -1000;
                Game.switchScreen(4);
                break;
            }
            case 4: {
                Game.startEffect(16, false);
                try {
                    Thread.sleep(600L);
                }
                catch (InterruptedException e) {
                }
                Game.saveGame();
                newLevelPending = true;
                Game.switchScreen(14);
                return;
            }
            // Falls through into case 23, so spending is followed by the same advance whenever the
            // layout is valid.
            case 37: {
                Game.spendStars(-90);
            }
            case 23: {
                if (goalsMet) {
                    Game.stageMapIndex(levelNumber, stageInGroup);
                    ++stageInGroup;
                    Game.startEffect(16, false);
                    loadSteps = cityLoadSteps;
                    defaultOption = 19;
                    Game.setPauseState(false);
                    bonusShown = true;
                    Game.delayLeft = -1000;
                    Game.switchScreen(4);
                    return;
                }
                break;
            }
            case 53: {
                // Defeat is triggered only after more than 1200 idle ticks.
                if (idleTicks > 1200) {
                    Game.failStage();
                    return;
                }
                break;
            }
            case 115: {
                return;
            }
        }
    }

    /**
     * Sets the pause state of the play screen. The pause event of screen 14 raises it
     * (lowResolution), and the pause menu then opens without its slide-in; leaving the result
     * form clears it.
     */
    private static void setPauseState(boolean on) {
        lowResolution = on;
    }

/**
 * Holds the game's state in static fields shared by the whole class and drives the shop menu (menu
 * 41) on each update. updateOutOfMovesOffer refreshes the menu and reads the selection. It then sets
 * offerKind from timed mode, moves left and a scan of the board's lower rows, and
 * writes each active objective's progress into the menu following activeGoalCount. Selection 9
 * changes state and adds moves and score when spendStars(-1000) succeeds; 10 and 117 set the
 * active script before opening screen 4. Other code acts on the redraw and change flags it sets.
 */

	/**
	 * Updates the shop menu: picks the message to show, draws the
	 * objective progress and handles the selected entry.
	 */
	private static void updateOutOfMovesOffer() {
		refreshTargets(41, !inputLocked);
		int selection = findSelectableFrame(41);
		// Timed mode takes precedence over the low-moves case; offerKind is never
		// reset here, so it keeps its previous value when neither condition holds.
		if (hardMode) {
			offerKind = 1;
		} else if (bonusTime < 5) {
			offerKind = 2;
		}

		// look for a flagged tile with low strength in the lower half of the board
		boolean lowTileFound = false;
		// The board is indexed [col][row], and the scan covers rows 10 to 19 and columns 0 to 7;
		// the flag stops both loops at the first match.
		for (int row = 10; row < 20 && !lowTileFound; row++) {
			for (int col = 0; col < 8 && !lowTileFound; col++) {
				if (cells[col][row] != null && cells[col][row].hasFlag(512) && cells[col][row].bonusPoints < 5) {
					lowTileFound = true;
				}
			}
		}
		// A low tile overrides the outcome chosen above, with 3 or 4 depending on timed mode.
		if (lowTileFound && hardMode) {
			offerKind = 3;
		} else if (lowTileFound) {
			offerKind = 4;
		}

		int lineIndex = 0;
		for (int k = 0; k < 3; k++) {
			// Slot k occupies indices 3k to 3k+2, so k = 1 reads abilitySlots[3], [4] and [5].
			if (abilitySlots[k * 3] != -1) {
				// Completion needs exact equality; progress above the target is still shown as
				// text.
				if (abilitySlots[k * 3 + 2] == abilitySlots[k * 3 + 1]) {
					// objective completed: show the check mark
					switch (activeGoalCount) {
						case 1:
							setFrameValue(41, 20, 18, 0);
							setFrameValue(41, 23, 11, 1);
							break;
						case 2:
							// lineIndex grows by 2 for each active objective only, so active
							// objectives use items 19, 21 and 23 with no gaps; layout 3 uses k, so
							// unused slots leave gaps, and layout 1 writes every objective to item
							// 20.
							setFrameValue(41, lineIndex + 19, 18, 0);
							setFrameValue(41, lineIndex + 22, 11, 1);
							lineIndex += 2;
							break;
						case 3:
							setFrameValue(41, k + 19, 18, 0);
							setFrameValue(41, k + 22, 11, 1);
							break;
						default:
							break;
					}
				} else {
					// Progress 3 of target 10 gives "3/10".
					String progress = "" + abilitySlots[k * 3 + 2] + "/" + abilitySlots[k * 3 + 1];
					switch (activeGoalCount) {
						case 1:
							setLabel(41, 20, progress);
							break;
						case 2:
							setLabel(41, lineIndex + 19, progress);
							lineIndex += 2;
							break;
						case 3:
							setLabel(41, k + 19, progress);
							break;
						default:
							break;
					}
				}
			}
		}

		switch (offerKind) {
			case 2:
				setFrameValue(41, 6, 17, 523);
				break;
			default:
				break;
		}

		switch (selection) {
			case 9:
				playEffect(16);
				// On success the method returns early; on failure only the sound has played.
				if (spendStars(-1000)) {
					shopOpen = false;
					setState(2, false, false);
					bonusPoints += 10000;
					bonusTime += 5;
					boolean found = false;
					// Rescans the same rows and columns as above, and chargeFlaggedCells runs only on
					// a match.
					for (int row = 10; row < 20 && !found; row++) {
						for (int col = 0; col < 8 && !found; col++) {
							if (cells[col][row] != null && cells[col][row].hasFlag(512) && cells[col][row].bonusPoints < 5) {
								found = true;
							}
						}
					}
					if (found) {
						chargeFlaggedCells();
					}
					comboCount = 0;
					gameOver2 = false;
					blinkEnabled = true;
					boardChanged = true;
					messageTimer = 2000;
					setFrameValue(41, 10, 18, 1);
					setFrameValue(41, 15, 18, 1);
					setFrameValue(41, 10, 8, 0);
					setFrameValue(41, 15, 8, 0);
					setFrameValue(22, 7, 9, 1);
					bonusShown = true;
					drawEnabled = true;
					return;
				}
				break;
			case 10:
				playEffect(16);
				defaultOption = 14;
				loadSteps = boardLoadSteps;
				switchScreen(4);
				wasSaved = true;
				newLevelPending = true;
				break;
			case 117:
				playEffect(16);
				blinkEnabled = true;
				bonusShown = true;
				loadSteps = cityLoadSteps;
				defaultOption = 19;
				switchScreen(4);
				return;
			default:
				break;
		}
	}

    /**
     * Runs once per frame and returns at once while inputLocked is set. The order of the stages
     * matters: the move scan sets moveAvailable before the shuffle and fill checks read it. The
     * button filtering decides whether board input is taken, through update, before the selection
     * scan runs. The game over check can set gameOver2 on the same frame that the end-of-board
     * block acts on it.
     */
    private static void updateGame()
    {
        //if progress board is running
        if (inputLocked)
            return;

        // whether the board takes input this frame
        boolean update = false;

        // here we fill the board using bonuses if needed
        if (isBoardEmpty() && !animating)
        {
            // Runs only while the board is idle. Each active slot acts when the shared timer has
            // run out.
            for (int i = 0; i < columnActive.length; i++)
            {
                if (columnActive[i])
                {
                    if (slotTimer <= 0)
                    {
                        final int type = activeSlots[i];
                        
                        switch (type)
                        {
                            // Kinds 0 to 2 place a block of kind 2+type, so kind 0 places kind 2
                            // and kind 2 places kind 4.
                            case 0:
                            case 1:
                            case 2:
                                if (blocksToPlace > 0)
                                {
                                    boolean found = false;
                                    int count = 0;
                                    int x = 0;
                                    int y = 0;
                                    
                                    // In autoPlay phase 3, a plus-shaped group of cells around
                                    // column 3, rows 10 to 13, is never chosen, so those cells
                                    // stay as they are.
                                    if (autoPlay && currentPhase == 3)
                                    {
                                        // Random cells are tried, and the loop gives up after 250
                                        // attempts if none can take the block.
                                        while (!found && (count < 250))
                                        {
                                            x = Clock.random(0, 8);
                                            y = Clock.random(10, 20);
                                            
                                            // keep these cells free
                                            if ((x == 3 && y == 10) || (x == 2 && y == 11) || (x == 3 && y == 11) || (x == 4 && y == 11) || (x == 5 && y == 11) || (x == 3 && y == 12) || (x == 3 && y == 13))
                                                found = false;
                                            else
                                                found = convertPiece(x, y, 2 + type, true);
                                            count++;
                                        }
                                    }
                                    else
                                    {
                                        // Outside autoPlay phase 3 any cell may be tried, with at
                                        // most 200 attempts.
                                        while (!found && (count < 200))
                                        {
                                            x = Clock.random(0, 8);
                                            y = Clock.random(10, 20);
                                            found = convertPiece(x, y, 2 + type, true);
                                            count++;
                                        }
                                    }
                                    
                                    // Draws at the centre of the last cell tried. For example,
                                    // with boardX 0, cellWidth 40 and x 2, the x position is 80+20
                                    // = 100. The y position uses row y-10.
                                    enqueueDrawDefault(boardX + (x*cellWidth) + (cellWidth>>1), boardY + (y-10)*cellHeight + (cellWidth>>1), 8, 10, 0, 999999, 1, 0, 0, false);
                                    
                                    blocksToPlace--;
                                }
                                else
                                    columnActive[i] = false;
                  
                                break;
                            // Kind 4 arms button 34 to fire one armed slot, then turns the slot
                            // off.
                            case 4:
                                bombArmed = true;
                                bombCharges = 1;
                                columnActive[i] = false;
                                break;
                            default:
                                break;
                        }
                        
                        slotTimer = 200;
                    }
                    else
                        slotTimer -= Clock.frameDelta;
                    
                    // update stays false here and is set only by the button checks further down.
                    update = false;
                } // slot active
            }
        }

        // =====================================================================
        // Move check
        // =====================================================================
        
        boolean moveFound;
        // Every way out of this labelled block sets moveFound. Each pattern breaks out with true,
        // and falling through to the end gives false. Neighbour offsets reach past the 8×10
        // window, for example x+3 up to 10 and y-1 down to 9.
        MOVE_CHECK:
        {
            // horizontal patterns
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    final int type = getMapType(x, y);
                    // A negative type means the cell holds nothing that can match, so it cannot
                    // start a pattern.
                    if (type < 0)
                        continue;
                    
                    if (getMapType(x + 1, y) == type)
                    {
                        // A pair at x and x+1 becomes three when a same-type active cell can move
                        // into x+2. For example, with (0,12) and (1,12) the same type and (2,11)
                        // the same type, swapping (2,11) with an active (2,12) completes the row.
                        if (((getMapType(x + 3, y) == type && isCellMovable(x + 3, y))
                                || (getMapType(x + 2, y - 1) == type && isCellMovable(x + 2, y - 1))
                                || (getMapType(x + 2, y + 1) == type && isCellMovable(x + 2, y + 1))) && isCellMovable(x + 2, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        // The same test mirrored to the left of the pair: a third cell at x-2, or
                        // above or below x-1, moving into x-1.
                        if (((getMapType(x - 2, y) == type && isCellMovable(x - 2, y))
                                || (getMapType(x - 1, y - 1) == type && isCellMovable(x - 1, y - 1))
                                || (getMapType(x - 1, y + 1) == type && isCellMovable(x - 1, y + 1))) && isCellMovable(x - 1, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                    }
                    else if (getMapType(x + 2, y) == type && ((getMapType(x + 1, y - 1) == type && isCellMovable(x + 1, y - 1))
                            || (getMapType(x + 1, y + 1) == type && isCellMovable(x + 1, y + 1))) && isCellMovable(x + 1, y))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // vertical patterns
            for (int y = 10; y < 20; y++)
            {
                // The same three tests turned to columns, with y and x exchanged.
                for (int x = 0; x < 8; x++)
                {
                    final int type = getMapType(x, y);
                    if (type < 0)
                        continue;
                    
                    if (getMapType(x, y + 1) == type)
                    {
                        if (((getMapType(x, y + 3) == type && isCellMovable(x, y + 3))
                                || (getMapType(x - 1, y + 2) == type && isCellMovable(x - 1, y + 2))
                                || (getMapType(x + 1, y + 2) == type && isCellMovable(x + 1, y + 2))) && isCellMovable(x, y + 2))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (((getMapType(x, y - 2) == type && isCellMovable(x, y - 2))
                                || (getMapType(x - 1, y - 1) == type && isCellMovable(x - 1, y - 1))
                                || (getMapType(x + 1, y - 1) == type && isCellMovable(x + 1, y - 1))) && isCellMovable(x, y - 1))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                    }
                    else if (getMapType(x, y + 2) == type && ((getMapType(x - 1, y + 1) == type && isCellMovable(x - 1, y + 1))
                            || (getMapType(x + 1, y + 1) == type && isCellMovable(x + 1, y + 1))) && isCellMovable(x, y + 1))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // two special cells side by side
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // Two special cells next to each other always count as a move.
                    if (isCellSpecial(x, y) && (isCellSpecial(x, y + 1) || isCellSpecial(x, y - 1) || isCellSpecial(x - 1, y) || isCellSpecial(x + 1, y)))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // a kind 5 cell next to an active one
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // A kind 5 cell with flag 2 counts as a move when any orthogonal neighbour
                    // holds a type and is active.
                    if (x >= 0 && x < 8 && y >= 10 && y < 20 && cells[x][y] != null && cells[x][y].hasFlag(2) && cells[x][y].kind == 5)
                    {
                        if (getMapType(x, y + 1) >= 0 && isCellMovable(x, y + 1))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (getMapType(x, y - 1) >= 0 && isCellMovable(x, y - 1))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (getMapType(x + 1, y) >= 0 && isCellMovable(x + 1, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                        if (getMapType(x - 1, y) >= 0 && isCellMovable(x - 1, y))
                        {
                            moveFound = true;
                            break MOVE_CHECK;
                        }
                    }
                }
            }
            
            // any special cell left
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // As a last resort, a single special cell anywhere on the board is enough to
                    // count as a move.
                    if (isCellSpecial(x, y))
                    {
                        moveFound = true;
                        break MOVE_CHECK;
                    }
                }
            }
            
            // Reached only when no pattern matched.
            moveFound = false;
        } // MOVE_CHECK
        
        moveAvailable = moveFound;

        // In fill mode the board ends either when no free active cell is left, or when no move
        // exists and turnEndDone is set.
        if (allowFill)
        {
            boolean allFilled;
            CONTINUE_AUTO_FILL:
            {
                for (int y = 10; y < 20; y++)
                {
                    for (int x = 0; x < 8; x++)
                    {
                        // check if one active cell is free
                        if (cells[x][y] != null && cellTypes[x][y-10] == 0)
                        {
                            // A single occupied cell with a cellTypes value of 0 means the board
                            // is not yet full.
                            allFilled = false;
                            break CONTINUE_AUTO_FILL;
                        }
                    }
                }
                
                allFilled = true;
            } // CONTINUE_AUTO_FILL
            
            if (allFilled && !gameOver2)
            {
                // Ending by fill zeroes pointsTotal. The other ending leaves it as it is.
                pointsTotal = 0;
                gameOver2 = true;
            }
            else if (!moveAvailable && turnEndDone && !gameOver2)
                gameOver2 = true;
        }
        else
        {
            // Any available move breaks the run of shuffles, so only back-to-back shuffles without
            // moves count toward 10.
            if (moveAvailable)
                bonusIndex = 0;
            
            // shuffle the hidden cells
            if (isBoardEmpty() && ((!animating && !moveAvailable && turnEndDone && !gameOver2) || shuffleTimer != 0))
            {
                // The first frame starts the shuffle animation on every cell with flag 4 and arms
                // the 500 ms countdown.
                if (shuffleTimer == 0)
                {
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] != null && cells[x][y].hasFlag(4))
                                cells[x][y].playSelected();
                        }
                    }

                    shuffleTimer = 500;
                    requestBanner(120, 2000);
                    
                    finished = false;
                    
                    // Pre-increment, so the tenth shuffle without a move in between ends the
                    // board. For example, a bonusIndex of 9 becomes 10.
                    if (++bonusIndex == 10)
                        gameOver2 = true;
                }
                else if ((shuffleTimer -= Clock.frameDelta) <= 0)
                {
                    Actor p = null;

                    // pick new items
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] == null || !cells[x][y].hasFlag(4))
                                continue;

                            p = cells[x][y];
                            // Cells with flag 512 or 8 get a new itemId but keep their current
                            // animation.
                            p.colorIndex = pickItem(-1);
                            
                            if (!p.hasFlag(512) && !p.hasFlag(8))
                            {
                                p.setSprite(p.colorIndex, 0, true);
                                p.playUnselected();
                            }
                        }
                    }

                    // repick while the cell makes a match
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] == null || !cells[x][y].hasFlag(4))
                                continue;

                            p = cells[x][y];
                            boolean found = true;

                            while (found)
                            {
                                final int old = getMapType(x, y);
                                found = hasMatchAt(x, y);
                                
                                if (found)
                                {
                                    p.colorIndex = pickItem(old);
                                    
                                    if (!p.hasFlag(512) && !p.hasFlag(8))
                                    {
                                        p.setSprite(p.colorIndex, 0, true);
                                        p.playUnselected();
                                    }
                                }
                            }
                        }
                    }

                    shuffleTimer = 0;
                }
            } // shuffle
        }

        // =====================================================================
        // Bonus system update
        // =====================================================================

        setFrameValue(22, 7, 18, 0);
        // Each pending move adds one move, draws an effect at the position stored in frame set 22,
        // entry 4, and waits 600 ms before the next one while pendingMoves lasts.
        if ((pendingMoves != 0) && ((pendingMoveTimer -= Clock.frameDelta) < 0)) // move to add?
        {
            bonusTime++;
            enqueueDrawTimed(getFrameValue(22,4,2), getFrameValue(22,4,3), 8, 6, 0, 10000, 1, 0, 0, false, 2);
            
            pendingMoveTimer = 600;
            --pendingMoves;
        }

        // =====================================================================
        // Buttons
        // =====================================================================
        
        int keyId = findSelectableFrame(22);
        // keyId is the id that findSelectableFrame reports for frame set 22. The checks below set
        // it to -1 when that button is not allowed on this frame.
        final int pressedKey = getPressedKeyIndex();
        
        // In autoPlay mode, unless guideActive is set, only three buttons get through: button 34 in
        // phase 3 option 3, button 100 in phase 4 option 0, and button 55.
        if (autoPlay && !guideActive && (currentPhase != 3 || phaseOption != 3 || keyId != 34) && (currentPhase != 4 || phaseOption != 0 || keyId != 100) && keyId != 55)
            keyId = -1;
        // With guideActive set, only button 100 is kept, and only outside autoPlay mode.
        if (guideActive && (autoPlay || keyId != 100))
            keyId = -1;
        if (bonusTime == 0 && (keyId == 100 || keyId == 34))
            keyId = -1;
        if (gameOver2 && (keyId == 34 || keyId == 100))
            keyId = -1;
        // update is worked out before key 24 is remapped, so a pause started by key 24 still
        // leaves update true on that frame.
        if (keyId != 55)
            update = true;
        if (pressedKey == 24 && !inputLocked)
            keyId = 55;
        
        // Button 34 needs its unlock, either through collectedItems[3] or through a level base
        // plus stageInGroup of 3. autoFire is set even when nothing is armed.
        if (keyId == 34 && (collectedItems[3] || OffsetTable.bases[levelNumber] + stageInGroup == 3))
        {
            if (bombArmed && armedSlots != null)
            {
                if (autoPlay && currentPhase == 3 && phaseOption == 3)
                    cancelPlayback(1);
                
                // indexes of the armed slots
                final int[] slots = new int[bombCharges];
                int used = 0;
                for (int i = 0; i < 6; i++)
                {
                    if (armedSlots[i] >= 0 && used < bombCharges)
                    {
                        slots[used] = i;
                        used++;
                    }
                }
                
                for (int i = 0; i < bombCharges; i++)
                {
                    final int item = armedSlots[slots[i]];
                    if (item < 0)
                        continue;
                    
                    startEffect(11, false);
                    
                    // remove every cell holding this item
                    for (int y = 10; y < 20; y++)
                    {
                        for (int x = 0; x < 8; x++)
                        {
                            if (cells[x][y] != null && cells[x][y].colorIndex == item)
                            {
                                // The delay grows along the diagonals, so removals ripple out from
                                // the top-left corner. The same delay is given to the effect and
                                // to activateCell so the two stay in step.
                                enqueueDrawDefault(boardX + x*cellWidth + (cellWidth>>1), boardY + (y-10)*cellHeight + (cellWidth>>1), 4105, 23, 0, 999999, 1, 0, (x + y - 10) * lineHeight, false);
                                activateCell(x, y, true, (x + y - 10) * lineHeight);
                                cells[x][y].playFalling(true);
                            }
                        }
                    }
                }
                
                bombArmed = false;
                bannerShown = false;
                bombCharges = 0;
            }
            
            autoFire = true;
        }
        
        // Button 100 needs its unlock, either through collectedItems[11] or through a base plus
        // stageInGroup of 11.
        if (keyId == 100 && (collectedItems[11] || OffsetTable.bases[levelNumber] + stageInGroup == 11))
        {
            startEffect(16, false);
            
            // Traced cases: when ammo[3] is negative, or is 0 with no charge taken, a popup shows
            // with cost ammoCost[3]. When ammo[3] is positive with no charge taken, one charge is
            // taken and bonus 3 is selected. When a charge is already taken, nothing happens.
            if (ammo[3] <= 0 && (ammo[3] != 0 || !booster3Armed))
            {
                blinkEnabled = true;
                pendingKind = 3;
                showPopup(6, false, true, false, true, true, 8, 0, 0, "", null);
                cost = ammoCost[3];
            }
            else if (!booster3Armed)
            {
                booster3Armed = true;
                selectedBooster = 3;
                ammo[3]--;
                autoFire = true;
            }
        }
        
        if (keyId == 55)
            startGame(true);

        // clicking the same button again toggles it off
        switch (keyId)
        {
            case 68:
                if (pendingLayer == 0)
                {
                    startEffect(16, false);
                    pendingLayer = -1;
                }
                else
                {
                    startEffect(16, false);
                    pendingLayer = 0;
                }
                break;

            case 69:
                if (pendingLayer == 1)
                {
                    startEffect(16, false);
                    pendingLayer = -1;
                }
                else
                {
                    startEffect(16, false);
                    pendingLayer = 1;
                }
                break;

            case 70:
                if (pendingLayer == 2)
                {
                    startEffect(16, false);
                    pendingLayer = -1;
                }
                else
                {
                    startEffect(16, false);
                    pendingLayer = 2;
                }
                break;
                
            default:
                break;
        }

        // A timed level's clock (bonusPoints, in ms) runs down while it is played; the HUD shows
        // the seconds left in the moves label.
        if (hardMode && phase2 == 2 && !gameOver2)
        {
            bonusPoints -= Clock.frameDelta;
            timeLeftSec = bonusPoints / 1000;
            bonusTime = timeLeftSec;
        }

        if (bonusPoints < 0)
        {
            bonusPoints = 0;
            
            if (phase2 == 2)
                bossEntered = true;
        }

        // game over control
        if ((isBoardEmpty() && !animating) && ((hardMode && bonusPoints == 0) || (!hardMode && bonusTime <= 0)) && phase2 == 2 && !gameOver2)
        {
            turnPoints = 0;
            bonusPoints = 0;

            // With an invalid layout and abilitySlots[0] set, the board goes to state 5 here as
            // soon as endDelay is 0. In every other case only gameOver2 is set, and the block
            // below decides.
            if (!areGoalsMet() && abilitySlots[0] >= 0)
            {
                gameOver2 = true;

                if (endDelay <= 0)
                {
                    setState(5, false, false);
                    setPauseState(false);
                    initMenuState();
                }
            }
            else
                gameOver2 = true;
        }

        // Handle end-of-board win/loss
        END_CHECK:
        if (gameOver2 && phase2 != 5 && isBoardEmpty())
        {
            LEVEL_CLEARED:
            if (areGoalsMet())
            {
                turnPoints = 0;

                // showRules makes the clear request and effect happen only once per level clear.
                if (!showRules)
                {
                    showRules = true;
                    requestBanner(210, 4000);
                    applyEffect(3, false);
                }

                if ((Clock.pollKey() == 11) && (bannerEvent == 210) && (eventTimeLeft < 6000))
                    eventTimeLeft = 0;
                
                // Each frame of the clear sequence does one step: it destroys one flag 8 item or
                // places one extra bonus, then leaves through END_CHECK. The state changes only
                // once neither step is left to do.
                if (bannerEvent != 210)
                {
                    // check if there is a special item left
                    boolean specialLeft;
                    CONTINUE_SPECIAL_CHECK:
                    {
                        // This search covers rows 0 to 19, but destruction below covers only rows
                        // 10 to 19. A flag 8 cell that exists only above row 10 reaches break
                        // LEVEL_CLEARED.
                        for (int y = 0; y < 20; y++)
                        {
                            for (int x = 0; x < 8; x++)
                            {
                                if (cells[x][y] != null && cells[x][y].hasFlag(8))
                                {
                                    specialLeft = true;
                                    break CONTINUE_SPECIAL_CHECK;
                                }
                            }
                        }
                        
                        specialLeft = false;
                    } // CONTINUE_SPECIAL_CHECK
                    
                    if (specialLeft && !spendingMoves)
                    {
                        // destroy one special item per frame
                        for (int y = 10; y < 20; y++)
                        {
                            for (int x = 0; x < 8; x++)
                            {
                                if ((cells[x][y] == null) || !cells[x][y].hasFlag(8))
                                    continue;
                                
                                // One item per frame: the explosion spreads with explosionForce, the
                                // cell advances, its effect is applied, and the frame ends.
                                cells[x][y].clearFlags(32768);
                                nudgeNeighbors(x, y, explosionForce);
                                cells[x][y].advance();
                                applyCellEffect(x, y);
                                requestBanner(Clock.random(114, 117), 750);
                                break END_CHECK;
                            }
                        }
                        break LEVEL_CLEARED;
                    }
                    
                    // With no extra bonuses left, the block falls through to the countdown and the
                    // change of state.
                    if (bonusTime <= 0)
                        break LEVEL_CLEARED;
                    
                    spendingMoves = true;
                    
                    // use up an extra bonus
                    if (bonusTime > 0)
                    {
                        // For example, a bonusTime of 3 is spent over three frames, adds 9000 to
                        // pointsTotal in total, and clears spendingMoves on the third frame.
                        --bonusTime;
                        pointsTotal += 3000;
                    }
                    
                    int counter = 0;
                    boolean placed = false;
                    
                    // place a bonus at random location
                    while (placed == false)
                    {
                        final int x = Clock.random(0, 8);
                        final int y = Clock.random(10, 20);
                        
                        // The target must be an occupied cell without flag 8 that has flags 4 and
                        // 2. After 2000 random tries the loop stops even if nothing was placed.
                        if ((cells[x][y] != null) && !cells[x][y].hasFlag(8) && cells[x][y].hasFlag(4) && cells[x][y].hasFlag(2))
                        {
                            convertPiece(x, y, Clock.random(2, 3), true);
                            placed = true;
                        }
                        
                        if (++counter == 2000)
                            placed = true;
                    }
                    
                    if (bonusTime <= 0)
                        spendingMoves = false;
                }
                
                break END_CHECK;
            } // level cleared.
            
            // Counts down only on frames that reach this point, that is, after the clear sequence
            // has nothing left to do, or when the layout is not valid.
            if ((endDelay -= Clock.frameDelta) < 0)
                endDelay = 0;

            if (endDelay <= 0)
            {
                // A valid layout leads to state 6. Otherwise the board goes to state 5, and the
                // flag and menu state are reset.
                if (areGoalsMet())
                {
                    setState(6, false, false);
                }
                else
                {
                    setState(5, false, false);
                    setPauseState(false);
                    initMenuState();
                }
            }

            if (animStep3 != 0)
                drawEnabled = true;
            
            blinkEnabled = true;
        } // end-of-board handling

        // show a hint after a while
        if (isBoardEmpty() && !animating)
        {
            // Fires only on the frame the counter crosses 2500. For example, 2490 plus a 16 ms
            // frame gives 2506. findHintMove must also have found a group whose first cell is
            // set.
            if ((elapsedSinceBonus < 2500) && ((elapsedSinceBonus + Clock.frameDelta) >= 2500) && findHintMove() && (hintCells[0] >= 0))
            {
                cells[hintCells[0]][hintCells[1]].playAppear(1);
                cells[hintCells[2]][hintCells[3]].playAppear(1);

                if ((hintCells[4] >= 0) && (hintCells[5] >= 0))
                    cells[hintCells[4]][hintCells[5]].playAppear(1);

                // The counter restarts at 0 and then gets this frame's time added just below.
                elapsedSinceBonus = 0;
            }

            elapsedSinceBonus += Clock.frameDelta;
        }

        // Board input runs only while the board is not over and update is true, and then only when
        // the board is idle or particleCount has run out.
        if (!gameOver2 && ((isBoardEmpty() || particleCount <= 0) && update))
        {
            turnPoints = 0;
            updateBonusAvailability(false);

            // Re-reads the raw button id, without the autoPlay and debug filtering applied to
            // keyId.
            final int bonusId = findSelectableFrame(22);
            
            if (bonusId == 124)
            {
                if (hasActiveBonus())
                    startEffect(16, false);

                bonusCode = 0;
            }
            else if (bonusId == 125 && hasActiveBonus())
                startEffect(16, false);

            isTouchInRect(0, 0, Clock.screenWidth, Clock.screenHeight);

            // scan the board for a hovered cell to select
            LEFTKEY_CHECK:
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    final boolean hovered = isActionInRect(boardX + (cellWidth*x), boardY + (cellHeight*(y-10)), cellWidth-1, cellHeight-1) && !optionListFocused;

                    // Selection applies only to cells with flag 2, and only while no bonus is
                    // selected.
                    if (hovered && (cells[x][y] != null) && cells[x][y].hasFlag(2) && selectedBooster == -1)
                    {
                        // In autoPlay mode, a cell other than the two in allowedCells, or any cell
                        // while inGame is false, clears the selection and stops the scan.
                        if (autoPlay && allowedCells[0] != -1 && ((((allowedCells[0] != x) || (allowedCells[1] != y)) && ((allowedCells[2] != x) || (allowedCells[3] != y))) || !inGame))
                        {
                            selX = -1;
                            selY = -1;
                            break LEFTKEY_CHECK;
                        }
                        
                        selectCell(x, y, hovered);
                    }
                } // for x
            } // for y

            // A key shortcut for autoPlay phase 4 option 0. Like button 100, it selects bonus 3,
            // but without checking ammo first.
            if ((Clock.isKeyDown(11) || Clock.isKeyDown(5)) && autoPlay)
            {
                switch (currentPhase)
                {
                    case 4:
                        if (phaseOption == 0)
                        {
                            advancePhase();
                            booster3Armed = true;
                            selectedBooster = 3;
                            --ammo[3];
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // animating2 is cleared here, so this request is made only once until it is set again.
        if (isBoardEmpty() && update && animating2 && !areGoalsMet())
        {
            animating2 = false;
            requestBanner(448, 2500);
        }

        // apply the selected bonus to the hovered cell
        if (selectedBooster != -1)
        {
            // Only cells under the action or touch point are handled, and each such cell is tested
            // against the selected bonus.
            for (int y = 10; y < 20; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    final int cellX = boardX + (cellWidth*x);
                    final int cellY = boardY + (cellHeight*(y - 10));
                    final boolean actionHit = isActionInRect(cellX, cellY, cellWidth-1, cellHeight-1);
                    final boolean touchHit = isTouchInRect(cellX, cellY, cellWidth-1, cellHeight-1);

                    if (!actionHit && !touchHit)
                        continue;

                    if (pointerEffect == null)
                    {
                        pointerEffect = new SpriteAnimator();
                        pointerEffect.setSheet(cachedSprites[8]);
                        pointerEffect.setAnimation(10, 1);
                    }
                    
                    // check cell is active
                    if (cellTypes[x][y-10] != -1)
                    {
                        pointerEffect.x = boardX + (cellWidth*x) + (cellWidth>>1);
                        pointerEffect.y = boardY + (cellHeight * (y-10) + (cellHeight>>1));
                        pointerEffect.update(Clock.frameDelta);
                        if (pointerEffect.isFinished())
                            pointerEffect.setAnimation(10, 1);
                        
                        // cheatOn marks a cell that bonus 3 can act on: an empty position with
                        // cellTypes above 0, or a cell with flag 32. In autoPlay phase 4 option 1
                        // it is cleared on any cell other than the first allowedCells cell.
                        if (selectedBooster == 3 && ((cells[x][y] == null && cellTypes[x][y-10] > 0) || (cells[x][y] != null && cells[x][y].hasFlag(32))))
                            cheatOn = true;
                        
                        if (autoPlay && currentPhase == 4 && phaseOption == 1 && (allowedCells[0] != x || allowedCells[1] != y))
                            cheatOn = false;
                    }

                    if (cellTypes[x][y-10] != -1)
                    {
                        loadingDone = true;
                        
                        switch (selectedBooster)
                        {
                            // Kinds 0 to 2 have no board action here and are simply deselected.
                            case 0:
                            case 1:
                            case 2:
                                selectedBooster = -1;
                                break;

                            case 3:
                            {
                                // An empty position with a positive cellTypes value is activated
                                // directly.
                                if (cells[x][y] == null && cellTypes[x][y-10] > 0)
                                {
                                    activateCell(x, y, false, 0);
                                    selectedBooster = -1;
                                    booster3Armed = false;
                                    break;
                                }
                                
                                if (cells[x][y] != null && cells[x][y].hasFlag(32))
                                {
                                    // In autoPlay mode, bonus 3 works only on the first
                                    // allowedCells cell in phase 4 option 1. Elsewhere the break
                                    // leaves the switch without using the bonus.
                                    if (autoPlay)
                                    {
                                        if (currentPhase != 4 || phaseOption != 1 || x != allowedCells[0] || y != allowedCells[1])
                                            break;

                                        setFrameValue(22, 35, 18, 0);
                                        advancePhase();
                                    }

                                    if (cells[x][y].hasFlag(32768))
                                        cells[x][y].clearFlags(32768);
                                    
                                    // Kinds 6, 7 and 8 go through activateCellWithDamage with 250.
                                    // All other kinds are activated plainly.
                                    if ((cells[x][y].kind != 7) && (cells[x][y].kind != 8) && (cells[x][y].kind != 6))
                                        activateCell(x, y, false, 0);
                                    else
                                        activateCellWithDamage(x, y, false, 250, false);
                                    
                                    startEffect(6, false);
                                    
                                    selectedBooster = -1;
                                    booster3Armed = false;
                                    break;
                                }
                                
                                // Neither target applies, so the scan moves to the next cell
                                // without charging pendingSlot.
                                continue;
                            }
                            
                            default:
                                break;
                        } // switch
                        
                        // Any break out of the switch reaches this point. Resetting to -1 makes
                        // sure the ammo entry is charged only once, even though the scan goes on
                        // over later cells.
                        if (pendingSlot >= 0)
                        {
                            ammo[pendingSlot]--;
                            pendingSlot = -1;
                        }
                    }
                }
            }
        }
    }

 // update

/*
 * Runs several menu screens and per-level setup through static fields that the whole class shares.
 * setupLevelHud turns bonusSlots and abilitySlots into HUD frame values and ammo, then refreshes
 * a sprite bank. setState and tickTimers form a small state machine: a frame countdown ends the
 * active state, stores it in phase2 and sets currentState to -1. updateQuestScreen and
 * updateQuestResultScreen dispatch on a phase code (0 sets up layout 30 or 31, 3 closes it, 1 handles a
 * selection, 6 a key press, 2 drawing). The focus methods find an entity in BattleBoard.objects,
 * aim the camera at it and open a dialog chosen by comparing bonusHundreds with a cost.
 */

    /**
     * Recomputes bonus flags, ammo[3] and the HUD frames of layouts 22 and 41 from the current
     * slots, then refreshes sprite bank bankIdC.
     */
    private static void setupLevelHud() {
        hasSelection = false;
        hasAutoSpecial  = false;
        hasSpecialThree  = false;
        bonusTotal = 0;
        for (int i = 0; i < bonusSlots.length; i++) {
            if (bonusSlots[i] != -1) {
                switch (bonusSlots[i]) {
                    case 4:
                        // Bonus id 4 counts when item 3 is collected or the level base plus stageInGroup
                        // equals 3.
                        if (collectedItems[3] || OffsetTable.bases[levelNumber] + stageInGroup == 3) {
                            bonusTotal++;
                            hasAutoSpecial = true;
                        }
                        break;
                    case 3:
                        // Bonus id 3 gives three units of ammo[3] when item 11 is collected or
                        // base plus stageInGroup equals 11; otherwise ammo[3] is forced to 0, so an
                        // earlier value is not kept.
                        if (!collectedItems[11] && !(OffsetTable.bases[levelNumber] + stageInGroup == 11)) {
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
        activeGoalCount = 0;
        // activeGoalCount later chooses which HUD icon positions on screen 41 are used.
        for (int i = 0; i < 3; i++) {
            if (abilitySlots[i * 3] != -1) { activeGoalCount++; }
        }
        // icon is not reset for each slot, so an ability id that matches no case reuses the frame
        // value of the previous slot (or 1 for the first slot).
        int icon = 1;
        for (int slot = 0; slot < 3; slot++) {
            int abilityId;
            if ((abilityId = abilitySlots[slot * 3]) != -1) {
                switch (abilityId) {
                    case 0:
                        icon = 0;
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
                        icon = itemValues[abilityId - 1] + 1;
                        break;
                    case 17:
                        icon = 7;
                        break;
                    case 18:
                        icon = 8;
                        break;
                    case 20:
                        icon = 10;
                        break;
                    case 21:
                        icon = 20;
                        break;
                    case 22:
                        icon = 21;
                        break;
                }
                // Each slot owns frames 43 to 45 and 46 to 48 on screen 22; both are switched on
                // before the value is written.
                setFrameValue(22, slot + 46, 11, 1);
                setFrameValue(22, slot + 43, 11, 1);
                setFrameValue(22, slot + 46, 7, icon);
            }
        }
        // Position of the HUD icon when only some of the three slots are in use
        int position = 0;
        // Resets the fallback value for the second mapping, which uses a different frame numbering
        // for the same ids.
        icon = 1;
        for (int slot = 0; slot < 3; slot++) {
            int abilityId;
            if ((abilityId = abilitySlots[slot * 3]) != -1) {
                switch (abilityId) {
                    case 21:
                        icon = 20;
                        break;
                    case 22:
                        icon = 21;
                        break;
                    case 0:
                        icon = 18;
                        break;
                    case 17:
                        icon = 19;
                        break;
                    case 18:
                        icon = 8;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        icon = itemValues[abilityId - 1] + 12;
                        break;
                }
                // Places the icons by slot count: one slot uses frame 17, two slots use 16 and 18
                // because position steps by 2, and three slots use 16, 17 and 18 by slot index.
                switch (activeGoalCount) {
                    case 1:
                        setFrameValue(41, 17, 11, 1);
                        setFrameValue(41, 17, 7, icon);
                        break;
                    case 2:
                        setFrameValue(41, position + 16, 11, 1);
                        setFrameValue(41, position + 16, 7, icon);
                        position += 2;
                        break;
                    case 3:
                        setFrameValue(41, slot + 16, 11, 1);
                        setFrameValue(41, slot + 16, 7, icon);
                        break;
                }
            }
        }
        refreshBank(bankIdC);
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
        applyEffect(1, false);
        menuAnimStep = 0;
        bonusShown = false;
        drawEnabled = false;
    }

    /**
     * Makes state current. battle starts a 300-frame countdown that tickTimers uses up, dock
     * sets delayTimer to 300, and either flag sets barLength to 300.
     */
    private static void setState(int state, boolean battle, boolean dock) {
        currentState = state;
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
            SpriteSheet.setBank(bankIdB, bankVariantB);
            SpriteSheet.setGap(mapGapB);
            background = null;
            graphics = null;
            releaseGraphics();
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
                phase2 = currentState;
                currentState = -1;
            }
        }
        // delayTimer counts down only while no state is active.
        if (currentState == -1 && (delayTimer -= Clock.frameDelta) < 0) {
            delayTimer = 0;
        }
    }

    /**
     * Marks which cell types occur where the first argument of getMapType runs 0 to 7 and the
     * second 10 to 19, then builds armedSlots from that once.
     */
    private static void updateOccupancy() {
        for (int type = 0; type < 6; type++) { occupied[type] = false; }
        for (int y = 10; y < 20; y++) {
            for (int x = 0; x < 8; x++) {
                int type;
                // Negative cell types are skipped; non-negative ones index occupied directly, so
                // only the gem colours 0 to 5 are counted (stones, bombs and the like are not).
                if ((type = getMapType(x, y)) >= 0 && type < 6 && !occupied[type]) { occupied[type] = true; }
            }
        }
        if (armedSlots == null) {
            armedSlots = new int[6];
            // Types not present stay at -1, and present ones map to their own index.
            for (int type = 0; type < 6; type++) { armedSlots[type] = -1; }
            for (int type = 0; type < 6; type++) {
                if (occupied[type]) { armedSlots[type] = type; }
            }
        }
    }

    /**
     * When the auto special is active and bombMeter reaches the threshold, it arms the bomb,
     * counts an advance, shows the banner and resets the rank; the effect runs only when the
     * layout is not valid.
     */
    private static void checkAutoAdvance() {
        if (hasAutoSpecial && bombMeter >= BOMB_METER_FULL) {
            if (!areGoalsMet()) {
                startEffect(9, false);
            }
            bombArmed = true;
            bombCharges++;
            bombMeter = BOMB_METER_EMPTY;
            bannerShown = true;
        }
    }

    /**
     * Chooses the page range and menu ids for the option list. The count is 0 when neither item 1
     * nor item 3 is collected and 1 when only item 1 is. When item 3 is collected, it is the
     * number of columns 26 to 28 on row stageRow that are not -1, with -1 when none are.
     */
    private static void updateOptionListMenu() {
        int count;
        if (collectedItems[1] || collectedItems[3]) {
            count = (collectedItems[1] && !collectedItems[3]) ? 1 : 0;
            if (count == 0) {
                int used = 0;
                for (int column = 0; column < 3; column++) {
                    if (getFrameValue(levelNumber + 1, stageRow, column + 26) != -1) { used++; }
                }
                count = used == 0 ? -1 : used;
            }
        } else {
            count = 0;
        }
        // The computed count only matters in grid-snap mode; otherwise the single menu id 11 gives
        // a range of 1.
        if (optionListFocused) {
            menuIds = new int[3];
            menuIds[0] = 18;
            menuIds[1] = 19;
            menuIds[2] = 20;
            setPageRange(count, count);
            return;
        }
        menuIds = new int[1];
        menuIds[0] = 11;
        setPageRange(menuIds.length, menuIds.length);
    }

    /**
     * Event handler of the quest list on layout 30, keyed by phase: 0 builds it, 3 closes it, 1
     * handles a selected frame, 6 handles key codes, 2 draws and 4 renders entities.
     */
    private void updateQuestScreen(int phase) {
        if (phase == 0) {
            scrollOffset = 0;
            ensureSprite(4);
            menuIds = new int[4];
            menuIds[0] = QUEST_ROW_FRAME;
            menuIds[1] = 30;
            menuIds[2] = 38;
            menuIds[3] = 46;
            setPageRange(gameState.getCount(), gameState.getCount());
            initState(QUEST_LAYOUT, true, true);
            // screenStates is 0 while the entry is reset and 1 once the screen is flagged open,
            // and phase 3 sets it to 2.
            screenStates[QUEST_LAYOUT] = 0;
            resetEntry(QUEST_LAYOUT);
            setFlag(QUEST_LAYOUT, true);
            screenStates[QUEST_LAYOUT] = 1;
            refreshQuestList();
            refreshSelection();
            updateButtonStates();
            if (guideActive) { setFrameValue(QUEST_LAYOUT, CLOSE_FRAME, 9, 0); }
            focusX = -1;
            focusY = -1;
            baseEntry = 0;
            renderEntities();
            // Stores the starting selection so the first row click in phase 1 can tell whether the
            // row changed.
            lastQuestRowOffset = selectedQuest << 3;
        }
        if (phase == 3) {
            removeSprite(4);
            screenStates[QUEST_LAYOUT] = 2;
            initState(QUEST_LAYOUT, false, false);
            setFlag(QUEST_LAYOUT, false);
            screenOpen = false;
        }
        if (phase == 1) {
            refreshTargets(QUEST_LAYOUT, !inputLocked);
            int action = findSelectableFrame(QUEST_LAYOUT);
            int rowOffset = findFirstSelectable(QUEST_LAYOUT) - QUEST_ROW_FRAME;
            // In tutorial 1 at step 2, selections are ignored completely.
            if (guideActive && gameMode == 1 && guideStep == 2) {
                return;
            }
            // In tutorial 1 at step 3 or 9, only frame 9 is handled, and every
            // other frame is ignored.
            if (!guideActive || gameMode != 1 || ((guideStep != 3 && guideStep != 9) || action == 9)) {
                switch (action) {
                    case 0:
                        startEffect(CLICK_SOUND, false);
                        switchScreen(19);
                        break;
                    case 9:
                        if (selectedQuest != -1) {
                            if (guideActive && gameMode == 1 && (guideStep == 3 || guideStep == 9)) {
                                advanceGuide();
                            }
                            // startBuyQuest sets shopOpened when it opens dialog 16; if the
                            // flag is set by the time select returns, the effect is skipped, and
                            // the flag is cleared either way.
                            gameState.select(selectedQuest);
                            if (!shopOpened) {
                                startEffect(CLICK_SOUND, false);
                            }
                            shopOpened = false;
                            break;
                        }
                        break;
                    case 24:
                        gameState.toggle(selectedQuest);
                        refreshQuestList();
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        // Row frames give rowOffset in steps of 8; for example a first selectable
                        // frame of 38 gives rowOffset = 16, so selectedQuest becomes 2 + baseEntry and
                        // frame 37 is switched on. The effect plays only when the row differs from
                        // the last one.
                        if (rowOffset != lastQuestRowOffset) {
                            startEffect(CLICK_SOUND, false);
                        }
                        lastQuestRowOffset = rowOffset;
                        selectedQuest = menuIndex2 = (rowOffset / 8) + baseEntry;
                        refreshSelection();
                        setFrameValue(QUEST_LAYOUT, rowOffset + 21, 11, 1);
                        updateButtonStates();
                        break;
                }
            }
        }
        if (phase == 6) {
            switch (Clock.pollKey()) {
                case 1:
                case 8:
                    // Keys 1 and 8 move the selection back, and 2 and 14 move it forward; both are
                    // disabled during a tutorial and copy the cursor row into selectedQuest before the
                    // highlights are redrawn.
                    if (!guideActive) {
                        moveSelectionBack(1, false);
                        selectedQuest = menuIndex2;
                        refreshSelection();
                        updateButtonStates();
                    }
                    break;
                case 2:
                case 14:
                    if (!guideActive) {
                        moveSelection(1, false);
                        selectedQuest = menuIndex2;
                        refreshSelection();
                        updateButtonStates();
                    }
                    break;
                case 5:
                case 11:
                    // Keys 5 and 11 pan only when the selected slot's data value is below 5, the
                    // same test that enables the buttons in updateButtonStates.
                    if (gameState.getData()[2 + selectedQuest] < 5) {
                        pressFrame(QUEST_LAYOUT, 6);
                    }
                    break;
                case 19:
                    pressFrame(QUEST_LAYOUT, CLOSE_FRAME);
                    break;
            }
            // Runs after every key press, whether or not the key was handled.
            highlightItems(QUEST_LAYOUT, false);
        }
        if (phase == 2) {
            drawEntry(QUEST_LAYOUT, false);
            // Resets the clip to the whole screen before the HUD is drawn; a tutorial resets it a
            // second time after the HUD.
            Clock.setClip(Clock.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
            refreshHud();
            if (guideActive) {
                Clock.setClip(Clock.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
            }
            if (guideActive && !guideScreenDrawn) {
                guideScreenDrawn = true;
            }
        }
        if (phase == 4) {
            renderEntities();
            if (!guideActive) {
                startEffect(CLICK_SOUND, false);
            }
        }
    }

    /**
     * Fills four 8-frame rows on screen 30 from gameState. Rows beyond the slot count are hidden,
     * and the first usable row becomes the selection. The slot data array holds per-slot values at
     * offsets 2, 5, 11, 14, 17 and 20.
     */
    private static void refreshQuestList() {
        int count = gameState.getCount();
        int[] data = gameState.getData();
        String[] names = gameState.getNames();
        // Set once the first usable slot has been selected
        int selected = 0;
        for (int row = 0; row < 4; row++) {
            if (row < count) {
                setFrameValue(QUEST_LAYOUT, QUEST_ROW_FRAME + (row << 3), 8, 1);
                setFrameValue(QUEST_LAYOUT, QUEST_ROW_FRAME + (row << 3), 9, 1);
                setLabel(QUEST_LAYOUT, 23 + (row << 3), names[row]);
                // The label shows the plain value when the data at offset 11 is 0. Otherwise it
                // shows (offset 14 minus offset 5) times the value; for example 10, 4 and a value
                // of 3 give 18.
                int value = MenuState.questScreenValue(data[row + 11], data[row + 17]);
                int total = (data[row + 14] - data[row + 5]) * value;
                if (data[row + 11] == 0) {
                    setLabel(QUEST_LAYOUT, 25 + (row << 3), new StringBuffer().append("").append(value).toString());
                } else {
                    setLabel(QUEST_LAYOUT, 25 + (row << 3), new StringBuffer().append(total).append("").toString());
                }
                // A data value above 4 marks the row unavailable. Only rows at or below 4 can take
                // the initial selection, so selectedQuest is left unchanged when no row qualifies.
                if (data[row + 2] > 4) {
                    setFrameValue(QUEST_LAYOUT, 24 + (row << 3), 11, 1);
                    setFrameValue(QUEST_LAYOUT, 25 + (row << 3), 18, 0);
                    setFrameValue(QUEST_LAYOUT, 27 + (row << 3), 11, 0);
                } else {
                    setFrameValue(QUEST_LAYOUT, 25 + (row << 3), 18, 1);
                    setFrameValue(QUEST_LAYOUT, 24 + (row << 3), 11, 0);
                    setFrameValue(QUEST_LAYOUT, 27 + (row << 3), 11, 1);
                    if (selected == 0) {
                        selectedQuest = row;
                        menuIndex2 = row;
                        selectedColumn = 0;
                        selected = 1;
                    }
                }
                setFrameValue(QUEST_LAYOUT, 20 + (row << 3), 11, 1);
                setFrameValue(QUEST_LAYOUT, 23 + (row << 3), 18, 1);
                // The icon frame is 14 plus the slot's value at offset 20.
                setFrameValue(QUEST_LAYOUT, 26 + (row << 3), 8, 14 + data[row + 20]);
                setFrameValue(QUEST_LAYOUT, 26 + (row << 3), 11, 1);
            } else {
                setFrameValue(QUEST_LAYOUT, QUEST_ROW_FRAME + (row << 3), 8, 0);
                setFrameValue(QUEST_LAYOUT, QUEST_ROW_FRAME + (row << 3), 9, 0);
                setFrameValue(QUEST_LAYOUT, 24 + (row << 3), 11, 0);
                setFrameValue(QUEST_LAYOUT, 20 + (row << 3), 11, 0);
                setFrameValue(QUEST_LAYOUT, 23 + (row << 3), 18, 0);
                setFrameValue(QUEST_LAYOUT, 25 + (row << 3), 18, 0);
                setFrameValue(QUEST_LAYOUT, 26 + (row << 3), 11, 0);
            }
        }
        // Frame 10 is shown only when cheatFlags exists and flag 8 is set; a null array counts as
        // off.
        if (cheatFlags != null && cheatFlags[8]) {
            setFrameValue(QUEST_LAYOUT, 10, 8, 1);
            setFrameValue(QUEST_LAYOUT, 10, 9, 1);
        } else {
            setFrameValue(QUEST_LAYOUT, 10, 8, 0);
            setFrameValue(QUEST_LAYOUT, 10, 9, 0);
        }
    }

    /**
     * Gives the selected row's two labels the value 3 and every other row's labels the value 1.
     */
    private static void refreshSelection() {
        int count = gameState.getCount();
        for (int row = 0; row < count; row++) {
            if (row == menuIndex2) {
                setFrameValue(QUEST_LAYOUT, 23 + (row << 3), 9, 3);
                setFrameValue(QUEST_LAYOUT, 25 + (row << 3), 9, 3);
            } else {
                setFrameValue(QUEST_LAYOUT, 23 + (row << 3), 9, 1);
                setFrameValue(QUEST_LAYOUT, 25 + (row << 3), 9, 1);
            }
        }
    }

    /**
     * Finds the cost of the selected slot's item through itemTable, matching column 1 and reading
     * column 2. Nothing happens when there is no match. Otherwise it opens dialog 23 if
     * bonusHundreds is below the cost, and dialog 16 plus the shopOpened flag if not.
     */
    public static void startBuyQuest() {
        int cost = -1;
        int itemId = gameState.getItemId(selectedQuest);
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][1] == itemId) {
                cost = itemTable[i][2];
                break;
            }
        }
        if (cost != -1) {
            int screen = bonusHundreds < cost ? 23 : 16;
            if (guideActive && gameMode == 1 && guideStep == 4) {
                advanceGuide();
            }
            if (screen == 16) {
                shopOpened = true;
            }
            switchScreen(screen);
        }
    }

    /**
     * Searches the first 500 entities for kind 600 of the given type, aims the camera and opens
     * dialog 28 if bonusHundreds covers the itemTable cost, or dialog 23 if not. A missing entity
     * gives dialog 9; a found entity with no table entry does nothing.
     */
    public static void startUpgradeQuest(int type) {
        MapObject entity = null;
        for (int i = 0; i < 500; i++) {
            if (BattleBoard.objects[i] != null && BattleBoard.objects[i].itemGroup == 600 && BattleBoard.objects[i].typeId == type) {
                entity = BattleBoard.objects[i];
                break;
            }
        }
        if (entity != null) {
            int cost = -1;
            for (int i = 0; i < itemTable.length; i++) {
                if (itemTable[i][1] == type) {
                    cost = itemTable[i][2];
                    break;
                }
            }
            if (cost != -1) {
                int offsetX = 0;
                // By default the camera's left edge sits on the entity's x; for type 108 it moves
                // half a screen further left so the entity is centred horizontally. Vertically the
                // entity is always centred.
                if (entity.typeId == 108) {
                    offsetX = Clock.screenWidth / 2;
                }
                int cameraX = entity.posX - offsetX;
                int cameraY = entity.posY - (Clock.screenHeight / 2);
                BattleBoard.dragged = entity;
                setCamera(cameraX, cameraY);
                if (bonusHundreds >= cost) {
                    applyPendingScroll();
                    // Marks the id modulo 100 as visited; for example id 205 sets flags[5].
                    BattleBoard.flags[type % 100] = true;
                    switchScreen(28);
                } else {
                    BattleBoard.dragged = null;
                    switchScreen(23);
                }
            }
        } else {
            switchScreen(9);
        }
    }

    /**
     * Opens dialog 27 when bonusHundreds is positive and dialog 23 otherwise.
     */
    public static void startPromptQuest() {
        gameState.getData();
        if (bonusHundreds <= 0) {
            switchScreen(23);
        } else {
            switchScreen(27);
        }
    }

    /**
     * Centres the camera on the first entity of the given type, whatever its kind. Any positive
     * bonusHundreds is enough here, and the cost is not compared. On success it records the focus
     * point (horizontal centre of frame 0 at the entity's y) and the camera mode before opening
     * dialog 19.
     */
    public static void startFindQuest(int type) {
        MapObject entity = null;
        for (int i = 0; i < 500; i++) {
            if (BattleBoard.objects[i] != null && BattleBoard.objects[i].typeId == type) {
                entity = BattleBoard.objects[i];
                break;
            }
        }
        if (entity != null) {
            int width = entity.width;
            int cameraX = entity.posX - (Clock.screenWidth / 2);
            int cameraY = entity.posY - (Clock.screenHeight / 2);
            BattleBoard.dragged = entity;
            setCamera(cameraX, cameraY);
            if (bonusHundreds > 0) {
                int frameWidth = entity.canvas.getFrameWidth(0);
                focusX = entity.posX + (frameWidth >> 1);
                focusY = entity.posY;
                mode = cityFloor;
                // Only a kind-2 building (table rows 0 to 25) sets spawnLeft.
                spawnLeft = entity.tableIndex <= 25;
                focusKey = type;
                // BattleBoard.dragged is cleared in both branches, so the camera move is the only
                // lasting effect of setting it.
                BattleBoard.dragged = null;
                switchScreen(19);
            } else {
                BattleBoard.dragged = null;
                switchScreen(23);
            }
        } else {
            switchScreen(9);
        }
    }

    /**
     * Finds the first type-25 entity of the given variant and compares bonusHundreds with the
     * entity's own cost. On success it records the centre of the entity's frame for that variant
     * (half a frame up from y), the target value and the depth flag, then plays sound 0 and opens
     * dialog 19.
     */
    public static void focusByType(int variant) {
        MapObject entity = null;
        for (int i = 0; i < 500; i++) {
            if (BattleBoard.objects[i] != null && BattleBoard.objects[i].typeId == 25 && BattleBoard.objects[i].frameId == variant) {
                entity = BattleBoard.objects[i];
                break;
            }
        }
        if (entity != null) {
            int cost = entity.width;
            int cameraX = entity.posX - (Clock.screenWidth / 2);
            int cameraY = entity.posY - (Clock.screenHeight / 2);
            BattleBoard.dragged = entity;
            setCamera(cameraX, cameraY);
            if (bonusHundreds >= cost) {
                MenuState.questReward(variant);
                int frameWidth = entity.canvas.getFrameWidth(variant);
                int frameHeight = entity.canvas.getFrameHeight(variant);
                int targetX = entity.posX + (frameWidth >> 1);
                int targetY = entity.posY - (frameHeight >> 1);
                focusX = targetX;
                focusY = targetY;
                mode = cityFloor;
                prevMode = MenuState.questReward(variant);
                hasTarget = entity.tableIndex <= 25;
                BattleBoard.dragged = null;
                queueEffect(0, false, 300);
                switchScreen(19);
            } else {
                BattleBoard.dragged = null;
                // Tutorial 1 advances on the unaffordable path at step 4, as it does in
                // startBuyQuest.
                if (guideActive && gameMode == 1 && guideStep == 4) {
                    advanceGuide();
                }
                switchScreen(23);
            }
        } else {
            switchScreen(9);
        }
    }

    /**
     * Switches frames 6 to 8 of screen 30 between their two looks, depending on whether the
     * selected slot's data value is below 5.
     */
    private static void updateButtonStates() {
        if (gameState.getData()[2 + selectedQuest] < 5) {
            setFrameValue(QUEST_LAYOUT, 7, 9, 3);
            setFrameValue(QUEST_LAYOUT, 8, 9, 3);
            setFrameValue(QUEST_LAYOUT, 6, 18, 0);
            return;
        }
        setFrameValue(QUEST_LAYOUT, 7, 9, 2);
        setFrameValue(QUEST_LAYOUT, 8, 9, 2);
        setFrameValue(QUEST_LAYOUT, 6, 18, 1);
    }

    /**
     * Event handler of the quest result on layout 31, with the phase codes of updateQuestScreen, but
     * fewer. Opening the screen writes a one-based index label and a formatted points label. Frame
     * 0 confirms through gameState, and keys 5 and 11 pan to the close frame.
     */
    private static void updateQuestResultScreen(int phase) {
        if (phase == 0) {
            initState(QUEST_RESULT_LAYOUT, true, true);
            screenStates[QUEST_RESULT_LAYOUT] = 0;
            resetEntry(QUEST_RESULT_LAYOUT);
            setFlag(QUEST_RESULT_LAYOUT, true);
            screenStates[QUEST_RESULT_LAYOUT] = 1;
            // getIndex is zero-based, so one is added for display.
            setLabel(QUEST_RESULT_LAYOUT, 2, new StringBuffer().append(getString(507)).append(" ").append(gameState.getIndex() + 1).toString());
            setLabel(QUEST_RESULT_LAYOUT, 1, Clock.formatText(getString(545), new StringBuffer().append("").append(MenuState.points).toString()));
        }
        if (phase == 3) {
            screenStates[QUEST_RESULT_LAYOUT] = 2;
            initState(QUEST_RESULT_LAYOUT, false, false);
            setFlag(QUEST_RESULT_LAYOUT, false);
            screenOpen = false;
        }
        if (phase == 1) {
            refreshTargets(QUEST_RESULT_LAYOUT, !inputLocked);
            switch (findSelectableFrame(QUEST_RESULT_LAYOUT)) {
                case 0:
                    gameState.confirm();
                    break;
            }
        }
        if (phase == 6) {
            switch (Clock.pollKey()) {
                case 5:
                case 11:
                    pressFrame(QUEST_RESULT_LAYOUT, CLOSE_FRAME);
                    break;
            }
        }
        if (phase == 2) {
            // Entities are rendered before the entry is refreshed, the reverse of phase 2 in
            // updateQuestScreen.
            renderEntities();
            drawEntry(QUEST_RESULT_LAYOUT, false);
        }
    }

/**
 * Runs two menu screens from event codes passed to processMenuEvent and updateLevelList. Code 0
 * builds the screen, 3 tears it down, 1 acts on the selected frame, 6 handles one polled key, 2
 * repaints while blinkActive is set, and 4 renders entities. Both methods read and write numbered
 * fields of per-entry frame rows through getFrameValue and setFrameValue. They share static
 * selection, page and level state with the helper methods below. The list screen works out
 * levelNumber from floorVisited and collectedItems against the OffsetTable ranges, then the helpers
 * fill that level's labels, item states, scroll bar and arrows.
 */

	/**
	 * The event checks are separate ifs, not an else chain, so only the branch whose code equals
	 * phase runs.
	 */
	private void processMenuEvent(int phase) {
		if (phase == 0) {
			// screenStates[32] goes to 0 before resetEntry and setFlag, then to 1 once the entry
			// is prepared.
			initState(32, true, true);
			screenStates[32] = 0;
			resetEntry(32);
			setFlag(32, true);
			screenStates[32] = 1;
			// deltaR is the vertical gap between frames 22 and 18; it is used as the height of one
			// row that gets hidden.
			int deltaR = getFrameValue(32, 22, 3)
					- getFrameValue(32, 18, 3);
			int delta3 = 0;
			// A name that is null, empty or "0" counts as absent: its frames are hidden, hasCode1
			// becomes true, and deltaR is added to delta3 so later rows can close the gap.
			if (playerName != null && !playerName.equals("") && playerName.equals("0") == false) {
				setFrameValue(32, 21, 9, 1);
				setFrameValue(32, 21, 8, 1);
				setFrameValue(32, 25, 11, 1);
				hasCode1 = false;
			} else {
				setFrameValue(32, 21, 9, 0);
				setFrameValue(32, 21, 8, 0);
				setFrameValue(32, 25, 11, 0);
				delta3 += deltaR;
				hasCode1 = true;
			}
			if (labelText != null && !labelText.equals("") && labelText.equals("0") == false) {
				setFrameValue(32, 17, 9, 1);
				setFrameValue(32, 17, 8, 1);
				hasCode2 = false;
			} else {
				setFrameValue(32, 17, 9, 0);
				setFrameValue(32, 17, 8, 0);
				delta3 += deltaR;
				hasCode2 = true;
			}
			setFrameValue(32, 26, 9, 0);
			// Example with deltaR 20: if both texts are absent, delta3 is 40 and frames 30 to 45
			// rise by 40. If only labelText is absent (playerName present), frames 21 to 45 rise
			// by 20 instead.
			if (hasCode1 && hasCode2) {
				for (int i = 30; i < 46; i++) {
					setFrameValue(32, i, 3, pristineFrames[32][i][3] - delta3);
				}
			} else if (hasCode1 && !hasCode2) {
				for (int i = 30; i < 46; i++) {
					setFrameValue(32, i, 3, pristineFrames[32][i][3] - delta3);
				}
			} else if (!hasCode1 && hasCode2) {
				for (int i = 21; i < 46; i++) {
					setFrameValue(32, i, 3, pristineFrames[32][i][3] - delta3);
				}
			}
			// delta4 adds one more row height to delta3. Example: with deltaR 20 and one text
			// absent, delta3 is 20, so frames 30 to 45 are written at their pristineFrames value minus
			// 40.
			int delta4 = deltaR + delta3;
			for (int i = 30; i < 46; i++) {
				setFrameValue(32, i, 3, pristineFrames[32][i][3] - delta4);
			}

			stopAllChannels();

			// Frame 17 stays in the row list only when labelText is present, and frame 21 only
			// when playerName is present, so the list matches the rows left visible above.
			if (hasCode1 && hasCode2) {
				menuIds = new int[] { 13, 30, 34, 38, 42 };
			} else if (hasCode1 && !hasCode2) {
				menuIds = new int[] { 13, 17, 30, 34, 38, 42 };
			} else if (!hasCode1 && hasCode2) {
				menuIds = new int[] { 13, 21, 30, 34, 38, 42 };
			} else {
				menuIds = new int[] { 13, 17, 21, 30, 34, 38, 42 };
			}

			setPageRange(3, menuIds.length);
			renderEntities();
			loaded = false;
			initialized = true;
			blinkActive = true;
		}
		if (phase == 3) {
			screenStates[32] = 2;
			initState(32, false, false);
			setFlag(32, false);
		}
		if (phase == 1) {
			refreshTargets(32, !inputLocked);
			// Each selectable frame id maps to an action; most actions play effect 16 before
			// acting.
			switch (findSelectableFrame(32)) {
			case 0:
				startEffect(16, false);
				switchScreen(19);
				break;
			case 7:
				startEffect(16, false);
				openDialog(0, shapeArabicText(26),
						shapeArabicText(532));
				break;
			case 8:
				startEffect(16, false);
				switchScreen(25);
				break;
			case 40:
				startEffect(16, false);
				openDialog(3, shapeArabicText(40),
						shapeArabicText(531));
				break;
			case 62:
				startEffect(16, false);
				saveGame();
				// The engine state is saved only when the cheat view is closed and an engine
				// exists, and always before openEntry receives playerName.
				if (!onPuzzleBoard && canvasEngine != null) {
					canvasEngine.saveState();
				}
				Clock.openUrl(playerName);
				break;
			case 66:
				startEffect(16, false);
				openDialog(5, shapeArabicText(53),
						shapeArabicText(2229));
				break;
			case 68:
				startEffect(16, false);
				switchScreen(26);
				break;
			case 116:
				if (bonusEnabled2) {
					switchScreen(0);
				}

				break;
			
			// Frames 77 to 74 write 3 to 0 into channelIds while the bonus is off. A value that
			// checkSequence rejects stays in the same slot and is overwritten by the next press.
			case 77:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 3;
					if (checkSequence())
						channelIndex++;
				}
				break;
			case 76:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 2;
					if (checkSequence())
						channelIndex++;
				}
				break;
			case 75:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 1;
					if (checkSequence())
						channelIndex++;
				}
				break;
			case 74:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 0;
					if (checkSequence())
						channelIndex++;
				}
				break;
			default:
			}
		}
		if (phase == 6) {
			int key = Clock.pollKey();
			// rowPitch is measured as the distance between frames 31 and 27 in
			// pristineFrames.
			int rowPitch = pristineFrames[32][31][3] - pristineFrames[32][27][3];
			int shift = 0;
			if (key != -1) {
				blinkActive = true;
				repaintCount = 0;
			}
			int oldRow = selectedRow;
			switch (key) {
			case 1:
			case 8:
				// If moveSelectionBack reports true, the list jumps back by rowPitch times
				// (menuItemCount - visibleRows); otherwise it moves one pitch only when the row really changed.
				// Example: pitch 20, menuItemCount 7, visibleRows 3 gives shift = -80.
				boolean wrappedBack = moveSelectionBack(1, true);
				if (wrappedBack) {
					shift -= rowPitch * (menuItemCount - visibleRows);
				} else if (oldRow != selectedRow) {
					shift += rowPitch;
				}
				scrollItems(shift);
				break;

			case 2:
			case 14:
				boolean wrappedForward = moveSelection(1, true);
				if (wrappedForward) {
					shift += rowPitch * (menuItemCount - visibleRows);
				} else if (oldRow != selectedRow) {
					shift -= rowPitch;
				}
				scrollItems(shift);
				break;

			case 5:
			case 11:
				// Confirm pans to the first frame of the currently selected row.
				int frame = menuIds[(menuIndex2 + selectedRow)];
				pressFrame(32, frame);
				break;
			case 7:
				pressFrame(32, 47);
				break;
			case 9:
				pressFrame(32, 48);
				break;
			case 13:
				pressFrame(32, 49);
				break;
			case 15:
				pressFrame(32, 50);
				break;
			case 17:
				pressFrame(32, 46);
				break;
			default:
			}
			highlightItems(32, true);
			setLabel(32, 2, "Press # to Open Cheat");
			if (bonusEnabled2) {
				setFrameValue(32, 2, 18, 1);
			} else {
				setFrameValue(32, 2, 18, 0);
			}
		}
		// Starting from 0, the count rises to 4, and blinking stops on the first repaint where it
		// is already above 3.
		if (phase == 2 && blinkActive) {
			drawEntry(32, false);
			if (repaintCount > 3) {
				blinkActive = false;
			} else {
				repaintCount++;
			}
		}

		if (phase == 4) {
			renderEntities();
		}
	}

	/**
	 * Shifts field 3 of the 33 frames that start at menuIds[0] by delta. For frames whose field 0
	 * is 2, field 13 is switched by whether the new position lies inside frame 12's span, from its
	 * field 3 to field 3 plus field 7. A position exactly on either bound matches neither branch,
	 * so field 13 keeps its old value there.
	 */
	private static void scrollItems(int delta) {
		startEffect(16, false);
		short firstY = getFrameValue(32, 12, 3);
		int lastY = firstY + getFrameValue(32, 12, 7);
		for (int i = 0; i < 33; i++) {
			int newY = getFrameValue(32, menuIds[0] + i, 3)
					+ delta;
			short type = getFrameValue(32, menuIds[0] + i, 0);
			setFrameValue(32, menuIds[0] + i, 3, newY);
			if (type == 2) {
				short oldValue = getFrameValue(32, menuIds[0]
						+ i, 13);
				if (newY < firstY || newY > lastY) {
					if (oldValue == 1) {
						setFrameValue(32, menuIds[0] + i, 13, 0);
					}
				} else {
					if (newY > firstY && newY < lastY) {
						if (oldValue == 0) {
							setFrameValue(32, menuIds[0] + i, 13, 1);
						}
					}
				}
			}
		}
	}

	private void updateLevelList(int phase) {

		if (phase == 0) {
			// Arriving from screen 20 or 5 queues the effect with a delay of 300 instead of
			// starting it at once.
			if (previousScreen == 20 || previousScreen == 5) {
				queueEffect(14, false, 300);
			} else {
				startEffect(14, false);
			}
			initState(38, true, true);
			screenStates[38] = 0;
			resetEntry(38);
			setFlag(38, true);
			screenStates[38] = 1;

			pageRows = new int[30][4];
			frameCounter2 = 0;
			if (groupCounts == null) {
				groupCounts = new int[10];
			}
			// The sprite caches for entries 1 to 5 are refreshed before their frame 0 fields are
			// read below.
			for (int i = 0; i < 5; i++) {
				refreshLayoutCache(i + 1);
			}
			for (int i = 0; i < 5; i++) {
				short value = getFrameValue(i + 1, 0, 15);
				int positives = 0;
				if (getFrameValue(i + 1, 0, 16) > 0) {
					positives++;
				}
				if (getFrameValue(i + 1, 0, 20) > 0) {
					positives++;
				}
				if (getFrameValue(i + 1, 0, 24) > 0) {
					positives++;
				}
				// Example: if field 15 is 12, fields 16 and 24 are positive and field 20 is 0, the
				// group stores 12 and then 2.
				groupCounts[i * 2] = value;
				groupCounts[i * 2 + 1] = positives;
			}
			finishedFlag = false;
			loadPageRows();
			int lastVisited;
			// Leaves lastVisited on the index just before the first unvisited floor. Example:
			// visited flags T, T, F give 1.
			for (lastVisited = 0; lastVisited < floorVisited.length; lastVisited++) {
				if (!floorVisited[lastVisited]) {
					lastVisited--;
					break;
				}
			}
			
			// Each range runs from bases[n] up to but not including ends[n] of OffsetTable; a value
			// in none of the first four ranges selects level 4.
			if (lastVisited >= OffsetTable.bases[0] && lastVisited < OffsetTable.ends[0]) {
				levelNumber = 0;
			} else if (lastVisited >= OffsetTable.bases[1] && lastVisited < OffsetTable.ends[1]) {
				levelNumber = 1;
			} else if (lastVisited >= OffsetTable.bases[2] && lastVisited < OffsetTable.ends[2]) {
				levelNumber = 2;
			} else if (lastVisited >= OffsetTable.bases[3] && lastVisited < OffsetTable.ends[3]) {
				levelNumber = 3;
			} else {
				levelNumber = 4;
			}
			if (levelNumber == -1) {
				levelNumber = 4;
			}
			// Drops back one level when this level is locked or the last item of the previous
			// level (OffsetTable.ends[n-1] - 1) has not been collected.
			if (levelNumber > 0) {
				if (groupUnlocked[levelNumber] == false
						|| collectedItems[OffsetTable.ends[levelNumber - 1] - 1] == false) {
					levelNumber--;
				}
			}
			lastRow = selectedItem = countUnlockedItems();
			initSliderRange();
			updateScrollBar();
			if (guideActive) {
				setFrameValue(38, 30, 9, 3);
				setFrameValue(38, 27, 11, 1);
			}
			updateNavArrows();
			renderEntities();
			blinkActive = true;
		}
		if (phase == 3) {
			screenStates[38] = 2;
			initState(38, false, false);
			setFlag(38, false);
		}
		if (phase == 1) {
			selectedItem = menuIndex2 + selectedRow;
			setFrameValue(38, 3, 17, 397 + levelNumber);
			if (groupUnlocked[levelNumber]) {
				setFrameValue(38, 4, 18, 0);
				int itemId = OffsetTable.bases[levelNumber] + selectedItem;
				// When the floor base plus the selection reaches 105, the lookup uses 104.
				if (itemId == 105) {
					itemId--;
				}
				setFrameValue(38, 8, 9, 0);
				setFrameValue(38, 9, 11, 0);
				setFrameValue(38, 22, 9, 1);
				setFrameValue(38, 22, 8, 1);
				setFrameValue(38, 20, 11, 1);
				setFrameValue(38, 21, 11, 1);
				setFrameValue(38, 16, 9, 1);
				// Visited items with a valid selection enable frames 17 to 19 and clear field 18
				// of frame 16; otherwise those frames get the other values and frame 16 is marked
				// with 1.
				if (floorVisited[itemId] && selectedItem != -1) {
					setFrameValue(38, 17, 9, 0);
					setFrameValue(38, 18, 9, 3);
					setFrameValue(38, 19, 9, 4);
					setFrameValue(38, 16, 18, 0);
				} else {
					setFrameValue(38, 17, 9, 2);
					setFrameValue(38, 18, 9, 2);
					setFrameValue(38, 19, 9, 6);
					setFrameValue(38, 16, 18, 1);
				}

				// Row i occupies frames 26+5i to 30+5i. Field 18 of frame 28+5i is cleared on an
				// unlocked level and set to 1 on a locked one.
				for (int i = 0; i < OffsetTable.starts[levelNumber]; i++) {
					setFrameValue(38, 28 + i * 5, 18, 0);
				}
				updateItemFlags(true);
			} else {
				setFrameValue(38, 4, 18, 1);
				setFrameValue(38, 8, 9, 1);
				setFrameValue(38, 16, 9, 0);
				for (int i = 0; i < OffsetTable.starts[levelNumber]; i++) {
					setFrameValue(38, 28 + i * 5, 18, 1);
				}
				updateItemFlags(true);
			}
			setFrameValue(38, 8, 7, levelNumber + 1);
			refreshTargets(38, !inputLocked);
			int action = findSelectableFrame(38);
			int row = (findFirstSelectable(38) - 28) / 5 + selectedRow;
			// stop at the first active slider sprite and record the cursor position
			for (int i = 0; i < spriteData[38].length; i++) {
				short[] frame = spriteData[38][i];
				if (frame != null) {
					// A frame only qualifies when field 0 is 6, field 13 is not negative, fields
					// 8, 20, 15 and 12 are 1, and field 18 is 0. For field 13 equal to 112, the
					// scan stops only when frame 21's position overlaps the cel from
					// cachedSprites[7]. lastCursor takes dragY, and a negative dragY keeps the
					// scan going.
					if (frame[0] == 6 && frame[13] >= 0) {
						if (frame[0] == 6 && frame[8] == 1 && frame[18] == 0
								&& frame[20] == 1 && frame[15] == 1
								&& frame[12] == 1) {

							sliderHit = false;
							if (sliderHit || frame[13] <= 0
									|| frame[13] == 112) {

								if (frame[13] > 0 && frame[13] == 112) {
									short frameX = getFrameValue(38, 21, 2);
									short frameY = getFrameValue(38, 21, 3);
									SpriteSheet sheet = cachedSprites[7];
									int frameId = sheet.getAnimFrameId(129, 0);
									int frameHeight = sheet.getFrameHeight(frameId);
									int frameWidth = sheet.getFrameWidth(frameId);
									boolean overlapX = (frameX < -1 && frameX
											+ frameWidth > -1);
									boolean overlapY = (frameY >= 0 && frameY - frameHeight < -1);
									sliderHit = overlapX
											&& overlapY;
								}
								if (sliderHit == false) {
									continue;
								}
								sliderHit = true;
								lastCursor = dragY;
								if (dragY < 0) {
									continue;
								}
								break;
							} else {
								lastCursor = dragY;
								if (dragY < 0) {
									continue;
								}
								break;
							}

						}
					}
				}
			}
			
			// In tutorial 1 at step 5, every selection except frame 9
			// returns without acting.
			if (guideActive && gameMode == 1 && guideStep == 5) {
				if (action != 9) {
					return;
				}
			}
			switch (action) {
			case 0:
				startEffect(16, false);
				switchScreen(19);
				break;
			case 3:
				if (!groupUnlocked[levelNumber]) {
					break;
				}
				// The effect plays only when the selected slot differs from the one recorded last
				// time.
				if (lastRow != row) {
					lastRow = row;
					startEffect(16, false);
				}

				setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);
				menuIndex2 = (selectedItem = row) - selectedRow;
				break;
			case 9:
				if (groupUnlocked[levelNumber]) {
					startEffect(16, false);

					if (guideActive) {
						if (guideStep == 5) {
							advanceGuide();
						}
					}
					// The key map and default option are set before switchScreen(4), and newLevelPending
					// is set after it.
					defaultOption = 14;
					loadSteps = boardLoadSteps;
					// The chosen row is the stage the board loads.
					stageInGroup = selectedItem;
					switchScreen(4);
					newLevelPending = true;
				}
				break;
			// Switching level rebuilds pageRows before labels and states are refreshed. It moves
			// the page and row back to 0 before the scroll bar and arrows are redrawn.
			case 21:
				if (levelNumber <= 0) {
					break;
				}
				startEffect(16, false);
				levelNumber--;
				lastRow = selectedItem = countUnlockedItems();
				pageRows = new int[30][4];
				loadPageRows();
				updateItemLabels();
				updateItemStates();
				setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);
				initSliderRange();
				menuIndex2 = 0;
				selectedRow = 0;
				updateScrollBar();
				updateNavArrows();
				break;
			case 22:
				if (levelNumber < 4) {
					startEffect(16, false);
					int maxLevel = levelNumber;
					if (levelNumber < 4) {
						maxLevel = levelNumber + 1;
					}
					// The next level opens when its group is unlocked and the last item of the
					// current level is collected. A highestLevel of 105 overrides this check.
					boolean unlocked = groupUnlocked[maxLevel]
							&& collectedItems[OffsetTable.ends[maxLevel - 1] - 1];
					if (highestLevel == 105) {
						unlocked = true;
					}
					if (unlocked == false) {
						switchScreen(32);
						break;
					}
					levelNumber++;
					lastRow = selectedItem = countUnlockedItems();
					pageRows = new int[30][4];
					loadPageRows();
					updateItemLabels();
					updateItemStates();
					setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);
					initSliderRange();
					menuIndex2 = 0;
					selectedRow = 0;
					updateScrollBar();
					updateNavArrows();
				}
				break;
			default:
			}
		}

		if (phase == 6) {
			int key = -1;
			if ((key = Clock.pollKey()) != -1) {
				blinkActive = true;
				repaintCount = 0;
			}
			// The first row of the current page gets field 9 set to 1 while the key is handled,
			// then 3 afterwards.
			setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);

			switch (key) {
			case 1:
			case 8:
				// Selection moves only outside a tutorial and on an unlocked level.
				if (!guideActive && groupUnlocked[levelNumber]) {
					moveSelectionBack(1, false);
					updateScrollBar();
				}
				break;
			case 2:
			case 14:
				if (!guideActive && groupUnlocked[levelNumber]) {
					moveSelection(1, false);
					updateScrollBar();
				}
				break;
			case 3:
			case 10:
				pressFrame(38, 13);
				updateScrollBar();
				break;
			case 4:
			case 12:
				pressFrame(38, 10);
				updateScrollBar();
				break;
			case 5:
			case 11:
				int itemId = OffsetTable.bases[levelNumber] + selectedItem;
				if (floorVisited[itemId] && selectedItem != -1) {
					pressFrame(38, 16);
				}
				break;
			case 19:
				pressFrame(38, 5);
				break;
			default:
			}
			highlightItems(38, false);
			setFrameValue(38, 30 + menuIndex2 * 5, 9, 3);
		}
		
		if (phase == 2) {
			if (blinkActive) {
				updateItemLabels();
				updateItemStates();
				// These two swap between 0 and 1 with guideActive, so the arrow frames get opposite
				// values in the two modes.
				int notTutorial = guideActive ? 0 : 1;
				int inTutorial = guideActive ? 1 : 0;
				setFrameValue(38, 13, 8, notTutorial);
				setFrameValue(38, 10, 8, notTutorial);
				if (levelNumber > 0) {
					setFrameValue(38, 14, 11, inTutorial);
				}

				setFrameValue(38, 11, 11, inTutorial);
				setFrameValue(38, 5, 8, notTutorial);
				setFrameValue(38, 6, 11, inTutorial);
				if (!guideScreenDrawn) {
					guideScreenDrawn = true;
				}

				drawEntry(38, false);
				// This screen stops blinking only above 4, which allows one more repaint than the
				// menu screen.
				if (repaintCount > 4) {
					blinkActive = false;
				} else {
					repaintCount++;
				}
				if (guideActive) {
					Clock.drawRect(
							Clock.graphics, 0, 0,
							Clock.screenWidth,
							Clock.screenHeight, true);
				}
			}
		}
		if (phase == 4) {
			renderEntities();
			if (!guideActive) {
				startEffect(16, false);
			}
		}
	}

	/**
	 * Copies field 3 of frames 26+5i to 29+5i into pageRows[i] for each of
	 * OffsetTable.starts[levelNumber] rows.
	 */
	private static void loadPageRows() {
		for (int i = 0; i < OffsetTable.starts[levelNumber]; i++) {
			for (int j = 0; j < 4; j++) {
				pageRows[i][j] = pristineFrames[38][26 + i * 5 + j][3];
			}
		}
	}

	private static void updateNavArrows() {
		// At level 4 or above, frames 11 and 10 get 2 and 1; at level 0 or below, frames 14 and 13
		// do; between those, all four are cleared.
		if (levelNumber >= 4) {
			setFrameValue(38, 14, 9, 0);
			setFrameValue(38, 13, 18, 0);
			setFrameValue(38, 11, 9, 2);
			setFrameValue(38, 10, 18, 1);
		} else if (levelNumber <= 0) {
			setFrameValue(38, 14, 9, 2);
			setFrameValue(38, 13, 18, 1);
			setFrameValue(38, 11, 9, 0);
			setFrameValue(38, 10, 18, 0);
		} else {
			setFrameValue(38, 14, 9, 0);
			setFrameValue(38, 13, 18, 0);
			setFrameValue(38, 11, 9, 0);
			setFrameValue(38, 10, 18, 0);
		}

		if (groupUnlocked[levelNumber]) {
			int[] bases = OffsetTable.bases;
		}
	}

	/**
	 * All three flags are cleared first, then set again for rows on screen. A row from rowY to
	 * rowY+rowHeight counts as on screen if it overlaps frame 25's span with its bottom trimmed by
	 * 5. Example: areaY 100 and areaHeight 200 show a row starting at 290 but hide one starting at
	 * 296.
	 */
	private static void updateItemFlags(boolean flag) {
		for (int i = 0; i < OffsetTable.starts[levelNumber]; i++) {
			getFrameValue(38, 25, 2);
			int areaY = getFrameValue(38, 25, 3);
			getFrameValue(38, 25, 6);
			int areaHeight = getFrameValue(38, 25, 7);
			short rowY = getFrameValue(38, 28 + i * 5, 3);
			short rowHeight = getFrameValue(38, 28 + i * 5, 7);
			setFrameValue(38, 28 + i * 5, 9, 0);
			setFrameValue(38, 28 + i * 5, 8, 0);
			setFrameValue(38, 26 + i * 5, 11, 0);
			if (rowY + rowHeight > areaY && rowY < areaY + areaHeight - 5) {
				setFrameValue(38, 28 + i * 5, 9, 1);
				setFrameValue(38, 26 + i * 5, 11, 1);
				if (!guideActive) {
					// Field 8 is turned on only outside a tutorial.
					setFrameValue(38, 28 + i * 5, 8, 1);
				}
			}
		}
	}

	/**
	 * Example: with a floor base of 20 and selectedRow 0, the rows are labelled 21, 22 and so on,
	 * using format text 77.
	 */
	private static void updateItemLabels() {

		int baseId = OffsetTable.bases[levelNumber];
		int itemId = baseId + selectedRow;
		for (int i = 0; i < OffsetTable.starts[levelNumber]; i++) {
			setLabel(38, 30 + i * 5, Clock.formatText(
					shapeArabicText(77), new StringBuffer()
							.append(itemId + i + 1).toString()));
		}
	}

	/**
	 * State 3 marks collected items and 4 marks everything else. Field 11 of frame 29+5i is 0 only
	 * for items that are visited but not collected. Indices of 105 and above are skipped.
	 */
	private static void updateItemStates() {
		int baseId = OffsetTable.bases[levelNumber];
		int itemId = baseId + selectedRow;
		for (int i = 0; i < OffsetTable.starts[levelNumber]; i++) {
			if (itemId + i < 105) {
				int stateId = 4;
				if (!floorVisited[itemId + i]) {
					stateId = 4;
					setFrameValue(38, 29 + i * 5, 11, 1);
				} else {
					setFrameValue(38, 29 + i * 5, 11, 0);
					if (collectedItems[itemId + i]) {
						stateId = 3;
						setFrameValue(38, 29 + i * 5, 11, 1);
					}
				}
				setFrameValue(38, 29 + i * 5, 8, stateId);
			}
		}
	}

	/**
	 * Sums the even slots of groupCounts before the group, adds the odd slots through
	 * countItemsBefore, then adds delta. Example: counts 10,2,8,1 with group 2 and delta 3 give 18
	 * + 3 + 3 = 24.
	 */
	private static int stageMapIndex(int group, int delta) {
		int offset = 0;
		int offset2 = 0;
		for (int i = 0; i < group; i++) {
			offset = offset + groupCounts[i * 2];
		}
		offset2 = offset + countItemsBefore(group);
		offset2 += delta;
		return offset2;
	}

	private static int countItemsBefore(int fromOffset) {
		int offset = 0;

		for (int i = 0; i < fromOffset; i++) {
			offset = offset + groupCounts[i * 2 + 1];
		}

		return offset;
	}

	/**
	 * The thumb moves in proportion to idx / probeDistY; multiplying by 1000 first keeps precision
	 * lost by integer division. Example: length 200, count 7 and idx 3 give 28571 * 3 / 1000 = 85.
	 * The last index of menuIds pins the thumb to the bottom.
	 */
	private static void updateScrollBar() {
		SpriteSheet sheet = cachedSprites[7];
		int frameId = sheet.getAnimFrameId(129, 0);
		int thumbHeight = sheet.getFrameHeight(frameId);
		int scrollY = getFrameValue(38, 24, 3);
		int length = getFrameValue(38, 24, 7) - thumbHeight;
		int idx = menuIndex2 + selectedRow;
		int count = menuItemCount;

		int thumbOffset = (length * 1000 / count * idx) / 1000;
		if (idx == menuIds.length - 1) {
			setFrameValue(38, 21, 3, scrollY + length - 1);
		} else {
			setFrameValue(38, 21, 3, scrollY + thumbOffset + 1);
		}
	}

	/**
	 * Returns the number of collected items in the level's floor range, and 0 if there are none.
	 * When that number equals OffsetTable.starts, the result is one less, so it stays a valid row
	 * index.
	 * Example: with 10 rows, 3 collected gives 3, and all 10 collected gives 9.
	 */
	private static int countUnlockedItems() {
		int count = -1;

		for (int k = OffsetTable.bases[levelNumber]; k < OffsetTable.ends[levelNumber]; k++) {
			if (collectedItems[k]) {
				count++;
			}
		}

		if (count == -1) {
			return 0;
		}
		if (count != OffsetTable.starts[levelNumber] - 1)
			count++;
		else
			return count;
		return count;
	}

/**
 * Runs a set of static screen handlers for a menu-driven game, backed by shared static state. Each
 * update method takes an action code. 0 builds its screen and 3 tears it down. 1 acts on the frame
 * the player selected. 6 handles key presses, 2 paints, and 4 and 5 resume or hide. The menu
 * screens share menuIds, menuIndex2 and selectedRow as a cursor over their items. The text screen
 * and advanceText share pageStart, pageTotal, pageCursor and the sub-page counters to step through
 * prefixed text entries. showNewDistrict is the public entry that checks the camera mode, centres
 * the camera on a level's object and opens the next screen.
 */

    /**
     * Picks the slider's frame ids by levelNumber: every list starts at 28 and steps by 5, with
     * 10, 17, 24, 26 or 28 entries for levels 0 to 4. Any other level keeps the previous menuIds.
     * It then sets a two-row page range and maps selectedItem onto menuIndex2 and selectedRow.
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
        int count = menuIds.length;
        setPageRange(2, count);
        menuIndex2 = selectedItem;
        // The cursor is kept so that menuIndex2 + selectedRow lands on the chosen item. For
        // selectedItem 5 with 10 items this gives 1 + 4 = 5. For selectedItem 12 it is clamped
        // to 1 + 8 = 9, the last item. Indexes 0 and 1 leave menuIndex2 as selectedItem and do
        // not touch selectedRow.
        if (menuIndex2 > 1 && menuIndex2 < count) {

            menuIndex2 = 1;
            selectedRow = selectedItem - 1;

        } else if (menuIndex2 > count - 1) {
            menuIndex2 = 1;
            selectedRow = count - 1 - 1;
        }

    }

    /**
     * City info on layout 28: setup and teardown only, with selection result 0 leading to screen
     * 19.
     */
    private static void updateCityInfo(int action) {
        int res;


        // The state reads 0 while the entries are reset and refreshed, and 1 once they are ready.
        if (action == 0) {
            initState(28, true, true);
            screenStates[28] = 0;


            resetEntry(28);
            setFlag(28, true);
            screenStates[28] = 1;

        }

        if (action == 3) {
            screenStates[28] = 2;
            initState(28, false, false);
            setFlag(28, false);

            redraw = false;

        }


        if (action == 1) {
            // Targets are refreshed as enabled only while input is not locked; findSelectableFrame
            // returns the id of the chosen frame.
            refreshTargets(28, !inputLocked);
            res = findSelectableFrame(28);
            switch (res) {
                case 0:
                    switchScreen(19);
                    break;
            }

        }

        // Keys 5/11 and 19 press the OK button (frame 3), as the pointer does.
        if (action == 6) {
            res = Clock.pollKey();
            if (res == 5 || res == 11 || res == 19) {
                pressFrame(28, 3);
            }
        }

        if (action == 2) {
            drawEntry(28, false);

        }

    }

    /**
     * Paged story dialogue on layout 21. Setup reads entry pageStart, strips its numeric prefix,
     * wraps the rest and shows the first slice. Action 1 steps through slices and entries via
     * advanceText, action 6 maps keys to frames, and actions 2 and 4 paint.
     */
    private static void updateDialogueScreen(int action) {
        int res;


        if (action == 0) {
            // Sprite 4 is loaded here and removed again on teardown, so the two actions must stay
            // paired.
            ensureSprite(4);
            initState(21, true, true);
            screenStates[21] = 0;


            resetEntry(21);
            setFlag(21, true);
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


            String shown = currentText;
            // Values 6, 7 and 8 of frame 2 hold the text box's font, width and height.
            short boxFont = getFrameValue(21, 2, 6);
            short boxWidth = getFrameValue(21, 2, 7);
            short boxHeight = getFrameValue(21, 2, 8);
            // Row capacity in font cells for the box width; slices of the text are cut at
            // multiples of it.
            int rowCapacity = computeRowCapacity(boxWidth);
            short[] wrapped = fontSheets[1].wrapText(currentText, boxFont, false);
            System.arraycopy(wrapped, 0, pageOffsets, 0, wrapped.length);
            // Counts the extra sub-pages needed. With capacity 10 and pageOffsets[0] of 25, the
            // loop runs twice, since 10 < 25 and 20 < 25 but 30 is not, so pageOffset ends at 2.
            // The shown text is cut at the first break; text that fits keeps shown as the whole
            // string.
            while (rowCapacity * (pageOffset + 1) < pageOffsets[0]) {

                shown = currentText.substring(0, SpriteSheet.findBreak(pageOffsets, rowCapacity));
                pageOffset++;
            }

            setLabel(21, 2, "" + shown);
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
            setFlag(21, false);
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
            

            // Effect 10 is delayed 600 in a tutorial at step 0 and 200 otherwise.
            // pageDirty is cleared only when the effect is queued.
            if (isPlaying) {
                if (pageDirty) {
                    if (guideStep != 2) {
                        if (guideActive && guideStep == 0) {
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
                        short boxWidth = getFrameValue(21, 2, 7);
                        short boxHeight = getFrameValue(21, 2, 8);
                        int rowCapacity = computeRowCapacity(boxWidth);
                        pageOffset--;
                        pageSubOffset++;
                        // With capacity 10 and pageOffset 2, the first press shows text from the
                        // break near 10 to the break near 20. The second press brings pageOffset
                        // to 0, so the slice starting near 20 runs to the end of the text.
                        int sliceStart = rowCapacity * pageSubOffset;
                        int sliceEnd = SpriteSheet.findBreak(pageOffsets, rowCapacity * (1 + pageSubOffset));
                        if (pageOffset == 0) {

                            sliceEnd = currentText.length();
                        }
                        // The slice start is also snapped to a break, so each slice begins where
                        // the previous one was cut.
                        String slice = currentText.substring(SpriteSheet.findBreak(pageOffsets, sliceStart), sliceEnd);


                        setLabel(21, 2, "" + slice);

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
            int key = Clock.pollKey();
            if (isPlaying) {
                switch (key) {
                    case 5:
                    case 11:
                        pressFrame(21, 6);
                        break;


                    case 18:

                        pressFrame(21, 8);
                        break;


                }
            }
        }
        if (action == 2) {
            // Entities are redrawn only while the board's tap marker runs; the screen itself only
            // while isPlaying.
            if (BattleBoard.effectActive)
                renderEntities();

            if (isPlaying)
                drawEntry(21, false);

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


            String shown = currentText;
            short boxFont = getFrameValue(21, 2, 6);
            short boxWidth = getFrameValue(21, 2, 7);
            short boxHeight = getFrameValue(21, 2, 8);
            int rowCapacity = computeRowCapacity(boxWidth);
            short[] wrapped = fontSheets[1].wrapText(currentText, boxFont, false);
            System.arraycopy(wrapped, 0, pageOffsets, 0, wrapped.length);

            while (rowCapacity * (pageOffset + 1) < pageOffsets[0]) {

                shown = currentText.substring(0, SpriteSheet.findBreak(pageOffsets, rowCapacity));
                pageOffset++;
            }
            setLabel(21, 2, "" + shown);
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
        // A resumable menu goes to screen 33 with chapterCardPage 1. Otherwise a nonzero level goes
        // through showNewDistrict, and level 0 returns to screen 19, starting game mode 1 when
        // gameMode is 0.
        if (MenuState.menuOpen) {


            if (gameState.resumable) {
                chapterCardPage = 1;

                switchScreen(33);
            } else {


                if (levelNumber != 0) {
                    showNewDistrict(levelNumber);
                } else {
                    switchScreen(19);
                    if (gameMode == 0)
                        startGuide(1);
                }
            }
        }
         else if (MenuState.dialogueToBriefing) {
            // Closing menus apply the action stored in selectedQuest instead of changing screens.
            gameState.applyAction(selectedQuest);

        } else {

            // Passes the current state id back to setState before returning to screen 19.
            int id = gameState.getState();
            gameState.setState(id);


            // In tutorial 1 at step 11, tutorial 1 is marked done.
            if (guideActive && gameMode == 1 && guideStep == 11) {
                finishGuide(1);
            }

            switchScreen(19);
            if (autoSave)
                startGuide(2);
        }
    }

    // how many font cells fit into the given width
    private static int computeRowCapacity(int width) {
        // Integer division by the cell width plus height: a width of 140 with cells 6 by 8 gives
        // 140 / 14 = 10. A width below one cell sum gives 0.
        return (width / (fontSheets[1].getLineSpacing() + fontSheets[1].getLineHeight()));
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
     * Sound options on layout 40 with two toggles: frame 8 flips animOn and frame 109 flips
     * effectReady, each followed by updatePlayback.
     */
    private static void updateSoundOptions(int action) {
        int res;


        if (action == 3) {
            screenStates[40] = 2;
            initState(40, false, false);
            setFlag(40, false);

            redraw = false;

        }

        if (action == 0) {

            // Two items, both on one page, so menuIndex2 alone selects between them.
            menuIds = new int[]{12, 6};
            setPageRange(menuIds.length, menuIds.length);


            initState(40, true, true);
            screenStates[40] = 0;

            resetEntry(40);
            setFlag(40, true);
            screenStates[40] = 1;

        }

        if (action == 1) {

            // While an exit is requested the menu bars slide out; otherwise they slide in,
            // but only when input is not locked.
            if (exitRequested) {
                decayTimersA();
                updateBarOffsets(false);

            } else {
                if (!inputLocked) {
                    decayTimersA();
                    updateBarOffsets(true);
                }
            }

            refreshTargets(40, !inputLocked);
            res = findSelectableFrame(40);

            switch (res) {
                case 0:
                    startEffect(16, false);
                    // Result 0 returns to whatever screen previousScreen holds.
                    switchScreen(previousScreen);
                    break;
                case 8:
                    animOn = !animOn;
                    if (animOn) {
                        // Switching animOn on resets the options and queues effect 16 after 100;
                        // switching it off just updates playback.
                        stopPlayback();
                        queueEffect(16, false, 100);
                    }
                    updatePlayback();
                    break;


                case 109:
                    effectReady = !effectReady;
                    // Switching effectReady off resets the options and requeues effect 16 if
                    // animOn is set. Switching it on applies effect 5 unless the screen is hidden.
                    if (!effectReady) {
                        stopPlayback();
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
            int key = Clock.pollKey();
            switch (key) {
                case 5:
                case 11:
                    // Confirm keys pan to the frame of the highlighted item, menuIds[menuIndex2 +
                    // selectedRow].
                    int sel = menuIndex2 + selectedRow;
                    pressFrame(40, menuIds[sel]);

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
                    pressFrame(40, 17);

                    break;
            }
            highlightItems(40, false);
            setFrameValue(40, 11 - 6 * (menuIndex2), 9, 3);
        }

        if (action == 2) {

            renderEntities();
            drawEntry(40, false);
            // Each toggle shows one of two frames plus an "I" or "0" marker, chosen from the
            // current flag on every paint.
            if (effectReady) {

                drawFrameAtOrigin(40, 14);
                drawText("I", 40, 15);
            } else {

                drawFrameAtOrigin(40, 13);
                drawText("0", 40, 16);
            }

            if (animOn) {

                drawFrameAtOrigin(40, 8);
                drawText("I", 40, 10);
            } else {

                drawFrameAtOrigin(40, 7);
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
     * Help or about choice on layout 42 with three exits: result 0 goes to screen 22, 38 to screen
     * 18 and 39 to screen 15, each after effect 16.
     */
    private static void updateHelpAboutMenu(int action) {
        int res;


        if (action == 3) {
            screenStates[42] = 2;
            initState(42, false, false);
            setFlag(42, false);

            redraw = false;

        }
        if (action == 0) {
           menuIds = new int[]{3, 9};
            setPageRange(2,menuIds.length);
            initState(42, true, true);
            screenStates[42] = 0;

            resetEntry(42);
            setFlag(42, true);
            screenStates[42] = 1;




        }

        if (action == 1) {

            if (exitRequested) {
                decayTimersA();
                updateBarOffsets(false);

            } else {
                if (!inputLocked) {
                    decayTimersA();
                    updateBarOffsets(true);
                }
            }

            refreshTargets(42, !inputLocked);
            res = findSelectableFrame(42);

            switch (res) {
                case 0:
                    startEffect(16, false);
                    switchScreen(22);
                    break;
                case 38:

                    startEffect(16, false);
                    switchScreen(18);

                    break;
                case 39:
                    startEffect(16, false);
                    switchScreen(15);
                    break;
            }

        }



        if (action == 6) {
            int key = Clock.pollKey();
            switch (key) {
                case 5:
                case 11:
                    int sel = menuIndex2 + selectedRow;
                    pressFrame(42, menuIds[sel]);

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
                    pressFrame(42, 11);

                    break;
            }
            highlightItems(42, false);

        }

        if (action == 2) {

            renderEntities();
            drawEntry(42, false);


        }

        if (action == 4) {
            hidden = false;
        }

        if (action == 5) {
            hidden = true;
        }

    }

    /**
     * Quest prompt on layout 44: setup takes two text entries chosen by gameState.menuCode and then
     * sets the code to -1. Unlike the other menus, left and right keys move the cursor here.
     */
    private static void updateQuestPrompt(int action) {
        int res;
        if (action == 0) {
            menuIds = new int[]{6, 10};
            setPageRange(menuIds.length, menuIds.length);

            initState(44, true, true);
            screenStates[44] = 0;

            resetEntry(44);
            setFlag(44, true);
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
            setFlag(44, false);
            redraw = false;

        }

        if (action == 1) {

            if (exitRequested) {
                decayTimersA();
                updateBarOffsets(false);

            } else {
                if (!inputLocked) {
                    decayTimersA();
                    updateBarOffsets(true);
                }
            }

            refreshTargets(44, !inputLocked);
            res = findSelectableFrame(44);

            switch (res) {
                case 9:
                    // Both results return to screen 19; result 9 also sets MenuState.promptResult to
                    // 1 instead of playing the effect.
                    MenuState.promptResult = 1;
                    switchScreen(19);
                    break;
                case 10:
                    startEffect(16, false);
                    switchScreen(19);
                    break;
            }

        }

        if (action == 6) {
            int key = Clock.pollKey();
            switch (key) {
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
                    pressFrame(44, menuIds[sel]);

                    break;
            }
            highlightItems(44, false);
        }

        if (action == 2) {

            drawEntry(44, false);

        }

        if (action == 4) {


            renderEntities();
        }

    }

    /**
     * Building upgraded, on layout 45. Setup reads canvasEngine.dragged, activates its kind,
     * then clears it and the game state and saves the game and layout. The reads at the top must
     * therefore stay before the null assignment.
     */
    private static void updateBuildingUpgraded(int action) {
        int res;
        if (action == 0) {
            initState(45, true, true);
            screenStates[45] = 0;

            resetEntry(45);
            setFlag(45, true);
            screenStates[45] = 1;
            // The flag and the text index both use typeId % 100; for example, typeId 203 uses
            // flag 3 and text 564 + 3 = 567. An unset flag hides frame 9 and zeroes value 18 of
            // frame 8.
            if (!canvasEngine.flags[(canvasEngine.dragged.typeId % 100)]) {
                setFrameValue(45, 9, 8, 0);
                setFrameValue(45, 9, 9, 0);
                setFrameValue(45, 8, 18, 0);
            }

            setLabel(45, 2, Clock.formatText(shapeArabicText(562), shapeArabicText(564 + (canvasEngine.dragged.typeId % 100))));
            

            // upgradeStructures gets the full typeId, not the reduced index.
            canvasEngine.upgradeStructures(canvasEngine.dragged.typeId);
            canvasEngine.dragged = null;

            gameState.clearState();

            saveGame();
            canvasEngine.saveState();
        }



        if (action == 3) {
            screenStates[45] = 2;
            initState(45, false, false);
            setFlag(45, false);
            redraw = false;

        }

        if (action == 1) {

            if (exitRequested) {
                decayTimersA();
                updateBarOffsets(false);

            } else {
                if (!inputLocked) {
                    decayTimersA();
                    updateBarOffsets(true);
                }
            }

            refreshTargets(45, !inputLocked);
            res = findSelectableFrame(45);

            switch (res) {
                case 0:
                    // The unit is cleared again in case one was selected after setup.
                    canvasEngine.dragged = null;
                    switchScreen(19);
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
            int key = Clock.pollKey();
            switch (key) {
                case 5:
                case 11:
                    pressFrame(45, 9);

                    break;
            }
        }
        if (action == 2) {

            renderEntities();
            drawEntry(45, false);


        }

    }

    /**
     * New district, reusing layout 45 with different content: value 17 of frame 1 becomes 159, the
     * text comes from 526 + lastOpenDistrict, and frame 5 is hidden. Teardown here does not clear redraw.
     */
    private static void updateNewDistrict(int action) {


        if (action == 0) {
            initState(45, true, true);
            screenStates[45] = 0;

            resetEntry(45);
            setFlag(45, true);
            screenStates[45] = 1;
            setFrameValue(45, 1, 17, 159);
            setLabel(45, 2, shapeArabicText(526 + lastOpenDistrict));
            setFrameValue(45, 5, 8, 0);
            setFrameValue(45, 5, 9, 0);

        }



        if (action == 3) {
            screenStates[45] = 2;
            initState(45, false, false);
            setFlag(45, false);

        }

        if (action == 1) {
            refreshTargets(45, !inputLocked);
            int res = findSelectableFrame(45);

            switch (res) {
                case 0:
                    switchScreen(19);
                    break;
                case 9:
                    startEffect(16, false);
                    // lastOpenDistrict stops at 4. For slot 2, kind-6 objects in phase 2 are reset and it
                    // becomes 3; at 4 nothing is reset.
                    if (lastOpenDistrict < 4) {
                        canvasEngine.resetLocked(lastOpenDistrict);
                        lastOpenDistrict++;
                    }
                    // Level 0 never marks a group as unlocked.
                    if (levelNumber != 0)
                        groupUnlocked[levelNumber] = true;

                    // Zones are refreshed at cityMapCols, cityMapRows before the blocked cells are rebuilt
                    // and screen 19 is shown.
                    canvasEngine.refreshLayout(cityMapCols, cityMapRows, false);
                    canvasEngine.setupBlockedCells();

                    switchScreen(19);
                    break;
            }

        }

        if (action == 6) {
            int key = Clock.pollKey();
            switch (key) {
                case 5:
                case 11:
                    pressFrame(45, 9);
                    break;
                case 19:
                    pressFrame(45, 5);
                    break;
            }
        }
        if (action == 2) {

            renderEntities();
            drawEntry(45, false);


        }

    }

    /**
     * Accepts the level only when cityFloor matches it. It then centres the camera on the level's
     * object, if one exists, and opens screen 29 with effect 16.
     */
    public static void showNewDistrict(int kind) {
        // Level 1 expects mode 1, every other level mode 0.
        final int expectedMode = (kind == 1) ? 1 : 0;

        // On a mismatch it shows screen 4 with the empty key map and default option 19, flags the
        // rejection and leaves the camera alone.
        if (cityFloor != expectedMode) {
            defaultOption = 19;
            loadSteps = CITY_RELOAD_STEPS;
            switchScreen(4);
            pendingReset = true;
            return;
        }

        // Find the object of type 600 that belongs to this level
        MapObject selector = null;
        // Only the first 500 unit slots are scanned and the first match wins; with no match the
        // camera stays put, but screen 29 still opens.
        for (int i = 0; i < 500; i++) {
            if (BattleBoard.objects[i] != null &&
                    BattleBoard.objects[i].itemGroup == 600 &&
                    BattleBoard.objects[i].frameIndex == kind) {
                selector = BattleBoard.objects[i];
                break;
            }
        }

        if (selector != null) {
            // Move the camera onto the selected level's object
            int targetX = selector.posX;
            // The target is raised by half the screen height; posY 400 with height 240 gives 400 -
            // 120 = 280.
            int targetY = selector.posY - (Clock.screenHeight >> 1);
            setCamera(targetX, targetY);
        }

        startEffect(16, false);
        switchScreen(29);
    }

/*
 * Drives the game's menu screens, its two guided tutorials and the platform lifecycle callbacks,
 * using static state that all of these share. Each screen handler takes a phase number. Phase 0
 * opens its entry and phase 3 closes it. Phase 1 acts on the frame picked by findSelectableFrame,
 * phase 6 maps polled keys onto pressFrame, and phase 2 redraws. Handlers change screen through
 * switchScreen. Sprite frame tables are loaded into spriteData/pristineFrames/labels slots and freed by
 * refreshLayoutCache. The hide, show, pause and resume callbacks stop sound channels and force a
 * redraw.
 */

	/**
	 * Currency exchange on layout 46: each step up in draftCount costs 1000 from draftBonus, and
	 * each step down adds 1000 back.
	 */
	private static void updateExchangeScreen(int phase)
	{
		if (phase == 0)
		{
			initState(46, true, true);
			screenStates[46] = 0;
			resetEntry(46);
			setFlag(46, true);
			screenStates[46] = 1;
			// Start the drafts from the committed values, so backing out with frame 0 leaves
			// bonusHundreds and bonusThousands unchanged.
			draftCount = bonusHundreds;
			draftBonus = bonusThousands;
			exchangeCursor = 0;
			updateExchangeCursor();
			renderEntities();
			setLabel(46, 29, "1");
			setLabel(46, 32, "= 1000");
		}
		if (phase == 3)
		{
			screenStates[46] = 2;
			initState(46, false, false);
			setFlag(46, false);
			overlayActive = false;
		}
		if (phase == 1)
		{
			refreshTargets(46, !inputLocked);
			setLabel(46, 8, new StringBuffer().append("").append(draftCount).toString());
			// Caps the displayed bonus at six digits as it is written as text.
			setLabel(46, 18, new StringBuffer().append("").append(draftBonus > 999999 ? 999999 : draftBonus).toString());
			// The confirm frames get greyed values whenever either draft still equals its
			// committed value.
			if (draftCount == bonusHundreds || draftBonus == bonusThousands)
			{
				setFrameValue(46, 25, 9, 2);
				setFrameValue(46, 26, 9, 2);
				setFrameValue(46, 28, 9, 6);
				setFrameValue(46, 27, 18, 1);
			}
			else
			{
				setFrameValue(46, 25, 9, 0);
				setFrameValue(46, 26, 9, 3);
				setFrameValue(46, 28, 9, 9);
				setFrameValue(46, 27, 18, 0);
			}
			// With no count left to convert, the frames for lowering the count are greyed.
			if (draftCount <= 0)
			{
				setFrameValue(46, 14, 9, 2);
				setFrameValue(46, 12, 18, 1);
				setFrameValue(46, 24, 9, 2);
				setFrameValue(46, 22, 18, 1);
			}
			else
			{
				setFrameValue(46, 14, 9, 0);
				setFrameValue(46, 12, 18, 0);
				setFrameValue(46, 24, 9, 0);
				setFrameValue(46, 22, 18, 0);
			}
			// Below 1000 there is not enough bonus for another step up, so those frames are
			// greyed.
			if (draftBonus < 1000)
			{
				setFrameValue(46, 11, 9, 2);
				setFrameValue(46, 9, 18, 1);
				setFrameValue(46, 21, 9, 2);
				setFrameValue(46, 19, 18, 1);
			}
			else
			{
				setFrameValue(46, 11, 9, 0);
				setFrameValue(46, 9, 18, 0);
				setFrameValue(46, 21, 9, 0);
				setFrameValue(46, 19, 18, 0);
			}
			switch (findSelectableFrame(46))
			{
				case 0:
					playEffect(16);
					switchScreen(previousScreen);
					break;
				case 9:
					// Commits only when both drafts differ from the committed values. A lower new
					// count plays effect 24 and any other change plays effect 16, before moving to
					// screen 19.
					if (draftCount != bonusHundreds && draftBonus != bonusThousands)
					{
						if (draftCount < bonusHundreds)
							startEffect(24, false);
						else
							startEffect(16, false);
						bonusHundreds = draftCount;
						bonusThousands = draftBonus;
						switchScreen(19);
					}
					break;
				// Frames 25 and 28 both turn one count into 1000 bonus, e.g. count 3 and bonus 500
				// become count 2 and bonus 1500.
				case 25:
					if (draftCount > 0)
					{
						startEffect(16, false);
						draftCount--;
						draftBonus += 1000;
					}
					break;
				// Frames 26 and 27 both buy one count for 1000 bonus; the check stops draftBonus
				// going negative.
				case 26:
					if (draftBonus - 1000 >= 0)
					{
						startEffect(16, false);
						draftCount++;
						draftBonus -= 1000;
					}
					break;
				case 27:
					if (draftBonus - 1000 >= 0)
					{
						startEffect(16, false);
						draftCount++;
						draftBonus -= 1000;
					}
					break;
				case 28:
					if (draftCount > 0)
					{
						startEffect(16, false);
						draftCount--;
						draftBonus += 1000;
					}
					break;
				default:
					break;
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 1:
				case 8:
					// Effect 16 plays only if the cursor can actually move; the clamp then keeps
					// it at 0.
					if (exchangeCursor != 0)
						startEffect(16, false);
					if (--exchangeCursor < 0)
						exchangeCursor = 0;
					updateExchangeCursor();
					break;
				case 2:
				case 14:
					if (exchangeCursor != 1)
						startEffect(16, false);
					if (++exchangeCursor > 1)
						exchangeCursor = 1;
					updateExchangeCursor();
					break;
				// Horizontal keys forward to the frame for the row under the cursor, so the phase
				// 1 handling runs through the same selection path as a pointer tap.
				case 3:
				case 10:
					switch (exchangeCursor)
					{
						case 0:
							pressFrame(46, 12);
							break;
						case 1:
							pressFrame(46, 19);
							break;
					}
					break;
				case 4:
				case 12:
					switch (exchangeCursor)
					{
						case 0:
							pressFrame(46, 9);
							break;
						case 1:
							pressFrame(46, 22);
							break;
					}
					break;
				case 5:
				case 11:
					pressFrame(46, 27);
					break;
				case 19:
					pressFrame(46, 2);
					break;
			}
		}
		if (phase == 2)
		{
			renderEntities();
			drawEntry(46, false);
		}
		if (phase == 4)
		{
			renderEntities();
			playEffect(16);
		}
	}

	/**
	 * Swaps frame values between frames 5/15 and 7/17 so only the row at exchangeCursor looks
	 * highlighted; any cursor value other than 0 or 1 changes nothing.
	 */
	private static void updateExchangeCursor()
	{
		switch (exchangeCursor)
		{
			case 0:
				setFrameValue(46, 5, 11, 1);
				setFrameValue(46, 15, 11, 0);
				setFrameValue(46, 7, 9, 3);
				setFrameValue(46, 17, 9, 1);
				break;
			case 1:
				setFrameValue(46, 5, 11, 0);
				setFrameValue(46, 15, 11, 1);
				setFrameValue(46, 7, 9, 1);
				setFrameValue(46, 17, 9, 3);
				break;
		}
	}

	/**
	 * Opens layout 48 for guided tutorial mode and records the start time that advanceGuide measures
	 * from. Mode 1 shows the animated frame without the header. Mode 2 locks controls, centres the
	 * camera on the focused entity and aims the cursor at it.
	 */
	private static void startGuide(int mode)
	{
		blinkPhase = 0;
		initState(48, true, true);
		restoreFrames(48);
		gameMode = mode;
		guideActive = true;
		guideStepTime = System.currentTimeMillis();
		startEffect(10, false);
		switch (gameMode)
		{
			case 1:
				showGuideMessage(false);
				showGuidePointer(true, 3, 24, 175);
				break;
			case 2:
			{
				controlsEnabled = false;
				MapObject entity = BattleBoard.objects[BattleBoard.lastSlot];
				// Subtracting half the screen size puts the entity's position at the screen
				// centre.
				setCamera(entity.posX - Clock.screenWidth / 2, entity.posY - Clock.screenHeight / 2);
				int width = entity.canvas.getFrameWidth(0);
				int height = entity.canvas.getFrameHeight(0);
				// The target lies half a frame width right of the entity and half a frame height
				// above it, e.g. x 100 with width 32 gives focusX 116.
				focusX = entity.posX + (width >> 1);
				focusY = entity.posY - (height >> 1);
				mode = 0;
				cursorVisible = true;
				messageId = 6252;
				showGuideMessage(true);
				showGuidePointer(false, 3, 24, 175);
				hasBonus = true;
				break;
			}
		}
	}

	/**
	 * Ends the running guided tutorial and marks the given one done. Tutorial 1 marks the player as
	 * in game and saves at once; tutorial 2 returns control and clears the target to -1 on every
	 * axis.
	 */
	public static void finishGuide(int guide)
	{
		guideActive = false;
		stageDone[guide] = true;
		guideScreenDrawn = false;
		switch (gameMode)
		{
			case 1:
				inGame = true;
				saveGame();
				break;
			case 2:
				controlsEnabled = true;
				hasBonus = false;
				autoSave = false;
				mode = -1;
				focusX = -1;
				focusY = -1;
				setFrameValue(48, 6, 8, 1);
				break;
		}
	}

	public static boolean isGuideDone()
	{
		// The null and -1 checks come first, so stageDone is never indexed before a mode is set.
		return (stageDone != null && gameMode != -1 && stageDone[gameMode]);
	}

	/**
	 * Call repeatedly; it acts at most once per 100 ms, measured from the time set in
	 * startGuide or the last step.
	 */
	public static void advanceGuide()
	{
		if (guideStepTime + 100L < System.currentTimeMillis())
		{
			guideStep++;
			guideStepTime = System.currentTimeMillis();
			guideScreenDrawn = false;
			if (guideStep == 0)
				queueEffect(10, false, 600);
			// Because this is an if/else-if chain, guideStep 0 schedules a delayed effect, 2
			// schedules a longer delayed one and 3 plays effect 16 at once.
			if (guideStep == 2)
				queueEffect(10, false, 800);
			else if (guideStep == 3)
				startEffect(16, false);
		}
	}

	/**
	 * Shows or hides the header frames of entry 48 by writing 1 or 0 into their fields. While
	 * visible it refreshes the message text, and a select key picks frame 6.
	 */
	private static void showGuideMessage(boolean visible)
	{
		int value = visible ? 1 : 0;
		setFrameValue(48, 1, 11, value);
		setFrameValue(48, 2, 18, value);
		if (visible)
		{
			setLabel(48, 3, shapeArabicText(messageId));
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					pressFrame(48, 6);
					break;
			}
		}
		setFrameValue(48, 3, 18, value);
		setFrameValue(48, 6, 9, value);
		if (guideStep == 3)
			renderEntities();
	}

	/**
	 * Positions frame 7 of entry 48 at x, y and offsets its animation number by 145, so animation
	 * 3 gives 148; the visible flag goes into field 11.
	 */
	private static void showGuidePointer(boolean visible, int animation, int x, int y)
	{
		int value = visible ? 1 : 0;
		setFrameValue(48, 7, 2, x);
		setFrameValue(48, 7, 3, y);
		setFrameValue(48, 7, 8, animation + 145);
		setFrameValue(48, 7, 11, value);
	}

	/**
	 * Chapter start card on layout 11. It shows chapterNumber as text, and picking frame 9 restarts
	 * the level that gameState reports.
	 */
	private static void updateChapterStart(int phase)
	{
		if (phase == 0)
		{
			// A one-item list, so the page range is 1 by 1.
			setPageRange(1, (menuIds = new int[] {7}).length);
			initState(11, true, true);
			screenStates[11] = 0;
			resetEntry(11);
			setFlag(11, true);
			screenStates[11] = 1;
			setLabel(11, 3, new StringBuffer().append("").append(chapterNumber).toString());
		}
		if (phase == 1)
		{
			refreshTargets(11, !inputLocked);
			switch (findSelectableFrame(11))
			{
				case 9:
					MenuState.startChapter(gameState.getLevel());
					break;
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					pressFrame(11, 7);
					break;
			}
			highlightAll(11);
		}
		if (phase == 2)
		{
			renderEntities();
			drawEntry(11, false);
		}
		if (phase == 3)
		{
			screenStates[11] = 2;
			initState(11, false, false);
			setFlag(11, false);
			overlayActive = false;
		}
	}

	/**
	 * Stores a one-based slot for the pause screen text, e.g. slot 0 is shown as 1, and opens
	 * screen 33 with chapterCardPage 1.
	 */
	public static void openChapterCard(int slot)
	{
		chapterNumber = slot + 1;
		chapterCardPage = 1;
		switchScreen(33);
	}

	/**
	 * Notice that a puzzle set is locked, on layout 47; confirming with frame 9 plays effect 16 and
	 * moves to screen 23.
	 */
	private static void updateGroupLocked(int phase)
	{
		if (phase == 0)
		{
			setPageRange(1, (menuIds = new int[] {6}).length);
			initState(47, true, true);
			screenStates[47] = 0;
			resetEntry(47);
			setFlag(47, true);
			screenStates[47] = 1;
		}
		if (phase == 1)
		{
			refreshTargets(47, !inputLocked);
			switch (findSelectableFrame(47))
			{
				case 9:
					startEffect(16, false);
					switchScreen(23);
					break;
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					pressFrame(47, 3);
					break;
			}
			highlightItems(47, false);
		}
		if (phase == 2)
		{
			renderEntities();
			drawEntry(47, false);
		}
		if (phase == 3)
		{
			screenStates[47] = 2;
			initState(47, false, false);
			setFlag(47, false);
			overlayActive = false;
		}
	}

	/**
	 * Chapter card on layout 49, with two pages picked by chapterCardPage. Page 1 uses frames 2 to 6
	 * and page 2 uses frames 7 to 10. Field 11 or 18 is set to 0 on the frames of the other
	 * layout.
	 */
	private static void updateChapterCard(int phase)
	{
		if (phase == 0)
		{
			ensureSprite(19);
			initState(49, true, true);
			screenStates[49] = 0;
			resetEntry(49);
			setFlag(49, true);
			screenStates[49] = 1;
			int level = gameState.getLevel();
			setFrameValue(49, 2, 11, (chapterCardPage == 2 ? 0 : 1));
			setFrameValue(49, 3, 11, (chapterCardPage == 2 ? 0 : 1));
			setFrameValue(49, 4, 18, (chapterCardPage == 2 ? 0 : 1));
			setFrameValue(49, 6, 18, (chapterCardPage == 2 ? 0 : 1));
			setFrameValue(49, 7, 11, (chapterCardPage == 1 ? 0 : 1));
			setFrameValue(49, 8, 18, (chapterCardPage == 1 ? 0 : 1));
			setFrameValue(49, 9, 18, (chapterCardPage == 1 ? 0 : 1));
			setFrameValue(49, 10, 18, (chapterCardPage == 1 ? 0 : 1));
			// Level 0 uses fixed text ids; later levels derive ids from the level number.
			if (level == 0)
			{
				if (chapterCardPage == 1)
				{
					setLabel(49, 4, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level).toString());
					setLabel(49, 6, shapeArabicText(10268));
					setFrameValue(49, 3, 7, 2);
				}
				else if (chapterCardPage == 2)
				{
					setLabel(49, 8, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level + 1).toString());
					setLabel(49, 9, shapeArabicText(10277));
					setLabel(49, 10, shapeArabicText(10267));
				}
			}
			else
			{
				int doubled = level << 1;
				if (chapterCardPage == 1)
				{
					int cleared = 0;
					if (gameState.levelCleared)
						cleared = 1;
					// Counts the level as passed when levelCleared is set. Shifting happens after
					// the addition, so level 2 cleared gives text 10268 + 6 - 2 = 10272 and a
					// field value of 4.
					setLabel(49, 4, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level + cleared).toString());
					setLabel(49, 6, shapeArabicText(10268 + ((level + cleared << 1) - 2)));
					setFrameValue(49, 3, 7, 2 + (level + cleared - 1));
				}
				else if (chapterCardPage == 2)
				{
					// Layout 2 names the next level, e.g. level 2 uses text ids 10279 and 10271.
					setLabel(49, 8, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level + 1).toString());
					setLabel(49, 9, shapeArabicText(level + 10277));
					setLabel(49, 10, shapeArabicText(doubled + 10267));
				}
			}
			gliding = false;
			blinkActive = true;
			blinkPhase = 0;
		}
		if (phase == 3)
		{
			screenStates[49] = 2;
			initState(49, false, false);
			setFlag(49, false);
			removeSprite(19);
		}
		if (phase == 1)
		{
			refreshTargets(49, !inputLocked);
			switch (findSelectableFrame(49))
			{
				// Frame 23 continues. Level 0 goes to screen 19 when arpIndex is 2, or else back to
				// layout 1. An uncleared level steps from layout 1 to 2 and then restarts the
				// level. A cleared level sets hasItems and opens screen 11.
				case 23:
				{
					playEffect(16);
					int level = gameState.getLevel();
					if (level == 0)
					{
						if (arpIndex == 2)
						{
							switchScreen(19);
							arpIndex = 3;
						}
						else
						{
							chapterCardPage = 1;
							switchScreen(33);
						}
					}
					else if (!gameState.levelCleared)
					{
						if (chapterCardPage == 1)
						{
							chapterCardPage = 2;
							switchScreen(33);
						}
						else
						{
							chapterCardPage = 0;
							level = gameState.getLevel();
							MenuState.startChapter(level);
						}
					}
					else
					{
						hasItems = true;
						switchScreen(11);
					}
					break;
				}
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					pressFrame(49, 11);
					break;
			}
		}
		if (phase == 2)
		{
			drawEntry(49, false);
			blinkActive = false;
			short clipX;
			short clipY;
			short clipWidth;
			short clipHeight;
			// The clip rectangle is read from fields 2, 3, 6 and 7 of the text frame in the active
			// layout.
			if (chapterCardPage == 1)
			{
				clipX = getFrameValue(49, 6, 2);
				clipY = getFrameValue(49, 6, 3);
				clipWidth = getFrameValue(49, 6, 6);
				clipHeight = getFrameValue(49, 6, 7);
			}
			else
			{
				clipX = getFrameValue(49, 10, 2);
				clipY = getFrameValue(49, 10, 3);
				clipWidth = getFrameValue(49, 10, 6);
				clipHeight = getFrameValue(49, 10, 7);
			}
			// redraw only the text area, then restore the full-screen clip
			Clock.setClip(Clock.graphics, clipX, clipY, clipWidth, clipHeight, true);
			drawEntry(49, false);
			Clock.setClip(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
		}
		if (phase == 4)
			drawEntry(49, false);
	}

	/**
	 * Sound question on layout 16. Phase 0 needs splashSheet to be non-null, because it releases it
	 * before dropping the reference.
	 */
	private static void updateSoundQuestion(int phase)
	{
		if (phase == 0)
		{
			splashSheet.release();
			splashSheet = null;
			flags[1] = 1;
			animOn = false;
			effectReady = false;
			initState(16, true, true);
			screenStates[16] = 0;
			resetEntry(16);
			setFlag(16, true);
			screenStates[16] = 1;
			Clock.clearKeys();
			// Key mappings are set again here, after the keys are cleared.
			initKeyMappings();
			setPageRange((menuIds = new int[] {9, 10}).length, menuIds.length);
		}
		if (phase == 1)
		{
			refreshTargets(16, !inputLocked);
			int selected = findSelectableFrame(16);
			// Frame 9 turns animation and effects on and frame 10 turns them off. Either choice
			// then installs the default key map and moves to screen 4.
			if (selected >= 0)
			{
				if (selected == 9)
				{
					animOn = true;
					effectReady = true;
					startEffect(16, false);
				}
				else if (selected == 10)
				{
					animOn = false;
					effectReady = false;
				}
				loadSteps = defaultMenu;
				defaultOption = 19;
				switchScreen(4);
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 1:
				case 8:
					resetEntry(16);
					moveSelectionBack(1, false);
					break;
				case 2:
				case 14:
					resetEntry(16);
					moveSelection(1, false);
					break;
				case 5:
				case 11:
					// menuIndex2 plus selectedRow must stay inside menuIds, which here holds two
					// items.
					pressFrame(16, menuIds[menuIndex2 + selectedRow]);
					break;
			}
			highlightItems(16, false);
		}
		if (phase == 2)
		{
			// Clears the whole screen to a solid colour before the animation and the two menu
			// frames are drawn on top.
			Clock.graphics.setColor(31443);
			Clock.fillRect(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
			short animation;
			if ((animation = getFrameValue(16, 2, 17)) > 0)
				drawStringByIdClipped(animation, 16, 2, 0, 0, true);
			drawButton(16, 9, 0, 0);
			drawButton(16, 10, 0, 0);
		}
		if (phase == 3)
		{
			screenStates[16] = 2;
			initState(16, false, false);
			setFlag(16, false);
		}
		if (phase == 4)
			flags[1] = 1;
	}

	/**
	 * Installs the first group of key mappings, with the same calls on each run; the constructor
	 * and the main menu both use it.
	 */
	private static void initKeyMappings()
	{
		Clock.mapKey(true, -1, 1);
		Clock.mapKey(true, -3, 3);
		Clock.mapKey(true, -4, 4);
		Clock.mapKey(true, -2, 2);
		Clock.mapKey(true, -5, 5);
		Clock.mapKey(true, -6, 18);
		Clock.mapKey(true, -7, 19);
		Clock.mapKey(true, 114, 7);
		Clock.mapKey(true, 116, 8);
		Clock.mapKey(true, 121, 9);
		Clock.mapKey(true, 102, 10);
		Clock.mapKey(true, 103, 11);
		Clock.mapKey(true, 104, 12);
		Clock.mapKey(true, 118, 13);
		Clock.mapKey(true, 98, 14);
		Clock.mapKey(true, 110, 15);
		Clock.mapKey(true, 109, 6);
		Clock.mapKey(true, 117, 16);
		Clock.mapKey(true, 106, 17);
	}

	/**
	 * Marks the given slot as in use, then walks slots 1 to size-1. Slots marked -1 are
	 * kept only if the table for the current state lists them, and otherwise their data is freed.
	 * Every slot that is kept but empty is loaded.
	 */
	private static void refreshLayoutCache(int index)
	{
		spriteIndex[index] = index;
		for (int slot = 1; slot < size; slot++)
		{
			if (spriteIndex[slot] == -1)
			{
				// keep the slot only if the table for the current state still refers to it
				boolean needed = false;
				if (!onPuzzleBoard)
				{
					// With onPuzzleBoard clear, tutorials 1 and 2 both done switch from hudTable to
					// dialogTable.
					if (stageDone[1] && stageDone[2])
					{
						for (int k = 0; k < dialogTable.length; k++)
						{
							if (dialogTable[k] == slot)
							{
								needed = true;
								break;
							}
						}
					}
					else
					{
						for (int k = 0; k < hudTable.length; k++)
						{
							if (hudTable[k] == slot)
							{
								needed = true;
								break;
							}
						}
					}
				}
				else
				{
					for (int k = 0; k < inputTable.length; k++)
					{
						if (inputTable[k] == slot)
						{
							needed = true;
							break;
						}
					}
				}
				if (!needed)
				{
					if (spriteData[slot] != null)
					{
						spriteData[slot] = null;
						pristineFrames[slot] = null;
						labels[slot] = null;
					}
					// A freed slot is skipped, so the load below cannot bring it straight back.
					continue;
				}
			}
			if (spriteData[slot] == null)
				loadFrames(slot, true);
		}
	}

	/**
	 * The first load depends on levelNumber, e.g. level 2 loads slot 3; the other three slots are
	 * fixed.
	 */
	private static void loadSprites()
	{
		loadFrames(1 + levelNumber, true);
		loadFrames(12, true);
		loadFrames(19, true);
		loadFrames(22, true);
	}

	/**
	 * Adds a second group of key mappings before the shared ones and sets the starting screen
	 * state; previousScreen and currentLayer start at -1.
	 */
	Game(Object first, Object second)
	{
		super(first, second);
		Clock.mapKey(false, 50, 8);
		Clock.mapKey(false, 52, 10);
		Clock.mapKey(false, 54, 12);
		Clock.mapKey(false, 56, 14);
		Clock.mapKey(false, 53, 11);
		// The other keypad keys share the indexes of their QWERTY letters: '1' '3' '7' '9' as r y v n,
		// '0' as m, '*' as u and '#' as j.
		Clock.mapKey(false, 49, 7);
		Clock.mapKey(false, 51, 9);
		Clock.mapKey(false, 55, 13);
		Clock.mapKey(false, 57, 15);
		Clock.mapKey(false, 48, 6);
		Clock.mapKey(false, 42, 16);
		Clock.mapKey(false, 35, 17);
		initKeyMappings();
		screenId = 1;
		previousScreen = -1;
		currentLayer = -1;
		dirty = false;
		screenEntered = true;
		screenFrames = 0;
		screenTime = 0;
		shownTime = -100;
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Counts one more in ammo for every active column, saves, and saves the layout unless
	 * it is screen 4 with an empty or default key map, or onPuzzleBoard is set, or no engine exists.
	 */
	public static void stopGame()
	{
		// The null check is part of the loop condition, so a missing activeSlots array skips the
		// counting.
		for (int slot = 0; activeSlots != null && slot < activeSlots.length; slot++)
		{
			if (columnActive[slot])
				ammo[activeSlots[slot]]++;
		}
		saveGame();
		if ((screenId != 4 || loadSteps != CITY_RELOAD_STEPS && loadSteps != defaultMenu) && !onPuzzleBoard && canvasEngine != null)
			BattleBoard.saveState();
		Clock.lastKey = -1;
	}

	/**
	 * Stops sound, slows the frame loop to 200 and passes event 5 to handleScreenEvent.
	 */
	public final void pause()
	{
		stopAllChannels();
		Clock.frameDelay = 200;
		handleScreenEvent(5);
	}

	public final void resume()
	{
		stopAllChannels();
		Clock.frameDelay = 200;
		handleScreenEvent(4);
		// Music comes back only when no menu is open and a track was playing.
		if (!menuOpen && lastTrack != -1)
			applyEffect(lastTrack, true);
		paused = true;
	}

	public final void hideNotify()
	{
		createSprites = true;
		stopAllChannels();
		hidden = true;
		// Records whether sound was playing, so showNotify can restart pendingTrack.
		if (effectReady)
		{
			if (isAnyPlaying())
				restartMusic = true;
			stopAllChannels();
		}
		super.hideNotify();
		Clock.frameDelay = 200;
		handleScreenEvent(5);
		// On screens after 4, field 12 is zeroed in every loaded frame whose field 0 is 6, and
		// touch state is reset.
		if (screenId > 4)
		{
			for (int entry = 0; entry < spriteData.length; entry++)
			{
				if (spriteData[entry] != null)
				{
					for (int frame = 0; frame < (spriteData[entry]).length; frame++)
					{
						if (spriteData[entry][frame] != null && (spriteData[entry][frame][0] == 6))
							spriteData[entry][frame][12] = 0;
					}
				}
			}
			resetTouch();
		}
		blinkActive = true;
		firstFrameMenu = true;
		blinkActive = true;
	}

	public final void showNotify()
	{
		stopAllChannels();
		paused = true;
		hidden = false;
		// Restarts the pending track only if hideNotify saw sound playing, then clears the marker
		// so it fires once.
		if (effectReady && restartMusic && pendingTrack != -1)
		{
			applyEffect(pendingTrack, false);
			restartMusic = false;
		}
		super.showNotify();
		Clock.frameDelay = 200;
		handleScreenEvent(4);
		if (!menuOpen && lastTrack != -1)
			applyEffect(lastTrack, true);
		dragX = -1;
		dragY = -1;
		blinkActive = true;
		blinkActive = true;
		firstFrameMenu = true;
		repaintCount = 0;
		// Some screens are restored after the app is shown again: screen 12 is rebuilt, and
		// screens 3 and 10 set the list offset to 0 and 1.
		if (screenId == 12)
			switchScreen(12);
		if (screenId == 3)
			menuIndex2 = 0;
		if (screenId == 10)
			menuIndex2 = 1;
	}
}
