/**
 * An object placed on the battle board, with its canvas, optional animated sprite, screen
 * position and footprint.
 */
public class MapObject {
    /** Index of this object in the board's unit table. */
    int slot;

    /**
     * Record kind, narrowed to a byte; kinds 3, 5 and 6 add a fixed offset to iconId, kinds 5 and
     * 6 skip the item-table fields, and reset() sets it to -1.
     */
    int kind;

    /** Row of the cell table this object reads its metadata from. */
    int tableIndex;

    /**
     * Column 2 of the item-table row; setMode(4) passes it to Game.spendCoins. Kinds 5 and 6 leave
     * it at 0, and a row index of -1 gives -1.
     */
    int width;

    /** Footprint code; selects the occupied cell area in containsPoint(). */
    int direction;

    /**
     * Column 1 of the item-table row; handleClick compares it with Game.focusKey and with 25, and
     * copies it into MenuState.selected.
     */
    int typeId;

    /**
     * Columns 5 and 4 of the item-table row fill this field and frameIndex below, under the same
     * rules as width.
     */
    int itemGroup;

    int frameIndex;

    /** Index into the game's sprite table, adjusted for the object kind. */
    int iconId;

    /** Canvas frame drawn for this object; -1 draws nothing. */
    int frameId;

    /** Current animation phase of the sprite. */
    int phase;

    /**
     * Set through setMode as a byte; footprintValue, draw, updateSortKey and handleClick all
     * branch on it.
     */
    int mode;

    /**
     * Board position, not relative to the camera; drawing, bounds and hit tests subtract
     * Game.cameraX and Game.cameraY themselves.
     */
    int posX;

    int posY;

    int sortKey;

    /**
     * Optional animator; objects without one draw only their canvas frame, and advanceFrame can
     * drop it to null.
     */
    SpriteAnimator sprite;

    /**
     * Sheet taken from the shared Game.backdrop slot for iconId; reset() only drops this
     * reference.
     */
    SpriteSheet canvas;

    private boolean hidden = false;

    /**
     * Guards layoutBounds so bounds are computed once; nothing in this class sets it back to
     * false.
     */
    boolean updated;

    /** Screen-space bounds, filled once by layoutBounds(). */
    int[] bounds = new int[4];

    /**
     * Static, so every constructor call overwrites it and all objects share the board of the most
     * recent create().
     */
    private static BattleBoard world;

    /**
     * Halved to 50 for the scaled draw in draw().
     */
    private static int baseSize = 100;

    public final void setMode(int m) {
        // Mode is kept to byte range before the switch. Modes 1, 2 and 4 target through footprintValue,
        // so they must match its cases.
        this.mode = (byte) m;
        switch (m) {
            case 1:
                world.markFootprint(posX, posY, footprintValue(), direction);
                return;
            case 2:
                world.markFootprint(posX, posY, footprintValue(), direction);
                if (Game.screenId == 19) {
                    Game.setPaused(false);
                    Game.collectEntities();
                    return;
                }
                return;
            case 3:
                // footprintValue() gives 0 here, as for mode 1; the mark is skipped while the
                // board's own mode is 2, but the pause happens either way.
                if (BattleBoard.mode != 2) {
                    world.markFootprint(posX, posY, footprintValue(), direction);
                }
                Game.setPaused(true);
                return;
            case 4:
                // Mode 4 marks the grab position rather than this object's position.
                world.markFootprint(world.grabX, world.grabY, footprintValue(), direction);
                if (Game.screenId == 19) {
                    Game.setPaused(false);
                    Game.collectEntities();
                }
                Game.spendCoins(width);
                return;
            default:
                return;
        }
    }

    /**
     * Sets the board position only; moveSprite is the path that keeps the sprite and the position
     * in step.
     */
    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Places the sprite at camera-relative coordinates. Example: x=300 with cameraX=100 puts
     * sprite.x at 200, and if this is the object's own sprite posX becomes 300.
     */
    protected final void moveSprite(SpriteAnimator sprite, int x, int y) {
        if (sprite == null) {
            return;
        }
        int lx = x - Game.cameraX;
        int ly = y - Game.cameraY;
        sprite.x = lx;
        sprite.y = ly;
        if (sprite == this.sprite) {
            this.posX = x;
            this.posY = y;
        }
    }

    /**
     * initZones runs first with this object's footprint code. The key is posY times 1024 minus
     * posX: posY=5, posX=40 gives 5080, and modes 2 and 3 add 1024 to make 6104.
     */
    void updateSortKey() {
        BattleBoard.initZones(this.direction);
        int key = (this.posY << 10) - this.posX;
        this.sortKey = key;
        if (this.mode == 2) {
            key += 1024;
        } else if (this.mode == 3) {
            key += 1024;
        }
        this.sortKey = key;
    }

    public MapObject() {}

    /**
     * Create an object from a board record. The tile coordinates are converted to a screen
     * position and the object's sprite data is loaded on demand.
     */
    private MapObject(BattleBoard board, int x, int y, int recordKind, int[] meta) {
        world = board;
        // Kind and the three meta values are cast to byte, so any value above 127 wraps to a
        // negative number.
        this.kind = (byte) recordKind;
        this.iconId = (byte) meta[0];
        this.frameId = (byte) meta[1];
        this.phase = (byte) meta[2];
        if (this.kind == 3) {
            // The unshifted meta[0] indexes BattleBoard.flags, while the shifted value indexes the
            // sprite table.
            int previousIconId = this.iconId;
            // Example: meta[0]=0 gives iconId 26. The sheet is built once per slot and shared by
            // later objects with the same icon.
            this.iconId = (byte) meta[0] + 26;
            if (Game.backdrop[this.iconId] == null) {
                Game.backdrop[this.iconId] = Game.createSprite(this.iconId);
            }
            // Only these icons, and only when their flag is set, get a sprite looping from the
            // current phase.
            if ((this.iconId == 26 || this.iconId == 31 || this.iconId == 32 || this.iconId == 35 || this.iconId == 30 || this.iconId == 27 || this.iconId == 33) && BattleBoard.flags[previousIconId]) {
                // Icon 26 is forced to phase 2 and its frame moves on by one, unless meta already
                // gave phase 2.
                if (this.iconId == 26 && this.phase != 2) {
                    this.frameId++;
                    this.phase = 2;
                }
                createSprite();
                this.sprite.setAnimation(this.phase, -1);
            }
        } else if (this.kind == 5) {
            this.iconId = (byte) meta[0] + 39;
            if (Game.backdrop[this.iconId] == null) {
                Game.backdrop[this.iconId] = Game.createSprite(this.iconId);
            }
            // Kind 5 always gets a looping sprite, while kind 6 below gets only its sheet.
            this.sprite = new SpriteAnimator();
            this.sprite.setSheet(Game.backdrop[this.iconId]);
            this.sprite.setAnimation(this.phase, -1);
        } else if (this.kind == 6) {
            this.iconId = (byte) meta[0] + 40;
            if (Game.backdrop[this.iconId] == null) {
                Game.backdrop[this.iconId] = Game.createSprite(this.iconId);
            }
        } else if (Game.backdrop[this.iconId] == null) {
            Game.backdrop[this.iconId] = Game.createSprite(this.iconId);
        }
        // The tile x is moved by 18 before conversion, and both calls take the same pair so X and
        // Y come from one cell.
        setPosition(toScreenX(x + 18, y), toScreenY(x + 18, y));
        // The item-table row and the sprite slot share one index.
        this.tableIndex = this.iconId;
        this.canvas = Game.backdrop[this.iconId];
        if (this.kind != 5 && this.kind != 6) {
            this.width = this.tableIndex == -1 ? -1 : Game.itemTable[this.tableIndex][2];
            this.direction = this.tableIndex == -1 ? -1 : Game.itemTable[this.tableIndex][3];
            this.typeId = this.tableIndex == -1 ? -1 : Game.itemTable[this.tableIndex][1];
            this.itemGroup = this.tableIndex == -1 ? -1 : Game.itemTable[this.tableIndex][5];
            this.frameIndex = this.tableIndex == -1 ? -1 : Game.itemTable[this.tableIndex][4];
        }
    }

    /** Allocate an object and link it to the board. */
    public static MapObject create(BattleBoard board, int x, int y, int recordKind, int[] meta) {
        MapObject obj = new MapObject(board, x, y, recordKind, meta);
        // The constructor has already set the shared board, so from here every object draws and
        // marks on this board.
        board.addObject(obj);
        return obj;
    }

    /**
     * Each board column step moves 18 px right and each row step 18 px left of Game.originX, minus
     * 18. Example: column 3, row 1 gives originX+36-18 = originX+18.
     */
    static int toScreenX(int x, int y) {
        return (Game.originX + ((BattleBoard.pixelToCol(x, y) - BattleBoard.pixelToRow(x, y)) * 18)) - 18;
    }

    /**
     * Column plus row, 9 px per step, plus 9. Example: column 3, row 1 gives 4*9+9 = 45 px below
     * Game.originY.
     */
    static int toScreenY(int x, int y) {
        int cx = BattleBoard.pixelToCol(x, y) + BattleBoard.pixelToRow(x, y);
        int sy = (cx * 9) + 9;
        return Game.originY + sy;
    }

    /**
     * Used only by setMode, whose cases 1 to 4 are the only ones that reach it; any other mode
     * would yield -1.
     */
    private int footprintValue() {
        switch (this.mode) {
            case 1:
            case 3:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            default:
                return -1;
        }
    }

    /** Set the animation phase and pass it on to the sprite, if there is one. */
    public final void setPhase(int phase, boolean init) {
        // Without a sprite the phase field also stays unchanged.
        if (this.sprite == null) {
            return;
        }
        this.phase = phase;
        // With init set, the animation loops (-1); otherwise it plays once.
        this.sprite.setAnimation(phase, init ? -1 : 1);
    }

    /** Draw one frame of a canvas at a board position, offset by the view. */
    private static void drawTile(SpriteSheet sheet, int frame, int x, int y, int iconId) {
        int lx = x - Game.cameraX;
        int ly = y - Game.cameraY;
        if (frame != -1) {
            sheet.paintFrame(Clock.graphics, frame, lx, ly, 0);
        }
    }

    /**
     * Only kind-3 objects react when their sprite finishes: the listed icons step to the next
     * phase and keep looping, others lose the sprite and then draw just their canvas frame.
     */
    final void advanceFrame() {
        if (this.sprite != null && this.sprite.isFinished() && this.kind == 3) {
            if (this.iconId == 26 || this.iconId == 31 || this.iconId == 32 || this.iconId == 35 || this.iconId == 30 || this.iconId == 27 || this.iconId == 33) {
                setPhase(this.phase + 1, true);
            } else {
                this.sprite = null;
            }
        }
    }

    /**
     * Draw the object for its current mode. In scaled view only the canvas frame is drawn, at
     * half size.
     */
    final void draw() {
        // Mode 3 draws only the canvas frame at a camera-relative spot; modes other than 1, 2 and
        // 3 draw nothing.
        if (this.mode != 2 && this.mode != 1 && this.mode == 3) {
            drawTile(this.canvas, this.frameId, this.posX, this.posY, 0);
        } else if (this.mode == 2 || this.mode == 1) {
            SpriteSheet drawCanvas = this.canvas;
            int frame = this.frameId;
            int drawX = this.posX;
            int drawY = this.posY;
            // In half-size view, Clock table 18 is switched on with size 50 around the paint and
            // the position is halved; the sprite is not drawn at all.
            if (Game.halfSize) {
                if (drawCanvas != null && frame != -1) {
                    int size = baseSize >> 1;
                    Clock.enable(18, false);
                    Clock.tables[18][1] = size;
                    SpriteAnimator.paintAt(0, drawCanvas, frame, drawX >> 1, drawY >> 1, 0, false);
                    Clock.disable(18, false);
                    return;
                }
                return;
            }
            if (drawCanvas != null && frame != -1) {
                SpriteAnimator.paintAt(0, drawCanvas, frame, drawX, drawY, 0, false);
            }
            // The sprite draws over the canvas frame, always for kind 5 and for other kinds only
            // once the game state reports 3 as unlocked.
            if (this.sprite != null && (this.kind == 5 || Game.gameState.isUnlocked(3))) {
                SpriteAnimator sprite = this.sprite;
                int lx = this.posX - Game.cameraX;
                int ly = this.posY - Game.cameraY;
                sprite.setGraphics(Clock.graphics);
                sprite.x = lx;
                sprite.y = ly;
                sprite.draw();
            }
        }
    }

    /**
     * Draws the canvas frame whatever the mode, never the sprite.
     */
    final void drawIcon() {
        if (this.frameId != -1) {
            drawTile(this.canvas, this.frameId, this.posX, this.posY, 0);
        }
    }

    /**
     * The screen point is moved into board space by the camera and turned into a cell. The
     * footprint spans columns rightward and rows to lower indices from the anchor: direction 7 at
     * column 4, row 6 covers columns 4 to 6 and rows 5 to 6. Unknown codes leave size 0, so no
     * cell matches.
     */
    public final boolean containsPoint(int screenX, int screenY) {
        int sx = Game.cameraX;
        int sy = Game.cameraY;
        int anchorCol = BattleBoard.columnAt(this.posX, this.posY);
        int anchorRow = BattleBoard.rowAt(this.posX, this.posY);
        int col = BattleBoard.columnAt(screenX + sx, screenY + sy);
        int row = BattleBoard.rowAt(screenX + sx, screenY + sy);
        int sizeX = 0;
        int sizeY = 0;
        switch (this.direction) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                sizeX = this.direction;
                sizeY = this.direction;
                break;
            case 6:
                sizeX = 2;
                sizeY = 1;
                break;
            case 7:
                sizeX = 3;
                sizeY = 2;
                break;
            case 8:
                sizeX = 1;
                sizeY = 3;
                break;
            case 9:
                sizeX = 3;
                sizeY = 1;
                break;
        }
        if (col >= anchorCol && col <= (anchorCol + (sizeX - 1)) && row >= (anchorRow - (sizeY - 1)) && row <= anchorRow) {
            return true;
        }
        return false;
    }

    /**
     * Checks a screen point against every rectangle of canvas part 0, each offset by the object's
     * camera-relative position.
     */
    public final boolean hitTest(int x, int y) {
        int lx = this.posX - Game.cameraX;
        int ly = this.posY - Game.cameraY;
        int[] regionBuf = new int[4];
        if (this.canvas == null) {
            this.canvas = null;
        }
        int nParts = this.canvas.countRects(0);
        for (int j = 0; j < nParts; j++) {
            this.canvas.getRect(0, j, regionBuf, 0);
            if (inRect(x, y, lx + regionBuf[0], ly + regionBuf[1], regionBuf[2], regionBuf[3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both edges count as inside. Example: x=10, w=5 accepts 10 through 15, six points.
     */
    static boolean inRect(int sx, int sy, int x, int y, int w, int h) {
        if (sx < x) {
            return false;
        }
        if (sx > x + w) {
            return false;
        }
        if (sy < y) {
            return false;
        }
        if (sy > y + h) {
            return false;
        }
        return true;
    }

    /**
     * Clears the table fields and the board slot; sprite, mode, phase and position are kept.
     */
    public final void reset() {
        this.kind = -1;
        this.tableIndex = -1;
        this.width = -1;
        this.direction = -1;
        this.iconId = -1;
        this.frameId = -1;
        this.typeId = -1;
        this.itemGroup = -1;
        this.canvas = null;
        BattleBoard.objects[this.slot] = null;
    }

    /**
     * Entries 0 and 2 get x offsets and 1 and 3 get y offsets. An animation of -1 reads as 0, and
     * because of the updated flag the bounds keep the camera position of the first call.
     */
    final void layoutBounds() {
        if (this.updated) {
            return;
        }
        this.updated = true;
        if (this.sprite == null && this.canvas != null) {
            this.canvas.getFrameRect(this.bounds, this.frameId, 0, 0, 0, false, false);
        } else if (this.sprite != null) {
            SpriteSheet spriteCanvas = this.sprite.sheet;
            int animation = this.sprite.anim;
            if (animation == -1) {
                animation = 0;
            }
            int animationFrame = this.sprite.animFrame;
            int frame = this.sprite.frame;
            spriteCanvas.getAnimFrameRect(this.bounds, animation, animationFrame, 0, 0, frame);
        }
        this.bounds[0] = (this.bounds[0] + this.posX) - Game.cameraX;
        this.bounds[1] = (this.bounds[1] + this.posY) - Game.cameraY;
        this.bounds[2] = (this.bounds[2] + this.posX) - Game.cameraX;
        this.bounds[3] = (this.bounds[3] + this.posY) - Game.cameraY;
    }

    /**
     * Only mode 2 responds. A kind-2 object either takes the pending spawn choice when its type
     * matches Game.focusKey, or, with a target pending, a type-25 object whose frame equals
     * Game.prevMode consumes itself. A kind-3 object selects its type when neither is pending.
     */
    public final void handleClick() {
        switch (this.mode) {
            case 2:
                if (this.kind != 3) {
                    if (this.kind == 2) {
                        if (Game.spawnLeft && this.typeId == Game.focusKey) {
                            MenuState.selected = this.typeId;
                            MenuState.selectedSub = this.frameId;
                            Game.spawnLeft = false;
                            Game.focusKey = -1;
                        } else if (Game.hasTarget && this.typeId == 25 && this.frameId == Game.prevMode) {
                            // A previous mode of 7 plays effect 24; any other plays effect 7.
                            if (Game.prevMode == 7) {
                                Game.playEffect(24);
                            } else {
                                Game.playEffect(7);
                            }
                            if (Game.guideActive && Game.gameMode == 1 && Game.guideStep == 10) {
                                Game.advanceGuide();
                            }
                            MenuState.selected = this.typeId;
                            MenuState.selectedSub = this.frameId;
                            BattleBoard.effectStep = this.frameId;
                            Game.hasTarget = false;
                            Game.prevMode = 1;
                            MenuState.hover = this.typeId;
                            Game.busy = false;
                            // The footprint is cleared at this object's position before reset() clears
                            // its fields and unit slot.
                            world.clearFootprint(this.posX, this.posY, this.direction);
                            reset();
                            Game.collectEntities();
                        }
                    }
                } else if (!Game.spawnLeft && !Game.hasTarget) {
                    MenuState.selected = this.typeId;
                    Game.hasSelection = false;
                    Game.selectedQuest = -1;
                }
                // reset() leaves posX and posY intact, so the marker still lands where a consumed
                // object stood.
                BattleBoard.effectX = this.posX;
                BattleBoard.effectY = this.posY;
                // The board's tap marker starts there and runs for one second (BattleBoard.paint).
                BattleBoard.effectActive = true;
                BattleBoard.effectStartTime = System.currentTimeMillis();
                return;
            case 3:
            default:
                return;
        }
    }

    /**
     * Replaces any earlier sprite with a fresh animator on this object's sheet; the caller sets
     * the animation.
     */
    final void createSprite() {
        this.sprite = new SpriteAnimator();
        this.sprite.setSheet(Game.backdrop[this.iconId]);
    }
}
