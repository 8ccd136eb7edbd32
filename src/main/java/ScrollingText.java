import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private static SpriteSheet font = null;
    private int lineCount = 0;
    private int[] lineIndices;
    private short[] lineOffsets;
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

    /**
     * Splits text on '\n' into lines and measures each line's wrapped height. The line count comes
     * from the first entry of the array wrapText returns.
     */
    public final void setup(String text, int xPos, int yPos, int lineHeightPx, int widthPx, int heightPx, SpriteSheet canvas, boolean isScrollable, boolean wrapLines) {
        this.x = xPos;
        this.y = yPos;
        this.lineHeight = lineHeightPx;
        this.width = widthPx;
        this.height = heightPx;
        font = canvas;
        ready = true;
        // Scrolling is always on here, whatever isScrollable says, so lineIndices and lineOffsets
        // are always allocated.
        scrollable = true;

        ScrollingText self = this;
        SpriteSheet fontRef = font;
        String textCopy = text;
        int w = this.width;
        boolean col = false;

        SpriteSheet canvasCopy = fontRef;
        String text2 = textCopy;
        int width2 = w;
        boolean colMode = col;
        SpriteSheet fontCopy = canvasCopy;

        short[] m = fontCopy.wrapText(text2, width2, colMode);
        self.measures = m;
        self.lineCount = self.measures[0];

        String text3 = text;
        ScrollingText self2 = this;
        String[] parts = new String[self2.lineCount];
        int line = 0;
        char[] chars = text3.toCharArray();
        // Each '\n' starts a new line. More newlines than the measured line count would overflow
        // parts.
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

        // Rows that fit in the box, rounded to nearest, plus one partly shown row. Example: height
        // 100, line height 20 gives (100+10)/20+1 = 6.
        this.visibleLines = (this.height + this.lineHeight / 2) / this.lineHeight + 1;
        this.visibleCount = this.visibleLines;
        ScrollingText self3 = this;
        int visible = self3.visibleCount;
        int lh = self3.lineHeight;
        self3.resetScroll();
        if (scrollable) {
            this.lineIndices = new int[this.visibleCount];
            this.lineOffsets = new short[this.lines.length];

            ScrollingText self4 = this;
            int offset = 0;
            // Each line's offset is the total height of the lines above it. A line that wraps to 3
            // rows adds three line heights.
            for (int idx = 0; idx < self4.lineOffsets.length; idx++) {
                if (self4.lines[idx] != null) {
                    SpriteSheet lineFont = font;
                    String lineText = self4.lines[idx];
                    int lineWidth = this.width;
                    boolean shouldScroll = false;

                    String lineText2 = lineText;
                    int lineWidth2 = lineWidth;
                    boolean scrollFlag = shouldScroll;
                    SpriteSheet surf = lineFont;

                    short[] lineRows = surf.wrapText(lineText2, lineWidth2, scrollFlag);
                    short lineRowCount = lineRows[0];
                    self4.lineOffsets[idx] = (short) offset;
                    offset += self4.lineHeight + (lineRowCount - 1) * self4.lineHeight;
                } else if (self4.firstEmptyLine == -1 && self4.lines[idx] == null) {
                    self4.firstEmptyLine = idx;
                }
            }

            if (self4.firstEmptyLine == -1) {
                self4.firstEmptyLine = self4.lines.length;
            }
            this.totalHeight = offset;

            ScrollingText self5 = this;
            for (int slotIdx = 0; slotIdx < self5.visibleCount; slotIdx++) {
                self5.hideLine(slotIdx);
            }
        }
    }

    /**
     * scrollPos wraps around. Going below zero jumps near the end, and going past totalHeight plus
     * height starts over from the top.
     */
    public final void scroll(int delta) {
        this.scrollPos += delta;
        if (this.scrollPos < 0) {
            if (this.ready) {
                if (this.scrollable) {
                    ScrollingText self = this;
                    for (int reset = 0; reset < self.visibleCount; reset++) {
                        self.hideLine(reset);
                    }
                }
                this.scrollPos = (this.lineCount + this.visibleLines) * this.lineHeight - 1;
            } else {
                this.scrollPos = 0;
            }
        } else if (this.scrollPos > this.totalHeight + this.height) {
            if (this.ready) {
                boolean scrollable = this.scrollable;
                this.resetScroll();
            } else {
                this.scrollPos = (this.lineCount + this.visibleLines) * this.lineHeight;
            }
        }
        // Finds the last line whose offset is at or above scrollPos. Slots are reused in a ring,
        // indexed by line modulo visibleCount.
        int target = this.firstEmptyLine - 1;
        ScrollingText self2 = this;
        for (int i = 0; i < self2.firstEmptyLine - 1; i++) {
            if (self2.scrollPos < self2.lineOffsets[i + 1]) {
                target = i;
                break;
            }
        }
        self2.cursor = target % self2.visibleCount;
        // Scrolling forward shows the newly reached line; scrolling back refills the slot next to
        // the cursor with the line visibleCount-1 above.
        if (target > self2.lastCursor) {
            if (target < self2.lineCount && target >= 0) {
                self2.showLine(target, self2.cursor);
            } else {
                self2.hideLine(self2.cursor);
            }
        } else if (target < self2.lastCursor) {
            if (target >= self2.visibleCount - 1 && target <= self2.lineCount + self2.visibleCount) {
                self2.showLine(target - self2.visibleCount + 1, (self2.cursor + 1) % self2.visibleCount);
            } else {
                self2.hideLine((self2.cursor + 1) % self2.visibleCount);
            }
        }
        self2.lastCursor = target;
    }

    public final void paint(Graphics g) {
        int scroll = this.scrollPos;
        int lh = this.lineHeight;
        ScrollingText self = this;

        g.setClip(self.x, self.y, self.width, self.height);
        if (self.scrollable) {
            int i = 0;
            while (i < self.visibleCount) {
                if (self.lineIndices[i] >= 0 && self.lines[self.lineIndices[i]] != null) {
                    SpriteSheet textFont = font;
                    String lineText = self.lines[self.lineIndices[i]];
                    int width2 = self.width;
                    boolean flag = false;

                    SpriteSheet surf = textFont;
                    String text = lineText;
                    int wrap = width2;
                    boolean frag = flag;

                    short[] rows = surf.wrapText(text, wrap, frag);
                    SpriteSheet drawFont = font;
                    Graphics gfx = Clock.graphics;

                    String drawnText = self.lines[self.lineIndices[i]];
                    // Lines start below the box, at y+height, and rise as scrollPos grows.
                    int targetY = self.y + self.height + (self.lineOffsets[self.lineIndices[i]] - self.scrollPos);

                    short[] drawRows = rows;
                    String textToDraw = drawnText;
                    Graphics target = gfx;
                    SpriteSheet canvas2 = drawFont;

                    // Lines are drawn through the shared screen graphics, clipped above
                    canvas2.drawWrapped(target, textToDraw, drawRows, 160, targetY, 0, -1, 1, -1);
                }
                i++;
            }
        }
    }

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
