import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated instance of a sprite sheet: an animation played at a position. The statics hold
 * the tile-map layer of the city: a staggered isometric map drawn from a tileset sheet into a
 * buffer the size of the view.
 */
public final class SpriteAnimator {
    /** Milliseconds per duration tick of an animation step, the same rate the layouts use. */
    private static final int TICK_MS = 83;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static Layer[] layers = new Layer[1];

    public SpriteSheet sheet;
    /** Current animation, or -1. */
    public int anim = -1;
    /** Step of the animation being shown. */
    public int animFrame;
    /** Sheet frame of that step, or -1. */
    public int frame = -1;
    public int x;
    public int y;
    public int depth;

    /** Plays left; -1 repeats forever. */
    private int loops;
    /** Milliseconds spent in the current step. */
    private int time;
    private boolean finished = true;
    /** Set once the owner advances time through update(int); draw() then leaves time alone. */
    private boolean ticked;
    private int transform;
    private Graphics target;
    private final int[] rect = new int[4];

    public SpriteAnimator() {
    }

    public SpriteAnimator(SpriteSheet s, int x, int y) {
        sheet = s;
        this.x = x;
        this.y = y;
    }

    /** Binds a sheet; a different sheet stops the animation that was playing. */
    public void setSheet(SpriteSheet s) {
        if (s != sheet) {
            sheet = s;
            anim = -1;
            frame = -1;
            finished = true;
        }
    }

    /**
     * Plays animation a, loops times (-1: forever, 1: once). Asking again for the animation that
     * is still playing only changes its loops, so callers may ask for it every frame.
     */
    public void setAnimation(int a, int loops) {
        if (a == anim && !finished) {
            this.loops = loops;
            return;
        }
        start(a, loops);
    }

    /** Same; with restart set, the animation starts over even while it is playing. */
    public void setAnimation(int a, int loops, boolean restart) {
        if (restart) {
            start(a, loops);
        } else {
            setAnimation(a, loops);
        }
    }

    private void start(int a, int loops) {
        anim = a;
        this.loops = loops;
        animFrame = 0;
        time = 0;
        finished = sheet == null || sheet.getAnimLength(a) == 0;
        frame = finished ? -1 : sheet.getAnimFrameId(a, 0);
    }

    /** Advances the animation by ms milliseconds. */
    public void update(int ms) {
        ticked = true;
        advance(ms);
    }

    /**
     * Steps through the animation; each step lasts its duration in ticks. A step of duration 0
     * holds. At the end a looping animation starts over, the last play stops on its last step.
     */
    private void advance(int ms) {
        if (finished) {
            return;
        }
        time += ms;
        int d;
        while ((d = sheet.getAnimFrameTime(anim, animFrame) * TICK_MS) > 0 && time >= d) {
            time -= d;
            if (animFrame + 1 < sheet.getAnimLength(anim)) {
                animFrame++;
            } else if (loops < 0 || --loops > 0) {
                animFrame = 0;
            } else {
                finished = true;
                time = 0;
                break;
            }
        }
        frame = sheet.getAnimFrameId(anim, animFrame);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Draws the current step at (x, y) into the graphics given to setGraphics, else into
     * Clock.graphics. A sprite whose owner never calls update(int) advances here by the frame
     * time, so sprites that are only drawn still play and finish.
     */
    public void draw() {
        if (!ticked) {
            advance(Clock.frameDelta);
        }
        if (sheet == null || frame < 0) {
            return;
        }
        sheet.paintAnimFrame(target != null ? target : Clock.graphics, anim, animFrame, x, y, transform);
    }

    public void setGraphics(Graphics g) {
        target = g;
    }

    /** Outlines the current step's bounds in yellow, two pixels wide. */
    public void drawHighlight() {
        if (sheet == null || frame < 0) {
            return;
        }
        Graphics g = target != null ? target : Clock.graphics;
        int[] r = rect;
        sheet.getAnimFrameRect(r, anim, animFrame, x, y, frame);
        int old = g.getColor();
        g.setColor(0xFFFF00);
        g.drawRect(r[0], r[1], r[2] - r[0] - 1, r[3] - r[1] - 1);
        g.drawRect(r[0] + 1, r[1] + 1, r[2] - r[0] - 3, r[3] - r[1] - 3);
        g.setColor(old);
    }

    /** MIDP transform code used when drawing (6 turns the frame by 270 degrees). */
    public void setTransform(int t) {
        transform = t;
    }

    /* ---- tile-map layers ---- */

    /** A map layer: the map, its tileset and the buffer it is drawn into. */
    private static final class Layer {
        SpriteSheet tiles;
        byte[] map;
        int cols;
        int rows;
        int firstFrame;
        int cellBytes;
        int mapX;
        int mapY;
        boolean clear;
        /** World position shown at the buffer's top-left corner. */
        int originX;
        int originY;
        Image image;
        Graphics g;
        /** Set when the buffer must be drawn again before its next use. */
        boolean stale;
    }

    /** View size and tile size (tiles are drawn tileW apart, rows tileH / 2 apart). */
    public static void configure(int viewW, int viewH, int tileW, int tileH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Builds a map layer. packed holds the map size (cols = p[0] | p[1] << 16, rows = p[2] |
     * p[3] << 16), data the map (cellBits / 8 bytes per cell, tile id = low byte), tiles the
     * tileset (tile id t is frame firstFrame + t). The map's corner is at world (mapX, mapY);
     * clear fills the buffer black before the tiles. The header is not needed for drawing.
     */
    public static void initLayer(int layer, byte[] packed, byte[] data, byte[] header, SpriteSheet tiles,
                                 int firstFrame, int cellBits, int mapX, int mapY, boolean clear) {
        Layer l = new Layer();
        l.cols = (packed[0] & 0xFF) | packed[1] << 16;
        l.rows = (packed[2] & 0xFF) | packed[3] << 16;
        l.map = data;
        l.tiles = tiles;
        l.firstFrame = firstFrame;
        l.cellBytes = cellBits >> 3;
        l.mapX = mapX;
        l.mapY = mapY;
        l.clear = clear;
        l.image = Image.createImage(viewWidth, viewHeight);
        l.g = l.image.getGraphics();
        l.stale = true;
        layers[layer] = l;
    }

    public static void freeLayer(int layer) {
        layers[layer] = null;
    }

    /** Scrolls the layer so that world (x, y) shows at its top-left corner. */
    public static void setOrigin(int layer, int x, int y) {
        Layer l = layers[layer];
        if (l == null) {
            return;
        }
        if (l.originX != x || l.originY != y) {
            l.originX = x;
            l.originY = y;
            l.stale = true;
        }
    }

    /** Shows the world rectangle (x, y, w, h): origin and buffer size. */
    public static void setViewport(int layer, int x, int y, int w, int h) {
        setOrigin(layer, x, y);
        Layer l = layers[layer];
        if (l == null) {
            return;
        }
        if (l.image.getWidth() != w || l.image.getHeight() != h) {
            l.image = Image.createImage(w, h);
            l.g = l.image.getGraphics();
            l.stale = true;
        }
    }

    public static void invalidate(int layer) {
        Layer l = layers[layer];
        if (l != null) {
            l.stale = true;
        }
    }

    /**
     * Draws the buffer to g at (x, y), first bringing it up to date; with g null it only brings
     * it up to date. Frames drawn by paintAt since the last paint show with it; after showing,
     * the buffer is drawn afresh on its next use, so moved objects leave no trace.
     */
    public static void paintLayer(Graphics g, int layer, int x, int y) {
        Layer l = layers[layer];
        if (l == null) {
            return;
        }
        if (l.stale) {
            render(l);
        }
        if (g != null) {
            g.drawImage(l.image, x, y, Graphics.TOP | Graphics.LEFT);
            l.stale = true;
        }
    }

    /** Draws frame frame of s at world (x, y) into the layer, so it shows with the map. */
    public static void paintAt(int layer, SpriteSheet s, int frame, int x, int y, int flags, boolean b) {
        Layer l = layers[layer];
        if (l == null) {
            return;
        }
        if (l.stale) {
            render(l);
        }
        s.paintFrame(l.g, frame, x - l.originX, y - l.originY, flags);
    }

    /**
     * Draws the visible tiles. The map is staggered: half-row r (0 .. 2 * rows - 1) lies at
     * y = r * tileH / 2, odd half-rows are shifted left by tileW / 2, and the tile at x in
     * half-row r is cell (r / 2) * cols + x / tileW, the mapping BattleBoard.loadLayout uses.
     */
    private static void render(Layer l) {
        Graphics g = l.g;
        int w = l.image.getWidth();
        int h = l.image.getHeight();
        if (l.clear) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        int halfW = tileWidth >> 1;
        int halfH = tileHeight >> 1;
        int ox = l.originX - l.mapX;
        int oy = l.originY - l.mapY;
        int r0 = Math.max(0, oy / halfH - 2);
        int r1 = Math.min(2 * l.rows, (oy + h) / halfH + 1);
        // A tileset wider than the tile size (the half-size view) is drawn scaled down to it.
        int[] scaled = Clock.tables != null ? Clock.tables[18] : null;
        int tileW = l.tiles.getFrameWidth(l.firstFrame);
        boolean scale = scaled != null && tileW > tileWidth;
        if (scale) {
            scaled[0] = 1;
            scaled[1] = tileWidth * 100 / tileW;
        }
        for (int r = r0; r < r1; r++) {
            int shift = (r & 1) * halfW;
            int c0 = Math.max(0, (ox + shift) / tileWidth - 1);
            int c1 = Math.min(l.cols, (ox + shift + w) / tileWidth + 1);
            for (int c = c0; c < c1; c++) {
                int px = c * tileWidth - shift;
                int cell = (r >> 1) * l.cols + px / tileWidth;
                int id = l.map[cell * l.cellBytes] & 0xFF;
                l.tiles.paintFrame(g, l.firstFrame + id, px - ox, r * halfH - oy, 0);
            }
        }
        if (scale) {
            scaled[0] = 0;
        }
        l.stale = false;
    }

    /**
     * Sets up the device's sound/sprite slots. Nothing here needs them: sheets and sprites are
     * plain objects.
     */
    public static void loadSprites(int count) {
    }

    /** Caps the device's sprite slots; nothing here needs a cap. */
    public static void setSpriteLimit(int limit) {
    }
}
