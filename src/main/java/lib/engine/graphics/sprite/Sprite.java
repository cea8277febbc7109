package lib.engine.graphics.sprite;

import app.text.Draw;
import lib.core.gfx.ImageSet;

import javax.microedition.lcdui.Image;

/**
 * A sprite set: the frames of the sheet /sprite/name.png with their pivots (see ImageSet).
 * Callers draw a frame at x - getPivotX(), y - getPivotY() to put its pivot at (x, y).
 */
public class Sprite {

    private static final int FRAMES = 256;
    private final ImageSet frames;
    private int frame;
    private boolean dimmed;
    private Image darkImage;
    private int darkFrame = -1;

    /** Opens the set `name`; at most `kept` of its frames stay cut from the sheet at once. */
    public Sprite(String name, int kept) {
        frames = new ImageSet("sprite/" + name, FRAMES, kept);
        frames.load();
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getPivotX() {
        return frames.getPivotX(frame);
    }

    public int getPivotY() {
        return frames.getPivotY(frame);
    }

    // Other names its callers use for the pivot.
    public int anchorX() {
        return getPivotX();
    }

    public int anchorY() {
        return getPivotY();
    }

    public int width() {
        return frames.getFrameWidth(frame);
    }

    public int getHeight() {
        return frames.getFrameHeight(frame);
    }

    /** While dimmed, every frame is drawn darkened. */
    public void setDimmed(boolean on) {
        dimmed = on;
    }

    /**
     * Draws the current frame with its top-left corner at (x, y), turned by a Sprite.TRANS_*
     * transform, darkened when dim is set or the sprite is dimmed.
     */
    public void draw(int x, int y, int transform, boolean dim) {
        Image img = frames.select(frame);
        if (dim || dimmed) {
            if (darkFrame != frame) {
                int w = img.getWidth();
                int h = img.getHeight();
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                for (int p = 0; p < rgb.length; p++) {
                    rgb[p] = rgb[p] & 0xFF000000 | rgb[p] >> 1 & 0x7F7F7F;
                }
                darkImage = Image.createRGBImage(rgb, w, h, true);
                darkFrame = frame;
            }
            img = darkImage;
        }
        Draw.drawTransformed(img, x, y, 20, transform);
    }

    /** Drops the sheet; it is read again when a frame is drawn. */
    public void release() {
        frames.release();
        darkImage = null;
        darkFrame = -1;
    }
}
