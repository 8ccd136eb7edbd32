import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet read from a pack entry, and the game's text font. Modules are plain filled
 * rectangles of one colour each, frames are lists of modules with offsets, and animations are
 * lists of frames with offsets and durations in ticks. The font sheet draws its text with the
 * platform font; its palette picks the text style.
 */
public final class SpriteSheet {
    /** Width of the text last measured by measureText. */
    public static int textWidth;

    /** Palettes a sheet offers: 0 as is, 1 brighter, 2..7 tinted. */
    private static final int PALETTES = 8;

    /** Tint colours of palettes 2 and up: red, green, blue, yellow, purple, cyan. */
    private static final int[] TINTS = {0xFF2020, 0x20C020, 0x2060FF, 0xFFE020, 0xC040FF, 0x20E0E0};

    /**
     * Text styles 0..9 (the palette of the font sheet): size, weight, text colour and the colour
     * of the one-pixel outline that keeps the text readable on dark and light panels.
     */
    private static final int[] FONT_SIZE = {Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_MEDIUM,
            Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_MEDIUM};
    private static final int[] FONT_STYLE = {Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD,
            Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD};
    private static final int[] TEXT_COLOR = {0xFFFFFF, 0xFFFFFF, 0xFFE040, 0xFFFFFF, 0xFFE040,
            0x90E0FF, 0xFFA040, 0x202020, 0xFFFFFF, 0x90FF90};
    private static final int[] EDGE_COLOR = {0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
            0x000000, 0x000000, 0xFFFFFF, 0x4040A0, 0x000000};

    /** Pixels between two text lines; room for the outline below and above. */
    private static final int LINE_SPACING = 2;

    /** Size of every bank, by bank id (initBanks, setBank, clearBank). */
    private static int[] banks;
    private static int bankGap;

    /** Non-null while the sheet holds data: the pack entry it was read from. */
    public Object content;

    private int[] moduleW;
    private int[] moduleH;
    private int[] moduleColor;
    /** Parts of frame f are partModule[frameStart[f] .. frameStart[f + 1] - 1]. */
    private int[] frameStart;
    private int[] partModule;
    private int[] partX;
    private int[] partY;
    /** Bounding box of frame f: left, top, right, bottom at 4 * f. */
    private int[] frameBox;
    /** Frames of animation a are at animStart[a] .. animStart[a + 1] - 1. */
    private int[] animStart;
    private int[] stepFrame;
    private int[] stepTime;
    private int[] stepX;
    private int[] stepY;

    private int palette;
    /** Module colours per palette, built by setSprite and dropped by reset. */
    private int[][] shades;
    /** Bank the sheet is attached to, or -1. */
    private int bank = -1;
    private final int[] rect = new int[4];

    public SpriteSheet() {
    }

    public static void initBanks(int n) {
        banks = new int[n];
    }

    /** Empties a bank before it is bound again. */
    public static void clearBank(int bank) {
        banks[bank] = 0;
    }

    public static void setBank(int bank, int variant) {
        banks[bank] = variant;
    }

    public static void setGap(int gap) {
        bankGap = gap;
    }

    /**
     * Set while a text is shaped for right-to-left script. The platform font is handed the shaped
     * characters as they are, so there is nothing to switch here.
     */
    public static void setShaping(boolean busy) {
    }

    /**
     * Parses the sheet binary form (little-endian): modules (w, h, argb), frames (parts of module,
     * dx, dy) and animations (frame, duration, dx, dy).
     */
    public void setData(byte[] d, int off) {
        content = d;
        int n = u16(d, off);
        off += 2;
        moduleW = new int[n];
        moduleH = new int[n];
        moduleColor = new int[n];
        for (int i = 0; i < n; i++) {
            moduleW[i] = u16(d, off);
            moduleH[i] = u16(d, off + 2);
            moduleColor[i] = Clock.readInt(d, off + 4);
            off += 8;
        }

        n = u16(d, off);
        off += 2;
        // The part lists are counted first, so the part arrays get their exact size.
        int parts = 0;
        for (int i = 0, p = off; i < n; i++) {
            int c = u16(d, p);
            parts += c;
            p += 2 + 6 * c;
        }
        frameStart = new int[n + 1];
        frameBox = new int[4 * n];
        partModule = new int[parts];
        partX = new int[parts];
        partY = new int[parts];
        parts = 0;
        for (int f = 0; f < n; f++) {
            int c = u16(d, off);
            off += 2;
            frameStart[f] = parts;
            for (int i = 0; i < c; i++, parts++) {
                int m = u16(d, off);
                int x = Clock.readShort(d, off + 2);
                int y = Clock.readShort(d, off + 4);
                off += 6;
                partModule[parts] = m;
                partX[parts] = x;
                partY[parts] = y;
                int b = 4 * f;
                if (i == 0 || x < frameBox[b]) {
                    frameBox[b] = x;
                }
                if (i == 0 || y < frameBox[b + 1]) {
                    frameBox[b + 1] = y;
                }
                if (i == 0 || x + moduleW[m] > frameBox[b + 2]) {
                    frameBox[b + 2] = x + moduleW[m];
                }
                if (i == 0 || y + moduleH[m] > frameBox[b + 3]) {
                    frameBox[b + 3] = y + moduleH[m];
                }
            }
        }
        frameStart[n] = parts;

        n = u16(d, off);
        off += 2;
        int steps = 0;
        for (int i = 0, p = off; i < n; i++) {
            int c = u16(d, p);
            steps += c;
            p += 2 + 8 * c;
        }
        animStart = new int[n + 1];
        stepFrame = new int[steps];
        stepTime = new int[steps];
        stepX = new int[steps];
        stepY = new int[steps];
        steps = 0;
        for (int a = 0; a < n; a++) {
            int c = u16(d, off);
            off += 2;
            animStart[a] = steps;
            for (int i = 0; i < c; i++, steps++) {
                stepFrame[steps] = u16(d, off);
                stepTime[steps] = u16(d, off + 2);
                stepX[steps] = Clock.readShort(d, off + 4);
                stepY[steps] = Clock.readShort(d, off + 6);
                off += 8;
            }
        }
        animStart[n] = steps;
        shades = null;
    }

    private static int u16(byte[] d, int off) {
        return Clock.readShort(d, off) & 0xFFFF;
    }

    /**
     * Asks for mirrored images to be built too. Flat rectangles are mirrored while drawing, so no
     * copy is needed.
     */
    public void setFlag(boolean flip) {
    }

    /** Number of palettes setSprite can build. */
    public int getPaletteCount(int set) {
        return PALETTES;
    }

    /** Builds the module colours of palette pal, so drawing with it needs no mixing. */
    public void setSprite(int pal, int a, int b, int c) {
        if (shades == null) {
            shades = new int[PALETTES][];
        }
        int[] s = new int[moduleColor.length];
        for (int m = 0; m < s.length; m++) {
            s[m] = shade(moduleColor[m], pal);
        }
        shades[pal] = s;
    }

    /**
     * Ends the build. The device dropped its raw image data here; a sheet of flat rectangles keeps
     * nothing beyond its tables.
     */
    public void endBuild(boolean done) {
    }

    public void endBuild(boolean done, Object unused) {
    }

    /** Attaches the sheet to a bank. */
    public void attachBank(int bank) {
        this.bank = bank;
    }

    /** Detaches the sheet from its bank and drops the palette colours built so far. */
    public void reset() {
        bank = -1;
        shades = null;
    }

    public void release() {
        content = null;
        moduleW = moduleH = moduleColor = null;
        frameStart = partModule = partX = partY = frameBox = null;
        animStart = stepFrame = stepTime = stepX = stepY = null;
        shades = null;
        bank = -1;
    }

    /**
     * The font's character-to-frame map. The platform font draws every character itself, so the
     * map is not needed.
     */
    public void setCharMap(short[] cells) {
    }

    public int getPalette() {
        return palette;
    }

    /**
     * Picks the colour variant used by later draws: 0 (or below) as is, 1 brighter (highlight),
     * 2 and up tinted, a value above 255 tints towards that RGB colour. On the font it picks text
     * style palette % 10.
     */
    public void setPalette(int p) {
        palette = p;
    }

    /** Colour of module m in the current palette. */
    private int color(int m) {
        int p = palette;
        if (p == 0) {
            return moduleColor[m];
        }
        if (shades != null && p > 0 && p < PALETTES && shades[p] != null) {
            return shades[p][m];
        }
        return shade(moduleColor[m], p);
    }

    private static int shade(int argb, int p) {
        if (p <= 0) {
            return argb;
        }
        int tint;
        if (p == 1) {
            tint = 0xFFFFFF;
        } else if (p < 256) {
            tint = TINTS[(p - 2) % TINTS.length];
        } else {
            tint = p;
        }
        // Half of each channel from the module colour, half from the tint.
        return (argb & 0xFF000000) | (((argb & 0xFEFEFE) >> 1) + ((tint & 0xFEFEFE) >> 1));
    }

    /**
     * Moves rect r (left, top, right, bottom) by a MIDP transform code: mirror x (bit 2), mirror
     * y (bit 1), then swap the axes (bit 4). 2 = mirror, 3 = 180 degrees, 5 and 6 = 90 and 270.
     */
    private static void transform(int[] r, int t) {
        int a;
        if ((t & 2) != 0) {
            a = r[0];
            r[0] = -r[2];
            r[2] = -a;
        }
        if ((t & 1) != 0) {
            a = r[1];
            r[1] = -r[3];
            r[3] = -a;
        }
        if ((t & 4) != 0) {
            a = r[0];
            r[0] = r[1];
            r[1] = a;
            a = r[2];
            r[2] = r[3];
            r[3] = a;
        }
    }

    /**
     * Draws frame frame with its origin at (x, y); flags is a transform code. While row 18 of
     * Clock.tables is switched on, the frame is drawn at tables[18][1] percent of its size.
     */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        int old = g.getColor();
        int[] r = rect;
        int[] scaled = Clock.tables != null ? Clock.tables[18] : null;
        int percent = scaled != null && scaled[0] == 1 ? scaled[1] : 100;
        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
            int m = partModule[i];
            r[0] = partX[i];
            r[1] = partY[i];
            r[2] = r[0] + moduleW[m];
            r[3] = r[1] + moduleH[m];
            transform(r, flags);
            for (int k = 0; k < 4; k++)
                r[k] = r[k] * percent / 100;
            g.setColor(color(m));
            g.fillRect(x + r[0], y + r[1], r[2] - r[0], r[3] - r[1]);
        }
        g.setColor(old);
    }

    /** Same as the five-argument form; k is 0 at every call site. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int k) {
        paintFrame(g, frame, x, y, flags);
    }

    /** Draws step aframe of animation anim: its frame, moved by the step's offset. */
    public void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        int s = animStart[anim] + aframe;
        int[] r = rect;
        r[0] = r[2] = stepX[s];
        r[1] = r[3] = stepY[s];
        transform(r, flags);
        paintFrame(g, stepFrame[s], x + r[0], y + r[1], flags);
    }

    /** Fills out with the left, top, right and bottom of frame frame drawn at (x, y). */
    public void getFrameRect(int[] out, int frame, int x, int y, int flags, boolean a, boolean b) {
        int[] r = rect;
        System.arraycopy(frameBox, 4 * frame, r, 0, 4);
        transform(r, flags);
        out[0] = x + r[0];
        out[1] = y + r[1];
        out[2] = x + r[2];
        out[3] = y + r[3];
    }

    /**
     * Same for step aframe of animation anim. The last argument (the caller's absolute frame id)
     * is not needed, as the step names its frame.
     */
    public void getAnimFrameRect(int[] out, int anim, int aframe, int x, int y, int frame) {
        int s = animStart[anim] + aframe;
        getFrameRect(out, stepFrame[s], x + stepX[s], y + stepY[s], 0, false, false);
    }

    /** Number of hit rectangles of a frame: one per part. */
    public int countRects(int frame) {
        return frameStart[frame + 1] - frameStart[frame];
    }

    /** Fills out with x, y, width and height of part i of the frame; k is a transform code. */
    public void getRect(int frame, int i, int[] out, int k) {
        int p = frameStart[frame] + i;
        int m = partModule[p];
        int[] r = rect;
        r[0] = partX[p];
        r[1] = partY[p];
        r[2] = r[0] + moduleW[m];
        r[3] = r[1] + moduleH[m];
        transform(r, k);
        out[0] = r[0];
        out[1] = r[1];
        out[2] = r[2] - r[0];
        out[3] = r[3] - r[1];
    }

    public int getFrameWidth(int f) {
        return frameBox[4 * f + 2] - frameBox[4 * f];
    }

    public int getFrameHeight(int f) {
        return frameBox[4 * f + 3] - frameBox[4 * f + 1];
    }

    public int getAnimFrameId(int anim, int aframe) {
        return stepFrame[animStart[anim] + aframe];
    }

    public int getAnimLength(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    /** Duration of a step in ticks. */
    public int getAnimFrameTime(int anim, int aframe) {
        return stepTime[animStart[anim] + aframe];
    }

    /** Width and height of a frame, in that order. */
    public int[] sample(int frame, int a, Object b, int c, int d) {
        return new int[] {getFrameWidth(frame), getFrameHeight(frame)};
    }

    /** Height of a frame. */
    public int measure(int frame, int k) {
        return getFrameHeight(frame);
    }

    /* ---- text ---- */

    private Font font() {
        int s = palette % 10;
        return Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLE[s], FONT_SIZE[s]);
    }

    public void measureText(String s, Object unused) {
        textWidth = font().stringWidth(s);
    }

    public int getLineHeight() {
        return font().getHeight();
    }

    public int getLineSpacing() {
        return LINE_SPACING;
    }

    /**
     * Breaks s into lines no wider than width: at a newline, at the two characters backslash and
     * n, or at the last space that fits (inside a word when none fits). Result: [0] = line count
     * n, [1..n] = offset where each line starts, [n + 1] = length of s. The flag is false at
     * every call site.
     */
    public short[] wrapText(String s, int width, boolean flag) {
        Font f = font();
        int len = s.length();
        short[] rows = new short[len + 3];
        int count = 0;
        int start = 0;
        while (true) {
            rows[++count] = (short) start;
            int end = start;
            while (end < len && s.charAt(end) != '\n' && !(s.charAt(end) == '\\' && end + 1 < len && s.charAt(end + 1) == 'n')) {
                end++;
            }
            int next = fit(f, s, start, end, width);
            if (next < end) {
                while (next < end && s.charAt(next) == ' ') {
                    next++;
                }
            }
            if (next == end) {
                // A break ends the line; the text end ends the last one.
                if (end == len) {
                    break;
                }
                next = end + (s.charAt(end) == '\n' ? 1 : 2);
            }
            start = next;
        }
        rows[0] = (short) count;
        rows[count + 1] = (short) len;
        short[] out = new short[count + 2];
        System.arraycopy(rows, 0, out, 0, count + 2);
        return out;
    }

    /** Where the line from start must be cut so that it fits width; end if all of it fits. */
    private static int fit(Font f, String s, int start, int end, int width) {
        if (f.substringWidth(s, start, end - start) <= width) {
            return end;
        }
        int cut = -1;
        for (int i = start + 1; i < end; i++) {
            if (s.charAt(i) == ' ' && s.charAt(i - 1) != ' ') {
                if (f.substringWidth(s, start, i - start) > width) {
                    break;
                }
                cut = i;
            }
        }
        if (cut != -1) {
            return cut;
        }
        cut = start + 1;
        while (cut < end && f.substringWidth(s, start, cut + 1 - start) <= width) {
            cut++;
        }
        return cut;
    }

    /** Character offset where wrapped line line starts (see wrapText). */
    public static int findBreak(short[] rows, int line) {
        return rows[1 + line];
    }

    /** Text of wrapped line i, without the break and the spaces that end it. */
    private static String line(String s, short[] rows, int i) {
        int a = rows[1 + i];
        int b = rows[2 + i];
        if (b > a && s.charAt(b - 1) == '\n') {
            b--;
        } else if (b - 1 > a && s.charAt(b - 1) == 'n' && s.charAt(b - 2) == '\\') {
            b -= 2;
        }
        while (b > a && s.charAt(b - 1) == ' ') {
            b--;
        }
        return s.substring(a, b);
    }

    /**
     * Draws nLines wrapped lines of s from line firstLine (nLines -1: up to the last one). The
     * anchor places the whole block: TOP, VCENTER or BOTTOM, and LEFT, HCENTER or RIGHT for every
     * line. k is -1 at every call site.
     */
    public void drawWrapped(Graphics g, String s, short[] rows, int x, int y, int firstLine, int nLines, int anchor, int k) {
        Font f = font();
        if (nLines < 0) {
            nLines = rows[0] - firstLine;
        }
        int pitch = f.getHeight() + LINE_SPACING;
        int h = nLines * pitch - LINE_SPACING;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < nLines; i++) {
            paintLine(g, f, line(s, rows, firstLine + i), x, y + i * pitch, anchor);
        }
    }

    /** Draws s as one line; the anchor works as for Graphics.drawString, VCENTER included. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font f = font();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        paintLine(g, f, s, x, y, anchor);
    }

    /** Draws one line with its top at y, outlined in the style's edge colour. */
    private void paintLine(Graphics g, Font f, String s, int x, int top, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(s);
        }
        int style = palette % 10;
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(f);
        g.setColor(EDGE_COLOR[style]);
        g.drawString(s, x - 1, top, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, top, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, top - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, top + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(TEXT_COLOR[style]);
        g.drawString(s, x, top, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /* ---- software drawing into an ARGB buffer of w x h pixels ---- */

    /** Fills the ellipse inside the box (x, y, ew, eh). k, the pen size of drawLine, is not needed. */
    public static void fillEllipse(int[] buf, int w, int h, int k, int x, int y, int ew, int eh, int argb) {
        // Twice the centre and the radii, so odd sizes stay exact.
        int cx = 2 * x + ew - 1;
        int cy = 2 * y + eh - 1;
        long rx = ew;
        long ry = eh;
        for (int py = Math.max(0, y); py < Math.min(h, y + eh); py++) {
            long dy = 2 * py - cy;
            for (int px = Math.max(0, x); px < Math.min(w, x + ew); px++) {
                long dx = 2 * px - cx;
                if (dx * dx * ry * ry + dy * dy * rx * rx <= rx * rx * ry * ry) {
                    buf[py * w + px] = argb;
                }
            }
        }
    }

    /** Draws a line from (x1, y1) to (x2, y2) with a square pen of k pixels. */
    public static void drawLine(int[] buf, int w, int h, int k, int x1, int y1, int x2, int y2, int argb) {
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            for (int py = Math.max(0, y1); py < Math.min(h, y1 + k); py++) {
                for (int px = Math.max(0, x1); px < Math.min(w, x1 + k); px++) {
                    buf[py * w + px] = argb;
                }
            }
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }
}
