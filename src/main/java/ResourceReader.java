/**
 * Decodes an integer grid from the entry Clock reads by index, between beginLoad(name) and
 * endLoad(). Four two-byte header fields come first: two are skipped, then width and height size
 * cells to height rows by width columns. For a positive height, one size byte per column and a
 * kind character follow, and only kind 'H' fills the cells, row by row, leaving zeros otherwise.
 * Sizes 1, 2 and 4 read a byte, short or int, 8 reads an unsigned byte, 16 and 32 repeat the short
 * and int reads, and other sizes store -1; column sizes 8 and 2 take three bytes per row.
 */
public final class ResourceReader {
    public int width;
    public int height;
    public int[][] cells;
    private int cellSize;

    public final ResourceReader load(String name, int index) {
        Clock.beginLoad(name);
        byte[] data = Clock.readEntry(index);
        int pos = 0;
        Clock.readShort(data, 0);
        pos += 2;
        Clock.readShort(data, 2);
        pos += 2;
        this.width = Clock.readShort(data, 4);
        pos += 2;
        this.height = Clock.readShort(data, 6);
        pos += 2;
        this.cells = new int[this.height][this.width];
        if (this.height > 0) {
            // One type byte per column, giving the size of its values
            byte[] sizes = new byte[this.width];
            for (int x = 0; x < this.width; x++) {
                sizes[x] = data[pos];
                pos++;
            }
            char kind = (char) data[pos];
            pos++;
            if (kind == 'H') {
                for (int y = 0; y < this.height; y++) {
                    for (int x = 0; x < this.width; x++) {
                        int[] cellRow = this.cells[y];
                        int value;
                        switch (sizes[x]) {
                            case 1:
                                this.cellSize = 1;
                                value = data[pos];
                                break;
                            case 2:
                                this.cellSize = 2;
                                value = Clock.readShort(data, pos);
                                break;
                            case 4:
                                this.cellSize = 4;
                                value = Clock.readInt(data, pos);
                                break;
                            case 8:
                                this.cellSize = 1;
                                value = data[pos] & 0xFF;
                                break;
                            case 16:
                                this.cellSize = 2;
                                value = Clock.readShort(data, pos);
                                break;
                            case 32:
                                this.cellSize = 4;
                                value = Clock.readInt(data, pos);
                                break;
                            default:
                                value = -1;
                                break;
                        }
                        cellRow[x] = value;
                        pos += this.cellSize;
                    }
                }
            }
        }
        Clock.endLoad();
        return this;
    }
}
