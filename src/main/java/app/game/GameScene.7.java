package app.game;

import game.core.data.Flags;
import game.core.entity.Actor;
import game.core.entity.Hero;
import game.core.entity.Npc;
import app.text.Draw;
import app.text.ScrollText;
import game.core.world.map.LevelMap;

/**
 * Scene-level game state: the hero, npcs, map and trigger bookkeeping. updatePlayer drives the
 * hero once per frame.
 */
public final class GameScene
{
    private int lastCol = -1;
    private int lastRow = -1;
    private GameController game;
    private byte subState;
    public static boolean active2;
    private boolean locked;
    public int mapWidth2;
    private int baseValue;
    public boolean dirty;
    private int[ ] xPositions;
    private int[ ] yPositions;
    public static int frameCount;
    private int[ ] hitCounts;
    private int[ ] slotValues;
    private boolean[ ] visited;
    private boolean finished;
    private boolean paused;
    private int mode;
    private int speed = 1;
    private int attackCount;
    private int stage;
    private int colIndex;
    private int choice;
    private int activeIndex;
    private int timer;
    private int delay;
    private int step;
    private boolean autoMode;
    private boolean animating2;
    private boolean canAct = true;
    public int flags;
    public byte[ ] saveData;
    private Npc[ ] npcs;
    private LevelMap map;
    public ScrollText canvas;
    public int selectedIndex;
    private Hero player;
    private boolean bossActive;
    private boolean dimmed;
    /**
     * -1 means no boss actor is latched. The first match in updatePlayer stores its index in
     * Game.actors.
     */
    private int bossIndex = -1;
    private int cooldown;
    private boolean checkedOut = false;
    public boolean loaded;
    public int count = 0;

    /**
     * Per-frame hero update in fixed order. It runs the state machine and animation first, then
     * view clamping and actor push-out, then position commit. Last come the exit, fall, boss and
     * trigger checks, each of which may end the frame early. Nothing runs while dimmed.
     */
    private void updatePlayer()
    {
        if (dimmed) return;
        switch (player.getState())
        {
            case 1:
                if (player.isIdleExpired() && (game.busy == false))
                {
                    player.setState(20);
                }
                // npcs is indexed by cooldown itself, so this only looks at npcs[2]. Its frame 16
                // throws the hero into state 16 with an upward speed of 5.
                if ((cooldown == 2) && (npcs[cooldown] != null) && (npcs[cooldown].getAnimation().getFrame() == 16))
                {
                    player.setState(16);
                    player.setVelocityY(-5);
                }
                break;

            case 3:
                if (player.onGround)
                {
                    player.setState(1);
                } else
                {
                    // Hovering cancels gravity for exactly one frame and then clears itself.
                    // Otherwise vertical speed grows by 4 per frame.
                    if (player.isHovering() == true)
                    {
                        player.setHovering(false);
                    } else
                    {
                        player.setVelocityY(player.getVelocityY() + 4);
                    }
                    // Falling frame by vertical speed: below -15 gives 0, -15 to -1 gives 1, 0 to
                    // 14 gives 2, and 15 or more gives 3. A jump at -20 shows frame 0, and two
                    // frames later at -12 it shows frame 1.
                    if (player.getVelocityY() < -15)
                    {
                        player.getAnimation().setFrame(0x00);
                    } else if ((player.getVelocityY() < 0) && (player.getVelocityY() >= -15))
                    {
                        player.getAnimation().setFrame(0x01);
                    } else if ((player.getVelocityY() >= 0) && (player.getVelocityY() < 15))
                    {
                        player.getAnimation().setFrame(0x02);
                    } else
                    {
                        player.getAnimation().setFrame(0x03);
                    }
                    moveHero(player);
                }
                break;

            case 4:
                if (player.onGround)
                {
                    player.setState(1);
                } else
                {
                    // checkedOut grants one rebound to -16 once the hero falls faster than 4, then
                    // clears so it cannot repeat in the same fall.
                    if ((checkedOut == true) && (player.getVelocityY() > 4))
                    {
                        player.setVelocityY(-16);
                        checkedOut = false;
                    } else if (player.isHovering() == true)
                    {
                        player.setHovering(false);
                    } else
                    {
                        player.setVelocityY(player.getVelocityY() + 4);
                    }
                    // Five buckets here, with -15 to -9 as frame 1 and -8 to -1 as frame 2. Speed
                    // 0 to 14 gives frame 3, and 15 or more gives frame 4.
                    if (player.getVelocityY() < -15)
                    {
                        player.getAnimation().setFrame(0x00);
                    } else if ((player.getVelocityY() < -8) && (player.getVelocityY() >= -15))
                    {
                        player.getAnimation().setFrame(0x01);
                    } else if ((player.getVelocityY() < 0) && (player.getVelocityY() >= -8))
                    {
                        player.getAnimation().setFrame(0x02);
                    } else if ((player.getVelocityY() >= 0) && (player.getVelocityY() < 15))
                    {
                        player.getAnimation().setFrame(0x03);
                    } else
                    {
                        player.getAnimation().setFrame(0x04);
                    }
                    moveHero(player);
                }
                break;

            case 5:
                if (player.getAnimation().isFinished() == true)
                {
                    player.setState(1);
                } else if (player.getAnimation().getFrame() == 0x06)
                {
                    player.getAnimation().setFrame(0x02);
                }
                break;

            case 6:
                if (player.getAnimation().isFinished())
                {
                    player.setState(1);
                } else if (player.getAnimation().getFrame() == 0x01)
                {
                    player.setStateAt(2, player.getStateParam(), player.getX(), player.getY());
                    initNpc(cooldown);
                }
                break;

            case 8:
                // Hold time drains by 2 per frame and is clamped at 0. On expiry the frame is
                // forced to 2 so the release part plays.
                if (player.holding)
                {
                    player.setHoldTime(player.getHoldTime() - 2);
                    if (player.getHoldTime() <= 0)
                    {
                        player.setHoldTime(0);
                        player.holding = false;
                        player.getAnimation().setFrame(0x02);
                    }
                }
                // While still holding, frame 2 rewinds to 0, which keeps frames 0 and 1 looping.
                // After release the animation runs on and ends in the falling state.
                if (player.getAnimation().getFrame() == 0x02)
                {
                    if (player.holding)
                    {
                        player.getAnimation().setFrame(0x00);
                    }
                } else if (player.getAnimation().isFinished())
                {
                    player.setState(3);
                }
                moveHero(player);
                break;

            case 9:
                if (isDefeated(player) == false)
                {
                    // animating2 is set before the branch, so the sound, velocity reset and state
                    // choice run only on the first such frame. That holds as long as the flag
                    // stays true, even when a busy game skips event 13.
                    if (animating2 == false)
                    {
                        GameController.stopBgm();
                        GameController.playOnce("lose");
                        animating2 = true;
                        player.setVelocityX(0x00);
                        player.setVelocityY(0x00);

                        // Only a stage 4 boss defeat with flag 14 still zero goes to event 13.
                        // Every other defeat requests state 8 and applies it at once.
                        if ((bossActive == true) && (stage == 4) && (Flags.values[14] == 0))
                        {
                            if (game.busy == false)
                            {
                                player.setDirection(2);
                                game.startEvent(13, true);
                            }
                        } else
                        {
                            requestState(8);
                            applyPendingState();
                        }
                    }
                } else
                {
                    // After defeat the hero keeps sinking with gravity 2, which is half the
                    // airborne value of 4.
                    player.setVelocityY(player.getVelocityY() + 2);
                }
                break;

            case 10:
                if (player.onGround)
                {
                    player.setVelocityX(0);
                    player.setVelocityY(0);

                    if (player.getAnimation().isFinished() == true)
                    {
                        player.setState(1);
                    }
                } else
                {
                    if (player.getAnimation().isFinished() == true)
                    {
                        player.setState(3);
                    }
                    player.setVelocityY(player.getVelocityY() + 2);
                    moveHero(player);
                }
                break;

            case 11:
                if (player.getAnimation().isFinished() == true)
                {
                    // Combo chain: state 11 moves to 12 on step 2, 12 to 13 on step 3, 13 to 14 on
                    // step 4, and 14 to 15 on step 5. A missing step ends the combo.
                    if (player.hasComboStep(0x02))
                    {
                        player.setState(12);
                    } else if (player.onGround)
                    {
                        player.setState(1);
                    } else
                    {
                        player.setState(3);
                    }
                }
                if (player.onGround == false)
                {
                    player.setVelocityY(player.getVelocityY() + 4);
                    moveHero(player);
                }
                break;

            case 12:
                if (player.getAnimation().isFinished())
                {
                    if (player.hasComboStep(0x03) == true)
                    {
                        player.setState(13);
                    } else
                    {
                        player.setState(1);
                    }
                }
                break;

            case 13:
                if (player.getAnimation().isFinished() == true)
                {
                    if (player.hasComboStep(0x04) == true)
                    {
                        player.setState(14);
                        switch (player.getWeapon())
                        {
                            case 0:
                                player.setVelocityY(-10);
                                break;
                            case 1:
                                // When the tile at the hero's anchor is not a passable kind, the
                                // combo ends in the falling state with zero vertical speed, not in
                                // the next attack.
                                if (isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false)
                                {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                } else
                                {
                                    player.setVelocityY(-20);
                                    player.onGround = false;
                                }
                                break;
                        }
                    } else
                    {
                        switch (player.getWeapon())
                        {
                            case 0:
                                player.setState(3);
                                break;

                            case 1:
                                if (isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false)
                                {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                } else
                                {
                                    player.setState(1);
                                }
                                break;

                            case 2:
                                player.setState(1);
                                break;
                        }
                        // Ending a combo clears comboActive and shifts X back by the combo offset.
                        // Both must happen on every exit path from states 13 and 14.
                        player.comboActive = false;
                        player.shiftX(-player.getComboOffset());
                    }
                } else
                {
                    switch (player.getWeapon())
                    {
                        case 0:
                            if (player.getAnimation().getFrame() < 6)
                            {
                                // Direction 2 takes positive X speed and any other direction
                                // negative. This sign rule holds throughout unless a case states
                                // otherwise.
                                if (player.getDirection() == 2)
                                {
                                    player.setVelocityX(0x05);
                                } else
                                {
                                    player.setVelocityX(-5);
                                }
                                if (isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false)
                                {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                }
                                // This break leaves the weapon switch, not just the if, so
                                // moveHero is not called on frames 0 to 5. Those frames only set
                                // the horizontal speed and check the tile.
                                break;
                            }
                            // Frame 6 launches the hero upward at -20 and marks him airborne.
                            // Later frames add gravity of 4.
                            if (player.getAnimation().getFrame() == 6)
                            {
                                player.setVelocityY(-20);
                                player.onGround = false;
                            } else
                            {
                                player.setVelocityY(player.getVelocityY() + 4);
                            }
                            moveHero(player);
                            break;

                        case 1:
                            switch (player.getAnimation().getFrame())
                            {
                                case 0x01:
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(0x0A);
                                    } else
                                    {
                                        player.setVelocityX(-10);
                                    }
                                    player.setVelocityY(-10);
                                    player.onGround = false;
                                    break;

                                case 0x02:
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(0x05);
                                    } else
                                    {
                                        player.setVelocityX(-5);
                                    }
                                // Frame 2 has no break and falls through into frame 3, so it also
                                // gets a vertical speed of 5 after its horizontal speed is set.
                                case 0x03:
                                    player.setVelocityY(5);
                                    break;
                            }
                            if (player.onGround)
                            {
                                player.setVelocityX(0);
                                player.setVelocityY(0);
                            } else
                            {
                                moveHero(player);
                            }
                            break;
                    }
                }
                break;

            case 14:
                if (player.getAnimation().isFinished() == true)
                {
                    if (player.hasComboStep(0x05) == true)
                    {
                        player.setState(15);
                        switch (player.getWeapon())
                        {
                            case 0:
                                if (isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == true)
                                {
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(0x05);
                                    } else
                                    {
                                        player.setVelocityX(-5);
                                    }
                                    player.setVelocityY(-8);
                                    player.onGround = false;
                                    moveHero(player);
                                } else
                                {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                }
                                break;

                            case 1:
                                player.setVelocityY(-10);
                                player.onGround = false;
                                break;
                        }
                    } else
                    {
                        switch (player.getWeapon())
                        {
                            case 0:
                                if (isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false)
                                {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                } else
                                {
                                    player.setState(1);
                                }
                                break;

                            case 1:
                                player.setState(3);
                                moveHero(player);
                                break;

                            case 2:
                                player.setState(1);
                                break;
                        }
                        player.comboActive = false;
                        player.shiftX(-player.getComboOffset());
                    }
                } else
                {
                    switch (player.getWeapon())
                    {
                        case 0:
                            switch (player.getAnimation().getFrame())
                            {
                                case 0x01:
                                    player.setVelocityY(-5);
                                    break;

                                case 0x02:
                                    // 0x28 is 40 and 0x14 is 20, fast downward speeds for the slam
                                    // frames.
                                    player.setVelocityY(0x28);
                                    break;

                                case 0x03:
                                    // Frames 3, 4 and default move against the facing, so
                                    // direction 2 gets negative X here. This is the opposite of
                                    // the forward dash.
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(-10);
                                    } else
                                    {
                                        player.setVelocityX(0x0A);
                                    }
                                    player.setVelocityY(-20);
                                    break;

                                case 0x04:
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(-10);
                                    } else
                                    {
                                        player.setVelocityX(0x0A);
                                    }
                                    player.setVelocityY(0x14);
                                    break;

                                default:
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(-5);
                                    } else
                                    {
                                        player.setVelocityX(0x05);
                                    }
                                    player.setVelocityY(player.getVelocityY() + 0x06);
                                    break;
                            }
                            moveHero(player);
                            break;

                        case 1:
                            switch (player.getAnimation().getFrame())
                            {
                                case 0x01:
                                    player.setVelocityY(-10);
                                    break;

                                case 0x03:
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(0x0A);
                                    } else
                                    {
                                        player.setVelocityX(-10);
                                    }
                                // Frame 3 falls through into frame 6, so it sets the horizontal
                                // speed and then a vertical speed of 10.
                                case 0x06:
                                    player.setVelocityY(10);
                                    break;

                                case 0x04:
                                case 0x05:
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(0x05);
                                    } else
                                    {
                                        player.setVelocityX(-5);
                                    }
                                    break;
                            }
                            if (player.onGround)
                            {
                                player.setVelocityX(0);
                                player.setVelocityY(0);
                            } else
                            {
                                moveHero(player);
                            }
                            break;
                    }
                }
                break;

            case 15:
                if (player.getAnimation().isFinished() == true)
                {
                    if (isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false)
                    {
                        player.setState(3);
                        player.setVelocityY(0);
                    } else
                    {
                        player.setState(1);
                    }
                } else
                {
                    switch (player.getWeapon())
                    {
                        case 0:
                            // For weapon 0 only frames 8 to 11 drop the hero on a tile that is not
                            // passable. Earlier frames keep moving.
                            if ((isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false) && (player.getAnimation().getFrame() >= 8) && (player.getAnimation().getFrame() <= 11))
                            {
                                player.setState(3);
                                player.setVelocityY(5);
                            } else
                            {
                                // Frame 11 hops backward with -10 vertical speed. Frames before 11
                                // creep forward at 5.
                                if (player.getAnimation().getFrame() == 11)
                                {
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(-10);
                                    } else
                                    {
                                        player.setVelocityX(0x0A);
                                    }
                                    player.setVelocityY(-10);
                                    player.onGround = false;
                                } else if (player.getAnimation().getFrame() < 11)
                                {
                                    if (player.getDirection() == 2)
                                    {
                                        player.setVelocityX(0x05);
                                    } else
                                    {
                                        player.setVelocityX(-5);
                                    }
                                }
                                if (player.onGround == false)
                                {
                                    player.setVelocityY(player.getVelocityY() + 4);
                                    moveHero(player);
                                }
                            }
                            break;

                        case 1:
                            if ((isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false) && (player.getAnimation().getFrame() == 11))
                            {
                                player.setState(3);
                                player.setVelocityY(5);
                            } else
                            {
                                switch (player.getAnimation().getFrame())
                                {
                                    case 0x01:
                                        player.setVelocityY(-5);
                                        break;

                                    case 0x02:
                                    case 0x03:
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(0x0A);
                                        } else
                                        {
                                            player.setVelocityX(-10);
                                        }
                                        player.setVelocityY(10);
                                        break;

                                    case 0x04:
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(0x05);
                                        } else
                                        {
                                            player.setVelocityX(-5);
                                        }
                                        player.setVelocityY(5);
                                        break;

                                    case 0x0C:
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(-5);
                                        } else
                                        {
                                            player.setVelocityX(0x05);
                                        }
                                        player.setVelocityY(-10);
                                        player.onGround = false;
                                        break;

                                    case 0x0D:
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(-10);
                                        } else
                                        {
                                            player.setVelocityX(0x0A);
                                        }
                                        player.setVelocityY(-10);
                                        break;

                                    case 0x0E:
                                    case 0x0F:
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(-10);
                                        } else
                                        {
                                            player.setVelocityX(0x0A);
                                        }
                                        player.setVelocityY(10);
                                        break;
                                }
                                if (player.onGround == true)
                                {
                                    player.setVelocityX(0);
                                    player.setVelocityY(0);
                                } else
                                {
                                    moveHero(player);
                                }
                            }
                            break;
                    }
                }
                break;

            case 16:
                if (player.getAnimation().isFinished() == true)
                {
                    if ((isPassableKind(tileTypeAt(heroTileIndex(player, 0, 0))) == false) && (player.hasItem(0x00)))
                    {
                        player.setState(3);
                        player.setVelocityY(0);
                    } else
                    {
                        player.setState(1);
                    }
                } else
                {
                    // Without gunReady, frame 6 rewinds to frame 4, so frames 4 to 6 loop. The
                    // loop ends when item 1 is held and cooldown is 2.
                    if (player.getAnimation().getFrame() == 6)
                    {
                        if (player.gunReady == false)
                        {
                            if ((player.hasItem(0x01)) && (this.cooldown == 2))
                            {
                                player.gunReady = true;
                            } else
                            {
                                player.getAnimation().setFrame(4);
                            }
                        }
                    }

                    int gx = 0;
                    int gy = 0;
                    switch (player.getWeapon())
                    {
                        case 0:
                            // With gunReady, frames 0 to 2 skip to frame 13 and frames 3 to 8 skip
                            // to frame 9, bypassing the wind-up.
                            if (player.gunReady)
                            {
                                if (player.getAnimation().getFrame() <= 2)
                                {
                                    player.getAnimation().setFrame(0x0D);
                                } else if (player.getAnimation().getFrame() < 9)
                                {
                                    player.getAnimation().setFrame(0x09);
                                }
                            }
                            switch (player.getAnimation().getFrame())
                            {
                                // Frame 10 fires and recoils at 15 against the facing. Frames 11
                                // to 13 drift at 2. Neither recoil nor drift applies when
                                // isActionKey holds at the hero's foot index.
                                case 0x0A:
                                    if (isActionKey(heroFootIndex(player, 0, 0)) == false)
                                    {
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(-15);
                                        } else
                                        {
                                            player.setVelocityX(0x0F);
                                        }
                                    }
                                    player.shoot();
                                    break;

                                case 0x0B:
                                case 0x0C:
                                case 0x0D:
                                    if (isActionKey(heroFootIndex(player, 0, 0)) == false)
                                    {
                                        if (player.getDirection() == 2)
                                        {
                                            player.setVelocityX(-2);
                                        } else
                                        {
                                            player.setVelocityX(0x02);
                                        }
                                    }
                                    break;
                            }
                            break;

                        case 1:
                            if ((player.getAnimation().getFrame() == 0x03) && (player.gunReady))
                            {
                                player.getAnimation().setFrame(0x0A);
                                // The frame jumps to 0x0A here, so the switch below matches
                                // nothing and gy keeps this value of 2.
                                gy = 2;
                            }
                            switch (player.getAnimation().getFrame())
                            {
                                case 0x00:
                                case 0x01:
                                    gy = -5;
                                    break;
                                case 0x02:
                                    gy = 8;
                                    break;
                                case 0x03:
                                    gy = 2;
                                    break;
                                case 0x06:
                                    player.shoot();
                                    break;
                            }
                            break;
                    }
                    player.setX(player.getX());
                    // gy moves Y directly instead of through vertical speed, and it is 0 for
                    // frames with no case.
                    player.setY(player.getY() + gy);
                }
                break;

            case 19:
                if (player.getAnimation().isFinished() == true)
                {
                    player.setState(3);
                    // The direction is flipped before the launch, so the X speed follows the new
                    // facing. New direction 1 gets -10, and the other direction gets 10.
                    if (player.getDirection() == 1)
                    {
                        player.setDirection(2);
                    } else
                    {
                        player.setDirection(1);
                    }
                    player.setVelocityY(-16);
                    if (player.getDirection() == 1)
                    {
                        player.setVelocityX(-10);
                    } else
                    {
                        player.setVelocityX(0x0A);
                    }
                    moveHero(player);
                }
                break;

            case 20:
            case 31:
                if (player.getAnimation().isFinished() == true)
                {
                    player.setState(1);
                }
                break;

            case 21:
                if (player.getAnimation().isFinished() == true)
                {
                    player.setState(1);
                }
                break;
        }

        // The state code above reads the frame as it stood before this animate call.
        player.animate();
        // 碰撞与屏幕边界限制
        if (autoMode == false)
        {
            int minX;
            int maxX;
            // The clamp range is the view clipped to the map: minX is the larger of viewLeft and
            // 0, and maxX is the smaller of viewRight and the map pixel width.
            if (Game.viewLeft > 0)
            {
                minX = Game.viewLeft;
            } else
            {
                minX = 0;
            }
            if (Game.viewRight < map.layer.pixelWidth)
            {
                maxX = Game.viewRight;
            } else
            {
                maxX = map.layer.pixelWidth;
            }

            alignHero(player);
            // Push-out is skipped while falling (states 3 and 4). State 8 uses handleHeroBlock
            // instead, and the actor loop below runs only on ground away from an action-key foot
            // tile.
            if ((Game.actors != null) && !(player.isState(3) || player.isState(4)))
            {
                if ((player instanceof Hero) && (player.isState(8)))
                {
                    handleHeroBlock(player);
                } else if (((player.onGround == true)) && (isActionKey(heroFootIndex(player, 0, 0)) == false))
                {
                    if (player instanceof Hero)
                    {
                        ((Hero) player).applyPosition();
                    }
                    for (int i = 0; i < Game.actors.length; i++)
                    {
                        if (Game.actors[i] != null)
                        {
                            if (Game.actors[i].isActive())
                            {
                                // Only actors of kind 0x19 or 0x1C that are not in mode 2 push the
                                // hero out.
                                if (((Game.actors[i].isKind(0x19)) && (!Game.actors[i].isMode(2)))
                                    || ((Game.actors[i].isKind(0x1C)) && (!Game.actors[i].isMode(2))))
                                {
                                    boolean nearby = player.overlaps(Game.actors[i]);
                                    if (nearby)
                                    {
                                        // currot is the distance from the hero's origin to the
                                        // edge facing the actor, signed by direction and
                                        // alignment. With width 40 and originX 10, direction 2
                                        // with align 2 gives 30.
                                        int currot = 0;
                                        switch (player.getDirection())
                                        {
                                            case 1:
                                                if (player.getAlign() == 2)
                                                {
                                                    currot = player.originX;
                                                } else if (player.getAlign() == 1)
                                                {
                                                    currot = player.originX - player.width;
                                                }
                                                break;

                                            case 2:
                                                if (player.getAlign() == 2)
                                                {
                                                    currot = player.width - player.originX;
                                                } else if (player.getAlign() == 1)
                                                {
                                                    currot = -player.originX;
                                                }
                                                break;
                                        }

                                        if (player.onGround)
                                        {
                                            if (player.getY() == Game.actors[i].getY() - Game.actors[i].height + 1)
                                            {
                                                // This break leaves the whole actor loop, not one
                                                // iteration. When the hero's Y equals the actor's
                                                // top (actor Y minus height plus 1), no later actor
                                                // is checked this frame.
                                                break;
                                            }
                                            // The hero is placed on whichever side of the actor he
                                            // was already on, so he cannot tunnel through it.
                                            if (player.getX() < Game.actors[i].getX())
                                            {
                                                player.setX(Game.actors[i].getX() - Game.actors[i].originX - currot);
                                            } else
                                            {
                                                player.setX(Game.actors[i].getX() - Game.actors[i].originX + Game.actors[i].width - currot);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Direction 1 mirrors the sprite, so the left limit uses width minus originX and the
            // right limit uses originX. Direction 2 is the reverse. With width 40, originX 10 and
            // minX 0, a direction 1 hero at X 20 moves to 30.
            switch (player.getDirection())
            {
                case 1:
                    if ((player.getX() - (player.width - player.originX)) < minX)
                    {
                        player.setX(minX + player.width - player.originX);
                    }
                    if ((player.getX() + player.originX) > maxX)
                    {
                        player.setX(maxX - player.originX);
                    }
                    break;
                case 2:
                    if ((player.getX() + (player.width - player.originX)) > maxX)
                    {
                        player.setX(maxX - (player.width - player.originX));
                    }
                    if ((player.getX() - player.originX) < minX)
                    {
                        player.setX(minX + player.originX);
                    }
                    break;
            }
        }

        // finishFrame runs before the hero and his active parts apply their positions. Parts only
        // update after the hero's final X and Y are set.
        finishFrame();
        player.applyPosition();

        if (player.getParts() != null)
        {
            for (int i = 0; i < player.getParts().length; i++)
            {
                if (player.getParts()[i] != null)
                {
                    if (player.getParts()[i].isActive())
                    {
                        player.getParts()[i].applyPosition();
                    }
                }
            }
        }

        // Tile value 5 triggers handleExit and ends the frame, except for a defeated hero.
        if ((heroTileValue(player, 0, 0) == 0x05) && (player.isState(9) == false))
        {
            handleExit();
            return;
        }

        // The hero counts as lost once his top edge (Y minus height) passes the map's pixel
        // height. State 9 is set once, and later frames skip all trigger checks.
        if ((player.getY() - player.height) > map.layer.pixelHeight)
        {
            if (player.isState(9) == false)
            {
                player.setState(9);
                return;
            }
        } else
        {
            boolean hit = false;
            // bossIndex below zero means nothing is latched yet. Once an index is stored, this
            // scan stops running. 03 is an octal literal equal to 3, so level 0 must be at least
            // 3.
            if ((player.hasItem(0x00)) && (player.getLevels()[0] >= 03) && (this.bossIndex < 0) && (Game.actors != null))
            {
                for (int i = 0; i < Game.actors.length; i++)
                {
                    if (Game.actors[i] != null)
                    {
                        if (Game.actors[i].isKind(21))
                        {
                            if (Game.actors[i].isMode(0) == true)
                            {
                                boolean inRange = this.overlapsHitbox(Game.actors[i], 30, 80, 180, 190);
                                if (inRange)
                                {
                                    this.bossIndex = i;
                                    hit = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The matching actor's index stays in bossIndex and initNpc(10) runs. The rest of the
            // frame, including trigger and tile checks, is skipped.
            if (hit)
            {
                this.initNpc(10);
                return;
            }

            // Scripted triggers are tried in order, and only the first match starts its event and
            // returns. The distance test (npc X minus hero X below 120) also passes whenever the
            // npc is anywhere to the hero's left, because the difference is then negative.
            if ((stage == 0x01) && (colIndex == 3) && (choice == 2) && (game.busy == false)
                && (Flags.values[0x6C] == 1) && (npcs[0x0C] != null)
                && ((npcs[0x0C].getX() - player.getX()) < 120) && (player.getY() > 300) && (player.onGround))
            {
                attackCount++;
                game.startEvent(0x02, true);
                return;
            }

            // Like the stage 1 trigger, this one counts into attackCount before starting its
            // event. The stage 3 triggers for columns 0 to 2 do not count.
            if ((stage == 0x02) && (colIndex == 0x03) && (choice == 0x02) && (game.busy == false)
                && (Flags.values[0x73] == 1) && (npcs[0x01] != null)
                && ((npcs[0x01].getX() - player.getX()) < 120) && (player.onGround))
            {
                attackCount++;
                game.startEvent(0x03, true);
                return;
            }

            // 0xDC is 220 and 480 is a pixel X, so this fires only with the hero right of X 480
            // and above Y 220.
            if ((stage == 0x03) && (colIndex == 0x00) && (choice == 2) && (game.busy == false)
                && (Flags.values[0x76] == 1) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround)
                && (player.getX() > 480) && (player.getY() < 0xDC))
            {
                game.startEvent(0x04, true);
                return;
            }

            // 0x10E is 270, so the hero must be right of X 270.
            if ((stage == 0x03) && (colIndex == 0x01) && (choice == 2) && (game.busy == false)
                && (Flags.values[0x77] == 2) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround) && (player.getX() > 0x10E))
            {
                game.startEvent(0x05, true);
                return;
            }

            // The conditions match the previous block except for the flag index. When both flags
            // equal 2, event 5 wins and this block is not reached on that frame.
            if ((stage == 0x03) && (colIndex == 0x01) && (choice == 2) && (game.busy == false)
                && (Flags.values[0x78] == 2) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround) && (player.getX() > 0x10E))
            {
                game.startEvent(0x06, true);
                return;
            }

            // 0x208 is 520, so the hero must be right of X 520.
            if ((stage == 0x03) && (colIndex == 0x02) && (choice == 2) && (game.busy == false)
                && (Flags.values[0x79] == 2) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround) && (player.getX() > 0x208))
            {
                game.startEvent(0x07, true);
                return;
            }

            if ((stage == 0x03) && (colIndex == 0x03) && (choice == 2) && (game.busy == false)
                && (Flags.values[0x43] > 0) && (Flags.values[0x44] == 0) && (npcs[0x03] != null)
                && ((npcs[0x03].getX() - player.getX()) < 120) && (player.onGround))
            {
                attackCount++;
                game.startEvent(0x08, true);
                return;
            }

            if ((stage == 0x04) && (colIndex == 0x00) && (choice == 0x02) && (game.busy == false)
                && (Flags.values[0x7D] == 1) && (npcs[0x07] != null)
                && ((npcs[0x07].getX() - player.getX()) < 120) && (player.onGround == true))
            {
                attackCount++;
                game.startEvent(0x09, true);
                return;
            }

            // Tile values 0x51 to 0x5D map to cells 1 to 13, e.g. 0x51 gives 1 and 0x5D gives 13.
            // hitCounts therefore needs at least 14 entries.
            if ((heroTileValue(player, 0, 0) >= 0x51) && (heroTileValue(player, 0, 0) <= 0x5D))
            {
                int cell = (heroTileValue(player, 0, 0) - 0x50);
                if ((cell >= 1) && (cell <= 0x0D))
                {
                    // A zero hit count marks the slot for cells 5, 6, 8, 9, 11 and 13 only. Any
                    // nonzero count sets finished instead, for every cell.
                    if (hitCounts[cell] == 0)
                    {
                        switch (cell)
                        {
                            case 0x05:
                                setSlotState(cell, 1);
                                break;

                            case 0x06:
                                setSlotState(cell, 1);
                                break;

                            case 0x08:
                                setSlotState(cell, 1);
                                break;

                            case 0x09:
                                setSlotState(cell, 1);
                                break;

                            case 0x0B:
                                setSlotState(cell, 1);
                                break;

                            case 0x0D:
                                setSlotState(cell, 1);
                                break;
                        }
                    } else
                    {
                        finished = true;
                    }
                    // Only these two key codes start a cell's event, and only while no event is
                    // running. Cell 10 has no case and does nothing.
                    if ((game.busy == false) && ((Draw.keyCode == -5) || (Draw.keyCode == 0x35)))
                    {
                        switch (cell)
                        {
                            case 0x01:
                                Flags.values[5] = player.getLevels()[2];
                                game.startEvent(38, true);
                                break;

                            case 0x02:
                                if (npcs[cell] != null)
                                {
                                    Flags.values[4] = player.getLevels()[1];
                                    if (Flags.values[0x40] > 0)
                                    {
                                        game.startEvent(26, true);
                                    } else
                                    {
                                        game.startEvent(25, true);
                                    }
                                }
                                break;

                            case 0x03:
                                game.startEvent(27, true);
                                break;

                            case 0x04:
                                game.startEvent(28, true);
                                break;

                            case 0x05:
                                // The flag is 1 when any of the three levels is from 1 to 3.
                                // Levels {0, 4, 2} give 1, and {0, 4, 0} give 0.
                                Flags.values[2] = ((player.getLevels()[0] > 0) && (player.getLevels()[0] < 4)) || ((player.getLevels()[1] > 0) && (player.getLevels()[1] < 4)) || ((player.getLevels()[2] > 0) && (player.getLevels()[2] < 4)) ? 1 : 0;
                                game.startEvent(29, true);
                                break;

                            case 0x06:
                                if (canAct == true)
                                {
                                    game.startEvent(30, true);
                                }
                                break;

                            case 0x07:
                                game.startEvent(31, true);
                                break;

                            case 0x08:
                                if (Flags.values[44] > 0)
                                {
                                    game.startEvent(33, true);
                                } else
                                {
                                    game.startEvent(32, true);
                                }
                                break;

                            // The flag records whether the hero is below full HP before event 34
                            // starts.
                            case 0x09:
                                if (player.getHp() < player.getMaxHp())
                                {
                                    Flags.values[7] = 1;
                                } else
                                {
                                    Flags.values[7] = 0;
                                }
                                game.startEvent(34, true);
                                break;

                            case 0x0B:
                                if (Flags.values[59] > 0)
                                {
                                    game.startEvent(36, true);
                                } else
                                {
                                    game.startEvent(35, true);
                                }
                                break;

                            case 0x0C:
                                game.startEvent(37, true);
                                break;

                            case 0x0D:
                                game.startEvent(39, true);
                                break;
                        }
                        // The hero is put back to idle whenever the key was pressed on a cell and
                        // he stands on ground. This holds even when the switch started no event,
                        // as for cell 10, a missing npc on cell 2, or canAct false on cell 6.
                        if (player.onGround)
                        {
                            player.setState(1);
                        }
                    }
                }
            }
        }
    }
}
