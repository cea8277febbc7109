package app.game;

import game.engine.actor.Boss;
import game.engine.actor.Hero;
import game.engine.state.Flags;
import app.text.ScrollText;

public final class GameScene {
    private int selectedIndex = -1;
    private int previousIndex = -1;
    private GameScreen screen;
    private byte stateCode;
    public static boolean sharedFlag;
    private boolean prompting;
    private int frameCounter;
    public boolean finished;
    private int delay;
    private int step;
    private int phase;
    private int[] values;
    public static int sceneId;
    private int[] slots;
    private boolean[] visited;
    private boolean paused;
    private int world;
    private int area;
    private int room;
    private int targetRoom;
    private int targetX;
    private int targetY;
    private int timer;
    public int score;
    public byte[] data;
    public ScrollText scrollText;
    public int selectedItem;
    private Hero hero;
    private Boss boss;
    private boolean bossFight;
    private boolean combatEnabled;
    private int invincibleTime;
    public boolean locked;
    private int requestedItem;

    /**
     * The boss may be null and is guarded against, but hero is dereferenced without a check and
     * must be set before this runs. Guards are checked in order, and any of them ends the whole
     * check, including damage to the hero.
     */
    private void checkCombat() {
        if (!bossFight) {
            return;
        }
        if (!combatEnabled) {
            return;
        }
        if (boss == null) {
            return;
        }
        if (boss.hasFlag(4)) {
            return;
        }
        // The hero's own attack needs both canHit and ready. The child and boss-contact checks
        // below run even when these are false.
        if (hero.canHit(boss) && hero.ready) {
            switch (hero.getState()) {
                case 11:
                    // Each attack state damages the boss only once, until markUsed's entry for
                    // that state is cleared. Without this check, every call during the same attack
                    // state would deal damage again.
                    if (!boss.hasEffect(hero.getState())) {
                        if (hero.isSkillReady(0)) {
                            // The sign of the horizontal effect offset follows the hero's facing:
                            // positive for facing 2, negative otherwise.
                            boss.spawnEffect(31, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 25 : -25), hero.getCenterY() - 20);
                        } else if (hero.isSkillReady(1)) {
                            boss.spawnEffect(36, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 25 : -25), hero.getCenterY() - 20);
                        } else {
                            boss.spawnEffect(41, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 25 : -25), hero.getCenterY() - 20);
                        }
                        // A critical doubles the base damage with a left shift. For example, a
                        // base of 10 becomes 20. setFlip records which of the two outcomes
                        // happened.
                        if (isCriticalHit(hero)) {
                            boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                            hero.setFlip(true);
                        } else {
                            boss.setDamage(calcHeroDamage(hero, boss, 1));
                            hero.setFlip(false);
                        }
                        boss.markUsed(hero.getState());
                        hero.setAnimState(1);
                        onAttackLanded(0);
                    }
                    break;
                case 12:
                    if (!boss.hasEffect(hero.getState())) {
                        if (hero.isSkillReady(0)) {
                            boss.spawnEffect(32, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 25 : -25), hero.getCenterY() - 20);
                        } else if (hero.isSkillReady(2)) {
                            boss.spawnEffect(42, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 25 : -25), hero.getCenterY() - 20);
                        }
                        if (isCriticalHit(hero)) {
                            boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                            hero.setFlip(true);
                        } else {
                            boss.setDamage(calcHeroDamage(hero, boss, 1));
                            hero.setFlip(false);
                        }
                        boss.markUsed(hero.getState());
                        hero.setAnimState(1);
                        onAttackLanded(0);
                    }
                    break;
                case 13:
                    if (!boss.hasEffect(hero.getState())) {
                        if (hero.isSkillReady(0) && hero.getInventory().count() >= 5) {
                            boss.spawnEffect(33, hero.getX(), hero.getCenterX(), hero.getCenterY() - 20);
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        } else if (hero.isSkillReady(1) && hero.getInventory().count() >= 1) {
                            boss.spawnEffect(38, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 17 : -17), hero.getCenterY() - 11);
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        } else if (hero.isSkillReady(2) && hero.getInventory().count() >= 0) {
                            boss.spawnEffect(43, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 30 : -30), hero.getCenterY() - 18);
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        }
                    }
                    break;
                case 14:
                    if (!boss.hasEffect(hero.getState())) {
                        if (hero.isSkillReady(0) && hero.getInventory().count() == 2) {
                            boss.spawnEffect(34, hero.getX(), hero.getCenterX(), hero.getCenterY());
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        } else if (hero.isSkillReady(1) && hero.getInventory().count() == 3) {
                            boss.spawnEffect(38, hero.getX(), hero.getCenterX(), hero.getCenterY());
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        } else if (hero.isSkillReady(2) && hero.getInventory().count() >= 7) {
                            boss.spawnEffect(44, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 25 : -25), hero.getCenterY() - 26);
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        }
                    }
                    break;
                case 15:
                    if (!boss.hasEffect(hero.getState())) {
                        if (hero.isSkillReady(0)) {
                            boss.spawnEffect(34, hero.getX(), hero.getCenterX(), hero.getCenterY());
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        } else if (hero.isSkillReady(1) && hero.getInventory().count() == 3) {
                            boss.spawnEffect(38, hero.getX(), hero.getCenterX(), hero.getCenterY());
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        } else if (hero.isSkillReady(2) && hero.getInventory().count() >= 0) {
                            boss.spawnEffect(45, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 38 : -38), hero.getCenterY() - 23);
                            if (isCriticalHit(hero)) {
                                boss.setDamage(calcHeroDamage(hero, boss, 1) << 1);
                                hero.setFlip(true);
                            } else {
                                boss.setDamage(calcHeroDamage(hero, boss, 1));
                                hero.setFlip(false);
                            }
                            boss.markUsed(hero.getState());
                            hero.setAnimState(1);
                            onAttackLanded(0);
                        }
                    }
                    break;
                case 16:
                    if (hero.isSkillReady(2) && !boss.hasEffect(hero.getState()) && hero.getInventory().count() >= 8) {
                        boss.spawnEffect(46, hero.getX(), hero.getCenterX() + (hero.getFacing() == 2 ? 27 : -27), hero.getCenterY() - 18);
                        if (isCriticalHit(hero)) {
                            // The critical doubling is applied before the triple, so this attack
                            // deals 6 times the base. For example, a base of 10 gives 30 normally
                            // and 60 on a critical.
                            boss.setDamage((calcHeroDamage(hero, boss, 1) << 1) * 3);
                            hero.setFlip(true);
                        } else {
                            boss.setDamage(calcHeroDamage(hero, boss, 1) * 3);
                            hero.setFlip(false);
                        }
                        boss.markUsed(hero.getState());
                        hero.setAnimState(1);
                        onAttackLanded(0);
                    }
                    break;
            }
        }
        // Effect 16 is checked only once, before the loop. So every child that collides during
        // this pass deals triple damage, even after markUsed(16) inside the loop. Id 16 is the
        // same one the state-16 attack marks, so either can block the other.
        if (hero.getChildren() != null && !boss.hasEffect(16)) {
            for (int i = 0; i < hero.getChildren().length; i++) {
                if (hero.getChildren()[i] != null && hero.getChildren()[i].isAlive() && boss.collidesWith(hero.getChildren()[i])) {
                    hero.setFlip(false);
                    boss.setDamage(calcHeroDamage(hero, boss, 1) * 3);
                    boss.markUsed(16);
                    boss.spawnEffect(31, hero.getX(), hero.getChildren()[i].getCenterX() + (hero.getChildren()[i].getFacing() == 2 ? hero.getChildren()[i].range : -hero.getChildren()[i].range), hero.getCenterY() - 20);
                    hero.setAnimState(1);
                    onAttackLanded(0);
                }
            }
        }
        // Contact damage from the boss depends on its type and kind. For the listed pairs it
        // applies only once the boss item count reaches the threshold, and for type 5 kind 5 only
        // while the count is between 8 and 16 inclusive. Any type or kind not listed never deals
        // damage here.
        if (hero.inRange(boss) && boss.active && !hero.stunned && invincibleTime <= 0 && !hero.hasStatus(9)) {
            boolean hit = false;
            switch (boss.getType()) {
                case 1:
                    switch (boss.getKind()) {
                        case 5:
                            if (boss.getItems().count() >= 7) {
                                hit = true;
                            }
                            break;
                        case 6:
                            if (boss.getItems().count() >= 13) {
                                hit = true;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (boss.getKind()) {
                        case 5:
                            if (boss.getItems().count() >= 5) {
                                hit = true;
                            }
                            break;
                        case 6:
                            if (boss.getItems().count() >= 23) {
                                hit = true;
                            }
                            break;
                    }
                    break;
                case 4:
                    switch (boss.getKind()) {
                        case 5:
                            if (boss.getItems().count() >= 5) {
                                hit = true;
                            }
                            break;
                        case 6:
                            if (boss.getItems().count() >= 8) {
                                hit = true;
                            }
                            break;
                    }
                    break;
                case 5:
                    switch (boss.getKind()) {
                        case 5:
                            if (boss.getItems().count() >= 8 && boss.getItems().count() <= 16) {
                                hit = true;
                            }
                            break;
                    }
                    break;
            }
            if (hit) {
                // A tie in centre x resolves to direction 2.
                if (boss.getCenterX() >= hero.getCenterX()) {
                    hero.setDirection(2);
                } else {
                    hero.setDirection(1);
                }
                hero.applyDamage(calcBossDamage(boss, hero, 1));
            }
        }
        // This check is independent of the range check above, and invincibleTime is only read in
        // this method. So both can apply damage in the same call unless applyDamage changes one of
        // the guarding conditions.
        if (hero.hitsBoss(boss) && boss.active && !hero.stunned && invincibleTime <= 0 && !hero.hasStatus(9)) {
            boolean hit = false;
            switch (boss.getType()) {
                case 2:
                    switch (boss.getKind()) {
                        case 5:
                            hit = true;
                            break;
                        case 6:
                            hit = true;
                            break;
                    }
                    break;
                case 3:
                    switch (boss.getKind()) {
                        case 5:
                            hit = true;
                            break;
                        case 7:
                            hit = true;
                            break;
                    }
                    break;
                case 4:
                    switch (boss.getKind()) {
                        case 5:
                            hit = true;
                            break;
                        case 6:
                            hit = true;
                            break;
                        case 7:
                            hit = true;
                            break;
                    }
                    break;
                case 5:
                    switch (boss.getKind()) {
                        case 5:
                            hit = true;
                            break;
                        case 7:
                            hit = true;
                            break;
                    }
                    break;
            }
            if (hit) {
                if (boss.getCenterX() >= hero.getCenterX()) {
                    hero.setDirection(2);
                } else {
                    hero.setDirection(1);
                }
                hero.applyDamage(calcBossDamage(boss, hero, 1));
            }
        }
        if (boss.getChildren() != null) {
            for (int i = 0; i < boss.getChildren().length; i++) {
                if (boss.getChildren()[i] != null && boss.getChildren()[i].isAlive() && hero.hitsSprite(boss.getChildren()[i]) && !hero.stunned && invincibleTime <= 0 && !hero.hasStatus(9)) {
                    // The hero is turned to the direction opposite the projectile's facing value.
                    if (boss.getChildren()[i].getFacing() == 2) {
                        hero.setDirection(1);
                    } else {
                        hero.setDirection(2);
                    }
                    hero.applyDamage(calcBossDamage(boss, hero, 1));
                }
            }
        }
    }

    private void checkStageObjects() {
        if (Stage.objects == null) {
            return;
        }
        // Null slots are skipped. Collected objects are nulled below, so they drop out on later
        // passes.
        for (int i = 0; i < Stage.objects.length; i++) {
            if (Stage.objects[i] != null) {
                switch (Stage.objects[i].getObjectType()) {
                    case 1: {
                        if (world != 0 && hero.hitsSprite(Stage.objects[i]) && (hero.hasStatus(3) || hero.hasStatus(4)) && hero.getSpeed() >= 0) {
                            hero.setAnim(7);
                            hero.showEffect(Stage.objects[i].getX(), Stage.objects[i].getY() - 50);
                            // The object loses 10 hp on every call while the hero overlaps it with
                            // status 3 or 4. This never happens in world 0.
                            Stage.objects[i].getStats().setHp(Stage.objects[i].getStats().getHp() - 10);
                        }
                        break;
                    }
                    case 21: {
                        if (Stage.objects[i].isAlive() && Stage.objects[i].hasTimer(1) && hero.hitsSprite(Stage.objects[i])) {
                            if (hero.countItem(27) <= 0) {
                                // Once a prompt is open, the prompting flag stops each further
                                // call from reopening it while the hero still stands on the
                                // object.
                                if (prompting) break;
                                this.setPrompting(true);
                                if (this.isOptionEnabled((byte) 0)) {
                                    // The requested item is stored before the message is shown, so
                                    // the message handler can tell which item was asked for.
                                    this.requestedItem = 27;
                                    this.showMessage(this.getText(111), 111);
                                    break;
                                }
                                this.screen.selectItem(51, true);
                            } else {
                                // With at least one item 27 in hand, the object is triggered and
                                // exactly one item is consumed.
                                Stage.objects[i].trigger(1);
                                hero.adjustStat(27, -1);
                            }
                        }
                        break;
                    }
                    case 23: {
                        // Status 6, status 9, stun and remaining invincibility each block this
                        // damage.
                        if (!hero.hitsSprite(Stage.objects[i]) || hero.stunned || hero.hasStatus(6) || invincibleTime > 0 || hero.hasStatus(9)) break;
                        hero.applyDamage(-10);
                        break;
                    }
                    case 24: {
                        if (!hero.hitsSprite(Stage.objects[i])) break;
                        // The value and extra must be read before the slot is nulled. The null
                        // assignment has to stay last in this case.
                        hero.adjustStat(Stage.objects[i].getValue(), 1);
                        hero.spawnEffect(4, hero.getCenterX(), hero.getCenterY() - (hero.height >> 1));
                        hero.addRecord(Stage.objects[i].getExtra());
                        this.onItemCollected(Stage.objects[i].getValue());
                        Stage.objects[i] = null;
                        break;
                    }
                    case 26: {
                        // The hero's centre must also be less than 12 pixels from the object's x,
                        // so touching only the edge of the box does not warp.
                        if (!hero.hitsSprite(Stage.objects[i]) || Math.abs(hero.getCenterX() - Stage.objects[i].getX()) >= 12 || hero.hasStatus(9)) break;
                        int warp = Stage.objects[i].getParam();
                        // In world 4, area 3, room 2, a positive warp never moves rooms directly.
                        // While flag 14 is still 0 it opens selection 1 instead, and once the flag
                        // is set it hands off to handleSpecialWarp.
                        if (world == 4 && this.area == 3 && this.room == 2 && warp > 0) {
                            if (Flags.flagArray[14] == 0) {
                                this.screen.selectItem(1, true);
                                break;
                            }
                            this.handleSpecialWarp();
                            break;
                        }
                        // The parameter packs the room offset, the target x and the target y as decimal digits;
                        // its sign gives the direction of the room change.
                        if (warp > 0) {
                            // With the packing described above, a parameter of 102000300 gives a
                            // room offset of 1, a target x of 200 and a target y of 300. A
                            // parameter of -102000300 gives the same target but moves one room
                            // down. Only a single digit of room offset survives the % 10, and x
                            // and y are each limited to 0 to 9999. A parameter of 0 takes the
                            // other branch and keeps the room with a target of 0, 0.
                            this.targetRoom = this.room + Math.abs(warp) / 100000000 % 10;
                            this.targetX = Math.abs(warp) / 10000 % 10000;
                            this.targetY = Math.abs(warp) % 10000;
                            // The room is changed here, before state 3 is set, so the new state
                            // sees the target room already in place.
                            this.room = this.targetRoom;
                        } else {
                            this.targetRoom = this.room - Math.abs(warp) / 100000000 % 10;
                            this.targetX = Math.abs(warp) / 10000 % 10000;
                            this.targetY = Math.abs(warp) % 10000;
                            this.room = this.targetRoom;
                        }
                        this.setGameState((byte) 3);
                        break;
                    }
                    case 27: {
                        // The flag index works out to param + 105 and the selection to param - 18.
                        // For example, a param of 32 checks flag 137 and opens selection 14. A
                        // flag above 0 stops the selection from opening again.
                        if (!hero.hitsSprite(Stage.objects[i]) || this.screen.busy || Flags.flagArray[136 + Stage.objects[i].getParam() - 31] > 0) break;
                        this.screen.selectItem(14 + Stage.objects[i].getParam() - 32, true);
                        break;
                    }
                    case 31: {
                        // The object is only activated while skill 2 is ready and the hero
                        // overlaps it. Nothing here deactivates it again.
                        if (!hero.isSkillReady(2) || !hero.hitsSprite(Stage.objects[i])) break;
                        Stage.objects[i].setActive(true);
                        break;
                    }
                }
            }
        }
    }
}
