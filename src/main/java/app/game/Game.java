package app.game;

import engine.core.entity.Guardian;
import engine.core.world.Layer;

import java.util.Vector;

/**
 * The world of the room in play, shared by the scene, the map and its layers.
 */
public final class Game {
    /**
     * The part of the room the hero may walk in (GameScreen.setGameSize): a story character holds
     * him before it until it has spoken; each room starts with 0..30000, which holds nothing.
     */
    public static int width;
    public static int height;

    /** The objects of the room, built from objectData (the same index in both). */
    public static Guardian[] objects;

    /** One int[6] per object as the map's layers place it: x, y, group, cell, type, parameter. */
    public static Vector objectData = new Vector();

    /** The room in play: (chapter - 1) * 13 + level * 3 + room + 1, 0 for the camp. */
    public static int mapIndex;
    /** The number of rooms of the chapter. */
    public static int floorCount;
    /** Whether the chapter has a backdrop layer, and its sub-group in the map bank. */
    public static boolean battleMode;
    public static int towerFloor;
    /** The stage backdrop (stages 3 and 5) or foreground (stage 4), null elsewhere. */
    public static Layer background;

    /** The view's left and right edge on the map within width..height; the hero stays between. */
    public static int viewLeft;
    public static int viewRight;
}
