/*
 * A two-dimensional grid of byte cells stored row-major as cells[y][x], while every accessor takes
 * x before y. The boolean setter stores 1 or 0, and toString renders the grid one text row per
 * line.
 */
package app.codec;

public final class BitGrid {
    public final byte[][] cells;
    public final int height;
    public final int width;

    public BitGrid(int x, int y) {
        // Rows are indexed by y, so y arrays of length x are allocated.
        this.cells = new byte[y][x];
        this.width = x;
        this.height = y;
    }

    public byte getCell(int x, int y) {
        return this.cells[y][x];
    }

    public void setCell(int x, int y, int v) {
        this.cells[y][x] = (byte) v;
    }

    public void setCell(int x, int y, boolean v) {
        this.cells[y][x] = (byte) (v ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(((this.width * 2) * this.height) + 2);
        for (int y = 0; y < this.height; y++) {
            byte[] cellsLine = this.cells[y];
            for (int x = 0; x < this.width; x++) {
                // A cell of 0 prints " 0", a cell of 1 prints " 1", and any other value prints two
                // spaces, so each cell always takes two characters.
                b.append(cellsLine[x] != (byte) 0 ? cellsLine[x] != (byte) 1 ? "  " : " 1" : " 0");
            }
            b.append('\n');
        }
        return b.toString();
    }
}
