/*
 * A final class whose body is a large set of static fields, acting as one class-wide store of
 * values that other code reads and writes. Public fields and fields with no access modifier can be
 * changed directly from other classes, while private ones are reachable only through code inside
 * Game. Non-final fields with no initializer start at Java's default: zero for numbers, false for
 * booleans and null for arrays, strings and object references. Only maxAlpha, frameLimit and
 * currentTrack are given explicit starting values.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Because every field is static, one copy of each exists for the loaded class and every caller
 * shares it, so making an instance of Game gives it no separate state. Static initializers run in
 * declaration order the first time the class is initialized, so the values set below are in place
 * before any other code reads them. The class is final, so nothing can subclass it; it inherits
 * whatever Clock declares and takes on the contract of EmptyArrays.
 */
public final class Game extends Clock implements EmptyArrays {
    /**
     * maxAlpha and frameLimit both begin at 255 instead of zero, so any read before the first
     * assignment sees 255. They are not final, so code inside Game may change either one later.
     */
    private static int maxAlpha = 255;
    private static int frameLimit = 255;
    /**
     * Holds a javax.microedition.media.Player. As a single static reference it holds at most one
     * player at a time. It stays null until code assigns one, so callers need a null check before
     * calling its methods.
     */
    private static Player musicPlayer;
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
    private static byte[] tileData2;
    private static int animTick;
    private static boolean loaded;
    private static boolean needsReset;
    /**
     * sprites and sprites2 are public while sprites3 is private. Other classes can therefore
     * replace the first two arrays, or single elements in them, and every reader in the program
     * uses that same shared copy.
     */
    public static Picture[] sprites;
    private static Picture[] sprites3;
    public static Picture[] sprites2;
    private static Picture activeMenu;
    private static int phase;
    private static int cursorX;
    private static int cursorY2;
    private static String pendingText;
    private static int frameCount;
    /**
     * frameTicks, elapsedTime, lastFrameTime and the other long fields can hold values past
     * 2,147,483,647, the int maximum. A millisecond count passes that value after about 24.8 days,
     * and at that point an int would wrap to a negative number.
     */
    private static long frameTicks;
    private static short[] levelData;
    private static boolean busy2;
    private static int frameCount2;
    private static int fps;
    private static long elapsedTime;
    private static Bitmap background;
    /**
     * Holds a javax.microedition.lcdui.Graphics reference, null until assigned. A Graphics object
     * keeps its own clip, color, font and translation. Any such state one user sets on this shared
     * object stays in force for the next user unless it is set again.
     */
    private static Graphics graphics;
    private static boolean hideHints;
    /**
     * Public and non-final, so any class may replace the MenuState held here. It starts as null,
     * so reading through it before the first assignment throws NullPointerException.
     */
    public static MenuState gameState;
    public static long lastFrameTime;
    private static boolean dirty2;
    private static boolean fading;
    private static long lastTickTime;
    private static int heldKey;
    private static boolean keyHeld;
    private static boolean closing;
    public static int currentLevel2;
    private static String playerName;
    private static String labelText;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int menuIndex;
    private static int cellWidth2;
    private static int[][] cellValues;
    private static int[][] cellGrid;
    private static int cursorIdle;
    private static int cursorY3;
    private static int focusIndex;
    private static int[] attackParams;
    private static byte[] dirtyFlags;
    private static int[] rowOffsets;
    private static int currentScreen;
    public static int screenId;
    private static int currentLayer;
    private static boolean dirty;
    private static boolean hintShown;
    private static int animationTicks;
    private static int animationTimer;
    public static int cameraX3;
    private static int blinkTimer2;
    private static boolean isLoaded;
    private static boolean clipped;
    private static boolean applyBonuses;
    private static long blinkStartTime;
    private static boolean paused;
    private static boolean isSaveDirty;
    private static int baseTime;
    private static int frameCounter;
    private static int lineCounter;
    private static int hurtTicks;
    /**
     * spriteData has no access modifier, so it is package-private: classes in the same package may
     * read and replace it, but code outside that package cannot see it. The same holds for hudRow,
     * freezeTimer, knockbackStrength, frameRate and the other unmodified fields below.
     */
    static short[][][] spriteData;
    /**
     * A short[][][] is an array of arrays of arrays. Each sub-array is a separate object, and
     * sub-arrays may differ in length. A short holds -32768 to 32767; an int cast down to short
     * keeps only its low 16 bits, so 40000 becomes -25536.
     */
    private static short[][][] tileData;
    private static int[] lastUpdateFrame;
    public static Picture[] cachedSprites;
    private static byte[] spriteFlags;
    private static int cameraY2;
    private static boolean gameOver;
    private static int lastCursor;
    private static boolean decayTimersB;
    private static short[][] linkTargets;
    private static short[][] branchTargets;
    private static byte[] dirtyFlags2;
    private static boolean createSprites;
    private static boolean allowSlots;
    private static int animStep;
    private static String[][] labels;
    private static int blinkPhase;
    public static int[] activeKeyMap;
    public static int defaultOption;
    private static int cursor;
    private static int pageCount;
    private static boolean active;
    private static boolean cancelFlag;
    private static boolean menuOpen;
    private static boolean flagR;
    private static boolean busy;
    private static int pageIndex;
    private static int[] scoreTable2;
    private static String currentKey;
    private static int[][] cellValues2;
    public static int[][] enemyTable;
    private static int[] itemGroupSizes;
    private static int[] rowCounts;
    private static int[][] cellGrid2;
    private static int[] buttonIds;
    private static int[] itemKinds;
    private static int[] defaultMenu;
    private static int[] itemSlots;
    /**
     * The final modifier fixes which array EMPTY_MENU refers to once the class is initialized, but
     * the array's elements stay writable. Because the field is public, a change to an element by
     * any class is seen by every other user of the field.
     */
    public static final int[] EMPTY_MENU;
    private static int[] defaultLayout;
    private static int[] columnOffsets;
    private static int[] rowOffsets2;
    private static int anchorY;
    private static int rowCount;
    private static int[] flags;
    private static int[] flags2;
    private static int historyHead;
    private static int historyBase;
    private static int historySize;
    private static int exitCode;
    private static boolean bulletFired;
    private static int[] lifeCounter;
    private static boolean inputLocked;
    private static boolean menuFlagA;
    private static boolean ducking;
    private static int bonusCount;
    private static int jumpCount;
    private static int airTicks;
    private static String helpText;
    private static String subtitleText;
    private static int cursorY;
    private static int cursorLimit;
    private static boolean bonusActive;
    private static boolean boardDirty;
    private static boolean flagZ;
    private static boolean fastMode;
    private static Element cursorA;
    private static Element cursorB;
    private static int timerA;
    private static int timerB;
    private static boolean hintShown2;
    private static boolean hintShown3;
    private static String pendingMessage;
    private static long lastMoveTime;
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
    private static int[] laneIndices;
    private static int barOffset;
    private static int barOffset2;
    private static int delayTimer;
    private static int timerB2;
    private static int barLength;
    private static int pauseFrames;
    private static int barMax;
    private static boolean exitRequested;
    private static boolean gameStarted;
    private static boolean lowResolution;
    private static int[] lastMoveIds;
    /**
     * blocks, along with cursorA, cursorB, currentDialog, messageBox and scene, holds Element
     * references that start as null. As statics they keep whatever they last held until they are
     * reassigned, including across separate uses of the class.
     */
    private static Element[] blocks;
    private static int[] digits;
    private static Bitmap activePanel;
    private static Graphics activeGraphics;
    private static boolean exitFlag;
    private static boolean drawBorder;
    private static boolean musicOn;
    private static boolean endingShown;
    /**
     * keyBuffer and the other byte arrays hold signed values from -128 to 127. Code that treats an
     * element as 0 to 255 needs to mask it with 0xFF. For example, a byte with bits 11001000 reads
     * as -56, but as 200 after masking.
     */
    private static byte[] keyBuffer;
    private static boolean inputLocked2;
    public static int saveSlot;
    private static boolean boardReady;
    public static int[] abilitySlots;
    private static int timeLeftSec;
    private static String[] scoreText;
    private static int baseBonus;
    private static boolean showTitle;
    private static boolean showMap;
    private static boolean showRules;
    private static int leftKey;
    private static int pendingSlot;
    private static int cost;
    private static int costIndex;
    private static int[] bonusSlots;
    private static boolean[] bonusAvailable;
    private static int[] activeSlots;
    public static int[] savedValues;
    private static boolean[] columnActive;
    private static Element currentDialog;
    private static int[] ammoCost;
    private static int cooldownTicks;
    private static boolean spawnDone;
    private static int bufferTick;
    private static boolean redrawNeeded;
    private static int activeSlotCount;
    private static int pendingKind;
    private static boolean animOn;
    private static boolean effectReady;
    private static int lastTrack;
    private static int pendingTrack;
    private static int startDir;
    private static byte[] statusBytes;
    private static int exitX;
    private static boolean exitOpen;
    private static int exitY;
    private static byte animPhase;
    private static byte animStep2;
    private static byte animIndex;
    private static boolean gridSnap;
    private static int selRow;
    private static int selCol;
    static int hudRow;
    private static int bonusTimer;
    private static int hudOffsetY;
    private static int hudPadding;
    private static int comboCount;
    private static int comboTimer;
    private static boolean baseBreached;
    private static int fadeStep;
    static int freezeTimer;
    private static boolean needsRefresh;
    private static int deathEffect;
    static int knockbackStrength;
    static int frameRate;
    static int gameSpeedMs;
    static int pauseTicks;
    private static int[] bonusCells;
    private static boolean hurtFlag;
    static boolean debugMode;
    private static boolean pauseFlag;
    private static boolean loopFlag;
    private static boolean canMoveC;
    private static boolean animating;
    static boolean pendingSpawnBurst;
    private static boolean autoFire;
    private static int bannerTimer;
    private static int lastEvent;
    private static int levelTime;
    private static boolean gameOver2;
    private static boolean levelActive;
    static boolean hardMode;
    private static boolean allowFill;
    private static boolean bonusEnabled;
    private static int blockCount;
    private static int blockLimit;
    static int blinkFrames;
    static int blinkTimer;
    private static int blockRowIndex;
    private static int comboBonus;
    static int bonusPoints;
    private static long startTime;
    private static int comboTimer2;
    private static int bonusTime;
    private static boolean bossPhase;
    private static boolean bossDefeated;
    private static boolean bossEntered;
    private static int elapsedSinceBonus;
    private static int difficulty;
    private static int bonusLimit;
    private static int phase2;
    private static int currentState;
    static int cellHeight;
    static int cellWidth;
    private static int cursorX2;
    private static int boardOriginX;
    private static int boardX;
    private static int boardOriginY;
    private static int boardY;
    private static Actor[] spritePool;
    /**
     * cells and nextUnits are Actor[][] arrays. Once a row is allocated, each element starts null
     * until an Actor is stored, so reading an unfilled cell returns null rather than an object.
     */
    private static Actor[][] cells;
    private static int[][] cellTypes;
    private static Element[][] animations;
    private static Element[][] backTiles;
    private static int[][] blockIds;
    private static int[] colCounts;
    private static int[][] blockSlots;
    private static int[][] blockOccupancy;
    private static int blockSize;
    private static int blockedType;
    private static Actor[][] nextUnits;
    private static int[][] attackTable;
    private static int[][] moveMarks;
    private static int[] colSums;
    /**
     * Once a boolean[][] such as visited or walkable is allocated, all its elements start false.
     * Each row is its own array, so resetting the grid means either refilling every row or
     * allocating new ones.
     */
    private static boolean[][] visited;
    private static int[][] cellExtra;
    private static int accelX;
    private static int accelY;
    private static int accelZ;
    private static int activeCount;
    private static boolean tilesLoaded;
    private static short[][] tileImages;
    private static byte[] tileMeta;
    private static byte[] tileHeights;
    static int[] itemValues;
    private static int[] slotIds;
    private static int selectedSlot;
    private static int spriteCursor;
    private static int randomCursor;
    private static int[][] cellTimers;
    private static byte[] randomTable;
    private static int gauge;
    private static boolean gaugeFull;
    private static int[] effectParams;
    private static boolean bonusActive2;
    private static int blockCellCount;
    private static boolean hasRowBonus;
    private static int placedCount;
    private static int filledCellCount;
    private static int maxDistance;
    private static int minDistance;
    static int lineHeight;
    private static boolean pendingCheck;
    private static boolean hasHints;
    private static boolean drawEnabled;
    private static boolean blinkEnabled;
    private static boolean bonusShown;
    private static int bonusChance;
    private static int baseValue;
    private static int largeClears;
    private static boolean allowAll;
    private static boolean hasLines;
    static int[] scoreTable;
    private static int[] kindCounts;
    private static boolean drawMap;
    private static boolean[][] walkable;
    private static Element scene;
    private static int delayLeft;
    private static int elapsed;
    private static int dropDelay;
    private static int moveTimer;
    private static int lifeStart;
    private static int[] lastSeen;
    private static int alarmTimer;
    private static int alarmsLeft;
    private static int pendingLayer;
    private static int animStep3;
    private static int tickCounter;
    static boolean boardChanged;
    private static boolean loadingDone;
    private static boolean flagA;
    private static boolean flagC;
    private static boolean[] sectionFlags;
    private static boolean bonusEnabled2;
    private static boolean sequenceReset;
    private static int[] channelIds;
    private static int[] channelOrder;
    private static int channelIndex;
    private static int bonusThousands;
    private static int bonusHundreds;
    private static int bonusStep;
    private static int entityCount;
    private static int entityCap;
    /**
     * entityList starts null while entityCount and entityCap start at zero. These are separate
     * fields, so nothing in their declarations ties the counts to the array's actual length; any
     * code that changes one must update the others to match.
     */
    private static Entity[] entityList;
    private static int[] overlapRect;
    private static int[] entityIds;
    private static int size;
    private static boolean[] entityActive;
    private static int[] screenStates;
    private static int[][] entityOffsets;
    private static int[] entityFlags;
    private static int lastKeyIndex;
    private static int noteLast;
    private static int noteNext;
    private static long noteTime;
    private static int chordRoot;
    private static int chordType;
    private static int chordBass;
    private static int chordIndex;
    static int chordA;
    static int chordB;
    private static int chordC;
    private static int chordD;
    private static int chordE;
    private static int chordF;
    private static boolean chordOn;
    private static boolean chordLoop;
    private static int chordCount;
    private static boolean bassOn;
    private static int dragIndexA;
    private static int dragIndexB;
    private static boolean drumOn;
    private static short[] bankIndices;
    private static short[] drumPatterns;
    private static short[] drumSteps;
    private static short[] drumFills;
    private static int drumIndex;
    private static short[] drumNotes;
    private static short[] drumVels;
    public static int spriteX;
    public static int spriteY;
    public static int originX;
    public static int originY;
    public static byte[] stageBytes;
    private static byte[] packedData;
    private static byte[] headerBytes;
    /**
     * paletteRows is a public int[][], so other classes can replace whole rows as well as single
     * values. Rows need not share one length, so code that indexes a column has to respect each
     * row's own length.
     */
    public static int[][] paletteRows;
    public static int cameraMode;
    private static Picture backdrop;
    public static Picture[] actors;
    /**
     * canvasEngine is a public BattleBoard reference that starts null. Since it is static and
     * non-final, any class can swap it, and every later reader gets the replacement.
     */
    public static BattleBoard canvasEngine;
    public static int cameraX;
    public static int cameraY;
    private static int lastPlayerX;
    private static int lastPlayerY;
    private static boolean leadOn;
    private static boolean harmonyOn;
    private static boolean arpOn;
    private static int arpIndex;
    private static int arpStep;
    private static int cameraStartX;
    private static int cameraStartY;
    private static int mapCellW;
    private static int mapCellH;
    private static int mapTileSize;
    private static int mapStartX;
    private static int mapStartY;
    private static int mapFlagA;
    private static int bankIdB;
    private static int bankIdC;
    private static int mapGapB;
    private static int bankIdD;
    private static int mapGapD;
    private static int jumpSpeed;
    private static int bankVariantB;
    private static int bankVariantC;
    private static int climbSpeed;
    private static int bankVariantD;
    private static int[] weaponLevels;
    private static int[] ammoLevels;
    private static int cameraX2;
    private static int cameraY3;
    private static int roomPadX;
    private static int roomPadY;
    private static int roomGap;
    private static int roomMargin;
    private static int cursorMarginY;
    private static int moveSpeed;
    private static int maxMoveSpeed;
    private static int panX;
    private static int panY;
    private static int[] menuIds;
    private static int menuIndex2;
    private static int selectedRow;
    private static int cursorCellX;
    private static int cursorCellY;
    private static int cursorDX;
    private static int cursorDY;
    private static int menuFlagB;
    private static int maxCol;
    private static int menuFrom;
    private static int menuTo;
    private static boolean menuDirty;
    private static int cursorTimer;
    private static boolean menuSelected;
    private static int menuCount;
    private static int menuSlot;
    public static boolean isTouchMode;
    public static boolean autoRepeat;
    public static boolean loadFlagC;
    private static boolean exitRequested2;
    public static int loadProgress;
    private static int loadTarget;
    private static boolean[] buttonHeld;
    private static boolean isAnimating;
    public static int scrollStep;
    public static int scrollLimit;
    private static boolean initialized;
    private static boolean cheatsOpen;
    private static int introTimer;
    private static int introDelay;
    private static boolean hasPending;
    private static boolean levelStarted;
    private static int nextMenu;
    private static int pendingValue;
    private static int netSent;
    private static int netReceived;
    private static int lastValue;
    private static boolean introDone;
    private static boolean needsBufferFlip;
    public static boolean gameOver3;
    private static boolean hasItems;
    private static boolean hidden;
    /**
     * Private and null until assigned, so only code inside Game can set or read the EngineHolder
     * kept here.
     */
    private static EngineHolder engineHolder;
    private static int netState;
    private static int netStateNext;
    private static int netStatePrev;
    private static int minCursor;
    private static short[] rowSpans;
    private static int rangeStart;
    private static int rangeEnd;
    private static int listIndex;
    private static int listLast;
    private static int dialogType;
    private static String dialogTitle;
    private static String dialogText;
    private static Element messageBox;
    private static boolean bannerShown;
    private static int activeCount2;
    private static boolean scoreBonus;
    private static boolean bombArmed;
    private static boolean hasAutoSpecial;
    private static boolean hasSpecialThree;
    private static boolean scoreReset;
    private static int advanceCount;
    private static int[] armedSlots;
    private static int rankCount;
    private static boolean[] occupiedCells;
    private static int idleTicks;
    private static boolean noMatchesLeft;
    private static boolean finished;
    private static boolean autoPlay2;
    private static boolean victory;
    private static boolean rankHigh;
    private static boolean rankLocked;
    private static boolean hasSelection;
    private static int bonusIndex;
    private static boolean animating2;
    private static boolean bonusDone;
    private static int bonusTicks;
    private static boolean bonusWaiting;
    private static int bonusTotal;
    private static short bonusCode;
    private static int exitIndex;
    private static int baseEntry;
    public static boolean wideMode;
    public static boolean narrowMode;
    public static boolean shaking;
    private static int focusX;
    private static int focusY;
    public static int mode;
    public static int prevMode;
    public static int focusKey;
    private static int modeTicks;
    private static boolean hasShownHint;
    private static boolean modeChanged;
    public static boolean pauseRequested;
    private static boolean hasCode1;
    private static boolean hasCode2;
    private static int frameCounter2;
    public static int levelNumber;
    private static int repaintCount;
    private static int[][] pageRows;
    private static int[] pageTotals;
    /**
     * groupUnlocked, flagsB and flagsC are public boolean arrays. Other classes can change both
     * the array reference and its elements. They start null, so indexing one before an array is
     * assigned throws NullPointerException.
     */
    public static boolean[] groupUnlocked;
    public static boolean[] flagsB;
    public static boolean[] flagsC;
    private static boolean finishedFlag;
    private static int lastRow;
    public static int[][] tableD;
    private static int pageCursor;
    public static int pageTotal;
    public static int pageStart;
    private static int textClass;
    private static String currentText;
    public static boolean isPlaying;
    private static int pageOffset;
    private static int pageSubOffset;
    private static boolean pageDirty;
    private static boolean pageAdvanced;
    private static short[] pageOffsets;
    private static String titleLine1;
    private static String titleLine2;
    public static int pendingX;
    public static int pendingY;
    private static boolean pendingReset;
    private static int currentLevel;
    private static int currentScore;
    private static int menuCursor;
    public static int gameMode;
    private static int messageId;
    public static int cheatIndex;
    public static boolean debugMode2;
    private static boolean[] stageDone;
    private static long lastTickTime2;
    public static boolean autoSave;
    private static boolean hasBonus;
    private static int selectedSlot2;
    private static int helpMode;
    private static boolean blinkActive;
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
}
