/*
 * Runs a step-driven loader and resource manager for the game, executing one numbered step from
 * activeKeyMap on each call to runStep. Each step fills or clears shared static fields: sprite and
 * tile banks, text, table data read from resources, the saved settings and progress record, and
 * the battle map with its objects. Progress is kept in cursor, so the key map decides which steps
 * run and in what order. Some steps depend on earlier ones, such as 27 before 29, 39 before 40,
 * and step 24 needing four calls. When cursor reaches pageCount, busy is set and Clock.endLoad is
 * called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every step reads and writes the same fields, and a later step sees
 * whatever an earlier step left behind.
 */
final public class Game extends Clock implements EmptyArrays {
    private static int maxAlpha = 255;
    /**
     * Animation counter; several steps reset it to lifeCounter[0], and step 11 saves it before its
     * load and restores it afterwards.
     */
    private static int animTick;
    private static boolean needsReset;
    public static Canvas []sprites;
    private static Canvas []sprites3;
    public static Canvas []sprites2;
    /**
     * Records levelNumber when step 23 builds sprites3.
     */
    private static int loadedLevel;
    private static int cursorX;
    private static int cursorY2;
    private static boolean hideHints;
    private static Bitmap background;
    private static Graphics graphics;
    private static boolean fading;
    public static MenuState gameState;
    private static boolean inGame;
    private static boolean boardDirty;
    private static int [][]cellValues;
    private static int [][]cellGrid;
    private static int []cameraX;
    private static int currentScreen;
    static short [][][]spriteData;
    private static short [][][]tileData;
    private static int []lastUpdateFrame;
    public static Canvas []cachedSprites;
    private static byte []mapData;
    private static byte []dirtyFlags;
    private static boolean loadStarted;
    public static int []activeKeyMap;
    /**
     * Index into activeKeyMap of the step the next runStep call will execute.
     */
    private static int cursor;
    /**
     * Number of runStep calls after which loading counts as finished and Clock.endLoad is called.
     */
    private static int pageCount;
    /**
     * Once true, cursor stops advancing, so further runStep calls repeat the step at the same
     * cursor, if any.
     */
    private static boolean busy;
    private static boolean menuOpen;
    private static boolean inputLocked;
    private static boolean cancelFlag;
    private static int []counters;
    private static int [][]cellValues2;
    public static int [][]itemTable;
    private static int []certainItemsC;
    private static int []valueTable;
    private static int [][]cellValues3;
    private static int []order1;
    private static int []order2;
    /**
     * Pass number for step 24, which builds sixteen sprite layers four at a time.
     */
    private static int loadPass;
    /**
     * Count of step-24 sprites built so far; goes back to 0 when all sixteen are done.
     */
    private static int rowCount;
    private static int []lifeCounter;
    private static boolean levelReady;
    private static int phase;
    private static boolean redrawPending;
    private static boolean pauseRequested;
    private static boolean resumePending;
    private static Bitmap activePanel;
    private static Graphics activeGraphics;
    private static boolean drawBorder;
    private static boolean musicOn;
    private static boolean sfxOn;
    /**
     * Raw bytes of the saved record read in step 5; its field offsets are fixed.
     */
    private static byte []keyBuffer;
    public static int currentStage;
    public static int []ammo;
    private static boolean earlyFormat;
    /**
     * Set together with earlyFormat when the saved record's format value at byte 5 is 0 to 3.
     */
    private static boolean earlyFormatPending;
    /**
     * Built from eight bytes of the saved record, lowest byte first.
     */
    private static long startTime;
    private static int comboTimer2;
    private static int accelY;
    private static int accelZ;
    private static boolean tilesLoaded;
    private static short [][]levelTiles;
    static int []restrictions;
    private static Sprite pointerEffect;
    private static int bonusThousands;
    private static int bonusHundreds;
    private static int entityCount;
    private static int entityCap;
    /**
     * Allocated by step 54 with entityCap slots, with entityCount reset to 0.
     */
    private static MapObject []entityList;
    public static int spriteX;
    public static int spriteY;
    public static int originX;
    public static int originY;
    public static byte []layerData;
    private static byte []packedData;
    private static byte []headerBytes;
    /**
     * Either 0 or 1. Step 43 flips it, and step 39 uses it to pick resource entries and
     * coordinates.
     */
    public static int cameraMode;
    private static Canvas groundLayer;
    public static Canvas []backdrop;
    public static BattleBoard canvasEngine;
    public static int mapX;
    public static int mapY;
    private static int bankIdB;
    private static int bankIdC;
    private static int bankIdA;
    private static int bankIdD;
    private static int bankVariantB;
    private static int bankVariantC;
    private static int bankVariantA;
    private static int bankVariantD;
    private static int []weaponLevels;
    private static int []ammoLevels;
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
    public static int levelNumber;
    public static boolean []locationOpen;
    public static boolean []visited;
    public static boolean []chatEnabled;
    public static int [][]tableD;
    public static int agility;
    private static boolean []isReady;

    /** Runs the loading step at the current cursor of activeKeyMap. */
    private void runStep()
    {
        // Any exception from a step is caught and dropped, so a failing step still lets cursor
        // advance as usual.
        try
        {
            // Once cursor is beyond the key map, no step runs, but the cursor and completion
            // checks below still happen.
            if (cursor < activeKeyMap.length) {
                switch (activeKeyMap[cursor]) {
                    // Step 0 only marks that loading has begun.
                    case 0:
                        loadStarted = true;
                        break;
                    case 1:
                        // Resets the 65 sprite and tile slots and the 20 cached-sprite slots, then
                        // loads frame groups 12 and 16 from resource "/7".
                        Clock.encoding = "UTF-8";
                        animTick = lifeCounter[0];
                        spriteData = new short [65][][];
                        tileData = new short [65][][];
                        lastUpdateFrame = new int [65];
                        for (int i = 0;i < 65;i++) {
                            spriteData[i] = null;
                            tileData[i] = null;
                            // Each slot's last update frame starts one below the current
                            // Clock.tickCount.
                            lastUpdateFrame[i] = Clock.tickCount - 1;
                            dirtyFlags[i] = 0;
                        }
                        cachedSprites = new Canvas[20];
                        mapData = new byte[20];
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
                        animTick = lifeCounter[0];
                        break;
                    case 5: {
                        /** Save Record **/
                        keyBuffer = Clock.readRecord("RMSHeader", "");
                        // The first int of the record holds the stored checksum, and stays 0 when
                        // no record exists.
                        int recordCrc = 0;
                        if (keyBuffer != null) {
                            recordCrc = Clock.readInt(keyBuffer, 0);
                        }
                        // The record is used only if it exists, is exactly 316 bytes long and its
                        // stored checksum equals computeChecksum(). In every other case the
                        // defaults branch runs.
                        if (keyBuffer != null && keyBuffer.length == 316 && recordCrc == computeChecksum()) {
                            // Single-byte settings: cursor positions at bytes 7 and 8, sfx at 9,
                            // music at 10, border at 64. A flag is on only when its byte is
                            // exactly 1.
                            cursorX = keyBuffer[7];
                            cursorY2 = keyBuffer[8];
                            musicOn = keyBuffer[10] == 1;
                            sfxOn = keyBuffer[9] == 1;
                            animTick = keyBuffer[4];
                            drawBorder = keyBuffer[64] == 1;
                            bonusThousands = Clock.readInt(keyBuffer, 75);
                            bonusHundreds = Clock.readInt(keyBuffer, 79);
                            // The value from byte 4 is replaced whenever it differs, so after this
                            // block animTick always equals lifeCounter[0].
                            if (animTick != lifeCounter[0]) {
                                animTick = lifeCounter[0];
                            }
                            // The short at byte 5 selects the record format; values 0 to 3 mark it
                            // as early and set both early-format flags.
                            switch (Clock.readShort(keyBuffer, 5)) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    earlyFormat = true;
                                    earlyFormatPending = true;
                                    break;
                                default:
                                    break;
                            }
                            accelY = Clock.readShort(keyBuffer, 11);
                            accelZ = Clock.readShort(keyBuffer, 13);
                            // ammo must be allocated before the loop below fills it.
                            allocEffectCounts();
                            // Ammo values start at byte 19, four bytes each. For example, the
                            // third value (index 2) is read from byte 19 + 2 * 4 = 27.
                            int recordPos = 19;
                            for (int playerEffect = 0;playerEffect < ammo.length;playerEffect++) {
                                ammo[playerEffect] = Clock.readInt(keyBuffer, recordPos);
                                recordPos += 4;
                            }
                            comboTimer2 = Clock.readInt(keyBuffer, 51);

                            // 64-bit little-endian value at bytes 43..50
                            startTime = keyBuffer[43] & 0xff | (long)(keyBuffer[44] & 0xff) << 8
                                               | (long)(keyBuffer[45] & 0xff) << 16
                                               | (long)(keyBuffer[46] & 0xff) << 24
                                               | (long)(keyBuffer[47] & 0xff) << 32
                                               | (long)(keyBuffer[48] & 0xff) << 40
                                               | (long)(keyBuffer[49] & 0xff) << 48
                                               | (long)(keyBuffer[50] & 0xff) << 56;
                            // currentStage becomes the number of open locations minus one, kept at
                            // 0 or above. With locations 0, 1 and 2 open it is 2, and with none
                            // open it is 0. It counts open flags, so only location 4 being open
                            // also gives 0.
                            int lastGroup = -1;
                            for (int itemEffect = 0;itemEffect < 5;itemEffect++) {
                                locationOpen[itemEffect] = keyBuffer[itemEffect + 83] == 1;
                                if (locationOpen[itemEffect]) {
                                    lastGroup++;
                                }
                            }
                            if (lastGroup == -1)
                                lastGroup = 0;
                            currentStage = lastGroup;

                            // visited occupies bytes 88 to 192 and chatEnabled bytes 193 to 297,
                            // both 105 entries long.
                            for (int itemEffect = 0; itemEffect < 105; itemEffect++) {
                                visited[itemEffect] = keyBuffer[itemEffect + 88] == 1;
                                chatEnabled[itemEffect] = keyBuffer[itemEffect + 193] == 1;
                            }
                            // isReady takes bytes 298 to 300, and agility the four bytes from 301.
                            for (int itemEffect = 0; itemEffect < 3; itemEffect++) {
                                isReady[itemEffect] = keyBuffer[itemEffect + 298] == 1;
                            }
                            agility = Clock.readInt(keyBuffer, 301);
                            // The eleven BattleBoard flags fill bytes 305 to 315, the last byte of
                            // the 316-byte record.
                            for (int itemEffect = 0; itemEffect < 11; itemEffect++) {
                                BattleBoard.flags[itemEffect] = keyBuffer[itemEffect + 305] == 1;
                            }
                            (gameState = new MenuState()).init();
                        } else {
                            // With no usable record, the defaults are restored and a fresh
                            // MenuState is reset to stage 0.
                            resetDefaults();
                            (gameState = new MenuState()).reset();
                            gameState.setStage(0);
                        }

                        /** Variables **/
                        Clock.frameCount = 0;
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
                        Clock.pauseCount = 0;
                        Clock.ready = true;
                        break;
                    }
                    // Steps 6 and 12 do the same work: string block 0 from "/EN".
                    case 6:
                    case 12:
                        /** Text **/
                        loadStrings("/EN", 0);
                        break;
                    case 7:
                        // Loads frame group 17 with the flag set to true, unlike the other
                        // loadFrames calls.
                        loadFrames(17, true);
                        break;
                    case 9:
                        /** Text **/
                        loadStrings("/EN", 4);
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
                        int savedTick = animTick;
                        // Only index 1 of sprites2 is built; the null check below skips index 0
                        // when the cells are applied.
                        beginLoad("/6");
                        (sprites2 = new Canvas [2])[1] = createLayerSimple(1, -1, false, false);
                        // Entry 3 of resource "/6" holds the cell data shared by every built
                        // sprites2 layer.
                        short []cellsEffect = (short[])readObject(3);
                        for (int b = 0;b < sprites2.length; b++) {
                            if (sprites2[b] != null)
                                sprites2[b].setCells(cellsEffect);
                        }
                        endLoad();
                        // Restores the counter saved before the load, so that building the layer
                        // does not leave animTick changed.
                        animTick = savedTick;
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
                        // Step 15 prepares the screen.
                        prepareScreen();
                        break;
                    case 17:
                        // Step 17 clears sprites and frees frame groups 16, 30, 31 and 32.
                        clearSprites();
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
                                sprites3 = new Canvas [2];
                            }
                            sprites3[0] = createLayer(1, -1, false, false, false);
                            // Records the level this sprite set was built for.
                            loadedLevel = map;
                            sprites3[1] = createLayer(0, -1, true, true, true);
                            endLoad();
                        }
                        // Runs on every call, even when sprites3 already exists.
                        refreshSpriteCache(17);
                        loadSprites();
                        pauseLoaded = true;
                        break;
                    }
                    case 24: {
                        beginLoad("/1");
                        if (sprites == null) sprites = new Canvas [16];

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
                        for (int a = 0;a < restrictions.length;a++) {
                            for (int b = 0;b < restrictions.length && restrictions[b] != a;b++) {}
                        }

                        // Build order for the sixteen sprite layers; position rowCount in this
                        // list gives the sprites slot filled next.
                        int []v = {6, 7, 8, 1, 9, 10, 2, 11, 12, 3, 14, 15, 4, 5, 0, 13};

                        // Sprites are loaded four per pass; the fourth pass loads the rest
                        if (loadPass == 0) loadPass = 1;
                        // Each call builds four layers. Traced from the start: pass 1 builds
                        // v[0..3] (6, 7, 8, 1), pass 2 builds 9, 10, 2, 11, pass 3 builds 12, 3,
                        // 14, 15, and pass 4 runs up to 16 and builds 4, 5, 0, 13. Step 24 must
                        // therefore run four times to fill all sixteen slots.
                        int cLoadedF = rowCount + 4;
                        if (loadPass == 4) cLoadedF = 16;
                        for (int a = rowCount;a < cLoadedF;a++) {
                            sprites[v[a]] = createLayerSimple(v[a], -1, true, true);
                            rowCount++;
                        }
                        loadPass++;
                        // After the sixteenth layer, both counters go back to 0 so that a later
                        // round starts from v[0].
                        if (rowCount == 16) {
                            rowCount = 0;
                            loadPass = 0;
                        }
                        endLoad();
                        break;
                    }
                    case 26:
                        // Table 0 of "/10" is copied into cellValues2 only once; later runs reuse
                        // it.
                        if (cellValues2 == null) {
                            ResourceReader reader;
                            cellValues2 = new int [(reader = new ResourceReader().load("/10", 0)).height][reader.width];
                            for (int i=0; i<reader.height; i++)
                                for (int j=0; j<reader.width; j++) {
                                    cellValues2[i][j] = reader.cells[i][j];
                                }
                        }
                        initLayout(0, false, true);
                        // Tiles are loaded only when absent, for example after step 34 has dropped
                        // levelTiles.
                        if (levelTiles == null)
                            loadTiles();
                        initLevel();
                        // Sprites 11, 2, 3 and 14 are removed unless the current screen is 12 or
                        // 14.
                        if (currentScreen != 14 && currentScreen != 12) {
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
                        Bitmap panel = Bitmap.createImage(Clock.screenWidth, Clock.screenHeight);
                        activePanel = panel;
                        activeGraphics = panel.image.getGraphics();
                        // Fills the whole new panel with one solid colour.
                        activeGraphics.setColor(0xFF00FF);
                        activeGraphics.fillRect(0, 0, activePanel.image.getWidth(), activePanel.image.getHeight());
                        break;
                    }
                    case 28:
                        loadResources();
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
                        clearSprites();

                        // Each bank slot is cleared and then set back to its variant; the same
                        // pair of calls appears in steps 38 and 40.
                        Canvas.clearSlot(bankIdC);
                        Canvas.setSlot(bankIdC, bankVariantC);

                        Canvas.clearSlot(bankIdB);
                        Canvas.setSlot(bankIdB, bankVariantB);

                        Canvas.clearSlot(bankIdA);
                        Canvas.setSlot(bankIdA, bankVariantA);

                        Canvas.clearSlot(bankIdD);
                        Canvas.setSlot(bankIdD, bankVariantD);

                        // Dropping sprites3 makes step 23 rebuild it, and bank C is reset again
                        // afterwards.
                        if (sprites3 != null) {
                            for (int i=0;i<sprites3.length;i++) {
                                sprites3[i] = null;
                            }
                            sprites3 = null;
                            Canvas.clearSlot(bankIdC);
                            Canvas.setSlot(bankIdC, bankVariantC);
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
                        releaseEffects();
                        break;
                    case 38:
                        // Step 38 drops cached sprites 11, 2 and 3 and resets bank C.
                        cachedSprites[11] = null;
                        cachedSprites[2] = null;
                        cachedSprites[3] = null;
                        Canvas.clearSlot(bankIdC);
                        Canvas.setSlot(bankIdC, bankVariantC);
                        break;
                    case 39: {
                        int a;
                        // Picks the row of CoordinateTable.points. Camera mode 1 always uses row
                        // 1. Otherwise stage 1 maps to row 0, other stages map to their own
                        // number, stage -1 maps to row 4, and stage 4 switches to row 1 once
                        // MenuState.getTimeOfDay() is 45 or more. For example, stage 4 with a time
                        // of 50 gives row 1.
                        if (cameraMode == 1) {
                            a = 1;
                        } else {
                            if (gameState.getStage() == 1) {
                                a = 0;
                            } else {
                                a = gameState.getStage();
                            }
                            if (gameState.getStage() == 4) {
                                if (MenuState.getTimeOfDay() >= 45) {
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

                        // A fresh 42-slot backdrop array is made on every run, and only slots 36,
                        // 37, 38 and 41 are filled from "/13".
                        backdrop = new Canvas[42];
                        beginLoad("/13");
                        if (backdrop[36] == null) {
                            backdrop[36] = createStaticLayer(36, -1, false, false, false, false);
                        }
                        if (backdrop[37] == null) {
                            backdrop[37] = createStaticLayer(37, -1, false, false, false, false);
                        }
                        if (backdrop[38] == null) {
                            backdrop[38] = createStaticLayer(38, -1, false, false, false, false);
                        }
                        if (backdrop[41] == null) {
                            backdrop[41] = createStaticLayer(41, -1, false, false, false, false);
                        }
                        endLoad();
                        // The ground layer from "/12" is built only while none is held; step 40
                        // releases it.
                        if (groundLayer == null) {
                            beginLoad("/12");
                            groundLayer = createStaticLayer(0, -1, false, false, false, false);
                            endLoad();
                        }

                        // Sizes 36 and 18 are halved to 18 and 9 in half-size mode.
                        Sprite.configure(320, 240, halfSize ? 18 : 36, halfSize ? 9 : 18);
                        beginLoad("/11");
                        // Each camera mode owns three consecutive entries of "/11": mode 0 reads
                        // 0, 1 and 2, and mode 1 reads 3, 4 and 5.
                        layerData = readBytes(0 + cameraMode * 3);
                        headerBytes = readBytes(1 + cameraMode * 3);
                        packedData = readBytes(2 + cameraMode * 3);
                        endLoad();

                        // Byte 0 forms the low half and byte 1 is shifted up 16 bits; for example,
                        // 10 and 1 give 10 | 65536 = 65546.
                        spriteX = packedData[0] | packedData[1] << 16;
                        spriteY = packedData[2] | packedData[3] << 16;
                        Sprite.render(0, packedData, layerData, headerBytes, groundLayer, 0, 16, 0, 0, true);

                        // The battle origin is set to fixed values, and then a BattleBoard is
                        // built for the current camera mode.
                        originX = 487;
                        originY = -44;
                        canvasEngine = new BattleBoard(cameraMode);
                        break;
                    }
                    case 40:
                        // Step 40 undoes step 39: it clears BattleBoard objects, the backdrop, the
                        // bank slots, tile set 0, the map bytes and the ground layer. The backdrop
                        // loop needs step 39 to have allocated backdrop.
                        if (canvasEngine != null) {
                            int numItems = BattleBoard.itemCount();
                            for (int a = 0;a < numItems;a++) {
                                BattleBoard.objects[a] = null;
                            }
                            BattleBoard.sprites = null;
                            canvasEngine = null;
                        }

                        // Frees bank D's slot first; bank D is then cleared and set back to its
                        // variant further down.
                        releaseSlot(bankIdD);
                        for (int a = 0;a < 42;a++) {
                            if (backdrop[a] != null) {
                                backdrop[a].release();
                                backdrop[a] = null;
                            }
                        }
                        Canvas.clearSlot(bankIdB);
                        Canvas.setSlot(bankIdB, bankVariantB);

                        Canvas.clearSlot(bankIdA);
                        Canvas.setSlot(bankIdA, bankVariantA);

                        Canvas.clearSlot(bankIdD);
                        Canvas.setSlot(bankIdD, bankVariantD);

                        Sprite.freeTileSet(0);
                        layerData = null;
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
                            int go = cameraMode;
                            beginLoad("/14");
                            byte [] data = readBytes(go == 0 ? 0 : 1);
                            int pos = 0;
                            int []spriteI = null;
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
                                    spriteI = new int[len];
                                    for (int m = 0; m < spriteI.length; m++) {
                                        spriteI[m] = readShort(data, pos);
                                        pos += 2;
                                    }
                                }
                                // Only types 2, 3 and 6 create map objects, each placed on
                                // canvasEngine and put into mode 2; other types are skipped.
                                switch (type) {
                                    case 2:
                                    case 3:
                                    case 6: {
                                        MapObject obj = MapObject.create(canvasEngine, x, y, type, spriteI);
                                        obj.setMode(2);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Cleared after each record, so the next record never reuses this
                                // record's values.
                                spriteI = null;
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
                        cameraMode ^= 1;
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
                        // Chosen by identity: while order1 is the running key map the weapon list
                        // is loaded, and in any other case the ammo list.
                        if (activeKeyMap == order1) {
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
                        Unit.modeIndex();
                        Unit.spawnWave();
                        break;
                    case 49:
                        Unit.clearFirst();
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
                            // certainItemsC holds four counters keyed on the values 100, 200, 300
                            // and 400 in column 5.
                            certainItemsC = new int[4];
                            for (int i=0; i<length; i++) {
                                for (int k=0; k<resReader.width; k++) {
                                    itemTable[i][k] = resReader.cells[i][k];
                                    if (itemTable[i][5] == 100) certainItemsC[0]++;
                                    if (itemTable[i][5] == 200) certainItemsC[1]++;
                                    if (itemTable[i][5] == 300) certainItemsC[2]++;
                                    if (itemTable[i][5] == 400) certainItemsC[3]++;
                                }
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
                            byte []data= readBytes(i==0?0:1);
                            int pos = 0;
                            int []values = null;
                            while (pos < data.length)
                            {
                                int type = (int)(data[pos++]&0xff);
                                pos += 2;
                                short x = readShort(data, pos);
                                pos += 2;
                                short y = readShort(data, pos);
                                pos += 2;
                                int len = (int)(data[pos++]&0xff);
                                if (len > 0) {
                                    values = new int[len];
                                    for (int k = 0;k < values.length;k++) {
                                        values[k] = (int)readShort(data, pos);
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
                                        // Unit.velocities when read from entry 1.
                                        if (i == 0) {
                                            Unit.positions[side][0] = x;
                                            Unit.positions[side][1] = y;
                                        }
                                        else {
                                            Unit.velocities[side][0] = x;
                                            Unit.velocities[side][1] = y;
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
                        cellValues = null;
                        cellGrid = null;
                        break;
                    case 52:
                        cellValues = null;
                        cellGrid = null;
                        break;
                    case 53:
                        // Step 53 allocates fresh buffers of 225 by 22 and 50 by 23, and step 52
                        // drops them again.
                        cellValues = new int[225][22];
                        cellGrid = new int[50][23];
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
        // the key map, until busy is set.
        if (!busy) {
            cursor++;
        }
        // For example, with pageCount 3 the third call brings cursor to 3, which sets busy and
        // calls Clock.endLoad. Any later call also calls Clock.endLoad again.
        if (cursor >= pageCount) {
            busy = true;
            Clock.endLoad();
        }
    }
}
