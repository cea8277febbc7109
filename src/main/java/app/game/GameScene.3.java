package app.game;

import game.core.data.Flags;
import game.map.layer.Camera;
import game.core.sprite.Actor;
import game.core.sprite.Effect;
import game.core.sprite.Enemy;
import game.core.sprite.Guardian;
import game.core.sprite.Hero;
import app.text.ScrollText;

/**
 * Per-frame game logic for the current scene.
 */
public final class GameScene {

    private int state;
    private int lastRow = -1;
    private int lastCol = -1;
    private GameScreen game;
    private byte mode;
    public static boolean active2;
    private boolean paused;
    public int elapsed;
    private int frame;
    public boolean dirty;
    private int difficulty;
    private int hideDelay;
    private String label;
    private int[] xPositions;
    private int[] yPositions;
    public static int frameCount;
    private int[] hitCounts;
    private int[] scores;
    private boolean[] visited;
    private boolean finished;
    private boolean locked;
    private int counter;
    private int speed = 1;
    private int attackCount;
    private int stage;
    private int colIndex;
    /** Per-column spawn variant pick in the level data table. */
    private int choice;
    private int frames;
    private int bonus;
    private int baseValue;
    private int scoreAdd;
    private int scrollOffset;
    private boolean confirmed;
    public int flags;
    private boolean pendingRespawn;
    public byte[] saveData;
    /** Floating bonus display state. */
    private boolean bonusActive;
    private int bonusValue;
    private int bonusTimer;
    private int bonusX;
    private int bonusY;
    /**
     * Vertical offset subtracted when an enemy is placed from the level table. It is indexed by
     * stage, and its six entries only cover stages 0 to 5.
     */
    private static final int[] rowOffsets =
        {16, 16, 22, 9, 7, 12};
    private Actor[] npcs;
    private Camera map;
    private LevelTable animator;
    public ScrollText canvas;
    public int mapWidth2;
    private Hero player;
    private Enemy[] enemies;
    private Guardian[] ambientSprites;
    private boolean active3;
    private boolean collectorActive;
    private int bossIndex = -1;
    private int heldItem = -1;
    /** Index of the npc whose attack is currently checked against enemies. */
    private int cooldown;
    private boolean confirmed2;
    public boolean loaded;

    /**
     * Advances one frame of the scene, dispatching on state: 1 runs the full gameplay step, 2
     * drives the transition for the current mode, 7 only moves the player, and any other state
     * does nothing but the elapsed-time update at the end.
     */
    public final void update() {
        switch (state) {
            case 1:
                // -- player controls and movement --
                updatePlayer();

                // -- enemy AI & collision --
                if (active3 && !isDimmed() && enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            if (!enemies[i].isActive()) {
                                // -- enemy defeated: collect drops, check respawn --
                                if (enemies[i].getPendingHits() > 0) {
                                    enemies[i].setPendingHits(0);
                                    switch (enemies[i].getKind()) {
                                        case 2:
                                            if (Flags.values[103]
                                                == 1) {
                                                player.addPickup(
                                                    47,
                                                    1);
                                            }
                                            break;
                                        case 3:
                                            if (Flags.values[105]
                                                == 1) {
                                                player.addPickup(
                                                    48,
                                                    1);
                                            }
                                            break;
                                        case 5:
                                            if (Flags.values[112]
                                                == 1) {
                                                player.addPickup(
                                                    50,
                                                    1);
                                            }
                                            break;
                                        case 6:
                                            if (Flags.values[114]
                                                == 1) {
                                                player.addPickup(
                                                    51,
                                                    1);
                                            }
                                            break;
                                        case 15:
                                            if (Flags.values[119]
                                                == 1) {
                                                player.addPickup(
                                                    53,
                                                    1);
                                            }
                                            break;
                                        case 16:
                                            if (Flags.values[129]
                                                == 1) {
                                                player.addPickup(
                                                    55,
                                                    1);
                                            }
                                            break;
                                        case 17:
                                            if (Flags.values[134]
                                                == 1) {
                                                player.addPickup(
                                                    57,
                                                    1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // The gold pickup count is the enemy's pending gold. It is zeroed
                                // right after, so the next frame cannot grant it again.
                                if (enemies[i]
                                        .getPendingGold() > 0) {
                                    player.addPickup(
                                        46,
                                        enemies[i]
                                            .getPendingGold());
                                    enemies[i]
                                        .setPendingGold(0);
                                }

                                if (enemies[i]
                                        .getPendingDamage() > 0) {
                                    // Pending damage is paid as gold and doubled when flag 4 is
                                    // set. For example, 15 pending with the flag gives 30.
                                    player.addGold(enemies[i]
                                        .getPendingDamage() * (isFlagSet((byte) 4)
                                            ? 2
                                            : 1));
                                    enemies[i]
                                        .setPendingDamage(0);
                                }

                                // A defeated enemy still gets update() so its own timers keep
                                // running. It is not advanced or moved here.
                                enemies[i].update();

                                // A defeated enemy with status 15, 16 or 17 never revives. Any
                                // other defeated enemy revives only after its age passes 150.
                                if (!enemies[i].hasStatus(15)
                                    && !enemies[i].hasStatus(16)
                                    && !enemies[i].hasStatus(17)
                                    && enemies[i].getAge() > 150) {
                                    int[][] temp;
                                    if (stage == 5 && colIndex > 2) {
                                        // Stage 5 columns past index 2 read two rows further into
                                        // the table than the normal formula. For example, stage 5,
                                        // column 3, choice 0 gives 4 * 13 + 9 + 0 + 2 = 63.
                                        temp = animator.getRows((stage - 1) * 13 + colIndex * 3 + choice + 2);
                                    } else if (stage == 4 && colIndex == 3 && Flags.values[14] < 1) {
                                        // Stage 4, column 3, while flag 14 is still below 1, reads
                                        // from the last three rows of the table. This only stays
                                        // in range while choice is 0, 1 or 2.
                                        temp = animator.getRows(animator.getRowCount() - 3 + choice);
                                    } else {
                                        // Each stage owns 13 rows and each column owns 3 rows, one
                                        // per choice. For example, stage 2, column 1, choice 2
                                        // gives 13 + 3 + 2 = 18. Stage 0 would give a negative
                                        // row, but this block only runs when the enemy array
                                        // exists.
                                        temp = animator.getRows((stage - 1) * 13 + colIndex * 3 + choice);
                                    }
                                    // The row is indexed by enemy slot i, so every table row must
                                    // hold at least enemies.length entries. Column 1 is x, column
                                    // 2 is a row count below originY, and rowOffsets[stage] is
                                    // subtracted last. For example, with originY 300, rowHeight
                                    // 20, column 2 = 3 and stage 1, y = 300 - 60 - 16 = 224.
                                    enemies[i].setPosition(
                                        temp[i][1], map.tiles.originY - map.tiles.rowHeight * temp[i][2] -
                                        rowOffsets[stage]);
                                    // The enemy is only revived once its new position does not
                                    // overlap the rectangle -50, 0, 340, 320. If it still
                                    // overlaps, nothing else changes; its age stays above 150, so
                                    // the placement is retried on every later frame.
                                    if (!overlapsRect(enemies[i], -50, 0, 340, 320)) {
                                        enemies[i]
                                            .setFrame(temp[i][0]);
                                        // A zero in column 3 means the facing comes straight from
                                        // column 4. Otherwise only the sign of column 3 picks the
                                        // facing.
                                        if (temp[i][3] == 0) {
                                            enemies[i]
                                                .setFacing(temp[i][4]);
                                        } else {
                                            // A positive value faces 2 and a negative value faces
                                            // 1. For example, -24 gives facing 1 and a hitbox
                                            // width of 24.
                                            enemies[i]
                                                .setFacing(temp[i][3] >= 0
                                                    ? 2
                                                    : 1);
                                        }

                                        // The absolute values are taken because column 3 may carry
                                        // the facing in its sign. The hitbox size itself is never
                                        // negative.
                                        enemies[i]
                                            .setHitbox(Math
                                                .abs(temp[i][3]), Math.abs(temp[i][4]));
                                        enemies[i]
                                            .playAnimation(2);
                                        enemies[i]
                                            .getType();
                                        enemies[i]
                                            .setActive(true);
                                        enemies[i]
                                            .setSlot(-1);
                                    }
                                }
                            } else {
                                // -- update enemy AI by state --
                                switch (enemies[i].getState()) {
                                    // State 2 is walking. Direction 2 moves at +2 and any other
                                    // direction at -2. Status 11 keeps moving without ground
                                    // checks, and status 13 only tracks the player.
                                    case 2:
                                        if (enemies[i]
                                                .getDirection() == 2) {
                                            if (enemies[i]
                                                    .hasStatus(11)) {
                                                enemies[i]
                                                    .setVx(2);
                                                enemies[i]
                                                    .setTarget(
                                                        player.getX(),
                                                        player.getY());
                                            } else if (enemies[i]
                                                    .hasStatus(13)) {
                                                enemies[i]
                                                    .setTarget(
                                                        player.getX(),
                                                        player.getY());
                                            } else {
                                                // On passable ground the enemy keeps walking unless
                                                // the tile below is an action key, which makes it
                                                // steer away.
                                                if (isPassableKind(tileIndexBelow(enemies[i],
                                                    0,
                                                    0))) {
                                                    if (isActionKey(tileIndexBelow(enemies[i],
                                                        0,
                                                        0))) {
                                                        steerAway(enemies[i]);
                                                    } else {
                                                        enemies[i]
                                                            .setVx(2);
                                                    }
                                                } else {
                                                    // The first frame without ground clears grounded and
                                                    // zeroes the vertical speed. Later frames fall at
                                                    // speed + 4 until tile collision lands the enemy.
                                                    if (enemies[i].grounded) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(2);
                                                        enemies[i]
                                                            .setVy(0);
                                                    } else {
                                                        enemies[i]
                                                            .setVy(enemies[i]
                                                                .getSpeed() + 4);
                                                    }

                                                    resolveTileCollision(enemies[i]);
                                                }
                                                enemies[i]
                                                    .setTarget(
                                                        player.getX(),
                                                        player.getY());
                                            }
                                        } else {
                                            if (enemies[i]
                                                    .hasStatus(11)) {
                                                enemies[i]
                                                    .setVx(-2);
                                                enemies[i]
                                                    .setTarget(
                                                        player.getX(),
                                                        player.getY());
                                            } else if (enemies[i]
                                                    .hasStatus(13)) {
                                                enemies[i]
                                                    .setTarget(
                                                        player.getX(),
                                                        player.getY());
                                            } else {
                                                if (isPassableKind(tileIndexBelow(enemies[i],
                                                    0,
                                                    0))) {
                                                    if (isActionKey(tileIndexBelow(enemies[i],
                                                        0,
                                                        0))) {
                                                        steerAway(enemies[i]);
                                                    } else {
                                                        enemies[i]
                                                            .setVx(-2);
                                                    }
                                                } else {
                                                    if (enemies[i].grounded) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(-2);
                                                        enemies[i]
                                                            .setVy(0);
                                                    } else {
                                                        enemies[i]
                                                            .setVy(enemies[i]
                                                                .getSpeed() + 4);
                                                    }

                                                    resolveTileCollision(enemies[i]);
                                                }
                                                enemies[i]
                                                    .setTarget(
                                                        player.getX(),
                                                        player.getY());
                                            }
                                        }

                                        break;
                                    case 3:
                                        if (enemies[i].getAnim()
                                                .isDone()) {
                                            enemies[i]
                                                .playAnimation(2);
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].getAnim()
                                                .isDone()) {
                                            enemies[i]
                                                .playAnimation(2);
                                        }

                                        break;
                                    // State 5 launches a jump on one animation frame per kind, but
                                    // only when the tile below is not an action key. Unlike
                                    // walking, direction 2 gets the negative horizontal speed
                                    // here.
                                    case 5:
                                        if (!isActionKey(tileIndexBelow(enemies[i],
                                            0,
                                            0))) {
                                            switch (enemies[i].getKind()) {
                                                case 1:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 1) {
                                                        enemies[i].grounded = false;

                                                        // Kind 1 with item id 100 jumps higher, at -14
                                                        // instead of -12.
                                                        if (enemies[i]
                                                                .getItemId() == 100) {
                                                            enemies[i]
                                                                .setVx(enemies[i]
                                                                    .getDirection() == 2
                                                                        ? -1
                                                                        : 1);
                                                            enemies[i]
                                                                .setVy(-14);
                                                        } else {
                                                            enemies[i]
                                                                .setVx(enemies[i]
                                                                    .getDirection() == 2
                                                                        ? -1
                                                                        : 1);
                                                            enemies[i]
                                                                .setVy(-12);
                                                        }
                                                    }

                                                    break;
                                                case 3:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 2) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -1
                                                                    : 1);
                                                        enemies[i]
                                                            .setVy(-6);
                                                    } else if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 4) {
                                                        enemies[i]
                                                            .setX(enemies[i]
                                                                .getY() - 30);
                                                    }
                                                    break;
                                                case 4:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 5) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -3
                                                                    : 3);
                                                        enemies[i]
                                                            .setVy(-6);
                                                    }
                                                    break;
                                                case 5:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 1) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -1
                                                                    : 1);
                                                        enemies[i]
                                                            .setVy(-6);
                                                    }
                                                    break;
                                                case 6:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 10) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -3
                                                                    : 3);
                                                        enemies[i]
                                                            .setVy(-6);
                                                    }
                                                    break;
                                                case 7:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 4) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -3
                                                                    : 3);
                                                        enemies[i]
                                                            .setVy(-6);
                                                    }
                                                    break;
                                                case 8:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 5) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -4
                                                                    : 4);
                                                        enemies[i]
                                                            .setVy(-8);
                                                    }

                                                    break;
                                                case 10:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 8) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -3
                                                                    : 3);
                                                        enemies[i]
                                                            .setVy(-6);
                                                    }
                                                    break;
                                                case 12:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 9) {
                                                        enemies[i].grounded = false;
                                                        enemies[i]
                                                            .setVx(enemies[i]
                                                                .getDirection() == 2
                                                                    ? -4
                                                                    : 4);
                                                        enemies[i]
                                                            .setVy(-8);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // This runs after the state switch for every active enemy. Any
                                // airborne enemy without status 11 or 13 gets its vertical speed
                                // set to speed + 2 and is collided against tiles again.
                                if (!enemies[i].grounded) {
                                    // Flag 4 removes horizontal speed while the enemy is airborne,
                                    // so it drops straight down.
                                    if (enemies[i].hasFlag(4)) {
                                        enemies[i]
                                            .setVx(0);
                                    }

                                    if (!enemies[i].hasStatus(11)
                                        && !enemies[i].hasStatus(13)) {
                                        enemies[i]
                                            .setVy(enemies[i]
                                                .getSpeed() + 2);
                                        resolveTileCollision(enemies[i]);
                                    }
                                }

                                // Update comes before advance so the movement uses the velocities
                                // set this frame.
                                enemies[i].update();
                                enemies[i].advance();

                                if (enemies[i]
                                        .getChildren() != null) {
                                    for (int j = 0;
                                        j < enemies[i].getChildren().length;
                                        j++) {
                                        if (enemies[i].getChildren()[j] != null) {
                                            if (enemies[i].getChildren()[j].isActive()) {
                                                if (enemies[i].getChildren()[j]
                                                        .getType() == 12) {
                                                    // A landed type-12 child that is still on an early
                                                    // frame switches to sequence 3 and stops.
                                                    if (enemies[i].getChildren()[j].grounded) {
                                                        if (enemies[i]
                                                                .getChildren()[j]
                                                                .getAnim()
                                                                .getFrame() < 3) {
                                                            enemies[i].getChildren()[j]
                                                                .getAnim()
                                                                .setSequence(3);
                                                            enemies[i].getChildren()[j]
                                                                .setVx(0);
                                                            enemies[i].getChildren()[j]
                                                                .setVy(0);
                                                        }
                                                    } else {
                                                        // An airborne type-12 child falls at speed + 4 and
                                                        // is collided against tiles.
                                                        enemies[i].getChildren()[j]
                                                            .setVy(enemies[i].getChildren()[j]
                                                                .getSpeed() + 4);
                                                        resolveTileCollision(enemies[i].getChildren()[j]);
                                                    }
                                                }

                                                enemies[i].getChildren()[j].advance();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // -- NPC updates --
                if (npcs != null) {
                    // Stage 0 handles only slot 6, so the npc array must have at least 7 entries
                    // there. When that npc finishes with flag 11, 12 or 13, it restarts animation
                    // 1 and opens item 47.
                    if (stage == 0) {
                        if (npcs[6] != null) {
                            if (npcs[6].hasFlag(11)
                                || npcs[6].hasFlag(12)
                                || npcs[6].hasFlag(13)) {
                                if (npcs[6].getAnim().isDone()) {
                                    npcs[6].playAnimation(1);
                                    game.selectItem(47,
                                        true);
                                }
                            }
                        }
                    } else {
                        // The label lets a removal inside the switch leave the whole loop. A plain
                        // break would only leave the switch and then call update() on the slot
                        // that was just set to null.
                        npcLoop:
                        for (int i = 0; i < npcs.length; i++) {
                            if (npcs[i] != null) {
                                if (npcs[i].hasFlag(2)) {
                                    if (npcs[i].getAnim().isDone()) {
                                        // Every removed or finished npc sends the attack check
                                        // back to slot 0. The attack block below indexes
                                        // npcs[cooldown], so the index must always stay inside the
                                        // array.
                                        cooldown = 0;
                                        // With confirmed2 set, a finished category-2 npc does not
                                        // free its own slot. Instead npcs[2] is restarted and
                                        // moved to a position chosen by column. The loop then
                                        // stops for this frame.
                                        if (npcs[i].hasCategory(2)
                                            && confirmed2) {
                                            npcs[2]
                                                .playAnimation(1);
                                            npcs[2]
                                                .setFacing(1);
                                            if (colIndex == 0) {
                                                npcs[2]
                                                    .setPosition(650,
                                                        183);
                                            } else if (colIndex == 1) {
                                                npcs[2]
                                                    .setPosition(400,
                                                        351);
                                            } else {
                                                npcs[2]
                                                    .setPosition(670,
                                                        351);
                                            }

                                            break;
                                        }

                                        if (npcs[i].hasCategory(16)) {
                                            followTarget();
                                        }

                                        // The slot is cleared only after followTarget has run for
                                        // category-16 npcs. The break then ends the npc loop, so
                                        // later npcs wait until the next frame.
                                        npcs[i] = null;
                                        break;
                                    }

                                    // The slot index doubles as the npc's role. Most cases fire
                                    // one effect on a single animation frame, so the frame numbers
                                    // must match that npc's animation data.
                                    switch (i) {
                                        case 1:
                                            if (npcs[i].getAnim()
                                                    .getFrame() == 67) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY());
                                            }

                                            break;
                                        case 3:
                                            // Npc 3 leaves once its x minus 40 passes the map
                                            // width plus 240. For example, with a width of 480 it
                                            // is removed when x exceeds 760.
                                            if (npcs[i].getX() - 40 > map.getWidth()
                                                + 240) {
                                                cooldown = 0;
                                                npcs[i] = null;
                                                // Leaving the loop here skips the update() calls
                                                // below. Those calls would otherwise run on the slot
                                                // that was just nulled.
                                                break npcLoop;
                                            }

                                            // It moves right by 20 every frame until it is
                                            // removed.
                                            npcs[i].setVx(20);
                                            break;
                                        case 4:
                                            if (npcs[i].getAnim().getFrame() == 43) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY() - 35);
                                            }
                                            break;
                                        case 6:
                                            if (npcs[i].getAnim().getFrame() == 10) {
                                                // heldItem must be a valid pool index by the time
                                                // npc 6 reaches frame 10. It is reset to -1 right
                                                // after this single use.
                                                Game.sprites[heldItem].playAnimation(1);
                                                heldItem = -1;
                                            } else if (npcs[i].getAnim().getFrame() == 28) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY() - 35);
                                            }
                                            break;
                                        case 7:
                                            if (npcs[i].getAnim()
                                                    .getFrame() == 13) {
                                                player.equip(player.getNextItem());
                                                npcs[i]
                                                    .spawnEffect(1,
                                                        player.getEffectSheet(),
                                                        npcs[i].getX(),
                                                        npcs[i].getY());
                                            }

                                            break;
                                        case 10:
                                            // During frames 5 to 12 npc 10 slides at 5 per frame,
                                            // positive when the direction is 2.
                                            if (npcs[i].getAnim().getFrame() >= 5
                                                && npcs[i].getAnim().getFrame() <= 12) {
                                                npcs[i]
                                                    .setVx(npcs[i].getDirection() == 2
                                                        ? 5
                                                        : -5);
                                            } else if (npcs[i].getAnim().getFrame() == 21) {
                                                // bossIndex must point at a pool sprite when frame
                                                // 21 is reached. That sprite is switched on with
                                                // timer 1, and the index goes back to -1.
                                                Game.sprites[bossIndex].setActive(true);
                                                Game.sprites[bossIndex].setTimer(1);
                                                bossIndex = -1;
                                            } else if (npcs[i].getAnim().getFrame() == 32) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY());
                                            }
                                            break;
                                        case 12:
                                            if (npcs[i].getAnim()
                                                    .getFrame() == 46) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY());
                                            }

                                            break;
                                        case 14:
                                            // Same exit as npc 3 but with an 80-pixel margin. For
                                            // example, with a width of 480 it is removed when x
                                            // exceeds 800.
                                            if (npcs[i].getX() - 80 > map.getWidth()
                                                + 240) {
                                                cooldown = 0;
                                                npcs[i] = null;
                                                break npcLoop;
                                            }

                                            npcs[i].setVx(20);
                                            break;
                                        case 15:
                                            // During frames 8 to 30 npc 15 walks at 7 while it is
                                            // on passable ground. It steers away from action-key
                                            // tiles, and once the ground ends it drops with
                                            // horizontal speed 5.
                                            if (npcs[i].getAnim().getFrame() >= 8
                                                && npcs[i].getAnim().getFrame() <= 30) {
                                                if (npcs[i].grounded) {
                                                    if (isPassableKind(tileIndexBelow(npcs[i],
                                                        0,
                                                        0))) {
                                                        if (isActionKey(tileIndexBelow(npcs[i],
                                                            0,
                                                            0))) {
                                                            steerAway(npcs[i]);
                                                        } else {
                                                            npcs[i]
                                                                .setVx(npcs[i]
                                                                    .getDirection() == 2
                                                                        ? 7
                                                                        : -7);
                                                            // Alignment runs after the speed is set, so the snap
                                                            // uses this frame's movement.
                                                            alignToTile(npcs[i]);
                                                        }
                                                    } else {
                                                        // Leaving the ground starts the fall with vertical
                                                        // speed 0. The following frames take the airborne
                                                        // branch, which adds speed + 4.
                                                        npcs[i].grounded = false;
                                                        npcs[i]
                                                            .setVx(npcs[i]
                                                                .getDirection() == 2
                                                                    ? 5
                                                                    : -5);
                                                        npcs[i]
                                                            .setVy(0);
                                                    }
                                                } else {
                                                    npcs[i]
                                                        .setVy(npcs[i]
                                                            .getSpeed() + 4);
                                                    resolveTileCollision(npcs[i]);
                                                }
                                            } else if (npcs[i]
                                                    .getAnim().getFrame() == 34) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY());
                                            }

                                            break;
                                        case 16:
                                            // When the collector is off, npc 16 jumps from frame 6
                                            // straight to sequence 22 and never walks.
                                            if (!collectorActive) {
                                                if (npcs[i].getAnim().getFrame() == 6) {
                                                    npcs[i].getAnim().setSequence(22);
                                                }
                                            } else if (npcs[i].getAnim().getFrame() >= 6
                                                && npcs[i].getAnim().getFrame() <= 21) {
                                                // The collector walks at 3 per frame and loops
                                                // frames 21 back to 6 until the tile under it has
                                                // value 3.
                                                if (tileValueAtPixel(npcs[i], 0, 0) != 3) {
                                                    npcs[i]
                                                        .setVx(
                                                            npcs[i].getDirection() == 2
                                                                ? 3
                                                                : -3);
                                                    if (npcs[i].getAnim().getFrame() == 21) {
                                                        npcs[i].getAnim().setSequence(6);
                                                    }
                                                } else {
                                                    npcs[i].getAnim().setSequence(22);
                                                    int tx = npcs[i].getX();
                                                    int ty = npcs[i].getY();
                                                    // collect every pool item lying in the same cell
                                                    if (Game.sprites != null) {
                                                        for (int j = 0; j < Game.sprites.length; j++) {
                                                            // Items match by grid cell, using integer division
                                                            // of both positions by the cell size. For example,
                                                            // with a cell width of 16, x 35 and x 40 are both in
                                                            // cell 2 and match.
                                                            if (Game.sprites[j] != null
                                                                && Game.sprites[j]
                                                                    .hasCategory(22)
                                                                && Game.sprites[j].getX()
                                                                    / map.tiles.grid.cellWidth == tx
                                                                        / map.tiles.grid.cellWidth
                                                                && Game.sprites[j].getY()
                                                                    / map.tiles.grid.cellHeight == ty
                                                                        / map.tiles.grid.cellHeight) {
                                                                player
                                                                    .addPickup(Game.sprites[j]
                                                                        .getItemId(),
                                                                        1);
                                                                player.spawnAt(4,
                                                                    player.getX(),
                                                                    player.getY()
                                                                        - (player.height >> 1));
                                                                // i is 16 in this case, so npcs[16] is the collector
                                                                // itself.
                                                                npcs[16].spawnAt(4,
                                                                    npcs[16].getX(),
                                                                    npcs[16].getY() - 12);
                                                                // Special items give no value. They may open item 58
                                                                // instead, but only on level type 1 while the game
                                                                // is not busy.
                                                                if (!Effect.isSpecialItem(Game.sprites[j]
                                                                    .getItemId())) {
                                                                    player.addValue(Game.sprites[j]
                                                                        .getValue());
                                                                }

                                                                pushRecent(Game.sprites[j]
                                                                    .getItemId());
                                                                int collected = Game.sprites[j]
                                                                    .getItemId();
                                                                // The floating bonus only restarts for item ids
                                                                // above zero. Restarting it resets its timer and
                                                                // moves it to the player's position.
                                                                if (collected > 0) {
                                                                    bonusActive = true;
                                                                    bonusTimer = 0;
                                                                    bonusValue = collected;
                                                                    bonusX = player.getX();
                                                                    bonusY = player.getY()
                                                                        - player.offsetY;
                                                                }

                                                                // The tile under the collector is overwritten with
                                                                // -1, so it no longer reads as value 3.
                                                                setTileAtPixel(npcs[16],
                                                                    0,
                                                                    0,
                                                                    -1);
                                                                if (Effect.isSpecialItem(Game.sprites[j]
                                                                    .getItemId())
                                                                    && player.getLevelType() == 1
                                                                    && !game.busy) {
                                                                    game.selectItem(58,
                                                                        true);
                                                                }

                                                                // The pool slot is cleared last because every line
                                                                // above still reads this sprite.
                                                                Game.sprites[j] = null;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            if (npcs[i].getAnim().getFrame() == 25) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY());
                                            }

                                            break;
                                        case 17:
                                            if (npcs[i].getAnim().getFrame() == 16) {
                                                npcs[i].spawnEffect(1, player.getEffectSheet(),
                                                    npcs[i].getX(), npcs[i].getY() - 35);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    // Update comes before advance so that advance moves with the
                                    // velocities set above. Children are only advanced while they
                                    // are active.
                                    npcs[i].update();
                                    npcs[i].advance();
                                    if (npcs[i].getChildren() != null) {
                                        for (int j = 0; j < npcs[i].getChildren().length; j++) {
                                            if (npcs[i].getChildren()[j] != null) {
                                                if (npcs[i].getChildren()[j].isActive()) {
                                                    npcs[i].getChildren()[j]
                                                        .advance();
                                                }
                                            }
                                        }
                                    }
                                } else if (npcs[i].hasCategory(6) && npcs[i].hasFlag(14)) {
                                    // A finished category-6 npc with flag 14 frees its slot and
                                    // resets the attack index. The break then ends the npc loop
                                    // for this frame.
                                    if (npcs[i].getAnim().getFrame() == 12) {
                                        npcs[i].spawnEffect(1, player.getEffectSheet(),
                                            npcs[i].getX(), npcs[i].getY() - 35);
                                    } else if (npcs[i].getAnim().isDone()) {
                                        cooldown = 0;
                                        npcs[i] = null;
                                        break;
                                    }
                                    npcs[i].update();
                                } else if (npcs[i].hasCategory(2)) {
                                    // A category-2 npc with flag 21 restarts animation 1 once its
                                    // animation finishes, and that ends the npc loop for this
                                    // frame.
                                    if (npcs[i].hasFlag(21)
                                        && npcs[i].getAnim().isDone()) {
                                        npcs[i].playAnimation(1);
                                        break;
                                    }

                                    npcs[i].update();
                                }
                            }
                        }
                    }
                }

                // -- sprite pool updates --
                if (Game.sprites != null) {
                    // Each pool sprite is updated before its kind rules run, so the rules see this
                    // frame's animation position.
                    for (int i = 0; i < Game.sprites.length; i++) {
                        if (Game.sprites[i] != null) {
                            Game.sprites[i].update();
                            switch (Game.sprites[i].getKind()) {
                                case 4:
                                    // On its last frame a kind-4 sprite returns to sequence 0
                                    // without looping and goes back to its spawn position.
                                    // spawnData is read at the same index as the pool slot, so the
                                    // two must stay aligned.
                                    if (Game.sprites[i].getAnim().getFrame() == Game.sprites[i].getAnim().getFrameCount()
                                        - 1) {
                                        Game.sprites[i].getAnim().setSequence(0);
                                        Game.sprites[i].getAnim().setLoop(false);
                                        int[] tmp = (int[]) Game.spawnData
                                            .elementAt(i);
                                        Game.sprites[i]
                                            .setPosition(tmp[0],
                                                tmp[1]);
                                    }
                                    break;
                                case 5:
                                    // Triggers once x is below -22.
                                    if (Game.sprites[i].getX() + 22 < 0) {
                                        Game.sprites[i]
                                            .setSpeed(map.tiles.floorY);
                                    }
                                    break;
                                case 16:
                                    // A hidden kind-16 sprite counts hideDelay. On the 81st frame
                                    // it reappears with vx 0 and its speed taken from spawnData.
                                    if (!Game.sprites[i].isActive()) {
                                        Game.sprites[i].hideDelay++;
                                        if (Game.sprites[i].hideDelay > 80) {
                                            int[] tmp = (int[]) Game.spawnData
                                                .elementAt(i);
                                            Game.sprites[i].setVx(0);
                                            Game.sprites[i].setSpeed(tmp[0]);
                                            Game.sprites[i].setActive(true);
                                        }
                                        break;
                                    }

                                    // A kind-16 sprite hides once its vertical speed passes 25,
                                    // and its counter restarts from 0.
                                    if (Game.sprites[i].getVy() > 25) {
                                        Game.sprites[i].setActive(false);
                                        Game.sprites[i].hideDelay = 0;
                                    }
                                    break;
                                case 17:
                                    // A hidden kind-17 sprite comes back on the 61st frame with
                                    // its speed taken from spawnData.
                                    if (!Game.sprites[i].isActive()) {
                                        Game.sprites[i].hideDelay++;
                                        if (Game.sprites[i].hideDelay > 60) {
                                            int[] tmp = (int[]) Game.spawnData
                                                .elementAt(i);
                                            Game.sprites[i].setSpeed(tmp[0]);
                                            Game.sprites[i].setActive(true);
                                        }
                                        break;
                                    }

                                    int[] tmp = (int[]) Game.spawnData
                                        .elementAt(i);
                                    // A kind-17 sprite hides once it is 60 or more to the right of
                                    // the x stored in spawnData.
                                    if (Game.sprites[i].getX() - tmp[0] >= 60) {
                                        Game.sprites[i]
                                            .setActive(false);
                                        Game.sprites[i].hideDelay = 0;
                                    }
                                    break;
                                case 21:
                                    if (Game.sprites[i].getChildren() != null) {
                                        for (int j = 0; j < Game.sprites[i].getChildren().length; j++) {
                                            if (Game.sprites[i].getChildren()[j] != null) {
                                                if (Game.sprites[i].getChildren()[j].isActive()) {
                                                    // Airborne children of a kind-21 sprite fall at
                                                    // speed + 4 with tile collision.
                                                    if (!Game.sprites[i].getChildren()[j].grounded) {
                                                        Game.sprites[i].getChildren()[j].setVy(Game.sprites[i]
                                                            .getChildren()[j]
                                                            .getSpeed()
                                                            + 4);
                                                        resolveTileCollision(Game.sprites[i]
                                                            .getChildren()[j]);
                                                        Game.sprites[i].getChildren()[j]
                                                            .setSpeed(Game.sprites[i].getChildren()[j].getX()
                                                                + Game.sprites[i].getChildren()[j].getVy());
                                                        Game.sprites[i].getChildren()[j].setX(Game.sprites[i]
                                                            .getChildren()[j].getY()
                                                            + Game.sprites[i].getChildren()[j].getSpeed());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 31:
                                    // The hit mark on a kind-31 sprite is cleared every frame, so
                                    // it can be hit again on the next frame.
                                    Game.sprites[i]
                                        .setHit(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // -- ambient sprites --
                if (ambientSprites != null) {
                    for (int i = 0; i < ambientSprites.length; i++) {
                        if (ambientSprites[i] != null) {
                            ambientSprites[i]
                                .update();
                        }
                    }
                }

                updateMonster();

                // -- npc attacks against enemies --
                if (stage != 0 && !isDimmed()) {
                    updateEnemies();
                    useAutoAbilities();
                    if (npcs != null) {
                        // Only the npc at index cooldown attacks on a given frame. The outer
                        // switch limits this to the types listed below, and only those types also
                        // run runEnemyAttack and the category-28 check.
                        if (npcs[cooldown] != null) {
                            switch (npcs[cooldown].getType()) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    if (enemies != null) {
                                        for (int i = 0; i < enemies.length; i++) {
                                            if (enemies[i] != null) {
                                                if (enemies[i].isActive()) {
                                                    if (!enemies[i].hasFlag(5)) {
                                                        if (overlapsViewport(enemies[i])) {
                                                            // Enemies are skipped unless they are active, lack
                                                            // flag 5 and overlap the viewport.
                                                            switch (npcs[cooldown].getType()) {
                                                                case 1:
                                                                    // Type 1 hits on frames 24, 32, 40, 48 and 56, which
                                                                    // is every 8th frame from 24 up to 63, so five hits
                                                                    // in total.
                                                                    if (npcs[cooldown].getAnim()
                                                                        .getFrame() >= 24
                                                                        && npcs[cooldown].getAnim()
                                                                            .getFrame() <= 63
                                                                        && (npcs[cooldown].getAnim()
                                                                            .getFrame() - 24) % 8
                                                                            == 0) {
                                                                        // Every npc hit sets damage to calcDamage minus 50.
                                                                        // Only the third argument differs between attack
                                                                        // types: 2, 6, 4, 3 or 5.
                                                                        enemies[i]
                                                                            .setDamage(calcDamage(player,
                                                                                enemies[i], 2)
                                                                                - 50);
                                                                        enemies[i]
                                                                            .spawnEffect(31,
                                                                                player.getEffectSheet(),
                                                                                enemies[i].getX(),
                                                                                enemies[i].getY()
                                                                                    - (enemies[i].height >> 1));
                                                                        addHighlight(i);
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    // Types 2 and 17 hit through their active children.
                                                                    // Each enemy takes damage only once, while isHit is
                                                                    // clear.
                                                                    if (npcs[cooldown].getChildren() != null) {
                                                                        for (int j = 0; j < npcs[cooldown].getChildren().length; j++) {
                                                                            if (npcs[cooldown].getChildren()[j] != null) {
                                                                                if (npcs[cooldown].getChildren()[j]
                                                                                    .isActive()) {
                                                                                    if (enemies[i].collidesWith(npcs[cooldown]
                                                                                        .getChildren()[j])) {
                                                                                        if (!enemies[i].isHit()) {
                                                                                            enemies[i]
                                                                                                .setDamage(calcDamage(player,
                                                                                                    enemies[i], 6)
                                                                                                    - 50);
                                                                                            // The effect sits at the child's leading edge: x
                                                                                            // plus halfWidth when the child's direction is 2,
                                                                                            // otherwise x minus halfWidth. Its height is 20
                                                                                            // above the player's y.
                                                                                            enemies[i]
                                                                                                .spawnEffect(31,
                                                                                                    player.getEffectSheet(),
                                                                                                    npcs[cooldown]
                                                                                                        .getChildren()[j]
                                                                                                        .getX()
                                                                                                        + (npcs[cooldown]
                                                                                                            .getChildren()[j]
                                                                                                            .getDirection() == 2
                                                                                                            ? npcs[cooldown]
                                                                                                                .getChildren()[j]
                                                                                                                .halfWidth
                                                                                                            : -npcs[cooldown]
                                                                                                                .getChildren()[j]
                                                                                                                .halfWidth),
                                                                                                    player.getY() - 20);
                                                                                            enemies[i].setHit(true);
                                                                                            addHighlight(i);
                                                                                        } else if (!enemies[i].hasFlag(4)
                                                                                            && !enemies[i].hasFlag(5)) {
                                                                                            // An enemy that is already marked hit has its damage
                                                                                            // cleared instead, unless it has flag 4 or 5.
                                                                                            enemies[i].setDamage(0);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                case 3:
                                                                case 14:
                                                                case 15:
                                                                    // Types 3, 14 and 15 hit on body contact, and only
                                                                    // once while isHit is clear.
                                                                    if (npcs[cooldown].hitsSprite(enemies[i])) {
                                                                        if (!enemies[i].isHit()) {
                                                                            enemies[i]
                                                                                .setDamage(calcDamage(player,
                                                                                    enemies[i], 4)
                                                                                    - 50);
                                                                            // The effect depends on enemy kind. Effect 50 is
                                                                            // drawn 20 above the enemy, and effect 51 at half
                                                                            // the enemy's height. Other kinds get no effect.
                                                                            switch (enemies[i].getKind()) {
                                                                                case 1:
                                                                                case 4:
                                                                                case 5:
                                                                                case 6:
                                                                                case 10:
                                                                                case 11:
                                                                                case 13:
                                                                                    enemies[i]
                                                                                        .spawnEffect(50,
                                                                                            player.getEffectSheet(),
                                                                                            enemies[i].getX(),
                                                                                            enemies[i].getY() - 20);
                                                                                    break;
                                                                                case 2:
                                                                                case 3:
                                                                                case 7:
                                                                                case 8:
                                                                                case 9:
                                                                                case 12:
                                                                                case 14:
                                                                                    enemies[i]
                                                                                        .spawnEffect(51,
                                                                                            player.getEffectSheet(),
                                                                                            enemies[i].getX(),
                                                                                            enemies[i].getY()
                                                                                                - (enemies[i].height >> 1));
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }

                                                                            enemies[i].setHit(true);
                                                                            addHighlight(i);
                                                                        } else if (!enemies[i].hasFlag(4)
                                                                            && !enemies[i].hasFlag(5)) {
                                                                            enemies[i].setDamage(0);
                                                                        }
                                                                    }
                                                                    break;
                                                                case 4:
                                                                    // Type 4 does no damage. On frame 13 every enemy
                                                                    // that qualifies plays animation 6.
                                                                    if (npcs[cooldown].getAnim().getFrame()
                                                                        == 13) {
                                                                        enemies[i].playAnimation(6);
                                                                    }
                                                                    break;
                                                                case 12:
                                                                    if (npcs[cooldown].getAnim()
                                                                        .getFrame() >= 11
                                                                        && npcs[cooldown].getAnim()
                                                                            .getFrame() <= 40) {
                                                                        // Type 12 hits on frames 13, 23 and 33, where the
                                                                        // frame minus 11 leaves remainder 2 when divided by
                                                                        // 10, within frames 11 to 40.
                                                                        if ((npcs[cooldown].getAnim()
                                                                            .getFrame() - 11) % 10
                                                                            == 2) {
                                                                            enemies[i]
                                                                                .setDamage(calcDamage(player,
                                                                                    enemies[i], 3)
                                                                                    - 50);
                                                                            enemies[i]
                                                                                .spawnEffect(31,
                                                                                    player.getEffectSheet(),
                                                                                    enemies[i].getX(),
                                                                                    enemies[i].getY()
                                                                                        - (enemies[i].height >> 1));
                                                                            addHighlight(i);
                                                                        }
                                                                    }
                                                                    break;
                                                                case 17:
                                                                    if (npcs[cooldown].getChildren() != null) {
                                                                        for (int j = 0; j < npcs[cooldown].getChildren()
                                                                            .length; j++) {
                                                                            if (npcs[cooldown].getChildren()[j] != null) {
                                                                                if (npcs[cooldown].getChildren()[j]
                                                                                    .isActive()) {
                                                                                    if (enemies[i]
                                                                                        .collidesWith(npcs[cooldown]
                                                                                            .getChildren()[j])) {
                                                                                        if (!enemies[i].isHit()) {
                                                                                            enemies[i]
                                                                                                .setDamage(calcDamage(player,
                                                                                                    enemies[i], 5)
                                                                                                    - 50);
                                                                                            enemies[i]
                                                                                                .spawnEffect(31,
                                                                                                    player.getEffectSheet(),
                                                                                                    npcs[cooldown]
                                                                                                        .getChildren()[j]
                                                                                                        .getX()
                                                                                                        + (npcs[cooldown]
                                                                                                            .getChildren()[j]
                                                                                                            .getDirection() == 2
                                                                                                            ? npcs[cooldown]
                                                                                                                .getChildren()[j]
                                                                                                                .halfWidth
                                                                                                            : -npcs[cooldown]
                                                                                                                .getChildren()[j]
                                                                                                                .halfWidth),
                                                                                                    player.getY() - 20);
                                                                                            enemies[i].setHit(true);
                                                                                            addHighlight(i);
                                                                                        } else if (!enemies[i].hasFlag(4)
                                                                                            && !enemies[i].hasFlag(5)) {
                                                                                            enemies[i].setDamage(0);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    runEnemyAttack();
                                    if (Game.sprites != null) {
                                        for (int i = 0; i < Game.sprites.length; i++) {
                                            if (Game.sprites[i] != null) {
                                                if (Game.sprites[i].isActive()) {
                                                    if (Game.sprites[i].hasCategory(28)) {
                                                        if (!Game.sprites[i].hasMark(2)) {
                                                            // Only a category-17 npc's active children trigger
                                                            // category-28 pool sprites, and only those without
                                                            // mark 2.
                                                            if (npcs[cooldown].hasCategory(17)) {
                                                                if (npcs[cooldown]
                                                                    .getChildren() != null) {
                                                                    for (int j = 0; j < npcs[cooldown]
                                                                        .getChildren().length; j++) {
                                                                        if (npcs[cooldown].getChildren()[j] != null) {
                                                                            if (npcs[cooldown].getChildren()[j]
                                                                                .isActive()) {
                                                                                if (Game.sprites[i]
                                                                                    .collidesWith(npcs[cooldown]
                                                                                        .getChildren()[j])) {
                                                                                    Game.sprites[i]
                                                                                        .playAnimation(1);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    handleSpriteEvents();

                    resolveCollisions();
                }

                // -- pause timer --
                if (paused) {
                    // The pause ends on the 41st counted frame. frame is not reset here.
                    frame++;
                    if (frame > 40) {
                        setPaused(false);
                    }
                }

                updateActions();
                updateEffects();
                break;
            case 2:
                // In state 2, most modes first run runPhase while a respawn is pending and then
                // request state 1.
                switch (mode) {
                    case 1:
                        if (pendingRespawn) {
                            runPhase();
                        } else {
                            requestState(1);
                            applyPendingState();
                        }
                        break;
                    case 2:
                    case 8:
                        if (pendingRespawn) {
                            // Modes 2 and 8 wait until the menu's pending state is 10. Once it is,
                            // they apply the filters, run initHalf and clear the respawn flag, so
                            // the next frame takes the other branch.
                            if (game.menu.pendingState == 10) {
                                applyStateFilters();
                                initHalf();
                                pendingRespawn = false;
                            }
                        } else {
                            // When locked the mode goes to state 6, otherwise to state 5. In both
                            // cases the "lsel" music starts.
                            if (locked) {
                                requestState(6);
                            } else {
                                requestState(5);
                            }
                            applyPendingState();
                            GameScreen.playBgm("lsel");
                        }
                        break;
                    case 3:
                        if (pendingRespawn) {
                            runPhase();
                        } else {
                            requestState(1);
                            applyPendingState();
                        }
                        break;
                    case 4:
                        if (pendingRespawn) {
                            runPhase();
                        } else {
                            // Mode 4 requests no new state. It keeps clearing autoplay and the
                            // lock on every frame once no respawn is pending.
                            setAutoPlay(false);
                            setLocked(false);
                        }
                        break;
                    case 5:
                        if (pendingRespawn) {
                            runPhase();
                        } else {
                            requestState(1);
                            applyPendingState();
                        }
                        break;
                    case 6:
                        if (pendingRespawn) {
                            runPhase();
                        } else {
                            requestState(1);
                            applyPendingState();
                        }
                        break;
                    case 7:
                        if (pendingRespawn) {
                            // Mode 7 applies the filters but does not run initHalf.
                            if (game.menu.pendingState == 10) {
                                applyStateFilters();
                                pendingRespawn = false;
                            }
                        } else {
                            // This goes through the static GameScreen request and the screen's own
                            // applyPendingState, not this scene's methods.
                            GameScreen.requestState(2);
                            game.applyPendingState();
                            GameScreen.playBgm("cover");

                            // confirmed is cleared before item 42 opens, so the item opens only
                            // once.
                            if (confirmed) {
                                confirmed = false;
                                game.selectItem(42,
                                    true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                updatePlayer();
                break;
            default:
                break;
        }

        // Runs after the switch in every state, including states that do nothing else.
        updateElapsed();
    }

}
