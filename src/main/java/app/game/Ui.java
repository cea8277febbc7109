package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.core.gfx.ImageSet;

/**
 * The HUD and dialog bar's names for GameScene2's menu frames and drawing helpers.
 */
final class Ui {
    static ImageSet digit = GameScene2.resources;

    static void drawPanel(Graphics g, int x, int y, int width, int height) {
        GameScene2.drawBottomBar(g, x, y, width, height);
    }

    static void drawDivider(Graphics g, int x, int y, int anchor) {
        GameScene2.drawHint(g, x, y, anchor);
    }

    static Image grayscale(Image image) {
        return GameScene2.toGray(image);
    }
}
