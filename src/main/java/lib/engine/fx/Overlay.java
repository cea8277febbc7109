package lib.engine.fx;

import app.text.Draw;

/** Translucent fills on the screen. */
public final class Overlay {

    /** Fills the rectangle with rgb at alpha (1..255) over what is drawn. */
    public static void fill(int x, int y, int w, int h, int rgb, int alpha) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = alpha << 24 | rgb & 0xFFFFFF;
        }
        for (int j = 0; j < h; j++) {
            Draw.graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
