package app.game;

import lib.core.gfx.ImageSet;

/**
 * The play screen's names for GameScene2's menu frames and its translucent fill.
 */
final class SpriteSheet {
    static ImageSet icons = GameScene2.resources;
    static ImageSet shared = GameScene2.resources;

    static void drawTiles(int x, int y, int width, int height, int color, int alpha) {
        GameScene2.fillOverlay(x, y, width, height, color, alpha);
    }
}
