package lib.engine.game;

import lib.engine.graphics.sprite.Sprite;

/** A character drawn from a sprite set: `count` frames from `first`, one step every 3 draws. */
public class Renderer {

    private final int first;
    private final int count;
    private Sprite sprite;
    private int tick;

    public Renderer(int first, int count) {
        this.first = first;
        this.count = count;
    }

    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    /** Draws the character with its pivot (the feet) at (x, y). */
    public void draw(int x, int y) {
        drawFacing(x, y, 0);
    }

    /** As draw; facing 2 mirrors the character. */
    public void drawFacing(int x, int y, int facing) {
        sprite.setFrame(first + tick++ / 3 % count);
        int pivotX = facing == 2 ? sprite.width() - sprite.getPivotX() : sprite.getPivotX();
        sprite.draw(x - pivotX, y - sprite.getPivotY(), facing, false);
    }
}
