package engine.core.entity;

import lib.core.res.ResourceBank;

/**
 * The portrait of who speaks, standing on the dialog bar. A speaker tag has 7 digits: the
 * portrait (2), its expression (2, counted on from the portrait's frame), how far it stands
 * raised (2, in steps of 2 px) and the side (1 left, 2 right). A new speaker slides in.
 */
public class Backdrop {

    /** The top of the dialog bar the portrait stands on. */
    private static final int BAR = 252;

    private String name;
    private int frame = -1;
    private int raise;
    private int side = 1;
    private int slide;

    /** Uses the named sprite set for the portraits. */
    public void load(String name) {
        this.name = name;
        frame = -1;
    }

    /** Takes the speaker of tag; another speaker than before slides in. */
    public void showText(String tag) {
        int portrait = Integer.parseInt(tag.substring(0, 2)) + Integer.parseInt(tag.substring(2, 4));
        int at = tag.charAt(6) == '2' ? 2 : 1;
        if (portrait != frame || at != side) {
            slide = 40;
        }
        frame = portrait;
        raise = Integer.parseInt(tag.substring(4, 6)) * 2;
        side = at;
    }

    /** Draws the portrait on the dialog bar, one step further in. */
    public void update() {
        if (frame < 0 || name == null) {
            return;
        }
        lib.engine.graphics.sprite.Sprite portraits = ResourceBank.get(name);
        portraits.setFrame(frame);
        int x = side == 1 ? 50 - slide : 190 + slide;
        portraits.draw(x - (side == 1 ? portraits.getPivotX() : portraits.width() - portraits.getPivotX()),
                BAR - raise - portraits.getPivotY(), side == 1 ? 0 : 2, false);
        if (slide > 0) {
            slide -= 8;
        }
    }
}
