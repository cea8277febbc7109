package engine.core.entity;

import app.game.Game;

/**
 * An object of the map (Game.objects), built from its objectData entry {x, y, group, cell,
 * type, parameter}, or a critter of the sky. By type: 1 breaks when stomped, 3 and 29 fly
 * across the screen, 4, 5, 16 and 17 move on their own (the scene sets them back), 21 is a
 * chest (hidden until found, state 1 shut, opened with a key), 22 and 24 are items and
 * bonuses, 25 and 28 are gates (state 1 opens them, 2 is open), 26 warps, 27 is a sign,
 * 31 and 32 are number badges.
 */
public class Guardian extends Sprite {

    /** Ticks a moving object has been gone (the scene counts them). */
    public int hideDelay;
    /** The blink phase 0..3 of a badge. */
    public int badge;

    private int group;
    private int index;
    private int item;
    private int itemCount;
    private int ticks;

    protected int sequenceId() {
        return 3072 + type * 32 + state;
    }

    /** Becomes an object of type t: a breakable one gets its hp, chests and badges start hidden. */
    public void setType(int t) {
        hp = maxHp = t == 1 ? 30 : 1;
        active = t != 21 && t != 31;
        super.setType(t);
    }

    // Other names its callers use for getType.
    public int getKind() {
        return getType();
    }

    public int getObjectType() {
        return getType();
    }

    public int type() {
        return getType();
    }

    /** The map layer group and cell that draw the object. */
    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getIndex() {
        return index;
    }

    /** The number a badge shows (its cell slot holds it). */
    public int value() {
        return getIndex();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The parameter of its objectData entry (a warp's target, a sign's number). */
    public int getParam() {
        for (int i = 0; Game.objects != null && i < Game.objects.length; i++) {
            if (Game.objects[i] == this) {
                return ((int[]) Game.objectData.elementAt(i))[5];
            }
        }
        return 0;
    }

    public boolean hasStatus(int s) {
        return isState(s);
    }

    /** Chest state: 1 shut. */
    public void setTimer(int s) {
        setState(s);
    }

    public boolean hasTimer(int s) {
        return isState(s);
    }

    /** The item it holds (or is), and how many a bonus gives. */
    public int getItem() {
        return item;
    }

    // Other names its callers use for getItem.
    public int getItemId() {
        return getItem();
    }

    public int getEffectId() {
        return getItem();
    }

    public int getValue() {
        return getItem();
    }

    public void setItem(int item) {
        this.item = item;
    }

    public void setItemCount(int n) {
        itemCount = n;
    }

    /** The bonus's number among the bonuses of the game, as the hero records it. */
    public int getBonusId() {
        return Game.mapIndex * 8 + index % 8;
    }

    public int getExtra() {
        return getBonusId();
    }

    /** Whether it takes part in the room (hidden chests and badges do not yet). */
    public void setBlocking(boolean on) {
        setActive(on);
    }

    public void setHp(int hp) {
        this.hp = hp;
        if (hp <= 0) {
            active = false;
        }
    }

    /** Its x as the cause of an effect (spawnEffect's sourceX). */
    public int getFrame() {
        return getX();
    }

    public Part[] getProjectiles() {
        return getChildren();
    }

    /** Opens a chest by n states: a heart (kind 20) and two of its item (28 if none) spring out. */
    public void trigger(int n) {
        setState(state + n);
        for (int i = 0; i < 3; i++) {
            Part p = spawn(children, Part.DROP, 5121, x, y - 12);
            if (p != null) {
                p.setType(i == 0 ? 20 : item > 0 ? item : 28);
                p.setSpeedX((i - 1) * 3);
                p.setSpeedY(-10);
            }
        }
    }

    /** The object's tick: what moves by itself moves, a gate that opened stays open. */
    public void update() {
        super.update();
        ticks++;
        switch (type) {
            case 3:
            case 29:
                x += facing == 2 ? 1 : -1;
                if (x > 260) {
                    x = -20;
                } else if (x < -20) {
                    x = 260;
                }
                break;
            case 4:
                x += facing == 2 ? 2 : -2;
                break;
            case 5:
                x--;
                break;
            case 16:
                if (active) {
                    vx++;
                    x += vx;
                }
                break;
            case 17:
                if (active) {
                    x += 2;
                }
                break;
            case 25:
            case 28:
                if (state == 1 && animation.isFinished()) {
                    setState(2);
                }
                break;
            case 31:
            case 32:
                badge = ticks >> 2 & 3;
                break;
        }
    }

    /** Draws the object while it takes part in the room, and what it has let out. */
    public void paint(int viewX, int viewY) {
        visible = active;
        super.paint(viewX, viewY);
        paintTop(viewX, viewY);
    }

    public void draw(int viewX, int viewY) {
        paint(viewX, viewY);
    }

    /** Draws it turned by transform (0..7) instead of by its facing. */
    public void drawTransformed(int viewX, int viewY, int transform) {
        if (active && set != null) {
            lib.engine.graphics.sprite.Sprite frames = set.frames();
            frames.setFrame(animation.image());
            frames.draw(x - viewX - frames.getPivotX(), y - viewY - frames.getPivotY(), transform, false);
            animation.advance();
        }
    }
}
