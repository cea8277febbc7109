package game.map.layer;

/**
 * The tile grid of a room: the kind (type) and the value of each cell, row by row. The callers
 * name its size and cell size in several forms; each group of fields holds one value.
 */
public class Grid {
    /** Cells per row. */
    public int cols, columns, stride;
    public int rows;
    /** Cell width and height in pixels. */
    public int tileW, tileWidth, cellWidth;
    public int tileH, tileHeight, cellHeight;
    /** cols * rows; 0 for a room without a grid. */
    public int tileCount;
    /** The value of each cell: -1 none, 3 an item rests here, 5 an exit, 0x51 to 0x5D the camp's npc cells. */
    public int[] tiles;
    /** The kind of each cell: -1 empty, 1 to 11 standable (4 to 11 slopes and ledges), 99 wall. */
    public int[] types;

    Grid(int cols, int rows, int tileW, int tileH) {
        this.cols = columns = stride = cols;
        this.rows = rows;
        this.tileW = tileWidth = cellWidth = tileW;
        this.tileH = tileHeight = cellHeight = tileH;
        tileCount = cols * rows;
        tiles = new int[tileCount];
        types = new int[tileCount];
    }
}
