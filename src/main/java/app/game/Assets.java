package app.game;

import javax.microedition.lcdui.Graphics;

import lib.core.gfx.ImageSet;

/**
 * The result screen's name for GameScene2's menu frames and its key prompt.
 */
final class Assets {
    static ImageSet sprites = GameScene2.resources;

    static void drawPrompt(Graphics g, int x, int y, int anchor) {
        GameScene2.drawHint(g, x, y, anchor);
    }
}
