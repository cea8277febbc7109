package game.map.layer;

import app.game.Game;
import engine.core.world.Layer;
import game.core.data.DataBank;
import lib.core.gfx.ImageSet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The map of a room and the view on it. loadMap and addTileset open the banks, build reads the
 * room Game.mapIndex from the map bank, and the view scrolls over the room and draws its layers.
 *
 * The map bank holds in entry 0 the first map index of the bank and the entry of each of its
 * rooms; a room entry holds its grid (u16 columns, u16 rows, u8 cell width, u8 cell height, one
 * signed kind byte per cell, then one signed value byte per cell), then a u8 layer count and the
 * u16 entry of each layer, a sub-group that TileLayer reads.
 */
public class Camera {
    /** The view position of the map in use, which the layers draw their objects by. */
    public static int scrollX;
    public static int scrollY;

    /** Frames per tileset: 0 is the backdrop, the rest are tiles. */
    private static final int TILE_FRAMES = 8;

    /** The room's size and grid; the callers name it in several forms. */
    public LevelMap level, layout, bounds, view, viewport, tiles, layer;

    /** Banks by type and index: (0, 0) is the map bank, (2, n) tileset n. */
    private final ImageSet[][] sets = new ImageSet[3][6];
    private final DataBank[][] banks = new DataBank[3][6];
    private Layer[] layers;

    /** The view's top-left corner on the map. */
    private int x;
    private int y;
    /** Where the view lies on the screen. */
    private int viewportX;
    private int viewportY;
    private int viewportWidth = 240;
    private int viewportHeight = 320;

    public void loadMap(String name, int entries, int kept) {
        sets[0][0] = new ImageSet(name, entries, kept);
        banks[0][0] = new DataBank(sets[0][0]);
    }

    public void addTileset(int n) {
        sets[2][n] = new ImageSet("tile_" + n, TILE_FRAMES, TILE_FRAMES);
        banks[2][n] = new DataBank(sets[2][n]);
    }

    /**
     * Reads room Game.mapIndex: its grid, then its layers, whose objects go to Game.objectData.
     * The objects of the previous room are dropped first.
     */
    public void build() {
        Game.width = 0;
        Game.height = 30000;
        Game.objectData.removeAllElements();
        Game.objects = null;
        try {
            DataInputStream d = banks[0][0].openStream(0);
            int first = d.readUnsignedShort();
            int count = d.readUnsignedByte();
            int entry = 0;
            for (int i = 0; i < count; i++) {
                int e = d.readUnsignedShort();
                if (first + i == Game.mapIndex) {
                    entry = e;
                }
            }
            d.close();
            d = banks[0][0].openStream(entry);
            Grid cells = new Grid(d.readUnsignedShort(), d.readUnsignedShort(), d.readUnsignedByte(), d.readUnsignedByte());
            for (int i = 0; i < cells.tileCount; i++) {
                cells.types[i] = d.readByte();
            }
            for (int i = 0; i < cells.tileCount; i++) {
                cells.tiles[i] = d.readByte();
            }
            level = layout = bounds = view = viewport = tiles = layer = new LevelMap(cells);
            layers = new Layer[d.readUnsignedByte()];
            int[] groups = new int[layers.length];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = d.readUnsignedShort();
            }
            d.close();
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new Layer(this, groups[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        for (int t = 0; t < banks.length; t++) {
            for (int i = 0; i < banks[t].length; i++) {
                if (banks[t][i] != null) {
                    banks[t][i].release();
                    banks[t][i] = null;
                    sets[t][i] = null;
                }
            }
        }
        layers = null;
    }

    /** The set of frames of bank (type, index). */
    public ImageSet layerImages(int type, int index) {
        return sets[type][index];
    }

    public DataBank getBank(int type, int index) {
        return banks[type][index];
    }

    /** Places the view on the screen: its top-left corner and size. */
    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        scrollTo(this.x, this.y);
    }

    /** Moves the view to (x, y) on the map, kept inside the room. */
    public void scrollTo(int x, int y) {
        int maxX = level.width - viewportWidth;
        int maxY = level.height - viewportHeight;
        this.x = x > maxX ? maxX : x;
        this.y = y > maxY ? maxY : y;
        if (this.x < 0) {
            this.x = 0;
        }
        if (this.y < 0) {
            this.y = 0;
        }
        moved();
    }

    public void scrollX(int dx) {
        scrollTo(x + dx, y);
    }

    public void scrollY(int dy) {
        scrollTo(x, y + dy);
    }

    public void shiftX(int dx) {
        scrollX(dx);
    }

    public void shiftY(int dy) {
        scrollY(dy);
    }

    /** Publishes the view: the scroll the layers draw by and the range the hero is kept in. */
    private void moved() {
        scrollX = x;
        scrollY = y;
        hold();
    }

    /** The range the hero is kept in: the view, within Game.width..Game.height. */
    public static void hold() {
        Game.viewLeft = Math.max(scrollX, Game.width);
        Game.viewRight = Math.min(scrollX + 240, Game.height);
    }

    public int viewX() {
        return x;
    }

    public int getX() {
        return viewX();
    }

    public int getScrollX() {
        return viewX();
    }

    public int viewY() {
        return y;
    }

    public int getY() {
        return viewY();
    }

    public int getWidth() {
        return level.width;
    }

    /** Draws the layers, the room's top-left corner at map (x, y). */
    public void paint(int x, int y) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].drawClipped(x, y, this.x, this.y, viewportWidth, viewportHeight);
        }
    }

    /** Whether the w x h rectangle at map (x, y) shows in the view. */
    public boolean isVisible(int x, int y, int w, int h) {
        return x < this.x + viewportWidth && x + w > this.x && y < this.y + viewportHeight && y + h > this.y;
    }

    public int toScreenX(int x) {
        return x - this.x + viewportX;
    }

    public int toScreenY(int y) {
        return y - this.y + viewportY;
    }

    public int getViewX() {
        return viewportX;
    }

    public int getViewY() {
        return viewportY;
    }

    public int getViewWidth() {
        return viewportWidth;
    }

    public int getViewHeight() {
        return viewportHeight;
    }
}
