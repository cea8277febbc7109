package engine.core.entity;

/**
 * An effect of the "role" set played once at a place of the screen (the menus show one where an
 * item is used).
 */
public class Missile extends Sprite {

    private final int effect;

    public Missile(int effect, int x, int y) {
        this.effect = effect;
        load("role");
        setPosition(x, y);
    }

    protected int sequenceId() {
        return 4096 + effect;
    }

    /** Draws the effect with the view at (viewX, viewY) until it has played. */
    public void draw(int viewX, int viewY) {
        if (active) {
            paint(viewX, viewY);
            active = !animation.isFinished();
        }
    }
}
