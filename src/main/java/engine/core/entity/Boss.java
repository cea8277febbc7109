package engine.core.entity;

/**
 * A boss (type 1..5 = its chapter). The scene chooses its actions: 1 rest, 2 walk, 4 defeated,
 * 5..8 attacks. The boss ends an attack that has played and rests a little before the next;
 * it moves itself by its speed, fires the shots of its attack, and scatters its fragments (items
 * the hero picks up once they lie on the ground) when it is done for.
 */
public class Boss extends Sprite {

    /**
     * Per type 1..5: hp, attack, defense, speed, critical chance, reward, half width, edge
     * offset, the attack that fires and its step, the kind of its shots (6 falls).
     */
    private static final int[][] TYPES = {
            {600, 22, 8, 12, 5, 500, 30, 10, 8, 10, 0},
            {900, 28, 10, 14, 6, 900, 36, 12, 8, 12, 0},
            {1300, 34, 13, 15, 6, 1400, 34, 10, 8, 10, 6},
            {1800, 40, 16, 16, 7, 2000, 40, 14, 8, 14, 6},
            {2500, 48, 20, 18, 8, 3000, 44, 14, 8, 12, 0}};

    /** Items a boss leaves. */
    private static final int[] FRAGMENTS = {28, 27, 45};

    /** An action is still under way, or the boss rests after one. */
    public boolean busy;
    /** From x to the side of the body, and how far past the view's edge a turn waits. */
    public int halfWidth;
    public int edgeOffset;

    private final Part[] fragments = new Part[3];
    private int rest;
    private boolean aimHigh;

    protected int sequenceId() {
        return 2048 + type * 32 + state;
    }

    /** Becomes boss t with its stats. */
    public void setType(int t) {
        int[] s = TYPES[(t < 1 ? 1 : t > 5 ? 5 : t) - 1];
        hp = maxHp = s[0];
        attack = s[1];
        defense = s[2];
        agility = s[3];
        sight = s[4];
        halfWidth = s[6];
        edgeOffset = s[7];
        super.setType(t);
    }

    // Other names its callers use for setType.
    public void setBossId(int t) {
        setType(t);
    }

    public void setKind(int t) {
        setType(t);
    }

    private int stat(int i) {
        return TYPES[(type < 1 ? 1 : type > 5 ? 5 : type) - 1][i];
    }

    /** The action under way. */
    public int getKind() {
        return getState();
    }

    public boolean hasFlag(int s) {
        return isState(s);
    }

    /** Whether the boss is type t. */
    public boolean hasPhase(int t) {
        return isType(t);
    }

    /** Experience for beating it. */
    public int getReward() {
        return stat(5);
    }

    /** An angry boss (below half its hp) follows the hero. */
    public boolean isTracking() {
        return hp <= maxHp / 2;
    }

    /** The next shot flies up. */
    public void setAimHigh(boolean high) {
        aimHigh = high;
    }

    /** The animation of the action under way. */
    public Animation getItems() {
        return getAnimation();
    }

    /** The shots of its attacks. */
    public Part[] getShots() {
        return getChildren();
    }

    /** The fragments it left. */
    public Part[] getFragments() {
        return fragments;
    }

    public Part[] getProjectiles() {
        return getFragments();
    }

    /** Enters action s; rest (1) and every new action stand still at first. */
    public void setState(int s) {
        vx = 0;
        if (s == 1) {
            rest = 12;
        }
        busy = s != 1 || rest > 0;
        super.setState(s);
    }

    /** A blow costs hp; at 0 the boss goes down (action 4), and then takes no more. */
    public void applyDamage(int delta) {
        if (!active || state == 4) {
            return;
        }
        super.applyDamage(delta);
        if (hp == 0) {
            setState(4);
        }
    }

    /** When the boss is done for, its fragments fly out. */
    public void setActive(boolean on) {
        if (active && !on) {
            for (int i = 0; i < FRAGMENTS.length; i++) {
                Part f = spawn(fragments, Part.DROP, 5121, x, y - (height >> 1));
                f.setType(FRAGMENTS[i]);
                f.setSpeedX((i - 1) * 4);
                f.setSpeedY(-14);
            }
        }
        super.setActive(on);
    }

    /**
     * The boss's tick: it moves by its speed, an attack fires its shot on its step, a played
     * attack gives way to rest, and the rest runs out; its shots fly.
     */
    public void update() {
        super.update();
        update(fragments);
        x += vx;
        y += vy;
        if (onGround && vy > 0) {
            vy = 0;
        }
        if (state == stat(8) && animation.getFrame() == stat(9) && active) {
            Part shot = spawn(children, Part.SHOT, 5120 + stat(10), x + (facing == 2 ? halfWidth : -halfWidth),
                    stat(10) == 6 ? y - 200 : y - (height >> 1));
            if (shot != null) {
                shot.setType(stat(10));
                shot.setSpeedX(stat(10) == 6 ? 0 : facing == 2 ? 9 : -9);
                shot.setSpeedY(aimHigh ? -4 : 0);
            }
        }
        if (animation.isFinished() && state != 1 && state != 4) {
            setState(1);
        }
        if (state == 1 && rest > 0 && --rest == 0) {
            busy = false;
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null && children[i].isActive()) {
                children[i].advance();
            }
        }
    }

    /** Draws the fragments as well. */
    public void paintTop(int viewX, int viewY) {
        super.paintTop(viewX, viewY);
        paint(fragments, viewX, viewY);
    }
}
