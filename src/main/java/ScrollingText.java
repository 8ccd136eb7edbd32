/*
 * Scrolls wrapped text upward through a clipped box. setup splits the text at newlines, gives each
 * line a top offset from its wrapped row count and empties a ring of visibleCount slots; scroll
 * moves scrollPos, finds the line at that position and fills or clears one slot; paint draws each
 * slot's line raised by scrollPos. The font is static, so the latest setup sets it for every
 * instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private static SpriteSheet font = null;
    private int lineCount = 0;
    /**
     * Ring of display slots, each holding a line index or -1 when empty; line n goes into slot n
     * modulo visibleCount.
     */
    private int[] lineIndices;
    /**
     * Top offset of each line in pixels, the sum of row count times lineHeight over all earlier
     * non-null lines.
     */
    private short[] lineOffsets;
    /**
     * Index of the first null entry in lines, or lines.length when none is null; scroll only
     * searches offsets below it.
     */
    private int firstEmptyLine = -1;
    private int totalHeight = 0;
    private String[] lines;
    private int x;
    private int y;
    private int lineHeight;
    private int width;
    private int height;
    private int visibleLines;
    private int visibleCount;
    private int cursor;
    private boolean ready;
    private boolean scrollable;
    private short[] measures;
    private int lastCursor;
    private int scrollPos;

    public final void setup(String text, int xPos, int yPos, int lineHeightPx, int widthPx, int heightPx, SpriteSheet sheet, boolean isScrollable, boolean wrapLines) {
        this.x = xPos;
        this.y = yPos;
        this.lineHeight = lineHeightPx;
        this.width = widthPx;
        this.height = heightPx;
        font = sheet;
        ready = true;
        scrollable = true;

        this.measures = font.wrapText(text, this.width, false);
        // Element 0 of the wrapText result is taken as the line count and sizes the array of
        // newline-split parts.
        this.lineCount = this.measures[0];

        String[] parts = new String[this.lineCount];
        int line = 0;
        char[] chars = text.toCharArray();
        // A part stays null when no character reaches its index, for example when the text has
        // fewer newline-separated parts than lineCount.
        for (int c = 0; c < chars.length; c++) {
            if (parts[line] == null) {
                parts[line] = "";
            }
            if (chars[c] == '\n') {
                line++;
            } else {
                parts[line] = new StringBuffer().append(parts[line]).append(chars[c]).toString();
            }
        }
        this.lines = parts;

        // Rounds height to the nearest whole line and adds one partly shown line: height 100 and
        // lineHeight 20 give 110 / 20 + 1 = 6 slots.
        this.visibleLines = (this.height + this.lineHeight / 2) / this.lineHeight + 1;
        this.visibleCount = this.visibleLines;
        this.resetScroll();
        if (scrollable) {
            this.lineIndices = new int[this.visibleCount];
            this.lineOffsets = new short[this.lines.length];

            int offset = 0;
            for (int idx = 0; idx < this.lineOffsets.length; idx++) {
                if (this.lines[idx] != null) {
                    short[] lineRows = font.wrapText(this.lines[idx], this.width, false);
                    short lineRowCount = lineRows[0];
                    this.lineOffsets[idx] = (short) offset;
                    // Each line moves the next offset down by its wrapped row count times
                    // lineHeight: a line wrapping into 3 rows at lineHeight 20 adds 60.
                    offset += this.lineHeight + (lineRowCount - 1) * this.lineHeight;
                } else if (this.firstEmptyLine == -1 && this.lines[idx] == null) {
                    this.firstEmptyLine = idx;
                }
            }

            if (this.firstEmptyLine == -1) {
                this.firstEmptyLine = this.lines.length;
            }
            this.totalHeight = offset;

            for (int slotIdx = 0; slotIdx < this.visibleCount; slotIdx++) {
                this.hideLine(slotIdx);
            }
        }
    }

    public final void scroll(int delta) {
        this.scrollPos += delta;
        if (this.scrollPos < 0) {
            if (this.ready) {
                if (this.scrollable) {
                    for (int reset = 0; reset < this.visibleCount; reset++) {
                        this.hideLine(reset);
                    }
                }
                // Scrolling back past zero clears every slot and wraps to just below (lineCount +
                // visibleLines) * lineHeight.
                this.scrollPos = (this.lineCount + this.visibleLines) * this.lineHeight - 1;
            } else {
                this.scrollPos = 0;
            }
        } else if (this.scrollPos > this.totalHeight + this.height) {
            if (this.ready) {
                this.resetScroll();
            } else {
                this.scrollPos = (this.lineCount + this.visibleLines) * this.lineHeight;
            }
        }
        // target is the line holding scrollPos: the first line whose successor starts below it,
        // else the last non-null line.
        int target = this.firstEmptyLine - 1;
        for (int i = 0; i < this.firstEmptyLine - 1; i++) {
            if (this.scrollPos < this.lineOffsets[i + 1]) {
                target = i;
                break;
            }
        }
        this.cursor = target % this.visibleCount;
        if (target > this.lastCursor) {
            if (target < this.lineCount && target >= 0) {
                this.showLine(target, this.cursor);
            } else {
                this.hideLine(this.cursor);
            }
        } else if (target < this.lastCursor) {
            if (target >= this.visibleCount - 1 && target <= this.lineCount + this.visibleCount) {
                this.showLine(target - this.visibleCount + 1, (this.cursor + 1) % this.visibleCount);
            } else {
                this.hideLine((this.cursor + 1) % this.visibleCount);
            }
        }
        this.lastCursor = target;
    }

    public final void paint(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
        if (this.scrollable) {
            int i = 0;
            while (i < this.visibleCount) {
                if (this.lineIndices[i] >= 0 && this.lines[this.lineIndices[i]] != null) {
                    short[] rows = font.wrapText(this.lines[this.lineIndices[i]], this.width, false);
                    // Lines start at the box's bottom edge and rise by scrollPos: y 40, height
                    // 100, offset 60 and scrollPos 130 give 40 + 100 - 70 = 70.
                    int targetY = this.y + this.height + (this.lineOffsets[this.lineIndices[i]] - this.scrollPos);

                    // Lines are drawn through the shared screen graphics, clipped above
                    font.drawWrapped(Clock.graphics, this.lines[this.lineIndices[i]], rows, 160, targetY, 0, -1, 1, -1);
                }
                i++;
            }
        }
    }

    /**
     * Clears the slot, then stores the line; both writes are guarded by scrollable because
     * lineIndices is only allocated when it is set.
     */
    private void showLine(int line, int slot) {
        this.hideLine(slot);
        if (this.scrollable) {
            this.lineIndices[slot] = line;
        }
    }

    private void hideLine(int i) {
        if (this.scrollable) {
            this.lineIndices[i] = -1;
        }
    }

    private void resetScroll() {
        this.cursor = 0;
        this.lastCursor = -1;
        this.scrollPos = 0;
    }
}
