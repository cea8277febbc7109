package engine.core.entity;

/**
 * A figure of the "npc" set: the people of the camp and of the story (state 1 idle, 6's games
 * 11..13) and the helpers the hero's skills call (state 2 plays the skill, 14 the short form of
 * 6's). Its type is its number. Helpers 2 and 17 throw shots. A helper that is not solid passes
 * through the tiles.
 */
public class Actor extends Sprite {

    /** For the helpers that throw: the steps of state 2 on which a shot leaves. */
    private static final int[][] SHOTS = {{2, 6, 9, 12}, {17, 5, 9, 13}};

    protected int sequenceId() {
        return 1024 + type * 32 + state;
    }

    /** Becomes figure number t. */
    public void setScript(int t) {
        setType(t);
    }

    // Other names its callers use for setScript.
    public void setId(int t) {
        setScript(t);
    }

    public int getKind() {
        return getType();
    }

    public boolean hasFlag(int s) {
        return isState(s);
    }

    /** Vertical speed. */
    public int getSpeed() {
        return getSpeedY();
    }

    /** The body, which may be solid or not. */
    public Actor getBody() {
        return this;
    }

    /** Whether the tiles stop the figure. */
    public void setSolid(boolean solid) {
        tileCollide = solid;
    }

    public Part[] getProjectiles() {
        return getChildren();
    }

    public Part[] getHitboxes() {
        return getChildren();
    }

    public boolean hits(Sprite o) {
        return collidesWith(o);
    }

    public void setBounds(int id, int x, int y) {
        spawnEffect(id, x, y);
    }

    /** The helper's tick: a throwing helper throws on its steps. */
    public void update() {
        super.update();
        for (int i = 0; state == 2 && i < SHOTS.length; i++) {
            for (int j = 1; SHOTS[i][0] == type && j < SHOTS[i].length; j++) {
                if (animation.getFrame() == SHOTS[i][j]) {
                    Part shot = spawn(children, Part.SHOT, 5120 + type, x + (facing == 2 ? 20 : -20),
                            y - (height >> 1));
                    if (shot != null) {
                        shot.setSpeedX(facing == 2 ? 12 : -12);
                    }
                }
            }
        }
    }
}
