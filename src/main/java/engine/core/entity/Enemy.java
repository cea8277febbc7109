package engine.core.entity;

import app.text.Draw;

/**
 * An enemy of a level. Its type (1..17) gives its stats and rewards. States: 2 walk (on its
 * patrol around where it was placed), 3 attack, 4 hurt, 5 defeated (it is thrown off, then
 * leaves its rewards for the scene to pay and waits to come back), 6 stunned.
 */
public class Enemy extends Sprite {

    /**
     * Per type 1..17: hp, attack, defense, speed, critical chance, experience, gold, dropped item,
     * reach of its attack, step of the attack that fires a shot (0 for none).
     */
    private static final int[][] TYPES = {
            {30, 9, 2, 8, 5, 12, 5, 17, 30, 0},
            {40, 11, 3, 9, 5, 16, 7, 17, 34, 0},
            {48, 12, 5, 8, 5, 20, 8, 17, 30, 0},
            {56, 14, 5, 10, 6, 24, 10, 18, 90, 6},
            {64, 15, 6, 10, 6, 28, 11, 17, 36, 0},
            {72, 17, 7, 11, 6, 32, 13, 18, 40, 0},
            {82, 18, 8, 12, 7, 36, 14, 18, 90, 5},
            {92, 20, 9, 12, 7, 42, 16, 18, 40, 0},
            {104, 22, 10, 13, 7, 48, 18, 19, 90, 4},
            {116, 24, 11, 14, 8, 54, 20, 19, 44, 0},
            {128, 26, 12, 16, 8, 60, 22, 19, 44, 0},
            {140, 28, 14, 15, 8, 66, 24, 19, 44, 0},
            {156, 30, 15, 16, 9, 74, 26, 19, 100, 6},
            {170, 32, 16, 16, 9, 80, 28, 19, 48, 0},
            {200, 24, 20, 10, 5, 90, 30, 28, 40, 0},
            {220, 26, 22, 10, 5, 100, 32, 28, 40, 0},
            {240, 28, 24, 10, 5, 110, 34, 28, 40, 0}};

    /** May be thrown up by a blow (again once it stands). */
    public boolean launchable = true;

    private int pendingHits;
    private int pendingGold;
    private int pendingDamage;
    private int age;
    private int homeX;
    private int rangeX;
    private int rangeY;
    private int targetX = -1;
    private int targetY;
    private int cooldown;
    private int stunTicks;
    private boolean attackDone;

    protected int sequenceId() {
        return 256 + type * 16 + state;
    }

    /** Becomes an enemy of type t at its place, fresh, with t's stats. */
    public void setType(int t) {
        int[] s = TYPES[(t < 1 ? 1 : t > TYPES.length ? TYPES.length : t) - 1];
        hp = maxHp = s[0];
        attack = s[1];
        defense = s[2];
        agility = s[3];
        sight = s[4];
        homeX = x;
        age = 0;
        pendingHits = pendingGold = pendingDamage = 0;
        super.setType(t);
    }

    private int stat(int i) {
        return TYPES[(type < 1 ? 1 : type > TYPES.length ? TYPES.length : type) - 1][i];
    }

    public int getKind() {
        return getType();
    }

    /** Whether the enemy is of type t. */
    public boolean hasStatus(int t) {
        return isType(t);
    }

    public boolean hasFlag(int s) {
        return isState(s);
    }

    /** The item it may drop. */
    public int getItemId() {
        return stat(7);
    }

    /** Vertical speed. */
    public int getSpeed() {
        return getSpeedY();
    }

    /** How far it walks left and right of, and above and below, where it was placed. */
    public void setMoveRange(int rangeX, int rangeY) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
    }

    public void setHitbox(int rangeX, int rangeY) {
        setMoveRange(rangeX, rangeY);
    }

    /** Where the hero is, for the enemy to turn to and attack. */
    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /** The blow of its attack has been dealt (or dodged): the next one comes later. */
    public void setAttackDone(boolean done) {
        attackDone = done;
    }

    public boolean isStunned() {
        return isState(6);
    }

    public int getPendingHits() {
        return pendingHits;
    }

    public void setPendingHits(int n) {
        pendingHits = n;
    }

    /** Gold the defeated enemy leaves. */
    public int getPendingGold() {
        return pendingGold;
    }

    public void setPendingGold(int n) {
        pendingGold = n;
    }

    /** Experience the defeated enemy leaves. */
    public int getPendingDamage() {
        return pendingDamage;
    }

    public void setPendingDamage(int n) {
        pendingDamage = n;
    }

    /** Ticks since it was defeated. */
    public int getAge() {
        return age;
    }

    /** Draws the enemy while it is in the fight; its shots and drops stay. */
    public void paint(int viewX, int viewY) {
        visible = active;
        super.paint(viewX, viewY);
    }

    public Part[] getProjectiles() {
        return getChildren();
    }

    /** A blow: hurt, or defeated at 0 hp; a touch (0) keeps it hurt. A defeated one takes none. */
    public void applyDamage(int delta) {
        if (!active || state == 5) {
            return;
        }
        super.applyDamage(delta);
        if (hp == 0) {
            setState(5);
        } else if (state != 6) {
            setState(4);
        }
    }

    /** Enters state s; the stunned state lasts a while. */
    public void setState(int s) {
        if (s == 6) {
            stunTicks = 60;
        }
        super.setState(s);
    }

    /**
     * The enemy's tick: a defeated one counts its age; a thrown-off one that has played out
     * leaves its rewards; a walking one keeps to its patrol, turns to the hero near it and
     * attacks him; an attack fires its shot.
     */
    public void update() {
        super.update();
        launchable = onGround;
        if (!active) {
            age++;
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        switch (state) {
            case 2:
                if (rangeX > 0 && x < homeX - rangeX && facing == 1) {
                    setFacing(2);
                } else if (rangeX > 0 && x > homeX + rangeX && facing == 2) {
                    setFacing(1);
                }
                if (targetX >= 0 && (type == 13 || Math.abs(targetX - x) <= stat(8))
                        && Math.abs(targetY - y) <= 48 + rangeY) {
                    setFacing(targetX < x ? 1 : 2);
                    if (cooldown == 0 && Math.abs(targetX - x) <= stat(8)) {
                        cooldown = attackDone ? 60 : 40;
                        attackDone = false;
                        setState(3);
                    }
                }
                break;
            case 3:
                if (stat(9) > 0 && animation.getFrame() == stat(9)) {
                    Part shot = spawn(children, Part.SHOT, 5120, x + (facing == 2 ? 16 : -16),
                            y - (height >> 1));
                    if (shot != null) {
                        shot.setSpeedX(facing == 2 ? 6 : -6);
                    }
                }
                break;
            case 5:
                if (animation.isFinished()) {
                    active = false;
                    age = 0;
                    pendingHits = 1;
                    pendingGold = stat(6);
                    pendingDamage = stat(5);
                    if (Draw.roll(99) < 30) {
                        Part drop = spawn(children, Part.DROP, 5121, x, y);
                        if (drop != null) {
                            drop.setType(stat(7));
                            drop.onGround = true;
                        }
                    }
                }
                break;
            case 6:
                if (--stunTicks <= 0) {
                    setState(2);
                }
                break;
        }
    }
}
