package game.map.layer;

/**
 * The size of a room and its grid. The callers name the size in several forms; each group of
 * fields holds one value.
 */
public class LevelMap {
    /** The room's size in pixels. */
    public int width, pixelWidth, floorY;
    public int height, pixelHeight, originY;
    /** The height of a row of cells. */
    public int tileHeight, rowHeight;
    /** The room's cells. */
    public Grid data, grid, tiles;

    LevelMap(Grid cells) {
        data = grid = tiles = cells;
        width = pixelWidth = floorY = cells.cols * cells.tileW;
        height = pixelHeight = originY = cells.rows * cells.tileH;
        tileHeight = rowHeight = cells.tileH;
    }

    /** The kind of cell i. */
    public int typeAt(int i) {
        return data.types[i];
    }

    /** The value of cell i. */
    public int valueAt(int i) {
        return data.tiles[i];
    }
}
