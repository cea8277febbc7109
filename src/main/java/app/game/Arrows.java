package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog choice arrows: GameScene2's toggle button, kind 1 left and 2 right.
 */
final class Arrows {
    static void draw(Graphics g, int x, int y, int kind, boolean selected) {
        GameScene2.drawToggle(g, x, y, kind, selected);
    }
}
