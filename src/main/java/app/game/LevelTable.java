package app.game;

import game.map.layer.Camera;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The spawn tables of the levels and the cell metrics of the room in play.
 *
 * The tables come from /spawn.dat: a u8 count of enemy sets, each a u8 row count and per row five
 * s16 {type, x, row up from the bottom, x range (its sign the facing), facing or y range}; then
 * the pickup sets of kind 15 and of kind 16, one per room, each a u8 count of s16 {x, row}. The
 * enemy set of a room is (chapter - 1) * 13 + level * 3 + room (two further in chapter 5 past
 * level 2), and the last three sets are chapter 4 level 3 before its story turn. A fallen enemy
 * comes back at its row of the room's set (getRows).
 */
public class LevelTable {
    /** The cell size and the grid size of the room; the callers name each in several forms. */
    public int tileW, tileWidth;
    public int tileH, tileHeight;
    public int cols, columns, width;
    public int rows;
    /** The cell last computed by the scene's tile look-ups. */
    public int col, row;
    public int layerCol, layerRow;

    private int[][][] enemies;
    private int[][][] pickups15;
    private int[][][] pickups16;

    public LevelTable(Camera map) {
        tileW = tileWidth = map.layer.data.tileW;
        tileH = tileHeight = map.layer.data.tileH;
        cols = columns = width = map.layer.data.cols;
        rows = map.layer.data.rows;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spawn.dat"));
            enemies = readSets(in, 5);
            pickups15 = readSets(in, 2);
            pickups16 = readSets(in, 2);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int[][][] readSets(DataInputStream in, int columns) throws IOException {
        int[][][] sets = new int[in.readUnsignedByte()][][];
        for (int s = 0; s < sets.length; s++) {
            sets[s] = new int[in.readUnsignedByte()][columns];
            for (int r = 0; r < sets[s].length; r++) {
                for (int c = 0; c < columns; c++) {
                    sets[s][r][c] = in.readShort();
                }
            }
        }
        return sets;
    }

    /** Enemy set i: one row {type, x, row, x range, facing or y range} per enemy. */
    public int[][] getEnemies(int i) {
        return enemies[i];
    }

    public int[][] getRows(int i) {
        return getEnemies(i);
    }

    public int getEnemySetCount() {
        return enemies.length;
    }

    public int getRowCount() {
        return getEnemySetCount();
    }

    /** The pickups of kind 15 in room `room`: {x, row} each. */
    public int[][] getPickupsOfKind15(int room) {
        return pickups15[room];
    }

    public int[][] getPickupsOfKind16(int room) {
        return pickups16[room];
    }
}
