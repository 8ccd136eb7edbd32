/*
 * Holds the game's shared state as static fields on top of Clock, gives them starting values in
 * one static initializer, and adds helpers for sound playback, sprite lookup and two
 * fixed-capacity row lists. All playback goes through the single musicPlayer: playClip always
 * tears down the previous player with stopPlayer before building a new one from soundClips.
 * checkPlayerDone also stops a started player, then marks the packed candidate in maxAlpha as
 * empty. trackCandidate and checkPlayerDone both rewrite only the low 16 bits of maxAlpha.
 * appendCell grows cellGrid by cursorY3, removeAt shrinks cellValues by cursorIdle, and
 * resetCounts empties both lists at once by zeroing the two counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Every member is static, so one copy of this state exists per loaded class. Because Clock is the
 * superclass, Java runs Clock's static initialization before the block below, which is what lets
 * that block read Clock.displayWidth and Clock.displayHeight.
 */
public final class Game extends Clock implements EmptyArrays {


    private static boolean needsReset;
    private static int phase;
    private static boolean paused2;
    private static boolean fading;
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
    private static int focusIndex;

    private static int[] attackParams;
    private static byte[] dirtyFlags;
    private static int[] rowOffsets;
    private static int blinkTimer2;
    private static boolean isLoaded;
    private static boolean applyBonuses;
    private static boolean paused;
    private static boolean isSaveDirty;
    private static int baseTime;
    private static int frameCounter;
    private static int lineCounter;
    private static int hurtTicks;

    static short[][][] spriteData;
    private static short[][][] tileData;
    private static int[] lastUpdateFrame;
    public static GameImage[] cachedSprites;
    private static byte[] spriteFlags;
    private static int cameraY2;
    private static boolean gameOver;
    private static boolean decayTimersB;
    private static short[][] linkTargets;
    private static short[][] branchTargets;
    private static byte[] dirtyFlags2;
    private static boolean createSprites;
    private static boolean allowSlots;
    private static int animStep;
    private static String[][] labels;
    private static int blinkPhase;
    private static boolean menuOpen;
    private static boolean busy;
    private static int[] scoreTable2;
    private static String currentKey;
    private static int[] rowCounts;
    private static int[] buttonIds;
    private static int[] itemKinds;
    private static int[] defaultMenu;
    private static int[] itemSlots;
    public static final int[] EMPTY_MENU;


    private static int[] defaultLayout;
    private static int[] columnOffsets;
    private static int[] rowOffsets2;

    private static int anchorY;
    private static int rowCount;


    private static int[] flags;
    private static int[] flags2;
    private static boolean bulletFired;


    private static int[] lifeCounter;
    private static boolean inputLocked;
    private static boolean menuFlagA;
    private static boolean ducking;
    private static int jumpCount;
    private static int airTicks;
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
    private static int[] laneIndices;
    private static Bitmap activePanel;
    private static Graphics activeGraphics;
    private static boolean exitFlag;
    private static boolean drawBorder;
    private static byte[] keyBuffer;
    private static boolean inputLocked2;

    private static boolean boardReady;
    private static String[] scoreText;
    private static int baseBonus;
    private static boolean showRules;
    private static int leftKey;
    private static int pendingSlot;
    private static int cost;
    private static int costIndex;
    private static int cooldownTicks;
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
    private static boolean baseBreached;
    private static int fadeStep;
    static int freezeTimer;
    private static boolean needsRefresh;
    private static int deathEffect;
    static int knockbackStrength;
    static int frameRate;
    static int gameSpeedMs;
    static int pauseTicks;
    private static boolean cheatOn;
    static boolean debugMode;

    private static boolean canMoveA;
    private static boolean canMoveB;
    private static boolean canMoveC;
    private static boolean animating;
    static boolean pendingSpawnBurst;

    private static boolean autoFire;
    private static boolean gameOver2;

    private static boolean allowFill;
    static boolean hintsEnabled;
    private static boolean bonusEnabled;
    private static boolean fillPending;
    private static int comboBonus;
    private static long startTime;
    private static int comboTimer2;
    private static boolean bossPhase;
    private static boolean bossDefeated;
    private static boolean bossEntered;
    private static int difficulty;
    private static int bonusLimit;
    private static int phase2;

    static int cellHeight;
    static int cellWidth;
    private static int cursorX2;
    private static int boardOriginX;
    private static int boardX;
    private static int boardOriginY;
    private static int boardY;
    private static int blockSize;
    private static int blockedType;
    private static int accelX;
    private static int accelY;
    private static int accelZ;
    private static int activeCount;
    private static boolean tilesLoaded;
    private static short[][] levelTiles;
    private static byte[] tileWidths;
    private static byte[] tileHeights;
    private static int[] slotIds;
    private static int selectedSlot;
    private static int gauge;
    private static boolean gaugeFull;
    private static boolean bonusActive2;
    private static int blockCellCount;
    private static boolean hasRowBonus;
    private static int maxDistance;
    private static int minDistance;

    static int lineHeight;
    private static boolean drawEnabled;
    private static boolean blinkEnabled;
    private static boolean bonusShown;
    private static int bonusChance;
    private static int baseValue;
    private static int largeClears;
    private static boolean allowAll;
    private static boolean hasLines;
    private static boolean drawMap;
    private static int tickCounter;
    static boolean boardChanged;
    private static boolean loadingDone;
    private static boolean flagA;
    private static boolean[] cheatFlags;
    private static boolean bonusEnabled2;
    private static boolean sequenceReset;
    private static int[] channelIds;
    private static int[] channelOrder;
    private static int channelIndex;
    private static int entityCap;
    private static MapObject[] entityList;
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

    static {
        int[][] pairTable = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 3}, {1, 2}, {1, 2}, {1, 2}, {1, 2},
                {1, 2}, {1, 3}, {1, 3}, {1, 4}, {1, 3}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 2}, {1, 5}, {1, 4}, {1, 4},
                {1, 5}, {1, 2}, {1, 4}, {1, 4}, {1, 3}, {1, 4}, {1, 4}, {1, 2}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3},
                {1, 4}, {1, 4}, {1, 4}};
        needsReset = false;
        phase = -1;
        paused2 = false;
        fading = false;
        heldKey = -1;
        keyHeld = false;
        closing = false;
        currentLevel2 = -1;
        playerName = "";
        labelText = "";
        // The buffer size is copied once, when the class is initialized, so a later change to
        // Clock.displayWidth or displayHeight is not seen here.
        bufferWidth = Clock.displayWidth;
        bufferHeight = Clock.displayHeight;
        menuIndex = 0 / bufferWidth;
        // Integer half of the buffer width, for example 120 for a 240-pixel-wide display, with an
        // odd width rounded down.
        cellWidth2 = bufferWidth / 2;
        int widthCopy = bufferWidth;
        int heightCopy = bufferHeight;
        focusIndex = 0;
        attackParams = new int[1];
        dirtyFlags = new byte[40];
        rowOffsets = new int[23];
        blinkTimer2 = 0;
        isLoaded = false;
        applyBonuses = false;
        paused = false;
        isSaveDirty = false;
        baseTime = 700;
        frameCounter = 50;
        lineCounter = 100;
        hurtTicks = 5;
        spriteData = null;
        tileData = null;
        lastUpdateFrame = null;
        cachedSprites = null;
        spriteFlags = null;
        cameraY2 = 83;
        gameOver = false;
        decayTimersB = false;
        // These per-entry tables have 65 rows, the same count as the entityIds list assigned
        // further down, so an index taken from that list stays in range for all of them.
        linkTargets = new short[65][2];
        branchTargets = new short[65][4];
        dirtyFlags2 = new byte[65];
        createSprites = false;
        allowSlots = false;
        animStep = 0;
        labels = new String[65][];
        blinkPhase = 0;
        menuOpen = false;
        busy = false;
        scoreTable2 = new int[]{0, 9};
        currentKey = "";
        buttonIds = new int[]{0, 1};
        itemKinds = new int[]{0, 4, 5, 6, 11, 7, 35, 15, 47, 13, 12, 9, 19};
        defaultMenu = new int[]{29, 31, 31, 33, 55, 50, 55, 39, 55, 41, 55, 51, 55, 48, 55};
        itemSlots = new int[]{0, 7, 29, 8, 20, 31, 42, 44, 40, 39, 41, 49, 48};
        EMPTY_MENU = new int[]{7, 42, 43, 40, 39, 41, 31, 49, 48};
        defaultLayout = new int[]{36, 23, 17, 37, 38, 42, 40, 54, 22, 47, 24, 24, 24, 24, 25, 18, 26, 28, 19, 27, 29, 31, 49, 53};
        columnOffsets = new int[]{36, 52, 34, 9, 13, 19, 8, 47, 15, 45, 31, 20, 31, 39, 41, 49, 48};
        rowOffsets2 = new int[]{36, 52, 34, 17, 37, 38, 40, 54, 9, 13, 19, 8, 47, 15, 31, 20, 31, 39, 41, 49, 48};
        anchorY = 0;
        rowCount = 0;
        flags = new int[2];
        flags2 = new int[40];
        bulletFired = false;
        lifeCounter = new int[]{0};
        inputLocked = false;
        menuFlagA = false;
        ducking = false;
        jumpCount = 0;
        airTicks = 0;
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
        laneIndices = new int[]{-1, -1, -1, -1};
        activePanel = null;
        activeGraphics = null;
        exitFlag = false;
        (new int[1])[0] = 0;
        drawBorder = true;
        keyBuffer = null;
        inputLocked2 = false;
        boardReady = false;
        scoreText = new String[1];
        baseBonus = -1;
        showRules = false;
        leftKey = -1;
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
        int[] unusedPair = {-1, -1};
        exitX = -1;
        exitOpen = false;
        exitY = -1;
        animPhase = 0;
        animStep2 = 0;
        animIndex = 0;
        gridSnap = true;
        selRow = -1;
        selCol = -1;
        hudRow = -1;
        bonusTimer = 0;
        hudOffsetY = 0;
        hudPadding = 0;
        comboCount = 0;
        baseBreached = false;
        fadeStep = 0;
        freezeTimer = 0;
        needsRefresh = false;
        deathEffect = 800;
        knockbackStrength = 1200;
        frameRate = 5;
        gameSpeedMs = 3000;
        pauseTicks = 30;
        cheatOn = false;
        debugMode = false;
        canMoveA = false;
        canMoveB = false;
        canMoveC = false;
        animating = false;
        pendingSpawnBurst = false;
        autoFire = true;
        gameOver2 = false;
        allowFill = false;
        hintsEnabled = true;
        bonusEnabled = false;
        fillPending = false;
        comboBonus = 5;
        startTime = 0L;
        comboTimer2 = 0;
        bossPhase = false;
        bossDefeated = false;
        bossEntered = false;
        difficulty = 1;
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
        accelX = 0;
        accelY = 1;
        accelZ = 1;
        activeCount = 0;
        tilesLoaded = false;
        levelTiles = null;
        tileWidths = new byte[119];
        tileHeights = new byte[119];
        // The three slots start at -1, as does selectedSlot just below.
        slotIds = new int[]{-1, -1, -1};
        selectedSlot = -1;
        int[] unusedOrder = {0, 1, 2};
        gauge = 0;
        gaugeFull = false;
        bonusActive2 = false;
        blockCellCount = 0;
        hasRowBonus = false;
        maxDistance = 300;
        minDistance = 150;
        lineHeight = 25;
        drawEnabled = true;
        blinkEnabled = true;
        bonusShown = true;
        bonusChance = 0;
        baseValue = 0;
        largeClears = 0;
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
        int capCopy = entityCap;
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
        noteLast = -1;
        noteNext = -1;
        noteTime = 0L;
        chordRoot = -1;
        chordType = -1;
        chordBass = -1;
        chordIndex = -1;
        chordA = -1;
        chordB = -1;
        chordC = -1;
        chordD = -1;
        chordE = -1;
        chordF = -1;
        chordOn = false;
        chordLoop = false;
        chordCount = 0;
        bassOn = false;
        drumOn = true;
        bankIndices = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        drumPatterns = new short[]{4, 7};
        drumSteps = new short[]{0, 1};
        drumFills = new short[]{38};
        drumIndex = 0;
        drumNotes = new short[0];
        drumVels = new short[0];
        variant = 0;
        lastPlayerX = -1;
        lastPlayerY = -1;
        leadOn = false;
        harmonyOn = false;
        arpOn = false;
        arpIndex = 0;
        arpStep = 0;
        cameraStartX = 821;
        cameraStartY = 577;
        mapCellW = 1537;
        mapCellH = 878;
        mapTileSize = 75;
        // The map start position is taken from the first entry of MapTables.startPoints, so that
        // table has to be initialized and non-empty when this class loads.
        mapStartX = MapTables.startPoints[0][0];
        mapStartY = MapTables.startPoints[0][1];
        mapFlagA = 0;
        bankIdB = 1;
        // The chained assignment runs from the inside out: bankIdC = 2, mapGapB = 3, bankIdD = 4,
        // then mapGapD = 5.
        mapGapD = (bankIdD = (mapGapB = (bankIdC = 1 + 1) + 1) + 1) + 1;
        jumpSpeed = 50;
        bankVariantB = 40;
        bankVariantC = 200;
        climbSpeed = 40;
        bankVariantD = 100;
        menuItemsA = new int[]{6, 10, 13, 17};
        menuItemsB = new int[]{5, 7, 8, 11, 12, 15};
        cameraX2 = 160;
        cameraY3 = 160;
        int cameraXCopy = cameraX2;
        int cameraYCopy = cameraY3;
        roomPadX = 40;
        roomPadY = 20;
        roomGap = 8;
        roomMargin = 20;
        cursorMarginY = 10;
        moveSpeed = 2;
        maxMoveSpeed = 20;
        panX = -1;
        panY = -1;
        menuIds = new int[1];
        menuIndex2 = 0;
        selectedRow = 0;
        cursorCellX = 0;
        cursorCellY = 0;
        cursorDX = 0;
        cursorDY = 0;
        menuFlagB = 0;
        maxCol = 0;
        menuFrom = -1;
        menuTo = -1;
        menuDirty = false;
        cursorTimer = 500;
        menuSelected = false;
        halfScale = false;
        autoRepeat = false;
        loadFlagC = false;
        exitRequested2 = false;
        loadProgress = 0;
        loadTarget = 0;
        buttonHeld = new boolean[3];
        isAnimating = false;
        initialized = false;
        wasSaved = false;
        introTimer = -1;
        netSent = 0;
        netReceived = 0;
        lastValue = 0;
        introDone = true;
        needsBufferFlip = false;
        gameOver3 = false;
        hasItems = false;
        hidden = false;
        netState = 3;
        netStateNext = -1;
        netStatePrev = 0;
        dialogType = -1;
        bannerShown = false;
        activeCount2 = 0;
        scoreBonus = false;
        bombArmed = false;
        hasAutoSpecial = false;
        hasSpecialThree = false;
        scoreReset = false;
        advanceCount = 0;
        rankCount = 0;
        occupied = new boolean[6];
        idleTicks = 0;
        noMatchesLeft = false;
        finished = false;
        rankHigh = false;
        rankLocked = false;
        int[] unusedTriple = {-1, -1, -1};
        bonusIndex = 0;
        animating2 = false;
        bonusDone = false;
        bonusTicks = 0;
        bonusWaiting = false;
        bonusTotal = 0;
        bonusCode = 0;
        exitIndex = -1;
        baseEntry = -1;
        mode = -1;
        prevMode = -1;
        focusKey = -1;
        modeTicks = -1;
        hasShownHint = false;
        modeChanged = false;
        frameCounter2 = 0;
        levelNumber = 0;
        repaintCount = 0;
        groupUnlocked = new boolean[5];
        floorVisited = new boolean[105];
        collectedItems = new boolean[105];
        int[] unusedOffsets = {73, 108, 143, 153, 163};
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
        extraValue = 0;
        messageId = -1;
        cheatIndex = 0;
        debugMode2 = false;
        stageDone = new boolean[]{false, false, false};
        autoSave = false;
        hasBonus = false;
        helpMode = 0;
        blinkActive = false;
        firstFrameMenu = false;
        // Sized by size (65), giving one slot per entry of entityIds.
        spriteIndex = new int[size];
        hudTable = new int[]{12, 21, 27, 30, 38, 48};
        dialogTable = new int[]{12, 27};
        inputTable = new int[]{12, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 13, 22, 9, 19};
    }

    // Packs value (bits 0-7), rank (bits 8-11) and tag (bits 12-15); a low byte of 255 means "empty".
    // Keeps the candidate with the lowest rank.
    private static void trackCandidate(int value, int rank, int tag) {
        // A low byte of 255 means the slot is empty, so the first candidate is always taken
        // whatever its rank.
        if ((maxAlpha & 255) == 255) {
            // Only the low 16 bits are cleared, and the upper bits of maxAlpha survive. The OR
            // steps assume value < 256, rank < 16 and tag < 16; larger inputs spill into the
            // neighbouring field. A value of 255 would also make the slot read as empty afterward.
            maxAlpha &= ~0xFFFF;
            maxAlpha |= value;
            maxAlpha |= (rank << 8);
            maxAlpha |= (tag << 12);
        } else if (((maxAlpha >> 8) & 15) > rank) {
            maxAlpha &= ~0xFFFF;
            maxAlpha |= value;
            maxAlpha |= (rank << 8);
            maxAlpha |= (tag << 12);
        }
        // currentTrack is updated apart from the packed slot, also with a strict less-than.
        // Clearing maxAlpha does not touch it, so it can keep an older, lower rank.
        if (rank < currentTrack[1]) {
            currentTrack[0] = value;
            currentTrack[1] = rank;
        }
    }

    /**
     * Stops the music only if it is actually playing, then empties the candidate slot in maxAlpha.
     */
    private static void checkPlayerDone() {
        try {
            // 400 is Player.STARTED
            boolean started = (musicPlayer != null && musicPlayer.getState() == 400);
            if (started) {
                stopPlayer();
            }

            // 4095 is 0x0FFF: low byte 255 (the empty marker), rank nibble 15 and tag 0. The write
            // is skipped when the slot is already empty, so an empty slot keeps whatever tag bits
            // it had.
            if ((maxAlpha & 255) != 255) {
                maxAlpha &= ~0xFFFF;
                maxAlpha |= 4095;
            }

            return;
        } catch (Exception e) {
            // An exception from getState lands here before the reset of maxAlpha, so the slot can
            // be left unchanged.
            return;
        }
    }

    /**
     * Plays soundClips[index] through a new musicPlayer. count is the loop count, with 0 meaning
     * repeat without end. index must be within soundClips and tileData2, or the exception is
     * swallowed below.
     */
    private static void playClip(int index, int count) {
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
            // The MIME type comes from Clock.toMimeType applied to the entry of tileData2 with the
            // same index, so the two arrays must be kept in step.
            musicPlayer = Manager.createPlayer(soundClips[index], Clock.toMimeType(tileData2[index]));
            // In MMAPI a loop count of -1 repeats without end, so count 0 maps to it. Any other
            // count is passed straight through; for example, 2 plays the clip twice.
            if (count == 0) {
                musicPlayer.setLoopCount(-1);
            } else {
                musicPlayer.setLoopCount(count);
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
     * null lets the null checks in playClip and checkPlayerDone treat sound as idle.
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
     * Column 15 of a cellValues row holds a sprite code. Codes below 4095 index cachedSprites,
     * codes from 4095 up to 65534 index sprites with 4095 subtracted, and larger codes give null.
     * Example: 10 gives cachedSprites[10], 4100 gives sprites[5], and 65535 gives null.
     */
    private static GameImage spriteAt(int index) {
        int kind;
        if ((kind = cellValues[index][15]) < 4095) {
            return cachedSprites[kind];
        } else {
            return kind < 65535 ? sprites[kind - 4095] : null;
        }
    }

    /**
     * Copies the first 23 ints of cell into the next free cellGrid row, so cell must hold at least
     * 23 entries. cursorY3 counts the rows in use, and once it reaches 50 further rows are dropped
     * without any signal.
     */
    private static void appendCell(int[] cell) {
        if (cursorY3 != 50) {
            for (int n = 0; n < 23; ++n) {
                cellGrid[cursorY3][n] = cell[n];
            }
            // Column 20 is forced to 0 after the copy, whatever the caller passed in that
            // position.
            cellGrid[cursorY3][20] = 0;
            ++cursorY3;
        }
    }

    /**
     * Removes row index by swapping it with the last live row, so the order of the rows is not
     * kept. index must be below cursorIdle, and cursorIdle must be above 0. Example: with
     * cursorIdle 4, removing 1 swaps rows 1 and 3, marks the moved-out row with -1 in column 0,
     * and leaves cursorIdle at 3.
     */
    private static void removeAt(int index) {
        // The row arrays themselves are swapped, not copied, so the removed array is kept at the
        // end of the list for later reuse.
        int[] temp = cellValues[index];
        cellValues[index] = cellValues[cursorIdle - 1];
        cellValues[cursorIdle - 1] = temp;
        cellValues[cursorIdle - 1][0] = -1;
        --cursorIdle;
        // When the last live row goes, loadingDone is cleared.
        if (cursorIdle == 0)
            loadingDone = false;
    }

    /**
     * Empties both lists only by zeroing their counters. Old row contents stay in the arrays until
     * appendCell or other writers overwrite them.
     */
    private static void resetCounts(boolean b) {
        cursorIdle = 0;
        cursorY3 = 0;
    }

}
