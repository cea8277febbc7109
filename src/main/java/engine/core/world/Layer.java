package engine.core.world;

import app.text.Draw;
import game.core.map.layer.TileLayer;
import game.map.layer.Camera;

import java.io.IOException;

/**
 * One layer of a map: the sub-group `group` of the map's data bank, drawn through the map. The
 * rooms' layers and the stage backdrop (Game.background) are layers.
 */
public class Layer extends TileLayer {

    public Layer(Camera map, int group) {
        super(map, map);
        try {
            load(group);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Draws the layer with its top-left corner at screen (x, y). */
    public void paint(int x, int y) {
        drawCells(x, y);
    }

    /** Draws the w x h part of the layer at (srcX, srcY) to screen (x, y). */
    public void paintArea(int srcX, int srcY, int x, int y, int w, int h) {
        int cx = Draw.graphics.getClipX();
        int cy = Draw.graphics.getClipY();
        int cw = Draw.graphics.getClipWidth();
        int ch = Draw.graphics.getClipHeight();
        Draw.graphics.clipRect(x, y, w, h);
        drawCells(x - srcX, y - srcY);
        Draw.graphics.setClip(cx, cy, cw, ch);
    }

    public int width() {
        return getWidth();
    }

    public int height() {
        return getHeight();
    }
}
