package engine.core.entity;

/**
 * A child sprite, drawn from its owner's set: an effect that plays once, a shot that flies for
 * a while and hurts what it meets, a dropped item (its kind is the item id) that waits to be
 * picked up, or a part that goes along with its owner (the hero's aura, a summon's body).
 */
public class Part extends Sprite {

    static final int EFFECT = 0;
    static final int SHOT = 1;
    static final int DROP = 2;
    static final int ATTACHED = 3;

    /** Half the body width, and how far in front of its x the part strikes. */
    public int halfWidth;

    private final Sprite owner;
    private int role;
    private int seq;
    private int life;
    private int offsetX;
    private int offsetY;

    Part(Sprite owner) {
        this.owner = owner;
        set = owner.set;
        tileCollide = false;
    }

    /** Starts the part as role with sequence seq at (x, y), turned as its owner. */
    void start(int role, int seq, int x, int y) {
        this.role = role;
        this.seq = seq;
        set = owner.set;
        animation = new Animation(set.sequence(seq));
        type = 0;
        active = true;
        visible = true;
        onGround = false;
        setPosition(x, y);
        vx = vy = 0;
        offsetX = x - owner.x;
        offsetY = y - owner.y;
        life = role == SHOT ? 24 : role == DROP ? 400 : -1;
        setFacing(owner.facing);
        halfWidth = width >> 1;
    }

    protected int sequenceId() {
        return seq;
    }

    public int getKind() {
        return type;
    }

    /** Vertical speed. */
    public int getSpeed() {
        return getSpeedY();
    }

    /** Whether the part is a shot, which hurts what it meets. */
    boolean isHarmful() {
        return role == SHOT;
    }

    /** Stops the part: it no longer moves, counts down or hurts. */
    public void reset() {
        vx = vy = 0;
        life = 0;
        onGround = false;
    }

    /** Puts an attached part at its place beside the owner and takes its box. */
    public void applyPosition() {
        if (role == ATTACHED) {
            x = owner.x + (owner.facing == facing ? offsetX : -offsetX);
            y = owner.y + offsetY;
            setFacing(owner.facing);
        }
        updateBounds();
    }

    /** Counts down a shot's or drop's time and follows the owner when attached. */
    public void update() {
        if (life > 0 && --life == 0) {
            active = false;
        }
        if (role == ATTACHED) {
            applyPosition();
        }
    }

    /** Draws the part; an effect ends when its sequence has played. */
    public void paint(int viewX, int viewY) {
        super.paint(viewX, viewY);
        if (role == EFFECT && animation.isFinished()) {
            active = false;
        }
    }
}
