package game.core.sprite;

import app.text.Draw;

import javax.microedition.lcdui.Image;

/** Draws map sprites. */
public final class SpriteRenderer {

    /** Draws img with its top-left corner at (x, y), turned by a Sprite.TRANS_* transform 0..7. */
    public static void draw(Image img, int x, int y, int transform) {
        Draw.drawFrame(img, x, y, transform);
    }
}
