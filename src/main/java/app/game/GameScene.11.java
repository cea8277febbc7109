package app.game;

import engine.core.entity.Actor;
import engine.core.entity.Boss;
import engine.core.entity.Effect;
import engine.core.entity.Enemy;
import engine.core.entity.Hero;
import engine.core.entity.Sprite;

public final class GameScene {

    private int lastRow = -1;
    private int lastCol = -1;

    private GameScreen game;
    public static boolean active2 = false;
    private boolean paused = false;

    public boolean dirty = false;

    private int elapsed2;
    private int choice;
    private int[] roundCounts;
    private int[] xPositions;

    private int stage;
    private int colIndex;
    private int enemyCount;
    private int totalEnemies;
    private int levelIndex;

    public int flags;

    private boolean attackPending;
    private int attackTimer;
    private int attackLimit;

    // Vertical inset of the walkable surface inside a tile, per stage
    private static final int[] ROW_OFFSETS = new int[]{16, 16, 22, 9, 7, 12};

    private Actor[] npcs;

    private TileLayer animator;

    public int difficulty;

    private Hero player;

    private Enemy[] enemies;

    private Boss boss;

    private Effect[] pickups;

    private boolean bossActive;

    private int cooldown;

    public int count = 0;

    /**
     * Checks the hero against enemy shots, boss shots, shots of type 21 entities and, in some
     * places, pickups. Kind 0 shots never hit. A shot that hits is deactivated and reset, so it
     * cannot hit again while inactive.
     */
    private void resolveCollisions() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null && enemies[i].getProjectiles() != null) {
                    for (int j = 0; j < enemies[i].getProjectiles().length; ++j) {
                        if (enemies[i].getProjectiles()[j] != null && enemies[i].getProjectiles()[j].isActive()
                                && enemies[i].getProjectiles()[j].getKind() != 0
                                && enemies[i].getProjectiles()[j].collidesWith(player)) {
                            enemies[i].getProjectiles()[j].setActive(false);
                            enemies[i].getProjectiles()[j].reset();
                            player.applyImpact(enemies[i].getProjectiles()[j].getKind(), 1);
                            player.showMarker(4, player.getX(), player.getY() - (player.height >> 1));
                            this.pushRecent(enemies[i].getProjectiles()[j].getKind());
                        }
                    }
                }
            }
        }
        // Unlike enemy shots, boss and type 21 shots only hit while onGround.
        if (this.boss != null && this.boss.getProjectiles() != null) {
            for (int i = 0; i < this.boss.getProjectiles().length; ++i) {
                if (this.boss.getProjectiles()[i] != null && this.boss.getProjectiles()[i].isActive()
                        && this.boss.getProjectiles()[i].getKind() != 0 && this.boss.getProjectiles()[i].onGround
                        && this.boss.getProjectiles()[i].collidesWith(player)) {
                    this.boss.getProjectiles()[i].setActive(false);
                    this.boss.getProjectiles()[i].reset();
                    player.applyImpact(this.boss.getProjectiles()[i].getKind(), 1);
                    player.showMarker(4, player.getX(), player.getY() - (player.height >> 1));
                    this.pushRecent(this.boss.getProjectiles()[i].getKind());
                }
            }
        }
        if (Game.entities != null) {
            for (int i = 0; i < Game.entities.length; ++i) {
                if (Game.entities[i] == null || !Game.entities[i].isType(21) || Game.entities[i].getProjectiles() == null) continue;
                for (int j = 0; j < Game.entities[i].getProjectiles().length; ++j) {
                    if (Game.entities[i].getProjectiles()[j] == null || !Game.entities[i].getProjectiles()[j].isActive()
                            || Game.entities[i].getProjectiles()[j].getKind() == 0
                            || !Game.entities[i].getProjectiles()[j].onGround
                            || !Game.entities[i].getProjectiles()[j].collidesWith(player)) continue;
                    Game.entities[i].getProjectiles()[j].setActive(false);
                    Game.entities[i].getProjectiles()[j].reset();
                    this.pushRecent(Game.entities[i].getProjectiles()[j].getKind());
                    // Kind 20 writes to the screen's current scene, not necessarily this one. The
                    // target is hp plus max hp, capped at max hp: hp 30 with max 100 gives 130,
                    // capped to 100. No marker or impact follows.
                    if (Game.entities[i].getProjectiles()[j].getKind() == 20) {
                        // Restores the hero of the screen's active scene, capped at the maximum
                        GameScene scene = game.scene;
                        int maxHp = player.getMaxHp();
                        scene.attackPending = true;
                        scene.attackTimer = 0;
                        scene.attackLimit = scene.player.getHp() + maxHp;
                        if (scene.attackLimit > scene.player.getMaxHp()) {
                            scene.attackLimit = scene.player.getMaxHp();
                        }
                        player.spawnEffect(63, player.getOwnerId(), player.getX(), player.getY());
                        continue;
                    }
                    player.showMarker(4, player.getX(), player.getY() - (player.height >> 1));
                    player.applyImpact(Game.entities[i].getProjectiles()[j].getKind(), 1);
                }
            }
        }
        // Pickups are collected only on stage 1 or 4 while colIndex is 2.
        if (stage == 1 && colIndex == 2 || stage == 4 && colIndex == 2) {
            if (pickups == null) {
                return;
            }
            for (int i = 0; i < pickups.length; ++i) {
                if (pickups[i] != null && pickups[i].isActive() && pickups[i].collidesWith(player)) {
                    pickups[i].setActive(false);
                    player.applyImpact(pickups[i].getKind(), 1);
                    pushRecent(pickups[i].getKind());
                }
            }
        }
    }

    /**
     * Applies the attack of the actor at npcs[cooldown] to the boss, so npcs must be set and
     * cooldown must be in range. Nothing happens without an active boss or while the boss is in
     * state 4. Damage is always calcDamage minus 50.
     */
    private void runEnemyAttack() {
        if (boss == null) {
            return;
        }
        if (!boss.isActive()) {
            return;
        }
        if (boss.isState(4)) {
            return;
        }
        switch (npcs[cooldown].getType()) {
            case 1: {
                // Hits land on frames 24, 32, 40, 48 and 56 only, five per pass.
                if (npcs[cooldown].getAnimation().getFrame() >= 24 && npcs[cooldown].getAnimation().getFrame() <= 63 && (npcs[cooldown].getAnimation().getFrame() - 24) % 8 == 0) {
                    boss.setDamage(calcDamage(player, boss, 2) - 50);
                    boss.spawnEffect(31, player.getOwnerId(), boss.getX(), boss.getY() - (boss.height >> 1));
                    addHighlight(0);
                    return;
                }
                break;
            }
            case 2: {
                if (npcs[cooldown].getHitboxes() != null) {
                    for (int i = 0; i < npcs[cooldown].getHitboxes().length; ++i) {
                        if (npcs[cooldown].getHitboxes()[i] == null || !npcs[cooldown].getHitboxes()[i].isActive() || !boss.collidesWith(npcs[cooldown].getHitboxes()[i])) continue;
                        // The first overlapping hitbox damages the boss and marks it hit. Later
                        // overlaps while it is hit zero the damage, unless the boss is in state 3
                        // or 4.
                        if (!boss.isHit()) {
                            boss.setDamage(calcDamage(player, boss, 6) - 50);
                            // The effect appears one hitbox width ahead of the hitbox on the side
                            // it faces, 20 above the hero's y.
                            boss.spawnEffect(31, player.getOwnerId(), npcs[cooldown].getHitboxes()[i].getX() + (npcs[cooldown].getHitboxes()[i].getFacing() == 2 ? npcs[cooldown].getHitboxes()[i].width : -npcs[cooldown].getHitboxes()[i].width), player.getY() - 20);
                            boss.setHit(true);
                            addHighlight(0);
                            continue;
                        }
                        if (boss.isState(3) || boss.isState(4)) continue;
                        boss.setDamage(0);
                    }
                    return;
                }
                break;
            }
            case 3:
            case 14:
            case 15: {
                // Types 3, 14 and 15 collide through the actor itself, with the same hit-then-zero
                // rule as the hitbox types.
                if (npcs[cooldown].hits(boss)) {
                    if (!boss.isHit()) {
                        boss.setDamage(calcDamage(player, boss, 4) - 50);
                        boss.spawnEffect(51, player.getOwnerId(), boss.getX(), boss.getY() - (boss.height >> 1));
                        boss.setHit(true);
                        addHighlight(0);
                        return;
                    }
                    if (!boss.isState(3) && !boss.isState(4)) {
                        boss.setDamage(0);
                        return;
                    }
                }
                break;
            }
            // Type 4 never damages the boss.
            case 4: {
                return;
            }
            case 12: {
                // Hits land on frames 13, 23 and 33 only.
                if (npcs[cooldown].getAnimation().getFrame() >= 11 && npcs[cooldown].getAnimation().getFrame() <= 40 && (npcs[cooldown].getAnimation().getFrame() - 11) % 10 == 2) {
                    boss.setDamage(calcDamage(player, boss, 3) - 50);
                    boss.spawnEffect(31, player.getOwnerId(), boss.getX(), boss.getY() - (boss.height >> 1));
                    addHighlight(0);
                    return;
                }
                break;
            }
            case 17: {
                if (npcs[cooldown].getHitboxes() == null) break;
                for (int i = 0; i < npcs[cooldown].getHitboxes().length; ++i) {
                    if (npcs[cooldown].getHitboxes()[i] == null || !npcs[cooldown].getHitboxes()[i].isActive() || !boss.collidesWith(npcs[cooldown].getHitboxes()[i])) continue;
                    if (!boss.isHit()) {
                        boss.setDamage(calcDamage(player, boss, 5) - 50);
                        boss.spawnEffect(31, player.getOwnerId(), npcs[cooldown].getHitboxes()[i].getX() + (npcs[cooldown].getHitboxes()[i].getFacing() == 2 ? npcs[cooldown].getHitboxes()[i].width : -npcs[cooldown].getHitboxes()[i].width), player.getY() - 20);
                        boss.setHit(true);
                        addHighlight(0);
                        continue;
                    }
                    if (boss.isState(3) || boss.isState(4)) continue;
                    boss.setDamage(0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the target to -1 and clears aggression for active enemies not in state 5. When
     * bossActive is set and the boss is not in state 4, it also clears the boss's target and hit
     * flag. A target is only written when it differs.
     */
    private void resetFlags() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] == null || !enemies[i].isActive() || enemies[i].isState(5)) continue;
                if (!enemies[i].hasTarget(-1)) {
                    enemies[i].setTarget(-1);
                }
                enemies[i].setAggressive(false);
            }
        }
        if (bossActive && boss != null && !boss.isState(4)) {
            if (!boss.hasTarget(-1)) {
                boss.setTarget(-1);
            }
            boss.setHit(false);
        }
    }

    /**
     * dir 1 moves left and 2 moves right. Other values leave speed untouched. The direction is set
     * even when the state allows no movement.
     */
    private void movePlayer(int dir) {
        int boost = 0;
        player.setDirection(dir);
        switch (player.getState()) {
            // States 1, 5 and 20 switch to state 2 and share its tile handling.
            case 1:
            case 5:
            case 20:
                player.setState(2);
                // fall through
            case 2: {
                int tileType = tileTypeAt(tileIndexAt(player, 0, 0));
                switch (tileType) {
                    case 1:
                    case 2:
                    case 3: {
                        // Kinds 1 to 3 give speed 10 only on the ground. Otherwise boost stays 0
                        // and the hero stops.
                        if (player.onGround) {
                            boost = 10;
                        }
                        break;
                    }
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    // These kinds hand over to steerAway and skip the speed update.
                    case 11: {
                        steerAway(player);
                        return;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3:
            // States 3 and 4 move at 7 whatever the tile.
            case 4: {
                boost = 7;
                break;
            }
            default: {
                return;
            }
        }
        switch (dir) {
            case 1:
                player.setSpeedX(-boost);
                break;
            case 2:
                player.setSpeedX(boost);
                break;
            default:
                break;
        }
        // If the next x lands on a tile isPassableKind rejects, a hero in state 2 switches to
        // state 3 with speedY 0. When it overlaps an enemy it instead keeps moving at speed 10.
        if (player.isState(2) && !GameScene.isPassableKind(tileTypeAt(tileIndexAt(player, player.getSpeedX(), 0)))) {
            if (collidesWithEnemy(player)) {
                switch (dir) {
                    case 1:
                        player.setSpeedX(-10);
                        return;
                    case 2:
                        player.setSpeedX(10);
                        break;
                    default:
                        break;
                }
                return;
            }
            player.setState(3);
            player.setSpeedY(0);
        }
    }

    /**
     * Trims the sprite's speed so its next move stays out of solid tiles and blocking entities,
     * and lands it on surfaces. ROW_OFFSETS is indexed by stage, so stage must be 0 to 5.
     */
    private void resolveTileCollision(Sprite sprite) {
        if (sprite instanceof Hero) {
            ((Hero) sprite).trackMoveX(sprite.getSpeedX());
        }
        int rearCol;
        int frontCol;
        // With facing 2 the body spans x - anchorX to x - anchorX + width. Other facings mirror it
        // around x + anchorX.
        if (sprite.getFacing() == 2) {
            rearCol = (sprite.getX() - sprite.anchorX + sprite.getSpeedX()) / animator.tileWidth;
            frontCol = (sprite.getX() - sprite.anchorX + sprite.getSpeedX() + sprite.width) / animator.tileWidth;
        } else {
            rearCol = (sprite.getX() + sprite.anchorX + sprite.getSpeedX()) / animator.tileWidth;
            frontCol = (sprite.getX() + sprite.anchorX + sprite.getSpeedX() - sprite.width) / animator.tileWidth;
        }
        int bottomRow = sprite.getY() / animator.tileHeight;
        int topRow = (sprite.getY() - sprite.height) / animator.tileHeight;
        if (sprite.getSpeedY() < 0) {
            int startRow = topRow;
            int endRow = (sprite.getY() - sprite.height + sprite.getSpeedY()) / animator.tileHeight;
            for (int row = topRow; row <= bottomRow; row++) {
                switch (tileTypeAt(row * animator.columns + (sprite.getFacing() == sprite.getMoveDir() ? frontCol : rearCol))) {
                    case 2:
                    case 3:
                        // Kinds 2 and 3 stop sideways motion only when their walkable surface lies
                        // above the feet. Lower surfaces can be stepped onto.
                        if ((row + 1) * animator.tileHeight - ROW_OFFSETS[stage] < sprite.getY()) {
                            break;
                        }
                        continue;
                    case 99:
                        break;
                    default:
                        continue;
                }
                // Each speed below stops the leading edge one pixel short of the blocking tile's
                // edge.
                if (sprite.getFacing() == 2) {
                    if (sprite.getMoveDir() == 2) {
                        sprite.setSpeedX(frontCol * animator.tileWidth - sprite.width + sprite.anchorX - sprite.getX() - 1);
                        // A hero with flag 2 can cling (state 19) only when it moves toward the
                        // side it faces.
                        if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                            ((Hero) sprite).setState(19);
                        }
                    } else if (sprite.getMoveDir() == 1) {
                        sprite.setSpeedX((rearCol + 1) * animator.tileWidth + sprite.anchorX - sprite.getX() + 1);
                    }
                } else if (sprite.getMoveDir() == 1) {
                    sprite.setSpeedX((frontCol + 1) * animator.tileWidth + sprite.width - sprite.anchorX - sprite.getX() + 1);
                    if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                        ((Hero) sprite).setState(19);
                    }
                } else if (sprite.getMoveDir() == 2) {
                    sprite.setSpeedX(rearCol * animator.tileWidth - sprite.anchorX - sprite.getX() - 1);
                }
            }
            GameScene.resolveBlockCollision(sprite, true);
            int firstCol;
            int lastColumn;
            if (sprite.getFacing() == 2) {
                firstCol = (sprite.getX() - sprite.anchorX + sprite.getSpeedX()) / animator.tileWidth;
                lastColumn = (sprite.getX() - sprite.anchorX + sprite.getSpeedX() + sprite.width) / animator.tileWidth;
            } else {
                firstCol = (sprite.getX() + sprite.anchorX + sprite.getSpeedX()) / animator.tileWidth;
                lastColumn = (sprite.getX() + sprite.anchorX + sprite.getSpeedX() - sprite.width) / animator.tileWidth;
            }
            // Columns are clamped so tile indices stay within one row. Rows are not clamped.
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (firstCol >= animator.columns) {
                firstCol = animator.columns - 1;
            }
            if (lastColumn < 0) {
                lastColumn = 0;
            }
            if (lastColumn >= animator.columns) {
                lastColumn = animator.columns - 1;
            }
            // Rows are walked upward from the head row toward the row the head will reach. The
            // first kind 99 or 3 tile sets speedY so the head stops at that tile's bottom edge.
            for (int y = startRow; y >= endRow; --y) {
                if (sprite.getFacing() == 2) {
                    for (int x = firstCol; x <= lastColumn; ++x) {
                        int tileType = tileTypeAt(y * animator.columns + x);
                        if (tileType == 99 || tileType == 3) {
                            sprite.setSpeedY((y + 1) * animator.tileHeight - (sprite.getY() - sprite.height));
                            // This return skips the vertical block pass for that frame.
                            return;
                        }
                    }
                } else {
                    for (int x = lastColumn; x <= firstCol; ++x) {
                        int tileType = tileTypeAt(y * animator.columns + x);
                        if (tileType == 99 || tileType == 3) {
                            sprite.setSpeedY((y + 1) * animator.tileHeight - (sprite.getY() - sprite.height));
                            return;
                        }
                    }
                }
            }
            GameScene.resolveBlockCollision(sprite, false);
            return;
        }
        // This branch handles falling and standing still (speedY >= 0). It scans rows from the
        // feet down to the row they will reach.
        int startRow = bottomRow;
        int endRow = (sprite.getY() + sprite.getSpeedY()) / animator.tileHeight;
        for (int row = topRow; row <= bottomRow; row++) {
            switch (tileTypeAt(row * animator.columns + (sprite.getFacing() == sprite.getMoveDir() ? frontCol : rearCol))) {
                case 2:
                case 3:
                    // Unlike the rising branch, a surface exactly level with the feet also blocks
                    // here.
                    if ((row + 1) * animator.tileHeight - ROW_OFFSETS[stage] <= sprite.getY()) {
                        break;
                    }
                    continue;
                case 99:
                    break;
                default:
                    continue;
            }
            if (sprite.getFacing() == 2) {
                if (sprite.getMoveDir() == 2) {
                    sprite.setSpeedX(frontCol * animator.tileWidth - sprite.width + sprite.anchorX - sprite.getX() - 1);
                    if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                        ((Hero) sprite).setState(19);
                    }
                } else if (sprite.getMoveDir() == 1) {
                    sprite.setSpeedX((rearCol + 1) * animator.tileWidth + sprite.anchorX - sprite.getX() + 1);
                }
            } else if (sprite.getMoveDir() == 1) {
                sprite.setSpeedX((frontCol + 1) * animator.tileWidth + sprite.width - sprite.anchorX - sprite.getX() + 1);
                if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                    ((Hero) sprite).setState(19);
                }
            } else if (sprite.getMoveDir() == 2) {
                sprite.setSpeedX(rearCol * animator.tileWidth - sprite.anchorX - sprite.getX() - 1);
            }
        }
        // The horizontal block pass runs before the landing scan, and the vertical pass after it.
        GameScene.resolveBlockCollision(sprite, true);
        // Landing tests a single column, at the sprite's x after the horizontal move.
        int col = (sprite.getX() + sprite.getSpeedX()) / animator.tileWidth;
        if (col < 0) {
            col = 0;
        }
        if (col >= animator.columns) {
            col = animator.columns - 1;
        }
        int landedOnPlatform = 0;
        for (int row = startRow; row <= endRow; ++row) {
            int tileType = tileTypeAt(row * animator.columns + col);
            if (!GameScene.isPassableKind(tileType)) continue;
            if (GameScene.isActionKey(tileType)) {
                switch (tileType) {
                    case 4:
                    case 5: {
                        // Slope kinds 4 and 5 put the surface at the tile bottom minus the x
                        // offset inside the tile, so it rises one pixel per pixel moved. With
                        // tileWidth 16, tileHeight 16, row 3 and x+speedX 53, the offset is 5 and
                        // the surface is at 64 - 5 = 59.
                        sprite.setSpeedY((row + 1) * animator.tileHeight - (sprite.getX() + sprite.getSpeedX() - (sprite.getX() + sprite.getSpeedX()) / animator.tileWidth * animator.tileWidth) - sprite.getY());
                        // At an exact tile boundary the offset is 0, and the surface would fall on
                        // the next row's top. The extra pixel keeps the feet inside this row.
                        if ((sprite.getX() + sprite.getSpeedX()) % animator.tileWidth == 0) {
                            sprite.setSpeedY(sprite.getSpeedY() - 1);
                        }
                        landedOnPlatform = 1;
                        break;
                    }
                    case 6:
                    case 7: {
                        // Kinds 6 and 7 slope the other way. The surface starts at the tile top
                        // and drops one pixel per pixel of offset, so row 3 with offset 5 gives 48
                        // + 5 = 53.
                        sprite.setSpeedY(row * animator.tileHeight + (sprite.getX() + sprite.getSpeedX() - (sprite.getX() + sprite.getSpeedX()) / animator.tileWidth * animator.tileWidth) - sprite.getY());
                        landedOnPlatform = 1;
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        sprite.setSpeedY((row + 1) * animator.tileHeight - ROW_OFFSETS[stage] - sprite.getY());
                        landedOnPlatform = 1;
                        break;
                    }
                    default:
                        break;
                }
            } else if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * animator.tileHeight - ROW_OFFSETS[stage] && sprite.getY() <= (row + 1) * animator.tileHeight - ROW_OFFSETS[stage]) {
                sprite.setSpeedY((row + 1) * animator.tileHeight - ROW_OFFSETS[stage] - sprite.getY());
                landedOnPlatform = 1;
            }
            if (landedOnPlatform == 0) continue;
            sprite.onGround = true;
            // On landing, enemies go to state 2 unless they are in state 4 or 5. A boss in phase 4
            // and state 6 switches to sequence 8. A hero in state 3 or 4 gets sequence 4 or 5.
            if (sprite instanceof Enemy) {
                if (!sprite.isState(4) && !sprite.isState(5)) {
                    ((Enemy) sprite).setState(2);
                }
            } else if (sprite instanceof Boss) {
                if (((Boss) sprite).hasPhase(4) && sprite.isState(6)) {
                    sprite.getAnimation().setSequence(8);
                }
            } else if (sprite instanceof Hero) {
                if (sprite.isState(3)) {
                    sprite.getAnimation().setSequence(4);
                } else if (sprite.isState(4)) {
                    sprite.getAnimation().setSequence(5);
                }
            }
            // The first row that yields a landing ends the scan, so the nearest surface wins.
            break;
        }
        GameScene.resolveBlockCollision(sprite, false);
    }

    /**
     * Adjusts speed against active entities of type 25 or 28 that lack status 2. With
     * directionFlag true only x is probed; with false, x and y are probed together. Every matching
     * entity is checked, so a later one may overwrite the speed an earlier one set.
     */
    private static void resolveBlockCollision(Sprite sprite, boolean directionFlag) {
        if (Game.entities == null) {
            return;
        }
        for (int i = 0; i < Game.entities.length; ++i) {
            if (Game.entities[i] == null || !Game.entities[i].isActive()
                    || !(Game.entities[i].isType(25) && !Game.entities[i].hasStatus(2) || Game.entities[i].isType(28) && !Game.entities[i].hasStatus(2))) continue;
            // Probe the next position, then restore it
            if (directionFlag) {
                sprite.setX(sprite.getX() + sprite.getSpeedX());
            } else {
                sprite.setX(sprite.getX() + sprite.getSpeedX());
                sprite.setY(sprite.getY() + sprite.getSpeedY());
            }
            // The hero's bounds are refreshed so collidesWith sees the probed position.
            if (sprite instanceof Hero) {
                ((Hero) sprite).updateBounds();
            }
            int blocked = 0;
            if (sprite.collidesWith(Game.entities[i])) {
                // On the horizontal pass, feet at or above the block's top plus one pixel mean the
                // sprite is landing on the block. It is not blocked sideways.
                if (directionFlag && sprite.getY() <= Game.entities[i].getY() - Game.entities[i].boxHeight + 1) {
                    blocked = 0;
                } else {
                    blocked = 1;
                }
            }
            // The position must be restored before speeds are computed, because they are measured
            // from the unmoved sprite.
            if (directionFlag) {
                sprite.setX(sprite.getX() - sprite.getSpeedX());
            } else {
                sprite.setX(sprite.getX() - sprite.getSpeedX());
                sprite.setY(sprite.getY() - sprite.getSpeedY());
            }
            if (blocked == 0) continue;
            // slackX is the offset from x to the sprite's leading edge for its facing and move
            // direction. It lets the speed stop that edge one pixel outside the block.
            int slackX = 0;
            if (directionFlag) {
                switch (sprite.getFacing()) {
                    case 1: {
                        if (sprite.getMoveDir() == 2) {
                            slackX = sprite.anchorX;
                            break;
                        }
                        if (sprite.getMoveDir() == 1) {
                            slackX = sprite.anchorX - sprite.width;
                        }
                        break;
                    }
                    case 2: {
                        if (sprite.getMoveDir() == 2) {
                            slackX = sprite.width - sprite.anchorX;
                            break;
                        }
                        if (sprite.getMoveDir() == 1) {
                            slackX = -sprite.anchorX;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (sprite.getX() < Game.entities[i].getX()) {
                    sprite.setSpeedX(Game.entities[i].getX() - Game.entities[i].anchorX - slackX - 1 - sprite.getX());
                } else {
                    sprite.setSpeedX(Game.entities[i].getX() - Game.entities[i].anchorX + Game.entities[i].width - slackX + 1 - sprite.getX());
                }
            } else if (sprite.getSpeedY() < 0) {
                // A sprite rising into a block from below is pushed to the block's y plus its own
                // box height plus one.
                if (sprite.getY() > Game.entities[i].getY()) {
                    sprite.setSpeedY(Game.entities[i].getY() + sprite.boxHeight + 1 - sprite.getY());
                }
            } else if (sprite.getY() <= Game.entities[i].getY()) {
                sprite.setSpeedY(Game.entities[i].getY() - Game.entities[i].boxHeight + 1 - sprite.getY());
                sprite.onGround = true;
            }
        }
    }
}
