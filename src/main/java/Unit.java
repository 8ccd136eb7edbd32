/**
 * Manages up to eight units in one static array: slots 0 to 4 hold walkers of a random type placed
 * by floor, and slots 5 to 7 hold a wave whose types come from counts and positions from frames
 * per stage. Positions keep 8 fractional bits; move adds dx and dy each call and, on a zero cell,
 * looks eight steps ahead and, if that cell is nonzero, turns to the first direction, in a
 * randomly rotated order, whose neighbour reads 0. setState steps diagonally, speed across and
 * half of it vertically. State 0 means stopped and undrawn.
 */
public final class Unit extends MapObject {
    private static int[] directionOrder = {1, 3, 4, 2};
    /**
     * Spawn points for the five roaming units, used on the lower floor (cityFloor 0).
     */
    public static int[][] positions = new int[5][2];
    /**
     * Spawn points for the five roaming units, used on the upper floor (cityFloor 1).
     */
    public static int[][] upperStarts = new int[5][2];
    public static int[][][] frames = new int[5][3][2];
    public static int[] counts = {-1, -1, -1};
    private int speed;
    private int halfSpeed;
    private int dx;
    private int dy;
    private int fixedX;
    private int fixedY;
    static Unit[] units = new Unit[8];
    private int state;
    private int unitKind;

    public static void spawnWalkers() {
        for (int i = 0; i < 5; i++) {
            int type = Clock.random(0, 3);
            if (Game.halfSize) {
                units[i] = null;
            } else if (Game.cityFloor == 0) {
                units[i] = new Unit(type, positions[i][0], positions[i][1]);
            } else {
                units[i] = new Unit(type, upperStarts[i][0], upperStarts[i][1]);
            }
        }
    }

    public static void spawnWave() {
        MenuState.refresh();
        int menuValue = Game.gameState.getStage();
        int i = 0;
        if (menuValue == 4) {
            int menuDepth = MenuState.getProgress();
            if (menuDepth >= 45) {
                menuValue = 1;
            }
        }
        // Selection 1 spawns a wave only on cityFloor 1; every other selection spawns only on
        // the other floor.
        if (Game.cityFloor != 1 && menuValue == 1) {
            return;
        }
        if (Game.cityFloor == 1 && menuValue != 1) {
            return;
        }
        if (menuValue == -1) {
            return;
        }
        // Slots with a -1 type are left empty while i still advances, so later types are not
        // shifted into earlier slots.
        for (int unitIndex = 5; unitIndex < 8; unitIndex++) {
            if (counts[i] != -1) {
                units[unitIndex] = new Unit(counts[i], frames[menuValue][i][0], frames[menuValue][i][1]);
            }
            i++;
        }
    }

    public static void clearWave() {
        for (int i = 5; i < 8; i++) {
            units[i] = null;
        }
    }

    public static void clearWalkers() {
        for (int i = 0; i < 5; i++) {
            units[i] = null;
        }
    }

    private Unit(int type, int x, int y) {
        this.kind = -1;
        this.tableIndex = -1;
        this.width = -1;
        this.direction = -1;
        this.typeId = -1;
        this.itemGroup = -1;
        this.iconId = -1;
        this.frameId = -1;
        this.slot = -1;
        this.mode = -1;
        setPosition(x, y);
        // Sub-pixel position, 8 fractional bits
        this.fixedX = x << 8;
        this.fixedY = y << 8;
        this.state = Clock.random(1, 4);
        switch (type) {
            case 0:
                this.speed = 320;
                this.halfSpeed = this.speed >> 1;
                this.sprite = new SpriteAnimator(Game.backdrop[36], 0, 0);
                this.sprite.setAnimation(0, -1);
                this.unitKind = type;
                break;
            case 1:
                this.speed = 320;
                this.halfSpeed = this.speed >> 1;
                this.sprite = new SpriteAnimator(Game.backdrop[38], 0, 0);
                this.sprite.setAnimation(0, -1);
                this.unitKind = type;
                break;
            case 2:
                this.speed = 300;
                this.halfSpeed = this.speed >> 1;
                this.sprite = new SpriteAnimator(Game.backdrop[37], 0, 0);
                this.sprite.setAnimation(0, -1);
                this.unitKind = type;
                break;
            case 3:
                this.speed = 0;
                this.halfSpeed = 0;
                this.sprite = new SpriteAnimator(Game.backdrop[41], 0, 0);
                this.sprite.setAnimation(0, -1);
                this.unitKind = type;
                break;
            case 4:
                this.speed = 0;
                this.halfSpeed = 0;
                this.sprite = new SpriteAnimator(Game.backdrop[41], 0, 0);
                this.sprite.setAnimation(1, -1);
                this.unitKind = type;
                break;
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                this.speed = 0;
                this.halfSpeed = 0;
                this.sprite = new SpriteAnimator(Game.backdrop[41], 0, 0);
                this.sprite.setAnimation(6, -1);
                this.unitKind = type;
                break;
            case 6:
                this.speed = 0;
                this.halfSpeed = 0;
                this.sprite = new SpriteAnimator(Game.backdrop[41], 0, 0);
                this.sprite.setAnimation(3, -1);
                this.unitKind = type;
                break;
            case 8:
                this.speed = 0;
                this.halfSpeed = 0;
                this.sprite = new SpriteAnimator(Game.backdrop[41], 0, 0);
                this.sprite.setAnimation(5, -1);
                this.unitKind = type;
                break;
        }
        int cellType;
        if ((cellType = Game.canvasEngine.neighbourValue(0, this.posX, this.posY)) == 33 || cellType == 1 || cellType == 99) {
            if (type < 3) {
                setState(5);
                this.state = 0;
            } else {
                setState(5);
            }
        } else if (type < 3) {
            setState(4);
        } else {
            setState(5);
        }
    }

    final void updateSortKey() {
        this.sortKey = (this.posY << 10) - this.posX;
    }

    public static void animate() {
        if (!Game.halfSize && Game.screenId == 19) {

            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && (Game.gameState.isUnlocked(3) || i >= 5) && i < units.length && units[i].state != 0) {
                    units[i].sprite.sheet.setPalette(units[i].unitKind);
                    units[i].sprite.draw();
                }
            }
        } else if (!Game.halfSize && Game.screenId == 5) {

            for (int i = 5; i < units.length; i++) {
                if (units[i] != null && i < units.length && units[i].state != 0) {
                    units[i].sprite.draw();
                }
            }
        }
    }

    public static void move() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && i < units.length) {
                units[i].speed = 250;
                units[i].halfSpeed = 125;
                Unit unit = units[i];
                unit.fixedX = unit.fixedX + unit.dx;
                unit.fixedY = unit.fixedY + unit.dy;
                unit.setPosition(unit.fixedX >> 8, unit.fixedY >> 8);
                if (unit.sprite != null) {
                    unit.sprite.update(Clock.frameDelta);
                    unit.moveSprite(unit.sprite, unit.posX, unit.posY);
                }
                if (Game.canvasEngine.neighbourValue(0, unit.posX, unit.posY) == 0) {
                    // Look eight steps ahead; turn if the path is blocked
                    int aheadX = unit.fixedX + (unit.dx << 3) >> 8;
                    int aheadY = unit.fixedY + (unit.dy << 3) >> 8;
                    if (Game.canvasEngine.neighbourValue(0, aheadX, aheadY) != 0) {
                        int start = Clock.random(0, 4);
                        for (int attempt = 0; attempt < 4; attempt++) {
                            int dir = directionOrder[(attempt + start) % 4];
                            int neighbor = 0;
                            switch (dir) {
                                case 1:
                                    neighbor = 3;
                                    break;
                                case 2:
                                    neighbor = 1;
                                    break;
                                case 3:
                                    neighbor = 2;
                                    break;
                                case 4:
                                    neighbor = 4;
                                    break;
                            }
                            if (Game.canvasEngine.neighbourValue(neighbor, unit.posX, unit.posY) == 0) {
                                unit.setState(dir);
                                break;
                            }
                        }
                    }
                } else if (unit.unitKind < 3) {
                    unit.setState(5);
                    unit.state = 0;
                }
                units[i].updateSortKey();
            }
        }
    }

    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (this.state) {
            case 1:
                this.dx = this.speed;
                this.dy = -this.halfSpeed;
                this.sprite.setAnimation(1, -1);
                return;
            case 2:
                this.dx = -this.speed;
                this.dy = -this.halfSpeed;
                this.sprite.setAnimation(0, -1);
                return;
            case 3:
                this.dx = this.speed;
                this.dy = this.halfSpeed;
                this.sprite.setAnimation(2, -1);
                return;
            case 4:
                this.dx = -this.speed;
                this.dy = this.halfSpeed;
                this.sprite.setAnimation(3, -1);
                return;
            case 5:
                this.dx = 0;
                this.dy = 0;
                break;
        }
    }

    public static void removeDead() {
        // Assumes slots 0 to 4 are filled; units hidden by spawnWalkers would throw here.
        for (int i = 0; i < 5; i++) {
            int cellType = Game.canvasEngine.neighbourValue(0, units[i].posX, units[i].posY);
            if (i < 5 && units[i].state != 0 && cellType != 0) {
                units[i].setState(5);
                units[i].state = 0;
            }
        }
    }

    public static void checkHit(int x, int y) {
        if (Game.screenId != 19) {
            return;
        }
        if (Game.pauseRequested) {
            return;
        }
        int idx = 5;
        Unit hit;
        while (true) {
            Unit candidate;
            if (idx >= units.length || (candidate = units[idx]) == null) {
                hit = null;
                break;
            }
            candidate.layoutBounds();
            Clock.graphics.setColor(16776960);

            int left = candidate.bounds[0];
            int top = candidate.bounds[1];
            int w = candidate.bounds[2] - candidate.bounds[0];
            int h = candidate.bounds[3] - candidate.bounds[1];

            Clock.drawRect(Clock.graphics, left, top, w, h, true);
            if (MapObject.inRect(x, y, candidate.bounds[0], candidate.bounds[1], candidate.bounds[2] - candidate.bounds[0], candidate.bounds[3] - candidate.bounds[1]) && candidate.unitKind > 2) {
                hit = candidate;
                break;
            }
            idx++;
        }
        if (hit != null) {
            // In board mode 0 a hit opens the quest log, as the HUD quest button does.
            if (BattleBoard.mode == 0) {
                Game.playEffect(15);
                Game.handleLevelEnd();
            }
        }
    }
}
