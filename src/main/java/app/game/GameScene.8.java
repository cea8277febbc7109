package app.game;

import game.map.layer.Camera;
import engine.core.sprite.Actor;
import engine.core.sprite.Boss;
import engine.core.sprite.Hero;
import engine.core.state.Flags;
import app.text.Draw;

public final class GameScene {
    private Hero player;
    private Actor[] npcs;
    private Boss boss;
    private Boss[] bosses;
    public boolean loaded;
    private Camera map;
    public boolean dirty;
    private boolean bossActive;
    private boolean bossEngaged;
    private boolean dimmed;
    public static boolean running;
    private int[] scores;
    private boolean[] visited;
    private byte mode;
    private int speed = 1;
    public int difficulty;
    private int phase;
    private int delayTimer;
    public static int frameCount;
    private int counter;
    private int stage;
    private int colIndex;
    private int lastRow = -1;
    private int lastCol = -1;
    private int idleTicks;
    private GameScreen game;
    public byte[] saveData;
    public int mapWidth2;
    /**
     * Indexed by stage and subtracted from the level height in every floor and re-entry y computed
     * below, so it needs one entry per stage used in bossOffsets.
     */
    private static final int[] rowOffsets = {16, 16, 22, 9, 7, 12};
    /**
     * Row is the stage and column is colIndex. Stage must lie in 0..5 and colIndex inside that
     * row, and row 0 has a single entry. The floor line used below is level.height - 24 *
     * bossOffsets[stage][colIndex] - rowOffsets[stage]. For example, stage 1 with colIndex 1 and a
     * level height of 480 gives 480 - 168 - 16 = 296.
     */
    private static final int[][] bossOffsets = {{2}, {2, 7, 3, 3, 3}, {1, 2, 2, 2, 3}, {3, 2, 2, 2, 2}, {2, 2, 2, 2, 3}, {2, 2, 14, 2, 3}};
    private int[] xPositions;
    private String label;

    /**
     * Runs only while a boss fight is active and engaged, not dimmed, and a boss is set. Each kind
     * picks a new action only when the boss is not busy. A defeated boss counts idle ticks until
     * finishBossFight, and shared gravity, animation, shots and fragments are handled after the
     * kind switch.
     */
    private void updateMonster() {
        if (!bossActive) return;
        if (!bossEngaged) return;
        GameScene scene = this;
        if (dimmed) {
            return;
        }
        if (boss == null) return;
        switch (boss.getKind()) {
            case 5:
                if (boss.isAlive()) {
                    if (!boss.busy) {
                        // Within 70 of the player the close-range set is rolled; farther away, the
                        // ranged set. The thresholds 40 and 80 split the roll into three bands.
                        if (Math.abs(boss.getX() - player.getX()) <= 70) {
                            int r = Draw.random(99);
                            if (r < 40) boss.setAction(5);
                            else if (r >= 40 && r < 80) boss.setAction(7);
                            else boss.setAction(2);
                        } else {
                            int r = Draw.random(99);
                            if (r < 50) boss.setAction(8);
                            else if (r >= 50 && r < 80) boss.setAction(7);
                            else boss.setAction(2);
                        }
                    }
                    if (boss.isAction(2)) {
                        if (boss.getFacing() == 1) {
                            // The boss turns once its right side, less edgeOffset, has passed x 0.
                            // For example, halfWidth 30, edgeOffset 10 and x -21 gives -1, so it
                            // turns and is parked at x 30, fully inside. The mirrored test at the
                            // right edge uses the level width.
                            if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                boss.setAction(1);
                                boss.setFacing(2);
                                boss.setX(boss.halfWidth);
                            } else {
                                boss.setSpeedX(-10);
                            }
                        } else {
                            if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                boss.setAction(1);
                                boss.setFacing(1);
                                boss.setX(map.level.width - boss.halfWidth);
                            } else {
                                boss.setSpeedX(10);
                            }
                        }
                    } else if (boss.isAction(7)) {
                        if (boss.getFacing() == 1) {
                            if (boss.getAnimation().isDone()) {
                                boss.setAction(1);
                                boss.setFacing(2);
                                boss.setX(boss.halfWidth);
                            } else {
                                if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0)
                                    boss.getAnimation().setFrame(10);
                                else {
                                    // Frames 7 to 9 form a loop that keeps the boss moving, with 9
                                    // sent back to 7. Jumping to frame 10 at the edge leaves the
                                    // loop, so the animation can finish and the turn-around above
                                    // can happen.
                                    if (boss.getAnimation().getFrame() > 6 && boss.getAnimation().getFrame() < 10) boss.setSpeedX(-10);
                                    if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(7);
                                }
                            }
                        } else {
                            if (boss.getAnimation().isDone()) {
                                boss.setAction(1);
                                boss.setFacing(1);
                                boss.setX(map.level.width - boss.halfWidth);
                            } else {
                                if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width)
                                    boss.getAnimation().setFrame(10);
                                else {
                                    if (boss.getAnimation().getFrame() > 6 && boss.getAnimation().getFrame() < 10) boss.setSpeedX(10);
                                    if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(7);
                                }
                            }
                        }
                    } else if (boss.isAction(4)) {
                        if (boss.getAnimation().isDone()) {
                            if (boss.isAlive()) {
                                boss.setAlive(false);
                                // The reward is doubled while flag 4 is set, so a reward of 500
                                // scores 1000. The isAlive check makes this run once even if the
                                // finished animation is seen again.
                                player.addScore(boss.getReward() * (isFlagSet((byte) 4) ? 2 : 1));
                                // Kind 5 starts the idle count at 70 rather than 0. The next
                                // tick's increment to 71 passes the > 70 test, so finishBossFight
                                // runs almost at once. The other kinds wait 71 ticks.
                                idleTicks = 70;
                                startHold();
                            }
                        } else {
                            // Frame 1 checks the shared flag table and fires the player event.
                            // Frame 15 throws the boss up with -6, drifting 5 toward its facing
                            // side.
                            if (boss.getAnimation().getFrame() == 1) {
                                if (Flags.values[135] == 1) player.triggerEvent(58, 1);
                            } else if (boss.getAnimation().getFrame() == 15) {
                                boss.grounded = false;
                                boss.setSpeedX(boss.getFacing() == 2 ? 5 : -5);
                                boss.setSpeedY(-6);
                            }
                        }
                    }
                } else {
                    // a defeated boss waits a while before the fight is closed
                    idleTicks++;
                    if (idleTicks > 70) finishBossFight();
                }
                break;
            case 4:
                if (boss.isAlive()) {
                    if (!boss.busy) {
                        // This kind uses 100 as its close range and splits the close roll into
                        // four bands at 30, 60 and 90.
                        if (Math.abs(boss.getX() - player.getX()) <= 100) {
                            int r = Draw.random(99);
                            if (r < 30) boss.setAction(5);
                            else if (r >= 30 && r < 60) boss.setAction(6);
                            else if (r >= 60 && r < 90) boss.setAction(7);
                            else boss.setAction(2);
                        } else {
                            int r = Draw.random(99);
                            if (r < 40) boss.setAction(8);
                            else if (r >= 40 && r < 90) boss.setAction(7);
                            else boss.setAction(2);
                        }
                    }
                    if (boss.isAction(2)) {
                        if (boss.getFacing() == 1) {
                            if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                boss.setAction(1);
                                boss.setFacing(2);
                                boss.setX(boss.halfWidth);
                            } else {
                                boss.setSpeedX(-5);
                            }
                        } else {
                            if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                boss.setAction(1);
                                boss.setFacing(1);
                                boss.setX(map.level.width - boss.halfWidth);
                            } else {
                                boss.setSpeedX(5);
                            }
                        }
                    } else if (boss.isAction(7)) {
                        if (boss.getFacing() == 1) {
                            if (boss.getAnimation().isDone()) {
                                boss.setAction(1);
                                boss.setFacing(2);
                                boss.setX(boss.halfWidth);
                            } else {
                                // Frames 1 to 3 loop while moving, with 4 sent back to 1. Frame 9
                                // is where the animation goes once the edge is passed, so it can
                                // finish and turn the boss.
                                if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) boss.getAnimation().setFrame(9);
                                else {
                                    boss.setSpeedX(-10);
                                    if (boss.getAnimation().getFrame() == 4) boss.getAnimation().setFrame(1);
                                }
                            }
                        } else {
                            if (boss.getAnimation().isDone()) {
                                boss.setAction(1);
                                boss.setFacing(1);
                                boss.setX(map.level.width - boss.halfWidth);
                            } else {
                                if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) boss.getAnimation().setFrame(9);
                                else {
                                    boss.setSpeedX(10);
                                    if (boss.getAnimation().getFrame() == 4) boss.getAnimation().setFrame(1);
                                }
                            }
                        }
                    } else if (boss.isAction(8)) {
                        // The aim is chosen once, on frame 12. It is high only when the player's y
                        // is less than the boss's y minus 65; for example, boss y 200 puts the
                        // limit at 135.
                        if (boss.getAnimation().getFrame() == 12) {
                            if (player.getY() >= boss.getY() - 65) boss.setAimHigh(false);
                            else boss.setAimHigh(true);
                        }
                    } else if (boss.isAction(6)) {
                        if (boss.getSpeedY() < 0) {
                            if (boss.getAnimation().getFrame() > 2) boss.getAnimation().setFrame(2);
                        } else if (boss.getSpeedY() > 0) {
                            if (boss.getAnimation().getFrame() == 7) boss.getAnimation().setFrame(4);
                        } else {
                            // When the boss is at rest this break leaves the whole kind switch,
                            // not only this branch. The +4 and moveBoss below are then skipped,
                            // but the shared gravity, update and animate after the switch still
                            // run. Only frame 3 at zero vertical speed falls through to them.
                            if (boss.getAnimation().getFrame() == 3) {
                            } else break;
                        }
                        // This +4 comes on top of the +2 that the shared gravity below adds while
                        // the boss is not grounded.
                        boss.setSpeedY(boss.getSpeedY() + 4);
                        moveBoss(boss);
                    } else if (boss.isAction(4)) {
                        if (boss.getAnimation().isDone()) {
                            if (boss.isAlive()) {
                                boss.setAlive(false);
                                // The defeated boss is moved to 120 past the current scroll on the
                                // floor line, and the idle count restarts from 0 for the wait
                                // below.
                                boss.setPosition(map.getScrollX() + 120, map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]);
                                player.addScore(boss.getReward() * (isFlagSet((byte) 4) ? 2 : 1));
                                idleTicks = 0;
                            }
                        } else {
                            if (boss.getAnimation().getFrame() == 1) {
                                if (Flags.values[130] == 1) player.triggerEvent(56, 1);
                            } else if (boss.getAnimation().getFrame() == 2) {
                                boss.grounded = false;
                                boss.setSpeedX(boss.getFacing() == 2 ? -1 : 1);
                                boss.setSpeedY(-6);
                            } else if (boss.getAnimation().getFrame() == 5)
                                boss.setY(boss.getY() - 30);
                        }
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 70) finishBossFight();
                }
                break;
            case 3:
                if (boss.isAlive()) {
                    // This kind ignores the distance to the player and only rolls.
                    if (!boss.busy) {
                        int r = Draw.random(99);
                        if (r < 30) boss.setAction(5);
                        else if (r >= 30 && r < 70) boss.setAction(7);
                        else boss.setAction(8);
                    }
                    switch (boss.getAction()) {
                        case 5:
                            switch (boss.getFacing()) {
                                case 1:
                                    boss.setSpeedX(-6);
                                    if (boss.getAnimation().getFrame() < 8) boss.setSpeedY(boss.getSpeedY() + 4);
                                    else if (boss.getAnimation().getFrame() == 66) {
                                        boss.setFacing(2);
                                        boss.setX(-70);
                                        boss.setY(map.level.height - 192 - rowOffsets[stage]);
                                        boss.setSpeedY(0);
                                    } else {
                                        boss.setSpeedY(0);
                                    }
                                    break;
                                case 2:
                                    boss.setSpeedX(6);
                                    if (boss.getAnimation().getFrame() < 8) boss.setSpeedY(boss.getSpeedY() + 4);
                                    else if (boss.getAnimation().getFrame() == 66) {
                                        boss.setFacing(1);
                                        boss.setX(map.level.width + 70);
                                        boss.setY(map.level.height - 192 - rowOffsets[stage]);
                                        boss.setSpeedY(0);
                                    } else {
                                        boss.setSpeedY(0);
                                    }
                                    break;
                            }
                            break;
                        case 7:
                            switch (boss.getFacing()) {
                                case 1:
                                    boss.setSpeedX(-6);
                                    if (boss.getAnimation().getFrame() < 8) boss.setSpeedY(boss.getSpeedY() + 4);
                                    else if (boss.getAnimation().getFrame() > 27 && boss.getAnimation().getFrame() < 36) {
                                        // The jump starts at -32 on frame 28, and 4 is added on
                                        // each frame through 35. That gives -32, -28, ... -4,
                                        // about 144 upward in total, before the shared gravity
                                        // below. Frame 36 falls into the last branch and zeroes
                                        // the speed.
                                        if (boss.getAnimation().getFrame() == 28) boss.setSpeedY(-32);
                                        else boss.setSpeedY(boss.getSpeedY() + 4);
                                    } else if (boss.getAnimation().getFrame() == 66) {
                                        boss.setFacing(2);
                                        boss.setX(-70);
                                        boss.setSpeedY(0);
                                    } else boss.setSpeedY(0);
                                    break;
                                case 2:
                                    boss.setSpeedX(6);
                                    if (boss.getAnimation().getFrame() < 8) boss.setSpeedY(boss.getSpeedY() + 4);
                                    else if (boss.getAnimation().getFrame() > 27 && boss.getAnimation().getFrame() < 36) {
                                        if (boss.getAnimation().getFrame() == 28) boss.setSpeedY(-32);
                                        else boss.setSpeedY(boss.getSpeedY() + 4);
                                    } else if (boss.getAnimation().getFrame() == 66) {
                                        boss.setFacing(1);
                                        boss.setX(map.level.width + 70);
                                        boss.setSpeedY(0);
                                    } else boss.setSpeedY(0);
                                    break;
                            }
                            break;
                        case 4:
                            if (boss.getAnimation().isDone()) {
                                if (boss.isAlive()) {
                                    boss.setAlive(false);
                                    boss.setPosition(map.getScrollX() + 120, map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]);
                                    player.addScore(boss.getReward() * (isFlagSet((byte) 4) ? 2 : 1));
                                    idleTicks = 0;
                                }
                            } else {
                                // Frames 1 and 2 hold the boss still. From frame 3 it drops at a
                                // fixed speed instead of accelerating.
                                if (boss.getAnimation().getFrame() == 1) {
                                    if (Flags.values[123] == 1) player.triggerEvent(54, 1);
                                }
                                if (boss.getAnimation().getFrame() >= 3) {
                                    boss.setSpeedY(4);
                                    // The boss falls at a constant 4 until its next step would
                                    // reach the floor line, then it is snapped onto that line. The
                                    // first landing jumps to frame 13 and calls setOverlay once;
                                    // while still airborne, frame 12 loops back to 8.
                                    if (boss.getY() + boss.getSpeedY() >= map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]) {
                                        boss.setY(map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]);
                                        boss.setSpeedY(0);
                                        if (boss.getAnimation().getFrame() < 13) {
                                            boss.getAnimation().setFrame(13);
                                            setOverlay(5, 5);
                                        }
                                    } else {
                                        if (boss.getAnimation().getFrame() == 12) boss.getAnimation().setFrame(8);
                                    }
                                } else {
                                    boss.setSpeedX(0);
                                    boss.setSpeedY(0);
                                }
                            }
                            break;
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 70) finishBossFight();
                }
                break;
            case 2:
                if (boss.isAlive()) {
                    if (!boss.busy) {
                        // Facing 1 moves toward negative x. A player more than 15 behind the boss
                        // starts action 2 instead of an attack.
                        if (boss.getFacing() == 1) {
                            if (player.getX() - boss.getX() > 15) boss.setAction(2);
                        } else {
                            if (boss.getX() - player.getX() > 15) boss.setAction(2);
                        }
                        // A turn already chosen above is kept; the distance roll only runs when no
                        // turn was picked.
                        if (!boss.isAction(2)) {
                            if (Math.abs(boss.getX() - player.getX()) <= 120) {
                                int r = Draw.random(99);
                                if (r < 60) boss.setAction(5);
                                else if (r >= 60 && r < 90) boss.setAction(8);
                                else boss.setAction(2);
                            } else {
                                int r = Draw.random(99);
                                if (r < 50) boss.setAction(6);
                                else if (r >= 50 && r < 90) boss.setAction(8);
                                else boss.setAction(2);
                            }
                        }
                    }
                    switch (boss.getAction()) {
                        case 6:
                            switch (boss.getFacing()) {
                                case 1:
                                    if (boss.getAnimation().isDone()) boss.setAction(1);
                                    else if (boss.getAnimation().getFrame() <= 9 && boss.getAnimation().getFrame() >= 8) {
                                        if (boss.isTracking()) {
                                            if (Math.abs(boss.getX() - player.getX()) <= 80) {
                                                boss.getAnimation().setFrame(10);
                                                if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                                    boss.setFacing(2);
                                                    boss.setX(boss.halfWidth);
                                                } else {
                                                    if (player.getX() > boss.getX()) boss.setFacing(2);
                                                }
                                            } else {
                                                if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(8);
                                                if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                                    boss.setFacing(2);
                                                    boss.setX(boss.halfWidth);
                                                } else boss.setSpeedX(-10);
                                            }
                                        } else {
                                            if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(8);
                                            if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                                boss.setFacing(2);
                                                boss.setX(boss.halfWidth);
                                            } else boss.setSpeedX(-10);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (boss.getAnimation().isDone()) boss.setAction(1);
                                    else if (boss.getAnimation().getFrame() <= 9 && boss.getAnimation().getFrame() >= 8) {
                                        if (boss.isTracking()) {
                                            if (Math.abs(boss.getX() - player.getX()) <= 80) {
                                                boss.getAnimation().setFrame(10);
                                                if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                                    boss.setFacing(1);
                                                    boss.setX(map.level.width - boss.halfWidth);
                                                } else {
                                                    if (player.getX() < boss.getX()) boss.setFacing(1);
                                                }
                                            } else {
                                                if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(8);
                                                if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                                    boss.setFacing(1);
                                                    boss.setX(map.level.width - boss.halfWidth);
                                                } else boss.setSpeedX(10);
                                            }
                                        } else {
                                            if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(8);
                                            if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                                boss.setFacing(1);
                                                boss.setX(map.level.width - boss.halfWidth);
                                            } else boss.setSpeedX(10);
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            switch (boss.getFacing()) {
                                case 1:
                                    if (boss.getAnimation().isDone()) boss.setAction(1);
                                    else if (boss.getAnimation().getFrame() <= 9 && boss.getAnimation().getFrame() >= 8) {
                                        if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                            boss.getAnimation().setFrame(10);
                                            boss.setFacing(2);
                                            boss.setX(boss.halfWidth);
                                        } else {
                                            boss.setSpeedX(-10);
                                            if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(8);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (boss.getAnimation().isDone()) boss.setAction(1);
                                    else if (boss.getAnimation().getFrame() <= 9 && boss.getAnimation().getFrame() >= 8) {
                                        if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                            boss.getAnimation().setFrame(10);
                                            boss.setFacing(1);
                                            boss.setX(map.level.width - boss.halfWidth);
                                        } else {
                                            boss.setSpeedX(10);
                                            if (boss.getAnimation().getFrame() == 9) boss.getAnimation().setFrame(8);
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            if (boss.getAnimation().isDone()) {
                                if (boss.isAlive()) {
                                    boss.setAlive(false);
                                    boss.setPosition(map.getScrollX() + 120, map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]);
                                    player.addScore(boss.getReward() * (isFlagSet((byte) 4) ? 2 : 1));
                                    idleTicks = 0;
                                }
                            } else {
                                if (boss.getAnimation().getFrame() == 1) {
                                    if (Flags.values[117] == 1) player.triggerEvent(52, 1);
                                }
                            }
                            break;
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 70) finishBossFight();
                }
                break;
            case 1:
                if (boss.isAlive()) {
                    if (!boss.busy) {
                        if (boss.getFacing() == 1) {
                            if (player.getX() - boss.getX() > 15) boss.setAction(2);
                        } else {
                            if (boss.getX() - player.getX() > 15) boss.setAction(2);
                        }
                        if (!boss.isAction(2)) {
                            if (Math.abs(boss.getX() - player.getX()) <= 75) {
                                int r = Draw.random(99);
                                if (r < 40) boss.setAction(5);
                                else if (r >= 40 && r < 80) boss.setAction(6);
                                else boss.setAction(2);
                            } else {
                                // Far from the player, the roll below 20 starts action 2; anything
                                // else starts action 8.
                                if (Draw.random(99) < 20) boss.setAction(2);
                                else boss.setAction(8);
                            }
                        }
                    }
                    if (boss.isAction(2)) {
                        if (boss.getFacing() == 1) {
                            if (boss.getX() + boss.halfWidth - boss.edgeOffset < 0) {
                                boss.setAction(1);
                                boss.setFacing(2);
                                boss.setX(boss.halfWidth);
                            } else {
                                boss.setSpeedX(-10);
                            }
                        } else {
                            if (boss.getX() - boss.halfWidth + boss.edgeOffset > map.level.width) {
                                boss.setAction(1);
                                boss.setFacing(1);
                                boss.setX(map.level.width - boss.halfWidth);
                            } else {
                                boss.setSpeedX(10);
                            }
                        }
                    } else if (boss.isAction(4)) {
                        if (boss.getAnimation().isDone()) {
                            if (boss.isAlive()) {
                                boss.setAlive(false);
                                boss.setPosition(map.getScrollX() + 120, map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]);
                                player.addScore(boss.getReward() * (isFlagSet((byte) 4) ? 2 : 1));
                                idleTicks = 0;
                            }
                        } else {
                            if (boss.getAnimation().getFrame() == 1) {
                                if (Flags.values[109] == 1) player.triggerEvent(49, 1);
                            } else if (boss.getAnimation().getFrame() == 2) {
                                boss.grounded = false;
                                boss.setSpeedX(boss.getFacing() == 2 ? -1 : 1);
                                boss.setSpeedY(-6);
                            } else if (boss.getAnimation().getFrame() == 5)
                                boss.setY(boss.getY() - 30);
                        }
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 70) finishBossFight();
                }
                break;
        }
        // gravity while airborne
        if (!boss.grounded) {
            boss.setSpeedY(boss.getSpeedY() + 2);
            // The speed still grows while flag 5 is set; only the move is held back.
            if (!boss.hasFlag(5)) moveBoss(boss);
        }
        boss.update();
        boss.animate();
        if (boss.getShots() != null) {
            for (int i = 0; i < boss.getShots().length; i++) {
                if (boss.getShots()[i] != null && boss.getShots()[i].isAlive()) {
                    // kind 6 falls until it lands and is only animated once it has landed
                    if (boss.getShots()[i].getKind() == 6) {
                        // A frame above 4 means the shot has already landed. The continue also
                        // skips animate() at the end of the loop, so a kind 6 shot is animated
                        // only on the tick it lands; other kinds are animated every tick.
                        if (boss.getShots()[i].getAnimation().getFrame() > 4) {
                            continue;
                        }
                        boss.getShots()[i].setSpeedY(boss.getShots()[i].getSpeedY() + 4);
                        // The shot keeps falling while its next step stays at or above the floor
                        // line. When it would cross, the shot is snapped onto the line, stopped,
                        // and switched to frame 5.
                        if (boss.getShots()[i].getY() + boss.getShots()[i].getSpeedY() <= map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]) {
                            continue;
                        }
                        boss.getShots()[i].setY(map.level.height - 24 * bossOffsets[stage][colIndex] - rowOffsets[stage]);
                        boss.getShots()[i].setSpeedY(0);
                        boss.getShots()[i].getAnimation().setFrame(5);
                    }
                    boss.getShots()[i].animate();
                }
            }
        }
        if (boss.getFragments() != null) {
            for (int i = 0; i < boss.getFragments().length; i++) {
                if (boss.getFragments()[i] != null && boss.getFragments()[i].isAlive() && !boss.getFragments()[i].grounded) {
                    // Gravity adds 4 per tick. After moveBoss the speed is also added straight to
                    // the position here.
                    boss.getFragments()[i].setSpeedY(boss.getFragments()[i].getSpeedY() + 4);
                    moveBoss(boss.getFragments()[i]);
                    boss.getFragments()[i].setX(boss.getFragments()[i].getX() + boss.getFragments()[i].getSpeedX());
                    boss.getFragments()[i].setY(boss.getFragments()[i].getY() + boss.getFragments()[i].getSpeedY());
                }
            }
        }
    }

    /**
     * Runs only while game.busy is set. Each actor with a running hit timer is held on its hit
     * frame while paused and counted down. When a timer reaches 0, the pause is cleared and
     * game.resetSub is called, once per actor that expires in the same tick.
     */
    private void updateEffects() {
        if (!game.busy) return;
        if (player.hitTimer > 0) {
            if (player.hitPaused) {
                // The frame is forced every tick, so the animation cannot move on until the timer
                // runs out. For example, a timer of 3 pins it for three ticks.
                player.getAnimation().setFrame(player.hitFrame);
            }
            player.hitTimer--;
            if (player.hitTimer == 0) {
                player.hitPaused = false;
                game.resetSub();
            }
        }
        if (bosses != null) {
            for (int i = 0; i < bosses.length; i++) {
                if (bosses[i] != null) {
                    if (bosses[i].hitTimer > 0) {
                        if (bosses[i].hitPaused) {
                            bosses[i].getAnimation().setFrame(bosses[i].hitFrame);
                        }
                        bosses[i].hitTimer--;
                        if (bosses[i].hitTimer == 0) {
                            // A boss whose hit pause ends is sent back to action 1, so its next
                            // update picks a fresh action.
                            bosses[i].setAction(1);
                            bosses[i].hitPaused = false;
                            game.resetSub();
                        }
                    }
                    // Bosses are updated every tick whether or not a hit timer is running.
                    bosses[i].update();
                }
            }
        }
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i] != null && npcs[i].hitTimer > 0) {
                    // During the hit timer the NPC keeps drifting by its speed even though its
                    // frame is pinned.
                    npcs[i].setX(npcs[i].getX() + npcs[i].getSpeedX());
                    npcs[i].setY(npcs[i].getY() + npcs[i].getSpeedY());
                    if (npcs[i].hitPaused) {
                        npcs[i].getAnimation().setFrame(npcs[i].hitFrame);
                    }
                    npcs[i].hitTimer--;
                    if (npcs[i].hitTimer == 0) {
                        npcs[i].hitPaused = false;
                        game.resetSub();
                    }
                }
            }
        }
    }
}
