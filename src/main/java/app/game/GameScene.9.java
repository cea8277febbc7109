package app.game;

import lib.game.entity.Actor;
import lib.game.entity.Boss;
import lib.game.entity.Enemy;
import lib.game.entity.Hero;
import lib.game.util.Rand;

/**
 * Holds the scene's actors and resolves scripted movement, facing and combat between the hero and
 * the enemies.
 */
public final class GameScene {
    private int stepCount = -1;
    private int currentIndex = -1;
    private Script script;
    private byte state;
    private boolean paused;
    public boolean loaded;
    private int score;
    private int[] counters;
    private int[] targets;
    public static int frameCount;
    private int[] slots;
    private boolean[] lanesClear;
    private boolean active2;
    private int flag;
    private int timer;
    public int flags;
    public byte[] data;
    private Actor[]  towers;
    public int counter;
    private Hero player;
    private Enemy[]  enemies;
    private Boss[]   bosses;
    private boolean active3;
    private int cooldown;
    public boolean finished;

	public final void setMissileSpeed(int index, int dx, int dy, int speed) {
        // An empty slot is ignored, but the index must still be within the bosses array or the
        // access throws.
        if (this.bosses[index] == null) {
            return;
        }
        this.bosses[index].setVelocityX(dx);
        this.bosses[index].setVelocityY(dy);
        this.bosses[index].moveTicks = speed;
        // Facing follows the sign of dx: 2 for positive, 1 for negative. With dx of 0 and a
        // nonzero dy the facing is kept. With both at 0 the facing flips, so a zero-speed call can
        // be used to turn in place.
        if (dx > 0) {
            this.bosses[index].setFacing(2);
        } else if (dx < 0) {
            this.bosses[index].setFacing(1);
        } else {
            if (dy != 0) {
                return;
            }
            if (this.bosses[index].getFacing() == 1) {
                this.bosses[index].setFacing(2);
            } else {
                this.bosses[index].setFacing(1);
            }
        }
    }

	public final void setTowerSpeed(int index, int dx, int dy, int speed) {
        // An empty slot is ignored, but the index must still be within the towers array or the
        // access throws.
        if (this.towers[index] == null) {
            return;
        }
        this.towers[index].setVelocityX(dx);
        this.towers[index].setVelocityY(dy);
        this.towers[index].moveTicks = speed;
        if (dx > 0) {
            this.towers[index].setFacing(2);
        } else if (dx < 0) {
            this.towers[index].setFacing(1);
        } else {
            if (dy != 0) {
                return;
            }
            if (this.towers[index].getFacing() == 1) {
                this.towers[index].setFacing(2);
            } else {
                this.towers[index].setFacing(1);
            }
        }
    }

    public final void setPlayerSpeed(int dir, int speed, int duration) {
        this.player.setVelocityX(dir);
        this.player.setVelocityY(speed);
        // The duration argument is measured against the player's X position, so it acts as a
        // target X. Ticks are the distance divided by the player's speed, rounded down. For
        // example, a target of 200 from x 150 at speed 4 gives 12 ticks. getSpeed() must not be
        // zero, or the integer division throws.
        this.player.moveTicks = Math.abs(duration - this.player.getX()) / this.player.getSpeed();
        // If the target is closer than one step of movement, the division gives zero. The script
        // then advances at once and the player is left standing, so a scripted move never stalls
        // waiting for zero ticks.
        if (this.player.moveTicks <= 0) {
            this.script.proceed();
            this.player.setVelocityX(0);
            this.player.setVelocityY(0);
            return;
        }
        if (dir > 0) {
            this.player.setFacing(2);
        } else if (dir < 0) {
            this.player.setFacing(1);
        } else {
            if (speed != 0) {
                return;
            }
            if (this.player.getFacing() == 1) {
                this.player.setFacing(2);
            } else {
                this.player.setFacing(1);
            }
        }
    }

    public final void setMissileTarget(int index, int targetRow, int dir, int timer) {
        if (this.bosses[index] == null) {
            return;
        }
        this.bosses[index].setAction(targetRow);
        // A negative dir means no action is queued, and any action queued earlier stays as it is.
        // Likewise, a timer of zero or less leaves moveTicks unchanged.
        if (dir >= 0) {
            this.bosses[index].hasQueuedAction = true;
            this.bosses[index].queuedAction = dir;
        }
        if (timer > 0) {
            this.bosses[index].moveTicks = timer;
        }
        // This applies only when boss 5 is given action 5. Every active projectile of tower 2 is
        // then turned to facing 1 with X velocity -10. The null checks let this run before the
        // towers or their projectiles exist.
        if (index != 5 || targetRow != 5 || this.towers == null || this.towers[2] == null || this.towers[2].getProjectiles() == null) {
            return;
        }
        for (int i = 0; i < this.towers[2].getProjectiles().length; i++) {
            if (this.towers[2].getProjectiles()[i] != null && this.towers[2].getProjectiles()[i].isActive()) {
                this.towers[2].getProjectiles()[i].setFacing(1);
                this.towers[2].getProjectiles()[i].setVelocityX(-10);
            }
        }
    }

    public final void setTowerTarget(int index, int targetRow, int dir, int timer) {
        // Unlike setMissileTarget, there is no tower 2 projectile side effect here.
        if (this.towers[index] == null) {
            return;
        }
        this.towers[index].setAction(targetRow);
        if (dir >= 0) {
            this.towers[index].hasQueuedAction = true;
            this.towers[index].queuedAction = dir;
        }
        if (timer > 0) {
            this.towers[index].moveTicks = timer;
        }
    }

	public final void setPlayerState(int state) {
        this.player.setAction(state);
    }

    // Resolves hits between the player and the enemies, in both directions.
    private void updateEnemies() {
        // Combat resolution runs only while active3 is set. The enemies array may also be absent.
        if (!this.active3) {
            return;
        }
        if (this.enemies == null) {
            return;
        }
        for (int i = 0; i < this.enemies.length; i++) {
            // Inactive enemies and enemies in state 5 are skipped entirely. This includes checks
            // against their projectiles, so a projectile outlives its owner's checks.
            if (this.enemies[i] != null && this.enemies[i].isActive() && !this.enemies[i].hasState(5)) {
                // The player's attack is resolved before the enemy's contact damage in the same
                // frame.
                if (this.player.attackHits(this.enemies[i]) && this.player.attacking) {
                    switch (this.player.getAttackId()) {
                        case 11:
                            // Each attack id damages a given enemy at most once, through the
                            // wasHitBy and markHitBy pair. Later frames of the same attack only
                            // call applyDamage(0), and not even that while the enemy is in state
                            // 4.
                            if (!this.enemies[i].wasHitBy(this.player.getAttackId())) {
                                if (this.player.isSkill(0)) {
                                    // The effect is placed 25 pixels in front of the player on the
                                    // side it faces, and 20 above its Y.
                                    this.enemies[i].addEffect(31, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 25: -25), this.player.getY() - 20);
                                } else if (this.player.isSkill(1)) {
                                    this.enemies[i].addEffect(36, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 25: -25), this.player.getY() - 20);
                                } else {
                                    this.enemies[i].addEffect(41, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 25: -25), this.player.getY() - 20);
                                }
                                if (tryStartChase(this.player)) {
                                    // A successful tryStartChase doubles the damage with a left
                                    // shift, so 7 becomes 14, and flags the hit as critical. The
                                    // same pattern repeats in every branch below except attack 16.
                                    this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                    this.player.setCritical(true);
                                } else {
                                    this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                    this.player.setCritical(false);
                                }
                                this.enemies[i].markHitBy(this.player.getAttackId());
                                this.player.addHits(1);
                                addHighlight(i);
                                break;
                            } else if (!this.enemies[i].hasState(4)) {
                                this.enemies[i].applyDamage(0);
                                break;
                            }
                            break;
                        case 12:
                            if (!this.enemies[i].wasHitBy(this.player.getAttackId())) {
                                if (this.player.isSkill(0)) {
                                    this.enemies[i].addEffect(32, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 25 : -25), this.player.getY() - 20);
                                } else if (this.player.isSkill(2)) {
                                    this.enemies[i].addEffect(42, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 25 : -25), this.player.getY() - 20);
                                }
                                if (tryStartChase(this.player)) {
                                    this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                    this.player.setCritical(true);
                                } else {
                                    this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                    this.player.setCritical(false);
                                }
                                this.enemies[i].markHitBy(this.player.getAttackId());
                                this.player.addHits(1);
                                addHighlight(i);
                                break;
                            } else if (!this.enemies[i].hasState(4)) {
                                this.enemies[i].applyDamage(0);
                                break;
                            }
                            break;
                        case 13:
                            if (!this.enemies[i].wasHitBy(this.player.getAttackId())) {
                                // Each skill of attack 13 has its own first active frame, and the
                                // hit registers only once that frame is reached. The launch below
                                // fires only on one exact frame.
                                if (this.player.isSkill(0) && this.player.getAnimation().getFrame() >= 5) {
                                    this.enemies[i].addEffect(33, this.player.getLayer(), this.player.getX(), this.player.getY() - 20);
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                    // Under skill 0, only type 1 enemies are launched. Clearing
                                    // launchable keeps the -12 vertical velocity from being
                                    // applied again to the same enemy.
                                    if (this.player.getAnimation().getFrame() == 5) {
                                        switch (this.enemies[i].getType()) {
                                            case 1:
                                                if (this.enemies[i].launchable) {
                                                    this.enemies[i].launchable = false;
                                                    this.enemies[i].setVelocityY(-12);
                                                    break;
                                                }
                                                break;
                                        }
                                    }
                                } else if (this.player.isSkill(1) && this.player.getAnimation().getFrame() >= 1) {
                                    this.enemies[i].addEffect(38, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 17 : -17), this.player.getY() - 11);
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                    if (this.player.getAnimation().getFrame() == 1 && this.enemies[i].launchable) {
                                        this.enemies[i].launchable = false;
                                        this.enemies[i].setVelocityY(-12);
                                    }
                                } else if (this.player.isSkill(2) && this.player.getAnimation().getFrame() >= 0) {
                                    this.enemies[i].addEffect(43, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 30 : -30), this.player.getY() - 18);
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                    // This launch frame is 3 while hits start at frame 0. An enemy
                                    // first marked on frames 0 to 2 is skipped on frame 3 by the
                                    // wasHitBy check, so it is never launched.
                                    if (this.player.getAnimation().getFrame() == 3 && this.enemies[i].launchable) {
                                        this.enemies[i].launchable = false;
                                        this.enemies[i].setVelocityY(-12);
                                    }
                                }
                                break;
                            } else if (!this.enemies[i].hasState(4)) {
                                this.enemies[i].applyDamage(0);
                                break;
                            }
                            break;
                        case 14:
                            if (!this.enemies[i].wasHitBy(this.player.getAttackId())) {
                                if (this.player.isSkill(0) && this.player.getAnimation().getFrame() == 2) {
                                    this.enemies[i].addEffect(34, this.player.getLayer(), this.player.getX(), this.player.getY());
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                } else if (this.player.isSkill(1) && this.player.getAnimation().getFrame() == 3) {
                                    this.enemies[i].addEffect(38, this.player.getLayer(), this.player.getX(), this.player.getY());
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                } else if (this.player.isSkill(2) && this.player.getAnimation().getFrame() >= 7) {
                                    this.enemies[i].addEffect(44, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 25 : -25), this.player.getY() - 26);
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                }
                                break;
                            } else if (!this.enemies[i].hasState(4)) {
                                this.enemies[i].applyDamage(0);
                                break;
                            }
                            break;
                        case 15:
                            if (!this.enemies[i].wasHitBy(this.player.getAttackId())) {
                                if (this.player.isSkill(0)) {
                                    this.enemies[i].addEffect(34, this.player.getLayer(), this.player.getX(), this.player.getY());
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                } else if (this.player.isSkill(1) && this.player.getAnimation().getFrame() == 3) {
                                    this.enemies[i].addEffect(38, this.player.getLayer(), this.player.getX(), this.player.getY());
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                } else if (this.player.isSkill(2) && this.player.getAnimation().getFrame() >= 0) {
                                    this.enemies[i].addEffect(45, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 38 : -38), this.player.getY() - 23);
                                    if (tryStartChase(this.player)) {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) << 1);
                                        this.player.setCritical(true);
                                    } else {
                                        this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1));
                                        this.player.setCritical(false);
                                    }
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                }
                                break;
                            } else if (!this.enemies[i].hasState(4)) {
                                this.enemies[i].applyDamage(0);
                                break;
                            }
                            break;
                        case 16:
                            // Attack 16 counts only for skill 2 from frame 8 onward. It deals
                            // triple damage with no critical roll. Outside that window it does
                            // nothing at all, not even the zero-damage touch.
                            if (this.player.isSkill(2) && this.player.getAnimation().getFrame() >= 8) {
                                if (!this.enemies[i].wasHitBy(this.player.getAttackId())) {
                                    this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) * 3);
                                    this.enemies[i].addEffect(46, this.player.getLayer(), this.player.getX() + (this.player.getFacing() == 2 ? 27 : -27), this.player.getY() - 18);
                                    this.enemies[i].markHitBy(this.player.getAttackId());
                                    this.player.addHits(1);
                                    addHighlight(i);
                                } else if (!this.enemies[i].hasState(4)) {
                                    this.enemies[i].applyDamage(0);
                                    break;
                                }
                            }
                            break;
                    }
                }
                if (this.player.getProjectiles() != null) {
                    for (int j = 0; j < this.player.getProjectiles().length; j++) {
                        // Player projectiles record their hit under mark 16, the same mark attack
                        // 16 uses. An enemy already struck by attack 16 is therefore immune to
                        // projectiles, and the reverse, until the marks are cleared. Only the
                        // first overlapping projectile counts.
                        if (this.player.getProjectiles()[j] != null && this.player.getProjectiles()[j].isActive() && this.enemies[i].isHitBy(this.player.getProjectiles()[j]) && !this.enemies[i].wasHitBy(16)) {
                            this.enemies[i].applyDamage(calcDamage(this.player, this.enemies[i], 1) * 3);
                            this.enemies[i].markHitBy(16);
                            // The effect uses the projectile's X, shifted forward by its
                            // hitOffset, but the player's Y.
                            this.enemies[i].addEffect(31, this.player.getLayer(), this.player.getProjectiles()[j].getX() + (this.player.getProjectiles()[j].getFacing() == 2 ? this.player.getProjectiles()[j].hitOffset : -this.player.getProjectiles()[j].hitOffset), this.player.getY() - 20);
                            this.player.addHits(1);
                            addHighlight(i);
                        }
                    }
                }
                // Contact damage needs the enemy in state 3, not stunned, and the player not
                // invincible, off cooldown and not in state 9.
                if (this.player.touches(this.enemies[i]) && this.enemies[i].hasState(3) && !this.enemies[i].isStunned() && !this.player.invincible && this.cooldown <= 0 && !this.player.hasState(9)) {
                    boolean attackAllowed = true;
                    switch (this.enemies[i].getType()) {               // some enemy types only hurt on certain animation frames
                        case 2:
                            if (this.enemies[i].getAnimation().getFrame() < 8) {
                                attackAllowed = false;
                            }
                            break;
                        case 3:
                            if (this.enemies[i].getAnimation().getFrame() < 3) {
                                attackAllowed = false;
                            }
                            break;
                        case 9:
                            if (this.enemies[i].getAnimation().getFrame() < 1) {
                                attackAllowed = false;
                            }
                            break;
                        case 10:
                            if (this.enemies[i].getAnimation().getFrame() < 9) {
                                attackAllowed = false;
                            }
                            break;
                        case 11:
                            // Type 11 hurts only on frames 8 through 18 inclusive.
                            if (this.enemies[i].getAnimation().getFrame() < 8) {
                                attackAllowed = false;     
                            } else if (this.enemies[i].getAnimation().getFrame() > 18) {
                                attackAllowed = false;
                            }
                            break;
                        case 12:
                            if (this.enemies[i].getAnimation().getFrame() < 6) {
                                attackAllowed = false;
                            }
                            break;
                        case 13:
                            // Type 13 hurts for as long as its animation is still playing.
                            if (this.enemies[i].getAnimation().isFinished()) {
                                attackAllowed = false;
                            }
                            break;
                    }
                    if (attackAllowed) {
                        // The dodge roll is made only once the frame window allows the attack.
                        if (Rand.nextInt(99) < this.player.getDodgeRate()) {     // dodged
                            this.player.dodge();
                        } else {                                // took the hit
                            // On a hit, the player is turned to face the attacker, opposite to the
                            // enemy's own facing.
                            if (this.enemies[i].getFacing() == 1) {
                                this.player.setFacing(2);
                            } else {
                                this.player.setFacing(1);
                            }
                            this.player.receiveHit(calcDamage(this.enemies[i], this.player, 1));
                        }
                        this.enemies[i].setAttackDone(true);              // attack slot consumed either way
                    }
                }
                if (this.enemies[i].getProjectiles() != null) {
                    for (int j = 0; j < this.enemies[i].getProjectiles().length; j++) {
                        // Enemy projectiles are not deactivated or marked here. One that stays
                        // overlapping keeps hitting whenever the cooldown and state 9 checks
                        // allow.
                        if (this.enemies[i].getProjectiles()[j] != null && this.enemies[i].getProjectiles()[j].isActive() && this.player.isHitBy(this.enemies[i].getProjectiles()[j]) && !this.player.invincible) {
                            // Projectile hits ignore the enemy's state and stun, unlike contact
                            // damage.
                            if (this.cooldown <= 0 && !this.player.hasState(9)) {
                                if (this.enemies[i].getProjectiles()[j].getFacing() == 1) {
                                    this.player.setFacing(2);
                                } else {
                                    this.player.setFacing(1);
                                }
                                this.player.receiveHit(calcDamage(this.enemies[i], this.player, 1));
                            }
                        }
                    }
                }
            }
        }
    }

}
