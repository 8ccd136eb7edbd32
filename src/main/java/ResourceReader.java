public final class ResourceReader {
    public int width;
    public int height;
    public int[][] cells;
    private int cellSize;

    /**
     * Reads a table entry: two skipped shorts, then width and height, then one size byte per
     * column. A format char follows; cells are parsed only when it is 'H'. The pack is always
     * closed before returning.
     */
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
            byte[] row = new byte[this.width];
            for (int index2 = 0; index2 < this.width; index2++) {
                row[index2] = data[pos];
                pos++;
            }
            char kind = (char) data[pos];
            pos++;
            if (kind == 'H') {
                for (int index3 = 0; index3 < this.height; index3++) {
                    for (int x = 0; x < this.width; x++) {
                        int[] cellRow = this.cells[index3];
                        int xIdx = x;
                        byte bits = row[x];
                        int srcPos = pos;
                        byte[] src = data;
                        byte bits1 = bits;
                        ResourceReader reader = this;
                        int value;
                        // Sizes 1, 2 and 4 are signed; 8 reads one byte as an unsigned char. An
                        // unknown code stores -1 and reuses the previous cellSize to advance.
                        switch (bits1) {
                            case 1:
                                reader.cellSize = 1;
                                value = src[srcPos];
                                break;
                            case 2:
                                reader.cellSize = 2;
                                value = Clock.readShort(src, srcPos);
                                break;
                            case 4:
                                reader.cellSize = 4;
                                value = Clock.readInt(src, srcPos);
                                break;
                            case 8:
                                reader.cellSize = 1;
                                value = src[srcPos] & 0xFF;
                                break;
                            case 16:
                                reader.cellSize = 2;
                                value = Clock.readShort(src, srcPos);
                                break;
                            case 32:
                                reader.cellSize = 4;
                                value = Clock.readInt(src, srcPos);
                                break;
                            default:
                                value = -1;
                                break;
                        }
                        cellRow[xIdx] = value;
                        pos += this.cellSize;
                    }
                }
            }
        }
        Clock.endLoad();
        return this;
    }
}
