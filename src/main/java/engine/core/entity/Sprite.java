package engine.core.entity;

/**
 * A character of the world: position (x, y is the middle of its feet), speed, facing (1 left,
 * 2 right), state and type, the playing sequence of its sprite set with the body box that
 * sequence gives, its stats and the child sprites it has spawned (effects, shots, drops).
 */
public class Sprite {

    /** Standing on something. */
    public boolean onGround;

    /** Ticks of a scripted move or hold left. */
    public int hitTimer;

    /** During a scripted hold the sequence stays on hitFrame. */
    public boolean hitPaused;
    public int hitFrame;

    /**
     * The body box, from the current sequence: it spans anchorX back from x to width - anchorX in
     * front of it (mirrored when facing 1), and height up from y.
     */
    public int anchorX;
    public int width;
    public int height;

    /** Whether the tiles stop this sprite. */
    public boolean tileCollide = true;
    public boolean active = true;
    public boolean visible = true;

    protected int x;
    protected int y;
    protected int vx;
    protected int vy;
    protected int facing = 2;
    protected int state;
    protected int type;

    protected int hp = 1;
    protected int maxHp = 1;
    protected int attack;
    protected int defense;
    protected int agility;
    protected int sight;

    protected SpriteSet set;
    protected Animation animation;
    /** Shots, drops and parts that go along; effects are apart from them. */
    protected Part[] children = new Part[8];
    protected Part[] effects = new Part[6];

    /** Id of the last attack that hit this sprite, -1 for none. */
    private int mark = -1;
    private boolean hit;
    private boolean stepped;

    /** Uses the named sprite set and restarts the current state's sequence from it. */
    public void load(String name) {
        set = SpriteSet.get(name);
        animation = new Animation(set.sequence(sequenceId()));
        updateBounds();
    }

    // Other names its callers use for load.
    public void loadSprite(String name) {
        load(name);
    }

    public void setTag(String name) {
        load(name);
    }

    /** Id of the sequence that shows the current state; the classes number their own. */
    protected int sequenceId() {
        return state;
    }

    /** Enters state s and starts the sequence that shows it. */
    public void setState(int s) {
        state = s;
        if (set != null) {
            animation.play(set.sequence(sequenceId()));
            updateBounds();
        }
    }

    // Other names its callers use for setState.
    public void setAction(int s) {
        setState(s);
    }

    public void playAnimation(int s) {
        setState(s);
    }

    public void setAnimation(int s) {
        setState(s);
    }

    public int getState() {
        return state;
    }

    public int getAction() {
        return getState();
    }

    public boolean isState(int s) {
        return state == s;
    }

    public boolean isAction(int s) {
        return isState(s);
    }

    public boolean hasState(int s) {
        return isState(s);
    }

    public boolean isInState(int s) {
        return isState(s);
    }

    public boolean isMode(int s) {
        return isState(s);
    }

    public boolean hasMark(int s) {
        return isState(s);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        setState(state);
    }

    public boolean isType(int t) {
        return type == t;
    }

    // Other names its callers use for isType and getType.
    public boolean hasCategory(int t) {
        return isType(t);
    }

    public boolean hasBehavior(int t) {
        return isType(t);
    }

    public boolean hasAbility(int t) {
        return isType(t);
    }

    public boolean isKind(int t) {
        return isType(t);
    }

    public int kind() {
        return getType();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    // Other names its callers use for getX and getY.
    public int x() {
        return getX();
    }

    public int getCenterX() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int getCenterY() {
        return getY();
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getSpeedX() {
        return vx;
    }

    public int getDx() {
        return getSpeedX();
    }

    public void setSpeedX(int vx) {
        this.vx = vx;
    }

    // Other names its callers use for setSpeedX.
    public void setVelocityX(int vx) {
        setSpeedX(vx);
    }

    public void setVx(int vx) {
        setSpeedX(vx);
    }

    public void setDx(int vx) {
        setSpeedX(vx);
    }

    public int getSpeedY() {
        return vy;
    }

    // Other names its callers use for getSpeedY.
    public int getVelocityY() {
        return getSpeedY();
    }

    public int getDy() {
        return getSpeedY();
    }

    public void setSpeedY(int vy) {
        this.vy = vy;
    }

    // Other names its callers use for setSpeedY.
    public void setVelocityY(int vy) {
        setSpeedY(vy);
    }

    public void setVy(int vy) {
        setSpeedY(vy);
    }

    public void setDy(int vy) {
        setSpeedY(vy);
    }

    public int getFacing() {
        return facing;
    }

    // Other names its callers use for getFacing.
    public int getDirection() {
        return getFacing();
    }

    public int facing() {
        return getFacing();
    }

    /** Turns the sprite; its body box turns with it. */
    public void setFacing(int facing) {
        this.facing = facing;
        updateBounds();
    }

    public void setDirection(int facing) {
        setFacing(facing);
    }

    /** The way the sprite moves: 1 left, 2 right, 0 not at all. */
    public int getMoveDir() {
        return vx < 0 ? 1 : vx > 0 ? 2 : 0;
    }

    public int getHp() {
        return hp;
    }

    public int hp() {
        return getHp();
    }

    public int getMaxHp() {
        return maxHp;
    }

    public int maxHp() {
        return getMaxHp();
    }

    public int getAttack() {
        return attack;
    }

    public int getDefense() {
        return defense;
    }

    public int getAgility() {
        return agility;
    }

    /** Chance in 100 that a hit of this sprite is critical. */
    public int getSight() {
        return sight;
    }

    /**
     * Takes a hit of -damage hp (calcDamage gives it negative); 0 is a touch that costs nothing.
     * The classes add how the blow shows.
     */
    public void applyDamage(int delta) {
        hp += delta;
        if (hp < 0) {
            hp = 0;
        }
    }

    // Other names its callers use for applyDamage.
    public void setDamage(int delta) {
        applyDamage(delta);
    }

    public void receiveHit(int delta) {
        applyDamage(delta);
    }

    public boolean isActive() {
        return active;
    }

    // Other names its callers use for isActive.
    public boolean isAlive() {
        return isActive();
    }

    public boolean isReady() {
        return isActive();
    }

    public boolean isShown() {
        return isActive();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAlive(boolean active) {
        setActive(active);
    }

    public Animation getAnimation() {
        return animation;
    }

    // Other names its callers use for getAnimation.
    public Animation getAnim() {
        return getAnimation();
    }

    public Animation animation() {
        return getAnimation();
    }

    /** The frames of the sprite's set. */
    public lib.engine.graphics.sprite.Sprite getSprite() {
        return set.frames();
    }

    /** Whether attack id was the last to hit this sprite. */
    public boolean wasHitBy(int id) {
        return mark == id;
    }

    // Other names its callers use for wasHitBy.
    public boolean hasEffect(int id) {
        return wasHitBy(id);
    }

    public boolean hasTarget(int id) {
        return wasHitBy(id);
    }

    /** Records attack id as the last to hit this sprite; -1 clears the record. */
    public void markHitBy(int id) {
        mark = id;
    }

    // Other names its callers use for markHitBy.
    public void markUsed(int id) {
        markHitBy(id);
    }

    public void setTarget(int id) {
        markHitBy(id);
    }

    public void setSlot(int id) {
        markHitBy(id);
    }

    /** Whether the summon now attacking has already hit this sprite. */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    public void setAggressive(boolean hit) {
        setHit(hit);
    }

    /** Whether the body boxes of this sprite and o overlap. */
    public boolean collidesWith(Sprite o) {
        return o != null && left() < o.left() + o.width && o.left() < left() + width
                && y - height < o.y && o.y - o.height < y;
    }

    // Other names its callers use for collidesWith.
    public boolean overlaps(Sprite o) {
        return collidesWith(o);
    }

    public boolean hitsSprite(Sprite o) {
        return collidesWith(o);
    }

    /** Whether p is a shot that meets this sprite's body. */
    public boolean isHitBy(Part p) {
        return p.isHarmful() && collidesWith(p);
    }

    /** Left edge of the body box. */
    int left() {
        return facing == 2 ? x - anchorX : x + anchorX - width;
    }

    /** Whether the reach of this sprite's attack, in front of its body, takes in o's body. */
    boolean reaches(Sprite o) {
        int reach = animation.box(3);
        int from = facing == 2 ? left() + width : left() - reach;
        return reach > 0 && from < o.left() + o.width && o.left() < from + reach
                && y - height < o.y && o.y - o.height < y;
    }

    /** Takes the body box of the current sequence. */
    public void updateBounds() {
        if (animation == null) {
            return;
        }
        anchorX = animation.box(0);
        width = animation.box(1);
        height = animation.box(2);
    }

    /**
     * Shows effect id of this sprite's set at (x, y), turned away from sourceX, the x of who
     * caused it (the sprite's own facing when that is x itself).
     */
    public void spawnEffect(int id, int sourceX, int x, int y) {
        Part p = spawn(effects, Part.EFFECT, 4096 + id, x, y);
        if (p != null) {
            p.setFacing(x < sourceX ? 1 : x > sourceX ? 2 : facing);
        }
    }

    public void addEffect(int id, int sourceX, int x, int y) {
        spawnEffect(id, sourceX, x, y);
    }

    /** Shows effect id of this sprite's set at (x, y), turned as the sprite is. */
    public void spawnEffect(int id, int x, int y) {
        spawnEffect(id, this.x, x, y);
    }

    // Other names its callers use for spawnEffect(int, int, int).
    public void showMarker(int id, int x, int y) {
        spawnEffect(id, x, y);
    }

    public void spawnAt(int id, int x, int y) {
        spawnEffect(id, x, y);
    }

    /** A part of role shown by sequence seq of this sprite's set, in a free slot; null if none. */
    Part spawn(Part[] slots, int role, int seq, int x, int y) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || !slots[i].isActive()) {
                if (slots[i] == null) {
                    slots[i] = new Part(this);
                }
                slots[i].start(role, seq, x, y);
                return slots[i];
            }
        }
        return null;
    }

    public Part[] getChildren() {
        return children;
    }

    /** The tick's own work of the sprite: its children's timers. */
    public void update() {
        update(children);
        update(effects);
    }

    static void update(Part[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].isActive()) {
                slots[i].update();
            }
        }
    }

    /** Moves the sprite by its speed; one standing on the ground does not sink into it. */
    public void advance() {
        x += vx;
        y += vy;
        if (onGround && vy > 0) {
            vy = 0;
        }
    }

    /** Steps the sequence; paint then draws this step without stepping again. */
    public void animate() {
        animation.advance();
        stepped = true;
    }

    /**
     * Draws the sprite with the view at (viewX, viewY), mirrored when facing 1, and steps its
     * sequence unless animate() already did this tick.
     */
    public void paint(int viewX, int viewY) {
        if (visible && set != null) {
            drawFrame(animation.image(), viewX, viewY);
        }
        if (!stepped) {
            animation.advance();
        }
        stepped = false;
    }

    /** Draws frame of the set with its pivot at the sprite's place. */
    void drawFrame(int frame, int viewX, int viewY) {
        lib.engine.graphics.sprite.Sprite frames = set.frames();
        frames.setFrame(frame);
        frames.draw(x - viewX - (facing == 2 ? frames.getPivotX() : frames.width() - frames.getPivotX()),
                y - viewY - frames.getPivotY(), facing == 2 ? 0 : 2, false);
    }

    /** Draws the children and effects, which go over every body. */
    public void paintTop(int viewX, int viewY) {
        paint(children, viewX, viewY);
        paint(effects, viewX, viewY);
    }

    static void paint(Part[] slots, int viewX, int viewY) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].isActive()) {
                slots[i].paint(viewX, viewY);
            }
        }
    }
}
