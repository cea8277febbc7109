package app.game;

import app.engine.sprite.Actor;
import app.engine.sprite.Boss;
import app.engine.sprite.Enemy;
import app.engine.sprite.Hero;
import app.engine.sprite.Sprite;
import app.engine.world.map.Map;

public final class GameScene {

    private int lastRow = -1;
    private int lastCol = -1;
    private GameScreen game;
    public boolean dirty;
    public static int cursor;
    /**
     * Every baseline read indexes STAGE_BASELINE with stage, so it must stay within 0..5 or those
     * reads throw.
     */
    private int stage;
    private int baseValue;
    private boolean[] unlocked;
    private boolean autoMode;
    public int flags;
    public byte[] saveData;
    // per-stage vertical offset from the 24px tile boundary
    private static final int[] STAGE_BASELINE = {0x10, 0x10, 0x16, 0x09, 0x07, 0x0C};
    private Actor[] npcs;
    private Map map;
    private LevelTable table;
    public int difficulty;
    private Hero player;
    private Boss[] bosses;
    private int cooldown;
    public boolean loaded;

    // Picks a slope direction from the tile under the sprite and sets its velocity along it.
    private void steerAway(Sprite sprite) {
        // Sprites that are neither Hero, Enemy nor Actor keep step 0. The Actor branch is reached
        // only after the Hero and Enemy tests fail.
        int step = 0;
        if (sprite instanceof Hero) {
            step = 7;
        } else if (sprite instanceof Enemy) {
            step = 2;
        } else if (sprite instanceof Actor) {
            step = 5;
        }
        // Stays -1 for tile types other than 4, 6, 8, 9, 10 and 11. No case below matches then,
        // and only table.col and table.row change.
        int dir = -1;
        switch (tileTypeAt(tileIndexAt(sprite, 0, 0))) {
            case 4:
                dir = (sprite.getFacing() == 1) ? 2 : 1;
                break;
            case 6:
                dir = (sprite.getFacing() == 1) ? 4 : 3;
                break;
            case 8:
                if (sprite.getFacing() == 1) {
                    // The line is the next 24px boundary minus the stage baseline. At stage 0, y
                    // 50 gives 72 - 16 = 56. With step 7, 50 + 7 reaches it, so dir becomes 6 and
                    // case 6 snaps y onto it.
                    if (sprite.getY() <= (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage]
                            && sprite.getY() + step >= (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage]) {
                        dir = 6;
                    } else {
                        dir = 2;
                    }
                } else {
                    dir = 1;
                }
                break;
            case 9:
                if (sprite.getFacing() != 1) {
                    // For a y on a 24px boundary the line is y minus the baseline, otherwise the
                    // next boundary minus it. At stage 0, y 48 gives 32 and y 50 gives 56. The
                    // result is 1 when this step does not reach the line and 5 when it does.
                    if (sprite.getY() < (sprite.getY() % 24 == 0 ? sprite.getY() - STAGE_BASELINE[stage]
                            : (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage])
                            || sprite.getY() - step > (sprite.getY() % 24 == 0 ? sprite.getY() - STAGE_BASELINE[stage]
                                    : (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage])) {
                        dir = 1;
                    } else {
                        dir = 5;
                    }
                } else {
                    dir = 2;
                }
                break;
            case 10:
                if (sprite.getFacing() == 1) {
                    // The reverse of the case 9 test: 5 only when y is at or below the line and y
                    // - step reaches it.
                    if (sprite.getY() >= (sprite.getY() % 24 == 0 ? sprite.getY() - STAGE_BASELINE[stage]
                            : (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage])
                            && sprite.getY() - step <= (sprite.getY() % 24 == 0 ? sprite.getY() - STAGE_BASELINE[stage]
                                    : (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage])) {
                        dir = 5;
                    } else {
                        dir = 4;
                    }
                } else {
                    dir = 3;
                }
                break;
            case 11:
                if (sprite.getFacing() == 1) {
                    dir = 4;
                } else if (sprite.getY() <= (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage]
                        && sprite.getY() + step >= (sprite.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage]) {
                    dir = 6;
                } else {
                    dir = 3;
                }
                break;
        }
        int facing = dir;
        Sprite mover = sprite;
        // table.col and table.row are shared scratch fields. tileIndexAt and tileIndexBelow
        // overwrite them too.
        table.col = mover.getX() / table.tileW;
        table.row = mover.getY() / table.tileH;
        int snappedX = table.col * table.tileW;
        int snappedY = table.row * table.tileH;
        int speedY = 0;
        // Same speeds as step above, except that other sprite types get 7 here rather than 0.
        if (mover instanceof Hero) {
            speedY = 7;
        } else if (mover instanceof Enemy) {
            speedY = 2;
        } else if (mover instanceof Actor) {
            speedY = 5;
        } else {
            speedY = 7;
        }
        int speedX = speedY;
        int vertAmount = speedY;
        switch (facing) {
            case 1:
                int cornerY = snappedY + table.tileH;
                if (Math.abs(mover.getX() - snappedX) == Math.abs(mover.getY() - cornerY)) {
                    mover.setDx(speedX);
                    mover.setDy(-vertAmount);
                } else if (Math.abs(mover.getX() - snappedX) > Math.abs(mover.getY() - cornerY)) {
                    mover.setDx(speedX - (Math.abs(mover.getX() - snappedX) - Math.abs(mover.getY() - cornerY)));
                    mover.setDy(-vertAmount);
                } else {
                    mover.setDx(speedX);
                    if (Math.abs(mover.getX() - snappedX) > STAGE_BASELINE[stage] - speedX) {
                        mover.setDy(Math.abs(mover.getY() - cornerY) - Math.abs(mover.getX() - snappedX) - vertAmount);
                    } else {
                        mover.setDy(0);
                    }
                }
                // When the step would end exactly on a tile corner, one extra pixel on each axis
                // keeps the sprite off it.
                if ((mover.getX() + mover.getDx()) % table.tileW == 0 && (mover.getY() + mover.getDy()) % table.tileH == 0) {
                    mover.setDx(mover.getDx() + 1);
                    mover.setDy(mover.getDy() - 1);
                    return;
                }
                break;
            case 2:
                int cornerX = snappedX + table.tileW;
                if (Math.abs(mover.getX() - cornerX) == Math.abs(mover.getY() - snappedY)) {
                    mover.setDx(-speedX);
                    mover.setDy(vertAmount);
                } else if (Math.abs(mover.getX() - cornerX) > Math.abs(mover.getY() - snappedY)) {
                    mover.setDx(Math.abs(mover.getX() - cornerX) - Math.abs(mover.getY() - snappedY) - speedX);
                    mover.setDy(vertAmount);
                } else {
                    mover.setDx(-speedX);
                    if (Math.abs(mover.getX() - cornerX) < table.tileW - STAGE_BASELINE[stage] - speedX) {
                        mover.setDy(0);
                    } else {
                        mover.setDy(vertAmount - (Math.abs(mover.getY() - snappedY) - Math.abs(mover.getX() - cornerX)));
                    }
                }
                // Same corner nudge as case 1, mirrored.
                if ((mover.getX() + mover.getDx()) % table.tileW == 0 && (mover.getY() + mover.getDy()) % table.tileH == 0) {
                    mover.setDx(mover.getDx() - 1);
                    mover.setDy(mover.getDy() + 1);
                    return;
                }
                break;
            case 3:
                // Every branch of cases 3 and 4 ends in break, so neither falls through into the
                // next case.
                if (Math.abs(mover.getX() - snappedX) == Math.abs(mover.getY() - snappedY)) {
                    mover.setDx(speedX);
                    mover.setDy(vertAmount);
                    break;
                } else if (Math.abs(mover.getX() - snappedX) > Math.abs(mover.getY() - snappedY)) {
                    mover.setDx(speedX - (Math.abs(mover.getX() - snappedX) - Math.abs(mover.getY() - snappedY)));
                    mover.setDy(vertAmount);
                    break;
                } else {
                    mover.setDx(speedX);
                    if (Math.abs(mover.getX() - snappedX) < table.tileW - STAGE_BASELINE[stage] - speedX) {
                        mover.setDy(0);
                        break;
                    } else {
                        mover.setDy(vertAmount - (Math.abs(mover.getY() - snappedY) - Math.abs(mover.getX() - snappedX)));
                        break;
                    }
                }
            case 4:
                int cornerX2 = snappedX + table.tileW;
                int cornerY2 = snappedY + table.tileH;
                if (Math.abs(mover.getX() - cornerX2) == Math.abs(mover.getY() - cornerY2)) {
                    mover.setDx(-speedX);
                    mover.setDy(-vertAmount);
                    break;
                } else if (Math.abs(mover.getX() - cornerX2) > Math.abs(mover.getY() - cornerY2)) {
                    mover.setDx(Math.abs(mover.getX() - cornerX2) - Math.abs(mover.getY() - cornerY2) - speedX);
                    mover.setDy(-vertAmount);
                    break;
                } else {
                    mover.setDx(-speedX);
                    if (Math.abs(mover.getX() - cornerX2) > STAGE_BASELINE[stage] - speedX) {
                        mover.setDy(Math.abs(mover.getY() - cornerY2) - Math.abs(mover.getX() - cornerX2) - vertAmount);
                        break;
                    } else {
                        mover.setDy(0);
                        break;
                    }
                }
            // Snaps y onto the baseline line, then sets a flat horizontal speed: Hero 10, Enemy 3,
            // Actor 7, negated when facing 1. Other sprite types keep their velocity but still
            // have y snapped.
            case 5:
                mover.setY(mover.getY() % 24 == 0 ? mover.getY() - STAGE_BASELINE[stage]
                        : (mover.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage]);
                if (mover instanceof Hero) {
                    mover.setDx(mover.getFacing() == 1 ? -10 : 10);
                    mover.setDy(0);
                    break;
                } else if (mover instanceof Enemy) {
                    mover.setDx(mover.getFacing() == 1 ? -3 : 3);
                    mover.setDy(0);
                    break;
                } else if (mover instanceof Actor) {
                    mover.setDx(mover.getFacing() == 1 ? -7 : 7);
                    mover.setDy(0);
                    break;
                }
                break;
            case 6:
                // Unlike case 5, this always uses the next boundary, even when y already sits on
                // one.
                mover.setY((mover.getY() / 24 + 1) * 24 - STAGE_BASELINE[stage]);
                if (mover instanceof Hero) {
                    mover.setDx(mover.getFacing() == 1 ? -10 : 10);
                    mover.setDy(0);
                    return;
                } else if (mover instanceof Enemy) {
                    mover.setDx(mover.getFacing() == 1 ? -3 : 3);
                    mover.setDy(0);
                    return;
                } else if (mover instanceof Actor) {
                    mover.setDx(mover.getFacing() == 1 ? -7 : 7);
                    mover.setDy(0);
                    return;
                }
                break;
        }
    }

    private void scrollBy(int dx, int dy) {
        map.scrollX(dx);
        map.scrollY(dy);
    }

    // Pans the camera 5px per call until the player sits 120px from its left edge.
    public final void followPlayer() {
        // Runs only while game.busy is set and subState is 9. Each call moves the view 5px.
        if (!game.busy) {
            return;
        }
        if (game.subState != 9) {
            return;
        }
        // player.getX() - map.getX() is the player's offset in the view. Once a step passes 120,
        // the remainder is scrolled so the offset lands on 120 exactly and the sub state is reset.
        if ((player.getX() - map.getX()) < 120) {
            scrollBy(-5, 0);
            if ((player.getX() - map.getX()) >= 120) {
                scrollBy(((player.getX() - 120) - map.getX()), 0);
                game.resetSub();
                game.setSubState(0);
            }
            // If the map is not yet at the left edge, return without the reset below so the pan
            // continues on the next call, unless the snap above already ended it.
            if (map.getX() > 0) {
                return;
            }
            // Pulls map x back to 0. The reset after this branch then ends the pan, so reaching an
            // edge always stops it.
            scrollBy((0 - map.getX()), 0);
        } else if ((player.getX() - map.getX()) > 120) {
            scrollBy(5, 0);
            if ((player.getX() - map.getX()) <= 120) {
                scrollBy(((player.getX() - 120) - map.getX()), 0);
                game.resetSub();
                game.setSubState(0);
            }
            // 240 is the view width, so the right edge limits map x to pixelWidth - 240.
            if ((map.getX() + 240) < map.layer.pixelWidth) {
                return;
            }
            scrollBy(((map.layer.pixelWidth - 240) - map.getX()), 0);
        }
        // Reached when the offset is exactly 120 or after an edge clamp. resetSub can run twice
        // when a snap and a clamp happen in the same call.
        game.resetSub();
        game.setSubState(0);
    }

    private void followTarget() {
        if (game.subState == 9) {
            return;
        }
        if (autoMode) {
            return;
        }
        // Tracks npcs[16] only when cooldown is exactly 16. npcs then needs at least 17 entries.
        if (cooldown == 16 && npcs != null && npcs[cooldown] != null && npcs[cooldown].hasFlag(2)) {
            switch (npcs[cooldown].getFacing()) {
                case 1:
                    // 240 - 120 = 120, so both facings test the same 120px offset and scroll by
                    // the same amount.
                    if ((map.getX() + 240) - npcs[cooldown].getX() != 120) {
                        scrollBy((npcs[cooldown].getX() - 120) - map.getX(), 0);
                        break;
                    }
                    break;
                case 2:
                    if (npcs[cooldown].getX() - map.getX() != 120) {
                        scrollBy((npcs[cooldown].getX() - 120) - map.getX(), 0);
                        break;
                    }
                    break;
            }
            return;
        }
        switch (player.getFacing()) {
            case 1:
                if ((map.getX() + 240) - player.getX() != 120) {
                    scrollBy((player.getX() - 120) - map.getX(), 0);
                    break;
                }
                break;
            case 2:
                if (player.getX() - map.getX() != 120) {
                    scrollBy((player.getX() - 120) - map.getX(), 0);
                    break;
                }
                break;
        }
        // (map.getY() + 320) - player.getY() is the player's distance above the view's bottom. A
        // distance of 120 or more is pulled to 120, and 100 or less to 100.
        if ((map.getY() + 320) - player.getY() >= 120) {
            scrollBy(0, (player.getY() + 120) - 320 - map.getY());
        }
        if ((map.getY() + 320) - player.getY() <= 100) {
            scrollBy(0, (player.getY() + 100) - 320 - map.getY());
        }
    }

    private void alignToTile(Sprite sprite) {
        // Flags 3 and 4 skip alignment. A Hero with flag 8 uses alignVertical instead.
        if (sprite.hasFlag(3) || sprite.hasFlag(4)) {
            return;
        }
        if ((sprite instanceof Hero) && sprite.hasFlag(8)) {
            alignVertical(sprite);
            return;
        }
        if (!sprite.tileCollide) {
            return;
        }
        // tileIndexBelow returns a tile type, so alignment is skipped while airborne over types 4
        // to 11.
        if (isActionKey(tileIndexBelow(sprite, 0, 0)) && !sprite.grounded) {
            return;
        }
        int frontX;
        int topY;
        int tile;
        switch (sprite.getFacing()) {
            case 1:
                if (sprite.getMoveDir() == 2) {
                    frontX = sprite.hitLeft;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = sprite.hitLeft - sprite.hitWidth;
                } else {
                    frontX = 0;
                }
                topY = 0;
                // Scans upward one tileH at a time from the feet, up to hitHeight plus one tile.
                // Past hitHeight it continues only while still in the head's tile.
                while (Math.abs(topY) - sprite.hitHeight < table.tileH
                        && (Math.abs(topY) <= sprite.hitHeight
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.hitHeight))) {
                    tile = tileTypeAt(tileIndexAt(sprite, frontX, topY));
                    // Type 99 blocks at any height. Type 3 blocks only above the foot row (topY
                    // below 0).
                    if (tile == 99) {
                        if (sprite.getMoveDir() == 2) {
                            // Pushes the front edge 1px out of the tile. With tileW 24 and x +
                            // frontX = 50, moveDir 2 puts it at 47 and moveDir 1 at 73. For any
                            // other moveDir, x is left unchanged.
                            sprite.setX(((sprite.getX() + frontX) / table.tileW * table.tileW) - frontX - 1);
                        } else if (sprite.getMoveDir() == 1) {
                            sprite.setX((((sprite.getX() + frontX) / table.tileW * table.tileW) + table.tileW) - frontX + 1);
                        }
                        return;
                    } else if (tile != 3 || Math.abs(topY) <= 0) {
                        topY -= table.tileH;
                    } else {
                        if (sprite.getMoveDir() == 2) {
                            sprite.setX(((sprite.getX() + frontX) / table.tileW * table.tileW) - frontX - 1);
                        } else if (sprite.getMoveDir() == 1) {
                            sprite.setX((((sprite.getX() + frontX) / table.tileW * table.tileW) + table.tileW) - frontX + 1);
                        }
                        return;
                    }
                }
                return;
            case 2:
                if (sprite.getMoveDir() == 2) {
                    // Mirror of facing 1: frontX is measured from the other side of the hitbox.
                    frontX = sprite.hitWidth - sprite.hitLeft;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = -sprite.hitLeft;
                } else {
                    frontX = 0;
                }
                topY = 0;
                while (Math.abs(topY) - sprite.hitHeight < table.tileH
                        && (Math.abs(topY) <= sprite.hitHeight
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.hitHeight))) {
                    tile = tileTypeAt(tileIndexAt(sprite, frontX, topY));
                    if (tile == 99) {
                        if (sprite.getMoveDir() == 2) {
                            sprite.setX(((sprite.getX() + frontX) / table.tileW * table.tileW) - frontX - 1);
                        } else if (sprite.getMoveDir() == 1) {
                            sprite.setX((((sprite.getX() + frontX) / table.tileW * table.tileW) + table.tileW) - frontX + 1);
                        }
                        return;
                    } else if (tile == 3 && Math.abs(topY) > 0) {
                        if (sprite.getMoveDir() == 2) {
                            sprite.setX(((sprite.getX() + frontX) / table.tileW * table.tileW) - frontX - 1);
                        } else if (sprite.getMoveDir() == 1) {
                            sprite.setX((((sprite.getX() + frontX) / table.tileW * table.tileW) + table.tileW) - frontX + 1);
                        }
                        return;
                    } else {
                        topY -= table.tileH;
                    }
                }
                return;
        }
    }

    private void alignVertical(Sprite sprite) {
        int frontX;
        int topY;
        int tile;
        if (!(sprite instanceof Hero)) {
            return;
        }
        if (!sprite.hasFlag(8)) {
            return;
        }
        switch (sprite.getFacing()) {
            case 1:
                if (sprite.getMoveDir() == 2) {
                    frontX = sprite.hitLeft;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = sprite.hitLeft - sprite.hitWidth;
                } else {
                    frontX = 0;
                }
                topY = 0;
                while (Math.abs(topY) - sprite.hitHeight < table.tileH
                        && (Math.abs(topY) <= sprite.hitHeight
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.hitHeight))) {
                    tile = tileTypeAt(tileIndexAt(sprite, frontX, topY));
                    // Here any type other than -1 blocks, including the foot row.
                    if (tile != -1) {
                        if (sprite.getMoveDir() == 2) {
                            sprite.setX(((sprite.getX() + frontX) / table.tileW * table.tileW) - frontX - 1);
                        } else if (sprite.getMoveDir() == 1) {
                            sprite.setX((((sprite.getX() + frontX) / table.tileW * table.tileW) + table.tileW) - frontX + 1);
                        }
                        return;
                    }
                    topY -= table.tileH;
                }
                return;
            case 2:
                if (sprite.getMoveDir() == 2) {
                    frontX = sprite.hitWidth - sprite.hitLeft;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = -sprite.hitLeft;
                } else {
                    frontX = 0;
                }
                for (topY = 0; Math.abs(topY) - sprite.hitHeight < table.tileH
                        && (Math.abs(topY) <= sprite.hitHeight
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.hitHeight)); topY -= table.tileH) {
                    if (tileTypeAt(tileIndexAt(sprite, frontX, topY)) != -1) {
                        if (sprite.getMoveDir() == 2) {
                            sprite.setX(((sprite.getX() + frontX) / table.tileW * table.tileW) - frontX - 1);
                        } else if (sprite.getMoveDir() == 1) {
                            sprite.setX((((sprite.getX() + frontX) / table.tileW * table.tileW) + table.tileW) - frontX + 1);
                        }
                        return;
                    }
                }
                return;
        }
    }

    // Tries the sprite's next horizontal step against standable enemies; the position is restored afterwards.
    private static boolean collidesWithEnemy(Sprite sprite) {
        if (Game.enemies == null) {
            return false;
        }
        // The sprite is moved one dx step for the test, and only x is put back, on both return
        // paths. Whatever alignStep changes is not reversed here.
        sprite.setX(sprite.getX() + sprite.getDx());
        if (sprite instanceof Hero) {
            ((Hero) sprite).alignStep();
        }
        int i = 0;
        while (i < Game.enemies.length) {
            if (Game.enemies[i] == null || !Game.enemies[i].isAlive()) {
                i++;
            } else if ((!Game.enemies[i].hasAbility(25) || Game.enemies[i].hasState(2))
                    && (!Game.enemies[i].hasAbility(28) || Game.enemies[i].hasState(2))
                    || !sprite.overlaps(Game.enemies[i])) {
                i++;
            } else if (sprite.getY() == (Game.enemies[i].getY() - Game.enemies[i].hitTop) + 1) {
                sprite.setX(sprite.getX() - sprite.getDx());
                return true;
            } else {
                // The first overlapping standable enemy at any other height ends the scan with
                // false. Later enemies are not checked.
                break;
            }
        }
        sprite.setX(sprite.getX() - sprite.getDx());
        return false;
    }

    private int tileIndexAt(Sprite sprite, int xOffset, int yOffset) {
        // Out-of-range cells clamp to the nearest edge cell. The index therefore always stays
        // inside the grid, and an off-map sprite reads the edge tile.
        table.col = (sprite.getX() + xOffset) / table.tileW;
        table.row = (sprite.getY() + yOffset) / table.tileH;

        if (table.col < 0) {
            table.col = 0;
        }
        if (table.col >= table.cols) {
            table.col = table.cols - 1;
        }
        if (table.row < 0) {
            table.row = 0;
        }
        if (table.row >= table.rows) {
            table.row = table.rows - 1;
        }
        return (table.row * table.cols) + table.col;
    }

    /**
     * Returns -1 for an index outside cols x rows.
     */
    private int tileTypeAt(int tileIndex) {
        if (tileIndex < 0) {
            return -1;
        }
        if (tileIndex >= table.cols * table.rows) {
            return -1;
        }
        return map.layer.typeAt(tileIndex);
    }

    /**
     * Returns a tile type, not an index. The row width comes from data.stride rather than
     * table.cols.
     */
    private int tileIndexBelow(Sprite sprite, int xOffset, int yExtra) {
        // col from x + xOffset; row uses only the sprite's y (yExtra is ignored)
        table.col = (sprite.getX() + xOffset) / table.tileW;
        table.row = sprite.getY() / table.tileH;

        if (table.col < 0) {
            table.col = 0;
        }
        if (table.col >= table.cols) {
            table.col = table.cols - 1;
        }
        if (table.row < 0) {
            table.row = 0;
        }
        if (table.row >= table.rows) {
            table.row = table.rows - 1;
        }
        return map.layer.typeAt((table.row * map.layer.data.stride) + table.col);
    }

    private int tileValueAt(int tileIndex) {
        if (tileIndex < 0) {
            return -1;
        }
        if (tileIndex >= map.layer.data.cols * map.layer.data.rows) {
            return -1;
        }
        return map.layer.valueAt(tileIndex);
    }

    /**
     * xOffset and yOffset are ignored. The cell is clamped on the layer's own grid, and -1 is
     * returned only for a layer with no tiles.
     */
    private int tileValueAtPixel(Sprite sprite, int xOffset, int yOffset) {
        if (map.layer.data.tileCount == 0) {
            return -1;
        }

        table.layerCol = sprite.getX() / map.layer.data.tileW;
        table.layerRow = sprite.getY() / map.layer.data.tileH;

        if (table.layerCol < 0) {
            table.layerCol = 0;
        }
        if (table.layerCol >= map.layer.data.cols) {
            table.layerCol = map.layer.data.cols - 1;
        }
        if (table.layerRow < 0) {
            table.layerRow = 0;
        }
        if (table.layerRow >= map.layer.data.rows) {
            table.layerRow = map.layer.data.rows - 1;
        }
        return map.layer.valueAt((table.layerRow * map.layer.data.cols) + table.layerCol);
    }

    /**
     * Offsets are ignored. Unlike the read above, an off-grid cell is not clamped, and nothing is
     * written.
     */
    private void setTileAtPixel(Sprite sprite, int xOffset, int yOffset, int value) {
        if (map.layer.data.tileCount == 0) {
            return;
        }

        table.layerCol = sprite.getX() / map.layer.data.tileW;
        table.layerRow = sprite.getY() / map.layer.data.tileH;

        if (table.layerCol < 0) {
            return;
        }
        if (table.layerCol >= map.layer.data.cols) {
            return;
        }
        if (table.layerRow < 0) {
            return;
        }
        if (table.layerRow >= map.layer.data.rows) {
            return;
        }
        map.layer.data.tiles[(table.layerRow * map.layer.data.cols) + table.layerCol] = value;
    }

    private static boolean isPassableKind(int kind) {
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    private static boolean isActionKey(int keyCode) {
        switch (keyCode) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    private boolean overlapsViewport(Sprite sprite) {
        // 240 x 320 is the view rectangle.
        return overlapsRect(sprite, 0, 0, 240, 320);
    }

    private boolean overlapsRect(Sprite sprite, int rx, int ry, int rw, int rh) {
        // Converts to view coordinates, with facing 2 mirroring the hitbox about x. The
        // comparisons are strict, so touching edges do not count as overlap.
        int left = sprite.getX() + sprite.hitLeft - sprite.hitWidth - map.getX();
        if (sprite.getFacing() == 2) {
            left = (sprite.getX() - sprite.hitLeft) - map.getX();
        }
        int top = sprite.getY() - sprite.hitTop - map.getY();
        return left < rx + rw && rx < left + sprite.hitWidth && top < ry + rh && ry < top + sprite.hitHeight;
    }

    private boolean hasAttackableEnemy() {
        if (!player.canAct(2)) {
            return false;
        }
        if (Game.enemies == null) {
            return false;
        }
        int i = 0;
        while (i < Game.enemies.length) {
            if (Game.enemies[i] != null && Game.enemies[i].hasAbility(31) && Game.enemies[i].isReady()) {
                return true;
            }
            i++;
        }
        return false;
    }

    public final void spawnNpc(int slot, int x, int yField, int dir, boolean isBoss) {
        npcs[slot] = new Actor();
        npcs[slot].setTag("npc");
        npcs[slot].setId(slot);
        npcs[slot].setSpeed(dir);
        npcs[slot].setKind(1);
        // For bosses, yField counts 24px rows up from the map bottom: pixelHeight 480, yField 2
        // and stage 0 give 480 - 48 - 16 = 416. Otherwise yField is the y itself. Any actor
        // already in the slot is replaced.
        npcs[slot].setPosition(x, isBoss ? ((map.layer.pixelHeight - (yField * 24)) - STAGE_BASELINE[stage]) : yField);
    }

    /**
     * A null array or an empty slot is ignored. A slot outside the array still throws.
     */
    public final void removeNpc(int slot) {
        if (npcs == null) {
            return;
        }
        if (npcs[slot] == null) {
            return;
        }
        npcs[slot] = null;
    }

    /**
     * Same rules as removeNpc, applied to bosses.
     */
    public final void removeItem(int slot) {
        if (bosses == null) {
            return;
        }
        if (bosses[slot] == null) {
            return;
        }
        bosses[slot] = null;
    }
}
